/*
 * Turns an encoded map string into a grid of named points joined by lines, scales that grid to the
 * screen, and draws it with the current selection. It also turns keys, taps and popup commands
 * into map commands for the selected point. loadMap must run first: it fills pointData,
 * pointNames, pointDescriptions, lineData and the scale fields that render, tick, reset and
 * parseLine all read through the shared selected index. Each point occupies six consecutive bytes
 * of pointData, so point i starts at i*6. Keys are handled in tick, touches in reset, and text
 * commands arrive through parseAll, which hands each string to parseLine.
 */
package HH.com.map;

import HH.com.main.GameView;
import HH.com.main.MenuEntry;
import HH.com.main.MenuView;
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

import java.util.Vector;

public final class MapScreen2 extends ScreenBase {
    /**
     * Set by fitToScreen; every screen coordinate is cellSize times a grid offset, plus offsetX or
     * offsetY.
     */
    private int cellSize;          //一格 多少像素
    /**
     * Smallest grid x and y among the points; subtracting them moves the leftmost column and the
     * top row to the offset origin.
     */
    private int minX;
    private int offsetX;//X轴偏移
    private int minY;
    private int offsetY;//Y轴偏移
    /**
     * Largest grid x and y; moveSelection uses minY and maxY to wrap vertically, and render uses
     * their midpoint to place the tooltip.
     */
    private int maxX;
    private int maxY;
    /**
     * Pixel height available to the grid: the screen minus one text line and 12 pixels, set in
     * loadMap.
     */
    private int maxHeight;
    private int pointCount;
    private byte[] pointData;
    private String[] pointNames;
    /**
     * Segment ends as grid coordinates, four values per segment (x1, y1, x2, y2), each parsed from
     * one hex digit.
     */
    private byte[] lineData;
    private MenuView popup;
    /**
     * Index of the point whose location id matches the start id, or -1 when none matched;
     * targetIndex works the same way for the end id.
     */
    private int startIndex = -1;
    private int targetIndex = -1;
    private String mapName;

    private String mapId;

    /**
     * Index of the highlighted point; it starts at 0, and loadMap moves it to the target point, or
     * else to the start point, when one was found.
     */
    private int selected;
    /**
     * ARGB fill colors chosen by the low four bits of a point's color byte; -1 is opaque white.
     */
    private int[] colors = {-1, -16329816, -5642476, -1098454, -789747, -4144960, -556798};
    private MenuEntry tooltip;
    /**
     * Fallback cellSize used when the grid would need cells smaller than 5 pixels; it is eight
     * thirds of the font height.
     */
    private int minScale;
    /**
     * Two characters per point, in point order: digits are drawn as badges, '?' is skipped, and
     * 'n' ends that point's pair.
     */
    private String tagString = null;
    /**
     * Selection index the tooltip was last built for, so render rebuilds the tooltip only after
     * the selection changes.
     */
    private int lastDescIndex = -1;
    /**
     * Icon index per point in the city icon sheet, or -1 to draw a plain square; null when the map
     * gives no city types.
     */
    private int[] cityTypes;

    private boolean showText = true;
    /**
     * Static, so it is shared by all instances; loadMap loads it once. It holds 16-pixel-wide
     * marker tiles side by side.
     */
    private static Bitmap tileSheet=null;
    /**
     * Set when the location list's type field is exactly "s"; it hides point squares, icons and
     * the top-right marker.
     */
    private boolean lowDetail;
    private Bitmap cityIconSheet;
    private String[] pointDescriptions;

    /**
     * Draws tile number type from the marker sheet: clipping to a 16x16 box and shifting the sheet
     * left by type*16 pixels leaves only that tile visible, so type 2 shows sheet columns 32 to 47
     * at wx.
     */
    private static void drawMarker(Canvas grf, int wx, int wy, int type, Paint paint) {
        grf.save();
        grf.clipRect(wx, wy, wx + 16, wy + 16);
        grf.drawBitmap(tileSheet, wx - type * 16, wy,paint);
        grf.restore();
    }

    /**
     * Moves the selection by row. Going up from the top row wraps to the last point, and going
     * down from the bottom row wraps to the first. Otherwise it scans points before the selection
     * (up) or after it (down) and keeps the nearest one on a different row by squared grid
     * distance. For example, from (4,5) a point at (4,3), at distance 4, beats one at (6,4), at
     * distance 5.
     */
    private void moveSelection(boolean up) {
        int i;
        int min = 0;
        if (pointData[selected * 6 + 1] == minY && up) {
            selected = pointCount - 1;
        } else if (pointData[selected * 6 + 1] == maxY && !up) {
            selected = 0;
        } else {
            int[] delta = new int[pointCount];
            for (i = 0; i < pointCount; i++) {
                // Squared distance needs no square root; with one-hex-digit coordinates it is at
                // most 15*15+15*15 = 450.
                delta[i] = (pointData[i * 6] - pointData[selected * 6]) * (pointData[i * 6] - pointData[selected * 6]) + (pointData[i * 6 + 1] - pointData[selected * 6 + 1]) * (pointData[i * 6 + 1] - pointData[selected * 6 + 1]);
            }
            // Starts above any possible squared distance, so the first candidate on another row is
            // always taken.
            int maxVal = 10000;
            i = selected;
            while (true) {
                i += (up ? -1 : 1);
                if (i < 0 || i >= pointCount) {
                    break;
                }
                // The strict comparison keeps the first of several equally near points in scan
                // order.
                if (maxVal > delta[i] && pointData[i * 6 + 1] != pointData[selected * 6 + 1]) {
                    min = i;
                    maxVal = delta[i];
                }
            }
            selected = min;
        }
    }

    /**
     * Finds the bounding box of all points, takes the larger cell size that fits both the screen
     * width and maxHeight, caps it at 32, and centres the grid. Example: x from 2 to 9 and y from
     * 0 to 11, on a 240-wide screen with maxHeight 292, gives min(240/8, 292/12) = 24, so offsetX
     * = 120 - 24*8/2 = 24. Below 5 pixels it falls back to minScale and returns false, leaving the
     * offsets unchanged.
     */
    private boolean fitToScreen() {
        // These start values lie outside the range of one hex digit, so the first point overwrites
        // them.
        minX = 100;
        maxX = 0;
        minY = 100;
        maxY = 0;
        for (int i = 0; i < pointCount; i++) {
            if (minX > pointData[i * 6]) {
                minX = pointData[i * 6];
            }
            if (maxX < pointData[i * 6]) {
                maxX = pointData[i * 6];
            }
            if (minY > pointData[i * 6 + 1]) {
                minY = pointData[i * 6 + 1];
            }
            if (maxY < pointData[i * 6 + 1]) {
                maxY = pointData[i * 6 + 1];
            }
        }
        int gridWidth = maxX - minX + 1;
        int gridHeight = maxY - minY + 1;
        this.cellSize = GameView.screenWidth / gridWidth;
        if (this.cellSize > maxHeight / gridHeight) {
            this.cellSize = maxHeight / gridHeight;
        }
        this.cellSize = this.cellSize > 32 ? 32 : this.cellSize;
        if (this.cellSize < 5) {
            this.cellSize = minScale;
            return false;
        }
        offsetX = GameView.screenWidth / 2 - this.cellSize * gridWidth / 2;
        // Vertical centring leaves out one text line, which keeps the bottom line free for the
        // selected point's name.
        offsetY = (GameView.screenHeight - GameView.fontHeight) / 2 - this.cellSize * gridHeight / 2;
        return true;
    }


    /**
     * Handles one command string. "map move" to a point whose flag byte equals exactly 5 queues a
     * message line instead of moving. Any other "map move", and any other "map ..." command not
     * ending in " ?", is sent as "~" plus the command, the map id and the selected point's 16-bit
     * location id. Every string closes the popup and returns 1.
     */
    @Override
    public final byte parseLine(String cmd) {
        if (cmd.startsWith("map move")) {
            if (pointData[selected * 6 + 3] == 5) {
                GameView.pendingLines.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
            } else {
                // Byte 4 is the high byte and byte 5 the low byte; masking with 255 undoes sign
                // extension, so bytes 0x01 and 0x2C give 300.
                int locationId = ((pointData[selected * 6 + 4] & 255) << 8) + (pointData[selected * 6 + 5] & 255);
                GameView.handleCommand("~" + cmd + " " + mapId + " " + locationId);
                GameView.instance.overlay.startAtBegin(1);
            }
        } else if (cmd.startsWith("map ") && !cmd.endsWith(" ?")) {
            int locationId = ((pointData[selected * 6 + 4] & 255) << 8) + (pointData[selected * 6 + 5] & 255);
            GameView.handleCommand("~" + cmd + " " + mapId + " " + locationId);
        }
        popup = null;
        return 1;
    }

    /**
     * Walks the vector, skipping array elements and passing each string to parseLine. A nonzero
     * result removes the line without advancing i, so the next element shifts into place. Because
     * parseLine returns 1, every string element is removed and the result stays 0.
     */
    @Override
    public final byte parseAll(Vector lines) {
        byte result = 0;
        int i = 0;
        while (i < lines.size()) {
            byte resultByte;
            Object lineObj = lines.elementAt(i);
            if (!lineObj.getClass().isArray()) {
                resultByte = parseLine((String) lineObj);
            } else {
                resultByte = 0;
            }
            if (resultByte == 0) {
                i++;
            } else {
                if (lines.size() > i) {
                    lines.removeElementAt(i);
                }
                if (resultByte < 0) {
                    result = resultByte;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Handles at most one key per tick through the else-if chain. Left and right step the index
     * with wraparound, up and down move by row, fire or ok opens the popup menu, and back or
     * cancel pops the popup and this screen and clears the stage holder.
     */
    @Override
    public final void tick() {
        if (TouchInput.isLeftPressed() || TouchInput.isLeftAltPressed()) {
            this.selected--;
            if (this.selected < 0) {
                this.selected = pointCount - 1;
            }
        } else if (TouchInput.isRightPressed() || TouchInput.isRightAltPressed()) {
            this.selected++;
            if (this.selected > pointCount - 1) {
                this.selected = 0;
            }
        } else if (TouchInput.isUpPressed() || TouchInput.isUpAltPressed()) {
            moveSelection(true);
        } else if (TouchInput.isDownPressed() || TouchInput.isDownAltPressed()) {
            moveSelection(false);
        } else if (TouchInput.isKeyPressed(2048)) {
            // showText only gates the tooltip positioning at the end of render.
            this.showText = !this.showText;
        } else if (TouchInput.isFirePressed() || TouchInput.isOkPressed()) {
            if (popup != null) {
                // Any existing popup is passed to ScreenBase.pop before a new one replaces the
                // field.
                ScreenBase.pop(popup);
            }
            popup = new MenuView();
            popup.load(GameView.stage.popupMenu, true);
        } else if (TouchInput.isBackPressed() || TouchInput.isCancelPressed()) {
            if (popup != null) {
                ScreenBase.pop(popup);
            }
            ScreenBase.pop(this);
            GameView.stage.holder = null;
        }
    }

    /**
     * Draws in layers: background, connecting lines, points with badges, then markers, the cursor
     * and text on top, and finally rebuilds and positions the tooltip.
     */
    @Override
    public final void render(Canvas g, Paint paint) {
        g.drawBitmap(ResourceCache.loadBitmap("mpbg"), (GameView.screenWidth - ResourceCache.loadBitmap("mpbg").getWidth()) / 2, (GameView.screenHeight - ResourceCache.loadBitmap("mpbg").getHeight()) / 2,paint);
        paint.setColor(-1);
        int lx = 0;
        while (lx < this.lineData.length / 4) {
            // Each segment end sits one third of a cell in from the top-left corner of its grid
            // cell, inside the three-quarter-cell square drawn for a point.
            int x1 = (this.cellSize * (this.lineData[lx * 4] - this.minX)) + (this.cellSize / 3);
            int y1 = this.cellSize * (this.lineData[(lx * 4) + 1] - this.minY);
            int y1a = (this.cellSize / 3) + y1;
            int x2 = this.cellSize * (this.lineData[(lx * 4) + 2] - this.minX);
            int x2a = (this.cellSize / 3) + x2;
            int y2 = this.cellSize * (this.lineData[(lx * 4) + 3] - this.minY);
            int y2a = (this.cellSize / 3) + y2;
            paint.setColor(-1);
            g.drawLine(x1 + this.offsetX, this.offsetY + y1a, this.offsetX + x2a, this.offsetY + y2a,paint);
            lx++;
        }
        for (int i = 0; i < pointCount; i++) {
            int px = this.cellSize * (pointData[i * 6] - minX);
            int sx = offsetX + px;
            int py = this.cellSize * (pointData[i * 6 + 1] - minY);
            int sy = offsetY + py;
            if (!lowDetail) {
                if (this.cityTypes == null || this.cityTypes[i] == -1) {
                    // The flag bit with value 4 grays the square whatever its color byte holds.
                    if ((pointData[(i * 6) + 3] & 4) > 0) {
                        paint.setColor(-4144960);
                    } else {
                        paint.setColor(colors[pointData[(i * 6) + 2] & 15]);
                    }
                    g.drawRect(new Rect(sx, sy, (cellSize * 3 / 4) + sx, (cellSize * 3 / 4) + sy), paint);
                    // The same rectangle is drawn again in black with STROKE style to outline the
                    // fill.
                    paint.setColor(-16777216);
                    paint.setStyle(Paint.Style.STROKE);
                    g.drawRect(new Rect(sx, sy, (cellSize * 3 / 4) + sx, (cellSize * 3 / 4) + sy), paint);
                    // Restores the fill style so later drawing is not outlined.
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    int srcIdx = this.cityTypes[i];
                    g.save();
                    // Shows one 22x22 icon; the sheet is shifted so the wanted icon lands under
                    // the clip.
                    g.clipRect(sx, sy,
                            sx+22,
                            sy+22);
                    if(cityIconSheet==null){
                        cityIconSheet=ResourceCache.loadBitmap("cityIcon");
                    }
                    // 图标表两行，每行 10 个
                    if(srcIdx<10){
                        // For example, index 13 falls in the second row: the sheet is shifted left
                        // by 3*22 = 66 and up by 22.
                        g.drawBitmap(cityIconSheet,sx-srcIdx*22,sy,paint);
                    }else {
                        g.drawBitmap(cityIconSheet,sx-(srcIdx-10)*22,sy-22,paint);
                    }
                    g.restore();
                }
            }
            // The flag bit with value 1 puts marker tile 1 at the cell centre.
            if ((pointData[(i * 6) + 3] & 1) > 0) {
                drawMarker(g, (this.cellSize / 2) + sx, (this.cellSize / 2) + sy, 1, paint);
            }
            if (!(this.tagString == null || "".equals(this.tagString))) {
                // Point i's pair starts at character 2*i.
                String tags = this.tagString.substring(i * 2, (i * 2) + 2);
                int j = 0;
                while (j < tags.length()) {
                    char tag = tags.charAt(j);
                    if (tag == 'n') {
                        break;
                    } else if (tag != '?') {
                        // Badges sit 7 pixels apart and end near sx+18; for the pair "3?" the
                        // badge for 3 is drawn at sx+18-14 = sx+4. Characters other than 'n' and
                        // '?' must be decimal digits, or parseInt throws.
                        IconDrawer.drawBadge(g, (sx + 18) - (tags.length() * 7) + (j * 7), sy + 8, Integer.parseInt(tag + ""));
                    }
                    j++;
                }
            }
        }

        // 选中点的光标，两帧交替
        int curX = (cellSize * (pointData[selected * 6] - minX)) + offsetX;
        int curY = (cellSize * (pointData[selected * 6 + 1] - minY)) + offsetY;
        int x = curX - 2;
        int y = curY - 2;
        if(curson==null){
            curson=ResourceCache.loadBitmap("curson");
        }
        g.save();
        g.clipRect(x,y,x+25,y+27);
        // (ticks/2)%2 picks frame 0 or 1, switching every two ticks; shifting the sheet left by 0
        // or 25 pixels shows that frame in the 25x27 clip.
        g.drawBitmap(curson,x-(25*((GameView.ticks/2)%2)),y,paint);
        g.restore();
        int sx;
        int sy;
        // The start point gets marker tile 0 and the target point gets tile 2, each offset from
        // its cell.
        if (startIndex >= 0) {
            sx = (this.cellSize * (pointData[startIndex * 6] - minX)) + offsetX;
            sy = (this.cellSize * (pointData[startIndex * 6 + 1] - minY)) + offsetY;
            drawMarker(g, (sx + (this.cellSize / 4)) + 4, (sy + (this.cellSize / 2)) - 8, 0, paint);
        }
        if (this.targetIndex >= 0) {
            sx = (this.cellSize * (pointData[targetIndex * 6] - minX)) + offsetX;
            sy = (this.cellSize * (pointData[targetIndex * 6 + 1] - minY)) + offsetY;
            drawMarker(g, (sx + (this.cellSize / 2)) - 12, (sy + (this.cellSize / 2)) - 8, 2, paint);
        }
        paint.setColor(-16777216);
        // A 1-pixel black shadow drawn first keeps the white text readable on the background.
        g.drawText(this.mapName, 1.0f, 1.0f, paint);
        paint.setColor(-1);
        g.drawText(this.mapName, 0.0f, 0.0f, paint);
        // sx is reused as the baseline y of the bottom line, which shows the selected point's name
        // centred.
        sx = (GameView.screenHeight - GameView.fontHeight) - 2;
        paint.setColor(-16777216);
        g.drawText(pointNames[selected], ((GameView.screenWidth / 2) + 1) - (GameView.measureText(pointNames[selected]) / 2.0f), (float) (sx + 1), paint);
        paint.setColor(-1);
        g.drawText(pointNames[selected], (GameView.screenWidth / 2) - (GameView.measureText(pointNames[selected]) / 2.0f), (float) sx, paint);
        if (popup == null) {
            // Soft key labels are hidden while a popup is open.
            TextRenderer.drawSoftKeys(g, paint, "选择", "退出");
        }
        if (!this.lowDetail) {
            // Marker tile 4 is drawn in the top-right corner.
            drawMarker(g, GameView.screenWidth - 24, 8, 4, paint);
        }
        // Rebuilt only when the selection differs from the last build and its description is
        // non-empty; points parsed without "$" get a fixed default text, so they never count as
        // empty.
        if (!(this.lastDescIndex == this.selected || this.pointDescriptions[this.selected] == null || this.pointDescriptions[this.selected].length() <= 0)) {
            this.tooltip = new MenuEntry();
            MenuEntry menuEntry = this.tooltip;
            // Leaves a 7-pixel margin on each side, matching left = 7 below.
            int length = GameView.screenWidth - 14;
            menuEntry.width = length;
            MenuEntry menuEntry2 = this.tooltip;
            String str = this.pointDescriptions[this.selected];
            int length2 = this.pointDescriptions[this.selected].length();
            int i11 = this.tooltip.width;
            menuEntry2.lines = RichTextLine.parseArray(str, length2, i11);
            sx = 0;
            while (true) {
                int i12 = sx;
                if (i12 >= this.tooltip.lines.length) {
                    break;
                }
                MenuEntry menuEntry3 = this.tooltip;
                // The tooltip height is the sum of the heights of its wrapped lines.
                menuEntry3.totalHeight = (int) (((float) menuEntry3.totalHeight) + this.tooltip.lines[i12].getTotalHeight());
                sx = i12 + 1;
            }
            this.tooltip.left = 7;
            this.lastDescIndex = this.selected;
        }
        if (this.tooltip != null && this.showText) {
            // Puts the tooltip on the side away from the selection: rows at or above the midpoint
            // of minY and maxY place it ending 40 pixels above the screen bottom, and lower rows
            // place it 20 pixels from the top.
            if (pointData[(this.selected * 6) + 1] <= (this.minY + this.maxY) / 2) {
                this.tooltip.top = (GameView.screenHeight - 45) - this.tooltip.totalHeight;
                this.tooltip.bottom = GameView.screenHeight - 40;
            } else {
                this.tooltip.top = 20;
                this.tooltip.bottom = 20 + this.tooltip.totalHeight;
            }
        }
    }

    /**
     * Cursor sheet holding two 25-pixel frames, loaded on the first render.
     */
    private Bitmap curson = null;

    /**
     * Handles touch. Ok and cancel touches act like the ok and back keys in tick; otherwise each
     * point is hit-tested unless a drag is under way. A tap on an unselected point selects it; a
     * tap on the selected point, or a long press on any point, opens the popup with its first item
     * selected. Each handled touch is cleared and the method returns at once.
     */
    @Override
    public final void reset() {
        if (TouchInput.isOkTouched()) {
            if (this.popup != null) {
                ScreenBase.pop(this.popup);
            }
            this.popup = new MenuView();
            this.popup.load(GameView.stage.popupMenu, true);
            TouchInput.clearTouch();
        } else if (TouchInput.isCancelTouched()) {
            if (this.popup != null) {
                ScreenBase.pop(this.popup);
            }
            ScreenBase.pop(this);
            GameView.stage.holder = null;
            TouchInput.clearTouch();
        } else {
            int i = 0;
            while (i < this.pointCount) {
                int sx = (this.cellSize * (this.pointData[i * 6] - this.minX)) + this.offsetX;
                int sy = (this.cellSize * (this.pointData[(i * 6) + 1] - this.minY)) + this.offsetY;
                if (!TouchInput.isDragging()) {
                    // The hit area is 18 by 18 pixels at the point's screen position, whatever the
                    // cell size.
                    if (TouchInput.isTapped(sx, sy, 18.0f, 18.0f)) {
                        if (this.selected != i) {
                            this.selected = i;
                        } else {
                            if (this.popup != null) {
                                ScreenBase.pop(this.popup);
                            }
                            this.popup = new MenuView();
                            this.popup.load(GameView.stage.popupMenu, true);
                            MenuView menuView = this.popup;
                            menuView.selectItem(0);
                        }
                        TouchInput.clearTouch();
                        return;
                    } else if (TouchInput.isLongPressIn(sx, sy, 18, 18)) {
                        if (this.popup != null) {
                            ScreenBase.pop(this.popup);
                        }
                        this.popup = new MenuView();
                        this.popup.load(GameView.stage.popupMenu, true);
                        MenuView menuView2 = this.popup;
                        menuView2.selectItem(0);
                        TouchInput.clearTouch();
                        return;
                    }
                }
                i++;
            }
        }
        // Clears any touch not handled above so it is not seen again.
        TouchInput.clearTouch();
    }

    /**
     * Parses the map string, fills every point array, fits the grid to the screen, and pushes this
     * screen as the stage holder. Returns true only after that push. It returns false on a cache
     * miss, after requesting the data, and on any parse exception.
     */
    public final boolean loadMap(String mapDataStr) {
        boolean success = false;
        // The 12 pixels below the text line stay free of grid cells.
        this.maxHeight = (GameView.screenHeight - GameView.fontHeight) - 12;
        // For example, fontHeight 12 gives a fallback cell size of 32.
        this.minScale = (GameView.fontHeight * 8) / 3;
        try {
            int i;
            String mapDetails;
            String locationList;
            boolean hasCacheId = false;
            String cacheId;
            // A leading character with code 21 means the first part carries the map details
            // directly. Without it, a first part containing character code 23 is split into a
            // cache key and details stored under that key, and a first part without it is only a
            // key to look up.
            if (mapDataStr.charAt(0) == '\u0015') {
                mapDataStr = mapDataStr.substring(1);
                hasCacheId = true;
            }
            // Character code 22 separates the map details from the location list; if it is
            // missing, substring throws and the catch returns false.
            int separatorIndex = mapDataStr.indexOf(22);
            String firstPart = mapDataStr.substring(0, separatorIndex);
            locationList = mapDataStr.substring(separatorIndex + 1);
            int cacheIdIndex = firstPart.indexOf(23);

            if (hasCacheId) {
                mapDetails = firstPart;
            } else if (cacheIdIndex >= 0) {
                // When the cache holds 20 or more entries, evict is called with the current tick
                // count before the new entry is stored.
                if (GameView.cache.size() >= 20) {
                    GameView.cache.evict(GameView.ticks);
                }
                mapDetails = firstPart.substring(cacheIdIndex + 1);
                GameView.cache.put(firstPart.substring(0, cacheIdIndex), mapDetails);
            } else {
                cacheId=firstPart;
                mapDetails = (String) GameView.cache.get(cacheId);
                if (!GameView.cache.containsKey(cacheId)) {
                    // On a cache miss the details are requested with "mps e" and the key, and the
                    // screen is not pushed.
                    GameView.handleCommand("mps e " + cacheId);
                    return false;
                }
            }

            // Details fields, split by '|': title, point list, line digits, and default city
            // types.
            Tokenizer mapTokenizer = new Tokenizer(mapDetails, 0, "|");
            String title = mapTokenizer.next();
            String pointList = mapTokenizer.next();
            String lines = mapTokenizer.next();
            String cityTypeString = mapTokenizer.next();

            // Location list fields: start id, end id, map id, type flag, badge tags, and optional
            // city types that replace the defaults from the details.
            Tokenizer locationTokenizer = new Tokenizer(locationList, 0, "|");
            int startLocation = Integer.parseInt(locationTokenizer.next());
            int endLocation = Integer.parseInt(locationTokenizer.next());
            this.mapId = locationTokenizer.next();
            String mapTypes = locationTokenizer.next();
            if (mapTypes == null || !mapTypes.equals("s")) {
                this.lowDetail = false;
            } else {
                this.lowDetail = true;
            }
            this.tagString = locationTokenizer.next();
            String cityType = locationTokenizer.next();
            if (cityType == null || "".equals(cityType)) {
                cityType = cityTypeString;
            }
            this.mapName = title;

            Tokenizer pointTokenizer = new Tokenizer(pointList, 0, ",");
            // The first token of the point list is the point count in hex.
            this.pointCount = Integer.parseInt(pointTokenizer.next(), 16);
            this.pointData = new byte[(this.pointCount * 6)];  // 每点 6 字节：x, y, 颜色, 标志, 地点编号高字节, 低字节
            this.pointNames = new String[this.pointCount];
            this.lineData = new byte[lines.length()];
            this.pointDescriptions = new String[this.pointCount];
            int srcIdx = 0;
            while (true) {
                String nextPointData = pointTokenizer.next();
                if (nextPointData == null) {
                    break;
                }
                int i2 = 0;
                while (i2 < 4) {
                    // One hex digit each for x, y, color and flags, so coordinates run 0 to 15.
                    // Token "3A21012CGate$Old gate" gives x 3, y 10, color 2, flags 1, id 0x012C =
                    // 300, name "Gate" and description "Old gate".
                    this.pointData[srcIdx + i2] = (byte) Integer.parseInt(String.valueOf(nextPointData.charAt(i2)), 16);
                    i2++;
                }
                this.pointData[srcIdx + 4] = (byte) Integer.parseInt(nextPointData.substring(4, 6), 16);
                this.pointData[srcIdx + 5] = (byte) Integer.parseInt(nextPointData.substring(6, 8), 16);
                int currentLocation = (this.pointData[srcIdx + 5] & 255) + ((this.pointData[srcIdx + 4] & 255) << 8);
                // An id of 65535 means no start or end point.
                if (currentLocation == startLocation && startLocation != 65535) {
                    this.startIndex = srcIdx / 6;
                }
                if (currentLocation == endLocation && endLocation != 65535) {
                    this.targetIndex = srcIdx / 6;
                }
                String description;
                int pos = nextPointData.indexOf("$");
                if (pos != -1) {
                    this.pointNames[srcIdx / 6] = nextPointData.substring(8, pos);
                    description = nextPointData.substring(pos + 1);
                } else {
                    this.pointNames[srcIdx / 6] = nextPointData.substring(8);
                    description = "没有相关信息";
                }
                this.pointDescriptions[srcIdx / 6] = description;
                srcIdx += 6;
            }
            i = 0;
            while (i < lines.length()) {
                // Each character of the line string is one hex digit, so lineData gets one byte
                // per character and four per segment.
                this.lineData[i] = (byte) Integer.parseInt(String.valueOf(lines.charAt(i)), 16);
                i++;
            }
            // Selection prefers the target point, then the start point, otherwise keeping index 0.
            if (this.targetIndex != -1) {
                this.selected = this.targetIndex;
            } else if (this.startIndex != -1) {
                this.selected = this.startIndex;
            }
            // Runs only after pointData is filled, because it reads every point's coordinates.
            fitToScreen();
            if(tileSheet==null){
                tileSheet = ResourceCache.loadBitmap("mp");
            }
            if (GameView.stage.holder != null) {
                // Any map screen registered as the holder is popped before this one replaces it.
                ScreenBase.pop(GameView.stage.holder);
            }
            if (!(cityType == null || "".equals(cityType))) {
                Tokenizer typeTokenizer = new Tokenizer(cityType, 0, "&");
                // Entries after the last token stay 0 and so draw icon 0, not a square.
                this.cityTypes = new int[this.pointCount];
                int idx = 0;
                while (true) {
                    String str = typeTokenizer.next();
                    if (str == null) {
                        break;
                    }
                    this.cityTypes[idx] = -1;
                    str = str.trim();
                    if (str.length() > 0) {
                        // The first two characters of a token are skipped, so "ab12" gives icon
                        // 12; an empty token gives -1.
                        this.cityTypes[idx] = Integer.parseInt(str.substring(2));
                    }
                    idx++;
                }
            }
            GameView.stage.holder = this;
            ScreenBase.push(this);
            GameView.waitTimer = -1;
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }
}
