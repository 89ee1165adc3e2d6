package unnamed;

/** An object could not be written to or read from its stored form. */
public class AppException extends RuntimeException {

    public AppException() {
    }

    public AppException(String message) {
        super(message);
    }
}
