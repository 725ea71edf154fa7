/*
 * Handles messages for PhotoNameDialog. Codes 0 and 1 show toasts about whether the photo was
 * sent. Code 2 removes the dialog's layout from AppHost.rootLayout and shows AppHost.cameraBitmap,
 * scaled to 200 by 200, in a new ImageView; it also stores the scaled bitmap in
 * PhotoNameDialog.sharedPhoto.
 */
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

  UploadHandler(PhotoNameDialog dialog)
  {
    owner = dialog;
  }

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
      ImageView imageView = new ImageView(this.owner.context);

      Bitmap photo = AppHost.cameraBitmap;
      int width = photo.getWidth();
      int height = photo.getHeight();
      // Each axis is scaled separately, so the result is 200x200 whatever the aspect ratio: an
      // 800x600 photo uses factors 0.25 and about 0.333.
      float scaleX = 200.0F / width;
      float scaleY = 200.0F / height;
      Matrix matrix = new Matrix();
      matrix.postScale(scaleX, scaleY);
      PhotoNameDialog.sharedPhoto = Bitmap.createBitmap(photo, 0, 0, width, height, matrix, true);
      imageView.setLayoutParams(new Gallery.LayoutParams(-2, -2));
      imageView.setImageBitmap(PhotoNameDialog.sharedPhoto);
      
      AppHost.rootLayout.addView(imageView);
    }
  }
}
