package sytavio.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import sytavio.medicalhistory.AlertConditionListener;

/**
 * The alert tab of the status pane: lists the patient's dental (D) and medical (M) alert
 * conditions as the medical history reports them. The tab's title turns red while any alert is
 * shown.
 */
public class AlertTab extends JPanel implements AlertConditionListener
{
	private final DentalRecord m_DR;
	private final StatusTextPane m_Pane;
	private final int m_TabIndex;
	private final LinkedList<String> m_AlertsD = new LinkedList<String>();
	private final LinkedList<String> m_AlertsM = new LinkedList<String>();
	private final JTextPane m_Text = new JTextPane();

	/**
	 * @param dr the dental record whose medical history reports the alerts
	 * @param pane the status pane the tab is added to
	 * @param tabIndex the index the tab gets in the pane
	 */
	public AlertTab(DentalRecord dr, StatusTextPane pane, int tabIndex)
	{
		super(new BorderLayout());
		m_DR = dr;
		m_Pane = pane;
		m_TabIndex = tabIndex;
		m_Text.setEditable(false);
		m_Text.setContentType("text/html");
		add(new JScrollPane(m_Text), BorderLayout.CENTER);
		if (dr != null && dr.getMedicalHistoryMgr() != null)
			dr.getMedicalHistoryMgr().addAlertListener(this);
		// Shows the empty list at once and sets the tab's colour when the tab already exists.
		update();
	}

	private void update()
	{
		// Listeners may report from any thread, but the text and tab colour must change on the
		// event dispatch thread, so the rebuild is posted there and this call returns.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(this::update);
			return;
		}
		StringBuilder sb = new StringBuilder("<html><body>");
		// Medical alerts are always listed before dental ones, whatever order they were reported
		// in.
		for (String s : m_AlertsM)
			sb.append("<b>M:</b> ").append(s).append("<br>");
		for (String s : m_AlertsD)
			sb.append("<b>D:</b> ").append(s).append("<br>");
		sb.append("</body></html>");
		m_Text.setText(sb.toString());
		// The tab may not be added yet, or the index may be out of range; then only the text is
		// updated.
		if (m_Pane != null && m_TabIndex >= 0 && m_TabIndex < m_Pane.getTabCount())
			m_Pane.setForegroundAt(m_TabIndex, m_AlertsD.isEmpty() && m_AlertsM.isEmpty() ? Color.BLACK : Color.RED);
	}

	public void clearAlerts()
	{
		m_AlertsD.clear();
		m_AlertsM.clear();
		update();
	}

	public void clearAlertsD()
	{
		m_AlertsD.clear();
		update();
	}

	public void clearAlertsM()
	{
		m_AlertsM.clear();
		update();
	}

	public void addAlertD(String alert)
	{
		// An alert reported twice is listed once; one remove then takes it off entirely.
		if (!m_AlertsD.contains(alert))
			m_AlertsD.add(alert);
		update();
	}

	public void addAlertM(String alert)
	{
		if (!m_AlertsM.contains(alert))
			m_AlertsM.add(alert);
		update();
	}

	public void removeAlertD(String alert)
	{
		m_AlertsD.remove(alert);
		update();
	}

	public void removeAlertM(String alert)
	{
		m_AlertsM.remove(alert);
		update();
	}
}
