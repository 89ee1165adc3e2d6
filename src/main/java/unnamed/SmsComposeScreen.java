/*
 * Drives a FlowController through a send and shows its progress on a StatusForm2. The first
 * onResume after the model is ready starts the flow once, passing the parent screen only when the
 * model's index is 0. The controller reports back through onResult: result 0 sends again or sets
 * index 2 and reloads, and result 1 appends a status note and resumes. Commands then act by index:
 * 0 returns to the parent, 2 handles retry, cancel and exit, and any other index handles only
 * exit.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import ralbezo.Ralbezo;

public final class SmsComposeScreen extends BaseScreen implements CommandListener {
    public static final Command sendCommand =
        new Command(LangStrings.getString(281), Command.OK, 1);
    public static final Command backCommand =
        new Command(LangStrings.getString(19), Command.BACK, 2);
    public static final Command retryCommand =
        new Command(LangStrings.getString(214), Command.OK, 1);
    public static final Command cancelCommand =
        new Command(LangStrings.getString(215), Command.OK, 1);
    private FlowController model;
    /**
     * Becomes true once the flow has started, so later onResume calls only show the form again.
     */
    private boolean sendRequested = false;
    private int selectedIndex = -1;

    public SmsComposeScreen(Ralbezo app, BaseView model) {
        super(app, model);
        this.model = (FlowController) model;
        super.view = new StatusForm2();
        this.model.attach(super.view);
    }

    public final void onResume() {
        super.app.setScreen((StatusForm2) super.view, this, this);
        if (this.model.isReady() && !this.sendRequested) {
            this.sendRequested = true;
            BaseScreen parent = super.parent;
            // Any index other than 0 runs the flow in batch mode, with no parent screen.
            boolean batch = this.model.getIndex() != 0;
            if (batch) {
                parent = null;
            }

            this.model.start(parent, batch);
        }
    }

    public final void refreshAt(int id, boolean refresh) {
    }

    public final void commandAction(Command cmd, Displayable disp) {
        // A command on an alert only resets the selection; commands on the screen itself are
        // routed by the model's index.
        if (disp instanceof Alert) {
            this.selectedIndex = -1;
        } else {
            switch (this.model.getIndex()) {
                case 0:
                    if (super.parent != null) {
                        super.parent.onResume();
                    }
                    break;
                case 1:
                // Index 1 shares the default branch, which handles only exit.
                default:
                    if (cmd == Ralbezo.exitCommand) {
                        Ralbezo.exit();
                    }
                    break;
                case 2:
                    if (cmd == retryCommand) {
                        this.trySend();
                    } else if (cmd == cancelCommand) {
                        try {
                            Ralbezo.showOptionsScreen(null,
                                1,
                                this.model.singleStep,
                                this.model.multiStep);
                            // Destroys this screen only after the options screen opens; a
                            // ServiceException keeps the screen and shows an error alert instead.
                            this.destroy();
                        } catch (ServiceException ioe) {
                            super.app.showSimpleAlert(LangStrings.getString(26),
                                LangStrings.getString(296),
                                AlertType.ERROR);
                        }
                    } else if (cmd == Ralbezo.exitCommand) {
                        Ralbezo.exit();
                    }
            }
        }
    }

    /**
     * With images present, sets error code 8 and opens the account screen when credentials exist,
     * or panel 3 otherwise. Without images it starts an image download from a new OptionsScreen
     * instead.
     */
    private void trySend() {
        if (Ralbezo.hasImages) {
            try {
                Settings.getInstance().setErrorCode(8);
                if (Ralbezo.hasCredentials()) {
                    super.app.showAccountScreen(this, 6, true, null);
                } else {
                    super.app.showPanel(this, 3);
                }
            } catch (ServiceException ioe) {
                super.app.showSimpleAlert(LangStrings.getString(26),
                    LangStrings.getString(296),
                    AlertType.ERROR);
            }
        } else {
            OptionsScreen options = new OptionsScreen(super.app);
            options.startImageDownload(false, false);
        }
    }

    /**
     * Result 0 ends a send step; result 1 reports the final state and resumes the screen.
     */
    public final void onResult(BaseView source, int result) {
        switch (result) {
            case 0:
                // While the model still has a pending send, the next one starts. Otherwise index 2
                // sends later commands to the retry and cancel branch.
                if (this.model.pending) {
                    this.trySend();
                } else {
                    this.model.setIndex(2);
                    super.reload();
                }
                break;
            case 1:
                // For state -1, a note is added only when results are to be shown. A state equal
                // to the report mode adds one fixed text. Any other state adds a text whose %t%
                // becomes the note for state 1, 0 or 3, or an empty string for any other state.
                if (this.model.getState() == -1 && this.model.showResults) {
                    ((StatusForm2) super.view)
                        .append(LangStrings.getString(1167));
                    ((StatusForm2) super.view).appendStatusLine();
                } else if (this.model.getState() != -1 &&
                    this.model.getState() == Settings.getInstance()
                        .getReportMode()) {
                    ((StatusForm2) super.view)
                        .append(LangStrings.getString(1164));
                } else if (this.model.getState() != -1 &&
                    this.model.getState() != Settings.getInstance()
                        .getReportMode()) {
                    String note = this.model.getState() == 1 ?
                        LangStrings.getString(1034) : (
                        this.model.getState() == 0 ?
                            LangStrings.getString(1035) :
                            (this.model.getState() == 3 ?
                                LangStrings.getString(1037) : ""));
                    ((StatusForm2) super.view)
                        .append(Utils.replace(LangStrings.getString(1170),
                            "%t%",
                            note,
                            false));
                }

                // Resuming shows the form again and starts the flow only if it has not started
                // yet; control then falls into the empty default.
                this.onResume();
            default:
        }
    }

    public final Displayable getDisplayable() {
        return (StatusForm2) super.view;
    }

    /**
     * Sets model to null after the base cleanup, so no method that uses it may run afterwards.
     */
    public final void destroy() {
        super.destroy();
        this.model = null;
    }
}
