package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Sending the app by Bluetooth: the search lists the emulated friend's phone, and picking it pushes
 * the note with the user's link, which that phone receives.
 */
public class InviteBluetoothTest {
    private static final Vector received = new Vector();

    @BeforeClass
    public static void start() throws Throwable {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    stubs.ObexPeer.serve(received);
                } catch (Exception e) {
                    // the stack shuts down with the JVM
                }
            }
        });
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        Phone.start(new String[0]);
        InviteFriendTest.startReturningUser(new String[0]);
    }

    @Test
    public void pushesTheInviteToThePhoneFound() throws Throwable {
        Form form = InviteFriendTest.openSendApp();
        InviteFriendTest.fire(form, 10008);
        InviteFriendTest.fire(InviteFriendTest.waitScreen(InviteFriendTest.text(12), 5000), 23);
        List devices = (List) Phone.waitFor(Phone.type("unnamed.MenuList"), 20000);
        for (long end = System.currentTimeMillis() + 20000; (devices.size() == 0 || devices.getTicker() != null) && System.currentTimeMillis() < end;) {
            Thread.sleep(50); // the device found, then its name read under a ticker
        }
        assertEquals(1, devices.size());
        Phone.select(devices, 0);
        for (long end = System.currentTimeMillis() + 10000; received.isEmpty() && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        InviteFriendTest.alertOver(10015, "unnamed.MenuList");
        String link = "http://get.messenger.example/d/i/anna/";
        assertEquals(InviteFriendTest.text(10006).replace("http://get.messenger.example", link), received.elementAt(0));
    }
}
