/*
 * Checks that in panoramic drawing mode a press with Shift and the left button on a control point
 * of the curve leaves the three control points unchanged, in number, order and place.
 */
package torrotor.panoramic;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.tools.SettingsDelegator;
import torrotor.module.ImageController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.SlicePanelPainter;

public class AxialSlicePanelTest
{
	/** In drawing mode a Shift press on a control point only takes the curve for moving. */
	@Test
	public void shiftPressOnCurveKeepsControlPoints()
	{
		// Fixed sizes of 100 voxels per side at 1.0 mm let the panel work without a loaded volume.
		ImageController images = new ImageController(null, null, null, null, false,
				new SettingsDelegator(new RxApplicationAdapter()), null)
		{
			public int getSizeX() { return 100; }
			public int getSizeY() { return 100; }
			public int getSizeZ() { return 100; }
			public double getPixelSizeMM() { return 1.0; }
		};
		// The curve methods do nothing and autofocus is off, so the press cannot create or edit a
		// curve through the controller.
		ActionController controller = new ActionController(images, null, null, null, false)
		{
			public void createNewPanoramicCurve(String moduleKey, LinkedList<Point> curve) {}
			public void editCurrentPanoramicCurve(String moduleKey, LinkedList<Point> curve) {}
			public boolean getPanoramicAutofocus(String moduleKey) { return false; }
		};
		AxialSlicePanel panel = new AxialSlicePanel(null, null, controller, images, 0, "E", Color.GREEN)
		{
			{
				// Width and height are set in the instance initialiser, before the painter is
				// built on the panel.
				m_Width = 100;
				m_Height = 100;
			}
		};
		SlicePanelPainter painter = new SlicePanelPainter(new AbstractSlicePanel[] { panel });
		panel.m_SplineCtrlPoints = new LinkedList<Point>(Arrays.asList(new Point(20, 50), new Point(50, 30), new Point(80, 50)));
		// Builds the spline from the three control points before the press is handled.
		panel.updateSplineModel(true);

		// The press is at (50, 30), exactly on the middle control point.
		MouseEvent press = new MouseEvent(painter, MouseEvent.MOUSE_PRESSED, 0,
				InputEvent.SHIFT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK, 50, 30, 1, false, MouseEvent.BUTTON1);
		panel.handleMousePressPanoramaDrawing(new UserActionAdapter(press), new Point(50, 30));
		assertEquals(Arrays.asList(new Point(20, 50), new Point(50, 30), new Point(80, 50)), panel.m_SplineCtrlPoints);
	}
}
