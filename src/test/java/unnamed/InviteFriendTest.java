package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Sending the app to a friend through the service: to a typed number, to several people picked
 * from those written to before, and the invite that a send's reply asks for.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InviteFriendTest {

    @BeforeClass
    public static void start() throws Throwable {
        Phone.start(new String[0]);
        startReturningUser(new String[]{"Bea Neri|393331112222", "Carlo Bo|393334445555"});
    }

    /**
     * Starts the MIDlet again as a user "anna" who logged in on an earlier run (the stored code 105
     * opens the main screen), whose contacts the service matched once and who wrote to these
     * people ("name|number").
     */
    static void startReturningUser(String[] people) throws Throwable {
        Phone.waitFor(Phone.type("unnamed.MainForm"), 20000);
        Object settings = Phone.call("unnamed.Settings", "getInstance", new Object[0]);
        Phone.call(settings, "setUsername", new Object[]{"anna"});
        Phone.call(settings, "setErrorCode", new Object[]{new Integer(105)});
        Phone.call(settings, "setFirstRun", new Object[]{Boolean.TRUE});
        for (int i = 0; i < people.length; ++i) {
            String[] p = people[i].split("\\|");
            Object contact = Phone.type("unnamed.Contact2").getConstructor(new Class[]{String.class}).newInstance(new Object[]{p[1]});
            contact.getClass().getField("name").set(contact, p[0]);
            Phone.call("unnamed.Dispatcher", "saveRecipient", new Object[]{contact});
        }
        Phone.server.enqueue("r=20"); // the message check at start
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone.waitFor(Phone.type("unnamed.MainMenu2"), 20000);
        waitRequests(1);
    }

    /** The main menu's "send the app to a friend" row. */
    static Form openSendApp() throws Throwable {
        javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) Phone.waitFor(Phone.type("unnamed.MainMenu2"), 8000);
        int row = 0;
        while (!menu.getString(row).equals(text(12))) {
            ++row;
        }
        Phone.select(menu, row);
        Form form = (Form) Phone.waitFor(Phone.type("unnamed.DetailForm"), 5000);
        Thread.sleep(1100); // the menu warns when it is still shown a second after a pick
        return form;
    }

    /** Activates a link item (its default command), as the select key does. */
    static void activate(Form form, int index) throws Throwable {
        final Item item = form.get(index);
        final Command c = (Command) field(Item.class, item, "defaultCommand");
        final ItemCommandListener l = (ItemCommandListener) field(Item.class, item, "commandListener");
        Phone.display().callSerially(new Runnable() {
            public void run() {
                l.commandAction(c, item);
            }
        });
    }

    /**
     * The MIDlet's text for a string id, through a method handle: a reflective call repeated more
     * than 15 times makes the JDK define an accessor class, which MicroEmulator's class loader
     * cannot load.
     */
    static String text(int id) throws Throwable {
        return (String) MethodHandles.publicLookup().findStatic(Phone.type("unnamed.LangStrings"), "getString",
                MethodType.methodType(String.class, int.class)).invoke(id);
    }

    /** Fires the screen's command labelled with that string id. */
    static void fire(Displayable d, int labelId) throws Throwable {
        Vector all = Phone.commands(d);
        for (int i = 0; i < all.size(); ++i) {
            if (((Command) all.elementAt(i)).getLabel().equals(text(labelId))) {
                Phone.fire(d, (Command) all.elementAt(i));
                return;
            }
        }
        throw new AssertionError("no command " + text(labelId));
    }

    private static Object field(Class c, Object o, String name) throws Throwable {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Displayable waitScreen(String title, long ms) throws Throwable {
        long end = System.currentTimeMillis() + ms;
        Displayable d;
        do {
            Thread.sleep(50);
            d = Phone.display().getCurrent();
        } while (!(d != null && title.equals(d instanceof Alert ? ((Alert) d).getString() : d.getTitle())) && System.currentTimeMillis() < end);
        assertEquals(title, d instanceof Alert ? ((Alert) d).getString() : d.getTitle());
        return d;
    }

    /**
     * The alert with this text over the screen of that class. MicroEmulator queues a plain
     * setCurrent but shows an alert at once, so the screen that the app shows just before the
     * alert may end up in front: either is accepted, and that screen is waited for.
     */
    static void alertOver(int textId, String screen) throws Throwable {
        long end = System.currentTimeMillis() + 5000;
        Displayable d;
        while (!((d = Phone.display().getCurrent()) instanceof Alert) && !Phone.type(screen).isInstance(d) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (d instanceof Alert) {
            assertEquals(text(textId), ((Alert) d).getString());
            Phone.fire(d, (Command) Phone.commands(d).elementAt(0));
        }
        Phone.waitFor(Phone.type(screen), 5000);
    }

    /**
     * Answers the count-th request once it has arrived (as a server takes a while, after the app's
     * progress dialog is up) and returns its body.
     */
    static String reply(int count, String reply) throws Throwable {
        String body = waitRequests(count);
        Thread.sleep(200);
        Phone.server.enqueue(reply);
        return body;
    }

    static String waitRequests(int count) throws Throwable {
        long end = System.currentTimeMillis() + 10000;
        while (Phone.server.requests().size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        List requests = Phone.server.requests();
        assertEquals(count, requests.size());
        return ((stubs.ServiceStandIn.Recorded) requests.get(count - 1)).body;
    }

    @Test
    public void a_typedNumberAndName() throws Throwable {
        Form form = openSendApp();
        activate(form, 4);
        form = (Form) waitScreen(text(12), 5000);
        while (form.size() < 3) {
            Thread.sleep(50);
        }
        ((TextField) form.get(1)).setString("+39 333 1234567");
        ((TextField) form.get(2)).setString("Anna B Rossi");
        fire(form, 6006);
        Alert warning = (Alert) waitScreen(text(10024), 3000); // more than two words: nothing is sent
        assertEquals(1, Phone.server.requests().size());
        Phone.fire(warning, (Command) Phone.commands(warning).elementAt(0));
        Thread.sleep(300);

        ((TextField) form.get(2)).setString("Anna Rossi");
        fire(form, 6006);
        String body = reply(2, "r=20");
        assertTrue(body, body.indexOf("393331234567") > 0 && body.indexOf("Anna%20Rossi") > 0);
        alertOver(10005, "unnamed.MainMenu2");
    }

    @Test
    public void b_severalPickedThenPerRecipientResults() throws Throwable {
        activate(openSendApp(), 2);
        javax.microedition.lcdui.List picker = (javax.microedition.lcdui.List) Phone.waitFor(Phone.type("unnamed.ItemListScreen"), 5000);
        assertEquals(2, picker.size());
        picker.setSelectedIndex(0, true);
        picker.setSelectedIndex(1, true);
        fire(picker, 278);
        Form form = (Form) waitScreen(text(12), 5000);
        ((TextField) form.get(1)).setString("Anna");
        fire(form, 6006);
        String body = reply(3, "r=30");
        assertTrue(body, body.indexOf("393331112222") > 0 && body.indexOf("393334445555") > 0);
        Displayable results = waitScreen(text(10021), 5000);
        fire(results, 281);
        Phone.waitFor(Phone.type("unnamed.MainMenu2"), 8000);
    }

    @Test
    public void c_inviteAfterASend() throws Throwable {
        javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) Phone.waitFor(Phone.type("unnamed.MainMenu2"), 8000);
        Phone.select(menu, 0);
        Thread.sleep(1100);
        Form editor = (Form) Phone.waitFor(Phone.type("unnamed.EditorForm2"), 5000);
        ((TextField) editor.get(0)).setString("393339998888");
        activate(editor, editor.size() - 1); // "write the message"
        TextBox text = (TextBox) Phone.waitFor(TextBox.class, 5000);
        text.setString("Hello");
        fire(text, 6006);
        Phone.select((javax.microedition.lcdui.List) Phone.waitFor(Phone.type("unnamed.AccountListScreen"), 5000), 0);
        reply(4, "r=22&c=1&n=10&x=1"); // sent; the recipient does not use the app yet (kind 1)
        Alert sent = (Alert) Phone.waitFor(Alert.class, 5000);
        Phone.fire(sent, (Command) Phone.commands(sent).elementAt(0));

        Form prompt = (Form) waitScreen(text(6106), 5000);
        String expected = text(6075).replace("%DEST%", "393339998888");
        assertEquals(expected, ((javax.microedition.lcdui.StringItem) prompt.get(0)).getText());
        fire(prompt, 23);
        String body = reply(5, "r=20");
        assertTrue(body, body.indexOf("393339998888") > 0);
        alertOver(10005, "unnamed.MainMenu2");
    }
}
