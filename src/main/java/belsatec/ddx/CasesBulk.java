/*
 * Shows bulk cases in a single table and tells DDXChangeListeners when a row is clicked.
 * setAccountList supplies address records, and setCases turns each CaseXMLBulk into a row whose
 * lab-name column is looked up from those addresses. A click copies the row's id, lab id, practice
 * id and patient name into fields, then fires REGAPP_CASE_SELECTED so listeners can read the
 * getters. createCasesPanel must run before setCases, clearTable or repaint, since all of them use
 * the table or model it creates.
 */
package belsatec.ddx;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.EventListenerList;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;

import ralradex.tools.RxLogWriter;

public class CasesBulk {
	
	protected EventListenerList m_EventListeners = new EventListenerList();
	
	private Dimension m_TextAreaSize = new Dimension(1000, 200);
	private Dimension m_TableSize = new Dimension(1000, 200);
	
	JPanel m_TablePanel = null;
	RxTable m_CaseTable = null;
	MouseListener m_TableListener;
	
	/**
	 * Set by setAccountList. While it is null, every name lookup returns "".
	 */
	private ArrayList<PracticeInfoXML> m_accountList = null;
	
	private ArrayList<CCaseBulk> m_caseList = new ArrayList <CCaseBulk> ();
	private TableModelCasesBulk m_tableModel = null;
	
	private String m_caseID = "";
	/**
	 * View row of the last clicked case. It stays -1 until the first click.
	 */
	private int m_tableIndex = -1;
	private String m_labId = "";
	private String m_practiceId = "";
	private String m_patientName = "";
	
	public CasesBulk(Dimension tableSize, Dimension textAreaSize)
	{
		m_TableSize = tableSize;
		m_TextAreaSize = textAreaSize;
	}
	
	public String getCaseID(){
		return m_caseID;
	}
	
	public int getSelectedTableIndex(){
		return m_tableIndex;
	}
	
	public String getLabid(){
		return m_labId;
	}
	
	public String getPatientName(){
		return m_patientName;
	}
	
	public String getPracticeId(){
		return m_practiceId;
	}
	
	public JPanel createCasesPanel() {
		
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel.setCursor(null);
		
		// The column order sets the indices the click listener reads: 0 id, 1 patient name, 6 lab
		// id. Column 5 shows the looked-up name.
		String[][] columnHeaders = {
				{ResImg.L_DDXCaseId, "1"},
				{ResImg.L_DDXCasePatientName,"1"},
				{ResImg.L_DDXCasePatientAppointmentDate,"1"},
				{ResImg.L_DDXCaseAddDate,"1"},
				{ResImg.L_DDXCaseUpdateDate, "1"},
				{ResImg.L_DDXCaseLabName, "1"},
				{ResImg.L_DDXCaseLabId, "1"},
				{ResImg.L_DDXCaseFileNums, "0"}
		};
		
		// table model for the bulk case rows
		m_tableModel = new TableModelCasesBulk(columnHeaders, null);
		m_CaseTable = new RxTable(m_tableModel);
		m_CaseTable.setCursor(null);
		m_CaseTable.setPreferredScrollableViewportSize(m_TableSize);

		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_CaseTable.getBackground());
		sp.getViewport().add(m_CaseTable);
		sp.setPreferredSize(m_TableSize);
		sp.setCursor(null);
		m_TablePanel.add(sp);

		m_TableListener = new MouseAdapter() {

				@Override
				public void  mouseClicked(MouseEvent e) {
					int selectedRow = m_CaseTable.getSelectedRow();
					m_tableIndex = selectedRow;
					RxTableModel model = m_CaseTable.getTableModel();
					m_caseID = (String) model.getValueAt(selectedRow, 0);
					m_labId = (String) model.getValueAt(selectedRow, 6);
					// Practice id has no column, so it is read from m_caseList at the same row
					// index. This depends on view rows staying in list order.
					m_practiceId = m_caseList.get(selectedRow).getPractice_id();
					m_patientName = (String) model.getValueAt(selectedRow, 1);
					
					fireDDXChangeEvent(DDXChangeEvent.REGAPP_CASE_SELECTED);
				}
		};
		m_CaseTable.addMouseListener(m_TableListener);
		
		basePanel.add(m_TablePanel);
		
		m_tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);
		
		return basePanel;
	}
	
	
	public void clearTable()
	{
		m_tableModel.resetData();
	}
	
	public void repaint()
	{
		m_CaseTable.onTableChanged();
	}
	
	/**
	 * Replaces the previous rows with a new list. The listener is removed for the rebuild and
	 * added back at the end, so it stays registered once.
	 */
	public void setCases(ArrayList<CaseXMLBulk> casesToShow) {
		
		m_CaseTable.removeMouseListener(m_TableListener);
		CCaseBulk cCase = null;
		m_caseList = new ArrayList <CCaseBulk>();
		
		for (CaseXMLBulk caseXML : casesToShow)
		{
			
			cCase = new CCaseBulk();
			cCase.setCase_id(caseXML.getId());
			cCase.setPatient_name(caseXML.getPatientName());
			cCase.setAppointment_date(caseXML.getPatient_appointment_date());
			cCase.setAdd_date(caseXML.getAdd_date());
			cCase.setUpdate_date(caseXML.getUpdate_date());
			
			String lab_id = caseXML.getLab_id();
			
			// getLab_id must not return null, since isEmpty would then throw. Every row keeps its
			// practice id; only rows without a lab id are named after the practice.
			if (lab_id.isEmpty() == false)
			{
				cCase.setPractice_id(caseXML.getPracticeId());
				// For example, lab id 'L2' shows the name of the address whose id is 'L2', or ""
				// if no address has that id.
				String labName = getAccountName(lab_id);
				cCase.setLab_name(labName);
				cCase.setLab_id(lab_id);
			}
			else{
				cCase.setPractice_id(caseXML.getPracticeId());
				cCase.setLab_id(lab_id);
				String practName = getAccountName(caseXML.getPracticeId());
				cCase.setLab_name(practName);
			}
			m_caseList.add(cCase);
		}

		m_CaseTable.setTableData(m_caseList);
		m_CaseTable.onTableChanged();
		m_CaseTable.addMouseListener(m_TableListener);
	}
	
	
	public void addDDXChangeListener(DDXChangeListener ccl)
	{
		boolean listening = false;
		for (Object listen : m_EventListeners.getListenerList()) {
			if (listen.equals(ccl)) {
				listening = true;
			}
		}
		if (listening == false) m_EventListeners.add(DDXChangeListener.class, ccl);
		else RxLogWriter.LOG.debug("Accounts:DDXChangeListener:already a listener:"+ccl.getClass().getName());
	}
	
	public void removeCloudChangeListener(DDXChangeListener ccl)
	{
		m_EventListeners.remove(DDXChangeListener.class, ccl);
	}
	
	/**
	 * Works the same way as in Cases: the newest listener is called first, and a Throwable ends
	 * the loop and is logged.
	 */
	protected void fireDDXChangeEvent(int type)
	{
		try {
			DDXChangeEvent changeEvent = new DDXChangeEvent(this, type);
			Object[] listeners = m_EventListeners.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == DDXChangeListener.class) {
					((DDXChangeListener) listeners[i + 1]).ddxChangeActionPerformed(changeEvent);
				}
			}
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
		}
	}
	
	/**
	 * Returns "" and logs a message when setAccountList has not been called. Otherwise it returns
	 * the first address whose id equals labID. Every account must have a non-null address.
	 */
	private String getAccountName(String labID)
	{
		if (m_accountList == null)
		{
			RxLogWriter.LOG.debug("CasesBulk(): Account list null!");
			return "";
		}
		
		String labName = "";
		for (PracticeInfoXML account : m_accountList)
		{
			PracticeAddressXML address = account.getAddress();
			if (address.getId().equals(labID))
			{
				labName = address.getName();
				break;
			}
		}
		
		return labName;
	}
	
	/**
	 * Stores the caller's list itself, not a copy, so later changes to it affect lookups. Call
	 * this before setCases.
	 */
	public void setAccountList(ArrayList<PracticeInfoXML> accountList){
		this.m_accountList = accountList;
	}
	
}
