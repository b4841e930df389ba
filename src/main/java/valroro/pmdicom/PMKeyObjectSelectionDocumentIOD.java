/*
 * Builds a Key Object Selection document for one image as a PixelMed AttributeList.
 * getAttributeList runs the module builders in a fixed order (patient, general study, key-object
 * series, equipment, document module, SR content), each adding to the same list and reporting
 * success. Without bForce the first failure returns null; with bForce failures are ignored and
 * building continues with whatever was added. It then sets the SOP class and instance UIDs, the
 * character set and file meta information, and returns the list in a one-element array.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.lansazo.dicom.TagFromName;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.types.CImage;
import sellemex.types.CStudy;

import solmetra.types.CPatient;

/**
 * Builds the Key Object Selection Document IOD for an image.
 *
 */
public class PMKeyObjectSelectionDocumentIOD {
	public final static String SOP_CLASS = "1.2.840.10008.5.1.4.1.1.88.59";	

	public final static String FORCED_MODALITY = "KO";

	/**
	 * Returns null on any unforced module failure or on an error in the UID and character-set
	 * step, otherwise an array holding the single finished list.
	 */
	public static AttributeList[] getAttributeList(CPatient patient, 
			CStudy study, CImage image, String studyInstanceUID, 
			boolean bForce) {

		AttributeList attributes = new AttributeList();

		if (!DicomModuleConstructUtil.setPatientModuleList(attributes, 
				patient, null, null, studyInstanceUID) && !bForce) {
			return null;
		}

		if (!DicomModuleConstructUtil.setGeneralStudyModuleList(
				attributes, study, image, null, null, null, 
				studyInstanceUID) && !bForce) {
			return null;
		}

		if (!setKeyObjectDocumentSeries(attributes, image) && !bForce) {
			return null;
		}
		
		if (!DicomModuleConstructUtil.setGeneralEquipmentModuleList(
				attributes, image, null, null, studyInstanceUID) && !bForce) {
			return null;
		}

		// These two builders also receive bForce, so with it set they relax their own empty-UID
		// checks as well as having their result ignored here.
		if (!setKeyObjectDocumentModule(attributes, image, study, bForce) && !bForce) {
			return null;
		}

		if (!setKOSSRDocumentContent(attributes, image, bForce) && !bForce) {
			return null;
		}

		// Set SOP Class UID and SOP Instance UID.
		Attribute a;
		// Unlike the module checks, an exception in this block returns null even when bForce is
		// set.
		try {
			a = DicomModuleConstructUtil.createUidAttribute(
					TagFromName.SOPClassUID, 
					SOP_CLASS, "SOPClassUID");
			attributes.put(a);

			// The document's own instance UID is the image's instance UID plus a suffix, e.g.
			// "1.2.3" becomes "1.2.3.4.4".
			String sopInstanceUID = image.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID) + ".4.4";
			a = DicomModuleConstructUtil.createUidAttribute(
					TagFromName.SOPInstanceUID, sopInstanceUID, 
					"SOPInstanceUID");
			attributes.put(a);

			// Set SpecificCharacterSet
			int savedCSet = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_CHARACTER_SET, 1);
			// The stored setting (default 1 when unset) is mapped to an encoding name by
			// StorageMsgOut.
			String encoding = StorageMsgOut.getCharSetByRxCode(savedCSet);

			SpecificCharacterSet scs 
				= new SpecificCharacterSet(new String[] {encoding});
			LongStringAttribute scsAttribute 
			= new LongStringAttribute(
					TagFromName.SpecificCharacterSet, scs);

			// Add specific character set of string content
			if ((scsAttribute != null)
				&& (scsAttribute.getSingleStringValueOrNull() != null)) {
				// The attribute is added only when it carries a value, so an unmapped encoding
				// leaves the character set out.
				attributes.put(scsAttribute);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			return null;
		}

		try {
			// A failure here is only logged; the list is still returned, just without file meta
			// information.
			FileMetaInformation.addFileMetaInformation(attributes, 
						"1.2.840.10008.1.2.1",
						"ROMEXIS");
		} catch (DicomException e) {
			RxLogWriter.LOG.catching(e);
		}

		AttributeList[] ret = new AttributeList[1];
		ret[0] = attributes;
		return ret;
	}



	/**
	 * Writes Modality "KO", the image's series UID, series number and description, and an empty
	 * referenced procedure step sequence. Modality is written before any check, so it stays in the
	 * list even when this returns false.
	 */
	public static boolean setKeyObjectDocumentSeries( 
				AttributeList list, CImage image) {
		String DICOMSeriesUID2 = null;
		Attribute a;

		try {
			a = DicomModuleConstructUtil.createCodeStringAttribute(
					TagFromName.Modality, FORCED_MODALITY, "Modality");
			list.put(a);

			// SeriesInstanceUID
			if (image == null) {
				// Thrown inside the try so the catch below logs it and returns false.
				throw new Exception("CImage not available not defined"); 
			}

			DICOMSeriesUID2 = 
				image.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID, null);

			// A missing series UID fails without logging, leaving only Modality added.
			if (DICOMSeriesUID2 == null) {
				return false;
			}

			a = DicomModuleConstructUtil.createUidAttribute(TagFromName.SeriesInstanceUID, DICOMSeriesUID2, "SeriesInstanceUID");
			list.put(a);

			// SeriesNumber
			String seriesNumberString 
				= image.getStringAttrib(CImage.AT_SERIES_NUMBER, "1");

			// The number defaults to "1" when absent; a non-numeric string throws here and the
			// catch returns false after the series UID was already added.
			int seriesNumber = Integer.valueOf(seriesNumberString);
			a = DicomModuleConstructUtil.createIntegerStringAttribute(
					TagFromName.SeriesNumber, seriesNumber,
					"SeriesNumber");
			list.put(a);

			// SeriesDescription
			String seriesDescription = 
				image.getStringAttrib(CImage.AT_SERIES_DESCRIPTION, null);

			if (seriesDescription != null) {
				a = DicomModuleConstructUtil.createLongStringAttribute(
						TagFromName.SeriesDescription, 
						seriesDescription, "SeriesDescription");
				list.put(a);
			}

			// ReferencedPerformedProcedureStepSequence
			SequenceAttribute sa = new SequenceAttribute(
					TagFromName.ReferencedPerformedProcedureStepSequence);
			// The sequence is added with no items.
			list.put(sa);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			return false;
		}
		return true;
	}


	/**
	 * Writes InstanceNumber 1, content date and time from the current clock, and the evidence
	 * sequence nested as study item, series item, SOP item. A null image returns false regardless
	 * of bForce.
	 */
	public static boolean setKeyObjectDocumentModule(
		AttributeList list, CImage image, CStudy study, boolean bForce) {

		if (image == null) {
			return false;
		}

		Attribute a;

		try {
			a = DicomModuleConstructUtil.createIntegerStringAttribute(
					TagFromName.InstanceNumber, 1, "InstanceNumber");
			list.put(a);

			a = DicomModuleConstructUtil.createDateAttribute(
					TagFromName.ContentDate, RxTimeTools.getDateInt(), 
					"ContentDate");
			list.put(a);

			a = DicomModuleConstructUtil.createTimeAttribute(
					TagFromName.ContentTime, 
					RxTimeTools.getTimeInt(), "ContentTime");
			list.put(a);

			// CurrentRequestedProcedureEvidenceSequence
			SequenceAttribute currentRequestedProcedureEvidenceSequence 
					= new SequenceAttribute(
					TagFromName.CurrentRequestedProcedureEvidenceSequence);

			AttributeList cpesList = new AttributeList();
			String StudyInstanceUID = null;
			// The study object's UID takes priority; the image's study UID is the fallback, and
			// with bForce an empty UID is still written.
			if (study != null) {
				StudyInstanceUID = study.getStudy().getStudyInstanceUID();
			}
			if ((StudyInstanceUID == null) || StudyInstanceUID.isEmpty()) {
				StudyInstanceUID = image.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID, "");
			}

			if (StudyInstanceUID.isEmpty()) {
				if (!bForce) {
					return false;
				}
			}

			a = DicomModuleConstructUtil.createUidAttribute(
					TagFromName.StudyInstanceUID, StudyInstanceUID, 
					"StudyInstanceUID");
			cpesList.put(a);

			// ReferencedSeriesSequence
			SequenceAttribute rsSeqAttr = new SequenceAttribute(
				TagFromName.ReferencedSeriesSequence);
			AttributeList rsList = new AttributeList();

			String SeriesInstanceUID = null;
			SeriesInstanceUID = 
				image.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID, "");
			if (SeriesInstanceUID.isEmpty()) {
				if (!bForce) {
					return false;
				}
			}

			a = DicomModuleConstructUtil.createUidAttribute(
					TagFromName.SeriesInstanceUID, SeriesInstanceUID, 
					"SeriesInstanceUID");
			rsList.put(a);

			// ReferencedSOPSequence
			SequenceAttribute rsopas = new SequenceAttribute(
					TagFromName.ReferencedSOPSequence);
			AttributeList rsopList = new AttributeList();

			String ReferencedSOPClassUID = null;

			// The helper writes the image's SOP class into the temporary list; it is read back,
			// removed and re-added under ReferencedSOPClassUID. If no SOPClassUID is written, get
			// returns null and the next call throws, which the catch turns into false even with
			// bForce.
			StorageMsgOut.setSopClassUID(image, -1, null, rsopList);

			a = rsopList.get(TagFromName.SOPClassUID);
			ReferencedSOPClassUID = a.getSingleStringValueOrEmptyString();

			rsopList.remove(TagFromName.SOPClassUID);

			if (!ReferencedSOPClassUID.isEmpty()) {
				a = DicomModuleConstructUtil.createUidAttribute(
					TagFromName.ReferencedSOPClassUID,
					ReferencedSOPClassUID, "ReferencedSOPClassUID");
				rsopList.put(a);
			} else {
				if (!bForce) {
					return false;
				}
			}

			String ReferencedSOPInstanceUID 
				= image.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID, "");

			if (!ReferencedSOPInstanceUID.isEmpty()) {
				a = DicomModuleConstructUtil.createUidAttribute(
					TagFromName.ReferencedSOPInstanceUID, 
					ReferencedSOPInstanceUID,
					"ReferencedSOPInstanceUID");
				rsopList.put(a);
			} else {
				if (!bForce) {
					return false;
				}
			}

			// Items are nested innermost first: the SOP item goes into the series item, which goes
			// into the study item, which becomes the single evidence item.
			rsopas.addItem(rsopList);
			rsList.put(rsopas);

			rsSeqAttr.addItem(rsList);
			cpesList.put(rsSeqAttr);

			currentRequestedProcedureEvidenceSequence.addItem(cpesList);
			list.put(currentRequestedProcedureEvidenceSequence);

		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			return false;
		}

		return true;
	}


	/**
	 * Writes the root content item (CONTAINER, the "Complete Study Content" concept name, SEPARATE
	 * continuity), then delegates the template and image reference. bForce only decides whether a
	 * failed template step fails this method; an exception still returns false.
	 */
	public static boolean setKOSSRDocumentContent(AttributeList list,
				CImage image, boolean bForce) {
		try {
			Attribute a;

			a = DicomModuleConstructUtil.createCodeStringAttribute(
					TagFromName.ValueType, "CONTAINER", "ValueType");
			list.put(a);
			
			list.put(DicomModuleConstructUtil.createCodeSequence(
					TagFromName.ConceptNameCodeSequence, "113032", "DCM",
							"Complete Study Content"));

			a = DicomModuleConstructUtil.createCodeStringAttribute(
					TagFromName.ContinuityOfContent, "SEPARATE", 
					"ContinuityOfContent");
			list.put(a);

			if (!setKOSDocumentTitleTemplate(list, image) && !bForce) {
				return false;
			}

		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			return false;
		}
		return true;
	}

	/**
	 * Adds a single-item ContentTemplateSequence (DCMR, 2010) and a ContentSequence whose one item
	 * is an IMAGE reference to this image. A null image throws when the description is read, and
	 * the catch returns false.
	 */
	public static boolean setKOSDocumentTitleTemplate(AttributeList list,
						CImage image) {
		try {
			// Add ContentTemplateSequence to list
			SequenceAttribute contentTemplateSeq = new SequenceAttribute(
				TagFromName.ContentTemplateSequence);
			AttributeList contentTemplate = new AttributeList();

			Attribute a;

			a = DicomModuleConstructUtil.createCodeStringAttribute(
					TagFromName.MappingResource, "DCMR", 
					"MappingResource");
			contentTemplate.put(a);

			a = DicomModuleConstructUtil.createCodeStringAttribute(
					TagFromName.TemplateIdentifier, "2010",
					"TemplateIdentifier");
			contentTemplate.put(a);

			contentTemplateSeq.addItem(contentTemplate);
			list.put(contentTemplateSeq);

			// ContentSequence
			SequenceAttribute rootContentSequence = 
					new SequenceAttribute(TagFromName.ContentSequence);

			String studyDescription 
				= image.getStringAttrib(CImage.AT_STUDY_DESCRIPTION, "");

			if (!studyDescription.isEmpty()) {
				AttributeList objectDescription = new AttributeList();

				objectDescription.put(
					DicomModuleConstructUtil.createCodeStringAttribute(
								TagFromName.RelationshipType,
								"CONTAINS", "RelationshipType"));

				objectDescription.put(
					DicomModuleConstructUtil.createCodeStringAttribute(
								TagFromName.ValueType,
								"TEXT", "ValueType"));
				objectDescription.put(
					DicomModuleConstructUtil.createCodeSequence(
							TagFromName.ConceptNameCodeSequence,
							"113012", "DCM", 
							"Key Object Description"));

				objectDescription.put(
					DicomModuleConstructUtil.createUnlimitedTextAttribute(
							TagFromName.StudyDescription,
							studyDescription, 
							"StudyDescription"));
			}
		
			AttributeList content = new AttributeList();

			a = DicomModuleConstructUtil.createCodeStringAttribute(
					TagFromName.RelationshipType, "CONTAINS", 
					"RelationshipType");
			content.put(a);

			a = DicomModuleConstructUtil.createCodeStringAttribute(
					TagFromName.ValueType, "IMAGE", "ValueType");
			content.put(a);

			// ReferencedSOPSequence
			SequenceAttribute referencedSOPSequence 
				= new SequenceAttribute(
					TagFromName.ReferencedSOPSequence);
			AttributeList referencedSOPAttrList = new AttributeList();

			// Each referenced UID prefers the image's referenced-study value and falls back to the
			// image's own SOP class or instance UID; if both are empty an empty string is passed
			// on.
			String referencedStudySOPClassUID 
				= image.getStringAttrib(CImage.AT_REFERENCED_STUDY_SOP_CLASS_UID, "");
			if (referencedStudySOPClassUID.isEmpty()) {
				referencedStudySOPClassUID 
				= image.getStringAttrib(CImage.AT_SOP_CLASS_UID, "");
			}

			referencedSOPAttrList.put(
			   DicomModuleConstructUtil.createUidAttribute(
					   TagFromName.ReferencedSOPClassUID,
					   referencedStudySOPClassUID,
					   "ReferencedSOPClassUID"));

			String referencedStudySOPInstanceUID 
				= image.getStringAttrib(CImage.AT_REFERENCED_STUDY_SOP_INSTANCE_UID, "");
			if (referencedStudySOPInstanceUID.isEmpty()) {
				referencedStudySOPInstanceUID 
				= image.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID, "");
			}
			referencedSOPAttrList.put(
			   DicomModuleConstructUtil.createUidAttribute(
					   TagFromName.ReferencedSOPInstanceUID,
				referencedStudySOPInstanceUID,
				"ReferencedSOPInstanceUID"));

			// The single content item gets its referenced SOP sequence before it is added to the
			// root ContentSequence.
			referencedSOPSequence.addItem(referencedSOPAttrList);
			content.put(referencedSOPSequence);

			rootContentSequence.addItem(content);
			list.put(rootContentSequence);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			return false;
		}
		return true;
	}
}
