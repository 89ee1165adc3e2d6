/*
 * A stored send job that adds recipients, a code and send flags to the base record and is
 * serialized into its own store. ListController opens these records in a send editor and builds
 * new ones in openSendForm.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordFilter;

public final class MultiRecord
    extends RecordBase {

    public String[] recipients;
    public int code;
    public boolean notify = false;
    public boolean confirm = true;
    public boolean urgent = false;
    public boolean locked = false;

    public MultiRecord() {
	// Both constructors start the record with id -1.
	this.id = -1;
    }

    public MultiRecord(String[] recipients, String description, boolean notify, boolean confirm) {
	this.id = -1;
	this.recipients = recipients;
	this.body = description;
	this.notify = notify;
	this.confirm = confirm;
    }

    public String getStoreName() {
	return Dispatcher.DR;
    }

    /**
     * Reads in the order writeTo writes: code, notify, recipients, confirm. IOException and
     * AppException are swallowed, leaving any later fields unchanged.
     */
    public void readFrom(DataInputStream datainputstream) {
        super.readFrom(datainputstream);
        try {
	    code = datainputstream.readInt();
	    notify = datainputstream.readBoolean();
	    recipients = (String[])SessionTask.readValue(datainputstream);
	    confirm = datainputstream.readBoolean();
        } catch(IOException ex) {
        } catch (AppException ex) {
        }
    }

    /**
     * urgent and locked are not written, so a record read back from the store always has their
     * default values.
     */
    public void writeTo(DataOutputStream dataoutputstream) {
	super.writeTo(dataoutputstream);
        try {
	    dataoutputstream.writeInt(code);
	    dataoutputstream.writeBoolean(notify);
	    SessionTask.writeValue(dataoutputstream, recipients);
	    dataoutputstream.writeBoolean(confirm);
        } catch(IOException ex) {
        } catch (AppException ex) {
        }
    }

    public RecordFilter getFilter() {
	return new RecordKeyFilter(this, id);
    }

    public RecordBase newInstance() {
        return new MultiRecord();
    }
    
    /**
     * Labels rows like ListRecord: numbering from 1, text 7006 for an empty body, and " ..." once
     * the body reaches defaultLimit.
     */
    public String getLabel(int idx) {
	String val = Utils.isEmpty(body)? LangStrings.getString(7006) : body;
	int size = val.length();
	return new StringBuffer().append((idx+1)).append(" - ").append((size < defaultLimit)? val : val.substring(0, defaultLimit) + " ...").toString();
    }

    public Image getIcon() {
	return null;
    }

    public StateHolder copy() {
	return new MultiRecord();
    }
}
