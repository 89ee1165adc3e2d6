package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

/**
 * Filter and comparator for the RecordBase stores: it matches the record with one key, and orders
 * records by key, newest (largest) first.
 */
public final class RecordKeyFilter implements RecordFilter, RecordComparator {
    private RecordBase prototype;
    private long key;

    public RecordKeyFilter(RecordBase prototype) {
        this.prototype = prototype;
    }

    public RecordKeyFilter(RecordBase prototype, long key) {
        this.prototype = prototype;
        this.key = key;
    }

    private long keyOf(byte[] data) {
        RecordBase record = this.prototype.newInstance();
        record.readFrom(new DataInputStream(new ByteArrayInputStream(data)));
        return record.id;
    }

    public final boolean matches(byte[] data) {
        return keyOf(data) == this.key;
    }

    public final int compare(byte[] data1, byte[] data2) {
        long key1 = keyOf(data1);
        long key2 = keyOf(data2);
        if (key1 == key2) {
            return RecordComparator.EQUIVALENT;
        }
        return key1 > key2 ? RecordComparator.PRECEDES : RecordComparator.FOLLOWS;
    }
}
