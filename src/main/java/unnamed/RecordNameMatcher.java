/*
 * Serves as an RMS record filter and comparator over serialized Contact2 records. matches decodes
 * a record and accepts it when its sanitized name equals the name given to the constructor, which
 * was normalized and then sanitized. compare decodes both records and orders them by priority,
 * highest first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

public final class RecordNameMatcher implements RecordComparator, RecordFilter {
    private String recordName;

    /**
     * Leaves recordName unset, so use this form only for sorting.
     */
    public RecordNameMatcher() {
    }

    public RecordNameMatcher(String name) {
        recordName = Utils.normalize(name);
        recordName = Utils.sanitize(recordName);
    }

    public final boolean matches(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(bais);
        Contact2 entry = new Contact2();
        entry.readFrom(input);

        String candidate = Utils.sanitize(entry.getName());
        if (recordName.equals(candidate))
            return true;
        return false;
    }

    public final int compare(byte[] dataA, byte[] dataB) {
        ByteArrayInputStream bais1 = new ByteArrayInputStream(dataA);
        DataInputStream dais1 = new DataInputStream(bais1);
        ByteArrayInputStream bais2 = new ByteArrayInputStream(dataB);
        DataInputStream dais2 = new DataInputStream(bais2);
        Contact2 first = new Contact2();
        Contact2 second = new Contact2();
        first.readFrom(dais1);
        second.readFrom(dais2);
        // A higher priority precedes: priorities 5 and 2 give PRECEDES, so an enumeration lists
        // records in descending priority.
        if (first.getPriority() == second.getPriority())
            return RecordComparator.EQUIVALENT;
        else if (first.getPriority() > second.getPriority())
            return RecordComparator.PRECEDES;
        return RecordComparator.FOLLOWS;
    }
}
