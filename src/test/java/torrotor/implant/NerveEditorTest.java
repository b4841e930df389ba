/*
 * An anonymous ActionController records each call to its two nerve-drawing setters. The editor
 * built on it is concluded while only the endo drawing button is selected.
 */
package torrotor.implant;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.tools.SettingsDelegator;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;

/**
 * Leaving the nerve editor switches off the drawing mode that is on.
 */
public class NerveEditorTest
{
	@Test
	public void concludeEndsEndoNerveDrawing()
	{
		// Each call appends its name and mode in call order, so the final string shows which
		// setter ran, how often, and with what value.
		final StringBuilder calls = new StringBuilder();
		ActionController controller = new ActionController(new ImageController(null, null, null, null, false,
				new SettingsDelegator(new RxApplicationAdapter()), null), null, null, null, false)
		{
			@Override
			public void setNerveDrawing(String moduleKey, boolean mode)
			{
				calls.append("nerve ").append(mode).append(' ');
			}

			@Override
			public void setEndoNerveDrawing(String moduleKey, boolean mode)
			{
				calls.append("endo ").append(mode).append(' ');
			}
		};
		NerveEditor editor = new NerveEditor(null, controller, "I", false);
		editor.getDrawEndoButton().setSelected(true);
		editor.conclude();
		// Exactly one call is expected: endo drawing switched off, with setNerveDrawing never
		// called.
		assertEquals("endo false ", calls.toString());
	}
}
