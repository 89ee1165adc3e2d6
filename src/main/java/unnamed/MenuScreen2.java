/*
 * Shows the root menu list, backed by a DefaultModel, and opens a record editor screen for the
 * chosen service type. A row's position maps to the id at the same position in
 * Dispatcher.listActiveServiceIds((byte) 1), so the list rows and that array must stay in the same
 * order.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import ralbezo.Ralbezo;

public final class MenuScreen2 extends BaseScreen implements CommandListener {
	public static final Command openCommand = new Command(LangStrings.getString(281), Command.OK, 1);
	public static final Command backCommand = new Command(LangStrings.getString(19), Command.BACK, 2);
	
	private DefaultModel menuState;
	
	public MenuScreen2(final Ralbezo ralbezo, final BaseView menuState) {
		super(ralbezo, menuState);
		this.menuState = (DefaultModel) menuState;
		// root menu
		final RecordList menu = new RecordList();
		view = menu;
		this.menuState.attach(menu);
	}

	public final void onResume() {
		app.setScreen((RecordList) view, this, this);
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		// step records progress so that the error alert can report where a failure happened, as
		// code: N.
		int step = 1;
		if (displayable instanceof RecordList) {
			step = 2;
			RecordList mainMenu = (RecordList) view;
			step = 3;
			try {
				if (command == List.SELECT_COMMAND || command == openCommand) {
					step = 4;
					final int idx = mainMenu.getSelectedIndex();
					final int[] ids = Dispatcher.listActiveServiceIds((byte) 1);
					// A missing array or an out-of-range row gives -1, which becomes a warning
					// instead of an editor.
					int type = (ids == null || idx < 0 || idx >= ids.length) ? -1 : ids[idx];
					step = 5;
					try {
						if (type == -1) {
							throw new ServiceException(LangStrings.getString(6014));
						}
						final boolean invalid = Dispatcher.checkOrRemoveDelivery(type, 0, true);
						// type / 10 == 0 already covers 2 and 3, since it holds for any type from
						// -9 to 9, so only those types are refused when checkOrRemoveDelivery
						// returns true.
						if ((type == 2 && invalid) || (type == 3 && invalid) || (type / 10 == 0 && invalid)) {
							throw new ServiceException(LangStrings.getString(2055));
						}
						step = 6;
						final RecordEditor2 editor = new RecordEditor2(app);
						step = 7;
						editor.setIndex(0);
						step = 8;
						editor.type = type;
						step = 9;
						// A mode-0 editor of the chosen type is shown in a RecordScreen that
						// returns here.
						final BaseScreen opener = new RecordScreen(app, editor);
						step = 10;
						opener.setParent(this);
						step = 11;
						opener.resume();
						step = 12;
					} catch (ServiceException se) {
						app.showSimpleAlert(LangStrings.getString(27), se.toString(), AlertType.WARNING);
					}
				} else if (command == backCommand) {
					// Without a parent, back does nothing.
					if (parent == null) return;
					parent.onResume();
					destroy();
				} else if (command == Ralbezo.exitCommand) {
					Ralbezo.exit();
				}
			} catch (Throwable e) {
				// Unexpected errors show the step, the message and the class name in an alert over
				// this screen.
				app.showAlertFor(
					LangStrings.getString(26),
					LangStrings.getString(241) + " code: " + step + " " + e.getMessage() + " " + e.getClass().getName(),
					AlertType.ERROR, this
				);
			}
		} else {
			// back
			if (parent == null) return;
			// A command from any other displayable acts as back.
			parent.onResume();
			destroy();
		}
	}	
	
	public final void refreshAt(int id, boolean refresh) {}

	public final void onResult(BaseView state, int action) {}

	public final Displayable getDisplayable() {
		return (RecordList) view;
	}

	public final void destroy() {
		super.destroy();
		menuState = null;
	}
}
