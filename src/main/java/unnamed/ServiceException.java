package unnamed;

// Protocol-level service exception carrying a numeric code and message.
public class ServiceException extends RuntimeException {
    private int code = -1;
    private String message;

    /** Minimal constructor (code defaults to -1). */
    public ServiceException() {
    }

    /** Create a service exception with a numeric fault code. */
    public ServiceException(int code) {
        this.code = code;
    }

    /** Create a service exception with a server-provided message. */
    public ServiceException(int unused, String message) {
        // The code argument is ignored; any exception built with a server message always carries
        // code 1.
        this.code = 1;
        this.message = message;
    }

    /** Copy constructor preserving code and message. */
    public ServiceException(ServiceException other) {
        this.code = other.code;
        // Copies the other's message through toString, so a subclass override of toString is what
        // gets kept.
        this.message = other.toString();
    }

    /** Create an exception with a message. */
    public ServiceException(String message) {
        super(message);
        this.message = message;
    }

    /** Returns a human-readable error summary. */
    public String toString() {
        return this.message;
    }

    /** Returns the service error code, if provided. */
    public final int getCode() {
        return this.code;
    }
}
