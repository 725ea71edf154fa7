package HH.com.ui;

import HH.com.widget.Widget;
import HH.com.widget.InfoPanel;
import HH.com.widget.ListBox;
import HH.com.widget.TabBar;
import HH.com.widget.TitledPanel;
import HH.com.widget.ToggleButton;
import HH.com.util.TouchInput;
import HH.com.util.Tokenizer;
import HH.com.main.GameView;
import HH.com.main.ScreenBase;

/**
 * Shows up to five rows whose text is fetched on demand. Mode 0 shows only the list; mode 1 adds
 * accept and return buttons.
 */
public final class MessagePage extends BasePage {
	private TitledPanel panel;
	private ListBox list;
	private InfoPanel infoLabel;
	private ToggleButton acceptButton;
	private ToggleButton returnButton;
	private String acceptArg;
	private String returnArg;
	private int mode;
	private String requestSuffix;
	private String[] contents;
	private TabBar botLabel;

	public MessagePage() {
		requestSuffix = "";
	}

	@Override
	public final void onChildClick(Widget child) {
		if (child == panel) {
			onFinish(true);
		} else if (child == list) {
			if (list.selectedIndex <= 5)
				if (contents[list.selectedIndex] == null) {
					GameView.handleCommand(prefix + list.selectedIndex
							+ requestSuffix);
					this.infoLabel.setText("读取中，请稍候");
				} else {
					this.infoLabel.setText(contents[list.selectedIndex]);
				}
		} else {
			// The accept and return buttons exist only in mode 1, so in mode 0 this branch only
			// clears touch state.
			if (this.mode == 1) {
				if (child == this.acceptButton) {
					GameView.handleCommand(prefix + this.list.selectedIndex
							+ this.acceptArg);
					ScreenBase.pop(this);
				}
				if (child == this.returnButton) {
					GameView.handleCommand(prefix + this.list.selectedIndex
							+ this.returnArg);
					ScreenBase.pop(this);
				}
			}
			// Touch state is cleared after every click that is not on the panel or the list, even
			// when no button matched.
			TouchInput.clearTouch();
			TouchInput.clearKeys();
		}
	}

	@Override
	public final void onInit(String data) {
		// Reply format is "id,index,text"; 11 skips the "<f>content " tag. A reply whose id
		// differs from the current prefix is ignored, and one for a row that is not selected is
		// only kept.
		if (data.startsWith("<f>content ")) {
			String[] parts = Tokenizer.split(data.substring(11), ",");
			String id = parts[0];
			if (this.prefix.equals(id)) {
				int index = Integer.parseInt(parts[1]);
				if (index <= 5) {
					this.contents[index] = parts[2];
					if (index == this.list.selectedIndex)
						this.infoLabel.setText(this.contents[index]);
				}
			}
		} else {
			// Setup fields, split on "||": prefix, finish command, info, extra, requestSuffix, mode,
			// title, list items. Mode 0 puts bot entries in part 8. Mode 1 puts
			// "acceptLabel,acceptArg,returnLabel,returnArg" in part 8 and bot entries in part 9.
			String[] parts = Tokenizer.split(data, "||");
			this.prefix = parts[0];
			this.tag = parts[1];
			this.text = parts[2];
			this.subtext = parts[3];
			this.requestSuffix = parts[4];
			this.mode = Integer.parseInt(parts[5]);
			if (this.mode == 0) {
				loadLayout("{a:{type:ComPanel,x:0,y:35,width:320,height:360,name:panel,style:0,close:1},b:{type:ComList,x:0,y:60,name:clist,num:5,align:0,icon:1},c:{type:ComLabel,x:5,y:210,width:320,height:180,name:infolabel,style:4},d:{type:ComBotLabel,name:botlabel}}");
				this.panel = ((TitledPanel) findChild("panel"));
				this.list = ((ListBox) findChild("clist"));
				this.infoLabel = ((InfoPanel) findChild("infolabel"));

				this.botLabel = ((TabBar) findChild("botlabel"));
				this.panel.setTitle(parts[6]);
				this.list.setItems(parts[7]);
				this.botLabel.setEntries(parts[8]);
			} else if (this.mode == 1) {
				loadLayout("{a:{type:ComPanel,x:0,y:35,width:320,height:390,name:panel,style:0,close:1},b:{type:ComList,x:0,y:60,name:clist,num:5,align:0,icon:1},c:{type:ComLabel,x:5,y:210,width:320,height:180,name:infolabel,style:4},d:{type:ComButton,x:160,y:385,width:152,name:returnbt,style:2},e:{type:ComButton,x:8,y:385,width:152,name:acceptbt,style:2},f:{type:ComBotLabel,name:botlabel}}");

				this.panel = ((TitledPanel) findChild("panel"));
				this.list = ((ListBox) findChild("clist"));
				this.infoLabel = ((InfoPanel) findChild("infolabel"));
				this.acceptButton = ((ToggleButton) findChild("acceptbt"));
				this.returnButton = ((ToggleButton) findChild("returnbt"));
				this.botLabel = ((TabBar) findChild("botlabel"));
				this.panel.setTitle(parts[6]);
				this.list.setItems(parts[7]);
				String[] subParts = Tokenizer.split(parts[8], ",");
				this.acceptButton.setLabel(subParts[0]);
				this.acceptArg = subParts[1];
				this.returnButton.setLabel(subParts[2]);
				this.returnArg = subParts[3];
				this.botLabel.setEntries(parts[9]);
			}
			// Each setup drops text cached earlier. Every slot is null again, so the first pick of
			// each row sends a request; rows 0 to 5 keep their text.
			this.contents = new String[6];
			this.infoLabel.setText("读取中，请稍候");
		}
	}

	@Override
	public final void onFinish(boolean accept) {
		// The finish command is sent only on accept and when it is non-empty; the page is popped
		// either way.
		if (accept && this.tag.length() > 0)
			GameView.handleCommand(this.tag);
		ScreenBase.pop(this);
	}
}
