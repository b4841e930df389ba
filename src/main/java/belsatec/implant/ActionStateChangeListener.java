/*
 * Callback through which an ActionStateChangeEvent is delivered to an interested object.
 */
package belsatec.implant;

import java.util.EventListener;

public interface ActionStateChangeListener extends EventListener {
	void actionModeChangePerformed( ActionStateChangeEvent e );
}
