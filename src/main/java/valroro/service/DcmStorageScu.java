package valroro.service;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.SetOfDicomFiles;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.network.Association;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.MultipleInstanceTransferStatusHandler;
import com.lansazo.network.PMStorageCommitmentSOPClassSCU;
import com.pixelmed.network.PresentationContext;
import com.lansazo.network.PresentationContextListFactory;
import com.lansazo.utils.RxDBLogWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;

import ralradex.tools.FileTools;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RomexisKeyStoreException;
import ralradex.types.RxSettings;

import valroro.iserver.IDicomProxy;
import valroro.pmdicom.PMDcmTools;
import valroro.pmdicom.PMStorageSOPClassSCU;
import valroro.pmdicom.PMStructuredDoseReport;
import valroro.pmdicom.StorageMsgOut;
import valroro.pmnetwork.PMAssociationFactory;
import valroro.tools.DicomTools;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.StorageParameters;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageAttrib;

import zendania.iserver.IRomexisProxy;

import solmetra.types.CPatient;

/**
 * Utility class for storing a number of dicom files as an SCU.
 *
 */

public class DcmStorageScu {

	/**
	 * This method stores an image to the DICOM server
	 *
	 * @param userID the ID of the user
	 * @param cpatient the patient related to the image
	 * @param cdicomAe the receiver AE
	 * @param callingAeTitle the localhost AE title
	 * @param cdimage The image to store
	 * @param enhancedCT Will this image be sent as Enhanced CT?
	 * @param cstudy the study <code>cdimage</code> belongs to
	 * @param params Storage parameters
	 * @param nCompressMode Compression mode for the image, a value above zero means lossless compression
	 * @param imagingProxy Proxy to Imaging Module
	 * @param autoStorageRetry Automatic Retry count
	 * @throws Exception on error
	 */

	public static void storeImage(
			int userID,
			CPatient cpatient,
			CDicomAe cdicomAe,
			String callingAeTitle,
			CDecodedImage cdimage,
			boolean enhancedCT,
			CStudy cstudy,
			StorageParameters params,
			int nCompressMode,
			IImagingProxy imagingProxy,
			int autoStorageRetry
			) throws IOException, Exception {

		File tmpFile = null;

		/* -- Create DICOM activity */

		int transferStatus = (cdimage.getCImage().getStringAttrib(CImage.AT_DICOM_STORAGE) == null ? 1 : 7);

		// The transfer status above is 7 when attribute 102 already exists, else 1. This method
		// writes attribute 102 after each successful store, so a repeat send starts with 7.
		CDicomActivity activity = DcmImage.createDicomActivity(
				"C-STORE",
				callingAeTitle,
				cdicomAe,
				"127.0.0.1",
				0,
				transferStatus,
				cdimage.getCImage(),
				cpatient,
				1);
		
		activity.setAutoStorageRetryCount(autoStorageRetry);
		
		// Later updates must use the activity returned by the insert, so the local is replaced.
		activity = DcmImage.insertDicomActivity(activity,imagingProxy);

		RxDBLogWriter.writeLogMsg(imagingProxy, "DcmImage.storeImage(): Created a new DICOM Activity.", 1, activity, cdimage.getCImage().getStringAttrib(CImage.AT_STUDY_INSTANCE_UID));

		if (cstudy == null)
			RxDBLogWriter.writeLogMsg(imagingProxy, "cstudy is null.", 3, activity, cdimage.getCImage().getStringAttrib(CImage.AT_STUDY_INSTANCE_UID));

		// Remove the flag for enhanced CT if the receiver AE does not accept it
		int value = cdicomAe.getIntAttrib(1);
		if (value != 1)
			enhancedCT = false;

		// Rotation, processing and annotations are sent only when their AE attribute is exactly 1.
		// Zero or any other value turns them off, and the LUT follows the same rule.
		boolean sendRotatedImage = true;
		value = cdicomAe.getIntAttrib(25);
		if (value != 1)
			sendRotatedImage = false;

		boolean sendProcessedImage = true;
		value = cdicomAe.getIntAttrib(2);
		if (value != 1)
			sendProcessedImage = false;

		boolean sendAnnotations = true;
		value = cdicomAe.getIntAttrib(3);
		if (value != 1)
			sendAnnotations = false;

		boolean sendLUT = false;
		value = cdicomAe.getIntAttrib(10);
		if (value == 1)
			sendLUT = true;

		String[] forcedSOPClasses = PMDcmTools.getForcedSOPClassesForAE(cdicomAe);

		String[] forcedModalities = PMDcmTools.getForcedModalitiesForAE(cdicomAe);

		LinkedList<String> fileNames;

		try {


			// The temp file path is the output target for saveImage. It is deleted after sending
			// and in the failure handler below.
			tmpFile = File.createTempFile("PMDCM_", ".tmp", new File(FileTools.getTempDir()));

			fileNames = DcmImage.saveImage(
					callingAeTitle,
					cpatient,
					cdimage,
					sendProcessedImage,
					enhancedCT,
					cstudy,
					tmpFile.getAbsolutePath(),
					null,
					sendRotatedImage,
					sendAnnotations,
					false,
					1,
					false,
					sendLUT,
					forcedSOPClasses,
					forcedModalities,
					params,
					nCompressMode,
					imagingProxy);

		} catch (Throwable e) {

			RxDBLogWriter.writeLogMsg(imagingProxy,
					"Failed to save DICOM image to temp file. Image ID: " + cdimage.getImageID() + "\n" + e,
					4,
					activity,
					cdimage.getCImage().getStringAttrib(CImage.AT_STUDY_INSTANCE_UID));

			RxLogWriter.LOG.catching(e);

			DcmImage.updateActivityFinished(9, activity, imagingProxy);

			// Rethrowing here is required. It keeps fileNames definitely assigned for the code
			// below, and the activity has already been closed with status 9.
			throw new IOException(e.getMessage());
		}

		DicomAe ae = cdicomAe.getAe();

		// Any compression mode above zero selects the lossless transfer syntax.
		boolean useLosslessCompression = (nCompressMode > 0);

		// Association reuse means sending all the images in one association.
		boolean reuseAssociation = (cdicomAe.getIntAttrib(8) > 0);

		try {

			if(fileNames.size() == 1) {
				// With a single output file, the data is sent from tmpFile's own path, not from
				// the list entry. Only this branch passes the activity, so only here does its SOP
				// class get recorded.
				storeImage(tmpFile.getAbsolutePath(), cdicomAe, callingAeTitle, useLosslessCompression, activity);
				tmpFile.delete();
			}
			else if(reuseAssociation) {

				SetOfDicomFiles sodf = new SetOfDicomFiles();

				for(String fileName : fileNames) {
					sodf.add(fileName);
				}

				// All files go through one association. The other branch opens a new association
				// per file.
				storeSetOfImages(sodf, cdicomAe, callingAeTitle, useLosslessCompression);

				// Output files are removed only after the whole set has been sent.
				FileTools.deleteCollectionOfFilesAsync(fileNames,10);
				tmpFile.delete();
			}
			else{

				for(String fileName : fileNames) {
					// Passing null means these per-file sends do not record a SOP class on the
					// activity.
					storeImage(fileName, cdicomAe, callingAeTitle, useLosslessCompression, null);
				}

				FileTools.deleteCollectionOfFilesAsync(fileNames,10);
				tmpFile.delete();
			}

			/* -- An image was succesfully stored to a server */

			ImageAttrib attrib = new ImageAttrib();
			// The success is recorded as attribute 102 with the receiver AE title, int value 2,
			// the user and the time. It replaces any earlier value.
			attrib.setImageID(cdimage.getImageID());
			attrib.setAttribType(102);
			attrib.setStringValue(ae.getAeTitle());
			attrib.setIntValue(2);
			attrib.setUpdatedBy(userID);
			RxDateTime dateTime = RxTimeTools.getRxDateTime();
			attrib.setUpdatedDate(dateTime.m_Date);
			attrib.setUpdatedTime(dateTime.m_Time);

			CImage cimage = cdimage.getCImage();
			cimage.replaceAttribute(attrib);

			// Send Radiation Dose Structured Report
			boolean sendRDSR = (RxSettings.getGN(RxSettings.KEY_GN_DICOM_SEND_RDSR, 0) > 0);

			// RDSR is sent only when global setting 1205 is positive and the image type is 1, 2, 3
			// or 5.
			if(sendRDSR && (cimage.getImageType() == 5 || cimage.getImageType() == 1 || cimage.getImageType() == 2 || cimage.getImageType() == 3)) {

				// RDSR failures are only logged. They never fail the store or change the
				// activity's final status 8.
				try {

					RxDBLogWriter.writeLogMsg(imagingProxy, "Sending RDSR", 2, null, cdimage.getCImage().getStringAttrib(CImage.AT_STUDY_INSTANCE_UID));

					LinkedList<CImage> cimages = new LinkedList<>();
					cimages.add(cimage);

					boolean success = PMStructuredDoseReport.createRDSR_Message(
							cdicomAe,
							callingAeTitle,
							cstudy,
							cimages,
							cpatient,
							0,
							imagingProxy);

					if( success)
						RxLogWriter.LOG.info("Sending RDSR was successful");
					else
						RxLogWriter.LOG.error("Sending RDSR failed");
				}
				catch(Throwable t)
				{
					String msg = "DicomSender.processStorageQueueEntry() - Exception occured while sending RDSR";
					RxLogWriter.LOG.error(msg + " : " + t);
				}
			}
		}
		catch(Throwable e) {
			// Reached when sending or updating the attribute fails. The temp file and any written
			// files are removed, and the activity is closed with status 9 before the error is
			// rethrown wrapped in Exception.
			tmpFile.delete();

			if(fileNames != null && fileNames.size() > 0) {
				FileTools.deleteCollectionOfFilesAsync(fileNames,10);
			}

			RxDBLogWriter.writeLogMsg(imagingProxy,
					"DICOM Storage failed. AE: " + ae.getAeTitle() + " Image ID: " + cdimage.getImageID() + "\n" + e,
					4,
					activity,
					cdimage.getCImage().getStringAttrib(CImage.AT_STUDY_INSTANCE_UID));

			RxLogWriter.LOG.catching(e);

			DcmImage.updateActivityFinished(9, activity, imagingProxy);
			throw new Exception(e);
		}

		// Status 8 is set only after the store and the optional RDSR attempt have completed.
		DcmImage.updateActivityFinished(8, activity, imagingProxy);	
	}


	/**
	 * Sends one image to dicom in its own association.
	 *
	 * @param fileName is the name of the file containing an encoded DICOM dataset with file-meta-information
	 * @param calledAe the receiver AE
	 * @param callingAeTitle the localhost AE title
	 * @param useLosslessCompression Should we send losslessly compressed image or not?
	 * @param activity the DicomActivity, can be null
	 * @throws Throwable on error
	 */
	public static void storeImage(
			String fileName,
			CDicomAe calledAe,
			String callingAeTitle,
			boolean useLosslessCompression,
			CDicomActivity activity
			) throws Throwable {

		DicomInputStream din = null;
		String sopClassUID = null;

		try {
			InputStream in = new BufferedInputStream(new FileInputStream(fileName));
			din = new DicomInputStream(in);

			String affectedSOPInstance = null;
			String inputTransferSyntax = null;

			boolean hasMeta = din.haveMetaHeader();

			if (hasMeta) {
				AttributeList metaList = new AttributeList();
				metaList.readOnlyMetaInformationHeader(din);
				sopClassUID = Attribute.getSingleStringValueOrNull(metaList, TagFromName.MediaStorageSOPClassUID);
				affectedSOPInstance = Attribute.getSingleStringValueOrNull(metaList, TagFromName.MediaStorageSOPInstanceUID);
				inputTransferSyntax = Attribute.getSingleStringValueOrNull(metaList, TagFromName.TransferSyntaxUID);				
			}

			// Files without a meta header leave all three values null, so they are rejected here
			// before any association is opened.
			if (sopClassUID == null || affectedSOPInstance == null || inputTransferSyntax == null)
				throw new DicomException("Needed metadata is missing");

			Association association = PMAssociationFactory.createNewAssociationInitiator(
					calledAe,
					callingAeTitle,
					getPresentationContexts(
							calledAe,
							useLosslessCompression,
							sopClassUID,
							inputTransferSyntax),
					null, Optional
							.empty(), Optional.empty());

			// The SCU object is not kept, so the whole send must take place within its
			// constructor.
			new PMStorageSOPClassSCU(
					association,
					din,
					inputTransferSyntax,
					sopClassUID,
					affectedSOPInstance);			

		}
		catch(NullPointerException | IOException | DicomException | DicomNetworkException | RomexisKeyStoreException e) {

			throw e;

		} finally {

			// Closes the DICOM stream whether or not the send succeeded.
			if (din != null)
				din.close();

			// Update DicomActivity object with the SOP class of the sent image
			if(activity != null) {
				// The SOP class is recorded even when the send fails, as long as the meta header
				// was read.
				if(sopClassUID != null) {
					activity.setSOPClassUID(DicomTools.getSOPClassNameByUID(sopClassUID)); 
				}
			}
		}
	}

	/**
	 * Stores a set of images in one association
	 * @param sodf dicom files
	 * @param calledAe target AE
	 * @param callingAeTitle our AE title
	 * @param useLosslessCompression compress images or not?
	 * @throws Throwable on error
	 */
	public static void storeSetOfImages(SetOfDicomFiles sodf, CDicomAe calledAe, String callingAeTitle, boolean useLosslessCompression) throws Throwable{
		storeSetOfImages(sodf, calledAe, callingAeTitle, useLosslessCompression, Optional.empty());
	}

	/**
	 * Stores a set of images in one association
	 * @param sodf dicom files
	 * @param calledAe target AE
	 * @param callingAeTitle our AE title
	 * @param useLosslessCompression compress images or not?
	 * @param statusHandler status handler, a default one printing to stderr is used if empty
	 * @throws Throwable on error
	 */
	public static void storeSetOfImages(SetOfDicomFiles sodf, CDicomAe calledAe, String callingAeTitle, boolean useLosslessCompression, Optional<MultipleInstanceTransferStatusHandler> statusHandler) throws Throwable{

		Association association = PMAssociationFactory.createNewAssociationInitiator(
				calledAe,
				callingAeTitle,
				getPresentationContexts(
						sodf,
						calledAe,
						useLosslessCompression),null, Optional
								.empty(), Optional.empty());
		// Without a caller handler, progress for each instance is printed to stderr.
		new PMStorageSOPClassSCU(association, sodf, statusHandler.orElse(new StatusHandler())); 

	}

	/**
	 * Performs storage commitment for the image supplied in <code>cdimage</code>.
	 *
	 * @param dicomProxy the proxy to the DicomService
	 * @param activityProxy the proxy used for activity logging
	 * @param userID the ID of the user invoking this action
	 * @param cae DICOM AE to commit to
	 * @param callingAETitle our AE title
	 * @param patient the patient related to the image
	 * @param cdimage the image to commit
	 * @param autoStorage true if this call occurs during storing images to the DICOM server automatically
	 * @param enhancedCT is this image sent as Enhanced CT?
	 * @return storage commitment status
	 */
	public static int doStorageCommitment(
			IDicomProxy dicomProxy,
			IRomexisProxy activityProxy,
			int userID,
			CDicomAe cae,
			String callingAETitle,
			CPatient patient,
			CDecodedImage cdimage,
			boolean autoStorage,
			boolean enhancedCT
			) {

		String[] forcedSOPClasses = PMDcmTools.getForcedSOPClassesForAE(cae);

		boolean twoAssociationMode = cae.getIntAttrib(5) > 0 ? true : false;

		boolean viaServer = cae.getIntAttrib(9) > 0 ? true : false;
		// The N-EVENT port comes from attribute 6 when committing via the server, else from
		// attribute 1007.
		int neventPort = viaServer ? cae.getIntAttrib(6) : cae.getIntAttrib(1007);
		int commitmentTimeout = cae.getIntAttrib(7);

		CImage cimage = cdimage.getCImage();

		/* -- Create DICOM activity */

		CDicomActivity nActionActivity = DcmImage.createDicomActivity("N-ACTION (Stor. Comm.)", callingAETitle, cae, "127.0.0.1", 0, 1, cimage, patient, 1);

		nActionActivity = DcmImage.insertDicomActivity(nActionActivity, activityProxy);

		RxDBLogWriter.writeLogMsg(activityProxy, "Sending Storage Commitment (N-ACTION) to " + cae.getAe().getAeTitle() + ".", 2, nActionActivity, cimage.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID));

		// The proxy is used only when committing via the server or during automatic storage.
		// Otherwise this process opens its own association below.
		if (!viaServer && !autoStorage)
			dicomProxy = null;

		// 2 is also the result whenever the request or the status query fails.
		int retValue = 2;
		PMStorageCommitmentSOPClassSCU storageCmtSCU = null;

		// The value stays -1 when there is no raw image, and is then passed as the frame count
		// when choosing the SOP class.
		int numFrames = -1;
		int debugLevel = 9;
		String referencedSOPClassUID = null;
		String[] referencedSOPInstanceUID = null;
		String transactionUID = null;

		if(cdimage.getRawImage() != null)
			numFrames = cdimage.getRawImage().getNumFrames();

		try {

			boolean is3D = (cimage.getImageType() == 5 && cimage.getImageSubType() == 1);

			// Enhanced CT Image Storage is used only for 3D volumes (type 5, subtype 1) sent as
			// enhanced CT. All other images take the class chosen by StorageMsgOut.
			referencedSOPClassUID = (enhancedCT && is3D ? "1.2.840.10008.5.1.4.1.1.2.1" : StorageMsgOut.setSopClassUID(cimage, numFrames, forcedSOPClasses, null));

			nActionActivity.setSOPClassUID(DicomTools.getSOPClassNameByUID(referencedSOPClassUID));

			referencedSOPInstanceUID = DicomTools.getImageSOPInstanceUIDs(cimage, enhancedCT);

			if (dicomProxy != null) {

				transactionUID = dicomProxy.doStorageCommitment(
						cae,
						referencedSOPClassUID,
						referencedSOPInstanceUID,
						twoAssociationMode,
						neventPort,
						debugLevel);

				// Status 8 here means only that the N-ACTION was sent. The commitment outcome goes
				// into attribute 103 below, not into the activity.
				DcmImage.updateActivityFinished(8, nActionActivity, activityProxy);
			}
			else {

				Association association = PMAssociationFactory.createNewAssociationInitiator(cae, callingAETitle,
						getPresentationContextsForStorageCommitment(cae),null, Optional
								.empty(), Optional.empty());
				storageCmtSCU = new PMStorageCommitmentSOPClassSCU(
						association,
						callingAETitle, 
						referencedSOPClassUID, 
						referencedSOPInstanceUID, 
						twoAssociationMode, 
						neventPort, 
						debugLevel, Optional
								.empty(), activityProxy);

				DcmImage.updateActivityFinished(8, nActionActivity, activityProxy);
			}

		} catch(Exception ex) {

			RxDBLogWriter.writeLogMsg(activityProxy,
					"DcmImage: Failed to send Storage Commitment: " + ex.getMessage(),
					4,
					nActionActivity,
					cimage.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID));

			// Restores 2 in case a partial step had changed it.
			retValue = 2;

			DcmImage.updateActivityFinished(9, nActionActivity, activityProxy);
		}

		if (dicomProxy != null) {

			try {
				// A failed status query is logged and leaves the result unchanged.
				retValue = dicomProxy.getCommitmentStatus(transactionUID, commitmentTimeout);
			} catch(Exception e) {
				RxDBLogWriter.writeLogMsg(activityProxy,
						"DcmImage: Failed to get Storage Commitment status: " + e.getMessage(),
						4,
						nActionActivity,
						cimage.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID));
			}
		} else {
			if(storageCmtSCU != null) {
				// storageCmtSCU stays null if opening the association failed, which leaves the
				// result at 2.
				retValue = storageCmtSCU.getCommitmentStatus(commitmentTimeout);
			}

		}

		// Attribute 103 is written on every path, including failure. It is then fetched again to
		// add the AE title, user and time.
		cimage.replaceAttribute(CImage.AT_DICOM_STORAGE_CMT, retValue);

		ImageAttrib attrib = cimage.getAttrib(CImage.AT_DICOM_STORAGE_CMT);
		attrib.setStringValue(cae.getAe().getAeTitle());
		attrib.setUpdatedBy(userID);
		RxDateTime dateTime = RxTimeTools.getRxDateTime();
		attrib.setUpdatedDate(dateTime.m_Date);
		attrib.setUpdatedTime(dateTime.m_Time);
		cimage.replaceAttribute(attrib);

		return retValue;
	}


	/**
	 * Gets a list of presentation contexts that have the Storage Commitment Push Model SOP class as abstract syntax.
	 * Also inserts all the available transfer syntaxes from <code>cae</code> to each presentation context in the list.
	 *
	 * @param cae the called AE
	 * @return list of presentation contexts
	 * @throws DicomNetworkException on error
	 */
	public static LinkedList<PresentationContext> getPresentationContextsForStorageCommitment(CDicomAe cae) throws DicomNetworkException {

		Set<String> setOfSOPClassUIDs = new HashSet<>();
		setOfSOPClassUIDs.add("1.2.840.10008.1.20.1");
		return PresentationContextListFactory.createNewPresentationContextList(setOfSOPClassUIDs, 0, false, true, false, cae.getTransferSyntaxes(true));		
	}


	/**
	 * Generate the appropriate list of <code>PresentationContext</code>s that are appropriate for the files to be sent.
	 *
	 * @param	fileSet		the set of DICOM files
	 * @param	cDicomAe	the called AE
	 * @param	useLosslessCompression	offer only the lossless compressed transfer syntax
	 * @return				a <code>LinkedList</code> of <code>PresentationContext</code>s
	 * @exception	DicomNetworkException	any DICOM network exception
	 */
	private static LinkedList<PresentationContext> getPresentationContexts(
			SetOfDicomFiles fileSet,
			CDicomAe cDicomAe, 
			boolean useLosslessCompression) 
					throws NullPointerException, DicomNetworkException {

		// Lossless mode offers a single transfer syntax from the shared table. Otherwise every
		// transfer syntax configured for the AE is offered.
		String transferSyntaxes[] = { sellemex.tools.DicomTools.TRANSFER_SYNTAXES[5] };

		if(!useLosslessCompression)
			transferSyntaxes = cDicomAe.getTransferSyntaxes(true);

		return PresentationContextListFactory.createNewPresentationContextList(fileSet, 0, transferSyntaxes);

	}

	/**
	 * Builds contexts for exactly this file's SOP class and input transfer syntax. It offers
	 * either the one lossless syntax or all syntaxes of the AE.
	 */
	private static LinkedList<PresentationContext> getPresentationContexts(CDicomAe cDicomAe, boolean useLosslessCompression, String sopClassUID, String inputTransferSyntax) throws NullPointerException, DicomNetworkException {

		String transferSyntaxes[] = { sellemex.tools.DicomTools.TRANSFER_SYNTAXES[5] };

		if(!useLosslessCompression)
			transferSyntaxes = cDicomAe.getTransferSyntaxes(true);

		return PresentationContextListFactory.createNewPresentationContextList(sopClassUID, inputTransferSyntax, transferSyntaxes, 0);
	}

	/**
	 * Default progress handler for set transfers. It writes one line to stderr per status update.
	 */
	private static class StatusHandler extends MultipleInstanceTransferStatusHandler {
		@Override
		public void updateStatus(int nRemaining,int nCompleted,int nFailed,int nWarning,String sopInstanceUID) {
			System.err.print("DcmImage:updateStatus - Remaining: " +String.valueOf(nRemaining) + " ");
			System.err.print("Completed: " + String.valueOf(nCompleted) + " ");
			System.err.print("Failed: " + String.valueOf(nFailed) + " ");
			System.err.print("Warning: " + String.valueOf(nWarning) + " ");
			System.err.println("SOPInstanceUID: " + String.valueOf(sopInstanceUID) + " ");
		}
	}
}
