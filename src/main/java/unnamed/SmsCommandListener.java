package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class SmsCommandListener implements ItemCommandListener {
	private final AdClient owner;
	
	SmsCommandListener(AdClient client) {
		this.owner = client;
	}

	/**
	 * Asks the platform to open a text message to the advertised number through an sms: URL; a
	 * failed request is only printed.
	 */
	public final void commandAction(Command command, Item item) {
		try {
			AdClient.getMidlet(this.owner).platformRequest("sms:" + AdClient.getSmsNumber(this.owner));
		} catch (ConnectionNotFoundException ex) {
			ex.printStackTrace();
		}
	}
}
