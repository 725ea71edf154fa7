package HH.com.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import HH.com.main.GameView;
import HH.com.main.Harness;
import HH.com.main.MenuEntry;
import HH.com.main.MenuView;
import HH.com.main.ScreenBase;

/** The area and world map, the shop and the lucky draw, opened by the stage's lines on the map. */
@RunWith(RobolectricTestRunner.class)
public class TravelJobsTest {
	/**
	 * Area 雅克城 (region 1) with nodes Gate (3,10, id 300, the start) and Port (5,10, id 301) and a
	 * road between them, in map m1. With a 21 px font they are drawn 32 px apart at y 213.
	 */
	private static final String LAYOUT = "\u96c5\u514b\u57ce|2,3A01012C$Gate,5A01012D$Port|3A5A|";
	private static final String PLACE = "\u0016300|65535|m1";

	@Test
	public void travelByAreaMap() throws Exception {
		Harness.enterMap();
		Harness.send("<openmap>map open");
		Harness.pause(300);
		Harness.tap(260, 15);
		assertTrue(Harness.sent("map open", 5000));
		Harness.send("<area>\u0015" + LAYOUT + PLACE);
		assertNotNull(Harness.top(MapScreen.class, 5000));
		Harness.pause(300);
		Bitmap shot = Harness.shot("travel-area");
		// Port's square is filled with its colour 0, white.
		assertEquals(0xffffffff, shot.getPixel(190, 217));
		// the start node's name shows at the bottom
		assertTrue(Harness.drawnShare(shot, new Rect(30, 428, 62, 444), shot.getPixel(100, 436)) > 0.1);
		Harness.tap(185, 222);
		Harness.shot("travel-area-port");
		assertFalse(Harness.sent("map move", 300));
		Harness.tap(185, 222);
		assertTrue(Harness.sent("map move m1 301", 5000));
		assertTrue(ScreenBase.isEmpty());
	}

	@Test
	public void worldMapMovesToARegion() throws Exception {
		Harness.enterMap();
		Harness.send("<area>\u0015" + LAYOUT + PLACE);
		assertNotNull(Harness.top(MapScreen.class, 5000));
		Harness.tap(60, 25);
		Harness.shot("travel-world");
		// Region 0 (龙骨村落) is picked by the first tap and entered by the second.
		Harness.tap(280, 130);
		assertFalse(Harness.sent("map move", 300));
		Harness.tap(280, 130);
		assertTrue(Harness.sent("map move world 101", 5000));
		assertTrue(ScreenBase.isEmpty());
	}

	/** A layout given with a key is kept; a later map naming only the key uses it or asks for it. */
	@Test
	public void mapLayoutIsCachedOrAskedForByKey() throws Exception {
		Harness.enterMap();
		Harness.send("<area>a1\u0017" + LAYOUT + PLACE);
		MapScreen first = Harness.top(MapScreen.class, 5000);
		assertNotNull(first);
		ScreenBase.pop(first);
		Harness.send("<area>a1" + PLACE);
		MapScreen again = Harness.top(MapScreen.class, 5000);
		assertNotNull(again);
		assertTrue(again != first);
		ScreenBase.pop(again);
		Harness.send("<area>a2" + PLACE);
		assertTrue(Harness.sent("mps e a2", 5000));
		assertTrue(ScreenBase.isEmpty());
	}

	/**
	 * Marks all of the potion and 3 swords (typed into the input form), confirms the list and
	 * sells it. Number keys pick the items (1 = Android key 8) and their options.
	 */
	@Test
	public void sellInShop() throws Exception {
		Harness.enterMap();
		Harness.send("<sell(x:sell )(c:[ a]\u5168\u90e8|[ n]\u6570\u91cf|[ x]\u4e0d\u5356|[ o]\u786e\u5b9a)>|[7]Potion|[8]Sword");
		assertNotNull(Harness.top(MenuView.class, 5000));
		Harness.key(8);
		Harness.shot("sell-options");
		Harness.key(8);
		Harness.key(9);
		Harness.key(9);
		Harness.pause(500);
		Harness.step("click \u8fd4\u56de"); // back from the quantity: the list again
		assertNotNull(Harness.top(MenuView.class, 5000));
		Harness.key(9);
		Harness.key(9);
		Harness.pause(500);
		Harness.step("type 0 3");
		Harness.step("click \u786e\u5b9a");
		assertNotNull(Harness.top(MenuView.class, 5000));
		Harness.shot("sell-marked");
		Harness.key(8);
		Harness.key(11);
		MenuEntry box = Harness.top(MenuEntry.class, 5000);
		assertNotNull(box);
		// the swords' line shows their count
		assertTrue(box.lines[2].encoded.contains(" 3"));
		Harness.shot("sell-confirm");
		Harness.key(23);
		assertTrue(Harness.sent("sell 7,-1;8,3", 5000));
		assertNull(GameView.stage.activeMenu);
		assertTrue(ScreenBase.isEmpty());
	}

	@Test
	public void luckyDrawShowsItsTextUntilAKey() throws Exception {
		Harness.enterMap();
		Harness.send("<openmap>map open", "<lucky>Lucky draw: 10 gold");
		assertNotNull(Harness.top(LuckyScreen.class, 5000));
		Harness.pause(300);
		Bitmap shot = Harness.shot("lucky");
		assertTrue(Harness.drawnShare(shot, new Rect(80, 230, 240, 250), shot.getPixel(60, 240)) > 0.05);
		Harness.tap(260, 15); // on the map's title bar: the screen takes it
		Harness.key(23);
		assertTrue(Harness.sent("lucky over", 5000));
		assertFalse(Harness.sent("map open", 500));
		assertTrue(ScreenBase.isEmpty());
	}
}
