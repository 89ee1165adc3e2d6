package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import ralbezo.Ralbezo;

/**
 * Controller of the credit pages in MessageForm: index 0 shows the credits per account, 1 the
 * messages sent per account, 2 and 3 ask to reset the partial or all counters, 9 shows the plan of
 * the account at Ralbezo.pendingIndex; 4 to 12 are the recharge pages, whose options come from
 * the stored purchase options in template: 5 leads to the data page 6, the card page 11 and the
 * voucher page 12, whose filled fields go to the service; its reply shows over the page, or over
 * page 4 once status 110 says the purchase is done.
 */
public final class SendController extends BaseScreen implements CommandListener, StatusListener {
    public static final Command cmdMessageCounts = new Command(LangStrings.getString(1157), Command.SCREEN, 1);
    public static final Command cmdResetPartial = new Command(LangStrings.getString(1161), Command.SCREEN, 2);
    public static final Command cmdCredits = new Command(LangStrings.getString(1154), Command.SCREEN, 1);
    public static final Command cmdResetAll = new Command(LangStrings.getString(1161), Command.SCREEN, 2);
    public static final Command cmdPlan = new Command(LangStrings.getString(2037), Command.SCREEN, 3);
    public static final Command cmdInfo = new Command(LangStrings.getString(299), Command.SCREEN, 4);
    public static final Command cmdBack = new Command(LangStrings.getString(19), Command.BACK, 5);
    public static final Command cmdConfirmPartial = new Command(LangStrings.getString(23), Command.OK, 1);
    public static final Command cmdDeclinePartial = new Command(LangStrings.getString(24), Command.CANCEL, 2);
    public static final Command cmdConfirmAll = new Command(LangStrings.getString(23), Command.OK, 1);
    public static final Command cmdDeclineAll = new Command(LangStrings.getString(24), Command.CANCEL, 2);
    public static final Command cmdSaveForm = new Command(LangStrings.getString(280), Command.OK, 1);
    public static final Command cmdContinue = new Command(LangStrings.getString(225), Command.SCREEN, 1);
    public static final Command cmdStatus = new Command(LangStrings.getString(2039), Command.SCREEN, 1);
    public static final Command cmdSubmit = new Command(LangStrings.getString(6006), Command.OK, 1);
    public static final Command cmdOpenList = new Command(LangStrings.getString(285), Command.SCREEN, 3);
    public static WordListRecord template;

    private DefaultModel model;
    private int counter = -1;
    private String amount;

    public SendController(Ralbezo app, BaseView model) {
        super(app, model);
        this.model = (DefaultModel) model;
        if (SendController.template == null) {
            SendController.template = Dispatcher.getPurchaseOptions();
        }
        this.view = new MessageForm();
        this.model.attach(this.view);
    }

    public final void onResume() {
        this.app.setScreen((MessageForm) this.view, this, this);
    }

    public final Displayable getDisplayable() {
        return (MessageForm) this.view;
    }

    private void show(int page) {
        this.model.setIndex(page);
        this.reload();
        if (page == 5) {
            ((MessageForm) this.view).addCommand(cmdOpenList);
            ((MessageForm) this.view).addCommand(cmdInfo);
        }
    }

    public final void commandAction(Command cmd, Displayable d) {
        int page = this.model.getIndex();
        MessageForm form = (MessageForm) this.view;
        if (cmd == cmdMessageCounts) {
            this.show(1);
        } else if (cmd == cmdCredits) {
            this.show(0);
        } else if (cmd == cmdResetPartial) {
            this.show(2);
        } else if (cmd == cmdResetAll) {
            this.show(3);
        } else if (cmd == cmdPlan) {
            this.show(9);
        } else if (cmd == cmdConfirmPartial || cmd == cmdConfirmAll) {
            this.resetCounters(page == 3);
            this.show(0);
        } else if (cmd == cmdDeclinePartial || cmd == cmdDeclineAll) {
            this.show(0);
        } else if (cmd == cmdStatus) {
            if (Ralbezo.pendingIndex != -1) {
                this.app.showEditor(this, Ralbezo.pendingIndex, 0, 1, null);
            }
        } else if (cmd == cmdContinue && page == 12) {
            this.purchase(RequestFactory.newSimpleRequest(form.tokenField.getString()), null);
        } else if (cmd == cmdContinue) {
            this.show(6);
        } else if (cmd == cmdInfo) {
            this.show(page == 5 ? 12 : 5);
        } else if (cmd == cmdOpenList) {
            this.show(11);
        } else if (cmd == cmdSaveForm) {
            this.purchase(RequestFactory.newMessageRequest(form.recipientField.getString(), form.senderField.getString(),
                    form.pinField.getString(), form.nameField.getString()), null);
        } else if (cmd == cmdSubmit) {
            int choice = form.optionsChoice.getSelectedIndex();
            int card = form.secondaryChoice.getSelectedIndex();
            this.purchase(RequestFactory.newFullRequest(String.valueOf(template.ids[choice]), String.valueOf(template.altCodes[card]),
                    form.tagField.getString(), form.dayField.getString(), form.numberField.getString(), form.addressField.getString(),
                    form.cityField.getString(), form.postalField.getString(), template.version), template.texts[choice]);
        } else if (this.parent != null) {
            this.parent.onResume();
            this.destroy();
        } else {
            this.app.returnToMain();
        }
    }

    /**
     * Sets the messages sent back to 0 for every active account, and also the credits when all
     * counters are reset.
     */
    private void resetCounters(boolean all) {
        int[] ids = this.app.filterItemIds(1, true);
        for (int i = 0; i < ids.length; ++i) {
            SmsMessage account = Dispatcher.getDelivery(ids[i]);
            account.count = 0;
            if (all) {
                account.credits = 0;
            }
            Dispatcher.updateDelivery(account, false);
        }
        Ralbezo.getInstance().loadItemTables();
    }

    /**
     * Sends the purchase once every field of the page is filled, where either of the two card
     * fields will do; the amount chosen goes into the reply's text.
     */
    private void purchase(Request request, String amount) {
        MessageForm form = (MessageForm) this.view;
        for (int i = 0; i < form.size(); ++i) {
            boolean card = (form.get(i) == form.recipientField || form.get(i) == form.senderField)
                    && !(Utils.isBlank(form.recipientField.getString()) && Utils.isBlank(form.senderField.getString()));
            if (form.get(i) instanceof TextField && !card && Utils.isBlank(((TextField) form.get(i)).getString())) {
                this.app.showAlertFor(LangStrings.getString(22), LangStrings.getString(this.model.getIndex() == 12 ? 3052 : 3061),
                        AlertType.WARNING, this);
                return;
            }
        }
        this.amount = amount;
        new SessionSender(this.app).start(request, this, false, false, false);
    }

    public final void showResult(ResponseParser response, String action) {
        if (response.getStatus() == 110) {
            // the alert puts the page back on screen once it is dismissed
            this.model.setIndex(4);
            this.view.refresh(-1);
        }
        this.app.showAlertFor(LangStrings.getString(22), response.messageFor(new String[] {this.amount}), AlertType.INFO, this);
    }

    public final void showText(String text) {
    }

    public final int getCount() {
        return this.counter;
    }

    public final void setCount(int count) {
        this.counter = count;
    }

    public final void refreshAt(int id, boolean refresh) {
    }

    public final void onResult(BaseView state, int code) {
        this.onResume();
    }
}
