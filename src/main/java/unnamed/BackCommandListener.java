/*
 * Sets the display back to the owner's current screen whenever any command fires on the
 * displayable that has this listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class BackCommandListener implements CommandListener {
	private final AdClient owner;
	
	BackCommandListener(AdClient client) {
		this.owner = client;
	}

	public final void commandAction(Command command, Displayable displayable) {
		AdClient.getDisplay(owner).setCurrent(AdClient.getCurrent(owner));
	}
}
