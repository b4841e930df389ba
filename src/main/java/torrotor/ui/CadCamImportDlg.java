package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.CadCamImporter;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;

import vallanix.patient.IPatientSelection;
import vallanix.patient.PatientSelectionDlg;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.zip4jWrapper;
import ralradex.types.RxSettings;

import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImagingServices;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

// The dialog for importing CAD/CAM case data into a patient,
// from a selected case folder or zip file.

public class CadCamImportDlg extends RxDialog implements IPatientSelection
{
	protected java.awt.Frame m_Owner;

	protected CPatient m_CurrentCPatient = null;					// The patient that is currently open in the main UI
	protected CPatient m_NewCPatient = null;						// The patient created by pressing the 'create new patient' button in the inner panel of this dialog
	protected CPatient m_SelectedCPatient = null; 					// The patient selected by pressing the 'Select' button in the inner panel of this dialog.
																	// This is an alternative to selecting the current patient and trying to create a new patient.
	protected CPatient m_ImportedCPatient  = null;					// The patient to which the case data is imported. Corresponds to one of the patients mentioned above.
																	// Stays null until an import succeeds.
	protected IRxApplication m_App = null;

	protected IResourceProxy m_ResourceProxy = null;

	private ICadCamServices m_CadCamService = null;				// The CAD/CAM client services, or null.

	private RxTextField m_CadCamDirFile = null;
	private CImage m_caseCimage = null;
	private File m_CadcamCaseIdDir = null;
	private File m_importCadcamCaseIdDir = null;

	private JRadioButton m_importToCurrPatRb = null;
	private JRadioButton m_importToNewPatRb = null;
	private JRadioButton m_importToSelectedRb = null;

	private RxTextField m_currentPatientName = null;
	private RxTextField m_patFirstName = null;
	private RxTextField m_patLastName = null;
	private RxTextField m_patientId = null;
	private RxTextField m_selectedPatientName = null;
	private JButton m_createPatientBtn = null;
	private JButton m_browsePatientsButton = null;

	static final int NONE_SELECTED = 0;
	static final int IMPORT_TO_CURRENT = 1;
	static final int IMPORT_TO_NEW = 2;
	static final int IMPORT_TO_SELECTED = 3;

	private int m_SelectedPatMethod  = NONE_SELECTED;				// The selected one of the methods of selecting the patient for the import.

	private JPanel m_createNewPatOuter = null;

	private File m_PatientNamePath = null;
	private File m_BaseCasePath  = null;

	private boolean m_pathSelectionValid = false;

	private Border m_originalPathBorder;
	private JButton m_browseButton;

	private static final String UNZIP_FOLDER = "unzip";

	/**
	 * This is true only when the case came from a zip. It decides whether m_zipFileDirToDelete is
	 * removed after import.
	 */
	boolean m_unzippedCaseDir = false;

	File m_zipFileDirToDelete;		// Temp folder for extracting zip files from imported case folders.

	/**
	 * This constructor only sets the displayed path. importCadcamCase reads
	 * m_importCadcamCaseIdDir, which must be set through setCadCamDir or setCadCamDirFile before
	 * import. scanDir must not be null. The path is marked valid without the content check done
	 * when browsing, and browsing is disabled so the path cannot change.
	 */
	public CadCamImportDlg( Frame owner, CPatient currentPatient, IRxApplication app, IResourceProxy resProxy,java.io.File scanDir,
									  CPatient selectedPatient, String firstName, String lastName,String patientId)
	{
		this(owner,currentPatient,app,resProxy);

		// Set the cad case files to show the file dir or opened zip package as given in the scanDir parameter
		m_CadcamCaseIdDir = scanDir;
		m_CadCamDirFile.setText(m_CadcamCaseIdDir.getAbsolutePath());

		// Set import panel to target a patient object given in parameter
		if (selectedPatient != null)
		{ // The patient object was given as parameter. Use that.
			m_SelectedCPatient = selectedPatient;
			String patientName = m_SelectedCPatient.getFirstName() + " " + m_SelectedCPatient.getLastName();
			this.m_selectedPatientName.setText(patientName);
			onChangeRadiobutton(IMPORT_TO_SELECTED);
		}
		else
		{ // No patient object given in parameter. Use given data to pre select creating a new patient object.
			m_patFirstName.setText(firstName);
			m_patLastName.setText(lastName);
			m_patientId.setText(patientId);
			onChangeRadiobutton(IMPORT_TO_NEW);
		}

		m_browseButton.setEnabled(false);
		m_pathSelectionValid = true;
		this.tryEnableImportButton();

	}

	/**
	 * The GUI must be built before tryPreSelectCurrentPat, which sets the radio buttons and text
	 * fields that greateGUI creates.
	 */
	public CadCamImportDlg( Frame owner, CPatient currentPatient, IRxApplication app, IResourceProxy resProxy )
	{
		super(owner, ResImg3D.L_IMPORT_CADCAM_CASE, true, true, false);

		m_Owner = owner;
		m_CurrentCPatient = currentPatient;
		m_App = app;
		m_ResourceProxy = resProxy;
		// This may be null; it is checked before use in importCadcamCase.
		m_CadCamService = m_App.getServiceProvider(ICadCamServices.class);

		m_CadcamCaseIdDir = new java.io.File("C:\\");
		m_unzippedCaseDir = false;

		greateGUI();

		tryPreSelectCurrentPat();	// Depending on which patient will be used, if any, pre select that using the radio buttons and text field group.

		this.tryEnableImportButton();	// See if import button OK must be enabled or not.

		this.setLocationRelativeTo(owner);
	}

	private void greateGUI()
	{
		JPanel paddPanel = new JPanel( new BorderLayout() );
		JPanel content = PanelFactory.createEmptyPanel(1);

		// Content and button for file selection

		JPanel filePanel = PanelFactory.createEmptyPanel(0);

		filePanel.setBorder(new TitledBorder(ResImg3D.L_SELECT_FOLDER_OR_ZIP));

		m_CadCamDirFile = new RxTextField(37);
		m_originalPathBorder = m_CadCamDirFile.getBorder();
		m_CadCamDirFile.setEditable(false);
		m_CadCamDirFile.setMaxLength( 256 );

		m_browseButton = new JButton( ResImg.L_BROWSE );
		m_browseButton.addActionListener( new AbstractAction() {
			public void actionPerformed( ActionEvent ae) {
				onSelectCadCamDir();
			}
		} );

		filePanel.add( m_CadCamDirFile );
		filePanel.add( Box.createHorizontalGlue() );
		filePanel.add( m_browseButton );
		content.add( filePanel );

		// Add complete interface panel for patient selection.
		// This panel contains separate sub panels for pre-selecting the current active patient, creating a new one, or selecting an existing one.
		JPanel patSelector = createPatientPanel();
		content.add(patSelector);

		paddPanel.add( content, "Center" );
		this.add( paddPanel );

		addOkCancelPanel();

		m_ButtonOK.setText( ResImg.L_IMPORT );
		m_ButtonOK.setEnabled(false);
		m_ButtonOK.addActionListener( new AbstractAction() {
			public void actionPerformed( ActionEvent ae ) {
				onButtonOkPress();
			}
		} );
		m_ButtonCancel.addActionListener( new AbstractAction() {
			public void actionPerformed( ActionEvent ae ) {
				onButtonCancelPress();
			}
		} );
		this.pack();

	}

	private JPanel createPatientPanel()
	{
		JPanel patientPanel =PanelFactory.createEmptyPanel(1);
		patientPanel.setBorder(new TitledBorder(ResImg3D.L_SELECT_OR_CREATE_PATIENT));

		// Interface for preselecting import to current patient
		JPanel toCurrentPatOuter =PanelFactory.createEmptyPanel(1);
		JPanel toCurrentPatInner = PanelFactory.createEmptyPanel(0);
		m_importToCurrPatRb = new JRadioButton( ResImg3D.L_IMPORT_TO_CURRENT_PATIENT );
		m_importToCurrPatRb.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent actionEvent ) {
				onChangeRadiobutton(IMPORT_TO_CURRENT);
			}} );
		m_importToCurrPatRb.setSelected(false);

		m_currentPatientName = new RxTextField(37);
		m_currentPatientName.setEditable(false);
		m_currentPatientName.setMaxLength( 256 );

		toCurrentPatOuter.add( m_importToCurrPatRb);
		toCurrentPatInner.add(m_currentPatientName);
		toCurrentPatOuter.add(toCurrentPatInner);
		patientPanel.add(toCurrentPatOuter);


		// Interface for preselecting import to create a new patient
		m_createNewPatOuter =PanelFactory.createEmptyPanel(1);
		JPanel createNewPatInner = PanelFactory.createEmptyPanel(0);
		m_importToNewPatRb = new JRadioButton( ResImg3D.L_CREATE_NEW_PATIENT );
		m_importToNewPatRb.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent actionEvent ) {
				onChangeRadiobutton(IMPORT_TO_NEW);
			}} );
		m_importToNewPatRb.setSelected(false);

		// Define fields for new patients and add them to the panel

		int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);

		JPanel fNamePanel = PanelFactory.createEmptyPanel(1);
		JLabel fNameLabel = new JLabel(ResImg3D.L_FIRST_NAME);
		m_patFirstName = new RxTextField(10);
		m_patFirstName.setEditable(true);
		m_patFirstName.setMaxLength( 256 );
		fNamePanel.add(fNameLabel);
		fNamePanel.add(m_patFirstName);

		JPanel lNamePanel = PanelFactory.createEmptyPanel(1);
		JLabel lNameLabel = new JLabel(ResImg3D.L_LAST_NAME);
		m_patLastName = new RxTextField(10);
		m_patLastName.setEditable(true);
		m_patLastName.setMaxLength( 256 );
		lNamePanel.add(lNameLabel);
		lNamePanel.add(m_patLastName);
		// The PID field is used for either the Patient ID or the External ID, depending on the settings
		JPanel pidPanel = PanelFactory.createEmptyPanel(1);
		JLabel pidLabel = new JLabel( ResourceLabels.L_PatientID + " / " + ResourceLabels.L_ExternalID);
		// When setting 52 is 1, the field is a Patient ID; any other value makes it an External
		// ID. createNewPatient stores the value the same way.
		if(pidUsage == 1)
		{
			pidLabel.setText(ResourceLabels.L_PatientID);
		}
		else
		{
			pidLabel.setText(ResourceLabels.L_ExternalID);
		}
		m_patientId = new RxTextField(10);
		m_patientId.setEditable(true);
		m_patientId.setMaxLength( 256 );
		pidPanel.add(pidLabel);
		pidPanel.add(m_patientId);


		m_createPatientBtn = new JButton(ResImg.L_ADD_PATIENT);
		m_createPatientBtn.addActionListener( new AbstractAction() {
			public void actionPerformed( ActionEvent ae ) {
				onCreateNewPatient();
			}
		} );

		m_createNewPatOuter.add( m_importToNewPatRb);

		createNewPatInner.add(Box.createHorizontalGlue());
		createNewPatInner.add(fNamePanel);
		createNewPatInner.add(Box.createHorizontalGlue());
		createNewPatInner.add(lNamePanel);
		createNewPatInner.add(Box.createHorizontalGlue());
		createNewPatInner.add(pidPanel);
		createNewPatInner.add(Box.createHorizontalGlue());
		createNewPatInner.add(m_createPatientBtn);
		m_createNewPatOuter.add(createNewPatInner);
		patientPanel.add(m_createNewPatOuter);


		// Interface for pre selecting import to existing patient
		JPanel toSelectedPatOuter =PanelFactory.createEmptyPanel(1);
		JPanel toSelectedPatInner = PanelFactory.createEmptyPanel(0);
		m_importToSelectedRb = new JRadioButton( ResImg3D.L_SELECT_EXISTING_PATIENT );
		m_importToSelectedRb.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent actionEvent ) {
				onChangeRadiobutton(IMPORT_TO_SELECTED);
			}} );
		m_importToSelectedRb.setSelected(false);

		m_selectedPatientName = new RxTextField(37);
		m_selectedPatientName.setEditable(false);
		m_selectedPatientName.setMaxLength( 256 );
		m_browsePatientsButton = new JButton(RxText.L_SELECT);
		m_browsePatientsButton.addActionListener( new AbstractAction() {
			public void actionPerformed( ActionEvent ae ) {
				onSelectPatient();
			}
		} );

		toSelectedPatOuter.add( m_importToSelectedRb );
		toSelectedPatInner.add(m_selectedPatientName );
		toSelectedPatInner.add( Box.createHorizontalGlue() );
		toSelectedPatInner.add( m_browsePatientsButton );
		toSelectedPatOuter.add( toSelectedPatInner);
		patientPanel.add(toSelectedPatOuter);

		return patientPanel;
	}

	/**
	 * Handles the changing of one of the radio buttons that select how the case data is to be imported.
	 * This may be importing to current patient (which may be missing), importing the case files to a
	 * new patient, or to some selected patient, which may be different than the main view current patient.
	 * The selected importing method does not create any patient objects, but is used to pre select
	 * import to either current patient, new patient, or some alternative patient other than the current one.
	 * <p><p>
	 * Also, the selected radio buttons are realized by enabling the corresponding text fields and buttons
	 * for user entering or selecting the target patient's details.
	 * <p>
	 * The methods are: none, current, new, or existing patient.
	 * @param selectedImport
	 */
	private void onChangeRadiobutton(int selectedImport)
	{
		this.m_SelectedPatMethod = selectedImport;

		switch(selectedImport)
		{

			case NONE_SELECTED:
				m_importToCurrPatRb.setSelected(false);
				this.setCurrentPatientPanelEnabled(false);
				m_importToNewPatRb.setSelected(false);
				this.setNewPatientPanelEnabled(false);
				m_importToSelectedRb.setSelected(false);
				this.setSelectedPatientPanelEnabled(false);
				break;

			case IMPORT_TO_CURRENT:
				m_importToCurrPatRb.setSelected(true);
				this.setCurrentPatientPanelEnabled(true);
				m_importToNewPatRb.setSelected(false);
				this.setNewPatientPanelEnabled(false);
				m_importToSelectedRb.setSelected(false);
				this.setSelectedPatientPanelEnabled(false);
				break;

			case IMPORT_TO_NEW:
				m_importToCurrPatRb.setSelected(false);
				this.setCurrentPatientPanelEnabled(false);
				m_importToNewPatRb.setSelected(true);
				this.setNewPatientPanelEnabled(true);
				m_importToSelectedRb.setSelected(false);
				this.setSelectedPatientPanelEnabled(false);
				break;

			case IMPORT_TO_SELECTED:
				m_importToCurrPatRb.setSelected(false);
				this.setCurrentPatientPanelEnabled(false);
				m_importToNewPatRb.setSelected(false);
				this.setNewPatientPanelEnabled(false);
				m_importToSelectedRb.setSelected(true);
				this.setSelectedPatientPanelEnabled(true);
				break;
			default:
		}

		tryEnableImportButton();
	}

	private void setCurrentPatientPanelEnabled(boolean enabled)
	{
		m_currentPatientName.setEnabled(enabled);
	}

	private void setNewPatientPanelEnabled(boolean enabled)
	{
		m_patFirstName.setEnabled(enabled);		// First name
		m_patLastName.setEnabled(enabled);		// Last name
		m_patientId.setEnabled(enabled);		// Patient ID
		m_createPatientBtn.setEnabled(enabled);

	}

	private void setSelectedPatientPanelEnabled(boolean enabled)
	{
		m_selectedPatientName.setEnabled(enabled);		// Selected patient, if any was selected
		m_browsePatientsButton.setEnabled(enabled);		// The patient selection button
	}

	private void onButtonOkPress()
	{
		importCadcamCase();
	}

	private void onButtonCancelPress()
	{
		dispose();
	}

	private void onSelectCadCamDir()
	{
		RxFileFilter ff = new RxFileFilter( new String[] {"zip"} );
		java.io.File importDir = m_CadcamCaseIdDir;

		// The owner's always-on-top flag is cleared while the chooser is open, so the chooser is
		// not kept behind the owner. The flag is restored afterwards.
		boolean bOwnerAlwaysOnTop = m_Owner.isAlwaysOnTop();

		m_Owner.setAlwaysOnTop(false);
		java.io.File[] files = UITools.openFileChooser(m_Owner, ff, importDir, ResImg3D.L_SELECT_CADCAM_FOLDER,
				RxText.L_SELECT, false, true, false, false, true, false, JFileChooser.FILES_AND_DIRECTORIES, null, true);
		m_Owner.setAlwaysOnTop(bOwnerAlwaysOnTop);

		if(files != null && files.length > 0)
		{ // A cadcam folder or zip file was selected
			m_CadcamCaseIdDir = files[0];

			// The ".zip" test is case-sensitive. Any other name, including "CASE.ZIP", is treated
			// as a folder.
			if (m_CadcamCaseIdDir.getName().endsWith(".zip")) {
				m_importCadcamCaseIdDir = unzipCaseContent(m_CadcamCaseIdDir);
				m_unzippedCaseDir = true;	// Will delete the unzipped file folder after import
			} else {
				m_importCadcamCaseIdDir = m_CadcamCaseIdDir;
				LinkedList<String> unzippedFiles = FileTools.findFileNamesFromFolder(m_importCadcamCaseIdDir, null, true);
				if (unzippedFiles != null && unzippedFiles.size() > 0) extractPatientDetails(unzippedFiles,m_CadcamCaseIdDir.lastModified());
				m_unzippedCaseDir = false;	// Will not delete the unzipped files (since there are none).
			}

			// If unzipping returned null, the path text does not change here and the path is
			// marked invalid.
			if(m_importCadcamCaseIdDir != null && m_importCadcamCaseIdDir.isDirectory())
			{
				RxLogWriter.LOG.debug("Importing PlanCAD data from dir: " + m_importCadcamCaseIdDir.getAbsolutePath());
				m_importCadcamCaseIdDir.getName();

				// Check if selected path looks like cad cam data
				File restorations = m_importCadcamCaseIdDir.getParentFile();

				// Two ancestor folders are derived from the case folder. For a/b/c/d,
				// m_PatientNamePath becomes a/b and m_BaseCasePath becomes a. When a parent is
				// missing, the field keeps its value from an earlier selection.
				if(restorations != null) m_PatientNamePath = restorations.getParentFile();
				if(m_PatientNamePath != null) m_BaseCasePath  = m_PatientNamePath.getParentFile();

				// Define expected file names and extensions, of which at least one must be present to indicate
				// that the selected folder does actually look like something worth importing
				String INVENTORY_FILE = "inventory.txt";
				String PERSISTENCE_FILE = "persistence.db";
				String D4D_EXTENSION = "d4d";

				// Get files from folder and check that at least one is expected
				LinkedList<File> dirFiles  = FileTools.findFilesFromFolder(m_importCadcamCaseIdDir, null, false);
				boolean containExpectedFiles = false;
				// The two name matches ignore case. The extension test is case-sensitive and only
				// checks the end of the name.
				for (File file : dirFiles) { 	// Identification of expected files
					String fileName = file.getName();
					if (fileName.equalsIgnoreCase(INVENTORY_FILE)) containExpectedFiles = true;
					if (fileName.equalsIgnoreCase(PERSISTENCE_FILE)) containExpectedFiles = true;
					if (fileName.endsWith(D4D_EXTENSION)) containExpectedFiles = true;
				}


				if (containExpectedFiles)
				{
					// Then visually show the selected path
					m_CadCamDirFile.setText(m_CadcamCaseIdDir.getAbsolutePath());
					m_pathSelectionValid = true;
					m_CadCamDirFile.setBorder(this.m_originalPathBorder);
				}
				else
				{ // No path visualization, show message and mark the path as invalid
					m_pathSelectionValid = false;
					Border warnBorder = BorderFactory.createBevelBorder(
							BevelBorder.RAISED, Color.GRAY, Color.GRAY);
					m_CadCamDirFile.setBorder(warnBorder);
					JOptionPane.showMessageDialog(m_Owner, ResImg3D.MSG_FOLDER_NOT_EXPECTED, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
				}
			}
			else
			{
				m_pathSelectionValid = false;
			}

		}
		this.tryEnableImportButton();
	}

	public void setCadCamDir(File dir) {
		this.m_importCadcamCaseIdDir = dir;
	}

	/**
	 * The argument is always treated as a zip, and the path is marked valid without the content
	 * check done in onSelectCadCamDir. Browsing is disabled afterwards so the path stays fixed.
	 */
	public void setCadCamDirFile(String dirFile) {
		this.m_CadCamDirFile.setText(dirFile);
		File temp = new File(dirFile);
		String path = temp.getPath();
		m_CadcamCaseIdDir = new File(path);
		m_importCadcamCaseIdDir = unzipCaseContent(m_CadcamCaseIdDir);
		m_unzippedCaseDir = true;
		m_pathSelectionValid = true;
		m_CadCamDirFile.setBorder(this.m_originalPathBorder);
		m_browseButton.setEnabled(false);
	}

	private File unzipCaseContent(File cadcamCaseZip) {
		File unzippedCaseDir = null;
		try
		{
			setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

			// Then unzip to temp folder

			String folderName = getFilenameWithoutSuffix(cadcamCaseZip.getName());

			// The base directory is joined without a separator, so it must already end in one. For
			// case42.zip the target is <base>unzip/case42/, using the platform separator.
			String unzipTarget = CadCamImporter.getWinBaseDirCADCAM() + UNZIP_FOLDER + FileTools.getFileSeparator() + folderName +  FileTools.getFileSeparator();

			LinkedList<String> unzippedFiles = new LinkedList<String>();

			boolean extractOk = false;
			try {
				zip4jWrapper zipW = new zip4jWrapper(cadcamCaseZip.getAbsolutePath(), false);
				if (FileTools.ensureDirExists(unzipTarget, true)) {
					extractOk = zipW.extractAllFiles(unzipTarget);
					// The temp folder is recorded as soon as it exists, even if extraction then
					// fails, so the cleanup after import still finds it.
					m_zipFileDirToDelete = new File(unzipTarget);
					unzippedFiles = FileTools.findFileNamesFromFolder(m_zipFileDirToDelete, null, true);
				}
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
				extractOk = false;
			}

			if (extractOk == true && unzippedFiles != null && unzippedFiles.size() > 0) {
				File unzippedDir = new File(unzipTarget);
				File[] caseDirFiles = unzippedDir.listFiles();
				if (caseDirFiles != null && caseDirFiles.length > 0) {
					// The first top-level entry of the extraction folder is taken as the case
					// folder. listFiles guarantees no order, so the zip is expected to hold one
					// top-level folder.
					unzippedCaseDir = caseDirFiles[0];
					extractPatientDetails(unzippedFiles,cadcamCaseZip.lastModified());
				}
			} else if (!extractOk) {
				String fileName = cadcamCaseZip != null ? cadcamCaseZip.getName() : "";
				JOptionPane.showMessageDialog(m_Owner, "An error prevented opening the contents of file " + fileName + ". Please retry with another file.", ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
			}

		}
		catch(Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		finally
		{
			setCursor( Cursor.getDefaultCursor() );
		}

		return unzippedCaseDir;
	}

	/**
	 * Every caseinfo.txt in the list is read, so when there are several, the last one's names win.
	 * Empty or absent names keep what the fields already hold. The ID field is always overwritten
	 * with the date and time of lastModified joined by an underscore. The target radio button is
	 * then switched to the current patient when there is one, otherwise to a new patient.
	 */
	private void extractPatientDetails(LinkedList<String> unzippedFiles, Long lastModified) {
		for (String filePath : unzippedFiles) {
			if (filePath.toLowerCase().endsWith("caseinfo.txt")) {
				LinkedList<String> lines = CadCamImporter.readLinesFromFile(new File(filePath));
				String firstName = CadCamImporter.readValueFromLines(lines, "first_name|");
				if (firstName != null && !firstName.isEmpty()) m_patFirstName.setText(firstName);
				String lastName = CadCamImporter.readValueFromLines(lines, "last_name|");
				if (lastName != null && !lastName.isEmpty()) m_patLastName.setText(lastName);

				Calendar lastModifiedDate = Calendar.getInstance();
				lastModifiedDate.setTimeInMillis(lastModified);
				String lastModifiedString = RxTimeTools.getDateString(lastModifiedDate) + "_" +
						RxTimeTools.getTimeString(lastModifiedDate);

				m_patientId.setText(lastModifiedString);

				if (m_CurrentCPatient != null) {
					onChangeRadiobutton(IMPORT_TO_CURRENT);
				} else {
					onChangeRadiobutton(IMPORT_TO_NEW);
				}
			}
		}
	}

	/**
	 * Only the text after the last dot is removed, and only when that dot is not the first
	 * character. "a.b.zip" gives "a.b", while ".zip" and "case42" stay as they are.
	 */
	private static String getFilenameWithoutSuffix( String filenameWithSuffix ) {
		String nameWithoutSuffix = filenameWithSuffix;

		int dotIndex = filenameWithSuffix.lastIndexOf(".");
		if(dotIndex > 0)
		{
			nameWithoutSuffix = filenameWithSuffix.substring(0, dotIndex);
		}

		return nameWithoutSuffix;
	}


	private void onSelectPatient()
	{
		PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg( this, m_ResourceProxy, this );

		int mode = 0;
		patientSelectionDlg.setSelectionMode(mode);
		patientSelectionDlg.setVisible(true);

		// Cancelling shows a message. OK with no patient leaves the earlier selection in place.
		if( patientSelectionDlg.getReturnValue() == JOptionPane.OK_OPTION )
		{
			CPatient cpatient = patientSelectionDlg.getSelectedPatient();

			if (cpatient != null)
			{ // Selected existing patient
				m_SelectedCPatient = cpatient;
				String patientName = m_SelectedCPatient.getFirstName() + " " + m_SelectedCPatient.getLastName();
				this.m_selectedPatientName.setText(patientName);
			}
		}
		else
		{
			RxLogWriter.LOG.debug("No patient selected for cad/cam import");
			JOptionPane.showMessageDialog(m_Owner, ResImg3D.L_NO_PATIENT_SELECTED, ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
		}

		// Update state of related controls.
		this.tryEnableImportButton();
	}

	private void tryEnableImportButton()
	{ // Sets state (enabled, disabled) of import button depending on if path, and patient, has been selected.
		// The import button is enabled only when the path is valid and the selected radio button's
		// patient has been set. For example, with "new patient" selected but no patient added yet,
		// m_NewCPatient is null and the button stays disabled even though the name fields are
		// filled.
		if ((m_pathSelectionValid == false) || ((m_CurrentCPatient == null || !m_importToCurrPatRb.isSelected()) && (m_NewCPatient == null || !m_importToNewPatRb.isSelected()) && (m_SelectedCPatient == null || !m_importToSelectedRb.isSelected())))
			m_ButtonOK.setEnabled(false);
		else
			m_ButtonOK.setEnabled(true);


		repaint();
	}

	/**
	 * Call this after some button that means the user has finished entering a patient to save,
	 * or pressed some button to create a new patient. At the end of the method the new patient is created.
	 * If there were problems with user not having entered some mandatory fields, a message box is invoked.
	 */
	private void onCreateNewPatient()
	{
		// Check that mandatory fields for creating new patient object are given
		boolean newPatientOk = newPatientOk();

		// Do actual creation and insertion of patient to DB.
		if( newPatientOk == true )
		{
			String firstName = m_patFirstName.getText();
			String lastName = m_patLastName.getText();
			String pid = m_patientId.getText();

			CPatient newCPatient = createNewPatient(this.m_Owner, m_ResourceProxy, firstName, lastName, pid);

			if(newCPatient != null)
			{ // Success in creating the patient. Inform message.
				JOptionPane.showMessageDialog(m_Owner, ResImg3D.L_NEW_PATIENT_INSERTED, ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
				m_NewCPatient = newCPatient;
			}
			tryEnableImportButton();
		}
	}


	private boolean newPatientOk()
	{
		// Check that all mandatory fields for the new patient are given.
		boolean validOk = true;
		String missingField = null;

		// Fields are checked in the order ID, first name, last name, and only the first missing
		// one is reported. Only the empty string counts as missing, so blank spaces pass.
		if(m_patientId.getText().equals(""))
		{
			int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
			if(pidUsage == 1)
			{
				missingField = ResourceLabels.L_PatientID;
			}
			else
			{
				missingField = ResourceLabels.L_ExternalID;
			}
		}
		else if(m_patFirstName.getText().equals(""))
		{
			missingField = ResourceLabels.L_FirstName;
		}
		else if(m_patLastName.getText().equals(""))
		{
			missingField = ResourceLabels.L_LastName;
		}

		if(missingField != null)
		{
			JOptionPane.showMessageDialog(this, missingField, RxText.E_REQ_FIELD_MISSING, JOptionPane.INFORMATION_MESSAGE);
			validOk = false;
		}

		return validOk;
	}

	/**
	 * Create new patient with the given details.<br>
	 * The patient is not created if a person matching the given ID and name already exists.
	 * <p><br>
	 * The created CPatient is returned if created successfully, otherwise null.
	 */
	@SuppressWarnings("unused")
	public static CPatient createNewPatient(Frame owner, IResourceProxy resourceProxy, String firstName, String lastName, String pid)
	{
		CPatient newCPatient = null;

		Person newPerson = new Person();
		boolean extOk = false;

		int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
		Person patient = new Person();
		patient.setFirstName(firstName);
		patient.setLastName(lastName);
		// Setting 52 also chooses the field label in createPatientPanel and the missing-field name
		// in newPatientOk. Keep the three in step.
		if(pidUsage == 1)
			patient.setOtherID(pid);
		else
			patient.setExternalID(pid);

		boolean allowPatientInsert = tryIsInsertPatientAllowed(resourceProxy, patient);

		if( allowPatientInsert == true)
		{ // allowed to create the patient.
			newCPatient = new CPatient(patient, null);
			try
			{
				newCPatient = resourceProxy.insertCPatient(newCPatient);
			}
			catch ( RemoteException e ) {
				RxLogWriter.LOG.catching(e);
				newCPatient = null;
			} catch( Exception e ) {
				RxLogWriter.LOG.catching(e);
				newCPatient = null;
			}
		}
		else
		{
			// A patient with the same Patient ID, Last Name and First name already exists. Show error.
			String patientName = lastName + " " + firstName;
			JOptionPane.showMessageDialog(owner, ResImg3D.MSG_COULD_NOT_CREATE_PATIENT + " '" + patientName + "'. " +
					ResImg3D.MSG_PATIENT_SAME_NAME_AND_ID +
					" (" + pid + ")", ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
		}

		return newCPatient;
	}

	private static boolean tryIsInsertPatientAllowed(IResourceProxy resourceProxy, Person person)
	{

		boolean ableToInsertPatient = false;
		LinkedList<Person> list = null;
		try
		{
			list = resourceProxy.selectPerson(person);

			// A null or empty result allows the insert. A failed lookup leaves the value false, so
			// the insert is refused.
			if (list == null || list.size() < 1) {
				// No person with the same ID and name exists, so creating a new patient is OK.
				ableToInsertPatient = true;
			}
		}
		catch ( RemoteException e )
		{
			RxLogWriter.LOG.catching(e);
		}
		catch( Exception e )
		{
			RxLogWriter.LOG.catching(e);
		}
		return ableToInsertPatient;
	}

	@SuppressWarnings("unused")
	public void importCadcamCase()
	{
		// The case folder's name is the scan ID that checkForExistingScanIds compares against.
		String fpathpar = this.m_importCadcamCaseIdDir.getAbsolutePath();
		String scanId = m_importCadcamCaseIdDir.getName();
		int runningMode = 3;

		boolean importToCurrent = m_importToCurrPatRb.isSelected();
		boolean importToNew = m_importToNewPatRb.isSelected();
		boolean importToSelected =  m_importToSelectedRb.isSelected();

		CPatient cpatient = null;

		// onChangeRadiobutton keeps at most one radio button selected, so this chain picks that
		// single target. Its patient may still be null, which ends in the failure message below.
		if (importToCurrent) cpatient = m_CurrentCPatient;
		else
		if (importToNew) cpatient = m_NewCPatient;
		else
		if (importToSelected) cpatient = m_SelectedCPatient;

		if(cpatient != null && fpathpar != null && scanId != null)
		{ // Check if cadcam case with same ID is existing for that patient, and then refuse to import
			boolean scanIdFound = checkForExistingScanIds(cpatient, scanId);

			if(scanIdFound == false)
			{ // There were no cases with the same Id
				try
				{
					setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

					LinkedList<CImage> importedSTLs = new LinkedList<CImage>();
					CImage caseImage = null;
					CadCamImporter importer = new CadCamImporter(null);


					// A null result means nothing was stored. The return in that branch still runs
					// the finally block, so the temp files are deleted and the dialog stays open.
					caseImage = importer.importCadcamContentsFromDiskForPatient(m_App, cpatient, importedSTLs, fpathpar, scanId, true);
					if(caseImage != null)
					{
						try
						{
							IImagingServices imagingServices = m_App.getServiceProvider(IImagingServices.class);
							imagingServices.refreshImageList(true);
						}
						catch(Exception e)
						{
							RxLogWriter.LOG.info("Exception on refreshing (2d) image list after attachment import: " + e.getMessage());
						}

						m_ImportedCPatient = cpatient;
						// The case list is updated only for the current patient. m_CadCamService
						// is null when the application has no such provider.
						if(importToCurrent == true && m_CadCamService != null && caseImage != null)
						{ // If importing to current patient, also update the current case image list.
							// This is handled via the CADCAM client services interface.
							m_CadCamService.addToCaseList(caseImage, importedSTLs);
						}

						JOptionPane.showMessageDialog(m_Owner, ResImg3D.MSG_CADCAM_FOLDER_IMPORTED, ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
					}
					else
					{ // The case image was not created and stored.
						JOptionPane.showMessageDialog(m_Owner, ResImg3D.MSG_IMPORT_WAS_NOT_DONE, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				catch( Exception e )
				{
					// An exception here is only logged. No message is shown, the temp files are
					// still deleted, and the dialog is disposed below.
					RxLogWriter.LOG.catching(e);
				}
				finally
				{
					setCursor( Cursor.getDefaultCursor() );

					// Delete unzipped files, if any. Ok to fail deleting
					if (m_unzippedCaseDir && m_zipFileDirToDelete != null && !FileTools.deleteAllFiles(m_zipFileDirToDelete)) {
						RxLogWriter.LOG.debug("Failed to delete temp data: " + m_zipFileDirToDelete);
					}
				}

				this.dispose();
			}
			else
			{ // Found a case with same id. Refrain from importing to avoid conflicts
				JOptionPane.showMessageDialog(m_Owner, "<html>" + ResImg3D.MSG_PATIENT_HAS_SAME_CASE + ": '" + scanId+"'. <br />" +
						ResImg3D.MSG_CANNOT_IMPORT_WITH_SAME_ID + ".</html>", ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
			}
		}
		else
		{ // The conditions to import were not fulfilled.
			JOptionPane.showMessageDialog(m_Owner, ResImg3D.MSG_IMPORT_WAS_NOT_DONE, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Check if the argument patient already has any Cad Cam case images imported with the same
	 * case id, or with a zip file name equal to the case id. If so, the import must be refused.
	 * <p><br>
	 * The case images are looked up through the application's imaging proxy.
	 *
	 * @return true iff some case image already exists with the same Id.
	 */
	private boolean checkForExistingScanIds(CPatient cpatient, String scanId)
	{
		boolean existingScanIdFound = false;

		LinkedList<ImageInfo> caseImageInfos = new LinkedList<ImageInfo>();
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setPatientID( cpatient.getPersonID() );
		imageInfo.setImageType( CImage.TYPE_BINARY );
		imageInfo.setImageSubType( CImage.IST_CADCAM_CASE );


		try {
			caseImageInfos = m_App.getImagingProxy().getImageInfos(imageInfo);
			// Each case image is fetched in full to read its attributes, which means one proxy
			// call per image. On any exception the loop stops and the value found so far is
			// returned, so a failed lookup before a match lets the import go ahead.
			for(ImageInfo imInfo : caseImageInfos) {
				CImage stlIm = m_App.getImagingProxy().getCImage(imInfo, false, false);
				if(stlIm != null) {
					String existingCaseId = "";
					String existingZipName = "";
					ImageAttrib scanIdAttrib = stlIm.getAttrib(CImage.AT_CADCAM_SCAN_ID);
					ImageAttrib zipNameAttrib = stlIm.getAttrib(CImage.AT_ATTACHMENT_ORIG_NAME);

					if(scanIdAttrib != null)
						existingCaseId = scanIdAttrib.getStringValue();
					if(zipNameAttrib != null) {
						existingZipName = zipNameAttrib.getStringValue();
						File zipFile = new File(existingZipName);
						existingZipName = zipFile.getName();
						int dot = existingZipName.lastIndexOf('.');
						// Unlike getFilenameWithoutSuffix, a stored name without any dot becomes
						// empty and so never matches. For "dir/case42.zip" the compared value is
						// "case42".
						existingZipName = dot >= 0 ? existingZipName.substring(0,dot) : "";
					}
					// The comparison ignores case, and an empty stored ID never counts as a match.
					if(existingCaseId != null && existingCaseId.isEmpty() == false
							&& scanId.equalsIgnoreCase(existingCaseId) == true)
					{ // Found one with same ID
						existingScanIdFound = true;
						break;
					}
					if(existingZipName != null && existingZipName.isEmpty() == false
							&& scanId.equalsIgnoreCase(existingZipName))
					{ // Found one with same zip-file-name ID
						existingScanIdFound = true;
						break;
					}
				}
			}
		} catch (RemoteException e)
		{
			RxLogWriter.LOG.catching(e);
		} catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}

		return existingScanIdFound;
	}

	/**
	 * With a current patient, the other two radio buttons are disabled, so the current patient is
	 * the only target the user can pick with them.
	 */
	private void tryPreSelectCurrentPat()
	{ // Modify interface and state of panel, to pre select import on current patient, if it is possible.
		if(m_CurrentCPatient != null)
		{ // There is a current patient; pre select import of the case data to it.
			String patientName = m_CurrentCPatient.getFirstName() + " " + m_CurrentCPatient.getLastName();
			this.m_currentPatientName.setText(patientName);
			m_SelectedPatMethod = NONE_SELECTED;
			// With a current patient, the other import targets are disabled.
			m_importToNewPatRb.setEnabled(false);
			m_importToSelectedRb.setEnabled(false);
			onChangeRadiobutton(IMPORT_TO_CURRENT);
		}
		else
		{ // Not possible to use the current patient.
			m_importToCurrPatRb.setEnabled(false);
			onChangeRadiobutton(NONE_SELECTED);
		}
	}

	/**
	 * This returns null unless an import succeeded, since m_ImportedCPatient is set only then.
	 */
	public CPatient setVisibleAndReturnResultPatient()
	{
		this.setVisible(true);
		return m_ImportedCPatient;
	}

	@Override
	protected void onOK() {}

	@Override
	protected int getHelpCode() { return 0; }

	/**
	 * Not used; the selected patient is read from the selection dialog after it closes.
	 */
	@Override
	public void processPatientSelection(LinkedList<CPatient> patients) {
	}

}
