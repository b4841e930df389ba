package solmetra.types;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import ralradex.types.RxConstants;
import ralradex.types.RxSettings;

import solmetra.typesg.Assignment;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.User;

/**
 * Gathers together a user account (User), the person behind it (CPerson), the user's group
 * memberships, the permission codes granted through those groups and the user's patient
 * assignments. The person is held, not inherited, so it may be null (a CUser that carries only an
 * updated User record).
 */
public class CUser implements Serializable {

	private static final long serialVersionUID = 1L;

	protected CPerson m_CPerson;
	protected User m_User;
	protected LinkedList<GroupMembership> m_GroupMemberships;
	protected Set<Integer> m_Permissions;
	protected LinkedList<Assignment> m_Assignments;

	/**
	 * Comma separated names of the user's groups, cached by getGroupNames(LinkedList) and cleared
	 * by resetGroupNames.
	 */
	protected String m_GroupNames = null;

	/**
	 * The components are kept as given, not copied. Any of them may be null.
	 */
	public CUser(CPerson cperson, User user, LinkedList<GroupMembership> groupMemberships, Set<Integer> permissions) {
		m_CPerson = cperson;
		m_User = user;
		m_GroupMemberships = groupMemberships;
		m_Permissions = permissions;
	}

	/**
	 * Takes over the components of cuser by reference. The assignments and the cached group names
	 * are kept when cuser has none.
	 */
	public void updateContents(CUser cuser) {
		m_CPerson = cuser.m_CPerson;
		m_User = cuser.m_User;
		m_GroupMemberships = cuser.m_GroupMemberships;
		m_Permissions = cuser.m_Permissions;
		// Assignments are taken only when cuser has some, so an update without them keeps the
		// current list.
		if (cuser.m_Assignments != null)
			m_Assignments = cuser.m_Assignments;
		// The cached names are cleared because the memberships may have changed. getGroupNames()
		// returns null until getGroupNames(LinkedList) runs again.
		m_GroupNames = null;
	}

	public CPerson getCPerson() {
		return m_CPerson;
	}

	public User getUser() {
		return m_User;
	}

	/**
	 * The ID of the person behind the account; 0 without a person.
	 */
	public int getPersonID() {
		// The person's ID is preferred. The User record's person ID is the fallback, and 0 is
		// returned only when both are missing.
		if (m_CPerson != null)
			return m_CPerson.getPersonID();
		if (m_User != null)
			return m_User.getPersonID();
		return 0;
	}

	/**
	 * The person's name in the display order of global setting 51; the username when there is no
	 * person.
	 */
	public String getName() {
		// Needs the person record as well; otherwise the username is returned, or null when there
		// is no User either.
		if (m_CPerson != null && m_CPerson.getPerson() != null)
			return m_CPerson.getName(RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0));
		return (m_User != null) ? m_User.getUsername() : null;
	}

	public String getTitle() {
		return (m_CPerson != null) ? m_CPerson.getTitle() : null;
	}

	public String getFirstName() {
		return (m_CPerson != null) ? m_CPerson.getFirstName() : null;
	}

	public String getLastName() {
		return (m_CPerson != null) ? m_CPerson.getLastName() : null;
	}

	public LinkedList<GroupMembership> getGroupMemberships() {
		return m_GroupMemberships;
	}

	/**
	 * The membership of the given group whatever its status, or null when the user has none.
	 */
	public GroupMembership getMembership(int groupID) {
		if (m_GroupMemberships == null)
			return null;
		for (GroupMembership gm : m_GroupMemberships) {
			if (gm.getGroupID() == groupID)
				return gm;
		}
		return null;
	}

	public Set<Integer> getPermissions() {
		return m_Permissions;
	}

	public void setPermissions(Set<Integer> permissions) {
		m_Permissions = permissions;
	}

	/**
	 * True when the permission code is granted to the user through any of the user's groups.
	 */
	public boolean hasPermission(int permissionCode) {
		// With no permission set, nothing is granted.
		if (m_Permissions == null)
			return false;
		return m_Permissions.contains(permissionCode);
	}

	/**
	 * The same check for a code that disables a module (the codes a module lists in
	 * getDisablingPermissionCodes): true when the code is granted, that is, when the module is
	 * disabled for the user.
	 */
	public boolean hasPermission(int permissionCode, boolean disablingCode) {
		return hasPermission(permissionCode);
	}

	/**
	 * A user is a provider when the person's attribute 2 (CPerson.AT_IS_PROVIDER) is active
	 * (status 1) and non-zero.
	 */
	public boolean isProvider() {
		if (m_CPerson == null)
			return false;
		solmetra.typesg.PersonAttrib attrib = m_CPerson.getAttrib(CPerson.AT_IS_PROVIDER);
		// All three conditions must hold: an inactive attribute or a value of 0 does not make a
		// provider.
		return attrib != null && attrib.getStatus() == RxConstants.STATUS_ACTIVE && attrib.getIntValue() != 0;
	}

	public LinkedList<Assignment> getAssignments() {
		// Created on first use so addAssignment always has a list; isAssignedTo never creates it.
		if (m_Assignments == null)
			m_Assignments = new LinkedList<Assignment>();
		return m_Assignments;
	}

	public void addAssignment(Assignment assignment) {
		getAssignments().add(assignment);
	}

	/**
	 * True when the user holds a not deleted (status other than 3) assignment to the patient; with primaryOnly
	 * the assignment must also be the primary one (isPrimary 1).
	 */
	public boolean isAssignedTo(int patientID, boolean primaryOnly) {
		if (m_Assignments == null)
			return false;
		for (Assignment a : m_Assignments) {
			// Other patients and deleted assignments are skipped; any other status counts.
			if (a.getPatientID() != patientID || a.getStatus() == RxConstants.STATUS_DELETED)
				continue;
			// Without primaryOnly, the first live match answers.
			if (!primaryOnly || a.getIsPrimary() == 1)
				return true;
		}
		return false;
	}

	/**
	 * The names of the groups the user is a member of (memberships with status 3 are deleted ones), joined with ", ", looked up in
	 * cgroups. The result is cached for getGroupNames().
	 */
	public String getGroupNames(LinkedList<CGroup> cgroups) {
		StringBuilder names = new StringBuilder();
		if (m_GroupMemberships != null && cgroups != null) {
			HashSet<Integer> done = new HashSet<Integer>();
			for (GroupMembership gm : m_GroupMemberships) {
				// Status is tested before done.add, so a deleted membership does not mark its
				// group done and a later active membership of that group still counts.
				if (gm.getStatus() == RxConstants.STATUS_DELETED || !done.add(gm.getGroupID()))
					continue;
				for (CGroup cgroup : cgroups) {
					// Groups with a null record are passed over, and a membership with no matching
					// group adds no name.
					if (cgroup.getGroup() != null && cgroup.getGroup().getGroupID() == gm.getGroupID()) {
						if (names.length() > 0)
							names.append(", ");
						names.append(cgroup.getGroup().getGroupName());
						break;
					}
				}
			}
		}
		// The result is cached even when empty, so getGroupNames() then returns "" rather than
		// null.
		m_GroupNames = names.toString();
		return m_GroupNames;
	}

	/**
	 * The names found by the last getGroupNames(LinkedList) call, or null before it.
	 */
	public String getGroupNames() {
		return m_GroupNames;
	}

	public void resetGroupNames() {
		m_GroupNames = null;
	}
}
