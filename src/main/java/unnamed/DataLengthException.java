package unnamed;

/** A cipher was given a buffer too short for a block. */
public class DataLengthException extends AppException3 {

    public DataLengthException() {
    }

    public DataLengthException(String message) {
        super(message);
    }
}
