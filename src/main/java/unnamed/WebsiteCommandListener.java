package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class WebsiteCommandListener implements ItemCommandListener {
	private final AdClient owner;
	
	WebsiteCommandListener(AdClient client) {
		this.owner = client;
	}

	public final void commandAction(Command command, Item item) {
		try {
			AdClient.getMidlet(this.owner).platformRequest("http://" + AdClient.getLinkText(this.owner));
		} catch (ConnectionNotFoundException ex) {
			ex.printStackTrace();
		}
	}
}
