/*
 * Base for screens whose widget tree is built from a JSON-style layout string and whose content
 * comes from a "||"-separated data string. A subclass calls loadLayout, which turns each typed
 * layout object into a widget and adds it under the page. In onInit, subclasses look those widgets
 * up by their layout name, and they react to clicks in onChildClick. tick turns a back press into
 * onFinish(true). reset turns the current drag or tap into one handleTouch call routed to the
 * children. Both clear the input state they read.
 */
package HH.com.ui;

import HH.com.main.GameView;
import HH.com.main.Renderable;
import HH.com.util.TouchInput;
import HH.com.widget.ButtonGroup;
import HH.com.widget.ConfirmDialog;
import HH.com.widget.FramePanel;
import HH.com.widget.ImageButton;
import HH.com.widget.InfoPanel;
import HH.com.widget.ListBox;
import HH.com.widget.NumberPad;
import HH.com.widget.OptionList;
import HH.com.widget.PageIndicator;
import HH.com.widget.PropertyPanel;
import HH.com.widget.SptButtonDialog;
import HH.com.widget.TabBar;
import HH.com.widget.TitledPanel;
import HH.com.widget.ToggleButton;
import HH.com.widget.Widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Comparator only so that buildChildren can sort its "key:value" entries with compare
 * below.
 */
public class BasePage extends Widget implements Renderable, Comparator {
   // "||" field 1 of the page data, sent on finish when non-empty.
   public String tag = "";

   // An object without a "type" groups child layouts, which are built in key order.
   private void buildChildren(JSONObject object, Widget parent) throws JSONException {
      // type stays null only when the key is absent. Any present value selects the typed branch,
      // but only the string names matched below add a widget.
      Object type = null;
      if(object.has("type")) {
         type = object.get("type");
      }

      if(type == null) {
         // Each entry is flattened to "key:value" text so that sorting by key carries the child
         // layout along with it. Keys must not contain ':', because the value is cut at the first
         // colon.
         Vector entries = new Vector();
         Iterator keys = object.keys();

         while(keys.hasNext()) {
            String key = keys.next().toString();
            String value = object.getString(key);
            entries.add(key + ":" + value);
         }

         String[] sorted = new String[entries.size()];
         entries.copyInto(sorted);
         // Sorting makes children be added in key order (a, b, c, ...), whatever order the JSON
         // object gives its keys in.
         Arrays.sort(sorted, this);

         for(int i = 0; i < sorted.length; ++i) {
            // The recursive call keeps the same parent, so nested untyped groups add their widgets
            // flat under parent rather than under a new container.
            String childLayout = sorted[i].substring(sorted[i].indexOf(":") + 1);
            JSONObject child = new JSONObject(childLayout);
            this.buildChildren(child, parent);
         }

      } else {
         // Each layout type maps to one widget class whose parser reads the rest of the object. A
         // type not listed here adds nothing and raises no error.
         if("ComButton".equals(type)) {
            parent.addChild(new ToggleButton().parseAttributes(object));
         } else if("ComPanel".equals(type)) {
            parent.addChild(new TitledPanel().fromJson(object));
         } else if("ComList".equals(type)) {
            parent.addChild(new ListBox().loadFromJson(object));
         } else if("ComLabel".equals(type)) {
            parent.addChild(new InfoPanel().parseAttributes(object));
         } else if("ComSptButton".equals(type)) {
            parent.addChild(new FramePanel().loadFromJson(object));
         } else if("ComPropertyList".equals(type)) {
            parent.addChild(new PropertyPanel().fromJson(object));
         } else if("ComImgButton".equals(type)) {
            parent.addChild(new ImageButton().loadFromJson(object));
         } else if("ComEquip".equals(type)) {
            parent.addChild(new ButtonGroup().parseAttributes(object));
         } else if("ComBotLabel".equals(type)) {
            parent.addChild(new TabBar().loadFromJson(object));
         } else if("ComPage".equals(type)) {
            parent.addChild(new PageIndicator().parseAttributes(object));
         } else if("ComSptButtonAndButton".equals(type)) {
            parent.addChild(new SptButtonDialog().fromJson(object));
         } else if("ComLabelAndButton".equals(type)) {
            parent.addChild(new ConfirmDialog().fromJson(object));
         } else if("ComInput".equals(type)) {
            parent.addChild(new NumberPad().loadFromJson(object));
         } else if("ComCheckBox".equals(type)) {
            parent.addChild(new OptionList().parseAttributes(object));
         }

      }
   }

   /**
    * A back press closes the page with the tag sent. Key state is cleared whether or not a back
    * press was seen.
    */
   @Override
   public final void tick() {
      if(TouchInput.isBackPressed()) {
         this.onFinish(true);
      }

      TouchInput.clearKeys();
   }

   /**
    * Subclasses override this to react when one of their widgets is the clicked one; the base
    * version does nothing.
    */
   @Override
   public void onChildClick(Widget widget) {
   }

   /**
    * draw and render both paint only the children, so the page shows nothing beyond its widgets.
    */
   @Override
   public final void draw(Canvas canvas, Paint paint) {
      this.drawChildren(canvas, paint);
   }

   /**
    * Receives the page data. Subclasses split it and bind the pieces to widgets looked up by
    * layout name, so it must run after the layout is loaded.
    */
   public void onInit(String data) {
   }

   /**
    * sendTag chooses whether the tag command is issued before closing. Subclasses pass false right
    * after sending their own command.
    */
   public void onFinish(boolean sendTag) {
   }

   /**
    * Touches go straight to the children, and the result is whatever touchChildren reports.
    */
   @Override
   public final boolean handleTouch(int x, int y, int endX, int endY, int action) {
      return this.touchChildren(x, y, endX, endY, action);
   }

   @Override
   public final void render(Canvas canvas, Paint paint) {
      this.drawChildren(canvas, paint);
   }

   /**
    * A drag over the whole screen is checked first, then two tap checks. At most one handleTouch
    * is issued, with action 2, 0 or 1 respectively. Taps pass -1 for the end point.
    */
   @Override
   public final void reset() {
      if(TouchInput.isDraggedIn(0, 0, GameView.screenWidth, GameView.screenHeight)) {
         this.handleTouch(TouchInput.dragStartX, TouchInput.dragStartY, TouchInput.dragEndX, TouchInput.dragEndY, 2);
      } else if(TouchInput.isTapped(0.0F, 0.0F, GameView.screenWidth, GameView.screenHeight)) {
         this.handleTouch(TouchInput.touchX, TouchInput.touchY, -1, -1, 0);
      } else if(TouchInput.isTapped(0, 0, GameView.screenWidth, GameView.screenHeight)) {
         this.handleTouch(TouchInput.touchX, TouchInput.touchY, -1, -1, 1);
      }

      // Touch state is cleared after every call, whether or not anything was dispatched.
      TouchInput.clearTouch();
   }

   public final void loadLayout(String layout) {
      try {
         JSONObject root = new JSONObject(layout);
         this.buildChildren(root, this);
      } catch (Exception e) {
         Log.v("run time", "MagicView.init() error " + e.toString());
         e.printStackTrace();
      }

   }

   // Orders layout entries character by character; an empty string sorts first.
   @Override
   public int compare(Object first, Object second) {
      String left = (String)first;
      String right = (String)second;
      int result = 0;
      int index = 0;
      // An empty left string compares below anything, even another empty string, so two empties
      // give -1 rather than 0.
      if("".equals(left)) {
         result = -1;
      } else if("".equals(right)) {
         result = 1;
      } else {
         // Compares char codes up to the shorter length and returns the first difference. For
         // example, "a:{" vs "b:{" gives 'a' - 'b' = -1.
         while(index < left.length() && index < right.length()) {
            if(left.charAt(index) != right.charAt(index)) {
               result = left.charAt(index) - right.charAt(index);
               break;
            }

            ++index;
         }

         // Reached with a true condition only when no mismatch was found, i.e. one string is a
         // prefix of the other. The shorter then sorts first: "ab" vs "abc" gives -1, and equal
         // strings give 0.
         if(index >= left.length() || index >= right.length()) {
            result = left.length() - right.length();
         }
      }

      return result;
   }
}
