package torrotor.implant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.vecmath.Point3d;

import org.junit.Test;

import sellemex.tools.PointProjection;

/**
 * An implant's projection in a slice view cannot be grabbed while the implant is locked, and one
 * made without limit checking, alone or with its abutment, follows the mouse when dragged.
 */
public class Implant2DTest
{
	@Test
	public void lockedImplantIsNotHit()
	{
		ImplantModel implant = new ImplantModel(1, Color.GREEN, new Point3d(40, 40, 60), new Point3d(40, 40, 10), 50, 20, 0.2);
		implant.setLocked(true);
		Implant2D projection = new Implant2D(Color.GREEN, implant.getId(), true, false, 1, "CC", implant);
		projection.addPoints(new GeneralPath(new Rectangle2D.Double(30, 10, 20, 50)));
		assertFalse(projection.contains(new Point(40, 30), 1.0, 0));
	}

	@Test
	public void implantWithoutLimitCheckIsDragged()
	{
		Vector<PointProjection> axis = axis();
		Implant2D projection = unchecked(axis);
		projection.setDataDimensions(100, 100, -1);

		assertTrue(projection.contains(new Point(40, 30), 1.0, 0));
		projection.move(new Point(45, 30));
		assertEquals("top of the implant axis after a 5 px drag", 45.0, axis.get(0).m_X, 1e-9);
	}

	@Test
	public void groupWithoutLimitCheckIsDragged()
	{
		Vector<PointProjection> axis = axis();
		ImplantGroup2D group = new ImplantGroup2D(unchecked(axis), unchecked(axis), null, null, false, "CC");
		group.setDataDimensions(100, 100, -1);

		assertTrue(group.contains(new Point(40, 30), 1.0, 0));
		group.move(new Point(45, 30));
		assertEquals("top of the implant axis after a 5 px drag", 45.0, axis.get(0).m_X, 1e-9);
	}

	/** The implant axis from (40, 10) down to (40, 60), top first. */
	private static Vector<PointProjection> axis()
	{
		PointProjection top = new PointProjection(0, 4, 0, 4);
		top.set(40, 10);
		PointProjection bottom = new PointProjection(1, 4, 0, 4);
		bottom.set(40, 60);
		Vector<PointProjection> axis = new Vector<PointProjection>();
		axis.add(top);
		axis.add(bottom);
		return axis;
	}

	/** A projection made without limit checking on the given axis, drawn as a 20 x 50 box. */
	private static Implant2D unchecked(Vector<PointProjection> axis)
	{
		Implant2D projection = new Implant2D(Color.GREEN, 1, false, false, 1, "CC", null);
		projection.setCtrlPoints(axis);
		projection.addPoints(new GeneralPath(new Rectangle2D.Double(30, 10, 20, 50)));
		return projection;
	}
}

