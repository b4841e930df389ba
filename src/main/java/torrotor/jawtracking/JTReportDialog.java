/*
 * Builds a modal dialog that gathers everything needed for a jaw tracking PDF report and then
 * writes the report through JTReportGenerator. The caller constructs the dialog with the patient,
 * snapshot and coordinate data, then fills two multi-select tables through setRecordings and
 * setMeasurements. The user edits patient and clinic fields, picks rows, adds notes and chooses a
 * target path, and each change re-runs tryEnableGenerateBtn to decide whether Save is enabled. On
 * Save, findTemplatesAndGeneratePdfReport loads both report templates, copies the selected rows
 * and the current field values into the generator, and checks for overwriting before generatePdf
 * writes the file and offers a preview.
 */
package torrotor.jawtracking;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.vecmath.Matrix4d;

import belsatec.res.img.ResImg;
import belsatec.ui.TitledGridBagPanel;
import belsatec.ui.TwoColumnPanel;
import belsatec.uikit.HintTextField;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;

import vallanix.res.ResResource;

import cyrerex.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.types.CAnnotation;
import sellemex.types.Record;
import sellemex.typesg.AnnotationVertex;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Dialog for creating a jaw tracking PDF report.
 *
 */

public class JTReportDialog extends RxDialog {

	/**
	 * Vertical container that holds every section, stacked in the order createGUI adds them.
	 */
	JPanel m_basePanel;
	JTextArea m_notesTextArea;
	RxTable m_RecordingsTable;
	RxTable m_PoiTable;
	/**
	 * Each table has exactly one column, and setRecordings and updateAnnotationList reuse these
	 * arrays so the column count stays one when data is replaced.
	 */
	private String[] m_RecordingHeaders = new String[] { "Recordings" };
	private String[] m_PoiHeaders = new String[] { "POIs" };
	/**
	 * 788 by 94 pixels, set as the preferred, minimum and maximum size of both table scroll panes,
	 * so the lists never grow with their row count and extra rows scroll instead.
	 */
	private Dimension m_ListSize = new Dimension(438 + 350, 94);
	/**
	 * Outer size shared by the recordings, POI and comment sections.
	 */
	Dimension commentAreaDim = new Dimension(810, 150);
	Dimension m_FileAreaDim = new Dimension(810, 75);
	/**
	 * Shared by the patient panel and the clinic panel, which sit side by side.
	 */
	Dimension refInfoAreaDim = new Dimension(400, 170);
	/**
	 * Fixed size of the notes scroll pane, the same as the table lists.
	 */
	Dimension textAreaSize = new Dimension(438 + 350, 94);
	HintTextField m_clinicField;
	HintTextField m_emailField;
	HintTextField m_dentistField;
	RxTextField m_patNameField;
	RxTextField m_patIdField;
	RxTextField m_patAgeField;
	JComboBox m_comboGender;
	public static final Color ORDERFORM_LABEL_COLOR = LAFConstants.WHITE_TEXT;
	public static final Color LIST_BORDER_COLOR = new Color(171, 171, 159);
	/**
	 * Kept as fields so setRecordings and updateAnnotationList can swap in new data vectors after
	 * the GUI exists.
	 */
	JTObjTableModel m_RecordingTableModel;
	JTObjTableModel m_PoiTableModel;
	/**
	 * Last list passed to setRecordings; each table row wraps one of its records.
	 */
	ArrayList<Record> m_Records;
	/**
	 * Created lazily and only ever appended to, so repeated setMeasurements calls accumulate rows.
	 */
	ArrayList<SurfaceMeasurement> m_measAnnotations;
	IBaseProxy m_baseProxy;
	CPatient m_currentPatient;
	BufferedImage m_snapShot;
	/**
	 * Holds the full path of the target PDF file rather than a folder; whether it is empty is one
	 * of the three conditions for enabling Save.
	 */
	RxTextField m_Folder;
	JButton m_btnFile;
	/**
	 * Name of the preferences node under the user root that stores the last used folder.
	 */
	private String KEY_JAWTRACKING_SETTINGS = "Romexis.JawTracking.Settings.ReportDlg";
	private final static String LAST_USED_FOLDER = "Romexis.JawTracking.ReportDlg.LastUsedFolder";
	/**
	 * File name appended when the user picks a directory instead of a file.
	 */
	private static final String JT_REPORT_DEF = "RomexisJawTrackingReport.pdf";
	private Preferences prefs;

	/**
	 * Forwarded unchanged to the JTReportGenerator constructor.
	 */
	int m_lowerGroupId = 0;
	/**
	 * May be null, as the demo in main passes; handed to the generator as is.
	 */
	Matrix4d m_UserCoordinateSystem = null;

	private boolean m_UseCalibration;

	/**
	 * createGUI must run before fillPatientInfo because the text fields and combo box are created
	 * there, and cPatient must be non-null since fillPatientInfo dereferences it. Both tables show
	 * four blank placeholder rows until setRecordings and setMeasurements are called.
	 */
	public JTReportDialog(Frame owner, IBaseProxy baseProxy, CPatient cPatient, int lowerGroupId, BufferedImage snapShot, Matrix4d userCS, boolean useCalibration) {
		super(owner, "Create Jaw Tracking Report", true, true);
		m_baseProxy = baseProxy;
		m_currentPatient = cPatient;
		m_lowerGroupId = lowerGroupId;
		m_snapShot = snapShot;
		m_UserCoordinateSystem = userCS;
		m_UseCalibration = useCalibration;
		prefs = Preferences.userRoot().node(KEY_JAWTRACKING_SETTINGS);
		createGUI();
		fillPatientInfo(cPatient);
		Dimension dim = new Dimension(300, 300);
		setSize(dim);
		setResizable(true);
		// pack sizes the dialog to its components' preferred sizes, so the final size follows the
		// fixed panel dimensions rather than the 300 by 300 set just before.
		pack();
		validate();
		setLocationRelativeTo(owner);
	}

	/**
	 * Stand-alone demo that opens the dialog with no owner, proxy or snapshot, three sample
	 * records and eight sample measurements.
	 */
	public static void main(final String argh[]) {
		UITools.setRomexisLookAndFeel();
		Person person = new Person();
		person.setFirstName("Etunimi");
		person.setLastName("Sukunimi");
		person.setPersonID(1234);
		CPatient cpatient = new CPatient(person,null);

		// Built before the data setters because those need the table models that createGUI
		// creates.
		JTReportDialog dlg = new JTReportDialog(null, null, cpatient, 0, null, null, false);

		ArrayList<Record> records = new ArrayList<Record>();
		records.add(new Record(1,null));
		records.add(new Record(2,null));
		records.add(new Record(3,null));
		records.get(0).setComment("Record 1");
		records.get(1).setComment("K\u00ef\u00bf\u00bdytt\u00ef\u00bf\u00bdj\u00ef\u00bf\u00bdn oma recording kommentti");
		records.get(2).setComment("Record 3");
		dlg.setRecordings(records);

		Transform3D tfx = new Transform3D();
		tfx.setIdentity();
		ArrayList<SurfaceMeasurement> measurements = new ArrayList<SurfaceMeasurement>();
		int imageId = 999;
		int lowerId = 1;
		int Toggler = lowerId; // alempi instrumentti
		CAnnotation canno;
		// lets try adding pois
		ArrayList<SurfaceMeasurement> measPois = new ArrayList<SurfaceMeasurement>();
		// Each of these four measurements gets one vertex whose surface overlay id is set to
		// Toggler.
		SurfaceMeasurement spoi1 = new SurfaceMeasurement(imageId, "Point 0", 61, 0, Toggler);
		canno = spoi1.getCAnnotation();
		canno.addVertex(12, 13, 12);
		canno.getVertices().getLast().setSurfaceOverlayID(Toggler);
		canno.setText("eka mittapiste");
		measPois.add(spoi1);
		SurfaceMeasurement spoi2 = new SurfaceMeasurement(imageId, "Point 1", 61, 0, Toggler);
		canno = spoi2.getCAnnotation();
		canno.addVertex(12, 13, 12);
		canno.getVertices().getLast().setSurfaceOverlayID(Toggler);
		canno.setText("toinen mittapiste");
		measPois.add(spoi2);
		SurfaceMeasurement spoi3 = new SurfaceMeasurement(imageId, "Point 2", 61, 0, Toggler);
		canno = spoi3.getCAnnotation();
		canno.addVertex(12, 13, 12);
		canno.getVertices().getLast().setSurfaceOverlayID(Toggler);
		canno.setText("kolmas mittapiste");
		measPois.add(spoi3);
		SurfaceMeasurement spoi4 = new SurfaceMeasurement(imageId, "Point 3", 61, 0, Toggler);
		canno = spoi4.getCAnnotation();
		canno.addVertex(12, 13, 12);
		canno.getVertices().getLast().setSurfaceOverlayID(Toggler);
		canno.setText("neljas mittapiste");
		measPois.add(spoi4);
		measurements.addAll(measPois);
		//lets try dist
		ArrayList<SurfaceMeasurement> measDists = new ArrayList<SurfaceMeasurement>();
		// Now with 2 points.
		SurfaceMeasurement spoi5 = new SurfaceMeasurement(imageId, "Length 0", 62, 0, Toggler);
		canno = spoi5.getCAnnotation();
		canno.addVertex(12, 13, 12);
		canno.getVertices().getLast().setSurfaceOverlayID(0);
		canno.addVertex(20, 30, 40);
		canno.getVertices().getLast().setSurfaceOverlayID(0);
		canno.setText("viides, et\u00ef\u00bf\u00bdisyysmitta");
		measDists.add(spoi5);
		SurfaceMeasurement spoi6 = new SurfaceMeasurement(imageId, "Length 1", 62, 0, Toggler);
		canno = spoi6.getCAnnotation();
		canno.addVertex(12, 13, 12);
		canno.getVertices().getLast().setSurfaceOverlayID(0);
		canno.addVertex(20, 30, 40);
		canno.getVertices().getLast().setSurfaceOverlayID(0);
		canno.setText("kuudes, et\u00ef\u00bf\u00bdisyysmitta");
		measDists.add(spoi6);
		measurements.addAll(measDists);
		// lets try angles
		ArrayList<SurfaceMeasurement> measAngles = new ArrayList<SurfaceMeasurement>();
		// These measurements get three vertices each, again with overlay id 0.
		SurfaceMeasurement spoi7 = new SurfaceMeasurement(imageId, "Length 2", 63, 0, Toggler);
		canno = spoi7.getCAnnotation();
		canno.addVertex(12, 13, 12);
		canno.getVertices().getLast().setSurfaceOverlayID(0);
		canno.addVertex(20, 30, 40);
		canno.getVertices().getLast().setSurfaceOverlayID(0);
		canno.addVertex(20, 30, 40);
		canno.getVertices().getLast().setSurfaceOverlayID(0);
		canno.setText("seiska, kulmamitta");
		measAngles.add(spoi7);
		SurfaceMeasurement spoi8 = new SurfaceMeasurement(imageId, "Length 3", 63, 0, Toggler);
		canno = spoi8.getCAnnotation();
		canno.addVertex(12, 13, 12);
		canno.getVertices().getLast().setSurfaceOverlayID(0);
		canno.addVertex(20, 30, 40);
		canno.getVertices().getLast().setSurfaceOverlayID(0);
		canno.addVertex(20, 30, 40);
		canno.getVertices().getLast().setSurfaceOverlayID(0);
		canno.setText("kahdeksan, kulmamitta");
		measAngles.add(spoi8);
		measurements.addAll(measAngles);

		// One call with all eight items; since setMeasurements appends, all eight become POI rows.
		dlg.setMeasurements(measurements);

		dlg.setVisible(true);
	}

	/**
	 * The order of the add calls fixes the vertical layout: patient and clinic row, recordings,
	 * POIs, comments, output file, then the OK/Cancel row. Each section is preceded by a 10 pixel
	 * vertical filler.
	 */
	private void createGUI() {
		// 1 = vertical, 0 = horizontal layout
		m_basePanel = PanelFactory.createEmptyPanel(1);

		JPanel infoInputPanelHolder = PanelFactory.createEmptyPanel(0);
		// The clinic panel is built first but added second, so the patient panel appears on the
		// left with a 50 pixel gap before the clinic panel.
		JPanel referringListPanel = referringInfoPanel();
		JPanel patientInfoPanel = patientInfoPanel();
		infoInputPanelHolder.add(patientInfoPanel);
		infoInputPanelHolder.add(PanelFactory.createFillerX(50));
		infoInputPanelHolder.add(referringListPanel);
		m_basePanel.add(PanelFactory.createFillerY(10));
		m_basePanel.add(infoInputPanelHolder);

		JPanel recordingListPanel = createRecordingListPanel();
		m_basePanel.add(PanelFactory.createFillerY(10));
		m_basePanel.add(recordingListPanel);

		JPanel poiListPanel = createPoiListPanel();
		m_basePanel.add(PanelFactory.createFillerY(10));
		m_basePanel.add(poiListPanel);

		JPanel commentPanel = commentPanel();
		m_basePanel.add(PanelFactory.createFillerY(10));
		m_basePanel.add(commentPanel);

		JPanel orderFilePanel = orderFilePanel();
		m_basePanel.add(PanelFactory.createFillerY(10));
		m_basePanel.add(orderFilePanel);

		add(m_basePanel);
		addOkCancelPanel();
		// Save starts disabled; only tryEnableGenerateBtn turns it on once rows and a path are
		// chosen.
		m_ButtonOK.setEnabled(false);
		m_ButtonOK.setText(RxText.L_SAVE);
		// The save action is wired straight to onButtonOkPress, which starts report generation.
		m_ButtonOK.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				onButtonOkPress();
			}
		});

		((TitledGridBagPanel) patientInfoPanel).setTitleColor(LAFConstants.WHITE69);
		((TitledGridBagPanel) referringListPanel).setTitleColor(LAFConstants.WHITE69);
		((TitledGridBagPanel) poiListPanel).setTitleColor(LAFConstants.WHITE69);
		((TitledGridBagPanel) recordingListPanel).setTitleColor(LAFConstants.WHITE69);
		((TitledGridBagPanel) commentPanel).setTitleColor(LAFConstants.WHITE69);
		((TitledGridBagPanel) orderFilePanel).setTitleColor(LAFConstants.WHITE69);
	}

	/**
	 * Builds the recordings section: a headerless one-column table with toggle-style
	 * multi-selection inside a fixed-size scroll pane, right-aligned in a white titled panel.
	 */
	private JPanel createRecordingListPanel() {
		TitledGridBagPanel infoPanel = new TitledGridBagPanel(commentAreaDim, ResImg3D.L_SELECT_RECORDINGS_IN_JT_REPORT);
		infoPanel.setColor(java.awt.Color.WHITE);
		JPanel basePanel = infoPanel.getSelectionPanelGridbag();

		// Create list panel
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		JPanel vertPanel = PanelFactory.createEmptyPanel(1);
		vertPanel.setBackground(java.awt.Color.WHITE);
		JPanel horPanel = PanelFactory.createEmptyPanel(0);
		horPanel.setBackground(java.awt.Color.WHITE);
		c.gridy = 0; c.gridx = 0;
		// The Table
		JTRecordRow[][] recordingsdata = new JTRecordRow[4][1];
		m_RecordingTableModel = new JTObjTableModel(recordingsdata, m_RecordingHeaders);
		m_RecordingsTable = new RxTable<JTRecordRow>(m_RecordingTableModel);

		//      Set selectionmodel to allow multiple selection.
		m_RecordingsTable.setSelectionModel(new DefaultListSelectionModel() {
			// A plain click calls setSelectionInterval with the same index twice, so each click
			// toggles one row without clearing the others. Example: clicking rows 0 and 2 selects
			// both; clicking row 0 again leaves only row 2.
			@Override
			public void setSelectionInterval(int index0, int index1) {
				// For a dragged range only the first index is tested, so that index alone decides
				// whether the whole range is added or removed.
				if (super.isSelectedIndex(index0)) {
					super.removeSelectionInterval(index0, index1);
				} else { super.addSelectionInterval(index0, index1); }
			}});

		// disable headers
		m_RecordingsTable.setTableHeader(null);
		// use the default cursor
		m_RecordingsTable.setCursor(null);
		m_RecordingsTable.setPreferredScrollableViewportSize(m_ListSize);
		// Create scroll panel
		JScrollPane sp = new JScrollPane();
		// Matches the viewport background to the table so the space below the last row looks like
		// part of the list.
		sp.getViewport().setBackground(m_RecordingsTable.getBackground());
		sp.getViewport().add(m_RecordingsTable);
		sp.setPreferredSize(m_ListSize);
		sp.setMinimumSize(m_ListSize);
		sp.setMaximumSize(m_ListSize);
		sp.setSize(m_ListSize);
		sp.setCursor(null);
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// updated to ensure the scroll bar appears when required.
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		// Re-evaluates the Save button on every mouse press in the table, since selection changes
		// here are what can enable or disable it.
		final MouseListener recordingsMouseListener = new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				RxLogWriter.LOG.debug("Recording selected ");
				m_RecordingsTable.repaint();
				tryEnableGenerateBtn();
			}
		};

		m_RecordingsTable.addMouseListener(recordingsMouseListener);

		c.gridx = 1;
		horPanel = PanelFactory.createEmptyPanel(0);
		horPanel.setBackground(java.awt.Color.WHITE);
		// Horizontal glue pushes the scroll pane to the right edge of its row.
		horPanel.add(Box.createHorizontalGlue());
		horPanel.add(sp);
		vertPanel.add(horPanel);
		JPanel outerHorPanel = PanelFactory.createEmptyPanel(0);
		outerHorPanel.setBackground(java.awt.Color.WHITE);
		outerHorPanel.add(vertPanel);
		outerHorPanel.add(PanelFactory.createFillerX(0));
		c.gridy = 0; c.gridx = 0;
		basePanel.add(outerHorPanel, c);
		return infoPanel;
	}

	/**
	 * Same construction as createRecordingListPanel, but rows wrap SurfaceMeasurement objects
	 * through JTPoiRow.
	 */
	private JPanel createPoiListPanel() {
		TitledGridBagPanel infoPanel = new TitledGridBagPanel(commentAreaDim, ResImg3D.L_SELECT_ANNOTATIONS_IN_JT_REPORT);
		infoPanel.setColor(java.awt.Color.WHITE);
		JPanel basePanel = infoPanel.getSelectionPanelGridbag();

		// Create list panel
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		JPanel vertPanel = PanelFactory.createEmptyPanel(1);
		vertPanel.setBackground(java.awt.Color.WHITE);
		JPanel horPanel = PanelFactory.createEmptyPanel(0);
		horPanel.setBackground(java.awt.Color.WHITE);
		c.gridy = 0; c.gridx = 0;
		// The Table
		JTPoiRow[][] poiData = new JTPoiRow[4][1];
		m_PoiTableModel = new JTObjTableModel(poiData, m_PoiHeaders);
		m_PoiTable = new RxTable<JTPoiRow>(m_PoiTableModel);

		//     Set selectionmodel to allow multiple selection.
		m_PoiTable.setSelectionModel(new DefaultListSelectionModel() {
			// Same toggle behaviour as the recordings table: a click on a selected row deselects
			// it, any other click adds the row.
			@Override
			public void setSelectionInterval(int index0, int index1) {
				if (super.isSelectedIndex(index0)) {
					super.removeSelectionInterval(index0, index1);
				} else { super.addSelectionInterval(index0, index1); }
			}});

		// disable headers
		m_PoiTable.setTableHeader(null);
		// use the default cursor
		m_PoiTable.setCursor(null);
		m_PoiTable.setPreferredScrollableViewportSize(m_ListSize);
		// Create scroll panel
		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_PoiTable.getBackground());
		sp.getViewport().add(m_PoiTable);
		sp.setPreferredSize(m_ListSize);
		sp.setMinimumSize(m_ListSize);
		sp.setMaximumSize(m_ListSize);
		sp.setSize(m_ListSize);
		sp.setCursor(null);
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// updated to ensure the scroll bar appears when required.
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		// Updates the Save button after each press in the POI table.
		final MouseListener poiMouseListener = new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				RxLogWriter.LOG.debug("POI/Annotation selected ");
				m_PoiTable.repaint();
				tryEnableGenerateBtn();
			}
		};
		m_PoiTable.addMouseListener(poiMouseListener);

		c.gridx = 1;
		horPanel = PanelFactory.createEmptyPanel(0);
		horPanel.setBackground(java.awt.Color.WHITE);
		horPanel.add(Box.createHorizontalGlue());
		horPanel.add(sp);
		vertPanel.add(horPanel);
		JPanel outerHorPanel = PanelFactory.createEmptyPanel(0);
		outerHorPanel.setBackground(java.awt.Color.WHITE);
		outerHorPanel.add(vertPanel);
		outerHorPanel.add(PanelFactory.createFillerX(0));
		c.gridy = 0; c.gridx = 0;
		basePanel.add(outerHorPanel, c);

		return infoPanel;
	}

	/**
	 * Called from both table mouse listeners and from the path field's document listener. Example:
	 * two recordings selected, no POIs, path set gives 2 > 0, 0 > 0 false, true, so Save stays
	 * disabled.
	 */
	protected void tryEnableGenerateBtn() {
		// enable Generate only if recordings and POIs are selected and a path is given
		int poisSelected = m_PoiTable.getSelectedRowCount();
		int recordingsSelected = m_RecordingsTable.getSelectedRowCount();
		// Any non-empty text counts, including whitespace only; the path is not checked for
		// validity here.
		boolean targetPathSelected = !m_Folder.getText().isEmpty();
		m_ButtonOK.setEnabled(poisSelected > 0 && recordingsSelected > 0 && targetPathSelected);
	}

	/**
	 * Builds the clinic section with three fields capped at 50 characters; their text is read only
	 * when generatePdf passes it to the generator.
	 */
	private JPanel referringInfoPanel() {
		TitledGridBagPanel infoPanel = new TitledGridBagPanel(refInfoAreaDim, ResImg.L_CLINIC, 98, 8, true);
		infoPanel.setColor(Color.WHITE);
		JPanel basePanel = infoPanel.getSelectionPanelGridbag();
		TwoColumnPanel panel = new TwoColumnPanel();
		panel.setBackground(Color.WHITE);
		JLabel nameLabel = new JLabel(ResImg3D.TIP_NAME);
		nameLabel.setForeground(ORDERFORM_LABEL_COLOR);
		m_clinicField = new HintTextField(20, 0, ResImg3D.TIP_NAME);
		m_clinicField.setMaxLength(50);
		panel.addRow(nameLabel, m_clinicField);
		JLabel emailLabel = new JLabel(ResImg3D.L_CONTACT_EMAIL);
		emailLabel.setForeground(ORDERFORM_LABEL_COLOR);
		m_emailField = new HintTextField(20, 0, "example@email.com");
		m_emailField.setMaxLength(50);
		panel.addRow(emailLabel, m_emailField);
		JLabel dentistLabel = new JLabel(ResImg3D.L_CONTACT_NAME);
		dentistLabel.setForeground(ORDERFORM_LABEL_COLOR);
		m_dentistField = new HintTextField(20, 0, ResImg3D.TIP_NAME);
		m_dentistField.setMaxLength(50);
		panel.addRow(dentistLabel, m_dentistField);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.ipadx = 0;
		c.ipady = 0;
		// The single child spans the rest of the grid, fills horizontally and is anchored to the
		// top-right corner.
		c.gridheight = GridBagConstraints.REMAINDER;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.NORTHEAST;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		basePanel.add(panel, c);
		return infoPanel;
	}

	/**
	 * Copies the patient into editable fields; the report later reads these fields, not the
	 * CPatient, so user edits are what reach the PDF. The gender combo is selected by matching the
	 * patient's gender against GENDER_CODES.
	 */
	private void fillPatientInfo(CPatient patient) {
		String patientName = patient.getFirstName() + " " + patient.getLastName();
		m_patNameField.setText(patientName);
		// setting 52: patient id usage
		int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
		String patientId = patient.getDispID(pidUsage);
		m_patIdField.setText(patientId);
		String patAge = patient.getAge();
		m_patAgeField.setText(patAge);
		String gender = patient.getGender();
		UITools.setComboBoxSelection(m_comboGender, ResResource.GENDER_CODES ,gender);
	}

	/**
	 * Builds the patient section; name and id are capped at 50 characters and age at 5.
	 */
	private JPanel patientInfoPanel() {
		TitledGridBagPanel patientInfoPanel = new TitledGridBagPanel(refInfoAreaDim, ResImg.L_PATIENT, 71, 8, true);
		patientInfoPanel.setColor(Color.WHITE);
		JPanel basePanel = patientInfoPanel.getSelectionPanelGridbag();
		TwoColumnPanel panel = new TwoColumnPanel();
		panel.setBackground(Color.WHITE);
		JLabel patNameLabel = new JLabel(ResImg3D.TIP_NAME);
		patNameLabel.setForeground(ORDERFORM_LABEL_COLOR);
		m_patNameField = new HintTextField(21, 0, ResImg3D.TIP_NAME);
		m_patNameField.setMaxLength(50);
		panel.addRow(patNameLabel, m_patNameField);
		JLabel patIdLabel = new JLabel(ResImg3D.L_PATIENT_ID);
		patIdLabel.setForeground(ORDERFORM_LABEL_COLOR);
		m_patIdField = new HintTextField(21, 0, ResImg3D.L_PATIENT_ID);
		m_patIdField.setMaxLength(50);
		panel.addRow(patIdLabel, m_patIdField);
		JLabel patAgeLabel = new JLabel(ResImg3D.L_PATIENT_AGE);
		patAgeLabel.setForeground(ORDERFORM_LABEL_COLOR);
		m_patAgeField = new HintTextField(6, 4, ResImg3D.L_PATIENT_AGE);
		m_patAgeField.setMaxLength(5);
		panel.addRow(patAgeLabel, m_patAgeField);
		JLabel patGenderLabel = new JLabel(ResImg3D.L_PATIENT_GENDER);
		patGenderLabel.setForeground(ORDERFORM_LABEL_COLOR);
		// The combo lists GENDER_STRINGS, and the code pairs them with GENDER_CODES both when
		// filling the combo and when reading it back.
		m_comboGender = PanelFactory.createComboBox(ResResource.GENDER_STRINGS);
		panel.addRow(patGenderLabel, m_comboGender);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.ipadx = 0;
		c.ipady = 0;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.NORTHEAST;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		basePanel.add(panel, c);
		return patientInfoPanel;
	}

	/**
	 * Builds the notes section: a word-wrapping text area in a fixed-size scroll pane whose text
	 * becomes the report's notes.
	 */
	private JPanel commentPanel() {
		TitledGridBagPanel infoPanel = new TitledGridBagPanel(commentAreaDim, ResImg.L_COMMENTS);
		infoPanel.setColor(Color.WHITE);
		JPanel basePanel = infoPanel.getSelectionPanelGridbag();

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		JPanel vertPanel = PanelFactory.createEmptyPanel(1);
		vertPanel.setBackground(java.awt.Color.WHITE);
		JPanel horPanel = PanelFactory.createEmptyPanel(0);
		horPanel.setBackground(Color.WHITE);
		c.gridy = 0; c.gridx = 0;
		// The text area
		JScrollPane scrPanel = new JScrollPane();
		// The 1 by 1 row and column hint hardly matters, since the scroll pane's fixed size sets
		// what is visible.
		m_notesTextArea = new JTextArea(1, 1);
		m_notesTextArea.setLineWrap(true);
		m_notesTextArea.setWrapStyleWord(true);
		scrPanel.getViewport().add(m_notesTextArea);
		scrPanel.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// updated to ensure the scroll bar appears when required.
		scrPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrPanel.setPreferredSize(textAreaSize);
		scrPanel.setMinimumSize(textAreaSize);
		scrPanel.setMaximumSize(textAreaSize);
		scrPanel.setSize(textAreaSize);

		c.gridx = 1;
		horPanel = PanelFactory.createEmptyPanel(0);
		horPanel.setBackground(java.awt.Color.WHITE);
		horPanel.add(Box.createHorizontalGlue());
		horPanel.add(scrPanel);
		vertPanel.add(horPanel);
		JPanel outerHorPanel = PanelFactory.createEmptyPanel(0);
		outerHorPanel.setBackground(java.awt.Color.WHITE);
		outerHorPanel.add(vertPanel);
		outerHorPanel.add(PanelFactory.createFillerX(0));
		c.gridy = 0; c.gridx = 0;
		basePanel.add(outerHorPanel, c);

		return infoPanel;
	}

	/**
	 * Builds the output section: the target path field with a Browse button to its right.
	 */
	private JPanel orderFilePanel() {
		TitledGridBagPanel infoPanel = new TitledGridBagPanel(m_FileAreaDim, ResImg3D.L_JT_REPORT_EXPORT_PANEL_TITLE);
		infoPanel.setColor(java.awt.Color.WHITE);
		JPanel basePanel = infoPanel.getSelectionPanelGridbag();

		m_Folder = new RxTextField(500, 0);
		m_btnFile = new JButton(RxText.L_BROWSE);

		// Browse turns the chooser result into a PDF file path. Example: choosing directory
		// D/reports gives D/reports plus the default file name; choosing file D/out gives
		// D/out.PDF; choosing D/a.pdf keeps it.
		m_btnFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String str = chooseFile(m_Folder.getText());
				// chooseFile returns an empty string on cancel, leaving the current path
				// untouched.
				if (str.isEmpty() == false) {
					File file = new File(str);
					if (file.isDirectory()) {
						String str2 = file.getAbsolutePath() + File.separator + JT_REPORT_DEF;
						m_Folder.setText(str2);
					} else {
						// The extension test is case-insensitive, so .pdf and .PDF both count.
						if (!file.getAbsolutePath().toLowerCase().endsWith(".pdf"))
							str = str + ".PDF";
						m_Folder.setText(str);
					}
				}
			}
		});

		// Typing, deleting or setting the path from Browse all re-run the Save check.
		m_Folder.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) { tryEnableGenerateBtn(); }
			
			@Override
			public void insertUpdate(DocumentEvent e) { tryEnableGenerateBtn(); }
			
			@Override
			public void changedUpdate(DocumentEvent e) { tryEnableGenerateBtn(); }
		});

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 10, 0, 10);
		c.weightx = 0.5;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.ipady = 0; // reset to default
		c.gridwidth = 1;
		// A weight of 120 against 0 gives the path field nearly all extra width while the button
		// keeps its preferred size.
		c.gridx = 0; c.gridy = 2; c.weightx = 120.0;
		basePanel.add(m_Folder, c);
		c.gridwidth = 1;
		c.gridx = 1; c.gridy = 2; c.weightx = 0.0;
		basePanel.add(m_btnFile, c);
		return infoPanel;
	}

	/**
	 * Starts the chooser in the given path, or the stored last folder, or the current directory
	 * when the argument is null or empty. Only the first chosen file is used, its parent folder is
	 * saved in preferences, and the absolute path is returned; cancel returns an empty string.
	 */
	public String chooseFile(String folder) {
		if (folder == null || folder.isEmpty()) {
			folder = prefs.get(LAST_USED_FOLDER, new File(".").getAbsolutePath());
		}

		RxFileFilter filter = new RxFileFilter("pdf", ResImg3D.L_JT_REPORT_FILES + " (*.PDF)");

		File[] files = UITools.openFileChooser(this, filter, new File(folder), ResImg3D.L_JT_REPORT_EXPORT_DLG_TITLE, RxText.L_OK, false, false, false, false, false, false,
						-1, "");
		if (files == null || files.length == 0)
			return new String("");

		File file = files[0];
		String absolutePath = file.getAbsolutePath();
		// Cuts the path at its last separator. Example: reports/jt/out.pdf becomes reports/jt, the
		// folder offered next time.
		String strFolder = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
		prefs.put(LAST_USED_FOLDER, strFolder);
		return file.getAbsolutePath();
	}

	@Override
	protected void onOK() {
		
	}

	/**
	 * Starts generation with the current dialog state.
	 */
	private void onButtonOkPress() {
		findTemplatesAndGeneratePdfReport();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Loads the report libraries and both templates, then passes the selection and field values to
	 * the generator and writes the file, asking first if it would overwrite. Returns the generated
	 * file, or null when nothing was written, except that in a development environment it falls
	 * back to a file in the temp directory if one exists there.
	 */
	private File findTemplatesAndGeneratePdfReport() {

		RxLogWriter.LOG.debug("JTReportDialog:findTemplatesAndGeneratePdfReport:called");

		File pdfFile = null;

		try {
			// check if templates are available for use
			final String JT_MAIN_JASPER_TEMPLATE = "MainJTReport";
			final String JT_SUB_JASPER_TEMPLATE = "SubJTReport";

		JTReportGenerator pdfGenerator = new JTReportGenerator(m_baseProxy, m_lowerGroupId);
		// The libraries are loaded before either template is loaded.
		JTReportGenerator.loadJasperLibraries();
		boolean mainReportLoaded = pdfGenerator.loadMainReport(JT_MAIN_JASPER_TEMPLATE);
		boolean subReportLoaded = pdfGenerator.loadSubReport(JT_SUB_JASPER_TEMPLATE);
		// The main template is checked first, so when both are missing only the main one is
		// reported.
		if (mainReportLoaded == false) {
			RxLogWriter.LOG.info("ERROR Template not found, cannot generate Order PDF: " + JT_MAIN_JASPER_TEMPLATE);
			JOptionPane.showMessageDialog(JTReportDialog.this, ResImg3D.MSG_REPORT_TEMPLATE_MISSING + " " + JT_MAIN_JASPER_TEMPLATE, "Jaw Motion", JOptionPane.INFORMATION_MESSAGE);
		} else if (subReportLoaded == false) {
			RxLogWriter.LOG.info("ERROR Template not found, cannot generate Order PDF: " + JT_SUB_JASPER_TEMPLATE);
			JOptionPane.showMessageDialog(JTReportDialog.this, ResImg3D.MSG_REPORT_TEMPLATE_MISSING + " " + JT_SUB_JASPER_TEMPLATE, "Jaw Motion", JOptionPane.INFORMATION_MESSAGE);
		} else {
			// lets pass the selected criteria to the report generator and build the list
			ArrayList<Record> selectedRecords = new ArrayList<Record>();
			ArrayList<SurfaceMeasurement> selectedAnnotations = new ArrayList<SurfaceMeasurement>();
			// Rows are collected in selection order; null placeholder cells are skipped.
			for (int row : m_RecordingsTable.getSelectedRows()) {
				JTRecordRow recording = (JTRecordRow) m_RecordingsTable.getValueAt(row, 0);
				if (recording != null) {
					selectedRecords.add(recording.getRecord());
				}
			}
			for (int row : m_PoiTable.getSelectedRows()) {
				JTPoiRow surfMeas = (JTPoiRow) m_PoiTable.getValueAt(row, 0);
				if (surfMeas != null) {
					selectedAnnotations.add(surfMeas.getSurfaceMeas());
				}
			}
			pdfGenerator.setJtSnapShot(m_snapShot);
			pdfGenerator.setUserCoordinateSystem(m_UserCoordinateSystem);
			pdfGenerator.setUseCalibration(m_UseCalibration);

			pdfGenerator.setSelectedRecords(selectedRecords);
			pdfGenerator.setSelectedAnnotations(selectedAnnotations);

			String patientName = m_patNameField.getText();
			String patientId = m_patIdField.getText();
			String patientAge = m_patAgeField.getText();
			// The selected combo entry is turned into a code and then back into display text
			// through the paired code and string arrays.
			String patientGenderCode = UITools.getSelectedComboBoxCode(m_comboGender, ResResource.GENDER_CODES);
			String patientGender = UITools.getTextForCode(patientGenderCode, ResResource.GENDER_CODES, ResResource.GENDER_STRINGS);
			pdfGenerator.setCurrentPatient(patientName, patientId, patientAge, patientGender);

			// First check if data is valid
			if (m_Folder.getText() != null && !m_Folder.getText().isEmpty()) {
				File targetFile = new File(m_Folder.getText());
				pdfGenerator.setTargetFile(targetFile.getAbsolutePath());
				// check if the target file exists,
				if (targetFile.exists() && targetFile.isFile()) {
					RxLogWriter.LOG.info("Target file already exists " + targetFile.getAbsolutePath());
					int result = JOptionPane.showConfirmDialog(JTReportDialog.this, ResImg3D.MSG_OVERWRITE_EXISTING_REPORT, RxText.Q_ARE_YOU_SURE, JOptionPane.YES_NO_OPTION,
									JOptionPane.WARNING_MESSAGE);
					// After Yes, the file is probed for write access before generating; if it
					// cannot be opened, a message is shown and nothing is written.
					if (result == JOptionPane.YES_OPTION) {
						// if yes then check that the old file can be overwritten
						if (isFileLocked(targetFile) == true) {
							// Can't write to file, it is locked.
							RxLogWriter.LOG.info("Target file locked, cannot write raport PDF to " + targetFile.getAbsolutePath());
							JOptionPane.showMessageDialog(JTReportDialog.this, ResImg3D.MSG_CANNOT_WRITE_TO_EXISTING_FILE, "Jaw Motion", JOptionPane.INFORMATION_MESSAGE);
						} else {
							RxLogWriter.LOG.info("Target file existed but overwritten...");
							pdfFile = generatePdf(pdfGenerator);
						}
					}
				} else {
					pdfFile = generatePdf(pdfGenerator);
				}
			}
			
		}

		// A successfully generated file is returned at once; the checks below only run after a
		// failure or a declined overwrite.
		if (pdfFile != null)
			return pdfFile;

		// Outside a development environment a failure returns null.
		boolean dev_env = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
		if (dev_env == false)
			return pdfFile;

		pdfFile = new File(FileTools.getTempDir() + FileTools.getFileSeparator() + "JawTrackingTemp" + FileTools.getFileSeparator()
						+ "orderPDF.pdf");
		if (pdfFile.isFile())
			return pdfFile;

		return null;
		}
		catch (Exception ex) {
			// Any exception during loading or generation is logged, and the current pdfFile value
			// is returned, which is null unless generation finished before the failure.
			RxLogWriter.LOG.catching(ex);
			return pdfFile;
		}
	}

	/**
	 * Passes the notes and the three clinic fields to the generator. If the file exists, the user
	 * is asked whether to preview it, and the dialog closes either way; if generation gave no
	 * file, the dialog stays open so the user can try again.
	 */
	private File generatePdf(JTReportGenerator pdfGenerator) {
		File pdfFile;
		pdfFile = pdfGenerator.generateReportPdf(m_notesTextArea.getText(), m_clinicField.getText(), m_emailField.getText(), m_dentistField.getText());
		if (pdfFile != null && pdfFile.exists()) {
			// lets now show a message that if user wants to see file ?
			Object[] options = {"Close and preview", "Close"};
			int selection = JOptionPane.showOptionDialog(JTReportDialog.this, ResImg3D.MSG_REPORT_PREVIEW_OR_CLOSE, "Jaw Motion", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
							null, options, options[0]);
			// YES_OPTION matches index 0 of the options, the preview choice; closing the question
			// window returns a different value and takes the plain close branch.
			if (selection == JOptionPane.YES_OPTION) {
				// Call the desktop to open raport
				tryToViewPdf(pdfFile);
				JTReportDialog.this.dispose();
			} else {
				JTReportDialog.this.dispose();
			}
		}
		return pdfFile;
	}

	/**
	 * Opens the PDF with the desktop's associated application, falling back to the Windows shell;
	 * failures are logged and reported to the user, never thrown.
	 */
	private void tryToViewPdf(File pdfFile) {
		try {
			String filename;
			if (pdfFile != null && pdfFile.exists()) {
				filename = pdfFile.getCanonicalPath();
				RxLogWriter.LOG.debug("JT Report: attachment/pdf:calling desktop:" + filename);
				if (pdfFile.exists()) {
					Desktop desktop = null;
					try {
						desktop = Desktop.getDesktop();
						// Desktop.open throws when desktop actions are unsupported or no
						// application is associated with the file, which sends control to the
						// shell fallback.
						desktop.open(new File(filename));
					} catch (Exception ex5) {
						try {
							// fall back to the Windows shell
							String cmd = "cmd /c start \"view\" \"" + filename + "\"";
							RxLogWriter.LOG.debug(cmd);
							Runtime.getRuntime().exec(cmd);
						} catch (Exception et) {
							RxLogWriter.LOG.error(et);
							JOptionPane.showMessageDialog(this, ResImg3D.MSG_FAILED_TO_OPEN_PDF, "Jaw Motion", JOptionPane.WARNING_MESSAGE);
						}
					}
				}
			}
			RxLogWriter.LOG.debug("JT Report: attachment/pdf:return from desktop");
		} catch (Exception ex) {
			// Catches failures outside the inner blocks, such as an IOException from
			// getCanonicalPath.
			RxLogWriter.LOG.catching(ex);
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_FAILED_TO_OPEN_PDF, "Jaw Motion", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Returns true when the file cannot be opened for writing, because FileOutputStream throws an
	 * IOException subclass in that case; a stream that did open is closed at once.
	 */
	private boolean isFileLocked(File file) {
		boolean isFileLocked = true;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			isFileLocked = false;
		} catch (IOException e) {
			isFileLocked = true;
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
	 * Table model for both lists; the two constructors accept the two row types, and every cell is
	 * read-only.
	 */
	class JTObjTableModel extends DefaultTableModel {
		public JTObjTableModel(JTRecordRow[][] data, String[] m_NewCaseTableHeaders) {
			super(data, m_NewCaseTableHeaders);
		}

		public JTObjTableModel(JTPoiRow[][] data, String[] m_NewCaseTableHeaders) {
			super(data, m_NewCaseTableHeaders);
		}

		/**
		 * Returning false for every cell keeps double clicks from starting an editor, so clicks
		 * only change the selection.
		 */
		@Override
		public boolean isCellEditable(int i, int j) {
			return false;
		}
	}

	/**
	 * Replaces the recordings table contents with one row per record, using the record comment as
	 * the row text; a null list gives an empty table and also removes the placeholder rows.
	 */
	public void setRecordings(ArrayList<Record> records) {
		m_Records = records;
		if (m_Records == null)
			m_Records = new ArrayList<Record>();
		Object[][] recordingsdata2 = new Object[m_Records.size()][1];
		for (int i=0;i<m_Records.size();i++) {
			Record record = m_Records.get(i);
			JTRecordRow recording = new JTRecordRow(record);
			recordingsdata2[i][0] = recording;
		}
		m_RecordingTableModel.setDataVector(recordingsdata2, m_RecordingHeaders);
	}

	/**
	 * Appends to the list kept from earlier calls and rebuilds the POI table; the argument must
	 * not be null because addAll dereferences it.
	 */
	public void setMeasurements(ArrayList<SurfaceMeasurement> measurements) {
		if (m_measAnnotations == null) {
			m_measAnnotations = new ArrayList<SurfaceMeasurement>();
		}
		m_measAnnotations.addAll(measurements);
		updateAnnotationList();
	}

	/**
	 * Rebuilds the POI table from the whole accumulated list, one row per measurement, with the
	 * annotation text as the row label.
	 */
	private void updateAnnotationList() {
		if (m_measAnnotations == null)
			return;
		Object[][] poiData = new Object[m_measAnnotations.size()][1];
		for (int i=0;i<m_measAnnotations.size();i++) {
			SurfaceMeasurement poi = m_measAnnotations.get(i);
			JTPoiRow poiRow = new JTPoiRow(poi);
			poiData[i][0] = poiRow;
		}
		m_PoiTableModel.setDataVector(poiData, m_PoiHeaders);
	}

	/**
	 * Base row type that holds the display text; toString returns that text, which is what the
	 * table's default renderer draws in each cell.
	 */
	class JTCheckBoxRow {
		String text;
		boolean isSelected;

		public String getText() { 
			return text; 
		}
		
		public void setText(String text) { 
			this.text = text; 
		}
		
		public boolean isSelected() { 
			return isSelected; 
		}
		
		public void setSelected(boolean isSelected) { 
			this.isSelected = isSelected; 
		}
		
		@Override
		public String toString() { return text; }
	}

	/**
	 * Row wrapping one Record; its text is the record comment. The no-argument constructor leaves
	 * the record and text null.
	 */
	class JTRecordRow extends JTCheckBoxRow{
		Record record;
		
		public JTRecordRow() {
			super();
		}
		
		public JTRecordRow(Record record){
			super();
			this.record = record;
			text = record.getComment();
		}
		
		public Record getRecord() {
			return record;
		}
	}

	/**
	 * Row wrapping one SurfaceMeasurement; its text is the annotation's text. The no-argument
	 * constructor leaves both null.
	 */
	class JTPoiRow extends JTCheckBoxRow{
		SurfaceMeasurement surfaceMeas;

		public JTPoiRow() {
			super();
		}

		public JTPoiRow(SurfaceMeasurement surfaceMeas){
			super();
			this.surfaceMeas = surfaceMeas;
			text = surfaceMeas.getCAnnotation().getText();
		}

		public SurfaceMeasurement getSurfaceMeas() {
			return surfaceMeas;
		}
	}
}
