package sellemex.types_3d;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.awt.Color;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import sellemex.math.RxMatrixUtils;
import sellemex.spline.SplineFactory;

/**
 * Tube shaped 3d shape following a nerve through the given control points.
 * 
 */
public class NerveShape
{
	/********
	 * Constants for efficiency
	 ********/
	public final static double dPI = Math.PI;
	public final static double dPI_2 = Math.PI / 2;
	public final static double dPI_4 = Math.PI / 12;
	public final static double dPI_2_POW2 = Math.PI * Math.PI / 4;
	public final static double dSCALE_LIGHT = 0.009676082746166038;
	public final static double dDEG2RAD = Math.PI / 180.0;
	public final static double dRAD2DEG = 180.0 / Math.PI;

	/********
	 * Members
	 ********/
	// Tube params
	private double m_Radius;
	private int m_NumPoints;

	// Points and triangles
	private double[] m_Triangles;

	private Shape3D m_Shape;

	// Spline points along the nerve
	private Vector<Point3d> m_NervePoints = new Vector<Point3d>();

	// Control Points
	LinkedList<Point3d> m_CtrlPnts;

	// Color
	private Color3f m_Color;

	// Scaling for Java3D
	private double m_Java3DScaling;

	// Data size
	private int m_VoxelSize;

	// Pixel size
	private double m_PixelSize;

	/********
	 * Constructors
	 ********/
	/**
	 * Constructs a nerve tube along the given control points
	 * 
	 * @param ctrlPnts
	 *            the control points of the nerve
	 * @param pixelSize
	 *            the pixel size
	 * @param diameter
	 *            the diameter of the nerve tube
	 * @param color
	 *            default color of the nerves
	 * @param java3DScaling
	 *            scaling factor to suite the requirements of Java3D
	 * @param voxelSize
	 *            voxel size needed for proper flipping
	 */
	public NerveShape(LinkedList<Point3d> ctrlPnts, double pixelSize, float diameter,
			Color color, double java3DScaling, int voxelSize)
	{
		// Set diameter for surface drawing
		m_Radius = diameter * java3DScaling / 2;

		// Set the color
		m_Color = new Color3f(color);

		// Scaling
		m_Java3DScaling = java3DScaling;

		// Voxel Size
		m_VoxelSize = voxelSize;

		// Number of points on each ring of the tube
		m_NumPoints = 18;

		// Pixel size
		m_PixelSize = pixelSize;

		// Copy the control points
		m_CtrlPnts = new LinkedList<Point3d>();
		// Copies each point so later edits to the caller's list or points cannot alter the
		// snapshot that changed() compares against.
		for (Point3d p : ctrlPnts)
			m_CtrlPnts.add(new Point3d(p.x, p.y, p.z));

		// Create and store nerve points
		calculateNervePoints(ctrlPnts);

		// Set up vector for triangles
		m_Triangles = new double[(m_NervePoints.size() - 1) * (m_NumPoints + 1)
				* 6];

		// Create nerve shape
		createNerveShape();
	}

	/*************************************************************************************************************
	 * Public Methods
	 ************************************************************************************************************/

	/**
	 * @return the m_Triangles
	 */
	public double[] getTriangles()
	{
		// Returns the internal array, not a copy; its layout is described in createNerveShape.
		return m_Triangles;
	}

	/**
	 * @return the number of polygones along a ring of the tube
	 */
	public int getNumberOfTrianglePlates()
	{
		return m_NumPoints;
	}

	/**
	 * @return the number of tubes along the whole nerve
	 */
	public int getNumberOfTriangleTubes()
	{
		// Each tube joins two consecutive nerve points, so there is one fewer tube than points.
		return m_NervePoints.size() - 1;
	}

	/**
	 * Reports whether the given parameters differ from those used to build this shape. Points are
	 * compared exactly and in order, and the diameter is scaled the same way as in the
	 * constructor. Pixel size, voxel size and scaling are not compared.
	 */
	public boolean changed(LinkedList<Point3d> ctrlPnts, float diameter,
			Color color)
	{
		boolean changed = false;

		// Check changes in position / amount of control points
		if (ctrlPnts.size() == m_CtrlPnts.size())
		{
			for (int i = 0; i < ctrlPnts.size(); i++)
			{
				// Check points' coordinates by using the equals method
				if (!ctrlPnts.get(i).equals(m_CtrlPnts.get(i)))
				{
					changed = true;
					break;
				}
			}
		}
		else
		{
			changed = true;
		}

		// Check diameter (the stored radius is scaled for Java3D)
		if ((!changed) && (m_Radius != diameter * m_Java3DScaling / 2))
			changed = true;

		// Check Color
		if ((!changed) && (!m_Color.get().equals(color)))
			changed = true;

		return changed;
	}

	/**
	 * Calculates the nerve appearance based on the given set of control points
	 * 
	 * @param ctrlPnts
	 *            the set of control points
	 */
	private void calculateNervePoints(LinkedList<Point3d> ctrlPnts)
	{
		// Convert spline points to double array with java3D scaling
		double doubleCtrlPnts[] = new double[3 * ctrlPnts.size()];
		for (int i = 0; i < ctrlPnts.size(); i++)
		{
			Point3d point = ctrlPnts.get(i);
			
			doubleCtrlPnts[i * 3] = point.x * m_Java3DScaling;
			doubleCtrlPnts[i * 3 + 1] = point.y * m_Java3DScaling;
			// z is mirrored within the volume before scaling, e.g. voxelSize 400 and z 100 give
			// 300.
			doubleCtrlPnts[i * 3 + 2] = (m_VoxelSize - point.z) * m_Java3DScaling;
		}

		// Calculate the spline
		double np[] = SplineFactory.createCatmullRom(doubleCtrlPnts, 50);

		// Add the calculated nerve points
		for (int i = 0; i < np.length; i += 3)
		{
			// The spline result is a flat x, y, z array and each triple becomes one nerve point.
			// Points are appended without clearing, so this must run only once per instance.
			m_NervePoints.add(new Point3d(np[i], np[i + 1], np[i + 2]));
		}
	}

	/**
	 * Generates the float array of triangles from the set of nerve points
	 */
	public void createNerveShape()
	{
		/********
		 * Calculate triangles enclosing m_NumPoints polygones of equal length in
		 * circular form with radius m_Radius for each segment of the nerve edge
		 ********/

		// Points
		Point3d p1, p2;
		// Requires at least three nerve points. The loop below must run so that p3 ends as the
		// last point, which the closing strip uses.
		Point3d p3 = new Point3d();

		// Position vector and rotation matrix
		Matrix4d rotK = new Matrix4d();
		Vector4d pos = new Vector4d(m_Radius, 0.0, 0.0, 1.0);

		// Approach vectors between objects. Temp vector for calculating normal
		Vector3d approachVec1 = new Vector3d();
		Vector3d approachVec2 = new Vector3d();
		Vector4d approachVec1_4 = new Vector4d();
		Vector3d helpVec = new Vector3d();
		Vector3d normalVec = new Vector3d();
		Vector3d tmpVec = new Vector3d();

		// Calculate radial increment between adjacent objects
		int nPointCount = m_NervePoints.size() - 1;
		// 18 points give 20 degrees per step. j runs up to m_NumPoints inclusive, so the last ring
		// vertex repeats the first at 360 degrees and closes the tube.
		float angleInc = (float) (2.0 * Math.PI / m_NumPoints);
		double alpha = 0;

		// Index jumps
		int jump = (m_NumPoints + 1) * 2 * 3 - 3;
		// m_Triangles holds one block per segment of (m_NumPoints + 1) vertex pairs, near ring
		// then far ring, 6 doubles per pair. With 18 points a block is 19 * 6 = 114 doubles, so
		// index starts at the second block and jump is 111. index - jump lands on the far-ring
		// vertex of the same pair in the previous block.
		int index = jump + 3;
		int index0 = 0;

		// Init helper variables
		p1 = m_NervePoints.get(0);
		p2 = m_NervePoints.get(1);
		approachVec1.set(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
		approachVec1.normalize();

		// Calculate the first Normal vector (arbitrary, without rotation)
		if (Math.abs(approachVec1.x) != 1)
		{
			// Shifting one component keeps helpVec off the tangent line, so the cross product is
			// non-zero. Along the x axis a shift in x would stay parallel, so y is shifted
			// instead.
			helpVec.x = approachVec1.x + 0.5;
			helpVec.y = approachVec1.y;
			helpVec.z = approachVec1.z;
		}
		else
		{
			// if we look along the x-axis, we take the y axis for the cross
			// product
			helpVec.x = approachVec1.x;
			helpVec.y = approachVec1.y + 0.5;
			helpVec.z = approachVec1.z;
		}

		// Calculate the normal vector
		normalVec.cross(helpVec, approachVec1);
		normalVec.normalize();
		normalVec.scale(m_Radius);

		// Transformed vectors for every ring
		Vector3d[] transArray = new Vector3d[m_NumPoints + 1];
		for (int i = 0; i < transArray.length; i++)
			transArray[i] = new Vector3d();

		// Print every circle of poligons between 2 points
		for (int i = 0; i < m_NervePoints.size() - 2; i++)
		{
			// Get the first 2 points to calculate a direction vector
			p1 = m_NervePoints.get(i);
			p2 = m_NervePoints.get(i + 1);
			p3 = m_NervePoints.get(i + 2);
			approachVec1.set(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
			approachVec2.set(p3.x - p2.x, p3.y - p2.y, p3.z - p2.z);
			approachVec1.normalize();
			approachVec2.normalize();
			// Store the latest normal vector as position vector
			pos.x = normalVec.x;
			// This step's ring is built from the previous step's normal, rotated about the current
			// segment direction. The new normal is only used from the next step on.
			pos.y = normalVec.y;
			pos.z = normalVec.z;

			// Calculate the normal vector
			// We go from edge to edge, which means one additional rotation has
			// to be performed
			// The normal vector for the previous edge is
			// normalVec.cross(O-approached, O-prev-approached) / |O-v1 X O-v2 |
			// * radius * 2
			// For the code optimization and robustness, we perform this
			// operation from an
			// arbitrary vector, giving a.cross(b.cross(a))
			tmpVec.cross(normalVec, approachVec2);
			// d2 x (n x d2) removes the part of the previous normal along the next direction. This
			// carries the ring orientation forward so consecutive rings do not twist.
			normalVec.cross(approachVec2, tmpVec);
			normalVec.normalize();
			normalVec.scale(m_Radius);
			approachVec1_4.x = approachVec1.x;
			approachVec1_4.y = approachVec1.y;
			approachVec1_4.z = approachVec1.z;
			approachVec1_4.w = 1.0;

			for (int j = 0; j < m_NumPoints + 1; j++)
			{
				// Rotate the normal vector back by the appropriate angle
				alpha = -j * angleInc;

				// Calculate rotation about direction matrix
				RxMatrixUtils.rotateK(approachVec1_4, alpha, rotK);

				// Transform the normal vector by the rotation
				transArray[j].x = rotK.m00 * pos.x + rotK.m01 * pos.y
						+ rotK.m02 * pos.z;
				transArray[j].y = rotK.m10 * pos.x + rotK.m11 * pos.y
						+ rotK.m12 * pos.z;
				transArray[j].z = rotK.m20 * pos.x + rotK.m21 * pos.y
						+ rotK.m22 * pos.z;

				// Then calculate the actual triangles
				// Store the coordinates
				if (i == 0)
				{
					// The first segment writes both rings, at p1 and p2, with the same offsets.
					m_Triangles[index0++] = transArray[j].x + p1.x;
					m_Triangles[index0++] = transArray[j].y + p1.y;
					m_Triangles[index0++] = transArray[j].z + p1.z;
					m_Triangles[index0++] = transArray[j].x + p2.x;
					m_Triangles[index0++] = transArray[j].y + p2.y;
					m_Triangles[index0++] = transArray[j].z + p2.z;
				}
				else
				{
					// Later segments copy their near-ring vertex from the previous segment's far
					// ring, so adjacent strips share vertices exactly.
					m_Triangles[index] = m_Triangles[index - jump];
					index++;
					m_Triangles[index] = m_Triangles[index - jump];
					index++;
					m_Triangles[index] = m_Triangles[index - jump];
					index++;
					m_Triangles[index++] = transArray[j].x + p2.x;
					m_Triangles[index++] = transArray[j].y + p2.y;
					m_Triangles[index++] = transArray[j].z + p2.z;
				}
			}
		}

		// Set up the last triangle strips
		// We still have to finish up the last string of the nerve wire
		p2 = new Point3d(p3);
		// The closing segment reuses the last ring offsets, placed at the final nerve point.
		for (int j = 0; j < m_NumPoints + 1; j++)
		{
			// Copy the previous 3 points
			m_Triangles[index] = m_Triangles[index - jump];
			index++;
			m_Triangles[index] = m_Triangles[index - jump];
			index++;
			m_Triangles[index] = m_Triangles[index - jump];
			index++;

			// Add the calculated one
			m_Triangles[index++] = transArray[j].x + p2.x;
			m_Triangles[index++] = transArray[j].y + p2.y;
			m_Triangles[index++] = transArray[j].z + p2.z;
		}

		/********
		 * Now combine it to a Java3D polygone for faster display
		 ********/
		// Strip counts correspond to every polygone along the edge (2
		// triangles)
		int[] stripCounts = new int[m_NervePoints.size() - 1];
		// Each segment is its own strip of (m_NumPoints + 1) * 2 vertices, 38 with 18 points. The
		// strip alternates between near and far ring, zigzagging around the tube.
		for (int i = 0; i < stripCounts.length; i++)
			stripCounts[i] = (m_NumPoints + 1) * 2;

		// Setup the geometry with the given points and strip counts
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_STRIP_ARRAY);
		gi.setStripCounts(stripCounts);
		gi.setCoordinates(m_Triangles);

		// Generate normals
		// TODO: isn't this incredibly inefficient???
		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);

		// Calculate the resulting geometry array
		GeometryArray result = gi.getGeometryArray();

		// Calculate the nerve shape
		m_Shape = new Shape3D(result, createAppearance());

		/********
		 * Mesh up beginning triangle strip
		 ********/
		index = 0;
		// The start cap is a fan with the first nerve point as hub plus the first segment's
		// near-ring vertices. With 18 points that is 20 vertices, or 60 doubles.
		int fanBeginSize = (m_NumPoints + 2) * 3;
		int stripCounts2[] = { m_NumPoints + 2 };
		double[] fan1 = new double[fanBeginSize];
		fan1[index++] = m_NervePoints.get(0).x;
		fan1[index++] = m_NervePoints.get(0).y;
		fan1[index++] = m_NervePoints.get(0).z;
		for (int i = 0; i < m_NumPoints + 1; i++)
		{
			fan1[index++] = m_Triangles[6 * i];
			fan1[index++] = m_Triangles[6 * i + 1];
			fan1[index++] = m_Triangles[6 * i + 2];
		}

		// Setup the geometry with the given points and strip counts
		GeometryInfo giBegin = new GeometryInfo(GeometryInfo.TRIANGLE_FAN_ARRAY);
		giBegin.setStripCounts(stripCounts2);
		giBegin.setCoordinates(fan1);

		// Generate normals
		// TODO: isn't this incredibly inefficient???
		ng.generateNormals(giBegin);

		// Calculate the resulting geometry array
		GeometryArray resultBegin = giBegin.getGeometryArray();

		// Add it to the nerve shape
		m_Shape.addGeometry(resultBegin);

		/********
		 * Mesh down end triangle strip
		 ********/
		index = 0;
		int fanEndSize = (m_NumPoints + 2) * 3;
		int stripCounts3[] = { m_NumPoints + 2 };
		double[] fan2 = new double[fanEndSize];
		fan2[index++] = m_NervePoints.get(nPointCount).x;
		fan2[index++] = m_NervePoints.get(nPointCount).y;
		fan2[index++] = m_NervePoints.get(nPointCount).z;
		// This is the start of the last segment's block; offsets 3 to 5 of each pair are the ring
		// at the last nerve point. Walking the ring backwards reverses the winding against the
		// start cap, so the two caps get normals facing opposite ends.
		int startIndex = (nPointCount - 1) * 6 * (m_NumPoints + 1);
		for (int i = m_NumPoints; i >= 0; i--)
		{
			fan2[index++] = m_Triangles[startIndex + 6 * i + 3];
			fan2[index++] = m_Triangles[startIndex + 6 * i + 4];
			fan2[index++] = m_Triangles[startIndex + 6 * i + 5];
		}

		// Setup the geometry with the given points and strip counts
		GeometryInfo giEnd = new GeometryInfo(GeometryInfo.TRIANGLE_FAN_ARRAY);
		giEnd.setStripCounts(stripCounts3);
		giEnd.setCoordinates(fan2);

		// Generate normals
		// TODO: isn't this incredibly inefficient???
		ng.generateNormals(giEnd);

		// Calculate the resulting geometry array
		GeometryArray resultEnd = giEnd.getGeometryArray();

		// Add it to the nerve shape
		m_Shape.addGeometry(resultEnd);
	}

	/*************************************************************************************************************
	 * Getters && Setters
	 ************************************************************************************************************/
	/**
	 * @return the m_Shape
	 */
	public Shape3D getShape()
	{
		return m_Shape;
	}

	public void getSTL() throws Exception
	{
	}

	/**
	 * Creates the appearance for the given shape
	 * 
	 * @return the appearance
	 */
	private Appearance createAppearance()
	{
		Appearance appear = new Appearance();

		// Set up polygon rendering attributes
		PolygonAttributes myPA = new PolygonAttributes();
		myPA.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		appear.setPolygonAttributes(myPA);

		// Set up material
		Material material = new Material();
		Color3f ambientColor = new Color3f(m_Color);
		Color3f diffuseColor = new Color3f(m_Color);
		Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);
		material.setShininess(12.5f);
		material.setAmbientColor(ambientColor);
		material.setDiffuseColor(diffuseColor);
		material.setSpecularColor(specularColor);
		// These capabilities let the material colors be read and changed after the shape is live
		// in a scene graph.
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);

		// Set the material
		appear.setMaterial(material);
		return appear;
	}

}
