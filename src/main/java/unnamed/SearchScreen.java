package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;

import ralbezo.Ralbezo;

/**
 * Controller of the message editor: its view EditorForm2 holds the recipient numbers, the account
 * choice and, with the single-screen setting ("sound"), the text; its model SourceDownload turns
 * them into one send record per recipient. Without the single-screen setting the text is written
 * on the ComposeScreen that this screen opens.
 */
public final class SearchScreen extends BaseScreen implements CommandListener, ItemCommandListener, ItemStateListener, SelectionListener, ActionHandler {
	public static final Command composeItemCommand = new Command(LangStrings.getString(6018), Command.ITEM, 1);
	public static final Command sendCommand = new Command(LangStrings.getString(6006), Command.OK, 1);
	public static final Command composeCommand = new Command(LangStrings.getString(281), Command.OK, 1);
	public static final Command clearItemCommand = new Command(LangStrings.getString(6024), Command.ITEM, 9);
	public static final Command shortenItemCommand = new Command(LangStrings.getString(6008), Command.ITEM, 7);
	public static final Command pickItemCommand = new Command(LangStrings.getString(245), Command.ITEM, 8);
	public static final Command backCommand = new Command(LangStrings.getString(19), Command.BACK, 9);
	public static final Command clearCommand = new Command(LangStrings.getString(6024), Command.SCREEN, 10);
	public static final Command addressBookCommand = new Command(LangStrings.getString(5000), Command.SCREEN, 4);
	public static final Command recipientsCommand = new Command(LangStrings.getString(5001), Command.SCREEN, 5);
	public static final Command addNumberCommand = new Command(LangStrings.getString(6010), Command.SCREEN, 3);
	public static final Command optionsCommand = new Command(LangStrings.getString(6019), Command.SCREEN, 2);
	public static final Command cameraCommand = new Command(LangStrings.getString(227), Command.SCREEN, 6);
	public static final Command viewImageCommand = new Command(LangStrings.getString(234), Command.SCREEN, 6);
	public static final Command removeImageCommand = new Command(LangStrings.getString(235), Command.SCREEN, 7);

	public EditorForm2 form;
	public boolean keepResults;
	public boolean fromHistory;
	private SourceDownload model;

	public SearchScreen(Ralbezo app, BaseView model) {
		super(app, model);
		this.model = (SourceDownload) model;
		this.form = new EditorForm2(this, this);
		this.view = this.form;
		model.attach(this.view);
		this.form.setCommandListener(this);
	}

	public final void onResume() {
		this.form.locked = this.keepResults;
		this.app.setScreen(this.form, this, this);
	}

	public final Displayable getDisplayable() {
		return this.form;
	}

	public final BaseScreen getScreen() {
		return this;
	}

	public final void refreshAt(int id, boolean refresh) {
	}

	public final void onResult(BaseView state, int result) {
	}

	/**
	 * Validates the form and builds the send records; the pending message kept for a later resend
	 * is set from them.
	 */
	public final void syncFromForm() throws ServiceException {
		this.model.prepareEntries();
		String text = this.currentText();
		MultiRecord pending = new MultiRecord(Utils.toStringArray(this.model.names), text, false, this.form.isChecked());
		pending.code = this.model.itemId;
		BaseView.store = pending;
	}

	/**
	 * Sends the records that syncFromForm built; without the single-screen setting and without a
	 * text yet, the text screen opens instead.
	 */
	public final void startSend() {
		String text = this.currentText();
		if (!Settings.getInstance().isSound() && Utils.isBlank(text)) {
			this.openComposer(text);
			return;
		}
		for (int i = 0; i < this.model.entries.length; ++i) {
			this.model.entries[i].body = text;
		}
		this.app.sendMessages(this, this.model.entries, this.model.names, this.model.local);
	}

	private String currentText() {
		if (Settings.getInstance().isSound()) {
			return this.form.getText();
		}
		if (this.model.parentSource != null) {
			return this.model.parentSource.body;
		} else if (this.model.sourceInfo != null) {
			return this.model.sourceInfo.body;
		}
		return "";
	}

	/**
	 * The text screen gets the records, the numbers, the account and its length limit, and any
	 * picture already attached.
	 */
	private void openComposer(String text) {
		MessageComposer composer = new MessageComposer(this.app);
		composer.setIndex(0);
		composer.caption = text;
		composer.recipients = this.model.entries;
		composer.numberList = this.model.names;
		composer.local = this.model.local;
		composer.current = Dispatcher.getDelivery(this.model.itemId);
		composer.tariff = Dispatcher.getService(composer.current.type);
		composer.maxLength = this.model.getSizeAt(this.model.itemId);
		composer.accountId = this.model.itemId;
		composer.accountIds = this.form.selectedIds;
		composer.candidateIds = this.form.selectedIds;
		composer.otherIds = this.form.selectedIds;
		composer.data = this.model.data;
		composer.icon = this.model.icon;
		ComposeScreen screen = new ComposeScreen(this.app, composer);
		screen.setParent(this);
		screen.resume();
	}

	public final void commandAction(Command command, Displayable displayable) {
		this.handleCommand(command);
	}

	public final void commandAction(Command command, Item item) {
		this.handleCommand(command);
	}

	private void handleCommand(Command command) {
		try {
			if (command == sendCommand || command == composeCommand || command == composeItemCommand) {
				this.syncFromForm();
				Ralbezo.persistCurrentState();
				if (command == sendCommand) {
					this.startSend();
				} else {
					this.openComposer(this.currentText());
				}
			} else if (command == backCommand) {
				if (this.parent != null) {
					this.parent.onBack();
				} else {
					this.app.returnToMain();
				}
				this.destroy();
			} else if (command == clearCommand || command == clearItemCommand) {
				this.form.setText("", false);
			} else if (command == addNumberCommand) {
				this.form.fieldCount++;
				this.form.addField("");
			} else if (command == shortenItemCommand) {
				String text = this.form.getText();
				this.app.showRequestScreen(this, this, text, this.form.mainField.getMaxSize());
			} else if (command == pickItemCommand) {
				this.app.showChooserScreen(this, this);
			} else if (command == addressBookCommand || command == recipientsCommand) {
				AddressBook book = new AddressBook(this.app);
				book.setIndex(command == addressBookCommand ? 0 : 8);
				ItemListScreen2 picker = new ItemListScreen2(this.app, book);
				picker.setListener(this);
				picker.setParent(this);
				picker.resume();
			} else if (command == optionsCommand) {
				this.openAccounts();
			} else if (command == cameraCommand) {
				this.app.getMainScreen().openCamera(this);
			} else if (command == viewImageCommand) {
				this.app.getMainScreen().openImagePreview(this, this.model.data, this.model.icon);
			} else if (command == removeImageCommand) {
				this.clearImage();
				System.gc();
			}
		} catch (ServiceException e) {
			this.app.showAlertFor(LangStrings.getString(27), e.toString(), AlertType.WARNING, this);
		} catch (Exception e) {
			this.app.showAlertFor(LangStrings.getString(26), LangStrings.getString(238), AlertType.ERROR, this);
		}
	}

	/**
	 * The account list (mode 6) offers the accounts of the form; the choice comes back through
	 * handleResult.
	 */
	private void openAccounts() {
		this.model.paused = true;
		RecordEditor2 editor = new RecordEditor2(this.app);
		editor.setIndex(6);
		editor.ids = this.form.selectedIds;
		RecordScreen details = new RecordScreen(this.app, editor);
		details.setSelectionListener(this);
		details.setParent(this);
		details.resume();
	}

	/**
	 * A typed first number looks up the contact name in the background.
	 */
	public final void itemStateChanged(Item item) {
		if (item == this.form.getField(0)) {
			BaseView.scheduler.startThread(new BackgroundTask(2, this));
		} else if (item == this.form.flagGroup) {
			this.form.applySelection();
		}
	}

	/**
	 * A template replaces the text, picked contacts fill empty number fields or get new ones, and
	 * an account choice changes the selected account.
	 */
	public final void handleResult(int[] ids, StateListener sender) {
		try {
			if (sender instanceof MessageListScreen) {
				this.form.setText(Dispatcher.getTemplate(ids[0]).name, false);
			} else if (sender instanceof ItemListScreen) {
				ItemListScreen list = (ItemListScreen) sender;
				for (int i = 0; i < ids.length; ++i) {
					this.addNumber(list.numberAt(ids[i]));
				}
			} else if (sender instanceof AccountListScreen) {
				this.setIds(ids);
				this.showFields();
			}
		} catch (Exception e) {
			this.app.showAlertFor(LangStrings.getString(26), LangStrings.getString(237), AlertType.ERROR, this);
		}
	}

	private void addNumber(String number) {
		int count = (this.form.getFieldList() == null) ? 0 : this.form.getFieldList().size();
		for (int i = 0; i < count; ++i) {
			if (Utils.isEmpty(this.form.getField(i).getString())) {
				this.form.getField(i).setString(number);
				return;
			}
		}
		this.form.fieldCount++;
		this.form.addField(number);
	}

	/**
	 * The shortened text comes back from the editor screen.
	 */
	public final void handle(String text, StateListener sender) {
		this.form.setText(text, false);
	}

	public final void setAttachment(byte[] data, Image icon) {
		this.model.data = data;
		this.model.icon = icon;
		this.form.setImageCommands(true);
		this.form.refreshTicker();
	}

	public final void clearImage() {
		this.model.data = null;
		this.model.icon = null;
		this.form.setImageCommands(false);
		this.form.refreshTicker();
	}

	public final void setIds(int[] ids) {
		this.form.setSelectedIds(ids);
	}

	/**
	 * Rebuilds the form for the account now selected.
	 */
	public final void showFields() {
		this.form.refresh(-1);
	}

	public final void clearPending() {
		this.model.paused = false;
	}

	public final void destroy() {
		this.model.stopTask();
		super.destroy();
		this.form = null;
		this.model = null;
	}
}
