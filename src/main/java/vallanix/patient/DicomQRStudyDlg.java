/*
 * Shows the patient's name, birth date and ID above a single-selection table of the studies found,
 * with the first row preselected. OK and a double click on a row both go through onOK, which
 * checks the selection, writes the chosen study's UID into the caller's array, sets the return
 * value to IDOK and disposes the dialog. The caller therefore reads the result from its own array
 * once the dialog has closed.
 */
package vallanix.patient;

import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;

import valroro.types.CQRStudyEntry;

/**
 * Modal dialog listing the studies a DICOM query found for one patient. On OK the Study Instance
 * UID of the chosen study is written into element 0 of the array given by the caller; with no
 * study chosen the dialog stays open.
 */
@SuppressWarnings("serial")
public class DicomQRStudyDlg extends RxDialog {

	private ArrayList<CQRStudyEntry> m_Studies;
	private String[] m_SelectedStudyInstanceUID;
	private RxTable<CQRStudyEntry> m_StudyTable;

	public DicomQRStudyDlg(Frame owner, String name, String birthdate, String id,
			ArrayList<CQRStudyEntry> studies, String[] selectedStudyInstanceUID) {
		super(owner, ResResource.L_STUDY, true, true);
		// A null study list becomes an empty one, so the table model, the isEmpty check and the
		// range check in onOK never have to handle null.
		m_Studies = studies != null ? studies : new ArrayList<CQRStudyEntry>();
		// Owned by the caller; only element 0 is written, so the array needs at least one element
		// when OK succeeds.
		m_SelectedStudyInstanceUID = selectedStudyInstanceUID;
		create_GUI(name, birthdate, id);
	}

	@SuppressWarnings("unchecked")
	private void create_GUI(String name, String birthdate, String id) {
		String[] labels = { ResResource.L_NAME, ResourceLabels.L_DateOfBirth, ResourceLabels.L_PersonID };
		JComponent[] fields = { new JLabel(name), new JLabel(birthdate), new JLabel(id) };
		add(PanelFactory.createInputPanel(labels, fields, null));
		add(PanelFactory.createFillerY());

		String[] columnHeaders = { ResResource.L_DATE, ResResource.L_TIME, ResResource.L_STUDY_ID,
				ResResource.L_DESCRIPTION, ResResource.L_MODALITIES, ResResource.L_NUMBER_OF_SERIES,
				ResResource.L_NUMBER_OF_INSTANCES, RxText.L_ACCESSION_NUMBER };
		TableModelQRStudy tableModel = new TableModelQRStudy(columnHeaders, m_Studies);
		m_StudyTable = new RxTable<CQRStudyEntry>(tableModel);
		m_StudyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (!m_Studies.isEmpty()) {
			// The first study is selected up front, so OK works without a click; with no studies
			// nothing is selected and OK only shows the warning.
			m_StudyTable.setRowSelectionInterval(0, 0);
		}
		m_StudyTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click accepts the row like OK; the first click of the pair has already
				// selected that row, so onOK reads it.
				if (e.getClickCount() == 2) {
					onOK();
				}
			}
		});
		add(new JScrollPane(m_StudyTable));
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(getOwner());
		// This runs after pack so that the table's preferred width is known when the column widths
		// are shared out.
		tableModel.setColumnWidths(m_StudyTable.getPreferredSize().width);
	}

	@Override
	protected void onOK() {
		int row = m_StudyTable.getSelectedRow();
		// A row outside the list, or -1 when nothing is selected, leaves the array and the return
		// value untouched and keeps the dialog open.
		if (row < 0 || row >= m_Studies.size()) {
			JOptionPane.showMessageDialog(this, ResResource.L_STUDY, getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}
		m_SelectedStudyInstanceUID[0] = m_Studies.get(row).getStudyUID();
		m_ReturnValue = IDOK;
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 101;
	}
}
