/*
 * Runs the map screen: it decodes a binary map blob into a walkability grid, tile, trigger,
 * effect, event and decoration tables, and two map-sized bitmaps, then keeps a list of actors on
 * that map. Server input arrives through parseAll, which routes text lines to parseLine and byte
 * packets to parseBytes; these spawn, move, restyle and remove actors, queue story commands, start
 * path walks and hand over to a BattleScreen. tick handles keys and steps the story, reset handles
 * taps (HUD buttons, adjacent NPCs, tap-to-walk through PathFinder), and render composes the
 * cached map, animated parts, actors and names into the RenderBuffer before drawing the HUD,
 * floating text, wait bar and delayed button actions. The camera offsets, actors, hero,
 * storyQueue, command, blockGrid and the static tileWidth/tileHeight are shared by all of these. A
 * map must be loaded by addMapLine before render or reset do anything, because both return early
 * while mapHeight is 0.
 */
package HH.com.map;

import HH.com.main.GameMessageScreen;
import HH.com.main.GameView;
import HH.com.main.MenuEntry;
import HH.com.main.MenuView;
import HH.com.main.ScreenBase;
import HH.com.main.TaskSidebar;
import HH.com.ui.CheckBoxDialog;
import HH.com.util.IconDrawer;
import HH.com.util.RenderBuffer;
import HH.com.util.ResourceCache;
import HH.com.util.TextRenderer;
import HH.com.util.Tokenizer;
import HH.com.util.TouchInput;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Extends ScreenBase so the main loop can drive it through tick, render, reset and the parse
 * methods; ScreenBase.screens is the stack of pushed screens that this scene checks before drawing
 * or handling taps.
 */
public final class MapScene extends ScreenBase
{
	/**
	 * The actor that the camera follows and that key and tap walking move; it is looked up by
	 * heroId in actors on <r>walk, <r>follow or a story p command, so it stays null until one of
	 * those arrives, and addMapLine empties actors without clearing this field.
	 */
	public Actor hero;
	/** 镜头在地图中的位置 */
	public int cameraX;
	/**
	 * Vertical camera offset in scaled map pixels, kept in range by clampCamera; it is negative
	 * when the map is shorter than viewHeight, which centres the map.
	 */
	private int cameraY;
	/**
	 * Map size in map pixels from header bytes 4 to 7; mapHeight 0 means no usable map, and render
	 * and reset then do nothing.
	 */
	public int mapWidth, mapHeight;
	/**
	 * 0 lets keys and taps walk the hero; <r>follow sets -3 and <r>stop sets -4, and addMapLine
	 * resets it to 0 unless it is -4.
	 */
	public byte mode;
	/** 剧情命令队列 */
	private Vector storyQueue;
	/** 剧情播放时闪烁的提示图 */
	private Bitmap talkIcon;
	/** 当前剧情命令：镜头晃动、滚动视角、对话、等待 */
	private int[] command;
	/** 隐藏周围的人和宠物 */
	public static boolean hideOthers = false;
	/** 剧情结束时随 storyend 发送的标记 */
	private String storyEndTag;
	/** 站在触发区域附近时显示的提示文字 */
	private String floatingText;
	/** 全屏特效图名 */
	private String effectName;
	/**
	 * Random canvas offset of the running shake, each in -3..3 because nextInt() % 4 keeps the
	 * sign; updateStory undoes it on the next step before picking a new one.
	 */
	private int shakeX, shakeY;
	/** 等待结束后发送的命令 */
	private String waitText;
	/** 等待时显示的文字，* 替换为剩余秒数 */
	private String waitSubtext;
	/**
	 * Starting value of waitTimer for the current <r>wait, used as the divisor of the progress
	 * bar; it is ten times the number given in the line.
	 */
	private static int waitTotal;
	/** 等待剩余帧数 */
	public static int waitTimer = -1;

	private int[] dialogColors = { -25303, -9472, -431616 };
	/** 多久攻击怪物一次 */
	static int killCycle;
	/** 底栏背景的位置 */
	public static Rect panelRect;
	/**
	 * Cleared by the story h command so the blinking talk icon is not drawn; set back to true when
	 * the story queue runs dry.
	 */
	private boolean canSkip = true;
	/** 触发区域编号与提示文字，成对存放 */
	private Vector triggerTexts = new Vector();
	/** 提示文字的触发范围向外扩展的像素 */
	private int triggerMargin = 10;
	/** 通行格子的大小 */
	public static int tileWidth = 8, tileHeight = 8;
	/**
	 * Kept equal to tileWidth and tileHeight by addMapLine.
	 */
	private int cellWidth = 8, cellHeight = 8;
	/** 图块大小，随地图设为 16/32/64 */
	private int animCellSize = 16;
	private int eventCellSize = 16;
	private int decorCellSize = 16;
	private int effectCellSize = 16;

	/**
	 * Whole map with tiles, effects, event objects and decorations, redrawn by rebuildMapCache; it
	 * is static so <r>combat can pass it to BattleScreen as background, and it is reused when the
	 * next map has the same size.
	 */
	public static Bitmap mapBitmap = null;
	/**
	 * Canvas over mapBitmap, recreated only when mapBitmap is reallocated.
	 */
	private Canvas mapCanvas = null;
	/**
	 * Map-sized image with tiles and only the non-animated effect modules; render copies it every
	 * frame and draws the moving parts on top.
	 */
	private Bitmap mapCache = null;
	private Canvas mapCacheCanvas = null;
	/**
	 * False while rebuildMapCache runs, so drawActors draws event objects there but skips every
	 * actor.
	 */
	private boolean drawAllowed = true;
	/** 地图可见区域的高度（除去底栏） */
	private int viewHeight = GameView.screenHeight - 45;

	/**
	 * Background of the title bar at the top right, drawn only when title2 is set.
	 */
	private Bitmap titleBitmap = ResourceCache.loadBitmap("title");
	/**
	 * Text from <r>title, centred on titleBitmap.
	 */
	private String title2;
	/**
	 * Width of title2, measured again every frame before it is centred.
	 */
	private int titleWidth;
	/**
	 * Names from <r>status; entry 0 drives the top-left card, entry 1 the second card at x 90, and
	 * entries 2 and up the small cards down the left edge.
	 */
	private String[] statusNames;
	/**
	 * Values for each status entry as drawHud reads them: [0] portrait sprite, [1..3] frame
	 * numbers, [4] the number shown in digits, [5] and [6] the two bars on a 0..100 scale, and [7]
	 * the exp bar for entry 0 or an extra bar for entry 1.
	 */
	public int[][] statusValues;

	/** 当前可点击的按钮 */
	private byte buttonFlags = 0;

	/** 聊天按钮 */
	private static Rect keyChatRect = new Rect(0, GameView.screenHeight - 71 - ResourceCache.loadBitmap("keychatmark").getHeight(), ResourceCache.loadBitmap("keychatmark").getWidth(), GameView.screenHeight - 71);
	/** 标题栏 */
	private static Rect nameBarRect = new Rect(GameView.screenWidth - 120, 0, GameView.screenWidth, 35);
	/**
	 * Tap area of the blood bottle, a 32 px square at y 60; drawHud draws the bottle into it only
	 * while bottleLevel is 0..2.
	 */
	private static Rect bloodRect = new Rect(GameView.screenWidth - 64 - 40, 60, GameView.screenWidth - 32 - 40, 60 + 32);
	/**
	 * Tap area of the attack button, a 32 px square right of the bottle; a tap only records the
	 * press and render acts on it 600 ms later.
	 */
	private static Rect attackRect = new Rect(GameView.screenWidth - 32 - 20, 60, GameView.screenWidth - 20, 60 + 32);

	/**
	 * Tap areas over the status cards drawn by drawHud: card 0 at the top left, card 1 at x 90,
	 * and the first two small cards at y 50 and y 85; each fires only if drawHud set the matching
	 * buttonFlags bit this frame.
	 */
	private static Rect skillRect1 = new Rect(0, 0, 40, 40);
	private static Rect skillRect4 = new Rect(90, 7, 125, 7 + 35);
	private static Rect skillRect5 = new Rect(0, 50, 35, 50 + 35);
	private static Rect skillRect8 = new Rect(0, 50 + 35, 35, 50 + 70);
	/** 快捷栏中按下的格子 0-5 */
	private int skillSlot = -1;

	/** 地图上的角色 */
	private Vector actors = new Vector();

	/** Manages the map's camera (scrolling, scaling, cropping) */
	private RenderBuffer camera;

	/** 正在沿 <r>path 的路径自动行走 */
	public static boolean isPathing;

	/**
	 * Task sidebar, drawn last in render and offered every tap first in reset.
	 */
	private TaskSidebar banner;
	/** 通行网格的列数和行数 */
	private int gridCols, gridRows;
	/**
	 * Walkability grid indexed [row][col] in walk cells of tileWidth by tileHeight, each 1 or 0 as
	 * decoded from the map; the same array is handed to pathFinder and to walkActor.
	 */
	private int[][] blockGrid;
	/** 读取数据时的当前位置 */
	private int readPos;
	/** 提示文字的滚动位置 */
	private int textScroll;
	/** 地图图块，每项三个值 */
	private int[] animTiles;
	/** 触发区域，每项五个值 */
	private int[] triggerZones;
	/**
	 * Effect modules, five ints each: x, y, image id, module index and blend value; static modules
	 * are baked into mapCache, animated ones are drawn by render every frame.
	 */
	private int[] effects;
	/**
	 * Event objects, six ints each: x, y, image id, module, blend value and a y offset; drawActors
	 * interleaves them with actors by y.
	 */
	private int[] eventSlots;
	/**
	 * Decorations in the same five-int layout as effects, drawn after actors so they cover them.
	 */
	private int[] decorations;
	/**
	 * The equipment screen currently pushed; a new <r>equip or <r>fitrom pops it before pushing
	 * its replacement.
	 */
	private EquipTryOnScreen overlay;

	/**
	 * Zero only before the first MapScene is built, which is how the constructor knows to set
	 * killCycle and this value once.
	 */
	static int lastEncounterTick;
	/**
	 * True while a path set by a tap or <r>path is walked; tick then ignores all other input, and
	 * render clears it when the hero reaches pathTargetX and pathTargetY.
	 */
	private boolean isWalking;
	/**
	 * End of the current path in 8 px units, compared with hero.tileX / 8 and hero.tileY / 8 in
	 * render.
	 */
	private int pathTargetX;
	private int pathTargetY;
	/** 寻路 */
	private PathFinder pathFinder;
	/** 本图怪的数量 */
	public int monsterCount;
	/** 玩家角色的 npcId */
	private short heroId;
	/** 设置中的战斗效果选项 */
	public static boolean hideBattleEffects;

	/**
	 * Sets killCycle to 200 and lastEncounterTick to -200 only for the first instance, then places
	 * panelRect so the postbg image ends 60 px above the screen bottom with the image's own width
	 * and height.
	 */
	public MapScene()
	{
		if (lastEncounterTick == 0)
		{
			killCycle = 200;
			lastEncounterTick = -200;
		}

		panelRect = new Rect(0, GameView.screenHeight - (ResourceCache.loadBitmap("postbg").getHeight()) - 60, ResourceCache.loadBitmap("postbg").getWidth(), GameView.screenHeight
				- (ResourceCache.loadBitmap("postbg").getHeight()) - 60 + (ResourceCache.loadBitmap("postbg").getHeight()));

		camera = new RenderBuffer();
		banner = new TaskSidebar();
	}

	/**
	 * Snaps the actor to (x, y) and faces it along the move, 2 for left and 3 for right, then 0
	 * for up and 1 for down, so a diagonal move ends with the vertical facing; it returns 1 in
	 * every case.
	 */
	private static byte faceActor(Actor actor, int x, int y)
	{
		if (actor.tileX != x)
		{
			if (actor.tileX > x)
				actor.faceDirection = 2;
			else
				actor.faceDirection = 3;
			actor.tileX = x;
		}
		if (actor.tileY != y)
		{
			if (actor.tileY > y)
				actor.faceDirection = 0;
			else
				actor.faceDirection = 1;
			actor.tileY = y;
		}
		return 1;
	}

	/**
	 * Reads a variable-length number at pos and moves readPos past it. A 0x7f byte is followed by
	 * a little-endian 16-bit value, three bytes in all, so 7f 10 27 gives 0x2710 = 10000. Any
	 * other byte is returned as its signed Java value and consumes one byte, so 0x05 gives 5 and
	 * 0x85 gives -123.
	 */
	private int readLength(byte[] data, int pos)
	{
		int ret = -1;
		if (data[pos] == 0x7f)
		{
			readPos = pos + 3;
			ret = (data[pos + 1] & 0xFF) + ((data[pos + 2] & 0xFF) << 8);
		}
		else if (data[pos] < 0x7f)
		{
			readPos = pos + 1;
			ret = data[pos];
		}

		return ret;
	}

	/**
	 * Reads a string whose first byte is 0x80 plus a length; length - 1 UTF-8 bytes follow it, and
	 * readPos is set to pos + 1 + length, one byte past the copied text. For 0x84 three bytes are
	 * decoded and readPos moves five bytes on. On any exception an empty string is returned and
	 * readPos is not moved.
	 */
	private String readString(byte[] data, int pos)
	{
		String str = "";
		try
		{
			int length = (data[pos] & 0xFF) - 0x80;
			byte[] strbuf = new byte[length - 1];
			System.arraycopy(data, pos + 1, strbuf, 0, length - 1);
			readPos = pos + 1 + length;
			str = new String(strbuf, "UTF-8");
		}
		catch (Exception e)
		{
		}
		return str;
	}

	/**
	 * Stores the camera in scaled pixels and keeps it on the map: when the scaled map is at least
	 * as wide as the screen, x is clamped to 0..mapWidth * scale - screenWidth; when it is
	 * narrower, x is half that negative gap so the map sits centred. Y works the same against
	 * viewHeight. Example: a map 240 wide at scale 1 on a 320 px screen gives cameraX = -40.
	 */
	private void clampCamera(int cx, int cy)
	{
		cameraX = cx;
		cameraY = cy;

		if (mapWidth * camera.getScale() - GameView.screenWidth >= 0)
		{
			if (cameraX < 0)
			{
				cameraX = 0;
			}
			else if (cameraX > mapWidth * camera.getScale() - GameView.screenWidth)
			{
				cameraX = (int) (mapWidth * camera.getScale() - GameView.screenWidth);
			}
		}
		else
		{
			cameraX = (int) (mapWidth * camera.getScale() - GameView.screenWidth) / 2;
		}

		if (mapHeight * camera.getScale() - viewHeight >= 0)
		{
			if (cameraY < 0)
			{
				cameraY = 0;
			}
			else if (cameraY > mapHeight * camera.getScale() - viewHeight)
			{
				cameraY = (int) (mapHeight * camera.getScale() - viewHeight);
			}
		}
		else
		{
			cameraY = (int) ((mapHeight * camera.getScale() - viewHeight) / 2);
		}
	}

	/**
	 * Places the actor at the middle of the screen width and of the view above the bottom panel,
	 * then lets clampCamera pull the camera back inside the map.
	 */
	private void centerOnActor(Actor actor)
	{
		int cameraX = (int) (actor.tileX * camera.getScale() - GameView.screenWidth / 2);
		int cameraY = (int) (actor.tileY * camera.getScale() - viewHeight / 2);

		clampCamera(cameraX, cameraY);
	}

	/**
	 * animTiles holds three ints per cell in row-major order (image id, module, draw flag), and a
	 * cell's position comes from its index: with 20 cells per row of 16 px, entry k = 66 is cell
	 * 22 drawn at (32, 16). Cells whose flag is 0 are skipped.
	 */
	private void drawAnimTiles(Canvas canvas)
	{
		int width = mapWidth / animCellSize;

		for (int k = 0; k < animTiles.length;)
		{
			if (animTiles[k + 2] != 0)
			{
				FrameImage image = ResourceCache.loadImg(animTiles[k]);
				if (image != null)
				{
					int x = ((k / 3) % width) * animCellSize;
					int y = ((k / 3) / width) * animCellSize;
					image.drawModule(canvas, x, y, animTiles[k + 1], 0, GameView.ticks, 20);
				}
			}
			k += 3;
		}
	}

	/**
	 * Draws the event whose six ints start at index n, lowering it by its sixth value.
	 */
	private void drawEvent(Canvas canvas, int n)
	{
		FrameImage image = ResourceCache.loadImg(eventSlots[n + 2]);

		if (image != null)
		{
			int x = eventSlots[n];
			int y = eventSlots[n + 1];

			image.drawModule(canvas, x, y + eventSlots[n + 5], eventSlots[n + 3], eventSlots[n + 4], GameView.ticks, 33);
		}
	}

	/**
	 * exp is split into whole segments of ten: 47 draws four full bar images 18 px after the
	 * frame's left edge, each one px apart, and clips a fifth to 7/10 of its width.
	 */
	private static void drawExpBar(Canvas canvas, Paint paint, int x, int y, int exp)
	{
		Bitmap frame = ResourceCache.loadBitmap("expfream");
		Bitmap bar = ResourceCache.loadBitmap("expbar");
		canvas.drawBitmap(frame, x, y, paint);
		int full = exp / 10;
		int extra = exp % 10;
		for (int i = 0; i < full; i++)
		{
			canvas.drawBitmap(bar, x + 18 + (bar.getWidth() + 1) * i, y + 2, paint);
		}
		if (extra > 0)
		{
			canvas.save();
			canvas.clipRect(x + 18 + (bar.getWidth() + 1) * full, y + 2, x + 18 + extra * bar.getWidth() / 10 + (bar.getWidth() + 1) * full, y + 2 + bar.getHeight());
			canvas.drawBitmap(bar, x + 18 + full * (bar.getWidth() + 1), y + 2, paint);
			canvas.restore();
		}
	}

	/**
	 * Pads the number text to three digits with leading zeros, draws card background b1, b2 or b3
	 * for posNo 0, 1 or other, the portrait sprite, the digits, and then blacks out the lost part
	 * of each bar from its right end. The hidden width is (100 - value) * 37 / 100, so a value of
	 * 60 hides 14 px of the first bar.
	 */
	private void drawHeroCard(Canvas canvas, Paint paint, int dx, int dy, int sptID, int[] frameNum, String text, int hp, int mp, int posNo)
	{
		while (text.length() < 3)
		{
			text = "0" + text;
		}
		int ox = 23;
		int oy = 22;
		if (posNo == 0)
		{
			canvas.drawBitmap(ResourceCache.loadBitmap("b1"), dx, dy, paint);
			ox = 23;
			oy = 22;
		}
		else if (posNo == 1)
		{
			canvas.drawBitmap(ResourceCache.loadBitmap("b2"), dx, dy, paint);
			ox = 22;
			oy = 34;
			// Card 1 also shows a 48 px bar from statusValues[1][7], hidden the same way: a value
			// of 75 blacks out 12 px.
			if (statusValues[1].length >= 8)
			{
				int v = 100 - statusValues[1][7];
				int width = v * 48 / 100;
				paint.setColor(0xff000000);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(dx + 87 - width, dy + 27, dx + 87, dy + 29, paint);
			}
		}
		else
		{
			canvas.drawBitmap(ResourceCache.loadBitmap("b3"), dx, dy, paint);
			ox = 20;
			oy = 20;
		}
		TileFrames spt = ResourceCache.loadSpt(sptID);
		if (spt != null)
		{
			// The static flag is raised only for the duration of this one sprite draw.
			MapScene.drawingIcon = true;
			spt.draw(canvas, frameNum, dx + ox, dy + oy, 0, GameView.ticks);
			MapScene.drawingIcon = false;
		}
		int oy2 = 28;
		if (posNo == 0)
		{
			oy2 = 28;
		}
		else if (posNo == 1)
		{
			oy2 = 26;
		}
		drawDigits(canvas, paint, dx + 3, dy + oy2, text);

		paint.setColor(0xff000000);
		int width2 = 100 - hp;
		width2 = width2 * 37 / 100;
		int ox2 = 89;
		int oy3 = 10;
		if (posNo == 0)
		{
			ox2 = 89;
			oy3 = 10;
		}
		else if (posNo == 1)
		{
			ox2 = 86;
			oy3 = 11;
		}
		else
		{
			ox2 = 84;
			oy3 = 10;
		}
		canvas.drawRect(dx + ox2 - width2, dy + oy3, dx + ox2 - width2 + width2, dy + oy3 + 7, paint);

		int width3 = 100 - mp;
		width3 = width3 * 37 / 100;
		int ox3 = 89;
		int oy4 = 20;
		if (posNo == 0)
		{
			ox3 = 89;
			oy4 = 20;
		}
		else if (posNo == 1)
		{
			ox3 = 86;
			oy4 = 21;
		}
		else
		{
			ox3 = 84;
			oy4 = 20;
		}
		canvas.drawRect(dx + ox3 - width3, dy + oy4, dx + ox3 - width3 + width3, dy + oy4 + 6, paint);
	}

	/**
	 * Draws each digit from the snum strip of 4 px glyphs: the canvas is clipped to one 4 by 5
	 * cell and the strip shifted left by digit * 4, so '7' shifts it by 28 px; each character
	 * advances 5 px.
	 */
	private static void drawDigits(Canvas canvas, Paint paint, int x, int y, String str)
	{
		for (int i = 0; i < str.length(); i++)
		{
			canvas.save();
			canvas.clipRect(x, y, x + 4, y + 5);
			canvas.drawBitmap(ResourceCache.loadBitmap("snum"), x - (((int) (str.charAt(i)) - 48) * 4), y, paint);
			canvas.restore();
			x = x + 5;
		}
	}

	/**
	 * Draws every five-int entry of fxSlots with its current animation frame; used for both the
	 * effects and the decorations tables.
	 */
	private static void drawEffects(Canvas canvas, int[] fxSlots)
	{
		for (int i = 0; i < fxSlots.length;)
		{
			FrameImage image = ResourceCache.loadImg(fxSlots[i + 2]);
			if (image != null)
			{
				image.drawModule(canvas, fxSlots[i], fxSlots[i + 1], fxSlots[i + 3], fxSlots[i + 4], GameView.ticks, 20);
			}
			i += 5;
		}
	}

	/**
	 * Creates an actor at pixel (x, y) whose height comes from its sprite's originY, or 32 when
	 * the sprite is not loaded, and appends it to actors. An npcId outside 0..4096 carries a name
	 * colour in its top four bits and the id in the low twelve: 0x3123 shows the name in colour
	 * entry 3 and keeps id 0x123.
	 */
	private void spawnActor(String name, int entityId, int walkFrames, int npcId, int x, int y, int[] idleFrames)
	{
		Actor actor = new Actor(x, y, this);
		actor.talking = true;
		actor.setText(name, (npcId < 0 || npcId > 4096) ? npcId & 0x0FFF : npcId);
		actor.spriteId = entityId;
		if (ResourceCache.loadSpt(actor.spriteId) != null)
		{
			actor.lastFrame = ResourceCache.loadSpt(actor.spriteId).originY;
		}
		else
		{
			actor.lastFrame = 32;
		}
		actor.frameNumber = 32;
		if (idleFrames != null)
		{
			actor.frameList = idleFrames;
		}
		actor.idleTicks = walkFrames;
		actor.npcId = (short) (npcId);

		// 高位表示名字颜色
		if (actor.npcId < 0 || actor.npcId > 4096)
		{
			int colour = ((actor.npcId >> 12) & 0xF) % 8;
			actor.nameColors[0] = new int[] { 0xFFFFFFFF, 0xFFFFFF00, 0xFF00FFFF, 0xFF00FF00, 0xFFFF00FF, 0xFFC0C0C0, 0xFFFF0000, 0xFF0000FF }[colour];
			actor.npcId = (short) ((((int) (actor.npcId)) & 0x0FFF));
		}

		actors.addElement(actor);
	}

	/**
	 * Half-open test in map pixels: left and top are inside, left + width and top + height are
	 * not.
	 */
	private boolean isHeroInRect(int left, int top, int width, int height)
	{
		return (hero.tileX >= left && hero.tileX < left + width && hero.tileY >= top && hero.tileY < top + height);
	}

	/**
	 * Finds the first trigger zone that, grown by triggerMargin on each side, holds the hero and
	 * returns the text whose key in triggerTexts equals the zone value divided by 100, so a value
	 * of 1203 looks up key 12. Only that first zone is tried; null when no zone holds the hero or
	 * no key matches.
	 */
	private String findNpcLine()
	{
		if (triggerZones != null)
		{
			for (int i = 0; i < triggerZones.length; i += 5)
			{
				if (isHeroInRect(triggerZones[i] - triggerMargin, triggerZones[i + 1] - triggerMargin, triggerZones[i + 2] + triggerMargin * 2, triggerZones[i + 3] + triggerMargin * 2))
				{
					int line = triggerZones[i + 4];
					for (int j = 0; j < triggerTexts.size(); j += 2)
					{
						if (triggerTexts.elementAt(j).equals(new Integer(line / 100)))
							return (String) triggerTexts.elementAt(j + 1);
					}
					break;
				}
			}
		}
		return null;
	}

	/** 每项 8 字节：x, y, 图片, 模块, 参数 */
	private static int[] parseTable(byte[] data, int offset, int size)
	{
		// Each 8-byte entry becomes five ints: signed x and y, the image id read unsigned, and the
		// module and blend bytes; only whole entries that fit in data are read.
		int entries = tableEntries(data, offset, size, 8);
		int ret[] = new int[entries * 5];
		for (int j = 0, i = 0; i < entries * 8; i += 8, j += 5)
		{
			ret[j] = readShort(data, offset + i);
			ret[j + 1] = readShort(data, offset + i + 2);
			ret[j + 2] = readShort(data, offset + i + 4) & 0xFFFF;
			ret[j + 3] = data[offset + i + 6] & 0xFF;
			ret[j + 4] = data[offset + i + 7] & 0xFF;
		}
		return ret;
	}

	/**
	 * Searches from the end, so when two actors share an id the one added last is returned; null
	 * if none has it.
	 */
	private Actor findActor(int npcId)
	{
		Actor actor = null;
		for (int i = actors.size() - 1; i >= 0; i--)
		{
			actor = (Actor) actors.elementAt(i);
			if (actor.npcId == npcId)
				return actor;
		}
		return null;
	}

	/**
	 * Splits the text on char 29 into entries and each entry on char 28 into a name followed by
	 * integers; an empty entry leaves null in both arrays and an empty field leaves 0. A null or
	 * empty string clears both arrays, which turns off the cards in drawHud.
	 */
	private void parseStatusList(String str)
	{
		if (str == null || str.length() == 0)
		{
			statusNames = null;
			statusValues = null;
		}
		else
		{
			String[] statusList = Tokenizer.split(str, "\u001d");
			statusNames = new String[statusList.length];
			statusValues = new int[statusList.length][];
			for (int i = 0; i < statusList.length; i++)
			{
				if (statusList[i] == null || statusList[i].length() == 0)
				{
					continue;
				}
				String[] status_per_list = Tokenizer.split(statusList[i], "\u001c");
				statusNames[i] = status_per_list[0];
				statusValues[i] = new int[status_per_list.length - 1];
				for (int j = 0; j < statusValues[i].length; j++)
				{
					if (status_per_list[j + 1] != null && status_per_list[j + 1].length() > 0)
					{
						statusValues[i][j] = Integer.parseInt(status_per_list[j + 1]);
					}
				}
			}
		}
	}

	/**
	 * Decodes a map blob. Byte 0 must not be 1, byte 2 picks the walk cell size, byte 3 the tile
	 * image size, bytes 4 to 7 give width and height, and six offset/size pairs at 8, 12, 16, 20,
	 * 24 and 28 locate the grid, tiles, triggers, effects, events and decorations. A short blob,
	 * byte 0 equal to 1 or a non-positive size posts an error line to pendingLines and leaves
	 * mapHeight at 0 so nothing is drawn.
	 */
	private void addMapLine(byte[] data)
	{
		actors.removeAllElements();
		mapHeight = 0;
		if (data.length < 32)
		{
			GameView.pendingLines.addElement("<pmg>地图格式错误");
			return;
		}
		if (data[0] == 1)
		{
			GameView.pendingLines.addElement("<pmg>地图格式错误");
			return;
		}
		else
		{
			// Values other than 0..3 keep the cell sizes of the previous map.
			switch (data[2])
			{
			case 0:
				tileWidth = 8;
				tileHeight = 4;
				cellHeight = 4;
				cellWidth = 8;
				break;
			case 1:
				tileWidth = 8;
				tileHeight = 8;
				cellHeight = 8;
				cellWidth = 8;
				break;
			case 2:
				tileWidth = 16;
				tileHeight = 8;
				cellHeight = 8;
				cellWidth = 16;
				break;
			case 3:
				tileWidth = 16;
				tileHeight = 16;
				cellHeight = 16;
				cellWidth = 16;
				break;
			}
			// Values other than 1..3 keep the tile sizes of the previous map.
			switch (data[3])
			{
			case 1:
				animCellSize = 16;
				decorCellSize = 16;
				eventCellSize = 16;
				effectCellSize = 16;
				break;
			case 2:
				animCellSize = 16 * 2;
				decorCellSize = 16 * 2;
				eventCellSize = 16 * 2;
				effectCellSize = 16 * 2;
				break;
			case 3:
				animCellSize = 16 * 4;
				decorCellSize = 16 * 4;
				eventCellSize = 16 * 4;
				effectCellSize = 16 * 4;
				break;
			}
			mapWidth = readShort(data, 4);
			mapHeight = readShort(data, 6);
			if (mapWidth <= 0 || mapHeight <= 0)
			{
				mapHeight = 0;
				GameView.pendingLines.addElement("<pmg>地图格式错误");
				return;
			}
			// A 640 by 480 map with 16 by 8 cells gives 40 columns and 60 rows.
			gridCols = mapWidth / tileWidth;
			gridRows = mapHeight / tileHeight;
		}

		// 通行网格
		int n = 8;
		// The grid table is a list of little-endian 16-bit words that fill cells in row-major
		// order.
		int gridOffset = MapScene.readShort(data, n);
		int gridSize = MapScene.readShort(data, n + 2);
		n = gridOffset;
		int gridEntries = tableEntries(data, gridOffset, gridSize, 2);

		int[][] grid = (int[][]) Array.newInstance(Integer.TYPE, new int[] { gridRows, gridCols });
		int cellCount = gridRows * gridCols;
		int cell = 0, y = 0;
		int v, tmp;
		boolean bl;
		for (int i = 0; i < gridEntries * 2; i += 2, n += 2)
		{
			v = readShort(data, n);
			// A word with bit 15 set is a run: bit 14 is the value and the low 14 bits the count,
			// so 0xC005 sets five cells to 1.
			if ((v & 0x8000) > 0)
			{
				// 同一个值重复若干格
				bl = (v & 0x4000) > 0;
				v = v & 0x3fff;
				// Runs stop at the last cell, and cells never reached keep the 0 they were
				// allocated with.
				for (int j = 0; j < v && cell < cellCount; j++)
				{
					grid[cell / gridCols][cell % gridCols] = bl ? 1 : 0;
					cell++;
				}
			}
			else
			{
				// 每一位一格，共 14 格
				for (int j = 0; j < 14 && cell < cellCount; j++)
				{
					// Bits are taken lowest first, so 0x0003 sets two cells to 1 and the next
					// twelve to 0.
					bl = ((1 << j) & v) > 0;
					y = cell / gridCols;
					tmp = cell % gridCols;
					grid[y][tmp] = bl ? 1 : 0;
					cell++;
					if (cell >= gridRows * gridCols)
						break;
				}
			}
		}

		// The finder and blockGrid share one array, so both see the same walkability.
		pathFinder = new PathFinder(grid, gridCols, gridRows);
		blockGrid = grid;

		// 地图图块
		n = 12;
		// Each 4-byte tile record is a 16-bit image id, a module byte and a control byte: its low
		// six bits repeat the record over that many cells, bit 7 adds the repeat index to the
		// module and bit 6 sets the draw flag. Control 0xC3 with module 10 fills three drawn cells
		// with modules 10, 11 and 12.
		int offset = MapScene.readShort(data, n);
		int size = MapScene.readShort(data, n + 2);
		n = offset;
		int tileEntries = tableEntries(data, offset, size, 4);
		// One three-int slot per cell; records are written in order and stop once the array is
		// full.
		int[] frameArr = new int[3 * (mapWidth / animCellSize) * (mapHeight / decorCellSize)];
		int cnt = 0;
		for (int i = 0, idx, posX, posY; i < tileEntries * 4; i = i + 4)
		{
			idx = (0xFFFF & readShort(data, n + i));
			posX = data[n + i + 2] & 0xFF;
			posY = data[n + i + 3] & 0xFF;
			for (int j = 0; j < (posY & 0x3F) && cnt + 2 < frameArr.length; j++)
			{
				frameArr[cnt] = idx;
				if ((posY & 0x80) > 0)
				{
					frameArr[cnt + 1] = posX + j;
				}
				else
				{
					frameArr[cnt + 1] = posX;
				}
				if ((posY & 0x40) > 0)
				{
					frameArr[cnt + 2] = 1;
				}
				else
				{
					frameArr[cnt + 2] = 0;
				}
				cnt = cnt + 3;
			}
		}
		animTiles = frameArr;

		// 触发区域，每项 10 字节
		n = readShort(data, 16);
		size = readShort(data, 18);
		cnt = 0;
		int entries = tableEntries(data, n, size, 10);
		int[] arr3 = new int[entries * 5];
		for (int i = 0; i < entries * 10; i = i + 10)
		{
			arr3[cnt] = readShort(data, n + i);
			arr3[cnt + 1] = readShort(data, n + i + 2);
			arr3[cnt + 2] = readShort(data, n + i + 4);
			arr3[cnt + 3] = readShort(data, n + i + 6);
			arr3[cnt + 4] = readShort(data, n + i + 8);
			cnt = cnt + 5;
		}
		triggerZones = arr3;

		// Effects use the shared 8-byte layout of parseTable.
		effects = parseTable(data, readShort(data, 20), readShort(data, 22));

		// 事件物件，每项 10 字节
		n = readShort(data, 24);
		size = readShort(data, 26);
		cnt = 0;
		entries = tableEntries(data, n, size, 10);
		arr3 = new int[entries * 6];
		for (int i = 0; i < entries * 10; i = i + 10)
		{
			arr3[cnt] = readShort(data, n + i);
			arr3[cnt + 1] = readShort(data, n + i + 2);
			arr3[cnt + 2] = readShort(data, n + i + 4) & 0xFFFF;
			arr3[cnt + 3] = data[n + i + 6] & 0xFF;
			arr3[cnt + 4] = data[n + i + 7] & 0xFF;
			arr3[cnt + 5] = readShort(data, n + i + 8);
			cnt = cnt + 6;
		}
		eventSlots = arr3;

		decorations = parseTable(data, readShort(data, 28), readShort(data, 30));

		// Initial camera: a negative offset centres a map smaller than the view, otherwise the
		// origin; render recentres on the hero once one is set.
		if (mapWidth < GameView.screenWidth)
			cameraX = (mapWidth - GameView.screenWidth) / 2;
		else
			cameraX = 0;
		if (mapHeight < viewHeight)
			cameraY = (mapHeight - viewHeight) / 2;
		else
			cameraY = 0;

		// Bitmaps of the same size are reused and only cleared to black; camera.setup runs only
		// when mapCache is reallocated.
		if (mapBitmap == null || mapBitmap.getWidth() != mapWidth || mapBitmap.getHeight() != mapHeight)
		{
			mapBitmap = Bitmap.createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_8888);
			mapCanvas = new Canvas(mapBitmap);
		}
		else
		{
			if (mapCanvas == null)
				mapCanvas = new Canvas(mapBitmap);
			mapCanvas.drawColor(0xff000000);
		}

		if (mapCache == null || mapCache.getWidth() != mapWidth || mapCache.getHeight() != mapHeight)
		{
			mapCache = Bitmap.createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_8888);
			mapCacheCanvas = new Canvas(mapCache);
			camera.setup(mapWidth, mapHeight);
		}
		else
		{
			if (mapCacheCanvas == null)
				mapCacheCanvas = new Canvas(mapCache);
			mapCacheCanvas.drawColor(0xff000000);
		}

		// Must come after every table above has been parsed, since it draws from animTiles,
		// effects, eventSlots and decorations.
		rebuildMapCache();

		// A pending <r>stop (-4) survives the map change.
		if (mode != -4)
		{
			mode = 0;
		}
		TouchInput.clearTouch();
		monsterCount = 0;
		GameView.inputLocked = false;
		if (GameView.instance.overlay.mode == 1)
		{
			GameView.instance.overlay.startAtBegin(0);
		}
		else
		{
			GameView.instance.overlay.startAtBegin(5);
		}
	}

	/** 表中能从 data 完整读出的项数 */
	private static int tableEntries(byte[] data, int offset, int size, int entrySize)
	{
		// A negative or out-of-range offset or a non-positive size gives 0 entries; otherwise size
		// is cut to the bytes left and rounded down, so offset 100, size 50, 130 bytes of data and
		// 10-byte entries give 3.
		if (offset < 0 || size <= 0 || offset >= data.length)
			return 0;
		return Math.min(size, data.length - offset) / entrySize;
	}

	private static int readShort(byte[] data, int offset)
	{
		// Little-endian signed 16-bit read: 34 12 gives 0x1234 and FF FF gives -1; callers mask
		// with 0xFFFF where they need it unsigned.
		int value = (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8);
		if (value > 32767)
			value = -(65536 - value);
		return value;
	}

	/**
	 * Interprets one story line: the character at index 3 selects the command and its arguments
	 * start at index 5, separated by spaces. Timed commands store a new int array in command with
	 * its kind in [0] (1 shake, 2 scroll, 3 dialogue, 4 wait, 5 after a battle call); other
	 * commands leave command as it was. The field is returned, so after an instant command
	 * updateStory sees null and moves on to the next line.
	 */
	private int[] parseCommand(String str)
	{
		char charat3 = str.charAt(3);
		if (charat3 == 's')
		{
			// s frames text: a non-positive frame count becomes -1, so the countdown in
			// updateStory never reaches 0 and only an empty screen stack ends the dialogue. Text
			// starting with <pmg opens a MenuEntry, anything else goes to the stage.
			int nIndex = str.indexOf(" ", 5);
			int time = Integer.parseInt(str.substring(5, nIndex));
			command = new int[2];
			command[0] = 3;
			command[1] = (time <= 0 ? -1 : time);
			String raw = str.substring(nIndex + 1);
			if (raw.startsWith("<pmg"))
			{
				MenuEntry menuEntry = new MenuEntry();
				menuEntry.parse(raw);
				ScreenBase.push(menuEntry);
			}
			else
			{
				GameView.stage.showText(raw);
			}
			GameView.inputLocked = false;
		}
		else if (charat3 == 'k')
		{
			// k frames: shakes for that many story steps, 4 when not positive, with input locked.
			command = new int[4];
			command[0] = 1;
			command[1] = Integer.parseInt(str.substring(5));
			if (command[1] <= 0)
			{
				command[1] = 4;
			}
			shakeX = 0;
			shakeY = 0;
			command[2] = shakeX;
			GameView.inputLocked = true;
		}
		else if (charat3 == 'f' || charat3 == 'z')
		{
			// f frames x y centres the camera on 8 px cell (x, y); z frames x y moves it by (x, y)
			// cells from where it is. A non-positive frame count becomes 4.
			int target_index = str.indexOf(" ", 5);
			command = new int[4];
			command[0] = 2;
			command[1] = Integer.parseInt(str.substring(5, target_index));
			if (command[1] <= 0)
			{
				command[1] = 4;
			}
			int m_index = str.indexOf(" ", target_index + 1);
			command[2] = Integer.parseInt(str.substring(target_index + 1, m_index));
			command[3] = Integer.parseInt(str.substring(m_index + 1));
			if (charat3 == 'z')
			{
				command[2] = command[2] * 8 + cameraX;
				command[3] = command[3] * 8 + cameraY;
			}
			else
			{
				command[2] = (int) (command[2] * 8) - GameView.screenWidth / 2;
				command[3] = (int) (command[3] * 8) - viewHeight / 2;
			}
			// When the x target differs from cameraX, the y target is replaced by cameraY, so one
			// scroll moves along x only.
			if (command[2] != cameraX)
			{
				command[3] = cameraY;
			}
			GameView.inputLocked = true;
		}
		else if (charat3 == 'c')
		{
			// c name sprite idle npcId x y spawns an actor at 8 px cell (x, y); sprite 0 takes the
			// hero's sprite, and sprites below 12 copy the frame list of the actor with heroId.
			int trueName_index = str.indexOf(" ", 5);
			String trueName = str.substring(5, trueName_index);
			int m_index = str.indexOf(" ", trueName_index + 1);
			int spriteId = Integer.parseInt(str.substring(trueName_index + 1, m_index));
			if (spriteId == 0)
			{
				spriteId = hero.spriteId;
			}
			int n_index = str.indexOf(" ", m_index + 1);
			m_index++;
			int idleTicks = Integer.parseInt(str.substring(m_index, n_index));
			m_index = str.indexOf(" ", n_index + 1);
			int npcId = Integer.parseInt(str.substring(n_index + 1, m_index));
			n_index = str.indexOf(" ", m_index + 1);
			int posX = Integer.parseInt(str.substring(m_index + 1, n_index));
			int posY = Integer.parseInt(str.substring(n_index + 1));
			spawnActor(trueName, spriteId, idleTicks, npcId, posX * 8, posY * 8, spriteId < 12 ? findActor(heroId).frameList : null);
		}
		else if (charat3 == 'n')
		{
			storyEndTag = str.substring(5);
		}
		else if (charat3 == 'd')
		{
			// d npcId removes the first actor with that id.
			String nId = str.substring(5);
			removeActor(Integer.parseInt(nId));
		}
		else if (charat3 == 'm')
		{
			// m npcId digits queues one walkActor step per digit for that actor: 1 or 5 up, 2 or 6
			// down, 3 or 7 left, 4 or 8 right; characters outside 0..8 are skipped.
			int lastIndex = str.lastIndexOf(' ');
			Actor actor = findActor(Integer.parseInt(str.substring(5, lastIndex)));
			if (actor != null)
			{
				if (actor.path == null)
				{
					actor.path = new Vector();
				}
				str = str.substring(lastIndex + 1);
				for (int i = 0; i < str.length(); i = i + 1)
				{
					char charAt = str.charAt(i);
					if (actor == null || charAt > '8' || charAt < '0')
						continue;
					int dx, dy;
					switch (charAt)
					{
					case '2':
					case '6':
						dx = 0;
						dy = 1;
						break;
					case '3':
					case '7':
						dx = -1;
						dy = 0;
						break;
					case '4':
					case '8':
						dx = 1;
						dy = 0;
						break;
					case '1':
					case '5':
						dx = 0;
						dy = -1;
						break;
					default:
						dx = 0;
						dy = 0;
						break;
					}
					walkActor(dx, dy, blockGrid, actor);
				}
			}
			GameView.inputLocked = true;
		}
		else if (charat3 == 'a')
		{
			// a args forwards "~t l args" to the game view, resets BattleScreen.frameCounter and
			// sets the view's wait timer to 60 with input locked.
			str = str.substring(5);
			GameView.handleCommand("~t l " + str);
			BattleScreen.frameCounter = 0;
			GameView.inputLocked = true;
			command = new int[2];
			command[0] = 5;
			GameView.waitTimer = 60;
		}
		else if (charat3 == 'w')
		{
			// w frames pauses the story for that many steps.
			command = new int[2];
			command[0] = 4;
			command[1] = Integer.parseInt(str.substring(5));
			GameView.inputLocked = true;
		}
		else if (charat3 == 'p')
		{
			// p digits does for the hero what m does for another actor, using the same digit
			// directions.
			if (hero == null)
			{
				hero = findActor(heroId);
			}
			if (hero != null)
			{
				if (hero.path == null)
				{
					hero.path = new Vector();
				}
				String moves = str.substring(5);
				for (int i = 0; i < moves.length(); i = i + 1)
				{
					Actor actor = findActor(heroId);
					char charAt = moves.charAt(i);
					if (actor == null || charAt > '8' || charAt < '0')
					{
						continue;
					}
					int dx, dy;
					switch (charAt)
					{
					case '2':
					case '6':
						dx = 0;
						dy = 1;
						break;
					case '3':
					case '7':
						dx = -1;
						dy = 0;
						break;
					case '4':
					case '8':
						dx = 1;
						dy = 0;
						break;
					case '1':
					case '5':
						dx = 0;
						dy = -1;
						break;
					default:
						dx = 0;
						dy = 0;
						break;
					}
					walkActor(dx, dy, blockGrid, actor);
				}
				GameView.inputLocked = true;
			}
		}
		else if (charat3 == 'l')
		{
			GameView.inputLocked = false;
		}
		else if (charat3 == 't')
		{
			// t c with c '0' drops the full-screen image and removes tou3, tou7 and toua from the
			// bitmap cache; any other character selects image "tou" + c, which render stretches
			// over the view.
			charat3 = str.charAt(5);
			if (charat3 == '0')
			{
				effectName = null;
				ResourceCache.bitmaps.remove("tou3");
				ResourceCache.bitmaps.remove("tou7");
				ResourceCache.bitmaps.remove("toua");
			}
			else
			{
				effectName = "tou" + charat3;
			}
		}
		else if (charat3 == 'r')
		{
			// r text sends the rest of the line to the game view unchanged.
			GameView.handleCommand(str.substring(5));
		}
		else if (charat3 == 'h')
		{
			canSkip = false;
		}
		return command;
	}

	/**
	 * Draws the HUD and rebuilds buttonFlags from what was actually drawn: 0x01 card 0, 0x02 card
	 * 1, 0x04 and 0x08 the first two small cards, 0x10 the blood bottle. reset reads these bits so
	 * a tap only acts on a visible button.
	 */
	private void drawHud(Canvas canvas, Paint paint)
	{
		buttonFlags = 0;

		if (title2 != null)
		{
			String str = title2;
			titleWidth = (int) GameView.measureText(str);
			canvas.drawBitmap(titleBitmap, GameView.screenWidth - titleBitmap.getWidth(), 0, paint);
			TextRenderer.drawText(canvas, paint, str, GameView.screenWidth - titleBitmap.getWidth() + (titleBitmap.getWidth() - titleWidth - 15) / 2, (titleBitmap.getHeight() - GameView.fontHeight) / 2 + 7, '1', 0xff000000, 0xffffffff, 20);
		}

		if (statusNames != null)
		{
			if (statusNames[0].length() > 0)
			{
				int[] n_arr = new int[4];
				n_arr[1] = statusValues[0][1];
				n_arr[2] = statusValues[0][2];
				n_arr[3] = statusValues[0][3];
				drawHeroCard(canvas, paint, 0, 0, statusValues[0][0], n_arr, "" + statusValues[0][4], statusValues[0][5], statusValues[0][6], 0);
				buttonFlags |= 0x01;
			}
			if (statusNames.length > 1 && statusNames[1] != null)
			{
				int[] n_arr = new int[4];
				n_arr[1] = statusValues[1][1];
				n_arr[2] = statusValues[1][2];
				n_arr[3] = statusValues[1][3];
				drawHeroCard(canvas, paint, 90, 0, statusValues[1][0], n_arr, "" + statusValues[1][4], statusValues[1][5], statusValues[1][6], 1);
				buttonFlags |= 0x02;
			}
			// Small cards stack 35 px apart from y 50; 71 / 2 is 35 in integer division, so the
			// second small card sets 0x08 and later ones set no bit.
			for (int i = 2, outer_xp_index = 0; i < statusValues.length; i++, outer_xp_index += 35)
			{
				int[] n_arr = new int[4];
				n_arr[1] = statusValues[i][1];
				n_arr[2] = statusValues[i][2];
				n_arr[3] = statusValues[i][3];
				drawHeroCard(canvas, paint, 0, 50 + outer_xp_index, statusValues[i][0], n_arr, "" + statusValues[i][4], statusValues[i][5], statusValues[i][6], 2);
				if (outer_xp_index == 0)
				{
					buttonFlags |= 0x04;
				}
				else if (outer_xp_index == 71 / 2)
				{
					buttonFlags |= 0x08;
				}
			}
		}
		boolean isMenu = false;
		for (int i = 0; i < ScreenBase.screens.size(); i++)
		{
			if (ScreenBase.screens.elementAt(i) instanceof MenuView || ScreenBase.screens.elementAt(i) instanceof MenuEntry)
			{
				isMenu = true;
				break;
			}
		}
		if (!isMenu)
		{
			if (statusValues != null && statusValues[0].length >= 8)
			{
				int exp = statusValues[0][7];
				drawExpBar(canvas, paint, (GameView.screenWidth - 320) / 2, GameView.screenHeight - 9, exp);
			}
			canvas.drawBitmap(ResourceCache.loadBitmap("postbg"), panelRect.left, panelRect.top, paint);
			Bitmap bmp = ResourceCache.loadBitmap("shortkeybar");
			// While a quick-bar slot is held (pressedButton 5), the bar is drawn through three
			// clips so only slot skillSlot, 53 px wide, shows the pressed image; slot 2 covers x
			// 106 to 159.
			if (GameView.pressedButton == 5)
			{
				int y = GameView.screenHeight - 75;
				canvas.save();
				canvas.clipRect(0, y, skillSlot * 53, y + 65);
				canvas.drawBitmap(bmp, 0, y, paint);
				canvas.restore();
				canvas.save();
				canvas.clipRect(skillSlot * 53 + 53, y, 320, y + 65);
				canvas.drawBitmap(bmp, 0, y, paint);
				canvas.restore();
				canvas.save();
				canvas.clipRect(skillSlot * 53, y, skillSlot * 53 + 53, y + 65);
				canvas.drawBitmap(ResourceCache.loadBitmap("shortkeybar_1"), 0, y, paint);
				canvas.restore();
			}
			else
			{
				canvas.drawBitmap(bmp, 0, GameView.screenHeight - 75, paint);
			}
			Bitmap bmp2;
			if (GameView.pressedButton == 1)
				bmp2 = ResourceCache.loadBitmap("keychatmark_1");
			else
				bmp2 = ResourceCache.loadBitmap("keychatmark");
			canvas.drawBitmap(bmp2, keyChatRect.left, keyChatRect.top, paint);
			canvas.save();
			canvas.clipRect(attackRect);
			Bitmap bmpAttack;
			if (GameView.pressedButton == 2)
				bmpAttack = ResourceCache.loadBitmap("jian_1");
			else
				bmpAttack = ResourceCache.loadBitmap("jian");
			canvas.drawBitmap(bmpAttack, attackRect.left, attackRect.top, paint);
			canvas.restore();
			// The bottle image holds 32 px frames side by side, and bottleLevel shifts it so frame
			// 0, 1 or 2 shows inside bloodRect.
			if (GameView.stage.bottleLevel < 3 && GameView.stage.bottleLevel >= 0)
			{
				canvas.save();
				canvas.clipRect(bloodRect);
				Bitmap blood;
				if (GameView.pressedButton == 4)
					blood = ResourceCache.loadBitmap("bloodbot_1");
				else
					blood = ResourceCache.loadBitmap("bloodbot");
				canvas.drawBitmap(blood, bloodRect.left - GameView.stage.bottleLevel * 32, bloodRect.top, paint);
				canvas.restore();
				buttonFlags |= 0x10;
			}
		}
	}

	/**
	 * Builds the settings dialog spec from the current settings: four groups separated by ||0||,
	 * options within a group joined by $, and each option written as label#1 when selected or
	 * label#0. cipherKey 0, 1 or 2 marks one of the three name display options; each other pair is
	 * written so that exactly one of its two options is 1.
	 */
	public static void sendSettingsDialog()
	{
		int othersHidden = 0, othersShown = 0;
		int effectOff = 0, effectOn = 0;
		int vibrate = 0, vibrate2 = 0;
		int[] res1 = new int[3];
		for (int i = 0; i < res1.length; i++)
		{
			if (GameView.cipherKey == i)
			{
				res1[i] = 1;
			}
			else
			{
				res1[i] = 0;
			}
		}
		if (!hideOthers)
		{
			othersHidden = 0;
			othersShown = 1;
		}
		else
		{
			othersHidden = 1;
			othersShown = 0;
		}
		if (!hideBattleEffects)
		{
			effectOff = 0;
			effectOn = 1;
		}
		else
		{
			effectOff = 1;
			effectOn = 0;
		}
		if (GameView.vibrationEnabled)
		{
			vibrate = 0;
			vibrate2 = 1;
		}
		else
		{
			vibrate = 1;
			vibrate2 = 0;
		}
		CheckBoxDialog dlgCheckList = new CheckBoxDialog();
		String raw = "dataset ||closedata||";
		raw += "画面||0||";
		raw += "显示自己名字和称号#" + res1[0] + "$";
		raw += "显示别人的名字和称号#" + res1[1] + "$";
		raw += "不显示名字和称号#" + res1[2];
		raw += "||0||";
		raw += "显示周围的人和宠物#" + othersShown + "$";
		raw += "隐藏周围的人和宠物#" + othersHidden;
		raw += "||0||";
		raw += "开启战斗效果#" + effectOn + "$";
		raw += "隐藏战斗效果#" + effectOff;
		raw += "||0||";
		raw += "开启震动效果#" + vibrate2 + "$";
		raw += "关闭震动效果#" + vibrate;
		dlgCheckList.onInit(raw);
		ScreenBase.push(dlgCheckList);
	}

	/**
	 * Walks actors from the last added; a tap inside an NPC's box (npcId 1000 or more, frameNumber
	 * wide centred on tileX, lastFrame tall ending at tileY, in screen coordinates) counts only if
	 * the hero's box overlaps it. The NPC's menu text is queued when no screen is open; without
	 * one, "o 1 id" is sent with input locked. Returns true for any such tap.
	 */
	private boolean checkHeroInteract()
	{
		for (int i = actors.size() - 1; i >= 0; i--)
		{
			Actor actor = (Actor) actors.elementAt(i);
			final int ox = actor.tileX - cameraX - actor.frameNumber / 2;
			final int oy = actor.tileY - cameraY - actor.lastFrame;
			final int w = actor.frameNumber;
			final int h = actor.lastFrame;

			if (actor.npcId >= 1000 && hero != null && TouchInput.isTapped((float) ox, (float) oy, (float) w, (float) h))
			{
				// 点中的 NPC 需与玩家相邻
				Actor self = hero;
				boolean isTarget = !(self.tileX + self.frameNumber / 2 <= actor.tileX - actor.frameNumber / 2 || self.tileX - self.frameNumber / 2 >= actor.tileX + actor.frameNumber / 2 || self.tileY <= actor.tileY - actor.lastFrame || self.tileY
						- self.lastFrame >= actor.tileY);

				if (isTarget)
				{
					String handleTrigger = actor.buildMenuText();
					if (handleTrigger != null)
					{
						if (ScreenBase.isEmpty())
						{
							GameView.pendingLines.addElement(handleTrigger);
						}
					}
					else
					{
						GameView.inputLocked = true;
						String command = "o 1 " + actor.npcId;
						GameView.handleCommand(command);
						GameView.waitTimer = 60;
					}
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Advances the running story command one step; when none is running it pulls queued lines
	 * until one starts a timed command. Returns 0 while the story has work, and -1 once the queue
	 * is empty, after sending storyend (with the n tag if one was set), clearing GameView.loaded
	 * and recentring on the hero.
	 */
	private byte updateStory()
	{
		if (command != null)
		{
			if (command[0] == 1)
			{
				// 镜头晃动
				command[1]--;
				// The previous offset is undone before a new one is applied, so the canvas never
				// drifts; the last step leaves it untranslated.
				GameView.canvas.translate(-shakeX, -shakeY);
				shakeX = GameView.random.nextInt() % 4;
				shakeY = GameView.random.nextInt() % 4;
				if (command[1] != 0)
				{
					GameView.canvas.translate(shakeX, shakeY);
				}
				else
				{
					command = null;
					shakeX = 0;
					shakeY = 0;
				}
			}
			else if (command[0] == 2)
			{
				// 滚动视角
				if (command[1] <= 0)
				{
					clampCamera(command[2], command[3]);
					command = null;
				}
				else
				{
					// Moves 1/n of the remaining distance per step: with n = 4 and 100 px to go it
					// moves 25 px four times, and at n = 0 it lands exactly on the clamped target.
					clampCamera(cameraX + (command[2] - cameraX) / command[1], cameraY + (command[3] - cameraY) / command[1]);
					command[1]--;
				}
			}
			else if (command[0] == 3)
			{
				// 对话
				command[1]--;
				if (command[1] == 0)
				{
					// Timeout closes every pushed screen and hides the stage text.
					ScreenBase.clearScreens();
					GameView.stage.showing = false;
					command = null;
				}
				if (ScreenBase.isEmpty())
				{
					command = null;
				}
			}
			else if (command[0] == 4)
			{
				// 等待
				command[1]--;
				if (command[1] <= 0)
				{
					command = null;
				}
			}
		}
		if (command != null)
		{
			return 0;
		}
		if (storyQueue.size() > 0)
		{
			// Each line is removed after parsing, so a run of instant commands is consumed in a
			// single call.
			do
			{
				String firstElement = (String) storyQueue.firstElement();
				command = parseCommand(firstElement);
				storyQueue.removeElement(firstElement);
			} while (command == null && storyQueue.size() > 0);

			return 0;
		}
		canSkip = true;
		if (storyEndTag == null)
		{
			GameView.handleCommand("storyend");
		}
		else
		{
			GameView.handleCommand("storyend " + storyEndTag);
			storyEndTag = null;
		}
		GameView.loaded = false;
		centerOnActor(hero);
		return -1;
	}

	/** @return 是否发送了触发区域的命令 */
	private boolean checkPathArrival()
	{
		// Works only when no path walk is running: finds the first trigger zone that holds the
		// hero. Standing outside every zone resets hero.lastZone to 0; a zone whose value does not
		// end in 0 sends "t l value" once, when input is unlocked and the value differs from
		// lastZone. A value of 1203 fires, 1200 never does.
		boolean result = false;
		if (!isWalking)
		{
			int arrivalZone = 0;
			for (int j = 0; j < triggerZones.length; j += 5)
			{
				if (isHeroInRect(triggerZones[j], triggerZones[j + 1], triggerZones[j + 2], triggerZones[j + 3]))
				{
					arrivalZone = triggerZones[j + 4];
					break;
				}
			}
			if (arrivalZone == 0)
			{
				hero.lastZone = arrivalZone;
			}
			if (arrivalZone % 10 != 0 && !GameView.inputLocked && hero.lastZone != arrivalZone)
			{
				hero.lastZone = arrivalZone;
				GameView.handleCommand("t l " + arrivalZone);
				GameView.instance.overlay.startAtBegin(1);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Per-update input: back sends quit and drops pending input. During a path walk nothing else
	 * runs; while a story plays the story is stepped and input swallowed. Otherwise arrows step
	 * the hero in mode 0 and number keys go to the game view.
	 */
	@Override
	public final void tick()
	{
		if (TouchInput.isBackPressed())
		{
			GameView.handleCommand("quit");
			TouchInput.clearKeys();
			TouchInput.clearTouch();
		}
		if (isWalking)
			return;
		if (storyQueue != null)
		{
			byte ret = updateStory();
			if (ret < 0)
			{
				storyQueue = null;
				talkIcon = null;
			}
			TouchInput.clearKeys();
			TouchInput.clearTouch();
			return;
		}
		if (hero != null && mode == 0)
		{
			if (TouchInput.isUpPressed() || TouchInput.isUpAltPressed())
			{
				walkActor(0, -1, blockGrid, hero);
			}
			else if (TouchInput.isDownPressed() || TouchInput.isDownAltPressed())
			{
				walkActor(0, 1, blockGrid, hero);
			}
			else if (TouchInput.isLeftPressed() || TouchInput.isLeftAltPressed())
			{
				walkActor(-1, 0, blockGrid, hero);
			}
			else if (TouchInput.isRightPressed() || TouchInput.isRightAltPressed())
			{
				walkActor(1, 0, blockGrid, hero);
			}
		}
		int key = TouchInput.getNumberKey();
		// Keys 0, 1, 3, 7 and 9 are sent as char 28 plus the digit; key 5 is sent as ~5, and for
		// the other keys OK sends char 28 plus 1 and Cancel char 28 plus 0.
		if (key != 0 && key != 1 && key != 3 && key != 7 && key != 9)
		{
			if (key == 5)
			{
				GameView.handleCommand("~" + key);
			}
			else if (TouchInput.isOkPressed())
			{
				String command = "" + (char) 28 + 1;
				GameView.handleCommand(command);
				TouchInput.clearKeys();
				TouchInput.clearTouch();
			}
			else if (TouchInput.isCancelPressed())
			{
				String command = "" + (char) 28 + 0;
				GameView.handleCommand(command);
				TouchInput.clearKeys();
				TouchInput.clearTouch();
			}
		}
		else
		{
			String command = "" + (char) 28 + key;
			GameView.handleCommand(command);
			TouchInput.clearKeys();
			TouchInput.clearTouch();
		}
	}

	/**
	 * Redraws both map images. mapBitmap gets tiles, effects, event objects and decorations, with
	 * actors skipped because drawAllowed is false; mapCache gets tiles and only the effect modules
	 * whose fourth rect value is non-zero, the static ones, while animated ones are drawn every
	 * frame by render.
	 */
	public final void rebuildMapCache()
	{
		drawAllowed = false;
		if (mapCanvas != null && mapBitmap != null)
		{
			mapCanvas.drawColor(0xff000000);
			drawAnimTiles(mapCanvas);
			drawEffects(mapCanvas, effects);
			drawActors(mapCanvas);
			drawEffects(mapCanvas, decorations);
		}
		if (mapCacheCanvas != null && mapCache != null)
		{
			mapCacheCanvas.drawColor(0xff000000);
			drawAnimTiles(mapCacheCanvas);
			Canvas canvas = mapCacheCanvas;
			int[] fxSlots = effects;
			for (int i = 0; i < fxSlots.length;)
			{
				FrameImage image = ResourceCache.loadImg(fxSlots[i + 2]);
				if (image != null)
				{
					int x = fxSlots[i];
					int y = fxSlots[i + 1];
					int index = fxSlots[i + 3];
					int blend = fxSlots[i + 4];
					int check = index * 4;
					// Each module takes four ints in moduleRects; an index past the end is logged
					// and skipped.
					if (check >= image.moduleRects.length)
					{
						GameView.logMessage("Error: imgID " + image.imageId + " moduleNumber " + (image.moduleRects.length / 4) + " use " + check);
					}
					else if (image.moduleRects[check + 3] != 0)
					{
						// 静态模块画进缓存，动画模块每帧再画
						Bitmap bitmap = image.bitmap;
						TextRenderer.drawRegion(canvas, bitmap, image.moduleRects[check], image.moduleRects[check + 1], image.moduleRects[check + 2], image.moduleRects[check + 3], blend, x, y, 20);
					}
				}
				i += 5;
			}
		}
		drawAllowed = true;
	}

	/**
	 * Merges actors and event objects into one pass: whenever the current actor lies below the
	 * current event's y, the event is drawn first, so lower things cover higher ones. The order is
	 * only right when both lists are ordered by y; render sorts actors after each frame's draw.
	 * With hideOthers, actors below id 1000 other than the hero are not drawn.
	 */
	private void drawActors(Canvas canvas)
	{
		Actor actor = null;
		int y = 0;
		int actorIndex = 0;
		int eventIndex = 0;
		while (actorIndex < actors.size() || eventIndex < eventSlots.length)
		{
			if (actorIndex < actors.size())
			{
				actor = (Actor) actors.elementAt(actorIndex);
			}
			if (eventIndex < eventSlots.length)
			{
				y = eventSlots[eventIndex + 1];
			}
			if (actorIndex >= actors.size())
			{
				drawEvent(canvas, eventIndex);
				eventIndex += 6;
			}
			else if (eventIndex >= eventSlots.length)
			{
				if (hideOthers && actor.npcId < 1000 && !actor.equals(hero))
				{
					// 隐藏其他玩家
				}
				else if (drawAllowed)
				{
					actor.drawActor(canvas, actor.tileX, actor.tileY);
				}
				actorIndex++;
			}
			else if (actor.tileY > y)
			{
				drawEvent(canvas, eventIndex);
				eventIndex += 6;
			}
			else
			{
				if (hideOthers && actor.npcId < 1000 && !actor.equals(hero))
				{
					// 隐藏其他玩家
				}
				else if (drawAllowed)
				{
					actor.drawActor(canvas, actor.tileX, actor.tileY);
				}
				actorIndex++;
			}
		}
	}

	/**
	 * Selection sort by tileY, smallest first; it is not stable, so actors on the same row can
	 * swap places.
	 */
	private static void sortActorsByY(Vector list)
	{
		// 按Y坐标从小到大排序（选择排序）
		int n = list.size();
		for (int i = 0; i < n - 1; i++)
		{
			int k = i;
			Actor key = (Actor) list.elementAt(i);
			Actor tmp = key;
			for (int j = i + 1; j < n; j++)
			{
				tmp = (Actor) list.elementAt(j);
				if (key.tileY > tmp.tileY)
				{
					k = j;
					key = tmp;
				}
			}
			if (i != k)
			{
				tmp = (Actor) list.elementAt(i);
				list.setElementAt(key, i);
				list.setElementAt(tmp, k);
			}
		}
	}

	/**
	 * Draws a frame only while a map is loaded and no screen is pushed. The view is built in the
	 * RenderBuffer: clip to the visible part, copy mapCache, draw animated effects, actors and
	 * events, decorations, names and extra sprites, then any full-screen image, and blit the
	 * buffer at minus the camera offset. Actor paths also advance here once per frame and path
	 * arrival is detected here, before the HUD, floating text, wait bar, banner and delayed button
	 * actions.
	 */
	@Override
	public final void render(Canvas canvas, Paint paint)
	{
		if (mapHeight == 0 || ScreenBase.screens.size() > 0)
		{
			return;
		}
		canvas.drawColor(0xff000000);
		if (!camera.isReady())
		{
			return;
		}

		camera.getCanvas().save();

		// Center camera on hero when not in a cutscene
		if (hero != null && storyQueue == null)
			centerOnActor(hero);

		camera.getCanvas().drawColor(0xFF000000);
		int startX, width;
		// The clip is in unscaled map pixels: a negative camera (map smaller than the view) uses
		// the whole buffer, otherwise the screen area divided by the scale.
		if (cameraX < 0)
		{
			startX = 0;
			width = camera.getWidth();
		}
		else
		{
			startX = (int) (cameraX / camera.getScale());
			width = (int) (GameView.screenWidth / camera.getScale());
		}
		int startY, height;
		if (cameraY < 0)
		{
			startY = 0;
			height = camera.getHeight();
		}
		else
		{
			startY = (int) (cameraY / camera.getScale());
			height = (int) (viewHeight / camera.getScale());
		}
		camera.getCanvas().clipRect(startX, startY, startX + width, startY + height);
		camera.drawFrame(mapCache);

		// 动画模块
		Canvas canvas_2 = camera.getCanvas();
		int[] fxSlots = effects;
		int tickCount = GameView.ticks;
		for (int i = 0; i < fxSlots.length;)
		{
			FrameImage image = ResourceCache.loadImg(fxSlots[i + 2]);
			if (image != null)
			{
				int x = fxSlots[i];
				int y = fxSlots[i + 1];
				int index = fxSlots[i + 3];
				int blend = fxSlots[i + 4];
				int j3 = tickCount;
				int check = index * 4;
				if (check >= image.moduleRects.length)
				{
					GameView.logMessage("Error: imgID " + image.imageId + " moduleNumber " + (image.moduleRects.length / 4) + " use " + check);
				}
				else if (image.moduleRects[check + 3] == 0)
				{
					int nb_frames = image.moduleRects[check + 1];
					int frame_duration = image.moduleRects[check + 2];
					// An animated module's rect holds first frame, frame count and ticks per
					// frame: with first 10, 4 frames of 5 ticks, tick 17 shows frame 10 + (17 / 5)
					// % 4 = 13.
					int frame_index = image.moduleRects[check] + j3 / frame_duration % nb_frames;
					check = frame_index * 4;
					canvas_2.save();
					TextRenderer.drawRegion(canvas_2, image.bitmap, image.moduleRects[check], image.moduleRects[check + 1], image.moduleRects[check + 2], image.moduleRects[check + 3], blend, x, y, 20);
					canvas_2.restore();
				}
			}
			i += 5;
		}
		drawActors(camera.getCanvas());
		drawEffects(camera.getCanvas(), decorations);

		sortActorsByY(actors);
		for (int i = 0; i < actors.size(); i++)
		{
			Actor actor = (Actor) actors.elementAt(i);
			int coordX = actor.tileX, coordY = actor.tileY;
			// Names and extra sprites are drawn only for actors whose position falls inside the
			// view.
			if (coordX - cameraX >= -actor.frameNumber && coordX - cameraX <= GameView.screenWidth)
			{
				if (coordY - cameraY >= 0 && coordY - cameraY <= viewHeight)
				{
					if (actor.talking)
					{
						if (actor.nameParts != null)
						{
							int nameY = coordY - actor.lastFrame - GameView.fontHeight - 5;
							Canvas canvas_3 = camera.getCanvas();
							// 只显示自己的名字和称号
							if (GameView.cipherKey == 0)
							{
								if (actor == hero)
								{
									if (actor.nameParts[0] != null)
									{
										TextRenderer.drawText(canvas_3, paint, actor.nameParts[0], coordX, nameY, '1', actor.nameColors[0], 0xff000000, 17);
									}
									if (actor.nameParts[1] != null)
									{
										TextRenderer.drawText(canvas_3, paint, actor.nameParts[1], coordX, nameY - GameView.fontHeight, '1', actor.nameColors[1], 0xff000000, 17);
									}
								}
								else if (actor.npcId >= 1000)
								{
									if (actor.nameParts[0] != null)
									{
										TextRenderer.drawText(canvas_3, paint, actor.nameParts[0], coordX, nameY, '1', actor.nameColors[0], 0xff000000, 17);
									}
								}
							}
							// 显示别人的名字和称号
							else if (GameView.cipherKey == 1)
							{
								// Setting 1 shows name and title for actors below id 1000 and the
								// name for NPCs; setting 2 draws no names.
								if (actor.npcId < 1000)
								{
									if (actor.nameParts[0] != null)
									{
										TextRenderer.drawText(canvas_3, paint, actor.nameParts[0], coordX, nameY, '1', actor.nameColors[0], 0xff000000, 17);
									}
									if (actor.nameParts[1] != null)
									{
										TextRenderer.drawText(canvas_3, paint, actor.nameParts[1], coordX, nameY - GameView.fontHeight, '1', actor.nameColors[1], 0xff000000, 17);
									}
								}
								else if (actor.nameParts[0] != null)
								{
									TextRenderer.drawText(canvas_3, paint, actor.nameParts[0], coordX, nameY, '1', actor.nameColors[0], 0xff000000, 17);
								}
							}
						}
					}
					// The extra sprite from mapId sits above the name lines; with names off
					// (setting 2) it moves down one font line. actionType 0x7F means idleTicks is
					// used as the action.
					int y = coordY + (-actor.lastFrame - GameView.fontHeight + 30);
					if (actor.mapId != -1)
					{
						TileFrames spt = ResourceCache.loadSpt(actor.mapId);
						if (spt != null)
						{
							int action = (actor.actionType == 0x7F) ? (int) actor.idleTicks : (int) actor.actionType;
							int drawX = coordX + actor.direction;
							int drawY;
							if (GameView.cipherKey == 2)
							{
								y += 10;
								drawY = y - GameView.fontHeight;
							}
							else
							{
								y += 10;
								drawY = y - GameView.fontHeight * 2;
							}
							spt.draw(camera.getCanvas(), actor.frameList, drawX, drawY, action, GameView.ticks);
						}
					}
				}
			}
		}

		if (effectName != null)
		{
			TextRenderer.drawImage(camera.getCanvas(), effectName, cameraX, cameraY, GameView.screenWidth, GameView.screenHeight);
		}

		if (hero != null)
		{
			// When a zone command was just sent, the frame ends after blitting the view, skipping
			// path updates and the HUD.
			if (checkPathArrival())
			{
				camera.getCanvas().restore();
				canvas.drawBitmap(camera.getBitmap(), -cameraX, -cameraY, paint);
				return;
			}
			floatingText = findNpcLine();
			if (floatingText == null)
			{
				textScroll = 0;
			}
		}

		for (int i = 0; i < actors.size(); i = i + 1)
		{
			Actor actor = (Actor) actors.elementAt(i);
			actor.walkPath();
			// NPCs marked by <r>turn pick a random idle value of 0, 2, 4 or 6 every 40 ticks.
			if (actor.npcId >= 1000 && actor.hasShadow && GameView.ticks % 40 == 0)
			{
				actor.idleTicks = (byte) (Math.abs(GameView.random.nextInt() % 4) * 2);
			}
		}

		// Check if auto-pathing has arrived at destination
		if (hero != null && pathTargetX == (hero.tileX / 8) && pathTargetY == (hero.tileY / 8) && isWalking)
		{
			isPathing = false;
			isWalking = false;
			if (!checkTrigger(hero.tileX + 8, hero.tileY, hero) && !checkTrigger(hero.tileX - 8, hero.tileY, hero) && !checkTrigger(hero.tileX, hero.tileY + 8, hero)
					&& !checkTrigger(hero.tileX, hero.tileY - 8, hero))
			{
				checkPathArrival();
			}
		}
		camera.getCanvas().restore();
		canvas.drawBitmap(camera.getBitmap(), -cameraX, -cameraY, paint);

		if (floatingText != null)
		{
			int textWidth = (int) GameView.measureText(floatingText);
			// Text wider than the screen less 30 px scrolls one px per frame and wraps after its
			// own width.
			if (textWidth > GameView.screenWidth - 30)
			{
				// 文字过长时滚动显示
				textScroll = textScroll + 1;
				IconDrawer.drawPanel(canvas, paint, 0, viewHeight / 3 - GameView.fontHeight - 3, GameView.screenWidth, GameView.fontHeight + 6, "rect");
				canvas.save();
				canvas.clipRect(5, viewHeight / 3 - GameView.fontHeight - 3, GameView.screenWidth - 10 + 5, viewHeight / 3 - GameView.fontHeight - 3 + (GameView.fontHeight + 6));
				TextRenderer.drawText(canvas, floatingText, 15 - (textScroll % textWidth), viewHeight / 3, 36, 0xffffffff, paint);
				canvas.restore();
			}
			else
			{
				IconDrawer.drawPanel(canvas, paint, GameView.screenWidth / 2 - textWidth / 2 - 13, viewHeight / 3 - GameView.fontHeight - 3, textWidth + 26, GameView.fontHeight + 6, "rect");
				TextRenderer.drawText(canvas, floatingText, GameView.screenWidth >> 1, viewHeight / 3, 33, 0xFFFFFFFF, paint);
			}
		}

		drawHud(canvas, paint);

		if (canSkip && storyQueue != null)
		{
			if ((GameView.ticks / 3) % (2) == 0)
				canvas.drawBitmap(talkIcon, GameView.screenWidth / 2 - 20, 5, paint);
		}

		if (MapScene.waitTimer > 0)
		{
			// The first '*' is replaced by the seconds left rounded up, so waitTimer 25 shows 3;
			// the bar fills 87 px as waitTimer falls from waitTotal, showing 43 px halfway.
			StringBuffer translated = new StringBuffer(waitSubtext);
			int index = waitSubtext.indexOf("*");
			if (index != -1)
			{
				translated.deleteCharAt(index);
				translated.insert(index, MapScene.waitTimer / 10 + 1);
			}
			String subtext = translated.toString();
			int bfx = viewHeight * 3 / 4;
			int anchor = 33;
			int offx = GameView.screenWidth / 2;
			int offy = GameView.screenWidth / 2 - 43;
			int offY = bfx - 3;
			TextRenderer.drawImage(canvas, "tou7", 0, bfx - 28, GameView.screenWidth, 32);
			TextRenderer.drawText(canvas, subtext, offx + 1, bfx - 2, anchor, 0xff000000, paint);
			TextRenderer.drawText(canvas, subtext, offx, offY, anchor, 0xffffffff, paint);
			canvas.drawBitmap(ResourceCache.loadBitmap("jd0"), offy, offY, paint);
			canvas.save();
			canvas.clipRect(offy, 0, (MapScene.waitTotal - MapScene.waitTimer) * 87 / MapScene.waitTotal + offy, viewHeight);
			canvas.drawBitmap(ResourceCache.loadBitmap("jd1"), offy, offY, paint);
			canvas.restore();
			MapScene.waitTimer = MapScene.waitTimer - 1;
		}
		else if (waitText != null)
		{
			// Once the countdown has ended, the stored command is sent once, input is unlocked and
			// both texts are dropped.
			MapScene.waitTimer = -1;
			GameView.handleCommand(waitText);
			GameView.inputLocked = false;
			waitSubtext = null;
			waitText = null;
		}

		banner.draw(canvas, paint);

		// Buttons act 600 ms after the press time: chat opens the chat, attack sends char 28 +
		// "fra15", the bottle sends ~bloodbottle, and quick-bar slot 0..5 sends char 28 + "fra1"
		// to "fra6"; each clears pressedButton so it fires once.
		if (System.currentTimeMillis() - GameView.pressTime >= 600L)
		{
			switch (GameView.pressedButton)
			{
			case 1:
			{
				GameView.stage.openChat();
				GameView.pressedButton = 0;
				return;
			}
			case 2:
			{
				GameView.handleCommand("\u001Cfra15");
				GameView.pressedButton = 0;
				return;
			}
			case 4:
			{
				GameView.handleCommand("~bloodbottle");
				GameView.pressedButton = 0;
				return;
			}
			case 5:
			{
				switch (skillSlot)
				{
				case 0:
				{
					GameView.handleCommand("\u001cfra1");
					break;
				}
				case 1:
				{
					GameView.handleCommand("\u001cfra2");
					break;
				}
				case 2:
				{
					GameView.handleCommand("\u001cfra3");
					break;
				}
				case 3:
				{
					GameView.handleCommand("\u001cfra4");
					break;
				}
				case 4:
				{
					GameView.handleCommand("\u001cfra5");
					break;
				}
				case 5:
				{
					GameView.handleCommand("\u001cfra6");
					break;
				}
				}
				GameView.pressedButton = 0;
				skillSlot = -1;
				return;
			}
			}
		}
	}

	/**
	 * Removes only the first actor with that id.
	 */
	private void removeActor(int npcId)
	{
		for (int i = 0; i < actors.size(); i++)
		{
			Actor actor = (Actor) actors.elementAt(i);
			if (actor.npcId == npcId)
			{
				actors.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Tests whether point (tx, ty), raised 5 px, falls in the band of an NPC's box just above its
	 * feet: for lastFrame 40 the band is 16 px tall and ends at tileY. A hit always returns true
	 * so walkActor stops; the NPC is opened only when actor is the hero, with its menu text queued
	 * or "o 1 id" sent as in checkHeroInteract.
	 */
	private boolean checkTrigger(int tx, int ty, Actor actor)
	{
		boolean flag = false;
		int relX = tx - cameraX;
		int relY = ty - cameraY - 5;
		for (int i = 0; i < actors.size(); i++)
		{
			Actor actor2 = (Actor) actors.elementAt(i);
			if (actor2.npcId >= 1000)
			{
				int actor_x = actor2.tileX - cameraX - actor2.frameNumber / 2;
				int actor_y = actor2.tileY - cameraY - actor2.lastFrame / 5 * 2;
				int frame_b = actor2.frameNumber;
				int frame_h1 = actor2.lastFrame;
				int frame_h2 = actor2.lastFrame / 5 * 3;
				if (relX >= actor_x && relX < actor_x + frame_b && relY >= actor_y && relY < actor_y + (frame_h1 - frame_h2))
				{
					flag = true;
					if (heroId == actor.npcId)
					{
						String handleTrigger = actor2.buildMenuText();
						if (handleTrigger != null)
						{
							if (ScreenBase.isEmpty())
							{
								GameView.pendingLines.addElement(handleTrigger);
							}
						}
						else
						{
							GameView.inputLocked = true;
							String command = "o 1 " + actor2.npcId;
							GameView.handleCommand(command);
							GameView.waitTimer = 60;
						}
					}
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * Queues path nodes for a move of walkSpeed pixels in direction (dx, dy), at most tileWidth
	 * per node: speed 12 with tileWidth 8 queues an 8 px node and then a 4 px one. A step into an
	 * NPC band ends the move unless npcId is 100 or more. A blocked step tries a side path, first
	 * from the blocked point and then from the current tip; if both fail the move ends.
	 */
	private static void walkActor(int dx, int dy, int[][] bitBlockMap, Actor actor)
	{
		int remaining = actor.walkSpeed;
		do
		{
			int step;
			if (remaining > MapScene.tileWidth)
			{
				step = MapScene.tileWidth;
			}
			else
			{
				step = remaining;
			}
			int moveX = dx * step;
			int moveY = dy * step;
			int target_x = actor.getTipX();
			int target_y = actor.getTipY();
			int nextX = target_x + moveX;
			int nextY = target_y + moveY;
			// 可触发事件时不主动Walk
			if (!actor.region.checkTrigger(nextX, nextY, actor) || actor.npcId >= 100)
			{
				if (actor.isWalkable(nextX, nextY, bitBlockMap))
				{
					int direction;
					if (moveX > 0)
					{
						direction = 3;
					}
					else if (moveX < 0)
					{
						direction = 2;
					}
					else if (moveY > 0)
					{
						direction = 1;
					}
					else
					{
						direction = 0;
					}
					actor.path.addElement(new PathNode(nextX, nextY, direction));
					remaining = remaining - Math.abs(moveX) - Math.abs(moveY);
					continue;
				}

				// 走不通时尝试绕行
				if (moveX != 0)
				{
					if (actor.addVerticalPath(nextX, nextY, target_x, target_y, bitBlockMap))
					{
						remaining = remaining - Math.abs(moveX) - Math.abs(moveY);
					}
					else if (actor.addVerticalPath(target_x, target_y, target_x, target_y, bitBlockMap))
					{
						remaining = remaining - Math.abs(moveX) - Math.abs(moveY);
					}
					else
					{
						remaining = -1;
					}
				}
				else if (actor.addHorizontalPath(nextX, nextY, target_x, target_y, bitBlockMap))
				{
					remaining = remaining - Math.abs(moveX) - Math.abs(moveY);
				}
				else if (actor.addHorizontalPath(target_x, target_y, target_x, target_y, bitBlockMap))
				{
					remaining = remaining - Math.abs(moveX) - Math.abs(moveY);
				}
				else
				{
					remaining = -1;
				}
			}
			else
			{
				remaining = -1;
			}
		} while (remaining > 0);
	}

	/**
	 * Feeds each queued item to parseBytes for byte arrays or parseLine for strings. A non-zero
	 * result removes the item and 0 keeps it for a later call; a negative result stops the pass
	 * and is returned, -1 while a map is being fetched or -2 after switching to battle. While a
	 * map download is awaited, -1 is returned until it arrives, and then it is loaded first.
	 */
	@Override
	public final byte parseAll(Vector vector)
	{
		if (GameView.skipAnimation)
		{
			if (ResourceCache.pendingName == null || ResourceCache.pendingData == null)
				return -1;
			addMapLine(ResourceCache.pendingData);
			ResourceCache.saveMaps();
			GameView.skipAnimation = false;
		}
		byte ret = 0;
		for (int i = 0; i < vector.size();)
		{
			Object object = vector.elementAt(i);
			byte result;
			if (object.getClass().isArray())
			{
				result = parseBytes((byte[]) object);
			}
			else
			{
				result = parseLine((String) object);
			}
			if (result != 0)
			{
				if (vector.size() > i)
				{
					vector.removeElementAt(i);
				}
				if (result < 0)
				{
					ret = result;
					break;
				}
			}
			else
			{
				i++;
			}
		}
		return ret;
	}

	/**
	 * Raised by drawHeroCard only around each portrait sprite draw.
	 */
	public static boolean drawingIcon = false;

	/**
	 * Handles one server text line and returns 1 when consumed, 0 to keep it queued, or -2 after
	 * starting a battle. While a <r>wait countdown runs, only <r>walk lines are handled and all
	 * others stay queued.
	 */
	@Override
	public final byte parseLine(String line)
	{
		int ret = 0;
		if (MapScene.waitTimer <= 0 || line.startsWith("<r>walk"))
		{
			if (line.startsWith("<a>"))
			{
				// The first <a> line opens a story: it marks the view loaded, loads the talk icon
				// and cancels the view's wait timer; every <a> line is then queued for
				// updateStory.
				if (storyQueue == null)
				{
					GameView.loaded = true;
					storyQueue = new Vector();
					talkIcon = ResourceCache.loadBitmap("dh");
					GameView.waitTimer = -1;
				}
				storyQueue.addElement(line);
				ret = 1;
			}
			else if (line.startsWith("<cid"))
			{
				GameView.pendingMessage = line.substring(5);
				GameView.loginStep = 0;
				// loginStep becomes the sum of the message's character codes, so "AB" gives 131.
				for (int j = 0; j < GameView.pendingMessage.length(); j++)
				{
					GameView.loginStep += (int) GameView.pendingMessage.charAt(j);
				}
				ret = 1;
			}
			else if (line.startsWith("<r>bird"))
			{
				ret = 1;
			}
			else if (line.startsWith("<r>tns"))
			{
				// <r>tns id|text,id|text replaces all key and text pairs that findNpcLine looks
				// up.
				triggerTexts = new Vector();
				Tokenizer tokenizer = new Tokenizer(line, 7, ",");
				String token;
				while ((token = tokenizer.next()) != null)
				{
					int offset = token.indexOf("|");
					triggerTexts.addElement(new Integer(Integer.parseInt(token.substring(0, offset))));
					triggerTexts.addElement(token.substring(offset + 1));
				}
				ret = 1;
			}
			else if (line.startsWith("<r>wait"))
			{
				Tokenizer tokenizer = new Tokenizer(line, 8, ",");
				// <r>wait n,command,text sets waitTimer to n * 10; render counts it down by one
				// per frame and sends the command when it runs out.
				MapScene.waitTimer = waitTotal = tokenizer.nextInt() * 10;
				waitText = tokenizer.next();
				waitSubtext = tokenizer.next();
				GameView.waitTimer = -1;
				GameView.inputLocked = true;
				ret = 1;
			}
			else if (line.equals("<r>stop"))
			{
				mode = -4;
				ret = 1;
			}
			else if (line.equals("<r>noenter"))
			{
				GameView.inputLocked = false;
				GameView.waitTimer = -1;
				GameView.instance.overlay.startAtBegin(0);
				ret = 1;
			}
			else if (line.equals("<r>cnt"))
			{
				GameView.inputLocked = false;
				GameView.waitTimer = -1;
				GameView.instance.overlay.paused = false;
				ret = 1;
			}
			else if (line.startsWith("<r>intros"))
			{
				// Only a list whose text starts with '<' at index 10 replaces Actor.idleLines.
				if (line.charAt(10) == '<')
				{
					Actor.idleLines = Tokenizer.split(line.substring(10), "\u001f");
				}
				ret = 1;
			}
			else if (line.startsWith("<r>npc"))
			{
				// <r>npc id:text sets that actor's message, or clears it when nothing follows the
				// colon.
				int index = line.indexOf(":");
				Actor actor = findActor(Integer.parseInt(line.substring(7, index)));
				if (actor != null)
				{
					if (index == line.length() - 1)
					{
						actor.message = null;
					}
					else
					{
						actor.message = line.substring(index + 1);
					}
				}
				ret = 1;
			}
			else if (line.startsWith("<r>auto"))
			{
				if (line.charAt(8) == '1')
				{
					GameView.paused = true;
				}
				else
				{
					GameView.paused = false;
				}
				ret = 1;
			}
			else if (line.startsWith("<r>turn"))
			{
				Tokenizer tokenizer = new Tokenizer(line, 8, ",");
				String token;
				while ((token = tokenizer.next()) != null)
				{
					Actor actor = findActor(Integer.parseInt(token));
					if (actor != null)
					{
						actor.hasShadow = true;
					}
				}
				ret = 1;
			}
			else if (line.startsWith("<r>walk"))
			{
				heroId = (short) (Integer.parseInt(line.substring(8)));
				hero = findActor(heroId);
				if (hero != null)
				{
					centerOnActor(hero);
				}
				mode = 0;
				ret = 1;
			}
			else if (line.startsWith("<r>follow"))
			{
				heroId = (short) (Integer.parseInt(line.substring(10)));
				hero = findActor(heroId);
				if (hero != null)
				{
					centerOnActor(hero);
				}
				mode = -3;
				ret = 1;
			}
			else if (line.startsWith("<r>monster"))
			{
				monsterCount = Integer.parseInt(line.substring(11));
				ret = 1;
			}
			else if (line.startsWith("<r>killcycle "))
			{
				// killCycle = 1000 * n / 150, so n = 3 gives 20.
				killCycle = 1000 * Integer.parseInt(line.substring(13)) / 150;
				ret = 1;
			}
			else if (line.startsWith("<r>combat"))
			{
				// <r>combat id stops walking, restarts the overlay, redraws mapBitmap with the
				// tou5 image over it as the battle background and makes a new BattleScreen the
				// active scene; -2 ends the parseAll pass.
				TouchInput.clearTouch();
				System.gc();
				hero.path.removeAllElements();
				isPathing = false;
				if (!GameView.instance.overlay.paused)
				{
					GameView.instance.overlay.startAtBegin(Math.abs(GameView.random.nextInt() % 3) + 2);
				}
				else
				{
					GameView.waitTimer = -1;
					GameView.instance.overlay.startAtEnd(GameView.instance.overlay.mode);
				}
				rebuildMapCache();
				BattleScreen battle = new BattleScreen();
				panelRect = BattleScreen.getPostbgRect();
				battle.lastTargetX = 0;
				battle.lastTargetY = 0;
				battle.playerId = (short) (Integer.parseInt(line.substring(10)));
				battle.background = mapBitmap;
				TextRenderer.drawImage(mapCanvas, "tou5", 0, 0, GameView.screenWidth, GameView.screenHeight);
				GameView.activeScene = battle;
				ret = -2;
			}
			else if (line.startsWith("<r>hide"))
			{
				ret = 1;
			}
			else if (line.startsWith("<r>show"))
			{
				ret = 1;
			}
			else if (line.startsWith("<r>anim"))
			{
				ret = 1;
			}
			else if (line.startsWith("<r>exp"))
			{
				ret = 1;
			}
			else if (line.startsWith("<r>title"))
			{
				title2 = line.substring(9);
				ret = 1;
			}
			else if (line.startsWith("<r>status"))
			{
				parseStatusList(line.substring(10));
				ret = 1;
			}
			else if (line.startsWith("<r>equip") || line.startsWith("<r>eqiup"))
			{
				// Both spellings of the equip tag are accepted; the screen shows equipment, while
				// fitrom opens the same screen in try-on mode.
				if (overlay != null)
				{
					ScreenBase.pop(overlay);
					overlay = null;
				}
				overlay = new EquipTryOnScreen(line.substring(line.indexOf(" ") + 1));
				overlay.tryOn = false;
				ScreenBase.push(overlay);
				ret = 1;
			}
			else if (line.startsWith("<r>fitrom"))
			{
				if (overlay != null)
				{
					ScreenBase.pop(overlay);
					overlay = null;
				}
				overlay = new EquipTryOnScreen(line.substring(line.indexOf(" ") + 1));
				overlay.tryOn = true;
				ScreenBase.push(overlay);
				ret = 1;
			}
			else if (line.startsWith("<r>path "))
			{
				// <r>path x,y walks the hero to 8 px cell (x, y); an unwalkable target or the cell
				// the hero is on is answered with a message and nothing moves.
				String str2 = line.substring(line.indexOf(" ") + 1, line.indexOf(","));
				int destX = Integer.parseInt(str2);
				str2 = line.substring(line.indexOf(",") + 1, line.length());
				int destY = Integer.parseInt(str2);
				if (hero != null)
				{
					GameView.waitTimer = -1;
					GameView.instance.overlay.hide();
					GameView.inputLocked = false;
					int startY = hero.getTipY() / 8;
					int startX = hero.getTipX() / 8;
					if (!hero.isWalkable(destX * 8, destY * 8, blockGrid))
					{
						GameView.pendingLines.addElement("<pmg>此区域不能通过！");
						return 1;
					}
					else if (startY == destY && startX == destX)
					{
						GameView.pendingLines.addElement("<pmg>已经到达目标位置!");
						return 1;
					}
					// The finder counts walk cells; the line and the checks above count 8 px, and the
					// walk ends where the path does. It starts where the hero stands, as a tap's does.
					hero.path.removeAllElements();
					// findPath takes row then column for start and destination, both converted
					// from pixels to walk cells.
					Vector path = pathFinder.findPath(hero.getTipY() / tileHeight, hero.getTipX() / tileWidth, destY * 8 / tileHeight, destX * 8 / tileWidth);
					if (path != null)
					{
						isPathing = true;
						this.isWalking = true;
						PathNode end = (PathNode) path.lastElement();
						this.pathTargetX = end.x / 8;
						this.pathTargetY = end.y / 8;
						for (int j = 0; j < path.size(); j = j + 1)
						{
							PathNode node = (PathNode) path.elementAt(j);
							hero.path.addElement(node);
						}
					}
				}
				// If no path is found, the line is still consumed and the hero stays put.
				ret = 1;
			}
			else if (line.startsWith("<r>"))
			{
				ret = 1;
			}
		}
		return (byte) ret;
	}

	/**
	 * Decodes a binary packet: two length bytes, high first, then a type byte at index 2 and
	 * fields read from index 3 with readLength and readString. A packet shorter than its declared
	 * length plus 2 is dropped with 1. Type 1 loads a map, 4 spawns actors, 5 moves them, 6
	 * removes, 7 places one, 13 renames, 15 turns one actor toward another, 0x13 changes frames
	 * and 31 sets the extra sprite.
	 */
	@Override
	public final byte parseBytes(byte[] data)
	{
		if (data.length < 3 || data.length < data[0] * 256 + (data[1] & 0xFF) + 2)
			return 1;
		int ret = 1;
		readPos = 3;
		if (data[2] == 0x01)
		{
			if (data[readPos] != 0 && data.length >= 7)
			{
				// 地图名
				String name = new String(data, 4, (data[3] & 0xFF) - 128).trim();
				if (!"".equals(name))
				{
					String fileName = name.substring(0, name.length() - 2) + "sj";
					byte[] mapBytes = null;
					// A downloaded map is used only if it has that name; a pending download under
					// another name leaves mapBytes null, so a new request is sent.
					if (ResourceCache.pendingName != null && ResourceCache.pendingData != null)
					{
						if (fileName.equals(ResourceCache.pendingName))
						{
							mapBytes = ResourceCache.pendingData;
							ResourceCache.saveMaps();
						}
					}
					else
					{
						mapBytes = (byte[]) ResourceCache.mapData.get(fileName);
					}

					// 地图已有则直接载入，否则向服务器请求
					if (mapBytes != null)
					{
						addMapLine(mapBytes);
					}
					else
					{
						// Requests the map and returns -1 so parseAll stops; the next parseAll
						// loads it once pendingData is set.
						String command = "#map " + 60 + " " + fileName;
						GameView.handleCommand(command);
						GameView.skipAnimation = true;
						GameView.waitTimer = 60;
						ret = -1;
					}
				}
			}
		}
		else if (data[2] == 0x04)
		{
			// Each record is name, sprite, action, npcId and x, y in 8 px cells, read while more
			// than six bytes remain. A sprite value above 65500 means value - 65500 ids follow;
			// the first is the sprite and the whole list becomes the frame list.
			while (readPos < data.length - 6)
			{
				int[] appends = null;
				String name = readString(data, readPos);
				int sptId = readLength(data, readPos);
				if (sptId > 65500)
				{
					int count = sptId - 65500;
					appends = new int[count];
					for (int j = 0; j < count; j++)
					{
						appends[j] = (short) readLength(data, readPos);
					}
					sptId = appends[0];
				}
				int action = readLength(data, readPos);
				byte idle;
				// Actions 0, 2 and 6 give idle 3, action 4 gives 1, others keep their value, and a
				// result of 0 becomes 1.
				switch (action)
				{
				case 0:
				case 2:
				case 6:
					idle = 3;
					break;
				case 4:
					idle = 1;
					break;
				default:
					idle = (byte) action;
					break;
				}
				if (idle == 0)
					idle = 1;
				short npcId = (short) readLength(data, readPos);
				int map_x = readLength(data, readPos);
				int map_y = readLength(data, readPos);
				int actor_tx = map_x * 8;
				int actor_ty = map_y * 8;

				if (appends != null)
				{
					spawnActor(name, sptId, idle, npcId, actor_tx, actor_ty, appends);
				}
				else
				{
					spawnActor(name, sptId, idle, npcId, actor_tx, actor_ty, null);
				}
			}
		}
		else if (data[2] == 0x05)
		{
			// 跳过一个字段
			readLength(data, readPos);
			int dx = 0;
			int dy = 0;
			// Then pairs of actor id and direction code, 1 or 5 up, 2 or 6 down, 3 or 7 left, 4 or
			// 8 right, each queue one step; a code of 0 or below repeats the previous pair's
			// direction.
			while (readPos < data.length)
			{
				short id = (short) readLength(data, readPos);
				byte actionID = (byte) readLength(data, readPos);

				Actor actor = findActor(id);
				if (actor != null && actionID <= 8)
				{
					switch (actionID)
					{
					case 1:
					case 5:
						dx = 0;
						dy = -1;
						break;
					case 2:
					case 6:
						dx = 0;
						dy = 1;
						break;
					case 3:
					case 7:
						dx = -1;
						dy = 0;
						break;
					case 4:
					case 8:
						dx = 1;
						dy = 0;
						break;
					default:
						break;
					}
					walkActor(dx, dy, blockGrid, actor);
				}
			}
		}
		else if (data[2] == 0x06)
		{
			while (readPos < data.length)
			{
				int npcId = readLength(data, readPos);
				removeActor(npcId);
			}
		}
		else if (data[2] == 0x07)
		{
			int npcId = readLength(data, readPos);
			int xp = readLength(data, readPos) * 8;
			int yp = readLength(data, readPos) * 8;
			readLength(data, readPos);
			readLength(data, readPos);
			byte idleAction = (byte) readLength(data, readPos);
			Actor actor = findActor(npcId);
			if (actor != null)
			{
				// Cell -1 for both x and y leaves the position alone; otherwise the actor snaps
				// there facing the move, and the camera follows when it is the hero.
				if (xp != -8 || yp != -8)
				{
					faceActor(actor, xp, yp);
				}
				actor.idleTicks = idleAction;
				if (actor == hero)
				{
					centerOnActor(actor);
				}
			}
		}
		else if (data[2] == 13)
		{
			int npcId = readLength(data, readPos);
			Actor actor = findActor(npcId);
			if (actor != null)
			{
				String message = readString(data, readPos);
				actor.setText(message, actor.npcId);
			}
		}
		else if (data[2] == 15)
		{
			int npcId1 = readLength(data, readPos);
			int npcId2 = readLength(data, readPos);

			readLength(data, readPos);
			readLength(data, readPos);

			int idle = readLength(data, readPos);

			Actor actor1 = findActor(npcId1);
			Actor actor2 = findActor(npcId2);

			if (actor1 != null && actor2 != null)
			{
				// Only actor1 moves: it snaps to actor2's position, facing the way it moved.
				faceActor(actor1, actor2.tileX, actor2.tileY);
				actor1.idleTicks = (byte) idle;
			}
		}
		else if (data[2] == 0x13)
		{
			int npcId = readLength(data, readPos);
			Actor actor = findActor(npcId);

			int count = readLength(data, readPos);
			if (actor != null)
			{
				// A count of 65500 + n is followed by n frame values; smaller counts change
				// nothing. An existing frame list is merged only over the shorter of the two
				// lengths.
				if (count > 65500)
				{
					int n2 = count - 65500;
					int[] frameList = new int[n2];
					for (int j = 0; j < n2; j++)
					{
						frameList[j] = readLength(data, readPos);
					}
					if (actor.frameList == null)
					{
						actor.frameList = frameList;
					}
					else
					{
						// 0xFFFF 表示该项不变
						for (int j = 0; j < actor.frameList.length && j < frameList.length; j++)
						{
							if ((frameList[j] & 0xFFFF) != 0xFFFF)
								actor.frameList[j] = frameList[j];
						}
					}

					// 造型改变时清除缓存
					if (actor.spriteId != actor.frameList[0])
					{
						actor.spriteId = actor.frameList[0];
						actor.tileFrames = null;
					}
				}
				return (byte) ret;
			}
		}
		else if (data[2] == 31)
		{
			// Sets the extra sprite, action and x offset drawn over the actor by render; a packet
			// ending after the id sets mapId to -1, which turns it off.
			int npcId = readLength(data, readPos);
			Actor actor = findActor(npcId);
			if (actor != null)
			{
				// 没有后续数据时清除
				if (readPos < data.length)
				{
					actor.mapId = (short) readLength(data, readPos);
					actor.actionType = (byte) readLength(data, readPos);
					actor.direction = (byte) readLength(data, readPos);
				}
				else
				{
					actor.mapId = -1;
				}
			}
		}

		return (byte) ret;
	}

	/**
	 * Handles the current tap. With no screen open the sidebar gets it first, and a sidebar state
	 * of 0 swallows it; while a story plays the tap only steps the story. Otherwise it hit-tests
	 * chat, title bar, bottle, the four card areas and attack, then adjacent NPCs, then walks the
	 * hero toward the tapped cell, and last the quick bar.
	 */
	@Override
	public final void reset()
	{
		if (mapHeight == 0)
		{
			return;
		}

		if (ScreenBase.screens.size() == 0)
		{
			if (banner.handleTouch())
			{
				return;
			}
			if (banner.state == 0)
			{
				return;
			}
		}

		if (ScreenBase.screens.size() > 0)
		{
			return;
		}

		if (storyQueue != null)
		{
			byte ret = updateStory();
			if (ret < 0)
			{
				storyQueue = null;
				talkIcon = null;
			}
			TouchInput.clearTouch();
			return;
		}

		// Chat, bottle and attack only record the press time and button here; render performs the
		// action 600 ms later.
		if (!TouchInput.isTouchHandled())
		{
			// Key chat
			if (TouchInput.isTapped((float) keyChatRect.left, (float) keyChatRect.top, (float) keyChatRect.width(), (float) keyChatRect.height()))
			{
				GameView.pressTime = System.currentTimeMillis();
				GameView.pressedButton = 1;
				TouchInput.clearTouch();
				return;
			}
			// Title bar
			if (TouchInput.isTapped((float) nameBarRect.left, (float) nameBarRect.top, (float) nameBarRect.width(), (float) nameBarRect.height()))
			{
				// The title bar sends "~" + openMap only when openMap is not empty, but the tap is
				// consumed either way.
				if (!GameMessageScreen.openMap.equals(""))
				{
					GameView.handleCommand("~" + GameMessageScreen.openMap);
				}
				TouchInput.clearTouch();
				return;
			}
			// Click on bloodbottle
			if (TouchInput.isTapped((float) bloodRect.left, (float) bloodRect.top, (float) bloodRect.width(), (float) bloodRect.height()))
			{
				// The bottle responds only when drawHud drew it this frame.
				if ((buttonFlags & 0x10) != 0)
				{
					GameView.pressTime = System.currentTimeMillis();
					GameView.pressedButton = 4;
					TouchInput.clearTouch();
					return;
				}
			}
			// Click on skill 1
			else if (TouchInput.isTapped((float) skillRect1.left, (float) skillRect1.top, (float) skillRect1.width(), (float) skillRect1.height()))
			{
				if ((buttonFlags & 1) != 0)
				{
					GameView.handleCommand("\u001C" + "fra" + 1);
					TouchInput.clearTouch();
					return;
				}
			}
			// Click on skill 4
			else if (TouchInput.isTapped((float) skillRect4.left, (float) skillRect4.top, (float) skillRect4.width(), (float) skillRect4.height()))
			{
				if ((buttonFlags & 2) != 0)
				{
					GameView.handleCommand("\u001C" + "fra" + 4);
					TouchInput.clearTouch();
					return;
				}
			}
			// Click on skill 5
			else if (TouchInput.isTapped((float) skillRect5.left, (float) skillRect5.top, (float) skillRect5.width(), (float) skillRect5.height()))
			{
				if ((buttonFlags & 4) != 0)
				{
					GameView.handleCommand("\u001C" + "fra" + 10);
					TouchInput.clearTouch();
					return;
				}
			}
			// Click on skill 8
			else if (TouchInput.isTapped((float) skillRect8.left, (float) skillRect8.top, (float) skillRect8.width(), (float) skillRect8.height()))
			{
				if ((buttonFlags & 8) != 0)
				{
					GameView.handleCommand("\u001C" + "fra" + 10);
					TouchInput.clearTouch();
					return;
				}
			}
			// Click on attackButton
			else if (TouchInput.isTapped((float) attackRect.left, (float) attackRect.top, (float) attackRect.width(), (float) attackRect.height()))
			{
				GameView.pressTime = System.currentTimeMillis();
				GameView.pressedButton = 2;
				TouchInput.clearTouch();
				return;
			}

			// 点击相邻的 NPC
			boolean checked = checkHeroInteract();
			if (checked)
			{
				TouchInput.clearTouch();
				TouchInput.clearKeys();
				return;
			}

			// 自动行走
			if (TouchInput.touchY < viewHeight && hero != null && mode == 0)
			{
				hero.path.removeAllElements();
				int startRow = hero.getTipY() / MapScene.tileHeight;
				int startCol = hero.getTipX() / MapScene.tileWidth;
				// The tap is converted to a walk cell by adding the camera offset and dividing by
				// cell size times scale: tap y 100, cameraY 60, tileHeight 8 and scale 1 give row
				// 20.
				int destRow = (int) ((TouchInput.touchY + cameraY) / (MapScene.tileHeight * camera.getScale()));
				int destCol = (int) ((TouchInput.touchX + cameraX) / (MapScene.tileWidth * camera.getScale()));
				Vector path = pathFinder.findPath(startRow, startCol, destRow, destCol);

				hero.path.removeAllElements();
				isWalking = false;
				// isWalking becomes true only when the finder returns a path, which stops keyboard
				// input until render sees arrival.
				if (path != null)
				{
					isWalking = true;
					// Where the path ends, in the 8 px units render compares: a tap on a wall
					// walks only as near as the path goes.
					PathNode end = (PathNode) path.lastElement();
					this.pathTargetX = end.x / 8;
					this.pathTargetY = end.y / 8;
					for (int i = 0; i < path.size(); i++)
					{
						PathNode node = (PathNode) path.elementAt(i);
						hero.path.addElement(node);
					}
				}
			}

			// 快捷栏
			if (TouchInput.touchY >= viewHeight && TouchInput.isTapped(0, 440, 320, 470))
			{
				// Quick bar slots are 53 px wide from the left and clamped to 0..5, so x 120 is
				// slot 2; render sends its command after 600 ms.
				skillSlot = TouchInput.touchX / 53;
				if (skillSlot < 0)
				{
					skillSlot = 0;
				}
				if (skillSlot > 5)
				{
					skillSlot = 5;
				}
				GameView.pressedButton = 5;
				GameView.pressTime = System.currentTimeMillis();
			}
		}
		// Every tap is consumed here, whether or not anything used it.
		TouchInput.clearTouch();
	}

}
