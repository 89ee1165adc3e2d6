/*
 * Unchecked exception that can be created with or without a message.
 */
package unnamed;

public class AppException3
    extends RuntimeException {
    
    public AppException3() {
        super();
    }

    public AppException3(String msg) {
        super(msg);
    }

}
