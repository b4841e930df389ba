package belsatec.imodule;

import java.awt.Frame;
import java.awt.Window;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.iadmin.IGroupAdminPanel;
import belsatec.iadmin.ILocalSettingsPanel;
import belsatec.iadmin.IUserAdminPanel;
import belsatec.localunit.LocalUnit;
import belsatec.tools.IPermissionService;
import belsatec.tools.PermissionServiceAdapter;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;

import evronia.iserver.IDentalRecordProxy;

import romexis_lib_hl7.iserver.IHL7Proxy;

import sellemex.iserver.IImagingProxy;

import obrera.types.ILicense;
import obrera.types.LicenseExpiredException;

import zendania.iserver.IRomexisProxy;
import zendania.iserver.IRomexisSession;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * Extends ILicense so licence queries go through the application; of the licence methods, only
 * hasFeatureExpired has a working default here, and two other defaults throw.
 */
public interface IRxApplication extends ILicense {

	/** login is done
	 * 
	 * @param cuser */
	void loginDone(CUser cuser);

	/** assign this patient to this application as the current patient.
	 * 
	 * @param cpatient
	 * @return */
	boolean setActivePatient(CPatient cpatient);

	/** close the acive patient.
	 * 
	 * @return true if a patient was closed. */
	boolean closePatient();
	
	/**
	 * Implementations that store the entry should also override getWorklistEntry, whose default
	 * always returns null.
	 */
	boolean setWorklistEntry(CWorklistEntry worklistEntry);
	
	default CWorklistEntry getWorklistEntry() {
		return null;
	}

	/** 
	 * @param fromServer to force fresh users from server. When rightGroups field of
	 * 			CUser is null, this is called recursively with fromServer set to true.
	 * @return the currently logged in users.
	 */
	LinkedList<CUser> getUserList(boolean fromServer);
	
	/** 
	 * @return the currently logged in user */
	CUser getCurrentUser();

	/** the currently selected patient.
	 * 
	 * @return may be null if none. */
	CPatient getCurrentPatient();

	// TODO view all of these and get rid of those we don't use
	// or simply represent only the necessary services and do not 
	// return these JAX-WS facades
	IBaseProxy getBaseProxy();
	/**
	 * Any proxy may be null in a minimal implementation, as RxApplicationAdapter shows, so callers
	 * should check before use.
	 */
	IImagingProxy getImagingProxy();
	IDentalRecordProxy getDentalRecordProxy();
	IResourceProxy getResourceProxy();
	IHL7Proxy getHl7Proxy();
	IDicomProxy getDicomProxy();
	IRomexisProxy getClinicProxy();
	
	CloudServicesProxyFacade getCloudServices();

	/** gets specific settings of this client (workstation).
	 * 
	 * @return */
	CLocalSettings getLocalSettings();

	/** @return the currently logged-in workstation to get the configuration information specific for it. */
	Device getClientWorkstation();

	/** notifies the application that a (default) dental unit has connected. */
	void unitConnected(LocalUnit unit);

	/** services may request the currently connected default dental unit.
	 * 
	 * @return null if none. */
	LocalUnit getConnectedUnit();

	/** get the user admin panel for the given context.
	 * 
	 * @param context identifies the context for this panel. Each type has one only instance.
	 * @return */
	IUserAdminPanel getUserAdminPanel(String context);

	/** get the local settings panel for the given context.
	 * 
	 * @param context identifies the context for this panel. Each type has one only instance.
	 * @return */
	ILocalSettingsPanel getLocalSettingsPanel(String context);

	/** get the group admin panel for the given context.
	 * 
	 * @param context identifies the context for this panel. Each type has one only instance.
	 * @return */
	IGroupAdminPanel getGroupAdminPanel(String context);

	/** key event filters; does nothing by default. */
	default void addKeyEventFilter(EventType<KeyEvent> eventType, EventHandler<KeyEvent> eventHandler) {}

	/**
	 * A no-op like addKeyEventFilter, so removing a filter that was never added has no effect by
	 * default.
	 */
	default void removeKeyEventFilter(EventType<KeyEvent> eventType, EventHandler<KeyEvent> eventHandler) {}

	/** let other modules register their services.
	 * 
	 * @param cls
	 * @param provider */
	void registerService(Class<?> cls, Object provider);

	/** take the service from the service providers hashtable.
	 * 
	 * @param cls
	 * @return */
	<T> T getServiceProvider(Class<T> cls);

	/** 
	 * @return a default implementation of IPermissionService expecting those modules that knows better
	 * override this method to return an implementation that can speak for them. 
	 * A service provider registers a permission service to this PermissionRegistry class (e.g.
	 * in their overriden loadServices() method, so the application calls loadServices on each permission service
	 * in its  IModule.loadServices...
	 */
	default IPermissionService getPermissionService() {
		// Each call builds a new anonymous adapter bound to this application, so state kept in it
		// is not shared between calls.
		return new PermissionServiceAdapter(this) {};
	}
	
	/** get the id-sorted list of all the modules.
	 * 
	 * @return */
	public default LinkedHashMap<String, IRxModule> getModuleTable() {
		// Returns null rather than an empty map by default, so callers must check before
		// iterating.
		return null; 
	}
	

	default boolean openImage(Object image) {
		return false;
	}
	
	/**
	 * Null by default, meaning no module was initialised for the command.
	 */
	public default IRxModule ensureModuleInited(String strCmd, boolean needGUI){
		return null;	
	}
	
	/** allow only some modules to be loaded, to spare memory wastes.
	 * 
	 * @param module
	 * @return */
	boolean isModuleEnabled(IRxModule module);
	
	/** @return a quick way for the modules to see whether the application
	 * is set to full screen mode or in restricted view.
	 *  */
	boolean isSetFullScreenMode();

	// TODO let this method work on the interface instead and remove from here
	/** initializes the given module, which might take time, so this should be called asynchronously. */
	void initModule(IRxModule module);

	// TODO let this method work on the interface instead and remove from here
	/** requests the showing of the module that matches the given command. */
	boolean selectModule(IRxModule module, boolean forcedOpen);
	
	// TODO let this method work on the interface instead and remove from here
	/** requests the showing of the module that matches the given command. 
	 * sets the selected module to the one that matches the command and
	 * enables trying to do initialization of the module. If the init is successful,
	 * the module is made to be shown. */
	boolean setSelectedModule(String command, boolean forceShowing);
	
	boolean isInSmallXMode();
	
	boolean isInSmallYMode();
	
	/** preliminary. */
	@Deprecated
	default void selectClinicCareModule(String strCmd, boolean forceShowing) {}
	
	/** preliminary. */
	@Deprecated
	public default boolean isInClinicCareMode() {
		return false;
	}

	boolean isInPmBridgeMode();
	
	Frame getMainFrame();

	/**
	 * Null when the implementation exposes no AWT window.
	 */
	default Window getWindow() {
		return null;
	}
	
	/**
	* expects answer here whether the license of the 2D rendering
	* component is enabled or not.
	* This is used by the LRV 2D Viewer, so
	* we can use a similar interface to determine license state... 
	* 
	* @return true if enabled or has lease time not
	* elapsed 
	*/
	boolean isRenderingEnabled();

	/**
	* @param adapter
	*/
	void addAppListener(IRxAppListener adapter);

	/** get the module currently selected by the user
	 * 
	 * @return null if none. */
	IRxModule getCurrentModule();
	
	
	/**
	 * @param on
	 */
	void showBusyAnim(boolean on);

	/**
	 * requests logout
	 */
	void logout();

	/**
	 * @param x
	 * @param y
	 */
	void showMenu(int x, int y);

	/** gives the application a chance to let the user queue actions regarding the current patient
	 * if it was playing on another module and we don't want to
	 * constantly disturb with the query-for-save.
	 * 
	 * @return true if the patient can be closed. */
	boolean closePatientAndUpdatePanel();
	
	
	/** so that sub-modules may determine if they can configure the servers
	 * when the user uses alternate ports.
	 * @return true if uses SSL. */
	boolean isSSLEnabled();
	
	/** get the Base service proxy of this client.
	 * Instantiate on demand. */
	IRomexisSession getRomexisSession();

	/**
	 * These defaults throw, so an implementation that supports licensing must override them.
	 */
	@Override
	default boolean acquireLicense() throws LicenseExpiredException {
		throw new UnsupportedOperationException();
	}

	@Override
	default String getLicensedTo() {
		throw new UnsupportedOperationException();
	}

	@Override
	default boolean hasFeatureExpired(int licenseCode) {
		// A negative date counts as expired and zero means the feature never expires.
		int expirationDate = getFeatureExpirationDate(licenseCode);

		if (expirationDate < 0)
			return true;
		if (expirationDate == 0)
			return false;

		int serverDate;

		// The date is taken from the server, not the local clock, so local clock changes do not
		// affect expiry.
		try {
			serverDate = getBaseProxy().getServerTime().m_Date;
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			// If the server time cannot be read, the feature is reported as expired.
			return true;
		}
		int daysToExpire = RxTimeTools.getDateDiff(expirationDate, serverDate, true);

		// Expired only when the day difference is negative.
		return (daysToExpire < 0);
	}
	
	/**
	 * Null when the application has no JavaFX primary stage.
	 */
	default Stage getPrimaryStage() {
		return null;
	}
	
	/**
	 * Null by default, so callers must check before awaiting the latch.
	 */
	default CountDownLatch isUIInitialized() {
		return null;
	}
	

}
