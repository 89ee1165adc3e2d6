package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class OrderedTable extends Hashtable {
    Vector keyOrder = new Vector();
    int maxSize = 150;

    public OrderedTable() {
    }

    public final Enumeration keys() {
        return this.keyOrder.elements();
    }

    public final Object remove(Object key) {
        Object object = super.remove(key);
        this.keyOrder.removeElement(key);
        return object;
    }
}
