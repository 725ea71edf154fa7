/*
 * Draws a button of any width from one bitmap with a centred label, and reports a press to the
 * parent once the press has been shown. handleTouch only sets pressState to 1. draw shows the
 * pressed bitmap and advances the state to 2; on the next frame it calls parent.onChildClick and
 * clears the state. setLabel sets the height and a 60-pixel minimum width. A null label disables
 * the button, so it neither draws nor reacts.
 */
package HH.com.widget;

import HH.com.main.GameView;
import HH.com.main.RichTextLine;

import HH.com.util.ResourceCache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.json.JSONException;
import org.json.JSONObject;

public final class ToggleButton extends Widget {
	private Bitmap bitmap;
	public boolean enabled;
	private RichTextLine label;
	private byte pressState;
	
	private int textSize=4;
	private final int halfWidth=300;
	private int buttonHeight=28;
	private int style=0;

	public ToggleButton() {
		enabled = true;

	}
	
	public Widget parseAttributes(JSONObject config) {
		try {
			if(config.has("name")) name=config.getString("name");
			if(config.has("x")) this.x=config.getInt("x");
			if(config.has("y")) this.y=config.getInt("y");
			if(config.has("width")) this.width=config.getInt("width");
			if(config.has("style")) this.style=config.getInt("style");
			// Style 2 uses the big bitmaps and a 33-pixel height.
			if(style==2) this.buttonHeight=33;
		} catch (JSONException e) {
		}
		
		return this;
	}

	@Override
	public void onChildClick(Widget control) {
	}

	@Override
	public void draw(Canvas g, Paint paint) {
		if (!this.enabled) {
			return;
		}

		// The pressed bitmap shows for two frames, since the state goes 1, then 2, then 0.
		if (this.pressState > 0) {
			if(this.style==2) this.bitmap = ResourceCache.loadBitmap("bigbtn_y");
			else this.bitmap = ResourceCache.loadBitmap("btn_y");
		} else {
			if(this.style==2) this.bitmap = ResourceCache.loadBitmap("bigbtn_n");
			else this.bitmap = ResourceCache.loadBitmap("btn_n");
		}
		
		g.save();
		g.clipRect(this.x, this.y, this.x+this.width/2, this.y+this.height);
		g.drawBitmap(this.bitmap, this.x, this.y, paint);
		g.restore();
		g.save();
		// The left half shows the bitmap drawn at x. The right half shows it drawn 300 pixels left
		// of the right edge, so width 200 draws it at x - 100.
		g.clipRect(this.x+this.width/2, this.y, this.x+this.width, this.y+this.height);
		g.drawBitmap(this.bitmap, this.x+this.width-halfWidth, this.y, paint);
		g.restore();

		if (this.label != null) {
			// The label is centred across the width and vertically within buttonHeight, 2 pixels
			// lower.
			this.label.draw(g, Color.BLACK, this.x+(this.width-this.label.width)/2, 
					this.y+(this.buttonHeight-GameView.fontHeight)/2+2);
		}

		if (this.pressState == 2) {
			parent.onChildClick(this);
			this.pressState = 0;
		} else {
			if (this.pressState > 0) {
				++this.pressState;
			}
		}

	}

	public void setLabel(String label) {
		if (label != null) {
			this.label = new RichTextLine();
			this.label.layoutText(label, 0, 1000, '0', 12);
			
			if(this.width<60) this.width=60;
			this.height = this.buttonHeight;
		} else {
			this.enabled = false;
		}
	}

	@Override
	public boolean handleTouch(int x, int y, int endX, int endY, int action) {
		if (this.enabled && this.containsPoint(x, y)) {
			this.pressState = 1;
		}
	// Returns false, so the touch goes on to other widgets even after a press.
	return false;
	
	}

}
