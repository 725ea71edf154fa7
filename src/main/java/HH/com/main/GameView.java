/*
 * Hosts the game on a SurfaceView. Once the surface exists, one thread shows a splash image, loads
 * settings from a scrambled asset file and from a local SQLite table, builds the stage and start
 * scene, and then runs a frame loop of about 10 frames per second. Each frame feeds queued text
 * lines (pendingLines) to the active scene and the stage, draws them into an offscreen bitmap,
 * shows a progress bar while a server wait is pending, applies screen shake, and copies the frame
 * into backBuffer under its lock. Outgoing commands pass through handleCommand, which answers some
 * from cached values, queues the rest in outgoing and starts a ConnectionThread when none exists;
 * sendLogin resets session state and sends its login request the same way. Most state is static,
 * and sendLogin relies on the constructor having set instance and prefs and on run having created
 * stage.
 */
package HH.com.main;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import HH.com.util.AssetLoader;
import HH.com.util.ObjectHashtable;
import HH.com.util.ResourceCache;
import HH.com.util.TextRenderer;
import HH.com.util.Tokenizer;
import HH.com.util.TouchInput;
import HH.com.net.ConnectionThread;
import HH.com.widget.Widget;

// View that renders the game, tied to the SurfaceView
public final class GameView extends SurfaceView implements GestureDetector.OnGestureListener, SurfaceHolder.Callback, View.OnKeyListener,View.OnTouchListener,Runnable
{
	/**
	 * Receives every touch event from onTouch and calls back into the on* gesture methods below.
	 */
	private GestureDetector gestures;
	/**
	 * Defaults only; the constructor replaces both with AppHost's screen size.
	 */
	public static int screenWidth=480;
	public static int screenHeight=800;
	  public static Paint paint=null;
	  public static int fontHeight;
	  static public float sampleWidth;
	  /**
	   * Points at the locked surface canvas during the splash in run, then at an offscreen Canvas
	   * over frameBitmap; all per-frame drawing goes here.
	   */
	  public static Canvas canvas=null;
	  private static Canvas backCanvas=null;
	
	  /**
	   * Tap, scroll and fling input is ignored while this is 0, and the wait timeout in run is
	   * measured in it.
	   */
	  public static int ticks=0;
	  /**
	   * While visible, the active scene is not rendered; run draws the overlay each frame and
	   * advances its frame counter.
	   */
	  public ScreenTransition overlay; 
	  RenderThread ticker;
	  SurfaceHolder holder=null;
	  private Thread gameThread=null;
	  public static ConnectionThread connection; 

	  public static ObjectHashtable cache=new ObjectHashtable(20);
	  /**
	   * Filled by handleCommand from ESC-prefixed commands and cache hits, and handed to the
	   * scene's and stage's parseAll each frame.
	   */
	  public static Vector pendingLines = new Vector();
	  /**
	   * Unscrambles the zsys/ver.dat asset with the low byte of its length as key, then splices
	   * the stored uaver value in as the fifth dot-separated field. A non-null argument first
	   * replaces the stored uaver. Any exception, such as a missing asset, yields null.
	   */
	  public String getVersion(String uver) {
			String version=null;
	    try {
	      InputStream inputstream = getResources().getAssets().open("zsys/ver.dat");
	      byte bytes[] = AssetLoader.readAll(inputstream);
	      scrambleBytes(bytes, (byte) (bytes.length & 255));
	      String text = (new String(bytes)).trim();
	      int i = -1;
	      int j = 0;
	      int k = 0;
	      // i: position of the 4th '.', k: position of the 5th '.' or -1
	      do {
	        if (k>= text.length()) {
	          k = -1;
	          break;
	        }
	        if (text.charAt(k) == '.') {
	          j++;
	          if (j == 4)
	            i = k;
	          if (j == 5)
	            break;
	        }
	        k++;
	      } while (true);
	      if (uver != null) {
	        settings.put("uaver", uver);
	      }
	      uver = (String) settings.get("uaver");
	      // Example with text "1.2.3.4.5.6" and uaver "U": i=7 and k=9, giving "1.2.3.4.U.6". With
	      // exactly four dots the field after the fourth dot is replaced; with fewer, the value is
	      // appended.
	      if (i > 0 && k > 0)
	      	version=text.substring(0, i) + "." + uver + text.substring(k);
	      else
	      if (i > 0 && k < 0)
	      	version=text.substring(0, i) + "." + uver ;
	      else
	    	  version=text + "." + uver ;
	    }
	    catch (Exception exception) {
	        	version=null;
	    	}
	   return version;
	  }
	  public static float measureText(String text) {
			return GameView.paint.measureText(text);
		}
	  /**
	   * Uses a fresh Paint so the shared paint's text size is left unchanged.
	   */
	  public static float measureTextSize(String text,int size) {
			Paint textPaint=new Paint();
			textPaint.setTextSize(size);
			return textPaint.measureText(text);
		}
	  /**
	   * top is negative, so descent minus top is the full line height, rounded up.
	   */
	  public static int fontHeight(float size) {//获得字体高度的
			Paint textPaint=new Paint();
			textPaint.setTextSize(size);
			Paint.FontMetrics fm=textPaint.getFontMetrics();
			return (int)Math.ceil(fm.descent - fm.top);
		}
	  
	  private static int[] keys = { 8, 10, 12, 14, 16, 7, 17, 18 };
	  public static Stack menuStack;//菜单历史

	  /**
	   * Looked up before settings in sendLogin and in handleCommand's cache branch.
	   */
	  public static ObjectHashtable prefs;// 用户数据
	  
		public static int loginTimer;
		private static int countdownTicks = -1;
		public static String[] headers;
		public static String[] scripts;
		/**
		 * Tick count at which the current wait began; -1 when no wait is running.
		 */
		private int waitStart = -1;
		public static int loginStep = 0;
		private static boolean connecting = false;
		 public static String serverAddress;
		 public static String lastServerId;
		public static String pendingMessage = "";
		  public static int resetCount = 0;
		  /**
		   * -1 means no wait. A positive value marks a pending server wait, which blocks taps,
		   * scrolls, flings and key presses, and also sets the progress bar's position, which
		   * advances by 5 each frame.
		   */
		  public static int waitTimer = -1;

		  public static Random random;
		  public static StartScreen scene;
		  public static boolean paused;
		  public static boolean skipAnimation;
		  /**
		   * shakeFrames counts the shake frames left, a positive pauseFrames freezes the shake,
		   * and shakeX/shakeY hold the offset currently applied to canvas.
		   */
		  public static int shakeFrames;
		  public static int pauseFrames;
		  public static int shakeX;
		  public static int shakeY;
		  public static boolean inputLocked;
		  private int lastSeenScroll = 0;
		  public static Bitmap backBuffer;
		  private static Bitmap frameBitmap;
		  public static byte cipherKey;
		  public static boolean soundOn;
		  public static boolean loaded;
		  public static boolean running;
		  public static volatile byte[] keyBytes;
		  public static GameMessageScreen stage;
		  public static int frameNumber = 0;
		  public static long pressTime = 0L;
		  public static int pressedButton = 0;
		  public static AppHost host;
		  public Context context;
		  public static ScreenBase activeScene;//当前场景
			public static int sidebarState = 1;
			  public static volatile long idCounter = 1L;
			  /**
			   * Cleared by sendLogin; handleCommand starts a ConnectionThread whenever this is
			   * non-empty and connection is null.
			   */
			  public static Vector outgoing = new Vector();//准备提交到服务器的数据
			  public static boolean vibrationEnabled;//震动使用
				public static SQLiteDatabase database = null;// 数据储存
				/**
				 * Filled in run from t/cfg.dat and then from the RMS table; getVersion and
				 * sendLogin also write to it.
				 */
				public static ObjectHashtable settings=new ObjectHashtable();// 系统设置:版本号
				public static int settingValue = 0;
				/**
				 * Set by the constructor; sendLogin uses it to call getVersion.
				 */
				public static GameView instance;

		public GameView(Context context) 
		{

			super(context);
			this.context=context;
			screenWidth=AppHost.screenWidth;
			screenHeight=AppHost.screenHeight;
			// frameBitmap receives each frame's drawing; at the end of every frame in run it is
			// copied into backBuffer.
			frameBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
			backBuffer = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		  
			paint=new Paint();
			paint.setTextSize(16);
			   running=true;
			   instance=this;
			
			   keyBytes = new byte[4];
			    prefs = new ObjectHashtable();

			fontHeight=fontHeight(16);
			sampleWidth=measureText("李华");
			
				menuStack = new Stack();//菜单历史
				random = new Random();
			overlay=new ScreenTransition();
				holder=this.getHolder();
				// With this callback registered, surfaceCreated starts the game thread once the
				// surface exists.
				holder.addCallback(this);
				this.setFocusable(true);
				this.setFocusableInTouchMode(true);
				gestures=new GestureDetector(this);
				gestures.setIsLongpressEnabled(true);
		        setKeepScreenOn(true);
		        this.setLongClickable(true);
		        this.setOnTouchListener(this);
		}
		
		/**
		 * Pushes menuKey and trims the history by rank, where a key's rank is the character after
		 * "(g:" and 'a' when there is none. Category 'a' clears the whole history. Example: with
		 * stack ["m1", "m2(g:c)"], pushing "k" with 'b' pops "m2(g:c)" ('c' > 'b'), stops at "m1"
		 * ('a' < 'b'), and gives ["m1", "k"].
		 */
		public static void pushMenu(String menuKey, char category) {
			if (menuStack.empty()) {
				menuStack.addElement(menuKey);
				return;
			}
			if (category == 'a') {
				menuStack.removeAllElements();
				menuStack.addElement(menuKey);
				return;
			}
			char cmpChar;
			// pop entries of a higher category until one of the same or lower category is found
			for (; !menuStack.empty(); menuStack.pop()) {
				String lastKey = (String) menuStack.peek();
				int idx = lastKey.indexOf("(g:");
				cmpChar = 'a';
				if (idx != -1)
					cmpChar = lastKey.charAt(idx + "(g:".length());
				if (category > cmpChar) {
					menuStack.push(menuKey);
					return;
				}
				if (category == cmpChar) {
					menuStack.pop();
					menuStack.push(menuKey);
					return;
				}
			}
			// Lower than every entry: the key starts a fresh history.
			menuStack.push(menuKey);
		}

		/**
		 * Resets the session (no connection, not logged in, resource cache and outgoing queue
		 * cleared) and sends one multi-line request through handleCommand. The first line holds
		 * the user, password and "ds" joined by control separators, or "new" plus the world type
		 * when either credential is missing. The second holds the version, loginArg1, the
		 * changed-server flag and the server id. Then come #maps (default 60) and #chs.
		 */
		public static void sendLogin() 
		{
			int loginArg1 = 100;
			String serverId = lastServerId;
			if (serverId == null)
				serverId = "";
			// With connection cleared, handleCommand starts a fresh ConnectionThread for this
			// request.
			connection = null;
			stage.loggedIn = false;
			ResourceCache.clearAll();
			outgoing.removeAllElements();
			stage.pmgBusy = false;
			String user = (String) prefs.get("usr");
			if (user == null)
				user = (String) settings.get("usr");
			String password = (String) prefs.get("pwd");
			if (password == null)
				password = (String) settings.get("pwd");//密码
			// getVersion(null) keeps the stored uaver; the ver setting is appended as one more dot
			// field.
			String info = instance.getVersion(null) + "." + (String) settings.get("ver");
			String versionLine = info + '\u001D' + loginArg1;
			String request;
			if (user == null || password == null)
				request = "new" + " " + StartScreen.worldType;//信息
			else
				request = user + '\u001F' + password + '\u001E' + "ds";//信息
			versionLine = versionLine + '\u001D';
			// The flag is "1" only when a server id is given and it or the user differs from the
			// last login (no user, as for account creation, differs), and the new pair is then
			// stored, the user only when there is one.
			if (serverId != null && !serverId.equals("")
					&& (!serverId.equals(settings.get("lastID")) || user == null || !user
							.equals(settings.get("lastUsr"))))
				versionLine = versionLine + "1";
			else
				versionLine = versionLine + "0";
			if (!"".equals(serverId)) {
				settings.put("lastID", serverId);
				if (user != null)
					settings.put("lastUsr", user);
			}
			// serverId was replaced by "" when null, so '|' and the id are always appended, and
			// the id is empty when none was saved.
			if (serverId != null)
				versionLine = versionLine + '|' + serverId;
			request = request + "\n" + versionLine;
			String maps = (String) settings.get("#maps");
			if (maps == null)
				maps = "60";
			request = request + "\n#maps " + maps + "\n" + "#chs";
			pendingMessage = "";
			resetCount = 0;
			// The request begins with the user name or with 'n', so it normally takes
			// handleCommand's default branch and is queued whole.
			handleCommand(request);
			// Starts a wait. The run loop shows the progress bar and blocks most input until
			// waitTimer is reset or 300 ticks pass.
			waitTimer = 60;
			ScreenBase.screens.removeAllElements();
		}

		/**
		 * Dispatches on the first character, so command must be non-empty. ESC queues a local line
		 * for the scenes. FS answers from prefs or settings, asking the server only on a miss. '~'
		 * and '`' send the rest of the command and start a wait. Anything else is sent whole.
		 */
		public static void handleCommand(String command) 
		{
			char prefix = command.charAt(0);
			if (prefix == '\033') {
				if (command.length() > 1)
					pendingLines.addElement(command.substring(1));
			} else {
				String cachedValue;
				// Example: "\034usr" yields the stored user name as a pending line and sends
				// nothing when one exists.
				if (prefix == '\034') {
					cachedValue = (String) prefs.get(command.substring(1));
					if (cachedValue==null)
					cachedValue = (String) settings.get(command.substring(1));

					if (cachedValue != null) {
						pendingLines.addElement(cachedValue);
						return;
					}
					// On a miss, the server is asked for the key, and cacheRequest records which
					// key is awaited.
					outgoing.addElement("cache " + command.substring(1));
					GameMessageScreen.cacheRequest = command.substring(1);
					waitTimer = 60;
				} else 
					if (prefix == '~') {
					outgoing.addElement(command.substring(1));
					waitTimer = 60;
				} else 
				if (prefix == '`') {
					outgoing.addElement(command.substring(1));
					// Starts the bar at 201 rather than 60, further along the same track.
					waitTimer = 201;
				} else {
					// Sent unchanged, and the wait state is left as it is.
					outgoing.addElement(command);
				}
				
				// Cache hits and ESC lines return earlier or add nothing to outgoing, so they
				// never open a connection by themselves.
				if (connection == null && outgoing.size() > 0) 
				{
					// 与服务器连接
				    String s= (String) settings.get("newproxy");
				    
				        if(serverAddress!=null)
				        {
					          int i = serverAddress.indexOf("#");
					          // serverAddress.substring(i) begins with '#', the form of keys in
					          // the newproxy list. On a match, headers and scripts are filled
					          // before the thread starts; otherwise the same thread starts without
					          // them.
					          if (i > 0 && parseHeaders(s, serverAddress.substring(i))) 
					          {
						        	  connection = new ConnectionThread();
						        	  connection.start();
						        return;
					          }
				        }
				        connection = new ConnectionThread();
				        connection.start();
				}

			}
		}

		public static void logMessage(String s) {
			Log.v("run time", s);
		}

		// Splits the entry for key in proxyList into 'h' (headers) and 's' (scripts) items
		public static boolean parseHeaders(String proxyList, String key) {
			// Keys are matched with a trailing underscore, so "#a" and "#a_" find the same entry.
			if (!key.endsWith("_"))
				key = key + "_";
			int i = proxyList.indexOf(key);
			if (i >= 0) {
				// Searching from i+2 skips the key's own leading '#'. Example: list
				// "#a_hX|sY#b_hZ" with key "#a" gives entry "hX|sY".
				int j = proxyList.indexOf("#", i + 2);
				if (j < 0)
					j = proxyList.length();
				String entry = proxyList.substring(i + key.length(), j);
				Vector scriptItems = new Vector();
				Vector headerItems = new Vector();
				Tokenizer tokenizer = new Tokenizer(entry, '\0', "|");
				do {
					String token = tokenizer.nextToken();
					if (token == null)
						break;
					// The token's first character picks the list, and tokens starting with any
					// other character are dropped.
					char c = token.charAt(0);
					String item = token.substring(1);
					if (c == 's')
						scriptItems.addElement(item);
					else
					if (c == 'h')
						headerItems.addElement(item);
				} while (true);
				// Both arrays are replaced on every match, even when empty; a false return leaves
				// them as they were.
				headers = new String[headerItems.size()];
				headerItems.copyInto(headers);
				scripts = new String[scriptItems.size()];
				scriptItems.copyInto(scripts);
				return true;				
			} else {
				return false;
			}
		}

		
		
	/**
	 * Each call starts a new ChannelSaveThread bound to this view.
	 */
	public final void startLoader()
	{
		 new ChannelSaveThread(this).start();
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Passes velocities with mode 2; onScroll passes distances to the same handler with mode
		// 1.
		if (waitTimer < 0 && ticks > 0 && !inputLocked) {
			TouchInput.handleGesture(e1, e2, velocityX, velocityY, 2);
		}
		return false;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * MENU returns false so the system handles it. BACK closes the chat panel when one exists.
	 * Other keys reach TouchInput only while no wait is pending, but they are still reported as
	 * handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		   boolean result = true;
			if(keyCode == KeyEvent.KEYCODE_MENU) 
			{
				result= false;
			}
			else if(AppHost.chatPanel != null && keyCode == KeyEvent.KEYCODE_BACK) {
				AppHost.chatPanel.close();
			}	
			else 
			{
				if (waitTimer < 0)
					TouchInput.keyPressed(keyCode);//按放处理
		}			
		
		            return result;
	}

	/**
	 * Releases are forwarded even during a wait, so a key pressed before a wait began still gets
	 * its release.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		   boolean result = true;
			if(keyCode == KeyEvent.KEYCODE_MENU){
				result = false;
			}
			else if(AppHost.chatPanel != null && keyCode == KeyEvent.KEYCODE_BACK){
				// back key release is not forwarded while the chat panel exists
			}
			else {
				TouchInput.keyReleased(keyCode);
			}	
		return result;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Long presses are forwarded without the wait, tick or lock checks the other gestures use.
		TouchInput.longPress();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (waitTimer < 0 && ticks > 0 && !inputLocked) {
			TouchInput.handleGesture(e1, e2, distanceX, distanceY, 1);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		  if (waitTimer < 0 && ticks > 0 && !inputLocked) {
		        	if(vibrationEnabled){
			       Vibrator vibrator = (Vibrator) host.getSystemService("vibrator");
			       // The pattern is {0, 30, 0, 0}: no delay, then a 30 ms vibration; -1 means it
			       // does not repeat.
			       long[] pattern = new long[4];
			       pattern[1] = 30L;
			         vibrator.vibrate(pattern, -1);
		        	}
		              // Coordinates are truncated to whole pixels.
		              TouchInput.tap((int)e.getX(), (int)e.getY());//按放处理
		        }
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestures.onTouchEvent(event);
	}
    

	 /**
	  * XOR-chains the buffer in place, walking from the end so each byte is combined with the
	  * unchanged byte before it; byte 0 is combined with key. Example: {1,2,3} with key=3 becomes
	  * {2,3,1}. Empty arrays are left as they are.
	  */
	 public static void scrambleBytes(byte data[], byte key){//对数据解密
		    for (int j = data.length - 1; j > 0; j--)
			      data[j] = (byte)(data[j] ^ data[j - 1]);
		    if (data.length > 0)
		      data[0] = (byte)(data[0] ^ key);
		  }
	 
	 
	 /**
	  * Opens the private "HH" database, creating it and the RMS table when needed, copies each
	  * key/value row into settings, then closes the cursor and the database. Failures are only
	  * logged, and any rows already copied stay in settings.
	  */
	 private static void openDatabase()//打开数据库
		{
			try {
				
			database = host.openOrCreateDatabase("HH", Context.MODE_PRIVATE,null);
	        database.execSQL("create table IF NOT EXISTS RMS(key varchar(50), value varchar(1000))");//创建一个表
	        
	            Cursor cursor = database.rawQuery("SELECT * FROM RMS", null);
	            if (cursor != null && cursor.moveToFirst()) {//一行一个
	              do {
	            	  String key = cursor.getString(cursor.getColumnIndex("key"));
	            	  String value = cursor.getString(cursor.getColumnIndex("value"));
	            	  settings.put(key, value);

	              } while (cursor.moveToNext());
	            }
	            if (cursor != null)
	              cursor.close();
	            database.close();
		    }catch(Exception e){
		        Log.v("run time", "at readDocument "+e.toString());
		    }	
		}

		/**
		 * Game thread body: splash, loading, then the frame loop until running becomes false,
		 * after which the process exits.
		 */
		@Override
		public void run() 
		{
			 Bitmap loadBmp;
			 Canvas loadCanvas;
			InputStream inputstream;
			    // The splash is drawn straight onto the surface, and the 500 ms pause happens
			    // before it is posted, while the holder stays locked.
			    synchronized (holder) {
			      canvas = loadCanvas = holder.lockCanvas();
			      loadCanvas.drawColor(0xffffffff);
			  	loadBmp=ResourceCache.loadBitmap("first");
			  	// Centered on the screen and raised by 19 px.
			  	loadCanvas.drawBitmap(loadBmp, screenWidth/2-loadBmp.getWidth()/2, screenHeight/2-loadBmp.getHeight()/2-19, null);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			      holder.unlockCanvasAndPost(loadCanvas);
			    }				
				
				 ResourceCache.loadIndex();

			 try{
			         inputstream = getResources().getAssets().open("t/cfg.dat");
			         byte bytes[] = AssetLoader.readAll(inputstream);
			         
			         // Same key rule as getVersion: the low byte of the file length.
			         scrambleBytes(bytes,(byte) (bytes.length & 255));

				         int lineStart=0;
                         
				         // one key=value entry per line
				         for(int i=0;i<bytes.length;i++)
				         {
					         if( bytes[i]==0x0a){
					        	 
					        	 byte[] lineBytes= new byte[i-lineStart];
					        	 
						           System.arraycopy(bytes, lineStart, lineBytes, 0, lineBytes.length);

						           String entry = new String(lineBytes,"UTF-8");
					        	    int eq = entry.indexOf("=");
					        	    String key = entry.substring(0, eq);
					        	    entry = entry.substring(eq + 1,entry.length());
				        	      settings.put(key, entry);
				        	      lineStart=i+1;

					        	   
					        	 }
				         
				         }	 
			 }catch (Exception e){
					        	Log.v("run time", e.toString());

			 }
			 // Database rows are put into settings after the cfg.dat entries.
			 openDatabase();//数据库加载的部分
			 
				 Widget.loadButtonLabels();

				 String setting = (String) settings.get("setting");
				  if (setting!=null)
				  { 
					// A nonzero value hides the login text during waits.
					settingValue = Integer.parseInt(setting);
					}
		      stage=new GameMessageScreen();
		      scene=new StartScreen();
		      activeScene=scene;
			  // From here on, all drawing goes to the offscreen frameBitmap instead of the
			  // surface.
			  canvas =new Canvas(frameBitmap);	
			  backCanvas=new Canvas(backBuffer);

			    while (running) {
			      long frameStart = System.currentTimeMillis();
			      // The UI handler is told of a new chat scroll height (what=2) only when the
			      // height changed and is below the screen height. While the chat layout is shown,
			      // touches and keys are cleared every frame.
			      if (AppHost.chatPanel != null) {
			          Integer height = AppHost.chatPanel.scrollView.getHeight();
			          if (height.intValue() != DialogView.lastScrollHeight) {

				          DialogView.lastScrollHeight=height.intValue();
			        	  if(height.intValue()<screenHeight){
			        	       Message msg = Message.obtain();
			        		      msg.obj = height;
			        		      msg.what =2;
			        	          AppHost.uiHandler.sendMessage(msg);

			        	  }	
			        	  
			          }

			        	  if(AppHost.chatLayout.isShown()){
			        	  TouchInput.clearTouch();
			        	  TouchInput.clearKeys();

			        	  }
			        	  
			    }
			      frameNumber++;
			      // While a screen is open at the start of a frame, its keys are its alone.
			      boolean covered = !ScreenBase.isEmpty();
			      // The stage is reset and ticked before the scene on every frame.
			      stage.reset();
			      stage.tick();
			      if (covered)
			    	  TouchInput.clearKeys();
                  byte b = 0;
			       if (activeScene != null)
			    	    b = activeScene.parseAll(pendingLines);
			          if(activeScene != null && b==0){
			        	  activeScene.reset();//具体的场景
			        	  activeScene.tick();//具体的场景
			          }

			          if(b==0){
				    	  stage.parseAll(pendingLines);
			          }
		        
			      if(activeScene != null)
			      {
			    	      if(!overlay.visible)
			    	      {
			    	    	  activeScene.render(canvas, paint);
			    	      }   
			      }   
			      
			      paint.setColor(0xffff0000);//字体显示
			      // The stage is drawn after the scene, and it is drawn even while the overlay
			      // hides the scene.
			      stage.render(canvas, paint);
			      
			    //switch display | connect server
				 String text = "";
			      if (waitTimer > 0) {
			    	    if (waitStart == -1)
			    	    {
			    	      waitStart = ticks;
			    	    }
			    	    ScreenTransition.drawProgressBar(canvas, waitTimer);
			    	    // Example with screenWidth 480: the position climbs 60, 65, ... and wraps
			    	    // to 5 once it passes 380.
			    	    waitTimer += 5;
			    	    if (waitTimer > screenWidth - 100)
			    	      waitTimer = 5;
			    	    if (loginTimer >= 0 && GameView.settingValue == 0) {
			    	      // Above 133 the retry text is shown; otherwise loginTimer/10 is shown,
			    	      // so 125 shows 12.
			    	      if (loginTimer > 133)
			    	        text = "再次尝试登录！";
			    	      else if (loginTimer >= 0)
			    	        text =  "登录中...." + (loginTimer * 100) / 1000;
			    	     TextRenderer.drawText(canvas, paint, text ,GameView.screenWidth / 2,GameView.screenHeight * 3 / 4 + 6, '3', -1,-16777216, 17);
			    	      if (loginTimer > 0)
			    	        loginTimer--;
			    	    }
			    	    if (countdownTicks >= 0) {
			    	      TextRenderer.drawText(canvas, paint,""+ countdownTicks / 10, GameView.screenWidth / 2,GameView.screenHeight * 3 / 4 + 6, '3', -1,-16777216, 17);
			    	      countdownTicks--;
			    	    }
			    	    // After more than 300 ticks since the wait began, all wait state returns
			    	    // to -1, which ends the bar and re-enables input.
			    	    if (ticks - waitStart > 300) {
			    	      loginTimer = -1;
			    	      countdownTicks = -1;
			    	      waitStart = -1;
			    	      waitTimer = -1;
			    	    }
			      } else {
			        // With no wait running, the login and countdown displays are cancelled so the
			        // next wait starts fresh.
			        loginTimer = -1;
			        countdownTicks = -1;
			        waitStart = -1;
			      }
			      
			      
	      
			       if (overlay.visible) {
			              overlay.draw(canvas, paint);
			              overlay.frame++;
			            }

			        
			      // While pauseFrames counts down, the shake is frozen at its current offset.
			      if (pauseFrames > 0) {
			        pauseFrames--;
			      } else if (shakeFrames > 0) {
			        shakeFrames--;
			        canvas.translate(-shakeX, -shakeY);
			        // The previous offset is undone first so offsets never build up. nextInt() % 4
			        // ranges from -3 to 3, and on the last frame the canvas is left at its
			        // original position.
			        shakeX = random.nextInt() % 4;
			        shakeY = random.nextInt() % 4;
			        if (shakeFrames != 0) {
			          canvas.translate(shakeX, shakeY);
			        } else {
			          shakeX = 0;
			          shakeY = 0;
			        }
			      }
			      
			      // Holding the backBuffer lock means code that locks backBuffer while reading it
			      // never sees a half-copied frame.
			      synchronized (backBuffer) {
			          backCanvas.drawBitmap(frameBitmap, 0.0F, 0.0F, paint);

			        }
			      
			      // The RenderThread is started only once, on the first frame, followed by a 100
			      // ms pause.
			      if (ticker == null) {
				          ticker = new RenderThread(this);
				          ticker.start();
				    	try {
					        Thread.sleep(100);
				    		} catch (Exception e) {
				    		}		        	  
			        	  
			        }
			      
			    	  // Frames are paced to 100 ms. Example: a 30 ms frame sleeps 70 ms, and a
			    	  // frame of 100 ms or more still sleeps 10 ms.
			    	  long elapsed=System.currentTimeMillis() - frameStart;
			          try {
			    	if(elapsed<100)
			    	    Thread.sleep(100-elapsed);
			    	else
			    		Thread.sleep(10);
			    	  }catch (Exception e) {
			    		}
			    }
			 // When the loop ends, the connection is dropped, the host activity finishes and the
			 // process exits.
			 if (canvas!=null) {
				  connection = null;  
					    host.finish();
					    System.exit(0);
					                  }
			  
		}
		
		  /**
		   * Size changes are ignored; the bitmaps keep the AppHost size taken in the constructor.
		   */
		  @Override
		  public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
		  {
		  }

		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder) {
			// The gameThread check means a recreated surface does not start a second loop.
			if (gameThread == null) {
				gameThread = new Thread(this);
	        	gameThread.start();
			}
		}

		/**
		 * Nothing stops here; the loop only ends when running is cleared.
		 */
		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		}

		
}
