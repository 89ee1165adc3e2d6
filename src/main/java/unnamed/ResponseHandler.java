/*
 * Fetches the profile from the server, then either reports the refreshed data to a
 * CallbackListener or follows up with a save request. start marks the handler busy, so the profile
 * reply only triggers refresh. request clears that mark and stores an op code, so the same reply
 * leads to a saveProfile request carrying that code. Both send through a new SessionSender with
 * this object as the status listener, so replies come back through showResult.
 */
package unnamed;

import java.util.Hashtable;

import ralbezo.Ralbezo;

public final class ResponseHandler implements StatusListener {
    private static final byte STATE_IDLE = 0;
    private static final byte STATE_BUSY = 1;
    private byte state = STATE_IDLE;
    private CallbackListener listener;
    private byte pendingOp = -1;
    private int counter = -1;

    public ResponseHandler() {
    }

    public ResponseHandler(CallbackListener listener) {
        this.listener = listener;
    }

    public final void start() {
        this.state = STATE_BUSY;
        Request request = RequestFactory.profile();
        new SessionSender(Ralbezo.getInstance()).start(request, this, false, false, false);
    }

    public final void request(byte op) {
        this.state = STATE_IDLE;
        this.pendingOp = op;
        Request request = RequestFactory.profile();
        new SessionSender(Ralbezo.getInstance()).start(request, this, false, false, false);
    }

    /**
     * Only replies tagged "t" and "u" are acted on; a "u" reply just calls onFinished when a
     * listener is set.
     */
    public final void showResult(ResponseParser parser, String op) {
        int status = parser.getStatus();
        if (op.equals("t")) {
            switch (status) {
                // Status 20 is the only one parsed; any other status shows the parser's message to
                // the listener.
                case 20: {
                    QueryRequest[] entries = null;
                    try {
                        Hashtable params = parser.getParams();
                        Hashtable groups = parser.getGroups();
                        ParamList listNode = (ParamList)groups.get("p");
                        if (listNode != null) {
                            SettingsStore[] list = listNode.getParams();
                            if (list != null) {
                                // Each entry of group "p" becomes a QueryRequest, and the decoded
                                // n values are joined with commas, so numbers 111 and 222 are
                                // saved to Settings as "111,222".
                                entries = new QueryRequest[list.length];
                                // A missing or non-numeric n throws here and lands in the catch
                                // below, which shows the parser's message instead.
                                int group = Integer.parseInt((String)params.get("n"));
                                StringBuffer sb = new StringBuffer();
                                for (int i = 0; i < entries.length; ++i) {
                                    if (i != 0) {
                                        sb.append(",");
                                    }
                                    String number = Utils.urlDecode(list[i].getEntry("n"));
                                    sb.append(number);
                                    boolean enabled = list[i].getEntry("s").equals("1");
                                    String flag = list[i].getEntry("a");
                                    boolean auto = false;
                                    // The a flag counts only when n is 0; anything other than "0"
                                    // marks the entry as automatic.
                                    if (flag != null && group == 0) {
                                        auto = !flag.equals("0");
                                    }
                                    entries[i] = new QueryRequest(number, group == 0, auto, enabled);
                                }
                                Settings.getInstance().setRecipients(sb.toString());
                            }
                        }
                        if (this.state == STATE_BUSY) {
                            if (this.listener != null) {
                                this.listener.refresh();
                            }
                        } else {
                            // If group "p" or its list is absent, entries stays null and is passed
                            // on as null.
                            Request request = RequestFactory.saveProfile(null, null, entries, this.pendingOp);
                            new SessionSender(Ralbezo.getInstance()).start(request, this, false, false, false);
                        }
                    }
                    catch (Throwable throwable) {
                        if (this.listener != null) {
                            this.listener.showMessage(parser.messageFor(null));
                        }
                    }
                    break;
                }
                default: {
                    if (this.listener == null) break;
                    this.listener.showMessage(parser.messageFor(null));
                    break;
                }
            }
        } else if (op.equals("u") && this.listener != null) {
            this.listener.onFinished();
        }
    }

    public final void showText(String text) {
    }

    public final int getCount() {
        return this.counter;
    }

    public final void setCount(int count) {
        this.counter = count;
    }
}
