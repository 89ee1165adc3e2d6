package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import org.junit.Test;

/**
 * Ads: with the paid profile (the connection setup's own path) and the debug flag (a status reply) on, the main screen
 * starts AdManager, which fetches an image ad from the ad network (served from the stand-in's files folder:
 * connect.php, fetchads.php, showpng.php); the ad shows in a message's detail screen, is refreshed by the app's
 * timer tasks (run here as they fire), its exposures are sent (addexposures.php) and a click opens it.
 */
public class AdsTest {

    @Test
    public void adIsFetchedShownRefreshedAndClicked() throws Exception {
        // the ad network's first reply names a campaign that is no number: the code rejects it, and no ad shows
        java.nio.file.Path fetch = new java.io.File("src/test/resources/files/fetchads.php").toPath();
        byte[] good = java.nio.file.Files.readAllBytes(fetch);
        javax.microedition.lcdui.List menu;
        try {
            java.nio.file.Files.write(fetch, ",x,img,".getBytes());
            menu = openMainScreen(true);
            for (int i = 0; i < 100 && Phone.field("unnamed.AdManager", "refreshTimer") == null; ++i) {
                Thread.sleep(100);
            }
        } finally {
            java.nio.file.Files.write(fetch, good);
        }
        select(menu, 3);
        select((javax.microedition.lcdui.List) Phone.waitFor(Phone.type("unnamed.ScrollableList"), 5000), 0);
        Form detail = (Form) Phone.waitFor(Phone.type("unnamed.MessageForm2"), 5000);
        assertEquals(null, adItem(detail));

        // the refresh timers' tasks, run as they fire: the ads are fetched again and the image shows in the screen
        Object client = Phone.field("unnamed.AdManager", "adClient");
        Phone.call(Phone.field(client, "refreshTask"), "run", new Object[0]);
        java.lang.reflect.Constructor refresh = Phone.type("unnamed.RefreshTask2").getDeclaredConstructor();
        refresh.setAccessible(true);
        Phone.call(refresh.newInstance(), "run", new Object[0]);
        for (int i = 0; i < 100 && adItem(detail) == null; ++i) {
            Thread.sleep(50);
        }
        ImageItem ad = adItem(detail);
        assertTrue(ad != null && ad.getImage() != null);
        // the exposure task sends the exposure counted, then the timer shows the ad once more
        java.nio.file.Path report = new java.io.File("src/test/resources/files/addexposures.php").toPath();
        java.nio.file.Files.write(report, new byte[0]);
        try {
            Phone.call(Phone.field(client, "exposureTask"), "run", new Object[0]);
        } finally {
            java.nio.file.Files.delete(report);
        }
        assertEquals("[/connect.php, /fetchads.php, /fetchads.php, /showpng.php, /addexposures.php]", adPaths().toString());
        assertTrue(((java.util.Hashtable) Phone.field(client, "exposureMap")).isEmpty());
        Phone.call(refresh.newInstance(), "run", new Object[0]);
        // a report that fails (no such page here) keeps the exposure for the next one
        Phone.call(Phone.field(client, "exposureTask"), "run", new Object[0]);
        assertTrue(!((java.util.Hashtable) Phone.field(client, "exposureMap")).isEmpty());
        // a rich ad whose row is longer than the first row, a text ad with a percent sign, then a malformed reply
        try {
            java.nio.file.Files.write(fetch, ("cntr=1;cid=26;text=50%25+off;\ncntr=2;cid=27;text=Hi;mtype=landing;mlabel=;"
                    + "mtit=;mmedi=;mlink=;mtxt=;mcall=;msmsto=;mextra1=;").getBytes());
            Phone.call(Phone.field(client, "refreshTask"), "run", new Object[0]);
            Phone.call(refresh.newInstance(), "run", new Object[0]);
            assertEquals("landing", Phone.field(client, "adKind"));
            Phone.call(refresh.newInstance(), "run", new Object[0]);
            assertEquals("50% off", Phone.call(Phone.field(client, "currentAd"), "getValue", new Object[0]));
            java.nio.file.Files.write(fetch, "cid=28;x".getBytes());
            Phone.call(Phone.field(client, "refreshTask"), "run", new Object[0]);
            Phone.call(refresh.newInstance(), "run", new Object[0]);
        } finally {
            java.nio.file.Files.write(fetch, good);
        }
        Phone.call(Phone.field(client, "refreshTask"), "run", new Object[0]);
        Phone.call(refresh.newInstance(), "run", new Object[0]);

        // the click opens the ad's click URL through the platform, and the app exits, storing its exposures
        click(adItem(detail));
        assertTrue(((String) Phone.field(client, "clickTarget")).startsWith("http://click.buzzcity.net/click.php?partnerid=38086&cid=25&"));
        boolean stored = false;
        for (int i = 0; i < 100 && !stored; ++i) {
            Thread.sleep(50);
            String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
            stored = stores != null && java.util.Arrays.asList(stores).contains("38086exposure");
        }
        assertTrue(stored);
    }

    private static List adPaths() {
        List paths = new ArrayList();
        for (Object r : Phone.server.requests()) {
            stubs.ServiceStandIn.Recorded rec = (stubs.ServiceStandIn.Recorded) r;
            if (!rec.path.equals("/b.php")) {
                paths.add(rec.path);
            }
        }
        return paths;
    }

    /**
     * Starts the MIDlet and opens its main screen with the paid profile, which the connection setup turns on when
     * its first question is answered Yes, and, when asked, the debug flag that a status reply turns on (both allow
     * ads); also stores one sent message. The log-in between setup and main screen is stepped over: the app matches
     * its reply by action names that stay blank here.
     */
    static javax.microedition.lcdui.List openMainScreen(boolean debug) throws Exception {
        Phone.start(new String[0]);
        Phone.server.enqueue("r=21");
        Phone.fire(Phone.waitFor(Phone.type("unnamed.MainForm"), 20000), 210);
        Phone.fire(Phone.waitFor(Alert.class, 5000), 23);
        Phone.waitFor(Phone.type("unnamed.MenuList"), 20000);
        if (debug) {
            Phone.server.enqueue("r=20&u=1");
            Phone.server.enqueue("r=20&u=1");
            Phone.call("ralbezo.Ralbezo", "showEventScreen", new Object[]{null, new Integer(3), null});
            Object settings = Phone.call("unnamed.Settings", "getInstance", new Object[0]);
            for (int i = 0; i < 100 && !Boolean.TRUE.equals(Phone.field(settings, "debug")); ++i) {
                Thread.sleep(100);
            }
        }
        // one sent message, whose detail screen carries the ad item
        Object sent = Phone.type("unnamed.ListRecord").getConstructor(long.class, String.class, String.class, int.class,
                boolean.class, boolean.class).newInstance(1L, "3331234567", "Hello", 0, false, true);
        Phone.call("unnamed.Dispatcher", "saveRecord", new Object[]{sent});

        Object app = Phone.call("ralbezo.Ralbezo", "getInstance", new Object[0]);
        Phone.call(app, "showMainScreen", new Object[]{Boolean.FALSE});
        return (javax.microedition.lcdui.List) Phone.waitFor(Phone.type("unnamed.MainMenu2"), 8000);
    }

    /** Selects a row once the list shows it. */
    static void select(javax.microedition.lcdui.List list, int row) throws Exception {
        for (int i = 0; i < 100 && list.size() <= row; ++i) {
            Thread.sleep(50);
        }
        Phone.select(list, row);
    }

    /** The ad item of a screen (the item whose default command is the ad's), or null. */
    private static ImageItem adItem(Form form) throws Exception {
        for (int i = 0; i < form.size(); ++i) {
            if (form.get(i) instanceof ImageItem && Phone.text(301).equals(defaultCommand(form.get(i)).getLabel())) {
                return (ImageItem) form.get(i);
            }
        }
        return null;
    }

    private static Command defaultCommand(Item item) throws Exception {
        java.lang.reflect.Field f = Item.class.getDeclaredField("defaultCommand");
        f.setAccessible(true);
        return (Command) f.get(item);
    }

    /** Fires the item's default command, as the select key does on it. */
    private static void click(final Item item) throws Exception {
        final Command c = defaultCommand(item);
        java.lang.reflect.Field f = Item.class.getDeclaredField("commandListener");
        f.setAccessible(true);
        final ItemCommandListener l = (ItemCommandListener) f.get(item);
        Phone.display().callSerially(new Runnable() {
            public void run() {
                l.commandAction(c, item);
            }
        });
    }
}
