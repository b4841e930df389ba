package torrotor.implant;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Point3d;

import org.junit.Test;

import sellemex.typesg.Abutment;

/**
 * An abutment turned step by step around its axis keeps turning past a full circle.
 */
public class AbutmentModelTest
{
	@Test
	public void incrementalRotationPastFullCircleWraps()
	{
		Abutment abutment = new Abutment();
		abutment.setAbutmentLength(6.0);
		abutment.setPlatformDiam(4.0);
		AbutmentModel model = new AbutmentModel(abutment, null, new Point3d(40, 40, 30), new Point3d(40, 40, 60), 0.2, null);
		// false sets 6.0 rad outright; the true in the next call adds to it.
		model.setAxisRotation(6.0, false);
		model.setAxisRotation(0.5, true);
		// 6.5 rad is past 2π (about 6.283), so the rotation wraps to about 0.217.
		assertEquals(6.5 - 2 * Math.PI, model.getAxisRotation(), 1e-9);
	}
}
