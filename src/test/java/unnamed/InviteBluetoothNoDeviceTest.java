package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.List;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/** A Bluetooth search with no phone around ends on an empty device list that offers only leaving. */
public class InviteBluetoothNoDeviceTest {

    @Test
    public void emptyListWhenNoPhoneIsFound() throws Throwable {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        Phone.start(new String[0]);
        InviteFriendTest.startReturningUser(new String[0]);
        InviteFriendTest.fire(InviteFriendTest.openSendApp(), 10008);
        InviteFriendTest.fire(InviteFriendTest.waitScreen(InviteFriendTest.text(12), 5000), 23);
        List devices = (List) Phone.waitFor(Phone.type("unnamed.MenuList"), 20000);
        assertEquals(0, devices.size());
        assertEquals(null, devices.getTicker());
        assertFalse(Phone.commands(devices).contains(Phone.field("unnamed.ScreenController2", "selectCommand")));
        InviteFriendTest.fire(devices, 19);
        Phone.waitFor(Phone.type("unnamed.DetailForm"), 5000);
    }
}
