/*
 * Shows a text panel with an optional title bar, and a numeric style chooses its layout and
 * motion. setText splits off the title, lays the body out with RichTextLine and precomputes
 * positions or a clip rectangle for the current style. draw then animates it each frame: a
 * sideways marquee for style 0, a looping upward scroll for 1, 2 and 5, a fixed block for 3, and
 * for 4 and 6 an eased scroll toward a target that handleTouch moves on swipes. Style and size
 * must be set before setText.
 */
package HH.com.widget;

import HH.com.main.GameView;
import HH.com.main.RichTextLine;

import HH.com.util.IconDrawer;
import HH.com.util.ResourceCache;
import HH.com.util.TextRenderer;
import HH.com.util.TouchInput;
import HH.com.util.Tokenizer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

public final class InfoPanel extends Widget{
	/**
	 * Stays null, and draw does nothing, until setText gets a body.
	 */
	private RichTextLine layout;
	private int textWidth;
	private int textHeight;
	private int wrapPosition;
	private int textX;
	private int textY;
	private String title;
	private String body;
	
	private int marginX=5;
	private int marginY=6;
	private final int leftInset = 5;
	private final int topInset = 3;

	private Rect clipRect;
	/**
	 * scrollOffset is the drawn shift of styles 4 and 6, and scrollTarget is the shift it eases
	 * toward. 0 shows the top, and negative values move the text up.
	 */
	private int scrollOffset;
	private int scrollTarget;
	private int gap=10;
	private int style;
	private int titleOffset=0;
	private int scrollPosition;
	
	public InfoPanel(){
		title=null;
		clipRect=new Rect();
	}
	
	public Widget parseAttributes(JSONObject config) {
		try {
			if(config.has("name")) name=config.getString("name");
			if(config.has("x")) this.x=config.getInt("x");
			if(config.has("y")) this.y=config.getInt("y");
			if(config.has("width")) this.width=config.getInt("width");
			if(config.has("height")) this.height=config.getInt("height");
			if(config.has("style")) this.style=config.getInt("style");
		} catch (JSONException e) {
		}
		return this;
	}

	@Override
	public void onChildClick(Widget control) {
	}

	@Override
	public void draw(Canvas g, Paint paint) {
		if(this.layout==null) return;
		
		IconDrawer.drawPlainPanel(g, paint, x, y, width-2*marginX, height, "");
		if(this.titleOffset>0){
			g.drawBitmap(ResourceCache.loadBitmap("labletitel"), x+7,y+4, paint);
			TextRenderer.drawText(g, title, (int)(x+36+(86-GameView.measureText(title))/2), y+14, 20, Color.WHITE, GameView.paint);
		}
			
		if(this.style==0){
			// With a 400-pixel line in a 200-pixel panel, wrapPosition falls by 5 a frame from 0
			// to -400. It then jumps to 300, so the text re-enters from the right.
			if(layout.width>width){
				g.save();
				g.clipRect(this.x+2*marginX, this.y+2*marginY+this.titleOffset-5, 
						x+width-2*marginX-7, y+height-2*marginY+5);
				layout.draw(g, 48, x+2*marginX+wrapPosition, y+marginY+(height-(int)layout.height)/2+this.titleOffset-5);
				g.restore();
				wrapPosition-=5;
				if(wrapPosition+layout.width<=0) wrapPosition=300;
			}else layout.draw(g, 48, x+2*marginX, y+marginY+this.titleOffset);
		}else if(this.style==1){
			// With textHeight 160, scrollPosition falls by 3 a frame and restarts at height-6 once
			// it reaches -154, when the text has left the top.
			if(this.textHeight>height){
				g.save();
				g.clipRect(this.x+2*marginX, this.y+2*marginY+this.titleOffset, 
						x+width-2*marginX, y+height-2*marginY);
				layout.draw(g, 48, x+2*marginX, y+marginY+this.scrollPosition+this.titleOffset);
				g.restore();
				scrollPosition-=3;
				if(scrollPosition+textHeight<=marginY) scrollPosition=height-marginY;
			}else layout.draw(g, 48, x+2*marginX, y+marginY+this.titleOffset);
		}else if(this.style==2||this.style==5){
			if(layout.getTotalHeight()>height-gap*3 && this.style==2){
				g.save();
				g.clipRect(this.x+gap, this.y+gap+this.titleOffset, 
						x+width-gap, y+height-gap);
				layout.draw(g, 48, textX, textY+this.titleOffset);
				g.restore();
				textY-=3;
				// When the last line rises to the panel's middle, the text restarts from there, so
				// it scrolls in a loop.
				if(textY+layout.getTotalHeight()<=y+height/2) textY=y+height/2;
			}else if(layout.getTotalHeight()>height-gap*2-28 && this.style==5){
				g.save();
				g.clipRect(this.x+gap, this.y+gap+this.titleOffset, 
						x+width-gap, y+height-gap-28);
				layout.draw(g, 48, textX, textY+this.titleOffset);
				g.restore();
				textY-=3;
				if(textY+layout.getTotalHeight()<=y+height/2) textY=y+height/2;
			}else layout.draw(g, 48, textX, textY+this.titleOffset);
		}else if(this.style==3){
			layout.draw(g, 48, textX, textY);
		}else if(this.style==4||this.style==6){
			
			// Eases toward the target by 20 pixels a frame without passing it, so 0 to -50 goes
			// -20, -40, -50.
			if(this.scrollOffset!=this.scrollTarget){
				if(this.scrollOffset>this.scrollTarget){
					scrollOffset-=20;
					if(scrollOffset<this.scrollTarget) scrollOffset=this.scrollTarget;
				}else{
					scrollOffset+=20;
					if(scrollOffset>this.scrollTarget) scrollOffset=this.scrollTarget;
				}
			}
			
			g.save();
			g.clipRect(clipRect);
			layout.draw(g, 48, clipRect.left,clipRect.top+scrollOffset);
			g.restore();
			
		}
	}
	
	public void setText(String text){
		String[] parts;
		parts=Tokenizer.split(text, "$");
		// "title$body" shows a title bar and pushes the body down 30 pixels. Otherwise the whole
		// string is the body, with no title bar.
		if(parts.length>1){
			title=parts[0];
			body=parts[1];
			titleOffset=30;
		}else{ body=text; titleOffset=0; }
		if(this.body==null){
			this.scrollOffset=0;
			this.scrollTarget=0;
			return;
		}
		
		if(this.style==0){
			this.layout=new RichTextLine();
			this.layout.layoutText(this.body, 0, 100000, '0', 16);
			// Style 1 scrolls only when this height plus 6 exceeds the panel height.
			this.textHeight=(int)this.layout.getTotalHeight()+6;
		}else if(this.style==1){
			this.layout=RichTextLine.parseLines(this.body, this.body.length(), width-6*marginX, 16);
			this.textHeight=(int)this.layout.getTotalHeight()+6;
		}else if(this.style==2||this.style==5){
			this.textY=y+gap;
			// Wraps to width minus 40 and centres the widest line, shifted 5 pixels left. Width
			// 300 with a 200-pixel widest line gives textX = x + 45.
			this.textWidth=width-4*gap;
			this.layout=RichTextLine.parseLines(this.body, this.body.length(), textWidth, 16);
			this.textX=x+(width-RichTextLine.getMaxWidth(this.layout))/2-5;
			// Text that fits is centred vertically; otherwise it starts gap below the top and draw
			// scrolls it. Style 5 keeps 28 pixels at the bottom out of both the test and the
			// centring.
			if(this.style==2){
				if(this.layout.getTotalHeight()<=height-(gap*3)) {
					textY=(int) (y+(height-this.layout.getTotalHeight())/2.0f);
				}
			}else if(this.style==5){
				if(this.layout.getTotalHeight()<=height-(gap*2)-28) {
					textY=(int) (y+(height-this.layout.getTotalHeight()-28)/2.0f);
				}
			}
		}else if(this.style==3){
			this.textWidth=width-4*gap;
			this.layout=RichTextLine.parseLines(this.body, this.body.length(), textWidth, 16);
			this.textX=x+(width-this.layout.width)/2-5;
			this.textY=(int) (y+(height-this.layout.getTotalHeight())/2.0f+2);
		}else if(this.style==4||this.style==6){
			// The window starts below the title and ends gap above the bottom, or 28 higher for
			// style 6. It is exactly as wide as the widest line.
			clipRect.top=y+gap+this.titleOffset;
			clipRect.bottom=y+height-gap;
			if(this.style==6) clipRect.bottom-=28;
			this.layout=RichTextLine.parseLines(this.body, this.body.length(), width-gap*2, 16);
			clipRect.left=x+(width-RichTextLine.getMaxWidth(layout))/2-5;
			clipRect.right=clipRect.left+RichTextLine.getMaxWidth(layout);
			
			// If the text fits, the window's top moves down to centre it vertically.
			if(this.style==4){
				if(this.layout.getTotalHeight()<=height-(gap*3)) {
					clipRect.top=(int) (y+(height-this.layout.getTotalHeight())/2.0f);
				}
			}else {
				if(this.layout.getTotalHeight()<=height-(gap*3)-28) {
					clipRect.top=(int) (y+(height-this.layout.getTotalHeight()-28)/2.0f);
				}
			}
		}
		
		// Styles 4 and 6 start each new text at the top.
		this.scrollOffset=0;
		this.scrollTarget=0;
	}

	@Override
	public boolean handleTouch(int x, int y, int endX, int endY, int action) {
		// Only styles 4 and 6 react. A drag inside the window is consumed, a tap inside settles
		// the scroll, and anything else is passed on.
		if(this.style==4||this.style==6){
			if (TouchInput.isDraggedIn(this.clipRect.left, this.clipRect.top, this.clipRect.width(), this.clipRect.height())) {
				// Content that fits does not scroll, but the touch is still consumed. Style 6 keeps
				// 28 pixels free at the bottom, as in setText.
				if(this.layout.getTotalHeight()<=height-(gap*3)-(this.style==6?28:0)){
					TouchInput.clearTouch();
					return true;
				}
				
				// While more text lies below, and only once the last move has finished, a swipe up
				// steps the target one page up: window height minus 40, or 20 if that is not
				// positive. Window 200 and text 500 give pages of 160 and a floor of -320.
				int swipe=TouchInput.getSwipeUp();
				if(swipe!=0){
					if(layout.getTotalHeight()+scrollTarget>clipRect.height()-20){
						if(scrollTarget==this.scrollOffset){
							if(clipRect.height()-40>0)
							    scrollTarget-=clipRect.height()-40;
							else scrollTarget-=20;
						}
						// At this floor the text's last line sits 20 pixels above the window's
						// bottom.
						if(scrollTarget<-(layout.getTotalHeight()-(clipRect.height()-20))) 
							scrollTarget=(int) -(layout.getTotalHeight()-(clipRect.height()-20));
					}
					
					// If nothing moved, as at the floor, the drawn offset is pushed 60 past, and
					// draw eases it back over three frames as a bounce.
					if(scrollTarget==this.scrollOffset)
						scrollOffset-=60;
				}
				
				// Swipe down mirrors this, stepping toward 0 and bouncing 60 down at the top.
				swipe=TouchInput.getSwipeDown();
				if(swipe!=0){
					if(scrollTarget<0){
						if(scrollTarget==this.scrollOffset){
							if(clipRect.height()-40>0)
							    scrollTarget+=clipRect.height()-40;
							else scrollTarget+=20;
						}
						if(scrollTarget>0) 
							scrollTarget=0;
					}
					
					if(scrollTarget==this.scrollOffset)
						scrollOffset+=60;
				}
				
				TouchInput.clearTouch();
				return true;
			}else if (TouchInput.isTapped(this.clipRect.left, this.clipRect.top, 
	                this.clipRect.width(), this.clipRect.height())) {
					// A tap stops any scroll where it is, clamped between the floor and 0.
					scrollTarget=scrollOffset;
					if(scrollTarget<-(layout.getTotalHeight()-(clipRect.height()-20))) 
						scrollTarget=(int) -(layout.getTotalHeight()-(clipRect.height()-20));
				if(scrollTarget>0) 
					scrollTarget=0;
				TouchInput.clearTouch();
			}
			
		}
		return false;
	}

}
