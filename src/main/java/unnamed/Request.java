package unnamed;

import java.util.Hashtable;

/**
 * One request to the service: the action it answers to, the query body and the host it goes to.
 * SessionSender posts getRequestBody() to getHost(), waits at most timeoutMs, and may retry while
 * retryable is set. Records that travel as request entries extend it and give their fields in
 * toHashtable().
 */
public class Request {
    public String action;
    public String host;
    public String requestBody;
    public boolean retryable = false;
    public long timeoutMs = 75000L;

    public Request() {
    }

    public Request(String action, String requestBody, String host) {
        this.action = action;
        this.requestBody = requestBody;
        this.host = host;
    }

    public String getRequestBody() {
        return this.requestBody;
    }

    public String getHost() {
        return this.host;
    }

    /**
     * The fields of an entry, for RequestFactory.appendEntries; a plain request has none.
     */
    public Hashtable toHashtable() {
        return null;
    }
}
