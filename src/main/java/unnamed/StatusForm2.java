/*
 * Status screen whose items and commands depend on the FlowController step index. refresh clears
 * all items and the five known commands, then rebuilds through buildItems and addCommands in that
 * order, because buildItems can set model.finished, which addCommands reads. setModel must be
 * called before refresh, since both builders dereference model.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

import ralbezo.Ralbezo;

public final class StatusForm2 extends Form implements StateListener {

	private FlowController model;

	public StatusForm2() {
		super(LangStrings.getString(1162));
	}

	/**
	 * Step 1 shows a fixed message. Step 2 shows a pending notice with a second line, or results
	 * with the credit line, or a final message that marks the flow finished.
	 */
	public final void buildItems() {
		switch (this.model.getIndex()) {
			case 1:
				this.setTitle(LangStrings.getString(1162));
				this.append(LangStrings.getString(1084));
				break;
			case 2:
				if (this.model.pending) {
					this.append(LangStrings.getString(1169));
				} else if (this.model.showResults) {
					this.append(LangStrings.getString(1167));
					this.appendStatusLine();
				} else {
					this.append(LangStrings.getString(1148));
					this.model.finished = true;
				}
				if (this.model.pending) {
					this.append(new Spacer(Utils.getScreenWidth(), Utils.spacerHeight));
					this.append(LangStrings.getString(1168));
				}
				break;
		}
	}

	public final void addCommands() {
		switch (this.model.getIndex()) {
			case 0:
				this.addCommand(SmsComposeScreen.backCommand);
				break;
			case 1:
				this.addCommand(Ralbezo.exitCommand);
				break;
			// exitCommand is added up to three times here; MIDP's addCommand has no effect for a
			// command already on the screen, so it appears once.
			case 2:
				this.addCommand(Ralbezo.exitCommand);
				if (this.model.pending) {
					this.addCommand(SmsComposeScreen.retryCommand);
				} else if (this.model.finished) {
					this.addCommand(Ralbezo.exitCommand);
				} else {
					this.addCommand(SmsComposeScreen.cancelCommand);
				}
				this.addCommand(Ralbezo.exitCommand);
				break;
		}
	}

	/**
	 * Only step 0 shows anything, as a StringItem with no label.
	 */
	public final void appendItem(String label, String text) {
		switch (this.model.getIndex()) {
			case 0:
				StringItem item = new StringItem(null, text);
				this.append(item);
				break;
		}
	}

	public final void setModel(BaseView source) {
		this.model = (FlowController) source;
	}

	public final void refresh(int progress) {
		this.deleteAll();
		this.removeCommand(SmsComposeScreen.sendCommand);
		this.removeCommand(SmsComposeScreen.backCommand);
		this.removeCommand(SmsComposeScreen.retryCommand);
		this.removeCommand(SmsComposeScreen.cancelCommand);
		this.removeCommand(Ralbezo.exitCommand);
		this.buildItems();
		this.addCommands();
	}

	/**
	 * Appends the spacer first, then the credit line only when the session value is not null.
	 */
	public final void appendStatusLine() {
		this.append(new Spacer(Utils.getScreenWidth(), Utils.spacerHeight));
		SessionData sessionInfo = Utils.getSessionInfo();
		String creditInfo = sessionInfo.getValue();
		if (creditInfo != null) {
this.append(new StringBuffer().append(LangStrings.getString(1180)).append(" ").append(creditInfo).toString());
		}
	}

}
