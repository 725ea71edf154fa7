/*
 * Draws a row of 77 by 30 tabs labelled from a comma list, highlights the one at selectedIndex,
 * and selects the tab a touch lands on. setLabels must run before draw or handleTouch. It caps the
 * tab count, which is 4 unless num is given, at the number of labels and sizes the widget to the
 * tabs.
 */
package HH.com.widget;

import HH.com.util.ResourceCache;
import HH.com.util.Tokenizer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.json.JSONException;
import org.json.JSONObject;

public final class PageIndicator extends Widget {
	private int count=4;
	public int selectedIndex;
	private String[] labels;
	
	private final int itemWidth=77;
	private final int itemHeight=30;
	
	
	public Widget parseAttributes(JSONObject config) {
		try {
			if(config.has("name")) name=config.getString("name");
			if(config.has("x")) this.x=config.getInt("x");
			if(config.has("y")) this.y=config.getInt("y");
			if(config.has("num")) this.count=config.getInt("num");
		} catch (JSONException e) {
		}
		return this;
	}

	@Override
	public void onChildClick(Widget control) {
	}

	@Override
	public void draw(Canvas g, Paint paint) {
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(14);
		
		// Only the first count tabs are drawn, as the width holds count tabs.
		for (int i = 0; i < this.count; ++i) {
			Bitmap img;
			if (this.selectedIndex == i) {
				img= ResourceCache.loadBitmap("pagey");
			} else {
				img= ResourceCache.loadBitmap("pagen");
			}
			g.drawBitmap(img, this.x+i*itemWidth, this.y, paint);
			paint.setColor(Color.WHITE);
			g.drawText(this.labels[i], this.x+itemWidth/2+i*itemWidth, this.y+20, paint);
		}
		
		// Alignment and size are put back afterwards, but the colour stays white.
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(16);
	}

	public void setLabels(String label) {
		labels=Tokenizer.split(label, ",");
		if(labels.length<count) count=labels.length;
		width=count*itemWidth;
		height=itemHeight;
	}

	@Override
	public boolean handleTouch(int x, int y, int endX, int endY, int action) {
		if (this.containsPoint(x, y)) {
			for(int i=0;i<this.labels.length;++i){
				int left=this.x+i*itemWidth;
				int right=left+itemWidth;
				int top=this.y;
				int bottom=this.y+itemHeight;
				
				// Edges are shared, so a touch at x = this.x+77 matches tabs 0 and 1, and the
				// later tab wins.
				if(x>=left&&x<=right&&y>=top&&y<=bottom)
					this.selectedIndex = i;
			}
			// The parent is told of any touch inside, even one that changes nothing.
			parent.onChildClick(this);
			return true;
		}
		return false;
	
	}

}
