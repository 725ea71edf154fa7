/*
 * Shows a centred 214 by 310 pet card panel built from one source string. The constructor parses a
 * header for button fields and a title. It also reads a table of named categories, whose
 * "left:right" entries are flattened into two parallel label arrays, and a list of pages, each a
 * "+"-joined set of category names. reloadPage lays out the current page: it works out where the
 * scrolling command list begins and how many of the last category's rows fit above bottomY. tick
 * reads keys and reset reads swipes and taps; both move the selection, change pages through
 * reloadPage, or pop the screen, and render draws what reloadPage prepared.
 */
package HH.com.map;

import HH.com.main.GameView;
import HH.com.main.GameMessageScreen;
import HH.com.main.ScreenBase;
import HH.com.util.IconDrawer;
import HH.com.util.ResourceCache;
import HH.com.util.TextRenderer;
import HH.com.util.Tokenizer;
import HH.com.util.TouchInput;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Vector;

public final class PetCommandPanel
  extends ScreenBase
{
  /**
   * Captured once when the class is initialised; later changes to GameView.fontHeight are not seen
   * here.
   */
  private static final int lineHeight = GameView.fontHeight;
  /**
   * Vertical distance between command list rows, equal to lineHeight.
   */
  private static int rowHeight = lineHeight;
  private static int[] borderColors = { -16514044, -8355712, -16514044 };
  /**
   * Solid fill colour for bar 0, 1 or 2 when that bar's max is 0.
   */
  private static int[] hpColors = { -65536, -13651474, -16605 };
  private static int[] bgColors = { -4534318, -11182230, -5656142, -11182230 };
  /**
   * Frames since the selection last moved or the page reloaded; drawCommandList adds one per frame
   * and drawClippedText turns it into the marquee offset.
   */
  private int animTick;
  /**
   * Running entry totals, so category i covers flat indices from categoryEnds[i-1] (0 for the
   * first) to categoryEnds[i]-1; categories of 3 and 2 entries give {3, 5}.
   */
  private int[] categoryEnds;
  private String[] categoryNames;
  /**
   * Parallel flat arrays sharing one index per entry; the left label is null for an entry written
   * without a colon.
   */
  private String[] leftLabels;
  private String[] rightLabels;
  /**
   * Category names on the current page, set by reloadPage; the last one defines the scrollable
   * range.
   */
  private String[] pageCategories;
  /**
   * Parsed once from the 'B' category's first right label; the first id picks the sprite and the
   * tab label layout.
   */
  private int[] portraitIds;
  private int originX;
  private int originY;
  private int bottomY;
  private int lineStep;
  /**
   * Fields from the "(c:" header group: index 0 is the command sent when advancing a page, 1 and 3
   * are the left and right button labels.
   */
  private String[] headerFields;
  /**
   * Absolute y at which the command list starts, after the heights of the page's sections are
   * added.
   */
  private int contentHeight;
  private int visibleRows;
  /**
   * Inclusive flat index range of the page's last category, the only part of the table that
   * scrolls.
   */
  private int rangeStart;
  private int rangeEnd;
  /**
   * Position of the highlight inside the visible window, 0 to visibleRows-1; the selected entry is
   * scrollTop + selectedRow.
   */
  private int selectedRow;
  /**
   * Flat index of the first visible row.
   */
  private int scrollTop;
  /**
   * pageOffset + pageIndex is the index of the current page in pageData.
   */
  private int pageOffset;
  private int pageIndex;
  private int pageCount;
  /**
   * Raw text after "}", re-split by every reloadPage call.
   */
  private final String pageData;
  /**
   * First category name of each page; the shown code reads only its length.
   */
  private final String[] pages;
  private Bitmap titleBitmap;
  private String cardTitle;
  private TileFrames portrait;
  private Bitmap textBitmap;
  private Bitmap focusBitmap;
  
  @Override
  public final byte parseLine(String line)
  {
    return 0;
  }

  @Override
  public final byte parseAll(Vector lines)
  {
    return 0;
  }

  @Override
  public final void tick()
  {
    // Left steps back one page; from the first page it wraps to the last.
    if ((TouchInput.isLeftPressed()) || (TouchInput.isLeftAltPressed())) {
      if (pageIndex > 0) {
        pageIndex -= 1;
      } else if (pageOffset > 0) {
        pageOffset -= 1;
      } else {
        pageIndex = (pageCount - 1);
        pageOffset = (pages.length - pageCount);
      }
      reloadPage();
    }
    else if ((TouchInput.isRightPressed()) || (TouchInput.isFirePressed()) || (TouchInput.isRightAltPressed()))
    {
      // Right or fire steps forward one page, wrapping from the last page to the first.
      if (pageIndex < pageCount - 1) {
        pageIndex += 1;
      }
      else if (pageOffset + pageCount < pages.length) {
        pageOffset += 1;
      }
      else
      {
        pageOffset = (pageIndex = 0);
      }
      // Before the new page loads, the header command is sent if it begins with "petcmd mount";
      // with no header or an empty command "?" is sent, and any other command sends nothing.
      if ((headerFields == null) || (headerFields[0] == null) || (headerFields[0].length() == 0)) GameView.handleCommand("?"); else if (headerFields[0].startsWith("petcmd mount")) GameView.handleCommand(headerFields[0]);
      reloadPage();
    }
    else if ((TouchInput.isDownPressed()) || (TouchInput.isDownAltPressed()))
    {
      // Down moves the highlight to the window's last row, then scrolls until rangeEnd is visible;
      // with rangeStart 3, rangeEnd 9 and 4 visible rows, scrollTop stops at 6, showing entries 6
      // to 9.
      if (selectedRow < visibleRows - 1) {
        selectedRow += 1;
      }
      else if (scrollTop + visibleRows - 1 < rangeEnd) {
        scrollTop += 1;
      }
      // Restarting animTick makes the newly selected row's marquee start from the right edge.
      animTick = 0;

    }
    else if ((TouchInput.isUpPressed()) || (TouchInput.isUpAltPressed()))
    {
      // Up mirrors Down, with scrolling stopping at rangeStart.
      if (selectedRow > 0) {
        selectedRow -= 1;
      }
      else if (scrollTop > rangeStart) {
        scrollTop -= 1;
      }
      animTick = 0;
    }
    else if ((TouchInput.isBackPressed()) || (TouchInput.isCancelPressed())) {
      ScreenBase.pop(this);
    }
  }

  @Override
  public final void render(Canvas canvas, Paint paint)
  {
    // Panel frame, the same 214 by 310 box the constructor centred.
    IconDrawer.drawPanel(canvas, paint, originX, originY, 214, 310, "rect");

    for (int n = 0; n < pageCategories.length; n++)
    {
      String category = pageCategories[n];
      // Page categories missing from the table draw nothing.
      int k = getStartIndex(category);
      if (k != -1)
      {
        getEndIndex(category);
        // Only the first letter picks the drawing: 'M' is the command list and 'B' the card; 'G'
        // and 'O' draw nothing here but get height reserved by rowSpan.
        switch (category.charAt(0))
        {
        case 'M':
          drawCommandList(canvas, paint);
          
          break;
        case 'B':
          canvas.save();
          // The background is clipped to 142 px, starting 10 px below its draw position.
          canvas.clipRect(originX + 7 + 0, originY + 18, originX + 7 + 0 + GameView.screenWidth, originY + 18 + 142);
          canvas.drawBitmap(ResourceCache.loadBitmap("personbg1"), originX + 7 + 0, originY + 8 + 0, paint);
          canvas.restore();

          // highlight the tab of the current page
          canvas.save();
          // Tabs are 48 px wide from originX+10; for page 2 the clip spans originX+106 to
          // originX+154, so only that slice of focusBitmap shows.
          canvas.clipRect(originX + 10 + 0 + (pageOffset + pageIndex) * 48, originY + 8 + 116 + 0, originX + 10 + 0 + (pageOffset + pageIndex) * 48 + 48, originY + 8 + 116 + 21 + 0);
          canvas.drawBitmap(focusBitmap, originX + 10 + 0, originY + 8 + 116 + 0, paint);
          canvas.restore();
          // The portrait is loaded on the card's first render and drawn from the next frame on;
          // its ids are the comma list in the category's first right label, and empty parts stay
          // 0.
          if (portrait == null)
          {
            int i2 = 0;
            String[] idParts = Tokenizer.split(rightLabels[k], ",");
            portraitIds = new int[idParts.length];
            while (i2 < portraitIds.length) {
              if (idParts[i2].length() > 0) {
                portraitIds[i2] = Integer.parseInt(idParts[i2]);
              }
              
              i2++;
            }
            portrait = ResourceCache.loadSpt(portraitIds[0]);
          }
          else {
            // GameView.ticks >> 1 advances the animation once every two ticks.
            portrait.draw(canvas, portraitIds, originX + 65, originY + 90, 1, GameView.ticks >> 1);
          }
          
          // tab labels, cut from the label strip
          if (portraitIds[0] < 3000)
          {
            // Each label is a 25 px column of textBitmap: the clip sits 11 px into the tab, and
            // shifting the bitmap left by slot*25 makes slot n show column n; ids 7 to 12 on a
            // single page show only one label, taken from about x 100 of the strip.
            if ((portraitIds[0] >= 7) && (portraitIds[0] <= 12)) {
              if (pageCount > 1)
              {
                for (int slot = 0; slot < 4; slot++) {
                  canvas.save();
                  canvas.clipRect(originX + 10 + 0 + slot * 48 + 11, originY + 8 + 119 + 0, originX + 25 + 10 + 0 + slot * 48 + 11, originY + 15 + 8 + 119 + 0);
                  canvas.drawBitmap(textBitmap, originX + 10 + 0 + slot * 48 + 11 - slot * 25, originY + 8 + 119 + 0, paint);
                  canvas.restore();
                }

              }
              else
              {
                canvas.save();
                canvas.clipRect(originX + 11 + 11 + 0, originY + 8 + 119 + 0, originX + 25 + 11 + 11 + 0, originY + 15 + 8 + 119 + 0);
                canvas.drawBitmap(textBitmap, originX + 10 + 11 - 100 + 0, originY + 8 + 119 + 0, paint);
                canvas.restore();
              }

            }
            else
            {
              for (int slot = 0; slot < 4; slot++) {
                canvas.save();
                canvas.clipRect(originX + 10 + 0 + slot * 48 + 11, originY + 8 + 119 + 0, originX + 25 + 10 + 0 + slot * 48 + 11, originY + 15 + 8 + 119 + 0);
                canvas.drawBitmap(textBitmap, originX + 10 + 0 + slot * 48 + 11 - slot * 25, originY + 8 + 119 + 0, paint);
                canvas.restore();
              }

            }

          }
          else
          {
            // Ids of 3000 and above show two labels, taken 100 px further right in the strip than
            // the four standard ones.
            for (int slot = 0; slot < 2; slot++) {
              canvas.save();
              canvas.clipRect(originX + 11 + 0 + slot * 48 + 11, originY + 8 + 119 + 0, originX + 25 + 10 + 0 + slot * 48 + 11 - 1, originY + 15 + 8 + 119 + 0);

              canvas.drawBitmap(textBitmap, originX + 10 + 0 + slot * 48 + 11 - slot * 25 - 100, originY + 8 + 119 + 0, paint);
              canvas.restore();
            }

          }

          canvas.drawBitmap(ResourceCache.loadBitmap("personbg2"), originX + 7 + 0, originY + 155, paint);

          // three "current/max" bars; values containing "N" are skipped
          int slotX = originX + 12;
          for (int bar = 0; bar < 3; bar++) {
            // Bars read the category's third to fifth right labels as "current/max"; a value
            // containing "N" leaves its bar undrawn, but the slot still moves 62 px.
            String value = rightLabels[(k + 2 + bar)];
            int x = slotX + 0;
            int y = originY + 160;
            if (value.indexOf("N") == -1)
            {
              int slash = value.indexOf("/");
              int current = Integer.parseInt(value.substring(0, slash));
              int max = Integer.parseInt(value.substring(slash + 1));
              if (current < 0) {
                current = 0;
              }
              y += 2;
              paint.setColor(-1);
              paint.setStyle(Paint.Style.STROKE);
              canvas.drawRect(new Rect(x + 2 + 13, y, x + 41 + 2 + 13, y + 4), paint);
              paint.setStyle(Paint.Style.FILL);
              // A max of 0 draws a full bar in that bar's hpColors entry instead of dividing.
              if (max == 0)
              {
                paint.setColor(hpColors[bar]);
                canvas.drawRect(new Rect(x + 3 + 13, y + 1, x += 40 + 3 + 13, y += 3 + 1), paint);
              }
              else
              {
                canvas.save();
                // Otherwise the "HP" bitmap is revealed to current*40/max+1 px, so 30/120 shows 11
                // px; the bar*42 shift gives each bar its own 42 px section.
                canvas.clipRect(x + 2 + 13, y, x + current * 40 / max + 1 + 2 + 13, y + 3);
                canvas.drawBitmap(ResourceCache.loadBitmap("HP"), x + 2 + 13 - bar * 42, y, paint);
                canvas.restore();
              }
            }
            slotX += 62;
          }
          
          // Loaded once, centred above the panel, with cardTitle centred over it.
          if (titleBitmap == null) {
            titleBitmap = ResourceCache.loadBitmap("title4ui");
          }
            
          canvas.drawBitmap(titleBitmap, (GameView.screenWidth - titleBitmap.getWidth()) / 2 + 0, originY - 10, paint); 	
          
          TextRenderer.drawText(canvas, paint, cardTitle, (int)(GameView.screenWidth - GameView.measureText(cardTitle)) / 2 + 0, originY + 2 - 10, '3', -1, -16777216, 20);
        }

      }

      rowSpan(pageCategories[n]);
    }
    
    if (headerFields != null)
    {
      String leftText = headerFields[1];
      String rightText = headerFields[3];
      // The left button uses the top half of "comm"; the right button lifts the bitmap by half its
      // height so its clip shows the bottom half.
      Bitmap buttonBitmap = ResourceCache.loadBitmap("comm");
      int height = buttonBitmap.getHeight();
      int buttonY = originY + 285;

      int buttonX = originX + 11;
      if (leftText != null) {
    	int leftWidth = (int)GameView.measureText(leftText);
    	canvas.save();
    	// The body is clipped to the label width plus 16, then a 10 px end cap is taken from the
    	// bitmap's right edge, so the button stretches to fit the label.
    	canvas.clipRect(buttonX, buttonY, buttonX + leftWidth + 16 + 0, height / 2 + buttonY);
        canvas.drawBitmap(buttonBitmap, buttonX, buttonY, paint);
        canvas.restore();
        canvas.save();
        canvas.clipRect(buttonX + leftWidth + 16, buttonY, buttonX + leftWidth + 16 + 10, height / 2 + buttonY);
        canvas.drawBitmap(buttonBitmap, buttonX + leftWidth + 0 - buttonBitmap.getWidth() + 16 + 10, buttonY, paint);
        canvas.restore();
        paint.setColor(-15464191);
        TextRenderer.drawText(canvas, paint, leftText, buttonX + 12 , buttonY + 2, '3', -1, -16776961, 20);
      }
      if (rightText != null)
      {
        int rightWidth = (int)GameView.measureText(rightText);
      	canvas.save();
        // The right button mirrors the left from the screen's right edge, inset by buttonX: its
        // body uses the bitmap's right end and its 10 px cap the left edge.
        canvas.clipRect(GameView.screenWidth - rightWidth - 16 - buttonX, buttonY, GameView.screenWidth - rightWidth - 16 - buttonX + rightWidth + 16, height / 2 + buttonY);
        canvas.drawBitmap(buttonBitmap,  GameView.screenWidth -  buttonX - buttonBitmap.getWidth(), buttonY - buttonBitmap.getHeight() / 2, paint);
        canvas.restore();
        canvas.save();
        canvas.clipRect(GameView.screenWidth - rightWidth - 16 - 10 - buttonX, buttonY, GameView.screenWidth - rightWidth - 16 - 10 - buttonX + 10, height / 2 + buttonY);
        canvas.drawBitmap(buttonBitmap,  GameView.screenWidth - rightWidth - 16 - 10 - buttonX, buttonY - buttonBitmap.getHeight() / 2, paint);
        canvas.restore();
        paint.setColor(-15464191);
        TextRenderer.drawText(canvas, paint, rightText, GameView.screenWidth - rightWidth - 12 - buttonX, buttonY + 2, '3', -1, -65536, 20);
      }
    }
  }

  @Override
  public final void reset()
  {
    int target;
    int step;
    // A swipe down acts like the Up key and a swipe up like the Down key.
    if (TouchInput.getSwipeDown() > 0) {
      if (selectedRow > 0)
        selectedRow -= 1;
      else if (scrollTop > rangeStart)
        scrollTop -= 1;
      animTick = 0;
    }
    else if (TouchInput.getSwipeUp() > 0) {
      if (selectedRow < visibleRows - 1)
        selectedRow += 1;
      else if (scrollTop + visibleRows - 1 < rangeEnd)
        scrollTop += 1;
      animTick = 0;
    }
    else if (TouchInput.isTapped(originX + 11, originY + 285, 44.0F, 25.0F))
    {
      if (pageIndex < pageCount - 1) {
        pageIndex += 1;
      }
      else if (pageOffset + pageCount < pages.length) {
        pageOffset += 1;
      }
      else
      {
        pageOffset = (pageIndex = 0);
      }
      if ((headerFields == null) || (headerFields[0] == null) || (headerFields[0].length() == 0)) {
        GameView.handleCommand("?");
      }
      else if (headerFields[0].startsWith("petcmd mount")) {
        GameView.handleCommand(headerFields[0]);
      }
      reloadPage();
      
      TouchInput.clearTouch();
    } else if (TouchInput.isTapped(originX + 157, originY + 285, 44.0F, 25.0F)) {

      ScreenBase.pop(this);
      
      TouchInput.clearTouch();
      
    } else if (TouchInput.isTapped(originX + 10 + 0, originY + 8 + 116 + 0, 192.0F, 21.0F))
    {
      // jump to the tab under the touch point
      target = TouchInput.touchX - (originX + 10 + 0);
      // The tab under the touch is its offset divided by 48, so 100 px in gives tab 2; the page
      // resets to the first and steps forward that many times without wrapping, stopping at the
      // last page.
      target /= 48;

      pageOffset = 0;
      for (step = pageIndex = 0; step < target; ) {
        if (pageIndex < pageCount - 1) {
          pageIndex += 1;
        }
        else if (pageOffset + pageCount < pages.length) {
          pageOffset += 1;
        }
        step++;
      }

      reloadPage();
      
      TouchInput.clearTouch();
    }
    // The touch is cleared on every call, whether or not anything matched.
    TouchInput.clearTouch();
  }

  public PetCommandPanel(String source)
  {
	// Centres the panel; the command list may extend down to bottomY, 280 px below the top.
	this.originX = (GameView.screenWidth - 214) / 2;
    this.originY = ((GameView.screenHeight - 310) / 2);
    this.bottomY = (originY + 280);
    this.textBitmap = ResourceCache.loadBitmap("text4card");
    this.focusBitmap = ResourceCache.loadBitmap("focus4card");  
    // Source layout is "header{table}pages", using the first "{" and first "}".
    int open = source.indexOf("{");
    int close = source.indexOf("}");
    String part;
    int sep;
    String head;
    int idx;
    int pos;
    String rest;
    int colonLength;
    String[] entries;
    int entryCount;
    int pairSize;
    String[] pairs;
    int k;
    int colon;

    // header before "{": "<...(c:...)(title:...)>"
    String section = source.substring(0, open);
    // Scanning starts 5 characters after "<" and reads consecutive parenthesised groups until ">";
    // with no later ')', indexOf gives -1 + 1 = 0 and the n > 0 test ends the loop.
    int n = section.indexOf("<");
    n += 5;
    int tagEnd = section.indexOf(">");

    for (; (n > 0) && (n < tagEnd); )
    {
      if (section.startsWith("(c:", n)) {
        part = section.substring(n + 3, section.indexOf(')', n));
        // When the character after the first '|' is not '[', the split moves to the next '|':
        // "a|b|[c]" gives head "a|b" and rest "[c]"; without a '|' past position 0, the whole body
        // goes with "".
        sep = part.indexOf("|");
        if (sep > 0) {
          if ((sep < part.length() - 1) && (part.charAt(sep + 1) != '['))
          {
            sep = part.indexOf('|', sep + 1);
          }

          head = part.substring(0, sep);
          idx = sep + 1;
          part = part.substring(idx);
          headerFields = GameMessageScreen.splitBracketed(head, part);
        }
        else {
          headerFields = GameMessageScreen.splitBracketed(part, "");
        }
        
      }
      else if (section.startsWith("(title:", n)) {
        part = section.substring(n + "(title:".length(), section.indexOf(')', n));
        cardTitle = part;
      }
      n = section.indexOf(')', n) + 1;
    }

    // command table between "{" and "}": categories separated by \034,
    // each "name\035left:right\035..."
    section = source.substring(open + 1, close);
    // Categories are separated by \034; each is a name before the first \035, then entries
    // separated by \035.
    String[] categoryParts = Tokenizer.split(section, "\034");
    int count = categoryParts.length;
    categoryEnds = new int[count];
    categoryNames = new String[count];
    String[][] categoryPairs = new String[count][];
    int runningEnd = 0;
    idx = 0;
    while (idx < categoryPairs.length)
    {
      part = categoryParts[idx];
      pos = part.indexOf("\035");
      categoryNames[idx] = part.substring(0, pos);
      rest = part.substring(pos + 1);
      entries = Tokenizer.split(rest, "\035");
      entryCount = entries.length;
      colonLength = ":".length();
      pairSize = entryCount << 1;
      pairs = new String[pairSize];

      // first half holds the left labels, second half the right labels
      for (k = 0; k < entryCount; k++) {
        colon = entries[k].indexOf(":");
        switch (colon)
        {
        default:
          pairs[k] = entries[k].substring(0, colon);
          pairs[(entryCount + k)] = entries[k].substring(colon + colonLength);
          break;
        case -1: 
          pairs[(entryCount + k)] = entries[k];
        }

      }
      categoryPairs[idx] = pairs;
      runningEnd += categoryPairs[idx].length / 2;
      categoryEnds[idx] = runningEnd;
      
      idx++;
    }

    idx = categoryEnds[(count - 1)];
    leftLabels = new String[idx];
    rightLabels = new String[idx];

    // Each half is copied into the flat arrays at the category's start offset.
    System.arraycopy(categoryPairs[0], 0, this.leftLabels, 0, categoryPairs[0].length >> 1);
    System.arraycopy(categoryPairs[0], categoryPairs[0].length >> 1, this.rightLabels, 0, categoryPairs[0].length >> 1);

    for (idx = 1; idx < categoryPairs.length; ) {
      System.arraycopy(categoryPairs[idx], 0, leftLabels, categoryEnds[(idx - 1)], categoryPairs[idx].length >> 1);
      System.arraycopy(categoryPairs[idx], categoryPairs[idx].length >> 1, rightLabels, categoryEnds[(idx - 1)], categoryPairs[idx].length >> 1);
      idx++;
    }

    // pages after "}": separated by \036, each a "+"-joined list of category names
    pageData = source.substring(close + 1);
    // Pages are separated by \036.
    String[] pageParts = Tokenizer.split(pageData, "\036");
    pages = new String[pageParts.length];
    for (idx = 0; idx < pages.length; idx++) {
      head = pageParts[idx];
      pos = head.indexOf("+");
      pages[idx] = pos == -1 ? head : head.substring(0, pos);
    }

    // Starts on the first page; reloadPage chooses the page from pageIndex and pageOffset only, so
    // pageCount being set afterwards does not affect it.
    pageOffset = (pageIndex = 0);

    reloadPage();

    lineStep = (int)(GameView.sampleWidth + 12.0F);
    pageCount = pageParts.length;
  }

  private void drawCommandList(Canvas canvas, Paint paint)
  {
    int rowY;
    int row;
    int h;
    // Rows are boxed from originX+70 to originX+198.
    int left = originX - 10;
    rowY = contentHeight + 3 + 0;
    for (row = 0; row < visibleRows; ) {
      h = lineHeight;
      paint.setColor(-16514044);
      // Three nested round rects, dark outer, light for the selected row or grey otherwise, then
      // dark inner, leave a coloured ring.
      canvas.drawRoundRect(new RectF(left + 80, rowY, left + 80 + 128, rowY + h - 1), 14.0F, 14.0F, paint);
      if (row == selectedRow)
        paint.setColor(-592138);
      else
        paint.setColor(-8355712);
      canvas.drawRoundRect(new RectF(left + 80 + 1, rowY + 1, left + 80 + 128 - 1, rowY + h - 2 - 1 + 1), 12.0F, 12.0F, paint);
      paint.setColor(-16514044);
      canvas.drawRoundRect(new RectF(left + 80 + 2, rowY + 2, left + 80 + 128 - 2, rowY + h - 4 - 1 + 2), 10.0F, 10.0F, paint);
      rowY += rowHeight;
      row++;
    }
    
    rowY = contentHeight + 3;
    row = 0;

    while (row < visibleRows) {
      if (row == selectedRow) {
        paint.setColor(-1);
      }
      else {
        paint.setColor(-6185557);
      }
      // The left label is left-aligned in a 47 px cell and the right label right-aligned in a 75
      // px cell; only the selected row scrolls overlong text.
      drawClippedText(canvas, leftLabels[(scrollTop + row)], left + 30, lineHeight + rowY - 5, 47, row == selectedRow, true, paint);
      drawClippedText(canvas, rightLabels[(scrollTop + row)], left + 124, lineHeight + rowY - 5, 75, row == selectedRow, false, paint);
      rowY += rowHeight;
      row++;
    }
    
    // The scroll bar appears only when the range holds more entries than visible rows; its
    // position is the selected entry's offset from rangeStart.
    if (rangeStart + visibleRows < rangeEnd + 1) {
      row = scrollTop + selectedRow - rangeStart;
      TextRenderer.drawScrollBar(canvas, left + 214 - 5, contentHeight + 3 + 0, rowY - contentHeight, rangeEnd - rangeStart + 1, row);
    }
    animTick += 1;
  }

  /**
   * First exact name match, or -1.
   */
  private int indexOfCategory(String name)
  {
    for (int i = 0; i < categoryNames.length; i++) {
      if (categoryNames[i].equals(name)) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Flat index of a category's first entry; with ends {3, 5}, the second category starts at 3, and
   * -1 marks an unknown name.
   */
  private int getStartIndex(String name)
  {
    int i = indexOfCategory(name);
    switch (i)
    {
    case -1: 
      return -1;
    case 0: 
      return 0;
    }
    return categoryEnds[(i - 1)];
  }

  /**
   * Inclusive last flat index, 4 for the second category in that example; the name must exist,
   * since -1 would index categoryEnds at -1 and throw.
   */
  private int getEndIndex(String name)
  {
    int i = indexOfCategory(name);
    return categoryEnds[i] - 1;
  }

  /**
   * Height reserved by reloadPage: 'G' and 'O' take one lineHeight per entry, 'B' takes 90, and
   * 'M' or unknown names take 0.
   */
  private int rowSpan(String name)
  {
    int j = 0;
    int k = getStartIndex(name);
    if (k != -1)
    {
      char c = name.charAt(0);
      switch (c)
      {
      case 'G':
      case 'O':
        int i = getEndIndex(name);
        j = (i - k + 1) * lineHeight;
        break;
      case 'B':
        j = 90;
      }

    }

    return j;
  }

  private void drawClippedText(Canvas canvas, String str, int x, int y, int width, boolean scrolling, boolean first, Paint paint)
  {
    if (str != null)
    {
      canvas.save();
      // The clip is the cell width wide, from fontHeight-5 above the baseline to 5 below; a null
      // string draws nothing.
      canvas.clipRect(x, y - GameView.fontHeight + 5, x + width, y + 5);
      int measureW = (int)GameView.measureText(str);

      if (measureW <= width) {
        // Text that fits is left-aligned when first is set, otherwise pushed to the cell's right
        // edge.
        if (!first)
          x += width - measureW;
        canvas.drawText(str, x, y, paint);
      }
      else if (scrolling)
      {
        // text wider than the cell scrolls on the selected row
        canvas.drawText(str, x + width - (animTick << 1) % (measureW + width), y, paint);
      } else {
        canvas.drawText(str, x, y, paint);
      }
      canvas.restore();
    }
  }

  private void reloadPage()
  {
    int i = pageIndex + pageOffset;
    String page = Tokenizer.split(pageData, "\036")[i];
    // Without a title the list begins lineHeight+2 below the panel top; with one, 80 below.
    if (cardTitle == null)
      contentHeight = (originY + lineHeight + 2);
    else
      contentHeight = (originY + 80);
    pageCategories = Tokenizer.split(page, "+");
    // Every category on the page adds its height, the last one included.
    for (int j = 0; j < pageCategories.length; j++) {
      contentHeight += rowSpan(pageCategories[j]);
    }
    String lastCategory = pageCategories[(pageCategories.length - 1)];
    // Selection returns to the first entry of the last category's range.
    selectedRow = 0;
    rangeStart = getStartIndex(lastCategory);
    rangeEnd = getEndIndex(lastCategory);
    scrollTop = rangeStart;
    // Rows fitting between contentHeight and bottomY, capped by the range size; a gap of 110 with
    // 20 px rows fits 5, so 8 entries show 5.
    int j = (bottomY - contentHeight) / rowHeight;
    visibleRows = (j > rangeEnd - rangeStart + 1 ? rangeEnd - rangeStart + 1 : j);
    animTick = 0;
  }
}
