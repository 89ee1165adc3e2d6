package unnamed;

/**
 * The view side of a model: a form or list that a BaseView model fills. attach hands the model over
 * through setModel, buildItems builds the items, addCommands adds the commands and refresh clears and
 * rebuilds.
 */
public interface StateListener {
    public void setModel(BaseView model);

    public void buildItems();

    public void addCommands();

    public void refresh(int arg);
}
