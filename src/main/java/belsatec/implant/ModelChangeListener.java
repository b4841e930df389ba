package belsatec.implant;

import java.util.EventListener;

/**
 * Told when an implant model, its focus or the implant library changes.
 */
public interface ModelChangeListener extends EventListener {
	/**
	 * This is called once per event; getID() gives the kind of change.
	 */
	void modelChangePerformed( ModelChangeEvent event );
}
