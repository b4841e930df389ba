/*
 * Serializable holder for one image operation: integer identifiers, a status, update user and
 * stamp values, an operation code and a list of parameters. Each private field is read and written
 * only through its own getter and setter, with no checks or conversions in between.
 */
package sellemex.tools;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.typesg.ImageOpParam;

/**
 * Plain Old Java Object (POJO) holding an image operation with its parameters.
 *
 */
public class CImageOpPOJO implements Serializable {

	/**
	 * The int fields start at 0 until their setters are called.
	 */
	private int m_OperationID;
	private int m_HistoryID;
	private int m_ImageID;
	private int m_AnnotationNumber;
	private int m_Status;
	private int m_UpdatedBy;
	/**
	 * Update date and time are kept as plain ints, and their setters apply no format or range
	 * check.
	 */
	private int m_UpdatedDate;
	private int m_UpdatedTime;
	private int m_OperationCode;
	/**
	 * Starts as null, so getImageOpParams returns null until setImageOpParams is called.
	 */
	private LinkedList<ImageOpParam> m_ImageOpParams;
	
	/**
	 * @return the m_ImageOpParams
	 */
	public LinkedList<ImageOpParam> getImageOpParams() {
		// Returns the stored list itself, so changes made by the caller show up in this object.
		return m_ImageOpParams;
	}

	/**
	 * @param opParams the m_ImageOpParams to set
	 */
	public void setImageOpParams(LinkedList<ImageOpParam> opParams) {
		m_ImageOpParams = opParams;
	}

	public int getOperationID() {
		return m_OperationID;
	}

	public void setOperationID(int nOperationID) {
		m_OperationID = nOperationID;
	}

	public int getHistoryID() {
		return m_HistoryID;
	}

	public void setHistoryID(int nHistoryID) {
		m_HistoryID = nHistoryID;
	}

	public int getImageID() {
		return m_ImageID;
	}

	public void setImageID(int nImageID) {
		m_ImageID = nImageID;
	}

	public int getAnnotationNumber() {
		return m_AnnotationNumber;
	}

	public void setAnnotationNumber(int nAnnotationNumber) {
		m_AnnotationNumber = nAnnotationNumber;
	}

	public int getStatus() {
		return m_Status;
	}

	public void setStatus(int nStatus) {
		m_Status = nStatus;
	}

	public int getUpdatedBy() {
		return m_UpdatedBy;
	}

	public void setUpdatedBy(int nUpdatedBy) {
		m_UpdatedBy = nUpdatedBy;
	}

	public int getUpdatedDate() {
		return m_UpdatedDate;
	}

	public void setUpdatedDate(int nUpdatedDate) {
		m_UpdatedDate = nUpdatedDate;
	}

	public int getUpdatedTime() {
		return m_UpdatedTime;
	}

	public void setUpdatedTime(int nUpdatedTime) {
		m_UpdatedTime = nUpdatedTime;
	}

	public int getOperationCode() {
		return m_OperationCode;
	}

	public void setOperationCode(int nOperationCode) {
		m_OperationCode = nOperationCode;
	}
}
