/*
 * Username and password holder, set once in the constructor through private setters. Its equality
 * accepts any Credentials implementation.
 */
package com.taltalor.romexis.solanna.camera;

// Username/password credentials
public class SolannaCredentials implements Credentials {
	private String m_username = null;
	private String m_password = null;

	public SolannaCredentials(String username, String password) {
		setUsername(username);
		setPassword(password);
	}

	@Override
	public String getUsername() {
		return m_username;
	}

	@Override
	public String getPassword() {
		return m_password;
	}

	private void setUsername(String value) {
		m_username = value;
	}


	private void setPassword(String value) {
		m_password = value;
	}


	public boolean equals(Object other) {
		if (other == null)
			return false;
		if (!(other instanceof Credentials))
			return false;
		final Credentials otherCredentials = (Credentials) other;

		// These four checks reject any pair where exactly one side is null. Past them, each field
		// is null on both sides or non-null on both.
		if (getUsername() == null && otherCredentials.getUsername() != null)
			return false;  // one is null, the other isn't
		if (getUsername() != null && otherCredentials.getUsername() == null)
			return false;  // one is null, the other isn't
		if (getPassword() == null && otherCredentials.getPassword() != null)
			return false;  // one is null, the other isn't
		if (getPassword() != null && otherCredentials.getPassword() == null)
			return false;  // one is null, the other isn't

		// Two nulls therefore count as equal, and non-null values compare with String.equals. For
		// example, ("u", null) equals ("u", null) but not ("u", "").
		if (getUsername() != null && !getUsername().equals(otherCredentials.getUsername()))
			return false;
		if (getPassword() != null && !getPassword().equals(otherCredentials.getPassword()))
			return false;
		return true;
	}
}
