/*
 * Shows the status form of a sync handler taken from the parent view and turns the handler's
 * result codes into alerts, dialogs and screen changes. Queued session records are asked about one
 * alert at a time; each answer goes into the record's accountId. After the last answer, the whole
 * queue is sent as one items request and then cleared. The app's busy flag stays set while such an
 * alert is open, so no second prompt stacks on it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import ralbezo.Ralbezo;

public final class DownloadAlertScreen extends BaseScreen implements CommandListener {
	public static final Command backCommand = new Command(LangStrings.getString(0x13), Command.BACK, 1);
	public static final Command acceptCommand = new Command(LangStrings.getString(0x17), Command.OK, 1);
	public static final Command rejectCommand = new Command(LangStrings.getString(0x18), Command.CANCEL, 2);
	
	/**
	 * The parent cast to SyncHandler. Its queue, flags, server id and error text drive every
	 * branch below. It is set only when a parent is given.
	 */
	private SyncHandler source;
	/**
	 * Queue position of the record the open alert asks about. It returns to 0 once the last record
	 * is answered.
	 */
	private int currentIndex = 0;
	/**
	 * While true, startWorker starts no thread. It changes only through setUpdating.
	 */
	private boolean updating = false;
	
	public DownloadAlertScreen(Ralbezo app, BaseView parent) {
		super(app, parent);
		
		if (parent != null) {
			this.source = (SyncHandler) parent;
			super.view = new StatusForm();
			this.source.attach(super.view);
		}
	}

	public final Displayable getDisplayable() {
		return (StatusForm) super.view;
	}

	/**
	 * Mode picks the case, and state's index then picks the branch. Index 2 is handled apart from
	 * the other indexes in modes 0, 1 and 3.
	 */
	public final void onResult(BaseView state, int mode) {
		switch (mode) {
		case 0:
			if (state.getIndex() != 2) {
				super.parent.onResume();
				super.app.showAlertFor(LangStrings.getString(0x16), LangStrings.getString(0x1b62), AlertType.INFO, super.parent);
			}
			break;
		case 1:
			// With index 2, an open panel gets the first prompt. When paused, a nonempty queue
			// closes the dialog and starts worker step 0; otherwise the screen is restored. When
			// busy with no alert pending, nothing happens; in every other case the worker starts.
			if (state.getIndex() == 2) {
				if (super.app.isShowingPanel()) {
					showFirstAlert();
				} else if (super.app.paused) {
					if (this.source.getQueue() != null && this.source.getQueue().size() > 0) {
						super.app.closeDialog();
						startWorker(0);
					} else {
						restoreScreen();
					}
				} else if (super.app.busy && !this.source.alertPending) {
					return;
				} else {
					super.app.closeDialog();
					startWorker(0);
				}
			} else if (this.source.getQueue() != null && this.source.getQueue().size() > 0) {
				// Any other index with queued records returns to the main screen and prompts for
				// record 0. The app stays busy until the last answer.
				super.app.returnToMain();
				super.app.showAlertWithCommands(LangStrings.getString(0x1b63), buildMessage(0), AlertType.INFO, acceptCommand, rejectCommand, this);
				super.app.busy = true;
			} else {
				restoreScreen();
			}
			break;
		case 2:
			try {
				// A failure to store the server id is ignored so that the completion alert still
				// appears.
				Settings.getInstance().setId(this.source.serverId);
			} catch (Exception ex) {
				// Ignore
			}
			if (!this.source.alertPending) {
				super.app.returnToMain();
				super.app.showAlertFor(LangStrings.getString(0x16), LangStrings.getString(0x1b66), AlertType.INFO, super.app.getMainScreen());
			} else {
				restoreScreen();
			}
			break;
		case 3:
			if (state.getIndex() != 2) {
				super.app.returnToMain();
				super.app.showAlertFor(LangStrings.getString(0x1b), this.source.errorText, AlertType.WARNING, super.app.getMainScreen());
			}
			break;
		case 4:
			super.app.returnToMain();
			super.app.showAlertFor(LangStrings.getString(0x1b), this.source.errorText, AlertType.WARNING, super.app.getMainScreen());
			break;
		case 5:
			if (super.app.getMainScreen().isPendingSend()) {
				startWorker(1);
			} else {
				restoreScreen();
			}
			break;
		}
	}

	public final void refreshAt(int id, boolean refresh) {
		// No implementation
	}

	private void restoreScreen() {
		try {
			// While a queue alert is open, alertPending stays set and the check for new messages
			// is skipped.
			if (super.app.busy) {
				return;
			}
			this.source.alertPending = false;
			
			if (!(super.parent instanceof ListController)) {
				super.app.getMainScreen().checkNewMessages();
			} else {
				((ListController) super.parent).checkNewMessages();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void commandAction(Command cmd, Displayable displayable) {
		if (displayable instanceof StatusForm) {
			if (cmd == acceptCommand) {
				switch (this.source.getIndex()) {
				case 3:
					super.app.getMainScreen().sendFrom(super.app.getMainScreen(), null, false, false);
					break;
				}
			} else if (cmd == rejectCommand) {
				switch (this.source.getIndex()) {
				case 3:
					super.app.returnToMain();
					break;
				}
			}
			
			if (cmd == backCommand && super.parent != null) {
				super.parent.onResume();
			}
		} else if (displayable instanceof Alert) {
			// On an alert answer, accept sets accountId 1 and marks the handler waiting, and
			// reject sets 0. Any other command leaves the record as it is but still advances the
			// index.
			SessionRecord item = (SessionRecord) this.source.getQueue().elementAt(this.currentIndex);
			
			if (cmd == acceptCommand) {
				this.source.waiting = true;
				item.accountId = 1;
			} else if (cmd == rejectCommand) {
				item.accountId = 0;
			}
			
			// Example: with three queued records, answers at positions 0 and 1 open the next
			// alert. The third answer raises the index to 3, equal to the size, so the batch is
			// sent.
			++this.currentIndex;
			if (this.currentIndex == this.source.getQueue().size()) {
				this.currentIndex = 0;
				super.app.showDialog(LangStrings.getString(0x1b5f), LangStrings.getString(0x1b61), false, super.parent, null, true);
				
				Vector queue = this.source.getQueue();
				SessionRecord[] copy;
				if (queue == null) {
					copy = null;
				} else {
					copy = new SessionRecord[queue.size()];
					for (int i = 0; i < queue.size(); ++i) {
						copy[i] = (SessionRecord) queue.elementAt(i);
					}
				}
				
				Request req = RequestFactory.newItemsRequest(copy, false);
				SessionSender manager = Ralbezo.getSessionManager();
				manager.start(req, this.source, false, false, false);
				
				// The queue is cleared only after the request holds its own array copy. Clearing
				// busy lets later prompts open.
				this.source.clearQueue();
				super.app.busy = false;
			} else {
				super.app.showAlertWithCommands(LangStrings.getString(0x1b63), buildMessage(this.currentIndex), AlertType.INFO, acceptCommand, rejectCommand, this);
				super.app.busy = true;
			}
		}
	}

	public final void onResume() {
		// Index 0 restarts the handler. Indexes 1 and 3 show the status form with this screen as
		// listener, and other indexes do nothing.
		switch (this.source.getIndex()) {
		case 0:
			this.source.start(false);
			return;
		case 3:
		case 1:
			super.app.setScreen((StatusForm) super.view, this, this);
			break;
		}
	}

	public final void startWorker(int step) {
		if (!this.updating) {
			Runnable worker = new ConnectionWaiter(this, step);
			Thread thread = new Thread(worker);
			thread.start();
		}
	}

	private void showFirstAlert() {
		if (this.source.getQueue() != null && this.source.getQueue().size() > 0) {
			if (!super.app.busy) {
				super.app.showAlertWithCommands(LangStrings.getString(0x1b63), buildMessage(0), AlertType.INFO, acceptCommand, rejectCommand, this);
				super.app.busy = true;
			}
		} else {
			restoreScreen();
		}
	}

	/**
	 * The text is the first localized string, then the user, then the masked password in
	 * parentheses if one is set, then the second localized string.
	 */
	private String buildMessage(int idx) {
		SessionRecord entry = (SessionRecord) this.source.getQueue().elementAt(idx);
		StringBuffer buf = new StringBuffer();
		buf.append(LangStrings.getString(0x1b64));
		buf.append(entry.user);
		
		if (!Utils.isEmpty(entry.password)) {
			buf.append(" (");
			buf.append(Utils.mask(entry.password));
			buf.append(")");
		}
		buf.append(LangStrings.getString(0x1b65));
		
		return buf.toString();
	}

	static boolean setUpdating(DownloadAlertScreen screen, boolean updating) {
		screen.updating = updating;
		return updating;
	}

	static void promptFirst(DownloadAlertScreen screen) {
		screen.showFirstAlert();
	}

	static void restore(DownloadAlertScreen screen) {
		screen.restoreScreen();
	}
}
