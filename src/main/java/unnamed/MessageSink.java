/*
 * Callback pair that receives either a message object or an error text with its cause.
 */
package unnamed;

public abstract interface MessageSink
{
  public abstract void onMessage(Object message);
  
  public abstract void onError(String message, Throwable cause);
}
