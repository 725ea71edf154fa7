/*
 * Implements a 270 by 135 keypad that builds a non-negative number from digit taps. Its twelve
 * ImageButton children sit in two rows of six under an InfoPanel that shows the value.
 * loadFromJson creates and places the children, so it must run before draw or handleTouch. Touches
 * go to the buttons through touchChildren, and each button calls back onChildClick, which updates
 * number and the display. draw paints the children, then overlays each key's 20 by 18 glyph cut
 * from the "comnum" strip.
 */
package HH.com.widget;

import HH.com.util.ResourceCache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.json.JSONException;
import org.json.JSONObject;

public final class NumberPad extends Widget {
    private ImageButton[] buttons;
    private InfoPanel display;
    
    /**
     * Starts at 0; only onChildClick changes it in this class.
     */
    public long number;

    public NumberPad() {
        buttons = new ImageButton[12];
    }
    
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
            
            for (int i = 0; i < buttons.length; i++) {
                buttons[i] = new ImageButton();
                // Keys are laid out six per row, 45 apart, starting 42 below y so the 45-high
                // display fits above. For example i = 7 gives column 1, row 1: x + 45, y + 87.
                int buttonX = x + (i % 6) * 45;
                int buttonY = y + 42 + (i / 6) * 45;
                
                // The child config is written as a JSON string with unquoted keys and values,
                // which org.json's lenient parser accepts.
                JSONObject buttonConfig = new JSONObject(
                    "{type:ComImgButton,x:" + buttonX + ",y:" + buttonY + 
                    ",width:45,height:45,name:cib,show:0}"
                );
                buttons[i].loadFromJson(buttonConfig);
                
                addChild(buttons[i]);
            }
            
            display = new InfoPanel();
            JSONObject panelConfig = new JSONObject(
                "{type:ComLabel,x:" + (x - 2) + ",y:" + y + 
                ",width:285,height:45,name:label,style:3}"
            );
            display.parseAttributes(panelConfig);
            display.setText("0");
            addChild(display);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        this.width = 270;
        this.height = 135;
        return this;
    }
    
    @Override
    public void onChildClick(Widget child) {
        // Buttons 0 to 8 append digits 1 to 9, button 9 appends 0, button 10 clears the number and
        // button 11 drops the last digit, e.g. 12 becomes 1. Digits are appended only while number
        // is at most 100000000, so 123456789 takes no more digits while 100000000 can still grow
        // to 10 digits.
        for (int i = 0; i < buttons.length; i++) {
            if (child == buttons[i]) {
                if (number <= 100000000L) {
                    if (i >= 0 && i <= 8) {
                        number = number * 10 + i + 1;
                    } else if (i == 9) {
                        number = number * 10 + 0;
                    }
                }
                
                if (i == 10) {
                    number = 0L;
                } else if (i == 11) {
                    number = number / 10L;
                }
                
                display.setText(number + "");
                break;
            }
        }
    }
    
    @Override
    public void draw(Canvas g, Paint paint) {
        for (int i = 0; i < children.size(); i++) {
            Widget child = (Widget) children.elementAt(i);
            child.draw(g, paint);
        }
        
        Bitmap bitmap = ResourceCache.loadBitmap("comnum");
        
        for (int i = 0; i < buttons.length; i++) {
            // Each glyph sits 12 right and 14 down inside its key, and glyph i is the 20-pixel
            // column at i * 20 in the strip, e.g. key 3 shifts the strip 60 pixels left.
            int buttonX = x + (i % 6) * 45 + 12;
            int buttonY = y + 42 + (i / 6) * 45 + 14;
            
            g.save();
            g.clipRect(buttonX, buttonY, buttonX + 20, buttonY + 18);
            g.drawBitmap(bitmap, buttonX - i * 20, buttonY, paint);
            g.restore();
        }
    }
    
    @Override
    public boolean handleTouch(int touchX, int touchY, int endX, int endY, int action) {
        // Returns false whatever the children did with the touch.
        touchChildren(touchX, touchY, endX, endY, action);
        return false;
    }
}
