/*
 * A ServiceException subtype that may carry a message and adds no fields.
 */
package unnamed;

public final class TransferFailure extends ServiceException {
  public TransferFailure() {
  }

  public TransferFailure(String message) {
    super(message);
  }
}
