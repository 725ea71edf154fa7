/*
 * Pins down, under Robolectric so that Android bitmaps, canvases and MotionEvent work, the
 * behaviour the tests require of Tokenizer, AssetLoader, TouchInput, IntHashtable and
 * TextRenderer. The input and cache tests move the static GameView.frameNumber and GameView.ticks
 * by hand. A press or touch is therefore only seen once the frame number steps. Because TouchInput
 * state is static, its tests clear it first.
 */
package HH.com.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import HH.com.main.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: splitting, the mask codec, input state, the caches, drawing regions. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void tokenizerSplitsAtWholeDelimitersAndKeepsEmptyFields() {
		// Scanning from index 1 starts on the delimiter right after "x", so the first field is
		// empty; the "||" pair then yields one more empty field, read with nextToken.
		Tokenizer t = new Tokenizer("x|a||b|[c", 1, "|");
		assertEquals("", t.next());
		assertEquals("a", t.next());
		assertEquals("", t.nextToken());
		assertEquals("b", t.next());
		assertEquals("[c", t.next());
		assertNull(t.next());
		// a trailing delimiter ends the last field, as a card page "B+" names one category
		assertArrayEquals(new String[] { "B" }, Tokenizer.split("B+", "+"));
		// The two-char delimiter is matched whole, so "a||||" gives "a", then an empty field, and
		// the trailing "||" adds no further field.
		assertArrayEquals(new String[] { "a", "" }, Tokenizer.split("a||||", "||"));
		// The whole "|[" is consumed, which is why the second field loses its "[".
		assertArrayEquals(new String[] { "[a]x", "b]y" }, Tokenizer.split("[a]x|[b]y", "|["));
		assertArrayEquals(new int[] { 3, -1, 12 }, Tokenizer.splitInts("3,-1,12", ","));
		// An empty delimiter never splits, leaving the input as one field.
		assertArrayEquals(new String[] { "abc" }, Tokenizer.split("abc", ""));
	}

	@Test
	public void unmaskIsUndoneByApplyMask() {
		byte[] plain = "key=value\n".getBytes();
		byte[] data = plain.clone();
		// The 10-byte input gives applyMask the key 10 & 255 = 10 below.
		AssetLoader.unmask(data);
		assertFalse(new String(data).equals(new String(plain)));
		AssetLoader.applyMask(data, (byte) (data.length & 255));
		assertArrayEquals(plain, data);
	}

	@Test
	public void keysCountFromTheNextFrameUntilClearedOrReleased() {
		TouchInput.clearKeys();
		// The press and release land in the same frame, yet the press is still seen for exactly
		// one later frame.
		TouchInput.keyPressed(20);
		TouchInput.keyReleased(20);
		assertFalse(TouchInput.isDownPressed());
		GameView.frameNumber++;
		assertTrue("a quick press counts for one frame", TouchInput.isDownPressed());
		GameView.frameNumber++;
		assertFalse(TouchInput.isDownPressed());

		TouchInput.keyPressed(15);
		GameView.frameNumber++;
		assertTrue("keypad 8 is the other down", TouchInput.isDownAltPressed());
		assertFalse(TouchInput.isDownPressed());
		GameView.frameNumber++;
		assertTrue("a held key stays", TouchInput.isDownAltPressed());
		TouchInput.clearKeys();
		GameView.frameNumber++;
		assertFalse("a cleared key is used up", TouchInput.isDownAltPressed());
		TouchInput.keyReleased(15);

		// Code -21 acts as OK and code 16 as number key 9, both read after one frame step.
		TouchInput.keyPressed(-21);
		TouchInput.keyPressed(16);
		GameView.frameNumber++;
		assertTrue(TouchInput.isOkPressed());
		assertEquals(9, TouchInput.getNumberKey());
		assertTrue("key 9 is mask 512", TouchInput.isKeyPressed(512));
		TouchInput.clearKeys();
		// clearKeys resets the number key at once, without waiting for a frame step.
		assertEquals(-1, TouchInput.getNumberKey());
	}

	@Test
	public void touchesHitHalfOpenRectsAndDragsAddUp() {
		TouchInput.clearTouch();
		int bottom = GameView.screenHeight - 30;
		TouchInput.tap(0, bottom);
		GameView.frameNumber++;
		assertTrue(TouchInput.isOkTouched());
		assertFalse(TouchInput.isCancelTouched());
		// Only the tap point (0, bottom) lies in the first rect; the second rect starts at x 1 and
		// misses it.
		assertTrue(TouchInput.isTapped(0, bottom, 1, 1));
		assertFalse(TouchInput.isTapped(1, bottom, 10, 10));
		assertFalse(TouchInput.isDragging());
		TouchInput.clearTouch();
		assertTrue(TouchInput.isTouchHandled());

		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0);
		MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 260, 0);
		// The calls pass 25 and 15, and getSwipeUp reports their sum, 40, which also equals 300 -
		// 260.
		TouchInput.handleGesture(down, move, 0, 25, 1);
		TouchInput.handleGesture(down, move, 0, 15, 1);
		GameView.frameNumber++;
		// The rect from (90,290), 20 wide and 20 high, holds the down point (100,300).
		assertTrue(TouchInput.isDraggedIn(90, 290, 20, 20));
		assertEquals(40, TouchInput.getSwipeUp());
		assertEquals(0, TouchInput.getSwipeDown());
		TouchInput.clearTouch();
		assertEquals(0, TouchInput.getSwipeUp());
	}

	@Test
	public void cacheEvictsTheLeastRecentlyUsed() {
		IntHashtable cache = new IntHashtable();
		GameView.ticks = 1;
		cache.put(1, "one");
		GameView.ticks = 2;
		cache.put(2, "two");
		GameView.ticks = 3;
		// Reading key 2 at tick 3 refreshes its use time, while key 1 stays at tick 1.
		cache.get(2);
		assertFalse("nothing is old enough yet", cache.evict(6));
		// Only the entry last used earliest, key 1, is dropped.
		assertTrue(cache.evict(20));
		assertNull(cache.get(1));
		assertEquals("two", cache.get(2));
	}

	@Test
	public void regionsDrawWithTheirTransform() {
		Bitmap src = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		// A blue 4x2 source with one red pixel at its top-left corner shows which way the
		// transform turns it.
		src.eraseColor(0xff0000ff);
		src.setPixel(0, 0, 0xffff0000);
		Bitmap out = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		// mirror, anchored right|top at x 10: the red corner lands at the right end
		TextRenderer.drawRegion(canvas, src, 0, 0, 4, 2, 2, 10, 0, 24);
		// Ending at x 10, the 4-wide region covers x 6 to 9.
		assertEquals(0xffff0000, out.getPixel(9, 0));
		assertEquals(0xff0000ff, out.getPixel(6, 0));
		assertEquals(0, out.getPixel(10, 0));
		// rotated 90 degrees the region is 2 wide and 4 high, centred on x 15, bottom at y 20
		TextRenderer.drawRegion(canvas, src, 0, 0, 4, 2, 5, 15, 20, 33);
		// Centred on x 15, the region spans x 14 to 15, and ending at y 20 it spans y 16 to 19.
		assertEquals(0xff0000ff, out.getPixel(14, 16));
		assertEquals(0, out.getPixel(14, 15));
		assertEquals(0xffff0000, out.getPixel(15, 16));
	}
}
