package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import ralbezo.Ralbezo;

/**
 * Controller of a send: its model SmsSendPage sends one request per recipient while a wait dialog
 * is shown; the results of a send to several numbers are listed in an InfoForm, and a challenge
 * image from the server is answered in a CaptchaForm. In state 2 the sender label is picked first.
 */
public final class SendScreen extends BaseScreen implements CommandListener {
    public static final Command okCommand = new Command(LangStrings.getString(289), Command.OK, 1);
    public static final Command exitCommand = new Command(LangStrings.getString(19), Command.BACK, 2);
    public static final Command primaryCommand = new Command(LangStrings.getString(281), Command.OK, 1);
    public static final Command cancelCommand = new Command(LangStrings.getString(215), Command.BACK, 2);
    public static final Command newImageCommand = new Command(LangStrings.getString(6104), Command.SCREEN, 3);

    private SmsSendPage page;
    private CaptchaForm captcha;
    private List labelList;
    private boolean started = false;
    private boolean cancelled = false;
    // 1 while the alert of result 1 is shown; its dismissal goes on with the send.
    private int alertStep = 0;

    public SendScreen(Ralbezo app, BaseView model) {
        super(app, model);
        this.page = (SmsSendPage) model;
        this.view = new InfoForm();
        model.attach(this.view);
    }

    /**
     * The first call starts the send (or shows the labels in state 2); a later call shows the
     * results of a send to several numbers.
     */
    public final void onResume() {
        if (this.page.getIndex() == 2) {
            this.showLabels();
        } else if (!this.started) {
            this.started = true;
            try {
                // the message waits in the outbox as pending, under the newest key, until
                // flushPending deletes it once the send went through
                MultiRecord pending = this.page.buildRecord(this.page.entries[0].body);
                pending.id = System.currentTimeMillis();
                Dispatcher.saveRecord(pending);
                // a message opened from the outbox is kept as this pending one from now on
                if (this.parent.callback instanceof SourceDownload && ((SourceDownload) this.parent.callback).sourceInfo != null) {
                    Dispatcher.deleteRecord(((SourceDownload) this.parent.callback).sourceInfo);
                }
            } catch (Exception e) {
                // nothing kept
            }
            this.app.showConfirm(LangStrings.getString(6063), LangStrings.getString(6006), this.parent, this, true);
            this.page.sendNext();
        } else {
            this.app.setScreen((InfoForm) this.view, this, this);
        }
    }

    private void showLabels() {
        if (this.labelList == null) {
            this.labelList = new List(LangStrings.getString(6063), List.IMPLICIT, this.page.labels, null);
            this.labelList.addCommand(okCommand);
            this.labelList.addCommand(cancelCommand);
        }
        this.app.setScreen(this.labelList, this, this);
    }

    public final void refreshAt(int id, boolean refresh) {
    }

    public final Displayable getDisplayable() {
        if (this.captcha != null) {
            return this.captcha;
        }
        return (InfoForm) this.view;
    }

    /**
     * 0: the server asks for the challenge answer; 1: the server's note is shown before the send
     * is finished; 4: the send is finished right away.
     */
    public final void onResult(BaseView state, int result) {
        if (this.cancelled) {
            return;
        }
        switch (result) {
            case 0:
                this.captcha = new CaptchaForm();
                this.captcha.setModel(this.page);
                this.captcha.buildItems();
                this.captcha.addCommands();
                this.app.setScreen(this.captcha, this, this);
                break;
            case 1:
                this.alertStep = 1;
                this.app.showAlertWithCommands(LangStrings.getString(22), this.messageOf(this.page.request),
                        AlertType.INFO, okCommand, null, this);
                break;
            case 4:
                this.page.finishSend(this.page.request, (InfoForm) this.view, this.page.statusText);
                this.page.applyReply(this.page.request.getParams());
                break;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable instanceof Alert) {
            if (this.alertStep == 1) {
                this.alertStep = 0;
                this.page.resend();
            }
        } else if (displayable == this.labelList) {
            if (command == okCommand || command == List.SELECT_COMMAND) {
                String label = this.page.labels[this.labelList.getSelectedIndex()];
                for (int i = 0; i < this.page.entries.length; ++i) {
                    this.page.entries[i].setLabelText(label);
                }
                Vector numbers = new Vector();
                for (int i = 0; i < this.page.numbers.length; ++i) {
                    numbers.addElement(this.page.numbers[i]);
                }
                this.app.sendMessagesNow(this.parent, this.page.entries, numbers, this.page.isDirect);
            } else {
                this.parent.onResume();
            }
            this.destroy();
        } else if (displayable == this.captcha) {
            if (command == primaryCommand) {
                String answer = this.captcha.answerField.getString();
                if (Utils.isEmpty(answer)) {
                    this.app.showSimpleAlert(LangStrings.getString(27), LangStrings.getString(6064), AlertType.WARNING);
                    return;
                }
                this.page.address = answer;
                this.sendStep(1);
            } else if (command == newImageCommand) {
                // asks the server for another image
                this.sendStep(2);
            } else if (command == cancelCommand) {
                this.cancelled = true;
                this.parent.onResume();
                this.destroy();
            }
        } else if (command == okCommand) {
            // Keeps the numbers that failed as an unsent message, replacing the pending one.
            this.page.finishBatch();
            try {
                MultiRecord unsent = this.page.buildUnsent();
                if (unsent != null) {
                    // keyed by time like the sent log, so the outbox can open it
                    unsent.id = System.currentTimeMillis();
                    Dispatcher.saveRecord(unsent);
                }
            } catch (Exception e) {
                // nothing kept
            }
            this.closeToMain();
        } else if (command == exitCommand) {
            this.closeToMain();
        }
    }

    private void sendStep(int step) {
        this.captcha = null;
        this.page.setState(step);
        this.app.showConfirm(LangStrings.getString(6063), LangStrings.getString(6006), this.parent, this, true);
        this.page.sendNext();
    }

    private void closeToMain() {
        this.app.returnToMain();
        this.destroy();
    }

    /**
     * The progress dialog was closed: the session is already cancelled, so later replies are
     * dropped.
     */
    public final void onPause() {
        this.cancelled = true;
    }

    public final void showProgress(int part, int total) {
        this.app.updateDialogText(LangStrings.getString(6006) + " " + part + "/" + total);
    }

    public final void showChangeMessage(ResponseParser response) {
        this.showWarning(LangStrings.getString(27), this.messageOf(response));
    }

    public final void showError(ResponseParser response) {
        this.showWarning(LangStrings.getString(26), this.messageOf(response));
    }

    public final void showFailure(ResponseParser response) {
        this.showWarning(LangStrings.getString(26), this.messageOf(response));
    }

    public final void showRetryMessage(ResponseParser response) {
        this.showWarning(LangStrings.getString(27), this.messageOf(response));
    }

    public final void showCheckError() {
        this.showWarning(LangStrings.getString(26), this.messageOf(this.page.request));
    }

    /**
     * Status 98: the server names a target in "t", which SmsSendPage keeps in pendingTarget.
     */
    public final void showConfirm(boolean hasTarget) {
        String text = this.messageOf(this.page.request);
        if (hasTarget) {
            text = text + " " + SmsSendPage.pendingTarget;
        }
        this.showWarning(LangStrings.getString(27), text);
    }

    public final void showNoNetwork() {
        this.showWarning(LangStrings.getString(26), this.messageOf(this.page.request));
    }

    /**
     * Shows the alert over the screen the send came from, so the message can be changed and sent
     * again.
     */
    public final void showWarning(String title, String body) {
        BaseScreen back = (this.parent != null) ? this.parent : this.app.getMainScreen();
        this.app.showAlertFor(title, body, AlertType.WARNING, back);
        this.destroy();
    }

    private String messageOf(ResponseParser response) {
        Hashtable params = response.getParams();
        String text = (String) params.get("t");
        if (Utils.isEmpty(text)) {
            text = response.messageFor(null);
        }
        return text;
    }
}
