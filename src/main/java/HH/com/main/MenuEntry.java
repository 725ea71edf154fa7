/*
 * Shows a scrolling text panel described by a script and reacts to keys and touches on it. parse
 * reads the "(...)" header options, an optional caption ending at character 29 and the body lines,
 * then works out the panel's top and bottom. render draws the map background, the panel, the
 * caption and the clipped body lines, moving scrollOffset toward scrollTarget. reset handles
 * swipes, soft-key taps and tap-to-close, and tick handles keys. Closing sends title plus a
 * command to GameView.handleCommand, hides the stage and pops the screen. "(g:" keys keep a
 * history on GameView.menuStack that matchKey uses to reopen an earlier menu.
 */
package HH.com.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Vector;

import HH.com.map.MapScene;
import HH.com.util.IconDrawer;
import HH.com.util.ResourceCache;
import HH.com.util.TextRenderer;
import HH.com.util.Tokenizer;
import HH.com.util.TouchInput;

public final class MenuEntry extends ScreenBase {
	/**
	 * Four slots from splitBracketed: 0 confirm command, 1 confirm label, 2 cancel command, 3
	 * cancel label; render draws labels 1 and 3.
	 */
	private String[] buttonLabels;
	private char groupChar;
	private String[] choices;
	private boolean hasPhoto;
	private MenuView submenu;
	/**
	 * Both are 0 or negative; render moves scrollOffset toward scrollTarget, which the swipe
	 * handling sets.
	 */
	private int scrollOffset;
	private int scrollTarget;
	private RichTextLine titleText;
	private int titleHeight;
	private int captionX;
	private boolean skipFlag;
	private String hintText;
	public int left;
	public int top;
	public int width;
	public int bottom;
	public RichTextLine[] lines;
	public int totalHeight;
	/**
	 * Shared by every entry and loaded the first time a panel with "(p:" is drawn.
	 */
	private static Bitmap halfPhotoBitmap;
	private boolean autoClose = false;

	// Pops the menu history until an entry whose "(g:" key is below the given key is found.
	private static void matchKey(MenuEntry menu, char key) {
		String msg;
		for (;;) {
			msg = null;
			if (GameView.menuStack.empty()) {
				break;
			}
			// Entries are popped until one has no "(g:" or a lower key. With the top entries keyed
			// 'e' then 'c' and key 'd', 'e' is dropped and the 'c' entry is queued again and
			// pushed back.
			msg = (String) GameView.menuStack.pop();
			int pos = msg.indexOf("(g:");
			if (pos < 0 || msg.charAt(pos + 3) < key) {
				break;
			}
		}
		if (msg != null) {
			GameView.pendingLines.addElement(msg);
			GameView.menuStack.push(msg);
			// Only the keys 'c', 'e', up to 'w' pass this test, and the "?" command is sent only
			// when no menu is given.
			if (key > 'a' && key < 'y' && (key - 'a') % 2 == 0) {
				if (menu == null) {
					GameView.handleCommand("?");
				}
			}
		} else {
			// With no earlier entry, the title plus "?" goes out, or "?" alone without a menu, and
			// input is unlocked.
			if (menu != null) {
				GameView.handleCommand(menu.title + "?");
			} else {
				GameView.handleCommand("?");
			}
			GameView.inputLocked = false;
		}
	}

	public MenuEntry() {
		this.width = GameView.screenWidth - 20;
	}

	private String buildMenuString() {
		// Produces a menu script whose header is followed by each choice after a "|".
		StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
		for (int i = 0; i < this.choices.length; i++) {
			sb.append('|');
			sb.append(this.choices[i]);
		}
		return sb.toString();
	}

	@Override
	public void tick() {
		// Direction keys only clear the key state here; scrolling is driven by touch in reset.
		if (TouchInput.isUpPressed() || TouchInput.isUpAltPressed()) {
			TouchInput.clearKeys();
		} else if (TouchInput.isDownPressed() || TouchInput.isDownAltPressed()) {
			TouchInput.clearKeys();
		} else if (!TouchInput.isAnyKeyPressed()) {
			TouchInput.clearKeys();
		}

		if (this.buttonLabels != null) {
			if (TouchInput.isFirePressed()) {
				TouchInput.clearKeys();
				TouchInput.clearTouch();
				// Label 1 is the confirm soft key, label 0 its command; confirm does nothing
				// unless label 1 exists, and an empty command closes without sending anything.
				if (this.buttonLabels[1] != null) {
					if (this.choices != null) {
						this.submenu = new MenuView();
						this.submenu.load(this.buildMenuString(), false);
						screens.addElement(this.submenu);
					} else {
						if (this.buttonLabels[0].length() > 0)
							GameView.handleCommand(this.title + this.buttonLabels[0]);
						this.buttonLabels[0] = null;
						GameView.stage.visible = false;
						ScreenBase.pop(this);
					}
				}
			}
			if (TouchInput.isBackPressed() || TouchInput.isCancelPressed()) {
				TouchInput.clearKeys();
				TouchInput.clearTouch();
				if (this.buttonLabels[3] != null) {
					GameView.stage.visible = false;
					if (this.buttonLabels[2].length() > 0) {
						GameView.handleCommand(this.title + this.buttonLabels[2]);
						this.buttonLabels[2] = null;
					}
					GameView.stage.visible = false;
					ScreenBase.pop(this);
				}
			}
		} else if (TouchInput.isAnyKeyPressed()) {
			// Without soft keys any key closes the panel, first returning to an earlier menu when
			// a group key is set.
			if (this.groupChar > 0) {
				matchKey(this, this.groupChar);
			}
			GameView.stage.visible = false;
			ScreenBase.pop(this);
			TouchInput.clearKeys();
			TouchInput.clearTouch();
		}

		TouchInput.clearKeys();
		TouchInput.clearTouch();
	}

	@Override
	public void render(Canvas canvas, Paint paint) {
		// Nothing is drawn while the overlay is visible.
		if (!GameView.instance.overlay.visible) {
			if (MapScene.mapBitmap != null) {
				canvas.drawBitmap(MapScene.mapBitmap, 0, 0, paint);
			}
			if (this.hintText != null) {
				// With a hint line the panel grows by one font height plus 10 pixels.
				IconDrawer.drawTitledPanel(canvas, paint, this.top - 5, GameView.screenWidth, this.bottom - this.top + 10 + GameView.fontHeight + 10, "rect2", 2);
			} else {
				IconDrawer.drawTitledPanel(canvas, paint, this.top - 5, GameView.screenWidth, this.bottom - this.top + 10, "rect2", 1);
			}
			int y = this.top;
			if (this.titleText != null) {
				this.titleText.revealState = 0;
				this.titleText.drawClipped(canvas, 0x00FFFFFF, this.captionX, y, this.bottom);
				y = this.top + this.titleHeight;
			}
			// Animate the scroll position towards its target in steps of 20 pixels.
			if (this.scrollOffset != this.scrollTarget) {
				if (this.scrollOffset > this.scrollTarget) {
					this.scrollOffset -= 20;
					if (this.scrollOffset < this.scrollTarget) {
						this.scrollOffset = this.scrollTarget;
					}
				} else {
					this.scrollOffset += 20;
					if (this.scrollOffset > this.scrollTarget) {
						this.scrollOffset = this.scrollTarget;
					}
				}
			}
			canvas.save();
			// Clips the body to the area below the caption, so scrolled lines do not cover it.
			canvas.clipRect(this.left, this.top + this.titleHeight + 3, this.left + this.width, this.bottom - 3);
			for (int i = 0; i < this.lines.length; i++) {
				// Each line is drawn at the running y plus scrollOffset, and y advances by that
				// line's height.
				this.lines[i].draw(canvas, 48, this.left, this.scrollOffset + y);
				y = (int) (y + RichTextLine.getHeight(this.lines[i]));
			}
			canvas.restore();
			if (this.hasPhoto) {
				if (halfPhotoBitmap == null) {
					halfPhotoBitmap = ResourceCache.loadBitmap("halfPhoto");
				}
				// The photo sits on the panel's upper edge, 10 pixels in from the right.
				canvas.drawBitmap(halfPhotoBitmap, GameView.screenWidth - 10 - halfPhotoBitmap.getWidth(), this.top - 4 - halfPhotoBitmap.getHeight(), null);
			}
			if (this.buttonLabels != null) {
				TextRenderer.drawSoftKeys(canvas, paint, this.buttonLabels[1], this.buttonLabels[3]);
			}
		} else {
			GameView.logMessage("interiming == true");
		}
	}

	@Override
	public void reset() {
		if (TouchInput.isDraggedIn(this.left, this.top + this.titleHeight, this.left + this.width, this.bottom)) {
			if (TouchInput.getSwipeUp() != 0) {
				GameView.logMessage("totalHeight = " + this.totalHeight);
				GameView.logMessage("contextDest = " + this.scrollTarget);
				GameView.logMessage("bot - top =" + (this.bottom - this.top));
				// Swiping up pages only while content extends below the panel. With a height of
				// 300, a caption of 30 and content of 800, each page is 230: 0, -230, -460, then
				// -690 is clamped to -500 so the last line ends at the bottom.
				if (this.totalHeight + this.scrollTarget > this.bottom - this.top) {
					if (this.scrollTarget == this.scrollOffset) {
						if (this.bottom - this.top - this.titleHeight - 40 > 0) {
							this.scrollTarget -= this.bottom - this.top - this.titleHeight - 40;
						} else {
							this.scrollTarget -= 20;
						}
					}
					if (this.totalHeight + this.scrollTarget < this.bottom - this.top) {
						this.scrollTarget = -(this.totalHeight - (this.bottom - this.top));
					}
				}
				// At the end of the content the offset is pushed 60 pixels past the target, so
				// render animates a short bounce back.
				if (this.scrollTarget == this.scrollOffset) {
					this.scrollOffset -= 60;
				}
			}
			if (TouchInput.getSwipeDown() != 0) {
				// Swiping down pages back by the same amount, but never above 0.
				if (this.scrollTarget < 0) {
					if (this.scrollTarget == this.scrollOffset) {
						if (this.bottom - this.top - this.titleHeight - 40 > 0) {
							this.scrollTarget += this.bottom - this.top - this.titleHeight - 40;
						} else {
							this.scrollTarget += 20;
						}
					}
					if (this.scrollTarget > 0) {
						this.scrollTarget = 0;
					}
				}
				if (this.scrollTarget == this.scrollOffset) {
					this.scrollOffset += 60;
				}
			}
			TouchInput.clearTouch();
		} else if (this.buttonLabels != null) {
			if (TouchInput.isOkTouched()) {
				TouchInput.clearTouch();
				if (this.buttonLabels[1] != null) {
					if (this.choices != null) {
						this.submenu = new MenuView();
						this.submenu.load(this.buildMenuString(), false);
						screens.addElement(this.submenu);
					} else {
						if (this.buttonLabels[0].length() > 0)
							GameView.handleCommand(this.title + this.buttonLabels[0]);
						this.buttonLabels[0] = null;
						GameView.stage.visible = false;
						ScreenBase.pop(this);
					}
				}
			} else if (TouchInput.isCancelTouched()) {
				TouchInput.clearTouch();
				if (this.buttonLabels[3] != null) {
					GameView.stage.visible = false;
					if (this.buttonLabels[2].length() > 0) {
						GameView.handleCommand(this.title + this.buttonLabels[2]);
						this.buttonLabels[2] = null;
					}
					GameView.stage.visible = false;
					ScreenBase.pop(this);
				}
			}
		} else if (TouchInput.isTapped(0.0f, 0.0f, GameView.screenWidth - 14, GameView.screenHeight)) {
			TouchInput.clearTouch();
			if (this.scrollTarget == this.scrollOffset) {
				if (this.groupChar > 0) {
					matchKey(this, this.groupChar);
				}
				GameView.stage.visible = false;
				ScreenBase.pop(this);
			} else {
				this.scrollTarget = this.scrollOffset;
			}
		}
		TouchInput.clearTouch();
	}

	// Reads the "(tag...)" options of the header, then lays out the caption and body text.
	public void parse(String script) {
		char align = 'l';
		boolean lockFlag = false;
		int titleEnd = GameMessageScreen.findTagEnd(script);
		// Options are read from index 4 up to the end of the header tag.
		int pos = 4;
		while (pos > 0 && pos < titleEnd) {
			if (script.startsWith("(c:", pos)) {
				String content = script.substring(pos + 3, script.indexOf(')', pos));
				int sep = content.indexOf('|');
				if (sep > 0) {
					// If the first '|' is not followed by '[', the split between the two halves is
					// at the next '|'.
					if (sep < content.length() - 1 && content.charAt(sep + 1) != '[') {
						sep = content.indexOf('|', sep + 1);
					}
					String label = content.substring(0, sep);
					this.buttonLabels = GameMessageScreen.splitBracketed(label, content.substring(sep + 1));
				} else {
					this.buttonLabels = GameMessageScreen.splitBracketed(content, "");
				}
			} else if (script.startsWith("(i)", pos)) {
				this.skipFlag = true;
			} else if (script.startsWith("(x:", pos)) {
				this.title = script.substring(pos + 3, script.indexOf(')', pos));
			} else if (script.startsWith("(g:", pos)) {
				this.groupChar = script.charAt(pos + 3);
			} else if (script.startsWith("(_)", pos)) {
				lockFlag = true;
			} else if (script.startsWith("(t:", pos)) {
				align = script.charAt(pos + 3);
			} else if (script.startsWith("(a)", pos)) {
				this.autoClose = true;
			} else if (!script.startsWith("(u)", pos)) {
				if (script.startsWith("(cc:", pos)) {
					String content = script.substring(pos + 4, script.indexOf(')', pos));
					Vector vec = new Vector();
					Tokenizer tok = new Tokenizer(content, 0, "|[");
					for (;;) {
						String token = tok.nextToken();
						if (token == null) {
							break;
						}
						// Later tokens lost their '[' to the "|[" delimiter; the sub-menu needs it back.
						vec.addElement(vec.size() == 0 ? token : "[" + token);
					}
					if (vec.size() > 0) {
						this.choices = new String[vec.size()];
						vec.copyInto(this.choices);
					}
					String label = "[]{ok}\u64cd\u4f5c";
					String action = "[cl]{del}\u8fd4\u56de";
					// A choice list gets fixed soft keys, and its confirm opens the submenu built
					// from the choices.
					this.buttonLabels = GameMessageScreen.splitBracketed(label, action);
				} else if (script.startsWith("(p:", pos)) {
					this.hasPhoto = true;
				}
			}
			pos = script.indexOf(')', pos) + 1;
		}
		// No group key clears the history, 'X' keeps the history without adding this script, and
		// any other key pushes the script under that key.
		if (this.groupChar == 0) {
			GameView.menuStack.removeAllElements();
		} else if (this.groupChar == 'X') {
			this.groupChar = 0;
		} else {
			GameView.pushMenu(script, this.groupChar);
		}
		this.left = 18;
		this.width = GameView.screenWidth - this.left * 2;
		// Text between the header and a character 29 becomes the caption; without that character
		// the body starts right after the header.
		int sep = script.indexOf(29, titleEnd);
		if (sep >= 0) {
			this.titleText = new RichTextLine();
			String caption = script.substring(titleEnd + 1, sep);
			this.titleText.layoutText(caption, 0, 10000, '0', 16);
			this.titleHeight = (int) this.titleText.getTotalHeight() + 5;
			this.totalHeight += this.titleHeight;
			switch (align) {
			case 'l':
				this.captionX = this.left + 3;
				break;
			case 'r':
				// Right and centre alignment use the caption's laid-out width inside the panel
				// width.
				this.captionX = this.left + (this.width - this.titleText.width) - 3;
				break;
			case 'c':
				this.captionX = this.left + (this.width - this.titleText.width) / 2;
			}
		} else {
			this.titleText = null;
			sep = titleEnd;
		}
		String body = script.substring(sep + 1);
		this.lines = RichTextLine.parseArray(body, body.length(), this.width);
		for (int i = 0; i < this.lines.length; i++) {
			this.totalHeight = (int) (this.totalHeight + this.lines[i].getTotalHeight());
			// With "(a)" every line's reveal state is set to 1.
			if (this.autoClose) {
				this.lines[i].revealState = 1;
			}
		}
		GameView.stage.scriptLog.record(script);
		// Leaves room for the soft keys under the panel: the screen height minus 32 minus one font
		// height.
		this.bottom = GameView.screenHeight - 25 - 7 - GameView.fontHeight;
		// With "(i)" the panel starts at the top, and a single default soft key is added if there
		// are none.
		if (this.skipFlag) {
			this.top = 10;
			if (this.buttonLabels == null) {
				String label = "[\u001b]\u7ee7\u7eed";
				String action = null;
				this.buttonLabels = GameMessageScreen.splitBracketed(label, action);
			}
		} else {
			if (this.totalHeight > GameView.fontHeight * 3) {
				this.top = this.bottom - this.totalHeight;
			} else {
				this.top = this.bottom - GameView.fontHeight * 3;
				if (this.titleText != null) {
					this.top -= this.titleHeight;
				}
			}
			// The free height is split so the panel is centred. For a height of 480, a font of 20
			// and content of 100, bottom 428 and top 328 leave 380, or 360 after the hint line, so
			// both edges move up by 180.
			int leftover = GameView.screenHeight - (this.bottom - this.top);
			if (this.buttonLabels == null) {
				this.hintText = "\u6309 5 \u952e\u7ee7\u7eed";
				leftover -= GameView.fontHeight;
			}
			if (!lockFlag && leftover > 0) {
				this.top -= leftover / 2;
				this.bottom -= leftover / 2;
			}
			// Without centring, a panel with a hint line is lifted so its bottom stays two font
			// lines plus 5 pixels above the screen edge.
			if (lockFlag && this.hintText != null && this.bottom > GameView.screenHeight - GameView.fontHeight * 2 - 5) {
				this.top -= this.bottom - (GameView.screenHeight - GameView.fontHeight * 2 - 5);
				this.bottom = GameView.screenHeight - GameView.fontHeight * 2 - 5;
			}
			int panelHeight = GameView.fontHeight * 3;
			if (this.titleText != null) {
				panelHeight = (int) (panelHeight + this.titleText.getTotalHeight());
			}
			if (this.buttonLabels == null) {
				panelHeight += GameView.fontHeight;
			}
			// The panel keeps at least three font lines plus caption and hint; otherwise top is
			// recomputed from the content height, and it never goes above 10.
			if (this.bottom - this.top < panelHeight) {
				this.top = this.bottom - panelHeight;
			} else {
				this.top = this.bottom - this.totalHeight;
			}
			if (this.top < 10) {
				this.top = 10;
			}
		}
	}
}
