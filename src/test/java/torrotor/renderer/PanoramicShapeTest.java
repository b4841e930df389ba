package torrotor.renderer;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.util.ArrayList;

import javax.media.j3d.TriangleArray;

import org.junit.Test;

import sellemex.math.RxVector3;
import torrotor.renderer.attributes.PanoramicShapeAttr;

public class PanoramicShapeTest
{
	/**
	 * A flat strip (every spline point with the same up direction) gets a unit normal on every
	 * vertex of its triangles, so it is lit.
	 */
	@Test
	public void flatStripHasUnitNormalsOnEveryVertex()
	{
		ArrayList<RxVector3[]> splinePoints = new ArrayList<RxVector3[]>();
		for (int i = 0; i < 3; i++)
			splinePoints.add(new RxVector3[] { new RxVector3(10 * i, 0, 0), new RxVector3(10 * i, 0, 0), new RxVector3(10 * i, 0, 10) });
		PanoramicShape shape = new PanoramicShape(new PanoramicShapeAttr("Panoramic Values", Color.RED, splinePoints, 100, 300, 400));

		// Normals are read from the by-reference float array of the geometry.
		float[] normals = ((TriangleArray) shape.getShape().getGeometry()).getNormalRefFloat();
		// 2 segments of 2 triangles on each side: 24 vertices are written.
		for (int v = 0; v < 24; v++) {
			float x = normals[3 * v], y = normals[3 * v + 1], z = normals[3 * v + 2];
			// Every written normal must have length 1.
			assertEquals("vertex " + v, 1.0, Math.sqrt(x * x + y * y + z * z), 1e-5);
		}
	}
}
