package unnamed;

/** A source of random bytes that can take more seed material. */
public interface ByteSink {
    void writeLong(long seed);

    void writeBytes(byte[] out);
}
