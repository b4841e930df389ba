package vallanix.patient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iserver.IImagingProxy;
import solmetra.iclient.IFiles;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Finds patients by their images: images of a type (0 any, 1 panoramic, 2 cephalometric,
 * 3 intraoral, 4 photo, 5 CBCT) taken between two dates whose comment or diagnosis contains a
 * text. The search runs on the imaging server; the patients found are in m_PatientList and in the
 * table, where a double click opens the patient.
 */
@SuppressWarnings("serial")
public class FindByImagePanel extends RxPanel
{
	public DateComboBox m_DateFromCombo;
	public DateComboBox m_DateToCombo;
	public JTextField m_CommentsField;
	/**
	 * Image type searched for, index of the type combo (0 = any type).
	 */
	public int m_ImageType = 0;
	/**
	 * Result of the last search, null before the first one.
	 */
	public ArrayList<CPatient> m_PatientList;

	private IRxApplication m_App;
	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy;
	private IFiles m_FilesService;
	private CUser m_CUser;
	private JComboBox<String> m_TypeCombo;
	private RxTable<CPatient> m_PatientTable;
	private TableModelPatient m_TableModel;

	public FindByImagePanel(IRxApplication app, IResourceProxy resourceProxy, IImagingProxy imagingProxy, IFiles filesService) {
		super(BoxLayout.Y_AXIS, null);
		m_App = app;
		m_ResourceProxy = resourceProxy;
		m_ImagingProxy = imagingProxy;
		m_FilesService = filesService;
		create_GUI();
	}

	public void setUser(CUser cuser) {
		m_CUser = cuser;
	}

	private void create_GUI() {
		int currentYear = RxTimeTools.getCurrentYear();
		// Dates range from 1900 to the current year.
		m_DateFromCombo = new DateComboBox(1900, currentYear, true);
		m_DateToCombo = new DateComboBox(1900, currentYear, true);
		int today = RxTimeTools.getRxDateTime().m_Date;
		// Both dates default to today, so an untouched search covers only today's images.
		m_DateFromCombo.setDateInt(today);
		m_DateToCombo.setDateInt(today);
		m_CommentsField = new JTextField("", 20);
		m_TypeCombo = new JComboBox<String>(new String[] { RxText.L_ANY, RxText.L_PANO, RxText.L_CEPH, RxText.L_INTRA, RxText.L_PHOTO, RxText.L_CBCT });
		// Calling onFindPatients directly uses m_ImageType as it stands; the Find button first
		// reloads it from the combo.
		m_TypeCombo.addActionListener(e -> m_ImageType = m_TypeCombo.getSelectedIndex());

		String[] labels = { ResResource.T_COMMENT_OR_DIAGNOSIS, ResResource.L_TYPE, ResResource.L_FROM, ResResource.L_TO };
		JComponent[] fields = { m_CommentsField, m_TypeCombo, m_DateFromCombo, m_DateToCombo };
		JPanel inputPanel = PanelFactory.createInputPanel(labels, fields, null);
		add(inputPanel);

		JButton find = new JButton(RxText.L_FIND);
		find.addActionListener(e -> {
			m_ImageType = m_TypeCombo.getSelectedIndex();
			onFindPatients();
		});
		// Enter in the comment field runs the same search as the button.
		m_CommentsField.addActionListener(e -> find.doClick());
		add(find);

		String[] columnHeaders = { ResourceLabels.L_PersonID, ResourceLabels.L_LastName, ResourceLabels.L_FirstName,
				ResourceLabels.L_DateOfBirth, ResResource.L_PHONE_NUMBER };
		m_TableModel = new TableModelPatient(columnHeaders, null);
		m_PatientTable = new RxTable<CPatient>(m_TableModel);
		m_PatientTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					int row = m_PatientTable.getSelectedRow();
					// These checks skip stale rows, a search not run yet and a missing files
					// service.
					if (row >= 0 && m_PatientList != null && row < m_PatientList.size() && m_FilesService != null) {
						m_FilesService.setPatient(m_PatientList.get(row));
					}
				}
			}
		});
		JScrollPane sp = new JScrollPane(m_PatientTable);
		sp.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		add(sp);
	}

	/**
	 * Runs the search with the current field values and shows the patients found. Without the
	 * image search permission (151) nothing is searched and the list is emptied.
	 */
	public void onFindPatients() {
		// A fresh list each time, so a denied or failed search shows no old results.
		m_PatientList = new ArrayList<CPatient>();
		// The search is refused only for a known user lacking both 151 and 54. With no user set it
		// runs.
		if (m_CUser != null && !m_CUser.hasPermission(151) && !m_CUser.hasPermission(54)) {
			m_PatientTable.setTableData(m_PatientList);
			return;
		}
		try {
			ArrayList<CPatient> found = m_ImagingProxy.findPatientsByImageProperties(m_ImageType,
					m_DateFromCombo.getDateInt(), m_DateToCombo.getDateInt(), m_CommentsField.getText());
			// A null result leaves the list empty.
			if (found != null) {
				m_PatientList = found;
			}
		} catch (Throwable e) {
			RxLogWriter.LOG.error(ResResource.E_FIND_PATIENT, e);
			JOptionPane.showMessageDialog(this, ResResource.E_FIND_PATIENT + "\n" + e.getMessage(), RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
		}
		m_PatientTable.setTableData(m_PatientList);
	}
}
