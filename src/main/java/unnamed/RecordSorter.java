package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

/**
 * Filter and comparator for the template store: it matches the template with one id, and orders
 * templates by id, which is their position in the list.
 */
public final class RecordSorter implements RecordFilter, RecordComparator {
    private int templateId;

    public RecordSorter() {
    }

    public RecordSorter(int templateId) {
        this.templateId = templateId;
    }

    private static int idOf(byte[] data) {
        IndexedName template = new IndexedName();
        template.readFrom(new DataInputStream(new ByteArrayInputStream(data)));
        return template.getId();
    }

    public final boolean matches(byte[] data) {
        return idOf(data) == this.templateId;
    }

    public final int compare(byte[] data1, byte[] data2) {
        int id1 = idOf(data1);
        int id2 = idOf(data2);
        if (id1 == id2) {
            return RecordComparator.EQUIVALENT;
        }
        return id1 < id2 ? RecordComparator.PRECEDES : RecordComparator.FOLLOWS;
    }
}
