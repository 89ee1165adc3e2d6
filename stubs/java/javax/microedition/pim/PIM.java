// Stand-in for JSR-75 PIM (javax.microedition.pim): the phone's contact book, held in memory for one run.
// Contacts come from addContact (tests) or from the system property pim.contacts at start,
// "Name|number,number;Name|number"; those the app commits are kept in the same book.
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static PIM instance;
    private final Vector contacts = new Vector();

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM();
            String start = System.getProperty("pim.contacts");
            if (start != null) {
                String[] people = start.split(";");
                for (int i = 0; i < people.length; i++) {
                    String[] parts = people[i].split("\\|");
                    if (parts.length == 2) {
                        addContact(parts[0], parts[1].split(","));
                    }
                }
            }
        }
        return instance;
    }

    /** Puts a contact in the book, as the phone's user would. */
    public static void addContact(String name, String[] numbers) {
        Entry entry = new Entry(getInstance());
        entry.addString(Contact.FORMATTED_NAME, PIMItem.ATTR_NONE, name);
        for (int i = 0; i < numbers.length; i++) {
            entry.addString(Contact.TEL, PIMItem.ATTR_NONE, numbers[i]);
        }
        getInstance().store(entry);
    }

    /** The contacts in the book, for tests to look at. */
    public static Vector getContacts() {
        return getInstance().contacts;
    }

    public PIMList openPIMList(int type, int mode) throws PIMException {
        if (type != CONTACT_LIST) {
            throw new PIMException("only the contact list is held");
        }
        return new Book(this, mode);
    }

    synchronized void store(Contact contact) {
        if (!contacts.contains(contact)) {
            contacts.addElement(contact);
        }
    }

    synchronized Vector snapshot() {
        Vector copy = new Vector();
        for (int i = 0; i < contacts.size(); i++) {
            copy.addElement(contacts.elementAt(i));
        }
        return copy;
    }
}

/** The contact list that openPIMList hands out. */
final class Book implements ContactList {
    private final PIM pim;
    private final int mode;
    private boolean open = true;

    Book(PIM pim, int mode) {
        this.pim = pim;
        this.mode = mode;
    }

    public Enumeration items() throws PIMException {
        check(PIM.READ_ONLY);
        return pim.snapshot().elements();
    }

    public boolean isSupportedField(int field) {
        return field == Contact.FORMATTED_NAME || field == Contact.NAME || field == Contact.TEL || field == Contact.NOTE;
    }

    public int stringArraySize(int field) {
        return 2;
    }

    public Contact createContact() {
        return new Entry(pim);
    }

    public void close() throws PIMException {
        if (!open) {
            throw new PIMException("list already closed");
        }
        open = false;
    }

    private void check(int need) throws PIMException {
        if (!open) {
            throw new PIMException("list closed");
        }
        if ((mode & need) == 0) {
            throw new SecurityException("list not opened for this");
        }
    }
}

/** One contact: its values by field. */
final class Entry implements Contact {
    private final PIM pim;
    private final Hashtable values = new Hashtable();

    Entry(PIM pim) {
        this.pim = pim;
    }

    private Vector of(int field) {
        Vector list = (Vector) values.get(new Integer(field));
        if (list == null) {
            list = new Vector();
            values.put(new Integer(field), list);
        }
        return list;
    }

    public int countValues(int field) {
        return of(field).size();
    }

    public String getString(int field, int index) {
        return (String) of(field).elementAt(index);
    }

    public String[] getStringArray(int field, int index) {
        return (String[]) of(field).elementAt(index);
    }

    public void addString(int field, int attributes, String value) {
        of(field).addElement(value);
    }

    public void addStringArray(int field, int attributes, String[] value) {
        of(field).addElement(value);
    }

    public void removeValue(int field, int index) {
        of(field).removeElementAt(index);
    }

    public void commit() throws PIMException {
        pim.store(this);
    }
}
