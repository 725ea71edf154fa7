/*
 * Draws a scrollable vertical list whose rows come from a string, each with a background, an
 * optional icon or sprite, and a label that slides sideways when it is too wide for the selected
 * row. setItems must run after loadFromJson and after the parent is set, because it reads
 * parent.text and parent.subtext and sizes the widget to the screen width and visibleCount rows of
 * 31 pixels. handleTouch turns swipes and button taps into a new scrollTargetY and turns row taps
 * into selectedIndex. draw moves scrollY 10 pixels per call toward that target before drawing. The
 * two side buttons either send the parent's commands or scroll, and each handled interaction calls
 * parent.onChildClick.
 */
package HH.com.widget;

import HH.com.main.GameView;
import HH.com.main.RichTextLine;
import HH.com.map.TileFrames;
import HH.com.util.IconDrawer;
import HH.com.util.ResourceCache;
import HH.com.util.TextRenderer;
import HH.com.util.TouchInput;
import HH.com.util.Tokenizer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.json.JSONException;
import org.json.JSONObject;

public final class ListBox extends Widget {
    /**
     * The row drawn with the "listy" background; row taps set it and reset() sets it back to 0.
     */
    public int selectedIndex;
    /**
     * Filled by setItems from the third '#' field of each item; this class does not read it.
     */
    public String[] itemActions;
    
    private int alignMode; // 0=left, 1=center
    private int iconMode; // 0=icons shown, 1=no icons
    /**
     * When itemCount exceeds visibleCount the list scrolls, and the lowest scrollY is y -
     * (itemCount - visibleCount) * 31.
     */
    private int itemCount;
    private int visibleCount;
    
    private boolean showDownArrow;
    private boolean showUpArrow;
    private boolean hasLeftText;
    private boolean hasRightText;
    
    /**
     * This is the screen y of row 0. It equals y at the top and drops as later rows scroll into
     * view.
     */
    private int scrollY; // Current scroll position
    private int scrollTargetY; // Target scroll position
    private int contentWidth = 262;
    
    private int[] itemIcons;
    private String[] itemTexts;
    private RichTextLine[] itemLabels;
    /**
     * The number after '&' in an icon field, 0 when there is none; it picks which 29-pixel band of
     * "listbtn" is shown behind the icon.
     */
    private int[] itemLevels;
    /**
     * True when the icon field starts with '.', and then the number is a sprite id drawn through
     * itemImages instead of IconDrawer.
     */
    private boolean[] itemIsImage;
    private TileFrames[] itemImages;
    
    private int textX; // X position for left-aligned text
    private int slideX; // X position for sliding text animation
    private int slideStartX; // Left edge of the text clip
    
    /**
     * Both buttons share rightButtonX as their x; the up button sits in the upper half of the list
     * and the down button in the lower half.
     */
    private int leftButtonX;
    private int rightButtonX;
    private int upButtonY;
    private int downButtonY;
    
    // Layout constants
    private final int rowHeight = 29;
    /**
     * One button tap scrolls 30 pixels, while rows sit 31 pixels apart.
     */
    private final int rowSpacing = 30;
    private final int buttonSize = 38;
    private final int itemPadding = 10;
    private final int borderWidth = 2;
    private int slideOffset = 272;
    /**
     * Height of the arrow region drawn and of each button's tap area.
     */
    private int buttonHeight = 62;

    public ListBox() {
        showDownArrow = false;
        showUpArrow = false;
        hasLeftText = false;
        hasRightText = false;
        selectedIndex = 0;
        
        alignMode = 0;
        iconMode = 0;
        textX = 40;
    }
    
    /**
     * A y value sets both scroll fields as well, so the list starts at the top. Width and height
     * are set later by setItems. A JSONException is printed and this is still returned.
     */
    public Widget loadFromJson(JSONObject config) {
        try {
            if (config.has("name")) {
                this.name = config.getString("name");
            }
            
            if (config.has("num")) {
                visibleCount = config.getInt("num");
            }
            
            if (config.has("x")) {
                this.x = config.getInt("x");
            }
            
            if (config.has("y")) {
                this.y = config.getInt("y");
                this.scrollY = this.y;
                this.scrollTargetY = this.y;
            }
            
            if (config.has("align")) {
                alignMode = config.getInt("align");
            }
            
            if (config.has("icon")) {
                iconMode = config.getInt("icon");
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return this;
    }
    
    /**
     * The button flags stay false until setItems runs again, since only setItems sets hasLeftText
     * and hasRightText.
     */
    public void reset() {
        showDownArrow = false;
        showUpArrow = false;
        hasLeftText = false;
        hasRightText = false;
        selectedIndex = 0;
        scrollY = y;
        scrollTargetY = y;
    }
    
    @Override
    public void onChildClick(Widget child) {
    }
    
    @Override
    public void draw(Canvas g, Paint paint) {
        // Everything below is clipped to the widget bounds; the matching restore is the last line
        // of draw.
        g.save();
        g.clipRect(x, y, x + width, y + height);
        
        // Steps of 10 are clamped so the target is hit exactly, e.g. from 100 toward 75: 90, 80,
        // then 70 is clamped to 75.
        if (scrollY != scrollTargetY) {
            if (scrollY > scrollTargetY) {
                scrollY -= 10;
                if (scrollY <= scrollTargetY) {
                    scrollY = scrollTargetY;
                }
            } else {
                scrollY += 10;
                if (scrollY >= scrollTargetY) {
                    scrollY = scrollTargetY;
                }
            }
        }
        
        // At the top only showUpArrow is set, which lets the lower button scroll on. At the bottom
        // limit only showDownArrow is set, which lets the upper button scroll back. Between the
        // two, both are set. With 8 items, 5 visible and y 100 the limit is 100 - 3 * 31 = 7. If
        // the list does not scroll, the flags keep whatever setItems or reset gave them.
        if (itemCount > visibleCount) {
            if (scrollY == y) {
                showDownArrow = false;
                showUpArrow = true;
            } else if (scrollY == y - (itemCount - visibleCount) * 31) {
                showDownArrow = true;
                showUpArrow = false;
            } else {
                showDownArrow = true;
                showUpArrow = true;
            }
        }
        
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(14);
        
        for (int i = 0; i < itemCount; i++) {
            Bitmap itemBg;
            if (selectedIndex == i) {
                itemBg = ResourceCache.loadBitmap("listy");
            } else {
                itemBg = ResourceCache.loadBitmap("listn");
            }
            
            // Rows span 300 pixels when no side button is needed; otherwise they span 262 so the
            // buttons fit at the right.
            if (!hasLeftText && !hasRightText && !showDownArrow && !showUpArrow) {
                contentWidth = 300;
            } else {
                contentWidth = 262;
            }
            
            g.save();
            // Each row is 29 high at scrollY + i * 31, which leaves a 2-pixel gap. The left half
            // of the row shows the bitmap from its left edge.
            g.clipRect(itemPadding, scrollY + i * 31, itemPadding + contentWidth / 2, 
                      scrollY + i * 31 + rowHeight);
            g.drawBitmap(itemBg, itemPadding, scrollY + i * 31, paint);
            g.restore();
            
            // The right half places the bitmap so its pixel 272 falls on the row's right edge,
            // stretching the background to contentWidth. For example with contentWidth 262 the
            // bitmap sits at x 0 and the clip 141 to 272 shows its pixels 141 to 271.
            g.save();
            g.clipRect(itemPadding + contentWidth / 2, scrollY + i * 31, 
                      itemPadding + contentWidth, scrollY + i * 31 + rowHeight);
            g.drawBitmap(itemBg, itemPadding + contentWidth - slideOffset, 
                        scrollY + i * 31, paint);
            g.restore();
            
            if (iconMode == 0) {
                g.save();
                g.clipRect(itemPadding, scrollY + i * 31, itemPadding + 30, 
                          scrollY + i * 31 + rowHeight);
                Bitmap btnImg = ResourceCache.loadBitmap("listbtn");
                // The band is chosen by the level, e.g. level 2 moves the bitmap up 58 pixels.
                g.drawBitmap(btnImg, itemPadding, scrollY + i * 31 - rowHeight * itemLevels[i], paint);
                g.restore();
            }
            
            if (iconMode == 0) {
                if (itemIcons[i] != -1) {
                    if (itemIsImage[i]) {
                        g.save();
                        g.clipRect(itemPadding, scrollY + i * 31, itemPadding + 30, 
                                  scrollY + i * 31 + rowHeight + 1);
                        // A sprite that is not loaded yet is loaded on this call and drawn from
                        // the next call on.
                        if (itemImages[i] != null) {
                            itemImages[i].draw(g, null, 25, 
                                             scrollY + i * 31 + rowHeight + 1, 
                                             0, GameView.ticks);
                        } else {
                            itemImages[i] = ResourceCache.loadSpt(itemIcons[i]);
                        }
                        g.restore();
                    } else {
                        // Same 45 offset on the icon id as in ImageButton, drawn 5 pixels inside
                        // the row.
                        IconDrawer.drawIcon(g, itemPadding + 5, 
                                           scrollY + i * 31 + 5, itemIcons[i] + 45);
                    }
                }
            }
            
            if (itemLabels[i] != null) {
                // A selected label whose width reaches contentWidth - 30 moves left 2 pixels per
                // call, and once slideX passes endX it jumps back to mid-row. For example
                // contentWidth 262 and label width 400 give endX = 10 - 138 = -128, so slideX runs
                // from 40 down past -128, then restarts at 141.
                if (i == selectedIndex && itemLabels[i].width >= contentWidth - 30) {
                    int endX = itemPadding - (itemLabels[i].width - contentWidth);
                    if (slideX >= endX) {
                        slideX -= 2;
                    } else {
                        slideX = itemPadding + contentWidth / 2;
                    }
                    
                    g.save();
                    // The clip starts at slideStartX so the text never covers the icon column, and
                    // it ends 5 pixels before the row's right edge.
                    g.clipRect(slideStartX, scrollY + i * 31, 
                              itemPadding + contentWidth - 5, scrollY + i * 31 + rowHeight);
                    itemLabels[i].draw(g, 48, slideX, scrollY + i * 31 + 2);
                } else {
                    g.save();
                    g.clipRect(slideStartX, scrollY + i * 31, 
                              itemPadding + contentWidth - 5, scrollY + i * 31 + rowHeight);
                    
                    if (alignMode == 0) {
                        itemLabels[i].draw(g, 48, textX, scrollY + i * 31 + 2);
                    } else {
                        // For example contentWidth 300 and a label 100 wide start at 10 + 100 =
                        // 110.
                        int centerX = itemPadding + (contentWidth - itemLabels[i].width) / 2;
                        itemLabels[i].draw(g, 48, centerX, scrollY + i * 31 + 2);
                    }
                }
                g.restore();
            }
        }
        
        paint.setTextSize(16);
        Bitmap arrowImg = ResourceCache.loadBitmap("list_arrow");
        
        if (arrowImg != null && (hasLeftText || hasRightText || showDownArrow || showUpArrow)) {
            // (ticks / 2) % 4 gives 0 to 3, changing every two ticks, so an active button bobs.
            // The upper button moves up and the lower button moves down, and only when that button
            // has something to do in handleTouch.
            int upperOffset = (hasLeftText || showDownArrow) ? (GameView.ticks / 2) % 4 : 0;
            int lowerOffset = (hasRightText || showUpArrow) ? (GameView.ticks / 2) % 4 : 0;
            
            g.drawBitmap(arrowImg, leftButtonX, lowerOffset + downButtonY, paint);
            // The upper button draws the 38 by 62 top-left region of the same bitmap through
            // drawRegion with mode 3, while the lower button draws the whole bitmap.
            TextRenderer.drawRegion(g, arrowImg, 0, 0, buttonSize, buttonHeight, 3, 
                                          rightButtonX, upButtonY - upperOffset, 20);
        }
        
        g.restore();
    }
    
    /**
     * Items are separated by '$' and each is "icon#text#action", where icon is "n", "n&level" or
     * ".n" for a sprite. For example "3&1#Sword#buy$.12#Shop#open" gives icon 3 with level 1, then
     * sprite 12. An item with fewer than three '#' fields makes the parts index throw, and a
     * non-numeric icon makes parseInt throw.
     */
    public void setItems(String itemData) {
        this.width = GameView.screenWidth;
        this.height = visibleCount * 31;
        
        // With 5 visible rows the height is 155 and each half is 77, so upButtonY = y + 7 and
        // downButtonY = y + 84.
        rightButtonX = width - buttonSize - 8;
        leftButtonX = rightButtonX;
        upButtonY = y + (height / 2 - buttonHeight) / 2;
        downButtonY = y + height / 2 + (height / 2 - buttonHeight) / 2;
        
        // Non-empty parent text or subtext makes the upper or lower button send that command.
        if (parent.text.length() > 0) {
            hasLeftText = true;
        }
        
        if (parent.subtext.length() > 0) {
            hasRightText = true;
        }
        
        String[] items = Tokenizer.split(itemData, "$");
        
        itemCount = items.length;
        itemIcons = new int[itemCount];
        itemLevels = new int[itemCount];
        itemIsImage = new boolean[itemCount];
        itemImages = new TileFrames[itemCount];
        itemTexts = new String[itemCount];
        itemLabels = new RichTextLine[itemCount];
        itemActions = new String[itemCount];
        
        if (itemCount > visibleCount) {
            showUpArrow = true;
        }
        
        for (int i = 0; i < itemCount; i++) {
            itemIcons[i] = -1;
            itemTexts[i] = new String();
            itemLabels[i] = new RichTextLine();
            
            String[] parts = Tokenizer.split(items[i], "#");
            
            if (parts[0].startsWith(".")) {
                itemIsImage[i] = true;
                itemIcons[i] = Integer.parseInt(parts[0].substring(1));
                itemImages[i] = ResourceCache.loadSpt(itemIcons[i]);
            } else {
                itemIsImage[i] = false;
                
                int ampIndex = parts[0].indexOf("&");
                if (ampIndex != -1) {
                    itemIcons[i] = Integer.parseInt(parts[0].substring(0, ampIndex));
                    itemLevels[i] = Integer.parseInt(parts[0].substring(ampIndex + 1));
                } else {
                    itemIcons[i] = Integer.parseInt(parts[0]);
                }
            }
            
            itemTexts[i] = parts[1];
            // The label width used later for sliding and centring comes from this layout.
            itemLabels[i].layoutText(itemTexts[i], 0, 100000, '0', 16);
            itemActions[i] = parts[2];
        }
        
        // Text starts at 40, past the 30-pixel icon column, or at 12 without icons. The slide
        // position also restarts here.
        if (iconMode == 0) {
            textX = 40;
            slideX = textX;
            slideStartX = textX;
        } else if (iconMode == 1) {
            textX = 12;
            slideX = textX;
            slideStartX = textX;
        }
    }

    @Override
    public boolean handleTouch(int touchX, int touchY, int endX, int endY, int action) {
        // Swipes count only when the list scrolls and the gesture lies within bounds. The target
        // is clamped to the limits, e.g. scrollY 100, y 100, limit 7 and an upward swipe of 200
        // gives -100, which is clamped to 7.
        if (containsPoints(touchX, touchY, endX, endY)) {
            if (itemCount > visibleCount) {
                int swipeDistance = TouchInput.getSwipeUp();
                if (swipeDistance > 0) {
                    scrollTargetY = scrollY - swipeDistance;
                    if (scrollTargetY < y - (itemCount - visibleCount) * 31) {
                        scrollTargetY = y - (itemCount - visibleCount) * 31;
                    }
                    parent.onChildClick(this);
                    return true;
                }
                
                swipeDistance = TouchInput.getSwipeDown();
                if (swipeDistance > 0) {
                    scrollTargetY = scrollY + swipeDistance;
                    if (scrollTargetY > y) {
                        scrollTargetY = y;
                    }
                    parent.onChildClick(this);
                    return true;
                }
            }
        }
        
        if (containsPoint(touchX, touchY)) {
            // The upper button sends parent.prefix + parent.text when there is text, and scrolls
            // back toward the top when showDownArrow is set. It returns true even if neither
            // applies.
            if (TouchInput.isTapped(rightButtonX, upButtonY, buttonSize, buttonHeight)) {
                if (hasLeftText) {
                    GameView.handleCommand(parent.prefix + parent.text);
                }
                
                if (showDownArrow) {
                    scrollTargetY = scrollY + rowSpacing;
                    if (scrollTargetY > y) {
                        scrollTargetY = y;
                    }
                    parent.onChildClick(this);
                }
                return true;
            }
            
            // The lower button does the same with subtext, and it scrolls toward the end when
            // showUpArrow is set.
            if (TouchInput.isTapped(leftButtonX, downButtonY, buttonSize, buttonHeight)) {
                if (hasRightText) {
                    GameView.handleCommand(parent.prefix + parent.subtext);
                }
                
                if (showUpArrow) {
                    scrollTargetY = scrollY - rowSpacing;
                    if (scrollTargetY < y - (itemCount - visibleCount) * 31) {
                        scrollTargetY = y - (itemCount - visibleCount) * 31;
                    }
                    parent.onChildClick(this);
                }
                return true;
            }
            
            if (TouchInput.isTapped(x, y, width, height)) {
                // The row comes from TouchInput.touchY, not the touchY argument, measured from
                // scrollY. For example scrollY 7 and a tap at 70 give 63 / 31 = 2. Taps below the
                // last row fall through and return false.
                int touchedItem = (TouchInput.touchY - scrollY) / 31;
                if (touchedItem < itemCount) {
                    selectedIndex = (TouchInput.touchY - scrollY) / 31;
                    parent.onChildClick(this);
                    return true;
                }
            }
        }
        
        return false;
    }
}
