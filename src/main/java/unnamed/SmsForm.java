package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import ralbezo.Ralbezo;

/**
 * Form view of OptionsScreen for the account pages: login, sign-up, account data and the SMS
 * activation steps. The optional fields stay null on the pages that do not show them.
 */
public final class SmsForm extends Form implements StateListener {

    public TextField usernameField;
    public TextField passwordField;
    public TextField addressField;
    public TextField prefixField;
    public ChoiceGroup optionsGroup;
    private ChoiceGroup termsGroup;
    private ItemCommandListener listener;
    private OptionsScreen model;

    private static final Command[] commands = new Command[]{
            ActionScreen.submitCommand, ActionScreen.continueCommand, ActionScreen.detailCommand, ActionScreen.editCommand,
            ActionScreen.startCommand, ActionScreen.sendCommand, ActionScreen.confirmCommand, ActionScreen.closeCommand,
            ActionScreen.backCommand};

    public SmsForm() {
        super("");
    }

    /**
     * The listener gets the commands of the page's links (sign-up, login, terms and privacy).
     */
    public SmsForm(ItemCommandListener listener) {
        this();
        this.listener = listener;
    }

    private void link(int label, Command command) {
        StringItem item = new StringItem(null, LangStrings.getString(label), Item.HYPERLINK);
        item.setDefaultCommand(command);
        item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM));
        item.setItemCommandListener(this.listener);
        this.append(item);
    }

    private void credentials(String name, String password) {
        this.usernameField = new TextField(LangStrings.getString(2003), Utils.orDefault(name, ""), 50, TextField.ANY);
        this.append(this.usernameField);
        this.passwordField = new TextField(LangStrings.getString(2004), Utils.orDefault(password, ""), 50, TextField.PASSWORD);
        this.append(this.passwordField);
    }

    public final void buildItems() {
        switch (this.model.getIndex()) {
            case 3:
                this.setTitle(LangStrings.getString(1043));
                this.append(LangStrings.getString(1139));
                this.link(1140, ActionScreen.detailCommand);
                this.link(1141, ActionScreen.continueCommand);
                break;
            case 4:
                this.setTitle(LangStrings.getString(2019));
                this.credentials(this.model.presetUsername, this.model.presetPassword);
                this.addressField = new TextField(LangStrings.getString(2005), this.model.presetEmail, 80, TextField.EMAILADDR);
                this.append(this.addressField);
                String phone = this.model.presetPhone;
                if (Utils.isEmpty(phone)) {
                    phone = "+";
                }
                this.prefixField = new TextField(LangStrings.getString(2006), phone, 20, TextField.PHONENUMBER);
                this.append(this.prefixField);
                this.termsGroup = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{LangStrings.getString(2007)}, null);
                this.append(this.termsGroup);
                this.link(2008, ActionScreen.termsCommand);
                this.link(2011, ActionScreen.privacyCommand);
                this.optionsGroup = new ChoiceGroup(LangStrings.getString(2016), Choice.EXCLUSIVE,
                        new String[]{LangStrings.getString(2017), LangStrings.getString(2018)}, null);
                this.append(this.optionsGroup);
                this.link(2009, ActionScreen.aboutCommand);
                break;
            case 5:
                this.setTitle(LangStrings.getString(2020));
                this.credentials(Settings.getInstance().getUsername(), Settings.getInstance().getPassword());
                break;
            case 6:
                this.setTitle(LangStrings.getString(2021));
                this.credentials(this.model.presetUsername, this.model.presetPassword);
                break;
            case 19:
                this.setTitle(LangStrings.getString(2022));
                this.append(LangStrings.getString(1064));
                break;
            case 20:
                this.setTitle(LangStrings.getString(2022));
                this.append(LangStrings.getString(2033));
                break;
            case 21:
                this.setTitle(LangStrings.getString(2022));
                this.append(LangStrings.getString(2034));
                break;
            case 22:
                this.setTitle(LangStrings.getString(2035));
                this.credentials(this.model.accountName, this.model.secret);
                break;
            case 23:
                this.setTitle(LangStrings.getString(2035));
                this.append(LangStrings.getString(2036));
                break;
            case 24:
                this.setTitle(LangStrings.getString(2035));
                this.append(LangStrings.getString(2040));
                break;
            case 25:
                this.setTitle(LangStrings.getString(2021));
                this.credentials(Settings.getInstance().getUsername(), Settings.getInstance().getPassword());
                break;
            case 26:
                this.setTitle(LangStrings.getString(2035));
                this.append(LangStrings.getString(2041));
                break;
            case 31:
                this.setTitle(LangStrings.getString(2022));
                this.append(LangStrings.getString(2042));
                break;
            case 75:
                this.setTitle(LangStrings.getString(2045));
                this.append(Settings.getInstance().getUsername());
                this.passwordField = new TextField(LangStrings.getString(2004), "", 50, TextField.PASSWORD);
                this.append(this.passwordField);
                break;
        }
    }

    public final void addCommands() {
        switch (this.model.getIndex()) {
            case 3:
                this.addCommand(ActionScreen.continueCommand);
                this.addCommand(ActionScreen.detailCommand);
                this.addCommand(Ralbezo.exitCommand);
                break;
            case 4:
                this.addCommand(ActionScreen.detailCommand);
                this.addCommand(ActionScreen.backCommand);
                break;
            case 5:
                this.addCommand(ActionScreen.submitCommand);
                this.addCommand(ActionScreen.backCommand);
                break;
            case 6:
            case 25:
                this.addCommand(ActionScreen.continueCommand);
                this.addCommand(ActionScreen.backCommand);
                this.addCommand(Ralbezo.exitCommand);
                break;
            case 19:
            case 23:
            case 31:
                this.addCommand(ActionScreen.sendCommand);
                this.addCommand(ActionScreen.backCommand);
                break;
            case 20:
                this.addCommand(ActionScreen.startCommand);
                this.addCommand(ActionScreen.backCommand);
                break;
            case 22:
                this.addCommand(ActionScreen.confirmCommand);
                this.addCommand(ActionScreen.backCommand);
                break;
            case 24:
                this.addCommand(ActionScreen.continueCommand);
                break;
            case 26:
                this.addCommand(ActionScreen.closeCommand);
                break;
            case 75:
                this.addCommand(ActionScreen.sendCommand);
                this.addCommand(Ralbezo.exitCommand);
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
        this.buildItems();
        this.addCommands();
    }

    /**
     * True when the terms box of the sign-up page is ticked; a page without it counts as confirmed.
     */
    public final boolean isConfirmed() {
        return this.termsGroup == null || this.termsGroup.isSelected(0);
    }
}
