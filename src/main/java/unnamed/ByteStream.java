/*
 * Byte sink fed one byte or a range at a time, whose result is written into a buffer at an offset.
 */
package unnamed;

public interface ByteStream {
	void writeByte(byte b);

	void writeBytes(byte[] in, int offset, int length);

	int readBytes(byte[] out, int offset);

	int getDigestSize();
}
