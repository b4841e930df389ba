/*
 * Lays out a View over a fresh Mouth and checks hit testing and drawing against the static shapes
 * from View.surface and View.toothArea. The centre of a surface's bounds must map back to that
 * tooth and area. After an amalgam filling is applied on 36, painting must turn its occlusal
 * centre pixel to View.fillingColor for that action.
 */
package sytavio.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import org.junit.Test;

import sytavio.enums.ActionType;
import sytavio.enums.AreaType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.notes.AreaSet;

/**
 * The chart draws the teeth and their conditions and finds the tooth under the mouse.
 */
public class ViewTest
{
	@Test
	public void surfaceUnderPoint()
	{
		View v = new View(new Mouth());
		v.layout(600, 350, 0);
		java.awt.geom.Rectangle2D o = View.surface(ToothSiteType.TOOTH_16, false, AreaType.CROWN_MESIAL).getBounds2D();
		Point p = new Point((int) o.getCenterX(), (int) o.getCenterY());
		assertEquals(ToothSiteType.TOOTH_16, v.siteAt(p));
		assertEquals(AreaType.CROWN_MESIAL, v.areaAt(p, ToothSiteType.TOOTH_16));
		// the mesial side of a right upper tooth faces the midline (right in the chart)
		assertEquals(true, o.getCenterX() > View.toothArea(ToothSiteType.TOOTH_16).getCenterX());
		// The point (5,5) lies on no surface of 18, so areaAt gives null there.
		assertEquals(null, v.areaAt(new Point(5, 5), ToothSiteType.TOOTH_18));
	}

	@Test
	public void fillingIsDrawnOnItsSurface()
	{
		Mouth m = new Mouth();
		View v = new View(m);
		int before = colourAtOcclusal(v, ToothSiteType.TOOTH_36);
		m.getTooth(ToothSiteType.TOOTH_36).apply(null, ActionType.FILLING_AMALGAM, new AreaSet(AreaType.CROWN_OCCLUSAL));
		int after = colourAtOcclusal(v, ToothSiteType.TOOTH_36);
		assertNotEquals(before, after);
		assertEquals(View.fillingColor(ActionType.FILLING_AMALGAM).getRGB(), after);
	}

	private static int colourAtOcclusal(View v, ToothSiteType t)
	{
		BufferedImage bi = new BufferedImage(600, 350, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		// paint is given the same 600 by 350 size and zero third argument as the layout in
		// surfaceUnderPoint. The pixel read is the centre of the occlusal bounds, so it shows the
		// filling only where the surface covers its own centre.
		v.paint(g, 600, 350, 0);
		g.dispose();
		java.awt.geom.Rectangle2D o = View.surface(t, false, AreaType.CROWN_OCCLUSAL).getBounds2D();
		return bi.getRGB((int) o.getCenterX(), (int) o.getCenterY());
	}
}
