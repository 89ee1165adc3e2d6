// Stand-in for JSR-75 PIM (javax.microedition.pim), the phone's contact book, which no package here serves.
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();
}
