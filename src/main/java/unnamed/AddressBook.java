/*
 * Imports contacts into the saved contact store and reports the results to the view's handler.
 * load reads the bundled resource rubrica.txt one character at a time, checks each name and
 * number, and saves new ones through Dispatcher. openEditor creates unnamed.ContactReader by name,
 * registers this object as its sink and sets state to 1. The callbacks onMessage and onError act
 * only while state is 1, report code 0 or 1 to the handler, and reset state to -1. onBack reports
 * code 2.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

import ralbezo.Ralbezo;

public final class AddressBook extends BaseView implements MessageSink {
    /**
     * Static, so every instance shares it; onMessage sets it to the number of saved contacts and
     * uses it as the bound of the duplicate check.
     */
    public static int count = 0;
    public boolean visible = true;
    /**
     * onError overwrites this with the failure text before reporting code 1, so the handler can
     * read it from here.
     */
    public String name;
    public String phone;
    /**
     * onMessage fills this with the read contacts whose first number is not saved yet; a null or
     * non-Vector message leaves it unchanged.
     */
    public MultiValueContact[] entries;

    /**
     * -1 means idle and openEditor sets 1; both callbacks reset it to -1 in finally, so a second
     * callback for the same load does nothing.
     */
    private int state = -1;
    private KeyValueRecord current;

    public AddressBook(Ralbezo ralbezo) {
        super(ralbezo);
    }

    /**
     * Maps a list position to a stored contact id, or gives -1 when there is no list or i is out
     * of range; with ids {7, 9}, indexAt(1) is 9 and indexAt(2) is -1.
     */
    public static int indexAt(int i) {
        int[] ids = Dispatcher.listContactIds(false);
        if (ids != null && i >= 0 && i < ids.length)
            return ids[i];
        else
            return -1;
    }

    /**
     * Returns how many lines were saved; a missing resource throws with text 5002 before anything
     * is read.
     */
    public final int load() throws ServiceException {
        int loaded = 0;
        InputStream is;
        if ((is = getClass().getResourceAsStream("/rubrica.txt")) != null) {
            int ch;
            String line = "";
            try {
                InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                // Each line holds "name|number"; blank lines and lines starting with '#' are skipped.
                do {
                    char c;
                    // The test uses ch, not c, because -1 cast to char is no longer -1; end of
                    // stream also flushes the last line when it has no trailing newline, and trim
                    // drops a carriage return before '\n'.
                    if ((c = (char) (ch = reader.read())) != '\n' && ch != -1) {
                        line = line + c;
                    } else {
                        if ((line = line.trim()).length() != 0 && !line.startsWith("#")) {
                            int separatorIndex;
                            // Lines without '|' are dropped; only the first '|' splits, so any
                            // later '|' stays in the number part.
                            if ((separatorIndex = line.indexOf("|")) != -1) {
                                String name = line.substring(0, separatorIndex).trim();
                                String number = Payload.keepDigits(line.substring(separatorIndex + 1,
                                        line.length()).trim());
                                if (name.length() <= 30) {
                                    boolean valid = false;
                                    // A failed check leaves valid false, so the line is skipped
                                    // instead of ending the whole import.
                                    try {
                                        valid = Utils.validatePhone(number);
                                    } catch (ServiceException ignored) {
                                    }
                                    if (valid && !Dispatcher.hasContactNumber(number)) {
                                        KeyValueRecord entry = new KeyValueRecord(name, number);
                                        Dispatcher.saveContact(entry);
                                        loaded++;
                                    }
                                }
                            }
                        }
                        line = "";
                    }
                } while (ch != -1);
            } catch (IOException e) {
                // Contacts saved before the read error stay saved; the message embeds how many
                // that was.
                throw new ServiceException(LangStrings.getString(5000) + loaded + LangStrings.getString(5001));
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        } else {
            throw new ServiceException(LangStrings.getString(5002));
        }
        return loaded;
    }

    public static void validateEntry(String name, String phone) throws ServiceException {
        if (Utils.isBlank(name))
            throw new ServiceException("");
        if (Utils.isBlank(phone))
            throw new ServiceException("Il campo numero non può essere vuoto");
        Utils.validatePhone(phone);
    }

    /**
     * Tests the inherited index field, not the parameter: when it is 3 the contact at the given
     * index is overwritten and that index is returned, otherwise a new contact is saved and its
     * new id is returned.
     */
    public final int store(KeyValueRecord entry, int index) throws TransferFailure {
        int id;
        if (this.index == 3) {
            id = index;
            Dispatcher.updateContact(entry, index);
        } else {
            id = Dispatcher.saveContact(entry);
        }
        return id;
    }

    public final void selectCurrent(int index) {
        current = Dispatcher.getContact(index);
    }

    public final KeyValueRecord getCurrent() {
        return current;
    }

    public final void openEditor() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Class cls = Class.forName("unnamed.ContactReader");
        AdListener loader = (AdListener) cls.newInstance();
        loader.setSink(this);
        // Set before loadContacts, so a callback made during that call still finds state 1.
        state = 1;
        System.gc();
        loader.loadContacts(true);
    }

    public final void onMessage(Object message) {
        try {
            switch (state) {
                case 1:
                    // A null or non-Vector message skips the filtering but still reports code 0.
                    if (message != null) {
                        if (message instanceof Vector) {
                            int[] ids = Dispatcher.listContactIds(false);
                            KeyValueRecord[] persisted = Dispatcher.getContacts(ids);
                            count = persisted.length;

                            Vector candidates = (Vector) message;
                            // Removes from the vector of entries those for which a phone number is already saved.
                            for (int i = 0; i < candidates.size(); i++) {
                                MultiValueContact entry = (MultiValueContact) candidates.elementAt(i);
                                for (int j = 0; j < count; j++) {
                                    if (Utils.normalize(entry.getFirstNumber()).equals(Utils.normalize(persisted[j].value))) {
                                        candidates.removeElementAt(i);
                                        i--;
                                        break;
                                    }
                                }
                            }

                            entries = new MultiValueContact[candidates.size()];
                            candidates.copyInto(entries);
                        }
                    }
                    handler.onResult(this, 0);
                    break;
            }
        } catch (ServiceException e) {
            platform.showSimpleAlert(LangStrings.getString(27), e.toString(), AlertType.WARNING);
        } finally {
            state = -1;
        }

    }

    public final void detach() {
        super.detach();
        current = null;
    }

    public final void onError(String message, Throwable cause) {
        try {
            switch (state) {
                case 1:
                    // cause must not be null here.
                    name = message + ". " + cause.getClass().getName() + " " + cause.getMessage();
                    handler.onResult(this, 1);
                    break;
            }
        } catch (ServiceException e) {
            platform.showSimpleAlert(LangStrings.getString(27), e.toString(), AlertType.WARNING);
        } finally {
            state = -1;
        }
    }

    /**
     * Does nothing when no handler is set; a ServiceException from the handler is shown as an
     * error alert instead of being thrown.
     */
    public final void onBack() {
        if (handler != null) {
            try {
                handler.onResult(this, 2);
            } catch (ServiceException e) {
                platform.showSimpleAlert(LangStrings.getString(26), e.toString(), AlertType.ERROR);
            }
        }
    }

}
