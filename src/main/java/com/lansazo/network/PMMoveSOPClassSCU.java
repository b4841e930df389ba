package com.lansazo.network;

import com.pixelmed.network.*;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.TagFromName;
import com.lansazo.utils.RxDBLogWriter;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;

import ralradex.types.RomexisKeyStoreException;

import valroro.pmdicom.IdentifierMessage;
import valroro.pmnetwork.PMAssociationFactory;
import valroro.res.DicomRes;
import valroro.types.IDicomResponseLogger;

import sellemex.types.CDicomAe;

import zendania.iserver.IRomexisProxy;

/**
 * <p>This class implements the ability to make a retrieve using any of the Query/Retrieve MOVE SOP Classes, e.g.,
 * Study Root, Patient Root, or a private equivalent, over the network, as a SOP Class Service User.</p>
 *
 */
public class PMMoveSOPClassSCU {

	/**
	 * Set from the handler's constructor; when null, status is not reported anywhere.
	 */
	private IDicomResponseLogger m_Logger;

	private class CMoveResponseHandler extends CompositeResponseHandler {
	
		CMoveResponseHandler(IDicomResponseLogger logger) {
			allowData=true;
			m_Logger = logger;
		}
		
		protected void evaluateStatusAndSetSuccess(AttributeList list) {
			String logStr = DicomRes.T_QR_RETRIEVE + ": ";

			// A missing Status reads as 0xffff and a missing sub-operation count as 0.
			int status = Attribute.getSingleIntegerValueOrDefault(list,TagFromName.Status,0xffff);
			int failedSuboperations = Attribute.getSingleIntegerValueOrDefault(list,TagFromName.NumberOfFailedSuboperations,0);
			int remainingSuboperations = Attribute.getSingleIntegerValueOrDefault(list,TagFromName.NumberOfRemainingSuboperations,0);
			success = (status == 0);
			// Only 0xff00 counts as pending here. Any non-pending response ends the wait.
			if (status != 0xff00) {
				setDone(true);
			}
			
			// Statuses not listed below, such as 0xff01, leave only the prefix in the log text.
			// The 0xcxxx branch masks off the low 12 bits, so 0xc123 & 0xf000 gives 0xc000.
			if (status == 0xa701) {
				// 0xa701
				logStr += DicomRes.T_QR_REFUSED_OUT_OF_RESOURCES_1;
			}
			else if (status == 0xa702) {
				// 0xa702
				logStr += DicomRes.T_QR_REFUSED_OUT_OF_RESOURCES_2;
			}
			else if (status == 0xa801) {
				// 0xa801
				logStr += DicomRes.T_QR_REFUSED_MOVE_DEST_UNKNOWN;
			}
			else if (status == 0xa900) {
				// 0xa900
				logStr += DicomRes.T_QR_FAILED_SOP_CLASS_MISMATCH;
			}
			else if ((status&0xf000) == 0xc000) {
				// 0xcxxx
				logStr += DicomRes.T_QR_FAILED_UNABLE_TO_PROCESS;
			}
			else if (status == 0xfe00) {
				// 0xfe00
				logStr += DicomRes.T_QR_CANCEL;
			}
			else if (status == 0xb000) {
				// 0xb000
				logStr += DicomRes.T_QR_WARNING;
			}
			else if (status == 0) {
				// 0x0000
				logStr += DicomRes.T_QR_SUCCESS;
				
			}
			else if (status == 0xff00) {
				// 0xff00
				logStr += DicomRes.T_QR_PENDING + ", " + remainingSuboperations + " " + DicomRes.T_QR_SUB_OPS_REMAINING;
			}
			
			// The text is updated on every response, but the status code is reported only once the
			// response is no longer pending. A RemoteException from the logger is ignored so it
			// cannot interrupt the retrieve.
			if (m_Logger != null) {
				try {
					m_Logger.setLogText(logStr);
					if (status != 0xff00) {
						m_Logger.reportStatus(status);
					}
				} catch (RemoteException e) {
				}
			}
		}
		
		/**
		 * A move response carries no matches, so any data set received ends the wait.
		 */
		protected void makeUseOfDataSet(AttributeList list) {
			// don't expect any !
			setDone(true);
		}
	};
	
	/**
	 * <p>Make a retrieve using any of the Query/Retrieve MOVE SOP Classes, e.g., Study Root, Patient Root, or a private equivalent, over the network, as a SOP Class Service User.</p>
	 *
	 * @param	calledAE			the called (remote) AE
	 * @param	callingAETitle		the AE Title of the calling AE
	 * @param	moveDestination		the AE Title of the destination AE for the moved objects
	 * @param	affectedSOPClass	the UID of the particular MOVE SOP Class
	 * @param	identifier			the identifier for the query at the particular level
	 * @param	logger				receives the status text and final status of the retrieve, may be null
	 * @param	loggingProxy		the proxy used for writing log messages
	 * @param	dicomActivityId		the id of the DICOM activity the log messages belong to
	 * @exception	DicomNetworkException				thrown if can not negotiate an Association
	 * @exception	DicomException						thrown if DICOM protocol errors
	 * @exception	IOException							thrown if I/O error
	 * @exception	NullPointerException				thrown if TCP and PDU queues fail to get established
	 * @exception	RomexisKeyStoreException			thrown if the key store can not be used for the Association
	 */
	public PMMoveSOPClassSCU(
			CDicomAe calledAE,
			String callingAETitle,
			String moveDestination,
			String affectedSOPClass,
			AttributeList identifier,
			IDicomResponseLogger logger, IRomexisProxy loggingProxy, int dicomActivityId) throws DicomNetworkException, DicomException, IOException, NullPointerException, RomexisKeyStoreException {
		
		Set<String> setOfSOPClassUIDs = new HashSet<String>();
		setOfSOPClassUIDs.add(affectedSOPClass);
		
		int compressionLevel = 0;
		boolean offerLittleEndianImplicitTransferSyntaxes = false;
		boolean offerLittleEndianExplicitTransferSyntaxes = true;
		LinkedList<PresentationContext> presentationContexts = PresentationContextListFactory.createNewPresentationContextList(setOfSOPClassUIDs,compressionLevel
		,offerLittleEndianImplicitTransferSyntaxes
		,offerLittleEndianExplicitTransferSyntaxes
		, false, calledAE.getTransferSyntaxes(true));
		
		Association association = PMAssociationFactory.createNewAssociationInitiator(calledAE, callingAETitle, presentationContexts, null, Optional.empty(), Optional.empty());
		
		byte usePresentationContextID = association.getSuitablePresentationContextID(affectedSOPClass);
		
		// The move destination travels in the command; the remote AE sends the matched objects to
		// that AE on its own association, not on this one.
		byte[] cMoveRequestCommandMessage = new CMoveRequestCommandMessage(affectedSOPClass,moveDestination).getBytes();
		String transferSyntaxForMoveIdentifier = association.getTransferSyntaxForPresentationContextID(usePresentationContextID);
		byte[] cMoveIdentifier = new IdentifierMessage(identifier,transferSyntaxForMoveIdentifier).getBytes();
		
		// Installed before sending so that no early response is missed.
		association.setReceivedDataHandler(
				new CMoveResponseHandler(logger));
		
		// Command first, then the identifier as its data set, both on the negotiated context.
		association.send(usePresentationContextID,cMoveRequestCommandMessage,null);
		association.send(usePresentationContextID,null,cMoveIdentifier);
		
		RxDBLogWriter.writeLogMsg(loggingProxy, "MoveSOPClassSCU: waiting for PDUs", 1, dicomActivityId, null);
		try {
			// An AReleaseException during the wait or the release is swallowed, so the constructor
			// returns normally in that case.
			association.waitForPDataPDUsUntilHandlerReportsDone();
			RxDBLogWriter.writeLogMsg(loggingProxy, "MoveSOPClassSCU: got PDU, now releasing association", 1, dicomActivityId, null);
			association.release();
		} catch (AReleaseException e) {
		}
	}
}
