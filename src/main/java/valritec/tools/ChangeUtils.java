package valritec.tools;

import java.util.List;

import ralradex.types.SyncObject;

import valritec.typesg.LocalChange;

public class ChangeUtils {
	
	/**
	 * The first object always gets the change ID, the other objects only if they have 
	 * the dirty flag set.  
	 */
	public static void addChangeId(Object obj, int changeID, boolean bMasterChange){
		
		// Index 0 is the head object of the marshalled list; it is stamped even when not dirty.
		List<SyncObject> syncObjects = SynchronizationMarshallingTools.marshallObject(obj);
		for (int i=0; i<syncObjects.size(); i++){
			boolean setChange = false;
			SyncObject so = syncObjects.get(i);
			if (i==0){
				setChange = true;
			}else if (so.isDirty()){
				setChange = true;
			}

			if (setChange){
				setChangeID(so, changeID, bMasterChange);
			}
		}		
	}

	/**
	 * bMasterChange chooses which field is written: the master change ID or the local change ID.
	 */
	private static void setChangeID(SyncObject so, int changeID, boolean bMasterChange) {
		if (bMasterChange){
			so.setMasterChangeID(changeID);
		}else{
			so.setLocalChangeID(changeID);
		}
		
	}
	
	
	/**
	 * all synchrobject are changed to clean if:
	 *  - the synchrobject is NOT first synchrobject
	 *  - the synchrobject does not yet have a change ID (changeID < current changeID)
	 *  - the synchrobject's primary key is below SYNC_SLAVE_FIRST_ID
	 *  
	 * @param syncObjects
	 * @param localChange
	 */
	public static void cleanUnchangedObjects(List<SyncObject> syncObjects, LocalChange localChange) {
		int i=0;
		// An empty list does nothing, and the head at index 0 is never cleaned.
		int localChangeID = localChange.getChangeID();
		for (SyncObject so : syncObjects){
			if (i++ == 0){
				continue;
			}

			// An object whose local change ID is equal to or above the current one was stamped for
			// this change and stays dirty.
			if (so.getLocalChangeID() < localChangeID){
				if ( so.getPrimaryKey() < SyncConstants.SYNC_SLAVE_FIRST_ID){
					so.setClean();
				}
			}
			
		}
	
		
	}

	
	
}
