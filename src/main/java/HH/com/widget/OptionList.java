/*
 * Shows a scrollable list of text rows, each with a row bitmap and a radio (style 0) or check
 * (style 1) icon, and changes the selection on taps. parseAttributes must read row before setItems
 * runs. setItems parses '$'-separated "label#state" entries and sizes the widget to row rows of 35
 * pixels. handleTouch moves targetY on swipes or edits selected and then tells the parent. draw
 * eases scrollY toward targetY by 10 pixels a frame.
 */
package HH.com.widget;

import HH.com.main.GameView;
import HH.com.main.RichTextLine;

import HH.com.util.ResourceCache;
import HH.com.util.TouchInput;
import HH.com.util.Tokenizer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.json.JSONException;
import org.json.JSONObject;

public final class OptionList extends Widget{
	private final int padding=6;
	private final int itemPadding=8;

	public int style;
	private RichTextLine[] items;
	/**
	 * One 0 or 1 flag per row, which the parent can read after onChildClick.
	 */
	public int[] selected;
	private int listWidth=272;
	private final int itemTextHeight=25+4;
	/**
	 * Icons sit at x 282, just right of the 272-pixel label area.
	 */
	private final int checkX=listWidth+8+2;
	private final int rowHeightHint=20+10;
	private int contentLeft;
	private int rowCount;
	/**
	 * targetY is where the list's top is heading and scrollY where it is drawn. Both start at y.
	 */
	private int targetY;
	private int scrollY;
	private int slideX;
	
	public OptionList(){
		this.contentLeft=this.padding+2+2;
	}
	
	public Widget parseAttributes(JSONObject config) {
		try {
			if(config.has("name")) name=config.getString("name");
			
			if(config.has("row")) rowCount=config.getInt("row");
			
			if(config.has("x")) this.x=config.getInt("x");
			if(config.has("y")) {
				this.y=config.getInt("y");
				targetY=y;
				scrollY=y;
			}	
			if(config.has("style")) style=config.getInt("style");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	@Override
	public void onChildClick(Widget control) {
	}

	@Override
	public void draw(Canvas g, Paint paint) {
		Bitmap img=null;
		g.save();
		g.clipRect(this.x, this.y, this.x+width, this.y+height);
		
		if(scrollY!=targetY){
			if(scrollY>targetY){
				scrollY-=10;
				if(scrollY<=targetY) scrollY=targetY;
			}else {
				scrollY+=10;
				if(scrollY>=targetY) scrollY=targetY;
			}
		}
		
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(14);
		Bitmap icon=null;
		// each row is 35 pixels high
		for(int i=0;i<selected.length;i++){
			
			if(selected[i]==0) {
				if(this.style==0)
					icon=ResourceCache.loadBitmap("radion");
				else if(this.style==1)
					icon=ResourceCache.loadBitmap("iconn");
				img=ResourceCache.loadBitmap("listn");
			}
			else if(selected[i]==1){
				if(this.style==0)
				icon=ResourceCache.loadBitmap("radioy");
				else if(this.style==1)
					icon=ResourceCache.loadBitmap("checky");
				img=ResourceCache.loadBitmap("listy");
			}
			
			g.drawBitmap(img, itemPadding,scrollY+i*35, paint);
			g.drawBitmap(icon, this.checkX,scrollY+i*35, paint);
			if(items[i]!=null){
				// Labels 242 pixels or wider slide left 2 pixels a frame until slideX drops below
				// offset, then restart at x 144. For a 300-pixel label, offset is 8 - 28 = -20.
				// slideX is shared by all such rows.
				if(items[i].width>=listWidth-30){
					int offset=itemPadding-(items[i].width-listWidth);
					if(slideX>=offset) slideX-=2;
					else slideX=listWidth/2+itemPadding;
					g.save();
					g.clipRect(this.contentLeft, scrollY+i*35, listWidth+itemPadding-5,
							scrollY+i*35+itemTextHeight);
					items[i].draw(g, 48, slideX, scrollY+i*35+2);
					g.restore();
				}else
					items[i].draw(g, 48, this.contentLeft+(listWidth-items[i].width)/2,scrollY+i*35+2);
			}
		}
		
		paint.setTextSize(16);
		g.restore();
	}
	
	public void setItems(String items){
		String[] entries=Tokenizer.split(items, "$");
		this.width=GameView.screenWidth;
		this.height=rowCount*35;
		
		this.selected=new int[entries.length];
		this.items=new RichTextLine[entries.length];
		for(int i=0;i<entries.length;i++){
			// Each entry needs a '#' followed by an integer state, so "Sound#1" gives a selected
			// row labelled Sound.
			int idx=entries[i].indexOf("#");
			String label=entries[i].substring(0, idx);
			int state=Integer.parseInt(entries[i].substring(idx+1));
			this.items[i]=new RichTextLine();
			this.items[i].layoutText(label, 0, 100000, '0', 16);
			this.selected[i]=state;
		}
	}

	@Override
	public boolean handleTouch(int x, int y, int endX, int endY, int action) {
		boolean handled;
		handled=false;
		if(this.containsPoints(x, y, endX, endY)){
			if(this.selected.length>this.rowCount){
			  int v;
				v=TouchInput.getSwipeUp();
				if(v>0){
					this.targetY=scrollY-v;
					// The floor keeps the last row at the bottom: 10 rows with row 4 and y 100
					// give 100 - 6*35 = -110.
					if(this.targetY<this.y-(this.selected.length-this.rowCount)*35)
							this.targetY=this.y-(this.selected.length-this.rowCount)*35;
					parent.onChildClick(this);
					return true;
				}
			    v=TouchInput.getSwipeDown();
			    if(v>0){
					this.targetY=scrollY+v;
					if(this.targetY>this.y)
							this.targetY=this.y;
					parent.onChildClick(this);
					return true;
				}
			}	
		}
		
		if (this.containsPoint(x, y)) {
			if (TouchInput.isTapped(this.x, this.y, this.width, this.height)){
				// Finds the row under the tap: with scrollY 30 and touchY 150, (150-30)/35 = 3.
				int idx=(TouchInput.touchY-scrollY)/35;
				if(idx<this.selected.length){
					
					if(this.style==0){
						// Style 0 selects only the tapped row, and style 1 toggles it.
						for(int i=0;i<this.selected.length;i++) this.selected[i]=0;
						this.selected[idx]=1;
					}
					else if(this.style==1){
						if(this.selected[idx]==0)  this.selected[idx]=1;
						else if(this.selected[idx]==1)  this.selected[idx]=0;
					}
				}
				
				// The parent hears about every tap inside, including one below the last row.
				parent.onChildClick(this);
				handled = true;
			}
		}

		return handled;
	}

}
