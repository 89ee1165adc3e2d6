/*
 * LCDUI form that rebuilds itself from a SyncHandler model. refresh clears every item and the
 * three download commands, then buildItems and addCommands refill them from the model's index.
 * Index 3 shows a retry-count message with accept and reject commands. Index 1 shows a fixed
 * message, and every index other than 3 gets only the back command. setModel must run before
 * refresh, because both builders read the model.
 */
package unnamed;

import javax.microedition.lcdui.Form;

public final class StatusForm extends Form implements StateListener {

    private SyncHandler model;

    public StatusForm() {
        super("");
    }

    public final void buildItems() {
        switch (this.model.getIndex()) {
            case 1:
                this.setTitle(LangStrings.getString(7007));
                this.append(LangStrings.getString(7009));
                break;
            case 3:
                this.setTitle(LangStrings.getString(7007));
                this.append(
                        Utils.replace(
                                LangStrings.getString(7015),
                                "%MSG%", "" + this.model.retryCount, true));
        }

    }

    public final void addCommands() {
        switch (this.model.getIndex()) {
            case 3:
                this.addCommand(DownloadAlertScreen.acceptCommand);
                this.addCommand(DownloadAlertScreen.rejectCommand);
                break;
            default:
                this.addCommand(DownloadAlertScreen.backCommand);
        }

    }

    public final void setModel(BaseView sync) {
        this.model = (SyncHandler) sync;
    }

    /**
     * The state argument is not read; the model's index alone decides the content.
     */
    public final void refresh(int state) {
        this.deleteAll();
        this.removeCommand(DownloadAlertScreen.backCommand);
        this.removeCommand(DownloadAlertScreen.acceptCommand);
        this.removeCommand(DownloadAlertScreen.rejectCommand);
        this.buildItems();
        this.addCommands();
    }

}
