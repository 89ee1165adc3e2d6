package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordFilter;

public final class ReportRecord extends RecordBase {
    public int itemId;
    public boolean pending = false;
    public SmsMessage item = null;
    public boolean hidden = false;
    private String filter;
    public boolean encrypted = false;
    public boolean replyMode = false;
    public int replyType = -1;
    public byte[] payload;
    private SmsEntry settings = null;

    public ReportRecord() {
    }

    public ReportRecord(int itemId, String subject, String body) {
        super(0L, subject, body);
        this.itemId = itemId;
        super.action = "";
        super.active = true;
    }

    public final String getTitle2() {
        return null;
    }

    public final String getUrl() {
        if (this.item == null) {
            this.item = TextUtil.getMessage(this.itemId);
        }

        if (SmsEntry.hasTwoDigits(this.item.type)) {
            super.host = Preferences.getInstance().getMobileHost();
        } else {
            super.host = Preferences.getInstance().getServerHost();
        }

        return super.getUrl();
    }

    private String buildBody() {
        if (this.item == null) {
            this.item = TextUtil.getMessage(this.itemId);
        }

        if (this.settings == null) {
            this.settings = TextUtil.getEntry(this.item.type);
        }

        StringBuffer xmlBuffer = AdContent.beginPayload(super.action);
        if (this.replyMode) {
            if (this.replyType == 1) {
                AdContent.appendField(xmlBuffer, "", Integer.toString(200));
            } else if (this.replyType == 2) {
                AdContent.appendField(xmlBuffer, "", Integer.toString(201));
            }
        } else {
            AdContent.appendField(xmlBuffer, "", Integer.toString(this.item.type));
        }

        AdContent.appendField(xmlBuffer, "", Preferences.getInstance().getUsername());
        AdContent.appendField(xmlBuffer, "", TextUtil.encode(Preferences.getInstance().getPassword(), ""));
        if (this.replyMode) {
            AdContent.appendField(xmlBuffer, "", TextUtil.withPrefix(super.name, Preferences.getInstance().getPrefix()));
        } else {
            AdContent.appendField(xmlBuffer, "", TextUtil.normalize(super.name));
        }

        if (this.replyMode && this.replyType == 2) {
            int deliveryId;
            SmsMessage delivery = Dispatcher.getDelivery(deliveryId = Dispatcher.findDeliveryIdByType(100));
            AdContent.appendField(xmlBuffer, "", delivery.recipient);
            AdContent.appendField(xmlBuffer, "", TextUtil.encode(delivery.sender, ""));
        }

        AdContent.appendField(xmlBuffer, "", super.description2);
        if (!TextUtil.isEmpty(this.item.recipient)) {
            AdContent.appendField(xmlBuffer, "", this.item.recipient);
        }

        if (!TextUtil.isEmpty(this.item.sender)) {
            AdContent.appendField(xmlBuffer, "", TextUtil.encode(this.item.sender, ""));
        }

        AdContent.appendField(xmlBuffer, "", Integer.toString(Preferences.getInstance().getVibrationCode()));

        try {
            AdContent.appendField(xmlBuffer, "", Integer.toString(TextUtil.getDeviceCode()));
        } catch (Exception e) {
        }

        if (!this.settings.enabled) {
            AdContent.appendField(xmlBuffer, "", this.item.reference);
        }

        String bodyValue;
        if (!TextUtil.isEmpty(bodyValue = this.item.body)) {
            AdContent.appendField(xmlBuffer, "", bodyValue);
        } else if (!TextUtil.isEmpty(this.filter)) {
            AdContent.appendField(xmlBuffer, "", this.filter);
        }

        AdContent.appendField(xmlBuffer, "", this.item.selected ? "" : "");
        AdContent.appendField(xmlBuffer, "", this.item.extra);
        AdContent.appendSystemInfo(xmlBuffer);
        AdContent.appendField(xmlBuffer, "", Long.toString(Preferences.getInstance().getTimestamp()));
        if (this.encrypted) {
            AdContent.appendField(xmlBuffer, "", "");
        } else {
            AdContent.appendField(xmlBuffer, "", "");
        }

        if (this.payload != null) {
            System.gc();
            AdContent.appendField(xmlBuffer, "", new String(Base64Codec.encode(this.payload)));
            this.payload = null;
            System.gc();
            AdContent.appendField(xmlBuffer, "", Integer.toString(TextUtil.getPayloadType()));
        }

        return xmlBuffer.toString();
    }

    public final String getTitle() {
        super.requestBody = this.buildBody();
        return super.getTitle();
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

    public final void setFilter(String value) {
        this.filter = TextUtil.normalize(value);
    }
}
