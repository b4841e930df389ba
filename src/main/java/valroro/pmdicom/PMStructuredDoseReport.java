package valroro.pmdicom;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Optional;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.dicom.UIDGenerator;
import com.pixelmed.network.Association;
import com.pixelmed.network.MultipleInstanceTransferStatusHandler;
import com.pixelmed.network.PresentationContext;

import com.lansazo.utils.RxDBLogWriter;

import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import solmetra.types.CPatient;
import valroro.pmnetwork.PMAssociationFactory;
import valroro.service.DcmImage;
import valroro.types.DcmConstants;
import zendania.iserver.IRomexisProxy;

/**
 * Builds an X-Ray Radiation Dose Structured Report (TID 10001, projection X-ray) for each image
 * from the exposure values stored with it (kVp, tube current, exposure time, dose area product,
 * CTDIvol) and sends the reports to a DICOM AE with C-STORE. Each send is logged as a
 * "C-STORE (RDSR)" activity.
 */
public class PMStructuredDoseReport {

	/** X-Ray Radiation Dose SR Storage */
	public static final String XRAY_RDSR_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.88.67";

	/** DICOM content item names of the dose values (DCM coding scheme). */
	private static final String[] CN_REPORT = { "113701", "DCM", "X-Ray Radiation Dose Report" };
	/**
	 * Each triple is code value, coding scheme designator and code meaning, read by index 0, 1 and
	 * 2.
	 */
	private static final String[] CN_PROCEDURE = { "121058", "DCM", "Procedure reported" };
	private static final String[] CODE_PROJECTION = { "113704", "DCM", "Projection X-Ray" };
	private static final String[] CN_EVENT = { "113706", "DCM", "Irradiation Event X-Ray Data" };
	private static final String[] CN_EVENT_UID = { "113769", "DCM", "Irradiation Event UID" };

	/**
	 * Only static methods; no instances are made.
	 */
	private PMStructuredDoseReport() {
	}

	/**
	 * Builds one dose report per image and sends them in one association.
	 *
	 * @param cdicomAe the AE receiving the reports
	 * @param callingAeTitle our AE title
	 * @param cstudy the images' study, may be null
	 * @param cimages the exposed images
	 * @param cpatient their patient
	 * @param connectionType connection type written to the activity log
	 * @param loggingProxy proxy for the activity log, may be null
	 * @return true when every report was stored
	 */
	public static boolean createRDSR_Message(CDicomAe cdicomAe, String callingAeTitle, CStudy cstudy,
			LinkedList<CImage> cimages, CPatient cpatient, int connectionType, IRomexisProxy loggingProxy) {
		// With nothing to send, false is returned before any activity is created or logged.
		if (cdicomAe == null || cimages == null || cimages.isEmpty()) {
			return false;
		}
		// One activity covers the whole batch and is filled from the first image only.
		CDicomActivity activity = DcmImage.createDicomActivity(CDicomActivity.STR_C_STORE_RDSR, callingAeTitle, cdicomAe,
				"127.0.0.1", 0, 1, cimages.getFirst(), cpatient, connectionType);
		if (loggingProxy != null) {
			// The inserted activity replaces the local one. Without a proxy, the uninserted
			// activity is still passed to the report builders.
			activity = DcmImage.insertDicomActivity(activity, loggingProxy);
		}
		try {
			ArrayList<AttributeList> lists = new ArrayList<AttributeList>();
			// If building any report throws, the catch below returns false and no report is sent.
			for (CImage cimage : cimages) {
				lists.add(createReport(cstudy, cimage, cpatient, activity, loggingProxy));
			}

			LinkedList<PresentationContext> contexts = new LinkedList<PresentationContext>();
			// Presentation context IDs must be odd, hence 1 and 3. Implicit VR Little Endian is
			// offered as well because every AE has to accept it.
			contexts.add(new PresentationContext((byte) 1, XRAY_RDSR_SOP_CLASS, TransferSyntax.ExplicitVRLittleEndian));
			contexts.add(new PresentationContext((byte) 3, XRAY_RDSR_SOP_CLASS, TransferSyntax.ImplicitVRLittleEndian));
			Association association = PMAssociationFactory.createNewAssociationInitiator(cdicomAe, callingAeTitle,
					contexts, null, Optional.empty(), Optional.empty());

			// One-element arrays, because the anonymous handler can only capture effectively final
			// locals but must store the counts.
			final int[] failed = { 0 };
			final int[] completed = { 0 };
			// The counters are read as soon as this constructor returns, so they hold the last
			// counts the handler was given.
			new PMStorageSOPClassSCU(association, lists.toArray(new AttributeList[0]), new MultipleInstanceTransferStatusHandler() {
				@Override
				public void updateStatus(int nRemaining, int nCompleted, int nFailed, int nWarning, String sopInstanceUID) {
					completed[0] = nCompleted;
					failed[0] = nFailed;
				}
			}, null, -1);

			// nWarning is not looked at. If the handler is never called, completed stays 0 and,
			// with a non-empty list, the result is false.
			boolean success = failed[0] == 0 && completed[0] == lists.size();
			if (loggingProxy != null) {
				// 8 is written when every report was stored, 9 otherwise.
				DcmImage.updateActivityFinished(success ? 8 : 9, activity, loggingProxy);
			}
			return success;
		} catch (Throwable e) {
			if (loggingProxy != null) {
				RxDBLogWriter.writeLogMsg(loggingProxy, "PMStructuredDoseReport: sending RDSR failed: " + e, 4, activity, null);
				DcmImage.updateActivityFinished(9, activity, loggingProxy);
			}
			return false;
		}
	}

	/**
	 * The dose report of one image: patient, study and equipment of the image, a new series, and
	 * the SR document with one irradiation event holding the image's exposure values.
	 */
	static AttributeList createReport(CStudy cstudy, CImage cimage, CPatient cpatient, CDicomActivity activity,
			IRomexisProxy loggingProxy) throws Exception {
		AttributeList list = new AttributeList();
		// The image's study UID is passed to each module builder and, if those leave it out, put
		// in below.
		String studyUID = cimage.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID);
		DicomModuleConstructUtil.setPatientModuleList(list, cpatient, activity, loggingProxy, studyUID);
		DicomModuleConstructUtil.setGeneralStudyModuleList(list, cstudy, cimage, new SpecificCharacterSet((String[]) null),
				activity, loggingProxy, studyUID);
		DicomModuleConstructUtil.setGeneralEquipmentModuleList(list, cimage, activity, loggingProxy, studyUID);
		// Added only when the general study module did not set a Study Instance UID.
		if (list.get(TagFromName.StudyInstanceUID) == null && studyUID != null) {
			list.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.StudyInstanceUID, studyUID, "StudyInstanceUID"));
		}

		UIDGenerator uids = new UIDGenerator();
		// The report of an image takes the image's instance UID with the RDSR postfix, so a resend
		// replaces the same report.
		String imageUID = cimage.getStringAttrib(CImage.AT_REFERENCED_STUDY_SOP_INSTANCE_UID);
		// Without a referenced instance UID a new UID is drawn on every call, so each send of such
		// an image stores another report.
		String sopInstanceUID = imageUID != null ? imageUID + DcmConstants.UID_RDSR_POSTFIX : uids.getAnotherNewUID();
		list.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.SOPClassUID, XRAY_RDSR_SOP_CLASS, "SOPClassUID"));
		list.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.SOPInstanceUID, sopInstanceUID, "SOPInstanceUID"));
		list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.Modality, "SR", "Modality"));
		// A new series is made on every call, even when the report's instance UID repeats.
		list.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.SeriesInstanceUID, uids.getAnotherNewUID(), "SeriesInstanceUID"));
		// Series number 999 and instance number 1 are the same for every report.
		list.put(DicomModuleConstructUtil.createIntegerStringAttribute(TagFromName.SeriesNumber, 999, "SeriesNumber"));
		list.put(DicomModuleConstructUtil.createIntegerStringAttribute(TagFromName.InstanceNumber, 1, "InstanceNumber"));
		// One Date keeps Content Date and Content Time consistent. Locale.US keeps the digits
		// ASCII. The time is in the JVM's default time zone.
		Date now = new Date();
		list.put(DicomModuleConstructUtil.createDateAttribute(TagFromName.ContentDate,
				new SimpleDateFormat("yyyyMMdd", Locale.US).format(now), "ContentDate"));
		list.put(DicomModuleConstructUtil.createTimeAttribute(TagFromName.ContentTime,
				new SimpleDateFormat("HHmmss", Locale.US).format(now), "ContentTime"));

		// SR document: a container "X-Ray Radiation Dose Report" following TID 10001
		list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.ValueType, "CONTAINER", "ValueType"));
		list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.ConceptNameCodeSequence, CN_REPORT[0], CN_REPORT[1], CN_REPORT[2]));
		list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.ContinuityOfContent, "SEPARATE", "ContinuityOfContent"));
		list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.CompletionFlag, "COMPLETE", "CompletionFlag"));
		list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.VerificationFlag, "UNVERIFIED", "VerificationFlag"));
		// The Content Template Sequence names DCMR template 10001, which the root container
		// follows.
		SequenceAttribute template = new SequenceAttribute(TagFromName.ContentTemplateSequence);
		AttributeList templateItem = new AttributeList();
		templateItem.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.MappingResource, "DCMR", "MappingResource"));
		templateItem.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.TemplateIdentifier, "10001", "TemplateIdentifier"));
		template.addItem(templateItem);
		list.put(template);

		SequenceAttribute content = new SequenceAttribute(TagFromName.ContentSequence);
		// The first content item is the concept modifier Procedure reported = Projection X-Ray.
		content.addItem(DicomSRUtil.createConceptMod(CN_PROCEDURE[0], CN_PROCEDURE[1], CN_PROCEDURE[2],
				CODE_PROJECTION[0], CODE_PROJECTION[1], CODE_PROJECTION[2]));
		// Each report holds exactly one irradiation event, with a fresh event UID.
		content.addItem(createIrradiationEvent(cimage, uids.getAnotherNewUID()));
		list.put(content);
		return list;
	}

	/**
	 * The irradiation event container with the exposure values the image has: image attributes 11
	 * (kVp), 12 (tube current, mA), 13 (exposure time, s), 14 (dose area product, mGy*cm2) and 2010
	 * (CTDIvol, mGy).
	 */
	static AttributeList createIrradiationEvent(CImage cimage, String eventUID) throws DicomException {
		AttributeList event = new AttributeList();
		event.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.RelationshipType, "CONTAINS", "RelationshipType"));
		event.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.ValueType, "CONTAINER", "ValueType"));
		event.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.ConceptNameCodeSequence, CN_EVENT[0], CN_EVENT[1], CN_EVENT[2]));
		event.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.ContinuityOfContent, "SEPARATE", "ContinuityOfContent"));

		SequenceAttribute items = new SequenceAttribute(TagFromName.ContentSequence);
		items.addItem(DicomSRUtil.createContainsUid(CN_EVENT_UID[0], CN_EVENT_UID[1], CN_EVENT_UID[2], eventUID));
		// An attribute that is missing, blank or not a number adds no item, so an event may hold
		// only its UID.
		addNum(items, cimage.getStringAttrib(CImage.AT_VOLTAGE), 1.0, "113733", "KVP", "kV", "kV");
		addNum(items, cimage.getStringAttrib(CImage.AT_CURRENT), 1.0, "113734", "X-Ray Tube Current", "mA", "mA");
		// Seconds to milliseconds, for example 0.05 s gives 50 ms.
		addNum(items, cimage.getStringAttrib(CImage.AT_EXP_TIME), 1000.0, "113824", "Exposure Time", "ms", "ms");
		// mGy*cm2 to Gy*m2
		addNum(items, cimage.getStringAttrib(CImage.AT_DAP), 1.0E-7, "122130", "Dose Area Product", "Gy.m2", "Gy.m2");
		addNum(items, cimage.getStringAttrib(CImage.AT_CTDI_VOL), 1.0, "113830", "Mean CTDIvol", "mGy", "mGy");
		event.put(items);
		return event;
	}

	private static void addNum(SequenceAttribute items, String value, double factor, String code, String meaning,
			String unitCode, String unitMeaning) throws DicomException {
		// A null or blank value adds nothing.
		if (value == null || value.trim().isEmpty()) {
			return;
		}
		double d;
		try {
			// Only a dot is taken as the decimal separator. A value such as "1,5" throws and is
			// skipped without notice.
			d = Double.parseDouble(value.trim()) * factor;
		} catch (NumberFormatException e) {
			return;
		}
		// %.6g with Locale.US gives six significant digits with a dot, for example 70 gives
		// "70.0000" and 2.5e-5 gives "2.50000e-05". Both stay within the 16 characters of a DS
		// value.
		items.addItem(DicomSRUtil.createContainsNum(code, "DCM", meaning, String.format(Locale.US, "%.6g", d).trim(),
				unitCode, "UCUM", unitMeaning));
	}
}
