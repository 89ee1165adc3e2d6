package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import ralbezo.Ralbezo;

/**
 * Listener of the ad item: its command opens the ad. As a screen it stands for the main screen,
 * which the ad confirm returns to.
 */
public final class MainScreen extends BaseScreen implements ItemCommandListener {

    public MainScreen() {
        super(Ralbezo.getInstance(), null);
    }

    public final void commandAction(Command command, Item item) {
        if (command == AdManager.adCommand) {
            AdManager.showAd();
        }
    }

    public final void onResume() {
        this.app.returnToMain();
    }

    public final void refreshAt(int id, boolean refresh) {
    }

    public final void onResult(BaseView state, int result) {
    }

    public final Displayable getDisplayable() {
        return this.app.getMainScreen().getDisplayable();
    }
}
