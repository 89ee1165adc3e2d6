package unnamed;

public interface ByteStream {
	void writeByte(byte byte0);

	void writeBytes(byte[] abyte0, int i, int j);

	int readBytes(byte[] abyte0, int i);

	int available();
}
