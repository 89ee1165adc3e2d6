/*
 * Callback that receives a byte array through onBytes.
 */
package unnamed;

public interface ByteCallback
{
    void onBytes(final byte[] data);
}
