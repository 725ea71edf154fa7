/*
 * Runs the game as a full-screen activity: onCreate stores the screen size, registers itself as
 * GameView.host before building the GameView, and places that view in a FrameLayout used as the
 * content view. Static fields share the root layout, chat container, hint view, photo and UI
 * handler with other classes, so they hold values only after onCreate has run. onActivityResult
 * lays a naming dialog for a returned photo over the same root layout, and destroying the activity
 * ends the whole process.
 */
package HH.com.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppHost extends Activity {
	static int screenWidth, screenHeight;
	private static GameView gameView;
	static FrameLayout rootLayout;
	static LinearLayout chatLayout;   // container with a translucent dark background
	static DialogView chatPanel;
	static TextView hintView;
	static Bitmap cameraBitmap;
	static Handler uiHandler = new UiHandler();

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 with RESULT_OK is handled; any failure, such as a null intent or
		// missing extras, is swallowed and no dialog appears.
		if (requestCode == 0 && resultCode == RESULT_OK)
		{
			try{
				cameraBitmap = (Bitmap)data.getExtras().get("data");
				PhotoNameDialog dialog = new PhotoNameDialog(GameView.instance.context, cameraBitmap);
				rootLayout.addView(dialog.layout);
			} catch(Exception e){
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
		} else{
			this.getResources().getConfiguration();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this step comes before the
		// layout is built.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		GameView.host = this;
		gameView = new GameView(this);
		rootLayout = new FrameLayout(this);
		chatLayout = new LinearLayout(this);
		chatLayout.setOrientation(LinearLayout.VERTICAL);
		chatLayout.setBackgroundColor(0xaa000000);
		hintView = new TextView(this);

		rootLayout.addView(gameView);
		setContentView(rootLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	protected void onDestroy(){
		super.onDestroy();
		// Exiting the process discards every static field, so a later launch starts from fresh
		// state.
		System.exit(0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(gameView != null && GameView.activeScene != null) {
			item.getItemId();
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	protected void onRestart() {
		super.onRestart();
		gameView.ticker = null;
	}
	protected void onStop() {
		super.onStop();
	}
}
