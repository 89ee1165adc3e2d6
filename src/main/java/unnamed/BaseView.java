/*
 * Base for the models that forms attach to: each instance keeps its platform, handler, an index
 * that stays -1 until setIndex, and a listener, while static fields hold state shared by all
 * models. The first instance constructed creates the shared ThreadPool, whose runner gets that
 * instance's platform; later instances reuse it. attach hands the model to its listener and detach
 * drops the references. A static active flag starts true at class load and is switched by pause
 * and resume.
 */
package unnamed;

import ralbezo.Ralbezo;

public abstract class BaseView  {
    public static String lastError;
    protected Ralbezo platform;
    protected BaseScreen handler;
    protected int index;
    protected StateListener listener;
    protected int version;
    public static ThreadPool scheduler;
    public static MultiRecord store;
    private static boolean active;
    public static boolean ready;
    static {
        BaseView.active = true;
    }
    
    public BaseView(Ralbezo instance) {
        this.index = -1;
        this.platform = instance;
        if (BaseView.scheduler == null) {
            final ErrorAwareRunner executor = new ErrorAwareRunner(this.platform);
            BaseView.scheduler = new ThreadPool(executor, 20);
        }
    }
    
    public static void enable() {
        // Settings is obtained before ready turns true.
        Settings.getInstance();
        BaseView.ready = true;
    }
    
    public void setHandler(final BaseScreen handler) {
        this.handler = handler;
    }
    
    public final int getIndex() {
        return this.index;
    }
    
    public void setIndex(final int newIndex) {
        this.index = newIndex;
    }
    
    /**
     * The listener gets this view through setModel right away, so it can use the model before any
     * later call.
     */
    public final void attach(final StateListener newListener) {
        this.listener = newListener;
        this.listener.setModel(this);
    }
    
    public void detach() {
        this.listener = null;
        this.platform = null;
        this.handler = null;
    }
    
    public static void resume() {
        BaseView.active = true;
    }
    
    public static void pause() {
        BaseView.active = false;
    }
    
    public static boolean isActive() {
        return BaseView.active;
    }
}
