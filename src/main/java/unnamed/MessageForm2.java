package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/**
 * Detail of one message: a sent record (mode 1) or a received one (mode 4), whose link, web
 * addresses in the text and website item open through the item listener. It shows the current ad
 * image under requestId.
 */
public final class MessageForm2 extends Form implements StateListener, ImageCallback {
    private static int lastId = 0;
    public int requestId;
    private ChannelScreen model;
    private ItemCommandListener listener;
    private ImageItem adItem;

    public MessageForm2() {
        super("");
        this.requestId = ++MessageForm2.lastId;
    }

    public MessageForm2(ItemCommandListener listener) {
        this();
        this.listener = listener;
    }

    public final void setModel(BaseView state) {
        this.model = (ChannelScreen) state;
    }

    public final void buildItems() {
        if (this.model.getIndex() == 1) {
            ListRecord sent = (ListRecord) this.model.state;
            this.setTitle(this.model.description);
            this.appendLine(LangStrings.getString(7017), this.model.description);
            this.appendLine(LangStrings.getString(7019), this.model.label);
            this.appendLine(LangStrings.getString(7018), Utils.formatTime(sent.id));
            this.appendLine(null, Utils.isEmpty(sent.body) ? LangStrings.getString(7006) : sent.body);
            return;
        }
        MessageRecord received = (MessageRecord) this.model.state;
        String from = received.sender;
        if (Utils.isEmpty(from)) {
            from = Utils.isEmpty(received.fromName) ? received.name : received.fromName;
        }
        this.setTitle(from);
        this.appendLine(LangStrings.getString(7016), from);
        if (received.visible && !Utils.isEmpty(received.firstName)) {
            this.appendLine(null, received.firstName + " " + received.lastName);
        }
        this.appendLine(LangStrings.getString(7018), Utils.formatTime(received.id));
        if (received.photo != null && received.photo.length > 0) {
            try {
                Image photo = Image.createImage(received.photo, 0, received.photo.length);
                this.append(new ImageItem(null, photo, Item.LAYOUT_CENTER, ""));
            } catch (Exception e) {
            }
        }
        String text = Utils.isEmpty(received.body) ? LangStrings.getString(7006) : received.body;
        this.appendLine(null, text);
        this.appendAddresses(text);
        if (!Utils.isEmpty(received.link)) {
            this.appendLink(received.link, ListController.infoCmd);
        }
        if (received.starred) {
            this.appendLink(LangStrings.getString(7021), ListController.websiteCmd);
        }
    }

    public final void addCommands() {
        if (this.model.getIndex() == 1) {
            this.addCommand(ListController.forwardCmd);
            this.addCommand(ListController.replyCmd);
        } else {
            this.addCommand(ListController.replyCmd);
            this.addCommand(ListController.editCmd);
            this.addCommand(ListController.forwardCmd);
        }
        this.addCommand(ListController.removeCmd);
        this.addCommand(ListController.quitCmd);
        AdManager.register(this, this.requestId);
    }

    public final void refresh(int state) {
        this.deleteAll();
        this.adItem = null;
        this.removeCommand(ListController.forwardCmd);
        this.removeCommand(ListController.replyCmd);
        this.removeCommand(ListController.editCmd);
        this.removeCommand(ListController.removeCmd);
        this.removeCommand(ListController.quitCmd);
        this.buildItems();
        this.addCommands();
    }

    /**
     * A newer ad image takes the place of the one shown.
     */
    public final void onImageReady(ImageItem item) {
        for (int i = 0; i < this.size(); ++i) {
            if (this.get(i) == this.adItem) {
                this.set(i, item);
                this.adItem = item;
                return;
            }
        }
        this.append(new Spacer(Utils.getScreenWidth(), Utils.spacerHeight));
        this.append(item);
        this.adItem = item;
    }

    private void appendLine(String label, String text) {
        this.append(new StringItem(label, text));
    }

    private void appendLink(String text, Command command) {
        StringItem link = new StringItem(null, text, Item.HYPERLINK);
        link.setDefaultCommand(command);
        link.setItemCommandListener(this.listener);
        this.append(link);
    }

    /**
     * Every word of the text that starts with "http://" or "www." becomes a link; its command
     * carries the address as label, and ListController keeps these commands in extraCommands.
     */
    private void appendAddresses(String text) {
        Vector commands = new Vector();
        int start = 0;
        int length = text.length();
        while (start < length) {
            int end = text.indexOf(' ', start);
            if (end == -1) {
                end = length;
            }
            String word = text.substring(start, end).trim();
            if (word.startsWith("http://") || word.startsWith("www.")) {
                if (!word.startsWith("http://")) {
                    word = "http://" + word;
                }
                Command open = new Command(word, Command.ITEM, commands.size() + 1);
                commands.addElement(open);
                this.appendLink(word, open);
            }
            start = end + 1;
        }
        ListController.extraCommands = commands;
    }
}
