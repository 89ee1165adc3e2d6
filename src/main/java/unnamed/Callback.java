package unnamed;

/** A block cipher: set up, block size, one block processed, reset. */
public interface Callback {
    void onDone(boolean forEncryption, CipherParameters params);

    int getState();

    int compareBytes(byte[] in, int inOff, byte[] out, int outOff);

    void reset();
}
