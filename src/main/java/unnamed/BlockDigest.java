/*
 * Base for block digests. Bytes collect in a 4-byte buffer, each full block goes to processBlock,
 * and a running byte count is kept. finish pads, passes the bit length to processLength and then
 * calls transform; subclasses supply these three hooks.
 */
package unnamed;

public abstract class BlockDigest implements ByteStream
{
    private byte[] blockBuffer;
    private int bufferPos;
    private long byteCount;
    
    protected BlockDigest() {
        super();
        this.blockBuffer = new byte[4];
        this.bufferPos = 0;
    }
    
    public final void writeByte(final byte b) {
        this.blockBuffer[this.bufferPos++] = b;
        if (this.bufferPos == this.blockBuffer.length) {
            this.processBlock(this.blockBuffer, 0);
            this.bufferPos = 0;
        }
        ++this.byteCount;
    }
    
    /**
     * Completes a partial buffer byte by byte, feeds whole blocks straight from the array, then
     * buffers the rest. The middle loop needs more than 4 bytes left, so an exact last block goes
     * through writeByte. Example: with 3 bytes buffered and 10 written, 1 byte fills the buffer, 8
     * go direct as two blocks and 1 is buffered.
     */
    public final void writeBytes(final byte[] array, int offset, int length) {
        while (this.bufferPos != 0 && length > 0) {
            this.writeByte(array[offset]);
            ++offset;
            --length;
        }
        while (length > this.blockBuffer.length) {
            this.processBlock(array, offset);
            offset += this.blockBuffer.length;
            length -= this.blockBuffer.length;
            this.byteCount += this.blockBuffer.length;
        }
        while (length > 0) {
            this.writeByte(array[offset]);
            ++offset;
            --length;
        }
    }
    
    public final void finish() {
        // The length is taken before padding, so the 0x80 byte and the zero bytes written next are
        // not counted in it.
        final long bitLength = this.byteCount << 3;
        this.writeByte((byte)(-128));
        while (this.bufferPos != 0) {
            this.writeByte((byte)0);
        }
        this.processLength(bitLength);
        this.transform();
    }
    
    public void reset() {
        this.byteCount = 0L;
        this.bufferPos = 0;
        for (int i = 0; i < this.blockBuffer.length; ++i) {
            this.blockBuffer[i] = 0;
        }
    }
    
    protected abstract void processBlock(final byte[] in, final int offset);
    
    protected abstract void transform();
    
    protected abstract void processLength(final long bitLength);
}
