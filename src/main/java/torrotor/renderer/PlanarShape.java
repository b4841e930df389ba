/*
 * Builds a flat parallelogram in Java 3D from a corner and two edge vectors. It draws the shape as
 * a see-through, double-sided triangle mesh with an optional outline, and it can write one face
 * out as ASCII STL. The triangle and line arrays are bound by reference to the float arrays
 * m_Coords and m_LineArrayCoords, so updateCoordinates only has to rewrite those arrays.
 * updateGeometry runs it inside Java 3D's update callback so the change reaches the scene. Callers
 * pass new attributes through changed and setValues, and must call createPlaneBorders before
 * getLineArrayShape returns anything and before the outline coordinates get filled.
 */
package torrotor.renderer;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

import torrotor.renderer.attributes.PlanarShapeAttr;

import sellemex.math.RxVector3;

/**
 * PlanarShape class is responsible for creating and
 *         holding the actual planar shape
 */
class PlanarShape
{

	// Coordinates
	private int coordCnt = 12;

	/**
	 * Twelve vertices make four triangles, two for each side of the plane; at three floats each
	 * this array and m_Coords hold 36 entries.
	 */
	private float[] m_Colors = new float[coordCnt*3];

	/**
	 * The triangle array reads this array directly, so every write here changes the rendered plane
	 * when it is made inside updateGeometry's callback.
	 */
	private float[] m_Coords = new float[coordCnt*3];

	private RxVector3 m_Corner = new RxVector3(0, 0, 0);

	/**
	 * Edge vectors from m_Corner; the four corners are m_Corner, m_Corner plus either vector, and
	 * m_Corner plus both.
	 */
	private RxVector3 m_UnitHeigh = new RxVector3(0, 0, 0);
	private RxVector3 m_UnitWidth = new RxVector3(0, 0, 0);
	
	/** Planar shape */
	private Shape3D m_Plane;
	private Shape3D m_LineArrayShape;	
	/**
	 * These stay zero until setValues copies them from the attributes, and getSTL multiplies every
	 * coordinate by both.
	 */
	private double m_PixelSize;
	private double m_DataDim;
	
	private Appearance appLine_;
	/**
	 * Eight outline vertices (four segments with two ends each) times three floats; the array
	 * stays all zero until updateCoordinates runs with m_LineArray set.
	 */
	private float[] m_LineArrayCoords = new float[24];
	private LineArray m_LineArray;
	private float[] m_LineArrayColor;	
	
	public PlanarShape(PlanarShapeAttr attr)
	{
		Appearance app = new Appearance();
		TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparency(0.5f);
		ta.setCapability(1);
		ta.setCapability(5);
		ta.setTransparencyMode(TransparencyAttributes.BLENDED);
		ta.setCapability(3);
		
		// A j3d.rend system property equal to d3d, ignoring case, picks the Direct3D branch; a
		// missing property keeps blended transparency.
		boolean direct3d = false;
		String renderer = System.getProperty("j3d.rend");
		if (renderer != null)
		{
			if (renderer.toLowerCase().equals("d3d"))
			{
				direct3d = true;
			}
		}
		if (!direct3d)
			app.setTransparencyAttributes(ta);
		else
		{
			// Direct3D renderer: fall back to the fastest transparency mode
			ta.setTransparencyMode(0);
			app.setTransparencyAttributes(ta);
		}
		
		
		// The geometry is built here, before m_Corner and the unit vectors are read from attr
		// below, so its first coordinates come from the zero vectors; the real position arrives
		// with the first updateGeometry.
		m_Plane = new Shape3D(createGeometry());
		m_Plane.setCapability(12);
		m_Plane.setCapability(13);
		m_Plane.setCapability(19);
		
		m_Plane.setAppearance(app);
		
		
		// Parameters
		m_Corner = attr.getCorner();

		m_UnitHeigh = attr.getUnitHeight();
		m_UnitWidth = attr.getUnitWidth();
		// Keeps the full RGBA components; createLineArray later uses only the first three.
		float[] c = attr.getColor().getComponents(new float[4]);
		m_LineArrayColor = c;
		
		// Every vertex gets the same RGB, and alpha is dropped because the triangle array is
		// COLOR_3. Filling the array after the geometry is built still shows, because colours are
		// also read by reference.
		for (int i = 0; i < m_Colors.length; i+=3)
		{
			c = attr.getColor().getComponents(new float[4]);
			m_Colors[i] = c[0];
			m_Colors[i+1] = c[1];
			m_Colors[i+2] = c[2];
		}


	}

	
	public Shape3D getShape()
	{
		return m_Plane;
	}
	
	
	public Shape3D getLineArrayShape()
	{
		return m_LineArrayShape;
	}
	
	
	/**
	 * Must run before getLineArrayShape returns non-null and before updateCoordinates starts
	 * filling the outline.
	 */
	public void createPlaneBorders()
	{
		m_LineArrayShape = createLineArray();
	}
	
	private Geometry createGeometry() {

		updateCoordinates();
		// BY_REFERENCE makes Java 3D read m_Coords and m_Colors in place instead of copying them.
		TriangleArray  triangleArray= new TriangleArray(coordCnt, GeometryArray.COORDINATES
				| GeometryArray.COLOR_3 | GeometryArray.BY_REFERENCE);

		triangleArray.setCoordRefFloat(m_Coords);

		triangleArray.setColorRefFloat(m_Colors);
		
		triangleArray.setCapability(19);
		triangleArray.setCapability(3);
		triangleArray.setCapability(7);

		return triangleArray;
	}


	private void updateCoordinates()
	{
		// Example: corner (0,0,0), width (1,0,0) and height (0,1,0) give c1 (0,1,0), c2 (1,0,0)
		// and c3 (1,1,0).
		RxVector3 c1 = m_Corner.add(m_UnitHeigh);
		RxVector3 c2 = m_Corner.add(m_UnitWidth);
		RxVector3 c3 = c2.add(m_UnitHeigh);

		// We introduce a second face to our plane. So it also rendered it the opposite site as well.
		
		m_Coords[0] = (float)m_Corner.x;
		m_Coords[1] = (float)m_Corner.y;
		m_Coords[2] = (float)m_Corner.z;

		// Triangles one and two, (corner, c1, c3) and (corner, c3, c2), cover the parallelogram
		// with a single winding.
		m_Coords[3] = (float)c1.x;
		m_Coords[4] = (float)c1.y;
		m_Coords[5] = (float)c1.z;

		m_Coords[6] = (float)c3.x;
		m_Coords[7] = (float)c3.y;
		m_Coords[8] = (float)c3.z;

		m_Coords[9] = (float)m_Corner.x;
		m_Coords[10] = (float)m_Corner.y;
		m_Coords[11] = (float)m_Corner.z;

		m_Coords[12] = (float)c3.x;
		m_Coords[13] = (float)c3.y;
		m_Coords[14] = (float)c3.z;

		m_Coords[15] = (float)c2.x;
		m_Coords[16] = (float)c2.y;
		m_Coords[17] = (float)c2.z;
		
		// Triangles three and four cover the same area with the vertex order reversed, (corner,
		// c3, c1) and (corner, c2, c3), so the opposite side also has front-facing triangles.
		m_Coords[18] = (float)m_Corner.x;
		m_Coords[19] = (float)m_Corner.y;
		m_Coords[20] = (float)m_Corner.z;

		m_Coords[21] = (float)c3.x;
		m_Coords[22] = (float)c3.y;
		m_Coords[23] = (float)c3.z;

		m_Coords[24] = (float)c1.x;
		m_Coords[25] = (float)c1.y;
		m_Coords[26] = (float)c1.z;
		
		m_Coords[27] = (float)m_Corner.x;
		m_Coords[28] = (float)m_Corner.y;
		m_Coords[29] = (float)m_Corner.z;

		m_Coords[30] = (float)c2.x;
		m_Coords[31] = (float)c2.y;
		m_Coords[32] = (float)c2.z;

		m_Coords[33] = (float)c3.x;
		m_Coords[34] = (float)c3.y;
		m_Coords[35] = (float)c3.z;
		
		if (m_LineArray != null)
		{
			// The outline runs from corner to c2, then to c3, then to c1 and back to corner, with
			// each segment stored as its two ends.
			m_LineArrayCoords[0] = (float) m_Corner.x;
			m_LineArrayCoords[1] = (float) m_Corner.y;
			m_LineArrayCoords[2] = (float) m_Corner.z;

			m_LineArrayCoords[3] = (float) c2.x;
			m_LineArrayCoords[4] = (float) c2.y;
			m_LineArrayCoords[5] = (float) c2.z;

			m_LineArrayCoords[6] = (float) c2.x;
			m_LineArrayCoords[7] = (float) c2.y;
			m_LineArrayCoords[8] = (float) c2.z;

			m_LineArrayCoords[9] = (float) c3.x;
			m_LineArrayCoords[10] = (float) c3.y;
			m_LineArrayCoords[11] = (float) c3.z;

			m_LineArrayCoords[12] = (float) c3.x;
			m_LineArrayCoords[13] = (float) c3.y;
			m_LineArrayCoords[14] = (float) c3.z;

			m_LineArrayCoords[15] = (float) c1.x;
			m_LineArrayCoords[16] = (float) c1.y;
			m_LineArrayCoords[17] = (float) c1.z;

			m_LineArrayCoords[18] = (float) c1.x;
			m_LineArrayCoords[19] = (float) c1.y;
			m_LineArrayCoords[20] = (float) c1.z;

			m_LineArrayCoords[21] = (float) m_Corner.x;
			m_LineArrayCoords[22] = (float) m_Corner.y;
			m_LineArrayCoords[23] = (float) m_Corner.z;

			// Re-binds the same array; the line coordinates are written here inside the plane's
			// updater, not inside one of their own.
			m_LineArray.setCoordRefFloat(m_LineArrayCoords);
		}

	}

	public Shape3D createLineArray()
	{
		// Eight vertices give four line segments; the coordinates start as whatever
		// m_LineArrayCoords holds, which is all zero before any update.
		m_LineArray = new LineArray(8,
				LineArray.COORDINATES
				| LineArray.BY_REFERENCE);

		m_LineArray.setCapability(0);
		m_LineArray.setCapability(1);
		m_LineArray.setCapability(21);
		m_LineArray.setCapability(19);
		m_LineArray.setCoordRefFloat(m_LineArrayCoords);

		LineAttributes atrApp = new LineAttributes();
		atrApp.setLineWidth(1.0f);

		// The outline colour is the attribute colour without its alpha.
		ColoringAttributes atrCol = new ColoringAttributes(new Color3f(
				m_LineArrayColor[0], m_LineArrayColor[1], m_LineArrayColor[2]),
				2);
		atrCol.setCapability(1);
		// Transparency
		TransparencyAttributes transAttr = new TransparencyAttributes();
		transAttr.setTransparency(0.5f);

		appLine_ = new Appearance();
		appLine_.setColoringAttributes(atrCol);
		appLine_.setLineAttributes(atrApp);
		appLine_.setTransparencyAttributes(transAttr);
		appLine_.setCapability(8);
		appLine_.setCapability(9);

		Shape3D shape = new Shape3D(m_LineArray, appLine_);
		shape.setCapability(19);
		return shape;
	}

	// writes an ASCII STL file of the plane's first two triangles
	public void getSTL() throws Exception{
	    // Each vertex is scaled by m_DataDim times m_PixelSize: with 512 and 0.5 the factor is
	    // 256, so a coordinate of 0.5 is written as 128. Each normal is the normalised cross
	    // product (v2-v1) x (v3-v1). The writer flushes after each println, and every call
	    // replaces the file at the fixed path.
	    Vector3f normAvl = new Vector3f();  // STL-normal
		PrintWriter stlFile = new PrintWriter(new FileOutputStream("C:/MIRA/planarSTL"),true);
		stlFile.println("solid ascii");
		double x1,y1,z1,x2,y2,z2,x3,y3,z3;
		Vector3f vec1,vec2;
		
		// 1st Triangle
		x1 = m_Coords[0] * m_DataDim * m_PixelSize;
		y1 = m_Coords[1] * m_DataDim * m_PixelSize; 
		z1 = m_Coords[2] * m_DataDim * m_PixelSize;
	    x2 = m_Coords[3] * m_DataDim * m_PixelSize;
	    y2 = m_Coords[4] * m_DataDim * m_PixelSize;
	    z2 = m_Coords[5] * m_DataDim * m_PixelSize;
	    x3 = m_Coords[6] * m_DataDim * m_PixelSize;
	    y3 = m_Coords[7] * m_DataDim * m_PixelSize;
	    z3 = m_Coords[8] * m_DataDim * m_PixelSize;
	   
	    	    
	    vec1 = new Vector3f((float)(x2-x1),(float)(y2-y1),(float)(z2-z1));
	    vec2 = new Vector3f((float)(x3-x1),(float)(y3-y1),(float)(z3-z1));
	    normAvl.cross(vec1,vec2);
	    normAvl.normalize();

	    // Write STL-Triangle-Information to File
	    stlFile.println("facet normal "+ normAvl.x + " " + normAvl.y + " " + normAvl.z);
	    stlFile.println(" outer loop");
	    stlFile.println("  vertex "+ x1 +" "+ y1 +" "+ z1);
	    stlFile.println("  vertex "+ x2 +" "+ y2 +" "+ z2);
	    stlFile.println("  vertex "+ x3 +" "+ y3 +" "+ z3);
	    stlFile.println(" endloop");
	    stlFile.println("endfacet");
	    //2nd Triangle
	    x1 = m_Coords[9] * m_DataDim * m_PixelSize;
	    // Triangle two reads vertices three to five, so only the two triangles of the first side
	    // are exported and the reversed pair is left out.
	    y1 = m_Coords[10] * m_DataDim * m_PixelSize;
	    z1 = m_Coords[11] * m_DataDim * m_PixelSize;
	    x2 = m_Coords[12] * m_DataDim * m_PixelSize;
	    y2 = m_Coords[13] * m_DataDim * m_PixelSize;
	    z2 = m_Coords[14] * m_DataDim * m_PixelSize;
	    x3 = m_Coords[15] * m_DataDim * m_PixelSize;
	    y3 = m_Coords[16] * m_DataDim * m_PixelSize;
	    z3 = m_Coords[17] * m_DataDim * m_PixelSize;
	       
	    vec1 = new Vector3f((float)(x2-x1),(float)(y2-y1),(float)(z2-z1));
	    vec2 = new Vector3f((float)(x3-x1),(float)(y3-y1),(float)(z3-z1));
	    normAvl.cross(vec1,vec2);
	    normAvl.normalize();

	    // Write STL-Triangle-Information to File
	    stlFile.println("facet normal "+ normAvl.x + " " + normAvl.y + " " + normAvl.z);
	    stlFile.println(" outer loop");
	    stlFile.println("  vertex "+ x1 +" "+ y1 +" "+ z1);
	    stlFile.println("  vertex "+ x2 +" "+ y2 +" "+ z2);
	    stlFile.println("  vertex "+ x3 +" "+ y3 +" "+ z3);
	    stlFile.println(" endloop");
	    stlFile.println("endfacet");

	    stlFile.println("endsolid");
	    stlFile.close();
	}
	
	
	
	/**
	 * Copies all five values and rebuilds the coordinates at once; call changed first to skip
	 * needless updates.
	 */
	public void setValues(PlanarShapeAttr attr)
	{
		m_Corner = attr.getCorner();
		m_UnitHeigh = attr.getUnitHeight();
		m_UnitWidth = attr.getUnitWidth();
		m_PixelSize = attr.getPixelSize();
		m_DataDim = attr.getDataDim();
		updateGeometry();

	}

	

	public boolean changed(PlanarShapeAttr attr)
	{
		// A null attribute counts as changed; otherwise the first differing field among corner,
		// height, width, pixel size and data dimension returns true.
		if (attr == null) return true;

		if (!m_Corner.equals(attr.getCorner()))
			return true;
		else if (!m_UnitHeigh.equals(attr.getUnitHeight()))
			return true;
		else if (!m_UnitWidth.equals(attr.getUnitWidth()))
			return true;
		else if (m_PixelSize != attr.getPixelSize())
			return true;
		else if (m_DataDim != attr.getDataDim())
			return true;

		return false;
	}

	public RxVector3 getCorner()
	{
		return m_Corner;
	}
	
	public void updateGeometry()
	{
		// Java 3D calls the updater at a point where by-reference data may be modified.
		// updateCoordinates runs there and rewrites the plane arrays and, once it exists, the
		// outline array.
		GeometryArray geometryArray= (GeometryArray)m_Plane.getGeometry();
		geometryArray.updateData(new GeometryUpdater()
		{
			@Override
			public void updateData(Geometry geometry)
			{
				updateCoordinates();
			}
		});
	}
}
