package HH.com.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import HH.com.map.MapScene;
import HH.com.ui.InfoPage;

/**
 * The stage's menus, message boxes, tables, cached scripts and notices, driven as the server and
 * the user drive them: lines queued as the network thread queues them, keys and taps through
 * GameView.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	/** Waits until the top screen is a menu whose first item has the command. */
	private static MenuView menu(final String firstCommand) throws Exception {
		Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !ScreenBase.isEmpty() && ScreenBase.screens.lastElement() instanceof MenuView
						&& ((MenuView) ScreenBase.screens.lastElement()).items[0].label.equals(firstCommand);
			}
		}, 5000);
		Object top = ScreenBase.isEmpty() ? null : ScreenBase.screens.lastElement();
		return top instanceof MenuView && ((MenuView) top).items[0].label.equals(firstCommand) ? (MenuView) top : null;
	}

	@Test
	public void menuSendsThePrefixedChoiceAndCancelGoesBack() throws Exception {
		Harness.enterMap();
		Harness.send("<menu(g:a)>Town|[shop]Shop|[inn]Inn");
		MenuView town = menu("shop");
		assertNotNull(town);
		assertTrue(town.items[1].encoded.contains("2.Inn"));
		Harness.key(8); // key 1 picks the first item
		assertTrue(Harness.sent("shop", 5000));
		Harness.send("<menu(g:b)(x:buy )>Shop|[1]Sword|[2]Shield");
		assertNotNull(menu("1"));
		Harness.pause(300);
		Bitmap shot = Harness.shot("menu");
		assertTrue(Harness.drawnShare(shot, new Rect(20, 40, 300, 120), 0xff000000) > 0.25);
		assertTrue(Harness.drawnShare(shot, new Rect(20, 89, 80, 105), 0xff000000) > 0.15); // "2.Shield" in its row
		Harness.tap(100, 95); // the second row: selects it
		Harness.tap(20, 470); // the OK soft key
		assertTrue(Harness.sent("buy 2", 5000));
		Harness.send("<menu(g:b)(x:buy )>Shop|[1]Sword|[2]Shield");
		assertNotNull(menu("1"));
		Harness.tap(300, 470); // the cancel soft key
		assertNotNull(menu("shop"));
		// a group below every one in the history starts it again, so cancel comes back to it
		ScreenBase.clearScreens();
		for (String group : new String[] { "", "(g:c)", "(g:b)" }) {
			Harness.send("<menu" + group + ">M|[m]M");
			assertNotNull(menu("m"));
			Harness.key(8);
		}
		Harness.send("<menu(g:c)>C|[c]C");
		assertNotNull(menu("c"));
		Harness.tap(300, 470);
		assertNotNull(menu("m"));
	}

	@Test
	public void menuOptionsRouteTheirCommands() throws Exception {
		Harness.enterMap();
		GameView.settings.remove("fra1");
		GameView.prefs.remove("fra1");
		// Back-button menus send escape and cache commands as they are, without the prefix.
		Harness.send("<menu(b)(x:no )>Servers|[\u001cfra1]Last");
		assertNotNull(menu("\u001cfra1"));
		Harness.key(8);
		assertTrue(Harness.sent("cache fra1", 5000));
		// The left and right keys send the (l:) and (r:) commands.
		Harness.send("<menu(l:left)(r:right)>T|[1]A");
		assertNotNull(menu("1"));
		Harness.key(22);
		assertTrue(Harness.sent("right", 5000));
		// (sel:1) highlights the second row, which the OK key sends.
		Harness.send("<menu(sel:1)(x:buy )>Shop|[1]Sword|[2]Shield");
		assertNotNull(menu("1"));
		Harness.key(23);
		assertTrue(Harness.sent("buy 2", 5000));
		// The small panel sends the tapped row's command.
		Harness.send("<menu(w)(nonum)>|[up]Up|[down]Down");
		assertNotNull(menu("up"));
		Harness.tap(30, GameView.screenHeight - 110);
		assertTrue(Harness.sent("up", 5000));
		assertTrue(ScreenBase.isEmpty());
	}

	@Test
	public void actionItemOpensAFollowUpMenuThatCancelLeaves() throws Exception {
		Harness.enterMap();
		Harness.send("<menu(g:a)(x:npc 5 )>Npc|[1]Talk\u0018ab|[2]Bye");
		assertNotNull(menu("1"));
		Harness.key(8); // Talk: its actions a and b
		assertNotNull(menu("npc 5 1 a"));
		Harness.key(2);
		assertNotNull(menu("1"));
		Harness.key(8);
		assertNotNull(menu("npc 5 1 a"));
		Harness.key(9);
		assertTrue(Harness.sent("npc 5 1 b", 5000));
		// a later item's follow-up of "[cmd]label" entries
		Harness.send("<menu(g:a)(x:task )>Tasks|[5]Hunt\u0018[go]Go;[giveup]Drop|[6]Post\u0018[go]Go");
		assertNotNull(menu("5"));
		Harness.key(9);
		assertNotNull(menu("task 6 go"));
		Harness.key(8);
		assertTrue(Harness.sent("task 6 go", 5000));
		// without numbers, the follow-up's title is the whole label, dots and all
		Harness.send("<menu(g:a)(nonum)(x:n )>Lv|[1]Lv.5 Imp\u0018a");
		assertNotNull(menu("1"));
		Harness.key(8);
		assertNotNull(menu("n 1 a"));
		assertTrue(((String) GameView.menuStack.peek()).contains("Lv.5 Imp"));
	}


	@Test
	public void subOptionsAndChoicesListEveryOption() throws Exception {
		Harness.enterMap();
		Harness.send("<menu(c:[a]Drink|[b]Throw)(x:use )>Bag|[7]Potion\u0018z");
		assertNotNull(menu("7"));
		Harness.key(8); // opens the sub-options
		Harness.key(9); // key 2: the second of them
		assertTrue(Harness.sent("use 7b", 5000));
		GameView.outgoing.removeAllElements();
		// the box comes over a page
		Harness.send("<f>info p ||below||Title||Hello text||OK,ok,No,no||Bag\u001bbag", "<pmg(cc:[a]Stay|[b]Leave)>Cap\u001dBody");
		assertNotNull(Harness.top(MenuEntry.class, 5000));
		Harness.tap(20, 470); // the OK soft key opens the choices
		MenuView choices = Harness.top(MenuView.class, 5000);
		assertEquals(2, choices.items.length);
		Harness.key(9);
		assertTrue(Harness.sent("b", 5000));
		assertEquals("[b]", GameView.outgoing.toString());
		// a choice by its number answers the box, as OK does, and leaves the page under it
		Harness.pause(300);
		assertEquals(1, ScreenBase.screens.size());
		assertTrue(ScreenBase.screens.firstElement() instanceof InfoPage);
	}

	@Test
	public void messageBoxKeysSendAndClosingBringsBackTheMenu() throws Exception {
		Harness.enterMap();
		Harness.send("<pmg(c:[ok]{ok}OK|[no]{del}No)(x:q )>Cap\u001dBody");
		assertNotNull(Harness.top(MenuEntry.class, 5000));
		// the box draws once the screen has faded in: its body text in white (a faded frame has
		// none), then its soft keys
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Harness.drawnShare(Harness.shot("pmg"), new Rect(20, 216, 53, 230), 0xffffffff) < 0.99;
			}
		}, 5000));
		assertTrue(Harness.drawnShare(Harness.shot("pmg"), new Rect(0, 458, 70, 478), 0xff000000) > 0.4);
		Harness.key(2); // the cancel soft key
		assertTrue(Harness.sent("q no", 5000));
		Harness.send("<menu(g:a)>Npc|[talk]Talk|[trade]Trade");
		assertNotNull(menu("talk"));
		Harness.key(8);
		assertTrue(Harness.sent("talk", 5000));
		Harness.send("<pmg(g:b)>Npc\u001dHello there");
		assertNotNull(Harness.top(MenuEntry.class, 5000));
		Harness.tap(100, 100);
		assertNotNull(menu("talk"));
		// "(a)" writes the text out bit by bit, and then it stays.
		ScreenBase.clearScreens();
		Harness.send("<pmg(a)>Npc\u001dHello there, traveller");
		assertNotNull(Harness.top(MenuEntry.class, 5000));
		Harness.pause(1500);
		Bitmap boxA = Harness.shot("pmg-a");
		assertTrue(Harness.drawnShare(boxA, new Rect(18, 168, 155, 186), 0xff000000) > 0.1);
		assertTrue(Harness.drawnShare(boxA, new Rect(20, 140, 50, 158), 0xff000000) > 0.1); // the caption "Npc"
	}

	@Test
	public void messageBoxesOpenOneAfterAnother() throws Exception {
		Harness.enterMap();
		Harness.send("<pmg(c:[ok]{ok}OK|[no]{del}No)(x:q )>One\u001dBody", "<pmg(c:[ok]{ok}OK|[no]{del}No)(x:r )>Two\u001dBody");
		MenuEntry first = Harness.top(MenuEntry.class, 5000);
		assertEquals("q ", first.title);
		Harness.pause(300);
		assertEquals(1, ScreenBase.screens.size());
		Harness.key(2);
		assertTrue(Harness.sent("q no", 5000));
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !ScreenBase.isEmpty() && "r ".equals(((ScreenBase) ScreenBase.screens.lastElement()).title);
			}
		}, 5000));
		Harness.key(2);
		assertTrue(Harness.sent("r no", 5000));
		// an empty command, as in the client's own reconnect box, closes it
		Harness.send("<pmg(c:[]OK|[no]No)>Reconnect");
		assertNotNull(Harness.top(MenuEntry.class, 5000));
		Harness.key(23);
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ScreenBase.isEmpty();
			}
		}, 5000));
	}

	@Test
	public void tableSendsTheChosenCell() throws Exception {
		Harness.enterMap();
		Harness.send("<table(cells:2*2)(x:pick )>H|[a]A|[b]B/|[c]C|[d]D");
		assertNotNull(Harness.top(CellMenu.class, 5000));
		Harness.pause(300);
		Bitmap shot = Harness.shot("table");
		assertTrue(Harness.drawnShare(shot, new Rect(88, 48, 216, 96), 0xff000000) > 0.25);
		assertTrue(Harness.drawnShare(shot, new Rect(153, 76, 166, 92), 0xff000000) > 0.2); // "D" in its cell
		Harness.tap(155, 83); // cell D: selects it
		assertFalse(Harness.sent("pick d", 500));
		Harness.tap(155, 83); // and again: chooses it
		assertTrue(Harness.sent("pick d", 5000));
		assertTrue(ScreenBase.isEmpty());
	}

	@Test
	public void tableDownCornerMovesTheSelectionAndDoesNotCancel() throws Exception {
		Harness.enterMap();
		Harness.send("<table(cells:2*1)(x:pick )>H|[a]A/|[b]B");
		assertNotNull(Harness.top(CellMenu.class, 5000));
		Harness.tap(GameView.screenWidth - 10, GameView.screenHeight - 25); // the down corner
		assertFalse(Harness.sent("pick ?", 500));
		Harness.tap(20, 470);
		assertTrue(Harness.sent("pick b", 5000));
	}

	@Test
	public void cachedScriptIsFetchedOnceThenShown() throws Exception {
		Harness.enterMap();
		GameView.settings.remove("1");
		GameView.prefs.remove("1");
		Harness.key(8); // key 1 on the map opens the script cached under "1"
		assertTrue(Harness.sent("cache 1", 5000));
		assertEquals("1", GameMessageScreen.cacheRequest);
		Harness.send("<cache:1:<menu(x:f )>Quick|[1]A|[2]B");
		assertNotNull(menu("1"));
		// kept for the next start
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "<menu(x:f )>Quick|[1]A|[2]B".equals(PhotoExitJobsTest.stored("1"));
			}
		}, 5000));
		Harness.key(9);
		assertTrue(Harness.sent("f 2", 5000));
		GameView.outgoing.removeAllElements();
		Harness.key(8);
		assertNotNull(menu("1"));
		assertFalse(Harness.sent("cache 1", 300));
		// an answer that opens nothing still ends the wait
		ScreenBase.clearScreens();
		GameView.settings.remove("1");
		Harness.key(8);
		assertTrue(Harness.sent("cache 1", 5000));
		Harness.send("<cach?:1:<msg>Auto");
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return GameView.waitTimer == -1;
			}
		}, 3000));
	}

	@Test
	public void noticesSlideThroughThePanelOneAfterAnother() throws Exception {
		Harness.enterMap();
		final Vector shown = messages();
		Harness.pause(1000); // the map has faded in
		Bitmap before = Harness.shot("notice-none");
		Harness.send("<msg>First notice", "<msg>Second notice");
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shown.size() == 2;
			}
		}, 5000));
		Harness.pause(800);
		assertTrue(changed(before, Harness.shot("notice"), MapScene.panelRect) > 0.02);
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shown.size() == 1;
			}
		}, 6000));
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shown.isEmpty();
			}
		}, 6000));
	}

	/** Share of the area's pixels that differ between the two pictures. */
	private static double changed(Bitmap a, Bitmap b, Rect area) {
		int n = 0;
		for (int y = area.top; y < area.bottom; y++) {
			for (int x = area.left; x < area.right; x++) {
				if (a.getPixel(x, y) != b.getPixel(x, y)) {
					n++;
				}
			}
		}
		return n / (double) (area.width() * area.height());
	}

	private static Vector messages() throws Exception {
		java.lang.reflect.Field f = GameMessageScreen.class.getDeclaredField("messages");
		f.setAccessible(true);
		return ((MessagePopup) f.get(GameView.stage)).messages;
	}
}
