/*
 * Hides the shared chat layout on click. If the panel shows items, it first sends the game a goods
 * command chosen by the panel's current text.
 */
package HH.com.main;

import android.view.View;

/** 隐藏按钮。 */
final class ChatHideClickListener implements View.OnClickListener {
	/** 对话窗。 */
	private DialogView panel;

	/***
	 * 构造函数
	 *
	 * @param p
	 *            对话窗
	 */
	ChatHideClickListener(final DialogView p) {
		panel = p;
	}

	@Override
	public void onClick(final View v) {
		String t = panel.collectText();
		if (panel.showItems) {
			// The "hasgoods" command goes out only when the panel text contains the pending reply
			// text; otherwise, including when no reply text is set, the fallback command is sent.
			if (DialogView.replyText != null
					&& t.indexOf(DialogView.replyText) != -1) {
				GameView.handleCommand("chatgoods hasgoods");
			} else {
				GameView.handleCommand("chatgoods 副官");
			}
		}
		// The layout stays attached to the root, only hidden and made unfocusable, whereas the
		// send listener removes it.
		AppHost.chatLayout.setVisibility(View.INVISIBLE);
		AppHost.chatLayout.setFocusable(false);
		AppHost.chatLayout.setFocusableInTouchMode(false);
	}
}
