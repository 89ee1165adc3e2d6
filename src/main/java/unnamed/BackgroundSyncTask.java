/*
 * Runnable that hands its SmsMessage array to Dispatcher.saveDeliveries with false and silently
 * drops any ServiceException.
 */
package unnamed;

final class BackgroundSyncTask implements Runnable
{
    private final SmsMessage[] items;
    
    BackgroundSyncTask(final SmsMessage[] items) {
        super();
        this.items = items;
    }
    
    public final void run() {
        try {
            Dispatcher.saveDeliveries(this.items, false);
        }
        catch (ServiceException ex) {}
    }
}
