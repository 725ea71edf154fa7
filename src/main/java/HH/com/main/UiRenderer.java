/*
 * Draws UI pieces on an Android Canvas: sprite-sheet icons, bitmap digits, tiled panel frames and
 * a three-column info panel. Cell and strip drawing saves the canvas, clips to the target area,
 * draws a whole sheet offset or tiled past the clip, then restores. A lazily built singleton loads
 * the name tables and the main and small icon sheets into static fields on the first lookup or
 * icon draw.
 */
package HH.com.main;

import HH.com.util.AssetLoader;
import HH.com.util.ResourceCache;
import HH.com.util.TextRenderer;
import HH.com.util.Tokenizer;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

public final class UiRenderer {
	/**
	 * Built on first use by indexOfSmile, drawIcon, indexOfSi or drawSmallIcon.
	 */
	private static UiRenderer instance;
	private static Bitmap iconBitmap, icon2Bitmap;
	private static Bitmap smallIconBitmap;
	/**
	 * Lines of t/smile.dat, indexed by position; stays null if readText returned null.
	 */
	public static String[] smileNames;
	private static String[] siNames;
	private static Bitmap numberBitmap;
	private static int[] colors = { -3877160, -14076863, -3020566, -14076607 };

	private UiRenderer() {
		String smileData = AssetLoader.readText("t/smile.dat");
		if (smileData != null)
			smileNames = Tokenizer.split(smileData, "\n");
		String siData = AssetLoader.readText("t/si.dat");
		if (siData != null)
			siNames = Tokenizer.split(siData, "\n");
		iconBitmap = ResourceCache.loadBitmap("ico");
		smallIconBitmap = ResourceCache.loadBitmap("sico");
	}

	/**
	 * Linear scan that returns the first matching index or -1; name must be non-null once the
	 * table exists.
	 */
	public static int indexOfSmile(String name) {
		if (instance == null)
			instance = new UiRenderer();
		if (smileNames != null)
			for (int i = 0; i < smileNames.length; i++)
				if (name.equals(smileNames[i]))
					return i;
		return -1;
	}

	/**
	 * Icons are 18-pixel cells, nine per row; icons from 45 on come from ico2 after subtracting
	 * 45. Icon 20 is column 2, row 2, so the sheet is drawn at (x-36, y-36) behind an 18x18 clip.
	 */
	public static void drawIcon(Canvas canvas, int x, int y, int icon) {
		if (instance == null)
			instance = new UiRenderer();
		canvas.save();
		// REPLACE ignores the caller's clip instead of intersecting with it.
		canvas.clipRect(x, y, x + 18, y + 18, Region.Op.REPLACE);
		if (icon < 45)
			canvas.drawBitmap(iconBitmap, x - icon % 9 * 18, y - icon / 9 * 18,
					null);
		else {
			icon = icon - 45;
			if (icon2Bitmap == null)
				icon2Bitmap = ResourceCache.loadBitmap("ico2");
			canvas.drawBitmap(icon2Bitmap, x - icon % 9 * 18,
					y - icon / 9 * 18, null);
		}
		canvas.restore();
	}

	/**
	 * Puts the frame bitmap at (x, y) and, through drawRegion with per-corner transform and anchor
	 * codes, at the other three corners of the panel; it sets no clip of its own.
	 */
	private static void drawFrameDecor(Canvas canvas, Bitmap frame, int x,
			int y, int width, int height, int mode) {
		canvas.drawBitmap(frame, x, y, null);
		TextRenderer.drawRegion(canvas, frame, 0, 0, frame.getWidth(),
				frame.getHeight(), 2, x + width, y, 24);
		TextRenderer.drawRegion(canvas, frame, 0, 0, frame.getWidth(),
				frame.getHeight(), 1, x, y + height, 36);
		// Mode 2 swaps the bottom-right piece for the pmgr bubble and overlays pmgl only when
		// ticks is a multiple of 5, so it flickers.
		if (mode == 2) {
			Bitmap bubble = ResourceCache.loadBitmap("pmgr");
			TextRenderer.drawRegion(canvas, bubble, 0, 0, bubble.getWidth(),
					bubble.getHeight(), 0, x + width, y + height - 1, 40);
			if (GameView.ticks % 5 == 0) {
				bubble = ResourceCache.loadBitmap("pmgl");
				TextRenderer.drawRegion(canvas, bubble, 0, 0, bubble.getWidth(),
						bubble.getHeight(), 0, x + width - 4, y + height - 6,
						40);
			}
		} else {
			TextRenderer.drawRegion(canvas, frame, 0, 0, frame.getWidth(),
					frame.getHeight(), 3, x + width, y + height, 40);
		}
	}

	/**
	 * Layers, with later ones covering earlier ones: interior, mode 2 bottom bar, corners, side
	 * edges, then top and bottom strips.
	 */
	public static void drawPanel(Canvas canvas, Paint paint, int x, int y,
			int width, int height, String frameData, int mode) {
		Bitmap midBitmap = ResourceCache.loadBitmap("pmgm");
		Bitmap clickBitmap = ResourceCache.loadBitmap("pmgclick");
		int contentTop = y + 8;
		int rowY;
		canvas.save();
		// The interior is inset 7 per side from y+8; mode 2 stops it pmgm's height plus 2 above
		// the bottom, other modes 8 above.
		if (mode == 2)
			canvas.clipRect(x + 7, contentTop, x + 7 + width - 14, 
					contentTop + height - midBitmap.getHeight() - 10);
		else
			canvas.clipRect(x + 7, contentTop, x + 7 + width - 14, 
					contentTop + height - 16);
		// ba tiles run to the screen width in rows 32 apart down to y+height; the clip trims the
		// spill. Mode 3 draws tou5 instead.
		if (mode != 3) {
			rowY = contentTop;
			while (rowY < height + y) {
				int tileCount = 0;
				while (tileCount * ResourceCache.loadBitmap("ba").getWidth() < GameView.screenWidth) {
					canvas.drawBitmap(ResourceCache.loadBitmap("ba"),
						tileCount * ResourceCache.loadBitmap("ba").getWidth()
					+ x, rowY, paint);
					tileCount++;
				}
				rowY += 32;
			}
		} else
			TextRenderer.drawImage(canvas, "tou5", 0, 0, width, height);
		canvas.restore();
		int count;
		// The mode 2 bar of pmgm ends 4 above the bottom, with pmgclick centred on the screen
		// width 4 below the bar's top.
		if (mode == 2) {
			count = 0;
			while (count * midBitmap.getWidth() < GameView.screenWidth) {
				canvas.drawBitmap(midBitmap,
						x + 8 + count * midBitmap.getWidth(), y + height
								- midBitmap.getHeight() - 4, paint);
				count++;
			}
			canvas.drawBitmap(clickBitmap,
					(GameView.screenWidth - clickBitmap.getWidth()) / 2, y
							+ height - midBitmap.getHeight(), paint);
		}
		drawFrameDecor(canvas, ResourceCache.loadBitmap(frameData), x, y, width, height, mode);
		// Side columns are clipped to y+27..y+height-27, leaving 27 pixels at each end for the
		// corners; tiling runs to the screen height.
		Bitmap edgeBitmap = ResourceCache.loadBitmap("frame1");
		canvas.save();
		canvas.clipRect(x + 2, y + 27, x + 2 + edgeBitmap.getWidth(), y + 27
				+ height - 54);
		count = 0;
		while (count * edgeBitmap.getHeight() < GameView.screenHeight) {
			canvas.drawBitmap(edgeBitmap, x + 2, y + 27
					+ count * edgeBitmap.getHeight(), paint);
			count++;
		}
		canvas.restore();
		canvas.save();
		canvas.clipRect(x + width - 7, y + 27,
				x + width - 7 + edgeBitmap.getWidth(), y + 27 + height - 54);
		count = 0;
		while (count * edgeBitmap.getHeight() < GameView.screenHeight) {
			canvas.drawBitmap(edgeBitmap, x + width - 7,
					y + 27 + count * edgeBitmap.getHeight(), paint);
			count++;
		}
		canvas.restore();
		// Repaints pmgm's first 3 rows at screen x 4 to 12, regardless of x.
		if (mode == 2) {
			canvas.save();
			canvas.clipRect(4, y + height - midBitmap.getHeight() - 4, 12, y
					+ height - midBitmap.getHeight() - 4 + 3);
			canvas.drawBitmap(midBitmap, 0, y + height - midBitmap.getHeight()
					- 4, paint);
			canvas.restore();
		}
		// The strips span x+17 to x+width-17, at y+4 and y+height-8.
		Bitmap sculptureBitmap = ResourceCache.loadBitmap("frame2");
		canvas.save();
		canvas.clipRect(x + 17, y + 4, x + 17 + width - 34, y + 4
				+ sculptureBitmap.getHeight());
		count = 0;
		while (count * sculptureBitmap.getWidth() < GameView.screenWidth) {
			canvas.drawBitmap(sculptureBitmap, x + 17
					+ count * sculptureBitmap.getWidth(), y + 4, paint);
			count++;
		}
		canvas.restore();
		canvas.save();
		canvas.clipRect(x + 17, y + height - 8, x + 17 + width - 34, y
				+ height - 8 + sculptureBitmap.getHeight());
		count = 0;
		while (count * sculptureBitmap.getWidth() < GameView.screenWidth) {
			canvas.drawBitmap(sculptureBitmap, x + 17
					+ count * sculptureBitmap.getWidth(), y + height - 8, paint);
			count++;
		}
		canvas.restore();
	}

	/**
	 * lines[0..2] are the values under the level, job and current-map labels; lines[3] is a title
	 * centred on screen above the panel.
	 */
	public static void drawInfoPanel(Canvas canvas, Paint paint, int x, int y,
			int width, int height, String lines[]) {
		// 边框
		TextRenderer.drawRegion(canvas, ResourceCache.loadBitmap("heng3"), 0, 0, width / 2,
				ResourceCache.loadBitmap("heng3").getHeight(), 0, x, y, 20);
		// The right half takes heng3's last width/2 columns, so both bitmap ends show; width 200
		// uses columns 0..99 and the final 100.
		TextRenderer.drawRegion(canvas, ResourceCache.loadBitmap("heng3"),
				ResourceCache.loadBitmap("heng3").getWidth() - width / 2, 0, width / 2,
				ResourceCache.loadBitmap("heng3").getHeight(), 0, x + width / 2, y, 20);
		TextRenderer.drawRegion(canvas, ResourceCache.loadBitmap("heng3"), 0, 0, width / 2,
				ResourceCache.loadBitmap("heng3").getHeight(), 1, x, y + height, 20);
		TextRenderer.drawRegion(canvas, ResourceCache.loadBitmap("heng3"),
				ResourceCache.loadBitmap("heng3").getWidth() - width / 2, 0, width / 2,
				ResourceCache.loadBitmap("heng3").getHeight(), 1, x + width / 2,
				y + height, 20);
		TextRenderer.drawRegion(canvas, ResourceCache.loadBitmap("shu3"), 0, 0,
				ResourceCache.loadBitmap("shu3").getWidth(), height - 5, 0, x,
				y + 5, 20);
		TextRenderer.drawRegion(canvas, ResourceCache.loadBitmap("shu3"), 0, 0,
				ResourceCache.loadBitmap("shu3").getWidth(), height - 5, 0,
				x + width - 5, y + 5, 20);
		// 分隔线与文字
		x = x + 5;
		// x and y are now the inner origin.
		y = y + 3;
		// A mid-height rule splits labels from values; verticals at sampleWidth+4 and twice that
		// split three columns, e.g. x+44 and x+88 for sampleWidth 40.
		paint.setColor(-10922963);
		canvas.drawLine(x, height / 2 + y, x + width - 10, height / 2 + y,
				paint);
		canvas.drawLine(x + GameView.sampleWidth + 4, y + 3, x
				+ GameView.sampleWidth + 4, y + height - 5, paint);
		canvas.drawLine(x + 2 * (GameView.sampleWidth + 4), y + 3,
				x + 2 * (GameView.sampleWidth + 4), y + height - 5, paint);
		// The estimated width is length*sampleWidth/2: screen 480, 4 characters and sampleWidth 40
		// give width 80 and x 200.
		TextRenderer.drawText(canvas, paint, lines[3],
				(int) ((float) (GameView.screenWidth - lines[3].length()
						* GameView.sampleWidth / 2.0f) / 2.0f), y
						- GameView.fontHeight - 5, '1', -32768, -14154997, 20);
		TextRenderer.drawText(canvas, "等级", x + 2, y + 5, 20, -2842789, paint);
		TextRenderer.drawText(canvas, "职业",
				(int) ((float) (x + GameView.sampleWidth + 6)), y + 5, 20, -2842789,
				paint);
		// The third column starts at the inner right edge minus half the width left after two
		// columns: width 200 and sampleWidth 40 give x+195-56 = x+139.
		TextRenderer.drawText(canvas, "当前地图",
				(int) ((float) (x + width - 5) - (float) (width - 2
						* (GameView.sampleWidth + 4)) / 2.0f), y + 5, 17,
				-2842789, paint);
		if (lines != null) {
			TextRenderer.drawText(canvas, paint, lines[0], x + 2,
					GameView.fontHeight + y + 5, '1', -2842790, -14154997, 20);
			TextRenderer.drawText(canvas, paint, lines[1],
					(int) ((float) (x + GameView.sampleWidth + 6)),
					GameView.fontHeight + y + 5, '1', -2842790, -14154997, 20);
			TextRenderer.drawText(canvas, paint, lines[2],
					(int) ((float) (x + width - 5) - (float) (width - 2
							* (GameView.sampleWidth + 4)) / 2.0f),
					GameView.fontHeight + y + 5, '1', -2842790, -14154997, 17);
		}
	}

	/**
	 * Characters come from num at y offset 22 in 8x11 clips, stepping 7; the start moves by
	 * (2-length)*8, so "7" starts at x+8 and "123" at x-8.
	 */
	public static void drawNumber(Canvas canvas, Paint paint, int x, int y,
			String text) {
		int startX;
		int startY = y;
		if (numberBitmap == null)
			numberBitmap = ResourceCache.loadBitmap("num");
		startX = x + (2 - text.length()) * 8;
		for (int j = 0; j < text.length(); j++) {
			int c = text.charAt(j);
			canvas.save();
			canvas.clipRect(startX, startY, startX + 8, startY + 11);
			// Digits use column c-'0'; '-' uses offset 80, and '+' and ':' both use 88; other
			// characters leave a blank cell but still advance.
			if (c >= 48 && c <= 57) {
				canvas.drawBitmap(numberBitmap, startX - (c - 48) * 8,
						startY - 22, paint);
			} else if (c == 45)
				canvas.drawBitmap(numberBitmap, startX - 80, startY - 22, paint);
			else if (c == 43)
				canvas.drawBitmap(numberBitmap, startX - 88, startY - 22, paint);
			else if (c == 58)
				canvas.drawBitmap(numberBitmap, startX - 88, startY - 22, paint);
			canvas.restore();
			startX += 7;
		}
	}

	/**
	 * Same lookup as indexOfSmile, over t/si.dat.
	 */
	public static int indexOfSi(String name) {
		if (instance == null)
			instance = new UiRenderer();
		if (siNames != null) {
			for (int i = 0; i < siNames.length; i++) {
				if (name.equals(siNames[i]))
					return i;
			}
		}
		return -1;
	}

	/**
	 * sico is one row of 9-pixel cells; icon 3 draws it at x-27. This clip intersects with the
	 * caller's.
	 */
	public static void drawSmallIcon(Canvas canvas, int x, int y, int icon) {
		if (instance == null)
			instance = new UiRenderer();
		canvas.save();
		canvas.clipRect(x, y, x + 9, y + 9);
		canvas.drawBitmap(smallIconBitmap, x - icon * 9, y, null);
		canvas.restore();
	}

	/**
	 * Like drawPanel without tiling: tou7 background at (x+5, y+8), frame3 sides at x+5 and
	 * x+width-7, and frame2 strips from x+7 to x+width-7.
	 */
	public static void drawFramedPanel(Canvas canvas, Paint paint, int x, int y,
			int width, int height, String resName, int mode) {
		TextRenderer.drawImage(canvas, "tou7", x + 5, y + 8, width - 10,
				height - 80);
		Bitmap edgeBitmap = ResourceCache.loadBitmap("frame3");
		canvas.save();
		canvas.clipRect(x + 5, y + 7, x + 5 + edgeBitmap.getWidth(), y + 7
				+ height - 14);
		int tileCount = 0;
		while (tileCount * edgeBitmap.getHeight() < GameView.screenHeight) {
			canvas.drawBitmap(edgeBitmap, x + 5, y + 7
					+ tileCount * edgeBitmap.getHeight(), paint);
			tileCount++;
		}
		canvas.restore();
		canvas.save();
		canvas.clipRect(x + width - 7, y + 7, x + width - 7
				+ edgeBitmap.getWidth(), y + 7 + height - 14);
		tileCount = 0;
		while (tileCount * edgeBitmap.getHeight() < GameView.screenHeight) {
			canvas.drawBitmap(edgeBitmap, x + width - 7, y + 7
					+ tileCount * edgeBitmap.getHeight(), paint);
			tileCount++;
		}
		canvas.restore();
		Bitmap sculptureBitmap = ResourceCache.loadBitmap("frame2");
		canvas.save();
		canvas.clipRect(x + 7, y + 4, x + 7 + width - 14, y + 4
				+ sculptureBitmap.getHeight());
		tileCount = 0;
		while (tileCount * sculptureBitmap.getWidth() < GameView.screenWidth) {
			canvas.drawBitmap(sculptureBitmap, x + 7
					+ tileCount * sculptureBitmap.getWidth(), y + 4, paint);
			tileCount++;
		}
		canvas.restore();
		canvas.save();
		canvas.clipRect(x + 7, y + height - 8, x + 7 + width - 14, y + height
				- 8 + sculptureBitmap.getHeight());
		tileCount = 0;
		while (tileCount * sculptureBitmap.getWidth() < GameView.screenWidth) {
			canvas.drawBitmap(sculptureBitmap, x + 7
					+ tileCount * sculptureBitmap.getWidth(), y + height - 8,
					paint);
			tileCount++;
		}
		canvas.restore();
		// An empty resName skips the corners.
		if (!"".equals(resName))
			drawFrameDecor(canvas, ResourceCache.loadBitmap(resName), x, y, width, height, mode);
	}

	/**
	 * n5 holds 7x11 digit cells in a row; digitIndex 4 draws it at x-28.
	 */
	public static void drawDigit(Canvas canvas, int x, int y, int digitIndex) {
		canvas.save();
		canvas.clipRect(x, y, x + 7, y + 11);
		canvas.drawBitmap(ResourceCache.loadBitmap("n5"), x - digitIndex * 7,
				y, null);
		canvas.restore();
	}
}
