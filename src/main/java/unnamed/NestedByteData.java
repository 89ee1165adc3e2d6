/*
 * Pairs another CipherParameters object with its own copy of a byte array; getInner returns the
 * wrapped object as given, and getBytes returns the held copy itself.
 */
package unnamed;

public final class NestedByteData implements CipherParameters {
    private byte[] bytes;
    private CipherParameters innerData;

    public NestedByteData(CipherParameters inner, byte[] directBytes) {
        this(inner, directBytes, 0, directBytes.length);
    }

    private NestedByteData(CipherParameters inner, byte[] directBytes, int offset, int length) {
        bytes = new byte[length];
        innerData = inner;
        System.arraycopy(directBytes, 0, bytes, 0, length);
    }

    public final byte[] getBytes() {
        return bytes;
    }

    public final CipherParameters getInner() {
        return innerData;
    }
}
