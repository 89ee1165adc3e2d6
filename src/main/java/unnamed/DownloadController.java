/*
 * Drives a device-to-device push of a download link and turns network events and server responses
 * into result codes for a ScreenController2 callback. startSending starts a device inquiry on a
 * freshly loaded worker, and onDeviceFound counts the hits in the progress dialog. searchDevice
 * looks for a service on one device; onServiceFound keeps its URL and cancels the search, and
 * onSearchDone then either pushes the text through sendDownload or reports code 6. Failures store
 * errorMessage and report code 8, while showResult separately maps a server status to code 0, 1 or
 * 2.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;

import ralbezo.Ralbezo;

public final class DownloadController
    extends BaseView
    implements NetworkListener, StatusListener {

    /**
     * startSending, searchDevice and sendDownload each replace this with a new instance. The
     * cancel, device-name and count calls go to whichever worker was created last, so one must
     * already exist.
     */
    private ScreenController worker;
    private ScreenController2 callback;
    /**
     * Cleared at the start of searchDevice and set by onServiceFound, so a null here at
     * onSearchDone means no service was found.
     */
    private String serviceUrl;

    public String message;
    public int step = 0;

    public Contact2[] attachments;
    public String deviceName;
    public String label;
    public String[] recipients;

    public int selectedIndex = -1;
    public int deviceIndex;
    /**
     * Result of the last showResult, one entry per status: 1 where the status string was "20", 0
     * otherwise.
     */
    public int[] statuses;
    public String errorMessage;
    public String lastUrl;

    /**
     * Incremented once per found device and shown in the progress dialog; nothing here resets it.
     */
    public int updateCount = 0;

    public static boolean busy = false;
    public static final int[] stateCodes = new int[] { 1, 2, 3, 4, 5, 6, 7 };
    public static MultiValueContact[] pendingItems;
    
    public DownloadController(Ralbezo midlet) {
        super(midlet);
    }

    /**
     * Keeps the exception message for the callback. If the callback itself throws
     * ServiceException, an alert shows the original exception text instead.
     */
    public void onError(Exception ex) {
	step = 0;
	try {
	    errorMessage = ex.getMessage();
	    callback.onResult(this, 8);
	} catch (ServiceException ex2) {
	    platform.showSimpleAlert(LangStrings.getString(27), ex.toString(), AlertType.WARNING);
	}
    }

    public void onInquiryDone() {
	step = 0;
	try {
	    callback.onResult(this, 3);
	} catch (ServiceException ex2) {
	    platform.showSimpleAlert(LangStrings.getString(27), ex2.toString(), AlertType.WARNING);
	}
    }

    /**
     * Only stores the URL and cancels the search. Sending is left to onSearchDone, which checks
     * serviceUrl.
     */
    public void onServiceFound(String url) {
	serviceUrl = url;
	cancelServiceSearch();
    }
    
    public void onSearchDone() {
	step = 0;

	if (serviceUrl != null) {
	    sendDownload(); // continue
	} else {
	    try {
		callback.onResult(this, 6);
	    } catch (ServiceException ex2) {
		platform.showSimpleAlert(LangStrings.getString(27), LangStrings.getString(237), AlertType.WARNING);
	    }
	}
    }
    
    /**
     * Throws ClassCastException if the handler is not a ScreenController2. Every onResult call in
     * this class needs the callback set first.
     */
    public void setHandler(BaseScreen handler) {
        this.callback = (ScreenController2) handler;
    }

    public void readDeviceName(int deviceIndex) {
        this.worker.requestDeviceName(deviceIndex);
    }

    public void searchDevice(int deviceIndex) {
        try {
            this.serviceUrl = null;
            // Loading the class by name means a missing or incompatible class shows up as an
            // exception here, which reportError turns into code 8.
            this.worker = (ScreenController) Class.forName("unnamed.BluetoothScanner").newInstance();
            this.worker.bind(this);
            this.worker.searchServices(deviceIndex);
        } catch (Exception e) {
            this.reportError(e);
        }

    }

    public void startSending() {
        try {
            // create worker class
            this.worker = (ScreenController) Class.forName("unnamed.BluetoothScanner").newInstance();
            this.worker.bind(this);
            this.worker.startInquiry();
        } catch (Exception e) {
            this.reportError(e);
        }
    }

    public void sendDownload() {
        try {
            this.worker = (ScreenController) Class.forName("unnamed.BluetoothScanner").newInstance();
            this.worker.bind(this);
            // A null username becomes an empty string and is escaped before it goes into the link
            // path.
            String username = Utils.orDefault(Settings.getInstance().getUsername(), "");
            username = Utils.escape(username);
            // Rewrites the base address inside localized text 10006 into a personal link that ends
            // with the escaped username and a slash.
            String text = Utils.replace(LangStrings.getString(10006), "http://get.messenger.example",
                "http://get.messenger.example/d/i/" + username + "/", false);
            String name = LangStrings.getString(10013);
            this.worker.pushText(this.serviceUrl, text, name);
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Unlike onError, this catches any exception from the callback and shows the generic localized
     * text 237 rather than the exception text.
     */
    private void reportError(Exception ex) {
        this.errorMessage = ex.getMessage();
        try {
            this.callback.onResult(this, 8);
        } catch (Exception ex2) {
            platform.showSimpleAlert(LangStrings.getString(27),
                LangStrings.getString(237),
                AlertType.WARNING);
        }
    }

    public void cancelInquiry() {
        this.worker.cancelInquiry();
    }

    public void cancelServiceSearch() {
        this.worker.cancelServiceSearch();
    }

    public void onPushDone() {
        try {
            this.callback.onResult(this, 7);
        } catch (Exception ex) {
            this.reportError(ex);
        }
    }

    /**
     * Does nothing when no callback is set, and the int argument is not used.
     */
    public void onFinished(int i) {
	if (this.callback != null) {
	    try {
		this.callback.onResult(this, 10);
	    } catch (ServiceException ex2) {
		platform.showSimpleAlert(LangStrings.getString(26), ex2.toString(), AlertType.ERROR);
	    }
	}
    }

    /**
     * Records which device the name belongs to before reporting code 9; any exception from the
     * callback is swallowed.
     */
    public void onDeviceName(int deviceIndex, String friendlyName) {
	try {
	    this.deviceIndex = deviceIndex;
	    this.deviceName = friendlyName;
	    this.callback.onResult(this, 9);
	} catch (Exception ex) {}
    }

    public void showText(String s) {
    }

    public int getDeviceCount() {
        return this.worker.getDeviceCount();
    }

    /**
     * For example, the third found device shows localized text 10010 followed by "3".
     */
    public void onDeviceFound() {
        ++this.updateCount;
        platform.updateDialogText(new StringBuffer().append(LangStrings.getString(10010)).append(this.updateCount).toString());
    }

    public void showResult(ResponseParser response, String action) {
        // Only responses for the empty action are handled; any other action returns without a
        // report.
        if (!action.equals("")) {
            return;
        }
        // Status 20 reports code 0, and status 140 reports code 1 with the response's message.
        // Anything else falls through and reports code 2.
        if (response.getStatus() == 20) {
            try {
                this.callback.onResult(this, 0);
            } catch (ServiceException ex) {
                platform.showAlertFor(LangStrings.getString(27),
                    ex.toString(), AlertType.WARNING, platform.getMainScreen());
            }
            return;
        }
        if (response.getStatus() == 140) {
            try {
                this.errorMessage = response.messageFor(null);
                this.callback.onResult(this, 1);
            } catch (ServiceException ex) {
                platform.showAlertFor(LangStrings.getString(27), ex.toString(),
                    AlertType.WARNING, platform.getMainScreen());
            }
            return;
        }
        try {
            this.errorMessage = response.messageFor(null);
            ParamList plist;
            Hashtable groups = response.getGroups();
            // A one-element status list replaces the response status and reloads the message, so
            // ["140"] sets status 140. Each entry then gets a flag, so ["20","31"] gives statuses
            // [1,0].
            if (groups != null) {
                plist = (ParamList) groups.get("");
                if (plist != null) {
                    String[] statusArray = plist.getValues();
                    if (statusArray != null) {
                        if (statusArray.length == 1) {
                            response.setStatus(Integer.parseInt(statusArray[0]));
                            this.errorMessage = response.messageFor(null);
                        }
                        int len = statusArray.length;
                        this.statuses = new int[len];
                        for (int i = 0; i < len; i++) {
                            statuses[i] = 1;
                            if (!statusArray[i].equals("20"))
                                statuses[i] = 0;
                        }
                    }
                }
            }
            this.callback.onResult(this, 2);
        } catch (ServiceException ex) {
            platform.showAlertFor(LangStrings.getString(27), ex
                .toString(), AlertType.WARNING, platform.getMainScreen());
        }
    }

    public int getCount() {
	return version;
    }

    public void setCount(int count) {
	this.version = count;
    }

}
