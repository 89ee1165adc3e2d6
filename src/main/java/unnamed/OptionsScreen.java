/*
 * Backs several option and account pages, each chosen by the integer index set through setIndex.
 * For the chosen index it fills the list labels, hint text and current value, compares form input
 * against the stored Settings, and writes accepted choices back. Account, contact and date input
 * is checked field by field and packed into requests sent through the session manager. Server
 * replies come back to showResult, which picks a branch by action code, updates Settings and the
 * static flags shared by all instances, and reports an event number to the handler. It also
 * fetches a fixed list of images over HTTP one file per worker thread, switching once to a mirror
 * base URL when a file fails.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import ralbezo.Ralbezo;

public final class OptionsScreen
        extends BaseView
        implements CallbackListener, MessageSink, StatusListener, Runnable {

    /**
     * Copied to new instances by copyState along with the other preset fields.
     */
    public String presetEmail = "";
    public String presetPhone = "";
    public String presetPassword = "";

    /**
     * Sent with the account fields by sendRequest; validateAndStore fills senderNumber with the
     * digits-only form of the number the user typed.
     */
    public String presetSessionId = "";
    public String senderNumber = "";

    /**
     * Array form of selectedItems, rebuilt by sendItems each time it builds a purchase request.
     */
    public MultiValueContact[] items;
    /**
     * Dotted version taken from the "v" parameter of a successful "ai" reply, e.g. "2051" becomes
     * "2.05.1".
     */
    public String updateVersion = "";
    public ProfileSettings pendingRecord;

    public int position = 0;

    /**
     * Filled just before a failure event is sent to the handler, so the handler can read the text
     * for that event.
     */
    public String errorMessage = "";

    public String presetUsername = "";
    /**
     * Passed to both MultiValueContact.toArray and RequestFactory.purchase, so the array and the
     * request are built with the same setting.
     */
    public boolean multiPart = false;
    /**
     * Set to true when an "n" reply carries an "o" group; it then requires the owner values to
     * match the number of selected contacts.
     */
    public boolean hasOptions = false;
    /**
     * When true, a successful "n" reply skips the count checks and saving and reports event 13
     * directly; it also picks message 6051 instead of 6050 on a parse failure.
     */
    public boolean isReadOnly = false;

    /**
     * entries, entryEnabled and entryAuto are parallel arrays built by parseSettingsList, one slot
     * per "p" entry, all the same length as labels.
     */
    public QueryRequest[] entries;
    public boolean[] entryEnabled;
    public boolean[] entryAuto;
    /**
     * Parsed from the "n" parameter of a "t" reply and -1 until then; auto flags in the entries
     * are honoured only when it is 0.
     */
    public int mode = -1;

    public String[] labels;

    public String text = "";
    /**
     * URL-decoded from a "t" reply; hasChanged for index 45 compares the selected choice text
     * against these, and a null value skips that comparison.
     */
    public String filterSender;
    public String filterOwner;
    /**
     * Vector of contacts to send, filled from the contact reader result in onMessage and by
     * addItems; addItems skips entries already present.
     */
    private Vector selectedItems;
    /**
     * Labels for the list on the current index; which of selected or selectedIndex holds the
     * current value is told by boolValued.
     */
    public String choices[];
    public String hint;
    public boolean selected;
    public boolean enabledFlag = false;
    public int selectedIndex;
    public boolean boolValued = false;
    /**
     * Receives events 31 and 32 from dispatchAction.
     */
    public ScreenController2 dispatcher;
    private String tag = "";
    /**
     * accountName, secret and contact are set together by validateAndStore only after every check
     * passes, and sendRequest sends them; a successful "z" reply stores secret as the password.
     */
    public String accountName = "";
    public String secret = "";
    public String contact = "";

    /**
     * Task awaiting a contact reader callback: 0 after startServiceLookup, 1 after
     * startLoadingLists, -1 when none; onMessage and onError reset it to -1 in a finally block.
     */
    private int pendingTask = -1;

    /**
     * fileList, baseUrl, currentUrl and fileIndex form the download cursor; downloadNextFile sets
     * currentUrl before starting the thread whose run method reads it.
     */
    private String[] fileList;
    private String baseUrl;
    private String currentUrl;
    private int fileIndex = 0;
    /**
     * Set by finishDownload; when set, the completion branch of downloadNextFile skips setAdShown
     * and setErrors.
     */
    private boolean fallbackUsed = false;
    /**
     * Chooses error code 105 instead of 8 and the main screen instead of the account or panel
     * screen once the download ends.
     */
    private boolean isRetry = false;
    /**
     * Full image set of eleven files, fetched in this order when startImageDownload is not limited
     * to the default set.
     */
    private static String[] imageNames = new String[]{
            "1.png", "2.png", "3.png", "4.png", "5.png", "8.png", "9.png", "a.png", "b.png", "c.png", "d.png"
    };

    /**
     * Single-file set used when startImageDownload is asked for the default image only; stored
     * images are not deleted first in that case.
     */
    private static String[] defaultImageNames = new String[]{
            "d.png"
    };

    private boolean pendingFlag = false;
    /**
     * Static, so shared by every instance; a successful "w" reply with it set reports event 29
     * instead of 3 and clears it, and any failed "w" reply clears it too.
     */
    public static boolean retryPending = false;
    /**
     * Set when a reply carries "b" equal to "1"; only showSavedDialog clears it.
     */
    public static boolean skipDialog = false;
    /**
     * Set whenever a reply carries a "g" parameter, even when the value fails to parse.
     */
    public static boolean gotGroupCount = false;

    /**
     * Set by a successful "w" reply; a "z" reply with status 171 then uses message 4055 instead of
     * 4053. Cleared after a successful "z" reply and after any "y" reply.
     */
    public static boolean waitingConfirm = false;
    /**
     * When set, a successful "z" reply takes the retrySend path instead of the new request, and
     * clears the flag.
     */
    public static boolean skipReset = false;
    public static boolean flagF = false;
    public static boolean needsInvite = false;

    /**
     * Last "g" value that parsed as an integer; a value above zero also marks Settings as synced.
     */
    public static int groupCount = 0;
    public static int profileReplyMode = 0;

    public OptionsScreen(Ralbezo ralbezo) {
        super(ralbezo);
    }

    /**
     * The name is checked first, so when both values are empty the name message 2061 is thrown.
     */
    public static void checkCredentials(String name, String password) throws ServiceException {
        if (Utils.isEmpty(name)) {
            throw new ServiceException(LangStrings.getString(2061));
        } else if (Utils.isEmpty(password)) {
            throw new ServiceException(LangStrings.getString(2062));
        }
    }

    /**
     * The username is always stored; the password only when silent mode is off and the value is
     * non-empty, so an empty password keeps the previous one.
     */
    public static void saveAccount(String name, String password) {
        Settings.getInstance().setUsername(name);
        if (!Settings.getInstance().isSilent()) {
            if (!Utils.isEmpty(password)) {
                Settings.getInstance().setPassword(password);
            }
        }
    }

    /**
     * While silent mode is on, saveAccount stores no password; a successful "z" reply turns it off
     * again.
     */
    public static void enableSilentMode() {
        Settings.getInstance().setSilent(true);
    }

    /**
     * Indices without an entry here return an empty title, e.g. 38, which does get choices and a
     * hint in setIndex.
     */
    public final String getTitle() {
        switch (this.index) {
            case 8:
                return LangStrings.getString(260);
            case 9:
                return LangStrings.getString(1004);
            case 10:
                return LangStrings.getString(1005);
            case 11:
                return LangStrings.getString(1006);
            case 13:
                return LangStrings.getString(1020);
            case 14:
                return LangStrings.getString(1012);
            case 15:
                return LangStrings.getString(1014);
            case 17:
                return LangStrings.getString(1013);
            case 67:
                return LangStrings.getString(1027);
            case 77:
                return LangStrings.getString(1205);
            default:
                return "";
        }
    }

    public static String getStoredName() {
        return Settings.getInstance().getUsername();
    }

    public static String getStoredSecret() {
        return Settings.getInstance().getPassword();
    }

    /**
     * Reads the value from the choice form for the current index and stores it in Settings.
     * Returns false only for index 8 when the chosen position is below the stored one; then event
     * 36 goes to the handler and nothing is stored. Because lower positions are diverted,
     * applyCount is reached here only for equal or higher ones, so its clearing branch does not
     * run from this path.
     */
    public final boolean applySetting(ChoiceForm form, boolean checked) throws TransferFailure {
        boolean accepted = true;
        switch (this.index) {
            case 8:
                if (form.getSelectedIndex() < Settings.getInstance().getIntervalIndex()) {
                    this.handler.onResult(this, 36);
                    accepted = false;
                } else {
                    this.applyCount(form);
                }
                break;
            case 9:
                Settings.getInstance().setVibration(checked);
                break;
            case 10:
                // oldMode is read before the store so the main screen is reloaded only when the
                // mode really changed and the account is paid.
                int oldMode = Settings.getInstance().getReportMode();
                int newMode = form.getSelectedIndex();
                // list position -> stored report mode
                switch (newMode) {
                    // Positions 0, 1 and 2 are stored as modes 3, 1 and 0; e.g. picking the first
                    // entry stores 3. setIndex applies the reverse mapping.
                    case 0:
                        newMode = 3;
                        break;
                    case 1:
                        newMode = 1;
                        break;
                    case 2:
                        newMode = 0;
                        break;
                }

                Settings.getInstance().setReportMode(newMode);
                if (oldMode != Settings.getInstance().getReportMode() && Settings.getInstance().isPaid()) {
                    this.platform.getMainScreen().reload();
                }
                break;
            case 11:
                Settings.getInstance().setMarketing(checked);
                break;
            case 13:
                // Send mode and language are stored as the raw list position, with no mapping.
                int sendMode = form.getSelectedIndex();
                Settings.getInstance().setSendMode(sendMode);
                break;
            case 14:
                Settings.getInstance().setNotifications(checked);
                break;
            case 15:
                Settings.getInstance().setSound(checked);
                break;
            case 17:
                // Main screen items are reloaded because the stored flag changes what they show.
                Settings.getInstance().setLoggedIn(checked);
                this.platform.getMainScreen().reloadItems();
                break;
            case 67:
                Settings.getInstance().setShowAds(checked);
                break;
            case 77:
                int language = form.getSelectedIndex();
                Settings.getInstance().setLanguage((byte) language);
        }

        return accepted;
    }

    /**
     * Stores the chosen position as the interval index; when it is lower than the stored one,
     * received and sent messages are cleared first. Example: stored 2, chosen 0 clears both lists
     * and then stores 0. Main screen items are reloaded either way.
     */
    public final void applyCount(ChoiceForm form) throws TransferFailure {
        int count;
        if ((count = form.getSelectedIndex()) < Settings.getInstance().getIntervalIndex()) {
            Dispatcher.clearReceivedMessages();
            Dispatcher.clearSentMessages();
        }

        Settings.getInstance().setIntervalIndex(count);
        this.platform.getMainScreen().reloadItems();
    }

    /**
     * Drops the per-index labels and hint; setIndex fills them again.
     */
    public final void detach() {
        super.detach();
        this.choices = null;
        this.hint = null;
    }

    /**
     * Runs three switches on the new index: list labels, hint text, then the current value from
     * Settings. super.setIndex must run first so that this.index holds the new value for all
     * three.
     */
    public final void setIndex(int newIndex) {
        super.setIndex(newIndex);
        switch (this.index) {
            case 8:
                // Labels 30, 60, 100 and 500; what is stored is the chosen position 0 to 3, not
                // the number shown.
                this.choices = new String[]{String.valueOf(30), String.valueOf(60), String.valueOf(100), String.valueOf(500)};
                break;
            case 9:
                this.choices = new String[]{LangStrings.getString(1030), LangStrings.getString(1031)};
                break;
            case 10:
                this.choices = new String[]{LangStrings.getString(1037), LangStrings.getString(1034), LangStrings.getString(1035)};
                break;
            case 11:
                this.choices = new String[]{LangStrings.getString(1032), LangStrings.getString(1033)};
                break;
            case 13:
                this.choices = new String[]{LangStrings.getString(1105), LangStrings.getString(1106), LangStrings.getString(1107)};
                break;
            case 14:
                this.choices = new String[]{LangStrings.getString(221), LangStrings.getString(222)};
                break;
            case 15:
                this.choices = new String[]{LangStrings.getString(1038), LangStrings.getString(1039)};
                break;
            case 17:
            case 67:
                this.choices = new String[]{LangStrings.getString(221), LangStrings.getString(222)};
                break;
            case 38:
                this.choices = new String[]{LangStrings.getString(1122), LangStrings.getString(1123)};
                break;
            case 77:
                this.choices = new String[]{LangStrings.getString(1214), LangStrings.getString(1215)};
        }
        switch (this.index) {
            case 8:
                this.hint = LangStrings.getString(9005);
                break;
            case 9:
                this.hint = LangStrings.getString(9004);
                break;
            case 10:
                this.hint = LangStrings.getString(9003);
                break;
            case 11:
                this.hint = LangStrings.getString(9002);
                break;
            case 13:
                this.hint = LangStrings.getString(9016);
                break;
            case 14:
                this.hint = LangStrings.getString(9000);
                break;
            case 15:
                this.hint = LangStrings.getString(9023);
                break;
            case 17:
                this.hint = LangStrings.getString(9008);
                break;
            case 18:
                this.hint = LangStrings.getString(1209);
                break;
            case 22:
                this.hint = LangStrings.getString(9009);
                break;
            case 29:
            case 56:
                // The hint lists the numbers from buildFilterString; a comma means more than one
                // number, so string 9012 is used instead of 9011, e.g. "a,b" takes 9012 and "a"
                // takes 9011. The list replaces "%t%" in the chosen string.
                String numbers = buildFilterString();
                boolean several = false;
                if (numbers.indexOf(",") != -1) {
                    several = true;
                }

                if (!several) {
                    this.hint = Utils.replace(LangStrings.getString(9011), "%t%", numbers, false);
                } else {
                    this.hint = Utils.replace(LangStrings.getString(9012), "%t%", numbers, false);
                }
                break;
            case 30:
            case 60:
                this.hint = LangStrings.getString(9014);
                break;
            case 38:
                this.hint = LangStrings.getString(9018);
                break;
            case 67:
                this.hint = LangStrings.getString(9020);
        }

        // Sets either selected (for on/off pages) or selectedIndex (for list pages), and
        // boolValued tells which of the two is meant.
        switch (this.index) {
            case 8:
                this.selectedIndex = Settings.getInstance().getIntervalIndex();
                this.boolValued = false;
                break;
            case 9:
                this.selected = Settings.getInstance().isVibration();
                this.boolValued = true;
                break;
            case 10:
                // Reverse of the mapping in applySetting: modes 3 and 2 both show as position 0,
                // mode 1 as 1 and mode 0 as 2; any other stored mode leaves selectedIndex
                // unchanged.
                switch (Settings.getInstance().getReportMode()) {
                    case 0:
                        this.selectedIndex = 2;
                        break;
                    case 1:
                        this.selectedIndex = 1;
                        break;
                    case 2:
                        this.selectedIndex = 0;
                        break;
                    case 3:
                        this.selectedIndex = 0;
                }

                this.boolValued = false;
                break;
            case 11:
                Settings.getInstance();
                this.selected = Settings.isMarketing();
                this.boolValued = true;
                break;
            case 13:
                this.selectedIndex = Settings.getInstance().getSendMode();
                this.boolValued = false;
                break;
            case 14:
                Settings.getInstance();
                this.selected = Settings.isNotifications();
                this.boolValued = true;
                break;
            case 15:
                this.selected = Settings.getInstance().isSound();
                this.boolValued = true;
                break;
            case 17:
                Settings.getInstance();
                this.selected = Settings.isLoggedIn();
                this.boolValued = true;
                break;
            case 67:
                this.selected = Settings.getInstance().isShowAds();
                this.boolValued = true;
                break;
            case 77:
                this.selectedIndex = Settings.getInstance().getLanguage();
                this.boolValued = false;
        }

    }

    /**
     * An empty field clears the prefix. A non-empty field must pass isValidPrefix or an
     * ServiceException is thrown unchecked through rethrow.
     */
    public static void saveInputField(TextField input) {
        // A null field leaves the prefix as it is.
        if (input != null) {
            String prefix;
            try {
                if (input != null) {
                    if (!Utils.isEmpty(prefix = input.getString())) {
                        if (Utils.isValidPrefix(prefix)) {
                            Settings.getInstance().setPrefix(prefix);
                        } else {
                            throw new ServiceException(LangStrings.getString(6052));
                        }
                    } else {
                        Settings.getInstance().setPrefix("");
                    }
                }
            } catch (Throwable err) {
                throw rethrow(err);
            }
        }
    }

    /**
     * Builds the contact request from the fields filled by validateAndStore, adding the
     * "ralbezo_dwsource" application property as its source; this object is passed as the listener
     * for the reply.
     */
    public final void sendRequest(boolean flag) {
        String source = this.platform.getAppProperty("ralbezo_dwsource");
        Request request = RequestFactory.newContactRequest(this.accountName, this.secret, this.contact, this.presetSessionId, this.senderNumber, source, flag);
        Ralbezo.getSessionManager().start(request, this, false, false, false);
    }

    /**
     * Dispatches a server reply by action code. Status 20 is treated as success in every branch.
     * Other codes map to handler events, and unknown codes show the server's own message. Any
     * ServiceException from a screen change is swallowed.
     */
    public final void showResult(ResponseParser response, String action) {
        try {
            int status = response.getStatus();
            String value;

            // "e" reply: the flag, group count and data key are stored before the status is
            // examined, so they are kept even when the status is a failure.
            if (action.equals("e")) {
                markFlagFromResponse(response);
                storeGroupCount(response);
                storeDataKey(response);

                switch (status) {
                    case 20:
                        this.handler.onResult(this, 2);
                        break;
                    case 35:
                        // The message for status 35 depends on the page: index 6 uses 4006, and
                        // every other index uses 4063.
                        switch (this.index) {
                            case 5:
                                this.errorMessage = LangStrings.getString(4063);
                                break;
                            case 6:
                                this.errorMessage = LangStrings.getString(4006);
                                break;
                            default:
                                this.errorMessage = LangStrings.getString(4063);
                        }

                        this.handler.onResult(this, 0);
                        break;
                    case 63:
                        this.handler.onResult(this, 1);
                        break;
                    default:
                        this.errorMessage = response.messageFor(null);
                        this.handler.onResult(this, 0);
                        break;
                }

            } else if (action.equals("w")) {
                // "w" reply: stores the same three values as "e" first; statuses 20 and 63 are
                // handled alike, and every other status clears retryPending and sends its own
                // failure event.
                markFlagFromResponse(response);
                storeGroupCount(response);
                storeDataKey(response);

                switch (status) {
                    case 20:
                    case 63:
                        waitingConfirm = true;
                        if (retryPending) {
                            retryPending = false;
                            this.handler.onResult(this, 29);
                            return;
                        }

                        this.handler.onResult(this, 3);
                        break;
                    case 55:
                        retryPending = false;
                        this.errorMessage = response.messageFor(null);
                        this.handler.onResult(this, 33);
                        break;
                    case 62:
                        retryPending = false;
                        this.errorMessage = response.messageFor(null);
                        this.handler.onResult(this, 28);
                        break;
                    case 170:
                        retryPending = false;
                        this.errorMessage = response.messageFor(null);
                        this.handler.onResult(this, 34);
                        break;
                    default:
                        retryPending = false;
                        this.errorMessage = response.messageFor(null);
                        this.handler.onResult(this, 4);
                }

            } else if (action.equals("d")) {
                // "d" reply: on status 20 the group count and the optional sender from "p" are
                // stored, then the stored error code decides the next step. A valid code becomes 6
                // and opens panel 35; otherwise it becomes 102 and the main screen shows an info
                // alert.
                switch (status) {
                    case 20:
                        storeGroupCount(response);
                        if (!Utils.isEmpty(value = (String) response.getParams().get("p"))) {
                            try {
                                Settings.getInstance().setSender(value);
                            } catch (Exception e) {
                                // the sender is optional
                            }
                        }

                        if (Settings.getInstance().isValidErrorCode()) {
                            Settings.getInstance().setErrorCode(6);
                            this.showSavedDialog();
                        } else {
                            Settings.getInstance().setErrorCode(102);
                            this.platform.showMainScreen(false);
                            this.platform.showAlertFor(LangStrings.getString(22), LangStrings.getString(2056), AlertType.INFO, this.platform.getMainScreen());
                        }

                        return;
                    case 57:
                        this.platform.openPanel(null, 21);
                        break;
                    case 61:
                        Settings.getInstance().setErrorCode(1);
                        this.platform.showPanel(null, 3);
                        break;
                    default:
                        this.platform.showAccountScreenFor(response.messageFor(null));
                }

            } else if (action.equals("f")) {
                switch (status) {
                    case 20:
                        this.handler.onResult(this, 6);
                        break;
                    case 63:
                        this.errorMessage = LangStrings.getString(4064);
                        this.handler.onResult(this, 5);
                        break;
                    default:
                        this.errorMessage = response.messageFor(null);
                        this.handler.onResult(this, 5);
                }

            } else if (action.equals("n")) {
                switch (status) {
                    case 20:
                        try {
                            // The first-run flag is only ever set here, never cleared.
                            if (!Settings.getInstance().isFirstRun()) {
                                Settings.getInstance().setFirstRun(true);
                            }

                            // "n" reply: the "o" and "s" groups, when present, must each hold one
                            // value per selected contact. Example: three selected contacts and two
                            // sender values give message 4062 and event 12 without saving.
                            Hashtable groups = response.getGroups();
                            String[] ownerValues = null;
                            Object ownerGroup;
                            if ((ownerGroup = groups.get("o")) != null) {
                                this.hasOptions = true;
                                ownerValues = ((ParamList) ownerGroup).getValues();
                            }

                            Object senderGroup = groups.get("s");
                            String[] senderValues = null;
                            boolean hasSenders = false;
                            if (senderGroup != null) {
                                senderValues = ((ParamList) senderGroup).getValues();
                                hasSenders = true;
                            }

                            // When there is no selection, or neither group came back, and the page
                            // is not read-only, no event is sent.
                            if (this.selectedItems != null && (this.hasOptions || hasSenders) && !this.isReadOnly) {
                                int size = this.selectedItems.size();
                                if (hasSenders && senderValues.length != size) {
                                    this.errorMessage = LangStrings.getString(4062);
                                    this.handler.onResult(this, 12);
                                    return;
                                }

                                if (this.hasOptions && ownerValues.length != size) {
                                    this.errorMessage = LangStrings.getString(4062);
                                    this.handler.onResult(this, 12);
                                    return;
                                }

                                Dispatcher.saveRecipients(this.selectedItems, senderValues, ownerValues, hasSenders, this.hasOptions);
                                Ralbezo.countUnread();
                                this.handler.onResult(this, 13);
                            } else if (this.isReadOnly) {
                                this.handler.onResult(this, 13);
                            }

                            return;
                        } catch (Exception e) {
                            if (!this.isReadOnly) {
                                this.errorMessage = LangStrings.getString(6050);
                            } else {
                                this.errorMessage = LangStrings.getString(6051);
                            }

                            this.handler.onResult(this, 12);
                            return;
                        }

                    // Status 20 always returns above, so this branch only runs for other statuses.
                    default:
                        this.errorMessage = response.messageFor(null);
                        this.handler.onResult(this, 12);
                }

            } else if (action.equals("v")) {
                switch (status) {
                    case 20:
                        this.platform.showMainScreen(false);
                        this.platform.showAlertFor(LangStrings.getString(22), LangStrings.getString(1118), AlertType.INFO, this.platform.getMainScreen());
                        break;
                    default:
                        // "v" reply: either way the main screen is shown with an alert; a failure
                        // adds string 1119 after the server's message.
                        this.errorMessage = response.messageFor(null) + LangStrings.getString(1119);
                        this.platform.showMainScreen(false);
                        this.platform.showAlertFor(LangStrings.getString(26), this.errorMessage, AlertType.ERROR, this.platform.getMainScreen());
                }

            } else if (action.equals("m")) {
                switch (status) {
                    case 20:
                        this.handler.onResult(this, 17);
                        break;
                    case 120:
                        this.errorMessage = LangStrings.getString(1127);
                        this.handler.onResult(this, 18);
                        break;
                    default:
                        this.errorMessage = response.messageFor(null);
                        this.handler.onResult(this, 18);
                }

            } else if (action.equals("t")) {
                this.parseSettingsList(response, status);

            } else if (action.equals("u")) {
                switch (status) {
                    case 20:
                        this.handler.onResult(this, 21);
                        break;
                    default:
                        this.errorMessage = response.messageFor(null);
                        this.handler.onResult(this, 22);
                }

            } else if (action.equals("ah")) {
                // "ah" reply: the dialog is cleared before the status is checked, so it goes away
                // on both outcomes. On success a failed theme store is only printed and event 40
                // is still sent.
                this.platform.clearDialog();
                if (status != 20) {
                    this.platform.showSimpleAlert(LangStrings.getString(26), response.messageFor(null), AlertType.ERROR);
                } else {
                    try {
                        Settings.getInstance().setTheme((byte) 0);
                    } catch (ServiceException ex) {
                        ex.printStackTrace();
                    }

                    this.handler.onResult(this, 40);
                }

            } else if (action.equals("z")) {
                // "z" reply: on status 20 silent mode ends and the entered secret becomes the
                // password, then group count, data key and the optional sender are stored.
                switch (status) {
                    case 20:
                        Settings.getInstance().setSilent(false);
                        if (!Utils.isEmpty(this.secret)) {
                            Settings.getInstance().setPassword(this.secret);
                        }

                        storeGroupCount(response);
                        storeDataKey(response);
                        if (!Utils.isEmpty(value = (String) response.getParams().get("p"))) {
                            try {
                                Settings.getInstance().setSender(value);
                            } catch (Exception e) {
                                // the sender is optional
                            }
                        }

                        // A valid stored code without skipReset becomes 6 and starts a new request
                        // whose source is 4 for paid accounts and 0 otherwise, as getSourceCode
                        // gives. Otherwise skipReset is cleared, the code becomes 105, and the
                        // handler, which must be an ActionScreen here, retries its send.
                        if (Settings.getInstance().isValidErrorCode() && !skipReset) {
                            Settings.getInstance().setErrorCode(6);
                            int source = Settings.getInstance().isPaid() ? 4 : 0;
                            (new ResponseHandler(this)).request((byte) source);
                        } else {
                            skipReset = false;
                            Settings.getInstance().setErrorCode(105);
                            ((ActionScreen) this.handler).retrySend();
                        }

                        // Cleared only on success, so after a failed "z" a later status 171 still
                        // picks message 4055.
                        waitingConfirm = false;
                        return;
                    case 171:
                        if (waitingConfirm) {
                            this.errorMessage = LangStrings.getString(4055);
                        } else {
                            this.errorMessage = LangStrings.getString(4053);
                        }

                        this.handler.onResult(this, 23);
                        break;
                    default:
                        this.errorMessage = response.messageFor(null);
                        this.handler.onResult(this, 23);
                }

            } else if (action.equals("ai")) {
                // "ai" reply: a failure shows an alert and leaves the dialog; success clears it.
                // When "u" is "1" the version is formatted and event 37 sent; any other "u", or
                // none, gives event 38, and with no parameters at all no event is sent.
                if (status != 20) {
                    value = response.messageFor(null);
                    this.platform.showSimpleAlert(LangStrings.getString(26), value, AlertType.ERROR);
                } else {
                    this.platform.clearDialog();
                    Hashtable params;
                    if ((params = response.getParams()) != null) {
                        Object update;
                        if ((update = params.get("u")) != null) {
                            if (((String) update).equals("1")) {
                                Object version;
                                if ((version = params.get("v")) != null) {
                                    // The "v" value needs at least four characters, or substring
                                    // throws.
                                    this.updateVersion = ((String) version).substring(0, 1) + "." + ((String) version).substring(1, 3) + "." + ((String) version).substring(3, 4);
                                }

                                this.handler.onResult(this, 37);
                                return;
                            }

                            this.handler.onResult(this, 38);
                        } else {
                            this.handler.onResult(this, 38);
                        }
                    }
                }

            } else if (action.equals("y")) {
                switch (status) {
                    case 20:
                        // "y" reply: success and status 170 only send an event on pages 47 and 48;
                        // status 172 sends event 30 on any page.
                        switch (this.index) {
                            case 47:
                                this.handler.onResult(this, 24);
                                break;
                            case 48:
                                this.handler.onResult(this, 26);
                        }
                        break;
                    case 170:
                        switch (this.index) {
                            case 47:
                                this.errorMessage = response.messageFor(null);
                                this.handler.onResult(this, 34);
                                break;
                            case 48:
                                this.errorMessage = LangStrings.getString(4057);
                                this.handler.onResult(this, 35);
                        }
                        break;
                    case 172:
                        this.errorMessage = response.messageFor(null);
                        this.handler.onResult(this, 30);
                        break;
                    default:
                        switch (this.index) {
                            case 47:
                                this.errorMessage = response.messageFor(null);
                                this.handler.onResult(this, 25);
                                break;
                            case 48:
                                this.errorMessage = response.messageFor(null);
                                this.handler.onResult(this, 27);
                        }
                }

                // Reached after every "y" reply, whatever the status.
                waitingConfirm = false;
            }
        } catch (ServiceException e) {
            // a failed screen change leaves the current screen as it is
        }
    }

    /**
     * skipDialog is cleared only after the panel opens; if openPanel throws, the flag stays set.
     */
    private void showSavedDialog() throws ServiceException {
        this.platform.openPanel(null, 35);
        skipDialog = false;
    }

    /**
     * On status 20 reads the filter values "o" and "s" and the "p" entry list. Each entry gives a
     * label ("n"), an enabled flag ("s" equal to "1") and an auto flag ("a"). When there is no "p"
     * group the arrays from an earlier reply stay and event 19 is still sent.
     */
    private void parseSettingsList(ResponseParser response, int status) throws ServiceException {
        switch (status) {
            case 20:
                try {
                    Hashtable params = response.getParams();
                    Hashtable groups = response.getGroups();
                    this.filterOwner = Utils.urlDecode((String) params.get("o"));
                    this.filterSender = Utils.urlDecode((String) params.get("s"));
                    Object group;
                    SettingsStore[] stores;
                    if ((group = groups.get("p")) != null && (stores = ((ParamList) group).getParams()) != null) {
                        int count = stores.length;
                        this.entries = new QueryRequest[count];
                        this.labels = new String[count];
                        this.entryAuto = new boolean[count];
                        this.entryEnabled = new boolean[count];
                        // A missing or non-numeric "n" parameter throws here and ends in message
                        // 4062 with event 20.
                        this.mode = Integer.parseInt((String) params.get("n"));

                        for (int i = 0; i < count; ++i) {
                            this.labels[i] = Utils.urlDecode(stores[i].getEntry("n"));
                            this.entryEnabled[i] = stores[i].getEntry("s").equals("1");
                            String auto;
                            // Auto is true only when "a" is present, mode is 0 and "a" is not "0";
                            // e.g. mode 0 with "a" as "2" gives true, and mode 1 always gives
                            // false.
                            if ((auto = stores[i].getEntry("a")) != null && this.mode == 0) {
                                if (auto.equals("0")) {
                                    this.entryAuto[i] = false;
                                } else {
                                    this.entryAuto[i] = true;
                                }
                            } else {
                                this.entryAuto[i] = false;
                            }

                            this.entries[i] = new QueryRequest(this.labels[i], false, this.entryAuto[i], this.entryEnabled[i]);
                        }
                    }

                    this.handler.onResult(this, 19);
                    return;
                } catch (Exception e) {
                    this.errorMessage = LangStrings.getString(4062);
                    this.handler.onResult(this, 20);
                    return;
                }
            default:
                this.errorMessage = response.messageFor(null);
                this.handler.onResult(this, 20);
        }

    }

    /**
     * Writes the stored prefix as "00" followed by the "d" value, e.g. "44" becomes "0044",
     * replacing a prefix saved by saveInputField; with no "d" the prefix is untouched.
     */
    private static void storeDataKey(ResponseParser response) {
        Hashtable params;
        String key;
        if ((params = response.getParams()) != null && (key = (String) params.get("d")) != null) {
            Settings.getInstance().setPrefix("00" + key);
        }

    }

    /**
     * Only sets skipDialog, never clears it, so a reply without "b" keeps the earlier value.
     */
    private static void markFlagFromResponse(ResponseParser response) {
        Hashtable params;
        String flag;
        if ((params = response.getParams()) != null && (flag = (String) params.get("b")) != null && flag.equals("1")) {
            skipDialog = true;
        }

    }

    /**
     * A value that fails to parse leaves groupCount at its previous value but still marks it
     * received; a count of zero does not clear the synced flag.
     */
    private static void storeGroupCount(ResponseParser response) {
        Hashtable params;
        String count;
        if ((params = response.getParams()) != null && (count = (String) params.get("g")) != null) {
            try {
                if ((groupCount = Integer.parseInt(count)) > 0) {
                    Settings.getInstance().setSynced(true);
                }
            } catch (Exception e) {
                // a malformed count is ignored
            }

            gotGroupCount = true;
        }

    }

    /**
     * Messages passed here are ignored.
     */
    public final void showText(String message) {
    }

    /**
     * Checks in this order and throws the first failure unchecked: name present and at least three
     * characters; when checkPassword is set, a password of at least five characters that differs
     * from the name; a valid contact; the form confirmed; item 0 of the options group selected if
     * that group exists. The number check runs only when the form has a prefix field. The four
     * fields are stored only after all checks pass. The listener must be an SmsForm.
     */
    public final void validateAndStore(String name, String password, String contact, String number, boolean checkPassword) {
        try {
            if (Utils.isEmpty(name)) {
                throw new ServiceException(LangStrings.getString(2061));
            } else if (name.length() < 3) {
                throw new ServiceException(LangStrings.getString(2065));
            } else {
                if (checkPassword) {
                    checkPasswordLength(password);
                    if (name.equals(password)) {
                        throw new ServiceException(LangStrings.getString(2070));
                    }
                }

                if (Utils.isEmpty(contact)) {
                    throw new ServiceException(LangStrings.getString(2072));
                } else if (!Utils.isEmpty(contact) && !Utils.isValidContact(contact)) {
                    throw new ServiceException(LangStrings.getString(2073));
                } else if (!((SmsForm) this.listener).isConfirmed()) {
                    throw new ServiceException(LangStrings.getString(2076));
                } else {
                    SmsForm form;
                    boolean accepted;
                    if ((form = (SmsForm) this.listener).optionsGroup != null && !form.optionsGroup.isSelected(0)) {
                        accepted = false;
                    } else {
                        accepted = true;
                    }

                    if (!accepted) {
                        throw new ServiceException(LangStrings.getString(2075));
                    } else {
                        String digits = Payload.keepDigits(number);
                        if (((SmsForm) this.listener).prefixField != null) {
                            checkInternationalNumber(digits);
                        }

                        this.accountName = name;
                        this.secret = password;
                        this.contact = contact;
                        this.senderNumber = digits;
                    }
                }
            }
        } catch (Throwable err) {
            throw rethrow(err);
        }
    }

    /**
     * Beyond the shared phone-number check, the number must begin with "+" and the next character
     * must not be "0"; e.g. "+0..." is rejected with 2077, while "+39..." goes on to
     * Utils.checkNumber with its digits only.
     */
    public static void checkInternationalNumber(String number) throws ServiceException {
        if (Utils.isEmpty(number)) {
            throw new ServiceException(LangStrings.getString(2064));
        } else if (!Utils.isPhoneNumber(number)) {
            throw new ServiceException(LangStrings.getString(2077));
        } else {
            if (number.charAt(0) == '+') {
                if (number.charAt(1) != '0') {
                    Utils.checkNumber(Payload.keepDigits(number));
                    return;
                }
            }

            throw new ServiceException(LangStrings.getString(2077));
        }
    }

    public final void checkTermsAccepted() throws ServiceException {
        if (!((SmsForm) this.listener).isConfirmed()) {
            throw new ServiceException(LangStrings.getString(2076));
        }

    }

    /**
     * Same name and password rules as the first part of validateAndStore, without contact or form
     * checks.
     */
    public final void validateNewCredentials(String name, String password) throws ServiceException {
        if (Utils.isEmpty(name)) {
            throw new ServiceException(LangStrings.getString(2061));
        } else if (name.length() < 3) {
            throw new ServiceException(LangStrings.getString(2065));
        } else {
            checkPasswordLength(password);
            if (name.equals(password)) {
                throw new ServiceException(LangStrings.getString(2070));
            }
        }
    }

    /**
     * Five characters is the minimum; e.g. "abcd" fails with 2067.
     */
    private static void checkPasswordLength(String password) throws ServiceException {
        if (Utils.isEmpty(password)) {
            throw new ServiceException(LangStrings.getString(2062));
        } else if (password.length() < 5) {
            throw new ServiceException(LangStrings.getString(2067));
        }
    }

    public static void validatePassword(String password) throws ServiceException {
        if (Utils.isEmpty(password)) {
            throw new ServiceException(LangStrings.getString(2062));
        } else if (password.length() < 5) {
            throw new ServiceException(LangStrings.getString(2067));
        }
    }

    /**
     * A too-short non-PIN value uses message 2066, unlike validatePassword, which uses 2067 for
     * the same length.
     */
    public static void checkPasswordOrPin(String value, boolean isPin) throws ServiceException {
        if (Utils.isEmpty(value)) {
            if (isPin) {
                throw new ServiceException(LangStrings.getString(2063));
            } else {
                throw new ServiceException(LangStrings.getString(2062));
            }
        } else if (value.length() < 5) {
            if (isPin) {
                throw new ServiceException(LangStrings.getString(2068));
            } else {
                throw new ServiceException(LangStrings.getString(2066));
            }
        }
    }

    public final void sendPingRequest() {
        Request request = RequestFactory.newPingRequest();
        Ralbezo.getSessionManager().start(request, this, false, false, false);
    }

    /**
     * Copies the listed fields onto a new instance; choices and entries are shared by reference,
     * so changing an element in one is seen in the other. Fields not listed keep the values set
     * when a new instance is built.
     */
    public final OptionsScreen copyState() {
        OptionsScreen copy;
        (copy = new OptionsScreen(this.platform)).index = this.index;
        copy.handler = this.handler;
        copy.selected = this.selected;
        copy.selectedIndex = this.selectedIndex;
        copy.choices = this.choices;
        copy.text = this.text;
        copy.contact = this.contact;
        copy.errorMessage = this.errorMessage;
        copy.hint = this.hint;
        copy.tag = this.tag;
        copy.boolValued = this.boolValued;
        copy.accountName = this.accountName;
        copy.secret = this.secret;
        copy.presetUsername = this.presetUsername;
        copy.presetEmail = this.presetEmail;
        copy.presetPhone = this.presetPhone;
        copy.presetPassword = this.presetPassword;
        copy.presetSessionId = this.presetSessionId;
        copy.senderNumber = this.senderNumber;
        copy.filterOwner = this.filterOwner;
        copy.filterSender = this.filterSender;
        copy.entries = this.entries;
        copy.mode = this.mode;
        return copy;
    }

    public final boolean isAccountPage() {
        if (this.index == 5) {
            return true;
        }
        return false;
    }

    public final String getTag() {
        return this.tag;
    }

    public final void setTag(String newTag) {
        this.tag = newTag;
    }

    public final void refresh() {
    }

    /**
     * Compares the form on the current page with the stored Settings. The listener is cast to
     * SmsForm for index 5, to MainForm for 16 and 45, and to ChoiceForm through isOptionOn and
     * readIntField for the rest. Indices not listed report no change.
     */
    public final boolean hasChanged() {
        boolean changed = false;
        switch (this.index) {
            case 5:
                SmsForm smsForm;
                // Both the username and the password must match the stored ones to report no
                // change.
                if ((smsForm = (SmsForm) this.listener).usernameField.getString().equals(Settings.getInstance().getUsername())
                        && smsForm.passwordField.getString().equals(Settings.getInstance().getPassword())) {
                    return false;
                }

                return true;
            case 8:
                int interval = this.readIntField();
                if (Settings.getInstance().getIntervalIndex() != interval) {
                    changed = true;
                }

                return changed;
            case 9:
                boolean vibration = this.isOptionOn();
                if (Settings.getInstance().isVibration() != vibration) {
                    changed = true;
                }

                return changed;
            case 10:
                boolean reportOff = this.isOptionOn();
                if (Settings.getInstance().isReportOff() != reportOff) {
                    changed = true;
                }

                return changed;
            case 11:
                boolean marketing = this.isOptionOn();
                Settings.getInstance();
                if (Settings.isMarketing() != marketing) {
                    changed = true;
                }

                return changed;
            case 13:
                int sendMode = this.readIntField();
                if (Settings.getInstance().getSendMode() != sendMode) {
                    changed = true;
                }

                return changed;
            case 14:
                boolean notifications = this.isOptionOn();
                Settings.getInstance();
                if (Settings.isNotifications() != notifications) {
                    changed = true;
                }

                return changed;
            case 15:
                boolean sound = this.isOptionOn();
                if (Settings.getInstance().isSound() != sound) {
                    changed = true;
                }

                return changed;
            case 16:
                MainForm prefixForm = (MainForm) this.listener;
                if (!Settings.getInstance().getPrefix().equals(prefixForm.inputField.getString())) {
                    changed = true;
                }

                return changed;
            case 17:
                boolean loggedIn = this.isOptionOn();
                Settings.getInstance();
                if (Settings.isLoggedIn() != loggedIn) {
                    changed = true;
                }

                return changed;
            case 45:
                MainForm listForm = (MainForm) this.listener;
                ChoiceGroup simChoice = listForm.simChoice;
                ChoiceGroup contactChoice = listForm.contactChoice;
                ChoiceGroup sendChoice = listForm.sendChoice;

                // Owner and sender changes count only when a filter value is known; the send
                // choice counts when its first item differs from the auto-update setting.
                if (simChoice != null) {
                    String owner = simChoice.getString(simChoice.getSelectedIndex());
                    if (this.filterOwner != null && !owner.equals(this.filterOwner)) {
                        return true;
                    }
                }

                if (contactChoice != null) {
                    String sender = contactChoice.getString(contactChoice.getSelectedIndex());
                    if (this.filterSender != null && !sender.equals(this.filterSender)) {
                        return true;
                    }
                }

                if (sendChoice != null && sendChoice.isSelected(0) != Settings.getInstance().isAutoUpdate()) {
                    changed = true;
                }

                return changed;
            case 67:
                boolean showAds = this.isOptionOn();
                if (Settings.getInstance().isShowAds() != showAds) {
                    changed = true;
                }

                return changed;
            default:
                return false;
        }
    }

    /**
     * Loads the stored number records and parses the "m" list. When the platform has PIM support
     * and numbers exist, the contact reader is created by class name, this object becomes its sink
     * and pendingTask is set to 0 before the save call, so the later callback goes to the right
     * branch. With no records at all, event 10 is sent.
     */
    public final void startServiceLookup() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        try {
            String[] records;
            if ((records = Dispatcher.loadBuzzNumbers()) != null) {
                String[] numbers = parseFilters(records);

                if (Ralbezo.hasPimVersion && numbers != null) {
                    // the PIM support class is only present in some builds, so it is loaded by name
                    AdListener bridge;
                    (bridge = (AdListener) Class.forName("unnamed.ContactReader").newInstance()).setSink(this);
                    this.pendingTask = 0;
                    bridge.saveContact(LangStrings.getString(200), null, LangStrings.getString(201), numbers, this.platform.getMainScreen().getDisplayable());
                }
                // Records present but no PIM support or no "m" list: returns with no event.
                return;
            }
            this.handler.onResult(this, 10);
        } catch (ServiceException e) {
            this.platform.showSimpleAlert(LangStrings.getString(27), e.toString(), AlertType.WARNING);
        }
    }

    /**
     * Takes the part after "m" and one more character and splits it on commas, e.g. "m:1,2" gives
     * ["1","2"]. When several records start with "m" the last one wins; with none the result is
     * null, and an empty split gives an empty array.
     */
    public static String[] parseFilters(String[] records) {
        String[] numbers = null;

        for (int i = 0; i < records.length; ++i) {
            String list;
            if (records[i].startsWith("m")) {
                list = records[i].substring("m".length() + 1, records[i].length());
                if ((numbers = Utils.split(list, ",")) == null) {
                    numbers = new String[0];
                }
            }
        }

        return numbers;
    }

    /**
     * Uses only the first record starting with "m"; each number gets the stored prefix through
     * Utils.applyPrefix and the results are joined with commas. No such record, or unreadable
     * records, give "".
     */
    public static String buildFilterString() {
        try {
            String[] records;
            if ((records = Dispatcher.loadBuzzNumbers()) != null) {

                for (int i = 0; i < records.length; ++i) {
                    String list;
                    if (records[i].startsWith("m")) {
                        list = records[i].substring("m".length() + 1, records[i].length());
                        String[] numbers = Utils.split(list, ",");
                        String result = "";
                        if (numbers != null) {

                            for (int j = 0; j < numbers.length; ++j) {
                                String number = numbers[j];
                                number = Utils.applyPrefix(number, Settings.getInstance().getPrefix());
                                result = result + number;
                                if (j < numbers.length - 1) {
                                    result = result + ",";
                                }
                            }
                        }

                        return result;
                    }
                }
            }
        } catch (AppException2 e) {
            // unreadable records give an empty list
        }
        return "";
    }

    /**
     * For task 0 event 8 is sent whatever the result. For task 1 a non-empty Vector becomes the
     * selection, stored contacts are added, and the list is sent; an empty Vector gives event 11;
     * null gives message 6050 with event 12; a non-Vector result sends nothing. The finally block
     * resets pendingTask even after an early return.
     */
    public final void onMessage(Object result) {
        try {
            switch (this.pendingTask) {
                case 0:
                    this.handler.onResult(this, 8);
                    return;
                case 1:
                    if (result != null) {
                        if (result instanceof Vector) {
                            // The reader's vector replaces any earlier selection; addItems then
                            // appends stored contacts not already in it.
                            this.selectedItems = (Vector) result;
                            if (this.selectedItems.size() > 0) {
                                int[] ids;
                                if ((ids = Dispatcher.listContactIds(false)) != null) {
                                    if (ids.length > 0) {
                                        this.addItems(ids);
                                    }
                                }

                                this.sendItems();
                            } else {
                                this.handler.onResult(this, 11);
                            }
                        }
                        return;
                    }
                    this.errorMessage = LangStrings.getString(6050);
                    this.handler.onResult(this, 12);
            }

        } catch (ServiceException e) {
            this.platform.showSimpleAlert(LangStrings.getString(27), e.toString(), AlertType.WARNING);
        } finally {
            this.pendingTask = -1;
        }
    }

    /**
     * The message reads as the given text, a full stop, the error's class name and its message;
     * task 0 then gets event 9 and task 1 event 12.
     */
    public final void onError(String message, Throwable error) {
        try {
            switch (this.pendingTask) {
                case 0:
                    this.errorMessage = message + ". " + error.getClass().getName() + " " + error.getMessage();
                    this.handler.onResult(this, 9);
                    return;
                case 1:
                    this.errorMessage = message + ". " + error.getClass().getName() + " " + error.getMessage();
                    this.handler.onResult(this, 12);
            }

        } catch (ServiceException e) {
            this.platform.showSimpleAlert(LangStrings.getString(27), e.toString(), AlertType.WARNING);
        } finally {
            this.pendingTask = -1;
        }
    }

    /**
     * The service's number, which the service gives without the '+' ("39..."), in the form its
     * SMS is addressed to: "+39...".
     */
    public static String getServiceNumber() {
        String number = Utils.formatPhoneNumber(Settings.getInstance().getPhoneNumber());
        if (!number.startsWith("+")) {
            number = "+" + number;
        }
        return number;
    }

    /**
     * Both helpers require the listener to be a ChoiceForm.
     */
    private boolean isOptionOn() {
        ChoiceForm form = (ChoiceForm) this.listener;
        return form.isChecked();
    }

    private int readIntField() {
        ChoiceForm form = (ChoiceForm) this.listener;
        return form.getSelectedIndex();
    }

    public final boolean isSendAllowed() {
        return Ralbezo.hasCredentials() && this.index == 6;
    }

    /**
     * With PIM support, contacts come later through onMessage or onError, with pendingTask 1.
     * Without it, stored contact ids are added and sent at once, and with no ids event 14 is sent.
     * Checked failures such as a missing class are rethrown unchecked.
     */
    public final void startLoadingLists() {
        try {
            if (Ralbezo.hasPimVersion) {
                AdListener bridge;
                (bridge = (AdListener) Class.forName("unnamed.ContactReader").newInstance()).setSink(this);
                this.pendingTask = 1;
                bridge.loadContacts(true);
                return;
            }

            int[] ids;
            if ((ids = Dispatcher.listContactIds(false)) != null && ids.length > 0) {
                this.addItems(ids);
                this.sendItems();
                return;
            }

            this.handler.onResult(this, 14);
        } catch (Throwable err) {
            throw rethrow(err);
        }
    }

    /**
     * MultiValueContact.fromEntry is called twice per id, so the duplicate check depends on how
     * MultiValueContact compares equal. A contact that fails to load or convert skips only that
     * id.
     */
    public final void addItems(int[] ids) {
        int count = ids.length;
        if (this.selectedItems == null) {
            this.selectedItems = new Vector();
        }

        for (int i = 0; i < count; ++i) {
            try {
                KeyValueRecord record = Dispatcher.getContact(ids[i]);

                if (!this.selectedItems.contains(MultiValueContact.fromEntry(record))) {
                    this.selectedItems.addElement(MultiValueContact.fromEntry(record));
                }
            } catch (Exception e) {
                // unreadable contacts are skipped
            }
        }

    }

    /**
     * The purchase request gets a timeout of 180000 ms, three minutes.
     */
    public final void sendItems() {
        this.items = MultiValueContact.toArray(this.selectedItems, this.multiPart);
        Request request;
        (request = RequestFactory.purchase(this.items, this.multiPart)).timeoutMs = 180000L;
        Ralbezo.getSessionManager().start(request, this, false, false, false);
    }

    /**
     * With the version, the label reads string 1099, the app version, then string 1100, separated
     * by spaces.
     */
    public static String getLabel(boolean withVersion) {
        String label = LangStrings.getString(1099);
        if (withVersion) {
            label = label + " " + Ralbezo.appVersion + " " + LangStrings.getString(1100);
        }

        return label;
    }

    /**
     * Exactly one of name and number must be filled: both empty gives 1124, both filled gives
     * 1125. A filled number is reduced to digits before Utils.checkNumber.
     */
    public final void validateAccountForm() {
        try {
            MainForm form;
            String name = (form = (MainForm) this.listener).nameField.getString();
            String number = form.numberField.getString();
            if (Utils.isEmpty(name) && Utils.isEmpty(number)) {
                throw new ServiceException(LangStrings.getString(1124));
            } else if (!Utils.isEmpty(name) && !Utils.isEmpty(number)) {
                throw new ServiceException(LangStrings.getString(1125));
            } else {
                if (!Utils.isEmpty(number)) {
                    number = Payload.keepDigits(number);
                }

                Utils.checkNumber(number);
            }
        } catch (Throwable err) {
            throw rethrow(err);
        }
    }

    /**
     * Does nothing when handler is null; a ServiceException from the dispatcher shows an error
     * alert.
     */
    public final void dispatchAction(boolean confirmed) {
        if (this.handler != null) {
            try {
                if (confirmed) {
                    this.dispatcher.onResult(this, 31);
                } else {
                    this.dispatcher.onResult(this, 32);
                }

            } catch (ServiceException e) {
                this.platform.showSimpleAlert(LangStrings.getString(26), e.toString(), AlertType.ERROR);
            }
        }
    }

    public final BaseScreen getListener() {
        return this.handler;
    }

    /**
     * Shows a progress dialog and starts with the first file on the primary base URL. The full set
     * deletes stored images first; if deleting fails, finishDownload ends the run at once.
     */
    public final void startImageDownload(boolean retry, boolean defaultOnly) {
        this.isRetry = retry;
        this.platform.showDialog(null, LangStrings.getString(1196), true, null, null, false);

        try {
            if (!defaultOnly) {
                this.fileList = imageNames;
                Dispatcher.deleteImages();
            } else {
                this.fileList = defaultImageNames;
            }

            this.baseUrl = "http://r.images.example/img/j/v1/";
            this.downloadNextFile();
        } catch (AppException2 e) {
            this.finishDownload();
        }

    }

    /**
     * Switches once: from the primary URL it deletes what was saved and restarts at file 0 on the
     * mirror; on the mirror it ends the run. So one failed file on the primary restarts the whole
     * set.
     */
    private void switchToMirror() {
        if (this.baseUrl.equals("http://r.images.example/img/j/v1/")) {
            try {
                Dispatcher.deleteImages();
            } catch (AppException2 e) {
                // the mirror download overwrites the images anyway
            }

            this.fileIndex = 0;

            this.baseUrl = "http://m.images.example/img/j/v1/";
            this.downloadNextFile();
        } else {
            this.finishDownload();
        }

    }

    /**
     * Each file is fetched on a scheduler thread running run, which calls back here after saving,
     * so files load one at a time. When fileIndex reaches the end of the list the completion
     * settings are stored and the next screen is chosen.
     */
    private void downloadNextFile() {
        if (this.fileIndex < this.fileList.length) {
            this.currentUrl = this.baseUrl + this.fileList[this.fileIndex];
            BaseView.scheduler.startThread(this);
        } else {
            try {
                if (!this.fallbackUsed) {
                    Settings.getInstance().setAdShown(true);
                    Settings.getInstance().setErrors(2);
                }

                // A retry run stores 105, a first run 8; after a first run, users without
                // credentials get panel 3 and the rest the account screen for index 6.
                if (!this.isRetry) {
                    Settings.getInstance().setErrorCode(8);
                } else {
                    Settings.getInstance().setErrorCode(105);
                }

                this.platform.getMainScreen().reloadItems();

                if (this.isRetry) {
                    this.platform.showMainScreen(false);
                    if (Settings.getInstance().getErrorCode() == 102) {
                        Utils.finishImageCheck();
                    }
                } else if (!Ralbezo.hasCredentials()) {
                    this.platform.showPanel(null, 3);
                } else {
                    this.platform.showAccountScreen(null, 6, true, null);
                }
            } catch (ServiceException e) {
                this.platform.showSimpleAlert(LangStrings.getString(26), LangStrings.getString(296), AlertType.ERROR);
            }
        }

    }

    /**
     * Marks the run as fallback, drops stored images and moves the cursor past the last file, so
     * downloadNextFile goes straight to the completion branch.
     */
    private void finishDownload() {
        this.fallbackUsed = true;

        try {
            Dispatcher.deleteImages();
        } catch (AppException2 e) {
            // nothing left to clean up
        }

        this.fileIndex = this.fileList.length;
        this.downloadNextFile();
    }

    /**
     * Fetches currentUrl into memory. A SecurityException while opening goes to panel 70, and the
     * app exits if that panel fails; any other open failure tries the mirror.
     */
    public final void run() {
        HttpConnection connection = null;
        DataInputStream stream = null;
        ByteArrayOutputStream buffer = null;

        try {
            connection = (HttpConnection) Connector.open(this.currentUrl, Connector.READ_WRITE);
        } catch (SecurityException e) {
            try {
                this.platform.openPanel(null, 70);
                return;
            } catch (ServiceException e1) {
                Ralbezo.exit();
            }
        } catch (Exception e) {
            this.switchToMirror();
            return;
        }

        byte[] data;
        try {
            try {
                Thread.sleep(100L);
                stream = connection.openDataInputStream();
                int length = -1;

                // The length comes from getLength, then the Content-Length header; when both give
                // -1 the body is read byte by byte to the end of the stream.
                try {
                    length = (int) connection.getLength();
                } catch (Exception e) {
                    // the length is read from the header instead
                }

                if (length == -1) {
                    try {
                        length = connection.getHeaderFieldInt("Content-Length", -1);
                    } catch (Exception e) {
                        // unknown length, read until end of stream
                    }
                }

                // A known length is read in chunks of up to 1024 bytes; e.g. 2500 bytes reads
                // 1024, 1024 and 452. A stream that ends early throws EOFException, which leads to
                // the mirror.
                if (length > 0) {
                    buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    int remaining = length;
                    while (remaining > 0) {
                        int count = stream.read(chunk, 0, Math.min(chunk.length, remaining));
                        if (count == -1) {
                            throw new EOFException();
                        }
                        buffer.write(chunk, 0, count);
                        remaining -= count;
                    }

                    data = buffer.toByteArray();
                    buffer.close();
                } else {
                    buffer = new ByteArrayOutputStream();

                    int read;
                    while ((read = stream.read()) != -1) {
                        buffer.write(read);
                    }

                    data = buffer.toByteArray();
                    buffer.close();
                }
            } catch (Exception e) {
                this.switchToMirror();
                return;
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // already closed
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                    // already closed
                }
            }

            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }

        // fileIndex moves on only after the entry is built, so a failed build on the mirror ends
        // the run; a failed save also ends it through finishDownload.
        ImageEntry entry = null;
        if (data != null) {
            try {
                entry = new ImageEntry(this.fileList[this.fileIndex], data);
            } catch (Exception e) {
                this.switchToMirror();
                return;
            }

            ++this.fileIndex;

            try {
                Dispatcher.saveImage(entry);
                this.downloadNextFile();
            } catch (ServiceException e) {
                this.finishDownload();
            }
        } else {
            this.finishDownload();
        }

    }

    /**
     * Same source rule as the "z" branch: 4 for paid accounts, 0 otherwise.
     */
    public static int getSourceCode() {
        return Settings.getInstance().isPaid() ? 4 : 0;
    }

    /**
     * The message is ignored; both this and onFinished open the saved panel and show an error
     * alert if that fails.
     */
    public final void showMessage(String message) {
        try {
            this.showSavedDialog();
        } catch (ServiceException e) {
            this.platform.showSimpleAlert(LangStrings.getString(26), e.getMessage(), AlertType.ERROR);
        }

    }

    public final void onFinished() {
        try {
            this.showSavedDialog();
        } catch (ServiceException e) {
            this.platform.showSimpleAlert(LangStrings.getString(26), e.getMessage(), AlertType.ERROR);
        }

    }

    /**
     * Count is kept in the inherited version field.
     */
    public final int getCount() {
        return this.version;
    }

    public final void setCount(int count) {
        this.version = count;
    }

    /**
     * Builds a profile from the form: optional PIN, the selected mode position as text, and the
     * date split into day, month and year without zero padding, e.g. the 5th gives "5". It is sent
     * through a new SessionSender rather than the shared session manager.
     */
    public final void submitDate() {
        MainForm form = (MainForm) this.listener;
        ProfileSettings profile = new ProfileSettings();
        if (form.pinField != null) {
            profile.pin = form.pinField.getString();
        }

        // MONTH counts from 0, so 1 is added: March becomes "3".
        profile.mode = "" + form.modeChoice.getSelectedIndex();
        long millis = getDateMillis(form);
        Calendar calendar;
        (calendar = Calendar.getInstance()).setTime(new Date(millis));
        String day = "" + calendar.get(Calendar.DAY_OF_MONTH);
        String month = "" + (calendar.get(Calendar.MONTH) + 1);
        String year = "" + calendar.get(Calendar.YEAR);
        profile.day = day;
        profile.month = month;
        profile.year = year;
        Request request = RequestFactory.newProfileRequest(profile);
        SessionSender sender;
        (sender = new SessionSender(Ralbezo.getInstance())).start(request, this, false, false, false);
    }

    /**
     * A PIN field, when present, must hold at least five characters that parse as a number, or
     * 1230 is thrown. The date must not be in the future and must be no later than this moment six
     * years ago, or 1231 is thrown; e.g. a date two years back fails the second check.
     */
    public final void validateDate() {
        try {
            MainForm form;
            if ((form = (MainForm) this.listener).pinField != null) {
                String pin;
                if (Utils.isEmpty(pin = form.pinField.getString()) || pin.length() < 5) {
                    throw new ServiceException(LangStrings.getString(1230));
                }
                try {
                    Utils.parseNumber(pin);
                } catch (Exception e) {
                    throw new ServiceException(LangStrings.getString(1230));
                }
            }

            long millis = getDateMillis(form);
            Calendar entered;
            (entered = Calendar.getInstance()).setTime(new Date(millis));
            Calendar limit;
            (limit = Calendar.getInstance()).set(Calendar.YEAR, limit.get(Calendar.YEAR) - 6);
            if (entered.after(Calendar.getInstance())) {
                System.out.println("Entered calendar is after today");
                throw new ServiceException(LangStrings.getString(1231));
            }
            if (entered.after(limit)) {
                System.out.println("You have only 6 years?");
                throw new ServiceException(LangStrings.getString(1231));
            }
        } catch (Throwable err) {
            throw rethrow(err);
        }
    }

    /**
     * Requires the date field to hold a date; getDate returning null would throw here.
     */
    private static long getDateMillis(MainForm form) {
        return form.dateField.getDate().getTime();
    }

    // Throws a checked exception from a method that does not declare it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call and the cast to a type variable is not
        // checked at run time, so the original checked exception escapes unchanged; the return
        // type only lets callers write throw rethrow(err).
        throw (T) thrown;
    }
}
