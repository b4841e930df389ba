package valritec.iserver;

import java.rmi.RemoteException;
import java.util.ArrayList;

import valritec.typesg.RemoteChange;

/**
 * Adds parsing of a master change into its objects on top of the base sync calls.
 */
public interface ISynchronizationProxy extends ISynchronizationBaseProxy {

	// will return a collection of objects
	// The object referenced by the master change is the first object in the collection
	// following objects in the collection belong to the master change
	ArrayList<Object> parseActiveObjectsFromMasterChange(RemoteChange masterChange) throws RemoteException, Exception;


}
