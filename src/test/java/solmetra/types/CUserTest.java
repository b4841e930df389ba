/*
 * Checks user and patient rules: permission lookup, assignments filtered by status and primary
 * flag, the provider attribute, an attribute changing type, cached group names, binary image data
 * detached from one patient and attached to another, and providers matched by person id. The
 * helpers build a bare CPerson with empty attribute and address lists, and an Assignment with
 * patient, primary flag and status.
 */
package solmetra.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;

import org.junit.Test;

import solmetra.typesg.Address;
import solmetra.typesg.Assignment;
import solmetra.typesg.Group;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

/**
 * The rules the login, patient and user administration rest on: permissions, assignments,
 * provider flag and group names of a user.
 */
public class CUserTest {

	private static CPerson person(int id) {
		Person p = new Person();
		p.setPersonID(id);
		// The two empty lists give a person with no attributes, so each test starts from defaults.
		return new CPerson(p, new LinkedList<PersonAttrib>(), new LinkedList<Address>());
	}

	private static Assignment assignment(int patientID, int isPrimary, int status) {
		Assignment a = new Assignment();
		a.setPatientID(patientID);
		a.setIsPrimary(isPrimary);
		a.setStatus(status);
		return a;
	}

	@Test
	public void permissionsAreThoseGranted() {
		// The permissions are exactly the granted set {1, 57}, so 54 fails, and the two-argument
		// call with true for 164 fails as well. A CUser built with a null person and a null set
		// has no permission at all, not even 1.
		CUser cuser = new CUser(person(7), new User(), null, new HashSet<Integer>(Arrays.asList(1, 57)));
		assertTrue(cuser.hasPermission(57));
		assertFalse(cuser.hasPermission(54));
		assertFalse(cuser.hasPermission(164, true));
		assertFalse(new CUser(null, new User(), null, null).hasPermission(1));
	}

	@Test
	public void assignmentsSkipDeletedOnesAndPrimaryOnlyNeedsPrimary() {
		CUser cuser = new CUser(person(7), new User(), null, null);
		// The status-1 assignment counts. The status-3 assignment is skipped even though it is
		// primary. The assignment to 100 is not primary, so it fails the primary-only check.
		cuser.addAssignment(assignment(100, 0, 1));
		cuser.addAssignment(assignment(200, 1, 3));
		assertTrue(cuser.isAssignedTo(100, false));
		assertFalse(cuser.isAssignedTo(100, true));
		assertFalse(cuser.isAssignedTo(200, false));
	}

	@Test
	public void providerFlagNeedsActiveNonZeroAttribute() {
		CPerson cperson = person(7);
		CUser cuser = new CUser(cperson, new User(), null, null);
		// Without the attribute the user is not a provider. Setting it to 1 on the same CPerson
		// afterwards shows at once, so CUser reads it from the person object it was given.
		assertFalse(cuser.isProvider());
		cperson.setAttrib(CPerson.AT_IS_PROVIDER, 1);
		assertTrue(cuser.isProvider());
	}

	@Test
	public void stringIsStoredOnAttributeCreatedWithInt() {
		CPerson cperson = person(7);
		cperson.setAttrib(CPerson.AT_PATIENT_CONTACT_TIME, 1);
		// An attribute first set as an int can be set again as a string, and the string is what is
		// read back.
		cperson.setAttrib(CPerson.AT_PATIENT_CONTACT_TIME, "mornings");
		assertEquals("mornings", cperson.getAttribString(CPerson.AT_PATIENT_CONTACT_TIME));
	}

	@Test
	public void groupNamesComeFromMembershipsAndAreCached() {
		GroupMembership gm = new GroupMembership();
		gm.setGroupID(3);
		Group g = new Group();
		g.setGroupID(3);
		g.setGroupName("Dentists");
		CUser cuser = new CUser(person(7), new User(), new LinkedList<GroupMembership>(Arrays.asList(gm)), null);
		// Group names stay null until they are computed from a group list. The call with the list
		// caches "Dentists", which the no-argument getter then returns until resetGroupNames
		// clears it. getMembership finds the membership by group id 3.
		assertNull(cuser.getGroupNames());
		assertEquals("Dentists", cuser.getGroupNames(new LinkedList<CGroup>(Arrays.asList(new CGroup(g, null)))));
		assertEquals("Dentists", cuser.getGroupNames());
		cuser.resetGroupNames();
		assertNull(cuser.getGroupNames());
		assertEquals(gm, cuser.getMembership(3));
	}

	@Test
	public void patientKeepsImageCachesAsideDuringServerCalls() {
		CPatient cpatient = new CPatient(new Person(), (Address) null);
		cpatient.getImageList();
		cpatient.setPatientImage(new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB));
		// detachBinaryData moves the patient image into a holder and leaves null on the patient.
		// attachBinaryData then puts the image onto a different CPatient object.
		CPatient.ImageDataHolder holder = cpatient.detachBinaryData();
		assertNull(cpatient.getPatientImage());
		CPatient returned = new CPatient(new Person(), (Address) null);
		returned.attachBinaryData(holder);
		assertTrue(returned.getPatientImage() != null);
	}

	@Test
	public void patientProvidersByPersonID() {
		CPatient cpatient = new CPatient(new Person(), (Address) null);
		cpatient.setProvider(person(5));
		cpatient.addSecondaryProvider(person(6));
		// Person 6 is added twice, and removing it once, through a new CPerson with the same id,
		// leaves it unassigned. So providers are matched by person id, not by object.
		cpatient.addSecondaryProvider(person(6));
		assertTrue(cpatient.isAssignedTo(5));
		assertTrue(cpatient.isAssignedTo(6));
		cpatient.removeSecondaryProvider(person(6));
		assertFalse(cpatient.isAssignedTo(6));
	}
}
