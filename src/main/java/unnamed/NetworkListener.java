package unnamed;

/**
 * Receives the steps of a Bluetooth inquiry, service search and OBEX push.
 */
public interface NetworkListener {
    void onError(Exception e);

    /** A device was found. */
    void onDeviceFound();

    /** The device inquiry completed. */
    void onInquiryDone();

    /** The service search completed. */
    void onSearchDone();

    /** The connection URL of the found service, or null when none was found. */
    void onServiceFound(String url);

    /** The OBEX put is done. */
    void onPushDone();

    void onDeviceName(int index, String friendlyName);
}
