/*
 * Number entry dialog: a titled panel, a prompt label, a number pad and OK/back buttons. onInit
 * reads prefix, tag, title and prompt from a "||"-separated string. OK sends the prefix plus the
 * entered number and closes without the tag. The panel's close or the back button closes the page
 * and sends the tag.
 */
package HH.com.ui;

import HH.com.main.GameView;
import HH.com.main.ScreenBase;
import HH.com.util.Tokenizer;
import HH.com.widget.InfoPanel;
import HH.com.widget.NumberPad;
import HH.com.widget.TitledPanel;
import HH.com.widget.ToggleButton;
import HH.com.widget.Widget;

public final class InputPage extends BasePage {
   private TitledPanel panel;
   private InfoPanel titleLabel;
   private NumberPad input;
   private ToggleButton okButton;
   private ToggleButton backButton;

   public InputPage() {
      this.loadLayout("{a:{type:ComPanel,x:20,y:100,width:280,height:228,name:panel,style:0,close:1},b:{type:ComLabel,x:22,y:115,name:title,style:0,width:286,height:45},c:{type:ComInput,x:25,y:155,name:info},d:{type:ComButton,x:26,y:288,name:bt1,width:134,style:2},e:{type:ComButton,x:160,y:288,name:bt2,width:134,style:2}}");
   }

   @Override
   public final void onChildClick(Widget widget) {
      // The panel and back button share the tag-sending close; any other widget except OK is
      // ignored.
      if(widget != this.panel && widget != this.backButton) {
         if(widget == this.okButton) {
            // The pad's value is appended as text, so prefix "give " with 25 gives "give 25".
            GameView.handleCommand(this.prefix + this.input.number);
            this.onFinish(false);
         }
      } else {
         this.onFinish(true);
      }

   }

   @Override
   public final void onInit(String data) {
      this.panel = (TitledPanel)this.findChild("panel");
      this.titleLabel = (InfoPanel)this.findChild("title");
      this.input = (NumberPad)this.findChild("info");
      this.okButton = (ToggleButton)this.findChild("bt1");
      this.backButton = (ToggleButton)this.findChild("bt2");
      String[] parts = Tokenizer.split(data, "||");
      this.prefix = parts[0];
      this.tag = parts[1];
      this.panel.setTitle(parts[2]);
      this.titleLabel.setText(parts[3]);
      // Button labels are fixed here rather than taken from the data.
      this.okButton.setLabel("确定");
      this.backButton.setLabel("返回");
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
