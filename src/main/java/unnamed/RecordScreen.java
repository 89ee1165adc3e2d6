/*
 * Runs a delivery-record screen backed by a RecordEditor2, whose index acts as a mode. An editor
 * that can save gets an EntryForm handling confirm, reset, remove, delete, back and new. Any other
 * editor gets an AccountListScreen for selecting, deleting, reordering and leaving. Yes/no alerts
 * record the requested operation in pendingAction, and the alert's command later dispatches on it.
 * Records are read and written through Dispatcher. Results reach the parent screen through
 * refreshAt, onResume or onResult.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;

import ralbezo.Ralbezo;

/**
 * Screen for delivery records. Depending on the editor mode it shows either a list of
 * records or a form to add, modify or delete a single record.
 */
public final class RecordScreen
    extends BaseScreen
    implements CommandListener, ItemCommandListener, ItemStateListener {
    /**
     * Labels are fetched from LangStrings when the class initializes. commandAction compares
     * commands by identity, so activateCommand and deleteCommand stay distinct although both use
     * text 279, as do backCommand and cancelCommand with text 19.
     */
    public static final Command confirmCommand = new Command(LangStrings.getString(280), Command.SCREEN, 1);
    public static final Command backCommand = new Command(LangStrings.getString(19), Command.BACK, 2);
    public static final Command activateCommand = new Command(LangStrings.getString(279), Command.SCREEN, 3);

    public static final Command newCommand = new Command(LangStrings.getString(2023), Command.SCREEN, 4);
    public static final Command moreCommand = new Command(LangStrings.getString(225), Command.SCREEN, 1);
    public static final Command closeCommand = new Command(LangStrings.getString(277), Command.SCREEN, 2);
    public static final Command viewCommand = new Command(LangStrings.getString(278), Command.SCREEN, 3);
    public static final Command deleteCommand = new Command(LangStrings.getString(279), Command.SCREEN, 4);
    public static final Command cancelCommand = new Command(LangStrings.getString(19), Command.BACK, 5);
    public static final Command moveUpCommand = new Command(LangStrings.getString(291), Command.SCREEN, 6);
    public static final Command moveDownCommand = new Command(LangStrings.getString(292), Command.SCREEN, 7);

    public static final Command yesCommand = new Command(LangStrings.getString(23), Command.OK, 1);
    public static final Command noCommand = new Command(LangStrings.getString(24), Command.CANCEL, 2);
    public static final Command resetCommand = new Command(LangStrings.getString(2039), Command.SCREEN, 3);
    public static final Command removeCommand = new Command(LangStrings.getString(224), Command.SCREEN, 5);

    /**
     * Values held in pendingAction while a yes/no alert is shown; -1 means nothing is pending.
     */
    private static final int ALERT_CLOSE = 0;
    private static final int ALERT_UPDATE = 1;
    private static final int ALERT_RESET = 2;
    private static final int ALERT_DELETE_ADDRESS = 3;
    private int pendingAction = -1;
    /**
     * The same object as callback, cast once in the constructor. destroy sets it to null.
     */
    private RecordEditor2 state;

    private ActionHandler listener;

    /**
     * The editor mode decides the screen kind once: an editor that can save gets an EntryForm, any
     * other gets an AccountListScreen, and every later cast of view relies on that choice.
     */
    public RecordScreen(Ralbezo app, BaseView state) {
        super(app, state);
        this.state = (RecordEditor2) callback; 
        if (this.state.canSave()) {
            view = new EntryForm(this, this);
        } else {
            view = new AccountListScreen();
        }
        callback.attach(view);
    }

    /**
     * A non-saving editor is redisplayed only in modes 2, 5, 6 and 7; in any other mode this call
     * changes nothing.
     */
    public void onResume() {
        int mode = callback.getIndex();
        if (((RecordEditor2) callback).canSave()) {
            app.setScreen((EntryForm) view, this, this);
        } else if (mode == 2
            || mode == 5
            || mode == 6
            || mode == 7) {
            app.setScreen((AccountListScreen) view, this, this);
        }
    }

    /**
     * Dispatches on the kind of Displayable that raised the command: the form, the list, an alert,
     * or anything else.
     */
    public void commandAction(Command cmd, Displayable screen) {
        if (screen instanceof EntryForm) {
            try {
                EntryForm ef = (EntryForm) view;
                if (cmd == confirmCommand) {
                    int mode = state.getIndex();
                    // Modes 0 and 1 read the form fields. nameField and extraField may be absent,
                    // so name and reference can be null.
                    if (mode == 0
                        || mode == 1) {
                        String name = null;
                        if (ef.nameField != null) {
                            name = ef.nameField.getString();
                        }
                        String recipient = ef.valueField.getString();
                        String sender = ef.noteField.getString();
                        String reference = null;
                        if (ef.extraField != null) {
                            reference = ef.extraField.getString();
                        }
                        boolean active = ef.isChecked();
                        String body = ef.codeField.getString();
                        
                        try {
                            // validate throws ServiceException on bad input; the catch then skips
                            // all saving and shows a warning.
                            state.validate(name, recipient, sender, body);
                            SmsMessage newRecord;
                            int id;
                            BaseScreen previousScreen;
                            // Index 1 edits the stored record at state.position in place: it
                            // clears extra, keeps the old name when the new one is blank, and
                            // keeps the old reference when there is no extra field. Index 0 builds
                            // and saves a new record and returns to parent.parent instead of
                            // parent.
                            if (state.getIndex() == 1) {
                                id = state.position;
                                newRecord = Dispatcher.getDelivery(id);
                                newRecord.extra = "";
                                if (!Utils.isBlank(name)) {
                                    newRecord.name = name;
                                }
                                newRecord.recipient = recipient;
                                newRecord.sender = sender;
                                if (reference != null) {
                                    newRecord.reference = reference;
                                }
                                newRecord.selected = active;
                                newRecord.body = body;
                                Dispatcher.updateDelivery(newRecord, true);
                                previousScreen = parent;
                            } else {                   
                                if (reference == null) {
                                    reference = "";
                                }
                                newRecord = new SmsMessage(0,
                                    0,
                                    state.type,
                                    name,
                                    recipient,
                                    sender,
                                    reference,
                                    active,
                                    body);
                                // Fields that copyFrom takes from state.currentRecord are applied
                                // after the constructor, so they can replace the values passed to
                                // it.
                                newRecord.copyFrom(state.currentRecord);
                                id = Dispatcher.saveDelivery(newRecord, true);
                                previousScreen = parent.parent;
                            }
                            
                            // When the screen to return to is a composer in index 1 or 2, the
                            // saved record is handed back through onResult and nothing else runs.
                            // The local state shadows the field here, hence this.state.
                            if (previousScreen instanceof ComposeScreen) {
                                ComposeScreen composeScreen = (ComposeScreen) previousScreen;
                                MessageComposer state = (MessageComposer) composeScreen.callback;
                                if (state.getIndex() == 1
                                    || state.getIndex() == 2) {
                                    this.state.tempRecord = newRecord;
                                    previousScreen.onResult(this.state, 1);
                                    return;
                                }
                            }
                            // skipDialog is a one-shot flag here: it is cleared before the
                            // selection list in action 7 opens, so only the next save triggers it.
                            if (OptionsScreen.skipDialog) {
                                OptionsScreen.skipDialog = false;
                                
                                RecordEditor2 selectionState = new RecordEditor2(app);
                                selectionState.setIndex(7);
                                selectionState.modified = true;
                                // The selection list takes the grandparent as its parent, so going
                                // back from it skips this form.
                                BaseScreen selectionScreen = new RecordScreen(app, selectionState);
                                
                                selectionScreen.setParent(parent.parent);
                                selectionScreen.resume();
                            } else {
                                // id is the updated or newly saved record's id, so the previous
                                // screen refreshes around that record before it is resumed.
                                if (previousScreen != null) {
                                    previousScreen.refreshAt(id, true);
                                    previousScreen.onResume();
                                }
                            }
                        } catch (ServiceException ex) {
                            app.showSimpleAlert(LangStrings.getString(27), ex.toString(), AlertType.WARNING);
                        }
                        return;
                    }
                    // Mode 3 only replaces the reference of the stored record, passes the new
                    // value to the listener if one is set, and returns to the parent.
                    if (mode == 3) {
                        String reference = ef.extraField.getString();
                        int id = state.position;
                        SmsMessage record = Dispatcher.getDelivery(id);
                        record.reference = reference;
    
                        Dispatcher.updateDelivery(record, true);
                        if (listener != null) {
                            listener.handle(reference, this.view);
                        }
                        parent.onResume();
                        return;
                    }
                    if (mode == 4) {
                        try {
                            // checkInput throws on invalid data, which skips both the confirmation
                            // and the save.
                            state.checkInput();
                            // an edited record that is already linked needs a confirmation before saving
                            if (state.currentRecord != null
                                && state.currentRecord.remoteId != -1
                                && ef.isEdited()) {
                                pendingAction = ALERT_UPDATE;
                                app.showAlertWithCommands(LangStrings.getString(27), LangStrings.getString(2043), AlertType.WARNING, yesCommand, noCommand, this);
                                return;
                            }
                            state.save();
                        } catch (ServiceException ex) {
                            app.showSimpleAlert(LangStrings.getString(27), ex.toString(), AlertType.WARNING);
                        }
                        return;
                    }
                }
                // Reset asks for confirmation only in mode 4; in any other mode the command
                // matches none of the later checks.
                if (cmd == resetCommand) {
                    if (state.getIndex() == 4) {
                        pendingAction = ALERT_RESET;
                        app.showAlertWithCommands(LangStrings.getString(27), LangStrings.getString(2044), AlertType.WARNING, yesCommand, noCommand, this);
                        return;
                    }
                }
                // Remove asks for confirmation only in mode 1; the change itself happens in the
                // ALERT_DELETE_ADDRESS branch.
                if (cmd == removeCommand) {
                    int mode = state.getIndex();
                    if (mode == 1) {
                        pendingAction = ALERT_DELETE_ADDRESS;
                        app.showAlertWithCommands(LangStrings.getString(27), LangStrings.getString(11008), AlertType.WARNING, yesCommand, noCommand, this);
                        return;
                    }
                }
                // activateCommand deletes the record at state.position at once, without a
                // confirmation, then has the parent refresh around that id.
                if (cmd == activateCommand) {
                    int id = state.position;
                    Dispatcher.deleteDelivery(id, true);
                    if (parent != null) {
                        parent.refreshAt(id, true);
                        parent.onResume();
                    }
                    return;
                }
                // Back asks first only when the editor reports changes. Without changes it resumes
                // the parent but, unlike the list's back, does not call destroy.
                if (cmd == backCommand) {
                    if (state.hasChanged()) {
                        pendingAction = ALERT_CLOSE;
                        app.showAlertWithCommands(LangStrings.getString(27), LangStrings.getString(1087), AlertType.WARNING, yesCommand, noCommand, this);
                        return;
                    }
                    if (parent == null) {
                        return;
                    }
                    parent.onResume();
                } else if (cmd == newCommand) {
                    openCopy();
                }
            } catch (Throwable e) {
                app.showAlertFor(LangStrings.getString(26), LangStrings.getString(241), AlertType.ERROR, this);
            }
        } else if (screen instanceof AccountListScreen) {
            try {
                AccountListScreen listScreen = (AccountListScreen) view;
                // The list's select action and View behave alike. Mode 2 opens the editor passing
                // 3, and modes other than 6 pass 1, each with the record's own type.
                if (cmd == List.SELECT_COMMAND || cmd == viewCommand) {
                    int id = getSelectedId();
                    int mode = state.getIndex();
                    if (mode == 6) {
                        int ix = listScreen.getSelectedIndex();
                        // Mode 6 returns the listed ids with the selected one first; selection
                        // handling is left to the registered SelectionListener, if any.
                        int[] selection = Utils.moveToFront(state.ids, state.ids[ix]);
                        if (selectionListener != null) {
                            selectionListener.handleResult(selection, listScreen);
                        }
                    } else if (state.getIndex() == 2) {
                        // id is -1 when no row is selected, and then nothing opens.
                        if (id != -1) {
                            SmsMessage item = Dispatcher.getDelivery(id);
                            app.showEditor(this, id, item.type, 3, null);
                        }
                    } else {
                        if (id != -1) {
                            SmsMessage item = Dispatcher.getDelivery(id);
                            app.showEditor(this, id, item.type, 1, null);
                        }
                    }
                } else if (cmd == closeCommand) {
                    app.showListScreen(this, 0);
                } else if (cmd == deleteCommand) {
                    int id = getSelectedId();
                    if (id != -1) {
                        SmsMessage item = Dispatcher.getDelivery(id);
                        // Only records whose type passes SmsEntry.hasTwoDigits are deleted; any
                        // other record produces a warning instead.
                        if (SmsEntry.hasTwoDigits(item.type)) {
                            Dispatcher.deleteDelivery(id, true);
                            listScreen.refresh(-1);
                        } else {
                            app.showSimpleAlert(LangStrings.getString(27), LangStrings.getString(2012), AlertType.WARNING);
                        }
                    }
                } else if (cmd == moveUpCommand) {
                    // Swaps the stored order of the selected record and the one above it, then
                    // refreshes the list with the moved record's id. isFirstSelected keeps ix - 1
                    // from reaching -1.
                    int ix = listScreen.getSelectedIndex();
                    if (ix != -1) {
                        if (!listScreen.isFirstSelected()) {
                            int idA = state.getIdAt(ix);
                            int idB = state.getIdAt(ix - 1);
                            Dispatcher.swapDeliveryOrder(idA, idB);
                            listScreen.refresh(idA);
                        }
                    }
                } else if (cmd == moveDownCommand) {
                    int ix = listScreen.getSelectedIndex();
                    if (ix != -1) {
                        // isLastSelected keeps ix + 1 inside the list; the refresh again passes
                        // the moved record's id.
                        if (!listScreen.isLastSelected()) {
                            int idA = state.getIdAt(ix);
                            int idB = state.getIdAt(ix + 1);
                            Dispatcher.swapDeliveryOrder(idA, idB);
                            listScreen.refresh(idA);
                        }
                    }
                } else if (cmd == moreCommand) {
                    this.app.openPanel(this, 58);
                } else if (cmd == cancelCommand) {
                    if (parent == null) {
                        return;
                    }
                    parent.onResume();
                    destroy();
                } else if (cmd == backCommand) {
                    if (parent == null) {
                        return;
                    }
                    if (parent instanceof SearchScreen) {
                        SearchScreen search = (SearchScreen) parent;
                        search.clearPending();
                    } else if (parent instanceof ComposeScreen) {
                        ComposeScreen composeScreen = (ComposeScreen) parent;
                        composeScreen.resetFlags();
                    }
                    parent.onResume();
                    destroy();
                }
            } catch (Throwable e) {
                app.showSimpleAlert(LangStrings.getString(26), LangStrings.getString(241), AlertType.ERROR);
            }
        } else if (screen instanceof Alert) {
            // pendingAction is reset to -1 after any answer, so a second alert command with no new
            // request matches no case.
            switch (pendingAction) {
                case ALERT_RESET:
                    if (cmd == yesCommand) {
                        // The whole view is refreshed (-1) after the reset. If the refresh throws
                        // ServiceException, onResume still redisplays this screen.
                        state.reset();
                        try {
                            view.refresh(-1);
                            onResume();
                        } catch (ServiceException ex) {
                            onResume();
                        }
                    } else if (cmd == noCommand) {
                        onResume();
                    }
                    break;
                case ALERT_CLOSE:
                    // Yes drops the unsaved changes by leaving to the parent. With no parent,
                    // nothing happens.
                    if (cmd == yesCommand) {
                        if (parent != null) {
                            parent.onResume();
                            destroy();                   
                        }
                    } else if (cmd == noCommand) {
                        onResume();
                    }
                    break;
                case ALERT_UPDATE:
                    // Yes performs the save deferred by mode 4's confirm and then leaves. A
                    // failing save shows a warning and this screen stays alive.
                    if (cmd == yesCommand) {
                        try {
                            state.save();
                            if (parent != null) {
                                parent.onResume();
                                destroy();                   
                            }
                        } catch (ServiceException ex) {
                            app.showAlertFor(LangStrings.getString(27), ex.toString(), AlertType.WARNING, this);
                        }
                    } else if (cmd == noCommand) {
                        onResume();
                    }
                    break;
                case ALERT_DELETE_ADDRESS:
                    // Removing the address blanks recipient and sender but keeps the record
                    // itself; a store failure is shown as a warning over the form.
                    if (cmd == yesCommand) {
                        try {
                            int id = state.position;
                            SmsMessage record = Dispatcher.getDelivery(id);
                            record.recipient = "";
                            record.sender = "";
                            Dispatcher.updateDelivery(record, true);
                            parent.onResume();
                        } catch (ServiceException ex) {
                            app.showAlertFor(LangStrings.getString(27), ex.toString(), AlertType.WARNING, this);
                        }
                    } else if (cmd == noCommand) {
                        onResume();
                    }
                    break;
            }
            pendingAction = -1;
        } else {
            if (parent != null) {
                parent.onResume();
                destroy();                   
            }
        }
    }

    /**
     * Opens a second RecordScreen in index 4 with the same type. Its currentRecord and
     * originalRecord both reference this editor's current record object. This screen becomes both
     * its parent and its editor's handler.
     */
    private void openCopy() {
        try {
            RecordEditor2 newState = new RecordEditor2(app);
            newState.setIndex(4);
            newState.type = state.type;
            newState.currentRecord = state.currentRecord;
            newState.originalRecord = state.currentRecord;
            BaseScreen editorScreen = new RecordScreen(this.app, newState);
            editorScreen.setParent(this);
            newState.setHandler(editorScreen);
            editorScreen.resume();
        } catch (Throwable e) {
            app.showAlertFor(LangStrings.getString(26), LangStrings.getString(241), AlertType.ERROR, this);
        }
    }

    /**
     * Only modes 2 and 7 react, and only when refresh is true. In those modes the view is cast to
     * AccountListScreen.
     */
    public void refreshAt(int id, boolean refresh) {
        if (state.getIndex() == 2
            || state.getIndex() == 7) {
            AccountListScreen listScreen = (AccountListScreen) view;
            if (refresh) {
                listScreen.refresh(id);
            }
        }
    }
        
    /**
     * Maps the list's selected row to a record id through state.getIdAt, or returns -1 with no
     * selection. The cast makes it usable only while the view is a list.
     */
    private int getSelectedId() {
        AccountListScreen listScreen = (AccountListScreen) view;
        int ix = listScreen.getSelectedIndex();
        if (ix != -1) {
            return state.getIdAt(ix);
        }
        return -1;
    }
    
    /**
     * Action 0 falls through into action 1, so after the record is copied into the parent's editor
     * the parent is resumed as well. Other actions are ignored.
     */
    public void onResult(BaseView state, int action) {
        switch (action) {
            case 0:
                // hands the current record back to the parent's editor, then resumes the parent
                ((RecordEditor2) parent.callback).currentRecord = ((RecordEditor2) state).currentRecord;
            case 1:
                parent.onResume();
                break;
        }
    }
    
    /**
     * Returns null when view is neither a list nor a form.
     */
    public Displayable getDisplayable() {
        Displayable screen = null;
        if (view instanceof AccountListScreen) {
            screen = (AccountListScreen) view;
        } else if (view instanceof EntryForm) {
            screen = (EntryForm) view;
        }
        return screen;
    }

    public void setListener(ActionHandler listener) {
        this.listener = listener;
    }

    /**
     * Detaches the editor and then clears state and listener, so any later use of state on this
     * instance finds null.
     */
    public void destroy() {
        super.destroy();
        state.detach();
        listener = null;
        state = null;
    }

    public void itemStateChanged(Item item) {
        if (view instanceof EntryForm) {
            EntryForm ef = (EntryForm) view;
            // Reacts only to the form's stateChoice: with option 1 selected, setReminder gets
            // false and the editor's date; otherwise it gets true and null.
            if (item == ef.stateChoice) {
                if (ef.stateChoice.isSelected(1)) {
                    ef.setReminder(false, state.getDate());
                } else {
                    ef.setReminder(true, null);
                }
            }
        }
    }

    /**
     * Item commands only handle newCommand, which opens the same copy editor as the form's New
     * command.
     */
    public void commandAction(Command cmd, Item item) {
        if (cmd == newCommand) {
            openCopy();
        }
    }

    /**
     * Set by the caller. While it is null, a mode 6 selection computes the reordered ids and does
     * nothing with them.
     */
    private SelectionListener selectionListener;
    
    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }
}
