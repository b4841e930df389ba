/*
 * Builds a PerioButtonGroup over a Mouth with an anonymous PerioButtonInterface. The interface
 * labels each pad with its value, marks a pad selected when the active point's pocket depth equals
 * that value, and writes the value there on click. Clicking pad 4 while PERIO_MB of tooth 16 is
 * active must store 4 and select only that pad. Moving the active point to PERIO_B, where nothing
 * is stored, must then clear it.
 */
package sytavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;

/**
 * A pocket depth pad writes the clicked value at the point being registered, and the pads
 * follow the model.
 */
public class PerioButtonGroupTest
{
	@Test
	public void padEntersDepthAtActivePoint() throws Exception
	{
		final Mouth model = new Mouth();
		PerioButtonInterface depth = new PerioButtonInterface()
		{
			public void configureText(AbstractButton button, PerioLocType loc, int value)
			{
				button.setText(Integer.toString(value));
			}

			public void configureState(Mouth m, AbstractButton button, PerioLocType loc, int value)
			{
				button.setSelected(m.getActivePerio().getMeasurement(PerioKindType.POCKET_DEPTH,
						m.getActivePerioLocation()) == value);
			}

			public void buttonClicked(Mouth m, AbstractButton button, PerioLocType loc, int value)
			{
				m.getActivePerio().setMeasurement(PerioKindType.POCKET_DEPTH, m.getActivePerioLocation(), value);
			}
		};
		final PerioButtonGroup group = new PerioButtonGroup(model, PerioKindType.POCKET_DEPTH, depth);
		final AbstractButton four = group.newButton(null, 4, true);
		final AbstractButton five = group.newButton(null, 5, true);
		assertEquals("4", four.getText());
		assertEquals(PerioButtonGroup.BUTTON_SIZE, four.getPreferredSize());
		// The change of active point and the click run on the event dispatch thread. The selection
		// checks run only after invokeAndWait returns.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				model.setActivePerioEntry(ToothSiteType.TOOTH_16, PerioLocType.PERIO_MB);
				four.doClick();
			}
		});
		assertEquals(4, model.getTooth(ToothSiteType.TOOTH_16).getPerio().getMeasurement(PerioKindType.POCKET_DEPTH,
				PerioLocType.PERIO_MB));
		assertTrue(four.isSelected());
		assertFalse(five.isSelected());
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				model.setActivePerioEntry(ToothSiteType.TOOTH_16, PerioLocType.PERIO_B);
			}
		});
		assertFalse(four.isSelected());
	}
}
