/*
 * Stand-in for the JSR-120 (WMA) TextMessage: the phone's SMS radio. Only the members called.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);

    String getPayloadText();
}
