/*
 * Listener contract with one callback signalling that a surface changed.
 */
package torrotor.surfacescan;

import java.util.EventListener;

public interface ShapeToolListener extends EventListener {
    void surfaceModified();
}
