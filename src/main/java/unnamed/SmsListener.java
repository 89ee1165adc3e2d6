package unnamed;

/**
 * Told how a text message sent from the phone itself ended: the number of parts sent, or the error.
 */
public interface SmsListener {
    public void onSent(final int parts);

    public void onError(final String message, final Throwable error);
}
