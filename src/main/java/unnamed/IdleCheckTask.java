/*
 * Timer task that disconnects its connection when no activity has been seen for more than twice
 * the ping interval plus ten seconds.
 */
package unnamed;

import java.util.TimerTask;

final class IdleCheckTask extends TimerTask {
	private final ServerConnection owner;

	IdleCheckTask(ServerConnection owner) {
        this.owner = owner;
	}

	public final void run() {
		if (2L * ServerConnection.getPingInterval() + 10000L < System.currentTimeMillis() - ServerConnection.getLastActivity(this.owner)) {
            this.owner.disconnect();
        }

	}
}
