package torrotor.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import torrotor.event.ActionModeChangeEvent;

/**
 * The explorer's slice panels start generating their images when the controller switches
 * generation on for their view (mode event 31, ActionController.setGenerationState), and stop
 * when it is switched off. Only the panels their grid shows (selected by the scroll panel)
 * follow it; the hidden ones of a view (e.g. the Implants tab's panoramic panels of other
 * positions, which never got the data range) stay off, so a later slice event of another tab
 * does not make them generate.
 */
public class AbstractSlicePanelGenerationTest
{
	@Test
	public void generationFollowsTheControllersToggle()
	{
		AbstractSlicePanel panel = new AbstractSlicePanel(null, null, "X", null, 0, null, false)
		{
		};
		// A new panel starts with generation off, and its render options already have a render
		// mode.
		assertFalse(panel.isGenerationState());
		assertNotNull(panel.m_ImageOpts.getRenderMode());
		// The panel is not selected yet, so the switch-on for its view must leave it off.
		panel.actionModeChangePerformed(new ActionModeChangeEvent(this, 31, true, 1000, "X"));
		assertFalse(panel.isGenerationState());
		// Selecting the panel, as the scroll panel does for the ones its grid shows.
		panel.setSelected(true, false);
		panel.actionModeChangePerformed(new ActionModeChangeEvent(this, 31, true, 1000, "X"));
		assertTrue(panel.isGenerationState());
		// The switch-off reaches a selected panel as well.
		panel.actionModeChangePerformed(new ActionModeChangeEvent(this, 31, false, 1000, "X"));
		assertFalse(panel.isGenerationState());
	}
}
