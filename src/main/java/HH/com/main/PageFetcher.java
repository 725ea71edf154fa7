package HH.com.main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * Fetches the server list for probe kinds 1 and 2 and hands the reply to the stage. Index 0 goes
 * through the proxy with an X-Online-Host header, index 1 connects directly. A TimeoutWatcher
 * ends the fetch after timeoutMillis.
 */
public final class PageFetcher extends Thread {
	long timeoutMillis;
	boolean running;
	long startTime;
	String kind;
	boolean responded;
	private String url;
	private int index;

	public PageFetcher(Vector urls, String kind, int index, long timeoutMillis) {
		this.url = (String) urls.elementAt(0);
		this.kind = kind;
		this.index = index;
		this.timeoutMillis = timeoutMillis;
		this.startTime = System.currentTimeMillis();
		this.running = true;
		start();
		new TimeoutWatcher(this).start();
	}

	/** The proxy "host:port" from the "proxy" setting, 10.0.0.172:80 when unset. */
	public static String proxy() {
		String proxy = (String) GameView.settings.get("proxy");
		return proxy != null ? proxy : "10.0.0.172:80";
	}

	@Override
	public final void run() {
		HttpURLConnection conn = null;
		try {
			if (index == 0) {
				int pathStart = url.indexOf("/", 8);
				conn = (HttpURLConnection) new URL("http://" + proxy() + url.substring(pathStart)).openConnection();
				conn.setRequestProperty("X-Online-Host", url.substring(7, pathStart));
			} else {
				conn = (HttpURLConnection) new URL(url).openConnection();
			}
			conn.setRequestMethod("GET");
			InputStream in = conn.getInputStream();
			responded = true;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int b;
			while (running && (b = in.read()) >= 0)
				body.write(b);
			in.close();
			String text = new String(body.toByteArray(), "UTF-8");
			// A reply that comes after the timeout is dropped; one with no line is left to time
			// out as an unanswered one.
			if (running && text.trim().length() > 0) {
				running = false;
				new CallbackThread(GameView.stage, text).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** Queues "<jump>" + reason; the stage drops the line and stops the progress bar. */
	void reportResult(String reason) {
		GameView.pendingLines.addElement("<jump>" + reason);
	}
}
