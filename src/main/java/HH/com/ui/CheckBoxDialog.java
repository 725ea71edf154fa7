/*
 * Shows a panel with four checklists whose styles and items come from a "||"-separated init
 * string, and turns the user's picks into one command. On confirm it joins each list's selection
 * flags into the prefix plus comma-separated digit groups and sends that through
 * GameView.handleCommand. It then copies the choices into static settings on GameView and MapScene
 * and pops itself. Closing the panel or pressing back sends the stored tag instead, when it is
 * non-empty.
 */
package HH.com.ui;

import HH.com.widget.OptionList;
import HH.com.widget.TitledPanel;
import HH.com.widget.ToggleButton;
import HH.com.widget.Widget;
import HH.com.util.Tokenizer;
import HH.com.main.GameView;
import HH.com.main.ScreenBase;
import HH.com.map.MapScene;

// Dialog with four stacked checklists plus accept/back controls.
public final class CheckBoxDialog extends BasePage {
    private TitledPanel panel;
    private ToggleButton okButton;
    private ToggleButton backButton;
    /**
     * Filled in onInit from the children box0 to box3, so each index matches the name suffix and
     * the group's position in the confirm command.
     */
    private OptionList[] boxes = new OptionList[4];

    public CheckBoxDialog() {
        loadLayout(
                "{a:{type:ComPanel,x:0,y:35,width:320,height:440,name:panel,style:0,close:1},b:{type:ComCheckBox,x:5,y:60,name:box0,style:1,row:3},c:{type:ComCheckBox,x:5,y:180,name:box1,style:1,row:2},d:{type:ComCheckBox,x:5,y:260,name:box2,style:1,row:2},e:{type:ComCheckBox,x:5,y:340,name:box3,style:1,row:2},f:{type:ComButton,x:8,y:435,name:bt1,width:153,style:2},g:{type:ComButton,x:161,y:435,name:bt2,width:153,style:2}}");
    }

    /**
     * Writes each selection flag in decimal with no separator, so the flags {0,1,0} become "010".
     */
    private static void appendBoxValue(StringBuffer builder, OptionList list) {
        for (int i = 0; i < list.selected.length; ++i) {
            builder.append(list.selected[i]);
        }
    }

    @Override
    public final void onChildClick(Widget source) {
        if (source == panel) {
            if (tag.length() > 0) {
                GameView.handleCommand(tag);
            }
            ScreenBase.pop(this);
        } else if (source == okButton) {
            final StringBuffer commandBuilder = new StringBuffer();
            commandBuilder.append(prefix);
            // Groups are joined by commas, with none after the last; with prefix "set" and flags
            // {0,1,0},{1,0},{0,1},{1,0} the command is "set010,10,01,10".
            for (int i = 0; i < boxes.length; ++i) {
                appendBoxValue(commandBuilder, boxes[i]);
                if (i < boxes.length - 1) {
                    commandBuilder.append(",");
                }
            }
            // Confirming sends only this command; the tag is not sent on this path.
            GameView.handleCommand(commandBuilder.toString());
            // The choices take effect here too, and the dialog opens with them next time.
            for (int i = 0; i < boxes[0].selected.length; ++i) {
                // The loop keeps the last flagged index, so {0,1,0} sets cipherKey to 1; if no
                // flag is 1 it keeps its old value.
                if (boxes[0].selected[i] == 1) {
                    GameView.cipherKey = (byte) i;
                }
            }
            // These read fixed positions, so lists 1 and 2 need at least two items and list 3 at
            // least one; with the example above hideOthers is false, hideBattleEffects true and
            // vibrationEnabled true.
            MapScene.hideOthers = boxes[1].selected[1] == 1;
            MapScene.hideBattleEffects = boxes[2].selected[1] == 1;
            GameView.vibrationEnabled = boxes[3].selected[0] == 1;
            ScreenBase.pop(this);
        } else if (source == backButton) {
            if (tag.length() > 0) {
                GameView.handleCommand(tag);
            }
            ScreenBase.pop(this);
        }
    }

    /** The back key closes the dialog as the back button does. */
    @Override
    public final void onFinish(boolean sendTag) {
        onChildClick(backButton);
    }

    @Override
    public final void onInit(String data) {
        panel = (TitledPanel) findChild("panel");
        for (int i = 0; i < 4; ++i) {
            boxes[i] = (OptionList) findChild("box" + i);
        }
        okButton = (ToggleButton) findChild("bt1");
        backButton = (ToggleButton) findChild("bt2");

        // Eleven fields are read: prefix, tag, panel title, then a style and an item string for
        // each list in order; fewer fields throw an index exception and a non-numeric style throws
        // NumberFormatException.
        final String[] parts = Tokenizer.split(data, "||");
        prefix = parts[0];
        tag = parts[1];
        panel.setTitle(parts[2]);
        boxes[0].style = Integer.parseInt(parts[3]);
        boxes[0].setItems(parts[4]);
        boxes[1].style = Integer.parseInt(parts[5]);
        boxes[1].setItems(parts[6]);
        boxes[2].style = Integer.parseInt(parts[7]);
        boxes[2].setItems(parts[8]);
        boxes[3].style = Integer.parseInt(parts[9]);
        boxes[3].setItems(parts[10]);

        okButton.setLabel("确定");
        backButton.setLabel("返回");
    }
}
