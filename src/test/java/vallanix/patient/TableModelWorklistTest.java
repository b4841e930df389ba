/*
 * Builds three worklist entries for patients born far apart, sorts the table model on its age
 * column, and reads the last names back from the first column in row order.
 */
package vallanix.patient;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.LinkedList;

import org.junit.Test;

import solmetra.types.CPatient;
import solmetra.typesg.Person;
import valroro.types.CWorklistEntry;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

/**
 * The worklist table of the worklist panel.
 */
public class TableModelWorklistTest {

	/** Sorting by age puts a child of single-digit age before older patients. */
	@Test
	public void ageSortsByNumber() {
		ArrayList<CWorklistEntry> list = new ArrayList<>();
		for (int dob : new int[] { 19200101, 20170101, 20050101 }) {
			Person p = new Person();
			p.setLastName("P" + dob);
			p.setDateOfBirth(dob);
			CWorklistEntry we = new CWorklistEntry();
			we.setCPatient(new CPatient(p, new LinkedList<>(), new LinkedList<>()));
			list.add(we);
		}
		TableModelWorklist model = new TableModelWorklist(new String[] { ResourceLabels.L_LastName, ResResource.L_AGE }, list);
		// Column 1 is the age column. Sorting by age ascending lists the most recently born
		// patient first, and numeric comparison keeps a single-digit age ahead of two- and
		// three-digit ages.
		model.setSortCol(1);
		model.sortData();

		assertEquals("P20170101 P20050101 P19200101",
				model.getValueAt(0, 0) + " " + model.getValueAt(1, 0) + " " + model.getValueAt(2, 0));
	}
}
