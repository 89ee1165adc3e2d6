package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * Form with a level gauge and a text item showing the model's text and its length.
 */
public final class EditorForm extends Form implements StateListener
{
    public StringItem textItem;
    public Gauge progressGauge;
    private String text;
    private NamedItem model;
    
    public EditorForm() {
        super(LangStrings.getString(6108));
        this.text = null;
    }
    
    /**
     * Requires setModel to have set the model first; the gauge runs 0 to 5, matching the five
     * stages in EditorScreen.
     */
    public final void buildItems() {
        this.text = this.model.name;
        this.append(this.progressGauge = new Gauge(LangStrings.getString(6109), true, 5, 0));
        // Label example: text of 12 characters with maxLength 160 reads "(12/160):".
        this.append(this.textItem = new StringItem(new StringBuffer().append(LangStrings.getString(6110)).append(" (").append(this.text.length()).append("/").append(this.model.maxLength).append("):").toString(), this.text));
    }
    
    public final void addCommands() {
        this.addCommand(EditorScreen.okCommand);
        this.addCommand(EditorScreen.backCommand);
    }
    
    public final void setModel(final BaseView screenState) {
        this.model = (NamedItem)screenState;
    }
    
    public final void refresh(final int n) {
    }
}
