/*
 * A read-only form with an empty title whose only command is the shared exit command. Its model,
 * build and refresh hooks do nothing. appendLabeled adds each piece of text between two spacers as
 * wide as the screen.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/**
 * A Form holding information and not receiving further user input.
 */
public final class InfoForm extends Form implements StateListener {

    public InfoForm() {
        super("");
    }

    public void setModel(BaseView callback) {
    }

    public void buildItems() {
    }
    
    public void addCommands() {
        addCommand(SendScreen.exitCommand);
    }

    public void refresh(int point) {
    }
    
    /**
     * With boldLabel the text goes into the item's label and the content is null; otherwise the
     * label is null and the text is the content. The spacers before and after keep consecutive
     * entries apart by Utils.spacerHeight.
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
