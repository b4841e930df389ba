/*
 * Performs a DICOM C-FIND query as the requesting side, doing all the work inside the constructor.
 * It offers one presentation context set for the given SOP class, opens an association to the
 * called AE, and sends the C-FIND command followed by the identifier encoded in the negotiated
 * transfer syntax. The inner handler passes each returned data set to the caller's
 * IdentifierHandler and marks the exchange done on the first non-pending status. The constructor
 * then blocks until that point and releases the association.
 */
package com.lansazo.network;

import com.pixelmed.network.*;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.TagFromName;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;

import ralradex.tools.RxLogWriter;
import ralradex.types.RomexisKeyStoreException;

import valroro.pmdicom.IdentifierMessage;
import valroro.pmnetwork.PMAssociationFactory;
import valroro.types.IDicomResponseLogger;

import sellemex.types.CDicomAe;

/**
 * <p>This class implements the ability to make a query using any of the Query/Retrieve FIND SOP Classes, e.g., Study Root,
 * Patient Root, Modality Worklist, over the network, as a SOP Class Service User.</p>
 *
 */
public class
		PMFindSOPClassSCU {
	
	/**
	 * Receives every C-FIND response and passes each matching identifier to the supplied
	 * IdentifierHandler.
	 */
	private class CFindResponseHandler extends CompositeResponseHandler {
		private IdentifierHandler identifierHandler;
		
		/**
		 * The caller supplies the handler, which receives every matching identifier in the order
		 * the responses arrive.
		 */
		CFindResponseHandler(IdentifierHandler identifierHandler) {
			this.identifierHandler=identifierHandler;
			// Lets the handler accept data sets sent with the responses; without it, matches would
			// not reach makeUseOfDataSet.
			allowData=true;
		}
		
		protected void evaluateStatusAndSetSuccess(AttributeList list) {
			// A response without Status defaults to 0xffff, which is neither success nor pending,
			// so the wait ends with success false.
			int status = Attribute.getSingleIntegerValueOrDefault(list,TagFromName.Status,0xffff);
			success = (status == 0);
			// pending statuses keep the association open for further responses
			if (status != 0xff00 && status != 0xff01) {
				setDone(true);
			}
		}
		
		protected void makeUseOfDataSet(AttributeList list) {
			// A DicomException from the caller's handler is logged and swallowed, so later
			// responses are still processed.
			try { identifierHandler.doSomethingWithIdentifier(list); } catch (DicomException e) { RxLogWriter.LOG.catching(e); }
		}
	};
	
	public PMFindSOPClassSCU(CDicomAe calledAe, String callingAETitle, String affectedSOPClass, AttributeList identifier, IdentifierHandler identifierHandler
			, int debugLevel, IDicomResponseLogger logger) throws DicomNetworkException, DicomException, IOException, NullPointerException, RomexisKeyStoreException {
		
		if (debugLevel > 0) {
			RxLogWriter.LOG.error(
					"FindSOPClassSCU(): request identifier");
		}
		if (debugLevel > 0) {
			RxLogWriter.LOG.error(
					identifier);
		}
		
		Set<String> setOfSOPClassUIDs = new HashSet<String>();
		setOfSOPClassUIDs.add(affectedSOPClass);
		
		// No compression and explicit little endian only, together with the transfer syntaxes
		// configured on the called AE.
		int compressionLevel = 0;
		boolean offerLittleEndianImplicitTransferSyntaxes = false;
		boolean offerLittleEndianExplicitTransferSyntaxes = true;
		LinkedList<PresentationContext> presentationContexts = PresentationContextListFactory.createNewPresentationContextList(setOfSOPClassUIDs,compressionLevel
		,offerLittleEndianImplicitTransferSyntaxes
		,offerLittleEndianExplicitTransferSyntaxes
		, false, calledAe.getTransferSyntaxes(true));
		
		Association association = PMAssociationFactory.createNewAssociationInitiator(calledAe, callingAETitle, presentationContexts, null, Optional.empty(), Optional.empty());
		if (debugLevel > 0) {
			RxLogWriter.LOG.error(association);
		}

		// Picks an accepted context for the SOP class; the command and the identifier must both
		// travel on it.
		byte usePresentationContextID = association.getSuitablePresentationContextID(affectedSOPClass);
		if (debugLevel > 0) {
			RxLogWriter.LOG.error(
					"Using context ID "+usePresentationContextID);
		}
		
		byte[] cFindRequestCommandMessage = new CFindRequestCommandMessage(affectedSOPClass).getBytes();
		String transferSyntaxForFindIdentifier = association.getTransferSyntaxForPresentationContextID(usePresentationContextID);
		// The identifier must use the transfer syntax negotiated for that context, or the peer may
		// misread it.
		byte[] cFindIdentifier = new IdentifierMessage(identifier,transferSyntaxForFindIdentifier).getBytes();
		
		// Set before the wait so every response read during it reaches this handler.
		association.setReceivedDataHandler(new CFindResponseHandler(identifierHandler));
		
		// The command goes out first and the identifier follows as a separate data message.
		association.send(usePresentationContextID,cFindRequestCommandMessage,null);
		association.send(usePresentationContextID,null,cFindIdentifier);
		if (debugLevel > 0) {
			RxLogWriter.LOG.error(
					"FindSOPClassSCU: waiting for PDUs");
		}
		try {
			// Blocks until evaluateStatusAndSetSuccess calls setDone on a final status.
			association.waitForPDataPDUsUntilHandlerReportsDone();
			if (debugLevel > 0) {
				RxLogWriter.LOG.error(
						"FindSOPClassSCU: got PDU, now releasing association");
			}
			association.release();
		} catch (AReleaseException e) {
		}
	}
	
}
