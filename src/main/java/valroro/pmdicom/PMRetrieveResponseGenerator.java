/*
 * Resolves DICOM retrieve requests into a set of DICOM files. performRetrieve routes the two
 * patient-root UIDs to handlePatientRootCMove and the two study-root UIDs to handleStudyRootCMove.
 * Each handler parses the identifier for the requested level, checks that the level's unique key
 * is present, and adds the files found by QueryRetrieveSCPUtil to m_ResultSet. A failed check
 * stops the handler and records a 0xC000 status, the offending tag and an error comment. The files
 * must be taken through getDicomFiles() before close(), because close() schedules their deletion
 * and starts a new empty set.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTagAttribute;
import com.pixelmed.dicom.InformationEntity;
import com.pixelmed.dicom.SetOfDicomFiles;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.query.RetrieveResponseGenerator;

import java.util.stream.Collectors;

import ralradex.tools.FileTools;
import ralradex.types.QRQueryIdentifierDataSet;

import valroro.types.PRootQRInstance;
import valroro.types.PRootQRPatient;
import valroro.types.PRootQRSeries;
import valroro.types.PRootQRStudy;
import valroro.types.SRootQRStudy;

import sellemex.iserver.IImagingProxy;

import solmetra.iserver.IResourceProxy;

public class PMRetrieveResponseGenerator implements RetrieveResponseGenerator {

	IImagingProxy m_ImagingProxy;
	IResourceProxy m_ResourceProxy;

	AttributeList m_RequestIdentifier;
	SetOfDicomFiles m_ResultSet;
	/**
	 * -1 means no failure recorded; only isCMoveIdentifierValid sets it to a non-negative value.
	 */
	int m_Status;
	/**
	 * Set together with m_ErrorComment only when a key check fails.
	 */
	AttributeTagAttribute m_OffendingElement;
	String m_ErrorComment;
	boolean m_AllOptionalKeysSupported;

	public PMRetrieveResponseGenerator(IResourceProxy resourceProxy, IImagingProxy imagingProxy) {
		this.m_ImagingProxy = imagingProxy;
		this.m_ResourceProxy = resourceProxy;
		this.m_ResultSet = new SetOfDicomFiles();
		this.m_Status = -1;
	}

	@Override
	public void performRetrieve(String retrieveSOPClassUID, AttributeList requestIdentifier, boolean relational) {		
		this.m_RequestIdentifier = requestIdentifier;
		
		// An unknown UID leaves the set empty and the status at -1, which getStatus() reports as
		// 0.
		if (retrieveSOPClassUID.equals("1.2.840.10008.5.1.4.1.2.1.2")) {
			handlePatientRootCMove(requestIdentifier);
		} else if (retrieveSOPClassUID.equals("1.2.840.10008.5.1.4.1.2.2.2")) {
			handleStudyRootCMove(requestIdentifier);
		} else if (retrieveSOPClassUID.equals("1.2.840.10008.5.1.4.1.2.1.3")) {
			handlePatientRootCMove(requestIdentifier);
		} else if (retrieveSOPClassUID.equals("1.2.840.10008.5.1.4.1.2.2.3")) {
			handleStudyRootCMove(requestIdentifier);
		}
	}

	@Override
	public SetOfDicomFiles getDicomFiles() {
		return m_ResultSet;
	}

	@Override
	public int getStatus() {
		// Without a failed key check the status stays -1 and is reported as 0, even when no files
		// were found.
		if (m_Status < 0) {
			return 0;
		} else {
			return m_Status;
		}
	}

	@Override
	public AttributeTagAttribute getOffendingElement() {
		return m_OffendingElement;
	}

	@Override
	public String getErrorComment() {
		return m_ErrorComment;
	}

	@Override
	public void close() {
		// Deletes the files behind the set returned by getDicomFiles() asynchronously, so the
		// caller must be done sending them first.
		if (m_ResultSet != null) {
			FileTools.deleteCollectionOfFilesAsync(m_ResultSet.stream()
					.map(dicomFile -> dicomFile.getFileName())
					.collect(Collectors.toList()), 10);
		}

		m_ResultSet = new SetOfDicomFiles();
		m_Status = -1;
	}

	/**
	 * Builds the parser only for the requested level and validates its identifier before any
	 * lookup, so an invalid request adds no files. Example: a STUDY-level request with no
	 * StudyInstanceUID returns after status 0xC000 is set and never calls
	 * createPRStudyLevelRetrieveResponses.
	 */
	private void handlePatientRootCMove(AttributeList requestIdentifier) {
		QueryRetrieveSCPUtil qrutil = new QueryRetrieveSCPUtil(m_ResourceProxy, m_ImagingProxy);		
		String queryLevel = Attribute.getSingleStringValueOrEmptyString(requestIdentifier, TagFromName.QueryRetrieveLevel);
		InformationEntity ie = InformationEntity.fromString(queryLevel);
		
		// A null level from fromString, e.g. an absent attribute read as an empty string, is
		// handled as INSTANCE level, which then requires SOPInstanceUID.
		if (ie == null) {
			// Assuming InstanceLevel
			ie = InformationEntity.INSTANCE;
		}
		
		if (ie.equals(InformationEntity.PATIENT)) {
			PRootQRPatient prpatient = new PRootQRPatient(requestIdentifier);			
			QRQueryIdentifierDataSet identifier = prpatient.parseQueryDataset();
			if(!isCMoveIdentifierValid(ie, identifier)){
				return;
			}		
			qrutil.createPRPatientLevelRetrieveResponses(identifier);
			// A null result adds nothing and keeps the status at -1, so the retrieve is reported
			// with status 0.
			if (qrutil.getPRPatientLevelRetrieveResponses() != null) {
				m_ResultSet.addAll(qrutil.getPRPatientLevelRetrieveResponses());
			}
		
		} else if (ie.equals(InformationEntity.STUDY)) {
			PRootQRStudy prstudy = new PRootQRStudy(requestIdentifier);
			QRQueryIdentifierDataSet identifier = prstudy.parseQueryDataset();
			if(!isCMoveIdentifierValid(ie, identifier)){				
				return;
			}		
			qrutil.createPRStudyLevelRetrieveResponses(identifier);
			if (qrutil.getPRStudyLevelRetrieveResponses() != null) {				
				m_ResultSet.addAll(qrutil.getPRStudyLevelRetrieveResponses());
			}
		
		} else if (ie.equals(InformationEntity.SERIES)) {
			PRootQRSeries prseries = new PRootQRSeries(requestIdentifier);
			QRQueryIdentifierDataSet identifier = prseries.parseQueryDataset();
			if(!isCMoveIdentifierValid(ie, identifier)){				
				return;
			}		
			qrutil.createPRSeriesLevelRetrieveResponses(identifier);
			if (qrutil.getPRSeriesLevelRetrieveResponses() != null) {				
				m_ResultSet.addAll(qrutil.getPRSeriesLevelRetrieveResponses());
			}
		
		} else if (ie.equals(InformationEntity.INSTANCE)) {
			PRootQRInstance prinstance = new PRootQRInstance(requestIdentifier);
			QRQueryIdentifierDataSet identifier = prinstance.parseQueryDataset();
			if(!isCMoveIdentifierValid(ie, identifier)){				
				return;
			}
			qrutil.createPRInstanceLevelRetrieveResponses(identifier);		
			if (qrutil.getPRInstanceLevelRetrieveResponses() != null) {				
				m_ResultSet.addAll(qrutil.getPRInstanceLevelRetrieveResponses());
			}
		}
	}

	/**
	 * Study-root counterpart with no PATIENT branch, so a PATIENT-level request adds no files and
	 * reports status 0. The study identifier comes from SRootQRStudy, but its files are collected
	 * by the same study-level lookup the patient root uses.
	 */
	private void handleStudyRootCMove(AttributeList requestIdentifier) {
		QueryRetrieveSCPUtil qrutil = new QueryRetrieveSCPUtil(m_ResourceProxy, m_ImagingProxy);
		String queryLevel = Attribute.getSingleStringValueOrEmptyString(requestIdentifier, TagFromName.QueryRetrieveLevel);
		InformationEntity ie = InformationEntity.fromString(queryLevel);
		
		if (ie == null) {
			// Assuming InstanceLevel
			ie = InformationEntity.INSTANCE;
		}
		
		if (ie.equals(InformationEntity.STUDY)) {
			SRootQRStudy srstudy = new SRootQRStudy(requestIdentifier);
			QRQueryIdentifierDataSet identifier = srstudy.parseQueryDataset();
			if(!isCMoveIdentifierValid(ie, identifier)){
				return;
			}
			qrutil.createPRStudyLevelRetrieveResponses(identifier);
			if (qrutil.getPRStudyLevelRetrieveResponses() != null) {				
				m_ResultSet.addAll(qrutil.getPRStudyLevelRetrieveResponses());
			}			
		
		} else if (ie.equals(InformationEntity.SERIES)) {
			PRootQRSeries prseries = new PRootQRSeries(requestIdentifier);
			QRQueryIdentifierDataSet identifier = prseries.parseQueryDataset();
			if(!isCMoveIdentifierValid(ie, identifier)){				
				return;
			}	
			qrutil.createPRSeriesLevelRetrieveResponses(identifier);
			if (qrutil.getPRSeriesLevelRetrieveResponses() != null) {				
				m_ResultSet.addAll(qrutil.getPRSeriesLevelRetrieveResponses());
			}
		
		} else if (ie.equals(InformationEntity.INSTANCE)) {
			PRootQRInstance prinstance = new PRootQRInstance(requestIdentifier);
			QRQueryIdentifierDataSet identifier = prinstance.parseQueryDataset();	
			if(!isCMoveIdentifierValid(ie, identifier)){
				return;
			}
			qrutil.createPRInstanceLevelRetrieveResponses(identifier);
			if (qrutil.getPRInstanceLevelRetrieveResponses() != null) {				
				m_ResultSet.addAll(qrutil.getPRInstanceLevelRetrieveResponses());			}
		}
	}

	/**
	 * Checks only the unique key of the given level: a non-empty PatientID string, or a non-empty
	 * UID array for study, series and instance. On failure it sets the status, the offending tag
	 * and the comment together, so getStatus(), getOffendingElement() and getErrorComment() agree.
	 * Keys of higher levels are not checked.
	 */
	private boolean isCMoveIdentifierValid(InformationEntity ie,
			QRQueryIdentifierDataSet identifier) {

		if (ie.equals(InformationEntity.PATIENT)) {
			if (identifier.getPatientId() == null || identifier.getPatientId().isEmpty()) {
				m_Status = 0xC000;
				m_OffendingElement = new AttributeTagAttribute(TagFromName.PatientID);
				m_ErrorComment = "Missing or empty PatientID (0010,0020) tag";
				return false;
			}
		} else if (ie.equals(InformationEntity.STUDY)) {
			if (identifier.getStudyInstanceUids() == null || identifier.getStudyInstanceUids().length == 0) {
				m_Status = 0xC000;
				m_OffendingElement = new AttributeTagAttribute(TagFromName.StudyInstanceUID);
				m_ErrorComment = "Missing or empty StudyInstanceUID (0020,000d) tag";
				return false;
			}
		} else if (ie.equals(InformationEntity.SERIES)) {
			if (identifier.getSeriesInstanceUids() == null || identifier.getSeriesInstanceUids().length == 0) {
				m_Status = 0xC000;
				m_OffendingElement = new AttributeTagAttribute(TagFromName.SeriesInstanceUID);
				m_ErrorComment = "Missing or empty SeriesInstanceUID (0020,000e) tag";
				return false;
			}
		} else if (ie.equals(InformationEntity.INSTANCE)) {
			if (identifier.getInstanceSopInstanceUid() == null || identifier.getInstanceSopInstanceUid().length == 0) {
				m_Status = 0xC000;
				m_OffendingElement = new AttributeTagAttribute(TagFromName.SOPInstanceUID);
				m_ErrorComment = "Missing or empty SOPInstanceUID (0008,0018) tag";
				return false;
			}
		}

		return true;
	}
}
