package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ServiceStandIn;

/**
 * SessionSender in the running MIDlet sends the connectivity probe to the service's stand-in over HTTP, the
 * socket and UDP, and hands the parsed reply to its listener; then its error paths and fallbacks.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceSenderTest {
    private static Object settings;
    /** A second stand-in on the app's fixed UDP port. */
    private static ServiceStandIn udp;
    private static final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
    private static final Vector texts = new Vector();

    @BeforeClass
    public static void startPhone() throws Throwable {
        Phone.start(new String[0]);
        Phone.waitFor(Phone.type("unnamed.MainForm"), 20000);
        settings = call("unnamed.Settings", "getInstance");
        udp = ServiceStandIn.start(0, 30101, null, null);
        udp.setWaitMillis(3000);
    }

    /**
     * Phone.call through a method handle: plain reflective calls, repeated, make the JVM define an accessor
     * class in the MIDlet's class loader, which fails.
     */
    private static Object call(Object target, String name, Object... args) throws Throwable {
        Class c = target instanceof String ? Phone.type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            Method[] all = c.getDeclaredMethods();
            for (int i = 0; i < all.length; ++i) {
                if (all[i].getName().equals(name) && all[i].getParameterTypes().length == args.length) {
                    all[i].setAccessible(true);
                    Object[] full = args;
                    if (!(target instanceof String)) {
                        full = new Object[args.length + 1];
                        full[0] = target;
                        System.arraycopy(args, 0, full, 1, args.length);
                    }
                    return MethodHandles.lookup().unreflect(all[i]).invokeWithArguments(full);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /**
     * A StatusListener of the MIDlet's class space that queues each reply it is given with its status then (after
     * a time-out the sender may still change it).
     */
    private static Object listener() throws Exception {
        final int[] count = new int[1];
        return Proxy.newProxyInstance(Phone.type("unnamed.StatusListener").getClassLoader(),
                new Class[]{Phone.type("unnamed.StatusListener")}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("showResult")) {
                            results.add(new Object[]{args[0], call(args[0], "getStatus")});
                        } else if (m.getName().equals("showText") && args[0] != null) {
                            texts.addElement(args[0]);
                        } else if (m.getName().equals("setCount")) {
                            count[0] = ((Integer) args[0]).intValue();
                        } else if (m.getName().equals("getCount")) {
                            return new Integer(count[0]);
                        }
                        return null;
                    }
                });
    }

    /**
     * Sends the probe in the given transport mode to the service host, with a time-out unless 0, and returns
     * the reply and status the listener gets.
     */
    private static Object[] send(int mode, String host, long timeoutMs, boolean fallbackAllowed) throws Throwable {
        call(settings, "setReportMode", new Integer(mode));
        call(settings, "setServerHost", host);
        Object request = call("unnamed.RequestFactory", "newDefaultRequest");
        if (timeoutMs > 0) {
            request.getClass().getField("timeoutMs").setLong(request, timeoutMs);
        }
        Object sender = Phone.type("unnamed.SessionSender").getConstructor(Phone.type("ralbezo.Ralbezo"))
                .newInstance(call("ralbezo.Ralbezo", "getInstance"));
        call(sender, "start", request, listener(), Boolean.FALSE, Boolean.valueOf(fallbackAllowed), Boolean.FALSE);
        Object[] reply = (Object[]) results.poll(15, TimeUnit.SECONDS);
        assertNotNull("a reply for mode " + mode, reply);
        return reply;
    }

    private static int status(Object[] reply) {
        return ((Integer) reply[1]).intValue();
    }

    private static ServiceStandIn.Recorded last(ServiceStandIn server) {
        List<ServiceStandIn.Recorded> all = server.requests();
        return all.get(all.size() - 1);
    }

    @Test
    public void a_eachTransportHandsOnTheParsedReply() throws Throwable {
        String local = "127.0.0.1:" + Phone.server.tcpPort();
        Object[][] transports = {{0, "r.sms-gateway.example", Phone.server, "http"}, {1, local, Phone.server, "socket"},
                {3, "r.sms-gateway.example", udp, "udp"}};
        call(settings, "setUdpHost", "127.0.0.1");
        for (int i = 0; i < transports.length; ++i) {
            ServiceStandIn server = (ServiceStandIn) transports[i][2];
            server.enqueue("r=21&t=ciao%20a%20te&x_=1&x_=2");
            Object[] reply = send(((Integer) transports[i][0]).intValue(), (String) transports[i][1], 0, false);
            assertEquals(21, status(reply));
            assertEquals("ciao a te", ((java.util.Hashtable) call(reply[0], "getParams")).get("t"));
            ServiceStandIn.Recorded got = last(server);
            assertEquals(transports[i][3], got.transport);
            assertTrue(got.body, got.body.endsWith("&ee=1"));
            assertEquals(i == 0 ? "/b.php" : "", got.path);
        }
    }

    @Test
    public void b_emptyMalformedAndResentRepliesAndNoServer() throws Throwable {
        String host = "r.sms-gateway.example";
        Phone.server.enqueue("");
        assertEquals(14, status(send(0, host, 0, false)));
        Phone.server.enqueue("r=20&t=a=b");
        assertEquals(15, status(send(0, host, 0, false)));
        Phone.server.enqueue("r=2O");
        assertEquals(15, status(send(0, host, 0, false)));
        // a record list must count from 0
        Phone.server.enqueue("r=20&s_t1=a");
        assertEquals(15, status(send(0, host, 0, false)));

        int before = Phone.server.requests().size();
        Phone.server.enqueue("r=100");
        Phone.server.enqueue("r=20");
        assertEquals(20, status(send(0, host, 0, false)));
        assertEquals(before + 2, Phone.server.requests().size());

        assertEquals(10, status(send(0, "127.0.0.1:1", 0, false)));
    }

    @Test
    public void c_aTimeOutEndsTheRequestOnce() throws Throwable {
        // nothing queued: the stand-ins answer empty only after 3 s
        for (int mode = 0; mode <= 3; mode += 3) {
            long start = System.currentTimeMillis();
            assertEquals(10, status(send(mode, "r.sms-gateway.example", 500, false)));
            long took = System.currentTimeMillis() - start;
            assertTrue("mode " + mode + " took " + took, took < 2900);
            assertNull("mode " + mode, results.poll(3500, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    public void d_failedTransportsFallBackToHttp() throws Throwable {
        // the socket and UDP transports cannot reach the default hosts; HTTP reaches them through the proxy
        call(settings, "setUdpHost", "udp.sms-gateway.example");
        for (int mode = 1; mode <= 3; mode += 2) {
            texts.removeAllElements();
            Phone.server.enqueue("r=21");
            assertEquals(21, status(send(mode, "r.sms-gateway.example", 0, false)));
            assertEquals("http", last(Phone.server).transport);
            assertTrue(texts.contains(Phone.text(6056)));
        }
        // a status request may go to the fallback host when the service host fails
        Phone.server.enqueue("r=20");
        assertEquals(20, status(send(0, "127.0.0.1:1", 0, true)));
        assertEquals("mobile.gateway.example", last(Phone.server).host);
    }
}
