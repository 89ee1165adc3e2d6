/*
 * Finds nearby Bluetooth devices, searches one of them for the OBEX Object Push service, and sends
 * text to the URL that search returns, reporting each step to the bound NetworkListener. The
 * constructor makes the local device discoverable and gets its discovery agent; if that fails, the
 * error is kept and startInquiry reports it through onError. The agent calls this object back
 * through the DiscoveryListener methods, which fill the device list and forward events to the
 * listener. Devices are addressed by their position in that list, so the usual order is bind,
 * startInquiry, wait for onInquiryDone, then searchServices(index), and then pushText with the URL
 * delivered by onServiceFound.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;

/**
 * Devices live in a static list shared by all instances. startInquiry clears it before each inquiry.
 */
public class BluetoothScanner
implements ScreenController,
DiscoveryListener {
    /**
     * Null when the constructor failed; startInquiry, cancelInquiry and cancelServiceSearch check
     * it before use.
     */
    private DiscoveryAgent agent;
    private LocalDevice localDevice;
    private NetworkListener callback;
    /**
     * Kept so startInquiry can report the constructor's failure later, once a listener is bound.
     */
    private BluetoothStateException initError;
    /**
     * Transaction id of the last service search, which cancelServiceSearch needs; it stays 0 until
     * a search has started.
     */
    private int searchId;
    private static Vector devices;

    public BluetoothScanner() {
        try {
            this.localDevice = LocalDevice.getLocalDevice();
            // If this or getLocalDevice throws, the agent is never fetched and stays null.
            this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            this.agent = this.localDevice.getDiscoveryAgent();
        }
        catch (BluetoothStateException e) {
            this.initError = e;
        }
    }

    public final void startInquiry() {
        // The list is created lazily by deviceDiscovered, so it is null until the first device is
        // found.
        if (devices != null) {
            devices.removeAllElements();
        }
        if (this.agent != null) {
            try {
                // Returns at once; results arrive later through deviceDiscovered and
                // inquiryCompleted on this object.
                this.agent.startInquiry(DiscoveryAgent.GIAC, this);
            }
            catch (BluetoothStateException e) {
                if (this.callback != null) {
                    this.callback.onError(e);
                }
            }
        } else if (this.callback != null) {
            this.callback.onError(this.initError);
        }
    }

    public final void bind(NetworkListener networkListener) {
        this.callback = networkListener;
    }

    @Override
    public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        if (devices == null) {
            devices = new Vector();
        }
        if (this.callback != null) {
            // The listener is told before the device is added, so getDeviceCount called from
            // onDeviceFound still gives the old count, for example 2 while the third device is
            // being reported.
            this.callback.onDeviceFound();
        }
        devices.addElement(remoteDevice);
    }

    @Override
    public void inquiryCompleted(int n) {
        if (this.callback != null) {
            // The completion code is not passed on, so the listener can't tell a finished inquiry
            // from a cancelled or failed one.
            this.callback.onInquiryDone();
        }
    }

    @Override
    public void serviceSearchCompleted(int n, int n2) {
        if (this.callback != null) {
            this.callback.onSearchDone();
        }
    }

    @Override
    public void servicesDiscovered(int n, ServiceRecord[] serviceRecordArray) {
        if (serviceRecordArray != null) {
            // Only the first record is used; requiredSecurity 0 asks for no authentication or
            // encryption, and false means this side need not be master.
            ServiceRecord serviceRecord = serviceRecordArray[0];
            if (this.callback != null) {
                this.callback.onServiceFound(serviceRecord.getConnectionURL(0, false));
            }
        } else if (this.callback != null) {
            // A null URL tells the listener that no usable record came back.
            this.callback.onServiceFound(null);
        }
    }

    public final void searchServices(int deviceIndex) {
        // OBEX Object Push service class
        UUID uuid = new UUID(4357L);
        // An index at or past the end of the list, or an empty list, does nothing and sends no
        // callback.
        if (devices != null && deviceIndex < devices.size()) {
            try {
                // The null attribute set asks for the default attributes only; records come back
                // through servicesDiscovered and the end through serviceSearchCompleted.
                this.searchId = this.agent.searchServices(null, new UUID[]{uuid}, (RemoteDevice)devices.elementAt(deviceIndex), this);
            }
            catch (BluetoothStateException e) {
                if (this.callback != null) {
                    // A search that can't start is reported like a search that found nothing.
                    this.callback.onServiceFound(null);
                }
            }
        }
    }

    public final void cancelInquiry() {
        if (this.agent != null) {
            this.agent.cancelInquiry(this);
        }
    }

    /**
     * Sends text as one OBEX PUT with its name, type and length headers. The text uses
     * the platform's default encoding, so the length counts bytes, not characters. The streams are
     * closed in reverse order of opening, and close errors are ignored.
     */
    public final void pushText(String url, String text, String name) {
        ClientSession clientSession = null;
        Connection connection = null;
        OutputStream outputStream = null;
        try {
            clientSession = (ClientSession)Connector.open(url);
            HeaderSet headerSet = clientSession.createHeaderSet();
            // The same header set is sent empty on connect and then filled for the PUT.
            clientSession.connect(headerSet);
            byte[] bytes = text.getBytes();
            headerSet.setHeader(HeaderSet.NAME, name);
            headerSet.setHeader(HeaderSet.TYPE, "text/plain");
            headerSet.setHeader(HeaderSet.LENGTH, new Long(bytes.length));
            Operation operation = clientSession.put(headerSet);
            // The operation is kept as a plain Connection so the finally block can close it.
            connection = operation;
            outputStream = operation.openOutputStream();
            outputStream.write(bytes);
            outputStream.flush();
            if (this.callback != null) {
                // Reported after the flush, while the streams are still open.
                this.callback.onPushDone();
            }
        }
        catch (Exception e) {
            if (this.callback != null) {
                // Any failure, including a URL that doesn't open an OBEX session, goes to onError,
                // and the streams are still closed below.
                this.callback.onError(e);
            }
        }
        finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            catch (IOException e) {}
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (IOException e) {}
            try {
                if (clientSession != null) {
                    // Each close step has its own try, so a failure in one step doesn't skip the
                    // later ones.
                    clientSession.disconnect(null);
                }
            }
            catch (IOException e) {}
            try {
                if (clientSession != null) {
                    clientSession.close();
                }
            }
            catch (IOException e) {}
        }
    }

    public final void cancelServiceSearch() {
        if (this.agent != null) {
            // Uses the id of the most recent searchServices call; an earlier search can't be
            // cancelled this way.
            this.agent.cancelServiceSearch(this.searchId);
        }
    }

    public final int getDeviceCount() {
        if (devices == null) {
            return 0;
        }
        return devices.size();
    }

    public final void requestDeviceName(int deviceIndex) {
        // The name is delivered only through the listener, so nothing is looked up when none is
        // bound; -1 is excluded because it means no selection.
        if (devices != null && deviceIndex != -1 && deviceIndex < devices.size() && this.callback != null) {
            try {
                // Passing true makes the stack ask the remote device instead of using a cached
                // name, so the call can block.
                this.callback.onDeviceName(deviceIndex, ((RemoteDevice)devices.elementAt(deviceIndex)).getFriendlyName(true));
            }
            catch (IOException e) {
                if (this.callback != null) {
                    // If the name can't be read, a localized placeholder wrapped in angle brackets
                    // is delivered for the same index instead.
                    this.callback.onDeviceName(deviceIndex, new StringBuffer().append("<").append(LangStrings.getString(7033)).append(">").toString());
                }
            }
        }
    }
}
