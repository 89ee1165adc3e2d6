package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The configuration sync of the settings (page 64, item 1): the status reply's hosts, numbers, prefixes,
 * texts and services are stored; its update code opens the install prompt, whose link goes to the browser.
 * The version check (item 2) tells the version is current, or offers the new one's download; Back on its
 * dialog left behind an error reply closes it and ends no request.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigSyncTest {
    static final Vector browsed = new Vector();

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(new String[]{"ralbezo_installedVersion: 3700", "ralbezo_username: mario", "ralbezo_pwd: secret1"});
        Phone.waitFor(Phone.type("unnamed.MainForm"), 20000);
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                browsed.addElement(text);
            }
        });
        // the connection test, then the log-in of the JAD's account and the status sync, profile read and
        // save that follow it
        String[] replies = {"r=21", "r=20", "r=20&u=0", "r=20&n=0&p_n0=3934712&p_s0=1", "r=20"};
        for (int i = 0; i < replies.length; ++i) {
            Phone.server.enqueue(replies[i]);
        }
        Phone.fire(Phone.display().getCurrent(), 210);
        Phone.fire(Phone.waitFor(Alert.class, 5000), 23);
        Phone.waitFor(Phone.type("unnamed.MainMenu2"), 15000);
    }

    static Object settings() throws Exception {
        return Phone.call("unnamed.Settings", "getInstance", new Object[0]);
    }

    /** Runs the sync from the settings page with the given reply; returns the first alert that shows, or null. */
    static Object sync(String reply) throws Exception {
        int before = settingsRow(1, reply);
        Phone.fire(Phone.waitFor(Phone.type("unnamed.StatusForm3"), 5000), 289);
        String body = ((stubs.ServiceStandIn.Recorded) AccountSetupTest.waitRequests(before + 1).get(before)).body;
        assertTrue(body, body.indexOf("mariosecret1") != -1);
        return alert();
    }

    /** Picks the row of the synchronisation settings (page 64) with the reply queued; returns the request count before. */
    static int settingsRow(int row, String reply) throws Exception {
        Phone.call(Phone.field("ralbezo.Ralbezo", "instance"), "showPanel", new Object[]{null, new Integer(64)});
        int before = Phone.server.requests().size();
        Phone.server.enqueue(reply);
        Phone.select((List) Phone.waitFor(Phone.type("unnamed.MainMenu"), 5000), row);
        return before;
    }

    static Object alert() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Object d = Phone.display().getCurrent();
            if (d instanceof Alert) {
                return d;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void a_statusReplyIsStored() throws Exception {
        // the service's host: this machine, where the stand-in listens
        String host = "127.0.0.1:" + Phone.server.tcpPort();
        sync("r=20&dr=" + host + "&m=393331112222&mp=KEY&h=2&cb=1&p_=0039333&p_=0039320&x_=Hello%20there"
                + "&s_s0=7&s_o0=1&s_g0=Smart&s_h0=0&s_m0=160&s_p0=1&s_q0=0&s_t0=Smart%20SMS&s_u0=5&s_z0=0&s_k0=0&s_n0=0");
        // sync returns once the reply is applied: the "up to date" alert shows over the main screen
        Object s = settings();
        assertEquals(host, Phone.call(s, "getServerHost", new Object[0]));
        assertEquals("393331112222", Phone.call(s, "getPhoneNumber", new Object[0]));
        assertEquals("KEY", Phone.call(s, "getOperator", new Object[0]));
        assertEquals(new Integer(2), Phone.call(s, "getPending", new Object[0]));
        assertEquals("0039333,0039320,", Phone.call("unnamed.Dispatcher", "getPrefixes", new Object[0]));
        assertEquals("Hello there", Phone.call("unnamed.Dispatcher", "getPredefinedText", new Object[]{new Integer(1)}));
        assertEquals("Smart", Phone.field(Phone.call("unnamed.Dispatcher", "getService", new Object[]{new Integer(7)}), "text"));
    }

    @Test
    public void b_backOnADialogLeftAfterItsReplyClosesItAndTheNextReplyIsHandled() throws Exception {
        Phone.call(Phone.field("ralbezo.Ralbezo", "instance"), "showPanel", new Object[]{null, new Integer(64)});
        final List page = (List) AccountPagesTest.listening(Phone.waitFor(Phone.type("unnamed.MainMenu"), 5000));
        Phone.server.enqueue("r=30");
        page.setSelectedIndex(2, true);
        // the version check's error reply comes while the phone is still busy with the key: the dialog
        // shows after it, under the error
        Phone.display().callSerially(new Runnable() {
            public void run() {
                try {
                    Object counter = Phone.call("ralbezo.Ralbezo", "getCounter", new Object[0]);
                    ((CommandListener) Phone.call(page, "getCommandListener", new Object[0])).commandAction(List.SELECT_COMMAND, page);
                    for (int i = 0; i < 200 && counter.equals(Phone.call("ralbezo.Ralbezo", "getCounter", new Object[0])); ++i) {
                        Thread.sleep(50); // until the reply is handled
                    }
                    Thread.sleep(300);
                } catch (Exception e) {
                    e.printStackTrace(); // the UI thread must go on
                }
            }
        });
        Alert error = (Alert) Phone.waitFor(Alert.class, 15000);
        Phone.fire(error, (javax.microedition.lcdui.Command) Phone.commands(error).elementAt(0));
        Phone.fire(Phone.waitFor(Phone.type("unnamed.MessageCanvas"), 5000), 19);
        Phone.waitFor(Phone.type("unnamed.MainMenu"), 5000);
        // that Back ended no request: the next one's reply is handled
        sync("r=20&m=393330000001");
        assertEquals("393330000001", Phone.call(settings(), "getPhoneNumber", new Object[0]));
    }

    @Test
    public void c_updateCodeOpensTheInstallLink() throws Exception {
        // the start's version gate stored the code this version needs
        assertEquals("3613", Phone.call(settings(), "getGatewayCode", new Object[0]));
        // past the set-up (the first run's log-in leaves its set-up code 8, under which a status reply only
        // goes on with the set-up): the code of a phone set up on an earlier run
        Phone.call(settings(), "setErrorCode", new Object[]{new Integer(105)});
        Alert prompt = (Alert) sync("r=20&u=3");
        assertEquals(Phone.text(6035), prompt.getString());
        assertEquals(Boolean.TRUE, Phone.call(settings(), "isAutoLogin", new Object[0]));
        Phone.fire(prompt, 209);
        long end = System.currentTimeMillis() + 5000;
        while (browsed.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(browsed.toString(), browsed.toString().indexOf("http://get.app.example/d/v/3700/") != -1);
    }

    @Test
    public void d_versionCheckOffersTheNewVersionThroughTheBrowser() throws Exception {
        int before = settingsRow(2, "r=20&u=0");
        AccountSetupTest.waitRequests(before + 1);
        assertEquals(Phone.text(1235), ((Alert) alert()).getString());
        settingsRow(2, "r=20&u=1&v=3800");
        Alert prompt = (Alert) Phone.waitFor(Alert.class, 5000);
        assertEquals(Phone.text(1236), prompt.getString());
        browsed.removeAllElements();
        Phone.fire(prompt, 209);
        long end = System.currentTimeMillis() + 5000;
        while (browsed.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(browsed.toString(), browsed.toString().indexOf("http://www.download.example/midlet.jad") != -1);
    }

    @Test
    public void b_statusRequestCarriesTheDeviceInfo() throws Exception {
        int before = settingsRow(1, "r=20");
        Phone.fire(Phone.waitFor(Phone.type("unnamed.StatusForm3"), 5000), 289);
        String body = AccountSetupTest.body(AccountSetupTest.waitRequests(before + 1), before);
        StringBuffer info = new StringBuffer();
        Phone.call("unnamed.RequestFactory", "appendSystemInfo", new Object[]{info});
        assertTrue(body, body.indexOf("mariosecret1" + info) != -1);
    }
}
