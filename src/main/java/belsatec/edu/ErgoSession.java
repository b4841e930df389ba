/*
 * Serializable record of one session: the constructor fills in the provider, patient, timestamp,
 * unit name, length, error count and event count. The first and last ErgoEvent fields stay null
 * until assigned directly.
 */
package belsatec.edu;

import java.io.Serializable;

import ralradex.types.ErgoEvent;

public class ErgoSession implements Serializable
{
	/**
	 * Fixed serialization version, kept so stored sessions stay readable.
	 */
	private static final long serialVersionUID = 6827840031377008348L;
	
	public int			m_Provider;
	public int			m_Patient;
	public long			m_DateTime;
	public String		m_UnitName;
	public int			m_Length;
	public int			m_Errors;
	public int			m_Events;
	public ErgoEvent	m_First;
	public ErgoEvent	m_Last;

	public ErgoSession(long timestamp,int patient,int provider,String unitname,
			int length,int errors,int events) 
	{
		m_DateTime = timestamp;
		m_Patient = patient;
		m_Provider = provider;
		m_UnitName = unitname;
		m_Length = length;
		m_Errors = errors;
		m_Events = events;
	}

}
