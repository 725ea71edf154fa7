/*
 * Builds a vertical overlay that shows a photo with a name field and confirm and back buttons. It
 * can pack the name and the photo (as JPEG) into a byte payload and POST it to the server address
 * held in settings. preparePayload must run before uploadPhoto, because uploadPhoto sends the
 * payload field. The result reaches the handler as message 0 for a 2xx reply or 1 for any other
 * status. The button listeners receive this dialog so they can work on its fields.
 */
package HH.com.main;

import HH.com.util.AssetLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class PhotoNameDialog {	
	private ImageView imageView;
	
	Context context;
	/**
	 * The photo shown in the image view, and also the one compressed into the payload.
	 */
	Bitmap photo;
	public static Bitmap sharedPhoto;
	
	// 待上传文件内容
    byte[] payload;
    
    LinearLayout layout;
    private TextView hintView;
    EditText nameInput;
    private Button confirmButton;
    private Button backButton;
    
    /**
     * Receives the upload result: what 0 after a 2xx status, what 1 for any other status, and no
     * message at all if an exception is thrown.
     */
    Handler handler = new UploadHandler(this);
	
    public PhotoNameDialog(Context context, Bitmap photo)
	{
		this.context = context;
		this.photo = photo;
		
		// Nothing here attaches the layout, so the caller must add it to a parent. The 0xAA alpha
		// makes the black backdrop partly transparent.
		layout = new LinearLayout(this.context);
		layout.setOrientation(LinearLayout.VERTICAL);//垂直
		layout.setBackgroundColor(0xAA000000);
		
		//照片	
		imageView = new ImageView(this.context);
		imageView.setImageBitmap(photo);
		layout.addView(imageView);
		
		// 提示
		hintView = new TextView(this.context);
		hintView.setText("请为照片命名：（4-16字）");	
		layout.addView(hintView);
		
		// 照片命名
		nameInput = new EditText(this.context);
		// Caps the name at 16 characters while the user types.
		nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
		layout.addView(nameInput);
		
		//确定按钮
		confirmButton = new Button(this.context);
		confirmButton.setText("确定");
		layout.addView(confirmButton);
		
		//返回按钮
		backButton = new Button(this.context);
		backButton.setText("返回");
		layout.addView(backButton);
		
		// Both listeners are given this dialog so they can reach its fields.
		NameConfirmListener nameConfirmListener = new NameConfirmListener(this);
		BackClickListener backClickListener = new BackClickListener(this);
		
		confirmButton.setOnClickListener(nameConfirmListener);
		backButton.setOnClickListener(backClickListener);    
		
	}

    // 组装上传数据：账号、密码、照片名，再加两字节小端长度与 JPEG 数据
    static void preparePayload(PhotoNameDialog dialog) {
        GameView.settings.get("usr");
        GameView.settings.get("pwd");
        // Three UTF-8 fields are written, each followed by a single fixed byte (29, 26, then 0),
        // and then the JPEG length and bytes.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write("sampleuser".getBytes("UTF-8"));
            stream.write(29);
            stream.write("PASSWORD_PLACEHOLDER".getBytes("UTF-8"));
            stream.write(26);
            stream.write(dialog.nameInput.getText().toString().getBytes("UTF-8"));
            stream.write(0);
            ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG quality that Bitmap.compress accepts.
            dialog.photo.compress(Bitmap.CompressFormat.JPEG, 100, jpegStream);
            byte[] jpeg = jpegStream.toByteArray();
            // Only the low 16 bits of the length are kept, low byte first. For example, a
            // 1000-byte JPEG (0x3E8) writes 0xE8 and then 0x03.
            stream.write(jpeg.length & 0xff);
            stream.write(jpeg.length >> 8 & 0xff);
            stream.write(jpeg);
            dialog.payload = stream.toByteArray();
            // The assembled array is passed to AssetLoader.unmask before any upload reads the
            // field.
            AssetLoader.unmask(dialog.payload);
        } catch (Exception e) {
            // Any failure leaves payload null. A later uploadPhoto then throws inside its try
            // block and sends no handler message.
            dialog.payload = null;
        }
    }
    
    public void uploadPhoto(int flag) {
    	// flag == 1 时经代理（设置 proxy，默认 10.0.0.172:80）访问，并以 X-Online-Host 指明目标主机
        String url_server = (String) GameView.settings.get("photo");
        Log.e("troodo","coreServer="+url_server);
        String Host = "";
        int p = url_server.indexOf("/", 8);
        if (p > 0){
        	Host = url_server.substring(7, p);
        }
        else{
        	Host = url_server.substring(7);
        }
        
        String url_server_ip = p > 0 ? url_server.substring(p) : "";
        url_server_ip = "http://" + PageFetcher.proxy() + url_server_ip;
        // Starts the shared wait counter. Only a 2xx reply sets it back to -1 here, so failures
        // leave it at 60.
        GameView.waitTimer = 60;

        URL url = null;
        HttpURLConnection conn = null;
        OutputStream dos = null;

        try {
        	int code;

			if (flag != 1)
			{
				url = new URL(url_server);
				conn = (HttpURLConnection) url.openConnection();
			}
			else
			{
				url = new URL(url_server_ip);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestProperty("X-Online-Host", Host);
			}


        	conn.setRequestMethod("POST");
        	
        	conn.setRequestProperty("Connection", "close");
        	conn.setRequestProperty("Pragma", "no-cache");
        	conn.setRequestProperty("Content-Type",
        			"application/octet-stream");
        	conn.setRequestProperty("accept",
        			"text/plain");
			conn.setConnectTimeout(3000);

        	conn.setDoOutput(true);
        	conn.setDoInput(true);

			// The length comes from payload, so a null payload throws here and lands in the catch.
			conn.setRequestProperty("Content-Length", payload.length + "");
			dos = conn.getOutputStream();
			Log.e("troodo", "xieruwenjian");
			dos.write(payload);
			dos.close();
			// getResponseCode blocks until the server answers, so Android requires this method to
			// run off the main thread.
			code = conn.getResponseCode();
			Log.e("troodo","code = " + code);
			if(code >=200 && code < 300)//收到了响应
			{
				// 传输完毕
		    	 GameView.waitTimer = -1;
				Message msg = new Message();  
			    msg.what = 0;  
				handler.sendMessage(msg);
			}
			else
			{
				Message msg = new Message();  
			    msg.what = 1;  
				handler.sendMessage(msg);
			}

        	Log.e("troodo","code="+code);
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // On the normal path dos is already closed; this second close covers failures that
            // happen after getOutputStream.
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception ee) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ee) {
                }
            }
        }
    }   
}
