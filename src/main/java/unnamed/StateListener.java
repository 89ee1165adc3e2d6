package unnamed;

/**
 * The view side of a model: a form or list that a BaseView model fills. attach hands the model over
 * through onReply, onStop builds the items, onStart adds the commands and onProgress clears and
 * rebuilds.
 */
public interface StateListener {
    public void onReply(BaseView model);

    public void onStop();

    public void onStart();

    public void onProgress(int arg);
}
