/*
 * Byte-array input type that adds nothing of its own; the constructor hands the array to
 * ByteArrayInput, which may throw FormatException.
 */
package unnamed;

public class ByteBlock extends ByteArrayInput {

    public ByteBlock(byte[] data) throws FormatException {
        super(data);
    }
}
