// Stands in for the cloud portal behind the outside server host's cloud services: sign-in of a
// cloud user (checked against this server's users and their passwords), the connection test, the
// users' public keys, contacts (kept as the server's records), the accounts (no cloud order bought:
// sending is refused), and cases: a case created, its
// package and content XML uploaded by the sender are kept by the portal (CloudPortal) and listed,
// downloaded and streamed back to its receivers. Other cloud calls are answered from the server
// stand-in's records (StoreProxy).
package serverstub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import belsatec.tools.RxCr;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.cloud.ICloudCaselistWorker;
import ralradex.stream.SerializableRmiInputStream;
import ralradex.tools.CloudCaseParams;
import ralradex.tools.CloudFileXML;
import ralradex.tools.ITransferInfo;
import ralradex.tools.RxTimeTools;

import sellemex.cloud.CloudContact;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudCaseBase;
import sellemex.types.ICCloudCaseList;
import sellemex.types.SerializableCloudCaseList;

import solmetra.types.CPerson;
import solmetra.typesg.User;

/**
 * Used by StoreProxy as the target of the cloud services interface: it serves the methods it has.
 * One instance serves one cloud user once signed in (CloudConnectionProxyStub keeps one per user).
 */
public class CloudServicesStub {

	private final Store m_Store;
	private final CloudPortal m_Portal;
	private final HashSet<String> m_Authenticated = new HashSet<>();
	private CloudResponseCarrier m_LastResponse;
	private String m_User;
	private String m_PrivKey;
	private String m_PubKey;
	/** The user's case list as the client reads it over RMI (exported once, refreshed in place). */
	private CaseList m_List;
	private final ArrayList<ICloudCaselistWorker> m_Workers = new ArrayList<>();

	public CloudServicesStub(Store store) {
		m_Store = store;
		m_Portal = CloudPortal.of(store);
	}

	/** 200 when the name and password are a user's of this server, else 401. */
	public synchronized CloudResponseCarrier setAuthenticated(String username, String password) {
		boolean ok = false;
		for (User u : m_Store.all(User.class))
			if (u.getUsername() != null && u.getUsername().equals(username) && password != null
					&& RxCr.crypt(u.getPassword(), password).equals(u.getPassword()))
				ok = true;
		if (ok) {
			m_Authenticated.add(username);
			m_User = username;
			synchronized (m_Portal) {
				m_Portal.m_Services.put(username, this);
			}
		} else
			m_Authenticated.remove(username);
		m_LastResponse = ok ? new CloudResponseCarrier(200, "OK", new Header[] { new BasicHeader("Actions_Enabled", "true") })
				: new CloudResponseCarrier(401, "Unauthorized", new Header[0]);
		return m_LastResponse;
	}

	/**
	 * The account of the named user (the signed-in one for null), if a user of this server: the
	 * bytes of the case packages it sent; no cloud order is bought here, so its order status is
	 * inactive (0) and its space 0, and sending is refused as for an account without an order.
	 */
	public sellemex.cloud.CloudAccountInfo getCloudAccountInformation(String username) {
		String name = username == null ? m_User : username;
		boolean known = false;
		for (User u : m_Store.all(User.class))
			known |= name != null && name.equalsIgnoreCase(u.getUsername());
		if (!known)
			return null;
		int used = 0;
		synchronized (m_Portal) {
			for (CloudFileXML c : m_Portal.m_Cases.values())
				if (name.equalsIgnoreCase(c.getSenderEmail()) && m_Portal.m_Packages.get(c.getFileName()) != null)
					used += m_Portal.m_Packages.get(c.getFileName()).length;
		}
		return new sellemex.cloud.CloudAccountInfo(used, 0, 0);
	}

	public synchronized boolean isAuthenticated(String username) {
		return m_Authenticated.contains(username);
	}

	public synchronized CloudResponseCarrier getAuthenticationResponse() {
		return m_LastResponse;
	}

	/** HTTP status of the portal: 200 once a user has signed in, 401 before. */
	public synchronized int testConnection() {
		return m_Authenticated.isEmpty() ? 401 : 200;
	}

	public synchronized String getCurrentUser() {
		return m_User;
	}

	// --- keys

	/** The signed-in user's key pair (the client hands it over at sign-in): cases are read with it. */
	public synchronized void setPrivKey(String privKey) {
		m_PrivKey = privKey;
	}

	public synchronized void setPubKey(String pubKey) {
		m_PubKey = pubKey;
	}

	/** A new case's ID: 32 hex digits, unique on the portal (its package is named after it). */
	public String getNewCloudCaseId() {
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}

	public String getNewPatientUUID() {
		return java.util.UUID.randomUUID().toString();
	}

	/** The encryption a new case to the receiver uses: AES 256. */
	public CloudCaseParams getCloudCaseParams(String receiver) {
		return new CloudCaseParams(CloudCaseParams.ENC_LEVEL_AES256);
	}

	public String getUsersPublicKey(String userId) {
		synchronized (m_Portal) {
			return m_Portal.m_PublicKeys.get(userId);
		}
	}

	public CloudResponseCarrier getUsersPublicKeyInResponse(String userId) {
		String key = getUsersPublicKey(userId);
		return key == null ? new CloudResponseCarrier(404, "Not Found", new Header[0]) : new CloudResponseCarrier(200, key, new Header[0]);
	}

	/**
	 * Only the signed-in user sets a key, and only their own; the client's facade passes the key
	 * first and the user name second.
	 */
	public int setUsersPublicKey(String pubKey, String userId) {
		if (m_User == null || !m_User.equals(userId))
			return 401;
		synchronized (m_Portal) {
			m_Portal.m_PublicKeys.put(userId, pubKey);
		}
		return 200;
	}

	// --- contacts: the signed-in user's, kept as CloudContact records of the server

	private int userID(String username) {
		for (User u : m_Store.all(User.class))
			if (u.getUsername() != null && u.getUsername().equals(username))
				return u.getUserID();
		return 0;
	}

	public List<CloudContact> getContactList() {
		ArrayList<CloudContact> list = new ArrayList<>();
		int owner = userID(m_User);
		if (m_User != null)
			for (CloudContact c : m_Store.all(CloudContact.class))
				if (c.getUserId() == owner)
					list.add(c);
		return list;
	}

	/** Adds the contact of the given address to the user's contacts, or updates it. */
	public void setOrUpdateContact(String name, String email, String company, String city, int status) throws Exception {
		if (m_User == null)
			throw new Exception("Not signed in to the cloud");
		for (CloudContact c : getContactList())
			if (c.getAltEmail() != null && c.getAltEmail().equalsIgnoreCase(email)) {
				CloudContact changed = new CloudContact(name, email, company, city, c.isAcceptReversed());
				changed.setUserId(c.getUserId());
				changed.setContactUserId(c.getContactUserId());
				changed.setStatus(status);
				m_Store.update(c, changed);
				return;
			}
		CloudContact c = new CloudContact(name, email, company, city, false);
		c.setUserId(userID(m_User));
		c.setContactUserId(userID(email));
		c.setStatus(status);
		m_Store.insert(c);
	}

	/**
	 * The portal's accounts (this server's users) whose name or address contain every given,
	 * non-empty value; the facade passes first name, last name, address, company, city.
	 */
	public List<CloudContact> searchContacts(String first, String last, String email, String company, String city) {
		ArrayList<CloudContact> found = new ArrayList<>();
		for (User u : m_Store.all(User.class)) {
			CPerson p = null;
			for (CPerson q : m_Store.all(CPerson.class))
				if (q.getPersonID() == u.getPersonID())
					p = q;
			String name = p == null ? u.getUsername() : (p.getFirstName() + " " + p.getLastName()).trim();
			if (contains(name, first) && contains(name, last) && contains(u.getUsername(), email) && empty(company) && empty(city)) {
				CloudContact c = new CloudContact(name, u.getUsername(), "", "", false);
				c.setContactUserId(u.getUserID());
				found.add(c);
			}
		}
		return found;
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static boolean contains(String value, String part) {
		return empty(part) || (value != null && value.toLowerCase().contains(part.trim().toLowerCase()));
	}

	// --- files moved to the server, cases

	/** Keeps the bytes under the name, adding _1, _2 ... when the name is taken. */
	public String moveFileFromClientToServer(byte[] fileData, String fileName) {
		synchronized (m_Portal) {
			String name = new File(fileName).getName();
			int dot = name.lastIndexOf('.');
			String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
			for (int n = 1; m_Portal.m_ServerFiles.containsKey(name); n++)
				name = base + "_" + n + ext;
			m_Portal.m_ServerFiles.put(name, fileData);
			return name;
		}
	}

	public boolean isFileOnServer(String filename) {
		synchronized (m_Portal) {
			return filename != null && m_Portal.m_ServerFiles.containsKey(new File(filename).getName());
		}
	}

	public boolean isFileOnServer(File file) {
		return file != null && isFileOnServer(file.getName());
	}

	private byte[] serverFile(String name) {
		synchronized (m_Portal) {
			return name == null ? null : m_Portal.m_ServerFiles.get(new File(name).getName());
		}
	}

	/**
	 * A new case of the signed-in user to the receiver; the parameters are named as the client's
	 * facade passes them.
	 */
	public CloudResponseCarrier createCase(String caseFilename, String receiverEmail, int fileType, String caseId, CloudCaseParams encParams,
			String casePw, String patientName, String description, boolean reverseCharged, boolean smileDesign, boolean processed2d,
			String priorCaseId, boolean masterCase, String patientUUID, boolean cadCam, boolean bwCompatible, boolean anonymize) {
		if (m_User == null)
			return new CloudResponseCarrier(401, "Unauthorized", new Header[0]);
		if (caseFilename == null || receiverEmail == null || receiverEmail.isEmpty())
			return new CloudResponseCarrier(400, "Bad Request", new Header[0]);
		CloudFileXML c = new CloudFileXML();
		c.setFileName(new File(caseFilename).getName());
		c.setSenderEmail(m_User);
		c.setReceiverEmail(receiverEmail);
		c.setFileType(fileType);
		c.setEncMethod(encParams != null ? encParams.getEncryptionMethod() : CloudCaseParams.ENC_LEVEL_AES256);
		c.setCaseId(caseId);
		c.setFilePW(casePw);
		c.setPatientName(patientName);
		c.setCaseDescription(description);
		c.setPriorCaseId(priorCaseId);
		c.setMasterCase(masterCase);
		c.setPatientUUID(patientUUID);
		c.setContainCadCam(cadCam);
		c.setContainSmileDesign(smileDesign);
		c.setProcessedImages(processed2d);
		c.setBwCompatibleSelected(bwCompatible);
		c.setCreateDate(RxTimeTools.getDateInt());
		c.setCreateTime(RxTimeTools.getTimeInt());
		c.setCreateTimestamp(System.currentTimeMillis());
		c.setUpdTimestamp(System.currentTimeMillis());
		c.setCaseReceivers(new HashMap<>());
		c.getCaseReceivers().put(receiverEmail, casePw);
		c.setFileStatus(0);
		synchronized (m_Portal) {
			m_Portal.m_Cases.put(c.getFileName(), c);
			m_Portal.m_CaseParams.put(c.getFileName(), encParams);
		}
		caseChanged(c);
		return new CloudResponseCarrier(200, "OK", new Header[0]);
	}

	private CloudFileXML caseOf(String caseFilename) {
		synchronized (m_Portal) {
			return caseFilename == null ? null : m_Portal.m_Cases.get(new File(caseFilename).getName());
		}
	}

	public CloudResponseCarrier addReceiverData(String caseFilename, String receiverEmail, CloudCaseParams params, String casePw) {
		CloudFileXML c = caseOf(caseFilename);
		if (c == null)
			return new CloudResponseCarrier(404, "Not Found", new Header[0]);
		synchronized (m_Portal) {
			c.getCaseReceivers().put(receiverEmail, casePw);
		}
		return new CloudResponseCarrier(200, "OK", new Header[0]);
	}

	/** The content XML of the case: a file moved to the server before. */
	public int setXMLFile(String caseFilename, String xmlFilename) {
		CloudFileXML c = caseOf(caseFilename);
		byte[] xml = serverFile(xmlFilename);
		if (c == null || xml == null)
			return 404;
		synchronized (m_Portal) {
			m_Portal.m_Xml.put(c.getFileName(), xml);
		}
		return 200;
	}

	public SerializableRmiInputStream getXMLFileAsStream(String caseFilename) {
		CloudFileXML c = caseOf(caseFilename);
		byte[] xml;
		synchronized (m_Portal) {
			xml = c == null ? null : m_Portal.m_Xml.get(c.getFileName());
		}
		return xml == null ? null : new SerializableRmiInputStream(new ByteArrayInputStream(xml));
	}

	/** Uploads the package (a file moved to the server) of the case of the same name. */
	public int exportFileWS(String filename, int transferId, ITransferInfo info, boolean noEncryption, String receiverEmail, String casePw,
			boolean lastPart, boolean bwCompatible, int dataType) throws Exception {
		byte[] data = serverFile(filename);
		CloudFileXML c = caseOf(filename);
		if (data == null || c == null) {
			if (info != null)
				info.cloudTransferFailed();
			return 404;
		}
		synchronized (m_Portal) {
			m_Portal.m_Packages.put(c.getFileName(), data);
			c.setFileSize(data.length);
			c.setDataType(dataType);
			c.setFileStatus(2);
			c.setUpdTimestamp(System.currentTimeMillis());
		}
		caseChanged(c);
		if (info != null) {
			info.transferred(data.length);
			info.cloudTransferDone();
		}
		return 200;
	}

	/** The receiver downloads the package to the server: the case becomes downloaded. */
	public int importFileWS(String filename, int transferId, ITransferInfo info) throws Exception {
		CloudFileXML c = caseOf(filename);
		byte[] data;
		synchronized (m_Portal) {
			data = c == null ? null : m_Portal.m_Packages.get(c.getFileName());
		}
		if (data == null || m_User == null || !CloudPortal.isReceiver(c, m_User)) {
			if (info != null)
				info.cloudTransferFailed();
			return 404;
		}
		synchronized (m_Portal) {
			m_Portal.m_ServerFiles.put(c.getFileName(), data);
			c.setFileStatus(4);
			c.setDownloadDate(RxTimeTools.getDateInt());
			c.setDownloadTime(RxTimeTools.getTimeInt());
			c.setUpdTimestamp(System.currentTimeMillis());
		}
		caseChanged(c);
		if (info != null) {
			info.downloaded(data.length);
			info.cloudTransferDone();
		}
		return 200;
	}

	public boolean isFileInDownloadDir(String filename) {
		return isFileOnServer(filename);
	}

	public SerializableRmiInputStream streamFileFromServerToClient(String filename) {
		byte[] data = serverFile(filename);
		return data == null ? null : new SerializableRmiInputStream(new ByteArrayInputStream(data));
	}

	public SerializableRmiInputStream streamAbsoluteFileFromServerToClient(String filename) throws Exception {
		byte[] data = serverFile(filename);
		if (data == null && filename != null && new File(filename).isFile())
			data = Files.readAllBytes(new File(filename).toPath());
		return data == null ? null : new SerializableRmiInputStream(new ByteArrayInputStream(data));
	}

	public String streamFileFromClientToServer(InputStream inputStream) throws Exception {
		return moveFileFromClientToServer(inputStream.readAllBytes(), "upload.bin");
	}

	public int deleteFile(String filename) {
		synchronized (m_Portal) {
			return m_Portal.m_ServerFiles.remove(new File(filename).getName()) == null ? 404 : 200;
		}
	}

	public boolean deleteTransferFile(String filenameWithPath, int transferId) {
		return deleteFile(filenameWithPath) == 200;
	}

	/** The signed-in user's cases, as sent or received, with their state on the portal. */
	public synchronized SerializableCloudCaseList getCloudCasesList() throws Exception {
		if (m_List == null) {
			m_List = new CaseList();
			java.rmi.server.UnicastRemoteObject.exportObject(m_List, 0, null, ServerImpl.SOCKETS);
		}
		refreshList();
		return new SerializableCloudCaseList(m_List);
	}

	/** Fills the user's case list from the portal. */
	synchronized void refreshList() {
		if (m_List == null)
			return;
		ArrayList<CCloudCaseBase> cases = new ArrayList<>();
		for (CloudFileXML c : m_Portal.casesOf(m_User)) {
			// read with the user's private key, as the portal's own list is: names decrypted, state derived
			CCloudCaseBase b = new CCloudCaseBase(c, !m_User.equalsIgnoreCase(c.getSenderEmail()), m_PrivKey, m_PrivKey != null, null);
			synchronized (m_Portal) {
				if (m_Portal.m_CaseParams.get(c.getFileName()) != null)
					b.setCaseParams(m_Portal.m_CaseParams.get(c.getFileName()));
			}
			cases.add(b);
		}
		m_List.replace(cases);
	}

	public synchronized void addCaselistWorker(ICloudCaselistWorker worker) {
		if (worker != null && !m_Workers.contains(worker))
			m_Workers.add(worker);
	}

	public synchronized void removeCaselistWorker(ICloudCaselistWorker worker) {
		m_Workers.remove(worker);
	}

	/** Refreshes the user's case list and has the client's workers read it again. */
	public void updateCloudCases() {
		refreshList();
		ArrayList<ICloudCaselistWorker> workers;
		synchronized (this) {
			workers = new ArrayList<>(m_Workers);
		}
		new Thread(() -> {
			for (ICloudCaselistWorker w : workers)
				try {
					w.updateCloudCases();
				} catch (Exception e) {
					removeCaselistWorker(w); // the client is gone
				}
		}, "cloud-caselist-update").start();
	}

	/** Tells the case's sender and receivers (those signed in here) that it changed. */
	private void caseChanged(CloudFileXML c) {
		ArrayList<CloudServicesStub> concerned = new ArrayList<>();
		synchronized (m_Portal) {
			for (java.util.Map.Entry<String, CloudServicesStub> e : m_Portal.m_Services.entrySet())
				if (e.getKey().equalsIgnoreCase(c.getSenderEmail()) || CloudPortal.isReceiver(c, e.getKey()))
					concerned.add(e.getValue());
		}
		for (CloudServicesStub s : concerned)
			s.updateCloudCases();
	}

	public List<CloudContact> getCaseReceiversList(String caseFilename) {
		ArrayList<CloudContact> list = new ArrayList<>();
		CloudFileXML c = caseOf(caseFilename);
		if (c != null)
			for (String r : c.getCaseReceivers().keySet())
				list.add(new CloudContact(r, r, "", "", false));
		return list;
	}

	/** A case list the client reads over RMI. */
	private static class CaseList implements ICCloudCaseList {
		private final ArrayList<CCloudCaseBase> m_Cases = new ArrayList<>();

		synchronized void replace(List<CCloudCaseBase> cases) {
			m_Cases.clear();
			m_Cases.addAll(cases);
		}

		public synchronized int size() { return m_Cases.size(); }
		public synchronized CCloudCaseBase get(int index) { return m_Cases.get(index); }
		public synchronized boolean isEmpty() { return m_Cases.isEmpty(); }
		public synchronized void add(int index, CCloudCase caseObj) { m_Cases.add(index, caseObj); }
		public synchronized boolean add(CCloudCase caseObj) { return m_Cases.add(caseObj); }
		public boolean equals(ICCloudCaseList other) { return other == this; }
		public synchronized CCloudCaseBase set(int index, CCloudCaseBase caseObj) { return m_Cases.set(index, caseObj); }
		public synchronized Object[] toArray() { return m_Cases.toArray(); }
	}
}
