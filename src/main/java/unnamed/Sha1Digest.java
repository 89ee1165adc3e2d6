package unnamed;

/**
 * SHA-1 over BlockDigest's word buffer: processBlock takes one big-endian word, transform runs
 * the compression once sixteen words are in, readBytes finishes and writes the 20-byte hash.
 */
public final class Sha1Digest extends BlockDigest {
    private final int[] h = new int[5];
    private final int[] x = new int[80];
    private int xOff;

    public Sha1Digest() {
        reset();
    }

    public final int getDigestSize() {
        return 20;
    }

    public final int readBytes(byte[] out, int off) {
        finish();
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 4; ++j) {
                out[off + 4 * i + j] = (byte) (h[i] >>> (24 - 8 * j));
            }
        }
        reset();
        return 20;
    }

    public final void reset() {
        super.reset();
        h[0] = 0x67452301;
        h[1] = 0xefcdab89;
        h[2] = 0x98badcfe;
        h[3] = 0x10325476;
        h[4] = 0xc3d2e1f0;
        xOff = 0;
        for (int i = 0; i < x.length; ++i) {
            x[i] = 0;
        }
    }

    protected final void processBlock(byte[] in, int off) {
        x[xOff++] = (in[off] & 0xff) << 24 | (in[off + 1] & 0xff) << 16 | (in[off + 2] & 0xff) << 8 | (in[off + 3] & 0xff);
        if (xOff == 16) {
            transform();
        }
    }

    protected final void processLength(long bitLength) {
        if (xOff > 14) {
            transform();
        }
        x[14] = (int) (bitLength >>> 32);
        x[15] = (int) bitLength;
    }

    protected final void transform() {
        for (int i = 16; i < 80; ++i) {
            int t = x[i - 3] ^ x[i - 8] ^ x[i - 14] ^ x[i - 16];
            x[i] = t << 1 | t >>> 31;
        }
        int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
        for (int i = 0; i < 80; ++i) {
            int f;
            if (i < 20) {
                f = (b & c | ~b & d) + 0x5a827999;
            } else if (i < 40) {
                f = (b ^ c ^ d) + 0x6ed9eba1;
            } else if (i < 60) {
                f = (b & c | b & d | c & d) + 0x8f1bbcdc;
            } else {
                f = (b ^ c ^ d) + 0xca62c1d6;
            }
            int t = (a << 5 | a >>> 27) + f + e + x[i];
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        h[0] += a;
        h[1] += b;
        h[2] += c;
        h[3] += d;
        h[4] += e;
        xOff = 0;
        for (int i = 0; i < 16; ++i) {
            x[i] = 0;
        }
    }
}
