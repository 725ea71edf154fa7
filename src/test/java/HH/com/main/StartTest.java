/*
 * Starts the game under Robolectric, waits one and a half seconds, then checks that the start
 * screen is the active scene and that over nine tenths of a 320x480 area of its screenshot is
 * drawn.
 */
package HH.com.main;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startScreenIsUpAndDrawn() throws Exception {
		Harness.start();
		Harness.pause(1500);
		assertTrue(GameView.activeScene instanceof StartScreen);
		Bitmap shot = Harness.shot("start");
		assertTrue(Harness.drawnShare(shot, new Rect(0, 0, 320, 480), 0) > 0.9);
	}
}
