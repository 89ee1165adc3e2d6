package unnamed;

/**
 * Receives the outcome of a network request: progress texts while it runs, then the parsed reply
 * with the action of the request. The counter pairs a reply with the request that is current.
 */
public interface StatusListener {
    void showResult(ResponseParser response, String action);

    void showText(String progressText);

    int getCount();

    void setCount(int requestCounter);
}
