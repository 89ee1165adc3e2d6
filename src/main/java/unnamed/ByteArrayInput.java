/*
 * Packet filled by parsing the given byte array at construction; a FormatException propagates to
 * the caller.
 */
package unnamed;

public class ByteArrayInput extends Packet
{
    public ByteArrayInput(final byte[] array) throws FormatException {
        super();
        this.parse(array);
    }
}
