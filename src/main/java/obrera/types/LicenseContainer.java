/*
 * Bundles one license, its serial number, its order-number strings, the raw license file bytes and
 * their MD5 checksum into one Jackson-serialisable object. The three-argument constructor builds
 * all of this from a CLicense: it converts the license ID to a serial through SerialConverter and
 * reduces each OrderNumber to its string. The no-argument constructor and the setters let a mapper
 * or caller fill the fields instead.
 */
package obrera.types;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;

import obrera.tools.SerialConverter;
import obrera.typesg.License;
import obrera.typesg.OrderNumber;

public class LicenseContainer {
	
	public enum Action {
		CREATE,
		UPDATE;

		@JsonValue
		public String action() {
			switch (this) {
			case CREATE:
				return "create";
			case UPDATE:
				return "update";
			}
			return "";
		}
	}

	private License license;
	private String serialNumber;
	private ArrayList<String> orderNumbers;
	private byte[] licenseFileByteArray;
	private String licenseFileMD5Checksum;
	
	/**
	 * Left null by both constructors, so the action key is omitted from the JSON unless setAction
	 * is called.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Action action = null;
	
	public LicenseContainer() {
		
	}
	
	public LicenseContainer(CLicense clicense, String licenseFileMD5Checksum, byte[] licenseFileByteArray) {
		
		this.license = clicense.getLicense();
		this.licenseFileMD5Checksum = licenseFileMD5Checksum;
		this.licenseFileByteArray = licenseFileByteArray;
		this.serialNumber = SerialConverter.licenseIDToSerial(clicense.getLicenseID());
		
		// Builds a new list in the order the CLicense supplies the order numbers, keeping only
		// each entry's string.
		this.orderNumbers = new ArrayList<String>();
		for (OrderNumber on : clicense.getOrderNumbers()) {
			this.orderNumbers.add(on.getOrderNumber());
		}
	}
	
	
	public Action getAction() {
		return action;
	}
	
	public void setAction(Action action) {
		this.action = action;
	}
	
	public byte[] getLicenseFileByteArray() {
		return licenseFileByteArray;
	}
	
	public void setLicenseFileByteArray(byte[] licenseFileByteArray) {
		this.licenseFileByteArray = licenseFileByteArray;
	}
	
	public String getLicenseFileMD5Checksum() {
		return licenseFileMD5Checksum;
	}
	
	public void setLicenseFileMD5Checksum(String licenseFileMD5Checksum) {
		this.licenseFileMD5Checksum = licenseFileMD5Checksum;
	}

	public License getLicense() {
		return license;
	}

	public void setLicense(License license) {
		this.license = license;
	}

	public ArrayList<String> getOrderNumbers() {
		return orderNumbers;
	}

	public void setOrderNumbers(ArrayList<String> orderNumbers) {
		this.orderNumbers = orderNumbers;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
}
