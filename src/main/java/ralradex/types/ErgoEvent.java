/*
 * Carries one event as public fields set by the constructor: its type and value, a timestamp, unit
 * and instrument names, and provider and patient numbers.
 */
package ralradex.types;

import java.io.Serializable;

public class ErgoEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	//=====================================================================
	//                             event types
	//=====================================================================
	private static final int CONNECTION_LOST = 13;
    //=====================================================================
	//                             members
	//=====================================================================
	public int m_Provider;
	/**
	 * The fields are public and mutable, so they may no longer hold what the constructor received.
	 */
	public int m_Patient; 
	public long m_DateTime;
	public int  m_EventType;
	public int  m_EventValue;
	public String m_UnitName;
	public String m_InstrumentName;
	
	//=====================================================================
	//                     *** methods ***
	//=====================================================================
	//-------------------------------------------------------------------------
	//  ctor
	//-------------------------------------------------------------------------
	public ErgoEvent(int eventype,int eventvalue,long timestamp,String unitname,String instrname,int provider,int patient)
	{
		// The argument order differs from the field order, and several arguments are ints, so ints
		// swapped at a call site compile without error.
		m_EventType   = eventype;
		m_EventValue  = eventvalue;
		m_UnitName   = unitname;
		m_InstrumentName = instrname;
		m_Provider = provider;
		m_Patient = patient;
		m_DateTime = timestamp;
		
	}
	//-------------------------------------------------------------------------
	//  isConnectionLostEvent
	//-------------------------------------------------------------------------
	public boolean isConnectionLostEvent()
	{
		// True only when the event type equals the private CONNECTION_LOST code; the event value
		// is not consulted.
		if(m_EventType == CONNECTION_LOST) return true; 
		return false;
	}
}
