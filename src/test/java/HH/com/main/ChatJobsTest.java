package HH.com.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import HH.com.map.BattleScreen;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat channels, switching them, the Android input form and its emoticons. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	private static final int BLACK = 0xff000000;

	/** The map with the channel list of the login's "#chs" and the chat panel opened by the HUD button. */
	private static ChannelChatPanel openChat(Object... chat) throws Exception {
		dropForm();
		Harness.enterMap();
		GameView.settings.remove("channelopen");
		Harness.send("<chs>互动,0|世界,1|系统,2");
		Harness.send(chat);
		Harness.pause(300);
		Harness.tap(20, 480 - 71 - 15);
		ChannelChatPanel panel = Harness.top(ChannelChatPanel.class, 5000);
		Harness.pause(300);
		return panel;
	}

	/** A known state without an input form left open. */
	private static void reset() throws Exception {
		Harness.reset();
		dropForm();
	}

	private static void dropForm() {
		if (AppHost.chatPanel != null) {
			AppHost.chatLayout.removeAllViews();
			AppHost.rootLayout.removeView(AppHost.chatLayout);
			AppHost.chatPanel = null;
		}
	}

	/** Waits for the input form's fields. */
	private static List<View> fields() throws Exception {
		Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.chatPanel != null && !Harness.views(EditText.class).isEmpty();
			}
		}, 5000);
		return Harness.views(EditText.class);
	}

	/** The server's reply to 物品: the form shows again with the goods. */
	private static void attachGoods() throws Exception {
		Harness.send("<chatgoods>铁剑|77|装备铁剑");
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.chatLayout.getVisibility() == View.VISIBLE;
			}
		}, 5000));
	}

	private static boolean formGone() throws Exception {
		return Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.chatPanel == null && Harness.views(EditText.class).isEmpty();
			}
		}, 5000);
	}

	@Test
	public void chatChannelsReadScrollAndActOnSender() throws Exception {
		Object[] lines = new Object[32];
		for (int i = 0; i < 30; i++) {
			lines[i] = "<chat(chnl:1)(name:p" + i + ")>line " + i;
		}
		lines[30] = "<chat(chnl:2)>notice";
		lines[31] = "<chat(chnl:1)(name:Tom)(goodsid:装备铁剑|77)>look";
		assertNotNull(openChat(lines));
		assertTrue(Harness.drawnShare(Harness.shot("chat"), new Rect(15, 60, 305, 400), BLACK) > 0.1);
		// the newest line is highlighted: the 互动 button's menu acts on Tom and his sword
		Harness.tap(50, 424);
		assertNotNull(Harness.top(MenuView.class, 5000));
		Harness.key(13); // 6: 查看装备铁剑
		assertTrue(Harness.sent("chatgoods check 77", 5000));
		Harness.tap(50, 424);
		Harness.key(14); // 7: 试穿装备铁剑
		assertTrue(Harness.sent("chatgoods tryon 77", 5000));
		// a tap on the top row highlights it, a second opens its menu; 3 is 查看资料
		Harness.tap(100, 66);
		Harness.tap(100, 66);
		Harness.key(10);
		String top = (String) GameView.outgoing.lastElement();
		assertTrue(top, top.startsWith("chatfb 2 p"));
		// a swipe down shows the line before it at the top; taps above the first row pick it too
		Harness.drag(150, 100, 150, 300);
		Harness.tap(100, 52);
		Harness.tap(100, 52);
		Harness.key(10);
		assertEquals("chatfb 2 p" + (Integer.parseInt(top.substring(10)) - 1), GameView.outgoing.lastElement());
		// 跟他私聊 opens the form that sends to him
		Harness.tap(100, 66);
		Harness.key(9);
		assertEquals(1, fields().size());
		Harness.step("type 0 hello");
		Harness.step("click 确定");
		assertTrue(formGone());
		assertTrue(Harness.sent("chatfb 1 p" + (Integer.parseInt(top.substring(10)) - 1) + " hello", 5000));
		// 参与聊天 asks for the channel's form by its id
		Harness.tap(270, 424);
		assertTrue(Harness.sent("cache 0", 5000));
		Harness.send("<cache:0:<input(@)(x:chat 0 )>说：");
		assertEquals(1, fields().size());
		Harness.step("click 返回");
		assertTrue(formGone());
		assertEquals("chat 0 ", GameView.outgoing.lastElement());
		// a tap at the end of the bar springing back from a swipe past it picks the last, 系统 (the
		// swipe goes to the gesture callback: Harness.drag waits three frames, past the bounce)
		final int frame = GameView.frameNumber;
		long t = SystemClock.uptimeMillis();
		GameView.instance.onScroll(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 454, 0),
				MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 454, 0), 150, 0);
		Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return GameView.frameNumber > frame;
			}
		}, 5000);
		Harness.pause(20);
		Harness.tap(290, 454);
		assertTrue(Harness.drawnShare(Harness.shot("bounce"), new Rect(15, 100, 305, 390), BLACK) < 0.01);
		// the 系统 cell of the channel bar shows that channel's one line
		Harness.tap(248, 454);
		assertTrue(Harness.drawnShare(Harness.shot("system"), new Rect(15, 100, 305, 390), BLACK) < 0.01);
		// the close icon goes back to the map
		Harness.tap(280, 25);
		assertTrue(ScreenBase.isEmpty());
	}

	@Test
	public void aLongLineWrapsWithinTheList() throws Exception {
		assertNotNull(openChat("<chat(chnl:1)(name:Tom)>Tom sells a sword, a very long line of text that must wrap over more than one row in the chat list here"));
		// no row runs past the highlight's right end into the list's edge, where it is cut
		assertTrue(Harness.drawnShare(Harness.shot("chat-long"), new Rect(305, 58, 308, 110), BLACK) < 0.01);
	}

	@Test
	public void lineOfTheFirstChannelIsListedOnce() throws Exception {
		assertNotNull(openChat("<chat(chnl:0)(name:Ann)>hi"));
		// a second row would be highlighted and a tap on it would open its menu at once; the
		// first row starts 10 px into the message area, at y 58
		float h = RichTextLine.parseLines("hi", 2, 300, 16).getTotalHeight();
		Harness.tap(100, (int) (58 + h * 1.5f));
		assertNull(Harness.top(MenuView.class, 1000));
	}

	@Test
	public void switchChannelIsSentAndSaved() throws Exception {
		assertNotNull(openChat());
		Harness.tap(50, 424);
		assertNotNull(Harness.top(MenuView.class, 5000));
		Harness.key(9); // 2: 设定频道
		Harness.pause(500);
		Harness.key(8); // 1: 修改世界<接收中>
		assertTrue(Harness.sent("channelswitch 101", 5000));
		assertEquals("101", GameView.settings.get("channelopen"));
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "101".equals(PhotoExitJobsTest.stored("channelopen"));
			}
		}, 5000));
		// the notice box says 世界 is filtered; once it is closed, lines of 世界 are no longer listed
		MenuEntry box = Harness.top(MenuEntry.class, 5000);
		assertTrue(box.lines[0].encoded.contains("过滤"));
		Harness.key(23);
		Harness.send("<chat(chnl:1)(name:Ann)>hello");
		assertNotNull(Harness.top(ChannelChatPanel.class, 5000));
		Harness.pause(300);
		assertTrue(Harness.drawnShare(Harness.shot("filtered"), new Rect(15, 60, 305, 390), BLACK) < 0.01);
		// a state stored when 互动 was the only channel takes the later ones as on
		GameView.settings.put("channelopen", "1");
		Harness.send("<chs>互动,0|世界,1|系统,2", "<chat(chnl:1)(name:Ann)>hello", "channelsSet");
		assertNotNull(Harness.top(MenuView.class, 5000));
		Harness.key(8);
		assertTrue(Harness.sent("channelswitch 101", 5000));
	}

	@Test
	public void aBoxOverTheChatThatAFightDropsLetsTheNextBoxShow() throws Exception {
		assertNotNull(openChat());
		Harness.send("<pmg>A");
		assertNotNull(Harness.top(MenuEntry.class, 5000));
		Harness.send("<r>combat 1");
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return GameView.activeScene instanceof BattleScreen && ScreenBase.screens.size() == 1;
			}
		}, 5000));
		Harness.send("<pmg>B");
		assertNotNull(Harness.top(MenuEntry.class, 5000));
	}

	@Test
	public void inputFormSendsFieldsAndBack() throws Exception {
		reset();
		Harness.send("<input2(num)(x:reg )(4-1)>数量\u001e名字\u001dBob");
		List<View> f = fields();
		assertEquals(2, f.size());
		// each field has its label above it
		ViewGroup form = (ViewGroup) f.get(0).getParent();
		assertEquals("数量", ((TextView) form.getChildAt(0)).getText().toString());
		assertEquals("名字", ((TextView) form.getChildAt(2)).getText().toString());
		assertEquals(2, ((EditText) f.get(0)).getInputType());
		assertEquals("Bob", ((EditText) f.get(1)).getText().toString());
		Harness.shot("form");
		// a number field that does not start with a digit sends nothing and the form comes again
		Harness.step("type 0 a");
		Harness.step("click 确定");
		assertFalse(Harness.sent("reg", 1000));
		assertEquals("", ((EditText) fields().get(0)).getText().toString());
		Harness.step("type 0 3");
		Harness.step("type 1 Robert");
		Harness.step("click 确定");
		assertTrue(formGone());
		assertTrue(Harness.sent("reg 3\u001eRobe", 5000));
		// a box form: the prompt before \u001d, the preset text after it; back sends the code and "back"
		Harness.send("<input(box)(phone)(x:tel )>请输入号码：\u001d139");
		f = fields();
		assertEquals("请输入号码：", ((TextView) ((ViewGroup) f.get(0).getParent()).getChildAt(0)).getText().toString());
		assertEquals(3, ((EditText) f.get(0)).getInputType());
		assertEquals("139", ((EditText) f.get(0)).getText().toString());
		Harness.key(4);
		assertTrue(formGone());
		assertTrue(Harness.sent("tel \u001dback", 5000));
	}

	@Test
	public void formAttachesAnItemFromTheServer() throws Exception {
		reset();
		// a box form, as the private message: the goods go to the field it shows
		Harness.send("<input(box)(@)(x:chat )>说：\u001d");
		fields();
		Harness.step("click 物品");
		assertTrue(Harness.sent("chatgoods 物品", 5000));
		assertEquals(View.INVISIBLE, AppHost.chatLayout.getVisibility());
		attachGoods();
		assertEquals("铁剑", ((EditText) fields().get(0)).getText().toString());
		Harness.step("click 确定");
		assertTrue(Harness.sent("chat 铁剑{goods}装备铁剑|77", 5000));
		// goods attached in a form left by back (with no code, so nothing is sent) stay out of the next
		Harness.send("<input(box)(@)>说：\u001d");
		fields();
		Harness.step("click 物品");
		attachGoods();
		Harness.step("click 返回");
		assertTrue(formGone());
		GameView.outgoing.removeAllElements();
		Harness.send("<input(box)(@)(x:chat )>说：\u001d");
		fields();
		Harness.step("type 0 铁剑");
		Harness.step("click 确定");
		assertTrue(Harness.sent("chat 铁剑", 5000));
		assertFalse(Harness.sent("{goods}", 0));
	}

	@Test
	public void emoticonIsInsertedAndSent() throws Exception {
		reset();
		Harness.send("<input(box)(@)(x:chat )>说：\u001d");
		fields();
		Harness.step("click 表情");
		List<View> panels = Harness.views(EmojiPanel.class);
		assertEquals(1, panels.size());
		assertTrue(Harness.drawnShare(Harness.shot("emoticons"), new Rect(78, 289, 96, 307), 0xffffffff) > 0.3);
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 39, 39, 0);
		panels.get(0).dispatchTouchEvent(down);
		Harness.pause(300);
		EditText field = (EditText) fields().get(0);
		assertEquals("{:-)}", field.getText().toString());
		// attached goods keep the emoticon's picture
		Harness.step("click 物品");
		attachGoods();
		assertEquals(1, ((Spanned) field.getText()).getSpans(0, 5, ImageSpan.class).length);
		Harness.step("click 确定");
		assertTrue(Harness.sent("chat {:-)}铁剑{goods}装备铁剑|77", 5000));
	}
}
