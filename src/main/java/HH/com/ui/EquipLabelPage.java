/*
 * Equipment detail dialog with a text label, property lines, a title, two action buttons and a
 * bottom tab bar, all filled by onInit from a "||"-separated data string. Field 5 is itself a
 * comma list of four values: accept label, accept parameter, return label and return parameter.
 * Either button sends the prefix plus its parameter and closes without the tag. Closing the panel
 * sends the tag instead.
 */
package HH.com.ui;

import HH.com.main.GameView;
import HH.com.main.ScreenBase;
import HH.com.util.Tokenizer;
import HH.com.widget.InfoPanel;
import HH.com.widget.PropertyPanel;
import HH.com.widget.TabBar;
import HH.com.widget.TitledPanel;
import HH.com.widget.ToggleButton;
import HH.com.widget.Widget;

public final class EquipLabelPage extends BasePage {
   private TitledPanel panel;
   private PropertyPanel propList;
   private ToggleButton acceptBtn;
   private ToggleButton returnBtn;
   private InfoPanel equipLabel;
   /**
    * fields keeps the split data. subFields keeps the comma list from field 5, which onChildClick
    * reads when a button is pressed.
    */
   private String[] fields;
   private String[] subFields;
   private TabBar botLabel;

   public EquipLabelPage() {
      this.loadLayout("{a:{type:ComPanel,x:53,y:107,width:214,height:285,name:p1,style:0,close:1},b:{type:ComLabel,x:59,y:120,width:214,height:90,name:equiplable,style:1},c:{type:ComPropertyList,x:66,y:215,name:prolist},d:{type:ComButton,x:159,y:350,width:100,name:returnbt,style:2},e:{type:ComButton,x:62,y:350,width:100,name:acceptbt,style:2},f:{type:ComBotLabel,name:botlabel}}");
   }

   @Override
   public final void onChildClick(Widget widget) {
      if(widget == this.panel) {
         this.onFinish(true);
      } else if(widget == this.acceptBtn) {
         // With field 5 "Use,u,Drop,d", this sends prefix + "u"; the return button would send
         // prefix + "d".
         GameView.handleCommand(this.prefix + this.subFields[1]);
         this.onFinish(false);
      } else if(widget == this.returnBtn) {
         GameView.handleCommand(this.prefix + this.subFields[3]);
         this.onFinish(false);
      }

   }

   @Override
   public final void onInit(String data) {
      this.fields = Tokenizer.split(data, "||");
      this.panel = (TitledPanel)this.findChild("p1");
      this.propList = (PropertyPanel)this.findChild("prolist");
      this.acceptBtn = (ToggleButton)this.findChild("acceptbt");
      this.returnBtn = (ToggleButton)this.findChild("returnbt");
      this.equipLabel = (InfoPanel)this.findChild("equiplable");
      this.botLabel = (TabBar)this.findChild("botlabel");
      // Field order: prefix, tag, label text, property lines, title, button spec, tab entries.
      this.prefix = this.fields[0];
      this.tag = this.fields[1];
      this.equipLabel.setText(this.fields[2]);
      this.propList.setLines(this.fields[3]);
      this.panel.setTitle(this.fields[4]);
      // subFields needs at least four entries, since indexes 1 and 3 are read later on click.
      this.subFields = Tokenizer.split(this.fields[5], ",");
      this.acceptBtn.setLabel(this.subFields[0]);
      this.returnBtn.setLabel(this.subFields[2]);
      this.botLabel.setEntries(this.fields[6]);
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
