/*
 * Timer task that, when it fires, sets status 10 on the owning sender's response and advances the
 * shared Ralbezo counter, then runs its optional callback and cancels the owner's timer. Only a
 * task flagged as last marks the owner cancelled. Such a task passes the response and action to
 * the owner's listener only when its index equals the counter minus one, read after its own
 * increment.
 */
package unnamed;

import java.util.TimerTask;

import ralbezo.Ralbezo;

final class DelayedTask extends TimerTask {

    private Action callback;
    private boolean isLast;
    private int index;
    private final SessionSender owner;

    public DelayedTask(
            SessionSender sender,
            Action action,
            boolean isLast,
            int index) {
        this.owner = sender;
        this.isLast = true;
        this.index = -1;
        this.callback = action;
        this.isLast = isLast;
        this.index = index;
    }

    public final void run() {
        SessionSender.getResponse(this.owner).setStatus(10);
        Ralbezo.incrementCounter();
        if (this.isLast) {
            SessionSender.setCancelled(this.owner, true);
            if (this.index == Ralbezo.getCounter() - 1) {
                SessionSender.getListenerOf(this.owner).showResult(SessionSender.getResponse(this.owner), SessionSender.getActionOf(this.owner));
            }
        }

        if (this.callback != null) {
            this.callback.execute();
        }

        this.owner.cancelTimer();
    }
}
