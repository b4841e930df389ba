/*
 * Answers a storage commitment request as the SCP. It checks each SOP instance referenced in the
 * request dataset against the image store and sends the result as an N-EVENT-REPORT request. Event
 * type 1 lists every referenced instance. Event type 2 splits them into found and not found, and
 * each one not found gets a failure reason. The report goes over the association set with
 * setAssociation, or over one opened from settings when none was set. In that case the called AE
 * setters and transfer syntax must be filled first. An inner handler reads the reply and signals
 * when the wait is over and whether to release.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.DicomOutputStream;
import com.pixelmed.dicom.SequenceAttribute;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.network.Association;
import com.pixelmed.network.AssociationFactory;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.PDataPDU;
import com.pixelmed.network.PresentationContext;
import com.lansazo.network.PresentationContextListFactory;
import com.pixelmed.network.PresentationDataValue;
import com.lansazo.network.ReceivedDataHandler;
import com.pixelmed.network.SCUSCPRoleSelection;
import com.pixelmed.utils.ByteArray;
import com.lansazo.utils.RxDBLogWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javafx.util.Pair;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import valroro.service.DcmImage;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageAttrib;

import zendania.iserver.IRomexisProxy;

public class PMStorageCommitmentSender {
	Association m_Association;
	PMNActionRequestCommandMessage m_Naction;
	/**
	 * Request dataset with TransactionUID and ReferencedSOPSequence; every event builder reads
	 * from it.
	 */
	AttributeList m_Data;
	byte m_PresentationContextID;
	/**
	 * Event type carried by the report: 1 when every referenced instance is found, 2 otherwise.
	 * calculateEventInformation sets it before the command is built.
	 */
	int m_EventTypeId;

	String calledAETitle;
	String callingAETitle;
	String calledHostName;
	int calledPort;
	/**
	 * Used only when the chosen AE lists no transfer syntaxes.
	 */
	String transferSyntax;

	public String getCalledAETitle() {
		return calledAETitle;
	}

	public void setCalledAETitle(String calledAETitle) {
		this.calledAETitle = calledAETitle;
	}

	public String getCallingAETitle() {
		return callingAETitle;
	}

	public void setCallingAETitle(String callingAETitle) {
		this.callingAETitle = callingAETitle;
	}

	public String getCalledHostName() {
		return calledHostName;
	}

	public void setCalledHostName(String calledHostName) {
		this.calledHostName = calledHostName;
	}

	public int getCalledPort() {
		return calledPort;
	}

	public void setCalledPort(int calledPort) {
		this.calledPort = calledPort;
	}

	public String getTransferSyntax() {
		return transferSyntax;
	}

	public void setTransferSyntax(String transferSyntax) {
		this.transferSyntax = transferSyntax;
	}

	public PMStorageCommitmentSender(
			byte presentationContextID,
			PMNActionRequestCommandMessage command,
			AttributeList data) {
		super();
		m_Naction = command;
		m_PresentationContextID = presentationContextID;
		m_Data = data;
	}

	public void setAssociation(Association association) {
		m_Association = association;
	}

	/**
	 * Encodes the request dataset in the given transfer syntax. Returns null when there is no
	 * dataset or when writing throws.
	 */
	public byte[] getData(String transferSyntax) {
		if (m_Data == null) {
			return null;
		}
		ByteArrayOutputStream bout = null;
		try {
			bout = new ByteArrayOutputStream();
			DicomOutputStream dout = new DicomOutputStream(
					bout,
					null,
					transferSyntax);
			m_Data.write(dout);
		} catch (Exception e) {
			return null;
		}
		return bout != null ? bout.toByteArray() : null;
	}

	/**
	 * Settings choose the peer. Either it is the default storage commitment AE, found by ID in the
	 * AE list, or it is the host, port and title set through the setters. Returns null when
	 * neither mode is on, when no AE matches, or when the lookup throws. If opening the
	 * association fails, the error is logged and null is returned.
	 */
	private Association createAssociation(IImagingProxy imagingProxy) {
		CDicomAe commitmentAe = null;
		if (RxSettings.getGN(RxSettings.KEY_GN_DICOM_SC_USE_DEFAULT_AE, 0) > 0) {
			try {
				ArrayList<CDicomAe> dicomAes = imagingProxy
						.selectDicomAes();
				int scId = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_STORAGE_COMMITMENT, -1);
				// Only the first AE whose ID matches is used. With the -1 default and no AE of
				// that ID the filtered list is empty and null is returned.
				List<CDicomAe> filtered = dicomAes
						.stream()
						.filter(it -> scId == it.getAeID())
						.collect(Collectors.toList());

				commitmentAe = filtered
						.isEmpty() ? null : filtered.get(0);
			} catch (RemoteException e1) {
				RxLogWriter.LOG.error(e1);
			} catch (Exception e1) {
				RxLogWriter.LOG.error(e1);
			}
		} else if (RxSettings.getGN(RxSettings.KEY_GN_DICOM_SC_USE_RECEIVED_CONNECTION, 0) > 0) {
			commitmentAe = new CDicomAe(new DicomAe(), null, null);
			commitmentAe.getAe().setAeTitle(getCalledAETitle());
			commitmentAe.getAe().setHostName(getCalledHostName());
			commitmentAe.getAe().setPortNumber(getCalledPort());
		} else {
			return null;
		}
		if (commitmentAe == null) {
			return null;
		}

		Association association = null;
		String affectedSOPClass = "1.2.840.10008.1.20.1";
		String[] allowedTSforAE = commitmentAe
				.getTransferSyntaxes(true);
		// Example: an AE with no configured syntaxes gets a one-element array holding
		// getTransferSyntax().
		if (allowedTSforAE.length == 0) {
			allowedTSforAE = new String[] { getTransferSyntax() };
		}

		try {
			Set<String> setOfSOPClassUIDs = new HashSet<String>();
			setOfSOPClassUIDs.add(
					affectedSOPClass);
			int compressionLevel = 0;
			LinkedList<PresentationContext> presentationContexts =
					PresentationContextListFactory.createNewPresentationContextList(
							setOfSOPClassUIDs,
							compressionLevel,
							false,
							true,
							false,
							allowedTSforAE);
			// Following the abstract syntax, SCU, SCP argument order, this offers only the SCP
			// role for the storage commitment class. In that class the side sending N-EVENT-REPORT
			// is the SCP, even when it opens the association.
			SCUSCPRoleSelection role =
					new SCUSCPRoleSelection(
							affectedSOPClass,
							false,
							true);
			LinkedList<SCUSCPRoleSelection> roles =
					new LinkedList<SCUSCPRoleSelection>();
			roles.add(role);

			boolean isSecure = RxSettings.getGN(RxSettings.KEY_GN_DICOM_ENABLE_DICOM_TLS, 0) > 0;
			association =
					AssociationFactory.createNewAssociation(
							commitmentAe.getAe().getHostName(),
							commitmentAe.getAe().getPortNumber(),
							commitmentAe.getAe().getAeTitle(),
							RxSettings.getGS(
									RxSettings.KEY_GS_DICOM_SERVER_SCP_AE,
									"ROMEXIS_SCP"),
							presentationContexts,
							roles,
							isSecure);
			// sendStorageCommitment looks up its own context by SOP class, so this value is not
			// what it sends on.
			m_PresentationContextID =
					1;
			association.setReceivedDataHandler(
					new StorageCommitmentRequestHandler());
		} catch (Exception e) {
			RxLogWriter.LOG
					.info("PMStorageCommitmentSender:createAssociation - "
							+ e.getMessage(), true);
		}
		return association;
	}

	/**
	 * Sends one N-EVENT-REPORT-RQ and waits for the reply. loggingProxy must also implement
	 * IImagingProxy. Otherwise the casts throw ClassCastException, and the cast used to open an
	 * association sits outside the try. Errors inside the try are logged and end with activity
	 * code 9; success ends with 8.
	 */
	public void
			sendStorageCommitment(IRomexisProxy loggingProxy) {
		
		Association association =
				m_Association == null ? createAssociation((IImagingProxy)loggingProxy) : m_Association;
		CDicomActivity activity = null;

		m_EventTypeId = 1;
		try {
			// This must come before the command is built, because it sets the m_EventTypeId that
			// the command carries.
			AttributeList eventInfo =
					calculateEventInformation((IImagingProxy)loggingProxy);
			PMNEventReportRequestCommandMessage command =
					new PMNEventReportRequestCommandMessage(
							"1.2.840.10008.1.20.1",
							1,
							"1.2.840.10008.1.20.1.1",
							m_EventTypeId);

			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// The context is found by SOP class, so the dataset is written in the syntax
			// negotiated for it on whichever association is in use.
			byte pcontext = association
					.getSuitablePresentationContextID(
							"1.2.840.10008.1.20.1");
			DicomOutputStream dout = new DicomOutputStream(
					bout,
					null,
					association
							.getTransferSyntaxForPresentationContextID(
									pcontext));
			eventInfo.write(dout);
			byte[] data = bout.toByteArray();

			activity = CDicomActivity.createActivity(
					"N-EVENT-REPORT",
					association.getCallingAETitle(),
					association.getCalledAETitle(),
					association.getCallingAEHostName(),
					association.getCallingAEPort(),
					association.getCalledAEHostName(),
					association.getCalledAEPort(),
					1,
					null,
					null,
					null,
					1,
					null);
			activity =
					DcmImage.insertDicomActivity(
							activity,
							loggingProxy);

			RxDBLogWriter.writeLogMsg(
					loggingProxy,
					"PMStorageCommitmentSender sending N-EVENT-REPORT-RQ",
					2,
					activity,
					null);

			// A fresh handler is installed so the release flag read below belongs to this exchange
			// only.
			StorageCommitmentRequestHandler rqh = new StorageCommitmentRequestHandler();
			association.setReceivedDataHandler(rqh);
			// Command and dataset go out as two sends on one context, command first, as DIMSE
			// messages require.
			association.send(pcontext, command.getBytes(), null);
			association.send(pcontext, null, data);
			
			// Blocks until the handler sets done, which happens on command 33024
			// (N-EVENT-REPORT-RSP) or on command 5.
			association.waitForCommandPDataPDUs();
			if (rqh.isToBeReleased()) {
				RxDBLogWriter.writeLogMsg(
						loggingProxy,
						"PMStorageCommitmentSender received N-EVENT-REPORT-RSP releasing association",
						2,
						activity,
						null);
				// An association passed in through setAssociation belongs to the caller and is
				// never released or aborted here.
				if (association != m_Association) {
					association.release();
				}
			}
						
			DcmImage.updateActivityFinished(
					8, 
					activity, loggingProxy);
		}
		catch (Exception e) {
			RxDBLogWriter.writeLogMsg(loggingProxy,
					"Sending N-EVENT-REPORT-RQ failed. Error: " + e.toString(),
					4,
					activity,
					null);
			DcmImage.updateActivityFinished(
					9, 
					activity, loggingProxy);
			if (association != null && association != m_Association) {
				try {
					association.abort();
				} catch (Exception ex) {
					RxLogWriter.LOG.error(ex);
				}
			}
		}
	}

	/**
	 * A referenced (class, instance) pair is marked true when any image returned for the instance
	 * UIDs has a string value equal to that pair's instance UID. Example: references A and B with
	 * only A returned gives {A:true, B:false}, so event type 2. An empty referenced sequence gives
	 * an empty map with no false entry, so event type 1 with an empty list. Any exception returns
	 * null.
	 */
	private AttributeList
			calculateEventInformation(
					IImagingProxy loggingProxy) {

		
		// Check if all images exist
		
		LinkedList<String> sopClasses = new LinkedList<String>(
				Arrays.asList(
						SequenceAttribute.getArrayOfSingleStringValueOrEmptyStringOfNamedAttributeWithinSequenceItems(
								m_Data,
								TagFromName.ReferencedSOPSequence,
								TagFromName.ReferencedSOPClassUID)));
		LinkedList<String> sopInstances = new LinkedList<String>(
				Arrays.asList(
						SequenceAttribute.getArrayOfSingleStringValueOrEmptyStringOfNamedAttributeWithinSequenceItems(
								m_Data,
								TagFromName.ReferencedSOPSequence,
								TagFromName.ReferencedSOPInstanceUID)));
		
		LinkedList<Pair<String, String>> sops = new LinkedList<>();
		
		// Pairs are formed by index up to the shorter list. push adds at the front, which reverses
		// the order, and that order is lost in the map anyway. Duplicate pairs merge into one key.
		for (int i = 0; i < sopClasses.size() && i < sopInstances.size(); ++i) {
			sops.push(new Pair<String, String>(sopClasses.get(i), sopInstances.get(i)));			
		}
		
		try {
			LinkedList<ImageAttrib> images = loggingProxy.findImagesBySOPInstanceUID(
					sopInstances);
			
			Map<Pair<String, String>, Boolean> uids = new ConcurrentHashMap<>();
			sops.stream()
				.forEach(it -> {
					Boolean b = uids.put(it, images
					.stream()
					.map(p -> p.getStringValue())
					.anyMatch(p -> p.equals(it.getValue()))
					);
				});	
			m_EventTypeId = uids
					.entrySet()
					.stream()
					.anyMatch(it -> it.getValue() == false) ? 2 : 1;
						
			if (m_EventTypeId == 1)
				return getEventInformation();
			else if (m_EventTypeId == 2)
				return getFailureEventInformation(uids);	
			else
				return null;			
		} catch (RemoteException e1) {
			return null;
		} catch (Exception e1) {
			return null;
		}
	}

	/**
	 * Echoes the TransactionUID and every referenced pair, matched by index up to the shorter
	 * list, as the committed set.
	 */
	private AttributeList getEventInformation() throws Exception {
		
		AttributeList list = new AttributeList();
		String transactionUID =
				Attribute.getSingleStringValueOrNull(
						m_Data,
						TagFromName.TransactionUID);
		
		List<String> sopClasses = 
				Arrays.asList(SequenceAttribute.getArrayOfSingleStringValueOrEmptyStringOfNamedAttributeWithinSequenceItems(
						m_Data,
						TagFromName.ReferencedSOPSequence,
						TagFromName.ReferencedSOPClassUID));
		List<String> sopInstances =
				Arrays.asList(SequenceAttribute.getArrayOfSingleStringValueOrEmptyStringOfNamedAttributeWithinSequenceItems(
						m_Data,
						TagFromName.ReferencedSOPSequence,
						TagFromName.ReferencedSOPInstanceUID));

		Attribute a =
				new UniqueIdentifierAttribute(
						TagFromName.TransactionUID);
		a.addValue(transactionUID);
		list.put(a);

		SequenceAttribute seq =
				new SequenceAttribute(
						TagFromName.ReferencedSOPSequence);

		for (int i = 0; i < sopClasses.size() && i < sopInstances.size(); ++i) {
			AttributeList atlist =
					new AttributeList();
			Attribute sopClass =
					DicomModuleConstructUtil.createUidAttribute(
							TagFromName.ReferencedSOPClassUID,
							sopClasses.get(i),
							"ReferencedSOPClassUID");
			Attribute sopInstance =
					DicomModuleConstructUtil.createUidAttribute(
							TagFromName.ReferencedSOPInstanceUID,
							sopInstances.get(i),
							"ReferencedSOPInstanceUID");
			atlist.put(sopClass);
			atlist.put(sopInstance);
			seq.addItem(atlist);
		}
		list.put(seq);

		return list;
	}
	
	/**
	 * Splits the map into found and not found. Class and instance lists come from separate streams
	 * and are paired by index, so they rely on each stream visiting the map entries in the same
	 * order. ReferencedSOPSequence is added only when something was found; FailedSOPSequence is
	 * always added.
	 */
	private AttributeList getFailureEventInformation(Map<Pair<String, String>, Boolean> instances) throws Exception {
		
		AttributeList list = new AttributeList();
		String transactionUID =
				Attribute.getSingleStringValueOrEmptyString(
						m_Data,
						TagFromName.TransactionUID);
		
		List<String> successfulSopClasses = instances
				.entrySet()
				.stream()
				.filter(it -> it.getValue() == true)
				.map(it -> it.getKey().getKey())
				.collect(Collectors.toList());
		List<String> successfulSopInstances = instances
				.entrySet()
				.stream()
				.filter(it -> it.getValue() == true)
				.map(it -> it.getKey().getValue())
				.collect(Collectors.toList());
		
		
		List<String> failedSopClasses = instances
				.entrySet()
				.stream()
				.filter(it -> it.getValue() == false)
				.map(it -> it.getKey().getKey())
				.collect(Collectors.toList());
		List<String> failedSopInstances = instances
				.entrySet()
				.stream()
				.filter(it -> it.getValue() == false)
				.map(it -> it.getKey().getValue())
				.collect(Collectors.toList());

		Attribute a =
				new UniqueIdentifierAttribute(
						TagFromName.TransactionUID);
		a.addValue(transactionUID);
		list.put(a);

		SequenceAttribute seq;
		
		if (!successfulSopClasses.isEmpty()) {
			seq = new SequenceAttribute(
							TagFromName.ReferencedSOPSequence);

			for (int i = 0; i < successfulSopClasses.size() && i < successfulSopInstances.size(); ++i) {
				AttributeList atlist =
						new AttributeList();
				Attribute sopClass =
						DicomModuleConstructUtil.createUidAttribute(
								TagFromName.ReferencedSOPClassUID,
								successfulSopClasses.get(i),
								"ReferencedSOPClassUID");
				Attribute sopInstance =
						DicomModuleConstructUtil.createUidAttribute(
								TagFromName.ReferencedSOPInstanceUID,
								successfulSopInstances.get(i),
								"ReferencedSOPInstanceUID");
				atlist.put(sopClass);
				atlist.put(sopInstance);
				seq.addItem(atlist);
			}
			list.put(seq);
		}
			
		seq = new SequenceAttribute(TagFromName.FailedSOPSequence);

		for (int i = 0; i < failedSopClasses.size() && i < failedSopInstances.size(); ++i) {
			AttributeList atlist =
					new AttributeList();
			Attribute sopClass =
					DicomModuleConstructUtil.createUidAttribute(
							TagFromName.ReferencedSOPClassUID,
							failedSopClasses.get(i),
							"ReferencedSOPClassUID");
			Attribute sopInstance =
					DicomModuleConstructUtil.createUidAttribute(
							TagFromName.ReferencedSOPInstanceUID,
							failedSopInstances.get(i),
							"ReferencedSOPInstanceUID");
			// Every missing instance gets this same failure reason.
			int reason = 0x112;
			Attribute failureReason = 
					DicomModuleConstructUtil.createUnsignedShortAttribute(
							TagFromName.FailureReason,
							reason,
							"Failure Reason");
			
			atlist.put(sopClass);
			atlist.put(sopInstance);
			atlist.put(failureReason);
			seq.addItem(atlist);
		}
		list.put(seq);
		return list;
	}

	

	/**
	 * Reads the reply to the report. Only command fragments are handled; data fragments are
	 * ignored.
	 */
	private class StorageCommitmentRequestHandler extends ReceivedDataHandler {
		private int command;
		private byte[] commandReceived;
		private AttributeList commandList;

		@Override
		public void
				sendPDataIndication(
						PDataPDU pdata,
						Association association) throws
						DicomNetworkException,
						DicomException,
						IOException {
			
			dumpPDVList(pdata.getPDVList());
			LinkedList<PresentationDataValue> pdvList = 
					pdata.getPDVList();
			ListIterator<PresentationDataValue> i = 
					pdvList.listIterator();

			while (i.hasNext()) {
				PresentationDataValue pdv =
						i.next();

				if (pdv.isCommand()) {
					commandReceived =
							ByteArray.concatenate(
									commandReceived,
									pdv.getValue());
					if (pdv.isLastFragment()) {
						commandList = new AttributeList();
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
						// Command 5 releases the association from here. Command 33024 only sets
						// the release flag, which sendStorageCommitment reads to log and to release
						// an association it opened itself.
						if (command == 5) {
							setDone(true);
							association.release();
						} else if (command == 33024) {
							setDone(true);
							setRelease(true);
						}
					}
				}
			}
		}
	}
}
