/*
 * Wraps one DicomActivity record together with a list of typed DcmActivityAttr entries and turns
 * them into display values for a sixteen-column table, selected by a COL_ index. Image modality,
 * auto storage retry count and SOP class UID are not fields of the record but attributes found by
 * their AT_ type. Each is read from the first match and written by updating the first match or
 * appending a new entry. createActivity builds a record stamped with the current start date and
 * time, and finishTransfer later stamps the end and the final status. Static helpers map table
 * indexes and status or connection labels to integer codes.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;

import sellemex.typesg.DcmActivityAttr;
import sellemex.typesg.DicomActivity;

/**
 * Simple class that hopefully reveals mapping relations more easily than plain
 * DicomActivity and DcmActivityAtrr objects.
 */
public class CDicomActivity implements Serializable {

	/**
	 * Display labels for DICOM commands; several carry the service they belong to in parentheses.
	 */
	public static final String STR_C_STORE = "C-STORE";
	public static final String STR_C_STORE_RDSR = "C-STORE (RDSR)";
	public static final String STR_C_STORE_STL = "C-STORE (STL)";
	public static final String STR_C_FIND = "C-FIND (Q/R)";
	public static final String STR_C_MOVE = "C-MOVE (Q/R)";
	public static final String STR_C_GET = "C-GET";
	public static final String STR_C_ECHO = "C-ECHO";
	public static final String STR_N_GET = "N-GET (Print)";
	public static final String STR_N_CREATE_PRINT = "N-CREATE (Print)";
	public static final String STR_N_SET_PRINT = "N-SET (Print)";
	public static final String STR_N_DELETE = "N-DELETE (Print)";
	public static final String STR_N_ACTION_PRINT = "N-ACTION (Print)";
	public static final String STR_N_CREATE_MPPS = "N-CREATE (MPPS)";
	public static final String STR_N_SET_MPPS = "N-SET (MPPS)";
	public static final String STR_N_EVENT_REPORT = "N-EVENT-REPORT (Stor. Comm.)";
	public static final String STR_N_ACTION_SC = "N-ACTION (Stor. Comm.)";
	
	private static final long serialVersionUID = 1L;

	/**
	 * Column count. getFormattedValue accepts indexes 0 to 15 and returns an empty string for any
	 * other index or when no record is wrapped.
	 */
	public static final int COL_Amount = 16;

	public static final int COL_ActivityID = 0;
	public static final int COL_StartTime = 1;
	public static final int COL_Duration = 2;
	public static final int COL_DicomCommand = 3;
	public static final int COL_CallingAet = 4;
	public static final int COL_CalledAet = 5;
	public static final int COL_CallingURI = 6;
	public static final int COL_CalledURI = 7;
	public static final int COL_TransferStatus = 8;
	public static final int COL_StudyUID = 9;
	public static final int COL_AccessionNumber = 10;
	public static final int COL_PatientID = 11;
	public static final int COL_ImageID = 12;
	public static final int COL_ImageModality = 13;
	public static final int COL_AutoStorageRetryCount = 14;
	public static final int COL_SOPClassUID = 15;

	/**
	 * Codes stored through setConnectionType; parseInboundOutboundType returns 0 for any other
	 * label.
	 */
	public static final int CONNECTION_OUTBOUND = 1;
	public static final int CONNECTION_INBOUND = 2;

	/**
	 * Attribute type that holds DicomActivity auto storage retry count as int
	 */
	public static final int AT_AUTO_STORAGE_RETRY_COUNT = 1;

	/**
	 * Attribute type that holds DicomActivity image modality as string
	 */
	public static final int AT_IMAGE_MODALITY = 2;

	/**
	 * Attribute type that holds DicomActivity SOP Class UID as string
	 */
	public static final int AT_SOP_CLASS_UID = 3;

	/**
	 * Status codes in table order: indexes 0 to 3 give 1, 7, 8 and 9, which
	 * parseTransferStatusType returns for Active, Queued, Success and Failed.
	 */
	private static final int[] transferStatusTypes = { 1, 7, 8, 9 };

	protected DicomActivity m_DicomActivity;
	protected LinkedList<DcmActivityAttr> m_Attributes;

	/**
	 * Leaves both fields null. getFormattedValue then returns empty strings, while finishTransfer
	 * needs a wrapped record.
	 */
	protected CDicomActivity() {
	}

	public CDicomActivity(DicomActivity activity) {
		this(activity, null);
	}

	public CDicomActivity(DicomActivity activity, LinkedList<DcmActivityAttr> attributes) {
		m_DicomActivity = activity;
		m_Attributes = attributes;
	}

	/**
	 * When no list is set, this returns a new empty list that is not stored, so anything added to
	 * it is lost. The setters create and keep the list instead.
	 */
	public LinkedList<DcmActivityAttr> getAttributes() {
		if (m_Attributes == null) {
			return new LinkedList<>();
		}
		return m_Attributes;
	}

	public void setAttributes(LinkedList<DcmActivityAttr> attributes) {
		m_Attributes = attributes;
	}

	public DicomActivity getRawActivity() {
		return m_DicomActivity;
	}

	public Object getFormattedValue(int column) {
		if (m_DicomActivity == null || column < 0 || column >= COL_Amount)
			return "";

		switch (column) {
		case COL_ActivityID:
			return m_DicomActivity.getActivityID();
		case COL_StartTime:
			// A start date of zero or less counts as unset and gives an empty cell.
			int date = m_DicomActivity.getStartDate();
			if (date <= 0)
				return "";
			return RxTimeTools.formatDate(date) + " " + RxTimeTools.formatTimeWithSecs(m_DicomActivity.getStartTime());
		case COL_Duration:
			// Rejects an end before the start by comparing dates first and times only when the
			// dates are equal. For example, equal dates with an end time below the start time give
			// an empty cell. Otherwise the difference of the two dateTimeToLong values is shown
			// with an ms suffix.
			int diffDate = m_DicomActivity.getEndDate() - m_DicomActivity.getStartDate();
			int diffTime = m_DicomActivity.getEndTime() - m_DicomActivity.getStartTime();
			if (diffDate < 0 || (diffDate == 0 && diffTime < 0))
				return "";
			long endTime = RxTimeTools.dateTimeToLong(m_DicomActivity.getEndDate(), m_DicomActivity.getEndTime());
			long startTime = RxTimeTools.dateTimeToLong(m_DicomActivity.getStartDate(), m_DicomActivity.getStartTime());
			return (endTime - startTime) + " ms";
		case COL_DicomCommand:
			return m_DicomActivity.getDicomCommand();
		case COL_CallingAet:
			return m_DicomActivity.getCallingAet();
		case COL_CalledAet:
			return m_DicomActivity.getCalledAet();
		case COL_CallingURI:
			// Joined as ip:port by string concatenation, so a null ip shows as the text null.
			return m_DicomActivity.getCallingIp() + ":" +  m_DicomActivity.getCallingPort();
		case COL_CalledURI:
			return m_DicomActivity.getCalledIp() + ":" +   m_DicomActivity.getCalledPort();
		case COL_TransferStatus:
			return m_DicomActivity.getTransferStatus();
		case COL_StudyUID:
			return m_DicomActivity.getStudyUID();
		case COL_AccessionNumber:
			return m_DicomActivity.getAccessionNumber();
		case COL_PatientID:
			return m_DicomActivity.getPatientID();
		case COL_ImageID:
			Integer id = m_DicomActivity.getImageID();
			// Ids of zero or less are shown as empty.
			if (id <= 0) {
				return "";
			}
			return id.toString();
		case COL_ImageModality:			
			return getImageModality();
		case COL_AutoStorageRetryCount:
			return getAutoStorageRetryCount();
		case COL_SOPClassUID:
			return getSOPClassUID();
		default:
			return "";
		}
	}
	
	/**
	 * Returns the string value of the first modality attribute, or null when there is none or no
	 * list is set.
	 */
	public String getImageModality() {
		for (DcmActivityAttr attr : getAttributes()) {
			if (attr.getAttrType() != AT_IMAGE_MODALITY) {
				continue;
			}
			return attr.getStringVal();
		}
		return null;
	}
		
	/**
	 * A null modality is ignored. The first matching attribute gets the new value and a fresh
	 * update date and time; if none matches, a new attribute is appended, creating the list if
	 * needed.
	 */
	public void setImageModality(String modality) {
		if (modality == null) {
			return;
		}
		if (m_Attributes == null) {
			m_Attributes = new LinkedList<>();
		}
		for (DcmActivityAttr attr : m_Attributes) {
			if (attr.getAttrType() != AT_IMAGE_MODALITY) {
				continue;
			}
			attr.setUpdatedDate(RxTimeTools.getDateInt());
			attr.setUpdatedTime(RxTimeTools.getTimeInt());
			attr.setStringVal(modality);
			return;
		}
		DcmActivityAttr attr = new DcmActivityAttr();
		attr.setUpdatedDate(RxTimeTools.getDateInt());
		attr.setUpdatedTime(RxTimeTools.getTimeInt());
		attr.setAttrType(AT_IMAGE_MODALITY);
		attr.setStringVal(modality);
		m_Attributes.add(attr);
	}

	/**
	 * Returns 0 when no retry count attribute exists, the same result as a stored 0.
	 */
	public int getAutoStorageRetryCount() {
		for (DcmActivityAttr attr : getAttributes()) {
			if (attr.getAttrType() != AT_AUTO_STORAGE_RETRY_COUNT) {
				continue;
			}
			return attr.getIntVal();
		}
		return 0;
	}

	/**
	 * Uses the same update-or-append rule as setImageModality, with no null check because the
	 * value is an int.
	 */
	public void setAutoStorageRetryCount(int val) {
		if (m_Attributes == null) {
			m_Attributes = new LinkedList<>();
		}
		for (DcmActivityAttr attr : m_Attributes) {
			if (attr.getAttrType() != AT_AUTO_STORAGE_RETRY_COUNT) {
				continue;
			}
			attr.setUpdatedDate(RxTimeTools.getDateInt());
			attr.setUpdatedTime(RxTimeTools.getTimeInt());
			attr.setIntVal(val);
			return;
		}
		DcmActivityAttr attr = new DcmActivityAttr();
		attr.setUpdatedDate(RxTimeTools.getDateInt());
		attr.setUpdatedTime(RxTimeTools.getTimeInt());
		attr.setAttrType(AT_AUTO_STORAGE_RETRY_COUNT);
		attr.setIntVal(val);
		m_Attributes.add(attr);
	}

	public String getSOPClassUID() {
		for (DcmActivityAttr attr : getAttributes()) {
			if (attr.getAttrType() != AT_SOP_CLASS_UID) {
				continue;
			}
			return attr.getStringVal();
		}
		return null;
	}

	/**
	 * Null is ignored; otherwise the first SOP class attribute is updated or a new one is
	 * appended.
	 */
	public void setSOPClassUID(String sopClassUID) {
		if (sopClassUID == null) {
			return;
		}
		if (m_Attributes == null) {
			m_Attributes = new LinkedList<>();
		}
		for (DcmActivityAttr attr : m_Attributes) {
			if (attr.getAttrType() != AT_SOP_CLASS_UID) {
				continue;
			}
			attr.setUpdatedDate(RxTimeTools.getDateInt());
			attr.setUpdatedTime(RxTimeTools.getTimeInt());
			attr.setStringVal(sopClassUID);
			return;
		}
		DcmActivityAttr attr = new DcmActivityAttr();
		attr.setUpdatedDate(RxTimeTools.getDateInt());
		attr.setUpdatedTime(RxTimeTools.getTimeInt());
		attr.setAttrType(AT_SOP_CLASS_UID);
		attr.setStringVal(sopClassUID);
		m_Attributes.add(attr);
	}

	/**
	 * Stamps the wrapped record with the current end date and time and the final status. The
	 * Duration column compares these with the start stamp.
	 */
	public void finishTransfer(int transfer_status) {
		RxDateTime rxdt = RxTimeTools.getRxDateTime();

		getRawActivity().setEndDate(rxdt.m_Date);
		getRawActivity().setEndTime(rxdt.m_Time);
		getRawActivity().setTransferStatus(transfer_status);
	}

	public static CDicomActivity createActivity(String dicomCommand, String callingAeTitle, String calledAetTitle,
			String callingIp, int callingPort, String calledIp, int calledPort, int transferStatus,
			String studyInstanceUID, String accessionNumber, String patientID, int connectionType, CImage cimage) {
		// Only the start stamp is set here; the end stamp is written by finishTransfer.
		DicomActivity activity = new DicomActivity();
		RxDateTime rxdt = RxTimeTools.getRxDateTime();
		activity.setStartDate(rxdt.m_Date);
		activity.setStartTime(rxdt.m_Time);
		activity.setDicomCommand(dicomCommand);
		activity.setCallingAet(callingAeTitle);
		activity.setCalledAet(calledAetTitle);
		activity.setCallingIp(callingIp);
		activity.setCallingPort(callingPort);
		activity.setCalledIp(calledIp);
		activity.setCalledPort(calledPort);
		activity.setTransferStatus(transferStatus);
		activity.setStudyUID(studyInstanceUID);
		activity.setAccessionNumber(accessionNumber);
		activity.setPatientID(patientID);
		activity.setConnectionType(connectionType);
		// The image id is copied only when positive, matching the ImageID column, which shows ids
		// of zero or less as empty.
		if (cimage != null && cimage.getImageID() > 0) {
			activity.setImageID(cimage.getImageID());
		}
		CDicomActivity cactivity = new CDicomActivity(activity, null);
		// attribute 6 holds the image modality
		if (cimage != null && cimage.getAttrib(CImage.AT_MODALITY) != null) {
			cactivity.setImageModality(cimage.getAttrib(CImage.AT_MODALITY).getStringValue());
		}
		return cactivity;
	}

	/**
	 * Maps a table index to a status code, or -1 when the index is outside 0 to 3.
	 */
	public static int getTransferStatusType(int idx) {
		if (idx < 0 || idx >= transferStatusTypes.length) {
			return -1;
		}
		return CDicomActivity.transferStatusTypes[idx];
	}

	public static int parseTransferStatusType(String status) {
		// Matching is exact and case-sensitive and unknown labels give 0. A null label throws
		// NullPointerException from the string switch.
		switch (status) {
		case "Active":
			return 1;
		case "Success":
			return 8;
		case "Failed":
			return 9;
		case "Queued":
			return 7;
		default:
			return 0;
		}
	}
	
	public static int parseInboundOutboundType(String type) {
		// Uses the same matching as parseTransferStatusType; unknown labels give 0.
		switch (type) {
		case "Inbound":
			return CONNECTION_INBOUND;
		case "Outbound":
			return CONNECTION_OUTBOUND;
		default:
			return 0;
		}
	}
}
