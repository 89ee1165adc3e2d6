package unnamed;

/**
 * Base64 (RFC 4648 alphabet, with '=' padding) for the picture payloads of the requests and
 * replies.
 */
public final class Base64Codec {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static byte[] encode(byte[] data) {
        int len = data.length;
        byte[] out = new byte[(len + 2) / 3 * 4];
        int o = 0;
        for (int i = 0; i < len; i += 3) {
            int b0 = data[i] & 0xff;
            int b1 = i + 1 < len ? data[i + 1] & 0xff : 0;
            int b2 = i + 2 < len ? data[i + 2] & 0xff : 0;
            out[o++] = (byte) ALPHABET.charAt(b0 >> 2);
            out[o++] = (byte) ALPHABET.charAt(((b0 & 3) << 4) | (b1 >> 4));
            out[o++] = i + 1 < len ? (byte) ALPHABET.charAt(((b1 & 15) << 2) | (b2 >> 6)) : (byte) '=';
            out[o++] = i + 2 < len ? (byte) ALPHABET.charAt(b2 & 63) : (byte) '=';
        }
        return out;
    }

    /** Characters outside the alphabet (line breaks, padding) are skipped. */
    public static byte[] decode(String s) {
        byte[] buf = new byte[s.length() * 3 / 4 + 3];
        int n = 0;
        int bits = 0;
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=') {
                break;
            }
            int v = ALPHABET.indexOf(c);
            if (v == -1) {
                continue;
            }
            bits = (bits << 6) | v;
            count += 6;
            if (count >= 8) {
                count -= 8;
                buf[n++] = (byte) (bits >> count);
                bits &= (1 << count) - 1;
            }
        }
        byte[] out = new byte[n];
        System.arraycopy(buf, 0, out, 0, n);
        return out;
    }
}
