/*
 * Implements IResourceProxy on top of a ViewerData object passed to the constructor. The current
 * user, the selected patient, person selection and patient insertion are forwarded to that object.
 * getClientPC creates one Device on first use and keeps returning it. A few queries return fixed
 * values or fresh empty lists, and most other operations throw UnsupportedOperationException. Most
 * methods first write a debug trace line, but only when RxViewer.isDebug() is true, so callers see
 * the same results whether or not debug mode is on.
 */
package telravex.proxy;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import telravex.model.ViewerData;
import telravex.ui.RxViewer;

import ralradex.tools.RxLogWriter;
import ralradex.types.MWLQueryIdentifierDataset;
import ralradex.types.QRQueryIdentifierDataSet;

import solmetra.iserver.IResourceProxy;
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

/**
 *	This class is a minimum implementation of IResourceProxy.
 *
 */
@SuppressWarnings("serial")
public 	class ResourceProxyAdapter  implements IResourceProxy
{
	/**
	 * Shared by every forwarding method. It is assigned once in the constructor and never
	 * reassigned here, so user, patient and person calls made through this adapter all reach the
	 * same ViewerData instance.
	 */
	private ViewerData 	m_ViewerData;
	/**
	 * Stays null until the first getClientPC call, then holds the Device created there. None of
	 * the device methods below read or change it.
	 */
	private Device		m_workstation = null;

	
	/**
	 * The reference is stored without a null check. A null ViewerData would only show up later, as
	 * a NullPointerException in whichever forwarding method runs first.
	 */
	public ResourceProxyAdapter(ViewerData viewerData)
	{
		m_ViewerData = viewerData;
	}
	
	/**
	 * Answers true at once, with no debug line and no other work, so any liveness check against
	 * this adapter succeeds.
	 */
	@Override
	public boolean isAlive() throws RemoteException
	{
		return true;
	}

	@Override
	public Device setClientName(String clientName) throws RemoteException, Exception 
	{
		// Keeps the trace line out of the log unless RxViewer reports debug mode. The same guard
		// opens most methods below and never changes what a method returns or throws.
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: setClientName");

		// UnsupportedOperationException is unchecked, so a caller that catches only the declared
		// RemoteException or Exception types still catches it, because it is an Exception. A
		// caller expecting a Device gets this exception instead.
		throw new UnsupportedOperationException();
	}

	@Override
	public Device getClientPC() throws RemoteException, Exception 
	{
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getClientPC");
		// Creates the Device lazily. On the first call m_workstation is null, so a Device with
		// type 1 is built and stored. On the second call the block is skipped and the very same
		// object is returned, so any change a caller makes to it is seen by later callers.
		if (m_workstation == null)
		{
			m_workstation = new Device();
			m_workstation.setDeviceType(1);
		}
		return m_workstation;
	}
		
	@Override
	public void setCurrentUser(CUser cuser) throws RemoteException, Exception 
	{
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: setCurrentUser");

		// Passes the user straight to ViewerData without validation. A null argument is handed on
		// unchanged, and getCurrentUser then returns whatever ViewerData keeps.
		m_ViewerData.setCurrentUser(cuser);
	}

	@Override
	public CUser getCurrentUser() throws RemoteException, Exception 
	{
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getCurrentUser");

		// Reads from the same ViewerData that setCurrentUser writes to, so the result reflects the
		// last user set through this adapter or directly on that object.
		return m_ViewerData.getCurrentUser();
	}

	@Override
	public void setSelectedPatient(CPatient cpatient) throws RemoteException,Exception 
	{
		// Uses false for checkIfSelected. The two-argument version does not read that flag, so
		// both overloads end in the same ViewerData call.
		setSelectedPatient(cpatient, false);
	}
	
	@Override
	public boolean setSelectedPatient(CPatient cpatient, boolean checkIfSelected) throws RemoteException,Exception 
	{
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: setSelectedPatient");

		// checkIfSelected is never consulted. Whether or not the patient was already selected, the
		// patient is stored and the method reports true.
		m_ViewerData.setSelectedPatient(cpatient);
		return true;
	}

	@Override
	public CPatient getSelectedPatient() throws RemoteException, Exception 
	{
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getSelectedPatient");

		// Returns what ViewerData currently holds, so a patient set with either setSelectedPatient
		// overload is what comes back here.
		return m_ViewerData.getSelectedPatient();
	}


	@Override
	public int getActivePersonCount() throws RemoteException, Exception 
	{
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getActivePersonCount");
		// A fixed count of 1, independent of the current user, the selected patient or anything
		// stored in ViewerData.
		return 1;
	}

	@Override
	public LinkedList<CSessionData> getSessions() throws RemoteException, Exception 
	{
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getSessions");
		// Session listing is not served here; callers get UnsupportedOperationException rather
		// than a list.
		throw new UnsupportedOperationException();
	}

	/**
	 * Every user, user event and group method from here through getPermissions throws
	 * UnsupportedOperationException after its trace line. None of them reads or writes ViewerData,
	 * so the current user set above is unaffected.
	 */
	@Override
	public CUser getCUser(User quser) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getCUser");
		throw new UnsupportedOperationException();
	}

	@Override
	public User getUser(User quser) throws RemoteException, Exception, IncorrectUserException {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getUser");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<User> selectUser(User quser) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectUser");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<CUser> selectAllCUsers() throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectAllCUsers");
		throw new UnsupportedOperationException();
	}

	@Override
	public CUser insertUser(CUser cuser) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertUser");
		throw new UnsupportedOperationException();
	}

	@Override
	public CUser updateUser(CUser cuser_old, CUser cuser_new) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updateUser");
		throw new UnsupportedOperationException();
	}

	@Override
	public UserEvent insertUserEvent(UserEvent userEvent) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertUserEvent");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<UserEvent> getUserEvents(UserEvent userEvent) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getUserEvents ");
		throw new UnsupportedOperationException();
	}

	/**
	 * lowDate and highDate are not read before the exception is thrown, so no date range is ever
	 * checked here.
	 */
	@Override
	public LinkedList<UserEvent> getUserEvents(UserEvent userEvent, int lowDate, int highDate) throws RemoteException,
			Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getUserEvents ");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<CGroup> selectCGroups() throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCGroups");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Group> selectGroup(Group qgroup) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectGroup");
		throw new UnsupportedOperationException();
	}

	@Override
	public CGroup insertGroup(CGroup group) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertGroup");
		throw new UnsupportedOperationException();
	}

	@Override
	public CGroup updateGroup(CGroup cgroup_old, CGroup cgroup_new) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updateGroup");
		throw new UnsupportedOperationException();
	}

	@Override
	public HashSet<Integer> getPermissions(LinkedList<GroupMembership> groupMemberships) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getPermissions");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public LinkedList<Person> selectPerson(Person qperson) throws RemoteException, Exception 
	{
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectPerson");
		// The query Person goes to ViewerData unchanged, and its list is returned as is. This is
		// the only person lookup in the adapter that reaches ViewerData.
		return m_ViewerData.selectPerson(qperson);
	}

	@Override
	public LinkedList<Person> searchPerson(Person qperson) throws RemoteException, Exception
	{
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCPatient");
		//FIXME Viewer: implement feature Liste verfügbarer Patienten
		//Jetzt wird einfach ein leeres Ergebnis zurückgegeben.
		return new LinkedList<Person>();
	}
	
	@Override
	public ArrayList<CPatient> selectCPatient(Person qperson, boolean caseSensitive, String strPhoneNumber) throws RemoteException, Exception
	{
		// qperson, caseSensitive and strPhoneNumber are all ignored. This three-argument overload
		// always yields a new empty list, unlike the String and four-argument overloads further
		// down, which throw.
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCPatient");
		//FIXME Viewer: implement feature Liste verfügbarer Patienten
		//Jetzt wird einfach ein leeres Ergebnis zurückgegeben.
		return new ArrayList<CPatient>();
	}
	
	@Override
	public LinkedList<CPatient> selectAssignedPatients(LinkedList<Assignment> assignments) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectAssignedPatients");
		// Assignment-based patient lookup throws, so there is no path from assignments to patients
		// in this adapter.
		throw new UnsupportedOperationException();
	}

	
	@Override
	public ArrayList<CPatient> getCPatients() throws RemoteException, Exception
	{
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getCPatients");
		// A fresh empty list that does not consult ViewerData. A patient added through
		// insertCPatient therefore does not show up here.
		return new ArrayList<CPatient>();
	}

	@Override
	public ArrayList<CPatient> getDeletedPatients(boolean inactivated) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getDeletedPatients");
		// The inactivated flag is not read before the exception is thrown.
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<PostalCode> selectPostalCodes() throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectPostalCodes");
		// From here through personExists, postal code, person, person attribute and lookup methods
		// all throw UnsupportedOperationException. The only exception is insertCPatient.
		throw new UnsupportedOperationException();
	}

	@Override
	public int insertCPerson(CPerson cperson) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertCPerson");
		throw new UnsupportedOperationException();
	}

	@Override
	public CPerson updateCPerson(CPerson cperson_old, CPerson cperson_new) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updateCPerson");
		throw new UnsupportedOperationException();
	}

	@Override
	public CPatient insertCPatient(CPatient cpatient) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertCPatient");
		// Hands the patient to ViewerData and returns ViewerData's result unchanged. This is the
		// only write operation in the adapter that does not throw.
		return m_ViewerData.insertCPatient(cpatient);
	}

	@Override
	public CPatient updateCPatient(CPatient cpatient_old, CPatient cpatient_new) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updateCPatient");
		// Patient updates throw, so a patient added through insertCPatient can only be changed
		// through ViewerData itself, not through this adapter.
		throw new UnsupportedOperationException();
	}

	@Override
	public Person updatePerson(Person person_old, Person person_new) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updatePerson");
		throw new UnsupportedOperationException();
	}

	@Override
	public PersonAttrib insertPersonAttrib(PersonAttrib attrib) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertPersonAttrib");
		throw new UnsupportedOperationException();
	}

	@Override
	public PersonAttrib updatePersonAttrib(PersonAttrib oldAttrib, PersonAttrib newAttrib) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updatePersonAttrib");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib attrib) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectPersonAttrib");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Person> findPersonByExtID(String externalID, String otherID) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: findPersonByExtID");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Person> findPersonByNameAndBirthDate(Person person) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: findPersonByNameAndBirthDate");
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean personExists(Person person) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: personExists");
		throw new UnsupportedOperationException();
	}

	/**
	 * Like its neighbours, this throws UnsupportedOperationException. Neither ID argument is
	 * checked first.
	 */
	public boolean reactivatePatient(int patientPersonID, int userPersonID) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: reactivatePatient");
		throw new UnsupportedOperationException();
	}

	/**
	 * Assignment, provider and clinic methods from here through insertClinic all throw
	 * UnsupportedOperationException after their trace line.
	 */
	@Override
	public Assignment insertAssignment(Assignment assignment) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertAssignment");
		throw new UnsupportedOperationException();
	}

	@Override
	public Assignment updateAssignment(Assignment old_assignment, Assignment new_assignment) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updateAssignment");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Assignment> selectAssignments(Assignment assignment) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectAssignments");
		throw new UnsupportedOperationException();
	}

	@Override
	public void deletePatientsAssignments(int personID) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: deletePatientsAssignments");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<CProvider> selectCProviders(Person qperson, boolean bGetContactInfo) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCProviders");
		throw new UnsupportedOperationException();
	}

	public int insertCProvider(CProvider cprovider) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertCProvider");
		throw new UnsupportedOperationException();
	}

	public void updateCProvider(CProvider cprovider_old, CProvider cprovider_new) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updateCProvider");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Clinic> selectClinics(String strName) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectClinics");
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateClinic(Clinic clinicOld, Clinic clinicNew) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updateClinic");
		throw new UnsupportedOperationException();
	}

	@Override
	public int insertClinic(Clinic clinic) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertClinic");
		throw new UnsupportedOperationException();
	}

	/**
	 * The patient argument is not read; the exception is thrown straight after the optional trace
	 * line.
	 */
	public LinkedList<Integer> getErgoEventDates(int patient) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getErgoEventDates");
		throw new UnsupportedOperationException();
	}

	/**
	 * Neither patient nor reqdate is read before the exception is thrown.
	 */
	public LinkedList<Integer> getErgoEventProviders(int patient, int reqdate) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getErgoEventProviders");
		throw new UnsupportedOperationException();
	}

	/**
	 * The throws clause names SQLException, not Exception, but the UnsupportedOperationException
	 * thrown here is unchecked, so it is not limited by that clause.
	 */
	@Override
	public LinkedList<Device> getDevices(Device device) throws RemoteException, SQLException {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getDevices");
	   throw new UnsupportedOperationException();
	}

	/**
	 * Device updates, inactivation, reactivation and deletion all throw, and none of them touches
	 * m_workstation, so the Device cached by getClientPC stays as it was created.
	 */
	@Override
	public Device updateDevice(Device device_old, Device device_new) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updateDevice");
		throw new UnsupportedOperationException();
	}

	@Override
	public Device inactivateDevice(Device dev) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: inactivateDevice");
		throw new UnsupportedOperationException();
	}

	@Override
	public Device reactivateDevice(Device dev, boolean replaceExisting) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: reactivateDevice");
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteDevice(Device dev) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: deleteDevice");
		throw new UnsupportedOperationException();
	}

	/**
	 * The alert-listener and floor-plan methods from here to getFloorPlanName throw for every
	 * argument. nImage is never checked against any range.
	 */
	public LinkedList<CPerson> selectDeviceAlertListeners(Person qperson) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectDeviceAlertListeners");
		throw new UnsupportedOperationException();
	}

	public boolean floorPlanImageExists(int nImage) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: floorPlanImageExists");
		throw new UnsupportedOperationException();
	}

	@Override
	public String getFirebirdDBInfo() throws RemoteException, Exception {
		// The trace text spells the method name differently from the method itself, so a search of
		// the log for the exact method name will not find this line.
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getFirebirdBDinfo");
		throw new UnsupportedOperationException();
	}

	public byte[] getFloorPlanImage(int nImage) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getFloorPlanImage");
		throw new UnsupportedOperationException();
	}

	public String getFloorPlanName(int nImage) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getFloorPlanName");
		throw new UnsupportedOperationException();
	}

	/**
	 * Group attribute reads and updates throw, matching the group methods above, so this adapter
	 * serves no group data at all.
	 */
	@Override
	public GroupAttrib updateGroupAttrib(GroupAttrib oldAttrib,
			GroupAttrib newAttrib) throws Exception, RemoteException {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updateGroupAttrib");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public LinkedList<GroupAttrib> getGroupAttrib(GroupAttrib selAttrib) throws Exception, RemoteException
	{
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getGroupAttrib");
		throw new UnsupportedOperationException();
	}

	/**
	 * insertDevice throws and returns no ID, so the only Device this adapter ever yields is the
	 * one built in getClientPC.
	 */
	@Override
	public int insertDevice(Device device) throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertDevice");
		throw new UnsupportedOperationException();
	}

	/**
	 * No checked exceptions are declared, yet this still throws the unchecked
	 * UnsupportedOperationException. It does not consult m_workstation either.
	 */
	@Override
	public boolean isPCOnline(Device dev) {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: isPCOnline");
		throw new UnsupportedOperationException();
	}
	
	/**
	 * From here through qrPatientSearch every remaining query throws, including the capped
	 * variants of selectCPatient and getCPatients.
	 */
	@Override
	public LinkedList<CPerson> selectCPersonWithAttrib(Person qperson, PersonAttrib attrib) throws RemoteException, Exception
	{
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCPersonWithAttrib");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public CUser selectCUser(Person person) throws RemoteException, Exception
	{
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCUser");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public List<List<Person>> getDuplicatePatients(List<Short> searchIndexes) throws RemoteException, Exception
	{
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getDuplicatePatients");
		throw new UnsupportedOperationException();
	}

	@Override
	public ArrayList<CPatient> selectCPatient(String search, int max) throws RemoteException, Exception
	{
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCPatient");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Assignment> selectAssignments(Assignment assignment,
			boolean bActiveOnly) throws RemoteException, Exception
	{
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectAssignments");
		throw new UnsupportedOperationException();
	}

	@Override
	public CPerson selectCPerson(int personID) throws RemoteException, Exception
	{
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCPerson");
		throw new UnsupportedOperationException();
	}

	@Override
	public ArrayList<CPatient> selectCPatient(Person qperson,
			boolean caseSensitive, String strPhoneNumber, int max)
			throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCPatient");
		throw new UnsupportedOperationException();
	}

	@Override
	public ArrayList<CPatient> getCPatients(int max) throws RemoteException,
			Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getCPatients");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<CGroup> selectCGroup(Group group) throws RemoteException,
			Exception
	{
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCGroup");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Person> qrPatientSearch(
			QRQueryIdentifierDataSet identifier)
			throws RemoteException, Exception {
		if( RxViewer.isDebug() )
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: qrPatientSearch");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<WorklistEntry> searchWorklistEntries(MWLQueryIdentifierDataset queryIdentifierDataset) throws RemoteException, Exception {
		return null;
	}

}
