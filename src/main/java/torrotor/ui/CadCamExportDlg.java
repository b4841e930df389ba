package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.CadCamImporter;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.iclient.ICadCamServices;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

import solmetra.types.CPatient;

/**
 * Dialog for export of CAD/CAM case data
 * 
 */
public class CadCamExportDlg extends RxDialog {
	// the main dialog window data
	protected CPatient m_CPatient;
	protected IRxApplication m_App;
	private ICadCamServices m_CadCamService;

	private RxTextField m_CadCamDirFile; // export directory
	private RxTextField m_CadCamFileName; // export file name

	private File m_CaseExportDir; // the selected CADCAM export base dir
	// patientInfo panel

	private RxTextField m_patientId; // Patient ID
	private RxTextField m_patFirstName; // current patient first name
	private RxTextField m_patLastName; // current patient last name

	// Left panel
	private RxTextField m_currentPatientName; // the name of the current / loaded patient in the Romexis DB
	private RxTextField m_selectedPatientName; // the name of the patient in the Romexis DB selected from the patient (search) list

	// options for selecting a patient for the case

	static final int NONE_SELECTED = 0; // no patient option selected
	static final int IMPORT_TO_CURRENT = 1; // import case to current loaded / selected
	static final int IMPORT_TO_NEW = 2; // import case to a new created patient
	static final int IMPORT_TO_SELECTED = 3; // import to the selected (in the search list) patient

	private JPanel m_createNewPatOuter;

	// the selected patient option
	private int m_SelectedPatMethod;

	private File m_PatientNamePath;
	private File m_BaseCasePath;
	private Border m_originalPathBorder;

	// The image of restoration from patient data currently selected in Romexis
	CImage m_caseImage;
	int m_usePatientName = 0;
	String m_exportFileName;

	/**
	 * CadCamExportDlg
	 */
	public CadCamExportDlg(Frame owner, CPatient patient, IRxApplication app, IBaseProxy baseProxy) {
		super(owner, "Export CAD/CAM Case", true, true, false);

		m_CPatient = patient;
		m_App = app;
		m_CadCamService = m_App.getServiceProvider(ICadCamServices.class);

		// If this default is not an existing directory, export stays disabled until a folder is
		// browsed.
		m_CaseExportDir = new File("C:\\");
		// A value above zero makes the suggested file name come from the patient name.
		m_usePatientName = RxSettings.getGN(RxSettings.KEY_GN_PATIENT_EXPORT_USING_NAME, 0);

		greateGUI();
		// This must run after greateGUI, because it fills the text fields created there.
		updateCaseExportAttribs();

		setLocationRelativeTo(owner);
	}

	/**
	 * @brief creates GUI for the directory selection
	 */
	@SuppressWarnings("serial")
	private void greateGUI() {
		JPanel paddPanel = new JPanel(new BorderLayout());
		// this is a spacer

		// --------------------------------------------------------------
		JPanel exportPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		exportPanel.setBorder(new TitledBorder("Select the export folder and name for the CAD/CAM case file"));

		// --------------------------------------------------------------
		JPanel folderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_CadCamDirFile = new RxTextField(37);
		m_originalPathBorder = m_CadCamDirFile.getBorder();
		m_CadCamDirFile.setEditable(false);
		m_CadCamDirFile.setMaxLength(256);

		JButton browseButton = new JButton(ResImg.L_BROWSE);

		browseButton.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				onSelectExportDir();
			}
		});
		folderPanel.add(m_CadCamDirFile);
		folderPanel.add(Box.createHorizontalGlue());
		folderPanel.add(browseButton);
		exportPanel.add(folderPanel);
		JLabel nameLabel = new JLabel("Export file name:");
		exportPanel.add(nameLabel);

		// --------------------------------------------------------------
		JPanel namePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_CadCamFileName = new RxTextField(25);
		m_originalPathBorder = m_CadCamFileName.getBorder();
		m_CadCamFileName.setEditable(true);
		m_CadCamFileName.setMaxLength(256);
		namePanel.add(m_CadCamFileName);
		JLabel extLabel = new JLabel(".zip");
		namePanel.add(extLabel);
		namePanel.add(Box.createHorizontalGlue());

		// --------------------------------------------------------------
		exportPanel.add(namePanel);

		// --------------------------------------------------------------
		paddPanel.add(exportPanel, BorderLayout.CENTER);

		add(paddPanel);
		addOkCancelPanel();
		m_ButtonOK.setText(ResImg.L_EXPORT);
		m_ButtonOK.setEnabled(false);

		// these are local listeners for the clicked OK and Cancel buttons
		m_ButtonOK.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				onButtonOkPress();
			}
		});
		m_ButtonCancel.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				onButtonCancelPress();
			}
		});

		pack();
	}

	/**
	 * @brief lets the user choose the export folder for the case data
	 */
	private void onSelectExportDir() {

		RxFileFilter ff = new RxFileFilter(new String[] { "" });
		File importDir = m_CaseExportDir;
		boolean bMultiSelectionEnabled = false;
		boolean bIsLoadDialog = false;
		boolean bShowImagePreview = false;
		boolean bOnlyDirectories = true;
		boolean bAcceptAllFileFilter = false;
		File[] files = UITools.openFileChooser(m_App.getMainFrame(), ff, importDir, "Select a folder to export the CAD/CAM case", RxText.L_OPEN, bMultiSelectionEnabled, bIsLoadDialog, bShowImagePreview, bOnlyDirectories,
				bAcceptAllFileFilter);

		// A cancelled chooser or a non-directory selection keeps the previous folder.
		if (files != null && files.length > 0 && files[0] != null) {
			if (files[0].isDirectory()) {
				m_CaseExportDir = files[0];
				m_CadCamDirFile.setText(m_CaseExportDir.getAbsolutePath());
			}
		}

		tryEnableExportButton();
		setVisible(true);
	}

	private void updateCaseExportAttribs() {
		if (m_caseImage == null) {
			m_caseImage = m_CadCamService.getSelectedCaseImage();
		}

		// Without a case image the fields stay empty, and OK keeps the disabled state set in
		// greateGUI.
		if (m_caseImage == null) {
			return;
		}

		if (m_usePatientName > 0) {
			m_exportFileName = "";
			if (m_CPatient.getLastName() != null) {
				m_exportFileName += m_CPatient.getLastName().toUpperCase().trim();
			}
			if (m_CPatient.getFirstName() != null) {
				// The result is "LAST_FIRST" in upper case. A missing last name leaves a leading
				// "_", and a missing first name leaves no "_".
				m_exportFileName += "_" + m_CPatient.getFirstName().toUpperCase().trim();
			}
		}
		// The short-circuit matters because m_exportFileName is still null unless the name branch
		// above ran. Attribute 1101 is used when the setting is off or both names are null or
		// blank.
		if (m_usePatientName < 1 || m_exportFileName.length() < 1) {
			m_exportFileName = m_caseImage.getStringAttrib(CImage.AT_CADCAM_CASENAME);
		}
		m_CadCamFileName.setText(m_exportFileName);
		m_CadCamDirFile.setText(m_CaseExportDir.getAbsolutePath());
		tryEnableExportButton();
	}

	private void tryEnableExportButton() {
		String exportFilename = m_CadCamFileName.getText();
		// Edits to the name field do not call this, so the state is refreshed only at start and
		// after browsing. exportCadcamCase repeats the check before writing.
		if ((m_CaseExportDir != null && m_CaseExportDir.isDirectory()) && (exportFilename != null && !exportFilename.isEmpty())) {
			m_ButtonOK.setEnabled(true);
		}
		else {
			m_ButtonOK.setEnabled(false);
		}
		repaint();
	}

	/**
	 * Called by clicking the OK (export) button of the dialog
	 */
	private void onButtonOkPress() {
		String scanId = "";
		ImageAttrib scanIdAttrib = m_caseImage.getAttrib(CImage.AT_CADCAM_SCAN_ID);
		if (scanIdAttrib != null && scanIdAttrib.getStringValue() != null) {
			scanId = scanIdAttrib.getStringValue();
		}

		// While the launcher is still saving the zip for this scan id, the export is refused and
		// the dialog stays open so the user can retry.
		boolean caseWaitingZipSaving = m_CadCamService.isLauncherForCaseWaitingZipImport(scanId);
		if (caseWaitingZipSaving) {
			JOptionPane.showMessageDialog(this, "Saving in progress for the selected case. Please try again in a moment.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		exportCadcamCase(scanId);
		// The dialog closes after any export attempt, and failures are only logged.
		dispose();
	}

	private void exportCadcamCase(String scanId) {
		final int m_runningMode = 4;
		final String EXTENSION_ZIP = ".zip";
		String zipExportPathAndFilename = "";

		String exportFilename = m_CadCamFileName.getText();

		if ((m_CaseExportDir == null || !m_CaseExportDir.isDirectory()) || (exportFilename == null || exportFilename.isEmpty())) {
			JOptionPane.showMessageDialog(this, "Please ensure that a valid folder and file name are selected.", ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Worked example: the folder C:\out and the name CASE give C:\out\CASE.zip. The ".zip"
		// shown next to the field is appended here.
		zipExportPathAndFilename = m_CaseExportDir + FileTools.getFileSeparator() + exportFilename + EXTENSION_ZIP;

		if (!m_CaseExportDir.canWrite()) {
			JOptionPane.showMessageDialog(this, "No write permission in selected folder. Please select another folder.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		RxLogWriter.LOG.info("Exporting restoration...");

		// Here the folder name is "LAST FIRST", joined by a space. The suggested export file name
		// joins the names with "_" instead.
		String patientName = "";
		if (m_CPatient.getLastName() != null) {
			patientName = m_CPatient.getLastName().toUpperCase().trim() + " ";
		}
		if (m_CPatient.getFirstName() != null) {
			patientName += m_CPatient.getFirstName().toUpperCase().trim();
		}

		boolean fetchFromServer = true;
		String scanPath = null;

		if (scanId == null || scanId.isEmpty()) {
			fetchFromServer = true;
		}
		else {
			String patientsPath = CadCamImporter.getWinBaseDirCADCAM() + "patients";
			int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
			// The display id is passed through CadCamLauncher.validateAllowedChars before it is
			// used as a folder name.
			String dispId = CadCamLauncher.validateAllowedChars(m_CPatient.getDispID(pidUsage));
			String baseCasePath = patientsPath + FileTools.getFileSeparator() + dispId;
			// Local case layout: <CAD/CAM base>patients\<dispId>\<LAST
			// FIRST>\restorations\<scanId>. The base directory is joined to "patients" without a
			// separator.
			String casePath = baseCasePath + FileTools.getFileSeparator() + patientName + FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator();
			scanPath = casePath + scanId;
			File scanDir = new File(scanPath);
			if (scanDir == null || !scanDir.isDirectory()) {
				// As no directory name already matching the scanId is found on local, fetch data from server
				fetchFromServer = true;
			}
			else {
				// As the local directory name matching the scanId is found, compare the server timestamp with the local caseinfo.txt to decide whether data from local directory can be used
				long serverTimestamp = 0;
				// case timestamp from image, used to check whether the case changed on server after the last local import
				ImageAttrib timestampAttrib = m_caseImage.getAttrib(CImage.AT_CADCAM_CASE_TIMESTAMP);
				if (timestampAttrib != null) {
					// Attribute 1104 is the case timestamp on the server. When it is missing,
					// serverTimestamp stays 0, which forces a server fetch.
					serverTimestamp = Long.parseLong(timestampAttrib.getStringValue());
				}

				String caseinfoPath = scanPath + FileTools.getFileSeparator() + "pinfopath" + FileTools.getFileSeparator() + "caseinfo.txt";
				File caseinfo = new File(caseinfoPath);
				if (caseinfo == null || !caseinfo.isFile()) {
					fetchFromServer = true;
				}
				else {
					LinkedList<String> caseInfoLines = new LinkedList<String>();
					try {
						caseInfoLines = FileTools.readTextFile(caseinfo, false);
					}
					catch (Exception e1) {
						RxLogWriter.LOG.debug("Failed to read caseinfo txt file");
					}
					// A failed read leaves the empty list from above, so it also falls back to the
					// server.
					if (caseInfoLines == null || caseInfoLines.size() <= 0) {
						fetchFromServer = true;
					}
					else {
						long localTimestamp = 0;
						for (String line : caseInfoLines) {
							if (line.contains("timestamp")) {
								String[] parts = line.split("\\|");
								try {
									if (parts.length > 0) {
										// Only the last '|' field of the line is parsed, so
										// "timestamp|120" gives 120. If parsing fails,
										// localTimestamp stays 0, and any known server timestamp
										// then counts as newer.
										localTimestamp = Long.parseLong(parts[parts.length - 1]);
									}
								}
								catch (Exception e) {
									RxLogWriter.LOG.debug("failed to parse timestamp");
								}
								// Only the first line containing "timestamp" is considered.
								break;
							}
						}

						// the case is exported from local unless the server timestamp is unknown or newer than the local one
						fetchFromServer = (serverTimestamp == 0 || localTimestamp < serverTimestamp) ? true : false;
					}
				}
			}
		}

		// The server copy is the fallback whenever no local scan folder could be resolved,
		// including when the case image has no scan id.
		if (fetchFromServer || scanPath == null || scanPath.isEmpty() || scanId == null || scanId.isEmpty()) {
			RxLogWriter.LOG.debug("Exporting case content from server");
			byte[] data = null;

			try {
				data = m_App.getImagingProxy().getOrigImageData(m_caseImage);
			}
			catch (Exception ex) {
				RxLogWriter.LOG.error(ex);
			}
			// If no data comes back, nothing is written and no completion message is shown.
			if (data != null && data.length > 0) {
				try {
					// Write zip file to the export path
					FileTools.writeByteArr(zipExportPathAndFilename, data, false);
					JOptionPane.showMessageDialog(this, "CAD/CAM case export complete.", ResImg.L_EXPORT, JOptionPane.INFORMATION_MESSAGE);

				}
				catch (IOException e1) {
					RxLogWriter.LOG.error(e1);
				}
				catch (Exception e2) {
					RxLogWriter.LOG.error(e2);
				}
			}
		}
		else {
			RxLogWriter.LOG.debug("Exporting case content from local folder");
			// The whole local scan folder, including pinfopath, is zipped into the export file.
			CadCamLauncher.zipDirectoryInFile(scanPath, zipExportPathAndFilename);
			JOptionPane.showMessageDialog(this, "CAD/CAM case export complete.", ResImg.L_EXPORT, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	private void onButtonCancelPress() {
		dispose();
	}

	/**
	 * Empty method
	 */
	@Override
	protected void onOK() {
	}

	/**
	 * No help code for this dialog
	 */

	@Override
	protected int getHelpCode() {
		return 0;
	}

	// allows user to track status of case selected.
	public boolean checkIsCaseSelected() {
		// The case image is fetched lazily and shared with updateCaseExportAttribs. Once set, it
		// is not fetched again.
		if (m_caseImage == null) {
			m_caseImage = m_CadCamService.getSelectedCaseImage();
		}
		return m_caseImage == null ? false : true;
	}
}
