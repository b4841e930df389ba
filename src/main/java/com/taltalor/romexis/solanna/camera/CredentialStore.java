/*
 * Contract for looking up, generating and removing camera credentials by serial string, and for
 * replacing the whole serial-to-credentials map.
 */
package com.taltalor.romexis.solanna.camera;

import java.util.Map;

/*
* Contains the credentials of the cameras
*/
public interface CredentialStore
{
	void setCredentialsMap(Map<String, Credentials> credentialsMap);

	Credentials findCredentials(String serial);

	Credentials generateNewAdminCredentials(String serial);

	Credentials generateNewRandomCredentials(String serial);

	void removeCredentials(String serial);
}
