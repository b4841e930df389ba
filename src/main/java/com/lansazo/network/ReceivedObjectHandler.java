package com.lansazo.network;

import java.io.IOException;

import com.pixelmed.dicom.DicomException;
import com.pixelmed.network.DicomNetworkException;

import sellemex.types.CDicomActivity;

/**
 * Told about each object a storage SCP (PMStorageSOPClassSCP) has received and written to a file,
 * together with the DICOM activity the transfer is logged under.
 */
public abstract class ReceivedObjectHandler {

	/**
	 * @param fileName the file the object was written to
	 * @param transferSyntax the transfer syntax UID it was received in
	 * @param callingAETitle the AE title of the sender (for a C-MOVE sub-operation the move
	 *            originator's)
	 * @param activity the DICOM activity of the transfer; may be null
	 */
	public abstract void sendReceivedObjectIndication(String fileName, String transferSyntax, String callingAETitle,
			CDicomActivity activity) throws DicomNetworkException, DicomException, IOException;
}
