package HH.com.util;

import HH.com.main.GameView;
import HH.com.main.RichTextLine;

import HH.com.map.TileFrames;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Static drawing helper with MIDP semantics: anchors are Graphics anchors (HCENTER 1, VCENTER 2,
 * LEFT 4, RIGHT 8, TOP 16, BOTTOM 32) and transforms are Sprite.TRANS_* codes (0-7).
 */
public final class TextRenderer {
	/** Counted down once per posted frame by RenderThread. */
	public static int primaryTimer;
	public static int secondaryTimer;

	private static Paint barPaint = new Paint();

	/**
	 * Draws the region (sx, sy, w, h) of src with a Sprite transform at an anchor. Transforms 4-7
	 * swap the axes, so the drawn size is h x w. The drawn rect is clipped, never cut out of the
	 * bitmap, so a region partly outside src simply shows less.
	 */
	public static void drawRegion(Canvas canvas, Bitmap src, int sx, int sy, int w, int h,
			int transform, int x, int y, int anchor) {
		int dw = transform >= 4 ? h : w;
		int dh = transform >= 4 ? w : h;
		if ((anchor & 1) != 0)
			x -= dw / 2;
		else if ((anchor & 8) != 0)
			x -= dw;
		if ((anchor & 2) != 0)
			y -= dh / 2;
		else if ((anchor & 32) != 0)
			y -= dh;
		// Region point (u, v) goes to (a*u + b*v + c, d*u + e*v + f).
		float[] t;
		switch (transform) {
		case 1: // MIRROR_ROT180: vertical flip
			t = new float[] { 1, 0, 0, 0, -1, h };
			break;
		case 2: // MIRROR
			t = new float[] { -1, 0, w, 0, 1, 0 };
			break;
		case 3: // ROT180
			t = new float[] { -1, 0, w, 0, -1, h };
			break;
		case 4: // MIRROR_ROT270
			t = new float[] { 0, 1, 0, 1, 0, 0 };
			break;
		case 5: // ROT90
			t = new float[] { 0, -1, h, 1, 0, 0 };
			break;
		case 6: // ROT270
			t = new float[] { 0, 1, 0, -1, 0, w };
			break;
		case 7: // MIRROR_ROT90
			t = new float[] { 0, -1, h, -1, 0, w };
			break;
		default:
			t = new float[] { 1, 0, 0, 0, 1, 0 };
		}
		Matrix matrix = new Matrix();
		matrix.setValues(new float[] { t[0], t[1], t[2], t[3], t[4], t[5], 0, 0, 1 });
		matrix.preTranslate(-sx, -sy);
		matrix.postTranslate(x, y);
		canvas.save();
		canvas.clipRect(x, y, x + dw, y + dh);
		canvas.drawBitmap(src, matrix, null);
		canvas.restore();
	}

	/** Tiles the named bitmap over the rect, starting at its top-left corner. */
	public static void drawImage(Canvas canvas, String name, int x, int y, int width, int height) {
		Bitmap bitmap = ResourceCache.loadBitmap(name);
		canvas.save();
		canvas.clipRect(x, y, x + width, y + height);
		for (int ty = y; ty < y + height; ty += bitmap.getHeight())
			for (int tx = x; tx < x + width; tx += bitmap.getWidth())
				canvas.drawBitmap(bitmap, tx, ty, null);
		canvas.restore();
	}

	/**
	 * Plain text at an anchor. The colour is made opaque, as MIDP setColor ignores the high byte;
	 * the paint's size is kept and its colour and alignment are restored.
	 */
	public static void drawText(Canvas canvas, String text, int x, int y, int anchor, int color,
			Paint paint) {
		int oldColor = paint.getColor();
		Paint.Align oldAlign = paint.getTextAlign();
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setColor(color | 0xFF000000);
		drawAnchored(canvas, text, x, y, anchor, paint);
		paint.setColor(oldColor);
		paint.setTextAlign(oldAlign);
	}

	/**
	 * Text with a second colour: style '1' puts it as a shadow 1 px down-right, style '3' as a 1 px
	 * outline on the four sides; any other style draws plain text.
	 */
	public static void drawText(Canvas canvas, Paint paint, String text, int x, int y, char style,
			int color, int edgeColor, int anchor) {
		if (style == '1') {
			drawText(canvas, text, x + 1, y + 1, anchor, edgeColor, paint);
		} else if (style == '3') {
			drawText(canvas, text, x - 1, y, anchor, edgeColor, paint);
			drawText(canvas, text, x + 1, y, anchor, edgeColor, paint);
			drawText(canvas, text, x, y - 1, anchor, edgeColor, paint);
			drawText(canvas, text, x, y + 1, anchor, edgeColor, paint);
		}
		drawText(canvas, text, x, y, anchor, color, paint);
	}

	/** y is the top of the text for TOP and its bottom for BOTTOM, not the baseline. */
	private static void drawAnchored(Canvas canvas, String text, float x, float y, int anchor,
			Paint paint) {
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		if ((anchor & 1) != 0)
			x -= paint.measureText(text) / 2;
		else if ((anchor & 8) != 0)
			x -= paint.measureText(text);
		if ((anchor & 32) != 0)
			y -= fm.descent;
		else if ((anchor & 2) != 0)
			y -= (fm.top + fm.descent) / 2;
		else
			y -= fm.top;
		canvas.drawText(text, x, y, paint);
	}

	/**
	 * Soft-key labels on "comm" buttons along the bottom edge, as PetCommandPanel draws them: the
	 * left button uses the bitmap's upper half and sits at x 0, the right one its lower half and
	 * ends at the screen's right edge. Labels are rich text, so "{ok}" shows its icon. Either label
	 * may be null.
	 */
	public static void drawSoftKeys(Canvas canvas, Paint paint, String left, String right) {
		Bitmap bitmap = ResourceCache.loadBitmap("comm");
		int height = bitmap.getHeight() / 2;
		int w = GameView.screenWidth;
		int y = GameView.screenHeight - height;
		if (left != null) {
			RichTextLine label = RichTextLine.parseLines(left, left.length(), w, 16);
			int textWidth = label == null ? 0 : RichTextLine.getMaxWidth(label);
			canvas.save();
			canvas.clipRect(0, y, textWidth + 16, y + height);
			canvas.drawBitmap(bitmap, 0, y, paint);
			canvas.restore();
			canvas.save();
			// The bitmap's last 10 px close the button.
			canvas.clipRect(textWidth + 16, y, textWidth + 26, y + height);
			canvas.drawBitmap(bitmap, textWidth + 26 - bitmap.getWidth(), y, paint);
			canvas.restore();
			if (label != null)
				label.draw(canvas, -1, 12, y + 2);
		}
		if (right != null) {
			RichTextLine label = RichTextLine.parseLines(right, right.length(), w, 16);
			int textWidth = label == null ? 0 : RichTextLine.getMaxWidth(label);
			canvas.save();
			canvas.clipRect(w - textWidth - 16, y, w, y + height);
			canvas.drawBitmap(bitmap, w - bitmap.getWidth(), y - height, paint);
			canvas.restore();
			canvas.save();
			canvas.clipRect(w - textWidth - 26, y, w - textWidth - 16, y + height);
			canvas.drawBitmap(bitmap, w - textWidth - 26, y - height, paint);
			canvas.restore();
			if (label != null)
				label.draw(canvas, -1, w - textWidth - 12, y + 2);
		}
	}

	/**
	 * Horizontal bar along a panel's top edge, drawn from "heng3" as drawInfoPanel draws its top
	 * border: the bitmap's left end on the left half and its right end on the right half.
	 */
	public static void drawHeaderBar(Canvas canvas, Paint paint, int x, int y, int width) {
		Bitmap bar = ResourceCache.loadBitmap("heng3");
		drawRegion(canvas, bar, 0, 0, width / 2, bar.getHeight(), 0, x, y, 20);
		drawRegion(canvas, bar, bar.getWidth() - (width - width / 2), 0, width - width / 2,
				bar.getHeight(), 0, x + width / 2, y, 20);
	}

	/** A 3 px track of the given height with a thumb at index out of count. */
	public static void drawScrollBar(Canvas canvas, int x, int y, int height, int count, int index) {
		barPaint.setColor(-10922963);
		canvas.drawRect(x, y, x + 3, y + height, barPaint);
		barPaint.setColor(-2842789);
		canvas.drawRect(x, y + index * height / count, x + 3, y + (index + 1) * height / count,
				barPaint);
	}

	/**
	 * A sprite inside rich text, drawn as Actor.drawActor draws one: values are the part images,
	 * x is its centre and y its foot.
	 */
	public static void drawItem(Canvas canvas, int x, int y, int spriteId, int[] values,
			boolean visible) {
		TileFrames sprite = ResourceCache.loadSpt(spriteId);
		if (visible && sprite != null)
			sprite.draw(canvas, values, x, y, 0, GameView.ticks);
	}

	/** The loading screen's sprite, centred and standing on the progress bar. */
	public static void drawFrames(Canvas canvas, int tick, TileFrames sprite, int sequence) {
		if (sprite != null)
			sprite.draw(canvas, null, GameView.screenWidth / 2, GameView.screenHeight - 70,
					sequence, tick);
	}

	/** Called at the end of the character-select screen; it has nothing more to draw. */
	public static void flush(Canvas canvas, Paint paint) {
	}
}
