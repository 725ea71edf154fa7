/*
 * Shows an equipment try-on panel: the constructor parses a pipe-delimited record into icon ids,
 * portrait ids, stat strings, an outfit flag, a name and a starting selection. Each frame, render
 * draws the panel, the icon columns, the animated outfit area, the portrait, the stats and two
 * buttons. The current choice lives in selectedIndex, split into bands of eight: band 0 is the
 * left icon column, band 1 the middle outfit area, band 2 the right icon column, and selectedIndex
 * % 8 is the row. tick handles keys and reset handles taps, and both report choices through
 * GameView.handleCommand as "equipimage" messages; the public tryOn flag switches input and
 * drawing into a confirm-or-back mode with a single slot.
 */
package HH.com.map;

import HH.com.main.GameView;
import HH.com.main.ScreenBase;
import HH.com.util.IconDrawer;
import HH.com.util.ResourceCache;
import HH.com.util.TextRenderer;
import HH.com.util.TouchInput;
import HH.com.util.Tokenizer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;

public final class EquipTryOnScreen extends ScreenBase {
    /**
     * Each entry fills one slot, eight per column; -1 leaves the slot showing only its frame, and
     * any other value is drawn as icon id value + 45.
     */
    private int[] itemIcons;   // 饰品id
    /**
     * Only the first id picks the sprite set that is loaded, but the whole array is passed to
     * every portrait draw.
     */
    private int[] portraitIds;
    private boolean hasOutfit;
    private String itemName;
    private int originX;
    private int originY;
    private Bitmap focusBitmap;
    private String[] buttonLabels = new String[]{"确定", "返回"};
    private String[] statLines;
    /**
     * Band encoding: 0..7 is the left column, 8..15 the middle outfit area, and 16..23 the right
     * column, with selectedIndex % 8 as the row.
     */
    private int selectedIndex;
    private Bitmap titleBitmap;
    private Bitmap equipBgBitmap;
    private Bitmap numberBitmap;
    private final String replaceLabel = "替换";
    /**
     * When true, both tick and reset only accept confirm ("equipimage ok") or back, and render
     * shows one slot plus the try-on label.
     */
    public boolean tryOn = false;

    /**
     * data is "icons|portrait ids|stats|outfit flag|name|index", with comma-separated lists
     * inside. Fewer than six fields throws.
     */
    public EquipTryOnScreen(String data) {
        String[] tokens = Tokenizer.split(data, "|");
        itemIcons = Tokenizer.splitInts(tokens[0], ",");
        portraitIds = Tokenizer.splitInts(tokens[1], ",");
        statLines = Tokenizer.split(tokens[2], ",");
        // Only the first number of the fourth field counts, and any positive value turns on the
        // outfit art.
        hasOutfit = Tokenizer.splitInts(tokens[3], ",")[0] > 0;
        itemName = tokens[4];
        selectedIndex = Integer.parseInt(tokens[5]);

        // Parsed indexes of 8 and above name right-column items, so they move up into band 2. Item
        // 9 becomes 17, which render draws in the right column at row 1 and confirm reports back
        // as 17 - 8 = 9.
        if (this.selectedIndex >= 8) {
            this.selectedIndex += 8;
        }

        // Loaded again lazily in render if this returns null.
        portrait = ResourceCache.loadSpt(portraitIds[0]);

        focusBitmap = ResourceCache.loadBitmap("focusImg");

        if (hasOutfit) {
            // Only loaded when hasOutfit is set; render reads it only in that case.
            equipBgBitmap = ResourceCache.loadBitmap("equipbg1");
        }

        // Centres the fixed 211 x 295 panel that every layout offset is measured from; on a 480 x
        // 800 screen this gives originX 134 and originY 252. It is computed once, so later
        // screen-size changes are not picked up.
        originX = (GameView.screenWidth - 211) / 2;
        originY = (GameView.screenHeight - 295) / 2;
    }

    private TileFrames portrait;

    /**
     * Draws value from the "num4equip" strip, whose glyphs are 7 x 10 cells: digits 0-9 sit in
     * cells 0-9, '/' in cell 10, '+' in cell 11 and '-' in cell 12. The strip row is chosen once
     * from the first character: 30 px down for a leading '+', 10 px for a leading '-'. Each
     * character is clipped to its own cell, and the bitmap is shifted left so the wanted cell
     * lands there; any other character leaves a blank cell but still advances 7 px.
     */
    private void drawNumberText(Canvas canvas, int x, int y, String value, boolean rightAligned, Paint paint) {
        if (numberBitmap == null) {
            numberBitmap = ResourceCache.loadBitmap("num4equip");
        }
        if (rightAligned) {
            // Right alignment makes the text end at x. For "+12" at x = 100, drawing starts at 79,
            // and '+' is drawn with the strip at 79 - 77 = 2, so cell 11 shows inside the clip
            // 79..86.
            x -= value.length() * 7;
        }
        int offset = 0;
        if (value.startsWith("+")) {
            offset = 30;
        } else if (value.startsWith("-")) {
            offset = 10;
        }

        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            canvas.save();
            canvas.clipRect(x, y, x + 7, y + 10);
            if (ch >= '0' && ch <= '9') {
                canvas.drawBitmap(numberBitmap, x - (ch - '0') * 7, y - offset, paint);
            } else if (ch == '/') {
                canvas.drawBitmap(numberBitmap, x - 10 * 7, y - offset, paint);
            } else if (ch == '+') {
                canvas.drawBitmap(numberBitmap, x - 11 * 7, y - offset, paint);
            } else if (ch == '-') {
                canvas.drawBitmap(numberBitmap, x - 12 * 7, y - offset, paint);
            }
            canvas.restore();
            x += 7;
        }
    }

    /**
     * Key handling, called per frame. Outside try-on mode, nothing happens while input codes 2, 8,
     * 128 or 512 are held; otherwise direction keys move the selection, and fire or back act on
     * it. In try-on mode every call ends by clearing keys.
     */
    @Override
    public final void tick() {
        if (!tryOn) {
            if (!(TouchInput.isKeyPressed(2) || TouchInput.isKeyPressed(8) || TouchInput.isKeyPressed(128)
                    || TouchInput.isKeyPressed(512))) {
                if (TouchInput.isRightPressed() || TouchInput.isRightAltPressed()) { // 右
                    // Left and right step the row (selectedIndex % 8) between 0 and 7 within a
                    // column band, and do nothing while the middle band is selected.
                    if (selectedIndex % 8 < 7 && selectedIndex / 8 != 1) {
                        selectedIndex++;
                    }
                } else if (TouchInput.isLeftPressed() || TouchInput.isLeftAltPressed()) { // 左
                    if (selectedIndex % 8 > 0 && selectedIndex / 8 != 1) {
                        selectedIndex--;
                    }
                } else if (TouchInput.isUpPressed() || TouchInput.isUpAltPressed()) { // 上
                    // Up and down move by a whole band, clamped to bands 0..2. For example, down
                    // from 3 goes to 11 (middle area) and then to 19 (right column, row 3).
                    if (selectedIndex / 8 > 0) {
                        selectedIndex -= 8;
                    }
                } else if (TouchInput.isDownPressed() || TouchInput.isDownAltPressed()) { // 下
                    if (selectedIndex / 8 < 2) {
                        selectedIndex += 8;
                    }
                }

                // Confirm reports an item index: band 2 removes the 8 added for right-column
                // items, band 0 sends selectedIndex as is, and the middle band sends 10001 or
                // 10000 depending on hasOutfit. The screen stays open.
                if (TouchInput.isFirePressed()) {
                    if (selectedIndex / 8 != 1) {
                        if (selectedIndex / 8 > 1) {
                            GameView.handleCommand("equipimage " + (selectedIndex - 8));
                        } else {
                            GameView.handleCommand("equipimage " + selectedIndex);
                        }
                    } else {
                        GameView.handleCommand("equipimage " + (hasOutfit ? 10001 : 10000));
                    }
                    TouchInput.clearKeys();
                }

                // Back always sends "equipimage ?" before popping, in either mode.
                if (TouchInput.isBackPressed() || TouchInput.isCancelPressed()) {
                    GameView.handleCommand("equipimage ?");
                    pop(this);
                    TouchInput.clearKeys();
                }
            }

        } else {
            if (TouchInput.isFirePressed()) {
                GameView.handleCommand("equipimage ok");
                pop(this);
                TouchInput.clearKeys();
            } else if (TouchInput.isBackPressed() || TouchInput.isCancelPressed()) {
                GameView.handleCommand("equipimage ?");
                pop(this);
                TouchInput.clearKeys();
            } else {
                TouchInput.clearKeys();
            }
        }
    }

    /**
     * Draws in a fixed order, with later layers covering earlier ones: panel, title and name, icon
     * slots, outfit art, middle-band highlight, portrait, cursor or try-on label, stats, and
     * buttons. Each animation shifts a bitmap strip horizontally by GameView.ticks modulo its
     * frame count, inside a clip rectangle one frame wide.
     */
    @Override
    public final void render(Canvas canvas, Paint paint) {
        IconDrawer.drawPanel(canvas, paint, originX, originY, 211, 295, "rect");

        // If the load failed, it is retried every frame, and the portrait is skipped until it
        // succeeds.
        if (portrait == null) {
            portrait = ResourceCache.loadSpt(portraitIds[0]);
        }

        if (titleBitmap == null) {
            titleBitmap = ResourceCache.loadBitmap("title4ui");
        }

        canvas.drawBitmap(titleBitmap, (GameView.screenWidth - titleBitmap.getWidth()) / 2,
                originY, paint);

        TextRenderer.drawText(canvas, paint, itemName,
                (int) (GameView.screenWidth - GameView
                        .measureText(itemName)) / 2,
                originY + 2, '3', Color.WHITE, Color.BLACK, 20);

        int offsetX = originX + 10;
        int offsetY = originY + 34;

        if (!tryOn) {
            // Slots run down a column 30 px apart, and every eighth slot starts a new column 172
            // px to the right, back at the top. With 16 ids, slot 8 sits at (originX + 182,
            // originY + 34).
            for (int i = 0; i < itemIcons.length; i++) {
                if (i % 8 == 0 && i != 0) {
                    offsetX += 172; // 下一列
                    offsetY = originY + 34;
                }
                canvas.save();
                canvas.clipRect(offsetX - 4, offsetY - 4,
                        focusBitmap.getWidth() / 3 + offsetX - 4,
                        focusBitmap.getHeight() + offsetY - 4);
                // Each slot frame is clipped to one third of focusBitmap's width. The fixed 52 px
                // shift shows a different part of the strip from the blinking cursor, which
                // alternates between shifts 0 and 26.
                canvas.drawBitmap(focusBitmap, offsetX - 4 - 52, offsetY - 4, paint);
                canvas.restore();
                if (itemIcons[i] != -1) {
                    IconDrawer.drawIcon(canvas, offsetX, offsetY, itemIcons[i] + 45);
                }
                offsetY += 30;
            }
        } else {
            // In try-on mode every slot is drawn at the same spot, so the last non-empty id ends
            // on top, and the loop leaves offsetX and offsetY there for the blinking frame below.
            // With no ids, that frame falls back to originX + 10, originY + 34.
            for (int i = 0; i < itemIcons.length; i++) {
                offsetX = originX + 20;
                offsetY = originY + 54;
                canvas.save();
                canvas.clipRect(offsetX - 4, offsetY - 4,
                        focusBitmap.getWidth() / 3 + offsetX - 4,
                        focusBitmap.getHeight() + offsetY - 4);
                canvas.drawBitmap(focusBitmap, offsetX - 4 - 52, offsetY - 4, paint);
                canvas.restore();
                if (itemIcons[i] != -1) {
                    IconDrawer.drawIcon(canvas, offsetX, offsetY, itemIcons[i] + 45);
                }
            }

            canvas.save();
            canvas.clipRect(offsetX - 4, offsetY - 4,
                    focusBitmap.getWidth() / 3 + offsetX - 4,
                    focusBitmap.getHeight() + offsetY - 4);
            canvas.drawBitmap(focusBitmap, offsetX - 4 - GameView.ticks % 2 * 26,
                    offsetY - 4, paint);
            canvas.restore();
        }

        // Without an outfit, a two-frame "star" strip 140 px wide blinks; with one, the
        // three-frame equipbg1 strip 85 px wide cycles.
        if (!this.hasOutfit) {
            canvas.save();
            canvas.clipRect((GameView.screenWidth - 140) / 2, originY + 40,
                    (GameView.screenWidth - 140) / 2 + 140,
                    originY + 110 + 40);
            canvas.drawBitmap(ResourceCache.loadBitmap("star"),
                    (GameView.screenWidth - 140) / 2 - GameView.ticks % 2 * 140,
                    originY + 40, paint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.clipRect((GameView.screenWidth - 85) / 2, originY + 105,
                    (GameView.screenWidth - 85) / 2 + 85,
                    originY + 58 + 105);
            canvas.drawBitmap(this.equipBgBitmap,
                    (GameView.screenWidth - 85) / 2 - GameView.ticks % 3 * 85,
                    originY + 105, paint);
            canvas.restore();
        }

        // When the middle band is selected, the outfit area gets a yellow outline plus the
        // three-frame equipbg2 strip. The style is set back to FILL because paint is shared with
        // all later drawing.
        if (this.selectedIndex / 8 == 1) {
            paint.setColor(0xffffcc00);
            paint.setStyle(Style.STROKE);
            canvas.drawRect(new Rect(originX + 34, originY + 34, originX
                    + 140 + 34, originY + 116 + 34), paint);
            paint.setStyle(Style.FILL);
            canvas.save();
            canvas.clipRect((GameView.screenWidth - 140) / 2, originY + 90,
                    (GameView.screenWidth - 140) / 2 + 140,
                    originY + 58 + 90);
            canvas.drawBitmap(ResourceCache.loadBitmap("equipbg2"),
                    (GameView.screenWidth - 140) / 2 - GameView.ticks % 3 * 140,
                    originY + 90, paint);
            canvas.restore();
        }

        if (portrait != null) {
            // The portrait draw gets 15 rather than 1 as its fifth argument while the middle band
            // is selected.
            if (this.selectedIndex / 8 == 1) {
                portrait.draw(canvas, portraitIds, GameView.screenWidth / 2,
                        originY + portrait.originY + 70, 15, GameView.ticks);
            } else {
                portrait.draw(canvas, portraitIds, GameView.screenWidth / 2,
                        originY + portrait.originY + 70, 1, GameView.ticks);
            }
        }

        if (!this.tryOn) {
            // Only bands 0 and 2 get the blinking cursor, at row selectedIndex % 8; because the
            // middle band is excluded here, selectedIndex > 8 always means the right column.
            if (this.selectedIndex >= 8 && this.selectedIndex <= 15) {
                ;
            } else {
                offsetX = originX + 10;
                offsetY = originY + 34;
                if (this.selectedIndex > 8) {
                    offsetX += 172;
                }

                canvas.save();
                canvas.clipRect(offsetX - 4, offsetY + this.selectedIndex % 8
                                * 30 - 4,
                        focusBitmap.getWidth() / 3 + offsetX - 4,
                        focusBitmap.getHeight() + offsetY + this.selectedIndex % 8
                                * 30 - 4);
                canvas.drawBitmap(focusBitmap, offsetX - 4
                                - GameView.ticks % 2 * 26, offsetY
                                + this.selectedIndex % 8 * 30 - 4, paint
                );
                canvas.restore();
            }
        } else {
            // The label is centred as if it were three characters, each GameView.sampleWidth wide.
            TextRenderer.drawText(canvas, paint, "试衣间",
                    (int) (GameView.screenWidth - (3.0F * GameView.sampleWidth) / 2.0F) / 2, originY + 34, '1',
                    0xff8000, 0x28030b, 20);
        }

        Bitmap stats = ResourceCache.loadBitmap("data");
        offsetX = originX + 32;
        offsetY = originY + 147;
        // The stats background art is drawn 11 px above the row baseline used below.
        canvas.drawBitmap(stats, offsetX, offsetY - 11, paint);

        offsetX = originX + 100;
        offsetY = originY + 158;
        // The first two stat strings are left-aligned on their own rows. The rest pair up into two
        // right-aligned columns ending at originX + 100 and originX + 170, with a new 16 px row
        // after each pair. With six strings, entries 2-3 sit at originY + 190 and entries 4-5 at
        // originY + 206. Fewer than two strings throws.
        drawNumberText(canvas, offsetX, offsetY, statLines[0], false, paint);
        drawNumberText(canvas, offsetX, offsetY + 16, statLines[1], false, paint);
        offsetX = originX + 100;
        offsetY = originY + 158 + 16 * 2;
        for (int i = 0; i < statLines.length - 2; i++) {
            if ((i % 2) == 0) {
                drawNumberText(canvas, offsetX, offsetY, statLines[i + 2], true, paint);
            } else {
                drawNumberText(canvas, offsetX + 70, offsetY, statLines[i + 2], true, paint);
                offsetY += 16;
            }
        }

        String leftButton = buttonLabels[0];
        String rightButton = buttonLabels[1];
        // The confirm button shows the top half of "comm". The back button is drawn half a height
        // higher and clipped to the same band, so it shows the bottom half.
        Bitmap buttonBitmap = ResourceCache.loadBitmap("comm");
        int buttonHeight = buttonBitmap.getHeight();
        offsetX = originX + 11;
        offsetY = originY + 265;

        int textWidth;
        if (leftButton != null) {
            textWidth = (int) GameView.measureText(leftButton);
            canvas.save();
            // The button body is the left part of the bitmap cut to the label width plus 16 px,
            // followed by a 10 px end cap taken from the bitmap's right edge.
            canvas.clipRect(offsetX, offsetY,
                    textWidth + 16 + offsetX,
                    buttonHeight / 2 + offsetY);
            canvas.drawBitmap(buttonBitmap, offsetX, offsetY, paint);
            canvas.restore();
            canvas.save();
            canvas.clipRect(textWidth + 16 + offsetX, offsetY,
                    textWidth + 10 + 16 + offsetX,
                    buttonHeight / 2 + offsetY);
            canvas.drawBitmap(buttonBitmap, textWidth + (0 - buttonBitmap.getWidth()) + 16 + 10
                            + offsetX, offsetY, paint
            );
            canvas.restore();
            paint.setColor(-15464191);
            TextRenderer.drawText(canvas, paint, leftButton, offsetX + 12, offsetY + 2, '3', Color.WHITE, -16776961, 20);
        }

        if (rightButton != null) {
            textWidth = (int) GameView.measureText(rightButton);
            canvas.save();
            // Mirrors the confirm button so that its right edge sits offsetX from the screen's
            // right edge.
            canvas.clipRect(GameView.screenWidth - textWidth - 16 - offsetX, offsetY,
                    textWidth + 16 + GameView.screenWidth - textWidth - 16
                            - offsetX, buttonHeight / 2 + offsetY);
            canvas.drawBitmap(buttonBitmap, GameView.screenWidth - offsetX
                            - buttonBitmap.getWidth(), offsetY
                            - buttonBitmap.getHeight() / 2, paint
            );
            canvas.restore();
            canvas.save();
            canvas.clipRect(GameView.screenWidth - textWidth - 26 - offsetX, offsetY,
                    GameView.screenWidth + 10 - textWidth - 26
                            - offsetX, buttonHeight / 2 + offsetY);
            canvas.drawBitmap(buttonBitmap, GameView.screenWidth
                            - textWidth - 26 - offsetX, offsetY
                            - buttonBitmap.getHeight() / 2, paint
            );
            canvas.restore();
            paint.setColor(-15464191);
            TextRenderer.drawText(canvas, paint, rightButton, GameView.screenWidth - textWidth
                            - 12 - offsetX, offsetY + 2, '3', -1,
                    -65536, 20
            );
        }
    }

    /**
     * Touch handling, despite the method name. It hit-tests the same layout render uses and
     * mirrors tick's actions. A tap on a slot selects it and sends its item index at once, and a
     * tap in the outfit area selects the middle band. The bottom boxes at originX + 11 and originX
     * + 157, each 44 x 25, act as confirm and back. Pending touches are cleared before returning.
     */
    @Override
    public final void reset() {
        int offsetX = originX + 10;
        int offsetY = originY + 34;

        if (!tryOn) {
            for (int i = 0; i < itemIcons.length; i++) {
                if (i % 8 == 0 && i != 0) {
                    offsetX += 172;
                    offsetY = originY + 34;
                }

                if (TouchInput.isTapped(offsetX, offsetY, 18, 18)) {
                    // A slot in the second column maps to band 2 (i + 8), but the command carries
                    // the plain slot index i.
                    if (offsetX > originX + 10) {
                        this.selectedIndex = (i + 8);
                    } else {
                        this.selectedIndex = i;
                    }
                    GameView.handleCommand("equipimage " + i);
                    TouchInput.clearTouch();
                    return;
                }

                offsetY += 30;
            }

            // The outfit hit area is 130 x 100 and sits below the title, so it depends on
            // titleBitmap having been loaded by render.
            if (TouchInput.isTapped(originX + 40, originY
                            + titleBitmap.getHeight() + 20, 130, 100)) {
                this.selectedIndex = 8;
                GameView.handleCommand("equipimage " + (hasOutfit ? 10001 : 10000));
                TouchInput.clearTouch();
                return;
            }

            if (TouchInput.isTapped(originX + 11, originY + 265, 44, 25)) {
                if (selectedIndex / 8 != 1) {
                    if (selectedIndex / 8 > 1) {
                        GameView.handleCommand("equipimage " + (selectedIndex - 8));
                    } else {
                        GameView.handleCommand("equipimage " + selectedIndex);
                    }
                } else {
                    GameView.handleCommand("equipimage " + (hasOutfit ? 10001 : 10000));
                }
                TouchInput.clearTouch();
            }

            if (TouchInput.isTapped(originX + 157, originY + 265, 44, 25)) {
                GameView.handleCommand("equipimage ?");
                TouchInput.clearTouch();
                pop(this);
            }
        } else {
            if (TouchInput.isTapped(originX + 11, originY + 265, 44, 25)) {
                GameView.handleCommand("equipimage ok");
                TouchInput.clearTouch();
                pop(this);
            } else if (TouchInput.isTapped(originX + 157, originY + 265, 44, 25)) {
                GameView.handleCommand("equipimage ?");
                pop(this);
                TouchInput.clearTouch();
            } else {
                // In try-on mode a tap outside both buttons is simply discarded.
                TouchInput.clearTouch();
                return;
            }
        }

        TouchInput.clearTouch();
    }
}
