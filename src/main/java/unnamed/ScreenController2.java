package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;

import ralbezo.Ralbezo;

/**
 * Shows a model in a form or a list and handles its commands
 */
public final class ScreenController2 extends BaseScreen implements SelectionListener, CommandListener, ItemCommandListener {

    private DownloadController model;

    /**
     * Commands are compared by identity in commandAction, so forms must use these shared
     * instances. submitAltCommand has the same label as submitCommand but is a separate object
     * with its own branch.
     */
    public static final Command detailCommand = new Command(LangStrings.getString(10000), Command.SCREEN, 2);
    public static final Command openCommand = new Command(LangStrings.getString(10001), Command.SCREEN, 1);
    public static final Command submitCommand = new Command(LangStrings.getString(6006), Command.SCREEN, 1);
    public static final Command submitAltCommand = new Command(LangStrings.getString(6006), Command.SCREEN, 1);

    public static final Command stopCommand = new Command(LangStrings.getString(219), Command.CANCEL, 1);
    public static final Command selectCommand = new Command(LangStrings.getString(281), Command.SCREEN, 1);
    public static final Command deleteCommand = new Command(LangStrings.getString(10008), Command.ITEM, 1);

    /**
     * Modes 3 and 4 get a list and the other listed modes a form. The view is stored in view,
     * and the model reports to it through setHandler.
     */
    public ScreenController2(Ralbezo app, BaseView model) {
        super(app, model);
        this.model = (DownloadController) model;

        switch (this.model.getIndex()) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8: {
                DetailForm form = new DetailForm(this);
                this.view = form;
            }
            break;


            case 3:
            case 4: {
                MenuList list = new MenuList(LangStrings.getString(10012), List.IMPLICIT);
                this.view = list;
            }
            break;
        }

        this.model.attach(this.view);
    }

    public void onResume() {
        switch (this.model.getIndex()) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8: {
                DetailForm form = (DetailForm) this.view;
                this.app.setScreen(form, this, this);
            }
            break;


            case 3:
            case 4: {
                MenuList list = (MenuList) this.view;
                this.app.setScreen(list, this, this);
            }
        }
    }

    /**
     * Modes 0 and 7 fall outside this switch, so null is returned for them even though they use a
     * form.
     */
    public Displayable getDisplayable() {
        Displayable d = null;
        switch (this.model.getIndex()) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 8: {
                d = (DetailForm) this.view;
            }
            break;


            case 3:
            case 4: {
                d = (MenuList) this.view;
            }
            break;
        }
        return d;
    }

    public void onResult(BaseView state, int result) {

        if (state instanceof OptionsScreen) {
            switch (result) {
                // Code 31 stores the chosen items in the static pending state before the contact
                // picker opens. Code 0 later reads that state and clears busy.
                case 31:
                    DownloadController.busy = true;
                    DownloadController.pendingItems = ((OptionsScreen) state).items;
                    BaseScreen child = ((OptionsScreen) state).getListener();
                    this.openChild(child);
                    break;


                case 32:
                    this.onResume();
                    break;
            }
            return;
        }

        switch (result) {
            case 0:
                // Mode 6 hands the outcome straight to finishSend and shows no alert of its own.
                if (((DownloadController) state).getIndex() == 6) {
                    this.app.finishSend(0, null);
                } else if (DownloadController.busy && DownloadController.pendingItems != null) {
                    DownloadController.busy = false;
                    OptionsScreen screen = new OptionsScreen(this.app);
                    screen.setIndex(62);

                    ActionScreen actScreen = new ActionScreen(this.app, screen);
                    screen.setHandler(actScreen);

                    // Every pending item is checked again before the options screen is shown with
                    // them.
                    int count = DownloadController.pendingItems.length;
                    for (int i = 0; i < count; i++) {
                        DownloadController.pendingItems[i].setChecked(true);
                    }

                    screen.items = DownloadController.pendingItems;

                    actScreen.setParent(this.app.getMainScreen());
                    actScreen.resume();
                } else {
                    this.app.getMainScreen().onResume();
                    this.app.showAlertFor(LangStrings.getString(22), LangStrings.getString(10005), AlertType.INFO, this.app.getMainScreen());
                }
            break;


            case 1:
                if (((DownloadController) state).getIndex() == 6) {
                    this.app.finishSend(1, ((DownloadController) state).errorMessage);
                } else {
                    this.onResume();
                    this.app.showAlertFor(LangStrings.getString(27),
                            ((DownloadController) state).errorMessage, AlertType.WARNING, this);
                }
            break;


            case 2:
                // With one attachment a single warning is shown. With more, a mode 7 screen lists
                // the status of each recipient.
                if (this.model.attachments != null && this.model.attachments.length == 1) {
                    this.onResume();
                    this.app.showAlertFor(LangStrings.getString(27), ((DownloadController) state).errorMessage, AlertType.WARNING, this);
                } else {
                    try {
                        BaseScreen statusScreen;
                        DownloadController statusModel = new DownloadController(this.app);
                        statusModel.setIndex(7);
                        statusModel.statuses = this.model.statuses;
                        statusModel.attachments = this.model.attachments;
                        statusScreen = new ScreenController2(this.app, statusModel);
                        statusModel.setHandler(statusScreen);
                        statusScreen.setParent(this);

                        statusScreen.resume();
                    } catch (ServiceException e) {
                        this.app.showSimpleAlert(LangStrings.getString(27), e.toString(), AlertType.WARNING);
                    }
                }
            break;


            case 3:
                this.populateList();
                this.onResume();
            break;


            case 5:
                this.model.sendDownload();
            break;


            case 6:
                this.onResume();
                this.app.showAlertFor(LangStrings.getString(27),
                        LangStrings.getString(10017), AlertType.WARNING, this);
            break;


            case 7:
                this.onResume();
                this.app.showAlertFor(LangStrings.getString(22),
                        LangStrings.getString(10015), AlertType.INFO, this);
            break;


            case 8:
                if (this.view instanceof MenuList) {
                    this.populateList();
                }
                this.onResume();
                this.app.showAlertFor(LangStrings.getString(27),
                        new StringBuffer().append(LangStrings.getString(10016)).append(" ").append(this.model.errorMessage).toString(), AlertType.WARNING, this);
            break;


            case 9: {
                if (this.view instanceof MenuList) {
                    MenuList list = (MenuList) this.view;
                    list.set(this.model.deviceIndex, this.model.deviceName, null);

                    // This moves on to the next entry until the index reaches the list size. The
                    // ticker is removed once the last entry is filled.
                    if (this.model.deviceIndex < list.size()) {
                        this.model.readDeviceName(this.model.deviceIndex + 1);
                    }

                    if (this.model.deviceIndex == list.size() - 1) {
                        list.setTicker(null);
                    }
                }
            }
            break;


            case 10:
                this.startTask(((DownloadController) state).message, 1);
            break;


            default:
            break;
        }
    }

    private void populateList() {
        MenuList menu = (MenuList) this.view;
        menu.setModel(this.model);
        menu.clearCommands();
        menu.showDevices();
    }

    public void handleResult(int[] rows, StateListener sender) {

        // Only a selection made in mode 0 turns into recipients; the selected indexes are mapped
        // through the picker's ids, and the model then switches to mode 8.
        if (sender instanceof ItemListScreen
                && this.model.getIndex() == 0) {
            ItemListScreen selections = (ItemListScreen) sender;
            int count = rows.length;
            this.model.attachments = new Contact2[count];
            for (int i = 0; i < count; i++) {
                this.model.attachments[i] = Dispatcher.getRecipient(selections.ids[rows[i]]);
            }
            this.model.setIndex(8);
            this.reload();
        }
    }

    public void refreshAt(int id, boolean refresh) {
    }

    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == submitCommand) {
            model.label = ((DetailForm) view).getSecondaryText();
            // The label must have at least 3 characters and at most two words separated by spaces,
            // for example "Ann Lee" but not "Ann B Lee".
            if (Utils.isEmpty(model.label) || model.label.length() < 3) {
                app.showAlertFor(LangStrings.getString(27),
                        LangStrings.getString(10023), AlertType.WARNING, this);
                return;
            } else {
                String words[] = Utils.split(model.label, " ");

                if (words.length > 2) {
                    app.showAlertFor(LangStrings.getString(27),
                            LangStrings.getString(10024), AlertType.WARNING, this);
                    return;
                }
            }

            // Mode 8 keeps the recipients already picked; other modes take the single typed
            // number.
            if (model.getIndex() != 8) {

                // get primary text
                String text = ((DetailForm) view).getPrimaryText();

                // the number must not be empty
                if (!Utils.isEmpty(text)) {
                    String destNumber = Payload.keepDigits(text);
                    try {
                        // Only the digits are checked. Five or fewer digits fail, for example
                        // "12345" is rejected but "123456" can pass if isValidNumber accepts it.
                        if (destNumber.length() <= 5
                                || !Utils.isValidNumber(destNumber)) {
                            app.showAlertFor(LangStrings.getString(27),
                                    LangStrings.getString(10007),
                                    AlertType.WARNING, this);
                            return;
                        }
                    } catch (ServiceException ex) {
                        // ignore as if nothing happened
                    }
                    Contact2 receiver = Utils.toRecipient(destNumber);
                    Contact2[] receivers = new Contact2[1];
                    receivers[0] = receiver;
                    model.attachments = receivers;
                } else {
                    app.showAlertFor(LangStrings.getString(27),
                            LangStrings.getString(6040), AlertType.WARNING, this);
                    return;
                }
            }

            boolean launch = true;
            // With premium, more than one stored recipient and no auto update, a mode 4 chooser
            // comes first and the send is left to it. If that setup throws, launch may already be
            // false: no send starts and the error is shown.
            if (Settings.getInstance().isPremium()) {
                String plainRecipients = Settings.getInstance().getRecipients();
                if (!Utils.isEmpty(plainRecipients)) {
                    String[] splitRecipients = Utils.split(Settings.getInstance().getRecipients(), ",");
                    if (splitRecipients.length > 1) {
                        String service1 = SmsEntry.getLabelFor(3);
                        try {
                            if (!Utils.isEmpty(service1) && !Settings.getInstance().isAutoUpdate()) {
                                launch = false;
                                DownloadController dc = new DownloadController(app);
                                dc.setIndex(4);
                                dc.recipients = Utils.filterLabels(splitRecipients, service1);
                                BaseScreen child = new ScreenController2(app, dc);
                                dc.setHandler(this);
                                child.setParent(this);
                                child.resume();
                            }
                        } catch (ServiceException ex) {
                            app.showSimpleAlert(LangStrings.getString(27),
                                    ex.toString(), AlertType.WARNING);
                        }

                    }
                }
            }

            if (launch) {
                startTask(null, 1);
            }

        } else if (model.getIndex() == 4 && cmd == List.SELECT_COMMAND || cmd == submitAltCommand) {
            List list = (MenuList) disp;
            // The chosen entry becomes the message, and onFinished(10) comes back to onResult as
            // code 10, which starts the send.
            model.message = model.recipients[list.getSelectedIndex()];
            model.onFinished(10);

        }


        if (cmd == deleteCommand) {
            DownloadController dc = new DownloadController(app);
            dc.setIndex(2);
            BaseScreen child = new ScreenController2(app, dc);
            dc.setHandler(child);
            child.setParent(this);
            try {
                child.resume();
            } catch (ServiceException e) {
                app.showSimpleAlert(LangStrings.getString(27),
                        e.toString(), AlertType.WARNING);
            }
        } else if (cmd == Ralbezo.updateCommand) {
            switch (model.getIndex()) {
                case 2:
                    DownloadController dc = null;
                    try {
                        dc = new DownloadController(app);
                        // step 1 is set before sending and put back to 0 if anything fails, since
                        // runPending uses it to decide between pausing and resuming.
                        dc.step = 1;
                        dc.setIndex(3);

                        BaseScreen child = new ScreenController2(app, dc);
                        dc.setHandler(child);
                        // The new screen's parent is this screen's parent, so leaving it skips
                        // this update prompt.
                        child.setParent(this.parent); // reset to upper screen

                        child.resume();
                        this.app.showDialogWith(LangStrings.getString(10012),
                                LangStrings.getString(10010) + model.updateCount,
                                stopCommand,
                                child, child, true);

                        dc.startSending();

                    } catch (Exception e) {
                        if (dc != null) {
                            dc.step = 0;
                        }
                        app.showAlertFor(LangStrings.getString(27),
                                e.toString(), AlertType.WARNING, this);
                    }
                    break;

                case 5:

                    dc = new DownloadController(app);
                    dc.setIndex(6);
                    BaseScreen child = new ScreenController2(app, dc);
                    dc.setHandler(child);
                    child.setParent(app.getMainScreen());
                    Contact2 receiver = Utils.toRecipient(model.message);
                    Contact2[] receivers = new Contact2[1];
                    receivers[0] = receiver;
                    ((ScreenController2) child).model.attachments = receivers;
                    int code = 1;
                    // selectedIndex 4 sends with code 2; every other value uses code 1.
                    if (model.selectedIndex == 4) {
                        code = 2;
                    }
                    ((ScreenController2) child).startTask(null, code);

                    break;

                default:
                break;
            }

        } else if (cmd == Ralbezo.laterCommand) {

            switch (model.getIndex()) {
                case 5:
                    app.finishSend(-1, null);
                break;

                default:

                    if (parent != null) {
                        parent.onResume();
                    }
            }

        } else if (cmd == List.SELECT_COMMAND
                || cmd == selectCommand) {

            switch (model.getIndex()) {
                case 3:
                    List menu = (MenuList) view;
                    app.showDialogWith(LangStrings.getString(10008),
                            LangStrings.getString(10014), stopCommand,
                            this, this, true);
                    model.searchDevice(menu.getSelectedIndex());
                break;

                case 5:

                    switch (model.selectedIndex) {
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                            app.returnToMain();
                        break;
                    }
                break;

                case 7:
                    app.returnToMain();
                break;

            }

        } else if (cmd == Ralbezo.closeCommand) {

            // to parent
            if (parent != null) {
                parent.onResume();
            } else {
                app.getMainScreen().onResume();
            }

            // The parent is resumed before this screen is destroyed, so a screen is always shown.
            this.destroy();

        } else if (cmd == stopCommand) {
            // going back
            onResume();
        }
    }

    public void commandAction(Command cmd, Item item) {
        if (cmd == detailCommand) {
            DownloadController dc = new DownloadController(this.app);
            dc.setIndex(1);
            BaseScreen child = new ScreenController2(this.app, dc);
            dc.setHandler(child);
            child.setParent(this);
            try {
                child.resume();
            } catch (ServiceException e) {
                this.app.showSimpleAlert(LangStrings.getString(27),
                        e.toString(), AlertType.WARNING);
            }
        } else if (cmd == openCommand) {

            try {
                // On the first run the contact picker opens directly; later runs show a menu of
                // choices first.
                if (Settings.getInstance().isFirstRun()) {
                    openChild(this);
                } else {
                    // show menu of choices
                    OptionsScreen screen = new OptionsScreen(this.app);
                    screen.setIndex(60);
                    screen.dispatcher = this;
                    ActionScreen actScreen = new ActionScreen(this.app, screen);
                    screen.setHandler(actScreen);
                    actScreen.setParent(this);
                    actScreen.resume();
                }

            } catch (ServiceException e) {
                app.showSimpleAlert(LangStrings.getString(27),
                        e.toString(), AlertType.WARNING);
            }
        }
    }

    private void openChild(BaseScreen parent) {
        AddressBook model = new AddressBook(app);
        model.setIndex(8);
        ItemListScreen2 form = new ItemListScreen2(app, model);
        form.setListener(this);
        form.setParent(parent);
        form.resume();
    }

    /**
     * The progress dialog returns to the main screen. The model gets the results of the request,
     * not this screen.
     */
    private void startTask(String recipient, int code) {
        this.app.showDialog(null, LangStrings.getString(6054),
                false, this.app.getMainScreen(), this, true);

        // start task
        Request request = RequestFactory.newBulkRequest(recipient, model.attachments, code, model.label);
        SessionSender mgr = Ralbezo.getSessionManager();
        mgr.start(request, model, false, false, false);
    }

    /**
     * Shows this screen again, then cancels the inquiry at step 1 or the service search at step 2; any
     * other step only shows the screen.
     */
    public void runPending() {
        this.onResume();
        switch (this.model.step) {
            case 1:
                this.model.cancelInquiry();
                break;

            case 2:
                this.model.cancelServiceSearch();
                break;
        }
    }
}
