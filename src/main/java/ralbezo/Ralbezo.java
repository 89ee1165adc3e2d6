package ralbezo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.AbortException;
import unnamed.DefaultModel;
import unnamed.ActionHandler;
import unnamed.ActionScreen;
import unnamed.AdManager;
import unnamed.BackgroundTask;
import unnamed.BaseScreen;
import unnamed.ChooserController;
import unnamed.DefaultModel;
import unnamed.DownloadAlertScreen;
import unnamed.DownloadController;
import unnamed.Dispatcher;
import unnamed.EditorForm2;
import unnamed.EditorScreen;
import unnamed.FlowController;
import unnamed.LoginGuard;
import unnamed.LangStrings;
import unnamed.MainMenu2;
import unnamed.MainMenuScreen;
import unnamed.OptionsScreen;
import unnamed.MenuScreen;
import unnamed.MenuScreen2;
import unnamed.MessageCanvas;
import unnamed.MultiRecord;
import unnamed.NamedItem;
import unnamed.Settings;
import unnamed.RecordEditor2;
import unnamed.RecordScreen;
import unnamed.ReportRecord;
import unnamed.ResultCallback;
import unnamed.ScreenController2;
import unnamed.BaseView;
import unnamed.SearchScreen;
import unnamed.SelectionListener;
import unnamed.SendController;
import unnamed.SendScreen;
import unnamed.ServiceException;
import unnamed.ServerResponseHandler;
import unnamed.SessionSender;
import unnamed.SmsComposeScreen;
import unnamed.SmsEntry;
import unnamed.SmsListener;
import unnamed.SmsMessage;
import unnamed.SmsSendPage;
import unnamed.SourceDownload;
import unnamed.SplashCanvas;
import unnamed.SyncHandler;
import unnamed.Utils;

/*

App entry point

*/

public class Ralbezo extends javax.microedition.midlet.MIDlet implements CommandListener {

    public static Command exitCommand;

    public static Command closeCommand;

    public static Command laterCommand;

    public static Command updateCommand;

    private static Command installCommand;

    private static Command resumeCommand;

    private static Command cancelCommand;

    public static String languageCode = "0";

    public static String appVersion = "3.61";

    public static String versionMajor = "3";

    public boolean paused = false;

    public boolean busy = false;

    public static boolean hasPimVersion = false;

    public static boolean hasLocalFileApi = false;

    public static boolean hasSmsApi = false;

    public static boolean hasMediaApi = false;

    private boolean firstStart = true;

    private Display display;

    private static MainMenuScreen mainScreen;

    private BaseScreen currentScreen;

    private static Ralbezo instance;

    private static SessionSender sessionManager;

    private static byte statusStage;

    private static SmsSendPage pendingSend;

    private static int counter;

    private static SendScreen sendingScreen;

    private static MessageCanvas alertScreen;

    public static String dwSource;

    public static String platform;

    private static String[] cachedItems;

    public static int unreadCount = 0;

    private static boolean threadStarted = false;

    private boolean awaitingAlert = false;

    private Command firstAlertCommand;

    private Command secondAlertCommand;

    public static int pendingIndex = -1;

    public static boolean hasImages = false;

    private boolean initialLoad = true;

    private SplashCanvas splashScreen;

    private SmsEntry[] smsTemplates;

    private SmsMessage[] contacts;

    private int[] contactIds;

    

    public Ralbezo() {
        instance = this;
        display = Display.getDisplay(this);
        Dispatcher.loadStoreNames();
        splashScreen = new SplashCanvas();
        display.setCurrent(splashScreen);

        sessionManager = new SessionSender(Ralbezo.this);

        try {
            hasPimVersion = Utils.hasSystemProperty("microedition.pim.version");
            hasLocalFileApi = Utils.detectFileApi();
            hasSmsApi = Utils.detectSmsApi();
            hasMediaApi = Utils.detectMediaApi();
            platform = Utils.getSystemProperty("microedition.platform");
            Dispatcher.createDefaultData();
            dwSource = getAppProperty("ralbezo_dwsource");
        } catch (Exception ex) {}

        Random rand = Utils.createRandom(0);
        // Starts the counter at a random value between 1 and 255.
        counter = Utils.randomInt(rand, 1, 255);      
        versionMajor = "3";
        languageCode = "" + (Settings.getInstance().getLanguage() + 1);
        exitCommand = new Command(LangStrings.getString(2), Command.EXIT, 1);
        installCommand = new Command(LangStrings.getString(209), Command.SCREEN, 1);
        laterCommand = new Command(LangStrings.getString(24), Command.CANCEL, 2);
        updateCommand = new Command(LangStrings.getString(23), Command.OK, 1);
        resumeCommand = new Command(LangStrings.getString(23), Command.OK, 1);
        cancelCommand = new Command(LangStrings.getString(24), Command.CANCEL, 2);
        closeCommand = new Command(LangStrings.getString(19), Command.BACK, 1);
    }

    
    
    

/**
 *  App entry point on startup and resume
 */
    
    public void startApp() {
        boolean needUpdate = false;
        try {
            // Image detection and data loading run once per process; later calls to startApp after
            // a pause only resume the current screen.
            if (firstStart) {
                // The errors preference caches the image check: 0 means not checked yet, 1 means
                // images were found, anything else means none.
                switch (Settings.getInstance().getErrors()) {
                    case 0: {
                        try {
                            // Only the presence of this resource in the jar is checked; the stream
                            // is not read.
                            InputStream imageStream = getClass().getResourceAsStream("/4.png");                            
                            if (imageStream == null) {
                                throw new IOException("No images in the jar at first check");
                            } else {
                                imageStream.close();
                                Settings.getInstance().setErrors(1);
                                hasImages = true;
                                Settings.getInstance().setAdShown(true);
                            }
                        } catch (IOException ioex) {                          
                        } catch (ServiceException se) {
                        }
                        break;
                    }
                    case 1:
                        hasImages = true;
                        break;
                    default:
                        hasImages = false;
                        break;
                }
                firstStart = false;
                loadConfig();
                loadInitialData();
                getMainScreen().reloadItems();
                // check if there is a new version: just before to start the main menu
                needUpdate = checkUpdateNeeded();           
            }
            /* Nullable: actually the first invocation */
            if (currentScreen == null) {
                switch (Settings.getInstance().getErrorCode()) {                    
                    case 0: {
                        this.openPanel(null, 2);
                        break;
                    }
                    case 1: {
                        OptionsScreen model = new OptionsScreen(Ralbezo.this);
                        model.startImageDownload(false,false);
                        break;
                    }
                    case 2: {
                        showEventScreen(null, 2, null);
                        break;
                    }
                    case 3: {
                        showAccountScreen(null, 52, false, LangStrings.getString(1062));
                        break;
                    }
                    case 4: {
                        String phone = getAppProperty("ralbezo_phonenumber");
                        if (!Utils.isEmpty(phone)) {
                            this.showPanel(null, 3);
                        } else {
                            this.showAccountScreen(null, 50, false, LangStrings.getString(1064));
                        }
                        break;
                    }
                    case 5: {
                        String phone = getAppProperty("ralbezo_phonenumber");
                        if (!Utils.isEmpty(phone)) {
                            this.showPanel(null, 3);
                        } else {
                            this.showAccountScreen(null, 49, false, LangStrings.getString(1057) + " " + LangStrings.getString(1058));
                        }
                        break;
                    }
                    case 6:
                        // Code 6 is rewritten to 105 so the next start goes straight to the main
                        // screen.
                        Settings.getInstance().setErrorCode(105);
                        showMainScreen(needUpdate);
                        break;
                    case 7:
                        this.getMainScreen().resumeAutomatic();
                        break;
                    case 8:
                        this.showPanel(null, 3);
                        break;
                    case 9:
                        this.openPanel(null, 75);
                        break;
                    case 10:
                        this.showHomeScreen(null);
                        break;
                    case 11:
                        this.openPanel(null, 20);
                        break;
                    case 100: {
                        Dispatcher.clearLastSentText();
                        Dispatcher.deleteImages();
                        reloadMainScreen(needUpdate);
                        break;
                    }
                    case 101: {
                        Dispatcher.deleteImages();
                        reloadMainScreen(needUpdate);
                        break;
                    }
                    case 102:
                        reloadMainScreen(needUpdate);
                        break;
                    case 103: {
                        if (hasImages) {
                            try {
                                showEventScreen(null, 1, null);
                                // The code moves to 105 only after the event screen opened without
                                // an exception, so a failed attempt is retried on the next start.
                                Settings.getInstance().setErrorCode(105);
                            } catch (ServiceException se) {
                            }
                        } else {
                            Utils.beginImageCheck();                           
                        }
                        break;
                    }
                    case 104: {
                        try {
                            showEventScreen(null, 1, null);
                            Settings.getInstance().setErrorCode(105);
                        } catch (ServiceException se) {
                        }
                        break;
                    }
                    case 105:
                        showMainScreen(needUpdate);
                        break;
                    case 200:
                    case 203:
                        this.openPanel(null, 25);
                        break;
                    case 201: {
                        // skipReset is set before the panel opens so OptionsScreen sees it when the
                        // screen is built.
                        OptionsScreen.skipReset = true;
                        this.showAccountScreen(null, 52, false, LangStrings.getString(1062));
                        break;
                    }
                    case 202: {
                        String phone = getAppProperty("ralbezo_phonenumber");
                        if (!Utils.isEmpty(phone)) {
                            this.showPanel(null, 3);
                        } else {
                            this.showAccountScreen(null, 52, false, LangStrings.getString(1062));
                        }
                        break;
                    }
                    case 204: {
                        OptionsScreen.skipReset = true;
                        this.showPanel(null, 19);
                        break;
                    }
                    case 205: {
                        OptionsScreen.skipReset = true;
                        this.openPanel(null, 20);
                        break;
                    }
                    default: {
                        this.showMainScreen(false);
                        break;
                    }
                }
                // The splash is stopped only after the first screen was chosen, so it stays
                // visible while the choice is made.
                this.splashScreen.stopAnimation();
                this.splashScreen = null;
            } else {
                currentScreen.onResume();
            }
        } catch (ServiceException se) {
            showSimpleAlert(LangStrings.getString(26),
                LangStrings.getString(296), AlertType.ERROR);
        }
    }


/**
 *  Fornisce un'indicazione sull'utilizzo dell'auto-login
 */
    
    private static boolean checkUpdateNeeded() {
        boolean doLogin = Settings.getInstance().isAutoLogin();
        try {
            String savedVersion = Settings.getInstance().getGatewayCode();
            if (doLogin) {
                // The needed code is compared numerically, so "3613" beats "999" even though it is
                // smaller as a string.
                int neededVersion = Integer.parseInt("3613");
                int currentVersion = Integer.parseInt(savedVersion);
                if (neededVersion > currentVersion) {
                    doLogin = false;
                    Settings.getInstance().setAutoLogin(false);
                    Settings.getInstance().setGatewayCode("3613");
                    Settings.getInstance().setAutoSync(false);
                }
            } else {
                int neededVersion = Integer.parseInt("3613");
                int currentVersion = Integer.parseInt(savedVersion);
                if (neededVersion > currentVersion) {                    
                    Settings.getInstance().setGatewayCode("3613");
                    Settings.getInstance().setAutoSync(false);
                }
            }
        } catch (Exception e) {
            doLogin = false;
            Settings.getInstance().setAutoLogin(false);
            Settings.getInstance().setGatewayCode("3613");
        }
        return doLogin;
    }

    
/**
 *  Ricarica la pagina principale dell'app
 */
    
    private void reloadMainScreen(boolean needUpdate) {
        Utils.beginImageCheck();
        if (hasImages) {
            this.showMainScreen(needUpdate);
            Utils.finishImageCheck();
        }
    }


/**
 *  To be called when we need to switch to the main screen
 */
    
    public final void showMainScreen(boolean needUpdate) {
        // AdManager data is loaded in the background once per process, however often the main screen
        // is shown.
        if (!threadStarted) {
            loadStartupData();
            threadStarted = true;
        }
        // The main screen is built on first use and reused afterwards, keeping its state between
        // visits.
        if (mainScreen == null) {            
            mainScreen = new MainMenuScreen(Ralbezo.this, new LoginGuard(Ralbezo.this));
            mainScreen.resume();
        } else {
            mainScreen.onResume();
        }
        if (needUpdate) {
            this.showInstallPrompt();
        } else {
            // The ads, progress and theme steps run only on the first showing of the main screen.
            if (this.initialLoad) {
                this.initialLoad = false;
                if (Settings.getInstance().isPaid()) {
                    mainScreen.startProgress();
                } else {
                    if (Settings.getInstance().isShowAds()) {
                        SyncHandler handler = new SyncHandler(Ralbezo.this);
                        handler.setIndex(2);
                        DownloadAlertScreen screen = new DownloadAlertScreen(Ralbezo.this, handler);
                        screen.setParent(getMainScreen());
                        handler.setHandler(screen);
                        handler.start(false);
                    }
                }
                (new Thread(new RalbezoStarter(this))).start();
                // Theme 1 is reset to 0 before opening panel 83, so it opens only once; theme 2
                // stays and opens panel 82 every time.
                if ((Settings.getInstance().getTheme() == 1) || (Settings.getInstance().getTheme() == 2)) {
                    if (Settings.getInstance().getTheme() == 1) {
                        try {
                            Settings.getInstance().setTheme((byte) 0);
                        } catch (ServiceException mse) {
                            mse.printStackTrace();
                        }
                    }
                    int code = 83;
                    if (Settings.getInstance().getTheme() == 2) {
                        code = 82;
                    }
                    this.openPanel(mainScreen, code);
                }
            }
        }
    }


    public void pauseApp() {
    }


/**
 *  To be called when we need to close the app
 */
    
    public void destroyApp(boolean unconditional) {
        if (BaseView.store != null) {
            if (mainScreen != null) {
                persistCurrentState();
            }
        }
        if (this.currentScreen != null) {
            this.currentScreen.closeChain();
        }
        if (mainScreen != null) {
            mainScreen.stopProgress();
        }
        hideDialog();
        SessionSender.closeStreams();
        sessionManager.cancelTimer();
        AdManager.stop();
        this.currentScreen = null;
        notifyDestroyed();
    }


/**
 *  To be called when navigating to a new screen
 */
    
    public final void setScreen(Displayable disp, CommandListener cl, BaseScreen sc) {
        // Any open dialog is stopped before the new screen replaces it.
        clearDialog();
        currentScreen = sc;
        display.setCurrent(disp);
        disp.setCommandListener(cl);
    }


    /**
     * With a screen behind it the alert returns to that screen once dismissed and the screen
     * becomes current; without one the alert stands alone and any dialog is closed first.
     */
    public final void showAlertOnScreen(String title, String msg, AlertType type, BaseScreen basis, CommandListener listener, CommandListener currentListener) {
        Alert alert = new Alert(title, msg, null, type);
        alert.setTimeout(Alert.FOREVER);
        Displayable nextScreen = null;
        if (basis != null) {
            nextScreen = basis.getDisplayable();
        }
        if (nextScreen != null) {
            this.currentScreen = basis;
            this.clearDialog();
            display.setCurrent(alert, nextScreen);
            nextScreen.setCommandListener(listener);
            if (currentListener != null) {
                alert.setCommandListener(currentListener);
            }
        } else {
            this.closeDialog();
            display.setCurrent(alert);
        }
    }


    public final void showAlertFor(String title, String message, AlertType type, BaseScreen currentController) {
        showAlertOnScreen(title, message, type, currentController, (CommandListener) currentController, null);
    }


/**
 *  Shows an alert with no screen behind it
 */
    
    public final void showSimpleAlert(String title, String message, AlertType type) {
        showAlertOnScreen(title, message, type, null, null, null);
    }


/**
 *  To be called to show a prompt in a generic alert
 */
    
    public final void showAlertWithCommands(String title, String message, AlertType type, Command firstCommand, Command secondCommand, CommandListener listener) {
        Displayable currentDisp = display.getCurrent();
        if (currentDisp instanceof Alert) {
            Alert alert = (Alert) display.getCurrent();
            alert.setTitle(title);
            alert.setString(message);
            if (this.firstAlertCommand != null) {
                alert.removeCommand(this.firstAlertCommand);
            }
            if (this.secondAlertCommand != null) {
                alert.removeCommand(this.secondAlertCommand);
            }            
            if (firstCommand != null) {
                alert.addCommand(firstCommand);
            }
            if (secondCommand != null) {
                alert.addCommand(secondCommand);
            }
            this.firstAlertCommand = firstCommand;
            this.secondAlertCommand = secondCommand;
            alert.setCommandListener(listener);
        } else {
            Alert alert = new Alert(title, message, null, type);
            alert.setTimeout(Alert.FOREVER);
            if (firstCommand != null) {
                alert.addCommand(firstCommand);
            }
            if (secondCommand != null) {
                alert.addCommand(secondCommand);
            }
            this.firstAlertCommand = firstCommand;
            this.secondAlertCommand = secondCommand;
            alert.setCommandListener(listener);
            this.closeDialog();
            display.setCurrent(alert);
        }
    }

    
    
    /**
     *  Sends the given records, applying a label when several recipients are configured
     */
    
    public final void sendMessages(BaseScreen content, ReportRecord[] reports, Vector ids, boolean directLink) {
        SmsMessage service = Dispatcher.getDelivery(reports[0].itemId);
        if ((service.type == 4) || (service.type == 3)) {
            String rawFilters = Settings.getInstance().getRecipients();
            if (!Utils.isEmpty(rawFilters)) {
                String[] recipients = Utils.split(Settings.getInstance().getRecipients(), ",");
                if (recipients.length > 1) { 
                    String filterMessage = SmsEntry.getLabelFor(service.type);
                    if (!Utils.isEmpty(filterMessage)) {
                        // Without auto-update the user picks labels on a send screen; with it
                        // every record gets the label and is sent at once.
                        if (!Settings.getInstance().isAutoUpdate()) {
                            SmsSendPage sendPage = new SmsSendPage(Ralbezo.this);
                            sendPage.setIndex(2);
                            sendPage.entries = reports;
                            sendPage.profile = Dispatcher.getDelivery(reports[0].itemId);
                            sendPage.isDirect = directLink;
                            sendingScreen = new SendScreen(Ralbezo.this, sendPage);
                            sendPage.numbers = Utils.toStringArray(ids);
                            sendPage.labels = Utils.filterLabels(recipients, filterMessage);
                            sendPage.setHandler(sendingScreen);
                            sendingScreen.setParent(content);
                            sendingScreen.resume();
                        } else {
                            // apply the label to every record before sending
                            for (int i = 0; i < reports.length; i++) {
                                (reports[i]).setLabelText(filterMessage);
                            }
                            this.sendMessagesNow(content, reports, ids, directLink);
                        }
                    } else {
                        this.sendMessagesNow(content, reports, ids, directLink);
                    }
                } else {
                    this.sendMessagesNow(content, reports, ids, directLink);
                }
            } else {
                this.sendMessagesNow(content, reports, ids, directLink);
            }
        } else {
            this.sendMessagesNow(content, reports, ids, directLink);
        }
    }

    
    public final void sendMessagesNow(BaseScreen content, ReportRecord[] reports, Vector ids, boolean directLink) {
        SmsSendPage sendPage = new SmsSendPage(Ralbezo.this, 0);
        sendPage.setIndex(0);
        sendPage.entries = reports;
        sendPage.profile = Dispatcher.getDelivery(reports[0].itemId);        
        sendPage.isDirect = directLink;
        sendingScreen = new SendScreen(Ralbezo.this, sendPage);
        sendPage.numbers = Utils.toStringArray(ids);
        sendPage.setHandler(sendingScreen);
        sendingScreen.setParent(content);
        boolean allowSend = true;
        // long texts need confirmation for the number of messages they take
        if ((sendPage.profile.type == 1) && (reports[0].body.length() > 160)) {
            allowSend = false;
            int sendCount = (reports[0].body.length() / 160);
            if ((reports[0].body.length() % 160) != 0) {
                sendCount++;
            }
            sendCount *= reports.length;
            String message = LangStrings.getString(6070) + sendCount + LangStrings.getString(6071);
            // Sending resumes only when resumeCommand is chosen in commandAction, which calls
            // sendingScreen.resume(); cancelCommand returns to the current screen instead.
            this.showAlertWithCommands(LangStrings.getString(22), message, AlertType.INFO, resumeCommand, cancelCommand, this);
        }
        if (allowSend) {
            sendingScreen.resume();
        }
    }



/**
 *  Opens the editor screen for the given title and code
 */
    
    public final void showRequestScreen(BaseScreen revert, ActionHandler callback, String title, int code) {
        NamedItem text = new NamedItem(Ralbezo.this, title, code);
        EditorScreen editor = new EditorScreen(Ralbezo.this, text);
        editor.setResultHandler(callback);
        editor.setParent(revert);
        editor.resume();
    }


/**
 *  Opens the chooser screen with the given selection callback
 */
    
    public final void showChooserScreen(BaseScreen revert, SelectionListener selector) {
        DefaultModel model = new DefaultModel(Ralbezo.this);
        model.setIndex(3);
        ChooserController controller = new ChooserController(Ralbezo.this, model);
        controller.setCallback(selector);
        controller.setParent(revert);
        controller.resume();
    }
    
    
    public final void showEditor(BaseScreen revert, int kind, int action, int state, ActionHandler outputHandler) {
        RecordEditor2 model = new RecordEditor2(Ralbezo.this);
        model.setIndex(state);
        model.type = action;
        model.position = kind;       
        RecordScreen controller = new RecordScreen(Ralbezo.this, model);
        controller.setListener(outputHandler);
        controller.setParent(revert);
        controller.resume();
    }
    

    public static void showOptionsScreen(BaseScreen parent, int profile, boolean singleStep, boolean multiStep) {
        FlowController controller = new FlowController(Ralbezo.instance);
        controller.setIndex(profile);
        controller.singleStep = singleStep;
        controller.multiStep = multiStep;
        BaseScreen screen = new SmsComposeScreen(Ralbezo.instance, controller);        
        controller.setHandler(screen);
        screen.setParent(parent);
        screen.resume();
    }
    
    
    public final void showListScreen(BaseScreen revert, int index) {
        DefaultModel model = new DefaultModel(Ralbezo.this);
        model.setIndex(0);
        BaseScreen screen = new MenuScreen2(Ralbezo.this, model);
        screen.setParent(revert);
        screen.resume();
    }


/**
 *  Open a selected panel */
    
    public final void showPanel(BaseScreen revert, int target) {
        this.showAccountScreen(revert, target, false, null);
    }

    
    public final void openPanel(BaseScreen revert, int target) {
        this.showAccountScreen(revert, target, false, null);
    }
    
    
/**
 *  Displays the login/activation screen with the provided alert text box
 */
    
    public final void showAccountScreen(BaseScreen currentController, int target, boolean fromAppProperties, String alertMessage) {
        OptionsScreen model = new OptionsScreen(Ralbezo.this);
        model.setIndex(target);
        if (fromAppProperties) {
            String value = getAppProperty("ralbezo_username");
            if (!Utils.isEmpty(value)) {
                model.presetUsername = value;
            }
            value = getAppProperty("ralbezo_email");
            if (!Utils.isEmpty(value)) {
                model.presetEmail = value;
            }
            value = getAppProperty("ralbezo_phonenumber");
            if (!Utils.isEmpty(value)) {
                model.presetPhone = value;
                if (Utils.isEmpty(Settings.getInstance().getSender())) {
                    Settings.getInstance().setSender(model.presetPhone.trim());
                }
            }
            value = getAppProperty("ralbezo_pwd");
            if (!Utils.isEmpty(value)) {
                model.presetPassword = value;
            }
            value = getAppProperty("ralbezo_sessionId");
            if (!Utils.isEmpty(value)) {
                model.presetSessionId = value;
            }
        }
        BaseScreen screen = new ActionScreen(Ralbezo.this, model);
        model.setHandler(screen);
        screen.setParent(currentController);
        screen.resume();
        if (!Utils.isEmpty(alertMessage)) {
            showAlertFor(LangStrings.getString(22), alertMessage, AlertType.INFO, screen);
        }
    }

    
    public final void showNoticeScreen(BaseScreen parent, int kind, String text) {
        try {
            DefaultModel model = new DefaultModel(Ralbezo.this);
            model.setIndex(kind);
            SendController controller = new SendController(Ralbezo.this, model);
            controller.setParent(parent);
            model.setHandler(controller);
            controller.resume();
            if (text != null) {
                this.showAlertFor(LangStrings.getString(22), text, AlertType.INFO, controller);
            }
        } catch (ServiceException mse) {
            showSimpleAlert(LangStrings.getString(26), mse.toString(), AlertType.ERROR);
        }
    }

    
    public final void showHomeScreen(BaseScreen currentController) {
        try {
            this.showPanel(currentController, 19);
        } catch (ServiceException mse) {
            showSimpleAlert(LangStrings.getString(26), mse.toString(), AlertType.ERROR);
        }
    }


/**
 *  Shows the login/activation screen with the given text box
 */
    
    public final void showAccountScreenFor(String text) {
        // Picks the error code that decides the first screen on the next start.
        if (Settings.getInstance().isValidErrorCode()) {
            Settings.getInstance().setErrorCode(10);
        } else {
            Settings.getInstance().setErrorCode(204);
        }
        this.showAccountScreen(null, 19, false, text);
    }

    
    public static void showEventScreen(BaseScreen revert, int id, BaseScreen nextScreen) {
        ServerResponseHandler model = new ServerResponseHandler(Ralbezo.instance);
        model.setIndex(id);
        MenuScreen controller = new MenuScreen(Ralbezo.instance, model);
        if (nextScreen != null) {
            model.setHandler(nextScreen);
        }
        controller.setParent(revert);
        controller.resume();
    }
    

    /**
     * The class is loaded by name only when the file API was found, so devices without it never
     * load it; any failure goes to the listener if there is one.
     */
    public static void loadOptionalFeature(String filename, String destination, SmsListener listener) {
        try {
            if (hasLocalFileApi) {
                Class loader = Class.forName("unnamed.SmsSender");
                ResultCallback processor = (ResultCallback) loader.newInstance();
                processor.onItem(listener);
                processor.onTextResult(filename, destination);
            }
        } catch (Exception ex) {
            if (listener != null) {
                listener.onError(LangStrings.getString(6026), ex);
            }
        }
    }

    
    public final MainMenuScreen getMainScreen() {
        if (mainScreen == null) {
            mainScreen = new MainMenuScreen(Ralbezo.instance, new LoginGuard(Ralbezo.instance));
            try {
                mainScreen.buildView();
            } catch (ServiceException se) {
            }
        }
        return mainScreen;
    }


    public final void returnToMain() {
        currentScreen = mainScreen;
        mainScreen.onResume();
    }
    
    
    public final synchronized boolean isShowingPanel() {
        if (display.getCurrent() instanceof MainMenu2) {
            return true;
        } else {
            return false;
        }
    }
    

    public final SearchScreen showProgressScreen(MultiRecord content, boolean isImage, boolean is2ndLevel, boolean startImmediately, boolean keepCache, BaseScreen revert) {
        SourceDownload model = new SourceDownload(Ralbezo.this, content);
        model.withImage = isImage;
        model.secondLevel = is2ndLevel;
        SearchScreen controller = new SearchScreen(Ralbezo.this, model);
        controller.setParent(revert);
        controller.keepResults = keepCache;
        controller.resume();
        if (startImmediately) {
            controller.syncFromForm();
            persistCurrentState();         
            Displayable upcomingView = controller.getDisplayable();
            if (upcomingView instanceof EditorForm2) {
                if ((content.recipients != null) && (content.recipients.length == 1)) {
                    String shortPhone = Utils.shortenNumber(content.recipients[0]);
                    if (!shortPhone.equals(content.recipients[0])) {
                        ((EditorForm2) upcomingView).statusText = shortPhone;
                    }
                }
            }
            controller.startSend();
        }
        return controller;
    }
    
    
    
    /**
     *  Mostra il primo avviso di stato della spedizione
     */
    
    public final void showStatusAlert(SmsSendPage content, String header, StringBuffer body) {
        awaitingAlert = true;
        pendingSend = content;
        statusStage = 0;
        showAlertWithCommands(header, body.toString(), AlertType.INFO, Alert.DISMISS_COMMAND, null, this);
    }
    
    
    /**
     *  Continua la sequenza degli avvisi di stato della spedizione
     */
    
    private void advanceStatusSteps() {
        try {
            switch (statusStage) {
                case 0: {
                    // The stage is advanced before the alert is shown, so the next DISMISS_COMMAND
                    // continues from the following stage instead of repeating this one.
                    statusStage = 1;
                    if (pendingSend.hasTitle) {
                        showAlertWithCommands(LangStrings.getString(22), pendingSend.subject, AlertType.INFO, Alert.DISMISS_COMMAND, null, this);
                        return;
                    } else {
                        advanceStatusSteps();
                    }
                    break;
                }
                case 1: {
                    statusStage = 2;
                    if (SmsSendPage.partialSend) {
                        showAlertWithCommands(LangStrings.getString(22), pendingSend.summary.toString(), AlertType.INFO, Alert.DISMISS_COMMAND, null, this);
                        return;
                    } else {
                        advanceStatusSteps();
                    }
                    break;
                }
                case 2: {
                    statusStage = 3;
                    if (pendingSend.isFinal) {
                        showAlertWithCommands(LangStrings.getString(22), LangStrings.getString(6036), AlertType.INFO, Alert.DISMISS_COMMAND, null, this);
                        return;
                    } else {
                        advanceStatusSteps();
                    }
                    break;
                }
                case 3: {
                    statusStage = 4;
                    if (pendingSend.isFinal) {
                        showAlertWithCommands(LangStrings.getString(22), LangStrings.getString(6037), AlertType.INFO, Alert.DISMISS_COMMAND, null, this);
                        return;
                    } else {
                        advanceStatusSteps();
                    }
                    break;
                }
                case 4: {
                    statusStage = 5;
                    // Stage 4 is the end of the sequence. A status code other than "5" is routed
                    // through handleStatusCode; otherwise a download screen opens only when kind
                    // is one of DownloadController.stateCodes and has predefined text.
                    if (!Utils.isEmpty(pendingSend.statusCode) && !pendingSend.statusCode.equals("5")) {
                        handleStatusCode(pendingSend.statusCode);
                    } else {
                        int detailCode = -1;
                        if (pendingSend.kind != -1) {
                            if (Utils.contains(pendingSend.kind, DownloadController.stateCodes)) {
                                detailCode = pendingSend.kind;
                            }
                        }
                        if (detailCode != -1) {
                            String url = Dispatcher.getPredefinedText(pendingSend.kind);
                            if (url != null) {
                                DownloadController dlController = new DownloadController(Ralbezo.instance);
                                dlController.selectedIndex = pendingSend.kind;
                                dlController.message = pendingSend.numbers[0];
                                dlController.lastUrl = url;
                                dlController.setIndex(5);
                                BaseScreen screen = new ScreenController2(Ralbezo.instance, dlController);
                                dlController.setHandler(screen);
                                screen.setParent(mainScreen);
                                try {
                                    screen.resume();
                                    return;
                                } catch (ServiceException mse) {
                                    pendingSend = null;
                                    mainScreen.onResume();
                                }
                            } else {
                                finishSend(-1, null);
                                return;
                            }
                        } else {
                            finishSend(-1, null);
                            return;
                        }
                    }
                    pendingSend = null;
                    return;
                }
                default: {
                    // Reached for stage 5 and above, which ends the sequence.
                    awaitingAlert = false;
                    statusStage = 5;
                    mainScreen.onResume();
                    pendingSend = null;
                }
            }
        } catch (Throwable e) {
            // Frees memory before recovering, as the failure may have been running out of memory.
            System.gc();
            awaitingAlert = false;
            statusStage = 5;
            mainScreen.onResume();
            pendingSend = null;
        }
    }


/**
 *  Fornisce un riscontro sullo stato di spedizione
 *  Ritorna true solo se lo stato è stato intercettato
 */
    
    public final boolean handleStatusCode(String code) {
        boolean calledBack = false;
        if (code.equals("1")) {
            showAlertWithCommands(LangStrings.getString(22), LangStrings.getString(6033), AlertType.INFO, Alert.DISMISS_COMMAND, null, this);
            calledBack = true;
        } else if (code.equals("2")) {
            showAlertWithCommands(LangStrings.getString(22), LangStrings.getString(6034), AlertType.INFO, updateCommand, laterCommand, this);
             calledBack = true;
        } else if (code.equals("3")) {
            try {
                Settings.getInstance().setAutoLogin(true);
            } catch (ServiceException mse) {
            }
            showInstallPrompt();
             calledBack = true;
        } else if (code.equals("4")) {
            showAlertWithCommands(LangStrings.getString(22), LangStrings.getString(6038), AlertType.INFO, Alert.DISMISS_COMMAND, null, this);
            calledBack = true;
        }
        return calledBack;
    }


    public final void finishSend(int resultCode, String statusString) {
        // Runs only from the status-alert sequence, so pendingSend must still be set here; it is
        // cleared on every path before returning.
        if (pendingSend.isDone) {
            Ralbezo.instance.returnToMain();
            DownloadAlertScreen updater = new DownloadAlertScreen(Ralbezo.instance, null);
            updater.startWorker(2);
        } else {
            // A tariff code over 15 opens the sync screen unless the main screen is busy with
            // progress state 5.
            if ((pendingSend.tariffCode > 15) && (!Ralbezo.instance.getMainScreen().isActive() || (Ralbezo.instance.getMainScreen().getMode() != 5))) {
                try {
                    SyncHandler updater = new SyncHandler(Ralbezo.instance);
                    updater.setIndex(3);
                    updater.retryCount = pendingSend.tariffCode;
                    DownloadAlertScreen screen = new DownloadAlertScreen(Ralbezo.instance, updater);
                    screen.setParent(mainScreen);
                    screen.resume();                    
                } catch (ServiceException meex) {
                    Ralbezo.this.returnToMain();
                }
            } else {
                switch (resultCode) {
                    case 0: {
                        mainScreen.onResume();
                        showAlertFor(LangStrings.getString(22), LangStrings.getString(10005), AlertType.INFO, mainScreen);
                        break;
                    }
                    case 1: {
                        mainScreen.onResume();
                        showAlertFor(LangStrings.getString(27), statusString, AlertType.WARNING, mainScreen);
                        break;
                    }
                    default: {
                        mainScreen.onResume();
                        break;
                    }
                }
            }
        }
        pendingSend = null;
    }


    /**
     * Saving may change currentIndex, so the value read before saving is restored even when saving
     * fails.
     */
    public static void persistCurrentState() {
        long currentState = -1;
        try {
            if (BaseView.store != null) {
                currentState = BaseView.store.id;
                Dispatcher.saveLastMessage(BaseView.store);
            }
        } catch (Exception ex) {
        } finally {
            // the stored index is put back after saving
            if (BaseView.store != null) {
                // -1 means no index was read, so nothing is written back.
                if (currentState != -1) {
                    BaseView.store.id = currentState;
                }
            }
        }
    }
    
    
    private void showInstallPrompt() {
        showAlertWithCommands(LangStrings.getString(22), LangStrings.getString(6035), AlertType.INFO, installCommand, exitCommand, this);
    }
    
    
    public static SessionSender getSessionManager() {
        return sessionManager;
    }
    
    
    public static Ralbezo getInstance() {
        return instance;
    }
    


    @Override
    public void commandAction(Command command, Displayable current) {
        // Commands from alerts and from the message canvas are told apart by the screen that sent
        // them.
        if (current instanceof Alert) {
            if ((command == updateCommand) || (command == installCommand)) { 
                try {
                    String version = this.getAppProperty("ralbezo_installedVersion");                    
                    String url = "http://get.app.example";
                    if (!Utils.isEmpty(version)) {
                        url = url + "/d/v/" + version + "/";
                    }
                    // If the platform must exit to open the link, the app closes itself.
                    boolean exitingNow = platformRequest(url);
                    if (exitingNow) {
                        destroyApp(true);
                    }
                    return;
                } catch (ConnectionNotFoundException cnfe) {
                    Ralbezo.instance.showSimpleAlert(LangStrings.getString(22), LangStrings.getString(1179), AlertType.INFO);
                    return;
                }
            } else if (command == resumeCommand) { //Completa l'invio
                try {
                    if (sendingScreen == null) {
                        this.showMainScreen(false);
                        return;
                    } else {
                        sendingScreen.resume();
                    }
                } catch (ServiceException mse) {
                    showSimpleAlert(LangStrings.getString(27), LangStrings.getString(237), AlertType.WARNING);
                }
                return;
            } else if (command == cancelCommand) {
                currentScreen.onResume();
                return;
            } else if (command == exitCommand) {
                instance.destroyApp(true);
                return;
            } else if (command == Alert.DISMISS_COMMAND) {
                // A dismissed alert continues the status sequence only while it is running; any
                // other dismissal goes back to the main screen.
                if (this.awaitingAlert) {                 
                    advanceStatusSteps();
                } else {
                    mainScreen.onResume();
                }
            } else {
                mainScreen.onResume();
            }
        } else if (current instanceof MessageCanvas) {
            if (command == exitCommand) {           
                instance.destroyApp(true);
                return;
            } else if ((command == closeCommand) || (command == ((MessageCanvas) current).getCommand())) {
                // Closing the dialog cancels the session and lets the screen behind it pause or
                // run its pending work; errors here must not stop the dialog from closing.
                try {
                    if (alertScreen != null) {
                        if (sessionManager != null) {
                            sessionManager.cancel();
                        }
                        BaseScreen controller = alertScreen.getSecond();
                        if (controller != null) {
                            if (controller instanceof SendScreen) {
                                ((SendScreen) controller).onPause();
                            } else if (controller instanceof ScreenController2) {
                                ((ScreenController2) controller).runPending();
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                closeDialog();
            }
        } // end of main dispatching block for commands
    }


/**
 *  Quit the app in any context
 */
    
    public static void exit() {
        instance.destroyApp(true);
    }


/**
 *  Returns the Display object for the current application
 */
    
    public final Display getDisplay() {
        return display;
    }


/**
 *  Sequential counter used for general purposes
 */
    
    public static void incrementCounter() {
        if (counter == 255) {
            counter = 1;
        } else {
            counter++;
        }
    }
    
    
/**
 *  Returns the current value of the sequential counter
 */
    
    public static int getCounter() {
        return counter;
    }

    
/**
 *  Asks the platform to open a given url
 */
    
    public final void openUrl(String url) {
        try {
            boolean exitingNow = platformRequest(url);
            if (exitingNow) {
                destroyApp(true);
            }
        } catch (ConnectionNotFoundException cnfe) {
        }
    }

    
    public final void showConfirm(String title, String body, BaseScreen parent, BaseScreen next, boolean allowSound) {
        showDialog(title, body, false, parent, next, true);
    }
    
    
    /**
     *  Shows a dialog with either the exit or the close command
     */
    
    public final void showDialog(String title, String body, boolean needExit, BaseScreen parent, BaseScreen next, boolean allowSound) {
        alertScreen = null;
        if (needExit) {
            showDialogWith(title, body, exitCommand, parent, next, allowSound);
        } else {
            showDialogWith(title, body, closeCommand, parent, next, allowSound);
        }
    }


    public final void showDialogWith(String title, String body, Command command, BaseScreen first, BaseScreen second, boolean allowSound) {
        alertScreen = null;
        alertScreen = new MessageCanvas(title, body, Ralbezo.instance, command, allowSound);
        alertScreen.setFirst(first);
        alertScreen.setSecond(second);
        display.setCurrent(alertScreen);
    }
    

    /**
     *  Sets a new text message in the dialog
     */    
    
    public final synchronized void updateDialogText(String message) {
        if (alertScreen != null) {
            alertScreen.setMessage(message);
        }
    }


    /**
     *  Reverts to a previous screen while closing the dialog
     */
        
    public final synchronized void closeDialog() {
        // Only closes when the dialog is the screen in front; it then returns to the dialog's
        // first screen, else the current screen, else the main screen.
        if (alertScreen != null) {
            if (display.getCurrent() instanceof MessageCanvas) {
                hideDialog();
                if (alertScreen.getFirst() != null) {
                    currentScreen = alertScreen.getFirst();
                    display.setCurrent(currentScreen.getDisplayable());
                } else if (currentScreen != null) {
                    display.setCurrent(currentScreen.getDisplayable());
                } else {
                    currentScreen = mainScreen;
                    display.setCurrent(mainScreen.getDisplayable());
                }
                alertScreen = null;
            }
        }
    }

    
    /**
     * Stops and forgets the dialog without changing what is shown.
     */
    public final synchronized void clearDialog() {
        if (alertScreen != null) {
            hideDialog();
            alertScreen = null;
        }
    }

    private synchronized void hideDialog() {
        if (alertScreen != null) {
            alertScreen.stop();
        }
    }

    public static boolean hasCredentials() {
        String login = Ralbezo.instance.getAppProperty("ralbezo_username");
        String password = Ralbezo.instance.getAppProperty("ralbezo_pwd");
        if (!Utils.isEmpty(login) && !Utils.isEmpty(password)) {
            return true;
        } else {
            return false;
        }
    }

    
    public static boolean isNokia() {
        // Matched by the start of the platform property; null when that property could not be
        // read.
        if ((platform != null) && (platform.startsWith("Nokia") || platform.startsWith("SonyEricssonP1"))) {
            return true;
        }
        return false;
    }

    /**
     * Loading runs on a background thread, so the first call can still return null.
     */
    public static String[] getItems() {
        if (cachedItems == null) {
            loadInitialData();
        }
        return cachedItems;
    }

    public static void loadInitialData() {
        Thread worker = new Thread(new BackgroundTask(3, null));
        worker.start();
    }

    public static void loadStartupData() {
        Thread worker = new Thread(new BackgroundTask(4, null));
        worker.start();
    }

    public final void goBack() {
        if (currentScreen != null) {
            currentScreen.onResume();
        } else if (mainScreen != null) {
            mainScreen.onResume();
        }
    }


    public static void selectCurrentItem() {
        try {
            if ((mainScreen != null) && (mainScreen.getList() != null)) {
                mainScreen.getList().selectItem(mainScreen.getList().getSelectedIndex());
            }
        } catch (ServiceException mse) {
        }
    }


    /**
     * The list holds five strings per entry and an entry counts as unread when its third string is
     * "1". Example: 10 strings are 2 entries, checked at positions 2 and 7.
     */
    public static void countUnread() {
        try {
            cachedItems = Dispatcher.listRecipientsForDisplay();
            if (cachedItems != null) {
                unreadCount = 0;
                // five fields per entry, the third one flags it
                int len = cachedItems.length / 5;
                for (int i = 0; i < len; i++) {
                    if (cachedItems[(i * 5) + 2].equals("1")) {
                        unreadCount++;
                    }
                }
            } else {
                unreadCount = 0;
            }
        } catch (Exception ex) {
            // On failure an empty array is left rather than null, so getItems does not start
            // loading again.
            if (cachedItems == null) {
                cachedItems = new String[0];
            }
        }
    }
    
    
    public static void loadConfig() {
        Thread worker = new Thread(new BackgroundTask(5, null));
        worker.start();
    }
    
    
    public final SmsEntry[] getTemplates() {
        if (smsTemplates == null) {
            try {
                int[] ids = Dispatcher.listServiceIds((byte) 99);
                smsTemplates = (SmsEntry[]) Dispatcher.loadObjects(ids, new SmsEntry());
            } catch (Exception ex) {
            }
        }
        return smsTemplates;
    }
    
    
    public final void loadItemTables() {
        try {
            contactIds = Dispatcher.listDeliveryIds((byte) 99, true);
            contacts = (SmsMessage[]) Dispatcher.loadObjects(contactIds, new SmsMessage());
        } catch (Exception ex) {
        }
    }


/**
 *  Reloads stored templates
 */
    
    public final void reloadTemplates() {
        try {
            int[] ids = Dispatcher.listServiceIds((byte) 99);
            smsTemplates = (SmsEntry[]) Dispatcher.loadObjects(ids, new SmsEntry());
        } catch (Exception ex) {
        }
    }


/**
 *  Ritorna un sottoinsieme delle voci filtrate per tipo e/o stato (99 = tutti i tipi)
 */
    
    public final SmsMessage[] filterItems(int filterType, boolean byStatus) {
        Vector list = new Vector();
        if (contacts == null) {
            loadItemTables();
        }
        if (contacts != null) {
            int len = contacts.length;
            for (int i = 0; i < len; i++) {
                boolean match1 = false;
                boolean match2 = false;
                if (!byStatus || contacts[i].ready) {
                    match1 = true;
                }
                if ((filterType == 99) || (filterType == contacts[i].level)) {
                    match2 = true;
                }
                if (match1 && match2) {
                    list.addElement(contacts[i]);
                }
            }
        }
        SmsMessage[] matches = new SmsMessage[list.size()];
        for (int i = 0; i < list.size(); i++) {
            matches[i] = (SmsMessage) list.elementAt(i);
        }
        return matches;
    }
    
    
    /**
     * Entries that cannot be found are skipped, so the result can be shorter than the list of ids.
     */
    public final int[] filterItemIds(int filterType, boolean byStatus) {
        Vector list = new Vector();
        if (contactIds == null) {
            loadItemTables();
        }
        if (contactIds != null) {
            int len = contactIds.length;
            for (int i = 0; i < len; i++) {
                try {
                    SmsMessage item = Dispatcher.getDelivery(contactIds[i]);
                    boolean match1 = false;
                    boolean match2 = false;
                    if (!byStatus || item.ready) {
                        match1 = true;
                    }
                    if ((filterType == 99) || (filterType == item.level)) {
                        match2 = true;
                    }
                    if (match1 && match2) {
                        list.addElement(new Integer(contactIds[i]));
                    }
                } catch (AbortException ae) {
                }
            }
        }
        return Utils.toIntArray(list);
    }


}
// eof
