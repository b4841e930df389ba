package belsatec.ddx;

import java.util.EventListener;

/**
 * Told when DDX data (accounts, applications, cases) changes; the event says what changed.
 */
public interface DDXChangeListener extends EventListener {

	/**
	 * Receives one event per call; the event, not the method, says what changed.
	 */
	void ddxChangeActionPerformed(DDXChangeEvent event);
}
