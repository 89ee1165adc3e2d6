package unnamed;

/** The record store could not be opened, read or written. */
public class AppException2 extends RuntimeException {

    public AppException2() {
    }

    public AppException2(String message) {
        super(message);
    }
}
