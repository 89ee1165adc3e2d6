package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A recipient that messages were sent to (store LR): its number, the phone-book name, what the
 * service answered about it (enabled, count), and how many messages went to it through each
 * account (AccountUsage). The id is the RMS record id, set before the record is first saved.
 */
public final class Contact2 extends Request implements StateHolder {
    /** Name shown for a recipient that is not stored. */
    public static String defaultName = "";

    public int id = -1;
    public String number = "";
    public String name = "";
    public boolean enabled = false;
    public boolean confirmed = false;
    public int count = 0;
    public int rule = -1;
    public int kind = 1;
    public String status = null;
    private Vector usages = new Vector();

    public Contact2() {
    }

    public Contact2(String number) {
        this.number = number;
    }

    public final void readFrom(DataInputStream in) {
        try {
            this.id = in.readInt();
            this.number = in.readUTF();
            this.name = in.readUTF();
            this.enabled = in.readBoolean();
            this.confirmed = in.readBoolean();
            this.count = in.readInt();
            this.rule = in.readInt();
            this.kind = in.readInt();
            String text = in.readUTF();
            this.status = text.length() == 0 ? null : text;
            int size = in.readInt();
            this.usages = new Vector(size);
            for (int i = 0; i < size; ++i) {
                AccountUsage usage = new AccountUsage(this);
                usage.readFrom(in);
                this.usages.addElement(usage);
            }
        } catch (IOException e) {
        }
    }

    public final void writeTo(DataOutputStream out) {
        try {
            out.writeInt(this.id);
            out.writeUTF(this.number == null ? "" : this.number);
            out.writeUTF(this.name == null ? "" : this.name);
            out.writeBoolean(this.enabled);
            out.writeBoolean(this.confirmed);
            out.writeInt(this.count);
            out.writeInt(this.rule);
            out.writeInt(this.kind);
            out.writeUTF(this.status == null ? "" : this.status);
            int size = this.usages == null ? 0 : this.usages.size();
            out.writeInt(size);
            for (int i = 0; i < size; ++i) {
                ((AccountUsage) this.usages.elementAt(i)).writeTo(out);
            }
        } catch (IOException e) {
        }
    }

    public final int getId() {
        return this.id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final StateHolder copy() {
        return new Contact2();
    }

    /**
     * Puts the fields in their stored form: no null texts, the number trimmed.
     */
    public final void normalize() {
        this.number = Utils.orDefault(Utils.normalize(this.number), "");
        this.name = Utils.orDefault(Utils.normalize(this.name), "");
        if (this.usages == null) {
            this.usages = new Vector();
        }
    }

    /** The key the recipient is found by: its number. */
    public final String getName() {
        return this.number;
    }

    public final String getNumber() {
        return this.number;
    }

    /** The phone-book name, or the number when there is none. */
    public final String getDisplayName() {
        return Utils.isEmpty(this.name) ? this.number : this.name;
    }

    public final int getCount() {
        return this.count;
    }

    /** 1 when the service reports the recipient enabled, as Ralbezo.countUnread counts them. */
    public final int getUnreadCount() {
        return this.enabled ? 1 : 0;
    }

    /** Messages sent to this recipient over all accounts; the most used come first in lists. */
    public final int getPriority() {
        int total = 0;
        for (int i = 0; i < this.usages.size(); ++i) {
            total += ((AccountUsage) this.usages.elementAt(i)).smsSent;
        }
        return total;
    }

    /** Counts one more message sent to this recipient through the account (delivery) id. */
    public final void countMessage(int accountId) {
        for (int i = 0; i < this.usages.size(); ++i) {
            AccountUsage usage = (AccountUsage) this.usages.elementAt(i);
            if (usage.accountId == accountId) {
                usage.smsSent++;
                return;
            }
        }
        this.usages.addElement(new AccountUsage(this, accountId, 1));
    }

    /** Moves the account ids to their new ids; accounts that no longer exist are dropped. */
    public final void remapIds(int[] oldIds, int[] newIds) {
        for (int i = this.usages.size() - 1; i >= 0; --i) {
            AccountUsage usage = (AccountUsage) this.usages.elementAt(i);
            usage.accountId = Dispatcher.mapId(oldIds, newIds, usage.accountId);
            if (usage.accountId == -1) {
                this.usages.removeElementAt(i);
            }
        }
    }

    public final Hashtable toHashtable() {
        Hashtable table = new Hashtable(2);
        table.put("n", this.number == null ? "" : this.number);
        table.put("m", this.name == null ? "" : this.name);
        return table;
    }

    /** The text shown for a recipient: its label, or the number when the label is empty. */
    public static String formatNumber(String label, String number, boolean withNumber, boolean compact) {
        return Utils.isEmpty(label) ? number : label;
    }

    /** The name shown above a recipient field; never null. */
    public static String formatName(String name, int kind, boolean compact, boolean multiple) {
        return name == null ? "" : name;
    }

    /** The category of a recipient kind; an unknown recipient (-1) has category 0. */
    public static int typeOf(int kind) {
        return kind < 0 ? 0 : kind;
    }
}
