package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import ralbezo.Ralbezo;

/**
 * The main screen: the menu of jobs (MainMenu2) with a LoginGuard as model. Rows: new message,
 * status update, inbox, sent, outbox, send the app to a friend, then credit (paid menu only),
 * settings, the account menu and the address book. It also keeps the progress state that the
 * send flow reads (mode 5 while a send runs).
 */
public final class MainMenuScreen extends BaseScreen implements CommandListener {
    private MainMenu2 list;
    private int mode;
    private boolean active;

    public MainMenuScreen(Ralbezo app, BaseView guard) {
        super(app, guard);
        this.list = new MainMenu2(Settings.getInstance().isPaid());
        this.view = this.list;
        guard.attach(this.view);
        BaseView.scheduler.startThread(new TitleUpdateTask(this.list));
    }

    public final void onResume() {
        this.app.setScreen(this.list, this, this);
    }

    public final void refreshAt(int id, boolean refresh) {
    }

    public final void onResult(BaseView state, int result) {
    }

    public final Displayable getDisplayable() {
        return this.list;
    }

    public final MainMenu2 getList() {
        return this.list;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable instanceof Alert) {
            // the new-messages alert
            this.app.paused = false;
            this.onResume();
        } else if (command == Ralbezo.exitCommand) {
            Ralbezo.exit();
        } else if (command == List.SELECT_COMMAND) {
            // warns when the row has not left the menu after a second
            new Thread(new BackgroundTask(0, this)).start();
            try {
                this.open(this.list.getSelectedIndex());
            } catch (ServiceException e) {
                this.app.showAlertFor(LangStrings.getString(27), e.toString(), AlertType.WARNING, this);
            }
        }
    }

    private void open(int row) throws ServiceException {
        if (row == this.list.size() - 1) {
            AddressBook book = new AddressBook(this.app);
            book.setIndex(0);
            ItemListScreen2 screen = new ItemListScreen2(this.app, book);
            screen.setParent(this);
            screen.resume();
            return;
        }
        if (row == this.list.size() - 2) {
            // the account menu: details, sending accounts and the rest of panel 63
            this.openScreen(this, 63);
            return;
        }
        switch (row) {
            case 0:
                this.sendFrom(this, null, false, false);
                break;
            case 1:
                this.openStatus();
                break;
            case 2:
                this.showInbox();
                break;
            case 3:
                this.openList(0);
                break;
            case 4:
                this.openList(2);
                break;
            case 5: {
                DownloadController model = new DownloadController(this.app);
                model.setIndex(0);
                BaseScreen screen = new ScreenController2(this.app, model);
                model.setHandler(screen);
                screen.setParent(this);
                screen.resume();
                break;
            }
            case 6:
                if (this.list.isPaid()) {
                    this.app.showNoticeScreen(this, 0, null);
                    break;
                }
                this.app.showPanel(this, 0);
                break;
            case 7:
                this.app.showPanel(this, 0);
                break;
        }
    }

    private void openList(int kind) {
        ChannelScreen model = new ChannelScreen(this.app);
        model.setIndex(kind);
        ListController controller = new ListController(this.app, model);
        controller.setParent(this);
        controller.resume();
    }

    /**
     * The first status update asks for the channels; later ones open the text screen.
     */
    private void openStatus() throws ServiceException {
        LoginGuard.checkCredentials();
        if (Settings.getInstance().isIntroShown() || this.mode == 1) {
            this.sendSelected(1, null, null, null, null);
        } else {
            ImageScreen channels = new ImageScreen(this.app);
            channels.setIndex(0);
            SelectionScreen selector = new SelectionScreen(this.app, channels);
            channels.setHandler(selector);
            selector.setParent(this);
            selector.resume();
        }
    }

    public final void showInbox() {
        this.openList(3);
    }

    /**
     * The rows and the price in the title are rebuilt without being shown.
     */
    public final void reloadItems() {
        this.list.refresh(-1);
        BaseView.scheduler.startThread(new TitleUpdateTask(this.list));
    }

    public final void showFreeMenu() {
        this.list.refresh(0);
    }

    public final void showPaidMenu() {
        this.list.refresh(1);
    }

    public final boolean isPaidMenuShown() {
        return this.list.isPaid();
    }

    /**
     * Opens an ActionScreen panel that needs the stored login.
     */
    public final void openScreen(BaseScreen parent, int code) throws ServiceException {
        LoginGuard.checkCredentials();
        this.app.openPanel(parent, code);
    }

    /**
     * Closes the chain of screens that starts at screen and shows the main screen again.
     */
    public final void closeTo(BaseScreen screen) throws ServiceException {
        if (screen != null) {
            screen.closeChain();
        }
        this.app.returnToMain();
    }

    /**
     * A new message (content null) or the given one, on the message editor.
     */
    public final void sendFrom(BaseScreen parent, MultiRecord content, boolean isImage, boolean is2ndLevel) {
        if (content == null) {
            content = new MultiRecord(new String[0], "", false, false);
        }
        this.app.showProgressScreen(content, isImage, is2ndLevel, false, false, parent);
    }

    /**
     * The status update text screen in the given state, for the given channels, text and image.
     */
    public final void sendSelected(int state, SmsMessage[] channels, String title, byte[] data, Image image) {
        MessageComposer model = new MessageComposer(this.app);
        model.setIndex(state);
        // setSelected keeps the channels ticked on the channel list
        model.setSelected(channels != null ? channels : new ImageScreen(this.app).getItems());
        if (title != null) {
            model.caption = title;
        }
        model.data = data;
        model.icon = image;
        ComposeScreen screen = new ComposeScreen(this.app, model);
        model.setHandler(screen);
        screen.setParent(this);
        screen.resume();
    }

    /**
     * The camera, to take the photo that goes with the message.
     */
    public final void openCamera(BaseScreen parent) {
        ImageScreen model = new ImageScreen(this.app);
        model.setIndex(4);
        SelectionScreen screen = new SelectionScreen(this.app, model);
        model.setHandler(screen);
        screen.setParent(parent);
        screen.resume();
    }

    /**
     * The preview of the attached image.
     */
    public final void openImagePreview(BaseScreen parent, byte[] data, Image icon) {
        ImageScreen model = new ImageScreen(this.app);
        model.setIndex(6);
        model.imageData = data;
        model.image = icon;
        SelectionScreen screen = new SelectionScreen(this.app, model);
        model.setHandler(screen);
        screen.setParent(parent);
        screen.resume();
    }

    /**
     * Counts the unread messages, refreshes the menu and tells the user when there are new ones.
     */
    public final void checkNewMessages() {
        int count = Dispatcher.countUnreadMessages();
        if (!this.app.paused) {
            this.list.refresh(-1);
            this.onResume();
        }
        if (count > 0) {
            String text = new StringBuffer().append(count).append(" ").append(LangStrings.getString(count == 1 ? 20 : 21)).toString();
            this.app.showAlertWithCommands(LangStrings.getString(22), text, AlertType.INFO, Alert.DISMISS_COMMAND, null, this);
            this.app.paused = true;
        }
    }

    /**
     * Sets the state and shows the main screen again.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        this.app.returnToMain();
    }

    public final int getMode() {
        return this.mode;
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * A send runs while the progress is on in state 5.
     */
    public final boolean isPendingSend() {
        return this.active && this.mode == 5;
    }

    public final void startProgress() {
        this.active = true;
        this.mode = 5;
    }

    public final void stopProgress() {
        this.active = false;
    }

    /**
     * Start with error code 7: the main screen with the progress on, and the last stored message
     * on the editor.
     */
    public final void resumeAutomatic() {
        this.app.showMainScreen(false);
        this.startProgress();
        MultiRecord last = Dispatcher.getLastMessage();
        if (last != null) {
            BaseView.store = last;
            this.sendFrom(this, last, false, false);
        }
    }
}
