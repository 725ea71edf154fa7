package HH.com.util;

import android.view.MotionEvent;

import HH.com.main.GameView;

/**
 * Input state shared by all screens. GameView feeds it from the UI thread (keyPressed,
 * keyReleased, tap, handleGesture, longPress); screens read it on the game thread and clear it with
 * clearKeys and clearTouch once they have acted on it.
 *
 * <p>Keys are kept as one bit per key. Key codes 7..38 (digits 0-9, *, #, the d-pad and its centre)
 * take bit keyCode - 7, the bit layout isKeyPressed tests: key 1 is 2, key 9 is 512, # is 2048,
 * d-pad up 4096 and down 8192. The soft keys, back and all other keys take bits above 31. A key
 * stays pressed until it is cleared or released; a key released before a frame has seen it is kept
 * for one frame, so a short press is never lost.
 *
 * <p>Touch holds one pending event, a tap, a drag (scroll or fling) or a long press, until
 * clearTouch. Rectangles are (x, y, width, height) and contain x &lt;= px &lt; x + width.
 */
public final class TouchInput {
	private static final long UP = 1L << 12;        // KEYCODE_DPAD_UP 19
	private static final long DOWN = 1L << 13;      // KEYCODE_DPAD_DOWN 20
	private static final long LEFT = 1L << 14;      // KEYCODE_DPAD_LEFT 21
	private static final long RIGHT = 1L << 15;     // KEYCODE_DPAD_RIGHT 22
	private static final long FIRE = 1L << 16;      // KEYCODE_DPAD_CENTER 23, KEYCODE_ENTER 66
	private static final long UP_ALT = 1L << 2;     // KEYCODE_2
	private static final long DOWN_ALT = 1L << 8;   // KEYCODE_8
	private static final long LEFT_ALT = 1L << 4;   // KEYCODE_4
	private static final long RIGHT_ALT = 1L << 6;  // KEYCODE_6
	private static final long OK = 1L << 32;        // KEYCODE_SOFT_LEFT 1, or -21
	private static final long CANCEL = 1L << 33;    // KEYCODE_SOFT_RIGHT 2, or -22
	private static final long BACK = 1L << 34;      // KEYCODE_BACK 4
	private static final long OTHER = 1L << 35;     // any other key

	private static final int NONE = 0;
	private static final int TAP = 1;
	private static final int DRAG = 2;
	private static final int LONG_PRESS = 3;

	// Events come in on the UI thread at any time; they are shown to the screens from the first
	// query of the next frame on, so every screen of one frame sees the same input.
	private static long keys;      // pressed keys, as screens see them
	private static long fresh;     // keys pressed since the last frame began
	private static long down;      // keys held down now
	private static int frame = -1;

	private static int kind = NONE;
	private static float swipeX;   // finger travel of the pending drag, positive left
	private static float swipeY;   // positive up
	private static int lastX;      // last touch point, used by a long press
	private static int lastY;
	private static int inKind = NONE;  // the touch that came in during this frame
	private static int inX, inY, inStartX, inStartY, inEndX, inEndY;
	private static float inSwipeX, inSwipeY;

	/** Tap point. */
	public static volatile int touchX;
	public static volatile int touchY;
	/** Where the pending drag started and where it is now. */
	public static volatile int dragStartX;
	public static volatile int dragStartY;
	public static volatile int dragEndX;
	public static volatile int dragEndY;

	// Written by screens, never read.
	public static int pressCount;
	public static boolean touchConsumed;
	public static boolean active;

	private TouchInput() {
	}

	private static long bitOf(int keyCode) {
		switch (keyCode) {
		case 1:
		case -21:
			return OK;
		case 2:
		case -22:
			return CANCEL;
		case 4:
			return BACK;
		case 66:
			return FIRE;
		}
		if (keyCode >= 7 && keyCode < 39)
			return 1L << (keyCode - 7);
		return OTHER;
	}

	/**
	 * Records a key press: an Android key code, or -21/-22 for the left/right soft key.
	 */
	public static synchronized void keyPressed(int keyCode) {
		long bit = bitOf(keyCode);
		fresh |= bit;
		down |= bit;
	}

	public static synchronized void keyReleased(int keyCode) {
		down &= ~bitOf(keyCode);
	}

	public static synchronized void clearKeys() {
		sync();
		keys = 0;
	}

	/**
	 * On the first call of a frame, takes in what came during the last one: a key stays pressed
	 * while it is held, and one pressed and released in between counts for this frame; a new touch
	 * replaces the pending one, and drag distances add up.
	 */
	private static synchronized void sync() {
		if (GameView.frameNumber != frame) {
			frame = GameView.frameNumber;
			keys = (keys & down) | fresh;
			fresh = 0;
			if (inKind != NONE) {
				if (inKind != DRAG || kind != DRAG) {
					swipeX = 0;
					swipeY = 0;
				}
				kind = inKind;
				touchX = inX;
				touchY = inY;
				dragStartX = inStartX;
				dragStartY = inStartY;
				dragEndX = inEndX;
				dragEndY = inEndY;
				swipeX += inSwipeX;
				swipeY += inSwipeY;
				inKind = NONE;
				inSwipeX = 0;
				inSwipeY = 0;
			}
		}
	}

	private static synchronized long keys() {
		sync();
		return keys;
	}

	public static boolean isUpPressed() {
		return (keys() & UP) != 0;
	}

	public static boolean isDownPressed() {
		return (keys() & DOWN) != 0;
	}

	public static boolean isLeftPressed() {
		return (keys() & LEFT) != 0;
	}

	public static boolean isRightPressed() {
		return (keys() & RIGHT) != 0;
	}

	/** Keypad 2. */
	public static boolean isUpAltPressed() {
		return (keys() & UP_ALT) != 0;
	}

	/** Keypad 8. */
	public static boolean isDownAltPressed() {
		return (keys() & DOWN_ALT) != 0;
	}

	/** Keypad 4. */
	public static boolean isLeftAltPressed() {
		return (keys() & LEFT_ALT) != 0;
	}

	/** Keypad 6. */
	public static boolean isRightAltPressed() {
		return (keys() & RIGHT_ALT) != 0;
	}

	public static boolean isFirePressed() {
		return (keys() & FIRE) != 0;
	}

	/** Left soft key. */
	public static boolean isOkPressed() {
		return (keys() & OK) != 0;
	}

	/** Right soft key. */
	public static boolean isCancelPressed() {
		return (keys() & CANCEL) != 0;
	}

	public static boolean isBackPressed() {
		return (keys() & BACK) != 0;
	}

	public static boolean isAnyKeyPressed() {
		return keys() != 0;
	}

	/**
	 * The lowest pressed digit key, or -1 when none is pressed.
	 */
	public static int getNumberKey() {
		long k = keys();
		for (int i = 0; i <= 9; i++) {
			if ((k & (1L << i)) != 0)
				return i;
		}
		return -1;
	}

	/**
	 * Tests mask against the key bits (bit keyCode - 7), e.g. 2 for key 1 or 2048 for #.
	 */
	public static boolean isKeyPressed(int mask) {
		return ((int) keys() & mask) != 0;
	}

	public static synchronized void tap(int x, int y) {
		inX = x;
		inY = y;
		lastX = x;
		lastY = y;
		inKind = TAP;
	}

	/**
	 * type 1 is a scroll, where a and b are the distance moved since the previous scroll (positive
	 * when the finger moves left or up); type 2 is a fling, where a and b are velocities and add no
	 * distance.
	 */
	public static synchronized void handleGesture(MotionEvent e1, MotionEvent e2, float a, float b, int type) {
		if (inKind != DRAG) {
			inSwipeX = 0;
			inSwipeY = 0;
		}
		inKind = DRAG;
		// e1 may be null; the start of the gesture is then kept.
		if (e1 != null) {
			inStartX = (int) e1.getX();
			inStartY = (int) e1.getY();
		}
		inEndX = (int) e2.getX();
		inEndY = (int) e2.getY();
		lastX = inEndX;
		lastY = inEndY;
		if (type == 1) {
			inSwipeX += a;
			inSwipeY += b;
		}
	}

	/**
	 * The long press has no position of its own; the last touch point stands for it.
	 */
	public static synchronized void longPress() {
		inKind = LONG_PRESS;
	}

	public static synchronized void clearTouch() {
		sync();
		kind = NONE;
		swipeX = 0;
		swipeY = 0;
	}

	private static boolean inside(int px, int py, float x, float y, float w, float h) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/** A pending tap inside the rectangle. */
	public static synchronized boolean isTapped(float x, float y, float w, float h) {
		sync();
		return kind == TAP && inside(touchX, touchY, x, y, w, h);
	}

	public static boolean isTapped(int[] rect) {
		return isTapped(rect[0], rect[1], rect[2], rect[3]);
	}

	/** A pending drag that started inside the rectangle. */
	public static synchronized boolean isDraggedIn(float x, float y, float w, float h) {
		sync();
		return kind == DRAG && inside(dragStartX, dragStartY, x, y, w, h);
	}

	public static boolean isDraggedIn(int[] rect) {
		return isDraggedIn(rect[0], rect[1], rect[2], rect[3]);
	}

	/** A pending long press at a last touch point inside the rectangle. */
	public static synchronized boolean isLongPressIn(float x, float y, float w, float h) {
		sync();
		return kind == LONG_PRESS && inside(lastX, lastY, x, y, w, h);
	}

	public static synchronized boolean isDragging() {
		sync();
		return kind == DRAG;
	}

	/** False while a tap is pending. */
	public static synchronized boolean isTouchHandled() {
		sync();
		return kind != TAP;
	}

	/** A tap on the left (OK) soft key label at the bottom-left. */
	public static boolean isOkTouched() {
		return isTapped(0, GameView.screenHeight - 30, 80, 30);
	}

	/** A tap on the right (cancel) soft key label at the bottom-right. */
	public static boolean isCancelTouched() {
		return isTapped(GameView.screenWidth - 80, GameView.screenHeight - 30, 80, 30);
	}

	/**
	 * Pixels the pending drag moved the finger up; 0 when there is no drag or it moved mostly
	 * sideways or down. The other three work the same way.
	 */
	public static synchronized int getSwipeUp() {
		sync();
		return kind == DRAG && swipeY > 0 && Math.abs(swipeY) >= Math.abs(swipeX) ? (int) swipeY : 0;
	}

	public static synchronized int getSwipeDown() {
		sync();
		return kind == DRAG && swipeY < 0 && Math.abs(swipeY) >= Math.abs(swipeX) ? (int) -swipeY : 0;
	}

	public static synchronized int getSwipeLeft() {
		sync();
		return kind == DRAG && swipeX > 0 && Math.abs(swipeX) > Math.abs(swipeY) ? (int) swipeX : 0;
	}

	public static synchronized int getSwipeRight() {
		sync();
		return kind == DRAG && swipeX < 0 && Math.abs(swipeX) > Math.abs(swipeY) ? (int) -swipeX : 0;
	}
}
