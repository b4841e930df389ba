/*
 * Holds a case table and a case-file table and tells DDXChangeListeners when a row in either is
 * released. createCasesPanel and createCaseInfoPanel build the two tables, setAccounts fills the
 * account list, and setCases and setCaseFiles then load rows. setAccounts must run before
 * setCases, or lab ids show as "". Releasing a case row copies that row's values into the m_
 * fields through setSelectedCaseRowData and then fires CASE_SELECTED, so listeners read the
 * getters after the event. Releasing a file row stores the file name and originator and fires
 * IMAGE_SELECTED.
 */
package belsatec.ddx;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

public class Cases {
	
	/**
	 * Keeps DDXChangeListener registrations as class/listener pairs, which fireDDXChangeEvent
	 * walks.
	 */
	protected EventListenerList m_EventListeners = new EventListenerList();
	
	private ArrayList<CCase> m_caseList = new ArrayList <CCase> ();
	private ArrayList<CCase> m_caseListExisting = new ArrayList <CCase> ();
	/**
	 * Filled by setAccounts. setCases uses it to turn lab ids into names, and
	 * setSelectedCaseRowData uses it to turn names back into ids.
	 */
	private ArrayList<CAccount> m_accountList = new ArrayList <CAccount>();
	private ArrayList<CCaseFile> m_caseFileList = new ArrayList <CCaseFile>();
	
	JPanel m_TablePanel = null;
	JPanel m_TableInfoPanel = null;
	JPanel m_TableInfoExistingPanel = null;
	RxTable m_CaseTable = null;
	RxTable m_CaseFilesTable = null;
	
	MouseListener m_TableListener;
	MouseListener m_TableFileListener;
	
	private Dimension m_TextAreaSize = new Dimension(100, 80);
	private Dimension m_TableSize = new Dimension(100, 80);
	
	/**
	 * The fields from here to m_cancelDate hold the selected case and are set only by
	 * setSelectedCaseRowData. They keep the last selection after the table is cleared or reloaded.
	 */
	private String m_caseID = "";
	private String m_labID = "";
	private String m_practiceID = "";
	private String m_patientName = "";
	private String m_patientID = "";
	private String m_caseStatus = "";
	private String m_updateDate = "";
	private String m_cancelDate ="";
	
	/**
	 * These two fields are set by the file-table listener in createCaseInfoPanel from the released
	 * row.
	 */
	private String m_caseFileName = "";
	
	private String m_caseFileOriginator = "";
	
	private Map<String, String> m_tableMap = new HashMap<String, String>();
	
	private TableModelDDXCase m_tableModel = null;
	
	/**
	 * This is a view row index, not a model index. It starts at -1 before any case row is
	 * released.
	 */
	private int m_nSelectedRow = -1;

	public Cases(Dimension tableSize, Dimension textAreaSize)
	{
		m_TableSize = tableSize;
		m_TextAreaSize = textAreaSize;
	}
	
	public String getCaseID(){
		return m_caseID;
	}
	
	public String getCaseStatus(){
		return m_caseStatus;
	}
	
	public String getPatientID(){
		return m_patientID;
	}
	
	public String getPatientName(){
		return m_patientName;
	}
	
	public String getLabID(){
		return m_labID;
	}
	
	public String getPracticeID(){
		return m_practiceID;
	}
	
	public String getUpdateDate(){
		return m_updateDate;
	}
	
	public String getCancelDate(){
		return m_cancelDate;
	}
	
	public String getCaseFileOriginator()
	{
		return m_caseFileOriginator;
	}
	
	public String getCaseFileName(){
		return m_caseFileName;
	}
	
	public Map<String, String> getTableMap(){
		return m_tableMap;
	}
	
	public TableModelDDXCase getTableModel(){
		return m_tableModel;
	}
	
	/**
	 * Does nothing before createCasesPanel has built the table. Clearing the selection leaves the
	 * stored case fields as they were.
	 */
	public void DeselectCaseSelection()
	{
		if (m_CaseTable != null)
			m_CaseTable.clearSelection();
	}
	
	public int getSelectedRow(){
		return m_nSelectedRow;
	}
	
	private void setSelectedRow(int nRow)
	{
		m_nSelectedRow = nRow;
	}
	
	/**
	 * Selects a view row without reading its values or firing an event. createCasesPanel must have
	 * run first.
	 */
	public void setRowSelected(int nRow)
	{
		m_CaseTable.setRowSelectionInterval(nRow,nRow);
	}
	
	public void setSortColumn(int nCol)
	{
		m_tableModel.setSortCol(nCol);
	}
	
	
	public JPanel createCasesPanel() {
		
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel.setCursor(null);
		
		// The column order fixes the indices that setSelectedCaseRowData reads: 0 id, 1 status, 2
		// lab, 3 add date, 4 update date, 5 cancelled date, 6 patient external id, 7 practice id,
		// 8 patient name.
		String[][] columnHeaders = {
				{ResImg.L_DDXCaseId, "1"},
				{ResImg.L_DDXCaseStatus, "1"},
				{ResImg.L_DDXCaseLabId, "1"},
				{ResImg.L_DDXCaseAddDate,"1"},
				{ResImg.L_DDXCaseUpdateDate, "1"},
				{ResImg.L_DDXCaseCancelledDate, "1"},
				{ResImg.L_DDXCasePatientExternalId, "1"},
				{ResImg.L_DDXCasePracticeId, "1"},
				{ResImg.L_DDXCasePatientName, "1"}
		};
		
		// table model for the case rows
		m_tableModel = new TableModelDDXCase(columnHeaders, null);
		m_tableModel.setSortOrder(false);
		m_CaseTable = new RxTable(m_tableModel);
		m_CaseTable.setCursor(null);
		m_CaseTable.setPreferredScrollableViewportSize(m_TableSize);

		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_CaseTable.getBackground());
		sp.getViewport().add(m_CaseTable);
		sp.setPreferredSize(m_TableSize);
		sp.setCursor(null);
		m_TablePanel.add(sp);

		// JTable selects on press, so by release the clicked row is already the selected row when
		// the fields are read.
		m_TableListener = new MouseAdapter() {

				@Override
				public void  mouseReleased(MouseEvent e) {
					setSelectedCaseRowData();
					fireDDXChangeEvent(DDXChangeEvent.CASE_SELECTED);
					
				}
		};
		m_CaseTable.addMouseListener(m_TableListener);
		
		basePanel.add(m_TablePanel);
		
		// This runs after the scroll pane is added, because the panel's preferred width comes from
		// the pane's preferred size (m_TableSize).
		m_tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);
		
		return basePanel;
	}
		
	public void setSelectedCaseRowData()
	{
		// Stores the view index, then converts it to a model index, because sortByDate may have
		// set a sorter. For example, after a newest-first sort, view row 0 can be model row 5.
		int selectedRow = m_CaseTable.getSelectedRow();
		setSelectedRow(selectedRow);
		selectedRow = m_CaseTable.convertRowIndexToModel(selectedRow);
		RxTableModel model = m_CaseTable.getTableModel();
		m_caseID = (String) model.getValueAt(selectedRow, 0);
		m_caseStatus = (String) model.getValueAt(selectedRow, 1);
		String labName = (String) model.getValueAt(selectedRow,2);
		// Column 2 holds the lab name that setCases wrote, so it is turned back into an id by
		// matching account names.
		m_labID = getAccountID(labName);
		m_patientID = (String) model.getValueAt(selectedRow,6);
		m_practiceID =(String) model.getValueAt(selectedRow, 7);
		m_patientName = (String) model.getValueAt(selectedRow, 8);
		m_updateDate = (String) model.getValueAt(selectedRow, 4);
		m_cancelDate = (String) model.getValueAt(selectedRow, 5);
		
	}
	
	/**
	 * Each call replaces any sorter already on the table. After that, view and model rows can
	 * differ, which is why selection code converts indices.
	 */
	public void sortByDate()
	{
		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(m_tableModel);
	    
	    // Set the sorter for the JTable
		m_CaseTable.setRowSorter(sorter);
		
		List<RowSorter.SortKey> sortKeys = new ArrayList<>();
		// add date column, newest first
		int columnIndexToSort = 3;
		sortKeys.add(new RowSorter.SortKey(columnIndexToSort, SortOrder.DESCENDING));
	
		sorter.setSortKeys(sortKeys);
	    sorter.sort();
	}
		
	public JPanel createCaseInfoPanel(){
		
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		JLabel casesInfoLabel = new JLabel("Existing Case Files");
		casesInfoLabel.setOpaque(false);
		casesInfoLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
		basePanel.add(casesInfoLabel);
		
		m_TableInfoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TableInfoPanel.setCursor(null);
		
		// The file-table listener reads index 0 as the file name and index 3 as the originator.
		String[][] columnHeaders = {
				{"Image Name", "1"},
				{"Created", "1"},
				{"Mime Type", "1"},
				{"Originator", "1"},
				{"Originator Name", "1"}
		};
		
		TableModelDDXCaseFile tableFilesModel = new TableModelDDXCaseFile(columnHeaders, null);
		m_CaseFilesTable = new RxTable(tableFilesModel);
		m_CaseFilesTable.setCursor(null);
		m_CaseFilesTable.setPreferredScrollableViewportSize(m_TableSize);
		
		m_TableFileListener = new MouseAdapter() {

			@Override
			public void  mouseReleased(MouseEvent e) {
				
				// The view row is used directly as the model row, since no sorter is set on this
				// table here.
				int selectedRow = m_CaseFilesTable.getSelectedRow();
				RxTableModel model = m_CaseFilesTable.getTableModel();
				m_caseFileName = (String) model.getValueAt(selectedRow, 0);
				m_caseFileOriginator = (String) model.getValueAt(selectedRow, 3);
				fireDDXChangeEvent(DDXChangeEvent.IMAGE_SELECTED);
			}
		};
		
		m_CaseFilesTable.addMouseListener(m_TableFileListener);
		
		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_CaseFilesTable.getBackground());
		sp.getViewport().add(m_CaseFilesTable);
		sp.setPreferredSize(m_TableSize);
		sp.setCursor(null);
		m_TableInfoPanel.add(sp);
		
		basePanel.add(m_TableInfoPanel);
		
		return basePanel;
	}
	
	
	/**
	 * getListenerList holds classes and listeners side by side, so the scan compares ccl with
	 * every entry. An equal listener is logged and not added a second time.
	 */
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
	
	/**
	 * Removes ccl if it is registered. If it is not registered, nothing changes.
	 */
	public void removeCloudChangeListener(DDXChangeListener ccl)
	{
		m_EventListeners.remove(DDXChangeListener.class, ccl);
	}
	
	/**
	 * Walks the pair array from the end in steps of two, so the newest listener is called first
	 * with one shared event. A Throwable from any listener is caught outside the loop and logged,
	 * so the listeners after it are skipped.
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
	 * Replaces the account list with new CAccount objects holding the name and id of each given
	 * entry.
	 */
	public void setAccounts(ArrayList<AccountXML> accountsHidden)
	{
		CAccount cAccount = null;
		m_accountList = new ArrayList <CAccount>();
		for (AccountXML accountXML : accountsHidden)
		{
		
			cAccount = new CAccount();
			cAccount.setName(accountXML.getName());
			cAccount.setId(accountXML.getId());
			
			m_accountList.add(cAccount);	
		}
	}
	
	/**
	 * Returns the name of the first account whose id equals labID, or "" when no
	 * account matches.
	 */
	private String getAccountName(String labID)
	{
	
		String labName = "";
		for (CAccount account : m_accountList)
		{
			if (account.getId().equals(labID))
			{
				labName = account.getName();
				break;
			}
		}
		
		return labName;
	}
	
	/**
	 * Matches by substring: the first account, in list order, whose name contains accountName
	 * gives the id. For example, 'North' matches an account named 'Lab North'. Returns "" when no
	 * account matches.
	 */
	public String getAccountID(String accountName)
	{
		String labName = "";
		for (CAccount account : m_accountList)
		{
			if (account.getName().contains(accountName))
			{
				labName = account.getId();
				break;
			}
		}
		
		return labName;
	}
	
	/**
	 * Returns the result of requestFocusInWindow, which is false when the table cannot take focus
	 * now.
	 */
	public boolean requestFocus()
	{
		m_CaseTable.setRequestFocusEnabled(true);
		return m_CaseTable.requestFocusInWindow();
	}
	
	public void clearTable()
	{
		m_CaseTable.resetTable();
		
		m_tableModel.fireTableDataChanged();
	}
	
	public void repaintTable()
	{
		m_tableModel.fireTableDataChanged();
		m_CaseTable.repaint();
	}
	
	/**
	 * Rebuilds both case lists from casesToShow. The click listener is removed for the rebuild and
	 * added back after setTableData, so repeated calls keep exactly one registration.
	 */
	public void setCases(ArrayList<CaseXML> casesToShow) {
		m_CaseTable.removeMouseListener(m_TableListener);
		CCase cCase = null;
		m_caseList = new ArrayList <CCase>();
		m_caseListExisting = new ArrayList <CCase>();
		
		for (CaseXML caseXML : casesToShow)
		{
			cCase = new CCase();
			cCase.setCase_id(caseXML.getCase_id());
			cCase.setStatus(caseXML.getStatus());
			// The lab column gets the account name, or "" when no account from setAccounts has
			// this id.
			String labName = getAccountName(caseXML.getLab_id());
			cCase.setLab_id(labName);
			cCase.setAdd_date(caseXML.getAdd_date());
			cCase.setUpdate_date(caseXML.getUpdate_date());
			cCase.setCancelled_date(caseXML.getCancelled_date());
			cCase.setPatient_external_id(caseXML.getPatient_external_id());
			String practID = caseXML.getPractice_id();
			cCase.setPractice_id(practID);
			cCase.setPatient_name(caseXML.getPatient_name());
			
			m_caseList.add(cCase);
			m_caseListExisting.add(cCase);
		}

		m_CaseTable.setTableData(m_caseList);
		m_CaseTable.addMouseListener(m_TableListener);
	}
	
	/**
	 * A null list gives an empty file table. Before createCaseInfoPanel the table is null, so the
	 * rows are only kept in m_caseFileList.
	 */
	public void setCaseFiles(ArrayList<CaseFileXML> caseFiles)
	{
		CCaseFile cCase = null;
		m_caseFileList = new ArrayList <CCaseFile>();
		
		if (caseFiles != null)
		{
			for (CaseFileXML file : caseFiles)
			{
				cCase = new CCaseFile();
				cCase.setImage_name(file.getImage_name());
				cCase.setImage_created(file.getImage_created());
				cCase.setImage_mime(file.getImage_mime());
				cCase.setImage_originator(file.getImage_originator());
				cCase.setImage_originator_name(file.getImage_originator_name());
				
				m_caseFileList.add(cCase);
			}
		}
		if (m_caseFileList != null && m_CaseFilesTable != null)
		{
			m_CaseFilesTable.setTableData(m_caseFileList);
			m_CaseFilesTable.onTableChanged();
		}
	}
	
}
