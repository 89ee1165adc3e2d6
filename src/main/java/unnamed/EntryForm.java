package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form of one sending account (RecordEditor2 modes 0, 1, 3 and 4): name, user, password,
 * reference, signature and the active flag, or only the reference, or the plan's options.
 */
public final class EntryForm extends Form implements StateListener {
    public static String[] stateLabels = new String[] {
        LangStrings.getString(2027), LangStrings.getString(2028), LangStrings.getString(2029), LangStrings.getString(2030)};
    public TextField nameField;
    public TextField valueField;
    public TextField noteField;
    public TextField extraField;
    public TextField codeField;
    public ChoiceGroup stateChoice;
    private ChoiceGroup activeChoice;
    private DateField reminderField;
    private RecordEditor2 model;
    private final ItemCommandListener itemListener;

    public EntryForm(ItemStateListener stateListener, ItemCommandListener itemListener) {
        super("");
        this.itemListener = itemListener;
        this.setItemStateListener(stateListener);
    }

    public final void setModel(BaseView state) {
        this.model = (RecordEditor2) state;
    }

    public final void buildItems() {
        int mode = this.model.getIndex();
        SmsMessage record = this.model.currentRecord;
        if (mode != 0 && mode != 4) {
            record = this.model.currentRecord = Dispatcher.getDelivery(this.model.position);
            this.model.originalRecord = record;
        }
        switch (mode) {
            case 0:
            case 1: {
                int type = mode == 0 ? this.model.type : record.type;
                this.model.type = type;
                this.setTitle(mode == 0 ? Dispatcher.getService(type).text : record.name);
                this.append(this.nameField = new TextField(LangStrings.getString(2002), mode == 0 ? Dispatcher.getService(type).text : record.name, 30, TextField.ANY));
                this.append(this.valueField = new TextField(LangStrings.getString(2003), mode == 0 ? "" : record.recipient, 50, TextField.ANY));
                this.append(this.noteField = new TextField(LangStrings.getString(2004), mode == 0 ? "" : record.sender, 50, TextField.PASSWORD));
                this.append(this.extraField = new TextField(LangStrings.getString(2048), mode == 0 ? "" : record.reference, 30, TextField.ANY));
                this.append(this.codeField = new TextField(LangStrings.getString(2049), mode == 0 ? "" : record.body, 30, TextField.ANY));
                this.activeChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {LangStrings.getString(2050)}, null);
                this.activeChoice.setSelectedIndex(0, mode == 0 || record.selected);
                this.append(this.activeChoice);
                if (mode == 1) {
                    StringItem options = new StringItem(null, LangStrings.getString(2023), Item.HYPERLINK);
                    options.setDefaultCommand(RecordScreen.newCommand);
                    options.setItemCommandListener(this.itemListener);
                    this.append(options);
                }
                break;
            }
            case 3:
                this.setTitle(record.name);
                this.append(this.extraField = new TextField(LangStrings.getString(2048), record.reference, 30, TextField.ANY));
                break;
            case 4: {
                this.setTitle(record.name);
                if (record.remoteId != -1) {
                    this.append(new StringItem(LangStrings.getString(2026), stateLabels[record.state]));
                }
                this.stateChoice = new ChoiceGroup(LangStrings.getString(2051), Choice.EXCLUSIVE,
                        new String[] {LangStrings.getString(2052), LangStrings.getString(2053)}, null);
                this.append(this.stateChoice);
                boolean on = record.expiry != -1L;
                this.stateChoice.setSelectedIndex(on ? 1 : 0, true);
                this.setReminder(!on, this.model.getDate());
                break;
            }
        }
    }

    public final void addCommands() {
        int mode = this.model.getIndex();
        this.addCommand(RecordScreen.confirmCommand);
        this.addCommand(RecordScreen.backCommand);
        if (mode == 1) {
            this.addCommand(RecordScreen.removeCommand);
            if (SmsEntry.hasTwoDigits(this.model.type)) {
                this.addCommand(RecordScreen.activateCommand);
            }
        } else if (mode == 4) {
            this.addCommand(RecordScreen.resetCommand);
        }
    }

    public final void refresh(int state) {
        this.deleteAll();
        this.reminderField = null;
        this.removeCommand(RecordScreen.removeCommand);
        this.removeCommand(RecordScreen.activateCommand);
        this.removeCommand(RecordScreen.resetCommand);
        this.buildItems();
        this.addCommands();
    }

    public final boolean isChecked() {
        return this.activeChoice != null && this.activeChoice.isSelected(0);
    }

    /**
     * Whether the reminder was turned on or off, or its date moved, since the form was built.
     */
    public final boolean isEdited() {
        Date date = this.getReminder();
        long shown = date == null ? -1L : date.getTime();
        return shown != this.model.currentRecord.expiry;
    }

    /**
     * Off removes the date field; on shows it with the given date.
     */
    public final void setReminder(boolean off, Date date) {
        if (off) {
            if (this.reminderField != null) {
                for (int i = 0; i < this.size(); ++i) {
                    if (this.get(i) == this.reminderField) {
                        this.delete(i);
                        break;
                    }
                }
                this.reminderField = null;
            }
        } else if (this.reminderField == null) {
            this.reminderField = new DateField(LangStrings.getString(2038), DateField.DATE);
            this.reminderField.setDate(date);
            this.append(this.reminderField);
        }
    }

    /**
     * The date the form shows, or null when the reminder is off.
     */
    public final Date getReminder() {
        return this.reminderField == null ? null : this.reminderField.getDate();
    }
}
