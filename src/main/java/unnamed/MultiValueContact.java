package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A phone-book contact: a name and one or more numbers (number alone, or numbers when the phone
 * book gives several), the kind of number, and whether it is ticked in a pick list.
 */
public final class MultiValueContact extends Request {
    public String name = "";
    public String number = "";
    public String[] numbers;
    public int type;
    public boolean checked;

    public MultiValueContact() {
    }

    public static MultiValueContact fromEntry(KeyValueRecord entry) {
        MultiValueContact contact = new MultiValueContact();
        contact.name = entry.name;
        contact.number = entry.value;
        return contact;
    }

    public final String getFirstNumber() {
        if (this.numbers != null && this.numbers.length > 0) {
            return this.numbers[0];
        }
        return this.number;
    }

    public final String getDisplayName() {
        return Utils.isEmpty(this.name) ? getFirstNumber() : this.name;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Two contacts are the same when their first numbers match whatever their spacing.
     */
    public final boolean equals(Object other) {
        if (!(other instanceof MultiValueContact)) {
            return false;
        }
        String mine = Utils.sanitize(getFirstNumber());
        String theirs = Utils.sanitize(((MultiValueContact) other).getFirstNumber());
        return mine == null ? theirs == null : mine.equals(theirs);
    }

    public final int hashCode() {
        String key = Utils.sanitize(getFirstNumber());
        return key == null ? 0 : key.hashCode();
    }

    /**
     * With multiPart every number of a contact becomes an entry of its own; otherwise each contact
     * gives one entry with its first number.
     */
    public static MultiValueContact[] toArray(Vector contacts, boolean multiPart) {
        Vector out = new Vector();
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); ++i) {
                MultiValueContact contact = (MultiValueContact) contacts.elementAt(i);
                if (multiPart && contact.numbers != null && contact.numbers.length > 1) {
                    for (int j = 0; j < contact.numbers.length; ++j) {
                        MultiValueContact one = new MultiValueContact();
                        one.name = contact.name;
                        one.number = contact.numbers[j];
                        one.type = contact.type;
                        one.checked = contact.checked;
                        out.addElement(one);
                    }
                } else {
                    out.addElement(contact);
                }
            }
        }
        MultiValueContact[] result = new MultiValueContact[out.size()];
        out.copyInto(result);
        return result;
    }

    public final Hashtable toHashtable() {
        Hashtable table = new Hashtable(3);
        table.put("n", this.name == null ? "" : this.name);
        table.put("m", Utils.orDefault(getFirstNumber(), ""));
        table.put("t", String.valueOf(this.type));
        return table;
    }
}
