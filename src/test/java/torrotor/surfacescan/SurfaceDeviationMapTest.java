package torrotor.surfacescan;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

/**
 * Surface: the deviation map of a fitted face scan against a rendering snapshot of the
 * volume. The snapshot's grid keeps its points without surface at the origin (most of them), and
 * the map still gives each face point its distance to the snapshot surface.
 */
public class SurfaceDeviationMapTest {

	@Test(timeout = 30000)
	public void oneRowGridGivesTheDistance() {
		// before: one row of three points, so no triangle lies around the closest point
		Point3f[] before = { new Point3f(0f, 0f, 0f), new Point3f(1f, 0f, 0f), new Point3f(2f, 0f, 0f) };
		// 0.5 straight above the middle point of the row.
		Point3f[] after = { new Point3f(1f, 0f, 0.5f) };
		Vector3f[] normals = { new Vector3f(0f, 0f, 1f) };

		SurfaceDeviationCalculator sdc = new SurfaceDeviationCalculator(normals, after, before, 3, 1, 1, 1);

		// 0.5 is the distance to (1,0,0) directly below; with no triangle to project on, the
		// distance must still come out.
		assertEquals(0.5, sdc.findClosestDistance(new Point3d(after[0])), 1e-6);
	}

	@Test(timeout = 30000)
	public void faceAgainstSnapshotGivesItsDistance() {
		// snapshot: a 360 x 350 grid, the skin at z = -50 inside a disk, the rest at the origin
		Point3f[] snapshot = new Point3f[360 * 350];
		// k walks the grid row by row, so point (i, j) lands at index 350 * i + j.
		int k = 0;
		for (int i = 0; i < 360; i++)
			for (int j = 0; j < 350; j++) {
				// Spacing is 0.25 mm, centred on the origin: x runs from -45 to 44.75 and y from
				// -43.75 to 43.5.
				float x = (i - 180) * 0.25f, y = (j - 175) * 0.25f;
				// The disk of radius 17 covers the whole face: its farthest corner, (-10,-10), is
				// about 14.1 from the centre.
				snapshot[k++] = x * x + y * y < 17f * 17f ? new Point3f(x, y, -50f) : new Point3f();
			}
		// face: 2 mm in front of the skin
		Point3f[] face = new Point3f[400];
		// A 20 x 20 grid of 1 mm spacing, with x and y from -10 to 9.
		for (int i = 0; i < face.length; i++)
			face[i] = new Point3f(i % 20 - 10f, i / 20 - 10f, -48f);

		SurfaceDeviationCalculatorF map = new SurfaceDeviationCalculatorF(null, face, null, snapshot, System.currentTimeMillis());

		// A step of 37 samples 11 points, indices 0 to 370, spread across the grid.
		for (int i = 0; i < face.length; i += 37)
			assertEquals(2.0, map.findClosestDistance(new Point3d(face[i])), 1e-4);
	}

	@Test(timeout = 30000)
	public void faceWithHoleGivesItsDistance() {
		// a face point without surface is left out, the others still get their distance
		Point3f[] skin = new Point3f[400];
		Point3f[] face = new Point3f[400];
		for (int i = 0; i < skin.length; i++) {
			skin[i] = new Point3f(i % 20 - 10f, i / 20 - 10f, -50f);
			face[i] = new Point3f(i % 20 - 10f, i / 20 - 10f, -48f);
		}
		// The map must skip this null instead of failing on it.
		face[0] = null;

		SurfaceDeviationCalculatorF map = new SurfaceDeviationCalculatorF(null, face, null, skin, System.currentTimeMillis());

		// face[21] is (-9,-9,-48), 2 above the skin point (-9,-9,-50).
		assertEquals(2.0, map.findClosestDistance(new Point3d(face[21])), 1e-4);
	}

	@Test(timeout = 30000)
	public void areaIsTheSameWhenAskedTwice() {
		// a 2 x 1 rectangle of two triangles
		Point3d[] vertices = { new Point3d(0, 0, 0), new Point3d(2, 0, 0), new Point3d(2, 1, 0), new Point3d(0, 1, 0) };
		// Two triangles share the diagonal 0-2, each with area 1.
		int[] indices = { 0, 1, 2, 0, 2, 3 };
		TriangleAreaCalculator tac = new TriangleAreaCalculator(vertices, indices, false);

		assertEquals(2.0, tac.calculateArea(), 1e-9);
		// The second call must give 2.0 again, not add to the first result.
		assertEquals(2.0, tac.calculateArea(), 1e-9);
	}

	@Test(timeout = 30000)
	public void triangleAboveTheImageIsFilledOnItsVisibleRows() {
		// the top corner lies above a 10 x 10 image, the other two on its row 8
		TriangleRasterizer tr = new TriangleRasterizer(10, 10);
		int[] marks = new int[100];
		// -1 marks pixels the triangle left untouched.
		java.util.Arrays.fill(marks, -1);

		// Corners are (5,-4), (0,8) and (9,8), and 7 is the value written. Rows below 0 are
		// outside the image.
		tr.markTriangle(marks, 7, 5, -4, 0, 8, 9, 8, null, true);

		// row 2 is covered from about x = 2.5 to x = 6.5
		assertEquals(7, marks[2 * 10 + 4]);
		assertEquals(-1, marks[2 * 10 + 0]);
		assertEquals(-1, marks[2 * 10 + 9]);
	}
}
