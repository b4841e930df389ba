package torrotor.implant;

import static org.junit.Assert.assertFalse;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Point3d;

import org.junit.Test;

/**
 * An implant's projection in a slice view cannot be grabbed while the implant is locked.
 */
public class Implant2DTest
{
	@Test
	public void lockedImplantIsNotHit()
	{
		ImplantModel implant = new ImplantModel(1, Color.GREEN, new Point3d(40, 40, 60), new Point3d(40, 40, 10), 50, 20, 0.2);
		implant.setLocked(true);
		Implant2D projection = new Implant2D(Color.GREEN, implant.getId(), true, false, 1, "CC", implant);
		// The rectangle spans x 30..50 and y 10..60 and contains (40, 30), so only the lock can
		// make contains answer false.
		projection.addPoints(new GeneralPath(new Rectangle2D.Double(30, 10, 20, 50)));
		assertFalse(projection.contains(new Point(40, 30), 1.0, 0));
	}
}
