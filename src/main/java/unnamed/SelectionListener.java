package unnamed;

public interface SelectionListener {
   void handleResult(int[] ids, Refreshable screen);
}
