/*
 * Timer task that, when run, closes the given ServerConnection through
 * ServerConnection.closeConnectionOf unless disable was called first. disable only sets a flag
 * that run checks. getTimeout reports the fixed 90000 ms (90 s) set by the constructor, and the
 * byte argument is ignored.
 */
package unnamed;

import java.util.TimerTask;

final class IdleTimeoutTask extends TimerTask
{
    private long timeoutMillis;
    private boolean cancelled;
    private final ServerConnection connection;
    
    private IdleTimeoutTask(final ServerConnection connection, final byte b) {
        this.connection = connection;
        this.timeoutMillis = 90000L;
        this.cancelled = false;
    }
    
    public final void disable() {
        this.cancelled = true;
    }
    
    public final long getTimeout() {
        return this.timeoutMillis;
    }
    
    public final void run() {
        if (!this.cancelled) {
            ServerConnection.closeConnectionOf(this.connection);
        }
    }
    
    IdleTimeoutTask(final ServerConnection connection) {
        this(connection, (byte)0);
    }
}
