package unnamed;

/**
 * The handshake packet of the datagram transport: a special packet of 7 data bytes, the kind, the
 * two bytes a and b, then the nonce little-endian in bytes 3 to 6.
 */
public class InitPacket extends Packet {
    public InitPacket(int kind, int nonce, int a, int b, short clientId) {
        super(clientId, (byte) 0, (byte) 4, (byte) 0, (byte) 0, (byte) 0, InitPacket.buildData(kind, nonce, a, b));
    }

    private static byte[] buildData(int kind, int nonce, int a, int b) {
        byte[] data = new byte[7];
        data[0] = (byte) kind;
        data[1] = (byte) a;
        data[2] = (byte) b;
        Packet.writeInt32(data, 3, nonce);
        return data;
    }
}
