package unnamed;

/**
 * SHA-256 over BlockDigest's word buffer, the second hash that CryptoRandom sets up: the same
 * members as Sha1Digest, with a 32-byte result.
 */
public final class TimerEntropy extends BlockDigest {
    private static final int[] K = {
        0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
        0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
        0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
        0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
        0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
        0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
        0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
        0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};
    private final int[] h = new int[8];
    private final int[] x = new int[64];
    private int xOff;

    public TimerEntropy() {
        reset();
    }

    public final int getDigestSize() {
        return 32;
    }

    public final int readBytes(byte[] out, int off) {
        finish();
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 4; ++j) {
                out[off + 4 * i + j] = (byte) (h[i] >>> (24 - 8 * j));
            }
        }
        reset();
        return 32;
    }

    public final void reset() {
        super.reset();
        h[0] = 0x6a09e667;
        h[1] = 0xbb67ae85;
        h[2] = 0x3c6ef372;
        h[3] = 0xa54ff53a;
        h[4] = 0x510e527f;
        h[5] = 0x9b05688c;
        h[6] = 0x1f83d9ab;
        h[7] = 0x5be0cd19;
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

    private static int rotr(int v, int n) {
        return v >>> n | v << (32 - n);
    }

    protected final void transform() {
        for (int i = 16; i < 64; ++i) {
            int s0 = rotr(x[i - 15], 7) ^ rotr(x[i - 15], 18) ^ (x[i - 15] >>> 3);
            int s1 = rotr(x[i - 2], 17) ^ rotr(x[i - 2], 19) ^ (x[i - 2] >>> 10);
            x[i] = x[i - 16] + s0 + x[i - 7] + s1;
        }
        int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4], f = h[5], g = h[6], k = h[7];
        for (int i = 0; i < 64; ++i) {
            int t1 = k + (rotr(e, 6) ^ rotr(e, 11) ^ rotr(e, 25)) + (e & f ^ ~e & g) + K[i] + x[i];
            int t2 = (rotr(a, 2) ^ rotr(a, 13) ^ rotr(a, 22)) + (a & b ^ a & c ^ b & c);
            k = g;
            g = f;
            f = e;
            e = d + t1;
            d = c;
            c = b;
            b = a;
            a = t1 + t2;
        }
        h[0] += a;
        h[1] += b;
        h[2] += c;
        h[3] += d;
        h[4] += e;
        h[5] += f;
        h[6] += g;
        h[7] += k;
        xOff = 0;
        for (int i = 0; i < 16; ++i) {
            x[i] = 0;
        }
    }
}
