package romexis_lib_clinic.iclient;

import solmetra.typesg.Device;

/**
 * The clinic view of the client (registered as a service provider of the application).
 */
public interface IClinic {

	/**
	 * Shows the device in the clinic view's device monitoring.
	 */
	public void monitorDevice(Device device);
}
