package valroro.types;

import java.io.Serializable;

import solmetra.types.CPatient;

/**
 * A C-Find entry element;
 * It is extracted patient information from C-Find response.
 *
 */
public class CQREntry implements Serializable{
	private static final long serialVersionUID = 7390993400884267803L;
	private CPatient m_CPatient; 	
	/**
	 * This is the count as sent in the response tag. It is kept as text and never parsed or
	 * checked against the calculated count.
	 */
	private String m_NumberOfStudiesFromTag;
	/**
	 * Stays 0 until set, so 0 cannot tell "no studies" apart from "not counted yet".
	 */
	private int m_CalculatedNumberOfStudies = 0;
	private boolean m_ImageStatus;
		
    public void setCPatient(CPatient cPatient) {
		m_CPatient = cPatient;
	}
    
    public CPatient getCPatient() {
		return m_CPatient;
	}
    
    public void setNumberOfStudiesFromTag(String aNumberOfStudiesFromTag) {
		m_NumberOfStudiesFromTag = aNumberOfStudiesFromTag;
	}
    
    public String getNumberOfStudiesFromTag() {
		return m_NumberOfStudiesFromTag;
	}
    
    public void setCalculatedNumberOfStudies(int aNumberOfStudies) {
		m_CalculatedNumberOfStudies = aNumberOfStudies;
	}
    
    public int getCalculatedNumberOfStudies() {
		return m_CalculatedNumberOfStudies;
	}
    
	/**
	 * Manual image import flag
	 * @return true if images exist in the import folder, false otherwise
	 */
	public boolean getImageStatus() {
		return m_ImageStatus;
	}
	
	/**
	 * Manual image import flag
	 * @param aValue true if images exist in the import folder, false otherwise
	 */
	public void setImageStatus(boolean aValue) {
		m_ImageStatus = aValue;
	}
}
