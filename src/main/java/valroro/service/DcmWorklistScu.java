/*
 * Runs a DICOM Modality Worklist C-FIND query as a client. makeWorklistQuery opens an association
 * to the given AE that offers only the worklist FIND SOP class, then installs a response handler
 * and hands over to makeQuery. makeQuery sends one request and loops over the responses. Each
 * pending response's data set is turned into a CWorklistEntry by processWorklistEntry and appended
 * to the shared m_WorklistEntries list, which is returned to the caller. The inner handler records
 * each response's status and attribute list, and makeQuery reads and resets it between responses,
 * using a helper thread with a bounded wait for data PDUs.
 */
package valroro.service;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SequenceItem;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.network.Association;
import com.pixelmed.network.CompositeResponseHandler;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.PresentationContext;
import com.lansazo.network.PresentationContextListFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import valroro.pmdicom.PMWorklistFindRequestCommandMessage;
import valroro.pmdicom.StorageMsgIn;
import valroro.pmnetwork.PMAssociationFactory;
import valroro.types.CWorklistEntry;
import valroro.types.DcmConstants;

import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Per-query state lives in fields rather than locals because the waiter thread started in
 * makeQuery reads m_Association and writes m_WaiterException. Each call of makeWorklistQuery
 * replaces the result list, the association and the handler, so concurrent queries on one instance
 * would share them.
 */
public class DcmWorklistScu {

    private int m_DebugLevel = 10;

    private Association                 m_Association;
    private WorklistMsgResponseHandler m_ReceivedDataHandler;
    /**
     * Volatile because the data-waiter thread writes it and the query thread reads it after the
     * wait. makeQuery clears it at the start of each pending response.
     */
    volatile boolean                    m_WaiterException;
    /**
     * Result of the current query, with one element per pending response that carries a data set.
     * makeWorklistQuery recreates it and processWorklistEntry appends to it.
     */
    LinkedList<CWorklistEntry>         m_WorklistEntries;

    protected LinkedList<PresentationContext> createPresentationContexts(CDicomAe cDicomAe)
            throws NullPointerException, DicomNetworkException {
        // Only one abstract syntax is offered, so the association can carry nothing but worklist
        // FIND. The transfer syntaxes come from the AE's own configuration.
        Set<String> setOfSOPClassUIDs = new HashSet<String>();
        // Modality Worklist Information Model - FIND
        setOfSOPClassUIDs.add("1.2.840.10008.5.1.4.31");

        return PresentationContextListFactory
                .createNewPresentationContextList(setOfSOPClassUIDs, 0,
                        false, true,
                        false, cDicomAe.getTransferSyntaxes(true)
                );
    }

    /**
     * Runs a modality worklist query against the given AE.
     *
     * @param worklistEntry
     *            worklist query characteristics
     * @return worklist response
     */
    public LinkedList<CWorklistEntry> makeWorklistQuery(CDicomAe cae, String callingAETitle, int startDateFrom,
            CWorklistEntry worklistEntry) throws Throwable {
        // Any failure while connecting or querying is logged, aborts the association if one exists
        // and is rethrown unchanged. On error the caller therefore gets an exception and never a
        // partial list.
        try {
            m_WorklistEntries = new LinkedList<CWorklistEntry>();
            // makeQuery later needs the peer to accept one of these presentation contexts for the
            // worklist SOP class; otherwise no suitable context ID exists.
            m_Association = PMAssociationFactory.createNewAssociationInitiator(cae, callingAETitle,
                    createPresentationContexts(cae),
                    null,
                    Optional.empty(), Optional.empty());

            // A fresh handler is made for each query and registered before makeQuery sends
            // anything, so every response reaches it.
            m_ReceivedDataHandler = new WorklistMsgResponseHandler(m_DebugLevel);
            m_Association.setReceivedDataHandler(m_ReceivedDataHandler);

            makeQuery(startDateFrom, worklistEntry);
        } catch (Throwable e) {
            RxLogWriter.LOG.info("DICOM Modality Worklist query failed", true);
            RxLogWriter.LOG.info(e.toString(), false);
            RxLogWriter.LOG.catching(e);

            if (m_Association != null) {
                m_Association.abort();
            }
            throw e;
        }
        // Release happens only after success. Its errors are swallowed so that a completed query
        // still returns its entries.
        try {
            if (m_Association != null) {
                m_Association.release();
            }
        } catch (Throwable e) {
        }

        // The list is created afresh for each query, so it holds only this query's entries and is
        // empty when nothing matched.
        return m_WorklistEntries;
    }

    private void makeQuery(int startDateFrom, CWorklistEntry worklistEntry) throws Throwable {

        PMWorklistFindRequestCommandMessage cmdMsg = new PMWorklistFindRequestCommandMessage();
        // The presentation context accepted for the worklist SOP class fixes the transfer syntax.
        // The identifier is encoded with that same syntax so the peer can decode it.
        byte presentationContextID = m_Association.getSuitablePresentationContextID("1.2.840.10008.5.1.4.31");
        String transferSyntaxUID = m_Association.getTransferSyntaxForPresentationContextID(presentationContextID);
        byte[] msgDataSet = cmdMsg.getAttributeListBytes(transferSyntaxUID, startDateFrom, worklistEntry);
        // Clears any state left from earlier use before the first response can arrive.
        m_ReceivedDataHandler.reset();
        m_Association.send(presentationContextID, cmdMsg.getBytes(), msgDataSet);

        boolean done = false;
        // Each pass handles one C-FIND response. A pending response (0xff00 or 0xff01) adds one
        // entry, while the final status 0 sets done and ends the loop without adding anything. For
        // example, two matches arrive as pending, pending, final and yield a list of two entries.
        do {
            m_Association.waitForCommandPDataPDUs();

            // Any status other than 0, 0xff00 or 0xff01 ends the query with an exception carrying
            // the handler's error text.
            if (!m_ReceivedDataHandler.wasSuccessful()) {
                throw new Exception(
                        "Failed to get command data for Worklist Find Request:" + m_ReceivedDataHandler.getErrorString());
            }

            done = m_ReceivedDataHandler.done();
            RxLogWriter.LOG.debug("DcmWorklistScu:after waitForCommandPDataPDUs:m_ReceivedDataHandler.done():" + done);

            m_WaiterException = false;
            if (!done) {
                // Here the handler still holds the command's attribute list. Without a patient
                // name, the data set counts as not yet received, so a separate thread waits for
                // the data PDUs. Their data set replaces the handler's list through
                // makeUseOfDataSet.
                if (!isDataSetIncluded(m_ReceivedDataHandler.getAttributeList())) {
                    RxLogWriter.LOG.debug("DcmWorklistScu:starting waitForDataPDataPDUs() thread");
                    try {
                        Thread dataWaiter = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    m_Association.waitForDataPDataPDUs();
                                } catch (Exception ex) {
                                    RxLogWriter.LOG.info("DcmWorklistScu:makeQuery() - Failed to get PDataPDUs - " + ex.getMessage(), true);
                                    RxLogWriter.LOG.error(ex);
                                    m_WaiterException = true;
                                }
                            }
                        });
                        dataWaiter.start();

                        // wait at most 600 * 100 ms for the data PDUs
                        int timeout = 0;
                        // Polls every 100 ms for at most 600 rounds, about 60 seconds, instead of
                        // joining. This keeps the wait bounded even if waitForDataPDataPDUs never
                        // returns.
                        while (timeout < 600 && dataWaiter.isAlive()) {
                            Thread.sleep(100);
                            ++timeout;
                        }
                        // After a timeout the waiter is interrupted and the query fails with an
                        // exception below.
                        if (dataWaiter.isAlive()) {
                            RxLogWriter.LOG.debug("DcmWorklistScu:timed out:interrupting waitForDataPDataPDUs()");
                            dataWaiter.interrupt();
                            done = true;
                        }
                    } catch (Exception e) {
                        RxLogWriter.LOG.info("DcmWorklistScu:makeQuery() - Failed to get PDataPDUs - " + e.getMessage(), true);
                        RxLogWriter.LOG.catching(e);
                        done = true;
                    }
                }

                // done is set here only after a timeout or an exception in this thread, and
                // m_WaiterException means the waiter itself failed. In either case no entry is
                // built.
                if (done || m_WaiterException) {
                    throw new Exception("Failed to get data set for Worklist Find Request");
                }
                AttributeList list = m_ReceivedDataHandler.getAttributeList();
                if (list == null) {
                    throw new Exception("Failed to get data from Worklist Find Request:" + m_ReceivedDataHandler.getErrorString());
                }
                processWorklistEntry(list);
            }
            // Cleared after every response so that the next pass sees only the next response's
            // status and list.
            m_ReceivedDataHandler.reset();
        }
        while (!done && !m_WaiterException);
    }

    /**
     * Checks whether the list already holds a data set, judged by the
     * presence of a patient name.
     *
     * @param list
     *            input
     *
     * @return true if data is included, otherwise false
     */
    private boolean isDataSetIncluded(AttributeList list) {
        // A null list counts as no data set, which sends makeQuery into the data-waiting branch.
        if (list == null) {
            return false;
        }
        String patientName = Attribute.getSingleStringValueOrNull(list, TagFromName.PatientName);
        if (patientName != null) {
            return true;
        } else {
            return false;
        }
    }

    private void processWorklistEntry(AttributeList list) {
        CWorklistEntry worklistEntry = new CWorklistEntry();

        // Every item of the scheduled procedure step sequence is visited, and each item overwrites
        // the same fields, so with several items the last one wins. For example, items with
        // modality CT then MR leave MR in the entry.
        SequenceAttribute sa = (SequenceAttribute) list.get(TagFromName.ScheduledProcedureStepSequence);
        if (sa != null) {
            Iterator<SequenceItem> i = sa.iterator();
            while (i.hasNext()) { // for (each item) do
                SequenceItem item = i.next();
                AttributeList sqalist = item.getAttributeList();
                // A missing value yields -1, and only positive values are stored. An absent or
                // zero date therefore leaves whatever an earlier item set.
                int startDate = Attribute.getSingleIntegerValueOrDefault(sqalist, TagFromName.ScheduledProcedureStepStartDate, -1);
                if (startDate > 0) {
                    worklistEntry.setStartDate(startDate);
                }
                int startTime = Attribute.getSingleIntegerValueOrDefault(sqalist, TagFromName.ScheduledProcedureStepStartTime, -1);
                if (startTime > 0) {
                    worklistEntry.setStartTime(RxTimeTools.addMilliseconds(startTime));
                }
                // Unlike date and time, these fields are set even when null. A later item lacking
                // them therefore clears values taken from an earlier item.
                String modality = Attribute.getSingleStringValueOrNull(sqalist, TagFromName.Modality);
                worklistEntry.setModality(modality);

                String name = Attribute.getSingleStringValueOrNull(sqalist, TagFromName.ScheduledPerformingPhysicianName);
                worklistEntry.setPerformingPhysiciansName(name);
                // set worklist id
                String scheduledProcedureStepID = Attribute.getSingleStringValueOrNull(sqalist,
                        TagFromName.ScheduledProcedureStepID);
                worklistEntry.setScheduledProcedureStepID(scheduledProcedureStepID);

                String scheduledProcedureStepDescription = Attribute.getSingleStringValueOrNull(sqalist,
                        TagFromName.ScheduledProcedureStepDescription);
                worklistEntry.setScheduledProcedureStepDescription(scheduledProcedureStepDescription);
            }
        }

        String procID = Attribute.getSingleStringValueOrNull(list, TagFromName.RequestedProcedureID);
        worklistEntry.setRequestedProcedureID(procID);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:RequestedProcedureID:" + procID);

        String procDesc = Attribute.getSingleStringValueOrNull(list, TagFromName.RequestedProcedureDescription);
        worklistEntry.setRequestedProcedureDescription(procDesc);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:RequestedProcedureDescription:" + procDesc);

        String refPhys = Attribute.getSingleStringValueOrNull(list, TagFromName.ReferringPhysicianName);
        worklistEntry.setReferringPhysiciansName(refPhys);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:ReferringPhysicianName:" + refPhys);

        // When this top-level value is null or empty, the name taken from the last scheduled
        // procedure step item stays in the entry.
        String perPhys = Attribute.getSingleStringValueOrNull(list, TagFromName.PerformingPhysicianName);
        // a non-empty top-level value overrides the one from the scheduled procedure step
        if (perPhys != null && perPhys.length() > 0) {
            worklistEntry.setPerformingPhysiciansName(perPhys);
            RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:PerformingPhysicianName:" + perPhys);
        }

        String studyInstanceUID = Attribute.getSingleStringValueOrNull(list, TagFromName.StudyInstanceUID);
        worklistEntry.setStudyInstanceUID(studyInstanceUID);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:StudyInstanceUID:" + studyInstanceUID);

        String studyDescription = Attribute.getSingleStringValueOrNull(list, TagFromName.StudyDescription);
        worklistEntry.setStudyDescription(studyDescription);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:StudyDescription:" + studyDescription);

        String reqPhys = Attribute.getSingleStringValueOrNull(list, TagFromName.RequestingPhysician);
        worklistEntry.setRequestingPhysiciansName(reqPhys);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:RequestingPhysicianName:" + reqPhys);

        String accessionNumber = Attribute.getSingleStringValueOrNull(list, TagFromName.AccessionNumber);
        worklistEntry.setAccessionNumber(accessionNumber);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:AccessionNumber:" + accessionNumber);

        // Patient data is mapped by StorageMsgIn.patientFromAttribList rather than read tag by tag
        // here.
        CPatient cpatient = StorageMsgIn.patientFromAttribList(list);
        worklistEntry.setCPatient(cpatient);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:CPatient:" + cpatient.getPersonID());

        // Private attributes are addressed by a group and element pair from DcmConstants. They are
        // read the same way as standard ones and give null when absent.
        String providerID = Attribute.getSingleStringValueOrNull(list, new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_PROVIDERID_TAG));
        worklistEntry.setProviderID(providerID);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:VGR_PRIVATE_PROVIDERID_TAG:" + providerID);

        String scannerID = Attribute.getSingleStringValueOrNull(list, new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_SCANNERID_TAG));
        worklistEntry.setScannerID(scannerID);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:VGR_PRIVATE_SCANNERID_TAG:" + scannerID);

        String clinicID = Attribute.getSingleStringValueOrNull(list, new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_CLINICID_TAG));
        worklistEntry.setClinicID(clinicID);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:VGR_PRIVATE_CLINICID_TAG:" + clinicID);

        if (m_WorklistEntries == null) {
            m_WorklistEntries = new LinkedList<CWorklistEntry>();
        }
        // Entries are appended in the order the responses arrive.
        m_WorklistEntries.add(worklistEntry);
    }

    /**
     * Receives each response's command and data set through CompositeResponseHandler callbacks. It
     * keeps only the most recent attribute list and status for makeQuery to read.
     */
    private class WorklistMsgResponseHandler extends CompositeResponseHandler {
        private boolean m_Done = false;
        private AttributeList m_AttributeList;
        private boolean m_HasDataSet;
        private int status;

        WorklistMsgResponseHandler(int debugLevel /* ignored */) {
            // allowData is set so that the base handler accepts data PDUs carrying the pending
            // responses' identifiers, not only command PDUs.
            this.allowData = true;
        }

        @Override
        protected void evaluateStatusAndSetSuccess(AttributeList list) {
            m_AttributeList = list;
            // A data set type of 0x0101 is taken to mean no data set. Any other value, including
            // -1 when the tag is missing, marks a data set as present.
            int dataSetType = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.CommandDataSetType, -1);
            if (dataSetType == 0x0101) {
                m_HasDataSet = false;
            } else {
                m_HasDataSet = true;
            }
            // status can be: SUCCESS, PENDING, CANCEL, REFUSED NO
            // RESOURCES,
            // INVALID DATASET, UNABLE TO PROCESS, ERROR CODE
            status = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, 0xffff);
            // A missing status defaults to 0xffff, which is none of the three accepted codes, so
            // success is false. 0xff00 and 0xff01 count as successful but not final, and only 0
            // marks the last response.
            success = (status == 0xff00) || (status == 0xff01) || (status == 0);
            m_Done = (status == 0);
            RxLogWriter.LOG.debug("C-FIND Status " + status);
        }

        /**
         * Reports the last evaluated status, since reset leaves status untouched. Unknown codes
         * are printed in decimal, so a missing status (0xffff) becomes "ERROR CODE:65535".
         */
        public String getErrorString() {
            if (status == 0xa900) {
                return "INVALID DATASET";
            } else if (status == 0xa700) {
                return "REFUSED NO RESOURCES";
            } else if (status == 0xc001) {
                return "UNABLE TO PROCESS";
            } else {
                return "ERROR CODE:" + status;
            }
        }

        @Override
        protected void makeUseOfDataSet(AttributeList list) {
            // Replaces the command's list with the data set, which is the list makeQuery then
            // hands to processWorklistEntry.
            m_AttributeList = list;
        }

        @Override
        public void setDone(boolean done) {
            // m_Done becomes true whatever value is passed, so any call to setDone also ends
            // makeQuery's loop after the current response.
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

        /**
         * Clears the per-response state, including the base class's success flag. A pass whose
         * status was never evaluated therefore reads as unsuccessful rather than inheriting the
         * previous result.
         */
        public void reset() {
            m_Done = false;
            m_AttributeList = null;
            m_HasDataSet = false;
            success = false;
        }

    }

    /**
     * Manual entry point that queries the AE given by the arguments with an entry holding only a
     * patient birth date. The result is discarded and only failures are logged. A non-numeric port
     * argument throws before the try block is reached.
     */
    public static void main(String[] args) {

        String callingAETitle = "ROMEXIS";

        // Arguments: [called AE title] [host] [port]; the peer defaults to this machine.
        DicomAe ae = new DicomAe();
        ae.setAeTitle(args.length > 0 ? args[0] : "MERGE_WORK_SCP");
        ae.setHostName(args.length > 1 ? args[1] : "localhost");
        ae.setPortNumber(args.length > 2 ? Integer.parseInt(args[2]) : 104);
        CDicomAe cae = new CDicomAe(ae, null, null);

        CWorklistEntry worklistEntry = new CWorklistEntry();
        Person person = new Person();
        person.setDateOfBirth(19670629);
        CPatient cpatient = new CPatient(person, null);
        worklistEntry.setCPatient(cpatient);
        int startDateFrom = -1;

        DcmWorklistScu wl = new DcmWorklistScu();
        try {
            wl.makeWorklistQuery(cae, callingAETitle, startDateFrom, worklistEntry);
        } catch (Throwable e) {
            RxLogWriter.LOG.debug("Worklist Query failed\n" + e);
        }
    }
}
