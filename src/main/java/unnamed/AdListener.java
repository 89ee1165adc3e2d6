/*
 * Declares callbacks for saving a contact, setting a message sink and loading contacts.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public interface AdListener
{
	public void saveContact(String name, String[] nameFields, String note, String[] numbers, Displayable back);
	public void setSink(MessageSink sink);
	public void loadContacts(boolean open);
}
