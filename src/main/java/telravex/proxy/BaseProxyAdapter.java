/*
 * Implements IBaseProxy locally, without any remote calls. Local setting queries and updates go to
 * the ViewerData given to the constructor, which is the only state held. Usage-tracking and
 * telemetry calls do nothing, and several lookups answer with fixed results such as true, an empty
 * list or null. The remaining operations log a debug or info line and then throw
 * UnsupportedOperationException, so callers that reach them must be ready for an unchecked
 * exception rather than a result.
 */
package telravex.proxy;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

import telravex.model.ViewerData;
import telravex.ui.RxViewer;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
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

public class BaseProxyAdapter implements IBaseProxy {
	
	/**
	 * Receives every local-setting call; nothing checks it for null, so a null ViewerData makes
	 * those three methods throw NullPointerException.
	 */
	private ViewerData m_ViewerData;
	
    public BaseProxyAdapter(ViewerData viewerData) {
    	 m_ViewerData = viewerData;
    }

	/**
	 * Always reports true, as there is no remote end whose liveness could be checked.
	 */
	@Override
	public boolean isAlive() throws RemoteException {
		return true;
	}

	/**
	 * Tracking calls are accepted and ignored; no event is stored or logged.
	 */
	@Override
	public void trackedEvent(String eventMessage) throws RemoteException, Exception {
	}

	@Override
	public void trackedEvent(String eventMessage, String msg) throws RemoteException, Exception {
	}
	
	@Override
	public void trackModule(String module) throws RemoteException, Exception {
	}

	@Override
	public void trackSubModule(String module) throws RemoteException, Exception {
	}

	@Override
	public void trackPatientSession(boolean isPatient) throws RemoteException, Exception {
	}

	@Override
	public void trackUserSession(boolean isUser, String userName) throws RemoteException, Exception {
	}
	
	public void trackPageView(String pageName) throws RemoteException, Exception {
	}

	/**
	 * The flag passed in is discarded, and is_usageTrackingOn keeps answering false whatever was
	 * set.
	 */
	@Override
	public void set_usageTrackingOn(boolean m_usageTrackingOn) throws RemoteException, Exception {
	}

	@Override
	public boolean is_usageTrackingOn() throws RemoteException, Exception {
		return false;
	}

	@Override
	public void createTelemetry() throws RemoteException, Exception {
	}

	/**
	 * Global settings are not available here: the call logs a debug line and then throws
	 * UnsupportedOperationException, which is unchecked and so passes the declared checked
	 * exceptions.
	 */
	@Override
	public LinkedList<GlobalSetting> selectGlobalSettings() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: selectGlobalSettings");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<GlobalSetting> saveGlobalSettings(LinkedList<GlobalSetting> old_settings, LinkedList<GlobalSetting> new_settings) throws Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: saveGlobalSettings");
		throw new UnsupportedOperationException();
	}

	/**
	 * Throws like its neighbours, but without writing a log line first.
	 */
	@Override
	public LinkedList<GlobalSetting> upsertGlobalSettings(LinkedList<GlobalSetting> oldSettings, LinkedList<GlobalSetting> newSettings, int updaterID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public GlobalSetting replaceGlobalSettingValue(GlobalSetting globalSetting) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: replaceGlobalSettingValue");
		throw new UnsupportedOperationException();
	}

	@Override
	public GlobalSetting insertGlobalSettingValue(GlobalSetting globalSetting) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: insertGlobalSettingValue");
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Server path lookups and changes are refused; pathId and newPath are never read.
	 */
	@Override
	public String getServerPath(int pathId) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getServerPath");
		throw new UnsupportedOperationException();
	}

	@Override
	public void setServerPath(int pathId, String newPath) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: setServerPath");
		throw new UnsupportedOperationException();
	}

	/**
	 * Forwards the filter setting unchanged to ViewerData and returns its list as is, so the
	 * result and any exception come from there.
	 */
	@Override
	public LinkedList<LocalSetting> selectLocalSettings(LocalSetting setting) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: selectLocalSettings");
		return m_ViewerData.selectLocalSettings(setting);
	}

	/**
	 * Insert and update follow the same pattern: log at debug level, then delegate to ViewerData
	 * with the arguments untouched.
	 */
	@Override
	public LocalSetting insertLocalSetting(LocalSetting setting) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: insertLocalSetting");
		return m_ViewerData.insertLocalSetting(setting);
	}

	@Override
	public LocalSetting updateLocalSetting(LocalSetting old_setting, LocalSetting new_setting) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: updateLocalSetting");
		return m_ViewerData.updateLocalSetting(old_setting, new_setting);
	}
	
	/**
	 * Logs only when RxViewer.isDebug() is true, unlike the other methods. It returns a fresh
	 * empty list on each call, so callers see no launch targets and can add to the result without
	 * affecting later calls.
	 */
	@Override
	public LinkedList<LaunchTarget> selectLaunchTargets(LaunchTarget target) throws RemoteException, Exception {
    	if (RxViewer.isDebug()) RxLogWriter.LOG.debug("---___---BaseProxyAdapter: selectLaunchTargets");
		return new LinkedList<LaunchTarget>();
	}
	
	/**
	 * Adding or changing launch targets is refused even though selecting them succeeds, so a
	 * caller can read an empty list but cannot fill it.
	 */
	@Override
	public LaunchTarget insertLaunchTarget(LaunchTarget target) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: insertLaunchTarget");
		throw new UnsupportedOperationException();
	}

	@Override
	public LaunchTarget updateLaunchTarget(LaunchTarget oldTarget, LaunchTarget newTarget) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: updateLaunchTarget");
		throw new UnsupportedOperationException();
	}

	/**
	 * Version and time queries all throw, so code that shows the server version or server time has
	 * to handle UnsupportedOperationException.
	 */
	@Override
	public RomexisVersion getServerVersion() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getServerVersion");
		throw new UnsupportedOperationException();
	}

	@Override
	public ClinicCareVersion getServerClinicCareVersion() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getServerClinicCareVersion");
		throw new UnsupportedOperationException();
	}

	@Override
	public RxDateTime getServerTime() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getServerTime");
		throw new UnsupportedOperationException();
	}

	/**
	 * Answers true for any clientName and clientIp, neither of which is inspected, so every caller
	 * is treated as the server workstation.
	 */
	@Override
	public boolean isServerWorkstation(String clientName, String clientIp) throws RemoteException, Exception {
		return true;
	}

	/**
	 * Both getSysFile overloads and saveSysFile throw, so no system file bytes can be read or
	 * written through this adapter.
	 */
	@Override
	public byte[] getSysFile(String fileName) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getSysFile");
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getSysFile(String folder, String fileName) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getSysFile");
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveSysFile(String fileName, byte[] data) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: saveSysFile");
		throw new UnsupportedOperationException();
	}

	/**
	 * The DIDAPI configuration calls all throw, including the boolean query, which therefore never
	 * returns false here.
	 */
	@Override
	public void extractDIDAPIConfigFiles(int workstationId, String checksum) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: extractDIDAPIConfigFiles");
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDIDAPIConfigFilesChecksum(int workstationId) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getDIDAPIConfigFilesChecksum");
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean shouldReplicateDIDAPIConfigsToServer() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: shouldReplicateDIDAPIConfigsToServer");
		throw new UnsupportedOperationException();
	}

	/**
	 * The three file-name listings return new empty lists, so callers iterating them see no
	 * viewer, burner or manual files.
	 */
	@Override
	public LinkedList<String> getViewerFileNames(int viewerType) throws RemoteException, Exception {
		return new LinkedList<String>();
	}

	@Override
	public LinkedList<String> getBurnerFileNames() throws RemoteException, Exception {
		return new LinkedList<String>();
	}

	@Override
	public LinkedList<String> getManualFileNames() throws RemoteException, Exception {
		return new LinkedList<String>();
	}

	/**
	 * Returns null for any language, so callers must check for null before using the Manual.
	 */
	@Override
	public Manual getManual(String language) throws RemoteException, Exception {
		return null;
	}
	
	/**
	 * Task configuration and task results are refused; reads and writes both throw.
	 */
	@Override
	public LinkedList<CTaskConfig> getTasks() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getTasks");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<TaskResult> getTaskResults() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getTaskResults");
		throw new UnsupportedOperationException();
	}

	@Override
	public CTaskConfig updateTask(CTaskConfig oldTask, CTaskConfig newTask) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: updateTask");
		throw new UnsupportedOperationException();
	}

	@Override
	public CTaskConfig insertTask(CTaskConfig task) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: insertTask");
		throw new UnsupportedOperationException();
	}

	/**
	 * Analysis type operations throw, including the MD5 lookup, as does deleteSmileDesignFile
	 * after them.
	 */
	@Override
	public File[] getAnalysisTypes() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getAnalysisTypes");
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getAnalysisTypeFile(String fileName) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getAnalysisTypeFile");
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAnalysisTypeFileMD5(String fileName) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getAnalysisTypeFileMD5");
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveAnalysisTypeFile(String fileName, byte[] data) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: saveAnalysisTypeFile");
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteSmileDesignFile(String fileName) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: deleteSmileDesignFile");
		throw new UnsupportedOperationException();
	}

	/**
	 * Both getServerConstants overloads throw, so neither a constant map nor a single value is
	 * available.
	 */
	@Override
	public Map<String, Object> getServerConstants() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getServerConstants");
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getServerConstants(String key) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getServerConstants key");
		throw new UnsupportedOperationException();
	}

	/**
	 * Every receiving-facility and actor operation throws after its debug log line, reads
	 * included.
	 */
	@Override
	public ArrayList<CReceivingFacility> selectReceivingFacilities() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: selectReceivingFacilities");
		throw new UnsupportedOperationException();
	}

	@Override
	public CReceivingFacility selectReceivingFacility(ReceivingFacility rf) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: selectReceivingFacility rf");
		throw new UnsupportedOperationException();
	}

	@Override
	public CReceivingFacility insertReceivingFacility(CReceivingFacility crf) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: insertReceivingFacility crf");
		throw new UnsupportedOperationException();
	}

	@Override
	public CReceivingFacility updateReceivingFacility(CReceivingFacility old_crf, CReceivingFacility new_crf) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: updateReceivingFacility old_crf, new_crf");
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeActor(CIHEActor cActor) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: removeActor cActor");
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeReceivingFacility(CReceivingFacility crf) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: removeReceivingFacility crf");
		throw new UnsupportedOperationException();
	}

	/**
	 * Declares only RemoteException and SQLException yet still throws
	 * UnsupportedOperationException, which as an unchecked exception needs no declaration.
	 */
	@Override
	public int insertCertificate(CCertificate certificate) throws RemoteException, SQLException {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: insertCertificate certificate");
		throw new UnsupportedOperationException();
	}

	@Override
	public int updateCertificate(CCertificate old_certificate, CCertificate new_certificate) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: updateCertificate old_certificate new_certificate");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<CCertificate> selectCertificate(Certificate certificate) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: selectCertificate certificate");
		throw new UnsupportedOperationException();
	}

	@Override
	public ArrayList<CCertificate> selectCertificates() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: selectCertificates");
		throw new UnsupportedOperationException();
	}

	/**
	 * Certificate selection, update and deletion all throw, so no certificate ids are removed
	 * through here.
	 */
	@Override
	public int deleteCertificates(LinkedList<Integer> certificateIds) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: deleteCertificates certificateIds");
		throw new UnsupportedOperationException();
	}

	/**
	 * Logs at info rather than debug level before throwing.
	 */
	@Override
	public LinkedList<String> getKeyStoreAliases() throws RemoteException, SQLException {
		RxLogWriter.LOG.info("---___---BaseProxyAdapter: getKeyStoreAliases");
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns null for any alias without throwing, unlike getKeyStoreAliases, so callers must test
	 * for null.
	 */
	@Override
	public CKeyStoreEntry getKeyStoreEntry(String alias) throws RemoteException, SQLException, RomexisKeyStoreException {
		return null;
	}

	/**
	 * These map-taking trackedEvent overloads ignore the event name, properties and metrics, like
	 * the other tracking calls.
	 */
	@Override
	public void trackedEvent(String eventMessage, Map<String, String> props) throws RemoteException, Exception {
	}

	@Override
	public void trackedEvent(String eventMessage, Map<String, String> props, Map<String, Double> metrics) throws RemoteException, Exception {
	}


}
