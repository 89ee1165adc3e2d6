/*
 * Handles a string action with a StateListener and exposes its owning BaseScreen.
 */
package unnamed;

public interface ActionHandler {
    public void handle(String action, StateListener refreshable);
    public BaseScreen getScreen();
}
