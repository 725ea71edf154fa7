/*
 * Draws a tab bar along the bottom of the screen, built from a comma-separated string in which
 * each entry holds a label and a command value split by character 27. setEntries lays out
 * equal-width tabs across the screen and sets the widget bounds to the 65-pixel bar; it must run
 * before draw or handleTouch. An empty string disables the bar, so draw and handleTouch then do
 * nothing. draw paints each tab from two halves of a normal or selected label bitmap, then a
 * separator and the label text, and finally the table bitmap. A tap inside a tab selects it and
 * sends its value to GameView.handleCommand.
 */
package HH.com.widget;

import HH.com.main.GameView;
import HH.com.util.ResourceCache;
import HH.com.util.TextRenderer;
import HH.com.util.Tokenizer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.json.JSONException;
import org.json.JSONObject;

public final class TabBar extends Widget {
    /**
     * Set only by setEntries when given an empty string; nothing in this class clears it.
     */
    private boolean disabled;
    
    private String[] labels;
    private String[] values;
    private String[] rawEntries;
    
    /**
     * setEntries sets it to -1, so no tab is highlighted until the first tap.
     */
    private int selectedIndex;
    private int itemCount;
    private int itemWidth;
    private int itemHeight;
    private int textSize;
    
    private Bitmap tableBitmap;
    private Bitmap labelNormalBitmap;
    private Bitmap labelSelectedBitmap;
    private Bitmap spaceBitmap;
    
    private int barX;
    private int barY;
    private int startX;
    private int spaceX;
    private int spaceY;
    private int itemTop;
    
    // Layout constants
    private final int barHeight = 65;
    /**
     * The right half of a tab places the label bitmap so its pixel 310 falls on the tab's right
     * edge, which stretches the bitmap to itemWidth.
     */
    private final int halfOffset = 310;
    private final int rowHeight = 31;
    private final int gap = 8;

    public TabBar() {
    }
    
    /**
     * Reads only the name; all geometry comes from setEntries.
     */
    public Widget loadFromJson(JSONObject config) {
        try {
            if (config.has("name")) {
                this.name = config.getString("name");
            }
        } catch (JSONException e) {
            // Ignore
        }
        
        return this;
    }
    
    @Override
    public void onChildClick(Widget child) {
    }
    
    @Override
    public void draw(Canvas g, Paint paint) {
        if (disabled) {
            return;
        }
        
        // The text size depends on the tab count and is set back to 16 at the end of draw.
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        
        int lineHeight = GameView.fontHeight(textSize);
        
        for (int i = 0; i < labels.length; i++) {
            if (i == selectedIndex) {
                g.save();
                // Tab i starts at startX + (itemWidth + gap) * i. For example on a 480-wide screen
                // with 4 tabs, itemWidth is 111 and tab 2 starts at 5 + 119 * 2 = 243. The left
                // half shows the bitmap from its left edge.
                g.clipRect(startX + (itemWidth + gap) * i, itemTop,
                          startX + (itemWidth + gap) * i + itemWidth / 2, itemTop + itemHeight);
                g.drawBitmap(labelSelectedBitmap, startX + (itemWidth + gap) * i, itemTop, paint);
                g.restore();
                
                g.save();
                g.clipRect(startX + (itemWidth + gap) * i + itemWidth / 2, itemTop,
                          startX + (itemWidth + gap) * i + itemWidth, itemTop + itemHeight);
                g.drawBitmap(labelSelectedBitmap, startX + (itemWidth + gap) * i + itemWidth - halfOffset, 
                           itemTop, paint);
                g.restore();
            } else {
                g.save();
                g.clipRect(startX + (itemWidth + gap) * i, itemTop,
                          startX + (itemWidth + gap) * i + itemWidth / 2, itemTop + itemHeight);
                g.drawBitmap(labelNormalBitmap, startX + (itemWidth + gap) * i, itemTop, paint);
                g.restore();
                
                g.save();
                g.clipRect(startX + (itemWidth + gap) * i + itemWidth / 2, itemTop,
                          startX + (itemWidth + gap) * i + itemWidth, itemTop + itemHeight);
                g.drawBitmap(labelNormalBitmap, startX + (itemWidth + gap) * i + itemWidth - halfOffset, 
                           itemTop, paint);
                g.restore();
            }
            
            // A separator is drawn at the right edge of every tab, including the last.
            g.drawBitmap(spaceBitmap, spaceX + (itemWidth + gap) * i, spaceY, paint);
            
            // Labels of 4 or more characters on bars with 5 or more tabs are split at length / 2
            // over two lines, e.g. 5 characters give 2 and 3. The lines sit half a line above and
            // below the centre, moved up 4.
            if (labels[i].length() >= 4 && itemCount >= 5) {
                String firstHalf = labels[i].substring(0, labels[i].length() / 2);
                TextRenderer.drawText(g, paint, firstHalf,
                        (int) (startX + (itemWidth - GameView.measureText(firstHalf)) / 2.0f + (itemWidth + gap) * i),
                        itemTop + (itemHeight - lineHeight) / 2 - lineHeight / 2 - 4,
                        '3', Color.WHITE, Color.BLACK, 20);

                String secondHalf = labels[i].substring(labels[i].length() / 2);
                TextRenderer.drawText(g, paint, secondHalf,
                        (int) (startX + (itemWidth - GameView.measureText(secondHalf)) / 2.0f + (itemWidth + gap) * i),
                        itemTop + (itemHeight - lineHeight) / 2 + lineHeight / 2 - 4,
                        '3', Color.WHITE, Color.BLACK, 20);
            } else {
                TextRenderer.drawText(g, paint, labels[i],
                        (int) (startX + (itemWidth - GameView.measureText(labels[i])) / 2.0f + (itemWidth + gap) * i),
                        itemTop + (itemHeight - lineHeight) / 2,
                        '3', Color.WHITE, Color.BLACK, 20);
            }
        }

        // Drawn after the tabs, so it covers them wherever the two overlap.
        g.drawBitmap(tableBitmap, barX, barY, paint);
        paint.setTextSize(16);
    }

    public void setEntries(String entries) {
        if (entries.length() > 0) {
            rawEntries = Tokenizer.split(entries, ",");
            labels = new String[rawEntries.length];
            values = new String[rawEntries.length];
            
            for (int i = 0; i < rawEntries.length; i++) {
                // An entry without character 27 gives -1 here, and the substring call then throws.
                int separatorIdx = rawEntries[i].indexOf(27);
                labels[i] = rawEntries[i].substring(0, separatorIdx);
                values[i] = rawEntries[i].substring(separatorIdx + 1);
            }
            
            tableBitmap = ResourceCache.loadBitmap("bot_table");
            labelNormalBitmap = ResourceCache.loadBitmap("bot_label_n");
            labelSelectedBitmap = ResourceCache.loadBitmap("bot_label_y");
            spaceBitmap = ResourceCache.loadBitmap("bot_space");
            
            selectedIndex = -1;
            barX = 0;
            barY = GameView.screenHeight - barHeight;
            startX = 5;
            itemTop = barY + 31;
            itemCount = labels.length;
            // The screen width minus 5 pixels each side and 8 between tabs is divided evenly. For
            // example 480 wide with 4 tabs gives (480 - 10 - 24) / 4 = 111.
            itemWidth = (GameView.screenWidth - startX * 2 - (itemCount - 1) * gap) / itemCount;
            itemHeight = rowHeight;
            spaceX = startX + itemWidth;
            spaceY = barY + 28;
            
            // Text is 14 for up to 2 tabs, 13 for up to 4 and 11 beyond that.
            if (itemCount <= 2) {
                textSize = 14;
            } else if (itemCount <= 4) {
                textSize = 13;
            } else {
                textSize = 11;
            }
            
            x = barX;
            y = barY;
            // containsPoint uses these bounds, so touches outside the screen-wide, 65-high bar are
            // ignored before any per-tab test.
            width = GameView.screenWidth;
            height = barHeight;
        } else {
            disabled = true;
        }
    }

    @Override
    public boolean handleTouch(int touchX, int touchY, int endX, int endY, int action) {
        if (disabled) {
            return false;
        }
        
        if (containsPoint(touchX, touchY)) {
            // Tab edges count as hits, and taps in the 8-pixel gaps match no tab and return false.
            for (int i = 0; i < labels.length; i++) {
                int startItemX = startX + (itemWidth + gap) * i;
                int startItemY = itemTop;
                
                if (touchX >= startItemX && touchX <= startItemX + itemWidth &&
                    touchY >= startItemY && touchY <= startItemY + itemHeight) {
                    selectedIndex = i;
                    GameView.handleCommand(values[i]);
                    return true;
                }
            }
        }
        return false;
    }
}
