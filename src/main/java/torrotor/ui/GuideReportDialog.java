/*
 * A modal dialog that gathers the data needed to produce a guide report PDF and hands it to
 * GuideReportGenerator. Four titled panels collect patient details, clinic contact details,
 * free-text notes and a target file path. The patient fields are prefilled from the CPatient
 * passed in, and the clinic fields, last folder and "open after save" choice are restored from a
 * user Preferences node. The Save button is enabled only while the path field is non-empty.
 * Pressing it loads the main and sub templates, handles overwriting an existing file, stores the
 * clinic fields back to the preferences and generates the PDF. The public tryToViewPdf opens the
 * recorded target file when the checkbox is ticked.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.implant.ImplantModelRenderer;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.TitledGridBagPanel;
import belsatec.ui.TwoColumnPanel;
import belsatec.uikit.HintTextField;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.implant.SectionUI;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;

import vallanix.res.ResResource;

import cyrerex.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * The constructor builds every component before filling in patient data, because fillPatientInfo
 * writes into fields that only exist after createGUI has run.
 */
@SuppressWarnings("serial")
public class GuideReportDialog extends RxDialog {
	AbstractUI		m_UI;
	JPanel			m_basePanel;
	JTextArea m_notesTextArea;


    ImplantModelRenderer	m_implantRenderer;
    
    BufferedImage TESTCODE_implantImage=null;
    ImageDisplayer TESTCODE_disp=null;


	/**
	 * refInfoAreaDim is shared by both the patient panel and the clinic panel, so they are laid
	 * out side by side at the same size.
	 */
	Dimension	commentAreaDim		= new Dimension(810, 158);
	Dimension	m_FileAreaDim			= new Dimension(810, 105);
	Dimension	refInfoAreaDim		= new Dimension(400, 180);
	Dimension	textAreaSize		= new Dimension(788, 94); //please adjust with above

	
	HintTextField m_clinicField;
	HintTextField m_emailField;
	HintTextField m_dentistField;

	RxTextField m_patNameField;
	RxTextField m_patIdField;
	RxTextField m_patAgeField;
	JComboBox   m_comboGender;
	
	public static final Color	ORDERFORM_LABEL_COLOR	= LAFConstants.WHITE_TEXT;
	public static final Color	LIST_BORDER_COLOR		= new Color(0xabab9f);

	IBaseProxy m_baseProxy;
	ImageController		m_imageController;

	Frame m_owner;
	CPatient m_currentPatient;
	
	RxTextField m_tfReportFilePath;
	JButton     m_btnFile;
	
	/**
	 * Path of the user-level Preferences node; every LAST_* key below is read and written under
	 * it.
	 */
	private String KEY_GUIDE_SETTINGS = "Romexis.Guide.Settings.ReportDlg";
	private static final String	LAST_USED_FOLDER = "Romexis.Guide.ReportDlg.LastUsedFolder";
	private static final String	LAST_CLINIC_NAME = "Romexis.Guide.ReportDlg.LastClinicName";
	private static final String	LAST_CLINIC_EMAIL = "Romexis.Guide.ReportDlg.LastClinicEmail";
	private static final String	LAST_CLINIC_CONTACT = "Romexis.Guide.ReportDlg.LastClinicContact";
	private static final String LAST_OPEN_PREFERENCE = "Romexis.Guide.ReportDlg.LastOpenPreference";
	private static final String GUIDE_REPORT_DEF = "RomexisGuideReport.pdf";
	/**
	 * Read during GUI construction to prefill fields; written when a file is chosen
	 * (LAST_USED_FOLDER) and when a report is generated (clinic fields and checkbox).
	 */
	private Preferences prefs;
	
	private JCheckBox m_checkOpenReport=null;
	/**
	 * Set by findTemplatesAndGeneratePdfReport to the path typed in the dialog; tryToViewPdf opens
	 * this file rather than the file returned by the generator.
	 */
	private File m_GeneratedReportFile = null;
	
	/**
	 * A separate frame that shows one BufferedImage inside a scroll pane. The frame becomes
	 * visible as soon as it is constructed.
	 */
	class ImageDisplayer extends JFrame implements ActionListener {

		BufferedImage bImage;

		private JMenuItem printItem;
		private JMenuItem closeItem;

		private class ImagePanel extends JPanel {

			/**
			 * Fills the whole panel with black first, so any area larger than the image shows
			 * black, then draws the image at the top-left corner.
			 */
			public void paint(Graphics g) {
				g.setColor(Color.black);
				g.fillRect(0, 0, getSize().width, getSize().height);
				g.drawImage(bImage, 0, 0, this);
			}

			/**
			 * Sizes the panel to the image so the scroll pane can scroll across the full image.
			 * The outer bImage must already be set when this runs.
			 */
			private ImagePanel() {
				setPreferredSize(new Dimension(bImage.getWidth(), bImage.getHeight()));
			}
		}

		/**
		 * Only the Close item has an effect. It empties the frame, hides it and drops the image
		 * reference; the frame itself is not disposed.
		 */
		public void actionPerformed(ActionEvent e) {

			Object target = e.getSource();

			if (target == printItem) {
				// printing is not implemented
			} // end if( target == printItem )
			else if (target == closeItem) {

				removeAll();
				setVisible(false);
				bImage = null;
			} // end if( target == closeItem )

		} // end actionPerformed()

		private JMenuBar createMenuBar() {

			JMenuBar menuBar = new JMenuBar();
			JMenu fileMenu = new JMenu("File");

			printItem = new JMenuItem("Print...");
			printItem.addActionListener(this);

			closeItem = new JMenuItem("Close");
			closeItem.addActionListener(this);

			fileMenu.add(printItem);
			fileMenu.add(new JSeparator());
			fileMenu.add(closeItem);
			menuBar.add(fileMenu);

			return (menuBar);
		}// end createMenuBar()

		ImageDisplayer(BufferedImage bImage) {

			// This must come before the ImagePanel is created, because that panel's constructor
			// reads bImage to compute its preferred size.
			this.bImage = bImage;
			setTitle("Off-screen Canvas3D Snapshot");
			setJMenuBar(createMenuBar());
			ImagePanel imagePanel = new ImagePanel();
			JScrollPane scrollPane = new JScrollPane(imagePanel);
			// The viewport is fixed at 700x700, so larger images scroll and smaller ones sit on a
			// black margin.
			scrollPane.getViewport().setPreferredSize(new Dimension(700, 700));
			getContentPane().add(scrollPane);
			pack();
			setVisible(true);

		} // end constructor()

	}// end class ImageDisplayer
	
	
	/**
	 * @param ui
	 *            Owning UI.
	 * @param owner
	 *            Owning frame.
	 * @param baseProxy
	 * @param imageController
	 * @param cPatient
	 *            Current patient.
	 */
	public GuideReportDialog(AbstractUI ui, Frame owner, IBaseProxy baseProxy, ImageController imageController, CPatient cPatient) {
		super(owner, ResImg3D.L_CREATE_IMPLANT_REPORT, true, true);
		m_UI = ui;
		m_owner = owner;
		m_baseProxy = baseProxy;
		m_imageController = imageController; 
		m_currentPatient = cPatient;
		
		// This must run before createGUI, because the panel builders read the saved clinic fields,
		// folder and checkbox state from prefs.
		prefs = Preferences.userRoot().node(KEY_GUIDE_SETTINGS);

		createGUI();

		// cPatient must be non-null here; fillPatientInfo calls methods on it directly.
		fillPatientInfo(cPatient);
		
		Dimension dim = new Dimension(300, 300);

		setSize(dim);
		// pack resizes the dialog to its content's preferred size, replacing the 300x300 set just
		// before.
		pack();
		validate();
		setLocationRelativeTo(owner);
	}

	public static void main(String[] argh) {
		UITools.setRomexisLookAndFeel();
		Person person = new Person();
		person.setFirstName("Etunimi");
		person.setLastName("Sukunimi");
		person.setPersonID(1234);

		CPatient cpatient = new CPatient(person, null);

		GuideReportDialog dlg = new GuideReportDialog(null, null, null, null,cpatient);
		dlg.setVisible(true);

	}

	/**
	 * Stacks three rows vertically with 10-pixel fillers between them: patient and clinic panels
	 * side by side, then the notes panel, then the file panel. After that it adds the OK/Cancel
	 * row and turns OK into the Save button.
	 */
	private void createGUI() {
		m_basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JPanel infoInputPanelHolder = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				
		// Patient info panel
		JPanel patientInfoPanel = patientInfoPanel();
		
		// Referring person info panel
		JPanel referringListPanel = referringInfoPanel();

		infoInputPanelHolder.add(patientInfoPanel);
		infoInputPanelHolder.add(PanelFactory.createFillerX(10));
		infoInputPanelHolder.add(referringListPanel);

		m_basePanel.add(PanelFactory.createFillerY(10));
		m_basePanel.add(infoInputPanelHolder);

		JPanel commentAndPreview = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		JPanel commentPanel = commentPanel();
		
		commentPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		m_basePanel.add(PanelFactory.createFillerY(10));
		
		commentAndPreview.add(commentPanel);
		m_basePanel.add(commentAndPreview);

		JPanel orderFilePanel = orderFilePanel();

		m_basePanel.add(PanelFactory.createFillerY(10));

		m_basePanel.add(orderFilePanel);

		add(m_basePanel);

		// This creates the inherited m_ButtonOK, so every use of the button in this method must
		// come after it.
		addOkCancelPanel();

		m_ButtonOK.setEnabled(false);
		m_ButtonOK.setText(RxText.L_SAVE);
		m_ButtonOK.addActionListener(new AbstractAction (){
			@Override
			public void actionPerformed(ActionEvent ae) {
				onButtonOkPress();
			}});
		// The casts below rely on each panel builder returning a TitledGridBagPanel, which they
		// all do.
		UsageTrackingTools.register(m_ButtonOK, "RxText.L_BROWSE", "GuideReportDialog");
		((TitledGridBagPanel) patientInfoPanel).setTitleColor(LAFConstants.WHITE69);
		((TitledGridBagPanel) referringListPanel).setTitleColor(LAFConstants.WHITE69);
		((TitledGridBagPanel) commentPanel).setTitleColor(LAFConstants.WHITE69);
		((TitledGridBagPanel) orderFilePanel).setTitleColor(LAFConstants.WHITE69);
	   
		// The path field already holds text before its DocumentListener is attached, so the
		// initial enabled state has to be computed explicitly here.
		tryEnableGenerateBtn();
	}
	
	/**
	 * Enables Save for any non-empty path text. It does not check whether the path is valid or
	 * writable; for example, a single space still enables the button.
	 */
	protected void tryEnableGenerateBtn() {
		boolean targetPathSelected = !m_tfReportFilePath.getText().isEmpty();
		m_ButtonOK.setEnabled(targetPathSelected);
	}
	
	/**
	 * Referring person fields.
	 */
	private JPanel referringInfoPanel() {
		// Builds the clinic name, contact and email rows, each limited to 50 characters and
		// prefilled from the last values saved, or empty if none were saved.
		TitledGridBagPanel infoPanel = new TitledGridBagPanel(refInfoAreaDim, ResImg.L_CLINIC, 98, 8, true);
		infoPanel.setColor(Color.WHITE);
		
		JPanel basePanel = infoPanel.getSelectionPanelGridbag();

		TwoColumnPanel panel = new TwoColumnPanel();
		panel.setBackground(Color.WHITE);
		

		// Name
		JLabel nameLabel = new JLabel(ResImg3D.TIP_NAME);
		nameLabel.setForeground(ORDERFORM_LABEL_COLOR);

		m_clinicField = new HintTextField(20, 0, ResImg3D.TIP_NAME);
		m_clinicField.setMaxLength(50);
		String prevClinicName = prefs.get(LAST_CLINIC_NAME, "");
		m_clinicField.setText(prevClinicName);
		panel.addRow(nameLabel, m_clinicField);
		
		// Contact
		JLabel dentistLabel = new JLabel(ResImg3D.L_CONTACT_NAME);
		dentistLabel.setForeground(ORDERFORM_LABEL_COLOR);

		m_dentistField = new HintTextField(20, 0, ResImg3D.TIP_NAME);
		
		m_dentistField.setMaxLength(50);
		String prevClinicContact = prefs.get(LAST_CLINIC_CONTACT, "");
		m_dentistField.setText(prevClinicContact);
		panel.addRow(dentistLabel, m_dentistField);
		
		// Email
		JLabel emailLabel = new JLabel(ResImg3D.L_CONTACT_EMAIL);
		emailLabel.setForeground(ORDERFORM_LABEL_COLOR);

		m_emailField = new HintTextField(20, 0, "example@email.com");
		m_emailField.setMaxLength(50);
		String prevClinicEmail = prefs.get(LAST_CLINIC_EMAIL, "");
		m_emailField.setText(prevClinicEmail);
		panel.addRow(emailLabel, m_emailField);
		

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.ipadx = 0;
		c.ipady = 0;
		// A gridwidth and gridheight of 0 equal GridBagConstraints.REMAINDER, so the two-column
		// panel is the last cell in both its row and its column.
		c.gridheight = 0;
		c.gridwidth = 0;
		c.anchor = GridBagConstraints.NORTHEAST;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		basePanel.add(panel, c);

		return infoPanel;
	}
	
	/**
	 * Copies the patient's data into the editable fields. The report later reads the fields, not
	 * the CPatient, so any edits the user makes here are what get printed.
	 */
	private void fillPatientInfo(CPatient patient) {
		String fn = patient.getFirstName().trim();
		String ln = patient.getLastName().trim();
		// First and last names are trimmed and joined by one space. For example, "Jane " and "
		// Doe" give "Jane Doe", and an empty first name gives " Doe".
		String patientName = fn + " " + ln;
		
		m_patNameField.setText(patientName);
		
		// A global setting, defaulting to 0, selects which ID form getDispID returns.
		// getDefaultReportFileName uses the same setting so the file name matches this field.
		int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
		String patientId = patient.getDispID(pidUsage);
		
		m_patIdField.setText(patientId);
		
		String patAge = patient.getAge();
		m_patAgeField.setText(patAge);
		
		String gender = patient.getGender();
		// Selects the combo entry whose position in GENDER_CODES matches the patient's gender
		// code.
		UITools.setComboBoxSelection(m_comboGender, ResResource.GENDER_CODES, gender);
		
	}

	/**
	 * Patient information panel
	 */
	private JPanel patientInfoPanel() {
		TitledGridBagPanel patientInfoPanel = new TitledGridBagPanel(refInfoAreaDim, ResImg.L_PATIENT, 71, 8, true);
		patientInfoPanel.setColor(Color.WHITE);

		JPanel basePanel = patientInfoPanel.getSelectionPanelGridbag();

		TwoColumnPanel panel = new TwoColumnPanel();
		panel.setBackground(Color.WHITE);

		// Name
		JLabel patNameLabel = new JLabel(ResImg3D.TIP_NAME);
		patNameLabel.setForeground(ORDERFORM_LABEL_COLOR);
		m_patNameField = new HintTextField(21, 0, ResImg3D.TIP_NAME);
		m_patNameField.setMaxLength(50);
		panel.addRow(patNameLabel, m_patNameField);

		// ID
		JLabel patIdLabel = new JLabel(ResImg3D.L_PATIENT_ID);
		patIdLabel.setForeground(ORDERFORM_LABEL_COLOR);
		m_patIdField = new HintTextField(21, 0, ResImg3D.L_PATIENT_ID);
		m_patIdField.setMaxLength(50);
		panel.addRow(patIdLabel, m_patIdField);
		
		// Age
		JLabel patAgeLabel = new JLabel(ResImg3D.L_PATIENT_AGE);
		patAgeLabel.setForeground(ORDERFORM_LABEL_COLOR);
		// Age is a narrow field capped at 5 characters, unlike the 50-character name and ID
		// fields.
		m_patAgeField = new HintTextField(6, 4, ResImg3D.L_PATIENT_AGE);
		m_patAgeField.setMaxLength(5);
		panel.addRow(patAgeLabel, m_patAgeField);

		// Gender
		JLabel patGenderLabel = new JLabel(ResImg3D.L_PATIENT_GENDER);
		patGenderLabel.setForeground(ORDERFORM_LABEL_COLOR);
		// The combo shows GENDER_STRINGS. findTemplatesAndGeneratePdfReport maps the selection
		// back through GENDER_CODES to get the text for the report.
		m_comboGender = PanelFactory.createComboBox(ResResource.GENDER_STRINGS);
		panel.addRow(patGenderLabel, m_comboGender);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.ipadx = 0;
		c.ipady = 0;
		c.gridheight = 0;
		c.gridwidth = 0;
		c.anchor = GridBagConstraints.NORTHEAST;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		basePanel.add(panel, c);

		return patientInfoPanel;
	}


	/*
	 * Comment area
	 */
	private JPanel commentPanel() {
		// Builds the notes area. Its scroll pane is locked to textAreaSize and right-aligned by
		// glue inside nested box panels.
		TitledGridBagPanel infoPanel = new TitledGridBagPanel(commentAreaDim, ResImg.L_COMMENTS, 0, 0, true);
		infoPanel.setColor(Color.WHITE);

		JPanel basePanel = infoPanel.getSelectionPanelGridbag();
		GridBagConstraints c = new GridBagConstraints();

		c.fill = GridBagConstraints.HORIZONTAL;
		JPanel vertPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		vertPanel.setBackground(Color.WHITE);
		JPanel horPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		horPanel.setBackground(Color.WHITE);

		JScrollPane scrPanel = new JScrollPane();

		// The 1x1 row and column counts have no effect on layout because the scroll pane's fixed
		// size decides the visible area. Word wrapping keeps the text within that width.
		m_notesTextArea = new JTextArea(1, 1); // rows, columns
		m_notesTextArea.setLineWrap(true);
		m_notesTextArea.setWrapStyleWord(true);
		scrPanel.getViewport().add(m_notesTextArea);
		scrPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		// Setting preferred, minimum and maximum sizes to the same value stops BoxLayout from
		// stretching or shrinking the notes box.
		scrPanel.setPreferredSize(textAreaSize);
		scrPanel.setMinimumSize(textAreaSize);
		scrPanel.setMaximumSize(textAreaSize);
		scrPanel.setSize(textAreaSize);

		horPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		horPanel.setBackground(Color.WHITE);
		horPanel.add(Box.createHorizontalGlue());
		horPanel.add(scrPanel);

		vertPanel.add(horPanel);

		JPanel outerHorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		outerHorPanel.setBackground(Color.WHITE);
		outerHorPanel.add(vertPanel);
		outerHorPanel.add(PanelFactory.createFillerX(0));

		c.insets = new Insets(0, 10, 10, 10);
		c.weightx = 0.5;

		c.fill = GridBagConstraints.HORIZONTAL;
		c.ipady = 0;
		c.gridwidth = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.gridy = 0;
		c.gridx = 0;

		basePanel.add(outerHorPanel, c);
		return infoPanel;

	}

	/**
	 * Strips characters that are not allowed in file names, plus spaces. For example, "van der
	 * Berg" becomes "vanderBerg" and "a/b:c" becomes "abc", while letters outside ASCII are kept.
	 */
	private String sanitize(String s) {
		String invalidCharRemoved = s.replaceAll("[\\\\/:*?\"<>| ]",""); // allows eg Finnish letters
		return invalidCharRemoved;
	}
	
	

	/**
	 * File location panel
	 */
	private JPanel orderFilePanel() {
		// Builds the path field, the Browse button and the open-after-save checkbox. The field
		// starts as the last used folder plus a default file name.
		TitledGridBagPanel infoPanel = new TitledGridBagPanel(m_FileAreaDim, ResImg3D.L_SAVE_IMPLANT_REPORT_TO_FILE, 0, 0, true);
		infoPanel.setColor(Color.WHITE);

		JPanel basePanel = infoPanel.getSelectionPanelGridbag();

		m_tfReportFilePath = new RxTextField(500,0);
		// When no folder has been saved, this falls back to the working directory's absolute path,
		// which ends in "."; the joined path still points to the same directory.
		String folder = prefs.get(LAST_USED_FOLDER, new File(".").getAbsolutePath());
		String repName = getDefaultReportFileName();
		String reportFilePath = folder + File.separator + repName;
		m_tfReportFilePath.setText(reportFilePath);
		m_btnFile = new JButton(RxText.L_BROWSE);
		m_btnFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A null return means the chooser was cancelled, so the current text stays
				// unchanged.
				String pdfFilePath = chooseFile(m_tfReportFilePath.getText());
				if (pdfFilePath != null) {
					m_tfReportFilePath.setText(pdfFilePath);
				}
			}
		});
		UsageTrackingTools.register(m_btnFile, "RxText.L_BROWSE", "GuideReportDialog");
		// Every edit, whether typed or set by Browse, re-evaluates whether Save is enabled.
		m_tfReportFilePath.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				tryEnableGenerateBtn();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				tryEnableGenerateBtn();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				tryEnableGenerateBtn();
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
		// The text field's weight of 120 against the button's 0 gives all extra width to the
		// field.
		c.weightx = 120;
		basePanel.add(m_tfReportFilePath, c);
		c.gridwidth = 1;
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 0;
		basePanel.add(m_btnFile, c);
		
		JPanel checkHolder = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		checkHolder.setOpaque(false);
		m_checkOpenReport = new JCheckBox(ResImg3D.L_IMPLANT_REPORT_OPEN_AFTER_SAVE);
		// Defaults to ticked the first time. The choice is stored only when a report is actually
		// generated.
		boolean prevOpenPreference = prefs.getBoolean(LAST_OPEN_PREFERENCE, true); 
		m_checkOpenReport.setSelected(prevOpenPreference);
		m_checkOpenReport.setOpaque(false);
		m_checkOpenReport.setForeground(LAFConstants.WHITE_TEXT);
		
		checkHolder.add(PanelFactory.createFillerX(10));
		checkHolder.add(m_checkOpenReport);
		infoPanel.add(checkHolder);
		
		UsageTrackingTools.register(m_checkOpenReport, "ResImg3D.L_IMPLANT_REPORT_OPEN_AFTER_SAVE", "GuideReportDialog");

		return infoPanel;
	}
	
	/**
	 * Returns the fixed default name when there is no patient. Otherwise it builds
	 * id_last_first_part_yyyyMMdd.pdf from today's date with sanitized names, such as
	 * "<id>_Doe_Jane_<part>_<yyyyMMdd>.pdf" for Jane Doe.
	 */
	private String getDefaultReportFileName() {
		String repName = GUIDE_REPORT_DEF;
		if (m_currentPatient != null) {
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			Date date = new Date();
			// Get patient id
			int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
			repName = m_currentPatient.getDispID(pidUsage) + "_" + sanitize(m_currentPatient.getLastName()) + "_" +	sanitize(m_currentPatient.getFirstName()) + "_" + ResImg3D.L_IMPLANTREPORT_PART_OF_FILENAME + "_" + dateFormat.format(date) + ".pdf";
		}
		return repName;
	}

	/**
	 * Opens a save dialog for a PDF starting from the given path. It returns the chosen absolute
	 * path, always ending in .pdf, or null when cancelled.
	 */
	private String chooseFile(String initialFilePath) {
		RxFileFilter filter = new RxFileFilter("pdf", ResImg3D.L_IMPLANT_REPORT_FILES_FILEFILTER + " (*.PDF)");
		
		if (initialFilePath == null || initialFilePath.isEmpty()) {
			// An empty field is rebuilt the same way orderFilePanel builds the initial path.
			initialFilePath = prefs.get(LAST_USED_FOLDER, new File(".").getAbsolutePath()) + File.separator + getDefaultReportFileName();
		}
		File pdfFile = new File(initialFilePath);
		File initialFolder = null;
		
		// If the text names an existing directory, the chooser opens in it with the default file
		// name. Otherwise the parent of the typed path is used as the folder and its last segment
		// as the file name.
		if (pdfFile.exists() && pdfFile.isDirectory()) {
			initialFolder = pdfFile;
			pdfFile = new File(initialFolder, getDefaultReportFileName());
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
		
		File[] files = UITools.openFileChooser(this, filter, initialFolder, ResImg3D.L_IMPLANT_REPORT_SAVE_TO_PDF_FILE, null, multiSelectionEnabled,
				isLoadDialog, showImagePreview, onlyDirectories, acceptAllFileFilter, forceUseSystem, -1, initialFileName);
		
		// Both a null result and an empty array are treated as a cancel.
		if (files == null || files.length == 0) return null;
		
		File file = files[0];
		// The folder is remembered as soon as a file is picked, even if no report is generated
		// afterwards.
		prefs.put(LAST_USED_FOLDER, file.getParentFile().getAbsolutePath());
		
		String filePath = file.getAbsolutePath();
		// The check ignores case, so "scan.PDF" is kept as is while "scan" becomes "scan.pdf".
		if (!filePath.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
			filePath = filePath + ".pdf";
		}
		
		return filePath;
	}
	
	/**
	 * OK button action.
	 */
	private void onButtonOkPress() {
	
		// Runs template loading, file checks and PDF generation directly in the button's event
		// handler.
		findTemplatesAndGeneratePdfReport();
	}
	
	
	
	/**
	 *	If templates exist, generate the PDF report 
	 */
	private File findTemplatesAndGeneratePdfReport() {
		RxLogWriter.LOG.debug("GuideReportDialog:findTemplatesAndGeneratePdfReport:called");
		File pdfFile = null;
		
		try{
			String GUIDE_MAIN_JASPER_TEMPLATE = "MainGuideReport";
			String GUIDE_SUB_JASPER_TEMPLATE = "GuideSubreport";
			
			GuideReportGenerator pdfGenerator = new GuideReportGenerator(m_UI, this, m_baseProxy, m_imageController, TESTCODE_implantImage,this);

			// The static library loader runs before either template is loaded.
			GuideReportGenerator.loadJasperLibraries();
			boolean mainReportLoaded = false;
			boolean subReportLoaded = false;
					
			mainReportLoaded = pdfGenerator.loadMainReport(GUIDE_MAIN_JASPER_TEMPLATE);
			subReportLoaded = pdfGenerator.loadSubReport(GUIDE_SUB_JASPER_TEMPLATE);
			
			// The main template is checked first, so when both templates are missing only the main
			// template's name is reported.
			if (!mainReportLoaded) {
				RxLogWriter.LOG.info("ERROR Template not found, cannot generate Order PDF: " + GUIDE_MAIN_JASPER_TEMPLATE);
				JOptionPane.showMessageDialog(m_owner, ResImg3D.MSG_REPORT_TEMPLATE_MISSING + " " + GUIDE_MAIN_JASPER_TEMPLATE, ResImg3D.L_IMPLANT_REPORT, JOptionPane.INFORMATION_MESSAGE);
			} else if (!subReportLoaded) {
				RxLogWriter.LOG.info("ERROR Template not found, cannot generate Order PDF: " + GUIDE_SUB_JASPER_TEMPLATE);
				JOptionPane.showMessageDialog(m_owner, ResImg3D.MSG_REPORT_TEMPLATE_MISSING + " " + GUIDE_SUB_JASPER_TEMPLATE, ResImg3D.L_IMPLANT_REPORT, JOptionPane.INFORMATION_MESSAGE);
			} else {
				String patientName = m_patNameField.getText();
				String patientId = m_patIdField.getText();
				String patientAge = m_patAgeField.getText();
				String patientGenderCode = UITools.getSelectedComboBoxCode(m_comboGender, ResResource.GENDER_CODES);
				String patientGender = UITools.getTextForCode(patientGenderCode,ResResource.GENDER_CODES, ResResource.GENDER_STRINGS);
				
				pdfGenerator.setCurrentPatient(patientName, patientId, patientAge, patientGender);
				
				// The generator receives the absolute target path before any overwrite check,
				// whether or not generation then happens.
				if (m_tfReportFilePath.getText() != null && !m_tfReportFilePath.getText().isEmpty()) {
					File targetFile = new File(m_tfReportFilePath.getText());
					pdfGenerator.setTargetFile(targetFile.getAbsolutePath());
					// An existing regular file triggers a yes/no prompt. Answering no skips
					// generation without any further message.
					if (targetFile.exists() && targetFile.isFile()) {
						RxLogWriter.LOG.info("Target file already exists " + targetFile.getAbsolutePath());
						int result = JOptionPane.showConfirmDialog(m_owner,ResImg3D.MSG_OVERWRITE_EXISTING_REPORT, RxText.Q_ARE_YOU_SURE, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if (result == JOptionPane.YES_OPTION) {
							// isFileLocked opens the file for writing, so once it returns false
							// the existing content has already been truncated.
							if (isFileLocked(targetFile)) {
								RxLogWriter.LOG.info("Target file locked, cannot write raport PDF to " + targetFile.getAbsolutePath());
								JOptionPane.showMessageDialog(m_owner,ResImg3D.MSG_CANNOT_WRITE_TO_EXISTING_FILE, ResImg3D.L_IMPLANT_REPORT, JOptionPane.INFORMATION_MESSAGE);
							} else {
								RxLogWriter.LOG.info("Target file existed but overwritten...");
								pdfFile = generatePdf(pdfGenerator);
							}
						}
					} else {
						pdfFile = generatePdf(pdfGenerator);
					}
					// This is recorded even when the overwrite was declined or refused, so
					// tryToViewPdf may then open whatever file already exists at that path.
					m_GeneratedReportFile = targetFile;
				}
			}
			
			// In a development environment, fall back to a previously produced temp file
			if (pdfFile == null) {
				// Only when nothing was generated and the development property is set does the
				// method return a temp-folder orderPDF.pdf, and only if that file exists.
				boolean dev_env = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
				if (dev_env == true) {
					pdfFile = new File(FileTools.getTempDir()+FileTools.getFileSeparator()+"GuideTemp"+FileTools.getFileSeparator()+"orderPDF.pdf");
					if (pdfFile.isFile()) {
						return pdfFile;
					} else {
						return null;
					}
				} else {
					return pdfFile;
				}
			} else {
				return pdfFile;
			}
			
		}catch(Exception e){
			// Any exception is logged, and the method falls through to return whatever pdfFile
			// held at that point, which is null if generation never finished.
			RxLogWriter.LOG.catching(e);
		}
		return pdfFile;
	}


	/**
	 * Saves the clinic fields and the checkbox state before generating, so they prefill the dialog
	 * next time even if generation fails.
	 */
	private File generatePdf(GuideReportGenerator pdfGenerator) {
		prefs.put(LAST_CLINIC_NAME, m_clinicField.getText());
		prefs.put(LAST_CLINIC_EMAIL, m_emailField.getText());
		prefs.put(LAST_CLINIC_CONTACT, m_dentistField.getText());
		prefs.putBoolean(LAST_OPEN_PREFERENCE, m_checkOpenReport.isSelected());
		
		try {
			// Flush failures are ignored, so generation still proceeds.
			prefs.flush();
		} catch (BackingStoreException e) {}
		
		File pdfFile = pdfGenerator.generateReportPdf(m_notesTextArea.getText(), m_clinicField.getText(), m_emailField.getText(), m_dentistField.getText());
		return pdfFile;
	}
	
	/**
	 * Does nothing unless the checkbox is ticked or the recorded file exists. It tries the
	 * desktop's default PDF handler first, then a Windows cmd "start" command, and shows a warning
	 * only if both fail.
	 */
	public void tryToViewPdf() {
		if (!m_checkOpenReport.isSelected()) {
			return;
		}
		
		File pdfFile = m_GeneratedReportFile;

		try {
			if (pdfFile != null && pdfFile.exists()) {
				// The canonical path is used for both the desktop call and the quoted shell
				// command. Resolving it can throw, which the outer catch handles.
				String filename = pdfFile.getCanonicalPath();

				RxLogWriter.LOG.debug("Guide Report: attachment/pdf:calling desktop:" + filename);

				if (pdfFile.exists()) {
					try {
						Desktop.getDesktop().open(new File(filename));
					} catch (Exception ex) {
						try {
							// The path is wrapped in quotes so paths containing spaces survive,
							// and "view" fills the window-title argument of start.
							String cmd = "cmd /c start \"view\" \"" + filename
									+ "\"";
							RxLogWriter.LOG.debug(cmd);
							Runtime.getRuntime().exec(cmd);
						} catch (Exception exx) {
							RxLogWriter.LOG.error(exx);
							JOptionPane.showMessageDialog(m_owner, ResImg3D.MSG_FAILED_TO_OPEN_PDF,ResImg3D.L_IMPLANT_REPORT, JOptionPane.WARNING_MESSAGE); 
						}
					}
				}
			}
	
			RxLogWriter.LOG.debug("JT Report: attachment/pdf:return from desktop");
	
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(m_owner,	ResImg3D.MSG_FAILED_TO_OPEN_PDF,	ResImg3D.L_IMPLANT_REPORT, JOptionPane.WARNING_MESSAGE);
		}
	}


	/**
	 * Reports a file as locked when it cannot be opened for writing. Opening a FileOutputStream
	 * without append also truncates the file, so this must only run after the user has agreed to
	 * overwrite.
	 */
	private boolean isFileLocked(File file) {
		boolean isFileLocked = true;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			isFileLocked = false;
		} catch (IOException e) {
			// Don't care, file already exists and it cannot be opened for (over)writing, let's pretend it's locked
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					RxLogWriter.LOG.catching(e);
				}
			}
		}
		return isFileLocked;
	}


	
	/**
	 * Close form.
	 */
	public void closeDialog() {
		// Close dialog
		onCancel();
	}

	/**
	 * Needs override.
	 */
	@Override
	protected void onOK() {
	}
	
	@Override
	protected  void onCancel() {
		// This casts m_UI to SectionUI, so the owning UI must be a SectionUI. It passes false to
		// selectGuideReportButton on every cancel, including through closeDialog.
		super.onCancel();
		((SectionUI) m_UI).selectGuideReportButton(false);
	}

	/** Help. */
	@Override
	protected int getHelpCode()
	{
		return 0;
	}
	
}
