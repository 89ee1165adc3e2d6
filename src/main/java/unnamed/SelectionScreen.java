/*
 * Drives a selection and image flow whose behaviour is picked by the index of the ImageScreen
 * state, received through the inherited callback. Indexes 0 and 1 show a multi-select MenuList, 2
 * starts a binary request while a confirm dialog is shown, 4 opens the camera loader, and others
 * show a ResultForm. Command presses in commandAction and sub-results in onResult either create
 * nested SelectionScreen instances with fresh ImageScreen states, or hand image data back to the
 * parent and then destroy this screen. The loader is used only after createLoader, and it is
 * released only on the close path for index 4.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import ralbezo.Ralbezo;

public final class SelectionScreen extends BaseScreen implements CommandListener {
    public static final Command selectCommand = new Command(LangStrings.getString(281), Command.SCREEN, 1);
    public static final Command applyCommand = new Command(LangStrings.getString(284), Command.OK, 1);
    public static final Command backCommand = new Command(LangStrings.getString(6023), Command.SCREEN, 1);
    public static final Command captureCommand = new Command(LangStrings.getString(228), Command.SCREEN, 1);

    static {
        new Command(LangStrings.getString(229), Command.SCREEN, 2);
        new Command(LangStrings.getString(230), Command.SCREEN, 3);
    }

    public static final Command confirmCommand = new Command(LangStrings.getString(231), Command.SCREEN, 1);
    public static final Command closeCommand = new Command(LangStrings.getString(232), Command.BACK, 2);
    public static final Command removeImageCommand = new Command(LangStrings.getString(233), Command.SCREEN, 1);

    private ImageScreen state;

    /**
     * The callback must be an ImageScreen or the cast throws; the view is chosen before attach, so
     * the state receives the final view.
     */
    public SelectionScreen(Ralbezo midlet, BaseView parent) {
        super(midlet, parent);
        this.state = (ImageScreen)this.callback;
        switch (this.state.getIndex()) {
        case 0: 
        case 1: {
            this.view = new MenuList(LangStrings.getString(1002), List.MULTIPLE);
            break;
        }
        default: {
            this.view = new ResultForm();
            break;
        }
        }
        this.callback.attach(this.view);
    }

    public final void onResume() {
        switch (this.state.getIndex()) {
        case 0: 
        case 1: {
            this.app.setScreen((MenuList)this.view, this, this);
            break;
        }
        case 2: {
            this.app.showConfirm(LangStrings.getString(10), LangStrings.getString(11005), this.parent, this, true);
            // A long timeout is requested when any message has type 101; the loop stops at the
            // first match.
            boolean longTimeout = false;
            int count = this.state.messages.length;
            for (int i = 0; i < count; ++i) {
                if (this.state.messages[i].type != 101) continue;
                longTimeout = true;
                break;
            }
            Request request = RequestFactory.newBinaryRequest(this.state.title, this.state.messages, this.state.imageData, Utils.getPayloadType(), longTimeout);
            // The state itself is the listener, so replies are handled by ImageScreen, not here.
            Ralbezo.getSessionManager().start(request, this.state, false, false, false);
            break;
        }
        case 4: {
            // Without the media API nothing new is shown for index 4.
            if (!Ralbezo.hasMediaApi) {
                break;
            }
            try {
                this.state.createLoader();
                Canvas canvas = this.state.loader.getCanvas();
                this.state.loader.setCommandListener(this);
                this.state.loader.addCommand(captureCommand);
                this.state.loader.setCancelCommand(Ralbezo.closeCommand);
                this.app.getDisplay().setCurrent(canvas);
            }
            catch (Exception exception) {
                this.parent.onResume();
                this.app.showAlertFor(LangStrings.getString(26), exception.getClass().getName() + ": " + exception.getMessage(), AlertType.ERROR, this);
            }
            break;
        }
        // Indexes 3 and 5, and any other value, use the ResultForm.
        default: {
            this.app.setScreen((ResultForm)this.view, this, this);
            break;
        }
        }
    }

    public final Displayable getDisplayable() {
        return null;
    }

    /**
     * Result 0 opens an index-3 screen built from the reporting state, with this screen as parent.
     * Result 1 returns to the parent. Result 3 opens an index-5 screen for this state's image.
     * Other results are ignored.
     */
    public final void onResult(BaseView screenState, int result) {
        switch (result) {
        case 0: {
            ImageScreen imageScreen = new ImageScreen(this.app);
            imageScreen.setIndex(3);
            // screenState must be an ImageScreen; the ids, attachments, title and image references
            // are shared with the new state, not duplicated.
            imageScreen.ids = ((ImageScreen)screenState).ids;
            imageScreen.attachments = ((ImageScreen)screenState).attachments;
            imageScreen.savedTitle = ((ImageScreen)screenState).savedTitle;
            imageScreen.image = ((ImageScreen)screenState).image;
            imageScreen.imageData = ((ImageScreen)screenState).imageData;
            SelectionScreen selectionScreen = new SelectionScreen(this.app, imageScreen);
            selectionScreen.setParent(this);
            selectionScreen.resume();
            break;
        }
        case 1: {
            if (this.parent == null) break;
            this.parent.onResume();
            break;
        }
        case 3: {
            ImageScreen imageScreen = new ImageScreen(this.app);
            imageScreen.setIndex(5);
            imageScreen.imageData = this.state.imageData;
            imageScreen.image = this.state.image;
            SelectionScreen selectionScreen = new SelectionScreen(this.app, imageScreen);
            // The new state gets the new screen as its handler, so its events reach that screen.
            imageScreen.setHandler(selectionScreen);
            // The new screen's parent is this screen's parent, so leaving it returns past this
            // screen.
            selectionScreen.setParent(this.parent);
            selectionScreen.resume();
            break;
        }
        }
    }

    public final void refreshAt(int id, boolean refresh) {
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == selectCommand) {
            switch (this.state.getIndex()) {
            case 0: {
                try {
                    MenuList menuList = (MenuList)this.view;
                    SmsMessage[] items = this.state.getItems();
                    // flags is sized to the item count so getSelectedFlags can fill one entry per
                    // list row.
                    boolean[] flags = new boolean[items.length];
                    menuList.getSelectedFlags(flags);
                    int checked = 0;
                    for (int i = 0; i < flags.length; ++i) {
                        if (!flags[i]) continue;
                        ++checked;
                    }
                    // With nothing checked, a warning is shown and no item is changed.
                    if (checked == 0) {
                        this.app.showSimpleAlert(LangStrings.getString(27), LangStrings.getString(11004), AlertType.WARNING);
                        return;
                    }
                    Settings.getInstance().setIntroShown(true);
                    SelectionScreen.markSelected(items, items.length, flags);
                    // Index 0 finishes by switching the main screen to mode 1, while index 1
                    // reports result 0 to the parent instead.
                    this.app.getMainScreen().setMode(1);
                }
                catch (ServiceException serviceException) {
                    this.app.showSimpleAlert(LangStrings.getString(26), serviceException.toString(), AlertType.ERROR);
                }
                break;
            }
            case 1: {
                try {
                    MenuList menuList = (MenuList)this.view;
                    SmsMessage[] items = this.state.getItems();
                    boolean[] flags = new boolean[items.length];
                    menuList.getSelectedFlags(flags);
                    int checked = 0;
                    for (int i = 0; i < flags.length; ++i) {
                        if (!flags[i]) continue;
                        ++checked;
                    }
                    if (checked == 0) {
                        this.app.showSimpleAlert(LangStrings.getString(27), LangStrings.getString(11004), AlertType.WARNING);
                        return;
                    }
                    SelectionScreen.markSelected(items, items.length, flags);
                    this.parent.onResult(this.state, 0);
                }
                catch (ServiceException serviceException) {
                    this.app.showSimpleAlert(LangStrings.getString(26), serviceException.toString(), AlertType.ERROR);
                }
                break;
            }
            }
        } else if (command == backCommand) {
            this.app.returnToMain();
            this.destroy();
        } else if (command == applyCommand) {
            try {
                // Each stored id is an Integer looked up as a delivery type, so channels keeps the
                // order of state.ids; a ServiceException from any lookup aborts the send and shows
                // an error.
                SmsMessage[] channels = new SmsMessage[this.state.ids.size()];
                for (int i = 0; i < channels.length; ++i) {
                    channels[i] = Dispatcher.getDelivery(Dispatcher.findDeliveryIdByType(((Integer)this.state.ids.elementAt(i)).intValue()));
                }
                this.app.getMainScreen().sendSelected(2, channels, this.state.savedTitle, this.state.imageData, this.state.image);
            }
            catch (ServiceException serviceException) {
                this.app.showSimpleAlert(LangStrings.getString(26), serviceException.toString(), AlertType.ERROR);
            }
        } else if (command == captureCommand) {
            try {
                if (Ralbezo.hasMediaApi) {
                    // The loader is created again before each capture, and the picture uses the
                    // encoding from Utils.getSnapshotEncoding.
                    this.state.createLoader();
                    // createLoader may leave loader null, so takePicture is guarded.
                    if (this.state.loader != null) {
                        this.state.loader.takePicture(Utils.getSnapshotEncoding());
                    }
                }
            }
            catch (Exception exception) {
                this.parent.onResume();
                this.app.showAlertFor(LangStrings.getString(26), exception.getClass().getName() + ": " + exception.getMessage(), AlertType.ERROR, this);
            }
        } else if (command == closeCommand) {
            if (this.parent != null) {
                try {
                    // If closing back to the parent fails with a ServiceException, the parent is
                    // just resumed; the screen is destroyed only when a parent exists, but garbage
                    // collection runs either way.
                    this.app.getMainScreen().closeTo(this.parent);
                }
                catch (ServiceException serviceException) {
                    this.parent.onResume();
                }
                this.destroy();
            }
            System.gc();
        } else if (command == confirmCommand) {
            // Only ComposeScreen and SearchScreen parents receive the image; any other parent gets
            // no data but is still resumed.
            if (this.parent instanceof ComposeScreen) {
                ((ComposeScreen)this.parent).setAttachment(this.state.imageData, this.state.image);
            } else if (this.parent instanceof SearchScreen) {
                ((SearchScreen)this.parent).setAttachment(this.state.imageData, this.state.image);
            }
            if (this.parent != null) {
                this.parent.onResume();
                this.destroy();
            }
            System.gc();
        } else if (command == removeImageCommand) {
            // Mirrors the confirm path, clearing the attachment on ComposeScreen or the image on
            // SearchScreen.
            if (this.parent instanceof ComposeScreen) {
                ((ComposeScreen)this.parent).clearAttachment();
            } else if (this.parent instanceof SearchScreen) {
                ((SearchScreen)this.parent).clearImage();
            }
            if (this.parent != null) {
                this.parent.onResume();
                this.destroy();
            }
            System.gc();
        } else if (command == Ralbezo.closeCommand) {
            if (this.parent != null) {
                this.parent.onResume();
            }
            if (this.state.getIndex() == 4) {
                this.state.releaseLoader();
                this.view = null;
                this.destroy();
                System.gc();
            }
        }
    }

    /**
     * Sets enabled from the matching flag for the first count items and saves each one; a failing save
     * is ignored so the rest still get processed.
     */
    private static void markSelected(SmsMessage[] items, int count, boolean[] flags) {
        // Loops up to count, so items and flags must each hold at least count entries.
        for (int i = 0; i < count; ++i) {
            if (flags[i]) {
                items[i].enabled = true;
            } else {
                items[i].enabled = false;
            }
            try {
                Dispatcher.updateDelivery(items[i], true);
            }
            catch (ServiceException serviceException) {}
        }
    }

    public final BaseScreen getParentScreen() {
        return this.parent;
    }
}
