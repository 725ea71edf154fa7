/*
 * Closes the chat panel on click; when the dialog shows items it first sends a chatgoods command,
 * "hasgoods" if the collected text contains DialogView.replyText, otherwise a fixed argument.
 */
package HH.com.main;

import android.view.View;

final class GoodsHintClickListener implements android.view.View.OnClickListener {

	GoodsHintClickListener(DialogView dialogView) {
		panel = dialogView;
	}

	public final void onClick(View view) {
		String s = panel.collectText();
		if (panel.showItems) {
			if (DialogView.replyText != null && s.indexOf(DialogView.replyText) != -1)
				GameView.handleCommand("chatgoods hasgoods");
			else
				GameView.handleCommand("chatgoods \u5750\u9A91");
		}
		// Both focus flags are cleared as well, so the hidden panel stops taking focus.
		AppHost.chatLayout.setVisibility(View.INVISIBLE);
		AppHost.chatLayout.setFocusable(false);
		AppHost.chatLayout.setFocusableInTouchMode(false);
	}

	private DialogView panel;
}
