package unnamed;

/**
 * The two windows of a datagram session: the send window keeps the packets until the peer
 * acknowledges them, the receive window puts the peer's packets back in order and hands each
 * finished assembly to the consumer.
 */
public final class MessageQueues {
    private PacketQueue sent;
    private PacketQueue received;
    private boolean pendingAck = false;

    public MessageQueues(int size) {
        this.sent = new PacketQueue(size, false);
        this.received = new PacketQueue(size, true);
    }

    public final void setListener(VectorConsumer consumer) {
        this.received.setListener(consumer);
    }

    /**
     * Takes the peer's acknowledgement, then files a data packet in the receive window and
     * releases every packet that is now in order.
     */
    public final void process(Packet in) throws FormatException {
        this.sent.clearUpTo(in.getAck());
        if (!in.isNoOp() && !in.isSpecial()) {
            this.received.offer(in);
            // an ack is due even for a duplicate, whose first ack may have been lost
            this.pendingAck = true;
            this.received.clearUpTo(this.received.lastInOrderId());
        }
    }

    /** The oldest unacknowledged packet once it has waited idleMs, else null. */
    public final Packet peekIfIdle(int idleMs) {
        return this.sent.peekIfIdle(idleMs);
    }

    /** There is room for another packet in the send window. */
    public final boolean isReady() {
        return !this.sent.isFull();
    }

    /** The send window packet that was sent longest ago, or null. */
    public final Packet peek() {
        return this.sent.pollOldest();
    }

    public final boolean hasPendingAck() {
        return this.pendingAck;
    }

    /** The id of the last packet received in order, to be acknowledged. */
    public final byte takeAck() {
        this.pendingAck = false;
        return this.received.lastInOrderId();
    }

    /** Keeps a data packet being sent until it is acknowledged. */
    public final void enqueue(Packet out) {
        if (!out.isNoOp() && !out.isSpecial()) {
            this.sent.offer(out);
        }
    }
}
