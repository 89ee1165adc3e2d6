/*
 * Drives sending one or more SMS entries and handles each reply. sendNext picks the send path from
 * step, and replies come back through showResult, onSent or onError into processResponse. For
 * status 25, processResponse stores a session key and image payload for the handler. Other replies
 * go to finishSend, which updates credits, history and contact counters. In batch mode, each reply
 * calls advance once, which moves entryIndex forward and sends the next entry until a per-number
 * summary is shown. entries, numbers and profile must be set before sendNext.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.StringItem;

import ralbezo.Ralbezo;

public final class SmsSendPage extends BaseView implements SmsListener, StatusListener {

    /**
     * Its type selects the send path and service entry; finishSend updates its credits, count and
     * timestamp and stores it.
     */
    public SmsMessage profile;
    /**
     * Copied from the service entry's active flag on a status 25 reply, defaulting to true when
     * the lookup throws.
     */
    public boolean isFlagged;
    /**
     * Parsed from the reply parameter "x"; 3 or 5 with a single entry sets isDirect.
     */
    public int kind = -1;
    public boolean isFinal = false;
    /**
     * Service channel length taken on a status 25 reply, 5 when the lookup throws.
     */
    public int maxLength;
    /**
     * When set, finishSend and advance skip flushPending.
     */
    public boolean isDirect = false;
    public ResponseParser request;
    public byte[] payload;
    /**
     * From reply parameter "u"; the value "5" on a failed reply hands the page to the handler with
     * code 1.
     */
    public String statusCode = "";
    /**
     * From reply parameter "a"; a non-empty value sets isFinal.
     */
    public String subject = "";
    /**
     * Suppresses the result alerts in processResponse and finishSend.
     */
    public boolean silent = false;
    public String[] labels;
    /**
     * From reply parameter "f"; a non-numeric value leaves the previous value in place.
     */
    public int tariffCode = 0;
    public boolean isDone = false;
    /**
     * Selects the sendNext path: 0 for entries, 1 for a text request, 2 for a text-only request.
     * The one-argument constructor leaves it at -1, and sendNext then sends nothing until setState
     * chooses a step.
     */
    private int step = -1;
    public String address;
    /**
     * Taken from "z" on a status 25 reply and sent with the step 1 and step 2 requests.
     */
    private String sessionKey;
    private int entryIndex = 0;
    /**
     * Set on the first sendNext with more than one entry; after that, every reply calls advance.
     */
    private boolean isBatch = false;
    /**
     * Set by the first valid batch reply. advance then adds the OK command, and pending cleanup
     * waits for finishBatch.
     */
    private boolean askedOnce = false;
    /**
     * One flag per entry. finishSend sets a flag to true, while a valid batch reply sets it to
     * false. advance labels each number by its flag, and buildUnsent collects the numbers whose
     * flag is false.
     */
    private boolean[] sentFlags;
    public String statusText;
    public boolean hasTitle = false;
    public StringBuffer summary;
    /**
     * Parallel to numbers: entry i is sent to numbers[i], so numbers needs at least entries.length
     * elements.
     */
    public ReportRecord[] entries;
    public String[] numbers;
    /**
     * Set by finishSend to true when the remaining count for item types 2 or 3 is under 10, and to
     * false otherwise.
     */
    public static boolean partialSend = false;
    public static String pendingTarget;

    public SmsSendPage(Ralbezo ralbezo) {
        super(ralbezo);
    }

    /**
     * The flag value is not read; this form starts at step 0, so sendNext sends entries.
     */
    public SmsSendPage(Ralbezo ralbezo, int flag) {
        this(ralbezo);
        this.step = 0;
    }

    /**
     * Sends according to step: 0 sends entries[entryIndex], 1 a text request to address, 2 a text-only
     * request; both use sessionKey.
     */
    public final void sendNext() {
        SessionSender sender = Ralbezo.getSessionManager();
        switch (this.step) {
            case 0:
                if (this.step == 0) {
                    int len;
                    // Example with 3 entries: the first call enters batch mode, allocates 3 flags
                    // and shows progress 1 of 3. Later calls skip this because isBatch is already
                    // set.
                    if ((len = this.entries.length) > 1 && !this.isBatch) {
                        this.isBatch = true;
                        this.sentFlags = null;
                        this.sentFlags = new boolean[len];
                        ((SendScreen) this.handler).showProgress(this.entryIndex + 1, len);
                    } else if (len < 2) {
                        if (this.isBatch) {
                            this.isBatch = false;
                        }
                    }
                }

                // Profile type 1 goes through Ralbezo.loadOptionalFeature with the number and text
                // instead of the session sender, and returns before the switch ends.
                if (this.profile.type == 1) {
                    Ralbezo.loadOptionalFeature(Utils.applyPrefix(this.numbers[this.entryIndex], Settings.getInstance().getPrefix()), this.entries[this.entryIndex].body, this);
                    return;
                } else {
                    // The third argument is true for every batch entry before the last. For the
                    // last or only entry, it is true only while Settings.isReportOff() is false.
                    sender.start(this.entries[this.entryIndex], this, !this.isLastPart()
                            || !Settings.getInstance().isReportOff(), false, false);
                    break;
                }

            case 1:
                sender.start(RequestFactory.newTextRequest(this.address, this.sessionKey), this, !this.isLastPart()
                        || !Settings.getInstance().isReportOff(), false, false);
                break;
            case 2:
                // Unlike the other steps, this one ignores the report setting and passes only
                // whether more batch parts follow.
                sender.start(RequestFactory.newTextOnlyRequest(this.sessionKey), this, !this.isLastPart(), false, false);
        }

    }

    /**
     * Example: with entry.channel 5, "1234" fails with string 6066. A channel of -1 accepts any
     * non-empty number.
     */
    public static void validateNumber(String num, SmsEntry entry) throws ServiceException {
        if (Utils.isEmpty(num)) {
            throw new ServiceException(LangStrings.getString(6065));
        } else if (entry.channel != -1 && num.length() != entry.channel) {
            throw new ServiceException(LangStrings.getString(6066));
        }
    }

    /**
     * The tid argument is not read. The response is kept so resend can replay it; onSent and
     * onError bypass this method and leave it unchanged.
     */
    public final void showResult(ResponseParser response, String tid) {
        this.request = response;
        this.processResponse(response);
    }

    /**
     * Status 25 prepares a code entry step. Any other status is checked for validity: a failed
     * reply may go to the handler, and otherwise finishSend runs. A valid reply shows an alert, or
     * in batch mode records the flag and advances.
     */
    private void processResponse(ResponseParser response) {
        InfoForm form = (InfoForm) this.listener;
        String title;
        // If the service lookup throws, the defaults 5 and true are used. A ServiceException from
        // reading the image or from the handler returns to the main screen with warning 6049.
        if (response.getStatus() == 25) {
            this.sessionKey = (String) response.getParams().get("z");
            byte maxChars = 5;
            boolean flagged = true;
            try {
                SmsEntry entry;
                maxChars = (entry = Dispatcher.getService(this.profile.type)).channel;
                flagged = entry.active;
            } catch (Exception e) {
                maxChars = 5;
                flagged = true;
            }
            try {
                this.payload = response.getImageBytes();
                this.maxLength = maxChars;
                this.isFlagged = flagged;
                if (this.handler != null) {
                    this.handler.onResult(this, 0);
                }
            } catch (ServiceException e) {
                this.platform.returnToMain();
                this.platform.showAlertFor(LangStrings.getString(27), LangStrings.getString(6049),
                        AlertType.WARNING, this.platform.getMainScreen());
            }
        } else {
            title = "";
            boolean success = response.isValid();
            Hashtable params = response.getParams();
            // Reply parameters are read only in batch mode or for the last entry, so the fields
            // keep their older values otherwise.
            if (this.isBatch || this.entryIndex == this.entries.length - 1) {
                if (response.hasUser()) {
                    this.statusCode = (String) params.get("u");
                }
                if (response.isSecure()) {
                    this.isDone = true;
                }
                response.isPremium();
                this.subject = (String) params.get("a");
                if (!Utils.isEmpty(this.subject)) {
                    this.isFinal = true;
                }
                try {
                    Object value;
                    // tariffCode is only replaced when "f" parses; a bad value is ignored.
                    if ((value = params.get("f")) != null) {
                        this.tariffCode = Integer.parseInt((String) value);
                    }
                } catch (NumberFormatException e) {
                }
                try {
                    Object value;
                    if ((value = params.get("g")) != null) {
                        // parsed only; the number itself is not kept
                        Integer.parseInt((String) value);
                    }
                } catch (NumberFormatException e) {
                }
                Object kindValue;
                if ((kindValue = params.get("x")) != null) {
                    // Unlike "f" and "g", a non-numeric "x" is not caught here and leaves the
                    // method as a NumberFormatException.
                    this.kind = Integer.parseInt((String) kindValue);
                    if (this.entries.length == 1 && (this.kind == 3 || this.kind == 5)) {
                        this.isDirect = true;
                    }
                }
            }
            if (!success) {
                // In batch mode, statusText keeps its previous value.
                if (!this.isBatch) {
                    this.statusText = LangStrings.getString(22);
                }

                // If the handler throws ServiceException, handling falls through to the tariff
                // check below.
                if ((!this.isBatch || this.entryIndex == this.entries.length - 1)
                        && !Utils.isEmpty(this.statusCode)
                        && this.statusCode.equals("5")) {
                    try {
                        this.handler.onResult(this, 1);
                        return;
                    } catch (ServiceException e) {
                    }
                }

                // Example: tariffCode 7 with the main screen not in mode 5 goes to the handler
                // with code 4 and returns. tariffCode 0 or 15 closes the sender streams when
                // reports are on and marketing is off, then runs finishSend.
                if (this.tariffCode <= 0 || this.tariffCode >= 15 || this.platform.getMainScreen().isActive()
                        && this.platform.getMainScreen().getMode() == 5) {
                    if (!Settings.getInstance().isReportOff() && !Settings.isMarketing()) {
                        SessionSender.closeStreams();
                    }
                } else {
                    try {
                        this.handler.onResult(this, 4);
                        return;
                    } catch (ServiceException e) {
                    }
                }

                // In batch mode, finishSend marks this entry's flag and advances, so each reply
                // advances exactly once.
                this.finishSend(response, form, this.statusText);
            } else {
                title = response.messageFor(null);
                this.statusText = LangStrings.getString(26);
            }

            if (this.statusText != null && !this.statusText.equals("")) {
                form.setTitle(this.statusText);
            }

            // Runs on both valid and failed replies, so a "z" value always reaches the profile.
            this.applyReply(params);
            if (success) {
                if (!this.isBatch) {
                    if (!this.silent) {
                        this.showResultAlert(this.statusText, title, response);
                    }
                } else {
                    if (!this.askedOnce) {
                        this.askedOnce = true;
                    }

                    // The valid-reply path sets the flag to false. The failure path sets it to
                    // true through finishSend.
                    this.sentFlags[this.entryIndex] = false;
                    this.advance(form, (String) params.get("z"), params);
                }
            }
        }
    }

    /**
     * Stores "z" as the profile's extra and persists it; a ServiceException from the store is
     * ignored.
     */
    public final void applyReply(Hashtable params) {
        try {
            String zValue;
            if ((zValue = (String) params.get("z")) != null) {
                this.profile.extra = zValue;
                Dispatcher.updateDelivery(this.profile, true);
            }
        } catch (ServiceException e) {
        }
    }

    /**
     * Replays failure handling for the response last given to showResult, so showResult must have
     * run first. Unlike processResponse, this accepts tariffCode 15, routing 1 through 15 to the
     * handler with code 4. The method returns whether or not the handler throws.
     */
    public final void resend() {
        if (tariffCode > 0 && tariffCode <= 15 && (!platform.getMainScreen().isActive() || platform.getMainScreen().getMode() != 5)) {
            try {
                handler.onResult(this, 4);
                return;
            } catch (ServiceException e) {
                return;
            }
        }
        // Cleanup here runs before finishSend and applyReply, in the same order as the failure
        // path of processResponse.
        if (!Settings.getInstance().isReportOff() && !Settings.isMarketing()) {
            SessionSender.closeStreams();
        }
        finishSend(request, (InfoForm) listener, statusText);
        applyReply(request.getParams());
    }

    /**
     * A "t" parameter replaces the body and always leads to the generic warning. Without "t",
     * listed statuses open dedicated screens, and 63 shows nothing. Any other status gets the
     * warning with the given title and body.
     */
    private void showResultAlert(String title, String body, ResponseParser response) {
        Hashtable params = response.getParams();
        String overrideText;
        if ((overrideText = (String) params.get("t")) != null) {
            body = overrideText;
        } else {
            switch (response.getStatus()) {
                case 34:
                    ((SendScreen) this.handler).showChangeMessage(response);
                    return;
                case 35:
                    ((SendScreen) this.handler).showError(response);
                    return;
                case 37:
                    ((SendScreen) this.handler).showFailure(response);
                    response.messageFor(null);
                    return;
                case 48:
                    ((SendScreen) this.handler).showRetryMessage(response);
                    return;
                case 63:
                    return;
                case 90:
                    ((SendScreen) this.handler).showCheckError();
                    return;
                case 98:
                    boolean hasTarget = false;
                    String target;
                    if ((target = (String) params.get("t")) != null) {
                        pendingTarget = target;
                        hasTarget = true;
                    }

                    ((SendScreen) this.handler).showConfirm(hasTarget);
                    return;
                case 120:
                    ((SendScreen) this.handler).showNoNetwork();
                    return;
            }
        }

        ((SendScreen) this.handler).showWarning(title, body);
    }

    /**
     * Records one sent part. It applies a "pr" theme, builds the single-send summary text, adds
     * the part count to the credits and profile counters, and writes a history record. It may also
     * lower the pending delivery's remote counter. Then it either advances the batch, or finishes
     * a single send with cleanup, an alert and a contact counter update.
     */
    public final void finishSend(ResponseParser response, InfoForm form, String title) {
        Hashtable params = response.getParams();
        String theme;
        try {
            // Byte.parseByte limits the theme to -128..127; any failure is ignored and leaves the
            // theme unchanged.
            if ((theme = (String) params.get("pr")) != null) {
                Settings.getInstance().setTheme(
                        Byte.parseByte(theme));
            }
        } catch (Throwable e) {
            // ignore
        }

        StringBuffer buffer = new StringBuffer();
        String displayText;
        String smsCost;
        if (!this.isBatch) {
            // A "t" parameter replaces all of the built text, including cost and remaining count.
            if ((displayText = (String) params.get("t")) != null) {
                buffer.append(displayText);
            } else {
                if (this.entries[0].item.type == 4) {
                    buffer.append(LangStrings.getString(6111));
                } else {
                    buffer.append(LangStrings.getString(6061));
                }

                // Example: "c" of "0.10" and "v" of "1" append ". ", string 6062, " 0.10" and the
                // euro sign.
                if ((smsCost = (String) params.get("c")) != null) {
                    buffer.append(". ");
                    buffer.append(LangStrings.getString(6062));
                    buffer.append(" ");
                    buffer.append(smsCost);
                    String currency;
                    if ((currency = (String) params.get("v")) != null && currency.equals("1")) {
                        buffer.append("\u20ac");
                    }
                }

                String smsRemaining;
                if (!Utils.isEmpty(smsRemaining = (String) params.get("n"))) {
                    buffer.append("; ");
                    String typeName = "";
                    boolean alertNeeded = false;
                    boolean isAdvanced = false;
                    if (this.entries[0].item != null) {
                        // Item types 2 and 3 name the service, falling back to 203 or 204 when the
                        // lookup throws. Type 3 with "o" equal to "1" uses 6060 instead. Other
                        // item types get string 6057 before the count.
                        if (this.entries[0].item.type == 3
                                || this.entries[0].item.type == 2) {
                            isAdvanced = true;
                            String defaultTypeName = LangStrings.getString(203);
                            if (this.entries[0].item.type == 3) {
                                defaultTypeName = LangStrings.getString(204);
                                String highFlag;
                                if ((highFlag = (String) params.get("o")) != null
                                        && highFlag.equals("1")) {
                                    alertNeeded = true;
                                }
                            }

                            try {
                                typeName = Dispatcher.getService(this.entries[0].item.type).text;
                            } catch (Exception e) {
                                typeName = defaultTypeName;
                            }

                            if (alertNeeded) {
                                typeName = LangStrings.getString(6060);
                                buffer.append(typeName);
                            } else {
                                buffer.append(typeName);
                            }

                            buffer.append(LangStrings.getString(6058));
                        } else {
                            buffer.append(LangStrings.getString(6057));
                        }

                        buffer.append(" ");
                        buffer.append(smsRemaining);
                    }

                    try {
                        if (isAdvanced) {
                            this.summary = new StringBuffer();
                            int remainingInt;
                            // Example: "n" is "3" and "y" is absent, so the summary is string 6088
                            // with %SMS% set to 3 and %TYPE% set to the service name. A count of 0
                            // or below uses 6089, or 6090 plus 6091 when credits are pending. A
                            // non-numeric "n" is caught and leaves partialSend unchanged.
                            if ((remainingInt = Integer.parseInt(smsRemaining)) < 10) {
                                String autoReload;
                                boolean autoReloadEnabled = false;
                                if ((autoReload = (String) params.get("y")) != null
                                        && autoReload.equals("1")) {
                                    autoReloadEnabled = true;
                                }

                                if (remainingInt > 0) {
                                    String ackFormat;
                                    if (autoReloadEnabled) {
                                        ackFormat = LangStrings.getString(6087);
                                    } else {
                                        ackFormat = LangStrings.getString(6088);
                                    }

                                    String ackText;
                                    ackText = Utils.replace(
                                            Utils.replace(ackFormat,
                                                    "%SMS%", smsRemaining,
                                                    false), "%TYPE%", typeName,
                                            false);
                                    this.summary.append(ackText);
                                } else if (autoReloadEnabled) {
                                    this.summary.append(LangStrings.getString(6089));
                                } else {
                                    this.summary.append(LangStrings.getString(6090));
                                    if (Settings.getInstance().getPending() > 0) {
                                        this.summary.append(LangStrings.getString(6091));
                                    } else {
                                        this.summary.append(".");
                                    }
                                }

                                partialSend = true;
                            } else {
                                partialSend = false;
                            }
                        } else {
                            partialSend = false;
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            // Status 22, which onSent produces, adds label 4000. Status 121 extends the alert text
            // instead of adding a label.
            if (response.getStatus() == 22) {
                form.appendLabeled(LangStrings.getString(4000), true);
            } else if (response.getStatus() == 121) {
                buffer.append(". ");
                buffer.append(LangStrings.getString(7024));
            } else {
                form.appendLabeled(LangStrings.getString(4001), true);
            }
        }

        // Stays at one part when the text fits in a single message or the service lookup throws.
        byte tariff = 1;
        try {
            SmsEntry entry = Dispatcher.getService(this.profile.type);
            int length;
            // Counts the parts beyond the first: with singleLength 160, partLength 153 and a 320-char text,
            // diff is 160, giving 2 + 159/153 = 3 parts.
            if ((length = this.entries[this.entryIndex].body.length()) > entry.singleLength) {
                int diff = length - entry.singleLength;
                int part = entry.partLength;
                tariff = (byte) (2 + (diff - 1) / part);
            }
        } catch (Exception e) {
            // ignore
        }

        // The global credit total grows by the part count; a ServiceException leaves it unchanged.
        try {
            Settings.getInstance().setCredits(
                    Settings.getInstance().getCredits() + tariff);
        } catch (ServiceException e) {
            // ignore
        }

        try {
            long day = this.profile.timestamp;
            Calendar sentTime;
            (sentTime = Calendar.getInstance()).setTime(new Date(day));
            Calendar now;
            (now = Calendar.getInstance()).setTime(new Date());
            // The daily credits reset when the last send was on another day.
            if (now.get(Calendar.YEAR) == sentTime.get(Calendar.YEAR) && now.get(Calendar.MONTH) == sentTime.get(Calendar.MONTH)
                    && now.get(Calendar.DAY_OF_MONTH) == sentTime.get(Calendar.DAY_OF_MONTH)) {
                this.profile.credits = this.profile.credits + tariff;
            } else {
                this.profile.credits = tariff;
                this.profile.timestamp = new Date().getTime();
            }

            // Unlike credits, count accumulates across days without a reset.
            this.profile.count = this.profile.count + tariff;
            Dispatcher.updateDelivery(this.profile, true);
        } catch (ServiceException e) {
            // ignore
        }

        try {
            ListRecord listRecord = new ListRecord(new Date().getTime(),
                    this.numbers[this.entryIndex], this.entries[this.entryIndex].body,
                    this.entries[this.entryIndex].itemId, false,
                    this.entries[this.entryIndex].hidden);
            int interval;
            // History is kept only when the interval setting is non-zero. Example: with a setting
            // of 20 and 20 stored records, the record under the last key is overwritten instead of
            // a 21st being added.
            if ((interval = Settings.getInstance().getIntervalSeconds()) != 0) {
                ListRecord template = new ListRecord();
                if (Dispatcher.countRecords(template) >= interval) {
                    long[] keys;
                    Dispatcher.updateRecordByKey(
                            (keys = Dispatcher.listRecordKeys(template))[keys.length - 1],
                            listRecord);
                } else {
                    Dispatcher.saveRecord(listRecord);
                }
            }
        } catch (ServiceException e) {
            // ignore
        }

        // For the pending delivery, remoteId drops by one only when it is positive. The rule must
        // be 1 or match the recipient contact's rule, and the start time must be -1 or not yet
        // expired.
        if (this.entries[this.entryIndex].itemId == Ralbezo.pendingIndex) {
            try {
                SmsMessage message = Dispatcher.getDelivery(Ralbezo.pendingIndex);
                boolean ok = false;
                if (message.remoteId != -1 && message.remoteId > 0) {
                    int contactRule = -1;
                    int cid;
                    if ((cid = Utils.findContactIdByNumber(this.numbers[this.entryIndex])) != -1) {
                        try {
                            Contact2 contact;
                            if ((contact = Dispatcher.getRecipient(cid)) != null) {
                                contactRule = contact.rule;
                            }
                        } catch (ServiceException e) {
                            // ignore
                        }
                    }

                    if (message.rule == 1
                            || contactRule != -1 && message.rule == contactRule) {
                        if (message.startTime == -1 || !Utils.isExpired(message.startTime)) {
                            ok = true;
                        }
                    }

                    if (ok) {
                        message.remoteId--;
                        Dispatcher.updateDelivery(message, true);
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }

        if (this.isBatch) {
            this.sentFlags[this.entryIndex] = true;
            this.advance(form, (String) params.get("z"), params);
        } else {
            // In single mode, pending cleanup runs here unless isDirect is set; batch mode defers
            // it to advance or finishBatch.
            if (!this.isDirect) {
                this.flushPending();
            }

            if (!this.silent) {
                this.platform.getMainScreen().onResume();
                this.platform.showStatusAlert(this, title, buffer);
            }

            Contact2 contact = null;
            // The counter is updated only when Utils.findContact returns null for the first
            // number. An AbortException from the lookup creates and saves a new Contact2 instead
            // of updating one. Other exceptions leave contact null, and nothing is counted.
            if (Utils.findContact(this.numbers[0]) == null) {
                boolean update = true;

                try {
                    contact = Dispatcher.findRecipientByNumber(this.numbers[0]);
                } catch (AbortException e) {
                    update = false;
                    contact = new Contact2(this.numbers[0]);
                } catch (Exception e) {
                    // ignore
                }

                if (contact != null) {
                    contact.countMessage(this.profile.id);

                    try {
                        if (update) {
                            Dispatcher.updateRecipient(contact);
                        } else {
                            Dispatcher.saveRecipient(contact);
                        }

                        Ralbezo.loadInitialData();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Returns true at the first item id from filterItemIds(1, false) whose delivery type passes
     * SmsEntry.hasTwoDigits. Failed lookups are skipped, and a null id array yields false.
     */
    public final boolean hasBlockedTarget() {
        boolean found = false;
        int[] itemIds;
        if ((itemIds = this.platform.filterItemIds(1, false)) != null) {
            for (int i = 0, n = itemIds.length; i < n && !found; i++) {
                try {
                    if (SmsEntry.hasTwoDigits(Dispatcher.getDelivery(itemIds[i]).type)) {
                        found = true;
                    }
                } catch (ServiceException e) {
                    // ignore
                }
            }
        }

        return found;
    }

    /**
     * At the last entry, this shows the per-number result list. Otherwise it passes "z" to the
     * next entry's item as its extra, updates the progress and calls sendNext again. Each reply
     * therefore starts the next send, until the list is reached.
     */
    private void advance(InfoForm form, String zParam, Hashtable params) {
        if (this.entryIndex == this.entries.length - 1) {
            // entryIndex becomes entries.length here, so it must not be used to index entries
            // afterwards.
            ++this.entryIndex;
            form.setTitle(LangStrings.getString(6068));
            int maxLen = this.sentFlags.length;

            // Each number gets string 281 when its flag is true and string 282 when it is false.
            for (int i = 0; i < maxLen; ++i) {
                String status = LangStrings.getString(282);
                if (this.sentFlags[i]) {
                    status = LangStrings.getString(281);
                }

                String numberLabel = this.numbers[i];
                numberLabel = LangStrings.getString(6032) + numberLabel;
                form.append(new StringItem(numberLabel, status));
            }

            if (this.askedOnce) {
                form.appendLabeled(LangStrings.getString(6031), false);
            }

            // After a valid batch reply, the OK command is added and cleanup waits for
            // finishBatch. Otherwise cleanup runs now, unless isDirect is set.
            if (this.askedOnce) {
                ((InfoForm) this.listener).addCommand(SendScreen.okCommand);
            } else if (!this.isDirect) {
                this.flushPending();
            }

            StringBuffer msg;
            String limit = (String) params.get("n");
            // A non-empty "n" is shown as the count followed by string 6058.
            if (!Utils.isEmpty(limit)) {
                msg = new StringBuffer();
                msg.append(limit);
                msg.append(" ");
                msg.append(LangStrings.getString(6058));
                ((InfoForm) this.listener).appendLabeled(msg.toString(), true);
            }

            this.handler.onResume();
        } else {
            ++this.entryIndex;
            if (zParam != null) {
                this.entries[this.entryIndex].item.extra = zParam;
            }

            ((SendScreen) this.handler).showProgress(this.entryIndex + 1, this.entries.length);
            this.step = 0;
            this.sendNext();
        }
    }

    /**
     * Complements advance: the deferred pending cleanup runs only for a batch that had a valid
     * reply.
     */
    public final void finishBatch() {
        if (this.isBatch && this.askedOnce) {
            this.flushPending();
        }
    }

    /**
     * Deletes the first stored MultiRecord if there is one; all exceptions are ignored.
     */
    private void flushPending() {
        try {
            MultiRecord record;
            if ((record = loadPending()) != null) {
                Dispatcher.deleteRecord(record);
            }
        } catch (Exception e) {
            // ignore
        } finally {
            store = null;
        }
    }

    /**
     * Returns the record under the first key, or null when none is stored or any store call
     * throws.
     */
    public static MultiRecord loadPending() {
        try {
            if (Dispatcher.countRecords(new MultiRecord()) <= 0) {
                return null;
            }

            return (MultiRecord) Dispatcher.loadRecordById(
                    Dispatcher.listRecordKeys(new MultiRecord())[0],
                    new MultiRecord());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Collects the numbers whose flag is false into one record, using entry 0's body, hidden flag
     * and item id. Returns null when batch mode never allocated flags.
     */
    public final MultiRecord buildUnsent() {
        if (this.sentFlags != null) {
            int limit = this.sentFlags.length;
            Vector recipients = new Vector();
            recipients = new Vector();

            for (int i = 0; i < limit; ++i) {
                if (!this.sentFlags[i]) {
                    recipients.addElement(this.numbers[i]);
                }
            }

            String[] arr = Utils.toStringArray(recipients);
            MultiRecord record;
            (record = new MultiRecord(arr,
                    this.entries[0].body, false,
                    this.entries[0].hidden))
                    .code = this.entries[0].itemId;
            return record;
        } else {
            return null;
        }
    }

    /**
     * Updates the dialog text only for single sends shown in an InfoForm with a non-empty title.
     */
    public final void showText(String title) {
        if (!this.isBatch
                && this.listener instanceof InfoForm
                && !Utils.isEmpty(title)) {
            this.platform.updateDialogText(title);
        }
    }

    /**
     * Returns false only for a batch entry before the last; a single send always counts as the
     * last part.
     */
    private boolean isLastPart() {
        if (this.isBatch && this.entryIndex != this.entries.length - 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Must be called before sendNext when the page was built without the step 0 constructor.
     */
    public final void setState(int newState) {
        this.step = newState;
    }

    /**
     * Copies the first entries.length numbers and uses address as the body. The first stored key
     * is reused as the id only when more than one MultiRecord key exists.
     */
    public final MultiRecord buildRecord(String address) {
        int size;
        String[] numbers = new String[size = this.entries.length];

        int i;
        for (i = 0; i < size; ++i) {
            numbers[i] = this.numbers[i];
        }

        MultiRecord record;
        (record = new MultiRecord(numbers, address, false,
                this.entries[0].hidden)).code = this.entries[0].itemId;

        try {
            long[] keys;
            if ((keys = Dispatcher.listRecordKeys(new MultiRecord())) != null
                    && keys.length > 1) {
                record.id = keys[0];
            }
        } catch (Exception e) {
            // ignore
        }

        record.code = this.entries[0].itemId;
        return record;
    }

    /**
     * Feeds processResponse a response with status 22, which finishSend labels with string 4000.
     */
    public final void onSent(int len) {
        ResponseParser response;
        (response = new ResponseParser()).setStatus(22);
        this.processResponse(response);
    }

    /**
     * A SecurityException returns to the main screen with warning 6053. Any other error becomes a
     * status 70 response handled like a reply.
     */
    public final void onError(String message, Throwable e) {
        if (e instanceof SecurityException) {
            this.platform.returnToMain();
            this.platform.showAlertFor(LangStrings.getString(27),
                    LangStrings.getString(6053), AlertType.WARNING,
                    this.platform.getMainScreen());
        } else {
            ResponseParser response;
            (response = new ResponseParser()).setStatus(70);
            this.processResponse(response);
        }
    }

    /**
     * Both accessors map to the inherited version field.
     */
    public final int getCount() {
        return this.version;
    }

    public final void setCount(int count) {
        this.version = count;
    }

    /**
     * Returns true when the first entry's delivery has type 2, an empty reference and a zero
     * count. A null array gives false, as does any exception, including one from an empty array.
     */
    public static boolean isSpecialRecipient(ReportRecord[] entries) {
        try {
            SmsMessage message;
            return entries != null
                    && (message = Dispatcher.getDelivery(entries[0].itemId)).type == 2
                    && Utils.isEmpty(message.reference) && message.count == 0;
        } catch (Exception ex) {
            return false;
        }
    }

}
