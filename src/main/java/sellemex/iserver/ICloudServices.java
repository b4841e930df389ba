package sellemex.iserver;

import java.io.File;
import java.io.InputStream;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.cloud.ICloudCaselistWorker;
import ralradex.stream.SerializableRmiInputStream;
import ralradex.tools.CloudCaseParams;
import ralradex.tools.ITransferInfo;

import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.CloudContact;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CImage;
import sellemex.types.SerializableCloudCaseList;

import solmetra.typesg.Person;

/**
 * Internal Cloud Services.
 *
 */
public interface ICloudServices extends Remote {
	
	/**
	 * Every method here declares RemoteException, as a Remote interface requires, so any call can
	 * fail on the connection alone. This method returns the key itself, while the variant below
	 * answers with a response carrier instead.
	 */
	String getUsersPublicKey(String userId) throws RemoteException, Exception;
	
	CloudResponseCarrier getUsersPublicKeyInResponse(String userId) throws RemoteException, Exception;
	
	int setUsersPublicKey(String userId,String pubKey) throws RemoteException, Exception;

	/**
	 * Takes only a user name and password, unlike the four-argument setAuthenticated on the
	 * connection proxy.
	 */
	CloudResponseCarrier setAuthenticated(String username,String password) throws RemoteException, Exception;
	
	boolean isAuthenticated(String username) throws RemoteException, Exception;
	
	void setPrivKey(String privKey) throws RemoteException, Exception;
	
	void setPubKey(String pubKey) throws RemoteException, Exception;
	
	String getKonakartId()throws RemoteException, Exception;
	
	String getSendersKonakartId(String sender)throws RemoteException, Exception;
	
	int deleteFile(String filename)throws RemoteException, Exception;
	
	int importFileWS(String filename, int transferId, ITransferInfo info) throws RemoteException, Exception;
	
	/**
	 * Three booleans sit side by side after the mail addresses, so swapping noEncryption, noDelete
	 * or exitAfterCases still compiles. Keep this order when editing callers.
	 */
	int exportFileWS(String filename, int transferId, ITransferInfo info,
			boolean noEncryption, String drMail, String usrMail, boolean noDelete, boolean exitAfterCases, int lang)throws RemoteException, Exception;
	
	/**
	 * Most patient fields are positional Strings and booleans of the same type. A reordered
	 * argument compiles without complaint, so callers must match this sequence exactly, including
	 * the three booleans at the end.
	 */
	CloudResponseCarrier createCase(String path,String sender,int lang,String cname,CloudCaseParams ccparams,
			String pfirst,String plast,String pbirth,boolean pmale,boolean pfemale,boolean presc,String pnote,
			boolean semail,String email, boolean downOnSend, boolean zipFiles, boolean delZip)throws RemoteException, Exception;
	
	CloudResponseCarrier addReceiverData(String filename,String mailString,
			CloudCaseParams ccparams,String message)throws RemoteException, Exception;
	
	int setXMLFile(String caseId, String xmlFilename) throws RemoteException, Exception;
	
	SerializableRmiInputStream getXMLFileAsStream(String caseId) throws RemoteException, Exception;
	
	int testConnection()throws RemoteException, Exception;
	
	CloudAccountInfo getCloudAccountInformation(String username)throws RemoteException, Exception;
	
	String getNewCloudCaseId()throws RemoteException, Exception;
	
	CloudCaseParams getCloudCaseParams(String casenumber)throws RemoteException, Exception;
	
	List<CloudContact> getContactList()throws RemoteException, Exception;
	
	List<CloudContact> searchContacts(String lastName, String firstName, String email, String birthDate, String zipCode)throws RemoteException, Exception;
	
	/**
	 * Shares the name, email and birth date fields of searchContacts, but ends with an int where
	 * the search takes a zip code.
	 */
	void setOrUpdateContact(String lastName, String firstName, String email, String birthDate, int anrede)throws RemoteException, Exception;
	
	SerializableRmiInputStream streamFileFromServerToClient(String filenameWithPath) throws RemoteException, Exception;
	
	SerializableRmiInputStream streamAbsoluteFileFromServerToClient(String filename) throws RemoteException, Exception;

	boolean deleteTransferFile(String filenameWithPath, int transferId) throws RemoteException, Exception;
	
	/**
	 * Takes the data as a stream and returns a String. moveFileFromClientToServer below takes a
	 * byte array and a target name instead.
	 */
	String streamFileFromClientToServer(InputStream inputStream) throws RemoteException, Exception;
	
	/**
	 * Moves the ByteArray to a specific location on the server and adds _1 to the file name if a file with the same name already exists.
	 * 
	 * @param fileData {@code byte[]} of data to write on drive.
	 * @param fileName {@code String} for the file name and path.
	 * @return The new name of the file following the scheme fileName_x.ext
	 * @throws RemoteException
	 * @throws Exception
	 */
	String moveFileFromClientToServer(byte[] fileData, String fileName) throws RemoteException, Exception;
	
	/**
	 * Adds a AbstractCaselist worker implementation which will be used for all updating tasks.
	 * 
	 * @param caselistWorker
	 * @throws RemoteException
	 * @throws Exception
	 */
	void addCaselistWorker(ICloudCaselistWorker caselistWorker) throws RemoteException, Exception;
	
	/**
	 * Removes a AbstractCaselist worker implementation. This worker will not be used anymore.
	 * 
	 * @param caselistWorker
	 * @throws RemoteException
	 * @throws Exception
	 */
	void removeCaselistWorker(ICloudCaselistWorker caselistWorker) throws RemoteException, Exception;
	
	/**
	 * Tries to resolve the path of the file from the filename. Executes an MD5 check sum after resolving the filename.
	 * 
	 * @param filename A filename from the clients file system.
	 * @return {@code true} if a file with the same MD5 check sum has been found in the download directory.
	 * @throws RemoteException
	 * @throws Exception
	 */
	boolean isFileInDownloadDir(String filename) throws RemoteException, Exception;
	
	/**
	 * The File and String overloads share a name, so a bare null argument is ambiguous at compile
	 * time unless it is cast.
	 */
	boolean isFileOnServer(File file) throws RemoteException, Exception;
	
	boolean isFileOnServer(String filename) throws RemoteException, Exception;
	
	/**
	 * Calculates the MD5 checksum for a given file.
	 * 
	 * @param filename A file name in download folder.
	 * @return The MD5 checksumm in hex decimal.
	 * @throws RemoteException
	 * @throws Exception
	 */
	String getFileMd5OnServerDlFolder(String filename) throws RemoteException, Exception;
	
	/**
	 * Imports the CaseList and returns the caselist of the cases
	 * set up in the current client cloud folder.
	 * 
	 * @return The complete and up to date importet cloud cases in the currently set up cloud folder.
	 * @throws RemoteException
	 * @throws Exception
	 */
	SerializableCloudCaseList getCloudCasesList() throws RemoteException, Exception;
	
	/**
	 * Starts a complete update process on the caselist for all active import and export cases.
	 * 
	 * @throws RemoteException
	 * @throws Exception
	 */
	void updateCloudCases() throws RemoteException, Exception;
	
	boolean hookListenerToDownload(String filename, ITransferInfo info) throws RemoteException, Exception; 
	
	boolean hookListenerToUpload(String filename, ITransferInfo info) throws RemoteException, Exception; 
	
	CloudResponseCarrier getAuthenticationResponse()throws RemoteException, Exception;
	
	/**
	 * These overloads differ only in how the case is named, by object or by id. A null first
	 * argument must be cast to pick one.
	 */
	void updateInternalStatus(CCloudCaseBase cloudCase, int newState) throws RemoteException, Exception;
	
	void updateInternalStatus(String caseId, int newState) throws RemoteException, Exception;
	
	CCloudCaseBase getCloudCaseListObj(String caseId) throws RemoteException, Exception;
	
	/**
	 *  Adds a new CCloudCaseBase to the caselist if it is not already there
	 *  
	 * @param caseBase CCloudCaseBase to add.
	 * @throws RemoteException
	 * @throws Exception
	 */
	void addToCloudCasesList(CCloudCaseBase caseBase) throws RemoteException, Exception; 
	
	/**
	 * Takes both a time and an active flag, and the boolean result is its only success signal.
	 */
	boolean retryUpload(CCloudCaseBase caseBase, long time, boolean active) throws RemoteException, Exception;
	
	/**
	 * Removes the UploadTaskHelper from CloudServices set of finished retries.
	 * 
	 * @param caseId
	 * @throws RemoteException
	 * @throws Exception
	 */
	void removeFinishedRetryTaskFromList(String caseId) throws RemoteException, Exception;
	
	int getCaseCreatorId(String caseId) throws RemoteException, Exception;
	
	void addImageListToCache(CImage image, boolean withThumb, boolean withPixel) throws RemoteException, Exception;
	
	/**
	 * The date is carried as an int, not a date type, so the getter and setter must agree on its
	 * encoding.
	 */
	int getCasesDateFrom()throws RemoteException, Exception;
	
	void setCasesDateFrom(int newDate)throws RemoteException, Exception;
	
	/**
	 * @return {@link String} The username who currently is authenticated with the cloud server.
	 * @throws RemoteException
	 * @throws Exception
	 */
	String getCurrentUser() throws RemoteException, Exception;

	String getNewPatientUUID() throws RemoteException, Exception;

	List<CloudContact> getCaseReceiversList(String fileName) throws RemoteException, Exception;
	
	void updateCasePatient(String caseId, Person person) throws RemoteException, Exception;
}
