package valroro.iserver;

import com.pixelmed.dicom.AttributeList;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

import valroro.types.CQRData;
import valroro.types.CWorklistEntry;
import valroro.types.DicomScuTlsStrategy;
import valroro.types.IDicomResponseLogger;

import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CLogEntry;
import sellemex.types.CStudy;
import sellemex.types.StorageParameters;

import zendania.iserver.IRomexisProxy;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.WorklistEntry;

/**
 * This is the RMI-Interface for getting a session bean remotely from an application server
 * or any other server that can handle Serializable data.
 */
public interface IDicomProxy extends IRomexisProxy {
	
	/**
	 * Performs a DICOM verification (C-ECHO) against the given node.
	 * @param host
	 * @param port
	 * @param cipherSuites
	 * @param callingAeTitle
	 * @param calledAeTitle
	 * @param timeout
	 * @param logger
	 * @param tlsStrategy
	 * @throws RemoteException
	 * @throws Exception
	 */
	public void doVerification
	( String host
	, int port
	, String[] cipherSuites
	, String callingAeTitle
	, String calledAeTitle
	, int timeout
	, IDicomResponseLogger logger
	, DicomScuTlsStrategy tlsStrategy
	) throws RemoteException, Exception;
	/**
	 * StoreSCU Storage of images
	 * @param iLoginId
	 * @param patient
	 * @param receiver
	 * @param cimg
	 * @param compress
	 * @param cstudy
	 * @param sParms
	 * @throws RemoteException
	 * @throws Exception
	 */
	public boolean storeImage(int iLoginId, CPatient patient, CDicomAe receiver, CImage cimg, boolean compress, CStudy cstudy, StorageParameters sParms) throws RemoteException, Exception;
	
	/**
	 * Sends commitment requests and returns instance uids, which have been confirmed to be commitmented
	 * successfully
	 * @param receiver
	 * @param studyInstanceUid
	 * @param seriesInstanceUids
	 * @param useTls
	 * @param retries
	 * @param responseTimeout
	 * @throws RemoteException
	 * @throws Exception
	 */
	public String doStorageCommitment(CDicomAe receiver, String studyInstanceUid, String[] seriesInstanceUids, boolean useTls, int retries, int responseTimeout) throws RemoteException, Exception;
	/**
	 * Get status for ImageUid of a CommitmentQuery
	 * @throws RemoteException
	 * @throws Exception
	 */
	public int getCommitmentStatus(String seriesImageUid, int responseTimeout) throws RemoteException, Exception;
	
	/**
	 * Modality worklist query.
	 * @param receiver
	 * @param compressionLevel
	 * @param query - can be null
	 * @param logger
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<CWorklistEntry> doWorklistQuery
	( CDicomAe receiver
	, int compressionLevel
	, CWorklistEntry query
	, IDicomResponseLogger logger
	) throws RemoteException, Exception, Throwable;
	
	/**
	 * Do a C-Find Query at Patient Root level.
	 * @param queryAttributes Contains all fields for the query, whether or not they have a filter or are return keys.
	 * @param receiver Node to query.
	 * @param sAtLevel Query level.
	 * @param logger Can report status during processing.
	 * @param dicomActivity
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CQRData doPatientRootQuery
	( AttributeList queryAttributes
	, CDicomAe receiver
	, String sAtLevel
	, IDicomResponseLogger logger
	, CDicomActivity dicomActivity) throws RemoteException, Exception;
	/**
	 * Starts receiving data and storing it to the extern image storing location.
	 * @param user
	 * @param importWithMode
	 * @param queryAttributes
	 * @param receiver
	 * @param sAtLevel
	 * @param logger
	 * @throws RemoteException
	 * @throws Exception
	 */
	public boolean doPatientRootRetrieve
	( CUser user
	, int importWithMode
	, AttributeList queryAttributes
	, CDicomAe receiver
	, String sAtLevel
	, IDicomResponseLogger logger
	) throws RemoteException, Exception;
	/**
	 * Study Root counterpart of doPatientRootRetrieve, taking the same arguments in the same
	 * order. sAtLevel and queryAttributes are used against the Study Root model here, which has no
	 * PATIENT level. Keys and level prepared for a patient-root retrieve may therefore not carry
	 * over unchanged.
	 */
	public boolean doStudyRootRetrieve
	( CUser user
	, int importWithMode
	, AttributeList queryAttributes
	, CDicomAe receiver
	, String sAtLevel
	, IDicomResponseLogger logger
	) throws RemoteException, Exception;
	
	//JobLogger
	/**
	 * Creates/registers a COrder as well as a CDicomActivity for a received dicom-study.
	 * @param entry CDicomActivity values to be inserted.
	 * @return CDicomActivity with entity id and referenced COrder id set.
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CDicomActivity insertCDicomActivity ( CDicomActivity entry ) throws RemoteException, Exception;
	/**
	 * Selects all CDicomActivities, depending on given filter criteria.
	 * @param iStart Start index of the selected values. 
	 * @param iLimit Maximum number returned entries.
	 * @param iUser User to filter for, -1 for irrelevant, Integer.MIN_VALUE for NULL.
	 * @param iDateFrom Valid date (int-representation with format yyyyMMdd) of oldest entries.
	 * @param iDateTo Valid date (int-representation with format yyyyMMdd) of latest entries (inclusive).
	 * @param types Types to filter for.
	 * @param states Status to filter for.
	 * @return Matching entries.
	 * @throws RemoteException
	 * @throws Exception
	 */
	public ArrayList<CDicomActivity> selectCDicomActivities
	( int iStart
	, int iLimit
	, int iUser
	, int iDateFrom
	, int iDateTo
	, Integer[] types
	, Integer[] states
	) throws RemoteException, Exception;
	/**
	 * Updates a given CDicomActivity by activityId and optionally changes the state and updates the number of entries.
	 * @param entry Entry from list to transfer database values to.
	 * @return Number of entries affected.
	 * @throws RemoteException
	 * @throws Exception
	 */
	public int updateCDicomActivity ( CDicomActivity entry ) throws RemoteException, Exception;
	
	/**
	 * Creates a new entity in msk_dicomlogging table and returns the id given to it.
	 * @param entry CLogEntry values to be inserted.
	 * @return CLogEntry with entity values set to it's id field set.
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CLogEntry insertCDicomLog ( CLogEntry entry ) throws RemoteException, Exception;

	/**
	 * Selects all CLogEntries used for the activity window in ImageReceiver.
	 * @param iStart Start index of the selected values. 
	 * @param iLimit Maximum number returned entries.
	 * @param iUser User to filter for, -1 for irrelevant, Integer.MIN_VALUE for NULL.
	 * @param iDateFrom Valid date (int-representation with format yyyyMMdd) of oldest entries.
	 * @param iDateTo Valid date (int-representation with format yyyyMMdd) of latest entries (inclusive).
	 * @param iLogTypes LOG_TYPE_* values to filter entries for, if none given, regards all entries.
	 * @param sSearch Search string to filter for, if null or empty, ignores the given string.
	 * @param iDecorRes
	 * @throws RemoteException
	 * @throws Exception
	 */
	public ArrayList<CLogEntry> selectCLogEntries
	( int iStart
	, int iLimit
	, int iUser
	, int iDateFrom
	, int iDateTo
	, Integer[] iLogTypes
	, String sSearch
	, int iDecorRes
	) throws RemoteException, Exception;
	
	/**
	 * Unlike selectCLogEntries, this takes no iStart, iLimit, user or date range. Callers cannot
	 * page the result and get whatever the server returns for iActivity in one list.
	 */
	public ArrayList<CLogEntry> selectCLogEntriesForActivity ( int iActivity, String sSearch ) throws RemoteException, Exception;
	
	/**
	 * Takes a WorklistEntry from solmetra.typesg. That is a different type from the
	 * CWorklistEntry items that doWorklistQuery returns.
	 */
	public boolean deleteWorklistEntry(WorklistEntry entry) throws RemoteException, Exception;
}
