/*
 * Runs one turn-based fight laid out on a 22 by 26 cell grid. Incoming lines either change units
 * and flags at once or become ItemData actions stamped with a start tick, and each frame replays
 * every action that is due before drawing units, floating effects, health bars, speech bubbles and
 * the command menu. Player choices leave as strings for GameView.handleCommand, made from an
 * action prefix plus the chosen unit's npcId. The unit list and grid sizes are static, so the
 * static helpers read whatever the latest constructor set up. menuState, pendingCommand and
 * GameView.paused together decide whether input goes to the menu, to target picking or nowhere.
 */
package HH.com.map;

import HH.com.main.GameView;
import HH.com.main.MenuView;
import HH.com.main.Renderable;
import HH.com.main.RichTextLine;
import HH.com.main.ScreenBase;
import HH.com.util.IconDrawer;
import HH.com.util.ResourceCache;
import HH.com.util.TextRenderer;
import HH.com.util.TouchInput;
import HH.com.util.Tokenizer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Vector;

/**
 * A battle screen driven by "<r>" lines. parseLine queues timed actions, render advances them by
 * GameView.ticks and draws everything, and tick and reset turn keys and taps into menu, target and
 * auto-battle commands.
 */
public final class BattleScreen extends ScreenBase {
    /**
     * Key 2048 in tick cycles this through 0, 1 and 2.
     */
    private static byte pageIndex = 0;
    /**
     * Countdown drawn at the bottom of the screen. render lowers it once every 10 frames and
     * clears any open target selection when it drops below 0. -1 hides it, and "<r>fight" or the
     * end-of-round delay set it back to 25.
     */
    private int turnTimer = 25;
    /**
     * Highlighted menu row from 0 to 4, matching a row of menuLabels, or -1 while the menu is
     * hidden. Many branches set -1 to stop menu input.
     */
    private byte menuState = -1;
    /**
     * Row indexes match the branches in handleMenuSelection: 0 starts target picking, 1 opens a
     * skill menu, 2 queues an item line, and 3 and 4 send fixed commands ("recovery"/"petr" and
     * "escape"/"pete").
     */
    private String[][] menuLabels = {
        {"普通攻击", "副官攻击"},
        {"使用技能", "副官技能"},
        {"使用物品"},
        {"防御"},
        {"逃跑"}
    };
    /**
     * True while the menu picks the pet's action instead of the player's. togglePetMode flips it
     * after each confirmed command.
     */
    private boolean petMode;
    /**
     * Set by "<r>endfight". Once it is true, the round-end '9' action no longer schedules the menu
     * to reopen.
     */
    private boolean fightEnded;
    private Bitmap menuBitmap;
    /**
     * Shown as the round title while the menu is hidden, and raised by one on each '9' action.
     * Because it is a byte, it wraps after 127.
     */
    private byte roundNumber = 1;
    static int frameCounter;
    private int screenWidth;
    private int screenHeight;
    /**
     * These four are written by the constructor and read by the static cellToScreen, so every
     * screen shares the geometry of the latest one built.
     */
    private static int gridLeft;
    private static int gridTop;
    private static int cellWidth;
    private static int cellHeight;
    /**
     * Set from the digit after "<r>user", where '0' gives true. A false value also forces petMode
     * off.
     */
    private boolean isPlayerSide;
    /**
     * Line queued when the pet uses an item, set by "<r>peti". A stored "item" pref replaces it at
     * selection time.
     */
    private String petItemName;
    /**
     * Set by "<r>shut1". While it is true, the up and down keys jump over menu row 1.
     */
    private boolean cursorSkipsEnabled;
    private Bitmap markerBitmap;
    Bitmap background;
    /**
     * ItemData actions from "<r>act" lines. Each one waits until GameView.ticks reaches its
     * attackBonus start tick, and render removes it once its handler reports it finished.
     */
    private Vector pendingActions;
    /**
     * Floating numbers and labels. render plays each one every frame and drops it when playStep
     * returns true.
     */
    private Vector effects;
    /**
     * Three-letter filter code for target picking (see matchesCommand). An empty string means no
     * selection is open, and several branches test its length to decide that.
     */
    private String pendingCommand;
    /**
     * All combatants, in the order their "<r>person" lines arrived, and cursor indexes into this
     * list. The constructor replaces it with an empty list.
     */
    private static Vector units;
    /**
     * Prepended to the chosen unit's npcId to build the command sent on confirm. For example,
     * "peta " with unit 12 gives "peta 12".
     */
    private String actionPrefix;
    /**
     * Compared with npcId to pick out the player's own unit, both in matchesCommand and in the tap
     * rules of reset.
     */
    int playerId;
    private String petSkill;
    /**
     * Shows health bars above units, and render and tick also use it to mark that a choice is
     * being made.
     */
    private boolean showHealthBars;
    /**
     * Index into units of the highlighted target. selectUnit moves it and sets that unit's blocked
     * flag, which drawUnits shows as a marker icon.
     */
    private byte cursor;
    /**
     * Frames left before the menu reopens after a round ends. The '9' action sets it to 6, and -1
     * means no countdown is running.
     */
    private byte delayTicks;
    private static int actionIndex;
    /**
     * When true, menu cursor keys and menu taps that change the row are ignored, the auto button
     * is neither drawn nor tappable, and a banner blinks under the menu.
     */
    public static boolean demoMode = false;
    /**
     * Skill menu source set by "<r>skill". It may be a prefs key whose value holds the menu text.
     */
    private String skillName;
    /**
     * Line queued when the player uses an item, set by "<r>item". A stored "item" pref takes its
     * place at selection time.
     */
    private String itemName;
    /**
     * Pet count read as the single digit after "<r>ownpet". The pet branches only act when it is
     * above 0.
     */
    private int petCount;
    private Bitmap autoButtonBitmap;
    private Bitmap bloodBitmap;
    int lastTargetX;
    int lastTargetY;

    /**
     * Sets up a fresh fight: computes the grid, stops any screen shake, clears old prompt lines
     * and all screens but the main one, and starts with empty unit, action and effect lists.
     */
    public BattleScreen() {
        this.screenWidth = GameView.screenWidth;
        this.screenHeight = GameView.screenHeight;
        this.markerBitmap = ResourceCache.loadBitmap("sa");
        // The grid is 22 cells wide and 26 tall and is centred on screen. On a 240 by 320 screen,
        // cells are 10 by 12 pixels, gridLeft is (240 - 220) >> 1 = 10, and gridTop is (320 - 312)
        // >> 1 = 4.
        cellWidth = this.screenWidth / 22;
        cellHeight = this.screenHeight / 26;
        gridLeft = this.screenWidth - (cellWidth * 22) >> 1;
        gridTop = this.screenHeight - (cellHeight * 26) >> 1;
        // Stops any running shake and shifts the shared canvas back by the offset the shake left
        // on it, so the fight draws without translation.
        GameView.shakeFrames = -1;
        GameView.pauseFrames = -1;
        GameView.canvas.translate(-GameView.shakeX, -GameView.shakeY);
        GameView.shakeX = 0;
        GameView.shakeY = 0;
        // Queued "<pmg" lines are replaced with empty strings rather than removed, so the other
        // entries keep their indexes while the loop walks the list.
        for (int i = 0; i < GameView.pendingLines.size(); i++) {
            Object element = GameView.pendingLines.elementAt(i);
            if (element instanceof String) {
                String str = (String) element;
                if (str.startsWith("<pmg")) {
                    GameView.pendingLines.setElementAt("", i);
                }
            }
        }
        units = new Vector();
        this.pendingActions = new Vector();
        this.effects = new Vector();
        actionIndex = 0;
        this.pendingCommand = "";
        this.autoButtonBitmap = ResourceCache.loadBitmap("auto");
        this.bloodBitmap = ResourceCache.loadBitmap("blood");
        // Walking backwards lets removeElementAt run without skipping the element that shifts into
        // the freed slot. Only the stage's main screen stays in the list.
        for (int i2 = screens.size() - 1; i2 >= 0; i2--) {
            if (!((Renderable) screens.elementAt(i2)).equals(GameView.stage.mainScreen)) {
                screens.removeElementAt(i2);
            }
        }
        GameView.stage.refresh = false;
        GameView.activeScene.dirty = false;
        GameView.inputLocked = false;
    }

    /**
     * Plays up to two sprite sequences for one action. It returns -1 before startTick, 0 while
     * playing, and 1 once the elapsed ticks pass the total length. The slotA sequence is taken
     * from the sprite of unit defenseBonus and drawn with that unit's frame list. slotB names a
     * sprite whose sequence hpBonus is drawn with no frame list.
     */
    private static byte stepAnimation(Canvas canvas, ItemData action, int fromX, int fromY, int toX, int toY, int startTick, int now) {
        int curX;
        int curY;
        int elapsed = now - startTick;
        if (elapsed < 0) {
            return -1;
        }
        Actor unit = null;
        TileFrames sptFrom = null;
        int fromFrames = 0;
        if (action.slotA != -1) {
            unit = findUnitById(action.defenseBonus);
            sptFrom = ResourceCache.loadSpt(unit.spriteId);
            if (sptFrom != null) {
                fromFrames = sptFrom.frameSequences[action.slotA].length;
            }
        }
        TileFrames sptTo = null;
        int toFrames = 0;
        if (action.slotB != -1) {
            sptTo = ResourceCache.loadSpt(action.slotB);
            if (sptTo != null) {
                toFrames = sptTo.frameSequences[action.hpBonus].length;
            }
        }
        // When the acting sprite has frames, the length is the longer of the two sequences.
        // Otherwise it is fixed at 4, so a longer slotB sequence stops being drawn after 4 ticks.
        int totalFrames = fromFrames > 0 ? fromFrames > toFrames ? fromFrames : toFrames : 4;
        if (elapsed > totalFrames) {
            return 1;
        }
        if (elapsed == totalFrames) {
            curX = toX;
            curY = toY;
        } else {
            // Each tick moves by the remaining distance divided by the ticks left, always measured
            // from fromX. Going from 0 to 100 over 4 frames, elapsed 0 gives 25, 1 gives 33, 2
            // gives 50 and 3 gives 100, and elapsed 4 lands exactly on the target.
            curX = ((toX - fromX) / (totalFrames - elapsed)) + fromX;
            curY = ((toY - fromY) / (totalFrames - elapsed)) + fromY;
        }
        if (sptFrom != null && fromFrames > elapsed) {
            sptFrom.draw(canvas, unit.frameList, curX, curY, action.slotA, elapsed);
            // Clearing talking stops drawUnits from also drawing this unit's idle sprite on the
            // same frame. render sets the flag back to true at the start of every frame.
            unit.talking = false;
        }
        if (sptTo != null && toFrames > elapsed) {
            sptTo.draw(canvas, null, curX, curY, action.hpBonus, elapsed);
        }
        return 0;
    }

    /**
     * Linear search by npcId. When nothing matches, the loop ends on the last unit, and that unit
     * is returned. The result is null only when the list is empty.
     */
    private static Actor findUnitById(int id) {
        Actor unit = null;
        int size = units.size();
        for (int i = 0; i < size; i++) {
            unit = (Actor) units.elementAt(i);
            if (id == unit.npcId) {
                break;
            }
        }
        return unit;
    }

    /**
     * Clears every unit's marker and then moves the cursor to the next unit that passes
     * matchesCommand, wrapping around the list. Going forward with 3 units and the cursor at 0, it
     * checks 1 and 2, then 0. Because parseLine resets the cursor to 0 before calling this, unit 0
     * is only reached after the wrap.
     */
    private Actor selectUnit(String command, boolean forward) {
        int size = units.size();
        for (int i = 0; i < size; i++) {
            ((Actor) units.elementAt(i)).blocked = false;
        }
        Actor unit;
        int i2;
        int i3;
        if (forward) {
            for (i3 = this.cursor + 1; i3 < size; i3++) {
                unit = (Actor) units.elementAt(i3);
                if (matchesCommand(command, unit)) {
                    this.cursor = (byte) i3;
                    unit.blocked = true;
                    return unit;
                }
            }
            for (i2 = 0; i2 <= this.cursor; i2++) {
                unit = (Actor) units.elementAt(i2);
                if (matchesCommand(command, unit)) {
                    this.cursor = (byte) i2;
                    unit.blocked = true;
                    return unit;
                }
            }
        } else {
            // The backward search mirrors the forward one: from cursor - 1 down to 0, then from
            // the end down to the cursor itself.
            for (i3 = this.cursor - 1; i3 >= 0; i3--) {
                unit = (Actor) units.elementAt(i3);
                if (matchesCommand(command, unit)) {
                    this.cursor = (byte) i3;
                    unit.blocked = true;
                    return unit;
                }
            }
            for (i2 = size - 1; i2 >= this.cursor; i2--) {
                unit = (Actor) units.elementAt(i2);
                if (matchesCommand(command, unit)) {
                    this.cursor = (byte) i2;
                    unit.blocked = true;
                    return unit;
                }
            }
        }
        // With no match, the cursor stays where it was and every unit's marker stays cleared.
        return null;
    }

    /**
     * Turns the action's description into a floating number above the unit and adds its value to
     * the unit's hitPoints. It is called from render for the '0', '2' and 'y' actions.
     */
    private void addNumberEffect(Actor unit, ItemData action) {
        Effect effect = new Effect();
        effect.textAlign = 2;
        int sep = action.description.indexOf('|');
        if (sep == -1) {
            effect.text = action.description;
            // Without a '|' suffix, the curve is picked at random from 0, 1 and 2. With one,
            // "-35|1" shows "-35" on curve 1.
            effect.curveIndex = (byte) (Math.abs(GameView.random.nextInt()) % 3);
        } else {
            effect.text = action.description.substring(0, sep);
            effect.curveIndex = Byte.parseByte(action.description.substring(sep + 1, action.description.length()));
        }
        // A leading "+" picks alignment 3 instead of 2. The sign is stripped further down before
        // parsing.
        if (effect.text.startsWith("+")) {
            effect.textAlign = 3;
        }
        effect.frameCounter = 0;
        effect.reverse = unit.animPhase == 0;
        effect.x = unit.tileX - 8;
        effect.y = (unit.tileY - unit.lastFrame) - 8;
        effect.targetY = effect.y - 4;
        effect.targetX = effect.x;
        effect.homing = (byte) 2;
        this.effects.addElement(effect);
        // Nulling description makes the effect fire only once, even though render calls this
        // branch on every frame the action is live.
        action.description = null;
        // goalId opens a 15-frame window, counted down in render, during which hitPoints keeps the
        // running sum of values shown. A "-12" followed by "+30" inside the window leaves 18, and
        // the sum resets to 0 when the window closes.
        unit.goalId = (byte) 15;
        if (effect.text.charAt(0) == '+') {
            effect.text = effect.text.substring(1);
        }
        unit.hitPoints += Integer.parseInt(effect.text);
        unit.pathLength = unit.tileX;
        unit.pathIndex = unit.tileY - 30;
    }

    /**
     * Draws only units whose talking flag is still set. Units being animated by a queued action
     * have it cleared for the frame. It also draws each unit's name and its target marker.
     */
    private static void drawUnits(Canvas canvas, Paint paint, Vector unitList) {
        for (int i = 0; i < unitList.size(); i++) {
            Actor unit = (Actor) unitList.elementAt(i);
            int tx = unit.tileX;
            int ty = unit.tileY;
            if (unit.talking) {
                if (!GameView.soundOn) {
                    // When sound is off, the name is drawn twice, one pixel apart and in two
                    // colours, so it reads as outlined text.
                    TextRenderer.drawText(canvas, unit.nameParts[0], tx + 1, (unit.tileY - unit.lastFrame) - GameView.fontHeight, 17, -16777216, paint);
                    TextRenderer.drawText(canvas, unit.nameParts[0], tx, ((unit.tileY - unit.lastFrame) - GameView.fontHeight) - 1, 17, -1, paint);
                }
                TileFrames spt = null;
                if (unit.spriteId != -1) {
                    spt = ResourceCache.loadSpt(unit.spriteId);
                }
                if (spt == null) {
                    spt = ResourceCache.loadSpt(1004);
                }
                // Moving units switch to sequence 14, or 13 when npcId is 20 or more.
                if (unit.moving) {
                    if (unit.npcId < 20) {
                        unit.idleTicks = (byte) 14;
                    } else {
                        unit.idleTicks = (byte) 13;
                    }
                }
                // lastFrame takes the sprite's originY. Effects, bars, bubbles and taps use it as
                // the unit's drawn height.
                unit.lastFrame = spt.originY;
                spt.draw(canvas, unit.frameList, tx, ty, unit.idleTicks, GameView.ticks);
                // The marker sits 20 pixels to the right of a unit with hitFlag 1 and 20 to the
                // left otherwise. It is raised 2 pixels more, and for animPhase 0 shifted 10
                // pixels right, before icon 40 or 41 is drawn.
                int iconX = unit.hitFlag == 1 ? tx + 20 : tx - 20;
                int iconY = ty - (unit.lastFrame / 2);
                if (unit.blocked) {
                    iconY -= 2;
                    if (unit.animPhase == 0) {
                        if (unit.hitFlag == 1) {
                            iconX += 10;
                            IconDrawer.drawIcon(canvas, iconX, iconY, 40);
                        } else {
                            iconX += 10;
                            IconDrawer.drawIcon(canvas, iconX, iconY, 41);
                        }
                    } else if (unit.hitFlag == 0) {
                        IconDrawer.drawIcon(canvas, iconX, iconY, 41);
                    } else {
                        IconDrawer.drawIcon(canvas, iconX, iconY, 40);
                    }
                }
            }
        }
    }

    /**
     * Reads a three-character code, one character for each filter: who, visibility and motion. 'C'
     * in the last two positions means "either". For example, "CCA" accepts units with animPhase 1
     * that are not moving, and "ACC" accepts only the player's own unit. An empty or shorter code
     * matches nothing, and so does an unknown letter in any position.
     */
    private boolean matchesCommand(String command, Actor unit) {
        if (command.equals("") || command.length() < 3) {
            return false;
        }
        char target = command.charAt(0);
        char side = command.charAt(1);
        char state = command.charAt(2);
        switch (target) {
            case 'A':
                if (unit.npcId != this.playerId) {
                    return false;
                }
                break;
            case 'B':
                if (unit.animPhase != 0) {
                    return false;
                }
                break;
            case 'C':
                if (unit.animPhase != 1) {
                    return false;
                }
                break;
            case 'D':
                break;
            case 'E':
                if (unit.animPhase != 0 || unit.npcId == this.playerId) {
                    return false;
                }
                break;
            case 'F':
                if (unit.npcId == this.playerId) {
                    return false;
                }
                break;
            default:
                return false;
        }
        // Visibility filter: 'A' accepts only units without the visible flag and 'B' only units
        // with it. parseUnit sets that flag when the name starts with ':'.
        switch (side) {
            case 'A':
                if (unit.visible) {
                    return false;
                }
                break;
            case 'B':
                if (!unit.visible) {
                    return false;
                }
                break;
            case 'C':
                break;
            default:
                return false;
        }
        // Motion filter on the moving flag: 'A' accepts standing units and 'B' moving ones.
        switch (state) {
            case 'A':
                if (unit.moving) {
                    return false;
                }
                break;
            case 'B':
                if (!unit.moving) {
                    return false;
                }
                break;
            case 'C':
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Encodes three kinds of position in one pair. A negative column means row is a unit's npcId:
     * -1 gives the point half the unit's height above its tileY, -2 gives tileY itself, and lower
     * values give half the height below.
     */
    private static int[] cellToScreen(int col, int row) {
        int[] result = new int[2];
        if (col < 0) {
            Actor unit = findUnitById(row);
            result[0] = unit.tileX;
            if (col == -1) {
                result[1] = unit.tileY - (unit.lastFrame / 2);
            } else if (col == -2) {
                result[1] = unit.tileY;
            } else {
                result[1] = unit.tileY + (unit.lastFrame / 2);
            }
        } else if (col < 22) {
            // Columns 0 to 21 give the centre of a cell. With the 240 by 320 grid, cell (3, 4)
            // maps to (10 + 30 + 5, 4 + 48 + 6) = (45, 58).
            result[0] = gridLeft + (cellWidth * col) + (cellWidth >> 1);
            result[1] = gridTop + (cellHeight * row) + (cellHeight >> 1);
        } else if (col < 44) {
            result[0] = gridLeft + (cellWidth * (col - 22));
            result[1] = gridTop + (cellHeight * (row - 26));
        }
        return result;
    }

    /**
     * Builds a unit from a "<r>person" line. The digit at index 10 picks the side, the digit at
     * index 12 sets hitFlag, and comma fields start at index 15. When a row is given, the cell
     * position is turned into a screen position that becomes the unit's home.
     */
    private static Actor parseUnit(String line) {
        Actor unit = new Actor();
        unit.talking = true;
        // The fields are: name, a count n, n frame values, then npcId, stepSize, facing, a moving
        // flag of "1", and the cell column and row. Empty frame values stay 0.
        String[] parts = Tokenizer.split(line.substring(15), ",");
        String name = parts[0];
        int count = Integer.parseInt(parts[1]);
        unit.frameList = new int[count];
        for (int i = 0; i < count; i++) {
            if (parts[i + 2] != null && parts[i + 2].length() > 0) {
                unit.frameList[i] = Integer.parseInt(parts[i + 2]);
            }
        }
        // The first frame value also serves as the sprite id. Ids above 12 drop the frame list, so
        // that sprite is drawn with a null list.
        int sptId = unit.frameList[0];
        if (sptId > 12) {
            unit.frameList = null;
        }
        unit.spriteId = (short) sptId;
        if (ResourceCache.loadSpt(unit.spriteId) != null) {
            unit.lastFrame = ResourceCache.loadSpt(unit.spriteId).originY;
        }
        unit.frameNumber = 32;
        unit.npcId = (short) Integer.parseInt(parts[count + 2]);
        unit.stepSize = Integer.parseInt(parts[count + 3]);
        unit.facing = Integer.parseInt(parts[count + 4]);
        unit.moving = "1".equals(parts[count + 5]);
        String rawX = parts[count + 6];
        String rawY = parts[count + 7];
        boolean hasPos = false;
        // A blank or "0" field keeps the default coordinate. Only a usable row marks the unit as
        // placed, so a unit given row 0, or no row, never gets converted to screen coordinates.
        if (rawX != null && !"".equals(rawX) && !"0".equals(rawX)) {
            unit.tileX = Integer.parseInt(rawX);
        }
        if (rawY != null && !"".equals(rawY) && !"0".equals(rawY)) {
            hasPos = true;
            unit.tileY = Integer.parseInt(rawY);
        }
        unit.setText(name, 1000);
        // A ':' before the name is removed and marks the unit visible, which the second character
        // of a filter code tests.
        if (unit.nameParts[0].startsWith(":")) {
            unit.nameParts[0] = unit.nameParts[0].substring(1);
            unit.visible = true;
        }
        unit.hitFlag = (byte) (line.charAt(12) - '0');
        if (hasPos) {
            if (line.charAt(10) == '0') {
                unit.animPhase = (byte) 0;
            } else {
                unit.animPhase = (byte) 1;
            }
            if (unit.hitFlag == 0) {
                // The start sequence is 1 for hitFlag 0 and 3 otherwise. It is kept in tileHeight
                // so that the 'r' action can restore it after moving the unit home.
                unit.idleTicks = (byte) 1;
            } else {
                unit.idleTicks = (byte) 3;
            }
            unit.tileHeight = unit.idleTicks;
            TileFrames spt = ResourceCache.loadSpt(unit.spriteId);
            if (spt != null) {
                unit.lastFrame = spt.originY;
            } else {
                unit.lastFrame = 40;
            }
            // The home point is the cell centre, moved right by 32 / 2 - 8 = 8 pixels and down by
            // half the sprite height. For cell (3, 4) at (45, 58) with height 40, the unit's home
            // is (53, 78).
            unit.targetX = cellToScreen(unit.tileX, unit.tileY)[0] + (unit.frameNumber / 2) - 8;
            unit.targetY = cellToScreen(unit.tileX, unit.tileY)[1] + (unit.lastFrame / 2);
            // targetX and targetY stay fixed as the unit's home. The 'r' and '9' actions later
            // move tileX and tileY back to them.
            unit.tileX = unit.targetX;
            unit.tileY = unit.targetY;
        }
        return unit;
    }

    /**
     * Uses the same placement and curve rules as addNumberEffect, but reads iconName, uses
     * alignment 1 and leaves hitPoints alone. Nulling iconName keeps it to one effect per action.
     */
    private void addDamageEffect(Actor unit, ItemData action) {
        Effect effect = new Effect();
        effect.textAlign = 1;
        int sep = action.iconName.indexOf('|');
        if (sep == -1) {
            effect.text = action.iconName;
            effect.curveIndex = (byte) (Math.abs(GameView.random.nextInt()) % 3);
        } else {
            effect.text = action.iconName.substring(0, sep);
            effect.curveIndex = Byte.parseByte(action.iconName.substring(sep + 1, action.iconName.length()));
        }
        effect.frameCounter = 0;
        effect.reverse = unit.animPhase == 0;
        effect.x = unit.tileX - 8;
        effect.y = (unit.tileY - unit.lastFrame) - 8;
        effect.targetY = effect.y - 4;
        effect.targetX = effect.x;
        effect.homing = (byte) 2;
        this.effects.addElement(effect);
        action.iconName = null;
    }

    /**
     * Shows the action's name as a label at the height of the unit's top. For animPhase 0 the
     * label sits at the left screen edge; otherwise it is right-aligned 10 pixels from the right
     * edge. Nulling name keeps it from repeating every frame.
     */
    private void addTextEffect(Actor unit, ItemData action) {
        Effect effect = new Effect();
        effect.label = new RichTextLine();
        effect.label.layoutText(action.name, 0, 1000, '9', 16);
        if (unit.animPhase == 0) {
            effect.x = 0;
        } else {
            effect.x = (GameView.screenWidth - effect.label.width) - 10;
        }
        effect.y = unit.tileY - unit.lastFrame;
        effect.frameCounter = 4;
        this.effects.addElement(effect);
        action.name = null;
    }

    /**
     * Places the "postbg" bitmap at the left edge, with its bottom 55 pixels above the bottom of
     * the screen. On a 480-pixel-tall screen with a 100-pixel bitmap, this gives top 325 and
     * bottom 425.
     */
    public static Rect getPostbgRect() {
        return new Rect(0, (GameView.screenHeight - ResourceCache.loadBitmap("postbg").getHeight()) - 55, ResourceCache.loadBitmap("postbg").getWidth(), ((GameView.screenHeight - ResourceCache.loadBitmap("postbg").getHeight()) - 55) + ResourceCache.loadBitmap("postbg").getHeight());
    }

    /**
     * Slides the action's name across the middle third of the screen: from one third to two thirds
     * for animPhase 0, and the other way for animPhase 1. Homing mode 3 drives the slide.
     */
    private void addMovingText(Actor unit, ItemData action) {
        Effect effect = new Effect();
        effect.label = new RichTextLine();
        effect.label.layoutText(action.name, 0, 1000, '9', 16);
        if (unit.animPhase == 0) {
            effect.x = this.screenWidth / 3;
            effect.targetX = (this.screenWidth / 3) * 2;
        } else {
            effect.x = (this.screenWidth / 3) * 2;
            effect.targetX = this.screenWidth / 3;
        }
        effect.homing = (byte) 3;
        effect.frameCounter = 4;
        this.effects.addElement(effect);
        action.name = null;
    }

    /**
     * Acts on the highlighted row. The last line pushes "<r>fmenu" on the menu stack, and Back
     * re-queues that line through menuStack.peek() to reopen the menu.
     */
    private void handleMenuSelection() {
        // The pet branch runs whenever isPlayerSide or petMode holds, but does nothing without a
        // pet. Its skill comes from the "pet_skill" pref saved by "<r>pets".
        if (this.isPlayerSide || this.petMode) {
            if (this.petCount > 0) {
                this.petMode = true;
                if (this.menuState == 0) {
                    // Pet attacks pick targets with "CCA", meaning units with animPhase 1 that are
                    // not moving, and confirm with the prefix "peta ".
                    this.pendingCommand = "CCA";
                    this.showHealthBars = true;
                    this.cursor = (byte) 0;
                    this.actionPrefix = "peta ";
                    selectUnit(this.pendingCommand, true);
                } else if (this.menuState == 2) {
                    // A stored "item" pref overrides the pet's items sent by "<r>peti".
                    String itemStr = (String) GameView.prefs.get("item");
                    if (itemStr != null) {
                        this.petItemName = itemStr;
                    }
                    if (this.petItemName == null) {
                        GameView.stage.showMessage("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                    } else {
                        GameView.pendingLines.addElement(this.petItemName);
                    }
                    this.menuState = (byte) -1;
                } else if (this.menuState == 1) {
                    String skillStr = (String) GameView.prefs.get("pet_skill");
                    if (skillStr == null) {
                        GameView.stage.showMessage("<pmg(g:z)>你的副官还没有学会任何技能。");
                    } else {
                        // The pet's skill list is stored text, and loading it opens a new menu.
                        new MenuView().load(skillStr, true);
                    }
                    this.menuState = (byte) -1;
                } else if (this.menuState == 4) {
                    GameView.handleCommand("pete");
                    // petMode was just set to true, so togglePetMode turns it off and hides the
                    // menu.
                    togglePetMode();
                    this.menuState = (byte) -1;
                } else if (this.menuState == 3) {
                    GameView.handleCommand("petr");
                    togglePetMode();
                }
                // Every pet row ends here with the menu hidden. Row 0 stays active only through
                // the target picking it started.
                this.menuState = (byte) -1;
            }
        } else if (this.menuState != 0) {
            if (this.menuState == 2) {
                String itemStr = (String) GameView.prefs.get("item");
                if (itemStr != null) {
                    this.itemName = itemStr;
                }
                if (this.itemName == null) {
                    GameView.stage.showMessage("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                } else {
                    GameView.pendingLines.addElement(this.itemName);
                }
                this.menuState = (byte) -1;
            } else if (this.menuState == 1) {
                if (this.skillName == null) {
                    GameView.stage.showMessage("<pmg(g:z)>你当前没有可用的战斗技能。");
                } else if (GameView.prefs.get(this.skillName) != null) {
                    new MenuView().load((String) GameView.prefs.get(this.skillName), true);
                } else {
                    new MenuView().load(this.skillName, true);
                }
                this.menuState = (byte) -1;
            } else if (this.menuState == 4) {
                GameView.handleCommand("escape");
                this.menuState = (byte) -1;
                // After "escape" or "recovery", togglePetMode hands the turn to the pet when the
                // player side has one.
                togglePetMode();
            } else if (this.menuState == 3) {
                GameView.handleCommand("recovery");
                this.menuState = (byte) -1;
                togglePetMode();
            }
        } else {
            // Player attacks use the same "CCA" filter as pet attacks, with the prefix "attack ".
            this.pendingCommand = "CCA";
            this.showHealthBars = true;
            this.cursor = (byte) 0;
            this.actionPrefix = "attack ";
            selectUnit(this.pendingCommand, true);
            this.menuState = (byte) -1;
        }
        GameView.pushMenu("<r>fmenu", 'a');
    }

    /**
     * Called after each confirmed command. If it is the player's turn on the player side, it opens
     * the menu again in pet mode. From pet mode it closes the menu. Otherwise it opens pet mode
     * only when a pet exists. Clearing actionPrefix means a new prefix must be set before the next
     * target is confirmed.
     */
    private void togglePetMode() {
        if (this.isPlayerSide && !this.petMode) {
            this.actionPrefix = null;
            this.menuState = (byte) 0;
            this.petMode = true;
        } else if (this.petMode) {
            this.petMode = false;
            this.menuState = (byte) -1;
        } else if (this.petCount > 0) {
            this.actionPrefix = null;
            this.menuState = (byte) 0;
            this.petMode = true;
        }
    }

    /**
     * Ends target picking. The empty code also disables the target-key and tap branches that test
     * pendingCommand's length.
     */
    private void clearTargets() {
        this.pendingCommand = "";
        int size = units.size();
        for (int i = 0; i < size; i++) {
            ((Actor) units.elementAt(i)).blocked = false;
        }
    }

    /**
     * Returns 1 when the line was used, 0 when it is not a battle line (parseAll then leaves it in
     * the queue), and -2 after switching to a map scene.
     */
    @Override
    public final byte parseLine(String line) {
        if (line.startsWith("<r>act")) {
            this.showHealthBars = false;
            GameView.waitTimer = -1;
            this.menuState = (byte) -1;
            this.turnTimer = -1;
            ItemData action = new ItemData();
            int now = GameView.ticks;
            action.symbol = line.charAt(6);
            Tokenizer tk = new Tokenizer(line, 8, ",");
            // The start tick is now plus the first field plus 10. At tick 500 with a delay of 5,
            // the action starts at 515. Entering any action also hides the menu, the bars and the
            // timer.
            action.attackBonus = now + Integer.parseInt(tk.next()) + 10;
            // Type '0' is a hit on unit defenseBonus: number text, damage text, label, then
            // optional sprite slots A and B and the sequence for B. Blank slot fields leave those
            // values at their defaults.
            if (action.symbol == '0') {
                action.defenseBonus = Integer.parseInt(tk.next());
                action.description = tk.next();
                action.iconName = tk.next();
                action.name = tk.next();
                String slotAText = tk.next();
                String slotBText = tk.next();
                String hpText = tk.next();
                if (slotAText != null && slotAText.length() > 0) {
                    action.slotA = Integer.parseInt(slotAText);
                }
                if (slotBText != null && slotBText.length() > 0) {
                    action.slotB = Integer.parseInt(slotBText);
                }
                if (hpText != null && hpText.length() > 0) {
                    action.hpBonus = Integer.parseInt(hpText);
                }
            } else if (action.symbol == '1') {
                action.defenseBonus = Integer.parseInt(tk.next());
                action.speedBonus = Integer.parseInt(tk.next());
                action.name = tk.next();
            } else if (action.symbol == '2') {
                action.defenseBonus = Integer.parseInt(tk.next());
                String slotAText = tk.next();
                String slotBText = tk.next();
                String hpText = tk.next();
                if (slotAText != null && slotAText.length() > 0) {
                    action.slotA = Integer.parseInt(slotAText);
                }
                if (slotBText != null && slotBText.length() > 0) {
                    action.slotB = Integer.parseInt(slotBText);
                }
                if (hpText != null && hpText.length() > 0) {
                    action.hpBonus = Integer.parseInt(hpText);
                }
                action.description = tk.next();
                action.iconName = tk.next();
                action.name = tk.next();
            } else if (action.symbol == '3') {
                action.defenseBonus = Integer.parseInt(tk.next());
                action.speedBonus = Integer.parseInt(tk.next());
                String slotAText = tk.next();
                String slotBText = tk.next();
                String hpText = tk.next();
                if (slotAText != null && slotAText.length() > 0) {
                    action.slotA = Integer.parseInt(slotAText);
                }
                if (slotBText != null && slotBText.length() > 0) {
                    action.slotB = Integer.parseInt(slotBText);
                }
                if (hpText != null && hpText.length() > 0) {
                    action.hpBonus = Integer.parseInt(hpText);
                }
                action.name = tk.next();
            } else if (action.symbol == '4') {
                action.defenseBonus = Integer.parseInt(tk.next());
            } else if (action.symbol == '5') {
                action.defenseBonus = Integer.parseInt(tk.next());
            } else if (action.symbol == '6') {
                action.defenseBonus = Integer.parseInt(tk.next());
            } else if (action.symbol == '7') {
                action.name = tk.next();
                action.quality = Integer.parseInt(tk.next());
            } else if (action.symbol == '8') {
                // Everything after the first comma past index 8 is kept unsplit, commas included,
                // so '8', 'e' and 'h' can carry a whole line.
                action.name = line.substring(line.indexOf(",", 8) + 1);
            } else if (action.symbol == 'e') {
                action.name = line.substring(line.indexOf(",", 8) + 1);
            } else if (action.symbol == 'h') {
                action.name = line.substring(line.indexOf(",", 8) + 1);
            } else if (action.symbol == 'a') {
                String slotAText = tk.next();
                String slotBText = tk.next();
                String hpText = tk.next();
                if (slotAText != null && slotAText.length() > 0) {
                    action.slotA = Integer.parseInt(slotAText);
                }
                if (slotBText != null && slotBText.length() > 0) {
                    action.slotB = Integer.parseInt(slotBText);
                }
                if (hpText != null && hpText.length() > 0) {
                    action.hpBonus = Integer.parseInt(hpText);
                }
                action.defenseBonus = Integer.parseInt(tk.next());
                action.durability = Integer.parseInt(tk.next());
            } else if (action.symbol == 'b') {
                String slotAText = tk.next();
                String slotBText = tk.next();
                String hpText = tk.next();
                if (slotAText != null && slotAText.length() > 0) {
                    action.slotA = Integer.parseInt(slotAText);
                }
                if (slotBText != null && slotBText.length() > 0) {
                    action.slotB = Integer.parseInt(slotBText);
                }
                if (hpText != null && hpText.length() > 0) {
                    action.hpBonus = Integer.parseInt(hpText);
                }
                action.level = ItemData.parseIntOr33(tk.next());
                action.price = ItemData.parseIntOr39(tk.next());
            } else if (action.symbol == 'c') {
                // no payload
            } else if (action.symbol == 's') {
                action.name = tk.next();
                action.level = ItemData.parseIntOr33(tk.next());
                action.price = ItemData.parseIntOr39(tk.next());
            } else if (action.symbol == 'z') {
                action.defenseBonus = Integer.parseInt(tk.next());
                action.name = tk.next();
            } else if (action.symbol == 'x') {
                action.defenseBonus = Integer.parseInt(tk.next());
                action.level = ItemData.parseIntOr33(tk.next());
                action.price = ItemData.parseIntOr39(tk.next());
                action.quality = Integer.parseInt(tk.next());
                action.comment = tk.next();
            } else if (action.symbol == 'r') {
                String hp = tk.next();
                if (hp != null && !"".equals(hp)) {
                    action.defenseBonus = Integer.parseInt(hp);
                } else {
                    action.defenseBonus = -1;
                }
                action.quality = Integer.parseInt(tk.next());
            } else if (action.symbol == 'y') {
                action.defenseBonus = Integer.parseInt(tk.next());
                String rest = tk.next();
                if (tk.next().equals("m")) {
                    action.iconName = rest;
                } else {
                    action.description = rest;
                }
            } else if (action.symbol == 'q') {
                action.level = Integer.parseInt(tk.next());
            }
            // An empty text becomes null so that render skips that effect, since render tests for
            // null.
            if ("".equals(action.description)) {
                action.description = null;
            }
            if ("".equals(action.iconName)) {
                action.iconName = null;
            }
            this.pendingActions.addElement(action);
            // A new action cancels any target selection still open.
            if (!this.pendingCommand.equals("")) {
                clearTargets();
            }
        } else if (line.equals("<r>fight")) {
            // Starts a new turn with a fresh 25-count timer. During auto-battle the menu stays
            // hidden.
            this.turnTimer = 25;
            if (!GameView.paused) {
                this.menuState = (byte) 0;
                this.showHealthBars = true;
            }
        } else if (line.startsWith("<r>fmenu")) {
            if (!GameView.paused) {
                this.menuState = (byte) 0;
                this.showHealthBars = true;
            }
            // Emptying the menu stack here means the "<r>fmenu" line pushed by handleMenuSelection
            // is the only entry Back can re-queue.
            GameView.menuStack.removeAllElements();
        } else if (line.startsWith("<r>cnt")) {
            GameView.inputLocked = false;
            GameView.waitTimer = -1;
            GameView.instance.overlay.visible = false;
        } else if (line.startsWith("<r>select")) {
            // The code is the text between index 9 and the first comma (or the end); the prefix is
            // whatever follows the comma, plus a space. "<r>selectCCA,attack" gives "CCA" and
            // "attack ", and picking unit 7 sends "attack 7".
            int comma = line.indexOf(",");
            this.pendingCommand = line.substring(9, comma == -1 ? line.length() : comma);
            if (comma == -1) {
                this.actionPrefix = new StringBuilder(String.valueOf(line.substring(11))).append(" ").toString();
            } else {
                this.actionPrefix = new StringBuilder(String.valueOf(line.substring(comma + 1))).append(" ").toString();
            }
            this.showHealthBars = true;
            this.cursor = (byte) 0;
            Actor unit = selectUnit(this.pendingCommand, true);
            // When nothing matches the filter, the screen returns to the menu and shows a "no
            // suitable target" message.
            if (unit == null) {
                this.menuState = (byte) 0;
                this.pendingCommand = "";
                this.actionPrefix = null;
                GameView.pendingLines.addElement("<pmg>没有合适的对象");
            }
        } else if (line.startsWith("<r>step")) {
            Actor unit = findUnitById(Integer.parseInt(line.substring(8)));
            if (unit != null) {
                // Moves the unit 16 pixels right when hitFlag is 1 and left when it is 0.
                unit.tileX += ((unit.hitFlag * 2) - 1) * 16;
            }
        } else if (line.startsWith("<r>lm")) {
            Tokenizer tk = new Tokenizer(line, 6, ",");
            Actor unit = findUnitById(Integer.parseInt(tk.next()));
            if (unit != null) {
                unit.stepSize = Integer.parseInt(tk.next());
                unit.facing = Integer.parseInt(tk.next());
            }
        } else if (line.startsWith("<r>auto")) {
            if (line.charAt(8) == '1') {
                // In this screen GameView.paused is the auto-battle flag. While it is set, menu
                // and target input are ignored.
                GameView.paused = true;
                GameView.pendingLines.addElement("<msg>开始自动战斗");
                this.menuState = (byte) -1;
                this.pendingCommand = "";
                clearTargets();
                this.petMode = false;
            } else {
                GameView.paused = false;
                GameView.pendingLines.addElement("<msg>自动战斗已经关闭");
            }
        } else if (line.startsWith("<r>walk") || line.startsWith("<r>follow")) {
            // Returning -2 ends parseAll without removing this line, so it stays queued for the
            // new scene.
            GameView.activeScene = new MapScene();
            System.gc();
            return -2;
        } else if (line.startsWith("<r>person")) {
            units.addElement(parseUnit(line));
            // Each new unit also restarts the overlay with a random value from 2 to 4.
            GameView.instance.overlay.startAtBegin(Math.abs(GameView.random.nextInt() % 3) + 2);
        } else if (line.startsWith("<r>skill")) {
            // The name starts at index 9, and a line shorter than 10 characters clears it.
            // "<r>item" below uses index 8 and a minimum of 9 characters the same way.
            if (line.length() < 10) {
                this.skillName = null;
            } else {
                this.skillName = line.substring(9);
            }
        } else if (line.startsWith("<r>item")) {
            if (line.length() < 9) {
                this.itemName = null;
            } else {
                this.itemName = line.substring(8);
            }
        } else if (line.startsWith("<r>ownpet")) {
            // Only one digit is read, so the count ranges from 0 to 9.
            this.petCount = line.charAt(9) - '0';
        } else if (line.startsWith("<r>user")) {
            this.isPlayerSide = line.charAt(7) == '0';
            if (!this.isPlayerSide) {
                this.petMode = false;
            }
        } else if (line.startsWith("<r>peti")) {
            if (line.length() < 8) {
                this.petItemName = null;
            } else {
                this.petItemName = line.substring(8);
            }
        } else if (line.startsWith("<r>pets")) {
            if (line.length() < 8) {
                this.petSkill = null;
                GameView.prefs.remove("pet_skill");
            } else {
                this.petSkill = line.substring(8);
                GameView.prefs.put("pet_skill", this.petSkill);
            }
        } else if (line.startsWith("<r>endfight")) {
            this.fightEnded = true;
        } else if (line.startsWith("<r>quake")) {
            // Both fields are passed to GameView as the shake's pause and shake frame counts.
            Tokenizer tk = new Tokenizer(line, 9, ",");
            GameView.pauseFrames = Integer.parseInt(tk.next());
            GameView.shakeFrames = Integer.parseInt(tk.next());
        } else if (line.startsWith("<r>dXYZ")) {
            // The fields are unit id, column and row, using cellToScreen's encoding, so a negative
            // column places the unit relative to another unit.
            Tokenizer tk = new Tokenizer(line, 8, ",");
            Actor unit = findUnitById(Integer.parseInt(tk.next()));
            int col = Integer.parseInt(tk.next());
            int row = Integer.parseInt(tk.next());
            if (unit != null) {
                unit.tileX = cellToScreen(col, row)[0];
                unit.tileY = cellToScreen(col, row)[1];
            }
            try {
                unit.tileHeight = Integer.parseInt(tk.next());
            } catch (NumberFormatException e) {
                // When the optional fourth field doesn't parse as a number, the height falls back
                // to 6 for animPhase 0 and 4 otherwise.
                unit.tileHeight = unit.animPhase == 0 ? 6 : 4;
            }
        } else if (line.startsWith("<r>emotion")) {
            Tokenizer tk = new Tokenizer(line, 11, ",");
            Actor unit = findUnitById(Integer.parseInt(tk.next()));
            if (unit == null) {
                return 0;
            }
            // pathSteps is the number of frames the bubble stays up, and parseFrames takes the
            // bubble text. An "n" flag moves the bubble's base 16 pixels above the unit.
            unit.pathSteps = Integer.parseInt(tk.next());
            unit.parseFrames(tk.next());
            if ("n".equals(tk.next())) {
                unit.lastTileY = unit.tileY - 16;
            }
        } else if (line.startsWith("<r>effect")) {
            Tokenizer tk = new Tokenizer(line, 10, ",");
            Actor unit = findUnitById(Integer.parseInt(tk.next()));
            // Starting targetNpc at 2 makes render draw the word icons for three frames (2, 1 and
            // 0). animSpeed picks the variant.
            unit.targetNpc = (byte) 2;
            unit.animSpeed = Integer.parseInt(tk.next());
            if (unit == null) {
                return 0;
            }
        } else if (line.startsWith("<r>shut")) {
            // Only the exact text "1" after "<r>shut" turns skipping on; anything else turns it
            // off.
            if (line.substring(7).equals("1")) {
                this.cursorSkipsEnabled = true;
            } else {
                this.cursorSkipsEnabled = false;
            }
        } else {
            return 0;
        }
        return 1;
    }

    /**
     * Gives each string to parseLine and skips array elements and unused lines. A used line is
     * removed and i stays the same, because the next element shifts into its slot.
     */
    @Override
    public final byte parseAll(Vector lines) {
        int i = 0;
        while (i < lines.size()) {
            byte t = 0;
            Object obj = lines.elementAt(i);
            if (!obj.getClass().isArray()) {
                t = parseLine((String) obj);
            }
            if (t != 0) {
                if (lines.size() > i && t != -2) {
                    lines.removeElementAt(i);
                }
                // A negative result stops the pass, and only -2 leaves its line in place.
                if (t < 0) {
                    return t;
                }
            } else {
                i++;
            }
        }
        return 0;
    }

    @Override
    public final void tick() {
        // Key 2048 only cycles the page and then discards all other input for this tick.
        if (TouchInput.isKeyPressed(2048)) {
            pageIndex = (byte) ((pageIndex + 1) % 3);
            TouchInput.clearKeys();
            TouchInput.clearTouch();
            return;
        }
        boolean wasPaused = GameView.paused;
        // Keys 2, 8 and 128 each send a fixed control string to GameView.handleCommand, whatever
        // the menu state.
        if (TouchInput.isKeyPressed(2)) {
            GameView.handleCommand(new StringBuilder("\u001cf").append(1).toString());
        } else if (TouchInput.isKeyPressed(8)) {
            GameView.handleCommand(new StringBuilder("\u001cf").append(3).toString());
        } else if (TouchInput.isKeyPressed(128)) {
            GameView.handleCommand(new StringBuilder("\u001c").append(7).toString());
        } else if (TouchInput.isKeyPressed(512)) {
            // Key 512 toggles auto-battle. Turning it off also hides the menu, which then waits
            // for the next "<r>fight" or end-of-round delay.
            GameView.handleCommand("f9");
            GameView.paused = !GameView.paused;
            GameView.pendingLines.addElement(new StringBuilder("<msg>正在").append(GameView.paused ? "打开" : "关闭").append("自动战斗，请等待").toString());
            if (!GameView.paused) {
                this.menuState = (byte) -1;
                this.showHealthBars = false;
            }
        } else if (this.menuState >= 0 && !wasPaused) {
            if (TouchInput.isUpPressed() || TouchInput.isUpAltPressed()) {
                if (demoMode) {
                    return;
                }
                // With skipping on, up from row 2 lands on 0 and down from 0 lands on 2, so row 1
                // cannot be reached by keys. Both directions wrap between 0 and 4.
                if (this.cursorSkipsEnabled && this.menuState == 2) {
                    this.menuState = (byte) (this.menuState - 2);
                } else {
                    this.menuState = (byte) (this.menuState - 1);
                }
                if (this.menuState < 0) {
                    this.menuState = (byte) 4;
                }
            } else if (TouchInput.isDownPressed() || TouchInput.isDownAltPressed()) {
                if (demoMode) {
                    return;
                }
                if (this.cursorSkipsEnabled && this.menuState == 0) {
                    this.menuState = (byte) (this.menuState + 2);
                } else {
                    this.menuState = (byte) (this.menuState + 1);
                }
                if (this.menuState > 4) {
                    this.menuState = (byte) 0;
                }
            } else if (TouchInput.isFirePressed() || TouchInput.isOkPressed()) {
                handleMenuSelection();
            }
        } else if (this.pendingCommand.length() > 0 && !wasPaused) {
            // Confirming sends the prefix plus the npcId of the unit under the cursor, ends target
            // picking, and hands the turn on through togglePetMode.
            if (TouchInput.isFirePressed() || TouchInput.isOkPressed()) {
                Actor unit = (Actor) units.elementAt(this.cursor);
                GameView.handleCommand(new StringBuilder(String.valueOf(this.actionPrefix)).append(unit.npcId).toString());
                clearTargets();
                this.showHealthBars = false;
                GameView.menuStack.removeAllElements();
                togglePetMode();
            } else if (TouchInput.isKeyPressed(4096)) {
                selectUnit(this.pendingCommand, false);
            } else if (TouchInput.isKeyPressed(8192)) {
                selectUnit(this.pendingCommand, true);
            } else if (TouchInput.isBackPressed() || TouchInput.isCancelPressed()) {
                this.showHealthBars = false;
                clearTargets();
                GameView.pendingLines.addElement(GameView.menuStack.peek());
                this.actionPrefix = "";
                this.menuState = (byte) 0;
            }
        }
        TouchInput.clearKeys();
        TouchInput.clearTouch();
    }

    /**
     * Runs once per frame. It updates the turn and menu state, replays due actions in queue order,
     * then draws from back to front: background, units, effects, bars, menu label, bubbles, auto
     * button, timer, menu strip and prompts. Drawing the auto button in auto-battle returns early,
     * which skips everything after it.
     */
    @Override
    public final void render(Canvas g, Paint paint) {
        g.drawColor(-16777216);
        // While the player side has no pet, every frame hides the menu, zeroes the timer and
        // cancels the reopen delay.
        if (this.isPlayerSide && this.petCount <= 0) {
            if (this.isPlayerSide && this.petCount <= 0) {
                this.menuState = (byte) -1;
                this.turnTimer = 0;
                this.showHealthBars = true;
                this.delayTicks = (byte) -1;
            }
        } else if (this.delayTicks > 0 && !GameView.paused) {
            // The delay only runs outside auto-battle. When it reaches 0, the menu opens on row 0
            // with a fresh 25-count timer.
            this.delayTicks = (byte) (this.delayTicks - 1);
            if (this.delayTicks == 0) {
                this.menuState = (byte) 0;
                this.turnTimer = 25;
                this.showHealthBars = true;
                this.delayTicks = (byte) -1;
            }
        }
        g.drawBitmap(this.background, 0.0f, 0.0f, paint);
        int n = this.pendingActions.size();
        // Every unit is marked drawable again here. stepAnimation clears the flag for units it
        // animates this frame.
        for (int i2 = 0; i2 < units.size(); i2++) {
            ((Actor) units.elementAt(i2)).talking = true;
        }
        // n is fixed before the loop, so each action is visited once per frame. The flags are
        // applied after the loop so that the indexes stay valid while it runs.
        byte[] removeFlags = new byte[n];
        int i3 = 0;
        while (true) {
            if (i3 >= n) {
                break;
            }
            ItemData action = (ItemData) this.pendingActions.elementAt(i3);
            byte shouldRemove = 0;
            if (GameView.ticks >= action.attackBonus) {
                int elapsed = GameView.ticks - action.attackBonus;
                Actor unit1;
                Actor unit2;
                // The hit pushes the unit 8 pixels away from its side on each of the first two
                // ticks (16 in total). It snaps back to targetX from elapsed 4, but only while the
                // action is still queued.
                if (action.symbol == '0') {
                    unit1 = findUnitById(action.defenseBonus);
                    if (elapsed < 2) {
                        if (unit1.hitFlag == 1) {
                            unit1.tileX -= 8;
                        } else {
                            unit1.tileX += 8;
                        }
                    }
                    if (action.description != null) {
                        addNumberEffect(unit1, action);
                    }
                    if (action.iconName != null) {
                        addDamageEffect(unit1, action);
                    }
                    if (action.name != null) {
                        addTextEffect(unit1, action);
                    }
                    if (elapsed >= 4) {
                        unit1.tileX = unit1.targetX;
                    }
                    if (action.slotA != -1) {
                        if (stepAnimation(g, action, unit1.tileX, unit1.tileY, unit1.tileX, unit1.tileY, action.attackBonus, GameView.ticks) > 0) {
                            shouldRemove = 1;
                        }
                    } else if (elapsed >= 2) {
                        shouldRemove = 1;
                    }
                } else if (action.symbol == '1') {
                    unit1 = findUnitById(action.defenseBonus);
                    unit2 = findUnitById(action.speedBonus);
                    if (elapsed < 4) {
                        // During the first four ticks the attacker covers a quarter of the
                        // remaining gap each tick. A gap of 100 shrinks to 75, 57, 43 and 33. It
                        // then parks 4 pixels beside the target.
                        unit1.tileX += (unit2.tileX - unit1.tileX) / 4;
                        unit1.tileY += (unit2.tileY - unit1.tileY) / 4;
                    } else {
                        if (unit1.animPhase == 0) {
                            unit1.tileX = unit2.tileX - 4;
                        } else {
                            unit1.tileX = unit2.tileX + 4;
                        }
                        unit1.tileY = unit2.tileY;
                    }
                    if (action.name != null) {
                        addMovingText(unit1, action);
                    }
                    // On the tick after parking, the attacker steps 16 pixels back toward its own
                    // side, and the action ends.
                    if (elapsed > 4) {
                        unit1.tileX += ((unit1.animPhase * -2) + 1) * 16;
                        shouldRemove = 1;
                    }
                } else if (action.symbol == '2') {
                    unit1 = findUnitById(action.defenseBonus);
                    if (action.name != null) {
                        addTextEffect(unit1, action);
                    }
                    // The number waits until elapsed passes 2, so it appears after the spell has
                    // started.
                    if (elapsed > 2 && action.description != null) {
                        addNumberEffect(unit1, action);
                    }
                    if (action.iconName != null) {
                        addDamageEffect(unit1, action);
                    }
                    if (stepAnimation(g, action, unit1.tileX, unit1.tileY, unit1.tileX, unit1.tileY, action.attackBonus, GameView.ticks) > 0) {
                        shouldRemove = 1;
                    }
                } else if (action.symbol == '3') {
                    unit1 = findUnitById(action.defenseBonus);
                    int fromX = unit1.tileX;
                    int fromY = unit1.tileY;
                    int toX;
                    int toY;
                    // A speedBonus of -1 sends the projectile to 32 pixels from the unit's own
                    // side, and 0 sends it to 32 pixels from the opposite side, both at mid
                    // height. Any other value targets that unit.
                    if (action.speedBonus == -1) {
                        toX = unit1.animPhase == 0 ? 32 : this.screenWidth - 32;
                        fromY = this.screenHeight / 2;
                        toY = fromY;
                    } else if (action.speedBonus == 0) {
                        toX = unit1.animPhase == 0 ? this.screenWidth - 32 : 32;
                        fromY = this.screenHeight / 2;
                        toY = fromY;
                    } else {
                        unit2 = findUnitById(action.speedBonus);
                        toX = unit2.tileX;
                        toY = unit2.tileY;
                    }
                    if (action.name != null) {
                        addMovingText(unit1, action);
                    }
                    if (stepAnimation(g, action, fromX, fromY, toX, toY, action.attackBonus, GameView.ticks) > 0) {
                        shouldRemove = 1;
                    }
                } else if (action.symbol == '4') {
                    Actor unit = findUnitById(action.defenseBonus);
                    unit.moving = true;
                    shouldRemove = 1;
                } else if (action.symbol == '5') {
                    Actor unit = findUnitById(action.defenseBonus);
                    unit.moving = false;
                    // Stopping motion puts the unit back on its start sequence, 1 or 3 by hitFlag.
                    if (unit.hitFlag == 0) {
                        unit.idleTicks = (byte) 1;
                    } else {
                        unit.idleTicks = (byte) 3;
                    }
                    shouldRemove = 1;
                } else if (action.symbol == '6') {
                    Actor unit = findUnitById(action.defenseBonus);
                    if (unit != null) {
                        // animPhase 0 moves the unit 16 pixels left and animPhase 1 moves it 16
                        // pixels right.
                        unit.tileX += ((unit.animPhase * 2) - 1) * 16;
                    }
                    shouldRemove = 1;
                } else if (action.symbol == '7') {
                    Effect effect = new Effect();
                    effect.label = new RichTextLine();
                    effect.label.layoutText(action.name, 0, 1000, '9', 16);
                    // The banner is centred at a quarter of the screen height and stays still
                    // (homing 0) for quality frames.
                    effect.x = (this.screenWidth / 2) - (effect.label.width / 2);
                    effect.targetX = effect.x;
                    effect.y = this.screenHeight / 4;
                    effect.targetY = effect.y;
                    effect.homing = (byte) 0;
                    effect.frameCounter = action.quality;
                    this.effects.addElement(effect);
                    action.name = null;
                    action.name = null;
                    shouldRemove = 1;
                } else if (action.symbol == '8') {
                    GameView.pendingLines.addElement(action.name);
                    action.name = null;
                    shouldRemove = 1;
                } else if (action.symbol == '9') {
                    // At the end of a round, every unit goes back home. Unless the fight has
                    // ended, the 6-frame delay that reopens the menu starts. shouldRemove is 2,
                    // which still counts as finished.
                    this.roundNumber = (byte) (this.roundNumber + 1);
                    int size = units.size();
                    for (int i4 = 0; i4 < size; i4++) {
                        Actor unit = (Actor) units.elementAt(i4);
                        unit.tileX = unit.targetX;
                        unit.tileY = unit.targetY;
                    }
                    if (!this.fightEnded) {
                        this.delayTicks = (byte) 6;
                        this.showHealthBars = true;
                    }
                    GameView.handleCommand("eft ");
                    shouldRemove = 2;
                } else if (action.symbol == 'a') {
                    // Fills the screen with tiles of size durability, centred. At a width of 240
                    // and a tile size of 50, there are 4 columns and the offset is (240 - 200) >>
                    // 1 = 20. Each tile is anchored one tile lower than its row.
                    int count = GameView.screenWidth / action.durability;
                    int rows = GameView.screenHeight / action.durability;
                    int offsetX = (GameView.screenWidth - (action.durability * count)) >> 1;
                    int offsetY = (GameView.screenHeight - (action.durability * rows)) >> 1;
                    boolean playing = false;
                    for (int ci = 0; ci < count; ci++) {
                        for (int rj = 0; rj < rows; rj++) {
                            playing |= stepAnimation(g, action, (action.durability * ci) + offsetX, (action.durability * rj) + offsetY + action.durability, (action.durability * ci) + offsetX, (action.durability * rj) + offsetY + action.durability, action.attackBonus, GameView.ticks) > 0;
                        }
                    }
                    // The action ends as soon as any tile reports that its animation is done.
                    if (playing) {
                        shouldRemove = 1;
                    }
                } else if (action.symbol == 'b') {
                    int adjustedY;
                    // On the exact start tick, the cell in level and price is replaced by its
                    // screen position, so later ticks read pixels from the same fields.
                    if (GameView.ticks == action.attackBonus) {
                        int[] scrPos = cellToScreen(action.level, action.price);
                        action.level = scrPos[0];
                        action.price = scrPos[1];
                    }
                    int adjustedX = action.level;
                    adjustedY = action.price;
                    int toX = action.level;
                    int toY = action.price;
                    if (stepAnimation(g, action, adjustedX, adjustedY, toX, toY, action.attackBonus, GameView.ticks) > 0) {
                        shouldRemove = 1;
                    }
                } else if (action.symbol == 'c') {
                    shouldRemove = 1;
                } else if (action.symbol == 's') {
                    // Centres a label on a cell's screen position, raised by half the font height,
                    // and shows it for 4 frames.
                    int[] positions = cellToScreen(action.level, action.price);
                    int x = positions[0];
                    int y2 = positions[1];
                    Effect effect = new Effect();
                    effect.label = new RichTextLine();
                    effect.label.layoutText(action.name, 0, 1000, '9', 16);
                    effect.x = x - (effect.label.width >> 1);
                    effect.y = y2 - (GameView.fontHeight >> 1);
                    effect.targetX = effect.x;
                    effect.targetY = effect.y;
                    effect.homing = (byte) 0;
                    effect.frameCounter = 4;
                    this.effects.addElement(effect);
                    action.name = null;
                    shouldRemove = 1;
                } else if (action.symbol == 'z') {
                    Actor unit = findUnitById(action.defenseBonus);
                    int separator = action.name.indexOf("\u001e");
                    if (separator > 0) {
                        unit.mood = action.name.substring(0, separator);
                        unit.startX = Integer.parseInt(action.name.substring(separator + 1), 16);
                    } else {
                        unit.startX = 16777215;
                        unit.mood = action.name;
                    }
                    shouldRemove = 1;
                } else if (action.symbol == 'x') {
                    Actor unit = findUnitById(action.defenseBonus);
                    int[] dest = cellToScreen(action.level, action.price);
                    TileFrames spt = ResourceCache.loadSpt(unit.spriteId);
                    if (spt != null) {
                        unit.lastFrame = spt.originY;
                    } else {
                        unit.frameNumber = 0;
                        unit.lastFrame = 0;
                    }
                    // The destination gets the same 8-pixel and half-height offsets that parseUnit
                    // uses for home points. A unit with no sprite has both sizes set to 0 first,
                    // which leaves it 8 pixels left and at the cell centre.
                    dest[0] = (dest[0] + (unit.frameNumber / 2)) - 8;
                    dest[1] += (unit.lastFrame + 1) / 2;
                    if (action.attackBonus == GameView.ticks) {
                        // The per-tick step is fixed on the start tick and kept in startY and
                        // tileWidth. Moving from x 40 to x 100 over 6 ticks steps 10 pixels per
                        // tick.
                        unit.startY = (dest[0] - unit.tileX) / action.quality;
                        unit.tileWidth = (dest[1] - unit.tileY) / action.quality;
                    }
                    // A lowercase code picks a sequence (2 for 'l', 4 for 'd', 'r' and 'u') only
                    // when the unit has a sprite. Any other first character means the whole code
                    // is a number.
                    if (action.comment.charAt(0) >= 'a' && action.comment.charAt(0) <= 'z') {
                        if (spt != null) {
                            switch (action.comment.charAt(0)) {
                                case 'd':
                                    unit.idleTicks = (byte) 4;
                                    break;
                                case 'l':
                                    unit.idleTicks = (byte) 2;
                                    break;
                                case 'r':
                                    unit.idleTicks = (byte) 4;
                                    break;
                                case 'u':
                                    unit.idleTicks = (byte) 4;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        unit.idleTicks = (byte) Integer.parseInt(action.comment);
                    }
                    if (GameView.ticks >= action.quality + action.attackBonus) {
                        unit.tileX = dest[0];
                        unit.tileY = dest[1];
                        // On arrival, the unit snaps to the destination and its sequence changes:
                        // 6 becomes 1, 5 becomes 3, and any other value goes down by one.
                        if (unit.idleTicks == 6) {
                            unit.idleTicks = (byte) 1;
                        } else if (unit.idleTicks == 5) {
                            unit.idleTicks = (byte) 3;
                        } else {
                            unit.idleTicks = (byte) (unit.idleTicks - 1);
                        }
                        shouldRemove = 1;
                    } else {
                        unit.tileX += unit.startY;
                        unit.tileY += unit.tileWidth;
                        shouldRemove = 0;
                    }
                } else if (action.symbol == 'r') {
                    Vector targets = new Vector();
                    targets.removeAllElements();
                    if (action.defenseBonus >= 0) {
                        targets.addElement(findUnitById(action.defenseBonus));
                    } else {
                        targets = units;
                    }
                    int vi = 0;
                    while (true) {
                        if (vi >= targets.size()) {
                            break;
                        }
                        Actor unit = (Actor) targets.elementAt(vi);
                        if (action.attackBonus == GameView.ticks) {
                            unit.startY = (unit.targetX - unit.tileX) / action.quality;
                            unit.tileWidth = (unit.targetY - unit.tileY) / action.quality;
                            if (ResourceCache.loadSpt(unit.spriteId) != null) {
                                if (unit.animPhase == 0) {
                                    unit.idleTicks = (byte) 1;
                                } else {
                                    unit.idleTicks = (byte) 3;
                                }
                            }
                        }
                        // At the end of the duration, each unit snaps home and gets back the
                        // sequence saved in tileHeight from parseUnit.
                        if (GameView.ticks >= action.attackBonus + action.quality) {
                            unit.tileX = unit.targetX;
                            unit.tileY = unit.targetY;
                            unit.idleTicks = (byte) unit.tileHeight;
                            shouldRemove = 1;
                            vi++;
                            continue;
                        }
                        unit.tileX += unit.startY;
                        unit.tileY += unit.tileWidth;
                        vi++;
                    }
                } else if (action.symbol == 'y') {
                    // This type shows its texts on the first due frame. No branch sets
                    // shouldRemove for it, so later frames only look up the unit.
                    unit1 = findUnitById(action.defenseBonus);
                    if (action.description != null) {
                        addNumberEffect(unit1, action);
                    }
                    if (action.iconName != null) {
                        addDamageEffect(unit1, action);
                    }
                } else if (action.symbol == 'q') {
                    GameView.pauseFrames = 0;
                    GameView.shakeFrames = action.level;
                    shouldRemove = 1;
                } else if (action.symbol == 'e') {
                    // These rebuild an "<r>emotion" or "<r>effect" line and queue it for
                    // parseLine, which delays those commands by the action's start tick.
                    GameView.pendingLines.addElement("<r>emotion ".concat(String.valueOf(action.name)));
                    shouldRemove = 1;
                } else if (action.symbol == 'h') {
                    GameView.pendingLines.addElement("<r>effect ".concat(String.valueOf(action.name)));
                    shouldRemove = 1;
                }
            }
            removeFlags[i3] = shouldRemove;
            i3++;
        }
        // Removing from the end keeps the lower indexes valid as elements shift.
        for (int j = n - 1; j >= 0; j--) {
            if (removeFlags[j] != 0) {
                this.pendingActions.removeElementAt(j);
            }
        }
        drawUnits(g, paint, units);
        // Going backwards, each finished effect can be removed without skipping the next one.
        for (int i5 = this.effects.size() - 1; i5 >= 0; i5--) {
            if (((Effect) this.effects.elementAt(i5)).playStep(g, paint, GameView.ticks)) {
                this.effects.removeElementAt(i5);
            }
        }
        for (int i6 = 0; i6 < units.size(); i6++) {
            Actor unit = (Actor) units.elementAt(i6);
            int tx = unit.tileX - 8;
            int statusY = unit.tileY;
            // Counts down the 15-frame window set by addNumberEffect, and resets the displayed sum
            // when it closes.
            if (unit.goalId > 0) {
                unit.goalId = (byte) (unit.goalId - 1);
            } else {
                unit.hitPoints = 0;
            }
            if (this.showHealthBars) {
                if (this.bloodBitmap == null) {
                    this.bloodBitmap = ResourceCache.loadBitmap("blood");
                }
                g.save();
                // The first draw shows the 22 by 7 frame from the left of the "blood" bitmap. Each
                // fill is the same bitmap moved 22 pixels left and clipped to a 2-pixel strip, at
                // rows 1 and 4.
                g.clipRect(tx - 1, statusY, (tx - 1) + 22, statusY + 7);
                g.drawBitmap(this.bloodBitmap, (float) (tx - 1), (float) statusY, paint);
                g.restore();
                g.save();
                if (unit.hitFlag == 1) {
                    // A value of v fills (v + 4) / 5 pixels, so 100 gives 20, the full inner
                    // width, and 0 gives none. Bars grow from the left for hitFlag 1 and end at tx
                    // + 20 otherwise.
                    g.clipRect(tx + 1, statusY + 1, (tx + 1) + ((unit.stepSize + 4) / 5), (statusY + 1) + 2);
                } else {
                    g.clipRect((20 - ((unit.stepSize + 4) / 5)) + tx, statusY + 1, ((20 - ((unit.stepSize + 4) / 5)) + tx) + ((unit.stepSize + 4) / 5), (statusY + 1) + 2);
                }
                g.drawBitmap(this.bloodBitmap, (float) (tx - 22), (float) statusY, paint);
                g.restore();
                g.save();
                paint.setColor(-16776961);
                if (unit.hitFlag == 1) {
                    g.clipRect(tx + 1, statusY + 4, (tx + 1) + ((unit.facing + 4) / 5), (statusY + 4) + 2);
                } else {
                    g.clipRect((20 - ((unit.facing + 4) / 5)) + tx, statusY + 4, ((20 - ((unit.facing + 4) / 5)) + tx) + ((unit.facing + 4) / 5), (statusY + 4) + 2);
                }
                g.drawBitmap(this.bloodBitmap, (float) (tx - 22), (float) statusY, paint);
                g.restore();
            }
        }
        if (this.menuState >= 0) {
            int labelIndex;
            if (this.petMode) {
                // petMode shows the last label of the row, otherwise the first; rows with a
                // single label show it in both modes.
                labelIndex = this.menuLabels[this.menuState].length - 1;
            } else {
                labelIndex = 0;
            }
            TextRenderer.drawText(g, this.menuLabels[this.menuState][labelIndex], this.screenWidth >> 1, this.screenHeight / 4, 17, -16777216, paint);
            TextRenderer.drawText(g, this.menuLabels[this.menuState][labelIndex], (this.screenWidth >> 1) - 1, (this.screenHeight / 4) - 1, 17, -1, paint);
        }
        int j2 = 0;
        // Draws each unit's speech bubble while pathSteps remains. Once it runs out, the unit's
        // text is dropped and the word icons started by "<r>effect" are drawn instead.
        while (j2 < units.size()) {
            Actor unit = (Actor) units.elementAt(j2);
            int bubbleY = unit.tileY - 16;
            if (unit.dialogLines != null && unit.pathSteps > 0) {
                int bubbleWidth = unit.dialogLines[0].width;
                int bubbleX = unit.tileX - (bubbleWidth / 2) + 8;
                if (unit.lastTileX >= 0) {
                    bubbleX = unit.lastTileX;
                    bubbleY = unit.lastTileY;
                }
                // The bubble is kept between 5 and screenWidth - width - 9. On a 240-pixel screen
                // with a 100-pixel bubble, x is capped at 131.
                if (bubbleX < 5) {
                    bubbleX = 5;
                }
                if (bubbleX > (GameView.screenWidth - bubbleWidth) - 9) {
                    bubbleX = (GameView.screenWidth - bubbleWidth) - 9;
                }
                unit.pathSteps--;
                // One line uses its own height, and two lines use two font heights plus 8 pixels.
                // The rectangle sits above the unit's top.
                int bubbleHeight = unit.dialogLines[1] == null ? (int) unit.dialogLines[0].height : (GameView.fontHeight + 4) * 2;
                paint.setColor(-1);
                paint.setStyle(Paint.Style.FILL);
                g.drawRoundRect(new RectF(bubbleX - 4, ((bubbleY - unit.lastFrame) + 0) - bubbleHeight - 4, (bubbleX - 4) + bubbleWidth + 8, ((bubbleY - unit.lastFrame) + 0) - bubbleHeight - 4 + bubbleHeight + 4), 8.0f, 8.0f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(-16777216);
                g.drawRoundRect(new RectF(bubbleX - 4, ((bubbleY - unit.lastFrame) + 0) - bubbleHeight - 4, (bubbleX - 4) + bubbleWidth + 8, ((bubbleY - unit.lastFrame) + 0) - bubbleHeight - 4 + bubbleHeight + 4), 8.0f, 8.0f, paint);
                int textY = 0;
                for (int l = 0; l < 2 && unit.dialogLines[l] != null; l++) {
                    unit.dialogLines[l].drawClipped(g, -1, bubbleX, (((bubbleY - unit.lastFrame) + 0) - bubbleHeight) + textY, 1000);
                    textY = (int) (textY + unit.dialogLines[l].height);
                }
                // The pointer follows the unit but stays at least 20 pixels inside each end of the
                // bubble.
                int arrowX = unit.tileX + 8;
                if (arrowX < bubbleX + 20) {
                    arrowX = bubbleX + 20;
                } else if (arrowX > bubbleX + bubbleWidth - 20) {
                    arrowX = (bubbleX + bubbleWidth) - 20;
                }
                if (this.markerBitmap == null) {
                    this.markerBitmap = ResourceCache.loadBitmap("sa");
                }
                g.drawBitmap(this.markerBitmap, arrowX - (this.markerBitmap.getWidth() / 2), (bubbleY - unit.lastFrame) + 0, paint);
            } else {
                unit.dialogLines = null;
                // Draws two word icons at the unit's top, left and right of tileX and spread by
                // wordOffset. targetNpc is the frame left and animSpeed the variant, and both
                // change the spread and size (20 or 15 pixels).
                if (unit.targetNpc >= 0) {
                    int baseX = unit.tileX;
                    int baseY = bubbleY - unit.lastFrame;
                    int wordOffset = 0;
                    int w = 20;
                    String bmpName = "bWord";
                    switch (unit.animSpeed) {
                        case 0:
                            switch (unit.targetNpc) {
                                case 0:
                                    baseY--;
                                    break;
                                case 2:
                                    wordOffset = 10;
                                    w = 15;
                                    bmpName = "sWord";
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (unit.targetNpc) {
                                case 0:
                                    wordOffset = 6;
                                    break;
                                case 1:
                                    wordOffset = 2;
                                    break;
                                case 2:
                                    w = 15;
                                    bmpName = "sWord";
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (unit.targetNpc) {
                                case 0:
                                    baseY -= 2;
                                    break;
                                case 1:
                                    baseY -= 10;
                                    break;
                                case 2:
                                    w = 15;
                                    bmpName = "sWord";
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    g.save();
                    g.clipRect((baseX - wordOffset) - w, baseY, (baseX - wordOffset) - w + w, baseY + w);
                    // Moving the bitmap left by (2 * animSpeed + 1) icon widths shows the left
                    // icon of that variant through a one-icon clip. The right icon uses the same
                    // offset from its own position.
                    g.drawBitmap(ResourceCache.loadBitmap(bmpName), (float) ((baseX - wordOffset) - ((unit.animSpeed * 2) + 1) * w), (float) baseY, null);
                    g.restore();
                    g.save();
                    g.clipRect(baseX + wordOffset, baseY, (baseX + wordOffset) + w, baseY + w);
                    g.drawBitmap(ResourceCache.loadBitmap(bmpName), (float) ((baseX + wordOffset) - (w * ((unit.animSpeed * 2) + 1))), (float) baseY, null);
                    g.restore();
                    unit.targetNpc = (byte) (unit.targetNpc - 1);
                }
            }
            j2++;
        }
        // In auto-battle, the "auto" button is drawn and render returns, so the timer, menu and
        // prompts are not drawn. Otherwise the "auto1" image is drawn and the frame carries on.
        if (!demoMode) {
            if (GameView.paused) {
                this.autoButtonBitmap = ResourceCache.loadBitmap("auto");
                g.drawBitmap(this.autoButtonBitmap, (float) ((GameView.screenWidth - this.autoButtonBitmap.getWidth()) / 2), (float) (this.autoButtonBitmap.getHeight() + 10), paint);
                return;
            }
            this.autoButtonBitmap = ResourceCache.loadBitmap("auto1");
            g.drawBitmap(this.autoButtonBitmap, (float) ((GameView.screenWidth - this.autoButtonBitmap.getWidth()) / 2), (float) (this.autoButtonBitmap.getHeight() + 10), paint);
        }
        if (this.turnTimer >= 0) {
            // The hourglass icon cycles through icons 36 to 39 with the frame number. The count
            // drops on every tenth frame and cancels target picking once it goes below 0.
            IconDrawer.drawIcon(g, (this.screenWidth / 2) - 17, this.screenHeight - 50, (GameView.frameNumber % 4) + 36);
            IconDrawer.drawNumber(g, paint, this.screenWidth / 2, this.screenHeight - 47, String.valueOf(this.turnTimer), 0);
            if (GameView.frameNumber % 10 == 0) {
                this.turnTimer--;
            }
            if (this.turnTimer < 0) {
                clearTargets();
            }
        }
        if (this.menuState >= 0 && this.menuState <= 4) {
            if (demoMode && GameView.ticks % 2 == 0) {
                g.drawBitmap(ResourceCache.loadBitmap("demofight"), (float) ((GameView.screenWidth - ResourceCache.loadBitmap("demofight").getWidth()) / 2), 150.0f, paint);
            }
            if (this.menuBitmap == null) {
                this.menuBitmap = ResourceCache.loadBitmap("fmenu");
            }
            // The menu is a 190 by 75 strip centred horizontally, a third of the screen above the
            // bottom.
            int x = (GameView.screenWidth - 190) / 2;
            int y = GameView.screenHeight - (GameView.screenHeight / 3);
            byte idx = this.menuState;
            g.save();
            g.clipRect(x, y, x + 190, y + 75);
            g.drawBitmap(this.menuBitmap, (float) x, (float) y, paint);
            g.restore();
            g.save();
            // Two clipped copies of the strip, offset by the row index times 38 pixels, draw the
            // highlighted slot in its selected look over the plain strip.
            g.clipRect((idx * 38) + x, y + 20, (idx * 38) + x + 41, y + 20 + 55);
            g.drawBitmap(this.menuBitmap, (float) ((idx * 38) + x - (idx * 38)), (float) (y - 58), paint);
            g.restore();
            g.save();
            g.clipRect((idx * 38) + x - 2, y, (idx * 38) + x - 2 + 41, y + 55);
            g.drawBitmap(this.menuBitmap, (float) ((x + (idx * 38)) - 190 - 2), (float) (y - 1), paint);
            g.restore();
            TextRenderer.drawSoftKeys(g, paint, "确定", null);
            // While the pet is choosing, a prompt in the top-left corner says so.
            if (this.petCount > 0 && (this.isPlayerSide || this.petMode)) {
                TextRenderer.drawText(g, "选择副官的动作", 0, 0, 20, -1, paint);
            }
        }
        if (this.pendingCommand.length() > 0) {
            TextRenderer.drawSoftKeys(g, paint, "确定", "返回");
        }
        // The "choose a target" prompt only appears for the "CCA" and "CCC" filters.
        if (this.pendingCommand.equals("CCA") || this.pendingCommand.equals("CCC")) {
            TextRenderer.drawText(g, "请选择目标", 0, 0, 20, -1, paint);
        }
        // The round title is centred at the top while the menu is hidden.
        if (this.menuState == -1) {
            TextRenderer.drawText(g, new StringBuilder("第").append(this.roundNumber).append("回合").toString(), (int) ((GameView.screenWidth - GameView.measureText(new StringBuilder("第").append(this.roundNumber).append("回合").toString())) / 2.0f), 0, 20, -1, paint);
        }
    }

    /**
     * Handles taps in priority order: OK soft key, cancel soft key, menu slots, units during
     * target picking, the auto button, and a second set of menu slots. Each branch that acts
     * clears the touch, and all but the auto branch return, so one tap acts once.
     */
    @Override
    public final void reset() {
        // A tap on the OK soft key confirms the menu row while the menu is up, otherwise the target
        // under the cursor.
        if (TouchInput.isOkTouched()) {
            if (this.menuState >= 0 && !GameView.paused) {
                handleMenuSelection();
                TouchInput.clearTouch();
                return;
            } else if (this.pendingCommand.length() > 0 && !GameView.paused) {
                Actor unit = (Actor) units.elementAt(this.cursor);
                GameView.handleCommand(new StringBuilder(String.valueOf(this.actionPrefix)).append(unit.npcId).toString());
                clearTargets();
                this.showHealthBars = false;
                GameView.menuStack.removeAllElements();
                togglePetMode();
                TouchInput.clearTouch();
                return;
            }
        }
        // A tap on the cancel soft key during target selection acts as Back.
        if (TouchInput.isCancelTouched() && this.pendingCommand.length() > 0 && !GameView.paused) {
            this.showHealthBars = false;
            clearTargets();
            GameView.pendingLines.addElement(GameView.menuStack.peek());
            this.actionPrefix = "";
            this.menuState = (byte) 0;
            TouchInput.clearTouch();
        } else {
            if (this.menuState != -1) {
                int x = (GameView.screenWidth - 190) / 2;
                int y = GameView.screenHeight - (GameView.screenHeight / 3);
                // The five menu slots are 36 by 64 pixels from the strip's left edge. The first
                // tap highlights a slot, and a tap on the slot already highlighted confirms it.
                for (int i = 0; i < 5; i++) {
                    if (TouchInput.isTapped((i * 36) + x, y, 36.0f, 64.0f)) {
                        if (this.menuState != i) {
                            if (demoMode) {
                                return;
                            }
                            this.menuState = (byte) i;
                        } else {
                            handleMenuSelection();
                        }
                        TouchInput.clearTouch();
                        return;
                    }
                }
            }
            if (this.pendingCommand.length() > 0 && !GameView.paused) {
                for (int i2 = 0; i2 < units.size(); i2++) {
                    String requiredCommand = "";
                    Actor unit = (Actor) units.elementAt(i2);
                    TileFrames spt = null;
                    if (unit.spriteId != -1) {
                        spt = ResourceCache.loadSpt(unit.spriteId);
                    }
                    if (spt == null) {
                        spt = ResourceCache.loadSpt(1004);
                    }
                    // A unit's hit box is 40 pixels wide, centred on tileX + 8, and as tall as the
                    // sprite, reaching up from tileY. Units without a sprite use the fallback
                    // sprite's height.
                    if (TouchInput.isTapped((unit.tileX + 8) - 20, unit.tileY - spt.originY, 40.0f, spt.originY)) {
                        // Each tapped unit gets one code from the first rule it meets, so the
                        // player's standing unit in animPhase 1 counts as "CCA" and not "ACC". A
                        // tap only counts when that code equals the open filter.
                        if (unit.animPhase == 0 && !unit.moving) {
                            requiredCommand = "BCA";
                        } else if (unit.animPhase == 1 && !unit.moving) {
                            requiredCommand = "CCA";
                        } else if (unit.npcId == this.playerId) {
                            requiredCommand = "ACC";
                        } else if (unit.animPhase == 0 && unit.moving) {
                            requiredCommand = "BCB";
                        }
                        if (requiredCommand.equals(this.pendingCommand)) {
                            // The first tap on a matching unit moves the cursor and marker to it.
                            // A second tap on the same unit confirms it, just as the confirm key
                            // does.
                            if (this.cursor != i2) {
                                ((Actor) units.elementAt(this.cursor)).blocked = false;
                                this.cursor = (byte) i2;
                                unit.blocked = true;
                            } else {
                                Actor selected = (Actor) units.elementAt(this.cursor);
                                GameView.handleCommand(new StringBuilder(String.valueOf(this.actionPrefix)).append(selected.npcId).toString());
                                clearTargets();
                                this.showHealthBars = false;
                                GameView.menuStack.removeAllElements();
                                togglePetMode();
                            }
                            TouchInput.clearTouch();
                            return;
                        }
                    }
                }
            }
            // The auto button's hit box uses the size of whichever image render loaded last, at
            // the same spot it is drawn.
            if (TouchInput.isTapped((GameView.screenWidth - this.autoButtonBitmap.getWidth()) / 2, this.autoButtonBitmap.getHeight() + 10, this.autoButtonBitmap.getWidth(), this.autoButtonBitmap.getHeight()) && !demoMode) {
                GameView.handleCommand("f9");
                GameView.paused = !GameView.paused;
                GameView.pendingLines.addElement(new StringBuilder("<msg>正在").append(GameView.paused ? "打开" : "关闭").append("自动战斗，请等待").toString());
                if (!GameView.paused) {
                    this.menuState = (byte) -1;
                    this.showHealthBars = false;
                }
                TouchInput.clearTouch();
            } else if (this.menuState != -1) {
                // A second set of five 34 by 40 slots, at three quarters of the screen height,
                // confirms the row already highlighted without changing it.
                int x = (this.screenWidth / 2) - 86 + 3;
                int y = (GameView.screenHeight * 3) / 4;
                for (int i3 = 0; i3 < 5; i3++) {
                    if (TouchInput.isTapped((i3 * 34) + x, y, 34, 40)) {
                        handleMenuSelection();
                        TouchInput.clearTouch();
                        return;
                    }
                }
            }
        }
    }
}
