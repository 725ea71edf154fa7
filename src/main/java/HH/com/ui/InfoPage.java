/*
 * Text dialog with an optional accept/return button pair, filled from six "||"-separated fields:
 * prefix, tag, title, text, a button spec and tab entries. The button spec is a comma list of
 * accept label, accept parameter, return label and return parameter; an empty spec disables both
 * buttons instead. Either button sends the prefix plus its parameter only when that parameter is
 * non-empty, and always closes without the tag. Closing the panel sends the tag.
 */
package HH.com.ui;

import HH.com.main.GameView;
import HH.com.main.ScreenBase;
import HH.com.util.Tokenizer;
import HH.com.widget.InfoPanel;
import HH.com.widget.TabBar;
import HH.com.widget.TitledPanel;
import HH.com.widget.ToggleButton;
import HH.com.widget.Widget;

public final class InfoPage extends BasePage {
   private TitledPanel panel;
   private InfoPanel infoLabel;
   private TabBar botLabel;
   private String[] fields;
   private ToggleButton acceptBtn;
   private ToggleButton returnBtn;
   /**
    * Both stay null when field 4 is empty, the case in which the buttons are disabled.
    */
   private String acceptParam;
   private String returnParam;

   public InfoPage() {
      this.loadLayout("{a:{type:ComPanel,x:20,y:35,width:280,height:375,name:panel,style:0,close:1},b:{type:ComLabel,x:30,y:45,name:info,style:4,width:270,height:320},c:{type:ComButton,x:28,y:370,width:132,name:acceptbt,style:2},d:{type:ComButton,x:160,y:370,width:132,name:returnbt,style:2},f:{type:ComBotLabel,name:botlabel}}");
   }

   @Override
   public final void onChildClick(Widget widget) {
      if(widget == this.panel) {
         this.onFinish(true);
      } else {
         if(widget == this.returnBtn) {
            // An empty parameter skips the command, but the page still closes just below.
            if(!"".equals(this.returnParam)) {
               GameView.handleCommand(this.prefix + this.returnParam);
            }

            this.onFinish(false);
         }

         if(widget == this.acceptBtn) {
            if(!"".equals(this.acceptParam)) {
               GameView.handleCommand(this.prefix + this.acceptParam);
            }

            this.onFinish(false);
         }
      }

   }

   @Override
   public final void onInit(String data) {
      this.fields = Tokenizer.split(data, "||");
      this.panel = (TitledPanel)this.findChild("panel");
      this.infoLabel = (InfoPanel)this.findChild("info");
      this.botLabel = (TabBar)this.findChild("botlabel");
      this.acceptBtn = (ToggleButton)this.findChild("acceptbt");
      this.returnBtn = (ToggleButton)this.findChild("returnbt");
      this.prefix = this.fields[0];
      this.tag = this.fields[1];
      this.panel.setTitle(this.fields[2]);
      this.infoLabel.setText(this.fields[3]);
      if(!"".equals(this.fields[4])) {
         // Needs four entries, since buttons[3] is read. With "Yes,y,No,n", accept sends prefix +
         // "y" and return sends prefix + "n".
         String[] buttons = Tokenizer.split(this.fields[4], ",");
         this.acceptBtn.setLabel(buttons[0]);
         this.acceptParam = buttons[1];
         this.returnBtn.setLabel(buttons[2]);
         this.returnParam = buttons[3];
      } else {
         this.acceptBtn.enabled = false;
         this.returnBtn.enabled = false;
      }

      this.botLabel.setEntries(this.fields[5]);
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
