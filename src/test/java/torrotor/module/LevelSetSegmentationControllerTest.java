package torrotor.module;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import javax.vecmath.Point3f;

import org.junit.Test;

/**
 * Tooth adaptation to the intraoral scan: a vertex pulled by several equally close scan points
 * moves onto them, not past them.
 */
public class LevelSetSegmentationControllerTest
{
	@Test
	public void vertexPulledByEqualNeighboursLandsOnThem()
	{
		LevelSetSegmentationController controller = new LevelSetSegmentationController(
				new ImageController(null, null, null, null, false, null, null), null);
		ArrayList<Point3f> source = new ArrayList<Point3f>();
		source.add(new Point3f(0, 0, 0));
		source.add(new Point3f(1, 0, 0));
		source.add(new Point3f(0, 1, 0));
		ArrayList<LevelSetSegmentationController.Triangle> triangles = new ArrayList<LevelSetSegmentationController.Triangle>();
		// Triangle and MeshToMeshAdapter are inner classes and need the controller instance.
		triangles.add(controller.new Triangle(0, 1, 2));
		ArrayList<Point3f> target = new ArrayList<Point3f>();
		// Every source vertex gets four target points at the same place, 0.1 above it, so all four
		// are equally close.
		for (Point3f p : source)
			for (int i = 0; i < 4; i++)
				target.add(new Point3f(p.x, p.y, 0.1f));

		// Beta 1 leaves out smoothing; iteration 10 is the first one that pulls.
		controller.new MeshToMeshAdapter().adaptTriangleMesh(source, triangles, target, 1.0f, 1.0f, 2.0, 10, 4);

		// Vertex 0 must end exactly on its targets at z 0.1, not past them.
		assertEquals(0.1f, source.get(0).z, 1e-5f);
	}
}
