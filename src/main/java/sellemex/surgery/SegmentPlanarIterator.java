package sellemex.surgery;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import sellemex.types.CBoneSegment;

/**
 * Walks a plane (a slice view) through a moved bone segment pixel by pixel: the plane point of
 * pixel (x, y) is corner + x * xStride + y * yStride in world millimetres; it is taken back
 * through the segment's current transform into the segment's voxels, where the segment value is
 * interpolated. setRow starts a row, each next() gives the value of the next pixel of it.
 */
public class SegmentPlanarIterator {

	private final CBoneSegment m_Segment;
	private final Point3d m_Corner;
	private final Point3d m_XStride;
	private final Point3d m_YStride;
	/**
	 * Inverse of the segment transform: it carries a world point back to where that point lay
	 * before the segment moved.
	 */
	private final Matrix4d m_WorldToSegment;
	private final Point3d m_RowStart = new Point3d();
	private int m_X;

	public SegmentPlanarIterator(CBoneSegment segment, Point3d corner, Point3d xStride, Point3d yStride) {
		m_Segment = segment;
		m_Corner = new Point3d(corner);
		m_XStride = new Point3d(xStride);
		m_YStride = new Point3d(yStride);
		Matrix4d t = segment.getSegmentTransform();
		m_WorldToSegment = new Matrix4d(t);
		try {
			m_WorldToSegment.invert();
		} catch (RuntimeException e) {
			// A singular transform cannot be inverted; values are then read as if the segment had
			// not moved.
			m_WorldToSegment.setIdentity();
		}
		setRow(0);
	}

	/** Starts row y; the next call of next() gives pixel (0, y). */
	public void setRow(int y) {
		m_RowStart.set(m_Corner.x + y * m_YStride.x, m_Corner.y + y * m_YStride.y, m_Corner.z + y * m_YStride.z);
		m_X = 0;
	}

	/** The segment value at the next pixel of the row (0 outside the segment). */
	public double next() {
		// A new point per call keeps m_RowStart unchanged for the rest of the row.
		Point3d p = new Point3d(m_RowStart.x + m_X * m_XStride.x, m_RowStart.y + m_X * m_XStride.y,
				m_RowStart.z + m_X * m_XStride.z);
		m_X++;
		m_WorldToSegment.transform(p);
		Point3d v = m_Segment.getWorldPointAsVoxelPoint(p);
		return m_Segment.getValueTrilinearInSegmentVoxel(v.x, v.y, v.z);
	}
}
