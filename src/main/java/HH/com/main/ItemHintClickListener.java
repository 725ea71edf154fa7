/*
 * Hides the chat panel on click, first sending chatgoods: "hasgoods" when the collected text
 * contains replyText, otherwise its own fixed argument, but only if the dialog shows items.
 */
package HH.com.main;

import android.view.View;

final class ItemHintClickListener implements android.view.View.OnClickListener {

	ItemHintClickListener(DialogView dialogView) {
		panel = dialogView;
	}

	public final void onClick(View view) {
		String s = panel.collectText();
		if (panel.showItems) {
			if (DialogView.replyText != null && s.indexOf(DialogView.replyText) != -1)
				GameView.handleCommand("chatgoods hasgoods");
			else
				GameView.handleCommand("chatgoods \u7269\u54C1");
		}
		// Clearing focusability together with visibility keeps the invisible panel from holding
		// focus.
		AppHost.chatLayout.setVisibility(View.INVISIBLE);
		AppHost.chatLayout.setFocusable(false);
		AppHost.chatLayout.setFocusableInTouchMode(false);
	}

	private DialogView panel;
}
