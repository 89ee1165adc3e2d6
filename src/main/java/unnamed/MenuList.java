package unnamed;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

import ralbezo.Ralbezo;

/**
 * List view shared by three models: the login or sign-up choice of OptionsScreen (page 3), the
 * services of an ImageScreen (modes 0 and 1, several can be picked) and the Bluetooth devices or
 * recipients of a DownloadController (modes 3 and 4).
 */
public final class MenuList extends List implements StateListener {

    private BaseView model;

    public MenuList(String title, int listType) {
        super(title, listType);
    }

    public final void buildItems() {
        if (this.model instanceof OptionsScreen) {
            // Row 0 opens the sign-up page, any other row the login page.
            this.append(LangStrings.getString(1140), null);
            this.append(LangStrings.getString(1141), null);
        } else if (this.model instanceof ImageScreen) {
            SmsMessage[] items = ((ImageScreen) this.model).getItems();
            for (int i = 0; i < items.length; ++i) {
                this.append(items[i].name, null);
                this.setSelectedIndex(i, items[i].enabled);
            }
        } else if (this.model instanceof DownloadController) {
            DownloadController controller = (DownloadController) this.model;
            if (controller.getIndex() == 4 && controller.recipients != null) {
                for (int i = 0; i < controller.recipients.length; ++i) {
                    this.append(controller.recipients[i], null);
                }
            }
        }
    }

    public final void addCommands() {
        if (this.model instanceof OptionsScreen) {
            this.addCommand(Ralbezo.exitCommand);
        } else if (this.model instanceof ImageScreen) {
            this.addCommand(SelectionScreen.selectCommand);
            if (this.model.getIndex() == 0) {
                this.addCommand(SelectionScreen.backCommand);
            } else {
                this.addCommand(SelectionScreen.closeCommand);
            }
        } else if (this.model instanceof DownloadController) {
            if (this.model.getIndex() == 4) {
                this.addCommand(ScreenController2.submitAltCommand);
            } else if (this.size() > 0) {
                this.addCommand(ScreenController2.selectCommand);
            }
            this.addCommand(Ralbezo.closeCommand);
        }
    }

    public final void setModel(BaseView source) {
        this.model = source;
    }

    public final void refresh(int arg) {
        this.deleteAll();
        this.clearCommands();
        this.buildItems();
        this.addCommands();
    }

    public final void clearCommands() {
        this.removeCommand(Ralbezo.exitCommand);
        this.removeCommand(Ralbezo.closeCommand);
        this.removeCommand(SelectionScreen.selectCommand);
        this.removeCommand(SelectionScreen.backCommand);
        this.removeCommand(SelectionScreen.closeCommand);
        this.removeCommand(ScreenController2.selectCommand);
        this.removeCommand(ScreenController2.submitAltCommand);
    }

    /**
     * After the device inquiry: one row per device found, then the names are read one by one
     * (each reply replaces its row) under a ticker that is removed after the last name.
     */
    public final void showDevices() {
        DownloadController controller = (DownloadController) this.model;
        this.deleteAll();
        int count = controller.getDeviceCount();
        for (int i = 0; i < count; ++i) {
            this.append("<" + LangStrings.getString(7033) + ">", null);
        }
        this.addCommands();
        if (count > 0) {
            this.setTicker(new Ticker(LangStrings.getString(10011)));
            controller.readDeviceName(0);
        }
    }
}
