/*
 * A list screen that shows the records of one message store and loads them on a background thread.
 * The data source's index picks the store: 0 sent messages, 2 delivery reports, 3 received
 * messages. populate clears the list, shows the data source's title in a ticker when the store is
 * empty, remembers which record to select, and schedules run on BaseView.scheduler; run fetches
 * record keys and records from Dispatcher and appends one label per record. The flags ready and
 * loading coordinate the two sides, and setModel must be called before anything that reads
 * dataSource.
 */
package unnamed;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

public final class ScrollableList
extends List
implements StateListener,
Runnable {
    /**
     * Record keys in list order, so list position i shows the record keyed itemIds[i] for as long
     * as the load is not stopped.
     */
    private long[] itemIds;
    /**
     * Key of the record to select once loading ends; populate stores its int argument here.
     */
    private long selectedId;
    private ChannelScreen dataSource;
    /**
     * True while run is appending; clearing it ends the append loop at the next record.
     */
    private boolean loading = false;
    /**
     * False from the moment a load is scheduled until run has finished.
     */
    private boolean ready = true;

    public ScrollableList(String title) {
        super(title, List.IMPLICIT);
    }

    public final void buildItems() {
        // Selecting key 0 means that, unless a record has key 0, the first item ends up selected.
        this.populate(0);
    }

    public final void addCommands() {
        this.addCommand(ListController.closeCmd);
        // Open and the delete commands appear only when the store has records; close is always
        // added.
        if (!this.isStoreEmpty()) {
            this.addCommand(ListController.openCmd);
            this.addCommand(ListController.deleteCmd);
            this.addCommand(ListController.deleteAllCmd);
            // Only the received-messages store (index 3) gets the edit command.
            switch (this.dataSource.getIndex()) {
                case 3: {
                    this.addCommand(ListController.editCmd);
                    break;
                }
            }
        }
        // The received-messages screen also gets the main-menu command, even when its store is
        // empty.
        if (this.dataSource.getIndex() == 3) {
            this.addCommand(ListController.mainMenuCmd);
        }
    }

    public final void refresh(int n) {
        this.removeCommand(ListController.openCmd);
        this.removeCommand(ListController.deleteCmd);
        this.removeCommand(ListController.closeCmd);
        this.removeCommand(ListController.editCmd);
        this.removeCommand(ListController.deleteAllCmd);
        this.removeCommand(ListController.mainMenuCmd);
        // Commands are removed first so that addCommands can add them again without duplicates.
        this.populate(n);
        this.addCommands();
    }

    /**
     * Clears loading to stop a running load, then polls every 250 ms until run sets ready again;
     * ready is cleared when a load is scheduled, so a load not yet started is waited for too.
     * It returns whether the store is empty.
     */
    private boolean populate(int n) {
        // Clearing loading first makes a running load stop early, so the wait below is short.
        this.loading = false;
        // wait until a running load has finished
        while (!this.ready) {
            synchronized (this) {
                try {
                    // The loop relies on the timeout: it wakes every 250 ms and checks ready
                    // again.
                    this.wait(250L);
                }
                catch (InterruptedException e) {
                    // empty catch block
                }
            }
        }
        this.deleteAll();
        boolean empty;
        if (!(empty = this.isStoreEmpty())) {
            this.setTicker(null);
        } else {
            // The ticker shows the title only while the store is empty; run removes it once
            // records have loaded.
            this.setTicker(new Ticker(this.dataSource.getTitle()));
        }
        this.selectedId = n;
        // Cleared here and not in run, so a second populate before run starts still waits for this
        // load.
        this.ready = false;
        BaseView.scheduler.startThread(this);
        // buildItems and refresh both ignore this value.
        return empty;
    }

    public final void cancelLoad() {
        // Records already appended stay in the list.
        this.loading = false;
    }

    /**
     * True when the mode's store is empty. Unknown modes count as empty.
     */
    private boolean isStoreEmpty() {
        boolean empty = true;
        switch (this.dataSource.getIndex()) {
            case 0: {
                empty = Dispatcher.isSentMessagesEmpty();
                break;
            }
            case 3: {
                empty = Dispatcher.isReceivedMessagesEmpty();
                break;
            }
            case 2: {
                empty = Dispatcher.isDeliveryReportsEmpty();
                break;
            }
        }
        return empty;
    }

    public final void run() {
        RecordBase[] records;
        int count;
        try {
            this.ready = false;
            this.loading = true;
            // createState is called once for the keys and again for loading the records.
            this.itemIds = Dispatcher.listRecordKeys(this.dataSource.createState());
            if ((count = this.itemIds.length) > 0) {
                int selected = 0;
                records = Dispatcher.loadRecords(this.itemIds, this.dataSource.createState());
                for (int i = 0; i < count; ++i) {
                    RecordBase record = records[i];
                    String label = record.getLabel(i);
                    // Checked after the label is built and before it is appended, so a stop leaves
                    // a partly filled list.
                    if (!this.loading) break;
                    this.append(label, record.getIcon());
                    // With keys {5, 9, 12} and selectedId 9, selected becomes 1; with no match it
                    // stays 0.
                    if (this.itemIds[i] != this.selectedId) continue;
                    selected = i;
                }
                // A load stopped before the first append leaves the list empty, and then nothing
                // is selected.
                if (this.size() > 0) this.setSelectedIndex(selected, true);
                this.setTicker(null);
            }
        }
        catch (ServiceException e) {
            // The finally block resets the same flags, so the screen is ready again after a failed
            // load.
            this.ready = true;
            this.loading = false;
            return;
        }
        finally {
            this.ready = true;
            this.loading = false;
        }
    }

    public final void setModel(BaseView baseView) {
        // The view must be a ChannelScreen, or the cast throws.
        this.dataSource = (ChannelScreen)baseView;
    }
}
