package unnamed;

/** Bytes received do not form a valid packet. */
public class FormatException extends Exception {

    public FormatException() {
    }

    public FormatException(String message) {
        super(message);
    }
}
