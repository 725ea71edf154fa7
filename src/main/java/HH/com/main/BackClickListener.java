package HH.com.main;

import android.os.Message;
import android.util.Log;
import android.view.View;

final class BackClickListener implements View.OnClickListener
{
  private PhotoNameDialog dialog;

  BackClickListener(PhotoNameDialog dialog) {
    this.dialog = dialog;
  }

  public final void onClick(View v) {
    Log.v("ATTEN", "BACK ...");
    // Code 2 goes through dialog.handler; UploadHandler treats it as removing the dialog layout
    // and showing the scaled photo.
    Message msg = new Message();
    msg.what = 2;
    dialog.handler.sendMessage(msg);
  }
}
