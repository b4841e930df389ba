/*
 * Builds the DICOM attribute list for a performed procedure step message from a worklist entry,
 * the procedure step, the study, the target AE and one series, and can serialise it to bytes
 * through IdentifierMessage. getAttributeLists calls the module builders in a fixed order, each of
 * which writes into the one shared AttributeList and reports failure as false instead of throwing.
 * The command field decides which modules and attributes are written: 320 and 33088 get the full
 * set including patient, scheduled step and performed series data, while 288 gets a reduced set in
 * which many empty attributes are left out. A radiation dose part is built last from per-image
 * exposure values of the series.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.ApplicationEntityAttribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.DateAttribute;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.PersonNameAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.ShortStringAttribute;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.TimeAttribute;

import java.util.LinkedList;
import java.util.Locale;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.DcmConstants;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;

import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageParam;

import solmetra.typesg.Person;

public class MppsMsg {

	/**
	 * Builds the list with getAttributeLists and encodes it with the given transfer syntax UID;
	 * any exception from the encoding step is passed on to the caller.
	 */
	public static byte[] getAttributeListBytes(String transferSyntaxUID, int commandField, CWorklistEntry worklistEntry, CStudy cstudy,
			PerformedProcedureStep pps, CDicomAe cae, CSeries cseries) throws Exception
	{
		AttributeList list = getAttributeLists(worklistEntry, pps, cstudy,cae, cseries, commandField);
		IdentifierMessage id = new IdentifierMessage(list,transferSyntaxUID);
		return id.getBytes();

	}

	/**
	 * Gets attribute list from data
	 * @param worklistEntry	Worklist entry the procedure step belongs to
	 * @param pps	Current performed procedure step information
	 * @param commandField  DIMSE command field of the message
	 * @return	AttributesList to be sent to SCP, or null on failure
	 */
	public static AttributeList getAttributeLists(CWorklistEntry worklistEntry, PerformedProcedureStep pps, CStudy cstudy, CDicomAe cae, CSeries cseries, int commandField)
	{
		// Character set, SOP common attributes, information module and dose module failures are
		// only logged so the list is still returned, but a failed relationship module or image
		// acquisition results module makes the whole call return null.
		AttributeList list = new AttributeList();
		// Stays null if the SOP common block fails before the character set is built; that null is
		// then passed to the person name builders further down.
		SpecificCharacterSet cs=null;

		try {
			// The SOP Class UID is a fixed string, and the instance UID comes from the procedure
			// step so that later messages about the same step can carry the same UID.
			list.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.SOPClassUID, "1.2.840.10008.3.1.2.3.3", "SOPClassUID"));
			list.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.SOPInstanceUID, pps.getPpsInstanceUID(), "SOPInstanceUID"));

			// Add specific character set tag
			int savedCSet = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_CHARACTER_SET, 1);
			// The saved setting is a numeric code (default 1) that StorageMsgOut maps to a DICOM
			// character set term, which is used both for the attribute and for encoding person
			// names.
			String encoding = StorageMsgOut.getCharSetByRxCode(savedCSet);
			cs = new SpecificCharacterSet(new String[] {encoding});

			CodeStringAttribute scsAttribute = new CodeStringAttribute(TagFromName.SpecificCharacterSet);
			scsAttribute.addValue(encoding);
			// The Specific Character Set attribute is added only when the mapped encoding actually
			// gave it a value.
			if (scsAttribute != null && scsAttribute.getSingleStringValueOrNull() !=  null){
				list.put(scsAttribute);
			}
		} catch (Exception e) {
			String msg = "MppsMsg.getAttributeLists: Failed to set SOP Common module.";
			RxLogWriter.LOG.info(msg);
		}

		// Patient and scheduled step data are written only for command fields 320 and 33088; any
		// other field skips this module entirely.
		if (commandField == 320 || commandField == 33088){
			if (setPerformedProcedureStepRelationshipModuleList(list, worklistEntry, cs) == false){
				String msg = "MppsMsg.getAttributeLists: failed to create Performed Procedure Step Relationship Module";
				RxLogWriter.LOG.info(msg);
				return null;
			}
		}

		// Performed Procedure Step Information
		if (setPerformedProcedureStepInformationModule(list, pps, commandField)==false)
		{
			// A failure here is only logged, so the list may hold a partly filled information
			// module, because the builder returns false after whatever attributes it had already
			// put.
			String msg = "MppsMsg.getAttributeLists: failed to create Performed Procedure Step Information Module";
			RxLogWriter.LOG.info(msg);
		}

		// Image Acquisition Results
		if (setImageAcquisitionResultsModule(list, worklistEntry, pps, cstudy, cae, cseries, cs, commandField)==false)
		{
			String msg = "MppsMsg.getAttributeLists: failed to create Image Acquisition Results Module";
			RxLogWriter.LOG.info(msg);
			// Unlike the information module, a failed image acquisition results module aborts the
			// whole list.
			return null;
		}
		
		// The only way this returns false is a null series, so a missing series is logged here but
		// does not discard the list.
		if (addRadiationDoseModule(cseries, list)==false)
		{
			String msg = "MppsMsg.getAttributeLists: failed to create Radiation Dose Module";
			RxLogWriter.LOG.info(msg);
		}
		
		
		return list;
	}


	/**
	 * Create Performed Procedure Step Relationship Module
	 */
	public static boolean setPerformedProcedureStepRelationshipModuleList(AttributeList list, CWorklistEntry worklistEntry, SpecificCharacterSet cs) {

		// Any exception, including one thrown by addScheduledStepAttributeSequence, is turned into
		// a false return; attributes put before the failure stay in the list.
		try {
			Person patient = worklistEntry.getPerson();

			// Defaults mean a null patient still produces every patient tag, each as a zero-length
			// attribute.
			String patientName = "";
			String patientID = "";
			int birthDate = -1;
			String patientSex = "";

			if (patient != null) {
				patientID = patient.getExternalID() != null ? patient.getExternalID() : "";
				birthDate = patient.getDateOfBirth() > 0 ? patient.getDateOfBirth() : -1;

				patientName = StorageMsgOut.getPersonNameString(patient);
				patientName = patientName != null ? patientName : "";

				patientSex = patient.getGender() != null ? patient.getGender() : "";
				// Only the codes M, F and O are passed on; any other gender value, such as "U" or
				// lowercase "m", becomes an empty Patient Sex.
				if (!patientSex.equals("M") && !patientSex.equals("F") && !patientSex.equals("O")) {
					patientSex = "";
				}
			} else {
				RxLogWriter.LOG.info("MppsMsg.setPerformedProcedureStepRelationshipModuleList WARNING: Patient is null.");
			}

			// The Scheduled Step Attributes Sequence is written before the patient attributes and
			// uses only worklist entry fields, so it is present even when the patient is null.
			addScheduledStepAttributeSequence(worklistEntry, list);

			// Each patient value is written either filled or as an empty attribute of the same
			// type, so the tag is always present in the list.
			if (!patientName.isEmpty()) {
				list.put(DicomModuleConstructUtil.createPersonNameAttribute(TagFromName.PatientName, patientName, "PatientName", cs));
			} else {
				list.put(new PersonNameAttribute(TagFromName.PatientName));
			}

			if (!patientID.isEmpty()) {
				list.put(DicomModuleConstructUtil.createLongStringAttribute(TagFromName.PatientID, patientID, "PatientID"));
			} else {
				list.put(new LongStringAttribute(TagFromName.PatientID));
			}

			if (birthDate > 0) {
				list.put(DicomModuleConstructUtil.createDateAttribute(TagFromName.PatientBirthDate, birthDate, "PatientBirthDate"));
			} else {
				list.put(new DateAttribute(TagFromName.PatientBirthDate));
			}
			
		

			if (!patientSex.isEmpty()) {
				list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.PatientSex, patientSex, "PatientSex"));
			} else {
				list.put(new CodeStringAttribute(TagFromName.PatientSex));
			}


			//Referenced Patient Sequence
			list.put(new SequenceAttribute(TagFromName.ReferencedPatientSequence));		
		} catch (Exception e) {
			// The exception is swallowed without logging; the caller logs a generic message
			// instead.
			return false;
		}

		return true;
	}

	/**
	 * Create Performed Procedure Step Information Module
	 */
	public static boolean setPerformedProcedureStepInformationModule(AttributeList list, PerformedProcedureStep pps, int commandField)
	{
		// Mandatory values throw inside the try so that the first missing one stops the module and
		// yields false, leaving the attributes put so far in the list.
		try {

			// Step ID, station AE title, station name, location and start date and time are
			// written only for 320 and 33088.
			if (commandField == 320 || commandField == 33088) {

				// Performed Procedure Step ID
				String stepId = pps.getStepID();
				// A missing step ID or AE title is treated as fatal for this module, while missing
				// station name and location only give empty attributes.
				if (stepId == null || stepId.isEmpty()){
					throw new Exception("Step id is null or empty.");
				} else {
					list.put(DicomModuleConstructUtil.createShortStringAttribute(TagFromName.PerformedProcedureStepID, stepId, "PerformedProcedureStepID"));
				}


				// Performed Station AE Title
				String performedStationAETitle = pps.getPerformedStationAeTitle();
				if (performedStationAETitle == null || performedStationAETitle.isEmpty()) {
					throw new Exception("Performed Station AE Title is null or empty");
				} else {
					list.put(DicomModuleConstructUtil.createApplicationEntityAttribute(TagFromName.PerformedStationAETitle, performedStationAETitle, "PerformedStationAETitle"));
				}

				// Performed Station Name
				String performedStationName = pps.getPerformedStationName() != null ? pps.getPerformedStationName() : "";
				// An empty station name is still sent as a zero-length attribute so the tag
				// exists.
				if (!performedStationName.isEmpty()) {
					list.put(DicomModuleConstructUtil.createShortStringAttribute(TagFromName.PerformedStationName, performedStationName, "PerformedStationName"));
				} else {
					list.put(new ShortStringAttribute(TagFromName.PerformedStationName));
				}

				// Performed Location
				String performedLocation = pps.getPerformedLocation() != null ? pps.getPerformedLocation() : "";

				if (!performedLocation.isEmpty()) {
					list.put(DicomModuleConstructUtil.createShortStringAttribute(TagFromName.PerformedLocation, performedLocation, "PerformedLocation"));
				} else {
					list.put(new ShortStringAttribute(TagFromName.PerformedLocation));
				}


				// Performed Procedure Step Start Date

				int startDate = pps.getStartDate();

				// Only negative dates are rejected, so a start date of 0 is still passed to
				// createDateAttribute.
				if (startDate < 0) {
					throw new Exception("Step start date is invalid. Value: "+startDate);
				} else {
					list.put(DicomModuleConstructUtil.createDateAttribute(TagFromName.PerformedProcedureStepStartDate, startDate, "PerformedProcedureStepStartDate"));
				}

				// Performed Procedure Step Start Time

				int startTime = pps.getStartTime();

				if (startTime < 0) {
					throw new Exception("Performed Procedure Step Start Time is invalid. Value: "+startTime);
				} else {
					// The integer start time is formatted with seconds before being wrapped; the
					// end time below goes through a different formatter.
					String strTime = RxTimeTools.formatDICOMTimeWithSecs(startTime);
					list.put(DicomModuleConstructUtil.createTimeAttribute(TagFromName.PerformedProcedureStepStartTime, strTime, "PerformedProcedureStepStartTime"));
				}

			}

			// Performed Procedure Step Status
			String stepStatus = pps.getStepStatus() != null ? pps.getStepStatus() : "";

			// An empty status is accepted only for command field 288, and in that case an
			// attribute with an empty string value is still created.
			if (stepStatus.isEmpty() && commandField != 288) {
				throw new Exception("Missing Performed Procedure Step Status.");
			} else {
				list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.PerformedProcedureStepStatus, stepStatus, "PerformedProcedureStepStatus"));
			}


			// Performed Procedure Step Description
			String stepDescription = pps.getStepDescription() != null ? pps.getStepDescription() : "";

			// With 288 an empty description is left out entirely, while every other field gets a
			// zero-length attribute.
			if (!stepDescription.isEmpty()) {
				list.put(DicomModuleConstructUtil.createLongStringAttribute(TagFromName.PerformedProcedureStepDescription, stepDescription, "PerformedProcedureStepDescription"));
			} else if (commandField != 288) {
				list.put(new LongStringAttribute(TagFromName.PerformedProcedureStepDescription));
			}

			// Performed Procedure Type Description
			String typeDescription = pps.getTypeDescription() != null ? pps.getTypeDescription() : "";

			if (!typeDescription.isEmpty()) {
				list.put(DicomModuleConstructUtil.createLongStringAttribute(TagFromName.PerformedProcedureTypeDescription, typeDescription, "PerformedProcedureTypeDescription"));
			} else if (commandField != 288) {
				list.put(new LongStringAttribute(TagFromName.PerformedProcedureTypeDescription));
			}

			// Procedure Code Sequence
			if (commandField != 288) {
				// The Procedure Code Sequence is always written empty, and not at all for 288.
				list.put(new SequenceAttribute(TagFromName.ProcedureCodeSequence));
			}

			// Performed Procedure Step End Day
			int endDate = pps.getEndDate();

			// End date handling by case: a positive date is written; otherwise 320 and 33088 get
			// an empty attribute, 33056 makes the module fail, and 288 leaves the tag out.
			if (endDate > 0){
				list.put(DicomModuleConstructUtil.createDateAttribute(TagFromName.PerformedProcedureStepEndDate, endDate, "PerformedProcedureStepEndDate"));
			} else if (commandField == 320 || commandField == 33088) {
				list.put(new DateAttribute(TagFromName.PerformedProcedureStepEndDate));
			} else if (commandField == 33056) {
				throw new Exception("Missing Performed Procedure Step End Date in SCP.");
			}

			// Performed Procedure Step End Time
			int endTime = pps.getEndTime();
			// End time 0 counts as present here, unlike end date where only positive values are
			// written; a negative time follows the same per-field cases as the end date.
			if (endTime >= 0){

				String strEndTime = RxTimeTools.timeToString(pps.getEndTime());
				list.put(DicomModuleConstructUtil.createTimeAttribute(TagFromName.PerformedProcedureStepEndTime, strEndTime, "PerformedProcedureStepEndTime"));
			} else if (commandField == 320 || commandField == 33088) {
				list.put(new TimeAttribute(TagFromName.PerformedProcedureStepEndTime));
			} else if (commandField == 33056) {
				throw new Exception("Missing Performed Procedure Step End Time in SCP");
			}
			
			//Performed Procedure Step Discontinuation Reason Code Sequence 
			String status = pps.getStepStatus(); 	
			String reasonCode = pps.getDiscontinuationReason(); 	 
			// The reason code sequence is added only when the status is exactly "DISCONTINUED" and
			// a reason code is set, using coding scheme "DCM" and a meaning looked up from the
			// code.
			if (status != null  && status.equals("DISCONTINUED") && reasonCode != null) { 	 
				String meaning = DcmConstants.getProcedureDiscontinuationMeaning(reasonCode); 	
				SequenceAttribute saDisc = DicomModuleConstructUtil.createCodeSequence(TagFromName.PerformedProcedureStepDiscontinuationReasonCodeSequence,reasonCode, "DCM",meaning); 	
				list.put(saDisc);	 	
			}

		} catch (Exception e) {
			// Swallowed without logging, as in the relationship module.
			return false;
		}

		return true;
	}

	/**
	 * Create Image Acquisition Results Module
	 */
	public static boolean setImageAcquisitionResultsModule(AttributeList list, CWorklistEntry worklistEntry, PerformedProcedureStep pps,
			CStudy cstudy, CDicomAe cae, CSeries cseries, SpecificCharacterSet cs, int commandField){

		// Exceptions from this method and from addPerformedSeriesSequence are logged by message
		// and turned into false, which makes getAttributeLists return null.
		try {

			//Modality & Study 

			if (commandField == 320 || commandField == 33088) {


				// Modality is mandatory
				String modality = worklistEntry.getModality();

				// For 320 and 33088 a missing modality in the worklist entry stops the module
				// before anything else is written.
				if (modality == null || modality.isEmpty()) {
					throw new Exception("Missing modality.");
				}

				list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.Modality, modality, "Modality"));

				// The numeric study ID of the study is converted to text; with no study the value
				// falls back to "0", so for example a null cstudy gives StudyID "0".
				String studyId = "";
				if (cstudy != null){
					studyId = Integer.toString(cstudy.getStudy().getStudyID());
					studyId = studyId != null ? studyId : "";				}
				if (studyId.isEmpty()){
					studyId = "0";
				}

				list.put(DicomModuleConstructUtil.createShortStringAttribute(TagFromName.StudyID, studyId, "StudyID"));           
			}

			//Performed Protocol Code Sequence
			if(commandField != 288) {
				// Written as an empty sequence for every field except 288.
				list.put(new SequenceAttribute(TagFromName.PerformedProtocolCodeSequence));
			}

			//Performed Series Sequence 
			addPerformedSeriesSequence(worklistEntry, cstudy, pps, list, cae, cseries, cs, commandField);
		} catch (Exception e) {
			RxLogWriter.LOG.info(e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Builds a one-item sequence from worklist entry fields only; exceptions from the attribute
	 * builders propagate to setPerformedProcedureStepRelationshipModuleList.
	 */
	private static void addScheduledStepAttributeSequence(CWorklistEntry worklistEntry, AttributeList list) throws Exception {


		SequenceAttribute sa = new SequenceAttribute(TagFromName.ScheduledStepAttributesSequence);
		AttributeList sqaList = new AttributeList();

		//StudyInstanceUID
		String studyInstanceUID = worklistEntry.getStudyInstanceUID();
		// The Study Instance UID is passed as it comes from the worklist entry, with no empty or
		// null check of its own.
		sqaList.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.StudyInstanceUID, studyInstanceUID, "StudyInstanceUID"));

		// The Referenced Study Sequence is added with no items.
		SequenceAttribute saRefStudy = new SequenceAttribute(TagFromName.ReferencedStudySequence);
		sqaList.put(saRefStudy);

		//AccessionNumber
		String accessionNumber = worklistEntry.getAccessionNumber() != null ?  worklistEntry.getAccessionNumber() : "";
		// As elsewhere, each missing worklist value becomes a zero-length attribute of the
		// matching type so the tag is still present in the item.
		if (!accessionNumber.isEmpty()) {
			sqaList.put(DicomModuleConstructUtil.createShortStringAttribute(TagFromName.AccessionNumber, accessionNumber, "AccessionNumber"));
		} else {
			sqaList.put(new ShortStringAttribute(TagFromName.AccessionNumber));
		}

		//RequestedProcedureID
		String requestedProcedureID = worklistEntry.getRequestedProcedureID() != null ? worklistEntry.getRequestedProcedureID() : "";

		if (!requestedProcedureID.isEmpty()) {
			sqaList.put(DicomModuleConstructUtil.createShortStringAttribute(TagFromName.RequestedProcedureID, requestedProcedureID, "RequestedProcedureID"));
		} else {
			sqaList.put(new ShortStringAttribute(TagFromName.RequestedProcedureID));
		}

		//RequestedProcedureDescription
		String requestedProcedureDescription = worklistEntry.getRequestedProcedureDescription() != null ? 
				worklistEntry.getRequestedProcedureDescription() : "";

		if (!requestedProcedureDescription.isEmpty()) {
			sqaList.put(DicomModuleConstructUtil.createLongStringAttribute(TagFromName.RequestedProcedureDescription, requestedProcedureDescription, "RequestedProcedureDescription"));
		} else {
			sqaList.put(new LongStringAttribute(TagFromName.RequestedProcedureDescription));
		}

		//ScheduledProcedureStepID
		String scheduledProcedureStepID = worklistEntry.getScheduledProcedureStepID() != null ? 
				worklistEntry.getScheduledProcedureStepID() : "";

		if (!scheduledProcedureStepID.isEmpty()) {
			sqaList.put(DicomModuleConstructUtil.createShortStringAttribute(TagFromName.ScheduledProcedureStepID, scheduledProcedureStepID, "ScheduledProcedureStepID"));
		} else {
			sqaList.put(new ShortStringAttribute(TagFromName.ScheduledProcedureStepID));
		}

		//ScheduledProcedureStepDescription
		String scheduledProcedureStepDescription = worklistEntry.getScheduledProcedureStepDescription() != null ? 
				worklistEntry.getScheduledProcedureStepDescription() : "";

		if (!scheduledProcedureStepDescription.isEmpty()) {

			sqaList.put(DicomModuleConstructUtil.createLongStringAttribute(TagFromName.ScheduledProcedureStepDescription, scheduledProcedureStepDescription, 
					"ScheduledProcedureStepDescription"));
		} else {
			sqaList.put(new LongStringAttribute(TagFromName.ScheduledProcedureStepDescription));
		}
		
		// The Scheduled Protocol Code Sequence is always empty.
		sqaList.put(new SequenceAttribute(TagFromName.ScheduledProtocolCodeSequence));			                        
		// The whole scheduled step data is one item; the sequence is put into the outer list only
		// after the item is complete.
		sa.addItem(sqaList);

		list.put(sa);

	}

	/**
	 * Builds a single Performed Series Sequence item for the one given series and its images;
	 * thrown exceptions are caught by setImageAcquisitionResultsModule.
	 */
	private static void addPerformedSeriesSequence(CWorklistEntry worklistEntry, CStudy cstudy, PerformedProcedureStep pps, AttributeList list, CDicomAe cae, CSeries cseries, SpecificCharacterSet cs, int commandField) throws Exception {

		// The caller invokes this for every command field, so the check here is what limits the
		// sequence to 320 and 33088.
		if (commandField != 320 && commandField != 33088) {
			return; //Performed Series Sequence is added only for these command fields
		}

		SequenceAttribute saSeries = new SequenceAttribute(TagFromName.PerformedSeriesSequence);

		AttributeList sqaListSeries = new AttributeList();

		//Performing Physician's Name
		String performingPhysiciansName = worklistEntry.getReferringPhysiciansName() != null ? worklistEntry.getReferringPhysiciansName() : "";
		// The Performing Physician Name is filled from the worklist entry's
		// getReferringPhysiciansName value, and empty gives a zero-length attribute.
		if (!performingPhysiciansName.isEmpty()) {
			sqaListSeries.put(DicomModuleConstructUtil.createPersonNameAttribute(TagFromName.PerformingPhysicianName, performingPhysiciansName, "PerformingPhysicianName", cs));
		} else {
			sqaListSeries.put(new PersonNameAttribute(TagFromName.PerformingPhysicianName));
		}

		//Begin: Retrieve Series Information
		if (cseries == null) {
			throw new Exception("MPPS N-CREATE: Series not present");
		}
		
		// Modality is read from the series first and from the worklist entry only when the series
		// has none.
		String protocolName = null;
		String modality = null;
		Series series = cseries.getSeries();
		modality = series.getModality();
		if (modality == null && worklistEntry != null) { 	
			modality = worklistEntry.getModality(); 	
		} 	

		// Only the seven listed modality codes are copied as the protocol name; any other code, or
		// no modality, gives a single space, e.g. "MR" becomes " ".
		if (modality != null && modality.equals("IO")) {
			protocolName = "IO";				
		} else if (modality != null && modality.equals("PX")) {
			protocolName = "PX";
		} else if (modality != null && modality.equals("DX")) {
			protocolName = "DX";
		} else if (modality != null && modality.equals("OT")) {
			protocolName = "OT";
		} else if (modality != null && modality.equals("CT")) {
			protocolName = "CT";
		} else if (modality != null && modality.equals("CR")) {
			protocolName = "CR"; 	
		} else if (modality != null && modality.equals("XC")) { 	
			protocolName = "XC";         
		} else { 	
			protocolName = " ";
		}
		sqaListSeries.put(DicomModuleConstructUtil.createLongStringAttribute(TagFromName.ProtocolName, protocolName, "ProtocolName"));

		//Operator's Name
		String operatorsName = worklistEntry.getPerformingPhysiciansName() != null ? worklistEntry.getPerformingPhysiciansName() : "";
		// The Operators Name is filled from the worklist entry's getPerformingPhysiciansName
		// value.
		if (!operatorsName.isEmpty()) {
			sqaListSeries.put(DicomModuleConstructUtil.createPersonNameAttribute(TagFromName.OperatorsName, operatorsName, "OperatorsName", cs));
		} else {
			sqaListSeries.put(new PersonNameAttribute(TagFromName.OperatorsName));
		}

		//Series Instance UID
		String seriesInstanceUID = series.getSeriesInstanceUID() != null ? series.getSeriesInstanceUID() : "";
		// UID fallback order: the series' own UID, then a UID generated from the study, then the
		// series instance UID stored on the first image.
		if (seriesInstanceUID.isEmpty() && cstudy != null) {
			seriesInstanceUID = DicomTools.generateStudySeriesUID(cstudy);  
		}
		if (seriesInstanceUID == null || seriesInstanceUID.isEmpty()) {
			LinkedList<CDecodedImage> dimages = cseries.getImageList();
			if (dimages != null && !dimages.isEmpty()) {
			    seriesInstanceUID = dimages.get(0).getCImage().getStringAttrib(CImage.AT_SERIES_INSTANCE_UID, "");
			}
		}
		// A series without any UID fails the whole image acquisition module, because the Series
		// Instance UID is required in this item.
		if (seriesInstanceUID.isEmpty()) {
			throw new Exception("MPPS: Series instance UID is mandatory in Performed Series Sequence.");
		}
		sqaListSeries.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.SeriesInstanceUID, seriesInstanceUID, "SeriesInstanceUID"));

		//Series Description
		String seriesDescription = worklistEntry.getDescription() != null ? worklistEntry.getDescription(): "";
		if (!seriesDescription.isEmpty()) {
			sqaListSeries.put(DicomModuleConstructUtil.createLongStringAttribute(TagFromName.SeriesDescription, seriesDescription, "SeriesDescription"));
		} else {
			sqaListSeries.put(new LongStringAttribute(TagFromName.SeriesDescription));
		}

		//Retrieve AE Title
		ApplicationEntityAttribute aeaRetrieveAETitle = new ApplicationEntityAttribute(TagFromName.RetrieveAETitle);
		// The Retrieve AE Title is always sent empty.
		sqaListSeries.put(aeaRetrieveAETitle);			

		//Creating Referenced Image Sequence
		SequenceAttribute saReferencedImage = new SequenceAttribute(TagFromName.ReferencedImageSequence);
		// Each image becomes one Referenced Image Sequence item holding its SOP class and instance
		// UIDs, and images lacking either are skipped with a log line.
		LinkedList<CDecodedImage> imageList = cseries.getImageList();

		if (imageList != null && !imageList.isEmpty()) {
			for (CDecodedImage cdimage : imageList) {
				AttributeList sqaImgList = new AttributeList();

				int frameNum = -1;

				CImage cimage = cdimage.getCImage();

				String sopClassUID = null;
				// The SOP class is found with the same rule StorageMsgOut applies, including
				// classes forced for the target AE; its output list is thrown away and only the
				// returned UID is kept.
				String[] forcedSOPClasses = PMDcmTools.getForcedSOPClassesForAE(cae);
				AttributeList dummyList = new AttributeList();


				sopClassUID = StorageMsgOut.setSopClassUID(cimage, -1, forcedSOPClasses, dummyList);

				if (sopClassUID == null || sopClassUID.isEmpty()){
					RxLogWriter.LOG.info("Referenced Image should have SOPClassUID. Skipping current image.");
					continue;
				}

				sqaImgList.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.ReferencedSOPClassUID, sopClassUID, "ReferenceSOPClassUID"));

				String sopInstanceUID = cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID, "");
				if (sopInstanceUID.isEmpty()) {
					RxLogWriter.LOG.info("Referenced Image should have SOPInstanceUID. Skipping current image.");
					continue;
				}

				sqaImgList.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.ReferencedSOPInstanceUID, sopInstanceUID, "ReferencedSOPInstanceUID"));
				saReferencedImage.addItem(sqaImgList);
			}
		}

		// The Referenced Image Sequence is added even when every image was skipped or the series
		// has none, leaving it with no items.
		sqaListSeries.put(saReferencedImage);
		// The Referenced Non-Image Composite SOP Instance Sequence is always empty.
		sqaListSeries.put(new SequenceAttribute(TagFromName.ReferencedNonImageCompositeSOPInstanceSequence));


		saSeries.addItem(sqaListSeries);
		list.put(saSeries);
	}
	
	/**
	 * Adds one Exposure Dose Sequence item per image plus the exposure count and summed DAP; each
	 * value is wrapped in its own try so one failed attribute does not drop the others.
	 */
	private static boolean addRadiationDoseModule(CSeries cseries, AttributeList list) {
		
		if (cseries == null) {
			return false;
		}
		
		// The sequence is put into the list at the end even when it has no items.
		SequenceAttribute saExposureDose = new SequenceAttribute(TagFromName.ExposureDoseSequence);
        
        int numImages = 0; 
        double sumDAP = 0;
        
        LinkedList<CDecodedImage> imageList = cseries.getImageList();
		if (imageList != null && !imageList.isEmpty()) {
			for (CDecodedImage cdimage : imageList) {
				CImage cimage = cdimage.getCImage();
                
                // Every image is counted, including those for which no exposure values are found,
                // so TotalNumberOfExposures equals the image list size.
                numImages++;
                
				AttributeList sqaImgList = new AttributeList();
                
                // Get exposure values from image parameters
                double dkV = 0.0, dmA = 0.0, dmS = 0.0, dap = 0.0;
                
                // Image parameters 100, 101 and 102 are read for dkV, dmA and dmS; adding 0.5
                // before the int cast rounds to nearest, e.g. 69.6 becomes 70.1 and then 70.
                ImageParam param = cimage.getImageParam(100);
                if (param != null) {
                    dkV = param.getDoubleValue();
                    dkV += .5; //round to nearest when truncated to int
                } 
                
                param = cimage.getImageParam(101);
                if (param != null) {
                    dmA = param.getDoubleValue();
                    dmA += .5; //round to nearest when truncated to int
                }
                
                param = cimage.getImageParam(102);
                if (param != null) {
                    // The parameter is scaled by 1000 before rounding, e.g. 0.0125 gives 12.5,
                    // then 13.0 and finally 13.
                    dmS = param.getDoubleValue() * 1000;
                    dmS += .5; //round to nearest when truncated to int
                }
                
                // A per-image DAP comes from parameter 107 when present, and otherwise from the
                // image's DAP attribute.
                param = cimage.getImageParam(107);
                if (param != null) {
                    dap = param.getDoubleValue();
                } else { //fall back to the DAP attribute of the image
                    dap = cimage.getDoubleAttrib(CImage.AT_DAP);
                }
                
                int kV = (int) dkV;
                // A value of 0 after rounding, whether from a missing parameter or one under 0.5,
                // falls back to the image's voltage attribute; nothing is written unless the
                // result is positive.
                if (kV == 0) {
                    kV = cimage.getIntAttrib(CImage.AT_VOLTAGE);
                }
                if (kV > 0) {
                    try {
                        sqaImgList.put(DicomModuleConstructUtil.createDecimalStringAttribute(TagFromName.KVP, kV, "KVP"));
                    } catch (Exception ex) {
                        RxLogWriter.LOG.debug("DICOM MPPS: Failed to add kV value\r\n");
                    }
                }
                
                int mA = (int) dmA;
                if (mA == 0) {
                    mA = cimage.getIntAttrib(CImage.AT_CURRENT);
                }
                if (mA > 0) {
                    try {
                        // The value is multiplied by 1000 before it is written, e.g. 5 becomes
                        // 5000.
                        mA *= 1000; //X-Ray Tube Current is specified in microAmperes
                        sqaImgList.put(DicomModuleConstructUtil.createDecimalStringAttribute(TagFromName.XRayTubeCurrentInuA, mA, "XRayTubeCurrentin\u00ef\u00bf\u00bdA"));
                    } catch (Exception ex) {
                        RxLogWriter.LOG.debug("DICOM MPPS: Failed to add mA value\r\n");
                    }
                }
                
                // The same zero fallback applies, using the image's exposure time attribute.
                int mS = (int) dmS;
                if (mS == 0) {
                    mS = cimage.getIntAttrib(CImage.AT_EXP_TIME);
                }
                if (mS > 0) {
                    try {
                        sqaImgList.put(DicomModuleConstructUtil.createIntegerStringAttribute(TagFromName.ExposureTime, mS, "ExposureTime"));
                    } catch (Exception ex) {
                        RxLogWriter.LOG.debug("DICOM MPPS: Failed to add mS value\r\n");
                    }
                }
                
                // Only positive DAP values add to the total, so missing or negative values cannot
                // reduce it.
                if (dap > 0) {
                    sumDAP += dap;
                }
                
				// The item is added even when it holds no attributes, so the sequence keeps one
				// item per image.
				saExposureDose.addItem(sqaImgList);
			}
		}
        
        // With an empty or missing image list the count stays 0 and TotalNumberOfExposures is left
        // out.
        if (numImages > 0) {
            try {
                list.put(DicomModuleConstructUtil.createUnsignedShortAttribute(TagFromName.TotalNumberOfExposures, numImages, "TotalNumberOfExposures"));
            } catch (Exception ex) {
                RxLogWriter.LOG.debug("DICOM MPPS: Failed to add total number of exposures value\r\n");
            }
        }
        
        if (sumDAP > 0) {
            // The summed DAP is divided by 100 and written with three decimals using US formatting
            // so the separator is a dot, e.g. a sum of 250 gives "2.500".
            String imageAreaDoseProduct = String.format(Locale.US, "%.3f", sumDAP / 100.0); // format for 3 decimals
            try {
                list.put(DicomModuleConstructUtil.createDecimalStringAttribute(TagFromName.ImageAndFluoroscopyAreaDoseProduct, imageAreaDoseProduct, "ImageAreaDoseProduct"));
            } catch (Exception ex) {
                RxLogWriter.LOG.debug("DICOM MPPS: Failed to add the sum of DAP values\r\n");
            }
        }

		list.put(saExposureDose);
		
		return true;
	}


}
