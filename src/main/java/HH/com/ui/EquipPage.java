/*
 * Equipment screen: a button group, a framed image panel with property lines beside it, a title
 * and a bottom tab bar, filled from a "||"-separated data string of eight fields. Tapping the
 * image panel sends an image command built from the image name in field 5 and leaves the page
 * open. Only closing the panel ends the page, sending the tag.
 */
package HH.com.ui;

import HH.com.main.GameView;
import HH.com.main.ScreenBase;
import HH.com.util.Tokenizer;
import HH.com.widget.ButtonGroup;
import HH.com.widget.FramePanel;
import HH.com.widget.PropertyPanel;
import HH.com.widget.TabBar;
import HH.com.widget.TitledPanel;
import HH.com.widget.Widget;

public final class EquipPage extends BasePage {
   private TitledPanel panel;
   private PropertyPanel propList;
   private FramePanel sptButton;
   private ButtonGroup equipBtns;
   private TabBar botLabel;
   private String imageName = null;

   public EquipPage() {
      this.loadLayout("{a:{type:ComPanel,x:0,y:35,width:320,height:400,name:p1,style:0,close:1},b:{type:ComEquip,x:10,y:10,name:btns},j:{type:ComSptButton,x:3,y:296,width:127,height:135,style:3,name:sptbutton,actionid:3,sptx:10,spty:10},k:{type:ComPropertyList,x:125,y:298,name:prolist},l:{type:ComBotLabel,name:botlabel}}");
      // This default prefix lasts only until onInit replaces it with field 0 of the data.
      this.prefix = "ad_equip ";
   }

   @Override
   public final void onChildClick(Widget widget) {
      if(widget == this.panel) {
         this.onFinish(true);
      } else if(widget == this.sptButton) {
         // The same text is logged and then sent. For example, imageName "12" gives "equipimage
         // 100012". No onFinish follows, so the page stays up.
         GameView.logMessage("equipimage 1000" + this.imageName);
         GameView.handleCommand("equipimage 1000" + this.imageName);
      }

   }

   @Override
   public final void onInit(String data) {
      this.panel = (TitledPanel)this.findChild("p1");
      this.propList = (PropertyPanel)this.findChild("prolist");
      this.sptButton = (FramePanel)this.findChild("sptbutton");
      this.equipBtns = (ButtonGroup)this.findChild("btns");
      this.botLabel = (TabBar)this.findChild("botlabel");
      // Field order: prefix, tag, buttons, frames, property lines, image name, title, tab entries.
      String[] parts = Tokenizer.split(data, "||");
      this.prefix = parts[0];
      this.tag = parts[1];
      this.equipBtns.setButtons(parts[2]);
      this.sptButton.setFrames(parts[3]);
      this.propList.setLines(parts[4]);
      this.imageName = parts[5];
      this.panel.setTitle(parts[6]);
      this.botLabel.setEntries(parts[7]);
      this.sptButton.markSelected();
   }

   @Override
   public final void onFinish(boolean sendTag) {
      if(sendTag) {
         if(this.tag.length() > 0) {
            GameView.handleCommand(this.tag);
         }
      }

      ScreenBase.pop(this);
   }
}
