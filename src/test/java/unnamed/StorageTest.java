package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The storage layer in the running MIDlet: settings and a delivery read back from MicroEmulator's RMS
 * as they were written, the default data of a first start and Dispatcher's look-ups.
 */
public class StorageTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(new String[0]);
        Phone.waitFor(Phone.type("unnamed.MainForm"), 20000);
    }

    /** The record a StateHolder writes. */
    private static byte[] bytes(Object holder) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Phone.call(holder, "writeTo", new Object[]{new DataOutputStream(out)});
        return out.toByteArray();
    }

    private static Object dispatcher(String method, Object[] args) throws Exception {
        return Phone.call("unnamed.Dispatcher", method, args);
    }

    @Test
    public void settingsAndADeliveryReadBackFromTheirStores() throws Exception {
        Object settings = Phone.call("unnamed.Settings", "getInstance", new Object[0]);
        Phone.call(settings, "setUsername", new Object[]{"anna"});
        Phone.call(settings, "setServerHost", new Object[]{"127.0.0.1:8080"});
        Phone.call(settings, "setReportMode", new Object[]{new Integer(3)});
        Phone.call(settings, "setLastCheckTime", new Object[]{new Long(1234567L)});
        Phone.call(settings, "setTheme", new Object[]{new Byte((byte) 2)});
        byte[] written = bytes(settings);
        // a fresh start reads the settings from their store
        java.lang.reflect.Field instance = Phone.type("unnamed.Settings").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Object reread = Phone.call("unnamed.Settings", "getInstance", new Object[0]);
        assertTrue(reread != settings);
        assertEquals("anna", Phone.call(reread, "getUsername", new Object[0]));
        assertEquals(new Integer(3), Phone.call(reread, "getReportMode", new Object[0]));
        assertArrayEquals(written, bytes(reread));

        Object delivery = Phone.type("unnamed.SmsMessage").newInstance();
        Object[] fields = {"type", new Integer(100), "name", "Twitter", "recipient", "+39333", "sender", "anna",
                "reference", "r1", "selected", Boolean.TRUE, "body", "ciao"};
        for (int i = 0; i < fields.length; i += 2) {
            java.lang.reflect.Field f = delivery.getClass().getField((String) fields[i]);
            f.set(delivery, fields[i + 1]);
        }
        dispatcher("saveDelivery", new Object[]{delivery, Boolean.FALSE});
        Object id = Phone.field(delivery, "id");
        Object read = dispatcher("getDelivery", new Object[]{id});
        assertArrayEquals(bytes(delivery), bytes(read));
        assertEquals(id, dispatcher("findDeliveryIdByType", new Object[]{new Integer(100)}));
    }

    @Test
    public void firstStartSeedsTheDefaultDataAndLooksItUp() throws Exception {
        // services and their deliveries, linked by type
        Object base = dispatcher("getService", new Object[]{new Integer(4)});
        assertEquals(Phone.text(205), Phone.field(base, "text"));
        Object delivery = dispatcher("getDelivery", new Object[]{dispatcher("findDeliveryIdByType", new Object[]{new Integer(4)})});
        assertEquals(Phone.text(205), Phone.field(delivery, "name"));
        assertEquals(new Integer(-1), dispatcher("findDeliveryIdByType", new Object[]{new Integer(77)}));
        try {
            dispatcher("getService", new Object[]{new Integer(77)});
            fail("no service of type 77");
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertEquals("unnamed.AbortException", e.getCause().getClass().getName());
        }
        // templates in their order, the welcome message, predefined texts, prefixes, purchase options
        int[] templates = (int[]) dispatcher("listTemplateIds", new Object[0]);
        assertEquals(7, templates.length);
        Object first = dispatcher("getTemplate", new Object[]{new Integer(templates[0])});
        assertEquals(Phone.text(1186), Phone.field(first, "name"));
        assertEquals(Boolean.FALSE, dispatcher("isReceivedMessagesEmpty", new Object[0]));
        assertEquals(Phone.text(6075), dispatcher("getPredefinedText", new Object[]{new Integer(1)}));
        assertEquals(null, dispatcher("getPredefinedText", new Object[]{new Integer(8)}));
        assertTrue(((String) dispatcher("getPrefixes", new Object[0])).startsWith("320,323,"));
        Object options = dispatcher("getPurchaseOptions", new Object[0]);
        assertArrayEquals(new int[]{10, 15, 20, 30, 40, 50}, (int[]) Phone.field(options, "ids"));
    }
}
