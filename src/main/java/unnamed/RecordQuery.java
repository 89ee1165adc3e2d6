/*
 * Acts as both filter and comparator for a record-store enumeration over serialized SmsMessage
 * records, deserializing the bytes into a fresh SmsMessage on every call. As a filter it matches
 * either one record id or one level, and can drop records whose ready flag is false. As a
 * comparator it orders records by ascending folderId.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

public final class RecordQuery
    implements RecordComparator, RecordFilter {
    private boolean includeInactive = true;
    /**
     * Sentinel recordId meaning no id filter. The type constructor sets it so that matches moves
     * on to the level test.
     */
    private static int wildcard = -100;

    private int recordId;
    private byte type;
    
    public RecordQuery() {
    }
    
    public RecordQuery(int recordId) {
        this.recordId = recordId;
        this.type = 0;
        // by default a message can always be retrieved, no matter active state
        this.includeInactive = true;
    }

    public RecordQuery(byte type, boolean includeInactive) {
        this.recordId = wildcard;
        this.type = type;
        this.includeInactive = includeInactive;
    }
    

    /**
     * With the no-argument constructor recordId stays 0, not the wildcard, so only a record whose
     * id is 0 matches.
     */
    public boolean matches(byte[] data) {
        DataInputStream inputStream;
        ByteArrayInputStream inputArrayStream;
        SmsMessage record = new SmsMessage();
        inputArrayStream = new ByteArrayInputStream(data);
        inputStream = new DataInputStream(inputArrayStream);
        record.readFrom(inputStream);
        // checking active
        if (!includeInactive && !record.ready) {
            return false;
        }
        if (recordId != wildcard) {
            if (record.id == recordId) {
                return true;
            }
            return false;
        }
        // type 0 accepts every record that passed the ready check, type 99 also accepts any level,
        // and any other type must equal record.level.
        if (type == 0) {
            return true;
        }
        if (type != 99 && record.level != type) {
            return false;
        }
        return true;
    }

    public int compare(byte[] data1, byte[] data2) {
        DataInputStream inputStream1;
        DataInputStream inputStream2;
        ByteArrayInputStream inputArrayStream1;
        ByteArrayInputStream inputArrayStream2;
        SmsMessage record1;
        SmsMessage record2;
        inputArrayStream1 = new ByteArrayInputStream(data1);
        inputArrayStream2 = new ByteArrayInputStream(data2);
        inputStream1 = new DataInputStream(inputArrayStream1);
        inputStream2 = new DataInputStream(inputArrayStream2);
        record1 = new SmsMessage();
        record2 = new SmsMessage();
        record1.readFrom(inputStream1);
        record2.readFrom(inputStream2);
        // Equal folderIds are EQUIVALENT, so records within one folder keep no defined order.
        if (record1.folderId == record2.folderId) {
            return RecordComparator.EQUIVALENT;
        }
        if (record1.folderId < record2.folderId) {
            return RecordComparator.PRECEDES;
        }
        return RecordComparator.FOLLOWS;
    }
}
