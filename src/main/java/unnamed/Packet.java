/*
 * Represents a wire packet: a six-byte header (16-bit client id low byte first, then packet id,
 * ack, flags and checksum bytes) followed by a data payload. Subclasses fill the fields either
 * through the full constructor or by calling parse on received bytes, and toBytes writes the same
 * layout back. The checksum covers the header fields, the data length and the data.
 * isChecksumValid checks it, and updateChecksum must be called again after fields change. Symbol
 * tables built at class load size the payload capacity in maxDataLength.
 */
package unnamed;

import java.util.Vector;

public abstract class Packet {
    private short clientId;
    private byte packetId;
    private byte checksum;
    private byte ack;
    private byte flags;
    private byte[] data;
    private static SymbolCodec encodeTable;
    private static SymbolCodec decodeTable;

    /**
     * reserved is accepted but not stored, and the parameters take flags before ack while the wire
     * order puts ack first.
     */
    protected Packet(short clientId, byte packetId, byte flags, byte reserved, byte ack, byte checksum, byte[] data) {
        this();
        this.setFields(clientId, packetId, flags, ack, checksum, data);
    }

    protected Packet() {
    }

    /**
     * Throws FormatException for fewer than 6 bytes; exactly 6 bytes give an empty payload, and
     * bytes 6 onward are copied into a new array.
     */
    protected final void parse(byte[] data) throws FormatException {
        if (data.length < 6) {
            throw new FormatException("Packet too short");
        }
        short clientId = (short) Packet.readInt16(data, 0);
        byte packetId = data[2];
        byte ack = data[3];
        byte flags = data[4];
        byte checksum = data[5];
        byte[] packetData = new byte[data.length - 6];
        System.arraycopy(data, 6, packetData, 0, data.length - 6);
        this.setFields(clientId, packetId, flags, ack, checksum, packetData);
    }

    public final byte[] toBytes() {
        byte[] buffer = new byte[6 + this.data.length];
        Packet.writeInt16(buffer, 0, this.clientId);
        buffer[2] = this.packetId;
        buffer[3] = this.ack;
        buffer[4] = this.flags;
        buffer[5] = this.checksum;
        System.arraycopy(this.data, 0, buffer, 6, this.data.length);
        return buffer;
    }

    public final boolean isChecksumValid() {
        return this.checksum == Packet.computeChecksum(this.clientId, this.packetId, this.ack, this.flags, this.data);
    }

    public final void updateChecksum() {
        this.checksum = Packet.computeChecksum(this.clientId, this.packetId, this.ack, this.flags, this.data);
    }

    public final short getClientId() {
        return this.clientId;
    }

    public final byte getPacketId() {
        return this.packetId;
    }

    public final byte[] getData() {
        return this.data;
    }

    /**
     * Chosen so that the full sum plus the checksum is 0 modulo 256: a sum of 300 gives (byte)-300
     * = -44, and 300 - 44 = 256. Data bytes are added as signed values.
     */
    private static byte computeChecksum(short clientId, byte packetId, byte ack, byte flags, byte[] data) {
        int sum = clientId + packetId + flags + ack + data.length;
        for (int i = 0; i < data.length; ++i) {
            sum += data[i];
        }
        return (byte)(-sum);
    }

    private void setFields(short clientId, byte packetId, byte flags, byte ack, byte checksum, byte[] data) {
        this.clientId = clientId;
        this.packetId = packetId;
        this.flags = flags;
        this.ack = ack;
        this.checksum = checksum;
        this.data = data;
    }

    public final byte getAck() {
        return this.ack;
    }

    public final void setAck(byte ack) {
        this.ack = ack;
    }

    public final byte getFlags() {
        return this.flags;
    }

    public final void setFlags(byte flags) {
        this.flags = flags;
    }

    /**
     * Flag bits: 0x1 here, 0x2 for isNoOp, 0x4 for isSpecial, with 0x20 and 0x40 tested by
     * isEndWrite and isEndRead.
     */
    public final boolean isAsmEnd() {
        return 0 != (this.flags & 0x1);
    }

    public final boolean isNoOp() {
        return 0 != (this.flags & 0x2);
    }

    public final boolean isSpecial() {
        return 0 != (this.flags & 0x4);
    }

    public static final int readInt32(byte[] data, int offset) {
        return data[3] & 0xFF | (data[4] << 8) & 0xFF00 | (data[5] << 16) & 0xFF0000 | (data[6] << 24) & 0xFF000000;
    }

    public static final void writeInt32(byte[] buffer, int offset, int value) {
        buffer[3] = (byte)value;
        buffer[4] = (byte)(value >> 8);
        buffer[5] = (byte)(value >> 16);
        buffer[6] = (byte)(value >> 24);
    }

    /**
     * Reads the low byte first; masking stops a negative low byte from sign-extending, so bytes
     * 0x34, 0x12 give 0x1234.
     */
    public static final int readInt16(byte[] buffer, int offset) {
        return buffer[offset] & 0xFF | (buffer[offset + 1] << 8) & 0xFF00;
    }

    /**
     * Writes the low byte first, matching readInt16; bits above 16 are dropped.
     */
    public static final void writeInt16(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte)value;
        buffer[offset + 1] = (byte)(value >> 8);
    }

    public String toString() {
        String flagText = (this.isAsmEnd() ? " ASM_END" : "") + (this.isNoOp() ? " NO_OP" : "");
        flagText += this.isSpecial() ? " SPCL" : "" + ((this.flags & 0x8) != 0 ? " LZMA" : "") + (this.isEndWrite() ? " END_WR" : "") + (this.isEndRead() ? " END_RD" : "");
        return "Packet[ClientID:" + (this.clientId & 0xFFFF) + " PacketID:" + (this.packetId & 0xFF) + " Flags:" + flagText + " Data:" + this.data.length + "bytes ack:" + (this.ack & 0xFF) + " checksum:" + (this.isChecksumValid() ? "ok" : "bad") + "]";
    }

    /**
     * Subtracts twice the recipients length plus 2, then 2 more, then one per 63 plus one, halves
     * the rest and converts it per payload type; unknown types return -1. Example: 3 characters
     * give 466, 464, 456, 228, and type 0 returns 114.
     */
    public static int maxDataLength(String recipients, int mode, int payloadType) {
        int maxLength = 476 - (recipients.length() + 2 << 1);
        maxLength -= 2;
        maxLength -= maxLength / 63 + 1;
        int encoded = maxLength / 2;
        switch (payloadType) {
            case 0: {
                return encoded / 2;
            }
            case 1: {
                return Packet.encodeTable.bytesCarried(encoded);
            }
            case 2: {
                return Packet.decodeTable.bytesCarried(encoded);
            }
        }
        return -1;
    }

    static {
        // decodeTable gets the values 33 to 125 except 34, 40, 41, 59, 64 and 92, 87 bytes in all,
        // while encodeTable takes a fixed 63-character alphabet.
        int i;
        Vector v = new Vector();
        for (i = 0; i < 256; ++i) {
            if (i <= 31 || i >= 127) continue;
            switch (i) {
                case 0: 
                case 32: 
                case 34: 
                case 40: 
                case 41: 
                case 59: 
                case 64: 
                case 92: 
                case 126: {
                    continue;
                }
            }
            v.addElement(new Byte((byte)i));
        }
        byte[] bytes = new byte[v.size()];
        for (i = 0; i < bytes.length; ++i) {
            bytes[i] = ((Byte)v.elementAt(i)).byteValue();
        }
        Packet.encodeTable = new SymbolCodec("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-");
        Packet.decodeTable = new SymbolCodec(bytes);
    }

    public final boolean isEndWrite() {
        return (this.flags & 32) != 0;
    }

    public final boolean isEndRead() {
        return (this.flags & 64) != 0;
    }
}
