// Stands in for the outside server host's DICOM proxy: the DICOM activity and log records (in the
// server stand-in's Store) and the verification (C-ECHO) of a DICOM peer, through the PixelMed
// toolkit. The server's own transfers to peers (storage, commitment, worklist, query/retrieve) are
// not done by this stand-in: they answer with an exception saying so.
package serverstub;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.network.VerificationSOPClassSCU;

import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CLogEntry;
import sellemex.types.CStudy;
import sellemex.types.StorageParameters;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.WorklistEntry;

import valroro.iserver.IDicomProxy;
import valroro.types.CQRData;
import valroro.types.CWorklistEntry;
import valroro.types.DicomScuTlsStrategy;
import valroro.types.IDicomResponseLogger;

/**
 * Activities and log entries are kept in insertion order; the selects page through them.
 */
public class DicomProxyStub implements IDicomProxy {

	private final Store m_Store;

	public DicomProxyStub(Store store) {
		m_Store = store;
	}

	@Override
	public boolean isAlive() {
		return true;
	}

	/** C-ECHO to the peer; a failure reaches the caller as PixelMed's exception. */
	@Override
	public void doVerification(String host, int port, String[] cipherSuites, String callingAeTitle, String calledAeTitle, int timeout,
			IDicomResponseLogger logger, DicomScuTlsStrategy tlsStrategy) throws Exception {
		new VerificationSOPClassSCU(host, port, calledAeTitle, callingAeTitle, false, 0);
		if (logger != null)
			logger.setLogText("C-ECHO " + callingAeTitle + " -> " + calledAeTitle + "@" + host + ":" + port + ": success");
	}

	private static Exception notServed(String what) {
		return new Exception(what + " from the server is not done by the server stand-in");
	}

	@Override
	public boolean storeImage(int iLoginId, CPatient patient, CDicomAe receiver, CImage cimg, boolean compress, CStudy cstudy, StorageParameters sParms)
			throws Exception {
		throw notServed("DICOM storage");
	}

	@Override
	public String doStorageCommitment(CDicomAe receiver, String studyInstanceUid, String[] seriesInstanceUids, boolean useTls, int retries,
			int responseTimeout) throws Exception {
		throw notServed("Storage commitment");
	}

	@Override
	public int getCommitmentStatus(String seriesImageUid, int responseTimeout) throws Exception {
		throw notServed("Storage commitment");
	}

	@Override
	public LinkedList<CWorklistEntry> doWorklistQuery(CDicomAe receiver, int compressionLevel, CWorklistEntry query, IDicomResponseLogger logger)
			throws Exception {
		throw notServed("Worklist query");
	}

	@Override
	public CQRData doPatientRootQuery(AttributeList queryAttributes, CDicomAe receiver, String sAtLevel, IDicomResponseLogger logger,
			CDicomActivity dicomActivity) throws Exception {
		throw notServed("Query");
	}

	@Override
	public boolean doPatientRootRetrieve(CUser user, int importWithMode, AttributeList queryAttributes, CDicomAe receiver, String sAtLevel,
			IDicomResponseLogger logger) throws Exception {
		throw notServed("Retrieve");
	}

	@Override
	public boolean doStudyRootRetrieve(CUser user, int importWithMode, AttributeList queryAttributes, CDicomAe receiver, String sAtLevel,
			IDicomResponseLogger logger) throws Exception {
		throw notServed("Retrieve");
	}

	@Override
	public ArrayList<CDicomActivity> selectCDicomActivities(int iStart, int iLimit, int iUser, int iDateFrom, int iDateTo, Integer[] types,
			Integer[] states) {
		return page(m_Store.all(CDicomActivity.class), iStart, iLimit);
	}

	@Override
	public CDicomActivity insertCDicomActivity(CDicomActivity entry) {
		return m_Store.insert(entry);
	}

	@Override
	public int updateCDicomActivity(CDicomActivity entry) {
		for (CDicomActivity a : m_Store.all(CDicomActivity.class))
			if (Store.getID(a) == Store.getID(entry)) {
				m_Store.update(a, entry);
				return 1;
			}
		return 0;
	}

	@Override
	public CLogEntry insertCDicomLog(CLogEntry entry) {
		return m_Store.insert(entry);
	}

	@Override
	public ArrayList<CLogEntry> selectCLogEntries(int iStart, int iLimit, int iUser, int iDateFrom, int iDateTo, Integer[] iLogTypes, String sSearch,
			int iDecorRes) {
		LinkedList<CLogEntry> found = new LinkedList<>();
		for (CLogEntry e : m_Store.all(CLogEntry.class))
			if (sSearch == null || sSearch.isEmpty() || String.valueOf(e).toLowerCase().contains(sSearch.toLowerCase()))
				found.add(e);
		return page(found, iStart, iLimit);
	}

	@Override
	public ArrayList<CLogEntry> selectCLogEntriesForActivity(int iActivity, String sSearch) {
		ArrayList<CLogEntry> found = new ArrayList<>();
		for (CLogEntry e : selectCLogEntries(0, 0, 0, 0, 0, null, sSearch, 0))
			if (StoreProxy.idsMatch(e, new Object[] { iActivity }))
				found.add(e);
		return found;
	}

	@Override
	public boolean deleteWorklistEntry(WorklistEntry entry) {
		return m_Store.delete(entry);
	}

	private static <T> ArrayList<T> page(List<T> list, int start, int limit) {
		int from = Math.min(Math.max(start, 0), list.size());
		int to = limit > 0 ? Math.min(from + limit, list.size()) : list.size();
		return new ArrayList<>(list.subList(from, to));
	}
}
