/*
 * Serializable holder for image metadata: date-time strings, the updating user and update stamps,
 * thumbnail and read-only flags, radiological findings text and an image ID, each with a plain
 * getter and setter.
 */
package sellemex.tools;

import java.io.Serializable;

/**
 * Plain Old Java Object (POJO) holding image metadata.
 */
public class CImagePOJO implements Serializable 
{
	/**
	 * String fields start as null, and the int and boolean fields start as 0 and false, until they
	 * are set.
	 */
	private String m_ImageDateTime;
	private String m_UpdatedDateTime;
	private int    m_UpdatedBy;
	/**
	 * Update date and time are also kept as separate ints next to the update date-time string, and
	 * no setter keeps the two forms in step.
	 */
	private int    m_UpdatedDate;
	private int    m_UpdatedTime;	
	private boolean m_IsThumbnail;
	private boolean m_IsReadOnly;
	private String  m_radiologicalFindings;
	private int     m_ImageID;
	
	public void setImageDateTime( String date) {
		m_ImageDateTime = date;
	}
	public String getImageDateTime() {
		return m_ImageDateTime;
	}
	
	public void setUpdatedDateTime(String date) {
		m_UpdatedDateTime = date;
	}
	public String getUpdatedDateTime() {
		return m_UpdatedDateTime;
	}
	
	public void setUpdatedBy(int id) {
		m_UpdatedBy = id;
	}
	public int getUpdatedBy() {
		return m_UpdatedBy;
	}
	
	public void setUpdatedDate(int id) {
		m_UpdatedDate = id;
	}
	public int getUpdatedDate() {
		return m_UpdatedDate;
	}
	
	public void setUpdatedTime(int id) {
		m_UpdatedTime = id;
	}
	public int getUpdatedTime() {
		return m_UpdatedTime;
	}
	
	public void setIsThumbnail( boolean isTrue) {
		m_IsThumbnail = isTrue;
	}
	public boolean getIsThumbnail() {
		return m_IsThumbnail;
	}
	
	public void setIsReadOnly( boolean isTrue) {
		m_IsReadOnly = isTrue;
	}
	public boolean getIsReadOnly() {
		return m_IsReadOnly;
	}
	
	public void setRadiologicalFindings( String findings) {
		m_radiologicalFindings = findings;
	}
	public String getRadiologicalFindings() {
		return m_radiologicalFindings;
	}
	
	public void setImageID( int id) {
		m_ImageID = id;
	}
	public int getImageID() {
		return m_ImageID;
	}
}
