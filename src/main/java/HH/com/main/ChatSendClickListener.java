/*
 * Sends the dialog's text to the game as a command made of the panel's return code plus the text,
 * then removes the chat layout. Empty text on a "chatfb" dialog is ignored. In number mode, a
 * non-digit entry rebuilds the form instead of sending.
 */
package HH.com.main;

import android.os.Message;
import android.view.View;

/** 对话发送按钮。 */
final class ChatSendClickListener implements View.OnClickListener {
	/** 对话窗。 */
	private DialogView panel;

	/***
	 * 构造函数
	 *
	 * @param p
	 *            对话窗
	 */
	ChatSendClickListener(final DialogView p) {
		panel = p;
	}

	@Override
	public void onClick(final View v) {
		String t = panel.collectText();
		if ("".equals(t)) {
			if (panel.returnCode.startsWith("chatfb")) {
				return;
			}
		}
		if (panel.numberMode) {
			// Only the first character is checked. For example, "12a" is sent, while "a12"
			// rebuilds the form. Empty text skips the check.
			if (t.length() > 0 && (t.charAt(0) < '0' || '9' < t.charAt(0))) {
				// The form is built again from its script, as the stage first built it.
				AppHost.chatLayout.removeAllViews();
				AppHost.rootLayout.removeView(AppHost.chatLayout);
				Message.obtain(AppHost.uiHandler, 0, panel.source).sendToTarget();
				return;
			}
		}
		String ret = panel.returnCode + t;
		// If both the return code and the text are empty, "?" is sent and the layout stays in
		// place.
		if ("".equals(ret)) {
			GameView.handleCommand("?");
		} else {
			if (DialogView.replyText != null
					&& ret.indexOf(DialogView.stripMarkup(DialogView.replyText)) != -1) {
				ret = ret + "{goods}" + DialogView.replyTitle + "|"
						+ DialogView.replyTarget;
				DialogView.replyText = null;
				DialogView.replyTitle = null;
				DialogView.replyTarget = null;
			}
			GameView.handleCommand(ret);
			AppHost.chatLayout.removeAllViews();

			AppHost.rootLayout.removeView(AppHost.chatLayout);

			// Resets the shared static dialog state after the layout has been detached.
			DialogView.lastScrollHeight = 0;
			AppHost.chatPanel = null;
		}
	}
}
