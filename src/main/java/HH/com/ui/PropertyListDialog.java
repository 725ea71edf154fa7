/*
 * Displays a list of entries with a preview frame set and property lines for the selected entry,
 * plus three buttons that each send a command for that entry. onInit splits the "||"-separated
 * data, builds the layout there rather than in a constructor, and shows entry 0. Later selection
 * clicks swap the preview and the lines by index. Each button sends the prefix, the selected index
 * and keySuffix of its configured action id, and closing the panel sends the tag when it is
 * non-empty.
 */
package HH.com.ui;

import HH.com.widget.FramePanel;
import HH.com.widget.ListBox;
import HH.com.widget.PropertyPanel;
import HH.com.widget.TabBar;
import HH.com.widget.TitledPanel;
import HH.com.widget.ToggleButton;
import HH.com.widget.Widget;
import HH.com.util.Tokenizer;
import HH.com.main.GameView;
import HH.com.main.ScreenBase;

// List with a sprite preview and a property list for the selected entry, plus three action
// buttons.
public final class PropertyListDialog extends BasePage {
    private TitledPanel panel;
    private ListBox itemList;
    private PropertyPanel propertyList;
    private String[] itemDetails;
    private FramePanel sptButton;
    private String[] itemFrames;
    private ToggleButton acceptButton;
    private ToggleButton middleButton;
    private ToggleButton returnButton;
    /**
     * Three ids from the seventh field, used in order by the accept, middle and return buttons;
     * each id supplies both a button's label and its command suffix.
     */
    private int[] buttonActionIds;
    private TabBar botLabel;

    @Override
    public final void onChildClick(Widget source) {
        if (source == panel) {
            onFinish(true);
        } else {
            if (source == acceptButton) {
                // With prefix "bag", entry 2 selected and action id 5, the command is "bag2"
                // followed by keySuffix(5).
                GameView.handleCommand(prefix + itemList.selectedIndex + keySuffix(buttonActionIds[0]));
            }
            if (source == middleButton) {
                GameView.handleCommand(prefix + itemList.selectedIndex + keySuffix(buttonActionIds[1]));
            }
            if (source == returnButton) {
                GameView.handleCommand(prefix + itemList.selectedIndex + keySuffix(buttonActionIds[2]));
            }
            // A selection change redraws the preview and property lines. itemFrames and
            // itemDetails therefore need one entry per list item.
            if (source == itemList) {
                sptButton.setFrames(itemFrames[itemList.selectedIndex]);
                propertyList.setLines(itemDetails[itemList.selectedIndex]);
            }
        }
    }

    @Override
    public final void onInit(String data) {
        final String[] parts = Tokenizer.split(data, "||");
        prefix = parts[0];
        tag = parts[1];

        // The children looked up below come from this layout, so it has to be loaded before them.
        loadLayout(
                "{a:{type:ComPanel,x:0,y:35,width:320,height:400,name:panel,style:0,close:1},b:{type:ComList,x:0,y:55,name:clist,num:2,align:0,icon:1},c:{type:ComSptButton,x:3,y:265,width:127,height:135,style:3,name:sptbutton,actionid:3,sptx:10,spty:10},d:{type:ComPropertyList,x:127,y:267,name:prolist},e:{type:ComButton,x:211,y:400,width:103,name:returnbt},f:{type:ComButton,x:109,y:400,width:103,name:middlebt},g:{type:ComButton,x:7,y:400,width:103,name:acceptbt},h:{type:ComBotLabel,name:botlabel}}");
        text = "";
        subtext = "";

        panel = (TitledPanel) findChild("panel");
        itemList = (ListBox) findChild("clist");
        sptButton = (FramePanel) findChild("sptbutton");
        propertyList = (PropertyPanel) findChild("prolist");
        acceptButton = (ToggleButton) findChild("acceptbt");
        middleButton = (ToggleButton) findChild("middlebt");
        returnButton = (ToggleButton) findChild("returnbt");
        botLabel = (TabBar) findChild("botlabel");

        prefix = parts[0];
        tag = parts[1];
        panel.setTitle(parts[2]);
        itemList.setItems(parts[3]);
        // Frames and details are "#"-separated with one segment per list entry, matching the index
        // used on selection; each needs at least one segment for the entry 0 display.
        itemFrames = Tokenizer.split(parts[4], "#");
        sptButton.setFrames(itemFrames[0]);
        itemDetails = Tokenizer.split(parts[5], "#");
        propertyList.setLines(itemDetails[0]);
        // At least three ids are needed, since setting the three labels reads indices 0 to 2.
        buttonActionIds = Tokenizer.splitInts(parts[6], ",");
        acceptButton.setLabel(buttonLabel(buttonActionIds[0]));
        middleButton.setLabel(buttonLabel(buttonActionIds[1]));
        returnButton.setLabel(buttonLabel(buttonActionIds[2]));
        botLabel.setEntries(parts[7]);
    }

    @Override
    public final void onFinish(boolean accepted) {
        // The panel's close control arrives here with true; the dialog is popped whether or not a
        // tag is sent.
        if (accepted && (tag.length() > 0)) {
            GameView.handleCommand(tag);
        }
        ScreenBase.pop(this);
    }
}
