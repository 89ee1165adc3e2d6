package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import ralbezo.Ralbezo;

public final class ImageScreen extends BaseView implements ByteCallback, StatusListener {
    private SmsMessage[] cachedItems;
    public SmsMessage[] messages;

    public String title;

    public String savedTitle;
    public Vector ids;
    public Vector attachments;
    /**
     * Helper created by reflection when the media API is available.
     */
    public DisplayHost loader;
    /**
     * The raw image bytes.
     */
    public byte[] imageData = null;
    /**
     * The image decoded from {@link #imageData}.
     */
    public Image image;

    public ImageScreen(Ralbezo app) {
        super(app);
    }

    public final void createLoader() throws ClassNotFoundException {
        if (Ralbezo.hasMediaApi && loader == null) {
            Class loaderClass = Class.forName("unnamed.DisplayHost");
            try {
                loader = (DisplayHost) loaderClass.newInstance();
                loader.setTarget(this);
            } catch (Throwable t) {
                this.platform.showAlertFor(LangStrings.getString(26), LangStrings.getString(305), AlertType.ERROR, this.handler);
                return;
            }
        }
    }

    public final void releaseLoader() {
        if (Ralbezo.hasMediaApi) {
            try {
                createLoader();
                if (loader != null) {
                    loader.closeCamera();
                    loader = null; // forget the loader
                }
            } catch (Exception ce) {
                return; // safe to ignore
            }
        }
    }

    public final SmsMessage[] getItems() {
        if (this.cachedItems == null) {
            int[] idArray;
            if ((idArray = this.platform.filterItemIds(2, false)) == null) {
                return new SmsMessage[0];
            }

            final int count = idArray.length;
            final Vector rawItems = new Vector();
            for (int i = 0; i < count; i++) {
                SmsMessage item;
                if (Dispatcher.getService((item = Dispatcher.getDelivery(idArray[i])).type).locked || item.isInvalid()) {
                    rawItems.addElement(item);
                }
            }

            final int size = rawItems.size();
            this.cachedItems = new SmsMessage[size];
            for (int i = 0; i < size; i++) {
                this.cachedItems[i] = (SmsMessage) rawItems.elementAt(i);
            }
        }
        return this.cachedItems;
    }

    public final void onBytes(byte[] imageData) {
        if (Ralbezo.hasMediaApi) {
            try {
                this.platform.showConfirm(LangStrings.getString(227), LangStrings.getString(6099), this.handler, this.handler, true);
                this.releaseLoader();
                this.imageData = imageData;
                System.gc();
                if (this.imageData != null) {
                    this.image = Image.createImage(this.imageData, 0, this.imageData.length);
                    new ResizeThread(this).start();
                }

                System.gc();
            } catch (Exception e) {
                System.gc();
                ((SelectionScreen) this.handler).getParentScreen().onResume();
                this.platform.showAlertFor(LangStrings.getString(26), e.getClass().getName() + " imageByte.length: " + imageData.length, AlertType.ERROR, ((SelectionScreen) this.handler).getParentScreen());
            }
        }
    }

    public final void showResult(final ResponseParser response, final String action) {
        if (action.equals("")) {
            if (response.getStatus() == 20) {
                Dispatcher.clearLastSentText();
                this.platform.returnToMain();
                this.platform.showAlertFor(LangStrings.getString(22), LangStrings.getString(11006), AlertType.INFO, this.platform.getMainScreen());
                return;
            }

            final Hashtable dataTable;
            Object rawData = null;
            Vector labels = null;
            Vector identifiers = null;
            if ((dataTable = response.getGroups()) != null && (rawData = dataTable.get("")) != null) {
                final ParamList dataList = (ParamList) rawData;
                final SettingsStore[] items;
                if ((items = dataList.getParams()) != null) {
                    final int count = items.length;
                    for (int i = 0; i < count; i++) {
                        final SettingsStore item = items[i];
                        final int status = Integer.parseInt(item.getEntry(""));
                        final int type = Integer.parseInt(item.getEntry(""));
                        String statusText = "";
                        if (count == 1 && status == 37) {
                            statusText = LangStrings.getString(11009);
                        } else if (count == 1 && status == 14) {
                            statusText = LangStrings.getString(11011);
                        } else if (count == 1 && status == 71) {
                            statusText = LangStrings.getString(11010);
                        } else if (count == 1 && status == 153) {
                            statusText = LangStrings.getString(4052);
                        } else if (status != 20) {
                            statusText = "";
                        }
                        final String[] row = new String[]{(new StringBuffer()).append("").append(type).toString(), statusText};
                        if (labels == null) {
                            labels = new Vector();
                        }
                        labels.addElement(row);
                        if (status != 20) {
                            if (identifiers == null) {
                                identifiers = new Vector();
                            }
                            identifiers.addElement(new Integer(type));
                            if (status == 37) {
                                try {
                                    final SmsMessage msg = Dispatcher.getDelivery(Dispatcher.findDeliveryIdByType(type));
                                    msg.recipient = "";
                                    msg.sender = "";
                                    if (msg.deliveryStatus == 2) {
                                        msg.deliveryStatus = 1;
                                    }

                                    Dispatcher.updateDelivery(msg, true);
                                } catch (ServiceException e) {
                                }
                            }
                        }
                    }

                    try {
                        this.ids = identifiers;
                        this.attachments = labels;
                        this.savedTitle = this.title;
                        this.handler.onResult(this, 0);
                    } catch (ServiceException e) {
                        try {
                            this.handler.onResult(this, 1);
                        } catch (ServiceException e2) {
                            this.platform.showSimpleAlert(LangStrings.getString(26), e2.toString(), AlertType.ERROR);
                        }
                    }
                }
            }
        }

    }

    public final void showText(String text) {
    }

    public final void showPreview() {
        this.handler.onResult(this, 3);
    }

    public final void detach() {
        this.loader = null;
        this.imageData = null;
        this.image = null;
    }

    public final int getCount() {
        return this.version;
    }

    public final void setCount(int version) {
        this.version = version;
    }
}
