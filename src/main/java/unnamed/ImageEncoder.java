package unnamed;

/**
 * Packet factory of the datagram transport.
 */
public interface ImageEncoder {
    /** A keep-alive packet without data. */
    Packet createPacket(short clientId);

    /** A data packet with a copy of len bytes of buf from off. */
    Packet encode(byte[] buf, int off, int len, short clientId, byte packetId, byte flags);

    /** The largest payload of one packet. */
    int getMaxDataLength();
}
