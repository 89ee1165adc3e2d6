package unnamed;

import ralbezo.Ralbezo;

/**
 * A screen state holding a display name, a second copy of it, and its length limit.
 */
public final class NamedItem extends BaseView {
    public String name;
    public String savedName;
    public int maxLength;

    public NamedItem(Ralbezo midlet, String displayName, int maxLength) {
        super(midlet);
        this.name = displayName;
        this.savedName = displayName;
        this.maxLength = maxLength;
    }

    public final void detach() {
        // Nulls both names after the parent detach so the strings can be collected.
        super.detach();
        this.savedName = null;
        this.name = null;
    }
}
