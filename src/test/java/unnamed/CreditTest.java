package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Credit and usage counters, from the settings' account page: the credits per account with their total, the
 * messages sent per account, the reset of the partial (messages) and of all counters (also credits), the plan page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CreditTest {

    @Test
    public void countersShowAndReset() throws Exception {
        List menu = AdsTest.openMainScreen(false);
        // what the sends counted (the send job adds them up): messages and credits of each active account
        Object app = Phone.call("ralbezo.Ralbezo", "getInstance", new Object[0]);
        int[] ids = (int[]) Phone.call(app, "filterItemIds", new Object[]{new Integer(1), Boolean.TRUE});
        for (int i = 0; i < ids.length; ++i) {
            Object account = Phone.call("unnamed.Dispatcher", "getDelivery", new Object[]{new Integer(ids[i])});
            account.getClass().getField("count").setInt(account, i + 1);
            account.getClass().getField("credits").setInt(account, 10 * (i + 1));
            account.getClass().getField("timestamp").setLong(account, System.currentTimeMillis());
            Phone.call("unnamed.Dispatcher", "updateDelivery", new Object[]{account, Boolean.FALSE});
        }
        Phone.call(app, "loadItemTables", new Object[0]);

        AdsTest.select(menu, 6);
        AdsTest.select((List) Phone.waitFor(Phone.type("unnamed.MainMenu"), 5000), 1);
        String account = Phone.text(1009);
        for (int i = 0; i < 100 && !account.equals(Phone.display().getCurrent().getTitle()); ++i) {
            Thread.sleep(50);
        }
        AdsTest.select((List) Phone.display().getCurrent(), 4);
        Form form = (Form) Phone.waitFor(Phone.type("unnamed.MessageForm"), 5000);
        String total = Phone.text(1156);
        // today's messages (credits) per account and their total
        assertEquals(Phone.text(1154) + "|" + Phone.text(1153) + "4|" + Phone.text(1155) + "|" + total
                + "100|Top: 10|Classic: 20|Basic: 30|Phone SMS: 40|", text(form));
        // the messages counted per account
        fire(form, "cmdMessageCounts");
        assertEquals("Top: 1|Classic: 2|Basic: 3|Phone SMS: 4|", text(form).substring(text(form).indexOf("Top")));
        // back on the credits page, the partial reset clears the messages counted and keeps the credits
        fire(form, "cmdCredits");
        fire(form, "cmdResetPartial");
        fire(form, "cmdConfirmPartial");
        assertEquals("100|Top: 10|Classic: 20|Basic: 30|Phone SMS: 40|", text(form).substring(text(form).indexOf(total) + total.length()));
        fire(form, "cmdMessageCounts");
        assertEquals("Top: 0|Classic: 0|Basic: 0|Phone SMS: 0|", text(form).substring(text(form).indexOf("Top")));
        // the total reset also clears the credits, in the stored accounts too
        fire(form, "cmdResetAll");
        fire(form, "cmdConfirmAll");
        assertEquals("0|Top: 0|Classic: 0|Basic: 0|Phone SMS: 0|", text(form).substring(text(form).indexOf(total) + total.length()));
        Object stored = Phone.call("unnamed.Dispatcher", "getDelivery", new Object[]{new Integer(ids[2])});
        assertEquals(0, ((Integer) Phone.field(stored, "credits")).intValue() + ((Integer) Phone.field(stored, "count")).intValue());
        // with no account on a plan, the plan page says so
        fire(form, "cmdPlan");
        assertEquals(Phone.text(2037) + "|" + Phone.text(2047) + "|", text(form));
        // its reset, with no pending account (a session entered through a log-in), keeps the page
        java.lang.reflect.Field pending = Phone.type("ralbezo.Ralbezo").getField("pendingIndex");
        int id = pending.getInt(null);
        pending.setInt(null, -1);
        Phone.call(Phone.call(form, "getCommandListener", new Object[0]), "commandAction", new Object[]{Phone.field("unnamed.SendController", "cmdStatus"), form});
        assertEquals(form, Phone.display().getCurrent());
        // with one, it opens the pending account
        pending.setInt(null, id);
        fire(form, "cmdStatus");
        Phone.waitFor(Phone.type("unnamed.EntryForm"), 5000);
    }

    /**
     * Buying credit from the credit page (a premium account on a phone with the file API): the card page refuses an
     * empty field and sends nothing; filled, its amount, card and fields go to the service, and the reply's text
     * shows over the credit page; a voucher that the service refuses shows its error over the voucher page; the data page
     * refuses both card fields blank and sends with only the first.
     */
    @Test
    public void purchaseGoesToTheServiceAndItsReplyShows() throws Exception {
        // the advanced menu that the user turns on in the settings, on a phone with the file API
        Phone.call(Phone.call("unnamed.Settings", "getInstance", new Object[0]), "setPremium", new Object[]{Boolean.TRUE});
        Phone.type("ralbezo.Ralbezo").getField("hasLocalFileApi").setBoolean(null, true);
        Form form = creditPage();
        fire(form, "cmdInfo");
        fire(form, "cmdOpenList");
        assertEquals(Phone.text(251), form.getTitle());
        int before = Phone.server.requests().size();
        fire(form, "cmdSubmit");
        Alert warning = (Alert) Phone.waitFor(Alert.class, 5000);
        assertEquals(Phone.text(3061), warning.getString());
        assertEquals(before, Phone.server.requests().size());
        Phone.fire(warning, (Command) Phone.commands(warning).elementAt(0));
        String[] values = {"41111111", "12", "2030", "ViaRoma1", "Milano", "20100"};
        for (int i = 0, f = 0; i < form.size(); ++i) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(values[f++]);
            }
        }
        ((javax.microedition.lcdui.ChoiceGroup) Phone.field(form, "secondaryChoice")).setSelectedIndex(1, true);
        Phone.server.enqueue("r=110");
        fire(form, "cmdSubmit");
        Alert reply = waitAlert(Phone.text(3020));
        assertEquals(Phone.text(3020) + Phone.text(3021) + "\u20ac10 " + Phone.text(3017) + ".", reply.getString());
        assertEquals(Phone.text(249), form.getTitle());
        String body = AccountSetupTest.body(Phone.server.requests(), before);
        assertTrue(body, body.indexOf("41111111" + "10" + "2" + "122030ViaRoma1Milano20100" + "1") != -1);
        // the voucher page, from the buy page: the service refuses the code
        form = creditPage();
        fire(form, "cmdInfo");
        fire(form, "cmdInfo");
        ((TextField) form.get(form.size() - 1)).setString("123456");
        Phone.server.enqueue("r=191");
        fire(form, "cmdContinue");
        assertEquals(Phone.text(3053), waitAlert(Phone.text(3053)).getString());
        assertTrue(AccountSetupTest.body(Phone.server.requests(), before + 1).indexOf("123456") != -1);
        // the data page: the first card field, the one without spaces, will do alone
        form = creditPage();
        fire(form, "cmdInfo");
        fire(form, "cmdContinue");
        ((TextField) Phone.field(form, "pinField")).setString("123");
        ((TextField) Phone.field(form, "nameField")).setString("Mario Rossi");
        AccountSetupTest.expectWarning(form, 280, 3061);
        ((TextField) Phone.field(form, "recipientField")).setString("4111222233334444");
        Phone.server.enqueue("r=110");
        fire(form, "cmdSaveForm");
        waitAlert(Phone.text(3020));
        assertTrue(AccountSetupTest.body(Phone.server.requests(), before + 2).indexOf("4111222233334444") != -1);
    }

    /** Opens the credit page as the settings' account page does, and waits for its new form. */
    private static Form creditPage() throws Exception {
        Object old = Phone.display().getCurrent();
        Phone.call(Phone.call("ralbezo.Ralbezo", "getInstance", new Object[0]), "showNoticeScreen", new Object[]{null, new Integer(0), null});
        for (int i = 0; i < 100 && Phone.display().getCurrent() == old; ++i) {
            Thread.sleep(50);
        }
        return (Form) Phone.waitFor(Phone.type("unnamed.MessageForm"), 5000);
    }

    private static Alert waitAlert(String text) throws Exception {
        for (int i = 0; i < 200; ++i) {
            if (Phone.display().getCurrent() instanceof Alert && ((Alert) Phone.display().getCurrent()).getString().startsWith(text)) {
                return (Alert) Phone.display().getCurrent();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alert " + text);
    }

    /** Fires a command that the page shows, named as in SendController (fewer reflective calls than by label). */
    private static void fire(Form form, String name) throws Exception {
        Command c = (Command) Phone.field("unnamed.SendController", name);
        assertTrue(name, Phone.commands(form).contains(c));
        Phone.fire(form, c);
    }

    private static String text(Form form) {
        StringBuffer all = new StringBuffer(form.getTitle() + "|");
        for (int i = 0; i < form.size(); ++i) {
            if (form.get(i) instanceof StringItem) {
                StringItem s = (StringItem) form.get(i);
                all.append(s.getLabel() == null ? "" : s.getLabel()).append(s.getText() == null ? "" : s.getText()).append("|");
            }
        }
        return all.toString();
    }
}
