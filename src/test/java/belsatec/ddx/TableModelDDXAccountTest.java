/*
 * Builds TableModelDDXAccount from header rows of a label and a "0"/"1" flag, with "0" on the role
 * row, and expects only two columns. Column indexes must count only visible columns: column 0
 * gives the id and column 1 the name, not the hidden role shifted into view.
 */
package belsatec.ddx;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import belsatec.res.img.ResImg;

/**
 * The DDX accounts table: which account field each shown column holds.
 */
public class TableModelDDXAccountTest {

	@Test
	public void columnAfterHiddenOneShowsItsOwnField() {
		String[][] headers = {
				{ ResImg.L_DDXAccountRole, "0" },
				{ ResImg.L_DDXAccountId, "1" },
				{ ResImg.L_DDXAccountName, "1" } };
		CAccount account = new CAccount();
		account.setRole("LAB");
		account.setId("L1");
		account.setName("Lab One");
		ArrayList<CAccount> accounts = new ArrayList<CAccount>();
		accounts.add(account);
		TableModelDDXAccount model = new TableModelDDXAccount(headers, accounts);
		assertEquals(2, model.getColumnCount());
		assertEquals("L1", model.getValueAt(0, 0));
		assertEquals("Lab One", model.getValueAt(0, 1));
	}
}
