package valroro.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stores C-Find response data.<br>
 * Contains list of patient entries and map of Study entries for selected patient.
 *
 */
public class CQRData implements Serializable {
	/**
	 * The patient list and the study map are kept exactly as passed in, so callers and this object
	 * share them.
	 */
	private static final long serialVersionUID = -360318236845057909L;
	/** List of patient entries	 */
	private ArrayList<CQREntry> m_QREntryList;
	/** Map of study entries for specific patient; it is only filled after a Study C-Find to a particular patient */
	private HashMap<String, ArrayList<CQRStudyEntry>> m_QRStudyEntryMap;
	
	/**
	 * Constructor;
	 * @param aQREntryList patient entries list
	 * @param aQRStudyEntryMap study entries map
	 */
	public CQRData(ArrayList<CQREntry> aQREntryList, HashMap<String, ArrayList<CQRStudyEntry>> aQRStudyEntryMap) {
		m_QREntryList = aQREntryList;
		m_QRStudyEntryMap = aQRStudyEntryMap;
	}
	
	/**
	 * @return patient entries list
	 */
	public ArrayList<CQREntry> getQREntryList() {
		return m_QREntryList;
	}
	
	/**
	 * @return study entries map
	 */
	public HashMap<String, ArrayList<CQRStudyEntry>> getQRStudyEntryMap() {
		// The live map is returned. It stays as the constructor received it, which may be null or
		// empty until a study query has filled it.
		return m_QRStudyEntryMap;
	}
}
