/*
 * Builds DICOM storage objects as pixelmed AttributeLists from the application's image, study and
 * patient models. makeStorageMsg drives the work: it writes the character set and creation time,
 * then derives the SOP class from the image type and any forced mapping. That choice selects the
 * CT, enhanced CT, intraoral and secondary-capture branches of the helpers that follow, which end
 * with the pixel data and a private image-info attribute. The list is the shared state: helpers
 * read the SpecificCharacterSet back from it, so that entry has to be put first. Several helpers
 * also write back into the models, filling in missing dates, generated UIDs, default window values
 * and header or footer annotations. setGroup08Tags, the person-name builders and getPaintedImage
 * are public builders that also work on their own, and main writes test slices from a raw volume
 * file.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.DateAttribute;
import com.pixelmed.dicom.DateTimeAttribute;
import com.pixelmed.dicom.DecimalStringAttribute;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.FloatDoubleAttribute;
import com.pixelmed.dicom.FloatSingleAttribute;
import com.pixelmed.dicom.IntegerStringAttribute;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.LongTextAttribute;
import com.pixelmed.dicom.OtherByteAttribute;
import com.pixelmed.dicom.OtherWordAttribute;
import com.pixelmed.dicom.PersonNameAttribute;
import com.lansazo.dicom.PixelDataAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.ShortStringAttribute;
import com.pixelmed.dicom.ShortTextAttribute;
import com.pixelmed.dicom.SignedShortAttribute;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.TimeAttribute;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

import ralradex.tools.FileTools;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.types.CodeEntry;
import valroro.types.DcmConstants;
import valroro.types.PatientPosition;
import valroro.types.PhantomType;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.Histogram;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.Lut;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.RawImage;
import sellemex.types.ToothMask;
import sellemex.typesg.Annotation;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import sellemex.typesg.Template;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Person;

/** 
 * Helper for building the DICOM storage attribute lists of images.
 */
public class StorageMsgOut {

	/**
	 * Every member is static; the private constructor keeps the class from being instantiated.
	 */
	private StorageMsgOut() {}

	/**
	 * Fills the attribute list with a DICOM storage object of the image.
	 * 
	 * @param cpatient
	 * @param cdimage
	 * @param useProcessedImage
	 * @param frameNum
	 * @param frameZ
	 * @param cstudy 
	 * @param list
	 * @param sendAnnotations
	 * @param forcedSOPClasses
	 * @param forcedModalities
	 * @throws Exception 
	 */
	public static void makeStorageMsg(CPatient cpatient, CDecodedImage cdimage, boolean useProcessedImage, int frameNum, int frameZ, 
			                          CStudy cstudy, AttributeList list, boolean sendAnnotations, 
			                          String[] forcedSOPClasses, String[] forcedModalities) throws Exception {

		// Convenience form that turns off anonymization (index 1) and the VOI LUT. It then goes
		// through the next overload, which sets the X and Y slice cursors to 0, turns off rotation
		// and name-only anonymization, and passes no imaging proxy.
		makeStorageMsg(cpatient, cdimage, useProcessedImage, frameNum, frameZ, cstudy, list, sendAnnotations, 
					   false, 1, false, forcedSOPClasses, forcedModalities);
	}

	/**
	 * Fills the attribute list with a DICOM storage object of the image.
	 * 
	 * @param cpatient
	 * @param cdimage
     * @param useProcessedImage Use the processed image instead of the original image
     * @param frameNum 
     * @param frameZ 
     * @param cstudy 
     * @param list 
     * @param sendAnnotations  Include annotations
     * @param anonymize Replace the patient data with anonymous values
     * @param anonymizingIndex Anonymization counter
     * @param sendLUT Add a VOI LUT based on the gamma settings
     * @param forcedSOPClasses
     * @param forcedModalities
	 * @throws Exception 
	 */
	public static void makeStorageMsg(CPatient cpatient, CDecodedImage cdimage, boolean useProcessedImage, int frameNum, int frameZ, 
			                          CStudy cstudy, AttributeList list, boolean sendAnnotations, boolean anonymize, int anonymizingIndex, 
			                          boolean sendLUT, String[] forcedSOPClasses, String[] forcedModalities) throws Exception {

		// frameX and frameY are passed as 0, so only frameNum and frameZ can choose the instance
		// number and image position. sendRotated and anonymizeNameOnly are false, and the imaging
		// proxy is null.
		makeStorageMsg(cpatient, cdimage, useProcessedImage, frameNum, 0, 0, frameZ, cstudy, list, false, 
					   sendAnnotations, anonymize, anonymizingIndex, false, sendLUT, forcedSOPClasses, forcedModalities, null);		
	}

	/**
	 * Fills the attribute list with a DICOM storage object of the image.
	 * 
	 * @param cpatient
	 * @param cdimage
     * @param useProcessedImage Use the processed image instead of the original image
     * @param frameNum Frame number for CT, or -1 for the multiframe object
     * @param frameX X slice cursor, used when frameNum is below 1
     * @param frameY Y slice cursor, used when frameNum is below 1
     * @param frameZ Z slice cursor, used when frameNum is below 1
     * @param cstudy 
     * @param list 
     * @param sendRotated Rotate and mirror the original image according to the image info
     * @param sendAnnotations  Include annotations
     * @param anonymize Replace the patient data with anonymous values
     * @param anonymizingIndex Anonymization counter
     * @param anonymizeNameOnly Replace only the patient name with an anonymous value
     * @param sendLUT Add a VOI LUT based on the gamma settings
     * @param forcedSOPClasses Optional SOP classes by image type
     * @param forcedModalities Optional modalities by image type
     * @param imagingProxy Used when storing generated UIDs and building the 3D CT XML
	 * @throws Exception 
	 */
	public static void makeStorageMsg(CPatient cpatient, CDecodedImage cdimage, boolean useProcessedImage, int frameNum, 
			                          int frameX, int frameY, int frameZ, CStudy cstudy, AttributeList list, boolean sendRotated,  
			                          boolean sendAnnotations, boolean anonymize, int anonymizingIndex, boolean anonymizeNameOnly,
			                          boolean sendLUT, String[] forcedSOPClasses, 
			                          String[] forcedModalities, IImagingProxy imagingProxy) throws Exception {

		Attribute a;
		String val, s1;

		// One clock reading supplies both the instance creation date and the creation time, so the
		// two always describe the same moment.
		RxDateTime dateTime = RxTimeTools.getRxDateTime();

		// The character set has to be the first entry, because later steps rebuild a
		// SpecificCharacterSet from this list to encode names and texts. The stored settings code
		// goes through getCharSetByRxCode, and a missing setting counts as code 1.
		a = new CodeStringAttribute(TagFromName.SpecificCharacterSet);
		int savedCSet = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_CHARACTER_SET, 1);
		val = getCharSetByRxCode(savedCSet);
		a.addValue(val);
		list.put(a);

		// ImageType is kept in iat after it is put, so that AXIAL can be added as a third value
		// once the SOP class shows a non-enhanced CT.
		Attribute iat = new CodeStringAttribute(TagFromName.ImageType);
		iat.addValue("ORIGINAL");
		iat.addValue("PRIMARY");
		list.put(iat);

		String date = Integer.toString(dateTime.m_Date);
		a = new DateAttribute(TagFromName.InstanceCreationDate);
		a.addValue(date);
		list.put(a);

		// Milliseconds are stripped, and a result shorter than six digits is padded with leading
		// zeros because the int drops them: 93015 becomes 093015.
		String time = Integer.toString( RxTimeTools.getTimeWithoutMilliseconds(dateTime.m_Time) );
		if (time.length() < 6) {
			time = StrTools.addLeadingZeros(time, 6);
		}
		a = new TimeAttribute(TagFromName.InstanceCreationTime);
		a.addValue(time);
		list.put(a);
	
		CImage cimage = cdimage.getCImage();
		// The SOP class is chosen before the other content because the CT flags, the presentation
		// intent, the intraoral and histogram branches and the pixel data writer all depend on it.
		String sopClassUID = setSopClassUID(cimage, frameNum, forcedSOPClasses, list);
		// CT handling needs both a raw volume and one of three CT UIDs. A CT UID on an image
		// without raw data leaves isCT false, and the image goes through the 2D path. Enhanced CT
		// is the UID that setSopClassUID picks for frameNum below 0 unless that choice is forced
		// to another UID.
		boolean isCT = cimage.isRawImage() && (sopClassUID.equals("1.2.840.10008.5.1.4.1.1.2.1") || sopClassUID.equals("1.2.840.10008.5.1.4.1.1.2") || sopClassUID.equals("1.2.840.10008.5.1.4.1.1.66"));
		boolean isEnhancedCT = isCT && sopClassUID.equals("1.2.840.10008.5.1.4.1.1.2.1");
		boolean isSecondaryCapture = sopClassUID.equals("1.2.840.10008.5.1.4.1.1.7");

		if (isCT && !isEnhancedCT) {
			iat.addValue("AXIAL");
		}

		// Use the slice cursor as the instance number when no frame number is given
		int no = frameNum;
		// With frameNum -1, frameX 0, frameY 0 and frameZ 37, the instance UID gets the suffix 37.
		// A frameX of 5 would win over frameZ, because the first positive cursor is kept. A result
		// below 1 adds no suffix.
		if (no < 1 && frameX > 0) {
			no = frameX;
		}
		if (no < 1 && frameY > 0) {
			no = frameY;
		}
		if (no < 1 && frameZ > 0) {
			no = frameZ;
		}
		setSopInstanceUID(cimage, no, list);

		// setDates runs before setTimes because it fills in the current date and time in the image
		// info when the image date is 0, and setTimes then reads that time.
		setDates(cimage, isEnhancedCT, cstudy, list);
		setTimes(cimage, isEnhancedCT, cstudy, list);
		setVGRTags(cimage, cstudy, list);
		setSmartPanTags(cimage, list);

		SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet( Attribute.getStringValues(list, TagFromName.SpecificCharacterSet) );
		String referringPhysician = cimage.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN);
		String performingPhysician = cimage.getStringAttrib(CImage.AT_PERFORMING_PHYSICIAN);
		String requestingPhysician = cimage.getStringAttrib(CImage.AT_REQUESTING_PHYSICIAN);

		// Referring and requesting physician are put even when unknown, with empty values.
		// Performing physician below is only written when present.
		a = new PersonNameAttribute(TagFromName.ReferringPhysicianName, specificCharacterSet);
		if (referringPhysician != null) {
			a.addValue(referringPhysician);
		}
		list.put(a);
		a = new PersonNameAttribute(TagFromName.RequestingPhysician, specificCharacterSet);
		if (requestingPhysician != null) {
			a.addValue(requestingPhysician);
		}
		list.put(a);

		setAccessionNumber( cimage, cstudy, list);

		if (performingPhysician != null) {
			a = new PersonNameAttribute(TagFromName.PerformingPhysicianName, specificCharacterSet);
			a.addValue(performingPhysician);
			list.put(a);
		}

		// forcedModalities may override the stored modality. The two false flags mean this is not
		// a presentation state and no tomosynthesis conversion applies.
		setModality(cimage, forcedModalities, list, false, false);

		setPresentationIntent(sopClassUID, cimage, list);

		if (isSecondaryCapture) {
			a = new CodeStringAttribute(TagFromName.ConversionType);
			a.addValue("DV");
			list.put(a);
		}

		// Each site name is resolved in the same order: the local default setting first, then an
		// empty string when anonymizing, then the image's own attribute only while the value is
		// still null. Anonymizing therefore writes an empty attribute rather than leaving it out.
		val = CLocalSettings.getDefaultInstitutionName();
		if (anonymize) {
			val = "";
		}
		if (val == null) {
			val = cimage.getStringAttrib(CImage.AT_DICOM_INSTITUTION_NAME);
		}
		RxLogWriter.LOG.debug("StorageMsgOut:InstitutionName:" + val);
		if (val != null) {
			a = new LongStringAttribute(TagFromName.InstitutionName, specificCharacterSet);
			a.addValue(val);
			list.put(a);
		}
		
		val = CLocalSettings.getDefaultDepartmentName();
		if (anonymize) {
			val = "";
		}
		if (val == null) {
			val = cimage.getStringAttrib(CImage.AT_DICOM_DEPARTMENT_NAME);
		}
		if (val != null) {
			a = new LongStringAttribute(TagFromName.InstitutionalDepartmentName, specificCharacterSet);
			a.addValue(val);
			list.put(a);
		}

		val = CLocalSettings.getDefaultStationName();
		if (anonymize) {
			val = "";
		}
		if (val == null) {
			val = cimage.getStringAttrib(CImage.AT_DICOM_STATION_NAME);
		}
		if (val != null) {
			a = new ShortStringAttribute(TagFromName.StationName, specificCharacterSet);
			a.addValue(val);
			list.put(a);
		}

		setStudyDescription(cimage, cstudy, list);

		{
			// The blocks below read attributes with an empty-string default, so an absent value
			// and an empty one are both skipped.
			String opername = cimage.getStringAttrib(CImage.AT_OPERATORS_NAME, "");
			if( !opername.isEmpty() )
			{
				list.put(DicomModuleConstructUtil.createPersonNameAttribute(TagFromName.OperatorsName,
																			opername, 
																			"Operators'Name",
																			specificCharacterSet));
			}
		}
		{
			String reasonRP = cimage.getStringAttrib(CImage.AT_REASON_FOR_REQUESTED_PROCEDURE, "");
			if( !reasonRP.isEmpty() )
			{
				list.put(DicomModuleConstructUtil.createLongStringAttribute( TagFromName.ReasonForTheRequestedProcedure, 
																			 reasonRP,
																			 "ReasonForTheRequestedProcedure"));			
			}
		}
		// Patient position
		if( (cimage.getImageType() == 5) || (cimage.getImageType() == 3) ||
				(cimage.getImageType() == 1) || (cimage.getImageType() == 2) )
		{
			// Patient position is only written for image types 1, 2, 3 and 5, and PatientPosition
			// converts it to its DICOM code string.
			String patientPosition = cimage.getStringAttrib(CImage.AT_PATIENT_POSITION, "");
			if( !patientPosition.isEmpty() )
			{
				PatientPosition pos = new PatientPosition(patientPosition);
				list.put(DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.PatientPosition,
																			pos.toDicom(),
																			"PatientPositionRelativeToTheSystem"));
			}
		}
		{
			String plateId = cimage.getStringAttrib(CImage.AT_PLATE_ID, "");
			if( !plateId.isEmpty() )
			{
				list.put(DicomModuleConstructUtil.createLongStringAttribute( TagFromName.PlateID, 
																			 plateId,
																			 "PlateID"));			
			}
		}

		// CT dose info
		double ctdiVol = cimage.getDoubleParam(604);
		// Numeric parameter 604 wins when it is positive; otherwise the CTDI attribute is parsed.
		// An absent attribute yields the empty string, which Double.valueOf rejects, so ctdiVol
		// becomes 0 and no CTDIvol is written.
		try {
			ctdiVol = ctdiVol > 0 ? ctdiVol : Double.valueOf(cimage.getStringAttrib(CImage.AT_CTDI_VOL, "")).doubleValue();
		} catch (NumberFormatException e) {
			ctdiVol = 0;
		}
		if( ctdiVol > 0 )							
		{
			list.put(DicomModuleConstructUtil.createFloatDoubleAttribute( TagFromName.CTDIvol, 
																	      ctdiVol, 
																          "CTDIvol"));			
		}
		// A phantom type that is given but not recognized writes no sequence. A dose with no
		// phantom type at all falls back to the HEAD phantom, so a CTDIvol without a stored
		// phantom still gets a phantom code.
		String ctdiPhantomType = cimage.getStringAttrib(CImage.AT_CTDI_PHANTOM_TYPE, "");
		if( !ctdiPhantomType.isEmpty() )
		{
			PhantomType phantomType = new PhantomType(ctdiPhantomType);
			// An unknown phantom type leaves the code sequence out
			if( phantomType.isValid() )
				list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.CTDIPhantomTypeCodeSequence, 
																	 phantomType.getCodeEntry()));			
		}else {
			if (ctdiVol > 0) {
				PhantomType phantomType = new PhantomType(PhantomType.Phantom.HEAD);
				list.put(DicomModuleConstructUtil.createCodeSequence(TagFromName.CTDIPhantomTypeCodeSequence, 
						 phantomType.getCodeEntry()));							
			}
		}

		// Images for which isPmImage is true always get the fixed default manufacturer. Other
		// images use their stored manufacturer, with the same default when none is stored.
		a = new LongStringAttribute(TagFromName.Manufacturer);
		if (cimage.isPmImage()) {
			a.addValue("Taltalor");
		} else {
			s1 = cimage.getStringAttrib(CImage.AT_MANUFACTURER, null);
			if (s1 == null) {
				RxLogWriter.LOG.debug("StorageMsgOut:makeStorageMsg:manufacturer info missing, setting default manufacturer");
				s1 = "Taltalor";
			}
			a.addValue(s1);
		}
		list.put(a);

		setModelName(cimage, list);

		// When anonymizing, ethnic group is written as a single space, so the tag stays present
		// but carries no data. Size and weight are copied unchanged in either case.
		s1 = cimage.getStringAttrib(CImage.AT_PATIENTS_ETHNIC_GROUP);
		if (s1 != null) {
			a = new ShortStringAttribute(TagFromName.EthnicGroup);
			a.addValue(anonymize ? " " : s1);
			list.put(a);
		}

		s1 = cimage.getStringAttrib(CImage.AT_PATIENTS_SIZE);
		if (s1 != null && s1.length() > 0) {
			a = new DecimalStringAttribute(TagFromName.PatientSize);
			a.addValue(s1);
			list.put(a);
		}
		s1 = cimage.getStringAttrib(CImage.AT_PATIENTS_WEIGHT);
		if (s1 != null && s1.length() > 0) {
			a = new DecimalStringAttribute(TagFromName.PatientWeight);
			a.addValue(s1);
			list.put(a);
		}

		// Intraoral images
		if (sopClassUID.equals("1.2.840.10008.5.1.4.1.1.1.3") ||
			sopClassUID.equals("1.2.840.10008.5.1.4.1.1.1.3.1") ) {
			// setSopClassUID picks the first of these two UIDs when the tooth mask is non-zero.
			// setIntraToothNumbers also writes the jaw region sequence before the teeth.
			setIntraToothNumbers(cimage, list);
		}

		// Runs for every image but only writes for image types 1 and 2, so an intraoral image
		// never gets a second AnatomicRegionSequence from here.
		setAnatomicRegionSequenceForPanAndCeph(cimage, list);

		if (isEnhancedCT) {
			setEnhancedCTGroup08Tags(list);
		}

		// Patient tags must come after the character set is in the list, because setPatientTags
		// reads it to encode the name and the IDs.
		setPatientTags(cpatient, list, anonymize, anonymizingIndex, anonymizeNameOnly);

		setBodyPartExamined(cimage, list);

		// CT specific settings
		if (isCT) {
			setPatientPositionCT(list);
		}

		// The remaining helpers run in group order. setGroup20Tags may hand generated study and
		// series UIDs to imagingProxy, and setGroup28Tags may set default window values on
		// cdimage.
		setImageParams(cimage, isCT, isEnhancedCT, list);

		setGroup20Tags(cimage, isCT, frameNum, frameX, frameY, frameZ, isEnhancedCT, cstudy, list, anonymize, imagingProxy);
		setGroup28Tags(cdimage, useProcessedImage, isCT, isEnhancedCT, sendRotated, sendAnnotations, sendLUT, list);
		setGroup40Tags(cdimage, list);

		// Only these two UIDs get a histogram sequence, built from the original image or from the
		// middle frame of the raw volume.
		if (sopClassUID.equals("1.2.840.10008.5.1.4.1.1.1.1") ||
			sopClassUID.equals("1.2.840.10008.5.1.4.1.1.1.1.1")) {
			setHistogramTags( cdimage, list);
		}

		// CT takes its pixels from the raw volume, either one frame or the whole volume. Every
		// other image takes them from a BufferedImage, which may be rotated, mirrored or annotated
		// first.
		if (isCT) {
			setPixelDataCT( cdimage, frameNum, list);
		} else {
			setPixelData(cdimage, sendRotated, useProcessedImage, list, sendAnnotations);
		}

		// Put the image info in the header so that a private receiver can restore it
		LinkedList<String> alternativeImagePathList = null;
		String caseDescription = null;
		// Both values are null here, so the image info carries no alternative paths and no case
		// description.
		Attribute a1 = DicomAttributeConstructUtil.createImageInfoAttribute(cimage, cpatient, null, isEnhancedCT, alternativeImagePathList, caseDescription);
		list.put(a1);

		// The 3D CT XML attribute is only added for frameNum 1 or below. That covers the
		// multiframe object (-1) and frames 0 and 1 of a slice series, but not later slices.
		if (frameNum <= 1) {
			a1 = DicomAttributeConstructUtil.create3DCTXmlAttribute(imagingProxy, cimage);
			list.put(a1);
		}
	}

	//Presentation state SOP class
	public static String setSopClassUID_PR(AttributeList list) throws Exception {
		// Always writes the same fixed UID and returns it, independent of any image.
		String sopClassUID = "1.2.840.10008.5.1.4.1.1.11.1";
		Attribute a = new UniqueIdentifierAttribute(TagFromName.SOPClassUID);
		a.addValue(sopClassUID);
		list.put(a);
		return sopClassUID;
	}

	/**
	 * Picks the SOP class UID from the image type and lets forcedSOPClasses override it. The array
	 * is indexed by image type: type 1 uses index 0, type 2 index 1, type 3 index 2, type 4 index
	 * 3, and type 5 index 4, or index 5 for subtype 2. A forced entry only counts when it is
	 * non-null, within the array and a key of DcmConstants.SOP_CLASS_MAP; otherwise the default
	 * applies. The UID is put only when list is non-null, and it is always returned.
	 */
	public static String setSopClassUID(CImage cimage, int frameNum, String[] forcedSOPClasses, AttributeList list) throws Exception {

		boolean forced = (forcedSOPClasses != null);
		RxLogWriter.LOG.debug("StorageMsgOut:setSopClassUID:forced:" + forcedSOPClasses);

		String sopClassUID = null;
		ImageInfo imageInfo = cimage.getImageInfo();
		int imageType = imageInfo.getImageType();
		if (imageType == 3) {
			if (forced && forcedSOPClasses.length > 2 && forcedSOPClasses[2] != null && DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[2]) != null) {
				sopClassUID = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[2]);
			} else {
				// Without a forced class, a non-zero tooth mask selects the UID that
				// makeStorageMsg treats as intraoral. A mask with no teeth selects the same UID as
				// types 1 and 2.
				int toothMask = imageInfo.getToothMask();
				if (toothMask != 0) {
					sopClassUID = "1.2.840.10008.5.1.4.1.1.1.3";
				} else {
					sopClassUID = "1.2.840.10008.5.1.4.1.1.1.1";
				}
			}
		}
		else if (imageType == 1) {
			if (forced && forcedSOPClasses.length > 0 && forcedSOPClasses[0] != null && DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[0]) != null) {				
				sopClassUID = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[0]);
			} else {
				sopClassUID = "1.2.840.10008.5.1.4.1.1.1.1";
			}
		}
		else if (imageType == 2) {
			if (forced && forcedSOPClasses.length > 1 && forcedSOPClasses[1] != null && DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[1]) != null) {
				sopClassUID = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[1]);
			} else {
				sopClassUID = "1.2.840.10008.5.1.4.1.1.1.1";
			}
		}
		else if (imageType == 4) {
			if (forced && forcedSOPClasses.length > 3 && forcedSOPClasses[3] != null && DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[3]) != null) {
				sopClassUID = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[3]);
			} else {
				RxLogWriter.LOG.debug("TODO: getSopClassUID(), VL for photo");
				sopClassUID = "1.2.840.10008.5.1.4.1.1.7";
			}
		}
		else if (imageType == 5) {

			// Subtype 2 can be forced through index 5. Otherwise a frameNum below 0, the
			// multiframe request, on an image that is not subtype 2 gives the UID makeStorageMsg
			// flags as enhanced CT. Every other case gives the single-frame CT UID.
			int subType = imageInfo.getImageSubType();
			if (forced && subType == 2 && forcedSOPClasses.length > 5 && forcedSOPClasses[5] != null && DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[5]) != null) {
				sopClassUID = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[5]);
			} else {				
				if (frameNum < 0 && cimage.getImageSubType() != 2) {
					sopClassUID = "1.2.840.10008.5.1.4.1.1.2.1";
					// Index 4 is honoured only when it maps to the UID that the log line calls RAW
					// storage. Any other forced value in this slot is ignored, and the CT default
					// is kept.
					if (forced && forcedSOPClasses.length > 4 && forcedSOPClasses[4] != null) {
						String fsopClassUID = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[4]);
						if ("1.2.840.10008.5.1.4.1.1.66".equals(fsopClassUID)) {
							RxLogWriter.LOG.debug("StorageMsgOut:setSopClassUID:forcing RAW storage SOP");
							sopClassUID = fsopClassUID;
						}
					}
				} else {
					sopClassUID = "1.2.840.10008.5.1.4.1.1.2";
					if (forced && forcedSOPClasses.length > 4 && forcedSOPClasses[4] != null) {
						String fsopClassUID = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[4]);
						if ("1.2.840.10008.5.1.4.1.1.66".equals(fsopClassUID)) {
							RxLogWriter.LOG.debug("StorageMsgOut:setSopClassUID:forcing RAW storage SOP");
							sopClassUID = fsopClassUID;
						}
					}
				}
			}
		}
		else if (imageType == 8) {		
			// Type 8 has a fixed UID with no forced override. Unlisted types fall back to the UID
			// that makeStorageMsg treats as secondary capture.
			sopClassUID = "1.2.840.10008.5.1.4.1.1.104.3";
		}
		else {
			sopClassUID = "1.2.840.10008.5.1.4.1.1.7";
		}

		if (list != null) {
			Attribute a = new UniqueIdentifierAttribute(TagFromName.SOPClassUID);
			a.addValue(sopClassUID);
			list.put(a);
		}

		return sopClassUID;

	}

	/**
	 * Maps the stored settings code to a DICOM Specific Character Set term. Codes 0 to 18 each
	 * have their own term. Any other code gives the same value as code 1, which is also the
	 * initial value.
	 */
	public static String getCharSetByRxCode(int savedCSet) {
		String val = "ISO_IR 100";
		switch (savedCSet)
		{
		case 0:
			val = "ASCII";
			break;
		case 1:
			val = "ISO_IR 100";
			break;
		case 2:
			val = "ISO_IR 101";
			break;
		case 3:
			val = "ISO_IR 109";
			break;
		case 4:
			val = "ISO_IR 110";
			break;
		case 5:
			val = "ISO_IR 144";
			break;
		case 6:
			val = "ISO_IR 127";
			break;
		case 7:
			val = "ISO_IR 126";
			break;
		case 8:
			val = "ISO_IR 138";
			break;
		case 9:
			val = "ISO_IR 148";
			break;
		case 10:
			val = "ISO_IR 13";
			break;
		case 11:
			val = "ISO_IR 87";
			break;
		case 12:
			val = "ISO_IR 149";
			break;
		case 13:
			val = "ISO_IR 159";
			break;
		case 14:
			val = "ISO_IR 166";
			break;
		case 15:
			val = "ISO_IR 192";
			break;
		case 16:
			val = "ISO 2022 IR 13";
			break;
		case 17:
			val = "ISO 2022 IR 149";
			break;
		case 18:
			val = "GB18030";
			break;
		default:
			break;
		}
		return val;
	}

	public static String setSopInstanceUID(CImage cimage, int frameNum, AttributeList list) throws Exception {

		// Uses the stored instance UID, or a UID from DicomTools.generateImageInstanceUID when the
		// image has none.
		String sopInstanceUID = cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
		if (sopInstanceUID == null) {
			sopInstanceUID = DicomTools.generateImageInstanceUID(cimage);
		}

		// The frame number is appended as an own UID component
		if (frameNum > 0) {
			// With frameNum 7, the result is the base UID followed by ".7". A frame number of 0 or
			// below leaves the base UID, so the multiframe object carries the image's own UID.
			String num = Integer.toString(frameNum);
			StrTools.addLeadingZeros(num, 3);
			sopInstanceUID += ".";
			sopInstanceUID += num;
		}

		// A null list lets a caller get the UID without writing it anywhere.
		if( list != null ) {
			Attribute a = new UniqueIdentifierAttribute(TagFromName.SOPInstanceUID);
			a.addValue(sopInstanceUID);
			list.put(a);
		}

		return sopInstanceUID;
	}	

	
	/**
	 * Returns {imageDate, studyDate} as the decimal strings of the stored int dates. The study
	 * date falls back to the image date when there is no study or its date is 0.
	 */
	public static String [] getImageStudyDate(CStudy cstudy, ImageInfo imageInfo) {		
		String imageDate = Integer.toString(imageInfo.getImageDate());
		String studyDate = null;
		if (cstudy != null && cstudy.getStudy().getStudyDate() != 0)
			studyDate = Integer.toString(cstudy.getStudy().getStudyDate());
		else
			studyDate = imageDate;
		return new String [] {imageDate, studyDate};
	}
	
	/**
	 * Study and series date come from the study date, and acquisition and content date from the
	 * image date.
	 */
	private static void setDates(CImage cimage, boolean isEnhancedCT, CStudy cstudy, AttributeList list) throws Exception {

		int date = cimage.getImageInfo().getImageDate();
		Attribute a = null;
		// A zero image date is replaced by the current date and time, written into the image info.
		// This changes the model, and setTimes relies on the time stored here.
		if (date == 0) {
			RxLogWriter.LOG.debug("StorageMsgOut:setDates:generating image datetime");
			RxDateTime dateTime = RxTimeTools.getRxDateTime();
			cimage.getImageInfo().setImageDate(dateTime.m_Date);
			cimage.getImageInfo().setImageTime(dateTime.m_Time);
		}
		String [] dates = getImageStudyDate(cstudy, cimage.getImageInfo());
		String imageDate = dates[0];
		String studyDate = dates[1];

		a = new DateAttribute(TagFromName.StudyDate);
		a.addValue(studyDate);
		list.put(a);
		a = new DateAttribute(TagFromName.SeriesDate);
		a.addValue(studyDate);
		list.put(a);

		if (!isEnhancedCT) {
			a = new DateAttribute(TagFromName.AcquisitionDate); //Enhanced CT uses the acquisition datetime instead
			a.addValue(imageDate);
			list.put(a);
		}

		a = new DateAttribute(TagFromName.ContentDate);
		a.addValue(imageDate);
		list.put(a);

		// Enhanced CT gets one AcquisitionDateTime instead: the image date D and the time T
		// without milliseconds are joined as D + T + ".000000".
		if (isEnhancedCT) {
			int itime = RxTimeTools.getTimeWithoutMilliseconds(cimage.getImageInfo().getImageTime());
			String imageTime = RxTimeTools.timeToString(itime); //without millisecs
			String dateTime = imageDate + imageTime + ".000000";

			a = new DateTimeAttribute(TagFromName.AcquisitionDateTime);
			a.addValue(dateTime);
			list.put(a);
		}

	}
	
	/**
	 * Returns {imageTime, studyTime} without milliseconds. Unlike the date, the study time is used
	 * whenever a study object exists, even when it is 0. Only a missing cstudy or study object
	 * falls back to the image time.
	 */
	public static String [] getImageStudyTime(CStudy cstudy, ImageInfo imageInfo) {		
		int itime = RxTimeTools.getTimeWithoutMilliseconds(imageInfo.getImageTime());
		String imageTime = RxTimeTools.timeToString(itime); //without millisecs
		String studyTime = null;
		if (cstudy != null && cstudy.getStudy() != null) {
			int stime = RxTimeTools.getTimeWithoutMilliseconds(cstudy.getStudy().getStudyTime());
			studyTime = RxTimeTools.timeToString(stime); //without millisecs
		}
		else
			studyTime = imageTime;
		
		return new String [] {imageTime, studyTime}; 
	}

	/**
	 * Mirrors setDates: study and series time come from the study, acquisition and content time
	 * from the image, and acquisition time is left out for enhanced CT.
	 */
	private static void setTimes(CImage cimage, boolean isEnhancedCT, CStudy cstudy, AttributeList list) throws Exception {

		String [] times = getImageStudyTime(cstudy, cimage.getImageInfo());
		String imageTime = times[0];
		String studyTime = times[1];

		Attribute a = new TimeAttribute(TagFromName.StudyTime);
		a.addValue(studyTime);
		list.put(a);

		a = new TimeAttribute(TagFromName.SeriesTime);
		a.addValue(studyTime);
		list.put(a);

		if (!isEnhancedCT) {
		a = new TimeAttribute(TagFromName.AcquisitionTime); //Enhanced CT uses the acquisition datetime instead
		a.addValue(imageTime);
		list.put(a);
		}

		a = new TimeAttribute(TagFromName.ContentTime);
		a.addValue(imageTime);
		list.put(a);

	}

	private static void setSmartPanTags(CImage cimage, AttributeList list) throws Exception {

		// Only images for which isSmartPanImage is true get these private elements in the private
		// image group.
		if (!cimage.isSmartPanImage()) {
			return;
		}

		// The block creator entry is written when a UID or a layer is present. A slice value alone
		// adds its element without the creator entry.
		String smartPanInstanceUID = cimage.getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
		ImageAttrib aSmartPanLayer = cimage.getAttrib(CImage.AT_SMARTPAN_LAYER);
		ImageAttrib aSmartPanSlice = cimage.getAttrib(CImage.AT_SMARTPAN_SLICE);
		Attribute aSP;
		Attribute a;

		//Are we sending SmartPan data at all?
		if (smartPanInstanceUID != null || aSmartPanLayer != null) {

			//Private block description
			AttributeTag atSPBlock = new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_SMARTPAN_BLOCK);
			aSP = new LongStringAttribute(atSPBlock);
			aSP.addValue("SmartPan");
			list.put(aSP);
		}

		if (smartPanInstanceUID != null) {
			AttributeTag at = new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_SMARTPAN_INSTANCE_UID);
			a = new LongStringAttribute(at);
			a.addValue(smartPanInstanceUID);
			list.put(a);
			RxLogWriter.LOG.debug("StorageMsgOut:setSmartPanTags:adding smartPanInstanceUID:" + smartPanInstanceUID);
		}

		if (aSmartPanLayer != null) {

			// Layer and slice are written as integer strings under fixed private element numbers
			// from DcmConstants.
			int smartPanLayer = aSmartPanLayer.getIntValue();

			AttributeTag at = new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_SMARTPAN_LAYER);
			a = new IntegerStringAttribute(at);
			a.addValue(smartPanLayer);
			list.put(a);
			RxLogWriter.LOG.debug("StorageMsgOut:setSmartPanTags:adding smartPanLayer:" + smartPanLayer);
		}

		if (aSmartPanSlice != null) {

			int smartPanSlice = aSmartPanSlice.getIntValue();

			AttributeTag at = new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_SMARTPAN_SLICE);
			a = new IntegerStringAttribute(at);
			a.addValue(smartPanSlice);
			list.put(a);
			RxLogWriter.LOG.debug("StorageMsgOut:setSmartPanTags:adding smartPanSlice:" + smartPanSlice);
		}
	}

	private static void setVGRTags(CImage cimage, CStudy cstudy, AttributeList list) throws Exception {

		// Writes two private blocks. One holds provider, scanner and clinic IDs from the image,
		// each optional, under its own creator entry. The other holds the study template
		// description and this image's 1-based position among the template images.
		String providerID = cimage.getStringAttrib(CImage.AT_PROVIDER_ID);
		String scannerID = cimage.getStringAttrib(CImage.AT_SCANNER_ID);
		String clinicID = cimage.getStringAttrib(CImage.AT_CLINIC_ID);
		Attribute aVGR;
		Attribute a;
      
		//Are we sending VGR data at all?
		if (providerID != null || scannerID != null || clinicID != null) {

			//Private block description
	        AttributeTag atVGR = new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_HSA_IDS_BLOCK);
	        aVGR = new LongStringAttribute(atVGR);
	        aVGR.addValue("VGR - HSA-IDs");
	        list.put(aVGR);
		}

		if (providerID != null) {
	        AttributeTag at = new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_PROVIDERID_TAG);
	        a = new LongStringAttribute(at);
	        a.addValue(providerID);
	        list.put(a);
			RxLogWriter.LOG.debug("StorageMsgOut:setVGRTags:adding ProviderID:" + providerID);
		}

		if (scannerID != null) {
	        AttributeTag at = new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_SCANNERID_TAG);
	        a = new LongStringAttribute(at);
	        a.addValue(scannerID);
	        list.put(a);
		}

		if (clinicID != null) {
	        AttributeTag at = new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_CLINICID_TAG);
	        a = new LongStringAttribute(at);
	        a.addValue(clinicID);
	        list.put(a);
		}

		if (cstudy != null) {

			RxLogWriter.LOG.debug("StorageMsgOut:setVGRTags:has study:" + cstudy.getCTemplate().getDescription());

			//Which image is this?
			CStudyImage csi = cstudy.findImageByID( cimage.getImageID() );
			// The template block is only written when the study contains this image, looked up by
			// image ID.
			if (csi != null ) {

				//Private block description
				AttributeTag atRx =  new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_BLOCK);
				Attribute aRx = new LongStringAttribute(atRx);
				aRx.addValue("Taltalor Romexis - Study Template Order");
				list.put(aRx);

				if (cstudy.getCTemplate().getDescription() != null) {
					AttributeTag atName = new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_DESCRIPTION);
					Attribute aName = new LongStringAttribute(atName);
					aName.addValue(cstudy.getCTemplate().getDescription());
			        RxLogWriter.LOG.debug("StorageMsgOut:setVGRTags:added study description:" + cstudy.getCTemplate().getDescription());
					list.put(aName);
				}

				int tii = csi.getStudyImage().getTemplateImageID();
				// A template image ID of 0 or below means the image has no template slot, and no
				// order number is written.
				if (tii > 0) {

					//Loop through the template images to find our position
					LinkedList<CTemplateImage> ctis = cstudy.getCTemplate().getCTemplateImages();
					// c counts the template images before the match. With template image IDs 11,
					// 12 and 15 and tii 15, the loop stops at c = 2, which is written as 3. When
					// no ID matches, c ends at the list size, so the written number is one past
					// the last slot.
					int c=0;
					for (CTemplateImage cti : ctis) {

						//Done?
						if (cti.getTemplateImageID() == tii) {							
							break;
						}
						c++;
					}

					//One is the first
					c=c+1;

					AttributeTag at = new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_ORDER_NUMBER);
					a = new IntegerStringAttribute(at);
					a.addValue(c);
			        RxLogWriter.LOG.debug("StorageMsgOut:setVGRTags:added studyorder:" + c);
					list.put(a);
				}
			}
		}
	}
	
	private static void setAccessionNumber(CImage cimage, CStudy cstudy, AttributeList list) throws Exception {
		
		// The image's accession number wins over the study's. The attribute is put even when
		// neither has one, with an empty value.
		String accessionNumber = cimage.getStringAttrib(CImage.AT_ACCESSION_NUMBER);
		if (accessionNumber == null) {
			if (cstudy != null && cstudy.getStudy() != null) {
				accessionNumber = cstudy.getStudy().getAccessionNumber();
			}
		}
		Attribute a = new ShortStringAttribute(TagFromName.AccessionNumber);
		if (accessionNumber != null) {
			a.addValue(accessionNumber);
		}
		list.put(a);
	}
	
	private static void setModality(CImage cimage, String[] forcedModalities, AttributeList list, boolean isPresentationState, boolean convertTomo) throws Exception {

		// The stored modality is kept unless forcedModalities is non-null or no modality is
		// stored. In that case the image type picks an entry of forcedModalities, indexed as in
		// setSopClassUID, or a fixed default. A non-null forcedModalities array therefore replaces
		// even a stored value, including the PR set for presentation states.
		boolean forced = (forcedModalities != null);

		//For presentation states, discard the original modality for PR
		String modality = cimage.getStringAttrib(CImage.AT_MODALITY);
		if (isPresentationState) {
			modality = "PR";
		}

		if (forced || modality == null) {

			int type = cimage.getImageInfo().getImageType();
			if (type == 5) {
				if (cimage.getImageSubType() == 2) {
					if (forced && forcedModalities.length > 5 && forcedModalities[5] != null) {
						modality = forcedModalities[5];
					} else {
						modality = "DX";
					}
				} else {
					if (forced && forcedModalities.length > 4 && forcedModalities[4] != null) {
						modality = forcedModalities[4];
					} else {
						modality = "CT";
					}
				}
			} else if (type == 3) {
				if (forced && forcedModalities.length > 2 && forcedModalities[2] != null) {
					modality = forcedModalities[2];
				} else {
					modality = "IO";
				}
			} else if (type == 4) {
				if (forced && forcedModalities.length > 3 && forcedModalities[3] != null) {
					modality = forcedModalities[3];
				} else {
					modality = "XC";
				}
			} else if (type == 2) {
				if (forced && forcedModalities.length > 1 && forcedModalities[1] != null) {
					modality = forcedModalities[1];
				} else {
					modality = "DX";
				}
			} else if (type == 1) {
				if (forced && forcedModalities.length > 0 && forcedModalities[0] != null) {
					modality = forcedModalities[0];
				} else {
					modality = "PX";
				}
			} else {
				modality = "PX";
			}
		}

		// Tomosynthesis images can be sent as CT instead of MG
		if (convertTomo && modality.equals("MG")) {
			// Only applies when convertTomo is set. modality is never null here, because every
			// branch above assigns a value.
			modality = "CT";
		}

		Attribute a = new CodeStringAttribute(TagFromName.Modality);
		a.addValue(modality);
		list.put(a);
	}
	
	private static void setPresentationIntent(String sopClassUID, CImage cimage, AttributeList list) throws Exception {
		
		// A stored presentation intent wins. Otherwise two groups of three UIDs map to FOR
		// PRESENTATION and FOR PROCESSING, and any other UID gets no PresentationIntentType.
		String intent = cimage.getStringAttrib(CImage.AT_PRESENTATION_INTENT_TYPE);
		if (intent == null) {
			if (sopClassUID.equals("1.2.840.10008.5.1.4.1.1.1.2") ||
				sopClassUID.equals("1.2.840.10008.5.1.4.1.1.1.3") ||
			    sopClassUID.equals("1.2.840.10008.5.1.4.1.1.1.1")) {
				intent = "FOR PRESENTATION";
			} else if (sopClassUID.equals("1.2.840.10008.5.1.4.1.1.1.2.1") ||
					   sopClassUID.equals("1.2.840.10008.5.1.4.1.1.1.3.1") ||
					   sopClassUID.equals("1.2.840.10008.5.1.4.1.1.1.1.1")) {
				intent = "FOR PROCESSING";
			}
		}
		if (intent != null) {
			Attribute a = new CodeStringAttribute(TagFromName.PresentationIntentType);
			a.addValue(intent);
			list.put(a);
		}

	}
	
	public static String getStudyDescription(CImage cimage, CStudy cstudy) {
		String templateDesc = null;
		String studyCmd = null;
		String desc = null;
		
		// Returns the first available of: the study description attribute, the requested procedure
		// description attribute, and a text built from the study's template description and study
		// comment. Returns null when none of these exists.
		desc = cimage.getStringAttrib(CImage.AT_STUDY_DESCRIPTION);
		if( desc == null )
			desc = cimage.getStringAttrib(CImage.AT_REQUESTED_PROCEDURE_DESCRIPTION);
		if (desc == null && cstudy != null) {
			templateDesc = cstudy.getCTemplate().getDescription();
			studyCmd = cstudy.getStudy().getStudyComment();
			if (templateDesc != null) {
				desc = templateDesc;
				if (studyCmd != null) {
					desc = templateDesc + " " + studyCmd;
					// Only the combined text is shortened, to 63 characters. A 50-character
					// template description, a space and a 20-character comment make 71 characters,
					// which are cut to 63. A template description or a comment on its own is not
					// shortened here.
					if (desc.length() > 64) {
						desc = desc.substring(0, 64 - 1);
					}
				}
			} else {
				desc = studyCmd;
			}
		}
		return desc;
	}
	
	private static void setStudyDescription(CImage cimage, CStudy cstudy, AttributeList list) throws Exception {

		// Both descriptions are encoded with the character set already in the list, so this must
		// run after that entry was put.
		String desc = getStudyDescription(cimage, cstudy);
		if (desc != null) {
			RxLogWriter.LOG.debug("StorageMsgOut:setStudyDescription:" + desc);
			SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet( Attribute.getStringValues(list, TagFromName.SpecificCharacterSet) );
			Attribute a = new LongStringAttribute(TagFromName.StudyDescription, specificCharacterSet);
			a.addValue(desc);
			list.put(a);
		}

		//supplement the above with the series description
		desc = cimage.getStringAttrib(CImage.AT_SERIES_DESCRIPTION);
		if (desc != null) {
			RxLogWriter.LOG.debug("StorageMsgOut:setSeriesDescription:" + desc);
			SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet( Attribute.getStringValues(list, TagFromName.SpecificCharacterSet) );
			Attribute a = new LongStringAttribute(TagFromName.SeriesDescription, specificCharacterSet);
			a.addValue(desc);
			list.put(a);
		}
	}

	private static String getIntraLaterality(CImage cimage) {
		// Laterality codes 5 and 6 map to L and R; every other value, including an unset one,
		// gives B.
		int placement = cimage.getImageLaterality();
		if (placement == 5) {
			return "L";
		} else if (placement == 6) {
			return "R";
		} else {
			return "B";
		}
	}

	private static void setAnatomicRegionSequence(CImage cimage, AttributeList list) throws Exception {
		
		// Writes a one-item AnatomicRegionSequence with one code for placement 1, another for
		// placement 2 and a third for any other placement, with code meanings upper-cased. Used
		// for intraoral images and inside each enhanced CT frame's anatomy item.
		SequenceAttribute sa = new SequenceAttribute(TagFromName.AnatomicRegionSequence);
		int placement = cimage.getImagePlacement();
		AttributeList sqaList = new AttributeList();
		if (placement == 1) {
			Attribute a = new ShortStringAttribute(TagFromName.CodeValue);
			a.addValue("T-11170");
			sqaList.put(a);
			a = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
			a.addValue("SRT");
			sqaList.put(a);

			Attribute cmAttrib = new LongStringAttribute(TagFromName.CodeMeaning);
			cmAttrib.addValue("Maxilla".toUpperCase());
			sqaList.put(cmAttrib);

		} else if (placement == 2) {
			Attribute a = new ShortStringAttribute(TagFromName.CodeValue);
			a.addValue("T-11180");
			sqaList.put(a);
			a = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
			a.addValue("SRT");
			sqaList.put(a);

			Attribute cmAttrib = new LongStringAttribute(TagFromName.CodeMeaning);
			cmAttrib.addValue("Mandible".toUpperCase());
			sqaList.put(cmAttrib);
			
		} else {
			Attribute a = new ShortStringAttribute(TagFromName.CodeValue);
			a.addValue("T-D1217");
			sqaList.put(a);
			a = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
			a.addValue("SRT");
			sqaList.put(a);

			Attribute cmAttrib = new LongStringAttribute(TagFromName.CodeMeaning);
			cmAttrib.addValue("Maxilla and mandible".toUpperCase());
			sqaList.put(cmAttrib);
		}

		sa.addItem(sqaList);
		list.put(sa);
	}

	private static void setIntraToothNumbers(CImage cimage, AttributeList list) throws Exception {
		
		// Writes the jaw region first, then one PrimaryAnatomicStructureSequence item per selected
		// tooth. The sequence is put even when the mask selects no tooth, as an empty sequence.
		setAnatomicRegionSequence(cimage, list);
		
		//Tooth numbers
		boolean[] selection = ToothMask.selectionFromToothMask(cimage.getImageInfo().getToothMask());
		SequenceAttribute sa = new SequenceAttribute(TagFromName.PrimaryAnatomicStructureSequence);
		AttributeList sqaList = null;
		// Index n of the selection array goes to DcmConstants.toothCodeByIndex, so the items
		// follow the index order of the mask.
		for(int n=0; n<selection.length; n++) {
			if(selection[n]) {		
				sqaList = new AttributeList();
				Attribute a = new ShortStringAttribute(TagFromName.CodeValue);
				a.addValue( DcmConstants.toothCodeByIndex(n) );
				sqaList.put(a);
				a = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
				a.addValue("SNM3");
				sqaList.put(a);
				sa.addItem(sqaList);
			}
		}
		list.put(sa);

	}

	private static void setAnatomicRegionSequenceForPanAndCeph(CImage cimage, AttributeList list) throws Exception {
		
		// Only image types 1 and 2 get a region sequence here, with one fixed code each; other
		// types return without writing anything.
		ImageInfo imageInfo = cimage.getImageInfo();
		int imageType = imageInfo.getImageType();
		
		if (imageType != 1 && imageType != 2)
			return;

		SequenceAttribute sa = new SequenceAttribute(TagFromName.AnatomicRegionSequence);
		AttributeList sqaList = new AttributeList();
		if (imageType == 1) {
			Attribute a = new ShortStringAttribute(TagFromName.CodeValue);
			a.addValue("T-11100");
			sqaList.put(a);

			a = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
			a.addValue("SNM3");
			sqaList.put(a);

			Attribute cmAttrib = new LongStringAttribute(TagFromName.CodeMeaning);
			cmAttrib.addValue("Skull".toUpperCase());
			sqaList.put(cmAttrib);

		} else if (imageType == 2) {

			Attribute a = new ShortStringAttribute(TagFromName.CodeValue);
			a.addValue("T-D1100");
			sqaList.put(a);
			a = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
			a.addValue("SNM3");
			sqaList.put(a);

			Attribute cmAttrib = new LongStringAttribute(TagFromName.CodeMeaning);
			cmAttrib.addValue("Head".toUpperCase());
			sqaList.put(cmAttrib);
		}
		sa.addItem(sqaList);
		list.put(sa);
	}

	private static void setModelName(CImage cimage, AttributeList list) throws Exception {
		// Parameter 110 holds the device name. When present it is used, cut to 63 characters when
		// longer than 64. Otherwise the stored model attribute is used, or a fixed default model
		// when that is absent too.
		String deviceName = cimage.getStringParam(110);
		if (deviceName != null) {
			if (deviceName.length() > 64) {
				deviceName = deviceName.substring(0, 64 - 1);
			}
			Attribute a = new LongStringAttribute(TagFromName.ManufacturerModelName);
			a.addValue(deviceName);
			list.put(a);
		}
		else {
			String s = cimage.getStringAttrib(CImage.AT_MANUFACTURER_MODEL, null);
			if (s == null) {
				RxLogWriter.LOG.debug("StorageMsgOut:setModelName:device id missing, setting default model");
				s = "ProMax";
			}
			Attribute a = new LongStringAttribute(TagFromName.ManufacturerModelName);
			a.addValue(s);
			list.put(a);
		}
	}
	
	/**
	 * Builds a PN value of the form last^first^second third^title^suffix. "Last" with "First" and
	 * nothing else gives "Last^First^^^", and a last name alone gives "Last". A null last name is
	 * left empty, so "First" alone gives "^First^^^". The result is null when both last and first
	 * name are null.
	 */
	public static String getPersonNameString(Person person) {
		
		if (person.getLastName() == null && person.getFirstName() == null) {
			return null;
		}
		
		int initialCapacity = 100;
		StringBuffer name = new StringBuffer(initialCapacity);
		name.append(person.getLastName() != null ? person.getLastName() : "");
		// An empty first name ends the value after the last name, the same as a null one, so no
		// empty components follow.
		if (person.getFirstName() != null && person.getFirstName().length() != 0) {
	        name.append("^");
	        name.append(person.getFirstName());
		}
		else {
			return name.toString();
		}
        name.append("^");
        String secondName = person.getSecondName();
        String thirdName = person.getThirdName();
        // Second and third names share one component, joined by a space: second name A and third
        // name B give "A B". A third name without a second name is dropped.
        if (secondName != null && secondName.length() > 0) {
        	if (thirdName != null && thirdName.length() > 0) {
        		secondName += " ";
        		secondName += thirdName;
        	}
        	name.append(secondName);
        }
        name.append("^");
        String title = person.getTitle();
        if (title != null && title.length() > 0) {
	        name.append(title);
        }
        name.append("^");
        String nameSuffix = person.getNameSuffix();
        if (nameSuffix != null && nameSuffix.length() > 0) {
             name.append(nameSuffix);
        }

		return name.toString();
	}
	
	public static String getQueryPersonName(Person person) {
		
		// Builds a wildcard query pattern for patient names. Last name "Last" with no first name
		// gives Last*. Adding first name "First" gives Last^First^*, while a first name already
		// ending in * stops there, as Last^First*. A null last name becomes *, so "First" alone
		// gives *^First^*. Both names null give the empty string, not null.
		if (person.getLastName() == null && person.getFirstName() == null) {
			return "";
		}
		
		int initialCapacity = 100;
		StringBuffer name = new StringBuffer(initialCapacity);
		String lastName = person.getLastName();
		if (lastName == null) {
			name.append("*");
		}
		else {
			name.append(lastName);
		}
		if (person.getFirstName() == null || person.getFirstName().isEmpty()) {
			name.append("*");
	        return name.toString();
		}
        name.append("^");
        name.append(person.getFirstName());
        if (person.getFirstName().charAt(person.getFirstName().length() -1) == '*') {
        	return name.toString();
        }
        name.append("^");
        name.append("*");

		return name.toString();
	}

	public static void setPatientTags(CPatient cperson, AttributeList list, boolean anonymize, int anonymizingIndex, 
			                          boolean anonymizeNameOnly) throws Exception {
		
		// anonymizeNameOnly replaces only the name. anonymize replaces the name and the patient ID
		// with prefix-plus-index values and blanks the other personal fields.
		Person person = cperson.getPerson();
		Attribute a;
		String anonymeName = DcmConstants.DCM_ANONYMOUS_PATIENT_NAME_PREFIX + String.valueOf(anonymizingIndex);
		// An anonymous name repeats the prefix plus index as both last and first name: index 3
		// gives <prefix>3^<prefix>3^^^. A person with neither last nor first name yields null,
		// which is written as an empty name.
		String name = !anonymize && !anonymizeNameOnly ? getPersonNameString(person) : anonymeName + "^" + anonymeName + "^^^";
		
		SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet( Attribute.getStringValues(list, TagFromName.SpecificCharacterSet) );
		PersonNameAttribute pna = new PersonNameAttribute(TagFromName.PatientName, specificCharacterSet);
		pna.addValue(name != null ? name : "");
		list.put(pna);
		
		String personID = person.getExternalID();
		String otherID = person.getOtherID();
		// External ID is optional
		if (personID == null || personID.length() == 0) {
			// Without an external ID, the internal numeric person ID is used, so PatientID always
			// has a value.
			personID = Integer.toString(person.getPersonID());
		}
		a = new LongStringAttribute(TagFromName.PatientID, specificCharacterSet);
		a.addValue(anonymize ? DcmConstants.DCM_ANONYMOUS_PATIENT_ID_PREFIX + String.valueOf(anonymizingIndex) : personID);
		list.put(a);
		if (otherID != null && otherID.length() > 0) {
			a = new LongStringAttribute(TagFromName.OtherPatientIDs, specificCharacterSet);
			// Anonymized optional fields are written as a single space, which keeps the tag but
			// drops the data. OtherPatientIDs is left out entirely when the person has none.
			a.addValue(anonymize ? " " : otherID);
			list.put(a);
		}
		// Birth date and sex are always put, with an empty value when unknown. Sex is only copied
		// for M or F; any other value gives an empty attribute.
		a = new DateAttribute(TagFromName.PatientBirthDate);

		// Date of birth is optional
		if (person.getDateOfBirth() > 0) {
			String date = Integer.toString(person.getDateOfBirth());
			a.addValue(anonymize ? " " : date);
		}

		list.put(a);

		a = new CodeStringAttribute(TagFromName.PatientSex);
		String s = person.getGender();
		if (s != null && (s.equals("M") || s.equals("F"))) {
			a.addValue(anonymize ? " " : s);
		}
		list.put(a);

		s = person.getOccupation();
		if (s != null && s.length() > 0) {
			a = new ShortStringAttribute(TagFromName.Occupation, specificCharacterSet);
			a.addValue(anonymize ? " " : s);
			list.put(a);
		}

		// createPatientAge receives the anonymize flag as well, so age follows the same
		// anonymization choice.
		a = DicomAttributeConstructUtil.createPatientAge(cperson, true, anonymize);
		list.put(a);

		s = cperson.getAttribString(CPerson.AT_PATIENT_COMMENTS);
		if (s != null && s.length() > 0) {
			a = new LongTextAttribute(TagFromName.PatientComments);
			a.addValue(anonymize ? " " : s);
			list.put(a);
		}
	}

	public static String getBodyPartExamined(CImage cimage) {
		ImageInfo imageInfo = cimage.getImageInfo();
		// A stored body part wins. Otherwise image types 1 to 5 map to fixed terms, and other
		// types or a missing image info return null, so nothing is written.
		String bodyPart = cimage.getStringAttrib(CImage.AT_BODY_PART_EXAMINED, null);
		if (bodyPart != null && bodyPart.length() > 0) {
			return bodyPart;
		}
		if (imageInfo == null)
			return null;
		int imageType = imageInfo.getImageType(); 
		if (imageType == 3) {
			return "JAW";
		} else if (imageType == 1) {
			return "SKULL";
		} else if (imageType == 2) {
			return "HEAD";
		} else if (imageType == 4) {
			return "HEAD";
		} else if (imageType == 5) {
			return "HEAD";
		}
		return null;
	}
	private static void setBodyPartExamined(CImage cimage, AttributeList list) throws Exception {
		String bodyPart = getBodyPartExamined(cimage);
		if (bodyPart != null) {
			Attribute a = new CodeStringAttribute(TagFromName.BodyPartExamined);
			a.addValue(bodyPart);
			list.put(a);
		} 
	}
	private static double getSliceDistance(CImage cimage) {
		// Distance between slices in mm: the stored snapshot distance when positive, else the
		// pixel size, else 0.16 when the pixel size is below 0.001. setGroup20Tags multiplies it
		// by the slice cursors.
		double d = cimage.getDoubleAttrib(CImage.AT_SNAPSHOT_DISTANCE);
		if (d > 0) {
			return d;
		}
		d = cimage.getPixelSize_mm();
		if (d < 0.001) {
			//default
			d = 0.16;
		}
		return d;
	}
	private static double getSliceThickness(CImage cimage) {
		// Same fallback chain as getSliceDistance, starting from the stored snapshot thickness.
		double d = cimage.getDoubleAttrib(CImage.AT_SNAPSHOT_THICKNESS);
		if (d > 0) {
			return d;
		}
		d = cimage.getPixelSize_mm();
		if (d < 0.001) {
			//default
			d = 0.16;
		}
		return d;
	}

	private static void setStringAttrib(CImage cimage, int attribType, Attribute a, boolean mandatory, AttributeList list) throws Exception {

		// A mandatory attribute is put even when the image has no value, and it then stays empty;
		// an optional attribute without a value is skipped.
		String s = cimage.getStringAttrib(attribType);
		if (s != null || mandatory) {
			if (s != null) {
				a.addValue(s);
			}
			list.put(a);
		}
	}
	
	private static void setImageParams(CImage cimage, boolean isCT, boolean isEnhancedCT, AttributeList list) throws Exception {

		Attribute a = null;
		String s;
		
		// Parameter 100 holds the tube voltage as a number, truncated to int. When it is not
		// positive, the voltage attribute string is used. CT gets KVP even with no value, as an
		// empty attribute.
		int kv = (int) cimage.getDoubleParam(100);
		a = new DecimalStringAttribute(TagFromName.KVP);
		boolean addKV = false;
		if (kv > 0) {
			a.addValue(Integer.toString(kv));
			addKV = true;
		} else {
			s = cimage.getStringAttrib(CImage.AT_VOLTAGE, null);
			if (s != null) {
				a.addValue(s);
				addKV = true;
			}
		}
		if (addKV || isCT) {
			list.put(a);
		}

		// isEnhancedCT implies isCT, so this block runs for exactly the CT objects.
		if (isCT || isEnhancedCT)
		{
			double d = getSliceThickness(cimage);
			a = new DecimalStringAttribute(TagFromName.SliceThickness);
			a.addValue(Double.toString(d));
			list.put(a);
		}
		
		// Parameter 500 is the serial number when non-empty, then the stored serial, then "0".
		// Parameter 111 gives the software version, or "0". Both attributes are therefore always
		// present.
		s = cimage.getStringParam(500);
		a = new LongStringAttribute(TagFromName.DeviceSerialNumber);
		if (s != null && s.length()>0) {
			a.addValue(s);
		} else {
			s = cimage.getStringAttrib(CImage.AT_DEVICE_SERIAL, "0");
			a.addValue(s);
		}
		list.put(a);

		s = cimage.getStringParam(111);
		a = new LongStringAttribute(TagFromName.SoftwareVersions);
		if (s != null && s.length()>0) {
			a.addValue(s);
		} else {
			a.addValue("0");
		}
		list.put(a);

		a = new IntegerStringAttribute(TagFromName.ExposureTime);
		s = getExposureTimeInMS(cimage);
		if (s != null) {
			a.addValue(s);
			list.put(a);
		}

		a = new IntegerStringAttribute(TagFromName.XRayTubeCurrent);
		s = getExposureCurrent(cimage);
		if (s != null) {
			a.addValue(s);
			list.put(a);
		}

		// Dose area product, converted to the DICOM unit
		double dap = cimage.getDoubleParam(107);
		a = new DecimalStringAttribute(TagFromName.ImageAndFluoroscopyAreaDoseProduct);
		// Parameter 107 is divided by 100 before writing. Going through Float.toString keeps the
		// short decimal: 123.0 gives 1.23 instead of the 1.2300000190734863 that widening the
		// float straight to double would give.
		if (dap > 0) {
			float fdap = (float) (dap/100.0);
			double ddap = Double.parseDouble(Float.toString(fdap));
			s = Double.toString(ddap);
		} else {
			// The DAP attribute fallback uses the same conversion. An absent or non-numeric
			// attribute throws NumberFormatException, and no dose attribute is written.
			try {
				float fdap = Float.valueOf( cimage.getStringAttrib(CImage.AT_DAP, "") )/100;
				double ddap = Double.parseDouble(Float.toString(fdap));
				s = Double.toString(ddap);
			} catch (NumberFormatException e) {
				s = null;
			}
		}
		if (s != null) {

			a.addValue(s);
			list.put(a);
				
			// The same converted string goes into both the fluoroscopy and the acquired image area
			// dose attributes.
			a = new FloatSingleAttribute(TagFromName.AcquiredImageAreaDoseProduct);
			a.addValue(s);
			list.put(a);
		}

		if (!isCT) {

			// Non-CT images get ImagerPixelSpacing from the pixel size with four decimals in both
			// directions, for example 0.075 written twice as 0.0750, and only when the size is
			// positive.
			double d = cimage.getPixelSize_mm();
			if (d > 0) {
				s = String.format(Locale.US, "%.4f", d);					
				a = new DecimalStringAttribute(TagFromName.ImagerPixelSpacing);
				a.addValue(s);
				a.addValue(s);
				list.put(a);
			}
		}

		if (!isCT && !isEnhancedCT) {
			a = new CodeStringAttribute(TagFromName.DetectorType);
			a.addValue("SCINTILLATOR");
			list.put(a);
		}

		// Detector ID follows the serial number: parameter 500 first, else the stored detector ID,
		// else nothing.
		s = cimage.getStringParam(500);
		if (s != null && s.length()>0) {
			a = new ShortStringAttribute(TagFromName.DetectorID);
			a.addValue(s);
			list.put(a);
		} else {
			s = cimage.getStringAttrib(CImage.AT_DETECTOR_ID);
			if (s != null && s.length()>0) {
				a = new ShortStringAttribute(TagFromName.DetectorID);
				a.addValue(s);
				list.put(a);
			}
		}

		if (isEnhancedCT) {
	        a = new CodeStringAttribute(TagFromName.ContentQualification);
	        a.addValue("PRODUCT");
			// Parameter 102 is written as the acquisition duration, with 1.0 when it is not
			// positive.
			double d = cimage.getDoubleParam(102);
			if (d <= 0) {
				d = 1.0;
			}
			a = new FloatDoubleAttribute(TagFromName.AcquisitionDuration);
			a.addValue(d);
			list.put(a);
		}		
	}

	public static AttributeList makeCodeSequenceAttributeList(String designator, String codeValue, String codeMeaning) throws Exception {
		
		// Builds one code item with value, scheme designator and meaning; the caller adds it to a
		// SequenceAttribute.
		AttributeList sqaList = new AttributeList();
		Attribute a = new ShortStringAttribute(TagFromName.CodeValue);
		a.addValue(codeValue);
		sqaList.put(a);
		a = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
		a.addValue(designator);
		sqaList.put(a);
		a = new LongStringAttribute(TagFromName.CodeMeaning);
		a.addValue(codeMeaning);
		sqaList.put(a);
		return sqaList;
	}

	public static AttributeList makeReferencedSopSequenceAttributeList(String sopClassUID, String sopInstanceUID) throws Exception {
		
		AttributeList sqaList = new AttributeList();
		// When either UID is null, the returned item is empty and the case is only logged, so
		// callers always get a list back.
		if( sopClassUID == null )
		{
			RxLogWriter.LOG.debug("StorageMsgOut.makeReferencedSopSequenceAttributeList() SOP Class UID is null");
		}else if( sopInstanceUID == null )
		{
			RxLogWriter.LOG.debug("StorageMsgOut.makeReferencedSopSequenceAttributeList()  SOP Class UID: " + sopClassUID + FileTools.EOL + " SOP Instance UID is null");		
		}else
		{
			Attribute a = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPClassUID);
			a.addValue(sopClassUID);
			sqaList.put(a);
			a = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPInstanceUID);
			a.addValue(sopInstanceUID);
			sqaList.put(a);
		}

		return sqaList;
	}

	//Splits a backslash separated string into its values; returns null for a null or empty string
	private static LinkedList<String> parseStringValues(String string) {
		if (string == null || string.length() == 0)
			return null;
		LinkedList<String> valueList = new LinkedList<String>();
		// StringTokenizer drops empty tokens: A\B gives A and B, and A\\B with two backslashes
		// gives the same two values, with no empty one in between.
		StringTokenizer st = new StringTokenizer(string, "\\");
		while (st.hasMoreTokens()) {
			valueList.add( st.nextToken() );
		}
		return valueList;
	}

	//**************************** Group08 Attributes.   **************************
	public static void setGroup08Tags(CImage cimage, boolean isCT, boolean isEnhancedCT, boolean isTomo, 
									  boolean convertTomo, int frameNum, boolean forPresentation, boolean isPresentationState,
									  CStudy cstudy, SpecificCharacterSet specificCharacterSet, AttributeList list) throws Exception {
		// Group 08 writer for callers other than makeStorageMsg, with options for presentation
		// states, tomosynthesis and mammography. It never applies forced SOP classes or
		// modalities, and it repeats the character set, creation time, UID, date and time steps of
		// makeStorageMsg.
		Attribute a;	
		
		// Character Set ID
		int savedCSet = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_CHARACTER_SET, 1);
		String encoding = getCharSetByRxCode(savedCSet);
		a = new CodeStringAttribute(TagFromName.SpecificCharacterSet);
		a.addValue(encoding);
		list.put(a);

		{ //--- Instance Creation Date & Time ---
		RxDateTime dateTime = RxTimeTools.getRxDateTime();
		// Date
		String date = Integer.toString(dateTime.m_Date);
		a = new DateAttribute(TagFromName.InstanceCreationDate);
		a.addValue(date);
		list.put(a);

		// Time
		String time = Integer.toString( RxTimeTools.getTimeWithoutMilliseconds(dateTime.m_Time) );
		if (time.length() < 6) {
			time = StrTools.addLeadingZeros(time, 6);
		}
		a = new TimeAttribute(TagFromName.InstanceCreationTime);
		a.addValue(time);
		list.put(a);
		}

		// SOP Class
		String sopClassUID = null;
		// The SOP class is chosen without forced mapping. For a presentation state the modality
		// becomes PR, and the presentation intent is left out for presentation states, CT and
		// tomosynthesis.
		sopClassUID = setSopClassUID(cimage, frameNum, null, list);

		setSopInstanceUID(cimage, frameNum, list);
		setDates(cimage, isEnhancedCT, cstudy, list);
		setTimes(cimage, isEnhancedCT, cstudy, list);
		setAccessionNumber( cimage, cstudy, list);
		setModality(cimage, null, list, isPresentationState, convertTomo);
		if( !isPresentationState && !isCT && !isTomo )
		{
			setPresentationIntent(sopClassUID, cimage, list);
		}

		{ // Manufacturer-related fields
		// Manufacturer is put even when empty; isPmImage only supplies the default when no
		// manufacturer is stored.
		a = new LongStringAttribute(TagFromName.Manufacturer, specificCharacterSet);
		String manufacturer = cimage.getStringAttrib(CImage.AT_MANUFACTURER);
		if (manufacturer != null) {
			a.addValue(manufacturer);
		} else if (cimage.isPmImage()) {
			a.addValue("Taltalor");
		}
		list.put(a);
		
		String s1 = cimage.getStringAttrib(CImage.AT_DICOM_INSTITUTION_NAME);
		if (s1 != null && s1.length() > 0) {
			a = new LongStringAttribute(TagFromName.InstitutionName, specificCharacterSet);
			a.addValue(s1);
		}
		list.put(a);
		
		s1 = cimage.getStringAttrib(CImage.AT_INSTITUTION_ADDRESS);
		if (s1 != null && s1.length() > 0) {
			a = new ShortTextAttribute(TagFromName.InstitutionAddress, specificCharacterSet);
			a.addValue(s1);
		}
		list.put(a);

		// The study, when known, is passed on to setPhysiciansAndOperator.
		Study study = null;
		if( cstudy != null )
			study = cstudy.getStudy();

        s1 = cimage.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN);
        if (s1 != null && s1.length() > 0) {
        	a = new PersonNameAttribute(TagFromName.ReferringPhysicianName, specificCharacterSet);
        	a.addValue(s1);
        }
        list.put(a);
		

		// Not needed for presentation state
		// Station name
		if( !isPresentationState )
		{
			s1 = cimage.getStringAttrib(CImage.AT_DICOM_STATION_NAME);
			if (s1 != null && s1.length() > 0) {
				a = new ShortStringAttribute(TagFromName.StationName, specificCharacterSet);
				a.addValue(s1);
				list.put(a);
			}
		}

		// setStudyDescription already writes SeriesDescription when present. setSeriesDescription
		// writes it again with the given character set, and the later put replaces the first,
		// since the list holds one attribute per tag.
		setStudyDescription(cimage, cstudy, list);
		setSeriesDescription(cimage, cstudy, specificCharacterSet, list);

		// Not needed for presentation state
		// Institutional Department Name
		if( !isPresentationState )
		{
			s1 = cimage.getStringAttrib(CImage.AT_DICOM_DEPARTMENT_NAME);
			if (s1 != null && s1.length() > 0) {
				a = new LongStringAttribute(TagFromName.InstitutionalDepartmentName, specificCharacterSet);
				a.addValue(s1);
				list.put(a);
			}
		}
		
		// Performing Physician and Operator Names		
		setPhysiciansAndOperator(isCT, cimage, study, specificCharacterSet, list);
		}

		// Manufacturer's Model Name		
		setModelName(cimage, list);		

		// Procedure-step attributes are skipped for presentation states.
		if( !isPresentationState )
			setMPPS_RelatedAttributes(cimage, cstudy, specificCharacterSet, list);		

		// Mammography specific tags
		{
			// Image type 13 or a BREAST body part triggers the mammography items.
			// SourceImageSequence is only added for forPresentation objects that are not
			// presentation states; region and view codes are added for every object that is not a
			// presentation state.
			String bodyPart = cimage.getStringAttrib(CImage.AT_BODY_PART_EXAMINED,"");
			if( cimage.getImageType() == 13 || bodyPart.equals("BREAST") )
			{
				//Not for presentation states
				if( forPresentation && !isPresentationState )
				{
					setSourceImageSequenceMG(cimage, list);				
				}

				// View code sequences are not present in presentation state
				if( !isPresentationState )
				{
					setAnatomicRegionMG( cimage, list);		
					setViewCodesMG( cimage, list);
				}
			}
		}

	}

	private static void setSeriesDescription(CImage cimage, CStudy cstudy, SpecificCharacterSet specificCharacterSet, AttributeList list) throws Exception {

		// Written only when the image has a series description.
		String desc = cimage.getStringAttrib(CImage.AT_SERIES_DESCRIPTION);
		if (desc != null) {
			Attribute a = new LongStringAttribute(TagFromName.SeriesDescription, specificCharacterSet);
			a.addValue(desc);
			list.put(a);
		}
	}

	private static void setPhysiciansAndOperator(boolean isCT, CImage cimage, Study study, SpecificCharacterSet specificCharacterSet, AttributeList list) throws Exception {

		Attribute a;
		// Performing physician is only written for CT; the operator name is written for any image
		// with a non-empty value.
		if (isCT) {
			String phys = cimage.getStringAttrib(CImage.AT_PERFORMING_PHYSICIAN);
			if (phys != null && phys.length() > 0) {
				a = new PersonNameAttribute(TagFromName.PerformingPhysicianName, specificCharacterSet);
				a.addValue(phys);
				list.put(a);
			}
		}

		String operator = cimage.getStringAttrib(CImage.AT_OPERATORS_NAME);
		if (operator != null && operator.length() > 0) {
			a = new PersonNameAttribute(TagFromName.OperatorsName, specificCharacterSet);
			a.addValue(operator);
			list.put(a);
		}		
	}
		
	private static void setViewCodesMG(CImage cimage, AttributeList list) throws Exception {

		// Writes a view code taken from the stored projection, with the view modifier sequence
		// nested inside the view code item. When no view code matches the projection, nothing is
		// written.
		String projection = cimage.getStringAttrib(CImage.AT_VIEW_POSITION);
		if( projection != null )
		{
			CodeEntry viewCode = DcmConstants.getMgViewCodeByProjection(projection);
			if( viewCode != null )
			{
				SequenceAttribute sa = new SequenceAttribute(TagFromName.ViewCodeSequence);
				AttributeList sqaList = makeCodeSequenceAttributeList("SNM3", viewCode.m_Value, viewCode.m_Meaning);
				sa.addItem(sqaList);
				SequenceAttribute saVM = new SequenceAttribute(TagFromName.ViewModifierCodeSequence);
				String code = cimage.getStringAttrib(CImage.AT_VIEW_MODIFIER_CODE);
				String meaning = null;
				// A modifier code needs more than one character and an index within
				// VIEW_MODIFIER_MEANINGS to get a meaning. Without one, the modifier sequence is
				// still added, but empty.
				if( code != null && code.length() > 1)
				{
					int index =  DcmConstants.getViewModifierIndex(code);
					if( index > -1 && index < DcmConstants.VIEW_MODIFIER_MEANINGS.length )
						meaning = DcmConstants.VIEW_MODIFIER_MEANINGS[index];
				}
				// Code and meaning are mandatory. If either is absent, the view modifier item is left out
				if( code != null && meaning != null)
				{
						AttributeList sqaListVM = makeCodeSequenceAttributeList("SNM3", code, meaning);
						saVM.addItem(sqaListVM);
				}
				sqaList.put(saVM);
				list.put(sa);
			}
		}			
	}

	// Request Attributes Sequence and Referenced Performed Procedure Step Sequence
	public static void setMPPS_RelatedAttributes(CImage cimage, CStudy cstudy,  SpecificCharacterSet specificCharacterSet,AttributeList list) throws Exception {
		
		Attribute a;
		String ppsUID = null;
		
		if (ppsUID == null) {
			return;
		}
		
		boolean mandatory = true;  // Type 1

		String rqProcID = cimage.getStringAttrib(CImage.AT_REQUESTED_PROCEDURE_ID);
		if( rqProcID != null )
		{ // Request Attributes Sequence
		SequenceAttribute saRA = new SequenceAttribute(TagFromName.RequestAttributesSequence);
		AttributeList sqaListRA = new AttributeList();

		// Requested Procedure ID
		setStringAttrib(cimage, 2016, new ShortStringAttribute(TagFromName.RequestedProcedureID), mandatory, sqaListRA);
		// Reason for the Requested Procedure
		setStringAttrib(cimage, 2017, new LongStringAttribute(TagFromName.ReasonForTheRequestedProcedure, specificCharacterSet), false, sqaListRA);
		String reason = cimage.getStringAttrib(CImage.AT_REASON_FOR_REQUESTED_PROCEDURE);
		if(reason != null)
			RxLogWriter.LOG.debug("Reason for requested procedure: " + reason);

		// Requested Procedure Description
		setStringAttrib(cimage, 185, new LongStringAttribute(TagFromName.RequestedProcedureDescription, specificCharacterSet), mandatory, sqaListRA);
		
		// Scheduled Procedure Step ID
		String spsID = cimage.getStringAttrib(CImage.AT_SCHEDULED_PROCEDURE_STEP_ID);
		if(spsID != null)
			RxLogWriter.LOG.debug("SPS ID: " + spsID);
		setStringAttrib(cimage, 2019, new ShortStringAttribute(TagFromName.ScheduledProcedureStepID), mandatory, sqaListRA);
		
		setStringAttrib(cimage, 2020, 
						new LongStringAttribute(TagFromName.ScheduledProcedureStepDescription, specificCharacterSet), 
						mandatory, sqaListRA);

		// Scheduled Protocol Code Sequence
		String protocolS = cimage.getStringAttrib(CImage.AT_SCHEDULED_PROTOCOL_CODE_SEQUENCE);
		if (protocolS != null && protocolS.length()>0) {
			
			LinkedList<String> protocolList = parseStringValues(protocolS);
			SequenceAttribute sa = new SequenceAttribute(TagFromName.ScheduledProtocolCodeSequence);
			for(String s: protocolList) {
				CodeEntry protocolCode =  CodeEntry.fromString(s);
				AttributeList sqaList = makeCodeSequenceAttributeList(protocolCode.m_Designator, protocolCode.m_Value, protocolCode.m_Meaning);
				sa.addItem(sqaList);
				RxLogWriter.LOG.debug("  Scheduled Protocol Code value:" + protocolCode.m_Value + " Meaning:" + protocolCode.m_Meaning + "  Designator:" + protocolCode.m_Designator);
			}
			sqaListRA.put(sa);			
		}
		saRA.addItem(sqaListRA);
		list.put(saRA);
		}

		{ // Referenced Performed Procedure Step Sequence
		SequenceAttribute sa = new SequenceAttribute(TagFromName.ReferencedPerformedProcedureStepSequence);
		AttributeList sqaList = new AttributeList();

		a = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPClassUID); 
		a.addValue("1.2.840.10008.3.1.2.3.3");
		sqaList.put(a);
		
		a = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPInstanceUID);
		a.addValue(ppsUID);
		sqaList.put(a);
			
		sa.addItem(sqaList);
		list.put(sa);	
		}
		
		{ // Performed Procedure Step ID
		setStringAttrib(cimage, 2013, new ShortStringAttribute(TagFromName.PerformedProcedureStepID), mandatory, list);
		}
		
		{ // Performed Procedure Step Start Date & Time
		String dateS = null;
		String timeS = null;

		if (cstudy != null && cstudy.getStudy() != null) {
			Study study = cstudy.getStudy();
			dateS = Integer.toString( study.getStudyDate() );
			a = new DateAttribute(TagFromName.PerformedProcedureStepStartDate);	
			a.addValue(dateS);
			list.put(a);
			timeS =  RxTimeTools.getTimeHHMMSS(study.getStudyTime());
			a = new TimeAttribute(TagFromName.PerformedProcedureStepStartTime);
			a.addValue(timeS);
			list.put(a);
		}
		}

		{ // Referenced Study Sequence
		SequenceAttribute saRefStudy = new SequenceAttribute(TagFromName.ReferencedStudySequence);
		String sopClassUID = cimage.getStringAttrib(CImage.AT_REFERENCED_STUDY_SOP_CLASS_UID);
		String sopInstanceUID = cimage.getStringAttrib(CImage.AT_REFERENCED_STUDY_SOP_INSTANCE_UID);

		if( sopClassUID != null && sopInstanceUID != null ) {
			AttributeList sqaListRS = makeReferencedSopSequenceAttributeList(sopClassUID, sopInstanceUID);
			saRefStudy.addItem(sqaListRS);
			RxLogWriter.LOG.debug("Referenced Study " + sopClassUID + "  "  + sopInstanceUID );
		}
		list.put(saRefStudy);
		}
	}

	private static void setSourceImageSequenceMG(CImage cimage, AttributeList list) throws Exception {
		String refSopClassUID = null;
		String refSopInstanceUID = null;
		// References the image's own instance UID under a fixed class UID, with
		// SpatialLocationsPreserved YES. With no stored instance UID, no sequence is written.
		refSopClassUID = "1.2.840.10008.5.1.4.1.1.1.2.1"; //mammo
		refSopInstanceUID = cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
		if( refSopInstanceUID != null )
		{
			SequenceAttribute sa = new SequenceAttribute(TagFromName.SourceImageSequence);
			AttributeList sqaList = new AttributeList();
			Attribute a = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPClassUID);
			a.addValue(refSopClassUID);
			sqaList.put(a);
			a = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPInstanceUID);
			a.addValue(refSopInstanceUID);
			sqaList.put(a);
			a = new CodeStringAttribute(TagFromName.SpatialLocationsPreserved);
			a.addValue("YES");
			sqaList.put(a);
			sa.addItem(sqaList);
			list.put(sa);
		}		
	}
	
	private static void setAnatomicRegionMG(CImage cimage, AttributeList list) throws Exception {

		// One fixed breast region item, whose code meaning keeps mixed case, unlike
		// setAnatomicRegionSequence.
		SequenceAttribute sa = new SequenceAttribute(TagFromName.AnatomicRegionSequence);
		AttributeList sqaList = new AttributeList();

		Attribute a = new ShortStringAttribute(TagFromName.CodeValue);
		a.addValue("T-04000");
		sqaList.put(a);
		a = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
		a.addValue("SNM3");
		sqaList.put(a);
		a = new LongStringAttribute(TagFromName.CodeMeaning);
		a.addValue("Breast");
		sqaList.put(a);

		sa.addItem(sqaList);
		list.put(sa);
		
	}

	private static String getExposureCurrent(CImage cimage) {

		// Parameter 101 is truncated to int when positive, so 7.9 gives 7. Otherwise the stored
		// current string is returned unchanged, possibly null.
		int i = (int) cimage.getDoubleParam(101);
		String s = null;
		if (i > 0) {
			s = Integer.toString(i);
		} else {
			s = cimage.getStringAttrib(CImage.AT_CURRENT);
		}
		return s;
	}

	private static String getExposureTimeInMS(CImage cimage) {

		// Parameter 102 holds seconds and is converted to whole milliseconds. The stored attribute
		// string is also read as seconds when it parses, and is returned unchanged when it does
		// not.
		double d = cimage.getDoubleParam(102);
		String s = null;
		if (d > 0) {
			s = Integer.toString((int)RxTimeTools.secondsToMilliseconds(d));
		} else {
			s = cimage.getStringAttrib(CImage.AT_EXP_TIME);
			if (s != null && s.length()>0) {
				try {
					d = (Double.parseDouble(s));
					s = Integer.toString((int)RxTimeTools.secondsToMilliseconds(d));
				} catch (Throwable t) {
					// keep the attribute string as it is
				}
			}
		}
		return s;
	}


	//**************************** Enhanced CT Image Attributes.  **********************
	private static void setEnhancedCTGroup08Tags(AttributeList list) throws Exception {

		// <0008,9205> Pixel Presentation
		Attribute a = new CodeStringAttribute(TagFromName.PixelPresentation);
		// The same three values also go into each frame's CT image frame type item through
		// setEnhancedCTTags.
		a.addValue("MONOCHROME"); 
		list.put(a);

		// <0008,9206> Volumetric Properties
		a = new CodeStringAttribute(TagFromName.VolumetricProperties);
		a.addValue("VOLUME");
		list.put(a);

		// <0008,9207> Volume Based Calculation Technique
		a = new CodeStringAttribute(TagFromName.VolumeBasedCalculationTechnique);
		a.addValue("NONE");
		list.put(a);

	}

	private static void setPatientPositionCT(AttributeList list) throws Exception {

		// <0x0018, 0x5100> patient position (Head First Supine)
		Attribute a = new CodeStringAttribute(TagFromName.PatientPosition);
		// CT always gets head first supine, whatever patient position is stored. This put replaces
		// the one makeStorageMsg may have written earlier, since the list holds one attribute per
		// tag.
		a.addValue(PatientPosition.PatientPositionType.HFS.name());
		list.put(a);
	}


	//**************************** Group20 Attributes.   **************************
	private static void setGroup20Tags(CImage cimage, boolean isCT, int frameNum, int frameX, int frameY, int frameZ,
										boolean isEnhancedCT, CStudy cstudy, AttributeList list, boolean anonymize, IImagingProxy imagingProxy) throws Exception {

		Attribute a;
		// Writes study, series and instance identification, patient orientation, CT geometry and
		// laterality.
		ImageInfo imageInfo = cimage.getImageInfo();

		Study study = null;
		if( cstudy != null ) {
			study = cstudy.getStudy();
		}

		//<0020, 000D> StudyInstanceUID
		String studyInstanceUID = cimage.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID);
		// Study UID order: the image attribute, then the study object, then a new UID seeded with
		// the study ID, or with the image ID when there is no study. A generated UID is handed to
		// ImageTools.updateImageStringAttrib together with imagingProxy.
		if (studyInstanceUID == null && study != null) {
			studyInstanceUID = study.getStudyInstanceUID();
		}
		if(studyInstanceUID == null || studyInstanceUID.length() == 0) {
			int seedid = 0;
			if (study != null) {
				seedid = study.getStudyID();
			} else {
				seedid = imageInfo.getImageID();
			}
			studyInstanceUID = DicomTools.generateUID(seedid);
			ImageTools.updateImageStringAttrib(imagingProxy, cimage, 4, cimage.getAttrib(CImage.AT_STUDY_INSTANCE_UID), studyInstanceUID);
		}
		a = new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID);
		a.addValue(studyInstanceUID);
		list.put(a);

		//<0020, 000E> SeriesInstanceUID
		String seriesInstanceUID = cimage.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID);
		// Series UID order: the stored value, else one generated from the study when there is one,
		// else one from the image info, handed on the same way.
		if(seriesInstanceUID == null || seriesInstanceUID.length() == 0) {
			if (study != null) {
				seriesInstanceUID = DicomTools.generateStudySeriesUID(cstudy);
			} else {
				seriesInstanceUID = DicomTools.generateImageInfoUID(imageInfo);
			}
			ImageTools.updateImageStringAttrib(imagingProxy, cimage, 16, cimage.getAttrib(CImage.AT_SERIES_INSTANCE_UID), seriesInstanceUID);
		}
		a = new UniqueIdentifierAttribute(TagFromName.SeriesInstanceUID);
		a.addValue(seriesInstanceUID);
		list.put(a);

		// StudyID is empty without a study. SeriesNumber and, for CT, AcquisitionNumber both use
		// the image ID.
		a = new ShortStringAttribute(TagFromName.StudyID);
		if (study != null) {
			a.addValue(Integer.toString(study.getStudyID()));
		}
		list.put(a);

		a = new IntegerStringAttribute(TagFromName.SeriesNumber);
		a.addValue(Integer.toString(imageInfo.getImageID())); 
		list.put(a);

		if (isCT) {
			a = new IntegerStringAttribute(TagFromName.AcquisitionNumber);
			a.addValue(Integer.toString(imageInfo.getImageID())); 
			list.put(a);
		}

		a = new IntegerStringAttribute(TagFromName.InstanceNumber);
		// Non-enhanced CT slices repeat the cursor rule of makeStorageMsg, so the instance number
		// matches the UID suffix. Other objects use the image ID, left empty when it is not
		// positive. With no positive frame number or cursor, a CT slice writes frameNum itself,
		// for example 0.
		if (isCT && !isEnhancedCT) {
			// Use the slice cursor when no frame number is given
			int no = frameNum;
			if (no < 1 && frameX > 0) {
				no = frameX;
			}
			if (no < 1 && frameY > 0) {
				no = frameY;
			}
			if (no < 1 && frameZ > 0) {
				no = frameZ;
			}
			a.addValue(Integer.toString(no));
		} else if (imageInfo.getImageID() > 0) {
			a.addValue(Integer.toString(imageInfo.getImageID())); 
		}
		list.put(a);
		
		RxLogWriter.LOG.debug("isCT:" + isCT + ":isEnhancedCT:" + isEnhancedCT + ":t:" + cimage.getImageType() + ":s:" + cimage.getImageSubType() + ":A:" + a);
        String rowLabel = cimage.getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS);
        String colLabel = cimage.getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS);
		// Patient orientation comes from the stored row and column labels, with F as the column
		// value when only a row label exists. CT without a row label writes no orientation; other
		// images derive it from parameter 112.
		if (isCT) {
			
			if (rowLabel != null) {
				RxLogWriter.LOG.debug("StorageMsgOut:setting PatientOrientation tags:ROW:" + rowLabel + ":COL:" + colLabel);
				a = new CodeStringAttribute(TagFromName.PatientOrientation);
				a.addValue(rowLabel);
				if (colLabel != null) {
					a.addValue(colLabel);
				} else {
					a.addValue("F");
				}
				list.put(a);
			} else {
				RxLogWriter.LOG.debug("StorageMsgOut:rowLabel is null");
			}
			
			if (!isEnhancedCT) {
				//<0020,0032> ImagePositionPatient
				a = new DecimalStringAttribute(TagFromName.ImagePositionPatient);

				// Slice cursors times the slice distance give the position: cursor 10 at 0.16 mm
				// gives 1.6. A stored z top value replaces the computed z.
				double dxpos = frameX * getSliceDistance(cimage);
				double dypos = frameY * getSliceDistance(cimage);
				double dzpos = frameZ * getSliceDistance(cimage);

				String stored_z_pos = cimage.getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_Z_TOP);
				if(stored_z_pos != null){
					dzpos = Double.parseDouble(stored_z_pos);
				}

				a.addValue( round(dxpos, 3) );
				a.addValue( round(dypos, 3) );
				a.addValue( round(dzpos, 3) );
				
				RxLogWriter.LOG.debug("StorageMsgOut:ImagePositionPatient:x:" + round(dxpos, 3) + ":y:" +round(dypos, 3) + ":z:" + round(dzpos, 3));
				list.put(a);
	
				//<0020,0037> ImageOrientationPatient
				a = new DecimalStringAttribute(TagFromName.ImageOrientationPatient);
				
				// Six direction cosines come from parameters 197 and 198 through
				// ImageTools.parse3DImageOrientation; the array must hold at least six values.
				double [] vecs = ImageTools.parse3DImageOrientation(cimage, 197, 198);
				a.addValue( vecs[0] );
				a.addValue( vecs[1] );
				a.addValue( vecs[2] );
				a.addValue( vecs[3] );
				a.addValue( vecs[4] );
				a.addValue( vecs[5] );
				list.put(a);
			}

			a = new UniqueIdentifierAttribute(TagFromName.FrameOfReferenceUID);
			String frameUID = cimage.getStringAttrib(CImage.AT_FRAME_OF_REFERENCE_UID);
			// Without a stored frame of reference UID, the image instance UID is reused, so all
			// slices of one image share a frame of reference.
			if (frameUID == null) {
				frameUID = cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
			}
			a.addValue(frameUID);
			list.put(a);

			// Type 2, left empty
			a = new LongStringAttribute(TagFromName.PositionReferenceIndicator);
			list.put(a);
			
		}
		else {

	        if (rowLabel != null) {
				RxLogWriter.LOG.debug("StorageMsgOut:setting PatientOrientation tags:ROW:" + rowLabel + ":COL:" + colLabel);
				a = new CodeStringAttribute(TagFromName.PatientOrientation);
				a.addValue(rowLabel);
				if (colLabel != null) {
					a.addValue(colLabel);
				} else {
					a.addValue("F");
				}
				list.put(a);
			}
	        else {
	    		// Parameter 112 codes 1 to 3 give L, 4 and 7 give A, 5 and 6 give P, and any other
	    		// value gives L; the column value is always F.
	    		int orientation = (int) cimage.getDoubleParam(112);
	    		a = new CodeStringAttribute(TagFromName.PatientOrientation);

	    		if (orientation == 1 || orientation == 2  || orientation == 3) {
	    			a.addValue("L");
	    		} else if (orientation == 4 || orientation == 7) {
	    			a.addValue("A");
	    		} else if (orientation == 5 || orientation == 6) {
	    			a.addValue("P");
	    		} else {
	    			a.addValue("L");
	    		}

	    		a.addValue("F");
	    		list.put(a);
	        }
		}

		int imageType = imageInfo.getImageType();
		// Types 1 and 2 get laterality B. Type 3 gets PositionerType NONE and laterality from
		// getIntraLaterality. Other types get neither attribute.
		if (imageType == 1 ||
			imageType == 2) {
			a = new CodeStringAttribute(TagFromName.ImageLaterality);
			a.addValue("B");
			list.put(a);
		} else if (imageType == 3) {

			// Positioner Type
			a = new CodeStringAttribute(TagFromName.PositionerType);
			a.addValue("NONE");
			list.put(a);

			//<0020, 0062> Laterality (L,R)
			a = new CodeStringAttribute(TagFromName.ImageLaterality);
			a.addValue( getIntraLaterality(cimage) ); 
			list.put(a);
		}
		String comments = cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
		// When anonymizing, a single space is written, so ImageComments is always present then;
		// otherwise only non-empty comments are written.
		if (anonymize) {
			comments = " ";
		}
		if (comments != null && comments.length() > 0) {
			SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet( Attribute.getStringValues(list, TagFromName.SpecificCharacterSet) );
			a = new LongTextAttribute(TagFromName.ImageComments, specificCharacterSet);
			a.addValue(comments);
			list.put(a);
		}

	}
	
	public static double round(double value, int places) {
	    // Rounds half up through BigDecimal, so round(1.23456, 3) is 1.235. Negative places throw
	    // IllegalArgumentException. The BigDecimal holds the exact binary value of the double, so
	    // a value stored just below a half rounds down.
	    if (places < 0) throw new IllegalArgumentException();
	    BigDecimal bd = new BigDecimal(value);
	    bd = bd.setScale(places, RoundingMode.HALF_UP);
	    return bd.doubleValue();
	}


	//**************************** Group28 Attributes.  ************************************
	public static void setPhotometricInterpretation(int samplesPerPixel, AttributeList list) throws Exception {

		Attribute a = new CodeStringAttribute(TagFromName.PhotometricInterpretation);
		// One sample gives MONOCHROME2 and any other count RGB; PresentationLUTShape is always
		// IDENTITY.
		if (samplesPerPixel == 1) {
			a.addValue("MONOCHROME2");
		} else {
			a.addValue("RGB");
		}
		list.put(a);

		a = new CodeStringAttribute(TagFromName.PresentationLUTShape);
		a.addValue("IDENTITY");
		list.put(a);
	}

	public static void setBitRelatedTags(int bitsPerPixel, int maxValue, AttributeList list) throws Exception {

		// Pixels are always written unsigned. At 16 bits per pixel, 12 bits are stored (high bit
		// 11) while the maximum value fits in 4095, and all 16 above that: maximum 3000 gives
		// 16/12/11, maximum 5000 gives 16/16/15. Any other depth, including 24, gives 8/8/7, one
		// byte per sample.
		short bitsAllocated;
		short bitsStored;
		short highBit;
		// Unsigned pixels
		short pixelRepresentation = 0;

		//Bit related tags
		if (bitsPerPixel == 16) {

			bitsAllocated = 16;
			if (maxValue > 4095) {
				bitsStored = 16;
				highBit = 15;
			} else {
				bitsStored = 12;
				highBit = 11;
			}
		} else {
			bitsAllocated = 8;
			bitsStored = 8;
			highBit = 7;
		}

		Attribute a = new UnsignedShortAttribute(TagFromName.BitsAllocated);
		a.addValue(bitsAllocated);
		list.put(a);

		a = new UnsignedShortAttribute(TagFromName.BitsStored);
		a.addValue(bitsStored);
		list.put(a);

		a = new UnsignedShortAttribute(TagFromName.HighBit);
		a.addValue(highBit);
		list.put(a);

		a = new UnsignedShortAttribute(TagFromName.PixelRepresentation);
		a.addValue(pixelRepresentation);
		list.put(a);
	}

	public static void setGroup28Tags(CDecodedImage cdimage, boolean useProcessedImage, boolean isCT, 
			                          boolean isEnhancedCT, boolean sendRotated, boolean sendAnnotations, 
			                          boolean sendLUT, AttributeList list) throws Exception	{

		Attribute a = null;
		CImage cimage = cdimage.getCImage();

		// DimensionOrganizationSequence
		// DimensionIndexSequence
		if( isEnhancedCT )
		{
			// Enhanced CT gets empty dimension organization and dimension index sequences.
			SequenceAttribute sa = new SequenceAttribute(TagFromName.DimensionOrganizationSequence);
			list.put(sa);
			sa = new SequenceAttribute(TagFromName.DimensionIndexSequence);
			list.put(sa);			
		}
		
	    // Four bands count as three samples, matching setPixelData, which draws four-band 8-bit
	    // images into an RGB image before writing.
	    short samplesPerPixel = (short)cdimage.getNumBands();
		if (samplesPerPixel == 4) {
			// The alpha channel is not stored
			samplesPerPixel = 3;
		}
		a = new UnsignedShortAttribute(TagFromName.SamplesPerPixel);
		a.addValue(samplesPerPixel); 
		list.put(a);

		setPhotometricInterpretation(samplesPerPixel, list);

		if (samplesPerPixel > 1) {
			//Not for single band images
			a = new UnsignedShortAttribute(TagFromName.PlanarConfiguration);
			a.addValue( (short)0 ); 
			list.put(a);
		}

		if (isEnhancedCT) {
			RawImage rawImage = cdimage.getRawImage();
			int frames = rawImage.getNumFrames();
			a = new IntegerStringAttribute(TagFromName.NumberOfFrames);
			a.addValue(frames); 
			list.put(a);
		}

		int columns;
		int rows;

		// The dimensions follow the image that setPixelData writes: the original, with width and
		// height swapped for a 90 or 270 degree rotation when sendRotated is set, or else the
		// processed image. An original 1000 wide and 800 high, rotated 90 degrees, is written as
		// 1000 rows and 800 columns.
		if (!useProcessedImage && cdimage.getOrigImage() != null) {

			if (!sendRotated) {
				columns = cdimage.getOrigImage().getWidth();
				rows = cdimage.getOrigImage().getHeight();
			} else {
				ImageInfo imageInfo = cdimage.getImageInfo();
				int angle = imageInfo.getRotationAngle();
				if (angle == 90 || angle == 270) {
					rows = cdimage.getOrigImage().getWidth();
					columns = cdimage.getOrigImage().getHeight();
				} else {
					columns = cdimage.getOrigImage().getWidth();
					rows = cdimage.getOrigImage().getHeight();
				}
				RxLogWriter.LOG.debug("StorageMsgOut:setGroup28Tags:setting rows:" + rows + ":cols:" + columns);
			}
		} else {
			columns = cdimage.getWidth();
			rows = cdimage.getHeight();
		}

		//Rows
		a = new UnsignedShortAttribute(TagFromName.Rows);
		a.addValue((short)rows);
		list.put(a);
	
		//Columns
		a = new UnsignedShortAttribute(TagFromName.Columns);
		a.addValue((short)columns);
		list.put(a);

		//<0028,0030> pixel spacing
		if (isCT && !isEnhancedCT) {			
			// CT slices use the pixel size for PixelSpacing, with 0.16 below 0.001. Non-CT images
			// use the calibration scale, and only when it is above 0.001.
			double dval = cimage.getPixelSize_mm();
			if (dval < 0.001) {
				dval = 0.16;
			}
			String s = String.format(Locale.US, "%.4f", dval);
			a = new DecimalStringAttribute(TagFromName.PixelSpacing);
			a.addValue(s);
			a.addValue(s);
			list.put(a);
		}

		if (!isCT && !isEnhancedCT) {
			//NOTE: calibscale, not pixelsize
			double dval = cimage.getCalibScale();
			if (dval > 0.001) {
				String s = String.format(Locale.US, "%.4f", dval);
				a = new DecimalStringAttribute(TagFromName.PixelSpacing);
				a.addValue(s);
				a.addValue(s);
				list.put(a);
			}
		}

		// Bit related characteristics
		int maxValue = cdimage.getMaxValue();
		// The bit layout and LargestImagePixelValue both come from the decoded image's maximum
		// value; SmallestImagePixelValue is always 0.
		int bitsPerPixel = cdimage.getBitsPerPixel();
		setBitRelatedTags(bitsPerPixel, maxValue, list);

		a = new UnsignedShortAttribute(TagFromName.SmallestImagePixelValue);
		a.addValue( (short) 0);
		list.put(a);

		a = new UnsignedShortAttribute(TagFromName.LargestImagePixelValue);
		a.addValue( (short) maxValue);
		list.put(a);
		
		a = new CodeStringAttribute(TagFromName.BurnedInAnnotation);
		a.addValue("NO"); 
		list.put(a);

		// Pixel intensity relationship is left out for CT
		if (!isCT) {
			// Parameter 505 equal to 1 marks log intensity and any other value linear; the sign is
			// always -1.
			int logUsed = (int) cimage.getDoubleParam(505);
			a = new CodeStringAttribute(TagFromName.PixelIntensityRelationship);
			if (logUsed == 1) {
				a.addValue("LOG");
			} else {
				a.addValue("LIN");
			}
			list.put(a);
			a = new SignedShortAttribute(TagFromName.PixelIntensityRelationshipSign);
			a.addValue( (short) -1 );
			list.put(a);			
		}

		// Missing window values are filled in on cdimage itself: 12 to 23 bits per pixel get
		// center 2047 and width 4095, other depths 127 and 255. These values stay on the object
		// after this call.
		if (cdimage.m_WindowCenter == 0 || cdimage.m_WindowWidth < 1) {

			if (cdimage.getBitsPerPixel() >= 12 && cdimage.getBitsPerPixel() < 24) {
				RxLogWriter.LOG.debug("StorageMsgOut:adding 12bit default window center and width info to CDecodedImage");

				cdimage.m_WindowCenter = 2047;
				cdimage.m_WindowWidth = 4095;
			} else {
				RxLogWriter.LOG.debug("StorageMsgOut:adding 8bit default window center and width info to CDecodedImage");
				cdimage.m_WindowCenter = 127;
				cdimage.m_WindowWidth = 255;
			}
		}

		if (cdimage.m_WindowCenter != 0 && cdimage.m_WindowWidth > 0) {
			double windowCenter = (double)cdimage.m_WindowCenter;
			double windowWidth = (double)cdimage.m_WindowWidth;

			a = new DecimalStringAttribute(TagFromName.WindowCenter);
			a.addValue(windowCenter);
			list.put(a);
			
			a = new DecimalStringAttribute(TagFromName.WindowWidth);
			a.addValue(windowWidth);
			list.put(a);
		}

		// Maps the stored pixel data to other units, such as Hounsfield units for CT
		a = new DecimalStringAttribute(TagFromName.RescaleIntercept);
		// Image type 5 gets intercept -1000 unless it is subtype 2 at 24 bits per pixel; all other
		// images get 0. The slope is always 1, and RescaleType US is only written for non-CT.
		if (cimage.getImageType() == 5) {
			if (cimage.getImageSubType() == 2 && cdimage.getBitsPerPixel()==24) {
				RxLogWriter.LOG.debug("StorageMsgOut:color 3D snapshot, zero rescale intercept");
				a.addValue("0");
			} else {
				a.addValue("-1000");
			}
		} else {
			a.addValue("0");
		}
		list.put(a);

		a = new DecimalStringAttribute(TagFromName.RescaleSlope);
		a.addValue("1");
		list.put(a);

		if (!isCT) {
			a = new LongStringAttribute(TagFromName.RescaleType);
			a.addValue("US");
			list.put(a);
		}

		a = new CodeStringAttribute(TagFromName.LossyImageCompression);
		a.addValue("00"); 
		list.put(a);

		{
		// VOI LUT
		if (sendLUT && bitsPerPixel <= 16) {

			// The VOI LUT is only built when sendLUT is set and pixels have at most 16 bits.
			// Non-CT images need a gamma operation to get one; CT always gets a LUT built from the
			// settings.
			AttributeList alLUT = null;
			boolean isGammaFound = false;
			double gamma = 1.0;
			int minVal = 0;
			int maxVal = 4095;

			// Use the first gamma operation of the image
			if (!isCT) {
				LinkedList<CImageOp> imageOps = cdimage.getCImage().getImageOps();
				if (imageOps != null) {
					for (CImageOp imageOp : imageOps) {
						if (imageOp.getOperationCode() == 2) {
							gamma = imageOp.getGamma();
							minVal = imageOp.getMinVal();
							maxVal = imageOp.getMaxVal();
							isGammaFound = true;
							// An empty range in the gamma operation falls back to 0 to 255 for
							// 8-bit data and 0 to 4095 for other depths.
							if (maxVal <= minVal) {
								minVal = 0;
								if (bitsPerPixel == 8) {
									maxVal = 255;
								} else {
									maxVal = 4095;
								}
							}
							break;
						}
					}
				}
			}

			if (isGammaFound || isCT) {

				alLUT = new AttributeList();

				UnsignedShortAttribute usLUTDescriptor = new UnsignedShortAttribute( TagFromName.LUTDescriptor );
				alLUT.put(usLUTDescriptor);

				// The descriptor gives entry count, first mapped value and bits per entry: 256, 0,
				// 8 for 8-bit data, and 4096, 0, 16 on the 16-bit path. Other depths leave the
				// descriptor empty and add no data.
				if (bitsPerPixel == 8) {

					UnsignedShortAttribute usLUTData = new UnsignedShortAttribute(TagFromName.LUTData);

					byte [] lut8 = new byte [256];
					Lut.calcLut8(lut8, true, minVal, maxVal, gamma);

					usLUTDescriptor.addValue( 256 );
					usLUTDescriptor.addValue( 0 );
					usLUTDescriptor.addValue( 8 );

					for (int i=0;i<256; i++) {
						usLUTData.addValue( lut8[i] & 0xff );
					}
					alLUT.put(usLUTData);

				} else if (bitsPerPixel == 16) {

					UnsignedShortAttribute usLUTData = new UnsignedShortAttribute(TagFromName.LUTData);

					boolean is15bit = false;
					if (isCT) {
						cimage.getRawImage().getMaxValue();
						
						// CT takes window and brightness from the settings, with the stored
						// brightness reversed as 4096 minus the value. With the defaults, window
						// 4095 and brightness 2048, the center is 2048, so minVal = 2048 - 2047 =
						// 1 and maxVal = 2048 + 2047 = 4095, using integer division.
						int window = RxSettings.getGN(RxSettings.KEY_GN_CBVT_DEFAULT_CONTRAST, 4095);
						int center = 4096 - RxSettings.getGN(RxSettings.KEY_GN_CBVT_DEFAULT_BRIGHTNESS, 2048); // the stored center is reversed
						gamma = RxSettings.getGD(RxSettings.KEY_GD_CBVT_AUTOLEVEL_GAMMA, 1.0);
	
						minVal = center - window/2;
						maxVal = center + window/2;
					}

					if (is15bit) {

						short [] lut15 = new short [32768];
						Lut.calcLut16(lut15, 32767, true, minVal, maxVal, gamma);
	
						usLUTDescriptor.addValue( 32768 );
						usLUTDescriptor.addValue( 0 );
						usLUTDescriptor.addValue( 16 );
	
						for (int i=0;i<32768; i++) {
							usLUTData.addValue( lut15[i] & 0xffff );
						}

					} else {

						short [] lut12 = new short [4096];
						Lut.calcLut16(lut12, 4095, true, minVal, maxVal, gamma);
						
						usLUTDescriptor.addValue( 4096 );
						usLUTDescriptor.addValue( 0 );
						usLUTDescriptor.addValue( 16 );
	
						for (int i=0;i<4096; i++) {
							usLUTData.addValue( lut12[i] & 0xffff );
						}
					}
					alLUT.put(usLUTData);
				}

				// <0x0028,0x3010> VOI LUT Sequence 
				SequenceAttribute sa = new SequenceAttribute(TagFromName.VOILUTSequence);
				sa.addItem( alLUT );
				list.put(sa);
			}
		}
		}
	}

	private static boolean setGroup40Tags(CDecodedImage cdimage, AttributeList list) throws Exception {
		
		// Returns false without writing when the image or the list is null; makeStorageMsg does
		// not use the result.
		if (cdimage == null || list == null) {
			return false;
		}
		//Acquisition context, always empty
		SequenceAttribute sa = new SequenceAttribute(TagFromName.AcquisitionContextSequence);
        list.put(sa);  
		return true;
	}
	
	// Per-frame Enhanced CT macros
	private static boolean setEnhancedCTTags(CDecodedImage cdimage, AttributeList list, int frame) throws Exception {

		// Frame Content Macro
		SequenceAttribute sa = new SequenceAttribute(TagFromName.FrameContentSequence);
		// Fills one per-frame functional group item with the enhanced CT macros, where frame is
		// the 0-based frame index. Exposure, voltage, anatomy and the irradiation event UID come
		// from the image; the other values are fixed.
		AttributeList sqaList = new AttributeList();
        sa.addItem( sqaList );
        list.put(sa);		
		
		// CT Image Frame Type Macro
        sa = new SequenceAttribute(TagFromName.CTImageFrameTypeSequence);
		sqaList = new AttributeList();
        Attribute fa = new CodeStringAttribute(TagFromName.FrameType);
        fa.addValue("ORIGINAL");
        sqaList.put(fa);
		setEnhancedCTGroup08Tags(sqaList);
        sa.addItem( sqaList );		
        list.put(sa);  
  
        // CT Acquisition type
        sa = new SequenceAttribute(TagFromName.CTAcquisitionTypeSequence);
		sqaList = new AttributeList();
        Attribute ata = new CodeStringAttribute(TagFromName.AcquisitionType);
        ata.addValue("FREE");
        sqaList.put(ata);		
        ata = new CodeStringAttribute(TagFromName.ConstantVolumeFlag);
        ata.addValue("NO"); 
        sqaList.put(ata);		
        ata = new CodeStringAttribute(TagFromName.FluoroscopyFlag);
        ata.addValue("NO"); 
        sqaList.put(ata);		
        sa.addItem( sqaList );
        list.put(sa); 
  
        // CT Exposure Sequence
        sa = new SequenceAttribute(TagFromName.CTExposureSequence);
		sqaList = new AttributeList();
        ata = new FloatDoubleAttribute(TagFromName.ExposureTimeInms);
        // Exposure time and current reuse the string helpers. A missing or unparsable value
        // becomes 0, and parse failures are only logged.
        String s = getExposureTimeInMS(cdimage.getCImage());
        if( s == null || s.isEmpty() ) {
			s = "0";
		}
        float exptime = 0;
        try {
			exptime = Float.parseFloat(s);
		} catch (Exception e) {
			RxLogWriter.LOG.debug("StorageMsgOut:makeStorageMsg: Couldn't parse exposure time:" + e.getMessage());
		}
        ata.addValue(exptime); 
        sqaList.put(ata);		
        ata = new FloatDoubleAttribute(TagFromName.XRayTubeCurrentInmA);
        s = getExposureCurrent(cdimage.getCImage());
        if( s == null || s.isEmpty() ) {
			s = "0";
		}
        float expcurrent = 0;
        try {
			expcurrent = Float.parseFloat(s);
		} catch (Exception e) {
			RxLogWriter.LOG.debug("StorageMsgOut:makeStorageMsg: Couldn't parse exposure current:" + e.getMessage());
		}
        ata.addValue(expcurrent); 
        sqaList.put(ata);		
        ata = new FloatDoubleAttribute(TagFromName.ExposureInmAs);
        // mAs is the time in milliseconds divided by 1000, times the current in mA: 9000 ms at 8
        // mA gives 72.
        ata.addValue(exptime/1000*expcurrent); 
        sqaList.put(ata);		
        ata = new CodeStringAttribute(TagFromName.ExposureModulationType);
        ata.addValue("NONE"); 
        sqaList.put(ata);		
        sa.addItem( sqaList );
        list.put(sa);   
  
        // CT X-Ray Details Sequence
        sa = new SequenceAttribute(TagFromName.CTXRayDetailsSequence);
		sqaList = new AttributeList();
        ata = new DecimalStringAttribute(TagFromName.KVP);
		// KVP is left out of this item when neither parameter 100 nor the voltage attribute has a
		// value.
		int kv = (int) cdimage.getCImage().getDoubleParam(100);
		if (kv > 0) {
			ata.addValue(Integer.toString(kv));
        	sqaList.put(ata);
		} else {
			s = cdimage.getCImage().getStringAttrib(CImage.AT_VOLTAGE, null);
			if (s != null) {
				ata.addValue(s);
	        	sqaList.put(ata);
			}
		}
        ata = new DecimalStringAttribute(TagFromName.FocalSpots);
        ata.addValue("0.5");
        sqaList.put(ata);		
        ata = new ShortStringAttribute(TagFromName.FilterType);
        ata.addValue("MULTIPLE"); 
        sqaList.put(ata);		
        ata = new CodeStringAttribute(TagFromName.FilterMaterial);
        ata.addValue("MIXED"); 
        sqaList.put(ata);
        sa.addItem( sqaList );
        list.put(sa);    
        
        // Pixel Value Transformation Sequence
        sa = new SequenceAttribute(TagFromName.PixelValueTransformationSequence);
		sqaList = new AttributeList();
        Attribute pa = new DecimalStringAttribute(TagFromName.RescaleIntercept);
        pa.addValue("-1000");
        sqaList.put(pa);
        pa = new DecimalStringAttribute(TagFromName.RescaleSlope);
        pa.addValue("1");
        sqaList.put(pa);
        pa = new LongStringAttribute(TagFromName.RescaleType);
        pa.addValue("HU");
        sqaList.put(pa);
		sa.addItem( sqaList );
        list.put(sa);    
        
        // Plane Orientation Sequence
        sa = new SequenceAttribute(TagFromName.PlaneOrientationSequence);
		sqaList = new AttributeList();
		Attribute a = new DecimalStringAttribute(TagFromName.ImageOrientationPatient);
		a.addValue(1.0);
		a.addValue(0.0);
		a.addValue(0.0);
		a.addValue(0.0);
		a.addValue(1.0);
		a.addValue(0.0);
		sqaList.put(a);
		sa.addItem( sqaList );
        list.put(sa);    
        
        // Frame Anatomy Sequence
        sa = new SequenceAttribute(TagFromName.FrameAnatomySequence);
		sqaList = new AttributeList();
		a = new CodeStringAttribute(TagFromName.FrameLaterality);
		a.addValue("U"); //Unpaired
		sqaList.put(a);
		setAnatomicRegionSequence(cdimage.getCImage(), sqaList);
		sa.addItem( sqaList );
        list.put(sa);   
        
        // Irradiation Event Identification Sequence
        sa = new SequenceAttribute(TagFromName.IrradiationEventIdentificationSequence);
		sqaList = new AttributeList();
		Attribute ia = new UniqueIdentifierAttribute(TagFromName.IrradiationEventUID);
		// The irradiation event UID is generated from the image info of the decoded image.
		String iuid = DicomTools.generateImageInfoUID( cdimage.getImageInfo() );
		DicomTools.addConstantToUID(iuid, (frame+1) );
		ia.addValue( iuid ); 
		sqaList.put(ia);
		sa.addItem( sqaList );
        list.put(sa);    
        
        // CT Table Dynamics Sequence
        sa = new SequenceAttribute(TagFromName.CTTableDynamicsSequence);
		sqaList = new AttributeList();
		sa.addItem( sqaList );
        list.put(sa);    
  
		return true;	
	}

	//**************************** Histogram Attributes.   **************************
	private static void setHistogramTags(CDecodedImage cdimage, AttributeList list) throws Exception {

		// Builds a 256-bin HistogramSequence. 8-bit images are counted from the original
		// BufferedImage; 16-bit ones from it or, when it is missing, from the middle raw frame.
		Attribute a = null;
		cdimage.getCImage();

		BufferedImage bimage = cdimage.getOrigImage();
		short bins = 256;
		short binWidth = 1;  
		int [] histogram = new int[bins];

		int largestValue = cdimage.getMaxValue();

		int bitsPerPixel = cdimage.getBitsPerPixel();
		if (bitsPerPixel == 16) {

			int [] linearLut;
			int div=0;

			// The reduction rate depends on the value range
			if (largestValue > 4095) {
				// Divisor and bin width follow the value range. Up to 4095, the divisor 16 maps 0
				// to 4095 onto bins 0 to 255 (4095 / 16 = 255). Above that, the divisor 256 maps 0
				// to 65535 the same way (65535 / 256 = 255).
				binWidth = 8191;
				linearLut = new int[65536];
				div = 256;
			} else {
				div = 16;
				binWidth = 511;
				linearLut = new int[65536];
			}

			if (bimage != null) {
				Histogram.getHistogram16_8(bimage, linearLut, histogram);			
			}
			else if (cdimage.getRawImage() != null) {
				short [][] data = cdimage.getRawImage().getData16();
				if (data != null) {
					//Only the middle frame, for performance reasons
					int r = data.length/2;
					// With 501 frames the middle one is data[250]; each of its samples is divided
					// and counted in its bin.
					for(int i=0;i<data[r].length;i++) {
						histogram[ (int)(data[r][i])/div ]++;
					}
				}
			}
		} else {
			if (bimage != null) {
				Histogram.getHistogram8(bimage, histogram);
			}
		}

		AttributeList sqaList = new AttributeList();
		// Number of bins
		a = new UnsignedShortAttribute(TagFromName.HistogramNumberOfBins);
		a.addValue(bins);
		sqaList.put(a);

		//Min & Max histogram values
		a = new UnsignedShortAttribute(TagFromName.HistogramFirstBinValue);
		a.addValue(0);
		sqaList.put(a);

		a = new UnsignedShortAttribute(TagFromName.HistogramLastBinValue);
		a.addValue(largestValue);
		sqaList.put(a);

		a = new UnsignedShortAttribute(TagFromName.HistogramBinWidth);
		a.addValue(binWidth);
		sqaList.put(a);

		a = new LongStringAttribute(TagFromName.HistogramExplanation);
		a.addValue("");
		sqaList.put(a);

		a = new UnsignedLongAttribute(TagFromName.HistogramData);
		// All 256 counts go into one HistogramData attribute in bin order.
		for(int n=0;n<histogram.length;n++) {
			a.addValue(histogram[n]);
			sqaList.put(a);
		}

		SequenceAttribute sa = new SequenceAttribute(TagFromName.HistogramSequence);
		sa.addItem( sqaList );
		list.put(sa);
	}

	//**************************** Pixel Data.   **************************
	public static void setPixelDataCT(CDecodedImage cdimage, int frameNum, AttributeList list) throws Exception {

		// Writes CT pixel data from the raw volume. A frameNum of 0 or above writes that single
		// frame as 16-bit words. Below 0, it writes the multiframe object with shared and
		// per-frame functional groups and the whole volume.
		RawImage rawImage = cdimage.getRawImage();
		int frames = rawImage.getNumFrames();
		
		if (frameNum < 0) { // multiframe object
		
			Attribute a = new CodeStringAttribute(TagFromName.ContentQualification);
			a.addValue("PRODUCT");
			list.put(a);
			
			SequenceAttribute sa = new SequenceAttribute(TagFromName.SharedFunctionalGroupsSequence);
			AttributeList sqaList = new AttributeList();
	
			SequenceAttribute saPixelMeasures = new SequenceAttribute(TagFromName.PixelMeasuresSequence);
			AttributeList sqaListPM = new AttributeList();

			// The slice thickness is used for both pixel spacing values and for the thickness in
			// the shared pixel measures, formatted with four decimals.
			double thickness = getSliceThickness( cdimage.getCImage());
			String s = String.format(Locale.US, "%.4f", thickness);

			a = new DecimalStringAttribute(TagFromName.PixelSpacing);
			a.addValue(s);
			a.addValue(s);
			sqaListPM.put(a);
			a = new DecimalStringAttribute(TagFromName.SliceThickness);
			a.addValue(s);
			sqaListPM.put(a);
			saPixelMeasures.addItem(sqaListPM);
			sqaList.put(saPixelMeasures);
			
			sa.addItem(sqaList);
			list.put(sa);
			
			sa = new SequenceAttribute(TagFromName.PerFrameFunctionalGroupsSequence);
			for(int n=0;n<frames;n++) {
				
				sqaList = new AttributeList();
				SequenceAttribute saPP = new SequenceAttribute(TagFromName.PlanePositionSequence);			
				a = new DecimalStringAttribute(TagFromName.ImagePositionPatient);
				a.addValue(0);
				a.addValue(0);
				// z counts down with the frame index: with 3 frames and thickness 0.2, frame 0
				// sits at 0.6, frame 1 at 0.4 and frame 2 at 0.2.
				double dzpos = thickness*(frames-n);
				a.addValue((round(dzpos,3)));
				AttributeList sqaListPP = new AttributeList();
				sqaListPP.put(a);
				saPP.addItem(sqaListPP);
				sqaList.put(saPP);
				
				setEnhancedCTTags(cdimage, sqaList, n);			
				sa.addItem(sqaList);
			}
			list.put(sa);
		
		}
		
		Attribute pixelData;

		if (frameNum >= 0) {

			pixelData = new OtherWordAttribute(TagFromName.PixelData);
			short [] data = null;
			// The buffer holds one frame of width times height samples, which getFrame16 fills.
			data = new short [rawImage.getWidth()*rawImage.getHeight()];
	
			rawImage.getFrame16(frameNum, data);
		
			pixelData.setValues(data);
			list.put(pixelData);
		} else {

			// The whole volume goes into one PixelDataAttribute, taken from the raw 16-bit array.
			pixelData = new PixelDataAttribute(TagFromName.PixelData);
			((PixelDataAttribute) pixelData).setValues( rawImage.getData16() );	
			list.put(pixelData);
		}
	}

	public static void setPixelData(CDecodedImage cdimage, boolean sendRotated, boolean useProcessedImage, AttributeList list, boolean sendAnnotations) throws Exception {

		// Writes non-CT pixel data from the processed image, or from the original image,
		// optionally rotated and mirrored as the image info says, and then optionally with
		// annotations painted in. The sample layout decides between 8-bit bytes, 24-bit RGB and
		// 16-bit words.
		BufferedImage bimage = null;
		if (useProcessedImage) {
			bimage = cdimage.getImage();
		} else {
			bimage = cdimage.getOrigImage();
			if (sendRotated) {
				ImageInfo imageInfo = cdimage.getImageInfo();
				int angle = imageInfo.getRotationAngle();
				// Rotation uses nearest-neighbour interpolation, so pixel values are not blended.
				// Only 90, 180 and 270 degrees build a transform; any other angle leaves the image
				// as it is.
				if (angle != 0) {
					AffineTransform atx = null;
					int width = bimage.getWidth();
					int height = bimage.getHeight();
					RxLogWriter.LOG.debug("StorageMsgOut:setPixelData:rotating orig image:" + width + ":" + angle);
					if (angle == 180) {
						atx = AffineTransform.getRotateInstance(Math.PI, width / 2, height / 2);
					} else if (angle == 90) {
						atx = AffineTransform.getRotateInstance(-Math.PI / 2, width / 2, width / 2);
					} else if (angle == 270) {
						atx = AffineTransform.getRotateInstance(Math.PI / 2, height / 2, height / 2);
					}
					if (atx != null) {
						int type = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
						AffineTransformOp atop = new AffineTransformOp(atx, type);
						bimage = atop.filter(bimage, null);
					}
				}
				if (imageInfo.getIsMirrored() != 0) {
					int width = bimage.getWidth();
					RxLogWriter.LOG.debug("StorageMsgOut:setPixelData:mirroring orig image:" + width);
					// The matrix -1, 0, 0, 1 flips x, and the translation by -width moves the
					// result back into view, so column c lands at width - 1 - c.
					AffineTransform atx = new AffineTransform(new double[] {-1.0, 0.0, 0.0, 1.0});
					atx.translate(-width, 0.0);
					int type = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
					AffineTransformOp atop = new AffineTransformOp(atx, type);
					bimage = atop.filter(bimage, null);
				}
			}
		}

		// rgbChannelsSwitched tells setPixelData24 that the bytes are already in RGB order and
		// must not be swapped again.
		boolean rgbChannelsSwitched = false;
		if (sendAnnotations) {
			// Annotations are painted on a copy the size of bimage, with the calibrated font size;
			// comment annotations are not added here.
			bimage = getPaintedImage(cdimage, cdimage.getCImage().getPixelSize_mm(), getScaledFontSize(cdimage), false, bimage);
			DataBuffer db = bimage.getRaster().getDataBuffer();
			// Turn BGR byte data into RGB order
			if (bimage.getType() == BufferedImage.TYPE_3BYTE_BGR && db instanceof DataBufferByte && ImageTools.getBitDepth(bimage) == 24) {
				byte [] data = ((DataBufferByte) db).getData();
				int i = data.length;
				// Walks backward over 3-byte pixels and swaps the first and third byte of each.
				// With 6 bytes, index 5 is swapped with 3, then index 2 with 0.
				while (--i >= 0) {
					int b = data[i--] & 0xff;
					i--; // green stays in place
					int r = data[i] & 0xff;
					data[i] = (byte) (b & 0xff);
					data[i + 2] = (byte) (r & 0xff);
				}
				rgbChannelsSwitched = true;
			}
		}

		int samplesPerPixel = cdimage.getNumBands();
		int bitsPerPixel = cdimage.getBitsPerPixel();
		// Bits per sample pick the writer: 24 bits in 3 bands or 32 bits in 4 give 8, 16 bits in 1
		// band give 16, and 8 bits in 1 band give 8.
		int bitsPerSample = bitsPerPixel / samplesPerPixel;
		Attribute pixelData = null;
		RxLogWriter.LOG.debug("StorageMsgOut:setPixelData:bitsPerSample:" + bitsPerSample + ":bitsPerPixel:" + bitsPerPixel + ":samplesPerPixel:" + samplesPerPixel);

		if (bitsPerSample == 8) {
			pixelData = new OtherByteAttribute(TagFromName.PixelData);
			if (samplesPerPixel != 1) {
				// Four-band images are drawn into an RGB image, which drops the alpha channel,
				// before the 24-bit writer. Every multi-band 8-bit image returns here.
				if (samplesPerPixel == 4) {
					RxLogWriter.LOG.debug("StorageMsgOut:setPixelData:removing alpha channel");
					BufferedImage temp = new BufferedImage(bimage.getWidth(), bimage.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics2D tg = temp.createGraphics();
					tg.drawImage(bimage, 0, 0, null);
					tg.dispose();
					setPixelData24(temp, list, rgbChannelsSwitched);
				} else {
					setPixelData24(bimage, list, rgbChannelsSwitched);
				}
				return;
			}
			byte [] data = ImageTools.getContiguousArray8(bimage);
			RxLogWriter.LOG.debug("StorageMsgOut:setPixelData:PixelData length:" + data.length);
			// A 501 by 501 image gives 251001 bytes, which are padded to 251002 with a trailing
			// zero.
			if (data.length % 2 != 0) {
				// Pixel data must have an even length
				byte [] edata = new byte[data.length + 1];
				RxLogWriter.LOG.debug("StorageMsgOut:setPixelData:padding uneven PixelData:" + data.length + ":" + edata.length);
				System.arraycopy(data, 0, edata, 0, data.length);
				pixelData.setValues(edata);
			} else {
				pixelData.setValues(data);
			}
		} else {
			// Anything other than 8 or 16 bits per sample throws, and nothing is put.
			if (bitsPerSample != 16) {
				throw new Exception("Unsupported pixel count for DICOM image " + bitsPerPixel);
			}
			pixelData = new OtherWordAttribute(TagFromName.PixelData);
			short [] data = ImageTools.getContiguousArray16(bimage);
			pixelData.setValues(data);
		}
		list.put(pixelData);
	}

	/**
	 * Millimetres per typographic point, used to turn the font size setting into a physical
	 * height.
	 */
	static double m_PointInMM = 0.3527;

	public static int getScaledFontSize(CDecodedImage cdimage) {

		// Converts the annotation font size setting, in points, into pixels of this image; a
		// setting below 1 becomes 6. At 6 points, 6 × 0.3527 = 2.1162 mm. With a calibration scale
		// of 0.1 mm per pixel that is 21.162 pixels, rounded to 21.
		int annotationFontSize = RxSettings.getGN(RxSettings.KEY_GN_FONT_SIZE_ANNOTATION, 6);
		if (annotationFontSize < 1) {
			annotationFontSize=6;
		}

		double requestedFontSizeInMM = annotationFontSize * m_PointInMM;

		// Get the size of pixel in mm
		double pixelHeightInMM = cdimage.getCImage().getCalibScale();

		//Convert from mm to pixels
		double requestedFontSizeInPixels = requestedFontSizeInMM / pixelHeightInMM;

		int size = (int)(requestedFontSizeInPixels + 0.5);  

		RxLogWriter.LOG.debug("StorageMsgOut:getScaledFontSize:anno config size:" + annotationFontSize + ":pixelsize:" + size);

		return size;
	}
	
	// Paints the annotations of the image into a copy of the given image
	public static BufferedImage getPaintedImage(CDecodedImage cdimage, double maxPixelSize, int annotationTextHeight, boolean addCommentAnnotations, BufferedImage dspImg) {
		// Renders the image with its annotations and measurements through ImageView in export
		// mode, into a new image created compatible with dspImg, and returns that new image.
		boolean readOnly = true;
		int width = dspImg.getWidth();
		int height = dspImg.getHeight();

		// The type is taken from cdimage's processed image, not from dspImg. A custom type becomes
		// byte gray for 16 bits or fewer and int RGB above that.
		int type = cdimage.getImage().getType();
		CImage cimage = cdimage.getCImage();
		
		if (type == BufferedImage.TYPE_CUSTOM) {
			int bitsPerPixel = ImageTools.getBitDepth(dspImg);
			if (bitsPerPixel <= 16) {
				type = BufferedImage.TYPE_BYTE_GRAY;
			} else {
				type = BufferedImage.TYPE_INT_RGB;
			}
		}

		BufferedImage bimage = null;

		bimage = ImageTools.createCompatibleImage(dspImg, width, height);

		ImageView view = new ImageView(cdimage);
		view.setIsExportMode(true);
		view.setViewSize(width, height);
		view.setShowAnnotationsMode(true);
		view.setShowMeasurementsMode(true);

		view.resetAnnotationShapes();
		view.deselectAnnotations();

		Graphics2D g = bimage.createGraphics();

		Annotation headerAnn = null;
		Annotation footerAnn = null;

		// Header and footer
		if (annotationTextHeight >= 6) {

			// Header and footer text needs a height of at least 6 pixels; below that, the font is
			// not set and no comment annotations are added.
			Font annotationFont = new Font("afont", Font.PLAIN, annotationTextHeight);	
			g.setFont(annotationFont);
			
			view.setIsPrinting(false);

			// A single color component makes the view paint in black and white.
			if (bimage.getColorModel().getNumColorComponents() > 1) {
				view.setIsBW(false);
			} else {
				view.setIsBW(true);
			}
			
			if (addCommentAnnotations) {
				String comments = cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
				String params = cimage.getImageParamString();
				int annX =  0;
				int annY =  0;
				int fontHeight = annotationTextHeight;

				if (comments != null || params != null) {

					FontMetrics fm = g.getFontMetrics(annotationFont);
					Rectangle2D r2d = fm.getStringBounds("X", g);
					fontHeight = (int)r2d.getHeight();
				}
				
				// Comments become a type 11 annotation at the top left, and the parameter string
				// one at the image height minus the font height. Both are added to cimage,
				// selected and marked clean before painting, and afterwards given status 3 and
				// marked clean again.
				if (comments != null && comments.length() > 0) {
					headerAnn = new Annotation();
					headerAnn.setAnnotationType(11);
					headerAnn.setX1( annX );
					headerAnn.setY1( annY );
					headerAnn.setX2( annX );
					headerAnn.setY2( annY );
					headerAnn.setAnnotationText(comments);
					headerAnn.setClean();
					
					CAnnotation cann = new CAnnotation( headerAnn, null);
					cann.setSelected(true);
					cimage.addAnnotation(cann);
				}
				if (params != null && params.length() > 0) {
					footerAnn = new Annotation();
					footerAnn.setAnnotationType(11);
					footerAnn.setX1( annX );
					footerAnn.setY1( height - fontHeight );
					footerAnn.setX2( annX );
					footerAnn.setY2( height - fontHeight );
					footerAnn.setAnnotationText(params);
					footerAnn.setClean();
					CAnnotation cann = new CAnnotation( footerAnn, null);
					cann.setSelected(true);
					cimage.addAnnotation(cann);
				}
			}
		}
	
		// 16-bit images: paint on an 8-bit background filled with the average gray value
		BufferedImage bg = null;	
		int avec=128;
		// For 16-bit gray, the view paints on an 8-bit gray image filled with the mean of the
		// source divided by 16: a mean 12-bit value of 2000 gives fill level 125.
		if (type == BufferedImage.TYPE_USHORT_GRAY) {
			short [] shortssrc  = ((DataBufferUShort)(dspImg.getRaster().getDataBuffer())).getData();
			double ave = 0;
			int i = width*height;
			while(--i >= 0) {
				ave+=shortssrc[i]/16;
			}
			avec = (int)(ave/(width*height));
			bg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
			
			Graphics2D bg2 = bg.createGraphics();
			bg2.setColor(new Color(avec, avec, avec));
			bg2.fillRect(0, 0, width, height);
			bg2.setFont(g.getFont());
			view.setScaledImage(bg);
			g.dispose();
			g = bg2;
		}	
		else {
			view.setScaledImage(dspImg);	
		}
		view.paintImage(g, new Rectangle(0, 0, width, height), false);	
		g.dispose();

		// Copy the painted pixels into the 16-bit image, keep the source elsewhere
		if (type == BufferedImage.TYPE_USHORT_GRAY) {
			DataBuffer db = bg.getRaster().getDataBuffer();
			byte [] bytes = ((DataBufferByte)(db)).getData();
			short [] shorts = ((DataBufferUShort)(bimage.getRaster().getDataBuffer())).getData();
			short [] shortssrc  = ((DataBufferUShort)(dspImg.getRaster().getDataBuffer())).getData();
			int i = width*height;
			// A background pixel that differs from the fill level counts as painted and is scaled
			// up by 16, so 255 becomes 4080. Pixels equal to the fill level keep the source value.
			while(--i >= 0) {
				int b = bytes[i]&0xff;
				if (b != avec) {
					shorts[i] = (short)(b*16);
				} else {
					shorts[i] = shortssrc[i];
				}				
			}
		}

		// Shapes built for this export are cleared from the view.
		view.resetAnnotationShapes();
		
		if (headerAnn != null) {
			headerAnn.setStatus(3);
			headerAnn.setClean();
		}
		if (footerAnn != null) {
			footerAnn.setStatus(3);
			footerAnn.setClean();
		}

		return bimage;
	}


	/**
	 * Writes 3-band 8-bit pixels as one byte array. Nothing is written when the image does not
	 * have 3 bands, or when the contiguous array length differs from width × height × bands.
	 */
	private static void setPixelData24(BufferedImage src, AttributeList list, boolean rgbChannelsSwitched) throws Exception {

		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		byte[] srcPixels = ImageTools.getContiguousArray24(src);

		src.getSampleModel();
		Raster srcRaster = src.getRaster();
		srcRaster.getDataBuffer();
		int srcNumBands = srcRaster.getNumBands();
		int srcPixelsLength = srcPixels.length;


		Attribute pixelData = null;
		byte[] dstPixels = null;
		int dstPixelsLength = (srcWidth*srcHeight*srcNumBands);

		if (srcNumBands == 3 && srcPixelsLength == dstPixelsLength) {

			dstPixels = new byte[dstPixelsLength];       
			int dstIndex = 0;

			if (src.getType() == BufferedImage.TYPE_3BYTE_BGR && !rgbChannelsSwitched) {

				// Reverse the channel order of each pixel
				for(int srcIndex=0; srcIndex < srcPixelsLength; srcIndex+=3) {
					// For BGR images whose bytes were not switched yet, each triplet is reversed,
					// so bytes a, b, c become c, b, a. Every other image is copied as it is.
					int si = srcIndex + 2;
					dstPixels[dstIndex++] = srcPixels[si--];
					dstPixels[dstIndex++] = srcPixels[si--];
					dstPixels[dstIndex++] = srcPixels[si];
				}

			} else {
				for(int i=0; i < srcPixelsLength; i++) {
					dstPixels[i] = srcPixels[i];
				}
			}
			pixelData = new OtherByteAttribute(TagFromName.PixelData);
			// A 3 by 3 RGB image has 27 bytes, so it is padded to 28.
			if (dstPixels.length % 2 != 0) {
				// Pixel data must have an even length
				byte [] edata = new byte[dstPixels.length+1];
				System.arraycopy(dstPixels, 0, edata, 0, dstPixels.length);
				pixelData.setValues(edata);
			} else {
				pixelData.setValues(dstPixels);
			}
			list.put(pixelData);
		}
	}
		
	//------------------------------------------ Main ----------------------------------------------------------
	//Test: reads raw 16-bit frames of 501x501 pixels and writes them as DICOM files
	public static void main(String[] args) {

		// Test entry point; the first argument replaces the built-in input path.
		String fileName = "c:/temp/i75.img.rec";
		if (args != null && args.length > 0) {
			fileName = args[0];
		}

		File fib = new File(fileName);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fib);
		} catch (Exception ex) {
			RxLogWriter.LOG.debug(ex);
			System.exit(0);
		}

		// Frames are 501 × 501 samples of 2 bytes each; the pixel buffer has room for 501 frames.
		int w = 501; 
		int h = 501;	
		int nPixels = w*h;	
		int nBytes = nPixels*2;
		int numFrames = w;

		int framesRead=0;
		int addrIn =0;
		int addrOut=0;

		short [] pixels = new short[nPixels*numFrames];
		byte [] frameBuf = new byte[nBytes];

		int addr = 0;
		int nImage = 1;

		float fQuality = 0.8f;
		boolean useProcessedImage = true;

		try	{

			while (true) {

				BufferedImage image = new BufferedImage(501, 501, BufferedImage.TYPE_USHORT_GRAY);

				WritableRaster raster = image.getRaster();
				DataBuffer buffer = raster.getDataBuffer();
				short [] imageBuf = ImageTools.getArray16(buffer);
				addr = 0;


				// Reading stops at the first short read, so a trailing partial frame is ignored.
				int bytesRead = fis.read(frameBuf, 0, nBytes);
				if (bytesRead != nBytes) {
					break;
				}

				addrIn = 0;
				for(int n=0;n<nPixels;n++) {
					// Samples are big-endian, with the high byte first: bytes 0x01 and 0x02 give
					// 258.
					int byte2 = (frameBuf[addrIn++] & 0xFF); //MSB      
					int byte1 = (frameBuf[addrIn++] & 0xFF); //LSB
					int value = (short)((byte2 << 8) + byte1); 
					pixels[addrOut++]=(short)(value); 
					imageBuf[addr++] = (short)(value);	
				}
				framesRead++;

				// Each frame is also written as a TIFF named by its 1-based count.
				String nameOut = "c:/temp/frames/" + framesRead + ".tif";
				ImageIO.write( image, "tif", new File(nameOut) );


				RxLogWriter.LOG.debug("Frames " + framesRead);
			}

			RxLogWriter.LOG.debug("Done");

		} catch (Exception ex) {
			RxLogWriter.LOG.debug(ex);
		}

		// The frames read so far build one RawImage, which is scaled to 12 bits and attached to an
		// image of the CBCT type.
		RawImage rawImage = new RawImage(501, 501, framesRead, pixels, null);
		rawImage.scaleTo12();


		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setImageType(CImage.TYPE_CBCT);
		imageInfo.setImageSource(1);
		imageInfo.setImageFormat("dcm"); // every stored image has a format; the image info data reads it

		CImage cimage = new CImage(imageInfo, null);
		CDecodedImage cdimage = new CDecodedImage(cimage);
		cimage.setRawImage(rawImage);

		Person person = new Person();
		person.setLastName("Last");
		person.setFirstName("First");
		CPatient cpatient = new CPatient(person, null);

		Template template = new Template();
		template.setDescription("Template");
		CTemplate ctemplate = new CTemplate(template);

		Study study = new Study();
		CStudy cstudy = new CStudy(study, ctemplate);


		try	{

			// Slices are written from the last frame down, with frameZ = framesRead - frameNum, so
			// frame 500 of 501 gets cursor 1. The file number is frameNum + 1, padded to three
			// digits.
			for (int frameNum=(framesRead-1); frameNum>=0; frameNum--) {

				AttributeList list = new AttributeList();
				// Uses the 10-argument overload, with no annotations and no forced classes or
				// modalities.
				makeStorageMsg(cpatient, cdimage, useProcessedImage, frameNum, framesRead-frameNum, cstudy, list, false, null, null);
				// The same transfer syntax UID goes to the meta information and to the write call,
				// so the header matches the encoding.
				FileMetaInformation.addFileMetaInformation(list, "1.2.840.10008.1.2.1", "ROMEXIS");

				String nt = Integer.toString(frameNum+1);
				nt = StrTools.addLeadingZeros(nt, 3);
				String name = "c:/temp/slices/pmct_" + nt + ".dcm"; 
				
				list.write(name, "1.2.840.10008.1.2.1", true, true);
			}

			int frameNum=-1;
			int frameZ = -1;
			AttributeList list = new AttributeList();
			// A frameNum of -1 produces the multiframe object holding the whole volume.
			makeStorageMsg(cpatient, cdimage, useProcessedImage, -1, -1, cstudy, list, false, null, null);
			FileMetaInformation.addFileMetaInformation(list, "1.2.840.10008.1.2.1", "ROMEXIS");
			String name = "c:/temp/pm_mfct.dcm"; 
			list.write(name, "1.2.840.10008.1.2.1", true, true);

		} catch (Exception ex) {
			RxLogWriter.LOG.debug(ex);
			System.exit(0);
		}

	}
}
