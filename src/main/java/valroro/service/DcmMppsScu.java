/*
 * Sends one DICOM Modality Performed Procedure Step message, either N-CREATE or N-SET, to a remote
 * AE and returns whether the peer's status counts as success. sendMppsMessage stores its arguments
 * in fields and then calls initAssociation. That call negotiates a presentation context and
 * transfer syntax and installs a fresh response handler. The selected message method then builds
 * command and data set bytes from the stored fields, sends them and waits for the reply. It reads
 * the outcome from the handler, after which the association is released, or aborted on failure.
 * Each call overwrites the shared fields, and the message methods rely on initAssociation having
 * run first.
 */
package valroro.service;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomInputStream;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.network.Association;
import com.pixelmed.network.AssociationFactory;
import com.pixelmed.network.CompositeResponseHandler;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.PresentationContext;
import com.lansazo.network.PresentationContextListFactory;
import com.pixelmed.utils.CopyStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import ralradex.tools.RxLogWriter;

import valroro.pmdicom.MppsMsg;
import valroro.pmdicom.PMDcmTools;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;

import sellemex.types.CDicomAe;
import sellemex.types.CStudy;
import sellemex.typesg.DicomAe;

public class DcmMppsScu {
	/**
	 * messageType is only ever compared with N_CREATE, so any other value, N_SET included, takes
	 * the N-SET path.
	 */
	public static int N_CREATE = 1;
	public static int N_SET = 2;
	private int m_DebugLevel = 0;

	private Association m_Association;

	/**
	 * Set by initAssociation; both message methods send on this context and encode their data sets
	 * in m_TransferSyntaxUID, so the bytes match what was negotiated.
	 */
	private byte m_PresentationContextID;
	private String m_TransferSyntaxUID;

	/**
	 * The message methods read its success flag, data set flag and attribute list only after
	 * waiting for response PDUs.
	 */
	private MppsMsgResponseHandler m_ReceivedDataHandler;

	/**
	 * Per-call context set by sendMppsMessage and handed to MppsMsg to build the data set.
	 */
	CWorklistEntry m_WorklistEntry;
	CStudy m_CStudy;
	PerformedProcedureStep m_PerformedProcedureStep;
	CDicomAe m_cae;
	CSeries m_CSeries;

	/**
	 * A failure to open the association, or during the message exchange, is logged, aborts the
	 * association and is rethrown. A failure on release is only logged, so the result is still
	 * returned.
	 */
	public boolean sendMppsMessage(CDicomAe cae, String callingAETitle, CWorklistEntry worklistEntry, CStudy cstudy,
			PerformedProcedureStep pps, int messageType, CSeries cseries) throws Throwable {
		m_cae = cae;
		m_CSeries = cseries;
		DicomAe ae = cae.getAe();
		String calledAETitle = ae.getAeTitle();
		String hostName = ae.getHostName();
		int port = ae.getPortNumber();
		m_WorklistEntry = worklistEntry;
		m_CStudy = cstudy;
		m_PerformedProcedureStep = pps;
		boolean success;
		try {
			initAssociation(callingAETitle, calledAETitle, hostName, port, cae);
			success = false;
		} catch (Throwable e) {
			final String forService = messageType == N_CREATE ? " for N-CREATE " : " for N-SET";
			RxLogWriter.LOG.error(
					"Failed to open association with " + calledAETitle + " host: " + hostName + " port: " + port + forService,
					e);
			if (m_Association != null) {
				m_Association.abort();
			}
			throw e;
		}
		try {
			
			if ( messageType == N_CREATE ) {
				success = mpps_N_CREATE();
			}
			else {
				success = mpps_N_SET();
			}
		} catch (Throwable e) {
			final String cmd = messageType == N_CREATE ? "N_CREATE" : "N_SET";
			RxLogWriter.LOG.error("DICOM Modality Performed Prosedure Set " + cmd + " failed", e);
			if (m_Association != null) {
				m_Association.abort();
			}
			throw e;
		}
		try {
			if (m_Association != null) {
				m_Association.release();
			}
		} catch (Throwable e) {
			final String cmd = messageType == N_CREATE ? "N_CREATE" : "N_SET";
			RxLogWriter.LOG.error("Failed to release association for DICOM Modality Performed Prosedure Set " + cmd, e);
			if (m_Association != null) {
				// Errors from abort are ignored here, so a failed release cannot replace the
				// message outcome already obtained.
				try {
					m_Association.abort();
				} catch (DicomNetworkException e1) {
				}
			}
		}
		return success;
	}



	// Init DICOM association
	private void initAssociation(final String callingAETitle, final String calledAETitle, final String hostName,
			final int port, CDicomAe cae) throws Throwable {
		final int compressionLevel = 0;

		// First make a Set of abstractSyntaxes for the MPPS service, and a
		// list of transferSyntaxes to define presentation contexts

		Set<String> setOfSOPClassUIDs = new HashSet<String>();
		setOfSOPClassUIDs.add("1.2.840.10008.3.1.2.3.3");

		// Only the transfer syntaxes configured for this AE are offered in the presentation
		// contexts.
		String[] allowedTSforAE = cae.getTransferSyntaxes(true);

		final LinkedList<PresentationContext> presentationContexts = PresentationContextListFactory
				.createNewPresentationContextList(setOfSOPClassUIDs, compressionLevel,
				false,
				true,
				false,
				allowedTSforAE);

		// Next use the presentation contexts and other parameters to
		// create an Association
		m_Association = AssociationFactory.createNewAssociation(hostName, port, calledAETitle, callingAETitle,
				presentationContexts, null, false);

		// The context chosen here for the MPPS SOP class fixes the transfer syntax read on the
		// next line.
		m_PresentationContextID = m_Association.getSuitablePresentationContextID("1.2.840.10008.3.1.2.3.3");

		m_TransferSyntaxUID = m_Association.getTransferSyntaxForPresentationContextID(m_PresentationContextID);

		// A new handler per association means no status or attribute list from an earlier call
		// carries over.
		m_ReceivedDataHandler = new MppsMsgResponseHandler();

		m_Association.setReceivedDataHandler(m_ReceivedDataHandler);

	}

	// This method sends an N_CREATE message

	private boolean mpps_N_CREATE() throws Throwable {
		boolean success = false;

		String affectedSOPClassUID = "1.2.840.10008.3.1.2.3.3";
		// mpps_N_SET uses the same getPpsInstanceUID value as its requested instance, so both
		// messages address one step.
		String affectedSOPInstanceUID = m_PerformedProcedureStep.getPpsInstanceUID();

		// data set present
		int dataSetType = 1;

		// Here the command and data set go out together in one send call, unlike mpps_N_SET.
		byte[] cmdMsgBytes = PMDcmTools.getNCreateRqCommandMessageBytes(affectedSOPClassUID,
				affectedSOPInstanceUID, dataSetType);

		// Attribute list including pps information, series, current study,
		// current worklistEntry; 320 is the N-CREATE-RQ command field
		byte[] msgDataSet = MppsMsg.getAttributeListBytes(m_TransferSyntaxUID, 320, m_WorklistEntry,
				m_CStudy, m_PerformedProcedureStep, m_cae, m_CSeries);

		// Send the message
		m_Association.send(m_PresentationContextID, cmdMsgBytes, msgDataSet);

		// The handler's state is read only after this wait for the response command.
		m_Association.waitForCommandPDataPDUs();

		// A status outside the accepted set raises an exception rather than returning false.
		if (!m_ReceivedDataHandler.wasSuccessful()) {
			throw new Exception("Failed to get command data for MPPS N-CREATE");
		}

		// A data set is awaited only when the response command announced one; a null list after
		// the wait is treated as an error.
		if (m_ReceivedDataHandler.hasDataSet()) {
			m_Association.waitForDataPDataPDUs();

			AttributeList list = m_ReceivedDataHandler.getAttributeList();

			if (list == null) {
				throw new Exception("Failed to get data for MPPS N-CREATE");
			} else {
				processMppsResponse(list);
			}
		}

		success = m_ReceivedDataHandler.wasSuccessful();
		return success;

	}

	private boolean mpps_N_SET() throws Throwable {
		boolean success = false;

		String requestedSOPClassUID = "1.2.840.10008.3.1.2.3.3";
		// With no step nothing is sent and false is returned, and the caller still releases the
		// association.
		if (m_PerformedProcedureStep == null) {
			RxLogWriter.LOG.debug("mpps_N_SET: performed procedure step == null");
			return false;
		}
		String requestedSOPInstanceUID = m_PerformedProcedureStep.getPpsInstanceUID();
		// data set present
		int dataSetType = 1;

		byte[] cmdMsgBytes = PMDcmTools.getNSetRqCommandMessageBytes(requestedSOPClassUID, requestedSOPInstanceUID,
				dataSetType);
		// The command goes out with a null data set; the data set follows below through the
		// association output stream.
		m_Association.send(m_PresentationContextID, cmdMsgBytes, null);

		// 288 is the N-SET-RQ command field
		byte[] msgDataSet = MppsMsg.getAttributeListBytes(m_TransferSyntaxUID, 288, m_WorklistEntry,
				m_CStudy, m_PerformedProcedureStep, m_cae, m_CSeries);

		InputStream ins = new ByteArrayInputStream(msgDataSet);
		final boolean tryMeta = false;
		// With tryMeta false the bytes are read as a bare data set in the negotiated transfer
		// syntax, with no file meta header.
		DicomInputStream din = new DicomInputStream(ins, m_TransferSyntaxUID, tryMeta);

		// The data set is streamed separately after the command
		OutputStream out = m_Association.getAssociationOutputStream(m_PresentationContextID);
		CopyStream.copy(din, out);
		// The stream is closed before waiting, so every data set byte has been handed to the
		// association first.
		out.close();

		m_Association.waitForCommandPDataPDUs();

		if (!m_ReceivedDataHandler.wasSuccessful()) {
			throw new Exception("Failed to get response message for MPPS N_SET");
		} else {
			// A data set returned with the N-SET response is received but not examined.
			if (m_ReceivedDataHandler.hasDataSet()) {
				m_Association.waitForDataPDataPDUs();
			}
			success = m_ReceivedDataHandler.wasSuccessful();

			return success;

		}

	}

	// DICOM response handler
	private class MppsMsgResponseHandler extends CompositeResponseHandler {
		private boolean m_Done = false;

		private AttributeList m_AttributeList;
		private boolean m_HasDataSet;

		private int m_Status = 0;

		MppsMsgResponseHandler() {
			super();
			// allowData lets this handler accept data PDUs that follow the response command.
			allowData = true;
		}

		@Override
		protected void evaluateStatusAndSetSuccess(AttributeList list) {
			m_AttributeList = list;

			// A missing CommandDataSetType gives -1, which counts as a data set being present;
			// only 0x0101 marks none.
			int dataSetType = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.CommandDataSetType, -1);

			if (dataSetType == 0x0101) {
				m_HasDataSet = false;
			} else {
				m_HasDataSet = true;
			}

			// A missing Status defaults to 0xffff, which fails. For example, status 0x0107 is
			// logged at info level and still sets success to true.
			m_Status = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, 0xffff);

			if (m_Status != 0) {
				RxLogWriter.LOG.info("MppsMsgResponseHandler(): status = " + m_Status);
			}
			success = m_Status == 0 || m_Status == 0x0107 || m_Status == 0x0116;
		}

		@Override
		protected void makeUseOfDataSet(AttributeList list) {
			// The response data set replaces the stored command list, so getAttributeList returns
			// the data set once it has arrived.
			m_AttributeList = list;
		}

		@Override
		public void setDone(boolean done) {
			super.setDone(done);
			m_Done = true;
		}

		public boolean done() {
			return m_Done;
		}

		public boolean hasDataSet() {
			return m_HasDataSet;
		}

		public AttributeList getAttributeList() {
			return m_AttributeList;
		}

	}

	private void processMppsResponse(final AttributeList list) {

	}

};
