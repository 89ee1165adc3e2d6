package unnamed;

import java.util.Vector;

/**
 * Cuts data into packets of the factory's size and joins received packets back into bytes.
 */
public final class ChunkUtil {
    public ChunkUtil() {
    }

    /**
     * Packet i gets id firstPacketId + i. The flags go on the last packet only: endsAssembly sets
     * ASM_END, compressed LZMA and endsWriting END_WR.
     */
    public static Packet[] splitBytes(ImageEncoder factory, byte[] data, int len, short clientId, byte firstPacketId,
            boolean endsAssembly, boolean compressed, boolean endsWriting) {
        int size = factory.getMaxDataLength();
        int count = (len + size - 1) / size;
        if (count == 0) {
            count = 1;
        }
        byte lastFlags = 0;
        if (endsAssembly) {
            lastFlags |= 0x1;
        }
        if (compressed) {
            lastFlags |= 0x8;
        }
        if (endsWriting) {
            lastFlags |= 0x20;
        }
        Packet[] packets = new Packet[count];
        for (int i = 0; i < count; i++) {
            int off = i * size;
            int n = Math.min(size, len - off);
            packets[i] = factory.encode(data, off, n, clientId, (byte) (firstPacketId + i), i == count - 1 ? lastFlags : (byte) 0);
        }
        return packets;
    }

    /** Concatenates the data of the packets in order. */
    public static byte[] joinBytes(Vector packets) {
        int total = 0;
        for (int i = 0; i < packets.size(); i++) {
            total += ((Packet) packets.elementAt(i)).getData().length;
        }
        byte[] result = new byte[total];
        int off = 0;
        for (int i = 0; i < packets.size(); i++) {
            byte[] data = ((Packet) packets.elementAt(i)).getData();
            System.arraycopy(data, 0, result, off, data.length);
            off += data.length;
        }
        return result;
    }
}
