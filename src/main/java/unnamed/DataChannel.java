package unnamed;

/**
 * Contract for a channel that reports a state and a count, transforms bytes through process, which
 * may throw SimpleError, and receives a result callback.
 */
public interface DataChannel {
    public int getState();
    
    public int getCount();
    
    public byte[] process(byte[] array, int n, int n2) throws SimpleError;
    
    public void onResult(final boolean bl, final CipherParameters byteData);
}
