/*
 * Controls message list screens and single-message detail screens, choosing the view by the
 * model's index: 0, 2 and 3 show a ScrollableList, and 1 and 4 show a MessageForm2. Selecting a
 * row loads the stored record by id and opens either a child ListController (for 0 and 3) or a
 * send editor (for 2). This controller is set as the child's parent, so close and back commands
 * return through parent.onResume and destroy. Detail screens turn forward, reply and edit into a
 * send form and remove into a record delete. app.paused is shared with checkNewMessages, so a
 * pending new-message alert suppresses refreshes until an alert command clears it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import ralbezo.Ralbezo;

public final class ListController
    extends BaseScreen
    implements CommandListener, ItemCommandListener {
    
    /**
     * deleteCmd and removeCmd share text 279, and closeCmd and quitCmd share text 19. Commands are
     * compared by identity, so each Command object still selects its own branch.
     */
    public static final Command openCmd = new Command(LangStrings.getString(285), Command.SCREEN, 1);
    public static final Command editCmd = new Command(LangStrings.getString(286), Command.SCREEN, 2);
    public static final Command deleteCmd = new Command(LangStrings.getString(279), Command.SCREEN, 3);
    public static final Command deleteAllCmd = new Command(LangStrings.getString(217), Command.SCREEN, 4);
    public static final Command mainMenuCmd = new Command(LangStrings.getString(11), Command.SCREEN, 5);
    public static final Command closeCmd = new Command(LangStrings.getString(19), Command.BACK, 5);
    public static final Command forwardCmd = new Command(LangStrings.getString(283), Command.SCREEN, 2);
    public static final Command replyCmd = new Command(LangStrings.getString(284), Command.SCREEN, 3);
    public static final Command removeCmd = new Command(LangStrings.getString(279), Command.SCREEN, 4);
    public static final Command quitCmd = new Command(LangStrings.getString(19), Command.BACK, 5);
    public static final Command infoCmd = new Command(LangStrings.getString(299), Command.SCREEN, 6);
    public static final Command websiteCmd = new Command(LangStrings.getString(209), Command.SCREEN, 7);

    private ChannelScreen model;
    /**
     * Static, so it is shared by all instances. An item command found in this vector opens its
     * label as a URL.
     */
    public static Vector extraCommands;
    public static Command extraCommand;

    public ListController(Ralbezo midlet, BaseView model) {
        super(midlet, model);
	this.model = (ChannelScreen) model;
        switch((this.model.getIndex())){
            case 0:
                this.view = new ScrollableList(LangStrings.getString(8));
                break;
            case 1:
                this.view = new MessageForm2();
                break;
            case 2:
                this.view = new ScrollableList(LangStrings.getString(9));
                break;
            case 3:
                this.view = new ScrollableList(LangStrings.getString(5));
                break;
            case 4:
                // Index 4 gives the form this controller, while index 1 builds the form without
                // it.
                this.view = new MessageForm2(this);
                break;
        }
        this.model.attach(this.view);
    }

    public void onResume() {
        switch(model.getIndex()) {
            case 0:
	    case 2:
            case 3:
		// List screens reset the shared SyncHandler queue counter each time they are shown.
		SyncHandler.queuedCount = 0;
                app.setScreen((ScrollableList) view, this, this);
                break;
	    case 1:
	    case 4:
                app.setScreen((MessageForm2) view, this, this);
                break;
        }
    }

    public void commandAction(Command cmd, Displayable d) {
	// Step counter shown in the error alert. A failure in getSelectedId reports code 2, and one
	// while loading or opening the record reports code 4.
	int code = 1;
	if (d instanceof ScrollableList) {
	    try {
                if ((cmd == ScrollableList.SELECT_COMMAND) || (cmd == openCmd)) {
            code++;
		    long id = getSelectedId();
            code++;
                    // -1 from the model means there is no usable selection, so the list is simply
                    // shown again.
                    if (id == -1) {
            code++;
                        onResume();
            code++;
			return;
		    }
            code++;
		    model.value = id;
		    switch (model.getIndex()) {
			case 0: {
			    ListRecord lr = (ListRecord) Dispatcher.loadRecordById(id, new ListRecord());
			    // The record's priority is used as an index into the channel names to build the
			    // detail label.
			    String label = ChannelScreen.getNameAt(lr.priority);
			    String desc = lr.name;
			    // Any failure in the contact or name lookup is swallowed and leaves desc as the
			    // bare name. A match gives "name (contact name)".
			    try {
				Contact2 contact = Dispatcher.findRecipientByNumber(lr.name);
				if (contact != null) {
				    if (!Utils.isEmpty(contact.name)) {
					desc = new StringBuffer().append(lr.name).append(" (").append(contact.name).append(")").toString();
				    }
				} else {
				    String recipient = model.lookupName(lr.name);
				    if (recipient != null) {
					desc = new StringBuffer().append(lr.name).append(" (").append(recipient).append(")").toString();
				    }
				}
			    } catch (Exception ex2) {}
			    // Child detail screen with index 1; setParent lets its close command come back to
			    // this list.
			    ChannelScreen detail = new ChannelScreen(app);
			    detail.setIndex(1);
			    detail.state = lr;
			    detail.label = label;
			    detail.description = desc;
			    detail.value = id;
			    ListController controller = new ListController(app, detail);
			    controller.setParent(this);
			    controller.resume();
			    break;
			}
			case 3: {
			    MessageRecord mr = (MessageRecord) Dispatcher.loadRecordById(id, new MessageRecord());
			    // Only a record whose flag was false is rewritten, so opening it again does not
			    // write to the store.
			    if (!mr.unread) {
				mr.unread = true;
				// drop the stored photo when the record store is nearly full
				if (Dispatcher.getAvailableSize() < 4000) {
				    mr.photo = new byte[0];
				}
				// After saving, only this row is redrawn, with the icon from Utils.readIcon(), and
				// its selection is kept.
				Dispatcher.updateRecord(mr);
				ScrollableList list = ((ScrollableList) view);
				int selectedIndex = list.getSelectedIndex() ;
				list.set(selectedIndex, list.getString(selectedIndex), Utils.readIcon());
				list.setSelectedIndex(selectedIndex, true);
			    }
			    ChannelScreen detail = new ChannelScreen(app);
			    detail.setIndex(4);
			    detail.state = mr;
			    detail.value = id;
			    ListController controller = new ListController(app, detail);
			    controller.setParent(this);
			    controller.resume();
			    break;
			}
			case 2: {
			    MultiRecord mr = (MultiRecord) Dispatcher.loadRecordById(id, new MultiRecord());
			    SourceDownload source = new SourceDownload(app, mr);
			    source.withImage = false;
			    source.secondLevel = true;
			    SearchScreen editor = new SearchScreen(app, source);
			    editor.setParent(this);
			    editor.resume();
			    // With the sound setting off and a record that has recipients and a body, the
			    // editor sends at once after syncing the form and persisting state. Each recipient
			    // is first checked by the delivery's service; any exception skips startSend and
			    // leaves the editor open.
			    if (!Settings.getInstance().isSound() && (mr.recipients != null) && (mr.recipients.length > 0) && !Utils.isEmpty(mr.body)) {
				editor.syncFromForm();
				Ralbezo.persistCurrentState();
				SmsMessage delivery = Dispatcher.getDelivery(mr.code);
				SmsEntry service = Dispatcher.getService(delivery.type);
				boolean failed = false;
				try {
				    if (mr.recipients != null) {
					int length = mr.recipients.length;
					for (int i = 0; i < length; i++) {
					    service.checkNumber(mr.recipients[i]);
					}
				    }
				} catch (Exception e) {
				    failed = true;
				}
				if (!failed) {
				    editor.startSend();
				}
			    }
			    break;
			}
		    }
                    code++;
		} else if (cmd == deleteCmd) {
		    // Deletes by list position through the model, then redraws the whole list.
		    model.deleteAt(((ScrollableList) view).getSelectedIndex());
		    view.refresh(-1);
		} else if (cmd == deleteAllCmd) {
		    // The answer arrives in the Alert branch below, where the update command clears
		    // everything and reloads.
		    app.showAlertWithCommands(LangStrings.getString(27), LangStrings.getString(6013), AlertType.WARNING, Ralbezo.updateCommand, Ralbezo.laterCommand, this);
		} else if (cmd == editCmd) {
		    // A record without a name gets an info alert instead of a send form.
		    MessageRecord mr = (MessageRecord) Dispatcher.loadRecordById(getSelectedId(), new MessageRecord());
		    if (Utils.isEmpty(mr.name)) {
			app.showSimpleAlert(LangStrings.getString(22), LangStrings.getString(6074), AlertType.INFO);
		    } else {
			openSendForm(cmd, mr);
		    }
		} else if (cmd == mainMenuCmd) {
		    app.getMainScreen().closeTo(this);
		} else if (cmd == closeCmd) {
		    ((ScrollableList) view).cancelLoad();
		    // Without a parent, close only stops loading and the screen stays up.
		    if (parent != null) {
			parent.onResume();
			destroy();
		    }
		}
	    } catch (Throwable ex) {
		app.showAlertFor(LangStrings.getString(26), LangStrings.getString(238) + " code: " + code + " " + ex.getMessage() + " " + ex.getClass().getName(), AlertType.ERROR, app.getMainScreen());
	    }
	} else if (d instanceof MessageForm2) {
	      // The form's ad request is unregistered before any command is handled.
	      releaseItem();
	      if ((cmd == forwardCmd) || (cmd == replyCmd) || (cmd == editCmd)) {
		  try {
		      switch (model.getIndex()) {
			  case 1:
			      ListRecord lr = (ListRecord) Dispatcher.loadRecordById(model.value, new ListRecord());
			      String text = lr.body;
			      if (!Utils.isEmpty(text)) {
				  // A non-empty body is also kept in the shared static BaseView.lastError.
				  BaseView.lastError = text;
			      }
			      if (Utils.isEmpty(lr.body)) {
				  // An empty body aborts through the catch below, which just shows this screen
				  // again.
				  throw new ServiceException();
			      }
			      // Mode 1 is used for reply, and mode 2 for forward and edit.
			      SourceDownload source = new SourceDownload(app, lr, (cmd == replyCmd)? 1 : 2);
			      SearchScreen editor = new SearchScreen(app, source);
			      editor.setParent(this);
			      editor.resume();
			      break;
			  case 4:
			      MessageRecord mr = (MessageRecord) Dispatcher.loadRecordById(model.value, new MessageRecord());
			      String recipient = mr.name;
			      if (!Utils.isEmpty(recipient)) {
				  openSendForm(cmd, mr);
				  break;
			      } else {
				  app.showSimpleAlert(LangStrings.getString(22), LangStrings.getString(6074), AlertType.INFO);
			      }
			      break;
		      }
		  } catch (ServiceException ex0) {
		      onResume();
		  }
              } else if (cmd == removeCmd) {
		  try {
		      long id = model.value;
		      // The delete only needs an empty record of the model's type with its id set. The
		      // parent list is refreshed before it is shown again.
		      RecordBase record = model.createState();
		      record.id = id;
		      Dispatcher.deleteRecord(record);
		      parent.refreshAt(-1, true);
		      parent.onResume();
		  } catch (Throwable ex) {
		      app.showAlertFor(LangStrings.getString(26), LangStrings.getString(239), AlertType.ERROR, app.getMainScreen());
		  }
              } else if (cmd == quitCmd) {
		if (parent != null) {
		  parent.onResume();
		  destroy();
		}
              } else if (parent != null) {
		  parent.onResume();
		  destroy();
	      }
	} else if (d instanceof Alert) {
	    try {
		// The alert has been answered, so checkNewMessages may refresh again.
		app.paused = false;
		if (cmd == Ralbezo.updateCommand) {
		    model.clearAll();
		    reload();
		} else {
		    onResume();
		}
	    } catch(Throwable ex) {
		app.showAlertFor(LangStrings.getString(26), LangStrings.getString(238), AlertType.ERROR, app.getMainScreen());
	    }
        } else if (parent != null) {
	      parent.onResume();
	      destroy();
	}
    }

    private void releaseItem() {
	if (view instanceof MessageForm2) {
	    MessageForm2 form = (MessageForm2)view;
	    AdManager.unregister(form.requestId);
	}
    }

    /**
     * Results from child views are ignored here.
     */
    public void onResult(BaseView result, int code) {
    }

    public void checkNewMessages() {
	int unread = Dispatcher.countUnreadMessages();
	if (!app.paused) {
	    try {
		this.view.refresh(-1);
	    } catch(ServiceException ex) {}
	    onResume();
	}
	if (unread > 0) {
	    // A count of one uses the singular text 20, and any other count uses text 21, so 3 gives
	    // "3 " followed by text 21.
	    String text = (unread == 1)
		? new StringBuffer().append(unread).append(" ").append(LangStrings.getString(20)).toString()
		: new StringBuffer().append(unread).append(" ").append(LangStrings.getString(21)).toString();
	    app.showAlertWithCommands(LangStrings.getString(22), text, AlertType.INFO, Alert.DISMISS_COMMAND, null, this);
	    // Set after the alert is shown, so later checks skip the refresh until the alert's command
	    // resets it.
	    app.paused = true;
	}
    }

    /**
     * Reply and edit address the record's name with the configured prefix, an empty body and
     * confirmation on. Forward instead copies the body with no recipients and no confirmation.
     * Edit also marks the record urgent, and with sound off it sets the notify and locked flags
     * for the progress screen.
     */
    private void openSendForm(Command cmd, MessageRecord mr) {
	String[] recipients = new String[] { Utils.applyPrefix(mr.name, Settings.getInstance().getPrefix()) };
	String message = "";
	boolean confirm = true;
	if (cmd == forwardCmd) {
	    message = mr.body;
	    confirm = false;
	    recipients = new String[0];
	}
	MultiRecord record = new MultiRecord(recipients, message, false, confirm);
	boolean notify = false;
	boolean locked = false;
	if (cmd == editCmd) {
	    if (!Settings.getInstance().isSound()) {
		notify = true;
		locked = true;
	    }
	    record.urgent = true;
	}
	app.showProgressScreen(record, false, false, notify, locked, this);
    }

    /**
     * Maps the list position to the id stored in the model; callers treat -1 as no selection.
     */
    private long getSelectedId() {
        int idx = ((ScrollableList)view).getSelectedIndex();
        return model.getValueAt(idx);
    }

    /**
     * The index is stored every time, but the view is redrawn at it only when refresh is true.
     */
    public void refreshAt(int id, boolean refresh) {
	this.index = id;
	if (refresh) {
	    view.refresh(index);
	}
    }

    public Displayable getDisplayable() {
	return (Displayable) view;
    }

    /**
     * model is null afterwards, so no command or onResume may reach this controller after destroy.
     */
    public void destroy() {
	super.destroy();
	model = null;
    }

    /**
     * Returning to the index 2 list reloads it; the other screens are just shown again.
     */
    public void onBack() {
	if (model.getIndex() == 2) {
	    reload();
	} else {
	    onResume();
	}
    }

    /**
     * The info command opens the link of the model's message record. extraCommand, and any command
     * in extraCommands, opens its own label as a URL. The ad request is released after every item
     * command.
     */
    public void commandAction(Command cmd, Item item) {
	if (cmd == infoCmd) {
	    MessageRecord record = (MessageRecord) model.state;
	    Ralbezo.getInstance().openUrl( record.link );
	} else if (cmd == extraCommand) {
	    Ralbezo.getInstance().openUrl( cmd.getLabel() );
	} else if (cmd == websiteCmd) {
	    Ralbezo.getInstance().openUrl( "http://www.messenger.example/client.jad" );
	} else if ((extraCommands != null) && extraCommands.contains(cmd)) {
	    Ralbezo.getInstance().openUrl( cmd.getLabel() );
	}
	releaseItem();
    }

}
