package unnamed;

/** A block cipher: set up, block size, one block processed, reset. */
public interface Callback {
    void init(boolean forEncryption, CipherParameters params);

    int getBlockSize();

    int processBlock(byte[] in, int inOff, byte[] out, int outOff);

    void reset();
}
