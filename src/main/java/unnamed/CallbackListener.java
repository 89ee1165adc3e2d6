/*
 * Callback contract with three hooks: refresh, showMessage and onFinished.
 */
package unnamed;

public interface CallbackListener {
   void refresh();

   void showMessage(String message);

   void onFinished();
}
