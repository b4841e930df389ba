package valroro.pmdicom;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.SetOfDicomFiles;
import com.pixelmed.network.AReleaseException;
import com.pixelmed.network.Association;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.MultipleInstanceTransferStatusHandler;
import com.pixelmed.network.StorageSOPClassSCU;

import java.io.IOException;

/**
 * Each constructor performs the whole transfer and then releases the association, so the work is
 * finished when construction returns and the association is no longer usable.
 */
public class PMStorageSOPClassSCU extends StorageSOPClassSCU {

	/**
	 * Simply send a list of already constructed attribute lists.
	 * 
	 * @param	association						an open Association
	 * @param	lists							the list of lists of attributes to send
	 * @param	multipleInstanceStatusHandler	receives sequential status calls from the callback
	 * @param	moveOriginatorApplicationEntityTitle			null if not a (forwarded) C-MOVE request
	 * @param	moveOriginatorMessageID			-1 if not a (forwarded) C-MOVE request
	 */
	public PMStorageSOPClassSCU(Association association,AttributeList[] lists,MultipleInstanceTransferStatusHandler multipleInstanceStatusHandler,String moveOriginatorApplicationEntityTitle,int moveOriginatorMessageID)
			throws DicomNetworkException, DicomException, IOException {
		try {
			// The association is released only after every instance has been sent. An
			// AReleaseException from either call is absorbed and not passed to the caller.
			sendMultipleSOPInstances(association,lists,multipleInstanceStatusHandler,moveOriginatorApplicationEntityTitle,moveOriginatorMessageID);
			association.release();
		}
		catch (AReleaseException e) {
		} catch (Exception e) {
			// Any other failure is printed to stderr and rethrown unchanged. On this path
			// release() is never reached.
			e.printStackTrace(System.err);
			throw e;
		}
	}

	/**
	 * Simply send a list of already constructed dicom files.
	 * 
	 * @param	association						an open Association
	 * @param	dicomFileSet					a set of dicom files
	 * @param	multipleInstanceStatusHandler	receives sequential status calls from the callback
	 */
	public PMStorageSOPClassSCU(Association association,SetOfDicomFiles dicomFileSet,MultipleInstanceTransferStatusHandler multipleInstanceStatusHandler) throws DicomNetworkException, IOException, DicomException {
		try {
			// null and -1 mark the send as not part of a forwarded C-MOVE, as in the other
			// constructor.
			sendMultipleSOPInstances(association,dicomFileSet,multipleInstanceStatusHandler,null,-1);
			association.release();
		}
		catch (AReleaseException e) {
		}
	}

	/**
	 * <p>
	 * Must have already established association with SCP prior to sending
	 * the one instance.
	 * </p>
	 */
	public PMStorageSOPClassSCU(Association association,DicomInputStream din,String inputTransferSyntax,String affectedSOPClass,String affectedSOPInstance)
			throws DicomNetworkException, DicomException, IOException {
		// Both UIDs are checked before the association is used, so a missing UID fails without
		// sending anything.
		if (affectedSOPClass == null) {
			throw new DicomNetworkException("Can't C-STORE SOP Instance - can't determine Affected SOP Class UID");
		}
		if (affectedSOPInstance == null) {
			throw new DicomNetworkException("Can't C-STORE SOP Instance - can't determine Affected SOP Instance UID");
		}

		// The presentation context is picked by SOP class. The transfer syntax negotiated for it
		// becomes the output syntax, which may differ from inputTransferSyntax.
		byte presentationContextID = association.getSuitablePresentationContextID(affectedSOPClass);
		String outputTransferSyntax = association.getTransferSyntaxForPresentationContextID(presentationContextID);

		try {
			sendOneSOPInstance(association,affectedSOPClass,affectedSOPInstance,inputTransferSyntax,din,presentationContextID,outputTransferSyntax);
			association.release();
		}
		catch (AReleaseException e) {
		}
	}
}
