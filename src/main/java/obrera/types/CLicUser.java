package obrera.types;

import java.io.Serializable;
import java.util.LinkedList;

import obrera.typesg.LicUser;
import obrera.typesg.LicUserPerm;

/**
 * Pairs a LicUser with its permission list; the lists are kept as LinkedLists and may be null when
 * set from outside, which the lookups below partly allow for.
 */
public class CLicUser implements Serializable {
	private static final long serialVersionUID = -6438538611999773027L;

	private LicUser 				m_User;
	private LinkedList<LicUserPerm> m_Permissions;
	
	
	public CLicUser() {
		m_User = new LicUser();
		m_Permissions = new LinkedList<LicUserPerm>();
	}
	
	
	public CLicUser(LicUser user, LinkedList<LicUserPerm> permissions) {
		m_User 			= user;
		// The given list is stored as is, so later changes by the caller show up here.
		m_Permissions 	= permissions;
	}

	
	/**
	 * Copy constructor
	 * @param cuser
	 */
	public CLicUser(CLicUser cuser) {
		// Deep copy: every permission is copied, so cleaning or editing the copy leaves the source
		// unchanged.
		m_User 			= new LicUser(cuser.getUser());
		m_Permissions 	= new LinkedList<>();
		for (LicUserPerm perm : cuser.getPermissions())
			m_Permissions.add(new LicUserPerm(perm));
	}
	
	
	/**
	 * Returns true if the LicUser object or any of its permissions has been
	 * modified since it was read from the DB or since persist() was called.
	 * 
	 * @return
	 */

	public boolean isDirty() {
		boolean bDirty = m_User.isDirty();
        
		// Permissions are scanned only while the user record itself is clean; the first dirty one
		// ends the scan.
		if (m_Permissions != null && !bDirty) {
    		for (LicUserPerm permission : m_Permissions) { 
    			if (permission.isDirty()) {
    				bDirty = true;
    				break;
    			}
    		}
    	}
		
		return bDirty;
	}
	
	
	/**
	 * Compares two links of permissions.
	 * 
	 * @param cuser
	 * @param setClean		true to set the matching permissions of 'cuser' clean while doing the 'equality test'.
	 * @return
	 */
	
	public boolean permissionsEqual(CLicUser cuser, boolean setClean) {
        if (cuser.m_Permissions == null) {
            if (m_Permissions == null)
            	return true;
            else
                return false;
        }
        
        int size1 = m_Permissions.size();
        int size2 = cuser.m_Permissions.size();
        if (size1 != size2)
            return false;
        
        // Look up each permission of this object by code and compare its status.
        for (LicUserPerm lup1 : m_Permissions) {
            // Only the first permission in 'cuser' with this code is compared. Equal sizes plus
            // every code found means both lists hold the same codes, provided no code appears
            // twice.
            LicUserPerm lup2 = cuser.getPermission(lup1.getPermissionCode());
            
            if (lup2 == null)
                return false;
            
            if (lup2.getStatus() != lup1.getStatus())
                return false;
            
            // A mismatch returns at once, so only permissions compared before it are set clean.
            if (setClean == true) {
	            lup2.setClean();
            }
        }
        return true;
    }
	
	
	/**
	 * Return true if this user has the provided global permission.
	 * 
	 * @param permissionCode
	 * @return
	 */
	
	public boolean hasPermission(PermissionCode permissionCode) {
        boolean permissionFound = false;
        for (LicUserPerm permission : m_Permissions) {
            // Presence alone counts here; unlike permissionsEqual, the status is not checked.
            if (permission.getPermissionCode() == permissionCode.intValue()) {
            	permissionFound = true;
                break;
            }
        }
        
        return permissionFound;
    }

	
	public LicUser getUser() {
		return m_User;
	}
	
	public int getUserID() {
		return m_User.getUserID();
	}
	
	
	public LinkedList<LicUserPerm> getPermissions() {
		return m_Permissions;
	}
	
	
	public void setPermissions(LinkedList<LicUserPerm> permissions) {
		m_Permissions = permissions;
	}
	
	public LicUserPerm getPermission(int code) {
		
		if (m_Permissions == null)
			return null;
		
		for (LicUserPerm permission : m_Permissions) {
			if (permission.getPermissionCode() == code)
				return permission;
		}
		
		return null;
	}
	
	public void addPermission(LicUserPerm permission) {
		if (m_Permissions == null)
			m_Permissions = new LinkedList<LicUserPerm>();
		
		// Duplicates are not checked; getPermission returns the first entry with a given code.
		m_Permissions.add(permission);
	}
	
}
