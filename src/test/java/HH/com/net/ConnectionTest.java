/*
 * Drives the client's connection code against local servers and checks both what those servers
 * received and what the game then shows. Most tests use a StandIn script, whose saw() waits for a
 * logged line. Others run a raw ServerSocket thread that reads the client's opening line and
 * 10-byte handshake, then drops the link or sends a hand-built message. Every test changes static
 * state in GameView, NetworkProbe or ConnectionThread, and its finally block puts that state back.
 * The block also gives GameView a fresh ConnectionThread so the next test does not inherit a
 * connection tied to a closed server.
 */
package HH.com.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import HH.com.main.ExitPage;
import HH.com.main.GameView;
import HH.com.main.Harness;
import HH.com.main.MenuEntry;
import HH.com.main.ScreenBase;
import HH.com.main.StandIn;
import HH.com.main.StartJobsTest;
import HH.com.map.MapScene;

/**
 * The network test and the connection behind the login: the probe's order
 * of attempts, the TCP and HTTP logins, the retries, the failure box and the automatic re-login.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	/**
	 * Script shared by the TCP and HTTP login tests: after the login line it answers with lines
	 * and three raw frames written as hex bytes, which ends with the map opening.
	 */
	private static final String LOGIN = "on \\u001D100\\u001D\nsend <r>walk 1\n"
			+ "frame 00 00 7F 6D 31 73 6A 00 20 00 00 00 01 01 E0 01 20 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00\n"
			+ "frame 00 06 01 84 6D 31 73 6A\nframe 00 0E 04 85 48 65 72 6F 00 7F A7 0F 00 01 1E 32\nsend <r>walk 1\nsend <r>cnt\n";

	/**
	 * Waits up to 10 s for a MapScene with a positive mapWidth, so a scene that exists but has not
	 * yet laid out its map does not count.
	 */
	private static boolean mapShown() throws Exception {
		return Harness.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return GameView.activeScene instanceof MapScene && ((MapScene) GameView.activeScene).mapWidth > 0;
			}
		}, 10000);
	}

	/**
	 * Reads the value stored under the key in the RMS table, or null when no row matches; it
	 * closes the cursor and database on each call, so it can be polled.
	 */
	private static String stored(String key) {
		SQLiteDatabase db = GameView.host.openOrCreateDatabase("HH", 0, null);
		Cursor c = db.rawQuery("select value from RMS where key=?", new String[] { key });
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return value;
	}

	/** A port on this machine that nothing listens on. */
	private static int deadPort() throws Exception {
		// Port 0 lets the system choose a free port; once the socket is closed nothing listens
		// there, so a connection to it is refused.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@Test
	public void probeTriesTcpThenHttpAndStoresTheFirstThatAnswers() throws Exception {
		// The proxied fetch gets an empty reply, the direct one (through the JVM's proxy) the list.
		StandIn server = new StandIn("on ^GET /\non ^GET http://list.example/\nsend <r>finish_getua\n");
		try {
			StartJobsTest.toStart();
			server.use();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + server.httpPort);
			// Shortened so the unanswered TCP attempt gives up after 2 s and the probe reaches
			// HTTP well inside the waits below; finally restores 20000.
			NetworkProbe.timeoutMillis = 2000;
			GameView.lastServerId = "7"; // the server of the last login, with no user stored now
			GameView.settings.put("lastID", "7");
			Harness.key(20); // account login, with no stored account
			Harness.key(23);
			assertTrue(StartJobsTest.shows(MenuEntry.class, "网络测试", 5000));
			assertTrue(server.saw("\\u001D0\\u001D1|7", 5000)); // the TCP attempt, which gets no answer
			assertTrue(server.saw("GET /servers/list.jsp?ver=", 10000)); // then the list through the proxy
			assertTrue(StartJobsTest.shows(MenuEntry.class, "普通B", 30000));
			assertEquals(2, GameView.settingValue);
			assertEquals("2", GameView.settings.get("setting"));
			// The stored copy is polled because it can lag behind the in-memory setting checked
			// just above.
			assertTrue(Harness.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return "2".equals(stored("setting"));
				}
			}, 5000));
			// its OK leads on to the account form
			Harness.key(23);
			assertTrue(Harness.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return Harness.views(EditText.class).size() == 2;
				}
			}, 5000));
			// Android's back key, which leaves the account form.
			Harness.key(4);
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			NetworkProbe.timeoutMillis = 20000;
			// The probe's running flag is cleared along with the rest, as the probe runs beyond
			// the last key this test sends.
			NetworkProbe.running = false;
			GameView.lastServerId = null;
			GameView.settings.remove("lastID");
			GameView.settings.remove("lastUsr");
			GameView.settingValue = 0;
			GameView.settings.put("setting", "0");
			server.stop();
		}
	}

	@Test
	public void tcpLoginGoesOutAndItsAnswerOpensTheMap() throws Exception {
		StandIn server = new StandIn(LOGIN);
		try {
			StartJobsTest.toStart();
			server.use();
			GameView.serverAddress = "srv1#t";
			Harness.send("sendData1");
			assertTrue(server.saw("C> CONNECT srv1", 5000));
			assertTrue(server.saw("C> hello 80 5E 78 78 80 6B 61 77 61 0A", 5000));
			assertTrue(server.saw("C> new 1", 5000));
			assertTrue(server.saw("\\u001D100\\u001D0|", 5000));
			assertTrue(server.saw("C> #chs", 5000));
			assertTrue(mapShown());
			// Checked only after the map is up, with a longer wait than the login lines.
			assertTrue(server.saw("C. keep-alive, key 11 22 33 44", 10000));
		} finally {
			GameView.connection = new ConnectionThread();
			server.stop();
		}
	}

	@Test
	public void droppedTcpIsRetriedFiveTimesThenTheFailureBoxQuits() throws Exception {
		// Accepts connections and drops each one after the handshake, counting them to measure the
		// retries.
		final ServerSocket drop = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final AtomicInteger accepted = new AtomicInteger();
		Thread acceptor = new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = drop.accept();
						accepted.incrementAndGet();
						// takes the CONNECT line and the 10-byte handshake, then drops the line
						java.io.InputStream in = s.getInputStream();
						// The loop starts at 0 so the first byte is read in the update step; it
						// stops once the newline that ends the CONNECT line has been read.
						for (int c = 0; c != '\n'; c = in.read()) {
						}
						in.read(new byte[10]);
						s.close();
					}
				} catch (Exception e) {
				}
			}
		};
		acceptor.start();
		try {
			Harness.enterMap(); // in the game, where the start screen's animation does not reset the ticks
			GameView.settings.put("newproxy", "#t_s127.0.0.1:" + drop.getLocalPort() + "#");
			GameView.keyBytes = new byte[] { 1, 2, 3, 4 }; // a session was under way, so keep-alives go out
			// Starting from zero gives the full run of retries counted below.
			ConnectionThread.retryCount = 0;
			GameView.serverAddress = "srv1#t";
			GameView.connection = null;
			GameView.handleCommand("~ping");
			assertTrue(StartJobsTest.shows(MenuEntry.class, "连接失败", 30000));
			// Six connections: the first attempt plus five retries, all before the failure box
			// appears.
			assertEquals(6, accepted.get());
			Harness.key(23);
			assertNotNull(Harness.top(ExitPage.class, 5000));
			ScreenBase.clearScreens();
		} finally {
			GameView.connection = new ConnectionThread();
			GameView.keyBytes = new byte[4];
			drop.close();
		}
	}

	@Test
	public void aMessageWhoseHeaderComesInTwoPiecesIsRead() throws Exception {
		final ServerSocket split = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread server = new Thread() {
			public void run() {
				try (Socket s = split.accept()) {
					java.io.InputStream in = s.getInputStream();
					for (int c = 0; c != '\n'; c = in.read()) {
					}
					in.read(new byte[10]);
					// Four leading bytes, two placeholder bytes for the length, then the text
					// body; e.g. 17 bytes in all gives a body of 11, and 11 ^ 0xa5a5 = 0xa5ae,
					// stored little-endian as 0xae, 0xa5.
					byte[] m = "\1\2\3\4..split line\n".getBytes("UTF-8");
					int len = (m.length - 6) ^ 0xa5a5;
					m[4] = (byte) len;
					m[5] = (byte) (len >> 8);
					// Each body byte is XORed with the byte before it as already encoded, the
					// chain starting from the low length byte.
					for (int i = 6, prev = m[4]; i < m.length; i++) {
						prev = m[i] ^= prev;
					}
					// Only 3 of the 6 header bytes go first and the rest follow 300 ms later, so
					// the client must keep reading until the header is complete before it decodes
					// the length.
					s.getOutputStream().write(m, 0, 3);
					Thread.sleep(300);
					s.getOutputStream().write(m, 3, m.length - 3);
					// Blocks on a second accept so the try-with-resources does not close the first
					// socket before the client has read the message.
					split.accept(); // keeps the line open until the test closes the server socket
				} catch (Exception e) {
				}
			}
		};
		server.start();
		try {
			Harness.enterMap();
			GameView.settings.put("newproxy", "#t_s127.0.0.1:" + split.getLocalPort() + "#");
			GameView.serverAddress = "srv1#t";
			GameView.connection = null;
			GameView.handleCommand("~ping");
			assertTrue(StartJobsTest.shows(MenuEntry.class, "split line", 10000));
			ScreenBase.clearScreens();
		} finally {
			GameView.connection = new ConnectionThread();
			GameView.keyBytes = new byte[4];
			split.close();
		}
	}

	@Test
	public void httpLoginPostsItsBodyAndReadsTheAnswer() throws Exception {
		StandIn server = new StandIn(LOGIN);
		try {
			StartJobsTest.toStart();
			server.use();
			GameView.settingValue = 2; // 普通B: HTTP, straight to the server
			GameView.serverAddress = "srv1#t";
			Harness.send("sendData1");
			assertTrue(server.saw("-- POST /srv1/.jsp?sn=", 5000));
			assertTrue(server.saw("C> new 1", 5000));
			assertTrue(server.saw("\\u001D100\\u001D0|", 5000));
			assertTrue(mapShown());
		} finally {
			GameView.connection = new ConnectionThread();
			GameView.settingValue = 0;
			server.stop();
		}
	}

	@Test
	public void reloginSendsItsCommandAgainAfterAFailure() throws Exception {
		StandIn server = new StandIn("on ^again$\nsend <r>cnt\n");
		try {
			Harness.enterMap();
			server.use();
			String live = (String) GameView.settings.get("newproxy");
			// Points the connection at a port with no listener, so each HTTP request fails.
			GameView.settings.put("newproxy", "#t_h127.0.0.1:" + deadPort() + "#");
			GameView.settingValue = 2; // HTTP: ten failed requests end the connection
			GameView.serverAddress = "srv1#t";
			Harness.send("<relogin>~again,3,2");
			// The relogin line is handled asynchronously, so the test waits until the stage holds
			// its parameters before it breaks the connection.
			assertTrue(Harness.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return GameView.stage.reloginParams != null;
				}
			}, 5000));
			// With no connection, the command below starts a new one against the dead port.
			GameView.connection = null;
			GameView.handleCommand("~first");
			assertTrue(StartJobsTest.shows(MenuEntry.class, "准备启动自动连接", 30000));
			GameView.settings.put("newproxy", live); // the network is back before the re-login
			assertTrue(server.saw("C> again", 10000));
		} finally {
			GameView.stage.reloginParams = null;
			GameView.connection = new ConnectionThread();
			GameView.settingValue = 0;
			server.stop();
		}
	}

	@Test
	public void tcpReloginWaitsItsSecondsBeforeEachAttempt() throws Exception {
		// loginCount is private and static, so it is read and reset through reflection with a null
		// target.
		final Field count = ConnectionThread.class.getDeclaredField("loginCount");
		count.setAccessible(true);
		Harness.enterMap();
		String live = (String) GameView.settings.get("newproxy");
		try {
			GameView.settings.put("newproxy", "#t_s127.0.0.1:" + deadPort() + "#"); // refused at once
			GameView.serverAddress = "srv1#t";
			Harness.send("<relogin>~again,2,2");
			assertTrue(Harness.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return GameView.stage.reloginParams != null;
				}
			}, 5000));
			count.setInt(null, 0);
			ConnectionThread.retryCount = 5;
			GameView.connection = null;
			GameView.handleCommand("~first");
			assertTrue(Harness.waitUntil(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return count.getInt(null) == 1;
				}
			}, 10000));
			// Taken when the first attempt is counted, so the gap measured below covers only the
			// wait before the second attempt.
			long first = System.currentTimeMillis();
			assertTrue(Harness.waitUntil(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return count.getInt(null) == 2;
				}
			}, 10000));
			assertTrue(System.currentTimeMillis() - first >= 1000); // 2 s of 150 ms steps counted in frames
		} finally {
			GameView.settings.put("newproxy", live);
			GameView.stage.reloginParams = null;
			GameView.connection = new ConnectionThread();
			// Reset again, as the counter is static and outlives this test.
			count.setInt(null, 0);
		}
	}
}
