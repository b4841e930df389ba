/*
 * Builds the encoded bytes of a DICOM N-ACTION request command message and turns any build failure
 * into an empty Optional after logging it.
 */
package valroro.tools;

import com.pixelmed.dicom.DicomException;
import com.pixelmed.network.DicomNetworkException;

import java.io.IOException;
import java.util.Optional;

import ralradex.tools.RxLogWriter;

import valroro.pmdicom.PMNActionRequestCommandMessage;

public class DicomCommandMessageUtil {
	
	/**
	 * The signature declares three checked exceptions, but each is caught inside and logged at
	 * info level. Callers therefore see failure only as Optional.empty().
	 */
	public static Optional<byte[]> createNActionRequestCommandMessage(
			String requestedSopClassUid, String requestedSopInstanceUid, 
			int datasetType, short actionTypeId) throws DicomException, DicomNetworkException, IOException {
		
		byte[] nactionRequestCommandMessage = null;
		
		try {
			// The constructor takes class UID, dataset type, instance UID and action type in that
			// order, which differs from this method's parameter order.
			PMNActionRequestCommandMessage cm = new PMNActionRequestCommandMessage(requestedSopClassUid, 
					datasetType, requestedSopInstanceUid, actionTypeId);
			nactionRequestCommandMessage = cm.getBytes();
			
		} catch (DicomException | DicomNetworkException | IOException e) {
			RxLogWriter.LOG.info("DicomCommandMessageUtil:createNActionCommandMessage - " 
					+ e.getMessage(), true);
					
			return Optional.empty();
		}
		
		return Optional.ofNullable(nactionRequestCommandMessage);
	}
}
