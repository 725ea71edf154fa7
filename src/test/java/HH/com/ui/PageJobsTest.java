package HH.com.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import HH.com.main.Harness;
import HH.com.widget.Widget;

/**
 * The stage's "<f><word> <data>" lines open the 14 pages: each opens on top, draws the title its
 * data names, and a tap on one of its parts sends what the page sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
	private static final String BOT = "||Bag\u001bbag";

	/** Opens the page from its line on the map and checks its title bar is drawn. */
	private static void open(Class<? extends BasePage> type, int panelY, String line) throws Exception {
		Harness.enterMap();
		Harness.send(line);
		assertNotNull(Harness.top(type, 5000));
		assertTrue(drawn(type.getSimpleName(), new Rect(110, panelY - 15, 210, panelY + 5), 0.5));
	}

	/** Waits until more than the share of the area's pixels are drawn over black. */
	private static boolean drawn(final String name, final Rect area, final double share) throws Exception {
		return Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Harness.drawnShare(Harness.shot(name), area, 0xff000000) > share;
			}
		}, 5000);
	}

	@Test
	public void infoPageAcceptSends() throws Exception {
		open(InfoPage.class, 35, "<f>info p ||closed||Title||Hello text||OK,ok,No,no" + BOT);
		assertTrue(drawn("info-text", new Rect(125, 195, 195, 215), 0.2)); // the body text
		Harness.tap(90, 385);
		assertTrue(Harness.sent("p ok", 5000));
	}

	@Test
	public void listPageAcceptSendsTheRow() throws Exception {
		open(ListPage.class, 35, "<f>list p||closed||||||1||Title||0#Row A#a$1#Row B#b||OK,ok,No,no" + BOT);
		Bitmap rows = Harness.shot("list-rows"); // Row B's text over its row's colour
		assertTrue(Harness.drawnShare(rows, new Rect(14, 97, 60, 115), rows.getPixel(14, 97)) > 0.2);
		Harness.tap(80, 385);
		assertTrue(Harness.sent("p0ok", 5000));
	}

	@Test
	public void gridPageButtonSendsItsKey() throws Exception {
		open(GridPage.class, 35, "<f>grid p||closed||||||Title||Label||0#A#0,1,2,3,4,5,6,7,-1,-1$1#B#1,-1,-1,-1,-1,-1,-1,-1,-1,-1||4007$4008" + BOT);
		Harness.tap(190, 275);
		assertTrue(Harness.sent("p0 k0", 5000));
	}

	@Test
	public void buttonGridPageButtonSendsItsKey() throws Exception {
		Widget.customLabels.put("btn140", "Extra"); // a label past the built-in ones, as the stored ones load
		open(ButtonGridPage.class, 35, "<f>btngrid p||closed||||||Title||0#A#2,140,-1,-1,-1,-1$0#B#2,-1,-1,-1,-1,-1" + BOT);
		Harness.tap(150, 370);
		assertTrue(Harness.sent("p0 k2", 5000));
		Harness.tap(150, 400);
		assertTrue(Harness.sent("p0 k140", 5000));
	}

	@Test
	public void checkBoxPageSendsTheStates() throws Exception {
		open(CheckBoxPage.class, 35, "<f>check p||closed||1||Title||A#0$B#1");
		Harness.tap(150, 70); // ticks A
		assertTrue(drawn("check-ticked", new Rect(288, 61, 300, 73), 0.9)); // its box fills
		Harness.tap(80, 370);
		assertTrue(Harness.sent("p11", 5000));
	}

	@Test
	public void detailListPageAsksForTheRowAndItsReplyEnablesTheButtons() throws Exception {
		open(DetailListPage.class, 35, "<f>detail p||closed||||||||Title||Heading||0#A#a$0#B#b" + BOT);
		Harness.tap(150, 90);
		assertTrue(Harness.sent("p0", 5000));
		Harness.send("<f>content p,0,Head$Sword,Use\u001euse|Drop\u001edrop,Sell\u001esell");
		Harness.pause(300);
		Harness.tap(40, 400);
		assertTrue(Harness.sent("p0use", 5000));
		Bitmap titled = Harness.shot("detail-titled");
		// the next row's text has no heading, and its title bar goes
		Harness.tap(150, 120);
		assertTrue(Harness.sent("p1", 5000));
		// row 0's reply again, late: row 1's buttons stay off until its own reply
		Harness.send("<f>content p,0,Head$Sword,Use\u001euse|Drop\u001edrop,Sell\u001esell");
		Harness.pause(300);
		Harness.tap(40, 400);
		assertFalse(Harness.sent("p1use", 500));
		Harness.send("<f>content p,1,Shield,Use\u001euse|Drop\u001edrop,Sell\u001esell");
		Harness.pause(300);
		assertTrue(Harness.shot("detail-untitled").getPixel(20, 245) != titled.getPixel(20, 245));
	}

	@Test
	public void equipLabelPageAcceptSends() throws Exception {
		open(EquipLabelPage.class, 107, "<f>eqlabel p||closed||Label text||1,2,3,4||Title||Acc,acc,Ret,ret" + BOT);
		Harness.tap(100, 365);
		assertTrue(Harness.sent("pacc", 5000));
	}

	@Test
	public void equipPageSlotSendsItsIndex() throws Exception {
		open(EquipPage.class, 35, "<f>equip p||closed||1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16||4007||1,2,3,4||12||Title" + BOT);
		Harness.tap(37, 77);
		assertTrue(Harness.sent("p0", 5000));
	}

	@Test
	public void imgButtonPageCloseSendsTheTag() throws Exception {
		Harness.enterMap();
		Harness.send("<f>info p ||below||Title||Hello text||OK,ok,No,no" + BOT);
		assertNotNull(Harness.top(InfoPage.class, 5000));
		// opened over another page, its close box closes it alone
		Harness.send("<f>imgbtn p||closed||3||4007||1,2,3,4||Title" + BOT);
		assertNotNull(Harness.top(ImgButtonPage.class, 5000));
		Harness.tap(239, 99); // the close box
		assertTrue(Harness.sent("closed", 5000));
		assertNotNull(Harness.top(InfoPage.class, 1000));
		assertFalse(Harness.sent("below", 500));
	}

	@Test
	public void inputPageSendsTheTypedNumber() throws Exception {
		open(InputPage.class, 100, "<f>input p||closed||Title||Label");
		Harness.tap(92, 219); // the key 2
		Harness.tap(90, 300);
		assertTrue(Harness.sent("p2", 5000));
	}

	@Test
	public void messagePageAsksForTheRow() throws Exception {
		open(MessagePage.class, 35, "<f>message p||closed||||||x||0||Title||0#A#a$0#B#b$0#C#c$0#D#d$0#E#e$0#F#f" + BOT);
		// the sixth row's text is kept, as the page's checks allow rows 0 to 5, and row 0 still
		// shows its loading text (whose left end is left of the shorter "Sixth")
		Harness.send("<f>content p,5,Sixth");
		Harness.pause(300);
		assertTrue(drawn("message-kept", new Rect(100, 290, 135, 310), 0.1));
		Harness.tap(150, 70);
		assertTrue(Harness.sent("p0x", 5000));
	}

	@Test
	public void pagedListDialogButtonSends() throws Exception {
		open(PagedListDialog.class, 30, "<f>pagedlg p||closed||||||f||Title||Label||Use,u,Drop,d||0#A#0,1$0#B#1,2" + BOT);
		assertTrue(Harness.sent("p0f", 5000));
		Harness.tap(80, 420);
		assertTrue(Harness.sent("p0u", 5000));
		// row 0's reply after row 1 is picked gives row 1 neither its text nor its buttons
		Harness.tap(150, 115);
		assertTrue(Harness.sent("p1f", 5000));
		Harness.send("<f>content p,0,Zero");
		Harness.pause(300);
		Harness.tap(60, 385);
		assertFalse(Harness.sent("p1 k1", 500));
		Harness.send("<f>content p,1,Line number one\u001aLine number two\u001aLine number three\u001aLine number four\u001aLine number five");
		Harness.pause(300);
		Harness.tap(60, 385);
		assertTrue(Harness.sent("p1 k1", 5000));
		// the five lines are taller than the text's clip above the buttons: a drag up brings the
		// last one in, out of the clip's bottom
		final Rect bottom = new Rect(110, 356, 210, 370);
		Bitmap before = Harness.shot("pagedlg-text");
		assertTrue(Harness.drawnShare(before, bottom, before.getPixel(20, 360)) > 0.05);
		Harness.drag(160, 350, 160, 280);
		assertTrue(Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Bitmap after = Harness.shot("pagedlg-scrolled");
				return Harness.drawnShare(after, bottom, after.getPixel(20, 360)) < 0.01;
			}
		}, 5000));
	}

	@Test
	public void pagedListPageBottomTabSends() throws Exception {
		open(PagedListPage.class, 35, "<f>paged p||closed||Title||4007||T1,T2||0#A#a||0#B#b" + BOT);
		Harness.tap(100, 460);
		assertTrue(Harness.sent("bag", 5000));
	}

	@Test
	public void propertyListDialogButtonSendsItsKey() throws Exception {
		open(PropertyListDialog.class, 35, "<f>property p||closed||Title||0#A#a$0#B#b||4007#4008||1,2,3,4#5,6,7,8||0,1,2" + BOT);
		Harness.tap(50, 410);
		assertTrue(Harness.sent("p0 k0", 5000));
	}
}
