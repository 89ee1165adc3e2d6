package unnamed;

import ralbezo.Ralbezo;

/**
 * Stores only the listener. The Ralbezo argument is not kept.
 */
public abstract class Action {
    protected StatusListener listener;

    public Action(Ralbezo ralbezo, StatusListener statusListener) {
        this.listener = statusListener;
    }

    public abstract void execute();
}
