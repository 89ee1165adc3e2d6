package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message from the phone itself (WMA, sms://) on its own thread, and tells the
 * listener the number of parts sent or the error. Loaded by name, since only phones with the
 * messaging API can run it.
 */
public final class SmsSender implements ResultCallback, Runnable {
    private SmsListener listener;
    private String number;
    private String text;

    public final void onItem(SmsListener listener) {
        this.listener = listener;
    }

    /**
     * The number gets the form the sms:// address needs: "00" becomes "+"; a number without it
     * goes as it is given.
     */
    public final void onTextResult(String number, String text) {
        this.number = Utils.formatPhoneNumber(number);
        this.text = text;
        new Thread(this).start();
    }

    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + this.number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(this.text);
            int parts = connection.numberOfSegments(message);
            connection.send(message);
            if (this.listener != null) {
                this.listener.onSent(parts);
            }
        } catch (Throwable e) {
            if (this.listener != null) {
                this.listener.onError(LangStrings.getString(6026), e);
            }
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    // already closed
                }
            }
        }
    }
}
