package sellemex.types;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A list of cloud cases that may live in another process (the server's case list reached over
 * RMI); SerializableCloudCaseList wraps it as a plain list.
 */
public interface ICCloudCaseList extends Remote {

	int size() throws RemoteException, IOException;

	/**
	 * get returns the base type, while add takes CCloudCase.
	 */
	CCloudCaseBase get(int index) throws RemoteException, IOException;

	boolean isEmpty() throws RemoteException, IOException;

	void add(int index, CCloudCase caseObj) throws RemoteException, IOException;

	boolean add(CCloudCase caseObj) throws RemoteException, IOException;

	/**
	 * Takes ICCloudCaseList, so this overloads and does not override Object.equals; collections
	 * never call it.
	 */
	boolean equals(ICCloudCaseList other) throws RemoteException, IOException;

	CCloudCaseBase set(int index, CCloudCaseBase caseObj) throws RemoteException, IOException;

	Object[] toArray() throws RemoteException, IOException;
}
