package unnamed;

/** Base of the checked cipher errors. */
public class AppException4 extends Exception {

    public AppException4() {
    }

    public AppException4(String message) {
        super(message);
    }
}
