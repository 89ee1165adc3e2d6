package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The account pages of a phone whose JAD holds the account: the log-in that the JAD's name and password
 * send by themselves, then (opened as their menus do) the activation SMS, the international prefix of
 * the profile, the profile read and the survey with its birth date check.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountPagesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(new String[]{"ralbezo_username: mario", "ralbezo_pwd: secret1"});
        Phone.waitFor(Phone.type("unnamed.MainForm"), 20000);
    }

    static Object app() throws Exception {
        return Phone.field("ralbezo.Ralbezo", "instance");
    }

    /** The body of the next request the stand-in records after the given count. */
    static String nextBody(int before) throws Exception {
        return AccountSetupTest.body(AccountSetupTest.waitRequests(before + 1), before);
    }

    @Test
    public void a_logInWithTheJadAccountAfterTheConnectionTest() throws Exception {
        Phone.server.enqueue("r=21");
        Phone.fire(Phone.display().getCurrent(), 210);
        Phone.fire(Phone.waitFor(Alert.class, 5000), 23);
        // the probe, then the log-in request the JAD's name and password send without a form
        String login = nextBody(1);
        assertTrue(login, login.indexOf("mariosecret1") != -1);
        assertEquals(new Integer(8), Phone.call(ConfigSyncTest.settings(), "getErrorCode", new Object[0]));
    }

    @Test
    public void b_activationSmsGoesToTheServiceNumberThenTheCheckFollows() throws Exception {
        Object settings = ConfigSyncTest.settings();
        Phone.call(settings, "setUsername", new Object[]{"mario"});
        Phone.call(settings, "setPassword", new Object[]{"secret1"});
        // a phone with the file API (JSR-75), which the app asks for before it sends an SMS itself; the
        // host here has none on its class path
        Phone.type("ralbezo.Ralbezo").getField("hasLocalFileApi").setBoolean(null, true);
        Phone.call(app(), "showHomeScreen", new Object[]{null});
        Form page = (Form) Phone.waitFor(Phone.type("unnamed.SmsForm"), 5000);
        Vector sent = org.microemu.cldc.sms.Connection.SENT;
        int before = Phone.server.requests().size();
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
    public void c_profilePrefixIsStoredAndTheProfileIsAskedFor() throws Exception {
        Phone.call(app(), "showPanel", new Object[]{null, new Integer(66)});
        List menu = (List) Phone.waitFor(Phone.type("unnamed.MainMenu"), 5000);
        Phone.select(menu, 1);
        Form prefix = (Form) Phone.waitFor(Phone.type("unnamed.MainForm"), 5000);
        ((TextField) prefix.get(0)).setString("0041");
        Phone.fire(prefix, 280);
        assertEquals("0041", Phone.call(ConfigSyncTest.settings(), "getPrefix", new Object[0]));
        int before = Phone.server.requests().size();
        Phone.select((List) Phone.waitFor(Phone.type("unnamed.MainMenu"), 5000), 0);
        String profile = nextBody(before);
        assertTrue(profile, profile.indexOf("mariosecret1") != -1);
    }

    @Test
    public void d_surveyRefusesABirthDateUnderSixYears() throws Exception {
        Phone.call(app(), "openPanel", new Object[]{null, new Integer(83)});
        Form survey = (Form) Phone.waitFor(Phone.type("unnamed.MainForm"), 5000);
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
        Phone.fire(survey, 6006);
        String sent = nextBody(before);
        assertTrue(sent, sent.indexOf("mariosecret1123450731990") != -1);
    }
}
