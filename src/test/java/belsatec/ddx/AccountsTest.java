/*
 * Fills an Accounts table with one account, selects its row and sends a single click through the
 * table's mouse listener, then checks that the reported subdomain is the account's subdomain, not
 * its id or name.
 */
package belsatec.ddx;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import org.junit.Test;

/**
 * The DDX accounts table: what a click on an account row reports.
 */
public class AccountsTest {

	/**
	 * The event is a single click (count 1) at (5,5), and row 0 is already selected when the
	 * listener reads the selection.
	 */
	@Test
	public void clickedRowReportsTheAccountsSubdomain() {
		Accounts accounts = new Accounts(new Dimension(400, 80), new Dimension(400, 50));
		accounts.createAccountsPanel();
		AccountXML account = new AccountXML();
		account.setId("17");
		account.setName("Lab One");
		account.setSubdomain("labone");
		ArrayList<AccountXML> list = new ArrayList<AccountXML>();
		list.add(account);
		accounts.setAccounts(list);
		accounts.m_AccountTable.setRowSelectionInterval(0, 0);

		accounts.m_TableListener.mouseClicked(new MouseEvent(accounts.m_AccountTable, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));

		assertEquals("labone", accounts.getSelectedSubDomain());
	}
}
