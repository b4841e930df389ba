/*
 * Builds and refreshes a translucent ribbon in Java 3D from a list of point arrays: each array
 * gives a base point at index 0 and, at index 2, a point whose direction from the base sets the
 * ribbon's up direction, while the min and max values set how far along that direction the
 * ribbon's two edges sit. The constructor and setValues size three float arrays, createGeometry
 * wraps them by reference in a TriangleArray, and updateCoordinates fills coordinates and normals
 * for each pair of neighbouring entries. setValues keeps a deep snapshot of the last points so it
 * rebuilds only when points, min or max change, then pushes the data through updateGeometry.
 */
package torrotor.renderer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import torrotor.renderer.attributes.PanoramicShapeAttr;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;

// Shape for panoramic  trajectory view
public class PanoramicShape 
{
	/**
	 * Scene graph node handed out by getShape; its geometry is replaced each time the arrays are
	 * resized.
	 */
	private Shape3D 						m_Plane;
	private Color							m_Color;
	
	private ArrayList<RxVector3[]> 			m_SplinePoints;	
	/**
	 * Deep copy of the points used in the last rebuild; it stays null until setValues first
	 * rebuilds, so the first setValues call always rebuilds.
	 */
	private ArrayList<RxVector3[]> 			m_PrevSplinePoints;
	
	/**
	 * Edge offsets along the unit up vector, divided by m_DataDim before use; the same divisor
	 * also scales each base point.
	 */
	private int								m_Min;
	private int								m_Max;
	private double							m_DataDim;
	/**
	 * Vertex count given to the TriangleArray, 36 per segment between neighbouring entries; for
	 * example 4 entries give 3 segments and 108 vertices.
	 */
	private int								m_CoordCnt;
	/**
	 * Each array holds m_CoordCnt * 3 floats and is shared by reference with the TriangleArray, so
	 * writes here change what is drawn.
	 */
	private float[] 						m_Colors;
	private float[] 						m_Coords;
	private float[] 						m_Normals;
	// -------------------------------------------------------------------------------------
	private	final boolean					bDebug = false;
	// -------------------------------------------------------------------------------------
	public Appearance createAppearence()
	{
		// Each call builds a new Appearance; the constructor calls it once for the plane.
		Appearance app = new Appearance();
		
		// define transparent attributes
		TransparencyAttributes ta = new TransparencyAttributes();
		// With BLENDED mode a value of 0.3 lets about 30 percent of what lies behind show through.
		ta.setTransparency(0.3f);
	    ta.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
	    ta.setCapability(TransparencyAttributes.ALLOW_MODE_READ);
	    ta.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE);
	    ta.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
	    ta.setTransparencyMode(TransparencyAttributes.BLENDED);
		
		// set some style for the background plane
		PolygonAttributes p  = new PolygonAttributes();
		
		// Culling is off so both windings written by updateCoordinates are drawn, and faces seen
		// from behind get flipped normals for lighting.
		p.setCullFace(PolygonAttributes.CULL_NONE);
		p.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		p.setBackFaceNormalFlip(true);
		app.setPolygonAttributes(p);
		
		Material material = new Material();
		material.setAmbientColor(.05f, .30f, .05f);
	    material.setDiffuseColor(.495f, 0, 0);
	    material.setSpecularColor(.5f, .5f, .5f);
	    material.setEmissiveColor(.05f, .30f, .05f);        
		material.setCapability( Material.ALLOW_COMPONENT_WRITE);
	    material.setShininess(20.f);
	    material.setLightingEnable(true);
	    app.setMaterial( material);
	    
		app.setTransparencyAttributes(ta);
		
		return app;
	}
	// -------------------------------------------------------------------------------------
	public PanoramicShape(PanoramicShapeAttr attr)
	{		
		/* Create panoramic shape using the spline points.
		 * The position of the beam is defined by the PanoramicShapeAttr. 
		 */
		m_Color 		= attr.getColor();
		m_SplinePoints 	= attr.getSplinePoints();
		m_Min			= attr.getMin();
		m_Max			= attr.getMax();
		m_DataDim		= attr.getDataDimension();
		
		boolean direct3d = false;		
		String renderer = System.getProperty("j3d.rend");
		if (renderer != null) {		
			if (renderer.toLowerCase().equals("d3d"))
				direct3d = true;
		}		
		m_Plane	= new Shape3D();
		m_Plane.setCapability(12);
		m_Plane.setCapability(13);
		m_Plane.setPickable(false);
		m_Plane.setAppearance(createAppearence());			
		
		if (m_SplinePoints != null && m_SplinePoints.size() > 0)
		{				
			// With a single entry this is 0, so createGeometry returns null and the shape is left
			// without geometry.
			m_CoordCnt = 4 * (m_SplinePoints.size() - 1) * 3 * 3;		
			
			m_Colors 			= new float[m_CoordCnt * 3];
			m_Coords 			= new float[m_CoordCnt * 3];
			m_Normals 			= new float[m_CoordCnt * 3];					
			
			Geometry g = createGeometry();
			
			if (g != null)	
			{
				m_Plane.setGeometry(g);
				
				float c[] = m_Color.getComponents(new float[4]);
				
				// The first vertex is painted white and every later vertex takes attr's color; the
				// value read into c just above is overwritten in the first pass.
				for (int i = 0; i < m_Colors.length; i+=3)
				{					
					// painting panel white
					if (i == 0)					
						c = Color.WHITE.getComponents(new float[4]);					
					else
						c = attr.getColor().getComponents(new float[4]);
					
					m_Colors[i]		= c[0];
					m_Colors[i+1]	= c[1];
					m_Colors[i+2]	= c[2];
				}
			}
		} // if splinepoints		
	}
	// -------------------------------------------------------------------------------------
	/**
	 * Provides plane shape for panoramic view.
	 * 
	 * @return The shape to be added to scene graph.
	 */
	public Shape3D getShape()
	{
		return m_Plane;
	}
	// -------------------------------------------------------------------------------------
	// Getting Geometry array
	private Geometry createGeometry()
	{
		TriangleArray triangleArray = null;
		
		// m_CoordCnt is always a multiple of 36, so this only passes when there is at least one
		// segment.
		if (m_CoordCnt > 2)
		{
			// Arrays are filled before the TriangleArray is built, so the first frame already
			// shows the ribbon.
			updateCoordinates();
	        								
			// BY_REFERENCE makes Java 3D read the three arrays directly, so later changes to them
			// must go through updateGeometry while the shape is live.
			triangleArray = new TriangleArray(m_CoordCnt,
            		TriangleArray.COORDINATES | 
            		TriangleArray.COLOR_3 | 
            		TriangleArray.NORMALS |
            		TriangleArray.BY_REFERENCE);	        
        
			triangleArray.setCoordRefFloat(m_Coords);
			triangleArray.setNormalRefFloat(m_Normals);
			triangleArray.setColorRefFloat(m_Colors);
		
	        triangleArray.setCapability(19);
	        triangleArray.setCapability(3);        
	        triangleArray.setCapability(7); 
		}
		
		return triangleArray;
	}
	// -------------------------------------------------------------------------------------
	private void updateCoordinates()
	{		
		int in 		= 0;
		// in starts at float 0 and on at float m_CoordCnt / 2; each segment advances both by 18
		// floats (six vertices), so with 3 segments in covers floats 0 to 53 and on covers 54 to
		// 107.
		int on 		= m_CoordCnt / 2;
			
		try
		{
			RxVector3			bot1 = null;
			RxVector3			top1 = null;
			RxVector3[] 		pntVec = null;
			RxVector3 			corner = new RxVector3();
			RxVector3 			uh = new RxVector3(); // up-vec cell side
			
			// Example: m_Min 2, m_Max 10, m_DataDim 100, base (100,0,0) and up point (100,5,0)
			// give uh (0,1,0), corner (1,0,0), top (1,0.02,0) and bot (1,0.1,0).
			double		minScale = m_Min / m_DataDim;
			double		maxScale = m_Max / m_DataDim;
			double		scaleVal = 1. / m_DataDim;			
			double		uhlen; // length of the up-vector
			
			for (int i = 0; i < m_SplinePoints.size(); i++)
			{
				pntVec	= m_SplinePoints.get(i);
				// Only elements 0 and 2 of each array are read here.
				corner 	= pntVec[0];
				uh 		= pntVec[2];				
				
				// normalizing the up-vector
				uh			= uh.sub(corner);
				// If the two points coincide, uhlen is zero and the floating division yields NaN
				// or infinity rather than an exception.
				uhlen		 = Math.sqrt(uh.x * uh.x + uh.y * uh.y + uh.z * uh.z);	
				uh.x /= uhlen;
				uh.y /= uhlen;
				uh.z /= uhlen;					
				
				// corner is scaled to the real world coords
				corner = corner.scale(scaleVal);
				
				// The first entry only seeds top1 and bot1; quads start from the second entry, so
				// n entries give n - 1 segments.
				if (i == 0) 
				{					
					top1 = corner.add(uh.scale(minScale));
					bot1 = corner.add(uh.scale(maxScale));					
				}
				else // if i = 0
				{
					// top and bot are min and max values of the 
					// damp size
					RxVector3	top2 = corner.add(uh.scale(minScale));
					RxVector3	bot2 = corner.add(uh.scale(maxScale));					
					
					// calculation the normal
					Vector3f  	v1 = new Vector3f((float) (top1.x - bot1.x), (float) (top1.y - bot1.y), (float) (top1.z - bot1.z));
					Vector3f	v2 = new Vector3f((float) (bot2.x - bot1.x), (float) (bot2.y - bot1.y), (float) (bot2.z - bot1.z));
			        
					// The normal is (top1 - bot1) x (bot2 - bot1), scaled to unit length; a quad
					// with zero area gives NaN components.
					v1.cross(v1, v2);
					v1.scale(1.f / v1.length());
					
					// Every in vertex of the segment gets the normal, every on vertex its negation
					// to match the opposite winding.
					for (int k = 0; k < 18; k += 3)
					{
						m_Normals[in + k]		= v1.x;
						m_Normals[in + k + 1]	= v1.y;
						m_Normals[in + k + 2]	= v1.z;
						m_Normals[on + k]		= -v1.x;
						m_Normals[on + k + 1]	= -v1.y;
						m_Normals[on + k + 2]	= -v1.z;
					}
					
				    // The on triangles (bot1, bot2, top2) and (bot1, top2, top1) repeat the in
				    // triangles with reversed vertex order, matching their negated normals.
				    m_Coords[ on++] = (float) bot1.x; m_Coords[ on++] = (float) bot1.y; m_Coords[ on++] = (float) bot1.z;
				    m_Coords[ on++] = (float) bot2.x; m_Coords[ on++] = (float) bot2.y; m_Coords[ on++] = (float) bot2.z;
				    m_Coords[ on++] = (float) top2.x; m_Coords[ on++] = (float) top2.y; m_Coords[ on++] = (float) top2.z;
				    								    
					m_Coords[ in++] = (float) bot1.x; m_Coords[ in++] = (float) bot1.y; m_Coords[ in++] = (float) bot1.z;
					m_Coords[ in++] = (float) top2.x; m_Coords[ in++] = (float) top2.y; m_Coords[ in++] = (float) top2.z;
					m_Coords[ in++] = (float) bot2.x; m_Coords[ in++] = (float) bot2.y; m_Coords[ in++] = (float) bot2.z;
					
					
					m_Coords[ on++] = (float) bot1.x; m_Coords[ on++] = (float) bot1.y; m_Coords[ on++] = (float) bot1.z;
				    m_Coords[ on++] = (float) top2.x; m_Coords[ on++] = (float) top2.y; m_Coords[ on++] = (float) top2.z;   
				    m_Coords[ on++] = (float) top1.x; m_Coords[ on++] = (float) top1.y; m_Coords[ on++] = (float) top1.z;				    
					
					m_Coords[ in++] = (float) bot1.x; m_Coords[ in++] = (float) bot1.y; m_Coords[ in++] = (float) bot1.z;
					m_Coords[ in++] = (float) top1.x; m_Coords[ in++] = (float) top1.y; m_Coords[ in++] = (float) top1.z;
					m_Coords[ in++] = (float) top2.x; m_Coords[ in++] = (float) top2.y; m_Coords[ in++] = (float) top2.z;
					
					// arrays are filled for triangles.
					bot1 = bot2;
					// The current edge becomes the trailing edge of the next segment, so
					// neighbouring quads share an edge.
					top1 = top2;
				}							
			} // for panoramic shape points						
		}
		catch(Exception e)
		{
			// Any exception, such as an index past the end of an array, stops the filling; values
			// already written stay and the rest keep their previous contents.
			RxLogWriter.LOG.debug("PanoramicShape::updateCoordinates() exception: " + e);
		}
	}
	// -------------------------------------------------------------------------------------
	public void setValues(PanoramicShapeAttr attr)
	{		
		// Stored before the null check, so a null list replaces the stored one while nothing else
		// is updated.
		m_SplinePoints 	= attr.getSplinePoints();
		
		// update the geometry node only if some parameters have been changed
		if (m_SplinePoints == null)
			return;		
		
		boolean issame = true;
		
		if (m_PrevSplinePoints == null || m_PrevSplinePoints.size() <= 0)
			issame = false;
		else
		{
			if (m_PrevSplinePoints.size() == m_SplinePoints.size())
			{
				int i = 0;
				for (RxVector3[] pts : m_SplinePoints)
				{					
					// deepEquals compares elements with RxVector3.equals; comparing against copies
					// means edits made in place to the caller's vectors are still detected.
					if (Arrays.deepEquals(pts, m_PrevSplinePoints.get(i++)))					
						continue;
					else
					{
						issame = false;
						break;
					}
				}
			}
			else
				issame = false;
		}
			
		// Only points, min and max decide; a change of color or data dimension alone returns early
		// here.
		if (m_Min != attr.getMin() || m_Max != attr.getMax())
			issame = false;		
		
		if (issame)
			return;		
		
		// Each point is copied through its constructor so later changes to attr's vectors leave
		// the snapshot as it was.
		m_PrevSplinePoints	= new ArrayList<RxVector3[]>(m_SplinePoints.size());
		
		for(RxVector3[] pts : m_SplinePoints)
		{
			RxVector3[] copy_pts = new RxVector3[pts.length];			
			
			int i = 0;
			for (RxVector3 pt : pts)
				copy_pts[i++] = new RxVector3(pt);
			
			m_PrevSplinePoints.add(copy_pts);
		}
		
		m_Min	= attr.getMin();
		m_Max	= attr.getMax();
		m_Color	= attr.getColor();
		m_DataDim	= attr.getDataDimension();
		
		// Needs at least two entries; with one, the arrays and geometry keep their previous sizes.
		if (m_SplinePoints != null && m_SplinePoints.size() > 1)
		{
			m_CoordCnt = 4 * (m_SplinePoints.size() - 1) * 3 * 3;		
			
			m_Colors 			= new float[m_CoordCnt * 3];
			m_Coords 			= new float[m_CoordCnt * 3];
			m_Normals 			= new float[m_CoordCnt * 3];			
			
			Geometry g = createGeometry();
			
			if (g != null)	
			{
				m_Plane.setGeometry(g);
				
				float c[] = m_Color.getComponents(new float[4]);
				
				for (int i = 0; i < m_Colors.length; i+=3)
				{					
					// painting panel white
					if (i == 0)					
						c = Color.WHITE.getComponents(new float[4]);					
					else
						c = attr.getColor().getComponents(new float[4]);
					
					m_Colors[i]		= c[0];
					m_Colors[i+1]	= c[1];
					m_Colors[i+2]	= c[2];
				}
			}
		} // if splinepoints
		// Runs updateCoordinates again inside Java 3D's updater, which is how by-reference data of
		// live geometry must be changed; it also refills the arrays of geometry just created
		// above.
		updateGeometry();		
	}
	// ------------------------------------------------------------------------------------
	private Vector3f normVal(Point3f o, Point3f w, Point3f u)
	{
		float[] oV = new float[3];
		float[] wV = new float[3];
		float[] uV = new float[3];
		
		o.get(oV); w.get(wV); u.get(uV);
		
		// Returns (w - o) x (u - o) without normalizing, so its length is twice the area of the
		// triangle o, w, u.
		Vector3f  	vw = new Vector3f(wV[0]-oV[0], wV[1]-oV[1], wV[2]-oV[2]);
		Vector3f	vu = new Vector3f(uV[0]-oV[0], uV[1]-oV[1], uV[2]-oV[2]);
        
		vu.cross(vw, vu);

		return vu;
    }
	//------------------------------------------------------------------------------------
	/**
	 * Updates geometry node in the scene graph.
	 */
	public void updateGeometry()
	{
		// Null before any geometry has been set, in which case nothing is updated.
		GeometryArray	geometryArray = (GeometryArray) m_Plane.getGeometry();

		if( geometryArray != null)
		{
					
			geometryArray.updateData( new GeometryUpdater()
				{
					public void updateData( Geometry geometry)
					{	 					
						updateCoordinates();
					}
				}
			);
		}
	}
	//------------------------------------------------------------------------------------
}
