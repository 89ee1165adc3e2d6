// Stand-in for JSR-75 PIM (javax.microedition.pim), the phone's contact book, which no package here serves.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    int stringArraySize(int field);

    void close() throws PIMException;
}
