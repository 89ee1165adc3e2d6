package unnamed;

/**
 * Receives the steps of a Bluetooth inquiry, service search and OBEX push.
 */
public interface NetworkListener {
    void onError(Exception e);

    /** A device was found. */
    void onDone();

    /** The device inquiry completed. */
    void onConnected();

    /** The service search completed. */
    void onClosed();

    /** The connection URL of the found service, or null when none was found. */
    void onMessage(String url);

    /** The OBEX put is done. */
    void onStart();

    void onStatus(int index, String friendlyName);
}
