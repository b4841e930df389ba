package torrotor.event;

import java.util.EventListener;

/**
 * Told when the opened volume, its views or its rendering parameters change.
 */
public interface ImageChangeListener extends EventListener {
	/**
	 * Called once per event; the event's id tells the kind of change.
	 */
	void imageChangePerformed( ImageChangeEvent event );
}
