/*
 * Abstract base that keeps a list of ModelChangeListeners and lets subclasses notify them
 * synchronously through the fireModelChangeEvent overloads. Each overload wraps this model, an
 * event type and an optional module key and flags in a ModelChangeEvent3D. getNewId is a static
 * helper that makes numeric IDs from the system timer.
 */
package torrotor.panoramic;

import javax.swing.event.EventListenerList;

import belsatec.implant.ModelChangeListener;

import torrotor.event.ModelChangeEvent3D;

public abstract class OverlayPlanModel {
	private EventListenerList m_EventListeners = new EventListenerList();

	

	public void addModelChangeListener(ModelChangeListener mcl) {
		// The listener list alternates class entries and listeners; any entry equal to mcl means
		// it is already registered, so it isn't added twice.
		for (Object o : m_EventListeners.getListenerList()) {
			if (o.equals(mcl)) {
				return;
			}
		}
		m_EventListeners.add(ModelChangeListener.class, mcl);
	}

	public void removeModelChangeListener(ModelChangeListener mcl) {
		m_EventListeners.remove(ModelChangeListener.class, mcl);
	}

	protected void fireModelChangeEvent(int type) {
		ModelChangeEvent3D changeEvent = new ModelChangeEvent3D(this, type);

		Object[] listeners = m_EventListeners.getListenerList();
		// Walks the class/listener pairs from the end, so the most recently added listener is
		// notified first.
		for (int i = (listeners.length - 2); i >= 0; i -= 2) {
			if (listeners[i] == ModelChangeListener.class) {
				((ModelChangeListener) listeners[i + 1]).modelChangePerformed(changeEvent);
			}
		}
	}

	protected void fireModelChangeEvent(int type, String moduleKey) {
		ModelChangeEvent3D changeEvent = new ModelChangeEvent3D(this, type, moduleKey);

		Object[] listeners = m_EventListeners.getListenerList();
		for (int i = (listeners.length - 2); i >= 0; i -= 2) {
			if (listeners[i] == ModelChangeListener.class) {
				((ModelChangeListener) listeners[i + 1]).modelChangePerformed(changeEvent);
			}
		}
	}

	protected void fireModelChangeEvent(int type, boolean changeOn) {
		ModelChangeEvent3D changeEvent = new ModelChangeEvent3D(this, type, changeOn);

		Object[] listeners = m_EventListeners.getListenerList();
		for (int i = (listeners.length - 2); i >= 0; i -= 2) {
			if (listeners[i] == ModelChangeListener.class) {
				((ModelChangeListener) listeners[i + 1]).modelChangePerformed(changeEvent);
			}
		}
	}

	protected void fireModelChangeEvent(int type, String moduleKey, boolean changeOn) {
		ModelChangeEvent3D changeEvent = new ModelChangeEvent3D(this, type, moduleKey, changeOn);

		Object[] listeners = m_EventListeners.getListenerList();
		// This overload and the next walk the list from the start, so listeners are notified in
		// registration order.
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == ModelChangeListener.class) {
				((ModelChangeListener) listeners[i + 1]).modelChangePerformed(changeEvent);
			}
		}
	}

	protected void fireModelChangeEvent(int type, boolean value, boolean changeOn) {
		ModelChangeEvent3D changeEvent = new ModelChangeEvent3D(this, type, value, changeOn);

		Object[] listeners = m_EventListeners.getListenerList();
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == ModelChangeListener.class) {
				((ModelChangeListener) listeners[i + 1]).modelChangePerformed(changeEvent);
			}
		}
	}
	
	
	public static int getNewId() {
		// Keeps the low 32 bits of the nanosecond timer and flips a negative result to positive.
		int id = (int) System.nanoTime();
		if (id < 0) {
			id *= -1;
		}
		return id;
	}

}
