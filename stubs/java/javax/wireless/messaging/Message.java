/*
 * Stand-in for the JSR-120 (WMA) Message, which no package served here carries: the phone's SMS
 * radio. Only what the phone-SMS sender (unnamed.SmsSender) and the sms:// stand-in use.
 */
package javax.wireless.messaging;

public interface Message {
    String getAddress();
}
