package unnamed;

import javax.microedition.lcdui.List;

import ralbezo.Ralbezo;

/**
 * The kinds of account that can be added: one row per active service, in the order of
 * Dispatcher.listActiveServiceIds, which MenuScreen2 maps the selection through.
 */
public final class RecordList extends List implements StateListener {
    private DefaultModel model;

    public RecordList() {
        super(LangStrings.getString(277), List.IMPLICIT);
    }

    public final void setModel(BaseView state) {
        this.model = (DefaultModel) state;
    }

    public final void buildItems() {
        int[] ids = Dispatcher.listActiveServiceIds((byte) 1);
        if (ids != null) {
            for (int i = 0; i < ids.length; ++i) {
                this.append(Dispatcher.getService(ids[i]).text, null);
            }
        }
    }

    public final void addCommands() {
        this.addCommand(MenuScreen2.openCommand);
        this.addCommand(MenuScreen2.backCommand);
        this.addCommand(Ralbezo.exitCommand);
    }

    public final void refresh(int state) {
        this.deleteAll();
        this.buildItems();
    }
}
