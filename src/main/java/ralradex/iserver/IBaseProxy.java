package ralradex.iserver;

import java.io.File;
import java.rmi.RemoteException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ralradex.tools.RxDateTime;
import ralradex.types.CCertificate;
import ralradex.types.CIHEActor;
import ralradex.types.CKeyStoreEntry;
import ralradex.types.CReceivingFacility;
import ralradex.types.CTaskConfig;
import ralradex.types.ClinicCareVersion;
import ralradex.types.Manual;
import ralradex.types.RomexisKeyStoreException;
import ralradex.types.RomexisVersion;
import ralradex.typesg.Certificate;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;
import ralradex.typesg.ReceivingFacility;
import ralradex.typesg.TaskResult;

import zendania.iserver.IRomexisProxy;

/**
 * Remote interface: any call may cross the network, so every method declares RemoteException
 * alongside its other checked exceptions.
 */
public interface IBaseProxy extends IRomexisProxy
{
	// Server file and folder names
	public static final String FILENAME_LOGO = "logo.png";
	public static final String FILENAME_PMLOGO = "pm.png";
	public static final String FILENAME_FOOTER = "footer.png";
	/**
	 * Folder constants are relative paths that end in a slash, so a file name can be appended
	 * directly without adding a separator.
	 */
	public static final String FOLDER_VIEWR = "viewer/";
	public static final String FOLDER_IMPLANT = "geometries/implants/";
	public static final String FOLDER_ABUTMENT = "geometries/implants/";
	public static final String FOLDER_SLEEVE = "geometries/sleeves/";
	public static final String FOLDER_CDR = "tools/cdrtools/";
	public static final String FOLDER_MANUAL_TOOLS = "tools/manuals/";
	public static final String FOLDER_JRE = "tools/jre/";
	public static final String JRE_ZIP_FILE = "jre.zip";

	public static final String FOLDER_LAB_LAUNCH_BUTTON_ICONS = "lab_launch_icons/";


	// Constants for get/setServerPath
	public static final int SERVER_IMAGE_PATH = 1;
	/**
	 * These values are passed as pathType to getServerPath and setServerPath, so each must stay
	 * distinct from the others.
	 */
	public static final int SERVER_CACHE_PATH = 2;
	public static final int SERVER_ERGO_PATH = 3;
	
	// Telemetry
	void trackedEvent(String eventName) throws RemoteException, Exception;
	/**
	 * The overloads differ only in payload: a single value, string tags, or string tags plus
	 * numeric metrics.
	 */
	void trackedEvent(String eventName, String eventValue) throws RemoteException, Exception;
	void trackedEvent(String eventName, Map<String, String> tags) throws RemoteException, Exception;
	void trackedEvent(String eventName, Map<String, String> tags, Map<String, Double> metrics) throws RemoteException, Exception;
	void trackModule(String moduleName) throws RemoteException, Exception;
	void trackSubModule(String subModuleName) throws RemoteException, Exception;
	/**
	 * true marks the start of a session, false its end.
	 */
	void trackPatientSession(boolean sessionStarts) throws RemoteException, Exception;
	void trackUserSession(boolean sessionStarts, String username) throws RemoteException, Exception;
	void set_usageTrackingOn(boolean on) throws RemoteException, Exception;
	boolean is_usageTrackingOn() throws RemoteException, Exception;
	void createTelemetry() throws RemoteException, Exception;

	ArrayList<CReceivingFacility> selectReceivingFacilities() throws RemoteException, Exception;
	CReceivingFacility selectReceivingFacility(ReceivingFacility recfac) throws RemoteException, Exception;

	CReceivingFacility insertReceivingFacility(CReceivingFacility actor) throws RemoteException, Exception;

	/**
	 * Takes the unedited record next to the edited one, so callers must keep the original copy
	 * until this call returns.
	 */
	CReceivingFacility updateReceivingFacility(CReceivingFacility oldActor, CReceivingFacility newActor) throws RemoteException, Exception;

	void removeActor(CIHEActor actor) throws RemoteException, Exception;

	void removeReceivingFacility(CReceivingFacility actor) throws RemoteException, Exception;

	LinkedList<GlobalSetting> selectGlobalSettings() throws RemoteException, Exception;
	
	/**
	 * As with the single-record updates, the previous and the edited lists are passed together.
	 */
	LinkedList<GlobalSetting> saveGlobalSettings(LinkedList<GlobalSetting> oldSettings, LinkedList<GlobalSetting> newSettings) throws RemoteException, Exception;
	
	/**
	 * Save global settings (delete, update, insert)
	 * 
	 * @param oldSettings
	 * @param newSettings
	 * @param saveMode EditMode 
	 * @return LinkedList<GlobalSetting>
	 */
	LinkedList<GlobalSetting> upsertGlobalSettings(LinkedList<GlobalSetting> oldSettings,
			LinkedList<GlobalSetting> newSettings, int saveMode) throws RemoteException, Exception;
	
	/**
	 * Update global settings value
	 * 
	 * @param orgGS
	 * @return GlobalSetting
	 */
	GlobalSetting replaceGlobalSettingValue(GlobalSetting orgGS) throws RemoteException, Exception;
	
	/**
	 * Insert global setting
	 * 
	 * @param orgGS
	 * @return GlobalSetting
	 */
	GlobalSetting insertGlobalSettingValue(GlobalSetting orgGS) throws RemoteException, Exception;
	
	/**
	 * Returns the server settings value.
	 * @param pathType Path type that we want the value of.
	 */
	String getServerPath(int pathType) throws RemoteException, Exception;

	/**
	 * Sets the server settings value.
	 * @param pathType Path type that we want to set.
	 * @param path New path.
	 */
	void setServerPath(int pathType, String path) throws RemoteException, Exception;

	LinkedList<LocalSetting> selectLocalSettings(LocalSetting loSe) throws RemoteException, Exception;
	
	LocalSetting insertLocalSetting(LocalSetting loSe) throws RemoteException, Exception;
	
	/**
	 * The previous setting is passed next to the edited one, as in the other update methods.
	 */
	LocalSetting updateLocalSetting(LocalSetting oldLS, LocalSetting newLS) throws RemoteException, Exception;
	
	Manual getManual(String systemSettingName) throws RemoteException, Exception;

	LinkedList<LaunchTarget> selectLaunchTargets(LaunchTarget selValObj) throws RemoteException, Exception;

	LaunchTarget insertLaunchTarget(LaunchTarget newLT) throws RemoteException, Exception;
	
	/**
	 * The previous target is passed next to the edited one, as in the other update methods.
	 */
	LaunchTarget updateLaunchTarget(LaunchTarget oldLT, LaunchTarget newLT) throws RemoteException, Exception;

	RomexisVersion getServerVersion() throws RemoteException, Exception;

	ClinicCareVersion getServerClinicCareVersion() throws RemoteException, Exception;

	RxDateTime getServerTime() throws RemoteException, Exception;

	boolean isServerWorkstation(String hostname, String username) throws RemoteException, Exception;

	byte[] getSysFile(String fileName) throws RemoteException, Exception;
	/**
	 * Same as the one-argument form but also names a module.
	 */
	byte[] getSysFile(String moduleName, String fileName) throws RemoteException, Exception;

	/**
	 * langType takes the same language constants as extractDIDAPIConfigFiles.
	 */
	LinkedList<String> getViewerFileNames(int langType) throws RemoteException, Exception;
	
	LinkedList<String> getBurnerFileNames() throws RemoteException, Exception;
	
	LinkedList<String> getManualFileNames() throws RemoteException, Exception;

	/**
	 * this functions saves a file byte data to server file system
	 * @param fileName filename whithout path name only filename part, unix or windows style
	 * @param fileData byte data
	 * @throws RemoteException 
	 */
	void saveSysFile(String fileName, byte[] fileData) throws RemoteException, Exception; 
	/**
	 * this functions extracts didapi configuration files from zip
	 * @param langType language type like IRomexisLib.LANGUAGE_EN 
	 * @param extractPath path where zip file to be uncompressed
	 * @throws RemoteException remote exception
	 * @throws Exception general exception
	 */
	public void extractDIDAPIConfigFiles(int langType, String extractPath) throws RemoteException, Exception;
	/**
	 * this function returns didapi conf zip file md5 sum
	 * @param langType language typee like IRomexisLib.LANGUAGE_EN 
	 * @return String md5 sum of the zip file
	 * @throws RemoteException remote exception
	 * @throws Exception general exception
	 */
	public String getDIDAPIConfigFilesChecksum(int langType) throws RemoteException, Exception;

	/**
	 * Tells whether the didapi configuration files should be replicated to the server.
	 * @throws RemoteException
	 * @throws Exception
	 */
	public boolean shouldReplicateDIDAPIConfigsToServer() throws RemoteException, Exception;
	
	/**
	 * this function retuns RX availab tasks ex Export
	 * @return LinkedList<CTaskConfig>
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<CTaskConfig> getTasks() throws RemoteException, Exception;

	/**
	 * this function retuns states of last task run
	 * @return LinkedList<TaskResult>
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<TaskResult> getTaskResults() throws RemoteException, Exception;
	
	/**
	 * Update availab task
	 * @param orig CTaskConfig orignal
	 * @param stored CTaskConfig mod
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CTaskConfig updateTask(CTaskConfig orig, CTaskConfig stored) throws RemoteException, Exception;
	
	/**
	 * Insert availab task
	 * @param cTaskConf CTaskConfig to insert
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CTaskConfig insertTask(CTaskConfig cTaskConf) throws RemoteException, Exception;
	
	/**
	 * This function returns an array of analysis type files from smiledesign directory
	 * @return File[]
	 * @throws RemoteException remote
	 * @throws Exception general
	 */
	public File[] getAnalysisTypes() throws RemoteException, Exception;

	/**
	 * This function returns an array of bytes from a file from smiledesign directory
	 * @param typeFileName file path
	 * @return byte[]
	 * @throws RemoteException remote
	 * @throws Exception general
	 */
	public byte[] getAnalysisTypeFile(String typeFileName) throws RemoteException, Exception;

	/**
	 * This function returns the MD5 sum of a file from smiledesign directory
	 * @param typeFileName file path
	 * @return String
	 * @throws RemoteException remote
	 * @throws Exception general
	 */
	public String getAnalysisTypeFileMD5(String typeFileName) throws RemoteException, Exception;

	/**
	 * this functions sturors a file on smiledesign analysis type directory
	 * @param fileName name of file 
	 * @param fileData File data
	 * @throws RemoteException remote exception
	 * @throws Exception othe exception
	 */
	public void saveAnalysisTypeFile(String fileName, byte[] fileData) throws RemoteException, Exception;
	
	/**
	 * Delete smiledesign file
	 * 
	 * @param fileName
	 * @throws RemoteException
	 * @throws Exception
	 */
	void deleteSmileDesignFile(String fileName) throws RemoteException, Exception;

	/**
	 * Returns server constants map.
	 * @throws RemoteException
	 * @throws Exception
	 */
	Map<String, Object> getServerConstants() throws RemoteException, Exception;
	
	/**
	 * Returns server constant value based on constants name
	 * @param constantName
	 * @throws RemoteException
	 * @throws Exception
	 */
	Object getServerConstants(String constantName) throws RemoteException, Exception;

	/**
	 * Declares only RemoteException and SQLException, unlike its neighbours, so implementations
	 * cannot throw any other checked exception from it and callers need not catch Exception.
	 */
	int insertCertificate(CCertificate cert) throws RemoteException, SQLException ;

	/**
	 * Returns an int, not the stored certificate, unlike the other update methods here.
	 */
	int updateCertificate(CCertificate orgCert, CCertificate modCert) throws RemoteException, Exception;
	
	LinkedList<CCertificate> selectCertificate(Certificate filter) throws RemoteException, Exception;
	
	ArrayList<CCertificate> selectCertificates() throws RemoteException, Exception;

	/**
	 * Delete certificates
	 * 
	 * @param idsForDelete
	 * @throws RemoteException
	 * @throws Exception
	 */
	int deleteCertificates(LinkedList<Integer> idsForDelete) throws RemoteException, Exception;

	/**
	 * get available keystore entries
	 * 
	 * @return List<CKeyStoreEntry>
	 * @throws RemoteException
	 * @throws SQLException
	 */
	default public List<CKeyStoreEntry> getKeysStoreEntries() throws RemoteException, SQLException
	{
		// The default returns null, not an empty list, so callers must check for null when an
		// implementation does not override this.
		return null;
	}

	/**
	 * insert new key to keystore
	 * 
	 * @param entry
	 * @return CKeyStoreEntry
	 * @throws RemoteException
	 * @throws SQLException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws RomexisKeyStoreException
	 */
	default public CKeyStoreEntry insertKeystoreEntry(CKeyStoreEntry entry)
			throws RemoteException, SQLException, NoSuchAlgorithmException, InvalidKeySpecException,
			RomexisKeyStoreException
	{
		// By default nothing is stored and null is returned; only an overriding implementation
		// saves the entry.
		return null;
	}

	/**
	 * delete entry from keystore table
	 * 
	 * @param entry
	 * @throws RemoteException
	 * @throws SQLException
	 */
	default public void deleteKeyStoreEntry(CKeyStoreEntry entry) throws RemoteException, SQLException
	{

	}

	/**
	 * @return List<String>
	 * @throws RemoteException
	 * @throws SQLException
	 */
	List<String> getKeyStoreAliases() throws RemoteException, SQLException;

	/**
	 * Retrieves a key entry from the key store
	 * 
	 * @param alias
	 * @return CKeyStoreEntry
	 * @throws RemoteException
	 * @throws SQLException
	 * @throws RomexisKeyStoreException
	 */
	CKeyStoreEntry getKeyStoreEntry(String alias) throws RemoteException, SQLException, RomexisKeyStoreException;

	/**
	 * Checks whether a file exists on the server. Defaults to false.
	 * @param filePath
	 * @throws RemoteException
	 */

	default public boolean serverFileExists(String filePath) throws RemoteException
	{
		// By default every path is reported as missing, so an implementation has to override this
		// for a real check.
		return false;
	}

}
