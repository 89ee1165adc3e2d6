package unnamed;

import java.util.TimerTask;

final class RefreshTask2 extends TimerTask {
    public final void run() {
        AdManager.refresh();

    }
}
