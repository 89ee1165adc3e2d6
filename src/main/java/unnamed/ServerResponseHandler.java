/*
 * Asks the server for its status and configuration, applies the reply to local settings and
 * stores, and then moves the user on through the handler. start shows a progress dialog (except
 * for index 3 and 4) and sends a status request; showResult gets the parsed reply, runs
 * applySettings on success, and then chooses the next step from the index and the reply's "u"
 * value. When the allowed-number list has changed, applySettings sets pending and launches a
 * contact plugin. Navigation then waits until the plugin calls back through onMessage or onError,
 * both of which lead to resumeNavigation. The handler gets code 0 for failure with a message, 1
 * from retry, 2 after a handled reply, and 3 for a failure at index 4.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.StringItem;

import ralbezo.Ralbezo;

public final class ServerResponseHandler
extends BaseView
implements MessageSink, StatusListener {
    /**
     * Holds the server's error text after a failure at index 3, before the handler gets code 0.
     */
    public String message;
    /**
     * True while the contact plugin is running; showResult then leaves navigation to
     * resumeNavigation.
     */
    private boolean pending = false;
    /**
     * The "u" value of the last successful reply that carried one, or null.
     */
    private String responseType;
    /**
     * The groups of the reply that started the plugin; launchPlugin reads "am" from them.
     */
    private Hashtable pendingParams;
    /**
     * Set by checkAllowedList when the server's allowed numbers differ from the stored ones.
     */
    private boolean updateNeeded = false;

    public ServerResponseHandler(Ralbezo ralbezo) {
        super(ralbezo);
    }

    public final String getTitle() {
        // Indexes 0 to 3 share one title; any other index, 4 included, gets the other one.
        switch (index) {
            case 0: 
            case 1: 
            case 2: 
            case 3: {
                return LangStrings.getString(256);
            }
        }
        return LangStrings.getString(1);
    }

    public final void start(BaseScreen baseScreen) {
        SessionSender sessionSender = Ralbezo.getSessionManager();
        // Report mode 2 keeps the sender's current mode; any other mode switches it to the
        // default.
        if (Settings.getInstance().getReportMode() != 2) {
            sessionSender.useDefaultMode();
        }
        if (this.index != 3 && this.index != 4) {
            // Inside this branch the index is neither 3 nor 4, so the third argument evaluates to
            // false.
            this.platform.showDialog(this.getTitle(), LangStrings.getString(1177), this.index == 3 && this.index == 4, baseScreen, null, true);
        }
        // This object is passed to the sender along with the request.
        sessionSender.start(RequestFactory.newStatusRequest(Settings.getInstance().isValidErrorCode(), true), this, false, true, true);
    }

    public final void showResult(ResponseParser responseParser, String action) {
        // The view's listener must be a StatusForm3; it receives the error item from applySettings
        // and the refresh after a failure.
        StatusForm3 statusForm3 = (StatusForm3)this.listener;
        // Only status 20 applies the reply; any other status takes the failure branch below.
        if (responseParser.getStatus() == 20) {
            Hashtable params = responseParser.getParams();
            Hashtable groups = responseParser.getGroups();
            Object type = params.get("u");
            if (type != null) {
                this.responseType = (String)type;
                // A reply of type "3" is applied only when isValidErrorCode is true; any other
                // type is always applied.
                if (!this.responseType.equals("3") || Settings.getInstance().isValidErrorCode()) {
                    this.applySettings(statusForm3, params, groups);
                }
                // While a plugin run is pending, navigation is left to resumeNavigation.
                if (!this.pending) {
                    // With isValidErrorCode set, every reply that has a type ends in retry,
                    // whatever the type is.
                    if (Settings.getInstance().isValidErrorCode()) {
                        this.retry();
                        return;
                    }
                    // The platform may act on the type itself; if it doesn't, the handler gets
                    // code 2 (both branches below send the same code).
                    boolean handled = this.platform.handleStatusCode(this.responseType);
                    if (!handled) {
                        try {
                            if (this.index != 4) {
                                this.handler.onResult(this, 2);
                            } else {
                                this.handler.onResult(this, 2);
                            }
                        } catch (ServiceException e) {
                            this.platform.returnToMain();
                        }
                    }
                }
            } else {
                // A reply without "u" is always applied; index 3 then retries, index 4 sends code
                // 2, and any other index returns to the main screen with an info alert.
                this.applySettings(statusForm3, params, groups);
                if (!this.pending) {
                    if (this.index == 3) {
                        this.retry();
                        return;
                    }
                    if (this.index == 4) {
                        try {
                            this.handler.onResult(this, 2);
                        } catch (ServiceException e) {}
                        return;
                    }
                    this.platform.returnToMain();
                    this.platform.showAlertFor(LangStrings.getString(22), LangStrings.getString(1174), AlertType.INFO, this.platform.getMainScreen());
                }
            }
        } else {
            // Failure: index 1 warns on the main screen, index 3 keeps the server text and sends
            // code 0 without refreshing, index 4 sends code 3, and any other index only refreshes.
            switch (this.index) {
                case 1: {
                    this.platform.getMainScreen().onResume();
                    this.platform.showAlertFor(LangStrings.getString(27), responseParser.messageFor(null), AlertType.WARNING, this.platform.getMainScreen());
                    break;
                }
                case 3: {
                    this.message = responseParser.messageFor(null);
                    try {
                        this.handler.onResult(this, 0);
                    } catch (ServiceException e) {
                        this.platform.showSimpleAlert(LangStrings.getString(26), LangStrings.getString(237), AlertType.ERROR);
                    }
                    return;
                }
                case 4: {
                    try {
                        this.handler.onResult(this, 3);
                    } catch (ServiceException e) {}
                    break;
                }
            }
            try {
                statusForm3.refresh(-1);
            } catch (ServiceException e) {
                // empty catch block
            }
        }
    }

    /**
     * Applies each part of a successful reply in its own try block, so one bad or missing value
     * doesn't stop the later parts. Only a failure in the service groups "s" and "t" is shown to
     * the user, as an item on the form. The allowed-number check runs before the final plugin
     * check because it sets updateNeeded.
     */
    private void applySettings(StatusForm3 statusForm3, Hashtable params, Hashtable groups) {
        try {
            Object setGroup = groups.get("s");
            if (setGroup != null) {
                // Group "s" is built by buildSetItems as mode 1 and group "t" by buildGetItems as
                // mode 2; a failure in "s" skips "t" too.
                this.applyItems(setGroup, (byte)1);
            }
            Object getGroup = groups.get("t");
            if (getGroup != null) {
                this.applyItems(getGroup, (byte)2);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            statusForm3.append(new StringItem(LangStrings.getString(26), LangStrings.getString(1176)));
        }
        // "dr", "dm" and "dp" share one try, so a failure while storing one skips the rest of the
        // three.
        Object value = params.get("dr");
        try {
            if (value != null) {
                Settings.getInstance().setServerHost((String)value);
            }
            if ((value = params.get("dm")) != null) {
                Settings.getInstance().setMobileHost((String)value);
            }
            if ((value = params.get("dp")) != null) {
                Settings.getInstance().setPsHost((String)value);
            }
        }
        catch (ServiceException e) {
            // empty catch block
        }
        try {
            value = params.get("m");
            if (value != null) {
                Settings.getInstance().setPhoneNumber((String)value);
            }
        }
        catch (ServiceException e) {
            // empty catch block
        }
        // Group "p" holds the prefix list.
        ServerResponseHandler.storeParams(groups);
        Object operator = params.get("mp");
        if (operator != null) {
            try {
                Settings.getInstance().setOperator((String)operator);
            }
            catch (Exception exception) {}
        }
        // Saves the allowed numbers and sets updateNeeded, which the plugin check at the end
        // reads.
        this.checkAllowedList(groups);
        try {
            Object texts = groups.get("x");
            if (texts != null) {
                Vector vector = Utils.toVector(((ParamList)texts).getValues());
                Dispatcher.savePredefinedTexts(vector);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        // A missing "h" resets pending to 0; a value that isn't an integer leaves the setting as
        // it was.
        Object pendingValue = params.get("h");
        try {
            if (pendingValue != null) {
                Settings.getInstance().setPending(Integer.parseInt((String)pendingValue));
            } else {
                Settings.getInstance().setPending(0);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        String debugValue = (String)params.get("cb");
        try {
            if (debugValue != null) {
                // The flag is inverted: "1" turns debug off, and any other value or no value turns
                // it on.
                Settings.getInstance().setDebug(!debugValue.equals("1"));
            } else {
                Settings.getInstance().setDebug(true);
            }
        }
        catch (ServiceException e) {
            e.printStackTrace();
        }
        Object lastRequest = params.get("y");
        if (lastRequest != null) {
            try {
                // A "y" value that isn't a long is ignored.
                Settings.getInstance().setLastRequest(Long.parseLong((String)lastRequest));
            }
            catch (Exception e) {
                // empty catch block
            }
        }
        try {
            SettingsStore[] entries;
            Object presetGroup = groups.get("ns");
            // Group "ns" holds the presets; getParams never returns null, so only a missing group
            // skips this.
            if (presetGroup != null && (entries = ((ParamList)presetGroup).getParams()) != null) {
                int type;
                int count = entries.length;
                String label = "";
                boolean flag = false;
                Vector vector = new Vector();
                for (int i = 0; i < count; ++i) {
                    // Entries whose "t" isn't in SmsEntry.VALID_TYPES are skipped. Label and flag
                    // carry over between entries: after {l:"A", s:"1"}, a later entry with neither
                    // key still gets label "A" and flag true. A missing "t" or a gap in the
                    // numbered groups throws, and then no presets are saved.
                    if (!Utils.contains(type = Integer.parseInt(entries[i].getEntry("t")), SmsEntry.VALID_TYPES)) continue;
                    if (entries[i].getEntry("l") != null) {
                        label = entries[i].getEntry("l");
                    }
                    if (entries[i].getEntry("s") != null && entries[i].getEntry("s").equals("1")) {
                        flag = true;
                    }
                    String name = entries[i].getEntry("n");
                    vector.addElement(new AdItem(label, name, flag, type));
                }
                Dispatcher.savePresets(vector);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        try {
            Object firstTable = groups.get("c");
            Object secondTable = groups.get("b");
            String option = (String)params.get("z");
            // Purchase options are saved only when both "c" and "b" are present; "z" may be null.
            if (firstTable != null && secondTable != null) {
                WordListRecord wordListRecord = WordListRecord.fromTables((ParamList)firstTable, (ParamList)secondTable, option);
                Dispatcher.savePurchaseOptions(wordListRecord);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        try {
            String host;
            // "do" and "dn" share one try, so a failure storing "do" skips the DNS update.
            if ((host = (String)params.get("do")) != null) {
                Settings.getInstance().setStatusHost(host);
            }
            if ((host = (String)params.get("dn")) != null) {
                Dispatcher.updateDns(host, false);
            }
        }
        catch (ServiceException e) {
            // empty catch block
        }
        try {
            String host = (String)params.get("ud");
            if (host != null) {
                Settings.getInstance().setUdpHost(host);
            }
        }
        catch (ServiceException e) {
            // empty catch block
        }
        // The plugin runs only outside index 3, with Ralbezo.hasPimVersion set and a changed list;
        // pending is set first so showResult skips its own navigation.
        if (this.index != 3 && Ralbezo.hasPimVersion && this.updateNeeded) {
            this.pending = true;
            this.pendingParams = groups;
            this.launchPlugin();
        }
    }

    /**
     * Sends code 1 to the handler and shows an error alert if the handler throws.
     */
    public final void retry() {
        try {
            this.handler.onResult(this, 1);
        } catch (ServiceException e) {
            this.platform.showSimpleAlert(LangStrings.getString(26), LangStrings.getString(237), AlertType.ERROR);
        }
    }

    /**
     * buildSetItems and buildGetItems fill ids with the ids and services with the SmsEntry
     * objects; updateServices receives the two vectors in that order.
     */
    private void applyItems(Object object, byte mode) {
        ParamList paramList = (ParamList)object;
        Vector ids = new Vector();
        Vector services = new Vector();
        // getParams never returns null, so this always holds; an unknown mode leaves both vectors
        // empty.
        if ((object = paramList.getParams()) != null) {
            switch (mode) {
                case 1: {
                    ServerResponseHandler.buildSetItems(services, ids, (SettingsStore[])object);
                    break;
                }
                case 2: {
                    ServerResponseHandler.buildGetItems(services, ids, (SettingsStore[])object);
                    break;
                }
            }
        }
        // The dialog is only updated for the indexes that had one opened in start.
        if (this.index != 3 && this.index != 4) {
            this.platform.updateDialogText(LangStrings.getString(1178));
        }
        // Called even when the group has no entries, with two empty vectors.
        Dispatcher.updateServices(mode, ids, services);
    }

    private static void buildSetItems(Vector services, Vector ids, SettingsStore[] settingsStoreArray) {
        for (int i = 0; i < settingsStoreArray.length; ++i) {
            // "s", "o", "h", "m", "p", "q", "u", "z" and "k" must be present and numeric; if one
            // isn't, the parse throws, the whole group is dropped and applySettings adds its error
            // item. "n", "c" and "a" are optional.
            int id = Integer.parseInt(settingsStoreArray[i].getEntry("s"));
            int order = Integer.parseInt(settingsStoreArray[i].getEntry("o"));
            String name = settingsStoreArray[i].getEntry("g");
            boolean hidden = Integer.parseInt(settingsStoreArray[i].getEntry("h")) == 1;
            int length = Integer.parseInt(settingsStoreArray[i].getEntry("m"));
            byte priority = Byte.parseByte(settingsStoreArray[i].getEntry("p"));
            boolean queued = Integer.parseInt(settingsStoreArray[i].getEntry("q")) == 1;
            String text = settingsStoreArray[i].getEntry("t");
            int price = Integer.parseInt(settingsStoreArray[i].getEntry("u"));
            int quota = Integer.parseInt(settingsStoreArray[i].getEntry("z"));
            boolean keep = Integer.parseInt(settingsStoreArray[i].getEntry("k")) == 1;
            boolean notify = false;
            if (settingsStoreArray[i].getEntry("n") != null) {
                notify = Integer.parseInt(settingsStoreArray[i].getEntry("n")) == 1;
            }
            int value = 0;
            // An empty or missing "c" leaves the value at 0.
            if (!Utils.isEmpty(settingsStoreArray[i].getEntry("c"))) {
                value = Integer.parseInt(settingsStoreArray[i].getEntry("c"));
            }
            boolean sent = false;
            String sentText = settingsStoreArray[i].getEntry("a");
            if (!Utils.isEmpty(sentText)) {
                // Only "1" in "a" counts as sent.
                sent = sentText.equals("1");
            }
            SmsEntry smsEntry = new SmsEntry(id, order, name, hidden, length, priority, queued, text, price, quota, keep, notify);
            smsEntry.mode = 1;
            smsEntry.value = value;
            smsEntry.sent = sent;
            services.addElement(smsEntry);
            ids.addElement(new Integer(id));
        }
    }

    /**
     * Only "s", "o" and "m" must be numeric. A missing "i" gives a limit of -1, only "1" in "l"
     * locks the entry, and a bad "a" or "c" is ignored and keeps its default.
     */
    private static void buildGetItems(Vector services, Vector ids, SettingsStore[] settingsStoreArray) {
        for (int i = 0; i < settingsStoreArray.length; ++i) {
            int id = Integer.parseInt(settingsStoreArray[i].getEntry("s"));
            int order = Integer.parseInt(settingsStoreArray[i].getEntry("o"));
            String name = settingsStoreArray[i].getEntry("g");
            int length = Integer.parseInt(settingsStoreArray[i].getEntry("m"));
            String text = settingsStoreArray[i].getEntry("t");
            int limit = -1;
            String limitText = settingsStoreArray[i].getEntry("i");
            if (!Utils.isEmpty(limitText)) {
                limit = Integer.parseInt(limitText);
            }
            boolean locked = false;
            String lockedText = settingsStoreArray[i].getEntry("l");
            if (!Utils.isEmpty(lockedText) && lockedText.equals("1")) {
                locked = true;
            }
            int bonus = 0;
            String bonusText = settingsStoreArray[i].getEntry("a");
            if (!Utils.isEmpty(bonusText)) {
                try {
                    bonus = Integer.parseInt(bonusText);
                }
                catch (Exception e) {
                    // empty catch block
                }
            }
            // Get entries are always built with hidden false, priority 0, queued false and price,
            // quota, keep and notify at zero or false.
            SmsEntry smsEntry = new SmsEntry(id, order, name, false, length, (byte)0, false, text, 0, 0, false, false);
            smsEntry.mode = 2;
            smsEntry.limit = limit;
            smsEntry.locked = locked;
            smsEntry.bonus = bonus;
            try {
                String stateText = settingsStoreArray[i].getEntry("c");
                if (!Utils.isEmpty(stateText)) {
                    smsEntry.state = Byte.parseByte(stateText);
                }
            }
            catch (Exception e) {
                // empty catch block
            }
            services.addElement(smsEntry);
            ids.addElement(new Integer(id));
        }
    }

    /**
     * Joins the "p" values with a trailing comma each, so {"12", "34"} becomes "12,34,"; a
     * transfer failure is ignored.
     */
    private static void storeParams(Hashtable groups) {
        String[] prefixes;
        Object object = groups.get("p");
        if (object != null && (prefixes = ((ParamList)object).getValues()) != null) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < prefixes.length; ++i) {
                buffer.append(prefixes[i]);
                buffer.append(",");
            }
            try {
                Dispatcher.updatePrefixes(buffer.toString());
            }
            catch (TransferFailure e) {
                // empty catch block
            }
        }
    }

    /**
     * Resets updateNeeded on every call and then sets it only when the server's "am" list differs
     * from the stored numbers, or when loading them throws AppException2. When nothing was stored
     * before, no update is flagged. The server list is saved in every case, including null when
     * "am" is missing.
     */
    private void checkAllowedList(Hashtable containers) {
        this.updateNeeded = false;
        Object object = containers.get("am");
        String[] allowed = null;
        if (object != null) {
            allowed = ((ParamList)object).getValues();
            if (Ralbezo.hasPimVersion && this.index != 3) {
                try {
                    String[] stored;
                    if ((stored = Dispatcher.loadBuzzNumbers()) != null) {
                        String[] filters;
                        if ((filters = OptionsScreen.parseFilters(stored)) != null) {
                            int n = filters.length;
                            for (int i = 0; i < n; ++i) {
                                // Each parsed filter loses its first two characters before the
                                // comparison, so "ab123" is compared as "123".
                                filters[i] = filters[i].substring(2);
                            }
                        }
                        // When parseFilters returns null, the server list is compared against
                        // null.
                        if (!Utils.arraysEqual(allowed, filters)) {
                            this.updateNeeded = true;
                        }
                    }
                }
                catch (AppException2 appException2) {
                    this.updateNeeded = true;
                }
            }
        }
        try {
            Dispatcher.saveBuzzNumbers(allowed);
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Loads the contact plugin by name at run time; when the class is missing or the plugin fails,
     * the exception is swallowed and no callback follows.
     */
    public final void launchPlugin() {
        String[] numbers = null;
        Object object = this.pendingParams.get("am");
        if (object != null) {
            numbers = ((ParamList)object).getValues();
        }
        try {
            if (Ralbezo.hasPimVersion && numbers != null) {
                Class pluginClass = Class.forName("unnamed.ContactReader");
                AdListener adListener = (AdListener)pluginClass.newInstance();
                // The plugin reports back to this object, and its onMessage or onError then calls
                // resumeNavigation.
                adListener.setSink(this);
                this.pending = true;
                adListener.saveContact(LangStrings.getString(200), null, LangStrings.getString(201), numbers, this.platform.getMainScreen().getDisplayable());
            }
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    public final void showText(String text) {
    }

    public final void onMessage(Object object) {
        this.resumeNavigation();
    }

    public final void onError(String message, Throwable throwable) {
        this.resumeNavigation();
    }

    /**
     * Ends the wait for the plugin: index 3 continues with code 1, and any other index first lets
     * the platform handle the stored type and otherwise sends code 2.
     */
    private void resumeNavigation() {
        this.pending = false;
        try {
            if (this.index == 3) {
                this.handler.onResult(this, 1);
            } else {
                // a reply without "u" leaves no status code to handle
                boolean handled = this.responseType != null && this.platform.handleStatusCode(this.responseType);
                if (!handled) {
                    this.handler.onResult(this, 2);
                }
            }
            return;
        } catch (ServiceException e) {
            this.platform.showSimpleAlert(LangStrings.getString(26), LangStrings.getString(237), AlertType.ERROR);
            return;
        }
    }

    public final String getResponseType() {
        return this.responseType;
    }

    public final void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * True for index 1, 3 and 4.
     */
    public final boolean isActive2() {
        return this.index == 1 || this.index == 3 || this.index == 4;
    }

    /**
     * The count is kept in the inherited version field.
     */
    public final int getCount() {
        return this.version;
    }

    public final void setCount(int n) {
        this.version = n;
    }

    /**
     * Gives up the sync: the handler takes the failure route (code 0) with the stored message.
     */
    public final void cancel() {
        try {
            this.handler.onResult(this, 0);
        } catch (ServiceException e) {
            this.platform.showSimpleAlert(LangStrings.getString(26), LangStrings.getString(237), AlertType.ERROR);
        }
    }
}
