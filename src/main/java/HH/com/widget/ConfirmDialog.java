/*
 * Shows a message with up to two buttons and turns a button press into a game command. fromJson
 * must run first: it builds a message label over the whole dialog and two buttons along its bottom
 * edge. configure then fills the label and buttons from one text, and disables a button whose id
 * is -1. A click on an enabled button sends prefix plus keySuffix of that button's id to
 * GameView.handleCommand, so each id picks both the label and the command key.
 */
package HH.com.widget;

import HH.com.main.GameView;

import HH.com.util.Tokenizer;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfirmDialog extends Widget {
	private InfoPanel label;

	private ToggleButton retnButton;

	private ToggleButton acceptButton;

	/**
	 * Button ids set by configure: index 0 for the accept button, index 1 for the other, and -1
	 * for no button.
	 */
	private int[] buttonIndexes;

	public ConfirmDialog() {
	}

	public Widget fromJson(JSONObject json) {
		try {
			if (json.has("name"))
				name = json.getString("name");

			if (json.has("x"))
				x = json.getInt("x");

			if (json.has("y"))
				y = json.getInt("y");

			if (json.has("width"))
				width = json.getInt("width");

			if (json.has("height"))
				height = json.getInt("height");

			label = new InfoPanel();
			// The label spans the dialog's full bounds, and the buttons lie over its lower part.
			label.parseAttributes(new JSONObject("{type:ComLabel,x:" + x + ",y:" + y
					+ ",name:lab,style:6,width:" + width + ",height:" + height + "}"));
			acceptButton = new ToggleButton();
			// Both buttons sit 34 px above the bottom edge; for width 200 the accept button starts
			// at x+7 and is 88 px wide, and the other starts at x+95 and is 89 px wide.
			acceptButton
					.parseAttributes(new JSONObject("{type:ComButton,x:" + (x + 7) + ",y:"
							+ (y + height - 34) + ",width:" + (width / 2 - 12)
							+ ",name:acceptbt}"));
			acceptButton.enabled = true;
			retnButton = new ToggleButton();
			retnButton.parseAttributes(new JSONObject("{type:ComButton,x:"
					+ (x + width / 2 - 5) + ",y:" + (y + height - 34) + ",width:"
					+ (width / 2 - 11) + ",name:retnbutton}"));
			retnButton.enabled = true;

			addChild(label);
			addChild(acceptButton);
			addChild(retnButton);
		} catch (JSONException e) {
		}

		return this;
	}

	public void onChildClick(Widget child) {
		if (child == acceptButton && acceptButton.enabled)
			GameView.handleCommand(prefix + keySuffix(buttonIndexes[0]));

		if (child == retnButton && retnButton.enabled)
			GameView.handleCommand(prefix + keySuffix(buttonIndexes[1]));
	}

	public void draw(Canvas canvas, Paint paint) {
		// The label is drawn first so the buttons paint over it.
		label.draw(canvas, paint);
		retnButton.draw(canvas, paint);
		acceptButton.draw(canvas, paint);
	}

	/**
	 * Format: [text]#buttonId1,buttonId2$commandPrefix
	 */
	public void configure(String text) {
		prefix = Tokenizer.split(text, "$")[1];
		String[] texts = Tokenizer.split(Tokenizer.split(text, "$")[0], "#");
		label.setText(texts[0]);
		// Example: "Sure?#0,1$cmd" gives label "Sure?", ids {0,1} and prefix "cmd".
		buttonIndexes = Tokenizer.splitInts(texts[1], ",");

		if (buttonIndexes[0] == -1)
			acceptButton.enabled = false;
		else {
			acceptButton.setLabel(buttonLabel(buttonIndexes[0]));
			acceptButton.enabled = true;
		}

		if (buttonIndexes[1] == -1)
			retnButton.enabled = false;
		else {
			retnButton.setLabel(buttonLabel(buttonIndexes[1]));
			retnButton.enabled = true;
		}
	}
	
	@Override
	public boolean handleTouch(int x1, int y1, int x2, int y2, int action) {
		// Always answers false to the caller, even when a child took the touch.
		touchChildren(x1, y1, x2, y2, action);
		return false;
	}
}
