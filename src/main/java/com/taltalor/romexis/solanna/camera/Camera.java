package com.taltalor.romexis.solanna.camera;

import com.taltalor.romexis.firmware.AvailableFirmware;

import java.util.Date;

/*
* Represents a camera to the storage
 */
public interface Camera extends StreamSource {

	/**
	 * Time of the last known ping from the camera.
	 */
	Date lastSeen();    // last known "ping" time

	String getFirmwareVersion();

	HostDentalUnit getHostDentalUnit();

	String getIpAddress();

	/**
	 * Redeclared for documentation only; implementations get Object.equals unless they override
	 * it.
	 */
	boolean equals(Object other);

	Credentials getCredentials();

	boolean isAuthenticationEnabled();

	AvailableFirmware getAvailableFirmware();


	ErrorReport getErrorReport();
}
