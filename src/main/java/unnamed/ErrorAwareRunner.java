/*
 * Adds to the inherited error handling: after the base handler runs, an OutOfMemoryError also
 * shows an error alert through the platform object given at construction.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

import ralbezo.Ralbezo;

public final class ErrorAwareRunner extends ErrorHandler {

    private Ralbezo platform;

    public ErrorAwareRunner(Ralbezo ralbezo) {
        platform = ralbezo;
    }

    public final void handleError(Class source, Runnable runnable, Throwable throwable) {
        super.handleError(source, runnable, throwable);
        if (throwable instanceof OutOfMemoryError)
        {
        	Runtime.getRuntime().freeMemory();
            platform.showSimpleAlert(LangStrings.getString(26), LangStrings.getString(297), AlertType.ERROR);
        }
    }
}
