/*
 * A dialog built around a FramePanel, with an accept button and a return button under it, each
 * sending its own command. fromJson creates all three children from the dialog's bounds. configure
 * must follow it, to give the panel its frames and to set the button labels, commands and shared
 * prefix from one "$"-separated text. Touches are sent by height: those above the button row go to
 * the panel, and those on the row go to both buttons. A click reported back through onChildClick
 * sends prefix plus that button's command to GameView.handleCommand.
 */
package HH.com.widget;

import HH.com.main.GameView;

import HH.com.util.Tokenizer;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.json.JSONException;
import org.json.JSONObject;

public final class SptButtonDialog extends Widget {
    /**
     * Read from "actionid" and passed on to the FramePanel.
     */
    private int actionId;
    private int style;
    private FramePanel sptButton;
    private ToggleButton retnButton;
    private ToggleButton acceptButton;
    private String acceptCommand;
    private String retnCommand;
    
    public SptButtonDialog() {
    }
    
    public final Widget fromJson(JSONObject config) {
        try {
            if (config.has("name")) {
                this.name = config.getString("name");
            }
            if (config.has("x")) {
                this.x = config.getInt("x");
            }
            if (config.has("y")) {
                this.y = config.getInt("y");
            }
            if (config.has("width")) {
                this.width = config.getInt("width");
            }
            else {
                // The dialog is 140x140 when the config gives no size.
                this.width = 140;
            }
            if (config.has("style")) {
                this.style = config.getInt("style");
            }
            if (config.has("height")) {
                this.height = config.getInt("height");
            }
            else {
                this.height = 140;
            }
            if (config.has("actionid")) {
                this.actionId = config.getInt("actionid");
            }
            (this.sptButton = new FramePanel()).loadFromJson(new JSONObject("{type:ComSptButton,x:" + this.x + ",y:" + this.y + ",width:" + this.width + ",height:" + this.height + ",style:" + this.style + ",name:sptbutton,actionid:" + this.actionId + "}"));
            (this.acceptButton = new ToggleButton()).parseAttributes(new JSONObject("{type:ComButton,x:" + (this.x + 4) + ",y:" + (this.y + this.height - 28) + ",width:" + (this.width / 2 - 3) + ",name:acceptbt}"));
            (this.retnButton = new ToggleButton()).parseAttributes(new JSONObject("{type:ComButton,x:" + (this.x + this.width / 2 - 2) + ",y:" + (this.y + this.height - 28) + ",width:" + (this.width / 2 - 3) + ",name:retnbt}"));
            // The panel covers the full dialog bounds. Both buttons sit 28 px above the bottom
            // edge and are width/2-3 wide, at x+4 and at x+width/2-2; with width 140 each is 67 px
            // wide, at x+4 and at x+68.
            this.addChild(this.sptButton);
            this.addChild(this.acceptButton);
            this.addChild(this.retnButton);
            return this;
        }
        catch (JSONException ex) {
            // Any malformed field yields null instead of a partly built dialog.
            return null;
        }
    }
    
    public final void onChildClick(Widget child) {
        if (child == this.acceptButton) {
            // Example: prefix "go" and command " y" send "go y".
            GameView.handleCommand(this.prefix + this.acceptCommand);
        }
        else if (child == this.retnButton) {
            GameView.handleCommand(this.prefix + this.retnCommand);
        }
    }
	
    public final void draw(Canvas canvas, Paint paint) {
        this.sptButton.draw(canvas, paint);
        this.acceptButton.draw(canvas, paint);
        this.retnButton.draw(canvas, paint);
    }
    
    public final void configure(String text) {
        // Both flags are reset first, so a button disabled by an earlier empty label comes back
        // when a new text gives it a label.
        this.acceptButton.enabled = true;
        this.retnButton.enabled = true;
        // The six fields, in order, are frames, accept label, accept command, return label, return
        // command and prefix; a text with fewer than six fields throws out of this method.
        final String[] parts = Tokenizer.split(text, "$");
        this.sptButton.setFrames(parts[0]);
        this.acceptButton.setLabel(parts[1]);
        // An empty label disables the button, but its command is still stored.
        if ("".equals(parts[1])) {
            this.acceptButton.enabled = false;
        }
        this.acceptCommand = parts[2];
        this.retnButton.setLabel(parts[3]);
        if ("".equals(parts[3])) {
            this.retnButton.enabled = false;
        }
        this.retnCommand = parts[4];
        this.prefix = parts[5];
    }
    
    @Override
	public boolean handleTouch(int x1, int y1, int x2, int y2, int action) {
        // 按钮行以上的区域交给图标按钮处理
        if (y1 < this.y + this.height - 28) {
            this.sptButton.handleTouch(x1, y1, x2, y2, action);
        }
        else {
            // Only the start point decides which side gets the touch; both buttons receive every
            // touch on the button row.
            this.acceptButton.handleTouch(x1, y1, x2, y2, action);
            this.retnButton.handleTouch(x1, y1, x2, y2, action);
        }
        // Returns false whatever the children did.
        return false;
    }
}
