package vallanix.patient;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import vallanix.res.ResResource;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

import solmetra.iclient.IFiles;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Simple patient search dialog. It allows user to search and select a patient
 */
public class PatientSelectionDlg2 extends RxDialog {

  Frame m_mainFrame;
  IRxApplication m_App;
  PatientPanel.SearchPanel searchPanel;

  JPanel searchPanelContainer;
  /**
   * Sets the dialog size to 530 x 920 (460 + 70 by 460 * 2) and the dock width to 492 (460 + 2 *
   * 16).
   */
  private static int SEARCHPANEL_SIZE = 460;
  float m_ButtonScale = 1.0f;
  /**
   * When this is true the new patient button will be visible
   */
  boolean m_showNewPatientBtn = true;

  private PatientPanel patientPanel = null;

  /**
   * Selected patient, or null if none was selected. The new patient button sets an empty new patient as selected patient.
   */
  CPatient selectedPatient;

  /**
   * @param mainFrame Used to setup location
   * @param app Main application needed for setup of patient selection panel
   * @param showNewPatientBtn if true new patient button will be visible and new patient can be created
   *        in this dialog
   */
  public PatientSelectionDlg2(Frame mainFrame, IRxApplication app, boolean showNewPatientBtn) {

    super(mainFrame, ResResource.L_SELECT_PATIENT, true, true, false);
    m_mainFrame = mainFrame;
    m_App = app;
    m_showNewPatientBtn = showNewPatientBtn;

    createGUI();

    setLocationRelativeTo(mainFrame);
  }

  /**
   * Creates dialog UI: Background color and a Dock with patient search
   */
  private void createGUI() {
    setBackground(LAFConstants.DARK_BLUE.darker());

    getContentPane().setBackground(LAFConstants.DARK_BLUE.darker());

    createSearchDock();

    // resize the dialog
    Dimension dims = new Dimension(SEARCHPANEL_SIZE + 70, SEARCHPANEL_SIZE * 2);
    setMinimumSize(dims);
    setMaximumSize(dims);
    setPreferredSize(dims);
    setSize(dims);
  }

  /**
   * Creates search dock UI.
   */
  private void createSearchDock() {
    searchPanel = initSearchPanel();
    searchPanelContainer = initSearchPanelContainer();
    searchPanelContainer.add(searchPanel);
    searchPanelContainer.setBackground(LAFConstants.BACKGROUND);
    add(searchPanelContainer);
  }

  private PatientPanel.SearchPanel initSearchPanel() {
    PatientPanel patientPanel = getPatientPanel();
    PatientPanel.SearchPanel searchpanel = null;

    AbstractAction patientClickAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        // The action event ID carries the patient ID. An ID of 0 or less, or a failed lookup,
        // closes the dialog and leaves selectedPatient unchanged.
        int patient_id = ae.getID();
        if (patient_id > 0) {
          Person person = new Person();
          person.setPersonID(patient_id);
          try {
            LinkedList<Person> persons = m_App.getResourceProxy().selectPerson(person);
            if (persons != null && !persons.isEmpty()) {
              final Person patient = persons.get(0);
              CPatient pat = new CPatient(patient, null);
              selectedPatient = pat;
            } else {
              RxLogWriter.LOG.debug("Unexpected: patient not found with id: " + patient_id);
            }
          } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
          }
        }
        RxLogWriter.LOG.debug("Patient clicked " + (selectedPatient != null ? selectedPatient.getFirstName() : null));
        closeAndReturn();
      }
    };

    searchpanel = patientPanel.createSearchPanel(patientPanel.m_PatientSelectionPanel, patientClickAction);
    searchpanel.setSize(SEARCHPANEL_SIZE, getDockHeight());
    searchpanel.setOpaque(false);
    // Even when hidden, the button's listeners are still replaced below.
    searchpanel.m_AddPatientButton.setVisible(m_showNewPatientBtn);

    // Change "add a new patient" action:
    // "add a new patient" should return an empty patient which will be used to
    // create a new patient.
    replaceAddButtonAction(searchpanel);

    return searchpanel;
  }

  /**
   * Removes all actions associated with PatientSelectionPanel "add new patient" and replaces them
   * with one that return a new patient object to dialog
   * 
   * @param searchpanel the search panel whose add patient button is changed
   */
  private void replaceAddButtonAction(PatientPanel.SearchPanel searchpanel) {
    // Every existing listener is removed, so the panel's own add-patient handling never runs
    // inside this dialog.
    ActionListener[] listeners = searchpanel.m_AddPatientButton.getActionListeners();

    for (ActionListener actionListener : listeners) {
      searchpanel.m_AddPatientButton.removeActionListener(actionListener);
    }

    searchpanel.m_AddPatientButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Person person = new Person();

        // An empty Person marks a request to create a new patient rather than a chosen one.
        selectedPatient = new CPatient(person, null);
        closeAndReturn();
      }
    });
  }

  private int getDockHeight() {
    // With a scale of 1.0 this gives 130 * 2 = 260 pixels.
    float ystepper = 130 * m_ButtonScale;

    int height = (int) (ystepper * 2);
    return height;
  }

  /**
   * @return Initialized and singleton (not null) PatientPanel instance
   */
  private PatientPanel getPatientPanel() {
    // Built lazily once and reused, so refreshPatienSearchPanel() works on the same panel as the
    // search dock.
    if (patientPanel == null) {
      IFiles m_FilesService = m_App.getServiceProvider(IFiles.class);

      patientPanel = new PatientPanel(m_App, m_App.getResourceProxy(), m_App.getImagingProxy(),
          m_FilesService);
    }
    return patientPanel;
  }

  public void refreshPatienSearchPanel() {
    getPatientPanel().refreshPatientList(searchPanel.m_PatientListScrollPane);

  }

  /**
   * Initializes and returns search dock panel.
   * 
   * @return the initialized container widget.
   */
  private JPanel initSearchPanelContainer() {
    int borderRadius = 16;
    int heightPadding = 10;
    JPanel container = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    // Default sizing gives 492 by 250 (260 - 10).
    container.setSize(SEARCHPANEL_SIZE + borderRadius * 2, getDockHeight() - heightPadding);
    container.setOpaque(false);
    return container;
  }

  /**
   * Shows or hides the search panel and the dialog.
   * 
   * @return the selected patient
   */
  public CPatient setSearchPanelVisibility(boolean isVisible) {
    if (searchPanelContainer != null) {
      searchPanelContainer.setVisible(isVisible);
      int dockSizeAdjustment = isVisible ? SEARCHPANEL_SIZE + 70 : -(SEARCHPANEL_SIZE + 70);
      if (isVisible) {
        // The search text is cleared and the list refreshed every time the dialog is shown.
        selectedPatient = null;
        updateSearch("");
        refreshPatienSearchPanel();

        searchPanel.m_SearchText.requestFocusInWindow();
      }
    }
    setVisible(isVisible);

    // Read after setVisible() returns. If no patient was picked this is null.
    return selectedPatient;
  }

  private void closeAndReturn() {
    dispose();
  }

  /**
   * Updates searchText in searchPanel widget
   * 
   * @param searchText the string to search
   */
  private void updateSearch(String searchText) {
    searchPanel.m_SearchText.setText(searchText);
  }

  @Override
  protected void onOK() {

  }

  @Override
  protected int getHelpCode() {
    return 0;
  }

}
