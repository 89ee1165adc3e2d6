/*
 * Shows a challenge form built from the attached SmsSendPage: an answer field, the image decoded
 * from its payload, a full-width spacer and a note chosen by isFlagged. setModel must run before
 * buildItems or refresh, since both read challenge. refresh removes the three commands and every
 * item, then adds the commands back and rebuilds the items.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form that shows a challenge image with an answer field. buildItems builds the content from the
 * attached SmsSendPage, so setModel must run first.
 */
public final class CaptchaForm extends Form implements StateListener {	
	public TextField answerField;
	private SmsSendPage challenge;

	public CaptchaForm() {
		super(LangStrings.getString(6064));
	}

	public final void buildItems() {
		// The field accepts one character more than challenge.maxLength.
		answerField = new TextField(LangStrings.getString(6011), null, challenge.maxLength + 1, TextField.NON_PREDICTIVE);
		append(answerField);
		Image image = null;
		try {
			// A payload that does not decode as an image is reported as ServiceException, not
			// IllegalArgumentException.
			image = Image.createImage(challenge.payload, 0, challenge.payload.length);
		} catch (IllegalArgumentException ex) {
			throw new ServiceException();
		}
		append(image);
		append(new Spacer(Utils.getScreenWidth(), Utils.spacerHeight));
		if (challenge.isFlagged) {
			append(new StringItem(LangStrings.getString(6107), null));
		} else {
			append(new StringItem(null, LangStrings.getString(9007)));
		}
	}

	public final void addCommands() {
		addCommand(SendScreen.primaryCommand);
		addCommand(SendScreen.cancelCommand);
		addCommand(SendScreen.newImageCommand);
	}

	public final void setModel(final BaseView state) {
		this.challenge = (SmsSendPage) state;
	}

	public final void refresh(final int msgState) {
		removeCommand(SendScreen.primaryCommand);
		removeCommand(SendScreen.cancelCommand);
		removeCommand(SendScreen.newImageCommand);
		deleteAll();
		addCommands();
		buildItems();
	}
}
