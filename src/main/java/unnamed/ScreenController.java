package unnamed;

/**
 * Worker that finds nearby devices and pushes a text note to one of them; DownloadController
 * creates it by name and hears back through NetworkListener.
 */
public interface ScreenController {
    /** Sets the listener that hears of devices, services and the push. */
    public void bind(NetworkListener listener);

    /** Starts the device inquiry. */
    public void show();

    /** Searches the device at this index for the push service. */
    public void setLimit(int deviceIndex);

    /** Reports the friendly name of the device at this index. */
    public void setSelection(int deviceIndex);

    /** Returns the number of devices found. */
    public int getSelection();

    /** Pushes the text to the service url under the given name. */
    public void addEntry(String url, String text, String name);

    /** Cancels the service search. */
    public void reload();

    /** Cancels the inquiry. */
    public void dismiss();
}
