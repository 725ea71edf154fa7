package HH.com.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import HH.com.net.ConnectionThread;
import HH.com.widget.Widget;

/**
 * The photo, leaving the game, the stored settings and the resources on demand (issue 14,
 * J34-J36, J38).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoExitJobsTest {
	/** Status the game loop's System.exit asked for; -1 while none. */
	private static volatile int exitStatus = -1;

	/**
	 * Waits for the game loop to end as it does on leaving (finish, then System.exit, which is
	 * refused here so the JVM lives on), then starts the game again in the same activity, as the
	 * next launch would: the loop reads cfg.dat and the stored settings anew and opens the start
	 * screen. False when the loop did not end.
	 */
	static boolean endsAndStartsAgain() throws Exception {
		boolean ended = Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return exitStatus == 0;
			}
		}, 10000);
		boolean finishing = Harness.activity.isFinishing();
		if (ended) {
			StartScreen old = GameView.scene;
			shadowOf(Harness.activity).resetIsFinishing();
			exitStatus = -1;
			GameView.running = true;
			new Thread(GameView.instance).start();
			waitFor(old);
		}
		return ended && finishing;
	}

	private static void waitFor(final StartScreen old) throws Exception {
		Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return GameView.scene != old && GameView.activeScene == GameView.scene;
			}
		}, 20000);
		Harness.settle();
	}

	/** Refuses System.exit while the steps run, noting the status asked for. */
	static SecurityManager refuseExit() {
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("exit refused by the test");
			}
		});
		return previous;
	}

	/** The value of a stored setting, null when no row has the key. */
	static String stored(String key) {
		SQLiteDatabase db = GameView.host.openOrCreateDatabase("HH", 0, null);
		Cursor c = db.rawQuery("select value from RMS where key=?", new String[] { key });
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return value;
	}

	static boolean toast(final String text, long ms) throws Exception {
		return Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		}, ms);
	}

	/** Share of the area of the game's last frame that is drawn over the map's black. */
	static double drawn(Rect area) {
		synchronized (GameView.backBuffer) {
			return Harness.drawnShare(GameView.backBuffer, area, 0xff000000);
		}
	}

	static boolean drawnSoon(final Rect area, long ms) throws Exception {
		return Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return drawn(area) > 0.2;
			}
		}, ms);
	}

	static int count(StandIn server, String text) {
		int n = 0;
		for (String line : server.log.toArray(new String[0])) {
			n += line.contains(text) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void photoLineStartsTheCameraAndThePictureIsNamedUploadedBothWaysAndShown() throws Exception {
		StandIn server = new StandIn("");
		try {
			Harness.reset();
			server.use();
			GameView.settings.put("photo", "http://127.0.0.1:" + server.httpPort + "/photo");
			ReflectionHelpers.callInstanceMethod(Harness.started(), "clearNextStartedActivities");
			Harness.send("<photo>");
			assertTrue(Harness.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return ReflectionHelpers.callInstanceMethod(Harness.started(), "peekNextStartedActivityForResult") != null;
				}
			}, 5000));
			Harness.step("camera");
			Harness.step("type 0 abc");
			Harness.click("确定");
			assertTrue(toast("您输入的名字太短了(4~16字)！！！", 5000));
			Harness.step("type 0 abcd");
			Harness.click("确定");
			Harness.click("普通A");
			assertTrue(server.saw("C> photo upload POST /photo, ", 5000));
			assertTrue(toast("照片发送成功", 5000));
			ShadowToast.reset();
			Harness.click("确定");
			Harness.click("普通B"); // through the proxy, naming the photo server's host
			assertTrue(server.saw("(X-Online-Host: 127.0.0.1:" + server.httpPort + ")", 5000));
			assertEquals(2, count(server, "C> photo upload POST"));
			assertTrue(toast("照片发送成功", 5000));
			Harness.click("返回");
			assertTrue(Harness.views(EditText.class).isEmpty());
			List<View> images = Harness.views(ImageView.class);
			Bitmap shown = ((BitmapDrawable) ((ImageView) images.get(images.size() - 1)).getDrawable()).getBitmap();
			assertEquals(200, shown.getWidth());
			assertEquals(200, shown.getHeight());
		} finally {
			for (View image : Harness.views(ImageView.class)) {
				if (image.getParent() == AppHost.rootLayout) {
					AppHost.rootLayout.removeView(image);
				}
			}
			server.stop();
		}
	}

	@Test
	public void exitKeyShowsTheExitPageWhoseOkOpensTheWebPageAndEndsTheGame() throws Exception {
		StartJobsTest.toStart();
		while (Harness.nextStarted() != null) {
		}
		SecurityManager previous = refuseExit();
		try {
			Harness.key(4);
			assertNotNull(Harness.top(ExitPage.class, 5000));
			assertTrue(drawnSoon(new Rect(100, 224, 220, 238), 5000)); // its text
			Harness.key(1);
			assertTrue(endsAndStartsAgain());
		} finally {
			System.setSecurityManager(previous);
		}
		Intent web = Harness.nextStarted();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString(), web.getDataString().startsWith("http://games.example/td/cexitds2.jsp?ver="));
	}

	@Test
	public void settingsAreStoredAndReadBackAtTheNextStart() throws Exception {
		try {
			Harness.reset();
			GameView.settings.put("setting", "2"); // as the network test stores its choice, 普通B
			Harness.send("<cache:btn200:X", "<chs>世界,1|队伍,2", "channelSet1");
			assertTrue(Harness.sent("channelswitch 10", 5000));
			assertTrue(Harness.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return "10".equals(stored("channelopen")) && "X".equals(stored("btn200")) && "2".equals(stored("setting"));
				}
			}, 5000));
			GameView.settings.remove("channelopen");
			GameView.settings.remove("btn200");
			GameView.settings.put("setting", "0");
			Widget.customLabels.remove("btn200");
			while (Harness.nextStarted() != null) {
			}
			SecurityManager previous = refuseExit();
			try {
				Harness.send("<quitgame");
				assertNotNull(Harness.top(ExitPage.class, 5000));
				Harness.key(2); // cancel leaves without the web page
				assertTrue(endsAndStartsAgain());
			} finally {
				System.setSecurityManager(previous);
			}
			assertNull(Harness.nextStarted());
			assertEquals(2, GameView.settingValue);
			assertEquals("10", GameView.settings.get("channelopen"));
			assertEquals("X", Widget.buttonLabel(200));
		} finally {
			GameView.settings.remove("channelopen");
			GameView.settings.remove("btn200");
			GameView.settings.put("setting", "0");
			GameView.settingValue = 0;
			GameView.instance.startLoader();
			Harness.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return "0".equals(stored("setting"));
				}
			}, 5000);
		}
	}

	/**
	 * Imp, npc 2 at tile (20, 50) next to the hero, drawn with sprite 4999, which the assets lack;
	 * the server's frame holds 4999 as one cell of image 4007 in four one-frame sequences.
	 */
	private static final String IMP = "00 0D 04 84 49 6D 70 00 7F 87 13 00 02 14 32";
	/** Where the hero (tile 30, 50) and the Imp (20, 50) stand on the screen. */
	private static final Rect HERO_AREA = new Rect(150, 178, 170, 218), IMP_AREA = new Rect(70, 178, 90, 218);
	private static final String SPRITE = "00 00 7D 01 18 00 FD FF 87 13 00 14 00 28 00 01 01 A7 0F 00 F6 FF 28 00 00 04 01 00 01 00 01 00 01 00";

	@Test
	public void missingSpriteIsAskedForOnceAndTheServersFrameLetsTheNextDrawFindIt() throws Exception {
		StandIn server = new StandIn("on #ch 60 s4999\nframe " + SPRITE + "\n");
		try {
			Harness.enterMap();
			Harness.send(Harness.frame(IMP));
			assertTrue(Harness.sent("#ch 60 s4999", 5000));
			// the map shows the hero, and nothing where the Imp stands
			assertTrue(Harness.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return drawn(HERO_AREA) > 0.2 && drawn(IMP_AREA) == 0;
				}
			}, 5000));
			server.use();
			GameView.settingValue = 0;
			GameView.serverAddress = "srv1#t";
			GameView.connection = null;
			GameView.handleCommand("#chs"); // opens the session's connection, as the login does
			assertTrue(server.saw("C> #ch 60 s4999", 5000));
			assertTrue(drawnSoon(IMP_AREA, 5000));
			Harness.pause(500);
			assertEquals(1, count(server, "C> #ch 60 s4999"));
		} finally {
			GameView.connection = new ConnectionThread();
			GameView.keyBytes = new byte[4];
			server.stop();
		}
	}
}
