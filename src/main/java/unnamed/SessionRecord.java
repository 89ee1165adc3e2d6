/*
 * Session data (timestamp, user, password, account id) that is written to and read from data
 * streams in one fixed field order and turned into a small parameter table. Both stream methods
 * swallow IOException, so a truncated stream silently leaves the later fields at their previous
 * values.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class SessionRecord extends Request implements StateHolder
{
    public long timestamp;
    public String user;
    public String password;
    public int accountId;
    
    public SessionRecord() {
        super();
        this.timestamp = 0L;
        this.user = "";
        this.password = "";
        this.accountId = -1;
    }
    
    /**
     * The order must match writeTo: a long, two UTF strings, then an int.
     */
    public final void readFrom(final DataInputStream dataInputStream) {
        try {
            this.timestamp = dataInputStream.readLong();
            this.user = dataInputStream.readUTF();
            this.password = dataInputStream.readUTF();
            this.accountId = dataInputStream.readInt();
        }
        catch (IOException ex) {}
    }
    
    public final int getId() {
        return 0;
    }
    
    public final void writeTo(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeLong(this.timestamp);
            dataOutputStream.writeUTF(this.user);
            dataOutputStream.writeUTF(this.password);
            dataOutputStream.writeInt(this.accountId);
        }
        catch (IOException ex) {}
    }
    
    public final void setId(final int n) {
    }
    
    /**
     * Puts the user under "u" when it is not empty, otherwise the password under "p", and never
     * both. The account id goes under "r" as decimal text, so the default -1 becomes "-1".
     */
    public final Hashtable toHashtable() {
        final Hashtable hashtable = new Hashtable(2);
        if (!Utils.isEmpty(this.user)) {
            hashtable.put("u", this.user);
        }
        else {
            hashtable.put("p", this.password);
        }
        hashtable.put("r", new StringBuffer().append("").append(this.accountId).toString());
        return hashtable;
    }
    
    /**
     * Returns a fresh record with default fields, not a copy of this one.
     */
    public final StateHolder copy() {
        return new SessionRecord();
    }
}
