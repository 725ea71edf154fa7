package HH.com.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs stubs/StandInServer.java with a script, as ./run does, on free ports, and keeps what it
 * prints. Tests point the client's settings at its ports.
 */
public final class StandIn {
	public final List<String> log = new Vector<String>();
	public int tcpPort, httpPort;
	private final Process process;

	public StandIn(String script) throws Exception {
		File file = File.createTempFile("standin", ".script");
		Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
		process = new ProcessBuilder("java", "stubs/StandInServer.java", file.getPath(), "0", "0")
				.redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		Matcher m = Pattern.compile("tcp 127.0.0.1:(\\d+), http 127.0.0.1:(\\d+)").matcher(out.readLine());
		if (!m.find()) {
			throw new IllegalStateException("stand-in did not start");
		}
		tcpPort = Integer.parseInt(m.group(1));
		httpPort = Integer.parseInt(m.group(2));
		Thread reader = new Thread() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null;) {
						log.add(line);
						System.out.println("stand-in " + line);
					}
				} catch (Exception e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** Points the client's connection settings at this stand-in. */
	public void use() {
		GameView.settings.put("newproxy", "#t_s127.0.0.1:" + tcpPort + "|h127.0.0.1:" + httpPort + "#");
		GameView.settings.put("proxy", "127.0.0.1:" + httpPort);
	}

	/** Waits for a printed line that contains the text. */
	public boolean saw(final String text, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			for (String line : log.toArray(new String[0])) {
				if (line.contains(text)) {
					return true;
				}
			}
			Harness.pause(50);
		}
		return false;
	}

	public void stop() {
		process.destroy();
	}
}
