/*
 * Runs chat-form changes on the handler's thread, chosen by msg.what: 0 builds a DialogView from
 * the script in msg.obj and places it under hintView in AppHost.chatLayout, 1 shows an existing
 * panel again, and 2 sets hintView to half the height left above a keyboard of the given height.
 */
package HH.com.main;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class UiHandler extends Handler {
	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			AppHost.chatPanel = new DialogView(GameView.instance.context, (String) msg.obj);
			AppHost.chatLayout.addView(AppHost.hintView);
			AppHost.chatLayout.addView(AppHost.chatPanel.scrollView);
			AppHost.rootLayout.addView(AppHost.chatLayout);
			AppHost.chatLayout.setFocusable(true);
			AppHost.chatLayout.setFocusableInTouchMode(true);
			break;
		case 1:
			if (AppHost.chatPanel != null) {
				AppHost.chatLayout.setVisibility(View.VISIBLE);
				AppHost.chatLayout.setFocusable(true);
				AppHost.chatLayout.setFocusableInTouchMode(true);
			}
			break;
		case 2:
			int keyboardHeight = (Integer) msg.obj;
			AppHost.hintView.setHeight((GameView.screenHeight - keyboardHeight) / 2);
		}
	}
}
