/*
 * Callback receiving an array of ids with the StateListener screen involved.
 */
package unnamed;

public interface SelectionListener {
   void handleResult(int[] ids, StateListener screen);
}
