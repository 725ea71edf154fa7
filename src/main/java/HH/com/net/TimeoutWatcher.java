/*
 * Polls every 100 ms while running. Once more than timeoutMillis has passed since startTime, it
 * marks timedOut and starts the next kind, or reports failure after the third attempt, and then
 * exits.
 */
package HH.com.net;

final class TimeoutWatcher extends Thread {

    @Override
    public final void run() {
        while (NetworkProbe.running) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }

            if (System.currentTimeMillis() - NetworkProbe.startTime > NetworkProbe.timeoutMillis) {
                NetworkProbe.timedOut = true;

                if (NetworkProbe.attempt < 2) {
                    NetworkProbe.attempt++;
                    NetworkProbe.startAttempt(NetworkProbe.attemptOrder[NetworkProbe.attempt]);
                } else {
                    NetworkProbe.reportResult(100);
                    NetworkProbe.running = false;
                }

                // The watcher stops after one timeout; a later kind 0 attempt starts a fresh one.
                return;
            }
        }
    }
}
