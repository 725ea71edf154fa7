package HH.com.main;

final class BackgroundThread extends Thread {
	private GameClient client;

	BackgroundThread(GameClient client) {
		this.client = client;
	}

	@Override
	public final void run() {
		// Runs the probe attempt on this thread, not the caller's.
		this.client.session.probe.startAttempt(1);
	}
}
