/*
 * Watches a PageFetcher every 150 ms; if its nonzero timeout passes while it still runs, this
 * stops it and signals a timeout.
 */
package HH.com.main;

import HH.com.net.NetworkProbe;

final class TimeoutWatcher extends Thread {
	private PageFetcher session;

	TimeoutWatcher(PageFetcher session) {
		this.session = session;
	}

	@Override
	public final void run() {
		if (this.session.timeoutMillis != 0L) {
			// 轮询直到超时或会话停止
			do {
				try {
					Thread.sleep(150L);
				} catch (Exception exception) {
				}
				if (!this.session.running)
					return;
			} while (System.currentTimeMillis() - this.session.startTime <= this.session.timeoutMillis);
			this.session.running = false;
			// With no probe running, CLIENTUA sessions report timeout or noinput depending on
			// responded; other sessions queue a timeout jump line.
			if (!NetworkProbe.running
					&& "CLIENTUA".equals(this.session.kind)) {
				if (this.session.responded) {
					this.session.reportResult("timeout");
					return;
				}
				this.session.reportResult("noinput");
				return;
			}
			GameView.pendingLines.addElement("<jump>timeout");
		}
	}
}
