/*
 * Receives either a text result with an error string or a single SmsListener item.
 */
package unnamed;

public interface ResultCallback {
	
	public void onTextResult(final String text, final String error);
	
	public void onItem(final SmsListener item);
}
