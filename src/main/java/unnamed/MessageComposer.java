package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import ralbezo.Ralbezo;

/**
 * Model of the text screen (ComposeScreen). State 0 writes the text of a message whose records
 * SearchScreen built; states 1 and 2 write a status update for the selected channels.
 */
public final class MessageComposer extends BaseView {
	public String caption = "";
	public SmsMessage[] selected;
	public SmsMessage current;
	public SmsEntry tariff;
	// the length limit of the text
	public int maxLength;
	// id of the account the records are sent from
	public int accountId = -1;
	public int[] accountIds;
	public int[] otherIds;
	public int[] candidateIds;
	public ReportRecord[] recipients;
	public Vector numberList;
	public boolean local;
	public boolean blocked;
	public boolean locked;
	public boolean dirty;
	public boolean finished;
	public byte[] data;
	public Image icon;

	public MessageComposer(Ralbezo app) {
		super(app);
	}

	/**
	 * True while the sending account still has to be confirmed on the account list: more than one
	 * account can send and send was not pressed yet.
	 */
	public final boolean needsAccountChoice() {
		return !this.locked && this.candidateIds != null && this.candidateIds.length > 1;
	}

	/**
	 * Drops the pending-send flags.
	 */
	public final void cancel() {
		this.locked = false;
		this.dirty = false;
		this.blocked = false;
	}

	/**
	 * Keeps only the channels ticked on the channel list (enabled).
	 */
	public final void setSelected(SmsMessage[] items) {
		Vector on = new Vector();
		for (int i = 0; i < items.length; ++i) {
			if (items[i].enabled) {
				on.addElement(items[i]);
			}
		}
		this.selected = new SmsMessage[on.size()];
		on.copyInto(this.selected);
	}

	/**
	 * The limit is the smallest one among the selected channels (or the account's); a longer text
	 * in the view is cut to it.
	 */
	public final void refreshLimits() {
		int limit = -1;
		if (this.selected != null) {
			for (int i = 0; i < this.selected.length; ++i) {
				if (this.selected[i] == null) {
					continue;
				}
				try {
					SmsEntry entry = Dispatcher.getService(this.selected[i].type);
					int size = entry.maxLengthFor(this.selected[i].recipient.length());
					if (limit == -1 || size < limit) {
						limit = size;
					}
				} catch (Exception e) {
					// this channel sets no limit
				}
			}
		} else if (this.tariff != null && this.current != null) {
			limit = this.tariff.maxLengthFor(this.current.recipient.length());
		}
		if (limit > 0) {
			this.maxLength = limit;
			if (this.listener instanceof ComposeScreen2) {
				((ComposeScreen2) this.listener).applyLimit(limit);
			}
		}
	}
}
