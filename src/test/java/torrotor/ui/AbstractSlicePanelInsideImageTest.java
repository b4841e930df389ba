package torrotor.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;

import org.junit.Test;

/**
 * A ROI (rectangle/ellipse) press is taken when it lies on the slice; the mouse handlers
 * hand the point over in slice pixels, so a slice drawn scaled and centred in a larger view (as
 * in the client's explorer) takes a press at its top left corner.
 */
public class AbstractSlicePanelInsideImageTest
{
	@Test
	public void slicePixelsOfAnOffsetSliceAreInside()
	{
		AbstractSlicePanel panel = new AbstractSlicePanel(null, null, "Z", null, 0, null, false)
		{
		};
		// A 96 x 96 slice drawn at 4.3 times scale with offset (30,12). Presses are in slice
		// pixels, so valid points run from 0 to 95 on both axes, whatever the scale and offset.
		panel.m_Width = 96;
		panel.m_Height = 96;
		panel.m_ScaleFactor = 4.3;
		panel.m_Xoffset = 30;
		panel.m_Yoffset = 12;
		// x = 17 lies left of the screen offset of 30, yet it is inside in slice pixels.
		assertTrue(panel.pointInsideImage(new Point(17, 7)));
		assertTrue(panel.pointInsideImage(new Point(95, 95)));
		// 96 is one past the last column; -1 is one above the first row.
		assertFalse(panel.pointInsideImage(new Point(96, 40)));
		assertFalse(panel.pointInsideImage(new Point(40, -1)));
	}
}
