package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

/**
 * Filter and comparator for the address book (KeyValueRecord: name and number). The filter
 * matches a name and/or a number (a null one is not checked; numbers match whatever their
 * spacing); the comparator orders contacts by name, A to Z, or Z to A when reversed.
 */
public final class MessageRecordFilter implements RecordFilter, RecordComparator {
    private String name;
    private String number;
    private boolean reversed;

    public MessageRecordFilter(boolean reversed) {
        this.reversed = reversed;
    }

    public MessageRecordFilter(String name, String number) {
        this.name = name;
        this.number = Utils.sanitize(number);
    }

    private static KeyValueRecord read(byte[] data) {
        KeyValueRecord record = new KeyValueRecord();
        record.readFrom(new DataInputStream(new ByteArrayInputStream(data)));
        return record;
    }

    public final boolean matches(byte[] data) {
        KeyValueRecord record = read(data);
        if (this.name != null && !this.name.equals(record.name)) {
            return false;
        }
        if (this.number != null && !this.number.equals(Utils.sanitize(record.value))) {
            return false;
        }
        return true;
    }

    public final int compare(byte[] data1, byte[] data2) {
        int order = read(data1).name.toLowerCase().compareTo(read(data2).name.toLowerCase());
        if (this.reversed) {
            order = -order;
        }
        if (order == 0) {
            return RecordComparator.EQUIVALENT;
        }
        return order < 0 ? RecordComparator.PRECEDES : RecordComparator.FOLLOWS;
    }
}
