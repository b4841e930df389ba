/*
 * Derives a cylinder-like summary of a mesh from its bounding box: length from the z extent,
 * diameter from the wider x or y extent, and centred top and bottom points. The points are stored
 * with z flipped against the volume depth and optionally moved by the matrix. The getters return
 * copies with the flip undone, in millimetres or voxels, and rely on setMeshDimensions having been
 * called first.
 */
package sellemex.tools;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public class MeshObject {

	private double								m_PixelSize;
	private double								m_ZSize_mm;
	private Matrix4d							m_MovementMatrix;
	private Point3d								m_InitTop;
	private Point3d								m_InitBottom;
	private double								m_Diameter;
	private double								m_Length;
	private Point3d								m_RotTop;
	private Point3d								m_RotBottom;

	public MeshObject(double pixelSize, double zSize, Matrix4d movementMatrix) {
		m_PixelSize = pixelSize;
		// zSize is in voxels and becomes the depth in millimetres that each flip subtracts from;
		// for example, zSize 100 and pixelSize 0.5 give 50.
		m_ZSize_mm = zSize*pixelSize;
		m_MovementMatrix = movementMatrix;
	}

	public void setMeshDimensions(double minx, double maxx, double miny, double maxy, double minz, double maxz) {
		double[] dimensions_mm = new double[] { maxx - minx, maxy - miny, maxz - minz };
		m_Length = dimensions_mm[2];
		m_Diameter = Math.max(dimensions_mm[0], dimensions_mm[1]);
		// Note: InitTop and InitBottom are in not-in-voxels units
		Point3d initTop = new Point3d(0.5 * dimensions_mm[0] + minx, 0.5 * dimensions_mm[1] + miny, minz);
		Point3d initBottom = new Point3d(0.5 * dimensions_mm[0] + minx, 0.5 * dimensions_mm[1] + miny, maxz);
		// flip the z axis
		initTop.z = m_ZSize_mm - initTop.z;
		initBottom.z = m_ZSize_mm - initBottom.z;
		m_InitTop = initTop;
		m_InitBottom = initBottom;
		Point3d top = new Point3d(initTop);
		Point3d bottom = new Point3d(initBottom);
		// With a null matrix the rotated points are plain copies of the initial ones.
		if (m_MovementMatrix != null) {
			m_MovementMatrix.transform(top);
			m_MovementMatrix.transform(bottom);
		}
		m_RotTop = top;
		m_RotBottom = bottom;
	}

	public double getLength_mm() {
		return m_Length;
	}

	public double getDiameter_mm() {
		return m_Diameter;
	}

	public Point3d getUnrotatedTop(boolean inVoxels) {
		Point3d top = new Point3d(m_InitTop);
		// This undoes the flip made when storing; for example, minz 10 with depth 50 is stored as
		// 40 and returned as 10.
		top.z = m_ZSize_mm - top.z;
		if (inVoxels) {
			// Dividing by the pixel size turns millimetres into voxels, so 10 mm at 0.5 becomes
			// 20.
			top.scale(1.0/m_PixelSize);
		}
		return top;
	}

	public Point3d getUnrotatedBottom(boolean inVoxels) {
		Point3d bottom = new Point3d(m_InitBottom);
		bottom.z = m_ZSize_mm - bottom.z;
		if (inVoxels) {
			bottom.scale(1.0/m_PixelSize);
		}
		return bottom;
	}

	public Point3d getTopPoint(boolean inVoxels) {
		Point3d top = new Point3d(m_RotTop);
		// The flip is undone only after the transform, so the matrix acts on flipped-z
		// coordinates.
		top.z = m_ZSize_mm - top.z;
		if (inVoxels) {
			top.scale(1.0/m_PixelSize);
		}
		return top;
	}

	public Point3d getBottomPoint(boolean inVoxels) {
		Point3d bottom = new Point3d(m_RotBottom);
		bottom.z = m_ZSize_mm - bottom.z;
		if (inVoxels) {
			bottom.scale(1.0/m_PixelSize);
		}
		return bottom;
	}
}
