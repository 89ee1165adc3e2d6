package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The start, the main menu, the settings pages, the help pages and the exit, in the order a user
 * meets them. The record stores are files under a temporary user.home, so after an exit a new
 * start (a fresh class loader for the MIDlet) reads back what the last run stored.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    private static String settingsLabel;

    @BeforeClass
    public static void firstStart() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Phone.server = stubs.ServiceStandIn.start(0, 0, new File("src/test/resources/files"), null);
        Phone.server.setWaitMillis(3000);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(Phone.server.tcpPort()));
        launch();
    }

    /** Starts ralbezo.Ralbezo as Phone.start does, but with its record stores in files. */
    private static void launch() throws Exception {
        File jad = File.createTempFile("app", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Ralbezo\nMIDlet-Version: 1.0\nMIDlet-Vendor: Ralbezo\nMIDlet-1: Ralbezo,,ralbezo.Ralbezo\n");
        out.close();
        Headless.main(new String[]{"--rms", "file", "ralbezo.Ralbezo", "--propertiesjad", jad.getAbsolutePath()});
    }

    /** A LangStrings text (a method handle: many reflective calls into the MIDlet's loader fail). */
    private static String text(int id) throws Throwable {
        return (String) MethodHandles.lookup().unreflect(Phone.type("unnamed.LangStrings").getMethod("getString", int.class)).invoke(id);
    }

    private static Object settings(String getter) throws Exception {
        return Phone.call(Phone.call("unnamed.Settings", "getInstance", new Object[0]), getter, new Object[0]);
    }

    private static int count(String store) throws Exception {
        return ((Integer) Phone.call("unnamed.Dispatcher", "countStore", new Object[]{Phone.field("unnamed.Dispatcher", store)})).intValue();
    }

    /** Waits for the screen with this title. */
    private static Displayable screen(String title) throws Exception {
        return screen(title, Displayable.class);
    }

    private static Displayable screen(String title, Class type) throws Exception {
        for (int i = 0; i < 100; ++i) {
            Displayable d = Phone.display().getCurrent();
            if (type.isInstance(d) && title.equals(d.getTitle())) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen \"" + title + "\", the screen is \"" + Phone.display().getCurrent().getTitle() + "\"");
    }

    /** Fires the command with this label on the screen in front. */
    private static void press(String label) throws Exception {
        Phone.fire(Phone.display().getCurrent(), label);
    }

    /** Picks a row of the list with this title. */
    private static void pick(String title, int row) throws Exception {
        Phone.select((List) screen(title, List.class), row);
    }

    /** Picks a choice on the settings page in front and saves it. */
    private static void choose(String page, int choice, String save) throws Exception {
        ((ChoiceGroup) ((Form) screen(page, Form.class)).get(0)).setSelectedIndex(choice, true);
        press(save);
    }

    /** Checks the text of the alert in front and closes it. */
    private static void dismiss(String text) throws Exception {
        Alert alert = (Alert) Phone.waitFor(Alert.class, 5000);
        assertEquals(text, alert.getString());
        Phone.fire(alert, (Command) Phone.commands(alert).firstElement());
    }

    private static void waitForExit() throws Exception {
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("ralbezo.Ralbezo"); ++i) {
            Thread.sleep(50);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("ralbezo.Ralbezo"));
    }

    private static String rows(List list) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < list.size(); ++i) {
            all.append(list.getString(i)).append('|');
        }
        return all.toString();
    }

    @Test
    public void a_firstRunShowsTheWelcomePageAndSeedsTheData() throws Throwable {
        Form welcome = (Form) Phone.waitFor(Phone.type("unnamed.MainForm"), 5000);
        assertEquals(text(1055), welcome.getTitle());
        assertEquals(text(1056), ((StringItem) welcome.get(0)).getText());
        assertEquals(7, count("TM"));
        assertEquals(1, count("RM"));
        assertEquals(7, count("PT"));
        assertEquals(1, count("PU"));
        assertTrue(count("AC") > 0);
    }

    @Test
    public void b_exitAndASecondStartResumeWhereTheStoredStateSays() throws Throwable {
        // 105 is what a finished setup stores (the account jobs reach it through the service)
        Phone.call(Phone.call("unnamed.Settings", "getInstance", new Object[0]), "setErrorCode", new Object[]{new Integer(105)});
        press(text(2));
        waitForExit();
        launch();
        settingsLabel = text(1007);
        List menu = (List) Phone.waitFor(Phone.type("unnamed.MainMenu2"), 8000);
        assertEquals(rows(menu), 9, menu.size());
        assertEquals(text(5) + " (1)", menu.getString(2));
        assertEquals(settingsLabel, menu.getString(6));
    }

    @Test
    public void c_eachMainMenuEntryOpensItsScreen() throws Throwable {
        String menu = Phone.display().getCurrent().getTitle();
        String back = text(19);
        String[] opens = {"EditorForm2", null, "ScrollableList", "ScrollableList", "ScrollableList", "DetailForm", "MainMenu", null, "ItemListScreen"};
        for (int row = 0; row < opens.length; ++row) {
            pick(menu, row);
            if (opens[row] == null) {
                // the status update and the account menu need the stored login first
                Thread.sleep(1100);
                dismiss(text(6021));
            } else {
                // the menu warns when a row is still on screen a second after it was picked
                Phone.waitFor(Phone.type("unnamed." + opens[row]), 5000);
                Thread.sleep(1100);
                if (row == 0) {
                    // a draft (stored as it leaves the form, and by destroyApp) to find after the exit
                    ((TextField) ((Form) Phone.display().getCurrent()).get(0)).setString("3331234567");
                    press(text(281));
                    Phone.waitFor(Phone.type("unnamed.ComposeScreen2"), 5000);
                    press(back);
                    Phone.waitFor(Phone.type("unnamed.EditorForm2"), 5000);
                }
                press(back);
            }
            screen(menu);
        }
    }

    @Test
    public void d_helpAboutAndInfoPagesShowTheirTexts() throws Throwable {
        String back = text(19);
        pick(Phone.display().getCurrent().getTitle(), 6);
        pick(settingsLabel, 5);
        int[][] pages = {{2, 1044, 9010}, {3, 1045, 9013}, {4, 1046, 9006}};
        for (int i = 0; i < pages.length; ++i) {
            pick(text(1015), pages[i][0]);
            Form page = (Form) screen(text(pages[i][1]));
            assertEquals(text(pages[i][2]), ((StringItem) page.get(0)).getText());
            press(back);
        }
        screen(text(1015));
        press(back);
    }

    @Test
    public void e_settingsPagesChangeTheirValues() throws Throwable {
        String save = text(280);
        String back = text(19);
        pick(settingsLabel, 0);
        choose(text(1027), 1, save);
        pick(settingsLabel, 2);
        pick(text(1009), 5);
        choose(text(260), 3, save);
        assertEquals(new Integer(3), settings("getIntervalIndex"));
        // a smaller history size asks first, then deletes the received and sent messages
        pick(text(1009), 5);
        choose(text(260), 0, save);
        Alert ask = (Alert) Phone.waitFor(Alert.class, 5000);
        assertEquals(text(1195), ask.getString());
        press(text(23));
        assertEquals(0, count("RM"));
        pick(text(1009), 1);
        ((TextField) ((Form) screen(text(1050))).get(0)).setString("+44");
        press(save);
        screen(text(1009));
        press(back);
        pick(settingsLabel, 4);
        pick(text(1011), 1);
        choose(text(1005), 1, save);
        pick(text(1011), 2);
        choose(text(1006), 1, save);
        screen(text(1011));
        press(back);
        pick(settingsLabel, 6);
        pick(text(1016), 1);
        choose(text(1014), 0, save);
        pick(text(1016), 2);
        choose(text(1012), 1, save);
        pick(text(1016), 3);
        choose(text(1013), 0, save);
        pick(text(1016), 4);
        choose(text(1020), 2, save);
        screen(text(1016));
        press(back);
        // the advanced menu adds the storage repair, which rewrites every store under its other name
        pick(settingsLabel, 5);
        pick(text(1015), 1);
        dismiss(text(1193));
        String templates = (String) Phone.field("unnamed.Dispatcher", "TM");
        pick(text(1015), 5);
        screen(text(1208));
        press(text(210));
        for (int i = 0; i < 100 && templates.equals(Phone.field("unnamed.Dispatcher", "TM")); ++i) {
            Thread.sleep(50);
        }
        assertEquals(templates + "_1", Phone.field("unnamed.Dispatcher", "TM"));
        assertEquals(7, count("TM"));
        // MicroEmulator may show the menu over the result alert (it sets a screen later, an alert at once)
        while (Phone.type("unnamed.MessageCanvas").isInstance(Phone.display().getCurrent())) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        if (Phone.display().getCurrent() instanceof Alert) {
            dismiss(text(1212));
        }
        // the language changes on the next start
        pick(text(1015), 0);
        choose(text(1205), 0, save);
        dismiss(text(1216));
        screen(text(1015), List.class);
    }

    @Test
    public void f_exitEndsTheMidletAndTheNextStartKeepsWhatItStored() throws Throwable {
        String back = text(19);
        press(back);
        screen(settingsLabel, List.class);
        press(back);
        Phone.menu();
        press(text(2));
        waitForExit();
        launch();
        List menu = (List) Phone.waitFor(Phone.type("unnamed.MainMenu2"), 8000);
        assertEquals(text(1007), menu.getString(6));
        assertFalse(settingsLabel.equals(menu.getString(6)));
        assertEquals("3331234567", ((String[]) Phone.field(Phone.call("unnamed.Dispatcher", "getLastMessage", new Object[0]), "recipients"))[0]);
        Object stored = Phone.call("unnamed.Settings", "getInstance", new Object[0]);
        String[] getters = {"isShowAds", "getIntervalIndex", "getPrefix", "getReportMode", "isMarketing", "isSound", "isNotifications", "isLoggedIn", "getSendMode", "isPremium", "getLanguage"};
        Object[] values = {Boolean.FALSE, new Integer(0), "+44", new Integer(1), Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, new Byte((byte) 2), Boolean.TRUE, new Byte((byte) 0)};
        for (int i = 0; i < getters.length; ++i) {
            assertEquals(getters[i], values[i], Phone.call(stored, getters[i], new Object[0]));
        }
    }
}
