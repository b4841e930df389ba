package sytavio.ui;

import javax.swing.JTabbedPane;

/**
 * The tab book above the chart that shows the patient's status: the alert tab and the chief
 * concern tab, which the clinical content's ALERT_TAB and CHIEF_CONCERN_TAB descriptors add
 * (each only once).
 */
public class StatusTextPane extends JTabbedPane
{
	/** Set once an alert tab was added; the content adds only one. */
	public boolean m_HasAlertTab = false;

	/** Set once a chief concern tab was added; the content adds only one. */
	public boolean m_HasChiefConcernTab = false;

	public AlertTab m_AlertTab;

	public ChiefConcernTab m_ChiefConcernTab;

	/**
	 * The pane never sets the flags to true; whoever adds a tab must set them.
	 */
	public StatusTextPane()
	{
		super(JTabbedPane.TOP);
		setOpaque(false);
		// a new pane starts without the status tabs
		m_HasAlertTab = false;
		m_HasChiefConcernTab = false;
	}
}
