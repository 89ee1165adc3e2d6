package unnamed;

/**
 * One slice of a request for the datagram transport, with the flags its last packet carries; also
 * holds the phone number cleaner.
 */
public final class Payload {
    public byte[] data;
    /** The last packet ends an assembly. */
    public boolean endsAssembly;
    /** The data is compressed. */
    public boolean compressed;
    /** The last packet ends the writing side. */
    public boolean endsWriting;

    public Payload(byte[] data, boolean endsAssembly, boolean compressed, boolean endsWriting) {
        this.data = data;
        this.endsAssembly = endsAssembly;
        this.compressed = compressed;
        this.endsWriting = endsWriting;
    }

    /**
     * Keeps the digits and a leading '+': " +39 (333) 12-34" gives "+393331234".
     */
    public static String keepDigits(String number) {
        if (number == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                buf.append(c);
            } else if (c == '+' && buf.length() == 0) {
                buf.append(c);
            }
        }
        return buf.toString();
    }
}
