/*
 * Checks TableModelPatient in two ways: its static comparison of patient IDs with a text prefix,
 * and a model whose columns follow the order of the header labels given to it. The helper builds
 * patients with empty lists, and only the person's ID, external ID, last name and birth date are
 * set. The second test sorts on the external ID column, then toggles the direction and sorts
 * again.
 */
package vallanix.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedList;

import org.junit.Test;

import solmetra.types.CPatient;
import solmetra.typesg.Person;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

/**
 * The patient list of the patient search: which column shows what, and its sort orders.
 */
public class TableModelPatientTest {

	private static CPatient patient(int id, String externalId, String last, int dob) {
		Person p = new Person();
		p.setPersonID(id);
		p.setExternalID(externalId);
		p.setLastName(last);
		p.setDateOfBirth(dob);
		return new CPatient(p, new LinkedList<>(), new LinkedList<>());
	}

	@Test
	public void patientIdsWithPrefixSortByNumber() {
		// IDs compare by the number after the prefix, so AB9 comes before AB10 although text order
		// would reverse them. A different prefix decides first, leading zeros do not count ("X007"
		// equals "X7"), and null sorts before an ID.
		assertTrue(TableModelPatient.comparePidWithPrefix("AB9", "AB10") < 0);
		assertTrue(TableModelPatient.comparePidWithPrefix("AB10", "AC1") < 0);
		assertEquals(0, TableModelPatient.comparePidWithPrefix("X007", "X7"));
		assertTrue(TableModelPatient.comparePidWithPrefix(null, "A1") < 0);
	}

	@Test
	public void columnsFollowHeadersAndSortById() {
		String[] headers = { ResourceLabels.L_LastName, ResourceLabels.L_PersonID, ResResource.L_TYPE };
		ArrayList<CPatient> list = new ArrayList<>();
		list.add(patient(1, "P10", "Smith", 19800101));
		list.add(patient(2, "P9", "Jones", 19900101));
		TableModelPatient model = new TableModelPatient(headers, list);
		assertEquals("Smith", model.getValueAt(0, 0));
		assertEquals("P10", model.getValueAt(0, 1));
		// The type column gives an empty string for a patient whose lists are empty.
		assertEquals("", model.getValueAt(0, 2));
		// Column 1 holds the external ID. Sorting it puts P9 before P10, so this column sorts by
		// number, and after toggleSortAsc the same sort puts P10 first.
		model.setSortCol(1);
		model.sortData();
		assertEquals("P9", model.getValueAt(0, 1));
		model.toggleSortAsc();
		model.sortData();
		assertEquals("P10", model.getValueAt(0, 1));
	}
}
