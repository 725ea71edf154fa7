/*
 * Thread that, once started, calls NetworkProbe.startAttempt(1) and then ends.
 */
package HH.com.main;

import HH.com.net.NetworkProbe;

final class BackgroundThread extends Thread {
	@Override
	public final void run() {
		NetworkProbe.startAttempt(1);
	}
}
