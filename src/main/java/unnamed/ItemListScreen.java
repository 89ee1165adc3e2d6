package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;

/**
 * Pick list of the recipients already written to; ids holds the record id of each row.
 */
public final class ItemListScreen extends List implements StateListener {
    public int[] ids;

    public ItemListScreen() {
        super(LangStrings.getString(5000), Choice.MULTIPLE);
    }

    public final void onReply(BaseView state) {
    }

    /**
     * Each recipient takes five slots of the display list: name, record id, then three more.
     */
    public final void onStop() {
        String[] rows = Dispatcher.listRecipientsForDisplay();
        int count = rows.length / 5;
        this.ids = new int[count];
        for (int i = 0; i < count; ++i) {
            this.ids[i] = Integer.parseInt(rows[i * 5 + 1]);
            this.append(rows[i * 5], null);
        }
    }

    public final void onStart() {
        this.addCommand(ItemListScreen2.doneCommand);
        this.addCommand(ItemListScreen2.exitCommand);
    }

    public final void onProgress(int state) {
        this.deleteAll();
        this.onStop();
    }

    /**
     * The rows that are ticked.
     */
    public final int[] getSelectedRows() {
        boolean[] flags = new boolean[this.size()];
        int count = this.getSelectedFlags(flags);
        int[] rows = new int[count];
        for (int i = 0, j = 0; i < flags.length; ++i) {
            if (flags[i]) {
                rows[j++] = i;
            }
        }
        return rows;
    }
}
