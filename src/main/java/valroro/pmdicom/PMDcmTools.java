/*
 * Static helpers for a DICOM client built on PixelMed. They make thumbnails from DICOM files, read
 * forced SOP class and modality lists from an AE's settings, encode command sets for request and
 * response messages, copy workstation and worklist values into images, and turn TIFF image data
 * into DICOM file bytes. getImageThumb parses only the header first and loads the full file only
 * when it is not skipped as 3D, then hands the decoded image to updateThumbnail. The three command
 * builders each fill an AttributeList with a zero group length and pass it to
 * getCommandMessageBytes, which encodes the list and then patches the real length into the bytes.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.DicomOutputStream;
import com.pixelmed.dicom.SOPClass;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.network.DicomNetworkException;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.UUID;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;

import solmetra.types.CPatient;

/**
 * Holds no state: every method is static, and the only thing shared between calls is the message
 * ID counter read through RequestCommandMessage by the N-CREATE and N-SET builders.
 */
public final class PMDcmTools {

	private PMDcmTools() {

	}

	/**
	 * Returns a decoded image whose image slot holds the thumbnail, or null when the file is
	 * skipped as 3D or any step throws; passing read3DThumbs as true turns off the 3D skip.
	 */
	public static CDecodedImage getImageThumb(String filename,
			boolean read3DThumbs) {

		File file = new File(filename);
		CDecodedImage cdimage;

		DcmImage dcmImage = new DcmImage();
		try {
			FileInputStream fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis);
			DicomInputStream dicomInputStream = new DicomInputStream(bis);
			AttributeList attributeList = new AttributeList();
			// Reading stops at PixelData, so only header attributes are parsed for the 3D check,
			// and the pixel data are left for the full load further down.
			attributeList.read(dicomInputStream, TagFromName.PixelData);
			dicomInputStream.close();

			String mediaSOPClassUID = Attribute.getSingleStringValueOrEmptyString(
							attributeList, TagFromName.MediaStorageSOPClassUID);

			String modality = Attribute.getSingleStringValueOrEmptyString(
							attributeList, TagFromName.Modality);
			// With read3DThumbs false, a file is skipped when its meta header has no SOP class UID
			// and its modality is CT in any letter case, or when its SOP class is Enhanced CT
			// Image Storage; a CT file whose header names any other SOP class still gets a
			// thumbnail.
			if (!read3DThumbs
					&& ((mediaSOPClassUID.isEmpty() && modality
							.equalsIgnoreCase("CT"))// if SOPClassUID is not present
													// in file, a CT modality is treated as 3D
					|| mediaSOPClassUID
							.equalsIgnoreCase(SOPClass.EnhancedCTImageStorage))) {
				

				return null;
			}

			// The whole file is loaded only after the 3D check has passed, and DcmImage supplies
			// the decoded image used from here on.
			dcmImage.loadFile(file);
			cdimage = dcmImage.getCDImage();

			RawImage rawImage = cdimage.getCImage().getRawImage();
			if (rawImage != null) {
				// Picks the middle frame by rounding half the frame count up: 5 frames give 3, 4
				// frames give 2, and a single frame gives 1.
				int nFrame = (rawImage.getNumFrames() + 1) / 2;// at mid
				BufferedImage bimage = rawImage.getFrameAsBufferedImage(
						nFrame, 16);
				cdimage.setImage(bimage);
			} else if (cdimage.getCImage().getArrImage() == null) {
				byte[] arrImage = FileTools.readAsBytes(file);
				cdimage.getCImage().setImageArr(arrImage);
			}

			updateThumbnail(cdimage);

			cdimage.setImage(cdimage.getImageThumbnail());

		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			return null;
		}

		return cdimage;
	}

	/**
	 * Scales the display image so that both of its sides fit the CImage's maximum thumbnail size,
	 * and stores the result as the thumbnail; every path returns true.
	 */
	private static boolean updateThumbnail(CDecodedImage cdimage) {

		BufferedImage image;
		double maxSize, scale, scaleX, scaleY;

		CImage cimage = cdimage.getCImage();

		boolean readOnly = false;
		// getDisplayImage is called with readOnly false; without a display image there is nothing
		// to scale, and no thumbnail is stored.
		image = cdimage.getDisplayImage(readOnly);
		if (image == null) {
			return true;
		}

		maxSize = cimage.getMaxThumbnailSize();
		scaleX = maxSize / image.getWidth();
		scaleY = maxSize / image.getHeight();
		// Taking the smaller ratio keeps the aspect ratio while fitting both sides: with a maximum
		// of 128 and a 512 by 256 image, scaleX is 0.25 and scaleY is 0.5, so a scale of 0.25
		// gives a 128 by 64 thumbnail.
		scale = Math.min(scaleX, scaleY);
		// A scale above 1 means both sides are already within the limit, so the image is never
		// enlarged and no thumbnail is set; a scale of exactly 1 still goes through scaleImage.
		if (scale > 1.0) {
			return true;
		}

		BufferedImage thumbnailImage = ImageTools.scaleImage(image, scale,
				2);

		cdimage.setImageThumbnail(thumbnailImage);

		return true;
	}

	/**
	 * Gets the forced SOP classes in order to use it in associations between
	 * PACS Client and PACS Server
	 * 
	 * @param cae
	 *            - Reference to AE (Settings).
	 * @return String[] - Array contains all forced SOP classes.
	 */
	public static String[] getForcedSOPClassesForAE(CDicomAe cae) {
		String sopClass;

		// A null AE gives null, the same result as when the feature is switched off.
		if (cae == null) {
			return null;
		}
		String[] forcedSOPClasses = null;
		int useForcedSOPClasses = cae.getIntAttrib(11);
		// Only integer attribute 11 equal to 1 turns the list on. The array then always has 6
		// slots, filled from string attributes 12 to 17 in order. A slot stays null when its
		// attribute is null, so callers must skip null entries.
		if (useForcedSOPClasses == 1) {
			forcedSOPClasses = new String[6];
			if ((sopClass = cae.getStringAttrib(12)) != null)
				forcedSOPClasses[0] = sopClass;

			if ((sopClass = cae.getStringAttrib(13)) != null)
				forcedSOPClasses[1] = sopClass;

			if ((sopClass = cae.getStringAttrib(14)) != null)
				forcedSOPClasses[2] = sopClass;

			if ((sopClass = cae.getStringAttrib(15)) != null)
				forcedSOPClasses[3] = sopClass;

			if ((sopClass = cae.getStringAttrib(16)) != null)
				forcedSOPClasses[4] = sopClass;

			if ((sopClass = cae.getStringAttrib(17)) != null)
				forcedSOPClasses[5] = sopClass;
		}

		return forcedSOPClasses;
	}

	public static String[] getForcedModalitiesForAE(CDicomAe cae) {
		String modality;

		if (cae == null) {
			return null;
		}
		String[] forcedModalities = null;
		// Same layout as getForcedSOPClassesForAE: integer attribute 18 equal to 1 turns the list
		// on, string attributes 19 to 24 fill the 6 slots in order, null attributes leave null
		// slots, and any other flag value gives null.
		int useForcedModalities = cae.getIntAttrib(18);
		if (useForcedModalities == 1) {
			forcedModalities = new String[6];
			if ((modality = cae.getStringAttrib(19)) != null)
				forcedModalities[0] = modality;

			if ((modality = cae.getStringAttrib(20)) != null)
				forcedModalities[1] = modality;

			if ((modality = cae.getStringAttrib(21)) != null)
				forcedModalities[2] = modality;

			if ((modality = cae.getStringAttrib(22)) != null)
				forcedModalities[3] = modality;

			if ((modality = cae.getStringAttrib(23)) != null)
				forcedModalities[4] = modality;

			if ((modality = cae.getStringAttrib(24)) != null)
				forcedModalities[5] = modality;
		}

		return forcedModalities;
	}

	/**
	 * Builds the command set for an N-CREATE request.
	 *
	 * */
	public static byte[] getNCreateRqCommandMessageBytes(
			String affectedSOPClassUID, String affectedSOPInstanceUID,
			int dataSetType) throws Throwable {

		// Each call takes a fresh message ID from the shared PixelMed counter.
		int messageID = RequestCommandMessage.getNextAvailableMessageID();

		int commandField = 320;

		// The list writes its elements in ascending tag order, so CommandGroupLength comes out
		// first whatever order these blocks run in; setGroupLengthToCmdMsg relies on that
		// position.
		AttributeList list = new AttributeList();

		{
			// The placeholder still takes its full 4-byte value, so the encoded element has its
			// final size and the patched value lands at the right offset.
			AttributeTag t = TagFromName.CommandGroupLength;
			Attribute a = new com.pixelmed.dicom.UnsignedLongAttribute(t);
			a.addValue(0); // we don't know what it is yet, will set it later
			list.put(t, a);
		}
		{
			AttributeTag t = TagFromName.AffectedSOPClassUID; // required for
																// N-Create
																// request
			Attribute a = new com.pixelmed.dicom.UniqueIdentifierAttribute(t);
			a.addValue(affectedSOPClassUID);
			list.put(t, a);
		}
		// The instance UID is optional; when it is null, the element is left out entirely rather
		// than written empty.
		if (affectedSOPInstanceUID != null) {
			AttributeTag t = TagFromName.AffectedSOPInstanceUID;
			Attribute a = new com.pixelmed.dicom.UniqueIdentifierAttribute(t);
			a.addValue(affectedSOPInstanceUID);
			list.put(t, a);
		}
		{
			AttributeTag t = TagFromName.CommandField;
			Attribute a = new com.pixelmed.dicom.UnsignedShortAttribute(t);
			a.addValue(commandField);
			list.put(t, a);
		}
		{
			AttributeTag t = TagFromName.MessageID;
			Attribute a = new com.pixelmed.dicom.UnsignedShortAttribute(t);
			a.addValue(messageID);
			list.put(t, a);
		}
		{
			AttributeTag t = TagFromName.CommandDataSetType;
			Attribute a = new com.pixelmed.dicom.UnsignedShortAttribute(t);
			a.addValue(dataSetType);
			list.put(t, a);
		}
		// getCommandMessageBytes encodes the list and overwrites the zero placeholder with the
		// real group length.
		return getCommandMessageBytes(list);

	}
	
	/**
	 * Builds the command set for an N-SET request.
	 *
	 * */
	public static byte[] getNSetRqCommandMessageBytes( String requestedSOPClassUID,
			String requestedSOPInstanceUID, int dataSetType) throws Exception{
		
		// Takes a new message ID on each call, as the N-CREATE builder does; this command set uses
		// the Requested UID elements rather than the Affected ones.
		int messageID = RequestCommandMessage.getNextAvailableMessageID();

		int commandField = 288;

		AttributeList list = new AttributeList();

		{
			AttributeTag t = TagFromName.CommandGroupLength;
			Attribute a = new com.pixelmed.dicom.UnsignedLongAttribute(t);
			a.addValue(0); // we don't know what it is yet, will set it later
			list.put(t, a);
		}
		{
			AttributeTag t = TagFromName.RequestedSOPClassUID;
			Attribute a = new com.pixelmed.dicom.UniqueIdentifierAttribute(t);
			a.addValue(requestedSOPClassUID);
			list.put(t, a);
		}
		
		{
			// There is no null check on the instance UID here, unlike the optional instance UID in
			// the N-CREATE builder.
			AttributeTag t = TagFromName.RequestedSOPInstanceUID;
			Attribute a = new com.pixelmed.dicom.UniqueIdentifierAttribute(t);
			a.addValue(requestedSOPInstanceUID);
			list.put(t, a);
		}
		
		{
			AttributeTag t = TagFromName.CommandField;
			Attribute a = new com.pixelmed.dicom.UnsignedShortAttribute(t);
			a.addValue(commandField);
			list.put(t, a);
		}
		{
			AttributeTag t = TagFromName.MessageID;
			Attribute a = new com.pixelmed.dicom.UnsignedShortAttribute(t);
			a.addValue(messageID);
			list.put(t, a);
		}
		{
			AttributeTag t = TagFromName.CommandDataSetType;
			Attribute a = new com.pixelmed.dicom.UnsignedShortAttribute(t);
			a.addValue(dataSetType);
			list.put(t, a);
		}
		return getCommandMessageBytes(list);
		
	}

	/**
	 * Builds the command set for a response message.
	 *
	 * */
	public static byte[] getResponseCommandMessageBytes(int commandField,
			int messageID, String affectedSOPClassUID,
			String affectedSOPInstanceUID, int dataSetType, int status,
			int eventTypeId) throws Throwable {

		// The caller passes both the command field and the ID of the request being answered, so no
		// message ID is taken from the shared counter.
		AttributeList list = new AttributeList();

		{
			AttributeTag t = TagFromName.CommandGroupLength;
			Attribute a = new com.pixelmed.dicom.UnsignedLongAttribute(t);
			a.addValue(0); // we don't know what it is yet, will set it later
			list.put(t, a);
		}
		// Both Affected UIDs are optional and left out when null, while Status and EventTypeID are
		// always written.
		if (affectedSOPClassUID != null) {
			AttributeTag t = TagFromName.AffectedSOPClassUID;
			Attribute a = new com.pixelmed.dicom.UniqueIdentifierAttribute(t);
			a.addValue(affectedSOPClassUID);
			list.put(t, a);
		}
		if (affectedSOPInstanceUID != null) {
			AttributeTag t = TagFromName.AffectedSOPInstanceUID;
			Attribute a = new com.pixelmed.dicom.UniqueIdentifierAttribute(t);
			a.addValue(affectedSOPInstanceUID);
			list.put(t, a);
		}
		{
			AttributeTag t = TagFromName.CommandField;
			Attribute a = new com.pixelmed.dicom.UnsignedShortAttribute(t);
			a.addValue(commandField);
			list.put(t, a);
		}
		{
			// The response echoes the request's ID in this element and carries no MessageID
			// element of its own.
			AttributeTag t = TagFromName.MessageIDBeingRespondedTo;
			Attribute a = new com.pixelmed.dicom.UnsignedShortAttribute(t);
			a.addValue(messageID);
			list.put(t, a);
		}
		{
			AttributeTag t = TagFromName.CommandDataSetType;
			Attribute a = new com.pixelmed.dicom.UnsignedShortAttribute(t);
			a.addValue(dataSetType);
			list.put(t, a);
		}
		{
			AttributeTag t = TagFromName.Status;
			Attribute a = new com.pixelmed.dicom.UnsignedShortAttribute(t);
			a.addValue(status);
			list.put(t, a);
		}
		{
			AttributeTag t = TagFromName.EventTypeID;
			Attribute a = new com.pixelmed.dicom.UnsignedShortAttribute(t);
			a.addValue(eventTypeId);
			list.put(t, a);
		}

		return getCommandMessageBytes(list);
	}

	/**
	 * The list must hold CommandGroupLength as its lowest tag with a 4-byte value, because the
	 * group length is then patched at fixed byte offsets.
	 */
	public static byte[] getCommandMessageBytes(AttributeList list)
			throws DicomException, DicomNetworkException, IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// A null meta transfer syntax means no preamble or meta header is written, and implicit VR
		// little endian gives each element an 8-byte header, so the bytes begin directly with
		// CommandGroupLength.
		DicomOutputStream dout = new DicomOutputStream(bout, null,
				TransferSyntax.ImplicitVRLittleEndian);
		list.write(dout);
		byte[] bytes = bout.toByteArray();
		// The length is known only after encoding, so it is patched into the finished bytes
		// instead of being set on the list beforehand.
		setGroupLengthToCmdMsg(bytes);

		return bytes;
	}

	private static void setGroupLengthToCmdMsg(byte[] bytes) {
		// the group length excludes its own 12-byte element; the value is
		// written little endian at offset 8
		int groupLength = bytes.length - 12;
		// Example: 300 encoded bytes give a group length of 288, stored as bytes[8]=32 and
		// bytes[9]=1, with the two high bytes 0.
		bytes[8] = (byte) (groupLength);
		bytes[9] = (byte) (groupLength >> 8);
		bytes[10] = (byte) (groupLength >> 16);
		bytes[11] = (byte) (groupLength >> 24);
	}

	/**
	 * Adds workstation information to the image.
	 * 
	 * @param image
	 *            : image to add workstation data to
	 */
	public static void addWorkstationInfo(CImage image) {

		// Each default is applied only when it is set; a null setting leaves the image's current
		// value untouched.
		String val = CLocalSettings.getDefaultInstitutionName();
		if (val != null) {
			image.replaceAttribute(CImage.AT_DICOM_INSTITUTION_NAME, val);

		}

		val = CLocalSettings.getDefaultDepartmentName();
		if (val != null) {
			image.replaceAttribute(CImage.AT_DICOM_DEPARTMENT_NAME, val);
		}

		val = CLocalSettings.getDefaultStationName();
		if (val != null) {
			image.replaceAttribute(CImage.AT_DICOM_STATION_NAME, val);
		}

	}

	/**
	 * Adds worklist information to the image.
	 * 
	 * @param image
	 *            : image to add worklist data to
	 * @param worklistEntry
	 *            : worklist entry to take the data from
	 */
	public static void addWorklistInfo(CImage image, CWorklistEntry worklistEntry) {

		// worklistEntry must be non-null; only the fields present in the entry overwrite the
		// image, and null fields keep whatever the image already held.
		if (worklistEntry.getStudyInstanceUID() != null) {
			image.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID,// Study Instance UID
					worklistEntry.getStudyInstanceUID());
		}

		if (worklistEntry.getAccessionNumber() != null) {
			image.replaceAttribute(CImage.AT_ACCESSION_NUMBER,//Accession Number
					worklistEntry.getAccessionNumber());
		}
		if (worklistEntry.getReferringPhysiciansName() != null) {
			image.replaceAttribute(CImage.AT_REFERRING_PHYSICIAN,//Referring Physician's Name
					worklistEntry.getReferringPhysiciansName());
		}

		if (worklistEntry.getPerformingPhysiciansName() != null) {
			image.replaceAttribute(CImage.AT_PERFORMING_PHYSICIAN,//Performing Physician Name
					worklistEntry.getPerformingPhysiciansName());
		}
		if (worklistEntry.getRequestingPhysiciansName() != null) {
			image.replaceAttribute(CImage.AT_REQUESTING_PHYSICIAN,//Requesting Physician
					worklistEntry.getRequestingPhysiciansName());
		}
		
		if (worklistEntry.getRequestedProcedureID() != null) {
			image.replaceAttribute(CImage.AT_REQUESTED_PROCEDURE_ID, //Requested Procedure ID
					worklistEntry.getRequestedProcedureID());
		}

		if (worklistEntry.getRequestedProcedureDescription() != null) {
			image.replaceAttribute(CImage.AT_REQUESTED_PROCEDURE_DESCRIPTION,//Requested Procedure Description
					worklistEntry.getRequestedProcedureDescription());
		}
		if (worklistEntry.getStudyDescription() != null) {
			image.replaceAttribute(CImage.AT_STUDY_DESCRIPTION,//Study Description
					worklistEntry.getStudyDescription());
		}

		if (worklistEntry.getProviderID() != null) {
			image.replaceAttribute(CImage.AT_PROVIDER_ID, //Provider ID
					worklistEntry.getProviderID());
		}
		if (worklistEntry.getScannerID() != null) {
			image.replaceAttribute(CImage.AT_SCANNER_ID, //Scanner ID
					worklistEntry.getScannerID());
		}
		if (worklistEntry.getClinicID() != null) {
			image.replaceAttribute(CImage.AT_CLINIC_ID, //Clinic ID
					worklistEntry.getClinicID());
		}
		if (worklistEntry.getScheduledProcedureStepID() != null) {
			image.replaceAttribute(CImage.AT_SCHEDULED_PROCEDURE_STEP_ID, //Scheduled Procedure Step ID
					worklistEntry.getScheduledProcedureStepID());
		}
		if (worklistEntry.getScheduledProcedureStepDescription() != null) {
			image.replaceAttribute(CImage.AT_SCHEDULED_PROCEDURE_STEP_DESCRIPTION,
					worklistEntry.getScheduledProcedureStepDescription());
		}

	}

	/**
	 * Copies worklist information from one image to another.
	 */
	public static void copyWorklistInfo(CImage source, CImage dest) {

		// Copies the same attributes that addWorklistInfo sets, skipping any that are null in the
		// source so that the destination keeps its own values for them.
		if (source.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID) != null) {
			dest.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID,// Study Instance UID
					source.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID));
		}

		if (source.getStringAttrib(CImage.AT_ACCESSION_NUMBER) != null) {
			dest.replaceAttribute(CImage.AT_ACCESSION_NUMBER,//Accession Number
					source.getStringAttrib(CImage.AT_ACCESSION_NUMBER));
		}
		if (source.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN) != null) {
			dest.replaceAttribute(CImage.AT_REFERRING_PHYSICIAN,//Referring Physician's Name
					source.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN));
		}

		if (source.getStringAttrib(CImage.AT_PERFORMING_PHYSICIAN) != null) {
			dest.replaceAttribute(CImage.AT_PERFORMING_PHYSICIAN,//Performing Physician Name
					source.getStringAttrib(CImage.AT_PERFORMING_PHYSICIAN));
		}
		if (source.getStringAttrib(CImage.AT_REQUESTING_PHYSICIAN) != null) {
			dest.replaceAttribute(CImage.AT_REQUESTING_PHYSICIAN,//Requesting Physician
					source.getStringAttrib(CImage.AT_REQUESTING_PHYSICIAN));
		}
		
		if (source.getStringAttrib(CImage.AT_REQUESTED_PROCEDURE_ID) != null) {
			dest.replaceAttribute(CImage.AT_REQUESTED_PROCEDURE_ID, //Requested Procedure ID
					source.getStringAttrib(CImage.AT_REQUESTED_PROCEDURE_ID));
		}

		if (source.getStringAttrib(CImage.AT_REQUESTED_PROCEDURE_DESCRIPTION) != null) {
			dest.replaceAttribute(CImage.AT_REQUESTED_PROCEDURE_DESCRIPTION,//Requested Procedure Description
					source.getStringAttrib(CImage.AT_REQUESTED_PROCEDURE_DESCRIPTION));
		}
		if (source.getStringAttrib(CImage.AT_STUDY_DESCRIPTION) != null) {
			dest.replaceAttribute(CImage.AT_STUDY_DESCRIPTION,//Study Description
					source.getStringAttrib(CImage.AT_STUDY_DESCRIPTION));
		}

		if (source.getStringAttrib(CImage.AT_PROVIDER_ID) != null) {
			dest.replaceAttribute(CImage.AT_PROVIDER_ID, //Provider ID
					source.getStringAttrib(CImage.AT_PROVIDER_ID));
		}
		if (source.getStringAttrib(CImage.AT_SCANNER_ID) != null) {
			dest.replaceAttribute(CImage.AT_SCANNER_ID, //Scanner ID
					source.getStringAttrib(CImage.AT_SCANNER_ID));
		}
		if (source.getStringAttrib(CImage.AT_CLINIC_ID) != null) {
			dest.replaceAttribute(CImage.AT_CLINIC_ID, //Clinic ID
					source.getStringAttrib(CImage.AT_CLINIC_ID));
		}
		if (source.getStringAttrib(CImage.AT_SCHEDULED_PROCEDURE_STEP_ID) != null) {
			dest.replaceAttribute(CImage.AT_SCHEDULED_PROCEDURE_STEP_ID, //Scheduled Procedure Step ID
					source.getStringAttrib(CImage.AT_SCHEDULED_PROCEDURE_STEP_ID));
		}
		if (source.getStringAttrib(CImage.AT_SCHEDULED_PROCEDURE_STEP_DESCRIPTION) != null) {
			dest.replaceAttribute(CImage.AT_SCHEDULED_PROCEDURE_STEP_DESCRIPTION,
					source.getStringAttrib(CImage.AT_SCHEDULED_PROCEDURE_STEP_DESCRIPTION));
		}

	}

	/**
	 * Set Autostorage flag for the image
	 * 
	 * @param image
	 *            CImage to flag for autostorage
	 * @param userID
	 *            user id to set for the autostorage flag
	 * @return true if the autostorage flag was added, false otherwise
	 */
	public static boolean addAutostorageAttrib(CImage image, int userID) {

		// Returns false without changes for a null image, when auto storage is off in the settings
		// (an unset value counts as off), or when the image already has an AT_DICOM_STORAGE
		// attribute; checking for null first means the settings are never read for a null image.
		if (image == null)
			return false;

		if (RxSettings
				.getGN(RxSettings.KEY_GN_DICOM_AUTO_STORAGE, 0) == 0) {
			return false;
		}

		if (image.getAttrib(CImage.AT_DICOM_STORAGE) != null) {
			return false; // It is already flagged for autostorage
		}

		ImageAttrib attrib = new ImageAttrib();

		attrib.setImageID(image.getImageID());
		// The new attribute has type 102 and integer value 1 and records the given userID as the
		// user who updated it.
		attrib.setAttribType(102);
		attrib.setIntValue(1);
		attrib.setUpdatedBy(userID);

		image.replaceAttribute(attrib);

		return true;
	}

	/**
	 * Converts Tiff file data into Dicom file data
	 * 
	 * @param imagingProxy
	 * @param cimage
	 *            : CImage containing the Tiff file data
	 * @return byte array of Dicom file data
	 * @throws IOException
	 * @throws Exception
	 */
	public static byte[] convertFromTiffToDicom(IImagingProxy imagingProxy,
			CImage cimage, CStudy cstudy, CPatient cpatient, int clientWsId)
			throws IOException, Exception {
		BufferedImage bimage;

		// Decodes the TIFF bytes held on the CImage locally, then hands off to the TransferImage
		// overload.
		bimage = IpFile.readAsBufferedImage(cimage.getArrImage(), "tif");
		TransferImage transferImage = new TransferImage(bimage);
		return convertFromTiffToDicom(imagingProxy, cimage, transferImage, cstudy, cpatient, clientWsId);
	}

	
	/**
	 * Converts Tiff file data into Dicom file data
	 * 
	 * @param cimage
	 *            : CImage the Dicom data is created for
	 * @param sourceImageData
	 *            byte[] containing image data
	 * @param imagingProxy
	 * @return byte array of Dicom file data
	 * @throws RemoteException
	 * @throws IOException
	 * @throws Exception
	 */
	public static byte[] convertFromTiffToDicom(CImage cimage,
			byte[] sourceImageData, IImagingProxy imagingProxy,
			CStudy cstudy, CPatient cpatient, int clientWsId)
			throws RemoteException, IOException, Exception {

		// Here the TIFF bytes come from the argument and are decoded through the imaging proxy,
		// which may throw RemoteException, before the same shared conversion runs.
		TransferImage transferImage = imagingProxy.readAsTransferImage(
				sourceImageData, "tif");

		return convertFromTiffToDicom(imagingProxy, cimage, transferImage, cstudy, cpatient, clientWsId);
	}

	/**
	 * Converts Tiff image data into Dicom file data
	 * 
	 * @param imagingProxy
	 * @param cimage
	 *            : CImage the Dicom data is created for
	 * @param transferImage
	 * @return byte array of Dicom file data
	 * @throws IOException
	 * @throws Exception
	 */
	public static byte[] convertFromTiffToDicom(IImagingProxy imagingProxy,
			CImage cimage, TransferImage transferImage, CStudy cstudy,
			CPatient cpatient, int clientWsId) throws IOException, Exception {

		// All three conversion overloads end here: the decoded picture is wrapped in a new
		// CDecodedImage for the given CImage, so that DcmImage.saveImage can write it.
		BufferedImage bufferedImage = transferImage.getAsBufferedImage();
		CDecodedImage tempDecodedImage = new CDecodedImage(cimage);
		tempDecodedImage.setImage(bufferedImage);

		byte[] byteOut = null;

		// A random UUID in the file name keeps concurrent conversions from writing to the same
		// temporary file.
		String path = FileTools.getTempDir() + "LastExp_" + UUID.randomUUID() + ".dcm";

		// The AE title is read from local settings for the client workstation ID passed in.
		String clientAeTitle = CLocalSettings
				.getDefaultClientAeTitle(clientWsId);

		int compressMode = 0;

		int losslessCompress = RxSettings
				.getGN(RxSettings.KEY_GN_CBVT_LOSSLESS_COMPRESSION, 0);

		// The compression mode stays 0 unless the lossless compression setting is positive, in
		// which case 195 is passed to saveImage.
		if (losslessCompress > 0) {
			compressMode = 195;
		}

		// Most saveImage arguments are fixed literals here; only the AE title, patient, image,
		// study, temporary path, compression mode and proxy change between calls.
		DcmImage.saveImage(clientAeTitle, cpatient, tempDecodedImage, false,
				false, cstudy, path, null, false, false, false, 1, false,
				false, null, null, null, compressMode, imagingProxy);

		// saveImage writes to disk, so the result is read back into memory and the temporary file
		// is deleted before the bytes are returned.
		byteOut = FileTools.readAsBytes(path);
		Files.deleteIfExists(Paths.get(path));
		return byteOut;
	}

}
