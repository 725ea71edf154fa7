/*
 * Writes queued data and keep-alive packets to one connection's output stream, polling every 10
 * milliseconds while that connection is current with an open stream, or while a probe has not
 * timed out. It shares counters with ReceiveThread: both update lastActivityTick, and silence over
 * 600 ticks triggers login retries, then failure. On exit it closes stream and socket; any
 * exception goes to handleConnectionFailure.
 */
package HH.com.net;

import HH.com.main.GameView;

final class SendThread extends Thread {

	SendThread(ConnectionThread worker) {
		this.connection = worker;
	}

	/**
	 * Being synchronized lets run hold this thread's monitor, which wait(10L) requires.
	 */
	public final synchronized void run() {
		try {
			// Keep-alive backoff: after real traffic an empty packet follows 20 quiet ticks, then
			// 60, then every 300.
			int[] keepAliveIntervals = { 20, 60, 300 };
			int intervalIndex = 0;
			if (GameView.connection != this.connection) {
				GameView.logMessage("GameView.connection != connection");
				if (GameView.connection == null) {
					GameView.logMessage("networker is null");
				}
			}
			if (this.connection.outputStream == null) {
				GameView.logMessage("os is null");
			}
			do {
				// runs while this connection is active or while the probe
				// is running and has not timed out
				if (!(GameView.connection == this.connection && this.connection.outputStream != null)
						&& !(NetworkProbe.running && !NetworkProbe.timedOut)) {
					break;
				}
				if (GameView.outgoing.size() > 0
						|| GameView.ticks - ConnectionThread.lastTick > 20) {
					byte[] bytes = ConnectionThread
							.buildStreamPacket();
					if (bytes != null) {
						ConnectionThread.uploadTraffic += bytes.length;
						GameView.settings
								.put("uptraffic", "" + ConnectionThread.uploadTraffic);
						this.connection.outputStream.write(bytes);
						this.connection.outputStream.flush();
						// Packets of 6 bytes or fewer don't count as activity, so only longer ones
						// reset the idle timer and backoff.
						if (bytes.length > 6) {
							ConnectionThread.lastActivityTick = GameView.ticks;
							intervalIndex = 0;
						}
					}
				}
				if (GameView.ticks - ConnectionThread.lastTick >= keepAliveIntervals[intervalIndex]) {
					byte[] emptyPacket = ConnectionThread.buildEmptyPacket();
					if (emptyPacket != null) {
						this.connection.outputStream.write(emptyPacket);
						this.connection.outputStream.flush();
					}
					ConnectionThread.lastTick = GameView.ticks;
					if (intervalIndex < keepAliveIntervals.length - 1) {
						intervalIndex++;
					}
				}
				if (GameView.ticks - ConnectionThread.lastActivityTick > 600) {
					ConnectionThread.lastActivityTick = GameView.ticks;
					if (GameView.waitTimer > 0) {
						// Up to five login resends, 600 ticks apart, precede failure;
						// ReceiveThread clears retryCount on each complete message.
						if (ConnectionThread.retryCount < 5) {
							GameView.loginTimer = 610;
							GameView.sendLogin();
							ConnectionThread.retryCount++;
						} else {
							this.connection.handleConnectionFailure();
						}
					}
				}
				yield();
				wait(10L);
			} while (true);
			if (this.connection.outputStream != null) {
				this.connection.outputStream.close();
				this.connection.outputStream = null;
			}
			if (this.connection.socket != null) {
				this.connection.socket.close();
				this.connection.socket = null;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			this.connection.handleConnectionFailure();
		}
	}

	private ConnectionThread connection;
}
