package HH.com.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import HH.com.main.ChannelChatPanel;
import HH.com.main.GameView;
import HH.com.main.Harness;
import HH.com.main.MenuEntry;
import HH.com.main.MenuView;
import HH.com.main.ScreenBase;
import HH.com.net.ConnectionThread;
import HH.com.ui.CheckBoxDialog;
import HH.com.util.ResourceCache;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The map scene's jobs (J12-J18): the map and its people, walking, talking to an NPC, scripted
 * scenes and waits, the HUD, the task sidebar and the display settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	/**
	 * Map data m2sj, 480x800 with 8x8 walk cells: one run of 6000 open cells (0xD770) and one
	 * trigger zone, tile (30,53) = pixels (240,424) 8x8, zone 11.
	 */
	private static final String WALK_MAP = "00 00 01 01 E0 01 20 03 20 00 02 00 00 00 00 00 22 00 0A 00"
			+ " 00 00 00 00 00 00 00 00 00 00 00 00 70 D7 F0 00 A8 01 08 00 08 00 0B 00";
	/** Npc 1 "Hero", sprite 4007, at tile (30,50): the hero. */
	private static final String HERO = "00 0E 04 85 48 65 72 6F 00 7F A7 0F 00 01 1E 32";

	/** Hands a server body to the network thread's parser, as a received TCP body. */
	private static void receive(String hex) throws Exception {
		Method m = ConnectionThread.class.getDeclaredMethod("handleResponse", byte[].class);
		m.setAccessible(true);
		m.invoke(GameView.connection, (Object) Harness.frame(hex));
	}

	/** The map data frame (type 127) for a name and hex data, as the server sends it. */
	private static String dataFrame(String name, String hex) {
		StringBuilder b = new StringBuilder("00 00 7F");
		for (char c : name.toCharArray()) {
			b.append(String.format(" %02X", (int) c));
		}
		int n = Harness.frame(hex).length;
		return b.append(String.format(" 00 %02X %02X ", n & 255, n >> 8)).append(hex).toString();
	}

	private static Vector actors(MapScene map) throws Exception {
		Field f = MapScene.class.getDeclaredField("actors");
		f.setAccessible(true);
		return (Vector) f.get(map);
	}

	private static Actor actor(MapScene map, int npcId) throws Exception {
		for (Object o : actors(map).toArray()) {
			if (((Actor) o).npcId == npcId) {
				return (Actor) o;
			}
		}
		return null;
	}

	private static boolean until(Callable<Boolean> c) throws Exception {
		return Harness.waitUntil(c, 8000);
	}

	/** The server's answer "<r>cnt" stops the progress bar that a sent command started. */
	private static void answered() throws Exception {
		Harness.send("<r>cnt");
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return GameView.pendingLines.isEmpty() && GameView.waitTimer < 0;
			}
		}));
	}

	/** Enters map m1 as Harness.enterMap does; "<r>cnt" ends the wait, as the server sends it. */
	private static MapScene enterMap() throws Exception {
		MapScene map = Harness.enterMap();
		Harness.send("<r>cnt");
		until(new Callable<Boolean>() {
			public Boolean call() {
				return GameView.pendingLines.isEmpty() && !GameView.instance.overlay.visible;
			}
		});
		Harness.pause(300);
		return map;
	}

	/** Enters map m1 and then the walkable map m2 with its trigger zone; the hero stands at (30,50). */
	private static MapScene enterWalkMap() throws Exception {
		final MapScene map = enterMap();
		ResourceCache.mapData.remove("m2sj");
		receive(dataFrame("m2sj", WALK_MAP) + " 00 06 01 84 6D 32 73 6A " + HERO);
		Harness.send("<r>walk 1", "<r>cnt");
		until(new Callable<Boolean>() {
			public Boolean call() {
				return map.hero != null && map.hero.region == map && GameView.pendingLines.isEmpty()
						&& !GameView.instance.overlay.visible && map.hero.tileY == 400;
			}
		});
		GameView.outgoing.removeAllElements();
		return map;
	}

	/** Enters map m1 and then the map of that name and data, held as if it had come; the hero stands at (30,50). */
	private static MapScene enterMapWithGrid(String name, String hex) throws Exception {
		final MapScene map = enterMap();
		ResourceCache.pendingName = name;
		ResourceCache.pendingData = Harness.frame(hex);
		StringBuilder enter = new StringBuilder("00 06 01 84");
		for (char c : name.toCharArray()) {
			enter.append(String.format(" %02X", (int) c));
		}
		Harness.send(Harness.frame(enter.toString()), Harness.frame(HERO), "<r>walk 1", "<r>cnt");
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return map.hero != null && map.hero.region == map && GameView.pendingLines.isEmpty()
						&& !GameView.instance.overlay.visible;
			}
		}));
		Harness.pause(300);
		return map;
	}

	@Test
	public void seeTheMapAndThePeopleOnIt() throws Exception {
		final MapScene map = enterMap();
		ResourceCache.mapData.remove("m2sj");
		// Entering m2, which is not cached: the client asks for it and waits.
		GameView.outgoing.removeAllElements();
		receive("00 06 01 84 6D 32 73 6A");
		assertTrue(Harness.sent("#map 60 m2sj", 5000));
		GameView.outgoing.removeAllElements();
		// The data comes (type 127, taken by the network thread), then the people on it: the hero's
		// id 0x1001 has the name colour 1 in its high bits.
		receive(dataFrame("m2sj", WALK_MAP) + " 00 10 04 85 48 65 72 6F 00 7F A7 0F 00 7F 01 10 1E 32 00 0F 04 84 42 6F 62 00 7F A7 0F 00 7F E8 03 21 32");
		Harness.send("<r>walk 1");
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return actor(map, 1000) != null && map.hero != null && map.hero.npcId == 1;
			}
		}));
		assertTrue(Harness.sent("#maps 60 ", 1000));
		assertTrue(GameView.outgoing.toString(), ((String) GameView.outgoing.firstElement()).contains("m2sj"));
		assertTrue(ResourceCache.mapData.containsKey("m2sj"));
		final Actor bob = actor(map, 1000);
		assertEquals("Bob", bob.nameParts[0]);
		assertEquals(264, bob.tileX);
		// Bob steps right (type 5), turns to face up at tile (34,49) (type 7), is renamed (type 13)
		// to "Ann" with a title, which an NPC's one name slot leaves out.
		receive("00 06 05 00 7F E8 03 04");
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return bob.tileX == 272;
			}
		}));
		receive("00 09 07 7F E8 03 22 31 00 00 02 00 0B 0D 7F E8 03 86 41 6E 6E 1D 58 00");
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return bob.tileY == 392 && "Ann".equals(bob.nameParts[0]);
			}
		}));
		assertEquals(1, bob.nameParts.length);
		assertEquals(0, bob.faceDirection);
		assertEquals(0xFFFFFF00, map.hero.nameColors[0]);
		assertTrue(Harness.drawnShare(Harness.shot("j12-map"), new Rect(145, 155, 176, 170), 0xff000000) > 0.1);
		// A type 7 with no position (-1,-1) leaves him where he stands.
		receive("00 09 07 7F E8 03 FF FF 00 00 05");
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return bob.idleTicks == 5;
			}
		}));
		assertEquals(272, bob.tileX);
		assertEquals(392, bob.tileY);
		// And leaves (type 6).
		receive("00 04 06 7F E8 03");
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return actor(map, 1000) == null;
			}
		}));
		assertNotNull(actor(map, 1));
		// Carl, whose sprite 6100 (sent as a record) has an empty standing sequence 3, is drawn as
		// nothing, and leaves.
		receive("00 00 7D 01 17 00 FD FF D4 17 00 14 00 28 00 01 01 A7 0F 00 F6 FF 28 00 00 04 01 00 01 00 01 00 00"
				+ " 00 10 04 85 43 61 72 6C 00 7F D4 17 00 7F E9 03 21 32");
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return actor(map, 1001) != null;
			}
		}));
		Harness.settle();
		receive("00 04 06 7F E9 03");
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return actor(map, 1001) == null;
			}
		}));
	}

	@Test
	public void aMapDrawnBeforeTheHeroComes() throws Exception {
		final MapScene map = enterMap();
		// Map m2 comes with Bob at tile (20,25), on screen at (160, 200), and the hero line before
		// the hero himself.
		ResourceCache.mapData.remove("m2sj");
		receive(dataFrame("m2sj", WALK_MAP) + " 00 06 01 84 6D 32 73 6A 00 0F 04 84 42 6F 62 00 7F A7 0F 00 7F E8 03 14 19");
		Harness.send("<r>walk 1", "<r>cnt");
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return map.hero == null && GameView.pendingLines.isEmpty() && !GameView.instance.overlay.visible;
			}
		}));
		Harness.pause(300);
		// A tap on Bob finds no one to talk to him; then the hero comes.
		Harness.tap(160, 190);
		receive(HERO);
		Harness.send("<r>walk 1");
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return map.hero != null && GameView.pendingLines.isEmpty();
			}
		}));
		assertFalse(GameView.outgoing.contains("o 1 1000"));
	}

	@Test
	public void aMapOfAnUnknownFormatIsReported() throws Exception {
		enterMapWithGrid("m7sj", "01 00 01 01 E0 01 20 03 00 00 00 00 00 00 00 00 00 00 00 00"
				+ " 00 00 00 00 00 00 00 00 00 00 00 00");
		MenuEntry box = Harness.top(MenuEntry.class, 5000);
		assertNotNull(box);
		assertTrue(box.lines[0].encoded.contains("\u5730\u56fe\u683c\u5f0f\u9519\u8bef"));
		ScreenBase.clearScreens();
	}

	@Test
	public void walk() throws Exception {
		final MapScene map = enterWalkMap();
		final Actor hero = map.hero;
		// A tap two tiles right of the hero (on screen at (160, 217)) walks him there.
		Harness.tap(176, 217);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return hero.tileX == 256 && hero.path.isEmpty();
			}
		}));
		assertEquals("[#4, #4]", GameView.outgoing.toString());
		// An arrow key steps.
		Harness.key(20);
		assertTrue(Harness.sent("#2", 5000));
		// A server path that comes during a walk starts where the hero stands: the steps add up.
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return hero.tileY == 408 && hero.path.isEmpty();
			}
		}));
		GameView.outgoing.removeAllElements();
		Harness.tap(240, 225);
		assertTrue(Harness.sent("#4", 5000));
		Harness.send("<r>path 28,51");
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return hero.tileX == 224 && hero.tileY == 408 && hero.path.isEmpty();
			}
		}));
		int across = 0;
		for (Object step : GameView.outgoing.toArray()) {
			across += step.equals("#4") ? 1 : step.equals("#3") ? -1 : 0;
		}
		assertEquals(-4, across);
		// With monsters on the map, a step may meet them; one monster always does.
		Harness.send("<r>monster 1", "<r>killcycle 0");
		Harness.pause(300);
		Harness.key(20);
		assertTrue(Harness.sent("kill", 5000));
		assertEquals(416, hero.tileY);
		// The server walks the hero to (30,53), into trigger zone 11.
		GameView.outgoing.removeAllElements();
		Harness.send("<r>path 30,53");
		assertTrue(Harness.sent("t l 11", 5000));
		assertEquals(240, hero.tileX);
		assertEquals(424, hero.tileY);
		assertFalse(GameView.outgoing.contains("kill"));
		// The camera follows him: his body is drawn at the middle of the screen.
		assertTrue(Harness.drawnShare(Harness.shot("j13-walk"), new Rect(155, 189, 165, 203), 0xff000000) > 0.9);
		// A fight that comes during a server walk ends it: on the map after the fight, steps meet
		// monsters again.
		Harness.send("<r>path 30,60", "<r>combat 1");
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return GameView.activeScene instanceof BattleScreen;
			}
		}));
		Harness.send("<r>walk 1");
		receive("00 06 01 84 6D 32 73 6A " + HERO);
		Harness.send("<r>walk 1", "<r>cnt", "<r>monster 1", "<r>killcycle 0");
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return GameView.activeScene instanceof MapScene && ((MapScene) GameView.activeScene).hero != null
						&& GameView.pendingLines.isEmpty() && !GameView.instance.overlay.visible;
			}
		}));
		Harness.pause(300);
		GameView.outgoing.removeAllElements();
		Harness.key(20);
		assertTrue(Harness.sent("kill", 5000));
	}

	@Test
	public void talkToAnNpc() throws Exception {
		enterMap();
		// Bob, npc 1000, stands right next to the hero, on screen about (176, 217).
		Harness.send(Harness.frame("00 0F 04 84 42 6F 62 00 7F A7 0F 00 7F E8 03 20 32"),
				"<r>intros <pmg>Nice weather.");
		Harness.pause(500);
		Harness.tap(176, 205);
		MenuEntry box = Harness.top(MenuEntry.class, 5000);
		assertNotNull(box);
		assertTrue(box.lines[0].encoded.contains("Nice weather."));
		Harness.shot("j14-idle");
		ScreenBase.clearScreens();
		Harness.send("<r>npc 1000:a;[buy]Buy");
		Harness.pause(300);
		Harness.tap(176, 205);
		MenuView menu = Harness.top(MenuView.class, 5000);
		assertNotNull(menu);
		assertEquals("npc 1000 a", menu.items[0].label);
		assertEquals("npc 1000 buy", menu.items[1].label);
		Harness.shot("j14-menu");
	}

	@Test
	public void scriptedSceneAndTimedWait() throws Exception {
		final MapScene map = enterWalkMap();
		Harness.send("<a>c Guide 4007 0 1001 31 50", "<a>s 20 Welcome!", "<a>k 3", "<a>f 4 30 40",
				"<a>m 1001 4", "<a>w 3", "<a>n intro", "<a>d 1001");
		assertNotNull(Harness.top(MenuEntry.class, 5000));
		Actor guide = actor(map, 1001);
		int x = guide.tileX, y = guide.tileY;
		Harness.pause(300);
		Harness.shot("j15-say");
		assertTrue(Harness.sent("storyend intro", 10000));
		assertNull(actor(map, 1001));
		assertTrue(guide.tileX != x || guide.tileY != y);
		// A line with no time stays until the player closes its box.
		Harness.send("<a>s 0 Read me", "<a>n read");
		assertNotNull(Harness.top(MenuEntry.class, 5000));
		assertFalse(Harness.sent("storyend read", 1000));
		Harness.key(23);
		assertTrue(Harness.sent("storyend read", 5000));
		// A timed wait counts down, then sends its command.
		Harness.send("<r>wait 1,gather,Gathering * s left");
		Harness.pause(400);
		Harness.shot("j15-wait");
		assertFalse(GameView.outgoing.contains("gather"));
		assertTrue(Harness.sent("gather", 5000));
	}

	@Test
	public void hudActions() throws Exception {
		enterMap();
		Harness.send("<r>status Hero\u001c4007\u001c0\u001c0\u001c0\u001c12\u001c80\u001c60", "<bottle>1",
				"<openmap>worldmap", "<r>title Town");
		Harness.pause(500);
		Harness.shot("j16-hud");
		// A status card, attack, the blood bottle, quick bar slot 2 and the title bar.
		String[][] taps = { { "20", "20", "cache fra1" }, { "284", "75", "cache fra15" },
				{ "230", "75", "bloodbottle" }, { "80", "450", "cache fra2" }, { "260", "15", "worldmap" } };
		for (String[] t : taps) {
			GameView.outgoing.removeAllElements();
			answered();
			Harness.tap(Integer.parseInt(t[0]), Integer.parseInt(t[1]));
			assertTrue(t[2], Harness.sent(t[2], 5000));
		}
		// Keys 3 and 5, the right soft key and back.
		int[] keys = { 10, 12, 2, 4 };
		String[] sent = { "cache 3", "5", "cache 0", "quit" };
		for (int i = 0; i < keys.length; i++) {
			GameView.outgoing.removeAllElements();
			answered();
			Harness.key(keys[i]);
			assertTrue(sent[i], Harness.sent(sent[i], 5000));
		}
		// Chat opens the channel panel once the channel list has come.
		answered();
		Harness.send("<chs>World,1|System,2");
		Harness.pause(300);
		Harness.tap(20, 395);
		assertNotNull(Harness.top(ChannelChatPanel.class, 5000));
		ScreenBase.clearScreens();
	}

	private static int sidebar(MapScene map, String name) throws Exception {
		Field f = MapScene.class.getDeclaredField("banner");
		f.setAccessible(true);
		Object banner = f.get(map);
		Field g = banner.getClass().getDeclaredField(name);
		g.setAccessible(true);
		return g.getInt(banner);
	}

	/**
	 * Opens the sidebar docked right (a tap on its strip at the edge) and scrolls its list to the
	 * top or the bottom (a drag down or up on it); rows are then 48 px apart from y 125 or -67.
	 */
	private static void openSidebar(final MapScene map, boolean bottom) throws Exception {
		if (GameView.sidebarState != 3) {
			Harness.tap(300, 240);
		}
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return GameView.sidebarState == 3;
			}
		}));
		Harness.drag(298, bottom ? 360 : 130, 298, bottom ? 130 : 360);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return sidebar(map, "scrollY") == sidebar(map, "targetScrollY");
			}
		}));
		assertEquals(bottom ? 125 - 192 : 125, sidebar(map, "scrollY"));
	}

	@Test
	public void taskSidebar() throws Exception {
		MapScene map = enterMap();
		openSidebar(map, false);
		// Icons 0 and 4 are drawn in their cells.
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Bitmap shot = Harness.shot("j17-sidebar");
				return Harness.drawnShare(shot, new Rect(286, 132, 310, 156), 0xff34405e) > 0.9
						&& Harness.drawnShare(shot, new Rect(286, 324, 310, 348), 0xff34405e) > 0.9;
			}
		}));
		// Icon 1 runs its script, fra9.
		Harness.tap(298, 125 + 48 + 20);
		assertTrue(Harness.sent("cache fra9", 5000));
		// Icon 5, at the bottom of the list, opens the display settings.
		answered();
		openSidebar(map, true);
		Harness.tap(298, -67 + 5 * 48 + 20);
		assertNotNull(Harness.top(CheckBoxDialog.class, 5000));
		ScreenBase.clearScreens();
		// A sideways drag on it slides it shut.
		Harness.drag(285, 240, 318, 240);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return GameView.sidebarState == 1;
			}
		}));
	}

	@Test
	public void displaySettings() throws Exception {
		MapScene map = enterMap();
		// Bob, a player (id 500), stands near the hero.
		Harness.send(Harness.frame("00 0F 04 84 42 6F 62 00 7F A7 0F 00 7F F4 01 22 32"));
		Harness.pause(300);
		Rect bob = new Rect(185, 180, 200, 215);
		assertTrue(Harness.drawnShare(Harness.shot("j18-before"), bob, 0xff000000) > 0.2);
		openSidebar(map, true);
		Harness.tap(298, -67 + 5 * 48 + 20);
		assertNotNull(Harness.top(CheckBoxDialog.class, 5000));
		Harness.pause(300);
		Harness.shot("j18-settings");
		try {
			// "Others' names" and "hide the people around" (second rows of the first two boxes),
			// then OK: sent, and in force on the map at once.
			Harness.tap(100, 60 + 35 + 10);
			Harness.tap(100, 180 + 35 + 10);
			Harness.tap(80, 450);
			assertTrue(Harness.sent("dataset 010,01,10,01", 5000));
			assertTrue(ScreenBase.isEmpty());
			assertEquals(1, GameView.cipherKey);
			assertTrue(MapScene.hideOthers);
			Harness.pause(300);
			assertEquals(0, Harness.drawnShare(Harness.shot("j18-after"), bob, 0xff000000), 0);
			// Opened again it shows the choices as made; closed with the back key, it changes nothing.
			answered();
			GameView.outgoing.removeAllElements();
			openSidebar(map, true);
			Harness.tap(298, -67 + 5 * 48 + 20);
			assertNotNull(Harness.top(CheckBoxDialog.class, 5000));
			Harness.key(4);
			assertTrue(Harness.sent("closedata", 5000));
			assertTrue(ScreenBase.isEmpty());
			assertTrue(MapScene.hideOthers);
			answered();
			openSidebar(map, true);
			Harness.tap(298, -67 + 5 * 48 + 20);
			assertNotNull(Harness.top(CheckBoxDialog.class, 5000));
			Harness.tap(80, 450);
			assertTrue(Harness.sent("dataset 010,01,10,01", 5000));
			Harness.pause(300);
			assertFalse(GameView.outgoing.contains("quit"));
		} finally {
			GameView.cipherKey = 0;
			MapScene.hideOthers = false;
		}
	}

	@Test
	public void aMapOfAnotherSizeReplacesTheLast() throws Exception {
		final MapScene map = enterMap();
		ResourceCache.pendingName = "m4sj";
		ResourceCache.pendingData = Harness.frame("00 00 01 01 40 01 E0 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
		Harness.send(Harness.frame("00 06 01 84 6D 34 73 6A"), Harness.frame(HERO), "<r>walk 1", "<r>cnt");
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return map.mapWidth == 320 && GameView.pendingLines.isEmpty() && !GameView.instance.overlay.visible;
			}
		}));
		// The game goes on drawing the new map, with the hero at the bottom of it.
		final int frame = GameView.frameNumber;
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return GameView.frameNumber > frame + 5;
			}
		}));
		Bitmap shot = Harness.shot("j12-smaller-map");
		assertTrue(Harness.drawnShare(shot, new Rect(224, 315, 256, 355), 0xff000000) > 0.1);
	}

	@Test
	public void aTapOnAWallOfAMapWithWideCellsWalksAsNearAsItGoes() throws Exception {
		// Map m5sj: 16x8 px walk cells, 30x100 of them, all open but the one at column 17, row 50.
		final MapScene map = enterMapWithGrid("m5sj", "00 00 02 01 E0 01 20 03 20 00 06 00 00 00 00 00 00 00 00 00"
				+ " 00 00 00 00 00 00 00 00 00 00 00 00 ED C5 01 80 CA C5");
		// The hero stands in column 15, row 50; the tap is on the wall cell two columns right.
		final Actor hero = map.hero;
		Harness.tap(200, 217);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return hero.path.isEmpty() && hero.tileX != 240;
			}
		}));
		assertTrue(hero.tileX + "," + hero.tileY, Math.abs(hero.tileX / 16 - 17) + Math.abs(hero.tileY / 8 - 50) == 1);
		// The walk has ended: the keys step again.
		GameView.outgoing.removeAllElements();
		Harness.key(19);
		assertTrue(Harness.sent("#1", 5000));
		// The server's path, in 8 px units, leads over these cells too, to the cell holding x 29.
		Harness.send("<r>path 29,44");
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return hero.tileX == 224 && hero.tileY == 352 && hero.path.isEmpty();
			}
		}));
		GameView.outgoing.removeAllElements();
		Harness.key(19);
		assertTrue(Harness.sent("#1", 5000));
	}

	@Test
	public void aTapThatNoPathReachesEndsTheWalk() throws Exception {
		// Map m6sj: 8x8 px walk cells, 60x100 of them, open only on rows 46-53 (480 cells).
		final MapScene map = enterMapWithGrid("m6sj", "00 00 01 01 E0 01 20 03 20 00 06 00 00 00 00 00 00 00 00 00"
				+ " 00 00 00 00 00 00 00 00 00 00 00 00 C8 8A E0 C1 C8 8A");
		// A walk to the left, then, during it, a tap on a closed cell that no path reaches.
		final Actor hero = map.hero;
		Harness.tap(20, 217);
		Harness.pause(100);
		Harness.tap(100, 100);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return hero.path.isEmpty() && hero.tileX < 240;
			}
		}));
		// The hero stands: the keys step again.
		GameView.outgoing.removeAllElements();
		Harness.key(22);
		assertTrue(Harness.sent("#4", 5000));
	}
}
