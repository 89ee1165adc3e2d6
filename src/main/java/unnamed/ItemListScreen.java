package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;

import ralbezo.Ralbezo;

/**
 * Pick list of the address book (AddressBook index 0), of the recipients already written to
 * (index 8), or of the phone book's contacts that an import read; ids holds the record id of each
 * row (the index in the model's entries for the phone book).
 */
public final class ItemListScreen extends List implements StateListener {
    public int[] ids;
    private AddressBook book;

    public ItemListScreen() {
        super(LangStrings.getString(5000), Choice.MULTIPLE);
    }

    public final void setModel(BaseView state) {
        this.book = (AddressBook) state;
    }

    /**
     * Each recipient takes five slots of the display list: name, record id, then three more.
     */
    public final void buildItems() {
        if (this.book.entries != null || this.book.getIndex() == 0) {
            this.setTitle(LangStrings.getString(this.book.entries != null ? 5003 : 5000));
            this.ids = this.book.entries != null ? new int[this.book.entries.length] : Dispatcher.listContactIds(false);
            for (int i = 0; i < this.ids.length; ++i) {
                if (this.book.entries != null) {
                    this.ids[i] = i;
                    this.append(this.book.entries[i].getDisplayName(), null);
                } else {
                    this.append(Dispatcher.getContact(this.ids[i]).toString(), null);
                }
            }
            return;
        }
        this.setTitle(LangStrings.getString(5001));
        String[] rows = Dispatcher.listRecipientsForDisplay();
        int count = rows.length / 5;
        this.ids = new int[count];
        for (int i = 0; i < count; ++i) {
            this.ids[i] = Integer.parseInt(rows[i * 5 + 1]);
            this.append(rows[i * 5], null);
        }
    }

    public final void addCommands() {
        this.addCommand(ItemListScreen2.pickCommand);
        this.addCommand(ItemListScreen2.exitCommand);
        if (this.book.getIndex() == 0) {
            this.addCommand(ItemListScreen2.newCommand);
            this.addCommand(ItemListScreen2.editCommand);
            if (Ralbezo.hasPimVersion) {
                this.addCommand(ItemListScreen2.importCommand);
            }
        }
    }

    /**
     * The number of a row: the contact's, the recipient's, or the phone book entry's first one.
     */
    public final String numberAt(int row) {
        if (this.book.entries != null) {
            return this.book.entries[row].getFirstNumber();
        }
        return this.book.getIndex() == 0 ? Dispatcher.getContact(this.ids[row]).value : Dispatcher.getRecipient(this.ids[row]).getNumber();
    }

    public final void refresh(int state) {
        this.deleteAll();
        this.buildItems();
    }

    /**
     * The rows that are ticked.
     */
    public final int[] getSelectedRows() {
        boolean[] flags = new boolean[this.size()];
        int count = this.getSelectedFlags(flags);
        int[] rows = new int[count];
        for (int i = 0, j = 0; i < flags.length; ++i) {
            if (flags[i]) {
                rows[j++] = i;
            }
        }
        return rows;
    }
}
