/*
 * Modal dialog that finds patients by person ID or by name, lists them in a table and returns the
 * one the user confirms. onFind() turns the typed text into a Person template and runs one of two
 * searches. If the resource proxy reports a Firebird database path, it loads every patient and
 * filters them locally with regular expressions; otherwise the server search runs with a row
 * limit. In either case, if nothing comes back, the search is retried with an extra trailing
 * wildcard on the last name. m_PatientList holds the rows shown in the table, and
 * getSelectedPatient() and getMultipleSelectedPatient() take table row indexes straight into it.
 * onOK() stores the chosen patient, hands the selection to the optional IPatientSelection
 * callback, and disposes the dialog.
 */
package vallanix.patient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.AbstractList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.res.ResBase;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/**
 * Main dialog for selecting patient.
 */

public class PatientSelectionDlg extends RxDialog {

  /**
   * Background tints for the search field: blue while searching by name, gray while searching by
   * ID; selectionTypeChanged() applies them.
   */
  private static final Color LIGHT_BLUE = new Color(
      242, 242, 255);
  private static final Color LIGHT_GRAY = new Color(245,245,245);

  private RxTextField m_NameOrIDField;
  private JComboBox<String> m_SelectionCombo;
  private DateComboBox m_DateOfBirthCombo;

  /**
   * Combo box indexes; they must match the order of labelStrings in create_GUI().
   */
  private static final int IDX_ID = 0;
  private static final int IDX_NAME = 1;

  /**
   * Rows currently shown in the table, set by onFind() or setTableData(); table row n is element n
   * of this list.
   */
  private AbstractList<CPatient> m_PatientList;
  /**
   * Users loaded once by getUsers() and used to attach providers to found patients.
   */
  private LinkedList<CUser> m_CUsers;
  private CUser m_CUser;
  /**
   * Null until onOK() accepts a row; in multi-selection it becomes the first selected patient, or
   * null if the selection list came back empty.
   */
  private CPatient m_SelectedPatient;

  private JPanel m_TablePanel;
  private RxTable m_PatientTable;

  private IResourceProxy m_ResourceProxy;

  /**
   * Optional receiver for the patients confirmed with OK; the strict-selection constructor leaves
   * it null.
   */
  private IPatientSelection m_PatientSelection;
  private boolean m_StrictSelection = false;

  /**
   * Constructor for selected patient. Patients will be passed to IPatientSelection.processPatientSelection()
   * 
   * @param dialogParent Parent of this dialog
   * @param resourceProxy Reference to ResourceProxy
   * @param patientSelection if non-null then patients list will be passed to processPatientSelection()
   */
  public PatientSelectionDlg(JDialog dialogParent, IResourceProxy resourceProxy, IPatientSelection patientSelection) {
    super(dialogParent, ResResource.L_SELECT_PATIENT, true, true, false);

    init(dialogParent, resourceProxy);

    m_PatientSelection = patientSelection;
  }

  /**
   * Constructor for selected patient. Patients will be passed to IPatientSelection.processPatientSelection()
   * 
   * @param frameParent Parent of this dialog
   * @param resourceProxy Reference to ResourceProxy
   * @param patientSelection if non-null then patients list will be passed to processPatientSelection()
   */
  public PatientSelectionDlg(Frame frameParent, IResourceProxy resourceProxy, IPatientSelection patientSelection) {
    super(frameParent, ResResource.L_SELECT_PATIENT, true, true, false);

    init(frameParent, resourceProxy);

    m_PatientSelection = patientSelection;
  }

  /**
   * Constructor for strict patient selection.
   * 
   * @param frameParent Parent of this dialog
   * @param resourceProxy Reference to ResourceProxy
   * @param strictSelection When true the search fields are hidden and Cancel becomes the new patient button
   */
  public PatientSelectionDlg(Frame frameParent, IResourceProxy resourceProxy, boolean strictSelection) {
    super(frameParent, ResResource.L_SELECT_PATIENT, true, true);
    // Must be set before init(), because create_GUI() reads it to hide the search row and relabel
    // the Cancel button.
    m_StrictSelection = strictSelection;

    if (m_StrictSelection) {
      setHelpText(ResBase.L_PATIENT_WITH_SAME_NAME_ALREADY_EXISTS + ". "
          + ResBase.L_UNITE_WITH_SELECTED_PATIENT_OR_ADD_AS_NEW_PATIENT);
    }

    init(frameParent, resourceProxy);
  }

  /**
   * pack() must run before getHeight() so the dialog keeps its packed height while taking the
   * parent's width; the final call makes single-row selection (0) the default.
   */
  private void init(Component frameParent, IResourceProxy resourceProxy) {
    m_ResourceProxy = resourceProxy;

    create_GUI();

    pack();

    m_NameOrIDField.requestFocusInWindow();

    int width = frameParent.getWidth();
    int height = getHeight();

    resizeDlg(frameParent, width, height);
    
    setSelectionMode(0);
  }
  
  /**
   * Set which selection mode is used.
   * 
   * @param mode ListSelectionModel.SINGLE_SELECTION or ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
   */
  public void setSelectionMode(int mode) {
    // Guards against calls made before create_GUI() has built the table.
    if (m_PatientTable != null) {
      m_PatientTable.getSelectionModel().setSelectionMode(mode);
    }
  }
  
  /**
   * @return the Patient which was selected
   */
  public CPatient getSelectedPatient() {
    return m_SelectedPatient;
  }

  @Override
  protected int getHelpCode() {
    return 103;
  }

  @Override
  protected void onOK() {
    // Returns null after telling the user to pick a row, which leaves the dialog open.
    final CPatient cpatient = getSelectedPatient(m_ButtonOK);
    if (cpatient == null) {
      return;
    }
    m_SelectedPatient = cpatient;

    if (m_PatientSelection != null) {
      // 0 is SINGLE_SELECTION. Only the multiple-selection branch runs
      // processPatientSelection() in a separate thread.
      if (0 == m_PatientTable.getSelectionModel().getSelectionMode()) {
        // With single selection the callback runs synchronously on the calling thread with a
        // one-element list.
        LinkedList<CPatient> selected = new LinkedList<CPatient>();
        selected.add(cpatient);
        m_PatientSelection.processPatientSelection(selected);
      } else {
        // process a list of patients
        final LinkedList<CPatient> selected = getMultipleSelectedPatient(m_ButtonOK);
        if (!selected.isEmpty()) {

          // Set the first selected patient as current selected
          m_SelectedPatient = selected.getFirst();
          
          // IPatientSelection is called for the selected patients in a separate thread
          Thread patientProcessThread = new Thread("PatientSelection_ProcessPatientSelectionThread " + RxTimeTools.getDateTimeString()) {
            public void run() {
              m_PatientSelection.processPatientSelection(selected);
              RxLogWriter.LOG.debug("patientProcessThread run() done");
            };
          };
          // dispose() below runs without waiting for this thread to finish.
          patientProcessThread.start();
        } else {
          m_SelectedPatient = null;
        }
      }
    }
    // Reached in every path that passed the null check, including an empty multi-selection.
    dispose();
  }

  private void create_GUI() {

    // Index 0 searches by person ID and index 1 by name, matching IDX_ID and IDX_NAME.
    String[] labelStrings = {
        ResResource.L_FIND_BY + " " + ResourceLabels.L_PersonID, ResResource.L_FIND_BY + " " + ResResource.L_NAME, };

    m_NameOrIDField = new RxTextField(32);
    m_NameOrIDField.setMaxLength(64);

    // Pressing Enter in the field starts the same search as the Find button.
    final Action actionFind = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        onFind();
      }
    };
    m_NameOrIDField.addActionListener(actionFind);

    RxTextField[] fields = { m_NameOrIDField };

    m_Fields = fields;

    m_SelectionCombo = new JComboBox<String>(labelStrings);
    m_SelectionCombo.setEditable(false);

    m_SelectionCombo.setMaximumSize(m_SelectionCombo.getPreferredSize());
    m_SelectionCombo.setAlignmentX(LEFT_ALIGNMENT);

    final Action action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        selectionTypeChanged();
      }
    };
    m_SelectionCombo.addActionListener(action);
    // ID search is the initial mode.
    m_SelectionCombo.setSelectedIndex(IDX_ID);

    // upper panel starts here
    JPanel inputPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

    inputPanel.add(m_SelectionCombo);
    inputPanel.add(PanelFactory.createFillerX());
    inputPanel.add(m_NameOrIDField);
    inputPanel.add(PanelFactory.createFillerX());

    m_DateOfBirthCombo = new DateComboBox(1900, Calendar.getInstance().get(Calendar.YEAR), true);
    m_DateOfBirthCombo.setMaximumSize(m_DateOfBirthCombo.getPreferredSize());

    JButton buttons[] = createButtons();

    // Each button is preceded by a horizontal filler.
    for (int n = 0; n < buttons.length; n++) {
      inputPanel.add(PanelFactory.createFillerX());

      inputPanel.add(buttons[n]);
      if (n == 3) {
        inputPanel.add(Box.createHorizontalGlue());
      }
    }

    inputPanel.setCursor(null);

    // upper panel is hidden in strict selection
    if (!m_StrictSelection) {
      this.getContentPane().add(inputPanel);
    }

    // table panel starts here

    m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

    m_TablePanel.setCursor(null);

    String[] columnHeaders = {
        ResourceLabels.L_PersonID, ResourceLabels.L_LastName, ResourceLabels.L_FirstName,
        ResourceLabels.L_DateOfBirth, ResResource.L_AGE,

        ResourceLabels.L_Gender, ResResource.L_PHONE_NUMBER, ResResource.L_PROVIDER, ResResource.L_TYPE, ResResource.L_ASSIGNMENTS, };

    // The model starts with no rows; onFind() or setTableData() fills it later.
    TableModelPatient tableModel = new TableModelPatient(columnHeaders, null);

    m_PatientTable = new RxTable(tableModel);

    m_PatientTable.setCursor(null);

    JScrollPane sp = new JScrollPane();
    // The viewport takes the table's background so the empty area below the rows matches it.
    sp.getViewport().setBackground(m_PatientTable.getBackground());
    sp.getViewport().add(m_PatientTable);
    sp.setCursor(null);

    m_TablePanel.add(sp);

    m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
    this.setBackground(LAFConstants.TAB_BLUE);

    // A double click anywhere in the table acts like OK and uses the currently selected row.
    MouseListener mouseListener = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          onOK();
        }
      };
    };

    m_PatientTable.addMouseListener(mouseListener);

    // table panel ends

    this.getContentPane().add(PanelFactory.createFillerY());
    this.getContentPane().add(m_TablePanel);

    // calculated the last column width, if any
    tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);

    addOkCancelPanel();

    // In strict mode the window close button does nothing, so the dialog can only be left through
    // OK or the relabeled Cancel button.
    if (m_StrictSelection) {
      m_ButtonCancel.setText(ResBase.L_NEW_PATIENT);

      super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

  }

  /**
   * Any index other than the two known modes leaves the field color unchanged.
   */
  private void selectionTypeChanged() {
    final int index = m_SelectionCombo.getSelectedIndex();
    if (index == IDX_ID) {
      m_NameOrIDField.setBackground(LIGHT_GRAY);
    } else if (index == IDX_NAME) {
      m_NameOrIDField.setBackground(LIGHT_BLUE);
    }
  }

  private JButton[] createButtons() {
    final Action actionFind = new AbstractAction(RxText.L_FIND) {
      public void actionPerformed(ActionEvent e) {
        onFind();
      }
    };

    final Action actionClear = new AbstractAction(RxText.L_CLEAR) {
      public void actionPerformed(ActionEvent e) {
        onClear();
      }
    };

    final JButton buttonFind = new JButton(actionFind);
    final JButton buttonClear = new JButton(actionClear);

    final JButton buttons[] = { buttonFind, buttonClear };

    return buttons;
  }

  /**
   * Uses the selected view row directly as an index into m_PatientList. If no row is selected or
   * no list is loaded, it shows a message parented to source and returns null.
   */
  private CPatient getSelectedPatient(java.awt.Component source) {
    int nIndex = m_PatientTable.getSelectedRow();
    if (nIndex >= 0 && m_PatientList != null) {
      CPatient cpatient = m_PatientList.get(nIndex);
      if (cpatient != null) {
        return cpatient;
      }
    }
    JOptionPane.showMessageDialog(source, ResResource.MSG_PLEASE_SELECT_PATIENT, null, JOptionPane.PLAIN_MESSAGE);
    return null;
  }

  /**
   * Returns a list of the patients selected. If no patients were selected then returns empty list.
   * 
   * @param source Component which will be the parent of message
   * @return List of selected patients.
   */
  private LinkedList<CPatient> getMultipleSelectedPatient(java.awt.Component source) {
    LinkedList<CPatient> patients = new LinkedList<CPatient>();
    // An empty selection yields an empty list. The message appears only while m_PatientList is
    // still null.
    if (m_PatientTable.getSelectedRowCount() >= 0 && m_PatientList != null) {
      // get the selected rows position ad get the object in that place in list
      int[] selectedIndexes = m_PatientTable.getSelectedRows();
      for (int i = 0; i < selectedIndexes.length; i++) {
        CPatient cpatient = m_PatientList.get(selectedIndexes[i]);
        patients.add(cpatient);
      }
      return patients;
    }
    JOptionPane.showMessageDialog(source, ResResource.MSG_PLEASE_SELECT_PATIENT, null, JOptionPane.PLAIN_MESSAGE);
    return patients;
  }

  protected void onClear() {
    if (m_PatientTable != null) {
      m_PatientTable.resetTable();
    }
    clearFields();
  }

  /**
   * Validates the input and clears the table, then queries the proxy, filters locally for
   * Firebird, attaches providers and shows the result. It reports bad input, errors or empty
   * results in message boxes, and the cursor shows the wait shape for the duration.
   */
  protected void onFind() {
    boolean found = false;

    final String title = ResResource.L_FIND_PATIENTS;

    boolean warnForSelectAll = RxSettings.getGN(RxSettings.KEY_GN_PATIENT_SELECT_ALL_WARNING, 0) == 1;

    String nameOrID = m_NameOrIDField.getText();

    // A blank field or a lone wildcard is rejected before any query.
    if (nameOrID == null || nameOrID.length() == 0 || nameOrID.equals("%") || nameOrID.equals("*")) {
      String msg = ResResource.L_PLEASE_SPECIFY_CRITERIA;
      JOptionPane.showMessageDialog(this, msg, title, JOptionPane.WARNING_MESSAGE);
      return;
    }

    int index = m_SelectionCombo.getSelectedIndex();

    Person person = new Person(); // blank main person

    setCursor(UITools.WAIT_CURSOR);

    m_PatientTable.setTableData(null);
    this.repaint(0);

    // User wildcards become SQL-style ones, e.g. "Smi*" becomes "Smi%".
    nameOrID = nameOrID.replaceAll("[*]", "%");

    if (index == IDX_ID) { // find by PersonID
      // A null result is reported as invalid input and ends the search.
      person = PatientSelectionPanel.getPersonWithID(person, nameOrID);

      if (person == null) {
        setCursor(null);

        String strTitle = RxText.E_ERROR;
        String strMsg = ResResource.E_FAILED_TO_FIND_PATIENTS + "\n\n" + RxText.E_INVALID_INPUT + ": " + nameOrID;

        JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.ERROR_MESSAGE);
        return;
      }
    } else {
      person = PatientSelectionPanel.getPersonWithName(person, nameOrID);

      if (nameOrID.length() == 0) {
        person.setLastName(null);
      }

    }

    try {
      // ID searches are case-sensitive; name searches are not.
      boolean caseSensitive = index == IDX_ID;
      String szDBPathName = null;
      boolean isFirebird = false;

      // Any exception here is ignored and leaves isFirebird false, so the server-side search is
      // used.
      try {
        szDBPathName = m_ResourceProxy.getFirebirdDBInfo();
        if (szDBPathName != null) {

          isFirebird = true;
        }
      } catch (Exception e) {
      }

      // The maximum row count defaults to 200 when the setting is absent.
      int max = RxSettings.getGN(RxSettings.KEY_GN_PATIENTS_SEARCH_MAX, 200);

      if (isFirebird) {
        // if this is a Firebird DB instance just get all Patients and continue with local search
        m_PatientList = m_ResourceProxy.getCPatients();
      } else if (person != null) {
        // otherwise search on the server
        m_PatientList = m_ResourceProxy.selectCPatient(person, caseSensitive, null, max);
      }

      // The retry appends "%%" to the last name, e.g. "Smith" becomes "Smith%%", and calls
      // selectCPatient without the row limit. It also runs in Firebird mode when the full patient
      // list is empty.
      if (m_PatientList == null || m_PatientList.isEmpty()) {
        String strLastName = person.getLastName();
        if (strLastName != null && strLastName.length() > 0) {
          strLastName += "%%"; // please note the double percent sign

          person.setLastName(strLastName);

          m_PatientList = m_ResourceProxy.selectCPatient(person, caseSensitive, null);
        }
      }

      if (m_PatientList != null && !m_PatientList.isEmpty() && m_PatientTable != null) {
        getUsers();

        ResTools.setProvidersToPatients(m_PatientList, m_CUsers);

        // Reaching the limit means the server result may be cut off, e.g. 200 rows returned with
        // max 200. Firebird mode is excluded because it loaded every patient.
        if (!isFirebird && max > 0 && m_PatientList.size() >= max) {
          String msg = String.format(ResResource.E_TOO_MANY_PATIENTS, max);

          JOptionPane.showMessageDialog(this, msg, title, JOptionPane.WARNING_MESSAGE);
        }

        // If is a Firebird instance, we applied a local search
        String strPatternLast = person.getLastName();
        String strPatternFirst = person.getFirstName();
        String strPatternID = person.getExternalID();

        // A patient is kept only if each non-null name pattern finds a match somewhere in the
        // corresponding name, ignoring case. At least one pattern is non-null here, so bFound is
        // reset for every patient.
        if (isFirebird && (strPatternLast != null || strPatternFirst != null) && index != IDX_ID) {
          String strRegExpLast = null;
          Pattern patternLast = null;
          String strRegExpFirst = null;
          Pattern patternFirst = null;

          if (strPatternLast != null) {
            strRegExpLast = StrTools.makeRegExp(strPatternLast);
            patternLast = Pattern.compile(strRegExpLast, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
          }

          if (strPatternFirst != null) {
            strRegExpFirst = StrTools.makeRegExp(strPatternFirst);

            patternFirst = Pattern.compile(strRegExpFirst, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
          }

          AbstractList<CPatient> newPatList = new LinkedList<CPatient>();
          boolean bFound = false;
          for (final CPatient cpatient : m_PatientList) {
            Person test = cpatient.getPerson();
            if (patternLast != null) {
              bFound = false;
              final Matcher matcherLast = patternLast.matcher(test.getLastName());
              if (matcherLast.find()) {
                bFound = true;
              } else {
                continue;
              }
            }
            if (patternFirst != null) {
              bFound = false;
              final Matcher matcherFirst = patternFirst.matcher(test.getFirstName());
              if (matcherFirst.find()) {
                bFound = true;
              } else {
                continue;
              }
            }
            if (bFound) {
              newPatList.add(cpatient);
            }
          }
          // Use the filtered patients list
          m_PatientList = newPatList;
        } else if (isFirebird && strPatternID != null && index == IDX_ID) {
          String strRegExpID = null;
          Pattern patternID = null;

          strRegExpID = StrTools.makeRegExp(strPatternID);
          patternID = Pattern.compile(strRegExpID, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

          AbstractList<CPatient> newPatList = new LinkedList<CPatient>();
          boolean bFound = false;
          for (final CPatient cpatient : m_PatientList) {
            Person test = cpatient.getPerson();
            if (patternID != null) {
              bFound = false;
              final Matcher matcherLast = patternID.matcher(test.getExternalID());
              if (matcherLast.find()) {
                bFound = true;
              } else {
                continue;
              }
            }

            if (bFound) {
              newPatList.add(cpatient);
            }
          }
          // Use the filtered patients list
          m_PatientList = newPatList;
        }

        // The table is filled from the same list object that getSelectedPatient() indexes, so rows
        // and list stay aligned.
        m_PatientTable.setTableData(m_PatientList);

        found = true;
      }
    } catch (Exception ex) {
      // The cursor is reset before the error box because this path returns without reaching the
      // reset below.
      setCursor(null);
      String strTitle = RxText.T_ERR_DB;
      RxLogWriter.LOG.error(ex);
      JOptionPane.showMessageDialog(this, ResResource.E_FAILED_TO_FIND_PATIENTS + "\n\n" + ex.getMessage(), strTitle,
          JOptionPane.ERROR_MESSAGE);
      return;
    }

    // found is false when no rows came back; a local filter that removes every row still counts as
    // found and leaves an empty table.
    if (!found) {
      JOptionPane.showMessageDialog(this, ResResource.MSG_NO_PATIENTS_FOUND, title, JOptionPane.WARNING_MESSAGE);
    }

    setCursor(null);

    this.getContentPane().repaint();
  }

  /**
   * If loading fails, m_CUsers stays null, so the next search tries again.
   */
  private void getUsers() {
    if (m_CUsers == null) {
      try {
        m_CUsers = m_ResourceProxy.selectAllCUsers();
      } catch (Exception ex) {
        RxLogWriter.LOG.error(ex);

        JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  // Sets the given persons as patients of the table.
  public void setTableData(LinkedList<Person> personList) {
    // A null list is ignored and the table keeps its rows. Otherwise each Person is wrapped in a
    // new CPatient, and that list replaces both m_PatientList and the table data.
    if (personList != null) {
      LinkedList<CPatient> patientList = new LinkedList<CPatient>();
      for (Person p : personList) {
        patientList.add(new CPatient(p, null));
      }
      m_PatientList = patientList;
      m_PatientTable.setTableData(patientList);
      setCursor(null);
      this.getContentPane().repaint();
    }
  }
  
}
