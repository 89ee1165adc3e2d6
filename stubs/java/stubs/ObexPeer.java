/*
 * Stand-in for a friend's phone near the user's: a device on BlueCove's emulated Bluetooth radio
 * that accepts an OBEX Object Push (the service the app's Bluetooth invite looks for) and prints
 * each note it receives. Plain Java SE 8 with bluecove and bluecove-emu on the classpath.
 *
 * Command line: java -cp <classes> stubs.ObexPeer [--port 8091]
 * starts the emulated radio's server on that RMI port and the peer device on it; the app's JVM
 * then joins the same radio with -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost
 * -Dbluecove.emu.rmiRegistryPort=8091, and the peer shows in its device list.
 * Java API: serve(received) runs the peer on the calling thread's Bluetooth stack, adding each
 * note's text to received.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

public final class ObexPeer {

    private ObexPeer() {
    }

    public static void main(String[] args) throws Exception {
        String port = args.length > 1 && args[0].equals("--port") ? args[1] : "8091";
        com.intel.bluetooth.emu.EmuServer.main(new String[]{"--port", port});
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        serve(new Vector());
    }

    /** Makes this stack's device discoverable and answers each push, until the stack shuts down. */
    public static void serve(final Vector received) throws Exception {
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        System.out.println("Peer device " + LocalDevice.getLocalDevice().getFriendlyName() + " accepts OBEX pushes");
        // the 128-bit form of the Object Push class 0x1105, which a client's search matches
        SessionNotifier notifier = (SessionNotifier) Connector.open("btgoep://localhost:" + new UUID(0x1105) + ";name=OPP");
        while (true) {
            notifier.acceptAndOpen(new ServerRequestHandler() {
                public int onPut(Operation op) {
                    try {
                        HeaderSet headers = op.getReceivedHeaders();
                        InputStream in = op.openInputStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        for (int c; (c = in.read()) != -1;) {
                            body.write(c);
                        }
                        in.close();
                        String text = body.toString();
                        System.out.println("Received " + headers.getHeader(HeaderSet.NAME) + " (" + headers.getHeader(HeaderSet.TYPE) + "): " + text);
                        received.addElement(text);
                        return ResponseCodes.OBEX_HTTP_OK;
                    } catch (Exception e) {
                        return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
                    }
                }
            });
        }
    }
}
