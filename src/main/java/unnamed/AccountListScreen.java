/*
 * Shows a selectable list of records whose title, source of ids and filtering depend on the
 * controller's mode from getIndex(), and adds the commands that fit that mode. setModel must run
 * first, because buildItems, addCommands and refresh all read the controller. loadAccounts fills
 * the rows and the accountIds array, and its result, the number of ids fetched, drives the ticker
 * and command choice. getSelectedIndex turns a list row back into an entry position when
 * selectedOffset marks header rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

import ralbezo.Ralbezo;

public final class AccountListScreen extends List implements StateListener {
	public int[] accountIds;

	private int accountCount;
	private RecordEditor2 controller;
	private int selectedOffset = 1;

	public AccountListScreen() {
		super(LangStrings.getString(2013), List.IMPLICIT);
	}

	/**
	 * Returns the number of ids fetched, not the number of rows shown, so in mode 5 filtered-out
	 * entries still count.
	 */
	private int loadAccounts(final int currentAccountId, boolean includeInactive) {
		deleteAll();
		int activeOnly = 0;
		switch (controller.getIndex()) {
		case 2:
			setTitle(LangStrings.getString(2015));
			accountIds = Ralbezo.getInstance()
					.filterItemIds(1, true);
			break;

		case 5:
			setTitle(LangStrings.getString(1002));
			accountIds = RecordEditor2.listIds(controller.getRecordType(), true,
					includeInactive);
			// Mode 5 is the only mode that filters: only entries whose deliveryStatus is 1 get a
			// row.
			activeOnly = 1;
			break;

		case 6:
			setTitle(LangStrings.getString(2015));
			accountIds = controller.ids;
			break;
		case 7:
			setTitle(LangStrings.getString(2014));
			accountIds = RecordEditor2.listIds((byte) 1,
					true, includeInactive);
			break;
		default:
			accountIds = RecordEditor2.listIds(controller.getRecordType(),
					false, includeInactive);
			break;

		}
		
		int accountIdCount = accountIds.length;
		System.out.println("numberOFAccount: " + accountIdCount);
		if (accountIdCount > 0) {
			int selectedRow = 0;
			String other = "";
			selectedOffset = -1;
			// accounts[i] is read together with accountIds[i] below, so the loaded objects must
			// come back in the same order as the ids.
			SmsMessage accounts[] = (SmsMessage[]) Dispatcher
					.loadObjects(accountIds, new SmsMessage());
			System.out.println("accounts: " + accounts.length);
			Vector accountIdVector = null;
			// Only mode 5 collects the ids of shown entries, because its filtering can skip
			// entries and row positions would no longer match accountIds.
			if (controller.getIndex() == 5) {
				accountIdVector = new Vector();
			}
			// set when this entry has been added
			boolean insertAccount = false;
			for (int i = 0; i < accountIdCount; i++) {
				insertAccount = false;
				System.out.println("i: " + i);
				SmsMessage account = accounts[i];
				System.out.println("i pi");
				String accountString = controller.formatLabel(account, other);
				// Mode 2 appends every entry without filtering and never sets the selected row.
				if (controller.getIndex() == 2) {
					append(accountString, null);
				} else {
					if (account.isOtherType()) {
						if (selectedOffset > 0) {
							// Type 5 sets activeOnly to 1, which lists only entries with deliveryStatus
							// 1; other types list every entry.
							if (activeOnly == 0
									|| account.deliveryStatus == 1) {
								insert(selectedOffset, accountString, null);
								selectedOffset++;
								if (accountIdVector != null) {
									accountIdVector
											.addElement(new Integer(account.id));
								}
								insertAccount = true;
							}
						} else {
							if (activeOnly == 0
									|| account.deliveryStatus == 1) {
								append(accountString, null);
								if (accountIdVector != null) {
									accountIdVector
											.addElement(new Integer(account.id));
								}
								insertAccount = true;
							}
						}
					} else {
						if (activeOnly == 0
								|| account.deliveryStatus == 1) {
							append(accountString, null);
							if (accountIdVector != null) {
								accountIdVector
										.addElement(new Integer(account.id));
							}
							insertAccount = true;
						}
					}
					// Records the list row of the entry just added, the last one.
					if (insertAccount && (accountIds[i] == currentAccountId)) {
						selectedRow = size() - 1;
					}
				}
			}

			if (controller.getIndex() != 2) {
				if (accountIdVector != null) {
					// Replaces accountIds with only the shown ids, so row n matches accountIds[n]
					// after filtering.
					accountIds = Utils.toIntArray(accountIdVector);
				}
				if (size() > 0) {
					setSelectedIndex(selectedRow, true);
				}
			}
		}
	return accountIdCount;
	}

	@Override
	public final void buildItems() {
		// Passing -1 as the current id leaves the selection on row 0 unless some id equals -1.
		accountCount = loadAccounts(-1, controller.modified);
		// Modes 5, 6 and 2 get no count-based ticker; mode 6 shows the controller's message only
		// when one is set.
		if (controller.getIndex() == 5 || controller.getIndex() == 6 || controller.getIndex() == 2) {
			if ((controller.getIndex() == 6) && (controller.message != null)) {
				setTicker(new Ticker(controller.message));
			}
		} else if (accountCount > 0) {
			setTicker(new Ticker(LangStrings.getString(8000)));
		} else {
			setTicker(new Ticker(LangStrings.getString(8006)));
		}
		if (accountCount <= 0) {
			;
		}
	}

	@Override
	public final void addCommands() {
		// In the default mode, view and delete need at least one entry, and moving up or down
		// needs at least two.
		switch (controller.getIndex()) {
		case 6:
			addCommand(RecordScreen.moreCommand);
			addCommand(RecordScreen.backCommand);
			break;

		case 2:
		case 5:
			addCommand(RecordScreen.viewCommand);
			addCommand(RecordScreen.cancelCommand);
			break;

		default:
			addCommand(RecordScreen.closeCommand);
			addCommand(RecordScreen.cancelCommand);
			if (accountCount > 0) {
				addCommand(RecordScreen.viewCommand);
				addCommand(RecordScreen.deleteCommand);
				if (accountCount > 1) {
					addCommand(RecordScreen.moveUpCommand);
					addCommand(RecordScreen.moveDownCommand);
				}
			}
			break;
		}
	}

	@Override
	public final void setModel(BaseView baseview) {
		controller = (RecordEditor2) baseview;
	}

	@Override
	public final void refresh(int currentAccountId) {
		removeCommand(RecordScreen.viewCommand);
		removeCommand(RecordScreen.activateCommand);
		removeCommand(RecordScreen.moveUpCommand);
		removeCommand(RecordScreen.moveDownCommand);
		removeCommand(RecordScreen.deleteCommand);
		removeCommand(RecordScreen.closeCommand);
		// Commands are removed before reloading because addCommands adds them again based on the new
		// count.
		accountCount = loadAccounts(currentAccountId, true);
		addCommands();
	}

	/**
	 * With selectedOffset at -1, the raw row is returned. Otherwise rows 0 and selectedOffset are
	 * treated as non-entries and give -1. For example, with selectedOffset 3, row 2 gives 1 and
	 * row 5 gives 3.
	 */
	public final int getSelectedIndex() {
		int selectedIndex = super.getSelectedIndex();
		if (selectedOffset == -1) {
			return selectedIndex;
		}
		if (selectedIndex == 0 || selectedIndex == selectedOffset) {
			return -1;
		}
		if (selectedIndex < selectedOffset) {
			return selectedIndex - 1;
		}
		return selectedIndex - 2;
	}

	/**
	 * Uses the raw list row, not the mapped index, so header rows count as positions here.
	 */
	public final boolean isLastSelected() {
		if (super.getSelectedIndex() == size() - 1) {
			return true;
		}
		return false;
	}

	public final boolean isFirstSelected() {
		if (super.getSelectedIndex() == 0) {
			return true;
		}
		return false;
	}
}
