/*
 * Handles commands for the compose screen, whose presentation is the ComposeScreen2 held in view,
 * and for the alerts it raises. It sends text to recipients, opens the account preview, recipient
 * editors and the selection dialog, and receives their results. state.getIndex() selects the mode:
 * mode 0 may need an account choice before sending, while modes 1 and 2 take each valid selected
 * contact through an editor before the send dialog opens. alertAction records which alert is
 * showing, so commandAction knows what updateCommand and laterCommand mean for it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import ralbezo.Ralbezo;

/**
 * Controller for the compose screen; the presentation layer lives in the inherited view field as
 * a ComposeScreen2, and every cast of view here relies on that.
 */
public final class ComposeScreen extends BaseScreen implements ActionHandler, SelectionListener, CommandListener {
	/**
	 * Not final: the constructor builds it again for every instance, as Command.OK on Nokia
	 * devices and Command.SCREEN elsewhere, so all instances share the command built last.
	 */
	public static Command sendCommand;
	
	public static final Command shortenCommand = new Command(LangStrings.getString(6008), Command.SCREEN, 7);
	public static final Command pickCommand = new Command(LangStrings.getString(245), Command.SCREEN, 8);
	public static final Command clearCommand = new Command(LangStrings.getString(6024), Command.SCREEN, 9);
	public static final Command detailsCommand = new Command(LangStrings.getString(6019), Command.SCREEN, 2);
	public static final Command backCommand = new Command(LangStrings.getString(19), Command.BACK, 9);
	public static final Command cameraCommand = new Command(LangStrings.getString(227), Command.SCREEN, 3);
	public static final Command viewImageCommand = new Command(LangStrings.getString(234), Command.SCREEN, 4);
	public static final Command removeImageCommand = new Command(LangStrings.getString(235), Command.SCREEN, 5);
	public static final Command channelsCommand = new Command(LangStrings.getString(11000), Command.SCREEN, 6);
	
	private MessageComposer state;
	/**
	 * Valid selected contacts still to be edited in modes 1 and 2. It is created lazily and
	 * emptied, not replaced, on each send; pendingIndex points at the contact whose editor is
	 * open.
	 */
	private Vector pendingRecipients;
	private int pendingIndex = 0;
	
	private int alertAction = -1;
	
	public ComposeScreen(Ralbezo ralbezo, BaseView callbackState) {
		super(ralbezo, callbackState);
		if (Ralbezo.isNokia()) {
			sendCommand = new Command(LangStrings.getString(6006), Command.OK, 1);
		} else {
			sendCommand = new Command(LangStrings.getString(6006), Command.SCREEN, 1);
		}
		// callback is the model given to the super constructor, and it must be a MessageComposer.
		state = (MessageComposer) callback;
		// first instantiate the presentation layer
		view = new ComposeScreen2();
		// send the presentation layer as a reply to the model backend
		state.attach(view);
		// load last sent text, if needed
		String last;
		// Only mode 1 starts with the last sent text as its caption, and only when one has been
		// stored.
		if (state.getIndex() == 1) {
			if ((last = Dispatcher.getLastSentText()) != null) {
				state.caption = last;
			}
		}
	}

	public final void onResume() {
		app.setScreen((ComposeScreen2) view, this, this);
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		if (displayable instanceof Alert) {
			switch (alertAction) {
				case 0:
					// This reply is to the special-recipient warning: updateCommand sends anyway,
					// and laterCommand goes back to editing without sending.
					if (command == Ralbezo.updateCommand) {
						try {
							ComposeScreen2 screen = (ComposeScreen2) view;
							final String text = screen.getString();
							screen.stopTitleCounter();
							sendMessage(text);
						} catch (ServiceException se) {
							app.showSimpleAlert(LangStrings.getString(26), se.toString(), AlertType.ERROR);
						}
					} else if (command == Ralbezo.laterCommand) {
						onResume();
					}
					break;
				case 1:
					if (command == Ralbezo.updateCommand) {
						// This returns to editing without calling applyLengthLimit, so the text is
						// not truncated and the recipients are not moved to the new account.
						onResume();
					} else if (command == Ralbezo.laterCommand) {
						onResume();
						// Choosing the second option on the length warning still applies the new
						// limit, which truncates the text to state.maxLength.
						applyLengthLimit();
					}
					break;
				case 2:
					if (command == Ralbezo.updateCommand) {
						// This reply is to the alert for leaving a finished composer:
						// updateCommand reloads the configuration, and either way control goes
						// back to the parent's parent.
						app.getMainScreen();
						Ralbezo.loadConfig();
					}
					parent.parent.onResume();
					break;
			}
			// Cleared so that a later alert is not handled as this one.
			alertAction = -1;
		} else {
			switch (state.getIndex()) {
				case 0:
					if (displayable instanceof ComposeScreen2) {
						ComposeScreen2 screen = (ComposeScreen2) view;
						String text = screen.getString();
						// Non-blank text is also kept in the shared store.
						if (BaseView.store != null && !Utils.isBlank(text)) {
							BaseView.store.body = text;
						}
						try {
							if (command == sendCommand) {
								BaseView.resume();
								// When an account must be chosen first, locked and dirty are set
								// and the preview opens; if dirty is still set when handleResult
								// applies an account, it goes on to sendWithChecks.
								if (state.needsAccountChoice()) {
									if (text == null || text.trim().equals("")) {
										app.showSimpleAlert(LangStrings.getString(27),
																LangStrings.getString(6045),
																AlertType.WARNING);
									} else {
										state.locked = true;
										state.dirty = true;
										openPreview();
									}
								} else {
									app.getMainScreen();
									Ralbezo.loadConfig();
									sendWithChecks(screen, text);
								}
							} else if (command == cameraCommand) {
								app.getMainScreen().openCamera(this);
							} else if (command == viewImageCommand) {
								app.getMainScreen().openImagePreview(this, state.data, state.icon);
							} else if (command == removeImageCommand) {
								clearAttachment();
								System.gc();
							} else if (command == clearCommand) {
								screen.setText("");
								onResume();
							} else if (command == shortenCommand) {
								String caption = screen.getString();
								// The request screen receives the current text and limit, and its
								// answer comes back through handle.
								int max = screen.maxLength;
								app.showRequestScreen(this, this, caption, max);
							} else if (command == pickCommand) {
								app.showChooserScreen(this, this);
							} else if (command == detailsCommand) {
								openPreview();
							} else if (command == backCommand) {
								String last = screen.getString();
								// The text is kept in BaseView.lastError before cancelling. A
								// finished composer asks through alertAction 2 instead of
								// returning straight to the parent.
								BaseView.lastError = last;
								state.cancel();
								screen.stopTitleCounter();
								if (state.finished) {
									alertAction = 2;
									app.showAlertWithCommands(
										LangStrings.getString(22),
										LangStrings.getString(6022),
										AlertType.INFO,
										Ralbezo.updateCommand,
										Ralbezo.laterCommand,
										this
									);
								} else {
									if (parent != null) {
										if (parent instanceof SearchScreen) {
											// restore attachment data
											((SearchScreen) parent).setAttachment(state.data, state.icon);
										}
										parent.onResume();
										destroy();
									}
								}
							}
						} catch (Throwable e) {
							// Any failure, runtime errors included, cancels the composer and shows
							// a generic error over the main screen.
							state.cancel();
							app.showAlertFor(LangStrings.getString(26),
												LangStrings.getString(238),
												AlertType.ERROR, app.getMainScreen());
						}
					} else {
						// A command from any other displayable cancels the composer and returns to
						// the main screen.
						state.cancel();
						app.returnToMain();
						destroy();
					}
					break;
				case 1:
				case 2:
					ComposeScreen2 screen;
					try {
						// update last text
						if (view != null) {
							// In modes 1 and 2 the current text is saved as the last sent text on
							// every command, not only on send.
							final String text = ((ComposeScreen2) view).getString();
							if (text != null) {
								Dispatcher.setLastSentText(text);
							}
						}
						if (command == channelsCommand) {
							// Opens a mode-1 ImageScreen selector with this screen as parent.
							ImageScreen images = new ImageScreen(app);
							images.setIndex(1);
							SelectionScreen selector = new SelectionScreen(app, images);
							selector.setParent(this);
							selector.resume();
						} else if (command == cameraCommand) {
							app.getMainScreen().openCamera(this);
						} else if (command == viewImageCommand) {
							app.getMainScreen().openImagePreview(this, state.data, state.icon);
						} else if (command == removeImageCommand) {
							clearAttachment();
							System.gc();
						} else if (command == clearCommand) {
							screen = (ComposeScreen2) view;
							screen.setString("");
						} else if (command == sendCommand) {
							screen = (ComposeScreen2) view;
							String text = screen.getString();
							// check if text is not empty
							if (Utils.isBlank(text)) {
								app.showSimpleAlert(
									LangStrings.getString(26),
									LangStrings.getString(6045),
									AlertType.ERROR
								);
							} else {
								// create pending list
								if (pendingRecipients != null) {
									pendingRecipients.removeAllElements();
								}
								pendingIndex = 0;
								
								// check for null and invalid (unknown) entries
								if (state.selected != null) {
									SmsMessage contact;
									// Null and invalid contacts are skipped; for example, a
									// selection of A, null, invalid B and C gives a pending list
									// of A and C, edited in that order.
									for (int i = 0, c = state.selected.length; i < c; ++i) {
										contact = state.selected[i];
										if (contact == null || contact.isInvalid()) {
											continue;
										}
										
										if (pendingRecipients == null) {
											pendingRecipients = new Vector();
										}
										pendingRecipients.addElement(contact);
									}
								}
								
								// With no valid contact the send dialog opens directly. Otherwise
								// the first editor opens, and onResult case 1 carries the chain
								// on.
								if (pendingRecipients == null || pendingRecipients.size() == 0) {
									openSendDialog(text);
								} else {
									// open editor
									SmsMessage pending = (SmsMessage) pendingRecipients.elementAt(pendingIndex);
									app.showEditor(this, pending.id, pending.type, 1, null);
								}
							}
						} else if (command == backCommand) {
							screen = (ComposeScreen2) view;
							// stop timer
							screen.stopTitleCounter();
							if (parent != null) {
								parent.onResume();
								destroy();
							}
							System.gc();
						}
					} catch (ServiceException se) {
						app.showSimpleAlert(LangStrings.getString(26), se.toString(), AlertType.ERROR);
					}
					break;
			}
		}
	}
	
	/**
	 * Blank text only shows a warning, a special recipient set asks first through alertAction 0,
	 * and any other text is sent at once.
	 */
	private void sendWithChecks(final ComposeScreen2 screen, final String text) {
		if (text == null || text.trim().equals("")) {
			app.showSimpleAlert(
				LangStrings.getString(27), LangStrings.getString(6045), AlertType.WARNING);
		} else {
			if (SmsSendPage.isSpecialRecipient(state.recipients)) {
				alertAction = 0;
				app.showAlertWithCommands(
					LangStrings.getString(27),
					LangStrings.getString(6072),
					AlertType.WARNING,
					Ralbezo.updateCommand,
					Ralbezo.laterCommand, this
				);
			} else {
				screen.stopTitleCounter();
				sendMessage(text);
			}
		}
	}
	
	private void sendMessage(final String text) {
		final ReportRecord[] records = state.recipients;
		// records must not be empty. The service of the first record decides whether the
		// attachment may go out.
		final SmsEntry entry = Dispatcher.getService(records[0].item.type);
		final boolean canSetData = entry.sent;
		for (int i = 0, c = records.length; i < c; ++i) {
			// Only records[0] receives the attachment data, while every record receives the text.
			if (i == 0 && canSetData && state.data != null) {
				records[0].payload = state.data;
			}
			records[i].body = text;
		}
		
		// The composer is cancelled and the title counter stopped before the send starts.
		state.cancel();
		((ComposeScreen2) view).stopTitleCounter();
		
		app.sendMessages(this, records, state.numberList, state.local);
	}

	private void openSendDialog(final String text) {
		// stop timer
		((ComposeScreen2) view).stopTitleCounter();
		// The selected contacts, text and attachment go to a mode-2 ImageScreen whose handler is
		// the selector, shown with this screen as parent.
		ImageScreen images = new ImageScreen(app);
		images.setIndex(2);
		images.messages = state.selected;
		images.title = text;
		images.imageData = state.data;
		images.image = state.icon;
		SelectionScreen selector = new SelectionScreen(app, images);
		images.setHandler(selector);
		selector.setParent(this);
		selector.resume();
	}
	
	/**
	 * Nothing is done here.
	 */
	public final void refreshAt(int id, boolean refresh) {}

	public final BaseScreen getScreen() {
		return this;
	}

	/**
	 * Replaces the editor text with the text the sender returned.
	 */
	public final void handle(final String text, final StateListener sender) {
		((ComposeScreen2) view).setText(text);
	}

	public final void handleResult(final int[] ids, final StateListener sender) {
		if (sender instanceof MessageListScreen) {
			try {
				ComposeScreen2 screen = (ComposeScreen2) view;
				// Only the first id is used, and a ServiceException leaves the current text in
				// place.
				IndexedName template = Dispatcher.getTemplate(ids[0]);
				screen.setText(template.name);
			} catch (ServiceException se) {
				// template not available: keep the current text
			}
		} else if (sender instanceof AccountListScreen) {
			try {
				// From the account list the first id becomes the current delivery, and its service
				// becomes the tariff.
				state.accountIds = ids;
				state.current = Dispatcher.getDelivery(state.accountIds[0]);
				state.tariff = Dispatcher.getService(state.current.type);
				// Default limit is the screen's max size; it is used when the tariff length lookup
				// fails.
				state.maxLength = ((ComposeScreen2) view).getMaxSize();
				try {
					// The limit depends on the recipient length; for example, a limit of 140 with
					// 160 characters of text raises alertAction 1 and returns, so applyLengthLimit
					// waits for the user's reply.
					state.maxLength = state.tariff.maxLengthFor(state.current.recipient.length());
					ComposeScreen2 screen = (ComposeScreen2) view;
					String text = screen.getString();
					if (!Utils.isBlank(text) && state.maxLength < text.length()) {
						alertAction = 1;
						app.showAlertWithCommands(
							LangStrings.getString(27),
								LangStrings.getString(6073),
								AlertType.WARNING,
								Ralbezo.updateCommand,
								Ralbezo.laterCommand,
								this
							);
							return;
					}
				} catch (Exception e) {
					// keep the default length limit
				}
				// This point is reached when the text fits or the lookup failed.
				applyLengthLimit();
				if (state.dirty) {
					ComposeScreen2 screen = (ComposeScreen2) view;
					String text = screen.getString();
					sendWithChecks(screen, text);
				}
			} catch (Exception e) {
				// Any other failure returns to the editor with an error alert.
				onResume();
				app.showAlertFor(
					LangStrings.getString(26), LangStrings.getString(237), AlertType.ERROR, this);
			}
		}
	}

	/**
	 * Applies state.current and state.maxLength: text is truncated to the limit, every recipient moves
	 * to the chosen item, and commands follow whether the tariff allows sending data.
	 */
	private void applyLengthLimit() {
		// otherIds is accountIds with the current id moved to the front.
		state.accountId = state.current.id;
		state.otherIds = Utils.moveToFront(state.accountIds, state.current.id);
		// store selected id
		BaseView.store.code = state.accountId;
		// update fields and length limit
		ComposeScreen2 screen = (ComposeScreen2) view;
		screen.showAccount(state.current, state.tariff);
		String text = screen.getString();
		// For example, a limit of 140 and a 150-character text keep characters 0 to 139.
		if (!Utils.isBlank(text) && text.length() > state.maxLength) {
			screen.setString(text.substring(0, state.maxLength));
		}
		// store edited text
		BaseView.lastError = screen.getString();
		screen.setMaxSize(state.maxLength);
		// set new recipients ids
		if (state.recipients != null) {
			// Every recipient now points at the chosen delivery and its id.
			for (int i = 0, c = state.recipients.length; i < c; ++i) {
				state.recipients[i].itemId = state.accountId;
				state.recipients[i].item = state.current;
			}
			// Camera and image commands appear only when the tariff can send data, and image
			// commands also need an attachment; otherwise both are removed.
			if (state.tariff.sent) {
				screen.addCameraCommand();
				if (state.data != null) {
					screen.setImageCommands(true);
				}
			} else {
				if (screen.cameraCommandAdded) {
					screen.removeCommand(cameraCommand);
					screen.cameraCommandAdded = false;
				}
				screen.setImageCommands(false);
			}
		}
		onResume();
		// A SearchScreen parent is given the new ids and redraws its fields.
		if (parent instanceof SearchScreen) {
			((SearchScreen) parent).setIds(state.accountIds);
			((SearchScreen) parent).showFields();
		}
	}

	public final void onResult(final BaseView state, final int action) {
		switch (action) {
			// From the contact selector, its items replace state.selected and the ticker is
			// refreshed.
			case 0:
				if (state instanceof ImageScreen) {
					ImageScreen images = (ImageScreen) state;
					this.state.setSelected(images.getItems());
					((ComposeScreen2) view).updateTicker(this.state.selected);
					onResume();
				}
				break;
			case 1:
				// substitute edited value
				final SmsMessage edited = ((RecordEditor2) state).tempRecord;
				final MessageComposer composer = this.state;
				// The edited record replaces the first selected entry with the same id; if no id
				// matches, nothing is replaced.
				for (int i = 0, c = composer.selected.length; i < c; ++i) {
					if (composer.selected[i] != null && composer.selected[i].id == edited.id) {
						composer.selected[i] = edited;
						break;
					}
				}
				// open next editor or send
				if (pendingIndex == pendingRecipients.size() - 1) {
					// After the last pending contact's editor, the send dialog opens.
					ComposeScreen2 screen = (ComposeScreen2) view;
					openSendDialog(screen.getString());
				} else {
					// Otherwise the editor for the next pending contact opens.
					++pendingIndex;
					SmsMessage pending = (SmsMessage) pendingRecipients.elementAt(pendingIndex);
					app.showEditor(this, pending.id, pending.type, 1, null);
				}
				break;
		}
	}

	public final Displayable getDisplayable()	{
		return (ComposeScreen2) view;
	}

	/**
	 * The attachment and the model are dropped, so this controller must not handle further
	 * commands after this call.
	 */
	public final void destroy() {
		super.destroy();
		state.data = null;
		state.icon = null;
		state = null;
	}

	/**
	 * Closing the chain also cancels the composer and stops the title counter.
	 */
	public final void closeChain() {
		super.closeChain();
		state.cancel();
		((ComposeScreen2) view).stopTitleCounter();
	}
	
	private void openPreview() {
		// blocked is set before the preview opens, and resetFlags clears it together with locked
		// and dirty, but only while dirty is set.
		state.blocked = true;
		// init editor
		RecordEditor2 editor = new RecordEditor2(app);
		editor.setIndex(6);
		try {
			// set addressee
			String recipient = null;
			// An addressee is shown only when there is exactly one number, and a failed lookup
			// leaves the preview without one.
			if (state.numberList != null && state.numberList.size() == 1) {
				recipient = (String) state.numberList.elementAt(0);
			}
			final int id = Utils.findContactIdByNumber(recipient);
			// -1 means no contact matches the number.
			if (id != -1) {
				Contact2 contact = Dispatcher.getRecipient(id);
				editor.message = Contact2.formatNumber(contact.getNumber(), contact.number, false, false);
			}
		} catch (Exception e) {
			// preview without addressee
		}
		// init candidates ids
		if (parent instanceof SearchScreen && ((SearchScreen) parent).fromHistory) {
			// From a history search the candidates are otherIds, with the current account first;
			// otherwise they are candidateIds.
			editor.ids = state.otherIds;
		} else {
			editor.ids = state.candidateIds;
		}
		// init screen
		final RecordScreen details = new RecordScreen(app, editor);
		details.setSelectionListener(this);
		// open preview screen
		details.setParent(this);
		details.resume();
	}
	
	public final void setAttachment(final byte[] data, final Image icon) {
		// Image commands are added only when changing from no attachment to one, so a replacement
		// does not add them twice.
		final boolean canAdd = state.data == null;
		state.data = data;
		state.icon = icon;
		if (canAdd) {
			((ComposeScreen2) view).setImageCommands(true);
		}
		((ComposeScreen2) view).updateTicker(state.selected);
		// Here limits are refreshed only in modes 1 and 2, while clearAttachment refreshes them in
		// every mode.
		if (state.getIndex() == 1 || state.getIndex() == 2) {
			// refresh available lengths
			state.refreshLimits();
		}
	}
	
	public final void clearAttachment() {
		state.data = null;
		state.icon = null;
		((ComposeScreen2) view).setImageCommands(false);
		((ComposeScreen2) view).updateTicker(state.selected);
		state.refreshLimits();
	}

	/**
	 * Does nothing unless dirty is set.
	 */
	public final void resetFlags() {
		if (state.dirty) {
			state.locked = state.dirty = state.blocked = false;
		}
	}
}
