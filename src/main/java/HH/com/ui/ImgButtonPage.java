/*
 * Read-only item view: a panel with an image button, a framed image panel, property lines and a
 * bottom tab bar, each set from one field of a "||"-separated data string. Fields run prefix, tag,
 * icon, frames, property lines, title, tab entries. Only the panel's close is handled; it ends the
 * page and sends the tag, while clicks on other widgets do nothing here.
 */
package HH.com.ui;

import HH.com.main.GameView;
import HH.com.main.ScreenBase;
import HH.com.util.Tokenizer;
import HH.com.widget.FramePanel;
import HH.com.widget.ImageButton;
import HH.com.widget.PropertyPanel;
import HH.com.widget.TabBar;
import HH.com.widget.TitledPanel;
import HH.com.widget.Widget;

public final class ImgButtonPage extends BasePage {
    private TitledPanel panel;
    private PropertyPanel propList;
    private FramePanel sptButton;
    private ImageButton imgButton;
    /**
     * Holds all split fields; indexes 0 to 6 are read.
     */
    private String[] fields;
    private TabBar botLabel;

    public ImgButtonPage() {
        this.loadLayout("{a:{type:ComPanel,x:54,y:107,width:214,height:295,name:p1,style:0,close:1},b:{type:ComImgButton,x:69,y:125,name:imgbtn},c:{type:ComSptButton,x:102,y:120,width:127,height:135,style:4,name:sptbutton,actionid:3},d:{type:ComPropertyList,x:67,y:258,name:prolist},e:{type:ComBotLabel,name:botlabel}}");
    }

    @Override
    public final void onChildClick(Widget widget) {
        if (widget == this.panel) {
            this.onFinish(true);
        }

    }

    @Override
    public final void onInit(String data) {
        this.fields = Tokenizer.split(data, "||");
        this.panel = (TitledPanel) this.findChild("p1");
        this.propList = (PropertyPanel) this.findChild("prolist");
        this.sptButton = (FramePanel) this.findChild("sptbutton");
        this.imgButton = (ImageButton) this.findChild("imgbtn");
        this.botLabel = (TabBar) this.findChild("botlabel");
        this.prefix = this.fields[0];
        this.tag = this.fields[1];
        // Each setter takes one field, so at least seven fields are needed or the array index
        // throws.
        this.imgButton.setIcon(this.fields[2]);
        this.sptButton.setFrames(this.fields[3]);
        this.propList.setLines(this.fields[4]);
        this.panel.setTitle(this.fields[5]);
        this.botLabel.setEntries(this.fields[6]);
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
