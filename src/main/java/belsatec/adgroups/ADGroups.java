/*
 * Shows AD groups and their organization units in a scrollable two-column table and notifies
 * registered listeners when a row is clicked. createTablePanel must run before setCases, since it
 * creates the table and its click listener. Each click stores the row's group and unit, then fires
 * a CASE_SELECTED event, so listeners can read getADName and getOUUnit while they are being
 * notified.
 */
package belsatec.adgroups;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.EventListenerList;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;

import ralradex.tools.RxLogWriter;

import solmetra.types.CADGroup;

public class ADGroups {

	protected EventListenerList m_EventListeners = new EventListenerList();

	JPanel m_TablePanel = null;

	RxTable m_ADTable = null;

	MouseListener m_TableListener;

	private Dimension m_TableSize = new Dimension(100, 80);

	private String m_ADName = "";
	private String m_OUUnit = "";

	/**
	 * Holds the last clicked row under the keys "ADName" and "OUUnit"; each click overwrites both
	 * entries.
	 */
	Map<String, String> m_tableMap = new HashMap<String, String>();

	public ADGroups(Dimension tableSize) {
		m_TableSize = tableSize;
	}

	public String getADName() {
		return this.m_ADName;
	}

	public String getOUUnit() {
		return this.m_OUUnit;
	}


	/**
	 * Create panel to show list of AD groups.
	 */
	public JPanel createTablePanel() {
		JPanel basePanel = PanelFactory.createEmptyPanel(1);
		m_TablePanel = PanelFactory.createEmptyPanel(1);
		m_TablePanel.setCursor(null);

		// A second value of "1" marks a column visible; the model matches columns by these exact
		// titles.
		String[][] columnHeaders = { { "AD Group", "1" },
				{ "Organization Unit", "1" } };

		TableModelLDAPGroup tableModel = new TableModelLDAPGroup(columnHeaders,
				null);

		m_ADTable = new RxTable(tableModel);
		m_ADTable.setCursor(null);
		m_ADTable.setPreferredScrollableViewportSize(m_TableSize);

		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_ADTable.getBackground());
		sp.getViewport().add(m_ADTable);
		sp.setPreferredSize(m_TableSize);
		sp.setCursor(null);

		m_TablePanel.add(sp);

		/* Set up listener for selecting a line in the table. */
		m_TableListener = new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				// Column 0 of the model is the group name and column 1 the unit; both are stored
				// before the event fires so listeners see the new values.
				int selectedRow = m_ADTable.getSelectedRow();
				RxTableModel model = m_ADTable.getTableModel();
				m_ADName = (String) model.getValueAt(selectedRow, 0);
				m_OUUnit = (String) model.getValueAt(selectedRow, 1);
				m_tableMap.put("ADName", m_ADName);
				m_tableMap.put("OUUnit", m_OUUnit);
				RxLogWriter.LOG.debug("(DEBUG) FIRE EVENT: "+"ADName= " + m_ADName + "  "+"OUUnit= " + m_OUUnit);
				fireADChangeEvent(ADChangeEvent.CASE_SELECTED);
			};

		};
		m_ADTable.addMouseListener(m_TableListener);

		basePanel.add(m_TablePanel);

		// The panel's preferred width comes from the scroll pane added above, which was sized to
		// the requested table size.
		tableModel
				.setColumnWidths(m_TablePanel.getPreferredSize().width);

		return basePanel;
	}

	public void addADChangeListener(IADChangeListener ccl) {
		Object[] listeners = this.m_EventListeners.getListenerList();

		// The listener list alternates class and listener entries, so this scan compares ccl
		// against both and does not add a listener that is already registered.
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i].equals(ccl)) {
				RxLogWriter.LOG.debug("Accounts:IADChangeListener:already a listener:" + ccl.getClass().getName());
				return;
			}
		}

		this.m_EventListeners.add(IADChangeListener.class, ccl);
	}

	public void removeADChangeListener(IADChangeListener ccl) {
		this.m_EventListeners.remove(IADChangeListener.class, ccl);
	}

	protected void fireADChangeEvent(int type) {
		try {
			ADChangeEvent changeEvent = new ADChangeEvent(this, type);

			Object[] listeners = this.m_EventListeners.getListenerList();

			int nLen = listeners.length;
			// Walks the class/listener pairs from the end, so the most recently added listener is
			// notified first; a throw from any listener is logged and the listeners not yet
			// reached are not called.
			for (int i = nLen - 2; i >= 0; i -= 2) {
				if (listeners[i] == IADChangeListener.class) {
					((IADChangeListener) listeners[(i + 1)]).ADChangeActionPerformed(changeEvent);
				}
			}
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	public void setCases(LinkedList<CADGroup> adGroups) {
		// The click listener is detached while the data is replaced and the view refreshed, then
		// attached again.
		m_ADTable.removeMouseListener(this.m_TableListener);
		m_ADTable.setTableData(adGroups);
		m_ADTable.onTableChanged();
		m_ADTable.addMouseListener(this.m_TableListener);
	}
}
