/*
 * Builds an Android input form from a header-and-body script and reports the result back to the
 * game. parseSpec reads the "(...)" options that sit before the first '>' and creates one label
 * and one EditText per field; buildForm then fills those labels and default texts from the body
 * and stacks everything vertically inside a ScrollView. The constructor must call parseSpec before
 * buildForm, because buildForm reads the arrays and flags parseSpec sets. collectText joins the
 * field texts for sending, receiveReply appends fetched text to the first field, and close sends
 * returnCode to GameView.handleCommand and detaches AppHost.chatLayout, clearing the shared static
 * reply state.
 */
package HH.com.main;

import android.content.Context;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Vector;

import HH.com.util.Tokenizer;

public final class DialogView implements View.OnKeyListener {
	/**
	 * Set by receiveReply from the third, second and first "|" tokens of its payload; close clears
	 * only replyText.
	 */
	public static String replyTitle;
	public static String replyTarget;
	public static String replyText;
	String source;
	private boolean boxMode;
	/**
	 * Command text taken from an "(x:...)" option; stays empty when the script has none.
	 */
	String returnCode = "";
	private TextView[] labels;
	EditText[] inputs;
	private TextView noteView;
	private TextView promptView;
	private EditText singleInput;
	/**
	 * Limit used by the single box; it holds the value of the last "(N...)" length option parsed,
	 * or 32 when there is none.
	 */
	private int maxLength = 32;
	private boolean phoneMode = false;
	private Button confirmButton;
	private Button backButton;
	ScrollView scrollView;
	LinearLayout rootLayout;
	private View.OnClickListener confirmListener;
	private View.OnClickListener backListener;
	Context context;
	boolean showItems;
	private boolean showActions;
	boolean numberMode = false;
	private String promptText = "";
	EmojiPanel callback;
	/**
	 * Shared by all instances and reset to 0 whenever a form closes.
	 */
	public static int lastScrollHeight;

	public DialogView(Context ctx, String script) {
		this.context = ctx;
		this.parseSpec(script);
		this.buildForm(script);
	}

	// Returns the field index given as "-N" right before the closing parenthesis, or 0.
	private static int readDigitAt(String script, int pos) {
		int end = script.indexOf(')', pos);
		char c = script.charAt(end - 1);
		// For "(num-2)" the closing parenthesis follows '2' and '-' comes before it, giving 2;
		// "(num)" or "(20)" give 0, the first field.
		if (c >= '0' && c <= '9' && script.charAt(end - 2) == '-') {
			return script.charAt(end - 1) - 48;
		}
		return 0;
	}

	// Removes control characters and unbalanced braces; unknown smiley codes become "{:-D}".
	public static String stripMarkup(String raw) {
		StringBuffer sb = new StringBuffer(raw);
		// Holds the positions of '{' characters not yet matched, innermost last.
		Vector stack = new Vector();
		int i = 0;
		while (i < sb.length()) {
			// Printable characters stay; newline, carriage return and other characters below 32
			// are deleted, and ESC is deleted together with the character after it.
			if (sb.charAt(i) != '\n' && sb.charAt(i) != '\r' && sb.charAt(i) >= 32) {
				if (sb.charAt(i) == '{') {
					stack.addElement(new Integer(i));
					i++;
					continue;
				} else if (sb.charAt(i) == '}') {
					if (stack.size() == 0) {
						sb.deleteCharAt(i);
						i--;
					} else {
						int start = ((Integer) stack.lastElement()).intValue();
						stack.removeElementAt(stack.size() - 1);
						// The text between a matched pair is looked up as a smiley code; for
						// "a{zz}b" with no code "zz" the result is "a{:-D}b", and i lands on the
						// inserted closing brace, so scanning resumes after it.
						String smileCode = sb.toString().substring(start + 1, i);
						int smileIdx = UiRenderer.indexOfSmile(smileCode);
						if (smileIdx == -1) {
							sb.delete(start, i + 1);
							sb.insert(start, "{:-D}");
							i = start + 4;
						}
					}
				}
			} else if (sb.charAt(i) == '\033') {
				sb.delete(i, i + 2);
				i--;
			} else {
				sb.deleteCharAt(i);
				i--;
			}
			i++;
		}
		// Unmatched '{' characters are removed from the highest position down, so the positions
		// still on the stack stay valid.
		while (stack.size() > 0) {
			int idx = ((Integer) stack.lastElement()).intValue();
			sb.deleteCharAt(idx);
			stack.removeElementAt(stack.size() - 1);
		}
		return sb.toString();
	}

	private void buildForm(String script) {
		this.scrollView = new ScrollView(this.context);
		this.rootLayout = new LinearLayout(this.context);
		this.rootLayout.setOrientation(1);
		// Everything after the first '>' is the body.
		int bodyStart = script.indexOf(62);
		if (this.boxMode) {
			this.promptView = new TextView(this.context);
			// The box is the first field, which the emoticons and attached goods write.
			this.singleInput = this.inputs[0];
			this.promptView.setText(this.promptText);
			this.singleInput.setText("");
			// The box takes the length limit from maxLength and plain text input, and phone input
			// wins over number input when both options were given.
			this.singleInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(this.maxLength) });
			this.singleInput.setInputType(1);
			this.singleInput.setOnKeyListener(this);
			if (this.phoneMode) {
				this.singleInput.setInputType(3);
			} else if (this.numberMode) {
				this.singleInput.setInputType(2);
			}
			String rest = script.substring(bodyStart + 1);
			// Character 29 separates the prompt from the box's starting text; when it is missing
			// or first, the whole rest becomes the box text.
			int cut = rest.indexOf(29);
			if (cut > 0) {
				this.promptView.setText(rest.substring(0, cut));
				this.singleInput.setText(rest.substring(cut + 1));
			} else {
				this.singleInput.setText(rest);
			}
			this.rootLayout.addView(this.promptView);
			this.rootLayout.addView(this.singleInput);
		} else {
			// A character 31 starts a note shown below the fields; the script is cut there so the
			// note is not split into field segments.
			int noteStart = script.indexOf(31, bodyStart);
			if (noteStart > 0) {
				this.noteView = new TextView(this.context);
				this.noteView.setText(script.substring(noteStart + 1));
				script = script.substring(0, noteStart);
			}
			// Segments separated by character 30 go to the fields in order, and any segment past
			// the last field is ignored.
			Tokenizer tok = new Tokenizer(script, bodyStart + 1, "\u001e");
			int idx = 0;
			for (;;) {
				String seg = tok.nextToken();
				if (seg == null) {
					break;
				}
				int pipe = seg.indexOf(29);
				if (pipe > 0) {
					this.labels[idx].setText(stripMarkup(seg.substring(0, pipe)));
					int inputType = this.inputs[idx].getInputType();
					// The default text is set while the field is in plain text mode, then the
					// field's own input type is put back.
					this.inputs[idx].setInputType(1);
					this.inputs[idx].setText(seg.substring(pipe + 1));
					this.inputs[idx].setInputType(inputType);
				} else {
					this.labels[idx].setText(stripMarkup(seg));
				}
				if (++idx == this.inputs.length) {
					break;
				}
			}
			for (int i = 0; i < this.inputs.length; i++) {
				this.rootLayout.addView(this.labels[i]);
				this.rootLayout.addView(this.inputs[i]);
			}
			if (this.noteView != null) {
				this.rootLayout.addView(this.noteView);
			}
		}
		// With "(@)" or "(%)" a horizontal row of four buttons goes between the fields and the
		// confirm and back buttons.
		if (this.showItems || this.showActions) {
			LinearLayout toolbar = new LinearLayout(this.context);
			toolbar.setOrientation(0);
			Button btnItems = new Button(this.context);
			Button btnActions = new Button(this.context);
			Button btnBake = new Button(this.context);
			Button btnSmile = new Button(this.context);
			btnItems.setText("\u7269\u54c1");
			btnActions.setText("\u5750\u9a91");
			btnBake.setText("\u526f\u5b98");
			btnSmile.setText("\u8868\u60c5");
			toolbar.addView(btnItems);
			toolbar.addView(btnActions);
			toolbar.addView(btnBake);
			toolbar.addView(btnSmile);
			this.rootLayout.addView(toolbar);
			btnItems.setOnClickListener(new ItemHintClickListener(this));
			btnActions.setOnClickListener(new GoodsHintClickListener(this));
			btnBake.setOnClickListener(new ChatHideClickListener(this));
			btnSmile.setOnClickListener(new ChatOpenClickListener(this));
		}
		this.confirmButton = new Button(this.context);
		this.backButton = new Button(this.context);
		this.confirmButton.setText("\u786e\u5b9a");
		this.backButton.setText("\u8fd4\u56de");
		this.rootLayout.addView(this.confirmButton);
		this.rootLayout.addView(this.backButton);
		this.confirmListener = new ChatSendClickListener(this);
		this.backListener = new ChatCloseClickListener(this);
		this.confirmButton.setOnClickListener(this.confirmListener);
		this.backButton.setOnClickListener(this.backListener);
		this.scrollView.addView(this.rootLayout);
	}

	public final void close() {
		if (this.showItems || this.showActions) {
			// With the toolbar shown, the return code, if any, is sent alone; otherwise it carries
			// character 29 and "back".
			if (this.returnCode.length() > 0)
				GameView.handleCommand(this.returnCode);
		} else {
			GameView.handleCommand(this.returnCode + "\u001d" + "back");
		}
		// Detaches the form and clears AppHost.chatPanel, so a later message 0 to UiHandler has to
		// build a new one.
		AppHost.chatLayout.removeAllViews();
		AppHost.rootLayout.removeView(AppHost.chatLayout);
		lastScrollHeight = 0;
		AppHost.chatPanel = null;
		replyText = null;
	}

	public final void parseSpec(String script) {
		this.source = script;
		// Options start at index 7 when index 6 holds a field count, otherwise at index 6 with one
		// field.
		int start = 7;
		int bodyStart = script.indexOf(62);
		// The seventh character may give the number of input fields.
		char count = script.charAt(6);
		// Only the digits '1' to '8' are taken as a count; for example '3' yields three label and
		// field pairs.
		if (count > 48 && count < 57) {
			count = (char) (count - 48);
		} else {
			start = 6;
			count = 1;
		}
		this.labels = new TextView[count];
		this.inputs = new EditText[count];
		for (int i = 0; i < this.inputs.length; i++) {
			this.labels[i] = new TextView(this.context);
			this.inputs[i] = new EditText(this.context);
			this.labels[i].setText("");
			this.inputs[i].setText("");
			this.inputs[i].setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
			this.inputs[i].setInputType(1);
			this.inputs[i].setOnKeyListener(this);
		}
		this.noteView = new TextView(this.context);
		// Each branch reads one option, and the scan then moves past that option's ')', stopping
		// when it reaches the '>'.
		while (start >= 0 && start < bodyStart) {
			if (script.startsWith("(x:", start)) {
				this.returnCode = script.substring(start + 3, script.indexOf(')', start));
			} else if (script.startsWith("(t:", start)) {
				this.promptText = script.substring(start + 3, script.indexOf(')', start));
			} else if (script.startsWith("(@)", start)) {
				this.showItems = true;
			} else if (script.startsWith("(%)", start)) {
				this.showActions = true;
			} else if (script.startsWith("(num", start)) {
				int idx = readDigitAt(script, start);
				this.inputs[idx].setInputType(2);
				this.numberMode = true;
			} else if (script.startsWith("(phone", start)) {
				int idx = readDigitAt(script, start);
				this.inputs[idx].setInputType(3);
				this.phoneMode = true;
			} else if (script.startsWith("(box)", start)) {
				this.boxMode = true;
			} else if (script.startsWith("(", start)) {
				// A length option is "(N)" or "(N-k)": "(20-1)" limits field 1 to 20 characters,
				// and "(20)" limits field 0; a dash found only in the body is not used.
				int dash = script.indexOf('-', start);
				if (dash < 0 || dash > bodyStart) {
					dash = script.indexOf(41, start);
				}
				int limit = Integer.parseInt(script.substring(start + 1, dash));
				int idx = readDigitAt(script, start);
				this.inputs[idx].setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) });
				this.maxLength = limit;
			}
			start = script.indexOf(')', start) + 1;
		}
	}

	public final String collectText() {
		String result;
		if (this.boxMode) {
			result = stripMarkup(this.singleInput.getText().toString());
		} else {
			result = stripMarkup(this.inputs[0].getText().toString());
			// Fields are joined with character 30, the same separator buildForm splits the body
			// on.
			for (int i = 1; i < this.inputs.length; i++) {
				result = result + "\u001e" + stripMarkup(this.inputs[i].getText().toString());
			}
		}
		return result;
	}

	public final void receiveReply(String data) {
		// The payload starts at index 11 and holds text, target and title separated by "|".
		if (data.length() > 11) {
			Tokenizer tok = new Tokenizer(data, 11, "|");
			replyText = stripMarkup(tok.nextToken());
			replyTarget = tok.nextToken();
			replyTitle = tok.nextToken();
			this.inputs[0].append(replyText);
		}
		GameView.waitTimer = -1;
		Message msg = Message.obtain();
		msg.what = 1;
		// What 1 makes UiHandler show the chat layout again if a panel still exists.
		AppHost.uiHandler.sendEmptyMessage(msg.what);
	}

	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event) {
		// Key code 4 is the back key. The first press only clears focus while any field is
		// focusable; otherwise it closes the form, and it is consumed either way.
		if (keyCode == 4) {
			boolean consumed = false;
			if (this.boxMode) {
				if (this.singleInput.isFocusable()) {
					consumed = true;
					this.rootLayout.clearFocus();
				}
			} else {
				for (int i = 0; i < this.inputs.length; i++) {
					if (this.inputs[i].isFocusable()) {
						consumed = true;
						this.rootLayout.clearFocus();
						break;
					}
				}
			}
			if (!consumed) {
				this.close();
			}
			return true;
		}
		return false;
	}
}
