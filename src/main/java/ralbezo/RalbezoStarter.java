package ralbezo;

import unnamed.Startup;

/**
 * Runnable wrapper that hands the Ralbezo instance to Startup.init when run.
 */
final class RalbezoStarter implements Runnable {

    private final Ralbezo ralbezo;

    RalbezoStarter(Ralbezo ralbezo) {
        this.ralbezo = ralbezo;
    }

    public final void run() {
        Startup.init(ralbezo);
    }

}
