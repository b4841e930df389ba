package torrotor.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Vector3f;

import org.junit.Test;

import Jama.Matrix;

/**
 * Model import: the n-point registration of the landmark pairs is rigid, so it gives a rotation
 * (determinant +1) even when the best orthogonal fit of the pairs would be a mirror image.
 */
public class NPointRegistrationTest
{
	@Test
	public void mirroredPairsGiveARotation() throws Exception
	{
		ArrayList<Vector3f> source = new ArrayList<>(Arrays.asList(new Vector3f(0, 0, 0), new Vector3f(1, 0, 0),
				new Vector3f(0, 2, 0), new Vector3f(0, 0, 3)));
		ArrayList<Vector3f> target = new ArrayList<>(Arrays.asList(new Vector3f(0, 0, 0), new Vector3f(-1, 0, 0),
				new Vector3f(0, 2, 0), new Vector3f(0, 0, 3)));

		Matrix t = NPointRegistration.findOptimalTransformation(source, target);

		assertEquals(1.0, t.getMatrix(0, 2, 0, 2).det(), 1e-9);
	}
}
