package torrotor.panoramic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.util.Vector;

import javax.vecmath.Point3d;

import org.junit.Test;

import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

/**
 * Measurements drawn on a slice are kept by the annotation model: storeLength and storeAngle
 * write nothing when finish() answers true, so a finished length or angle answers false; an angle
 * clicked point by point (as the slice view adds them) gets its three points; a rectangle is
 * stored as its corners with the two control points every second vertex, as it is read back.
 */
public class MeasurementStoreTest
{
	@Test
	public void finishedLengthAndAngleAreStored()
	{
		Length2D length = new Length2D(new BasicStroke(1), Color.RED, true, 0.4, "Z");
		length.setDataDimensions(96, 96, -1);
		length.addPoint(new Point(10, 10), 1, 1);
		// With one point the length is not complete, so finish answers true and stores nothing.
		assertTrue(length.finish());
		length.addPoint(new Point(40, 10), 1, 1);
		// The second point completes the length; finish now answers false.
		assertFalse(length.finish());
		assertTrue(length.done());

		Angle2D angle = new Angle2D(new BasicStroke(1), Color.RED, true, 0.4, "Z");
		angle.setDataDimensions(96, 96, -1);
		angle.addPoint(new Point(10, 40), 1, 1);
		// The rubber-band point becomes the vertex the way the slice view places it, so three
		// points result.
		angle.replaceLastPnt(new Point(30, 20), 1, 1);
		angle.addPoint(new Point(50, 40), 1, 1);
		assertTrue(angle.done());
		// From the vertex (30, 20), the arms (-20, 20) and (20, 20) meet at 90 degrees.
		assertEquals(90.0, angle.angle(), 0.5);
		assertFalse(angle.finish());
	}

	@Test
	public void lengthDrawnByDraggingMovesWithinItsFinalExtent()
	{
		Length2D length = new Length2D(new BasicStroke(1), Color.RED, true, 0.4, "Z");
		length.setDataDimensions(96, 96, -1);
		length.addPoint(new Point(10, 10), 1, 1);
		length.addPoint(new Point(90, 10), 1, 1);
		// Dragging back ends the length at (40, 10), so its final extent is 10..40, not 10..90.
		length.replaceLastPnt(new Point(40, 10), 1, 1);
		assertFalse(length.finish());
		// (25, 10) lies on the final segment.
		assertTrue(length.contains(new Point(25, 10), 1.0, 0));
		length.move(new Point(65, 10));
		// The move shifts both ends by 40: 10 to 50 and 40 to 80.
		assertEquals(new Point3d(50, 10, 0), length.getCtrlPnts().get(0));
		assertEquals(new Point3d(80, 10, 0), length.getCtrlPnts().get(1));
	}

	@Test
	public void rectangleIsStoredAsItsCorners()
	{
		ROI2D roi = new ROI2D(new BasicStroke(1), Color.RED, true, 0.4, "Z", 7);
		roi.setDataDimensions(96, 96, -1);
		roi.addPoint(new Point(10, 20), 1, 1);
		// Two diagonal corners give four corners, in the order they are read back.
		roi.addPoint(new Point(30, 50), 1, 1);
		Vector<Point3d> v = roi.getCtrlPnts();
		assertEquals(4, v.size());
		assertEquals(new Point3d(10, 20, 0), v.get(0));
		assertEquals(new Point3d(30, 20, 0), v.get(1));
		assertEquals(new Point3d(30, 50, 0), v.get(2));
		assertEquals(new Point3d(10, 50, 0), v.get(3));
	}

	@Test
	public void airwayRegionVolumeIsTheBoxVolume()
	{
		ROI3D roi = new ROI3D(new BasicStroke(1), Color.RED, true, 0.2, "EZ", 16,
				new CubeOrientation(new VoxelCube(), 0));
		roi.setCtrlPoints(new Point3d[] {new Point3d(0, 0, 0), new Point3d(20, 0, 0), new Point3d(20, 10, 0),
				new Point3d(0, 10, 0), new Point3d(0, 10, 6), new Point3d(0, 0, 6), new Point3d(20, 0, 6),
				new Point3d(20, 10, 6)});
		roi.toRegion();
		// toRegion changes the type from 16 to 17.
		assertEquals(17, roi.getType());
		// 20 x 10 x 6 voxels of 0.2 mm are 4 x 2 x 1.2 mm, which is 9.6 mm³.
		assertEquals(9.6, roi.getVolume(), 1e-9);
	}
}
