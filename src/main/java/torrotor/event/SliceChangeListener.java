package torrotor.event;

import java.util.EventListener;

/**
 * Told when a slice position, orientation or thickness changes in a slice view.
 */
public interface SliceChangeListener extends EventListener {
	/**
	 * Called once per event; the event's id tells the kind of change.
	 */
	void sliceChangePerformed( SliceChangeEvent event );
}
