package HH.com.ui;

import HH.com.widget.Widget;
import HH.com.widget.ListBox;
import HH.com.widget.TabBar;
import HH.com.widget.TitledPanel;
import HH.com.widget.ToggleButton;
import HH.com.util.Tokenizer;
import HH.com.main.GameView;
import HH.com.main.ScreenBase;

/**
 * A nine-row list with six buttons. Each row's itemActions holds a comma list of slot codes, up to
 * one per button, where -1 is a hidden slot.
 */
public final class ButtonGridPage extends BasePage {
	private TitledPanel panel;
	private ListBox list;
	private ToggleButton[] buttons;
	private TabBar botLabel;
	private int[] slots;

	public ButtonGridPage() {
		this.buttons = new ToggleButton[6];
		loadLayout("{a:{type:ComPanel,x:0,y:35,width:320,height:395,name:panel,style:0,close:1},b:{type:ComList,x:0,y:60,name:list,num:9,align:0,icon:0},c:{type:ComButton,x:8,y:358,width:102,name:btn0,style:2},d:{type:ComButton,x:110,y:358,width:102,name:btn1,style:2},e:{type:ComButton,x:212,y:358,width:102,name:btn2,style:2},f:{type:ComButton,x:8,y:391,width:102,name:btn3,style:2},g:{type:ComButton,x:110,y:391,width:102,name:btn4,style:2},h:{type:ComButton,x:212,y:391,width:102,name:btn5,style:2},l:{type:ComBotLabel,name:botlabel}}");
	}

	// Enables the buttons for the selected item and lays them out by how many are visible.
	private void refresh() {
		this.slots = Tokenizer.splitInts(
				this.list.itemActions[this.list.selectedIndex], ",");
		for (int i = 0; i < this.buttons.length; i++) {
			this.buttons[i].enabled = false;
		}
		int count = 0;
		// The visible slots go to buttons 0..count-1 in order, and slots keeps them in that order
		// for the clicks.
		for (int j = 0; j < this.slots.length; j++) {
			int slot = this.slots[j];
			if (slot != -1) {
				this.buttons[count].setLabel(buttonLabel(slot));
				this.buttons[count].enabled = true;
				this.slots[count] = slot;
				count++;
			}
		}
		// Positions go to buttons 0..count-1, the visible ones. Every row spans x 8 to 314. For
		// example, 3 visible gives two 153-wide buttons at x 8 and 161 on y 358, and one 306-wide
		// button on y 391. Six visible gives three 102-wide buttons per row at x 8, 110 and 212. A
		// count of 0 leaves the previous geometry.
		switch (count) {
		case 1:
			this.buttons[0].x = 8;
			this.buttons[0].y = 358;
			this.buttons[0].width = 306;
			break;
		case 2:
			this.buttons[0].x = 8;
			this.buttons[0].y = 358;
			this.buttons[0].width = 306;
			this.buttons[1].x = 8;
			this.buttons[1].y = 391;
			this.buttons[1].width = 306;
			break;
		case 3:
			this.buttons[0].x = 8;
			this.buttons[0].y = 358;
			this.buttons[0].width = 153;
			this.buttons[1].x = 161;
			this.buttons[1].y = 358;
			this.buttons[1].width = 153;
			this.buttons[2].x = 8;
			this.buttons[2].y = 391;
			this.buttons[2].width = 306;
			break;
		case 4:
			this.buttons[0].x = 8;
			this.buttons[0].y = 358;
			this.buttons[0].width = 153;
			this.buttons[1].x = 161;
			this.buttons[1].y = 358;
			this.buttons[1].width = 153;
			this.buttons[2].x = 8;
			this.buttons[2].y = 391;
			this.buttons[2].width = 153;
			this.buttons[3].x = 161;
			this.buttons[3].y = 391;
			this.buttons[3].width = 153;
			break;
		case 5:
			this.buttons[0].x = 8;
			this.buttons[0].y = 358;
			this.buttons[0].width = 102;
			this.buttons[1].x = 110;
			this.buttons[1].y = 358;
			this.buttons[1].width = 102;
			this.buttons[2].x = 212;
			this.buttons[2].y = 358;
			this.buttons[2].width = 102;
			this.buttons[3].x = 8;
			this.buttons[3].y = 391;
			this.buttons[3].width = 153;
			this.buttons[4].x = 161;
			this.buttons[4].y = 391;
			this.buttons[4].width = 153;
			break;
		case 6:
			this.buttons[0].x = 8;
			this.buttons[0].y = 358;
			this.buttons[0].width = 102;
			this.buttons[1].x = 110;
			this.buttons[1].y = 358;
			this.buttons[1].width = 102;
			this.buttons[2].x = 212;
			this.buttons[2].y = 358;
			this.buttons[2].width = 102;
			this.buttons[3].x = 8;
			this.buttons[3].y = 391;
			this.buttons[3].width = 102;
			this.buttons[4].x = 110;
			this.buttons[4].y = 391;
			this.buttons[4].width = 102;
			this.buttons[5].x = 212;
			this.buttons[5].y = 391;
			this.buttons[5].width = 102;
		}
	}

	@Override
	public final void onChildClick(Widget child) {
		if (child == this.panel) {
			onFinish(true);
		} else {
			if (child != this.list) {
				for (int i = 0; i < this.buttons.length; i++) {
					if (child == this.buttons[i]) {
						// The command is prefix + row + keySuffix of the slot that button was
						// given in the last refresh.
						GameView.handleCommand(this.prefix
								+ this.list.selectedIndex
								+ keySuffix(this.slots[i]));
						return;
					}
				}
			} else
				refresh();
		}
	}

	@Override
	public final void onInit(String data) {
		this.panel = ((TitledPanel) findChild("panel"));
		this.list = ((ListBox) findChild("list"));
		for (int i = 0; i < this.buttons.length; i++) {
			this.buttons[i] = ((ToggleButton) findChild("btn" + i));
		}
		this.botLabel = ((TabBar) findChild("botlabel"));
		String[] parts = Tokenizer.split(data, "||");
		this.prefix = parts[0];
		this.tag = parts[1];
		this.text = parts[2];
		this.subtext = parts[3];
		this.panel.setTitle(parts[4]);
		this.list.setItems(parts[5]);
		// Refreshing right after the items are set makes the buttons match the initial selection.
		refresh();
		this.botLabel.setEntries(parts[6]);
	}

	@Override
	public final void onFinish(boolean accept) {
		if (accept && this.tag.length() > 0)
			GameView.handleCommand(this.tag);
		ScreenBase.pop(this);
	}
}
