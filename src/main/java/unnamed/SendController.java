package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import ralbezo.Ralbezo;

/**
 * Controller of the credit pages in MessageForm: index 0 shows the credits per account, 1 the
 * messages sent per account, 2 and 3 ask to reset the partial or all counters, 9 shows the plan of
 * the account at Ralbezo.pendingIndex; 4 to 12 are the recharge pages, whose options come from
 * the stored purchase options in template.
 */
public final class SendController extends BaseScreen implements CommandListener {
    public static final Command cmdForward = new Command(LangStrings.getString(1157), Command.SCREEN, 1);
    public static final Command cmdResendForm = new Command(LangStrings.getString(1162), Command.SCREEN, 2);
    public static final Command cmdReply = new Command(LangStrings.getString(1154), Command.SCREEN, 1);
    public static final Command cmdCancel = new Command(LangStrings.getString(1163), Command.SCREEN, 2);
    public static final Command cmdEditing = new Command(LangStrings.getString(2037), Command.SCREEN, 3);
    public static final Command cmdInfo = new Command(LangStrings.getString(299), Command.SCREEN, 4);
    public static final Command cmdResend = new Command(LangStrings.getString(19), Command.BACK, 5);
    public static final Command cmdDone = new Command(LangStrings.getString(23), Command.OK, 1);
    public static final Command cmdEdit = new Command(LangStrings.getString(24), Command.CANCEL, 2);
    public static final Command cmdContacts = new Command(LangStrings.getString(23), Command.OK, 1);
    public static final Command cmdEnable = new Command(LangStrings.getString(24), Command.CANCEL, 2);
    public static final Command cmdSaveForm = new Command(LangStrings.getString(280), Command.OK, 1);
    public static final Command cmdResending = new Command(LangStrings.getString(225), Command.SCREEN, 1);
    public static final Command cmdStatus = new Command(LangStrings.getString(2039), Command.SCREEN, 1);
    public static final Command cmdSubmit = new Command(LangStrings.getString(6006), Command.OK, 1);
    public static final Command cmdOpenList = new Command(LangStrings.getString(285), Command.SCREEN, 3);
    public static WordListRecord template;

    private DefaultModel model;

    public SendController(Ralbezo app, BaseView model) {
        super(app, model);
        this.model = (DefaultModel) model;
        if (SendController.template == null) {
            SendController.template = Dispatcher.getPurchaseOptions();
        }
        this.ticker = new MessageForm();
        this.model.attach(this.ticker);
    }

    public final void onResume() {
        this.app.setScreen((MessageForm) this.ticker, this, this);
    }

    public final Displayable getDisplayable() {
        return (MessageForm) this.ticker;
    }

    private void show(int page) {
        this.model.setIndex(page);
        this.reload();
    }

    public final void commandAction(Command cmd, Displayable d) {
        int page = this.model.getIndex();
        if (cmd == cmdForward) {
            this.show(1);
        } else if (cmd == cmdReply) {
            this.show(0);
        } else if (cmd == cmdResendForm) {
            this.show(2);
        } else if (cmd == cmdCancel) {
            this.show(3);
        } else if (cmd == cmdEditing) {
            this.show(9);
        } else if (cmd == cmdDone || cmd == cmdContacts) {
            this.resetCounters(page == 3);
            this.show(0);
        } else if (cmd == cmdEdit || cmd == cmdEnable) {
            this.show(0);
        } else if (cmd == cmdStatus) {
            this.app.showEditor(this, Ralbezo.pendingIndex, 0, 1, null);
        } else if (cmd == cmdResending) {
            this.show(6);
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

    public final void onKey(int key, boolean pressed) {
    }

    public final void onResult(BaseView state, int code) {
        this.onResume();
    }
}
