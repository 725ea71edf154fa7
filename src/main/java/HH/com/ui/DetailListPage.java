/*
 * Shows a five-row list in which each row's detail text and up to five action buttons arrive in a
 * separate reply and are cached per row. onInit plays two roles: a setup string split on "||"
 * wires the widgets and fields, and a later string starting with "<f>content " fills one row's
 * cache. The setup call has to come first, since the reply path reads prefix and list. Picking a
 * row either shows its cached data or sends prefix + row + requestSuffix to fetch it. The buttons
 * send prefix + row + an option's command, and the fifth can instead push a ButtonMenuPage built
 * from the row's extras.
 */
package HH.com.ui;

import HH.com.widget.Widget;
import HH.com.widget.InfoPanel;
import HH.com.widget.ListBox;
import HH.com.widget.TabBar;
import HH.com.widget.TitledPanel;
import HH.com.widget.ToggleButton;
import HH.com.util.Tokenizer;
import HH.com.main.GameView;
import HH.com.main.ScreenBase;

public final class DetailListPage extends BasePage {
	private TitledPanel panel;
	private InfoPanel title;
	private ListBox list;
	private InfoPanel contentLabel;
	private ToggleButton[] buttons;
	/**
	 * Appended after prefix and row to request a row's detail; it is "" until setup sets it.
	 */
	private String requestSuffix;
	/**
	 * Options applied most recently, one per button; clicks read them by button index.
	 */
	private String[] options;
	private String[] labels;
	private String[] rowOptions;
	private String[] extras;
	private TabBar botLabel;

	public DetailListPage() {
		this.requestSuffix = "";
		loadLayout("{a:{type:ComPanel,x:0,y:35,width:320,height:395,name:panel,style:0,close:1},b:{type:ComLabel,x:5,y:45,name:title,style:0,width:320,height:35},c:{type:ComList,x:0,y:80,name:clist,num:5,align:0,icon:0},d:{type:ComLabel,x:5,y:235,name:cnt,style:4,width:320,height:150},e:{type:ComButton,x:10,y:390,name:btn0},f:{type:ComButton,x:70,y:390,name:btn1},g:{type:ComButton,x:130,y:390,name:btn2},h:{type:ComButton,x:190,y:390,name:btn3},i:{type:ComButton,x:250,y:390,name:btn4},j:{type:ComBotLabel,name:bot}}");
		// Row caches are indexed by list row and reply index, so any index of 8 or more throws
		// ArrayIndexOutOfBoundsException.
		this.labels = new String[8];
		this.rowOptions = new String[8];
		this.extras = new String[8];
	}

	private void clearButtons() {
		for (int i = 0; i < this.buttons.length; i++) {
			this.buttons[i].enabled = false;
		}
	}

	// Each option is "label" + (char) 30 + "command", options separated by '|'.
	private void applyOptions(String data) {
		// An empty string turns every button off. A non-empty one may hold at most five options,
		// one per button, and enables only buttons 0 to n-1.
		if ("".equals(data)) {
			clearButtons();
		} else {
			this.options = Tokenizer.split(data, "|");
			for (int i = 0; i < this.options.length; i++) {
				this.buttons[i].setLabel(this.options[i].substring(0,
						this.options[i].indexOf(30)));
				this.buttons[i].enabled = true;
			}
		}
	}

	@Override
	public final void onChildClick(Widget child) {
		if (child == this.panel) {
			onFinish(true);
		} else {
			if (child != this.list) {
				for (int i = 0; i < this.buttons.length; i++) {
					// Buttons 0 to 3 send their option. The fifth button opens the extra menu when
					// the row has non-empty extras, and otherwise sends its option too.
					if ((i == 4) && (this.buttons[i] == child)
							&& (!"".equals(this.extras[this.list.selectedIndex]))) {
						// The menu gets "prefix,row,extras", which matches ButtonMenuPage's
						// comma-split setup, so its commands carry the same prefix and row as this
						// page's buttons.
						ButtonMenuPage menu = new ButtonMenuPage();

						menu.onInit(this.prefix + ","
								+ this.list.selectedIndex + ","
								+ this.extras[this.list.selectedIndex]);
						ScreenBase.push(menu);
						return;
					}
					// The enabled check means a button left off by clearButtons sends nothing,
					// even though options may still hold an earlier row's strings.
					if ((this.buttons[i] == child) && (this.buttons[i].enabled)) {
						GameView.handleCommand(this.prefix
								+ this.list.selectedIndex
								+ this.options[i].substring(this.options[i]
										.indexOf(30) + 1,
										this.options[i].length()));
						return;
					}
				}
			} else {
				clearButtons();
				// A null label marks a row not yet fetched; the reply fills labels, rowOptions and
				// extras together.
				if (this.labels[this.list.selectedIndex] == null) {
					// For example, prefix "q", row 3 and requestSuffix "r" send "q3r".
					GameView.handleCommand(this.prefix + this.list.selectedIndex
							+ this.requestSuffix);
					this.contentLabel.setText("读取中，请稍候");
				} else {
					this.contentLabel.setText(this.labels[this.list.selectedIndex]);
					applyOptions(this.rowOptions[this.list.selectedIndex]);
				}
			}
		}
	}

	@Override
	public final void onInit(String data) {
		// Reply format is "id,index,label,options,extras". The row is cached, and the label and
		// buttons show it only when it is the selected row.
		if (data.startsWith("<f>content ")) {
			// 11 is the length of "<f>content ". A reply whose id differs from prefix is dropped.
			String[] parts = Tokenizer.split(data.substring(11), ",");
			String id = parts[0];
			if (this.prefix.equals(id)) {
				int index = Integer.parseInt(parts[1]);
				this.labels[index] = parts[2];
				this.rowOptions[index] = parts[3];
				this.extras[index] = parts[4];
				if (index == this.list.selectedIndex) {
					this.contentLabel.setText(this.labels[index]);
					applyOptions(this.rowOptions[index]);
				}
			}
		} else {
			this.panel = ((TitledPanel) findChild("panel"));
			this.title = ((InfoPanel) findChild("title"));
			this.list = ((ListBox) findChild("clist"));
			this.contentLabel = ((InfoPanel) findChild("cnt"));
			// Five fixed buttons, 60 pixels apart from x 10 to 250 on y 390.
			this.buttons = new ToggleButton[5];
			this.buttons[0] = ((ToggleButton) findChild("btn0"));
			this.buttons[1] = ((ToggleButton) findChild("btn1"));
			this.buttons[2] = ((ToggleButton) findChild("btn2"));
			this.buttons[3] = ((ToggleButton) findChild("btn3"));
			this.buttons[4] = ((ToggleButton) findChild("btn4"));
			this.botLabel = ((TabBar) findChild("bot"));

			// Setup fields: prefix, finish command, info, extra, requestSuffix, title, heading, list
			// items, bot entries.
			String[] parts = Tokenizer.split(data, "||");
			this.prefix = parts[0];
			this.tag = parts[1];
			this.text = parts[2];
			this.subtext = parts[3];
			this.requestSuffix = parts[4];
			this.panel.setTitle(parts[5]);
			this.title.setText(parts[6]);
			this.list.setItems(parts[7]);
			this.botLabel.setEntries(parts[8]);
			this.contentLabel.setText("读取中，请稍候");
			// Until a row is picked, no detail is shown and every button stays off.
			clearButtons();
		}
	}

	@Override
	public final void onFinish(boolean accept) {
		if (accept && this.tag.length() > 0)
			GameView.handleCommand(this.tag);
		ScreenBase.pop(this);
	}
}
