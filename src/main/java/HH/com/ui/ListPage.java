/*
 * List screen whose layout depends on the data. onInit reads a mode from field 4 and builds either
 * a plain list (mode 0) or a list with accept and return buttons (any other mode). Fields 0 to 3
 * are prefix, tag, text and subtext, and fields 5 and 6 give the title and items. The last field
 * gives tab entries; in the button layout it comes after a button spec. No layout is built in a
 * constructor, so the widgets exist only once onInit has run.
 */
package HH.com.ui;

import HH.com.main.GameView;
import HH.com.main.ScreenBase;
import HH.com.util.Tokenizer;
import HH.com.widget.ListBox;
import HH.com.widget.TabBar;
import HH.com.widget.TitledPanel;
import HH.com.widget.ToggleButton;
import HH.com.widget.Widget;

public final class ListPage extends BasePage {
   private TitledPanel panel;
   private ListBox list;
   private String[] fields;
   private ToggleButton acceptBtn;
   private ToggleButton returnBtn;
   private String acceptParam;
   private String returnParam;
   /**
    * 0 builds the plain list. Only 1 makes the buttons send commands, so other non-zero modes show
    * buttons that do nothing.
    */
   private int mode;
   private TabBar botLabel;

   @Override
   public final void onChildClick(Widget widget) {
      if(widget == this.panel) {
         this.onFinish(true);
      } else if(this.mode == 1) {
         if(widget == this.acceptBtn) {
            // Sends prefix, selected index and parameter with no separator: "buy " + 3 + " 1"
            // gives "buy 3 1". It then pops directly, so the tag is not sent.
            GameView.handleCommand(this.prefix + this.list.selectedIndex + this.acceptParam);
            ScreenBase.pop(this);
         }

         if(widget == this.returnBtn) {
            GameView.handleCommand(this.prefix + this.list.selectedIndex + this.returnParam);
            ScreenBase.pop(this);
         }
      }

   }

   @Override
   public final void onInit(String data) {
      this.fields = Tokenizer.split(data, "||");
      this.prefix = this.fields[0];
      this.tag = this.fields[1];
      this.text = this.fields[2];
      this.subtext = this.fields[3];
      this.mode = Integer.parseInt(this.fields[4]);
      if(this.mode == 0) {
         // Mode 0 layout: panel, list and tab bar, with tab entries taken from field 7.
         this.loadLayout("{a:{type:ComPanel,x:0,y:35,width:320,height:365,name:panel,style:0,close:1},b:{type:ComList,x:0,y:60,name:clist,num:10,align:0,icon:1},c:{type:ComBotLabel,name:botlabel}}");
         this.panel = (TitledPanel)this.findChild("panel");
         this.list = (ListBox)this.findChild("clist");
         this.botLabel = (TabBar)this.findChild("botlabel");
         this.panel.setTitle(this.fields[5]);
         this.list.setItems(this.fields[6]);
         this.botLabel.setEntries(this.fields[7]);
      } else {
         // Button layout: tab entries move to field 8, because field 7 holds the button spec.
         this.loadLayout("{a:{type:ComPanel,x:0,y:35,width:320,height:375,name:panel,style:0,close:1},b:{type:ComList,x:0,y:60,name:clist,num:10,align:0,icon:1},c:{type:ComButton,x:161,y:370,width:153,name:returnbt,style:2},d:{type:ComButton,x:8,y:370,width:153,name:acceptbt,style:2},e:{type:ComBotLabel,name:botlabel}}");
         this.panel = (TitledPanel)this.findChild("panel");
         this.list = (ListBox)this.findChild("clist");
         this.acceptBtn = (ToggleButton)this.findChild("acceptbt");
         this.returnBtn = (ToggleButton)this.findChild("returnbt");
         this.botLabel = (TabBar)this.findChild("botlabel");
         this.panel.setTitle(this.fields[5]);
         this.list.setItems(this.fields[6]);
         // The spec needs four comma entries: accept label, accept parameter, return label, return
         // parameter.
         String[] buttons = Tokenizer.split(this.fields[7], ",");
         this.acceptBtn.setLabel(buttons[0]);
         this.acceptParam = buttons[1];
         this.returnBtn.setLabel(buttons[2]);
         this.returnParam = buttons[3];
         this.botLabel.setEntries(this.fields[8]);
      }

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
