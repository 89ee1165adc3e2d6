package unnamed;

class Range {
    public Packet target;
    public long startTime;
    public long endTime;

    /**
     * Takes no value from the queue. The fields are set by the caller.
     */
    private Range(PacketQueue packetQueue, byte by) {
    }

    Range(PacketQueue packetQueue) {
        this(packetQueue, (byte)0);
    }
}
