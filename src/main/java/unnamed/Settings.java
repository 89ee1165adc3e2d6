/*
 * Keeps one shared Settings instance as the live copy of user preferences, account details, server
 * hosts and time marks, loaded lazily by getInstance. The setters copy the shared instance, change
 * the copy, pass it to Dispatcher.saveSettings, and only then update their own field. The stored
 * record therefore changes before the in-memory value. readFrom and writeTo convert every field to
 * and from a data stream record. getId, setId and copy() satisfy StateHolder. Several static
 * readers dereference the shared instance directly, so getInstance must run before them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persistent application settings, loaded from and saved to Dispatcher. The field order in
 * readFrom and writeTo is the record format: both must change together, or older stored records
 * will be misread.
 */
public final class Settings implements StateHolder {
    /**
     * Shared instance returned by getInstance. It stays null until that method runs, and the
     * static readers use it without a null check.
     */
    private static Settings instance = null;
    /**
     * sentCount, maxRetries, sentToday and lastId have no accessors here; they are only carried
     * through copy, readFrom and writeTo.
     */
    private int sentCount = 0;
    /**
     * 1 means on: isNotifications tests for 1 and setNotifications stores true as 1.
     */
    private int notifications = 1;
    /**
     * Inverted encoding: 0 means on, so this default reads as true from isMarketing.
     */
    private int marketing = 0;
    private int reportMode = 0;
    /**
     * Like marketing, 0 means on, so vibration reports as on by default.
     */
    private int vibration = 0;
    private int maxRetries = 3;
    private String username = "";
    private String password = "";
    private int sentToday = 0;
    private int credits = 0;
    /**
     * Also inverted: 0 means on, so this default of 1 makes isSound return false until
     * setSound(true) is called.
     */
    private int sound = 1;
    private String prefix = "0039";
    private boolean autoLogin = false;
    private String serverHost = "r.sms-gateway.example";
    private String mobileHost = "m.sms-gateway.example";
    private String psHost = "p.sms-gateway.example";
    private String phoneNumber = "393000000000";
    private long lastSentTime = 0;
    private long lastCheckTime = 0;
    private boolean loggedIn = false;
    /**
     * Index into delays; the default 2 makes getIntervalSeconds return 100.
     */
    private int intervalIndex = 2;
    private int errorCode = 0;
    private String sender = "";
    private boolean silent = false;
    private String operator = "mob";
    private String gatewayCode = "3613";
    private boolean confirmed = false;
    private byte sendMode = 1;
    private boolean paid = false;
    /**
     * No setter exists, so this value differs from 2 only after readFrom loads a record.
     */
    private int maxChars = 2;
    private boolean dirty = false;
    private boolean autoUpdate = true;
    private String recipients = "";
    private String alias = "";
    private String subject = "";
    private boolean firstRun = false;
    private boolean introShown = false;
    private boolean premium = false;
    private int lastId = -1;
    private long lastRequest = 0;
    private boolean rated = false;
    private int pending = 0;
    private boolean showAds = true;
    private boolean adShown = false;
    private int errors = 0;
    private boolean synced = false;
    private boolean autoSync = true;
    private String statusHost = "d.status-service.example";
    private long lastUpdate = 0;
    private String udpHost = "udp.sms-gateway.example";
    /**
     * -1 until a language is chosen; getLanguageCode maps every value except 0, this -1 included,
     * to "en".
     */
    private byte language = -1;
    private boolean debug = false;
    private byte theme = 0;
    /**
     * Static and not part of the record; getIntervalSeconds picks one entry with intervalIndex.
     */
    private static int[] delays = {30, 60, 100, 500};

    private Settings() {
    }

    /**
     * Tries the stored record first. Only when Dispatcher returns none is a default Settings built
     * and saved at once, so later lookups find it. A failed save is ignored, and the default
     * object is still kept and returned.
     */
    public static Settings getInstance() {
        if (instance == null) {
            instance = Dispatcher.getSettings();
        }
        if (instance == null) {
            instance = new Settings();
            try {
                Dispatcher.saveSettings(instance);
            } catch (ServiceException e) {
            }
        }
        return instance;
    }

    /**
     * Returns a fresh default object that is neither the shared instance nor saved. Its setters
     * still build the copy they save from the shared instance, not from this object.
     */
    public static Settings create() {
        return new Settings();
    }

    /**
     * Snapshot used by the setters: a new Settings with every persisted field copied. The change
     * is saved on it, so this object keeps its old value if saveSettings throws.
     */
    private Settings copy(Settings settings) {
        Settings clone = new Settings();
        clone.sentCount = settings.sentCount;
        clone.notifications = settings.notifications;
        clone.marketing = settings.marketing;
        clone.reportMode = settings.reportMode;
        clone.vibration = settings.vibration;
        clone.maxRetries = settings.maxRetries;
        clone.username = settings.username;
        clone.password = settings.password;
        clone.sentToday = settings.sentToday;
        clone.credits = settings.credits;
        clone.sound = settings.sound;
        clone.prefix = settings.prefix;
        clone.autoLogin = settings.autoLogin;
        clone.serverHost = settings.serverHost;
        clone.mobileHost = settings.mobileHost;
        clone.psHost = settings.psHost;
        clone.phoneNumber = settings.phoneNumber;
        clone.lastSentTime = settings.lastSentTime;
        clone.lastCheckTime = settings.lastCheckTime;
        clone.loggedIn = settings.loggedIn;
        clone.intervalIndex = settings.intervalIndex;
        clone.errorCode = settings.errorCode;
        clone.sender = settings.sender;
        clone.silent = settings.silent;
        clone.operator = settings.operator;
        clone.gatewayCode = settings.gatewayCode;
        clone.confirmed = this.confirmed;
        clone.sendMode = this.sendMode;
        clone.paid = this.paid;
        clone.maxChars = this.maxChars;
        clone.dirty = this.dirty;
        clone.autoUpdate = this.autoUpdate;
        clone.recipients = this.recipients;
        clone.alias = this.alias;
        clone.subject = this.subject;
        clone.firstRun = this.firstRun;
        clone.introShown = this.introShown;
        clone.premium = this.premium;
        clone.lastId = this.lastId;
        clone.lastRequest = this.lastRequest;
        clone.rated = this.rated;
        clone.pending = this.pending;
        clone.showAds = this.showAds;
        clone.adShown = this.adShown;
        clone.errors = this.errors;
        clone.synced = this.synced;
        clone.autoSync = this.autoSync;
        clone.statusHost = this.statusHost;
        clone.lastUpdate = this.lastUpdate;
        clone.udpHost = this.udpHost;
        clone.language = this.language;
        clone.debug = this.debug;
        clone.theme = this.theme;
        return clone;
    }

    /**
     * Static, so it reads the shared instance directly; calling it before getInstance throws
     * NullPointerException.
     */
    public static boolean isNotifications() {
        return instance.notifications == 1;
    }

    /**
     * The copy is saved before the field changes, so a save that throws leaves this object
     * unchanged. true is stored as 1, false as 0.
     */
    public final void setNotifications(boolean value) {
        Settings clone = copy(instance);
        clone.notifications = value ? 1 : 0;
        Dispatcher.saveSettings(clone);
        notifications = value ? 1 : 0;
    }

    /**
     * Static like isNotifications, with the same getInstance precondition. It returns true when
     * the stored value is 0.
     */
    public static boolean isMarketing() {
        return instance.marketing == 0;
    }

    public final void setMarketing(boolean value) {
        Settings clone = copy(instance);
        clone.marketing = value ? 0 : 1;
        Dispatcher.saveSettings(clone);
        marketing = value ? 0 : 1;
    }

    /**
     * True only for mode 0, the default; any other stored mode gives false.
     */
    public final boolean isReportOff() {
        return reportMode == 0;
    }

    public final int getReportMode() {
        return reportMode;
    }

    /**
     * The mode is stored as given, with no range check. The field is then taken back from the copy
     * that was saved.
     */
    public final void setReportMode(int mode) {
        Settings clone = copy(instance);
        clone.reportMode = mode;
        Dispatcher.saveSettings(clone);
        reportMode = clone.reportMode;
    }

    /**
     * Example: the default sound of 1 gives false; after setSound(true) the field is 0 and this
     * returns true.
     */
    public final boolean isSound() {
        return this.sound == 0;
    }

    public final void setSound(boolean value) {
        Settings clone = copy(instance);
        clone.sound = value ? 0 : 1;
        Dispatcher.saveSettings(clone);
        this.sound = clone.sound;
    }

    public final boolean isVibration() {
        return vibration == 0;
    }

    /**
     * Returns 0 when vibration is on and 1 otherwise, so any stored nonzero value comes back as 1.
     */
    public final int getVibrationCode() {
        return isVibration() ? 0 : 1;
    }

    public final void setVibration(boolean value) {
        Settings clone = copy(instance);
        clone.vibration = value ? 0 : 1;
        Dispatcher.saveSettings(clone);
        vibration = value ? 0 : 1;
    }

    public final int getIntervalIndex() {
        return intervalIndex;
    }

    /**
     * No range check here. A value outside 0 to 3 is saved and later makes getIntervalSeconds
     * throw ArrayIndexOutOfBoundsException.
     */
    public final void setIntervalIndex(int value) {
        Settings clone = copy(instance);
        clone.intervalIndex = value;
        Dispatcher.saveSettings(clone);
        intervalIndex = value;
    }

    /**
     * Looks the value up in delays: index 0 gives 30, the default 2 gives 100, 3 gives 500.
     */
    public final int getIntervalSeconds() {
        return delays[intervalIndex];
    }

    public final String getUsername() {
        return username;
    }

    /**
     * null becomes an empty string because writeTo stores the name with DataOutputStream.writeUTF,
     * which throws NullPointerException on null.
     */
    public final void setUsername(String value) {
        String source = value;
        if (source == null) {
            source = "";
        }
        Settings clone = copy(instance);
        clone.username = source;
        Dispatcher.saveSettings(clone);
        username = source;
    }

    public final String getPassword() {
        return password;
    }

    /**
     * Same null handling as setUsername, so the record always has a string to write for the
     * password.
     */
    public final void setPassword(String pwd) {
        if (pwd == null) {
            pwd = "";
        }
        Settings clone = copy(instance);
        clone.password = pwd;
        Dispatcher.saveSettings(clone);
        this.password = pwd;
    }

    public final int getCredits() {
        return credits;
    }

    public final void setCredits(int value) {
        Settings clone = copy(instance);
        clone.credits = value;
        Dispatcher.saveSettings(clone);
        credits = value;
    }

    public final String getPrefix() {
        return prefix;
    }

    /**
     * null is replaced for the same writeUTF reason. isItalianNumber also calls equals on prefix,
     * so a non-null value avoids a NullPointerException there.
     */
    public final void setPrefix(String pfx) {
        String source = pfx;
        if (source == null) {
            source = "";
        }
        Settings clone = copy(instance);
        clone.prefix = source;
        Dispatcher.saveSettings(clone);
        prefix = source;
    }

    public final void setAutoLogin(boolean value) {
        Settings clone = copy(instance);
        clone.autoLogin = value;
        Dispatcher.saveSettings(clone);
        autoLogin = value;
    }

    public final boolean isAutoLogin() {
        return autoLogin;
    }

    public final void setServerHost(String host) {
        Settings clone = copy(instance);
        clone.serverHost = host;
        Dispatcher.saveSettings(clone);
        serverHost = host;
    }

    public final String getServerHost() {
        return serverHost;
    }

    public final void setMobileHost(String host) {
        Settings clone = copy(instance);
        clone.mobileHost = host;
        Dispatcher.saveSettings(clone);
        this.mobileHost = host;
    }

    public final String getMobileHost() {
        return mobileHost;
    }

    public final void setPsHost(String host) {
        Settings clone = copy(instance);
        clone.psHost = host;
        Dispatcher.saveSettings(clone);
        this.psHost = host;
    }

    public final String getPsHost() {
        return psHost;
    }

    public final void setPhoneNumber(String number) {
        Settings clone = copy(instance);
        clone.phoneNumber = number;
        Dispatcher.saveSettings(clone);
        phoneNumber = number;
    }

    public final String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Only moves forward: a time equal to or earlier than the stored one is ignored and nothing is
     * saved. Example: with 5000 stored, a call with 4000 changes nothing, while 6000 is saved.
     */
    public final void setLastSentTime(long time) {
        if (time > lastSentTime) {
            Settings clone = copy(instance);
            clone.lastSentTime = time;
            Dispatcher.saveSettings(clone);
            lastSentTime = time;
        }
    }

    public final long getLastSentTime() {
        return lastSentTime;
    }

    /**
     * Moves forward like setLastSentTime, but 0 is also accepted as a reset. After a reset, any
     * positive time is accepted again.
     */
    public final void setLastCheckTime(long time) {
        if (time > lastCheckTime || time == 0) {
            Settings clone = copy(instance);
            clone.lastCheckTime = time;
            Dispatcher.saveSettings(clone);
            lastCheckTime = time;
        }
    }

    public final long getLastCheckTime() {
        return lastCheckTime;
    }

    /**
     * Static reader on the shared instance, with the same getInstance precondition as
     * isNotifications.
     */
    public static boolean isLoggedIn() {
        return instance.loggedIn;
    }

    public final void setLoggedIn(boolean flag) {
        Settings clone = copy(instance);
        clone.loggedIn = flag;
        Dispatcher.saveSettings(clone);
        loggedIn = flag;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    /**
     * Stored without checking; isValidErrorCode later reports whether it is one of the accepted
     * codes.
     */
    public final void setErrorCode(int code) {
        Settings clone = copy(instance);
        clone.errorCode = code;
        Dispatcher.saveSettings(clone);
        errorCode = code;
    }

    public final String getSender() {
        return sender;
    }

    public final void setSender(String sender) {
        Settings clone = copy(instance);
        clone.sender = sender;
        Dispatcher.saveSettings(clone);
        this.sender = sender;
    }

    public final boolean isSilent() {
        return silent;
    }

    public final void setSilent(boolean value) {
        Settings clone = copy(instance);
        clone.silent = value;
        Dispatcher.saveSettings(clone);
        this.silent = value;
    }

    public final String getOperator() {
        return operator;
    }

    public final void setOperator(String value) {
        Settings clone = copy(instance);
        clone.operator = value;
        Dispatcher.saveSettings(clone);
        this.operator = value;
    }

    public final String getGatewayCode() {
        return gatewayCode;
    }

    public final void setGatewayCode(String code) {
        Settings clone = copy(instance);
        clone.gatewayCode = code;
        Dispatcher.saveSettings(clone);
        this.gatewayCode = code;
    }

    public final boolean isConfirmed() {
        return confirmed;
    }

    /**
     * One-way latch: the argument is ignored and true is always stored, so this method cannot
     * clear the flag.
     */
    public final void setConfirmed(boolean flag) {
        Settings clone = copy(instance);
        clone.confirmed = true;
        Dispatcher.saveSettings(clone);
        this.confirmed = true;
    }

    public final byte getSendMode() {
        return sendMode;
    }

    /**
     * The int is narrowed to a byte, so values outside -128 to 127 wrap; for example 257 is kept
     * as 1.
     */
    public final void setSendMode(int mode) {
        Settings clone = copy(instance);
        clone.sendMode = (byte) mode;
        Dispatcher.saveSettings(clone);
        sendMode = (byte) mode;
    }

    public final boolean isPaid() {
        return paid;
    }

    public final void setPaid(boolean value) {
        Settings clone = copy(instance);
        clone.paid = value;
        Dispatcher.saveSettings(clone);
        paid = value;
    }

    public final int getMaxChars() {
        return maxChars;
    }

    public final boolean isAutoUpdate() {
        return autoUpdate;
    }

    public final void setAutoUpdate(boolean flag) {
        Settings clone = copy(instance);
        clone.autoUpdate = flag;
        Dispatcher.saveSettings(clone);
        autoUpdate = flag;
    }

    /**
     * dirty has no getter here; it is only saved and carried in the record.
     */
    public final void setDirty(boolean value) {
        Settings clone = copy(instance);
        clone.dirty = value;
        Dispatcher.saveSettings(clone);
        dirty = value;
    }

    public final String getRecipients() {
        return recipients;
    }

    public final void setRecipients(String value) {
        Settings clone = copy(instance);
        clone.recipients = value;
        Dispatcher.saveSettings(clone);
        this.recipients = value;
    }

    /**
     * Looks only at the first comma-separated recipient. It returns false when the split yields
     * null or that entry starts with "00", and otherwise true only while prefix is "0039".
     * Example: recipients "3470000000,0044..." with the default prefix gives true.
     */
    public final boolean isItalianNumber() {
        String[] parts = Utils.split(recipients, ",");
        if (parts == null || parts[0].startsWith("00")) {
            return false;
        }
        if (prefix.equals("0039")) {
            return true;
        }
        return false;
    }

    public final String getAlias() {
        return alias;
    }

    public final void setAlias(String value) {
        Settings clone = copy(instance);
        clone.alias = value;
        Dispatcher.saveSettings(clone);
        this.alias = value;
    }

    public final String getSubject() {
        return subject;
    }

    public final void setSubject(String value) {
        Settings clone = copy(instance);
        clone.subject = value;
        Dispatcher.saveSettings(clone);
        this.subject = value;
    }

    public final boolean isFirstRun() {
        return firstRun;
    }

    /**
     * Same one-way latch as setConfirmed: the argument is ignored and true is stored.
     */
    public final void setFirstRun(boolean flag) {
        Settings clone = copy(instance);
        clone.firstRun = true;
        Dispatcher.saveSettings(clone);
        firstRun = true;
    }

    public final boolean isIntroShown() {
        return introShown;
    }

    /**
     * One-way latch again; only true is ever stored.
     */
    public final void setIntroShown(boolean flag) {
        Settings clone = copy(instance);
        clone.introShown = true;
        Dispatcher.saveSettings(clone);
        introShown = true;
    }

    public final boolean isPremium() {
        return premium;
    }

    public final void setPremium(boolean flag) {
        Settings clone = copy(instance);
        clone.premium = flag;
        Dispatcher.saveSettings(clone);
        this.premium = flag;
    }

    public final int getErrors() {
        return errors;
    }

    public final void setErrors(int value) {
        Settings clone = copy(instance);
        clone.errors = value;
        Dispatcher.saveSettings(clone);
        errors = value;
    }

    public final long getLastRequest() {
        return lastRequest;
    }

    /**
     * Unlike the other time setters, this one stores any value, so the mark can move backwards.
     */
    public final void setLastRequest(long time) {
        Settings clone = copy(instance);
        clone.lastRequest = time;
        Dispatcher.saveSettings(clone);
        lastRequest = time;
    }

    public final boolean isRated() {
        return rated;
    }

    /**
     * One-way latch; the argument has no effect.
     */
    public final void setRated(boolean flag) {
        Settings clone = copy(instance);
        clone.rated = true;
        Dispatcher.saveSettings(clone);
        rated = true;
    }

    public final int getPending() {
        return pending;
    }

    public final void setPending(int count) {
        Settings clone = copy(instance);
        clone.pending = count;
        Dispatcher.saveSettings(clone);
        pending = count;
    }

    public final boolean isShowAds() {
        return showAds;
    }

    public final void setShowAds(boolean flag) {
        Settings clone = copy(instance);
        clone.showAds = flag;
        Dispatcher.saveSettings(clone);
        showAds = flag;
    }

    public final boolean isAdShown() {
        return adShown;
    }

    /**
     * One-way latch; calling it with false still stores true.
     */
    public final void setAdShown(boolean flag) {
        Settings clone = copy(instance);
        clone.adShown = true;
        Dispatcher.saveSettings(clone);
        adShown = true;
    }

    public final boolean isSynced() {
        return synced;
    }

    /**
     * One-way latch; once saved as true the flag stays true through this method.
     */
    public final void setSynced(boolean flag) {
        Settings clone = copy(instance);
        clone.synced = true;
        Dispatcher.saveSettings(clone);
        synced = true;
    }

    public final boolean isAutoSync() {
        return autoSync;
    }

    public final void setAutoSync(boolean flag) {
        Settings clone = copy(instance);
        clone.autoSync = flag;
        Dispatcher.saveSettings(clone);
        autoSync = flag;
    }

    public final void setStatusHost(String host) {
        Settings clone = copy(instance);
        clone.statusHost = host;
        Dispatcher.saveSettings(clone);
        statusHost = host;
    }

    public final long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Same rule as setLastCheckTime: only later times are stored, and 0 acts as a reset.
     */
    public final void setLastUpdate(long time) {
        if (time > lastUpdate || time == 0) {
            Settings clone = copy(instance);
            clone.lastUpdate = time;
            Dispatcher.saveSettings(clone);
            lastUpdate = time;
        }
    }

    public final String getUdpHost() {
        return udpHost;
    }

    public final void setUdpHost(String host) {
        Settings clone = copy(instance);
        clone.udpHost = host;
        Dispatcher.saveSettings(clone);
        udpHost = host;
    }

    public final byte getLanguage() {
        return language;
    }

    /**
     * Any byte is accepted. getLanguageCode treats only 0 as "it" and every other value as "en".
     */
    public final void setLanguage(byte lang) {
        Settings clone = copy(instance);
        clone.language = lang;
        Dispatcher.saveSettings(clone);
        language = lang;
    }

    public final String getLanguageCode() {
        return language == 0 ? "it" : "en";
    }

    /**
     * Only an exact "it" selects 0; every other code, "IT" and "de" included, selects 1. A null
     * code throws NullPointerException.
     */
    public final void setLanguageName(String code) {
        if (code.equals("it")) {
            setLanguage((byte) 0);
        } else {
            setLanguage((byte) 1);
        }
    }

    public final boolean isDebug() {
        return debug;
    }

    public final void setDebug(boolean flag) {
        Settings clone = copy(instance);
        clone.debug = flag;
        Dispatcher.saveSettings(clone);
        debug = flag;
    }

    public final byte getTheme() {
        return theme;
    }

    public final void setTheme(byte value) {
        Settings clone = copy(instance);
        clone.theme = value;
        Dispatcher.saveSettings(clone);
        theme = value;
    }

    /**
     * Reads each field in the order writeTo writes it, with the matching type: int, UTF string,
     * boolean, long or byte. If a read fails, fields before the failure keep the new values and
     * the rest keep their previous ones. The stack trace is printed and nothing is thrown to the
     * caller.
     */
    public final void readFrom(DataInputStream in) {
        try {
            this.sentCount = in.readInt();
            this.notifications = in.readInt();
            this.marketing = in.readInt();
            this.reportMode = in.readInt();
            this.vibration = in.readInt();
            this.maxRetries = in.readInt();
            this.username = in.readUTF();
            this.password = in.readUTF();
            this.sentToday = in.readInt();
            this.credits = in.readInt();
            this.sound = in.readInt();
            this.prefix = in.readUTF();
            this.autoLogin = in.readBoolean();
            this.serverHost = in.readUTF();
            this.mobileHost = in.readUTF();
            this.psHost = in.readUTF();
            this.phoneNumber = in.readUTF();
            this.lastSentTime = in.readLong();
            this.lastCheckTime = in.readLong();
            this.loggedIn = in.readBoolean();
            this.intervalIndex = in.readInt();
            this.errorCode = in.readInt();
            this.sender = in.readUTF();
            this.silent = in.readBoolean();
            this.operator = in.readUTF();
            this.gatewayCode = in.readUTF();
            this.confirmed = in.readBoolean();
            this.sendMode = in.readByte();
            this.paid = in.readBoolean();
            this.maxChars = in.readInt();
            this.dirty = in.readBoolean();
            this.autoUpdate = in.readBoolean();
            this.recipients = in.readUTF();
            this.alias = in.readUTF();
            this.subject = in.readUTF();
            this.firstRun = in.readBoolean();
            this.introShown = in.readBoolean();
            this.premium = in.readBoolean();
            this.lastId = in.readInt();
            this.lastRequest = in.readLong();
            this.rated = in.readBoolean();
            this.pending = in.readInt();
            this.showAds = in.readBoolean();
            this.adShown = in.readBoolean();
            this.errors = in.readInt();
            this.synced = in.readBoolean();
            this.autoSync = in.readBoolean();
            this.statusHost = in.readUTF();
            this.lastUpdate = in.readLong();
            this.udpHost = in.readUTF();
            this.language = in.readByte();
            this.debug = in.readBoolean();
            this.theme = in.readByte();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * IOException is caught and dropped, so after a failed write the stream holds only the fields
     * written before it and the caller gets no signal.
     */
    public final void writeTo(DataOutputStream out) {
        try {
            out.writeInt(sentCount);
            out.writeInt(notifications);
            out.writeInt(marketing);
            out.writeInt(reportMode);
            out.writeInt(vibration);
            out.writeInt(maxRetries);
            out.writeUTF(username);
            out.writeUTF(password);
            out.writeInt(sentToday);
            out.writeInt(credits);
            out.writeInt(sound);
            out.writeUTF(prefix);
            out.writeBoolean(autoLogin);
            out.writeUTF(serverHost);
            out.writeUTF(mobileHost);
            out.writeUTF(psHost);
            out.writeUTF(phoneNumber);
            out.writeLong(lastSentTime);
            out.writeLong(lastCheckTime);
            out.writeBoolean(loggedIn);
            out.writeInt(intervalIndex);
            out.writeInt(errorCode);
            out.writeUTF(sender);
            out.writeBoolean(silent);
            out.writeUTF(operator);
            out.writeUTF(gatewayCode);
            out.writeBoolean(confirmed);
            out.writeByte(sendMode);
            out.writeBoolean(paid);
            out.writeInt(maxChars);
            out.writeBoolean(dirty);
            out.writeBoolean(autoUpdate);
            out.writeUTF(recipients);
            out.writeUTF(alias);
            out.writeUTF(subject);
            out.writeBoolean(firstRun);
            out.writeBoolean(introShown);
            out.writeBoolean(premium);
            out.writeInt(lastId);
            out.writeLong(lastRequest);
            out.writeBoolean(rated);
            out.writeInt(pending);
            out.writeBoolean(showAds);
            out.writeBoolean(adShown);
            out.writeInt(errors);
            out.writeBoolean(synced);
            out.writeBoolean(autoSync);
            out.writeUTF(statusHost);
            out.writeLong(lastUpdate);
            out.writeUTF(udpHost);
            out.writeByte(language);
            out.writeBoolean(debug);
            out.writeByte(theme);
        } catch (IOException e) {
        }
    }

    /**
     * Every instance reports id 0 and setId ignores its argument, so the StateHolder id never
     * changes.
     */
    public final int getId() {
        return 0;
    }

    public final void setId(int id) {
    }

    /**
     * Accepts codes 0 to 6 and 8 to 11. Code 7, negatives and anything from 12 up give false.
     */
    public final boolean isValidErrorCode() {
        switch (errorCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
                return true;
            case 7:
            default:
                return false;
        }
    }

    /**
     * Returns a new instance holding default field values, not this object's values. The setters
     * use the private copy(Settings) instead.
     */
    public final StateHolder copy() {
        return new Settings();
    }
}
