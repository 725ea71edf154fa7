/*
 * Models one character on a map: its pixel position, a queue of PathNode steps, its name and
 * dialog text, and its sprite drawing state. addVerticalPath and addHorizontalPath probe the walk
 * grid through isWalkable and append detour nodes. walkPath then uses up that queue by at most
 * walkSpeed pixels per call, updating tileX/tileY and idleTicks and, for the scene's hero, sending
 * direction commands through playReaction. setText fills nameParts, nameColors and the optional
 * dialogLines; buildMenuText reads nameParts[0], so setText has to run before it. getTipX and
 * getTipY report where the queued path ends.
 */
package HH.com.map;

import HH.com.main.GameView;
import HH.com.main.RichTextLine;
import HH.com.util.ResourceCache;
import HH.com.util.Tokenizer;

import android.graphics.Canvas;

import java.util.Vector;

public final class Actor {
    /**
     * Shared by every Actor. When message is null, buildMenuText picks one entry by GameView.ticks
     * modulo the array length, so the chosen line changes over time.
     */
    static String[] idleLines;
    public boolean visible;
    public boolean hasShadow;
    public byte animPhase;
    public byte actionType;
    public int animSpeed;
    public int[] frameList;
    public int idleTicks;
    public int lastFrame;
    public int frameNumber;
    public int facing;
    public int spriteId;
    /** 移动的路径坐标向量 */
    public Vector path;

    public int tileWidth;
    public int tileHeight;
    public int faceDirection;
    public int startX;
    public int targetX;
    public int targetY;
    public int startY;
    public int pathIndex;
    public int pathLength;
    public int tileX;
    public int tileY;
    public int stepSize;
    public TileFrames tileFrames;
    public int mapId;
    public int walkSpeed;
    public RichTextLine[] dialogLines;
    public MapScene region;
    public boolean talking;
    public boolean moving;
    public boolean blocked;
    public int targetNpc;
    public int lastTileX;
    public int lastTileY;
    public String mood;
    public int lastZone;
    public int pathSteps;
    public short npcId;
    public byte direction;
    public int goalId;

    /**
     * Holds the GameView.measureText result for each nameParts entry, filled by setText in the
     * same pass that fills the names.
     */
    private float[] moveSpeeds;
    public byte hitFlag;
    public String[] nameParts;
    public int[] nameColors;
    public String message;
    public int hitPoints;

    /**
     * Sets walkSpeed to 8 pixels per walkPath call, spriteId, mapId, targetNpc and goalId to -1,
     * and lastTileX/lastTileY to -1000, which is below any coordinate isWalkable accepts. region
     * stays null, so isWalkable and the drawActor fallback need it set before use.
     */
    public Actor() {
        this.walkSpeed = 8;
        this.idleTicks = 0;
        this.spriteId = -1;
        this.mapId = -1;
        this.dialogLines = null;
        this.targetNpc = -1;
        this.lastTileX = -1000;
        this.lastTileY = -1000;
        this.mood = "正常";
        this.goalId = -1;
        this.lastZone = 0;
        this.path = new Vector();
    }

    /**
     * Uses the same defaults as the no-argument constructor, plus a starting pixel position and
     * the scene used for bounds checks and camera offsets.
     */
    public Actor(int initX, int initY, MapScene region) {
        this.walkSpeed = 8;
        this.idleTicks = 0;
        this.spriteId = -1;
        this.mapId = -1;
        this.dialogLines = null;
        this.targetNpc = -1;
        this.lastTileX = -1000;
        this.lastTileY = -1000;
        this.mood = "正常";
        this.goalId = -1;
        this.lastZone = 0;
        this.path = new Vector();
        this.tileX = initX;
        this.tileY = initY;
        this.region = region;
    }

    /**
     * Only the scene's hero reacts, and never while the scene mode is -3. direction is the
     * direction code 0..3 from walkPath, sent as commands "#1" to "#4".
     */
    private void playReaction(MapScene scene, int direction) {
        if (scene.hero == this) {
            if (scene.mode != -3) {
                if (direction == 0)
                    GameView.handleCommand("#1");
                else if (direction == 1)
                    GameView.handleCommand("#2");
                else if (direction == 2)
                    GameView.handleCommand("#3");
                else if (direction == 3) {
                    GameView.handleCommand("#4");
                }
                // Encounter roll. It needs monsters present, more than killCycle ticks since the
                // last roll (stored in MapScene.lastEncounterTick) and no pathing. A negative nextInt
                // still leaves remainder 0 only when divisible, so the odds stay about one in
                // monsterCount.
                if ((scene.monsterCount > 0)
                        && (GameView.ticks - MapScene.lastEncounterTick > MapScene.killCycle)
                        && (!MapScene.isPathing)
                        && ((GameView.random.nextInt() % scene.monsterCount) == 0)) {
                    // The tick is recorded before the waitTimer check, so the cooldown restarts
                    // even when no kill command is sent.
                    MapScene.lastEncounterTick = GameView.ticks;
                    if (GameView.waitTimer < 0) {
                        GameView.handleCommand("kill");
                        GameView.inputLocked = true;
                    }
                }
            }
        }
    }

    /**
     * Builds the markup string shown when the player talks to this actor. With no message, it
     * decorates an idle line with the actor's portrait and name. A message starting "<pmg" is
     * returned unchanged, and one starting "x" becomes "x". Any other message becomes a
     * "<menu(g:a)>" line with one choice per action.
     */
    final String buildMenuText() {
        String text;
        if (this.message == null) {
            if (idleLines == null) {
                text = "<pmg>我正在思考问题，你去找别人吧。";
            } else if (idleLines.length == 0) {
                text = "<pmg>我正在思考问题，你去找别人吧。";
            } else {
                text = idleLines[GameView.ticks
                        % idleLines.length];
            }
            // The header is inserted at the first '>', which must exist or substring(0, -1)
            // throws. For "<pmg>Hi", spriteId 5 and name "Bob", the result is
            // "<pmg(t:l)(w)>{.5|32}Bob", then char 29, then "Hi".
            int i = text.indexOf(">");
            text = new StringBuffer().append(text
                    .substring(0, i))
                    .append(
                            "(t:l)(w)>{" + ".".charAt(0) + this.spriteId + "|32}"
                                    + this.nameParts[0] + (char) 29).append(
                            text.substring(i + 1))
                    .toString();
        } else {
            if (this.message.startsWith("<pmg")) {
                text = this.message;
            } else if (this.message.startsWith("x")) {
                text = "x";
            } else {
                StringBuffer localStringBuffer = new StringBuffer(
                        "<menu(g:a)>{" + ".".charAt(0));
                localStringBuffer.append(this.spriteId);
                localStringBuffer.append("|32}");
                localStringBuffer.append(this.nameParts[0]);
                int k;
                // Entries are separated by ';'. Empty ones, such as the one after a trailing ';',
                // are skipped by the length check below.
                String[] entries = Tokenizer.split(this.message,
                        ";");
                for (int j = 0; j < entries.length; j++) {
                    if (entries[j].length() > 0) {
                        k = entries[j].charAt(0);
                        int m;
                        // Codes 97..114 are 'a'..'r'. Any other first character means the entry
                        // holds a [command] followed by its label. With npcId 7, "[buy]Shop"
                        // becomes "|[npc 7 buy]Shop" and "[~go]Leave" becomes "|[~npc 7 go]Leave".
                        // A missing ']' or an empty [] throws.
                        if ((k < 97) || (k >= 115)) {
                            int n = entries[j].indexOf("[", 0);
                            int i1 = entries[j].indexOf("]", 0);
                            String str = entries[j].substring(n + 1,
                                    i1);
                            if (str.charAt(0) == '~') {
                                str = str.substring(1);
                                localStringBuffer.append("|[~npc ");
                            } else {
                                localStringBuffer.append("|[npc ");
                            }
                            localStringBuffer.append(this.npcId);
                            localStringBuffer.append(" ");
                            localStringBuffer.append(str);
                            localStringBuffer.append("]");
                            localStringBuffer.append(entries[j]
                                    .substring(i1 + 1));
                        } else {
                            // 'a'..'r' 开头的项：每个字母是一个动作
                            for (m = 0; m < entries[j].length(); m++) {
                                k = entries[j].charAt(m);
                                localStringBuffer.append("|[npc ");
                                localStringBuffer.append(this.npcId);
                                localStringBuffer.append(" ");
                                localStringBuffer.append((char) k);
                                localStringBuffer.append("]");
                                // Each letter's label comes from GameView.prefs, keyed by that
                                // letter. When the pref is absent or empty, it falls back to
                                // ResourceCache.actionNames, indexed from 'a' = 0. With npcId 7,
                                // "ab" gives "|[npc 7 a]" plus a's label, then "|[npc 7 b]" plus
                                // b's label.
                                String str = (String) GameView.prefs
                                        .get("" + (char) k);
                                if ((str == null) || (str.equals(""))) {
                                    str = ResourceCache.actionNames[(k - 97)];
                                }
                                localStringBuffer.append(str);
                            }
                        }
                    }
                }
                text = localStringBuffer.toString();
            }
        }
        return text;
    }

    /**
     * 角色动作图形,在屏幕绘制人物. 参数: g-画图设备.x,y-在屏幕的x,y坐标
     */
    public final void drawActor(Canvas g, int x, int y) {
        // Draws nothing unless the actor is talking and has a sprite id. The sprite is fetched
        // from ResourceCache on every call, and frameList and idleTicks are passed to its draw
        // call.
        if ((this.talking) && (this.spriteId != -1)) {
            this.tileFrames = ResourceCache.loadSpt(this.spriteId);
            if (this.tileFrames != null) {
                this.tileFrames.draw(g, this.frameList,
                        x, y, this.idleTicks,
                        GameView.ticks);
                this.lastFrame = this.tileFrames.originY;
            } else {
                // When the sprite is missing, npcIds under 1000 draw nothing. Others fall back to
                // sprite 1004 with no frame list. They pass 3 when x lies right of the screen
                // centre shifted by cameraX, and 1 otherwise.
                if (this.npcId < 1000)
                    return;
                this.tileFrames = ResourceCache.loadSpt(1004);
                int i = 1;
                if (x > GameView.screenWidth / 2 - this.region.cameraX)
                    i = 3;
                this.tileFrames.draw(g, null, x,
                        y, i, GameView.ticks);
                this.lastFrame = this.tileFrames.originY;
            }
        }
    }

    /**
     * Lays the text out into at most two RichTextLine rows. layoutText returns the index where the
     * next row starts, gets ';' as its separator, and uses a width of four times
     * GameView.sampleWidth. If the first row takes all of the text, dialogLines[1] stays null.
     */
    public final void parseFrames(String text) {
        this.dialogLines = new RichTextLine[2];
        int i = 0;
        for (int k = 0; (k < text.length()) && (i < 2); i++) {
            this.dialogLines[i] = new RichTextLine();
            this.dialogLines[i].noShadow = true;
            k = this.dialogLines[i].layoutText(text, k,
                    (int) (4.0F * GameView.sampleWidth), ';', 16);
        }
    }

    /**
     * Parses a name record made of parts separated by char 29. Each part may carry char 30 and a
     * hex RGB colour, and dialog text may follow char 31. An id of 1000 or more allows one part,
     * and smaller ids allow two. Missing parts stay null with colour 0, and parts beyond the limit
     * are ignored.
     */
    public final void setText(String text, int id) {
        int i;
        if (id >= 1000)
            i = 1;
        else
            i = 2;
        int j = text.indexOf("\u001f");
        // The text after char 31 goes to parseFrames. Without it, any earlier dialogLines are
        // dropped.
        if (j != -1) {
            parseFrames(text.substring(j + 1));
            text = text.substring(0, j);
        } else {
            this.dialogLines = null;
        }

        this.nameParts = new String[i];
        this.nameColors = new int[i];
        this.moveSpeeds = new float[i];
        Tokenizer tokenizer = new Tokenizer(text, 0, "\u001d");
        int k = 0;
        do {
            text = tokenizer.nextToken();
            if (text == null)
                break;
            this.nameParts[k] = text;
            j = text.indexOf("\u001e");
            // A marker at index 0 is not taken as a colour, so the whole token stays the name.
            // "Bob" + char 30 + "ff0000" gives name "Bob" and colour 0xFFFF0000 once the alpha
            // byte is forced to 255. A non-hex suffix makes parseInt throw.
            if (j > 0) {
                this.nameParts[k] = text.substring(0, j);
                this.nameColors[k] = Integer.parseInt(text
                        .substring(j + 1), 16);
                this.nameColors[k] |= 255 << 24;
            } else {
                // -1 is 0xFFFFFFFF, opaque white as an ARGB value, and is used when no colour is
                // given.
                this.nameColors[k] = -1;
            }
            this.moveSpeeds[k] = GameView
                    .measureText(this.nameParts[k]);
            k++;
        } while (k < i);
    }

    /**
     * Probes one step above and below (probeX, probeY). If exactly one side is walkable, it
     * queues a step that way from (fromX, fromY), then a sideways step toward probeX.
     * If both or neither side is open, it adds nothing and returns false. Direction codes are 0
     * up, 1 down, 2 left, 3 right.
     */
    public final boolean addVerticalPath(int probeX, int probeY,
                                   int fromX, int fromY, int[][] mapdata) {
        boolean bool = true;
        // Both probes sit walkSpeed pixels from the probe point. With walkSpeed 8, a probe at
        // (24,16) tests (24,8) and (24,24).
        boolean upOpen = isWalkable(probeX, probeY - walkSpeed,
                mapdata);
        boolean downOpen = isWalkable(probeX, probeY + this.walkSpeed,
                mapdata);
        // With walkSpeed 8, start (16,16), probe x 24 and only down open, the nodes are (16,24)
        // with direction 1, then (24,24) with direction 3. When probeX equals fromX, only the
        // vertical step is queued.
        if ((downOpen) && (!upOpen)) {
            this.path.addElement(new PathNode(fromX, fromY
                    + this.walkSpeed, 1));
            if (probeX > fromX)
                this.path.addElement(new PathNode(fromX
                        + this.walkSpeed, fromY + this.walkSpeed,
                        3));
            else if (probeX < fromX)
                this.path.addElement(new PathNode(fromX
                        - this.walkSpeed, fromY + this.walkSpeed,
                        2));
        } else if ((!downOpen) && (upOpen)) {
            this.path.addElement(new PathNode(fromX, fromY
                    - this.walkSpeed, 0));
            if (probeX > fromX)
                this.path.addElement(new PathNode(fromX
                        + this.walkSpeed, fromY - this.walkSpeed,
                        3));
            else if (probeX < fromX)
                this.path.addElement(new PathNode(fromX
                        - this.walkSpeed, fromY - this.walkSpeed,
                        2));
        } else {
            bool = false;
        }

        return bool;
    }

    /** 判断象素位置是否可以走的方法 */
    public final boolean isWalkable(int px, int py, int[][] mapdata) {
        boolean bool = true;
        // Coordinates are pixels. They are bounds-checked against region.mapWidth and mapHeight,
        // then divided by the tile size to index mapdata by row and then column. Only a cell value
        // of exactly 1 is walkable; with 16-pixel tiles, (40,20) reads mapdata[1][2].
        if ((px < 0) || (px >= region.mapWidth)) {
            bool = false;
        } else if ((py < 0) || (py >= region.mapHeight)) {
            bool = false;
        } else {
            int i = px / MapScene.tileWidth;
            int j = py / MapScene.tileHeight;
            if (mapdata[j][i] != 1)
                bool = false;
        }

        return bool;
    }

    /**
     * Moves up to walkSpeed along the bool nodes and returns false only when the path is empty;
     * an empty path also makes idleTicks odd. A partial step interpolates toward the first node.
     * With walkSpeed 8 at (0,0) and a node at (0,20), k is 20, so tileY becomes 0 + 20*8/20 = 8.
     */
    public final boolean walkPath() {
        boolean bool = false;
        if (this.path.size() == 0) {
            // An empty path turns an even idleTicks odd, so 4 becomes 3, and leaves an odd value
            // alone. Reaching a node below makes it even again or sets it to 2 or 4.
            if (this.idleTicks % 2 == 0)
                this.idleTicks -= 1;
            bool = false;
        } else {
            // i and j keep the position from the start of the call. Every node reached in this
            // call is compared against that start, not against the previous node.
            int i = this.tileX;
            int j = this.tileY;

            int walked = 0;
            int k = 0;
            while ((walked < this.walkSpeed) && (this.path.size() > 0)) {
                PathNode node = (PathNode) this.path
                        .elementAt(0);
                // k is the running distance over the nodes taken so far, each leg measured as
                // Manhattan distance from the current position. If the first node is 5 away, it is
                // reached and walked becomes 5. If the next node is 10 further, k is 15 and the
                // actor moves 10*(8-5)/(15-5) = 3 pixels toward it, which uses up the walkSpeed of
                // 8.
                k += Math.abs(node.x - this.tileX)
                        + Math.abs(node.y - this.tileY);
                if (k > this.walkSpeed) {
                    this.tileX += (node.x - this.tileX)
                            * (this.walkSpeed - walked)
                            / (k - walked);
                    this.tileY += (node.y - this.tileY)
                            * (this.walkSpeed - walked) / (k - walked);
                    walked = this.walkSpeed;
                } else {
                    this.tileX = node.x;
                    this.tileY = node.y;
                    this.path.removeElementAt(0);
                    // A reached node sets the facing from how the position changed. A vertical
                    // move makes an odd idleTicks even, and a horizontal move sets it to 4 for
                    // right or 2 for left. Each also reports code 1, 0, 3 or 2 to playReaction,
                    // and a change on both axes is only logged.
                    if (this.tileX == i) {
                        if (this.tileY > j) {
                            if (this.idleTicks % 2 == 1)
                                this.idleTicks += 1;
                            playReaction(this.region, 1);
                        } else if (this.tileY < j) {
                            if (this.idleTicks % 2 == 1)
                                this.idleTicks += 1;
                            playReaction(this.region, 0);
                        }
                    } else if (this.tileY == j) {
                        if (this.tileX > i) {
                            this.idleTicks = 4;
                            playReaction(this.region, 3);
                        } else if (this.tileX < i) {
                            this.idleTicks = 2;
                            playReaction(this.region, 2);
                        }
                    } else {
                        GameView.logMessage("error: x is diff,y is diff");
                    }
                }
                // walked takes the running total, so the loop stops once the summed distance
                // reaches walkSpeed or the queue empties.
                walked = k;
            }
            bool = true;
        }
        return bool;
    }

    /**
     * Mirror of addVerticalPath: it probes left and right, steps to the open side, then steps
     * vertically toward probeY.
     */
    public final boolean addHorizontalPath(int probeX, int probeY,
                                     int fromX, int fromY, int[][] mapdata) {
        boolean bool = true;
        boolean leftOpen = isWalkable(probeX - this.walkSpeed, probeY,
                mapdata);
        boolean rightOpen = isWalkable(probeX + this.walkSpeed, probeY,
                mapdata);
        // With walkSpeed 8, start (16,16), probe y 24 and only left open, the nodes are (8,16)
        // with direction 2, then (8,24) with direction 1. If both sides are open or both are
        // blocked, nothing is queued.
        if ((leftOpen) && (!rightOpen)) {
            this.path.addElement(new PathNode(fromX
                    - this.walkSpeed, fromY, 2));
            if (probeY > fromY)
                this.path
                        .addElement(new PathNode(fromX
                                - this.walkSpeed, fromY
                                + this.walkSpeed, 1));
            else if (probeY < fromY)
                this.path.addElement(new PathNode(fromX
                        - this.walkSpeed, fromY - this.walkSpeed,
                        0));
        } else if ((!leftOpen) && (rightOpen)) {
            this.path.addElement(new PathNode(fromX
                    + this.walkSpeed, fromY, 3));
            if (probeY > fromY)
                this.path
                        .addElement(new PathNode(fromX
                                + this.walkSpeed, fromY
                                + this.walkSpeed, 1));
            else if (probeY < fromY)
                this.path.addElement(new PathNode(fromX
                        + this.walkSpeed, fromY - this.walkSpeed,
                        0));
        } else {
            bool = false;
        }
        return bool;
    }

    /** 返回行走路径的终点X坐标 */
    public final int getTipX() {
        if (this.path.size() > 0) {
            PathNode last = (PathNode) this.path
                    .lastElement();
            return last.x;
        }
        return this.tileX;
    }

    /** 返回行走路径的终点Y坐标 */
    public final int getTipY() {
        if (this.path.size() > 0) {
            PathNode last = (PathNode) this.path
                    .lastElement();
            return last.y;
        }
        return this.tileY;
    }
}
