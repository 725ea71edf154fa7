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

/**
 * Emoticon picker that shows 18 icons as a 6x3 grid. A tap appends the icon's code to the dialog's
 * first input.
 */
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
	 * Index k selects both grid cell k and sheet cell k, so order must match the sheet.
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
		// Seven equal gaps surround six 18px cells. Width 480 gives (480-108)/7 = 53 and height
		// 3*18+4*53 = 266.
		marginX = (gridWidth - cellWidth * 6) / 7;
		marginY = marginX;
		gridHeight = cellHeight * 3 + marginY * 4;
		measure(gridWidth, gridHeight);
		setFocusable(true);
	}

	/**
	 * Spans are rebuilt from plain text each call, so every recognized code gets a fresh
	 * ImageSpan, not only the new one.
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
								// The sheet holds 9 icons per row, so k=10 is cut from column 1,
								// row 1.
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
		// The highlight extends 5px past the selected cell on each side, matching the touch area.
		int i = marginX + (marginX + cellWidth) * (selectedIndex % 6) - 5;
		int j = marginY + (marginY + cellHeight) * (selectedIndex / 6) - 5;
		int k = cellWidth + i + 10;
		int l = cellHeight + j + 10;
		Paint paint = new Paint();
		paint.setColor(0xffffffff);
		canvas.drawRoundRect(new RectF(0F, 0F, gridWidth, gridHeight), 10F, 10F, paint);
		paint.setColor(0xffff0000);
		canvas.drawRect(i, j, k, l, paint);
		for (int i1 = 0; i1 < 18; i1++) {
			int j1 = marginX + (marginX + cellWidth) * (i1 % 6);
			int k1 = marginY + (marginY + cellHeight) * (i1 / 6);
			Bitmap bitmap = sheet;
			if (i1 < 18) {
				int l1 = i1 / 9;
				int i2 = i1 % 9;
				int j2 = i2 * cellWidth;
				int k2 = l1 * cellHeight;
				canvas.save();
				canvas.clipRect(j1, k1, cellWidth + j1, cellHeight + k1);
				// Clipping plus the offset draws only one sheet cell at its grid position; the
				// grid is 6 wide but the sheet 9.
				canvas.drawBitmap(bitmap, j1 - j2, k1 - k2, paint);
				canvas.restore();
			}
		}

	}

	public final boolean onKeyDown(int i, KeyEvent keyevent) {
		return super.onKeyDown(i, keyevent);
	}

	protected final void onMeasure(int i, int j) {
		super.onMeasure(i, j);
		setMeasuredDimension(gridWidth, gridHeight);
	}

	public final boolean onTouchEvent(MotionEvent motionevent) {
		if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
			int i = (int) motionevent.getX();
			int j = (int) motionevent.getY();
			for (int k = 0; k < 18; k++) {
				int l = marginX + (marginX + cellWidth) * (k % 6);
				int i1 = marginY + (marginY + cellHeight) * (k / 6);
				// The hit area is the cell grown by 5px on each side, and the first matching cell
				// wins.
				Rect rect = new Rect(l - 5, i1 - 5, l + cellWidth + 5, i1 + cellHeight + 5);
				if (!rect.contains(i, j))
					continue;
				selectedIndex = k;
				String s = panel.inputs[0].getText().toString();
				renderEmoticons((new StringBuilder(String.valueOf(s))).append(emoticonCodes[selectedIndex]).toString());
				break;
			}
			postInvalidate();
		}
		return super.onTouchEvent(motionevent);
	}
}
