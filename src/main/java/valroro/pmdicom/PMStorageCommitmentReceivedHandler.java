/*
 * Receives the storage commitment SCP's replies on an association the SCU opened. Each P-DATA PDU
 * is split into presentation data values, and command and data fragments are reassembled in
 * separate buffers. An N-ACTION response ends the wait, and in two-association mode also releases.
 * An N-EVENT-REPORT request's dataset is parsed, its outcome is passed to the reporter by
 * transaction UID, and a response is sent back. The last command field and event type stay in
 * fields between calls, because the dataset arrives after its command.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.SequenceAttribute;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.network.Association;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.MessageServiceElementCommand;
import com.pixelmed.network.PDataPDU;
import com.pixelmed.network.PresentationDataValue;
import com.lansazo.network.ReceivedDataHandler;
import com.pixelmed.utils.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.ListIterator;

import ralradex.tools.RxLogWriter;

import valroro.service.DcmImage;
import valroro.tools.DicomTools;

import sellemex.types.CDicomActivity;

import zendania.iserver.IRomexisProxy;

public class PMStorageCommitmentReceivedHandler extends ReceivedDataHandler {
	
	private Association association;
	private int command;
	private byte[] commandReceived;
	private AttributeList commandList;
	private byte presentationContextIDUsed;
	private byte[] dataReceived;
	private AttributeList dataList;
	
	private PMIStorageCommitmentReporter m_Reporter;	
	private boolean m_TwoAssociationMode;
	/**
	 * -1 means no event type has been seen yet. EventTypeID sets it to 1 or 2, and it is what the
	 * reporter gets when the report has no failure reason.
	 */
	private int m_CommitmentStatus = -1;
	IRomexisProxy m_LoggingProxy;
	
	public PMStorageCommitmentReceivedHandler(
			Association association,
			byte presentationContextIDUsed,
			PMIStorageCommitmentReporter reporter,
			boolean twoAssociationMode,
			IRomexisProxy loggingProxy) {
		super();
		this.association = association;
		this.presentationContextIDUsed = presentationContextIDUsed;
		m_Reporter = reporter;
		m_TwoAssociationMode = twoAssociationMode;
		m_LoggingProxy = loggingProxy;
	}

	@Override
	public void sendPDataIndication(
			PDataPDU pdata,
			Association association) throws
			DicomNetworkException,
			DicomException,
			IOException {
		
		LinkedList<PresentationDataValue> pdvList = 
				pdata.getPDVList();
		ListIterator<PresentationDataValue> i = 
				pdvList.listIterator();

		while (i.hasNext()) {
			PresentationDataValue pdv =
					i.next();

			// Each PDV overwrites the context ID, so the response and the transfer syntax lookup
			// use the context of the last fragment seen.
			presentationContextIDUsed = pdv.getPresentationContextID();
			if (pdv.isCommand()) {
				commandReceived =
						ByteArray.concatenate(
								commandReceived,
								pdv.getValue());
				if (pdv.isLastFragment()) {
					commandList = new AttributeList();
					// DICOM encodes command sets in implicit VR little endian whatever the context
					// negotiated. A missing CommandField gives 65535, which falls into the
					// exception branch.
					commandList.read(
							new DicomInputStream(
									new ByteArrayInputStream(
											commandReceived),
									"1.2.840.10008.1.2",
									false));
					command =
							Attribute.getSingleIntegerValueOrDefault(
									commandList,
									TagFromName.CommandField,
									65535);
					// 33072 (0x8130) is N-ACTION-RSP. In single-association mode, status 0 sets
					// nothing, so the handler keeps waiting for the N-EVENT-REPORT on the same
					// association, and a non-zero status ends the wait without release.
					// Two-association mode always ends and releases here.
					if (command == 33072) {
						int status =
								Attribute.getSingleIntegerValueOrDefault(
										commandList,
										TagFromName.Status,
										65535);
						if (status != 0 && !m_TwoAssociationMode) {
							setDone(true);
							setRelease(false);						
						}
						if (m_TwoAssociationMode) {
							setDone(true);
							setRelease(true);							
						}
						
						
						continue;

					} else if (command == 256) {
						// 256 (0x0100) is N-EVENT-REPORT-RQ. A missing EventTypeID counts as 2,
						// and any value other than 1 or 2 leaves m_CommitmentStatus unchanged.
						int eventTypeID = Attribute.getSingleIntegerValueOrDefault(
								commandList, TagFromName.EventTypeID, 2);
						if (eventTypeID == 1) {
							m_CommitmentStatus = 1; 
						}
						else if (eventTypeID == 2) {
							m_CommitmentStatus = 2; 
						}
						
					} else {
						throw new DicomNetworkException(
								"Unexpected command 0x" +
										Integer.toHexString(command) +
										" " +
										MessageServiceElementCommand.toString(
												command));
					}
				}
			} else {
				// Data fragments are kept only when the last command was an N-EVENT-REPORT-RQ;
				// data after any other command is dropped.
				if (command == 256) {
					dataReceived =
							ByteArray.concatenate(
									dataReceived,
									pdv.getValue());
					if (pdv.isLastFragment()) {
						dataList =
								getNEventReportDatalist();
						
						// Get transaction UID from data list
						String transactionUID =
								Attribute.getSingleStringValueOrEmptyString(
										dataList,
										TagFromName.TransactionUID);
						
						// Dealing with failed sop instances.
						SequenceAttribute failedSOPSequenceAttribute =
								(SequenceAttribute)dataList.get(
										TagFromName.FailedSOPSequence);
						

						// The reason is looked up inside FailedSOPSequence. When none is found,
						// the event type status (1 or 2) is reported instead.
						Attribute failureReasonAttribute =
								SequenceAttribute.getNamedAttributeFromWithinSequenceWithSingleItem(
										failedSOPSequenceAttribute,
										TagFromName.FailureReason);
						int failureReason = 2;
						if (failureReasonAttribute != null) {
							failureReason =
									failureReasonAttribute.getSingleIntegerValueOrDefault(2);
							// Reasons below 2 are raised to 2, so this path hands the reporter 2
							// or more. For example, a reported 1 becomes 2, while 274 passes
							// through unchanged.
							if (failureReason < 2) {
								failureReason = 2;
							}
							if (m_Reporter != null) {
								m_Reporter.setCommitmentStatus(
										transactionUID,
										failureReason);
							}
							RxLogWriter.LOG
									.error("PMStorageCommitmentSOPClassSCU.ReceivedHandler.sendPDataIndication(): Storage commitment failure reason: "
											+ failureReason);					
						} else {
							// Set the status of commitment by transaction UID.
							if (m_Reporter != null) {
								m_Reporter.setCommitmentStatus(
										transactionUID,
										m_CommitmentStatus);
							}					
							
						}
						
						
						
						// Send an NEventReport response PDU.
						sendNEventReportResponse();
						
						// Put in some delay...
						try {
							// Pauses 60 ms after the response before flagging done and release. An
							// interruption is swallowed and the release still happens.
							Thread.sleep(60); 
						}
						catch (InterruptedException e) {
							; // Do nothing
						}
						
						// Terminate and release the association.
						setDone(true);
						setRelease(true);
						// concatenate appends to whatever is held, so clearing the buffer lets a
						// later report start empty.
						dataReceived = null;
					}
				}
			}
		}		
	}

	/**
	 * Logs an activity, then sends a response command with no dataset on the context last seen.
	 * The response echoes the request's MessageID (-1 if absent) with status 0. It reads dataList
	 * and commandList, so it must run after both are parsed. Send errors are logged rather than
	 * thrown, and the activity finishes with 8 after a send or 9 after an exception.
	 */
	private CDicomActivity sendNEventReportResponse() {

		CDicomActivity activity = null;
		if (activity == null) {
			activity = CDicomActivity.createActivity("N-EVENT-REPORT (Stor. Comm.)",
					association.getCallingAETitle(), 
					association.getCalledAETitle(), 
					association.getCallingAEHostName(), 
					association.getCallingAEPort(), 
					association.getCalledAEHostName(), 
					association.getCalledAEPort(), 
					1, null, null, null, 1, null);
			activity.setSOPClassUID(DicomTools.getSOPClassNameByUID(
					Attribute.getSingleStringValueOrNull(dataList, TagFromName.AffectedSOPClassUID)));
			activity = DcmImage.insertDicomActivity(activity, m_LoggingProxy);
		}		
		
		int messageID =
				Attribute.getSingleIntegerValueOrDefault(
						commandList,
						TagFromName.MessageID,
						-1);
		
		int status = 0; // Success		
		try {
			byte[] cPMNEventReportResponseCommandMessage =
					new PMNEventReportResponseCommandMessage(
							"1.2.840.10008.1.20.1",
							"1.2.840.10008.1.20.1.1",
							messageID,
							257,
							status).getBytes();
			association.send(presentationContextIDUsed,
					cPMNEventReportResponseCommandMessage,
					null);
			DcmImage.updateActivityFinished(8, 
					activity, m_LoggingProxy);
		} catch (Exception e) {
			RxLogWriter.LOG
					.info("PMStorageCommitmentSOPClass:sendPDataIndication - NEvent Report Response failed - "
							+ e.getMessage(), true);		
			DcmImage.updateActivityFinished(9, 
					activity, m_LoggingProxy);
		}

		return activity;
	}

	/**
	 * Unlike the command set, the dataset is decoded with the transfer syntax negotiated for the
	 * context last seen.
	 */
	private AttributeList
			getNEventReportDatalist()
					throws DicomNetworkException, DicomException, IOException {
		AttributeList list = new AttributeList();
		ByteArrayInputStream bais = new ByteArrayInputStream(
				dataReceived);
		DicomInputStream dis = new DicomInputStream(
				bais,
				association.getTransferSyntaxForPresentationContextID(
						presentationContextIDUsed),
				false);

		list.read(dis);
		return list;
	}
	
}
