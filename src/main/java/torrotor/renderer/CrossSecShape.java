package torrotor.renderer;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import sellemex.math.RxVector3;
import torrotor.renderer.attributes.CrossSecShapeAttr;

/**
 * The plane of one cross-section in the 3D view: a see-through quad standing on the section
 * point, width voxels wide along the section and covering rows min..max upwards, scaled to the
 * unit cube by the data dimension. Without section points the shape has no geometry.
 */
public class CrossSecShape
{
	private Shape3D m_Plane;
	private RxVector3[] m_Points;
	private double m_Width;
	private int m_Min;
	private int m_Max;
	private double m_DataDim;
	private Color m_Color;

	public CrossSecShape(CrossSecShapeAttr attr)
	{
		m_Plane = new Shape3D();
		m_Plane.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		m_Plane.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		m_Plane.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		m_Plane.setPickable(false);
		setValues(attr);
	}

	private Appearance createAppearance(Color color)
	{
		Appearance app = new Appearance();
		// 30 % transparent; with culling off, the plane is seen from both sides.
		TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.3f);
		app.setTransparencyAttributes(ta);
		PolygonAttributes p = new PolygonAttributes();
		p.setCullFace(PolygonAttributes.CULL_NONE);
		app.setPolygonAttributes(p);
		float[] c = color.getRGBColorComponents(null);
		app.setColoringAttributes(new ColoringAttributes(new Color3f(c[0], c[1], c[2]), ColoringAttributes.SHADE_FLAT));
		return app;
	}

	public Shape3D getShape()
	{
		return m_Plane;
	}

	/**
	 * True when the attribute holds other values than the shape shows.
	 */
	public boolean changed(CrossSecShapeAttr attr)
	{
		// Points and colour are compared by reference: an array changed in place counts as
		// unchanged, and a new but equal Color counts as changed.
		return attr.getPoints() != m_Points || attr.getWidth() != m_Width || attr.getMin() != m_Min || attr.getMax() != m_Max
				|| attr.getDataDimension() != m_DataDim || attr.getColor() != m_Color;
	}

	/**
	 * Rebuilds the quad from the attribute.
	 */
	public void setValues(CrossSecShapeAttr attr)
	{
		m_Points = attr.getPoints();
		m_Width = attr.getWidth();
		m_Min = attr.getMin();
		m_Max = attr.getMax();
		m_DataDim = attr.getDataDimension();
		m_Color = attr.getColor();
		// The appearance is replaced even when the geometry is cleared below.
		m_Plane.setAppearance(createAppearance(m_Color));
		// With fewer than three points or no positive dimension, the shape stays in the scene but
		// draws nothing.
		if (m_Points == null || m_Points.length < 3 || m_DataDim <= 0)
		{
			m_Plane.setGeometry(null);
			return;
		}
		// Point 0 is the centre; points 1 and 2 only give the width and height directions, since
		// both are normalised.
		RxVector3 centre = m_Points[0];
		RxVector3 uw = m_Points[1].sub(centre);
		RxVector3 uh = m_Points[2].sub(centre);
		if (uw.len() == 0 || uh.len() == 0)
		{
			m_Plane.setGeometry(null);
			return;
		}
		uw = uw.scale(1.0 / uw.len());
		uh = uh.scale(1.0 / uh.len());
		// Voxel units to the unit cube: with a data dimension of 512, voxel 256 lands at 0.5.
		double s = 1.0 / m_DataDim;
		// Half the width on each side of the centre; heights m_Min..m_Max run along uh in voxels.
		RxVector3 left = centre.add(uw.scale(-0.5 * m_Width));
		RxVector3 right = centre.add(uw.scale(0.5 * m_Width));
		RxVector3[] q = {left.add(uh.scale(m_Min)), right.add(uh.scale(m_Min)), right.add(uh.scale(m_Max)),
				left.add(uh.scale(m_Max))};
		QuadArray qa = new QuadArray(4, GeometryArray.COORDINATES);
		for (int i = 0; i < 4; i++)
			qa.setCoordinate(i, new Point3d(q[i].x * s, q[i].y * s, q[i].z * s));
		m_Plane.setGeometry(qa);
	}
}
