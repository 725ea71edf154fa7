/*
 * Contract for scene objects that draw, advance each tick, and reset.
 */
package HH.com.main;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface Renderable {
	void render(Canvas graphics, Paint paint);
	void tick();
	void reset();
}
