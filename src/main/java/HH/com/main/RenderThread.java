/*
 * Runs an endless display loop. Each pass bumps GameView.ticks, copies GameView.backBuffer onto
 * the holder's canvas while holding locks on the holder and then the buffer, counts TextRenderer's
 * two timers down by one, and sleeps to hold about 100 ms per frame. The thread ends when
 * lockCanvas yields null.
 */
package HH.com.main;

import android.graphics.Canvas;

import HH.com.util.TextRenderer;

final class RenderThread
  extends Thread
{
  private GameView view; private Canvas canvas; private long frameStart = 0L;

  RenderThread(GameView gameView) {
    view = gameView;
  }

  public final void run()
  {
    while (true) {
      GameView.ticks += 1;
      frameStart = System.currentTimeMillis();

      synchronized (view.holder) {
        synchronized (GameView.backBuffer) {
          if (GameView.backBuffer != null) {
            canvas = view.holder.lockCanvas();
            if (canvas == null)
              return;
            canvas.drawBitmap(GameView.backBuffer, 0.0F, 0.0F, GameView.paint);
            if (TextRenderer.primaryTimer > 0) {
              TextRenderer.primaryTimer -= 1;
            }
            if (TextRenderer.secondaryTimer > 0) {
              TextRenderer.secondaryTimer -= 1;
            }
            view.holder.unlockCanvasAndPost(canvas);
          }
        }
      }
      // frameStart now holds the frame's duration: 30 ms of work means a 70 ms sleep, and a frame
      // of 100 ms or more still sleeps 10 ms.
      frameStart = System.currentTimeMillis() - frameStart;
      try {
        if (frameStart < 100L)
          sleep(100L - frameStart);
        else
          sleep(10L);
      }
      catch (Exception e)
      {
      }
    }
  }
}
