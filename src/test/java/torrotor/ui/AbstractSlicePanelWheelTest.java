package torrotor.ui;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseWheelEvent;

import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.tools.SettingsDelegator;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;

/**
 * With the explorer's zoom mode switched off (ActionController.setZoomMode) the mouse wheel
 * over a slice view steps its focus slice by one through the controller, down for a positive
 * rotation, and drops a step out of the volume; with zoom mode on the wheel zooms the view.
 */
public class AbstractSlicePanelWheelTest
{
	@Test
	public void wheelStepsTheSliceOrZooms()
	{
		// Records each slice change as view key plus slice, e.g. "Z8.0 ".
		final StringBuilder changes = new StringBuilder();
		ActionController controller = new ActionController(new ImageController(null, null, null, null, false,
				new SettingsDelegator(new RxApplicationAdapter()), null), null, null, null, false)
		{
			@Override
			public void sliceChange(String uiKey, double slice, boolean adjusting)
			{
				changes.append(uiKey).append(slice).append(' ');
			}
		};
		AbstractSlicePanel panel = new AbstractSlicePanel(controller, null, "Z", null, 0, null, false)
		{
		};
		// Focus on slice 9, the last of 10. A positive rotation steps to 8; a negative one would
		// reach 10, which lies outside the volume and is dropped.
		panel.m_Depth = 10;
		panel.m_FocusSlice = 9;
		// The painter hands the wheel events on to its panel.
		SlicePanelPainter painter = new SlicePanelPainter(new AbstractSlicePanel[] { panel });
		// The panel listens for module "E", so setZoomMode reaches it.
		controller.addModeChangeListener("E", panel);

		controller.setZoomMode("E", false);
		painter.dispatchEvent(wheel(painter, 1));
		painter.dispatchEvent(wheel(painter, -1));
		assertEquals("Z8.0 ", changes.toString());

		controller.setZoomMode("E", true);
		painter.dispatchEvent(wheel(painter, -1));
		// One notch from zoom 1.0 gives 1.25. No slice change may be added in zoom mode.
		assertEquals(1.25, panel.m_ZoomFactor, 1e-9);
		assertEquals("Z8.0 ", changes.toString());
	}

	private static MouseWheelEvent wheel(SlicePanelPainter painter, int rotation)
	{
		// Unit scroll of 3 at (5,5) inside the painter; only the sign of the rotation is checked.
		return new MouseWheelEvent(painter, MouseWheelEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation);
	}
}
