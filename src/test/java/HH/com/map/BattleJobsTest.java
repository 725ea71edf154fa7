package HH.com.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import HH.com.main.ChannelChatPanel;
import HH.com.main.GameView;
import HH.com.main.Harness;
import HH.com.main.MenuEntry;
import HH.com.main.MenuView;
import HH.com.main.ScreenBase;

/** The battle, the equipment screen and the pet and mount cards, played from the map. */
@RunWith(RobolectricTestRunner.class)
public class BattleJobsTest {
	private static final int BLACK = 0xff000000;

	/** From the map into a battle of the hero (npc 1, left) and a wolf (npc 5, right). */
	private static void fight(String... more) throws Exception {
		Harness.enterMap();
		GameView.paused = false;
		Harness.send("<r>combat 1");
		assertNotNull(scene(BattleScreen.class));
		Harness.send("<r>person 0,0, Hero,1,4007,1,100,100,0,3,10", "<r>person 1,1, :Wolf,1,5001,5,100,60,0,18,10");
		Harness.send((Object[]) more);
		Harness.send("<r>fight");
		afterWipe();
	}

	/** Waits for the wipe to end and the battle to be drawn again. */
	private static void afterWipe() throws Exception {
		Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !GameView.instance.overlay.visible && GameView.pendingLines.isEmpty();
			}
		}, 8000);
		Harness.pause(300);
	}

	private static <T> T scene(final Class<T> type) throws Exception {
		Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return type.isInstance(GameView.activeScene);
			}
		}, 5000);
		return type.isInstance(GameView.activeScene) ? type.cast(GameView.activeScene) : null;
	}

	private static int count(String command) {
		int n = 0;
		for (Object o : GameView.outgoing.toArray()) {
			n += command.equals(o) ? 1 : 0;
		}
		return n;
	}

	/** Share of the area's pixels that differ between two pictures. */
	private static double changed(Bitmap a, Bitmap b, Rect area) {
		int n = 0;
		for (int y = area.top; y < area.bottom; y++) {
			for (int x = area.left; x < area.right; x++) {
				n += a.getPixel(x, y) != b.getPixel(x, y) ? 1 : 0;
			}
		}
		return n / (double) (area.width() * area.height());
	}

	@Test
	public void fightWatchAndLeave() throws Exception {
		Harness.enterMap();
		Harness.send("<r>combat 1");
		assertNotNull(scene(BattleScreen.class));
		int wipe = GameView.instance.overlay.mode;
		assertTrue(GameView.instance.overlay.visible && wipe >= 2 && wipe <= 4);
		Harness.send("<r>person 0,0, Hero,1,4007,1,100,100,0,3,10", "<r>person 1,1, :Wolf,1,5001,5,100,60,0,18,10",
				"<r>act0,0,5,-30,,,,,", "<r>act8,0,<msg>Round over", "<r>quake 0,3", "<r>emotion 5,30,Grr!", "<r>effect 5,1", "<r>endfight", "<r>act9,5");
		assertTrue(Harness.sent("eft ", 8000));
		afterWipe();
		assertTrue(GameView.pendingLines.isEmpty());
		Bitmap shot = Harness.shot("battle");
		assertTrue(Harness.drawnShare(shot, new Rect(40, 150, 90, 220), BLACK) > 0.1);
		assertTrue(Harness.drawnShare(shot, new Rect(250, 150, 300, 220), BLACK) > 0.1);
		// a quake shakes the screen; key 1 asks for the battle's first cached script
		Harness.send("<r>quake 0,30");
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return GameView.shakeX != 0 || GameView.shakeY != 0;
			}
		}, 5000));
		Harness.key(8);
		assertTrue(Harness.sent("cache f1", 5000));
		// the wolf moves out, and all come back: the wolf is home again
		final BattleScreen battle = scene(BattleScreen.class);
		final Field acts = BattleScreen.class.getDeclaredField("pendingActions");
		acts.setAccessible(true);
		Method unit = BattleScreen.class.getDeclaredMethod("findUnitById", int.class);
		unit.setAccessible(true);
		final Actor wolf = (Actor) unit.invoke(null, 5);
		Harness.send("<r>actx,0,5,10,5,4,3", "<r>actr,10,,30");
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return wolf.tileX != wolf.targetX;
			}
		}, 5000));
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((Vector) acts.get(battle)).isEmpty();
			}
		}, 8000));
		assertEquals(wolf.targetX, wolf.tileX);
		Harness.send("<r>walk 1");
		assertNotNull(scene(MapScene.class));
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return GameView.pendingLines.isEmpty();
			}
		}, 5000));
		// the round's notice was a notice, not a box
		assertTrue(ScreenBase.isEmpty());
	}

	@Test
	public void fightChooseActions() throws Exception {
		fight("<r>skill <menu(x:skill )>技能|[1]火球\u0018sCCA|[2]复活\u0018sBCB", "<r>item <menu(x:use )>物品|[7]药水");
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Harness.drawnShare(Harness.shot("battle-menu"), new Rect(65, 320, 255, 395), BLACK) > 0.5;
			}
		}, 5000));
		// attack, then the target the cursor starts on
		Harness.key(23);
		Harness.key(23);
		assertTrue(Harness.sent("attack 5", 5000));
		// a tap moves to the skill button, a second opens the skill menu; its skill asks for a target
		Harness.send("<r>fight");
		Harness.tap(115, 350);
		Harness.tap(115, 350);
		assertNotNull(Harness.top(MenuView.class, 5000));
		Harness.key(23);
		Harness.key(23);
		assertTrue(Harness.sent("skill 1 5", 5000));
		// a skill with no one to take it shows a box and leaves no target to choose after a defend
		Harness.send("<r>fight");
		Harness.tap(115, 350);
		Harness.tap(115, 350);
		assertNotNull(Harness.top(MenuView.class, 5000));
		Harness.key(9);
		assertNotNull(Harness.top(MenuEntry.class, 5000));
		Harness.key(23);
		Harness.pause(300);
		Harness.tap(190, 350);
		Harness.tap(190, 350);
		assertTrue(Harness.sent("recovery", 5000));
		Harness.key(23);
		Harness.pause(300);
		assertEquals("recovery", GameView.outgoing.lastElement());
		// item by keys
		Harness.send("<r>fight");
		Harness.pause(300);
		Harness.key(20);
		Harness.key(20);
		Harness.key(23);
		assertNotNull(Harness.top(MenuView.class, 5000));
		Harness.key(23);
		assertTrue(Harness.sent("use 7", 5000));
		// the auto button
		Harness.tap(160, 45);
		assertTrue(Harness.sent("f9", 5000));
		assertTrue(GameView.paused);
		Harness.pause(600);
		Bitmap shot = Harness.shot("battle-auto");
		assertTrue(Harness.drawnShare(shot, MapScene.panelRect, BLACK) > 0.02);
		GameView.paused = false;
		// next round: the flee button
		Harness.send("<r>fight");
		Harness.tap(235, 350);
		Harness.tap(235, 350);
		assertTrue(Harness.sent("escape", 5000));
		// the server asks for a target with a code alone: the wolf is marked
		Method unit = BattleScreen.class.getDeclaredMethod("findUnitById", int.class);
		unit.setAccessible(true);
		final Actor wolf = (Actor) unit.invoke(null, 5);
		Harness.send("<r>selectCCA");
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return wolf.blocked;
			}
		}, 5000));
	}

	@Test
	public void petActsAfterTheHero() throws Exception {
		// this pet has no skills, whatever the last one had
		fight("<r>ownpet1", "<r>pets <menu(x:petskill )>Pet skills|[3]Bite\u0018sCCA", "<r>pets", "<r>peti <menu(x:petuse )>Pet items|[9]Meat");
		Harness.key(23);
		Harness.key(23);
		assertTrue(Harness.sent("attack 5", 5000));
		Harness.tap(115, 350);
		Harness.tap(115, 350);
		assertNotNull(Harness.top(MenuEntry.class, 5000));
		Harness.key(23);
		// the pet's menu follows: its attack, and the wolf tapped as the target
		Harness.tap(80, 350);
		Harness.tap(275, 200);
		assertTrue(Harness.sent("peta 5", 5000));
		// next round: the pet's flee after the hero's defend
		Harness.send("<r>fight");
		Harness.tap(190, 350);
		Harness.tap(190, 350);
		assertTrue(Harness.sent("recovery", 5000));
		Harness.tap(225, 350);
		Harness.tap(225, 350);
		assertTrue(Harness.sent("pete", 5000));
		// next round: back from the target of the pet's skill brings its menu again
		Harness.send("<r>pets <menu(x:petskill )>Pet skills|[3]Bite\u0018sCCA", "<r>fight");
		Harness.tap(190, 350);
		Harness.tap(190, 350);
		Harness.tap(115, 350);
		Harness.tap(115, 350);
		assertNotNull(Harness.top(MenuView.class, 5000));
		Harness.key(23);
		Harness.key(4);
		Harness.tap(80, 350);
		Harness.tap(275, 200);
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return count("peta 5") == 2;
			}
		}, 5000));
		// next round: the pet's own items
		Harness.send("<r>fight");
		Harness.tap(190, 350);
		Harness.tap(190, 350);
		Harness.key(20);
		Harness.key(20);
		Harness.key(23);
		assertNotNull(Harness.top(MenuView.class, 5000));
		Harness.key(23);
		assertTrue(Harness.sent("petuse 9", 5000));
	}

	@Test
	public void theTextOfAnActOnTheRightEndsTenPixelsFromTheEdge() throws Exception {
		fight();
		BattleScreen battle = scene(BattleScreen.class);
		ItemData act = new ItemData();
		act.name = "Bite";
		Method add = BattleScreen.class.getDeclaredMethod("addTextEffect", Actor.class, ItemData.class);
		add.setAccessible(true);
		Method unit = BattleScreen.class.getDeclaredMethod("findUnitById", int.class);
		unit.setAccessible(true);
		add.invoke(battle, unit.invoke(null, 5), act);
		Field f = BattleScreen.class.getDeclaredField("effects");
		f.setAccessible(true);
		Effect text = (Effect) ((Vector) f.get(battle)).lastElement();
		assertTrue(text.label.width > 0);
		assertEquals(GameView.screenWidth - 10, text.x + text.label.width);
	}

	@Test
	public void openScreensAndQueuedBoxesGiveWayToTheBattle() throws Exception {
		Harness.enterMap();
		Harness.send("<r>equip 11|4007|10,20|0|铁剑|0", "<pmg>A");
		Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ScreenBase.screens.size() == 2;
			}
		}, 5000);
		// and a quake that the last fight left shaking the screen
		GameView.shakeFrames = 300;
		Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return GameView.shakeX != 0 || GameView.shakeY != 0;
			}
		}, 5000);
		Harness.send("<r>combat 1", "<pmg>B");
		assertNotNull(scene(BattleScreen.class));
		Harness.pause(300);
		assertTrue(ScreenBase.isEmpty());
		assertTrue(GameView.canvas.getMatrix().isIdentity());
	}

	@Test
	public void equipmentScreen() throws Exception {
		Harness.enterMap();
		Harness.send("<r>equip 11,12,-1|4007|10,20,+5,-3|1|铁剑|0");
		assertNotNull(Harness.top(EquipTryOnScreen.class, 5000));
		Harness.pause(300);
		Bitmap shot = Harness.shot("equip");
		assertTrue(Harness.drawnShare(shot, new Rect(54, 92, 265, 387), BLACK) > 0.9);
		// the item's name on the title plate
		assertTrue(Harness.drawnShare(shot, new Rect(140, 95, 182, 112), shot.getPixel(100, 103)) > 0.2);
		// the first slot, then the portrait by keys, then the back button
		Harness.tap(70, 130);
		assertTrue(Harness.sent("equipimage 0", 5000));
		Harness.key(20);
		Harness.pause(300);
		// the portrait's gold frame shows, and the picture within it
		int frame = Harness.shot("equip-portrait").getPixel(88, 180);
		assertTrue(Integer.toHexString(frame), Color.red(frame) > 0x80 && Color.blue(frame) < 0x40);
		Harness.key(23);
		assertTrue(Harness.sent("equipimage 10001", 5000));
		Harness.tap(220, 365);
		assertTrue(Harness.sent("equipimage ?", 5000));
		assertTrue(ScreenBase.isEmpty());
		// trying on: the OK button accepts
		Harness.send("<r>fitrom 30|4007|10,20|0|布衣|0");
		assertNotNull(Harness.top(EquipTryOnScreen.class, 5000));
		Harness.tap(75, 365);
		assertTrue(Harness.sent("equipimage ok", 5000));
		assertTrue(ScreenBase.isEmpty());
	}

	@Test
	public void petCardPages() throws Exception {
		Harness.enterMap();
		String card = "<card(c:[petcmd mount 3]骑乘|[]返回)(title:坐骑)>{B基本\035形象:4007\035等级:5\035生命:80/100"
				+ "\035法力:30/60\035体力:N\034M属性\035攻击:12\035防御:8\035速度:5}B基本+M属性\036M属性+";
		Harness.send(card);
		assertNotNull(Harness.top(PetCommandPanel.class, 5000));
		Harness.pause(300);
		Rect portrait = new Rect(60, 95, 260, 200);
		Bitmap first = Harness.shot("card");
		Harness.key(22);
		assertEquals(1, count("petcmd mount 3"));
		Bitmap second = Harness.shot("card-2");
		// the second page has no portrait
		assertTrue(changed(first, second, portrait) > 0.05);
		// the first page's bars leave the paint filling, so the rows are filled frames
		assertTrue(Harness.drawnShare(second, new Rect(140, 192, 200, 204), 0xff040404) < 0.01);
		// the first row's value is drawn in its box
		assertTrue(Harness.drawnShare(second, new Rect(200, 172, 244, 184), second.getPixel(150, 178)) > 0.1);
		// back by key sends nothing; the left button turns and sends again, the right one closes
		Harness.key(21);
		Harness.tap(70, 380);
		assertEquals(2, count("petcmd mount 3"));
		Harness.tap(220, 380);
		assertTrue(ScreenBase.isEmpty());
		// the back key closes it, and the map below does not take it as its own back
		Harness.send(card);
		assertNotNull(Harness.top(PetCommandPanel.class, 5000));
		Harness.key(4);
		assertTrue(ScreenBase.isEmpty());
		assertEquals(0, count("quit"));
		// after the chat, opened and closed, the card draws its labels as before
		GameView.settings.remove("channelopen");
		Harness.send("<chs>互动,0|世界,1|系统,2");
		Harness.pause(300);
		Harness.tap(20, 394);
		assertNotNull(Harness.top(ChannelChatPanel.class, 5000));
		Harness.pause(300);
		Harness.tap(290, 25);
		Harness.send(card);
		assertNotNull(Harness.top(PetCommandPanel.class, 5000));
		Harness.pause(300);
		// the second row's label is drawn whole, from its left edge
		assertTrue(Harness.drawnShare(Harness.shot("card-after-chat"), new Rect(90, 282, 104, 298), 0xff1d2436) > 0.1);
		Harness.key(4);
		// without a title the rows start inside the panel, and a long value is cut at its cell
		Harness.send("<card(c:[]下页|[]返回)>{M属性\035攻击:12\035防御:很长很长很长很长的数值内容\035速度:5}M属性+\036M属性+");
		assertNotNull(Harness.top(PetCommandPanel.class, 5000));
		Harness.pause(300);
		Bitmap untitled = Harness.shot("card-untitled");
		assertTrue(Harness.drawnShare(untitled, new Rect(60, 20, 260, 80), 0xff000000) < 0.01);
		assertTrue(Harness.drawnShare(untitled, new Rect(272, 100, 320, 200), 0xff000000) < 0.01);
		// a card whose one page names one category, without a '+', opens; with no commands, a page
		// turn by key or by the left button's place asks with "?"
		Harness.key(4);
		Harness.send("<card(title:坐骑)>{M属性\035攻击:12\035防御:8}M属性");
		assertNotNull(Harness.top(PetCommandPanel.class, 5000));
		Harness.key(22);
		Harness.tap(70, 380);
		assertEquals(2, count("?"));
	}
}
