/*
 * Runs the game's start flow as one screen whose behaviour is chosen by the static screenState: 0
 * is the animated title menu, 60 is a choice between two worlds with cycling preview characters,
 * and 80 is a three-slot character picker. Server and menu lines reach parseLine, usually through
 * parseAll; handled lines change screenState, store login and server data in GameView, or queue
 * further lines and commands. On each frame, reset turns taps into selections or synthetic key
 * presses, tick acts on keys and then clears input, and render draws the current state. The
 * constructor fills the static cover and menu bitmaps and clearScreens recycles them, so state 0
 * can only be drawn between those two calls.
 */
package HH.com.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import HH.com.map.Actor;
import HH.com.map.MapScene;
import HH.com.map.TileFrames;
import HH.com.net.NetworkProbe;
import HH.com.util.AssetLoader;
import HH.com.util.ResourceCache;
import HH.com.util.TextRenderer;
import HH.com.util.TouchInput;
import HH.com.util.Tokenizer;

import java.util.Random;
import java.util.Vector;

public final class StartScreen extends ScreenBase {
	private static Bitmap cloudBitmap;
	/**
	 * Title-sequence clock, advanced once per state-0 render: up to 50 shows the logo, 51–99
	 * slides the avatar in, 100–999 plays the avatar animation, and 1001–1049 slides the logo back
	 * in before it returns to 0.
	 */
	private static int tick;
	/**
	 * 0 = title menu, 60 = world choice, 80 = character slots; parseLine, tick and resetSlots
	 * switch between them.
	 */
	static int screenState;
	public static int lineNo;
	public static String serverName;
	public static boolean logonDone;
	private static Bitmap arrowBitmap;
	private static Bitmap freeBitmap;
	private static Bitmap menuBitmap;
	private static Bitmap registBitmap;
	private static Bitmap quickEnterBitmap;
	/**
	 * Highlighted title item, 0..4; key handling wraps it at both ends and taps clamp it to 4.
	 */
	private static int menuIndex;
	private static int itemHeight = 0;
	private static int menuTop = 0;
	private static int menuCenterX = 0;
	/**
	 * Index into the shuffled preview list shown in state 60; slotFrame counts frames played of
	 * that character's first sequence.
	 */
	private static int slotIndex = 0;
	private static int slotFrame = 0;
	private static Bitmap coverBitmap = null;
	/**
	 * 1 or 2, set by the world choice and by selectW/selectM; it is sent as the prefix of the
	 * create command.
	 */
	public static int worldType = 1;
	private Actor avatar;
	private TileFrames avatarAnim;
	private Bitmap itemBitmap;
	private Bitmap bannerBitmap;
	private int itemSpeed;
	private int itemFrame;
	/**
	 * One row of fields per character slot, filled by parseProperties and shown for the selected
	 * slot in state 80.
	 */
	private String[][] menuItems;
	private String newName;
	private String charsetData;
	private boolean hasCreated;
	private int selectedIndex;
	private boolean hasSavedUser;
	private Random random;
	private int scrollX;
	/**
	 * Preview actors shown in the left frame while the left world is selected; reshuffled each
	 * time the cycle reaches the end.
	 */
	private Actor[] startChars = {
			createSprite("", 5001, null), createSprite("", 5002, null),
			createSprite("", 5003, null), createSprite("", 5004, null),
			createSprite("", 5005, null) };
	/**
	 * Preview actors for the right frame, cycled the same way while the right world is selected.
	 */
	private Actor[] lowerChars = {
			createSprite("", 5006, null), createSprite("", 5007, null),
			createSprite("", 5008, null), createSprite("", 5009, null),
			createSprite("", 5010, null) };
	/**
	 * The still partner for each preview: fixedChars[0] sits on the right beside startChars and
	 * fixedChars[1] on the left beside lowerChars.
	 */
	private Actor[] fixedChars = {
			createSprite("", 5012, null), createSprite("", 5011, null) };
	private Actor[] nameChars = {
			createSprite(
					"badwei",
					1,
					new int[] { 1, 0, 2002, 3002, 4002, 5002, 0, 7002, 8002,
							9001, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20 }),
			createSprite(
					"badwei",
					1,
					new int[] { 1, 0, 2001, 3001, 4001, 5001, 0, 7001, 8001,
							9001, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20 }) };
	/**
	 * Position of the 114×29 title strip; bgStep picks its 29-pixel row (-1 hides it) and
	 * bgDirection is true while it moves right.
	 */
	private int bgX;
	private int bgY;
	private int bgStep;
	private boolean bgDirection;
	private int bannerY;
	private int avatarState;
	private int frameCount;
	private Random rng;
	private int animIndex;
	private int animTick;
	private String userName;
	private Actor[] slots;
	private int tappedMenuIndex;
	/**
	 * Cycles 0..7, advancing every third tick; values 0–3 light one section of the world-choice
	 * header and 4–7 light none.
	 */
	private int pageOffset;
	/**
	 * Either 195 (right world shown and chosen) or 0 (left world); used as a horizontal shift into
	 * the photoframe bitmap.
	 */
	private int frameOffset;
	/**
	 * Candidate frame ids for each avatar frameList slot, where frameIds[i] feeds frameList[i +
	 * 1]; filled by drawAvatar.
	 */
	private int[][] frameIds;
	private int panelX;
	private int panelY;
	private boolean useAltAvatar;

	public StartScreen() {
		this.hasSavedUser = false;
		this.random = new Random();
		this.scrollX = 200;
		this.bgX = -114;
		this.bgY = 20;
		this.bgStep = -1;
		this.bgDirection = true;
		this.bannerY = 0;
		this.avatarState = 4;
		this.frameCount = 0;
		this.rng = new Random();
		this.animIndex = 0;
		this.animTick = 0;
		itemHeight = 33;
		// Five 33-pixel items take 165 of the 179 pixels reserved above the bottom edge.
		menuTop = GameView.screenHeight - 179;
		menuCenterX = GameView.screenWidth - 70;
		// userName is still null at this point, so the label is always taken from the version:
		// "3.2.1" gives "3". The version must contain a dot, or substring receives -1 and throws.
		if (this.userName == null) {
			String version = GameView.instance.getVersion(null);
			this.userName = version.substring(0, version.indexOf("."));
		}
		coverBitmap = ResourceCache.loadBitmap("cover");
		menuBitmap = ResourceCache.loadBitmap("coverMenu");
		registBitmap = ResourceCache.loadBitmap("regist");
		quickEnterBitmap = ResourceCache.loadBitmap("quickEnter");
		arrowBitmap = ResourceCache.loadBitmap("");
		freeBitmap = ResourceCache.loadBitmap("cgFree");
		cloudBitmap = ResourceCache.loadBitmap("baiyun");
		String savedUser = (String) GameView.settings.get("");
		if (savedUser != null && savedUser.charAt(0) != '\u001F') {
			this.hasSavedUser = true;
		}
		this.slots = new Actor[3];
		screenState = 0;
		menuIndex = 0;
		this.tappedMenuIndex = 0;
		this.pageOffset = 0;
		this.frameOffset = 195;
		this.frameIds = new int[20][];
		this.panelX = 0;
		this.panelY = 0;
		// Coin flip picking which of the two avatar sets the title loop starts with; render flips
		// it after each loop.
		this.useAltAvatar = Math.abs(this.rng.nextInt()) % 2 == 0;
		GameView.lastServerId = null;
		MapScene.mapBitmap = null;
	}

	/**
	 * Every preview actor comes from here: a talking actor with its text set, its sprite id cut to
	 * a short, and idleTicks 1. frames replaces frameList only when non-null. An npcId outside
	 * 0..4096 keeps its low 12 bits, so -1 becomes 4095 and 5000 becomes 904.
	 */
	private static Actor createSprite(String name, int spriteId, int[] frames) {
		Actor actor = new Actor();
		actor.talking = true;
		actor.setText(name, 1);
		actor.spriteId = (short) spriteId;
		if (frames != null) {
			actor.frameList = frames;
		}
		actor.idleTicks = 1;
		if (actor.npcId < 0 || actor.npcId > 4096) {
			actor.npcId &= 4095;
		}
		return actor;
	}

	/**
	 * Picks entry index from the "|["-separated part after the first '>'. When the first piece
	 * contains ']' every piece is an entry and count must equal the number of pieces; otherwise
	 * the first piece is a header, entries start at position 1 and count must be one less. A count
	 * mismatch returns null.
	 */
	private static String pickField(String line, int index, int count) {
		String result = null;
		String[] parts = Tokenizer.split(
				line.substring(line.indexOf(">") + 1), "|[");
		if (parts[0].indexOf(93) > 0) {
			if (count == parts.length) {
				result = parts[index];
			}
		} else {
			if (count == parts.length - 1) {
				result = parts[index + 1];
			}
		}
		return result;
	}

	/**
	 * Lazily builds the title avatar and its frameIds table for the chosen set, then on every even
	 * tick rerolls each slot that has candidates, and draws the avatar centred on its own width,
	 * offset by x, 145 pixels below y.
	 */
	private void drawAvatar(Canvas canvas, int x, int y, boolean alt) {
		int i = 0;
		if (this.avatar == null) {
			this.avatar = createSprite("", 3, null);
			int[] ids = alt ? new int[] { 1, 0, 2002, 3002, 4002, 5002, 0,
					7002, 8002, 9001, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20 }
					: new int[] { 1, 0, 2001, 3001, 4001, 5001, 0, 7001, 8001,
							9001, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20 };
			if (alt) {
				if (this.avatar != null) {
					this.avatar.frameList = new int[] { 1, 0, 2002, 3002, 4002,
							5002, 0, 7002, 8002, 9001, 0, 0, 0, 0, 0, 0, 0, 0,
							0, 0, 20 };
				}
				this.frameIds[0] = new int[] {};
				this.frameIds[1] = new int[] { 2002 };
				this.frameIds[2] = new int[] { 3002 };
				this.frameIds[3] = new int[] {};
				this.frameIds[4] = new int[] {};
				this.frameIds[5] = new int[] {};
				this.frameIds[6] = new int[] { 7002 };
				this.frameIds[7] = new int[] { 8002 };
				this.frameIds[8] = new int[1];
				this.frameIds[9] = new int[1];
				this.frameIds[10] = new int[1];
				this.frameIds[11] = new int[1];
				this.frameIds[12] = new int[1];
				this.frameIds[13] = new int[1];
				this.frameIds[14] = new int[1];
				this.frameIds[15] = new int[] { 16001, 16002, 16003, 16004,
						16005, 16006, 16007, 16008, 16009 };
				this.frameIds[16] = new int[1];
				this.frameIds[17] = new int[1];
				this.frameIds[18] = new int[1];
				this.frameIds[19] = new int[1];
			} else {
				if (this.avatar != null) {
					this.avatar.frameList = new int[] { 1, 0, 2001, 3001, 4001,
							5001, 0, 7001, 8001, 9001, 0, 0, 0, 0, 0, 0, 0, 0,
							0, 0, 20 };
				}
				this.frameIds[0] = new int[] {};
				this.frameIds[1] = new int[] { 2001 };
				this.frameIds[2] = new int[] { 3001 };
				this.frameIds[3] = new int[] {};
				this.frameIds[4] = new int[] {};
				this.frameIds[5] = new int[] {};
				this.frameIds[6] = new int[] { 7001 };
				this.frameIds[7] = new int[] { 8001 };
				this.frameIds[8] = new int[1];
				this.frameIds[9] = new int[1];
				this.frameIds[10] = new int[1];
				this.frameIds[11] = new int[1];
				this.frameIds[12] = new int[1];
				this.frameIds[13] = new int[1];
				this.frameIds[14] = new int[1];
				this.frameIds[15] = new int[] { 16001, 16002, 16003, 16004,
						16005, 16006, 16007, 16008, 16009 };
				this.frameIds[16] = new int[1];
				this.frameIds[17] = new int[1];
				this.frameIds[18] = new int[1];
				this.frameIds[19] = new int[1];
			}
			// The avatar keeps ids, the array picked above, and the random picks below write into
			// it directly.
			this.avatar.frameList = ids;
			this.avatar.idleTicks = this.avatarState;
		}
		// Every other tick, each equipment slot with pieces gets a random piece from its list
		if (GameView.ticks % 2 == 0) {
			for (; i < this.frameIds.length; i++) {
				if (this.frameIds[i].length == 0)
					continue;
				// Taking the modulo first and then Math.abs keeps pick within the list.
				// One-element lists hold 0, so that slot is set to 0 every time; the nine-id list
				// makes frameList[16] flicker among 16001–16009.
				int pick = Math.abs(this.rng.nextInt() % this.frameIds[i].length);
				this.avatar.frameList[i + 1] = this.frameIds[i][pick];
			}
		}
		this.avatar.drawActor(
				canvas,
				x
						+ (GameView.screenWidth - this.avatar.frameNumber)
						/ 2, y + 145);
		this.frameCount++;
	}

	/**
	 * Draws the logo and its shine centred and shifted by offset, then three 13×13 windows over
	 * one strip. Each window shows frame ticks % 10, staggered by one tick: at ticks 23 the
	 * windows show frames 3, 2 and 1.
	 */
	private static void drawLogo(Canvas canvas, Paint paint, int offset) {
		canvas.save();
		canvas.clipRect(0, 0, GameView.screenWidth, GameView.screenHeight);
		canvas.drawBitmap(ResourceCache.loadBitmap("logoshine"), (GameView.screenWidth - ResourceCache.loadBitmap("logoshine").getWidth()) / 2 + offset, 90.0f, paint);
		canvas.drawBitmap(ResourceCache.loadBitmap("logo1"), ( GameView.screenWidth - ResourceCache.loadBitmap("logo1").getWidth()) / 2 + offset, 10.0f, paint);
		canvas.restore();
		canvas.save();
		canvas.clipRect((GameView.screenWidth - ResourceCache.loadBitmap("").getWidth()) / 2 + 90 + offset, 50, (GameView.screenWidth - ResourceCache.loadBitmap("").getWidth()) / 2 + 90 + offset + 13, 63);
		// Shifting the strip left by frame × 13 puts cell frame inside the clip window.
		canvas.drawBitmap(ResourceCache.loadBitmap(""), (GameView.screenWidth- ResourceCache.loadBitmap("").getWidth()) / 2 + 90 - GameView.ticks % 10 * 13 + offset, 50.0f, paint);
		canvas.restore();
		canvas.save();
		canvas.clipRect((GameView.screenWidth - ResourceCache.loadBitmap("").getWidth()) / 2 + 60 + offset, 60, (GameView.screenWidth - ResourceCache.loadBitmap("").getWidth()) / 2 + 60 + offset + 13, 73);
		canvas.drawBitmap(ResourceCache.loadBitmap(""), (GameView.screenWidth- ResourceCache.loadBitmap("").getWidth()) / 2 + 60 - (GameView.ticks - 1) % 10* 13 + offset, 60.0f, paint);
		canvas.restore();
		canvas.save();
		canvas.clipRect((GameView.screenWidth - ResourceCache.loadBitmap("").getWidth()) / 2 + 40 + offset, 50, (GameView.screenWidth - ResourceCache.loadBitmap("").getWidth()) / 2 + 40 + offset + 13, 63);
		canvas.drawBitmap(ResourceCache.loadBitmap(""),(GameView.screenWidth - ResourceCache.loadBitmap("").getWidth()) / 2 + 40- (GameView.ticks - 2) % 10 * 13 + offset, 50.0f, paint);
		canvas.restore();
	}

	/**
	 * Shows one 190×100 cell of the banner strip: step 3 moves the bitmap 570 pixels left, so
	 * source columns 570–759 fill the window.
	 */
	private void drawScrollBanner(Canvas canvas, Paint paint, int x, int y, int step) {
		if (this.bannerBitmap == null) {
			this.bannerBitmap = ResourceCache.loadBitmap("");
		}
		canvas.save();
		canvas.clipRect(x, y, x + 190, y + 100);
		canvas.drawBitmap(this.bannerBitmap, x - 190 * step, y, paint);
		canvas.restore();
	}

	/**
	 * Swaps each position with a random one chosen by modulo length; a zero-length array is left
	 * as it is.
	 */
	private void shuffle(Actor[] actors) {
		int length = actors.length;
		if (actors != null && length != 0) {
			for (int i = 0; i < length; i++) {
				int pick = Math.abs(random.nextInt() % length);
				Actor temp = actors[i];
				actors[i] = actors[pick];
				actors[pick] = temp;
			}
		}
	}

	// Each digit of text is a weight; returns an index chosen at random by those weights
	private int pickWeightedIndex(String text) {
		if (text != null) {
			int total = 0;
			for (int i = 0; i < text.length(); i++) {
				total += text.charAt(i) - '0';
			}
			// The digits must add up to more than zero, or this modulo throws ArithmeticException.
			// For "132" the total is 6 and pick is 0..5; the running sums 1, 4, 6 map pick 0 to
			// index 0, 1–3 to index 1 and 4–5 to index 2.
			int pick = Math.abs(random.nextInt() % total);
			int sum = 0;
			for (int j = 0; j < text.length(); j++) {
				sum += text.charAt(j) - '0';
				if (sum > pick) {
					return j;
				}
			}
		}
		return 0;
	}

	// Follows the bracketed references in text until a record containing the key's prefix is reached
	private String findRecord(String text, String key) {
		int index = 0;
		// Recursion happens only when the key's first three characters are absent, or appear only
		// at the very start; otherwise text is already the record.
		if (text.indexOf(key.substring(0, 3)) <= 0) {
			Vector vector = new Vector();
			int pos = 0;
			while (true) {
				int start = text.indexOf("", pos);
				if (start < 0) {
					break;
				}
				int end = text.indexOf("]", start);
				if (end < 0) {
					break;
				}
				start++;
				vector.addElement(text.substring(start, end));
				pos = end + 1;
			}
			String[] names = new String[vector.size()];
			vector.copyInto(names);
			// Each collected name is looked up in GameView.settings and searched the same way; the
			// first non-null result replaces text.
			for (; index < names.length; index++) {
				String result = findRecord(
						(String) GameView.settings.get(names[index]),
						key);
				if (result != null) {
					text = result;
					return text;
				}
			}
			return text;
		}
		return text;
	}

	/**
	 * Returns the text between key and the next ')', e.g. "(line:12,3)" with key "(line:" gives
	 * "12,3". It returns null when key is missing or nothing lies between key and ')'.
	 */
	private static String extractBetween(String text, String key) {
		int start = text.indexOf(key);
		int end = text.indexOf(")", start);
		return start >= 0 && end > start + key.length() ? text.substring(
				start + key.length(), end) : null;
	}

	/**
	 * Static so it can run without an instance. It removes the seven cover bitmaps from
	 * ResourceCache, recycles them and clears the fields. The fields must be non-null, so a
	 * StartScreen must have been built first, and state 0 cannot render again until a new one is
	 * built.
	 */
	public static void clearScreens() {
		ResourceCache.bitmaps.remove("cover");
		ResourceCache.bitmaps.remove("coverMenu");
		ResourceCache.bitmaps.remove("regist");
		ResourceCache.bitmaps.remove("quickEnter");
		ResourceCache.bitmaps.remove("");
		ResourceCache.bitmaps.remove("cgFree");
		ResourceCache.bitmaps.remove("baiyun");
		coverBitmap.recycle();
		menuBitmap.recycle();
		registBitmap.recycle();
		quickEnterBitmap.recycle();
		arrowBitmap.recycle();
		freeBitmap.recycle();
		cloudBitmap.recycle();
		coverBitmap = null;
		menuBitmap = null;
		registBitmap = null;
		quickEnterBitmap = null;
		arrowBitmap = null;
		freeBitmap = null;
		cloudBitmap = null;
		System.gc();
	}

	/**
	 * Builds menuItems with one row per "|" entry. Null or empty entries leave their row null and
	 * empty fields leave their cell null, so readers must allow for both.
	 */
	private void parseProperties(String text) {
		String[] entries = Tokenizer.split(text, "|");
		this.menuItems = new String[entries.length][];
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] != null && entries[i].length() != 0) {
				String[] fields = Tokenizer.split(entries[i], "");
				this.menuItems[i] = new String[fields.length];
				for (int j = 0; j < this.menuItems[i].length; j++) {
					if (fields[j] != null && fields[j].length() > 0) {
						this.menuItems[i][j] = fields[j];
					}
				}
			}
		}
	}

	/**
	 * Puts the two fixed characters in slots 0 and 1 with slot 2 empty, reshuffles both preview
	 * lists and switches to the world choice. State 60 rendering then replaces slots 0 and 1 on
	 * every frame.
	 */
	private void resetSlots() {
		this.slots = new Actor[3];
		this.slots[0] = this.fixedChars[0];
		this.slots[1] = this.fixedChars[1];
		this.shuffle(this.startChars);
		this.shuffle(this.lowerChars);
		this.selectedIndex = 0;
		screenState = 60;
	}

	@Override
	public final byte parseLine(String line) {
		int result = 0;
		if (NetworkProbe.running && NetworkProbe.handleMessage(line) > 0) {
			result = 1;
		} else if (line.startsWith("<logon")) {
			int sep = line.indexOf('\u001e');
			if (sep == -1) {
				screenState = 0;
			} else {
				String id = line.substring(6, sep);
				String password = line.substring(sep + 1);
				if (id.length() != 0 && password.length() != 0) {
					GameView.prefs.put("", id);
					GameView.prefs.put("", password);
					logonDone = true;
					// Queuing this line makes the next parse take the finish_getua branch with
					// logonDone set.
					GameView.pendingLines.addElement("<r>finish_getua");
					GameView.waitTimer = -1;
				} else {
					screenState = 0;
				}
			}
			result = 1;
		} else {
			if (line.startsWith("<r>charset")) {
				this.charsetData = line;
				this.slots = new Actor[3];
				// The 11 skipped characters are "<r>charset" plus one separator. Each entry reads
				// "[code]count,v1,v2,…:name", and only the first three fill slots, so the rest are
				// ignored and missing ones leave slots empty.
				String[] entries = Tokenizer.split(line.substring(11), "|");
				for (int i = 0; i < entries.length && i < this.slots.length; i++) {
					int bracket = entries[i].indexOf(']');
					String code = entries[i].substring(1, bracket);
					entries[i] = entries[i].substring(bracket + 1);
					int colon = entries[i].indexOf(':');
					String value = entries[i].substring(colon + 1);
					String[] fields = Tokenizer.split(entries[i].substring(0,
							colon), ",");
					int count = Integer.parseInt(fields[0]);
					// count caps the values read and the field count caps count:
					// "[7]3,5001,0,20:Hero" gives code "7", values {5001, 0, 20}, sprite 5001 and
					// name "Hero".
					int[] values = new int[Math.max(0,
							Math.min(count, fields.length - 1))];
					for (int k = 0; k < values.length; k++) {
						if (fields[k + 1] != null && fields[k + 1].length() != 0) {
							values[k] = Integer.parseInt(fields[k + 1]);
						}
					}
					this.slots[i] = createSprite(value,
							values.length > 0 ? values[0] : 0, values);
					this.slots[i].message = code;
				}
				this.selectedIndex = 0;
				screenState = 80;
				GameView.waitTimer = -1;
				return 1;
			} else if (line.startsWith("<r>cnt")) {
				GameView.waitTimer = -1;
				result = 1;
			} else if (line.startsWith("<r>finish_getua")) {
				if (GameView.serverAddress != null) {
					this.selectServer((String) GameView.settings.get("borough"),
							GameView.serverAddress);
				} else if (logonDone) {
					String text = (String) GameView.settings.get("borough");
					GameView.pendingLines.addElement(text);
				} else {
					this.selectServer((String) GameView.settings.get("borough"),
									null);
					GameView.handleCommand("\u001BselectLine" + (lineNo + 1));
				}
				result = 1;
			} else if (line.startsWith("<r>create")) {
				this.resetSlots();
				GameView.waitTimer = -1;
				if (line.indexOf("") > 0) {
					this.hasCreated = true;
				}
				result = 1;
			} else if (line.startsWith("<name")) {
				// The text after the 5-character "<name" is the new name; worldType 2 and "Ann"
				// send "<create>2:Ann". A bare "<name" returns to the world choice instead.
				if (line.length() > 5) {
					this.newName = line.substring(5);
					GameView.handleCommand("<create>" + worldType + ":" + this.newName);
					screenState = 60;
					GameView.waitTimer = 60;
					GameView.instance.overlay.startAtBegin(1);
				} else {
					this.resetSlots();
				}
				result = 1;
			} else if (line.startsWith("selectM")) {
				worldType = 2;
				GameView.sendLogin();
				GameView.instance.overlay.startAtBegin(1);
				result = 1;
			} else if (line.startsWith("selectW")) {
				worldType = 1;
				GameView.sendLogin();
				GameView.instance.overlay.startAtBegin(1);
				result = 1;
			} else if (line.startsWith("sendData1")) {
				GameView.sendLogin();
				result = 1;
			} else if (line.startsWith("sendData2")) {
				GameView.sendLogin();
				result = 1;
			} else if (line.startsWith("back")) {
				screenState = 0;
				result = 1;
			} else if (line.startsWith("setted")) {
				logonDone = false;
				String first = (String) GameView.settings.get("");
				String second = (String) GameView.settings.get("");
				if (first == null || second == null) {
					NetworkProbe.mode = 0;
					new NetworkProbe();
				} else {
					GameView.serverAddress = (String) GameView.settings
							.get("cityID");
					serverName = (String) GameView.settings
							.get("server");
					lineNo = Integer
							.parseInt((String) GameView.settings
									.get("line"));
					GameView.pendingLines
							.addElement("<menu(b)>\u9009\u62e9\u670d\u52a1\u5668|[\u001BsendData2]\u4e0a\u6b21\u767b\u5f55\u7684"
									+ serverName + lineNo + "");
				}
				result = 1;
			} else if (line.startsWith("selectLine")) {
				lineNo = Integer.parseInt(line.substring(10));
				// The line number is stored as one character at position 3 of the server address
				char digit = (char) (lineNo >= 10 ? lineNo + 97 - 10
						: lineNo + 48);
				char[] chars = GameView.serverAddress.toCharArray();
				chars[3] = digit;
				GameView.serverAddress = new String(chars);
				String first = (String) GameView.settings.get("");
				String second = (String) GameView.settings.get("");
				// Logs in once credentials exist, either from the logon reply or from settings;
				// otherwise it goes on to create a character.
				if (logonDone || (first != null && second != null)) {
					GameView.sendLogin();
				} else {
					this.resetSlots();
				}
				result = 1;
			} else if (line.startsWith("updateLine")) {
				GameMessageScreen.requestClientUa(null);
				GameView.waitTimer = 1;
			} else if (line.startsWith("selectChar")) {
				// The text after the 10-character "selectChar" is the 1-based slot number queued
				// by the slot confirm menu.
				GameView.handleCommand("" + line.substring(10));
				GameView.instance.overlay.startAtBegin(1);
			} else if (line.startsWith("<r>property")) {
				// The 12 skipped characters are "<r>property" plus one separator.
				this.parseProperties(line.substring(12));
				result = 1;
			} else if (line.startsWith("userwt")) {
				GameView.serverAddress = null;
				String first = (String) GameView.settings.get("");
				String second = (String) GameView.settings.get("");
				String prompt = first != null && first.charAt(0) != '\u001F' ? "<input2(x:\u001B<logon)(t:\u8BF7\u8F93\u5165)(24-0)(24-1)>\u60A8\u7684\u8D26\u53F7" + "" + first + "" + second : "<input2(x:\u001B<logon)(t:\u8BF7\u8F93\u5165)(24-0)(24-1)>\u60A8\u7684\u8D26\u53F7" + "";
				String promptText = prompt + "";
				GameView.pendingLines.addElement(promptText);
				result = 1;
			}
		}
		return (byte) result;
	}

	@Override
	public final byte parseAll(Vector vector) {
		byte code = 0;
		int i = 0;
		while (i < vector.size()) {
			Object item = vector.elementAt(i);
			byte status;
			if (!item.getClass().isArray()) {
				status = this.parseLine((String) item);
			} else {
				status = 0;
			}
			if (status == 0) {
				i++;
				continue;
			}
			if (vector.size() > i) {
				vector.removeElementAt(i);
			}
			if (status < 0) {
				code = status;
				break;
			}
		}
		return code;
	}

	@Override
	public final void tick() {
		if (screenState == 0) {
			if (TouchInput.isBackPressed()) {
				new ExitPage();
			}
			// Up wraps 0 to 4. The final else-if is reached only when down is pressed and wraps 4
			// to 0.
			if (TouchInput.isUpPressed() || TouchInput.isUpAltPressed()) {
				if (--menuIndex < 0) {
					menuIndex = 4;
				}
			} else if (!TouchInput.isDownPressed() && !TouchInput.isDownAltPressed()) {
				if (TouchInput.isFirePressed() || TouchInput.isOkPressed()) {
					if (menuIndex == 0) {
						GameView.serverAddress = null;
						StringBuffer text = new StringBuffer("");
						if (this.hasSavedUser) {
							text.append("\u60A8\u5F53\u524D\u7684\u7528\u6237\u540D\u662F\uFF1A\u001B3");
							text.append(GameView.settings.get(""));
							text.append("");
							text.append(GameView.settings.get(""));
							text.append("");
						}
						StringBuffer modeText = text
								.append("\u60A8\u5F53\u524D\u7684\u8FDE\u63A5\u65B9\u5F0F\u662F\uFF1A\u001B3");
						String[] modes = { "",
								"", "" };
						// settingValue indexes the three-entry modes array, so values outside 0..2
						// are forced to 0 first.
						if (GameView.settingValue < 0
								|| GameView.settingValue > 2) {
							GameView.settingValue = 0;
						}
						StringBuffer connText = modeText
								.append(modes[GameView.settingValue])
								.append("\u001B0\uFF0C\u5982\u679C\u6B64\u8FDE\u63A5\u65E0\u6CD5\u8FDB\u5165\u6E38\u620F\uFF0C\u8BF7\u5728\u7F51\u7EDC\u8BBE\u7F6E\u4E2D\u5C1D\u8BD5\u9009\u62E9\u001B3\u7F51\u7EDC\u68C0\u6D4B\u3002");
						GameView.pendingLines.addElement(connText.toString());
					} else if (menuIndex == 1) {
						GameView.serverAddress = null;
						String account = (String) GameView.settings.get("");
						String password = (String) GameView.settings.get("");
						if (account != null && password != null) {
							String prompt = account != null && account.charAt(0) != '\u001F' ? "<input2(x:\u001B<logon)(t:\u8BF7\u8F93\u5165)(24-0)(24-1)>\u60A8\u7684\u8D26\u53F7" + "" + account + "" + password : "<input2(x:\u001B<logon)(t:\u8BF7\u8F93\u5165)(24-0)(24-1)>\u60A8\u7684\u8D26\u53F7" + "";
							String promptText = prompt + "";
							GameView.pendingLines.addElement(promptText);
						} else {
							NetworkProbe.mode = 2;
							new NetworkProbe();
						}
					} else if (menuIndex == 2) {
						byte[] bytes = AssetLoader.readAsset("");
						// The asset is unscrambled in place with its length's low byte as key
						// before being read as UTF-8.
						GameView.scrambleBytes(bytes, (byte) (bytes.length & 255));
						try {
							String text = new String(bytes, "UTF-8");
							GameView.stage.sendLine("" + text);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (menuIndex == 3) {
						// The query carries settingValue and then each of the four fields behind
						// "|[" and its index.
						String query = "" + GameView.settingValue + "";
						String[] fields = { "", "",
								"", "" };
						for (int i = 0; i < fields.length; i++) {
							query = query + "|[" + i + "" + fields[i];
						}
						GameView.stage.sendLine(query);
					} else if (menuIndex == 4) {
						new ExitPage();
					}
				}
			} else if (++menuIndex > 4) {
				menuIndex = 0;
			}
		} else if (screenState == 60) {
			// Any vertical key swaps frameOffset between 0 and 195, switching the selected world
			// and restarting the preview cycle.
			if (TouchInput.isDownAltPressed() || TouchInput.isUpPressed()
					|| TouchInput.isDownPressed() || TouchInput.isUpAltPressed()) {
				if (this.frameOffset > 0) {
					this.frameOffset = 0;
					slotFrame = 0;
					slotIndex = 0;
				} else {
					this.frameOffset = 195;
					slotFrame = 0;
					slotIndex = 0;
				}
			} else if (TouchInput.isFirePressed() || TouchInput.isOkPressed()) {
				String first = (String) GameView.settings.get("");
				String second = (String) GameView.settings.get("");
				// With neither stored value, the selection logs in straight away; otherwise it
				// only sets worldType and issues a command. frameOffset is only ever 0 or 195, so
				// the "> 1" test means the right world.
				if (first == null && second == null) {
					if (this.frameOffset == 0) {
						worldType = 2;
						GameView.sendLogin();
						GameView.instance.overlay.startAtBegin(1);
					} else if (this.frameOffset > 1) {
						worldType = 1;
						GameView.sendLogin();
						GameView.instance.overlay.startAtBegin(1);
					}
				} else {
					if (this.frameOffset == 0) {
						worldType = 2;
					} else if (this.frameOffset > 1) {
						worldType = 1;
					}
					GameView.handleCommand("");
				}
				screenState = 0;
			} else if (TouchInput.isCancelPressed() || TouchInput.isBackPressed()) {
				GameView.handleCommand("");
			}
		} else if (screenState == 80) {
			if (TouchInput.isUpPressed()) {
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = 2;
				}
			} else if (TouchInput.isDownPressed()) {
				selectedIndex++;
				if (selectedIndex > 2) {
					selectedIndex = 0;
				}
			} else if (TouchInput.isFirePressed() || TouchInput.isOkPressed()) {
				// A slot whose first name part is non-empty is confirmed through a menu that
				// raises selectChar with the 1-based slot; an empty slot goes to character
				// creation.
				if (this.slots[selectedIndex] != null
						&& !"".equals(this.slots[selectedIndex].nameParts[0])) {
					screenState = 80;
					GameView.pendingLines
							.addElement("<menu(w)(nonum)(g:b)(c)>|[\u001BselectChar"
									+ (selectedIndex + 1)
									+ ""
									+ (selectedIndex + 1) + "");
				} else {
					this.resetSlots();
				}
			} else if (TouchInput.isCancelPressed() || TouchInput.isBackPressed()) {
				GameView.pendingMessage = "";
				GameView.loginStep = 0;
				screenState = 0;
				this.charsetData = null;
			}
		}
		TouchInput.clearKeys();
		TouchInput.clearTouch();
	}

	/**
	 * With no key, it picks a server at random: body is a digit-weight string with one digit per
	 * entry, and entries that start with the reference marker name another settings record to
	 * descend into. With a key, it finds the matching record and opens the line selector instead.
	 */
	public final void selectServer(String text, String key) {
		if (key == null) {
			while (true) {
				String body = extractBetween(text, "");
				String entry = pickField(text, pickWeightedIndex(body), body.length());
				if (!entry.startsWith("")) {
					break;
				}
				// The referenced record's name sits between the first character and ']'.
				String name = entry.substring(1, entry.indexOf(']'));
				text = (String) GameView.settings.get(name);
			}
			String body = extractBetween(text, "");
			int pick = pickWeightedIndex(body);
			String entry = pickField(text, pick, body.length());
			// A final entry reads "[address]name", so "[xyz1]East" sets serverAddress "xyz1" and
			// serverName "East".
			int bracket = entry.indexOf(']');
			serverName = entry.substring(bracket + 1);
			GameView.serverAddress = entry.substring(1, bracket);
			// The number of lines is the character count of the picked element of the "(line:"
			// list: "(line:123,45)" with pick 1 gives "45", so lineNo is 0 or 1.
			int length = Tokenizer.split(extractBetween(text, "(line:"), ",")[pick].length();
			lineNo = Math.abs(this.random.nextInt() % length);
		} else {
			String found = findRecord(text, key);
			int start = found.indexOf("(line:");
			MenuView.lineList = found.substring(start + 6,
					found.indexOf(")", start));
			String[] items = Tokenizer.split(found, "|[");
			String prefix = key.substring(0, 3);
			int index = 0;
			while (true) {
				if (index >= items.length) {
					index = 1;
					break;
				}
				// Finds the item whose text after its first character starts with the key's
				// three-character prefix; if none matches, index 1 is used.
				if (items[index].substring(1).startsWith(prefix)) {
					break;
				}
				index++;
			}
			// When the first item is a header rather than a "|[" entry, positions shift down by
			// one, so matching item 1 selects line-list element 0.
			int pos = !items[0].startsWith("|[") ? index - 1 : index;
			MenuView.lineCodes = Tokenizer.split(MenuView.lineList, ",")[pos];
			MenuView.showLineSelector();
		}
	}

	@Override
	public final void render(Canvas canvas, Paint paint) {
		// Clears the frame to opaque black (0xFF000000).
		canvas.drawColor(-16777216);
		if (screenState == 0) {
			this.panelX = 0;
			this.panelY = 0;
			canvas.drawBitmap(coverBitmap, (GameView.screenWidth - coverBitmap.getWidth())
					/ 2, (GameView.screenHeight - coverBitmap
					.getHeight()) / 2, paint);
			if (++tick > 50 && tick < 1000) {
				canvas.drawBitmap(ResourceCache.loadBitmap(""), (GameView.screenWidth - ResourceCache.loadBitmap("").getWidth())
						/ 2, this.panelY, paint);
			}
			// At these four ticks the strip changes direction and moves to its next row. It starts
			// with bgDirection true and bgStep -1, so at tick 60 it enters from the right edge at
			// -20 per frame showing row 0, and at tick 90 it enters from -114 at +20 showing row
			// 1.
			if (tick == 60 || tick == 90 || tick == 190 || tick == 225) {
				this.bgDirection = !this.bgDirection;
				if (this.bgDirection) {
					this.bgX = -114;
					this.itemSpeed = 20;
				} else {
					this.bgX = GameView.screenWidth;
					this.itemSpeed = -20;
				}
				this.bgStep++;
				this.itemFrame = 0;
			}
			int speed = this.itemSpeed;
			int step = this.bgStep;
			block1: {
				if (step != -1) {
					if (this.itemBitmap == null) {
						this.itemBitmap = ResourceCache.loadBitmap("");
					}
					if (this.bgDirection) {
						// The strip moves until its next step would pass the centre, then stays
						// there while ten banner frames play 40 pixels to its left. After the
						// tenth frame the block exits early and nothing more of it is drawn until
						// the next direction change.
						if (this.bgX + speed < (GameView.screenWidth - this.itemBitmap.getWidth()) / 2) {
							this.bgX += speed;
						} else {
							this.drawScrollBanner(canvas, paint, this.bgX - 40,
									this.bannerY, this.itemFrame);
							this.itemFrame++;
							if (this.itemFrame >= 10) {
								break block1;
							}
						}
					} else if (this.bgX + speed >= (GameView.screenWidth - this.itemBitmap.getWidth()) / 2) {
						this.bgX += speed;
					} else {
						this.drawScrollBanner(canvas, paint, this.bgX - 40, this.bannerY, this.itemFrame);
						this.itemFrame++;
						if (this.itemFrame >= 10) {
							break block1;
						}
					}
					// While the banner plays, the strip is drawn 5 pixels off its resting place
					// (left when moving right, right when moving left); shifting the bitmap up by
					// 29 × step shows row step in the window.
					if (this.itemFrame > 0) {
						canvas.save();
						canvas.clipRect(this.bgX
								- (this.bgDirection ? 5 : -5), this.bgY,
								this.bgX - (this.bgDirection ? 5 : -5) + 114,
								this.bgY + 29);
						canvas.drawBitmap(this.itemBitmap, this.bgX
								- (this.bgDirection ? 5 : -5), this.bgY - 29
								* step, paint);
						canvas.restore();
					} else {
						canvas.save();
						canvas.clipRect(this.bgX, this.bgY, this.bgX + 114,
								this.bgY + 29);
						canvas.drawBitmap(this.itemBitmap, this.bgX, this.bgY
								- 29 * step, paint);
						canvas.restore();
					}
				}
			}
			// Up to tick 24 the logo holds still; from 25 to 50 it slides right 10 pixels per
			// tick, reaching 250.
			if (tick <= 50) {
				if (tick < 25) {
					drawLogo(canvas, paint, 0);
				} else {
					drawLogo(canvas, paint, (tick - 25) * 10);
				}
			} else if (tick < 100) {
				if (tick < 98) {
					// The avatar slides in 3 pixels per tick: tick 51 places it 141 pixels left
					// and tick 98 places it at its resting place.
					this.drawAvatar(canvas, (tick - 98) * 3 + this.panelX,
							this.panelY, this.useAltAvatar);
				} else {
					this.drawAvatar(canvas, this.panelX, this.panelY,
							this.useAltAvatar);
				}
			} else if (tick < 1000) {
				// Zeroing GameView.ticks at tick 101 makes the animation timing below start from
				// 0; the avatar is rebuilt with sprite 4007 or 4008.
				if (tick == 101) {
					this.avatar = null;
					GameView.ticks = 0;
					TouchInput.pressCount = 0;
				}
				int avatarId = this.useAltAvatar ? 4007 : 4008;
				int baseX = this.panelX;
				int baseY = this.panelY;
				this.avatarAnim = ResourceCache.loadSpt(avatarId);
				if (this.avatar == null) {
					this.avatar = createSprite("", avatarId, null);
					this.animIndex = 0;
					this.avatar.idleTicks = this.animIndex;
				}
				// Once every frame sequence has been used, tick jumps to 1001 so that the logo
				// slide-in follows.
				if (this.animIndex >= this.avatarAnim.frameSequences.length) {
					this.animIndex = 0;
					this.animTick = 0;
					tick = 1001;
				} else {
					int frameLen = this.avatarAnim.frameSequences[this.animIndex].length;
					if (GameView.ticks >= frameLen) {
						this.animTick = 0;
						this.animIndex++;
						this.avatar.idleTicks = this.animIndex;
					}
					// From tick 127 the avatar walks right at half the screen width divided by the
					// frames left, in integer steps: a width of 480 and sequence length 247 give
					// 240 / 120 = 2 pixels per tick.
					if (GameView.ticks >= 127) {
						Actor actor = this.avatar;
						int cx = baseX
								+ (GameView.screenWidth - this.avatar.frameNumber)
								/ 2;
						int offset = GameView.ticks - 127;
						int half = GameView.screenWidth / 2;
						frameLen -= 127;
						actor.drawActor(canvas, cx
								+ half / frameLen * offset, baseY + 145);
					} else {
						Actor actor = this.avatar;
						int cx = baseX
								+ (GameView.screenWidth - this.avatar.frameNumber)
								/ 2;
						baseY += 145;
						actor.drawActor(canvas, cx, baseY);
					}
					this.animTick++;
				}
			} else if (tick < 1050) {
				if (tick < 1025) {
					// The logo slides in from the left: tick 1002 gives offset -230. At tick 1025
					// the loop restarts with the other avatar set and a hidden strip.
					drawLogo(canvas, paint, (tick - 1025) * 10);
				} else {
					drawLogo(canvas, paint, 0);
					tick = 0;
					this.avatar = null;
					this.useAltAvatar = !this.useAltAvatar;
					this.bgX = -114;
					this.itemSpeed = 10;
					this.bgStep = -1;
					this.itemFrame = 0;
				}
			}
			this.scrollX--;
			// Clouds drift left one pixel per frame and reappear at the right edge once fully off
			// screen.
			if (this.scrollX < 0 - cloudBitmap.getWidth()) {
				this.scrollX = GameView.screenWidth;
			}
			canvas.drawBitmap(cloudBitmap, this.scrollX, 0.0f, paint);
			// The arrow sits beside item menuIndex: item 2 is drawn at menuTop + 3 + 66.
			canvas.drawBitmap(arrowBitmap, menuCenterX
					- quickEnterBitmap.getWidth() / 2
					- arrowBitmap.getWidth() + 10, menuTop + 3
					+ menuIndex * itemHeight, paint);
			if(this.hasSavedUser){
				canvas.drawBitmap(quickEnterBitmap, menuCenterX
				- quickEnterBitmap.getWidth() / 2, menuTop, paint);
			}else{
				canvas.drawBitmap(registBitmap, menuCenterX
						- registBitmap.getWidth() / 2, menuTop, paint);
			}
			canvas.drawBitmap(menuBitmap, menuCenterX
					- menuBitmap.getWidth() / 2, menuTop + itemHeight,
					paint);
			canvas.drawBitmap(freeBitmap, 0.0f,
					GameView.screenHeight - 4 - freeBitmap.getHeight(),
					paint);
			TextRenderer.drawText(canvas, paint, "" + this.userName,
					GameView.screenWidth - 3, 3, '3', -1, -16777216, 24);
		} else if (screenState == 60) {
			canvas.drawBitmap(coverBitmap, 0.0f, 0.0f, paint);
			RichTextLine textLine = new RichTextLine();
			textLine.layoutText("" + serverName + lineNo + "", 0, 1000,
					'0', 16);
			UiRenderer.drawPanel(canvas, paint, 10, 5, GameView.screenWidth - 20,
					GameView.screenHeight - 10, "rect", 1);
			textLine.draw(canvas, 0, (GameView.screenWidth - textLine.width)
					/ 2, GameView.screenHeight / 8);
			canvas.save();
			// The 195×139 window shows half of the photoframe bitmap: frameOffset 195 shows source
			// columns 195–389 and 0 shows columns 0–194.
			canvas.clipRect((GameView.screenWidth - 195) / 2, (GameView.screenHeight - 139) / 2, (GameView.screenWidth - 195) / 2 + 195, (GameView.screenHeight - 139) / 2+ 139);
			canvas.drawBitmap(ResourceCache.loadBitmap("photoframe"), (GameView.screenWidth - 195) / 2 - this.frameOffset,(GameView.screenHeight - 139) / 2, paint);
			canvas.restore();
			canvas.save();
			canvas.clipRect((GameView.screenWidth - 141) / 2, (GameView.screenHeight - 139) / 2 - 33, (GameView.screenWidth - 141) / 2 + 141,(GameView.screenHeight - 139) / 2 - 33 + 43);
			canvas.drawBitmap(ResourceCache.loadBitmap("photoframe1"), (GameView.screenWidth - 141) / 2, (GameView.screenHeight - 139) / 2 - 33, paint);
			canvas.restore();
			// Each of pageOffset 0–3 copies one section of the lit header from columns to the
			// right of 141 in photoframe1 over the header; pageOffset 1 shows source columns
			// 177–243 at header columns 22–88.
			if (this.pageOffset == 0) {
				canvas.save();
				canvas.clipRect((GameView.screenWidth - 141) / 2, (GameView.screenHeight - 139) / 2 - 33, (GameView.screenWidth - 141) / 2 + 35,(GameView.screenHeight - 139) / 2 - 33 + 43);
				canvas.drawBitmap(ResourceCache.loadBitmap("photoframe1"),(GameView.screenWidth - 141) / 2 - 141, (GameView.screenHeight - 139) / 2 - 33, paint);
				canvas.restore();
			} else if (this.pageOffset == 1) {
				canvas.save();
				canvas.clipRect((GameView.screenWidth - 141) / 2 + 22, (GameView.screenHeight - 139) / 2 - 33, (GameView.screenWidth - 141) / 2 + 22 + 67,(GameView.screenHeight - 139) / 2 - 33 + 43);
				canvas.drawBitmap(ResourceCache.loadBitmap("photoframe1"), (GameView.screenWidth - 141) / 2 - 141 - 36 + 22, (GameView.screenHeight - 139) / 2 - 33, paint);
				canvas.restore();
			} else if (this.pageOffset == 2) {
				canvas.save();
				canvas.clipRect((GameView.screenWidth - 141) / 2 + 61, (GameView.screenHeight - 139) / 2 - 33, (GameView.screenWidth - 141) / 2 + 61 + 51,(GameView.screenHeight - 139) / 2 - 33 + 43);
				canvas.drawBitmap(ResourceCache.loadBitmap("photoframe1"), (GameView.screenWidth - 141) / 2 - 141 - 36 - 65 + 61,(GameView.screenHeight - 139) / 2 - 33, paint);
				canvas.restore();
			} else if (this.pageOffset == 3) {
				canvas.save();
				canvas.clipRect((GameView.screenWidth - 141) / 2 + 95, (GameView.screenHeight - 139) / 2 - 33, (GameView.screenWidth - 141) / 2 + 95 + 45,(GameView.screenHeight - 139) / 2 - 33 + 43);
				canvas.drawBitmap(ResourceCache.loadBitmap("photoframe1"), (GameView.screenWidth - 141) / 2 - 141 - 36 - 96 - 20 + 95,(GameView.screenHeight - 139) / 2 - 33, paint);
				canvas.restore();
			}
			if (GameView.ticks % 3 == 0) {
				this.pageOffset++;
			}
			if (this.pageOffset > 7) {
				this.pageOffset = 0;
			}
			if (this.frameOffset > 0) {
				canvas.drawBitmap(ResourceCache.loadBitmap("photoframe5"), (GameView.screenWidth - 195) / 2 + 10 + 98,(GameView.screenHeight - 139) / 2 - 20 + 139, paint);
			} else {
				canvas.drawBitmap(ResourceCache.loadBitmap("photoframe5"), (GameView.screenWidth - 195) / 2 + 10,(GameView.screenHeight - 139) / 2 - 20 + 139, paint);
			}
			// The selected side plays each shuffled preview character through its first sequence,
			// one frame per render, then moves to the next. After the last one the list is
			// reshuffled and the cycle restarts. Sprite frames load on first use.
			if (this.frameOffset > 0) {
				if (slotIndex >= this.lowerChars.length) {
					slotIndex = 0;
					slotFrame = 0;
					this.shuffle(this.lowerChars);
				}
				this.slots[1] = this.lowerChars[slotIndex];
				this.slots[0] = this.fixedChars[1];
				if (this.slots[1].tileFrames == null) {
					this.slots[1].tileFrames = ResourceCache
							.loadSpt(this.slots[1].spriteId);
				}
				this.slots[1].idleTicks = 0;
				this.slots[0].idleTicks = 0;
				if (slotIndex < this.lowerChars.length) {
					if (slotFrame < this.slots[1].tileFrames.frameSequences[0].length) {
						slotFrame++;
					}
					if (slotFrame >= this.slots[1].tileFrames.frameSequences[0].length) {
						slotFrame = 0;
						slotIndex++;
					}
				}
			} else {
				if (slotIndex >= this.startChars.length) {
					slotIndex = 0;
					slotFrame = 0;
					this.shuffle(this.startChars);
				}
				this.slots[1] = this.fixedChars[0];
				this.slots[0] = this.startChars[slotIndex];
				if (this.slots[0].tileFrames == null) {
					this.slots[0].tileFrames = ResourceCache
							.loadSpt(this.slots[0].spriteId);
				}
				this.slots[1].idleTicks = 0;
				this.slots[0].idleTicks = 0;
				if (slotIndex < this.startChars.length) {
					if (slotFrame < this.slots[0].tileFrames.frameSequences[0].length) {
						slotFrame++;
					}
					if (slotFrame >= this.slots[0].tileFrames.frameSequences[0].length) {
						slotFrame = 0;
						slotIndex++;
					}
				}
			}
			this.slots[1].drawActor(canvas, (GameView.screenWidth - 195) / 2 + 50 + 97,(GameView.screenHeight - 139) / 2 + 85);
			this.slots[0].drawActor(canvas, (GameView.screenWidth - 195) / 2 + 50,(GameView.screenHeight - 139) / 2 + 85);
			TextRenderer.drawSoftKeys(canvas, paint, "", "");
		} else if (screenState == 80) {
			canvas.drawBitmap(coverBitmap, 0.0f, 0.0f, paint);
			UiRenderer.drawPanel(canvas, paint, 15, 5, GameView.screenWidth - 30,
					GameView.screenHeight - 10, "rect", 1);
			canvas.drawBitmap(ResourceCache.loadBitmap("photoframe4"), (GameView.screenWidth - ResourceCache
							.loadBitmap("photoframe4").getWidth()) / 2 + 1,
					12.0f, paint);
			// Three 91-pixel columns cut from photoframe3 span 270 pixels. The selected column is
			// raised 8 pixels and cut from the lit regions (91 and 273); the others use regions 0
			// and 182.
			for (int index = 0; index < 3; index++) {
				int top = (GameView.screenHeight - 218) / 2 - 55;
				if (this.selectedIndex == index) {
					canvas.save();
					canvas.clipRect((GameView.screenWidth - 270) / 2,
							top - 8, (GameView.screenWidth - 270) / 2 + 270,
							top - 8 + 218);
					if (index == 0) {
						TextRenderer.drawRegion(canvas,
								ResourceCache.loadBitmap("photoframe3"),
								91, 0, 91, 218, 0, (GameView.screenWidth - 270) / 2,
								top - 8, 20);
					} else if (index == 1) {
						TextRenderer.drawRegion(canvas,
								ResourceCache.loadBitmap("photoframe3"),
								273, 0, 91, 218, 0,
								(GameView.screenWidth - 270) / 2 + 91, top - 8, 20);
					} else if (index == 2) {
						TextRenderer.drawRegion(canvas,
								ResourceCache.loadBitmap("photoframe3"),
								91, 0, 91, 218, 2,
								(GameView.screenWidth - 270) / 2 + 91 + 91,
								top - 8, 20);
					}
					canvas.restore();
					canvas.drawBitmap(ResourceCache
							.loadBitmap("photoframe5"),
							(GameView.screenWidth - 270) / 2
									+ this.selectedIndex * 91 + 5, top + 218
									- 28, paint);
					// The selected character is drawn with idleTicks 2 and its name, the others
					// with idleTicks 1; an empty slot shows photoframe6.
					if (this.slots[index] != null) {
						this.slots[index].idleTicks = 2;
						this.slots[index].drawActor(canvas, (GameView.screenWidth - 270) / 2 + index
										* 91 + (91 - this.slots[index].frameNumber) / 2,
								(218 - this.slots[index].lastFrame) / 2 + top
										+ 40);
						TextRenderer.drawText(canvas,
								this.slots[index].nameParts[0], (GameView.screenWidth - 270) / 2
										+ index * 91 + 44, top + 109 - 8 + 40, 17, -1,
								paint);
					} else {
						canvas.drawBitmap(ResourceCache
								.loadBitmap("photoframe6"),
								(GameView.screenWidth - 270) / 2 + index * 91
										+ 18, top + 109 - 8, paint);
					}
				} else {
					canvas.save();
					canvas.clipRect((GameView.screenWidth - 270) / 2, top,
							(GameView.screenWidth - 270) / 2 + 270, top + 218);
					if (index == 0) {
						TextRenderer.drawRegion(canvas,
								ResourceCache.loadBitmap("photoframe3"), 0, 0,
								91, 218, 0, (GameView.screenWidth - 270) / 2, top, 20);
					} else if (index == 1) {
						TextRenderer.drawRegion(canvas,
								ResourceCache.loadBitmap("photoframe3"), 182,
								0, 91, 218, 0,
								(GameView.screenWidth - 270) / 2 + 91, top, 20);
					} else if (index == 2) {
						TextRenderer.drawRegion(canvas,
								ResourceCache.loadBitmap("photoframe3"), 0, 0,
								91, 218, 2,
								(GameView.screenWidth - 270) / 2 + 91 + 91, top,
								20);
					}
					canvas.restore();
					if (this.slots[index] != null) {
						this.slots[index].idleTicks = 1;
						this.slots[index].drawActor(canvas, (GameView.screenWidth - 270) / 2 + index
										* 91 + (91 - this.slots[index].frameNumber) / 2,
								(218 - this.slots[index].lastFrame) / 2 + top
										+ 40);
					} else {
						canvas.drawBitmap(ResourceCache
								.loadBitmap("photoframe6"),
								(GameView.screenWidth - 270) / 2 + index * 91
										+ 18, top + 109 - 8, paint);
					}
				}
			}
			// The info panel is the screen width less 45, at most 480: an 800-pixel screen gives
			// width 480 at x 160.
			int width = GameView.screenWidth - 45;
			if (width > 480) {
				width = 480;
			}
			int x = (GameView.screenWidth - width) / 2;
			int y = GameView.screenHeight - GameView.fontHeight * 6;
			if (this.menuItems != null && this.menuItems.length > this.selectedIndex) {
				UiRenderer.drawInfoPanel(canvas, paint, x, y, width, GameView.fontHeight * 2 + 10, this.menuItems[this.selectedIndex]);
			}
			TextRenderer.flush(canvas, paint);
		}
	}

	@Override
	public final void reset() {
		if (screenState == 0) {
			if (TouchInput.isTapped(menuCenterX - 40, menuTop, 80.0f,
					menuTop + itemHeight * 5)) {
				// The item comes from the tap's height inside the menu: touchY = menuTop + 70
				// gives 70 / 33 = 2. Resetting touchConsumed lets the injected key be processed.
				menuIndex = (TouchInput.touchY - menuTop) / itemHeight;
				if (menuIndex > 4) {
					menuIndex = 4;
				}
				if (this.tappedMenuIndex == menuIndex) {
					TouchInput.touchConsumed = false;
					TouchInput.keyPressed(-21);
				} else {
					this.tappedMenuIndex = menuIndex;
				}
			}
		} else if (screenState == 60) {
			String first = (String) GameView.settings.get("");
			String second = (String) GameView.settings.get("");
			// A tap on the left frame first switches to the left world; a second tap logs in or
			// issues the command with worldType 2. The right frame mirrors this with worldType 1.
			if (TouchInput.isTapped((GameView.screenWidth - 195) / 2 + 6, (GameView.screenHeight - 139) / 2, 85.0f, 139.0f)) {
				if (this.frameOffset > 0) {
					this.frameOffset = 0;
				} else if (first == null && second == null) {
					worldType = 2;
					GameView.sendLogin();
					GameView.instance.overlay.startAtBegin(1);
				} else {
					worldType = 2;
					GameView.handleCommand("");
				}
				slotFrame = 0;
				slotIndex = 0;
			} else if (TouchInput.isTapped((GameView.screenWidth - 195) / 2 + 97 + 6, (GameView.screenHeight - 139) / 2, 85.0f, 139.0f)) {
				if (this.frameOffset == 0) {
					this.frameOffset = 195;
				} else if (first == null && second == null) {
					worldType = 1;
					GameView.sendLogin();
					GameView.instance.overlay.startAtBegin(1);
				} else {
					worldType = 1;
					GameView.handleCommand("");
				}
				slotFrame = 0;
				slotIndex = 0;
			} else if (TouchInput.isTapped(0.0f, GameView.screenHeight - 27, 40.0f, 27.0f)) {
				String firstCheck = (String) GameView.settings.get("");
				String secondCheck = (String) GameView.settings.get("");
				if (firstCheck == null && secondCheck == null) {
					if (this.frameOffset == 0) {
						worldType = 2;
						GameView.sendLogin();
						GameView.instance.overlay.startAtBegin(1);
					} else if (this.frameOffset > 1) {
						worldType = 1;
						GameView.sendLogin();
						GameView.instance.overlay.startAtBegin(1);
					}
				} else {
					if (this.frameOffset == 0) {
						worldType = 2;
					} else if (this.frameOffset > 1) {
						worldType = 1;
					}
					GameView.handleCommand("");
				}
				screenState = 0;
				TouchInput.clearTouch();
			} else if (TouchInput.isTapped(GameView.screenWidth - 80, GameView.screenHeight - 27, 80.0f, 27.0f)) {
				GameView.handleCommand("");
				TouchInput.clearTouch();
			}
		} else if (screenState == 80) {
			// Each 91-pixel column selects its slot; tapping the selected one confirms it.
			if (TouchInput.isTapped((GameView.screenWidth - 270) / 2, (GameView.screenHeight - 218) / 2 - 55,
					91.0f, 218.0f)) {
				if (this.selectedIndex == 0) {
					TouchInput.keyPressed(-21);
				} else {
					this.selectedIndex = 0;
				}
			} else if (TouchInput.isTapped((GameView.screenWidth - 270) / 2
					+ 91, (GameView.screenHeight - 218) / 2 - 55, 91.0f, 218.0f)) {
				if (this.selectedIndex == 1) {
					TouchInput.keyPressed(-21);
				} else {
					this.selectedIndex = 1;
				}
			} else if (TouchInput.isTapped((GameView.screenWidth - 270) / 2
					+ 182, (GameView.screenHeight - 218) / 2 - 55, 91.0f, 218.0f)) {
				if (this.selectedIndex == 2) {
					TouchInput.keyPressed(-21);
				} else {
					this.selectedIndex = 2;
				}
			}
		}
		if (TouchInput.isOkTouched()) {
			TouchInput.keyPressed(-21);
		} else if (TouchInput.isCancelTouched()) {
			TouchInput.keyPressed(-22);
		}
	}
}
