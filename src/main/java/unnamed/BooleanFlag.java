/*
 * Immutable on/off flag that can be passed wherever CipherParameters are expected.
 */
package unnamed;

public class BooleanFlag implements CipherParameters {
    
    private boolean enabled;

    public BooleanFlag(boolean flag) {
        this.enabled = flag;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

}
