package belsatec.adgroups;

import java.util.EventListener;

/**
 * Told by ADGroups when its directory (AD) group data changes; the event's id says what changed.
 */
public interface IADChangeListener extends EventListener {

	/**
	 * Called on each change to the group data; the event's id tells which part changed.
	 */
	void ADChangeActionPerformed(ADChangeEvent event);
}
