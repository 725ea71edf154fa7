/*
 * Lays sixteen image buttons out in four fixed columns over a centred background and turns a click
 * on any of them into a command. parseAttributes creates and attaches the buttons. setButtons then
 * gives each button its icon and copies the parent's command prefix. onChildClick sends that
 * prefix followed by the button's index to GameView.handleCommand.
 */
package HH.com.widget;

import HH.com.main.GameView;

import HH.com.util.ResourceCache;
import HH.com.util.Tokenizer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.json.JSONException;
import org.json.JSONObject;

public final class ButtonGroup extends Widget{
	private Bitmap background;
	private ImageButton[] buttons;
	/**
	 * Entry i of both tables places button i. The columns sit at x 15, 65, 215 and 265 with four
	 * rows each, so button 5 is at (65, 125).
	 */
	private int[] xPositions={15, 15, 15, 15, 65, 65, 65, 65, 215, 215, 215, 215, 265, 265, 265, 265};
	private int[] yPositions={55, 115, 170, 230, 70, 125, 180, 240, 70, 125, 180, 240, 55, 115, 170, 230};
	
	private String[] labels;
	
	public ButtonGroup()
	{
		this.buttons = new ImageButton[16];
	}
	
	public Widget parseAttributes(JSONObject config) {
		try {
			if(config.has("name")) name=config.getString("name");
			for(int i=0;i<this.buttons.length;i++){
				
				this.buttons[i]=new ImageButton();
				this.buttons[i].loadFromJson(new JSONObject("{type:ComImgButton,x:"+
								xPositions[i]+",y:"+yPositions[i]+",name:bmp1,show:111}"));
				this.addChild(this.buttons[i]);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.background=ResourceCache.loadBitmap("c_line");
		return this;
	}

	@Override
	public void onChildClick(Widget control) {
		for(int i=0;i<this.buttons.length;i++)
		    if (control == this.buttons[i]) {
			    // Button 3 under prefix "p" sends "p3".
			    GameView.handleCommand(this.prefix + i);
			    break;
		    }
	}

	@Override
	public void draw(Canvas g, Paint paint) {
		g.drawBitmap(this.background,(GameView.screenWidth-background.getWidth())/2,55, paint);
		for(int i=0;i<children.size();i++){
			Widget w=(Widget)children.elementAt(i);
			w.draw(g, paint);
		}
	}
	
	public void setButtons(String texts){
		this.labels=Tokenizer.split(texts, ",");
		
		// Needs sixteen or more labels, taken in button order, and the buttons must already exist
		// from parseAttributes.
		for(int i=0;i<this.buttons.length;i++)
			this.buttons[i].setIcon(this.labels[i]);
	
		// Needs parent to be set, so this runs after the group is attached.
		this.prefix=parent.prefix;
	}

	@Override
	public boolean handleTouch(int x, int y, int endX, int endY, int action) {
		this.touchChildren(x, y, endX, endY, action);
		
		// Returning false leaves the touch unconsumed even when a button took it.
		return false;
	}

}
