package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Compose and send from the main menu's "new message" row, with the replies the stand-in is given.
 * The start state is a stored login (error code 105), which startApp takes to the main screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComposeSendTest {
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK%2BkcQAAAABJRU5ErkJggg%3D%3D";

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(new String[0]);
        Phone.waitFor(Phone.type("unnamed.MainForm"), 10000);
        Phone.toMain("mario", "secret");
        Phone.server.enqueue("r=20"); // the main screen's first poll
        waitRequests(1);
    }

    static List waitRequests(int n) throws InterruptedException {
        for (int i = 0; i < 100 && Phone.server.requests().size() < n; ++i) {
            Thread.sleep(50);
        }
        assertEquals(n, Phone.server.requests().size());
        return Phone.server.requests();
    }

    static String lastBody() {
        List all = Phone.server.requests();
        return all.get(all.size() - 1).toString();
    }

    /** New message with these numbers and text, up to the account list that send opens. */
    static void compose(String[] numbers, String text) throws Exception {
        Phone.select(Phone.menu(), 0);
        Form form = (Form) Phone.waitFor(Phone.type("unnamed.EditorForm2"), 3000);
        for (int i = 0; i < numbers.length; ++i) {
            if (i > 0) {
                Phone.fire(form, 6010);
            }
            ((TextField) form.get(i)).setString(numbers[i]);
        }
        Phone.fire(form, 281);
        TextBox box = (TextBox) Phone.waitFor(Phone.type("unnamed.ComposeScreen2"), 3000);
        box.setString(text);
        Phone.fire(box, 6006);
    }

    /** Picks the sending account by its name's string id. */
    static void pickAccount(int nameId) throws Exception {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Phone.waitFor(Phone.type("unnamed.AccountListScreen"), 3000);
        for (int i = 0; i < list.size(); ++i) {
            if (list.getString(i).equals(Phone.text(nameId))) {
                Phone.select(list, i);
                return;
            }
        }
        throw new AssertionError("no account " + Phone.text(nameId));
    }

    static Alert alert() throws Exception {
        return (Alert) Phone.waitFor(Alert.class, 5000);
    }

    static void dismiss(Alert a) throws Exception {
        Phone.fire(a, (javax.microedition.lcdui.Command) Phone.commands(a).elementAt(0));
    }

    @Test
    public void a_recipientIsChecked() throws Exception {
        Phone.select((javax.microedition.lcdui.List) Phone.display().getCurrent(), 0);
        Form form = (Form) Phone.waitFor(Phone.type("unnamed.EditorForm2"), 3000);
        Phone.fire(form, 281);
        Alert a = alert();
        assertEquals(Phone.text(6040), a.getString());
        dismiss(a);
        Phone.fire(Phone.waitFor(Phone.type("unnamed.EditorForm2"), 3000), 19);
    }

    @Test
    public void b_sentReplyUpdatesCreditsHistoryAndRecipients() throws Exception {
        Object settings = Phone.call("unnamed.Settings", "getInstance", new Object[0]);
        int credits = ((Integer) Phone.call(settings, "getCredits", new Object[0])).intValue();
        compose(new String[]{"3331234567"}, "Ciao Luigi");
        Phone.server.enqueue("r=22&c=5&n=95");
        pickAccount(204);
        Alert a = alert();
        assertTrue(a.getString(), a.getString().indexOf("95") > 0);
        waitRequests(2);
        assertTrue(lastBody(), lastBody().indexOf("3331234567Ciao%20Luigi") > 0);
        assertEquals(credits + 1, ((Integer) Phone.call(settings, "getCredits", new Object[0])).intValue());
        Object sent = Phone.type("unnamed.ListRecord").newInstance();
        long[] keys = (long[]) Phone.call("unnamed.Dispatcher", "listRecordKeys", new Object[]{sent});
        Object last = Phone.call("unnamed.Dispatcher", "loadRecordById", new Object[]{new Long(keys[0]), sent});
        assertEquals("Ciao Luigi", Phone.field(last, "body"));
        Phone.call("unnamed.Dispatcher", "findRecipientByNumber", new Object[]{"3331234567"});
        dismiss(a);
    }

    @Test
    public void c_failureShowsTextAndKeepsMessage() throws Exception {
        compose(new String[]{"3331234567"}, "Secondo");
        Phone.server.enqueue("r=45&t=Credito%20finito");
        pickAccount(204);
        Alert a = alert();
        assertEquals("Credito finito", a.getString());
        Object kept = Phone.call("unnamed.Dispatcher", "getLastMessage", new Object[0]);
        assertEquals("3331234567", ((String[]) Phone.field(kept, "recipients"))[0]);
        dismiss(a);
        Phone.fire(Phone.waitFor(Phone.type("unnamed.ComposeScreen2"), 3000), 19);
        Phone.fire(Phone.waitFor(Phone.type("unnamed.EditorForm2"), 3000), 19);
    }

    @Test
    public void d_captchaAnswerIsSent() throws Exception {
        int n = Phone.server.requests().size();
        compose(new String[]{"3331234567"}, "Terzo");
        Phone.server.enqueue("r=25&z=S77&i=" + PNG);
        pickAccount(204);
        Form captcha = (Form) Phone.waitFor(Phone.type("unnamed.CaptchaForm"), 5000);
        ((TextField) captcha.get(0)).setString("x7k2");
        Phone.server.enqueue("r=22&c=5&n=94");
        Phone.fire(captcha, 281);
        dismiss(alert());
        waitRequests(n + 2);
        assertTrue(lastBody(), lastBody().startsWith("http\tm.sms-gateway.example") && lastBody().indexOf("S77x7k2") > 0);
    }

    @Test
    public void e_severalRecipientsEachGetARequest() throws Exception {
        int n = Phone.server.requests().size();
        compose(new String[]{"3331234567", "3337654321"}, "A tutti");
        Phone.server.enqueue("r=22&c=5&n=93");
        Phone.server.enqueue("r=45");
        pickAccount(204);
        Form report = (Form) Phone.waitFor(Phone.type("unnamed.InfoForm"), 5000);
        List all = waitRequests(n + 2);
        assertTrue(all.get(n).toString().indexOf("3331234567A%20tutti") > 0);
        assertTrue(all.get(n + 1).toString().indexOf("3337654321A%20tutti") > 0);
        assertEquals(Phone.text(281), ((javax.microedition.lcdui.StringItem) report.get(0)).getText());
        assertEquals(Phone.text(282), ((javax.microedition.lcdui.StringItem) report.get(1)).getText());
        Phone.fire(report, 289);
        Phone.menu();
    }

    @Test
    public void f_severalSenderNumbersAskWhichToUse() throws Exception {
        Object s = Phone.call("unnamed.Settings", "getInstance", new Object[0]);
        Phone.call(s, "setRecipients", new Object[]{"393331111111,393332222222"});
        Phone.call(s, "setAlias", new Object[]{"Mario"});
        Phone.call(s, "setAutoUpdate", new Object[]{Boolean.FALSE});
        int n = Phone.server.requests().size();
        compose(new String[]{"3331234567"}, "Da chi");
        pickAccount(205);
        for (int i = 0; i < 60 && Phone.display().getCurrent().getClass() != javax.microedition.lcdui.List.class; ++i) {
            Thread.sleep(50);
        }
        javax.microedition.lcdui.List labels = (javax.microedition.lcdui.List) Phone.display().getCurrent();
        assertEquals("393332222222", labels.getString(2));
        Phone.server.enqueue("r=22&c=5&n=92");
        Phone.select(labels, 2);
        dismiss(alert());
        waitRequests(n + 1);
        assertTrue(lastBody(), lastBody().indexOf("393332222222") > 0);
    }

    @Test
    public void g_longPhoneSmsAsksToConfirmTheCount() throws Exception {
        Phone.select(Phone.menu(), 0);
        Form form = (Form) Phone.waitFor(Phone.type("unnamed.EditorForm2"), 3000);
        ((TextField) form.get(0)).setString("3331234567");
        Phone.fire(form, 281);
        Phone.fire(Phone.waitFor(Phone.type("unnamed.ComposeScreen2"), 3000), 6019);
        pickAccount(206); // the phone's own SMS, whose texts may be longer than one message
        TextBox box = (TextBox) Phone.waitFor(Phone.type("unnamed.ComposeScreen2"), 3000);
        String text = new String(new char[170]).replace('\0', 'x');
        box.setString(text);
        Phone.fire(box, 6006);
        pickAccount(206);
        Alert a = alert();
        assertEquals(Phone.text(6070) + 2 + Phone.text(6071), a.getString());
        java.util.Vector sms = org.microemu.cldc.sms.Connection.SENT; // MicroEmulator's Connector loads it outside the MIDlet
        Phone.fire(a, 23);
        for (int i = 0; i < 60 && sms.isEmpty(); ++i) {
            Thread.sleep(50);
        }
        assertEquals(text, ((String[]) sms.elementAt(0))[1]);
        // the typed national number goes out with the stored prefix ("0044" or "0039" by the locale)
        String prefix = (String) Phone.call(Phone.call("unnamed.Settings", "getInstance", new Object[0]), "getPrefix", new Object[0]);
        assertEquals("sms://+" + prefix.substring(2) + "3331234567", ((String[]) sms.elementAt(0))[0]);
    }

    @Test
    public void ea_singleScreenKeepsTheChosenAccountAndTheTextCommands() throws Exception {
        Object s = Phone.call("unnamed.Settings", "getInstance", new Object[0]);
        Phone.call(s, "setSound", new Object[]{Boolean.TRUE}); // the text is written on the form itself
        Phone.select(Phone.menu(), 0);
        Form form = (Form) Phone.waitFor(Phone.type("unnamed.EditorForm2"), 3000);
        Phone.fire(form, 6019);
        pickAccount(206);
        Phone.fire(Phone.display().getCurrent(), 19);
        TextField text = (TextField) Phone.field(form, "mainField");
        assertTrue(((java.util.Vector) Phone.field(text, "commands")).contains(Phone.field("unnamed.SearchScreen", "clearItemCommand")));
        ((TextField) form.get(0)).setString("3331234567");
        text.setString("Dal telefono");
        Phone.fire(form, 6006);
        dismiss(alert());
        Phone.call(s, "setSound", new Object[]{Boolean.FALSE});
        java.util.Vector sms = org.microemu.cldc.sms.Connection.SENT;
        assertEquals("Dal telefono", ((String[]) sms.lastElement())[1]);
        sms.removeAllElements(); // g_ reads the first SMS sent
    }
}
