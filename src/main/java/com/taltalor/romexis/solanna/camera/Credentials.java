/*
 * A username and password pair whose contract also declares equality.
 */
package com.taltalor.romexis.solanna.camera;

public interface Credentials {
	String getUsername();

	String getPassword();

	boolean equals(Object other);
}
