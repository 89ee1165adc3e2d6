/*
 * Reorders incoming packets by their one-byte id in a fixed ring of slots. offer stores a packet
 * in the slot its id maps to, measured from the id after the last one cleared. clearUpTo then
 * releases the slots from head up to a given id in order, advancing lastId and head. In collect
 * mode, released packets gather until one marks an assembly end; the whole vector then goes to the
 * listener and is emptied. Slot timestamps let callers take the head packet after an idle time, or
 * the slot touched longest ago. End flags seen while clearing are kept as booleans.
 */
package unnamed;

import java.util.Vector;

public final class PacketQueue {
    /**
     * Ring of slots in which the slot at head always stands for id lastId + 1.
     */
    private Range[] slots;
    private int head;
    /**
     * Starts at 0, so the first packet expected is id 1.
     */
    private byte lastId;
    private boolean lastSeen;
    private boolean endReadSeen;
    private VectorConsumer listener;
    private Vector collected;

    public PacketQueue(int size, boolean collectMode) {
        this.slots = new Range[size];
        for (int i = 0; i < size; i++) {
            this.slots[i] = new Range(this);
        }

        if (collectMode) {
            this.collected = new Vector(size);
        }

        this.lastId = 0;
        this.head = 0;
        this.lastSeen = false;
        this.endReadSeen = false;
    }

    public final void setListener(VectorConsumer consumer) {
        this.listener = consumer;
    }

    public final boolean offer(Packet pkt) {
        int offset = this.slotFor(pkt.getPacketId());
        // Refuses ids beyond the window and ids already cleared, which map to offsets near 255:
        // with lastId 5, id 3 gives offset 253.
        if (offset >= this.slots.length) {
            return false;
        } else {
            int index = (this.head + offset) % this.slots.length;
            // An occupied slot keeps its packet, so a duplicate returns false. Both timestamps
            // start at the time the packet was stored.
            if (this.slots[index].target == null) {
                this.slots[index].target = pkt;
                long now = System.currentTimeMillis();
                this.slots[index].endTime = this.slots[index].startTime = now;
                return true;
            } else {
                return false;
            }
        }
    }

    public final String toString() {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < this.slots.length; i++) {
            buf.append(new StringBuffer()
                    .append("packets[")
                    .append(i)
                    .append("] = ")
                    .append(this.slots[i].target)
                    .append(System.getProperty("line.separator"))
                    .toString());
        }

        return buf.toString();
    }

    /**
     * Returns the id of the slot before the first empty one counted from head (lastId when head is
     * empty), i.e. the last id received in order, wrapping past 255 through the byte cast.
     */
    public final byte lastInOrderId() {
        byte result = this.lastId;
        int count = 0;
        int scan = this.head % this.slots.length;

        do {
            if (this.slots[scan].target == null) {
                // Example: lastId 10 with the head slot and the next one filled returns 12.
                return (byte) (result + count);
            }

            count++;
            scan = (this.head + count) % this.slots.length;
        } while (scan != this.head);

        // every slot is occupied
        count--;
        return (byte) (result + count);
    }

    /**
     * Returns the distance from the next expected id, modulo 256. With lastId 254 the base is 255,
     * so id 1 gives (-255 & 255) + 1 = 2, and ids 255, 0 and 1 map to offsets 0, 1 and 2.
     */
    private int slotFor(byte id) {
        int value = id & 255;
        int base = (this.lastId + 1) & 255;

        if (value >= base) {
            return value - base;
        } else {
            return (-base & 255) + value;
        }
    }

    /**
     * Returns false when the id lies outside the window or its slot is empty. Otherwise every slot
     * from head up to that id must hold consecutive ids, or a FormatException is thrown.
     */
    public final boolean clearUpTo(byte id) throws FormatException {
        int limit = this.slotFor(id);
        int tail = (this.head + limit) % this.slots.length;

        if (limit >= this.slots.length) {
            return false;
        } else if (this.slots[tail].target == null) {
            return false;
        } else {
            for (int i = 0; i <= limit; i++) {
                int idx = (this.head + i) % this.slots.length;
                Packet pkt = this.slots[idx].target;

                if (pkt == null) {
                    throw new FormatException("Packet clearing null");
                }

                // Compares against lastId + 1 after each update, which checks that the ids run
                // without gaps.
                if (pkt.getPacketId() != (byte) (this.lastId + 1)) {
                    throw new FormatException("Packet clearing id wrong");
                }

                if (this.collected != null) {
                    this.collected.addElement(pkt);

                    if (pkt.isAsmEnd()) {
                        if (this.listener != null) {
                            this.listener.onVectorReady(this.collected);
                        }
                        // The listener receives the same Vector, which is emptied as soon as
                        // onVectorReady returns, so anything kept from it must be copied.
                        this.collected.removeAllElements();
                    }
                }

                if (pkt.isEndRead()) {
                    this.endReadSeen = true;
                }

                if (pkt.isEndWrite()) {
                    this.lastSeen = true;
                }

                this.lastId = pkt.getPacketId();
                this.slots[idx].target = null;
            }

            // Moves head just past the cleared id's slot, so head again stands for lastId + 1.
            this.head = (tail + 1) % this.slots.length;
            return true;
        }
    }

    public final boolean isFull() {
        // The slot just before head is the farthest offset, so the queue counts as full once that
        // slot holds a packet.
        int last = (this.head + this.slots.length - 1) % this.slots.length;
        return this.slots[last].target != null;
    }

    /**
     * Checks only the head slot, which may be empty. Once more than idleMs have passed since it
     * was stored, it returns that slot's packet or null and stamps endTime, so pollOldest treats
     * the slot as just used.
     */
    public final Packet peekIfIdle(int idleMs) {
        long now = System.currentTimeMillis();
        Range slot = this.slots[this.head];

        if (now - slot.startTime > idleMs) {
            slot.endTime = now;
            return slot.target;
        } else {
            return null;
        }
    }

    /**
     * Picks the slot with the smallest endTime, taking the one nearest head on ties. Empty slots
     * count too, so the result can be null. The chosen slot's endTime is reset to now.
     */
    public final Packet pollOldest() {
        Range oldest = null;

        for (int i = 0; i < this.slots.length; i++) {
            int idx = (this.head + i) % this.slots.length;
            Range current = this.slots[idx];

            if (oldest == null) {
                oldest = current;
            } else if (current.endTime < oldest.endTime) {
                oldest = current;
            }
        }

        if (oldest != null) {
            oldest.endTime = System.currentTimeMillis();
            return oldest.target;
        } else {
            return null;
        }
    }

    public final boolean isLastSeen() {
        return this.lastSeen;
    }

    public final boolean isEndReadSeen() {
        return this.endReadSeen;
    }
}
