// Stand-in for JSR-75 PIM (javax.microedition.pim), the phone's contact book, which no package here serves.
package javax.microedition.pim;

public interface PIMItem {
    int ATTR_NONE = 0;

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    void removeValue(int field, int index);

    void commit() throws PIMException;
}
