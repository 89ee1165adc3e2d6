/*
 * Form for entering or editing a name and value pair against an AddressBook model, whose index
 * selects the mode: 2 opens empty, 7 opens with the model's name in the value field, and 3 loads
 * the current record and also gets a delete command. setModel must run before buildItems and
 * addCommands, since both read the index; refresh does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class CredentialsForm extends Form implements StateListener {
    private AddressBook model;
    public TextField nameField;
    public TextField valueField;
    
    public CredentialsForm(){
        super("");
    }
    
    public final void buildItems() {
        append(nameField=new TextField(LangStrings.getString(6001), null, 30, TextField.ANY));
        // The value field takes up to 20 characters in phone number input mode.
        append(valueField=new TextField(LangStrings.getString(6002),null,20, TextField.PHONENUMBER));
        if (model.getIndex() == 2) {
            setTitle(LangStrings.getString(6000));
        }
        else if (model.getIndex() == 7) {
            setTitle(LangStrings.getString(6000));
            valueField.setString(model.name);
        }
        else if (model.getIndex() == 3) {
            setTitle(LangStrings.getString(6003));
            KeyValueRecord record = model.getCurrent();
            nameField.setString(record.name);
            valueField.setString(record.value);
        }
    }
    
    
    
    public final void setModel(BaseView caller) {
        model = (AddressBook)caller;
    }
    
    public final void addCommands() {
        addCommand(ItemListScreen2.saveCommand);
        addCommand(ItemListScreen2.exitCommand);
        if (model.getIndex() == 3)
            addCommand(ItemListScreen2.deleteCommand);            
    }
    
    public final void refresh(final int newIndex) {}
}
