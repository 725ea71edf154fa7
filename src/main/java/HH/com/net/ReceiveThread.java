package HH.com.net;

import HH.com.main.GameView;
import HH.com.util.AssetLoader;

final class ReceiveThread extends Thread {

	ReceiveThread(ConnectionThread worker) {
		this.connection = worker;
	}

	public final synchronized void run() {
		try {
			byte headerBytes[] = null;
			connection.receivedCount = 0;
			do {
				// runs while this connection is active or while the probe
				// is running and has not timed out
				if (!(GameView.connection == this.connection && this.connection.inputStream != null)
						&& !(NetworkProbe.running && !NetworkProbe.timedOut)) {
					break;
				}
				// phase 1: no incomplete message queued - read next header (6
				// bytes)
				if (this.connection.receiveBuffer == null) {
					headerBytes = new byte[6];
					// The header may come in pieces; only a stream that ends before its six bytes
					// stops the loop.
					int got = 0;
					for (int n; got < headerBytes.length
							&& (n = this.connection.inputStream.read(headerBytes, got, headerBytes.length - got)) != -1; got += n) {
					}
					if (got != headerBytes.length) {
						break;
					}
					// an all-zero header carries no body and is skipped
					if (headerBytes[0] == 0 && headerBytes[1] == 0 && headerBytes[2] == 0
							&& headerBytes[3] == 0 && headerBytes[4] == 0
							&& headerBytes[5] == 0) {
						this.connection.receivedCount = 0;
						continue;
					}
					// Body length is header bytes 4 and 5, little-endian, XOR 0xa5a5, giving
					// 0..65535. Bytes a5 a5 give an empty body.
					int bodyLength = ((headerBytes[4] & 0xff) + ((headerBytes[5] & 0xff) << 8)) ^ 0xa5a5;
					this.connection.receiveBuffer = new byte[bodyLength];
					this.connection.receivedCount = 0;
				}
				// phase 2: read the announced body bytes (handles partial
				// reads)
				if (this.connection.receivedCount < this.connection.receiveBuffer.length) {
					do {
						int read = this.connection.inputStream.read(
								this.connection.receiveBuffer,
								this.connection.receivedCount,
								this.connection.receiveBuffer.length
										- this.connection.receivedCount);
						if (read == -1) {
							// End of stream leaves the body incomplete. It is dropped below, and
							// the next header read ends the loop.
							break;
						}
						this.connection.receivedCount += read;
						if (this.connection.receivedCount >= this.connection.receiveBuffer.length) {
							break;
						}
					} while (true);
				}
				// phase 3: message complete - decode it and remember this
				// header's keyBytes
				if (this.connection.receivedCount >= this.connection.receiveBuffer.length) {
					// headerBytes always comes from this iteration, because receiveBuffer is
					// cleared before every new header.
					byte cipher = headerBytes[4];
					AssetLoader.applyMask(
							this.connection.receiveBuffer, cipher);
					this.connection
							.handleResponse(this.connection.receiveBuffer);
					byte header[] = new byte[4];
					System.arraycopy(headerBytes, 0, header, 0, header.length);
					// The first four header bytes of the last complete message are published to
					// GameView.
					GameView.keyBytes = header;
					// Any complete message clears SendThread's login retry count and restarts its
					// 600-tick watchdog.
					ConnectionThread.retryCount = 0;
					ConnectionThread.lastActivityTick = GameView.ticks;
				}
				// reset so the next iteration reads a fresh header
				this.connection.receiveBuffer = null;
				yield();
				wait(10L);
			} while (true);
			if (this.connection.inputStream != null) {
				this.connection.inputStream.close();
				this.connection.inputStream = null;
			}
			if (this.connection.socket != null) {
				this.connection.socket.close();
				this.connection.socket = null;
			}
			return;
		} catch (Exception exception) {
			exception.printStackTrace();
			this.connection.handleConnectionFailure();
		}
	}

	private ConnectionThread connection;
}
