/*
 * Builds and drives a Swing list of cloud cases: a filter and sorter header above a headerless
 * table whose rows are multi-case chains, with a progress renderer on the status column.
 * createCasePanel must run before the other methods, since it creates the table, loads its first
 * data on a background thread and installs the selection listener that forwards the selected chain
 * and row to the management panel's queue. Programmatic selection changes detach that listener so
 * they do not feed the queue. Cloud change events, delivered on worker threads, have the cloud
 * services proxy reparse cases and then refresh the list or one case's status.
 */
package belsatec.cloud;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTableCloud;

import ralradex.tools.RxLogWriter;

import sellemex.cloud.CloudChangeEvent;
import sellemex.cloud.CloudChangeListener;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CloudMultiCaseChain;

/**
 * Subclass that uses RxTableCloud to display Cloud cases, other common functionality provided by base class CloudCaseListBase<br>
 * <br>
 * Listens to Cloud change events and updates the case list accordingly
 *
 */


public class CloudActiveCaseList extends CloudCaseListBase implements CloudChangeListener
{
	/**
	 * Default maximum table size; the constructor replaces it with its argument.
	 */
	private Dimension m_TableSize = new Dimension(650,9999);

	/**
	 * Row height in pixels applied to every table row in createCasePanel.
	 */
	final int ROW_HEIGHT = 60;
	
	/**
	 * Input handler taken from the case manager; stays null when no manager is given.
	 */
	CloudPackageInputHandler m_cloudInputHandler;
	
	JPanel m_caseListPanel;
	
	/**
	 * Held in a field so the selection setters can detach and reattach this same listener
	 * instance.
	 */
	ListSelectionListener m_selectionListener;
	
	
	
	/**
	 * Requires at instantiation <br>
	 * - cloud management tab panel that receives selected cases<br>
	 * - JTable size properties<br>
	 * - CloudServices Proxy object for server-side method calls<br>
	 * - CloudCaseManager: provides the input handler and handles closing of open cases<br>
	 * - IRxApplication
	 * 
	 * 
	 * @param cloudManagement
	 * @param tableSize
	 * @param cloudServices
	 * @param cloudCaseManager
	 * @param app
	 */
	public CloudActiveCaseList(ICloudManagementTabPanel cloudManagement, Dimension tableSize, CloudServicesProxyFacade cloudServices, CloudCaseManager cloudCaseManager, IRxApplication app)
	{
		super(cloudServices, cloudCaseManager, app);
		
		m_TableSize = tableSize;
		
		m_cloudInputHandler = (cloudCaseManager != null ? cloudCaseManager.getInputHandler() : null); // cloudCaseManager may be null
		
		// May be null, in which case a user selection is not forwarded anywhere.
		m_cloudManagement = cloudManagement;
	}

	/**
	 * Must be called before the selection methods, which need the table it creates; change events
	 * wait only once, 5 seconds, for it.
	 */
	public JPanel createCasePanel()
	{
		m_caseListPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		m_caseListPanel.setOpaque(false);
		
		m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		m_TablePanel.setOpaque(false);
		
		m_TablePanel.setCursor(null);
		
		
		// The model starts with no rows; data arrives from the background load started below.
		TableModelCloudCase recCasesTableModel = new TableModelCloudCase((String[][])null, null);
		
		// SETTINGS
		
		m_CloudCaseTable = new RxTableCloud(recCasesTableModel);
		m_CloudCaseTable.setOpaque(false);
		m_CloudCaseTable.setMaximumSize(m_TableSize);
		
		
		createTableFilter(recCasesTableModel);
		
		
		m_CloudCaseTable.setTableHeader(null);
		m_CloudCaseTable.setCursor(null);
		
		// The status column is looked up by its display name, so that name must match a column of
		// the model.
		TableColumn statusColumn = m_CloudCaseTable.getColumn(ResImg.L_CloudCaseStatus);
		statusColumn.setCellRenderer(new ProgressCellRenderer());
		m_CloudCaseTable.setRowHeight(ROW_HEIGHT); // DEFAULT = 16
		
		
		JScrollPane sp = PanelFactory.wrapInAScrollPane(null, true);
		sp.getViewport().add(m_CloudCaseTable);
		sp.getViewport().setOpaque(false); // remove gray panel background
		sp.setCursor(null);
		// Zero-size scrollbars take up no room, and with the horizontal policy set to never, the
		// table fills the viewport width.
		sp.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 0)); 
		sp.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		sp.setOpaque(false);
		sp.setBorder(BorderFactory.createEmptyBorder());
		
		m_TablePanel.add(sp);	
		
		
		JPanel topPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		topPanel.setOpaque(false);
		topPanel.add(createFilteringPanel());
		topPanel.add(Box.createVerticalStrut(5));
		
		topPanel.add(createSorterPanel());
		
		m_caseListPanel.add(topPanel);
		
		m_caseListPanel.add(PanelFactory.createFillerY(5));
		
		m_caseListPanel.add(m_TablePanel);
		
		// Called again once on the first cloud change event, in cloudChangeActionPerformed.
		updateCaselistSinceDatePicker();
		
		// let's do the setTableData using external CLOUD PROXY (syncronous execution of the getter -method create blocking, thus separate thread)
		Thread setTableDataThread = new Thread() 
		{
	        public void run()
	        {
	        	// setTableData runs on this background thread, not on the Swing event thread.
	        	m_CloudCaseTable.setTableData(m_CloudServices.getCloudMultiCaseChains());
	        }
		};
		setTableDataThread.start();
		
		ListSelectionModel listSelectionModel = m_CloudCaseTable.getSelectionModel();
		
		m_selectionListener = new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent event)
			{
				// Skips intermediate events while a selection is still being changed, so only the
				// final selection is queued.
				if (event.getValueIsAdjusting())
				{
					return;
				}
				// active selection
				CloudMultiCaseChain multiCaseChain = getSelectedCloudCaseChain();
				// The anchor index is a view row and is passed on without conversion to a model
				// row.
				int selectedRow = ((DefaultListSelectionModel)event.getSource()).getAnchorSelectionIndex();
				
				if (m_cloudManagement != null)
					m_cloudManagement.addCaseViewThreadToQueue(multiCaseChain, selectedRow);
			}
		};
		listSelectionModel.addListSelectionListener(m_selectionListener);
		
		m_CloudCaseTable.addMouseMotionListener(new MouseMotionListener(){
			public void mouseDragged(MouseEvent e) {}
			public void mouseMoved(MouseEvent e) 
			{
				
			}
			
		});
		
		m_CloudCaseTable.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent e) {}			
			public void mouseReleased(MouseEvent e) {}			
			public void mousePressed(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) 
			{
				// rowAtPoint gives a view row, so it is converted to a model row before the chain
				// lookup; with sorting on, view row 0 can be model row 3.
				int row = m_CloudCaseTable.rowAtPoint(e.getPoint());
				CloudMultiCaseChain caseChainObj = m_CloudCaseTable.getTableModel().getCaseObjAtRow(m_CloudCaseTable.convertRowIndexToModel(row));
				CCloudCase latestCase = caseChainObj.getLatestSubCase();
				
				// Hovering only writes this debug line; nothing else reacts to it.
				if (latestCase != null)
					RxLogWriter.LOG.debug("mouse entered case: " + latestCase.getCaseId() + " (" + latestCase.getDecDescription() + ") at actual row " + m_CloudCaseTable.convertRowIndexToModel(row));
			}
			
		});
		
		return m_caseListPanel;
	}
	
	
	
	
	/**
	 * Clears the selection without notifying the management panel: the listener is removed first
	 * and put back in finally, even if clearing throws.
	 */
	public void clearSelection()
	{
		try
		{
			if (m_selectionListener != null)
				m_CloudCaseTable.getSelectionModel().removeListSelectionListener(m_selectionListener);
			
			
			m_CloudCaseTable.clearSelection();
			m_CloudCaseTable.getSelectionModel().clearSelection();
			
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		finally
		{
			// re-add always
			if (m_selectionListener != null)
				m_CloudCaseTable.getSelectionModel().addListSelectionListener(m_selectionListener);
			else
				RxLogWriter.LOG.info("Clear selection: Failed to re-set selection listener for Cloud table...");
		}
	}
	
	public void setSelectedRow(final int row) 
	{
		// Defers to the Swing event thread, so this can be called from background threads.
		SwingUtilities.invokeLater(new Runnable() { 
            public void run() 
            { 
            	setSelectedRowInvoked(row);
             } 
       });
		
	}
	
	// in case we want or need to avoid swingutilities.invoke -invocations
	public void setSelectedRowInvoked(int row)
	{
		try
		{
			if (m_selectionListener != null)
				m_CloudCaseTable.getSelectionModel().removeListSelectionListener(m_selectionListener);
			
			// A negative row clears the selection; otherwise exactly that one view row is
			// selected, and an out-of-range row throws, which is only logged.
			if (row < 0)
			{
				m_CloudCaseTable.clearSelection();
				m_CloudCaseTable.getSelectionModel().clearSelection();
			}
			else
			{
				m_CloudCaseTable.setRowSelectionInterval(row, row);
			}
		}



		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		finally
		{
			// re-add always
			if (m_selectionListener != null)
				m_CloudCaseTable.getSelectionModel().addListSelectionListener(m_selectionListener);
			else
				RxLogWriter.LOG.info("Set selection: Failed to re-set selection listener for Cloud table...");
		}
	}
	
	
	
	
	
	
	/**
	 * Set after the first event so that the since-date picker is refreshed from here only once.
	 */
	boolean firstCloudChangeEmerged = false;
	public void cloudChangeActionPerformed(CloudChangeEvent event)
	{
		int id = event.getId();
		
		// give the table a moment to be created before giving up
		if (m_CloudCaseTable == null || m_CloudCaseTable.getTableModel() == null)
		{
			// Events can arrive from the worker before createCasePanel has built the table, so one
			// 5 second wait is allowed before the second check.
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException e) 
			{
				RxLogWriter.LOG.catching(e);
			}
		}
		
		if (m_CloudCaseTable == null || m_CloudCaseTable.getTableModel() == null) // still null, abort
		{
			RxLogWriter.LOG.debug("Incoming Cloud cases table or model still null, aborting list update call...");
			return;
		}
		
		try
		{
			// Ids match those the worker sends: 9 full list available, 11 case added, 10 one case
			// updated, 12 close open cases.
			if (id == 9)
			{
				RxLogWriter.LOG.debug("event: CLOUD_LIST_AVAILABLE");
				
				// initial list update via cloud proxy
				Thread parseCaselistThread = new Thread() 
				{
			        public void run()
			        {
			        	// The full reparse and update run on a new thread, so this handler returns
			        	// before they finish and their exceptions never reach the catch below.
			        	m_CloudServices.parseCloudCases();
			        	updateCasesList(true);
			        }
				};
				parseCaselistThread.start();


			}


			else if (id == 11)
			{
				RxLogWriter.LOG.debug("event: ADDED_CASE_TO_LIST");
				
				Thread parseCaselistThread = new Thread() 
				{
			        public void run()
			        {
			        	updateCasesList(true);
			        }
				};
				parseCaselistThread.start();
			}


			else if (id == 10)
			{
				RxLogWriter.LOG.debug("event: UPDATED_CASE_TO_LIST");
				
				// The event's string value is the file name of the case to refetch.
				String caseFileName = event.getStringValue(); // for updating one specific case
				
				CCloudCaseBase caseBase = m_CloudServices.getCloudCaseListServerObj(caseFileName);
								
				// One retry after 100 ms; if the case is still null, the full-list update in the
				// else branch below runs instead.
				if (caseBase == null)
				{
					RxLogWriter.LOG.info("Was not able to retrieve receiving case obj " + (caseFileName != null ? caseFileName : "null" ) +" (possibly due to Unmarshalling exp). Retrying once more...");
					
					try
					{
						Thread.sleep(100); // short pause before retrying
					} 
					catch (InterruptedException e) 
					{
						RxLogWriter.LOG.catching(e);
					}
					caseBase = m_CloudServices.getCloudCaseListServerObj(caseFileName); // 2. RETRY
				}
				
				if (caseBase != null)
				{
					// parseCloudCase reports whether the case was new: a new case triggers
					// updateCasesList(false), while a known one only has its internal status
					// updated.
					boolean isNew = m_CloudServices.parseCloudCase(caseBase, true);
					
					if (isNew)
					{
						updateCasesList(false);
					}
					else
					{
						updateInternalStatusForCase(caseFileName, caseBase.getInternalStatus());
					}

					// Runs after either branch, whenever the case object was fetched.
					m_CloudServices.refreshCloudTileowner();
				}
				else
				{
					RxLogWriter.LOG.debug("Cloud case obj was NA: '" + caseFileName + "' updating list if it was not yet there...");
					updateCasesList(true);
				}
			}


			else if (id == 12)
			{
				RxLogWriter.LOG.debug("cloudChangeActionPerformed: CLOSE_OPEN_CASES");
				
				// With no case manager, this event only leads to the first-event date-picker
				// refresh.
				if (m_cloudCaseManager != null)
				{
					m_cloudCaseManager.tearDownCurrentExportData();
					m_cloudCaseManager.viewEmptyCaseInfo();
				}
			}
			else
			{
				RxLogWriter.LOG.debug("Unknown cloud action event: " + id);
			}
			
			// Reached for every id, unknown ones included, so the first event of any kind triggers
			// the picker refresh.
			if (firstCloudChangeEmerged == false)
			{
				updateCaselistSinceDatePicker(); // to activate initial values
				
				firstCloudChangeEmerged = true;
			}
		}
		catch (Exception e)
		{
			// Only the message is logged, so exceptions raised here never propagate to the worker
			// thread.
			RxLogWriter.LOG.info("Case list updating problem: " + e.getMessage());
		}
	}
	
	
}
