/*
 * Builds a translucent, lit surface and a matching wireframe in Java 3D from a grid of point rows,
 * sampled every 20 rows and 20 columns into quads. The constructor and setValues copy the
 * attributes and call createPlan3DArray. That method sizes the float buffers from getCoordsCount,
 * fills them in updateCoordinatesPlan3D, and wraps them by reference in one QuadArray that both
 * shapes share. Coordinates are divided by the data dimension, and z is flipped within the min–max
 * span and then shifted. clearData drops the geometry and buffers so the next build allocates
 * afresh, and static helpers give triangle normals and filtered triangle index lists.
 */
package torrotor.renderer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import torrotor.renderer.attributes.PanoramicShapeAttr;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;

public class PanoramicShape3D {
	/**
	 * Both shapes hold the same Geometry instance, so a rebuild must remove the old one from both
	 * and insert the new one into both.
	 */
	private Shape3D m_Plane, m_WireFrame;

	/**
	 * Kept so createPlan3DArray can detach the previous QuadArray from both shapes before
	 * attaching the new one; it is null before the first build and after clearData.
	 */
	private Geometry m_PlaneGeometry;
	/**
	 * Every vertex is coloured with this colour's RGB components; its alpha is not used.
	 */
	private Color m_Color;
	
	/**
	 * The outer list holds rows and the inner list holds columns; only element 0 of each RxVector3
	 * array is read when building quads.
	 */
	private ArrayList<ArrayList<RxVector3[]>> m_PlanePoints;
	
	private int m_Min;
	private int m_Max;
	private int m_Height;
	private int m_Width;
		
	/**
	 * Divisor for every point and for m_Min and m_Max; a value of zero makes minScale, maxScale
	 * and the scale factor infinite or NaN.
	 */
	private double m_DataDim; //data dimension
	
	//плоскость - массив данных
	private int m_CoordCnt, m_CoordsBufferLength;
	/**
	 * m_CoordCnt is twelve times the quad count and is the vertex count given to the QuadArray;
	 * m_Coords holds 3*m_CoordCnt*4 floats, m_Colors and m_Normals 3*m_CoordCnt each.
	 */
	private float[] m_Colors, m_Coords, m_Normals;
	
	private int m_sizeX;//столбцы 
	private int m_sizeY;
	private int m_sizeZ;
	private double m_pixelSize;
	
	/**
	 * getCoordsCount and updateCoordinatesPlan3D both step by these two values, which keeps the
	 * buffer size tied to the fill loop.
	 */
	private final int m_VStep = 20; //ПАРАМЕТРЫ ДИСКРЕТИЗАЦИИ СЕТКИ
	private final int m_HStep = 20;
	
	public static final boolean bDebug = false;
	
	/**
	 * Appearances are set before any geometry exists; createPlan3DArray attaches the geometry last
	 * and does nothing unless there are at least two rows and the first row is non-null.
	 */
	public PanoramicShape3D(PanoramicShapeAttr attr) {
		m_PlanePoints = attr.getPlane3D();
		m_Color = attr.getColor();
				
		m_Min = attr.getMin();
		m_Max = attr.getMax();
		
		m_Height = m_Max - m_Min;
		
		m_sizeX = attr.getSizeX();
		m_sizeY = attr.getSizeY();
		m_sizeZ = attr.getSizeZ();
		m_pixelSize = attr.getPixelSize();
		
		// m_Width keeps its previous value, zero in the constructor, when the list is empty or its
		// first row is null.
		if(!m_PlanePoints.isEmpty() && (m_PlanePoints.get(0) != null))
			m_Width = m_PlanePoints.get(0).size();
		
		m_DataDim = attr.getDataDimension();
		
		m_Plane = new Shape3D();
		m_Plane.setCapability(12);
		m_Plane.setCapability(13);
		m_Plane.setCapability(19);
		m_Plane.setAppearance(createAppearence());
		
		m_Plane.setPickable(false);
		
		m_WireFrame = new Shape3D();
		m_WireFrame.setCapability(12);
		m_WireFrame.setCapability(13);
		m_WireFrame.setCapability(19);		
		m_WireFrame.setAppearance(createAppearenceWireFrame());
		
		m_WireFrame.setPickable(false);
				
		createPlan3DArray();
	}
	
	/**
	 * Filled faces with no culling and back-face normal flipping light both sides of the open
	 * surface with one material; the direct3d branch is always taken, so transparency is 0.75.
	 */
	public Appearance createAppearence()
	{
		Appearance app = new Appearance();

		PolygonAttributes p = new PolygonAttributes();
		p.setCullFace(PolygonAttributes.CULL_NONE);  		
		p.setBackFaceNormalFlip(true);
		p.setPolygonMode(PolygonAttributes.POLYGON_FILL);  
		app.setPolygonAttributes(p);

		Material material = new Material();
		material.setAmbientColor(0.1f, 0.6f, 0.1f);
		material.setDiffuseColor(0.99f, 0.0f, 0.0f);
		material.setSpecularColor(1.0f, 1.0f, 1.0f);
		material.setEmissiveColor(0.1f, 0.6f, 0.1f);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		material.setShininess(20.0F);
		material.setLightingEnable(true);
		app.setMaterial(material);
		
		boolean direct3d = false;
		if (!direct3d)
		{			
			TransparencyAttributes ta = new TransparencyAttributes();
			ta.setTransparency(0.75f);
			ta.setCapability(1);
			ta.setCapability(5);
			ta.setCapability(3);
			ta.setTransparencyMode(3);
			app.setTransparencyAttributes(ta);
		}

		return app;
	}

	/**
	 * Same culling and normal flipping as the fill, but drawn as outlines; the polygon offset of
	 * -1 moves the lines' depth toward the viewer so they stay visible where they lie on the
	 * filled surface.
	 */
	public Appearance createAppearenceWireFrame()
	{
		Appearance app = new Appearance();
		
		PolygonAttributes p = new PolygonAttributes();
		p.setCullFace(PolygonAttributes.CULL_NONE);  
		p.setBackFaceNormalFlip(true);
		p.setPolygonMode(PolygonAttributes.POLYGON_LINE);
		p.setPolygonOffset(-1);
		app.setPolygonAttributes(p);

		Material material = new Material();
		material.setAmbientColor(0.5f, 0.5f, 0.5f);
		material.setDiffuseColor(0.5f, 0.5f, 0.5f);
		material.setSpecularColor(1.0f, 1.0f, 1.0f);
		material.setEmissiveColor(0.8f, 0.8f, 0.8f);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		material.setShininess(0.0F);
		material.setLightingEnable(true);
		app.setMaterial(material);
				
		boolean direct3d = false;
		if (!direct3d)
		{
			TransparencyAttributes ta = new TransparencyAttributes();
			ta.setTransparency(0.5f);			
			ta.setCapability(1);
			ta.setCapability(3);
			app.setTransparencyAttributes(ta);
		}
		
		return app;
	}

	/**
	 * Its geometry is replaced on each rebuild, so callers should keep this Shape3D rather than
	 * its geometry.
	 */
	public Shape3D getShape()	{
		return m_Plane;
	}
	
	public Shape3D getShapeWireFrame()	{
		return m_WireFrame;
	}
	
	//delete old data
	public void clearData() {
		// Afterwards m_Coords is null, so the next allocatePlan3DArray allocates fresh buffers
		// whatever m_CoordCnt holds; both shapes stay empty until createPlan3DArray runs again.
		RxLogWriter.LOG.debug("PanoramicShape3D::clearData()");
		m_Plane.removeAllGeometries();
		m_WireFrame.removeAllGeometries();
		m_CoordsBufferLength = 0;
		this.m_Colors = null;
		this.m_Coords = null;
		this.m_Normals = null;
		m_PlaneGeometry = null;
	}	
	
	/**
	 * The argument is only checked for at least two rows and a non-null first row; the size comes
	 * from m_PlanePoints through getCoordsCount. For example, 9 quads give m_CoordCnt 108, 1296
	 * coordinate floats, and 324 floats each for colours and normals.
	 */
	public void allocatePlan3DArray(ArrayList<ArrayList<RxVector3[]>> points) {
		if (!((points != null) && (points.size()>1) && (points.get(0) != null)))	{
			return;
		}

		int coordCnt = getCoordsCount();
		
		if (coordCnt * 3 * 4 > m_CoordCnt || m_Coords == null) {
			this.m_CoordCnt = coordCnt * 3 * 4;

			this.m_Colors = null;
			this.m_Coords = null;;
			this.m_Normals = null;
			
			this.m_Coords = new float[3 * this.m_CoordCnt * 4];
			this.m_Colors = new float[3 * this.m_CoordCnt];
			this.m_Normals = new float[3 * this.m_CoordCnt];
		} else {
			//reuse old buffers
			this.m_CoordCnt = coordCnt * 3 * 4;
			
			// Reused buffers keep their earlier, larger size; zeroing makes every entry the fill
			// does not write read as zero instead of data from an earlier grid.
			Arrays.fill(m_Colors,(float) 0.0);
			Arrays.fill(m_Coords,(float) 0.0);
			Arrays.fill(m_Normals,(float) 0.0);
		}
	}
	
	/**
	 * Each strip joins two sampled rows, hence the two-row minimum. The buffers are sized, then
	 * filled, then wrapped, and the old geometry is removed from both shapes before the new one
	 * goes in at index 0 of each.
	 */
	public void createPlan3DArray() {
		if (!((m_PlanePoints != null) && (m_PlanePoints.size()>1) && (m_PlanePoints.get(0) != null)))	{
			return;
		}
		allocatePlan3DArray(m_PlanePoints);
				
		updateCoordinatesPlan3D();

		m_Plane.removeGeometry(m_PlaneGeometry);
		m_WireFrame.removeGeometry(m_PlaneGeometry);
		
		// A new QuadArray is built even when the buffers were reused, because its vertex count is
		// a constructor argument.
		m_PlaneGeometry = createGeometryPlan3D();
		
		m_Plane.insertGeometry(m_PlaneGeometry, 0);
		m_WireFrame.insertGeometry(m_PlaneGeometry, 0);
	}
	
	private Geometry createGeometryPlan3D() {
		// BY_REFERENCE makes the array read m_Coords, m_Normals and m_Colors directly rather than
		// copying them. Replacing those arrays therefore needs a new QuadArray, which
		// createPlan3DArray always makes.
		QuadArray array = new QuadArray(this.m_CoordCnt, GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3 | GeometryArray.BY_REFERENCE);
		array.setCoordRefFloat(m_Coords);
		array.setNormalRefFloat(m_Normals);
		array.setColorRefFloat(m_Colors);
		
		array.setCapability(19);
		array.setCapability(2);
		array.setCapability(3);
		array.setCapability(7);
		array.setCapability(21);
		return array;
	}

	
	/**
	 * Unit normal computed as (first - origin) x (second - origin); e.g. origin (0,0,0), first
	 * (1,0,0), second (0,1,0) gives (0,0,1). Collinear points give a zero cross product, which
	 * normalize turns into NaN components.
	 */
	static Vector3f normal(Point3f origin, Point3f first, Point3f second) {
		Vector3f d1 = new Vector3f(first);
		Vector3f d2 = new Vector3f(second);
		Vector3f v = new Vector3f(origin);

		d1.sub(v);
		d2.sub(v);

		Vector3f n = new Vector3f();
		n.cross(d1, d2);
		n.normalize();

		return n;
	}
	
	/**
	 * Same as the float version; the double points are narrowed to float before the cross product.
	 */
	static Vector3f normal(Point3d origin, Point3d first, Point3d second) {
		Vector3f d1 = new Vector3f(first);
		Vector3f d2 = new Vector3f(second);
		Vector3f v = new Vector3f(origin);

		d1.sub(v);
		d2.sub(v);

		Vector3f n = new Vector3f();
		n.cross(d1, d2);
		n.normalize();

		return n;
	}

	/**
	 * Index form of normal for nodes[i], nodes[j], nodes[k]; all three indices must be within the
	 * array.
	 */
	public static Vector3f normal(Point3f[] nodes, int i, int j, int k) {
		return normal(nodes[i], nodes[j], nodes[k]);
	}
	
	public static Vector3f normal(Point3d[] nodes, int i, int j, int k) {
		return normal(nodes[i], nodes[j], nodes[k]);
	}
	
	/**
	 * Appends v1, v2, v3 at pos only when none of the three nodes is the sentinel nullPoint,
	 * compared by reference rather than by value. It returns the next free position, unchanged
	 * when the triangle is skipped, so indices needs room for three more entries.
	 */
	static int addIndex(Point3f nullPoint, int pos, int[] indices, Point3f[] nodes, int v1, int v2, int v3) {		
		if ((nodes[v1] != nullPoint) && (nodes[v2] != nullPoint) && (nodes[v3] != nullPoint))	{
			
			indices[pos++]=v1;
			indices[pos++]=v2;
			indices[pos++]=v3;
		}
		return pos;
	}

	
	/**
	 * Rebuilds in place; the two Shape3D objects and their appearances are kept, so references
	 * from getShape stay valid. With fewer than two rows, the old geometry stays attached.
	 */
	public void setValues(PanoramicShapeAttr attr) {
		m_PlanePoints = attr.getPlane3D();
		m_Color = attr.getColor();
				
		m_Min = attr.getMin();
		m_Max = attr.getMax();
		
		m_Height = m_Max - m_Min;
		
		m_sizeX = attr.getSizeX();
		m_sizeY = attr.getSizeY();
		m_sizeZ = attr.getSizeZ();
		m_pixelSize = attr.getPixelSize();
		
		if(!m_PlanePoints.isEmpty() && (m_PlanePoints.get(0) != null))
			m_Width = m_PlanePoints.get(0).size();
		
		m_DataDim = attr.getDataDimension();
		
		createPlan3DArray();
	}
	
	/**
	 * Returns (wPoint - origin) x (uPoint - origin) without normalising; e.g. origin 0, w (0,1,0),
	 * u (1,0,0) gives (0,0,-1).
	 */
	private Vector3f normVal(Point3f origin, Point3f wPoint, Point3f uPoint){
		float[] originV = new float[3];
		float[] wV = new float[3];
		float[] uV = new float[3];
		
		origin.get(originV);
		wPoint.get(wV);
		uPoint.get(uV);
		
		Vector3f vw = new Vector3f(wV[0]-originV[0], wV[1]-originV[1], wV[2]-originV[2]);
		Vector3f vu = new Vector3f(uV[0]-originV[0], uV[1]-originV[1], uV[2]-originV[2]);

		vu.cross(vw, vu);
		return vu;
	}
	
	
	/**
	 * Writes the four vertices in the same order as updateCoordinatesPlan3D. normalize(side2) sets
	 * side1 to the unit vector of top2 - bottom2, and only those three floats are stored, at the
	 * quad's own offset in m_Normals.
	 */
	private void updateQuad(int index, RxVector3 top1, RxVector3 bottom1, RxVector3 top2, RxVector3 bottom2)	{	
		int on = index;
		m_Coords[on++] = (float)bottom1.x; m_Coords[on++] = (float)bottom1.y; m_Coords[on++] = (float)bottom1.z; 
		m_Coords[on++] = (float)bottom2.x; m_Coords[on++] = (float)bottom2.y; m_Coords[on++] = (float)bottom2.z; 
		m_Coords[on++] = (float)top2.x; m_Coords[on++] = (float)top2.y; m_Coords[on++] = (float)top2.z; 
		m_Coords[on++] = (float)top1.x; m_Coords[on++] = (float)top1.y; m_Coords[on++] = (float)top1.z; 

		Vector3f side1 = new Vector3f((float)(top1.x-bottom1.x), (float)(top1.y-bottom1.y), (float)(top1.z-bottom1.z));
		Vector3f side2 = new Vector3f((float)(top2.x-bottom2.x), (float)(top2.y-bottom2.y), (float)(top2.z-bottom2.z));
		
		side1.normalize(side2);
		
		m_Normals[index] = side1.x; 
		m_Normals[index+1] = side1.y; 
		m_Normals[index+2] = side1.z;  
	}
	
	private void updateCoordinatesPlan3D()
	{
		if ((m_Coords == null) || (m_Normals == null) || (m_PlanePoints == null))	{
			return;
		}
		
		if ((m_Coords.length < 2) || (m_Normals.length < 2)) {
			return;
		}

		int cntCoords = 0;
		int cntNorms = 0;

		RxVector3 bottomPlanePoint1 = null;
		RxVector3 bottomPlanePoint2 = null;
		RxVector3 topPlanePoint1 = null;
		RxVector3 topPlanePoint2 = null;
		
		RxVector3 v1 = new RxVector3();
		RxVector3 v2 = new RxVector3();
		RxVector3 v3 = new RxVector3();
		RxVector3 v4 = new RxVector3();
				
		double minScale = (double) (m_Min)/m_DataDim;
		double maxScale = (double) (m_Max)/m_DataDim;

		double scaleVal = 1.0/m_DataDim;
		int splinePointsSize = m_PlanePoints.size();
		
		if(splinePointsSize < 2) return;
			
		ArrayList<ArrayList<RxVector3[]>> scaledPoints = m_PlanePoints;
		
		// Example: m_Min 10, m_Max 110, m_DataDim 100 and m_sizeZ 200 give minScale 0.1, maxScale
		// 1.1 and offset 0.9. A point with z 30 scales to 0.3, inverts to 0.7 and ends at 1.6.
		double offset = (m_sizeZ-(double)m_Max)*scaleVal;
		float[] rgb = m_Color.getRGBColorComponents(null);
	
		// Each strip pairs row j with row j + m_VStep, clamped to the last row; with 41 rows the
		// pairs are (0,20), (20,40) and (40,40), and the last pair has zero height.
		for (int j = 0; j < splinePointsSize; j+=m_VStep) {
		
			int indx1 = (j<splinePointsSize ? j : splinePointsSize-1);
			int indx2 = (j+m_VStep < splinePointsSize ? j + m_VStep : splinePointsSize-1);												

			ArrayList<RxVector3[]> splinePoints = scaledPoints.get(indx1);
			ArrayList<RxVector3[]> splinePoints2 = scaledPoints.get(indx2);

			// Using the shorter row's length lets both rows be indexed at every sampled column.
			int splineLen = Math.min(splinePoints.size(), splinePoints2.size());

			// A strip with an empty row writes nothing, and the next written quad goes straight
			// after the previous one.
			if ((splinePoints.isEmpty()) ||(splinePoints2.isEmpty())) {
				continue;
			}

			// Columns start at 0 and each iteration reads the column one step further on, clamped
			// to the last column of the row.
			topPlanePoint1 = splinePoints.get(0)[0]//node-наружная точка
					.scale(scaleVal);
			bottomPlanePoint1 = splinePoints2.get(0)[0]
					.scale(scaleVal);
			
			// Flipping within the scaled span puts larger input z values lower before the offset
			// is added.
			topPlanePoint1.z = (maxScale-minScale)-topPlanePoint1.z;//invert
			bottomPlanePoint1.z = (maxScale-minScale)-bottomPlanePoint1.z;//invert
			
			topPlanePoint1 = topPlanePoint1.add(new RxVector3( 0, 0, offset));
			bottomPlanePoint1 = bottomPlanePoint1.add(new RxVector3( 0, 0, offset));

			int splineSteps = splineLen;

			int hStep = m_HStep;
			// With splineLen 45 and step 20, i takes 0, 20 and 40 while the far column is 20, 40,
			// then 44, giving three quads per strip.
			for (int i = 0; i < (splineLen); i+=hStep) {
				int indx3 = (i+hStep<splineLen ? i+hStep : splineLen-1);
				topPlanePoint2 = splinePoints.get(indx3)[0]
						.scale(scaleVal);
				bottomPlanePoint2 = splinePoints2.get(indx3)[0]
						.scale(scaleVal);
				
				topPlanePoint2.z = (maxScale-minScale)-topPlanePoint2.z;//invert
				bottomPlanePoint2.z = (maxScale-minScale)-bottomPlanePoint2.z;//invert
				
				topPlanePoint2 = topPlanePoint2.add(new RxVector3( 0, 0, offset));
				bottomPlanePoint2 = bottomPlanePoint2.add(new RxVector3( 0, 0, offset));

				// Writing bottom1, bottom2, top2, top1 walks the quad's outline in order, which is
				// how QuadArray reads each group of four vertices.
				m_Coords[cntCoords] =     (float) bottomPlanePoint1.x;
				m_Coords[cntCoords + 1] = (float) bottomPlanePoint1.y;
				m_Coords[cntCoords + 2] = (float) bottomPlanePoint1.z;

				m_Coords[cntCoords + 3] = (float) bottomPlanePoint2.x;
				m_Coords[cntCoords + 4] = (float) bottomPlanePoint2.y;
				m_Coords[cntCoords + 5] = (float) bottomPlanePoint2.z;

				m_Coords[cntCoords + 6] = (float) topPlanePoint2.x;
				m_Coords[cntCoords + 7] = (float) topPlanePoint2.y;
				m_Coords[cntCoords + 8] = (float) topPlanePoint2.z;

				m_Coords[cntCoords + 9] = (float) topPlanePoint1.x;
				m_Coords[cntCoords + 10] = (float) topPlanePoint1.y;
				m_Coords[cntCoords + 11] = (float) topPlanePoint1.z;
				cntCoords += 12;

				Vector3f side1 = new Vector3f((float)(topPlanePoint1.x-bottomPlanePoint1.x), 
										(float)(topPlanePoint1.y-bottomPlanePoint1.y), 
										(float)(topPlanePoint1.z-bottomPlanePoint1.z));
				Vector3f side2 = new Vector3f((float)(topPlanePoint2.x-bottomPlanePoint2.x),
										(float)(topPlanePoint2.y-bottomPlanePoint2.y),
										(float)(topPlanePoint2.z-bottomPlanePoint2.z));

				// The value stored is the unit normal of the quad, (bottom2 - bottom1) x side1. Three
				// floats are written for each of the four vertices of the quad, after its colour.
				Vector3f bottomEdge = new Vector3f((float)(bottomPlanePoint2.x-bottomPlanePoint1.x),
										(float)(bottomPlanePoint2.y-bottomPlanePoint1.y),
										(float)(bottomPlanePoint2.z-bottomPlanePoint1.z));
				side1.cross(bottomEdge, side1);
				side1.normalize();

				for (int k = 0; k < 4; k++) {
					// cntNorms advances by three per vertex for both colours and normals, so after
					// each quad it equals cntCoords.
					System.arraycopy(rgb, 0, m_Colors, cntNorms, 3);
					m_Normals[cntNorms++] = side1.x; 
					m_Normals[cntNorms++] = side1.y; 
					m_Normals[cntNorms++] = side1.z; 
				}
				// The far edge becomes the near edge of the next quad, so neighbouring quads share
				// those vertex values.
				bottomPlanePoint1 = bottomPlanePoint2;
				topPlanePoint1 = topPlanePoint2;
				// Shrinking hStep puts the next i exactly on splineLen, which ends the loop.
				if(i+hStep > splineLen)
					hStep = splineLen-i;
			}
			
		}
	}
	
	/**
	 * Counts quads by the same steps as the fill loop: ceil(rowSize / m_HStep) for each row taken
	 * every m_VStep rows, e.g. 41 rows of 45 points give 3 × 3 = 9. It uses the size of row j
	 * alone and returns 0 for null data.
	 */
	private int getCoordsCount() {
		if(m_PlanePoints == null)
			return 0;
		int coords = 0;
		int splinePointsSize = m_PlanePoints.size();
		for (int j=0; j<splinePointsSize; j+=m_VStep) {
			int indx1 = j<splinePointsSize ? j : splinePointsSize-1;

			int splinePt = m_PlanePoints.get(indx1).size();
			
			int hStep = m_HStep;
			for (int i = 0; i < splinePt; i+=hStep) {
				coords++;
				// As in the fill loop, the shortened step only ends the loop; each column step
				// that starts counts one quad.
				if(i+m_HStep > splinePt)
					hStep = splinePt-i;
			}
		}
		
		return coords;
	}	
}
