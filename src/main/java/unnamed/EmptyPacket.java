/*
 * A ShortPacket built from the given id and payload, with fixed header bytes 0, 6, 0, 0, 0.
 */
package unnamed;

public class EmptyPacket extends ShortPacket {
  public EmptyPacket(short id, byte b0, byte b1, byte b2, byte b3, byte[] payload) {
    super(id, (byte)0, (byte)6, (byte)0, (byte)0, (byte)0, payload);
  }
}
