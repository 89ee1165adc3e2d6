/*
 * String lookup backed by a Hashtable. getEntry returns an empty string, never null, for an absent
 * key, so callers can compare results without null checks.
 */
package unnamed;

import java.util.Hashtable;

public final class SettingsStore extends Marker {

    private Hashtable values = new Hashtable();

    public final void setEntry(String key, String value) {
        this.values.put(key, value);
    }

    public final String getEntry(String key) {
        if (this.values == null) {
            return "";
        }
        String value = (String) this.values.get(key);
        if (value == null) {
            value = "";
        }
        return value;
    }

}
