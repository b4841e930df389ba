/*
 * Modal Swing dialog that collects clinic, contact, patient and comment details plus a target
 * path, then writes them into a PDF report. The constructor builds the panels, restores clinic and
 * contact values from user preferences, fills patient fields from the given patient, and proposes
 * a default file path. Save runs onCreateReport: it stores the fields to preferences, normalizes
 * the path, confirms any overwrite, optionally pulls report data from a provider, copies the field
 * values into that data and asks SmileDesignReportGenerator to export it. On success the dialog
 * closes and getFile returns the written file, while Cancel may ask before discarding entered
 * comments.
 */
package renvitec.smiledesign;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.filechooser.FileSystemView;

import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.ui.TitledGridBagPanel;
import belsatec.ui.TwoColumnPanel;
import belsatec.uikit.HintTextField;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.smiledesign.SmileDesignReportData;
import sellemex.smiledesign.SmileDesignReportGenerator;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

public class SmileDesignReportDlg2 extends RxDialog {

	private static final long serialVersionUID = -8753163656270102158L;

	Frame m_owner;
	JPanel m_basePanel;
	JPanel m_OrderInfoPanel;

	RxTextField m_clinicField;
	RxTextField m_emailField;
	RxTextField m_dentistField;
	JTextArea m_notesTextArea;
	RxTextField m_patNameField;
	RxTextField m_patIdField;
	RxTextField m_patAgeField;
	JComboBox m_comboGender;

	private RxTextField m_tfReportFilePath;
	private JButton m_btnFile;

	/**
	 * Preference key for the default folder; fillFilePath and chooseFile read it, and chooseFile
	 * writes the chosen file's folder under it.
	 */
	private static final String LAST_USED_FOLDER = "Romexis.SmileDesign.ReportDlg.LastUsedFolder";
	/**
	 * File name offered by chooseFile when the starting path is empty or names an existing
	 * directory.
	 */
	private static final String SD_REPORT_DEF = "RomexisSmileDesignReport.pdf";
	/**
	 * Prefix for the default file name that fillFilePath builds from the patient name and today's
	 * date.
	 */
	private static final String SD_REPORT_DEF2 = "Romexis Smile Design Report";

	JButton m_addButton;

	/**
	 * Fixed size of the order info panel; createGUI sets it as minimum, maximum and preferred size
	 * so the layout cannot stretch the panel.
	 */
	Dimension m_orderDims = new Dimension(720, 380);
	Dimension m_TextAreaSize = new Dimension(200, 70);
	Dimension m_PatientAreaDim = new Dimension(200, 180);
	Dimension m_ClinicAreaDim = new Dimension(200, 180);
	Dimension m_CommentsAreaDim = new Dimension(200, 120);
	Dimension m_FileAreaDim = new Dimension(200, 80);


	/**
	 * Report data that the field values are copied into before export; on save it is replaced by
	 * the provider's data when a provider is set.
	 */
	SmileDesignReportData m_order;

	public static final Color ORDERFORM_LABEL_COLOR = LAFConstants.DARK87;
	public static final Color LIST_BORDER_COLOR = new Color(171, 171, 159);

	IBaseProxy m_baseProxy;
	CUser m_currentUser;

	private boolean DEBUG = false; // use this only for dimension debug with colored lines.

	/**
	 * Preferences node under the user root; the KEY_CLINIC, KEY_EMAIL and KEY_CONTACT entries
	 * below hold the last values typed into those fields.
	 */
	private String KEY_SMILEDESIGN_SETTINGS = "Romexis.SmileDesign.Settings.ReportDlg";
	private String KEY_LAST_USED_FOLDER = "ReportDlg.LastUsedFolder";
	private String KEY_CLINIC = "ReportDlg.Clinic";
	private String KEY_EMAIL = "ReportDlg.Email";
	private String KEY_CONTACT = "ReportDlg.Contact";
	private Preferences prefs;

	/**
	 * Set only by a successful generatePdfFromOrder call; stays null while no report has been
	 * written.
	 */
	private File m_pdfFile;

	/**
	 * Set to true whenever the Save button is enabled.
	 */
	protected boolean m_SaveEnabled;

	/**
	 * Optional source of report data, consulted only at save time.
	 */
	private ReportDataProvider m_ReportDataProvider;

	/**
	 * Stand-alone harness: builds a sample patient, opens the dialog with null owner, proxies and
	 * user, and loads generated test data.
	 */
	public static void main(String[] argh)
	{
		// enable developer mode
		RxProperties.setProperty(RxProperties.KEY_B_IS_DEV_ENV, true);

		UITools.setRomexisLookAndFeel();

		// test patients
		Person testPate = new Person();
		testPate.setGender("U");
		testPate.setFirstName("Patient");
		testPate.setLastName("Doe");
		testPate.setPersonID(12345);
		testPate.setDateOfBirth(20000101);
		CPatient patient = new CPatient(testPate, null);

		SmileDesignReportDlg2 orderForm = new SmileDesignReportDlg2(null, null,	null, patient, null);

		SmileDesignReportData order = new SmileDesignReportData();
		order.setTestData();
		orderForm.setOrder(order);

		// Overwrites the preference and patient values set by the constructor with the test
		// order's values.
		orderForm.refillInfoInputFields();
		// Copies the displayed values back so the order and the fields agree before the dialog is
		// shown.
		orderForm.updateMainPageInfosToOrder();


		orderForm.setResizable(false);
		orderForm.pack();
		orderForm.setVisible(true);
	}

	public void setOrder(SmileDesignReportData order) {
		m_order = order;
	}

	public SmileDesignReportData getOrder() {
		return m_order;
	}

	/**
	 * Report dialog UI constructor
	 * @param owner - owner frame
	 * @param imagingProxy
	 * @param baseProxy
	 * @param patient - patient data
	 * @param currentUser - current user logged to ROMEXIS
	 */
	public SmileDesignReportDlg2(Frame owner, IImagingProxy imagingProxy, IBaseProxy baseProxy, CPatient patient, CUser currentUser) {
		super(owner, ResImg.L_SMILEDESIGN_CREATE_REPORT, true, true, false);
		m_owner = owner;
		m_baseProxy = baseProxy;
		m_currentUser = currentUser;
		// A fresh data object ensures Cancel and Save always have an order, even if setOrder is
		// never called.
		m_order = new SmileDesignReportData();
		prefs = Preferences.userRoot().node(KEY_SMILEDESIGN_SETTINGS);
		// createGUI must run first because it creates the fields that the following calls fill;
		// fillPatientInfo runs before fillFilePath because the default file name uses the patient
		// name text.
		createGUI();
		autofillFieldValues();
		fillPatientInfo(patient);
		fillFilePath();
		pack();
		validate();
		setLocationRelativeTo(owner);
		setTitle(ResImg.L_SMILEDESIGN_CREATE_REPORT);
		super.setDialogTitle("Romexis Smile Design");
		setResizable(false);
	}

	/**
	 * Ensures the path field holds a usable .pdf path and enables Save when it does. An empty
	 * field becomes last folder + separator + SD_REPORT_DEF2 + " Patient Doe " + yyyy-MM-dd +
	 * ".pdf", or the same without the name when no patient name is present. A typed "report.txt"
	 * becomes "report.txt.pdf": the extension is appended, not replaced.
	 */
	private void fillFilePath() {
		// check the filename given if it is valid
		String patName = m_patNameField.getText();
		String reportFileName = m_tfReportFilePath.getText();
		boolean bFilnameSet = false;
		// If building the default path throws, the field stays empty and this method leaves Save
		// in its current state.
		if (reportFileName.isEmpty() == true)
		{
			// fill default file name if empty
			try
			{
				String timeStamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				String fname = SD_REPORT_DEF2;
				String userDir = FileSystemView.getFileSystemView().getDefaultDirectory().getPath();

				// if there's no patient
				if(patName.isEmpty()) {
					fname = SD_REPORT_DEF2 + " " + timeStamp + ".pdf";
				} else {
					fname = SD_REPORT_DEF2 + " " + patName + " " + timeStamp + ".pdf";
				}

				String filePath = String.format("%s%s%s"
										, prefs.get(LAST_USED_FOLDER, userDir)
										, File.separator
										, fname);
				m_tfReportFilePath.setText(filePath);
				bFilnameSet = true;
			} catch (Exception ignore) {
				// something went wrong, do nothing to set it
			}
		}
		// Tests the text read before the default was filled, so a freshly generated default name
		// skips the extension check.
		if (reportFileName.isEmpty() == false)
		{
			if (bFilnameSet == false)
			{
				// be sure the extension is PDF, else autocorrect it to pdf
				String ext = FileTools.getExtension(new File(reportFileName));
				if (ext == null || ext.equalsIgnoreCase("pdf") == false)
				{
					reportFileName = reportFileName + ".pdf";
					m_tfReportFilePath.setText(reportFileName);
				}
			}
		}
		// This only ever enables Save; it never disables it.
		if (m_tfReportFilePath.getText() != null && m_tfReportFilePath.getText().isEmpty() == false)
		{
			this.m_ButtonOK.setEnabled(true);
			m_SaveEnabled = true;
		}
	}

	/**
	 * Restores the values storeInfoInputFields saved on the last Save; each field is empty on
	 * first use.
	 */
	private void autofillFieldValues() {
		m_clinicField.setText(prefs.get(KEY_CLINIC, ""));
		m_emailField.setText(prefs.get(KEY_EMAIL, ""));
		m_dentistField.setText(prefs.get(KEY_CONTACT, ""));
	}

	/**
	 * The patient and its first and last names must be non-null, since they are trimmed before
	 * joining with one space.
	 */
	private void fillPatientInfo(CPatient patient) {
		// Patient info
		String patientName = patient.getFirstName().trim() + " " + patient.getLastName().trim();
		m_patNameField.setText(patientName);

		patientName = m_patNameField.getText();

		// The global person-ID usage setting, defaulting to 0, decides which ID form the patient
		// shows.
		int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
		String patientId = patient.getDispID(pidUsage);
		m_patIdField.setText(patientId);
		String patAge = patient.getAge();
		m_patAgeField.setText(patAge);
		String gender = patient.getGender();
		// Selects the combo entry matching the patient's gender code, looked up through
		// ResResource.GENDER_CODES.
		UITools.setComboBoxSelection(m_comboGender, ResResource.GENDER_CODES, gender);
	}

	/**
	 * Reverse of updateMainPageInfosToOrder, filling every field from m_order; only main calls it.
	 */
	private void refillInfoInputFields() {
		if (m_order == null) {
			return;
		}

		m_clinicField.setText(m_order.getReferringClinic());
		m_emailField.setText(m_order.getContactEmail());
		m_dentistField.setText(m_order.getContactName());

		m_notesTextArea.setText(m_order.getDocumentComments());

		// Patient info
		m_patNameField.setText(m_order.getPatientName());
		m_patIdField.setText(m_order.getPatientId());

		// An age problem is logged so the gender selection below still gets filled.
		try {
			m_patAgeField.setText(m_order.getPatientAge());
		} catch (Exception e) {	RxLogWriter.LOG.catching(e); }

		String gender = m_order.getPatientGender();
		UITools.setComboBoxSelection(m_comboGender, ResResource.GENDER_CODES, gender);
	}

	/**
	 * Builds the panels and wires the buttons; Save starts disabled and is re-enabled by the
	 * constructor's later fillFilePath call once a path exists.
	 */
	private void createGUI() {
		m_basePanel = PanelFactory.createEmptyPanel(1);
		m_OrderInfoPanel = createOrderInfoPanel();
		m_OrderInfoPanel.setMinimumSize(	m_orderDims );
		m_OrderInfoPanel.setMaximumSize(	m_orderDims );
		m_OrderInfoPanel.setSize( 			m_orderDims );
		m_OrderInfoPanel.setPreferredSize( 	m_orderDims );
		m_basePanel.add( m_OrderInfoPanel );
		getContentPane().add(m_basePanel);
		JPanel okOrCancelPanel = addOkCancelPanel();
		m_basePanel.setOpaque(false);
		m_OrderInfoPanel.setOpaque(false);
		okOrCancelPanel.setOpaque(false);
		// Cancel first copies the fields into the order so that isDirty and the comment check
		// reflect what is currently typed.
		Action actionCancel = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {

				// ask before discarding only if the order changed and has comments,
				// otherwise just close the dialog normally
				updateMainPageInfosToOrder();

				boolean hasOrderChanged = m_order.isDirty();
				// True only for a non-null, non-empty comment; because updateMainPageInfosToOrder
				// trims, a comment of only spaces counts as empty.
				boolean hasComments = m_order.getDocumentComments() == null
										? false : m_order.getDocumentComments().isEmpty()
													? false : true;

				// Example: dirty data with comment "x" shows the prompt, while dirty data with no
				// comment closes at once.
				if ( hasOrderChanged == true && hasComments == true ) {
					String[] options = {ResImg.M_DISCARD_CHANGES, ResImg.L_CANCEL};
					int selection;
					selection = JOptionPane.showOptionDialog(m_owner,
													ResImg.M_CLOSE_AND_DISCARD,
													ResApp.T_SMILEDESIGN,
													JOptionPane.YES_NO_CANCEL_OPTION,
													JOptionPane.QUESTION_MESSAGE,
													null,
													options,
													options[0]);// default button title
					// Index 0 is the discard option; any other result, including closing the
					// prompt window, keeps the dialog open.
					if (selection != 0) {
						return;
					}
					dispose();
				} else {
					dispose();
				}
			}
		};
		m_ButtonCancel.setAction(actionCancel);
		m_ButtonCancel.setText(ResImg.L_CANCEL);
		m_ButtonOK.setEnabled(false);
		m_ButtonOK.setText(RxText.L_SAVE);
		// The overridden onOK below is empty, so saving is done through this listener.
		m_ButtonOK.addActionListener(new ActionListener() {
										public void actionPerformed(ActionEvent e) {
											onCreateReport();
										}
		});
	}

	/**
	 * Runs the save sequence with a wait cursor, keeping the dialog open on every failure or
	 * refusal and closing it only after a file was written.
	 */
	protected void onCreateReport() {
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// store the filled fields
			storeInfoInputFields();

			boolean bErrorHandled = false;

			// validate the file path
			// we have to check, we have write permission.
			fillFilePath();
			File file = new File(m_tfReportFilePath.getText());
			// For an existing file the user must confirm, and the old file is deleted before
			// export.
			if (file.exists())
			{
				int ret = JOptionPane.showConfirmDialog(m_owner
						, ResImg.L_REPLACE_FILE_CONFIRMATION
						, ResImg.L_SMILEDESIGN_REPORT
						, JOptionPane.OK_CANCEL_OPTION);
				if (ret == JOptionPane.OK_OPTION)
				{
					boolean deleted = file.delete();
					if(!deleted)
					{
						JOptionPane.showMessageDialog(m_owner
								, ResImg.L_FILE_CANT_DELETE + " " + file.getAbsolutePath()
								, ResImg.L_SMILEDESIGN_REPORT
								, JOptionPane.ERROR_MESSAGE);
						bErrorHandled = true;
					}

					// file has been deleted, check if we can write
					file = new File(m_tfReportFilePath.getText()); // refresh
					if (bErrorHandled == false && file.exists() == true && file.canWrite() == false)
					{
						JOptionPane.showMessageDialog(m_owner
								, ResImg.L_CANT_WRITE_REPORT_TO_FILE + " " + file.getAbsolutePath()
								, ResImg.L_CANT_CREATE_SD_REPORT
								, JOptionPane.ERROR_MESSAGE);
						bErrorHandled = true;
					}
				}
				else
				{
					// Declining the overwrite writes nothing and leaves the dialog open for
					// another path.
					bErrorHandled = true;
				}
			}

			// generate PDF File from Order data
			if (bErrorHandled == false)
			{
				try
				{
					if (m_ReportDataProvider != null)
					{
						// The provider's data replaces m_order, and the next call then overwrites
						// its fields with the dialog values, so dialog input takes priority.
						m_order = m_ReportDataProvider.getReportData();
					}
					updateMainPageInfosToOrder();

					// now make the pdf
					m_pdfFile = generatePdfFromOrder();
				}
				catch (Exception ex)
				{
					// Any generator exception is shown with its message, and the dialog stays
					// open.
					RxLogWriter.LOG.debug(ex);
					JOptionPane.showMessageDialog(m_owner, ex.getMessage(), ResImg.L_CANT_CREATE_SD_REPORT, JOptionPane.ERROR_MESSAGE);
					bErrorHandled = true;
				}
			}

			if(bErrorHandled == false)
			{
				// A null result without an exception is reported with a generic error instead.
				if(m_pdfFile == null) {
					JOptionPane.showMessageDialog(m_owner, ResImg.L_CANT_CREATE_SD_REPORT, ResImg.L_SMILE_DESIGN, JOptionPane.ERROR_MESSAGE);
				} else {
					// report was written, pdf path is valid, you can close the dialog
					dispose();
				}
			}
		} catch (Exception ee) {
			RxLogWriter.LOG.catching(ee);
		} finally {
			// Restores the cursor on every path, including caught exceptions.
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Opens a single-selection PDF save chooser and returns the chosen path with a .pdf ending, or
	 * null when nothing was chosen. An empty start path becomes the last folder (or the working
	 * directory) plus SD_REPORT_DEF. An existing directory gets SD_REPORT_DEF inside it. Any other
	 * path opens in its parent folder with its file name preset.
	 */
	private String chooseFile(String initialFilePath)
	{
		RxFileFilter filter = new RxFileFilter("pdf", "Smile Design Report Files (*.PDF)");

		if (initialFilePath == null || initialFilePath.isEmpty())
		{
			initialFilePath = prefs.get(LAST_USED_FOLDER, new File(".").getAbsolutePath()) + File.separator + SD_REPORT_DEF;
		}
		File pdfFile = new File(initialFilePath);
		File initialFolder = null;
		if (pdfFile.exists()  &&  pdfFile.isDirectory())
		{
			initialFolder = pdfFile;
			pdfFile = new File(initialFolder, SD_REPORT_DEF);
		} else {
			initialFolder = pdfFile.getParentFile();
		}

		boolean multiSelectionEnabled = false;
		boolean isLoadDialog = false;
		boolean showImagePreview = false;
		boolean onlyDirectories = false;
		boolean acceptAllFileFilter = false;
		boolean forceUseSystem = false;
		String initialFileName = pdfFile.getName();

		File[] files = UITools.openFileChooser(m_owner, filter, initialFolder, ResImg.L_SAVE_TO_PDF_FILE, null, multiSelectionEnabled,
				isLoadDialog, showImagePreview, onlyDirectories, acceptAllFileFilter, forceUseSystem, -1, initialFileName);

		if (files != null  &&  files.length != 0)
		{
			File file = files[0];
			// Remembers the chosen file's folder for the next chooser and the next default path.
			prefs.put(LAST_USED_FOLDER, file.getParentFile().getAbsolutePath());

			String filePath = file.getAbsolutePath();
			// Case-insensitive check using Locale.ROOT: "Report.PDF" is kept, while "report"
			// becomes "report.pdf".
			if (filePath.toLowerCase(Locale.ROOT).endsWith(".pdf") == false)
			{
				filePath = filePath + ".pdf";
			}
			return filePath;
		}
		else
			return null;
	}

	/**
	 * clinic, email and contact values are read back by autofillFieldValues the next time the
	 * dialog opens.
	 */
	protected void storeInfoInputFields() {
		// Store some info to the preferences from the GUI when the save button is pressed
		prefs.put(KEY_LAST_USED_FOLDER, m_tfReportFilePath.getText());
		prefs.put(KEY_CLINIC, m_clinicField.getText());
		prefs.put(KEY_EMAIL, m_emailField.getText());
		prefs.put(KEY_CONTACT, m_dentistField.getText());
	}

	/**
	 * Copies trimmed field text into m_order; the age text is passed untrimmed, and a failing age
	 * setter is logged without stopping the gender copy.
	 */
	private void updateMainPageInfosToOrder()
	{
		m_order.setReferringClinic(m_clinicField.getText().trim());
		m_order.setContactEmail(m_emailField.getText().trim());
		m_order.setContactName(m_dentistField.getText().trim());

		m_order.setDocumentComments(m_notesTextArea.getText().trim());

		// Patient info

		m_order.setPatientName(m_patNameField.getText().trim());
		m_order.setPatientId(m_patIdField.getText().trim());
		try {
			String patAgeS = m_patAgeField.getText();
			m_order.setPatientAge(patAgeS);
		} catch (Exception e) {	RxLogWriter.LOG.catching(e); }
		// Translates the selected combo entry back to its gender code.
		String gender = UITools.getSelectedComboBoxCode(m_comboGender, ResResource.GENDER_CODES);
		m_order.setPatientGender( gender );
	}


    /**
     * An empty path returns null without creating a generator. Otherwise it loads the libraries,
     * initializes with the base proxy, sets the report data and exports to the path, in that
     * order. The returned file is what onCreateReport treats as success.
     */
    private File generatePdfFromOrder() {
    	RxLogWriter.LOG.debug("SmileDesign:generatePdfFromOrder:called");
    	String file = m_tfReportFilePath.getText();
    	File pdfFile = null;
    	if (file.isEmpty() == false)
    	{
			// Generate a pdf form the order and images
			SmileDesignReportGenerator reportMaker = new SmileDesignReportGenerator();

			reportMaker.loadJasperLibraries();

			reportMaker.init(m_baseProxy);
			reportMaker.setReport(m_order);
			pdfFile = reportMaker.exportToPdf(file, false);
    	}
   	return pdfFile;
    }

    /**
     * Create the main large panel on the top of dialog
     */
	private JPanel createOrderInfoPanel() {
		//Panel which holds the other Panels
		JPanel basePanel = PanelFactory.createEmptyPanel(1);
		basePanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5;
		c.weighty = 0;
		c.gridwidth = 2;

		c.gridx = 0;
		c.gridy = 0;

		c.ipady = 0;

		c.insets = new Insets(0, 0, 0, 50);
		c.anchor = GridBagConstraints.NORTH;
		JPanel referringInfoPanel = referringInfoPanel();
		JPanel patientInfoPanel = patientInfoPanel();
		basePanel.add(patientInfoPanel, c);
		c.gridy = 0;
		c.gridx = 2;
		c.gridwidth  = 2;

		c.insets = new Insets(0, 2, 0, 0);
		basePanel.add(referringInfoPanel, c);

		c.gridheight = 4;

		c.gridx = 0;
		c.gridy = 1;
		JPanel commentsPanel = orderCommentsPanel();
		c.gridwidth  = 10;
		c.insets = new Insets(4, 0, 4, 0);
		basePanel.add(commentsPanel, c);

		JPanel folderPanel = orderFilePanel();
		// Resets the height of four set for the comments panel, which would otherwise carry over
		// to the file panel.
		c.gridheight = 1;

		c.gridx = 0;
		c.gridy = 5;
		c.gridwidth  = 10;
		c.insets = new Insets(0, 0, 0, 0);
		c.weighty = 1;
		basePanel.add(folderPanel, c);

		return basePanel;
	}


	/*******************************
	 * Comments panel
	 * JPanel
	 * -------------
	 * |JScrollPane|
	 * -------------
	 * JTextArea
	 * @return the titled comments panel
	 *******************************/
	private JPanel orderCommentsPanel() {
		// Returns the titled outer panel; the scroll pane goes into its inner grid-bag panel.
		TitledGridBagPanel infoPanel = new TitledGridBagPanel(m_CommentsAreaDim, ResImg.L_COMMENTS, 0, 0, false);
		infoPanel.setColor(Color.WHITE);
		JPanel basePanel = infoPanel.getSelectionPanelGridbag();
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 10, 10, 10);
		c.weightx = 0.5;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.ipady = 0;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;

		final JScrollPane scrPanel = new JScrollPane();
		m_notesTextArea = new JTextArea( 1, 1 );
		m_notesTextArea.setFont(RomexisLookAndFeel.getFont());
		// Wraps at word boundaries, so no horizontal scrollbar is needed, and the fixed
		// scroll-pane size keeps the area from growing with its text.
		m_notesTextArea.setLineWrap(true);
		m_notesTextArea.setWrapStyleWord(true);
		scrPanel.getViewport().add(m_notesTextArea);
		scrPanel.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrPanel.setVerticalScrollBarPolicy(  ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED );
		scrPanel.setPreferredSize( m_TextAreaSize);
		scrPanel.setMinimumSize  ( m_TextAreaSize);
		scrPanel.setMaximumSize  ( m_TextAreaSize);
		scrPanel.setSize         ( m_TextAreaSize);

		c.gridwidth = 1;
		c.gridheight = 1;
		basePanel.add(scrPanel, c);

		return infoPanel;
	}

	/**
	 * Builds the three clinic rows, each limited to 80 characters; their text is saved to
	 * preferences on Save.
	 */
	private JPanel referringInfoPanel() {
		TitledGridBagPanel infoPanel = new TitledGridBagPanel(m_ClinicAreaDim, ResImg.L_CLINIC, 92, 8, false);
		infoPanel.setColor(Color.WHITE);
		JPanel basePanel = infoPanel.getSelectionPanelGridbag();

		TwoColumnPanel panel2 = new TwoColumnPanel();
		panel2.setBackground(Color.WHITE);
		JLabel nameLabel = new JLabel( ResImg.L_CLINIC_NAME );
		nameLabel.setForeground(ORDERFORM_LABEL_COLOR);

		m_clinicField = new HintTextField(20, 0,	ResImg.L_CLINIC_NAME);
				m_clinicField.setMaxLength(80);
				panel2.addRow(nameLabel, m_clinicField);

		JLabel emailLabel = new JLabel( ResImg.L_CLINIC_EMAIL);
		emailLabel.setForeground(ORDERFORM_LABEL_COLOR);
		m_emailField = new HintTextField(20, 0,	"example@email.com");
				m_emailField.setMaxLength(80);
				panel2.addRow(emailLabel, m_emailField);

		JLabel dentistLabel = new JLabel( ResImg.L_CONTACT_NAME );
		dentistLabel.setForeground(ORDERFORM_LABEL_COLOR);
		m_dentistField = new HintTextField(20, 0,	ResImg.L_CONTACT_NAME);
				m_dentistField.setMaxLength(80);
				panel2.addRow(dentistLabel, m_dentistField);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.ipadx = 0;
		c.ipady = 0;
		// Zero equals GridBagConstraints.REMAINDER, so the row panel takes the rest of the row and
		// column.
		c.gridheight = 0;
		c.gridwidth  = 0;
		c.anchor     = GridBagConstraints.NORTHEAST;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		basePanel.add( panel2, c );

		if (DEBUG) {
			basePanel.setBorder(BorderFactory.createLineBorder(Color.RED, 1));
			panel2.setBorder(BorderFactory.createLineBorder(Color.BLUE, 1));
		}

		return infoPanel;
	}



	/**
	 * Builds the patient rows: name and ID limited to 120 characters, age to 3, and a gender combo
	 * filled from ResResource.GENDER_STRINGS.
	 */
	private JPanel patientInfoPanel() {
		TitledGridBagPanel patientInfoPanel = new TitledGridBagPanel(m_PatientAreaDim, ResImg.L_PATIENT, 69, 8, false);
		patientInfoPanel.setColor(Color.WHITE);
		JPanel basePanel = patientInfoPanel.getSelectionPanelGridbag();

		TwoColumnPanel panel2 = new TwoColumnPanel();
		panel2.setBackground(Color.WHITE);
		JLabel patNameLabel = new JLabel(ResourceLabels.L_FirstName);

		JPanel labelPanel = PanelFactory.createEmptyPanel(0);
		labelPanel.setBackground(Color.WHITE);
		// Glue before the label pushes it toward the field side of its cell.
		labelPanel.add(Box.createHorizontalGlue());
		labelPanel.add(patNameLabel);
		patNameLabel.setForeground(ORDERFORM_LABEL_COLOR);
		m_patNameField = new HintTextField(20, 0, ResourceLabels.L_FirstName);
			m_patNameField.setMaxLength(120);
			panel2.addRow(labelPanel, m_patNameField);

		JLabel patIdLabel = new JLabel(ResourceLabels.L_PersonID);
		patIdLabel.setForeground(ORDERFORM_LABEL_COLOR);
		m_patIdField = new HintTextField(20, 0, ResourceLabels.L_PersonID);
			m_patIdField.setMaxLength(120);
			panel2.addRow(patIdLabel, m_patIdField);

		JLabel patAgeLabel = new JLabel( ResImg.L_PATIENT_AGE );
		patAgeLabel.setForeground(ORDERFORM_LABEL_COLOR);
		// A three-character limit allows ages up to 999.
		m_patAgeField = new HintTextField(3, 4, ResImg.L_PATIENT_AGE);
				m_patAgeField.setMaxLength(3);
				panel2.addRow(patAgeLabel, m_patAgeField);
		m_comboGender = PanelFactory.createComboBox(ResResource.GENDER_STRINGS);

		JLabel patGenderLabel = new JLabel(ResourceLabels.L_Gender);
		patGenderLabel.setForeground(ORDERFORM_LABEL_COLOR);
		panel2.addRow(patGenderLabel, m_comboGender);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.ipadx = 0;
		c.ipady = 0;
		c.gridheight = 0;
		c.gridwidth  = 0;
		c.anchor     = GridBagConstraints.NORTHEAST;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		basePanel.add( panel2, c );

		if (DEBUG) {
			basePanel.setBorder(BorderFactory.createLineBorder(Color.RED, 1));
			panel2.setBorder(BorderFactory.createLineBorder(Color.BLUE, 1));
		}

		return patientInfoPanel;
	}


	/**
	 * Builds the editable path field and the Browse button. A chooser result fills the field and
	 * enables Save; no listener here enables Save when a path is only typed.
	 */
	private JPanel orderFilePanel() {
		TitledGridBagPanel infoPanel = new TitledGridBagPanel(m_FileAreaDim, ResImg.L_SMILEDESIGN_REPORT_EXPORT_PANEL_TITLE, 0, 0, false);
		infoPanel.setColor(Color.WHITE);
		JPanel basePanel = infoPanel.getSelectionPanelGridbag();

		m_tfReportFilePath = new RxTextField(500, 0);
		m_tfReportFilePath.setEditable(true);
		m_btnFile = new JButton(RxText.L_BROWSE);
		m_btnFile.addActionListener(new ActionListener()
		{
			@Override public void actionPerformed(ActionEvent e) {
				String pdfFilePath = chooseFile(m_tfReportFilePath.getText());
				if (pdfFilePath != null)
				{
					m_tfReportFilePath.setText(pdfFilePath);
					m_ButtonOK.setEnabled(true);
					m_SaveEnabled = true;
				}
			}
		});

		GridBagConstraints c = new GridBagConstraints();

		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 10, 0, 10);
		c.weightx = 0.5;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.ipady = 0;

		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 2;
		// A weight of 120 against the button's 0 gives all extra width to the text field.
		c.weightx = 120;
		basePanel.add(m_tfReportFilePath, c);

		c.gridwidth = 1;
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 0;
		basePanel.add(m_btnFile, c);

		return infoPanel;
}


	/**
	 * Left empty because the OK button's own listener runs onCreateReport.
	 */
	@Override
	protected void onOK() {
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * After closing the dialog, the user can use the generated pdf file.
	 * @return PDF File of generated report
	 */
	public File getFile() {
		return m_pdfFile;
	}

	/**
	 * Must be set before Save is pressed to affect the exported data.
	 */
	public void setReportDataProvider(ReportDataProvider reportDataProvider)
	{
		m_ReportDataProvider = reportDataProvider;
	}

}
