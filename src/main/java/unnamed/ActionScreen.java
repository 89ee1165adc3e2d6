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

public final class ActionScreen extends BaseScreen implements SmsListener, MessageSink2, Runnable, CommandListener, ItemCommandListener, ItemStateListener {
    public static final Command okCommand = new Command(LangStrings.getString(18), Command.OK, 1);
    public static final Command backCommand = new Command(LangStrings.getString(19), Command.BACK, 2);
    public static final Command submitCommand = new Command(LangStrings.getString(280), Command.OK, 1);
    public static final Command editCommand = new Command(LangStrings.getString(281), Command.OK, 1);
    public static final Command startCommand = new Command(LangStrings.getString(210), Command.OK, 1);
    public static final Command sendCommand = new Command(LangStrings.getString(214), Command.OK, 1);
    public static final Command closeCommand = new Command(LangStrings.getString(211), Command.OK, 1);
    public static final Command helpCommand = new Command(LangStrings.getString(212), Command.OK, 2);
    public static final Command infoCommand = new Command(LangStrings.getString(213), Command.OK, 2);
    public static final Command confirmCommand = new Command(LangStrings.getString(6006), Command.OK, 1);
    public static final Command continueCommand = new Command(LangStrings.getString(298), Command.OK, 1);
    public static final Command detailsCommand = new Command(LangStrings.getString(226), Command.BACK, 2);
    public static final Command privacyCommand = new Command(LangStrings.getString(18), Command.ITEM, 3);
    public static final Command termsCommand = new Command(LangStrings.getString(18), Command.ITEM, 3);
    public static final Command aboutCommand = new Command(LangStrings.getString(2009), Command.ITEM, 3);
    public static final Command settingsCommand = new Command(LangStrings.getString(2010), Command.ITEM, 4);
    public static final Command detailCommand = new Command(LangStrings.getString(223), Command.OK, 1);
    public static final Command yesCommand = new Command(LangStrings.getString(23), Command.OK, 1);
    private static Command okAlertCommand = new Command(LangStrings.getString(209), Command.OK, 1);
    private static Command cancelAlertCommand = new Command(LangStrings.getString(304), Command.CANCEL, 2);
    public static final Command noCommand = new Command(LangStrings.getString(24), Command.CANCEL, 2);
    public static Command accountCommand;
    private OptionsScreen draft;
    private int secondsLeft = 15;
    private int runMode;
    private boolean countingDown = false;
    private boolean threadReady = false;
    private boolean threadStarted = false;
    private int pendingAction = -1;
    private boolean active;
    private boolean initialSent;
    private int alertAction;
    private int[] selectedIds;

    public ActionScreen(Ralbezo app, BaseView model) {
        super(app, model);
        this.active = true;
        this.initialSent = false;
        this.alertAction = -1;
        this.draft = (OptionsScreen) super.callback;
        switch (this.draft.getIndex()) {
            case 0:
            case 63:
            case 64:
            case 65:
            case 66:
            case 68:
            case 69:
                super.view = new MainMenu();
                break;
            case 2:
            case 16:
            case 18:
            case 28:
            case 29:
            case 30:
            case 35:
            case 36:
            case 37:
            case 38:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 82:
            case 83:
            case 84:
            case 85:
                super.view = new MainForm();
                break;
            case 3:
                if (Ralbezo.hasSmsApi) {
                    super.view = new MenuList(LangStrings.getString(1043), List.IMPLICIT);
                    break;
                }
                super.view = new SmsForm(this);
                break;
            case 4:
            case 5:
            case 6:
            case 19:
            case 25:
                super.view = new SmsForm(this);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 17:
            case 67:
            case 77:
                super.view = new ChoiceForm();
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 26:
            case 31:
            case 75:
                super.view = new SmsForm();
                break;
            case 78:
            case 79:
                super.view = new MainForm(this, this);
                break;
            default:
                break;
        }
        this.draft.attach(super.view);
    }

    public final void onResume() {
        switch (this.draft.getIndex()) {
            case 0:
            case 63:
            case 64:
            case 65:
            case 66:
            case 68:
            case 69:
                super.app.setScreen((MainMenu) super.view, this, this);
                break;
            case 2:
            case 16:
            case 18:
            case 28:
            case 29:
            case 30:
            case 35:
            case 36:
            case 37:
            case 38:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 70:
            case 72:
            case 73:
            case 74:
            case 78:
            case 79:
            case 82:
            case 83:
            case 84:
            case 85:
                super.app.setScreen((MainForm) super.view, this, this);
                break;
            case 3: {
                if (Ralbezo.hasSmsApi) {
                    super.app.setScreen((MenuList) super.view, this, this);
                } else {
                    super.app.setScreen((SmsForm) super.view, this, this);
                }
                if (this.draft.isSendAllowed() && !this.initialSent) {
                    this.initialSent = true;
                    String password = "";
                    if (!Utils.isEmpty(this.draft.presetPassword)) {
                        password = Utils.orDefault(Utils.normalize(this.draft.presetPassword), "");
                    }
                    this.saveAndSend(this.draft.presetUsername, password, this.draft.presetSessionId);
                }
                break;
            }
            case 4:
            case 5:
            case 6:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 31:
            case 75: {
                super.app.setScreen((SmsForm) super.view, this, this);
                if (this.draft.isSendAllowed() && !this.initialSent) {
                    this.initialSent = true;
                    String password = "";
                    if (!Utils.isEmpty(this.draft.presetPassword)) {
                        password = Utils.orDefault(Utils.normalize(this.draft.presetPassword), "");
                    }
                    this.saveAndSend(this.draft.presetUsername, password, this.draft.presetSessionId);
                }
                break;
            }
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 17:
            case 67:
            case 77:
                super.app.setScreen((ChoiceForm) super.view, this, this);
                break;
            default:
                break;
        }
        this.startWorker();
    }

    private synchronized void startWorker() {
        if (this.threadReady && !this.threadStarted) {
            this.threadStarted = true;
            BaseView.scheduler.startThread(this);
        }
    }

    public final void refreshAt(int id, boolean refresh) {
        if (refresh && super.view != null) {
            super.view.refresh(id);
        }
    }

    public final void commandAction(Command command, Displayable disp) {
        if (disp instanceof MainMenu) {
            this.menuMainAction(command);
        } else {
            if (disp instanceof SmsForm) {
                this.menuSmsAction(command);
            } else {
                if (disp instanceof ChoiceForm) {
                    this.menuChoiceAction(command);
                } else {
                    if (disp instanceof MainForm) {
                        this.menuFormAction(command);
                    } else {
                        if (!(disp instanceof StatusForm2)) {
                            if (disp instanceof MenuList) {
                                try {
                                    if (command == List.SELECT_COMMAND) {
                                        if (this.draft.getIndex() == 3) {
                                            MenuList list = (MenuList) super.view;
                                            int index = list.getSelectedIndex();
                                            if (index != 0) {
                                                this.showLoginScreen();
                                                return;
                                            }
                                            this.showSignupScreen();
                                        }
                                    } else {
                                        if (command == Ralbezo.exitCommand) {
                                            Ralbezo.exit();
                                        }
                                    }
                                } catch (Exception e) {
                                    super.app.showSimpleAlert(LangStrings.getString(26), e.toString(), AlertType.ERROR);
                                }
                            } else {
                                if (disp instanceof Alert) {
                                    switch (this.alertAction) {
                                        case 1: {
                                            if (command == ActionScreen.yesCommand) {
                                                String title = LangStrings.getString(253);
                                                String message = LangStrings.getString(1093);
                                                if (this.draft.getIndex() == 60) {
                                                    title = LangStrings.getString(252);
                                                    message = LangStrings.getString(1093);
                                                }
                                                super.app.showConfirm(title, message, super.parent, null, true);
                                                this.draft.addItems(this.selectedIds);
                                                this.draft.sendItems();
                                                break;
                                            }
                                            if (super.parent != null) {
                                                super.parent.onResume();
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (command == ActionScreen.editCommand) {
                                                try {
                                                    this.openScreen(3);
                                                } catch (ServiceException e) {
                                                    this.onResume();
                                                }
                                            }
                                            break;
                                        }
                                        case 3: {
                                            if (command == ActionScreen.yesCommand) {
                                                try {
                                                    this.draft.applyCount((ChoiceForm) super.view);
                                                    if (super.parent != null) {
                                                        super.parent.onResume();
                                                    }
                                                    break;
                                                } catch (Exception e) {
                                                    super.app.showSimpleAlert(LangStrings.getString(26), e.getMessage(), AlertType.ERROR);
                                                    break;
                                                }
                                            }
                                            this.onResume();
                                            break;
                                        }
                                        case 4: {
                                            try {
                                                if (command == Ralbezo.updateCommand) {
                                                    Ralbezo.showOptionsScreen(null, 1, true, false);
                                                    break;
                                                }
                                                String number = Utils.getSessionInfo().getNumber();
                                                if (number != null && number.trim().indexOf("") != -1) {
                                                    Ralbezo.showOptionsScreen(null, 1, false, true);
                                                    break;
                                                }
                                                if (number != null) {
                                                    Ralbezo.showOptionsScreen(null, 1, false, false);
                                                    break;
                                                }
                                                this.alertAction = 5;
                                                super.app.showAlertWithCommands(LangStrings.getString(22), LangStrings.getString(1202), AlertType.INFO, ActionScreen.yesCommand, ActionScreen.noCommand, this);
                                                return;
                                            } catch (ServiceException e) {
                                                super.app.showSimpleAlert(LangStrings.getString(26), e.getMessage(), AlertType.ERROR);
                                                break;
                                            }
                                        }
                                        case 5: {
                                            try {
                                                if (command == ActionScreen.yesCommand) {
                                                    Ralbezo.showOptionsScreen(null, 1, false, true);
                                                    break;
                                                }
                                                Ralbezo.showOptionsScreen(null, 1, false, false);
                                                break;
                                            } catch (ServiceException e) {
                                                super.app.showSimpleAlert(LangStrings.getString(26), e.getMessage(), AlertType.ERROR);
                                                break;
                                            }
                                        }
                                        case 6: {
                                            if (command == ActionScreen.yesCommand) {
                                                this.sendWithDefaults();
                                                break;
                                            }
                                            this.onResume();
                                            break;
                                        }
                                        case 7: {
                                            if (command == ActionScreen.yesCommand) {
                                                super.app.showConfirm(LangStrings.getString(1222), LangStrings.getString(1229), this, this, true);
                                                new SessionTask(this).start();
                                                break;
                                            }
                                            this.onResume();
                                            break;
                                        }
                                        case 8: {
                                            if (command == ActionScreen.okAlertCommand) {
                                                super.app.openUrl("http://www.download.example/midlet.jad");
                                                Ralbezo.exit();
                                                break;
                                            }
                                            this.onResume();
                                            break;
                                        }
                                        case 9: {
                                            try {
                                                Settings.getInstance().setErrorCode(1);
                                                Settings.getInstance().setUsername("");
                                                Settings.getInstance().setPassword("");
                                                super.app.showPanel(null, 4);
                                                break;
                                            } catch (ServiceException e) {
                                                super.app.showSimpleAlert(LangStrings.getString(26), e.toString(), AlertType.ERROR);
                                                break;
                                            }
                                        }
                                        default: {
                                            if (command == ActionScreen.yesCommand) {
                                                if (super.parent != null) {
                                                    super.parent.onResume();
                                                    this.destroy();
                                                }
                                                break;
                                            }
                                            if (command == ActionScreen.noCommand) {
                                                this.onResume();
                                            }
                                            break;
                                        }
                                    }
                                    this.alertAction = -1;
                                } else if (super.parent != null) {
                                    super.parent.onResume();
                                    this.destroy();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void menuMainAction(Command command) {
        MainMenu menu = (MainMenu) super.view;
        try {
            if (command != List.SELECT_COMMAND && command != ActionScreen.okCommand && command != ActionScreen.editCommand) {
                if (command != Ralbezo.exitCommand) {
                    if (command == ActionScreen.backCommand && super.parent != null) {
                        super.parent.onResume();
                        this.destroy();
                    }
                    return;
                }
                Ralbezo.exit();
            } else {
                switch (this.draft.getIndex()) {
                    case 0: {
                        switch (menu.getSelectedIndex()) {
                            case 0: {
                                if (!Settings.getInstance().isPaid()) {
                                    this.openScreen(67);
                                    break;
                                }
                                this.sendWithDefaults();
                                break;
                            }
                            case 1: {
                                if (!Settings.getInstance().isPaid()) {
                                    this.alertAction = 6;
                                    super.app.showAlertWithCommands(LangStrings.getString(22), LangStrings.getString(1219), AlertType.INFO, ActionScreen.yesCommand, ActionScreen.noCommand, this);
                                    break;
                                }
                                super.app.openPanel(this, 66);
                                break;
                            }
                            case 2: {
                                if (!Settings.getInstance().isPaid()) {
                                    super.app.openPanel(this, 66);
                                    break;
                                }
                                super.app.openPanel(this, 64);
                                break;
                            }
                            case 3: {
                                if (!Settings.getInstance().isPaid()) {
                                    super.app.openPanel(this, 64);
                                    break;
                                }
                                super.app.openPanel(this, 68);
                                break;
                            }
                            case 4: {
                                if (!Settings.getInstance().isPaid()) {
                                    super.app.openPanel(this, 68);
                                    break;
                                }
                                super.app.openPanel(this, 65);
                                break;
                            }
                            case 5: {
                                if (!Settings.getInstance().isPaid()) {
                                    super.app.openPanel(this, 65);
                                    break;
                                }
                                super.app.openPanel(this, 69);
                                break;
                            }
                            case 6: {
                                if (!Settings.getInstance().isPaid()) {
                                    super.app.openPanel(this, 69);
                                }
                                return;
                            }
                            default:
                                return;
                        }
                        break;
                    }
                    case 63: {
                        switch (menu.getSelectedIndex()) {
                            case 0: {
                                super.app.showPanel(this, 5);
                                break;
                            }
                            case 1: {
                                this.openPanel(this, 5);
                                break;
                            }
                            case 2: {
                                int count = countRecipients();
                                if (count > 0) {
                                    OptionsScreen.skipDialog = false;
                                    this.openPanel(this, 7);
                                    break;
                                }
                                OptionsScreen.skipDialog = true;
                                super.app.showListScreen(this, 0);
                                break;
                            }
                            case 3: {
                                this.openPanel(this, 2);
                                break;
                            }
                            case 4: {
                                super.app.openPanel(this, 31);
                                break;
                            }
                            case 5: {
                                if (!Settings.getInstance().isPaid()) {
                                    this.alertAction = 7;
                                    super.app.showAlertWithCommands(LangStrings.getString(22), LangStrings.getString(1219), AlertType.INFO, ActionScreen.yesCommand, ActionScreen.noCommand, this);
                                    break;
                                }
                                super.app.showConfirm(LangStrings.getString(1222), LangStrings.getString(1229), this, this, true);
                                new SessionTask(this).start();
                                break;
                            }
                            case 6: {
                                super.app.getMainScreen().closeTo(this);
                                return;
                            }
                            default:
                                return;
                        }
                        break;
                    }
                    case 64: {
                        switch (menu.getSelectedIndex()) {
                            case 0: {
                                try {
                                    super.app.getMainScreen().openScreen(this, 54);
                                    break;
                                } catch (ServiceException e) {
                                    super.app.showSimpleAlert(LangStrings.getString(26), e.toString(), AlertType.ERROR);
                                    break;
                                }
                            }
                            case 1: {
                                String username = Settings.getInstance().getUsername();
                                String password = Settings.getInstance().getPassword();
                                if (!username.equals("") && !password.equals("")) {
                                    Ralbezo.showEventScreen(this, 0, null);
                                    break;
                                }
                                super.app.showSimpleAlert(LangStrings.getString(27), LangStrings.getString(1041), AlertType.WARNING);
                                return;
                            }
                            case 2: {
                                super.app.showConfirm(LangStrings.getString(1234), LangStrings.getString(1237), this, this, true);
                                Request req = RequestFactory.updateCheck();
                                Ralbezo.getSessionManager().start(req, this.draft, false, false, false);
                                return;
                            }
                            default:
                                return;
                        }
                        break;
                    }
                    case 65: {
                        switch (menu.getSelectedIndex()) {
                            case 0: {
                                this.openScreen(77);
                                break;
                            }
                            case 1: {
                                if (Settings.getInstance().isPremium()) {
                                    Settings.getInstance().setPremium(false);
                                    if (super.parent != null) {
                                        if (!Settings.getInstance().isPaid()) {
                                            super.parent.refreshAt(5, true);
                                        } else {
                                            super.parent.refreshAt(4, true);
                                        }
                                    }
                                    super.view.refresh(0);
                                    super.app.showAlertFor(LangStrings.getString(22), LangStrings.getString(1194), AlertType.INFO, this);
                                    break;
                                }
                                Settings.getInstance().setPremium(true);
                                if (super.parent != null) {
                                    super.parent.refreshAt(5, true);
                                }
                                super.view.refresh(0);
                                super.app.showAlertFor(LangStrings.getString(22), LangStrings.getString(1193), AlertType.INFO, this);
                                break;
                            }
                            case 2: {
                                this.openScreen(44);
                                return;
                            }
                            case 3: {
                                this.openScreen(72);
                                break;
                            }
                            case 4: {
                                this.openScreen(28);
                                break;
                            }
                            case 5: {
                                if (Settings.getInstance().isPremium()) {
                                    try {
                                        OptionsScreen options = new OptionsScreen(super.app);
                                        options.setIndex(18);
                                        options.text = Settings.getInstance().getPrefix();
                                        BaseScreen screen = new ActionScreen(super.app, options);
                                        options.setHandler(screen);
                                        screen.setParent(this);
                                        screen.resume();
                                        break;
                                    } catch (ServiceException e) {
                                        super.app.showSimpleAlert(LangStrings.getString(27), e.toString(), AlertType.WARNING);
                                        break;
                                    }
                                }
                                return;
                            }
                            default:
                                return;
                        }
                        break;
                    }
                    case 66: {
                        switch (menu.getSelectedIndex()) {
                            case 0: {
                                OptionsScreen.profileReplyMode = 0;
                                this.draft.setHandler(this);
                                super.app.showConfirm(LangStrings.getString(1019), LangStrings.getString(1129),
                                        this, this, true);
                                Request req = RequestFactory.profile();
                                Ralbezo.getSessionManager().start(req, this.draft, false, false, false);
                                break;
                            }
                            case 1: {
                                this.openScreenKeepParent(16);
                                break;
                            }
                            case 2: {
                                this.openScreenKeepParent(38);
                                break;
                            }
                            case 3: {
                                DefaultModel editor = new DefaultModel(super.app);
                                editor.setIndex(2);
                                BaseScreen screen = new ChooserController(super.app, editor);
                                screen.setParent(this);
                                screen.resume();
                                break;
                            }
                            case 4: {
                                super.app.showNoticeScreen(this, 0, null);
                                break;
                            }
                            case 5: {
                                this.openScreen(8);
                                return;
                            }
                            default:
                                return;
                        }
                        break;
                    }
                    case 68: {
                        switch (menu.getSelectedIndex()) {
                            case 0: {
                                try {
                                    Ralbezo.showOptionsScreen(this, 0, false, false);
                                    break;
                                } catch (ServiceException e) {
                                    super.app.showSimpleAlert(LangStrings.getString(27), e.toString(), AlertType.WARNING);
                                    break;
                                }
                            }
                            case 1: {
                                this.openScreen(10);
                                break;
                            }
                            case 2: {
                                this.openScreen(11);
                                return;
                            }
                            default:
                                return;
                        }
                        break;
                    }
                    case 69: {
                        switch (menu.getSelectedIndex()) {
                            case 0: {
                                this.openScreen(28);
                                return;
                            }
                            case 1: {
                                this.openScreen(15);
                                return;
                            }
                            case 2: {
                                this.openScreen(14);
                                return;
                            }
                            case 3: {
                                this.openScreen(17);
                                return;
                            }
                            case 4: {
                                this.openScreen(13);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            super.app.showSimpleAlert(LangStrings.getString(26), LangStrings.getString(240), AlertType.ERROR);
        }
    }

    private void menuSmsAction(Command command) {
        SmsForm form = (SmsForm) super.view;
        try {
            if (command == ActionScreen.submitCommand) {
                switch (this.draft.getIndex()) {
                    case 5:
                        this.saveAndSend(form.usernameField.getString(), form.passwordField.getString(), null);
                        break;
                    default:
                        break;
                }
            } else if (command == ActionScreen.continueCommand) {
                switch (this.draft.getIndex()) {
                    case 3:
                        this.showLoginScreen();
                        break;
                    case 6:
                    case 25:
                        this.sendFromForm(form);
                        return;
                    case 24:
                        super.app.openPanel(null, 25);
                        this.destroy();
                        return;
                    default:
                        break;
                }
            } else if (command == ActionScreen.detailCommand) {
                switch (this.draft.getIndex()) {
                    case 3:
                        this.showSignupScreen();
                        break;
                    case 4:
                        this.saveSettings((SmsForm) super.view);
                        return;
                    default:
                        break;
                }
            } else if (command == ActionScreen.editCommand) {
                switch (this.draft.getIndex()) {
                    case 4:
                        this.saveSettings(form);
                        break;
                    default:
                        break;
                }
            } else if (command == ActionScreen.startCommand) {
                switch (this.draft.getIndex()) {
                    case 20:
                        this.startCountdown();
                        break;
                    default:
                        break;
                }
            } else if (command == ActionScreen.sendCommand) {
                switch (this.draft.getIndex()) {
                    case 19:
                        try {
                            this.draft.checkTermsAccepted();
                            String number = OptionsScreen.getServiceNumber();
                            String text = RequestFactory.buildSignedText(Settings.getInstance().getUsername(), Settings.getInstance().getPassword());
                            this.pendingAction = 0;
                            this.openPage(LangStrings.getString(202), true, false, false);
                            Ralbezo.loadOptionalFeature(number, text, this);
                            return;
                        } catch (ServiceException e) {
                            super.app.showSimpleAlert(LangStrings.getString(27), e.toString(), AlertType.WARNING);
                            return;
                        }
                    case 23: {
                        Settings.getInstance().setUsername(this.draft.accountName);
                        Settings.getInstance().setPassword(this.draft.secret);
                        String number = OptionsScreen.getServiceNumber();
                        String text = RequestFactory.buildTaggedText(this.draft.accountName, this.draft.secret);
                        this.pendingAction = 1;
                        this.openPage(LangStrings.getString(202), true, false, false);
                        Ralbezo.loadOptionalFeature(number, text, this);
                        return;
                    }
                    case 31:
                        try {
                            String number = OptionsScreen.getServiceNumber();
                            String text = RequestFactory.buildPrefixedText(Settings.getInstance().getUsername(), Settings.getInstance().getPassword());
                            this.pendingAction = 2;
                            this.openPage(LangStrings.getString(202), true, false, false);
                            Ralbezo.loadOptionalFeature(number, text, this);
                            return;
                        } catch (Exception e) {
                            super.app.showSimpleAlert(LangStrings.getString(27), e.toString(), AlertType.WARNING);
                            break;
                        }
                    case 75: {
                        String password = ((SmsForm) super.view).passwordField.getString();
                        try {
                            OptionsScreen.validatePassword(password);
                        } catch (ServiceException e) {
                            super.app.showSimpleAlert(LangStrings.getString(26), e.toString(), AlertType.ERROR);
                            return;
                        }
                        Settings.getInstance().setPassword(password);
                        Settings.getInstance().setErrorCode(10);
                        super.app.showHomeScreen(this);
                        return;
                    }
                    default:
                        break;
                }
            } else if (command == ActionScreen.closeCommand) {
                super.app.showHomeScreen(null);
            } else if (command == Ralbezo.exitCommand) {
                Ralbezo.exit();
            } else if (command == ActionScreen.confirmCommand) {
                switch (this.draft.getIndex()) {
                    case 22:
                        try {
                            String username = form.usernameField.getString();
                            String password = form.passwordField.getString();
                            this.draft.validateNewCredentials(username, password);
                            this.draft.accountName = username;
                            this.draft.secret = password;
                            this.openPage(LangStrings.getString(1075), false, false, true);
                            Request req = RequestFactory.passwordCheck(this.draft.accountName);
                            Ralbezo.getSessionManager().start(req, this.draft, false, false, false);
                            return;
                        } catch (Exception e) {
                            super.app.showSimpleAlert(LangStrings.getString(27), e.toString(), AlertType.WARNING);
                            break;
                        }
                    default:
                        break;
                }
            } else {
                if (command != ActionScreen.backCommand) {
                    return;
                }
                switch (this.draft.getIndex()) {
                    case 19:
                    case 20:
                    case 21:
                        super.app.showPanel(null, 3);
                        this.destroy();
                        break;
                    case 31:
                        if (super.parent != null) {
                            super.parent.onResume();
                            this.destroy();
                            break;
                        }
                        return;
                    default:
                        if (this.draft.hasChanged()) {
                            super.app.showAlertWithCommands(LangStrings.getString(27), LangStrings.getString(1087), AlertType.WARNING, ActionScreen.yesCommand, ActionScreen.noCommand, this);
                            return;
                        }
                        if (super.parent != null) {
                            super.parent.onResume();
                            this.destroy();
                        }
                        return;
                }
            }
        } catch (Throwable e) {
            super.app.showSimpleAlert(LangStrings.getString(26), LangStrings.getString(238), AlertType.ERROR);
        }
    }

    private void menuChoiceAction(Command command) {
        ChoiceForm form = (ChoiceForm) super.view;
        try {
            if (command != ActionScreen.submitCommand) {
                if (command == ActionScreen.backCommand) {
                    if (this.draft.hasChanged()) {
                        super.app.showAlertWithCommands(LangStrings.getString(27), LangStrings.getString(1087), AlertType.WARNING, ActionScreen.yesCommand, ActionScreen.noCommand, this);
                        return;
                    }
                    if (super.parent != null) {
                        super.parent.onResume();
                        this.destroy();
                        return;
                    }
                }
                return;
            }
            boolean checked = form.isChecked();
            if (this.draft.applySetting(form, checked) && super.parent != null) {
                if (this.draft.getIndex() == 77) {
                    super.app.showAlertFor(LangStrings.getString(22), LangStrings.getString(1216), AlertType.INFO, super.parent);
                    return;
                }
                super.parent.onResume();
                this.destroy();
            }
        } catch (Throwable e) {
            super.app.showAlertFor(LangStrings.getString(26), LangStrings.getString(240), AlertType.ERROR, this);
        }
    }

    private void menuFormAction(Command command) {
        try {
            MainForm form = (MainForm) super.view;
            switch (this.draft.getIndex()) {
                case 2:
                    if (command == ActionScreen.startCommand) {
                        this.alertAction = 4;
                        super.app.showAlertWithCommands(LangStrings.getString(22), LangStrings.getString(1201), AlertType.INFO, Ralbezo.updateCommand, Ralbezo.laterCommand, this);
                        break;
                    }
                    if (command == Ralbezo.exitCommand) {
                        Ralbezo.exit();
                        break;
                    }
                    return;
                case 16:
                    if (command == ActionScreen.submitCommand) {
                        OptionsScreen.saveInputField(form.inputField);
                    } else if (command == ActionScreen.backCommand && this.draft.hasChanged()) {
                        super.app.showAlertWithCommands(LangStrings.getString(27), LangStrings.getString(1087), AlertType.WARNING, ActionScreen.yesCommand, ActionScreen.noCommand, this);
                        return;
                    }
                    if (super.parent != null) {
                        super.parent.onResume();
                        this.destroy();
                        break;
                    }
                    return;
                case 18:
                    if (command == ActionScreen.startCommand) {
                        super.app.showDialog(LangStrings.getString(1208), LangStrings.getString(1211), false, super.parent, null, true);
                        System.gc();
                        this.runMode = 1;
                        BaseView.scheduler.startThread(this);
                        break;
                    }
                    if (command == ActionScreen.backCommand && super.parent != null) {
                        super.parent.onResume();
                        this.destroy();
                        break;
                    }
                    return;
                case 28:
                case 58:
                case 72:
                    if (command == ActionScreen.backCommand && super.parent != null) {
                        super.parent.onResume();
                        break;
                    }
                    return;
                case 29:
                case 56:
                    if (command == ActionScreen.startCommand) {
                        super.app.showDialog(LangStrings.getString(1018), LangStrings.getString(1088), false, super.parent, null, true);
                        this.draft.startServiceLookup();
                        break;
                    }
                    if (command == ActionScreen.backCommand) {
                        if (super.parent != null) {
                            super.parent.onResume();
                            this.destroy();
                            break;
                        }
                        return;
                    }
                    if (command == ActionScreen.detailsCommand) {
                        super.app.getMainScreen().showInbox();
                        break;
                    }
                    return;
                case 30:
                case 54:
                case 60:
                    this.handleFormCommand(command, form);
                    break;
                case 35:
                    super.app.openPanel(null, 73);
                    break;
                case 36:
                    super.app.openPanel(null, 74);
                    break;
                case 37: {
                    super.app.showConfirm(LangStrings.getString(1), LangStrings.getString(1117), this, null, true);
                    boolean accepted;
                    if (command == ActionScreen.yesCommand) {
                        accepted = true;
                    } else {
                        accepted = false;
                    }
                    Request req = RequestFactory.options(accepted);
                    Ralbezo.getSessionManager().start(req, this.draft, false, false, false);
                    break;
                }
                case 38:
                    if (command == ActionScreen.confirmCommand) {
                        try {
                            this.draft.validateAccountForm();
                        } catch (ServiceException e) {
                            super.app.showSimpleAlert(LangStrings.getString(26), e.toString(), AlertType.ERROR);
                            return;
                        }
                        super.app.showConfirm(LangStrings.getString(1017), LangStrings.getString(1126), this, this, true);
                        MainForm contactForm = (MainForm) super.view;
                        String name = contactForm.nameField.getString();
                        String number = Payload.keepDigits(contactForm.numberField.getString());
                        boolean checked = contactForm.isChecked();
                        MultiValueContact entry = new MultiValueContact();
                        entry.name = name;
                        entry.number = Utils.formatPhoneNumber(number);
                        entry.type = checked ? 1 : 0;
                        Request req = RequestFactory.saveContacts(new MultiValueContact[]{entry}, true);
                        Ralbezo.getSessionManager().start(req, this.draft, false, false, false);
                        break;
                    }
                    if (command == ActionScreen.backCommand && super.parent != null) {
                        super.parent.onResume();
                        this.destroy();
                        break;
                    }
                    return;
                case 42:
                    if (command == ActionScreen.yesCommand) {
                        super.app.getMainScreen().closeTo(this);
                        break;
                    }
                    if (command == ActionScreen.noCommand) {
                        super.app.returnToMain();
                        this.destroy();
                        break;
                    }
                    return;
                case 43:
                    super.app.showMainScreen(false);
                    break;
                case 44:
                    if (super.parent != null) {
                        super.parent.onResume();
                        break;
                    }
                    return;
                case 45:
                    if (command == ActionScreen.confirmCommand) {
                        boolean done = true;
                        int length;
                        if (this.draft.labels != null && (length = this.draft.labels.length) > 0) {
                            done = false;
                            MainForm senderForm = (MainForm) super.view;
                            QueryRequest[] entries = new QueryRequest[length];
                            for (int idx = 0; idx < length; idx++) {
                                entries[idx] = new QueryRequest(this.draft.labels[idx], false, this.draft.entryAuto[idx], this.draft.entryEnabled[idx]);
                            }
                            if (senderForm.sendChoice != null) {
                                boolean selected = senderForm.sendChoice.isSelected(0);
                                Settings.getInstance().setAutoUpdate(selected);
                            }
                            if (senderForm.simChoice != null) {
                                this.draft.filterOwner = senderForm.simChoice.getString(senderForm.simChoice.getSelectedIndex());
                            }
                            if (senderForm.contactChoice != null) {
                                this.draft.filterSender = senderForm.contactChoice.getString(senderForm.contactChoice.getSelectedIndex());
                            }
                            super.app.showConfirm(LangStrings.getString(1019), LangStrings.getString(1136), this, this, true);
                            Request req = RequestFactory.saveProfile(this.draft.filterOwner, this.draft.filterSender, entries, this.draft.mode);
                            Ralbezo.getSessionManager().start(req, this.draft, false, false, false);
                            if (!Utils.isEmpty(this.draft.filterOwner)) {
                                Settings.getInstance().setAlias(this.draft.filterOwner);
                            }
                            if (!Utils.isEmpty(this.draft.filterSender)) {
                                Settings.getInstance().setPrefix(this.draft.filterSender);
                            }
                        }
                        if (done && super.parent != null) {
                            super.parent.onResume();
                        }
                        break;
                    }
                    if (command == ActionScreen.backCommand) {
                        if (this.draft.hasChanged()) {
                            super.app.showAlertWithCommands(LangStrings.getString(27), LangStrings.getString(1087), AlertType.WARNING, ActionScreen.yesCommand, ActionScreen.noCommand, this);
                            return;
                        }
                        if (super.parent != null) {
                            super.parent.onResume();
                            break;
                        }
                    }
                    return;
                case 46:
                    if (command == ActionScreen.yesCommand) {
                        this.openPage(LangStrings.getString(1049), false, false, true);
                        this.draft.sendRequest(false);
                        break;
                    }
                    if (command == ActionScreen.noCommand && super.parent != null) {
                        super.parent.onResume();
                        break;
                    }
                    return;
                case 47:
                    if (command == ActionScreen.yesCommand) {
                        this.sendMessage(1);
                        break;
                    }
                    if (command == ActionScreen.noCommand && super.parent != null) {
                        super.parent.onResume();
                        break;
                    }
                    return;
                case 48:
                    if (command == ActionScreen.yesCommand) {
                        this.sendMessage(3);
                        break;
                    }
                    if (command == ActionScreen.noCommand && super.parent != null) {
                        super.parent.onResume();
                        break;
                    }
                    return;
                case 49:
                    if (command == ActionScreen.confirmCommand) {
                        String code = form.inputField.getString();
                        this.draft.secret = code;
                        try {
                            OptionsScreen.checkPasswordOrPin(code, false);
                        } catch (Exception e) {
                            super.app.showSimpleAlert(LangStrings.getString(26), e.toString(), AlertType.ERROR);
                            return;
                        }
                        this.sendInvite(code, false);
                        break;
                    }
                    if (command == ActionScreen.helpCommand) {
                        super.app.showAccountScreen(this, 51, false, LangStrings.getString(1060));
                        break;
                    }
                    if (command == ActionScreen.backCommand) {
                        this.openScreen(3);
                        break;
                    }
                    if (command == Ralbezo.exitCommand) {
                        Ralbezo.exit();
                        break;
                    }
                    return;
                case 50:
                    if (command == ActionScreen.confirmCommand) {
                        String code = form.inputField.getString();
                        try {
                            OptionsScreen.checkPasswordOrPin(code, true);
                        } catch (Exception e) {
                            super.app.showSimpleAlert(LangStrings.getString(26), e.toString(), AlertType.ERROR);
                            return;
                        }
                        this.sendInvite(code, true);
                        break;
                    }
                    if (command == ActionScreen.infoCommand) {
                        super.app.showAccountScreen(this, 52, false, LangStrings.getString(1062));
                        break;
                    }
                    if (command == ActionScreen.backCommand) {
                        if (super.parent == null) {
                            this.openScreen(3);
                            break;
                        }
                        super.parent.onResume();
                        break;
                    }
                    if (command == Ralbezo.exitCommand) {
                        Ralbezo.exit();
                        break;
                    }
                    return;
                case 51:
                    if (command == ActionScreen.confirmCommand) {
                        String number = Payload.keepDigits(form.numberField.getString());
                        try {
                            OptionsScreen.checkInternationalNumber(number);
                        } catch (Exception e) {
                            super.app.showSimpleAlert(LangStrings.getString(26), e.toString(), AlertType.ERROR);
                            return;
                        }
                        this.draft.senderNumber = number;
                        this.openDialog(47, this);
                        break;
                    }
                    if (command == ActionScreen.backCommand && super.parent != null) {
                        super.parent.onResume();
                        break;
                    }
                    return;
                case 52:
                    if (command == ActionScreen.confirmCommand) {
                        String number = Payload.keepDigits(form.numberField.getString());
                        try {
                            OptionsScreen.checkInternationalNumber(number);
                        } catch (Exception e) {
                            super.app.showSimpleAlert(LangStrings.getString(26), e.toString(), AlertType.ERROR);
                            return;
                        }
                        this.draft.senderNumber = number;
                        this.openDialog(48, this);
                        break;
                    }
                    if (command == ActionScreen.backCommand) {
                        if (super.parent != null) {
                            super.parent.onResume();
                            break;
                        }
                        super.app.showAccountScreen(null, 3, true, null);
                        break;
                    }
                    return;
                case 55:
                    if (command == ActionScreen.backCommand && super.parent != null) {
                        super.parent.onResume();
                        break;
                    }
                    return;
                case 57:
                    if (command == ActionScreen.editCommand) {
                        super.app.getMainScreen().showInbox();
                        break;
                    }
                    return;
                case 59:
                    if (command == ActionScreen.editCommand && super.parent != null) {
                        super.parent.reload();
                        break;
                    }
                    return;
                case 61:
                    if (command == ActionScreen.yesCommand) {
                        this.draft.dispatchAction(true);
                        break;
                    }
                    if (command == ActionScreen.noCommand) {
                        this.draft.dispatchAction(false);
                        break;
                    }
                    return;
                case 62:
                    if (command == ActionScreen.yesCommand) {
                        this.handleFormCommand(command, form);
                        break;
                    }
                    if (command == ActionScreen.noCommand) {
                        super.app.returnToMain();
                        this.destroy();
                        break;
                    }
                    return;
                case 70:
                    if (command == Ralbezo.exitCommand) {
                        Ralbezo.exit();
                        break;
                    }
                    return;
                case 73:
                    System.out.println("CLICK");
                    super.app.getMainScreen().showInbox();
                    break;
                case 74:
                    if (OptionsScreen.gotGroupCount) {
                        super.app.openPanel(null, 43);
                        OptionsScreen.gotGroupCount = false;
                        break;
                    }
                    super.app.showMainScreen(false);
                    break;
                case 78:
                    if (command == ActionScreen.submitCommand) {
                        int selectedIndex = form.optionChoice.getSelectedIndex();
                        if (selectedIndex == 1) {
                            this.draft.mode = 0;
                            if (Settings.getInstance().isPaid()) {
                                Settings.getInstance().setPaid(false);
                                Settings.getInstance().setDirty(false);
                                super.app.getMainScreen().showFreeMenu();
                            }
                        } else {
                            this.draft.mode = 4;
                            if (!Settings.getInstance().isPaid()) {
                                Settings.getInstance().setPaid(true);
                                Settings.getInstance().setDirty(true);
                                super.app.getMainScreen().showPaidMenu();
                            }
                        }
                        super.app.showConfirm(LangStrings.getString(1203), LangStrings.getString(1136), this, this, true);
                        Request req = RequestFactory.saveProfile(this.draft.filterOwner, this.draft.filterSender, this.draft.entries, this.draft.mode);
                        Ralbezo.getSessionManager().start(req, this.draft, false, false, false);
                        break;
                    }
                    if (command == ActionScreen.backCommand) {
                        this.draft.setIndex(0);
                        if (super.parent != null) {
                            super.parent.onResume();
                            break;
                        }
                    }
                    return;
                case 79:
                    this.handleAction(command);
                    break;
                case 82:
                case 83:
                    if (command == ActionScreen.confirmCommand) {
                        this.draft.validateDate();
                        super.app.showConfirm(LangStrings.getString(1222), LangStrings.getString(1232), this, this, true);
                        this.draft.submitDate();
                        break;
                    }
                    if (command == ActionScreen.backCommand) {
                        if (super.parent != null) {
                            super.parent.onResume();
                            break;
                        }
                        return;
                    }
                    if (command == Ralbezo.exitCommand) {
                        Ralbezo.exit();
                        break;
                    }
                    return;
                case 84:
                    if (command == ActionScreen.backCommand && super.parent != null) {
                        super.parent.onResume();
                        this.destroy();
                        break;
                    }
                    return;
                case 85:
                    if (command == Ralbezo.exitCommand) {
                        Ralbezo.exit();
                        break;
                    }
                    return;
                default:
                    if (command == ActionScreen.noCommand) {
                        super.app.returnToMain();
                    }
                    return;
            }
        } catch (ServiceException e) {
            super.app.showAlertFor(LangStrings.getString(26), e.toString(), AlertType.ERROR, this);
            return;
        } catch (Throwable e) {
            super.app.showAlertFor(LangStrings.getString(26), LangStrings.getString(240), AlertType.ERROR, this);
        }
    }

    private void showLoginScreen() {
        super.app.showAccountScreen(this, 6, true, null);
    }

    private void showSignupScreen() {
        try {
            super.app.showAccountScreen(this, 4, true, null);
        } catch (ServiceException e) {
            super.app.showSimpleAlert(LangStrings.getString(27), e.toString(), AlertType.WARNING);
        }
    }

    private void saveSettings(SmsForm form) {
        try {
            String username = form.usernameField.getString();
            String password = null;
            boolean checkPassword = false;
            if (form.passwordField != null) {
                password = form.passwordField.getString();
                checkPassword = true;
            }

            String contact = null;
            if (form.addressField != null) {
                contact = form.addressField.getString();
            }

            String number = null;
            if (form.prefixField != null) {
                number = form.prefixField.getString();
            }

            String digits = Payload.keepDigits(number);
            this.draft.validateAndStore(username, password, contact, digits, checkPassword);
            this.draft.accountName = username;
            this.draft.secret = password;
            this.draft.contact = contact;
            this.draft.senderNumber = digits;
            if (password == null) {
                OptionsScreen.enableSilentMode();
                OptionsScreen.retryPending = true;
                this.openPage(LangStrings.getString(1049), false, false, true);
                this.draft.sendRequest(true);
            } else {
                this.openPage(LangStrings.getString(1049), false, false, true);
                this.draft.sendRequest(false);
            }
        } catch (ServiceException e) {
            super.app.showSimpleAlert(LangStrings.getString(27), e.toString(), AlertType.WARNING);
        }
    }

    private void sendFromForm(SmsForm form) {
        if (this.draft.getIndex() == 25 && Settings.getInstance().getErrorCode() == 203) {
            Settings.getInstance().setErrorCode(1);
        }
        this.saveAndSend(form.usernameField.getString(), form.passwordField.getString(), this.draft.presetSessionId);
    }

    private void handleAction(Command command) {
        MainForm form = (MainForm) super.view;
        if (command == Ralbezo.updateCommand) {
            Utils.exitAction(form.randomCode);
            super.app.destroyApp(true);
            return;
        }
        Utils.exitAction(form.randomCode);
        if (super.parent != null) {
            super.parent.onResume();
        }
    }

    private void sendMessage(int flags) {
        String password = null;
        if (flags == 3) {
            password = Settings.getInstance().getPassword();
        }
        Request payload = RequestFactory.confirm(password, this.draft.senderNumber, flags);
        this.openPage(LangStrings.getString(1061), false, false, true);
        Ralbezo.getSessionManager().start(payload, this.draft, false, false, false);
    }

    private void sendInvite(String code, boolean isPin) {
        String text = null;
        try {
            text = super.app.getAppProperty("ralbezo_userInvite");
        } catch (Exception e) {
        }

        Request req = RequestFactory.invite(code, !isPin, text);
        String title = LangStrings.getString(1059);
        if (isPin) {
            title = LangStrings.getString(1066);
        }
        this.openPage(title, false, false, true);
        Ralbezo.getSessionManager().start(req, this.draft, false, false, false);
    }

    private void handleFormCommand(Command command, MainForm form) {
        int proceed = 0;
        if (command != ActionScreen.yesCommand && command != ActionScreen.sendCommand) {
            if (command == ActionScreen.noCommand || command == ActionScreen.backCommand) {
                if (this.draft.enabledFlag) {
                    this.draft.multiPart = false;
                    proceed = 1;
                } else if (super.parent != null) {
                    super.parent.onResume();
                    this.destroy();
                }
            }
        } else {
            if (this.draft.getIndex() == 62) {
                this.draft.enabledFlag = true;
                this.draft.isReadOnly = true;
            } else {
                if (this.draft.getIndex() == 54) {
                    this.draft.enabledFlag = true;
                    this.draft.isReadOnly = false;
                } else {
                    if (this.draft.getIndex() == 60) {
                        this.draft.enabledFlag = true;
                        this.draft.isReadOnly = false;
                        this.draft.multiPart = false;
                    }
                }
            }

            if (this.draft.enabledFlag) {
                if (this.draft.getIndex() != 60) {
                    this.draft.multiPart = true;
                }
                proceed = 1;
            } else {
                // First confirmation only swaps the text; the next one proceeds
                form.delete(0);
                form.append(LangStrings.getString(1091));
                this.draft.enabledFlag = true;
                form.removeCommand(ActionScreen.sendCommand);
                form.removeCommand(ActionScreen.backCommand);
                super.buildItems();
            }
        }

        if (proceed != 0) {
            String title = LangStrings.getString(252);
            String message = LangStrings.getString(1092);
            if (this.draft.getIndex() == 62 || this.draft.getIndex() == 54) {
                title = LangStrings.getString(253);
                message = LangStrings.getString(1093);
            }

            super.app.showConfirm(title, message, super.parent, null, true);
            if (this.draft.getIndex() == 62) {
                Request req = RequestFactory.purchase(this.draft.items, true);
                req.timeoutMs = 180000L;
                Ralbezo.getSessionManager().start(req, this.draft, false, false, false);
                return;
            }
            System.gc();
            this.draft.startLoadingLists();
        }
    }

    public final void showResult(boolean failed, String message) {
        if (!failed) {
            super.parent.onResume();
            super.app.showAlertFor(LangStrings.getString(22), LangStrings.getString(1212), AlertType.INFO, super.parent);
        } else {
            super.parent.onResume();
            super.app.showAlertFor(LangStrings.getString(27), LangStrings.getString(237) + " " + message, AlertType.WARNING, super.parent);
        }
        this.runMode = -1;
    }

    private void saveAndSend(String username, String password, String prefix) {
        try {
            OptionsScreen.checkCredentials(username, password);

            if (this.draft.isAccountPage()) {
                String storedUsername = Settings.getInstance().getUsername();
                String storedPassword = Settings.getInstance().getPassword();
                if (username.equals(storedUsername) && password.equals(storedPassword)) {
                    super.parent.onResume();
                    this.destroy();
                    return;
                }
            }

            if (Settings.getInstance().isPaid() && super.app.getMainScreen().isPaidMenuShown()) {
                super.app.getMainScreen().showFreeMenu();
            }

            this.draft.accountName = username;
            this.draft.secret = password;
            this.openPage(LangStrings.getString(1048), false, false, true);
            Request payload = RequestFactory.login(username, password, super.app.getAppProperty("ralbezo_dwsource"), prefix);
            Ralbezo.getSessionManager().start(payload, this.draft, false, false, false);
        } catch (ServiceException e) {
            super.app.showSimpleAlert(LangStrings.getString(27), e.toString(), AlertType.WARNING);
        }
    }

    private void openPage(String title, boolean needExit, boolean countdown, boolean allowSound) {
        OptionsScreen screen;
        if (this.draft != null) {
            screen = this.draft.copyState();
        } else {
            screen = new OptionsScreen(super.app);
        }

        screen.setTag(title);
        if (needExit) {
            screen.setIndex(85);
        } else {
            screen.setIndex(84);
        }

        ActionScreen page = new ActionScreen(super.app, screen);
        screen.setHandler(page);
        page.setParent(this);
        if (countdown) {
            page.runMode = 0;
            page.threadReady = countdown;
        }

        page.resume();
        super.app.showDialog(null, title, needExit, this, null, allowSound);
    }

    public static int countRecipients() {
        int total = 0;
        SmsMessage[] messages = Ralbezo.getInstance().filterItems(1, true);
        int length = messages.length;
        for (int idx = 0; idx < length; ++idx) {
            SmsMessage message = messages[idx];
            if (SmsEntry.hasTwoDigits(message.type) && message.isOtherType()) {
                ++total;
            }
        }
        return total;
    }

    private void openScreen(int code) {
        OptionsScreen options = new OptionsScreen(super.app);
        options.setIndex(code);
        BaseScreen screen = new ActionScreen(super.app, options);
        options.setHandler(screen);
        screen.setParent(this);
        screen.resume();
    }

    private void openScreenKeepParent(int code) {
        OptionsScreen options = new OptionsScreen(super.app);
        options.setIndex(code);
        options.text = Settings.getInstance().getPrefix();
        options.setHandler(this);
        BaseScreen screen = new ActionScreen(super.app, options);
        screen.setParent(this);
        screen.resume();
    }

    private void sendWithDefaults() {
        this.draft.setHandler(this);
        OptionsScreen.profileReplyMode = 1;
        super.app.showConfirm(LangStrings.getString(1203), LangStrings.getString(1129), this, this, true);
        Request req = RequestFactory.profile();
        Ralbezo.getSessionManager().start(req, this.draft, false, false, false);
    }

    private void openPanel(BaseScreen parentScreen, int code) {
        RecordEditor2 state = new RecordEditor2(super.app);
        state.setIndex(code);
        BaseScreen screen = new RecordScreen(super.app, state);
        screen.setParent(parentScreen);
        screen.resume();
    }

    public final void onResult(BaseView state, int code) {
        switch (code) {
            case 0:
                this.onResume();
                super.app.showAlertFor(LangStrings.getString(27), this.draft.errorMessage, AlertType.WARNING, this);
                return;
            case 1:
                OptionsScreen.saveAccount(this.draft.accountName, this.draft.secret);
                if (Settings.getInstance().isValidErrorCode()) {
                    if (Settings.getInstance().isLoggedIn()) {
                        Settings.getInstance().setErrorCode(3);
                        super.app.showAccountScreen(this, 52, false, LangStrings.getString(1062));
                        return;
                    }
                    OptionsScreen.enableSilentMode();
                    Settings.getInstance().setErrorCode(2);
                    Ralbezo.showEventScreen(null, 3, null);
                    return;
                }
                Settings.getInstance().setErrorCode(201);
                OptionsScreen.flagF = true;
                super.app.showAccountScreen(this, 52, false, LangStrings.getString(1062));
                return;
            case 2:
                Settings.getInstance().setFirstRun(false);
                OptionsScreen.saveAccount(this.draft.accountName, this.draft.secret);
                if (Settings.getInstance().isValidErrorCode()) {
                    if (Settings.getInstance().isLoggedIn()) {
                        super.app.getMainScreen().showInbox();
                        return;
                    }
                    this.showEventsAndClose();
                    return;
                }
                Settings.getInstance().setErrorCode(105);
                if (Settings.getInstance().isPaid()) {
                    super.app.getMainScreen().showPaidMenu();
                }
                this.retrySend();
                return;
            case 3:
                OptionsScreen.saveAccount(this.draft.accountName, this.draft.secret);
                if (Settings.getInstance().isLoggedIn()) {
                    Settings.getInstance().setErrorCode(5);
                    if (!Settings.getInstance().isRated() && !Utils.isEmpty(this.draft.presetSessionId) && !Utils.isEmpty(this.draft.presetUsername)) {
                        Settings.getInstance().setErrorCode(6);
                        super.app.openPanel(null, 35);
                        OptionsScreen.needsInvite = false;
                        return;
                    }
                    super.app.showAccountScreen(null, 49, false,
                            LangStrings.getString(1057) + " " + LangStrings.getString(1058));
                    return;
                }
                OptionsScreen.needsInvite = true;
                this.showEventsAndClose();
                return;
            case 4:
                this.onResume();
                super.app.showAlertFor(LangStrings.getString(27), this.draft.errorMessage, AlertType.WARNING, this);
                return;
            case 5:
                this.onResume();
                super.app.showAlertFor(LangStrings.getString(27), this.draft.errorMessage, AlertType.WARNING, this);
                return;
            case 6:
                this.openDialog(23, null);
                return;
            case 8:
                if (state.getIndex() == 29) {
                    this.onResume();
                    super.app.showAlertFor(LangStrings.getString(22), LangStrings.getString(1089), AlertType.INFO, this);
                    return;
                }
                if (state.getIndex() == 56) {
                    super.app.getMainScreen().showInbox();
                    return;
                }
                if (state.getIndex() == 71) {
                    super.app.showMainScreen(false);
                    return;
                }
                break;
            case 9:
                if (state.getIndex() == 29) {
                    this.onResume();
                    super.app.showAlertFor(LangStrings.getString(22), ((OptionsScreen) state).errorMessage, AlertType.INFO, this);
                    return;
                }
                if (state.getIndex() == 56) {
                    super.app.getMainScreen().showInbox();
                    return;
                }
                if (state.getIndex() == 71) {
                    super.app.showMainScreen(false);
                    return;
                }
                break;
            case 10:
                this.onResume();
                super.app.showAlertFor(LangStrings.getString(22), LangStrings.getString(1090), AlertType.INFO, this);
                return;
            case 11:
                this.selectedIds = Dispatcher.listContactIds(false);
                if (this.selectedIds != null && this.selectedIds.length > 0) {
                    this.alertAction = 1;
                    super.app.showAlertWithCommands(LangStrings.getString(22),
                            LangStrings.getString(1095) + LangStrings.getString(1096) + " " + LangStrings.getString(1098),
                            AlertType.INFO, ActionScreen.yesCommand, ActionScreen.noCommand, this);
                    return;
                }
                super.parent.onResume();
                super.app.showAlertFor(LangStrings.getString(27), LangStrings.getString(1095) + LangStrings.getString(1096),
                        AlertType.WARNING, super.parent);
                return;
            case 12:
                this.selectedIds = Dispatcher.listContactIds(false);
                if (this.selectedIds != null && this.selectedIds.length > 0) {
                    this.alertAction = 1;
                    super.app.showAlertWithCommands(LangStrings.getString(22),
                            ((OptionsScreen) state).errorMessage + " " + LangStrings.getString(1098),
                            AlertType.INFO, ActionScreen.yesCommand, ActionScreen.noCommand, this);
                    return;
                }
                super.parent.onResume();
                super.app.showAlertFor(LangStrings.getString(27), ((OptionsScreen) state).errorMessage, AlertType.WARNING, super.parent);
                return;
            case 13:
                if (this.draft.getIndex() == 60) {
                    OptionsScreen host = new OptionsScreen(super.app);
                    host.setIndex(61);
                    host.dispatcher = ((OptionsScreen) state).dispatcher;
                    host.multiPart = ((OptionsScreen) state).multiPart;
                    host.items = ((OptionsScreen) state).items;
                    BaseScreen screen = new ActionScreen(super.app, host);
                    host.setHandler(screen);
                    screen.setParent(this);
                    screen.resume();
                    return;
                }
                if (!((OptionsScreen) state).isReadOnly) {
                    if (Utils.pendingCount() == 0) {
                        super.parent.onResume();
                        super.app.showAlertFor(LangStrings.getString(22), OptionsScreen.getLabel(false), AlertType.INFO, super.parent);
                        return;
                    }
                    OptionsScreen host = new OptionsScreen(super.app);
                    host.setIndex(42);
                    host.dispatcher = ((OptionsScreen) state).dispatcher;
                    host.setHandler(this);
                    BaseScreen screen = new ActionScreen(super.app, host);
                    screen.setParent(this);
                    screen.resume();
                    return;
                }
                super.app.getMainScreen().onResume();
                super.app.showAlertFor(LangStrings.getString(22), LangStrings.getString(1104), AlertType.INFO, super.app.getMainScreen());
                return;
            case 14:
                super.parent.onResume();
                super.app.showAlertFor(LangStrings.getString(27), LangStrings.getString(1095) + LangStrings.getString(1097),
                        AlertType.WARNING, super.parent);
                return;
            case 16:
                super.parent.parent.onResume();
                super.app.showAlertFor(LangStrings.getString(27), ((OptionsScreen) state).errorMessage, AlertType.WARNING, super.parent.parent);
                return;
            case 17:
                this.onResume();
                super.app.showAlertFor(LangStrings.getString(22), LangStrings.getString(1128), AlertType.INFO, this);
                return;
            case 18:
                this.onResume();
                super.app.showAlertFor(LangStrings.getString(26), ((OptionsScreen) state).errorMessage, AlertType.ERROR, this);
                return;
            case 19: {
                OptionsScreen host = (OptionsScreen) state;
                if (!Utils.isEmpty(host.filterOwner)) {
                    Settings.getInstance().setAlias(host.filterOwner);
                }
                if (!Utils.isEmpty(host.filterSender)) {
                    Settings.getInstance().setPrefix(host.filterSender);
                }
                if (host.labels != null && host.labels.length > 0) {
                    String joined = Utils.join(host.labels, ",");
                    Settings.getInstance().setRecipients(joined);
                    if (host.labels.length == 1) {
                        Settings.getInstance().setAutoUpdate(true);
                    }
                }
                if (OptionsScreen.profileReplyMode == 2) {
                    super.app.returnToMain();
                    this.destroy();
                    return;
                }
                this.draft = host.copyState();
                int nextState = 78;
                if (OptionsScreen.profileReplyMode == 0) {
                    nextState = 45;
                } else if (OptionsScreen.profileReplyMode == 1) {
                    if (host.mode != 0 && host.mode != 4) {
                        this.draft.position = 1;
                        Request req = RequestFactory.saveProfile(this.draft.filterOwner, this.draft.filterSender, this.draft.entries, this.draft.mode);
                        Ralbezo.getSessionManager().start(req, this.draft, false, false, false);
                        return;
                    }
                    if (host.mode != OptionsScreen.getSourceCode()) {
                        this.draft.position = 2;
                        Request req = RequestFactory.saveProfile(this.draft.filterOwner, this.draft.filterSender, this.draft.entries, OptionsScreen.getSourceCode());
                        Ralbezo.getSessionManager().start(req, this.draft, false, false, false);
                        return;
                    }
                }
                host.setIndex(nextState);
                host.setHandler(this);
                BaseScreen screen = new ActionScreen(super.app, host);
                screen.setParent(this);
                screen.resume();
                return;
            }
            case 20:
                this.onResume();
                super.app.showAlertFor(LangStrings.getString(26), ((OptionsScreen) state).errorMessage, AlertType.ERROR, this);
                return;
            case 21: {
                OptionsScreen host = (OptionsScreen) state;
                if (host.position == 1) {
                    boolean wasFree = !Settings.getInstance().isPaid();
                    Settings.getInstance().setPaid(true);
                    if (wasFree) {
                        super.app.getMainScreen().showPaidMenu();
                    }
                    this.showProfileScreen(host);
                    return;
                }
                if (host.position == 2) {
                    this.showProfileScreen(host);
                    return;
                }
                super.parent.onResume();
                super.app.showAlertFor(LangStrings.getString(22), LangStrings.getString(1118), AlertType.INFO, super.parent);
                return;
            }
            case 22:
            case 23:
            case 25:
            case 27:
                this.onResume();
                super.app.showAlertFor(LangStrings.getString(26), ((OptionsScreen) state).errorMessage, AlertType.ERROR, this);
                return;
            case 24:
                super.app.showAccountScreen(null, 49, false,
                        LangStrings.getString(1057) + " " + LangStrings.getString(1058));
                return;
            case 26:
                Settings.getInstance().setErrorCode(4);
                super.app.showAccountScreen(this, 50, false, LangStrings.getString(1064));
                return;
            case 28:
                Settings.getInstance().setRated(true);
                this.alertAction = 2;
                super.app.showAlertWithCommands(LangStrings.getString(26), ((OptionsScreen) state).errorMessage, AlertType.ERROR, ActionScreen.editCommand, null, this);
                return;
            case 29:
                this.openDialog(46, this);
                return;
            case 30:
                super.app.showAccountScreen(null, 3, false, ((OptionsScreen) state).errorMessage);
                return;
            case 33: {
                String suffix = "";
                if (!Utils.isEmpty(this.draft.senderNumber)) {
                    String username = this.draft.accountName;
                    String digits = "";
                    if (this.draft.senderNumber.length() >= 3) {
                        digits = this.draft.senderNumber.substring(this.draft.senderNumber.length() - 3);
                    }
                    if (username.length() + digits.length() > 50) {
                        username = username.substring(0, username.length() - 3);
                    }
                    String proposed = username + digits;
                    SmsForm form = (SmsForm) super.view;
                    form.usernameField.setString(proposed);
                    suffix = " " + Utils.replace(LangStrings.getString(2079), "", proposed, false);
                }
                this.onResume();
                super.app.showAlertFor(LangStrings.getString(27), this.draft.errorMessage + suffix, AlertType.WARNING, this);
                return;
            }
            case 34:
                Settings.getInstance().setUsername(((OptionsScreen) state).accountName);
                Settings.getInstance().setErrorCode(9);
                super.app.showAccountScreen(null, 75, false, ((OptionsScreen) state).errorMessage);
                return;
            case 35:
                if (OptionsScreen.flagF) {
                    Settings.getInstance().setErrorCode(204);
                } else {
                    Settings.getInstance().setErrorCode(10);
                }
                super.app.showAccountScreen(null, 19, false, ((OptionsScreen) state).errorMessage);
                return;
            case 36:
                this.alertAction = 3;
                super.app.showAlertWithCommands(LangStrings.getString(27), LangStrings.getString(1195), AlertType.WARNING, ActionScreen.yesCommand, ActionScreen.noCommand, this);
                return;
            case 37: {
                OptionsScreen host = (OptionsScreen) state;
                String text = Utils.replace(LangStrings.getString(1236), "", host.updateVersion, false);
                this.alertAction = 8;
                super.app.showAlertWithCommands(LangStrings.getString(22), text, AlertType.INFO, ActionScreen.okAlertCommand, ActionScreen.cancelAlertCommand, this);
                return;
            }
            case 38:
                super.app.showAlertFor(LangStrings.getString(22), LangStrings.getString(1235), AlertType.INFO, this);
                return;
            case 40:
                super.app.showAlertFor(LangStrings.getString(22), LangStrings.getString(1233), AlertType.INFO, super.parent);
                break;
            default:
                break;
        }
    }

    private void showProfileScreen(OptionsScreen host) {
        host.position = 0;
        this.draft = host.copyState();
        host.setIndex(78);
        host.setHandler(this);
        BaseScreen screen = new ActionScreen(super.app, host);
        screen.setParent(this);
        screen.resume();
    }

    public final void retrySend() {
        Settings.getInstance().setLastCheckTime(0L);
        Settings.getInstance().setLastUpdate(0L);
        Settings.getInstance().setPrefix("");
        Settings.getInstance().setAlias("");
        OptionsScreen.profileReplyMode = 2;
        this.draft.setHandler(this);
        Request req = RequestFactory.profile();
        Ralbezo.getSessionManager().start(req, this.draft, false, false, false);
    }

    private void showEventsAndClose() {
        Ralbezo.showEventScreen(null, 3, null);
        this.destroy();
    }

    public final Displayable getDisplayable() {
        if (super.view instanceof MainMenu) {
            return ((MainMenu) super.view);
        }

        if (super.view instanceof SmsForm) {
            return ((SmsForm) super.view);
        }

        if (super.view instanceof ChoiceForm) {
            return ((ChoiceForm) super.view);
        }

        if (super.view instanceof MainForm) {
            return ((MainForm) super.view);
        }

        return null;
    }

    public final void destroy() {
        super.destroy();
        this.draft = null;
    }

    public final void commandAction(Command command, Item item) {
        switch (this.draft.getIndex()) {
            case 79: {
                this.handleAction(command);
                break;
            }
            default:
                break;
        }

        if (command == ActionScreen.termsCommand) {
            super.app.openUrl("http://www.download.example/index/terms-of-service/m/e/");
            return;
        }
        if (command == ActionScreen.privacyCommand) {
            super.app.openUrl("http://www.download.example/index/privacy/m/e/");
            return;
        }
        if (command == ActionScreen.detailCommand) {
            switch (this.draft.getIndex()) {
                case 3: {
                    this.showSignupScreen();
                    break;
                }
                default: {
                }
            }
            return;
        }

        if (command == ActionScreen.accountCommand) {
            try {
                if (Ralbezo.hasPimVersion) {
                    this.openScreenKeepParent(29);
                    return;
                }
                this.openScreenKeepParent(55);
            } catch (ServiceException e) {
                super.app.showSimpleAlert(LangStrings.getString(27), e.toString(), AlertType.WARNING);
            }
            return;
        }

        if (command == ActionScreen.aboutCommand) {
            try {
                if (Ralbezo.hasLocalFileApi) {
                    super.app.openPanel(this, 22);
                    return;
                }
                super.app.openPanel(this, 26);
            } catch (ServiceException e) {
                super.app.showSimpleAlert(LangStrings.getString(27), e.toString(), AlertType.WARNING);
            }
            return;
        }

        if (command == ActionScreen.settingsCommand) {
            try {
                super.app.openPanel(this, 31);
            } catch (ServiceException e) {
                super.app.showSimpleAlert(LangStrings.getString(27), e.toString(), AlertType.WARNING);
            }
            return;
        }

        if (command == ActionScreen.continueCommand) {
            try {
                switch (this.draft.getIndex()) {
                    case 3: {
                        this.showLoginScreen();
                        return;
                    }
                    default: {
                        this.sendFromForm(((SmsForm) super.view));
                    }
                }
            } catch (ServiceException e) {
                super.app.showSimpleAlert(LangStrings.getString(27), e.toString(), AlertType.WARNING);
            }
            return;
        }

        if (command == ActionScreen.editCommand && this.draft.getIndex() == 4) {
            this.saveSettings(((SmsForm) super.view));
        }
    }

    public final void onSent(int flags) {
        this.onResume();

        switch (this.pendingAction) {
            case 0: {
                this.pendingAction = -1;
                try {
                    if (Settings.getInstance().isValidErrorCode()) {
                        Settings.getInstance().setErrorCode(11);
                    } else {
                        Settings.getInstance().setErrorCode(205);
                    }
                } catch (ServiceException e) {
                }
                this.startCountdown();
                return;
            }
            case 1: {
                this.pendingAction = -1;
                try {
                    if (Settings.getInstance().isValidErrorCode()) {
                        Settings.getInstance().setErrorCode(203);
                    } else {
                        Settings.getInstance().setErrorCode(200);
                    }
                } catch (ServiceException e) {
                }
                this.openDialog(24, null);
                return;
            }
            case 2: {
                this.pendingAction = -1;
                super.parent.onResume();
                super.app.showAlertFor(LangStrings.getString(22), LangStrings.getString(1111), AlertType.INFO, super.parent);
                break;
            }
            default:
                break;
        }
    }

    private void startCountdown() {
        try {
            this.openPage(LangStrings.getString(2058) + " " + this.secondsLeft + "", true, true, true);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }

    public final void onError(String message, Throwable e) {
        this.pendingAction = -1;
        this.onResume();
        if (e instanceof SecurityException) {
            message = LangStrings.getString(6053);
        } else if (e != null && e.getMessage() != null) {
            message = message + " " + e.getMessage();
        }
        super.app.showAlertFor(LangStrings.getString(27), message, AlertType.WARNING, this);
    }

    public final synchronized void closeChain() {
        super.closeChain();
        this.active = false;
        this.threadStarted = false;
        this.countingDown = false;
    }

    public final synchronized void run() {
        switch (this.runMode) {
            case 0: {
                try {
                    this.wait(1000L);
                } catch (InterruptedException e) {
                }

                this.countingDown = true;
                this.secondsLeft = 15;
                String text = LangStrings.getString(2058) + " " + this.secondsLeft + "";
                while (this.secondsLeft > 0 && this.countingDown) {
                    --this.secondsLeft;
                    text = LangStrings.getString(2058) + " " + this.secondsLeft + "";
                    super.app.updateDialogText(text);
                    try {
                        this.wait(1000L);
                    } catch (InterruptedException e) {
                    }
                }

                if (this.active) {
                    this.draft.sendPingRequest();
                    return;
                }
                break;
            }
            case 1: {
                try {
                    Dispatcher.initializeStores(this);
                    return;
                } catch (Exception error) {
                    this.showResult(true, error.getMessage());
                }
                break;
            }
            default:
                break;
        }
    }

    private void openDialog(int code, BaseScreen screen) {
        try {
            OptionsScreen options = this.draft.copyState();
            options.setIndex(code);
            BaseScreen dialog = new ActionScreen(super.app, options);
            options.setHandler(dialog);
            if (screen == null) {
                dialog.setParent(super.app.getMainScreen());
            } else {
                dialog.setParent(screen);
            }
            dialog.resume();
        } catch (Exception e) {
            super.app.showSimpleAlert(LangStrings.getString(27), LangStrings.getString(238), AlertType.WARNING);
        }
    }

    public final void itemStateChanged(Item item) {
        if (super.view instanceof MainForm) {
            MainForm mainForm = (MainForm) super.view;
            if (item == mainForm.optionChoice) {
                if (mainForm.optionChoice.isSelected(0)) {
                    mainForm.showProfileText(false);
                    return;
                }
                mainForm.showProfileText(true);
            }
        }
    }

    public final void deliver(String message) {
        super.app.clearDialog();
        super.app.showAlertFor(LangStrings.getString(26), message, AlertType.ERROR, this);
    }

    public final void deliver(ProfileSettings settings) {
        super.app.clearDialog();
        OptionsScreen profileState = new OptionsScreen(super.app);
        profileState.setIndex(83);
        profileState.pendingRecord = settings;
        BaseScreen baseScreen = new ActionScreen(super.app, profileState);
        profileState.setHandler(baseScreen);
        baseScreen.setParent(this);
        try {
            baseScreen.resume();
        } catch (ServiceException e) {
            super.app.showAlertFor(LangStrings.getString(26), e.toString(), AlertType.ERROR, this);
        }
    }
}
