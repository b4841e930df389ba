/*
 * Implements IRxApplication with inert answers: most getters return null, and most boolean queries
 * and commands return false or do nothing, while the licensing checks grant each feature. Only the
 * listener list and the service registry hold state; registerService stores a provider under its
 * class and getServiceProvider looks it up again. Every feature reports an expiration date of -1,
 * so the inherited hasFeatureExpired calls each one expired.
 */
package belsatec.imodule;

import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JFrame;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.iadmin.IGroupAdminPanel;
import belsatec.iadmin.ILocalSettingsPanel;
import belsatec.iadmin.IUserAdminPanel;
import belsatec.localunit.LocalUnit;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;

import evronia.iserver.IDentalRecordProxy;

import romexis_lib_hl7.iserver.IHL7Proxy;

import sellemex.iserver.IImagingProxy;

import zendania.iserver.IRomexisProxy;
import zendania.iserver.IRomexisSession;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * Minimal implementation of functions that can be safely passed to respective
 * service proxies that may be used on other virtual machines that do not (for some reason) have the entire implementation in memory.
 *
 */
public class RxApplicationAdapter implements IRxApplication {
	/**
	 * Null until the first addAppListener call; it is protected so subclasses can walk it to
	 * notify listeners.
	 */
	protected LinkedList<IRxAppListener> m_listeners;
	/**
	 * Keyed by the class a provider is registered for, so there is one provider per class; being a
	 * Hashtable, it rejects null keys and values with a NullPointerException.
	 */
	final Hashtable<Class<?>, Object> m_ServiceProviders = new Hashtable<>();

	

	public void addAppListener(IRxAppListener adapter) {
		// Creates the list lazily. Duplicates are not filtered, so adding the same listener twice
		// stores it twice.
		if(m_listeners == null)
			m_listeners = new LinkedList<>();
		m_listeners.add(adapter);
	}

	public boolean closePatient() {
		return false;
	}

	public Device getClientWorkstation() {
		return null;
	}

	public CPatient getCurrentPatient() {
		return null;
	}

	public CUser getCurrentUser() {
		return null;
	}

	public IBaseProxy getBaseProxy() {
		return null;
	}

	
	public IDentalRecordProxy getDentalRecordProxy() {
		return null;
	}

	public IDicomProxy getDicomProxy() {
		return null;
	}

	public IHL7Proxy getHl7Proxy() {
		return null;
	}

	public IImagingProxy getImagingProxy() {
		return null;
	}

	public IResourceProxy getResourceProxy() {
		return null;
	}

	public IRomexisProxy getClinicProxy() {
		return null;
	}

	public CLocalSettings getLocalSettings() {
		return null;
	}

	/**
	 * Narrows the interface's Frame return type to JFrame.
	 */
	public JFrame getMainFrame() {
		return null;
	}

	public LocalUnit getConnectedUnit() {
		return null;
	}

	public void unitConnected(LocalUnit unit) {
		
	}

	public void registerService(Class<?> cls, Object repService) {
	
		// Replaces any provider already registered for the same class.
		m_ServiceProviders.put(cls, repService);
	}

	@SuppressWarnings("unchecked")
	public <T> T getServiceProvider(Class<T> cls) {
		Object t = m_ServiceProviders.get(cls);
		// The cast is unchecked and erased at runtime, so a provider of the wrong type only fails
		// with a ClassCastException where the caller assigns the result; an unregistered class
		// yields null.
		return (T) t;
	}

	@Override
	public LinkedList<CUser> getUserList(boolean getFromServer) {
		return null;
	}

	@Override
	public boolean isInPmBridgeMode() {
		return false;
	}

	@Override
	public boolean isInSmallXMode() {
		return false;
	}

	@Override
	public boolean isInSmallYMode() {
		return false;
	}


	/**
	 * Always grants the feature, so callers are never blocked by licensing here.
	 */
	@Override
	public boolean acquireLicensedFeature(int feature) {
		return true;
	}

	@Override
	public int getFeatureExpirationDate(int feature) {
		// A negative date makes the inherited hasFeatureExpired return true at once, before it
		// asks getBaseProxy for the server time (that getter returns null here).
		return -1;
	}

	
	public boolean isFeatureLicensed(int featureCode, boolean ignoreExpiration) {
		return true;
	}
	
	public boolean isRenderingEnabled() {
		return false;
	}
	
	@Override
	public void loginDone(CUser cuser) {
		
	}
	
	@Override
	public void logout() {
		
	}

	@Override
	public boolean isModuleEnabled(IRxModule module) {
		// No module counts as enabled, so callers that check this load no modules through this
		// adapter.
		return false;
	}
	
	@Override
	public boolean selectModule(IRxModule module, boolean forcedOpen) {		
		return false;
	}

	@Override
	public boolean setActivePatient(CPatient cpatient) {
		return false;
	}
	
	
	@Override
	public boolean setWorklistEntry(CWorklistEntry worklistEntry) {
		return false;
	}

	@Override
	public void showBusyAnim(boolean on) {}

	@Override
	public void showMenu(int x, int y) {}
	@Override
	public IRxModule getCurrentModule() {
		return null;
	}

	@Override
	public void releaseLicensedFeature(int licenseCode) {
		
	}

	@Override
	public CloudServicesProxyFacade getCloudServices() {
		return null;
	}

	@Override
	public IUserAdminPanel getUserAdminPanel(String context) {
		return null;
	}

	@Override
	public ILocalSettingsPanel getLocalSettingsPanel(String context) {
		return null;
	}

	@Override
	public IGroupAdminPanel getGroupAdminPanel(String context) {
		return null;
	}
	
	public IRomexisSession getRomexisSession() {
		return null;
	}

	public boolean isSetFullScreenMode() {
		return false;
	}

	@Override
	public boolean closePatientAndUpdatePanel() {
		return false;
	}

	@Override
	public boolean setSelectedModule(String command, boolean forceShowing) {
		return false;
	}

	public void initModule(IRxModule module) {
		
	}

	@Override
	public boolean isSSLEnabled() {
		return false;
	}

}
