/*
 * Collects parsed response data in two forms: an ordered list of plain strings, and named groups
 * of key-value entries, with each group held in a SettingsStore. getParams reads the groups back
 * only under the keys "0", "1", … up to the group count, so the groups must be keyed by
 * consecutive decimal numbers from 0. isComplete reports whether every one of those numbered
 * groups is present.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ParamList
extends Marker {
    private Vector values = null;
    private Hashtable params = null;

    public final void add(String value) {
        if (this.values == null) {
            this.values = new Vector();
        }
        // Inserting at the current size appends, so values keep their arrival order.
        this.values.insertElementAt(value, this.values.size());
    }

    public final void put(String key, String entryKey, String entryValue) {
        if (this.params == null) {
            this.params = new Hashtable();
        }
        Object object = this.params.get(key);
        if (object == null) {
            // The first entry for a key creates that key's store; later entries go into the same
            // store.
            object = new SettingsStore();
            ((SettingsStore)object).setEntry(entryKey, entryValue);
            this.params.put(key, object);
        } else {
            ((SettingsStore)object).setEntry(entryKey, entryValue);
        }
    }

    public final String[] getValues() {
        return Utils.toStringArray(this.values);
    }

    public final SettingsStore[] getParams() {
        if (this.params == null || this.params.size() == 0) {
            return new SettingsStore[0];
        }
        int n = this.params.size();
        SettingsStore[] settingsStoreArray = new SettingsStore[n];
        for (int i = 0; i < n; ++i) {
            // Only the keys "0" to "n-1" are looked up. With keys "0" and "2", n is 2, slot 0 gets
            // group "0" and slot 1 stays null, and group "2" is never returned.
            settingsStoreArray[i] = (SettingsStore)this.params.get(new StringBuffer().append("").append(i).toString());
        }
        return settingsStoreArray;
    }

    public final boolean isComplete() {
        if (this.params == null) {
            // No groups at all counts as complete, and so does an empty table, since getParams
            // then returns an empty array.
            return true;
        }
        SettingsStore[] settingsStoreArray = this.getParams();
        int n = settingsStoreArray.length;
        for (int i = 0; i < n; ++i) {
            if (settingsStoreArray[i] != null) continue;
            return false;
        }
        return true;
    }
}
