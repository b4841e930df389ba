/*
 * Builds and updates a Java 3D scene-graph group for a splint: a side wall of quads joining an
 * upper and a lower outline, a flat triangulated cap over each outline, and a set of movable hole
 * cylinders. The first updateSplintShape call creates the three shapes and the hole group. Later
 * calls rewrite the same geometry arrays in place, so the shapes keep their place in the graph.
 * addHole, updateHoles, updateHoleCylinderColor and removeHole keep a key-to-TransformGroup map in
 * step with the children of the hole group. A separate preview mesh is built from vertex and index
 * arrays set beforehand, and its derived normals and colors are kept for the getters.
 */
package torrotor.surgery;

import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.geometry.Triangulator;

import java.awt.Color;
import java.util.Enumeration;
import java.util.HashMap;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import torrotor.renderer.ControlledShape3D;

import sellemex.surgery.SurgeryConstants;
import sellemex.tools.RxNormalGenerator;

/**
 * Extends BranchGroup so the whole splint, walls, caps and holes, can be attached to or detached
 * from a scene as one node.
 */
public class SplintShape extends BranchGroup
{
	/**
	 * Created on the first updateSplintShape call and then kept; later calls change only their
	 * geometry, not the shapes themselves.
	 */
	private Shape3D outlineShape3D_;
	private Shape3D upperPlanarShape3D_;
	private Shape3D lowerPlanarShape3D_;
	/**
	 * Geometry behind the three shapes above; these arrays are reused and rewritten by every later
	 * update.
	 */
	private IndexedGeometryArray outlineGeometryArray_;
	private IndexedGeometryArray upperPlanarShapeGeometryArray_;
	private IndexedGeometryArray lowerPlanarShapeGeometryArray_;
	/**
	 * Flat x,y,z triples and triangle indices for the preview mesh, supplied through the setters
	 * before createSplintPreviewShape is called.
	 */
	private float[] splintVertices_;
	/**
	 * The normals, colors and color indices stay null until createSplintPreviewGeometry fills them
	 * in.
	 */
	private float[] splintNormals_;
	private float[] splintColors_;
	private int[] splintIndices_;
	private int[] splintColorIndices_;
	/**
	 * Parent of all hole cylinders; it exists only after the first updateSplintShape call, so
	 * holes can be added only after that call.
	 */
	private BranchGroup holeBg_;
	/**
	 * Maps a caller's hole key to the TransformGroup that positions its cylinder; the same group
	 * is also a grandchild of holeBg_.
	 */
	private HashMap<Integer, TransformGroup> holeTransformGroups_;
	
	public SplintShape(SplintCreation splint)
	{
		super();
		// Java 3D rejects child changes and detaching on a live node unless these capability bits
		// are set before it goes live.
		this.setCapability(BranchGroup.ALLOW_DETACH);
		this.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		this.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		this.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
	}
	
	public void setSplintIndices(int[] indices)
	{
		splintIndices_ = indices;
	}

	public void setSplintVertices(float[] vertices)
	{
		splintVertices_ = vertices;
	}
	
	public int[] getSplintIndices() 
	{
		return splintIndices_;
	}
	
	public int[] getSplintColorIndices() 
	{
		return splintColorIndices_;
	}
	
	public float[] getSplintVertices() 
	{
		return splintVertices_;
	}
	
	public float[] getSplintNormals() 
	{
		return splintNormals_;
	}
	
	public float[] getSplintColors() 
	{
		return splintColors_;
	}
	
	public BranchGroup getCylinderHoleBranchGroup()
	{
		if(holeBg_==null){
		}
		return holeBg_;
	}
	
	/**
	 * Both arrays hold flat x,y,z triples, and point i of the upper outline pairs with point i of
	 * the lower one, so they must be the same length and in the same order.
	 */
	public void updateSplintShape(double[] upperCoords, double[] lowerCoords)
	{
		// The shapes are built only once. If any one of them is missing, all three are rebuilt and
		// added again under new groups.
		if(outlineShape3D_ == null || upperPlanarShape3D_==null || lowerPlanarShape3D_==null)
		{
			outlineShape3D_ = createOutlineShape3D(upperCoords, lowerCoords);
			upperPlanarShape3D_ = createUpperPlanarShape3D(upperCoords);
			lowerPlanarShape3D_ = createLowerPlanarShape3D(lowerCoords);
			
			// Insert it in the scene graph
			BranchGroup bg = new BranchGroup();
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.addChild(outlineShape3D_);
			addChild(bg);

			bg = new BranchGroup();
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.addChild(upperPlanarShape3D_);
			addChild(bg);

			bg = new BranchGroup();
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.addChild(lowerPlanarShape3D_);
			addChild(bg);
			
			holeBg_ = new BranchGroup();
			holeBg_.setCapability(BranchGroup.ALLOW_DETACH);
			holeBg_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			holeBg_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			holeBg_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			addChild(holeBg_);
			
		}
		else
		{
			// The planar update's return value is not needed here, because the existing array is
			// passed in and rewritten in place.
			updateOutlineGeometry(upperCoords, lowerCoords);
			updatePlanarShapeGeometry(upperCoords, upperPlanarShapeGeometryArray_);
			updatePlanarShapeGeometry(lowerCoords, lowerPlanarShapeGeometryArray_);
		}
		
	}
	
	/**
	 * The hole's cylinder is wrapped in a detachable BranchGroup, because only BranchGroups can be
	 * removed from a live parent; removeHole later looks for this wrapper.
	 */
	public void addHole(int key, Matrix4d mat) 
	{
		if(holeTransformGroups_ == null) holeTransformGroups_ = new HashMap<Integer,TransformGroup>();
		TransformGroup tg = createCylinderBranchGroup(Color.BLUE);
		tg.setTransform(new Transform3D(mat));
		// A repeated key replaces the map entry, but the earlier cylinder stays in holeBg_.
		holeTransformGroups_.put(key, tg);
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bg.addChild(tg);
		holeBg_.addChild(bg);
	}
	
	
	public void updateHoleCylinderColor(int key,Color color)
	{
		// Key -1 is treated as "no hole" and ignored, as is a key that has no entry.
		if(key == -1 || holeTransformGroups_.get(key)==null) return;
		TransformGroup selectedTg = holeTransformGroups_.get(key);
		// Child 0 is the Cylinder placed there by createCylinderBranchGroup.
		if(selectedTg.getChild(0) == null || !(selectedTg.getChild(0) instanceof Cylinder)) return;
		Cylinder cylinder = (Cylinder)selectedTg.getChild(0);
		Color3f color3f = new Color3f(color);
		Appearance cylinderAppearance = ControlledShape3D.createAppearance(color3f.x, color3f.y,color3f.z);
		// Parts 0 to 2 are the same body, top and bottom parts whose appearance-write capability
		// createCylinderBranchGroup enables; without that capability these calls would fail on a
		// live scene.
		cylinder.getShape(0).setAppearance(cylinderAppearance);
		cylinder.getShape(1).setAppearance(cylinderAppearance);
		cylinder.getShape(2).setAppearance(cylinderAppearance);
	}
	
	public void removeHole(int key)
	{
		if(key == -1 || holeTransformGroups_.get(key)==null) return;
		TransformGroup selectedTg = holeTransformGroups_.get(key);
		// Scans the wrapper BranchGroups made by addHole and removes the one whose TransformGroup
		// is the same as the one stored for this key.
		Enumeration e = holeBg_.getAllChildren ();
		while(e.hasMoreElements())
		{
			Object o = e.nextElement();
			if(o==null || !(o instanceof BranchGroup)) continue;
			BranchGroup bg = (BranchGroup)o;
			if(bg.getChild(0)==null || !(bg.getChild(0) instanceof TransformGroup)) continue;
			TransformGroup tg = (TransformGroup) bg.getChild(0);
			if(tg.equals(selectedTg)){
				holeBg_.removeChild(bg);
			}
		}
		// The map entry is dropped last, after the scene child is gone, so map and scene stay in
		// step.
		holeTransformGroups_.remove(key);
	}

	/**
	 * Only holes already in the map are moved. Each stored key looks up its new matrix in the
	 * given map, and extra keys in that map are ignored.
	 */
	public void updateHoles(HashMap<Integer, Matrix4d> matrices) 
	{
		if (holeTransformGroups_ != null) {
			for (Integer key : holeTransformGroups_.keySet()) {
				Matrix4d mat = matrices.get(key);
				// Needs the ALLOW_TRANSFORM_WRITE bit set in createCylinderBranchGroup, since the
				// group may already be live.
				holeTransformGroups_.get(key).setTransform(new Transform3D(mat));
			}
		}
	}
	
	public Shape3D createOutlineShape3D(double[] upperCoords, double[] lowerCoords)
	{
		// The quad array is built only once; after that every new shape shares the same stored
		// geometry.
		if(outlineGeometryArray_ == null)
		{
			createOutlineGeometry(upperCoords,lowerCoords);
		}
		
		// getAppearance returns a new Appearance on each call, so every shape gets its own
		// transparency settings.
		Appearance appearance = getAppearance();
		
		Shape3D shape = new Shape3D(outlineGeometryArray_);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
	    shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shape.setAppearance(appearance);
		return shape;
	}
	
	public Shape3D createUpperPlanarShape3D(double[] outlineCoordinates)
	{
		if(upperPlanarShapeGeometryArray_ == null)
		{
			// Passing the null field makes updatePlanarShapeGeometry create a new array, which is
			// then stored for later in-place updates.
			upperPlanarShapeGeometryArray_ = updatePlanarShapeGeometry(outlineCoordinates,upperPlanarShapeGeometryArray_);
		}
		
		Appearance appearance = getAppearance();
		
		Shape3D shape = new Shape3D(upperPlanarShapeGeometryArray_);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
	    shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shape.setAppearance(appearance);
		return shape;
	}

	public Shape3D createLowerPlanarShape3D(double[] outlineCoordinates)
	{
		if(lowerPlanarShapeGeometryArray_ == null)
		{
			lowerPlanarShapeGeometryArray_ = updatePlanarShapeGeometry(outlineCoordinates,lowerPlanarShapeGeometryArray_);
		}
		
		Appearance appearance = getAppearance();
		
		Shape3D shape = new Shape3D(lowerPlanarShapeGeometryArray_);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
	    shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shape.setAppearance(appearance);
		
		return shape;
	}
		
	private void updateOutlineGeometry(double[] upperCoords, double[] lowerCoords)
	{
		// Example with N = 3 outline points: vertices become upper0, lower0, upper1, lower1,
		// upper2, lower2, which is 6 vertices or 18 doubles.
		int N = upperCoords.length/3;
		
		//Create vertices
		double[] vertices = new double[6*N];
		for(int i=0;i<N;i++)
		{
			vertices[6*i] = upperCoords[3*i];
			vertices[6*i+1] = upperCoords[3*i+1];
			vertices[6*i+2] = upperCoords[3*i+2];
			vertices[6*i+3] = lowerCoords[3*i];
			vertices[6*i+4] = lowerCoords[3*i+1];
			vertices[6*i+5] = lowerCoords[3*i+2];			
		}
		
		//Create indices
		int indexCount = 4*(N-1);
		int[] indices = new int[indexCount];
		for(int i=0;i<N-1;i++)
		{
			// The quad for i = 0 is 0, 1, 3, 2, which is upper0, lower0, lower1, upper1, walking
			// the quad's edge without crossing it.
			indices[4*i] = 2*i;
			indices[4*i+1] = 2*i+1;
			indices[4*i+2] = 2*i+3;
			indices[4*i+3] = 2*i+2;
		}
		
		//Create surface normals
		float[] normals = new float[3*N];
		int[] normalIndices = new int[indexCount];
		for (int i = 0, j = 0; i < indices.length/4; i++,++j) 
		{
			// Vertex k starts at offset 3*k in the interleaved array, so I1 = 2*i lands on upper
			// point i and I2 on lower point i.
			int I1 = indices[4*i];
			int I2 = indices[4*i+1];
			int I3 = indices[4*i+2];
			Vector3f v1 = new Vector3f((float)vertices[3*I1],(float)vertices[3*I1+1],(float)vertices[3*I1+2]);
			Vector3f v2 = new Vector3f((float)vertices[3*I2],(float)vertices[3*I2+1],(float)vertices[3*I2+2]);
			Vector3f v3 = new Vector3f((float)vertices[3*I3],(float)vertices[3*I3+1],(float)vertices[3*I3+2]);
			// One flat normal per quad, taken from three of its corners, with v3 passed before v2.
			// All four corners of quad j then point at normal j.
			Vector3f normal = SurgeryMath.getPlaneNormal(v1, v3, v2);
			normals[3*j] = normal.x;
			normals[3*j+1] = normal.y;
			normals[3*j+2] = normal.z;
			
			normalIndices[4*i] = j;
			normalIndices[4*i+1] = j;
			normalIndices[4*i+2] = j;
			normalIndices[4*i+3] = j;
		}
		
		//Create color indices
		//Create a magenta surface color
		int[] colorIndices = new int[indexCount];
		Color3f surfaceColor = new Color3f(Color.MAGENTA);
		float[] surfaceColorsF = new float[] { surfaceColor.x,surfaceColor.y,surfaceColor.z};
        
		// The array was made with room for 4*N indices but only 4*(N-1) are used, so the valid
		// count limits drawing to the real quads.
		outlineGeometryArray_.setValidIndexCount(indices.length);
		// The geometry is BY_REFERENCE, so these calls make the array point at the new Java arrays
		// instead of copying them. Each update therefore swaps in fresh arrays.
		outlineGeometryArray_.setCoordRefDouble(vertices);
		outlineGeometryArray_.setNormalRefFloat(normals);
		outlineGeometryArray_.setColorRefFloat(surfaceColorsF);
		
		outlineGeometryArray_.setCoordinateIndices(0, indices);
		outlineGeometryArray_.setNormalIndices(0, normalIndices);
		outlineGeometryArray_.setColorIndices(0, colorIndices);
	}
	
	private void createOutlineGeometry(double[] upperCoords, double[] lowerCoords)
	{
		// Capacity is fixed here: 2 vertices per outline point and 4 indices per point. Later
		// updates rely on the outline not getting more points than this.
		int indexCount = 4*upperCoords.length/3;
		int vertexCount = 2*upperCoords.length/3;
		outlineGeometryArray_ = new IndexedQuadArray(
				vertexCount,
				GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3 | GeometryArray.BY_REFERENCE,
				indexCount);
		
		outlineGeometryArray_.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ);
		outlineGeometryArray_.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_WRITE);
		outlineGeometryArray_.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_READ);
		outlineGeometryArray_.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_WRITE);
		outlineGeometryArray_.setCapability(IndexedGeometryArray.ALLOW_COLOR_INDEX_READ);
		outlineGeometryArray_.setCapability(IndexedGeometryArray.ALLOW_COLOR_INDEX_WRITE);
		outlineGeometryArray_.setCapability(GeometryArray.ALLOW_COUNT_READ);
		outlineGeometryArray_.setCapability(GeometryArray.ALLOW_COUNT_WRITE);
		outlineGeometryArray_.setCapability(GeometryArray.ALLOW_REF_DATA_READ);
		// The reference-data and index write bits let updateOutlineGeometry replace the data while
		// the shape is live.
		outlineGeometryArray_.setCapability(GeometryArray.ALLOW_REF_DATA_WRITE);/*Enable it for dynamic update visualization*/
		
		// Fills the new array at once, so the shape has valid geometry as soon as it is made.
		updateOutlineGeometry(upperCoords, lowerCoords);
		
	}
	
	private IndexedGeometryArray updatePlanarShapeGeometry(double[] outlineCoordinates, IndexedGeometryArray geometryArray)
	{
		// The whole outline is passed as one polygon, one contour with one strip holding every
		// point, which the Triangulator splits into triangles.
		GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		gi.setCoordinates(outlineCoordinates);
		int[] stripCountArray =
	        {
				outlineCoordinates.length / 3};
		int[] countourCountArray =
	        {
			stripCountArray.length};
		gi.setContourCounts(countourCountArray);
		gi.setStripCounts(stripCountArray);
		
	    Triangulator triangulator = new Triangulator();
	    triangulator.triangulate(gi);
	    
	    // indexify merges repeated coordinates and produces the index list read below.
	    gi.indexify();
	    
	    Point3f[] coordinates = gi.getCoordinates();
		// Example: a four-point square outline triangulates into 2 triangles, so there are 6
		// indices.
		int[] indices = gi.getCoordinateIndices();
		// A single normal is shared by the whole cap. normalIndices stays all zero, so every
		// corner uses entry 0.
		Vector3f[] normals = new Vector3f[1];
		normals[0] = new Vector3f();
		int[] normalIndices = new int[indices.length];
		int counter = 0;
		for (int i = 0; i < indices.length / 3; i++) 
		{
			Vector3f v1 = new Vector3f(coordinates[indices[3*i]]);
			Vector3f v2 = new Vector3f(coordinates[indices[3*i+1]]);
			Vector3f v3 = new Vector3f(coordinates[indices[3*i+2]]);
			Vector3f normal = SurgeryMath.getPlaneNormal(v1, v3, v2);
			// Skips degenerate triangles, whose normal has NaN parts, so they do not spoil the
			// average.
			if(Float.isNaN(normal.x) || Float.isNaN(normal.y) || Float.isNaN(normal.z))
				continue;
			normals[0].x += normal.x;
			normals[0].y += normal.y;
			normals[0].z += normal.z;
			counter++;
		}
		// Turns the sum into the mean normal of the counted triangles.
		normals[0].x /= counter;
		normals[0].y /= counter;
		normals[0].z /= counter;
		
		Color3f[] colors = new Color3f[1];
		colors[0] = new Color3f(Color.MAGENTA);
		
		// All zero, so every corner takes the single magenta color.
		int[] colorIndices = new int[indices.length];
		
		// A new IndexedTriangleArray is created only when none is passed in. Its vertex and index
		// capacity is then fixed, so later outlines must triangulate within it.
		if(geometryArray==null)
		{
			geometryArray = new IndexedTriangleArray(
				coordinates.length,
				GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3,
				indices.length);
		
			geometryArray.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ);
			geometryArray.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_WRITE);
			geometryArray.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_READ);
			geometryArray.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_WRITE);
			geometryArray.setCapability(IndexedGeometryArray.ALLOW_COLOR_INDEX_READ);
			geometryArray.setCapability(IndexedGeometryArray.ALLOW_COLOR_INDEX_WRITE);
			geometryArray.setCapability(GeometryArray.ALLOW_COUNT_READ);
			geometryArray.setCapability(GeometryArray.ALLOW_COUNT_WRITE);
			geometryArray.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
			geometryArray.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
			geometryArray.setCapability(GeometryArray.ALLOW_COLOR_READ);
			geometryArray.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
			geometryArray.setCapability(GeometryArray.ALLOW_NORMAL_READ);
			geometryArray.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);
		}
		
	
		// Set before the indices are written, so the new index list fits within the valid range.
		geometryArray.setValidIndexCount(indices.length);
		
		geometryArray.setCoordinateIndices(0, indices);
		geometryArray.setColorIndices(0, colorIndices);
		geometryArray.setNormalIndices(0, normalIndices);
		
		// This array is not BY_REFERENCE, so coordinates, colors and normals are copied in, and
		// the write capabilities above allow that on a live shape.
		geometryArray.setCoordinates(0, coordinates);
		geometryArray.setColors(0, colors);
		geometryArray.setNormals(0, normals);
		
		return geometryArray;
	}

	/**
	 * Uses the splint color from SurgeryConstants and makes the surface 40% transparent, using the
	 * NICEST transparency mode.
	 */
	private Appearance getAppearance()
	{
		Color color = SurgeryConstants.COLOR_SPLINT;
		Appearance ap = SurgeryFittingDialog.createAppearance(color);
		
		TransparencyAttributes transparencyAttributes = new TransparencyAttributes();
		// ALLOW_VALUE_WRITE lets the transparency value be changed after the appearance is in use.
		transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		transparencyAttributes.setTransparencyMode(TransparencyAttributes.NICEST);
		float transparency = 0.4f;
		transparencyAttributes.setTransparency(transparency);
		ap.setTransparencyAttributes(transparencyAttributes);
		return ap;
	}
	
	public Shape3D createSplintPreviewShape()
	{
		// Returns null when the preview arrays were never set, and callers must handle that.
		IndexedGeometryArray splintGeometryArray = createSplintPreviewGeometry();
		if(splintGeometryArray==null) return null;
		Appearance appearance = getAppearance();
		Shape3D shape = new Shape3D(splintGeometryArray);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE); 
		shape.setAppearance(appearance);
		return shape;
	}
	
	private IndexedTriangleArray createSplintPreviewGeometry()
	{
		// Both setters must have been called first, otherwise no geometry is built.
		if(splintIndices_ == null || splintVertices_ == null) return null;
		IndexedTriangleArray geometryArray = new IndexedTriangleArray(
				splintVertices_.length / 3,
				GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3 | GeometryArray.TEXTURE_COORDINATE_2 | GeometryArray.BY_REFERENCE,
				splintIndices_.length);
		
		geometryArray.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ);
		geometryArray.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_WRITE);
		geometryArray.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_READ);
		geometryArray.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_WRITE);
		geometryArray.setCapability(IndexedGeometryArray.ALLOW_COLOR_INDEX_READ);
		geometryArray.setCapability(IndexedGeometryArray.ALLOW_COLOR_INDEX_WRITE);
		geometryArray.setCapability(IndexedGeometryArray.ALLOW_TEXCOORD_INDEX_READ);
		geometryArray.setCapability(IndexedGeometryArray.ALLOW_TEXCOORD_INDEX_WRITE);
		geometryArray.setCapability(GeometryArray.ALLOW_COUNT_READ);
		geometryArray.setCapability(GeometryArray.ALLOW_COUNT_WRITE);
		geometryArray.setCapability(GeometryArray.ALLOW_REF_DATA_READ);
		geometryArray.setCapability(GeometryArray.ALLOW_REF_DATA_WRITE); 
		
		geometryArray.setValidIndexCount(splintIndices_.length);
		// Left all zero, so every corner uses the single magenta color stored next, and it is kept
		// in a field for getSplintColorIndices.
		splintColorIndices_ = new int[splintIndices_.length];
		
		Color3f splintColor = new Color3f(Color.MAGENTA);
		splintColors_ = new float[] { splintColor.x,splintColor.y,splintColor.z};
		
		// Normals are built from the current indices and vertices on each call and stored, so
		// getSplintNormals reflects the last preview built.
		splintNormals_ = RxNormalGenerator.createNormals(splintIndices_, splintVertices_);	
		
		// By reference: the array reads the stored Java arrays directly, so changing
		// splintVertices_ in place changes the preview.
		geometryArray.setCoordRefFloat(splintVertices_);
		geometryArray.setColorRefFloat(splintColors_);
		geometryArray.setNormalRefFloat(splintNormals_);
		
		geometryArray.setCoordinateIndices(0, splintIndices_);
		geometryArray.setColorIndices(0, splintColorIndices_);
		// Normal indices reuse the coordinate indices, so the normal array is read at the same
		// index as each vertex.
		geometryArray.setNormalIndices(0, splintIndices_);
		return geometryArray;
	}
	
	/**
	 * Returns the TransformGroup, not a BranchGroup. Its child 0 is the cylinder, which
	 * updateHoleCylinderColor and removeHole rely on.
	 */
	protected TransformGroup createCylinderBranchGroup(Color color) 
	{
		// Radius 1.5 and height 20, in scene units.
		Cylinder cylinder = new Cylinder(1.5f, 20);
		Color3f color3f = new Color3f(color);
		Appearance cylinderAppearance = ControlledShape3D.createAppearance(
				color3f.x, color3f.y, color3f.z);

		// Appearance-write bits on each part let updateHoleCylinderColor recolor the hole after it
		// is live.
		cylinder.getShape(Cylinder.BODY).setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
        cylinder.getShape(Cylinder.BODY).setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        cylinder.getShape(Cylinder.BODY).setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
        cylinder.getShape(Cylinder.BODY).setCapability(Shape3D.ALLOW_APPEARANCE_READ);
        cylinder.getShape(Cylinder.BODY).setAppearance(cylinderAppearance);
        
        cylinder.getShape(Cylinder.TOP).setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
        cylinder.getShape(Cylinder.TOP).setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        cylinder.getShape(Cylinder.TOP).setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
        cylinder.getShape(Cylinder.TOP).setCapability(Shape3D.ALLOW_APPEARANCE_READ);
        cylinder.getShape(Cylinder.TOP).setAppearance(cylinderAppearance);
     
        cylinder.getShape(Cylinder.BOTTOM).setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
        cylinder.getShape(Cylinder.BOTTOM).setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        cylinder.getShape(Cylinder.BOTTOM).setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
        cylinder.getShape(Cylinder.BOTTOM).setCapability(Shape3D.ALLOW_APPEARANCE_READ);
        
        cylinder.getShape(Cylinder.BOTTOM).setAppearance(cylinderAppearance);
        
		TransformGroup pointTransformGroup = new TransformGroup();
		// ALLOW_TRANSFORM_WRITE is what lets updateHoles move the hole later.
		pointTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		
		pointTransformGroup.addChild(cylinder);
		return pointTransformGroup;
	}

	/**
	 * The sphere of radius 2 is placed by the given matrix inside a detachable BranchGroup, so it
	 * can be removed from a live scene as one unit.
	 */
	protected BranchGroup createSphereBranchGroup(Matrix4d transformation, Color color) 
	{
		Sphere sphere = new Sphere(2.0f);
		Color3f color3f = new Color3f(color);
		Appearance cylinderAppearance = ControlledShape3D.createAppearance(
				color3f.x, color3f.y, color3f.z);

		sphere.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
   		sphere.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
   		
		sphere.setAppearance(cylinderAppearance);
		// The matrix is converted once here, and the transform group can still be moved later
		// since transform writes are allowed.
		Transform3D t = new Transform3D(transformation);
		TransformGroup pointTransformGroup = new TransformGroup();
		pointTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		pointTransformGroup.setTransform(t);
		pointTransformGroup.addChild(sphere);
		
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(pointTransformGroup);
		return bg;
	}
		
}
