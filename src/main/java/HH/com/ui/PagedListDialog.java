/*
 * Shows a selectable list, a detail pane for the selected entry and up to six buttons, all driven
 * by command strings. onInit plays two roles: the first call parses the "||"-separated config,
 * lays out the buttons and requests the detail of the selected entry, and later calls marked
 * "<f>content " deliver detail replies. Selecting an entry either shows its cached text or shows a
 * loading placeholder and sends a request. Each reply is stored in pageCache and is shown at once
 * only if its entry is still selected. Every command is built from the shared prefix and the
 * selected index, so both must be set before any click.
 */
package HH.com.ui;

import HH.com.widget.ConfirmDialog;
import HH.com.widget.InfoPanel;
import HH.com.widget.ListBox;
import HH.com.widget.TabBar;
import HH.com.widget.TitledPanel;
import HH.com.widget.ToggleButton;
import HH.com.widget.Widget;
import HH.com.util.Tokenizer;
import HH.com.main.GameView;
import HH.com.main.ScreenBase;

// List with a detail pane below it and up to six action buttons; the detail text of each
// entry is cached once it has been received.
public final class PagedListDialog extends BasePage {
    private TitledPanel panel;
    private InfoPanel titleLabel;
    private ListBox itemList;
    private ConfirmDialog contentArea;
    private ToggleButton buttons[];
    private TabBar botLabel;
    private String[] configParts;
    private String[] buttonPairs;
    /**
     * Appended after the prefix and the entry index to form the detail request command; it stays
     * empty until the config sets it.
     */
    private String requestSuffix = "";
    /**
     * One per list entry, taken from the third "#" field of each "$"-separated item; it goes
     * between "#" and "$" in the string handed to contentArea.
     */
    private String[] itemButtonIds = null;
    /**
     * Indexed by entry index with eight slots; a null slot means no reply has been stored, which
     * is what makes a selection send a new request.
     */
    private String[] pageCache;

    public PagedListDialog() {
        loadLayout(
                "{a:{type:ComPanel,x:0,y:30,width:320,height:450,name:panel,style:0,close:1},b:{type:ComLabel,x:5,y:40,name:title,style:0,width:320,height:35},c:{type:ComList,x:0,y:70,name:clist,num:6,align:0,icon:0},d:{type:ComLabelAndButton,x:5,y:250,name:cnt,style:2,width:320,height:160},e:{type:ComButton,x:8,y:405,width:102,name:btn0,style:2},f:{type:ComButton,x:110,y:405,width:101,name:btn1,style:2},g:{type:ComButton,x:211,y:405,width:102,name:btn2,style:2},h:{type:ComButton,x:8,y:438,width:102,name:btn3,style:2},i:{type:ComButton,x:110,y:438,width:101,name:btn4,style:2},j:{type:ComButton,x:211,y:438,width:102,name:btn5,style:2},k:{type:ComBotLabel,name:bot}}");
        pageCache = new String[8];
    }

    /**
     * Disables all six buttons, then enables one per label/suffix pair in buttonPairs. Even elements
     * are labels and odd elements are command suffixes. A trailing unpaired element is ignored.
     */
    private void updateButtons() {
        for (int i = 0; i < buttons.length; ++i) {
            buttons[i].enabled = false;
        }
        // With four elements this loop runs twice, giving buttons 0 and 1 the labels at elements 0
        // and 2.
        for (int i = 0; i < buttonPairs.length / 2; ++i) {
            buttons[i].setLabel(buttonPairs[i * 2]);
            buttons[i].enabled = true;
        }
    }

    @Override
    public final void onChildClick(Widget source) {
        if (source == panel) {
            onFinish(true);
        } else if (source == itemList) {
            // Queues a sample content line.
            GameView.pendingLines
                    .addElement("<f>content prefix,1,\u8981\u663e\u793a\u7684\u5185\u5bb9\u963f\u65af\u987f\u98de\u7a7a\u95f4\u7684\u68ee\u6797\u53d1\u5361\u7126\u70b9\u623f\u5730\u65b9\u963f\u65af\u987f\u62c9\u514b\u4e1d\u5927\u6cd5\u5e08\u5730\u65b9\u554a\u5851\u6599\u888b\u5c01\u53e3\u673a\u963f\u65af\u987f\u98de\u6d12\u5730\u65b9\u62c9\u5f00\u67b6\u52bf\u5927\u6cd5\u5e08\u5730\u65b9\u5927\u6cd5\u5e08\u5730\u65b9\u5927\u6cd5\u5e08\u5730\u65b9\u5927\u98de\u7a7a\u95f4\u7684\u68ee\u6797\u53d1\u5361\u7126\u70b9\u623f\u5730\u65b9\u963f\u65af\u987f\u62c9\u514b\u4e1d\u5927\u6cd5\u5e08\u5730\u65b9\u554a\u5851\u6599\u888b\u5c01\u53e3\u673a\u963f\u65af\u987f\u98de\u6d12\u5730\u65b9\u62c9\u5f00\u67b6\u52bf\u5927\u6cd5\u5e08\u5730\u65b9\u5927\u6cd5\u5e08\u5730\u65b9\u5927\u6cd5\u5e08\u5730\u65b9\u5927\u98de\u7a7a\u95f4\u7684\u68ee\u6797\u53d1\u5361\u7126\u70b9\u623f\u5730\u65b9\u963f\u65af\u987f\u62c9\u514b\u4e1d\u5927\u6cd5\u5e08\u5730\u65b9\u554a\u5851\u6599\u888b\u5c01\u53e3\u673a\u963f\u65af\u987f\u98de\u6d12\u5730\u65b9\u62c9\u5f00\u67b6\u52bf\u5927\u6cd5\u5e08\u5730\u65b9\u5927\u6cd5\u5e08\u5730\u65b9\u5927\u6cd5\u5e08\u5730\u65b9\u5927\u6cd5\u5e08\u5730\u65b9\u5927\u6cd5\u5e08\u5730\u65b9\u5927\u6cd5\u5e08\u5730\u65b9\u5927\u6cd5\u5e08\u5730\u65b9\u5927\u6cd5\u5e08\u5730\u65b9,key\u001bvalue|key\u001bvalue|key\u001bvalue|key\u001bvalue");
            // For prefix "shop" and entry 2 with nothing cached, the pane shows the placeholder
            // with "#-1,-1$shop2" and the command "shop2" plus requestSuffix is sent.
            if (pageCache[itemList.selectedIndex] == null) {
                contentArea.configure("读取中，请稍候#-1,-1$" + prefix + itemList.selectedIndex);
                GameView.handleCommand(prefix + itemList.selectedIndex + requestSuffix);
            } else {
                // Display string format is text + "#" + itemButtonIds entry + "$" + prefix +
                // index, the same as the loading and reply paths.
                contentArea.configure(pageCache[itemList.selectedIndex] + "#" + itemButtonIds[itemList.selectedIndex] + "$" + prefix + itemList.selectedIndex);
            }
        } else {
            for (int i = 0; i < buttons.length; ++i) {
                // Only an enabled button sends, so buttons beyond the configured pairs do nothing.
                // Button i uses the suffix at position 2i+1: with pairs "Buy,_b,Sell,_s" and entry
                // 1 selected, the second button sends the prefix plus "1_s".
                if ((buttons[i] == source) && buttons[i].enabled) {
                    GameView.handleCommand(prefix + itemList.selectedIndex + buttonPairs[i * 2 + 1]);
                    break;
                }
            }
        }
    }

    @Override
    public final void onInit(String data) {
        // The 11-character "<f>content " marker tells a detail reply apart from the initial
        // config, and substring(11) removes it before the reply is split on commas.
        if (data.startsWith("<f>content ")) {
            final String[] pageParts = Tokenizer.split(data.substring(11), ",");
            // Replies carrying another prefix belong to a different dialog and are dropped. A
            // reply for another entry than the selected one is only cached.
            if (prefix.equals(pageParts[0])) {
                // Only the third comma field is stored, so "<f>content shop,3,Hello,x" with prefix
                // "shop" sets pageCache[3] to "Hello" and drops anything after the next comma.
                final int pageIndex = Integer.parseInt(pageParts[1]);
                pageCache[pageIndex] = pageParts[2];
                if (pageIndex == itemList.selectedIndex) {
                    contentArea.configure(pageCache[pageIndex] + "#" + itemButtonIds[itemList.selectedIndex] + "$"
                            + prefix + itemList.selectedIndex);
                }
            }
        } else {
            panel = (TitledPanel) findChild("panel");
            titleLabel = (InfoPanel) findChild("title");
            itemList = (ListBox) findChild("clist");
            contentArea = (ConfirmDialog) findChild("cnt");
            buttons = new ToggleButton[6];
            buttons[0] = (ToggleButton) findChild("btn0");
            buttons[1] = (ToggleButton) findChild("btn1");
            buttons[2] = (ToggleButton) findChild("btn2");
            buttons[3] = (ToggleButton) findChild("btn3");
            buttons[4] = (ToggleButton) findChild("btn4");
            buttons[5] = (ToggleButton) findChild("btn5");
            botLabel = (TabBar) findChild("bot");

            // Config needs at least ten "||" fields: prefix, accept command, title, hint, request
            // suffix, panel title, label, button pairs, list items, bottom entries.
            configParts = Tokenizer.split(data, "||");
          
            prefix = configParts[0];
            tag = configParts[1];
            // text and subtext are kept in inherited fields; this class does not read them again.
            text = configParts[2];
            subtext = configParts[3];
            requestSuffix = configParts[4];
            panel.setTitle(configParts[5]);
            titleLabel.setText(configParts[6]);

            buttonPairs = Tokenizer.split(configParts[7], ",");

            // Placement depends on the number of pairs: one gives a single 306-wide button at y
            // 405, two stack two full-width rows, three put two 153-wide halves above one
            // full-width button, and four form a two-by-two grid at x 8 and 161. Five only move
            // the fourth and fifth buttons into the second row at those grid positions, and any
            // other count keeps the layout positions.
            switch (buttonPairs.length / 2) {
            case 1: {
                buttons[0].x = 8;
                buttons[0].y = 405;
                buttons[0].width = 306;
                break;
            }

            case 2: {
                buttons[0].x = 8;
                buttons[0].y = 405;
                buttons[0].width = 306;
                buttons[1].x = 8;
                buttons[1].y = 439;
                buttons[1].width = 306;
                break;
            }

            case 3: {
                buttons[0].x = 8;
                buttons[0].y = 405;
                buttons[0].width = 153;
                buttons[1].x = 161;
                buttons[1].y = 405;
                buttons[1].width = 153;
                buttons[2].x = 8;
                buttons[2].y = 439;
                buttons[2].width = 306;
                break;
            }

            case 4: {
                buttons[0].x = 8;
                buttons[0].y = 405;
                buttons[0].width = 153;
                buttons[1].x = 161;
                buttons[1].y = 405;
                buttons[1].width = 153;
                buttons[2].x = 8;
                buttons[2].y = 439;
                buttons[2].width = 153;
                buttons[3].x = 161;
                buttons[3].y = 439;
                buttons[3].width = 153;
                break;
            }

            case 5: {
                buttons[3].x = 8;
                buttons[3].y = 439;
                buttons[3].width = 153;
                buttons[4].x = 161;
                buttons[4].y = 439;
                buttons[4].width = 153;
                break;
            }

            default: {
                break;
            }
            }

            // The same item string feeds both the list and itemButtonIds, so they share entry
            // indices; each item needs at least three "#" fields or the lookup throws.
            itemList.setItems(configParts[8]);
            {
                final String[] items = Tokenizer.split(configParts[8], "$");
                itemButtonIds = new String[items.length];
                for (int itemIndex = 0; itemIndex < items.length; ++itemIndex) {
                    itemButtonIds[itemIndex] = Tokenizer.split(items[itemIndex], "#")[2];
                }
            }
            updateButtons();
            botLabel.setEntries(configParts[9]);

            // The first detail request is sent right after setup for whichever entry the list has
            // selected, using the same placeholder as a later uncached selection.
            contentArea.configure("读取中，请稍候#-1,-1$" + prefix + itemList.selectedIndex);
            GameView.handleCommand(prefix + itemList.selectedIndex + requestSuffix);
        }
    }

    @Override
    public final void onFinish(boolean accepted) {
        // The panel's close control arrives here with true; the tag is sent only when it is
        // non-empty, and the dialog is popped in every case.
        if (accepted && (tag.length() > 0)) {
            GameView.handleCommand(tag);
        }
        ScreenBase.pop(this);
    }
}
