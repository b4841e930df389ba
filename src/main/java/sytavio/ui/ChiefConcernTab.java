package sytavio.ui;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import solmetra.types.CPatient;

/**
 * The chief concern tab of the status pane: lists the patient's chief concerns from the medical
 * history, read again whenever another patient is opened or the tab is shown.
 */
public class ChiefConcernTab extends JPanel implements IPatientChangeListener
{
	private final DentalRecord m_DR;
	private final StatusTextPane m_Pane;
	private final int m_TabIndex;
	private final DefaultListModel<String> m_Concerns = new DefaultListModel<String>();

	/**
	 * @param dr the dental record whose medical history holds the concerns
	 * @param pane the status pane the tab is added to
	 * @param tabIndex the index the tab gets in the pane
	 */
	public ChiefConcernTab(DentalRecord dr, StatusTextPane pane, int tabIndex)
	{
		super(new BorderLayout());
		m_DR = dr;
		m_Pane = pane;
		m_TabIndex = tabIndex;
		add(new JScrollPane(new JList<String>(m_Concerns)), BorderLayout.CENTER);
		if (dr != null)
			dr.addPatientChangeListener(this);
		if (pane != null)
			pane.addChangeListener(e -> {
				// Only a change that leaves this tab selected reads the concerns again. Other
				// changes of the pane are ignored.
				if (m_Pane.getSelectedComponent() == ChiefConcernTab.this)
					refresh();
			});
		refresh();
	}

	@Override
	public void setPatient(CPatient patient)
	{
		// The argument is not used. Refresh later reads the record's patient, which
		// DentalRecord.setPatient stores before it tells its listeners.
		SwingUtilities.invokeLater(this::refresh);
	}

	@Override
	public boolean canClose()
	{
		return true;
	}

	/** Reads the concerns again from the medical history (none without a patient). */
	void refresh()
	{
		// Cleared first, so without a patient the list stays empty. A failing read keeps the
		// concerns added before the failure.
		m_Concerns.clear();
		if (m_DR == null || m_DR.getCPatient() == null || m_DR.getMedicalHistoryMgr() == null)
			return;
		try
		{
			for (String cc : m_DR.getMedicalHistoryMgr().getChiefConcernsAsString())
				m_Concerns.addElement(cc);
		}
		catch (Exception e)
		{
			ralradex.tools.RxLogWriter.LOG.catching(e);
		}
	}
}
