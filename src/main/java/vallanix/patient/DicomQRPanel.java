/*
 * Swing panel for DICOM query and retrieve against one selected remote AE: the user picks the AE,
 * enters a person ID and/or last name, and a patient-level query through IDicomProxy fills the
 * result table and a per-patient study map. Retrieve sends a patient-level filter built from the
 * chosen entry's external ID, and the study dialog leads to a study-level retrieve by Study
 * Instance UID. All operations share one `filter` list, which each one clears and rebuilds before
 * use. The result list is shared with the table model. `m_RetrieveId`, set when a retrieve or
 * study dialog starts, is read later by the `reportStatus` callback to find and open the retrieved
 * patient. The panel also listens for patient changes to prefill its fields and, when the AE and
 * mode allow, to retrieve automatically.
 */
package vallanix.patient;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.DateAttribute;
import com.pixelmed.dicom.IntegerStringAttribute;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.PersonNameAttribute;
import com.pixelmed.dicom.ShortStringAttribute;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.TimeAttribute;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.lansazo.query.PMQueryTreeModel;
import com.lansazo.utils.RxDBLogWriter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javafx.application.Platform;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import belsatec.archive.ArchiveRetriever;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.tools.DbTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.DicomAeSelectionDlg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import cyrerex.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.iserver.IDicomProxy;
import valroro.pmdicom.DicomQRLogger;
import valroro.pmdicom.StorageMsgOut;
import valroro.tools.DicomTools;
import valroro.types.CQRData;
import valroro.types.CQREntry;
import valroro.types.CQRStudyEntry;
import valroro.types.IDicomResponseLogger;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;

import solmetra.iclient.IFiles;
import solmetra.iclient.IPatientChangedListener;
import solmetra.iclient.IPatientChangedListenerRegister;
import solmetra.iclient.IPatientModule;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import solmetra.typesg.Person;

/**
* This class provides the graphical interface for DICOM query and retrieve operations. 
* It contains a search panel for input of patient data, status messages and a result table 
 * for the query.
 */
public class DicomQRPanel extends RxPanel implements IPatientChangedListener, IDicomResponseLogger {

	/**
	 * Remote AE used by every query and retrieve. It stays null until `onSelectAe` or `setVisible`
	 * assigns it, and the query and retrieve paths read its AE title, host name and port without a
	 * null check.
	 */
	private CDicomAe m_CDicomAe;
	private IRxApplication m_App;
	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy;
	private IDicomProxy m_DicomProxy;
	private IBaseProxy m_BaseProxy;
	private IPatientChangedListenerRegister m_PCLRegister;

	// cached values
	private CLocalSettings m_CLocalSettings;
	/**
	 * Workstation whose device ID selects the default calling AE title whenever the AE does not
	 * request the server-side title.
	 */
	private Device m_ClientWorkstation;

	private JButton m_QueryButton;
	private JButton m_RetrieveButton;
	private JButton m_StudyButton;
	/**
	 * Single attribute list reused by query, patient retrieve and study retrieve. Each of them
	 * clears it first, so it only ever holds the criteria of the last operation started.
	 */
	private AttributeList filter;
	private JPanel m_FilterPanel;
	private JPanel m_TablePanel;
	private JPanel m_DicomPanel;
	private JPanel m_ButtonPanel;
	private JPanel m_LogPanel;

	protected JTextArea m_LogArea;
	protected RxTable m_PatientTable;
	/**
	 * Same list instance handed to `TableModelQR` in `create_GUI`. Results are cleared and added
	 * in place, never reassigned, so the table model keeps seeing the current rows after
	 * `onTableChanged`.
	 */
	protected ArrayList<CQREntry> m_QRList;
	protected RxTextField m_PersonIdField;
	protected RxTextField m_LastNameField;
	protected JTextField m_PersonIdFieldExternal;
	protected JTextField m_LastNameFieldExternal;
	private RxTextField m_RemoteAeField;
	private RxTextField m_CallingAeField;
	protected CDecodedImage m_CDImage;


	private int m_Duplicates;
	protected CUser m_CUser;
	protected CPatient m_CPatient;

	protected Vector<CDecodedImage> m_ImportedImages = new Vector<CDecodedImage>();
	protected Vector<String> m_IncludedPatients = new Vector<String>();
	protected Vector<String> m_ExcludedPatients = new Vector<String>();
	/**
	 * Emptied at the start of every query filter build, together with the result list.
	 */
	protected HashMap<String, CQREntry> m_QREntryMap = new HashMap<String, CQREntry>();
	/**
	 * Study entries per patient, keyed by the same external ID that `doStudyDlg` uses for lookup.
	 * It is replaced wholesale after a successful query and emptied when a query fails.
	 */
	protected HashMap<String, ArrayList<CQRStudyEntry>> m_QRStudyEntryMap = new HashMap<String, ArrayList<CQRStudyEntry>>();
	private Device m_ClientWS;
	private int m_ClientWsID;
	private DicomQRLogger m_Log;
	/**
	 * Copied from AE attribute 403 whenever an AE is applied; `patientChanged` reads it to decide
	 * on an automatic retrieve.
	 */
	private boolean m_RunAutomaticForPmBridge = false;
	final JOptionPane m_OptionPane = new JOptionPane();
	
	/**
	 * This list contains all buttons that should be disabled when no data to query for exists.
	 */
	protected LinkedList<JButton> m_ButtonList = new LinkedList<JButton>();
	/**
	 * The person ID and last-name fields, which `setQueryFieldsEnabled` switches together.
	 */
	protected LinkedList<JTextField> m_TextFieldList = new LinkedList<JTextField>();
	private PatientSelectionPanel m_PatientSelectionPanel;

	/**
	 * Creates the graphical elements used in the application.
	 */
	public DicomQRPanel(
			IRxApplication app, 
			IBaseProxy baseProxy, 
			IResourceProxy resourceProxy, 
			IImagingProxy imagingProxy, 
			IDicomProxy dicomProxy, 
			IPatientChangedListenerRegister pclRegister,
			PatientSelectionPanel selectionPanel){

		super(1, null);
		
		m_App = app;
		m_BaseProxy = baseProxy;
		m_ResourceProxy = resourceProxy;
		m_ImagingProxy = imagingProxy;
		m_DicomProxy = dicomProxy;
		m_PCLRegister = pclRegister;
		m_PatientSelectionPanel = selectionPanel;

		// Every setup step runs inside this try. An exception is only logged, so the panel can end
		// up partly built, for example without the calling AE title.
		try {
			m_ClientWS = m_App.getClientWorkstation();
			
			this.setAlignmentX(JComponent.LEFT_ALIGNMENT);			
			m_QRList = new ArrayList<CQREntry>();
			filter = new valroro.types.SerializableAttributeList(); // goes to the server with each query and retrieve
			m_CLocalSettings = m_App.getLocalSettings();
			m_ClientWorkstation = m_App.getClientWorkstation();

			// Must run before the calling AE field is filled below, because
			// `createDicomInputPanel` (called from here) creates `m_CallingAeField`.
			create_GUI();
			// Registration is optional; without a register, `patientChanged` is never triggered
			// from outside.
			if (m_PCLRegister != null) {
				m_PCLRegister.addPatientChangedListener(this);
			}
			
			// Initial calling AE title comes from the client default for this workstation.
			// Applying an AE later may replace it with the server-side title.
			String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());			
	        this.m_CallingAeField.setText(clientAeTitle);
			// Workstation ID handed to both retrieve calls on the proxy.
			m_ClientWsID = m_ClientWS.getDeviceID();
			
		}
		catch (Exception ex) {
			RxLogWriter.LOG.error("DicomQRPanel: Exception at constructor: ", ex);
			

		}
	}
	
	/**
	 * Must be called before any retrieve path runs, because `doRetrieve`, `doStudyLevelRetrieve`
	 * and `retrieveAutomatically` call `m_CUser.hasPermission` directly.
	 */
	public void setUser(CUser cuser){
		this.m_CUser = cuser;
	}
	
	
	/**
	 * Builds a horizontal input row (patient filter, AE fields, buttons) above a vertical split
	 * holding the result table and the log area, then adds both to this panel in that order.
	 */
	public void create_GUI() {
		// This Panel holds the top search mask including patient input, search button and dicom query panel containing AE information and some more input fields.
		JPanel inputPanel = PanelFactory.createEmptyPanel(0);
			
			/**
			 * Create Button Panel
			 */
			this.m_ButtonPanel = createButtonPanel();
			
			/**
			 * Create filter panel
			 */
			this.m_FilterPanel = PanelFactory.createEmptyPanel(1);
			
			// The person input fields created here are also registered in `m_TextFieldList`, so AE
			// selection can lock them.
			JPanel personPanel = createPersonInputPanel();
			this.m_FilterPanel.add(personPanel);

			this.m_FilterPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_PATIENT));

			/**
			 * Create dicom panel
			 */
			m_DicomPanel = createDicomInputPanel();
			m_DicomPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_DICOM));
			
			
			inputPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
			inputPanel.setBackground(LAFConstants.TAB_BLUE);
			inputPanel.add(m_FilterPanel);
			inputPanel.add(m_DicomPanel);
			inputPanel.add(m_ButtonPanel);

		/** 
		 * Create result panel holding title bar and result table
		 */
		this.m_TablePanel = PanelFactory.createEmptyPanel(1);
		this.m_TablePanel.setCursor(null);

			// Table
			String[] columnHeaders = {	ResourceLabels.L_PersonID,
										ResourceLabels.L_LastName,
										ResourceLabels.L_FirstName,
										ResourceLabels.L_DateOfBirth,
										ResResource.L_IMAGE_STATUS};

			// The model receives the live `m_QRList` reference rather than a copy of rows, which
			// is why queries refill that list in place.
			TableModelQR tableModel = new TableModelQR(columnHeaders, m_QRList);
			m_PatientTable = new RxTable<TableModelQR>(tableModel);
			m_PatientTable.setCursor(null);

			JScrollPane sp = new JScrollPane();
			// The viewport background matches the table, so the area below the last row looks like
			// part of the table.
			sp.getViewport().setBackground(m_PatientTable.getBackground());
			sp.getViewport().add(m_PatientTable);
			sp.setCursor(null);

		this.m_TablePanel.add(sp);
		this.m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
		this.m_TablePanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);


        // Init log area
        m_LogArea = new JTextArea(2,80);
        // Minimum, maximum and preferred sizes all use a height of 200, pinning the log area's
        // height independent of its row count.
        m_LogArea.setMinimumSize(new Dimension(0, 200));
        m_LogArea.setMaximumSize(new Dimension(0, 200));
        m_LogArea.setPreferredSize(new Dimension(0, 200));
        m_LogArea.setLineWrap(true);
        m_LogArea.setEditable(false);
        
        m_LogPanel = new JPanel(new BorderLayout());
        
		// If the logger cannot be created, `m_Log` stays null; `writeToQRLog` catches the
		// resulting exception, so log writes are silently dropped.
		try {
	    	// The logger writes into the log area and receives this panel as its
	    	// IDicomResponseLogger. The same logger object is passed to every proxy query and
	    	// retrieve call.
	    	m_Log = new DicomQRLogger(m_LogArea, ResResource.L_DICOM_QR_LOG, m_OptionPane, this);
		}
		catch (Exception ex) {
			// the panel stays usable without a logger
		}
        
		JScrollPane logScrollPane = new JScrollPane(m_LogArea);
		m_LogPanel.add(logScrollPane, BorderLayout.CENTER);
		
	    JSplitPane m_SplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_TablePanel, m_LogPanel);
        // Divider starts 600 pixels from the top. A resize weight of 1 gives all extra or lost
        // height to the table side, so the log pane keeps its size when the window resizes.
        m_SplitPane.setDividerLocation(600);
        m_SplitPane.setResizeWeight(1);
        
		JPanel comboPanel = new JPanel(new BorderLayout());
		comboPanel.add(m_SplitPane, BorderLayout.CENTER);
		comboPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);

		this.add(inputPanel);
		this.add(comboPanel);
		
		this.setBorder(BorderFactory.createEmptyBorder(4, 1, 1, 1));
		this.setBackground(LAFConstants.TAB_BLUE);
	}
	
	
	
	/**
	 * Builds the labelled person ID and last-name inputs. The last-name field is narrower in small
	 * mode: 21 columns instead of 32.
	 */
	private JPanel createPersonInputPanel() {
		String[] labels = new String[]{
				ResourceLabels.L_PersonID,
				ResourceLabels.L_LastName				
		};
		int pslen = 32;
		
		if(this.m_App.isInSmallXMode()) 
			{
			pslen = 21;
			}
			
		
		m_PersonIdField = new RxTextField(20);
		// Person-name format read from the settings, defaulting to 1. It is handed to the
		// last-name field and not interpreted here.
		int nameFormat = RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_FORMAT, 1);
		m_LastNameField = new RxTextField(pslen, nameFormat);

		JComponent[] fields = new JComponent[]{
				m_PersonIdField,
				m_LastNameField
		};

		m_TextFieldList.add(m_PersonIdField);
		m_TextFieldList.add(m_LastNameField);
		
		JPanel panel = PanelFactory.createInputPanel(labels, fields, null);
		panel.setAlignmentY(JComponent.TOP_ALIGNMENT);
		
		return panel;
	}
	
	/**
	 * Builds the called and calling AE title fields. Both are read-only and unfocusable, so they
	 * change only when code applies an AE. The "..." button opens the AE selection dialog.
	 */
	private JPanel createDicomInputPanel() {
		// AE Title of the application
		m_RemoteAeField = new RxTextField(16);
		m_CallingAeField = new RxTextField(16);
		m_RemoteAeField.setEditable(false);
		m_RemoteAeField.setFocusable(false);
		m_CallingAeField.setEditable(false);
		m_CallingAeField.setFocusable(false);
				
		Action action = new AbstractAction("...") {
			
			@Override
			public void actionPerformed(ActionEvent e){
				onSelectAe();
			}
		};

		JButton buttonSelectAe = new JButton(action);

		JPanel aePanel = PanelFactory.createEmptyPanel(0);
		aePanel.add(m_RemoteAeField);
		aePanel.add(PanelFactory.createFillerX());
		aePanel.add(buttonSelectAe);

		// Labels for all fields
		String[] labels = new String[]{
				ResResource.L_QR_AE_TITLE,
				ResResource.L_CALLING_AE_TITLE
		};

		// Components
		JComponent[] fields = new JComponent[]{
				aePanel,
				m_CallingAeField
		};

		JPanel panel = PanelFactory.createInputPanel(labels, fields, null);
		return panel;
	}
	
	/**
	 * Assigns `m_ButtonPanel` itself and also returns it; `create_GUI` stores the same object
	 * again. The three buttons are size-matched and listed in `m_ButtonList` so that AE rules can
	 * enable or disable them together.
	 */
	private JPanel createButtonPanel() {
		// Create button Panel
		this.m_ButtonPanel = PanelFactory.createEmptyPanel(1);

		// Create query button
		this.m_QueryButton = new JButton(ResResource.L_QUERY);
		// Each button is registered under its resource key string for usage tracking.
		UsageTrackingTools.register(this.m_QueryButton, "ResResource.L_QUERY");
		this.m_QueryButton.addActionListener(new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				doQuery();
			}
		});

		// Create retrieve button
		m_RetrieveButton = new JButton(ResResource.L_RETRIEVE);
		UsageTrackingTools.register(m_RetrieveButton, "ResResource.L_RETRIEVE");
		m_RetrieveButton.addActionListener(new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				doRetrieve();
			}
		});

		// Create study button
		m_StudyButton = new JButton(ResResource.L_STUDY);
		UsageTrackingTools.register(m_StudyButton, "ResResource.L_STUDY");
		m_StudyButton.addActionListener(new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				doStudyDlg();
			}
		});

		// Add to button panel
		m_ButtonPanel.setBackground(LAFConstants.TAB_BLUE);
		m_ButtonPanel.add(this.m_QueryButton);
		m_ButtonPanel.add(this.m_RetrieveButton);
		m_ButtonPanel.add(this.m_StudyButton);
		
		// Resize buttons
		JComponent[] buttons = new JComponent[]{
				m_QueryButton,
				m_RetrieveButton,
				m_StudyButton
		};

		LayoutTools.makeSameSize(buttons, (short) 1);

		this.m_ButtonList.add(this.m_QueryButton);
		this.m_ButtonList.add(this.m_RetrieveButton);
		this.m_ButtonList.add(this.m_StudyButton);

		// Additional field specifications
		this.m_ButtonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 0, 0));

		this.m_ButtonPanel.setAlignmentY(TOP_ALIGNMENT);
		return m_ButtonPanel;
	}
	
	/**
	 * Shows a dialog to select a DICOM AE for Q&R operations. If an AE could 
	 * be selected, onSelectAe(CDicomAe) is called.
	 * @see #onSelectAe(CDicomAe)
	 */
	public void onSelectAe(){
		ArrayList<CDicomAe> aeList = null;

		DicomAeSelectionDlg aeDlg = null;
		aeDlg = new DicomAeSelectionDlg(m_App.getMainFrame(), this, ResResource.MSG_SELECT_QR, m_BaseProxy, m_ImagingProxy, aeList, this.m_CDicomAe);

		aeDlg.setVisible(true);
		CDicomAe cae = null;
		// Only an OK return with a selected AE changes anything; cancelling keeps the previous AE
		// and fields.
		if (aeDlg.getReturnValue() == JOptionPane.OK_OPTION) {
			cae = aeDlg.getSelectedAe();
		}
		
		if (cae != null){
			onSelectAe(cae);
		}
	}

	/**
	 * Sets the given DICOM AE as active DICOM AE for all Q&R operations.
	 * @param cae The CDicomAe object which has been selected.
	 */
	public void onSelectAe(CDicomAe cae) {
		// `cae` must be non-null, since its AE and attributes are read immediately.
		this.m_CDicomAe = cae;
		this.m_RemoteAeField.setText(m_CDicomAe.getAe().getAeTitle());
		// If attribute 401 is positive, the calling title comes from the server SCU setting;
		// otherwise the workstation's default client title is used.
		if(this.m_CDicomAe.getIntAttrib(401) > 0)
		{
			String serverAeTitle = RxSettings.getGS(RxSettings.KEY_GS_DICOM_SERVER_SCU_AE, "ROMEXIS_SCU");
			
			this.m_CallingAeField.setText(serverAeTitle);
		}
		else
		{
			String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
		
			
			this.m_CallingAeField.setText(clientAeTitle);
		}
		
		// If attribute 402 is positive, the query fields are locked, and the buttons are disabled
		// only when both fields are empty. For example, with ID "123" already filled in, the
		// buttons keep whatever state they had. Otherwise, both fields and buttons are enabled.
		if (this.m_CDicomAe.getIntAttrib(402) > 0)
		{
			setQueryFieldsEnabled(false);
			if(isQueryParamSetEmpty())
			{
				setButtonsEnabled(false);
			}
		} else {
			setQueryFieldsEnabled(true);
			setButtonsEnabled(true);
		}

		if(this.m_CDicomAe.getIntAttrib(403) > 0)
		{
			this.m_RunAutomaticForPmBridge  = true;
		}
		else
		{
			this.m_RunAutomaticForPmBridge = false;
		}
	}

	
	/**
	 * Returns the QR entry for the selected row in the result table.
	 * @return CQREntry containing the data for the selected row or null if no row has been selected.
	 */
	private CQREntry getSelectedQREntry()
	{
		// An empty table yields null without a message. A row index is then used directly as the
		// index into `m_QRList`.
		if (m_PatientTable.getModel().getRowCount() < 1) {return null;}
		int nIndex = m_PatientTable.getSelectedRow();
		if (nIndex >= 0 && m_QRList != null){
			//	QRPanel-Patientenliste
			CQREntry qrEntry = m_QRList.get(nIndex);
			if (qrEntry != null){
				return qrEntry;
			}
		}
		
		// Reached when rows exist but none is selected. The user is told to pick one and null is
		// returned, which the retrieve and study paths treat as "nothing to do".
		String txtNoRowSelected = ResResource.MSG_PLEASE_SELECT_ROW;
		String message = txtNoRowSelected;
		JOptionPane.showMessageDialog(this, message, null, JOptionPane.PLAIN_MESSAGE);
		return null;
	}

	/**
	 * Called to change the visibility of the query panel.
	 */
	@Override
	public void setVisible(boolean b) {
		
		// The AE lookup below runs on both show and hide calls, but only while no AE has been
		// chosen and feature 108 is licensed. After the first successful choice, it is skipped.
		super.setVisible(b);
		// Select an AE only if the QR feature is licensed and no AE has already been selected
		if (m_App != null && m_App.isFeatureLicensed(108) && this.m_CDicomAe == null) {
			m_CDicomAe = DbTools.getDicomAE(
					m_ImagingProxy, 
					this, 
					173, 
					ResResource.L_DICOM_QR, 
					b);

			// We do not allow the user to access the Q/R panel without prior selection of an AE
			if (m_CDicomAe == null){
				// Without an AE, the fields and buttons are left as they are; the next
				// `setVisible` call tries the lookup again.
				return;
			}
			
			// Applies the same calling-title, field-lock and automatic-retrieve rules for
			// attributes 401, 402 and 403 as `onSelectAe(CDicomAe)`.
			if(this.m_CDicomAe.getIntAttrib(401) > 0)
			{
				String serverAeTitle = RxSettings.getGS(RxSettings.KEY_GS_DICOM_SERVER_SCU_AE, "ROMEXIS_SCU");
				
				this.m_CallingAeField.setText(serverAeTitle);
			}
			else
			{
				String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
				
				this.m_CallingAeField.setText(clientAeTitle);
			}
			this.m_RemoteAeField.setText(m_CDicomAe.getAe().getAeTitle());
			if (this.m_CDicomAe.getIntAttrib(402) > 0)
			{
				setQueryFieldsEnabled(false);
				if(isQueryParamSetEmpty())
				{
					setButtonsEnabled(false);
				}
			} else {
				setQueryFieldsEnabled(true);
				setButtonsEnabled(true);
			}
			
			if(this.m_CDicomAe.getIntAttrib(403) > 0)
			{
				this.m_RunAutomaticForPmBridge  = true;
			}
			else
			{
				this.m_RunAutomaticForPmBridge = false;
			}
		}
	}
	
	/**
	 * Builds a patient-level query identifier. Only name and person ID carry matching values; the
	 * other attributes are added with empty values so the remote side returns them. The previous
	 * results are emptied first, so the table is cleared even if the query later fails.
	 */
	private AttributeList createSearchCriteriaFilter() {
		
		//Clear QR entries of latest query
		m_QREntryMap.clear();
		m_QRList.clear();
		filter.clear();
		
		// The character set code from the settings (default 1) is mapped to its DICOM term. The
		// same term is written as Specific Character Set and used to encode the name and ID.
		int savedCSet = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_CHARACTER_SET, 1);
        String encoding = StorageMsgOut.getCharSetByRxCode(savedCSet);
        
        String id;
        //Patient name
		String name;
		com.pixelmed.dicom.Attribute a;
		
		SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet(new String[] { encoding });
		
		// QueryRetrieveLevel 
		try {
			
			AttributeTag queryRetrieveLevelTag = TagFromName.QueryRetrieveLevel;
			a = new CodeStringAttribute(queryRetrieveLevelTag);
			a.addValue("PATIENT");
			filter.put(queryRetrieveLevelTag, a);

			////Specific character set, in which the name and ID below are encoded
			a = new CodeStringAttribute(TagFromName.SpecificCharacterSet);
			a.addValue(encoding);
			filter.put(TagFromName.SpecificCharacterSet, a);

			////Patient name
			AttributeTag patientNameTag = TagFromName.PatientName;
			a = new PersonNameAttribute(patientNameTag, specificCharacterSet);
			// A non-empty last name becomes a wildcard on the given-name component, e.g. "Smith" →
			// "Smith^*". An empty field stays empty, which in a DICOM query matches every name.
			name = m_LastNameField.getText();
			if (name.length()>0){
				name = name + "^*";}
			a.addValue(name);
			filter.put(patientNameTag, a);

			////PersonID
			AttributeTag patientIDTag = TagFromName.PatientID;
			a = new ShortStringAttribute(patientIDTag, specificCharacterSet);
			// The ID is sent exactly as typed, without a wildcard; empty matches every ID.
			id = m_PersonIdField.getText();
			a.addValue(id);
			filter.put(patientIDTag, a);
			
			////Patient's birthdate
			AttributeTag patientBirthdateTag = TagFromName.PatientBirthDate;
			a = new DateAttribute(patientBirthdateTag);
			// Empty date, time, count and description values are return keys; they ask for these
			// attributes in each response instead of restricting the match.
			a.addValue("");
			filter.put(patientBirthdateTag, a);

			////StudyDate
			AttributeTag patientStudyDateTag = TagFromName.StudyDate;
			a = new DateAttribute(patientStudyDateTag);
			a.addValue("");
			filter.put(patientStudyDateTag, a);

			////StudyTime
			AttributeTag patientStudyTimeTag = TagFromName.StudyTime;
			a = new TimeAttribute(patientStudyTimeTag);
			a.addValue("");
			filter.put(patientStudyTimeTag, a);

			////AccessionNumber
			AttributeTag patientAccessionNumberTag = TagFromName.AccessionNumber;
			a = new ShortStringAttribute(patientAccessionNumberTag);
			a.addValue("");
			filter.put(patientAccessionNumberTag, a);

			////StudyID
			AttributeTag patientStudyIDTag = TagFromName.StudyID;
			a = new ShortStringAttribute(patientStudyIDTag);
			a.addValue("");
			filter.put(patientStudyIDTag, a);

			////Study Exam Description
			AttributeTag patientStudyExamDescriptionTag = TagFromName.StudyDescription;
			a = new LongStringAttribute(patientStudyExamDescriptionTag);
			a.addValue("");
			filter.put(patientStudyExamDescriptionTag, a);

			////Modality (x-ray, ie MRT etc)
			//
			AttributeTag patientModalitiesInStudyTag = TagFromName.ModalitiesInStudy;
			a = new CodeStringAttribute(patientModalitiesInStudyTag);
			a.addValue("");
			filter.put(patientModalitiesInStudyTag, a);

			//Modalities
			AttributeTag patientModalityTag = TagFromName.Modality;
			a = new CodeStringAttribute(patientModalityTag);
			a.addValue("");
			filter.put(patientModalityTag, a);

			////Number of patient-related studies
			AttributeTag patientNumberOfPatientRelatedStudiesTag = TagFromName.NumberOfPatientRelatedStudies;
			a = new IntegerStringAttribute(patientNumberOfPatientRelatedStudiesTag);
			a.addValue("");
			filter.put(patientNumberOfPatientRelatedStudiesTag, a);

			////Number of study-related series
			AttributeTag patientNumberOfStudyRelatedSeriesTag = TagFromName.NumberOfStudyRelatedSeries;
			a = new IntegerStringAttribute(patientNumberOfStudyRelatedSeriesTag);
			a.addValue("");
			filter.put(patientNumberOfStudyRelatedSeriesTag, a);

			////Number of study-related instances
			AttributeTag patientNumberOfStudyRelatedInstancesTag = TagFromName.NumberOfStudyRelatedInstances;
			a = new IntegerStringAttribute(patientNumberOfStudyRelatedInstancesTag);
			a.addValue("");
			filter.put(patientNumberOfStudyRelatedInstancesTag, a);


		} catch (Exception e) {
			// Only the message is logged. The possibly half-filled filter is still returned and
			// used for the query.
			RxLogWriter.LOG.error("DicomQRPanel:createSearchCriteriaFilter - " + e.getMessage());
		}

		return filter;
	}

	/**
	 * Needs a remote AE title in the field; otherwise an error dialog is shown and nothing is
	 * sent. Returns the live result list, which is empty after a failed query.
	 */
	public ArrayList<CQREntry> doQuery(){
		if (this.m_RemoteAeField.getText().length()>0){
			AttributeList filter = this.createSearchCriteriaFilter();

			doQuery(filter);

			// The table is told to redraw only after `doQuery(AttributeList)` has refilled
			// `m_QRList`.
			m_PatientTable.onTableChanged();
		}
		else{
			JOptionPane.showMessageDialog(this, AdmText.MSG_DICOM_AE_NOT_DEFINED,
					ResResource.L_DICOM_QR, JOptionPane.ERROR_MESSAGE);
		}
		return m_QRList;
	}



	/**
	 * Query patient using the search criteria specified in filter.
	 * @param filter The search criteria to be used as a AttributeList.
	 */
	private PMQueryTreeModel doQuery(AttributeList filter) {
		PMQueryTreeModel tree = null;
		CDicomActivity activity = null;

		String logText;

		try {
			logText = ResResource.T_QUERYING_PATIENT_DATA; 
			
			// The progress text is written before any network work, so the user sees it while the
			// query runs.
			this.m_Log.setLogText(logText);			
			logText = null;

			
			// Status 7 when an image is set and carries the DICOM storage attribute, otherwise 1.
			// For example, with `m_CDImage` null, transferStatus is 1.
			int transferStatus = (( m_CDImage != null ) && (m_CDImage.getCImage().getStringAttrib(CImage.AT_DICOM_STORAGE) != null )) ? 7 : 1;
			
			// Study UID and accession number stay empty unless an image with a CImage is set.
			String studyUID = "";
			String accessionNumber = "";
			
			if ((m_CDImage != null) && (m_CDImage.getCImage() != null)) {
				studyUID = m_CDImage.getCImage().getStringAttrib(CImage.AT_STUDY_INSTANCE_UID);
				accessionNumber = m_CDImage.getCImage().getStringAttrib(CImage.AT_ACCESSION_NUMBER);
			}
		
			String patientID="";
			if (m_CPatient != null) {
				// Patient ID for the activity record comes from the current patient's display ID
				// 0, or is empty when no patient is set.
				patientID = this.m_CPatient.getDispID(0);
			}
	

			Integer imageId = (m_CDImage != null) ? Integer.valueOf(m_CDImage.getImageID()) : null;
			CImage cimage = (m_CDImage != null) ? m_CDImage.getCImage() : null;

			// Creates the activity record for this query: calling title from the field, called
			// title, host and port from the selected AE, plus the status and identifiers computed
			// above.
			activity = CDicomActivity.createActivity(
					"C-FIND (Q/R)",
					this.m_CallingAeField.getText(), // DCM/CallingApplicationEntityTitle
					m_CDicomAe.getAe().getAeTitle(),
					"127.0.0.1",
					0,
					m_CDicomAe.getAe().getHostName(),// Taken from DICOM-AE table
					m_CDicomAe.getAe().getPortNumber(),// Taken from DICOM-AE table
					transferStatus,	
					studyUID,
					accessionNumber,
					patientID,
					1,
					cimage);

			// DicomTools turns the UID into a SOP class name stored on the activity.
			activity.setSOPClassUID(DicomTools.getSOPClassNameByUID("1.2.840.10008.5.1.4.1.2.1.1"));
			// The activity returned by the insert replaces the local one; that returned object is
			// the one finished and updated afterwards.
			activity =this.m_DicomProxy.insertCDicomActivity(activity);
		
			// Sends the filter to the selected AE via the proxy. The result carries both the
			// patient entry list and the study map keyed by patient.
			CQRData qrData = this.m_DicomProxy.doPatientRootQuery(filter, m_CDicomAe, this.m_CallingAeField.getText(),  this.m_Log, activity);
			// Clear followed by `addAll` keeps the same list object the table model holds.
			m_QRList.clear();
			
			m_QRList.addAll(qrData.getQREntryList());
			m_QRStudyEntryMap.clear();

			m_QRStudyEntryMap.putAll(qrData.getQRStudyEntryMap());
			// Activity ends with 8 on success and 9 on failure. A failed activity update is only
			// logged at debug level and does not change the query outcome.
			activity.finishTransfer(8);

			try{
				this.m_DicomProxy.updateCDicomActivity(activity);
			}
			catch (Exception ex){
				RxLogWriter.LOG.debug("Activity update failed");
			}

		} catch (Exception e) {
			//
			// Something went wrong. Show an empty result.
			m_QRList.clear();
			// On any failure, both results are emptied so the table shows no stale rows. The
			// activity is closed only if it had been created.
			m_QRStudyEntryMap.clear();
			if (null != activity) {
				activity.finishTransfer(9);
				try{this.m_DicomProxy.updateCDicomActivity(activity);}
				catch (Exception ex){RxLogWriter.LOG.debug("Activity update failed");}
			}

			// The error message also goes to the on-screen log, prefixed with the query label.
			logText = ResResource.L_QUERY+": " + e.getMessage();
			this.writeToQRLog(logText);
			

			RxLogWriter.LOG.debug(e.getMessage());
			RxLogWriter.LOG.catching(e);
			return null;
		}

		return tree;
	}
	
	/**
	 * Retrieves whichever row is selected in the result table.
	 */
	public boolean doRetrieve(){
		return doRetrieve(null);
	}

	/**
	 * Retrieve the patient specified by qrEntry from the selected DICOM AE.
	 * @param qrEntry The query result entry to retrieve, or null to use the selected table row
	 */
	public boolean doRetrieve(CQREntry qrEntry){
		// No retrieve of patients without approval of AddPatients
		if (!m_CUser.hasPermission(57)){
			
			// Permission 57 is checked before 72. Either failure shows a warning dialog and
			// returns false before anything is sent.
			String message = ResResource.T_NO_APPROVAL_FOR_ADDING_PATIENTS;

			JOptionPane.showMessageDialog(this, message, ResResource.L_RETRIEVE , JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		if (!m_CUser.hasPermission(72)){
			String message = ResResource.T_NO_APPROVAL_FOR_RETRIEVE;

			JOptionPane.showMessageDialog(this, message, ResResource.L_RETRIEVE , JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		// With no entry given, falls back to the table selection, which may show the "select a
		// row" message and yield null.
		if (null == qrEntry) {	
			qrEntry = getSelectedQREntry();
		}

		if ((qrEntry != null) && (qrEntry.getCPatient() != null)) {
			// Retrieve ID and save it
			m_RetrieveId = qrEntry.getCPatient().getExternalID();
					
			// The filter is rebuilt with patient level, character set and only the PatientID
			// attribute set to the entry's external ID. An entry with external ID "A17" therefore
			// sends PatientID "A17".
			this.filter.clear();
			
			int savedCSet = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_CHARACTER_SET, 1);
	        String encoding = StorageMsgOut.getCharSetByRxCode(savedCSet);
	        
	        SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet(new String[] { encoding });
	        
			// QueryRetrieveLevel 
			try {
				
				com.pixelmed.dicom.Attribute aQRLevel = new CodeStringAttribute(TagFromName.QueryRetrieveLevel);
				aQRLevel.addValue("PATIENT");
				this.filter.put(TagFromName.QueryRetrieveLevel, aQRLevel);

				com.pixelmed.dicom.Attribute aCharSet = new CodeStringAttribute(TagFromName.SpecificCharacterSet);
				aCharSet.addValue(encoding);
				this.filter.put(TagFromName.SpecificCharacterSet, aCharSet);

				////PersonID
				com.pixelmed.dicom.Attribute aPatientID = new ShortStringAttribute(TagFromName.PatientID, specificCharacterSet);
				aPatientID.addValue(qrEntry.getCPatient().getExternalID());
				this.filter.put(TagFromName.PatientID, aPatientID);
			} catch (Exception e) {
				// Errors while building the filter are logged, but the retrieve is still attempted
				// with whatever the filter holds.
				RxLogWriter.LOG.catching(e);
				RxLogWriter.LOG.error("DicomQRPanel:doRetrieve - " + e.getMessage());
			}

			// Log line has the form "last, first(externalID)" after the retrieving text.
			String logText = ResResource.T_RETRIEVING_DATA_FOR_PATIENT + " " + 
							qrEntry.getCPatient().getLastName() + ", " + 
							qrEntry.getCPatient().getFirstName() + "(" +
							qrEntry.getCPatient().getExternalID() + ")";
			this.writeToQRLog(logText);
			
			try {
				// Asks the proxy to retrieve with user, workstation ID, filter, AE, calling title
				// and logger. True means only that this call returned without an exception.
				this.m_DicomProxy.doPatientRootRetrieve(
						this.m_CUser, 
						this.m_ClientWsID, 
						this.filter, 
						m_CDicomAe, 
						this.m_CallingAeField.getText(),
						this.m_Log);
				return true;
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);

				logText = ResResource.L_RETRIEVE+": "  + e.getMessage();
				this.writeToQRLog(logText);
				
				// Failures are also written to the database log at level 4 without an activity or
				// study UID.
				RxDBLogWriter.writeLogMsg(
    					this.m_DicomProxy,
		    			"DicomQRPanel:doRetrieve -  Exception while retrieving data: "+e.getMessage(), 
		    			4,
		    			null, 
		    			null);
				return false;
			}
		} else {
			// A missing entry or patient is logged at info level only; the method then returns
			// false.
			RxLogWriter.LOG.info("DicomQRPanel:doRetrieve -  qrEntry or qrEntry.getCPatient() is null.", true);
		}
		return false;
	}

    /**
     * Opens the study dialog for the selected table row; no selection means no dialog.
     */
    private void doStudyDlg(){
		doStudyDlg(this.getSelectedQREntry());
	}

    
    /**
     * Shows the studies of one query result and starts a study-level retrieve for the chosen
     * study. A null entry returns at once.
     */
    public void doStudyDlg(CQREntry qrEntry) {
    	  if (null == qrEntry) {
    		  return;
    	  }
    	  
    	  String name = qrEntry.getCPatient().getLastName() + ", " +
    					qrEntry.getCPatient().getFirstName();
    	  String birthdate = qrEntry.getCPatient().getBirthDate();
    	  String id = qrEntry.getCPatient().getExternalID();
    	  // Stored so that a later `reportStatus` can find this patient by external ID.
    	  m_RetrieveId = id; 
    	  
    	  // One-element array used as an output slot that the dialog fills with the chosen Study
    	  // Instance UID.
    	  String[] selectedStudyInstanceUID = new String[1];
    	  // The study list comes from the last query's map under the patient's external ID; it is
    	  // null if that query returned no studies for the ID.
    	  DicomQRStudyDlg studySelectionDlg = new DicomQRStudyDlg(
    			m_App.getMainFrame(),
    			name,
    			birthdate,
    			id,
    			m_QRStudyEntryMap.get(id),
    			selectedStudyInstanceUID);

    	  studySelectionDlg.setVisible(true);

    	  // Retrieve starts only on OK with a non-empty UID; cancel or an empty choice does
    	  // nothing.
    	  if (studySelectionDlg.getReturnValue() == JOptionPane.OK_OPTION &&
    			  selectedStudyInstanceUID[0] != null &&
    			  selectedStudyInstanceUID[0].length() > 0) {
    	      doStudyLevelRetrieve(selectedStudyInstanceUID[0]);
    	  }
    	}
    
    /**
	 * Retrieve patient using the Study Instance UID selected in the Studys & Series Dialog.
	 * @param studyInstanceUID
	 */
	private void doStudyLevelRetrieve(String studyInstanceUID){
		// Applies the same two permission checks as `doRetrieve`, but returns without a result.
		RxLogWriter.LOG.debug("Do retrieve");
		// No retrieve of patients without approval of AddPatients
		if (!m_CUser.hasPermission(57)){
			
			String message = ResResource.T_NO_APPROVAL_FOR_ADDING_PATIENTS;

			JOptionPane.showMessageDialog(this, message,
					ResResource.L_RETRIEVE , JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if (!m_CUser.hasPermission(72)){
			
			String message = ResResource.T_NO_APPROVAL_FOR_RETRIEVE;

			JOptionPane.showMessageDialog(this, message, ResResource.L_RETRIEVE, JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// The filter is rebuilt with only study level and the Study Instance UID; unlike the
		// patient retrieve, no character set attribute is added.
		this.filter.clear();
		
		// QueryRetrieveLevel 
		try {
			com.pixelmed.dicom.Attribute aQRLevel = new CodeStringAttribute(TagFromName.QueryRetrieveLevel);
			aQRLevel.addValue("STUDY");
			this.filter.put(TagFromName.QueryRetrieveLevel, aQRLevel);

			////StudyUID
			com.pixelmed.dicom.Attribute aStudyUID = new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID);
			aStudyUID.addValue(studyInstanceUID);
			this.filter.put(TagFromName.StudyInstanceUID, aStudyUID);
		} catch (Exception e) {
			RxLogWriter.LOG.error("DicomQRPanel:doStudyLevelRetrieve - " + e.getMessage());
		}

		
		String logText = ResResource.T_RETRIEVING_IMAGES_FOR_STUDY + " " + studyInstanceUID;
		this.writeToQRLog(logText);
		CDicomActivity activity = null;

		try {
			// The activity record is created only when a proxy exists; otherwise `activity` stays
			// null and the closing steps below are skipped.
			if (null != m_DicomProxy) {

				// Same status rule as the query: 7 for an image with the storage attribute, else
				// 1.
				int transferStatus = (( m_CDImage != null ) && (m_CDImage.getCImage().getStringAttrib(CImage.AT_DICOM_STORAGE) != null )) ? 7 : 1;
				
				String accessionNumber = "";
				
				if ((m_CDImage != null) && (m_CDImage.getCImage() != null)) {
					accessionNumber = m_CDImage.getCImage().getStringAttrib(CImage.AT_ACCESSION_NUMBER);
				}
			
				String patientID="";
				if (m_CPatient != null) {
					patientID = this.m_CPatient.getDispID(0);
				}
				CImage cimage = (m_CDImage != null) ? m_CDImage.getCImage() : null;

				// The move activity records the chosen study UID instead of the image's study UID.
				activity = CDicomActivity.createActivity(
						"C-MOVE (Q/R)", 
						this.m_CallingAeField.getText(), // DCM/CallingApplicationEntityTitle
						m_CDicomAe.getAe().getAeTitle(),
						"127.0.0.1",
						0,
						m_CDicomAe.getAe().getHostName(),	// Taken from DICOM-AE table
						m_CDicomAe.getAe().getPortNumber(), // Taken from DICOM-AE table
						transferStatus,
						studyInstanceUID,
						accessionNumber,
						patientID,
						1,
						cimage);
				activity.setSOPClassUID(DicomTools.getSOPClassNameByUID("1.2.840.10008.5.1.4.1.2.2.2"));
				activity = this.m_DicomProxy.insertCDicomActivity(activity);
			}
			// Runs the study-root retrieve with the same user, workstation, AE and logger
			// arguments as the patient retrieve.
			this.m_DicomProxy.doStudyRootRetrieve(m_CUser, m_ClientWsID, filter, m_CDicomAe, this.m_CallingAeField.getText(), this.m_Log);
		} catch (Exception e) {
			logText = ResResource.L_RETRIEVE+": "  + e.getMessage();
			this.writeToQRLog(logText);
			
			// The database log entry includes the activity and its study UID when an activity was
			// created, otherwise null for both.
			RxDBLogWriter.writeLogMsg(m_DicomProxy, "DicomQRPanel:doStudyLevelRetrieve -  Exception while retrieving data: "+e.getMessage(), 4, activity, (activity != null) ? activity.getRawActivity().getStudyUID() : null);

			if (null != activity) {
				activity.finishTransfer(9);
				try {this.m_DicomProxy.updateCDicomActivity(activity);}
				catch (RemoteException ex) {RxLogWriter.LOG.debug("Activity update failed");}
				catch (Exception ex) {RxLogWriter.LOG.debug("Activity update failed");}
			}
			return;
		}
		// Reached only when the retrieve call returned normally; the activity is then closed with
		// 8.
		if (null != activity) {
			activity.finishTransfer(8);
			try{this.m_DicomProxy.updateCDicomActivity(activity);}
			catch (RemoteException ex){RxLogWriter.LOG.debug("Activity update failed");}
			catch (Exception ex){RxLogWriter.LOG.debug("Activity update failed");}		
		}
	}
	
	
	



	/**
	 * Gets informed when the patient has changed and automatically sets the query parameters to the
	 * patient name and ID.
	 */
	@Override
	public void patientChanged(CPatient cpatient) {
		// Fields are filled only for a patient with a person; each value is copied only when it is
		// non-null, and the external mirror fields are updated when they exist.
		if (cpatient != null && cpatient.getPerson() != null) {
			if (cpatient.getPerson().getExternalID() != null) {
				this.m_PersonIdField.setText(cpatient.getPerson().getExternalID());
				if (null != m_PersonIdFieldExternal) {
					m_PersonIdFieldExternal.setText(cpatient.getPerson().getExternalID());
				}
			}
			if (cpatient.getPerson().getLastName() != null) {
				this.m_LastNameField.setText(String.valueOf(cpatient.getLastName()));
				if (null != m_LastNameFieldExternal) {
					m_LastNameFieldExternal.setText(String.valueOf(cpatient.getLastName()));
				}
			}
		}
		
		// Enables buttons when either field now has text. This method never disables them.
		if(!isQueryParamSetEmpty())
		{
			setButtonsEnabled(true);
		}
		
		//Automatic retrieve if pm bridge
		if( this.m_App != null && this.m_App.isInPmBridgeMode() && this.m_RunAutomaticForPmBridge ) {
			if(this.m_App.isFeatureLicensed(108)){
				retrieveAutomatically(cpatient); 
			}
			else {
				RxLogWriter.LOG.info("DicomQRPanel:patientChanged - No license for DICOM QR", true);
			}
		}
	}
	
	/**
	 * Wraps the changed patient in a new query entry so `doRetrieve` retrieves it by that
	 * patient's external ID. Missing permissions are written to the database log instead of shown
	 * in a dialog, and `doRetrieve` repeats the same checks.
	 */
	void retrieveAutomatically(CPatient cpatient){
		if( this.m_CUser.hasPermission(57) && this.m_CUser.hasPermission(72)) {
    		
    		CQREntry cqEntry = new CQREntry();
    		cqEntry.setCPatient(cpatient);
    		this.doRetrieve(cqEntry);
    	}
		else {
			RxDBLogWriter.writeLogMsg(this.m_DicomProxy,
				"DicomQRPanel:retrieveAutomatically - User doesn't have enough permission to perform DICOM Retrieve",
				4,
				null, null);
		}

	}
	
	
	
	/**
	 * True only when both fields are blank after trimming; for example, an ID of "  " counts as
	 * empty.
	 */
	private boolean isQueryParamSetEmpty(){
		boolean retValue = true;
		if((this.m_PersonIdField.getText().trim().length()>0)||(this.m_LastNameField.getText().trim().length()>0))
		{
			retValue = false;
		}
		return retValue; 
	}
	
	private void setQueryFieldsEnabled(boolean value){
		 for(JTextField field : this.m_TextFieldList){
			 field.setEnabled(value);
		 }
	}
	
	private void setButtonsEnabled(boolean value){
		for(JButton button : this.m_ButtonList){
			button.setEnabled(value);
		}
	}
	
	/**
	 * Any exception while writing, including one from a null logger, is swallowed so that logging
	 * never interrupts a query or retrieve.
	 */
	private void writeToQRLog(String logInfo){
		try {
			this.m_Log.setLogText(logInfo);
		}
		catch (Exception ex){
		}
	}
	

	/**
	 * External ID of the patient from the last retrieve or study dialog. It is never cleared, so
	 * each later status report looks up that same ID.
	 */
	private String m_RetrieveId;
	@Override
	public void setLogText(String text) throws RemoteException {
		this.writeToQRLog(text);
	}

	/**
	 * Called when a retrieve operation reports its status. Refreshes the patient list and,
	 * on success, loads the retrieved patient with images and selects it.
	 */
	@Override
	public void reportStatus(int status) throws RemoteException {
		RxLogWriter.LOG.debug("DicomQRPanel:reportStatus:" + status + ":id:" + m_RetrieveId);
		// The patient list is refreshed for every reported status, not only for status 1.
		final IPatientModule patientmodule = m_App.getServiceProvider(IPatientModule.class);
	
		patientmodule.refreshPatientList(); 		
		
		
		// Only status 1 goes on to load and open the patient.
		if (status == 1) {
			// Without a stored ID, the external ID of the selected result row is used, if there is
			// one.
			if (null == m_RetrieveId) {
				// Get retrieved item
				int nIndex = m_PatientTable.getSelectedRow();
				if (nIndex >= 0 && m_QRList != null) {
					// QRPanel-Patientliste
					CQREntry qrEntry = m_QRList.get(nIndex);
					if (qrEntry != null) {
						String id = qrEntry.getCPatient().getExternalID();

						if (null != id) {
							RxLogWriter.LOG.debug("DicomQRPanel:reportStatus:find patient:" + qrEntry.getCPatient().getPersonID());
							m_RetrieveId = id;
						}
					}
				} 
			}
			if (null != m_RetrieveId) {
				LinkedList<Person> patientList = null;
				try {
					// Any Throwable from the lookup aborts the method after logging.
					patientList = ResTools.findPersonByExtID(m_ResourceProxy,  m_RetrieveId, null);
				} catch (Throwable e) {
					RxLogWriter.LOG.catching(e);
					return;
				}

				if (null != patientList) {

					// When several people share the external ID, the first match is used.
					final Person savedPerson = patientList.getFirst();
					RxLogWriter.LOG.debug("DicomQRPanel:reportStatus:found patient:" + savedPerson.getPersonID());
					try {
							ArrayList<CPatient> pats;
							pats = m_ResourceProxy.selectCPatient(savedPerson, false, null);
						
							if (pats != null && !pats.isEmpty()) {
								// The patient and its images are loaded on the calling thread
								// before any UI update is queued.
								ArchiveRetriever retriever = new ArchiveRetriever(m_ImagingProxy, m_App);
							
								final CPatient cpatient = pats.get(0);
								retriever.loadPatientWithImages(cpatient, true);
								
								// JavaFX scene changes must run on the JavaFX application thread,
								// so the patient is set in the files service and selected in the
								// patient panel via `Platform.runLater`. Both services must be
								// present; otherwise nothing is selected.
								Platform.runLater(() -> {
									IFiles filesService = (null != m_App.getServiceProvider(IFiles.class)) ? m_App.getServiceProvider(IFiles.class) : null;
									PatientPanelFx ppanelFx = (null != patientmodule.getPatientPanelFx()) ? (PatientPanelFx)patientmodule.getPatientPanelFx() : null;
						
									if ((null != filesService) && (null != ppanelFx)) {
										filesService.setPatient(cpatient);
										ppanelFx.selectPatient(cpatient, null, true, null);
								
										}
								});
							}

					} catch (Exception ex) {
						// Errors while selecting or loading the patient are logged; the refreshed
						// list stays as it is.
						RxLogWriter.LOG.error(ex);
					}
				}
			}
		}
	}
}
