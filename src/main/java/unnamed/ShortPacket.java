package unnamed;

/**
 * An outgoing packet built from its fields.
 */
public class ShortPacket extends Packet {
    public ShortPacket(short clientId, byte packetId, byte flags, byte reserved, byte ack, byte checksum, byte[] data) {
        super(clientId, packetId, flags, reserved, ack, checksum, data);
    }
}
