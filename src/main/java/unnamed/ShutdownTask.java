package unnamed;

/**
 * Runs the send loop of a datagram client until the client closes.
 */
final class ShutdownTask implements Runnable {
    private final DatagramClient client;

    ShutdownTask(DatagramClient client) {
        this.client = client;
    }

    public final void run() {
        this.client.runLoop();
    }
}
