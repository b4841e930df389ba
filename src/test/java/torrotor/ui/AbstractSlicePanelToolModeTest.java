package torrotor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import torrotor.event.ActionModeChangeEvent;

/**
 * The explorer's tools reach its slice panels as mode events of the controller; a panel
 * then takes presses as airways points (96, ActionController.setAirwaysMode), region grow
 * selections (69) or a length (24), and returns to browsing when the tool is switched off.
 */
public class AbstractSlicePanelToolModeTest
{
	/**
	 * JUnit makes a new test instance for each test method, so each test gets a fresh panel.
	 */
	private final AbstractSlicePanel m_Panel = new AbstractSlicePanel(null, null, "X", null, 0, null, false)
	{
	};

	@Test
	public void toolEventsSetAndEndTheActionMode()
	{
		// Airways event 96 sets action mode 26, and switching it off returns to 0, which is
		// browsing.
		m_Panel.actionModeChangePerformed(new ActionModeChangeEvent(this, 96, true, "E"));
		assertEquals(26, m_Panel.m_CurrentActionMode);
		m_Panel.actionModeChangePerformed(new ActionModeChangeEvent(this, 96, false, "E"));
		assertEquals(0, m_Panel.m_CurrentActionMode);

		// The region grow event sets mode 19; it is not switched off before the next tool starts.
		m_Panel.actionModeChangePerformed(new ActionModeChangeEvent(this, ActionModeChangeEvent.REGION_GROW, true, "E"));
		assertEquals(19, m_Panel.m_CurrentActionMode);

		// A poly length starts with no length in progress, so the first press begins one.
		m_Panel.actionModeChangePerformed(new ActionModeChangeEvent(this, ActionModeChangeEvent.LENGTH_MEASURING, true, true));
		assertEquals(4, m_Panel.m_CurrentActionMode);
		assertTrue(m_Panel.m_PolyLength);
		assertFalse(m_Panel.m_MeasuringOn);

		// Switching off a tool that is no longer current leaves the current one.
		m_Panel.actionModeChangePerformed(new ActionModeChangeEvent(this, ActionModeChangeEvent.REGION_GROW, false, "E"));
		// The region grow switch-off arrives while mode 4 is current, so mode 4 stays.
		assertEquals(4, m_Panel.m_CurrentActionMode);
	}
}
