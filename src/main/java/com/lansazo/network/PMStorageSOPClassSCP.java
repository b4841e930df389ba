/*
 * Serves one accepted DICOM socket as a service class provider. run builds an association through
 * PMAssociationFactory, then loops; each pass creates a fresh CompositeCommandReceivedPDUHandler
 * that gathers command and data fragments until it marks itself done. The handler decodes the
 * command field and acts on it: it answers C-ECHO, writes C-STORE data sets to a temporary file
 * that is then moved into savedImagesFolder, runs C-FIND through a query generator, performs
 * C-MOVE and C-GET through a retrieve generator, and accepts storage commitment N-ACTION requests.
 * After each message the outer method passes any stored file to the ReceivedObjectHandler, sends
 * the one final response, starts any storage commitment report, and releases the association if
 * the handler asked for that. Each recognized request is recorded as a CDicomActivity through the
 * imaging proxy and logged with RxDBLogWriter.
 */
package com.lansazo.network;

import com.pixelmed.network.*;

import com.pixelmed.dicom.ApplicationEntityAttribute;
import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.DicomOutputStream;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.SetOfDicomFiles;
import com.pixelmed.dicom.StoredFilePathStrategy;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.query.QueryResponseGenerator;
import com.pixelmed.query.QueryResponseGeneratorFactory;
import com.pixelmed.query.RetrieveResponseGenerator;
import com.pixelmed.query.RetrieveResponseGeneratorFactory;
import com.pixelmed.utils.ByteArray;
import com.pixelmed.utils.CopyStream;
import com.pixelmed.utils.FileUtilities;
import com.lansazo.utils.RxDBLogWriter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import valroro.pmdicom.IdentifierMessage;
import valroro.pmdicom.PMNActionRequestCommandMessage;
import valroro.pmdicom.PMNActionResponseCommandMessage;
import valroro.pmdicom.PMStorageCommitmentSender;
import valroro.pmnetwork.PMAssociationFactory;
import valroro.service.DcmImage;
import valroro.service.DcmStorageScu;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;

import zendania.iserver.IRomexisProxy;

/**
 * <p>This class implements the network Service Class Provider (SCP) side of the Storgage SOP Class (PS 3.4).</p>
 *
 */
public class PMStorageSOPClassSCP extends SOPClass implements Runnable {
	
	/*
	############################################################
	### Elements
	############################################################
	*/
	
	private Socket socket;
	/**
	 * Our own AE title: passed to the association factory, and also passed to
	 * DcmStorageScu.storeSetOfImages when C-MOVE sub-operations are sent.
	 */
	private String calledAETitle;
	/**
	 * The maximum PDU length and the two socket buffer sizes below are used only when run creates
	 * the association.
	 */
	private int ourMaximumLengthReceived;
	private int socketReceiveBufferSize;
	private int socketSendBufferSize;
	/**
	 * Destination folder for received C-STORE data sets. When it is null the store handler writes
	 * nothing and reports no file, yet it still builds a success response.
	 */
	private File savedImagesFolder;
	protected StoredFilePathStrategy storedFilePathStrategy;
	/**
	 * Receives the path, transfer syntax, move originator AE and activity of each stored file
	 * after the response is built but before it is sent. An exception thrown from it turns the
	 * response into a C-STORE failure.
	 */
	private ReceivedObjectHandler receivedObjectHandler;
	private AssociationStatusHandler associationStatusHandler;
	/**
	 * When null, a C-FIND command matches no branch in the handler and raises the same
	 * DicomNetworkException as an unknown command.
	 */
	private QueryResponseGeneratorFactory queryResponseGeneratorFactory;
	/**
	 * When null, C-MOVE and C-GET commands are handled the same way as unknown commands.
	 */
	private RetrieveResponseGeneratorFactory retrieveResponseGeneratorFactory;
	/**
	 * Maps move destination AE titles to presentation addresses. It starts as the constructor
	 * argument and is replaced by updateAeMap whenever the proxy returns at least one AE.
	 */
	private ApplicationEntityMap applicationEntityMap;
	private PresentationContextSelectionPolicy presentationContextSelectionPolicy;
	private String[] m_AllowedTransferSyntaxes = null;
	/**
	 * Passed to PMAssociationFactory, together with the accepted caller AE titles, when the
	 * association is created.
	 */
	private List<String> acceptedCallingAETs;
	private List<String> acceptedCallingIPs;


	/*
	############################################################
	### Private classes
	############################################################
	*/
	
	private class CompositeCommandReceivedPDUHandler extends ReceivedDataHandler {	// for Echo, Store, Find, Move, Get and N-Action
	
		// Command stuff ...

		private int command = 0;
		/**
		 * Command bytes are concatenated across fragments and parsed only when the last command
		 * fragment arrives. The parsed command field, kept in command, decides where later data
		 * fragments are routed. Because command starts at 0, data that arrives before any command
		 * matches no branch and is logged and dropped.
		 */
		private byte[] commandReceived = null;
		private AttributeList commandList = null;
		
		// Received Data stuff ...
			
		private byte[] dataReceived = null;
		/**
		 * Holds the data set, gathered from fragments like the command and decoded with the
		 * transfer syntax of the context it arrived on. It is used by C-FIND, C-MOVE, C-GET and
		 * N-ACTION.
		 */
		private AttributeList dataList = null;
		/**
		 * Open stream to the temporary C-STORE file. It is null before the first data fragment and
		 * again after the last, which is how handleCStoreRq knows when to write the file meta
		 * information and when to finish.
		 */
		private OutputStream out = null;
		
		// Status of transfer process ...
		private PMCStoreRequestCommandMessage csrq = null;
		/**
		 * Each parsed request is set when its command's last fragment is decoded, and it is read
		 * by the matching handle method and response builder.
		 */
		private CEchoRequestCommandMessage cerq;
		private CFindRequestCommandMessage cfrq;
		private CMoveRequestCommandMessage cmrq;
		private CGetRequestCommandMessage  cgrq;
		private PMNActionRequestCommandMessage  narq;
		
		/**
		 * Built by the handle methods and sent by receiveAndProcessOneRequestMessage; a C-STORE
		 * success may later be overwritten with a failure.
		 */
		private byte[] response;		// a single response from us
		/**
		 * Context of the most recent fragment, reused to send the final response. handleNActionRq
		 * replaces it with the context chosen for storage commitment.
		 */
		private byte presentationContextIDUsed;
		/**
		 * Final location of the stored instance, named after the Affected SOP Instance UID. Each
		 * command fragment resets it, so a file is reported only for the current command.
		 */
		private File receivedFile = null;
	
		private File temporaryReceivedFile;	// written first, then renamed to receivedFile when complete
	
		private File savedImagesFolder;	// for C-STORE
		
		private QueryResponseGeneratorFactory queryResponseGeneratorFactory;	// for C-FIND
	
		private RetrieveResponseGeneratorFactory retrieveResponseGeneratorFactory;		// for C-MOVE and C-GET
		
		/**
		 * Set only when a storage commitment N-ACTION is accepted. A non-null value makes the
		 * outer method send the event report after the response.
		 */
		private PMStorageCommitmentSender storageCommitmentSender;
		
		/**
		 * Activity record created when a command is recognized; the outer method takes it over
		 * when a file was stored.
		 */
		private CDicomActivity activity;
		
		/**
		 * C-ECHO carries no data set, so its response is built as soon as the command is parsed,
		 * and always with success status.
		 */
		private void buildCEchoResponse() throws DicomException, IOException {
			response = (new CEchoResponseCommandMessage(cerq.getAffectedSOPClassUID(),cerq.getMessageID(),0 /* Success */)).getBytes();
		}
		/**
		 * Success response that echoes the request's SOP class UID, instance UID and message ID.
		 */
		private void buildCStoreResponse() throws DicomException, IOException {
			response = (new CStoreResponseCommandMessage(csrq.getAffectedSOPClassUID(),csrq.getAffectedSOPInstanceUID(),csrq.getMessageID(),0 /* Success */)).getBytes();
		}
		/**
		 * Same response with status 0xc000, used when the ReceivedObjectHandler throws after the
		 * file was stored.
		 */
		private void buildCStoreFailedResponse() throws DicomException, IOException {
			response = (new CStoreResponseCommandMessage(csrq.getAffectedSOPClassUID(),csrq.getAffectedSOPInstanceUID(),csrq.getMessageID(),0xc000 /* Failed */)).getBytes();
		}

		/**
		 * Only these three per-message inputs are passed in. Other state, such as imagingProxy,
		 * applicationEntityMap and calledAETitle, is reached through the enclosing instance.
		 */
		public CompositeCommandReceivedPDUHandler(File savedImagesFolder,QueryResponseGeneratorFactory queryResponseGeneratorFactory,RetrieveResponseGeneratorFactory retrieveResponseGeneratorFactory) {
			this.savedImagesFolder=savedImagesFolder;
			this.queryResponseGeneratorFactory=queryResponseGeneratorFactory;
			this.retrieveResponseGeneratorFactory=retrieveResponseGeneratorFactory;
		}
		
		/**
		* <p>For use in C-MOVE.</p>
		*/
		private class CMovePendingResponseSender extends MultipleInstanceTransferStatusHandler {
			/**
			 * The counters start at zero and each updateStatus call overwrites them. handleCMoveRq
			 * seeds nRemaining with the file count and reads all four counters back to build the
			 * final response.
			 */
			private Association association;
			private CMoveRequestCommandMessage cmrq;
			int nRemaining;
			int nCompleted;
			int nFailed;
			int nWarning;
			
			CMovePendingResponseSender(Association association,CMoveRequestCommandMessage cmrq) {
				this.association=association;
				this.cmrq=cmrq;
				nRemaining=0;
				nCompleted=0;
				nFailed=0;
				nWarning=0;
			}
			
			/**
			 * Each callback replaces the counters rather than adding to them, so after the
			 * transfer they hold whatever the last callback reported. A 0xff00 pending response
			 * carrying the four counts is sent only while items remain. Send errors are logged and
			 * swallowed, so one failed pending response does not stop the transfer.
			 */
			public void updateStatus(int nRemaining,int nCompleted,int nFailed,int nWarning,String sopInstanceUID) {
				this.nRemaining=nRemaining;
				this.nCompleted=nCompleted;
				this.nFailed=nFailed;
				this.nWarning=nWarning;
				if (nRemaining > 0) {		// must still be in progress
					try {
						byte[] cMovePendingResponseCommandMessage = (new CMoveResponseCommandMessage(cmrq.getAffectedSOPClassUID(),cmrq.getMessageID(),0xff00 ,false,nRemaining,nCompleted,nFailed,nWarning)).getBytes();
						byte presentationContextIDForResponse = association.getSuitablePresentationContextID(cmrq.getAffectedSOPClassUID());
						association.send(presentationContextIDForResponse,cMovePendingResponseCommandMessage,null);
					} catch (DicomNetworkException e) {
						RxLogWriter.LOG.catching(e);
					} catch (DicomException e) {
						RxLogWriter.LOG.catching(e);
					} catch (IOException e) {
						RxLogWriter.LOG.catching(e);
					}
				}
			}
		}
		
		/**
		 * Counterpart of CMovePendingResponseSender for C-GET, with the same counter handling and
		 * the same 0xff00 pending responses, built as C-GET responses from the C-GET request.
		 */
		private class CGetPendingResponseSender extends MultipleInstanceTransferStatusHandler {
			private Association association;
			private CGetRequestCommandMessage cgrq;
			int nRemaining;
			int nCompleted;
			int nFailed;
			int nWarning;
			
			CGetPendingResponseSender(Association association,CGetRequestCommandMessage cgrq) {
				this.association=association;
				this.cgrq=cgrq;
				nRemaining=0;
				nCompleted=0;
				nFailed=0;
				nWarning=0;
			}
			
			public void updateStatus(int nRemaining,int nCompleted,int nFailed,int nWarning,String sopInstanceUID) {
				this.nRemaining=nRemaining;
				this.nCompleted=nCompleted;
				this.nFailed=nFailed;
				this.nWarning=nWarning;
				if (nRemaining > 0) {		// must still be in progress
					try {
						byte[] cGetPendingResponseCommandMessage = (new CGetResponseCommandMessage(cgrq.getAffectedSOPClassUID(),cgrq.getMessageID(),0xff00 ,false,nRemaining,nCompleted,nFailed,nWarning)).getBytes();
						byte presentationContextIDForResponse = association.getSuitablePresentationContextID(cgrq.getAffectedSOPClassUID());
						association.send(presentationContextIDForResponse,cGetPendingResponseCommandMessage,null);
					} catch (DicomNetworkException e) {
						RxLogWriter.LOG.catching(e);
					} catch (DicomException e) {
						RxLogWriter.LOG.catching(e);
					} catch (IOException e) {
						RxLogWriter.LOG.catching(e);
					}
				}
			}
		}
		
		/**
		 * Called for each received P-DATA PDU. Its value fragments are walked in order, and each
		 * one is treated as part of either the command or the data set.
		 */
		public void sendPDataIndication(PDataPDU pdata,Association association) throws DicomNetworkException, DicomException, IOException {

			LinkedList<PresentationDataValue> pdvList = pdata.getPDVList();
			ListIterator<PresentationDataValue> i = pdvList.listIterator();
			
			while (i.hasNext()) {
				PresentationDataValue pdv = i.next();
				// Recorded for every fragment, so the final response goes back on the context of
				// the last fragment received.
				presentationContextIDUsed = pdv.getPresentationContextID();
	
				if (pdv.isCommand()) {
					receivedFile = null;	// just in case we receive more than one C-STORE
					commandReceived = ByteArray.concatenate(commandReceived,pdv.getValue());
					
					if (pdv.isLastFragment()) {
						// do not do read() or getSingle...() until we have received the entire command
						commandList = new AttributeList();
						// Command sets are decoded in Implicit VR Little Endian whatever transfer
						// syntax the context negotiated. A missing Command Field defaults to
						// 0xffff, which matches no branch below and ends in the unexpected-command
						// exception.
						commandList.read(new DicomInputStream(new ByteArrayInputStream(commandReceived),TransferSyntax.ImplicitVRLittleEndian,false));
						command=Attribute.getSingleIntegerValueOrDefault(commandList,TagFromName.CommandField,0xffff);
						// 0x0030 is C-ECHO, 0x0001 C-STORE, 0x0020 C-FIND, 0x0021 C-MOVE, 0x0010
						// C-GET and 0x0130 N-ACTION, as the activity name in each branch shows.
						if (command == 0x0030) {
							
							// Each branch stores an activity before it parses the request, so the
							// SOP class is filled in afterwards.
							activity = createDicomActivity("C-ECHO", association, 1, null, null, null, 2, null);
							activity = DcmImage.insertDicomActivity(activity, imagingProxy);
							RxDBLogWriter.writeLogMsg(imagingProxy, "PMStorageSOPClassSCP received a C-ECHO-RQ.", 2, activity, null);
							cerq = new CEchoRequestCommandMessage(commandList);
							if (cerq != null) {
								activity.setSOPClassUID(cerq.getAffectedSOPClassUID());
							}
							
							buildCEchoResponse();
							
							DcmImage.updateActivityFinished(8, activity, imagingProxy);
							// An echo needs no data fragments, so the handler reports done
							// immediately and the outer method sends the response.
							setDone(true);
							setRelease(false);															// establish that we should expect another pending request and should not release
						}
						else if (command == 0x0001) {
							// The command is only parsed here; the file is written as the data
							// fragments arrive.
							activity = createDicomActivity("C-STORE", association, 1, null, null, null, 2, null);
							activity = DcmImage.insertDicomActivity(activity, imagingProxy);
							RxDBLogWriter.writeLogMsg(imagingProxy, "PMStorageSOPClassSCP received a C-STORE-RQ.", 2, activity, null);
							csrq = new PMCStoreRequestCommandMessage(commandList);
							if (csrq != null) {
								activity.setSOPClassUID(csrq.getAffectedSOPClassUID());
							}
							// the data PDVs that follow are handled below ...
						}
						else if (command == 0x0020 && queryResponseGeneratorFactory != null) {
							activity = createDicomActivity("C-FIND", association, 1, null, null, null, 2, null);
							activity = DcmImage.insertDicomActivity(activity, imagingProxy);
							RxDBLogWriter.writeLogMsg(imagingProxy, "PMStorageSOPClassSCP received a C-FIND-RQ.", 2, activity, null);
							cfrq = new CFindRequestCommandMessage(commandList);
							if (cfrq != null) {
								activity.setSOPClassUID(cfrq.getAffectedSOPClassUID());
							}
							// the data PDVs that follow are handled below ...
						}
						else if (command == 0x0021 && retrieveResponseGeneratorFactory != null) {
							activity = createDicomActivity("C-MOVE", association, 1, null, null, null, 2, null);
							activity = DcmImage.insertDicomActivity(activity, imagingProxy);
							RxDBLogWriter.writeLogMsg(imagingProxy, "PMStorageSOPClassSCP received a C-MOVE-RQ.", 2, activity, null);
							cmrq = new CMoveRequestCommandMessage(commandList);
							if (cmrq != null) {
								activity.setSOPClassUID(cmrq.getAffectedSOPClassUID());
							}
							// the data PDVs that follow are handled below ...
						}
						else if (command == 0x0010 && retrieveResponseGeneratorFactory != null) {
							activity = createDicomActivity("C-GET", association, 1, null, null, null, 2, null);
							activity = DcmImage.insertDicomActivity(activity, imagingProxy);
							RxDBLogWriter.writeLogMsg(imagingProxy, "PMStorageSOPClassSCP received a C-GET-RQ.", 2, activity, null);
							cgrq = new CGetRequestCommandMessage(commandList);
							if (cgrq != null) {
								activity.setSOPClassUID(cgrq.getAffectedSOPClassUID());
							}
							// the data PDVs that follow are handled below ...
						}
						else if (command == 0x0130) {
							activity = createDicomActivity("N-ACTION", association, 1, null, null, null, 2, null);
							activity = DcmImage.insertDicomActivity(activity, imagingProxy);
							RxDBLogWriter.writeLogMsg(imagingProxy, "PMStorageSOPClassSCP received a N-ACTION-RQ", 2, activity, null);
							narq = new PMNActionRequestCommandMessage(commandList);
							if (narq != null) {
								// The activity is given this fixed UID whatever class was
								// requested; handleNActionRq checks the requested class later.
								activity.setSOPClassUID("1.2.840.10008.1.20.1");
							}
							// the data PDVs that follow are handled below ...
						}
						else {
							// Thrown for an unknown command field, and for find or retrieve
							// commands when the matching generator factory is null.
							throw new DicomNetworkException("Unexpected command 0x"+Integer.toHexString(command)+" "+MessageServiceElementCommand.toString(command));
						}
						// we got a recognized new command ...
						// let outer loop gather more input before sending response ...
					}
					else {
						// Earlier command fragments only accumulate; nothing is decoded until the
						// last one arrives.
						continue;
					}
				}
				else {
					// Data fragments go to the handler for the command parsed earlier in this
					// message. Each of those handlers accumulates fragments and acts only on the
					// last one.
					if (command == 0x0001) {
						handleCStoreRq(pdv, association, activity);
					}
					else if (command == 0x0020 && queryResponseGeneratorFactory != null) {
						handleCFindRq(pdv, association, activity);
					}
					else if (command == 0x0021 && retrieveResponseGeneratorFactory != null) {
						handleCMoveRq(pdv, association, activity);
					}
					else if (command == 0x0010 && retrieveResponseGeneratorFactory != null) {
						handleCGetRq(pdv, association, activity);
					}
					else if (command == 0x0130) {
						handleNActionRq(pdv, association, activity);
					}
					else {
						// Reached for data that follows no recognized command, such as data
						// arriving while command is still 0. The fragment is dropped.
						RxDBLogWriter.writeLogMsg(imagingProxy, "StorageSOPClassSCP.CompositeCommandReceivedPDUHandler.sendPDataIndication(): Unexpected data fragment for command 0x"+Integer.toHexString(command)+" "+MessageServiceElementCommand.toString(command)+" - ignoring", 1, null, null);
					}
				}
			}	
		}

		public AttributeList getCommandList() { return commandList; }

		public byte[] getResponse() { return response; }

		public byte getPresentationContextIDUsed() { return presentationContextIDUsed; }

		public File getReceivedFile() { return receivedFile; }


		/**
		 * Null unless a C-STORE data set was written. The outer method tests this before calling
		 * the ReceivedObjectHandler.
		 */
		public String getReceivedFileName() { return receivedFile == null ? null : receivedFile.getPath(); }
	
		/**
		 * Keeps the requested file inside the folder by comparing canonical paths, with a
		 * separator added to the base. For folder /data/in, the name ../x resolves to /data/x and
		 * is refused. The name ../inbox/x resolves to /data/inbox/x, which would pass a bare
		 * /data/in prefix test but fails against /data/in/.
		 */
		private File fileInFolder(File folder, String name) throws DicomException, IOException {
			File file = new File(folder,name);
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(base)) {
				throw new DicomException("Affected SOP Instance UID does not name a file within the storage folder: "+name);
			}
			return file;
		}

		// routines for isolating processing of each type of dimse message
		
		private void handleCStoreRq(PresentationDataValue pdv, Association association, CDicomActivity activity) throws DicomException, DicomNetworkException, IOException {
			// handle c-store
			if (out == null && savedImagesFolder != null) {
				// On the first data fragment, if a folder is set, a temporary file is opened and
				// File Meta Information is written in Explicit VR Little Endian. The meta
				// information records the transfer syntax negotiated for the fragment's context,
				// because the data set bytes that follow are copied exactly as received.
				FileMetaInformation fmi = new FileMetaInformation
					(
					 csrq.getAffectedSOPClassUID(),
					 csrq.getAffectedSOPInstanceUID(),
					 association.getTransferSyntaxForPresentationContextID(presentationContextIDUsed),
					 association.getCallingAETitle()
					);
				
				// Checked before anything is written, so an Affected SOP Instance UID that points
				// outside the folder raises a DicomException and no file is created.
				receivedFile = fileInFolder(savedImagesFolder,csrq.getAffectedSOPInstanceUID());
				// Data is written under a temporary name in the same folder, so a partly received
				// instance never appears under its final name.
				temporaryReceivedFile = new File(savedImagesFolder,FileUtilities.makeTemporaryFileName());
				out = new BufferedOutputStream(new FileOutputStream(temporaryReceivedFile));
				DicomOutputStream dout = new DicomOutputStream(out,TransferSyntax.ExplicitVRLittleEndian,null);
				fmi.getAttributeList().write(dout);
				dout.flush();
			}
			if (out != null) {
				out.write(pdv.getValue());
			}
			// On the last fragment the file is closed and moved into place. The success response
			// is built even when no folder is set; only the outer method can turn it into a
			// failure.
			if (pdv.isLastFragment()) {
				if (out != null) {
					out.close();
					if (receivedFile.exists()) {
						receivedFile.delete();	// replace any earlier copy of the same instance
					}
					// If the rename fails, the content is copied to the final name and the
					// temporary file is removed.
					if (!temporaryReceivedFile.renameTo(receivedFile)) {
						RxDBLogWriter.writeLogMsg(imagingProxy, "StorageSOPClassSCP.CompositeCommandReceivedPDUHandler.sendPDataIndication(): Could not move temporary file into place ... copying instead", 3, activity, null);
						CopyStream.copy(temporaryReceivedFile,receivedFile);
						temporaryReceivedFile.delete();
					}
					out = null;
				}
				buildCStoreResponse();
				
				DcmImage.updateActivityFinished(8, activity, imagingProxy);
				setDone(true);
				setRelease(false);																// establish that we should expect another pending request and should not release
			}
		}
		
		private void handleCFindRq(PresentationDataValue pdv, Association association, CDicomActivity activity) throws DicomException, DicomNetworkException, IOException {
			QueryResponseGenerator queryResponseGenerator = queryResponseGeneratorFactory.newInstance();
			// Identifier bytes build up across fragments and are decoded on the last one, using
			// the transfer syntax of the context they arrived on.
			dataReceived = ByteArray.concatenate(dataReceived,pdv.getValue());
			if (pdv.isLastFragment()) {
				dataList = new AttributeList();
				dataList.read(new DicomInputStream(new ByteArrayInputStream(dataReceived),association.getTransferSyntaxForPresentationContextID(presentationContextIDUsed),false));

				// ask queryResponseGenerator to perform query and send each response as it is generated

				queryResponseGenerator.performQuery(cfrq.getAffectedSOPClassUID(),dataList,false);
				AttributeList responseIdentifierList;
				// Each match is sent at once as a pending reply. First goes a command flagged as
				// carrying a data set, with the generator's current status; then the identifier
				// follows as a data-only message on the same context.
				while ((responseIdentifierList=queryResponseGenerator.next()) != null) {
					byte presentationContextIDForResponse = association.getSuitablePresentationContextID(cfrq.getAffectedSOPClassUID());
					byte[] cFindResponseCommandMessage = (new CFindResponseCommandMessage(cfrq.getAffectedSOPClassUID(),cfrq.getMessageID(),queryResponseGenerator.getStatus(),true)).getBytes();
					byte[] cFindIdentifier = (new IdentifierMessage(responseIdentifierList,association.getTransferSyntaxForPresentationContextID(presentationContextIDForResponse))).getBytes();
					association.send(presentationContextIDForResponse,cFindResponseCommandMessage,null);
					association.send(presentationContextIDForResponse,null,cFindIdentifier);
				}
				queryResponseGenerator.close();
				// The closing success response carries no data set and is sent by the outer
				// method, not here.
				response = (new CFindResponseCommandMessage(cfrq.getAffectedSOPClassUID(),cfrq.getMessageID(),0x0000 /* Success */,false)).getBytes();
				DcmImage.updateActivityFinished(8, activity, imagingProxy);
				setDone(true);
				setRelease(false);																// establish that we should expect another pending request and should not release
			}
		}

		private void handleCMoveRq(PresentationDataValue pdv, Association association, CDicomActivity activity) throws DicomException, DicomNetworkException, IOException {
			RetrieveResponseGenerator retrieveResponseGenerator = retrieveResponseGeneratorFactory.newInstance();
			dataReceived = ByteArray.concatenate(dataReceived,pdv.getValue());
			if (pdv.isLastFragment()) {
				dataList = new AttributeList();
				dataList.read(new DicomInputStream(new ByteArrayInputStream(dataReceived),association.getTransferSyntaxForPresentationContextID(presentationContextIDUsed),false));

				// The move destination AE title is added to the decoded identifier as Receiving
				// Application Entity Title before the identifier is handed to the retrieve
				// generator.
				Attribute movedest = new ApplicationEntityAttribute(TagFromName.ReceivingApplicationEntityTitle);
				movedest.addValue(cmrq.getMoveDestination());
				dataList.put(movedest);															// add the C-MOVE destination AE title to the Identifier

				// The AE list is read again from the proxy for every move. The destination must be
				// found both in the map and in this list.
				List<CDicomAe> aes = updateAeMap();

				String moveDestinationAETitle = cmrq.getMoveDestination();

				PresentationAddress moveDestinationPresentationAddress = applicationEntityMap == null ? null : applicationEntityMap.getPresentationAddress(moveDestinationAETitle);
				CDicomAe moveDestinationAE = null;

				if (moveDestinationPresentationAddress != null) {
					moveDestinationAE = aes.stream().filter(c -> moveDestinationAETitle.equals(c.getAe().getAeTitle())).findFirst().orElse(null);
				}

				int status = 0;

				// An unknown destination ends the request with 0xa801 and asks for the association
				// to be released; no retrieve is attempted.
				if (moveDestinationPresentationAddress == null || moveDestinationAE == null) {
					status = 0xa801;	// move destination unknown
					RxDBLogWriter.writeLogMsg(imagingProxy, "StorageSOPClassSCP.CompositeCommandReceivedPDUHandler.sendPDataIndication(): Unrecognized move destination "+moveDestinationAETitle+", status = 0x"+Integer.toHexString(status),4, activity, null);

					response = (new CMoveResponseCommandMessage(cmrq.getAffectedSOPClassUID(),cmrq.getMessageID(),status ,false,null,moveDestinationAETitle)).getBytes();

					DcmImage.updateActivityFinished(9, activity, imagingProxy);
					setRelease(true);
					setDone(true);
					return;
				}

				retrieveResponseGenerator.performRetrieve(cmrq.getAffectedSOPClassUID(),dataList,false);
				SetOfDicomFiles dicomFiles = retrieveResponseGenerator.getDicomFiles();
				status = retrieveResponseGenerator.getStatus();

				// Sub-operations run only for status 0 with a file set. Any other status is
				// returned together with the generator's offending element and error comment, and
				// the association is released.
				if (status == 0 && dicomFiles != null) {
					CMovePendingResponseSender pendingResponseSender = new CMovePendingResponseSender(association,cmrq);
					// Seeded with the file count, so if the store sends no status update at all,
					// every file is counted as failed below.
					pendingResponseSender.nRemaining=dicomFiles.size();

					// Lossless compression is requested whenever the destination's compression
					// mode is above zero.
					boolean useLosslessCompression = moveDestinationAE.getCompressionMode() > 0;

					try {
						// The instances are sent through DcmStorageScu to the destination AE, with
						// progress reported to the pending sender. Any throwable is logged, so a
						// final response is still built.
						DcmStorageScu.storeSetOfImages(dicomFiles, moveDestinationAE, calledAETitle, useLosslessCompression, Optional.of(pendingResponseSender));
					} catch (Throwable e) {
						RxLogWriter.LOG.catching(e);
					}

					// Items still remaining are counted as failures. Example: with 10 files, if
					// the last update reported 3 remaining, 7 completed and 0 failed, the response
					// shows 0 remaining and 3 failed with status 0xb000. With no failures the
					// status is 0.
					if (pendingResponseSender.nRemaining > 0) {													// might be non-zero if there were connection problems
						pendingResponseSender.nFailed+=pendingResponseSender.nRemaining;
						pendingResponseSender.nRemaining=0;
					}
					// send final response
					response = (new CMoveResponseCommandMessage(cmrq.getAffectedSOPClassUID(),cmrq.getMessageID(),pendingResponseSender.nFailed > 0 ? 0xb000 : 0 ,false,pendingResponseSender.nRemaining,pendingResponseSender.nCompleted,pendingResponseSender.nFailed,pendingResponseSender.nWarning)).getBytes();
					DcmImage.updateActivityFinished(pendingResponseSender.nFailed > 0 ? 9 : 8, activity, imagingProxy);
					setRelease(false);
				}
				else {
					RxDBLogWriter.writeLogMsg(imagingProxy, "StorageSOPClassSCP.CompositeCommandReceivedPDUHandler.sendPDataIndication(): retrieve failed or contains nothing, status = 0x"+Integer.toHexString(status)+" Comment: "+retrieveResponseGenerator.getErrorComment(),4, activity, null);
					response = (new CMoveResponseCommandMessage(cmrq.getAffectedSOPClassUID(),cmrq.getMessageID(),status,false,retrieveResponseGenerator.getOffendingElement(),retrieveResponseGenerator.getErrorComment())).getBytes();
					DcmImage.updateActivityFinished(9, activity, imagingProxy);
					setRelease(true);
				}
				retrieveResponseGenerator.close();
				setDone(true);
			}
		}

		private void handleCGetRq(PresentationDataValue pdv, Association association, CDicomActivity activity) throws DicomException, DicomNetworkException, IOException {
			// Unlike C-MOVE, the instances go back over this same association through
			// StorageSOPClassSCU, which takes over the received-data handler while it runs.
			RetrieveResponseGenerator retrieveResponseGenerator = retrieveResponseGeneratorFactory.newInstance();
			dataReceived = ByteArray.concatenate(dataReceived,pdv.getValue());
			if (pdv.isLastFragment()) {
				dataList = new AttributeList();
				dataList.read(new DicomInputStream(new ByteArrayInputStream(dataReceived),association.getTransferSyntaxForPresentationContextID(presentationContextIDUsed),false));

				retrieveResponseGenerator.performRetrieve(cgrq.getAffectedSOPClassUID(),dataList,false);
				SetOfDicomFiles dicomFiles = retrieveResponseGenerator.getDicomFiles();
				int status = retrieveResponseGenerator.getStatus();
				// As for C-MOVE, items left remaining become failures and any failure gives status
				// 0xb000. Here, though, the association is kept open on every path.
				if (status == 0 && dicomFiles != null) {
					CGetPendingResponseSender pendingResponseSender = new CGetPendingResponseSender(association,cgrq);
					pendingResponseSender.nRemaining=dicomFiles.size();
					new StorageSOPClassSCU(association,dicomFiles,pendingResponseSender);
					association.setReceivedDataHandler(this);					// must reset received PDU Handler ... since StorageSOPClassSCU will have overwritten it
					if (pendingResponseSender.nRemaining > 0) {													// might be non-zero if there were connection problems
						pendingResponseSender.nFailed+=pendingResponseSender.nRemaining;
						pendingResponseSender.nRemaining=0;
					}
					// send final response
					response = (new CGetResponseCommandMessage(cgrq.getAffectedSOPClassUID(),cgrq.getMessageID(),pendingResponseSender.nFailed > 0 ? 0xb000 : 0 /* Success */,false,pendingResponseSender.nRemaining,pendingResponseSender.nCompleted,pendingResponseSender.nFailed,pendingResponseSender.nWarning)).getBytes();
					DcmImage.updateActivityFinished(pendingResponseSender.nFailed > 0 ? 9 : 8, activity, imagingProxy);
				}
				else {
					RxDBLogWriter.writeLogMsg(imagingProxy, "StorageSOPClassSCP.CompositeCommandReceivedPDUHandler.sendPDataIndication(): retrieve failed or contains nothing, status = 0x"+Integer.toHexString(status),4, activity, null);
					// The failure response carries the offending element but no error comment.
					response = (new CGetResponseCommandMessage(cgrq.getAffectedSOPClassUID(),cgrq.getMessageID(),status,false,retrieveResponseGenerator.getOffendingElement(),null)).getBytes();
					DcmImage.updateActivityFinished(9, activity, imagingProxy);
				}
				retrieveResponseGenerator.close();
				setDone(true);
				setRelease(false);
			}
		}
		
		private void handleNActionRq(PresentationDataValue pdv, Association association, CDicomActivity activity) throws DicomException, DicomNetworkException, IOException {
			dataReceived = ByteArray.concatenate(dataReceived,pdv.getValue());
			if (pdv.isLastFragment()) {
				dataList = new AttributeList();
				dataList.read(new DicomInputStream(new ByteArrayInputStream(dataReceived),association.getTransferSyntaxForPresentationContextID(presentationContextIDUsed),false));
				
				// The response and the event report both use a context suitable for the UID
				// compared below, replacing the context the request arrived on.
				presentationContextIDUsed = association.getSuitablePresentationContextID("1.2.840.10008.1.20.1");
				
				// The action is accepted only when the requested class is that UID, which the log
				// below treats as storage commitment, and the storage commitment setting is
				// positive. Otherwise a response with status 0xfe00 is built and no sender is
				// created.
				if (narq.getRequestedSOPClassUID().equals("1.2.840.10008.1.20.1") && RxSettings.getGN(RxSettings.KEY_GN_DICOM_SCP_STORAGE_COMMITMENT, 0) > 0) {
					response = (new PMNActionResponseCommandMessage(narq.getRequestedSOPClassUID(),narq.getMessageID(),narq.getDataSetType(),0,narq.getRequestedSOPInstanceUID(),narq.getActionTypeID(),
							association.getTransferSyntaxForPresentationContextID(presentationContextIDUsed))).getBytes();
					// The sender gets the context, the request and the decoded data set. The outer
					// method sends its data and then has it deliver the commitment result.
					storageCommitmentSender = new PMStorageCommitmentSender(presentationContextIDUsed, narq, dataList);
					// With the use-received-connection setting positive, the sender is pointed at
					// the requester's AE title, host and port, and at this context's transfer
					// syntax.
					if (RxSettings.getGN(RxSettings.KEY_GN_DICOM_SC_USE_RECEIVED_CONNECTION, 0) > 0) {
						storageCommitmentSender.setCalledAETitle(association.getCallingAETitle());
						storageCommitmentSender.setCalledHostName(association.getCallingAEHostName());
						storageCommitmentSender.setCalledPort(association.getCallingAEPort());
						storageCommitmentSender.setTransferSyntax(association.getTransferSyntaxForPresentationContextID(presentationContextIDUsed));
					}
				} else {
					response = (new PMNActionResponseCommandMessage(narq.getRequestedSOPClassUID(), narq.getMessageID(), narq.getDataSetType(), 0xfe00, narq.getRequestedSOPInstanceUID(), narq.getActionTypeID(), association.getTransferSyntaxForPresentationContextID(presentationContextIDUsed))).getBytes();
					RxDBLogWriter.writeLogMsg(imagingProxy, "N-ACTION that is not Storage Commitment received or Storage Commitment is disabled.", 3, activity, null);
				}
				// The activity is finished with 8 on both branches, including the rejected one.
				DcmImage.updateActivityFinished(8, activity, imagingProxy);
				setDone(true);
				setRelease(false);												// establish that we should expect another pending request and should not release
			}
		}

		public PMStorageCommitmentSender getNEventReport() {
			return storageCommitmentSender;
		}
	}

	/**
	 * Handles exactly one request message and returns whether run should wait for another. The
	 * activity argument is replaced only when a file was stored.
	 */
	private boolean receiveAndProcessOneRequestMessage(Association association, CDicomActivity activity, IRomexisProxy loggingProxy) throws AReleaseException, DicomNetworkException, DicomException, IOException {
		CompositeCommandReceivedPDUHandler receivedPDUHandler =  new CompositeCommandReceivedPDUHandler(savedImagesFolder,queryResponseGeneratorFactory,retrieveResponseGeneratorFactory);	// a new handler for each message
		association.setReceivedDataHandler(receivedPDUHandler);						// specify the handler for this message
		// Blocks until the handler calls setDone(true), so every fragment of the command and its
		// data set has been processed before the response is read.
		association.waitForPDataPDUsUntilHandlerReportsDone();
		
		String receivedFileName = receivedPDUHandler.getReceivedFileName();
		// Only C-STORE produces a file name, which is why csrq can be read here.
		if (receivedFileName != null) {
			byte pcid = receivedPDUHandler.getPresentationContextIDUsed();
			String ts = association.getTransferSyntaxForPresentationContextID(pcid);
			String moveOriginatorAE = receivedPDUHandler.csrq.getMoveOriginatorApplicationEntityTitle();
			activity = receivedPDUHandler.activity;
			try {
				// The stored file is passed on before the response is sent, so a failure here can
				// still turn the reply into a C-STORE failure.
				receivedObjectHandler.sendReceivedObjectIndication(receivedFileName, ts, moveOriginatorAE, activity);
			}
			catch (Exception e) {
				RxDBLogWriter.writeLogMsg(loggingProxy, "Sending a C-STORE failed response. Error: " + e.toString(), 4, activity, null);
				receivedPDUHandler.buildCStoreFailedResponse();
				DcmImage.updateActivityFinished(9, activity, loggingProxy);
				// continue since we can still send the C-STORE failed response
			}
		}
	
		RxDBLogWriter.writeLogMsg(loggingProxy, "PMStorageSOPClassSCP.receiveAndProcessOneRequestMessage(): sending (final) response", 1, activity, null);
		byte[] response = receivedPDUHandler.getResponse();
		// The final response goes on the context the handler recorded last; for N-ACTION, that is
		// the context chosen in handleNActionRq.
		association.send(receivedPDUHandler.getPresentationContextIDUsed(),response,null);

		// After an accepted commitment, its data follows the response as a data-only message. The
		// commitment is then delivered, reusing this association when the same-association setting
		// is positive.
		if (receivedPDUHandler.getNEventReport() != null) {
			association.send(receivedPDUHandler.getPresentationContextIDUsed(), null, receivedPDUHandler.getNEventReport().getData(association.getTransferSyntaxForPresentationContextID(receivedPDUHandler.getPresentationContextIDUsed())));
			if (RxSettings.getGN(RxSettings.KEY_GN_DICOM_SC_USE_SAME_ASSOCIATION, 0) > 0) {
				receivedPDUHandler.getNEventReport().setAssociation(association);
			}
			receivedPDUHandler.getNEventReport().sendStorageCommitment(loggingProxy);
		}

		boolean moreExpected=true;
		// Only the two C-MOVE failure paths request release; every other handled command sets
		// release to false.
		if (receivedPDUHandler.isToBeReleased()) {
			association.release();
			moreExpected=false;
		}

		return moreExpected;
	}

	// Generate new map
	private List<CDicomAe> updateAeMap() {
		// Builds a fresh AE map from the proxy's AE list. If the proxy throws, an empty list is
		// used instead of propagating the exception.
		List<CDicomAe> aes = null;
	
		try {
			aes = imagingProxy.selectDicomAes();
		} catch (Exception e) {
			aes = new LinkedList<>();
		}
		ApplicationEntityMap aemap = new ApplicationEntityMap();

		for (CDicomAe ae : aes) {
			String title = ae.getAe().getAeTitle();
			PresentationAddress pa = new PresentationAddress(ae.getAe().getHostName(),ae.getAe().getPortNumber());
			aemap.put(title,pa,null,null);
		}

		// update only the valid map
		if (!aemap.isEmpty()) {
			// An empty result keeps the previous map, so a proxy failure does not discard known
			// destinations. The returned list may still be empty, in which case C-MOVE finds no
			// destination.
			applicationEntityMap = aemap;
		}
		
		return aes;
	}

	// Data
	IImagingProxy imagingProxy = null;

	/**
	 * @param	socket
	 * @param	calledAETitle the AE title of this SCP as specified to be in the association request
	 * @param	acceptedCallingAETs
	 * @param	acceptedCallingIPs
	 * @param	ourMaximumLengthReceived
	 * @param	socketReceiveBufferSize
	 * @param	socketSendBufferSize
	 * @param	savedImagesFolder
	 * @param	receivedObjectHandler
	 * @param	storedFilePathStrategy
	 * @param	associationStatusHandler
	 * @param	queryResponseGeneratorFactory may be null if no query support
	 * @param	retrieveResponseGeneratorFactory may be null if no retrieve support
	 * @param	applicationEntityMap may be null if no move support
	 * @param	presentationContextSelectionPolicy
	 * @param	allowedTSforAE
	 * @param	imagingProxy
	 * @throws	DicomNetworkException
	 * @throws	DicomException
	 * @throws	IOException
	 */
	public PMStorageSOPClassSCP(Socket socket,String calledAETitle,List<String> acceptedCallingAETs,List<String> acceptedCallingIPs,
			int ourMaximumLengthReceived,int socketReceiveBufferSize,int socketSendBufferSize,File savedImagesFolder,
			ReceivedObjectHandler receivedObjectHandler,StoredFilePathStrategy storedFilePathStrategy,AssociationStatusHandler associationStatusHandler,
			QueryResponseGeneratorFactory queryResponseGeneratorFactory,RetrieveResponseGeneratorFactory retrieveResponseGeneratorFactory,ApplicationEntityMap applicationEntityMap,
			PresentationContextSelectionPolicy presentationContextSelectionPolicy,
			String[] allowedTSforAE,
			IImagingProxy imagingProxy)
			throws DicomNetworkException, DicomException, IOException {
			
		// Only stores its arguments; the association is negotiated later in run, on whatever
		// thread runs this instance.
		this.socket=socket;
		this.calledAETitle=calledAETitle;
		this.ourMaximumLengthReceived=ourMaximumLengthReceived;
		this.socketReceiveBufferSize=socketReceiveBufferSize;
		this.socketSendBufferSize=socketSendBufferSize;
		this.savedImagesFolder=savedImagesFolder;
		this.storedFilePathStrategy=storedFilePathStrategy;
		this.receivedObjectHandler=receivedObjectHandler;
		this.associationStatusHandler=associationStatusHandler;
		this.queryResponseGeneratorFactory=queryResponseGeneratorFactory;
		this.retrieveResponseGeneratorFactory=retrieveResponseGeneratorFactory;
		this.applicationEntityMap=applicationEntityMap;
		this.presentationContextSelectionPolicy=presentationContextSelectionPolicy;
		this.m_AllowedTransferSyntaxes = allowedTSforAE;
		this.acceptedCallingAETs=acceptedCallingAETs;
		this.acceptedCallingIPs=acceptedCallingIPs;
		this.imagingProxy = imagingProxy;
	}

	/**
	 * Negotiates the association on the socket, then processes requests until one asks for release
	 * or an AReleaseException ends the loop.
	 */
	public void run() {
		
		CDicomActivity activity = null;
		
		try {
			final Association association = PMAssociationFactory.createNewAssociation
				(
					 socket
					,calledAETitle
					,acceptedCallingAETs
					,acceptedCallingIPs
					,ourMaximumLengthReceived
					,socketReceiveBufferSize
					,socketSendBufferSize
				);
			
			try {
				while (receiveAndProcessOneRequestMessage(association, activity, imagingProxy));
			}
			catch (AReleaseException e) {
				DcmImage.updateActivityFinished(9, activity, imagingProxy);
			}

			// Final cleanup
			if (activity != null && activity.getRawActivity().getTransferStatus() == 1)
				DcmImage.updateActivityFinished(8, activity, imagingProxy);
		}
		catch (Exception e) {
			// Any other failure, such as a failed association setup or an unexpected command, is
			// logged through the proxy and ends this connection.
			RxDBLogWriter.writeLogMsg(imagingProxy, "Error when receiving storage messages: " + e.toString(), 4, activity, null);
			DcmImage.updateActivityFinished(9, activity, imagingProxy);
		}
	}

	/**
	 * Helper methods.
	 */

	public static CDicomActivity createDicomActivity(String dicomCommand, Association association, int transferStatus, String studyUID, String accessionNumber, String patientID, int connectionType, CImage cimage) {
		// Builds the activity from the association's calling and called AE titles, hosts and
		// ports, along with the study, accession and patient identifiers and the image passed in.
		return CDicomActivity.createActivity(dicomCommand, association.getCallingAETitle(), association.getCalledAETitle(), association.getCallingAEHostName(), association.getCallingAEPort(),
				association.getCalledAEHostName(), association.getCalledAEPort(), 1,
				studyUID, accessionNumber, patientID, 2, cimage);
	}
}
