/*
 * Presents an ICCloudCaseList, whose calls can throw RemoteException or IOException, through
 * ArrayList methods. Each override forwards to the wrapped list, logs any such exception through
 * RxLogWriter and returns a fallback value instead. These overrides do not use the ArrayList's own
 * storage.
 */
package sellemex.types;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;

import ralradex.tools.RxLogWriter;

public class SerializableCloudCaseList extends ArrayList<CCloudCaseBase> implements Serializable{

	ICCloudCaseList caseList;

	public SerializableCloudCaseList(ICCloudCaseList caseList){
		this.caseList = caseList;
	}

	@Override
	public int size() {
		int size = 0;
		try {
			// A null wrapped list and a failed call both report 0.
			size = (caseList!=null)?caseList.size():0;
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}
		return size;
	}

	@Override
	public CCloudCaseBase get(int id) {
		CCloudCaseBase caseObj = null;
		// Returns null when the list is missing or the call fails.
		if(caseList != null){
			try {
				caseObj = caseList.get(id);
			} catch (RemoteException e) {
				RxLogWriter.LOG.catching(e);
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		return caseObj;
	}

	@Override
	public boolean isEmpty(){
		boolean isEmpty = true;
		try {
			// A failed call leaves the default true, so errors look like an empty list.
			isEmpty = (caseList==null) || caseList.isEmpty();
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}

		return isEmpty;
	}

	/**
	 * Needs a non-null caseList; unlike size, get and isEmpty, the methods from here on do not
	 * check it.
	 */
	public void add(int id,CCloudCase caseObj){
		try {
			caseList.add(id, caseObj);
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	public boolean add(CCloudCase caseObj){
		try {
			return caseList.add(caseObj);
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}
		return false;
	}


	/**
	 * Overloads rather than overrides equals(Object), so it is chosen only when the argument's
	 * static type is ICCloudCaseList.
	 */
	public boolean equals(ICCloudCaseList o) {
		try {
			return caseList.equals(o);
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}
		return false;
	}

	@Override
	public CCloudCaseBase set(int index, CCloudCaseBase caseObj) {
		try {
			return caseList.set(index,caseObj);
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}
		return null;
	}

	@Override
	public Object[] toArray() {
		// Falls back to an empty array when the call fails.
		Object[] array = new Object[0];
		try {
			array = caseList.toArray();
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}
		return array;
	}

}
