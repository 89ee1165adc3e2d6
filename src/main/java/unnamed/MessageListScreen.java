/*
 * Lists the stored templates, shortening long names, and sets its commands by the model's index.
 * Index 2 manages templates: new and back always, select and delete when any exist, and move up
 * and down when there are at least two. Index 3 picks one, with pick and done. setModel must run
 * first, since every path reads stateSource.
 */
package unnamed;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/**
 * List presentation layer
 */
public final class MessageListScreen extends List implements StateListener {
	
	/**
	 * Template ids in list order, where row i shows itemIds[i].
	 */
	private int[] itemIds;
	private int itemCount;
	private DefaultModel stateSource;

	public MessageListScreen() {
		super(LangStrings.getString(6016), List.IMPLICIT);
	}

	public final void buildItems() {
		updateTicker(0);
	}

	public final void addCommands() {
		switch (stateSource.getIndex()) {
			case 2:
				addCommand(ChooserController.newCmd);
				addCommand(ChooserController.backCmd);
				if (itemCount > 0) {
					addCommand(ChooserController.selectCmd);
					addCommand(ChooserController.deleteCmd);
					if (itemCount > 1) {
						addCommand(ChooserController.moveUpCmd);
						addCommand(ChooserController.moveDownCmd);
					}
				}
				break;
			case 3:
				addCommand(ChooserController.pickCmd);
				addCommand(ChooserController.doneCmd);
				break;
		}
	}

	public final void setModel(final BaseView state) {
		this.stateSource = (DefaultModel) state;
	}

	/**
	 * Removes the item commands before reloading, since addCommands adds them back only when the new
	 * count allows.
	 */
	public final void refresh(final int selectId) {
		// Item commands are removed first because addCommands adds them back only when the new
		// count allows.
		removeCommand(ChooserController.selectCmd);
		removeCommand(ChooserController.deleteCmd);
		removeCommand(ChooserController.moveUpCmd);
		removeCommand(ChooserController.moveDownCmd);
		updateTicker(selectId);
		addCommands();
	}
	
	public final int loadItems(final int id) {
		deleteAll();
		itemIds = Dispatcher.listTemplateIds();
		itemCount = itemIds.length;
		if (itemCount > 0) {
			IndexedName template;
			int select = 0;
			for (int i = 0; i < itemCount; ++i) {
				template = Dispatcher.getTemplate(itemIds[i]);
				// Names of 25 or more characters show their first 24 followed by " ..."; for
				// example, a 30-character name shows 24 characters and the suffix.
				append((template.name.length() < 25) ? template.name : (template.name.substring(0, 24) + " ..."), null);
				// store selected index
				if (itemIds[i] == id) {
					// If no id matches, the first row stays selected.
					select = i;
				}
			}
			setSelectedIndex(select, true);
		}
		return itemCount;
	}

	/**
	 * Only indexes 2 and 3 reload the list, and an empty list shows a ticker message for that
	 * index. It returns true when the list is empty.
	 */
	private boolean updateTicker(final int selectId) {
		switch (stateSource.getIndex()) {
			case 2:
				loadItems(selectId);
				if (itemCount > 0) {
					setTicker(null);
				} else {
					setTicker(new Ticker(LangStrings.getString(8007)));
				}
				break;
			case 3:
				loadItems(selectId);
				if (itemCount > 0) {
					setTicker(null);
				} else {
					setTicker(new Ticker(LangStrings.getString(8002)));
				}
				break;
		}
		return itemCount <= 0;
	}
}
