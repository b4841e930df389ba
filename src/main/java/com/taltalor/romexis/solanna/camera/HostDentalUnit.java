/*
 * Read-only description of a dental unit: its name, serial number and numeric type code.
 */
package com.taltalor.romexis.solanna.camera;

public interface HostDentalUnit {

	String getName();

	String getSerialNumber();

	int getUnitType();

}
