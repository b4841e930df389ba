package belsatec.imodule;

/**
 * Operations permitted from the Clinic card for all modules
 * This is just a placeholder will populate along the way..
 */
public interface IRxClinicCare {
	
	// Panel selectors
	void selectPanel(String panelName);
	
	// Commands to monitoring panels
	void monitorDevice(int deviceID);
	/**
	 * The log is identified by logID within the given device.
	 */
	void viewDiagnosticLog(int deviceID, int logID);

}
