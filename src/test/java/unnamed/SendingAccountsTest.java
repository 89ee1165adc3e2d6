package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The account menu (main menu) opens the sending accounts; an account is added by type,
 * checked, edited, moved and deleted there.
 */
public class SendingAccountsTest {

    static void set(Form form, int item, String text) {
        ((TextField) form.get(item)).setString(text);
    }

    static List list(int rows) throws Exception {
        return MessageListsTest.rows("unnamed.AccountListScreen", rows);
    }

    @Test
    public void addCheckEditMoveAndDeleteAnAccount() throws Exception {
        MessageListsTest.start();
        Phone.server.enqueue("r=20");
        Phone.toMain("alice", "secret1");
        MessageListsTest.open(((List) MessageListsTest.screen("unnamed.MainMenu2")).size() - 2);
        Phone.select((List) MessageListsTest.screen("unnamed.MainMenu"), 2);
        // no account of a two-digit service yet: the list of types to add one
        List types = (List) MessageListsTest.screen("unnamed.RecordList");
        assertEquals("SMS tim", types.getString(4));
        Phone.select(types, 4);
        Form form = (Form) MessageListsTest.screen("unnamed.EntryForm");
        Phone.fire(form, 280);
        Alert check = MessageListsTest.alert(Phone.text(2057));
        Phone.fire(check, (javax.microedition.lcdui.Command) Phone.commands(check).elementAt(0));
        form = (Form) MessageListsTest.screen("unnamed.EntryForm");
        set(form, 0, "My tim");
        set(form, 1, "3331234567");
        set(form, 2, "pw");
        set(form, 3, "REF1");
        Phone.fire(form, 280);
        assertEquals("My tim", list(5).getString(3));
        // with an account of its own, the menu row opens the accounts at once
        Phone.fire(list(5), 19);
        Phone.select((List) MessageListsTest.screen("unnamed.MainMenu"), 2);
        List accounts = list(5);
        accounts.setSelectedIndex(3, true);
        Phone.fire(accounts, 291);
        accounts = list(5);
        assertEquals("My tim", accounts.getString(2));
        assertEquals("Basic", accounts.getString(3));
        Phone.select(accounts, 2);
        form = (Form) MessageListsTest.screen("unnamed.EntryForm");
        assertEquals("REF1", ((TextField) form.get(3)).getString());
        set(form, 0, "Work");
        Phone.fire(form, 280);
        accounts = list(5);
        assertEquals("Work", accounts.getString(2));
        // a changed reference alone asks before it is dropped
        Phone.select(accounts, 2);
        form = (Form) MessageListsTest.screen("unnamed.EntryForm");
        set(form, 3, "REF2");
        Phone.fire(form, 19);
        Phone.fire(MessageListsTest.alert(Phone.text(1087)), 23);
        accounts = list(5);
        // a service account of one digit stays; the added one goes
        accounts.setSelectedIndex(3, true);
        Phone.fire(accounts, 279);
        Alert kept = MessageListsTest.alert(Phone.text(2012));
        Phone.fire(kept, (javax.microedition.lcdui.Command) Phone.commands(kept).elementAt(0));
        accounts = list(5);
        accounts.setSelectedIndex(2, true);
        Phone.fire(accounts, 279);
        assertEquals("Basic", list(4).getString(2));
        // the reference page of the connection setup asks too
        Phone.fire(list(4), 19);
        Phone.select((List) MessageListsTest.screen("unnamed.MainMenu"), 3);
        Phone.select(list(4), 0);
        set((Form) MessageListsTest.screen("unnamed.EntryForm"), 0, "REF3");
        Phone.fire(MessageListsTest.screen("unnamed.EntryForm"), 19);
        Phone.fire(MessageListsTest.alert(Phone.text(1087)), 23);
        list(4);
        // every service switched off (state 0): the list of the active accounts opens, empty
        Phone.fire(list(4), 19);
        int[] ids = (int[]) Phone.call("unnamed.Dispatcher", "listDeliveryIds", new Object[]{new Byte((byte) 99), Boolean.TRUE});
        for (int i = 0; i < ids.length; ++i) {
            Object account = Phone.call("unnamed.Dispatcher", "getDelivery", new Object[]{new Integer(ids[i])});
            account.getClass().getField("deliveryStatus").setByte(account, (byte) 0);
            Phone.call("unnamed.Dispatcher", "updateDelivery", new Object[]{account, Boolean.TRUE});
        }
        Phone.select((List) MessageListsTest.screen("unnamed.MainMenu"), 1);
        list(0);
    }
}
