package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;

/**
 * Single-choice settings page of OptionsScreen (pages 8-17, 67 and 77): the page's choices in one
 * exclusive group, then its hint.
 */
public final class ChoiceForm extends Form implements StateListener {

    private ChoiceGroup choice;
    private OptionsScreen model;

    public ChoiceForm() {
        super("");
    }

    public final void buildItems() {
        this.setTitle(this.model.getTitle());
        this.choice = new ChoiceGroup(null, Choice.EXCLUSIVE);
        if (this.model.choices != null) {
            for (int i = 0; i < this.model.choices.length; ++i) {
                this.choice.append(this.model.choices[i], null);
            }
        }
        if (this.choice.size() > 0) {
            // An on/off page keeps "on" as the first option.
            int index = this.model.selectedIndex;
            if (this.model.boolValued) {
                index = this.model.selected ? 0 : 1;
            }
            if (index >= 0 && index < this.choice.size()) {
                this.choice.setSelectedIndex(index, true);
            }
        }
        this.append(this.choice);
        if (!Utils.isEmpty(this.model.hint)) {
            this.append(new Spacer(Utils.getScreenWidth(), Utils.spacerHeight));
            this.append(this.model.hint);
        }
    }

    public final void addCommands() {
        this.addCommand(ActionScreen.submitCommand);
        this.addCommand(ActionScreen.backCommand);
    }

    public final void setModel(BaseView source) {
        this.model = (OptionsScreen) source;
    }

    public final void refresh(int arg) {
        this.deleteAll();
        this.removeCommand(ActionScreen.submitCommand);
        this.removeCommand(ActionScreen.backCommand);
        this.buildItems();
        this.addCommands();
    }

    public final int getSelectedIndex() {
        return this.choice.getSelectedIndex();
    }

    /**
     * True when the first option, "on" for an on/off page, is chosen.
     */
    public final boolean isChecked() {
        return this.choice.isSelected(0);
    }
}
