/*
 * Shows a framed image, a row of page tabs and a list whose items change with the selected tab.
 * The "||" setup parts are kept whole: part 4 is a comma list of tab labels, then one list part
 * per tab starting at part 5, then the bot entries. With 3 tabs, for example, the lists are parts
 * 5 to 7 and the bot entries part 8. Clicking a tab resets the list and loads that tab's part.
 */
package HH.com.ui;

import HH.com.widget.Widget;
import HH.com.widget.FramePanel;
import HH.com.widget.ListBox;
import HH.com.widget.PageIndicator;
import HH.com.widget.TabBar;
import HH.com.widget.TitledPanel;
import HH.com.util.Tokenizer;
import HH.com.main.GameView;
import HH.com.main.ScreenBase;

public final class PagedListPage extends BasePage {
	private TitledPanel panel;
	private FramePanel sptButton;
	private PageIndicator page;
	private ListBox list;
	/**
	 * Kept after onInit so that tab clicks can read each tab's list part.
	 */
	private String[] parts;
	private TabBar botLabel;

	public PagedListPage() {
		// The layout loads in the constructor, so onInit can find children straight away.
		loadLayout("{a:{type:ComPanel,x:0,y:35,width:320,height:385,name:panel,style:0,close:1},b:{type:ComSptButton,x:60,y:80,width:200,height:140,style:3,name:sptbutton,actionid:3},c:{type:ComPage,x:7,y:230,name:page,num:4},d:{type:ComList,x:0,y:260,name:clist,num:5,align:0,icon:1},e:{type:ComBotLabel,name:botlabel}}");
	}

	@Override
	public final void onChildClick(Widget child) {
		if (child == this.panel) {
			onFinish(true);
		} else if (child == this.page) {
			this.list.reset();
			// Tab k loads part 5 + k; tab 0 gives the same part 5 that onInit shows first.
			this.list.setItems(this.parts[(5 + this.page.selectedIndex)]);
		}
	}

	@Override
	public final void onInit(String data) {
		this.panel = ((TitledPanel) findChild("panel"));
		this.page = ((PageIndicator) findChild("page"));
		this.sptButton = ((FramePanel) findChild("sptbutton"));
		this.list = ((ListBox) findChild("clist"));
		this.botLabel = ((TabBar) findChild("botlabel"));
		this.parts = Tokenizer.split(data, "||");
		this.prefix = this.parts[0];
		this.tag = this.parts[1];
		this.panel.setTitle(this.parts[2]);
		this.sptButton.setFrames(this.parts[3]);
		this.page.setLabels(this.parts[4]);
		// The number of tab labels decides where the bot entries sit after the per-tab parts.
		int tabCount = Tokenizer.split(this.parts[4], ",").length;
		this.list.setItems(this.parts[5]);
		this.botLabel.setEntries(this.parts[(5 + tabCount)]);
	}

	@Override
	public final void onFinish(boolean accept) {
		if ((accept) && (this.tag.length() > 0))
			GameView.handleCommand(this.tag);
		ScreenBase.pop(this);
	}
}
