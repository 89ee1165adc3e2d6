/*
 * When an item command fires, builds a tel: request from the owner's phone number and passes it to
 * the platform. A ConnectionNotFoundException is printed and otherwise ignored.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class DialCommandListener implements ItemCommandListener {
	private final AdClient owner;
	
	DialCommandListener(AdClient client) {
		this.owner = client;
	}

	public final void commandAction(Command command, Item item) {
		try {
			AdClient.getMidlet(this.owner).platformRequest("tel:" + AdClient.getPhoneNumber(this.owner));
		} catch (ConnectionNotFoundException ex) {
			ex.printStackTrace();
		}
	}
}
