package HH.com.main;

import android.content.DialogInterface;

final class ReconnectClickListener implements DialogInterface.OnClickListener {
	final NameConfirmListener owner;

	ReconnectClickListener(NameConfirmListener ownerRef) {
		this.owner = ownerRef;
	}

	@Override
	public final void onClick(DialogInterface dlg, int btn) {
		// Each click starts a new NetworkThread uploading with flag 1, through the proxy.
		new NetworkThread(this.owner, 1).start();
	}
}
