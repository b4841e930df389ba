package torrotor.event;

import java.util.EventListener;

/**
 * Told when the 3D sub-module is switched or turned on/off.
 */
public interface ModuleChangeListener extends EventListener {
	/**
	 * Called once per event; the event's id tells the kind of change.
	 */
	void moduleChangePerformed( ModuleChangeEvent event );

	/**
	 * Key of the user interface part this listener belongs to.
	 */
	String getUIKey();
}
