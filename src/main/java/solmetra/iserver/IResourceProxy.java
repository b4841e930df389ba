/*
 * Declares the remote operations a client calls on the server, grouped by the banner comments into
 * session, user, group, permission, person, patient, attribute, assignment, provider, clinic and
 * device sections, plus query-based searches. Every method declares RemoteException, so each call
 * can fail in transport as well as with the Exception most of them also declare. Update methods
 * take the old and the new object as a pair, and most of them return a result object. Two default
 * methods work without an implementation: the one-argument setSelectedPatient and
 * getDuplicatePatients.
 */
package solmetra.iserver;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import ralradex.types.MWLQueryIdentifierDataset;
import ralradex.types.QRQueryIdentifierDataSet;

import zendania.iserver.IRomexisProxy;

import solmetra.types.CGroup;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CProvider;
import solmetra.types.CSessionData;
import solmetra.types.CUser;
import solmetra.types.IncorrectUserException;
import solmetra.typesg.Assignment;
import solmetra.typesg.Clinic;
import solmetra.typesg.Device;
import solmetra.typesg.Group;
import solmetra.typesg.GroupAttrib;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.PostalCode;
import solmetra.typesg.User;
import solmetra.typesg.UserEvent;
import solmetra.typesg.WorklistEntry;

public interface IResourceProxy extends IRomexisProxy {

	/**
	 * Numeric device type codes; the values 5 to 9 are not defined here, so code that matches on a
	 * type cannot assume a contiguous range.
	 */
	public static final int DEVICE_TYPE_PC = 1;
	public static final int DEVICE_TYPE_DENTAL_UNIT = 2;
	public static final int DEVICE_TYPE_XRAY_UNIT = 3;
	public static final int DEVICE_TYPE_MILL_UNIT = 4;
	public static final int DEVICE_TYPE_EXTERNAL_UNIT = 10;
	public static final int DEVICE_TYPE_CAMERA_UNIT = 11;

	//*****************************************************************************************************************************
	//User and Session specific
	//*****************************************************************************************************************************
	public Device setClientName(String p_clientName) throws RemoteException, Exception;
	public Device getClientPC() throws RemoteException, Exception;

	public void setCurrentUser(CUser p_cUser) throws RemoteException, Exception;
	public CUser getCurrentUser() throws RemoteException, Exception;

	/**
	 * Forwards to the two-argument form with p_update false and discards its boolean result, so a
	 * caller that needs that result has to call the two-argument form directly.
	 */
	default public void setSelectedPatient(CPatient p_patient) throws RemoteException, Exception {
		setSelectedPatient(p_patient, false);
	}
	
	public boolean setSelectedPatient(CPatient p_patient, boolean p_update) throws RemoteException, Exception;
	public CPatient getSelectedPatient() throws RemoteException, Exception;
	
	/**
	 * Same name and return type as IResourceHandler.getSessions, but this one adds RemoteException
	 * and Exception to the signature.
	 */
	public LinkedList<CSessionData> getSessions() throws RemoteException, Exception;
	
	//*****************************************************************************************************************************
	//User specific
	//*****************************************************************************************************************************
	public CUser getCUser(User p_user) throws RemoteException, Exception;
	/**
	 * Declares IncorrectUserException in addition to the general exceptions, so callers can catch
	 * it separately from other failures.
	 */
	public User getUser(User p_person) throws RemoteException, Exception, IncorrectUserException;
	public LinkedList<User> selectUser(User p_user) throws RemoteException, Exception;	
	public int getActivePersonCount() throws RemoteException, Exception;

	/**
	 * Returns the same LinkedList<CUser> type as IResourceHandler.getAllCUsers, but across the
	 * remote interface and with checked exceptions.
	 */
	public LinkedList<CUser> selectAllCUsers() throws RemoteException, Exception;
	public CUser insertUser(CUser p_user) throws RemoteException, Exception;
	public CUser updateUser(CUser p_userOld, CUser p_userNew) throws RemoteException, Exception;

	public UserEvent insertUserEvent(UserEvent p_userEvent) throws RemoteException, Exception;
	public LinkedList<UserEvent> getUserEvents(UserEvent p_userEvent) throws RemoteException, Exception;
	/**
	 * Overload that adds a day window and a result cap to the filter; the one-argument form above
	 * takes the filter alone.
	 */
	public LinkedList<UserEvent> getUserEvents(UserEvent p_userEvent, int p_SinceDays, int p_maxResults) throws RemoteException, Exception;
	
	//*****************************************************************************************************************************
	//Groups specific
	//*****************************************************************************************************************************
	public LinkedList<CGroup> selectCGroup(Group p_group) throws RemoteException, Exception;
	/**
	 * Takes no filter, unlike selectCGroup, which selects by a Group argument.
	 */
	public LinkedList<CGroup> selectCGroups() throws RemoteException, Exception;
	public LinkedList<Group> selectGroup(Group p_group) throws RemoteException, Exception;	

	public CGroup insertGroup(CGroup p_group) throws RemoteException, Exception;
	public CGroup updateGroup(CGroup p_groupOld, CGroup p_groupNew) throws RemoteException, Exception;

	//*****************************************************************************************************************************
	//Group Membership specific
	//*****************************************************************************************************************************
	public HashSet<Integer> getPermissions(LinkedList<GroupMembership> p_groupMembershipList) throws RemoteException, Exception;

	//*****************************************************************************************************************************
	//GroupAttrib specific
	//*****************************************************************************************************************************
	public GroupAttrib updateGroupAttrib(GroupAttrib p_group, GroupAttrib p_groupNew) throws RemoteException, Exception;
	public LinkedList<GroupAttrib> getGroupAttrib(GroupAttrib p_groupAttrib) throws RemoteException, Exception;

	//*****************************************************************************************************************************
	//Person specific
	//*****************************************************************************************************************************
	public LinkedList<Person> selectPerson(Person p_person) throws RemoteException, Exception;
	public LinkedList<Person> searchPerson(Person p_person) throws RemoteException, Exception;
	
	/**
	 * The default ignores p_indexes and returns an outer list holding exactly one empty inner
	 * list. A caller that checks only the outer size therefore sees one group. Real duplicate
	 * groups come only from an implementation that overrides this method.
	 */
	public default List<List<Person>> getDuplicatePatients(List<Short> p_indexes) throws RemoteException, Exception{
		List<Person> lPerson = new LinkedList<>();
		List<List<Person>> llPerson = new LinkedList<>();
		llPerson.add(lPerson);
		return llPerson;
	}
	
	/**
	 * Three selectCPatient overloads: a free-text filter with a result cap; a Person template with
	 * an enhanced-search flag and an external ID; and a Person filter with a search-all flag, an
	 * imaging unit ID and a start index.
	 */
	public ArrayList<CPatient> selectCPatient(String p_filter, int p_maxNumberOfResults) throws RemoteException, Exception;
	public ArrayList<CPatient> selectCPatient(Person p_person, boolean p_searchEnhanced, String p_extID) throws RemoteException, Exception;
	public ArrayList<CPatient> selectCPatient(Person p_filterPerson, boolean p_searchAll, String p_imagingUnitID, int p_startIndex) throws RemoteException, Exception;
	/**
	 * Takes a list of Assignment objects instead of a filter and returns CPatients for them.
	 */
	public LinkedList<CPatient> selectAssignedPatients(LinkedList<Assignment> p_assignmentPearray) throws RemoteException, Exception;
	/**
	 * Comes in two forms, with and without a maximum count.
	 */
	public ArrayList<CPatient> getCPatients() throws RemoteException, Exception;
	public ArrayList<CPatient> getCPatients(int p_max) throws RemoteException, Exception;
	public ArrayList<CPatient> getDeletedPatients(boolean p_deleteReason) throws RemoteException, Exception;
	public String getFirebirdDBInfo() throws RemoteException, Exception;

	//*****************************************************************************************************************************
	//PostalCode specific
	//*****************************************************************************************************************************
	public LinkedList<PostalCode> selectPostalCodes() throws RemoteException, Exception;

	//*****************************************************************************************************************************
	//CPerson specific
	//*****************************************************************************************************************************
	public int insertCPerson(CPerson p_cPerson) throws RemoteException, Exception;
	public CPerson updateCPerson(CPerson p_cPersonOld, CPerson p_cPersonNew) throws RemoteException, Exception;
	/**
	 * Filters by two arguments, a Person and a PersonAttrib holding the attribute types.
	 */
	public LinkedList<CPerson> selectCPersonWithAttrib(Person p_personAttrib, PersonAttrib p_attribTypes) throws RemoteException, Exception;
	public CUser selectCUser(Person p_person) throws RemoteException, Exception;
	public CPatient insertCPatient(CPatient p_cPatient) throws RemoteException, Exception;
	public CPatient updateCPatient(CPatient p_cPatientOld, CPatient p_cPatientNew) throws RemoteException, Exception;

	//*****************************************************************************************************************************
	//Person specific
	//*****************************************************************************************************************************
	public Person updatePerson(Person p_personOld, Person p_personNew) throws RemoteException, Exception;

	//*****************************************************************************************************************************
	//PersonAttrib specific
	//*****************************************************************************************************************************
	public PersonAttrib insertPersonAttrib(PersonAttrib p_personAttrib) throws RemoteException, Exception;
	public PersonAttrib updatePersonAttrib(PersonAttrib p_personAttribOld, PersonAttrib p_personAttribNew)  throws RemoteException, Exception;
	public LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib p_personAttrib) throws RemoteException, Exception;
	/**
	 * Looks persons up by an external ID value together with its authority; both strings go to the
	 * server.
	 */
	public LinkedList<Person> findPersonByExtID(String f_attribTypeValue, String f_attribTypeAuthority)  throws RemoteException, Exception;
	public LinkedList<Person> findPersonByNameAndBirthDate(Person p_person) throws RemoteException, Exception;
	/**
	 * Boolean existence check that spares callers from fetching a full result list.
	 */
	public boolean personExists(Person p_person) throws RemoteException, Exception;

	//*****************************************************************************************************************************
	//Assignment specific
	//*****************************************************************************************************************************
	public Assignment insertAssignment(Assignment p_assignment) throws RemoteException, Exception;
	public Assignment updateAssignment(Assignment p_assignmentOld, Assignment p_assignmentNew) throws RemoteException, Exception;
	public LinkedList<Assignment> selectAssignments(Assignment p_assignment) throws RemoteException, Exception;
	/**
	 * Overload that adds a p_provider flag to the Assignment filter.
	 */
	public LinkedList<Assignment> selectAssignments(Assignment p_assignment, boolean p_provider) throws RemoteException, Exception;
	/**
	 * Deletes by numeric patient ID rather than by a patient object.
	 */
	public void deletePatientsAssignments(int p_patientID) throws RemoteException, Exception;

	//*****************************************************************************************************************************
	//Provider specific
	//*****************************************************************************************************************************
	public LinkedList<CProvider> selectCProviders(Person p_person, boolean p_providerOnly) throws RemoteException, Exception;

	//*****************************************************************************************************************************
	//Clinic specific
	//*****************************************************************************************************************************
	public LinkedList<Clinic> selectClinics(String p_clinicName) throws RemoteException, Exception;
	/**
	 * Returns nothing, unlike the other update methods. insertClinic below returns an int, as
	 * insertCPerson and insertDevice do, whereas insertUser, insertGroup and insertCPatient return
	 * the object.
	 */
	public void updateClinic(Clinic p_cOld, Clinic p_cNew) throws RemoteException, Exception;
	public int insertClinic(Clinic p_clinic) throws RemoteException, Exception;	
	
	//*****************************************************************************************************************************
	//Device Handling
	//*****************************************************************************************************************************
	public LinkedList<Device> getDevices(Device p_device) throws RemoteException, SQLException;
	public int insertDevice(Device p_device) throws RemoteException, Exception;
	public Device updateDevice(Device p_deviceOld, Device p_deviceNew) throws RemoteException, Exception;
	/**
	 * Inactivation and reactivation both return the resulting Device; reactivateDevice also takes
	 * a boolean flag.
	 */
	public Device inactivateDevice(Device p_device) throws RemoteException, Exception;
	public Device reactivateDevice(Device p_device, boolean p_reactivate) throws RemoteException, Exception;
	/**
	 * Returns void here, while IResourceHandler.deleteDevice returns a boolean.
	 */
	public void deleteDevice(Device p_device) throws RemoteException, Exception;
	public boolean isPCOnline(Device p_device) throws RemoteException, Exception;	

	/**
	 * Return all information about the person identified by personID
	 * @param p_personID
	 * @return the person as selected by personID
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CPerson selectCPerson(int p_personID) throws RemoteException, Exception;
	
	/**
	 * Perform a QR-query
	 * @param p_qrQueryIdentifierDataSet QR query object with fields filled
	 * @return List Person list of persons
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<Person> qrPatientSearch(QRQueryIdentifierDataSet p_qrQueryIdentifierDataSet) throws RemoteException, Exception;

	/**
	 * Counterpart of qrPatientSearch for worklists: it takes a filled MWL query dataset and
	 * returns the matching worklist entries.
	 */
	public LinkedList<WorklistEntry> searchWorklistEntries(MWLQueryIdentifierDataset mwlQueryIdentifierDataset) throws RemoteException, Exception;		
}
