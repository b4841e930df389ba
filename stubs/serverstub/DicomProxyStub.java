// Stands in for the outside server host's DICOM proxy: the DICOM activity and log records (in the
// server stand-in's Store), the verification (C-ECHO) of a DICOM peer through the PixelMed toolkit,
// and the worklist and patient root queries the server sends for a client, through the program's
// own SCUs (DcmWorklistScu, PMFindSOPClassSCU), and the retrieve's C-MOVE to the server's AE
// (PMMoveSOPClassSCU), and the storage commitment the server asks for a client
// (PMStorageCommitmentSOPClassSCU). The server's storage SCP that would receive and import the
// moved images, and the server's own storage of an image, are not done by this stand-in: the
// latter answers with an exception saying so.
package serverstub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Optional;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.LongStringAttribute;
import com.lansazo.dicom.TagFromName;
import com.lansazo.network.PMFindSOPClassSCU;
import com.lansazo.network.PMMoveSOPClassSCU;
import com.lansazo.network.PMStorageCommitmentSOPClassSCU;
import com.lansazo.network.PMVerificationSOPClassSCU;
import com.pixelmed.network.IdentifierHandler;

import ralradex.typesg.GlobalSetting;

import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CLogEntry;
import sellemex.types.CStudy;
import sellemex.types.StorageParameters;
import sellemex.typesg.DicomActivity;
import sellemex.typesg.DicomLogEntry;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;
import solmetra.typesg.WorklistEntry;

import valroro.iserver.IDicomProxy;
import valroro.pmnetwork.PMAssociationFactory;
import valroro.service.DcmStorageScu;
import valroro.service.DcmWorklistScu;
import valroro.types.CQRData;
import valroro.types.CQREntry;
import valroro.types.CQRStudyEntry;
import valroro.types.CWorklistEntry;
import valroro.types.DicomScuTlsStrategy;
import valroro.types.IDicomResponseLogger;

/**
 * Activities and log entries are kept in insertion order; the selects give the newest first.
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

	/**
	 * C-ECHO to the peer with the client's own SCU, on the arguments in the order the client sends
	 * them (the peer's AE title first, whatever the interface's names say); a failure reaches the
	 * caller as the SCU's exception.
	 */
	@Override
	public void doVerification(String host, int port, String[] transferSyntaxes, String calledAeTitle, String callingAeTitle, int debugLevel,
			IDicomResponseLogger logger, DicomScuTlsStrategy tlsStrategy) throws Exception {
		new PMVerificationSOPClassSCU(host, port, transferSyntaxes, calledAeTitle, callingAeTitle, debugLevel, logger, tlsStrategy);
	}

	private static Exception notServed(String what) {
		return new Exception(what + " from the server is not done by the server stand-in");
	}

	@Override
	public boolean storeImage(int iLoginId, CPatient patient, CDicomAe receiver, CImage cimg, boolean compress, CStudy cstudy, StorageParameters sParms)
			throws Exception {
		throw notServed("DICOM storage");
	}

	/** The commitment requests sent for clients, by transaction UID, until their status is asked. */
	private final HashMap<String, PMStorageCommitmentSOPClassSCU> m_Commitments = new HashMap<>();

	/**
	 * As DcmStorageScu calls it: the referenced SOP class, the SOP instance UIDs, two-association
	 * mode, the N-EVENT port and the debug level. The N-ACTION goes out from the server's AE
	 * (PMStorageCommitmentSOPClassSCU); the answer is the transaction UID.
	 */
	@Override
	public String doStorageCommitment(CDicomAe receiver, String studyInstanceUid, String[] seriesInstanceUids, boolean useTls, int retries,
			int responseTimeout) throws Exception {
		String serverAe = serverAeTitle();
		PMStorageCommitmentSOPClassSCU scu = new PMStorageCommitmentSOPClassSCU(
				PMAssociationFactory.createNewAssociationInitiator(receiver, serverAe, DcmStorageScu.getPresentationContextsForStorageCommitment(receiver),
						null, Optional.empty(), Optional.empty()),
				serverAe, studyInstanceUid, seriesInstanceUids, useTls, retries, responseTimeout, Optional.empty(), this);
		synchronized (m_Commitments) {
			m_Commitments.put(scu.getTransactionUID(), scu);
		}
		return scu.getTransactionUID();
	}

	/** The commitment status of the transaction (1 committed); 2 for a transaction not sent here. */
	@Override
	public int getCommitmentStatus(String seriesImageUid, int responseTimeout) throws Exception {
		PMStorageCommitmentSOPClassSCU scu;
		synchronized (m_Commitments) {
			scu = m_Commitments.remove(seriesImageUid);
		}
		return scu == null ? 2 : scu.getCommitmentStatus(responseTimeout);
	}

	/** The server's calling AE title: global setting 174 (as the client shows it), else ROMEXIS_SCU. */
	private String serverAeTitle() {
		for (GlobalSetting gs : m_Store.all(GlobalSetting.class))
			if (gs.getSKey() == 174 && gs.getStringValue() != null && !gs.getStringValue().isEmpty())
				return gs.getStringValue();
		return "ROMEXIS_SCU";
	}

	/** The client passes the start date from in the second argument. */
	@Override
	public LinkedList<CWorklistEntry> doWorklistQuery(CDicomAe receiver, int compressionLevel, CWorklistEntry query, IDicomResponseLogger logger)
			throws Exception, Throwable {
		LinkedList<CWorklistEntry> found = new DcmWorklistScu().makeWorklistQuery(receiver, serverAeTitle(), compressionLevel, query);
		if (logger != null)
			logger.setLogText("Worklist C-FIND to " + receiver.getAe().getAeTitle() + ": " + (found == null ? 0 : found.size()) + " entries");
		return found;
	}

	private static final String PATIENT_ROOT_FIND = "1.2.840.10008.5.1.4.1.2.1.1";

	/**
	 * A patient root C-FIND with the client's filter, then one at study level for each patient
	 * found; the studies are mapped by patient ID. The third argument is the calling AE title.
	 */
	@Override
	public CQRData doPatientRootQuery(AttributeList queryAttributes, CDicomAe receiver, String sAtLevel, IDicomResponseLogger logger,
			CDicomActivity dicomActivity) throws Exception {
		String callingAe = sAtLevel == null || sAtLevel.isEmpty() ? serverAeTitle() : sAtLevel;
		ArrayList<AttributeList> patients = find(receiver, callingAe, queryAttributes, logger);
		ArrayList<CQREntry> entries = new ArrayList<>();
		HashMap<String, ArrayList<CQRStudyEntry>> studies = new HashMap<>();
		for (AttributeList p : patients) {
			String id = Attribute.getSingleStringValueOrEmptyString(p, TagFromName.PatientID);
			Person person = new Person();
			person.setExternalID(id);
			String[] name = Attribute.getSingleStringValueOrEmptyString(p, TagFromName.PatientName).split("\\^", -1);
			person.setLastName(name[0]);
			person.setFirstName(name.length > 1 ? name[1] : "");
			String birth = Attribute.getSingleStringValueOrEmptyString(p, TagFromName.PatientBirthDate);
			if (birth.matches("\\d{8}"))
				person.setDateOfBirth(Integer.parseInt(birth));
			person.setGender(Attribute.getSingleStringValueOrNull(p, TagFromName.PatientSex));
			CQREntry entry = new CQREntry();
			entry.setCPatient(new CPatient(person, null));
			entry.setNumberOfStudiesFromTag(Attribute.getSingleStringValueOrNull(p, TagFromName.NumberOfPatientRelatedStudies));

			AttributeList studyFilter = new AttributeList();
			put(studyFilter, new CodeStringAttribute(TagFromName.QueryRetrieveLevel), "STUDY");
			put(studyFilter, new LongStringAttribute(TagFromName.PatientID), id);
			for (AttributeTag t : new AttributeTag[] { TagFromName.StudyInstanceUID, TagFromName.StudyDate, TagFromName.StudyTime,
					TagFromName.AccessionNumber, TagFromName.StudyID, TagFromName.StudyDescription, TagFromName.ModalitiesInStudy,
					TagFromName.NumberOfStudyRelatedSeries, TagFromName.NumberOfStudyRelatedInstances })
				studyFilter.put(com.pixelmed.dicom.AttributeFactory.newAttribute(t));
			ArrayList<CQRStudyEntry> list = new ArrayList<>();
			for (AttributeList st : find(receiver, callingAe, studyFilter, null)) {
				CQRStudyEntry se = new CQRStudyEntry(date(st, TagFromName.StudyDate), date(st, TagFromName.StudyTime),
						Attribute.getSingleStringValueOrEmptyString(st, TagFromName.AccessionNumber),
						Attribute.getSingleStringValueOrEmptyString(st, TagFromName.StudyInstanceUID));
				se.setStudyID(Attribute.getSingleStringValueOrEmptyString(st, TagFromName.StudyID));
				se.setDescription(Attribute.getSingleStringValueOrEmptyString(st, TagFromName.StudyDescription));
				se.setModalities(Attribute.getDelimitedStringValuesOrEmptyString(st, TagFromName.ModalitiesInStudy));
				se.setNumberOfSeriesFromTag(Attribute.getSingleStringValueOrNull(st, TagFromName.NumberOfStudyRelatedSeries));
				se.setNumberOfInstancesFromTag(Attribute.getSingleStringValueOrNull(st, TagFromName.NumberOfStudyRelatedInstances));
				list.add(se);
			}
			entry.setCalculatedNumberOfStudies(list.size());
			studies.put(id, list);
			entries.add(entry);
		}
		if (logger != null)
			logger.setLogText("C-FIND to " + receiver.getAe().getAeTitle() + ": " + entries.size() + " patients");
		return new CQRData(entries, studies);
	}

	/** The matches of one patient root C-FIND (the final response, which carries no identifier, left out). */
	private static ArrayList<AttributeList> find(CDicomAe receiver, String callingAe, AttributeList filter, IDicomResponseLogger logger)
			throws Exception {
		ArrayList<AttributeList> found = new ArrayList<>();
		new PMFindSOPClassSCU(receiver, callingAe, PATIENT_ROOT_FIND, filter, new IdentifierHandler() {
			@Override
			public void doSomethingWithIdentifier(AttributeList list) {
				if (list.get(TagFromName.QueryRetrieveLevel) != null || list.get(TagFromName.PatientID) != null)
					found.add(list);
			}
		}, 0, logger);
		return found;
	}

	/** The leading digits of a DA or TM value as a number (0 when none). */
	private static int date(AttributeList list, AttributeTag tag) {
		String v = Attribute.getSingleStringValueOrEmptyString(list, tag).replaceAll("[^0-9.]", "");
		int dot = v.indexOf('.');
		v = dot >= 0 ? v.substring(0, dot) : v;
		return v.isEmpty() ? 0 : Integer.parseInt(v.length() > 8 ? v.substring(0, 8) : v);
	}

	private static void put(AttributeList list, Attribute a, String value) throws Exception {
		a.addValue(value);
		list.put(a);
	}

	/** A patient root C-MOVE of the matches to the server's AE (setting 174); the third argument is the calling AE title. */
	@Override
	public boolean doPatientRootRetrieve(CUser user, int importWithMode, AttributeList queryAttributes, CDicomAe receiver, String sAtLevel,
			IDicomResponseLogger logger) throws Exception {
		return move("1.2.840.10008.5.1.4.1.2.1.2", queryAttributes, receiver, sAtLevel, logger);
	}

	/** A study root C-MOVE of the matches to the server's AE (setting 174); the third argument is the calling AE title. */
	@Override
	public boolean doStudyRootRetrieve(CUser user, int importWithMode, AttributeList queryAttributes, CDicomAe receiver, String sAtLevel,
			IDicomResponseLogger logger) throws Exception {
		return move("1.2.840.10008.5.1.4.1.2.2.2", queryAttributes, receiver, sAtLevel, logger);
	}

	/**
	 * The peer sends the matched objects to the move destination, the server's own AE; receiving
	 * and importing them is the server's storage SCP, which this stand-in does not run.
	 */
	private boolean move(String sopClass, AttributeList identifier, CDicomAe receiver, String callingAe, IDicomResponseLogger logger) throws Exception {
		new PMMoveSOPClassSCU(receiver, callingAe == null || callingAe.isEmpty() ? serverAeTitle() : callingAe, serverAeTitle(), sopClass,
				identifier, logger, this, 0);
		return true;
	}

	/**
	 * As the activity log calls it: the most entries to give (newest first), the start date and time
	 * from and to (0: open), the transfer states and the directions (connection types) to keep
	 * (empty: all).
	 */
	@Override
	public ArrayList<CDicomActivity> selectCDicomActivities(int iStart, int iLimit, int iUser, int iDateFrom, int iDateTo, Integer[] types,
			Integer[] states) {
		long from = (long) iLimit * 1000000L + iUser;
		long to = iDateFrom == 0 ? Long.MAX_VALUE : (long) iDateFrom * 1000000L + (iDateTo == 0 ? 235959 : iDateTo);
		ArrayList<CDicomActivity> found = new ArrayList<>();
		for (CDicomActivity a : m_Store.all(CDicomActivity.class)) {
			DicomActivity raw = a.getRawActivity();
			long start = (long) raw.getStartDate() * 1000000L + raw.getStartTime();
			if (start >= from && start <= to && in(types, raw.getTransferStatus()) && in(states, raw.getConnectionType()))
				found.add(0, a);
		}
		return iStart > 0 && found.size() > iStart ? new ArrayList<>(found.subList(0, iStart)) : found;
	}

	private static boolean in(Integer[] values, int value) {
		if (values == null || values.length == 0)
			return true;
		for (Integer v : values)
			if (v != null && v == value)
				return true;
		return false;
	}

	/** The activity gets the next activity ID (the client finishes only activities with one). */
	@Override
	public CDicomActivity insertCDicomActivity(CDicomActivity entry) {
		synchronized (m_Store) {
			if (entry.getRawActivity().getActivityID() <= 0) {
				int max = 0;
				for (CDicomActivity a : m_Store.all(CDicomActivity.class))
					max = Math.max(max, a.getRawActivity().getActivityID());
				entry.getRawActivity().setActivityID(max + 1);
			}
			return m_Store.insert(entry);
		}
	}

	@Override
	public int updateCDicomActivity(CDicomActivity entry) {
		for (CDicomActivity a : m_Store.all(CDicomActivity.class))
			if (a.getRawActivity().getActivityID() == entry.getRawActivity().getActivityID()) {
				m_Store.update(a, entry);
				return 1;
			}
		return 0;
	}

	@Override
	public CLogEntry insertCDicomLog(CLogEntry entry) {
		return m_Store.insert(entry);
	}

	/**
	 * As the activity log's message tab calls it: the most entries to give (newest first), the date
	 * and time from and to (0: open), the severities (empty: all), the study instance UID (empty:
	 * any) and the activity ID (0 or less: any).
	 */
	@Override
	public ArrayList<CLogEntry> selectCLogEntries(int iStart, int iLimit, int iUser, int iDateFrom, int iDateTo, Integer[] iLogTypes, String sSearch,
			int iDecorRes) {
		long from = (long) iLimit * 1000000L + iUser;
		long to = iDateFrom == 0 ? Long.MAX_VALUE : (long) iDateFrom * 1000000L + (iDateTo == 0 ? 235959 : iDateTo);
		ArrayList<CLogEntry> found = new ArrayList<>();
		for (CLogEntry e : m_Store.all(CLogEntry.class)) {
			DicomLogEntry raw = e.getRawDicomLog();
			long at = (long) raw.getDateTime() * 1000000L + raw.getTimeTime();
			String study = raw.getStudyUID();
			if (at >= from && at <= to && in(iLogTypes, raw.getSeverity()) && (iDecorRes <= 0 || raw.getActivityID() == iDecorRes)
					&& (sSearch == null || sSearch.isEmpty() || sSearch.equals(study)))
				found.add(0, e);
		}
		return iStart > 0 && found.size() > iStart ? new ArrayList<>(found.subList(0, iStart)) : found;
	}

	/** The entries of the activity, and when a study instance UID is given, those of that study. */
	@Override
	public ArrayList<CLogEntry> selectCLogEntriesForActivity(int iActivity, String sSearch) {
		ArrayList<CLogEntry> found = new ArrayList<>();
		for (CLogEntry e : m_Store.all(CLogEntry.class))
			if (e.getRawDicomLog().getActivityID() == iActivity || (sSearch != null && !sSearch.isEmpty() && sSearch.equals(e.getRawDicomLog().getStudyUID())))
				found.add(e);
		return found;
	}

	@Override
	public boolean deleteWorklistEntry(WorklistEntry entry) {
		return m_Store.delete(entry);
	}
}
