/*
 * Holds its own copy of a byte array as cipher parameters; getBytes hands out that copy itself,
 * not a fresh one.
 */
package unnamed;

public final class ByteArrayData implements CipherParameters {
    private byte[] bytes;

    public ByteArrayData(byte[] directBytes) {
        this(directBytes, 0, directBytes.length);
    }

    private ByteArrayData(byte[] source, int startIndex, int length) {
        bytes = new byte[length];
        System.arraycopy(source, 0, bytes, 0, length);
    }

    public final byte[] getBytes() {
        return bytes;
    }
}
