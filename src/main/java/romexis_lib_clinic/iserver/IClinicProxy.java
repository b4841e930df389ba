package romexis_lib_clinic.iserver;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import ralradex.types.ErgoEvent;
import romexis_lib_clinic.types.CDevice;
import zendania.iserver.IRomexisProxy;

/**
 * Server side of the clinic: its devices (with their attributes and control) and the ergonomics
 * events the dental units record.
 */
public interface IClinicProxy extends IRomexisProxy {

	/**
	 * @return the devices of the clinic, with their attributes
	 */
	public List<CDevice> getCDevices() throws RemoteException, SQLException;

	/**
	 * @return the control of the device, or null when it cannot be controlled
	 */
	public IDeviceControlProxy getControlProxyFor(int deviceID) throws RemoteException;

	/**
	 * @return the dates (yyyymmdd) with ergonomics events for the patient
	 */
	public LinkedList<Integer> getErgoEventDates(int patientID) throws RemoteException, Exception;

	/**
	 * @return the IDs of the providers with ergonomics events for the patient on the date
	 */
	public LinkedList<Integer> getErgoEventProviders(int patientID, int date) throws RemoteException, Exception;

	/**
	 * @param unitID the dental unit, or null for all
	 * @param providerID the provider
	 * @param patientID the patient
	 * @param from date and time from which on (date in the upper 32 bits)
	 * @param to up to which (-1: no limit)
	 * @return the ergonomics events
	 */
	public LinkedList<ErgoEvent> getErgoEvents(Integer unitID, int providerID, int patientID, long from, long to)
			throws RemoteException, Exception;
}
