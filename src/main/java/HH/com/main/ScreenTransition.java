/*
 * Draws full-screen transitions chosen by mode: sequences of the tou7, tou5 and tou3 images (modes
 * 0 and 5), a loading screen with tip text and a progress bar (mode 1), and black wipes by
 * columns, by rows or outward from the middle (modes 2 to 4). startAtBegin or startAtEnd sets the
 * mode, the starting frame and visible. draw then renders the current frame, which the caller must
 * advance between calls, and clears visible once a mode runs past its last frame. Wipes cover the
 * screen during frames 0 to 9, can hold it black while paused, and uncover it during frames 10 to
 * 19.
 */
package HH.com.main;

import HH.com.map.BattleScreen;
import HH.com.map.MapScene;
import HH.com.map.TileFrames;
import HH.com.util.ResourceCache;
import HH.com.util.TextRenderer;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public final class ScreenTransition {
	/**
	 * Loaded on first use and shared by all instances.
	 */
	private static Bitmap progressBitmap;
	/**
	 * Width of one wipe column, or height of one row, in pixels (30).
	 */
	private int cellSize;
	public boolean visible;
	/**
	 * Set to 2 or 0 from tick parity when the loading screen is prepared, then passed to
	 * drawFrames.
	 */
	private int blinkState;
	/**
	 * Wipes use this captured copy, while the loading screen and progress bar read GameView's size
	 * directly.
	 */
	private int screenWidth;
	private Bitmap loadingBitmap;
	private int screenHeight;
	/**
	 * While set, modes 2 to 4 stop at full black with a progress bar once frame reaches 10.
	 */
	public boolean paused;
	/**
	 * Pixels a band grows or shrinks per frame (5), so one cell takes six frames.
	 */
	private int stepSize;
	private RichTextLine textLayout;
	private TileFrames dialogData;
	public int mode;
	/**
	 * draw only rewrites this in modes 0 and 5, so the caller drives the animation.
	 */
	int frame;

	/**
	 * Only mode 1 can be hidden this way; draw never ends mode 1 by itself.
	 */
	public final void hide() {
		if (mode == 1) {
			visible = false;
		}

	}

	// 进度条：先画底框，再按进度平移同一张图作为填充
	public static void drawProgressBar(Canvas canvas, int progress) {
		if (progressBitmap == null) {
			progressBitmap = ResourceCache.loadBitmap("jd");
		}

		// The bar is centred horizontally, 70 px above the bottom, and its frame is clipped to 162
		// by 15.
		int x = (GameView.screenWidth - progressBitmap.getWidth()) / 2;
		int y = GameView.screenHeight - 70;
		canvas.save();
		canvas.clipRect((float) x, (float) y, (float) (x + 162),
				(float) (y + 15));
		canvas.drawBitmap(progressBitmap, (float) x, (float) y, (Paint) null);
		canvas.restore();
		canvas.save();
		// The fill shows through a 116 by 8 window at (x+22, y+3). The same bitmap is drawn 12 px
		// higher and shifted by progress minus 18, so a progress of 60 places it at x+42.
		canvas.clipRect((float) (x + 22), (float) (y + 3),
				(float) (x + 116 + 22), (float) (y + 8 + 3));
		canvas.drawBitmap(progressBitmap, (float) (x + 2 + progress - 20),
				(float) (y - 12), (Paint) null);
		canvas.restore();
	}

	public final void startAtEnd(int mode) {
		// Start requests are ignored while stage.state is 1.
		if (GameView.stage.state != 1) {
			this.mode = mode;
			// Frame 6 is mode 5's first image and skips its reset step. Mode 0 draws nothing at
			// this frame.
			frame = 6;
			paused = false;
			visible = true;
		}

	}

	public final void draw(Canvas canvas, Paint paint) {
		// Under a battle screen, the map bitmap is painted first so the transition lies over it.
		if (MapScene.mapBitmap != null
				&& GameView.activeScene instanceof BattleScreen) {
			canvas.drawBitmap(MapScene.mapBitmap, 0.0F, 0.0F, paint);
		}

		switch (mode) {
		case 0:
			// 开场淡入
			if (frame == 0) {
				frame = 10;
				canvas.drawColor(-16777216);
				return;
			}

			if (frame - 10 == 1) {
				TextRenderer.drawImage(canvas, "tou7", 0, 0, screenWidth,
						screenHeight);
				return;
			}

			if (frame - 10 == 2) {
				TextRenderer.drawImage(canvas, "tou5", 0, 0, screenWidth,
						screenHeight);
				return;
			}

			if (frame - 10 == 3) {
				TextRenderer.drawImage(canvas, "tou3", 0, 0, screenWidth,
						screenHeight);
				return;
			}

			if (frame - 10 > 3) {
				break;
			}

			return;
		case 1:
			// 加载画面
			if (frame == 0) {
				TextRenderer.drawImage(canvas, "tou3", 0, 0, screenWidth,
						screenHeight);
				return;
			}

			if (frame == 1) {
				TextRenderer.drawImage(canvas, "tou5", 0, 0, screenWidth,
						screenHeight);
				return;
			}

			if (frame == 2) {
				TextRenderer.drawImage(canvas, "tou7", 0, 0, screenWidth,
						screenHeight);
				return;
			}

			if (frame == 3) {
				// Frame 3 prepares the loading screen once: waitTimer becomes 60, blinkState is 2
				// on even ticks and 0 on odd ones, and the 4009 data and tip text are loaded.
				GameView.waitTimer = 60;
				this.blinkState = GameView.ticks % 2;
				this.blinkState = this.blinkState <= 0 ? 2 : 0;
				this.dialogData = ResourceCache.loadSpt(4009);
				String text;
				// When the stage holds items, a fixed shop message replaces the random tip.
				if (GameView.stage.items.size() == 0) {
					text = ResourceCache.randomTip();
				} else {
					text = "进入的神秘商店里有很多好东西";
				}

				this.textLayout = new RichTextLine();
				this.textLayout = RichTextLine.parseLines(text, text.length(),
						120, 16);
				return;
			}

			// From frame 4 on, the whole loading screen is redrawn on every call until hide() is
			// called.
			if (this.loadingBitmap == null) {
				this.loadingBitmap = ResourceCache.loadBitmap("loadgg");
			}

			canvas.drawColor(-16777216);
			canvas.drawBitmap(
					ResourceCache.loadBitmap("loadbg"),
					(float) ((GameView.screenWidth - ResourceCache.loadBitmap(
							"loadbg").getWidth()) / 2),
					(float) ((GameView.screenHeight - ResourceCache
							.loadBitmap("loadbg").getHeight()) / 2), (Paint) null);
			UiRenderer.drawPanel(canvas, paint, 0, 0, screenWidth, screenHeight,
					"rect", 3);
			canvas.drawBitmap(
					this.loadingBitmap,
					(float) ((GameView.screenWidth - this.loadingBitmap
							.getWidth()) / 2),
					(float) ((GameView.screenHeight - this.loadingBitmap
							.getHeight()) / 2 - 70), (Paint) null);
			// top is the tip image's top edge, 70 px above centre. The title sits 52 px below it.
			int top = (GameView.screenHeight - this.loadingBitmap.getHeight()) / 2 - 70;
			TextRenderer.drawText(canvas, "小提示",
					GameView.screenWidth / 2, top + 52, 17, -1,
					GameView.paint);
			if (textLayout != null) {
				int textX = (GameView.screenWidth - RichTextLine.getMaxWidth(textLayout)) / 2;
				// The tip block is centred in an 80 px band that starts at top+75. For example, a
				// block 40 px tall starts at top+95.
				int textY = (int) (top + 75 + (80.0F - textLayout.getTotalHeight()) / 2.0F);
				textLayout.drawClipped(canvas, 0, textX, textY, top + 1000);
			}

			TextRenderer.drawFrames(canvas, frame, this.dialogData,
					this.blinkState);
			// The bar position follows waitTimer, which frame 3 set to 60.
			drawProgressBar(canvas, GameView.waitTimer);
			return;
		case 2:
			// 竖条擦除
			if (frame < 10) {
				// Closing phase: column col starts after frame col and grows 5 px per frame up to
				// 30. For example, at frame 4, column 1 covers x 30 to 45.
				for (int col = 0; col < screenWidth / cellSize + 1; ++col) {
					if (frame - col > 0) {
						// 黑色遮罩
						GameView.paint.setColor(-16777216);
						paint.setStyle(Paint.Style.FILL);
						int left = col * cellSize;
						int right = ((frame - col) * stepSize < cellSize ? (frame - col) * stepSize : cellSize)
								+ cellSize * col;
						canvas.drawRect(new Rect(left, 0, right, screenHeight),
								GameView.paint);
					}
				}
			} else {
				// Holds the screen at full black with the bar, and restarts the counter from -1 to
				// 60.
				if (paused) {
					canvas.drawColor(-16777216);
					if (GameView.waitTimer == -1) {
						GameView.waitTimer = 60;
					}

					drawProgressBar(canvas, GameView.waitTimer);
					return;
				}

				for (int col = 0; col < screenWidth / cellSize + 1; ++col) {
					GameView.paint.setColor(-16777216);
					paint.setStyle(Paint.Style.FILL);
					// Opening phase, with d = frame-10-col: each strip runs from its left edge
					// plus 5d to the cell's right edge, so it shrinks toward the right. For
					// example, frame 12, column 0 gives 10 to 30. Columns with negative d stay
					// fully covered.
					int left = (frame - 10 - col) * stepSize + cellSize * col;
					int right = (cellSize - (frame - 10 - col) * stepSize < 0 ? 0 : cellSize - (frame - 10 - col) * stepSize)
							+ (cellSize * col + (frame - 10 - col) * stepSize);
					canvas.drawRect(new Rect(left, 0, right, screenHeight),
							GameView.paint);
				}
			}

			// The wipe ends after frame 20 has been drawn.
			if (frame >= 20) {
				break;
			}

			return;
		case 3:
			// 横条擦除
			if (frame < 10) {
				// Same scheme as mode 2, applied to rows of height cellSize.
				for (int row = 0; row < screenHeight / cellSize + 1; ++row) {
					if (frame - row > 0) {
						GameView.paint.setColor(-16777216);
						paint.setStyle(Paint.Style.FILL);
						int rowTop = row * cellSize;
						int rowBottom = ((frame - row) * stepSize < cellSize ? (frame - row) * stepSize : cellSize)
								+ cellSize * row;
						canvas.drawRect(new Rect(0, rowTop, screenWidth, rowBottom),
								GameView.paint);
					}
				}
			} else {
				if (paused) {
					canvas.drawColor(-16777216);
					if (GameView.waitTimer == -1) {
						GameView.waitTimer = 60;
					}

					drawProgressBar(canvas, GameView.waitTimer);
					return;
				}

				for (int row = 0; row < screenHeight / cellSize + 1; ++row) {
					GameView.paint.setColor(-16777216);
					paint.setStyle(Paint.Style.FILL);
					int rowTop = (frame - 10 - row) * stepSize + cellSize * row;
					int rowBottom = (cellSize - (frame - 10 - row) * stepSize < 0 ? 0 : cellSize - (frame - 10 - row) * stepSize)
							+ (cellSize * row + (frame - 10 - row) * stepSize);
					canvas.drawRect(new Rect(0, rowTop, screenWidth, rowBottom),
							GameView.paint);
				}
			}

			if (frame >= 20) {
				break;
			}

			return;
		case 4:
			// 自屏幕中线向上下两侧擦除
			if (frame < 10) {
				// Row r gets an upper band growing up from screenHeight/2-30r and a lower band
				// growing down from screenHeight/2+30r. For example, with height 480, frame 3, row
				// 0, the bands are 225 to 240 and 240 to 255.
				for (int row = 0; row < screenHeight / cellSize / 2 + 1; ++row) {
					if ((frame - row) * stepSize > 0) {
						GameView.paint.setColor(-16777216);
						paint.setStyle(Paint.Style.FILL);
						// The nested conditionals reduce to min(5d, 30), so the band spans that
						// many pixels above its edge.
						int upperTop = screenHeight / 2 - cellSize * row
								- (cellSize - (cellSize - (frame - row) * stepSize < 0 ? 0 : cellSize - (frame - row) * stepSize));
						int grown = (frame - row) * stepSize < cellSize ? (frame - row) * stepSize : cellSize;
						int upperEdge = screenHeight / 2 - cellSize * row;
						int rest = cellSize - (frame - row) * stepSize < 0 ? 0 : cellSize - (frame - row) * stepSize;
						canvas.drawRect(
								new Rect(0, upperTop, screenWidth, grown + (upperEdge - (cellSize - rest))),
								GameView.paint);
						int lowerTop = cellSize * row + screenHeight / 2;
						int lowerBottom = ((frame - row) * stepSize < cellSize ? (frame - row) * stepSize : cellSize)
								+ (screenHeight / 2 + cellSize * row);
						canvas.drawRect(new Rect(0, lowerTop, screenWidth, lowerBottom),
								GameView.paint);
					}
				}
			} else {
				if (this.paused) {
					canvas.drawColor(-16777216);
					if (GameView.waitTimer == -1) {
						GameView.waitTimer = 60;
					}

					drawProgressBar(canvas, GameView.waitTimer);
					return;
				}

				for (int row = 0; row < screenHeight / cellSize / 2 + 1; ++row) {
					GameView.paint.setColor(-16777216);
					paint.setStyle(Paint.Style.FILL);
					// Each upper band starts in the cell the opening phase filled for it.
					int upperEdge = screenHeight / 2 - cellSize * (row + 1);
					// While 5d is at most 30, the upper band spans upperEdge to upperEdge+30-5d
					// and the lower band lowerEdge+5d to lowerEdge+30, so the gap opens from the
					// middle. For example, with height 480, frame 12, row 0, the bands are 210 to
					// 230 and 250 to 270.
					int upperTop = (frame - 10 - row) * stepSize + upperEdge
							- (cellSize - (cellSize - (frame - 10 - row) * stepSize < 0 ? 0 : cellSize - (frame - 10 - row) * stepSize));
					int rest = cellSize - (frame - 10 - row) * stepSize < 0 ? 0 : cellSize - (frame - 10 - row) * stepSize;
					int upperShifted = (frame - 10 - row) * stepSize + upperEdge;
					canvas.drawRect(
							new Rect(0, upperTop, screenWidth, rest + (upperShifted - (cellSize - rest))),
							GameView.paint);
					int lowerEdge = screenHeight / 2 + cellSize * row;
					int lowerTop = (frame - 10 - row) * stepSize + lowerEdge;
					int lowerBottom = (cellSize - (frame - 10 - row) * stepSize < 0 ? 0 : cellSize - (frame - 10 - row) * stepSize)
							+ (screenHeight / 2 + cellSize * row + (frame - 10 - row) * stepSize);
					canvas.drawRect(new Rect(0, lowerTop, screenWidth, lowerBottom),
							GameView.paint);
				}
			}

			if (frame >= 20) {
				break;
			}

			return;
		case 5:
			// Frame 0 becomes 6. Frames 6 to 8 show tou3, tou5 and tou7; 9 and 10 draw nothing; 11
			// to 13 show the images in reverse. Frames 1 to 5, or any above 13, end the
			// transition.
			if (frame == 0) {
				frame = 6;
			}

			if (frame == 6) {
				TextRenderer.drawImage(canvas, "tou3", 0, 0, screenWidth,
						screenHeight);
				return;
			}

			if (frame == 7) {
				TextRenderer.drawImage(canvas, "tou5", 0, 0, screenWidth,
						screenHeight);
				return;
			}

			if (frame == 8) {
				TextRenderer.drawImage(canvas, "tou7", 0, 0, screenWidth,
						screenHeight);
				return;
			}

			if (frame == 9) {
				return;
			}

			if (frame == 10) {
				return;
			}

			if (frame == 11) {
				TextRenderer.drawImage(canvas, "tou7", 0, 0, screenWidth,
						screenHeight);
				return;
			}

			if (frame == 12) {
				TextRenderer.drawImage(canvas, "tou5", 0, 0, screenWidth,
						screenHeight);
				return;
			}

			if (frame == 13) {
				TextRenderer.drawImage(canvas, "tou3", 0, 0, screenWidth,
						screenHeight);
				return;
			}
			break;
		// An unknown mode draws nothing and stays visible.
		default:
			return;
		}

		// Reached only through a break, once a mode has run past its last frame.
		visible = false;
	}

	/**
	 * Frame 0 runs the whole sequence, including the reset steps of modes 0 and 5.
	 */
	public final void startAtBegin(int mode) {
		if (GameView.stage.state != 1) {
			this.mode = mode;
			frame = 0;
			paused = false;
			visible = true;
		}

	}

	public ScreenTransition() {
		// Screen size is copied once, so later changes to GameView's size do not reach the wipes.
		this.screenWidth = GameView.screenWidth;
		this.screenHeight = GameView.screenHeight;
		this.cellSize = 30;
		this.stepSize = 5;
		this.blinkState = 0;
	}
}
