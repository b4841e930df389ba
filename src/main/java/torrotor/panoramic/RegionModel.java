/*
 * Holds a box-shaped 3D region built from a ROI3D's control points, together with its voxel data,
 * and produces per-slice Region2D overlays. The constructor derives the box's corner, edge lengths
 * and axis directions. get2DProjection combines the orientation's box-in-world and plane-in-world
 * transforms into a plane-to-box matrix. It bounds the box on the plane through
 * calculateBoundingBox and passes everything to a new Region2D. setRegionBlob must supply data
 * first, since get2DProjection returns null without it.
 */
package torrotor.panoramic;

import java.awt.Color;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import torrotor.ui.CubeOrientation;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;

/**
 *         <p>
 *         Description: Model of the region - point set in 3d
 *         </p>
 *
 */
public class RegionModel {

	private double m_SizeX;
	private double m_SizeY;
	private double m_SizeZ;
	private byte[] m_Blob;
	private short[][] m_RendBlob;
	private Matrix4d m_wTb;
	private int m_Id;
	private Color m_Color;
	private RxVector3 m_Corner;
	private int m_GlobalThreshold;
	private int m_LocalThreshold;
	private int m_FilterOptions;
	/**
	 * A new array, but the Point3d objects are shared with the ROI3D.
	 */
	Point3d[] m_Region;

	// color lookups
	private int[] m_Colors;
	private short[][] m_ColorLookups;

	public RegionModel(ROI3D roi) {
		Point3d[] pnts = roi.getCtrlPoints();
		m_Color = roi.getRegionColor();
		m_GlobalThreshold = roi.getGlobalThreshold();
		m_LocalThreshold = roi.getLocalThreshold();
		m_FilterOptions = roi.getFilterOptions();

		m_ROI3D = roi;

		m_Region = new Point3d[pnts.length];
		for (int i = 0; i < pnts.length; i++)
			m_Region[i] = pnts[i];
		// Points 0, 1, 3 and 5 define the box: 0 is the corner, and the edges to 1, 3 and 5 give
		// the x, y and z lengths and unit directions. At least six points are needed, and a
		// zero-length edge yields non-finite unit vectors.
		Point3d tmp = m_Region[0];
		m_Corner = new RxVector3(tmp.x, tmp.y, tmp.z);
		tmp = m_Region[1];
		RxVector3 ux = new RxVector3(tmp.x, tmp.y, tmp.z);
		ux = ux.sub(m_Corner);
		m_SizeX = ux.len();
		ux = ux.scale(1. / m_SizeX);
		tmp = m_Region[3];
		RxVector3 uy = new RxVector3(tmp.x, tmp.y, tmp.z);
		uy = uy.sub(m_Corner);
		m_SizeY = uy.len();
		uy = uy.scale(1. / m_SizeY);
		tmp = m_Region[5];
		RxVector3 uz = new RxVector3(tmp.x, tmp.y, tmp.z);
		uz = uz.sub(m_Corner);
		m_SizeZ = uz.len();
		uz = uz.scale(1. / m_SizeZ);
		// The z direction is negated here, and the matrix below also negates its third row.
		uz = uz.scale(-1);

		Matrix3d f1 = new Matrix3d(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0);
		Matrix3d f3 = new Matrix3d(ux.x, uy.x, uz.x, ux.y, uy.y, uz.y, -ux.z,
				-uy.z, -uz.z);
		// f1 is the identity, so its inverse is too, and the product leaves m_RendRotation equal
		// to f3. m_RendRotation already exists because field initializers run before this body.
		f1.invert();
		m_RendRotation.mul(f3, f1);

		// With the axes built, the stored corner moves to point 5, the far end of the z edge.
		tmp = m_Region[5];
		m_Corner = new RxVector3(tmp.x, tmp.y, tmp.z);
	}

	public Matrix3d getRendRotationMatrix() {
		return m_RendRotation;
	}

	private Matrix4d m_DebugMatrix = new Matrix4d();
	// ROI3D the region was built from
	private ROI3D m_ROI3D;
	private Matrix3d m_RendRotation = new Matrix3d();

	/**
	 * @return the ROI3D
	 */
	public ROI3D getROI3D() {
		return m_ROI3D;
	}

	public boolean changed(ROI3D roi) {
		if (roi.getGlobalThreshold() != m_GlobalThreshold
				|| roi.getLocalThreshold() != m_LocalThreshold
				|| roi.getFilterOptions() != m_FilterOptions)
			return true;
		// Sizes are compared as truncated integers, with 0.01 added only to the ROI's dimensions;
		// a stored 10.0 against a ROI dimension of 9.995 gives 10 and 10, so no change.
		if ((int) m_SizeX != (int) (roi.getXDim() + 0.01)
				|| (int) m_SizeY != (int) (roi.getYDim() + 0.01)
				|| (int) m_SizeZ != (int) (roi.getZDim() + 0.01))
			return true;
		return false;
	}

	public void setColors(float[][] colors) {
		m_Colors = new int[colors.length];
		// Fills m_Colors in reverse input order, packing 0..1 channels into RGB with alpha 0x40;
		// with three entries, m_Colors[0] comes from colors[2], and a channel of 1.0 becomes 255.
		int i = colors.length - 1;
		for (int j = 0; j < colors.length; j++) {
			m_Colors[j] = 0x40000000 | (int) (colors[i][0] * 255) << 16
					| (int) (colors[i][1] * 255) << 8
					| (int) (colors[i][2] * 255);
			i--;
		}
	}

	public void setColorLookups(short[][] colorLookups) {
		m_ColorLookups = colorLookups;
	}

	public Region2D get2DProjection(CubeOrientation orientation, Object dir,
			int slice) {
		if (m_Blob == null)
			return null;
		try {
			int w = orientation.getWidth(dir);
			int h = orientation.getHeight(dir);

			orientation.getSize(CubeOrientation.DIR_Z);

			m_wTb = orientation.getBoxInWorldTf(m_Region);
			if (m_wTb == null)
				return null;
			Region2D region2d = new Region2D(m_Color, w, h);
			Matrix4d wTp = orientation.getPlaneInWorldTfx(dir, slice);
			// bTp = inverse(wTb) * wTp maps slice-plane coordinates into box coordinates;
			// calculateBoundingBox inverts it again to place the box corners on the plane.
			Matrix4d bTw = new Matrix4d(m_wTb);
			bTw.invert();
			Matrix4d bTp = new Matrix4d();
			bTp.mul(bTw, wTp);
			double[] minB = new double[3];
			double[] maxB = new double[3];
			calculateBoundingBox(bTp, minB, maxB);
			// Box sizes are rounded to whole voxel counts.
			region2d.setRealisticParameters(m_Blob, minB, maxB, bTp,
					(int) Math.rint(m_SizeX), (int) Math.rint(m_SizeY),
					(int) Math.rint(m_SizeZ), m_ROI3D, m_Colors, m_ColorLookups);
			return region2d;
		} catch (Exception e) {
			// Any failure is logged and reported as a null projection.
			RxLogWriter.LOG.catching(e);
		}
		return null;
	}

	private void calculateBoundingBox(Matrix4d AInIv, double[] minB,
			double[] maxB) {
		Matrix4d IvInA = new Matrix4d(AInIv);
		IvInA.invert();
		Transform3D implantInAxialTfx = new Transform3D();
		implantInAxialTfx.set(IvInA);
		Point3d bb000 = new Point3d(0, 0, 0);
		Point3d bb001 = new Point3d(0, 0, m_SizeZ);
		Point3d bb010 = new Point3d(0, m_SizeY, 0);
		Point3d bb011 = new Point3d((double) 0, m_SizeY,
				m_SizeZ);
		Point3d bb100 = new Point3d(m_SizeX, 0, 0);
		Point3d bb101 = new Point3d(m_SizeX, 0, m_SizeZ);
		Point3d bb110 = new Point3d(m_SizeX, m_SizeY, 0);
		Point3d bb111 = new Point3d(m_SizeX, m_SizeY,
				m_SizeZ);
		Point3d[] points = { bb000, bb001, bb010, bb011, bb100, bb101, bb110,
				bb111 };

		// Each of the eight box corners is moved into plane coordinates in place.
		for (int i = 0; i < points.length; i++)
			implantInAxialTfx.transform(points[i]);
		// Minima start at a large sentinel and maxima at 0.0, so reported maxima are at least
		// zero.
		for (int i = 0; i < 3; i++) {
			minB[i] = 9999999.0;
			maxB[i] = 0.0;
		}

		for (int i = 0; i < points.length; i++) {
			if (points[i].x <= minB[0])
				minB[0] = points[i].x;
			if (points[i].y <= minB[1])
				minB[1] = points[i].y;
			if (points[i].z <= minB[2])
				minB[2] = points[i].z;
			if (points[i].x >= maxB[0])
				maxB[0] = points[i].x;
			if (points[i].y >= maxB[1])
				maxB[1] = points[i].y;
			if (points[i].z >= maxB[2])
				maxB[2] = points[i].z;
		}
	}

	public double getSizeX() {
		return m_SizeX;
	}

	public double getSizeY() {
		return m_SizeY;
	}

	public double getSizeZ() {
		return m_SizeZ;
	}

	public void setRegionBlob(byte[] blob) {
		m_Blob = blob;
	}

	public void setRendRegionBlob(short[][] blob) {
		m_RendBlob = blob;
	}

	public short[][] getRendRegionBlob() {
		return m_RendBlob;
	}

	public void setId(int id) {
		m_Id = id;
	}

	public int getId() {
		return m_Id;
	}

	public void setColor(Color color) {
		m_Color = color;
	}

	public Color getColor() {
		return m_Color;
	}

	public int getGlobalThreshold() {
		return m_GlobalThreshold;
	}

	public int getLocalThreshold() {
		return m_LocalThreshold;
	}

	public int getFilterOptions() {
		return m_FilterOptions;
	}

	public RxVector3 getCorner() {
		return m_Corner;
	}
}
