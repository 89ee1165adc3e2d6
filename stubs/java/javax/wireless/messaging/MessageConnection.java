/*
 * Stand-in for the JSR-120 (WMA) MessageConnection, opened with Connector.open("sms://+number"):
 * the phone's SMS radio. Only the members called; the connection behind it is
 * org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;

    int numberOfSegments(Message msg);
}
