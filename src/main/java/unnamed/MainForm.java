package unnamed;

import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import ralbezo.Ralbezo;

/**
 * Form view of OptionsScreen for the information, confirmation and input pages. The items and
 * commands are built from the page index; the fields that a page does not use stay null.
 */
public final class MainForm extends Form implements StateListener {

    public TextField inputField;
    public TextField nameField;
    public TextField numberField;
    public TextField pinField;
    public DateField dateField;
    public ChoiceGroup modeChoice;
    public ChoiceGroup sendChoice;
    public ChoiceGroup simChoice;
    public ChoiceGroup contactChoice;
    public ChoiceGroup optionChoice;
    public int randomCode;
    private ChoiceGroup checkChoice;
    private StringItem description;
    private ItemStateListener stateListener;
    private ItemCommandListener commandListener;
    private OptionsScreen model;

    private static final Command[] commands = new Command[]{
            ActionScreen.okCommand, ActionScreen.backCommand, ActionScreen.submitCommand, ActionScreen.editCommand,
            ActionScreen.startCommand, ActionScreen.sendCommand, ActionScreen.helpCommand, ActionScreen.infoCommand,
            ActionScreen.confirmCommand, ActionScreen.detailsCommand, ActionScreen.yesCommand, ActionScreen.noCommand};

    public MainForm() {
        super("");
    }

    /**
     * Pages 78 and 79 report their choice changes and item commands to the given listeners.
     */
    public MainForm(ItemStateListener stateListener, ItemCommandListener commandListener) {
        this();
        this.stateListener = stateListener;
        this.commandListener = commandListener;
        this.setItemStateListener(stateListener);
    }

    private void text(int id) {
        this.append(LangStrings.getString(id));
    }

    private void spacer() {
        this.append(new Spacer(Utils.getScreenWidth(), Utils.spacerHeight));
    }

    private void hint() {
        if (!Utils.isEmpty(this.model.hint)) {
            this.spacer();
            this.append(this.model.hint);
        }
    }

    private ChoiceGroup senderChoice(int label, String current) {
        ChoiceGroup group = new ChoiceGroup(LangStrings.getString(label), Choice.POPUP, this.model.labels, null);
        for (int i = 0; i < this.model.labels.length; ++i) {
            if (this.model.labels[i].equals(current)) {
                group.setSelectedIndex(i, true);
            }
        }
        this.append(group);
        return group;
    }

    private void button(Command command) {
        StringItem item = new StringItem(null, command.getLabel(), Item.BUTTON);
        item.setDefaultCommand(command);
        item.setItemCommandListener(this.commandListener);
        this.append(item);
    }

    public final void buildItems() {
        switch (this.model.getIndex()) {
            case 2:
                this.setTitle(LangStrings.getString(1055));
                this.text(1056);
                break;
            case 16:
                this.setTitle(LangStrings.getString(1050));
                this.inputField = new TextField(LangStrings.getString(1063), this.model.text, 20, TextField.PHONENUMBER);
                this.append(this.inputField);
                this.spacer();
                this.text(9001);
                break;
            case 18:
                this.setTitle(LangStrings.getString(1047));
                this.hint();
                break;
            case 28:
                this.setTitle(LangStrings.getString(1046));
                this.text(9006);
                break;
            case 44:
                this.setTitle(LangStrings.getString(1044));
                this.text(9010);
                break;
            case 72:
                this.setTitle(LangStrings.getString(1045));
                this.text(9013);
                break;
            case 58:
                this.setTitle(LangStrings.getString(1023));
                this.text(9015);
                break;
            case 55:
                this.setTitle(LangStrings.getString(1065));
                this.text(9017);
                this.spacer();
                this.append(OptionsScreen.buildFilterString());
                break;
            case 29:
            case 56:
                this.setTitle(LangStrings.getString(1065));
                this.hint();
                break;
            case 30:
            case 54:
            case 60:
            case 62:
                this.setTitle(LangStrings.getString(1028));
                // Page 30 asks twice: after the first answer ActionScreen swaps the text (item 0)
                // and rebuilds, which adds yes and no.
                if (this.model.enabledFlag) {
                    this.addCommand(ActionScreen.yesCommand);
                    this.addCommand(ActionScreen.noCommand);
                } else if (Utils.isEmpty(this.model.hint)) {
                    this.text(9019);
                } else {
                    this.append(this.model.hint);
                }
                break;
            case 35:
                this.setTitle(LangStrings.getString(1069));
                this.text(1070);
                break;
            case 36:
                this.setTitle(LangStrings.getString(1069));
                this.text(1138);
                break;
            case 37:
                this.setTitle(LangStrings.getString(1072));
                this.text(1073);
                break;
            case 38:
                this.setTitle(LangStrings.getString(1051));
                this.nameField = new TextField(LangStrings.getString(2002), "", 50, TextField.ANY);
                this.append(this.nameField);
                this.numberField = new TextField(LangStrings.getString(6010), "", 20, TextField.PHONENUMBER);
                this.append(this.numberField);
                this.checkChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, this.model.choices, null);
                this.append(this.checkChoice);
                this.hint();
                break;
            case 42:
                this.setTitle(LangStrings.getString(1028));
                this.append(LangStrings.getString(1137) + " " + Utils.pendingCount());
                break;
            case 43:
                this.setTitle(LangStrings.getString(1028));
                this.text(1076);
                break;
            case 45:
                this.setTitle(LangStrings.getString(1008));
                this.text(9021);
                if (this.model.labels != null && this.model.labels.length > 0) {
                    if (this.model.labels.length > 1) {
                        this.sendChoice = new ChoiceGroup(LangStrings.getString(1078), Choice.MULTIPLE,
                                new String[]{LangStrings.getString(1079)}, null);
                        this.sendChoice.setSelectedIndex(0, Settings.getInstance().isAutoUpdate());
                        this.append(this.sendChoice);
                    }
                    this.simChoice = this.senderChoice(1080, this.model.filterOwner);
                    this.contactChoice = this.senderChoice(1081, this.model.filterSender);
                }
                break;
            case 46:
                this.setTitle(LangStrings.getString(2019));
                this.text(1082);
                break;
            case 47:
            case 48:
                this.setTitle(LangStrings.getString(1062));
                this.append(LangStrings.getString(1083) + " " + this.model.senderNumber);
                break;
            case 49:
            case 50:
                this.setTitle(LangStrings.getString(1062));
                this.inputField = new TextField(LangStrings.getString(1085), "", 20, TextField.ANY);
                this.append(this.inputField);
                break;
            case 51:
            case 52:
                this.setTitle(LangStrings.getString(1062));
                this.numberField = new TextField(LangStrings.getString(1086), this.model.senderNumber, 20, TextField.PHONENUMBER);
                this.append(this.numberField);
                break;
            case 57:
                this.setTitle(LangStrings.getString(1028));
                this.text(1094);
                break;
            case 59:
                this.setTitle(LangStrings.getString(1028));
                this.text(1101);
                break;
            case 61:
                this.setTitle(LangStrings.getString(1028));
                this.text(1102);
                break;
            case 70:
                this.setTitle(LangStrings.getString(26));
                this.text(1103);
                break;
            case 71:
                this.setTitle(LangStrings.getString(1028));
                this.text(1108);
                break;
            case 73:
                this.setTitle(LangStrings.getString(1069));
                this.text(1109);
                break;
            case 74:
                this.setTitle(LangStrings.getString(1069));
                this.text(1110);
                break;
            case 78:
                this.setTitle(LangStrings.getString(1008));
                this.optionChoice = new ChoiceGroup(LangStrings.getString(1112), Choice.EXCLUSIVE,
                        new String[]{LangStrings.getString(1113), LangStrings.getString(1114)}, null);
                this.optionChoice.setSelectedIndex(Settings.getInstance().isPaid() ? 0 : 1, true);
                this.append(this.optionChoice);
                this.description = new StringItem(null, "");
                this.append(this.description);
                this.showProfileText(!Settings.getInstance().isPaid());
                break;
            case 79:
                this.setTitle(LangStrings.getString(1036));
                this.randomCode = new Random().nextInt() & 0xffff;
                this.text(1120);
                this.button(Ralbezo.updateCommand);
                this.button(Ralbezo.laterCommand);
                break;
            case 82:
            case 83:
                this.setTitle(LangStrings.getString(1121));
                ProfileSettings record = this.model.pendingRecord;
                if (this.model.getIndex() == 83) {
                    this.pinField = new TextField(LangStrings.getString(1130), record != null ? record.pin : "", 10, TextField.NUMERIC);
                    this.append(this.pinField);
                }
                this.modeChoice = new ChoiceGroup(LangStrings.getString(1131), Choice.EXCLUSIVE,
                        new String[]{LangStrings.getString(1132), LangStrings.getString(1133)}, null);
                this.append(this.modeChoice);
                this.dateField = new DateField(LangStrings.getString(1134), DateField.DATE);
                this.dateField.setDate(new Date());
                this.append(this.dateField);
                break;
            case 84:
            case 85:
                this.setTitle(this.model.getTag());
                break;
        }
    }

    public final void addCommands() {
        switch (this.model.getIndex()) {
            case 2:
                this.addCommand(ActionScreen.startCommand);
                this.addCommand(Ralbezo.exitCommand);
                break;
            case 16:
            case 78:
                this.addCommand(ActionScreen.submitCommand);
                this.addCommand(ActionScreen.backCommand);
                break;
            case 18:
                this.addCommand(ActionScreen.startCommand);
                this.addCommand(ActionScreen.backCommand);
                break;
            case 29:
            case 56:
                this.addCommand(ActionScreen.startCommand);
                this.addCommand(ActionScreen.backCommand);
                if (this.model.getIndex() == 56) {
                    this.addCommand(ActionScreen.detailsCommand);
                }
                break;
            case 30:
            case 54:
            case 60:
                if (!this.model.enabledFlag) {
                    this.addCommand(ActionScreen.sendCommand);
                    this.addCommand(ActionScreen.backCommand);
                }
                break;
            case 38:
            case 45:
            case 51:
            case 52:
                this.addCommand(ActionScreen.confirmCommand);
                this.addCommand(ActionScreen.backCommand);
                break;
            case 49:
                this.addCommand(ActionScreen.confirmCommand);
                this.addCommand(ActionScreen.helpCommand);
                this.addCommand(ActionScreen.backCommand);
                this.addCommand(Ralbezo.exitCommand);
                break;
            case 50:
                this.addCommand(ActionScreen.confirmCommand);
                this.addCommand(ActionScreen.infoCommand);
                this.addCommand(ActionScreen.backCommand);
                this.addCommand(Ralbezo.exitCommand);
                break;
            case 37:
            case 42:
            case 46:
            case 47:
            case 48:
            case 61:
            case 62:
                this.addCommand(ActionScreen.yesCommand);
                this.addCommand(ActionScreen.noCommand);
                break;
            case 57:
            case 59:
                this.addCommand(ActionScreen.editCommand);
                this.addCommand(ActionScreen.backCommand);
                break;
            case 35:
            case 36:
            case 43:
            case 73:
            case 74:
                this.addCommand(ActionScreen.okCommand);
                break;
            case 70:
            case 85:
                this.addCommand(Ralbezo.exitCommand);
                break;
            case 79:
                this.addCommand(Ralbezo.updateCommand);
                this.addCommand(Ralbezo.laterCommand);
                break;
            case 82:
            case 83:
                this.addCommand(ActionScreen.confirmCommand);
                if (this.model.getIndex() == 83) {
                    this.addCommand(ActionScreen.backCommand);
                } else {
                    this.addCommand(Ralbezo.exitCommand);
                }
                break;
            default:
                this.addCommand(ActionScreen.backCommand);
                break;
        }
    }

    public final void setModel(BaseView source) {
        this.model = (OptionsScreen) source;
    }

    public final void refresh(int arg) {
        this.deleteAll();
        for (int i = 0; i < commands.length; ++i) {
            this.removeCommand(commands[i]);
        }
        this.removeCommand(Ralbezo.exitCommand);
        this.removeCommand(Ralbezo.updateCommand);
        this.removeCommand(Ralbezo.laterCommand);
        this.buildItems();
        this.addCommands();
    }

    /**
     * True when the first option of page 38 is chosen.
     */
    public final boolean isChecked() {
        return this.checkChoice != null && this.checkChoice.isSelected(0);
    }

    /**
     * Page 78: shows what the chosen profile offers, the free one (with ads) or the paid one.
     */
    public final void showProfileText(boolean free) {
        if (this.description != null) {
            this.description.setText(LangStrings.getString(free ? 1115 : 1116));
        }
    }
}
