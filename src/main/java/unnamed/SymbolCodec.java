package unnamed;

/**
 * Text codec over an alphabet of symbols; gives how many bytes fit in a number of its symbols.
 */
final class SymbolCodec {
    private byte[] alphabet;
    /** log2 of the alphabet size, 16 fraction bits. */
    private int bitsPerSymbol;

    SymbolCodec(String alphabet) {
        this(alphabet.getBytes());
    }

    SymbolCodec(byte[] alphabet) {
        this.alphabet = alphabet;
        this.bitsPerSymbol = SymbolCodec.log2(alphabet.length);
    }

    /**
     * The bytes that n symbols carry, floor(n * log2(size) / 8): 231 symbols of 63 carry 172.
     */
    final int bytesCarried(int n) {
        return (int) (((long) n * this.bitsPerSymbol) >> 19);
    }

    /** log2(x) for x >= 1 in fixed point with 16 fraction bits. */
    private static int log2(int x) {
        int whole = 0;
        while ((x >> (whole + 1)) != 0) {
            whole++;
        }
        // z is x / 2^whole in [1, 2), with 16 fraction bits
        long z = ((long) x << 16) >> whole;
        int result = whole << 16;
        for (int bit = 15; bit >= 0; bit--) {
            z = (z * z) >> 16;
            if (z >= (2L << 16)) {
                z >>= 1;
                result |= 1 << bit;
            }
        }
        return result;
    }
}
