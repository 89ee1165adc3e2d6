/*
 * Stand-in for the phone's SMS radio (JSR-120 sms://), which MicroEmulator 2.0.4 does not serve.
 * MicroEmulator's Connector opens "sms://..." through the class org.microemu.cldc.<scheme>.Connection.
 * Nothing is transmitted: each message sent is recorded in SENT (address and text, readable by
 * tests) and printed to stdout.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {
    /** Every message sent, in order, as String[]{address, text}. */
    public static final Vector SENT = new Vector();

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://") || name.length() == "sms://".length()) {
            throw new IllegalArgumentException("no SMS address: " + name);
        }
        return new SmsConnection(name);
    }

    private static final class SmsConnection implements MessageConnection {
        private final String address;
        private boolean closed;

        SmsConnection(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            if (!MessageConnection.TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("unsupported message type: " + type);
            }
            return new Text(this.address);
        }

        public void send(Message msg) throws IOException {
            if (this.closed) {
                throw new IOException("connection closed");
            }
            String text = ((TextMessage) msg).getPayloadText();
            if (text == null) {
                throw new NullPointerException("no payload");
            }
            synchronized (SENT) {
                SENT.addElement(new String[]{msg.getAddress(), text});
            }
            System.out.println("SMS to " + msg.getAddress() + ": " + text);
        }

        /** GSM 7-bit: one part holds 160 characters, a part of a longer message 153. */
        public int numberOfSegments(Message msg) {
            String text = ((TextMessage) msg).getPayloadText();
            int length = text == null ? 0 : text.length();
            return length <= 160 ? 1 : (length + 152) / 153;
        }

        public void close() {
            this.closed = true;
        }
    }

    private static final class Text implements TextMessage {
        private final String address;
        private String text;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return this.address;
        }

        public void setPayloadText(String data) {
            this.text = data;
        }

        public String getPayloadText() {
            return this.text;
        }
    }
}
