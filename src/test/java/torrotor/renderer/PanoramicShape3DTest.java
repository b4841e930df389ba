/*
 * Builds a panoramic shape from a 2 by 3 grid of points with a colour of alpha 50, and checks that
 * the vertex colours in its QuadArray equal the colour's RGB with the alpha left out.
 */
package torrotor.renderer;

import static org.junit.Assert.assertArrayEquals;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

import javax.media.j3d.QuadArray;

import org.junit.Test;

import sellemex.math.RxVector3;
import torrotor.renderer.attributes.PanoramicShapeAttr;

public class PanoramicShape3DTest
{
	/** The surface's vertices carry the configured colour, so the lit surface is not black. */
	@Test
	public void surfaceVerticesHaveConfiguredColour()
	{
		ArrayList<ArrayList<RxVector3[]>> plane = new ArrayList<ArrayList<RxVector3[]>>();
		for (int z = 0; z < 2; z++) {
			ArrayList<RxVector3[]> row = new ArrayList<RxVector3[]>();
			// Points lie at x = 0, 10, 20 in each row, with rows at z = 0 and 10.
			for (int x = 0; x < 3; x++)
				row.add(new RxVector3[] { new RxVector3(10 * x, 0, 10 * z) });
			plane.add(row);
		}
		PanoramicShapeAttr attr = new PanoramicShapeAttr("Panoramic Values", new Color(0, 210, 0, 50), null, 0, 100, 400);
		attr.setPlane3D(plane, 0, 100, 400);
		PanoramicShape3D shape = new PanoramicShape3D(attr);

		// The colour array holds three floats per vertex, so indices 9 to 11 are the fourth
		// vertex's RGB; for green 210 the expected value is 210 / 255.
		float[] colors = ((QuadArray) shape.getShape().getGeometry()).getColorRefFloat();
		assertArrayEquals(new Color(0, 210, 0).getRGBColorComponents(null), Arrays.copyOfRange(colors, 9, 12), 1e-6f);
	}
}
