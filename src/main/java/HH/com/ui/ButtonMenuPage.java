/*
 * Builds a popup column of buttons at run time from a comma-split setup string of prefix, row
 * index and a '|' list of items, each a label and a command joined by char 30. onInit has to run
 * before any click, because it generates and loads the layout, finds the buttons and labels them.
 * A button click sends prefix + row + that item's command and closes the menu, while a click on
 * the panel closes it without sending anything.
 */
package HH.com.ui;

import HH.com.widget.Widget;
import HH.com.widget.TitledPanel;
import HH.com.widget.ToggleButton;
import HH.com.util.Tokenizer;
import HH.com.main.GameView;
import HH.com.main.ScreenBase;

public final class ButtonMenuPage extends BasePage {
	private TitledPanel panel;
	private ToggleButton[] buttons;
	/**
	 * Row index passed in by the caller; it sits between prefix and command in every command sent.
	 */
	private int selectedIndex;
	private String[] items;
	/**
	 * Vertical spacing per button, also used to size the panel to the item count.
	 */
	private final int buttonHeight = 33;

	public ButtonMenuPage() {
		this.tag = "";
	}

	// Each item is "label" + (char) 30 + "command".
	private void setupButtons(String[] items) {
		if (items.length <= 0) {
			clearButtons();
		} else {
			for (int i = 0; i < this.items.length; i++) {
				this.buttons[i] = ((ToggleButton) findChild("btn" + i));
				// Each item must contain char 30; indexOf then gives the cut point, and without it
				// substring(0, -1) throws StringIndexOutOfBoundsException.
				this.buttons[i].setLabel(this.items[i]
						.substring(0, this.items[i]
								.indexOf(30)));
				this.buttons[i].enabled = true;
			}
		}
	}

	private void clearButtons() {
		for (int i = 0; i < this.buttons.length; i++) {
			this.buttons[i].enabled = false;
		}
	}

	@Override
	public final void onChildClick(Widget child) {
		if (child != this.panel) {
			for (int i = 0; i < this.buttons.length; i++) {
				if (child == this.buttons[i]) {
					// For example, prefix "p", row 2 and an item whose command part is "u" send
					// "p2u".
					GameView.handleCommand(this.prefix + this.selectedIndex
							+ this.items[i].substring(this.items[i]
									.indexOf(30) + 1,
									this.items[i].length()));
					// onFinish(false) never sends the tag, which stays "" on this page.
					onFinish(false);
					return;
				}
			}
		} else {
			onFinish(false);
		}
	}

	@Override
	public final void onInit(String data) {
		String[] parts = Tokenizer.split(data, ",");
		this.prefix = parts[0];
		this.selectedIndex = Integer.parseInt(parts[1]);
		this.items = Tokenizer.split(parts[2], "|");
		this.buttons = new ToggleButton[this.items.length];
		// The panel grows upward from a fixed bottom. With 3 items, top is 437 - 99 = 338 and the
		// height is 112, and the buttons sit at y 343, 376 and 409.
		int top = 437 - this.items.length * buttonHeight;
		int count = this.buttons.length;
		StringBuilder builder = new StringBuilder();

		builder.append("{a:{type:ComPanel,x:175,y:").append(top).append(",width:148,height:")
				.append(count * buttonHeight + 13).append(",name:panel,style:0,close:1,shutbg:1},");
		// Keys run from 'c' (99) upward after the panel's 'a'. The last button is appended outside
		// the loop so that it closes the layout with "}}" rather than "},".
		for (int i = 0; i < count - 1; i++) {
			builder.append((char) (99 + i)).append(":{type:ComButton,x:").append(183)
					.append(",y:").append(top + 5 + i * buttonHeight)
					.append(",width:132,name:btn").append(i).append(",style:2},");
		}
		builder.append((char) (99 + count - 1)).append(":{type:ComButton,x:").append(183)
				.append(",y:").append(top + 5 + (count - 1) * buttonHeight)
				.append(",width:132,name:btn").append(count - 1).append(",style:2}}");
		loadLayout(builder.toString());
		this.panel = ((TitledPanel) findChild("panel"));
		for (int i = 0; i < this.items.length; i++) {
			this.buttons[i] = ((ToggleButton) findChild("btn" + i));
		}
		// All buttons are disabled first, so that only those setupButtons labels end up enabled.
		clearButtons();
		setupButtons(this.items);
	}

	@Override
	public final void onFinish(boolean accept) {
		if (accept && this.tag.length() > 0)
			GameView.handleCommand(this.tag);
		ScreenBase.pop(this);
	}
}
