package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

/**
 * Filter and comparator for the stored services (SmsEntry): it matches one type, or every service
 * of one mode (99 for all), optionally only those in state 1, and orders services by code, their
 * place in the list.
 */
public final class RecordFilterSorter implements RecordFilter, RecordComparator {
    private static final int ANY_TYPE = -100;

    private int type = ANY_TYPE;
    private byte mode;
    private boolean activeOnly;

    public RecordFilterSorter() {
    }

    public RecordFilterSorter(int type) {
        this.type = type;
    }

    public RecordFilterSorter(byte mode, boolean activeOnly) {
        this.mode = mode;
        this.activeOnly = activeOnly;
    }

    private static SmsEntry read(byte[] data) {
        SmsEntry entry = new SmsEntry();
        entry.readFrom(new DataInputStream(new ByteArrayInputStream(data)));
        return entry;
    }

    public final boolean matches(byte[] data) {
        SmsEntry entry = read(data);
        if (this.type != ANY_TYPE) {
            return entry.type == this.type;
        }
        if (this.activeOnly && entry.state != 1) {
            return false;
        }
        return this.mode == 99 || entry.mode == this.mode;
    }

    public final int compare(byte[] data1, byte[] data2) {
        int code1 = read(data1).code;
        int code2 = read(data2).code;
        if (code1 == code2) {
            return RecordComparator.EQUIVALENT;
        }
        return code1 < code2 ? RecordComparator.PRECEDES : RecordComparator.FOLLOWS;
    }
}
