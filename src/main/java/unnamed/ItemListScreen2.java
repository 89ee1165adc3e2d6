package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import ralbezo.Ralbezo;

/**
 * Controller of the address book: index 0 lists its contacts (pick, add, edit, import from the
 * phone book), index 8 picks recipients for the listener, indexes 2 and 7 add a contact (7 with
 * the number given) and 3 edits or deletes the current one.
 */
public final class ItemListScreen2 extends BaseScreen implements CommandListener {
    public static final Command saveCommand = new Command(LangStrings.getString(280), Command.OK, 1);
    public static final Command exitCommand = new Command(LangStrings.getString(19), Command.BACK, 2);
    public static final Command deleteCommand = new Command(LangStrings.getString(279), Command.SCREEN, 3);
    public static final Command pickCommand = new Command(LangStrings.getString(278), Command.OK, 1);
    public static final Command newCommand = new Command(LangStrings.getString(6000), Command.SCREEN, 4);
    public static final Command editCommand = new Command(LangStrings.getString(286), Command.SCREEN, 5);
    public static final Command importCommand = new Command(LangStrings.getString(5003), Command.SCREEN, 6);

    private AddressBook model;
    private SelectionListener listener;

    public ItemListScreen2(Ralbezo app, BaseView model) {
        super(app, model);
        this.model = (AddressBook) model;
        if (this.model.getIndex() == 8 || this.model.getIndex() == 0) {
            this.view = new ItemListScreen();
        } else {
            this.view = new CredentialsForm();
        }
        this.model.setHandler(this);
        this.model.attach(this.view);
    }

    public final void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public final void onResume() {
        this.app.setScreen(this.getDisplayable(), this, this);
    }

    public final Displayable getDisplayable() {
        if (this.view instanceof ItemListScreen) {
            return (ItemListScreen) this.view;
        }
        return (CredentialsForm) this.view;
    }

    public final void commandAction(Command cmd, Displayable d) {
        try {
            if (d instanceof ItemListScreen) {
                ItemListScreen list = (ItemListScreen) d;
                int[] rows = list.getSelectedRows();
                if (cmd == pickCommand && this.model.entries != null) {
                    for (int i = 0; i < rows.length; ++i) {
                        this.model.store(new KeyValueRecord(this.model.entries[rows[i]].getDisplayName(), list.numberAt(rows[i])), -1);
                    }
                    this.model.entries = null;
                    this.reload();
                } else if (cmd == pickCommand && this.listener != null) {
                    this.back();
                    this.listener.handleResult(rows, list);
                } else if (this.model.entries == null && (cmd == newCommand || (cmd == editCommand && rows.length > 0))) {
                    AddressBook book = new AddressBook(this.app);
                    book.setIndex(cmd == newCommand ? 2 : 3);
                    if (cmd == editCommand) {
                        book.selectCurrent(list.ids[rows[0]]);
                    }
                    ItemListScreen2 form = new ItemListScreen2(this.app, book);
                    form.setParent(this);
                    form.resume();
                } else if (cmd == importCommand) {
                    this.model.openEditor();
                } else if (cmd == exitCommand) {
                    this.back();
                }
            } else if (d instanceof CredentialsForm) {
                CredentialsForm form = (CredentialsForm) d;
                if (cmd == saveCommand) {
                    String name = form.nameField.getString();
                    String number = Payload.keepDigits(form.valueField.getString());
                    AddressBook.validateEntry(name, number);
                    int id = this.model.getIndex() == 3 ? Dispatcher.findContactId(this.model.getCurrent().value) : -1;
                    this.model.store(new KeyValueRecord(name, number), id);
                    this.parent.reload();
                } else if (cmd == deleteCommand) {
                    Dispatcher.removeContact(Dispatcher.findContactId(this.model.getCurrent().value));
                    this.parent.reload();
                } else {
                    this.model.onBack();
                }
            }
        } catch (ServiceException e) {
            this.app.showAlertFor(LangStrings.getString(27), e.toString(), AlertType.WARNING, this);
        } catch (Exception e) {
            this.app.showAlertFor(LangStrings.getString(26), LangStrings.getString(237), AlertType.ERROR, this);
        }
    }

    /**
     * 0: the phone book's contacts that the book lacks arrived and are listed to pick; 1: reading
     * them failed; 2: back to the screen that opened this one.
     */
    public final void onResult(BaseView state, int code) {
        switch (code) {
            case 0:
                this.reload();
                break;
            case 1:
                this.app.showAlertFor(LangStrings.getString(26), this.model.name, AlertType.ERROR, this);
                break;
            case 2:
                this.back();
                break;
        }
    }

    public final void refreshAt(int id, boolean refresh) {
    }

    private void back() {
        if (this.parent != null) {
            this.parent.onResume();
        } else {
            this.app.returnToMain();
        }
    }
}
