/*
 * When an item command fires, asks the platform to dial the owner's phone number through a tel:
 * request. A ConnectionNotFoundException is only printed.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class CallCommandListener implements ItemCommandListener {
	private final AdClient owner;
	
	CallCommandListener(AdClient client) {
		this.owner = client;
	}

	public final void commandAction(Command command, Item item) {
		try {
			AdClient.getMidlet(owner).platformRequest("tel:" + AdClient.getPhoneNumber(this.owner));
		} catch (ConnectionNotFoundException ex) {
			ex.printStackTrace();
		}
	}
}
