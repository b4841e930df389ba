/*
 * Declares the remote operations for synchronization on top of IRomexisProxy: sync server records,
 * local and remote changes, mapping of changes to master changes, and sync files. Every method
 * declares RemoteException, so any call can fail in transit as well as in storage, and several
 * also declare SQLException or a general Exception. Each select method takes one object of a type
 * and returns a LinkedList of that same type.
 */
package valritec.iserver;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import ralradex.typesg.ReceivedChanges;
import ralradex.typesg.SyncServer;

import zendania.iserver.IRomexisProxy;

import valritec.typesg.LocalChange;
import valritec.typesg.RemoteChange;
import valritec.typesg.SyncFile;

public interface ISynchronizationBaseProxy extends IRomexisProxy{

	SyncServer insertSyncServer(SyncServer syncServer) throws RemoteException, Exception;

	LinkedList<SyncServer> selectSyncServer(SyncServer syncServer) throws RemoteException, Exception;

	/**
	 * Takes two SyncServer values, old first and new second, and returns one SyncServer;
	 * updateLocalChange and updateSyncFile have the same two-argument shape for their types.
	 */
	SyncServer updateSyncServer(SyncServer syncServerOld, SyncServer syncServerNew) throws RemoteException, Exception;

	LinkedList<SyncServer> getServerList()  throws RemoteException, Exception;

	int getLatestLocalChangeID(int serverID)  throws RemoteException, Exception;

	ReceivedChanges getLatestReceivedChange(SyncServer syncServer) throws RemoteException;

	List<Integer> getNewChanges(int firstServerID, int firstChangeID) throws RemoteException, Exception;

	/**
	 * Unlike getNewChanges, which returns plain integers from the same server and change starting
	 * pair, this takes a quantity as well and returns RemoteChange objects.
	 */
	LinkedList<RemoteChange> getRemoteChanges(int firstServerID, int firstChangeID, int quantity) throws RemoteException;

	List<SyncFile> getSyncFiles(int firstFileID, int quantity, int serverID) throws RemoteException;

	LinkedList<RemoteChange> getMasterChange(int masterChangeID)  throws RemoteException, Exception;

	/**
	 * This overload and the next both take a master change ID but in opposite argument order, one
	 * with a LocalChange and one with a RemoteChange, so the argument types decide which is
	 * called.
	 */
	void mapLocalChangeToMasterChange(LocalChange localChange, int masterChangeID)  throws RemoteException, Exception;

	void mapLocalChangeToMasterChange(int masterChangeID, RemoteChange remoteChange) throws RemoteException, Exception;

	void updateServerIDofWaitingLocalChanges(int serverID)  throws RemoteException, SQLException;

	int getServerIdFromDB()  throws RemoteException, SQLException;

	LinkedList<LocalChange> selectLocalChange(LocalChange localChange)  throws RemoteException, SQLException;

	LinkedList<RemoteChange> selectRemoteChange(RemoteChange remoteChange) throws RemoteException, SQLException;

	LocalChange updateLocalChange(LocalChange localChangeOld, LocalChange localChangeNew)  throws RemoteException, SQLException;

	RemoteChange upsertRemoteChange(RemoteChange remoteChange) throws RemoteException, Exception;

	SyncFile insertSyncFile(SyncFile syncFile) throws RemoteException, SQLException;

	LinkedList<SyncFile> selectSyncFile(SyncFile syncFile) throws RemoteException, SQLException;

	SyncFile updateSyncFile(SyncFile syncFileOld, SyncFile syncFileNew) throws RemoteException, Exception;

	

}
