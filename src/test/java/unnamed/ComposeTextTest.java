package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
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
 * The text screen: templates (insert; add, move, delete) and shortening, which the
 * screen offers in Italian (its word rules are Italian).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComposeTextTest {

    @BeforeClass
    public static void start() throws Exception {
        Locale.setDefault(Locale.ITALY);
        System.setProperty("microedition.locale", "it-IT");
        Phone.start(new String[0]);
        Phone.waitFor(Phone.type("unnamed.MainForm"), 10000);
        Phone.toMain("mario", "secret");
    }

    static void row(List list, int textId) throws Exception {
        for (int i = 0; i < list.size(); ++i) {
            if (list.getString(i).startsWith(Phone.text(textId))) {
                Phone.select(list, i);
                return;
            }
        }
        throw new AssertionError("no row " + Phone.text(textId));
    }

    static TextBox textScreen() throws Exception {
        row(Phone.menu(), 3);
        Form form = (Form) Phone.waitFor(Phone.type("unnamed.EditorForm2"), 3000);
        ((TextField) form.get(0)).setString("3331234567");
        Phone.fire(form, 281);
        return (TextBox) Phone.waitFor(Phone.type("unnamed.ComposeScreen2"), 3000);
    }

    static void back(TextBox box) throws Exception {
        Phone.fire(box, 19);
        Phone.fire(Phone.waitFor(Phone.type("unnamed.EditorForm2"), 3000), 19);
    }

    @Test
    public void a_templateReplacesTheText() throws Exception {
        TextBox box = textScreen();
        Phone.fire(box, 245);
        Phone.select((List) Phone.waitFor(Phone.type("unnamed.MessageListScreen"), 3000), 2);
        Phone.waitFor(Phone.type("unnamed.ComposeScreen2"), 3000);
        assertEquals(Phone.text(1188), box.getString());
        back(box);
    }

    @Test
    public void b_templatesAreAddedMovedAndDeleted() throws Exception {
        row(Phone.menu(), 1007);
        row((List) Phone.waitFor(Phone.type("unnamed.MainMenu"), 3000), 1009);
        Thread.sleep(200);
        row((List) Phone.display().getCurrent(), 1052);
        List list = (List) Phone.waitFor(Phone.type("unnamed.MessageListScreen"), 3000);
        assertEquals(7, list.size());
        Phone.fire(list, 277);
        TextBox editor = (TextBox) Phone.waitFor(TextBox.class, 3000);
        editor.setString("Arrivo subito");
        Phone.fire(editor, 289);
        assertEquals("Arrivo subito", list.getString(7));
        Phone.fire(list, 291);
        assertEquals("Arrivo subito", list.getString(6));
        assertEquals(Phone.text(1192), list.getString(7));
        list.setSelectedIndex(0, true);
        Phone.fire(list, 279);
        assertEquals(7, list.size());
        assertEquals(Phone.text(1187), list.getString(0));
        int[] ids = (int[]) Phone.call("unnamed.Dispatcher", "listTemplateIds", new Object[0]);
        assertEquals(7, ids.length);
        for (int i = 0; i < 3 && !Phone.type("unnamed.MainMenu2").isInstance(Phone.display().getCurrent()); ++i) {
            Phone.fire(Phone.display().getCurrent(), 19);
            Thread.sleep(200);
        }
        // the main menu warns when it is still shown a second after a row was picked
        Thread.sleep(1100);
        if (Phone.display().getCurrent() instanceof javax.microedition.lcdui.Alert) {
            ComposeSendTest.dismiss((javax.microedition.lcdui.Alert) Phone.display().getCurrent());
        }
    }

    @Test
    public void c_higherGaugeShortensMore() throws Exception {
        TextBox box = textScreen();
        String text = "Non posso venire domani perche' sono a casa con te";
        box.setString(text);
        Phone.fire(box, 6008);
        Form form = (Form) Phone.waitFor(Phone.type("unnamed.EditorForm"), 3000);
        String low = shorten(form, 2);
        String high = shorten(form, 5);
        assertTrue(low, low.length() < text.length() && low.startsWith("Nn poxo"));
        assertTrue(high, high.length() < low.length());
        Phone.fire(form, 281);
        Phone.waitFor(Phone.type("unnamed.ComposeScreen2"), 3000);
        assertEquals(high, box.getString());
        back(box);
    }

    /** Moves the gauge as the user does, and returns the text shown. */
    static String shorten(final Form form, int level) throws Exception {
        final Gauge gauge = (Gauge) form.get(0);
        gauge.setValue(level);
        final java.lang.reflect.Method fire = Form.class.getDeclaredMethod("fireItemStateListener", new Class[]{Item.class});
        fire.setAccessible(true);
        final Object done = new Object();
        synchronized (done) {
            Phone.display().callSerially(new Runnable() {
                public void run() {
                    try {
                        fire.invoke(form, new Object[]{gauge});
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    } finally {
                        synchronized (done) {
                            done.notifyAll();
                        }
                    }
                }
            });
            done.wait(5000);
        }
        return ((StringItem) form.get(1)).getText();
    }
}
