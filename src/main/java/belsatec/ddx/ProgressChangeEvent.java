/*
 * Carries an int id beside its source. The constructor accepts any int, not only the STARTED to
 * ENDED constants, and EventObject rejects a null source.
 */
package belsatec.ddx;

import java.util.EventObject;

public class ProgressChangeEvent extends EventObject {
	//Action Types
	public static final int STARTED = 0;
	public static final int RUNNING = 1;
	public static final int STILL_RUNNING = 2;
	public static final int ENDED = 10;
	
	private int m_Id;

	public ProgressChangeEvent(Object source, int id) {
		super (source);
		m_Id = id;
	}
	
	public int getId() {
		return m_Id;
	}
}
