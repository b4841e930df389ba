package valroro.pmnetwork;

import com.pixelmed.dicom.VersionAndConstants;
import com.pixelmed.network.AssociationFactory;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.PresentationContext;
import com.pixelmed.network.SCUSCPRoleSelection;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import ralradex.tools.RxLogWriter;
import ralradex.types.RomexisKeyStoreException;

import valroro.tools.KeyStoreGenerator;
import valroro.types.DicomScuTlsStrategy;

import sellemex.types.CDicomAe;

/**
 * The Class PMAssociationFactory.
 */
public class PMAssociationFactory extends AssociationFactory {

	/**
	 * Creates a new AssociationAcceptor.
	 * 
	 * @param socket the socket
	 * @param ourAETitle the our ae title
	 * @param acceptedCallingAets the accepted calling aets
	 * @param acceptedCallingIps the accepted calling ips
	 * @param ourMaximumLengthReceivedFromUs the our maximum length received from us
	 * @param socketReceiveBufferSize the socket receive buffer size
	 * @param socketSendBufferSize the socket send buffer size
	 * @return an AssociationAcceptor
	 * @throws DicomNetworkException If the calling AET or IP address is not accepted
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static AssociationAcceptor createNewAssociation(Socket socket, String ourAETitle, List<String> acceptedCallingAets, List<String> acceptedCallingIps, int ourMaximumLengthReceivedFromUs, int socketReceiveBufferSize, int socketSendBufferSize) throws DicomNetworkException, IOException {
		// The acceptor for general incoming associations. Its selection policy is built with
		// false, while the storage-commitment acceptor below uses true. The implementation class
		// UID is the same literal in all three factory methods, so keep them in step.
		return new PMAssociationAcceptor(socket, ourAETitle, acceptedCallingAets, acceptedCallingIps, "2.16.840.1.113669.632.10.99.2", VersionAndConstants.implementationVersionName, ourMaximumLengthReceivedFromUs, socketReceiveBufferSize, socketSendBufferSize,
				new PMPresentationContextSelectionPolicy(false));
	}

	/**
	 * Creates an AssociationAcceptor for use by a StorageCommitmentSCU.
	 *
	 * @param socket the socket
	 * @param ourAETitle the our ae title
	 * @param acceptedCallingAets the accepted calling aets
	 * @param acceptedCallingIps the accepted calling ips
	 * @param ourMaximumLengthReceivedFromUs the our maximum length received from us
	 * @param socketReceiveBufferSize the socket receive buffer size
	 * @param socketSendBufferSize the socket send buffer size
	 * @return an AssociationAcceptor
	 * @throws DicomNetworkException If the calling AET or IP address is not accepted
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static AssociationAcceptor createNewStorageCommitmentSCUAssociationAcceptor(Socket socket, String ourAETitle, List<String> acceptedCallingAets, List<String> acceptedCallingIps, int ourMaximumLengthReceivedFromUs, int socketReceiveBufferSize, int socketSendBufferSize)
			throws DicomNetworkException, IOException {
		// Identical to createNewAssociation except the selection policy is constructed with true.
		return new PMAssociationAcceptor(socket, ourAETitle, acceptedCallingAets, acceptedCallingIps, "2.16.840.1.113669.632.10.99.2", VersionAndConstants.implementationVersionName, ourMaximumLengthReceivedFromUs, socketReceiveBufferSize, socketSendBufferSize,
				new PMPresentationContextSelectionPolicy(true));
	}

	/**
	 * Creates the new PixelMed PMAssociationInitiator.
	 * @param host hostname
	 * @param port portnumber
	 * @param calledAETitle remote AET title
	 * @param callingAETitle local AET title
	 * @param presentationContexts presentation context
	 * @param scuSCPRoleSelections SCU/SCP role selections
	 * @param tlsStrategy TLS settings, a plain socket is used if null
	 * @param socketReceiveBufferSize Tcp socket receive buffer size, optional value used from AssociationFactory-Methods if not defined
	 * @param socketSendBufferSize Tcp socket send buffer size, optional value used from AssociationFactory-Methods if not defined
	 * @return the association initiator
	 * @throws RomexisKeyStoreException the rx key store exception
	 * @throws UnknownHostException the unknown host exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws DicomNetworkException the dicom network exception
	 */
	public static PMAssociationInitiator createNewAssociationInitiator(String host, int port, String calledAETitle, String callingAETitle, LinkedList<PresentationContext> presentationContexts, LinkedList<SCUSCPRoleSelection> scuSCPRoleSelections,
			DicomScuTlsStrategy tlsStrategy, Optional<Integer> socketReceiveBufferSize, Optional<Integer> socketSendBufferSize) throws RomexisKeyStoreException, UnknownHostException, IOException, DicomNetworkException {
		// Both branches connect at once, so UnknownHostException and IOException from an
		// unreachable host surface here.
		Socket socket;
		if (tlsStrategy == null) {
			socket = new Socket(host, port);
			RxLogWriter.LOG.debug("PMAssociationInitiator using normal Socket");
		} else {
			SSLContext sslContext = KeyStoreGenerator.generateSSLContext(tlsStrategy);
			// No handshake is started here. For an SSLSocket it begins on the first read or write,
			// so certificate errors appear during association negotiation.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
			socket = sslSocket;
			RxLogWriter.LOG.debug("PMAssociationInitiator using secure SSLSocket");
		}

		// The maximum PDU length always uses the factory default. The buffer sizes fall back to
		// the defaults only when the Optionals are empty, and the Optionals themselves must not be
		// null.
		return new PMAssociationInitiator(socket, 
				                          calledAETitle, 
				                          callingAETitle, 
				                          "2.16.840.1.113669.632.10.99.2", 
				                          VersionAndConstants.implementationVersionName, 
				                          getDefaultMaximumLengthReceived(), 
				                          socketReceiveBufferSize.orElse(getDefaultReceiveBufferSize()), 
				                          socketSendBufferSize.orElse(getDefaultSendBufferSize()), 
				                          presentationContexts, scuSCPRoleSelections, 
				                          null, 
				                          null);
	}

	/**
	 * Creates a new {@link PMAssociationInitiator} object.
	 * @param cDicomAe the c dicom ae
	 * @param callingAETitle the calling ae title
	 * @param presentationContexts the presentation contexts
	 * @param scuScpRoleSelections the scu scp role selections
	 * @param socketReceiveBufferSize the socket receive buffer size
	 * @param socketSendBufferSize the socket send buffer size
	 * @return an Association initiator
	 * @throws RomexisKeyStoreException the rx key store exception
	 * @throws NullPointerException the null pointer exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws DicomNetworkException the dicom network exception
	 */
	public static PMAssociationInitiator createNewAssociationInitiator(CDicomAe cDicomAe, String callingAETitle, LinkedList<PresentationContext> presentationContexts, LinkedList<SCUSCPRoleSelection> scuScpRoleSelections, Optional<Integer> socketReceiveBufferSize, Optional<Integer> socketSendBufferSize)
			throws NullPointerException, DicomNetworkException, RomexisKeyStoreException, IOException {
		// A null strategy selects the plain-socket branch of the overload below.
		DicomScuTlsStrategy tlsStrategy = createTlsStrategy(cDicomAe);
		// Host, port and called AE title all come from cDicomAe.getAe(). A null cDicomAe or AE
		// causes the declared NullPointerException.
		return createNewAssociationInitiator(cDicomAe.getAe().getHostName(), cDicomAe.getAe().getPortNumber(), cDicomAe.getAe().getAeTitle(), callingAETitle, presentationContexts, scuScpRoleSelections, tlsStrategy, socketReceiveBufferSize, socketSendBufferSize);
	}

	/**
	 * Creates the tls strategy.
	 *
	 * @param cDicomAe the c dicom ae
	 * @return the dicom scu tls strategy
	 */
	private static DicomScuTlsStrategy createTlsStrategy(CDicomAe cDicomAe) {
		// TLS disabled yields null, which means a plain, unencrypted socket.
		if (!cDicomAe.isTLSEnabled()) {
			return null;
		}
		DicomScuTlsStrategy tlsStrategy = new DicomScuTlsStrategy();
		// For anonymous TLS no client certificate is set.
		if (!cDicomAe.isAnonymousTLS()) {
			tlsStrategy.setClientCertificate(cDicomAe.getKeyStoreEntry());
		}
		tlsStrategy.setPeerCertificateIgnored(cDicomAe.isPeerCertificateIgnored());
		// Trust store certificates are supplied only when the peer certificate is checked. When it
		// is ignored, none are set.
		if (!cDicomAe.isPeerCertificateIgnored()) {
			tlsStrategy.setTrustStoreCertificates(cDicomAe.getTrustStoreCertificates());
		}
		return tlsStrategy;
	}

}
