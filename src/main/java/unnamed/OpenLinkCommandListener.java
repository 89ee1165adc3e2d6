/*
 * When an item command fires, passes the owner's link URL unchanged to the platform. A
 * ConnectionNotFoundException is only printed.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class OpenLinkCommandListener implements ItemCommandListener {
	private final AdClient owner;
	
	OpenLinkCommandListener(AdClient client) {
		this.owner = client;
	}

	public final void commandAction(Command command, Item item) {
		try {
			AdClient.getMidlet(this.owner).platformRequest(AdClient.getLinkUrl(this.owner));
		} catch (ConnectionNotFoundException ex) {
			ex.printStackTrace();
		}
	}
}
