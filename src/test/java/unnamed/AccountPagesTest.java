package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The account pages of a phone whose JAD holds the account: the log-in that the JAD's name and password
 * send by themselves (refused), then the one of the log-in page, then (opened as their menus do) the
 * activation SMS, the international prefix of the profile, the sender identity read and saved, the survey
 * with its birth date check, the activation by number and code, and a friend added on the service.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountPagesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(new String[]{"ralbezo_username: mario", "ralbezo_pwd: secret0"});
        Phone.waitFor(Phone.type("unnamed.MainForm"), 20000);
    }

    static Object app() throws Exception {
        return Phone.field("ralbezo.Ralbezo", "instance");
    }

    /** The body of the next request the stand-in records after the given count. */
    static String nextBody(int before) throws Exception {
        return AccountSetupTest.body(AccountSetupTest.waitRequests(before + 1), before);
    }

    /** The message of the page in front, which its warning alert shows. */
    static Object warning() throws Exception {
        return Phone.field(Phone.field(Phone.field(app(), "currentScreen"), "draft"), "errorMessage");
    }

    /** Waits for the account page of the settings (page 66). */
    static List accountMenu() throws Exception {
        shows(1009, -1);
        return (List) Phone.waitFor(Phone.type("unnamed.MainMenu"), 10);
    }

    /**
     * Waits for the page with the given title, or for the alert with the given text over it (MicroEmulator
     * sets an alert at once but queues the page shown just before it, which may then cover the alert).
     */
    static void shows(int title, int alert) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Displayable d = Phone.display().getCurrent();
            if (Phone.text(title).equals(d.getTitle())) {
                return;
            }
            if (d instanceof Alert && Phone.text(alert).equals(((Alert) d).getString())) {
                // the alert stayed in front: dismissed, it gives the page back
                Phone.fire(d, (javax.microedition.lcdui.Command) Phone.commands(d).elementAt(0));
            }
            Thread.sleep(20);
        }
        throw new AssertionError(Phone.display().getCurrent().getTitle());
    }

    @Test
    public void a_wrongJadPasswordShowsItsTextThenTheRightOneLogsIn() throws Exception {
        Phone.server.enqueue("r=21");
        Phone.server.enqueue("r=35");
        Phone.fire(Phone.display().getCurrent(), 210);
        Phone.fire(Phone.waitFor(Alert.class, 5000), 23);
        // the probe, then the log-in request the JAD's name and password send without a form
        String login = nextBody(1);
        assertTrue(login, login.indexOf("mariosecret0") != -1);
        // the log-in page comes back under its warning (MicroEmulator may show the page over the alert,
        // which it sets at once while it queues the page: the warning's text is the page's message)
        shows(2021, 4006);
        Form form = (Form) Phone.waitFor(Phone.type("unnamed.SmsForm"), 5000);
        assertEquals(Phone.text(4006), warning());
        assertEquals("mario", ((TextField) form.get(0)).getString());
        ((TextField) form.get(1)).setString("secret1");
        // the log-in, then the status sync and the profile read and save that follow it
        Phone.server.enqueue("r=20");
        Phone.server.enqueue("r=20&u=0");
        Phone.server.enqueue("r=20&n=0&p_n0=3934712&p_s0=1");
        Phone.server.enqueue("r=20");
        Phone.fire(form, 298);
        Phone.waitFor(Phone.type("unnamed.MainMenu2"), 10000);
        Object settings = ConfigSyncTest.settings();
        assertEquals("secret1", Phone.call(settings, "getPassword", new Object[0]));
        assertEquals("3934712", Phone.call(settings, "getRecipients", new Object[0]));
        assertEquals(6, Phone.server.requests().size());
    }

    @Test
    public void b_activationSmsGoesToTheServiceNumberThenTheCheckFollows() throws Exception {
        Object settings = ConfigSyncTest.settings();
        // a phone with the file API (JSR-75), which the app asks for before it sends an SMS itself; the
        // host here has none on its class path
        Phone.type("ralbezo.Ralbezo").getField("hasLocalFileApi").setBoolean(null, true);
        Phone.call(app(), "showHomeScreen", new Object[]{null});
        Form page = (Form) Phone.waitFor(Phone.type("unnamed.SmsForm"), 5000);
        Vector sent = org.microemu.cldc.sms.Connection.SENT;
        int before = Phone.server.requests().size();
        Phone.server.enqueue("r=20");
        Phone.fire(page, 214);
        long end = System.currentTimeMillis() + 5000;
        while (sent.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        String[] sms = (String[]) sent.elementAt(0);
        assertEquals("sms://+393000000000", sms[0]);
        assertTrue(sms[1], sms[1].startsWith("mob ") && sms[1].endsWith("mariosecret1"));
        // after the 15 s countdown the app asks the service whether the account is active
        String check = AccountSetupTest.body(AccountSetupTest.waitRequests(before + 1), before);
        assertTrue(check, check.endsWith("mariosecret1&ee=1"));
        assertEquals(new Integer(11), Phone.call(settings, "getErrorCode", new Object[0]));
    }

    @Test
    public void c_profilePrefixThenTheSenderIdentityReadAndSaved() throws Exception {
        // the main screen's settings, then their account page (second on a paid profile, third on a free one)
        Phone.call(app(), "returnToMain", new Object[0]);
        Phone.select((List) Phone.waitFor(Phone.type("unnamed.MainMenu2"), 5000), 6);
        boolean paid = Boolean.TRUE.equals(Phone.call(ConfigSyncTest.settings(), "isPaid", new Object[0]));
        Phone.select((List) Phone.waitFor(Phone.type("unnamed.MainMenu"), 5000), paid ? 1 : 2);
        Phone.select(accountMenu(), 1);
        Form prefix = (Form) listening(Phone.waitFor(Phone.type("unnamed.MainForm"), 5000));
        ((TextField) prefix.get(0)).setString("0041");
        Phone.fire(prefix, 280);
        assertEquals("0041", Phone.call(ConfigSyncTest.settings(), "getPrefix", new Object[0]));
        int before = Phone.server.requests().size();
        Phone.server.enqueue("r=20&n=0&o=3934712&s=3935555&p_n0=3934712&p_s0=1&p_n1=3935555&p_s1=1");
        Phone.select(accountMenu(), 0);
        String profile = nextBody(before);
        assertTrue(profile, profile.indexOf("mariosecret1") != -1);
        // the senders the reply lists, with its alias and prefix chosen
        Form senders = (Form) listening(Phone.waitFor(Phone.type("unnamed.MainForm"), 5000));
        ChoiceGroup alias = (ChoiceGroup) senders.get(2);
        assertEquals("3934712", alias.getString(alias.getSelectedIndex()));
        alias.setSelectedIndex(1, true);
        Phone.server.enqueue("r=20");
        Phone.fire(senders, 6006);
        String saved = nextBody(before + 1);
        assertTrue(saved, saved.indexOf("mariosecret1393555539355550") != -1);
        // the settings again, under the "saved" alert unless MicroEmulator shows the page over it
        shows(1007, 1118);
        assertEquals("3935555", Phone.call(ConfigSyncTest.settings(), "getAlias", new Object[0]));
        assertEquals("3934712,3935555", Phone.call(ConfigSyncTest.settings(), "getRecipients", new Object[0]));
        // the sender chosen is stored as the prefix: its page opens with it, and the prefix check refuses it
        Phone.select((List) Phone.waitFor(Phone.type("unnamed.MainMenu"), 5000), paid ? 1 : 2);
        Phone.select(accountMenu(), 1);
        prefix = (Form) listening(Phone.waitFor(Phone.type("unnamed.MainForm"), 5000));
        assertEquals("3935555", ((TextField) prefix.get(0)).getString());
        AccountSetupTest.expectWarning(prefix, 280, 6052);
        Phone.fire(prefix, 19);
        accountMenu();
    }

    @Test
    public void d_surveyRefusesABirthDateUnderSixYears() throws Exception {
        Phone.call(app(), "openPanel", new Object[]{null, new Integer(83)});
        Form survey = (Form) listening(Phone.waitFor(Phone.type("unnamed.MainForm"), 5000));
        assertEquals(Phone.text(1121), survey.getTitle());
        ((TextField) survey.get(0)).setString("12345");
        Calendar young = Calendar.getInstance();
        young.add(Calendar.YEAR, -5);
        ((DateField) survey.get(2)).setDate(young.getTime());
        AccountSetupTest.expectWarning(survey, 6006, 1231);
        Calendar born = Calendar.getInstance();
        born.set(1990, Calendar.MARCH, 7);
        ((DateField) survey.get(2)).setDate(born.getTime());
        int before = Phone.server.requests().size();
        Phone.server.enqueue("r=20");
        Phone.fire(survey, 6006);
        String sent = nextBody(before);
        assertTrue(sent, sent.indexOf("mariosecret1123450731990") != -1);
    }

    @Test
    public void e_activationConfirmsTheNumberThenTheCode() throws Exception {
        // the activation page that a start with error code 3 opens
        Phone.call(app(), "showAccountScreen", new Object[]{null, new Integer(52), Boolean.FALSE, null});
        Form number = (Form) listening(Phone.waitFor(Phone.type("unnamed.MainForm"), 5000));
        ((TextField) number.get(0)).setString("+393471234567");
        Phone.fire(number, 6006);
        int before = Phone.server.requests().size();
        Phone.server.enqueue("r=20");
        Form confirm = nextForm(number);
        Phone.fire(confirm, 23);
        assertTrue(nextBody(before).endsWith("mariosecret13%2B393471234567&ee=1"));
        // the number is confirmed: the page for the code; a wrong code shows its text
        Form code = nextForm(confirm);
        ((TextField) code.get(0)).setString("12345");
        Phone.server.enqueue("r=171");
        Phone.fire(code, 6006);
        assertTrue(nextBody(before + 1).endsWith("mario12345&ee=1"));
        shows(1062, 4053);
        assertEquals(Phone.text(4053), warning());
        // the right one stores the sender the reply names, then the profile is read and saved
        String[] replies = {"r=20&p=393471234567", "r=20&n=0&p_n0=393471234567&p_s0=1", "r=20"};
        for (int i = 0; i < replies.length; ++i) {
            Phone.server.enqueue(replies[i]);
        }
        Displayable d = Phone.display().getCurrent();
        if (d instanceof Alert) {
            Phone.fire(d, (javax.microedition.lcdui.Command) Phone.commands(d).elementAt(0));
        }
        Phone.fire(listening(Phone.waitFor(Phone.type("unnamed.MainForm"), 5000)), 6006);
        shows(1069, -1);
        assertEquals(before + 5, Phone.server.requests().size());
        assertEquals("393471234567", Phone.call(ConfigSyncTest.settings(), "getSender", new Object[0]));
        assertEquals(new Integer(6), Phone.call(ConfigSyncTest.settings(), "getErrorCode", new Object[0]));
    }

    @Test
    public void f_friendAddedOnTheServiceOrItsRefusalShown() throws Exception {
        Phone.call(app(), "returnToMain", new Object[0]);
        Phone.select((List) Phone.waitFor(Phone.type("unnamed.MainMenu2"), 5000), 6);
        boolean paid = Boolean.TRUE.equals(Phone.call(ConfigSyncTest.settings(), "isPaid", new Object[0]));
        Phone.select((List) Phone.waitFor(Phone.type("unnamed.MainMenu"), 5000), paid ? 1 : 2);
        int before = Phone.server.requests().size();
        String[] replies = {"r=120", "r=20"};
        int[] texts = {1127, 1128};
        for (int i = 0; i < 2; ++i) {
            Phone.select(accountMenu(), 2);
            Form friend = (Form) listening(Phone.waitFor(Phone.type("unnamed.MainForm"), 5000));
            ((TextField) friend.get(1)).setString("+393339998888");
            Phone.server.enqueue(replies[i]);
            Phone.fire(friend, 6006);
            assertTrue(nextBody(before + i).endsWith("mariosecret10n0t10m%2B393339998888&ee=1"));
            shows(1009, texts[i]);
            Displayable d = Phone.display().getCurrent();
            if (d instanceof Alert) {
                Phone.fire(d, (javax.microedition.lcdui.Command) Phone.commands(d).elementAt(0));
            }
        }
    }

    /** Waits for the form that follows the given one. */
    static Form nextForm(Form previous) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        Displayable d;
        while (((d = Phone.display().getCurrent()) == previous || d instanceof Alert) && System.currentTimeMillis() < end) {
            if (d instanceof Alert) {
                // an earlier page's alert still in front
                Phone.fire(d, (javax.microedition.lcdui.Command) Phone.commands(d).elementAt(0));
            }
            Thread.sleep(20);
        }
        return (Form) listening(Phone.waitFor(Phone.type("unnamed.MainForm"), 5000));
    }

    /**
     * Waits until the screen has its command listener: the app sets it just after it asks for the screen,
     * which MicroEmulator may show before that (under load), when a command fired at once would be lost.
     */
    static Displayable listening(Displayable d) throws Exception {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommandListener", new Class[0]);
        m.setAccessible(true);
        for (int i = 0; i < 100 && m.invoke(d, new Object[0]) == null; ++i) {
            Thread.sleep(20);
        }
        return d;
    }
}
