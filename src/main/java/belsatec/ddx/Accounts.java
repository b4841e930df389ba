/*
 * Builds a Swing panel with an accounts label and a scrollable account table, fills the table from
 * AccountXML records and reports row clicks to DDXChangeListener objects. createAccountsPanel must
 * run first, since it creates the table and the click listener that setAccounts detaches and
 * reattaches. setAccounts copies each record into a CAccount and hands that list to the table, so
 * row i matches m_accountList.get(i). A click reads the name from the model and the subdomain from
 * that list, stores both and fires change event 101.
 */
package belsatec.ddx;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.EventListenerList;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

public class Accounts {

	protected EventListenerList m_EventListeners = new EventListenerList();

	/**
	 * Row-aligned with the table, because the click handler indexes it with the selected row.
	 */
	private ArrayList<CAccount> m_accountList = new ArrayList();

	JPanel m_TablePanel = null;
	RxTable m_AccountTable = null;
	MouseListener m_TableListener;

	private Dimension m_TextAreaSize = new Dimension(100, 50);
	private Dimension m_TableSize    = new Dimension(100, 80);

	/**
	 * Empty until the first row click; getSelectedAccountName returns this stored value, not the
	 * current table selection.
	 */
	private String m_accountName  = "";

	private String m_subDomain = "";

	public Accounts(Dimension tableSize, Dimension textAreaSize) {
		m_TableSize = tableSize;
		m_TextAreaSize = textAreaSize;
	}

	public String getSelectedAccountName() {
		return m_accountName;
	}

	public String getSelectedSubDomain() {
		return m_subDomain;
	}

	public JPanel createAccountsPanel() {
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JLabel accLab = new JLabel("Accounts");
		accLab.setOpaque(false);
		accLab.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
		basePanel.add(accLab);
		m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// A null cursor makes the component use its parent's cursor.
		m_TablePanel.setCursor(null);
		// Ten columns in this order; the click handler relies on the name sitting at index 2.
		String[][] columnHeaders = {
				{ResImg.L_DDXAccountRole, "1"},
				{ResImg.L_DDXAccountId, "1"},
				{ResImg.L_DDXAccountName, "1"},
				{ResImg.L_DDXAccountAddress, "1"},
				{ResImg.L_DDXAccountZipcode, "1"},
				{ResImg.L_DDXAccountCity, "1"},
				{ResImg.L_DDXAccountState, "1"},
				{ResImg.L_DDXAccountCountry, "1"},
				{ResImg.L_DDXAccountEmail, "1"},
				{ResImg.L_DDXAccountPractice_status, "1"},
		};
		// Starts with no rows; data arrives later through setAccounts.
		TableModelDDXAccount tableModel = new TableModelDDXAccount(columnHeaders, null);
		m_AccountTable = new RxTable<CAccount>(tableModel);
		m_AccountTable.setCursor(null);
		m_AccountTable.setPreferredScrollableViewportSize(m_TableSize);
		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_AccountTable.getBackground());
		sp.getViewport().add(m_AccountTable);
		sp.setPreferredSize(m_TableSize); 
		sp.setCursor(null);
		m_TablePanel.add(sp);

		m_TableListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int selectedRow = m_AccountTable.getSelectedRow();
				RxTableModel model = m_AccountTable.getTableModel();
				// column 2 holds the account name, column 1 the account id
				m_accountName = (String)model.getValueAt(selectedRow, 2);
				// The subdomain has no column, so it is read from the row's account.
				m_subDomain = m_accountList.get(selectedRow).getSubdomain();
				fireDDXChangeEvent(101);
			}
		};
		m_AccountTable.addMouseListener(m_TableListener);

		basePanel.add(m_TablePanel);
		// Widths are spread over the panel's preferred width, measured after the scroll pane has
		// been added.
		tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);
		return basePanel;
	}







	/**
	 * Add a DDXChangeListener
	 * 
	 * @param DDXChangeListener 
	 */
	public void addDDXChangeListener(DDXChangeListener ccl)
	{
		// getListenerList returns alternating class and listener entries; each entry is checked
		// with equals, and a listener that is already registered is logged and not added twice.
		Object[] listeners = m_EventListeners.getListenerList();
		for (Object o : listeners) {
			if (o.equals(ccl))
			{
				RxLogWriter.LOG.debug("Accounts:DDXChangeListener:already a listener:" + ccl.getClass().getName());
				return;
			}
		}
		m_EventListeners.add(DDXChangeListener.class, ccl);
		return;
	}

	/**
	 * Remove a DDXChangeListener
	 * 
	 * @param DDXChangeListener 
	 */
	public void removeCloudChangeListener
	(DDXChangeListener ccl)
	{
		m_EventListeners.remove(DDXChangeListener.class, ccl);
	}

	/*
	 * Fire a DDX change event to the registered listeners
	 * 
	 */
	protected void fireDDXChangeEvent(int type)
	{
		try {
			DDXChangeEvent changeEvent = new DDXChangeEvent(this, type);

			Object[] listeners = m_EventListeners.getListenerList();

			// Walks the pairs from the end, so the most recently added listener is notified first.
			// An exception from one listener ends the loop and is logged, so listeners later in
			// the walk are not called.
			for (int i = listeners.length-2; i >= 0; i -= 2) {
				if (listeners[i] == DDXChangeListener.class) {
					((DDXChangeListener)listeners[i+1]).ddxChangeActionPerformed(changeEvent);
				}
			}
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Sets the received account list to table
	 */
	public void setAccounts(ArrayList<AccountXML> accountsToShow) {
		// The click listener is detached while the list is replaced and the table refilled, then
		// attached again at the end, leaving exactly one registration.
		m_AccountTable.removeMouseListener(m_TableListener);
		CAccount cAccount = null;
		// A new list is built instead of clearing the old one.
		m_accountList = new ArrayList();
		String filename = null;


		Iterator<AccountXML> iter = accountsToShow.iterator();
		while(iter.hasNext())
		{
			AccountXML account = iter.next();

			// Subdomain, telephone and timezone have no table column; the subdomain is still
			// needed because the click handler reads it from this object.
			cAccount = new CAccount();
			cAccount.setAddress(account.getAddress());
			cAccount.setCity(account.getCity());
			cAccount.setCountry(account.getCountry());
			cAccount.setEmail(account.getEmail());
			cAccount.setId(account.getId());
			cAccount.setName(account.getName());
			cAccount.setRole(account.getRole());
			cAccount.setState(account.getState());
			cAccount.setSubdomain(account.getSubdomain());
			cAccount.setTelephone(account.getTelephone());
			cAccount.setTimezone(account.getTimezone());
			cAccount.setZipcode(account.getZipcode());
			cAccount.setPractice_status(account.getPractice_status());
			m_accountList.add(cAccount);
		}
		// An empty input is only logged; it is still passed on to the table below.
		if(m_accountList.isEmpty())
		{
			RxLogWriter.LOG.debug("(DEBUG) case list empty!!!");
		}
		m_AccountTable.setTableData(m_accountList);
		m_AccountTable.onTableChanged();
		m_AccountTable.addMouseListener(m_TableListener);
		return;
	}
}
