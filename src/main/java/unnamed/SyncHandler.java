package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import ralbezo.Ralbezo;

/**
 * Polls the service for new messages and for queued requests that wait for the user's answer.
 * The reply holds the messages as records of group "m" (the keys MessageRecord.parse reads) and
 * the requests as records of group "q" ("u" user, "p" secret); "y" is the time of this check and
 * "i" the id the server gives this client. Index 2 polls in the background, index 0 shows the
 * progress dialog, index 1 the status form, and index 3 only prompts with retryCount.
 * The handler hears 0 when nothing is new, 1 when requests (or, in the foreground, messages) wait,
 * 5 for new messages found in the background and 3 for a failed check; 2 and 4 tell how the
 * answers that DownloadAlertScreen sends back through this listener went.
 */
public final class SyncHandler extends BaseView implements StatusListener {
    public static int queuedCount = 0;
    public int retryCount;
    public boolean alertPending = false;
    public boolean waiting = false;
    public int serverId;
    public String errorText;
    private Vector queue;
    private boolean polling = false;

    public SyncHandler(Ralbezo app) {
        super(app);
    }

    public final Vector getQueue() {
        return this.queue;
    }

    public final void clearQueue() {
        this.queue = null;
    }

    /**
     * Sends the check with the times of the last sent message, the last check and the newest
     * message received.
     */
    public final void start(boolean keepAlive) {
        this.polling = true;
        if (this.index == 0) {
            this.platform.showDialog(LangStrings.getString(7007), LangStrings.getString(7009), false, this.handler.parent, null, true);
        }
        Ralbezo.getSessionManager().start(RequestFactory.newRegistrationRequest(), this, keepAlive, false, false);
    }

    public final void showResult(ResponseParser reply, String action) {
        try {
            if (this.polling) {
                this.polling = false;
                this.readUpdate(reply);
            } else if (reply.getStatus() == 20) {
                // the answers were taken; an accepted request no longer waits
                this.waiting = false;
                this.handler.onResult(this, 2);
            } else {
                this.errorText = reply.messageFor(null);
                this.handler.onResult(this, 4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores each message in the received store and queues each request; a record that cannot be
     * read is skipped.
     */
    private void readUpdate(ResponseParser reply) throws Exception {
        if (reply.getStatus() != 20) {
            this.errorText = reply.messageFor(null);
            this.handler.onResult(this, 3);
            return;
        }
        Hashtable params = reply.getParams();
        Hashtable groups = reply.getGroups();
        int received = 0;
        long newest = 0L;
        SettingsStore[] records;
        ParamList messages = (ParamList) groups.get("m");
        if (messages != null && (records = messages.getParams()) != null) {
            for (int i = 0; i < records.length; ++i) {
                try {
                    MessageRecord message = MessageRecord.parse(records[i], 0L, i);
                    Dispatcher.saveRecord(message);
                    ++received;
                    newest = Math.max(newest, Long.parseLong(records[i].getEntry("t")));
                } catch (Exception e) {
                }
            }
        }
        ParamList requests = (ParamList) groups.get("q");
        if (requests != null && (records = requests.getParams()) != null) {
            this.queue = new Vector();
            for (int i = 0; i < records.length; ++i) {
                SessionRecord request = new SessionRecord();
                request.timestamp = System.currentTimeMillis();
                request.user = Utils.orDefault(records[i].getEntry("u"), "");
                request.password = Utils.orDefault(records[i].getEntry("p"), "");
                this.queue.addElement(request);
            }
        }
        try {
            String value = (String) params.get("y");
            if (value != null) {
                Settings.getInstance().setLastCheckTime(Long.parseLong(value));
            }
            if (newest > 0L) {
                Settings.getInstance().setLastUpdate(newest);
            }
            if ((value = (String) params.get("i")) != null) {
                this.serverId = Integer.parseInt(value);
            }
        } catch (Exception e) {
        }
        if (received > 0) {
            SyncHandler.queuedCount += received;
            this.alertPending = true;
        }
        if (this.queue != null && this.queue.size() > 0) {
            this.handler.onResult(this, 1);
        } else if (received > 0) {
            this.handler.onResult(this, this.index == 2 ? 5 : 1);
        } else {
            this.handler.onResult(this, 0);
        }
    }

    public final void showText(String text) {
        if (this.index == 0) {
            this.platform.updateDialogText(text);
        }
    }

    public final int getCount() {
        return this.version;
    }

    public final void setCount(int count) {
        this.version = count;
    }
}
