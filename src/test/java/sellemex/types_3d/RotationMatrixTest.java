/*
 * Rotates a point with a RotationMatrix whose centre setRotation has moved, then unrotates it. The
 * starting point must come back within 1e-9.
 */
package sellemex.types_3d;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Vector3d;

import org.junit.Test;

import sellemex.math.RxVector3;

/**
 * Rotating points and rotating them back.
 */
public class RotationMatrixTest {

	@Test
	public void unrotateVecPointUndoesRotateVecPointWithMovedCenter() {
		RotationMatrix matrix = new RotationMatrix(new Vector3d(0, 0, 10));
		// The three axis vectors form a quarter turn about z. The fourth vector moves the centre
		// from the constructor's (0,0,10) to (5,0,10), so the round trip holds only if
		// unrotateVecPoint uses that moved centre.
		matrix.setRotation(new Vector3d(0, 1, 0), new Vector3d(-1, 0, 0), new Vector3d(0, 0, 1), new Vector3d(5, 0, 10));
		RxVector3 back = matrix.unrotateVecPoint(matrix.rotateVecPoint(new RxVector3[] { new RxVector3(1, 2, 3) }))[0];
		assertEquals(1, back.x, 1e-9);
		assertEquals(2, back.y, 1e-9);
		assertEquals(3, back.z, 1e-9);
	}
}
