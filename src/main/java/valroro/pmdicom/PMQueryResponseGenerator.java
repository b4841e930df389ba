/*
 * Answers DICOM C-FIND requests by routing on the SOP Class UID to a patient-root, study-root or
 * worklist handler. The handler parses the identifier, has QueryRetrieveSCPUtil or
 * WorklistQuerySCPUtil build response attribute lists, and queues them in m_ResultLists. The
 * caller then drains the queue through next(), which also moves m_Status from -1 to pending and
 * finally to 0 once the queue is empty, so getStatus() is only meaningful after next() has run.
 * close() resets the queue, the status and the key-support flag so the object can take another
 * query.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTagAttribute;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.InformationEntity;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.query.QueryResponseGenerator;

import java.util.LinkedList;
import java.util.List;

import ralradex.types.QRQueryIdentifierDataSet;

import valroro.types.PRootQRInstance;
import valroro.types.PRootQRPatient;
import valroro.types.PRootQRSeries;
import valroro.types.PRootQRStudy;
import valroro.types.SRootQRStudy;

import sellemex.iserver.IImagingProxy;

import solmetra.iserver.IResourceProxy;
import solmetra.typesg.WorklistEntry;

public class PMQueryResponseGenerator implements QueryResponseGenerator {

	IImagingProxy m_ImagingProxy;
	IResourceProxy m_ResourceProxy;

	/**
	 * FIFO of response identifiers, filled by the handlers and taken one at a time by next().
	 */
	LinkedList<AttributeList> m_ResultLists;
	AttributeList m_QueryIdentifier;
	/**
	 * -1 means no status yet; a handler may set the 0xFF01 warning before any result is read, and
	 * next() then keeps it instead of overwriting it with 0xff00.
	 */
	int m_Status;
	/**
	 * Set by whichever level branch runs; stays false when no branch matches or after close().
	 */
	boolean m_AllOptionalKeysSupported;

	public PMQueryResponseGenerator(IResourceProxy resourceProxy, IImagingProxy imagingProxy) {
		this.m_ImagingProxy = imagingProxy;
		this.m_ResourceProxy = resourceProxy;
		this.m_ResultLists = new LinkedList<AttributeList>();
		this.m_Status = -1;
	}

	@Override
	public void performQuery(String querySOPClassUID, AttributeList queryIdentifier, boolean relational) {
		this.m_QueryIdentifier = queryIdentifier;
		
		// An unrecognised UID leaves the queue empty, so the first next() returns null and sets
		// status 0.
		if (querySOPClassUID.equals("1.2.840.10008.5.1.4.1.2.1.1")) {
			handlePatientRootCFind(queryIdentifier);
		} else if (querySOPClassUID.equals("1.2.840.10008.5.1.4.1.2.2.1")) {
			handleStudyRootCFind(queryIdentifier);
		} else if (querySOPClassUID.equals("1.2.840.10008.5.1.4.31")) {
			handleWorklistCFind(queryIdentifier);
		}
	}

	@Override
	public AttributeList next() {
		if (m_ResultLists != null && !m_ResultLists.isEmpty()) {
			// Only a negative status is raised to pending, so a 0xFF01 warning set during
			// performQuery holds for every result; with two results and a warning the statuses run
			// 0xFF01, 0xFF01, then 0 with the null.
			if (m_Status < 0) {
				// Pending
				m_Status = 0xff00;
			}
			return m_ResultLists.removeFirst();
		} else {
			m_Status = 0;
			return null;
		}
	}

	@Override
	public int getStatus() {
		// Before next() has run the status is still -1 and the fallback 0xA700 is returned, so
		// callers must read results first.
		if (m_Status >= 0) {
			// success, pending or warning message
			return m_Status;
		} else {
			// something else went wrong
			return 0xA700;
		}
	}

	@Override
	public AttributeTagAttribute getOffendingElement() {
		return null;
	}

	@Override
	public String getErrorComment() {
		return null;
	}

	@Override
	public void close() {
		// A fresh list, and status back to -1, so a later query starts with no leftover results,
		// pending or warning state.
		m_ResultLists = new LinkedList<AttributeList>();
		m_AllOptionalKeysSupported = false;
		m_Status = -1;
		m_QueryIdentifier = null;
	}

	@Override
	public boolean allOptionalKeysSuppliedWereSupported() {
		return m_AllOptionalKeysSupported;
	}

	/**
	 * Builds patient-root responses; all four level parsers are created up front because deeper
	 * levels hand the higher-level parsers to the util as context, e.g. a SERIES query passes
	 * prpatient, prstudy and prseries to createPRSeriesLevelResponse.
	 */
	private void handlePatientRootCFind(AttributeList queryIdentifier) {
		QueryRetrieveSCPUtil qrutil = new QueryRetrieveSCPUtil(m_ResourceProxy, m_ImagingProxy);		
		String queryLevel = Attribute.getSingleStringValueOrEmptyString(queryIdentifier, TagFromName.QueryRetrieveLevel);
		InformationEntity ie = InformationEntity.fromString(queryLevel);
		PRootQRPatient prpatient = new PRootQRPatient(queryIdentifier);
		PRootQRStudy prstudy = new PRootQRStudy(queryIdentifier);
		PRootQRSeries prseries = new PRootQRSeries(queryIdentifier);
		PRootQRInstance prinstance = new PRootQRInstance(queryIdentifier);
		
		// When fromString gives null, e.g. for an absent level read as an empty string, the query
		// is treated as INSTANCE level.
		if (ie == null) {
			// Assuming InstanceLevel
			ie = InformationEntity.INSTANCE;
		}
		
		if (ie.equals(InformationEntity.PATIENT)) {
			// Computed before parsing, so it is reported by allOptionalKeysSuppliedWereSupported()
			// whether or not any responses are produced.
			m_AllOptionalKeysSupported = prpatient.getUnsupportedKeys().isEmpty();
			QRQueryIdentifierDataSet identifier = prpatient.parseQueryDataset();
			qrutil.createPRPatientLevelResponses(identifier, prpatient);
			// A null response list adds nothing and leaves the status untouched; an empty list
			// still passes this check.
			if (qrutil.getPRPatientLevelResponses() != null) {
				if ((prpatient.getUnsupportedKeys() != null && !prpatient.getUnsupportedKeys().isEmpty())){
					// Warning message. Invalid tags got ignored
					m_Status = 0xFF01;
				}				
				m_ResultLists.addAll(qrutil.getPRPatientLevelResponses());
			}
			
		} else if (ie.equals(InformationEntity.STUDY)) {			
			m_AllOptionalKeysSupported = prstudy.getUnsupportedKeys().isEmpty();
			QRQueryIdentifierDataSet identifier = prstudy.parseQueryDataset();
			qrutil.createPRStudyLevelResponses(identifier, prpatient, prstudy);
			if (qrutil.getPRStudyLevelResponses() != null) {
				// At study and series level an ignored return attribute also raises the warning;
				// at patient and instance level only unsupported keys do.
				if ((prstudy.getUnsupportedKeys() != null && !prstudy.getUnsupportedKeys().isEmpty())|| prstudy.hasIgnoredReturnAttribute()){
					// Warning message. Invalid tags got ignored
					m_Status = 0xFF01;
				}
				m_ResultLists.addAll(qrutil.getPRStudyLevelResponses());
			}
			
		} else if (ie.equals(InformationEntity.SERIES)) {
			m_AllOptionalKeysSupported = prseries.getUnsupportedKeys().isEmpty();
			QRQueryIdentifierDataSet identifier = prseries.parseQueryDataset();
			qrutil.createPRSeriesLevelResponse(identifier, prpatient, prstudy, prseries);
			if (qrutil.getPRSeriesLevelResponses() != null) {
				if ((prseries.getUnsupportedKeys() != null && !prseries.getUnsupportedKeys().isEmpty())|| prseries.hasIgnoredReturnAttribute()){
					// Warning message. Invalid tags got ignored
					m_Status = 0xFF01;
				}
				m_ResultLists.addAll(qrutil.getPRSeriesLevelResponses());
			}
		
		} else if (ie.equals(InformationEntity.INSTANCE)) {
			m_AllOptionalKeysSupported = prinstance.getUnsupportedKeys().isEmpty();
			QRQueryIdentifierDataSet identifier = prinstance.parseQueryDataset();			
			qrutil.createPRInstanceLevelResponses(identifier, prpatient, prstudy, prseries, prinstance);			
			if (qrutil.getPRInstanceLevelResponses() != null) {
				if ((prinstance.getUnsupportedKeys() != null && !prinstance.getUnsupportedKeys().isEmpty())){
					// Warning message. Invalid tags got ingnored
					m_Status = 0xFF01;
				}	
				m_ResultLists.addAll(qrutil.getPRInstanceLevelResponses());
			}
		}		
	}

	/**
	 * Same flow as the patient-root handler, but the study is parsed with SRootQRStudy and there
	 * is no PATIENT branch, so a PATIENT-level request queues nothing. The level is read by
	 * casting the attribute to CodeStringAttribute, and an absent attribute gives an empty string.
	 */
	private void handleStudyRootCFind(AttributeList queryIdentifier) {
		QueryRetrieveSCPUtil qrutil = new QueryRetrieveSCPUtil(m_ResourceProxy, m_ImagingProxy);
		CodeStringAttribute queryLevelCS = (CodeStringAttribute) queryIdentifier.get(TagFromName.QueryRetrieveLevel);
		String queryLevel = queryLevelCS != null ? queryLevelCS.getSingleStringValueOrEmptyString() : "";
		InformationEntity ie = InformationEntity.fromString(queryLevel);
		SRootQRStudy srstudy = new SRootQRStudy(queryIdentifier);
		PRootQRSeries prseries = new PRootQRSeries(queryIdentifier);
		PRootQRInstance prinstance = new PRootQRInstance(queryIdentifier);
		
		if (ie == null) {
			// Assuming InstanceLevel
			ie = InformationEntity.INSTANCE;
		}

		if (ie.equals(InformationEntity.STUDY)) {			
			m_AllOptionalKeysSupported = srstudy.getUnsupportedKeys().isEmpty();
			QRQueryIdentifierDataSet identifier = srstudy.parseQueryDataset();
			qrutil.createSRStudyLevelResponses(identifier, srstudy);
			if (qrutil.getSRStudyLevelResponses() != null) {
				if ((srstudy.getUnsupportedKeys() != null && !srstudy.getUnsupportedKeys().isEmpty())|| srstudy.hasIgnoredReturnAttribute()){
					// Warning message. Invalid tags got ingnored
					m_Status = 0xFF01;
				}
				m_ResultLists.addAll(qrutil.getSRStudyLevelResponses());
			}		
		
		} else if (ie.equals(InformationEntity.SERIES)) {
			m_AllOptionalKeysSupported = prseries.getUnsupportedKeys().isEmpty();
			QRQueryIdentifierDataSet identifier = prseries.parseQueryDataset();			
			qrutil.createSRSeriesLevelResponse(identifier, srstudy, prseries);
			if (qrutil.getPRSeriesLevelResponses() != null) {
				if ((prseries.getUnsupportedKeys() != null && !prseries.getUnsupportedKeys().isEmpty())|| prseries.hasIgnoredReturnAttribute()){
					// Warning message. Invalid tags got ingnored
					m_Status = 0xFF01;
				}
				m_ResultLists.addAll(qrutil.getPRSeriesLevelResponses());
			}
		
		}	else if (ie.equals(InformationEntity.INSTANCE)) {
			m_AllOptionalKeysSupported = prinstance.getUnsupportedKeys().isEmpty();
			QRQueryIdentifierDataSet identifier = prinstance.parseQueryDataset();			
			qrutil.createSRInstanceLevelResponses(identifier, srstudy, prseries, prinstance);
			if (qrutil.getPRInstanceLevelResponses() != null) {
				if ((prinstance.getUnsupportedKeys() != null && !prinstance.getUnsupportedKeys().isEmpty())){
					// Warning message. Invalid tags got ingnored
					m_Status = 0xFF01;
				}
				m_ResultLists.addAll(qrutil.getPRInstanceLevelResponses());
			}
		}
	}

	/**
	 * The warning is raised only when at least one entry matched, so a query with unsupported keys
	 * and no matches ends with plain status 0 on the first next().
	 */
	private void handleWorklistCFind(AttributeList queryIdentifier) {
		WorklistQuerySCPUtil wlUtil = new WorklistQuerySCPUtil(m_ResourceProxy);
		List<WorklistEntry> foundEntries = wlUtil.createWorklistEntry(queryIdentifier);
		if (foundEntries != null && !foundEntries.isEmpty()) {			
			if (wlUtil.getUnsupportedKeys() != null && !wlUtil.getUnsupportedKeys().isEmpty()) {
				// Warning message. Invalid tags got ignored
				m_Status = 0xFF01;
			}
			wlUtil.createResponsesFromWorklistEntries(foundEntries);
			m_ResultLists.addAll(wlUtil.getWorklistResponses());
		}		
	}
}
