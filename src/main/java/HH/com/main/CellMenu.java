/*
 * Shows a grid of rich-text cells as a menu overlay that the player moves through by keys, swipes
 * or taps, and reports the chosen cell to GameView.handleCommand. parseConfig must run first: it
 * allocates cells and columnWidths from its "(cells:R*C)" option, reads the other options, lays
 * out the header and cell text, and places the table. The selection is one index, row *
 * columnCount + column; tick moves it with keys, and reset moves it with corner and cell taps.
 * Both can also scroll or confirm. Confirming sends prefix plus the cell's label and pops the
 * screen, while back or cancel sends prefix plus "?". render draws from the same origin, widths
 * and row height that the touch code tests against.
 */
package HH.com.main;

import android.graphics.Canvas;
import android.graphics.Paint;

import HH.com.util.IconDrawer;
import HH.com.util.TextRenderer;
import HH.com.util.TouchInput;
import HH.com.util.Tokenizer;

public final class CellMenu
  extends ScreenBase
{
  /**
   * Indexed [row][column]; a null entry is an empty cell, and only cells with a label can be
   * confirmed.
   */
  private RichTextLine[][] cells;
  private String[] buttons;
  private int rowCount = 0;
  private int columnCount = 0;
  private int totalWidth = 0;
  private RichTextLine header;
  /**
   * Per-column pixel widths; column c starts at originX plus the widths of columns 0 to c-1.
   */
  private int[] columnWidths;
  private int rowHeight = GameView.fontHeight;
  /**
   * Top-left corner of the table below the header; swipes in reset shift it in steps of 50 to
   * scroll.
   */
  private int originX = 0;
  private int originY = 0;
  private int headerHeight;
  /**
   * Flat index of the focused cell: with 2 columns, index 5 is row 2, column 1.
   */
  private int selected;
  /**
   * 'r' right-aligns and 'c' centres text inside each column; any other value leaves it at the
   * column's left edge.
   */
  private char alignment;
  private int background;
  /**
   * When set, confirming uses the first labelled cell of the focused row, and the highlight spans
   * the whole row.
   */
  private boolean rowMode = false;
  private boolean noFocus = false;
  /**
   * When set, navigation never leaves the focus in row 0, so that row acts as a heading that
   * cannot be chosen.
   */
  private boolean noFirst = false;
  private boolean showLines;
  private int marginX = 8, marginY = 26;
  private String prefix = "";
  
  
  /**
   * Sums the widths before index; index equal to columnCount gives totalWidth, which the grid-line
   * loop uses for the right border.
   */
  private int columnOffset(int index) {
    int num = 0;
    for (int i = 0; i < index; i++)
      num += columnWidths[i];
    return num;
  }

  public CellMenu() {
    rowHeight = GameView.fontHeight;
    alignment = 'l';
    background = -1;
    noFocus = false;
    noFirst = false;
    showLines = true;
  }

  public final byte parseLine(String line) {
    return 0;
  }

  public final byte parseAll(java.util.Vector data) {
    return 0;
  }

  /**
   * Keyboard handling: arrows move the selection with wraparound, fire or OK confirms, and back
   * cancels; only one key is acted on per call.
   */
  public final void tick() {

    int row;
    if (TouchInput.isUpPressed()) {
      // Up from row 0 wraps to the same column in the last row: with 3 rows of 2, index 1 becomes
      // (3-1)*2+1 = 5.
      if (selected >= columnCount)
        selected -= columnCount;
      else
        selected = (rowCount - 1) * columnCount + selected;
      if (noFirst && selected < columnCount) {
        selected = selected + (rowCount - 1) * columnCount;
      }
    }
    else if (TouchInput.isDownPressed()) {
      // Down from the last row wraps to the same column in row 0 through the modulo; noFirst then
      // pushes it on to row 1.
      if (selected < columnCount * (rowCount - 1))
        selected += columnCount;
      else
        selected %= columnCount;
      if (noFirst && selected < columnCount) {
        selected = selected + columnCount;
      }
    }
    else if (TouchInput.isLeftPressed()) {
      // Left and right step through the flat index, so they also cross row ends; right from the
      // last cell goes back to 0.
      selected--;
      if (selected < 0)
        selected = columnCount * rowCount - 1;
      if (noFirst && selected < columnCount) {
        selected = selected + (rowCount - 1) * columnCount;
      }
    }
    else if (TouchInput.isRightPressed()) {
      selected++;
      if (selected > columnCount * rowCount - 1)
        selected = 0;
      if (noFirst && selected < columnCount) {
        selected = selected + columnCount;
      }
    }
    else if (TouchInput.isFirePressed() || TouchInput.isOkPressed()) {
      if (rowMode) {
    	// The row's first cell with a label supplies the command; the break ignores any later
    	// labelled cells in that row.
    	row = selected / columnCount;
        for (int i = 0; i < cells[row].length; i++) {
          if (cells[row][i] != null && cells[row][i].label != null) {
            GameView.handleCommand("" + prefix + cells[row][i].label);
            TouchInput.clearKeys();
            TouchInput.clearTouch();
            ScreenBase.pop(this);
            break;
          }
        }
      }
      else if ((cells[(selected / columnCount)][(selected % columnCount)] != null) && (cells[(selected / columnCount)][(selected % columnCount)].label != null)) {
        GameView.handleCommand("" + prefix + cells[(selected / columnCount)][(selected % columnCount)].label);
        TouchInput.clearKeys();
        TouchInput.clearTouch();
        ScreenBase.pop(this);
      }
    }
    else if (TouchInput.isBackPressed()) {
      // Cancelling sends the prefix with "?" in place of a label.
      GameView.handleCommand("" + prefix + "?");
      TouchInput.clearKeys();
      TouchInput.clearTouch();
      ScreenBase.pop(this);
    }
  }

  /**
   * Draws in layers: panel, header, focus highlight, grid lines, cell text, then scroll arrows and
   * soft keys, with each layer clipped in its own save/restore.
   */
  public final void render(Canvas canvas, Paint p) {
    if (background == -1)
      IconDrawer.drawTitledPanel(canvas, p, 0, GameView.screenWidth, GameView.screenHeight - 25, "rect2", 1);
    // Recomputed every frame and reused by reset, so taps are tested against the layout last
    // drawn.
    headerHeight = (this.header == null ? 0 : (int)this.header.getTotalHeight());

    if (header != null && originY >= -headerHeight && originX >= marginX && originX < GameView.screenWidth - marginX && originY >= marginY && originY < GameView.screenHeight - 25 - marginY) {
      header.drawClipped(canvas, 3 + 8 + 46, originX, originY, originY + 1000);
    }
    // Counts the rows whose top still lies above the bottom margin: the loop stops at the first
    // row i past it and keeps i - 1, and the result is capped at rowCount.
    int tableHeight = rowCount + 1;
    for (int i = 0; i <= rowCount; i++) {
      if (originY + headerHeight + rowHeight * i > GameView.screenHeight - 25 - marginY) {
        tableHeight = i - 1;
        break;
      }
    }

    if (tableHeight > rowCount) {
      tableHeight = rowCount;
    }
    if (!noFocus) {
      int x1 = originX + columnOffset(selected % columnCount);
      int y1 = originY + rowHeight * (selected / columnCount) + headerHeight;
      int y2 = originY + headerHeight;
      // The highlight is drawn only when the focused row lies within one row past the visible
      // table.
      if (y1 < y2 + rowHeight * tableHeight + rowHeight) {
        canvas.save(); canvas.clipRect(marginX, marginY, marginX + (GameView.screenWidth - marginX * 2), marginY + (GameView.screenHeight - marginY * 2 - 15));
        p.setColor(-14580580);
        if (rowMode) {
          canvas.drawRect(originX, y1, originX + totalWidth, y1 + rowHeight, p);
        }
        else
          canvas.drawRect(x1, y1, x1 + columnWidths[(selected % columnCount)], y1 + rowHeight, p);
        canvas.restore();
      }
    }
    int lineOffset = 0;
    if (showLines) {
      canvas.save(); canvas.clipRect(marginX, marginY, marginX + (GameView.screenWidth - marginX * 2), marginY + (GameView.screenHeight - marginY * 2 - 25));
      p.setColor(-1);
      lineOffset = originY + headerHeight;
      int i = 0;
      // rowCount + 1 horizontal lines frame the rows; after the loop i is rowCount + 1, so the
      // vertical lines below run the full rowHeight * rowCount.
      for (i = 0; i <= rowCount; i++) {
        canvas.drawLine(originX, lineOffset + rowHeight * i, originX + totalWidth, lineOffset + rowHeight * i, p);
      }
      for (int col = 0; col <= columnCount; col++) {
        canvas.drawLine(originX + columnOffset(col), lineOffset, originX + columnOffset(col), lineOffset + rowHeight * (i - 1), p);
      }
      canvas.restore();
    }
    lineOffset = headerHeight;
    canvas.save(); canvas.clipRect(0, 0, GameView.screenWidth - 10, GameView.screenHeight - 25);
    for (int i = 0; i < cells.length; i++) {
      for (int pos = 0; pos < cells[i].length; pos++) {
        if (cells[i][pos] != null) {
          int lineStart = originX + columnOffset(pos);
          // Alignment offset: in a 100-pixel column, a 40-pixel cell starts 60 in for 'r' and 30
          // in for 'c'.
          if (alignment == 'r') {
            lineStart += columnWidths[pos] - cells[i][pos].width;
          }
          else if (alignment == 'c') {
            lineStart += columnWidths[pos] / 2 - cells[i][pos].width / 2;
          }

          // A cell is drawn only if its start point is inside the margins, so a cell scrolled
          // partly past the left or top edge disappears whole.
          if (lineStart >= marginX && lineStart < GameView.screenWidth - marginX && originY + lineOffset >= marginY && originY + lineOffset < GameView.screenHeight - 25 - marginY)
          {
            cells[i][pos].draw(canvas, 3 + 8 + 46, lineStart, originY + lineOffset);
          }
        }
      }lineOffset += rowHeight;
    }
    canvas.restore();
    // The up arrow shows once originY is negative, and the down arrow shows while the rows plus
    // header are taller than the visible area; ticks % 4 makes both bob.
    if (originY < 0)
      IconDrawer.drawSmallIcon(canvas, GameView.screenWidth - 10, GameView.ticks % 4, 2);
    if (Math.abs(originY - marginY) + GameView.screenHeight - marginY * 2 < cells.length * rowHeight + (header == null ? 0 : header.height))
      IconDrawer.drawSmallIcon(canvas, GameView.screenWidth - 10, GameView.screenHeight - 30 - GameView.ticks % 4, 3);
    if (buttons != null)
      TextRenderer.drawSoftKeys(canvas, p, buttons[1], buttons[3]);
  }

  /**
   * Touch handling: swipes scroll by 50 pixels and the OK soft key confirms. The top-right and
   * bottom-right corners step the focus like the up and down keys, and the cancel key cancels.
   * Otherwise, the first tap on a cell focuses it and a tap on the focused cell confirms it.
   */
  public final void reset() { 
    if (TouchInput.getSwipeUp() > 0) {
      // Scrolls only while the last row's bottom still lies below the visible area under the
      // header; each swipe is cleared after handling.
      if (rowCount * rowHeight + originY > GameView.screenHeight - 25 - (header == null ? 0 : header.getTotalHeight())) {
    	originY -= 50;
      }
      TouchInput.clearTouch();
    }
    else if (TouchInput.getSwipeDown() > 0) {
      if (originY < 0)
    	originY += 50;
      TouchInput.clearTouch();
    }
    else if (TouchInput.getSwipeLeft() > 0) {
      // Left swipes stop once the table's right edge is within 20 pixels of the screen's right
      // side, and right swipes stop at originX 0.
      if (totalWidth + originX > GameView.screenWidth - 20)
    	originX -= 50;
      TouchInput.clearTouch();
    }
    else if (TouchInput.getSwipeRight() > 0) {
      if (originX < 0)
      originX += 50;
      TouchInput.clearTouch();
    }
    if (TouchInput.isOkTouched()) {
      if (rowMode) {
        int row = selected / columnCount;
        for (int i = 0; i < cells[row].length; i++) {
          if (cells[row][i] != null && cells[row][i].label != null) {
            GameView.handleCommand("" + prefix + cells[row][i].label);
            TouchInput.clearTouch();
            ScreenBase.pop(this);
            break;
          }
        }
      }
      else if ((cells[(selected / columnCount)][(selected % columnCount)] != null) && (cells[(selected / columnCount)][(selected % columnCount)].label != null)) {
        GameView.handleCommand("" + prefix + cells[(selected / columnCount)][(selected % columnCount)].label);
        TouchInput.clearTouch();
        ScreenBase.pop(this);
      }
    }
    else if (TouchInput.isTapped(GameView.screenWidth - 20, 0.0F, 20.0F, 20.0F)) {
      if (selected >= columnCount) {
        selected -= columnCount;
      }
      else {
        selected = (rowCount - 1) * columnCount + selected;
      }
      if (noFirst && selected < columnCount) {
        selected = selected + (rowCount - 1) * columnCount;
      }
      TouchInput.clearTouch();
    }
    else if (TouchInput.isTapped(GameView.screenWidth - 20, GameView.screenHeight - 30, 20.0F, 20.0F)) {
      if (selected < columnCount * (rowCount - 1))
        selected += columnCount;
      else
        selected %= columnCount;
      if (noFirst && selected < columnCount) {
        selected = selected + columnCount;
      }
      TouchInput.clearTouch();
    }
    // Tested after the corners: the lower corner lies inside the cancel soft key's area.
    else if (TouchInput.isCancelTouched()) {
      GameView.handleCommand("" + prefix + "?");
      TouchInput.clearTouch();
      ScreenBase.pop(this);
    }
    else
    {
      int lineOffset = headerHeight;
      for (int i = 0; i < cells.length; i++) {
        for (int pos = 0; pos < cells[i].length; pos++) {
          if (cells[i][pos] != null) {
            int lineStart = originX + columnOffset(pos);
            if (alignment == 'r') {
              lineStart += columnWidths[pos] - cells[i][pos].width;
            }
            else if (alignment == 'c') {
              lineStart += columnWidths[pos] / 2 - cells[i][pos].width / 2;
            }

            // Tap regions use each cell's text width, not the column width, at the same aligned
            // start that render uses.
            if (TouchInput.isTapped(lineStart, originY + lineOffset, cells[i][pos].width, rowHeight))
            {
              // A first tap only moves the focus; tapping the cell that already has focus confirms
              // it.
              if (selected == columnCount * i + pos)
              {
                if (rowMode) {
                  int row = selected / columnCount;
                  for (int j = 0; j < cells[row].length; j++) {
                    if (cells[row][j] != null && cells[row][j].label != null) {
                      GameView.handleCommand("" + prefix + cells[row][j].label);
                      TouchInput.clearTouch();
                      ScreenBase.pop(this);
                      break;
                    }
                  }
                }
                else if ((cells[(selected / columnCount)][(selected % columnCount)] != null) && (cells[(selected / columnCount)][(selected % columnCount)].label != null))
                {
                  GameView.handleCommand("" + prefix + cells[(selected / columnCount)][(selected % columnCount)].label);
                  TouchInput.clearTouch();
                  ScreenBase.pop(this);
                }
              } else {
                selected = (pos + columnCount * i);
                TouchInput.clearTouch();
              }

              // The break leaves only this row's loop; later rows are still tested against the
              // same tap.
              break;
            }
          }
        }

        lineOffset += rowHeight;
      }
    }
  }

  /**
   * Reads options of the form (name:value) from index 6 up to the first '>'. After '>' it reads an
   * optional header, then '/'-separated rows of '|'-separated cells. Returns false when rowCount
   * or columnCount is still zero.
   */
  public final boolean parseConfig(String input)
  {
    int p = input.indexOf('>');
    int k = 6;
    // k moves past the next ')' on each pass; when no ')' remains, indexOf gives -1 and k becomes
    // 0, which ends the loop.
    while ((k > 0) && (k < p)) {
      int pos2;
      int[] dim;
      if (input.startsWith("(r:", k)) {
        // (r:A|B) supplies the soft-key labels through splitBracketed.
        String interval = input.substring(k + 3, input.indexOf(')', k));
        pos2 = interval.indexOf('|');
        this.buttons = GameMessageScreen.splitBracketed(interval.substring(0, pos2), interval.substring(pos2 + 1));
      }
      else if (input.startsWith("(cells:", k)) {
        // (cells:3*2) gives 3 rows, 2 columns and default widths of twice sampleWidth; it must
        // come before (spl:...), which writes into columnWidths.
        String interval = input.substring(k + 7, input.indexOf(")", k));
        pos2 = interval.indexOf('*');
        rowCount = Integer.parseInt(interval.substring(0, pos2));
        columnCount = Integer.parseInt(interval.substring(pos2 + 1));
        dim = new int[] { rowCount, columnCount };
        cells = ((RichTextLine[][])java.lang.reflect.Array.newInstance(RichTextLine.class, dim));
        columnWidths = new int[columnCount];
        for (int i = 0; i < columnWidths.length; i++)
          columnWidths[i] = ((int)GameView.sampleWidth * 2);
      }
      else if (input.startsWith("(x:", k)) {
        prefix = input.substring(k + 3, input.indexOf(')', k));
      }
      else if (input.startsWith("(sel:", k))
      {
        // Clamped to the last cell of the grid already set by (cells:...).
        selected = Integer.parseInt(input.substring(k + 5, input.indexOf(")", k)));
        if (selected > rowCount * columnCount - 1) {
          selected = (rowCount * columnCount - 1);
        }
      } else if (input.startsWith("(align:", k)) {
        alignment = input.charAt(k + 7);
      } else if (input.startsWith("(spl:", k))
      {
        String interval = input.substring(k + 5, input.indexOf(")", k));
        pos2 = interval.indexOf('*');
        int i = Integer.parseInt(interval.substring(0, pos2));
        int width = Integer.parseInt(interval.substring(pos2 + 1));
        // (spl:1*10) sets column 1 to 10 * sampleWidth / 2; with sampleWidth 12 that is 60 pixels.
        columnWidths[i] = (width * (int)GameView.sampleWidth / 2);
      }
      else if (input.startsWith("(row)", k)) {
        rowMode = true;
      }
      else if (input.startsWith("(noFocus)", k)) {
        noFocus = true;
      }
      else if (input.startsWith("(noFirst)", k)) {
        noFirst = true;
        // Moves a default focus off the first cell into row 1, matching the navigation rule.
        if (selected == 0)
          selected += columnCount;
      }
      else if (input.startsWith("(noline)", k)) {
        showLines = false;
      }
      else if (input.startsWith("(bg)", k)) {
        background = -1;
      }

      k = input.indexOf(")", k) + 1;
    }
    if (columnCount == 0 || rowCount == 0) {
      return false;
    }
    totalWidth = 0;
    for (int i = 0; i < columnWidths.length; i++) {
      totalWidth += columnWidths[i];
    }
    // Narrow tables are centred: on a 480-pixel screen a 300-pixel table gets originX (480 - 16 -
    // 300) / 2 = 82.
    if (totalWidth < GameView.screenWidth - marginX * 2) {
      originX = ((GameView.screenWidth - marginX * 2 - totalWidth) / 2);
      originY = (marginY);
    }
    else {
      originX = (marginX);
      originY = (marginY);
    }
    k = p + 1;
    // The text after '>' up to the next '|' becomes the header unless the rows start straight away
    // with "|[".
    if (!input.startsWith("|[", k)) {
      k = input.indexOf("|", k);
      header = new RichTextLine();
      String txt = input.substring(p + 1, k); //头部文本
      header.layoutText(txt, 0, 1000, '9', 16);
    }

    Tokenizer tok = new Tokenizer(input, k, "/");
    java.util.Vector data = new java.util.Vector();
    String singleLine;
    while ((singleLine = tok.nextToken()) != null)
      data.addElement(singleLine);
    for (int i = 0; (i < rowCount) && (i < data.size()); i++) {
      String d = (String)data.elementAt(i);
      if (d.length() > 0) {
        // Each row token is split on '|' from index 1; an empty piece still advances the column
        // and leaves a null cell.
        tok = new Tokenizer(d, 1, "|");
        int cellCount = 0;
        do {
          String cellLabel = tok.nextToken();
          if (cellLabel == null) {
            break;
          }
          if (cellLabel.length() > 0) {
            RichTextLine r = new RichTextLine();
            // A leading [name] becomes the label sent on confirm, and the rest is the text shown.
            if (cellLabel.charAt(0) == '[') {
              int nameEnd = cellLabel.indexOf(']');
              r.label = cellLabel.substring(1, nameEnd);
              cellLabel = cellLabel.substring(nameEnd + 1);
            }
            r.layoutText(cellLabel, 0, 1000, '9', 16);
            cells[i][cellCount] = r;
            // rowHeight grows to fit the tallest cell, so all rows share one height.
            if (rowHeight < r.getTotalHeight())
              rowHeight = ((int)r.getTotalHeight());
          }
          cellCount++;
        }
        while (cellCount < columnCount);
      }
    }
    // Without (r:...), default OK and back soft keys are used.
    if (buttons == null)
      buttons = GameMessageScreen.splitBracketed("[]{ok}确定", "[]{del}返回");
    return true;
  }
}
