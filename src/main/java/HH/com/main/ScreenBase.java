/*
 * Keeps a static stack of Renderable overlays and routes work to it. updateTop ticks only the top
 * entry, handleTopInput resets only the top entry, and drawScreens renders at most the top two.
 * push and pop keep GameView.activeScene.dirty true while overlays exist and false once the stack
 * empties.
 */
package HH.com.main;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Vector;

public abstract class ScreenBase
  implements Renderable
{
  public String title = "";
  public boolean dirty;
  public static Vector screens = new Vector();

  /**
   * Pushing an entry that is already present moves it to the top instead of duplicating it; null
   * is ignored.
   */
  public static void push(Renderable r) {
    if (r != null) {
      if (screens.contains(r))
        screens.removeElement(r);
      screens.addElement(r);
      if (GameView.activeScene != null)
        GameView.activeScene.dirty = true;
    }
  }

  public static void pop(Renderable r)
  {
    screens.removeElement(r);
    if ((screens.size() == 0) && (GameView.activeScene != null))
      GameView.activeScene.dirty = false;
  }

  public static void drawScreens(Canvas canvas, Paint p)
  {
    if (screens.size() > 0) {
      for (int i = 0; i < screens.size(); i++)
      {
        // Only the last two entries render: with 3 screens, indexes 1 and 2 are drawn.
        if (i >= screens.size() - 2) {
          ((Renderable)screens.elementAt(i)).render(canvas, p);
        }
      }
    }
  }

  public static void clearScreens()
  {
    GameView.stage.visible = false;
    screens.removeAllElements();
    if (GameView.activeScene != null)
      GameView.activeScene.dirty = false;
  }

  public static void handleTopInput()
  {
    if (screens.size() > 0)
      ((Renderable)screens.lastElement()).reset();
  }

  public static void updateTop() {
    if (screens.size() > 0)
      ((Renderable)screens.lastElement()).tick();
  }

  public static boolean isEmpty() {
    return screens.size() == 0;
  }

  public abstract void render(Canvas canvas, Paint paint);

  public byte parseLine(String data) {
    return 0;
  }

  /**
   * Passes each byte-array element to parseBytes. A zero result keeps the element and a nonzero
   * one removes it; a negative result also stops the loop and is returned. Otherwise the method
   * returns 0.
   */
  public byte parseAll(Vector data) {
    byte errorLine = 0;
    int i = 0;
    while (i < data.size()) {
      Object o = data.elementAt(i);
      byte result = 0;
      if (o.getClass().isArray())
        result = parseBytes((byte[])o);
      if (result == 0) {
        i++;
        continue;
      }
      // the removed element's successor now sits at index i
      data.removeElement(o);
      if (result < 0) {
    	 errorLine = result;
    	 break;
      }
    }
    return errorLine;
  }

  public byte parseBytes(byte[] data) {
    return 0;
  }

  public abstract void tick();

  public abstract void reset();
}
