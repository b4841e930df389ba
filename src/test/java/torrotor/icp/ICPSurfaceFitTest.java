/*
 * Checks the program's ICP fitter on a synthetic surface. A known rigid move of 1 degree about z
 * plus a shift of (0.3, -0.6, 0.4) is applied to a copy, the fit runs from the identity, and the
 * found transform must bring every moved point back within 0.01 mm of its reference point. Two
 * more tests cover the overlap argument: 0.4 raises OverlapException, and after that refusal the
 * same fitter still accepts a call with 1.0.
 */
package torrotor.icp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

/**
 * Surface / Superimpose: fitting a moved scan back onto the reference surface with the
 * program's ICP finds the transform that undoes the move.
 */
public class ICPSurfaceFitTest {

	/** An asymmetric bowl of 61 x 61 points, 0.5 mm apart. */
	private static Point3d[] surface() {
		// i and j each take 61 values from -30 to 30, so there are 3721 points, and k fills them
		// row by row; every call builds the same order, so index k is the same point in each
		// array.
		Point3d[] pts = new Point3d[61 * 61];
		int k = 0;
		for (int i = -30; i <= 30; i++)
			for (int j = -30; j <= 30; j++) {
				double x = i * 0.5, y = j * 0.5;
				// The 0.08 y weight and the cubic x term stop the bowl matching itself when turned
				// or mirrored; at x = 2, y = 0 the height is 0.16 + 0.016 = 0.176 mm.
				pts[k++] = new Point3d(x, y, 0.04 * x * x + 0.08 * y * y + 0.002 * x * x * x);
			}
		return pts;
	}

	@Test
	public void fitFindsTheTransformThatUndoesTheMove() throws Exception {
		Point3d[] reference = surface();
		Matrix4d move = new Matrix4d();
		move.rotZ(Math.toRadians(1));
		move.setTranslation(new Vector3d(0.3, -0.6, 0.4));
		Point3d[] moved = surface();
		// A second moved copy is kept apart from the array given to doICP, so the check below
		// depends only on the returned transform.
		Point3d[] original = surface();
		for (int i = 0; i < moved.length; i++) {
			move.transform(moved[i]);
			move.transform(original[i]);
		}
		Matrix4d init = new Matrix4d();
		init.setIdentity();
		Matrix4d result = new Matrix4d();

		new ICP(100, 1e-8).doICP(moved, reference, init, result, 1.0);

		double worst = 0;
		for (int i = 0; i < original.length; i++) {
			Point3d p = new Point3d(original[i]);
			result.transform(p);
			// The residual is taken against the reference point of the same index, since all
			// arrays share one order.
			worst = Math.max(worst, p.distance(reference[i]));
		}
		assertTrue("largest residual " + worst + " mm", worst < 0.01);
	}

	@Test
	public void overlapBelowHalfIsRefused() throws Exception {
		Matrix4d init = new Matrix4d();
		init.setIdentity();
		try {
			new ICP(10).doICP(surface(), surface(), init, new Matrix4d(), 0.4);
			fail("overlap of 40% accepted");
		} catch (OverlapException e) {
			// refused
		}
	}

	@Test
	public void refusedCallLeavesTheFitterFree() throws Exception {
		Matrix4d init = new Matrix4d();
		init.setIdentity();
		ICP icp = new ICP(10);
		try {
			icp.doICP(surface(), surface(), init, new Matrix4d(), 0.4);
		} catch (OverlapException e) {
			// refused
		}
		// The boolean doICP returns must be true for the second call to pass.
		assertTrue("second fit refused as busy", icp.doICP(surface(), surface(), init, new Matrix4d(), 1.0));
	}
}
