/*
 * Builds and maintains the editing form around a SourceDownload model: buildItems lays out the
 * recipient fields, resolves the id list through the platform, Dispatcher and model, then adds
 * either a hint link or the main text field, and the checkbox group. refresh tears everything down
 * and runs buildItems and addCommands again. Recipient fields and their optional name labels take
 * the top of the form, and countFields gives the number of items they occupy, which serves as both
 * insertion point and scan bound. Ticker changes go through postTicker, which stores pending text
 * and schedules a background job; updateTicker and refreshTicker apply text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import ralbezo.Ralbezo;

/**
 * Form that edits one entry: numeric recipient fields with optional name labels above them, an
 * optional main text field, and a checkbox group. The model is set through setModel and must be set
 * before buildItems or addCommands runs.
 */
public final class EditorForm2 extends Form implements StateListener {
    /**
     * Set by postTicker and read by updateTicker; null means no contact status should be shown.
     */
    private String pendingTicker;
    /**
     * Recipient text fields in insertion order; null until the first field is inserted and again
     * after refresh.
     */
    private Vector fieldList;
    private StringItem hintItem;
    public ChoiceGroup flagGroup;
    public TextField mainField;
    /**
     * Form position at which flagGroup was appended, or -1 while the group is not on the form;
     * removeFirstLabel moves it down by one.
     */
    private int choiceIndex;
    private SourceDownload model;
    /**
     * Starts at 1 so a model without sourceInfo gets one recipient field; with sourceInfo it
     * becomes the recipient count.
     */
    public int fieldCount;
    private ItemCommandListener commandListener;
    /**
     * Ids that getSelectedId indexes with the model's matchIndex.
     */
    public int[] selectedIds;
    /**
     * Name labels, created only on the first run.
     */
    private Vector labelList;
    public int[] savedIds;
    /**
     * Last pending ticker text, recorded by updateTicker unless the model is local.
     */
    public String statusText;
    /**
     * When true, setText calls that pass locking as true leave the main field unchanged.
     */
    public boolean locked;
    /**
     * Gates showChoice together with the model's local flag.
     */
    public boolean autoFocus;
    private int slot;
    public boolean dirty;

    public EditorForm2(ItemStateListener listener, ItemCommandListener cmdListener) {
        super(LangStrings.getString(3)); 
        this.fieldCount = 1;
        this.locked = false;
        this.selectedIds = null;
        this.autoFocus = true;
        this.choiceIndex = -1;
        this.slot = 0;
        this.dirty = false;
        // The item state listener is registered on the form now, while the command listener is
        // only stored and later attached to the hint link and the main field.
        this.setItemStateListener(listener);
        this.commandListener = cmdListener;
    }
    
    public final void buildItems() {
        addFields(true);
        // Ids come from the platform filter first, fall back to Dispatcher's delivery ids when
        // that returns null, and are then processed by the model with its sourceId.
        selectedIds = Ralbezo.getInstance().filterItemIds(1, true);
        if (selectedIds == null) {
            selectedIds = Dispatcher.listDeliveryIds((byte)1,false);
        }
        selectedIds = model.applySelection(selectedIds.length, selectedIds, model.sourceId);
        
        // When the sound setting is off, a hyperlink item carrying the compose command stands in
        // for the main text field, preceded by a one-pixel spacer as wide as the screen.
        if (hintItem == null && !Settings.getInstance().isSound()) {
            append(new Spacer(Utils.getScreenWidth(), 1));
            hintItem = new StringItem(null, LangStrings.getString(6018), Item.HYPERLINK);
            hintItem.setDefaultCommand(SearchScreen.composeItemCommand);
            hintItem.setLayout(Item.LAYOUT_LEFT);
            hintItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM));
            hintItem.setItemCommandListener(commandListener);
            append(hintItem);
        }
        
        if (Settings.getInstance().isSound()) {
            int selectedIndex = getSelectedId();
            // The main field is created with the size limit of the selected id; refresh drops
            // it, so a rebuild creates it again with its commands.
            if (mainField == null) {
                int maxSize = model.getSizeAt(selectedIndex);
                mainField = new TextField(LangStrings.getString(6009), "", maxSize, TextField.ANY);
                mainField.addCommand(SearchScreen.sendCommand);
                mainField.addCommand(SearchScreen.clearItemCommand);
                // The shorten command is offered only for language code "1", and the pick command
                // only when the template store has entries.
                if (Ralbezo.languageCode.equals("1")) {
                    mainField.addCommand(SearchScreen.shortenItemCommand);
                }
                if (!Dispatcher.isTemplateStoreEmpty()) {
                    mainField.addCommand(SearchScreen.pickItemCommand);
                }
                mainField.setItemCommandListener(commandListener);
            }
            String text;
            // Text source priority: the parent source body, then the sourceInfo body, then the
            // model's text for the selected id.
            if (model.parentSource != null) {
                text = model.parentSource.body;
            } else if (model.sourceInfo != null) {
                text = model.sourceInfo.body;
            } else {
                text = model.getTextAt(selectedIndex);
            }
            // Text longer than the field limit is cut, since a TextField rejects a string over its
            // maximum size: 200 characters against a limit of 160 keep the first 160.
            if (text != null && text.length() > mainField.getMaxSize()) {
                text = text.substring(0, mainField.getMaxSize());
            }
            mainField.setString(text);
            append(mainField);
            
            // If dynamic template loading is enabled
            if (Settings.getInstance().isNotifications()) {
                model.startTask();
            }
        }
        
        // One-option multiple-choice group whose check starts from the model's cacheable flag.
        flagGroup = new ChoiceGroup(null, Choice.MULTIPLE, 
            new String[]{LangStrings.getString(6004)}, null);
        // Add the checkbox
        if (model.cacheable) {
            flagGroup.setSelectedIndex(0, true);
        }
        else {
            flagGroup.setSelectedIndex(0, false);
        }
        // The group is appended only when the selected id has text; choiceIndex records the
        // position it takes, which is the form size before appending.
        if (!Utils.isEmpty(model.getTextAt(getSelectedId())))
        {
            choiceIndex = this.size(); 
            append(flagGroup);
        }
    }
      
    /**
     * With sourceInfo and initial set, adds one field per predefined recipient or a single empty
     * one; with sourceInfo but not initial, one empty field while fieldCount is positive; without
     * sourceInfo, one field holding model.getLabel() while fieldCount is positive.
     */
    private void addFields(boolean initial) {
        
        // If sourceInfo is specified
        if (model.sourceInfo != null)
        {
            if (initial)
            {
		fieldCount = model.sourceInfo.recipients.length;
            
                // If there are no predefined recipients
                if (fieldCount == 0) {
                    // fieldCount rises to 1 to count the empty field.
                    insertField(0, ""); 
                    fieldCount++;
                }
                else {
                    // Each recipient goes in at countFields(), after every existing field and
                    // label, so the recipients keep their order.
                    for(int i = 0; i < fieldCount; i++)
                        insertField(countFields(), model.sourceInfo.recipients[i]);
                }
            }
            else {
                // Add an empty field
                if (fieldCount > 0)
                     insertField(countFields(), "");
            }
            return;
       }     
      
        // Determine default destination
        if (fieldCount > 0) {
            String destString = model.getLabel();
            
            //print the predefined recipient
            if (fieldCount > 0)
                insertField(countFields(), destString);
        }
    }

    
    public final void addField(String destString) {        
        // Add field
        insertField(countFields(), destString);
    }

    // Inserts a field in the form
    private void insertField(int index, String text) {
        StringItem label = null;
        
        // If this is the first run
        if (Settings.getInstance().isFirstRun()) {
            
            // Show label
            if (Settings.getInstance().getSendMode() == 0
                || (Settings.getInstance().getSendMode() == 1
                    && (fieldList == null || fieldList.size() == 0))) {
                // Send mode 0 labels every field; send mode 1 labels only the first field.
                label = new StringItem("", 
                    Contact2.formatName(Contact2.defaultName, 
                        1, false, model.forced));
                label.setFont(Font.getFont(Font.FACE_SYSTEM, 
                    Font.STYLE_PLAIN, Font.SIZE_SMALL));
                insert(index, label);
            }
        }
        
        // Add field
        TextField field = new TextField(LangStrings.getString(6010), text, 20, TextField.PHONENUMBER);
        // The field is inserted at the same index after the label, pushing the label down one, so
        // the label sits directly below its field.
        insert(index, field);

        if (fieldList == null)
            fieldList = new Vector();
        fieldList.addElement(field);      
        if (label != null) {
            if (labelList == null)
                labelList = new Vector();
            labelList.addElement(label);
        }

        // In send mode 1 a second field drops the single label: with the field at 0 and its label
        // at 1, countFields is 2, the new field goes in at 2, and delete(1) removes the label,
        // after which labelList is null.
        if (Settings.getInstance().isFirstRun() &&
                Settings.getInstance().getSendMode() == 1 &&
                fieldList != null && fieldList.size() == 2) {
            delete(index-1);
            if (labelList != null) {
                labelList.removeAllElements();
                labelList = null;
            }
        }
    }
    
    /**
     * Number of form items taken by recipient fields and labels; as these are inserted at the top,
     * they occupy positions 0 up to this count minus 1.
     */
    private int countFields() {
        int ret = 0;
        if (labelList != null)
            ret += labelList.size();
        if (fieldList != null)
            ret += fieldList.size();
        return ret;
    }

    public final void addCommands() {
        if (Settings.getInstance().isSound()){
            this.addCommand(SearchScreen.sendCommand);
        } else {
            this.addCommand(SearchScreen.composeCommand);
        }
        this.addCommand(SearchScreen.backCommand);
        this.addCommand(SearchScreen.clearCommand);
        if (!Dispatcher.isAddressBookEmpty())
            this.addCommand(SearchScreen.addressBookCommand);
        if (Utils.getProfileCount() > 0)
            this.addCommand(SearchScreen.recipientsCommand);
        this.addCommand(SearchScreen.addNumberCommand);
        this.addCommand(SearchScreen.optionsCommand);
        // The camera command also needs the model to support the currently selected id.
        if (Ralbezo.hasMediaApi && Settings.getInstance().isSound() && model.isSupportedAt(getSelectedId()))
                this.addCommand(SearchScreen.cameraCommand);
    }
    
    /**
     * Rebuilds the form: clears every item and list, removes the commands that addCommands adds again,
     * then runs buildItems and addCommands.
     */
    public final void refresh(int currentTime) {
        deleteAll();
        if (fieldList != null) {
            fieldList.removeAllElements();
            fieldList = null;
        }
        if (labelList != null) {
            labelList.removeAllElements();
            labelList = null;
        }
        
        slot = 0;
        choiceIndex = -1;
        // Commands not removed here, such as clear and options, stay on the form; MIDP ignores
        // adding a command a displayable already holds.
        this.removeCommand(SearchScreen.composeCommand);
        this.removeCommand(SearchScreen.sendCommand);
        this.removeCommand(SearchScreen.addNumberCommand);
        this.removeCommand(SearchScreen.backCommand);
        this.removeCommand(SearchScreen.addressBookCommand);
        if ( mainField != null) {
            mainField.removeCommand(SearchScreen.clearItemCommand);
            mainField.removeCommand(SearchScreen.shortenItemCommand);
            mainField.removeCommand(SearchScreen.pickItemCommand);
            // Dropping mainField makes buildItems create a new one sized for the current selected
            // id.
            mainField = null;
        }
        buildItems();
        addCommands();
    }

    /**
     * Passes the checkbox state to the model for the selected id; an ServiceException is
     * ignored.
     */
    public final void applySelection() {
        boolean[] durable = new boolean[1];
        // The group has one option, so a one-element array receives its check state.
        flagGroup.getSelectedFlags(durable);
        int selectedId = getSelectedId();
        try {
            model.getAdjustedSize(selectedId, durable[0]);
        }
        catch(ServiceException e) { }
        
    }

    /**
     * Returns selectedIds at matchIndex, or -1 when no ids are set or the index is out of range:
     * ids {4, 9} with matchIndex 1 give 9, with matchIndex 2 give -1. It shares the form's lock
     * with setSelectedIds.
     */
    public final synchronized int getSelectedId() {
        int ret;
        int idIndex = model.matchIndex;
        if (selectedIds != null && idIndex >= 0 && idIndex < selectedIds.length)
            ret = selectedIds[idIndex];
        else
            ret =-1;
        return ret;
    }

    public final Vector getFieldValues() {
        Vector ret = new Vector();
        
        // Scans only the recipient area at the top of the form, skipping labels and leaving out
        // empty fields.
        for(int i = 0; i < countFields(); i++) {
            Item item = get(i);
            if (item instanceof TextField) {
                String value = ((TextField)item).getString();
                if (!Utils.isEmpty(value))
                    ret.addElement(value);
            }
        }
        
        return ret;
    }

    public final String getText() {
        String ret = null;
        
        if (mainField != null)
            ret = mainField.getString();
        return ret;
    }

    public final synchronized void setText(String body, boolean locking) {
        if (mainField != null) {
            if (body == null)
                body = "";
            // Skipped only when the caller asks for locking and the form is locked; otherwise the
            // body is cut to the field limit before being set.
            if ( !(locking && locked)){
                if (body.length() > mainField.getMaxSize()) {
                    body = body.substring(0,mainField.getMaxSize());
                    mainField.setString(body);
                } else {
                    mainField.setString(body);
                }
            }
        }
    }

    public final synchronized void setLabelText(String counter) {
        // Needs mainField to exist, as it is not null-checked here; the label becomes the base
        // text, a space and the counter.
        mainField.setLabel(LangStrings.getString(6009) + " " + counter);   
    }
    
    public final synchronized void appendText(String body) {
        if (mainField != null){
            if (body == null){
                body = "";
            }
            // The combined text is cut to the limit: with a limit of 10, current text of 8 and a
            // body of 5, the 13 characters are cut to the first 10.
            if (body.length() + getText().length() > mainField.getMaxSize()){
                String text = getText() + body;
                text = text.substring(0,mainField.getMaxSize());
                mainField.setString(text);
            } else {
                mainField.setString(getText() + body);
            }
        }    
    }

    public final void setModel(BaseView caller) {
        model = (SourceDownload)caller;
    }
    
    public final boolean isChecked() {
            // False until buildItems has created the group.
            if (flagGroup == null)
                return false;
        return flagGroup.isSelected(0);
    }

    /**
     * With no previous ids the new array is taken as-is. Otherwise model.labels are reordered so
     * each label follows its id to the new position, matchIndex is reset to 0, and the first id
     * becomes the model's sourceId, which a rebuild (buildItems) selects again.
     */
    public final synchronized void setSelectedIds(int[] array) {
        
        int[] oldIds = this.selectedIds;
        int length = array.length;
        try {
        
            if (oldIds == null) {
                int[] newIds = model.applySelection(length, array, array[0]);
                this.selectedIds = newIds;
                this.selectedIds = array;   
            } else { 
                int[] oldPositions = new int[array.length];
                // oldPositions at y is where new id y sat in the old array: old {4, 9, 7} and new
                // {9, 4} give {1, 0}, so labels become {labels[1], labels[0]}. An id absent from
                // the old array keeps position 0 and takes the first label.
                for (int i=0; i<oldIds.length; i++) {
                    for (int y=0;y<array.length;y++) {
                        if (oldIds[i]== array[y]){ 
                            oldPositions[y] = i;
                            break;
                        }
                    }
                }
                //update all
                this.selectedIds = array;
                String[] newLabels = new String[array.length];
                for (int i=0; i<array.length; i++) {
                    newLabels[i]= model.labels[oldPositions[i]];
                }
                model.labels = newLabels;
                model.matchIndex = 0;
                model.sourceId = array[0];
                
            }
         } catch (ServiceException e) {}
        }

    public final synchronized void updateLine(Contact2 contact, int index) {
        // Acts only when index names an existing label; with a label after every field, the label
        // for field i is form item i*2+1.
        if (labelList != null && index >= 0 && labelList.size()-1 >= index) {
            StringItem label = (StringItem)labelList.elementAt(index);

            // If we have a valid contact
            boolean changed = false;
            String name;
            
            if(contact != null) {
                // Retrieve name
                name = Contact2.formatName(contact.getDisplayName(), 
                    contact.kind, false, fieldCount > 1);
                if (!name.equals(label.getText()))
                    changed = true;    
                
                // Post any ticker
                if (! model.forced )
                    postTicker(contact.status);                
            }
            
            else {
                // Use default name
                name = Contact2.formatName(Contact2.defaultName, 1, false, fieldCount > 1);
                if (!name.equals(label.getText()))
                    changed = true;
                
                //if using default name, hide ticker
                postTicker(null);
            }
                                    
            // If contact has changed
            if (changed) {
                // Insert contact into label
                delete(index*2 + 1);
                // The label is replaced by a new small-font item keeping the same label text, both
                // on the form and at the same position in labelList.
                StringItem newLabel = new StringItem(label.getLabel(), name);
                newLabel.setFont(Font.getFont(Font.FACE_SYSTEM, 
                    Font.STYLE_PLAIN, Font.SIZE_SMALL));
                insert(index*2 + 1, newLabel);
                labelList.removeElementAt(index);
                labelList.insertElementAt(newLabel, index);
            }
        }
        // With a forced model the ticker is cleared at the end whatever the contact, even when no
        // label matched the index.
        if (model.forced)
            //if using default name, hide ticker
            postTicker(null);
    }

    public final Vector getFieldList(){
        return fieldList;
    }

    public final TextField getField( int index ) {
        TextField field = null;
        if ( fieldList != null ) {
            // Vector.elementAt throws for an index outside the list; null is returned only when
            // there are no fields.
            field = (TextField)fieldList.elementAt( index );
        }
        return field;
    }

    public final void showChoice() {
        // The group goes at the end of the form and choiceIndex records that position.
        if (autoFocus && choiceIndex == -1 && !model.local) {
            choiceIndex = this.size(); 
            append(flagGroup);
        }
    }

    public final void hideChoice() {
        if (choiceIndex != -1) {
            // Deletes the last item, which is the group only as long as nothing was appended after
            // it.
            delete(this.size() - 1);
            choiceIndex = -1;
        }
    }

    public final boolean isChoiceShown() {
        return choiceIndex !=-1;
    }
    
    private void postTicker(final String text) {
        this.pendingTicker = text;
        // The ticker is not changed here; the job goes to the scheduler shared through BaseView,
        // and updateTicker is what applies pendingTicker.
        BackgroundTask job = new BackgroundTask(6, this);
        BaseView.scheduler.startThread(job);
    }
    
    public final void updateTicker() {
        // With no pending text, a shown ticker is removed, or reduced to string 6100 alone while
        // the model has data.
        if (pendingTicker == null) {
            if (getTicker() != null) {
                if (model.data == null)
                    setTicker(null);
                else
                    getTicker().setString(LangStrings.getString(6100));
            }
        }
        else {
            // An identical ticker is left alone; otherwise pending "Away" with model data gives
            // string 6100 followed by " - Away", and without data just "Away".
            if (getTicker() != null && getTicker().getString().equals(pendingTicker)) {
            }
            else {
                String value;
                if (model.data == null)
                    value = pendingTicker;
                else
                    value = LangStrings.getString(6100) + " - " + pendingTicker;
                setTicker(new Ticker(value));
            }
        }
        
        // Remember the ticker text unless the source is local
        if (!model.local)
          statusText = pendingTicker;
    }
    
    /**
     * Removes the first label from the top of the form.
     * 
     */
    public final void removeFirstLabel() {
        if (labelList != null && labelList.size() > 0) {
            // Item 1 is the first label, directly below the first field at item 0; the choice
            // group moves up one position, so choiceIndex follows.
            delete(1);
            if (choiceIndex != -1)
                choiceIndex--;
            labelList.removeElementAt(0);
        }
    }
    
    
    /**
     * Sets the title of the form together with the credit count.
     * 
     * @param title The title of the editorForm 
     * 
     */    
    public final void setTitleWithCount(String title, int accountId){
        setTitle (titleWithCount(title, accountId));
    }

    /**
     * Returns the title with the credit count appended when available.
     * 
     * @param title The title of the editorForm 
     * 
     */
 
    public static String titleWithCount(String title, int accountId) {
        try {
            // Appends the credit count only when there are recipients: title "Send" with 3 credits
            // becomes "Send (3)"; an AbortException leaves the title as given.
            if (ActionScreen.countRecipients() > 0) {
                SmsMessage smsMessage = 
                    Dispatcher.getDelivery(accountId); 
                title += " ("+ smsMessage.credits +")";
            }
        } catch (AbortException e) { }
        
        return title;
    }
    
    public final void setImageCommands(boolean flag) {
        // Does nothing without the media API or with the sound setting off.
        if (Ralbezo.hasMediaApi && Settings.getInstance().isSound()){
            if (flag) {
                this.addCommand(SearchScreen.viewImageCommand);                    
                this.addCommand(SearchScreen.removeImageCommand);
            } else {
                this.removeCommand(SearchScreen.viewImageCommand);
                this.removeCommand(SearchScreen.removeImageCommand);
            }
        }
     }

    
    public final void refreshTicker() {
        StringBuffer tickerStr = new StringBuffer();
        boolean newTicker = false;
        // get the ticker
        Ticker ticker = getTicker();
        //If there is a ticker shown
        if (ticker !=null) {
            // With model data the ticker gains string 6100 and " - " in front, unless it already
            // starts with that string.
            if (model.data != null) {
                if (!ticker.getString().startsWith(LangStrings.getString(6100))) {
                    tickerStr.append(LangStrings.getString(6100));
                    tickerStr.append(" - ");
                }
                tickerStr.append(ticker.getString());
            } else {
                // get first occurrent of the " - "
                int separatorIndex = ticker.getString().indexOf(" - ");
                int prefixIndex = ticker.getString().indexOf(LangStrings.getString(6100));
                // Without data, a leading string 6100 and everything up to the first " - " are
                // stripped, leaving "Away" from that prefix followed by " - Away"; the prefix with
                // no separator, or found later in the text, leaves nothing.
                if (separatorIndex != -1 && prefixIndex == 0) {
                   tickerStr.append(ticker.getString().substring(separatorIndex+3));
                } else if (prefixIndex != -1){    
                    tickerStr.append("");
                } else{ 
                    tickerStr.append(ticker.getString());
                }
            }
        } else {
            newTicker = true;
            if (model.data != null) {
                tickerStr.append(LangStrings.getString(6100));
            }
        }
        //if the step above results in an empty ticker, the ticker is removed
        if (tickerStr.toString().trim().length() == 0) {
            setTicker(null);
        } else {
            if (newTicker){
                setTicker(new Ticker(tickerStr.toString()));
            } else {
                ticker.setString(tickerStr.toString());
            }
        }
        return;
    }    
}
