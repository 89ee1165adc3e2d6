package unnamed;

import java.util.Hashtable;

/**
 * One sender number of the profile, as the "p" group of the reply lists it (n number, s enabled,
 * a automatic) and as the profile request sends it back.
 */
public final class QueryRequest extends Request {
    public String number;
    public boolean grouped;
    public boolean auto;
    public boolean enabled;

    public QueryRequest(String number, boolean grouped, boolean auto, boolean enabled) {
        this.number = number;
        this.grouped = grouped;
        this.auto = auto;
        this.enabled = enabled;
    }

    /**
     * The automatic flag only counts in a grouped profile, as in the reply.
     */
    public final Hashtable toHashtable() {
        Hashtable table = new Hashtable(3);
        table.put("n", this.number == null ? "" : this.number);
        table.put("s", this.enabled ? "1" : "0");
        if (this.grouped) {
            table.put("a", this.auto ? "1" : "0");
        }
        return table;
    }
}
