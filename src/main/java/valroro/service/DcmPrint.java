/*
 * Prints one decoded image on a remote DICOM print peer over a single association, using the Basic
 * Grayscale Print Management meta SOP class. printImage sends a fixed chain of DIMSE-N requests in
 * order: Printer N-GET, Film Session N-CREATE, Film Box N-CREATE, Image Box N-SET, Film Session
 * N-ACTION and Film Session N-DELETE. It records each request as an activity, then releases the
 * association. The steps pass state through fields: the presentation context and transfer syntax
 * from initAssociation, the session instance UID from the film session N-CREATE, and the image box
 * UIDs from the film box N-CREATE. One inner response handler serves the whole association and is
 * reset before each request, and the first failing step stops the chain and aborts the
 * association.
 */
package valroro.service;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.DicomOutputStream;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SequenceItem;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.network.AReleaseException;
import com.pixelmed.network.Association;
import com.pixelmed.network.AssociationFactory;
import com.pixelmed.network.CompositeResponseHandler;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.PresentationContext;
import com.lansazo.network.PresentationContextListFactory;
import com.pixelmed.utils.CopyStream;
import com.lansazo.utils.RxDBLogWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import ralradex.tools.RxLogWriter;

import valroro.pmdicom.PMFilmBoxRequestCommandMessage;
import valroro.pmdicom.PMFilmSessionRequestCommandMessage;
import valroro.pmdicom.PMImageBoxNSetCommandMessage;
import valroro.pmdicom.PMNDeleteRequestCommandMessage;
import valroro.pmdicom.PMPrinterRequestCommandMessage;
import valroro.tools.DicomCommandMessageUtil;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

public class DcmPrint {

    private CDecodedImage m_CDImage;
    private double m_Magnification;
    private String m_FilmOrientation;
    private CDicomAe m_CDicomAe;

    /**
     * Set by initAssociation to whether the peer accepted the Basic Print Job SOP class; a
     * rejection there does not stop the print.
     */
    private boolean m_PrintJobNegotiated = false;
    /**
     * Created in initAssociation; printImage releases it on success and aborts it on any failure.
     */
    private Association m_Association;

    /**
     * Affected SOP Instance UID from the film session N-CREATE response; the film box N-CREATE,
     * N-ACTION and N-DELETE all address the session through it, so it must be set before they run.
     */
    private String m_SessionInstanceUID;
    private int m_DebugLevel = 0;

    /**
     * The presentation context accepted for the print meta SOP class; every request in this class
     * is sent on it.
     */
    private byte m_PresentationContextID;
    /**
     * Transfer syntax negotiated for that context; the film session, film box and image box data
     * sets are encoded in it.
     */
    private String m_TransferSyntaxUID;
    /**
     * Filled from the film box N-CREATE response and read by the image box N-SET, so those two
     * calls must run in that order.
     */
    private final LinkedList<String> m_ImageBoxUIDs = new LinkedList<String>();

    /**
     * Installed once on the association; each send method resets it before its request and then
     * reads success, data set presence and attributes from it.
     */
    private PrintMsgResponseHandler m_ReceivedDataHandler;

    /**
     * Runs the whole print chain for one image. Each step creates and inserts an activity, logs
     * it, and calls its send method. The activity is then finished with code 8 after success or 9
     * after an exception. The exception is also logged and rethrown wrapped, which skips every
     * later step. The outer catch logs any Throwable, aborts the association if one was created,
     * and rethrows, so callers see the failure after cleanup.
     */
    public void printImage(CDecodedImage cdimage, String filmOrientation, double magnification, CDicomAe cdicomAe,
            String callingAETitle, IImagingProxy imagingProxy, CPatient cpatient)
            throws Throwable {
        m_CDImage = cdimage;
        m_FilmOrientation = filmOrientation;
        m_Magnification = magnification;
        m_CDicomAe = cdicomAe;

        // Film size and magnification type are read only for the log line below; either one falls
        // back to "Default" when the AE has no value.
        String filmSize = cdicomAe.getStringAttrib(101);
        if (filmSize == null) {
            filmSize = "Default";
        }

        String magnType = cdicomAe.getStringAttrib(102);
        if (magnType == null) {
            magnType = "Default";
        }

        String aes = "DICOM Print: Remote AE Title: " + cdicomAe.getAe().getAeTitle() + ", Calling AE Title: "
                + callingAETitle;
        RxDBLogWriter.writeLogMsg(imagingProxy, aes, 1, null, null);
        String params = "DICOM Print: Orientation: " + m_FilmOrientation + ", Magnification Type: " + magnType
                + ", Magnification: " + m_Magnification + ", FilmSize: " + filmSize;
        RxDBLogWriter.writeLogMsg(imagingProxy, params, 1, null, null);

        try {
            DicomAe ae = m_CDicomAe.getAe();
            // Only the transfer syntaxes returned here are offered when the association is
            // negotiated.
            String[] allowedTSforAE = m_CDicomAe.getTransferSyntaxes(true);
            RxDBLogWriter.writeLogMsg(imagingProxy, "DICOM Print: Init Association for printing.",
                    1, null, null);
            // Must come first: it sets the association, presentation context, transfer syntax and
            // response handler that every send method uses.
            initAssociation(callingAETitle, ae.getAeTitle(), ae.getHostName(), ae.getPortNumber(), allowedTSforAE);

            // Printer N-GET 
            // Create an activity
            CDicomActivity printerActivity = DcmImage.createDicomActivity("N-GET (Print)", callingAETitle, cdicomAe, "127.0.0.1",
                    0, 1, m_CDImage.getCImage(), cpatient, 1);
            printerActivity.setSOPClassUID("Printer");
            printerActivity = DcmImage.insertDicomActivity(printerActivity, imagingProxy);

            RxDBLogWriter.writeLogMsg(imagingProxy, "Printer N-GET", 2, printerActivity, null);

            try {
                // A failed N-GET ends the print before any film session exists on the peer.
                sendPrinterNGET();
                DcmImage.updateActivityFinished(8, printerActivity, imagingProxy);
            } catch (Exception pe) {
                DcmImage.updateActivityFinished(9, printerActivity, imagingProxy);
                RxDBLogWriter.writeLogMsg(imagingProxy, "Printer N-GET failed: " + pe,
                        4, printerActivity, null);

                throw new Exception(pe);
            }

            // Film Session N-CREATE
            // Create an activity
            CDicomActivity filmSessionActivity = DcmImage.createDicomActivity("N-CREATE (Print)", callingAETitle, cdicomAe,
                    "127.0.0.1", 0, 1, m_CDImage.getCImage(), cpatient, 1);
            filmSessionActivity.setSOPClassUID("BasicFilmSession");
            filmSessionActivity = DcmImage.insertDicomActivity(filmSessionActivity, imagingProxy);

            RxDBLogWriter.writeLogMsg(imagingProxy, "Film Session N-CREATE", 2, filmSessionActivity, null);

            try {
                // On success m_SessionInstanceUID holds the session UID that the remaining steps
                // need.
                sendFilmSessionNCREATE();
                DcmImage.updateActivityFinished(8, filmSessionActivity, imagingProxy);
            } catch (Exception fse) {
                DcmImage.updateActivityFinished(9, filmSessionActivity, imagingProxy);
                RxDBLogWriter.writeLogMsg(imagingProxy, "Film Session N-CREATE failed: " + fse,
                        4, filmSessionActivity, null);
                throw new Exception(fse);

            }

            // Film Box N-CREATE
            // Create an activity
            CDicomActivity filmBoxActivity = DcmImage.createDicomActivity("N-CREATE (Print)", callingAETitle, cdicomAe, "127.0.0.1",
                    0, 1, m_CDImage.getCImage(), cpatient, 1);
            filmBoxActivity.setSOPClassUID("BasicFilmBox");
            filmBoxActivity = DcmImage.insertDicomActivity(filmBoxActivity, imagingProxy);

            RxDBLogWriter.writeLogMsg(imagingProxy, "Film Box N-CREATE", 2, filmBoxActivity, null);
            try {
                // Fills m_ImageBoxUIDs, which sendImageBoxNSET reads next.
                sendFilmBoxNCREATE();
                DcmImage.updateActivityFinished(8, filmBoxActivity, imagingProxy);
            } catch (Exception fbe) {
                DcmImage.updateActivityFinished(9, filmBoxActivity, imagingProxy);
                RxDBLogWriter.writeLogMsg(imagingProxy, "Film Box N-CREATE failed: " + fbe,
                        4, filmBoxActivity, null);
                throw new Exception(fbe);

            }

            // Image Box N-SET
            // Create an activity
            CDicomActivity imageBoxActivity = DcmImage.createDicomActivity("N-SET (Print)", callingAETitle, cdicomAe, "127.0.0.1",
                    0, 1, m_CDImage.getCImage(), cpatient, 1);
            imageBoxActivity.setSOPClassUID("BasicGrayscaleImageBox");
            imageBoxActivity = DcmImage.insertDicomActivity(imageBoxActivity, imagingProxy);

            RxDBLogWriter.writeLogMsg(imagingProxy, "Image Box N-SET", 2, imageBoxActivity, null);
            try {
                sendImageBoxNSET();
                DcmImage.updateActivityFinished(8, imageBoxActivity, imagingProxy);
            } catch (Exception ibe) {
                DcmImage.updateActivityFinished(9, imageBoxActivity, imagingProxy);
                RxDBLogWriter.writeLogMsg(imagingProxy, "Image Box N-SET failed: " + ibe,
                        4, imageBoxActivity, null);
                throw new Exception(ibe);

            }

            // Film Session N-ACTION
            // Create an activity
            CDicomActivity filmSessionAActivity = DcmImage.createDicomActivity("N-ACTION (Print)", callingAETitle, cdicomAe,
                    "127.0.0.1", 0, 1, m_CDImage.getCImage(), cpatient, 1);
            filmSessionAActivity.setSOPClassUID("BasicFilmSession");
            filmSessionAActivity = DcmImage.insertDicomActivity(filmSessionAActivity, imagingProxy);

            RxDBLogWriter.writeLogMsg(imagingProxy, "Film Session N-ACTION", 2, filmSessionAActivity, null);
            try {
                // This is the request that asks the peer to print the film session.
                sendFilmSessionNACTION();
                DcmImage.updateActivityFinished(8, filmSessionAActivity, imagingProxy);
            } catch (Exception fsae) {
                DcmImage.updateActivityFinished(9, filmSessionAActivity, imagingProxy);
                RxDBLogWriter.writeLogMsg(imagingProxy, "Film Session N-ACTION failed: " + fsae,
                        4, filmSessionAActivity, null);
                throw new Exception(fsae);

            }

            // Film Session N-DELETE
            // Create an activity
            CDicomActivity filmSessionDActivity = DcmImage.createDicomActivity("N-DELETE (Print)", callingAETitle, cdicomAe,
                    "127.0.0.1", 0, 1, m_CDImage.getCImage(), cpatient, 1);
            filmSessionDActivity.setSOPClassUID("BasicFilmSession");
            filmSessionDActivity = DcmImage.insertDicomActivity(filmSessionDActivity, imagingProxy);

            RxDBLogWriter.writeLogMsg(imagingProxy, "Film Session N-DELETE", 2, filmSessionDActivity, null);
            try {
                // Deletes the film session after printing so the peer can free it; a failure here
                // still ends in abort rather than release.
                sendFilmSessionNDELETE();
                DcmImage.updateActivityFinished(8, filmSessionDActivity, imagingProxy);
            } catch (Exception fsde) {
                DcmImage.updateActivityFinished(9, filmSessionDActivity, imagingProxy);
                RxDBLogWriter.writeLogMsg(imagingProxy, "Film Session N-DELETE failed: " + fsde,
                        4, filmSessionDActivity, null);
                throw new Exception(fsde);

            }

            RxLogWriter.LOG.info("Release Print Job Association", true);
            // Reached only when all six steps succeeded; the catch below aborts instead.
            m_Association.release();

        } catch (Throwable e) {
            RxLogWriter.LOG.info("DICOM print failed", true);
            RxLogWriter.LOG.info(e.toString(), false);
            RxLogWriter.LOG.catching(e);

            if (m_Association != null) {
                m_Association.abort();
            }
            throw e;

        }

    }

    /**
     * Proposes presentation contexts for the print meta SOP class, without compression and limited
     * to the allowed transfer syntaxes, and opens the association. It then resolves the accepted
     * context and its transfer syntax and installs the response handler. Must run before any send
     * method, since all of them use the fields set here.
     */
    private void initAssociation(String callingAETitle, String calledAETitle, String hostName, int port, String[] allowedTSforAE)
            throws Exception {

        int compressionLevel = 0; // no compression
        Set<String> setOfSOPClassUIDs = new HashSet<String>();
        setOfSOPClassUIDs.add("1.2.840.10008.5.1.1.9"); // basic grayscale print management meta sopclass uid
        LinkedList<PresentationContext> presentationContexts = PresentationContextListFactory.createNewPresentationContextList(
                setOfSOPClassUIDs, compressionLevel, false, true, false, allowedTSforAE);

        RxLogWriter.LOG.debug("debug level:" + m_DebugLevel);
        m_Association = AssociationFactory.createNewAssociation(hostName, port, calledAETitle, callingAETitle,
                presentationContexts, null, false);

        // Reset first so a failed lookup below leaves the flag false rather than a value from an
        // earlier call.
        m_PrintJobNegotiated = false;
        try {
            // The lookup for Basic Print Job is only probed: its exception is caught and logged,
            // and printing goes on without it.
            m_Association.getSuitablePresentationContextID("1.2.840.10008.5.1.1.14"); // Basic Print Job UID
            m_PrintJobNegotiated = true;
        } catch (Exception e) {
            RxLogWriter.LOG.debug("PrintJob not negotiated\n" + e);
            RxLogWriter.LOG.info("PrintJob not negotiated\n" + e);
        }
        // Unlike the Print Job lookup above, this one is not caught, so a peer that did not accept
        // the meta class ends initAssociation with an exception and printImage aborts.
        m_PresentationContextID = m_Association.getSuitablePresentationContextID("1.2.840.10008.5.1.1.9");
        m_TransferSyntaxUID = m_Association.getTransferSyntaxForPresentationContextID(m_PresentationContextID);
        RxLogWriter.LOG.info("PrintJob Negotiated:TransferSyntaxUID:"+m_TransferSyntaxUID);

        m_ReceivedDataHandler = new PrintMsgResponseHandler(m_DebugLevel);
        m_Association.setReceivedDataHandler(m_ReceivedDataHandler);

    }

    /**
     * Runs the task on its own single-thread executor and waits up to 30 seconds for it. A
     * timeout, interruption or exception from the task is rethrown wrapped in an Exception. After
     * a normal finish, it waits up to 5 more seconds for the pool to end. If the pool is still
     * alive then, it is interrupted and errorMsg is thrown.
     */
    private void runWithTimeout(Runnable runnable, String errorMsg) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<?> future = executor.submit(runnable);
        executor.shutdown(); // This does not cancel the already-scheduled task.

        try {
            future.get(30, TimeUnit.SECONDS);

            if (!executor.isTerminated()) {
                executor.shutdownNow();
            }
        } catch (Exception e) {
            throw new Exception(e);
        }

        // The pool ends a moment after its finished task, so it is given time to terminate.
        if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
            executor.shutdownNow(); // stop the task that hasn't finished
            throw new Exception(errorMsg);
        }
    }

    /**
     * Sends the Printer N-GET, waits for the command part of the response, and checks its status.
     * It then waits, within a 30-second limit, for the data set carrying the printer attributes.
     * Both the command and the data response must count as successful, or an exception names the
     * N-GET.
     */
    private void sendPrinterNGET() throws Exception {
        AttributeList list;

        // Clears success and attributes left by any earlier response so the checks below see only
        // this response.
        m_ReceivedDataHandler.reset();

        // create the N-GET
        PMPrinterRequestCommandMessage cmdMsg = new PMPrinterRequestCommandMessage();
        m_Association.send(m_PresentationContextID, cmdMsg.getBytes(), null);

        m_Association.waitForCommandPDataPDUs();

        if (!m_ReceivedDataHandler.wasSuccessful()) {
            throw new Exception("Failed to get response message for Printer N-GET");
        }

        // At this point the list is the response command; it is encoded in implicit VR little
        // endian into a local buffer, and encoding errors are logged, not thrown.
        list = m_ReceivedDataHandler.getAttributeList();
        if (list != null) {

            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();

                DicomOutputStream dout = new DicomOutputStream(bout, null, "1.2.840.10008.1.2");
                list.write(dout);
            } catch (Exception ex) {
                RxLogWriter.LOG.error(ex);
            }
        }

        // Only the run method is used: the executor calls it on its pool thread, and the object is
        // never started as a thread of its own. Network and release exceptions are logged here, so
        // a failed wait shows up only as an unsuccessful handler state afterwards.
        Runnable waitForData = new Thread() {
            @Override
            public void run() {
                try {
                    m_Association.waitForDataPDataPDUs();
                } catch (DicomNetworkException e) {
                    RxLogWriter.LOG.catching(e);
                } catch (AReleaseException e) {
                    RxLogWriter.LOG.catching(e);
                }
            }
        };

        runWithTimeout(waitForData, "Failed to get response message for Printer N-GET");
        if (!m_ReceivedDataHandler.wasSuccessful()) {
            throw new Exception("Failed to get response message for Printer N-GET");
        }

        // Now the list holds the data set delivered by makeUseOfDataSet, so the printer name can
        // be read from it.
        list = m_ReceivedDataHandler.getAttributeList();
        if (list != null) {
            String str = Attribute.getSingleStringValueOrNull(list, TagFromName.PrinterName);
            RxLogWriter.LOG.debug("Printer name: " + str);
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();

                DicomOutputStream dout = new DicomOutputStream(bout, null, "1.2.840.10008.1.2");
                list.write(dout);
            } catch (Exception ex) {
                RxLogWriter.LOG.error(ex);
            }
        }

    }

    /**
     * Sends the Film Session N-CREATE with a data set built for one copy in the negotiated
     * transfer syntax. The new session's UID is taken from the Affected SOP Instance UID of the
     * response command. A response data set is awaited only when the command announces one.
     */
    private void sendFilmSessionNCREATE() throws Exception {
        AttributeList list;

        PMFilmSessionRequestCommandMessage cmdMsg = new PMFilmSessionRequestCommandMessage();

        short nCopies = 1;
        // The data set is built before the handler reset, so a failure while building it leaves
        // the handler state untouched.
        byte[] filmSessionData = cmdMsg.getAttributeListBytes(nCopies, m_TransferSyntaxUID);
        m_ReceivedDataHandler.reset();

        m_Association.send(m_PresentationContextID, cmdMsg.getBytes(), filmSessionData);

        m_Association.waitForCommandPDataPDUs();

        if (!m_ReceivedDataHandler.wasSuccessful()) {
            throw new Exception("Failed to get response message for FilmSession N-CREATE");

        }

        // If the command list were null, m_SessionInstanceUID would keep its earlier value.
        list = m_ReceivedDataHandler.getAttributeList();
        if (list != null) {
            // store instance UID
            m_SessionInstanceUID = Attribute.getSingleStringValueOrNull(list, TagFromName.AffectedSOPInstanceUID);
        }

        if (m_ReceivedDataHandler.hasDataSet()) {
            m_Association.waitForDataPDataPDUs();

            list = m_ReceivedDataHandler.getAttributeList();
            if (list != null) {
                try {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();

                    DicomOutputStream dout = new DicomOutputStream(bout, null, "1.2.840.10008.1.2");
                    list.write(dout);
                } catch (Exception ex) {
                    RxLogWriter.LOG.error(ex);
                }
            }
        }

    }

    /**
     * Sends the Film Box N-CREATE for the current session with the AE's settings and the film
     * orientation, then waits for the response data set. It collects the Referenced SOP Instance
     * UID of each Referenced Image Box Sequence item into m_ImageBoxUIDs. Unlike the other steps,
     * it waits for a data set without checking hasDataSet.
     */
    private void sendFilmBoxNCREATE() throws Exception {
        AttributeList list;

        PMFilmBoxRequestCommandMessage cmdMsg = new PMFilmBoxRequestCommandMessage();

        // Holds the standard Basic Film Session SOP Class UID, which the film box data set uses
        // together with m_SessionInstanceUID to reference its parent session.
        String sopInstanceUID = "1.2.840.10008.5.1.1.1";
        byte[] msgDataSet = cmdMsg.getAttributeListBytes(sopInstanceUID, m_SessionInstanceUID, m_TransferSyntaxUID,
                m_CDicomAe, m_FilmOrientation);

        m_ReceivedDataHandler.reset();
        // Cleared before sending, so if no sequence comes back the list is empty and
        // sendImageBoxNSET takes its fallback.
        m_ImageBoxUIDs.clear();

        m_Association.send(m_PresentationContextID, cmdMsg.getBytes(), msgDataSet);

        m_Association.waitForCommandPDataPDUs();

        if (!m_ReceivedDataHandler.wasSuccessful()) {
            throw new Exception("Failed to get response message for FilmBox N-CREATE");
        }

        m_Association.waitForDataPDataPDUs();

        list = m_ReceivedDataHandler.getAttributeList();
        if (list != null) {
            // ReferencedImageBoxSQ
            SequenceAttribute sa = (SequenceAttribute) list.get(TagFromName.ReferencedImageBoxSequence);
            if (sa != null) {
                SequenceItem item = null;
                for (Iterator<SequenceItem> it = sa.iterator(); it.hasNext();) {
                    item = it.next();
                    AttributeList sqalist = item.getAttributeList();
                    String imageBoxUID = Attribute.getSingleStringValueOrNull(sqalist, TagFromName.ReferencedSOPInstanceUID);
                    RxLogWriter.LOG.debug("ImageBoxUID " + imageBoxUID);
                    // The list is cleared before each film box N-CREATE. N-SET uses only its
                    // first entry.
                    m_ImageBoxUIDs.add(imageBoxUID);
                }
            }
        }

    }

    /**
     * Sets the first image box from the film box response to the decoded image, then checks the
     * response status. The command is sent without a data set, and the encoded image data set is
     * then copied onto the association's output stream for the same presentation context. A
     * response data set is awaited only if one is announced.
     */
    private void sendImageBoxNSET() throws Exception {
        if (m_ReceivedDataHandler != null) {
            m_ReceivedDataHandler.reset();
        }

        // create the N-SET
        int imagePosition = 1;

        // Fallbacks so the request can still be built when the film box returned no image boxes or
        // no transfer syntax is known; the second falls back to implicit VR little endian.
        if (m_ImageBoxUIDs.isEmpty()) {
            m_ImageBoxUIDs.add("1.2.392.200036.9107.404.229.20081209.85927.200400000035");
        }

        if (m_TransferSyntaxUID == null) {
            m_TransferSyntaxUID = "1.2.840.10008.1.2";
        }

        PMImageBoxNSetCommandMessage cmdMsg = new PMImageBoxNSetCommandMessage(m_ImageBoxUIDs.getFirst());

        double requestedImageSize = 0;

        // The requested size is width times pixel size divided by 1000, scaled by the
        // magnification. Example: 2000 pixels wide with pixel size 100 gives 200, and
        // magnification 1.0 keeps 200. A magnification of 0.5 or less gives -1. A pixel size of 0
        // or less leaves the size at 0.
        int pixelSize = m_CDImage.getCImage().getImageInfo().getPixelSize();
        if (pixelSize > 0) {
            requestedImageSize = (double) m_CDImage.getWidth() * (double) pixelSize / 1000;
            if (m_Magnification > 0.5) {
                requestedImageSize = requestedImageSize * m_Magnification;

            } else {
                requestedImageSize = -1;
            }

        }
        RxLogWriter.LOG.debug("DcmPrint:imageBox_N_SET:origina image width:" + m_CDImage.getWidth() + ":height:" +
                m_CDImage.getHeight() + ":reqsize:" + requestedImageSize);
        RxLogWriter.LOG.debug("DcmPrint:imageBox_N_SET:display image width:" + m_CDImage.getImage().getWidth() + ":height:" +
                m_CDImage.getImage().getHeight());

        byte[] msgDataSet = cmdMsg.getAttributeListBytes(imagePosition, requestedImageSize, m_CDImage, m_TransferSyntaxUID);

        // The image data set is already built, but nothing is sent without an association.
        if (m_Association == null) {
            return;
        }

        m_Association.send(m_PresentationContextID, cmdMsg.getBytes(), null);
        InputStream ins = new ByteArrayInputStream(msgDataSet);

        boolean tryMeta = false;

        // The bytes are read back in the negotiated transfer syntax without expecting a meta
        // header, so the copy below streams exactly the data set produced above.
        DicomInputStream din = new DicomInputStream(ins, m_TransferSyntaxUID, tryMeta);

        // the data set is streamed separately after the command
        OutputStream out = m_Association.getAssociationOutputStream(m_PresentationContextID);
        CopyStream.copy(din, out);
        // Closing the association stream ends the data set; only then is the response awaited.
        out.close();

        m_Association.waitForCommandPDataPDUs();

        if (!m_ReceivedDataHandler.wasSuccessful()) {
            throw new Exception("Failed to get response message for ImageBox N-SET");
        }

        if (m_ReceivedDataHandler.hasDataSet()) {
            m_Association.waitForDataPDataPDUs();
        }
    }

    /**
     * Sends an N-ACTION on the film session with action type 1, which asks the peer to print the
     * session. An exception is thrown if the command message cannot be built or the response is
     * not successful.
     */
    private void sendFilmSessionNACTION() throws Exception {
        short actionTypeID = 0x0001; // Print

        m_ReceivedDataHandler.reset();

        Optional<byte[]> nactionCommandMessage = DicomCommandMessageUtil.createNActionRequestCommandMessage(
                "1.2.840.10008.5.1.1.1", m_SessionInstanceUID, 257, actionTypeID);

        if (!nactionCommandMessage.isPresent()) {
            throw new Exception("Failed to create FilmSession N-ACTION command message.");
        }

        m_Association.send(m_PresentationContextID, nactionCommandMessage.get(), null);

        m_Association.waitForCommandPDataPDUs();

        if (!m_ReceivedDataHandler.wasSuccessful()) {
            throw new Exception("Failed to get response message for FilmSession N-ACTION");
        }

        if (m_ReceivedDataHandler.hasDataSet()) {
            m_Association.waitForDataPDataPDUs();
        }
    }

    /**
     * Sends an N-DELETE for the film session at m_SessionInstanceUID and checks the response
     * status. It waits for a response data set only when the command announces one.
     */
    private void sendFilmSessionNDELETE() throws Exception {
        m_ReceivedDataHandler.reset();

        // create the N-DELETE
        PMNDeleteRequestCommandMessage cmdMsg = new PMNDeleteRequestCommandMessage("1.2.840.10008.5.1.1.1",
                m_SessionInstanceUID);
        m_Association.send(m_PresentationContextID, cmdMsg.getBytes(), null);

        m_Association.waitForCommandPDataPDUs();

        if (!m_ReceivedDataHandler.wasSuccessful()) {
            throw new Exception("Failed to get response message for FilmSession N-DELETE");
        }

        if (m_ReceivedDataHandler.hasDataSet()) {
            m_Association.waitForDataPDataPDUs();
        }
    }

    /**
     * Response handler shared by all requests on the association. The association calls
     * evaluateStatusAndSetSuccess for each response command and makeUseOfDataSet for each response
     * data set. The send methods read the last stored attribute list from it, which is the command
     * or the data set depending on what arrived last. reset must be called before each request so
     * results do not carry over.
     */
    private class PrintMsgResponseHandler extends CompositeResponseHandler {

        private boolean m_Done = false;
        private AttributeList m_AttributeList;
        private boolean m_HasDataSet;
        private int m_Status = 0;

        PrintMsgResponseHandler(int debugLevel) {
            super();

            // Lets the inherited handler accept data set PDUs as well as command PDUs, which the
            // N-GET and N-CREATE responses need.
            allowData = true;
        }

        @Override
        protected void evaluateStatusAndSetSuccess(AttributeList list) {
            m_AttributeList = list;

            // In DICOM, a Command Data Set Type of 0x0101 means no data set follows. A missing
            // value defaults to -1 and is therefore treated as announcing a data set.
            int dataSetType = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.CommandDataSetType, -1);
            if (dataSetType == 0x0101) {
                m_HasDataSet = false;
            } else {
                m_HasDataSet = true;
            }
            // A missing Status defaults to 0xFFFF and counts as failure. Success covers 0x0000 and
            // the DICOM warning statuses 0x0107 and 0x0116, so warnings do not stop the print.
            m_Status = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, 0xffff);
            success = (m_Status == 0x0000) || (m_Status == 0x0107) || (m_Status == 0x0116);
        }

        @Override
        protected void makeUseOfDataSet(AttributeList list) {
            // Replaces the command list stored above, so getAttributeList returns the data set
            // once it has arrived.
            m_AttributeList = list;
        }

        @Override
        public void setDone(boolean done) {
            super.setDone(done);

            m_Done = true;
        }

        public boolean hasDataSet() {
            return m_HasDataSet;
        }

        public AttributeList getAttributeList() {
            return m_AttributeList;
        }

        /**
         * Clears the per-response state and the inherited success flag, so a request whose
         * response never arrives reads as unsuccessful.
         */
        public void reset() {
            m_Done = false;
            m_AttributeList = null;
            m_HasDataSet = false;
            success = false;
        }
    }

    /**
     *
     * Can be used for development tests
     *
     */
    public static void main(String[] args) {
        // Builds a minimal image from a file and prints it with portrait orientation and
        // magnification 1.0. It passes no imaging proxy and no patient, then writes the original
        // image back out to a file.
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setImageType(CImage.TYPE_PAN);
        imageInfo.setImageSource(1);

        // Arguments: [image file] [called AE title] [host] [port]; the peer defaults to this machine.
        File file = new File(args.length > 0 ? args[0] : "c:/temp/frames/100_8.tif");
        BufferedImage bimage = null;
        try {
            bimage = ImageIO.read(file);
        } catch (Exception e) {
            RxLogWriter.LOG.debug("Failed to read " + file.getAbsoluteFile() + "\n" + e);
            return;
        }

        CImage cimage = new CImage(imageInfo, null);
        CDecodedImage cdimage = new CDecodedImage(cimage);

        cdimage.setImage(bimage);

        String callingAETitle = "ROMEXIS";
        String calledAETitle = "MERGE_PRINT_SCP";
        String hostName = "localhost";
        int port = 104;

        // These overwrite the values set just above, so only the arguments or these fallbacks
        // reach the association.
        calledAETitle = args.length > 1 ? args[1] : "KODAK1860";
        hostName = args.length > 2 ? args[2] : "127.0.0.1";
        port = args.length > 3 ? Integer.parseInt(args[3]) : 5040;

        DicomAe ae = new DicomAe();
        ae.setAeTitle(calledAETitle);
        ae.setHostName(hostName);
        ae.setPortNumber(port);

        // No further AE attributes are set, so printImage logs "Default" for film size and
        // magnification type.
        CDicomAe cae = new CDicomAe(ae, null, null);

        DcmPrint prnt = new DcmPrint();
        try {
            // A print failure is only logged here, and the method returns without writing the
            // output image.
            prnt.printImage(cdimage, "PORTRAIT", 1.0, cae, callingAETitle, null, null);
        } catch (Throwable e) {
            RxLogWriter.LOG.debug("print failed\n" + e);
            return;
        }

        try {
            // Writes the image returned by getOrigImage rather than the one read from the input
            // file; a write failure is logged and not thrown.
            bimage = cdimage.getOrigImage();
            ImageIO.write(bimage, "tif", new File("c:/temp/100_8_out.tif"));
        } catch (Exception e) {
            RxLogWriter.LOG.debug("Failed to read " + file.getAbsoluteFile() + "\n" + e);
        }
    }

}
