/*
 * Builds a Swing panel holding a scrollable table of registered applications and reports row
 * selection as DDX change events. createAccountsPanel must run first, because it creates the table
 * and its mouse listener, and setAccounts and setTableIndex both use them. setAccounts fills the
 * table from parsed practice records. A mouse click or a call to setTableIndex copies the first
 * four columns of the chosen row into the selection fields and m_tableMap, then fires event 401 to
 * each listener added through addDDXChangeListener. The getters return whatever the latest
 * selection stored.
 */
package belsatec.ddx;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.EventListenerList;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;

import ralradex.tools.RxLogWriter;

public class AppInfos {
	/**
	 * Holds the registered DDXChangeListener instances; fireDDXChangeEvent reads it as a flat
	 * array of class and listener pairs.
	 */
	protected EventListenerList	m_EventListeners = new EventListenerList();
	private ArrayList<CAppInfo>	m_appinfoList = new ArrayList<>();
	JPanel						m_TablePanel = null;
	RxTable						m_AppsTable = null;
	MouseListener				m_TableListener;
	private Dimension			m_TextAreaSize = new Dimension(600,150);
	private Dimension			m_TableSize = new Dimension(600,180);
	/**
	 * Mirrors the current selection under the keys parentID, tabIndex, appRole, regName and
	 * appName, where parentID carries the app id.
	 */
	Map<String, String>			m_tableMap = new HashMap<>();

	// table values
	private int					m_tableIndex = -1;
	private String				m_app_id = "";
	private String				m_appRole = "";
	private String				m_regName = "";
	private String				m_labName = "";
	
	public AppInfos(Dimension tableSize, Dimension textAreaSize) {
		m_TableSize=tableSize;
		m_TextAreaSize=textAreaSize;
	}

	public int getTabIndex()					{ return m_tableIndex; }
	public String getAppID()					{ return m_app_id; }
	public String getAppRole()					{ return m_appRole; }
	public String getRegName()					{ return m_regName; }
	public String getLabName()					{ return m_labName; }
	
	public JPanel createAccountsPanel(){
		final JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// A null cursor makes a component use its parent's cursor; the table and the scroll pane
		// are set the same way.
		m_TablePanel.setCursor(null);

		// create table
		String[][] columnHeaders;
		// Each entry pairs a header label with the string "1". The order sets the column indexes
		// read back on selection, so columns 0 to 3 are account id, role, registration name and
		// account name.
		columnHeaders = new String[][] {
			{ ResImg.L_DDXAccountId, "1" },
			{ ResImg.L_DDXAccountRole, "1" },
			{ ResImg.L_DDXAppRegName, "1" },
			{ ResImg.L_DDXAccountName, "1" },
			{ ResImg.L_DDXAccountAddress, "1" },
			{ ResImg.L_DDXAccountZipcode, "1" },
			{ ResImg.L_DDXAccountCity, "1" },
			{ ResImg.L_DDXAccountState, "1" },
			{ ResImg.L_DDXAccountCountry, "1" },
			{ ResImg.L_DDXAccountEmail, "1" }
			};
		TableModelAppInfo tableModel = new TableModelAppInfo(columnHeaders, null	);
		m_AppsTable = new RxTable(tableModel);
		m_AppsTable.setCursor(null);
		m_AppsTable.setPreferredScrollableViewportSize(m_TableSize);

		final JScrollPane sp = new JScrollPane();
		// Giving the viewport the table's background keeps the area below the last row the same
		// color as the rows.
		sp.getViewport().setBackground(m_AppsTable.getBackground());
		sp.getViewport().add(m_AppsTable);
		sp.setPreferredSize(m_TableSize);
		sp.setCursor(null);

		m_TablePanel.add(sp);
		
		m_TableListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Copies the clicked row into the selection fields before the event fires, so
				// listeners can read it through the getters.
				int selectedRow = m_AppsTable.getSelectedRow();
				RxTableModel model = m_AppsTable.getTableModel();
				m_app_id		= (String)model.getValueAt(selectedRow, 0);
				m_appRole		= (String)model.getValueAt(selectedRow, 1);
				m_regName		= (String)model.getValueAt(selectedRow, 2);
				m_labName		= (String)model.getValueAt(selectedRow, 3);
				m_tableIndex 	= selectedRow;
				m_tableMap.put("parentID", m_app_id);
				// The index is stored as decimal text, e.g. row 2 becomes "2".
				m_tableMap.put("tabIndex",Integer.toString(m_tableIndex));
				m_tableMap.put("appRole",m_appRole);
				m_tableMap.put("regName",m_regName);
				m_tableMap.put("appName",m_labName);
				RxLogWriter.LOG.debug("(DEBUG) FIRE EVENT: REGAPP_SELECTED Index=" +m_tableIndex+
								" AppID="+m_app_id + " appRole= "+m_appRole + " Reg Name="+m_regName
								+ " Lab Name: " + m_labName);
				// 401: registered app selected
				fireDDXChangeEvent(401);
			}
		};
		m_AppsTable.addMouseListener(m_TableListener);
		
		basePanel.add(m_TablePanel);
		// Widths are computed after the scroll pane is added, so the panel's preferred width
		// reflects the size taken from m_TableSize.
		tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);
		
		
		return basePanel;
	}

	/**
	 * Selects the given row in code and then records it the same way a click does, firing the same
	 * event.
	 */
	public void setTableIndex(final int row) {
		int selectedRow = row;
		// Returns with no effect if createAccountsPanel has not run yet.
		if (m_AppsTable == null) return;
		m_AppsTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
		RxTableModel model = m_AppsTable.getTableModel();
		if (model == null) return;
		m_app_id		= (String)model.getValueAt(selectedRow, 0);
		// An empty id ends the method after the row is already highlighted and m_app_id already
		// overwritten with "". Role, names, index and m_tableMap keep the previous selection, and
		// no event fires.
		if (m_app_id.isEmpty()) return;
		m_appRole		= (String)model.getValueAt(selectedRow, 1);
		m_regName		= (String)model.getValueAt(selectedRow, 2);
		m_labName		= (String)model.getValueAt(selectedRow, 3);
		m_tableIndex 	= selectedRow;
		m_tableMap.put("parentID", m_app_id);
		m_tableMap.put("tabIndex",Integer.toString(m_tableIndex));
		m_tableMap.put("appRole",m_appRole);
		m_tableMap.put("regName",m_regName);
		m_tableMap.put("appName",m_labName);
		RxLogWriter.LOG.debug("(DEBUG) FIRE EVENT: REGAPP_SELECTED Index=" +m_tableIndex+
							" AppID="+m_app_id + " appRole= "+m_appRole 
							+ " Reg Name="+m_regName + " Lab Name: " + m_labName);
		// 401: registered app selected
		fireDDXChangeEvent(401);		
	}
	
	protected void fireDDXChangeEvent(int type) {
		try {
			DDXChangeEvent                      changeEvent = new DDXChangeEvent(this,type);
			Object[]        listeners = m_EventListeners.getListenerList();
			// The array alternates class and listener, so walking pairs from the end notifies the
			// most recently added listener first; e.g. with two listeners the length is 4 and i
			// takes 2, then 0.
			for (int i = listeners.length-2; i>=0; i-=2) {
				if (listeners[i]==DDXChangeListener.class) {
					((DDXChangeListener)listeners[i+1]).ddxChangeActionPerformed(changeEvent);
				}
			}
		} catch(Throwable e){
			RxLogWriter.LOG.catching(e);
		}
	}
	
	/**
	 * Requires createAccountsPanel to have run. Builds a new CAppInfo for each practice record,
	 * taking id, registration name and role from the record and the rest from its address, then
	 * hands the whole list to the table.
	 */
	public void setAccounts(ArrayList<PracticeInfoXML> appsToShow) {
		// The click listener is detached while rows are replaced and attached again after the
		// refresh. The selection fields are not cleared, so the getters still report the previous
		// selection.
		m_AppsTable.removeMouseListener(m_TableListener);
		CAppInfo cApp = null;
		m_appinfoList = new ArrayList<>();

		for (PracticeInfoXML app : appsToShow) {
			cApp = new CAppInfo();
			cApp.setId(app.getParentID());
			cApp.setReg_name(app.getRegName());
			cApp.setRole(app.getRole());
			PracticeAddressXML address = app.getAddress();
			cApp.setName(address.getName());
			cApp.setAddress(address.getAddress());
			cApp.setCity(address.getCity());
			cApp.setCountry(address.getCountry());
			cApp.setState(address.getState());
			cApp.setTelephone(address.getTelephone());
			cApp.setZipcode(address.getZipcode());
			m_appinfoList.add(cApp);
		}
		if (m_appinfoList.isEmpty()) RxLogWriter.LOG.debug(" app info list empty!!!");
		m_AppsTable.setTableData(m_appinfoList);
		m_AppsTable.onTableChanged();
		m_AppsTable.addMouseListener(m_TableListener);
	}
	

	public void addDDXChangeListener(DDXChangeListener ccl){
		// Scans every slot of the flat array, class entries included, so a listener that is
		// already present is logged and not added twice.
		Object[] listeners = m_EventListeners.getListenerList();
		for(Object o : listeners){
			if(o.equals(ccl)){
				RxLogWriter.LOG.debug
					("Accounts:DDXChangeListener:already a listener:"+ccl.getClass().getName());
				return;
			}
		}
		m_EventListeners.add(DDXChangeListener.class, ccl);
	}
	/**
	 * Removes ccl from the same list that addDDXChangeListener fills; a listener that was never
	 * added leaves the list unchanged.
	 */
	public void removeCloudChangeListener(DDXChangeListener ccl){
		m_EventListeners.remove(DDXChangeListener.class, ccl);
	}
	
}
