package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SequenceItem;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.slf4j.Logger;
import com.pixelmed.slf4j.LoggerFactory;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ralradex.tools.RxLogWriter;
import ralradex.types.MWLQueryIdentifierDataset;

import valroro.types.DcmConstants;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Person;
import solmetra.typesg.WorklistEntry;

/**
 * Answers Modality Worklist queries: turns a query identifier into a database search, then builds
 * one response AttributeList per matching entry. The sets below persist across calls on one
 * instance.
 */
public class WorklistQuerySCPUtil {

	private static Logger log = LoggerFactory.getLogger(WorklistQuerySCPUtil.class);

	/**
	 * Used for the worklist search and for loading each entry's patient; the constructor does not
	 * check it for null.
	 */
	private IResourceProxy m_ResourceProxy;
	/**
	 * Stays null until createResponsesFromWorklistEntries runs.
	 */
	private LinkedList<AttributeList> m_WorklistResponses;
	
	// Lists to hold the attribute tags of the response list.
	// TODO: Currently only one level attributes are and tags are supported.
	Set<AttributeTag> m_SupportedAttributes;
	/**
	 * Top-level query keys whose tags are not in m_SupportedAttributes. Nothing here clears this
	 * set, so keys from earlier queries on the same instance remain.
	 */
	Set<AttributeTag> m_UnsupportedKeys;
	/**
	 * Decides which attributes every response carries. It is filled from the query plus a fixed
	 * mandatory group and is never cleared here, so keys from earlier queries on one instance stay
	 * in effect.
	 */
	Set<AttributeTag> m_ReturnAttributes;
	
	/**************************************************************************
	 * Getter for Worklist Responses
	 * 
	 * @return returns the Worklist Responses created by Worklist Query by the Query SCP.
	 *************************************************************************/
	public LinkedList<AttributeList> getWorklistResponses() {
		// Returns the live list, not a copy, and it is null before any responses are created.
		return m_WorklistResponses;
	}
	
	/**************************************************************************
	 * Construction of the Worklist Query
	 * 
	 * @param resourceProxy The resource proxy used for database access
	 *************************************************************************/
	public WorklistQuerySCPUtil(IResourceProxy resourceProxy) {
		// The response list is left null on purpose; createResponsesFromWorklistEntries allocates
		// it on first use.
		m_ResourceProxy = resourceProxy;
		m_SupportedAttributes = new HashSet<AttributeTag>();
		m_UnsupportedKeys = new HashSet<AttributeTag>();
		m_ReturnAttributes = new HashSet<AttributeTag>();
	}
	
	/**************************************************************************
	 * Creates the Worklist Entry by searching it in the database. 
	 * 
	 * @param list The list containing the Worklist Query in the Attribute List form
	 * @return returns the worklist entries matching the query
	 *************************************************************************/
	public List<WorklistEntry> createWorklistEntry(AttributeList list) {
		
		// Populate the supported attribute keys.
		populateSupportedAttributes();
		
		// Parse the attributes that are specified in the query.
		// They will be used to calculate the return keys
		calculatePatientReturnAttributes(list);
	
		// The Scheduled Procedure Step module
		MWLQueryIdentifierDataset querySet = new MWLQueryIdentifierDataset();
		
		// The cast assumes this tag holds a sequence. Any other attribute type under this tag
		// throws ClassCastException. A missing sequence gives null, and then no step-level
		// criteria are set.
		SequenceAttribute  sa = (SequenceAttribute)list.get(TagFromName.ScheduledProcedureStepSequence);
		if (sa != null) {
			Iterator<SequenceItem> it = sa.iterator();
			// Each item overwrites the same querySet fields, so with several items only the last
			// item's values reach the search.
			while (it.hasNext()) {
				SequenceItem item = it.next();
				AttributeList sqalist = item.getAttributeList();
				
				// A missing key gives null, and null is passed straight to the setter.
				String aet = Attribute.getSingleStringValueOrNull(sqalist,TagFromName.ScheduledStationAETitle);
				querySet.setScheduledStationAeTitle(aet);
				
				String startDate =Attribute.getSingleStringValueOrNull(sqalist,TagFromName.ScheduledProcedureStepStartDate);
				querySet.setStartDate(startDate);
				
				String startTime = Attribute.getSingleStringValueOrNull(sqalist,TagFromName.ScheduledProcedureStepStartTime);
				querySet.setStartTime(startTime);
				
				String modality = Attribute.getSingleStringValueOrNull(sqalist,TagFromName.Modality);
				querySet.setModality(modality);
				
				String performingPhysician =  Attribute.getSingleStringValueOrNull(sqalist,TagFromName.ScheduledPerformingPhysicianName);
				querySet.setPerformingPhysiciansName(performingPhysician);
				
				String name =  Attribute.getSingleStringValueOrNull(sqalist,TagFromName.ScheduledPerformingPhysicianName);
				querySet.setPerformingPhysiciansName(name);
			}
		}
		
		// The Requested Procedure Module
		String procID = Attribute.getSingleStringValueOrNull(list, TagFromName.RequestedProcedureID);
		// From here on, the keys are read from the top level of the query, not from inside the
		// step sequence.
		querySet.setRequestedProcedureID(procID);		
		log.debug("DcmWorklistScu:processWorklistEntry:RequestedProcedureID:" + procID);
		
		String procDesc = Attribute.getSingleStringValueOrNull(list, TagFromName.RequestedProcedureDescription);
		querySet.setRequestedProcedureDescription(procDesc);
		log.debug("DcmWorklistScu:processWorklistEntry:RequestedProcedureDescription:" + procDesc);
		
		String refPhys =  Attribute.getSingleStringValueOrNull(list, TagFromName.ReferringPhysicianName);
		querySet.setReferringPhysiciansName(refPhys);
		log.debug("DcmWorklistScu:processWorklistEntry:ReferringPhysicianName:" + refPhys);
		
		String studyInstanceUID = Attribute.getSingleStringValueOrNull(list, TagFromName.StudyInstanceUID);
		querySet.setStudyInstanceUID(studyInstanceUID);
		log.debug("DcmWorklistScu:processWorklistEntry:StudyInstanceUID:" + studyInstanceUID);
		
		String studyDescription = Attribute.getSingleStringValueOrNull(list, TagFromName.StudyDescription);
		querySet.setStudyDescription(studyDescription);
		log.debug("DcmWorklistScu:processWorklistEntry:StudyDescription:" + studyDescription);
		
		// The Imaging Service module
		String reqPhys =  Attribute.getSingleStringValueOrNull(list, TagFromName.RequestingPhysician);
		querySet.setRequestingPhysiciansName(reqPhys);
		log.debug("DcmWorklistScu:processWorklistEntry:RequestingPhysicianName:" + reqPhys);
		
		String accessionNumber =  Attribute.getSingleStringValueOrNull(list, TagFromName.AccessionNumber);
		querySet.setAccessionNumber(accessionNumber);
		log.debug("DcmWorklistScu:processWorklistEntry:AccessionNumber:" + accessionNumber);
		
		// Patient information
		parsePatientInfo(list, querySet);
		// Only the first name is logged, and it is null when the query had no usable first name.
		log.debug("DcmWorklistScu:processWorklistEntry:CPatient:" + querySet.getPatientFirstName());
		
		// Custom fields
		String providerID = Attribute.getSingleStringValueOrNull(list, new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_PROVIDERID_TAG));
		// The private-group tags must match those in populateSupportedAttributes and
		// setCustomModule, or these values are matched but never returned.
		querySet.setProviderID(providerID);
		log.debug("DcmWorklistScu:processWorklistEntry:VGR_PRIVATE_PROVIDERID_TAG:" + providerID);

		String scannerID = Attribute.getSingleStringValueOrNull(list, new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_SCANNERID_TAG));
		querySet.setScannerID(scannerID);
		log.debug("DcmWorklistScu:processWorklistEntry:VGR_PRIVATE_SCANNERID_TAG:" + scannerID);
		
		String clinicID = Attribute.getSingleStringValueOrNull(list, new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_CLINICID_TAG));
		querySet.setClinicID(clinicID);
		log.debug("DcmWorklistScu:processWorklistEntry:VGR_PRIVATE_CLINICID_TAG:" + clinicID);
		
		// Find matching Worklist Entries from database
		List<WorklistEntry> matchingEntries = searchMatchingWorklistEntries(querySet);
		
		// An empty list means either no match or a failed search; see
		// searchMatchingWorklistEntries.
		return matchingEntries;
	}
	
	/**
	 * Copies patient criteria from the query. The external ID is always set, even when null. Names
	 * and birth date are set only when the query carried a non-empty value.
	 */
	private void parsePatientInfo(AttributeList list, MWLQueryIdentifierDataset id) {
		CPatient cpatient = StorageMsgIn.patientFromAttribList(list);
		id.setPatientId(cpatient.getPerson().getExternalID());
		
		if(cpatient.getFirstName() != null && !cpatient.getFirstName().isEmpty()) {
			id.setPatientFirstName(cpatient.getPerson().getFirstName());
		}
		
		if(cpatient.getLastName() != null && !cpatient.getLastName().isEmpty()) {
			id.setPatientLastName(cpatient.getPerson().getLastName());
		}
		
		if(cpatient.getBirthDate() != null && !cpatient.getBirthDate().isEmpty()) {
			// Only a positive converted date is used, so a zero or negative result leaves the
			// birth date criterion unset.
			int birthDate = cpatient.getBirthDateAsInt();
			if(birthDate > 0) {
				id.setPatientBirthDate(birthDate);
			}
		}
	}
	
	/**************************************************************************
	 * Search the worklist entries according to the query.
	 * 
	 * @param identifier The query identifier dataset
	 * @return returns worklist entries as a list.
	 *************************************************************************/
	private List<WorklistEntry> searchMatchingWorklistEntries(MWLQueryIdentifierDataset identifier) {
		// Starts out as an empty list, so every failure path below still returns a non-null list.
		List<WorklistEntry> resultEntries = new LinkedList<WorklistEntry>();

		try {
			// Every exception, remote or not, is logged and swallowed. The caller then sees an
			// empty result, as if nothing matched.
			resultEntries = m_ResourceProxy.searchWorklistEntries(identifier);
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		
		return resultEntries;
	}
	
	/**************************************************************************
	 * Enters the List of Worklist Entries into a LinkList of Attribute Lists, 
	 * which are used as the query responses
	 * 
	 * @param entries The worklist entries
	 *************************************************************************/
	public void createResponsesFromWorklistEntries(List<WorklistEntry> entries) {
		// The list is replaced when it already holds responses and reused when empty, so one call
		// never appends to the responses of an earlier call.
		if(m_WorklistResponses == null || !m_WorklistResponses.isEmpty()) {
			m_WorklistResponses = new LinkedList<AttributeList>();
		}
		
		//Call the Modules and put the Modules into the Responses.
		for (WorklistEntry entry : entries) {
			// Null when any module fails; that null is still added as a list element.
			AttributeList alist = attribListFromWorklistEntry(entry);
			m_WorklistResponses.add(alist);
		}
	}
	
	/**
	 * Builds the response modules in a fixed order, and the first failing module makes the whole
	 * entry null. The character set is read after the procedure modules but before the modules
	 * that write person names.
	 */
	private AttributeList attribListFromWorklistEntry(WorklistEntry entry) {
		AttributeList attributeList = new AttributeList();

		// Create Scheduled Procedure Step module. The most important.
		if (!setScheduledProcedureStepSequence(attributeList, entry)) {
			return null;
		}

		// Create Requested Procedure module
		if (!setRequestedProcedure(attributeList, entry)) {
			return null;
		}

		// Get the Specific Character set of the list
		SpecificCharacterSet cs = new SpecificCharacterSet(
				Attribute.getStringValues(attributeList, TagFromName.SpecificCharacterSet));

		// Imaging service request module
		if (!setImagingServiceRequest(attributeList, entry, cs)) {
			return null;
		}

		// Visit module
		if (!setVisit(attributeList, entry)) {
			return null;
		}

		// Get the Patient module
		Person patient = null;
		// Only a positive patient ID triggers a lookup. Otherwise patient stays null, which makes
		// setPatientDemographic return false and drops this entry.
		if (entry.getPatientID() > 0) {
			try {
				CPerson cperson = m_ResourceProxy.selectCPerson(entry.getPatientID());
				// A lookup failure drops the entry rather than returning it without patient data.
				patient = cperson.getPerson();
			} catch (Exception e) {
				log.error("Failed to find person from database.");
				return null;
			}
		}

		// Patient identification module
		if (!setPatientIdentification(attributeList, entry, cs, patient)) {
			return null;
		}

		// Patient demographic module
		if (!setPatientDemographic(attributeList, entry, patient)) {
			return null;
		}

		// Setting the custom module
		if (!setCustomModule(attributeList, entry)) {
			return null;
		}

		return attributeList;
	}
	
	/**************************************************************************
	 * Created the module Scheduled Procedure Step
	 * 
	 * @param list
	 *            The AttributeList to create the module in.
	 * @param entry
	 *            The database entry containing the information.
	 * @return True if successful.
	 *************************************************************************/
	private boolean setScheduledProcedureStepSequence(AttributeList list, WorklistEntry entry) {
		try {
			// Always one item, holding only the step keys found in m_ReturnAttributes. A null
			// database value is sent as an empty string.
			SequenceAttribute sa = new SequenceAttribute(TagFromName.ScheduledProcedureStepSequence);
			AttributeList sqaList = new AttributeList();

			// ScheduledStationAETitle
			if (m_ReturnAttributes.contains(TagFromName.ScheduledStationAETitle)) {
				String aetitle = (entry.getScheduledAet() != null) ? entry.getScheduledAet() : "";
				// The mandatory group in calculatePatientReturnAttributes does not include the AE
				// title, so it is returned only when the query names it at the top level.
				sqaList.put(DicomModuleConstructUtil.createApplicationEntityAttribute(
						TagFromName.ScheduledStationAETitle, aetitle, "ScheduledStationAETitle"));
			}

			// ScheduledProcedureStepStartDate
			if (m_ReturnAttributes.contains(TagFromName.ScheduledProcedureStepStartDate)) {
				int spsStartDate = entry.getStartDate();
				sqaList.put(DicomModuleConstructUtil.createDateAttribute(TagFromName.ScheduledProcedureStepStartDate,
						spsStartDate, "ScheduledProcedureStepStartDate"));
			}

			// ScheduledProcedureStepStartTime
			if (m_ReturnAttributes.contains(TagFromName.ScheduledProcedureStepStartTime)) {
				int spsStartTime = entry.getStartTime();
				sqaList.put(DicomModuleConstructUtil.createTimeAttribute(TagFromName.ScheduledProcedureStepStartTime,
						spsStartTime, "ScheduledProcedureStepStartTime"));
			}

			// Modality
			if (m_ReturnAttributes.contains(TagFromName.Modality)) {
				String modality = (entry.getModality() != null) ? entry.getModality() : "";
				sqaList.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.Modality, modality,
						"Modality"));
			}

			// Needed for sequence specific character set
			SpecificCharacterSet cs = new SpecificCharacterSet(
					Attribute.getStringValues(sqaList, TagFromName.SpecificCharacterSet));

			// ScheduledPerformingPhysicianName
			if (m_ReturnAttributes.contains(TagFromName.ScheduledPerformingPhysicianName)) {
				// Person name as Last^First, e.g. last "Lee", first "Ann" gives "Lee^Ann". A
				// missing last name with a first name gives "^Ann", and a null first name gives
				// just the last name.
				String ppLastName = (entry.getPerformingPhysLastName() != null) ? entry.getPerformingPhysLastName()
						: "";
				if (ppLastName != null) {
					if (entry.getPerformingPhysFirstName() != null) {
						ppLastName += ("^" + entry.getPerformingPhysFirstName());
					}
					sqaList.put(DicomModuleConstructUtil.createPersonNameAttribute(
							TagFromName.ScheduledPerformingPhysicianName, ppLastName, "PerformingPhysicianName", cs));
				}
			}

			// ScheduledProcedureStepDescription
			if (m_ReturnAttributes.contains(TagFromName.ScheduledProcedureStepDescription)) {
				String spsDescription = (entry.getStepDesc() != null) ? entry.getStepDesc() : "";
				sqaList.put(DicomModuleConstructUtil.createLongStringAttribute(
						TagFromName.ScheduledProcedureStepDescription, spsDescription,
						"ScheduledProcedureStepDescription"));
			}

			// ScheduledStationName
			// TODO: Add it to the database
			if (m_ReturnAttributes.contains(TagFromName.ScheduledStationName)) {
				// Sent as an empty value whenever it is requested, because the entry carries no
				// station name.
				String ssName = "";
				sqaList.put(DicomModuleConstructUtil.createShortStringAttribute(TagFromName.ScheduledStationName,
						ssName, "ScheduledStationName"));
			}

			// ScheduledProcedureStepLocation
			// TODO: Add it to the database
			if (m_ReturnAttributes.contains(TagFromName.ScheduledProcedureStepLocation)) {
				String spsLocation = "";
				sqaList.put(DicomModuleConstructUtil.createShortStringAttribute(
						TagFromName.ScheduledProcedureStepLocation, spsLocation, "ScheduledProcedureStepLocation"));
			}

			// ScheduledProcedureStepID
			if (m_ReturnAttributes.contains(TagFromName.ScheduledProcedureStepID)) {
				String spsId = (entry.getStepID() != null) ? entry.getStepID() : "";
				sqaList.put(DicomModuleConstructUtil.createShortStringAttribute(TagFromName.ScheduledProcedureStepID,
						spsId, "ScheduledProcedureStepID"));
			}

			// Add sub-sequence
			sa.addItem(sqaList);

			// Add sequence to the list
			list.put(sa);

		} catch (Exception e) {
			log.error("Failed to create ScheduledProcedureStep module.", e);
			return false;
		}

		return true;
	}

	/**************************************************************************
	 * Created the Requested Procedure module
	 * 
	 * @param list
	 *            The list to be modified.
	 * @param entry
	 *            The Worklist entry.
	 * @return True if successful.
	 *************************************************************************/
	private boolean setRequestedProcedure(AttributeList list, WorklistEntry entry) {
		try {
			// Requested procedure module
			// RequestedProcedureId
			if (m_ReturnAttributes.contains(TagFromName.RequestedProcedureID)) {
				String procedureId = (entry.getProcedureID() != null) ? entry.getProcedureID() : "";
				list.put(DicomModuleConstructUtil.createShortStringAttribute(TagFromName.RequestedProcedureID,
						procedureId, "RequestedProcedureID"));
			}

			// RequestedProcedureDescription
			if (m_ReturnAttributes.contains(TagFromName.RequestedProcedureDescription)) {
				String procedureDescription = (entry.getProcedureDesc() != null) ? entry.getProcedureDesc() : "";
				list.put(DicomModuleConstructUtil.createLongStringAttribute(TagFromName.RequestedProcedureDescription,
						procedureDescription, "RequestedProcedureDescription"));
			}

			// StudyInstanceUID
			if (m_ReturnAttributes.contains(TagFromName.StudyInstanceUID)) {
				String studyInstanceUID = (entry.getStudyInstanceUID() != null) ? entry.getStudyInstanceUID() : "";
				list.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.StudyInstanceUID, studyInstanceUID,
						"StudyInstanceUID"));
			}

			// ReferencedStudySequence
			// TODO: Add Referenced Study Sequence to the database
			if (m_ReturnAttributes.contains(TagFromName.ReferencedStudySequence)) {
				// Returned as an empty sequence with no items.
				SequenceAttribute studySeq = new SequenceAttribute(TagFromName.ReferencedStudySequence);

				list.put(studySeq);
			}

			// RequestedProcedurePriority
			// TODO: Add Requested Procedure Priority to the database
			if (m_ReturnAttributes.contains(TagFromName.RequestedProcedurePriority)) {
				String rpPriority = "";

				list.put(DicomModuleConstructUtil.createShortStringAttribute(TagFromName.RequestedProcedurePriority,
						rpPriority, "RequestedProcedurePriority"));
			}

			// PatientTransportArrangements
			// TODO: Add Patient Transport Arrangements to the database
			if (m_ReturnAttributes.contains(TagFromName.PatientTransportArrangements)) {
				String ptArrangements = "";

				list.put(DicomModuleConstructUtil.createLongStringAttribute(TagFromName.PatientTransportArrangements,
						ptArrangements, "PatientTransportArrangements"));
			}

		} catch (Exception e) {
			log.error("Failed to set Requested Procedure.", e);
			return false;
		}

		return true;
	}

	/**************************************************************************
	 * Created the Imaging Service Request module
	 * 
	 * @param list
	 *            The list to create the module in.
	 * @param entry
	 *            The Worklist entry.
	 * @param cs
	 *            The specific Character Set.
	 * @return True if successful.
	 *
	 *************************************************************************/
	private boolean setImagingServiceRequest(AttributeList list, WorklistEntry entry, SpecificCharacterSet cs) {
		try {
			// AccessionNumber
			if (m_ReturnAttributes.contains(TagFromName.AccessionNumber)) {
				String accessionNumber = (entry.getAccessionNumber() != null) ? entry.getAccessionNumber() : "";
				list.put(DicomModuleConstructUtil.createShortStringAttribute(TagFromName.AccessionNumber,
						accessionNumber, "AccessionNumber"));
			}

			// RequestingPhysician
			if (m_ReturnAttributes.contains(TagFromName.RequestingPhysician)) {
				// Unlike the scheduled physician, the first name is appended only when the last
				// name is non-empty. For example, last "" and first "Ann" gives "", while last
				// "Lee" and first "" gives "Lee".
				String rpLastName = (entry.getRequestingPhysLastName() != null) ? entry.getRequestingPhysLastName()
						: "";

				if (!rpLastName.isEmpty()) {
					String rpFirstName = (entry.getRequestingPhysFirstName() != null)
							? entry.getRequestingPhysFirstName()
							: "";
					rpLastName += (!rpFirstName.isEmpty()) ? "^" + rpFirstName : "";
				}

				list.put(DicomModuleConstructUtil.createPersonNameAttribute(TagFromName.RequestingPhysician,
						rpLastName, "RequestingPhysician", cs));
			}

			// ReferringPhysician
			if (m_ReturnAttributes.contains(TagFromName.ReferringPhysicianName)) {
				// Same Last^First rule as the requesting physician.
				String rpLastName = (entry.getReferringPhysLastName() != null) ? entry.getReferringPhysLastName() : "";

				if (!rpLastName.isEmpty()) {
					String rpFirstName = (entry.getReferringPhysFirstName() != null)
							? entry.getReferringPhysFirstName()
							: "";
					rpLastName += (!rpFirstName.isEmpty()) ? "^" + rpFirstName : "";
				}
				list.put(DicomModuleConstructUtil.createPersonNameAttribute(TagFromName.ReferringPhysicianName,
						rpLastName, "ReferringPhysicianName", cs));
			}

		} catch (Exception e) {
			log.error("Failed to set Imaging Service Request.", e);
			return false;
		}

		return true;
	}

	/**************************************************************************
	 * Created the Visit module
	 * 
	 * @param list
	 *            The list to create the module in.
	 * @param entry
	 *            The Worklist entry.
	 * @return True if successful.
	 *
	 *************************************************************************/
	private boolean setVisit(AttributeList list, WorklistEntry entry) {
		// TODO: This module is not filled on Romexis's side yet.
		try {
			// AdmissionId
			if (m_ReturnAttributes.contains(TagFromName.AdmissionID)) {
				// Every visit key is returned with an empty value or an empty sequence, whatever
				// the entry holds.
				String admissionId = "";
				list.put(DicomModuleConstructUtil.createLongStringAttribute(TagFromName.AdmissionID, admissionId,
						"AdmissionID"));
			}

			// CurrentPatientLocation
			if (m_ReturnAttributes.contains(TagFromName.CurrentPatientLocation)) {
				String currentPatientLocation = "";
				list.put(DicomModuleConstructUtil.createLongStringAttribute(TagFromName.CurrentPatientLocation,
						currentPatientLocation, "CurrentPatientLocation"));
			}

			// ReferencedPatientSequence
			if (m_ReturnAttributes.contains(TagFromName.ReferencedPatientSequence)) {
				SequenceAttribute seq = new SequenceAttribute(TagFromName.ReferencedPatientSequence);
				list.put(seq);
			}

		} catch (Exception e) {
			log.error("Failed set Visits.", e);
			return false;
		}

		return true;
	}

	/**************************************************************************
	 * Created the Patient Identification module
	 * 
	 * @param list
	 *            The list to create the module in.
	 * @param entry
	 *            The Worklist entry.
	 * @param cs
	 *            The specific Character Set.
	 * @param patient
	 *            The patient entry.
	 * @return True if successful.
	 *
	 *************************************************************************/
	private boolean setPatientIdentification(AttributeList list, WorklistEntry entry, SpecificCharacterSet cs,
			Person patient) {
		try {

			// With no patient, the method still succeeds, but name and ID are left out. In
			// practice setPatientDemographic then rejects the entry.
			if (patient != null) {
				// PatientName
				if (m_ReturnAttributes.contains(TagFromName.PatientName)) {
					String patientName = StorageMsgOut.getPersonNameString(patient);
					patientName = (patientName != null) ? patientName : "";
					list.put(DicomModuleConstructUtil.createPersonNameAttribute(TagFromName.PatientName, patientName,
							"PatientName", cs));
				}

				// PatientId
				if (m_ReturnAttributes.contains(TagFromName.PatientID)) {
					// The external ID is what the query side matches as PatientID in
					// parsePatientInfo.
					String patientId = (patient.getExternalID() != null) ? patient.getExternalID() : "";
					list.put(DicomModuleConstructUtil.createLongStringAttribute(TagFromName.PatientID, patientId,
							"PatientID"));
				}
			}
		} catch (Exception e) {
			log.error("Failed to set Patient Identification Module.", e);
			return false;
		}

		return true;
	}

	/**************************************************************************
	 * Created the Patient Demographic module
	 * 
	 * @param list
	 *            The list to create the module in.
	 * @param entry
	 *            The Worklist entry.
	 * @param patient
	 *            The patient entry.
	 * @return True if successful, false also when there is no patient.
	 *
	 *************************************************************************/
	private boolean setPatientDemographic(AttributeList list, WorklistEntry entry, Person patient) {
		// A null patient fails this module, so attribListFromWorklistEntry returns null for the
		// entry.
		if (patient == null)
			return false;

		try {
			// PatientBirthDate
			if (m_ReturnAttributes.contains(TagFromName.PatientBirthDate)) {
				// The stored integer date is passed as it is to the date attribute builder.
				int birthDate = patient.getDateOfBirth();
				list.put(DicomModuleConstructUtil.createDateAttribute(TagFromName.PatientBirthDate, birthDate,
						"PatientBirthDate"));
			}

			// PatientSex
			if (m_ReturnAttributes.contains(TagFromName.PatientSex)) {
				String sex = (patient.getGender() != null) ? patient.getGender() : "";
				list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.PatientSex, sex, "PatientSex"));
			}

			// PatientWeight
			// TODO: Add the patient's weight to the Database
			if (m_ReturnAttributes.contains(TagFromName.PatientWeight)) {
				String weight = "";
				list.put(DicomModuleConstructUtil.createDecimalStringAttribute(TagFromName.PatientWeight, weight,
						"PatientWeight"));
			}

			// Confidentiality constraints
			// TODO: Add to database
			if (m_ReturnAttributes.contains(TagFromName.ConfidentialityConstraintOnPatientDataDescription)) {
				String conf = "";
				list.put(DicomModuleConstructUtil.createLongStringAttribute(
						TagFromName.ConfidentialityConstraintOnPatientDataDescription, conf,
						"ConfidentialityConstraintOnPatientDataDescription"));
			}
		} catch (Exception e) {
			log.error("Failed to set Patient Demographic module.", e);
			return false;
		}

		return true;
	}

	/**************************************************************************
	 * Created the custom module
	 * 
	 * @param list
	 *            The list to create the module in.
	 * @param entry
	 *            The Worklist entry.
	 * @return True if successful.
	 *
	 *************************************************************************/
	private boolean setCustomModule(AttributeList list, WorklistEntry entry) {
		// Unlike the other modules, these private attributes are left out entirely when the value
		// is null or empty, instead of being sent empty.
		AttributeTag tag;

		try {
			// ProviderID
			tag = new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_PROVIDERID_TAG);
			if (m_ReturnAttributes.contains(tag)) {
				String providerId = (entry.getProviderID() != null) ? entry.getProviderID() : "";
				if (!providerId.isEmpty()) {
					list.put(DicomModuleConstructUtil.createLongStringAttribute(tag, providerId, "ProviderID"));
				}
			}

			// ScannerID
			tag = new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_SCANNERID_TAG);
			if (m_ReturnAttributes.contains(tag)) {
				String scannerId = (entry.getScannerID() != null) ? entry.getScannerID() : "";
				if (!scannerId.isEmpty()) {
					list.put(DicomModuleConstructUtil.createLongStringAttribute(tag, scannerId, "ScannerID"));
				}

			}

			// ClinicID
			tag = new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_CLINICID_TAG);
			if (m_ReturnAttributes.contains(tag)) {
				String clinicId = (entry.getClinicID() != null) ? entry.getClinicID() : "";
				if (!clinicId.isEmpty()) {
					list.put(DicomModuleConstructUtil.createLongStringAttribute(tag, clinicId, "ClinicID"));
				}
			}
		} catch (Exception e) {
			log.error("Failed to set custom module.", e);
			return false;
		}

		return true;
	}
	
	/**************************************************************************
	 * Populates the list of supported attributes. This list includes 
	 * all attributes that can be returned in a worklist response.
	 *************************************************************************/
	private void populateSupportedAttributes() {

		// All Scheduled Procedure Step Level module
		m_SupportedAttributes.add(TagFromName.ScheduledProcedureStepSequence);
		// Only membership is tested, so re-adding on every query is harmless; a Set ignores
		// duplicates.
		m_SupportedAttributes.add(TagFromName.ScheduledStationAETitle);
		m_SupportedAttributes.add(TagFromName.ScheduledProcedureStepStartDate);
		m_SupportedAttributes.add(TagFromName.ScheduledProcedureStepStartTime);
		m_SupportedAttributes.add(TagFromName.Modality);
		m_SupportedAttributes.add(TagFromName.ScheduledPerformingPhysicianName);
		m_SupportedAttributes.add(TagFromName.ScheduledProcedureStepDescription);
		m_SupportedAttributes.add(TagFromName.ScheduledStationName);
		m_SupportedAttributes.add(TagFromName.ScheduledProcedureStepLocation);
		m_SupportedAttributes.add(TagFromName.ScheduledProcedureStepID);
		
		// Requested Procedure module
		m_SupportedAttributes.add(TagFromName.RequestedProcedureID);
		m_SupportedAttributes.add(TagFromName.RequestedProcedureDescription);
		m_SupportedAttributes.add(TagFromName.StudyInstanceUID);
		m_SupportedAttributes.add(TagFromName.ReferencedStudySequence);
		m_SupportedAttributes.add(TagFromName.RequestedProcedurePriority);
		m_SupportedAttributes.add(TagFromName.PatientTransportArrangements);
		
		//Imaging Service module
		m_SupportedAttributes.add(TagFromName.AccessionNumber);
		m_SupportedAttributes.add(TagFromName.RequestingPhysician);
		m_SupportedAttributes.add(TagFromName.ReferringPhysicianName);
		
		// Visit module
		//TODO: currently only one level attribute tags are supported
		m_SupportedAttributes.add(TagFromName.AdmissionID);
		m_SupportedAttributes.add(TagFromName.CurrentPatientLocation);
		m_SupportedAttributes.add(TagFromName.ReferencedPatientSequence);
		
		// Patient Identification module
		m_SupportedAttributes.add(TagFromName.PatientName);
		m_SupportedAttributes.add(TagFromName.PatientID);
		
		// Patient Demographic module
		m_SupportedAttributes.add(TagFromName.PatientBirthDate);
		m_SupportedAttributes.add(TagFromName.PatientSex);
		m_SupportedAttributes.add(TagFromName.PatientWeight);
		m_SupportedAttributes.add(TagFromName.ConfidentialityConstraintOnPatientDataDescription);
		
		// Custom attributes module
		m_SupportedAttributes.add(new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_PROVIDERID_TAG));
		// These must be built from the same group and element constants as in createWorklistEntry
		// and setCustomModule.
		m_SupportedAttributes.add(new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_SCANNERID_TAG));
		m_SupportedAttributes.add(new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_CLINICID_TAG));
	}
	
	/**************************************************************************
	 * Collects the top level attribute keys of the query that are returned
	 * in the response. Unsupported keys are stored separately, and the
	 * mandatory return keys are always added.
	 * 
	 * @param queryList
	 *  The worklist query
	 *************************************************************************/
	private void calculatePatientReturnAttributes(AttributeList queryList) {
		
		// Parse all attribute keys from the Query list
		for (Map.Entry<AttributeTag, Attribute> entry : queryList.entrySet()) {
			
			// If one of the attribute in the parsed list is
			// not supported by us, then store it in the
			// unsupported keys set
			if (!isAttributeSupported(entry.getValue())) {
				// Only top-level query keys are visited. Keys inside sequence items are never
				// classified, so step sub-keys outside the mandatory group count only when they
				// appear at the top level.
				m_UnsupportedKeys.add(entry.getKey());
			} else {
				// Store attributes
				m_ReturnAttributes.add(entry.getKey());
			}
		}
		
		// Following attributes are always in the response.
		m_ReturnAttributes.add(TagFromName.ScheduledProcedureStepSequence);
		// These are added whatever the query asked for. Removing one means it is returned only
		// when the query names it at the top level.
		m_ReturnAttributes.add(TagFromName.ScheduledProcedureStepStartDate);
		m_ReturnAttributes.add(TagFromName.ScheduledProcedureStepStartTime);
		m_ReturnAttributes.add(TagFromName.Modality);
		m_ReturnAttributes.add(TagFromName.ScheduledPerformingPhysicianName);
		
		// Patient name and ID are also only written when a patient record was found.
		m_ReturnAttributes.add(TagFromName.PatientName);
		m_ReturnAttributes.add(TagFromName.PatientID);
	}
	
	/**
	 * Checks if the attribute is mentioned
	 * to be supported by us.
	 * 
	 * @param attribute
	 *  The attribute to be checked
	 * @return True if the attribute is listed as supported, otherwise false
	 */
	private boolean isAttributeSupported(Attribute attribute) {

		// The constructor always creates the set, so this guard only matters if the field is later
		// set to null.
		if (m_SupportedAttributes == null)
			return false;

		// The set lookup compares the attribute's tag, so it must run after
		// populateSupportedAttributes has filled the set.
		return m_SupportedAttributes.contains(attribute.getTag());
	}

	/**
	 * Returns the set of all unsupported query attribute
	 * keys
	 * 
	 * @return the set of unsupported attribute keys
	 */
	public Set<AttributeTag> getUnsupportedKeys() {
		// Returns the live set, including keys gathered by earlier queries on this instance.
		return m_UnsupportedKeys;
	}
}
