/*
 * Callback that receives a Vector once it is ready.
 */
package unnamed;

import java.util.Vector;

public interface VectorConsumer {
    void onVectorReady(Vector vector);
}
