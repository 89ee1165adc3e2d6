package unnamed;

import javax.microedition.lcdui.Form;

import ralbezo.Ralbezo;

/**
 * Status screen of the configuration sync (MenuScreen), whose model is the ServerResponseHandler:
 * the title and the status text, with the commands to go on, retry, go back or exit.
 */
public final class StatusForm3 extends Form implements StateListener {

	private ServerResponseHandler model;

	public StatusForm3() {
		super(LangStrings.getString(256));
	}

	/**
	 * Must be called before any other callback, as they all read the model it stores.
	 */
	public final void setModel(BaseView source) {
		this.model = (ServerResponseHandler) source;
	}

	public final void buildItems() {
		this.setTitle(this.model.getTitle());
		this.append(LangStrings.getString(1177));
	}

	public final void addCommands() {
		this.addCommand(MenuScreen.okCommand);
		this.addCommand(MenuScreen.retryCommand);
		this.addCommand(MenuScreen.backCommand);
		this.addCommand(Ralbezo.exitCommand);
	}

	/**
	 * Clears all content and every command, then rebuilds, so repeated updates never stack items
	 * or duplicate commands.
	 */
	public final void refresh(int progress) {
		this.deleteAll();
		this.removeCommand(MenuScreen.okCommand);
		this.removeCommand(MenuScreen.retryCommand);
		this.removeCommand(MenuScreen.backCommand);
		this.removeCommand(Ralbezo.exitCommand);
		this.buildItems();
		this.addCommands();
	}
}
