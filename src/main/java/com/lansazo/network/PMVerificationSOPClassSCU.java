package com.lansazo.network;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Optional;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.network.AReleaseException;
import com.pixelmed.network.Association;
import com.pixelmed.network.CEchoRequestCommandMessage;
import com.pixelmed.network.CompositeResponseHandler;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.PresentationContext;

import ralradex.tools.RxLogWriter;
import ralradex.types.RomexisKeyStoreException;

import valroro.pmnetwork.PMAssociationFactory;
import valroro.types.DicomScuTlsStrategy;
import valroro.types.IDicomResponseLogger;

/**
 * <p>Checks a remote DICOM node with the Verification SOP Class (C-ECHO) as a Service Class User.
 * The constructor runs the whole exchange: it opens an association (plain or TLS, as the strategy
 * says), sends one C-ECHO request, waits for the response and releases the association.</p>
 * <p>The check has passed when the constructor returns; a refused association, a lost connection
 * or a response status other than success (0) ends it with an exception.</p>
 */
public class PMVerificationSOPClassSCU {

	/** The Verification SOP Class UID. */
	private static final String VERIFICATION_SOP_CLASS = "1.2.840.10008.1.1";

	/** Implicit VR Little Endian, offered when no transfer syntax is given. */
	private static final String DEFAULT_TRANSFER_SYNTAX = "1.2.840.10008.1.2";

	/**
	 * Receives the C-ECHO response and keeps its status.
	 */
	private static class CEchoResponseHandler extends CompositeResponseHandler {

		CEchoResponseHandler() {
			// A C-ECHO response is a command only, with no data set to follow.
			allowData = false;
		}

		@Override
		protected void evaluateStatusAndSetSuccess(AttributeList list) {
			// A response without Status reads as 0xffff, which is a failure.
			status = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, 0xffff);
			// Only 0 passes; a warning status counts as failure too.
			success = (status == 0);
			// Without setDone the wait for P-DATA PDUs below would not end on this response.
			setDone(true);
		}
	}

	/**
	 * Runs the verification.
	 *
	 * @param hostname host of the remote node
	 * @param port port of the remote node
	 * @param transferSyntaxes transfer syntax UIDs offered for the verification (none: Implicit VR
	 *            Little Endian)
	 * @param calledAETitle AE title of the remote node
	 * @param callingAETitle our AE title
	 * @param debugLevel above 0, the steps are logged
	 * @param logger receives the progress text and the response status; may be null
	 * @param tlsStrategy keys and certificates for a TLS connection; null for a plain socket
	 */
	public PMVerificationSOPClassSCU(String hostname, int port, String[] transferSyntaxes, String calledAETitle,
			String callingAETitle, int debugLevel, IDicomResponseLogger logger, DicomScuTlsStrategy tlsStrategy)
			throws DicomNetworkException, DicomException, IOException, RomexisKeyStoreException {

		// Null and empty UIDs are dropped; if none remain, Implicit VR Little Endian is offered,
		// the syntax every node must accept.
		LinkedList<String> syntaxes = new LinkedList<String>();
		if (transferSyntaxes != null) {
			for (String ts : transferSyntaxes) {
				if (ts != null && !ts.isEmpty())
					syntaxes.add(ts);
			}
		}
		if (syntaxes.isEmpty())
			syntaxes.add(DEFAULT_TRANSFER_SYNTAX);

		LinkedList<PresentationContext> presentationContexts = new LinkedList<PresentationContext>();
		// A single context, ID 1, lists every syntax; the acceptor picks one of them.
		presentationContexts.add(new PresentationContext((byte) 0x01, VERIFICATION_SOP_CLASS, syntaxes));

		report(logger, "C-ECHO: connecting to " + calledAETitle + " at " + hostname + ":" + port);
		Association association = PMAssociationFactory.createNewAssociationInitiator(hostname, port, calledAETitle,
				callingAETitle, presentationContexts, null, tlsStrategy, Optional.empty(), Optional.empty());
		if (debugLevel > 0) {
			RxLogWriter.LOG.debug(association);
		}

		byte usePresentationContextID = association.getSuitablePresentationContextID(VERIFICATION_SOP_CLASS);
		if (debugLevel > 0) {
			RxLogWriter.LOG.debug("VerificationSOPClassSCU: using context ID " + usePresentationContextID);
		}

		CEchoResponseHandler handler = new CEchoResponseHandler();
		association.setReceivedDataHandler(handler);
		// Null: the request has no data set.
		association.send(usePresentationContextID, new CEchoRequestCommandMessage().getBytes(), null);
		if (debugLevel > 0) {
			RxLogWriter.LOG.debug("VerificationSOPClassSCU: waiting for PDUs");
		}
		try {
			// Release comes only after the handler has the response; if the wait ends with the
			// peer's release, release is not called.
			association.waitForPDataPDUsUntilHandlerReportsDone();
			association.release();
		} catch (AReleaseException e) {
			// The peer released the association itself; the response has been read.
		}

		// The status goes to the logger before the outcome is decided, so failures are reported
		// too.
		int status = handler.getStatus();
		if (logger != null) {
			logger.reportStatus(status);
		}
		if (!handler.wasSuccessful()) {
			report(logger, "C-ECHO: failed, status 0x" + Integer.toHexString(status));
			throw new DicomNetworkException("C-ECHO failed, status 0x" + Integer.toHexString(status));
		}
		report(logger, "C-ECHO: success");
	}

	/**
	 * Progress always reaches the program log; a failing logger is only logged at debug level, so
	 * it never stops the check.
	 */
	private static void report(IDicomResponseLogger logger, String text) {
		RxLogWriter.LOG.info(text);
		if (logger == null)
			return;
		try {
			logger.setLogText(text);
		} catch (Exception e) {
			RxLogWriter.LOG.debug("VerificationSOPClassSCU: logger not reachable", e);
		}
	}
}
