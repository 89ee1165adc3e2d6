/*
 * Starts low-priority MonitoredThread instances and tracks them in a vector, reusing a slot whose
 * thread has finished. findFreeSlot is only called from the synchronized startThread, so every
 * vector access here happens under the pool's lock.
 */
package unnamed;

import java.util.Vector;

public final class ThreadPool {

	private final ErrorHandler owner;
    private Vector threads;
	private int maxThreads;

    public ThreadPool(ErrorHandler handler, int maxThreads) {
        this.owner = handler;
        this.maxThreads = maxThreads;
        this.threads = new Vector();
    }

    // the requested size is ignored; the pool always uses 10
    public ThreadPool(int maxThreads) {
        this(new ErrorHandler(), 10);
        this.maxThreads = 10;
    }

    /**
     * Synchronized so the scan for a finished slot and the write into it happen together. Threads
     * run at minimum priority.
     */
    public synchronized Thread startThread(Runnable r) {
        Thread thread = new MonitoredThread(this, r);
        int position = this.findFreeSlot(-1);
        
        if (position != -1) {
            threads.setElementAt(thread, position);
        } else {
            threads.addElement(thread);
        }
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        return thread;
    }

	// clears finished threads and returns the last freed slot, or idx if none was freed
	private int findFreeSlot(int idx) {
		// For example, entries [dead, alive, dead] become [null, alive, null], and slot 2 is
		// returned.
		int countActive = 0;
        for (int i = 0; i < threads.size(); i++) {
        	Thread t = (MonitoredThread) threads.elementAt(i);
            if (t != null) {
                if (!t.isAlive()) {
                    threads.setElementAt(null, i);
                    idx = i;
                } else {
                    countActive++;
                }
            }
        }
		return idx;
	}

    /**
     * Static accessor that gives package code the handler passed to the constructor.
     */
    static ErrorHandler getOwner(ThreadPool pool) {
        return pool.owner;
    }

}
