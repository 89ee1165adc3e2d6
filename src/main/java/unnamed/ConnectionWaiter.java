/*
 * Waits on its own monitor until the app shows a panel, and marks the owner screen as updating
 * while it waits. It then continues by mode: 0 calls promptFirst, 1 calls restore and 2 resumes
 * the main screen.
 */
package unnamed;

final class ConnectionWaiter implements Runnable {
    private final int mode;
    private final DownloadAlertScreen owner;

    ConnectionWaiter(DownloadAlertScreen outer, int mode) {
        this.owner = outer;
        this.mode = mode;
    }

    public final synchronized void run() {
        DownloadAlertScreen.setUpdating(this.owner, true);

        long elapsed = 0L;
        while (!this.owner.app.isShowingPanel()) {
            try {
                // Wakes once a second to check again; elapsed grows only when a wait completes,
                // and the sound plays whenever elapsed is a multiple of 30000.
                this.wait(1000L);
                elapsed += 1000L;
            } catch (InterruptedException e) {
            }

            // repeat the alert sound every 30 seconds
            if (elapsed % 30000L == 0L) {
                Utils.getSoundPlayer().play("/alert.mp3", this.owner.app.getDisplay());
            }
        }

        DownloadAlertScreen.setUpdating(this.owner, false);
        switch (this.mode) {
        case 0:
            DownloadAlertScreen.promptFirst(this.owner);
            return;
        case 1:
            DownloadAlertScreen.restore(this.owner);
            return;
        case 2:
            this.owner.app.getMainScreen().onResume();
            break;
        default:
            break;
        }
    }
}
