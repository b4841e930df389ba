/*
 * Implements a Swing panel that builds a DICOM worklist query from person, DICOM and procedure
 * inputs, shows the returned entries in a table and links a chosen entry to a patient record in
 * the resource database. The constructor builds the GUI, and init, run when the panel is first
 * shown, loads the configured worklist AE into m_CDicomAe. onSelectAe can replace that AE later.
 * The Find button runs onMakeWorklistQuery, which needs m_CDicomAe and stores its result in
 * m_Worklist for the table. Select or a double-click runs onSelectWorklistEntry, which reads
 * m_Worklist by table row, settles conflicts with stored persons, and ends in setSelectedWLEntry,
 * which hands the entry to the application.
 */
package vallanix.patient;

import com.lansazo.utils.RxDBLogWriter;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import belsatec.imodule.IRxApplication;
import belsatec.tools.DbTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.DicomAeSelectionDlg;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import cyrerex.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import valroro.iserver.IDicomProxy;
import valroro.service.DcmImage;
import valroro.service.DcmWorklistScu;
import valroro.tools.DicomTools;
import valroro.types.CWorklistEntry;
import valroro.types.DcmConstants;
import valroro.types.IDicomResponseLogger;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;

import zendania.iserver.IRomexisProxy;

import solmetra.iclient.IFiles;
import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Device;
import solmetra.typesg.Person;

/** Panel for querying a DICOM worklist and selecting an entry from it. */
public final class WorklistPanel extends RxPanel {

    /**
     * Stays null until init or onSelectAe stores an AE; while it is null, onMakeWorklistQuery
     * refuses to query and init keeps retrying on each show.
     */
    private CDicomAe m_CDicomAe; // config information for the AE the user has selected

    /**
     * Holds the last query result; a table row index is used directly as an index into this list,
     * so it must stay in step with the table data, which onClear and onMakeWorklistQuery both
     * maintain.
     */
    AbstractList<CWorklistEntry> m_Worklist;

    private IBaseProxy m_BaseProxy;
    private IImagingProxy m_ImagingProxy;
    private IDicomProxy m_DicomProxy;
    private IRxApplication m_App;
    private CLocalSettings m_CLocalSettings;
    private Device m_ClientWorkstation;

    private JPanel m_TablePanel;
    protected RxTable m_WorklistTable;
    private AbstractButton m_ButtonSelectWLEntry;
    
    // Person
    private RxTextField m_PersonIdField;
    private RxTextField m_FirstNameField;
    private RxTextField m_LastNameField;
    private DateComboBox m_DateOfBirthCombo;

    // DICOM
    private JTextField m_RemoteAeField;
    private JTextField m_CallingAeField;
    protected JTextField m_ScheduledAeField;
    private JTextField m_AccessionNumberField;
    protected JComboBox m_ModalityCombo;

    // Procedure
    protected DateComboBox m_StartDateFromCombo;
    protected DateComboBox m_StartDateToCombo;


    //================================================================================
    // PUBLIC METHODS
    //================================================================================
    
   /**
    * Construct the panel.
    * @param app          The parent RxApplication
    * @param baseProxy    Shortcut reference to the BaseProxy
    * @param imagingProxy Shortcut reference to the ImagingProxy
    * @param dicomProxy   Shortcut reference to the DicomProxy
    */
    public WorklistPanel (
        IRxApplication app, 
        IBaseProxy     baseProxy,
        IImagingProxy   imagingProxy,
        IDicomProxy     dicomProxy) 
    {
        super(1, null);
        setAlignmentX(LEFT_ALIGNMENT);
        m_App         = app;
        m_BaseProxy   = baseProxy;
        m_ImagingProxy = imagingProxy;
        m_DicomProxy   = dicomProxy;
        // Cached once here; the focus listener below reads the settings again through m_App rather
        // than through this field.
        m_CLocalSettings = m_App.getLocalSettings();
        m_ClientWorkstation = m_App.getClientWorkstation();
        
        // If any step of GUI construction throws, the error is only logged and the panel remains
        // partly built, possibly without the scheduled AE focus listener.
        try {
            create_GUI(); // creates and initializes the GUI     

            // DICOM AEs
            //
            String strCfg = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
            m_CallingAeField.setText(strCfg);
            // Restores the scheduled AE title from local setting 405, the same key that focusLost
            // writes, passing the default client AE title as the second argument.
            String strLast = CLocalSettings.getStringVal(405, strCfg);
            m_ScheduledAeField.setText(strLast);

            m_ScheduledAeField.addFocusListener(new FocusListener() {
                
                // Writes the field text on every focus loss, even when it is unchanged; a failed
                // write is logged and never reported to the user.
                public void focusLost(FocusEvent fe) {
                    //save changes in local settings
                    RxLogWriter.LOG.debug("WorklistPanel:ScheduledAeField:focusLost:update local setting");
                    LocalSetting newSetting = new LocalSetting();
                    // The setting records the current user's person ID as its updater and is
                    // stored against this workstation's device ID.
                    newSetting.setUpdatedBy(m_App.getCurrentUser().getPersonID());
                    newSetting.setStringValue(m_ScheduledAeField.getText());
                    try {
                        DbTools.updateSetting(m_App.getBaseProxy(), m_App.getLocalSettings(), 405, m_App.getClientWorkstation().getDeviceID(), newSetting);      
                    }catch (Throwable e) {
                        RxLogWriter.LOG.catching(e);    
                    }                        
                }
                public void focusGained(FocusEvent fe) {
                    //do nothing
                }      
            });        
        }
        catch (Exception e) {
            RxLogWriter.LOG.error("WorklistPanel: failed to create gui: ", e);
        }
    }

    /**
     * Create the GUI of this panel.
     */
    private void create_GUI () {

        // Panel for all input fields
        //
        JPanel inputPanel = PanelFactory.createEmptyPanel(0); // side-by-side
        // Build panels
        JPanel personInputPanel = createPersonInputPanel();
            personInputPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_PATIENT));
            inputPanel.add(personInputPanel);

        JPanel dicomInputPanel  = createDicomInputPanel();
            dicomInputPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_DICOM));
            inputPanel.add(dicomInputPanel);
        JPanel procedureInputPanel = createProcedureInputPanel();
            procedureInputPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_PROCEDURE));
            inputPanel.add(procedureInputPanel);
        JComponent [] comp = {personInputPanel, dicomInputPanel, procedureInputPanel};
        // Gives the three titled input panels a common size so they line up side by side in the
        // horizontal input panel.
        LayoutTools.makeSameSize(comp, (short) 2);

        JPanel buttonPanel = createButtonPanel();
        buttonPanel.setBackground(LAFConstants.TAB_BLUE);
        inputPanel.add(buttonPanel);

        add(inputPanel);
        inputPanel.setBackground(LAFConstants.TAB_BLUE);

        // table panel
        m_TablePanel = PanelFactory.createEmptyPanel(1);
        m_TablePanel.setCursor(null);   
        // Column order for the worklist table; the model starts with null data and receives rows
        // only through setTableData in onMakeWorklistQuery.
        String [] columnHeaders = {
            ResourceLabels.L_PersonID,
            ResourceLabels.L_LastName,
            ResourceLabels.L_FirstName,
            ResourceLabels.L_DateOfBirth,
            ResResource.L_AGE,
            ResourceLabels.L_Gender,
            RxText.L_MODALITY,
            ResResource.L_PROVIDER, 
            RxText.L_DESCRIPTION,
            RxText.L_ACCESSION_NUMBER};

        @SuppressWarnings("unchecked")
        TableModelWorklist tm = new TableModelWorklist(columnHeaders, null);
        m_WorklistTable = new RxTable(tm);
        m_WorklistTable.setCursor(null);
        JScrollPane sp = new JScrollPane();
        sp.getViewport().setBackground(m_WorklistTable.getBackground());
        sp.getViewport().add(m_WorklistTable);
        sp.setCursor(null);
        m_TablePanel.add(sp);
        m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
        setBackground(LAFConstants.TAB_BLUE);

        // Double click selects the worklist entry
        MouseListener mouseListener = new MouseAdapter () {
            public void mouseClicked (MouseEvent e) {
                // A double-click runs the same path as the Select button, including the
                // confirmation dialog.
                if (e.getClickCount () == 2) {
                    onSelectWorklistEntry ();
                }
            }
        };
        m_WorklistTable.addMouseListener(mouseListener);
        add(PanelFactory.createFillerY());
        add(m_TablePanel);
        // Column widths are derived from the table panel's preferred width, so this must run after
        // the scroll pane has been added.
        tm.setColumnWidths(m_TablePanel.getPreferredSize().width);
        setBorder(BorderFactory.createEmptyBorder(4, 1, 1, 1));
    }

    /**
     * Create the person input panel.
     * @return The person input panel
     */
    private JPanel createPersonInputPanel () {
        // Create the input fields
        String [] labels = {
            ResourceLabels.L_PersonID,
            ResourceLabels.L_FirstName,
            ResourceLabels.L_LastName,
            ResourceLabels.L_DateOfBirth};
        // Name fields are 32 columns wide, or 21 when the application runs in small mode.
        int pflen = 32;
        int pslen = 32;
        if (m_App.isInSmallXMode()) {
            pflen = 21;
            pslen = 21;
        }
        // Patient ID field
        m_PersonIdField = new RxTextField(20);
        // Name fields
        int nameFormat = RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_FORMAT, 1);
        m_FirstNameField = new RxTextField(pflen,nameFormat);
        m_LastNameField = new RxTextField(pslen,nameFormat);
        // Date of birth
        m_DateOfBirthCombo = new DateComboBox(1900, RxTimeTools.getCurrentYear(), true);
        // Add components
        JComponent [] fields = {
            m_PersonIdField,
            m_FirstNameField,
            m_LastNameField,
            m_DateOfBirthCombo};
        JPanel panel = PanelFactory.createInputPanel(labels, fields, null);
        return panel;
    }

    /**
     * Create the DICOM input panel.
     * @return The DICOM input panel
     */
    private JPanel createDicomInputPanel () {
        // Create the input fields
        m_RemoteAeField = new RxTextField(16);
        m_CallingAeField = new RxTextField(16);
        m_ScheduledAeField = new RxTextField(16);
        m_AccessionNumberField = new RxTextField(16);
        // The worklist and calling AE fields are filled only by code, from the selected AE and
        // settings; the user changes the worklist AE through the "..." button instead.
        m_RemoteAeField.setEditable(false);
        m_RemoteAeField.setFocusable(false);
        m_CallingAeField.setEditable(false);
        m_CallingAeField.setFocusable(false);
        String [] modalities = DcmConstants.QUERY_MODALITIES;
        m_ModalityCombo = new JComboBox(modalities);
        @SuppressWarnings("serial")
		Action action = new AbstractAction("...") {
            public void actionPerformed (ActionEvent e) {
                onSelectAe(); // show AE list and ask user to select one
            }
        };
        JButton buttonSelectAe = new JButton(action);
        JPanel aePanel = PanelFactory.createEmptyPanel(0);
        aePanel.add(m_RemoteAeField);
        aePanel.add(PanelFactory.createFillerX());
        aePanel.add(buttonSelectAe);
        // Add components
        String [] labels = {
                ResResource.L_WORKLIST_AE_TITLE,
                ResResource.L_CALLING_AE_TITLE,
                ResResource.L_SCHEDULED_AE_TITLE,
                RxText.L_ACCESSION_NUMBER,
                RxText.L_MODALITY};
        JComponent [] fields = {
                aePanel,
                m_CallingAeField,
                m_ScheduledAeField,
                m_AccessionNumberField,
                m_ModalityCombo};
        JPanel panel = PanelFactory.createInputPanel(labels, fields, null);
        return panel;
    }

    /**
     * Create the procedure input panel.
     * @return The procedure input panel
     */
    private JPanel createProcedureInputPanel () {
        // Create the input fields
        int currentYear = RxTimeTools.getCurrentYear();
        // The "from" combo spans 2006 to the current year, while the "to" combo offers only the
        // current year and is set to today below.
        m_StartDateFromCombo = new DateComboBox(2006, currentYear, true);
        m_StartDateToCombo = new DateComboBox(currentYear, currentYear, true);
        // Add components
        String [] labels = {
                ResResource.L_START_DATE_FROM,
                ResResource.L_START_DATE_TO};
        JComponent [] fields = {
                m_StartDateFromCombo,
                m_StartDateToCombo};
        JPanel panel = PanelFactory.createInputPanel(labels, fields, null);
        RxDateTime dateTime = RxTimeTools.getRxDateTime();
        // The end date defaults to today
        m_StartDateToCombo.setDateInt(dateTime.m_Date);
        return panel;
    }

    /**
     * Creates a panel that contains some command buttons
     * @return the panel with command buttons
     */
    public JPanel createButtonPanel () {
        // Find button
        @SuppressWarnings("serial")
        Action action = new AbstractAction(RxText.L_FIND) {
            public void actionPerformed (ActionEvent e) {
                onMakeWorklistQuery();
            }
        };
        JButton buttonGetList = new JButton(action);
        // Usage tracking keys are the constant names as literal strings, not the localized button
        // texts.
        UsageTrackingTools.register(buttonGetList, "RxText.L_FIND");
        // Select button
        action = new AbstractAction(RxText.L_SELECT) {
            public void actionPerformed (ActionEvent e) {
                onSelectWorklistEntry();
            }
        };
        m_ButtonSelectWLEntry = new JButton(action);
        UsageTrackingTools.register(m_ButtonSelectWLEntry, "RxText.L_SELECT");
        // Clear button
        action = new AbstractAction(RxText.L_CLEAR) {
            public void actionPerformed (ActionEvent e) {
                onClear();
            }
        };
        JButton buttonClear = new JButton(action);
        UsageTrackingTools.register(buttonClear, "RxText.L_CLEAR");
        // Assemble panel
        JPanel panel = PanelFactory.createEmptyPanel(1);
        panel.add(buttonGetList);
        panel.add(m_ButtonSelectWLEntry);
        panel.add(buttonClear);
        // Button size
        JComponent [] buttons = {buttonGetList, m_ButtonSelectWLEntry, buttonClear};
        LayoutTools.makeSameSize(buttons, (short) 1);
        panel.setBorder(BorderFactory.createEmptyBorder(4, 8, 0, 0));
        return panel;
    }

    /**
     * Set only after init has loaded an AE, so a failed or cancelled AE lookup is retried the next
     * time the panel becomes visible.
     */
    boolean m_InitDone = false;

    /**
     * Initialise this panel with the configured worklist AE.
     * This is not done in the constructor, but when the panel is first shown.
     * @param showmsg Whether or not to allow error messages to be shown.
     */
    public void init (boolean showmsg) {
        if (m_InitDone)
            return;
        if (m_CDicomAe == null) {
            // Looks up the configured worklist AE; when showmsg is false no error message may be
            // shown, and a null result leaves the panel without an AE.
            m_CDicomAe = DbTools.getDicomAE(
                      m_ImagingProxy,
                      this, 172,
                      "DICOM Worklist", showmsg);
            if (m_CDicomAe == null)
                return;

            // Worklist AE
            m_RemoteAeField.setText(m_CDicomAe.getAe().getAeTitle());
            // Calling AE (client or local server)
            if (m_CDicomAe.getIntAttrib(300) > 0) {
                String strCfg = RxSettings.getGS(RxSettings.KEY_GS_DICOM_SERVER_SCU_AE, "ROMEXIS_SCU");
                m_CallingAeField.setText(strCfg);
            }
            // Attribute 302 holds a modality string that is preselected in the combo when present.
            String strLastModality = m_CDicomAe.getStringAttrib(302);
            if (strLastModality != null && m_ModalityCombo != null) {
                UITools.setComboBoxSelection(m_ModalityCombo,
                        DcmConstants.QUERY_MODALITIES,
                        strLastModality);
            }
        }
        m_InitDone = true;
    }

    @Override
    public void setVisible (boolean b) {
        super.setVisible(b);
        // Runs on every show, but init returns at once after its first successful run.
        if (b)
            init(true); // with messages
    }

    /**
     * Returns the selected entry only when the user confirms; declining returns null silently,
     * while having no selection or no list shows the "please select a row" message and returns
     * null.
     */
    private CWorklistEntry getSelectedWorklistEntry() {
        int nIndex = m_WorklistTable.getSelectedRow();
        CWorklistEntry worklistEntry;
        if (nIndex >= 0 && m_Worklist != null) {
            worklistEntry = m_Worklist.get(nIndex);
            String patientName = "";
            // The name in the question is built as "Last, First" only when both parts are present,
            // and otherwise the question ends with an empty name.
            if(worklistEntry != null && worklistEntry.getCPatient() != null
                    && worklistEntry.getCPatient().getLastName() != null && worklistEntry.getCPatient().getFirstName() != null) {
                patientName = worklistEntry.getCPatient().getLastName()+", ";
                patientName +=worklistEntry.getCPatient().getFirstName();
            }
            if(JOptionPane.showConfirmDialog(this, ResResource.MSG_PATIENT_CONFIRMATION+" "+ patientName+"?", RxText.T_CONFIRMATION,
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                // With a confirmed but null entry the code falls through to the "please select a
                // row" message.
                if(worklistEntry != null)
                    return worklistEntry;
            } else
                return null;
        }
        JOptionPane.showMessageDialog(this, ResResource.MSG_PLEASE_SELECT_ROW, null, JOptionPane.PLAIN_MESSAGE);
        return null;
    }
    /**
     * Set selected worklist entry.
     * @param worklistEntry The selected worklist entry
     */
    public static void setSelectedWLEntry (IRxApplication app, Component parent, CWorklistEntry worklistEntry, Person existingPatient) {
        // If the patient is not yet in the RESOURCE database, it is added to it,
        // otherwise the existing resource patient object is connected with the entry.
        if (existingPatient == null) {
            // New-patient path: the worklist person is inserted as a new patient after missing
            // fields are filled in.
            Person person = worklistEntry.getPerson();
            if (person.getLanguageID() == null) {
                // A missing language is taken from the global environment language setting, with a
                // single space as the fallback.
                String strLanguage = RxSettings.getGS(RxSettings.KEY_GS_ENV_LANGUAGE, " ");
                person.setLanguageID(strLanguage);
            }
            // A null first name becomes an empty string before insertion.
            if(person.getFirstName() == null)
                person.setFirstName("");

            CPatient cpatient = new CPatient(person, null);
            try {
                // Add person to resource database
                cpatient = app.getResourceProxy().insertCPatient(cpatient);
                // Connect existing patient and worklist entry
                worklistEntry.setCPatient(cpatient);
                // notify the patient list panel, so that it will show the
                // patient whose worklist entry has been selected.
                IPatientModule patientModule = app.getServiceProvider(IPatientModule.class);
                if (patientModule != null)
                    patientModule.refreshPatientList();
            } catch (Throwable e) {
                RxLogWriter.LOG.error(ResResource.E_INSERT_PATIENT, e);
                String strMsg = ResResource.E_INSERT_PATIENT
                              + "\n" + e.getMessage();
                JOptionPane.showMessageDialog(parent, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                // Every failure path returns before app.setWorklistEntry, so the application's
                // worklist entry is left unchanged when the database step fails.
                return;
            }    
        } else {
            // get all Patients matching the existing patient
            ArrayList<CPatient> cpatients = null;
            try {
                boolean caseSensitive = true;
                String phoneNum = null;
                // The search is case sensitive and ignores phone numbers.
                cpatients = app.getResourceProxy().selectCPatient(existingPatient, caseSensitive, phoneNum);
            } catch (Throwable e) {
                RxLogWriter.LOG.error(ResResource.E_FIND_PATIENT, e);
                String strMsg = ResResource.E_FIND_PATIENT
                        + "\n" + e.getMessage();
                JOptionPane.showMessageDialog(parent, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                return;
            }

            if(cpatients != null && !cpatients.isEmpty()) {
                // When several stored patients match, the first one returned is linked to the
                // entry.
                CPatient cpatient = cpatients.get(0);
                worklistEntry.setCPatient(cpatient);
            } else {
                //check if deleted
                if(ResTools.isPatientDeleted(app.getResourceProxy(), existingPatient.getPersonID())) {
                    ResTools.undeletePatient(app.getResourceProxy(), existingPatient.getPersonID(), app.getCurrentUser().getPersonID());
                    worklistEntry.setCPatient(new CPatient(existingPatient, null));
                } else if(ResTools.isPatientInactivated(app.getResourceProxy(), existingPatient.getPersonID())) {
                    ResTools.reactivatePatient(app.getResourceProxy(), existingPatient.getPersonID(), app.getCurrentUser().getPersonID());
                    worklistEntry.setCPatient(new CPatient(existingPatient, null));
                } else {
                    CPatient cpatient = new CPatient(existingPatient, null);
                    // Otherwise the person exists but is not returned as a patient, so it is
                    // updated with the patient attribute set to 1, using the unmodified person as
                    // the old value.
                    cpatient.setAttrib (CPerson.AT_IS_PATIENT, 1);
                    try {
                        // Update person in resource database
                        cpatient = app.getResourceProxy().updateCPatient(new CPatient(existingPatient, null), cpatient);
                        // Connect existing patient and worklist entry
                        worklistEntry.setCPatient(cpatient);
                    } catch (Throwable e) {
                        RxLogWriter.LOG.error(ResResource.E_FIND_PATIENT, e);
                        String strMsg = ResResource.E_FIND_PATIENT
                                + "\n" + e.getMessage();
                        JOptionPane.showMessageDialog(parent,strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
            } 
        }
        // Reached only when one of the branches above linked a patient to the entry; the files
        // service is notified afterwards.
        app.setWorklistEntry(worklistEntry);

        // notify the files panel, so that it will show the
        // patient whose worklist entry has been selected.
        IFiles filesService = app.getServiceProvider(IFiles.class);
        if (filesService != null)
            filesService.patientSelected();
    }

    /** Used by "Select Worklist Entry" Button */
    public void onSelectWorklistEntry () {
        CWorklistEntry worklistEntry = getSelectedWorklistEntry();
        boolean hideConflict = false;
        // A positive attribute 301 on the current AE makes external ID conflicts resolve silently
        // in favour of the worklist data.
        if (m_CDicomAe != null && m_CDicomAe.getIntAttrib(301) > 0)
            hideConflict = true;
        onSelectWorklistEntry(m_App, this, worklistEntry, hideConflict);
    }

    /**
     * Decides which stored person the entry belongs to: first by external ID, taking the best
     * match and selecting it directly when name and birth date agree; then by resolving an ID
     * conflict; then by a name and birth date search with a conflict dialog; and finally by
     * inserting a new patient.
     */
    public static void onSelectWorklistEntry (IRxApplication app, Component parent, CWorklistEntry worklistEntry, boolean hideConflict) {
        if (worklistEntry == null)
            return;

        // The entry is expected to carry a patient, since its person is read without a null check.
        CPatient cpatient = worklistEntry.getCPatient();
        // The CPatient needs to be connected with a Person object before
        // we can search if the Person already exists in the RESOURCE database.
        // Get this person, which is what the list will be connected with
        // after user completes all dialog options.
        Person wlPerson = cpatient.getPerson();
        Person savedPerson = null;
        LinkedList<Person> patientList = null;

        try {
            // find persons with the same external id in db
            patientList = ResTools.findPersonByExtID(app.getResourceProxy(), wlPerson.getExternalID(), null);
        } catch (Throwable e) {
            RxLogWriter.LOG.error(ResResource.E_FIND_PATIENT, e);
            String strMsg = ResResource.E_FIND_PATIENT
                    + "\n" + e.getMessage();
            JOptionPane.showMessageDialog(parent, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (patientList != null) {
            // When no candidate is the best match, the first person with the same external ID is
            // used as the conflict partner.
            savedPerson = ResTools.findBestMatch(wlPerson, patientList);

            if (savedPerson != null) {
                // Only a match on name and birth date skips conflict handling; a best match that
                // differs in these falls through to the conflict code below.
                if(ResTools.matchesByNameAndBirthDate(wlPerson, savedPerson)) {
                    // no further action necessary
                    //user clicked select: setSelectedWLEntry contains further checks regarding deleted state of patient
                    setSelectedWLEntry(app, parent, worklistEntry, savedPerson);
                    return;
                }
            } else
                savedPerson = patientList.getFirst();
        }

        // e.g. mismatch of external Person ID
        if (savedPerson != null) {
            // Silent resolution copies the stored external and person IDs onto the worklist person
            // so the update overwrites the stored record with the worklist data.
            if (hideConflict) {
                wlPerson.setExternalID(savedPerson.getExternalID());
                wlPerson.setPersonID(savedPerson.getPersonID());
                if (wlPerson.getLanguageID() == null) {
                    // The stored language is kept only when the worklist person has none.
                    wlPerson.setLanguageID(savedPerson.getLanguageID());
                }
                // Update current person from WL Entry
                CPatient oldPatient = new CPatient(savedPerson, null);
                CPatient newPatient = new CPatient(wlPerson, null);
                Person solvedPatient = null;
                try {
                    // The updated person returned by the proxy becomes the existing patient passed
                    // to setSelectedWLEntry.
                    CPatient cpatientUpdated = app.getResourceProxy().updateCPatient(oldPatient, newPatient);
                    solvedPatient = cpatientUpdated.getPerson();
                } catch (Throwable e) {
                    RxLogWriter.LOG.error(ResResource.E_UPDATE_PATIENT, e);
                    String strMsg = ResResource.E_UPDATE_PATIENT
                                  + "\n" + e.getMessage();
                    JOptionPane.showMessageDialog(parent, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                    return;
                }
                setSelectedWLEntry(app, parent, worklistEntry, solvedPatient );
            } else {
                // give user the option to edit pid or overwrite with new patient
				PatientIdConflictDlg dlg = new PatientIdConflictDlg(app.getMainFrame(),
                                                         (JComponent)parent,
                                                         app.getResourceProxy(),
                                                         savedPerson,
                                                         wlPerson
                                                         );

                dlg.setVisible(true);
                // Only an OK return links the entry; any other return leaves the current selection
                // unchanged.
                if (dlg.getReturnValue() == JOptionPane.OK_OPTION) {
                    Person person = dlg.getSolvedPatient();
                    setSelectedWLEntry(app, parent, worklistEntry,person);
                }
            }
            // After an external ID conflict, the name and birth date search below is never run.
            return;
        }

        try {
            // find persons with the same name and birth date in db
            patientList = ResTools.findPersonByNameAndBirthDate(app.getResourceProxy(),wlPerson);        
        } catch (Throwable e) {
            RxLogWriter.LOG.error(ResResource.E_FIND_PATIENT, e);
            String strMsg = ResResource.E_FIND_PATIENT
                  + "\n" + e.getMessage();
            JOptionPane.showMessageDialog(parent, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            return;
        }

        // A person with the same name and birth date but no external ID match is offered in a name
        // conflict dialog, using the first hit.
        if(patientList != null && !patientList.isEmpty()) {
            savedPerson = patientList.getFirst();

			PatientNameConflictDlg dlg = new PatientNameConflictDlg(app.getMainFrame(),
                    (JComponent)parent,
                    app.getResourceProxy(),
                    savedPerson,
                    wlPerson
                    );

            dlg.setVisible(true);
            if (dlg.getReturnValue() == JOptionPane.OK_OPTION) {
                Person person = dlg.getSolvedPatient();
                setSelectedWLEntry(app, parent, worklistEntry,person);
            }
            return;
        }

        // continue adding the new person to db
        setSelectedWLEntry(app, parent, worklistEntry, null);
    }

    /** On clear button.*/
    protected void onClear () {
        // Dropping the list together with resetting the table keeps row indexes and m_Worklist in
        // step.
        m_Worklist = null;
        m_WorklistTable.resetTable();
        revalidate();
    }

    /** On select AE button. */
    public void onSelectAe () {
        boolean selectionOnly = true;
        // Passing a null list lets the dialog show every AE, with the current one given as the
        // preselection.
        ArrayList<CDicomAe> aeList = null; // list all AEs
        DicomAeSelectionDlg aeDlg = new DicomAeSelectionDlg(m_App.getMainFrame(), this,
                ResResource.MSG_SELECT_WORKLIST, m_BaseProxy, m_ImagingProxy, aeList, m_CDicomAe);
        // User selects AE
        aeDlg.setVisible(true);
        if (aeDlg.getReturnValue () == JOptionPane.OK_OPTION) {
            // OK, we get the selected AE config, address and port
            CDicomAe cae = aeDlg.getSelectedAe();
            // A null selection after OK keeps the previous AE and fields unchanged.
            if (cae != null) {
                m_CDicomAe = cae;
                // Worklist AE
                m_RemoteAeField.setText(m_CDicomAe.getAe().getAeTitle());
                // Calling AE (client or local server)
                if (m_CDicomAe.getIntAttrib(300) > 0) {
                    String strCfg = RxSettings.getGS(RxSettings.KEY_GS_DICOM_SERVER_SCU_AE, "ROMEXIS_SCU");
                    m_CallingAeField.setText(strCfg);
                } else {
                    // Unlike init, this branch also resets the calling AE to the client default,
                    // so switching from a server AE to a client AE does not leave the server title
                    // behind.
                    String strCfg = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
                    m_CallingAeField.setText(strCfg);
                }
                // Modality
                String strLastModality = m_CDicomAe.getStringAttrib(302);
                if (strLastModality != null && m_ModalityCombo != null) {
                    UITools.setComboBoxSelection(m_ModalityCombo,
                            DcmConstants.QUERY_MODALITIES,
                            strLastModality);
                }
            }
        }
    }

    /** When the user clicks on "get list" button. */
    protected void onMakeWorklistQuery () {
        DcmWorklistScu worklistScu = new DcmWorklistScu();
        
        // Database logging goes through the DICOM proxy when one exists, otherwise through the
        // imaging proxy.
        IRomexisProxy loggingProxy = (m_DicomProxy != null) ? m_DicomProxy : m_ImagingProxy;
        
        // Without an AE the error is written both to the database log and to a dialog, and no
        // activity is created.
        if (null == m_CDicomAe) {
            String errorMessage = "Worklist AE has not been configured. Cannot use DICOM Worklist.";
    
            //log into db
            RxDBLogWriter.writeLogMsg(loggingProxy, errorMessage, 4, null /* Activity */, null /* User */);
            
            //inform user
            JOptionPane.showMessageDialog(this, errorMessage, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            
            //quick return
            return;
        }

        // Patient name
        Person person = new Person();
        String firstName = m_FirstNameField.getText();
        String lastName = m_LastNameField.getText();
        // If both name fields are empty, no name is set; otherwise an empty part becomes the
        // wildcard "*", so a last name "Smith" with an empty first name queries first name "*".
        if (firstName == null || firstName.length() != 0
         || lastName == null || lastName.length() != 0) {
            if (firstName != null && firstName.length() > 0) {
                person.setFirstName(firstName);
            }
            else {
                person.setFirstName("*");
            }
            if (lastName != null && lastName.length() > 0) {
                person.setLastName(lastName);
            }
            else {
                person.setLastName("*");
            }
        }

        // Birthdate
        int dob = m_DateOfBirthCombo.getDateInt();
        // Only a value above 1000 counts as a chosen birth date; smaller values leave the birth
        // date unset.
        if (dob > 1000) {
            person.setDateOfBirth(dob);
        }

        // Resource PID
        int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
        // The person ID usage setting decides the target: 0 puts the typed ID into the external
        // ID, 1 into the other ID, and any other value ignores the field.
        String pid = m_PersonIdField.getText();
        if (pid != null && pid.length() > 0) {
            if (pidUsage == 0) {
                person.setExternalID(pid);
            }
            else if (pidUsage == 1) {
                person.setOtherID(pid);
            }
        }
        CPatient cpatient = new CPatient(person, null);
        // Worklist entry
        CWorklistEntry worklistEntry = new CWorklistEntry();
        worklistEntry.setCPatient(cpatient);

        worklistEntry.setScheduledStationAeTitle(m_ScheduledAeField.getText());

        // Accession number
        worklistEntry.setAccessionNumber(m_AccessionNumberField.getText());

        // Modality
        int index = m_ModalityCombo.getSelectedIndex();
        // Index 0 of the modality list is never sent, so the first entry acts as "no modality
        // filter".
        if (index > 0)
            worklistEntry.setModality((String)m_ModalityCombo.getItemAt(index));

        // Date from/to
        int startDateFrom = m_StartDateFromCombo.getDateInt();
        int startDateTo = m_StartDateToCombo.getDateInt();
        // The "to" date goes into the template entry as its start date, while the "from" date is
        // passed to the query call separately.
        if (startDateTo > 1000) {
            worklistEntry.setStartDate(startDateTo);
        }

        // log activity
        String callingAeTitle = m_CallingAeField.getText();
        
        CDicomActivity activity = null;
        
        try {
            LinkedList<CWorklistEntry> worklist = null;
            // Do the search: use dicomproxy if local server available and configured to
            // use local server otherwise use local client
            IDicomResponseLogger logger = null;
            // The activity is created and inserted before the query so that the log message and
            // the final status can refer to it.
            activity = DcmImage.createDicomActivity("C-FIND (Q/R)", callingAeTitle, m_CDicomAe, "127.0.0.1" /* remoteHostAddress */, 0/* remotePort */, 1, null /* transferSyntax */, null /* errorMessage */, 1);
            
            activity.setSOPClassUID(DicomTools.getSOPClassNameByUID("1.2.840.10008.5.1.4.31"));
            
            activity = DcmImage.insertDicomActivity(activity, loggingProxy);
            RxDBLogWriter.writeLogMsg(loggingProxy, "Sending worklist call (C-FIND) to "  + m_CDicomAe.getAe().getAeTitle() + ".", 2, activity, null);
            // A positive attribute 300 with a DICOM proxy present sends the query through the
            // server; otherwise the local SCU sends it with the calling AE title from the field.
            if(m_DicomProxy != null && m_CDicomAe != null && m_CDicomAe.getIntAttrib(300) > 0) {
                worklist = m_DicomProxy.doWorklistQuery(m_CDicomAe, startDateFrom, worklistEntry, logger);
            } else if (m_CDicomAe != null) {
                worklist = worklistScu.makeWorklistQuery(m_CDicomAe, callingAeTitle, startDateFrom, worklistEntry);
            }
            
            // An empty or null result shows a hint but still replaces the table contents below,
            // clearing any earlier result.
            if(worklist == null || worklist.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Try a different set of query parameters.", "Worklist query returned no results", JOptionPane.INFORMATION_MESSAGE);
            }
    
            // Update table
            m_Worklist = worklist;
            // The table always shows m_Worklist, so row indexes match getSelectedWorklistEntry; a
            // null list additionally resets the table.
            m_WorklistTable.setTableData(m_Worklist);
            if (m_Worklist == null)
                m_WorklistTable.resetTable();
    
            // A successful query closes the activity with status 8, through the same proxy
            // preference used for logging.
            if(activity != null) {
                IRomexisProxy proxy = null;
                if(m_DicomProxy != null) {
                    proxy = m_DicomProxy;
                } else if(m_ImagingProxy != null) {
                    proxy = m_ImagingProxy;
                }
                
                if(proxy != null) {
                    DcmImage.updateActivityFinished(8, activity, proxy);
                }
            }
            
        } catch (Throwable e) {
            // Any failure, including one from creating or inserting the activity, is logged; when
            // an activity exists it is closed with status 9 and an error entry is written, then
            // the exception message is shown.
            RxLogWriter.LOG.catching(e);
            
            if(activity != null) {
                IRomexisProxy proxy = null;
                if(m_DicomProxy != null) {
                    proxy = m_DicomProxy;
                } else if(m_ImagingProxy != null) {
                    proxy = m_ImagingProxy;
                }
                
                if(proxy != null) {
                    RxDBLogWriter.writeLogMsg(proxy, ResResource.E_WORKLIST_QUERY + ": " + e.toString(), 4, activity, null);
                    DcmImage.updateActivityFinished(9, activity, proxy);
                }
            }
            
            JOptionPane.showMessageDialog(this, e.getMessage(), ResResource.E_WORKLIST_QUERY, JOptionPane.ERROR_MESSAGE);
        }
    }

}
