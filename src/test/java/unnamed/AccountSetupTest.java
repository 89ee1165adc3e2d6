package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A first run from the welcome page: the connection test, the graphics pack of a jar without images,
 * then the sign-up form and its request, and the sign-up by SMS with its name check.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountSetupTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(new String[0]);
        Phone.waitFor(Phone.type("unnamed.MainForm"), 20000);
    }

    static Object settings(String getter) throws Exception {
        return Phone.call(Phone.call("unnamed.Settings", "getInstance", new Object[0]), getter, new Object[0]);
    }

    /** Waits until the stand-in has recorded n requests, and returns them. */
    static List waitRequests(int n) throws Exception {
        long end = System.currentTimeMillis() + 25000;
        while (Phone.server.requests().size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return Phone.server.requests();
    }

    static String body(List requests, int i) {
        return ((stubs.ServiceStandIn.Recorded) requests.get(i)).body;
    }

    /** Fires the form's command, expects the warning with the given text, and dismisses it. */
    static void expectWarning(Form form, int command, int text) throws Exception {
        Phone.fire(form, command);
        Alert alert = (Alert) Phone.waitFor(Alert.class, 5000);
        assertEquals(Phone.text(text), alert.getString());
        Phone.fire(alert, (javax.microedition.lcdui.Command) Phone.commands(alert).elementAt(0));
        Phone.waitFor(form.getClass(), 5000);
    }

    @Test
    public void a_connectionTestStoresTheTransportThatAnswers() throws Exception {
        // a jar without /4.png: the connection test goes on to the graphics pack
        Phone.type("ralbezo.Ralbezo").getField("hasImages").setBoolean(null, false);
        Phone.server.enqueue("r=21");
        Phone.fire(Phone.display().getCurrent(), 210);
        Phone.fire(Phone.waitFor(Alert.class, 5000), 23);
        List requests = waitRequests(1);
        stubs.ServiceStandIn.Recorded probe = (stubs.ServiceStandIn.Recorded) requests.get(0);
        assertEquals("/b.php", probe.path);
        assertEquals("r.sms-gateway.example", probe.host);
        // the socket and datagram transports tried first reach no host here; plain HTTP (0) answered
        Phone.waitFor(Phone.type("unnamed.MenuList"), 20000);
        assertEquals(new Integer(0), settings("getReportMode"));
    }

    @Test
    public void b_graphicsPackIsDownloadedIntoTheImageStore() throws Exception {
        List requests = Phone.server.requests();
        String[] names = {"1", "2", "3", "4", "5", "8", "9", "a", "b", "c", "d"};
        assertEquals(1 + names.length, requests.size());
        for (int i = 0; i < names.length; ++i) {
            stubs.ServiceStandIn.Recorded get = (stubs.ServiceStandIn.Recorded) requests.get(1 + i);
            assertEquals("r.images.example", get.host);
            assertEquals("/img/j/v1/" + names[i] + ".png", get.path);
            assertNotNull(names[i], Phone.call("unnamed.Dispatcher", "getImage", new Object[]{names[i] + ".png"}));
        }
        assertEquals(new Integer(8), settings("getErrorCode"));
    }

    @Test
    public void c_signUpChecksTheFormThenSendsIt() throws Exception {
        Phone.select((javax.microedition.lcdui.List) Phone.display().getCurrent(), 0);
        Form form = (Form) Phone.waitFor(Phone.type("unnamed.SmsForm"), 5000);
        ((TextField) form.get(0)).setString("ma");
        expectWarning(form, 223, 2065);
        ((TextField) form.get(0)).setString("mario");
        ((TextField) form.get(1)).setString("secret1");
        ((TextField) form.get(2)).setString("mario@mail.example");
        ((TextField) form.get(3)).setString("+393471234567");
        expectWarning(form, 223, 2076);
        ((ChoiceGroup) form.get(4)).setSelectedIndex(0, true);
        ((TextField) form.get(3)).setString("393471234567");
        expectWarning(form, 223, 2077);
        ((TextField) form.get(3)).setString("+393471234567");
        int before = Phone.server.requests().size();
        Phone.server.enqueue("r=20");
        Phone.fire(form, 223);
        String sent = body(waitRequests(before + 1), before);
        assertTrue(sent, sent.indexOf("mariosecret1mario%40mail.example%2B393471234567") != -1);
    }

    @Test
    public void d_signUpBySmsChecksTheNameThenSendsTheSms() throws Exception {
        // the sign-up form's link to the SMS sign-up, on a phone with the file API (JSR-75)
        Phone.type("ralbezo.Ralbezo").getField("hasLocalFileApi").setBoolean(null, true);
        Phone.call(AccountPagesTest.app(), "openPanel", new Object[]{null, new Integer(22)});
        Form form = (Form) Phone.waitFor(Phone.type("unnamed.SmsForm"), 5000);
        ((TextField) form.get(0)).setString("mario");
        ((TextField) form.get(1)).setString("secret1");
        int before = Phone.server.requests().size();
        Phone.server.enqueue("r=63");
        Phone.fire(form, 6006);
        assertTrue(body(waitRequests(before + 1), before).endsWith("mario&ee=1"));
        // the name is taken: the page comes back with its text
        AccountPagesTest.shows(2035, 4064);
        assertEquals(Phone.text(4064), AccountPagesTest.warning());
        Phone.server.enqueue("r=20");
        Phone.fire(Phone.waitFor(Phone.type("unnamed.SmsForm"), 5000), 6006);
        // the name is free: the page that sends the sign-up SMS
        long end = System.currentTimeMillis() + 5000;
        while (Phone.display().getCurrent() == form && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Form sms = (Form) Phone.waitFor(Phone.type("unnamed.SmsForm"), 5000);
        assertEquals(Phone.text(2036), ((javax.microedition.lcdui.StringItem) sms.get(0)).getText());
        Vector sent = org.microemu.cldc.sms.Connection.SENT;
        Phone.fire(sms, 214);
        end = System.currentTimeMillis() + 5000;
        while (sent.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        String[] text = (String[]) sent.elementAt(0);
        assertTrue(text[1], text[1].endsWith("mariosecret1"));
        assertEquals("mario", settings("getUsername"));
    }
}
