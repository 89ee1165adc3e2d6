/*
 * Runs one Runnable on its own thread; any Exception the task throws goes to the error handler
 * that ThreadPool.getOwner returns for the owning pool, together with this class and the task, and
 * is dropped when there is no handler.
 */
package unnamed;

final class MonitoredThread
extends Thread {
    private Runnable task;
    private final ThreadPool owner;

    public MonitoredThread(ThreadPool owner, Runnable runnable) {
        this.owner = owner;
        this.task = runnable;
    }

    public final void run() {
        try {
            this.task.run();
        }
        catch (Exception exception) {
            if (ThreadPool.getOwner(this.owner) != null) {
                ThreadPool.getOwner(this.owner).handleError(this.getClass(), this.task, exception);
            }
        }
    }

    public final String toString() {
        return new StringBuffer().append("Monitorable thread. Task <").append(this.task).append(">").toString();
    }
}
