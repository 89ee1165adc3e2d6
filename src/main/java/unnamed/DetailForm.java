package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import ralbezo.Ralbezo;

/**
 * Form whose content depends on the mode
 * of its model
 */
public final class DetailForm extends Form implements StateListener{

    private TextField primaryField;
    /**
     * Either field stays null in modes that do not create it; the getters below return null in
     * that case.
     */
    private TextField secondaryField;

    private ItemCommandListener listener;
    private DownloadController model;

    public DetailForm(ItemCommandListener listener) {
        super(LangStrings.getString(12));
        this.listener = listener;
    }

    /**
     * Builds the items for the model's current mode. It appends without clearing first, so callers
     * must run deleteAll before calling it again, as refresh does.
     */
    public void buildItems() {
        switch (this.model.getIndex()) {
            case 0: {
                StringItem intro = new StringItem("", LangStrings.getString(10002));
                append(intro);

                append(new Spacer(Utils.getScreenWidth(), 1));

                StringItem openItem = new StringItem(null, LangStrings.getString(10001), Item.HYPERLINK);
                openItem.setDefaultCommand(ScreenController2.openCommand);
                openItem.setLayout(Item.LAYOUT_LEFT);
                openItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM));
                openItem.setItemCommandListener(this.listener);
                append(openItem);

                append(new Spacer(Utils.getScreenWidth(), 1));

                StringItem licenceItem = new StringItem(null, LangStrings.getString(10000), Item.HYPERLINK);
                licenceItem.setDefaultCommand(ScreenController2.detailCommand);
                licenceItem.setLayout(Item.LAYOUT_LEFT);
                licenceItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM));
                licenceItem.setItemCommandListener(this.listener);
                append(licenceItem);
            }
            break;


            case 1: {
                String introText = LangStrings.getString(10003);
                String pendingNote = "";

                // The pending count is only added to the intro when it is above zero; its text
                // replaces the %c% placeholder.
                int pending = Settings.getInstance().getPending();
                if (pending > 0) {
                    pendingNote = Utils.replace(LangStrings.getString(10004), "%c%", "" + pending, false);
                }

                StringItem intro = new StringItem("", introText + pendingNote);
                append(intro);

                // The form allows up to 20 characters per field; what counts as a valid number is
                // checked on submit.
                this.primaryField = new TextField(LangStrings.getString(6010), "", 20, TextField.PHONENUMBER);
                append(this.primaryField);

                this.secondaryField = new TextField(LangStrings.getString(10022), "", 20, TextField.ANY);
                append(this.secondaryField);
            }
            break;


            case 2: {
                StringItem statusItem = new StringItem("", LangStrings.getString(10009));
                append(statusItem);
            }
            break;

            case 5: {
                this.setTitle(LangStrings.getString(6106));
                String title = Utils.normalize(this.model.message);
                if (this.model.lastUrl != null) {
                    // The %DEST% placeholder is replaced in lastUrl itself, so after the first
                    // pass the stored text no longer holds the placeholder.
                    this.model.lastUrl = Utils.replace(this.model.lastUrl, "%DEST%", title, false);
                    append(this.model.lastUrl);
                }
            }
            break;


            case 7: {
                this.setTitle(LangStrings.getString(10021));
                if (this.model.attachments != null && this.model.statuses != null) {
                    int count = this.model.statuses.length;
                    LangStrings.getString(281);
                    // Assumes attachments has at least as many entries as statuses. A status of 0
                    // takes string 282 and anything else string 281.
                    for (int i = 0; i < count; i++) {
                        String status = LangStrings.getString(281);
                        if (this.model.statuses[i] == 0) {
                            status = LangStrings.getString(282);
                        }
                        StringItem st = new StringItem(this.model.attachments[i].name + ":", status);
                        append(st);
                    }
                }
            }
            break;


            case 8: {

                append(LangStrings.getString(10027));
                this.secondaryField = new TextField(LangStrings.getString(10022), "", 20, TextField.ANY);
                append(this.secondaryField);
            }

        }
    }

    /**
     * Adds the commands for the current mode. Modes 3, 4 and 6 add none here. The delete command
     * is offered only when the SMS API is there.
     */
    public void addCommands() {
        switch (this.model.getIndex()) {
            case 0: {

                if (Ralbezo.hasSmsApi) {
                    this.addCommand(ScreenController2.deleteCommand);
                }

                this.addCommand(Ralbezo.closeCommand);
            }
            break;


            case 1:
            case 8: {
                this.addCommand(ScreenController2.submitCommand);
                this.addCommand(Ralbezo.closeCommand);
            }
            break;


            case 2:
                this.addCommand(Ralbezo.updateCommand);
                this.addCommand(Ralbezo.laterCommand);
            break;


            case 5: {
                switch (this.model.selectedIndex) {
                    case 1:
                    case 2:
                    case 4:
                        this.addCommand(Ralbezo.updateCommand);
                        this.addCommand(Ralbezo.laterCommand);
                    break;


                    case 3:
                    case 5:
                    case 6:
                    case 7:
                        this.addCommand(ScreenController2.selectCommand);
                    break;
                }
            }
            break;

            case 7: {
                this.addCommand(ScreenController2.selectCommand);
            }

        }
    }

    private boolean refresh() {
        this.buildItems();
        return false;
    }

    public void setModel(BaseView state) {
        this.model = (DownloadController) state;
    }

    /**
     * Every command this form can add is removed and all items are cleared first, so rebuilding
     * for a new mode never leaves duplicates behind.
     */
    public void refresh(int what) {
        this.removeCommand(ScreenController2.deleteCommand);
        this.removeCommand(Ralbezo.closeCommand);
        this.removeCommand(ScreenController2.submitCommand);
        this.removeCommand(Ralbezo.updateCommand);
        this.removeCommand(Ralbezo.laterCommand);
        this.removeCommand(ScreenController2.selectCommand);
        deleteAll();
        this.primaryField = null;
        this.secondaryField = null;
        this.refresh();
        this.addCommands();
    }

    public String getPrimaryText() {
        return this.primaryField != null ? this.primaryField.getString() : null;
    }

    public String getSecondaryText() {
        return this.secondaryField != null ? this.secondaryField.getString() : null;
    }
}
