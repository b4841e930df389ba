/*
 * Declares server-side resource operations over devices, users, persons, patients and sessions,
 * returning results as LinkedLists. updateDevice pairs an old and a new Device and returns a
 * Device. getDevices, insertDevice and updateDevice declare SQLException, removeDevice and
 * deleteDevice declare the broader Exception, and the remaining methods declare no checked
 * exceptions, so callers handle failures per method.
 */
package solmetra.iserver;

import java.sql.SQLException;
import java.util.LinkedList;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CSessionData;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

public interface IResourceHandler {

	public LinkedList<Device> getDevices(Device p_device) throws SQLException;
	public LinkedList<Device> getHistoryDevices(String serialNumber);
	public int insertDevice(Device p_device) throws SQLException;
	public Device updateDevice(Device p_deviceOld, Device p_deviceNew) throws SQLException;
	public boolean removeDevice(Device p_device) throws Exception;
	public boolean deleteDevice(Device p_device) throws Exception;	

	public CUser createNewPlanIDUser(String p_userName, String p_email, String p_encrPassword);
	public LinkedList<CUser> getAllCUsers();
	public boolean updateAttribToCPerson(CPerson p_attribPerson, PersonAttrib p_baseAttrib, boolean p_create);
	public LinkedList<CPerson> selectDeviceAlertListeners(Person p_person);
	public LinkedList<CPatient> getAllPatients();	
	
	public long lastSessionChange();
	
	public LinkedList<CSessionData> getSessions();
}
