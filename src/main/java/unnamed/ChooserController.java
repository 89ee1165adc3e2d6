package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ralbezo.Ralbezo;

/**
 * Controller of the template list. In state 2 the templates are managed (new, edit, delete,
 * reorder); in state 3 one is picked and handed to the callback.
 */
public final class ChooserController extends BaseScreen implements CommandListener {
	public static final Command newCmd = new Command(LangStrings.getString(277), Command.SCREEN, 1);
	public static final Command backCmd = new Command(LangStrings.getString(19), Command.BACK, 2);
	public static final Command selectCmd = new Command(LangStrings.getString(278), Command.SCREEN, 2);
	public static final Command deleteCmd = new Command(LangStrings.getString(279), Command.SCREEN, 3);
	public static final Command moveUpCmd = new Command(LangStrings.getString(291), Command.SCREEN, 4);
	public static final Command moveDownCmd = new Command(LangStrings.getString(292), Command.SCREEN, 5);
	public static final Command pickCmd = new Command(LangStrings.getString(281), Command.OK, 1);
	public static final Command doneCmd = new Command(LangStrings.getString(289), Command.BACK, 2);
	
	private static final int TEXT_SIZE = 160;
	
	private SelectionListener listener;
	private TextBox editor;
	// The template being edited, or null while a new one is written.
	private IndexedName editing;

	public ChooserController(Ralbezo app, BaseView model) {
		super(app, model);
		this.view = new MessageListScreen();
		model.attach(this.view);
	}

	public final void setCallback(SelectionListener listener) {
		this.listener = listener;
	}

	public final void onResume() {
		this.app.setScreen((MessageListScreen) this.view, this, this);
	}

	public final void refreshAt(int id, boolean refresh) {
	}

	public final void onResult(BaseView state, int result) {
	}

	public final Displayable getDisplayable() {
		return (MessageListScreen) this.view;
	}

	public final void commandAction(Command command, Displayable displayable) {
		try {
			if (displayable == this.editor) {
				if (command == doneCmd) {
					this.saveEdited(this.editor.getString());
				} else {
					this.onResume();
				}
				this.editor = null;
				this.editing = null;
				return;
			}
			List list = (List) this.view;
			int[] ids = Dispatcher.listTemplateIds();
			int selected = list.getSelectedIndex();
			int id = (selected >= 0 && selected < ids.length) ? ids[selected] : -1;
			if (this.callback.getIndex() == 3) {
				if ((command == pickCmd || command == List.SELECT_COMMAND) && id != -1) {
					this.listener.handleResult(new int[]{id}, this.view);
					this.close();
				} else if (command == doneCmd || command == backCmd) {
					this.close();
				}
			} else {
				if (command == newCmd) {
					this.openEditor(null);
				} else if ((command == selectCmd || command == List.SELECT_COMMAND) && id != -1) {
					this.openEditor(Dispatcher.getTemplate(id));
				} else if (command == deleteCmd && id != -1) {
					Dispatcher.deleteTemplate(id);
					this.reloadList(selected > 0 ? ids[selected - 1] : -1);
				} else if (command == moveUpCmd && selected > 0) {
					// The templates trade ids, so the moved one now carries the id of the one above.
					Dispatcher.swapTemplates(id, ids[selected - 1]);
					this.reloadList(ids[selected - 1]);
				} else if (command == moveDownCmd && id != -1 && selected < ids.length - 1) {
					Dispatcher.swapTemplates(id, ids[selected + 1]);
					this.reloadList(ids[selected + 1]);
				} else if (command == backCmd) {
					this.close();
				}
			}
		} catch (Exception e) {
			this.onResume();
			this.app.showAlertFor(LangStrings.getString(26), LangStrings.getString(238), AlertType.ERROR, this);
		}
	}

	private void openEditor(IndexedName template) {
		this.editing = template;
		String text = (template == null) ? "" : template.name;
		this.editor = new TextBox(LangStrings.getString(6016), text, Math.max(TEXT_SIZE, text.length()), TextField.ANY);
		this.editor.addCommand(doneCmd);
		this.editor.addCommand(backCmd);
		this.app.setScreen(this.editor, this, this);
	}

	/**
	 * Blank text saves nothing; a new template goes to the end of the list.
	 */
	private void saveEdited(String text) throws Exception {
		int id = -1;
		if (!Utils.isBlank(text)) {
			if (this.editing == null) {
				IndexedName template = new IndexedName(0, text);
				Dispatcher.saveTemplate(template);
				id = template.getId();
			} else {
				this.editing.name = text;
				Dispatcher.updateTemplate(this.editing);
				id = this.editing.getId();
			}
		}
		this.reloadList(id);
	}

	private void reloadList(int selectId) {
		this.view.refresh(selectId);
		this.onResume();
	}

	private void close() {
		if (this.parent != null) {
			this.parent.onResume();
			this.destroy();
		}
	}
}
