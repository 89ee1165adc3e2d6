/*
 * Subclass of AppException4 offering only pass-through no-argument and message constructors.
 */
package unnamed;

public final class SimpleError extends AppException4 {

	public SimpleError() {
		super();
	}

	public SimpleError(String message) {
		super(message);
	}

}
