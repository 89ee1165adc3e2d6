/*
 * Keeps the application's data in MIDP record stores, one store per kind of data, each named by a
 * static field that holds the store's current name. Callers use the public static methods to save,
 * load, update, delete and count records; most of them go through a set of private helpers that
 * wrap RecordStoreHelper calls and turn RecordStoreException and IOException into the
 * application's unchecked exceptions. A store name alternates between a base name and the same
 * name plus "_1": loadStoreNames adopts whichever names exist on the device, and initializeStores
 * copies each store to its other name and rewrites ids that point into the one store whose records
 * are renumbered. createDefaultData fills empty stores with default services, deliveries,
 * templates, a welcome message, texts, prefixes and purchase options. Methods that take an open
 * RecordStore let batch operations share one handle, which the batch method opens and closes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import ralbezo.Ralbezo;

/**
 * Most methods are static synchronized, so they lock on the Dispatcher class; since Java monitors
 * are reentrant, a synchronized method here may call others here on the same thread, as
 * updateServices does, without blocking itself.
 */
public final class Dispatcher {
	
	// Mantenere queste stringhe sotto i 32 caratteri
	private static String AB = "AB_00";
	/**
	 * Each store field starts as a two-letter prefix plus "_00" and is replaced by loadStoreNames
	 * or initializeStores, so other code must read the field each time rather than keep a copy of
	 * the name. The 32-character limit in the comment above is the MIDP limit on record store
	 * names, and swapStoreVersion adds two characters to these names.
	 */
	private static String AC = "AC_00";	
	private static String BN = "BN_00";
	private static String DN = "DN_00";
	public static String DR = "DR_00";
	private static String IM = "IM_00";
	private static String PR = "PR_00";
	private static String LM = "LM_00";
	private static String LR = "LR_00";
	private static String LS = "LS_00";	// Last Sent Text
	private static String PT = "PT_00";
	private static String PU = "PU_00";
	public static String RM = "RM_00";
	public static String SM = "SM_00";
	private static String SO = "SO_00";
	private static String SP = "SP_00";
	private static String SV = "SV_00";
	private static String TM = "TM_00";

	private static boolean initialized = false;
	
	/**
	 * Lists the suite's record stores and keys each by the text before its first underscore, so
	 * "AC_00_1" is found under "AC". When two listed stores share a prefix, Hashtable.put keeps
	 * the later one. A field changes only when a store with its prefix exists; with no stores at
	 * all, listRecordStores returns null and every field keeps its value.
	 */
	public static synchronized void loadStoreNames() {
		String[] all = RecordStore.listRecordStores();
		if (all != null) {
			Hashtable map = new Hashtable();
			int size = all.length;
			for (int i = 0; i < size; ++i) {
				// Names without an underscore cannot be matched to any field and are skipped.
				int pos = all[i].indexOf("_");
				if (pos != -1) {
					map.put(all[i].substring(0, pos), all[i]);
				}
			}
			// Each field takes the found name or keeps its current value; IM is adopted here
			// although initializeStores never moves it.
			AB = map.get("AB") == null ? AB : (String) map.get("AB");
			AC = map.get("AC") == null ? AC : (String) map.get("AC");
			DN = map.get("DN") == null ? DN : (String) map.get("DN");
			DR = map.get("DR") == null ? DR : (String) map.get("DR");
			IM = map.get("IM") == null ? IM : (String) map.get("IM");
			PR = map.get("PR") == null ? PR : (String) map.get("PR");
			LM = map.get("LM") == null ? LM : (String) map.get("LM");
			LR = map.get("LR") == null ? LR : (String) map.get("LR");
			LS = map.get("LS") == null ? LS : (String) map.get("LS");
			RM = map.get("RM") == null ? RM : (String) map.get("RM");
			SM = map.get("SM") == null ? SM : (String) map.get("SM");
			SO = map.get("SO") == null ? SO : (String) map.get("SO");
			SV = map.get("SV") == null ? SV : (String) map.get("SV");
			TM = map.get("TM") == null ? TM : (String) map.get("TM");
			BN = map.get("BN") == null ? BN : (String) map.get("BN");
			PT = map.get("PT") == null ? PT : (String) map.get("PT");
			SP = map.get("SP") == null ? SP : (String) map.get("SP");
			PU = map.get("PU") == null ? PU : (String) map.get("PU");
		}
	}
	
	/**
	 * Copies every store except IM to its alternate name and stores the returned name back in its
	 * field, so later calls use the new store. Stores in the first group are deleted as soon as
	 * their records are in memory and before the copy is written; those in the second group are
	 * deleted only after the copy is written. Only AC records get new logical ids, so their old
	 * and new ids are collected and used to rewrite references in DR, SM, LR and the last-message
	 * record. The app's tables and screens are then reloaded and the view is told of the result.
	 */
	public static synchronized void initializeStores(ActionScreen view) throws ServiceException {
	
		try {
			// Only TM, LR, SP and AC are decoded through a StateHolder; the other stores are
			// copied as raw byte records.
			TM = swapStoreVersion(TM, true, new IndexedName(), new RecordSorter(), null, null);
			SM = swapStoreVersion(SM, true, null, null, null, null);
			DR = swapStoreVersion(DR, true, null, null, null, null);
			RM = swapStoreVersion(RM, true, null, null, null, null);
			AB = swapStoreVersion(AB, true, null, null, null, null);
			LR = swapStoreVersion(LR, true, new Contact2(), null, null, null);
			BN = swapStoreVersion(BN, true, null, null, null, null);
			LM = swapStoreVersion(LM, true, null, null, null, null);
			PT = swapStoreVersion(PT, true, null, null, null, null);
			LS = swapStoreVersion(LS, true, null, null, null, null);
			PU = swapStoreVersion(PU, true, null, null, null, null);				
			System.gc();
			
			// From here on, swapStoreVersion writes the new store before deleting the old one.
			PR = swapStoreVersion(PR, false, null, null, null, null);
			SO = swapStoreVersion(SO, false, null, null, null, null);
			DN = swapStoreVersion(DN, false, null, null, null, null);
			SP = swapStoreVersion(SP, false, new AdItem(), null, null, null);
			SV = swapStoreVersion(SV, false, null, null, null, null);
			System.gc();
			
			// Filled in parallel by swapStoreVersion: entry i of oldIds and entry i of newIds are
			// the old and new id of the same AC record, which mapId relies on.
			Vector oldIds = new Vector();
			Vector newIds = new Vector();
			
			// Solo AC salvo gli id
			AC = swapStoreVersion(AC, false, new SmsMessage(), new RecordQuery(), oldIds, newIds);
			
			// mapId searches these arrays by position; a value found at position i of pairOldIds
			// becomes pairNewIds[i].
			int[] pairOldIds = Utils.toIntArray(oldIds);
			int[] pairNewIds = Utils.toIntArray(newIds);
			
			// The StateHolder passed decides the branch taken in remapStoreIds: DR records are
			// MultiRecord, SM records ListRecord and LR records Contact2.
			remapStoreIds(pairOldIds, pairNewIds, DR, new MultiRecord());
			remapStoreIds(pairOldIds, pairNewIds, SM, new ListRecord());
			remapStoreIds(pairOldIds, pairNewIds, LR, new Contact2());
			
			// Riparo gli hash se serve
			remapCurrentLogIds(pairOldIds, pairNewIds);
			
			// Ricarico le modifiche
			Ralbezo.getInstance().loadItemTables();
			// These reloads run only after every store has moved, because the fields above now
			// name the new stores.
			Ralbezo.getInstance().reloadTemplates();
			Ralbezo.loadInitialData();
			Ralbezo.loadStartupData();
			Ralbezo.getInstance().getMainScreen().reloadItems();
			System.gc();
			
			// Mostro il dettaglio ottenuto
			view.showResult(false, null);
			
		} catch (Exception e) {
			// Any exception from any step, runtime ones included, is replaced by a
			// ServiceException carrying only the localized text 1210; the original message is lost
			// and showResult is not called.
			throw new ServiceException(LangStrings.getString(1210));
		}
	}
		
	/**
	 * Moves one store to its alternate name and returns that name; the caller must keep it.
	 * Records are read fully into memory first, then written with appendRecords (raw bytes) or
	 * saveEntries (decoded objects, collecting new ids into newIds). The delete flag only chooses
	 * whether the old store is deleted before or after the write.
	 */
	private static synchronized String swapStoreVersion(String storeName, boolean delete, 
			StateHolder def, RecordComparator comparator, Vector oldIds, Vector newIds) throws IOException, RecordStoreException {
				
		String nextStoreName;
		// For example, "TM_00_1" becomes "TM_00" and "TM_00" becomes "TM_00_1", so two calls
		// return a store to its starting name.
		if (storeName.endsWith("_1")) {
			nextStoreName = storeName.substring(0, storeName.length()-"_1".length());
		} else {
			nextStoreName = storeName + "_1";
		}
		
		// Salva tutti i record in memoria
		Vector records;
		// With no StateHolder, records stay as bytes; otherwise they are decoded with def, ordered
		// by comparator when one is given, and their ids go into oldIds.
		if (def == null) {
			records = RecordStoreHelper.readAllRecords(storeName);
		} else {
			records = RecordStoreHelper.loadAllEntries(storeName, def, comparator, oldIds);
		}

		// Cancellazione se necessario
		if (delete) deleteStore(storeName);

		// Scrittura su nuovo rms
		if (def == null) {
			// The new store name must not already hold records from an earlier run, since records
			// are appended.
			RecordStoreHelper.appendRecords(nextStoreName, records);
		} else {
			RecordStoreHelper.saveEntries(nextStoreName, records, newIds);
		}
		
		// Cancellazione se necessario
		if (!delete) deleteStore(storeName);
		
		// Also returned after a delete-first swap, in which the old store no longer exists.
		return nextStoreName;
	}
	
	/**
	 * Points the last sent message at the new id of its AC record. getLastMessage returns null
	 * when LM has no record 1; any failure while saving is ignored.
	 */
	private static synchronized void remapCurrentLogIds(int[] oldIds, int[] newIds) {
		MultiRecord log = getLastMessage();
		try {
			if (log != null) {
				// A code not found in oldIds becomes -1 through mapId.
				log.code = mapId(oldIds, newIds, log.code);
				saveLastMessage(log);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Rewrites ids that point into AC in every record of one store. Records are loaded with no
	 * comparator and no id collection, each is changed according to its class, then written back
	 * by its own filter or id. A failure on one record is ignored so the others are still done,
	 * and a failure while loading skips the whole store.
	 */
	private static synchronized void remapStoreIds(int[] oldIds, int[] newIds, String storeName, StateHolder def) {
		if (oldIds == null || newIds == null) return;
		try {
			// The same def instance is passed for decoding every record; the loop uses the objects
			// returned in the Vector.
			Vector records = RecordStoreHelper.loadAllEntries(storeName, def, null, null);
			if (records != null) {
				int size = records.size();
				for (int i = 0; i < size; ++i) {
					Object object = records.elementAt(i);
					try {
						// Objects of any other class are left unchanged.
						if (object instanceof MultiRecord) {
							MultiRecord log = (MultiRecord) object;
							// Example: with oldIds {5, 9} and newIds {1, 2}, a code of 9 becomes 2
							// and a code of 7 becomes -1.
							log.code = mapId(oldIds, newIds, log.code);
							updateRecord(log);
						} else if (object instanceof ListRecord) {
							ListRecord log = (ListRecord) object;
							// In ListRecord records the AC id is held in priority.
							log.priority = mapId(oldIds, newIds, log.priority);
							updateRecord(log);
						} else if (object instanceof Contact2) {
							Contact2 contact = (Contact2) object;
							// Contact2 remaps its own ids; updateRecipient then writes it at the
							// record id held in contact.id.
							contact.remapIds(oldIds, newIds);
							updateRecipient(contact);
						}
					} catch (Exception e1) {}
				}
			}
		} catch (Exception e2) {}
	}
	
	/**
	 * Translates hash through two parallel arrays: the position of hash in oldIds selects the
	 * entry at the same position in newIds. Returns -1 when hash is absent or when newIds is too
	 * short to have that position; for example, oldIds {3, 8, 11} with newIds {1, 2} maps 11 to
	 * -1.
	 */
	public static synchronized int mapId(int[] oldIds, int[] newIds, int hash) {
		// Cerco l'indice
		int index = Utils.indexOfValue(hash, oldIds);
		if (index != -1 && index < newIds.length) {
			return newIds[index];
		}
		return -1;
	}
	
	/**
	 * Empties the store and then deletes it; a RecordStoreException from either step reaches the
	 * caller, which in initializeStores ends the whole migration.
	 */
	private static synchronized void deleteStore(String storeName) throws RecordStoreException {
		// Called only on a store about to be removed, so its records are not needed afterwards.
		RecordStoreHelper.clearStore(storeName);
		RecordStore.deleteRecordStore(storeName);
	}
	
	/**
	 * Fills empty stores on first run, in order: services, the auto-sync setting, deliveries,
	 * templates, the welcome message, predefined texts, prefixes and purchase options. Each step
	 * checks its own store and does nothing when it already holds records, so calling this again
	 * does not duplicate data. Templates and the welcome message are added only while Settings
	 * reports error code 0.
	 */
	public static synchronized void createDefaultData() throws AppException2, TransferFailure {
		
		// True only when SV was empty and the default services were just written.
		boolean twitterAutosync = createDefaultServices();
		
		try {
			// Auto-sync is set from whether services were just created; a ServiceException here is
			// ignored so seeding continues.
			Settings.getInstance().setAutoSync(twitterAutosync);	
		} catch (ServiceException e) {
		}
		
		// Runs after the services exist; the deliveries reuse the same numbers and texts.
		createDefaultDeliveries();
		
		if (Settings.getInstance().getErrorCode() == 0) {
			if (countStore(TM) == 0) {
				// saveTemplate replaces the id with nextRecordId(TM) before saving, so the seven
				// templates get consecutive ids in this order.
				saveTemplate(new IndexedName(0, LangStrings.getString(1186)));
				saveTemplate(new IndexedName(0, LangStrings.getString(1187)));
				saveTemplate(new IndexedName(0, LangStrings.getString(1188)));
				saveTemplate(new IndexedName(0, LangStrings.getString(1189)));
				saveTemplate(new IndexedName(0, LangStrings.getString(1190)));
				saveTemplate(new IndexedName(0, LangStrings.getString(1191)));
				saveTemplate(new IndexedName(0, LangStrings.getString(1192)));
			}
		}
				
		if (Settings.getInstance().getErrorCode() == 0) {
			// Salvo il record di benvenuto
			if (countStore(RM) == 0) {
				// The check above is on RM, while saveRecord picks the store from the record's
				// getStoreName; saving a MessageRecord also enables LoginGuard and selects the
				// current item.
				MessageRecord created = new MessageRecord();
				created.body = LangStrings.getString(300);
				created.fromName = "Help Desk";
				created.name = "555000555";
				created.sender = "Help Desk";
				created.unread = false;
				// The time in milliseconds serves as this record's id.
				created.id = System.currentTimeMillis();
				created.photo = new byte[0];
				saveRecord(created);
			}
		}
		
		createDefaultTexts();
		createDefaultPrefixes();
		
		if (countStore(PU) == 0) {
			try {
				WordListRecord record = new WordListRecord();
				record.ids = new int[] {10, 15, 20, 30, 40, 50};		// Valori degli acquisti
				// Built from the last amount so the label follows the array: with the amounts here
				// the texts are "€10", "€15", "€20", "€30", "€40" and "€50+" followed by localized
				// text 3035.
				String last = "\u20ac" + record.ids[record.ids.length-1] + "+" + LangStrings.getString(3035); 
				record.texts = new String[] {"\u20ac" + record.ids[0], "\u20ac" + record.ids[1], "\u20ac" + record.ids[2], "\u20ac" + record.ids[3], "\u20ac" + record.ids[4], last};	// Lista dei testi
				record.altTexts = new String[] {"Visa", "Master Card", "American Express"};
				record.altCodes = new int[] {1, 2, 3};
				// Parses to 1; any exception while building or saving the record is ignored, which
				// leaves PU empty.
				record.version = Integer.parseInt("1");	// Versione	
				RecordStoreHelper.saveNewRecord(record, PU);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Writes seven localized default texts to PT, only when PT is empty; savePredefinedTexts
	 * numbers them 1 to 7 in this order. Every failure, including a failed count, is ignored.
	 */
	public static void createDefaultTexts() {

		try {
			
			// A non-empty store is left exactly as it is, even if it holds fewer than seven texts.
			if (countStore(PT) != 0) return;
			
			final Vector defaults = new Vector();
			defaults.addElement(LangStrings.getString(6075));
			defaults.addElement(LangStrings.getString(6076));
			defaults.addElement(LangStrings.getString(6077));
			defaults.addElement(LangStrings.getString(6078));
			defaults.addElement(LangStrings.getString(6079));
			defaults.addElement(LangStrings.getString(6080));
			defaults.addElement(LangStrings.getString(6081));
			
			try {
				savePredefinedTexts(defaults);
			} catch (ServiceException e) {
				
			}
			
		} catch (Exception e) {
			// Do nothing
		}
	}
	
	/**
	 * Adds the built-in services to SV, only when SV is empty, and returns whether it did. Each
	 * default delivery in createDefaultDeliveries repeats the numbers and text of one service here
	 * in swapped argument order, for example service (3, 2, text 204) and delivery (0, 2, 3, text
	 * 204). Only the saves with true reload the templates.
	 */
	private static synchronized boolean createDefaultServices() throws TransferFailure {

		boolean retVal = false;
		
		if (countStore(SV) == 0) {
			// The service for text 204 comes first and that for text 203 second, matching the
			// first two deliveries.
			SmsEntry entry = new SmsEntry(3, 2, LangStrings.getString(204), true, 160, (byte) 5, true, "", 0, 0, false, false);
			saveService(entry, false);
		
			entry = new SmsEntry(2, 3, LangStrings.getString(203), true, 160, (byte) 5, true, "", 0, 0, false, false);
			saveService(entry, false);
			
			createBaseService();
			
			// The file service for text 206 is added only when the file API is available, as is
			// its delivery.
			if (Ralbezo.hasLocalFileApi) {
				entry = new SmsEntry(1, 100000, LangStrings.getString(206), false, 800, (byte) 5, true, LangStrings.getString(2095), 0, 0, false, false);
				saveService(entry, true);
			}
			
			// Tim
			entry = new SmsEntry(10, 4, "SMS alice", true, 150, (byte) 5, true, "", 0, 0, false, false);
			saveService(entry, false);
			
			entry = new SmsEntry(12, 5, "SMS tim", true, 138, (byte) 5, true, "", 0, 0, false, false);
			saveService(entry, false);
			
			// Voda
			entry = new SmsEntry(11, 6, "SMS voda", true, 360, (byte) 5, true, "", 154, 154, false, false);
			saveService(entry, false);
			
			// Voda
			entry = new SmsEntry(14, 7, "SMS voda mail", true, 132, (byte) 10, false, "", 0, 0, false, false);
			saveService(entry, false);
			
			// Voda
			entry = new SmsEntry(15, 8, "SMS mms voda", true, 8000, (byte) 10, false, "", 0, 0, false, false);
			saveService(entry, false);
			
			entry = new SmsEntry(13, 9, "SMS tin", false, 160, (byte) 10, true, "", 0, 0, false, false);
			saveService(entry, true);
			
			retVal = true;
		}
		
		return retVal;
	}
	
	/**
	 * Also called by createDefaultServices; saving with true reloads the templates afterwards.
	 */
	public static void createBaseService() throws TransferFailure {
		SmsEntry entry = new SmsEntry(4, 1, LangStrings.getString(205), true, 160, (byte) 5, true, "", 0, 0, false, false);
		saveService(entry, true);
	}
	
	/**
	 * Adds the default deliveries to AC, only when AC is empty. saveDelivery gives each one an id
	 * from nextRecordId(AC); the saves with true reload the item tables.
	 */
	private static synchronized void createDefaultDeliveries() throws AppException2, TransferFailure {
		
		if (countStore(AC) == 0) {
			SmsMessage message = new SmsMessage(0, 2, 3, LangStrings.getString(204), "", "", "", false, "");
			saveDelivery(message, false);
			
			message = new SmsMessage(0, 3, 2, LangStrings.getString(203), "", "", "", false, "");
			saveDelivery(message, false);
			
			createBaseDelivery();
			
			if (Ralbezo.hasLocalFileApi) {
				message = new SmsMessage(0, 100000, 1, LangStrings.getString(206), "", "", "", false, "");
				saveDelivery(message, true);
			}
		}
	}
	
	/**
	 * Adds a Twitter service and a matching delivery that copies its code, type and text, with the
	 * service's mode as the delivery's level. Unlike the default seeding, it checks nothing first,
	 * so each call adds another pair.
	 */
	public static synchronized void createTwitterService() throws AppException2, TransferFailure {
		SmsEntry entry = new SmsEntry(100, 1, "Twitter", false, 140, (byte) 0, false, "", 0, 0, false, false);
		entry.mode = 2;
		entry.limit = -1;
		entry.locked = true;
		saveService(entry, false);
		
		// Built from the entry's fields after the changes above, so the delivery carries mode 2.
		SmsMessage message = new SmsMessage(0, entry.code, entry.type, entry.text, "", "", "", false, "");
		message.level = entry.mode;
		saveDelivery(message, true);
	}
	
	/**
	 * Also called by createDefaultDeliveries; saving with true reloads the item tables.
	 */
	public static void createBaseDelivery() throws AppException2, TransferFailure {
		SmsMessage message = new SmsMessage(0, 1, 4, LangStrings.getString(205), "", "", "", false, "");
		saveDelivery(message, true);
	}
	
	/**
	 * Stores the default mobile prefixes as a single comma-separated record in PR when PR has no
	 * records. getPrefixes and updatePrefixes address record id 1, which is the id the first
	 * record added to a new store receives.
	 */
	private static synchronized void createDefaultPrefixes() {

		// Prefissi robot default
		final String prefixes = "320,323,327,328,329,330,331,333,334,335,336,337,338,339,340,343,345,346,347,348,349,360,363,366,368,377,380,383,388,389,390,391,392,393,";
		// The list ends with a comma after its last prefix, and that comma is stored as written.
		final byte[] data = prefixes.getBytes();
		
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(PR, true);
			// Scrivo il prefisso di default
			if (store.getNumRecords() == 0) {
				// An existing record is never overwritten here, so prefixes set through
				// updatePrefixes survive later seeding.
				store.addRecord(data, 0, data.length);
			}
		} catch (RecordStoreException e) {
			// TransferFailure is unchecked, which is why this method needs no throws clause.
			throw new TransferFailure("Error writing the default Italian prefix in the RMS");
		} finally {
			RecordStoreHelper.closeStore(store);
		}
		
	}
	
	/**
	 * Returns the ids of the records in storeName, decoding each with def and ordering them with
	 * comparator, with no filter.
	 */
	private static synchronized int[] listIds(StateHolder def, RecordComparator comparator, String storeName) {
		try {
			return RecordStoreHelper.loadAllRecords(null, comparator, def, storeName);
		} catch (IOException e) {
			throw new AppException2("Error reading the logic id for " + def.getClass().getName());
		} catch (RecordStoreException e) {
			throw new AppException2("Error reading the list of logic ids from rms. Exception message: <" + e.getMessage() + ">");
		}
	}
	
	/**
	 * As listIds, but only records accepted by filter are returned.
	 */
	private static synchronized int[] listFilteredIds(StateHolder def, RecordFilter filter, RecordComparator comparator, String storeName) {
		try {
			return RecordStoreHelper.loadAllRecords(filter, comparator, def, storeName);
		} catch (IOException e) {
			throw new AppException2("Error reading the logic id for " + def.getClass().getName());
		} catch (RecordStoreException e) {
			throw new AppException2("Error reading the list of logic ids from rms. Exception message: <" + e.getMessage() + ">");
		}
	}
	
	/**
	 * Obtains ids through listRecordIds without decoding any record, so it takes no StateHolder.
	 */
	private static synchronized int[] listAllIds(RecordComparator comparator, String storeName) {
		try {
			return RecordStoreHelper.listRecordIds(comparator, storeName);
		} catch (IOException e) {
			throw new AppException2("Error reading the rms id from the record store");
		} catch (RecordStoreException e) {
			throw new AppException2("Error reading the list of rms ids from rms. Exception message: <" + e.getMessage() + ">");
		}
	}
	
	/**
	 * Appends object to the named store. It returns -1 even on success, and saveDelivery,
	 * saveTemplate, saveContact, saveRecipient, saveService, saveImage and saveRecord pass that -1
	 * on to their callers.
	 */
	private static synchronized int saveObject(StateHolder object, String storeName) throws TransferFailure {
		try {
			RecordStoreHelper.saveNewRecord(object, storeName);
			// The new record's id is not returned; callers that need an id set it beforehand from
			// nextRecordId.
			return -1;
		} catch (RecordStoreException e) {
			throw new TransferFailure("Error writing a serializable object in the rms. Exception message: <" + e.getMessage() + ">");
		} catch (IOException e) {
			throw new TransferFailure("Error serializing the object " + object.getClass().getName() + " during saving in the RMS");
		}
	}

	/**
	 * Writes to a store the caller already opened and will close, so a batch uses one handle.
	 */
	private static synchronized int saveObjectToStore(StateHolder object, RecordStore store) throws TransferFailure {
		try {
			return RecordStoreHelper.writeRecord(object, store);
		} catch (RecordStoreException e) {
			throw new TransferFailure("Error writing a serializable object in the rms. Exception message: <" + e.getMessage() + ">");
		} catch (IOException e) {
			throw new TransferFailure("Error serializing the object " + object.getClass().getName() + " during saving in the RMS");
		}
	}
		
	/**
	 * index is the RMS record id, not the record's logical id; callers that hold only a logical id
	 * go through applyToRecord, which finds the record id first.
	 */
	private static synchronized int updateObject(int index, StateHolder object, String storeName) {
		try {
			return RecordStoreHelper.updateRecord(index, object, storeName);
		} catch (IOException e) {
			throw new TransferFailure("Error serializing the object " + object.getClass().getName() + " during updating in the RMS. Rms index: " + index);
		} catch (RecordStoreException e) {
			throw new TransferFailure("Error updating a serializable object in the rms. Exception message: <" + e.getMessage() + "> Rms index: " + index);
		}
	}
	
	/**
	 * As updateObject, but on the caller's open store.
	 */
	private static synchronized int updateObjectInStore(int index, StateHolder object, RecordStore store) throws TransferFailure {
		try {
			return RecordStoreHelper.writeRecordAt(index, object, store);
		} catch (IOException e) {
			throw new TransferFailure("Error serializing the object " + object.getClass().getName() + " during updating in the RMS. Rms index: " + index);
		} catch (RecordStoreException e) {
			throw new TransferFailure("Error updating a serializable object in the rms. Exception message: <" + e.getMessage() + "> Rms index: " + index);
		}
	}

	/**
	 * Reads record index of the named store into object. InvalidRecordIDException is a subclass of
	 * RecordStoreException and must be caught first: a missing record becomes AbortException and
	 * other store errors become AppException2.
	 */
	private static synchronized StateHolder loadObject(int index, StateHolder object, String storeName) {
		try {
			// The returned StateHolder is what callers cast and use, not necessarily the object
			// passed in.
			return RecordStoreHelper.loadRecord(index, object, storeName);
		} catch (IOException e) {
			throw new AppException2("Error reading a serializable the object " + object.getClass().getName() + " from rms. Exception message: <" + e.getMessage() + "> Rms index: " + index);
		} catch (InvalidRecordIDException e) {
			throw new AbortException("Serializable object not found: <" + e.getMessage() + "> Rms index: " + index);
		} catch (RecordStoreException e) {
			throw new AppException2("Error reading a serializable object from the rms. Exception message: <" + e.getMessage() + "> Rms index: " + index);
		}
	}

	/**
	 * As loadObject, but on the caller's open store.
	 */
	private static synchronized StateHolder loadObjectFromStore(int index, StateHolder object, RecordStore store) throws AppException2, AbortException {
		try {
			return RecordStoreHelper.readRecord(index, object, store);
		} catch (IOException e) {
			throw new AppException2("Error reading a serializable the object " + object.getClass().getName() + " from rms. Exception message: <" + e.getMessage() + "> Rms index: " + index);
		} catch (InvalidRecordIDException e) {
			throw new AbortException("Serializable object not found: <" + e.getMessage() + "> Rms index: " + index);
		} catch (RecordStoreException e) {
			throw new AppException2("Error reading a serializable object from the rms. Exception message: <" + e.getMessage() + "> Rms index: " + index);
		}
	}

	/**
	 * Does the same as saveObjectToStore but reports failures as AppException2 rather than
	 * TransferFailure; saveRecipients uses it.
	 */
	private static synchronized int writeObjectToStore(StateHolder object, RecordStore store) throws AppException2 {
		try {
			return RecordStoreHelper.writeRecord(object, store);
		} catch (IOException e) {
			throw new AppException2("Error writing a serializable the object " + object.getClass().getName() + " from rms. Exception message: <" + e.getMessage() + ">.");
		} catch (RecordStoreException e) {
			throw new AppException2("Error writing a serializable object into the rms. Exception message: <" + e.getMessage() + ">.");
		}
	}
	
	/**
	 * Opens with create set to true, so a missing store is created empty and the delete then fails
	 * with an invalid record id, reported as TransferFailure. The store is closed in finally
	 * whether or not the delete succeeds.
	 */
	private static synchronized void deleteObject(int index, String storeName) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			store.deleteRecord(index);
		} catch (RecordStoreException e) {
			throw new TransferFailure("Error trying to delete an object from the rms. Exception message: <" + 
					e.getMessage() + "> Rms index: " + index);
		} finally {
			RecordStoreHelper.closeStore(store);
		}
	}

	/**
	 * Deletes from the caller's open store, leaving it open.
	 */
	private static synchronized void deleteObjectFromStore(int index, RecordStore store) {
		try {
			store.deleteRecord(index);
		} catch (RecordStoreException e) {
			throw new TransferFailure("Error trying to delete an object from the rms. Exception message: <" + 
					e.getMessage() + "> Rms index: " + index);
		}
	}
	
	/**
	 * Gives the id the next added record will receive; saveDelivery, saveTemplate and
	 * saveRecipient use it as the logical id, so for a record saved this way the logical id equals
	 * its record id at the moment it is written.
	 */
	private static synchronized int nextRecordId(String storeName) throws AppException2 {
		try {
			return RecordStoreHelper.nextRecordId(storeName);
		} catch (RecordStoreException e) {
			throw new AppException2("Error trying to read next id from the rms. Exception message: <" + 
					e.getMessage() + ">");
		}
	}
	
	/**
	 * An RMS error in countStore propagates as AppException2 rather than reading as empty.
	 */
	private static synchronized boolean isStoreEmpty(String storeName) {
		if (countStore(storeName) != 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the record id of the match found by filter and never -1: no match throws
	 * AbortException, which callers such as hasContactNumber catch as "not found".
	 */
	private static synchronized int findId(RecordFilter filter, String storeName) {
		int index = -1;
		try {
			index = RecordStoreHelper.findRecordId(filter, storeName);
		} catch (RecordStoreException e) {
			throw new AppException2("Error trying to get the id of a record from the rms. Exception message: <" + 
					e.getMessage() + ">");
		}
		if (index == -1) {
			throw new AbortException();
		}
		return index;
	}
	
	/**
	 * As findId, on the caller's open store.
	 */
	private static synchronized int findIdInStore(RecordFilter filter, RecordStore store) throws AppException2, AbortException {
		int index = -1;
		try {
			index = RecordStoreHelper.findFirstRecordId(filter, store);
		} catch (RecordStoreException e) {
			throw new AppException2("Error trying to get the id of a record from the rms. Exception message: <" + 
					e.getMessage() + ">");
		}
		if (index == -1) {
			throw new AbortException();
		}
		return index;
	}
	
	/**
	 * Two steps, a lookup by filter and a load by the record id found; either can throw
	 * AbortException.
	 */
	private static synchronized StateHolder findObject(StateHolder def, RecordFilter filter, String storeName) {
		int index = findId(filter, storeName);
		return loadObject(index, def, storeName);
	}
				
	/**
	 * Looks the record up in the open store and then reads it from the same handle (opening the
	 * store again by name and closing it would close the caller's handle on some phones).
	 */
	private static synchronized StateHolder findObjectInStore(StateHolder def, RecordFilter filter, RecordStore store) {
		return loadObjectFromStore(findIdInStore(filter, store), def, store);
	}
	
	/**
	 * Only RecordStoreException is converted; the store is emptied by clearStore.
	 */
	private static synchronized void deleteAllRecords(String storeName) throws TransferFailure {
		try {
			RecordStoreHelper.clearStore(storeName);
		} catch (RecordStoreException e) {
			throw new TransferFailure("Error trying to delete all the records from the rms. Exception message: <" +
					e.getMessage() + ">");
		}
	}
	
	// operation: 0 elimina, 1 aggiorna
	private static synchronized void applyToRecord(StateHolder object, int operation, RecordFilter filter, String storeName) {
		// Finds the record first, so a missing one throws AbortException before anything is
		// written. An operation other than 0 or 1 performs the lookup and changes nothing.
		int index = findId(filter, storeName);
		switch (operation) {
			case 0:
				deleteObject(index, storeName);
				break;
			case 1:
				updateObject(index, object, storeName);
				break;
		}
	}
	
	/**
	 * As applyToRecord, on the caller's open store, used by the batch methods.
	 */
	private static synchronized void applyToRecordInStore(StateHolder object, int operation, RecordFilter filter, RecordStore store) throws AppException2, TransferFailure, AbortException {
		int index = findIdInStore(filter, store);
		switch (operation) {
			case 0:
				deleteObjectFromStore(index, store);
				break;
			case 1:
				updateObjectInStore(index, object, store);
				break;
		}
	}
	
	/**
	 * Loads several services or deliveries through one open store. An SmsEntry def reads SV,
	 * matching each id with RecordFilterSorter; any other def reads AC with RecordQuery, but only
	 * an SmsMessage def loads anything. One missing id ends the call with AbortException, so no
	 * partial array is returned.
	 */
	public static synchronized StateHolder[] loadObjects(int[] ids, StateHolder def) {

		SmsEntry[] services = null;
		SmsMessage[] deliveries = null;
		
		// An empty ids array returns null rather than an empty array, because no result array is
		// created.
		final int size = ids.length;
		if (size > 0) {
			String storeName;
			if (def instanceof SmsEntry) {
				services = new SmsEntry[size];
				storeName = SV;
			} else {
				deliveries = new SmsMessage[size];
				storeName = AC;
			}
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(storeName, true);
				for (int i = 0; i < size; ++i) {
					// The def passed in only selects the branch; a new object is decoded for each
					// id.
					if (def instanceof SmsEntry) {
						SmsEntry item = new SmsEntry();
						services[i] = (SmsEntry) findObjectInStore(item, new RecordFilterSorter(ids[i]), store);	
					} else {
						if (def instanceof SmsMessage) {
							SmsMessage item = new SmsMessage();
							deliveries[i] = (SmsMessage) findObjectInStore(item, new RecordQuery(ids[i]), store);
						}
					}
				}
			} catch (ServiceException e) {
				throw e;
			} catch (RecordStoreException e) {
				throw new ServiceException(e.toString());		
			} finally {
				RecordStoreHelper.closeStore(store);
			}
		}
		
		// A def that is neither type gets null.
		if (def instanceof SmsEntry) {
			return services;
		} else if (def instanceof SmsMessage) {
			return deliveries;
		}
		
		return null;
	}

	/**
	 * id is the logical delivery id matched by RecordQuery, not the RMS record id.
	 */
	public static synchronized SmsMessage getDelivery(int id) {
		SmsMessage def = new SmsMessage();
		return (SmsMessage) findObject(def, new RecordQuery(id), AC);
	}

	/**
	 * The delivery's id is set to the record id it is about to receive, and a folderId of 0 takes
	 * the same value; for example, when AC's next record id is 7, a message with folderId 0 is
	 * saved with id 7 and folderId 7.
	 */
	public static synchronized int saveDelivery(SmsMessage message, boolean updateData) throws AppException2, TransferFailure {
		int id = nextRecordId(AC);
		// A non-zero folderId set by the caller is kept.
		if (message.folderId == 0) {
			message.folderId = id;
		}
		message.setId(id);
		int index = saveObject(message, AC);
		// When true, the item tables are reloaded so lists reflect the new delivery.
		if (updateData) Ralbezo.getInstance().loadItemTables();
		return index;
	}

	/**
	 * Finds the stored delivery by message.id and overwrites it; a missing one throws
	 * AbortException.
	 */
	public static synchronized void updateDelivery(SmsMessage message, boolean updateData) {
		applyToRecord(message, 1, new RecordQuery(message.id), AC);
		if (updateData) Ralbezo.getInstance().loadItemTables();
	}
	
	/**
	 * Rewrites each message in AC through one open handle, each found by its id. A missing message
	 * stops the loop with AbortException, leaving earlier ones already written; no item tables are
	 * reloaded here.
	 */
	public static synchronized void saveDeliveries(SmsMessage[] messages, boolean updateData) {
		
		RecordStore store = null;
		try {
			if (messages != null) {
				// A null array opens nothing and changes nothing.
				store = RecordStore.openRecordStore(AC, true);
				int size = messages.length;
				for (int i = 0; i < size; ++i) {
					applyToRecordInStore(messages[i], 1, new RecordQuery(messages[i].id), store);
				}
			}
		} catch (ServiceException e) {
			throw e;
		} catch (RecordStoreException e) {
			throw new ServiceException(e.getMessage());
		} finally {
			RecordStoreHelper.closeStore(store);
		}
	}
		
	/**
	 * id is used directly as the RMS record id here, whereas getDelivery searches by logical id;
	 * the item tables are reloaded after each deletion.
	 */
	public static synchronized void deleteDelivery(int id, boolean updateData) {
		deleteObject(id, AC);
		Ralbezo.getInstance().loadItemTables();
	}
	
	/**
	 * Filters AC with RecordQuery(type, sort) and orders the result with a default RecordQuery;
	 * the type-lookup methods below pass 99 as type.
	 */
	public static synchronized int[] listDeliveryIds(byte type, boolean sort) {
		return listFilteredIds(new SmsMessage(), new RecordQuery(type, sort), new RecordQuery(), AC);
	}
	
	/**
	 * Swaps the folderId of two deliveries found by logical id and writes both back. When either
	 * is of type 1 with folderId 100000, all type-1 deliveries are first renumbered 1, 2, 3 and so
	 * on in the order of filterItemIds(1, true). Example: that order is [4, 8, 6], id1 is 8 and
	 * id2 is 6: delivery 4 is saved with folder 1, the first gets 2 and the second 3 in memory,
	 * then the swap writes 3 for delivery 8 and 2 for delivery 6.
	 */
	public static synchronized void swapDeliveryOrder(int id1, int id2) {
		SmsMessage first = (SmsMessage) findObject(new SmsMessage(), new RecordQuery(id1), Dispatcher.AC);
		SmsMessage second = (SmsMessage) findObject(new SmsMessage(), new RecordQuery(id2), Dispatcher.AC);
		
		// Se uno dei due è di tipo 1 in cartella 100000 rinumero tutti quelli di tipo 1
		if ((first.type == 1 && first.folderId == 100000) || (second.type == 1 && second.folderId == 100000)) {
			// Each other delivery is written immediately with updateDelivery(other, true), which
			// reloads the item tables once per delivery.
			int[] deliveryIds = Ralbezo.getInstance().filterItemIds(1, true);
			
			// first and second are only set in memory here; they are saved after the swap so the
			// swap uses the new numbers.
			int size = deliveryIds.length;
			for (int i = 0; i < size; ++i) {
				if (deliveryIds[i] == first.id) {
					first.folderId = i+1;	
				} else if (deliveryIds[i] == second.id) {
					second.folderId = i+1;
				} else {
					SmsMessage other = getDelivery(deliveryIds[i]);
					other.folderId = i+1;
					updateDelivery(other, true);
				}
			}
		}
		
		// Swap dei valori
		int temp = first.folderId;
		// Without the renumbering branch, the two current folderId values are swapped as they are.
		first.folderId = second.folderId;
		second.folderId = temp;
		
		// Aggiorno il db
		applyToRecord(first, 1, new RecordQuery(id1), Dispatcher.AC);
		// Written by the ids passed in, which are the records just loaded.
		applyToRecord(second, 1, new RecordQuery(id2), Dispatcher.AC);
		
		Ralbezo.getInstance().loadItemTables();
	}
		

	// command: 0 verifica l'esistenza, 1 elimina
	public static synchronized boolean checkOrRemoveDelivery(int type, int command, boolean updateFilters) {
		// Walks every AC record decoded as an SmsMessage. With command 0 it returns true at the
		// first delivery of the given type; with command 1 it deletes every delivery of that type,
		// finding each one's record id with a second enumeration filtered by
		// RecordQuery(message.id), and then returns false. Any other command reads the store and
		// returns false. RMS errors become an AppException2 with no message.
		RecordEnumeration enumeration = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(AC, true);
			// Prendo tutti i record
			enumeration = store.enumerateRecords(null, null, false);
			// Enumeration without keepUpdated: a record deleted below has already been read from
			// it.
			while (enumeration.hasNextElement()) {
				SmsMessage message = new SmsMessage();
				ByteArrayInputStream byteStream = new ByteArrayInputStream(enumeration.nextRecord());
				DataInputStream stream = new DataInputStream(byteStream);
				message.readFrom(stream);
				switch (command) {
					case 0:
					    // Se trovo l'entry ritorno true
						if (message.type == type) return true;
						break;
					// Only the first record id matched by the inner enumeration is deleted.
					case 1:
						int recordId = -1;
						if (message.type == type) {
							// The delivery's logical id is turned back into the record id that
							// deleteRecord needs.
							RecordEnumeration recordEnumeration = store.enumerateRecords(new RecordQuery(message.id), null, false);
							while (recordEnumeration.hasNextElement()) {
								recordId = recordEnumeration.nextRecordId();
								break;
							}
							if (recordId != -1) {
								store.deleteRecord(recordId);
							}
							if (recordEnumeration != null) {
								recordEnumeration.destroy();
						    }
							if (updateFilters) {
								Ralbezo.getInstance().loadItemTables();
							}
						}
						break;
				}
			}
		} catch (RecordStoreException e) {
			// The enumeration is destroyed and the store closed in finally on both normal and
			// failed exits.
			throw new AppException2();
		} finally {
			if (enumeration != null) {
				enumeration.destroy();
			}
			RecordStoreHelper.closeStore(store);
		}
		
		// Reached after a command 1 pass too, so false there does not mean nothing was deleted.
		return false;
	}	 

	/**
	 * Loads each delivery in the list order given by listDeliveryIds(99, true) and returns the
	 * logical id of the first whose type matches, or -1. A delivery that fails to load with a
	 * ServiceException is skipped; each candidate costs one search of AC.
	 */
	public static int findDeliveryIdByType(int type) {
		int[] ids = listDeliveryIds((byte) 99, true);
		for (int i = 0, size = ids.length; i < size; ++i) {
			try {
				SmsMessage message = getDelivery(ids[i]);
				if (message.type != type) continue;
				return message.id;
			} catch (ServiceException e) {
				continue; 
			}
		}
		return -1;
	}

	/**
	 * As findDeliveryIdByType but collects every match as an Integer, in list order; an empty
	 * Vector means none.
	 */
	private static Vector listDeliveryIdsByType(int type) {
		Vector retVal = new Vector();
		
		int[] ids = listDeliveryIds((byte) 99, true);
		for (int i = 0, size = ids.length; i < size; ++i) {
			try {
				SmsMessage message = getDelivery(ids[i]);
				if (message.type != type) continue;
				retVal.addElement(new Integer(message.id));
			} catch (ServiceException e) {
				continue; 
			}
		}
		
		return retVal;
	}

	/**
	 * Appends the contact to AB; returns saveObject's -1.
	 */
	public static synchronized int saveContact(KeyValueRecord entry) throws TransferFailure {
		return saveObject(entry, AB);
	}

	/**
	 * Appends all contacts through one handle. A failure stops the loop, leaving earlier contacts
	 * written, and is rethrown as ServiceException with a prefixed message. AB is opened, and
	 * created if absent, even when items is null.
	 */
	public static synchronized void saveContacts(KeyValueRecord[] items) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(AB, true);
			if (items != null) {
				final int size = items.length;
				for (int i = 0; i < size; ++i) {
					saveObjectToStore(items[i], store);
				}
			}
		} catch (RecordStoreException e) {
			throw new ServiceException("Error writing contacts in the address book. " + e.getMessage());
		} catch (ServiceException e) {
			throw new ServiceException("Error writing contacts in the address book. " + e.getMessage());
	    } finally {
			RecordStoreHelper.closeStore(store);
		}
	}
	
	/**
	 * index is the RMS record id in AB.
	 */
	public static synchronized void updateContact(KeyValueRecord item, int index) {
		updateObject(index, item, AB);
	}

	/**
	 * The MessageRecordFilter goes in the comparator position of listAllIds, so it orders the ids;
	 * all of AB is listed.
	 */
	public static synchronized int[] listContactIds(boolean externalOnly) {
		return listAllIds(new MessageRecordFilter(externalOnly), AB);
	}

	/**
	 * Whether the address book holds a contact with this number.
	 */
	public static synchronized boolean hasContactNumber(String number) {
		// Relies on findId throwing AbortException rather than returning -1; an RMS failure is an
		// AppException2, which is not caught and reaches the caller.
		try {
			findId(new MessageRecordFilter(null, number), AB);
		} catch (AbortException e) {
			// Non trovato
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the RMS record id of a contact with this number, throwing AbortException when there
	 * is none.
	 */
	public static synchronized int findContactId(String number) {
		return findId(new MessageRecordFilter(null, number), AB);
	}
	
	/**
	 * index is the RMS record id, as returned by findContactId.
	 */
	public static synchronized KeyValueRecord getContact(int index) {
		return (KeyValueRecord) loadObject(index, new KeyValueRecord(), AB);
	}

	/**
	 * Loads each id through one handle into an array of the same length and order. A
	 * RecordStoreException on opening becomes ServiceException; a failed load ends the call, so no
	 * partial array is returned.
	 */
	public static synchronized KeyValueRecord[] getContacts(int[] ids) {
		RecordStore store = null;
		KeyValueRecord[] results = null;
		try {
			store = RecordStore.openRecordStore(AB, true);
			results = new KeyValueRecord[ids.length];
			for (int i = 0, size = results.length; i < size; ++i) {
				results[i] = (KeyValueRecord) loadObjectFromStore(ids[i], new KeyValueRecord(), store);
			}
		} catch (ServiceException e) {
			throw e;
		} catch (RecordStoreException e) {
			throw new ServiceException(e.getMessage());
		} finally {
			RecordStoreHelper.closeStore(store);
		}
		return results;
	}

	/**
	 * index is the RMS record id; a missing one throws TransferFailure.
	 */
	public static synchronized void removeContact(int index) {
		deleteObject(index, AB);
	}
	
	/**
	 * An RMS error propagates as AppException2, unlike countContacts, which returns 0.
	 */
	public static synchronized boolean isAddressBookEmpty() {
		return isStoreEmpty(AB);
	}
	
	/**
	 * Returns 0 when the count fails, so 0 may also mean that AB could not be read.
	 */
	public static synchronized int countContacts() {
		try {
			return countStore(AB);
		} catch (AppException2 e) {
			return 0;
		}
	}

	/**
	 * The template's id is set to the record id it is about to receive; it returns saveObject's
	 * -1.
	 */
	public static synchronized int saveTemplate(IndexedName template) throws AppException2, TransferFailure {
		int id = nextRecordId(TM);
		template.setId(id);
		return saveObject(template, TM);
	}
	
	/**
	 * Finds the template by its logical id through RecordSorter and overwrites it.
	 */
	public static synchronized void updateTemplate(IndexedName template) {
		applyToRecord(template, 1, new RecordSorter(template.getId()), TM);
	}
	
	/**
	 * index is the logical template id matched by RecordSorter, unlike removeContact, which takes
	 * a record id.
	 */
	public static synchronized void deleteTemplate(int index) {
		applyToRecord(null, 0, new RecordSorter(index), TM);
	}
	
	/**
	 * Throws AbortException when no template has this id.
	 */
	public static synchronized IndexedName getTemplate(int index) {
		RecordSorter filter = new RecordSorter(index);
		return (IndexedName) findObject(new IndexedName(), filter, TM);
	}
	
	public static synchronized boolean isTemplateStoreEmpty() {
		return isStoreEmpty(TM);
	}

	/**
	 * Exchanges the logical ids held by two templates, leaving each record where it is. Example:
	 * template A with id 3 at record 5 and B with id 4 at record 6 end with A carrying id 4 and B
	 * id 3. Both records are loaded before either is written, so a failed load leaves both
	 * unchanged.
	 */
	public static synchronized void swapTemplates(int id1, int id2) throws AbortException, AppException2 {
		
		try {
			RecordSorter filter1 = new RecordSorter(id1);
			RecordSorter filter2 = new RecordSorter(id2);
		
			// An unknown id throws AbortException before anything is read.
			int index1 = findId(filter1, TM);
			int index2 = findId(filter2, TM);
			
			IndexedName res1 = (IndexedName) RecordStoreHelper.loadRecord(index1, new IndexedName(), TM);
			IndexedName res2 = (IndexedName) RecordStoreHelper.loadRecord(index2, new IndexedName(), TM);
			
			// Swap
			res1.setId(id2);
			// Each record now carries the other's id, so the ids stay unique.
			res2.setId(id1);
			
			// Scrivo
			updateObject(index1, res1, TM);
			// Written back to the record ids found above, which did not change.
			updateObject(index2, res2, TM);
			
		} catch (IOException e) {
			// Serialization failures raise AppException, a different type from the RMS failure
			// below.
			throw new AppException("Error deserializing objects in the swithcing action of the two templates. Id1: " + id1 + " id2: " + id2);
		} catch (RecordStoreException e) {
			throw new AppException2("Error switching the two templates. Id1: " + id1 + " id2: " + id2);
		}
	}
	
	/**
	 * Ids of all templates, ordered by the default RecordSorter.
	 */
	public static synchronized int[] listTemplateIds() {
		return listIds(new IndexedName(), new RecordSorter(), TM);
	}
	
	/**
	 * The store is chosen by the record's getStoreName. When that is null, nothing is saved and -1 is
	 * returned.
	 */
	public static synchronized int saveRecord(RecordBase record) throws TransferFailure {
		// A record type that has no store name is not saved, and the MessageRecord steps below are
		// skipped too.
		String storeName = record.getStoreName();
		if (storeName != null) {
			int index = saveObject(record, storeName);
			// Saving a MessageRecord also enables LoginGuard and reselects the current item.
			if (record instanceof MessageRecord) {
				LoginGuard.setEnabled(true);
				Ralbezo.selectCurrentItem();
			}
			return index;
		}
		return -1;
	}

	/**
	 * Finds the record with its own filter in its own store and overwrites it. The MessageRecord
	 * steps run even when no store name is given.
	 */
	public static synchronized void updateRecord(RecordBase record) {
		RecordFilter filter = record.getFilter();
		String storeName = record.getStoreName();
		if (storeName != null) {
			applyToRecord(record, 1, filter, storeName);
		}
		if (record instanceof MessageRecord) {
			LoginGuard.setEnabled(true);
			Ralbezo.selectCurrentItem();
		}
	}
	
	/**
	 * Finds the stored record by the id passed in rather than by msg's own filter, so the record
	 * can be located by a key other than msg.id before msg overwrites it.
	 */
	public static synchronized void updateRecordByKey(long id, RecordBase msg) {
		RecordKeyFilter filter = new RecordKeyFilter(msg, id);
		String storeName = msg.getStoreName();
		if (storeName != null) {
			applyToRecord(msg, 1, filter, storeName);
		}
		if (msg instanceof MessageRecord) {
			LoginGuard.setEnabled(true);
			Ralbezo.selectCurrentItem();
		}
	}
	
	/**
	 * Finds the record with its own filter and deletes it; a missing record throws AbortException.
	 */
	public static synchronized void deleteRecord(RecordBase record) {
		RecordFilter filter = record.getFilter();
		String storeName = record.getStoreName();
		if (storeName != null) {
			applyToRecord(null, 0, filter, storeName);
		}
		if (record instanceof MessageRecord) {
			LoginGuard.setEnabled(true);
			Ralbezo.selectCurrentItem();
		}
	}

	public static synchronized boolean isSentMessagesEmpty() {
		return isStoreEmpty(SM);
	}

	public static synchronized boolean isDeliveryReportsEmpty() {
		return isStoreEmpty(DR);
	}

	public static synchronized boolean isReceivedMessagesEmpty() {
		return isStoreEmpty(RM);
	}

	/**
	 * Fills def from the record its own filter finds in its own store; a null def or a def with no
	 * store name throws AbortException.
	 */
	private static synchronized RecordBase loadRecord(RecordBase def) throws AbortException {
		String storeName = null;
		RecordFilter filter = null;
		if (def != null) {
			storeName = def.getStoreName();
			filter = def.getFilter();
		}
		if (storeName != null) {
			return (RecordBase) findObject(def, filter, storeName);
		} else {
			throw new AbortException();
		}
	}

	/**
	 * def is changed: its id is set before the search and it is the object filled in.
	 */
	public static synchronized RecordBase loadRecordById(long id, RecordBase def) throws AbortException {
		def.id = id;
		return loadRecord(def);
	}

	/**
	 * Loads records by id through one handle, creating a fresh instance for each so none is
	 * overwritten. A missing record ends the call with AbortException; a RecordStoreException
	 * becomes a ServiceException.
	 */
	public static synchronized RecordBase[] loadRecords(long[] ids, RecordBase def) {
		RecordBase[] results = null;
		RecordStore store = null;
		String storeName = def.getStoreName();
		try {
			results = new RecordBase[ids.length];
			store = RecordStore.openRecordStore(storeName, true);
			for (int i = 0, count = results.length; i < count; ++i) {
				RecordBase record = def.newInstance();
				record.id = ids[i];
				results[i] = (RecordBase) findObjectInStore(record, record.getFilter(), store);
			}
		} catch (ServiceException e) {
			throw e;
		} catch (RecordStoreException e) {
			throw new ServiceException("Error trying to get records from the rms. Exception message: <" +
					e.getMessage() + ">");
		} finally {
			RecordStoreHelper.closeStore(store);
		}
		return results;
	}

	/**
	 * Returns 0 for a type with no store and when counting fails.
	 */
	public static synchronized int countRecords(RecordBase def) {
		try {
			if (def.getStoreName() == null) return 0;
			return countStore(def.getStoreName());
		} catch (AppException2 e) {
			return 0;
		}
	}
	
	/**
	 * Empties SM; the store itself remains.
	 */
	public static synchronized void clearSentMessages() throws TransferFailure {
		deleteAllRecords(SM);
	}

	public static synchronized void clearDeliveryReports() throws TransferFailure {
		deleteAllRecords(DR);
	}

	/**
	 * Clearing received messages also enables LoginGuard and reselects the current item, as other
	 * changes to message records do.
	 */
	public static synchronized void clearReceivedMessages() throws TransferFailure {
		deleteAllRecords(RM);
		LoginGuard.setEnabled(true);
		Ralbezo.selectCurrentItem();
	}
	
	/**
	 * Counts the RM records whose unread flag is false, decoding each into one reused
	 * MessageRecord. On a RecordStoreException the count so far is returned, and 0 when the store
	 * could not be opened.
	 */
	public static synchronized int countUnreadMessages() {
		int total = 0;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(RM, true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			MessageRecord base = new MessageRecord();
			while (enumeration.hasNextElement()) {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(enumeration.nextRecord());
				base.readFrom(new DataInputStream(byteStream));
				// The test is on unread == false.
				if (base.unread == false) {
					total += 1;
				}
			}
			enumeration.destroy();
		} catch (RecordStoreException e) {
		} finally {
			RecordStoreHelper.closeStore(store);
		}	
		return total;
	}

	/**
	 * Returns the id field of each record in def's store, in the order of a RecordKeyFilter
	 * comparator. A fresh instance is decoded into, so def is not changed.
	 */
	public static synchronized long[] listRecordKeys(RecordBase def) {
		RecordStore store = null;
		try {
			RecordBase record = def.newInstance();
			store = RecordStore.openRecordStore(record.getStoreName(), true);
			// Sized from the record count; an empty store returns an empty array without
			// enumerating.
			long[] results = new long[store.getNumRecords()];
			int index = 0;
			// RecordKeyFilter serves as the comparator here and as a filter in updateRecordByKey.
			RecordComparator comparator = new RecordKeyFilter(record);
			if (results.length > 0) {
				RecordEnumeration enumeration = store.enumerateRecords(null, comparator, false);
				while (enumeration.hasNextElement()) {
					ByteArrayInputStream byteStream = new ByteArrayInputStream(enumeration.nextRecord());
					record.readFrom(new DataInputStream(byteStream));
					// Aggiungo l'id
					results[index++] = record.id;
				}
				enumeration.destroy();
			} 
			return results;
		} catch (RecordStoreException e) {
			throw new AppException2(e.getMessage()); 
		} finally {
			RecordStoreHelper.closeStore(store);
		}
	}

	/**
	 * Appends to SV; true reloads the templates.
	 */
	private static synchronized int saveService(SmsEntry item, boolean updateData) throws TransferFailure {
		int index = saveObject(item, SV);
		if (updateData) Ralbezo.getInstance().reloadTemplates();
		return index;
	}

	/**
	 * Finds the service by item.type and overwrites it; the templates are reloaded after every
	 * update.
	 */
	public static synchronized void updateService(SmsEntry item, boolean updateData) {
		applyToRecord(item, 1, new RecordFilterSorter(item.type), SV);
		Ralbezo.getInstance().reloadTemplates();
	}

	/**
	 * Services are searched by the same number the update methods pass as type.
	 */
	public static synchronized SmsEntry getService(int id) {
		RecordFilterSorter filter = new RecordFilterSorter(id);
		return (SmsEntry) findObject(new SmsEntry(), filter, SV);	
	}

	/**
	 * Filters SV with RecordFilterSorter(type, false) and orders with a default
	 * RecordFilterSorter.
	 */
	public static synchronized int[] listServiceIds(byte type) {
		return listFilteredIds(new SmsEntry(), new RecordFilterSorter(type, false), new RecordFilterSorter(), SV);
	}
	
	/**
	 * Filters SV with RecordFilterSorter((byte) 1, true) and the same comparator as
	 * listServiceIds.
	 */
	public static synchronized int[] listActiveServiceIds(byte type) {
		return listFilteredIds(new SmsEntry(), new RecordFilterSorter((byte) 1, true), new RecordFilterSorter(), SV);
	}

	/**
	 * Brings SV into line with a received list of services. First, stored services of this type
	 * whose ids are not in ids, and for which isNotPrimary holds, are deleted together with their
	 * deliveries. Then each received service updates its stored counterpart, found by type, and
	 * passes any new state or title on to the deliveries of that type; a service not found is
	 * added with a new delivery. The item tables are reloaded in finally, even after a failure.
	 */
	public static synchronized void updateServices(byte type, Vector ids, Vector services) {
		RecordStore store = null;
		try {
		    // Read before the store is opened here; listServiceIds opens SV itself.
		    int[] list = listServiceIds(type);
			store = RecordStore.openRecordStore(SV, true);		
		    for (int i = 0; i < list.length; ++i) { 		    	
		    	// Vector.contains compares with equals, so ids must hold Integer objects.
		    	if (!ids.contains(new Integer(list[i])) && SmsEntry.isNotPrimary(list[i])) {
		    		// Elimino i vecchi messaggi
		    		checkOrRemoveDelivery(list[i], 1, false);
		    		// Elimino i vecchi servizi
		    		applyToRecordInStore(null, 0, new RecordFilterSorter(list[i]), store);
		    	}
		    }
			// A failure other than AbortException ends the loop, leaving earlier services already
			// written.
			for (int i = 0; i < services.size(); ++i) {
				SmsEntry service = (SmsEntry) services.elementAt(i);
				try {
					// The received service is matched by its type, so a type not yet stored leads
					// to the AbortException branch.
					RecordFilterSorter filter = new RecordFilterSorter(service.type);
					SmsEntry stored = (SmsEntry) findObjectInStore(new SmsEntry(), filter, store);
					// The old title is kept before the overwrite so delivery names that begin with
					// it can be renamed below.
					final String title =  stored.text;
					applyToRecordInStore(service, 1, filter, store);
					
					// Modifico lo stato di tutti i messaggi esistenti (sempre per lo stesso tipo)
					byte oldState = stored.state;
					// Delivery ids of this type, read once and used by both passes below.
					Vector deliveryIds = listDeliveryIdsByType(service.type);
					int size = deliveryIds.size();
			    	// A changed state is copied to every delivery of the type; statuses 2 and 0
			    	// also clear recipient and sender.
			    	if (oldState != service.state) {
				    	for (int j = 0; j < size; ++j) {
				    		SmsMessage message = getDelivery(((Integer) deliveryIds.elementAt(j)).intValue());
				    		message.deliveryStatus = service.state;
				    		// Other statuses keep the delivery's recipient and sender.
				    		if (message.deliveryStatus == 2 || message.deliveryStatus == 0) {
				    			message.recipient = "";
				    			message.sender = "";	
				    		}
				    		updateDelivery(message, false);
						}
					}
				    // Cambio i titoli dei messaggi
			    	if (!title.equals(service.text)) {
				    	// Example: with old title "SMS tim" and new title "TIM SMS", a delivery
				    	// named "SMS tim 3" becomes "TIM SMS 3"; names not starting with the old
				    	// title are left alone.
				    	for (int j = 0; j < size; ++j) {
				    		SmsMessage message = getDelivery(((Integer) deliveryIds.elementAt(j)).intValue());
				    		// Each delivery is read again, so it includes the state change just
				    		// written.
				    		if (message.name.startsWith(title)) {
				    			// Scambio il nome
				    			message.name = service.text + message.name.substring(title.length());
				    			// Saved without reloading; the finally block reloads once at the
				    			// end.
				    			updateDelivery(message, false);
				    		}
						}
					}
				} catch (AbortException e) {
					// Non trovato
					saveObjectToStore(service, store);
					// A delivery is created for a new service only when its type does not have two
					// digits or its mode is two; it copies code, type, text, mode and state.
					if (!SmsEntry.hasTwoDigits(service.type) || service.isModeTwo()) {
						SmsMessage message = new SmsMessage(0, service.code, service.type, service.text, "", "", "", false, "");
						message.level = service.mode;
						message.deliveryStatus = service.state;
						saveDelivery(message, false);
					}
				}
			}
	    } catch (RecordStoreException e) {
			throw new TransferFailure("Error trying to update services. Exception message: <" + 
					e.getMessage() + ">");
		} catch (ServiceException e) {
			throw e;
		} finally {
			RecordStoreHelper.closeStore(store);
			// Runs after the store is closed, on success and on failure.
			Ralbezo.getInstance().loadItemTables();
		}
	}		

	/**
	 * Settings live as the single record with id 1 in SO. Returns null when SO is empty and when
	 * the load fails with AppException2 or AbortException.
	 */
	public static synchronized Settings getSettings() {
		try {
			if (isStoreEmpty(SO)) return null;
			// Settings.create supplies the object to decode into.
			return (Settings) loadObject(1, Settings.create(), SO);
		} catch (AppException2 e) {
			return null;
	    } catch (AbortException e) {
			return null;
	    }
	}

	/**
	 * The first save appends the record, which becomes id 1; later saves overwrite id 1. Every
	 * exception is ignored, so a failed save is not reported.
	 */
	public static synchronized void saveSettings(Settings preferences) {	
		try {
			if (isStoreEmpty(SO)) {
				// Salvo la prima volta
				saveObject(preferences, SO);
				return;
			}
			// Assumes record 1 exists whenever SO is not empty.
			updateObject(1, preferences, SO);
		} catch (Exception e) { }
	}

	/**
	 * Overwrites record 1 of PR, so createDefaultPrefixes must have added it; without it setRecord
	 * throws InvalidRecordIDException, reported as TransferFailure.
	 */
	public static synchronized void updatePrefixes(String prefixes) {
		byte[] prefixesData = prefixes.getBytes();
		RecordStore store = null;
		try {
			// Scrivo il prefisso
			store = RecordStore.openRecordStore(PR, true);
			// The text is stored with the platform's default encoding, as getPrefixes reads it.
			store.setRecord(1, prefixesData, 0, prefixesData.length);
		} catch (RecordStoreException e) {
			throw new TransferFailure("Error updating the italian prefixes");
		} finally {
			RecordStoreHelper.closeStore(store);
		}
	}
	
	/**
	 * Keeps the DNS text in record 2 of DN. On an empty store an empty record is added first so
	 * the DNS text lands at id 2 of a new store; with one record it is appended; otherwise record
	 * 2 is overwritten.
	 */
	public static synchronized void updateDns(String dns, boolean proxy) {
		byte[] dnsData = dns.getBytes();
		RecordStore store = null;
		try {
			// Scrivo il dns
			store = RecordStore.openRecordStore(DN, true);
			if (store.getNumRecords() == 0) {
				// Placeholder with zero length, taking id 1.
				store.addRecord("".getBytes(), 0, 0);
				store.addRecord(dnsData, 0, dnsData.length);
			} else if (store.getNumRecords() == 1) { 
				store.addRecord(dnsData, 0, dnsData.length);
			} else {
				// Assumes record 2 exists once the store has two or more records.
				store.setRecord(2, dnsData, 0, dnsData.length);
			}
		} catch (RecordStoreException e) {
			throw new TransferFailure("Error updating the dns");
		} finally {
			RecordStoreHelper.closeStore(store);
		}
	}
	
	/**
	 * Returns record 1 decoded with the default encoding; a missing record or store error becomes
	 * AppException2.
	 */
	public static synchronized String getPrefixes() {
		RecordStore store = null;
		try {
			// Leggo il primo record
			store = RecordStore.openRecordStore(PR, true);
			// The trailing comma written by createDefaultPrefixes is returned as part of the text.
			return new String(store.getRecord(1));
		} catch (RecordStoreException e) {
			throw new AppException2("Error loading the italian prefixes");
		} finally {
			RecordStoreHelper.closeStore(store);
		}
	}
	
	/**
	 * Reports the RM store's getSizeAvailable, the bytes the platform says that store can still
	 * grow by.
	 */
	public static synchronized int getAvailableSize() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(RM, true);
			// The value is returned before finally closes the store.
			return store.getSizeAvailable();
		} catch (RecordStoreException e) {
			throw new ServiceException(e.getMessage());
		} finally {
			RecordStoreHelper.closeStore(store);
		}
	}

	/**
	 * Returns a flat array with five entries per recipient in LR: display name, record id as text,
	 * "1" or "0" for enabled, name, and count as text. With two recipients the array holds ten
	 * entries and the second fills positions 5 to 9.
	 */
	public static String[] listRecipientsForDisplay() {

		// RecordNameMatcher orders the ids here; all of LR is listed.
		int[] ids = listAllIds(new RecordNameMatcher(), LR);
		if (ids == null) return new String[0];
		
		int length = ids.length;
		// Readers must step through the array in fives to keep the fields of each recipient
		// together.
		String[] slots = new String[length*5];
		
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(LR, true);
			for (int i = 0; i < length; ++i) {
				Contact2 contact = (Contact2) loadObjectFromStore(ids[i], new Contact2(), store);
				// Each contact is read through one handle; a missing id throws AbortException and
				// ends the listing.
				slots[i*5] = contact.getDisplayName();
				slots[i*5+1] = ids[i] + "";
				slots[i*5+2] = contact.enabled ? "1" : "0";
				slots[i*5+3] = contact.name;
				slots[i*5+4] = contact.getCount() + "";	
			}
		} catch (RecordStoreException e) {
			throw new ServiceException(e.getMessage());
		} finally {
			RecordStoreHelper.closeStore(store);
		}
		return slots;
	}

	/**
	 * The contact is normalized and its id set to the record id it will receive; updateRecipient
	 * and getRecipient use that id as the record id.
	 */
	public static synchronized int saveRecipient(Contact2 contact) throws AppException2, TransferFailure {
		contact.normalize();
		// Two saves in one call would not both get unique ids this way, since each reads the next
		// id before writing.
		contact.id = nextRecordId(LR);
		return saveObject(contact, LR);
	}
	
	/**
	 * contact.id is used as the RMS record id, which holds for contacts saved by saveRecipient or
	 * saveRecipients.
	 */
	public static synchronized int updateRecipient(Contact2 contact) {
		contact.normalize();
		return updateObject(contact.id, contact, LR);
	}

	/**
	 * Creates or updates one LR recipient per MultiValueContact in elements, matched by the first
	 * number. enabled and counts are read at the same position as the element, so they must be at
	 * least as long as elements when their flags are set. Everything goes through one handle; a
	 * write failure on one element is ignored and the loop continues.
	 */
	public static synchronized void saveRecipients(Vector elements, String[] enabled, String[] counts, boolean saveEnabled, boolean saveCounts) {
		RecordStore store = null;
		String storeName = LR;
		try {
			// The store is opened, and created if missing, even when elements is null.
			store = RecordStore.openRecordStore(storeName, true);
			if (elements != null) {
				final int size = elements.size();
				for (int i = 0; i < size; ++i) {
					boolean canLoad = true;
					boolean isNew = false;
					Contact2 contact;
					MultiValueContact phone = (MultiValueContact) elements.elementAt(i);
					try {
						// Cerco se esiste
						int index = -1;
						// findIdInStore throws AbortException when there is no match, handled
						// below as a new contact.
						if ((index = findIdInStore(new RecordNameMatcher(phone.getFirstNumber()), store)) != -1) {
							contact = (Contact2) loadObjectFromStore(index, new Contact2(), store);
							if (contact != null) contact.normalize();
						} else {
							contact = null;
						}
					} catch (AbortException e1) {
						contact = null;
					} catch (AppException2 e2) {
						// An RMS error on lookup skips this element, so no duplicate is written
						// for a contact that could not be read.
						canLoad = false;
						contact = null;
					}					
					if (canLoad) {
						if (contact == null) {
							contact = new Contact2(phone.getFirstNumber());
							isNew = true;
						}
						// Aggiorno i dati
						if (saveEnabled) { 
							// Any text other than "1" means disabled; setting enabled also marks
							// the contact as confirmed.
							contact.enabled = (enabled[i].equals("1") ? true : false);
							contact.confirmed = true;
						}
						if (saveCounts) {
							try {
								// A count that is not a number falls back to 1.
								contact.count = Integer.parseInt(counts[i]);
							} catch (NumberFormatException e) {
								contact.count = 1;
							}
						}
						// The name is always taken from the phone contact, for new and existing
						// recipients alike.
						contact.name = phone.getDisplayName();
						try {
							if (isNew) {
								contact.normalize();
								// The id is set to the record id the write will use, as
								// saveRecipient does.
								contact.id = store.getNextRecordID();
								writeObjectToStore(contact, store);
							} else {
								contact.normalize();
								// Existing contacts are written back at contact.id, their record
								// id.
								updateObjectInStore(contact.id, contact, store);
							}
						} catch (ServiceException e3) {
						}
					}
				}
			}
		} catch (RecordStoreException e3) {
			throw new TransferFailure("Error writing a serializable object in the rms. Exception message: <" + e3.getMessage() + ">");
		} finally {
			RecordStoreHelper.closeStore(store);
		}
	}
	
	/**
	 * Throws AbortException when no recipient has this number, since findObject never returns null
	 * for a missing record.
	 */
	public static synchronized Contact2 findRecipientByNumber(String num) {
		RecordFilter filter = new RecordNameMatcher(num);
		Contact2 retVal = (Contact2) findObject(new Contact2(), filter, LR);
		if (retVal != null) {
			retVal.normalize();
		}
		return retVal;
	}
	
	/**
	 * id is the RMS record id, also the value stored in contact.id.
	 */
	public static synchronized Contact2 getRecipient(int id) {
		Contact2 retVal = (Contact2) loadObject(id, new Contact2(), LR);
		if (retVal != null) {
			retVal.normalize();
		}
		return retVal;
	}
	
	/**
	 * Stores the numbers as one text record starting with "m" in BN. It overwrites the last "m"
	 * record met while enumerating (no comparator is given) or adds one when none exists. A null
	 * or empty array writes nothing and leaves existing records as they are.
	 */
	public static synchronized void saveBuzzNumbers(String[] buzzNumbers) {
		
		boolean buzzFlag = false;
		int num = 0;
		
		// num also bounds the loop in buildBuzzRecord.
		if (buzzNumbers != null && (num = buzzNumbers.length) > 0) buzzFlag = true;
		
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		try {
			store = RecordStore.openRecordStore(BN, true);
			// An empty store gets no enumeration, so the add below is the only path.
			if (store.getNumRecords() > 0) {
				enumeration = store.enumerateRecords(null, null, false);
			}
			if (enumeration != null) {
				int idx = -1;
				// Tengo l'ultimo record che inizia con "m"
				while (enumeration.hasNextElement()) {
					// Every record is visited so that idx ends on the last "m" match.
					int id = enumeration.nextRecordId();
					byte[] content = store.getRecord(id);
					String buzzText = new String(content);
					if (buzzText.startsWith("m")) {
						idx = id;
					}
				}	
				// Clearing buzzFlag after the overwrite stops the add below.
				if (idx != -1 && buzzFlag) {
					byte[] data = buildBuzzRecord("m", buzzNumbers, num);
					store.setRecord(idx, data, 0, data.length);
					buzzFlag = false;
				}
			}
			if (buzzFlag) {
				// Aggiungo il record
				byte[] data = buildBuzzRecord("m", buzzNumbers, num);
				// Reached only when there was no "m" record to overwrite.
				store.addRecord(data, 0, data.length);
			}	
		} catch (RecordStoreException e) {
			throw new ServiceException("Error updating the buzz numbers");
		} finally {
			if (enumeration != null) {
				enumeration.destroy();
			}
			RecordStoreHelper.closeStore(store);
		}
	}
	
	/**
	 * Returns the full text of every BN record starting with "a" or "m", prefix included, such as
	 * "m 00123,00456". Returns null when the store is empty and an empty array when no record
	 * matches.
	 */
	public static synchronized String[] loadBuzzNumbers() {
		Vector buzzNumbers = new Vector();
		String[] numbers = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(BN, true);
			if (store.getNumRecords() > 0) {
				RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
				if (enumeration != null) {
					while (enumeration.hasNextElement()) {
						byte[] content = store.getRecord(enumeration.nextRecordId());
						String buzzText = new String(content);
						// Tengo solo i record che iniziano con "a" o "m"
						if (buzzText.startsWith("a") || buzzText.startsWith("m")) {
							// Records starting with any other character are skipped.
							buzzNumbers.addElement(buzzText);
						}
					}
				}
				// Runs only when the store has records, so an empty store leaves numbers null.
				numbers = Utils.toStringArray(buzzNumbers);
			}
		} catch (RecordStoreException e) {
			throw new AppException2("Error reading the buzz numbers");
		} finally {
			RecordStoreHelper.closeStore(store);
		}
		return numbers;
	}
	
	/**
	 * Builds the record text as the type, a space, and the numbers in toBuzzNumber's form joined by
	 * commas. For example, "m 00123,00456".
	 */
	private static synchronized byte[] buildBuzzRecord(String type, String[] buzzNumbers, int num) {
		// The type comes first and is followed by a single space.
		StringBuffer buffer = new StringBuffer();
		buffer.append(type); 
		buffer.append(" ");
		for (int i = 0; i < num; ++i) {
			buffer.append(Utils.toBuzzNumber(buzzNumbers[i]));
			// The comma goes between numbers, so none follows the last one.
			if (i < num - 1) buffer.append(",");
		}
		return buffer.toString().getBytes();
	}
	
	/**
	 * The last message lives as record 1 in LM; any failure, including a missing record, yields
	 * null.
	 */
	public static synchronized MultiRecord getLastMessage() {
		try {
			return (MultiRecord) loadObject(1, new MultiRecord(), LM);
		} catch (Exception e) {
			// Nothing
		}
		return null;
	}
	
	/**
	 * The id is set to -1 before every save. The first save appends what becomes record 1, and
	 * later saves overwrite record 1.
	 */
	public static synchronized void saveLastMessage(MultiRecord object) throws TransferFailure {
      	object.id = -1L;
        if (isStoreEmpty(LM)) {
            saveObject(object, LM);
        } else {
            updateObject(1, object, LM);
        }					
	}

	/**
	 * Decodes the last record of LS as a writeUTF string; returns null when there is none or when
	 * anything fails.
	 */
	public static synchronized String getLastSentText() {
		String retVal = null;
		DataInputStream stream = null;
		ByteArrayInputStream bais = null;
		try {
			byte[] data = RecordStoreHelper.readLastRecord(LS);
			if (data != null) {
				bais = new ByteArrayInputStream(data);
				stream = new DataInputStream(bais);
				// Only one string is read; setLastSentText keeps a single one.
				retVal = stream.readUTF();
			}
		} catch (Exception e) {
	
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				
				}
			}
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException e) {
				
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Empties LS so getLastSentText returns null; errors are ignored.
	 */
	public static void clearLastSentText() {
		try {
			RecordStoreHelper.clearStore(LS);
		} catch (Exception e) {
			// Do nothing
		}
	}
	
	/**
	 * Encodes text with writeUTF and appends it when LS is empty or overwrites every record
	 * otherwise. Text whose encoding exceeds 65535 bytes makes writeUTF throw, so nothing is
	 * written; a null text throws a NullPointerException, caught by the outer handler. All
	 * failures are ignored.
	 */
	public static void setLastSentText(String text) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream stream = new DataOutputStream(baos);
		try {
			byte[] data = null;
			try {
				// writeUTF puts a two-byte length before the modified UTF-8 bytes, which readUTF
				// in getLastSentText expects.
				stream.writeUTF(text);
				data = baos.toByteArray();
			} catch (IOException e) {
			
			}
			if (data != null) {
				if (RecordStoreHelper.countRecords(LS) == 0) {
					Vector records = new Vector(1);
					records.addElement(data);
					RecordStoreHelper.appendRecords(LS, records);
				} else {
					// With records present, each is replaced by this data.
					RecordStoreHelper.overwriteAllRecords(LS, data);
				}
			}		
		} catch (Exception e) {
			// do nothing
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			
			}
			try {
				baos.close();
			} catch (IOException e) {
				
			}
		}
	}

	/**
	 * Replaces every record in PT with the given texts. Each record holds a 1-based int index
	 * followed by the text, so the first text is stored with index 1. The store is cleared before
	 * anything is written, so a null texts leaves PT empty.
	 */
	public static synchronized void savePredefinedTexts(Vector texts) throws ServiceException {
		
		try {
			RecordStoreHelper.clearStore(PT);
		} catch (RecordStoreException e1) {
			throw new ServiceException(LangStrings.getString(238));
		}
		
		if (texts != null) {
			final int size = texts.size();
			Vector records = new Vector();
			for (int i = 0; i < size; ++i) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final DataOutputStream stream = new DataOutputStream(baos);
				try {
					// getPredefinedText matches on this index, not on the record id.
					stream.writeInt(i+1);	// Indici dalla prima
					stream.writeUTF((String) texts.elementAt(i));
				} catch (IOException e) {
		
				}
				// One record per text, in the Vector's order.
				records.addElement(baos.toByteArray());
			}
				
			try {
				RecordStoreHelper.appendRecords(PT, records);
			} catch (RecordStoreException e2) {
				throw new ServiceException(LangStrings.getString(238));
			}
		}
	}

	/**
	 * Scans PT and returns the text whose stored index equals index, or null when none matches or
	 * when reading fails.
	 */
	public static synchronized String getPredefinedText(int index) {
		try {
			
			// Every record is read into memory before the scan.
			Vector records = RecordStoreHelper.readAllRecords(PT);
			if (records == null) return null;
		
			for (int i = 0, size = records.size(); i < size; ++i) {
			     byte[] data = (byte[]) records.elementAt(i);
			     ByteArrayInputStream bais = new ByteArrayInputStream(data);
				 DataInputStream stream = new DataInputStream(bais);
				 int text_id = stream.readInt();
				 // The first record with a matching index wins.
				 if ( text_id == index ) return stream.readUTF();
			}

		} catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * Replaces the SP store with presets and reloads the main screen's items; a null presets
	 * leaves SP untouched, unlike savePredefinedTexts. Each RMS or IO failure becomes a
	 * ServiceException with localized text 238.
	 */
	public static synchronized void savePresets(Vector presets) throws ServiceException {
		
		// Controllo l'array
		if (presets != null) {
			
			// SP is cleared before saving, so a failed save leaves it empty.
			try {
				RecordStoreHelper.clearStore(SP);
			} catch (RecordStoreException e1) {
				throw new ServiceException(LangStrings.getString(238));
			}
			
			try {
				// Passing null for the id Vector collects no new ids.
				RecordStoreHelper.saveEntries(SP, presets, null);
				// The screen is reloaded only when the save succeeded.
				Ralbezo.getInstance().getMainScreen().reloadItems();
			} catch (IOException e) {
				throw new ServiceException(LangStrings.getString(238));
			} catch (RecordStoreException e) {
				throw new ServiceException(LangStrings.getString(238));
			}
		}
	}
	
	/**
	 * Decodes every SP record as an AdItem, in store order since no comparator is given.
	 */
	public static synchronized Vector loadPresets() throws ServiceException {
		try {
			return RecordStoreHelper.loadAllEntries(SP, new AdItem(), null, null);
		} catch (RecordStoreException e) {
			throw new ServiceException(LangStrings.getString(238)); 
		} catch (IOException e) {
			throw new ServiceException(LangStrings.getString(238));
		}
	}
	
	/**
	 * Every count in this class goes through here, so an RMS error reaches callers as
	 * AppException2 with localized text 238.
	 */
	private static synchronized int countStore(String name) {
		try {
			return RecordStoreHelper.countRecords(name);
		} catch (RecordStoreException e) {
			throw new AppException2(LangStrings.getString(238));
		}
	}

	/**
	 * Appends the image to IM; returns saveObject's -1.
	 */
	public static synchronized int saveImage(ImageEntry item) throws TransferFailure {
		return saveObject(item, IM);
	}

	/**
	 * Removes the IM store entirely after emptying it; the next access through openRecordStore
	 * with create set to true makes a new empty one.
	 */
	public static synchronized void deleteImages() {
		try {
			RecordStoreHelper.clearStore(IM);
			RecordStore.deleteRecordStore(IM);
		} catch (RecordStoreException e) {
			throw new AppException2(LangStrings.getString(244));
		}
	}
	
	/**
	 * Scans IM for a record whose leading UTF string equals name and builds an Image from the
	 * bytes ImageEntry decodes from the rest. Returns null when no record matches. An
	 * InvalidRecordIDException is ignored and keeps whatever was found; any other exception
	 * becomes a ServiceException.
	 */
	public static synchronized Image getImage(String name) {
		
		RecordStore store = null;
		Image item = null;
		
		try {
			store = RecordStore.openRecordStore(IM, true);
			// keepUpdated is true, and the loop runs numRecords times, read once before it starts.
			RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
			final int size = enumeration.numRecords();
			for (int i = 0; i < size; ++i) {
				byte[] content = store.getRecord(enumeration.nextRecordId());
				ByteArrayInputStream bais = new ByteArrayInputStream(content);
				DataInputStream stream = new DataInputStream(bais);
				// Each record begins with the image name, so only the body is decoded for a match.
				String imageName = stream.readUTF();
				// The scan does not stop at a match; a later record with the same name replaces
				// the image.
				if (imageName.equals(name)) {
					
					ImageEntry entry = new ImageEntry();
					entry.readBody(stream);
					// entry.data holds the encoded image that createImage decodes.
					item = Image.createImage(entry.data, 0, entry.data.length);
					
					stream.close();
					bais.close();
				}
			}
			enumeration.destroy();
		} catch (InvalidRecordIDException e2) {
			// Non trovato
		} catch (Exception e) {
			throw new ServiceException(LangStrings.getString(244));
		} finally {
			try {
				// Closed directly; a failure while closing is ignored.
				if (store != null) store.closeRecordStore();
			} catch (Exception e1) {
				// Do nothing
			}
		}
		return item;
	}
	
	/**
	 * Overwrites record 1 of PU, which createDefaultData adds on first run; if it is missing,
	 * TransferFailure is thrown.
	 */
	public static void savePurchaseOptions(WordListRecord object) {
		updateObject(1, object, PU);
	}
	
	/**
	 * Reads record 1 of PU; a missing record throws AbortException.
	 */
	public static WordListRecord getPurchaseOptions() {
		return (WordListRecord) loadObject(1, new WordListRecord(), PU);
	}
}
