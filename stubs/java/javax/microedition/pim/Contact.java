// Stand-in for JSR-75 PIM (javax.microedition.pim), the phone's contact book, which no package here serves.
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int NOTE = 108;
    int TEL = 115;
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
}
