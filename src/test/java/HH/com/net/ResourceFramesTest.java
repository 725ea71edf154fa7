package HH.com.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import HH.com.main.GameView;
import HH.com.main.Harness;
import HH.com.main.MenuEntry;
import HH.com.main.StartJobsTest;
import HH.com.util.ResourceCache;

/** The server's resource frames as the connection reads them, and the bounds of the caches they fill. */
@RunWith(RobolectricTestRunner.class)
public class ResourceFramesTest {
	private static void le(ByteArrayOutputStream b, int v) {
		b.write(v & 255);
		b.write(v >> 8 & 255);
	}

	private static byte[] png(int w, int h) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, b);
		return b.toByteArray();
	}

	/** A type-125 frame with one record of the type: 65533 a sprite, 65534 an image. */
	private static byte[] record(int type, int id, byte[] data) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0);
		b.write(0);
		b.write(125);
		b.write(1);
		le(b, data.length);
		le(b, type);
		le(b, id);
		b.write(data, 0, data.length);
		return b.toByteArray();
	}

	/** One cell of image 4007 in four one-frame sequences. */
	private static final byte[] SPRITE = Harness.frame("00 14 00 28 00 01 01 A7 0F 00 F6 FF 28 00 00 04 01 00 01 00 01 00 01 00");

	@Test
	public void oneAnswerCarriesABitmapAnImageAndALine() throws Exception {
		StartJobsTest.toStart();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] picture = png(12, 7);
		answer.write(new byte[] { 0, 0, 126, 'x', 0 }); // a one-byte name clears the bitmaps
		answer.write(new byte[] { 0, 0, 126, 'z', 'p', 'i', 'c', 0 });
		le(answer, picture.length);
		answer.write(picture);
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		image.write(new byte[] { 0, 1 });
		le(image, 0);
		le(image, 0);
		le(image, 12);
		le(image, 7);
		image.write(picture);
		answer.write(record(65534, 4998, image.toByteArray()));
		answer.write("after the frames\n".getBytes("UTF-8"));
		new ConnectionThread().handleResponse(answer.toByteArray());
		Bitmap zpic = ResourceCache.loadBitmap("zpic"); // no such asset: only the frame has it
		assertEquals(12, zpic.getWidth());
		assertNotNull(ResourceCache.loadImg(4998));
		assertTrue(StartJobsTest.shows(MenuEntry.class, "after the frames", 5000));
		assertTrue(GameView.outgoing.isEmpty());
	}

	@Test
	public void spritesPastTwentyPushOutTheLeastRecentlyUsedWhichIsAskedForAgain() throws Exception {
		Harness.enterMap(); // the start screen's animation sets the ticks back
		ResourceCache.clearAll();
		for (int id = 6001; id <= 6021; id++) {
			GameView.ticks += 10;
			new ConnectionThread().handleResponse(record(65533, id, SPRITE));
		}
		assertNotNull(ResourceCache.loadSpt(6002));
		assertNotNull(ResourceCache.loadSpt(6021));
		assertFalse(Harness.sent("#ch 60 s", 0));
		assertNull(ResourceCache.loadSpt(6001));
		assertTrue(Harness.sent("#ch 60 s6001", 0));
		assertNull(ResourceCache.loadImg(6001)); // an image the assets lack is asked for with its own letter
		assertTrue(Harness.sent("#ch 60 i6001", 0));
	}
}
