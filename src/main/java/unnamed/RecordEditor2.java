package unnamed;

import java.util.Date;

import ralbezo.Ralbezo;

/**
 * Model of RecordScreen over the sending accounts. Its index is the mode: 0 adds an account of
 * the service type, 1 edits the account at position, 3 changes only its reference, 4 sets its
 * plan options (reminder date, reset); 2, 5, 6 and 7 list accounts (6 the given ids).
 */
public final class RecordEditor2 extends BaseView {
    public int type;
    public int position;
    public SmsMessage currentRecord;
    public SmsMessage originalRecord;
    public SmsMessage tempRecord;
    public int[] ids;
    public boolean modified;
    public String message;

    public RecordEditor2(Ralbezo app) {
        super(app);
    }

    /**
     * The modes that edit one account in a form.
     */
    public final boolean canSave() {
        return this.index == 0 || this.index == 1 || this.index == 3 || this.index == 4;
    }

    public final byte getRecordType() {
        return (byte) this.type;
    }

    /**
     * Lists the accounts of this level when filtered, else of every level; the inactive ones are
     * left out unless asked for.
     */
    public static int[] listIds(byte level, boolean filtered, boolean includeInactive) {
        return Dispatcher.listDeliveryIds(filtered ? level : (byte) 99, includeInactive);
    }

    /**
     * The row's account id, or -1 when the row holds none.
     */
    public final int getIdAt(int row) {
        int[] rows = ((AccountListScreen) this.listener).accountIds;
        if (rows == null || row < 0 || row >= rows.length) {
            return -1;
        }
        return rows[row];
    }

    public final String formatLabel(SmsMessage account, String other) {
        if (Utils.isEmpty(account.name)) {
            return account.getLabel(true) + other;
        }
        return account.name + other;
    }

    /**
     * The name, when the form asks for it, must not be blank; the services with two-digit types
     * sign in with the user and password, so those must be given.
     */
    public final void validate(String name, String recipient, String sender, String body) throws ServiceException {
        if (name != null && Utils.isBlank(name)) {
            throw new ServiceException(LangStrings.getString(2054));
        }
        if (SmsEntry.hasTwoDigits(this.type) && (Utils.isBlank(recipient) || Utils.isBlank(sender))) {
            throw new ServiceException(LangStrings.getString(2057));
        }
    }

    /**
     * Whether the form holds other values than the account it was opened with.
     */
    public final boolean hasChanged() {
        EntryForm form = (EntryForm) this.listener;
        if (this.index == 4) {
            return form.isEdited();
        }
        if (this.index == 3) {
            return !Utils.equal(this.originalRecord.reference, form.extraField.getString());
        }
        if (this.index != 1 || this.originalRecord == null) {
            return false;
        }
        SmsMessage typed = new SmsMessage(0, 0, this.type,
                form.nameField != null ? form.nameField.getString() : this.originalRecord.name,
                form.valueField.getString(), form.noteField.getString(), form.extraField.getString(),
                form.isChecked(), form.codeField.getString());
        typed.ready = this.originalRecord.ready;
        return SmsMessage.hasChanges(this.originalRecord, typed);
    }

    /**
     * The reminder date, when the form shows one, must lie ahead.
     */
    public final void checkInput() throws ServiceException {
        Date date = ((EntryForm) this.listener).getReminder();
        if (date != null && date.getTime() < System.currentTimeMillis()) {
            throw new ServiceException(LangStrings.getString(2059));
        }
    }

    /**
     * Stores the reminder date as the plan's expiry and hands the account back to the screen
     * that opened the options.
     */
    public final void save() {
        Date date = ((EntryForm) this.listener).getReminder();
        this.currentRecord.expiry = date == null ? -1L : date.getTime();
        Dispatcher.updateDelivery(this.currentRecord, true);
        this.handler.onResult(this, 0);
    }

    /**
     * Clears the counts of messages and credits used through the account.
     */
    public final void reset() {
        this.currentRecord.count = 0;
        this.currentRecord.credits = 0;
        Dispatcher.updateDelivery(this.currentRecord, true);
    }

    public final Date getDate() {
        if (this.currentRecord == null || this.currentRecord.expiry == -1L) {
            return new Date();
        }
        return new Date(this.currentRecord.expiry);
    }
}
