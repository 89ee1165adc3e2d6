/*
 * Holds an account id and a sent-message count, stored as two ints, and ranks two accounts against
 * each other. The ranking looks up each account's delivery record through Dispatcher. A record of
 * type 1 with a remote id other than -1 decides the result by its rule, expiry and remote id.
 * Otherwise the higher sent count wins, and a tie goes to the record with the lower or equal
 * folder id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class AccountUsage implements StateHolder {
    public int accountId = -1;
    public int smsSent = 0;
    private final Contact2 owner;

    public AccountUsage(Contact2 owner) {
        this.owner = owner;
    }

    public AccountUsage(Contact2 owner, int accountId, int smsSent) {
        this.owner = owner;
        this.accountId = accountId;
        this.smsSent = 1;
    }

    /**
     * Reads the two ints in the same order writeTo writes them; if a read fails, the fields not
     * yet read keep their current values.
     */
    public final void readFrom(DataInputStream stream) {
        try {
            this.accountId = stream.readInt();
            this.smsSent = stream.readInt();
        } catch (Exception ignore) {
        }
    }

    public final void writeTo(DataOutputStream stream) {
        try {
            stream.writeInt(this.accountId);
            stream.writeInt(this.smsSent);
        } catch (IOException ignore) {
        }
    }

    public final int getId() {
        return 0;
    }

    public final void setId(int id) {
    }

    public final boolean isPreferredOver(AccountUsage other) {
        SmsMessage mine;
        try {
            // If this account's record cannot be found the result is false, and if only the
            // other's cannot be found it is true, so an account whose record resolves is
            // preferred.
            mine = Dispatcher.getDelivery(this.accountId);
        } catch (Exception e) {
            return false;
        }

        SmsMessage theirs;
        try {
            theirs = Dispatcher.getDelivery(other.accountId);
        } catch (Exception e) {
            return true;
        }

        if (mine.type == 1 || theirs.type == 1) {
            SmsMessage unified = mine.type == 1 ? mine : theirs;
            if (unified.remoteId != -1) {
                if (unified.rule == 1 || unified.rule == this.owner.rule) {
                    // Rule 1 accepts any owner; otherwise the record's rule must equal the
                    // owner's. An expired or non-matching record, or a remote id of 0 or less,
                    // returns true only when this account's record is not type 1. A positive
                    // remote id returns true only when it is.
                    if (unified.expiry != -1 && Utils.isExpired(unified.expiry)) {
                        return mine.type != 1;
                    }
                    if (unified.remoteId > 0) {
                        return mine.type == 1;
                    }
                    return mine.type != 1;
                }
                return mine.type != 1;
            }
        }

        // Example: counts 5 and 3 give true; counts 4 and 4 with folder ids 2 and 2 also give
        // true.
        if (this.smsSent > other.smsSent) {
            return true;
        } else if (this.smsSent == other.smsSent) {
            return mine.folderId <= theirs.folderId;
        } else {
            return false;
        }
    }

    public final String toString() {
        return new StringBuffer()
                .append("AccountId: ")
                .append(this.accountId)
                .append(" smsSent: ")
                .append(this.smsSent)
                .toString();
    }

    public final StateHolder copy() {
        return new AccountUsage(this.owner);
    }
}
