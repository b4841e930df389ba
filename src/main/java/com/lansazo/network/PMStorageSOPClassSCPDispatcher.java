package com.lansazo.network;

import com.pixelmed.network.*;

import com.pixelmed.dicom.DicomException;
import com.pixelmed.query.QueryResponseGeneratorFactory;
import com.pixelmed.query.RetrieveResponseGeneratorFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import valroro.tools.KeyStoreGenerator;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomActivity;

/**
 * Listens on one port and hands each accepted connection to its own PMStorageSOPClassSCP thread
 * until the server socket is closed.
 */
public class PMStorageSOPClassSCPDispatcher implements Runnable {

	ServerSocket m_ServerSocket;
	
	private int port;
	private String calledAETitle;
	private int ourMaximumLengthReceived;
	private int socketReceiveBufferSize;
	private int socketSendBufferSize;
	private File savedImagesFolder;
	private ReceivedObjectHandler receivedObjectHandler;
	private QueryResponseGeneratorFactory queryResponseGeneratorFactory;
	private RetrieveResponseGeneratorFactory retrieveResponseGeneratorFactory;
	private NetworkApplicationInformation networkApplicationInformation;
	private boolean secureTransport;
	private String m_AllowedTransformSyntaxesForAE[];
	private List<String> acceptedCallingAETs;
	private List<String> acceptedCallingIPs;
	private int debugLevel;
	
	/**
	 * Used when no handler is given. It only logs each received file.
	 */
	private class DefaultReceivedObjectHandler extends ReceivedObjectHandler {
		public void sendReceivedObjectIndication(String fileName, String transferSyntax, String callingAETitle, CDicomActivity activity) throws DicomNetworkException, DicomException, IOException {
			RxLogWriter.LOG.error("StorageSOPClassSCPDispatcher.DefaultReceivedObjectHandler.sendReceivedObjectIndication() fileName: " + fileName + " from " + callingAETitle + " in " + transferSyntax);
		}
	}

	private IImagingProxy imagingProxy = null;
	private SSLContext m_SSLContext;
	private IBaseProxy baseProxy = null;

	/**
	 * <p>Construct a dispatcher.</p>
	 *
	 * @param		port						the port to listen on
	 * @param		calledAETitle				the AE Title we answer to
	 * @param		acceptedCallingAETs			the AE Titles of the calling AEs we accept
	 * @param		acceptedCallingIPs			the IP addresses of the calling AEs we accept
	 * @param		savedImagesFolder			the folder in which to store received images
	 * @param		receivedObjectHandler		the receivedObjectHandler for backend storage (a default one is used if null)
	 * @param		queryResponseGeneratorFactory	the factory for query responders
	 * @param		retrieveResponseGeneratorFactory	the factory for retrieve responders
	 * @param		networkApplicationInformation	the global application configuration (may include application entity map override) (may be null)
	 * @param		secureTransport							whether or not DICOM over TLS should be used
	 * @param		allowedTSforAE							the array of TS
	 * @param		debugLevel					the debug level
	 * @param		imagingProxy				the imaging proxy
	 * @param		baseProxy					the base proxy
	 * @throws		IOException
	 */
	public PMStorageSOPClassSCPDispatcher(int port, String calledAETitle,
			List<String> acceptedCallingAETs, List<String> acceptedCallingIPs,
			File savedImagesFolder,
			ReceivedObjectHandler receivedObjectHandler,
			QueryResponseGeneratorFactory queryResponseGeneratorFactory,
			RetrieveResponseGeneratorFactory retrieveResponseGeneratorFactory,
			NetworkApplicationInformation networkApplicationInformation,
			boolean secureTransport,
			String[] allowedTSforAE, int debugLevel, IImagingProxy imagingProxy, IBaseProxy baseProxy)
			throws IOException {
		this.port = port;
		this.calledAETitle = calledAETitle;
		this.ourMaximumLengthReceived = AssociationFactory.getDefaultMaximumLengthReceived();
		this.socketReceiveBufferSize = AssociationFactory.getDefaultReceiveBufferSize();
		this.socketSendBufferSize = AssociationFactory.getDefaultSendBufferSize();
		this.savedImagesFolder = savedImagesFolder;
		this.receivedObjectHandler = (receivedObjectHandler == null ? new DefaultReceivedObjectHandler() : receivedObjectHandler);
		this.queryResponseGeneratorFactory = queryResponseGeneratorFactory;
		this.retrieveResponseGeneratorFactory = retrieveResponseGeneratorFactory;
		this.networkApplicationInformation = networkApplicationInformation;
		this.debugLevel = debugLevel;
		this.m_AllowedTransformSyntaxesForAE = allowedTSforAE;
		this.acceptedCallingAETs = acceptedCallingAETs;
		this.acceptedCallingIPs = acceptedCallingIPs;
		this.secureTransport = secureTransport;
		this.imagingProxy = imagingProxy;
		this.baseProxy = baseProxy;
	}

	public void run() {
		try {
            if (debugLevel > 1)
            {
                RxLogWriter.LOG.error("StorageSOPClassSCPDispatcher.run(): Trying to bind to port " + port);
            }

            // The SSL context is built once and reused on later runs. A context passed to
            // setSSLContext beforehand takes its place.
            if (secureTransport)
            {
                if (m_SSLContext == null) {
                    // initialise ssl context for server using java keystore
                    List<X509Certificate> tscerts = KeyStoreGenerator.getTrustStoreCertificates(imagingProxy);
                    KeyStore keystore = KeyStoreGenerator.getKeyStore(baseProxy, RxSettings.getGS(RxSettings.KEY_GS_DICOM_KEYSTORE_ALIAS, ""));
                    if (keystore == null)
                    {
                        RxLogWriter.LOG.info("Using default Romexis keystore");
                        keystore = KeyStoreGenerator.loadRomexisKeyStore();
                    }
                    KeyStore truststore = KeyStoreGenerator.generateTrustStore(tscerts);
                    m_SSLContext = KeyStoreGenerator.generateSSLContext(keystore, truststore);
                }
                // If no context was built, the JVM's default SSL server socket factory is used.
                SSLServerSocketFactory sslserversocketfactory = (m_SSLContext != null ? m_SSLContext.getServerSocketFactory()
                        : (SSLServerSocketFactory)SSLServerSocketFactory.getDefault());

                SSLServerSocket sslserversocket =
                    (SSLServerSocket)sslserversocketfactory.createServerSocket(port);

                // require the client to authenticate if configured
                int clientauthmode = RxSettings.getGN(RxSettings.KEY_GN_DICOM_ENABLE_TWO_WAY_SSL, 0);
                // Any positive setting makes client certificates mandatory, and 0 leaves them off.
                if (clientauthmode > 0) {
                    sslserversocket.setNeedClientAuth(true);
                }

                String[] suitesarr = DicomTlsProfile.getCipherSuitesToEnable(sslserversocket.getSupportedCipherSuites());
                // A null list keeps the socket's current cipher suites, and the same holds for
                // protocols below.
                if (suitesarr != null)
                {
                    sslserversocket.setEnabledCipherSuites(suitesarr);
                }

                String[] protocolsarr = DicomTlsProfile.getProtocolsToEnable(sslserversocket.getEnabledProtocols());
                if (protocolsarr != null)
                {
                    sslserversocket.setEnabledProtocols(protocolsarr);
                }

                m_ServerSocket = sslserversocket;
            }
            else
            {
                m_ServerSocket = new ServerSocket(port);
            }
		    Socket socket=null;
			// A SocketException from accept, as when stopServerSocket closes the socket, leaves
			// socket null and ends the loop through the break below.
			while (m_ServerSocket != null && !m_ServerSocket.isClosed()) {
				try  {
					socket = m_ServerSocket.accept();
				} catch (SocketException ex) {
					socket = null;
				}								
				// handle application entity map
				ApplicationEntityMap applicationEntityMap = null;
				// The map is rebuilt for every connection, so changes to the application
				// information apply to later associations.
				if (networkApplicationInformation != null) {
					applicationEntityMap = networkApplicationInformation.getApplicationEntityMap();
				}
				if (applicationEntityMap == null) {
					applicationEntityMap = new ApplicationEntityMap();
				}
				
				InetAddress ourAddress = m_ServerSocket.getInetAddress();
				// Our own AE title is added at the server's address and port only if the map lacks
				// it.
				if (ourAddress != null && applicationEntityMap.get(calledAETitle) == null) {
					applicationEntityMap.put(calledAETitle,new PresentationAddress(ourAddress.getHostAddress(),port),"STUDYROOT",null);
				}
				if (debugLevel > 1) RxLogWriter.LOG.error("StorageSOPClassSCPDispatcher:run(): applicationEntityMap = " + applicationEntityMap);

				// catch Exception, because we don't want the server thread to die if we encounter a client we can't cope with
				try {
					if (socket != null) {
						// The accepted socket already carries TLS when secureTransport is set, so
						// no key or trust store is passed on. Each association gets its own
						// thread, so the loop returns to accept at once.
						new Thread(
								new PMStorageSOPClassSCP(socket,
									calledAETitle,
									acceptedCallingAETs,
									acceptedCallingIPs,
									ourMaximumLengthReceived,
									socketReceiveBufferSize,
									socketSendBufferSize,
									savedImagesFolder,
									receivedObjectHandler,
									null /*keyStore*/,
									null /*trustStore*/,
									queryResponseGeneratorFactory,
									retrieveResponseGeneratorFactory,
									applicationEntityMap,
									null,
									m_AllowedTransformSyntaxesForAE,
									imagingProxy
							))
						.start();
					} else {
						break;
					}
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}
	}
	
	/**
	 * Closing the socket makes the blocked accept throw, which stops run. Close errors are
	 * ignored.
	 */
	public synchronized void stopServerSocket(){
		if (m_ServerSocket != null) {
			try {
				m_ServerSocket.close();
			} catch (IOException ex) {}
		} 
		
	}
	
	/**
	 * Takes effect only if called before run builds its own context, and only with secure
	 * transport.
	 */
	public void setSSLContext(SSLContext sslcontext) {
		this.m_SSLContext = sslcontext;
	}
}
