/*
 * Wraps one channel screen whose inherited index picks which record kind, title and clear
 * operation apply, and reaches all storage through Dispatcher. Calls that take a position go
 * through getValueAt, which lists the record keys for the current kind, so deleteAt depends on the
 * index staying unchanged between listing and use. Name lookups return a fallback string or null
 * instead of throwing.
 */
package unnamed;

import ralbezo.Ralbezo;

// Channel screen/state management and lookup helpers.
public final class ChannelScreen
extends BaseView {
    public long value;
    public RecordBase state;
    public String label;
    public String description;

    public ChannelScreen(Ralbezo midlet) {
        super(midlet);
    }

    /**
     * Returns -1 when no keys are listed or n is outside 0..length-1; for example, with three
     * keys, n = 3 gives -1.
     */
    public final long getValueAt(int n) {
        long[] keys = Dispatcher.listRecordKeys(this.createState());
        if (keys == null || n < 0 || n >= keys.length) {
            return -1L;
        }
        return keys[n];
    }

    public static String getNameAt(int n) {
        try {
            return Dispatcher.getDelivery(n).name;
        }
        catch (Exception exception) {
            // Any failure in the lookup, including a missing delivery, yields the localized
            // fallback text.
            return LangStrings.getString(6069);
        }
    }

    public final String lookupName(String number) {
        // Memory is freed before each lookup.
        System.gc();
        try {
            int n = Dispatcher.findContactId(number);
            KeyValueRecord contact = Dispatcher.getContact(n);
            if (contact == null) {
                return null;
            }
            return contact.name;
        }
        catch (Exception exception) {
            return null;
        }
    }

    public final void deleteAt(int n) {
        long id = this.getValueAt(n);
        RecordBase record = this.createState();
        record.id = id;
        Dispatcher.deleteRecord(record);
    }

    public final String getTitle() {
        switch (this.index) {
            case 0: {
                return LangStrings.getString(8003);
            }
            case 2: {
                return LangStrings.getString(8004);
            }
            case 3: {
                return LangStrings.getString(8005);
            }
        }
        return "";
    }

    /**
     * Indexes 0 and 1 share ListRecord, 3 and 4 share MessageRecord, and any other index falls
     * back to ListRecord.
     */
    public final RecordBase createState() {
        switch (this.index) {
            case 0: 
            case 1: {
                return new ListRecord();
            }
            case 2: {
                return new MultiRecord();
            }
            case 3: 
            case 4: {
                return new MessageRecord();
            }
        }
        return new ListRecord();
    }

    /**
     * Only indexes 0, 2 and 3 clear anything; other indexes return without touching storage.
     */
    public final void clearAll() throws TransferFailure {
        switch (this.index) {
            case 3: {
                Dispatcher.clearReceivedMessages();
                break;
            }
            case 0: {
                Dispatcher.clearSentMessages();
                break;
            }
            case 2: {
                Dispatcher.clearDeliveryReports();
            }
        }
    }

    public final void detach() {
        super.detach();
        this.state = null;
        this.label = null;
        this.description = null;
    }
}
