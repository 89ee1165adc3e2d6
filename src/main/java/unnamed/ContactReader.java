package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;

/**
 * Reads the phone's contact book and writes the service's numbers into it, on its own thread;
 * the outcome goes to the sink: a Vector of MultiValueContact, or null once the numbers are saved.
 * It is loaded by name, so phones without the PIM API never load it.
 */
public final class ContactReader implements AdListener, Runnable {
    private MessageSink sink;
    private String name;
    private String note;
    private String[] numbers;

    public final void setSink(MessageSink sink) {
        this.sink = sink;
    }

    /**
     * Reads every contact that has a number.
     */
    public final void loadContacts(boolean open) {
        this.numbers = null;
        new Thread(this).start();
    }

    /**
     * Saves one contact under the name with all the numbers; the other name is kept as its note.
     */
    public final void saveContact(String name, String[] nameFields, String note, String[] numbers, Displayable back) {
        this.name = name;
        this.note = note;
        this.numbers = numbers;
        new Thread(this).start();
    }

    public final void run() {
        ContactList list = null;
        try {
            if (this.numbers == null) {
                list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
                this.sink.onMessage(this.readContacts(list));
            } else {
                list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
                this.saveNumbers(list);
                this.sink.onMessage(null);
            }
        } catch (Throwable e) {
            this.sink.onError(LangStrings.getString(6050), e);
        } finally {
            try {
                if (list != null) {
                    list.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private Vector readContacts(ContactList list) throws Exception {
        Vector contacts = new Vector();
        for (Enumeration items = list.items(); items.hasMoreElements();) {
            Contact contact = (Contact) items.nextElement();
            int count = contact.countValues(Contact.TEL);
            if (count == 0) {
                continue;
            }
            String[] phones = new String[count];
            for (int i = 0; i < count; ++i) {
                phones[i] = contact.getString(Contact.TEL, i);
            }
            MultiValueContact entry = new MultiValueContact();
            entry.name = this.nameOf(list, contact);
            entry.number = phones[0];
            entry.numbers = phones;
            contacts.addElement(entry);
        }
        return contacts;
    }

    /**
     * The formatted name, else the given and family names joined.
     */
    private String nameOf(ContactList list, Contact contact) {
        if (list.isSupportedField(Contact.FORMATTED_NAME) && contact.countValues(Contact.FORMATTED_NAME) > 0) {
            return contact.getString(Contact.FORMATTED_NAME, 0);
        }
        if (list.isSupportedField(Contact.NAME) && contact.countValues(Contact.NAME) > 0) {
            String[] parts = contact.getStringArray(Contact.NAME, 0);
            StringBuffer buf = new StringBuffer();
            if (parts[Contact.NAME_GIVEN] != null) {
                buf.append(parts[Contact.NAME_GIVEN]);
            }
            if (parts[Contact.NAME_FAMILY] != null) {
                buf.append(buf.length() > 0 ? " " : "").append(parts[Contact.NAME_FAMILY]);
            }
            return buf.toString();
        }
        return "";
    }

    /**
     * Into the contact of that name when there is one, its old numbers replaced; else a new one.
     */
    private void saveNumbers(ContactList list) throws Exception {
        Contact contact = null;
        for (Enumeration items = list.items(); contact == null && items.hasMoreElements();) {
            Contact old = (Contact) items.nextElement();
            if (this.name.equals(this.nameOf(list, old))) {
                contact = old;
            }
        }
        if (contact == null) {
            contact = list.createContact();
            if (list.isSupportedField(Contact.FORMATTED_NAME)) {
                contact.addString(Contact.FORMATTED_NAME, PIMItem.ATTR_NONE, this.name);
            } else {
                String[] parts = new String[list.stringArraySize(Contact.NAME)];
                parts[Contact.NAME_GIVEN] = this.name;
                contact.addStringArray(Contact.NAME, PIMItem.ATTR_NONE, parts);
            }
        }
        while (contact.countValues(Contact.TEL) > 0) {
            contact.removeValue(Contact.TEL, 0);
        }
        for (int i = 0; i < this.numbers.length; ++i) {
            contact.addString(Contact.TEL, PIMItem.ATTR_NONE, this.numbers[i]);
        }
        if (this.note != null && list.isSupportedField(Contact.NOTE) && contact.countValues(Contact.NOTE) == 0) {
            contact.addString(Contact.NOTE, PIMItem.ATTR_NONE, this.note);
        }
        contact.commit();
    }
}
