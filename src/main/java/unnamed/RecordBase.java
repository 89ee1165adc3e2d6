package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordFilter;

/**
 * A message kept in its own store (sent, received, reports): a long key, usually the time it was
 * made, a number or name and a text. Subclasses name their store, give the filter that finds the
 * record by key, and the label and icon of its row in a list.
 */
public abstract class RecordBase extends Request implements StateHolder {
    public long id;
    public String name = "";
    public String body = "";
    /** Longest text shown in a list row before it is cut. */
    protected int defaultLimit = 30;

    public RecordBase() {
    }

    public RecordBase(long id, String name, String body) {
        this.id = id;
        this.name = name;
        this.body = body;
    }

    /**
     * Reads the base fields in the order writeTo writes them; subclasses read theirs after.
     */
    public void readFrom(DataInputStream in) {
        try {
            this.id = in.readLong();
            this.name = in.readUTF();
            this.body = in.readUTF();
        } catch (IOException e) {
        }
    }

    public void writeTo(DataOutputStream out) {
        try {
            out.writeLong(this.id);
            out.writeUTF(this.name == null ? "" : this.name);
            out.writeUTF(this.body == null ? "" : this.body);
        } catch (IOException e) {
        }
    }

    /**
     * The key is the long id, so the int id of StateHolder is unused.
     */
    public int getId() {
        return 0;
    }

    public void setId(int id) {
    }

    public abstract String getStoreName();

    public abstract RecordFilter getFilter();

    public abstract RecordBase newInstance();

    public abstract String getLabel(int index);

    public abstract Image getIcon();
}
