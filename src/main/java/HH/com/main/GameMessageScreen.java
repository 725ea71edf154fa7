package HH.com.main;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Message;

import java.util.Vector;

import HH.com.map.MapScene;
import HH.com.map.MapScreen;
import HH.com.map.PetCommandPanel;
import HH.com.map.LuckyScreen;
import HH.com.map.SellMenu;
import HH.com.net.NetworkProbe;
import HH.com.ui.BasePage;
import HH.com.ui.ButtonGridPage;
import HH.com.ui.CheckBoxPage;
import HH.com.ui.DetailListPage;
import HH.com.ui.EquipLabelPage;
import HH.com.ui.EquipPage;
import HH.com.ui.GridPage;
import HH.com.ui.ImgButtonPage;
import HH.com.ui.InfoPage;
import HH.com.ui.InputPage;
import HH.com.ui.ListPage;
import HH.com.ui.MessagePage;
import HH.com.ui.PagedListDialog;
import HH.com.ui.PagedListPage;
import HH.com.ui.PropertyListDialog;
import HH.com.util.Tokenizer;

/**
 * The stage: drives the screen stack over the active scene and handles the server lines that no
 * scene takes. It opens message boxes, menus, forms, pages and the other server-made screens,
 * stores cached values, and switches from the start screen to the map once the game begins.
 */
public final class GameMessageScreen extends ScreenBase {
	/** "<pmg" lines waiting while a stage message box is open. */
	public static Vector pendingList = new Vector();
	/** The command the map's title bar sends after '~'. */
	public static String openMap = "";
	/** The key last asked for with "cache <key>"; its value is shown when it arrives. */
	public static String cacheRequest;
	/** Words of the "<f><word> <data>" lines that open a page, in the order of newPage. */
	private static final String[] PAGES = { "info", "list", "grid", "btngrid", "check", "detail",
			"eqlabel", "equip", "imgbtn", "input", "message", "pagedlg", "paged", "property" };

	public boolean visible, pmgBusy, loggedIn, active, showing, refresh;
	public int state, mode, bottleLevel = -1;
	/** Command, seconds and attempts of the automatic re-login; null turns it off. */
	public String[] reloginParams;
	/** The "<menu" script of MapScreen2's popup. */
	public String popupMenu;
	public ScreenBase holder, activeMenu;
	/** The message box the stage opened last. */
	public MenuEntry box;
	public Renderable mainScreen;
	public Vector items = new Vector();
	public ScriptLog scriptLog = new ScriptLog();
	private final MessagePopup messages = new MessagePopup();
	private ChannelChatPanel chat;
	/** The lines left at the end of the last pass, which the start screen has since seen. */
	private Vector seen = new Vector();

	/** Logs every message box script. */
	public static final class ScriptLog {
		public void record(String script) {
			GameView.logMessage(script);
		}
	}

	/**
	 * Index of the '>' that closes the leading "<tag(option)...>", skipping any '>' inside the
	 * options' brackets; -1 when there is none.
	 */
	public static int findTagEnd(String line) {
		int depth = 0;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == '>' && depth <= 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Splits two "[cmd]label" texts into {cmd1, label1, cmd2, label2}. A null or empty text gives
	 * null for both; a text without '[' is all label with the command "".
	 */
	public static String[] splitBracketed(String first, String second) {
		String[] result = new String[4];
		String[] texts = { first, second };
		for (int i = 0; i < 2; i++) {
			String text = texts[i];
			if (text != null && text.length() > 0) {
				int end = text.indexOf(']');
				if (text.charAt(0) == '[' && end > 0) {
					String cmd = text.substring(1, end);
					result[i * 2] = cmd.length() == 0 ? "" : cmd;
					result[i * 2 + 1] = text.substring(end + 1);
				} else {
					result[i * 2] = "";
					result[i * 2 + 1] = text;
				}
			}
		}
		return result;
	}

	/** Fetches the server and line list again; its lines come back through gameCallback. */
	public static void requestClientUa(String arg) {
		NetworkProbe.requestList(GameView.settingValue == 1 ? 0 : 1);
	}

	/** Queues each line of a fetched page as if the server had sent it. */
	public static void gameCallback(String text) {
		String[] lines = Tokenizer.split(text, "\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() > 0) {
				GameView.pendingLines.addElement(line);
			}
		}
	}

	@Override
	public void reset() {
		ScreenBase.handleTopInput();
	}

	@Override
	public void tick() {
		ScreenBase.updateTop();
		if (visible && !ScreenBase.screens.contains(box)) {
			visible = false;
		}
		// A closed box lets the next waiting one open.
		if (pmgBusy && !visible) {
			pmgBusy = false;
			if (!pendingList.isEmpty()) {
				String next = (String) pendingList.elementAt(0);
				pendingList.removeElementAt(0);
				showMessage(next);
			}
		}
	}

	@Override
	public void render(Canvas canvas, Paint p) {
		ScreenBase.drawScreens(canvas, p);
		if (MapScene.panelRect != null) {
			messages.render(canvas, p);
		}
	}

	/**
	 * Takes the lines the scene left. byte[] frames stay for the scene; so do scene lines once the
	 * game runs. The first of them on the start screen switches to the map and returns -2. On the
	 * start screen a line is taken only once the screen has had its pass at it, as lines may come
	 * in between the two passes.
	 */
	@Override
	public byte parseAll(Vector lines) {
		boolean start = GameView.activeScene instanceof StartScreen;
		int i = 0;
		while (i < lines.size()) {
			Object o = lines.elementAt(i);
			String line = o instanceof String ? (String) o : null;
			// A line the start screen acts on and leaves has had its pass; a second would act again.
			if (start && !seen.contains(o) && !(line != null && actedOn(line))) {
				i++;
			} else if (line == null || line.startsWith("<r>") || line.startsWith("<a>") || line.startsWith("<cid")) {
				if (start) {
					GameView.activeScene = new MapScene();
					StartScreen.clearScreens();
					loggedIn = true;
					active = true;
					return -2;
				}
				i++;
			} else {
				lines.removeElementAt(i);
				parseLine(line);
			}
		}
		seen = (Vector) lines.clone();
		return 0;
	}

	/** Opens a message box at once, or queues it while another is open. */
	public void showMessage(String line) {
		if (pmgBusy) {
			pendingList.addElement(line);
			return;
		}
		MenuEntry entry = new MenuEntry();
		entry.parse(line);
		ScreenBase.push(entry);
		box = entry;
		visible = true;
		pmgBusy = true;
		opened();
	}

	public void showText(String line) {
		showing = true;
		sendLine(line);
	}

	public void sendLine(String line) {
		parseLine(line);
	}

	/** Opens the chat panel once the channel list has come. */
	public void openChat() {
		if (chat != null) {
			mode = 1;
			chat.resetScroll();
			ScreenBase.push(chat);
		}
	}

	@Override
	public byte parseLine(String line) {
		String body = line.substring(findTagEnd(line) + 1);
		if (line.length() == 0 || line.equals("x") || actedOn(line)) {
			// StartScreen has acted on these already.
		} else if (activeMenu != null && activeMenu.parseLine(line) != 0) {
		} else if (holder != null && line.startsWith("map ")) {
			holder.parseLine(line);
		} else if (line.startsWith("<pmg")) {
			showMessage(line);
		} else if (line.startsWith("<menu")) {
			new MenuView().load(line, true);
			opened();
		} else if (line.startsWith("<input")) {
			Message.obtain(AppHost.uiHandler, 0, line).sendToTarget();
			opened();
		} else if (line.startsWith("<msg")) {
			if (MapScene.panelRect != null) {
				messages.parseLine(line);
			}
		} else if (line.startsWith("<f>content ")) {
			if (!ScreenBase.isEmpty() && screens.lastElement() instanceof BasePage) {
				((BasePage) screens.lastElement()).onInit(line);
			}
		} else if (line.startsWith("<f>")) {
			int space = line.indexOf(' ');
			for (int k = 0; space > 0 && k < PAGES.length; k++) {
				if (PAGES[k].equals(line.substring(3, space))) {
					BasePage page = newPage(k);
					page.onInit(line.substring(space + 1));
					ScreenBase.push(page);
					opened();
				}
			}
		} else if (line.startsWith("<cach")) {
			// Stored as NetworkProbe stores them; the list's end marker asks for the server menu.
			int separator = line.indexOf(':', 7);
			if (separator > 0) {
				String key = line.substring(7, separator);
				if ('e' == line.charAt(5)) {
					GameView.settings.put(key, line.substring(separator + 1));
					GameView.instance.startLoader();
				} else {
					GameView.prefs.put(key, line.substring(separator + 1));
				}
				if (key.equals(cacheRequest)) {
					// The answer to the key asked for ends the wait.
					cacheRequest = null;
					GameView.waitTimer = -1;
					GameView.handleCommand("\u001c" + key);
				}
			} else {
				GameView.pendingLines.addElement("<r>finish_getua");
			}
		} else if (line.startsWith("<jump")) {
			GameView.waitTimer = -1;
		} else if (line.startsWith("<quitgame")) {
			new ExitPage();
		} else if (line.startsWith("channelsSet")) {
			ChannelChatPanel.buildChannelMenu();
		} else if (line.startsWith("channelSet")) {
			ChannelChatPanel.toggleChannel(line);
		} else if (line.startsWith("<table")) {
			CellMenu table = new CellMenu();
			if (table.parseConfig(line)) {
				ScreenBase.push(table);
				opened();
			}
		} else if (line.startsWith("<card")) {
			ScreenBase.push(new PetCommandPanel(line));
			opened();
		} else if (line.startsWith("<sell")) {
			SellMenu sell = new SellMenu();
			sell.parseMenu(line);
			activeMenu = sell;
			opened();
		} else if (line.startsWith("<area>")) {
			MapScreen area = new MapScreen();
			if (area.loadMapData(body)) {
				ScreenBase.push(area);
			}
			opened();
		} else if (line.startsWith("<openmap>")) {
			openMap = body;
		} else if (line.startsWith("<chatgoods>")) {
			// The form's fields belong to the UI thread.
			final DialogView form = AppHost.chatPanel;
			if (form != null) {
				GameView.host.runOnUiThread(new Runnable() {
					public void run() {
						form.receiveReply(line);
					}
				});
			}
		} else if (line.startsWith("<chs>")) {
			chat = new ChannelChatPanel();
			chat.setChannelList(body);
			mainScreen = chat;
		} else if (line.startsWith("<chat")) {
			if (chat != null) {
				chat.onChatMessage(line);
			}
		} else if (line.startsWith("<relogin>")) {
			reloginParams = Tokenizer.split(body, ",");
		} else if (line.startsWith("<bottle>")) {
			bottleLevel = Integer.parseInt(body);
		} else if (line.startsWith("<lucky>")) {
			LuckyScreen lucky = new LuckyScreen();
			lucky.label = body;
			lucky.text = RichTextLine.parseLines(body, body.length(), GameView.screenWidth - 40, 16);
			ScreenBase.push(lucky);
			opened();
		} else if (line.startsWith("<photo>")) {
			GameView.host.runOnUiThread(new Runnable() {
				public void run() {
					GameView.host.startActivityForResult(new Intent("android.media.action.IMAGE_CAPTURE"), 0);
				}
			});
		} else if (line.charAt(0) != '<') {
			// Text with no tag is shown in a plain message box.
			showMessage("<pmg>" + line);
		}
		return 1;
	}

	/** Lines the start screen acts on but leaves in the queue. */
	private static boolean actedOn(String line) {
		return line.startsWith("updateLine") || line.startsWith("selectChar");
	}

	/** A reply has opened something: the progress bar stops and input is taken again. */
	private static void opened() {
		GameView.waitTimer = -1;
		GameView.inputLocked = false;
	}

	private static BasePage newPage(int index) {
		switch (index) {
		case 0:
			return new InfoPage();
		case 1:
			return new ListPage();
		case 2:
			return new GridPage();
		case 3:
			return new ButtonGridPage();
		case 4:
			return new CheckBoxPage();
		case 5:
			return new DetailListPage();
		case 6:
			return new EquipLabelPage();
		case 7:
			return new EquipPage();
		case 8:
			return new ImgButtonPage();
		case 9:
			return new InputPage();
		case 10:
			return new MessagePage();
		case 11:
			return new PagedListDialog();
		case 12:
			return new PagedListPage();
		default:
			return new PropertyListDialog();
		}
	}
}
