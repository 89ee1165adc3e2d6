/*
 * Manages one ad image and hands it to the screens that register a callback. init creates the ad
 * client only when settings report both debug and paid, then fetches a first ad. The first refresh
 * starts a timer that runs RefreshTask2 every 180 seconds after an initial 180-second delay. Each
 * time an ad arrives, every registered callback receives its own new ImageItem, and a callback
 * that registers after an image exists gets one at once. stop cancels the timer and saves
 * exposures. showAd shows a confirmation, reports the click and exits the app.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

import ralbezo.Ralbezo;

public final class AdManager {
    public static Command adCommand =
        new Command(LangStrings.getString(301), Command.SCREEN, 20);
    /**
     * Holds callbacks keyed by Integer id, one callback per id; if an id registers again, the
     * first callback is kept.
     */
    private static Hashtable pendingItems = new Hashtable();
    private static Image adImage;
    private static Timer refreshTimer;
    private static AdClient adClient;
    private static MainScreen itemListener;

    public static void init(MIDlet midlet) {
        if (Settings.getInstance().isDebug() && Settings.getInstance().isPaid()) {
            try {
                int width = Utils.getScreenWidth();
                // Picks a size level from the screen width: 240 pixels gives 3, 320 gives 4, and
                // anything under 168 gives 1.
                int level = (width >= 300 ? 4 : (width >= 216 ? 3 : (width >= 168 ? 2 : 1)));
                adClient = new AdClient(38086, level, midlet);
                itemListener = new MainScreen();
                refresh();
            } catch (Exception ignore) {
            }
        }
    }

    public static void refresh() {
        if (adClient != null) {
            // Creates the timer only once, so later refresh calls just fetch another ad.
            if (refreshTimer == null) {
                refreshTimer = new Timer();
                refreshTimer.scheduleAtFixedRate(new RefreshTask2(), 180000, 180000);
            }

            AdContent item = adClient.nextAd();
            if (item != null) {
                // Only an entry keyed "image" replaces the stored image, but any non-null entry
                // re-sends the current image to all callbacks.
                if (item.getKey().equals("image")) {
                    adImage = (Image) item.getValue();
                }

                updateItems();
            }
        }
    }

    private static void updateItems() {
        if (adImage != null) {
            // Locks on the Hashtable itself, whose own methods synchronize on the same object, so
            // register and unregister cannot change it during the enumeration.
            synchronized (pendingItems) {
                Enumeration elements = pendingItems.elements();
                while (elements.hasMoreElements()) {
                    // Builds a new item for each callback, because an lcdui Item can belong to
                    // only one screen at a time.
                    ImageItem img = createItem();
                    ((ImageCallback) elements.nextElement()).onImageReady(img);
                }

            }
        }
    }

    public static void register(ImageCallback callback, int id) {
        if (callback != null) {
            Integer key = new Integer(id);
            // A repeated id is not stored again, but its callback still receives an item below
            // whenever an image exists.
            if (pendingItems != null && !pendingItems.containsKey(key)) {
                pendingItems.put(key, callback);
            }

            if (adImage != null) {
                callback.onImageReady(createItem());
            }

        }
    }

    private static ImageItem createItem() {
        ImageItem item;

        try {
            // If the constructor that takes an appearance mode fails, the item is built again
            // without the button appearance.
            item = new ImageItem("", adImage, Item.LAYOUT_DEFAULT, "", Item.BUTTON);
        } catch (Exception e) {
            item = new ImageItem("", adImage, Item.LAYOUT_DEFAULT, "");
        }

        // Gives each item its own new MainScreen as its command listener; showAd instead uses the
        // single listener created in init.
        item.setDefaultCommand(adCommand);
        item.setItemCommandListener(new MainScreen());
        return item;
    }

    public static void unregister(int id) {
        Integer key = new Integer(id);
        if (pendingItems != null && pendingItems.containsKey(key)) {
            pendingItems.remove(key);
        }

    }

    /**
     * Does nothing unless init created a client.
     */
    public static void stop() {
        if (adClient != null) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }

            if (adClient != null) {
                try {
                    adClient.saveExposures();
                } catch (javax.microedition.rms.RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static void showAd() {
        if (adClient != null) {
            Ralbezo.getInstance().showConfirm(LangStrings.getString(1),
                LangStrings.getString(302),
                itemListener,
                itemListener,
                true);
            // Reports the click and exits the app right after the confirmation is requested.
            adClient.handleClick();
            Ralbezo.exit();
        }
    }
}
