/*
 * Serializable holder for one study row of a query result. The date and time are kept as ints, and
 * the series and instance counts are kept twice: once as raw tag text and once as calculated ints.
 * Its values come from the two-argument-free or four-argument constructor followed by setters. No
 * field is checked or derived from another, so consistency between the tag counts and the
 * calculated counts is up to the caller.
 */
package valroro.types;

import java.io.Serializable;
import java.util.Set;

/**
 * A C-Find study entry.<br>
 * It is extracted some Study information from C-Find response.
 *
 */
public class CQRStudyEntry implements Serializable {
	private static final long serialVersionUID = -6399024516983334573L;
	private int m_Date;
	private int m_Time;
	private String m_StudyID;
	private String m_Description;
	private String m_Modalities;
	/**
	 * Starts as null in both constructors, so setInferredModalities must be called before
	 * addInferredModality, or that call throws a NullPointerException.
	 */
	private Set<String> m_InferredModalities;
	/**
	 * The tag counts are strings and may be null or non-numeric text. The calculated counts beside
	 * them default to 0 and are set independently.
	 */
	private String m_NumberOfSeriesFromTag;
	private String m_NumberOfInstancesFromTag;
	private int m_CalculatedNumberOfSeries = 0;
	private int m_CalculatedNumberOfInstances = 0;
	private String m_AccessionNumber;
	private String m_StudyUID;

	/**
	 * Leaves every reference field null and every number 0. Fill it through the setters.
	 */
	public CQRStudyEntry() {
    }
	
	/**
	 * Only date, time, accession number and study UID are set here. Study ID, description,
	 * modalities and all counts keep their defaults (null or 0).
	 */
	public CQRStudyEntry(int aDate, int aTime, String aAccessionNumber, String aStudyUID) {
		m_Date = aDate;
		m_Time = aTime;
        m_AccessionNumber = aAccessionNumber;
        m_StudyUID = aStudyUID;
    }
	
	public int getDate() {
		return m_Date;
	}
	
	public void setDate(int aDate) {
		m_Date = aDate;
	}
	
	public int getTime() {
		return m_Time;
	}
	
	public void setTime(int aTime) {
		m_Time = aTime;
	}
	
	public String getStudyID() {
		return m_StudyID;
	}
	
	public void setStudyID(String aStudyID) {
		m_StudyID = aStudyID;
	}
	
	public String getDescription() {
		return m_Description;
	}
	
	public void setDescription(String aDescription) {
		m_Description = aDescription;
	}
	
	public String getModalities() {
		return m_Modalities;
	}
	
	public void setModalities(String aModalities) {
		m_Modalities = aModalities;
	}
	
	public Set<String> getInferredModalities() {
		return m_InferredModalities;
	}
	
	/**
	 * Keeps the caller's set object itself, so later changes to either side are visible in both.
	 */
	public void setInferredModalities(Set<String> aModalities) {
		m_InferredModalities = aModalities;
	}
	
	/**
	 * Adds to the set stored by setInferredModalities, which mutates the caller's set. Duplicate
	 * handling depends on that set's implementation.
	 */
	public void addInferredModality(String aModality) {
		m_InferredModalities.add(aModality);
	}
	
	public String getNumberOfSeriesFromTag() {
		return m_NumberOfSeriesFromTag;
	}
	
	public void setNumberOfSeriesFromTag(String aNumberOfSeries) {
		m_NumberOfSeriesFromTag = aNumberOfSeries;
	}
	
	public String getNumberOfInstancesFromTag() {
		return m_NumberOfInstancesFromTag;
	}
	
	public void setNumberOfInstancesFromTag(String aNumberOfInstances) {
		m_NumberOfInstancesFromTag = aNumberOfInstances;
	}
	
	public int getCalculatedNumberOfSeries() {
		return m_CalculatedNumberOfSeries;
	}
	
	public void setCalculatedNumberOfSeries(int aNumberOfSeries) {
		m_CalculatedNumberOfSeries = aNumberOfSeries;
	}
	
	public int getCalculatedNumberOfInstances() {
		return m_CalculatedNumberOfInstances;
	}
	
	public void setCalculatedNumberOfInstances(int aNumberOfInstances) {
		m_CalculatedNumberOfInstances = aNumberOfInstances;
	}
	
	public String getAccessionNumber() {
		return m_AccessionNumber;
	}
	
	public void setAccessionNumber(String aAccessionNumber) {
		m_AccessionNumber = aAccessionNumber;	
	}
	
	public String getStudyUID() {
		return m_StudyUID;
	}
	
	public void setStudyUID(String aStudyUID) {
		m_StudyUID = aStudyUID;	
	}
	
}
