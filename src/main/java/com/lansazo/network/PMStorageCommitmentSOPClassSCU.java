/*
 * Sends a DICOM Storage Commitment N-ACTION request over an existing association and collects the
 * commitment result. The constructor stores its arguments and runs init(), which builds the
 * command and an identifier. That identifier holds a new Transaction UID and one Referenced SOP
 * Sequence item per instance. init() sends both and blocks until the received-data handler reports
 * done. In two-association mode a background thread also accepts the peer's separate association
 * on the N-EVENT port. Callers then poll getCommitmentStatus, which reads static fields shared by
 * every instance.
 */
package com.lansazo.network;

import com.pixelmed.network.*;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.SequenceAttribute;
import com.lansazo.dicom.TagFromName;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Optional;

import ralradex.tools.RxLogWriter;

import valroro.pmdicom.IdentifierMessage;
import valroro.pmdicom.DicomModuleConstructUtil;
import valroro.pmdicom.PMIStorageCommitmentReporter;
import valroro.pmdicom.PMStorageCommitmentReceivedHandler;
import valroro.pmnetwork.PMAssociationFactory;
import valroro.tools.DicomCommandMessageUtil;

import sellemex.tools.DicomTools;

import zendania.iserver.IRomexisProxy;

public class PMStorageCommitmentSOPClassSCU implements PMIStorageCommitmentReporter {

	/**
	 * Data set type for the N-ACTION command; any value other than 0x0101 tells the peer that an
	 * identifier data set follows.
	 */
	private static short nDATA_SET_TYPE = 0x0000;
	/**
	 * Action type ID 1, the Request Storage Commitment action.
	 */
	private static short nREQUEST_STORAGE_COMMITMENT = 1;
	/**
	 * Listening socket shared across instances; g_NeventPort records the port it is bound to, so a
	 * later request on the same port can reuse it.
	 */
	public static ServerSocket g_ServerSocket = null;
	public static int g_NeventPort = -1;

	protected Association m_association;
	protected String m_CallingAETitle = "";
	protected String m_ReferencedSOPClass = "";
	protected String[] m_ReferencedSOPInstance = null;
	protected boolean m_TwoAssociationMode = false;
	protected int m_NEventPort = 146;
	protected int debugLevel = 9;
	protected PMIStorageCommitmentReporter m_Reporter = null;
	protected String m_TransactionUID = "";

	protected ServerSocket m_ServerSocket = null;
	/**
	 * Static, so every instance reads and writes the same result; init() resets it to 2 and clears
	 * m_StatusReady.
	 */
	protected static volatile int m_CommitmentStatus = 2;
	protected static volatile boolean m_StatusReady = false;
	protected IRomexisProxy m_LoggingProxy;

	/**
	 * The transaction UID is not checked, so any report sets the shared status and marks it ready.
	 */
	public synchronized void setCommitmentStatus(String transactionUID, int status) {
		m_CommitmentStatus = status;
		m_StatusReady = true;
	}

	/**
	 * Polls every 100 ms for up to commitmentTimeout*10 rounds, so 30 gives at most 300 sleeps,
	 * about 30 s. With no report it returns the current value, 2 right after init(). An interrupt
	 * is swallowed and still counts as a round.
	 */
	public int getCommitmentStatus(int commitmentTimeout) {
		int timeout = 0;
		while (!m_StatusReady && timeout < commitmentTimeout * 10) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
			timeout++;
		}
		return m_CommitmentStatus;
	}

	public PMStorageCommitmentSOPClassSCU(Association association, String callingAETitle, String referencedSOPClass,
			String[] referencedSOPInstance, boolean twoAssociationMode, int neventPort, int debugLevel,
			Optional<PMIStorageCommitmentReporter> reporter, IRomexisProxy loggingProxy) throws Exception {
		m_association = association;
		m_CallingAETitle = callingAETitle;
		m_ReferencedSOPClass = referencedSOPClass;
		m_ReferencedSOPInstance = referencedSOPInstance;
		m_TwoAssociationMode = twoAssociationMode;
		m_NEventPort = neventPort;
		this.debugLevel = debugLevel;
		// With no reporter given, this object receives results through setCommitmentStatus.
		m_Reporter = reporter.orElse(this);
		m_LoggingProxy = loggingProxy;

		// The constructor returns only after init() has finished waiting for the peer or has
		// thrown.
		init();
	}

	protected void init() throws Exception {
		m_StatusReady = false;
		m_CommitmentStatus = 2;

		if (debugLevel > 0) {
			System.err.println(m_association);
		}

		// Looks up the context for the Storage Commitment Push Model SOP Class.
		byte usePresentationContextID = m_association
				.getSuitablePresentationContextID("1.2.840.10008.1.20.1");

		if (debugLevel > 0) {
			System.err.println("Using context ID " + usePresentationContextID);
		}

		Optional<byte[]> cPMNActionRequestCommandMessage = DicomCommandMessageUtil.createNActionRequestCommandMessage(
				"1.2.840.10008.1.20.1", "1.2.840.10008.1.20.1.1",
				nDATA_SET_TYPE, nREQUEST_STORAGE_COMMITMENT);

		// Without a command message nothing can be sent, so the association is released and nulled
		// before throwing.
		if (!cPMNActionRequestCommandMessage.isPresent()) {
			m_association.release();
			m_association = null;
			RxLogWriter.LOG.info(
					"PMStorageCommitmentSOPClass:PMStorageCommitmentSOPClassSCU - Failed to generate N-ACTION command message");
			throw new Exception("Failed to generate N-ACTION command message");
		}

		AttributeList identifier = new AttributeList();

		// create N-ACTION SOP CLASS Sequence

		SequenceAttribute sq = new SequenceAttribute(TagFromName.ReferencedSOPSequence);
		// An exception here is only logged, and the request still goes out with the items added so
		// far; a null instance array yields an empty sequence.
		try {
			for (String rsopinstance : m_ReferencedSOPInstance) {
				AttributeList SOPList = new AttributeList();

				SOPList.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.ReferencedSOPClassUID,
						m_ReferencedSOPClass, "ReferencedSOPClassUID"));
				SOPList.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.ReferencedSOPInstanceUID,
						rsopinstance, "ReferencedSOPInstanceUID"));
				sq.addItem(SOPList);
			}

		} catch (Exception e) {
			RxLogWriter.LOG
					.error("PMStorageCommitmentSOPClass:PMStorageCommitmentSOPClassSCU - " + e.getMessage());
		}

		// add transaction UID and SOP CLASS sequence

		m_TransactionUID = DicomTools.generateUID(2);

		// A fresh UID per request, also returned by getTransactionUID.
		identifier.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.TransactionUID, m_TransactionUID,
				"TransactionUID"));
		identifier.put(sq);

		// Encoded in the transfer syntax negotiated for the chosen context.
		byte[] cCommitmentIdentifier = new IdentifierMessage(identifier,
				m_association.getTransferSyntaxForPresentationContextID(usePresentationContextID)).getBytes();

		PMStorageCommitmentReceivedHandler commitmentHandler = null;

		commitmentHandler = new PMStorageCommitmentReceivedHandler(m_association, usePresentationContextID, m_Reporter,
				m_TwoAssociationMode, m_LoggingProxy);

		// Installed before either send, so it is in place when the response arrives.
		m_association.setReceivedDataHandler(commitmentHandler);

		// The command goes first, then the identifier as a second send with a null command part.
		m_association.send(usePresentationContextID, cPMNActionRequestCommandMessage.get(), null);
		m_association.send(usePresentationContextID, null, cCommitmentIdentifier);

		if (debugLevel > 0) {
			System.err.println("PMStorageCommitmentSOPClassSCU: waiting for PDUs");
		}

		// Started before the blocking wait below, so the peer's second association can be accepted
		// meanwhile.
		if (m_TwoAssociationMode) {
			startSecondAssociationThread();
		}

		try {
			m_association.waitForPDataPDUsUntilHandlerReportsDone();
		} catch (DicomNetworkException e) {
			RxLogWriter.LOG
					.error("PMStorageCommitmentSOPClass:PMStorageCommitmentSOPClassSCU - " + e.getMessage());
		} catch (AReleaseException ae) {
			RxLogWriter.LOG
					.error("PMStorageCommitmentSOPClass:PMStorageCommitmentSOPClassSCU - " + ae.getMessage());
		}

		// In two-association mode this association is not released here.
		if (!m_TwoAssociationMode && commitmentHandler.isToBeReleased()) {
			if (debugLevel > 0) {
				System.err.println("PMStorageCommitmentSOPClassSCU: got PDU, now releasing association");
			}
			m_association.release();
		}
	}

	protected void startSecondAssociationThread() {
		Thread twoAssocModeThread = new Thread() {
			public void run() {
				Socket socket = null;

				try {
					// A shared socket bound to another port is closed and replaced. One on the
					// same port is reused rather than rebinding.
					if (g_ServerSocket != null && g_NeventPort != m_NEventPort) {
						try {
							g_ServerSocket.close();
						} catch (IOException ex) {
							RxLogWriter.LOG.error(
									"PMStorageCommitmentSOPClass:PMStorageCommitmentSOPClassSCU - server socket closing failed - "
											+ ex.getMessage());}
					}

					if (g_ServerSocket != null && g_NeventPort == m_NEventPort) {
						m_ServerSocket = g_ServerSocket;
					} else {
						m_ServerSocket = new ServerSocket(m_NEventPort);
						g_ServerSocket = m_ServerSocket;
						g_NeventPort = m_NEventPort;
					}

					// Only one incoming association is accepted per thread.
					socket = m_ServerSocket.accept();

					// Clears the flag so getCommitmentStatus waits for a report set after this
					// accept.
					m_StatusReady = false;

					int ourMaximumLengthReceived = 32768;
					int socketReceiveBufferSize = 0;
					int socketSendBufferSize = 0;
					java.util.List<String> keyStore = null;		// accepted calling AE titles: any
					java.util.List<String> trustStore = null;	// accepted calling IP addresses: any

					Association association = PMAssociationFactory.createNewStorageCommitmentSCUAssociationAcceptor(
							socket, m_CallingAETitle, keyStore, trustStore, ourMaximumLengthReceived,
							socketReceiveBufferSize, socketSendBufferSize);

					byte usePresentationContextID = association
							.getSuitablePresentationContextID("1.2.840.10008.1.20.1");

					// Results from this association go to this object, not to m_Reporter, even
					// when an external reporter was given.
					PMStorageCommitmentReceivedHandler receivedHandler = new PMStorageCommitmentReceivedHandler(
							association, usePresentationContextID, PMStorageCommitmentSOPClassSCU.this,
							m_TwoAssociationMode, m_LoggingProxy);

					association.setReceivedDataHandler(receivedHandler);

					association.waitForPDataPDUsUntilHandlerReportsDone();

					if (receivedHandler.isToBeReleased()) {
						association.release();
					}
				} catch (Exception ex) {
					RxLogWriter.LOG.error(
							"PMStorageCommitmentSOPClass:PMStorageCommitmentSOPClassSCU - N-Event server socket failed - "
									+ ex.getMessage());
				} finally {
					// Only the accepted socket is closed; the server socket stays in
					// g_ServerSocket for later requests.
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException ex) {
							RxLogWriter.LOG.error(
									"PMStorageCommitmentSOPClass:PMStorageCommitmentSOPClassSCU - client socket closing failed - "
											+ ex.getMessage());
						}
					}
				}
			}
		};
		twoAssocModeThread.start();
	}

	public String getTransactionUID() {
		return m_TransactionUID;
	}

}
