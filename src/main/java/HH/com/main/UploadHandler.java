package HH.com.main;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

final class UploadHandler
  extends Handler
{
  private PhotoNameDialog owner;

  UploadHandler(PhotoNameDialog paramPhotoNameDialog)
  {
    owner = paramPhotoNameDialog;
  }

  /**
   * Code 0 reports success and 1 failure. Code 2 replaces the dialog layout with the camera photo.
   */
  public final void handleMessage(Message msg)
  {
    super.handleMessage(msg);
    switch (msg.what)
    {
    case 0:
      Toast.makeText(owner.context, "照片发送成功", 1).show();
      break;
    case 1:
      Toast.makeText(owner.context, "发送失败，请重新选择网络", 1).show();
      break;
    case 2:
      AppHost.rootLayout.removeView(owner.layout);
      ImageView localImageView = new ImageView(this.owner.context);

      Bitmap localBitmap1 = AppHost.cameraBitmap;
      int i = localBitmap1.getWidth();
      int j = localBitmap1.getHeight();
      float f1 = 200.0F;
      float f2 = 200.0F;
      // Each axis is scaled on its own to exactly 200 × 200, ignoring aspect ratio. An 800 × 600
      // photo scales by 0.25 and 0.333.
      float f3 = f1 / i;
      float f4 = f2 / j;
      Matrix localMatrix = new Matrix();
      localMatrix.postScale(f3, f4);
      PhotoNameDialog.sharedPhoto = Bitmap.createBitmap(localBitmap1, 0, 0, i, j, localMatrix, true);
      // -2 is WRAP_CONTENT for both dimensions.
      localImageView.setLayoutParams(new Gallery.LayoutParams(-2, -2));
      localImageView.setImageBitmap(PhotoNameDialog.sharedPhoto);
      
      AppHost.rootLayout.addView(localImageView);
    }
  }
}
