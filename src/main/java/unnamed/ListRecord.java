/*
 * A stored list entry that adds a priority and two visibility flags to the base record, with its
 * own serialization and row label. Its store name and a key filter on its id locate it among
 * stored records.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordFilter;

public final class ListRecord
    extends RecordBase {

    public int priority;
    private boolean hidden = false;
    public boolean visible = true;

    public ListRecord() {
    }

    public ListRecord(long id, String name, String body, int priority, boolean hidden, boolean visible) {
        super(id, name, body);
        this.priority = priority;
        this.hidden = hidden;
        this.visible = visible;
    }
    
    /**
     * Reads after the base fields, in the order writeTo writes them. An IOException is swallowed
     * and leaves the remaining fields at their current values.
     */
    public void readFrom(DataInputStream datainputstream) {
        super.readFrom(datainputstream);
        try {
	    priority = datainputstream.readInt();
	    hidden = datainputstream.readBoolean();
	    visible = datainputstream.readBoolean();
        } catch(IOException ex) {}
    }

    /**
     * The order int, boolean, boolean must match readFrom, or data written earlier is read back
     * wrong.
     */
    public void writeTo(DataOutputStream dataoutputstream) {
        super.writeTo(dataoutputstream);
        try {
	    dataoutputstream.writeInt(priority);
	    dataoutputstream.writeBoolean(hidden);
	    dataoutputstream.writeBoolean(visible);
        } catch(IOException ex) {}
    }

    public int getId() {
	return 0;
    }

    public void setId(int i) {
    }

    public String getStoreName() {
	return Dispatcher.SM;
    }

    public RecordFilter getFilter() {
	return new RecordKeyFilter(this, id);
    }

    public String getRequestBody() {
	return null;
    }

    public Hashtable toHashtable() {
	return null;
    }

    public RecordBase newInstance() {
        return new ListRecord();
    }

    /**
     * Numbers rows from 1 and uses text 7006 for an empty body. A body not shorter than
     * defaultLimit is cut: with a limit of 10, index 0 and "Hello there world" give "1 - Hello
     * ther ...". A body exactly at the limit also gets " ...".
     */
    public String getLabel(int idx) {
	String val = Utils.isEmpty(body)? LangStrings.getString(7006) : body;
	int size = val.length();
	return new StringBuffer().append((idx+1)).append(" - ").append((size < defaultLimit)? val : (val.substring(0, defaultLimit) + " ...")).toString();
    }

    public Image getIcon() {
	return null;
    }

    public StateHolder copy() {
	return new ListRecord();
    }
}
