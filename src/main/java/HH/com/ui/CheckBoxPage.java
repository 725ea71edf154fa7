/*
 * Multi-choice dialog: a titled panel with an option list and two buttons, filled from a
 * "||"-separated data string. onInit reads prefix, tag, list style, title and items in that order.
 * OK sends the prefix plus the current selections as one command. The panel's close and the back
 * button close the page with the tag sent.
 */
package HH.com.ui;

import HH.com.main.GameView;
import HH.com.main.ScreenBase;
import HH.com.util.Tokenizer;
import HH.com.widget.OptionList;
import HH.com.widget.TitledPanel;
import HH.com.widget.ToggleButton;
import HH.com.widget.Widget;

public final class CheckBoxPage extends BasePage {
    private TitledPanel panel;
    private OptionList checkBox;
    private ToggleButton okButton;
    private ToggleButton backButton;

    public CheckBoxPage() {
        this.loadLayout("{a:{type:ComPanel,x:0,y:35,width:320,height:360,name:panel,style:0,close:1},b:{type:ComCheckBox,x:5,y:55,name:box,style:1,row:8},c:{type:ComButton,x:8,y:355,name:bt1,width:153,style:2},d:{type:ComButton,x:161,y:355,name:bt2,width:153,style:2}}");
    }

    @Override
    public final void onChildClick(Widget widget) {
        if (widget == this.panel) {
            this.onFinish(true);
        } else if (widget == this.okButton) {
            String result = "";

            // Each selected entry's string form is appended with no separator, in array order.
            for (int i = 0; i < this.checkBox.selected.length; ++i) {
                result = result + this.checkBox.selected[i];
            }

            GameView.handleCommand(this.prefix + result);
            // Passing false keeps onFinish from also sending the tag after the OK command.
            this.onFinish(false);
        } else if (widget == this.backButton) {
            this.onFinish(true);
        }

    }

    @Override
    public final void onInit(String data) {
        this.panel = (TitledPanel) this.findChild("panel");
        this.checkBox = (OptionList) this.findChild("box");
        String[] parts = Tokenizer.split(data, "||");
        this.prefix = parts[0];
        this.tag = parts[1];
        // Field 2 must be an integer; Integer.parseInt throws NumberFormatException otherwise.
        this.checkBox.style = Integer.parseInt(parts[2]);
        this.panel.setTitle(parts[3]);
        this.checkBox.setItems(parts[4]);
        this.okButton = (ToggleButton) this.findChild("bt1");
        this.backButton = (ToggleButton) this.findChild("bt2");
        this.okButton.setLabel("确定");
        this.backButton.setLabel("返回");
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
