/*
 * Draws a framed panel that shows an animated sprite above a three-frame background strip, and
 * passes taps inside it to its parent. loadFromJson sets position, size, style and action id.
 * setFrames parses the frame list and loads the sprite named by its first entry, which draw then
 * animates from the shared GameView.ticks counter. If the sprite is not loaded when draw runs,
 * that call loads it and the next call draws it. markSelected turns on a badge at the bottom
 * centre, which is drawn for every style except 4.
 */
package HH.com.widget;

import HH.com.main.GameView;
import HH.com.map.TileFrames;
import HH.com.util.IconDrawer;
import HH.com.util.ResourceCache;
import HH.com.util.TextRenderer;
import HH.com.util.Tokenizer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.json.JSONException;
import org.json.JSONObject;

public final class FramePanel extends Widget {
    /**
     * Picks the frame in draw: 0 and 3 draw a plain panel and 1 uses drawPanel. Styles 0 to 3 and
     * any other value except 4 get the header bar and badge, while 4 skips the frame, header bar
     * and badge and draws only the sprite.
     */
    private int style;
    private int actionId;
    private TileFrames image;
    private int[] frames;
    private Bitmap backgroundBitmap;
    private Bitmap selectedBadge;
    /**
     * Starts at -1; markSelected sets it to 1 and nothing in this class sets it back.
     */
    private int selectState;

    public FramePanel() {
        frames = null;
        backgroundBitmap = ResourceCache.loadBitmap("equipbg1");
        selectedBadge = ResourceCache.loadBitmap("sptbuttonzi");
        selectState = -1;
    }
    
    /**
     * A missing key leaves its field as it was, except width and height, which fall back to 140. A
     * JSONException returns null instead of this, so callers get no widget on malformed config.
     */
    public Widget loadFromJson(JSONObject config) {
        try {
            if (config.has("name")) {
                this.name = config.getString("name");
            }
            
            if (config.has("x")) {
                this.x = config.getInt("x");
            }
            
            if (config.has("y")) {
                this.y = config.getInt("y");
            }
            
            if (config.has("width")) {
                this.width = config.getInt("width");
            } else {
                this.width = 140;
            }
            
            if (config.has("style")) {
                this.style = config.getInt("style");
            }
            
            if (config.has("height")) {
                this.height = config.getInt("height");
            } else {
                this.height = 140;
            }
            
            if (config.has("actionid")) {
                this.actionId = config.getInt("actionid");
            }
            
        } catch (JSONException e) {
            return null;
        }
        
        return this;
    }
    
    public void markSelected() {
        this.selectState = 1;
    }
    
    @Override
    public void onChildClick(Widget child) {
    }
    
    @Override
    public void draw(Canvas g, Paint paint) {
        if (style != 4) {
            if (style == 0) {
                IconDrawer.drawPlainPanel(g, paint, x, y, width, height, "rect2");
            } else if (style == 1) {
                IconDrawer.drawPanel(g, paint, x, y, width, height, "rect");
            } else if (style == 3) {
                IconDrawer.drawPlainPanel(g, paint, x, y, width, height, "");
            }
            
            TextRenderer.drawHeaderBar(g, paint, x + 8, y - 4, width - 16);
            
            if (selectState == 1) {
                g.drawBitmap(selectedBadge,
                            x + (width - selectedBadge.getWidth()) / 2,
                            y + height - selectedBadge.getHeight() - 5, paint);
            }
        }
        
        if (image != null) {
            // The clip below is 85 wide, and this centres a window one third of the bitmap's
            // width. For example width 140 and a 255-wide bitmap give (140 - 85) / 2 = 27. offsetY
            // centres the sprite's originY inside the height, then lifts the background by half
            // its height, e.g. height 140, originY 60, background 40 high: 40 + 60 - 20 = 80.
            int offsetX = (width - backgroundBitmap.getWidth() / 3) / 2;
            int offsetY = (height - image.originY) / 2 + image.originY - backgroundBitmap.getHeight() / 2;
            
            // The 85 by 35 clip, with the bitmap shifted left by ticks % 3 * 85, shows one frame
            // at a time and steps through frames 0, 1 and 2. For example ticks 7 gives a shift of
            // 85, which is frame 1.
            g.save();
            g.clipRect(x + offsetX, y + offsetY, x + offsetX + 85, y + offsetY + 35);
            g.drawBitmap(backgroundBitmap,
                        offsetX + x - GameView.ticks % 3 * 85,
                        y + offsetY, paint);
            g.restore();
            
            // With integer division this lands close to x + width / 2, e.g. width 140, originX 50:
            // 45 + 25 = 70. The y is 15 below the background top, and actionId and ticks pick the
            // animation and its frame.
            image.draw(g, frames,
                      x + (width - image.originX) / 2 + image.originX / 2,
                      offsetY + y + 15, actionId, GameView.ticks);
        } else {
            // Needs frames already set through setFrames; nothing is drawn for the sprite on this
            // call.
            image = ResourceCache.loadSpt(frames[0]);
        }
    }
    
    /**
     * For example "12,3" gives frames {12, 3} and loads sprite 12; the whole array is later passed
     * to image.draw.
     */
    public void setFrames(String frameList) {
        frames = Tokenizer.splitInts(frameList, ",");
        image = ResourceCache.loadSpt(frames[0]);
    }

    @Override
    public boolean handleTouch(int touchX, int touchY, int endX, int endY, int action) {
        // A tap inside the bounds is reported to the parent and consumed by returning true.
        if (containsPoint(touchX, touchY)) {
            parent.onChildClick(this);
            return true;
        }
        return false;
    }
}
