package unnamed;

import ralbezo.Ralbezo;

/**
 * A screen state holding a display name, a second copy of it, and an index.
 */
public final class NamedItem extends BaseView {
    public String name;
    public String savedName;
    public int index4;

    public NamedItem(Ralbezo midlet, String displayName, int index4) {
        super(midlet);
        this.name = displayName;
        this.savedName = displayName;
        this.index4 = index4;
    }

    public final void detach() {
        // Nulls both names after the parent detach so the strings can be collected.
        super.detach();
        this.savedName = null;
        this.name = null;
    }
}
