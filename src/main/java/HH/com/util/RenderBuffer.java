/*
 * Holds an offscreen ARGB bitmap and the Canvas that draws into it. setup must run before
 * getCanvas, getBitmap or drawFrame is used, since all three fields start null.
 */
package HH.com.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public final class RenderBuffer {
	private Canvas canvas;
	private Bitmap bitmap;
	public final Canvas getCanvas() {
		return this.canvas;
	}
	private Paint paint;
	private int width;
	private int height;
	private boolean ready;
	private float scale;
	private Matrix matrix;
	
	public RenderBuffer() {
		this.canvas = null;
		this.bitmap = null;
		this.paint = null;
		this.matrix = null;
		this.scale = 1.0f;
		this.ready = false;
	}
	
	public final void setup(final int width, final int height) {
		this.width = width;
		this.height = height;
		this.paint = new Paint();
		(this.matrix = new Matrix()).reset();
		this.matrix.postScale(1.0f, 1.0f);
		// The bitmap is twice the given width and height, while getWidth and getHeight report the
		// values as passed.
		this.bitmap = Bitmap.createBitmap(width * 2, height * 2, Bitmap.Config.ARGB_8888);
		this.canvas = new Canvas(this.bitmap);
		if (this.bitmap != null && this.canvas != null) {
			this.ready = true;
		} else {
			this.ready = false;
		}
	}
	
	public final void drawFrame(final Bitmap frame) {
		// Fills the whole buffer with one solid colour before copying the frame to the top-left,
		// so any area the frame does not cover shows that colour instead of the previous frame.
		this.canvas.drawColor(-65536);
		this.canvas.drawBitmap(frame, 0.0f, 0.0f, this.paint);
	}
	
	public final Bitmap getBitmap() {
		return this.bitmap;
	}
	
	public final boolean isReady() {
		return this.ready;
	}
	
	public final float getScale() {
		return this.scale;
	}
	
	public final int getWidth() {
		return this.width;
	}
	
	public final int getHeight() {
		return this.height;
	}
}
