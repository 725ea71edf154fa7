package HH.com.main;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
	final NameConfirmListener owner;

	ConfirmClickListener(NameConfirmListener ownerRef) {
		this.owner = ownerRef;
	}

	@Override
	public final void onClick(DialogInterface dlg, int btn) {
		// Each click starts a new NetworkThread uploading with flag 0.
		new NetworkThread(this.owner, 0).start();
	}
}
