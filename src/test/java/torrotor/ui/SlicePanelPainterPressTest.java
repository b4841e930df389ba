package torrotor.ui;

import static org.junit.Assert.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

import torrotor.panoramic.tools.UserActionAdapter;

/**
 * A press on a slice view goes to the tool of the panel's mode first (a nerve point, an
 * implant); only a press the tool leaves unused selects the object under it, so drawing a nerve
 * canal is not ended by the selection of nothing.
 */
public class SlicePanelPainterPressTest
{
	@Test
	public void toolGetsThePressBeforeSelection()
	{
		final StringBuilder calls = new StringBuilder();
		// An array lets the anonymous panel read a value the test changes between the two presses.
		final boolean[] toolUses = { true };
		AbstractSlicePanel panel = new AbstractSlicePanel(null, null, "CP", null, 0, null, false)
		{
			@Override
			public boolean handleMousePress(UserActionAdapter e)
			{
				calls.append("tool ");
				return toolUses[0];
			}

			@Override
			public boolean handleModelessPress(UserActionAdapter e)
			{
				calls.append("select ");
				return false;
			}
		};
		SlicePanelPainter painter = new SlicePanelPainter(new AbstractSlicePanel[] { panel });
		// A plain left press inside the panel, delivered through the painter as a real event would
		// be.
		painter.dispatchEvent(new MouseEvent(painter, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
		// A press the tool uses must stop there and never reach selection.
		assertEquals("tool ", calls.toString());

		toolUses[0] = false;
		calls.setLength(0);
		painter.dispatchEvent(new MouseEvent(painter, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
		// A press the tool leaves unused goes on to selection, and only after the tool has seen
		// it.
		assertEquals("tool select ", calls.toString());
	}
}
