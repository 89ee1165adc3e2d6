/*
 * Runnable that stores the value of Dispatcher.getService(4) as the minimum SMS price and sets the
 * screen title to a fixed prefix, that price and a suffix from LangStrings. Any exception leaves
 * the title unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

final class TitleUpdateTask implements Runnable
{
    private final Displayable screen;
    
    TitleUpdateTask(final Displayable screen) {
        super();
        this.screen = screen;
    }
    
    public final void run() {
        final String suffix = LangStrings.getString(6098);
        try {
            SmsEntry.setMinPrice(Dispatcher.getService(4).value);
            final String title = new StringBuffer().append("Ralbezo ").append(SmsEntry.getMinPrice()).append(suffix).toString();
            this.screen.setTitle(title);
        }
        catch (Exception ex) {}
    }
}
