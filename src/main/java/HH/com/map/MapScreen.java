/*
 * Shows a tappable map of one area, or a world map of regions, and turns a second tap on the same
 * place into a travel command. loadMapData must run first. It parses a message into packed node
 * and segment arrays, node texts, icons and start and target markers, then computeScale fits the
 * node grid to the screen. render draws the area view when viewMode is 0 and the world view when
 * it is 1, using the scale, offsets, cursor and text panel that loadMapData and reset leave
 * behind. reset reads touches: it closes the screen, opens the world view, moves the cursor or
 * region highlight, sends "map move" commands and scrolls the description panel.
 */
package HH.com.map;

import HH.com.main.GameView;
import HH.com.main.RichTextLine;
import HH.com.main.ScreenBase;
import HH.com.util.ObjectHashtable;
import HH.com.util.ResourceCache;
import HH.com.util.Tokenizer;
import HH.com.util.TouchInput;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public final class MapScreen extends ScreenBase {
    // Six bytes per node: x, y, color, flags, id high byte, id low byte.
    private byte[] nodeData;
    // Four values per segment: start x, start y, end x, end y.
    private byte[] segmentData;
    /**
     * Number of nodes in nodeData, read from the first hex token of the node list.
     */
    private int nodeCount;
    /**
     * Pixel size of one grid step; computeScale caps it at 32 and falls back to defaultScale when
     * the fit comes out under 5.
     */
    private int scale;
    /**
     * Fallback scale, set in loadMapData to fontHeight * 8 / 3, e.g. 40 for a 15-pixel font.
     */
    private int defaultScale;
    /**
     * Screen position of grid cell (minX, minY); computeScale picks both so the grid is centred
     * across the width and within the height above the font line.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Bounding box of node coordinates from computeScale; render subtracts minX and minY so the
     * leftmost and topmost nodes land on the offsets.
     */
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    /**
     * Fill colors for plain node squares, indexed by the low four bits of a node's color byte.
     */
    private int[] colors = {-1, -16329816, -5642476, -1098454, -789747, -4144960, -556798};
    /**
     * Per-node icon number from the icon list, or -1 for a plain square; null when the layout has
     * no icon list, so every node is drawn as a square.
     */
    private int[] iconIndex;
    /**
     * Map id sent back in the "map move" command for a node.
     */
    private String mapId;
    /**
     * Panel text for each node, taken from after a "$" in its token or a fixed default.
     */
    private String[] nodeNames;
    /**
     * Node the area cursor sits on; a tap on this node while it is already selected triggers
     * travel.
     */
    private int cursorIndex;
    /**
     * Region beside which the world view draws the animated tile; set only to areaIndex when the
     * world view opens.
     */
    private int selectedIndex;
    /**
     * Region framed by the world view's focus sprite and repeated as the lower label; a second tap
     * on it travels there.
     */
    private int currentIndex;
    /**
     * 0 shows the area map, 1 the world map; reset only ever moves it from 0 to 1.
     */
    private int viewMode = 0;
    /**
     * Node indexes matching the start and target ids in the message body, or -1 when none matched.
     */
    private int startNodeIndex = -1;
    private int targetNodeIndex = -1;
    /**
     * Index of the area's name in regionNames, 19 when the name is unknown; it also picks the row
     * of the area label in map_text.
     */
    private int areaIndex;
    /**
     * Wrapped description text drawn in the bottom panel; rebuilt each time the cursor or the
     * highlighted region changes.
     */
    private RichTextLine textPanel;
    /**
     * One description per world-map region; the length of this array sets how many labels the
     * world view draws and accepts taps on.
     */
    private String[] regionDescriptions = {"\u001b8\u9f99\u9aa8\u6751\u843d\uff081-10\u7ea7\uff09\uff1a\u5de8\u5927\u7684\u9f99\u9aa8\u57cb\u5728\u5730\u4e0b\uff0c\u662f\u7ec8\u6781\u7684\u9020\u8239\u6750\u6599\uff0c\u4f46\u8fd9\u526f\u9f99\u9aa8\u662f\u6ca1\u6709\u4eba\u6562\u53bb\u7528\u7684\uff0c\u8fd9\u662f\u4e00\u4efd\u6050\u6016\u7684\u9057\u4ea7\uff0c\u662f\u5148\u6c11\u7684\u8363\u8000\u3002",
            "\u001b8\u96c5\u514b\u57ce\uff08\u4e3b\u57ce\uff09\uff1a\u6cbf\u6d77\u7684\u4e3b\u8981\u57ce\u9547\uff0c\u591a\u65b9\u5e87\u62a4\u7684\u5b81\u9759\u6e2f\u6e7e\u3002",
            "\u001b8\u6d77\u519b\u76d1\u72f1\uff0815-23\u7ea7\uff09\uff1a\u6d77\u8d3c\u548c\u6d77\u519b\u5e76\u5b58\u7684\u5c9b\u5c7f\uff0c\u8054\u5408\u653f\u5e9c\u548c\u6d77\u519b\u7c97\u66b4\u7edf\u6cbb\u7684\u8c61\u5f81\u3002",
            "\u001b8\u5927\u56fe\u4e66\u9986\uff0824-31\u7ea7\uff09\uff1a\u8302\u5bc6\u7684\u68ee\u6797\uff0c\u4e2d\u592e\u7684\u5927\u56fe\u4e66\u9986\u662f\u68ee\u6797\u65cf\u7684\u5723\u5730\uff0c\u957f\u5bff\u548c\u667a\u6167\u77e5\u8bc6\u7684\u8c61\u5f81\u3002",
            "\u001b8\u4e16\u754c\u4e4b\u6811(31-39)\uff1a\u68ee\u6797\uff0c\u4e2d\u5fc3\u533a\u57df\u662f\u7a7a\u4e2d\u82b1\u56ed\uff0c\u4e0e\u81ea\u7136\u89c4\u5219\u76f8\u53cd\u7684\u4e16\u754c\u3002",
            "\u001b8\u672c\u5c9b\uff0840-46\u7ea7\uff09\uff1a\u6d77\u519b\u7684\u91cd\u8981\u57fa\u5730\u548c\u6e2f\u53e3\uff0c\u4f7f\u547d\u662f\u904f\u5236\u9664\u6d77\u519b\u4e4b\u5916\u7684\u8230\u8239\u8fdb\u5165\u65b0\u822a\u8def\u3002",
            "\u001b8\u53cc\u5b50\u6e7e\uff0847-54\u7ea7\uff09\uff1a\u9c7c\u4eba\u5c9b\u3001\u6d77\u8c61\u8c37\u548c\u9c9b\u4eba\u5ce1\uff0c\u6d77\u6d0b\u79cd\u65cf\u6c47\u96c6\uff0c\u53e6\u5916\u5728\u6d77\u8c61\u4eba\u7684\u5730\u57df\u8fd8\u6709\u6d77\u519b\u7684\u4eba\u548c\u8230\u8239\u5b58\u5728\u3002",
            "\u001b8\u6d77\u5fc3\u57ce\uff08\u4e3b\u57ce\uff09\uff1a\u4f4d\u4e8e\u6fc0\u6d41\u5c71\u548c\u4e1c\u6d77\u4ea4\u6c47\u5904\u7684\u5c71\u9876\uff0c\u65b0\u822a\u8def\u4e0a\u7684\u4e3b\u57ce",
            "\u001b8\u9b54\u9b3c\u57ce\uff0855-62\u7ea7\uff09\uff1a",
            "\u001b8\u6d41\u6c99\u5c9b\uff0863-70\u7ea7\uff09", "\u001b8\u6d6e\u7a7a\u5c9b\uff0871-80\u7ea7\uff09",
            "\u001b8\u9f99\u4eba\u5c9b", "\u001b8\u6307\u9488\u5c9b", "\u001b8\u6b7b\u4ea1\u4e4b\u7eff",
            "\u001b8\u4e07\u5723\u7fa4\u5c9b\uff08\u4e3b\u57ce\uff09", "\u001b8\u6c34\u6676\u76d1\u72f1",
            "\u001b8\u5973\u513f\u5c9b", "\u001b8\u72c2\u6b22\u5c9b", "\u001b8\u51b0\u706b\u5c9b"};
    /**
     * Names matched against the layout's region name; the twentieth entry has no world-map
     * position, and reset refuses to open the world view for its index 19.
     */
    private String[] regionNames = {"\u9f99\u9aa8\u6751\u843d", "\u96c5\u514b\u57ce", "\u6d77\u519b\u76d1\u72f1",
            "\u5927\u56fe\u4e66\u9986", "\u4e16\u754c\u4e4b\u6811", "\u672c\u5c9b", "\u53cc\u5b50\u6e7e",
            "\u6d77\u5fc3\u57ce", "\u9b54\u9b3c\u57ce", "\u6d41\u6c99\u5c9b", "\u6d6e\u7a7a\u5c9b",
            "\u9f99\u4eba\u5c9b", "\u6307\u9488\u5c9b", "\u6b7b\u4ea1\u4e4b\u7eff", "\u4e07\u5723\u7fa4\u5c9b",
            "\u6c34\u6676\u76d1\u72f1", "\u5973\u513f\u5c9b", "\u72c2\u6b22\u5c9b", "\u51b0\u706b\u5c9b",
            "\u6d3b\u52a8\u533a\u57df"};
    /**
     * Top-left pixel of each region's label on the world map, indexed like regionDescriptions, for
     * both drawing and hit testing.
     */
    private int[] regionX = {248, 180, 210, 66, 90, 30, 130, 166, 100, 258, 180, 252, 215, 82, 90, 22, 30, 148, 212};
    private int[] regionY = {120, 120, 166, 142, 90, 192, 174, 226, 206, 238, 276, 320, 350, 344, 275, 250, 308, 386, 400};
    /**
     * Size of one frame of map_focus; two frames sit side by side and alternate with
     * GameView.ticks.
     */
    private int focusWidth = 85;
    private int focusHeight = 27;
    /**
     * Size of one label in map_text, a vertical strip in which label i starts at i * labelHeight.
     */
    private int labelWidth = 71;
    private int labelHeight = 20;
    /**
     * Y at which panel text starts; 425 is the top of the panel clip, and scrolling up lowers it
     * to at most 40 pixels short of the full text height.
     */
    private int textScrollY = 425;
    private int textStartY = 30;
    /**
     * Height left for the node grid, the screen less the font line and 12 pixels; loadMapData sets
     * it before computeScale reads it.
     */
    private int viewHeight;

    /**
     * Draws sequence 0 of the TileFrames set named by the first of four image ids taken from the
     * active MapScene's statusValues[0]; all four ids are passed on so the frame's low image
     * numbers index into them. Without statusValues all ids stay 0, and nothing is drawn when the
     * scene is not a MapScene or no frames load.
     */
    private static void drawAnimatedTile(Canvas canvas, int x, int y) {
        if(GameView.activeScene instanceof MapScene) {
            MapScene scene = (MapScene)GameView.activeScene;
            int[] imageIds = new int[4];
            if(scene.statusValues != null) {
                imageIds[0] = scene.statusValues[0][0];
                imageIds[1] = scene.statusValues[0][1];
                imageIds[2] = scene.statusValues[0][2];
                imageIds[3] = scene.statusValues[0][3];
            }

            TileFrames frames = ResourceCache.loadSpt(imageIds[0]);
            if(frames != null) {
                frames.draw(canvas, imageIds, x, y, 0, GameView.ticks);
            }

        }
    }

    /**
     * Draws one 16-by-16 icon from the horizontal "mp" strip by shifting the bitmap left by frame
     * * 16 under a clip, so frame 2 shows strip pixels 32 to 47.
     */
    private static void drawStatusIcon(Canvas canvas, int x, int y, int frame, Paint paint) {
        canvas.save();
        canvas.clipRect((float)x, (float)y, (float)(x + 16), (float)(y + 16));
        canvas.drawBitmap(ResourceCache.loadBitmap("mp"), (float)(x - frame * 16), (float)y, paint);
        canvas.restore();
    }

    /**
     * Exact-match linear search; an unknown name returns 19, the index of the last name.
     */
    private int findRegionIndex(String name) {
        for(int index = 0; index < this.regionNames.length; ++index) {
            if(name.equals(this.regionNames[index])) {
                return index;
            }
        }

        return 19;
    }

    /**
     * Draws the world view: background, blinking focus frame on the current region, every region
     * label, the current label again at (35, 388), the animated tile beside the selected region
     * and the description panel.
     */
    private void drawWorldMap(Canvas canvas, Paint paint) {
        canvas.drawBitmap(ResourceCache.loadBitmap("map_world"), 0.0F, 0.0F, paint);
        canvas.save();
        // The focus frame starts 8 pixels left and 2 up of the label so that it surrounds it.
        canvas.clipRect((float)(this.regionX[this.currentIndex] - 8), (float)(this.regionY[this.currentIndex] - 2), (float)(this.regionX[this.currentIndex] + this.focusWidth - 8), (float)(this.regionY[this.currentIndex] + this.focusHeight - 2));
        canvas.drawBitmap(ResourceCache.loadBitmap("map_focus"), (float)(this.regionX[this.currentIndex] - 8 - GameView.ticks % 2 * this.focusWidth), (float)(this.regionY[this.currentIndex] - 2), paint);
        canvas.restore();

        int index;
        for(index = 0; index < this.regionDescriptions.length; ++index) {
            canvas.save();
            canvas.clipRect((float)this.regionX[index], (float)this.regionY[index], (float)(this.regionX[index] + this.labelWidth), (float)(this.regionY[index] + this.labelHeight));
            // Shifting map_text up by labelHeight * index brings row index into the clip, so each
            // region shows its own label.
            canvas.drawBitmap(ResourceCache.loadBitmap("map_text"), (float)this.regionX[index], (float)(this.regionY[index] - this.labelHeight * index), paint);
            canvas.restore();
        }

        canvas.save();
        canvas.clipRect(35.0F, 388.0F, (float)(35 + this.labelWidth), (float)(388 + this.labelHeight));
        canvas.drawBitmap(ResourceCache.loadBitmap("map_text"), 35.0F, (float)(388 - this.currentIndex * this.labelHeight), paint);
        canvas.restore();
        drawAnimatedTile(canvas, this.regionX[this.selectedIndex] + 30, this.regionY[this.selectedIndex] - 10);
        canvas.save();
        canvas.clipRect(30.0F, 425.0F, 300.0F, 470.0F);
        if(this.textPanel != null) {
            this.textPanel.draw(canvas, 48, this.textStartY, this.textScrollY);
        }

        canvas.restore();
    }

    /**
     * Fits the node bounding box into screenWidth by viewHeight: scale is the smaller of width /
     * columns and height / rows, capped at 32. Example: x from 2 to 9 and y from 1 to 6 give 8
     * columns and 6 rows; with a 320 width and a 400 height that is min(40, 66) = 40, capped to
     * 32, and offsetX = 160 - 32 * 8 / 2 = 32. Returns false and uses defaultScale when the fit is
     * under 5.
     */
    private boolean computeScale() {
        // Start values of 100 and 0 are beaten by any node, since loadMapData stores each
        // coordinate as one hex digit, 0 to 15.
        this.minX = 100;
        this.maxX = 0;
        this.minY = 100;
        this.maxY = 0;

        int columns;
        for(int index = 0; index < this.nodeCount; ++index) {
            if(this.minX > this.nodeData[index * 6]) {
                this.minX = this.nodeData[index * 6];
            }

            if(this.maxX < this.nodeData[index * 6]) {
                this.maxX = this.nodeData[index * 6];
            }

            if(this.minY > this.nodeData[index * 6 + 1]) {
                this.minY = this.nodeData[index * 6 + 1];
            }

            if(this.maxY < this.nodeData[index * 6 + 1]) {
                this.maxY = this.nodeData[index * 6 + 1];
            }
        }

        columns = this.maxX - this.minX + 1;
        int rows = this.maxY - this.minY + 1;
        this.scale = GameView.screenWidth / columns;
        if(this.scale > this.viewHeight / rows) {
            this.scale = this.viewHeight / rows;
        }

        this.scale = this.scale > 32?32:this.scale;
        // With no nodes, columns is 0 - 100 + 1 = -99 and scale goes negative, so this branch also
        // covers an empty map; the offsets then keep their earlier values.
        if(this.scale < 5) {
            this.scale = this.defaultScale;
            return false;
        } else {
            this.offsetX = GameView.screenWidth / 2 - this.scale * columns / 2;
            this.offsetY = (GameView.screenHeight - GameView.fontHeight) / 2 - this.scale * rows / 2;
            return true;
        }
    }

    @Override
    public final void tick() {
    }

    @Override
    public final void render(Canvas canvas, Paint paint) {
        if(this.viewMode == 0) {
            canvas.drawBitmap(ResourceCache.loadBitmap("map_area"), 0.0F, 0.0F, paint);
            paint.setColor(-1);

            int index;
            int x;
            int y;
            int endX;
            int endY;
            int markerY;
            int nodeX;
            int nodeY;
            // Segments are drawn first so node squares and icons cover their ends; each end is
            // moved scale / 3 into its node's square, which is 3/4 scale wide.
            for(index = 0; index < this.segmentData.length / 4; ++index) {
                x = this.offsetX + this.scale * (this.segmentData[index * 4] - this.minX) + this.scale / 3;
                y = this.offsetY + this.scale * (this.segmentData[index * 4 + 1] - this.minY) + this.scale / 3;
                endX = this.offsetX + this.scale * (this.segmentData[index * 4 + 2] - this.minX) + this.scale / 3;
                endY = this.offsetY + this.scale * (this.segmentData[index * 4 + 3] - this.minY) + this.scale / 3;
                paint.setColor(-1);
                canvas.drawLine((float)x, (float)y, (float)endX, (float)endY, paint);
            }

            for(index = 0; index < this.nodeCount; ++index) {
                x = this.offsetX + this.scale * (this.nodeData[index * 6] - this.minX);
                y = this.offsetY + this.scale * (this.nodeData[index * 6 + 1] - this.minY);
                if(this.iconIndex == null || this.iconIndex[index] == -1) {
                    // The 4 bit of a node's flags byte overrides its color byte with the same
                    // value as colors[5].
                    if((this.nodeData[index * 6 + 3] & 4) > 0) {
                        paint.setColor(-4144960);
                    } else {
                        paint.setColor(this.colors[this.nodeData[index * 6 + 2] & 15]);
                    }

                    // Fill, then outline the same rectangle; the style goes back to FILL because
                    // the paint is shared with the rest of the drawing.
                    canvas.drawRect(new Rect(x, y, x + this.scale * 3 / 4, y + this.scale * 3 / 4), paint);
                    paint.setColor(-16777216);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(new Rect(x, y, x + this.scale * 3 / 4, y + this.scale * 3 / 4), paint);
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    endX = this.iconIndex[index];
                    Bitmap icons = ResourceCache.loadBitmap("cityIcon");
                    canvas.save();
                    // Each icon is a 22-by-22 cell of cityIcon; clipping to one cell and shifting
                    // the sheet selects it.
                    canvas.clipRect(x, y, x + 22, y + 22);
                    // Icons 0-9 are on the first row of the sheet, 10 and up on the second.
                    if(endX < 10) {
                        canvas.drawBitmap(icons, (float)(x - endX * 22), (float)y, paint);
                    } else {
                        canvas.drawBitmap(icons, (float)(x - (endX - 10) * 22), (float)(y - 22), paint);
                    }

                    canvas.restore();
                }

                // Nodes with the 1 bit in their flags get marker frame 1 at the centre of their
                // square.
                if((this.nodeData[index * 6 + 3] & 1) > 0) {
                    drawStatusIcon(canvas, x + this.scale / 2, y + this.scale / 2, 1, paint);
                }
            }

            // The cursor sprite has two 25-by-27 frames side by side that alternate with
            // GameView.ticks, placed 2 pixels up and left of the node's corner.
            nodeX = this.offsetX + this.scale * (this.nodeData[this.cursorIndex * 6] - this.minX);
            nodeY = this.offsetY + this.scale * (this.nodeData[this.cursorIndex * 6 + 1] - this.minY);
            index = nodeX - 2;
            x = nodeY - 2;
            Bitmap cursor = ResourceCache.loadBitmap("map_curson");
            canvas.save();
            canvas.clipRect((float)index, (float)x, (float)(index + 25), (float)(x + 27));
            canvas.drawBitmap(cursor, (float)(index - GameView.ticks % 2 * 25), (float)x, paint);
            canvas.restore();
            // The start node gets the animated tile and the target node marker frame 2, each
            // placed relative to the centre of its square.
            if(this.startNodeIndex >= 0) {
                y = this.offsetX + this.scale * (this.nodeData[this.startNodeIndex * 6] - this.minX);
                endX = this.offsetY + this.scale * (this.nodeData[this.startNodeIndex * 6 + 1] - this.minY);
                drawAnimatedTile(canvas, y + this.scale / 4 + 12, endX + this.scale / 2);
            }

            if(this.targetNodeIndex >= 0) {
                endY = this.offsetX + this.scale * (this.nodeData[this.targetNodeIndex * 6] - this.minX);
                markerY = this.offsetY + this.scale * (this.nodeData[this.targetNodeIndex * 6 + 1] - this.minY);
                drawStatusIcon(canvas, endY + this.scale / 2 - 12, markerY + this.scale / 2 - 8, 2, paint);
            }

            // Marker frame 4 at a fixed spot, then the area's name label picked from map_text by
            // areaIndex.
            drawStatusIcon(canvas, 268, 92, 4, paint);
            canvas.save();
            canvas.clipRect(210.0F, 56.0F, (float)(210 + this.labelWidth), (float)(56 + this.labelHeight));
            canvas.drawBitmap(ResourceCache.loadBitmap("map_text"), 210.0F, (float)(56 - this.areaIndex * this.labelHeight), paint);
            canvas.restore();
            canvas.save();
            // The panel clip is 270 by 45 pixels from (30, 425); text scrolled outside it is cut
            // off.
            canvas.clipRect(30.0F, 425.0F, 300.0F, 470.0F);
            if(this.textPanel != null) {
                this.textPanel.draw(canvas, 48, this.textStartY, this.textScrollY);
            }

            canvas.restore();
        } else if(this.viewMode == 1) {
            this.drawWorldMap(canvas, paint);
        }

        paint.setTextSize(16.0F);
    }

    /**
     * Handles touch input for both views; each handled tap clears the touch and returns, so one
     * touch causes one action, checked in the order close button, area label, then nodes or
     * regions, then panel scrolling.
     */
    @Override
    public final void reset() {
        int index;
        if(this.viewMode == 0) {
            // The 40-pixel square at the top right closes the screen.
            if(TouchInput.isTapped(280.0F, 0.0F, 40.0F, 40.0F)) {
                ScreenBase.pop(this);
                TouchInput.clearTouch();
                return;
            }

            // A tap on the area label at the top left opens the world view on the current area;
            // for the unknown index 19 it only queues a message to pendingLines.
            if(TouchInput.isTapped(0.0F, 0.0F, 120.0F, 50.0F)) {
                if(this.areaIndex >= 0 && this.areaIndex <= 18) {
                    this.viewMode = 1;
                    this.selectedIndex = this.areaIndex;
                    this.currentIndex = this.selectedIndex;
                    this.textPanel = new RichTextLine();
                    this.textPanel = RichTextLine.parseLines(this.regionDescriptions[this.selectedIndex], this.regionDescriptions[this.selectedIndex].length(), 260, 14);
                    // Scrolling restarts at the top whenever the panel text changes.
                    this.textScrollY = 425;
                } else {
                    GameView.pendingLines.addElement("<pmg>一股强大的魔法屏障阻断了你的脚步");
                }

                TouchInput.clearTouch();
                return;
            }

            for(index = 0; index < this.nodeCount; ++index) {
                // Each node accepts taps in a 32-by-32 box starting 7 pixels up and left of its
                // square.
                if(TouchInput.isTapped((float)(this.offsetX + this.scale * (this.nodeData[index * 6] - this.minX) - 7), (float)(this.offsetY + this.scale * (this.nodeData[index * 6 + 1] - this.minY) - 7), 32.0F, 32.0F)) {
                    // A first tap moves the cursor and shows the node's text; a second tap on the
                    // same node tries to travel.
                    if(this.cursorIndex != index) {
                        this.cursorIndex = index;
                        this.textPanel = new RichTextLine();
                        this.textPanel = RichTextLine.parseLines(this.nodeNames[this.cursorIndex], this.nodeNames[this.cursorIndex].length(), 260, 14);
                        this.textScrollY = 425;
                    } else if(this.nodeData[this.cursorIndex * 6 + 3] == 5) {
                        GameView.pendingLines.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
                    } else {
                        // The id is big-endian from bytes 4 and 5, e.g. 0x01 and 0x2C give 300,
                        // sent as "map move <mapId> 300" before the screen closes.
                        int nodeId = (this.nodeData[this.cursorIndex * 6 + 5] & 255) + ((this.nodeData[this.cursorIndex * 6 + 4] & 255) << 8);
                        GameView.handleCommand("map move " + this.mapId + " " + nodeId);
                        ScreenBase.pop(this);
                    }

                    TouchInput.clearTouch();
                    return;
                }
            }
        }

        if(this.viewMode == 1) {
            if(TouchInput.isTapped(280.0F, 0.0F, 40.0F, 40.0F)) {
                ScreenBase.pop(this);
                TouchInput.clearTouch();
                return;
            }

            // As on the area map, a first tap on a label highlights that region and a second tap
            // on the highlighted region travels.
            for(index = 0; index < this.regionDescriptions.length; ++index) {
                if(TouchInput.isTapped((float)this.regionX[index], (float)this.regionY[index], (float)this.labelWidth, (float)this.labelHeight)) {
                    if(this.currentIndex != index) {
                        this.currentIndex = index;
                        this.textPanel = new RichTextLine();
                        this.textPanel = RichTextLine.parseLines(this.regionDescriptions[this.currentIndex], this.regionDescriptions[this.currentIndex].length(), 260, 14);
                        this.textScrollY = 425;
                    } else {
                        // Region index i travels as world id i + 101, so the first region sends
                        // 101.
                        GameView.handleCommand("map move world " + (this.currentIndex + 100 + 1));
                        ScreenBase.pop(this);
                    }

                    TouchInput.clearTouch();
                    return;
                }
            }
        }

        // Scroll the description panel when its text is taller than the visible area.
        if(TouchInput.isDraggedIn(20, 420, 280, 60) && this.textPanel.getTotalHeight() > 40.0F) {
            index = TouchInput.getSwipeUp();
            if(index > 0) {
                this.textScrollY -= index;
                // Example: with a 100-pixel text the lowest allowed value is 425 - (100 - 40) =
                // 365, which keeps the last 40 pixels in view.
                if((float)this.textScrollY < 425.0F - (this.textPanel.getTotalHeight() - 40.0F)) {
                    this.textScrollY = (int)(425.0F - (this.textPanel.getTotalHeight() - 40.0F));
                }

                TouchInput.clearTouch();
            } else {
                // Swiping down moves the text back, never past its start at 425.
                index = TouchInput.getSwipeDown();
                if(index > 0) {
                    this.textScrollY += index;
                    if(this.textScrollY > 425) {
                        this.textScrollY = 425;
                    }

                    TouchInput.clearTouch();
                }
            }
        }

    }

    public final boolean loadMapData(String message) {
        // viewHeight and defaultScale must be set here because computeScale reads them below.
        this.viewHeight = GameView.screenHeight - GameView.fontHeight - 12;
        this.defaultScale = GameView.fontHeight * 8 / 3;

        String body;
        try {
            boolean inline;
            if(message.charAt(0) == '\u0015') {
                body = message.substring(1);
                inline = true;
            } else {
                body = message;
                inline = false;
            }

            int offset = body.indexOf("\u0016");
            String layout = body.substring(0, offset);
            body = body.substring(offset + 1);
            int position = layout.indexOf("\u0017");
            // Without the inline marker the layout is either "key\u0017layout" to cache, or a key of a cached layout.
            if(!inline) {
                if(position >= 0) {
                    // With 20 or more entries cached, evict is called with the current tick before
                    // the new layout is stored under its key.
                    if(GameView.cache.size() >= 20) {
                        GameView.cache.evict(GameView.ticks);
                    }

                    ObjectHashtable cache = GameView.cache;
                    String key = layout.substring(0, position);
                    layout = layout.substring(position + 1);
                    cache.put(key, layout);
                } else {
                    String cached = (String)GameView.cache.get(layout);
                    if(!GameView.cache.containsKey(layout)) {
                        // An unknown key issues "mps e <key>" and returns false, leaving the
                        // previous map data in place.
                        GameView.handleCommand("mps e " + layout);
                        return false;
                    }

                    layout = cached;
                }
            }

            // The layout holds four "|"-separated fields: region name, node list, segment list and
            // icon list.
            Tokenizer tokenizer = new Tokenizer(layout, 0, "|");
            String regionName = tokenizer.nextToken();
            String nodeList = tokenizer.nextToken();
            String segmentList = tokenizer.nextToken();
            String iconList = tokenizer.nextToken();
            tokenizer = new Tokenizer(body, 0, "|");
            int startId = Integer.parseInt(tokenizer.nextToken());
            int targetId = Integer.parseInt(tokenizer.nextToken());
            this.mapId = tokenizer.nextToken();
            this.areaIndex = this.findRegionIndex(regionName);
            tokenizer = new Tokenizer(nodeList, 0, ",");
            // The node list starts with the node count in hex; nodeData and nodeNames are sized
            // from it, so surplus node tokens throw and the method returns false.
            this.nodeCount = Integer.parseInt(tokenizer.nextToken(), 16);
            this.nodeData = new byte[this.nodeCount * 6];
            this.segmentData = new byte[segmentList.length()];
            this.nodeNames = new String[this.nodeCount];
            offset = 0;

            String token;
            while(true) {
                // Each node token has four single hex digits for x, y, color and flags, two hex
                // pairs for the id bytes, then an optional "$" and text; e.g. "3A12012C" gives x
                // 3, y 10, color 1, flags 2 and id 300.
                token = tokenizer.nextToken();
                if(token == null) {
                    break;
                }

                for(position = 0; position < 4; ++position) {
                    this.nodeData[offset + position] = (byte)Integer.parseInt(String.valueOf(token.charAt(position)), 16);
                }

                this.nodeData[offset + 4] = (byte)Integer.parseInt(token.substring(4, 6), 16);
                this.nodeData[offset + 5] = (byte)Integer.parseInt(token.substring(6, 8), 16);
                int nodeId = (this.nodeData[offset + 5] & 255) + ((this.nodeData[offset + 4] & 255) << 8);
                // An id of 65535 never matches, so it leaves the start or target index at -1.
                if(nodeId == startId && startId != 65535) {
                    this.startNodeIndex = offset / 6;
                }

                if(nodeId == targetId && targetId != 65535) {
                    this.targetNodeIndex = offset / 6;
                }

                position = token.indexOf("$");
                String info;
                if(position != -1) {
                    info = token.substring(position + 1);
                } else {
                    info = "没有相关信息";
                }

                this.nodeNames[offset / 6] = info;
                offset += 6;
            }

            // The cursor starts on the target, else the start, else the middle node, e.g. index 3
            // of 7.
            if(this.targetNodeIndex != -1) {
                this.cursorIndex = this.targetNodeIndex;
            } else if(this.startNodeIndex != -1) {
                this.cursorIndex = this.startNodeIndex;
            } else {
                this.cursorIndex = this.nodeCount / 2;
            }

            this.textPanel = new RichTextLine();
            this.textPanel = RichTextLine.parseLines(this.nodeNames[this.cursorIndex], this.nodeNames[this.cursorIndex].length(), 260, 14);

            // Every character of the segment list is one hex digit; render reads them four at a
            // time and ignores any leftover.
            for(position = 0; position < segmentList.length(); ++position) {
                this.segmentData[position] = (byte)Integer.parseInt(String.valueOf(segmentList.charAt(position)), 16);
            }

            this.computeScale();
            if(iconList != null && !"".equals(iconList)) {
                // Icon tokens are split on "&" and trimmed; a blank token gives -1, otherwise the
                // text after the first two characters is a decimal icon number. Nodes past the
                // last token keep the int default 0 and show icon 0.
                tokenizer = new Tokenizer(iconList, 0, "&");
                this.iconIndex = new int[this.nodeCount];

                for(offset = 0; (token = tokenizer.nextToken()) != null; ++offset) {
                    this.iconIndex[offset] = -1;
                    token = token.trim();
                    if(token.length() > 0) {
                        this.iconIndex[offset] = Integer.parseInt(token.substring(2));
                    }
                }

                return true;
            } else {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
