package HH.com.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the phone's part for AppHost under Robolectric: creates the activity, gives GameView a
 * surface that draws on a bitmap and creates it, then plays steps (wait, tap, drag, key,
 * longpress, type, click, camera, shot) as the user would, running the main looper between them.
 * Used by the Launcher and by the tests.
 */
public final class Harness {
	public static AppHost activity;
	private static Bitmap surface;
	private static int lastX, lastY;
	private static String lastToast;

	/** Starts the program once per JVM and waits for the start screen's first frames. */
	public static AppHost start() throws Exception {
		if (activity == null) {
			activity = Robolectric.buildActivity(AppHost.class).setup().get();
			GameView view = GameView.instance;
			surface = Bitmap.createBitmap(GameView.screenWidth, GameView.screenHeight, Bitmap.Config.ARGB_8888);
			view.holder = new ShadowSurfaceView.FakeSurfaceHolder() {
				@Override
				public Canvas lockCanvas() {
					return new Canvas(surface);
				}
			};
			view.surfaceCreated(view.holder);
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return GameView.activeScene != null && GameView.ticks > 2;
				}
			}, 20000);
		}
		return activity;
	}

	/**
	 * Starts the program if needed and puts it in a known state between tests: no screens, no
	 * queued lines or commands, no input, no progress bar. Commands stay in GameView.outgoing,
	 * because an unstarted connection stands in GameView.connection.
	 */
	public static void reset() throws Exception {
		start();
		pause(150);
		HH.com.util.TouchInput.clearKeys();
		HH.com.util.TouchInput.clearTouch();
		GameView.connection = new HH.com.net.ConnectionThread();
		ScreenBase.clearScreens();
		GameView.stage.pmgBusy = false;
		GameMessageScreen.pendingList.removeAllElements();
		GameView.pendingLines.removeAllElements();
		GameView.outgoing.removeAllElements();
		GameView.menuStack.removeAllElements();
		GameView.waitTimer = -1;
		GameView.inputLocked = false;
		pause(150);
	}

	/** Queues lines (String) or frames (byte[]) as if the server had sent them. */
	public static void send(Object... lines) {
		for (Object line : lines) {
			GameView.pendingLines.addElement(line);
		}
	}

	/** A binary frame from hex bytes, as the stand-in's "frame" lines write them. */
	public static byte[] frame(String hex) {
		String[] parts = hex.trim().split(" +");
		byte[] b = new byte[parts.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return b;
	}

	/** Waits until a queued command contains the text. */
	public static boolean sent(final String text, long ms) throws Exception {
		return waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Object o : GameView.outgoing.toArray()) {
					if (((String) o).contains(text)) {
						return true;
					}
				}
				return false;
			}
		}, ms);
	}

	/** Waits until the top screen is of the type; returns it, or null. */
	public static <T> T top(final Class<T> type, long ms) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !ScreenBase.isEmpty() && type.isInstance(ScreenBase.screens.lastElement());
			}
		}, ms);
		return ScreenBase.isEmpty() || !type.isInstance(ScreenBase.screens.lastElement()) ? null
				: type.cast(ScreenBase.screens.lastElement());
	}

	/**
	 * Gets into the game as the example's server answers a login: the map data m1sj (480x800, empty
	 * tables) as the network thread stores a type-127 frame, the frame entering m1, and the hero,
	 * npc 1 with sprite 4007 at tile (30, 50); then waits for the map.
	 */
	public static HH.com.map.MapScene enterMap() throws Exception {
		reset();
		HH.com.util.ResourceCache.pendingName = "m1sj";
		HH.com.util.ResourceCache.pendingData = frame("00 00 01 01 E0 01 20 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
		send("<r>walk 1", frame("00 06 01 84 6D 31 73 6A"), frame("00 0E 04 85 48 65 72 6F 00 7F A7 0F 00 01 1E 32"),
				"<r>walk 1");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return GameView.activeScene instanceof HH.com.map.MapScene && GameView.pendingLines.isEmpty();
			}
		}, 5000);
		settle();
		return (HH.com.map.MapScene) GameView.activeScene;
	}

	/** Runs the main looper while waiting; false when the condition did not come true in time. */
	public static boolean waitUntil(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pause(20);
		}
		return true;
	}

	/** Lets the game take in an input: runs the main looper until three frames have passed. */
	public static void settle() throws Exception {
		final int frame = GameView.frameNumber;
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return GameView.frameNumber >= frame + 3;
			}
		}, 5000);
	}

	public static void pause(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(Math.min(20, Math.max(1, end - System.currentTimeMillis())));
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			System.out.println("toast: " + toast);
			lastToast = toast;
		}
	}

	/** Plays one step line; blank lines and # comments are skipped. */
	public static void step(String line) throws Exception {
		line = line.trim();
		if (line.length() == 0 || line.startsWith("#")) {
			return;
		}
		System.out.println("step: " + line);
		String[] a = line.split(" ", 3);
		String op = a[0];
		if (op.equals("wait")) {
			pause(Long.parseLong(a[1]));
		} else if (op.equals("tap")) {
			tap(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
		} else if (op.equals("drag")) {
			String[] p = line.split(" ");
			drag(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]));
		} else if (op.equals("key")) {
			key(Integer.parseInt(a[1]));
		} else if (op.equals("longpress")) {
			MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, lastX, lastY, 0);
			GameView.instance.onLongPress(e);
			settle();
		} else if (op.equals("type")) {
			List<View> fields = views(EditText.class);
			((EditText) fields.get(Integer.parseInt(a[1]))).setText(a.length > 2 ? a[2] : "");
		} else if (op.equals("click")) {
			click(line.substring(6));
		} else if (op.equals("camera")) {
			camera();
		} else if (op.equals("shot")) {
			shot(a[1]);
		} else {
			throw new IllegalArgumentException("unknown step: " + line);
		}
	}

	public static void tap(int x, int y) throws Exception {
		long t = SystemClock.uptimeMillis();
		touch(t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(t, t + 50, MotionEvent.ACTION_UP, x, y);
		lastX = x;
		lastY = y;
		settle();
	}

	public static void drag(int x1, int y1, int x2, int y2) throws Exception {
		long t = SystemClock.uptimeMillis();
		touch(t, t, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 5; i++) {
			touch(t, t + i * 20, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
		}
		touch(t, t + 120, MotionEvent.ACTION_UP, x2, y2);
		lastX = x2;
		lastY = y2;
		settle();
	}

	private static void touch(long down, long time, int action, int x, int y) {
		MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
		GameView.instance.onTouch(GameView.instance, e);
		e.recycle();
	}

	public static void key(int code) throws Exception {
		GameView.instance.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		GameView.instance.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		settle();
	}

	/** Clicks the Android view or dialog button showing the label. */
	public static void click(String label) throws Exception {
		for (View v : views(TextView.class)) {
			if (label.equals(((TextView) v).getText().toString()) && v.isShown()) {
				v.performClick();
				settle();
				return;
			}
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			int[] ids = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
			for (int id : ids) {
				if (dialog.getButton(id) != null && label.equals(dialog.getButton(id).getText().toString())) {
					dialog.getButton(id).performClick();
					settle();
					return;
				}
			}
		}
		throw new IllegalStateException("nothing shows " + label);
	}

	/**
	 * What the activity has started, as its own instrumentation recorded it: Robolectric gives each
	 * test a new one, which the shadow's look-ups read, so they miss what the activity (created in
	 * the first test) starts in later ones.
	 */
	public static ShadowInstrumentation started() {
		return Shadow.extract(ReflectionHelpers.getField(activity, "mInstrumentation"));
	}

	/** The next activity the program started (and takes it off the list), or null. */
	public static Intent nextStarted() {
		return ReflectionHelpers.callInstanceMethod(started(), "getNextStartedActivity");
	}

	/** Returns a picture to the activity as the camera would, for the capture it was asked for. */
	public static void camera() throws Exception {
		ShadowActivity.IntentForResult asked;
		do { // plain starts are listed too, with request code -1
			asked = ReflectionHelpers.callInstanceMethod(started(), "getNextStartedActivityForResult");
		} while (asked != null && asked.requestCode < 0);
		if (asked == null) {
			throw new IllegalStateException("no camera was started");
		}
		Bitmap picture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff3366cc);
		shadowOf(activity).callOnActivityResult(asked.requestCode, -1, new Intent().putExtra("data", picture));
		settle();
	}

	/** Writes the surface, with the Android views over it, to target/shots/name.png. */
	public static Bitmap shot(String name) throws Exception {
		Bitmap out;
		synchronized (GameView.backBuffer) {
			out = GameView.backBuffer.copy(Bitmap.Config.ARGB_8888, true);
		}
		Canvas canvas = new Canvas(out);
		ViewGroup root = AppHost.rootLayout;
		root.measure(View.MeasureSpec.makeMeasureSpec(out.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(out.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, out.getWidth(), out.getHeight());
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child != GameView.instance && child.getVisibility() == View.VISIBLE) {
				canvas.save();
				canvas.translate(child.getLeft(), child.getTop());
				child.draw(canvas);
				canvas.restore();
			}
		}
		File file = new File("target/shots/" + name + ".png");
		file.getParentFile().mkdirs();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		out.compress(Bitmap.CompressFormat.PNG, 100, png);
		Files.write(file.toPath(), png.toByteArray());
		System.out.println("shot: " + file);
		return out;
	}

	/** Views of the type under the activity's root, in drawing order. */
	public static List<View> views(Class<?> type) {
		List<View> found = new ArrayList<View>();
		collect(AppHost.rootLayout, type, found);
		return found;
	}

	private static void collect(View v, Class<?> type, List<View> found) {
		if (type.isInstance(v)) {
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, found);
			}
		}
	}

	/** Share of the picture's pixels that are not the given colour: a rough "is it drawn". */
	public static double drawnShare(Bitmap b, Rect area, int background) {
		int drawn = 0;
		for (int y = area.top; y < area.bottom; y++) {
			for (int x = area.left; x < area.right; x++) {
				if (b.getPixel(x, y) != background) {
					drawn++;
				}
			}
		}
		return drawn / (double) (area.width() * area.height());
	}
}
