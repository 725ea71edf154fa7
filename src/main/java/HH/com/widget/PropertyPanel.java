/*
 * Draws a fixed panel image with rows of numbers, taken from a comma-separated text given to
 * setLines. draw puts the first two values in one column and the rest in pairs across two columns.
 * drawNumbers cuts each character out of a strip bitmap by clipping. The panel has no children and
 * takes no touches.
 */
package HH.com.widget;

import HH.com.util.ResourceCache;
import HH.com.util.TextRenderer;
import HH.com.util.Tokenizer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.json.JSONException;
import org.json.JSONObject;

public final class PropertyPanel extends Widget {
	public PropertyPanel() {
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
			else
				width = 189;

			if (json.has("height"))
				height = json.getInt("height");
			else
				height = 129;
		} catch (JSONException e) {
			// Any malformed field yields null instead of a partly read panel.
			return null;
		}

		return this;
	}

	/**
	 * Null until setLines runs; until then draw shows only the background and the header bar.
	 */
	private String[] lines = null;

	private Bitmap digitBitmap;

	public void onChildClick(Widget child) {
	}

	public void draw(Canvas canvas, Paint paint) {
		canvas.drawBitmap(ResourceCache.loadBitmap("propertylist"), x, y, paint);
		TextRenderer.drawHeaderBar(canvas, paint, x + 5, y - 7, width - 10);

		if (lines == null)
			return;

		drawNumbers(canvas, x + 40, y + 5, lines[0], paint);
		drawNumbers(canvas, x + 40, y + 23, lines[1], paint);
		int j = 0;
		// Pairs go into rows 18 px apart starting at y+41, with the second value of each pair 92
		// px to the right; 6 values put lines[2] and lines[3] at y+41 and lines[4] and lines[5] at
		// y+59.
		for (int i = 0; i < lines.length - 2; i += 2, j += 18) {
			drawNumbers(canvas, x + 40, y + 41 + j, lines[i + 2], paint);
			drawNumbers(canvas, x + 40 + 92, y + 41 + j, lines[i + 3], paint);
		}
	}

	private void drawNumbers(Canvas canvas, int x, int y, String num, Paint paint) {
		int yOffset = 0;
		if (digitBitmap == null) {
			digitBitmap = ResourceCache.loadBitmap("num4equip");
		}

		// The first character picks the strip row for the whole string: '+' gives row 2 (20 px
		// down), '-' gives row 1, and anything else gives row 0.
		if (num.startsWith("+"))
			yOffset = 10 * 2;
		else if (num.startsWith("-"))
			yOffset = 10;

		for (int i = 0; i < num.length(); i++) {
			int digit = num.charAt(i);
			canvas.save();
			canvas.clipRect(x, y, x+7, y+10);
			if (digit >= '0' && digit <= '9') {
				// Each glyph is a 7x10 cell, and shifting the bitmap left by column*7 puts that
				// column under the clip; '3' draws the strip at x-21. '/', '+' and '-' use columns
				// 10, 11 and 12; any other character leaves its cell blank but still takes up 7
				// px.
				canvas.drawBitmap(digitBitmap, x - (digit - '0') * 7, y - yOffset, paint);
			} else if (digit == '/') {
				canvas.drawBitmap(digitBitmap, x - 70, y - yOffset, paint);
			} else if (digit == '+') {
				canvas.drawBitmap(digitBitmap, x - 77, y - yOffset, paint);
			} else if (digit == '-') {
				canvas.drawBitmap(digitBitmap, x - 84, y - yOffset, paint);
			}
			canvas.restore();
			x += 7;
		}
	}

	public void setLines(String text) {
		lines = Tokenizer.split(text, ",");
	}
	
	@Override
	public boolean handleTouch(int x1, int y1, int x2, int y2, int action) {
		return false;
	}
}
