/*
 * Holds one record of a DICOM network exchange: start and end date and time, the command, the
 * calling and called AE titles with their IP addresses and ports, a transfer status, study,
 * accession and patient identifiers, a connection type and an image ID. Every setter stores its
 * value and sets a shared dirty flag, which only setClean clears, so callers can detect changes
 * made since setClean was last called. The copy constructor and isEqual walk the eighteen data
 * fields in the same order as the IDX_ constants and ignore the flag.
 */
package sellemex.typesg;

import java.io.Serializable;

public class DicomActivity implements Serializable
{

	/**
	 * Declares the serialization version; deserialization rejects a stream written by a class that
	 * carries a different value.
	 */
	private static final long		serialVersionUID	= 1L;
	
	/**
	 * Not transient, so it is serialized with the data. Constructors leave it false, and a setter
	 * sets it even when the new value equals the old one.
	 */
	private boolean					m_bIsDirty				= false;

	protected int					m_nActivityID;
	protected int					m_nStartDate;
	protected int					m_nStartTime;
	protected int					m_nEndDate;
	protected int					m_nEndTime;
	protected String				m_strDicomCommand;
	protected String				m_strCallingAet;
	protected String				m_strCalledAet;
	protected String				m_strCallingIp;
	protected int					m_nCallingPort;
	protected String				m_strCalledIp;
	protected int					m_nCalledPort;
	protected int					m_nTransferStatus;
	protected String				m_strStudyUID;
	protected String				m_strAccessionNumber;
	protected String				m_strPatientID;
	protected int					m_nConnectionType;
	protected int					m_nImageID;

	/**
	 * Maximum lengths for the string fields: 255 for each, except PatientID at 32. The setters
	 * store strings as given and never check them against these.
	 */
	public static final short		LEN_DicomCommand	= 255;
	public static final short		LEN_CallingAet		= 255;
	public static final short		LEN_CalledAet		= 255;
	public static final short		LEN_CallingIp		= 255;
	public static final short		LEN_CalledIp		= 255;
	public static final short		LEN_StudyUID		= 255;
	public static final short		LEN_AccessionNumber	= 255;
	public static final short		LEN_PatientID		= 32;

	/**
	 * Positions of the fields in declaration order, 0 through 17, with each field's type noted
	 * beside it. NUM_FIELDS is one past the last index and matches the eighteen data fields.
	 */
	public static final short		IDX_ActivityID		= 0;										// int
	public static final short		IDX_StartDate		= 1;										// int
	public static final short		IDX_StartTime		= 2;										// int
	public static final short		IDX_EndDate			= 3;										// int
	public static final short		IDX_EndTime			= 4;										// int
	public static final short		IDX_DicomCommand	= 5;										// String
	public static final short		IDX_CallingAet		= 6;										// String
	public static final short		IDX_CalledAet		= 7;										// String
	public static final short		IDX_CallingIp		= 8;										// String
	public static final short		IDX_CallingPort		= 9;										// int
	public static final short		IDX_CalledIp		= 10;										// String
	public static final short		IDX_CalledPort		= 11;										// int
	public static final short		IDX_TransferStatus	= 12;										// int
	public static final short		IDX_StudyUID		= 13;										// String
	public static final short		IDX_AccessionNumber	= 14;										// String
	public static final short		IDX_PatientID		= 15;										// String
	public static final short		IDX_ConnectionType	= 16;										// int
	public static final short		IDX_ImageID			= 17;										// int
	public static final short		NUM_FIELDS			= 18;

	/**
	 * Leaves every int at 0 and every string null, with the object clean.
	 */
	public DicomActivity()
	{

	}

	/**
	 * Copies all eighteen data fields from src, which must not be null. The copy starts clean
	 * regardless of src's dirty flag.
	 */
	public DicomActivity(DicomActivity src)
	{
		m_nActivityID = src.m_nActivityID;
		m_nStartDate = src.m_nStartDate;
		m_nStartTime = src.m_nStartTime;
		m_nEndDate = src.m_nEndDate;
		m_nEndTime = src.m_nEndTime;

		// Each string is copied only when it is non-null, so a null in src stays null here. new
		// String yields a distinct object with the same characters.
		if (src.m_strDicomCommand != null)
			m_strDicomCommand = new String(src.m_strDicomCommand);

		if (src.m_strCallingAet != null) {
			m_strCallingAet = new String(src.m_strCallingAet);
		}

		if (src.m_strCalledAet != null) {
			m_strCalledAet = new String(src.m_strCalledAet);
		}

		if (src.m_strCallingIp != null) {
			m_strCallingIp = new String(src.m_strCallingIp);
		}

		// Ports, status and the other ints are copied directly between the string blocks, keeping
		// the IDX_ order.
		m_nCallingPort = src.m_nCallingPort;

		if (src.m_strCalledIp != null) {
			m_strCalledIp = new String(src.m_strCalledIp);
		}

		m_nCalledPort = src.m_nCalledPort;
		m_nTransferStatus = src.m_nTransferStatus;

		if (src.m_strStudyUID != null) {
			m_strStudyUID = new String(src.m_strStudyUID);
		}

		if (src.m_strAccessionNumber != null) {
			m_strAccessionNumber = new String(src.m_strAccessionNumber);
		}

		if (src.m_strPatientID != null) {
			m_strPatientID = new String(src.m_strPatientID);
		}

		m_nConnectionType = src.m_nConnectionType;
		m_nImageID = src.m_nImageID;

	}

	/**
	 * Compares the same eighteen fields in IDX_ order and returns false at the first difference,
	 * so later fields are not examined. compare must not be null, and the dirty flags play no
	 * part.
	 */
	public boolean isEqual(DicomActivity compare)
	{
		if (compare.m_nActivityID != m_nActivityID)
			return false;
		if (compare.m_nStartDate != m_nStartDate)
			return false;
		if (compare.m_nStartTime != m_nStartTime)
			return false;
		if (compare.m_nEndDate != m_nEndDate)
			return false;
		if (compare.m_nEndTime != m_nEndTime)
			return false;
		// Each string field goes through the same three tests: both null is a match, exactly one
		// null is a mismatch, and otherwise String.equals decides. For example, a null
		// DicomCommand here against "abc" in compare fails at the second test.
		if (compare.m_strDicomCommand != null && m_strDicomCommand == null)
			return false;
		if (compare.m_strDicomCommand == null && m_strDicomCommand != null)
			return false;
		if (compare.m_strDicomCommand != null && compare.m_strDicomCommand.equals(m_strDicomCommand) == false)
			return false;
		if (compare.m_strCallingAet != null && m_strCallingAet == null)
			return false;
		if (compare.m_strCallingAet == null && m_strCallingAet != null)
			return false;
		if (compare.m_strCallingAet != null && compare.m_strCallingAet.equals(m_strCallingAet) == false)
			return false;
		if (compare.m_strCalledAet != null && m_strCalledAet == null)
			return false;
		if (compare.m_strCalledAet == null && m_strCalledAet != null)
			return false;
		if (compare.m_strCalledAet != null && compare.m_strCalledAet.equals(m_strCalledAet) == false)
			return false;
		if (compare.m_strCallingIp != null && m_strCallingIp == null)
			return false;
		if (compare.m_strCallingIp == null && m_strCallingIp != null)
			return false;
		if (compare.m_strCallingIp != null && compare.m_strCallingIp.equals(m_strCallingIp) == false)
			return false;
		// Ports are compared as plain ints, so 104 and 0 differ even when the matching IP strings
		// are equal.
		if (compare.m_nCallingPort != m_nCallingPort)
			return false;
		if (compare.m_strCalledIp != null && m_strCalledIp == null)
			return false;
		if (compare.m_strCalledIp == null && m_strCalledIp != null)
			return false;
		if (compare.m_strCalledIp != null && compare.m_strCalledIp.equals(m_strCalledIp) == false)
			return false;
		if (compare.m_nCalledPort != m_nCalledPort)
			return false;
		if (compare.m_nTransferStatus != m_nTransferStatus)
			return false;
		if (compare.m_strStudyUID != null && m_strStudyUID == null)
			return false;
		if (compare.m_strStudyUID == null && m_strStudyUID != null)
			return false;
		if (compare.m_strStudyUID != null && compare.m_strStudyUID.equals(m_strStudyUID) == false)
			return false;
		if (compare.m_strAccessionNumber != null && m_strAccessionNumber == null)
			return false;
		if (compare.m_strAccessionNumber == null && m_strAccessionNumber != null)
			return false;
		if (compare.m_strAccessionNumber != null && compare.m_strAccessionNumber.equals(m_strAccessionNumber) == false)
			return false;
		// PatientID follows the same null rules. String.equals is case-sensitive, so "ab" and "AB"
		// differ.
		if (compare.m_strPatientID != null && m_strPatientID == null)
			return false;
		if (compare.m_strPatientID == null && m_strPatientID != null)
			return false;
		if (compare.m_strPatientID != null && compare.m_strPatientID.equals(m_strPatientID) == false)
			return false;
		if (compare.m_nConnectionType != m_nConnectionType)
			return false;
		// This is the last check; reaching the return means all eighteen fields matched.
		if (compare.m_nImageID != m_nImageID)
			return false;

		return true;
	}

	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	public void setClean()
	{
		m_bIsDirty = false;
	}

	// Access Methods for ActivityID
	public int getActivityID()
	{
		return m_nActivityID;
	}

	/**
	 * Every setter follows this pattern: assign, then set the dirty flag. None validates range or
	 * length or compares against the old value.
	 */
	public void setActivityID(int nVal)
	{
		m_nActivityID = nVal;
		m_bIsDirty = true;
	}

	// Access Methods for StartDate
	public int getStartDate()
	{
		return m_nStartDate;
	}

	public void setStartDate(int nVal)
	{
		m_nStartDate = nVal;
		m_bIsDirty = true;
	}

	// Access Methods for StartTime
	public int getStartTime()
	{
		return m_nStartTime;
	}

	public void setStartTime(int nVal)
	{
		m_nStartTime = nVal;
		m_bIsDirty = true;
	}

	// Access Methods for EndDate
	public int getEndDate()
	{
		return m_nEndDate;
	}

	public void setEndDate(int nVal)
	{
		m_nEndDate = nVal;
		m_bIsDirty = true;
	}

	// Access Methods for EndTime
	public int getEndTime()
	{
		return m_nEndTime;
	}

	public void setEndTime(int nVal)
	{
		m_nEndTime = nVal;
		m_bIsDirty = true;
	}

	// Access Methods for DicomCommand
	public String getDicomCommand()
	{
		return m_strDicomCommand;
	}

	/**
	 * Null is accepted and stored; isEqual and the copy constructor both handle a null string
	 * field.
	 */
	public void setDicomCommand(String strVal)
	{
		m_strDicomCommand = strVal;
		m_bIsDirty = true;
	}

	// Access Methods for CallingAet
	public String getCallingAet()
	{
		return m_strCallingAet;
	}

	public void setCallingAet(String strVal)
	{
		m_strCallingAet = strVal;
		m_bIsDirty = true;
	}

	// Access Methods for CalledAet
	public String getCalledAet()
	{
		return m_strCalledAet;
	}

	public void setCalledAet(String strVal)
	{
		m_strCalledAet = strVal;
		m_bIsDirty = true;
	}

	// Access Methods for CallingIp
	public String getCallingIp()
	{
		return m_strCallingIp;
	}

	public void setCallingIp(String strVal)
	{
		m_strCallingIp = strVal;
		m_bIsDirty = true;
	}

	// Access Methods for CallingPort
	public int getCallingPort()
	{
		return m_nCallingPort;
	}

	/**
	 * Any int is stored; nothing here limits the port to the 0 to 65535 TCP range.
	 */
	public void setCallingPort(int nVal)
	{
		m_nCallingPort = nVal;
		m_bIsDirty = true;
	}

	// Access Methods for CalledIp
	public String getCalledIp()
	{
		return m_strCalledIp;
	}

	public void setCalledIp(String strVal)
	{
		m_strCalledIp = strVal;
		m_bIsDirty = true;
	}

	// Access Methods for CalledPort
	public int getCalledPort()
	{
		return m_nCalledPort;
	}

	public void setCalledPort(int nVal)
	{
		m_nCalledPort = nVal;
		m_bIsDirty = true;
	}

	// Access Methods for TransferStatus
	public int getTransferStatus()
	{
		return m_nTransferStatus;
	}

	public void setTransferStatus(int nVal)
	{
		m_nTransferStatus = nVal;
		m_bIsDirty = true;
	}

	// Access Methods for StudyUID
	public String getStudyUID()
	{
		return m_strStudyUID;
	}

	public void setStudyUID(String strVal)
	{
		m_strStudyUID = strVal;
		m_bIsDirty = true;
	}

	// Access Methods for AccessionNumber
	public String getAccessionNumber()
	{
		return m_strAccessionNumber;
	}

	public void setAccessionNumber(String strVal)
	{
		m_strAccessionNumber = strVal;
		m_bIsDirty = true;
	}

	// Access Methods for PatientID
	public String getPatientID()
	{
		return m_strPatientID;
	}

	/**
	 * Values longer than LEN_PatientID are stored unchanged, because the limit is only declared in
	 * this class.
	 */
	public void setPatientID(String strVal)
	{
		m_strPatientID = strVal;
		m_bIsDirty = true;
	}

	// Access Methods for ConnectionType
	public int getConnectionType()
	{
		return m_nConnectionType;
	}

	public void setConnectionType(int nVal)
	{
		m_nConnectionType = nVal;
		m_bIsDirty = true;
	}

	// Access Methods for ImageID
	public int getImageID()
	{
		return m_nImageID;
	}

	public void setImageID(int nVal)
	{
		m_nImageID = nVal;
		m_bIsDirty = true;
	}

}
