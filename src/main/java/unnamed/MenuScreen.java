package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import ralbezo.Ralbezo;

public final class MenuScreen extends BaseScreen implements CallbackListener, CommandListener {
    public static final Command okCommand = new Command(LangStrings.getString(289), Command.OK, 1);
    public static final Command retryCommand = new Command(LangStrings.getString(281), Command.OK, 1);
    public static final Command backCommand = new Command(LangStrings.getString(19), Command.BACK, 2);
    private ServerResponseHandler controller;
    private boolean dialogShown;
    private static Command yesCommand;
    private static Command noCommand;

    static {
        yesCommand = new Command(LangStrings.getString(23), Command.OK, 1);
        noCommand = new Command(LangStrings.getString(24), Command.CANCEL, 1);
    }

    public MenuScreen(Ralbezo app, BaseView parent) {
        super(app, parent);
        this.dialogShown = false;
        super.view = new StatusForm3();
        this.controller = (ServerResponseHandler) super.callback;
        this.controller.setHandler(this);
        this.controller.attach(super.view);
    }

    public final void destroy() {
        super.destroy();
        this.controller = null;
    }

    public final void onResume() {
        if (this.controller.getIndex() != 3 && this.controller.getIndex() != 4) {
            super.app.setScreen((StatusForm3) super.view, this, this);
        }

        if (this.controller.isActive2() && !this.dialogShown) {
            this.dialogShown = true;
            this.controller.start(super.parent);
        }
    }

    public final void refresh() {
    }

    public final void refreshAt(int id, boolean refresh) {
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable instanceof StatusForm3) {
            try {
                if (command == okCommand) {
                    if (this.controller.getIndex() == 0) {
                        Ralbezo.showEventScreen(super.parent, 1, null);
                    } else {
                        Ralbezo.showEventScreen(null, 3, null);
                    }
                } else if (command == backCommand || command == retryCommand) {
                    if (super.parent != null) {
                        super.parent.onResume();
                    }
                } else if (command == Ralbezo.exitCommand) {
                    Ralbezo.exit();
                }
            } catch (Throwable throwable) {
                super.app.showSimpleAlert(LangStrings.getString(26), LangStrings.getString(240), AlertType.ERROR);
            }
        } else if (displayable instanceof Alert) {
            this.controller.setPending(false);
            super.app.setScreen((StatusForm3) super.view, this, this);
            if (command == yesCommand) {
                this.controller.retry();
            } else if (command == noCommand) {
                if (Settings.getInstance().isValidErrorCode()) {
                    this.controller.cancel();
                } else {
                    if (!super.app.handleStatusCode(this.controller.getResponseType())) {
                        this.showInfo();
                    }
                }
            }
        } else if (super.parent != null) {
            super.parent.onResume();
        }

    }

    public final void onResult(BaseView source, int result) {
        byte mode;
        switch (result) {
            case 0:
                super.app.showAccountScreen(null, 3, false, this.controller.message);
                return;
            case 1:
                if (Settings.getInstance().isSilent()) {
                    this.proceed();
                } else {
                    mode = Settings.getInstance().isPaid() ? (byte) 4 : (byte) 0;
                    new ResponseHandler(this).request(mode);
                }
                return;
            case 2:
                this.showInfo();
                return;
            default:
        }
    }

    private void proceed() {
        if (!Settings.getInstance().isSilent()) {
            super.app.getMainScreen().onResume();
        } else {
            Settings.getInstance().setConfirmed(true);
            if (OptionsScreen.needsInvite) {
                Settings.getInstance().setErrorCode(5);
                super.app.showAccountScreen(null, 49, false, (new StringBuffer()).append(LangStrings.getString(1057)).append(" ").append(LangStrings.getString(1058)).toString());
            } else {
                Settings.getInstance().setErrorCode(3);
                super.app.showAccountScreen(null, 52, false, LangStrings.getString(1062));
            }
        }

    }

    private void showInfo() {
        super.app.returnToMain();
        super.app.showAlertFor(LangStrings.getString(22), LangStrings.getString(1174), AlertType.INFO, super.app.getMainScreen());
    }

    public final Displayable getDisplayable() {
        return (StatusForm3) super.view;
    }

    public final void showMessage(String parsedMessage) {
        try {
            this.proceed();
        } catch (ServiceException e) {
            super.app.showSimpleAlert(LangStrings.getString(26), e.getMessage(), AlertType.ERROR);
        }

    }

    public final void onFinished() {
        try {
            this.proceed();
        } catch (ServiceException e) {
            super.app.showSimpleAlert(LangStrings.getString(26), e.getMessage(), AlertType.ERROR);
        }

    }
}
