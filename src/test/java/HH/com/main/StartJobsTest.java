package HH.com.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import HH.com.map.MapScene;
import HH.com.net.NetworkProbe;

/**
 * The jobs of the start screen: its menu, quick enter, account login, server and line, the
 * character choice and creation, and the way into the world (issue 8, J02-J04, J07, J09-J11).
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	private static final String BOROUGH = "<menu(b)(line:312)>选择服务器|[1srv1#t]本地服务器";

	/** A fresh start screen at its menu, as after launch; nothing logged in, no probe running. */
	public static StartScreen toStart() throws Exception {
		Harness.reset();
		NetworkProbe.running = false;
		StartScreen.logonDone = false;
		GameView.serverAddress = null;
		GameView.settingValue = 0;
		GameView.instance.overlay.visible = false;
		GameView.scene = new StartScreen();
		GameView.activeScene = GameView.scene;
		Harness.pause(300);
		return GameView.scene;
	}

	/** The text of the top message box or menu. */
	public static String shown() {
		StringBuilder b = new StringBuilder();
		Object top = ScreenBase.isEmpty() ? null : ScreenBase.screens.lastElement();
		RichTextLine[] lines = top instanceof MenuEntry ? ((MenuEntry) top).lines
				: top instanceof MenuView ? ((MenuView) top).items : new RichTextLine[0];
		for (RichTextLine line : lines) {
			for (RichTextLine l = line; l != null; l = l.next) {
				b.append(l.encoded);
			}
		}
		return b.toString();
	}

	public static boolean shows(final Class<?> type, final String text, long ms) throws Exception {
		return Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !ScreenBase.isEmpty() && type.isInstance(ScreenBase.screens.lastElement()) && shown().contains(text);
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

	static int itemY(int item) {
		return GameView.screenHeight - 179 + 33 * item + 16;
	}

	@Test
	public void startMenuMovesOverItsItemsAndOpensThem() throws Exception {
		toStart();
		Harness.key(19); // up from the first item wraps to the last, exit
		Harness.key(23);
		assertNotNull(Harness.top(ExitPage.class, 5000));
		ScreenBase.clearScreens();
		Harness.tap(GameView.screenWidth - 70, itemY(3)); // the first tap only moves to network settings
		Harness.pause(300);
		assertTrue(ScreenBase.isEmpty());
		Harness.tap(GameView.screenWidth - 70, itemY(3)); // the second opens it (a plain box: its tag is blanked)
		assertNotNull(Harness.top(MenuEntry.class, 5000));
		ScreenBase.clearScreens();
		Harness.key(20); // down from network settings to exit
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() { // the arrow stands at exit
				return Harness.drawnShare(GameView.backBuffer, new Rect(191, itemY(4) - 10, 199, itemY(4) + 5), 0xff1b2a41) > 0.3;
			}
		}, 5000));
		Harness.key(23);
		assertNotNull(Harness.top(ExitPage.class, 5000));
		Harness.tap(GameView.screenWidth - 70, itemY(0)); // the exit page's: the menu stays on exit
		ScreenBase.clearScreens();
		Harness.key(23);
		assertNotNull(Harness.top(ExitPage.class, 5000));
		ScreenBase.clearScreens();
	}

	@Test
	public void quickEnterShowsTheNoticeThenProbesOrOffersTheLastServer() throws Exception {
		StandIn server = new StandIn("on \\u001D100\\u001D\nsend <r>cnt\n");
		try {
			toStart();
			server.use();
			Harness.key(23);
			assertTrue(shows(MenuEntry.class, "您当前的连接方式是", 5000));
			ScreenBase.clearScreens();
			// The notice's tag is blanked, so its confirm gives nothing; "setted" is what it would give.
			Harness.send("setted");
			assertTrue(shows(MenuEntry.class, "网络测试", 5000));
			assertTrue(NetworkProbe.running);
			assertTrue(server.saw("\\u001D0\\u001D", 5000));
			toStart();
			GameView.settings.put("", "tester"); // a stored account, under the key the code reads
			Harness.send("setted");
			assertTrue(shows(MenuView.class, "上次登录的local1", 5000));
			Harness.key(23);
			assertTrue(server.saw("\\u001D100\\u001D", 5000));
		} finally {
			GameView.settings.remove("");
			GameView.connection = new HH.com.net.ConnectionThread();
			server.stop();
		}
	}

	@Test
	public void accountFormLogsOnAndLeadsToTheServerMenu() throws Exception {
		toStart();
		GameView.settings.put("borough", BOROUGH);
		Harness.send("userwt");
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Harness.views(EditText.class).size() == 2;
			}
		}, 5000));
		assertEquals("您的账号", ((TextView) Harness.views(TextView.class).get(1)).getText().toString()); // the first field's label
		Harness.step("type 0 tester");
		Harness.step("type 1 secret");
		Harness.click("确定");
		assertTrue(shows(MenuView.class, "本地服务器", 5000));
		assertTrue(StartScreen.logonDone);
		assertTrue(Harness.views(EditText.class).isEmpty());
	}

	@Test
	public void serverLeadsToTheLineMenuWhoseChoiceLogsInOnThatLine() throws Exception {
		StandIn server = new StandIn("on ^GET\nsend <cache>\n");
		toStart();
		String borough = (String) GameView.settings.get("borough");
		try {
			server.use();
			GameView.settingValue = 1; // 普通A: the list and the game go through the proxy
			GameView.settings.put("borough", BOROUGH);
			StartScreen.logonDone = true;
			GameView.serverAddress = "srv1#t";
			Harness.send("<r>finish_getua");
			assertTrue(shows(MenuView.class, "繁忙", 5000));
			assertTrue(shown().contains("爆满") && shown().contains("良好"));
			assertTrue(shown().contains("2线(繁忙)")); // the first item, which key 1 picks below
			Harness.key(11); // 4: refresh the lines
			assertTrue(server.saw("GET /servers/list.jsp", 5000));
			assertTrue(shows(MenuView.class, "繁忙", 5000));
			assertEquals(1, count(server, "GET /servers/list.jsp"));
			Harness.key(8); // 1: line 2, the busy one
			assertTrue(server.saw("-- POST /srv2/", 5000));
			assertEquals("srv2#t", GameView.serverAddress);
			Harness.send("selectLine10"); // lines past 9 are letters from 'a'
			assertTrue(server.saw("-- POST /srva/", 5000));
		} finally {
			GameView.settings.put("borough", borough);
			GameView.connection = new HH.com.net.ConnectionThread();
			GameView.settingValue = 0;
			server.stop();
		}
	}

	@Test
	public void aServerWithoutLinesLogsInAtOnceUnderItsName() throws Exception {
		StandIn server = new StandIn("");
		try {
			toStart();
			server.use();
			StartScreen.serverName = null;
			Harness.send("<menu(b)(line:0)>选择服务器|[1srv1#t]本地服务器");
			assertTrue(shows(MenuView.class, "本地服务器", 5000));
			Harness.key(8);
			assertTrue(server.saw("C> CONNECT srv1", 5000));
			assertEquals("本地服务器", StartScreen.serverName);
			// with the menu's server id, a player without an account asks for one there
			Harness.send("<menu(b)(line:0)(x:7)>选择服务器|[1srv1#t]本地服务器");
			assertTrue(shows(MenuView.class, "本地服务器", 5000));
			Harness.key(8);
			assertTrue(server.saw("\\u001D1|7", 5000));
		} finally {
			GameView.connection = new HH.com.net.ConnectionThread();
			server.stop();
		}
	}

	@Test
	public void charsetShowsTheCharactersAndAnEmptyPlaceLeadsToCreation() throws Exception {
		toStart();
		Harness.send("<r>charset [c1]3,1001,2001,3001:Alice");
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return StartScreen.screenState == 80;
			}
		}, 5000));
		Harness.key(20); // the second place is empty
		Harness.key(23);
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return StartScreen.screenState == 60;
			}
		}, 5000));
	}

	@Test
	public void createChoosesAWorldLogsInAndSendsTheName() throws Exception {
		StandIn server = new StandIn("on ^new 2$\nsend <r>cnt\n");
		try {
			toStart();
			server.use();
			GameView.serverAddress = "srv1#t"; // as the server pick before it left it
			Harness.send("<r>create");
			assertTrue(Harness.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return StartScreen.screenState == 60;
				}
			}, 5000));
			assertTrue(Harness.waitUntil(new Callable<Boolean>() {
				public Boolean call() { // the large picture lights the right world first
					return Harness.drawnShare(GameView.backBuffer, new Rect(170, 260, 198, 280), 0xff7a5a1e) == 0;
				}
			}, 5000));
			Harness.key(20); // from the right frame to the left one
			assertTrue(Harness.waitUntil(new Callable<Boolean>() {
				public Boolean call() { // the large picture lights the left world now
					return Harness.drawnShare(GameView.backBuffer, new Rect(72, 260, 100, 280), 0xff7a5a1e) == 0;
				}
			}, 5000));
			Harness.key(23);
			assertTrue(server.saw("C> new 2", 5000));
			assertTrue(GameView.instance.overlay.visible);
			Harness.send("<nameBob");
			assertTrue(server.saw("C> <create>2:Bob", 5000));
		} finally {
			GameView.connection = new HH.com.net.ConnectionThread();
			server.stop();
		}
	}

	@Test
	public void choiceShowsTheLoadingScreenUntilTheMapComes() throws Exception {
		toStart();
		Harness.send("selectChar1");
		assertTrue(Harness.sent("1", 5000));
		Harness.pause(300);
		assertEquals(1, GameView.outgoing.size());
		assertTrue(GameView.instance.overlay.visible);
		assertEquals(1, GameView.instance.overlay.mode);
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() { // the loading screen's background, and the tip on its panel
				return Harness.drawnShare(GameView.backBuffer, new Rect(20, 270, 300, 360), 0xff08080c) == 0
						&& Harness.drawnShare(GameView.backBuffer, new Rect(110, 190, 210, 212), 0xff281e35) > 0.05;
			}
		}, 5000));
		Harness.pause(1000);
		assertTrue(GameView.activeScene instanceof StartScreen);
		MapScene map = Harness.enterMap();
		assertNotNull(map);
		assertTrue(GameView.stage.loggedIn);
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !GameView.instance.overlay.visible;
			}
		}, 5000));
		assertFalse(GameView.activeScene instanceof StartScreen);
	}
}
