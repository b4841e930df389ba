// Stands in for the outside server host's client session: hands out the proxies (exported over
// RMI), the refusing licence, and the server's notifications to the subscribed clients.
package serverstub;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedList;

import evronia.iserver.IDentalRecordProxy;

import obrera.iserver.ILicenseCloudProxy;
import obrera.iserver.ILicenseProxy;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

import romexis_lib_clinic.iserver.IClinicProxy;

import romexis_lib_hl7.iserver.IHL7Proxy;

import sellemex.iserver.IImagingProxy;

import solmetra.iserver.IResourceProxy;

import telravex.model.ViewerData;

import valroro.iserver.IDicomProxy;

import zendania.iserver.IRemoteLicense;
import zendania.iserver.IRomexisProxy;
import zendania.iserver.IRomexisSession;
import zendania.iserver.IServerNotificationListener;
import zendania.iserver.ServerNotificationEvent;

/**
 * One client's session. Its proxies share the server's Store and ViewerData: the base, resource
 * and imaging proxies are the viewer's adapters (extended here), the dental record, DICOM and
 * HL7 proxies are DentalRecordProxyStub, DicomProxyStub and Hl7ProxyStub, the clinic proxy's ergonomics
 * events ClinicProxyStub, and every other proxy interface is answered from the Store (StoreProxy). The licence proxies are not served: the stand-in has no
 * licence.
 */
public class SessionImpl implements IRomexisSession {

	private final ServerImpl m_Server;
	private final int m_SessionID;
	private final HashMap<Class<?>, IRomexisProxy> m_Proxies = new HashMap<>();
	private boolean m_Dropped;
	private boolean m_Connected;

	SessionImpl(ServerImpl server, int sessionID) {
		m_Server = server;
		m_SessionID = sessionID;
	}

	@Override
	public void connectDB() {
		m_Connected = true;
	}

	@Override
	public void connectDB(Connection dbconnection) {
		m_Connected = true;
	}

	@Override
	public void closeConnection() throws RemoteException {
		m_Connected = false;
		m_Server.dropSession(m_SessionID);
	}

	void drop() {
		m_Dropped = true;
		m_Connected = false;
		for (IRomexisProxy p : m_Proxies.values())
			try {
				UnicastRemoteObject.unexportObject(p, true);
			} catch (Exception e) {
				RxLogWriter.LOG.debug("unexport " + e);
			}
		m_Proxies.clear();
	}

	/** The proxy named by its interface's full or simple name. */
	@Override
	public IRomexisProxy getProxy(String proxyID) throws Exception {
		for (Class<?> c : new Class<?>[] { IBaseProxy.class, IResourceProxy.class, IImagingProxy.class })
			if (c.getSimpleName().equals(proxyID))
				return getProxy(c.asSubclass(IRomexisProxy.class));
		return getProxy(Class.forName(proxyID).asSubclass(IRomexisProxy.class));
	}

	@Override
	public synchronized <T extends IRomexisProxy> T getProxy(Class<T> proxyID) throws Exception {
		if (m_Dropped || !m_Connected)
			throw new IllegalStateException("Session " + m_SessionID + " is not connected");
		if (proxyID == ILicenseProxy.class || proxyID == ILicenseCloudProxy.class)
			throw new Exception("No licence server");
		IRomexisProxy proxy = m_Proxies.get(proxyID);
		if (proxy == null) {
			ViewerData data = m_Server.getViewerData();
			Store store = m_Server.getStore();
			Object target = null;
			if (proxyID == IBaseProxy.class)
				target = new BaseProxyStub(data, store, m_Server.getDataFolder());
			else if (proxyID == IResourceProxy.class)
				target = new ResourceProxyStub(data, store);
			else if (proxyID == IImagingProxy.class)
				target = new ImagingProxyStub(data, store, m_Server.getNotifications(), m_Server.getOrigImageData());
			else if (proxyID == IDentalRecordProxy.class)
				target = new DentalRecordProxyStub(store);
			else if (proxyID == IDicomProxy.class)
				target = new DicomProxyStub(store);
			else if (proxyID == IHL7Proxy.class)
				target = new Hl7ProxyStub(store);
			else if (proxyID == IClinicProxy.class)
				target = new ClinicProxyStub(store);
			else if (proxyID == sellemex.iserver.ICloudConnectionProxy.class)
				target = new CloudConnectionProxyStub(store);
			proxy = StoreProxy.create(proxyID, target, store);
			m_Server.export(proxy);
			m_Proxies.put(proxyID, proxy);
		}
		return proxyID.cast(proxy);
	}

	@Override
	public int getSessionID() {
		return m_SessionID;
	}

	@Override
	public boolean isDropped() {
		return m_Dropped;
	}

	@Override
	public boolean isActive() {
		return m_Connected && !m_Dropped;
	}

	@Override
	public int getResourcesListSize() {
		return m_Server.getSessionCount();
	}

	/** Moves B's images to A and takes B out of the patients. */
	@Override
	public void mergePatients(Object patientA, Object patientB, int gpPage) throws Exception {
		solmetra.types.CPatient a = (solmetra.types.CPatient) patientA;
		solmetra.types.CPatient b = (solmetra.types.CPatient) patientB;
		for (sellemex.typesg.ImageInfo info : m_Server.getViewerData().getImageInfos())
			if (info.getPatientID() == b.getPersonID())
				info.setPatientID(a.getPersonID());
		m_Server.getStore().delete(b);
	}

	@Override
	public void subscribe(ServerNotificationEvent event, IServerNotificationListener observer) {
		m_Server.getNotifications().subscribeOnEvent(this, event, observer);
	}

	@Override
	public void unsubscribe(ServerNotificationEvent event, IServerNotificationListener observer) {
		m_Server.getNotifications().unsubscribeOnEvent(this, event, observer);
	}

	@Override
	public void notifyOnEvent(ServerNotificationEvent event) throws Exception {
		m_Server.getNotifications().notifyOnEvent(event);
	}

	/** A stand-alone server has no master database. */
	@Override
	public boolean convertToSlaveDatabase(Object performedBackup) throws Exception {
		throw new Exception("No master database to synchronise with");
	}

	@Override
	public void runSyncOperations() {
	}

	@Override
	public IRemoteLicense getILicense() {
		return m_Server.getLicense();
	}

	@Override
	public String[] getServerParamsS() {
		return new String[] { m_Server.getDataFolder().getAbsolutePath() };
	}

	@Override
	public boolean isServerModuleInstalled(int moduleID) {
		return false;
	}

	@Override
	public int getLicenseNumber() {
		return 0;
	}

	@Override
	public String getLicenseOwnerEmail() {
		return "";
	}

	@Override
	public String getLicenseOwnerName() {
		return "";
	}

	@Override
	public String getActivationKey() {
		return "";
	}

	@Override
	public Object activateLicenseAuto(String licStr, String instName, String instEmail, String country) throws Exception {
		throw new Exception("No licence server");
	}

	@Override
	public Object activateLicenseManual(String licStr) throws Exception {
		throw new Exception("No licence server");
	}

	@Override
	public Object fetchLicenseInformationFromCloud(String instName, String instEmail, String country, String invalidDateStr, boolean forceRefresh) throws Exception {
		throw new Exception("No licence server");
	}

	@Override
	public Object deactivateLicense() throws Exception {
		throw new Exception("No licence server");
	}

	@Override
	public String[] getLicenseIdentifiers() {
		return new String[0];
	}

	@Override
	public void initTrialPeriod() throws Exception {
		throw new Exception("No licence server");
	}

	@Override
	public void insertLicenseFile(byte[] licenseFile) throws Exception {
		throw new Exception("No licence server");
	}

	@Override
	public Object getRegistrationStatus() {
		return null;
	}
}
