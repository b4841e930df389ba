/*
 * Checks TableModelAppInfo's column handling: columns are declared by header pairs of a ResImg
 * label and "1", and values are read and written through the model by row and column index.
 */
package belsatec.ddx;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import belsatec.res.img.ResImg;

/**
 * The DDX applications table: a value set in a column goes to that column's field.
 */
public class TableModelAppInfoTest {

	/**
	 * Column 0 is the registered name and column 1 the account name; writing column 0 must change
	 * only reg_name, so column 1 still shows the full name.
	 */
	@Test
	public void registeredNameSetInItsColumnKeepsTheFullName() {
		String[][] headers = {
				{ ResImg.L_DDXAppRegName, "1" },
				{ ResImg.L_DDXAccountName, "1" } };
		CAppInfo app = new CAppInfo();
		app.setReg_name("LabOne");
		app.setName("Lab One Ltd");
		ArrayList<CAppInfo> apps = new ArrayList<CAppInfo>();
		apps.add(app);
		TableModelAppInfo model = new TableModelAppInfo(headers, apps);
		model.setValueAt("LabOneDental", 0, 0);
		assertEquals("LabOneDental", model.getValueAt(0, 0));
		assertEquals("Lab One Ltd", model.getValueAt(0, 1));
	}

	/**
	 * The expected order AB9 then AB10 matches neither plain text order of the ids, where AB10
	 * comes first, nor role order, where Clinic comes first.
	 */
	@Test
	public void idColumnSortsByIdNotByRole() {
		String[][] headers = { { ResImg.L_DDXAccountId, "1" } };
		ArrayList<CAppInfo> apps = new ArrayList<CAppInfo>();
		for (String[] idRole : new String[][] { { "AB10", "Clinic" }, { "AB9", "Lab" } }) {
			CAppInfo app = new CAppInfo();
			app.setId(idRole[0]);
			app.setRole(idRole[1]);
			apps.add(app);
		}
		TableModelAppInfo model = new TableModelAppInfo(headers, apps);
		model.setSortCol(0);
		model.sortData();
		assertEquals("AB9", model.getValueAt(0, 0));
		assertEquals("AB10", model.getValueAt(1, 0));
	}
}
