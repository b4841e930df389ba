// Stands in for the outside server host's resource proxy: workstations, users, groups and their
// permissions, persons, patients and clinics, kept in the server stand-in's Store; the rest is the
// viewer's in-memory adapter over ViewerData.
package serverstub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import belsatec.tools.RxCr;

import ralradex.tools.RxTimeTools;

import solmetra.types.CGroup;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.types.IncorrectUserException;
import solmetra.typesg.Clinic;
import solmetra.typesg.Device;
import solmetra.typesg.Group;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.GroupPermission;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

import telravex.model.ViewerData;
import telravex.proxy.ResourceProxyAdapter;

/**
 * Users are stored as User (with the password's hash), CPerson, GroupMembership; groups as CGroup
 * (Group and its GroupPermissions). Patients are CPatients; their images are kept by ViewerData
 * (ImagingProxyStub) under the patients' IDs.
 */
public class ResourceProxyStub extends ResourceProxyAdapter {

	/** The first user, shipped so that a new installation can log in. */
	public static final String FIRST_USER = "admin";
	public static final String FIRST_PASSWORD = "admin";

	private final Store m_Store;
	private Device m_Workstation;
	private CUser m_CurrentUser;
	private CPatient m_SelectedPatient;

	public ResourceProxyStub(ViewerData viewerData, Store store) {
		super(viewerData);
		m_Store = store;
		if (m_Store.all(User.class).isEmpty())
			createFirstUser();
	}

	/**
	 * Group "Administrators" with the permissions 1..159 (below the codes that disable a module)
	 * and 168, and the user admin/admin in it.
	 */
	private void createFirstUser() {
		Group group = new Group();
		group.setGroupName("Administrators");
		group.setGroupID(m_Store.nextID());
		LinkedList<GroupPermission> permissions = new LinkedList<>();
		for (int code = 1; code <= 168; code++) {
			if (code >= 160 && code != 168)
				continue;
			GroupPermission p = new GroupPermission();
			p.setGroupID(group.getGroupID());
			p.setPermissionCode(code);
			permissions.add(p);
		}
		m_Store.insert(new CGroup(group, permissions));

		Person person = new Person();
		person.setFirstName("System");
		person.setLastName("Administrator");
		User user = new User();
		user.setUsername(FIRST_USER);
		user.setPassword(RxCr.crypt(FIRST_PASSWORD));
		GroupMembership membership = new GroupMembership();
		membership.setGroupID(group.getGroupID());
		LinkedList<GroupMembership> memberships = new LinkedList<>();
		memberships.add(membership);
		CPerson cperson = new CPerson(person, new LinkedList<>(), new LinkedList<>());
		cperson.setAttrib(CPerson.AT_PWD_UPDATE_DATE, RxTimeTools.getDateInt());
		insertUser(new CUser(cperson, user, memberships, null));
	}

	@Override
	public Device setClientName(String clientName) throws Exception {
		Device query = new Device();
		query.setDeviceName(clientName);
		LinkedList<Device> found = m_Store.select(query);
		if (found.isEmpty()) {
			query.setDeviceType(1);
			m_Workstation = m_Store.insert(query);
		} else {
			m_Workstation = found.getFirst();
		}
		return m_Workstation;
	}

	/** The session's user. */
	@Override
	public void setCurrentUser(CUser cuser) {
		m_CurrentUser = cuser;
	}

	@Override
	public CUser getCurrentUser() {
		return m_CurrentUser;
	}

	/** The session's patient. */
	@Override
	public void setSelectedPatient(CPatient cpatient) {
		m_SelectedPatient = cpatient;
	}

	@Override
	public boolean setSelectedPatient(CPatient cpatient, boolean update) {
		m_SelectedPatient = cpatient;
		return true;
	}

	@Override
	public CPatient getSelectedPatient() {
		return m_SelectedPatient;
	}

	@Override
	public Device getClientPC() throws Exception {
		return m_Workstation != null ? m_Workstation : super.getClientPC();
	}

	@Override
	public User getUser(User quser) throws Exception {
		for (User u : m_Store.all(User.class))
			if (u.getUsername() != null && u.getUsername().equals(quser.getUsername()))
				return u;
		throw new IncorrectUserException("Incorrect user name");
	}

	@Override
	public LinkedList<User> selectUser(User quser) throws Exception {
		return m_Store.select(quser);
	}

	@Override
	public CUser getCUser(User user) throws Exception {
		CPerson cperson = m_Store.all(CPerson.class).stream().filter(p -> !(p instanceof CPatient) && p.getPersonID() == user.getPersonID())
				.findFirst().orElseThrow(() -> new IncorrectUserException("No person for user " + user.getUsername()));
		LinkedList<GroupMembership> memberships = new LinkedList<>();
		for (GroupMembership m : m_Store.all(GroupMembership.class))
			if (m.getUserID() == user.getUserID())
				memberships.add(m);
		return new CUser(cperson, user, memberships, getPermissions(memberships));
	}

	@Override
	public CUser selectCUser(Person person) throws Exception {
		for (User u : m_Store.all(User.class))
			if (u.getPersonID() == person.getPersonID())
				return getCUser(u);
		return null;
	}

	@Override
	public LinkedList<CUser> selectAllCUsers() throws Exception {
		LinkedList<CUser> list = new LinkedList<>();
		for (User u : m_Store.all(User.class))
			list.add(getCUser(u));
		return list;
	}

	/** Stores the person, the user and the memberships; returns the stored user. */
	@Override
	public CUser insertUser(CUser cuser) {
		CPerson cperson = m_Store.insert(cuser.getCPerson());
		User user = cuser.getUser();
		user.setPersonID(cperson.getPersonID());
		m_Store.insert(user);
		if (cuser.getGroupMemberships() != null)
			for (GroupMembership m : cuser.getGroupMemberships()) {
				m.setUserID(user.getUserID());
				m_Store.insert(m);
			}
		try {
			return getCUser(user);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public CUser updateUser(CUser oldUser, CUser newUser) throws Exception {
		m_Store.update(oldUser.getCPerson(), newUser.getCPerson());
		m_Store.update(oldUser.getUser(), newUser.getUser());
		for (GroupMembership m : new LinkedList<>(m_Store.all(GroupMembership.class)))
			if (m.getUserID() == oldUser.getUser().getUserID())
				m_Store.delete(m);
		if (newUser.getGroupMemberships() != null)
			for (GroupMembership m : newUser.getGroupMemberships()) {
				m.setUserID(newUser.getUser().getUserID());
				m_Store.insert(m);
			}
		return getCUser(newUser.getUser());
	}

	@Override
	public CPerson updateCPerson(CPerson oldPerson, CPerson newPerson) {
		return m_Store.update(oldPerson, newPerson);
	}

	@Override
	public CPerson selectCPerson(int personID) {
		for (CPerson p : m_Store.all(CPerson.class))
			if (p.getPersonID() == personID)
				return p;
		return null;
	}

	@Override
	public LinkedList<CGroup> selectCGroups() {
		return m_Store.all(CGroup.class);
	}

	@Override
	public LinkedList<CGroup> selectCGroup(Group query) {
		LinkedList<CGroup> list = new LinkedList<>();
		for (CGroup g : m_Store.all(CGroup.class))
			if (Store.matches(query, g.getGroup()))
				list.add(g);
		return list;
	}

	@Override
	public LinkedList<Group> selectGroup(Group query) {
		LinkedList<Group> list = new LinkedList<>();
		for (CGroup g : selectCGroup(query))
			list.add(g.getGroup());
		return list;
	}

	@Override
	public CGroup insertGroup(CGroup cgroup) {
		cgroup.getGroup().setGroupID(m_Store.nextID());
		for (GroupPermission p : cgroup.getPermissions())
			p.setGroupID(cgroup.getGroup().getGroupID());
		return m_Store.insert(cgroup);
	}

	@Override
	public CGroup updateGroup(CGroup oldGroup, CGroup newGroup) {
		for (CGroup g : m_Store.all(CGroup.class))
			if (g.getGroup().getGroupID() == oldGroup.getGroup().getGroupID())
				m_Store.delete(g);
		for (GroupPermission p : newGroup.getPermissions())
			p.setGroupID(newGroup.getGroup().getGroupID());
		return m_Store.insert(newGroup);
	}

	/** The codes the groups of the memberships grant. */
	@Override
	public HashSet<Integer> getPermissions(LinkedList<GroupMembership> memberships) {
		HashSet<Integer> codes = new HashSet<>();
		for (GroupMembership m : memberships)
			for (CGroup g : m_Store.all(CGroup.class))
				if (g.getGroup().getGroupID() == m.getGroupID())
					for (GroupPermission p : g.getPermissions())
						codes.add(p.getPermissionCode());
		return codes;
	}

	/**
	 * The patient gets the store's next ID, and its attributes (the patient mark, attribute 1, that
	 * inactivation updates) the patient's. (ViewerData's own patient insert is not used: its
	 * next-patient step clears all images, the viewer's one-patient-at-a-time rule.)
	 */
	@Override
	public CPatient insertCPatient(CPatient cpatient) {
		cpatient.setPersonID(0);
		CPatient stored = m_Store.insert(cpatient);
		if (stored.getAttributes() != null)
			for (PersonAttrib attrib : stored.getAttributes())
				attrib.setPersonID(stored.getPersonID());
		m_Store.update(stored, stored);
		return stored;
	}

	@Override
	public CPatient updateCPatient(CPatient oldPatient, CPatient newPatient) {
		return m_Store.update(oldPatient, newPatient);
	}

	/** Puts the new attribute in place of the one of its type on the stored patient it belongs to. */
	@Override
	public PersonAttrib updatePersonAttrib(PersonAttrib oldAttrib, PersonAttrib newAttrib) {
		for (CPatient p : m_Store.all(CPatient.class))
			if (p.getPersonID() == newAttrib.getPersonID()) {
				p.replaceAttrib(newAttrib);
				m_Store.update(p, p);
			}
		return newAttrib;
	}

	@Override
	public int insertCPerson(CPerson cperson) {
		return m_Store.insert(cperson).getPersonID();
	}

	@Override
	public ArrayList<CPatient> getCPatients() {
		ArrayList<CPatient> list = new ArrayList<>(m_Store.all(CPatient.class));
		list.removeIf(ResourceProxyStub::inactive);
		return list;
	}

	/** An inactivated (5) or deleted (3) patient mark (attribute 1) leaves the patient out of lists and searches. */
	private static boolean inactive(CPatient p) {
		PersonAttrib mark = p.getAttrib(CPerson.AT_IS_PATIENT);
		return mark != null && (mark.getStatus() == 3 || mark.getStatus() == 5);
	}

	@Override
	public ArrayList<CPatient> getCPatients(int max) {
		ArrayList<CPatient> list = getCPatients();
		return new ArrayList<>(list.subList(0, Math.min(max > 0 ? max : list.size(), list.size())));
	}

	/** The person's texts are LIKE patterns, as the client's patient searches send them ("Smi%"). */
	@Override
	public ArrayList<CPatient> selectCPatient(Person query, boolean caseSensitive, String phoneNumber) {
		ArrayList<CPatient> list = new ArrayList<>();
		for (CPatient p : m_Store.all(CPatient.class))
			if (!inactive(p) && Store.matches(query, p.getPerson(), true) && (phoneNumber == null || phoneNumber.isEmpty() || phoneNumber.equals(p.getPhoneNumber())))
				list.add(p);
		return list;
	}

	/** As above, at most max patients (max 0: all). */
	@Override
	public ArrayList<CPatient> selectCPatient(Person query, boolean caseSensitive, String phoneNumber, int max) {
		ArrayList<CPatient> list = selectCPatient(query, caseSensitive, phoneNumber);
		return max > 0 && list.size() > max ? new ArrayList<>(list.subList(0, max)) : list;
	}

	/** Patients whose name or IDs contain the text (any case). */
	@Override
	public ArrayList<CPatient> selectCPatient(String search, int max) {
		String s = search == null ? "" : search.toLowerCase();
		ArrayList<CPatient> list = new ArrayList<>();
		for (CPatient p : m_Store.all(CPatient.class)) {
			Person person = p.getPerson();
			String text = (person.getFirstName() + " " + person.getLastName() + " " + person.getExternalID() + " " + person.getPersonID()).toLowerCase();
			if (!inactive(p) && text.contains(s) && (max <= 0 || list.size() < max))
				list.add(p);
		}
		return list;
	}

	@Override
	public LinkedList<Person> selectPerson(Person query) {
		LinkedList<Person> list = new LinkedList<>();
		for (CPerson p : m_Store.all(CPerson.class))
			if (Store.matches(query, p.getPerson()))
				list.add(p.getPerson());
		return list;
	}

	@Override
	public LinkedList<Person> searchPerson(Person query) {
		return selectPerson(query);
	}

	@Override
	public LinkedList<Person> findPersonByExtID(String externalID, String otherID) {
		Person query = new Person();
		query.setExternalID(externalID);
		return externalID == null || externalID.isEmpty() ? new LinkedList<>() : selectPerson(query);
	}

	/** The clinics of that name (any case), or all of them for a null name. */
	@Override
	public LinkedList<Clinic> selectClinics(String name) {
		Clinic query = new Clinic();
		query.setClinicName(name);
		return m_Store.select(query);
	}

	@Override
	public boolean personExists(Person person) {
		return !selectPerson(person).isEmpty();
	}
}
