package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import ralbezo.Ralbezo;

/**
 * The text screen of ComposeScreen: a TextBox whose title counts the characters typed against
 * the limit, and whose ticker names the channels or account the text goes to.
 */
public final class ComposeScreen2 extends TextBox implements StateListener {
	private static final int DEFAULT_SIZE = 160;
	public int maxLength = DEFAULT_SIZE;
	public boolean cameraCommandAdded = false;
	private MessageComposer model;
	private String baseTitle;
	private Timer timer;

	public ComposeScreen2() {
		super(LangStrings.getString(6009), "", DEFAULT_SIZE, TextField.ANY);
		this.baseTitle = LangStrings.getString(6009);
	}

	public final void setModel(BaseView state) {
		this.model = (MessageComposer) state;
	}

	public final void buildItems() {
		if (this.model.maxLength > 0) {
			this.applyLimit(this.model.maxLength);
		}
		if (this.model.current != null && this.model.tariff != null) {
			this.showAccount(this.model.current, this.model.tariff);
		}
		this.setText(this.model.caption);
		this.updateTicker(this.model.selected);
		this.startTitleCounter();
	}

	public final void addCommands() {
		this.addCommand(ComposeScreen.sendCommand);
		this.addCommand(ComposeScreen.clearCommand);
		this.addCommand(ComposeScreen.backCommand);
		if (this.model.getIndex() == 0) {
			if (Ralbezo.languageCode.equals("1")) {
				this.addCommand(ComposeScreen.shortenCommand);
			}
			if (!Dispatcher.isTemplateStoreEmpty()) {
				this.addCommand(ComposeScreen.pickCommand);
			}
			this.addCommand(ComposeScreen.detailsCommand);
			if (this.model.tariff != null && this.model.tariff.sent) {
				this.addCameraCommand();
			}
		} else {
			this.addCommand(ComposeScreen.channelsCommand);
			this.addCameraCommand();
		}
		this.setImageCommands(this.model.data != null);
	}

	public final void refresh(int arg) {
		this.stopTitleCounter();
		this.buildItems();
	}

	/**
	 * Text over the limit is cut to it, since setString rejects it.
	 */
	public final void setText(String text) {
		if (text == null) {
			text = "";
		}
		if (text.length() > this.getMaxSize()) {
			text = text.substring(0, this.getMaxSize());
		}
		this.setString(text);
	}

	final void applyLimit(int limit) {
		String text = this.getString();
		if (text != null && text.length() > limit) {
			this.setString(text.substring(0, limit));
		}
		this.maxLength = this.setMaxSize(limit);
	}

	/**
	 * The title names the sending account; the limit follows its service.
	 */
	public final void showAccount(SmsMessage current, SmsEntry tariff) {
		this.baseTitle = current.getLabel(false);
		this.maxLength = tariff.maxLengthFor(current.recipient.length());
		this.updateTitle();
	}

	/**
	 * The command that opens the camera, for services that send pictures, when the device has one.
	 */
	public final void addCameraCommand() {
		if (Ralbezo.hasMediaApi && !this.cameraCommandAdded) {
			this.addCommand(ComposeScreen.cameraCommand);
			this.cameraCommandAdded = true;
		}
	}

	/**
	 * With a picture attached it can be viewed or removed.
	 */
	public final void setImageCommands(boolean on) {
		if (on) {
			this.addCommand(ComposeScreen.viewImageCommand);
			this.addCommand(ComposeScreen.removeImageCommand);
		} else {
			this.removeCommand(ComposeScreen.viewImageCommand);
			this.removeCommand(ComposeScreen.removeImageCommand);
		}
	}

	/**
	 * The ticker lists the selected channels and notes an attached picture; with neither it is
	 * removed.
	 */
	public final void updateTicker(SmsMessage[] selected) {
		StringBuffer text = new StringBuffer();
		if (this.model != null && this.model.data != null) {
			text.append(LangStrings.getString(6100));
		}
		if (selected != null) {
			for (int i = 0; i < selected.length; ++i) {
				if (selected[i] == null) {
					continue;
				}
				if (text.length() > 0) {
					text.append(" - ");
				}
				text.append(selected[i].getLabel(false));
			}
		}
		if (text.length() == 0) {
			this.setTicker(null);
		} else {
			this.setTicker(new Ticker(text.toString()));
		}
	}

	private void startTitleCounter() {
		if (this.timer == null) {
			this.timer = new Timer();
			this.timer.schedule(new TimerTask() {
				public void run() {
					ComposeScreen2.this.updateTitle();
				}
			}, 0, 1000);
		}
	}

	/**
	 * Stops the counter in the title.
	 */
	public final void stopTitleCounter() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	private void updateTitle() {
		this.setTitle(this.baseTitle + " (" + this.size() + "/" + this.maxLength + ")");
	}
}
