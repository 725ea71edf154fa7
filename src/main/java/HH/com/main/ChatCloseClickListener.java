/*
 * Closes the dialog panel passed to the constructor when the view it is attached to is clicked.
 */
package HH.com.main;

import android.view.View;

/** 关闭按钮。 */
final class ChatCloseClickListener implements View.OnClickListener {
	/** 对话窗。 */
	private DialogView panel;

	/***
	 * 构造函数
	 *
	 * @param p
	 *            对话窗
	 */
	ChatCloseClickListener(final DialogView p) {
		panel = p;
	}

	@Override
	public void onClick(final View v) {
		panel.close();
	}
}
