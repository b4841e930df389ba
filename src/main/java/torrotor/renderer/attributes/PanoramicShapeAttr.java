package torrotor.renderer.attributes;

import java.awt.Color;
import java.util.ArrayList;

import sellemex.math.RxVector3;

/**
 * Position of the panoramic layer shown in the 3D view: the spline points of the curve (one
 * RxVector3[] per curve point, [0] the point and [2] a point above it), the covered rows min..max,
 * the data dimension that scales voxels to the unit cube, and for the autofocus layer a surface
 * of such curves (plane 3D) with the volume size and pixel size.
 */
public class PanoramicShapeAttr extends Attr {
	Color m_Color;
	ArrayList<RxVector3[]> m_SplinePoints;
	ArrayList<ArrayList<RxVector3[]>> m_Plane3D = new ArrayList<ArrayList<RxVector3[]>>(); // empty until the autofocus layer is set
	int m_Min;
	int m_Max;
	double m_DataDim;
	int m_SizeX, m_SizeY, m_SizeZ;
	double m_PixelSize;

	public PanoramicShapeAttr(String name, Color color, ArrayList<RxVector3[]> splinePoints, int min, int max, double dataDim) {
		super(name);
		m_Color = color;
		m_SplinePoints = splinePoints;
		m_Min = min;
		m_Max = max;
		m_DataDim = dataDim;
	}

	/**
	 * No text form, and reset and initialize do nothing; the shape is set only through the typed
	 * setters.
	 */
	public void set(String valueCombined) {
	}

	public void set(ArrayList<RxVector3[]> splinePoints, int min, int max, double dataDim) {
		m_SplinePoints = splinePoints;
		m_Min = min;
		m_Max = max;
		m_DataDim = dataDim;
	}

	/**
	 * Leaves the spline points as they are. Min, max and data dimension are shared with set(...),
	 * so whichever is called later wins.
	 */
	public void setPlane3D(ArrayList<ArrayList<RxVector3[]>> plane, int min, int max, double dataDim) {
		m_Plane3D = plane;
		m_Min = min;
		m_Max = max;
		m_DataDim = dataDim;
	}

	/** Volume size in voxels and pixel size in mm. */
	public void setDimentions(int sizeX, int sizeY, int sizeZ, double pixelSize) {
		// The sizes stay 0 and the pixel size 0.0 until this is called.
		m_SizeX = sizeX;
		m_SizeY = sizeY;
		m_SizeZ = sizeZ;
		m_PixelSize = pixelSize;
	}

	public ArrayList<RxVector3[]> getSplinePoints() {
		return m_SplinePoints;
	}

	public ArrayList<ArrayList<RxVector3[]>> getPlane3D() {
		return m_Plane3D;
	}

	public int getMin() {
		return m_Min;
	}

	public int getMax() {
		return m_Max;
	}

	public double getDataDimension() {
		return m_DataDim;
	}

	public int getSizeX() {
		return m_SizeX;
	}

	public int getSizeY() {
		return m_SizeY;
	}

	public int getSizeZ() {
		return m_SizeZ;
	}

	public double getPixelSize() {
		return m_PixelSize;
	}

	public Color getColor() {
		return m_Color;
	}

	public void setColor(Color color) {
		m_Color = color;
	}

	public void reset() {
	}

	public void initialize() {
	}
}
