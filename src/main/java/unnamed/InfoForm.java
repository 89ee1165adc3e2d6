package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/**
 * A Form holding information and not receiving further user input.
 */
public final class InfoForm extends Form implements StateListener {

    /**
     * Holds display-only information; the empty title is meant to leave the form untitled.
     */
    public InfoForm() {
        super("");
    }

    public void onReply(BaseView callback) {
    }

    public void onStop() {
    }
    
    public void onStart() {
        addCommand(SendScreen.exitCommand);
    }

    public void onProgress(int point) {
    }
    
    /**
     * Surrounds each entry with spacers; a bold label shows the text as the item label instead of
     * its content.
     */
    public void appendLabeled(String text, boolean boldLabel) {
        append(new Spacer(Utils.getScreenWidth(), Utils.spacerHeight));
        if (boldLabel) {
            append(new StringItem(text, null));
        } else {
            append(new StringItem(null, text));
        }
        append(new Spacer(Utils.getScreenWidth(), Utils.spacerHeight));
    }
}
