/*
 * Item grid screen: a list of items, eight action buttons and a bottom button pair whose contents
 * follow the chosen list item. onInit reads nine "||"-separated fields, including the list items
 * and a "$"-separated detail string per item, then shows item 0. Each item's entry in the list's
 * itemActions is a comma list of at least ten integers. The first eight label or disable the grid
 * buttons, and the last two define the bottom pair. A grid button sends the prefix, the list index
 * and that button's key suffix, and the page stays open.
 */
package HH.com.ui;

import HH.com.main.GameView;
import HH.com.main.ScreenBase;
import HH.com.util.Tokenizer;
import HH.com.widget.InfoPanel;
import HH.com.widget.ListBox;
import HH.com.widget.SptButtonDialog;
import HH.com.widget.TabBar;
import HH.com.widget.TitledPanel;
import HH.com.widget.ToggleButton;
import HH.com.widget.Widget;

public final class GridPage extends BasePage {
    private TitledPanel panel;
    private InfoPanel titleLabel;
    private ListBox list;
    private SptButtonDialog bottomBtns;
    private TabBar botLabel;
    private String[] itemFields;
    /**
     * Holds the integers of the item shown last; grid clicks read them to pick the key suffix.
     */
    private int[] indexes;
    private ToggleButton[] gridBtns;

    public GridPage() {
        this.loadLayout("{a:{type:ComPanel,x:0,y:35,width:320,height:375,name:panel,style:0,close:1},b:{type:ComLabel,x:5,y:45,name:title,style:0,width:320,height:50},c:{type:ComList,x:5,y:95,name:list,num:5,align:0,icon:0},d:{type:ComSptButtonAndButton,x:6,y:255,width:150,height:150,style:3,name:bbt,actionid:3},e:{type:ComButton,x:152,y:260,width:80,name:btn0,style:2},f:{type:ComButton,x:152,y:297,width:80,name:btn1,style:2},g:{type:ComButton,x:152,y:334,width:80,name:btn2,style:2},h:{type:ComButton,x:152,y:371,width:80,name:btn3,style:2},i:{type:ComButton,x:232,y:260,width:80,name:btn4,style:2},j:{type:ComButton,x:232,y:297,width:80,name:btn5,style:2},k:{type:ComButton,x:232,y:334,width:80,name:btn6,style:2},l:{type:ComButton,x:232,y:371,width:80,name:btn7,style:2},m:{type:ComBotLabel,name:bot}}");
        this.text = "up";
        this.subtext = "down";
        // Only the array is created here. onInit fills it with btn0 to btn7 from the layout, and
        // showItem needs it filled.
        this.gridBtns = new ToggleButton[8];
    }

    // Entries 0-7 drive the grid buttons; entries 8 and 9 feed the bottom button pair.
    private void showItem(int itemIndex) {
        // Needs at least ten integers; fewer makes indexes[8] or indexes[9] throw
        // ArrayIndexOutOfBoundsException.
        this.indexes = Tokenizer.splitInts(this.list.itemActions[itemIndex], ",");

        for (int i = 0; i < this.gridBtns.length; ++i) {
            // Re-enabling first means a button disabled for an earlier item comes back when the
            // new item gives it a non-negative index. A disabled button keeps its old label.
            this.gridBtns[i].enabled = true;
            if (this.indexes[i] < 0) {
                this.gridBtns[i].enabled = false;
            } else {
                this.gridBtns[i].setLabel(this.buttonLabel(this.indexes[i]));
            }
        }

        // Only -1 blanks a bottom label, while the key suffix is computed for the index as given.
        String firstKey = this.keySuffix(this.indexes[8]);
        String secondKey = this.keySuffix(this.indexes[9]);
        String firstLabel = this.indexes[8] == -1 ? "" : this.buttonLabel(this.indexes[8]);
        String secondLabel = this.indexes[9] == -1 ? "" : this.buttonLabel(this.indexes[9]);
        // Builds six "$"-separated parts: item detail, first label, first key, second label,
        // second key, then the prefix followed by the selected list index. For example, prefix
        // "use " with index 2 ends in "$use 2".
        StringBuilder builder = new StringBuilder(String.valueOf(this.itemFields[itemIndex]));
        builder.append("$");
        builder.append(firstLabel);
        builder.append("$");
        builder.append(firstKey);
        builder.append("$");
        builder.append(secondLabel);
        builder.append("$");
        builder.append(secondKey);
        builder.append("$");
        builder.append(this.prefix);
        builder.append(this.list.selectedIndex);
        this.bottomBtns.configure(builder.toString());
    }

    @Override
    public final void onChildClick(Widget widget) {
        if (widget == this.panel) {
            this.onFinish(true);
        } else if (widget == this.list) {
            this.showItem(this.list.selectedIndex);
        } else {
            for (int i = 0; i < this.gridBtns.length; ++i) {
                if (widget == this.gridBtns[i]) {
                    // The command is prefix, selected index, then that button's suffix, with no
                    // separators. The return stops at the first matching button.
                    GameView.handleCommand(new StringBuilder(String.valueOf(this.prefix))
                            .append(this.list.selectedIndex)
                            .append(this.keySuffix(this.indexes[i])).toString());
                    return;
                }
            }
        }

    }

    @Override
    public final void onInit(String data) {
        this.panel = (TitledPanel) this.findChild("panel");
        this.titleLabel = (InfoPanel) this.findChild("title");
        this.list = (ListBox) this.findChild("list");
        this.bottomBtns = (SptButtonDialog) this.findChild("bbt");

        for (int i = 0; i < this.gridBtns.length; ++i) {
            this.gridBtns[i] = (ToggleButton) this.findChild("btn" + i);
        }

        this.botLabel = (TabBar) this.findChild("bot");
        String[] parts = Tokenizer.split(data, "||");
        this.prefix = parts[0];
        this.tag = parts[1];
        this.text = parts[2];
        this.subtext = parts[3];
        this.panel.setTitle(parts[4]);
        this.titleLabel.setText(parts[5]);
        this.list.setItems(parts[6]);
        // One "$" entry per list item, picked by list index in showItem.
        this.itemFields = Tokenizer.split(parts[7], "$");
        // Shows the first item straight away, so every widget lookup above must be done before
        // this call.
        this.showItem(0);
        this.botLabel.setEntries(parts[8]);
    }

    @Override
    public final void onFinish(boolean sendTag) {
        if (sendTag) {
            if (this.tag.length() > 0) {
                GameView.handleCommand(this.tag);
            }
        }

        ScreenBase.pop(this);
    }
}
