/*
 * Shows a chat window for the channel list given to setChannelList, with a sideways-scrolling bar
 * of channel buttons and the messages of the selected channel. Each channel keeps its own capped
 * Vector of RichTextLine messages, plus an index of the first message shown and the position of
 * the highlighted row. setChannelList must run before any other call: it fills the static name and
 * id arrays, allocates the per-channel arrays and loads the on/off string. onChatMessage routes
 * incoming lines through addMessage, reset handles taps and swipes, and render draws the window
 * and moves the bar. countVisible and resetScroll match the scroll fields to the heights of the
 * messages.
 */
package HH.com.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import HH.com.util.ResourceCache;
import HH.com.util.TextRenderer;
import HH.com.util.TouchInput;
import HH.com.util.Tokenizer;

import java.util.Vector;

public final class ChannelChatPanel extends ScreenBase {

	/**
	 * One '0' or '1' character per channel index; a channel marked '0' gets no messages from
	 * onChatMessage. The field is static, so it is kept when a new panel is created.
	 */
	private static String channelState = null;
	/**
	 * Parallel arrays filled by setChannelList; channelIds[i] is compared with the chnl tag of
	 * each incoming message.
	 */
	private static String[] channelNames = null;
	private static String[] channelIds = null;
	/**
	 * Indices 0 and 3 are searched for inside channel names, index 4 is compared with a message's
	 * channel id, and indices 5 and 6 are drawn as the right button text and the title.
	 */
	private static final String[] labels = {"互动", "取消", "5键发言", "系统", "f1", "参与聊天", "聊  天"};
	/**
	 * Message caps by channel index; addMessage caps channels past the sixth at 20.
	 */
	private static final int[] maxMessages = new int[]{80, 40, 30, 20, 40, 50};

	/**
	 * Gives a 320 x 440 px frame; the constructor lays out every other rectangle from it.
	 */
	private Rect frameRect = new Rect(0, 35, 320, 475);
	private Rect messageArea = null;
	/**
	 * scrollOffset is the drawn x shift of the channel bar and scrollLimit is its target; render
	 * moves the offset toward the limit each frame, and scrollRight keeps the limit at or below 0.
	 */
	private int scrollOffset;
	private int scrollLimit;
	private Rect leftButton = null;
	private Rect rightButton = null;
	private Bitmap buttonIcon;
	private Rect channelBar = null;
	private String title = null;
	/**
	 * At most 4, and fewer when there are fewer channels; render divides the bar width by it.
	 */
	private int visibleChannels;
	private int cellWidth;
	/**
	 * Per channel: scrollStart is the list index of the top row drawn, and scrollIndex is the
	 * highlighted row counted from that top row.
	 */
	private int[] scrollStart = null;
	private int[] scrollIndex = null;
	private Vector[] messageLists = null;
	private int selectedChannel;
	/**
	 * Filled from the three fields of the selected message's label, in the order written by
	 * onChatMessage; buildPopupMenu reads them.
	 */
	private String goodsId = null;
	private String goodsName = null;
	private String chatTarget = null;
	private Bitmap titleIcon = ResourceCache.loadBitmap("comtitle");
	private Bitmap arrowIcon = ResourceCache.loadBitmap("docArrow");
	private Bitmap closeIcon;

	// Counts the messages of the selected channel that fit into maxHeight,
	// going down from the scroll start or up from the newest message.
	private int countVisible(int maxHeight, boolean fromStart) {
		if(fromStart) {
			int index = this.scrollStart[this.selectedChannel];

			int total;
			for(total = 0; index < this.messageLists[this.selectedChannel].size(); ++index) {
				total = (int)((float)total + ((RichTextLine)this.messageLists[this.selectedChannel].elementAt(index)).getTotalHeight());
				// Returns the count before the first message that overflows: heights 30, 30, 30
				// with maxHeight 70 give a total of 90 at the third message, so the result is 2.
				if(total > maxHeight) {
					return index - this.scrollStart[this.selectedChannel];
				}
			}

			return this.messageLists[this.selectedChannel].size() - this.scrollStart[this.selectedChannel];
		} else {
			int total = 0;
			// Counts back from the newest message: with 5 messages and the overflow at index 2,
			// messages 3 and 4 fit, giving 5 - 1 - 2 = 2. An empty list gives 0.
			for(int index = this.messageLists[this.selectedChannel].size() - 1; index >= 0; --index) {
				total = (int)((float)total + ((RichTextLine)this.messageLists[this.selectedChannel].elementAt(index)).getTotalHeight());
				if(total > maxHeight) {
					return this.messageLists[this.selectedChannel].size() - 1 - index;
				}
			}

			return this.messageLists[this.selectedChannel].size();
		}
	}

	/**
	 * Handles one frame of touch input, checking in order: the close icon, vertical swipes that
	 * scroll messages, sideways drags over the channel bar, and then taps on rows, channels, the
	 * two buttons and the bar ends. Each branch clears the touch state so the same input is not
	 * handled twice.
	 */
	@Override
	public final void reset() {
		// The hit box matches the place where render draws the close icon.
		if(TouchInput.isTapped((float)(this.frameRect.right - this.closeIcon.getWidth() - 15), (float)(this.frameRect.top - this.closeIcon.getHeight() + 5), (float)this.closeIcon.getWidth(), (float)this.closeIcon.getHeight())) {
			pop(this);
			GameView.stage.mode = 0;
			TouchInput.clearKeys();
			TouchInput.clearTouch();
		} else {
			if(TouchInput.getSwipeUp() > 0) {
				// Scrolls only while messages remain below the visible ones. The highlighted row
				// moves up one so that it stays on the same message, and it stops at the top row.
				if(this.countVisible(this.messageArea.height() - 20, true) + this.scrollStart[this.selectedChannel] < this.messageLists[this.selectedChannel].size()) {
					++this.scrollStart[this.selectedChannel];
					this.scrollIndex[this.selectedChannel]--;
					if(this.scrollIndex[this.selectedChannel] < 0) {
						this.scrollIndex[this.selectedChannel] = 0;
					}
				}

				TouchInput.clearTouch();
			} else if(TouchInput.getSwipeDown() > 0) {
				// Shows an older message; the highlight moves down one and is clamped to the last
				// row that fits.
				if(this.scrollStart[this.selectedChannel] > 0) {
					--this.scrollStart[this.selectedChannel];
					this.scrollIndex[this.selectedChannel]++;
					if(this.scrollIndex[this.selectedChannel] >= this.countVisible(this.messageArea.height() - 20, true)) {
						this.scrollIndex[this.selectedChannel] = this.countVisible(this.messageArea.height() - 20, true) - 1;
					}
				}

				TouchInput.clearTouch();
			} else if(TouchInput.isDraggedIn(this.channelBar.left, this.channelBar.top - 20, this.channelBar.width(), this.channelBar.height() + 40)) {
				if(TouchInput.getSwipeLeft() != 0) {
					this.scrollLeft();
					// The limit is unchanged when the bar is already at that end. If the bar is
					// also at rest, pushing the offset 60 px past the limit makes render slide it
					// back, which gives a bounce.
					if(this.scrollLimit == this.scrollOffset) {
						this.scrollOffset -= 60;
					}
				}

				if(TouchInput.getSwipeRight() != 0) {
					this.scrollRight();
					if(this.scrollLimit == this.scrollOffset) {
						this.scrollOffset += 60;
					}
				}

				TouchInput.clearTouch();
			} else {
				if(TouchInput.isTapped((float)this.messageArea.left, (float)this.messageArea.top, (float)this.messageArea.width(), (float)this.messageArea.height())) {
					int height = 0;

					// Find the row under the touch point.
					int row;
					// Adds message heights from scrollStart until they pass the touch point; the
					// first text line is 10 px below the area top, and a tap above it counts as the
					// first message. On exit, row is one past the touched message. A tap below the
					// last message leaves row at the remaining count plus one.
					for(row = 0; row == 0 || TouchInput.touchY > this.messageArea.top + height + 10; ++row) {
						if(this.scrollStart[this.selectedChannel] + row >= this.messageLists[this.selectedChannel].size()) {
							++row;
							break;
						}

						height = (int)((float)height + ((RichTextLine)this.messageLists[this.selectedChannel].elementAt(this.scrollStart[this.selectedChannel] + row)).getTotalHeight());
					}

					// row - 1 is the touched row; a tap past the rows that fit scrolls back to the
					// newest message.
					if(row - 1 < this.countVisible(this.messageArea.height() - 20, true)) {
						// A tap on the row that is already highlighted opens the action menu; a
						// tap on any other row only moves the highlight there.
						if(this.scrollIndex[this.selectedChannel] == row - 1) {
							int index = this.scrollStart[this.selectedChannel] + this.scrollIndex[this.selectedChannel];
							if(index < this.messageLists[this.selectedChannel].size()) {
								RichTextLine line = (RichTextLine)this.messageLists[this.selectedChannel].elementAt(index);
								// The label holds three fields separated by character 27, written
								// by onChatMessage.
								Tokenizer tokens = new Tokenizer(line.label, 0, "\u001b");
								this.goodsId = tokens.nextToken();
								this.chatTarget = tokens.nextToken();
								this.goodsName = tokens.nextToken();
							} else {
								this.goodsId = null;
								this.chatTarget = null;
								this.goodsName = null;
							}

							// buildPopupMenu returns null when it added no entry, and then nothing
							// is queued.
							String menu = this.buildPopupMenu();
							if(menu != null) {
								GameView.pendingLines.addElement(menu);
							}

							TouchInput.clearTouch();
						} else {
							--row;
							this.scrollIndex[this.selectedChannel] = row;
						}
					} else {
						this.resetScroll();
					}

					TouchInput.clearTouch();
				} else if(TouchInput.isTapped((float)this.channelBar.left, (float)this.channelBar.top, (float)this.channelBar.width(), (float)this.channelBar.height())) {
					// Example with a 264 px bar of 4 cells (cellWidth 66), left 28 and
					// scrollOffset -60: a tap at x 100 gives (100 - 28 + 60) / 66 = 2. cellWidth
					// is assigned only in render. A tap on the empty end of a bar bouncing back
					// picks the last channel.
					this.selectedChannel = Math.min((TouchInput.touchX - this.channelBar.left - this.scrollOffset) / this.cellWidth, channelNames.length - 1);
					this.resetScroll();
				} else if(TouchInput.isTapped((float)this.leftButton.left, (float)this.leftButton.top, (float)this.leftButton.width(), (float)this.leftButton.height())) {
					// Does the same as a second tap on the highlighted row.
					int index = this.scrollStart[this.selectedChannel] + this.scrollIndex[this.selectedChannel];
					if(index < this.messageLists[this.selectedChannel].size()) {
						RichTextLine line = (RichTextLine)this.messageLists[this.selectedChannel].elementAt(index);
						Tokenizer tokens = new Tokenizer(line.label, 0, "\u001b");
						this.goodsId = tokens.nextToken();
						this.chatTarget = tokens.nextToken();
						this.goodsName = tokens.nextToken();
					} else {
						this.goodsId = null;
						this.chatTarget = null;
						this.goodsName = null;
					}

					String menu = this.buildPopupMenu();
					if(menu != null) {
						GameView.pendingLines.addElement(menu);
					}

					TouchInput.clearTouch();
				} else if(TouchInput.isTapped((float)this.rightButton.left, (float)this.rightButton.top, (float)this.rightButton.width(), (float)this.rightButton.height())) {
					// Sends character 28 followed by the selected channel's id to both logMessage
					// and handleCommand.
					GameView.logMessage("" + '\u001c' + channelIds[this.selectedChannel]);
					GameView.handleCommand("" + '\u001c' + channelIds[this.selectedChannel]);
					TouchInput.clearTouch();
				} else if(TouchInput.isTapped((float)(this.channelBar.left - 30), (float)this.channelBar.top, 30.0F, (float)(this.channelBar.height() + 10))) {
					this.scrollLeft();
					if(this.scrollLimit == this.scrollOffset) {
						this.scrollOffset -= 60;
					}
				} else if(TouchInput.isTapped((float)this.channelBar.right, (float)this.channelBar.top, 30.0F, (float)(this.channelBar.height() + 10))) {
					this.scrollRight();
					if(this.scrollLimit == this.scrollOffset) {
						this.scrollOffset += 60;
					}
				}

				TouchInput.clearTouch();
			}

		}
	}

	/**
	 * Appends the line and drops the oldest message once the channel's cap is passed. If the
	 * selected channel loses its first message, scrollStart moves back one so the same messages
	 * stay on screen; if scrollStart is already 0, the highlight moves up instead.
	 */
	private void addMessage(RichTextLine line, int channel) {
		this.messageLists[channel].addElement(line);
		int limit = channel >= maxMessages.length ? 20 : maxMessages[channel];
		if(this.messageLists[channel].size() > limit) {
			this.messageLists[channel].removeElementAt(0);
			if(this.selectedChannel == channel) {
				if(this.scrollStart[this.selectedChannel] > 0) {
					--this.scrollStart[this.selectedChannel];
				} else if(this.scrollIndex[this.selectedChannel] > 0) {
					--this.scrollIndex[this.selectedChannel];
				}
			}
		}

		// Keep following the newest message when the last one was selected.
		if(this.selectedChannel == channel && this.scrollStart[this.selectedChannel] + this.scrollIndex[this.selectedChannel] == this.messageLists[this.selectedChannel].size() - 2) {
			this.resetScroll();
		}

	}

	/**
	 * Draws a 28 px tall button of any width from one bitmap. The left half takes the bitmap's
	 * left end, and the right half draws the bitmap 300 px left of the button's right edge, so the
	 * bitmap's column 300 meets that edge.
	 */
	private void drawChannelButton(Canvas canvas, Paint paint, String text, int x, int y, int width, boolean selected) {
		if(selected) {
			this.buttonIcon = ResourceCache.loadBitmap("btn_y");
		} else {
			this.buttonIcon = ResourceCache.loadBitmap("btn_n");
		}

		// Left and right halves are cut from the two ends of the button bitmap.
		canvas.save();
		canvas.clipRect(x, y, width / 2 + x, y + 28);
		canvas.drawBitmap(this.buttonIcon, (float)x, (float)y, paint);
		canvas.restore();
		canvas.save();
		canvas.clipRect(width / 2 + x, y, x + width, y + 28);
		canvas.drawBitmap(this.buttonIcon, (float)(x + width - 300), (float)y, paint);
		canvas.restore();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12.0F);
		// The text is centred by its measured width and placed vertically inside the 28 px height.
		TextRenderer.drawText(canvas, paint, text, (int)((float)x + ((float)width - GameView.measureText(text)) / 2.0F), y + (28 - GameView.fontHeight) / 2 + 2, '3', -399187, -16777216, 20);
		// The paint comes back at size 16 and left-aligned.
		paint.setTextSize(16.0F);
		paint.setTextAlign(Paint.Align.LEFT);
	}

	/**
	 * Handles a command ending in a digit: the digit is the channel index whose character in
	 * channelState is flipped. For example, "channelSet2" turns "111" into "101". The new string
	 * is sent as "channelswitch <state>", stored under "channelopen" in settings, and a notice
	 * naming the channel is queued. A command ending in '?' does nothing, and only the last
	 * character is read.
	 */
	public static void toggleChannel(String command) {
		if(!command.endsWith("?")) {
			int index = command.charAt(command.length() - 1) - '0';
			StringBuffer buffer = new StringBuffer(channelState);
			buffer.setCharAt(index, buffer.charAt(index) == '1' ? '0' : '1');
			channelState = buffer.toString();
			buffer.setLength(0);
			buffer.append("channelswitch ");
			buffer.append(channelState);
			GameView.handleCommand(buffer.toString());
			if(channelState != null) {
				GameView.settings.put("channelopen", channelState);
				GameView.instance.startLoader();
			}

			buffer.setLength(0);
			buffer.append("<pmg>\u4f60\u5f00\u59cb");
			// The notice wording follows the new state.
			if(channelState.charAt(index) == '1') {
				buffer.append((char)27 + "3\u63a5\u6536" + (char)27 + "a");
			} else {
				buffer.append((char)27 + "1\u8fc7\u6ee4" + (char)27 + "a");
			}

			buffer = buffer.append(channelNames[index]).append("\u7684\u4fe1\u606f\u4e86");
			GameView.pendingLines.addElement(buffer.toString());
		}
	}

	/**
	 * Lists every channel whose name contains neither labels[0] nor labels[3], each with a
	 * "channelSet" + index entry and its current state.
	 */
	public static void buildChannelMenu() {
		StringBuffer sb = new StringBuffer("<menu(tou:5)>\u8bbe\u7f6e\u5404\u4e2a\u9891\u9053\u5f00\u5173");

		for(int i = 0; i < channelNames.length; ++i) {
			if(channelNames[i].indexOf(labels[0]) < 0 && channelNames[i].indexOf(labels[3]) < 0) {
				// Each entry command is character 27, "channelSet" and the index, so the command
				// ends in the digit that toggleChannel reads back.
				sb.append("|[" + (char)27 + "channelSet" + i + "]\u4fee\u6539");
				sb.append(channelNames[i]);
				sb.append("<");
				if(channelState.charAt(i) == '1') {
					sb.append((char)27 + "3\u63a5\u6536\u4e2d" + (char)27 + "a");
				} else {
					sb.append((char)27 + "1\u4e0d\u63a5\u6536" + (char)27 + "a");
				}

				sb.append(">");
			}
		}

		GameView.pendingLines.addElement(sb.toString());
	}

	/**
	 * A stored value keeps its states; channels past its end, and every channel without one,
	 * start on.
	 */
	private static void loadChannelState() {
		channelState = (String)GameView.settings.get("channelopen");
		// A stored string that is as long as the channel list or longer is kept as it is. A stored
		// "10" with 4 channels becomes "1011".
		if(channelState == null || channelState.length() < channelNames.length) {
			StringBuffer sb = new StringBuffer(channelState == null ? "" : channelState);

			for(int i = sb.length(); i < channelNames.length; ++i) {
				sb.append("1");
			}

			channelState = sb.toString();
		}
	}

	/**
	 * The back key closes the panel the same way the close icon does in reset.
	 */
	@Override
	public final void tick() {
		if(TouchInput.isBackPressed()) {
			pop(this);
			GameView.stage.mode = 0;
			TouchInput.clearKeys();
			TouchInput.clearTouch();
		}
	}

	/**
	 * Draws the background, the framed panel, the title, the close icon, the message area, the two
	 * buttons, the clipped channel bar, its end arrows and then the visible messages, and moves
	 * the bar one step each frame.
	 */
	@Override
	public final void render(Canvas canvas, Paint paint) {
		TextRenderer.drawImage(canvas, "tou3", 0, 0, GameView.screenWidth, GameView.screenHeight);
		UiRenderer.drawFramedPanel(canvas, paint, this.frameRect.left, this.frameRect.top, this.frameRect.width(), this.frameRect.height(), "rect2", 1);
		canvas.drawBitmap(this.titleIcon, (float)((GameView.screenWidth - this.titleIcon.getWidth()) / 2), (float)(this.frameRect.top - this.titleIcon.getHeight() / 2 - 5), paint);
		TextRenderer.drawText(canvas, paint, this.title, (GameView.screenWidth - (int)GameView.measureText(this.title)) / 2, this.frameRect.top - this.titleIcon.getHeight() / 2 + 3, '1', -1, -16777216, 20);
		canvas.drawBitmap(this.closeIcon, (float)(this.frameRect.right - this.closeIcon.getWidth() - 15), (float)(this.frameRect.top - this.closeIcon.getHeight() + 5), paint);
		UiRenderer.drawFramedPanel(canvas, paint, this.messageArea.left, this.messageArea.top, this.messageArea.width(), this.messageArea.height(), "", -1);
		this.drawChannelButton(canvas, paint, labels[0], 10, this.messageArea.bottom, 80, false);
		this.drawChannelButton(canvas, paint, labels[5], this.frameRect.right - 88, this.messageArea.bottom, 80, false);
		// Slide the channel bar towards its target offset.
		if(this.scrollOffset != this.scrollLimit) {
			if(this.scrollOffset > this.scrollLimit) {
				// Moves 20 px per frame and clamps, so the offset lands exactly on the limit.
				this.scrollOffset -= 20;
				if(this.scrollOffset < this.scrollLimit) {
					this.scrollOffset = this.scrollLimit;
				}
			} else {
				this.scrollOffset += 20;
				if(this.scrollOffset > this.scrollLimit) {
					this.scrollOffset = this.scrollLimit;
				}
			}
		}
		int boxLeft = this.channelBar.left + this.scrollOffset;
		int boxTop = this.channelBar.top;
		int selected = this.selectedChannel;
		int barWidth = this.channelBar.width();
		canvas.save();
		canvas.clipRect(this.channelBar);
		// cellWidth is set here each frame: the 264 px bar with 4 visible channels gives 66.
		this.cellWidth = barWidth / this.visibleChannels;

		for(int i = 0; i < channelNames.length; ++i) {
			boolean isSelected = selected == i;
			// Only the first character of each channel name is drawn.
			this.drawChannelButton(canvas, paint, channelNames[i].substring(0, 1), boxLeft + this.cellWidth * i, boxTop, this.cellWidth, isSelected);
		}

		canvas.restore();
		int arrowOffset;
		// While channels reach past the bar's right edge, the left arrow sprite changes with each
		// tick between offsets 0 and -19 inside a clip half the icon wide; otherwise it stays at
		// 0.
		if(this.channelBar.width() - this.scrollLimit < channelNames.length * this.cellWidth) {
			arrowOffset = -(GameView.ticks % 2) * 19;
		} else {
			arrowOffset = 0;
		}

		// The right arrow changes between offsets 0 and -19 while scrollLimit is below 0;
		// otherwise it stays at -19. It is drawn through TextRenderer.drawRegion with transform 2.
		int offsetX = this.scrollLimit < 0 ? -((GameView.ticks + 1) % 2) * 19 : -19;
		canvas.save();
		canvas.clipRect(this.channelBar.left - 22, this.channelBar.top + 1, this.channelBar.left - 22 + this.arrowIcon.getWidth() / 2, this.channelBar.top + 1 + this.arrowIcon.getHeight());
		canvas.drawBitmap(this.arrowIcon, (float)(arrowOffset + (this.channelBar.left - 22)), (float)(this.channelBar.top + 1), paint);
		canvas.restore();
		canvas.save();
		canvas.clipRect(this.channelBar.right + 3, this.channelBar.top + 1, this.channelBar.right + 1 + this.arrowIcon.getWidth() / 2, this.channelBar.top + 3 + this.arrowIcon.getHeight());
		TextRenderer.drawRegion(canvas, this.arrowIcon, 0, 0, this.arrowIcon.getWidth(), this.arrowIcon.getHeight(), 2, offsetX + (this.channelBar.right + 3), this.channelBar.top + 1, 20);
		canvas.restore();
		// Rows start 10 px below the area top, the same start that reset uses to map a tap to a
		// row.
		int lineTop = this.messageArea.top + 10;
		canvas.save();
		canvas.clipRect(this.messageArea.left + 5, this.messageArea.top + 10, this.messageArea.right - 5, this.messageArea.bottom - 10);
		int index = this.scrollStart[this.selectedChannel];

		for(int row = 0; index < this.messageLists[this.selectedChannel].size(); ++row) {
			RichTextLine line = (RichTextLine)this.messageLists[this.selectedChannel].elementAt(index);
			// The highlight box covers the full height of the message, including its continuation
			// lines.
			if(row == this.scrollIndex[this.selectedChannel]) {
				paint.setColor(-14580703);
				canvas.drawRect(new Rect(this.messageArea.left + 10, lineTop, this.messageArea.right - 10, (int)line.getTotalHeight() + lineTop), paint);
			}

			if((float)lineTop + line.getTotalHeight() <= (float)(this.messageArea.bottom - 10)) {
				line.drawClipped(canvas, 48, this.messageArea.left + 10, lineTop, this.messageArea.bottom);
				lineTop = (int)((float)lineTop + line.getTotalHeight());
				++index;
			} else {
				// The last message does not fit: draw its parts until the area is full.
				while(line != null && lineTop <= this.messageArea.bottom - 10) {
					// Each part in the next chain is drawn with highlighted set only for its own
					// call, and moves down by the height of that part alone.
					line.highlighted = true;
					line.drawClipped(canvas, 48, this.messageArea.left + 10, lineTop, this.messageArea.bottom);
					line.highlighted = false;
					lineTop = (int)((float)lineTop + RichTextLine.getHeight(line));
					if(line.next != null) {
						line = line.next;
					} else {
						line = null;
					}
				}
				break;
			}
		}

		canvas.restore();
	}

	public final void setChannelList(String list) {
		Vector parts = new Vector();
		int start = 0;

		// Splits on '|' by hand; a trailing '|' gives an empty last entry.
		for(int i = 0; i < list.length(); ++i) {
			if(list.charAt(i) == '|') {
				parts.addElement(list.substring(start, i));
				start = i + 1;
			}
		}

		parts.addElement(list.substring(start));
		channelNames = new String[parts.size()];
		channelIds = new String[parts.size()];
		parts.copyInto(channelNames);

		// Each entry is "name,id".
		int i;
		// Each entry must contain a comma, or substring(0, -1) throws. For example, "World,7"
		// gives the name "World" and the id "7".
		for(i = 0; i < channelNames.length; ++i) {
			channelIds[i] = channelNames[i].substring(channelNames[i].indexOf(',') + 1);
			channelNames[i] = channelNames[i].substring(0, channelNames[i].indexOf(','));
		}

		if(channelState == null) {
			channelState = new String();
		}

		// These arrays are allocated only on the first call and sized to that call's channel
		// count.
		if(this.scrollStart == null) {
			this.scrollStart = new int[channelNames.length];
		}

		if(this.scrollIndex == null) {
			this.scrollIndex = new int[channelNames.length];
		}

		if(this.messageLists == null) {
			this.messageLists = new Vector[channelNames.length];

			for(i = 0; i < this.messageLists.length; ++i) {
				this.messageLists[i] = new Vector();
			}
		}

		this.visibleChannels = 4;
		if(this.visibleChannels > channelNames.length) {
			this.visibleChannels = channelNames.length;
		}

		// Replaces the empty state set above with the stored string, padded with '1' to the
		// channel count.
		loadChannelState();
	}

	/**
	 * Builds menu markup: a heading, then one "|[command]text" entry for each action that fits the
	 * channel name and the fields of the selected message. The heading alone is 18 characters and
	 * every entry adds more, so under 20 means that no entry was added, and the method returns
	 * null.
	 */
	private String buildPopupMenu() {
		StringBuffer buffer = new StringBuffer("<menu(tou:5)>\u8bf7\u9009\u62e9\u64cd\u4f5c");
		if(channelNames[this.selectedChannel].indexOf(labels[3]) < 0) {
			buffer.append("|[\u001cc7]\u9891\u9053\u53d1\u8a00");
		}
		// The sender entries need a real name: onChatMessage stores a missing name as the text
		// "null", and "a" is skipped as well.
		if(!"a".equals(this.chatTarget) && this.chatTarget != null && !this.chatTarget.equals("null")) {
			buffer.append("|[\u001b<input(box)(x:chatfb 1 ");
			buffer.append(this.chatTarget);
			buffer.append(" )>\u8bf7\u8f93\u5165\u5bf9\u8bdd\u5185\u5bb9\uff1a\u001d");
			buffer.append("]\u8ddf\u4ed6\u79c1\u804a|[chatfb 2 ");
			buffer.append(this.chatTarget);
			buffer.append("]\u67e5\u770b\u8d44\u6599|[chatfb 3 ");
			buffer.append(this.chatTarget);
			buffer.append("]\u52a0\u4e3a\u597d\u53cb|[chatfb 4 ");
			buffer.append(this.chatTarget);
			buffer.append("]\u5c4f\u853d\u6b64\u4eba");
		}

		if(this.goodsId != null && !this.goodsId.equals("null")) {
			buffer.append("|[chatgoods check ");
			buffer.append(this.goodsId);
			buffer.append("]\u67e5\u770b");
			buffer.append(this.goodsName);
		}

		if(this.goodsName != null && this.goodsName.startsWith("\u88c5\u5907")) {
			buffer.append("|[chatgoods tryon ");
			buffer.append(this.goodsId);
			buffer.append("]\u8bd5\u7a7f");
			buffer.append(this.goodsName);
		}

		if(channelNames[this.selectedChannel].indexOf(labels[0]) >= 0) {
			buffer.append("|[\u001bchannelsSet]\u8bbe\u5b9a\u9891\u9053");
		}

		if(channelNames[this.selectedChannel].indexOf(labels[3]) < 0) {
			buffer.append("|[\u001cf1]\u4e16\u754c\u804a\u5929");
		}

		return buffer.length() < 20 ? null : buffer.toString();
	}

	/**
	 * With the 320 x 440 frame at y 35, the message area is (5, 48)-(315, 410), the buttons sit on
	 * 410-438, and the channel bar spans x 28-292 on 440-468.
	 */
	public ChannelChatPanel() {
		this.title = labels[6];
		this.messageArea = new Rect(this.frameRect.left + 5, this.frameRect.top + 13, this.frameRect.right - 5, this.frameRect.bottom - 65);
		this.leftButton = new Rect(10, this.messageArea.bottom, 90, this.messageArea.bottom + 28);
		this.rightButton = new Rect(this.frameRect.right - 88, this.messageArea.bottom, this.frameRect.right - 8, this.messageArea.bottom + 28);
		this.channelBar = new Rect(28, this.messageArea.bottom + 30, this.frameRect.width() - 28, this.messageArea.bottom + 30 + 28);
		this.closeIcon = ResourceCache.loadBitmap("close");
	}

	/**
	 * Moves the target one cell left only while the channels' total width is larger than the bar
	 * width minus the limit. With 6 channels of 66 px (396) in a 264 px bar, the limit goes 0,
	 * -66, -132 and then stops, because 264 + 132 is not less than 396.
	 */
	private void scrollLeft() {
		if(this.channelBar.width() - this.scrollLimit < channelNames.length * this.cellWidth) {
			this.scrollLimit -= this.cellWidth;
		}

	}

	/**
	 * Moves the target one cell back toward 0 and never lets it rise above 0.
	 */
	private void scrollRight() {
		if(this.scrollLimit < 0) {
			this.scrollLimit += this.cellWidth;
		}

		if(this.scrollLimit > 0) {
			this.scrollLimit = 0;
		}

	}

	/**
	 * Reads the text after the tag, the channel id from "(chnl:...)" and, if present,
	 * "(goodsid:name|id)" and "(name:...)". It then stores the wrapped line in every channel the
	 * message belongs to.
	 */
	public final void onChatMessage(String message) {
		String senderName = null;
		int tagEnd = GameMessageScreen.findTagEnd(message);
		String text = message.substring(tagEnd + 1);
		int channelStart = message.indexOf("(chnl:");
		int channelEnd = message.indexOf(")", channelStart + 1);
		String channelId = null;
		// The chnl tag must start after position 0, and a closing parenthesis must follow it.
		if(channelStart > 0 && channelEnd > channelStart) {
			channelStart += 6;
			channelId = message.substring(channelStart, channelEnd);
		}

		int channel = -1;
		if(channelIds != null && channelId != null) {
			for(int i = 0; i < channelIds.length; ++i) {
				if(channelIds[i] != null && channelId.equals(channelIds[i])) {
					channel = i;
					break;
				}
			}
		}

		// Takes a message only if its id matches a known channel or equals labels[4]. A labels[4]
		// message goes to every channel whose name lacks labels[3].
		if(channel != -1 || labels[4].equals(channelId)) {
			// Skip messages of channels the player has switched off.
			if(channel < 0 || channel >= channelNames.length || channelState.charAt(channel) != '0') {
				String itemName;
				String itemId;
				if(channelIds != null) {
					message.indexOf("(id:");
					if(message.indexOf("(goodsid:") != -1) {
						// Takes the value between the first "id:" and the next ')', and splits it
						// at '|': the part before is the name and the part after is the id.
						String goods = message.substring(message.indexOf("id:") + 3, message.indexOf(")", message.indexOf("id:")));
						int split = goods.indexOf("|");
						itemName = goods.substring(0, split);
						itemId = goods.substring(split + 1);
					} else {
						itemName = null;
						itemId = null;
					}

					if(message.indexOf("(name:") != -1) {
						senderName = message.substring(message.indexOf("name:") + 5, message.indexOf(")", message.indexOf("name:")));
					}
				} else {
					itemName = null;
					itemId = null;
				}

				// Wrapped to the area width less 20, i.e. 290 px, the width of the rows drawn 10 px in.
				RichTextLine line = RichTextLine.parseLines(text, text.length(), this.messageArea.width() - 20, 16);

				// String.valueOf and append write each missing field as the text "null", which
				// buildPopupMenu checks for.
				StringBuilder label = new StringBuilder(String.valueOf(itemId)).append((char)27).append(senderName).append((char)27);
				line.label = label.append(itemName).toString();
				if(labels[4].equals(channelId)) {
					for(int i = 0; i < channelNames.length; ++i) {
						if(channelNames[i].indexOf(labels[3]) < 0) {
							this.addMessage(line, i);
						}
					}
				} else if(channel >= 0 && channel < channelNames.length) {
					if(this.messageLists != null) {
						this.addMessage(line, channel);
					}

					if(channel != 0 && channelNames[channel].indexOf(labels[3]) < 0) {
						// A message of another channel is also copied into channel 0 unless its
						// name contains labels[3]; the same line object then sits in both lists.
						this.addMessage(line, 0);
					}
				}
			}

		}
	}

	@Override
	public final byte parseLine(String line) {
		return 0;
	}

	/**
	 * Scrolls the selected channel to its end and highlights the newest message. With 12 messages
	 * of which 5 fit, scrollIndex is 4 and scrollStart is 12 - 1 - 4 = 7, so rows 7 to 11 show and
	 * 11 is highlighted. An empty list, or a newest message taller than the area, sets both to 0.
	 */
	public final void resetScroll() {
		int visible = this.countVisible(this.messageArea.height() - 20, false);
		if(visible == 0) {
			this.scrollIndex[this.selectedChannel] = 0;
			this.scrollStart[this.selectedChannel] = 0;
		} else {
			--visible;
			this.scrollIndex[this.selectedChannel] = visible;
			this.scrollStart[this.selectedChannel] = this.messageLists[this.selectedChannel].size() - 1 - this.scrollIndex[this.selectedChannel];
		}

	}
}
