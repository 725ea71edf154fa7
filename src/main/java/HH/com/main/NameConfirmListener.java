/*
 * Checks the name typed into the photo dialog. A name shorter than 4 characters gets a warning
 * toast; otherwise the listener calls PhotoNameDialog.preparePayload and opens an alert with two
 * buttons whose listeners are given this listener.
 */
package HH.com.main;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

final class NameConfirmListener implements View.OnClickListener
{
  /**
   * Package-visible so that NetworkThread can reach the dialog through this listener and call
   * uploadPhoto.
   */
  final PhotoNameDialog dialog;

  NameConfirmListener(PhotoNameDialog dialog) { this.dialog = dialog; }

  public final void onClick(View v) {
    Log.v("ATTEN", "ok ...");
    String name = dialog.nameInput.getText().toString();
    int length = name.length();
    if (length < 4)
    {
      Toast.makeText(dialog.context, "您输入的名字太短了(4~16字)！！！", 1).show();
    }
    else
    {
      PhotoNameDialog.preparePayload(dialog);
      AlertDialog.Builder localBuilder;
      localBuilder = new AlertDialog.Builder(dialog.context);
      localBuilder.setNeutralButton("普通A", new ConfirmClickListener(this));
      localBuilder.setNegativeButton("普通B", new ReconnectClickListener(this));
      localBuilder.show();
    }
  }
}
