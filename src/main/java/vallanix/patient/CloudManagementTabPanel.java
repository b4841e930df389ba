/*
 * Builds a Swing panel that places a list of active cloud cases beside a single case view, and
 * routes create, reply, open and selection requests between the case list, a CloudCaseManager and
 * the CloudCaseView. The constructor builds the manager and hands it to the list, then createGUI
 * lays out both columns and links the view and the manager to each other. Creating or replying
 * asks for confirmation when the view is not in viewing mode, runs an extra authentication check,
 * resets the manager's export state and then recolours the view border. Selection changes pass
 * through CaseViewThreadStarter, which runs one case-loading thread at a time and keeps only the
 * newest pending request.
 */
package vallanix.patient;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import belsatec.cloud.CloudActiveCaseList;
import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudPackageInputHandler;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudManagementTabPanel;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTableCloud;
import belsatec.uikit.UITools;

import vallanix.cloud.CloudCaseView;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

import sellemex.cloud.CloudAccountInfo;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CCloudCase;
import sellemex.types.CloudMultiCaseChain;

import solmetra.types.CPatient;

/**
 * Acts as the callback target for the case list and the case manager, both of which receive this
 * instance in the constructor.
 */
public class CloudManagementTabPanel extends RxPanel implements ICloudManagementTabPanel {

	private IRxApplication m_App;

	/**
	 * Taken from the application in the constructor; used to open cloud connections when the panel
	 * is shown and to fetch account information for sending mode.
	 */
	CloudServicesProxyFacade m_CloudServices;

	// Common dimension constants
	int CASELIST_TABLE_WIDTH = 
			UITools.isInSmallXMode() ?
			350 :
				UITools.getUsableScreenSize(null).width > 1650 ?
				650 :
				550;
	/**
	 * Height 9999 leaves the table free to grow vertically while its width is capped. Example:
	 * outside small mode on a screen with usable width 1920, the width is 650, so the maximum is
	 * 650x9999; at usable width 1600 it is 550x9999, and in small mode 350x9999.
	 */
	Dimension CASELIST_TABLE_SIZE_MAX = new Dimension(CASELIST_TABLE_WIDTH, 9999);
	
	/**
	 * Adds 10 pixels to the table width for the surrounding panel, e.g. 660x90 when the table
	 * width is 650.
	 */
	Dimension CASELIST_PANEL_DIM_MIN = new Dimension(CASELIST_TABLE_WIDTH + 10, 90);
	Dimension CASELIST_PANEL_DIM_MAX = new Dimension(CASELIST_TABLE_WIDTH + 10, 9999);

	private CloudActiveCaseList m_ActiveCasesList;
	private CloudCaseView m_cloudCaseView;
	/**
	 * Parent frame for the manager, the case view and the patient selection dialog.
	 */
	private final Frame m_MainFrame;
	
	private JPanel m_parent;

	CloudCaseManager m_cloudCaseManager;
	
	/**
	 * Assigned before the case list receives this panel, so any queue request routed through
	 * addCaseViewThreadToQueue after that point finds it non-null.
	 */
	protected CaseViewThreadStarter caseViewThreadStarter = null;

	/**
	 * Supplied from outside through the setters and possibly never set, which is why the show and
	 * hide handlers check these two buttons for null.
	 */
	PseudoButtonPanel createCaseBtn;
	PseudoButtonPanel replyCaseBtn;

	JPanel m_activeCasesPanel;
	JPanel m_caseViewOuterPanel;

	public CloudManagementTabPanel(IRxApplication app, IImagingProxy imagingProxy, JPanel parent) {
		super(1, null);

		RxLogWriter.LOG.debug("Build CloudManagementTabPanel...");

		m_App = app;
		m_MainFrame = app.getMainFrame();

		m_CloudServices = m_App.getCloudServices();

		m_parent = parent;

		// Both service providers are cast to ICloudSteward, so a provider not implementing that
		// interface throws ClassCastException here.
		ICloudSteward m_ImagingServices = (ICloudSteward) m_App.getServiceProvider(IImagingServices.class);
		ICloudSteward m_ImagingServices3D = (ICloudSteward) m_App.getServiceProvider(I3DImagingServices.class);

		// The manager gets this panel as its callback so that it can reach back into selection and
		// border handling.
		m_cloudCaseManager = new CloudCaseManager(m_MainFrame, app, imagingProxy, m_ImagingServices, m_ImagingServices3D, this);

		caseViewThreadStarter = new CaseViewThreadStarter();

		m_ActiveCasesList = new CloudActiveCaseList(this, CASELIST_TABLE_SIZE_MAX, m_CloudServices, m_cloudCaseManager, app);

		// Must run after the case list exists, because createGUI asks the list for its case panel.
		createGUI();

		// On show, makes the externally supplied buttons visible on the event thread and opens
		// cloud connections on a separate thread so that the event thread is not blocked; on hide,
		// hides those buttons again.
		ComponentAdapter adapter = new ComponentAdapter() {

			@Override
			public void componentShown(ComponentEvent e) {

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						RxLogWriter.LOG.debug("Full Cloud-management view opened");

						if (createCaseBtn != null) createCaseBtn.setVisible(true);
						if (replyCaseBtn != null) replyCaseBtn.setVisible(true);

						repaint();
					}
				});

				// A new thread is started on every show event, and nothing here waits for or
				// limits earlier ones.
				Thread openCloudTabThread = new Thread(new Runnable() {
					@Override
					public void run() {
						m_CloudServices.initCloudConnections(true);
					}
				});

				openCloudTabThread.start();
			}

			@Override
			public void componentHidden(ComponentEvent e) {

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						RxLogWriter.LOG.debug("Full Cloud-management view HIDDEN");

						if (createCaseBtn != null) createCaseBtn.setVisible(false);
						if (replyCaseBtn != null) replyCaseBtn.setVisible(false);
					}
				});
			}

		};

		// Feature 160 is checked by number
		if(!m_App.isFeatureLicensed(160)) {
			// With feature 160 licensed, the listener is not attached, so showing the panel
			// neither toggles the buttons nor opens connections.
			addComponentListener(adapter);
		}
	}

	/**
	 * A 5-pixel empty margin on every side around the rounded line of the case view.
	 */
	final static Border CASEVIEW_PANEL_OUTER_BORDER = BorderFactory.createEmptyBorder(5, 5, 5, 5);
	final static float CASEVIEW_PANEL_BORDER_THICKNESS = 1;

	private void createGUI() {

		JPanel caselistOuterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		caselistOuterPanel.setOpaque(false);
		
		JPanel caselistPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		caselistPanel.setOpaque(false);
		

		// Create the -Active cases- panel
		m_activeCasesPanel = m_ActiveCasesList.createCasePanel();

		// The preferred size equals the minimum, so the list column starts at its narrowest size
		// (e.g. 660x90) while the maximum lets only its height grow.
		caselistOuterPanel.setMinimumSize(CASELIST_PANEL_DIM_MIN);
		caselistOuterPanel.setMaximumSize(CASELIST_PANEL_DIM_MAX);
		caselistOuterPanel.setPreferredSize(CASELIST_PANEL_DIM_MIN);
		
		

		// Create the "Create new case" button
		JButton cloudExportButton = new JButton(ResBase.L_NEW_CASE);
		cloudExportButton.setOpaque(true);
		cloudExportButton.setForeground(LAFConstants.CTA_BLUE);
		
		AbstractAction createNewCloudCase = new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent ae) {
				RxLogWriter.LOG.info("Create new case from Cloud management...");

				createNewCase();
			}
		};

		UsageTrackingTools.register(cloudExportButton, "ResBase.L_NEW_CASE");
		cloudExportButton.addActionListener(createNewCloudCase);
		
		JPanel newCaseButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		newCaseButtonPanel.setOpaque(false);
		newCaseButtonPanel.add(PanelFactory.createFillerX(5));
		newCaseButtonPanel.add(cloudExportButton);

		// Uses the same feature check as the constructor, so the new-case button and its spacing
		// appear only when the show/hide listener is also active.
		if(!m_App.isFeatureLicensed(160)) {
			caselistPanel.add(newCaseButtonPanel);
			
			caselistPanel.add(PanelFactory.createFillerY(7));
			caselistPanel.add(Box.createHorizontalGlue());
		}
		caselistPanel.add(m_activeCasesPanel);

		// Create single draggable case view panel
		m_cloudCaseView = new CloudCaseView(m_App, m_MainFrame, m_cloudCaseManager); 

		caselistOuterPanel.add(caselistPanel);

		// Construct the "wrapper" for the created case view
		// (To give border-line to the shown editable case)
		m_caseViewOuterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_caseViewOuterPanel.add(m_cloudCaseView);

		m_caseViewOuterPanel.setBorder( BorderFactory.createCompoundBorder( CASEVIEW_PANEL_OUTER_BORDER, RoundedBorder.createRoundedBorder(8, CASEVIEW_PANEL_BORDER_THICKNESS, LAFConstants.PANEL_BORDER_GREY1, null) ) );
		m_caseViewOuterPanel.setOpaque(false);

		JPanel xPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		xPanel.setOpaque(false);

		xPanel.add(caselistOuterPanel);

		xPanel.add(m_caseViewOuterPanel);

		// The view was already constructed with the manager; these two calls complete the two-way
		// link so each side can drive the other.
		m_cloudCaseView.setCloudCaseManager(m_cloudCaseManager);
		m_cloudCaseManager.setCaseView(m_cloudCaseView);

		add(xPanel);

		validate();
	}

	/**
	 * Uses dark blue while in reply mode, or while a case chain is loaded and no export is being
	 * generated; grey otherwise. It is called from the event thread in create and reply, and also
	 * from the case-view worker thread.
	 */
	public void refreshCaseViewBorder() {
		// If replying to case, change border color to dark blue
		if(m_cloudCaseManager.isReplyMode()) {
			m_caseViewOuterPanel.setBorder( BorderFactory.createCompoundBorder( CASEVIEW_PANEL_OUTER_BORDER, RoundedBorder.createRoundedBorder(8, CASEVIEW_PANEL_BORDER_THICKNESS, LAFConstants.PANEL_BORDER_DARK_BLUE, null) ) );
		}
		else {
			if(m_cloudCaseManager.getCurrentCaseChain() != null && !m_cloudCaseManager.isGeneratingExport()) {
				m_caseViewOuterPanel.setBorder( BorderFactory.createCompoundBorder( CASEVIEW_PANEL_OUTER_BORDER, RoundedBorder.createRoundedBorder(8, CASEVIEW_PANEL_BORDER_THICKNESS, LAFConstants.PANEL_BORDER_DARK_BLUE, null) ) );
			}
			else {
				m_caseViewOuterPanel.setBorder( BorderFactory.createCompoundBorder( CASEVIEW_PANEL_OUTER_BORDER, RoundedBorder.createRoundedBorder(8, CASEVIEW_PANEL_BORDER_THICKNESS, LAFConstants.PANEL_BORDER_GREY1, null) ) );
			}
		}

		m_caseViewOuterPanel.validate();
	}
	
	public void createNewCase() {

		// Confirmation is asked only when the view is not in viewing mode. Only an explicit No
		// aborts; closing the dialog returns CLOSED_OPTION and the flow continues.
		if(!this.m_cloudCaseView.isInCaseViewingMode()) {
			int selection = JOptionPane.showConfirmDialog(this, ResBase.L_DISCARD_WITHOUT_SENDING, ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION);
			if(selection == JOptionPane.NO_OPTION) {
				return;
			}
		}

		// A failed or cancelled extra login ends the request before any state changes.
		boolean passed = CloudCaseManager.checkExtraAuthentication(m_App, m_App.getCurrentUser());

		if(!passed){
			RxLogWriter.LOG.info("onCloudExport(): Extra login FAILED or CANCELLED.");
			return;
		}

		PatientSelectionDlg2 patientSelectionDlg = new PatientSelectionDlg2(m_MainFrame, m_App, false);

		// Returns the chosen patient, or null when none was chosen, which leaves the current state
		// untouched.
		CPatient selectedPatient = patientSelectionDlg.setSearchPanelVisibility(true);

		if(selectedPatient != null) {
			// Clears the list selection so that no existing case stays highlighted while a new one
			// is composed.
			m_ActiveCasesList.clearSelection();

			// Tear down the associated export case data, if any has existed (from previous new-case)
			m_cloudCaseManager.tearDownCurrentExportData();

			// Unlike in the reply flow, account information is fetched synchronously here and
			// passed straight into sending mode.
			CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);

			m_cloudCaseView.changeToSendingMode(accInfo);

			// Reply mode is cleared before the border refresh at the end, so the border reflects
			// new-case state.
			m_cloudCaseManager.setReplyMode(false);
			
			m_cloudCaseManager.setPatient(selectedPatient);
			m_cloudCaseManager.init2DCloudPackage(null, false);
			m_cloudCaseView.updateContactList();
			
			refreshCaseViewBorder();
		}
		else {
			RxLogWriter.LOG.debug("User selected no patient...");
		}
	}
	
	@Override
	public void replyToSelectedCase() {
		if(!this.m_cloudCaseView.isInCaseViewingMode()) {
			int selection = JOptionPane.showConfirmDialog(this, ResBase.L_DISCARD_WITHOUT_SENDING, ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION);
			if(selection == JOptionPane.NO_OPTION) {
				return;
			}
		}
		
		boolean passed = CloudCaseManager.checkExtraAuthentication(m_App, m_App.getCurrentUser());

		if(!passed){
			RxLogWriter.LOG.info("onCloudExport(): Extra login FAILED or CANCELLED.");
			return;
		}
		
		// A null selection skips to the message asking the user to pick an existing case.
		CloudMultiCaseChain currentMultiCaseChain = this.m_ActiveCasesList.getSelectedCloudCaseChain(); 
		
		if(currentMultiCaseChain != null) {
			boolean allOkToReply = false;
			
			// Check that the patient data for the case can be found
			CPatient selectedCasePatient = currentMultiCaseChain.getCPatient();
			// allOkToReply becomes true only when the chain has a patient; the status checks below
			// can then keep or revoke it.
			if(selectedCasePatient != null) {
				allOkToReply = true;
			}
			else {
				JOptionPane.showMessageDialog(this, ResBase.MSG_PATIENT_MISSING_CANNOT_REPLY, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
				RxLogWriter.LOG.info("ERROR: The patient of current case could not be determined -> cannot continue/reply to case");
			}
			
			if(allOkToReply){
				// Internal status codes are compared by number
				CCloudCase latestExistingSubCase = currentMultiCaseChain.getLatestExistingSubCase();
				// Decision by the latest sub-case: for a receiving case, status 31 allows the
				// reply, 32 allows it with a note, 21 or 25 to 29 allow it with a recommendation
				// to import earlier parts, and any other status refuses it. For a sent case, 37
				// allows it with a note and any other status allows it. A null sub-case, or one
				// neither receiving nor sent, keeps the true from the patient check.
				if(latestExistingSubCase != null && latestExistingSubCase.isReceivingCase()) {
					if(latestExistingSubCase.getInternalStatus() == 31) {
						allOkToReply = true;
					}
					else if(latestExistingSubCase.getInternalStatus() == 32) {
						allOkToReply = true;
						
						JOptionPane.showMessageDialog(this, ResBase.MSG_PREVIOUS_PARTS_NOT_AVAILABLE, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
					}
					else if(latestExistingSubCase.getInternalStatus() == 21 
							|| latestExistingSubCase.getInternalStatus() == 27 
							|| latestExistingSubCase.getInternalStatus() == 26
							|| latestExistingSubCase.getInternalStatus() == 25
							|| latestExistingSubCase.getInternalStatus() == 28
							|| latestExistingSubCase.getInternalStatus() == 29
							) {
						allOkToReply = true;

						// Case folder could not be populated
						JOptionPane.showMessageDialog(this, "<html>" + ResBase.MSG_SOME_PARTS_NOT_IMPORTED + "<br />" + ResBase.MSG_RECOMMENTED_IMPORT_PREVIOUS_PARTS + "</html>", ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
					}
					else {
						allOkToReply = false;
	
						JOptionPane.showMessageDialog(this, ResBase.MSG_CANNOT_REPLY_NOTE_STATUS, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
					}
				}
				else if(latestExistingSubCase != null && latestExistingSubCase.isSentCase()){
					if(latestExistingSubCase.getInternalStatus() == 37){
						allOkToReply = true;
						
						// No info present of the previous case note
						JOptionPane.showMessageDialog(this, ResBase.MSG_PREVIOUS_PARTS_NOT_AVAILABLE, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
					}
					else {
						allOkToReply = true;
					}
				}
			}

			if(allOkToReply){
				// If -> we are good to continue				
				m_cloudCaseManager.setReplyMode(true);
				// Export data left from an earlier new case or reply is discarded before the
				// selected chain is loaded.
				m_cloudCaseManager.tearDownCurrentExportData();

				// Account information arrives on a background thread and is handed to the view
				// later, which is why sending mode is entered below with null.
				Thread getAccountInfo = new Thread(() -> {
					CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);
					m_cloudCaseView.updateAccInfo(accInfo);
				});
				getAccountInfo.start();

				m_cloudCaseView.changeToSendingMode(null);

				m_cloudCaseManager.setPatient(selectedCasePatient);
				boolean populateCaseToView = false;
				// The chain is loaded into the manager without repopulating the view, which stays
				// in sending mode.
				m_cloudCaseManager.loadCaseChainIfNotOpen(currentMultiCaseChain, true, true, populateCaseToView);
				m_cloudCaseManager.init2DCloudPackage(null, false);
				m_cloudCaseView.updateContactList();
				
				refreshCaseViewBorder();
			}
		}
		else {
			JOptionPane.showMessageDialog(this, ResBase.MSG_SELECT_EXISTING_CASE, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
			
			RxLogWriter.LOG.info("ERROR: failed to set up reply to Cloud case: current selection was null");
		}
	}

	public RxTableCloud getActiveCloudCasesTable() {
		// Returns null when the case list has not been created.
		return (m_ActiveCasesList != null) ? m_ActiveCasesList.getCloudCaseTable() : null;
	}
	
	/**
	 * Status 31 first tries a direct open. If that fails, or for any other status, the input
	 * handler takes over, with download set only for status 25: e.g. status 25 gives true, and a
	 * failed direct open at 31 gives false.
	 */
	public void onDownloadImportOpen(CCloudCase caseObj){
		CloudPackageInputHandler inputHandler = m_cloudCaseManager.getInputHandler();
			
		boolean openSuccessful = false;
		
		// Try -direct open- if the case has been preimported
		if (caseObj.getInternalStatus() == 31){
			openSuccessful = inputHandler.directOpenCase(caseObj);
		}
			
		if (!openSuccessful){
			// The case content is not yet fully downloaded
			// OR
			// The case did not succed in populating the files to the folder 
			// -> Start download thread

			boolean download = (caseObj.getInternalStatus() == 25 ? true : false);
			inputHandler.onDownloadImportOpen(download, caseObj);
		}
	}
	
	@Override
	public void addCaseViewThreadToQueue(CloudMultiCaseChain multiCaseChain, int selectedRow) {
		// Stays -1 when either the manager or the list is missing.
		int rowOfCurrentCase = -1;
		
		if (m_cloudCaseManager != null && m_ActiveCasesList != null) {
			rowOfCurrentCase = m_ActiveCasesList.getRowOfCloudCaseChain(m_cloudCaseManager.getCurrentCaseChain());
		}
		
		if (multiCaseChain == null) {
			// Plausibility check
			// -> Restore the selection to current case if possible
			boolean mgrNotNull = m_cloudCaseManager != null; 
			boolean caselistNotNull = m_cloudCaseManager != null;
			RxLogWriter.LOG.debug("No row selection (element empty, " 
					+ mgrNotNull 
					+ ", " 
					+ caselistNotNull
					+ "), not updating case view (" + selectedRow + "), returning selection to current: " + rowOfCurrentCase);
			// A null chain restores the selection to the manager's current chain and queues
			// nothing.
			setCaseRowSelected(m_cloudCaseManager.getCurrentCaseChain());
			return;
		}
		
		// While an export is being built, moving to a different row asks whether to discard it: No
		// puts the selection back on the current row, Yes tears the export down and queues the new
		// chain with the busy indicator. Reselecting the same row does nothing.
		if (m_cloudCaseManager.isGeneratingExport() && selectedRow >= 0) {
			if (selectedRow != rowOfCurrentCase) {
				int selection = JOptionPane.showConfirmDialog(this, ResBase.L_DISCARD_WITHOUT_SENDING, ResBase.L_TALTALOR_ONLINE,
						JOptionPane.YES_NO_OPTION);
				if (selection == JOptionPane.NO_OPTION) {
					m_ActiveCasesList.setSelectedRow(rowOfCurrentCase);
					return;
				}
				m_cloudCaseManager.tearDownCurrentExportData();
				caseViewThreadStarter.addCaseViewThreadToQueue(multiCaseChain, true);
			} else {
				RxLogWriter.LOG.debug("Row selection had NOT changed, not populating the referenced chain...");
			}
			
		} else {
			// The busy indicator is shown when selectedRow is above -2: e.g. -1 or 3 shows it, -2
			// suppresses it.
			caseViewThreadStarter.addCaseViewThreadToQueue(multiCaseChain, selectedRow > -2);
		}
	}
	
	@Override
	public void setCaseRowSelected(CloudMultiCaseChain multiCaseChain ) {
		// Deferred to the event thread; any exception from the lookup or selection is logged and
		// the selection is left as it was.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try{
					int rowOfCurrentCase = m_ActiveCasesList.getRowOfCloudCaseChain(multiCaseChain);
					m_ActiveCasesList.setSelectedRowInvoked(rowOfCurrentCase);
				}
				catch(Exception e){
					RxLogWriter.LOG.catching(e);
				}
				
			}
		});
	}
	
	

	/**
	 * For managing the queue of case-view changes. Uses a one-stage queue, so that only
	 * the latest selection matters, and the rest can be disregarded if updating them 
	 * has not been started still.
	 */
	protected class CaseViewThreadStarter {
		/**
		 * Single slot: a new request replaces a pending one that has not started, so only the
		 * latest pending selection ever runs.
		 */
		Thread m_waitingThread = null;

		Thread currentThread = null;

		/**
		 * Set while a supervisor thread is running, so that further requests only fill the slot
		 * instead of starting another loader.
		 */
		boolean threadRunning = false;

		public CaseViewThreadStarter() {

		}

		/**
		 * Calling this function will emulate a queue by immediately
		 * starting the process of updating the newly selected case,
		 * but keeping a reference to another request of changing the
		 * selection to any another case.
		 * @param multiCaseChain case chain that was selected/clicked
		 * @param showBusyIndicator whether to show the busy indicator while loading
		 */
		public synchronized void addCaseViewThreadToQueue(CloudMultiCaseChain multiCaseChain, boolean showBusyIndicator) {
			// Add to the waiting thread
			m_waitingThread = caseViewThread(multiCaseChain, showBusyIndicator);
			// The request is stored first and then a start is attempted; if a loader is already
			// running, the stored thread waits in the slot.
			tryToStartNextCaseViewUpdateThread();
		}

		/**
		 * Create a new case-view thread for loading the given case chain
		 * @param multiCaseChain case chain that was selected
		 * @param showBusyIndicator whether to show the busy indicator while loading
		 * @return The customized thread
		 */
		private Thread caseViewThread(CloudMultiCaseChain multiCaseChain, boolean showBusyIndicator) {
			// Skips null or empty chains. Otherwise it shows the busy indicator on the event
			// thread and uses the chain's patient, or failing that the first sub-case that has
			// one. While an export is in progress it refreshes only if some sub-case is an
			// incoming new case. It then gives the patient to sub-cases lacking one, populates
			// each sub-case, loads the chain and recolours the border.
			Thread viewCaseThread = new Thread() {
				@Override
				public void run() {
					if (multiCaseChain != null && multiCaseChain.getAllSubCases() != null && multiCaseChain.getAllSubCases().size() > 0) {
						
						if (showBusyIndicator){
							SwingUtilities.invokeLater(() -> {
								m_cloudCaseView.showBusyIndicator();
							});	
						}
						
						// Shallow copy only (we only need to move the patient info 
						// to the cases that have been only preimported)
						CPatient currentCasePatient = multiCaseChain.getCPatient();
						// Shallow reuse: the same patient object is assigned to every sub-case
						// that lacks one.
						if(currentCasePatient == null){
							// Take the patient info from the first subcase that has it
							for (CCloudCase previouslyImportedCase : multiCaseChain.getAllSubCases()){
								if(previouslyImportedCase.getCPatient() != null){
									currentCasePatient = previouslyImportedCase.getCPatient();
									RxLogWriter.LOG.debug("previous patient info found: " + currentCasePatient.getPersonID());
									break;
								}
							}
						}
						
						// Verify that the included cases indicate that the thread may be 
						// allowed to run
						if (m_cloudCaseManager != null) {

							boolean refreshView = !m_cloudCaseManager.isGeneratingExport();

							// While exporting, refresh only if there are -new and not-yet-imported- cases
							if (!refreshView) {
								for (CCloudCase ccase : multiCaseChain.getAllSubCases()) {
									if (ccase.isIncomingNewCase()){
										refreshView = true;
									}
								}
							}

							if (refreshView) {
								for (CCloudCase possiblyUnimportedCase : multiCaseChain.getAllSubCases()) {
									// Set the patient info to cases which do not have it, if patient info was found
									if (possiblyUnimportedCase.getCPatient() == null && currentCasePatient != null) {
										possiblyUnimportedCase.setCPatient(currentCasePatient);
									}

									m_cloudCaseManager.populateCaseContentsForViewing(possiblyUnimportedCase);
								}	

								m_cloudCaseManager.loadIncomingCase(multiCaseChain);

								// Set border to the correct color according to current state
								refreshCaseViewBorder();    
							}
							else {
								RxLogWriter.LOG.info("Refresh Cloud case view call aborted because case export was in progress...");
							}
						}
						else {
							RxLogWriter.LOG.debug("No case manager available to populate Cloud case contents...");
						}
					}
					else {
						RxLogWriter.LOG.info("CaseViewThreadStarter Exception: given multiCaseChain was " + (multiCaseChain == null ? "null" : "empty"));
					}
				}
			};

			return viewCaseThread;
		}

		/**
		 * A supervisor thread takes the waiting thread under the lock, starts it and joins it,
		 * then in finally clears the flags and calls this method again to pick up anything queued
		 * meanwhile. Example: requests A, B and C arrive quickly; A starts, B is stored, C
		 * replaces B; when A ends, C runs and B never does.
		 */
		protected synchronized void tryToStartNextCaseViewUpdateThread() {
			// If a thread is already running, do not attempt to start a new one
			if (threadRunning) {
				return;
			}

			// No thread running -> try to start the pending case first
			if (m_waitingThread != null) {
				Thread viewChangerThread = new Thread() {
					@Override
					public void run() {

						try {
							synchronized (CaseViewThreadStarter.this) {
								currentThread = m_waitingThread;
								m_waitingThread = null;
							}

							if (currentThread != null) {
								currentThread.start();

								try {
									if (currentThread != null){
										currentThread.join();
									}
								} 
								catch (InterruptedException e) {
									RxLogWriter.LOG.catching(e);
								}
							}
						} 
						catch (Exception e) {
							RxLogWriter.LOG.catching(e);
						}
						finally {
							currentThread = null;
							threadRunning = false;

							// Try to continue to the next thread
							tryToStartNextCaseViewUpdateThread();
						}
					}
				};

				// Set inside the synchronized method before the start, so concurrent callers
				// return early instead of starting a second supervisor.
				threadRunning = true;
				viewChangerThread.start();
			}
		}
	}

	/**
	 * The constructor's show and hide handlers make this button visible or hidden.
	 */
	public void setCreateCaseBtn(PseudoButtonPanel createCaseBtn) {
		this.createCaseBtn = createCaseBtn;
	}

	/**
	 * The constructor's show and hide handlers make this button visible or hidden.
	 */
	public void setReplyCaseBtn(PseudoButtonPanel replyCaseBtn) {
		this.replyCaseBtn = replyCaseBtn;
	}

	@Override
	public void openCaseView(CloudMultiCaseChain multiCaseChain, boolean onlyIfStillSelected) {
		CloudMultiCaseChain selectedCaseChain = m_ActiveCasesList.getSelectedCloudCaseChain();
		
		// If told to only open if still selected -> check that selected case is still the same
		if (onlyIfStillSelected) {
			if (multiCaseChain != null && selectedCaseChain != null && containsSameSubcases(multiCaseChain, selectedCaseChain)) {
				int selectedRow = m_ActiveCasesList.getRowOfCloudCaseChain(multiCaseChain);
				addCaseViewThreadToQueue(multiCaseChain, selectedRow);

			} else {
				RxLogWriter.LOG.debug("Given case chain was not the same as currently selected -> Not resetting it to view");
			}
		} 
		// Open the case-view if given non-null case-multiChain
		else if (multiCaseChain != null) {
			int row = m_ActiveCasesList.getRowOfCloudCaseChain(multiCaseChain);
			addCaseViewThreadToQueue(multiCaseChain, row);
		} 
		else if (selectedCaseChain != null) {
			int row = m_ActiveCasesList.getRowOfCloudCaseChain(selectedCaseChain);
			addCaseViewThreadToQueue(selectedCaseChain, row);
		} 
		// Given case was null -> clear the manager and view
		else {
			m_cloudCaseManager.viewEmptyCaseInfo();
		}
	}
	
	/**
	 * Returns true when the chains are equal or when any pair of sub-cases shares a case id,
	 * ignoring case; one shared id suffices. Example: ids {A1, B2} and {b2} give true. Null
	 * arguments, empty sub-case lists or an exception such as a null id give false, with the
	 * exception logged.
	 */
	public boolean containsSameSubcases(CloudMultiCaseChain multiCaseChain1, CloudMultiCaseChain multiCaseChain2) {
		if (multiCaseChain1 != null && multiCaseChain2 != null) {
			if (multiCaseChain1.equals(multiCaseChain2)) {
				return true;
			}
			
			try{
				ArrayList<CCloudCase> subCases1 = multiCaseChain1.getAllSubCases();
				ArrayList<CCloudCase> subCases2 = multiCaseChain2.getAllSubCases();
				if (subCases1 != null && !subCases1.isEmpty() && subCases2 != null && !subCases2.isEmpty()) {
					for (CCloudCase subCase1 : subCases1) {
						for (CCloudCase subCase2 : subCases2) {
							if (subCase1.getCaseId().equalsIgnoreCase(subCase2.getCaseId())) {
								return true;
							}
						}
					}
				}
			}
			catch(Exception e){
				RxLogWriter.LOG.info("Cloud ERROR, failed to determine if multi cases contain sama sub cases: " + e.getMessage());  
				RxLogWriter.LOG.catching(e);
			}

		}
		return false;
	}
}
