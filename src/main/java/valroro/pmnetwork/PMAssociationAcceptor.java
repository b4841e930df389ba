/*
 * Accepts an incoming DICOM association through the superclass, then rejects it with a
 * DicomNetworkException if the caller's AE title or IP address is missing from the given allow
 * lists. A null or empty list skips its check, and the AE title is checked before the address.
 */
package valroro.pmnetwork;

import com.pixelmed.network.DicomNetworkException;
import com.lansazo.network.PresentationContextSelectionPolicy;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

public class PMAssociationAcceptor extends AssociationAcceptor {

	protected PMAssociationAcceptor(Socket socket, String ourAETitle, List<String> acceptedCallingAets, List<String> acceptedCallingIps, String implementationClassUID, String implementationVersionName, int ourMaximumLengthReceivedFromUs, int socketReceiveBufferSize, int socketSendBufferSize, PresentationContextSelectionPolicy presentationContextSelectionPolicy) throws DicomNetworkException, IOException {
		// The allow lists are not passed to the superclass, so both checks run only after its
		// constructor returns.
		super(socket, ourAETitle, implementationClassUID, implementationVersionName, ourMaximumLengthReceivedFromUs, socketReceiveBufferSize, socketSendBufferSize, presentationContextSelectionPolicy);
		if (acceptedCallingAets != null && acceptedCallingAets.size() > 0) {
			// List.contains uses String.equals, so the match is exact and case-sensitive, with no
			// trimming.
			if (!acceptedCallingAets.contains(callingAETitle))
				throw new DicomNetworkException("Received a request from an unauthorized AET: " + callingAETitle);
		}
		
		// The caller's address is taken as text, without host name or port. The
		// result is compared as plain text against acceptedCallingIps.
		String callingIPAddress = socket.getInetAddress().
				  getHostAddress();
		
		if (acceptedCallingIps != null && acceptedCallingIps.size() > 0) {
			if (!acceptedCallingIps.contains(callingIPAddress))
				throw new DicomNetworkException("Received a request from an unauthorized IP Address: " + callingIPAddress);
		}
	}

}
