/*
 * Draws a 45 by 45 button whose background is one 45-pixel band of a vertical strip image, with an
 * optional icon on top, and reports taps inside it to the parent. loadFromJson sets the position
 * and the fixed size. setIcon supplies the icon id and the band (page) from a string, and draw
 * reads both to pick the background and the icon.
 */
package HH.com.widget;

import HH.com.main.GameView;
import HH.com.util.IconDrawer;
import HH.com.util.ResourceCache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImageButton extends Widget {
    private final int iconWidth = 18;
    private final int iconHeight = 18;
    private final int buttonWidth = 45;
    private final int buttonHeight = 45;

    private Bitmap buttonBitmap;
    /**
     * Index of the 45-pixel band of the strip to show; 0 is the top band.
     */
    private int pageOffset = 0;
    
    private int iconId;
    private String showText;

    public ImageButton() {
        iconId = -1;
    }
    
    /**
     * Config width and height are ignored and the size is always 45 by 45. Unlike FramePanel, a
     * JSONException is only logged and this is still returned.
     */
    public Widget loadFromJson(JSONObject config) {
        try {
            if (config.has("name")) {
                this.name = config.getString("name");
            }
            
            if (config.has("show")) {
                this.showText = config.getString("show");
            }
            
            if (config.has("x")) {
                this.x = config.getInt("x");
            }
            
            if (config.has("y")) {
                this.y = config.getInt("y");
            }
            
            buttonBitmap = ResourceCache.loadBitmap("imgbtn");
            this.width = buttonWidth;
            this.height = buttonHeight;
            
        } catch (JSONException e) {
            GameView.logMessage("COMImgButton.init excetion is " + e.toString());
        }
        
        return this;
    }
    
    @Override
    public void onChildClick(Widget child) {
    }
    
    @Override
    public void draw(Canvas g, Paint paint) {
        // Icon ids of 174 and above draw the "blackbtn" bitmap instead of the strip, so pageOffset
        // has no effect for them.
        if (iconId >= 174) {
            Bitmap blackBitmap = ResourceCache.loadBitmap("blackbtn");
            g.drawBitmap(blackBitmap, x, y, null);
        } else {
            g.save();
            g.clipRect(x, y, x + buttonWidth, y + buttonHeight);
            // Moving the bitmap up by pageOffset * 45 puts that band in the clip, e.g. page 2
            // draws the strip 90 pixels higher and shows its rows 90 to 134.
            g.drawBitmap(buttonBitmap, x, y - pageOffset * buttonHeight, null);
            g.restore();
        }
        
        if (iconId != -1) {
             // The icon sits 13 pixels in from the corner, and the id passed on is iconId + 45,
             // e.g. icon 3 draws index 48.
             IconDrawer.drawIcon(g, x + 13, y + 13, iconId + 45);
        }
    }
    
    /**
     * The format is "id" or "id#page"; "id" alone is page 0. A non-numeric part throws. An iconId
     * of -1 means no icon is drawn.
     */
    public void setIcon(String iconData) {
        int hashIdx = iconData.indexOf("#");
        
        // For example "7#2" gives icon 7 on page 2, and "7" gives icon 7 on page 0.
        if (hashIdx != -1) {
            iconId = Integer.parseInt(iconData.substring(0, hashIdx));
            pageOffset = Integer.parseInt(iconData.substring(hashIdx + 1));
        } else {
            iconId = Integer.parseInt(iconData);
            pageOffset = 0;
        }
    }

    @Override
    public boolean handleTouch(int touchX, int touchY, int endX, int endY, int action) {
        // A tap inside the bounds is passed to the parent and consumed.
        if (containsPoint(touchX, touchY)) {
            parent.onChildClick(this);
            return true;
        }
        return false;
    }
}
