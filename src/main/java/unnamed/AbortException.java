package unnamed;

/** A record that is looked for in the record store is not there. */
public class AbortException extends RuntimeException {

    public AbortException() {
    }

    public AbortException(String message) {
        super(message);
    }
}
