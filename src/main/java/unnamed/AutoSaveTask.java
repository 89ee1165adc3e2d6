/*
 * On each timer run, restores the owner's stored exposures once while the owner is flagged as on
 * its first run, then sends the pending exposures; I/O and record-store failures are caught and
 * printed rather than thrown out of run.
 */
package unnamed;

import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.rms.RecordStoreException;

// Timer task that sends the owner's pending exposures
final class AutoSaveTask extends TimerTask {
    private final AdClient owner;
    
    AutoSaveTask(AdClient owner){
        this.owner = owner;
    }
    
    public final void run() {
        try {
            // The flag is cleared only after the restore succeeds, so a failed restore is tried
            // again on the next run.
            if(AdClient.isFirstRun(owner)){
                AdClient.restoreExposures(owner);
                AdClient.clearFirstRun(owner);
            }
            AdClient.sendExposures(owner);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }
    
}
