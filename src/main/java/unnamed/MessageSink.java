package unnamed;

/**
 * Receiver of messages and of error reports with their cause.
 */
public abstract interface MessageSink
{
  public abstract void onMessage(Object paramObject);
  
  public abstract void onError(String paramString, Throwable paramThrowable);
}
