package unnamed;

/**
 * Worker that finds nearby devices and pushes a text note to one of them; DownloadController
 * creates it by name and hears back through NetworkListener.
 */
public interface ScreenController {
    /** Sets the listener that hears of devices, services and the push. */
    public void bind(NetworkListener listener);

    /** Starts the device inquiry. */
    public void startInquiry();

    /** Searches the device at this index for the push service. */
    public void searchServices(int deviceIndex);

    /** Reports the friendly name of the device at this index. */
    public void requestDeviceName(int deviceIndex);

    /** Returns the number of devices found. */
    public int getDeviceCount();

    /** Pushes the text to the service url under the given name. */
    public void pushText(String url, String text, String name);

    /** Cancels the service search. */
    public void cancelServiceSearch();

    /** Cancels the inquiry. */
    public void cancelInquiry();
}
