/*
 * Shows 18 emoticons as a 6-by-3 grid of 18-pixel cells cut from one sprite sheet and inserts them
 * into a DialogView's first input. The constructor derives equal margins from the screen width and
 * fixes the view's size, which onMeasure reports whatever spec the parent passes. A tap selects
 * the cell under it, appends that cell's code to the input text and re-renders the whole text so
 * each recognised code shows as an image, and onDraw then highlights the selection.
 */
package HH.com.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import HH.com.util.ResourceCache;

public final class EmojiPanel extends View {

	private DialogView panel;
	private int cellWidth;
	private int cellHeight;
	private int gridWidth;
	private int marginX;
	private int marginY;
	private int gridHeight;
	private int selectedIndex;
	/**
	 * Index k in this array matches cell k in the grid and tile k on the sheet.
	 */
	private String[] emoticonCodes;
	private android.graphics.Bitmap sheet;

	public EmojiPanel(DialogView dialogView, Context context) {
		super(context);
		cellWidth = 18;
		cellHeight = 18;
		gridWidth = GameView.screenWidth;
		selectedIndex = 0;
		emoticonCodes = (new String[] {
				"{:-)}", "{:-D}", "{:-(}", "{X:(}", "{8-|}", "{:`(}", "{|-)}", "{X-|}", "{8-D}", "{:%}",
				"{[H]}", "{[X]}", "{Z-)}", "{[R]}", "{[S]}", "{:-O}", "{[Y]}", "{[N]}"
		});
		sheet = ResourceCache.loadBitmap("ico");
		panel = dialogView;
		// Seven equal gaps surround six cells: for a 480-pixel screen, (480 - 108) / 7 = 53, so
		// gridHeight becomes 54 + 4 * 53 = 266.
		marginX = (gridWidth - cellWidth * 6) / 7;
		marginY = marginX;
		gridHeight = cellHeight * 3 + marginY * 4;
		measure(gridWidth, gridHeight);
		setFocusable(true);
	}

	/**
	 * For each '{' every later '}' is tried, so a span is placed wherever the braced substring
	 * equals a known code, and unmatched text stays plain.
	 */
	private void renderEmoticons(String val) {
		SpannableString spannable = new SpannableString(val);
		for (int i = 0; i < val.length(); i++) {
			if (val.charAt(i) == '{') {
				for (int j = i + 1; j < val.length(); j++)
					if (val.charAt(j) == '}') {
						String str = val.substring(i, j + 1);
						for (int k = 0; k < emoticonCodes.length; k++)
							if (str.equals(emoticonCodes[k])) {
								// The sheet holds nine tiles per row, unlike the six-column grid:
								// code 10, {[H]}, is cut from column 1, row 1, at (18, 18).
								Bitmap bmp = Bitmap.createBitmap(sheet, (k % 9) * cellWidth, (k / 9) * cellHeight, cellWidth, cellHeight);
								ImageSpan span = new ImageSpan(bmp, DynamicDrawableSpan.ALIGN_BASELINE);
								spannable.setSpan(span, i, j + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
							}

					}

			}
		}

		panel.inputs[0].setText(spannable);
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The red highlight reaches 5 pixels past the selected cell on each side, matching the
		// enlarged hit area in onTouchEvent.
		int left = marginX + (marginX + cellWidth) * (selectedIndex % 6) - 5;
		int top = marginY + (marginY + cellHeight) * (selectedIndex / 6) - 5;
		int right = cellWidth + left + 10;
		int bottom = cellHeight + top + 10;
		Paint paint = new Paint();
		paint.setColor(0xffffffff);
		canvas.drawRoundRect(new RectF(0F, 0F, gridWidth, gridHeight), 10F, 10F, paint);
		paint.setColor(0xffff0000);
		canvas.drawRect(left, top, right, bottom, paint);
		for (int cell = 0; cell < 18; cell++) {
			int x = marginX + (marginX + cellWidth) * (cell % 6);
			int y = marginY + (marginY + cellHeight) * (cell / 6);
			if (cell < 18) {
				int sheetRow = cell / 9;
				int sheetColumn = cell % 9;
				int sheetX = sheetColumn * cellWidth;
				int sheetY = sheetRow * cellHeight;
				canvas.save();
				canvas.clipRect(x, y, cellWidth + x, cellHeight + y);
				// Offsetting the whole sheet by the tile position and clipping to the cell draws
				// only that tile.
				canvas.drawBitmap(sheet, x - sheetX, y - sheetY, paint);
				canvas.restore();
			}
		}

	}

	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(gridWidth, gridHeight);
	}

	public final boolean onTouchEvent(MotionEvent motionevent) {
		if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
			int touchX = (int) motionevent.getX();
			int touchY = (int) motionevent.getY();
			for (int cell = 0; cell < 18; cell++) {
				int x = marginX + (marginX + cellWidth) * (cell % 6);
				int y = marginY + (marginY + cellHeight) * (cell / 6);
				Rect rect = new Rect(x - 5, y - 5, x + cellWidth + 5, y + cellHeight + 5);
				if (!rect.contains(touchX, touchY))
					continue;
				selectedIndex = cell;
				String s = panel.inputs[0].getText().toString();
				renderEmoticons(s + emoticonCodes[selectedIndex]);
				break;
			}
			postInvalidate();
		}
		return super.onTouchEvent(motionevent);
	}
}
