package unnamed;

import javax.microedition.lcdui.List;

import ralbezo.Ralbezo;

/**
 * The main screen's list: one row per job that MainMenuScreen opens. The paid menu adds the credit
 * row before the settings row, the account menu (panel 63) and the address book come last; the inbox row carries the count of unread messages.
 */
public final class MainMenu2 extends List implements StateListener {
    private static final int[] FREE_ROWS = {3, 10, 5, 8, 9, 12, 1007, 1009, 5000};
    private static final int[] PAID_ROWS = {3, 10, 5, 8, 9, 12, 1053, 1007, 1009, 5000};

    private boolean paid;

    public MainMenu2(boolean paid) {
        super(LangStrings.getString(1), List.IMPLICIT);
        this.paid = paid;
    }

    public final boolean isPaid() {
        return this.paid;
    }

    /**
     * The model is the LoginGuard, whose static flag tells when the received messages changed.
     */
    public final void setModel(BaseView model) {
    }

    public final void buildItems() {
        int[] rows = this.paid ? PAID_ROWS : FREE_ROWS;
        for (int i = 0; i < rows.length; i++) {
            String label = LangStrings.getString(rows[i]);
            if (rows[i] == 5) {
                int unread = Dispatcher.countUnreadMessages();
                if (unread > 0) {
                    label = new StringBuffer().append(label).append(" (").append(unread).append(")").toString();
                }
            }
            this.append(label, null);
        }
    }

    public final void addCommands() {
        this.addCommand(Ralbezo.exitCommand);
    }

    /**
     * 1 shows the paid menu, 0 the free one, any other value rebuilds the menu shown.
     */
    public final void refresh(int arg) {
        if (arg == 0 || arg == 1) {
            this.paid = arg == 1;
        }
        int selected = this.getSelectedIndex();
        this.deleteAll();
        this.buildItems();
        if (selected >= 0 && selected < this.size()) {
            this.setSelectedIndex(selected, true);
        }
    }

    /**
     * Rebuilds the rows when the received messages changed since the last build, then selects the
     * given row again.
     */
    public final void selectItem(int index) throws ServiceException {
        if (LoginGuard.isEnabled()) {
            LoginGuard.setEnabled(false);
            this.refresh(-1);
        }
        if (index >= 0 && index < this.size()) {
            this.setSelectedIndex(index, true);
        }
    }
}
