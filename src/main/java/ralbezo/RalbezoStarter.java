package ralbezo;

import unnamed.AdManager;

/**
 * Runnable wrapper that hands the Ralbezo instance to AdManager.init when run.
 */
final class RalbezoStarter implements Runnable {

    private final Ralbezo ralbezo;

    RalbezoStarter(Ralbezo ralbezo) {
        this.ralbezo = ralbezo;
    }

    public final void run() {
        AdManager.init(ralbezo);
    }

}
