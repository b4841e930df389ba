/*
 * Event carrying an action code, one of ADD_IMPLANT, DELETE_IMPLANT or ADD_ABUTMENT, plus an
 * on/off flag, for delivery to ActionStateChangeListener implementations.
 */
package belsatec.implant;

import java.util.EventObject;

@SuppressWarnings("serial")
public class ActionStateChangeEvent extends EventObject
{
	public static final int ADD_IMPLANT = 1;
	public static final int DELETE_IMPLANT = 2;
	public static final int ADD_ABUTMENT = 3;
	
	protected int m_Id;
	protected boolean m_On;
	protected boolean m_Mode;
	
	/**
	 * The id is stored as given; nothing limits it to the three codes.
	 */
	public ActionStateChangeEvent(Object source, int id, boolean on) {
		super(source);
		m_Id = id;
		m_On = on;
	}
	
	public int getID() {
		return m_Id;
	}

	public boolean on() {
		return m_On;
	}
	
	public boolean mode() {
		return m_Mode;
	}
}
