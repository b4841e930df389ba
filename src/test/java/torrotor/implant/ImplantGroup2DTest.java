package torrotor.implant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import org.junit.Test;

import sellemex.tools.PointProjection;

/**
 * An implant with its abutment, made without limit checking, follows the mouse when dragged.
 */
public class ImplantGroup2DTest
{
	@Test
	public void groupWithoutLimitCheckIsDragged()
	{
		PointProjection top = new PointProjection(0, 4, 0, 4);
		top.set(40, 10);
		PointProjection bottom = new PointProjection(1, 4, 0, 4);
		bottom.set(40, 60);
		Vector<PointProjection> axis = new Vector<PointProjection>();
		axis.add(top);
		axis.add(bottom);
		Implant2D implant = new Implant2D(Color.GREEN, 1, false, false, 1, "CC", null);
		implant.setCtrlPoints(axis);
		implant.addPoints(new GeneralPath(new Rectangle2D.Double(30, 10, 20, 50)));
		Implant2D abutment = new Implant2D(Color.GREEN, 1, false, false, 1, "CC", null);
		abutment.setCtrlPoints(axis);
		ImplantGroup2D group = new ImplantGroup2D(implant, abutment, null, null, false, "CC");
		group.setDataDimensions(100, 100, -1);

		assertTrue(group.contains(new Point(40, 30), 1.0, 0));
		group.move(new Point(45, 30));
		assertEquals("top of the implant axis after a 5 px drag", 45.0, top.m_X, 1e-9);
	}
}
