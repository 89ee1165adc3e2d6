package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * The channels come from a configuration sync; the first status update asks for them,
 * the next one opens the text screen, where a photo from the camera (the stand-in's blank frame) is
 * taken, previewed, removed, taken again and posted with the text.
 */
public class StatusUpdateTest {

    static boolean has(Displayable d, int labelId) throws Exception {
        for (int i = 0; i < Phone.commands(d).size(); ++i) {
            if (((Command) Phone.commands(d).elementAt(i)).getLabel().equals(Phone.text(labelId))) {
                return true;
            }
        }
        return false;
    }

    static TextBox photo(TextBox box) throws Exception {
        Phone.fire(box, 227);
        Phone.fire(Phone.waitFor(Phone.type("unnamed.DisplayHost"), 3000), 228);
        Form preview = (Form) Phone.waitFor(Phone.type("unnamed.ResultForm"), 5000);
        assertTrue(preview.get(0) instanceof ImageItem);
        Phone.fire(preview, 231);
        return (TextBox) Phone.waitFor(Phone.type("unnamed.ComposeScreen2"), 3000);
    }

    @Test
    public void postsTextAndPhotoToTheChosenChannels() throws Exception {
        Phone.start(new String[0]);
        Phone.waitFor(Phone.type("unnamed.MainForm"), 10000);
        Phone.toMain("mario", "secret");
        Phone.server.enqueue("r=20");
        ComposeSendTest.waitRequests(1);
        ComposeTextTest.row((List) Phone.display().getCurrent(), 1007);
        ComposeTextTest.row((List) Phone.waitFor(Phone.type("unnamed.MainMenu"), 3000), 1010);
        Thread.sleep(200);
        Phone.server.enqueue("r=20&u=0&cb=1&t_s0=100&t_o0=1&t_g0=Twitter&t_m0=140&t_c0=2&t_s1=101&t_o1=2&t_g1=Facebook&t_m1=400&t_c1=2");
        Phone.select((List) Phone.display().getCurrent(), 1);
        Phone.fire(Phone.waitFor(Phone.type("unnamed.StatusForm3"), 3000), 289);
        ComposeSendTest.waitRequests(2);
        ComposeSendTest.dismiss((Alert) Phone.waitFor(Alert.class, 5000));

        ComposeTextTest.row(Phone.menu(), 10);
        List channels = (List) Phone.waitFor(Phone.type("unnamed.MenuList"), 3000);
        assertEquals("Facebook", channels.getString(1));
        channels.setSelectedIndex(1, true);
        Phone.fire(channels, 281);
        // back on the main screen within the second that the menu waits before its "still here" warning
        ComposeSendTest.dismiss((Alert) Phone.waitFor(Alert.class, 3000));
        ComposeTextTest.row(Phone.menu(), 10);
        TextBox box = (TextBox) Phone.waitFor(Phone.type("unnamed.ComposeScreen2"), 3000);

        box = photo(box);
        Phone.fire(box, 234);
        Phone.fire(Phone.waitFor(Phone.type("unnamed.ResultForm"), 3000), 19);
        Phone.fire(Phone.waitFor(Phone.type("unnamed.ComposeScreen2"), 3000), 235);
        assertFalse(has(box, 235));
        box = photo(box);
        // the channels picked again from the text screen, Twitter left unticked
        Phone.fire(box, 11000);
        Phone.fire(Phone.waitFor(Phone.type("unnamed.MenuList"), 3000), 281);
        box = (TextBox) Phone.waitFor(Phone.type("unnamed.ComposeScreen2"), 3000);
        Thread.sleep(1100); // past the menu's one-second check, as a user typing is
        box.setString("Al mare");
        Phone.server.enqueue("r=20");
        Phone.fire(box, 6006);
        // the published reply clears the stored last status text that the send kept
        for (int i = 0; i < 100 && Phone.call("unnamed.Dispatcher", "getLastSentText", new Object[0]) != null; ++i) {
            Thread.sleep(50);
        }
        assertEquals(null, Phone.call("unnamed.Dispatcher", "getLastSentText", new Object[0]));
        String body = ComposeSendTest.lastBody();
        // the text, the one ticked channel's entry (index 0), then the photo
        assertTrue(body, body.indexOf("Al%20mare0iVBORw0KGgo") > 0);
        assertTrue(Phone.server.requests().size() == 3);
    }
}
