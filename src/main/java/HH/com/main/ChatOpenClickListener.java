/*
 * Opens the emoji panel on click, creating it and adding it to the dialog's root layout.
 */
package HH.com.main;

import android.view.View;

/** 打开表情界面按钮。 */
final class ChatOpenClickListener implements View.OnClickListener {
	/** 对话窗。 */
	private DialogView panel;

	/***
	 * 构造函数
	 *
	 * @param p
	 *            对话窗
	 */
	ChatOpenClickListener(final DialogView p) {
		panel = p;
	}

	@Override
	public void onClick(final View v) {
		// Once callback is set, further clicks do nothing, so the panel is added at most once.
		if (panel.callback == null) {
			panel.callback = new EmojiPanel(panel, panel.context);
			panel.rootLayout.addView(panel.callback);
		}

	}
}
