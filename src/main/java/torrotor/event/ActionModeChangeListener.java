package torrotor.event;

import java.util.EventListener;

/**
 * Told when the user's action mode (drawing, measuring, showing views...) changes.
 */
public interface ActionModeChangeListener extends EventListener {
	/**
	 * Called once per event; the event's id tells the kind of change.
	 */
	void actionModeChangePerformed( ActionModeChangeEvent event );
}
