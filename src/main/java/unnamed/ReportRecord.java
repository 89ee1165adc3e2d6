package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordFilter;

public final class ReportRecord extends RecordBase {
    public int itemId;
    public boolean pending = false;
    public SmsMessage item = null;
    public boolean hidden = false;
    private String labelText;
    public boolean encrypted = false;
    public boolean replyMode = false;
    public int replyType = -1;
    public byte[] payload;
    public String sender;
    private SmsEntry settings = null;

    public ReportRecord() {
    }

    public ReportRecord(int itemId, String subject, String body) {
        super(0L, subject, body);
        this.itemId = itemId;
        super.action = "";
        super.retryable = true;
    }

    public final String getStoreName() {
        return null;
    }

    public final String getHost() {
        if (this.item == null) {
            this.item = Dispatcher.getDelivery(this.itemId);
        }

        if (SmsEntry.hasTwoDigits(this.item.type)) {
            super.host = Settings.getInstance().getMobileHost();
        } else {
            super.host = Settings.getInstance().getServerHost();
        }

        return super.getHost();
    }

    private String buildBody() {
        if (this.item == null) {
            this.item = Dispatcher.getDelivery(this.itemId);
        }

        if (this.settings == null) {
            this.settings = Dispatcher.getService(this.item.type);
        }

        StringBuffer xmlBuffer = RequestFactory.beginPayload(super.action);
        if (this.replyMode) {
            if (this.replyType == 1) {
                RequestFactory.appendField(xmlBuffer, "", Integer.toString(200));
            } else if (this.replyType == 2) {
                RequestFactory.appendField(xmlBuffer, "", Integer.toString(201));
            }
        } else {
            RequestFactory.appendField(xmlBuffer, "", Integer.toString(this.item.type));
        }

        RequestFactory.appendField(xmlBuffer, "", Settings.getInstance().getUsername());
        RequestFactory.appendField(xmlBuffer, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        if (this.replyMode) {
            RequestFactory.appendField(xmlBuffer, "", Utils.applyPrefix(super.name, Settings.getInstance().getPrefix()));
        } else {
            RequestFactory.appendField(xmlBuffer, "", Utils.normalize(super.name));
        }

        if (this.replyMode && this.replyType == 2) {
            SmsMessage delivery = Dispatcher.getDelivery(Dispatcher.findDeliveryIdByType(100));
            RequestFactory.appendField(xmlBuffer, "", delivery.recipient);
            RequestFactory.appendField(xmlBuffer, "", Utils.orDefault(delivery.sender, ""));
        }

        RequestFactory.appendField(xmlBuffer, "", super.body);
        if (!Utils.isEmpty(this.item.recipient)) {
            RequestFactory.appendField(xmlBuffer, "", this.item.recipient);
        }

        if (!Utils.isEmpty(this.item.sender)) {
            RequestFactory.appendField(xmlBuffer, "", Utils.orDefault(this.item.sender, ""));
        }

        RequestFactory.appendField(xmlBuffer, "", Integer.toString(Settings.getInstance().getVibrationCode()));

        try {
            RequestFactory.appendField(xmlBuffer, "", Integer.toString(Utils.getDeviceCode()));
        } catch (Exception e) {
        }

        if (!this.settings.enabled) {
            RequestFactory.appendField(xmlBuffer, "", this.item.reference);
        }

        if (!Utils.isEmpty(this.item.body)) {
            RequestFactory.appendField(xmlBuffer, "", this.item.body);
        } else if (!Utils.isEmpty(this.labelText)) {
            RequestFactory.appendField(xmlBuffer, "", this.labelText);
        }

        RequestFactory.appendField(xmlBuffer, "", this.item.selected ? "" : "");
        RequestFactory.appendField(xmlBuffer, "", this.item.extra);
        RequestFactory.appendSystemInfo(xmlBuffer);
        RequestFactory.appendField(xmlBuffer, "", Long.toString(Settings.getInstance().getLastRequest()));
        if (this.encrypted) {
            RequestFactory.appendField(xmlBuffer, "", "");
        } else {
            RequestFactory.appendField(xmlBuffer, "", "");
        }

        if (this.payload != null) {
            System.gc();
            RequestFactory.appendField(xmlBuffer, "", new String(Base64Codec.encode(this.payload)));
            this.payload = null;
            System.gc();
            RequestFactory.appendField(xmlBuffer, "", Integer.toString(Utils.getPayloadType()));
        }

        return xmlBuffer.toString();
    }

    public final String getRequestBody() {
        super.requestBody = this.buildBody();
        return super.getRequestBody();
    }

    public final RecordFilter getFilter() {
        return null;
    }

    public final String getLabel(int index) {
        return "";
    }

    public final Image getIcon() {
        return null;
    }

    public final RecordBase newInstance() {
        return null;
    }

    public final StateHolder copy() {
        return new ReportRecord();
    }

    public final void setLabelText(String value) {
        this.labelText = Utils.normalize(value);
    }
}
