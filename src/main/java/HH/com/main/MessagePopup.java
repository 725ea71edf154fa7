/*
 * Shows queued rich-text messages one at a time inside MapScene.panelRect. parseLine wraps each
 * incoming line into RichTextLine objects appended to messages, and render slides the first
 * message in, holds it, slides it out and removes it after about 30 frames. Timing happens only in
 * render; tick and reset do nothing.
 */
package HH.com.main;

import android.graphics.Canvas;
import android.graphics.Paint;

import HH.com.map.MapScene;

import java.util.Vector;

public final class MessagePopup extends ScreenBase {

   /**
    * Frames the first message has been shown so far; render advances it.
    */
   private int frameCounter;
   /**
    * Screen height minus the height of the first queued message, recomputed by each parseLine.
    */
   private int offsetY;
   public Vector messages = new Vector();

   @Override
   public final byte parseLine(String line) {
      int tagEnd = GameMessageScreen.findTagEnd(line);
      String text = line.substring(tagEnd + 1);
      // Wrapped to the panel width less 4, which matches the 2 px insets render clips to.
      RichTextLine.parseInto(text, text.length(), MapScene.panelRect.width() - 4, this.messages, 16, 2);
      float height;
      if(this.messages.size() <= 0) {
         height = 0.0F;
      } else {
         height = (int)((RichTextLine)this.messages.elementAt(0)).getTotalHeight();
      }

      this.offsetY = GameView.screenHeight - (int)height;
      return 1;
   }

   @Override
   public final void tick() {
   }

   @Override
   public final void reset() {
   }

   @Override
   public final void render(Canvas canvas, Paint paint) {
      if(this.messages.size() > 0) {
         RichTextLine line = (RichTextLine)this.messages.elementAt(0);
         canvas.save();
         canvas.clipRect(MapScene.panelRect.left + 2, MapScene.panelRect.top + 2, MapScene.panelRect.right - 2, MapScene.panelRect.bottom - 2);
         // Slide in during the first frames, hold, then slide out.
         if(this.frameCounter < 5) {
            // Over frames 0 to 4 the top moves up from one full panel height below in fifths: with
            // a 100 px panel, frame 1 draws at top + 80.
            line.drawClipped(canvas, 0, MapScene.panelRect.left + 2, MapScene.panelRect.top + (5 - this.frameCounter) * MapScene.panelRect.height() / 5, GameView.screenHeight);
         } else if(this.frameCounter > 25) {
            // Frames 26 to 30 move the message up a fifth of the panel height per frame until it
            // leaves the clip.
            line.drawClipped(canvas, 0, MapScene.panelRect.left + 2, MapScene.panelRect.top - (this.frameCounter - 25) * MapScene.panelRect.height() / 5, GameView.screenHeight);
         } else {
            line.drawClipped(canvas, 0, MapScene.panelRect.left + 2, MapScene.panelRect.top, GameView.screenHeight);
         }

         canvas.restore();
      }

      if(this.messages.size() > 0) {
         // After frame 30 the first message is removed; the counter resets to 0 and is then raised
         // to 1, so the next message starts its slide at frame 1.
         if(this.frameCounter > 30) {
            this.frameCounter = 0;
            this.messages.removeElementAt(0);
         }

         if(this.messages.size() == 0) {
            this.frameCounter = 0;
         }

         ++this.frameCounter;
      }

   }
}
