/*
 * Draws the game's small UI graphics onto an Android Canvas: 18x18 icons, 9x9 small icons, number
 * glyphs, badges and three kinds of framed panel. Each sprite is cut from a sheet by clipping the
 * canvas to one cell and drawing the whole sheet shifted so that cell lands on the target point.
 * Every draw is wrapped in save/restore so the clip does not leak. The icon sheets are loaded once
 * by a lazily created singleton, while the number and second icon sheets load on first use.
 */
package HH.com.util;

import HH.com.main.GameView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class IconDrawer {
	private static String[] smileLines;
	private static Bitmap iconSheet;
	private static Bitmap smallIconSheet;
	private static String[] siLines;
	private static Bitmap numSheet;
	/**
	 * Serves only as a marker that the constructor has already filled the static sheets and line
	 * arrays.
	 */
	private static IconDrawer instance;
	private static int[] colors;
	private static Bitmap icons2Sheet;
	static {
		final int[] defaultColors = { -3877160, -14076863, -3020566, -14076607 };
		IconDrawer.colors = defaultColors;
	}
	
	/**
	 * Splits each text asset into lines only when it could be read, leaving the array null
	 * otherwise, and loads the two sheets that drawIcon and drawSmallIcon need before their first
	 * draw.
	 */
	private IconDrawer() {
		final String iconConfig = AssetLoader.readText("t/smile.dat");
		if (iconConfig != null) {
			IconDrawer.smileLines = Tokenizer.split(iconConfig, "\n");
		}
		final String smallIconConfig = AssetLoader.readText("t/si.dat");
		if (smallIconConfig != null) {
			IconDrawer.siLines = Tokenizer.split(smallIconConfig, "\n");
		}
		IconDrawer.iconSheet = ResourceCache.loadBitmap("ico");
		IconDrawer.smallIconSheet = ResourceCache.loadBitmap("sico");
	}
	
	/**
	 * Sheets hold 9 icons per row in 18-pixel cells; index 20 picks column 20 % 9 = 2 and row 20 /
	 * 9 = 2, so the sheet is drawn at (x - 36, y - 36) and the 18x18 clip shows just that cell.
	 */
	public static void drawIcon(final Canvas canvas, final int x, final int y, int iconIndex) {
		if (IconDrawer.instance == null)
			IconDrawer.instance = new IconDrawer();
		canvas.save();
		canvas.clipRect(x, y, x + 18, y + 18);
		// Indexes 0 to 44 fill the first sheet's five rows; from 45 on the index is rebased onto
		// the second sheet, so 50 becomes column 5 of row 0 there.
		if (iconIndex < 45) {
			canvas.drawBitmap(IconDrawer.iconSheet, x - iconIndex % 9 * 18, y - iconIndex / 9 * 18, null);
		} else {
			iconIndex -= 45;
			if (IconDrawer.icons2Sheet == null)
				IconDrawer.icons2Sheet = ResourceCache.loadBitmap("ico2");
			canvas.drawBitmap(IconDrawer.icons2Sheet, x - iconIndex % 9 * 18, y - iconIndex / 9 * 18, null);
		}
		canvas.restore();
	}
	
	/**
	 * Uses one image for all four corners: it is drawn as is at (x, y), then through
	 * TextRenderer.drawRegion at (x + w, y), (x, y + h) and (x + w, y + h) with different
	 * transform and anchor codes.
	 */
	private static void drawBorderedBitmap(final Canvas canvas, final Bitmap image, final int x, final int y, final int w, final int h, final int mode) {
		canvas.drawBitmap(image, x, y, null);
		TextRenderer.drawRegion(canvas, image, 0, 0, image.getWidth(), image.getHeight(), 2, x + w, y, 24);
		TextRenderer.drawRegion(canvas, image, 0, 0, image.getWidth(), image.getHeight(), 1, x, y + h, 36);
		// Mode 2 swaps the bottom-right corner for the pmgr image and, on frames where
		// GameView.ticks is a multiple of 5, adds pmgl 4 px left and 6 px up from that corner.
		if (mode == 2) {
			final Bitmap corner = ResourceCache.loadBitmap("pmgr");
			TextRenderer.drawRegion(canvas, corner, 0, 0, corner.getWidth(), corner.getHeight(), 0, x + w, y + h - 1, 40);
			if (GameView.ticks % 5 == 0) {
				final Bitmap overlay = ResourceCache.loadBitmap("pmgl");
				TextRenderer.drawRegion(canvas, overlay, 0, 0, overlay.getWidth(), overlay.getHeight(), 0, x + w - 4, y + h - 6, 40);
			}
		} else {
			TextRenderer.drawRegion(canvas, image, 0, 0, image.getWidth(), image.getHeight(), 3, x + w, y + h, 40);
		}
	}
	
	/**
	 * Draws in four passes: background tiles, corner pieces from the bitmap keyed by title, frame1
	 * side strips, then frame2 top and bottom strips. Each strip loop tiles across the full screen
	 * size and relies on its clip rectangle to trim it to the panel.
	 */
	public static void drawPanel(final Canvas canvas, final Paint paint, final int x, final int y, final int w, final int h, final String title) {
		int col = 0;
		ResourceCache.loadBitmap("pmgm");
		ResourceCache.loadBitmap("pmgclick");
		// The background is clipped to the area inset 7 px from the sides and 8 px from the top, w
		// - 14 by h - 16. Rows of ba tiles step down 32 px until y + h, each row starting at x.
		int whiteBgY = y + 8;
		final int whiteBgW = w - 14;
		final int whiteBgH = h - 16;
		canvas.save();
		canvas.clipRect(x + 7, whiteBgY, x + 7 + whiteBgW, whiteBgY + whiteBgH);
		while (whiteBgY < h + y) {
			for (int i = 0; ResourceCache.loadBitmap("ba").getWidth() * i < GameView.screenWidth; ++i) {
				canvas.drawBitmap(ResourceCache.loadBitmap("ba"), ResourceCache.loadBitmap("ba").getWidth() * i + x, whiteBgY, paint);
			}
			whiteBgY += 32;
		}
		canvas.restore();
		drawBorderedBitmap(canvas, ResourceCache.loadBitmap(title), x, y, w, h, 1);
		final Bitmap verticalEdge = ResourceCache.loadBitmap("frame1");
		canvas.save();
		// Side strips run from y + 27 to y + h - 27, height h - 54, leaving room for the corners;
		// with h = 120 they cover y + 27 to y + 93.
		canvas.clipRect(x + 2, y + 27, x + 2 + verticalEdge.getWidth(), y + 27 + h - 54);
		for (int j = 0; verticalEdge.getHeight() * j < GameView.screenHeight; ++j) {
			canvas.drawBitmap(verticalEdge, x + 2, y + 27 + verticalEdge.getHeight() * j, paint);
		}
		canvas.restore();
		canvas.save();
		canvas.clipRect(x + w - 7, y + 27, x + w - 7 + verticalEdge.getWidth(), y + 27 + (h - 54));
		for (int j = 0; verticalEdge.getHeight() * j < GameView.screenHeight; ++j) {
			canvas.drawBitmap(verticalEdge, x + w - 7, y + 27 + verticalEdge.getHeight() * j, paint);
		}
		canvas.restore();
		final Bitmap horizontalEdge = ResourceCache.loadBitmap("frame2");
		canvas.save();
		canvas.clipRect(x + 17, y + 4, x + 17 + w - 34, y + 4 + horizontalEdge.getHeight());
		for (int k = 0; horizontalEdge.getWidth() * k < GameView.screenWidth; ++k) {
			canvas.drawBitmap(horizontalEdge, x + 17 + horizontalEdge.getWidth() * k, y + 4, paint);
		}
		canvas.restore();
		canvas.save();
		canvas.clipRect(x + 17, y + h - 8, x + 17 + w - 34, y + h - 8 + horizontalEdge.getHeight());
		while (horizontalEdge.getWidth() * col < GameView.screenWidth) {
			canvas.drawBitmap(horizontalEdge, x + 17 + horizontalEdge.getWidth() * col, y + h - 8, paint);
			++col;
		}
		canvas.restore();
	}
	
	/**
	 * Always placed at x = 0. It first draws tou7 over the full screen area and again over the
	 * panel inset by 5 px, then adds the frame3 sides and frame2 top and bottom.
	 */
	public static void drawTitledPanel(final Canvas canvas, final Paint paint, final int y, final int w, final int h, final String title, final int mode) {
		final int x = 0;
		TextRenderer.drawImage(canvas, "tou7", 0, 0, GameView.screenWidth, GameView.screenHeight);
		TextRenderer.drawImage(canvas, "tou7", 5, y + 5, w - 10, h - 10);
		final Bitmap verticalEdge = ResourceCache.loadBitmap("frame3");
		canvas.save();
		canvas.clipRect(5, y + 7, 5 + verticalEdge.getWidth(), y + 7 + h - 14);
		for (int i = 0; verticalEdge.getHeight() * i < GameView.screenHeight; ++i) {
			canvas.drawBitmap(verticalEdge, 5f, y + 7 + verticalEdge.getHeight() * i, paint);
		}
		canvas.restore();
		canvas.save();
		canvas.clipRect(x + w - 7, y + 7, x + w - 7 + verticalEdge.getWidth(), y + 7 + (h - 14));
		for (int i = 0; verticalEdge.getHeight() * i < GameView.screenHeight; ++i) {
			canvas.drawBitmap(verticalEdge, x + w - 7, y + 7 + verticalEdge.getHeight() * i, paint);
		}
		canvas.restore();
		final Bitmap horizontalEdge = ResourceCache.loadBitmap("frame2");
		canvas.save();
		canvas.clipRect(7, y + 4, x + w + 7 - 14, y + 4 + horizontalEdge.getHeight());
		for (int j = 0; horizontalEdge.getWidth() * j < GameView.screenWidth; ++j) {
			canvas.drawBitmap(horizontalEdge, horizontalEdge.getWidth() * j + 7, y + 4, paint);
		}
		canvas.restore();
		canvas.save();
		canvas.clipRect(7, y + h - 8, x + w + 7 - 14, y + h - 8 + horizontalEdge.getHeight());
		for (int j = 0; horizontalEdge.getWidth() * j < GameView.screenWidth; ++j) {
			canvas.drawBitmap(horizontalEdge, horizontalEdge.getWidth() * j + 7, y + h - 8, paint);
		}
		canvas.restore();
		// Mode 2 tiles a pmgm band along the inner bottom edge, clipped from 8 to w - 20. It then
		// centers pmgclick on the screen width, 4 px below the band's top.
		if (mode == 2) {
			final Bitmap bottomBand = ResourceCache.loadBitmap("pmgm");
			final Bitmap clickImage = ResourceCache.loadBitmap("pmgclick");
			canvas.save();
			canvas.clipRect(8, y + h - bottomBand.getHeight() - 4, x + w - 20, y + h - 4);
			for (int j = 0; bottomBand.getWidth() * j < GameView.screenWidth; ++j) {
				canvas.drawBitmap(bottomBand, bottomBand.getWidth() * j + 8, y + h - bottomBand.getHeight() - 4, paint);
			}
			canvas.restore();
			canvas.drawBitmap(clickImage, (GameView.screenWidth - clickImage.getWidth()) / 2, y + h - bottomBand.getHeight(), paint);
		}
		// An empty title skips the corners entirely. Mode is passed on so that mode 2 also gets
		// the special bottom-right corner.
		if (!"".equals(title)) {
			drawBorderedBitmap(canvas, ResourceCache.loadBitmap(title), x, y, w, h, mode);
		}
	}
	
	/**
	 * Each glyph is an 8x11 cell; digit d sits at column d, '-' at column 10, '+' at column 11 and
	 * ':' at column 12.
	 */
	public static void drawNumber(final Canvas canvas, final Paint paint, int x, final int y, final String chars, final int mode) {
		if (IconDrawer.numSheet == null)
			IconDrawer.numSheet = ResourceCache.loadBitmap("num");
		// digits, '-', '+' and ':' are cut from the number sheet; mode selects the row
		for (int i = 0; i < chars.length(); ++i) {
			final int ch = chars.charAt(i);
			canvas.save();
			canvas.clipRect(x, y, x + 8, y + 11);
			if (ch >= '0' && ch <= '9') {
				canvas.drawBitmap(IconDrawer.numSheet, x - (ch - '0') * 8, y - mode * 11, paint);
			} else if (ch == '-') {
				canvas.drawBitmap(IconDrawer.numSheet, x - 80, y - mode * 11, paint);
			} else if (ch == '+') {
				canvas.drawBitmap(IconDrawer.numSheet, x - 88, y - mode * 11, paint);
			} else if (ch == ':') {
				canvas.drawBitmap(IconDrawer.numSheet, x - 96, y - mode * 11, paint);
			}
			canvas.restore();
			// The 7 px advance against 8 px glyphs makes neighbours overlap by one column. A
			// character outside the handled set draws nothing but still advances. For "12" in mode
			// 0, the sheet is drawn at x - 8 for '1' and at (x + 7) - 16 for '2'.
			x += 7;
		}
	}
	
	/**
	 * Small icons sit in one row of 9x9 cells, so index 3 draws the sheet at x - 27; this method
	 * also creates the singleton so that sheet is loaded.
	 */
	public static void drawSmallIcon(final Canvas canvas, final int x, final int y, final int iconIndex) {
		if (IconDrawer.instance == null)
			IconDrawer.instance = new IconDrawer();
		canvas.save();
		canvas.clipRect(x, y, x + 9, y + 9);
		canvas.drawBitmap(IconDrawer.smallIconSheet, x - iconIndex * 9, y, null);
		canvas.restore();
	}
	
	/**
	 * Same frame layout as drawTitledPanel but at any x, with no full-screen fill and no mode
	 * option. The tou7 fill covers x + 5, y + 8, w - 10 by h - 15, and corners use mode 1 when
	 * title is not empty.
	 */
	public static void drawPlainPanel(final Canvas canvas, final Paint paint, final int x, final int y, final int w, final int h, final String title) {
		int col = 0;
		TextRenderer.drawImage(canvas, "tou7", x + 5, y + 8, w - 10, h - 15);
		final Bitmap verticalEdge = ResourceCache.loadBitmap("frame3");
		canvas.save();
		canvas.clipRect(x + 5, y + 7, x + 5 + verticalEdge.getWidth(), y + 7 + h - 14);
		for (int i = 0; verticalEdge.getHeight() * i < GameView.screenHeight; ++i) {
			canvas.drawBitmap(verticalEdge, x + 5, y + 7 + verticalEdge.getHeight() * i, paint);
		}
		canvas.restore();
		canvas.save();
		canvas.clipRect(x + w - 7, y + 7, x + w - 7 + verticalEdge.getWidth(), y + 7 + (h - 14));
		for (int i = 0; verticalEdge.getHeight() * i < GameView.screenHeight; ++i) {
			canvas.drawBitmap(verticalEdge, x + w - 7, y + 7 + verticalEdge.getHeight() * i, paint);
		}
		canvas.restore();
		final Bitmap horizontalEdge = ResourceCache.loadBitmap("frame2");
		canvas.save();
		canvas.clipRect(x + 7, y + 4, x + 7 + w - 14, y + 4 + horizontalEdge.getHeight());
		for (int j = 0; horizontalEdge.getWidth() * j < GameView.screenWidth; ++j) {
			canvas.drawBitmap(horizontalEdge, x + 7 + horizontalEdge.getWidth() * j, y + 4, paint);
		}
		canvas.restore();
		canvas.save();
		canvas.clipRect(x + 7, y + h - 8, x + 7 + w - 14, y + h - 8 + horizontalEdge.getHeight());
		while (horizontalEdge.getWidth() * col < GameView.screenWidth) {
			canvas.drawBitmap(horizontalEdge, x + 7 + horizontalEdge.getWidth() * col, y + h - 8, paint);
			++col;
		}
		canvas.restore();
		if (!"".equals(title)) {
			drawBorderedBitmap(canvas, ResourceCache.loadBitmap(title), x, y, w, h, 1);
		}
	}
	
	/**
	 * Badge glyphs are 7x11 cells in one row of the n5 image, which is fetched by key on every
	 * call.
	 */
	public static void drawBadge(final Canvas canvas, final int x, final int y, final int glyphIndex) {
		canvas.save();
		canvas.clipRect(x, y, x + 7, y + 11);
		canvas.drawBitmap(ResourceCache.loadBitmap("n5"), x - glyphIndex * 7, y, null);
		canvas.restore();
	}
}
