package torrotor.renderer.attributes;

import java.awt.Color;

import sellemex.math.RxVector3;

/**
 * Position of one cross-section plane shown in the 3D view: the section points ([0] the centre
 * of the section on the curve, [1] a point along its width, [2] a point above it), its width in
 * voxels, the covered rows min..max and the data dimension that scales voxels to the unit cube.
 */
public class CrossSecShapeAttr extends Attr {
	Color m_Color;
	RxVector3[] m_Points;
	double m_Width;
	int m_Min;
	int m_Max;
	double m_DataDim;

	public CrossSecShapeAttr(String name, Color color, RxVector3[] points, double width, int min, int max, double dataDim) {
		super(name);
		m_Color = color;
		m_Points = points;
		m_Width = width;
		m_Min = min;
		m_Max = max;
		m_DataDim = dataDim;
	}

	/**
	 * No text form: setting from text, reset and initialize all leave the values unchanged.
	 */
	public void set(String valueCombined) {
	}

	public void set(RxVector3[] points, double width, int min, int max, double dataDim) {
		// The points array is kept as given, not copied, so later changes to it show here.
		m_Points = points;
		m_Width = width;
		m_Min = min;
		m_Max = max;
		m_DataDim = dataDim;
	}

	public RxVector3[] getPoints() {
		return m_Points;
	}

	public double getWidth() {
		return m_Width;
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
