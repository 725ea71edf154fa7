/*
 * A full-screen window that draws the map and an overlay behind a framed panel, with an optional
 * centred title and close button. fromJson reads the bounds, frame style and close and background
 * flags. setTitle must follow it, because the title area is placed from y. A tap on the close
 * button only marks it pressed; the next draw at least 600 ms after the press reports the panel to
 * its parent through onChildClick, so the pressed image shows before the panel closes.
 */
package HH.com.widget;

import HH.com.main.GameView;
import HH.com.main.RichTextLine;

import HH.com.map.MapScene;
import HH.com.util.IconDrawer;
import HH.com.util.ResourceCache;
import HH.com.util.TextRenderer;
import HH.com.util.TouchInput;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import org.json.JSONObject;

/**
 * 带有标题的窗口
 * 
 */
public final class TitledPanel extends Widget {
	private Bitmap titleBitmap;

	/**
	 * Set when "close" is above 0. closeBitmap is loaded only then, and each use of closeBitmap
	 * sits behind this flag.
	 */
	private boolean closable;

	private Bitmap closeBitmap;

	private RichTextLine titleText = null;

	/**
	 * Any "shutbg" key turns this off, whatever its value.
	 */
	private boolean showBackground = true;

	/**
	 * How many pixels a long title has moved left.
	 */
	private int scrollOffset;

	/**
	 * The visible title strip, 143x25 px inside the title bitmap; its width also decides whether
	 * the title scrolls.
	 */
	private Rect titleRect = null;

	private int style;

	/** The close button of this panel is pressed. */
	private boolean closePressed;

	public TitledPanel() {
	}

	public Widget fromJson(JSONObject json) {
		try {
			if (json.has("name"))
				name = json.getString("name");

			if (json.has("x"))
				x = json.getInt("x");

			if (json.has("y"))
				y = json.getInt("y");

			if (json.has("width"))
				width = json.getInt("width");

			if (json.has("height"))
				height = json.getInt("height");

			if (json.has("style"))
				style = json.getInt("style");

			if (json.has("close") && json.getInt("close") > 0) {
				closable = true;
				closeBitmap = ResourceCache.loadBitmap("close");
			}

			if (json.has("shutbg")) {
				showBackground = false;
			}
		} catch (Exception e) {
			// Fields read before the failing one keep their values, and the panel is still
			// returned.
			Log.v("run time", "COMPanel.init excetion is " + e.toString());
		}

		return this;
	}

	public void onChildClick(Widget child) {
	}

	public void draw(Canvas canvas, Paint paint) {
		if (showBackground) {
			canvas.drawBitmap(MapScene.mapBitmap, 0, 0, paint);
			TextRenderer.drawImage(canvas, "tou3", 0, 0, GameView.screenWidth,
					GameView.screenHeight);
		}

		// Styles other than 0, 1 and 3 draw no frame.
		if (style == 0)
			IconDrawer.drawPlainPanel(canvas, paint, x, y, width, height,
					"rect2");
		else if (style == 1)
			IconDrawer.drawPanel(canvas, paint, x, y, width, height, "rect");
		else if (style == 3)
			IconDrawer.drawPlainPanel(canvas, paint, x, y, width, height, "");

		if (titleBitmap != null) {
			// The title bitmap is centred on the screen, not on the panel, and straddles the top
			// edge y.
			canvas
					.drawBitmap(
							titleBitmap,
							(GameView.screenWidth - titleBitmap.getWidth()) / 2,
							y - titleBitmap.getHeight() / 2 - 5, paint);

			if (titleText != null) {
				if (titleText.width <= titleRect.width()) {
					titleText.draw(
							canvas,
							48,
							(GameView.screenWidth - titleText.width) / 2 - 2,
							y - titleBitmap.getHeight() / 2 + 5);
				} else {
					// 标题过长时在标题区域内滚动显示
					if (scrollOffset < titleText.width * 2) {
						// Example: a 300 px title starts at the right edge of the 143 px strip and
						// moves 10 px per frame. It is gone at offset 443 and restarts at 600, so
						// one cycle takes 60 frames.
						scrollOffset += 10;
					} else {
						scrollOffset = 0;
					}

					canvas.save();
					canvas.clipRect(titleRect);
					titleText.draw(canvas, 48, titleRect.right - scrollOffset, y
							- titleBitmap.getHeight() / 2 + 5);
					canvas.restore();
				}
			}
		}

		if (closable) {
			// A pressed close button shows the pressed image.
			if (closePressed) {
				canvas.drawBitmap(ResourceCache.loadBitmap("close_1"), x + width
						- closeBitmap.getWidth() - 15, y - closeBitmap.getHeight() + 5,
						paint);
			} else {
				canvas.drawBitmap(closeBitmap, x + width - closeBitmap.getWidth()
						- 15, y - closeBitmap.getHeight() + 5, paint);
			}
		}

		// Because draw triggers the close, the close fires only while the panel keeps being drawn.
		long delta = System.currentTimeMillis() - GameView.pressTime;
		if (delta >= 600 && closePressed) {
			parent.onChildClick(this);
			closePressed = false;
		}
	}

	public void setTitle(String text) {
		// An empty text keeps any earlier title.
		if ("".equals(text))
			return;

		titleText = new RichTextLine();
		titleText.layoutText(text, 0, 100000, '0', 16);

		titleBitmap = ResourceCache.loadBitmap("comtitle");

		// The strip runs from 24 to 167 px into the centred title bitmap, so y must be set before
		// this call.
		titleRect = new Rect((GameView.screenWidth - titleBitmap.getWidth()) / 2 + 24,
				y - titleBitmap.getHeight() / 2 + 3, (GameView.screenWidth - titleBitmap
						.getWidth())
						/ 2 + 167, y - titleBitmap.getHeight() / 2 + 28);
	}

	@Override
	public boolean handleTouch(int x1, int y1, int x2, int y2, int action) {
		if (closable) {
			TouchInput.active = true;
			// The hit box reaches 10 px beyond the drawn image on every side. The image is at
			// x+width-cw-15, y-ch+5, and the box starts 10 px further left and up and is 20 px
			// larger.
			if (TouchInput.isTapped(this.x + width - closeBitmap.getWidth() - 25, this.y
					- closeBitmap.getHeight() - 5, closeBitmap.getWidth() + 20,
					closeBitmap.getHeight() + 20)) {
				GameView.pressTime = System.currentTimeMillis();
				closePressed = true;
				TouchInput.clearTouch();
				// Returning true stops a parent's touchChildren loop at this panel.
				return true;
			}

		}
		return false;
	}
}
