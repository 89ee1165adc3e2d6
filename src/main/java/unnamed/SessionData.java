package unnamed;

/**
 * What the phone tells about the current session: the SIM number and the credit line; either may
 * be null when unknown.
 */
public final class SessionData {
    private String number;
    private String value;

    public SessionData(String number, String value) {
        this.number = number;
        this.value = value;
    }

    public final String getNumber() {
        return this.number;
    }

    public final String getValue() {
        return this.value;
    }
}
