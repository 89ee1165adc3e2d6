package unnamed;

/**
 * Tells the server that the client closes the session: a special packet whose first data byte is
 * 1, the same code as the server's finish.
 */
public class ConnectionClosedClientPacket extends EmptyPacket {
    public ConnectionClosedClientPacket(short clientId) {
        super(clientId, (byte) 0, (byte) 0, (byte) 0, (byte) 0, new byte[] {1});
    }
}
