package solmetra.types;

import java.io.Serializable;
import java.util.LinkedList;

import solmetra.typesg.Group;
import solmetra.typesg.GroupPermission;

/**
 * Gathers together a user group (Group) and the permissions (GroupPermission) granted to its
 * members.
 */
public class CGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	protected Group m_Group;
	protected LinkedList<GroupPermission> m_Permissions;

	/**
	 * The group and the list are kept as given; a null list reads as an empty one.
	 */
	public CGroup(Group group, LinkedList<GroupPermission> permissions) {
		m_Group = group;
		m_Permissions = permissions;
	}

	/**
	 * Takes over the group and the permissions of cgroup by reference.
	 */
	public void updateContents(CGroup cgroup) {
		// This shares cgroup's list rather than copying it, so later changes to either show in
		// both.
		m_Group = cgroup.m_Group;
		m_Permissions = cgroup.m_Permissions;
	}

	public Group getGroup() {
		return m_Group;
	}

	public LinkedList<GroupPermission> getPermissions() {
		// Created on demand so callers can add to it; getPermission never creates it.
		if (m_Permissions == null)
			m_Permissions = new LinkedList<GroupPermission>();
		return m_Permissions;
	}

	/**
	 * The permission with the given code whatever its status, or null when the group has none.
	 */
	public GroupPermission getPermission(int permissionCode) {
		if (m_Permissions == null)
			return null;
		for (GroupPermission gp : m_Permissions) {
			// If the code appears twice, the first entry found wins.
			if (gp.getPermissionCode() == permissionCode)
				return gp;
		}
		return null;
	}
}
