package romexis_lib_clinic.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Remote control of one clinic device (e.g. a camera of a dental unit).
 */
public interface IDeviceControlProxy extends Remote {

	/**
	 * Sends the device a command with its arguments.
	 * @return whether the device carried it out
	 */
	public boolean performGenericCommand(String command, List<String> arguments) throws RemoteException;
}
