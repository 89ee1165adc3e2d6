/*
 * Holds the state of one outgoing send and checks the form input before it goes out.
 * prepareEntries calls prepareSource, which reads the selected account and the numbers from the
 * EditorForm2 listener, validates them, and leaves one record per number in items. prepareEntries
 * then turns each record into a ReportRecord. Length and text queries for an account share a
 * cached delivery and service pair, which is looked up again only when the index changes.
 * applySelection fills account labels for the form, and needsPrompt decides from the built entries
 * and contacts whether a prompt is due.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import ralbezo.Ralbezo;

public final class SourceDownload extends BaseView {
	// Model fields
	private int origin = 0;
	/**
	 * Account id chosen in the form. It is -1 until prepareSource reads it, and prepareEntries
	 * passes it to isSupportedAt.
	 */
	public int itemId = -1;
	public String name;
	
	public boolean forced = false;
	public boolean paused = false;
	public ReportRecord[] entries;
	/**
	 * Digit-only numbers in input order, parallel to items. The first is the fallback label and
	 * the contact lookup key.
	 */
	public Vector names = new Vector();
	public String[] labels;
	public boolean ended = false;
	public boolean cancelled = false;
	public boolean secondLevel = false;
	public boolean initial = false;
	public boolean loaded = false;
	public boolean cacheable = true;
	public boolean local = false;
	public boolean withImage = false;
	public boolean ended2 = false;
	public int sourceId = -1;
	public int activeIndex = -1;
	public int matchIndex = 0;
	public int mode = -1;
	public ListRecord parentSource;
	public MultiRecord sourceInfo;
	public MultiRecord sourceCopy;
	
	private Vector items;
	
	/**
	 * A value of -1 forces the first lookup. cachedEntry and cachedStore are always set together
	 * with this index.
	 */
	private int cachedIndex = -1;
	private SmsMessage cachedEntry;
	private SmsEntry cachedStore;
	public byte[] data;
	
	public Image icon;
	
	private SmsCounter task = null;
	private boolean started = false;
	
	public SourceDownload(Ralbezo app) {
		super(app);
		this.initial = true;
	}

	public SourceDownload(Ralbezo app, ListRecord src, int id) {
		this(app);
		this.parentSource = src;
		this.origin = id;
		this.cacheable = src.visible;
		this.sourceId = src.priority;
	}

	public SourceDownload(Ralbezo app, MultiRecord src) {
		this(app);
		this.sourceInfo = src;
		
		// The copy gets its own recipients array, so changes to sourceCopy's array leave src's
		// array unchanged.
		MultiRecord copy = new MultiRecord();
		copy.body = src.body;
		copy.code = src.code;
		copy.notify = src.notify;
		copy.locked = src.locked;
		
		if (src.recipients != null) {
			int len = src.recipients.length;
			copy.recipients = new String[len];
			for (int i = 0; i < len; ++i) {
				copy.recipients[i] = src.recipients[i];
			}
		}
		this.sourceCopy = copy;
		
		BaseView.lastError = src.body;
		this.cacheable = src.confirm;
		this.sourceId = src.code;
	}

	/**
	 * Clears names if validation fails. Example: three numbers give three entries, all marked
	 * encrypted, and only entry 0 can carry the payload.
	 */
	public final void prepareEntries() throws ServiceException {
		SmsMessage src;
		try {
			src = prepareSource();
		} catch (ServiceException ex) {
			names.removeAllElements();
			throw ex;
		}
		int n = items.size();
		this.entries = new ReportRecord[n];
		
		for (int i = 0; i < n; ++i) {
			KeyValueRecord recipient = (KeyValueRecord) items.elementAt(i);
			this.entries[i] = new ReportRecord(this.itemId, recipient.value, null);
			if (Settings.getInstance().isSound()) {
				this.entries[i].sender = this.name;
			}
			this.entries[i].pending = false;
			this.entries[i].item = src;
			this.entries[i].hidden = ((EditorForm2) super.listener).isChecked();
			this.entries[i].replyMode = this.local;
			this.entries[i].replyType = this.mode;
			// Only the first record can carry the data payload, and only when the service of the
			// account it goes out on reports sent.
			if (i == 0 && this.data != null) {
				if (this.isSupportedAt(this.itemId)) {
					this.entries[0].payload = this.data;
				}
			}
			if (n > 1) {
				this.entries[i].encrypted = true;
			}
		}
	}

	/**
	 * Checks run in order and the first failure throws: no account selected, no numbers entered, a
	 * repeated number, the service's checkNumber on each non-local number, an empty name when
	 * sound is on, and missing type-100 configuration in local mode 2.
	 */
	private SmsMessage prepareSource() throws ServiceException {
		SmsEntry entry;
		EditorForm2 form = (EditorForm2) super.listener;
		this.itemId = form.getSelectedId();
		
		if (this.itemId == -1) {
			throw new ServiceException(LangStrings.getString(0x1797));
		} else {
			if (this.names != null) {
				this.names.removeAllElements();
			}
			Vector values;
			if ((values = form.getFieldValues()).size() == 0) {
				throw new ServiceException(LangStrings.getString(0x1798));
			} else {
				Vector items = new Vector();
				int count = values.size();
				Hashtable seen = new Hashtable();
				
				for (int i = 0; i < count; ++i) {
					String formatted = Payload.keepDigits((String) values.elementAt(i));
					String normalized = Utils.normalize(formatted);
					// Duplicates are found by the key of the normalized number, not by the raw
					// text.
					String key = Utils.keyOf(normalized);
					KeyValueRecord recipient = new KeyValueRecord();
					recipient.value = normalized;
					
					if (seen.containsKey(key)) {
						throw new ServiceException(LangStrings.getString(0x1799));
					}
					seen.put(key, key);
					items.addElement(recipient);
					this.names.addElement(formatted);
				}
				
				this.items = items;
				String label = ((EditorForm2) super.listener).statusText;
				try {
					// An empty status text falls back to the first number. With two or more
					// numbers, a generic localized label replaces either one.
					if (Utils.isEmpty(label)) {
						label = (String) this.names.elementAt(0);
					}
				} catch (Exception ex) {
					// Ignore
				}
				
				if (this.items.size() > 1) {
					label = LangStrings.getString(0x1f49);
				}
				Ralbezo.getInstance().updateDialogText(label);
				SmsMessage src = Dispatcher.getDelivery(this.itemId);
				entry = Dispatcher.getService(src.type);
				
				if (this.items != null) {
					for (int i = 0; i < this.items.size(); ++i) {
						String num = ((KeyValueRecord) this.items.elementAt(i)).value;
						// Numbers are checked by the service only when not local and non-empty.
						if (!this.local && !Utils.isEmpty(num)) {
							entry.checkNumber(num);
						}
					}
				}
				
				if (Settings.getInstance().isSound()) {
					this.name = form.getText();
					if (Utils.isEmpty(this.name)) {
						throw new ServiceException(LangStrings.getString(0x179d));
					}
				}
				
				boolean missingConfig = false;
				
				// Local mode 2 needs a type-100 delivery with both recipient and sender set.
				// Otherwise a ServiceException with code 1 is thrown.
				if (this.local && this.mode == 2) {
					int idx;
					if ((idx = Dispatcher.findDeliveryIdByType(100)) != -1) {
						SmsMessage msg = Dispatcher.getDelivery(idx);
						if (Utils.isEmpty(msg.recipient) || Utils.isEmpty(msg.sender)) {
							missingConfig = true;
						}
					} else {
						missingConfig = true;
					}
				}
				
				if (missingConfig) {
					throw new ServiceException(1, LangStrings.getString(0x17a0));
				} else {
					return src;
				}
			}
		}
	}

	/**
	 * True only for a single entry on the pending account whose contact kind maps to category 2.
	 * An unknown number or a failed lookup uses kind -1.
	 */
	public final boolean isSingleSourceReady() {
		if (this.entries != null && this.entries.length == 1) {
			if (this.entries[0].itemId == Ralbezo.pendingIndex) {
				int typeId = -1;
				int idx;
				if ((idx = Utils.findContactIdByNumber((String) this.names.elementAt(0))) != -1) {
					try {
						Contact2 contact;
						if ((contact = Dispatcher.getRecipient(idx)) != null) {
							typeId = contact.kind;
						}
					} catch (ServiceException ex) {
						// Continue with default
					}
				}
				int category = Contact2.typeOf(typeId);
				return category == 2;
			}
			return false;
		}
		return false;
	}

	/**
	 * Fills labels for the first total deliveries, records the last type-4 id in activeIndex and
	 * the position of selectedId in matchIndex, then returns the ids, trimmed when selectedId is
	 * -1 and settings are synced.
	 */
	public final int[] applySelection(int total, int[] ids, int selectedId) {
		String[] out = new String[total];
		boolean needsCleanup = false;
		SmsMessage[] accounts;
		
		// If loading by id fails, accounts stays null. Labels, activeIndex and matchIndex then
		// keep their old values, but ids is still stored and returned.
		if ((accounts = Ralbezo.getInstance().filterItems(1, true)) == null) {
			try {
				accounts = (SmsMessage[]) Dispatcher.loadObjects(ids, new SmsMessage());
			} catch (ServiceException ex) {
				// Continue with current values
			}
		}
		
		((EditorForm2) super.listener).savedIds = ids;
		
		if (selectedId == -1 && accounts != null) {
			Settings settings = Settings.getInstance();
			if (settings.isSynced()) {
				// The ids are trimmed using the id of the first remaining account.
				accounts = Utils.trimItems(accounts, 3);
				ids = Utils.trimIds(ids, accounts[0].id);
			}
		}
		
		if (accounts != null) {
			// Assumes that accounts and ids both hold at least total elements.
			for (int i = 0; i < total; ++i) {
				boolean stale = Utils.resetStaleCredits(accounts[i]);
				
				if (!needsCleanup && stale) {
					needsCleanup = true;
				}
				
				if (accounts[i].type == 4) {
					this.activeIndex = ids[i];
				}
				
				out[i] = accounts[i].getLabel(false);
				if (selectedId == ids[i]) {
					this.matchIndex = i;
				}
			}
			
			this.labels = out;
			// The accounts are saved once, and only if any of them had stale credits reset.
			if (needsCleanup) {
				Utils.saveAccounts(accounts);
			}
		}
		
		return ids;
	}

	public final synchronized int getSizeAt(int idx) {
		// The limit depends on the length of the cached delivery's recipient.
		if (idx != this.cachedIndex) {
			select(idx);
		}
		
		return this.cachedStore.maxLengthFor(this.cachedEntry.recipient.length());
	}

	public final synchronized String getTextAt(int idx) {
		if (idx != this.cachedIndex) {
			select(idx);
		}
		
		// A disabled service gives an empty reference instead of the stored one.
		if (!this.cachedStore.enabled) {
			return "";
		}
		return this.cachedEntry.reference;
	}

	/**
	 * With fixed set, the reference text length is subtracted from the length limit; getTextAt may
	 * already have selected idx.
	 */
	public final synchronized int getAdjustedSize(int idx, boolean fixed) {
		int refLen = 0;
		if (fixed) {
			String txt = getTextAt(idx);
			if (txt != null) {
				refLen = txt.length();
			}
		}
		
		if (this.cachedStore == null || idx != this.cachedIndex) {
			select(idx);
		}
		
		// Example: if maxLengthFor returns 160 and the reference is 10 characters long, the result
		// is 150.
		return this.cachedStore.maxLengthFor(this.cachedEntry.recipient.length()) - refLen;
	}

	public final boolean isSupportedAt(int idx) {
		if (idx != this.cachedIndex) {
			select(idx);
		}
		return this.cachedStore.sent;
	}

	/**
	 * Synchronized with the getters, so the index, delivery and service change together.
	 */
	private synchronized void select(int idx) {
		this.cachedIndex = idx;
		this.cachedEntry = Dispatcher.getDelivery(idx);
		this.cachedStore = Dispatcher.getService(this.cachedEntry.type);
	}

	public final void startTask() {
		// started is never reset, so after stopTask a later call starts no new counter.
		if (!this.started) {
			this.task = new SmsCounter((EditorForm2) super.listener, this);
			BaseView.scheduler.startThread(this.task);
			this.started = true;
		}
	}

	public final void stopTask() {
		if (this.started && this.task != null) {
			this.task.stop();
		}
	}

	public final SmsEntry getCurrentRecord() {
		return this.cachedStore;
	}

	public final void detach() {
		// Dropping entries makes needsPrompt return false until prepareEntries runs again.
		super.detach();
		this.entries = null;
	}

	public final String getLabel() {
		String label = "";
		// Only a list-record send with origin 1 shows the list's name, and only when the form has
		// at most one field.
		if (this.parentSource != null && this.origin == 1) {
			EditorForm2 form = (EditorForm2) super.listener;
			if (form.fieldCount > 1) {
				label = "";
			} else {
				label = this.parentSource.name;
			}
		}
		return label;
	}

	public final boolean canDownloadDirectly(EditorForm2 form) {
		return !form.locked && this.parentSource == null && this.sourceInfo == null;
	}

	public final boolean isMultiSource() {
		EditorForm2 form = (EditorForm2) super.listener;
		return form.selectedIds != null && form.selectedIds.length > 1 && 
				this.parentSource == null && this.sourceInfo == null;
	}

	/**
	 * The linked case needs several selected ids plus either a list record or a multi record with
	 * fewer than two recipients.
	 */
	public final boolean isMultiSourceLinked() {
		EditorForm2 form = (EditorForm2) super.listener;
		return form.selectedIds != null && form.selectedIds.length > 1 && (
				this.parentSource != null ||
				this.sourceInfo != null &&
				this.sourceInfo.recipients != null &&
				this.sourceInfo.recipients.length < 2);
	}

	/**
	 * Cancelled, paused, local or unbuilt sends never prompt, and sends never prompt when sound is
	 * off. Example: one entry whose number matches no contact gives true. A known contact gives
	 * true only with an unread count of 0. An AbortException gives true, and any other failure
	 * gives false.
	 */
	public final boolean needsPrompt() {
		if (this.cancelled) {
			return false;
		}
		if (this.paused) {
			return false;
		}
		if (this.local) {
			return false;
		}
		if (this.entries == null) {
			return false;
		}
		Settings settings = Settings.getInstance();
		if (!settings.isSound()) {
			return false;
		}
		
		if (this.entries.length == 1) {
			int id;
			if ((id = Utils.findContactIdByNumber((String) this.names.elementAt(0))) == -1) {
				return true;
			}
			try {
				Contact2 rec = Dispatcher.getRecipient(id);
				return rec.getUnreadCount() == 0;
			} catch (AbortException ex) {
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}
}
