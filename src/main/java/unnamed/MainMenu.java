package unnamed;

import javax.microedition.lcdui.List;

import ralbezo.Ralbezo;

/**
 * Menu view of OptionsScreen for the settings root (0) and its submenus (63-69). The rows follow
 * the order that ActionScreen reads back through getSelectedIndex.
 */
public final class MainMenu extends List implements StateListener {

    private OptionsScreen model;

    public MainMenu() {
        super("", List.IMPLICIT);
    }

    private void row(int id) {
        this.append(LangStrings.getString(id), null);
    }

    public final void buildItems() {
        switch (this.model.getIndex()) {
            case 0:
                this.setTitle(LangStrings.getString(1007));
                // The free account has the ads page first; the paid one starts with the profile.
                if (!Settings.getInstance().isPaid()) {
                    this.row(1027);
                }
                this.row(1008);
                this.row(1009);
                this.row(1010);
                this.row(1011);
                this.row(1015);
                this.row(1016);
                break;
            case 63:
                this.setTitle(LangStrings.getString(1009));
                this.row(1021);
                this.row(1022);
                this.row(1023);
                this.row(1024);
                this.row(1025);
                this.row(1026);
                this.row(211);
                break;
            case 64:
                this.setTitle(LangStrings.getString(1010));
                this.row(1028);
                this.row(1029);
                this.row(1036);
                break;
            case 65:
                this.setTitle(LangStrings.getString(1015));
                this.row(1205);
                this.row(Settings.getInstance().isPremium() ? 1042 : 1040);
                this.row(1044);
                this.row(1045);
                this.row(1046);
                // Storage repair is offered only with the advanced menu on.
                if (Settings.getInstance().isPremium()) {
                    this.row(1047);
                }
                break;
            case 66:
                this.setTitle(LangStrings.getString(1009));
                this.row(1008);
                this.row(1050);
                this.row(1051);
                this.row(1052);
                this.row(1053);
                this.row(260);
                break;
            case 68:
                this.setTitle(LangStrings.getString(1011));
                this.row(1054);
                this.row(1005);
                this.row(1006);
                break;
            case 69:
                this.setTitle(LangStrings.getString(1016));
                this.row(1046);
                this.row(1014);
                this.row(1012);
                this.row(1013);
                this.row(1020);
                break;
        }
    }

    public final void addCommands() {
        this.addCommand(ActionScreen.okCommand);
        this.addCommand(ActionScreen.backCommand);
        this.addCommand(Ralbezo.exitCommand);
    }

    public final void setModel(BaseView source) {
        this.model = (OptionsScreen) source;
    }

    /**
     * Rebuilds the rows, for example after the advanced menu is switched on or off.
     */
    public final void refresh(int arg) {
        this.deleteAll();
        this.removeCommand(ActionScreen.okCommand);
        this.removeCommand(ActionScreen.backCommand);
        this.removeCommand(Ralbezo.exitCommand);
        this.buildItems();
        this.addCommands();
    }
}
