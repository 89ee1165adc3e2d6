package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The cipher that AdClient keeps its stored ad data under: the round trip and its length rules. */
public class XorCipherTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Test
    public void decryptGivesBackWhatEncryptTook() {
        XorCipher cipher = new XorCipher(KEY);
        byte[] sealed = cipher.encrypt("partner=1;exposures=12".getBytes());
        assertEquals(4, sealed.length % 8);
        assertEquals("partner=1;exposures=12", new String(cipher.decrypt(sealed)));
    }

    @Test
    public void refusesShortKeysAndDataThatIsNotWholeBlocks() {
        expectRefused(new Runnable() { public void run() { new XorCipher("short".getBytes()); } });
        expectRefused(new Runnable() { public void run() { new XorCipher(KEY).decrypt(new byte[8]); } });
        final byte[] sealed = new XorCipher(KEY).encrypt("abc".getBytes());
        sealed[0] = 127;
        expectRefused(new Runnable() { public void run() { new XorCipher(KEY).decrypt(sealed); } });
    }

    private static void expectRefused(Runnable r) {
        try {
            r.run();
            fail("accepted");
        } catch (RuntimeException expected) {
        }
    }
}
