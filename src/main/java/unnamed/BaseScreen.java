/*
 * Base class for screens that share the app, a parent screen, a callback view and a StateListener
 * view. resume and buildView rebuild the view's items before adding its commands. resume and
 * reload then call the subclass's onResume.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

import ralbezo.Ralbezo;

public abstract class BaseScreen {
  protected Ralbezo app;
  protected BaseScreen parent;
  protected BaseView callback;
  protected int index;
  /**
   * This field is not assigned in this class, so it must be set before resume, buildView or
   * reload, which all dereference it.
   */
  protected StateListener view;

  public BaseScreen(Ralbezo app, BaseView callback) {
    this.app = app;
    this.callback = callback;
  }

  public abstract void onResume();

  protected final void buildItems() {
    this.view.buildItems();
  }

  public final void resume() {
    this.buildView();
    this.onResume();
  }

  public final void buildView() {
    this.buildItems();
    this.view.addCommands();
  }

  public void reload() {
    this.view.refresh(-1);
    this.onResume();
  }

  /** A screen opened from this one was left with Back; a screen that must refresh first says so. */
  public void onBack() {
    this.onResume();
  }

  public abstract void refreshAt(int id, boolean refresh);

  public abstract void onResult(BaseView state, int result);

  public final void setParent(BaseScreen parent) {
    this.parent = parent;
  }

  public abstract Displayable getDisplayable();

  public void destroy() {
    this.app = null;
    this.parent = null;
    this.view = null;
    this.callback.detach();
    this.callback = null;
  }

  /**
   * Recurses up to the root of the parent chain, and this base version does nothing at any level
   * except forward to the parent.
   */
  public void closeChain() {
    if (this.parent != null) {
      this.parent.closeChain();
    }

  }
}
