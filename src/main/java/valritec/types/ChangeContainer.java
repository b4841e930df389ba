/*
 * Bundles the outcome of an operation on one change: an integer result code from the RETURN_VALUE_
 * constants, a message, the RxChange itself and a list of related sync objects, all held in plain
 * mutable fields with unchecked getters and setters.
 */
package valritec.types;

import java.util.ArrayList;
import java.util.List;

import ralradex.types.SyncObject;

public class ChangeContainer {

	public static final int RETURN_VALUE_NOT_SET                    = 0;
	public static final int RETURN_VALUE_OK                      = 1;
	public static final int RETURN_VALUE_ERROR                   = 2;
	public static final int RETURN_VALUE_OBJECT_ALREADY_EXISTS   = 3;
	public static final int RETURN_VALUE_NO_ACTIVE_OBJECTS_FOUND = 4;
	public static final int RETURN_VALUE_PATIENT_SELECTED        = 5;

	private int returnValue;
	private RxChange change;
	private String msg;
	private List<SyncObject> syncObjects = new ArrayList<SyncObject>();

	public ChangeContainer() {
		// Zero equals RETURN_VALUE_NOT_SET, so a new container reports no result until
		// setReturnValue is called; the message starts empty rather than null.
		this.returnValue = 0;
		this.msg = "";
	}

	public RxChange             getChange() {return change;}
	public void                setChange(RxChange change) {this.change = change;}
	public String               getMsg() {return msg;}
	public void                setMsg(String msg) {this.msg = msg;}
	public int                  getReturnValue() {return returnValue;}
	public void                setReturnValue(int returnValue) {this.returnValue = returnValue;}
	public List<SyncObject> getSyncObjects() {return syncObjects;}
	public void                setSyncObjects(List<SyncObject> syncObjects) {this.syncObjects = syncObjects;}
	
}
