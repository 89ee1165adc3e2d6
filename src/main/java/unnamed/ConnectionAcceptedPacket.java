package unnamed;

/**
 * The server's answer to the handshake: a special packet whose first data byte is 0; its client id
 * is the session id.
 */
public class ConnectionAcceptedPacket extends ByteBlock {
    public ConnectionAcceptedPacket(byte[] raw) throws FormatException {
        super(raw);
    }
}
