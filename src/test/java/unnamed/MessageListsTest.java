package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * On one running MIDlet: receiving (the poll and the queued requests), the inbox, the
 * sent history and the outbox, each reached from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageListsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(new String[0]);
        Phone.waitFor(Phone.type("unnamed.MainForm"), 10000);
    }

    static Displayable screen(String type) throws Exception {
        return Phone.waitFor(Phone.type(type), 5000);
    }

    /** Waits for an alert whose text holds the given words. */
    static Alert alert(String words) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Displayable d = Phone.display().getCurrent();
            if (d instanceof Alert && ((Alert) d).getString().indexOf(words) >= 0) {
                return (Alert) d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alert with \"" + words + "\", the screen is " + Phone.display().getCurrent());
    }

    /** Fires the command with this label on the current screen. */
    static void fire(String label) throws Exception {
        Phone.fire(Phone.display().getCurrent(), label);
    }

    /** The list once it holds n rows (lists fill themselves in the background). */
    static List rows(String type, int n) throws Exception {
        List list = (List) screen(type);
        for (int i = 0; i < 100 && list.size() != n; ++i) {
            Thread.sleep(50);
        }
        assertEquals(n, list.size());
        return list;
    }

    /**
     * Opens a main menu row; the menu warns when it is still shown a second later, so the test
     * lets that second pass on the opened screen as a user would.
     */
    static void open(int row) throws Exception {
        Phone.select((List) screen("unnamed.MainMenu2"), row);
        Thread.sleep(1100);
    }

    static String lastRequest() {
        java.util.List all = Phone.server.requests();
        return ((stubs.ServiceStandIn.Recorded) all.get(all.size() - 1)).body;
    }

    /** New message: the numbers, the text, Send, then the account of the given row. */
    static void send(String[] numbers, String text, int accountRow) throws Exception {
        open(0);
        for (int i = 0; i < numbers.length; ++i) {
            if (i > 0) {
                fire("Recipient");
            }
            ((TextField) ((Form) screen("unnamed.EditorForm2")).get(i)).setString(numbers[i]);
        }
        fire("OK");
        ((TextBox) screen("unnamed.ComposeScreen2")).setString(text);
        fire("Send");
        Phone.select((List) screen("unnamed.AccountListScreen"), accountRow);
    }

    @Test
    public void a_pollStoresMessagesAndAnswersRequestsInOneRequest() throws Exception {
        Phone.server.enqueue("r=20&y=1700000100"
                + "&m_t0=1700000000&m_b0=Hello&m_p0=%2B393331234567&m_f0=Bob"
                + "&m_t1=1700000050&m_b1=See%20www.shop.example&m_s1=Shop&m_l1=http%3A%2F%2Fshop.example%2Fo"
                + "&q_u0=carol&q_p0=pass99&q_u1=dave");
        Phone.server.enqueue("r=20");
        Phone.toMain("alice", "secret1");
        Alert first = alert("carol");
        assertTrue(first.getString().indexOf("pass99") < 0);
        Phone.fire(first, 23);
        Phone.fire(alert("dave"), 24);
        // the welcome message and the two received ones are unread
        Alert news = alert("3 " + Phone.text(21));
        String answers = lastRequest();
        assertTrue(answers, answers.indexOf("0r10ucarol") >= 0 && answers.indexOf("1r01udave") >= 0);
        Phone.fire(news, (Command) Phone.commands(news).elementAt(0));
    }

    @Test
    public void b_inboxOpensRepliesDeletesAndClears() throws Exception {
        open(2);
        List inbox = rows("unnamed.ScrollableList", 3);
        // newest first: the welcome message of today, then by the server's times
        assertTrue(inbox.getString(1), inbox.getString(1).startsWith("Shop - See"));
        assertTrue(inbox.getString(2), inbox.getString(2).startsWith("00393331234567 - Hello"));
        Phone.select(inbox, 1);
        Form shop = (Form) screen("unnamed.MessageForm2");
        assertEquals("Shop", shop.getTitle());
        Item link = shop.get(shop.size() - 1);
        assertEquals("http://shop.example/o", ((StringItem) link).getText());
        assertEquals(Phone.text(299), ((Command) Phone.field(link, "defaultCommand")).getLabel());
        Phone.fire(shop, 279);
        inbox = rows("unnamed.ScrollableList", 2);
        Phone.select(inbox, 1);
        Phone.fire(screen("unnamed.MessageForm2"), 284);
        assertEquals("00393331234567", ((TextField) ((Form) screen("unnamed.EditorForm2")).get(0)).getString());
        fire("Back");
        Phone.fire(screen("unnamed.MessageForm2"), 19);
        Phone.fire(rows("unnamed.ScrollableList", 2), 217);
        Phone.fire(alert(Phone.text(6013)), 23);
        rows("unnamed.ScrollableList", 0);
        assertEquals(new Integer(0), Phone.call("unnamed.Dispatcher", "countUnreadMessages", new Object[0]));
        fire(Phone.text(11));
    }

    @Test
    public void c_sentHistoryKeepsTheChosenAccount() throws Exception {
        Phone.server.enqueue("r=22&c=5&n=95");
        send(new String[]{"+393339876543"}, "Hi from test", 1);
        Alert sent = alert("Classic");
        Phone.fire(sent, (Command) Phone.commands(sent).elementAt(0));
        open(3);
        Phone.select(rows("unnamed.ScrollableList", 1), 0);
        Form detail = (Form) screen("unnamed.MessageForm2");
        assertEquals("+393339876543", ((StringItem) detail.get(0)).getText());
        assertEquals("Classic", ((StringItem) detail.get(1)).getText());
        assertEquals("Hi from test", ((StringItem) detail.get(3)).getText());
        Phone.fire(detail, 284);
        assertEquals("+393339876543", ((TextField) ((Form) screen("unnamed.EditorForm2")).get(0)).getString());
        fire("Back");
        // forward: a number, OK, and the text screen holds the sent text, which goes out
        Phone.fire(screen("unnamed.MessageForm2"), 283);
        ((TextField) ((Form) screen("unnamed.EditorForm2")).get(0)).setString("+393331112223");
        fire("OK");
        assertEquals("Hi from test", ((TextBox) screen("unnamed.ComposeScreen2")).getString());
        Phone.server.enqueue("r=22&c=5&n=94");
        fire("Send");
        Phone.select((List) screen("unnamed.AccountListScreen"), 1);
        sent = alert("Classic");
        assertTrue(lastRequest(), lastRequest().indexOf("393331112223Hi%20from%20test") >= 0);
        Phone.fire(sent, (Command) Phone.commands(sent).elementAt(0));
        open(3);
        Phone.fire(rows("unnamed.ScrollableList", 2), 217);
        Phone.fire(alert(Phone.text(6013)), 23);
        rows("unnamed.ScrollableList", 0);
        fire("Back");
    }

    @Test
    public void d_outboxKeepsTheFailedNumberAndResendsIt() throws Exception {
        Phone.server.enqueue("r=22&c=5&n=90");
        Phone.server.enqueue("r=45&t=No%20credit");
        send(new String[]{"+393339876543", "+393331112223"}, "Batch", 0);
        Form report = (Form) screen("unnamed.InfoForm");
        assertEquals("Failed", ((StringItem) report.get(1)).getText());
        fire("Done");
        // a one-recipient failure is kept too, beside it
        Phone.server.enqueue("r=45&t=No%20credit");
        send(new String[]{"+393335550000"}, "Solo", 0);
        Alert failed = alert("No credit");
        Phone.fire(failed, (Command) Phone.commands(failed).elementAt(0));
        Phone.fire(screen("unnamed.ComposeScreen2"), 19);
        Phone.fire(screen("unnamed.EditorForm2"), 19);
        open(4);
        List outbox = rows("unnamed.ScrollableList", 2);
        assertEquals("1 - Solo", outbox.getString(0));
        assertEquals("2 - Batch", outbox.getString(1));
        // a resend that fails again: back on the list, each row opens its own message
        Phone.server.enqueue("r=45&t=Credit%20over");
        Phone.select(outbox, 1);
        Alert again = alert("Credit over");
        Phone.fire(again, (Command) Phone.commands(again).elementAt(0));
        Phone.fire(screen("unnamed.EditorForm2"), 19);
        outbox = rows("unnamed.ScrollableList", 2);
        assertEquals("1 - Batch", outbox.getString(0));
        Phone.server.enqueue("r=22&c=5&n=85");
        int before = Phone.server.requests().size();
        Phone.select(outbox, 0);
        Alert sent = alert("sent");
        assertEquals(before + 1, Phone.server.requests().size());
        String resend = lastRequest();
        assertTrue(resend, resend.indexOf("393331112223") >= 0 && resend.indexOf("393339876543") < 0);
        Phone.fire(sent, (Command) Phone.commands(sent).elementAt(0));
        open(4);
        // the resent message leaves the outbox, the other stays
        outbox = rows("unnamed.ScrollableList", 1);
        assertEquals("1 - Solo", outbox.getString(0));
        // with two sender numbers to pick from, a resend cancelled on their list keeps its row, once
        Object settings = Phone.call("unnamed.Settings", "getInstance", new Object[0]);
        Phone.call(settings, "setRecipients", new Object[]{"393331111111,393332222222"});
        Phone.call(settings, "setAlias", new Object[]{"Mario"});
        Phone.call(settings, "setAutoUpdate", new Object[]{Boolean.FALSE});
        Phone.select(outbox, 0);
        for (int i = 0; i < 60 && Phone.display().getCurrent().getClass() != List.class; ++i) {
            Thread.sleep(50);
        }
        Phone.fire(Phone.display().getCurrent(), 215);
        Phone.fire(screen("unnamed.EditorForm2"), 19);
        outbox = rows("unnamed.ScrollableList", 1);
        assertEquals("1 - Solo", outbox.getString(0));
        Phone.fire(outbox, 217);
        Phone.fire(alert(Phone.text(6013)), 23);
        rows("unnamed.ScrollableList", 0);
        assertFalse(Phone.commands(Phone.display().getCurrent()).contains(Phone.field("unnamed.ListController", "openCmd")));
    }

    @Test
    public void e_historyLeftWhileItLoadsRaisesNothing() throws Exception {
        Phone.fire(screen("unnamed.ScrollableList"), 19);
        Phone.call("unnamed.Dispatcher", "saveRecord", new Object[]{Phone.type("unnamed.ListRecord").getConstructor(long.class,
                String.class, String.class, int.class, boolean.class, boolean.class).newInstance(1L, "3331234567", "Hello", 0, false, true)});
        final java.util.Vector errors = new java.util.Vector();
        org.microemu.log.LoggerAppender log = new org.microemu.log.LoggerAppender() {
            public void append(org.microemu.log.LoggingEvent event) {
                if (event.getThrowable() != null) {
                    errors.addElement(event.getThrowable());
                }
            }
        };
        org.microemu.log.Logger.addAppender(log);
        List menu = Phone.menu();
        List history;
        // Back on the sent history before it has read its rows
        synchronized (Phone.type("unnamed.Dispatcher")) {
            menu.setSelectedIndex(3, true);
            ((javax.microedition.lcdui.CommandListener) Phone.call(menu, "getCommandListener", new Object[0])).commandAction(List.SELECT_COMMAND, menu);
            history = (List) screen("unnamed.ScrollableList");
            for (int i = 0; i < 100 && !Boolean.TRUE.equals(Phone.field(history, "loading")); ++i) {
                Thread.sleep(20);
            }
            ((javax.microedition.lcdui.CommandListener) Phone.call(history, "getCommandListener", new Object[0]))
                    .commandAction((Command) Phone.field("unnamed.ListController", "closeCmd"), history);
        }
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(Phone.field(history, "ready")); ++i) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        org.microemu.log.Logger.removeAppender(log);
        assertTrue(errors.toString(), errors.isEmpty());
        Phone.call("unnamed.Dispatcher", "clearSentMessages", new Object[0]);
        Phone.menu();
    }
}
