package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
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

/**
 * The contacts jobs on a phone with a contact book (JSR-75): the local address book (add, edit,
 * delete, field checks), the import from the phone book, choosing recipients on the compose form,
 * saving the service's numbers after a configuration sync, and finding friends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        System.setProperty("microedition.pim.version", "1.0");
        Phone.start(new String[0]);
        Phone.waitFor(Phone.type("unnamed.MainForm"), 20000);
        // a logged-in user (the log-in reply cannot be dispatched here), whose start goes to the
        // main screen as startApp does for error code 105
        Phone.toMain("mario", "secret1");
        // the main screen's first poll goes unanswered before any reply is queued
        waitRequests(1);
        Thread.sleep(3500);
    }

    private static Vector waitRequests(int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (Phone.server.requests().size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return new Vector(Phone.server.requests());
    }

    private static Displayable screen(String type) throws Exception {
        return Phone.waitFor(Phone.type("unnamed." + type), 5000);
    }

    /** Picks a row of the menu of that type, and waits for the menu to give way. */
    private static void pick(String type, int row) throws Exception {
        List list = (List) screen(type);
        Phone.select(list, row);
        long end = System.currentTimeMillis() + 5000;
        while (Phone.display().getCurrent() == list && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    private static String[] rows(List list) {
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    private static void assertRows(String expected, Displayable list) {
        assertEquals(expected, java.util.Arrays.asList(rows((List) list)).toString());
    }

    /** Saves the contact form with the given name and number. */
    private static void save(String name, String number) throws Exception {
        Form form = (Form) screen("CredentialsForm");
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(1)).setString(number);
        Phone.fire(form, 280);
    }

    /** Shows the warning's text, then goes back from it. */
    private static String warning() throws Exception {
        Alert alert = (Alert) Phone.waitFor(Alert.class, 5000);
        String text = alert.getString();
        Phone.fire(alert, (Command) Phone.commands(alert).elementAt(0));
        return text;
    }

    private static String field(Displayable form, int i) throws Exception {
        return ((TextField) Phone.call(form, "getField", new Object[]{new Integer(i)})).getString();
    }

    @Test
    public void a_addressBookAddEditDelete() throws Exception {
        List main = (List) screen("MainMenu2");
        pick("MainMenu2", main.size() - 1);
        Phone.fire(screen("ItemListScreen"), 6000);
        save("Anna", "");
        assertEquals("Il campo numero non può essere vuoto", warning());
        save("Anna", "12ab");
        assertEquals(Phone.text(2077), warning());
        save("Anna", "333 1234567");
        assertRows("[Anna 3331234567]", screen("ItemListScreen"));

        Phone.fire(screen("ItemListScreen"), 6000);
        save("Bruno", "3471112223");
        List book = (List) screen("ItemListScreen");
        assertRows("[Anna 3331234567, Bruno 3471112223]", book);
        book.setSelectedIndex(0, true);
        Phone.fire(book, 286);
        assertEquals("Anna", ((TextField) ((Form) screen("CredentialsForm")).get(0)).getString());
        save("Anna B", "3331234567");
        book = (List) screen("ItemListScreen");
        book.setSelectedIndex(1, true);
        Phone.fire(book, 286);
        Phone.fire(screen("CredentialsForm"), 279);
        assertRows("[Anna B 3331234567]", screen("ItemListScreen"));
        assertEquals(new Integer(1), Phone.call("unnamed.Dispatcher", "countContacts", new Object[0]));
    }

    @Test
    public void b_importFromThePhoneBook() throws Exception {
        Phone.call("javax.microedition.pim.PIM", "addContact", new Object[]{"Anna B", new String[]{"3331234567", "0612345"}});
        Phone.call("javax.microedition.pim.PIM", "addContact", new Object[]{"Carlo", new String[]{"3479998887", "3401112222"}});
        Phone.call("javax.microedition.pim.PIM", "addContact", new Object[]{"Dora", new String[]{"3386665554"}});
        Phone.fire(screen("ItemListScreen"), 5003);
        long end = System.currentTimeMillis() + 5000;
        List list = (List) screen("ItemListScreen");
        while ((!Phone.text(5003).equals(list.getTitle()) || list.size() < 2) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertRows("[Carlo, Dora]", list);
        list.setSelectedIndex(0, true);
        Phone.fire(list, 278);
        assertRows("[Anna B 3331234567, Carlo 3479998887]", screen("ItemListScreen"));
    }

    @Test
    public void c_chooseRecipientsFromTheBookAndTheHistory() throws Exception {
        Object sent = Phone.type("unnamed.Contact2").getConstructor(new Class[]{String.class}).newInstance(new Object[]{"3486660001"});
        Phone.type("unnamed.Contact2").getField("name").set(sent, "Elena");
        Phone.call("unnamed.Dispatcher", "saveRecipient", new Object[]{sent});
        Phone.call("ralbezo.Ralbezo", "countUnread", new Object[0]);
        // after the first sync, the compose form shows the name of a typed number above its field
        Phone.call(Phone.call("unnamed.Settings", "getInstance", new Object[0]), "setFirstRun", new Object[]{Boolean.TRUE});
        Phone.fire(screen("ItemListScreen"), 19);
        pick("MainMenu2", 0);
        Form compose = (Form) screen("EditorForm2");
        TextField typed = (TextField) compose.get(0);
        typed.setString("348 666 0001");
        Phone.call(Phone.field(compose, "commandListener"), "itemStateChanged", new Object[]{typed});
        long end = System.currentTimeMillis() + 5000;
        while (!"Elena".equals(((StringItem) compose.get(1)).getText()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("Elena", ((StringItem) compose.get(1)).getText());
        typed.setString("");
        Phone.fire(compose, 5000);
        List book = (List) screen("ItemListScreen");
        book.setSelectedIndex(1, true);
        Phone.fire(book, 278);
        Displayable form = screen("EditorForm2");
        assertEquals("3479998887", field(form, 0));
        Phone.fire(form, 5001);
        List history = (List) screen("ItemListScreen");
        assertRows("[Elena]", history);
        history.setSelectedIndex(0, true);
        Phone.fire(history, 278);
        assertEquals("3486660001", field(screen("EditorForm2"), 1));
    }

    /** The configuration sync from the settings, with the given reply. */
    private static Alert sync(String reply) throws Exception {
        pick("MainMenu2", 6);
        pick("MainMenu", 3);
        pick("MainMenu", 1);
        Phone.server.enqueue(reply);
        Phone.fire(screen("StatusForm3"), 289);
        return (Alert) Phone.waitFor(Alert.class, 10000);
    }

    @Test
    public void d_saveTheServiceNumbersInThePhoneBook() throws Exception {
        // a menu row still shown a second after it was picked gets a warning: a user is slower
        Thread.sleep(1000);
        Phone.fire(screen("EditorForm2"), 19);
        Vector book = (Vector) Phone.call("javax.microedition.pim.PIM", "getContacts", new Object[0]);
        // the first sync stores the numbers, a second with the same ones writes nothing; a later one
        // that finds them changed writes them in
        for (int i = 0; i < 2; ++i) {
            Alert done = sync("r=20&am_=3209990001&am_=3209990002");
            Phone.fire(done, (Command) Phone.commands(done).elementAt(0));
            assertEquals(3, book.size());
        }
        Alert done = sync("r=20&am_=3209990001&am_=3209990003");
        long end = System.currentTimeMillis() + 5000;
        while (book.size() < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Object saved = book.lastElement();
        Class item = Phone.type("javax.microedition.pim.PIMItem");
        java.lang.reflect.Method get = item.getMethod("getString", new Class[]{int.class, int.class});
        Integer name = new Integer(105);
        Integer tel = new Integer(115);
        assertEquals(Phone.text(200), get.invoke(saved, new Object[]{name, new Integer(0)}));
        assertEquals("3209990003", get.invoke(saved, new Object[]{tel, new Integer(1)}));
        // the next change goes into that contact, its old numbers replaced
        Phone.fire(done, (Command) Phone.commands(done).elementAt(0));
        sync("r=20&am_=3209990001&am_=3209990004");
        end = System.currentTimeMillis() + 5000;
        while (book.size() == 4 && !"3209990004".equals(get.invoke(saved, new Object[]{tel, new Integer(1)})) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(4, book.size());
        assertEquals(new Integer(2), item.getMethod("countValues", new Class[]{int.class}).invoke(saved, new Object[]{tel}));
    }

    @Test
    public void e_findFriendsSendsTheContactsAndMarksThoseOfTheService() throws Exception {
        Alert done = (Alert) Phone.waitFor(Alert.class, 5000);
        Phone.fire(done, (Command) Phone.commands(done).elementAt(0));
        int before = Phone.server.requests().size();
        pick("MainMenu2", 6);
        pick("MainMenu", 3);
        pick("MainMenu", 0);
        Phone.server.enqueue("r=20&s_=1&s_=0&s_=1&s_=0");
        Phone.fire(screen("MainForm"), 214);
        String body = ((stubs.ServiceStandIn.Recorded) waitRequests(before + 1).get(before)).body;
        // the reply flags one value per contact: Anna B and Dora use the service, and their count shows
        Form found = (Form) screen("MainForm");
        assertEquals(Phone.text(1137) + " 2", ((StringItem) found.get(0)).getText());
        assertEquals(Boolean.TRUE, Phone.field(Phone.call("unnamed.Dispatcher", "findRecipientByNumber", new Object[]{"3331234567"}), "enabled"));
        assertEquals(Boolean.FALSE, Phone.field(Phone.call("unnamed.Dispatcher", "findRecipientByNumber", new Object[]{"3479998887"}), "enabled"));
        String[] numbers = {"3331234567", "0612345", "3479998887", "3401112222", "3386665554", "3209990001"};
        for (int i = 0; i < numbers.length; i++) {
            assertTrue(body, body.indexOf(numbers[i]) != -1);
        }
        assertTrue(body, body.indexOf("Dora") != -1);
    }
}
