/*
 * Describes one message service entry, with its text, length limits, flags and value, stored as a
 * fixed sequence of fields. readFrom and writeTo use the same field order, so a new field must go
 * into both at the same position. Static helpers classify integer type ids. Three static prices
 * come from Dispatcher services 4, 3 and 2 on first use and stay cached until a setter changes
 * them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SmsEntry implements StateHolder {
    public int code;
    public int value;
    public int partLength;
    public int singleLength;
    public byte channel;
    /**
     * Changes only which exception checkNumber throws when validation fails.
     */
    private boolean premium;
    public String text = "";
    public boolean enabled;
    public boolean hidden = false;
    public String label = "";
    public boolean active;
    public int type;
    public byte mode = 1;
    public int limit = -1;
    public boolean locked = false;
    public int maxLength;
    public byte state = 1;
    public boolean sent = false;
    public int bonus = 0;
    public static final int[] VALID_TYPES = new int[]{1, 2};
    private static int[] RES_LABELS = new int[]{2, 3, 4, 1, 5, 6, 7, 8, 9};
    private static int cachedMinPrice;
    private static int cachedMaxPrice;
    private static int cachedDefaultPrice;

    static {
        cachedMinPrice = -1;
        cachedMaxPrice = -1;
        cachedDefaultPrice = -1;
    }

    /**
     * Keeps the field defaults: empty text and label, mode 1, state 1 and limit -1.
     */
    public SmsEntry() {
    }

    /**
     * Sets twelve fields; mode, limit, locked, value, state, sent and bonus keep their defaults.
     */
    public SmsEntry(int type, int code, String text, boolean premium, int maxLength, byte channel, boolean enabled, String label, int singleLength, int partLength, boolean active, boolean hidden) {
        this.type = type;
        this.code = code;
        this.text = text;
        this.premium = premium;
        this.maxLength = maxLength;
        this.channel = channel;
        this.enabled = enabled;
        this.label = label;
        this.singleLength = singleLength;
        this.partLength = partLength;
        this.active = active;
        this.hidden = hidden;
    }

    /**
     * If a read fails, that field and all later ones keep their previous values.
     */
    public final void readFrom(DataInputStream stream) {
        try {
            this.type = stream.readInt();
            this.code = stream.readInt();
            this.text = stream.readUTF();
            this.premium = stream.readBoolean();
            this.maxLength = stream.readInt();
            this.channel = stream.readByte();
            this.enabled = stream.readBoolean();
            this.label = stream.readUTF();
            this.singleLength = stream.readInt();
            this.partLength = stream.readInt();
            this.active = stream.readBoolean();
            this.hidden = stream.readBoolean();
            this.mode = stream.readByte();
            this.limit = stream.readInt();
            this.locked = stream.readBoolean();
            this.value = stream.readInt();
            this.state = stream.readByte();
            this.sent = stream.readBoolean();
            this.bonus = stream.readInt();
        } catch (IOException e) {
        }

    }

    public final void writeTo(DataOutputStream stream) {
        try {
            stream.writeInt(this.type);
            stream.writeInt(this.code);
            stream.writeUTF(this.text);
            stream.writeBoolean(this.premium);
            stream.writeInt(this.maxLength);
            stream.writeByte(this.channel);
            stream.writeBoolean(this.enabled);
            stream.writeUTF(this.label);
            stream.writeInt(this.singleLength);
            stream.writeInt(this.partLength);
            stream.writeBoolean(this.active);
            stream.writeBoolean(this.hidden);
            stream.writeByte(this.mode);
            stream.writeInt(this.limit);
            stream.writeBoolean(this.locked);
            stream.writeInt(this.value);
            stream.writeByte(this.state);
            stream.writeBoolean(this.sent);
            stream.writeInt(this.bonus);
        } catch (IOException e) {
        }

    }

    public final void checkNumber(String number) throws ServiceException {
        // For a premium entry, any validation failure becomes a ServiceException with localized
        // text 6044. Otherwise validatePhone's own exception passes through unchanged.
        if (this.premium) {
            try {
                Utils.validatePhone(number);
            } catch (ServiceException e) {
                throw new ServiceException(LangStrings.getString(6044));
            }
        } else {
            Utils.validatePhone(number);
        }

    }

    public final int getId() {
        return this.type;
    }

    public final void setId(int id) {
    }

    public final boolean isMultipart() {
        // A nonzero singleLength marks the entry as split into parts.
        return this.singleLength != 0;
    }

    public final int maxLengthFor(int offset) {
        // Type 13 derives its length limit from the offset, e.g. offset 7 gives 150; other types use the
        // stored maxLength.
        return this.type == 13 ? 157 - offset : this.maxLength;
    }

    public static boolean isNotPrimary(int id) {
        return id != 1;
    }

    /**
     * True for 10 and above and for -10 and below, because integer division truncates toward zero.
     */
    public static boolean hasTwoDigits(int id) {
        return id / 10 > 0;
    }

    public final boolean isModeTwo() {
        return this.mode == 2;
    }

    public static boolean isKindFourteen(int id) {
        return id == 14;
    }

    public static boolean isTenOrThirteen(int id) {
        return id == 10 || id == 13;
    }

    public static boolean isTypeEleven(int id) {
        return id == 11;
    }

    public static boolean isTypeFourteen(int id) {
        return id == 14;
    }

    public static boolean isMultiDigit(int id) {
        return id / 10 > 0;
    }

    public static boolean isTypeOne(int id) {
        return id == 1;
    }

    public final StateHolder copy() {
        return new SmsEntry();
    }

    /**
     * Ids 3 and 4 read the subject and alias from settings; any other id gives null.
     */
    public static String getLabelFor(int id) {
        switch(id) {
        case 3:
            return Settings.getInstance().getSubject();
        case 4:
            return Settings.getInstance().getAlias();
        default:
            return null;
        }
    }

    public final String getDisplayName() {
        switch(this.type) {
        case 2:
        case 3:
            // Drops the first four characters, so text shorter than four characters throws
            // StringIndexOutOfBoundsException.
            return this.text.substring(4);
        default:
            // Example: "SMS Basic" with value 15 gives "Basic 15cent."; text that does not start
            // with "SMS" is returned unchanged.
            return this.text.startsWith("SMS") ? new StringBuffer().append(this.text.substring(4)).append(" ").append(this.value).append("cent.").toString() : this.text;
        }
    }

    public static int getMinPrice() {
        // -1 marks an empty cache, so a service value of -1 is fetched again on every call.
        if (cachedMinPrice == -1) {
            cachedMinPrice = Dispatcher.getService(4).value;
        }

        return cachedMinPrice;
    }

    /**
     * Setting -1 empties the cache, so the next get fetches the price from Dispatcher again.
     */
    public static void setMinPrice(int price) {
        cachedMinPrice = price;
    }

    public static int getMaxPrice() {
        if (cachedMaxPrice == -1) {
            cachedMaxPrice = Dispatcher.getService(3).value;
        }

        return cachedMaxPrice;
    }

    public static void setMaxPrice(int price) {
        cachedMaxPrice = price;
    }

    public static int getDefaultPrice() {
        if (cachedDefaultPrice == -1) {
            cachedDefaultPrice = Dispatcher.getService(2).value;
        }

        return cachedDefaultPrice;
    }

    public static void setDefaultPrice(int price) {
        cachedDefaultPrice = price;
    }
}
