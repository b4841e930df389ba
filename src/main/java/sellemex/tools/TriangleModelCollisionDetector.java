/*
 * Finds where two triangle meshes overlap by cutting both into a grid with 0.1-unit cells, limited
 * to the padded overlap of their bounding boxes. Each constructor stores two coordinate arrays,
 * read as consecutive vertex triples. isCollisionDetected runs localizeOverlappingRegions once,
 * while m_dirty is set. For each integer z plane, the triangles of both meshes are cut into
 * segments; for each integer y line, those segments are cut into sorted x crossings, and spans
 * inside mesh 1 are built from the face orientation of its crossings. Each mesh-2 crossing that
 * falls strictly inside such a span adds its triangle index to model2CollisionTriangleIndexList,
 * which getCollisionTriangleIndexesInModel2 returns.
 */
package sellemex.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import ralradex.tools.RxLogWriter;

public class TriangleModelCollisionDetector 
{
	/**
	 * Vertices of mesh 1 in model units; every three in a row make one triangle, and a trailing
	 * one or two are ignored.
	 */
	protected Point3f[] m_Coords1;
	/**
	 * Vertices of mesh 2, grouped in threes the same way; triangle indices reported as collisions
	 * refer to this array.
	 */
	protected Point3f[] m_Coords2;
	
	boolean THREAD_VOXEL_FILLING = true;
	
	/**
	 * While true, the next isCollisionDetected call runs the scan and then clears this flag, so
	 * the scan runs at most once through that method.
	 */
	protected boolean m_dirty = true;
	GeometryArray m_geometryArray = null;
	
	int m_CPUsAvailable = 0;
	
	/**
	 * Each shape's geometry is cast to GeometryArray, so a shape with any other geometry type
	 * throws ClassCastException here.
	 */
	public TriangleModelCollisionDetector( Shape3D triangleShape, Shape3D triangleShape2) 
	{
		fetchCoordsFromShape3D_1( triangleShape );
		fetchCoordsFromShape3D_2( triangleShape2 );
		
		init(); 
	}

	/**
	 * Both coordinate arrays stay null, so isCollisionDetected skips the scan and returns false
	 * until a subclass assigns m_Coords1 and m_Coords2.
	 */
	public TriangleModelCollisionDetector() 
	{
		init();
	}
	
	/**
	 * The arrays are kept by reference, not copied, so changing them before the first
	 * isCollisionDetected call changes what gets scanned.
	 */
	public TriangleModelCollisionDetector( Point3f[] coords1, Point3f[] coords2 ) 
	{
		m_Coords1 = coords1;
		m_Coords2 = coords2;
		
		init();
	}

	/**
	 * Setting m_dirty here is what makes the first isCollisionDetected call run
	 * localizeOverlappingRegions.
	 */
	private void init()
	{
		m_dirty = true;
		m_CPUsAvailable = Runtime.getRuntime().availableProcessors();
	}
	
	private void fetchCoordsFromShape3D_1(Shape3D triangleShape){
		Geometry geom = triangleShape.getGeometry();
		GeometryArray geomarray = (GeometryArray)geom;
		m_Coords1 = RxMeshTools.getCoordinateArray(geomarray);
	}
	private void fetchCoordsFromShape3D_2(Shape3D triangleShape){
		Geometry geom = triangleShape.getGeometry();
		GeometryArray geomarray = (GeometryArray)geom;
		m_Coords2 = RxMeshTools.getCoordinateArray(geomarray);
	}
	
	boolean collisionWasDetected = false;
	/**
	 * Collects the mesh-2 triangle indices found inside mesh 1; the scan only appends to it, so
	 * one triangle can appear many times, once per y line and z plane where it is hit.
	 */
	ArrayList<Integer> model2CollisionTriangleIndexList = new ArrayList<Integer>();
	
	/**
	 * Tarkistaa, leikkaaks modell 1 ja 2...
	 */
	public void localizeOverlappingRegions()
	{
		// Works in voxel units throughout: each vertex is shifted by the padded union minimum and
		// scaled by 10, so later grid indices z and y compare directly with the transformed
		// coordinates.
		RxLogWriter.LOG.debug("Collision detector: starting to fill the detection map...");
		
		long startFillingTimestamp=new Date().getTime();
		
			//with this resolution
			Float voxelResolution = 0.1f;
			// With a resolution of 0.1 this is 10, so one model unit spans ten grid cells.
			float onePerVoxelResolution = 1f / voxelResolution;
			
			//extents of both models
			Float model1_x_min = Float.MAX_VALUE;
			Float model1_x_max = -Float.MAX_VALUE;
			Float model1_y_min = Float.MAX_VALUE;
			Float model1_y_max = -Float.MAX_VALUE;
			Float model1_z_min = Float.MAX_VALUE;
			Float model1_z_max = -Float.MAX_VALUE;
			// Each min starts at Float.MAX_VALUE and each max at -Float.MAX_VALUE, so the first
			// point sets both; an empty array leaves these starting values in place.
			for ( Point3f point3d : m_Coords1)
			{
				if( point3d.x < model1_x_min )
					model1_x_min = point3d.x;
				if( point3d.x > model1_x_max )
					model1_x_max = point3d.x;
				
				if( point3d.y < model1_y_min )
					model1_y_min = point3d.y;
				if( point3d.y > model1_y_max )
					model1_y_max = point3d.y;
				
				if( point3d.z < model1_z_min )
					model1_z_min = point3d.z;
				if( point3d.z > model1_z_max )
					model1_z_max = point3d.z;
			}
			
			Float model2_x_min = Float.MAX_VALUE;
			Float model2_x_max = -Float.MAX_VALUE;
			Float model2_y_min = Float.MAX_VALUE;
			Float model2_y_max = -Float.MAX_VALUE;
			Float model2_z_min = Float.MAX_VALUE;
			Float model2_z_max = -Float.MAX_VALUE;
			for ( Point3f point3d : m_Coords2 )
			{
				if( point3d.x < model2_x_min )
					model2_x_min = point3d.x;
				if( point3d.x > model2_x_max )
					model2_x_max = point3d.x;
				
				if( point3d.y < model2_y_min )
					model2_y_min = point3d.y;
				if( point3d.y > model2_y_max )
					model2_y_max = point3d.y;
				
				if( point3d.z < model2_z_min )
					model2_z_min = point3d.z;
				if( point3d.z > model2_z_max )
					model2_z_max = point3d.z;
			}
			
			//calculate voxelgrid origo and size: union of both extents
			Float x_min = model1_x_min < model2_x_min ? model1_x_min : model2_x_min;
			Float x_max = model1_x_max > model2_x_max ? model1_x_max : model2_x_max;
			
			Float y_min = model1_y_min < model2_y_min ? model1_y_min : model2_y_min;
			Float y_max = model1_y_max > model2_y_max ? model1_y_max : model2_y_max;
			
			Float z_min = model1_z_min < model2_z_min ? model1_z_min : model2_z_min;
			Float z_max = model1_z_max > model2_z_max ? model1_z_max : model2_z_max;

			float paddingInMM = 0.025f;
			
			//overlap of both extents
			Float limit_x_min =  model1_x_min > model2_x_min ? model1_x_min : model2_x_min;
			// The larger min and the smaller max give the overlap box; when the boxes do not touch
			// on an axis, that axis's max ends up below its min, and the y or z scan range can
			// then be empty.
			Float limit_x_max =  model1_x_max < model2_x_max ? model1_x_max : model2_x_max;
			Float limit_y_min =  model1_y_min > model2_y_min ? model1_y_min : model2_y_min;
			Float limit_y_max =  model1_y_max < model2_y_max ? model1_y_max : model2_y_max;
			Float limit_z_min =  model1_z_min > model2_z_min ? model1_z_min : model2_z_min;
			Float limit_z_max =  model1_z_max < model2_z_max ? model1_z_max : model2_z_max;
						
			//add padding to limits
			limit_x_min = limit_x_min - paddingInMM;
			limit_y_min = limit_y_min - paddingInMM;
			limit_z_min = limit_z_min - paddingInMM;
			limit_x_max = limit_x_max + paddingInMM;
			limit_y_max = limit_y_max + paddingInMM;
			limit_z_max = limit_z_max + paddingInMM;
			
			x_min = x_min - paddingInMM;
			y_min = y_min - paddingInMM;
			z_min = z_min - paddingInMM;
			x_max = x_max + paddingInMM;
			y_max = y_max + paddingInMM;
			z_max = z_max + paddingInMM;
						
			//shift limits relative to the voxel grid origo
			float limit_x_length = limit_x_max - limit_x_min;
			float limit_y_length = limit_y_max - limit_y_min;
			float limit_z_length = limit_z_max - limit_z_min;
			limit_x_min = limit_x_min - x_min;
			limit_y_min = limit_y_min - y_min;
			limit_z_min = limit_z_min - z_min;
			limit_x_max = limit_x_min + limit_x_length;
			limit_y_max = limit_y_min + limit_y_length;
			limit_z_max = limit_z_min + limit_z_length;
			
			// Continuing the example, the union length is 3.05, so voxelGridXSize = (int)(3.05*10
			// + 0.5) = 31; adding 0.5 before truncation rounds to the nearest cell count.
			double voxelGridXSizeInMM = x_max - x_min;
			double voxelGridYSizeInMM = y_max - y_min;
			double voxelGridZSizeInMM = z_max - z_min;
			
			//voxel grid dimensions based on extents and resolution
			int voxelGridXSize = (int) ( voxelGridXSizeInMM * onePerVoxelResolution + 0.5); 
			int voxelGridYSize = (int) ( voxelGridYSizeInMM * onePerVoxelResolution + 0.5);
			int voxelGridZSize = (int) ( voxelGridZSizeInMM * onePerVoxelResolution + 0.5);

			// The overlap limits scaled into voxel units, here 10 and 20.5 on x; they are used
			// only to drop triangles lying wholly beyond one side of the overlap.
			float x_min_onePerVoxRes = ( limit_x_min * onePerVoxelResolution );
			float y_min_onePerVoxRes = ( limit_y_min * onePerVoxelResolution );
			float z_min_onePerVoxRes = ( limit_z_min * onePerVoxelResolution );
			float x_max_onePerVoxRes = ( limit_x_max * onePerVoxelResolution );
			float y_max_onePerVoxRes = ( limit_y_max * onePerVoxelResolution );
			float z_max_onePerVoxRes = ( limit_z_max * onePerVoxelResolution );
									
			// Holds one triangle already in voxel units, its unit normal, and its position in the
			// source vertex array.
			class ModelTriangle {
				Point3f pointA;
				Point3f pointB;
				Point3f pointC;
				Vector3f normal;
				short openDirection = -1;
				int triangleIndex;
				
				
				public ModelTriangle(Point3f pointA, Point3f pointB, Point3f pointC, Vector3f normal, int triangleIndex) {
					super();
					
					this.pointA = pointA;
					this.pointB = pointB;
					this.pointC = pointC;
					this.normal = normal;
					this.triangleIndex = triangleIndex;
				}
				public Point3f getPointA() {
					return pointA;
				}
				public void setPointA(Point3f pointA) {
					this.pointA = pointA;
				}
				public Point3f getPointB() {
					return pointB;
				}
				public void setPointB(Point3f pointB) {
					this.pointB = pointB;
				}
				public Point3f getPointC() {
					return pointC;
				}
				public void setPointC(Point3f pointC) {
					this.pointC = pointC;
				}
				public Vector3f getNormal() {
					return normal;
				}
				public void setNormal(Vector3f normal) {
					this.normal = normal;
				}
				public short getOpenDirection() {
					return openDirection;
				}
				public void setOpenDirection(short openDirection) {
					this.openDirection = openDirection;
				}
				public int getTriangleIndex() {
					return triangleIndex;
				}
				public void setTriangleIndex(int triangleIndex) {
					this.triangleIndex = triangleIndex;
				}
			}
			
			ArrayList<ModelTriangle> coordsInVoxSpace1 = new ArrayList<ModelTriangle>();
			Point3f pointa = null;
			Point3f pointb = null;
			Point3f pointc = null;
			// Counts every triangle, including those culled below, so triangle i always means
			// vertices 3i to 3i+2 of the source array.
			int triangleCount = 0;
			
			// pointa, pointb and pointc fill in order; a triangle is built only when the third one
			// arrives, so a vertex count that is not a multiple of three leaves its last one or
			// two vertices unused.
			for(int i = 0; i < m_Coords1.length; i++)
			{
				float x = m_Coords1[i].x;
				float y = m_Coords1[i].y;
				float z = m_Coords1[i].z;

				// Shifting by the padded union minimum makes every coordinate non-negative, with 0
				// at the grid origin.
				x = x - x_min;
				y = y - y_min;
				z = z - z_min;

				x = x * onePerVoxelResolution;
				y = y * onePerVoxelResolution;
				z = z * onePerVoxelResolution;

				//every three consecutive coordinates form one triangle
				if(pointa == null){
					pointa = new Point3f(x, y, z);
				}
				else if(pointb == null){
					pointb = new Point3f(x, y, z);
				}
				else if(pointc == null){
					pointc = new Point3f(x, y, z);

					// The normal is computed from the already-scaled points, and only its
					// direction is used later.
					Vector3f normal = calculateNormalToTriangle(pointa, pointb, pointc);

					ModelTriangle modelTriangle = new ModelTriangle(pointa, pointb, pointc, normal, triangleCount);

					//Optim: only remove trias which are completely outside the limits on some axis
					if( (((pointa.x < x_min_onePerVoxRes) && (pointb.x < x_min_onePerVoxRes) && (pointc.x < x_min_onePerVoxRes)) ||
						 ((pointa.y < y_min_onePerVoxRes) && (pointb.y < y_min_onePerVoxRes) && (pointc.y < y_min_onePerVoxRes)) ||
						 ((pointa.z < z_min_onePerVoxRes) && (pointb.z < z_min_onePerVoxRes) && (pointc.z < z_min_onePerVoxRes)) ||
						 ((pointa.x > x_max_onePerVoxRes) && (pointb.x > x_max_onePerVoxRes) && (pointc.x > x_max_onePerVoxRes)) ||
						 ((pointa.y > y_max_onePerVoxRes) && (pointb.y > y_max_onePerVoxRes) && (pointc.y > y_max_onePerVoxRes)) ||
						 ((pointa.z > z_max_onePerVoxRes) && (pointb.z > z_max_onePerVoxRes) && (pointc.z > z_max_onePerVoxRes))
						) == false )
					{
						coordsInVoxSpace1.add(modelTriangle);
					}

					// Clearing all three starts the next triple; ModelTriangle keeps the Point3f
					// objects, so new ones are created for each triangle.
					pointa = null;
					pointb = null;
					pointc = null;
					
					triangleCount++;
				}
			}
			
			// Same grouping, shift, scale and culling as for mesh 1, with triangleCount restarting
			// at 0 so indices refer to m_Coords2.
			ArrayList<ModelTriangle> coordsInVoxSpace2 = new ArrayList<ModelTriangle>();
			pointa = null;
			pointb = null;
			pointc = null;
			triangleCount = 0;
			for(int i = 0; i < m_Coords2.length; i++)
			{
				float x = m_Coords2[i].x;
				float y = m_Coords2[i].y;
				float z = m_Coords2[i].z;

				x = x - x_min;
				y = y - y_min;
				z = z - z_min;

				x = x * onePerVoxelResolution;
				y = y * onePerVoxelResolution;
				z = z * onePerVoxelResolution;

				//every three consecutive coordinates form one triangle
				if(pointa == null){
					pointa = new Point3f(x, y, z);
				}
				else if(pointb == null){
					pointb = new Point3f(x, y, z);
				}
				else if(pointc == null){
					pointc = new Point3f(x, y, z);

					Vector3f normal = calculateNormalToTriangle(pointa, pointb, pointc);

					ModelTriangle modelTriangle = new ModelTriangle(pointa, pointb, pointc, normal, triangleCount);

					//Optim: only remove trias which are completely outside the limits on some axis
					if( (((pointa.x < x_min_onePerVoxRes) && (pointb.x < x_min_onePerVoxRes) && (pointc.x < x_min_onePerVoxRes)) ||
						 ((pointa.y < y_min_onePerVoxRes) && (pointb.y < y_min_onePerVoxRes) && (pointc.y < y_min_onePerVoxRes)) ||
						 ((pointa.z < z_min_onePerVoxRes) && (pointb.z < z_min_onePerVoxRes) && (pointc.z < z_min_onePerVoxRes)) ||
						 ((pointa.x > x_max_onePerVoxRes) && (pointb.x > x_max_onePerVoxRes) && (pointc.x > x_max_onePerVoxRes)) ||
						 ((pointa.y > y_max_onePerVoxRes) && (pointb.y > y_max_onePerVoxRes) && (pointc.y > y_max_onePerVoxRes)) ||
						 ((pointa.z > z_max_onePerVoxRes) && (pointb.z > z_max_onePerVoxRes) && (pointc.z > z_max_onePerVoxRes))
						) == false )
					{
						coordsInVoxSpace2.add(modelTriangle);
					}

					pointa = null;
					pointb = null;
					pointc = null;
					
					triangleCount++;
				}
			}
			
			RxLogWriter.LOG.debug("coordsInVoxSpace1: " + coordsInVoxSpace1.size() + " - coordsInVoxSpace2: " + coordsInVoxSpace2.size());
			
			float limit_y_min_fin = limit_y_min;
			float limit_y_max_fin = limit_y_max;
			
			// Subtracting 0.5 from the start and adding 0.5 to the stop widens the plane range by
			// about half a cell on each side; with limits of 1.0 and 2.05, z runs from 9 to 20
			// inclusive.
			int startz = (int) (limit_z_min * onePerVoxelResolution - 0.5);
			int stopz = (int) (limit_z_max * onePerVoxelResolution + 0.5);
			int iters1 = 0;
			for( int z = startz; z < stopz; z++ )
			{
				//collect the edges where the triangles cross this z plane
				ArrayList<EdgePoint> edges1 = new ArrayList<EdgePoint>();
				ArrayList<EdgePoint> edges2 = new ArrayList<EdgePoint>();
				
					// These scratch arrays are overwritten for every triangle before use, so
					// sharing them across the loop is harmless.
					float[] a = new float[3];
					float[] b = new float[3];
					float[] c = new float[3];
				
					for ( int i = 0; i < coordsInVoxSpace1.size(); i++ )
					{
						ModelTriangle modelTriangle = coordsInVoxSpace1.get(i);
						
						Point3f pointA = modelTriangle.getPointA();
						Point3f pointB = modelTriangle.getPointB();
						Point3f pointC = modelTriangle.getPointC();
						
						a[0] = pointA.x;
						a[1] = pointA.y;
						a[2] = pointA.z;
						b[0] = pointB.x;
						b[1] = pointB.y;
						b[2] = pointB.z;
						c[0] = pointC.x;
						c[1] = pointC.y;
						c[2] = pointC.z;
						
						// Fresh p0 and p1 are needed for each triangle because EdgePoint keeps a
						// reference to the array; reusing one array would make every stored point
						// the same.
						float[] p0 = new float[3];
						float[] p1 = new float[3];
						if(calculate_triangle_plane_intersection( a, b, c, z, p0, p1 ))
						{
							// Segment ends are always added as a pair, so edges1 holds one segment
							// per even index and the one after it, which the y loop relies on when
							// it steps by two.
							edges1.add( new EdgePoint(p0, modelTriangle.getTriangleIndex(), modelTriangle.getNormal()));
							edges1.add( new EdgePoint(p1, modelTriangle.getTriangleIndex(), modelTriangle.getNormal()));
						}
					}
				
				
					a = new float[3];
					b = new float[3];
					c = new float[3];
					for ( int i = 0; i < coordsInVoxSpace2.size(); i++ )
					{
						ModelTriangle modelTriangle = coordsInVoxSpace2.get(i);
						
						Point3f pointA = modelTriangle.getPointA();
						Point3f pointB = modelTriangle.getPointB();
						Point3f pointC = modelTriangle.getPointC();
						
						a[0] = pointA.x;
						a[1] = pointA.y;
						a[2] = pointA.z;
						b[0] = pointB.x;
						b[1] = pointB.y;
						b[2] = pointB.z;
						c[0] = pointC.x;
						c[1] = pointC.y;
						c[2] = pointC.z;
						
						float[] p0 = new float[3];
						float[] p1 = new float[3];
						if(calculate_triangle_plane_intersection( a, b, c, z, p0, p1 ))
						{
							edges2.add( new EdgePoint(p0, modelTriangle.getTriangleIndex(), modelTriangle.getNormal()));
							edges2.add( new EdgePoint(p1, modelTriangle.getTriangleIndex(), modelTriangle.getNormal()));
						}
					}
					
					//plane is splitted into lines along y
					int starty = (int) (limit_y_min_fin * onePerVoxelResolution - 0.5);
					// Uses the same half-cell widening as the z range, in the shifted y
					// coordinates.
					int stopy = (int) (limit_y_max_fin * onePerVoxelResolution + 0.5);
					
					for ( int y = starty; y < stopy; y++ )
					{
						ArrayList<IntersectionPoint> intersectionPoints1 = new ArrayList<IntersectionPoint>();
						
						int edges1_size = edges1.size();
						// Each step takes one segment, its ends at pointIndex and pointIndex+1,
						// and tests it against the horizontal line at this y.
						for (int pointIndex = 0; pointIndex < edges1_size; pointIndex += 2)
						{
							float[] x = new float[2];
							// Only x[0] is written on success, and it becomes the crossing's
							// position along the line.
							boolean collision = calculate_edge_line_intersection( edges1.get(pointIndex).getPoint(), edges1.get(pointIndex+1).getPoint(), y, x );
							if( collision )
							{
								// The scan direction along x, used only for the orientation test
								// below.
								Vector3f comparisonVector = new Vector3f(1, 0, 0);
								comparisonVector.normalize();
								// Opening face means the triangle normal has a non-negative
								// component along the scan direction.
								boolean isNormalTowardsBeginOfTheLine = edges1.get(pointIndex).getNormal().dot(comparisonVector) >= 0;
								
								intersectionPoints1.add( new IntersectionPoint( x[0] , edges1.get(pointIndex).getTriangleIndex(), edges1.get(pointIndex).getNormal(), isNormalTowardsBeginOfTheLine ) );
							}
						}						
				
						// Collections.sort is stable, so crossings with equal x keep the order in
						// which their segments were collected.
						Collections.sort( intersectionPoints1, new CustomComparator());  
						
						//only lines with an even, non-zero count of crossings are processed
						if( intersectionPoints1.size() < 2 || intersectionPoints1.size() % 2 != 0 )
							continue;
							
							ArrayList<IntersectionPoint> intersectionPoints2 = new ArrayList<IntersectionPoint>();
							
							int edges2_size = edges2.size();
							for (int pointIndex = 0; pointIndex < edges2_size; pointIndex += 2)
							{
								float[] x = new float[2];
								boolean collision = calculate_edge_line_intersection( edges2.get(pointIndex).getPoint(), edges2.get(pointIndex+1).getPoint(), y, x );
								if( collision )
								{
									Vector3f comparisonVector = new Vector3f(1, 0, 0);
									comparisonVector.normalize();
									boolean isNormalTowardsBeginOfTheLine = edges2.get(pointIndex).getNormal().dot(comparisonVector) >= 0;
									
									intersectionPoints2.add( new IntersectionPoint( x[0] , edges2.get(pointIndex).getTriangleIndex(), edges2.get(pointIndex).getNormal(), isNormalTowardsBeginOfTheLine ) );
								}
							}	
							
							Collections.sort( intersectionPoints2, new CustomComparator());  
									
							// Mesh 2 must also give an even, non-zero crossing count on this line,
							// or the line is skipped before any span is tested.
							if( intersectionPoints2.size() < 2 || intersectionPoints2.size() % 2 != 0 )
								continue;
								
								//a single span whose both faces point the same way is skipped
								if( intersectionPoints1.size() == 2 )
								{
									if( intersectionPoints1.get(0).isOpeningFace == intersectionPoints1.get(1).isOpeningFace )
										continue;
								}
								
								// Walks the sorted mesh-1 crossings and turns them into [xStart,
								// xEnd] spans that are taken to lie inside mesh 1.
								Iterator<IntersectionPoint> intersectionPoints1_it = intersectionPoints1.iterator();
								
								IntersectionPoint startPoint1 = null;
								IntersectionPoint stopPoint1 = null;
								while( intersectionPoints1_it.hasNext() )
								{
									IntersectionPoint currentEl = intersectionPoints1_it.next();
									
									// Example with sorted crossings 2 (not opening), 5, 8, 9: the
									// first pass gives span [0,2], the next pairs 5 with 8, and
									// the last takes 9 with no partner, so xEnd falls back to
									// voxelGridXSize-1.
									if( (currentEl.isOpeningFace() == false)  &&  startPoint1 == null && stopPoint1 == null )
									{
										//line starts inside model1: span from the grid start to this point
										stopPoint1 = currentEl;
									}
									else
									{
										// After the first pass stopPoint1 is non-null, so every
										// later pass lands here and takes the current crossing and
										// the one after it as a span.
										startPoint1 = currentEl;
										
										if( intersectionPoints1_it.hasNext() )
											stopPoint1 = intersectionPoints1_it.next();
										else
											stopPoint1 = null;
									}
									
									float xStart = (startPoint1 != null) ? startPoint1.getPoint().floatValue() : 0;
									// A null start means the span begins at grid column 0; a null
									// stop means it runs to the last column.
									float xEnd   = (stopPoint1 != null)  ? stopPoint1.getPoint().floatValue()  : (voxelGridXSize - 1); //go "grid.width-1" only forward
									
									//model2 crossings inside the model1 span are collisions
									for (IntersectionPoint intersectionPoint2 : intersectionPoints2)
									{
										// Strict inequalities mean a mesh-2 crossing exactly at a
										// span end is not counted.
										if( intersectionPoint2.getPoint() > xStart && intersectionPoint2.getPoint() < xEnd )
										{
											// Each mesh-2 crossing in a span is added separately,
											// and one that falls in several spans is added once
											// per span.
											model2CollisionTriangleIndexList.add( intersectionPoint2.getTriangleIndex() );
										}
									}
								}
				}
			}
			
			RxLogWriter.LOG.debug("Collision detector: iters1:" + iters1);
			RxLogWriter.LOG.debug("Collision detector: detection map filled, analyzing...");
			
			// Elapsed milliseconds between the two timestamps are divided by 1000 for the log line
			// in seconds.
			long endFillingTimestamp=new Date().getTime();
			
			double diff = ((double)endFillingTimestamp-startFillingTimestamp)/1000.0;	
			RxLogWriter.LOG.debug("(Ending) voxelization total time: " + diff + "sec");
	}

/**
 * Returns the unit vector of (p3-p1) x (p2-p1), which points opposite to the right-hand normal of
 * p1, p2, p3; for a zero-area triangle the cross product is zero and has no direction to
 * normalize.
 */
private Vector3f calculateNormalToTriangle(Point3f p1, Point3f p2, Point3f p3) {
	Vector3f vec1 = new Vector3f();
	Vector3f vec2 = new Vector3f();
	Vector3f normal = new Vector3f();
	
	vec1.x = p2.x - p1.x;
	vec1.y = p2.y - p1.y;
	vec1.z = p2.z - p1.z;
	vec2.x = p3.x - p1.x;
	vec2.y = p3.y - p1.y;
	vec2.z = p3.z - p1.z;
	normal.x = (vec1.z * vec2.y) - (vec1.y * vec2.z);
	normal.y = (vec1.x * vec2.z) - (vec1.z * vec2.x);
	normal.z = (vec1.y * vec2.x) - (vec1.x * vec2.y);
	normal.normalize();
	return normal;
}
		
		/**
		 * One end of a plane-cut segment: point holds x and y in voxel units in indices 0 and 1,
		 * and the triangle's index and normal are carried on to its line crossings.
		 */
		private class EdgePoint
		{
			float[] point;
			int triangleIndex;
			Vector3f normal;
			short openDirection = -1;
			
			
			
			public EdgePoint(float[] point, int triangleIndex, Vector3f normal) {
				super();
				this.point = point;
				this.triangleIndex = triangleIndex;
				this.normal = normal;
			}
			public float[] getPoint() {
				return point;
			}
			public void setPoint(float[] point) {
				this.point = point;
			}
			public int getTriangleIndex() {
				return triangleIndex;
			}
			public void setTriangleIndex(int triangleIndex) {
				this.triangleIndex = triangleIndex;
			}
			public Vector3f getNormal() {
				return normal;
			}
			public void setNormal(Vector3f normal) {
				this.normal = normal;
			}
			public short getOpenDirection() {
				return openDirection;
			}
			public void setOpenDirection(short openDirection) {
				this.openDirection = openDirection;
			}			
		}
				
		/**
		 * One crossing of a scan line: point is the x position in voxel units, and isOpeningFace
		 * is true when the source triangle's normal has x >= 0.
		 */
		private class IntersectionPoint
		{
			Float point; //collision point
			int triangleIndex;
			Vector3f normal;
			
			boolean isOpeningFace;
			
			
			
			public IntersectionPoint(Float point, int triangleIndex, Vector3f normal, boolean isOpeningFace) {
				super();
				this.point = point;
				this.triangleIndex = triangleIndex;
				this.normal = normal;
				this.isOpeningFace = isOpeningFace;
			}
			public boolean isOpeningFace() {
				return isOpeningFace;
			}
			
			public Float getPoint() {
				return point;
			}
			public void setPoint(Float point) {
				this.point = point;
			}
			public int getTriangleIndex() {
				return triangleIndex;
			}
			public void setTriangleIndex(int triangleIndex) {
				this.triangleIndex = triangleIndex;
			}
			public Vector3f getNormal() {
				return normal;
			}
			public void setNormal(Vector3f normal) {
				this.normal = normal;
			}
		}	
		
		/**
		 * Orders crossings from left to right along the scan line, which the span pairing in
		 * localizeOverlappingRegions depends on.
		 */
		public class CustomComparator implements Comparator<IntersectionPoint> {
		    public int compare(IntersectionPoint pointa, IntersectionPoint pointb) {
		    	// Sorts by ascending x. Equal x values return 0.
		        return Float.compare(pointa.getPoint().floatValue(), pointb.getPoint().floatValue());
		    }
		}
		
	/**
	 * Writes into p[0] and p[1] the x and y where segment a-b meets the plane at height z; p[2] is
	 * left unchanged.
	 */
	void calculate_edge_plane_intersection(float[] a, float[] b, float z, float[] p) 
	{
		float 	dz = b[2] - a[2];
		
		// Check for parallel lines: the numbers are too close
		if(Math.abs(dz) < 0.00001)
		{
			p[0] = a[0];
			p[1] = a[1];
			return;
		}

		// Example: a at z=0, b at z=5 and plane z=2 give c=0.4, so the point lies 40% of the way
		// from a to b.
		float c = (z - a[2]) / dz;

		float dx = b[0] - a[0];
		float dy = b[1] - a[1];
		p[0] = a[0] + c*dx;
		p[1] = a[1] + c*dy;
		
	}
	
	/**
	 * Splits values at c with c itself counted on the upper side, the same rule used for the
	 * whole-triangle rejection tests.
	 */
	boolean same_side(float a, float b, float c) 
	{
		if(a < c && b < c)
			return true;
		if(a >= c && b >= c)
			return true;
		return false;
	}
	
	/**
	 * Returns false when all three vertices are on one side of plane z, otherwise writes the two
	 * ends of the cut into p0 and p1 and returns true.
	 */
	synchronized boolean calculate_triangle_plane_intersection( float[] a, float[] b, float[] c, float z, float[] p0, float[] p1 )
	{
		// No intersection when all vertices are on the same side of the plane
		if( a[2] >= z && b[2] >= z && c[2] >= z)
			return false;
		if( a[2] < z && b[2] < z && c[2] < z )
			return false;
		
		// Find the vertex pair on the same side; the other two edges cross the plane
		if( same_side( a[2], b[2], z) )
		{
			// Example: a.z=0, b.z=0, c.z=5 at z=2 puts a and b together, so the cut runs along a-c
			// and b-c; with a two-to-one split exactly one of the three pair tests passes.
			calculate_edge_plane_intersection(a, c, z, p0);
			calculate_edge_plane_intersection(b, c, z, p1);
		}
		if(same_side(a[2], c[2], z))
		{
			calculate_edge_plane_intersection(a, b, z, p0);
			calculate_edge_plane_intersection(c, b, z, p1);
		}
		if(same_side(b[2], c[2], z))
		{
			calculate_edge_plane_intersection(a, b, z, p0);
			calculate_edge_plane_intersection(a, c, z, p1);
		}
		return true;
	}
	
	/**
	 * Calculates the x coordinate where the edge a-b crosses the line at y, stored in p[0].
	 */
		boolean calculate_edge_line_intersection(float[] a, float[] b, float y, float[] p)
		{
			// Both end points on the same side of the line
			if(a[1] <= y && b[1] <= y) return false;
			// A crossing counts only when one end is at or below y and the other above it, so a
			// vertex lying exactly on the line is counted once, not by both edges that share it.
			if(a[1] > y && b[1] > y) return false;
			
			
			float dy = b[1] - a[1];
			
			// Check for parallel lines: the numbers are too close
			if(Math.abs(dy) < 0.00001)
			{
				p[0] = a[0];
				p[1] = a[1];
				return false;
			}

			// Example: a=(1,0), b=(3,4) and y=1 give dy=4 and c=0.25, so x = 1 + 0.25*2 = 1.5.
			float c = (y - a[1]) / dy;
			
			//no intersection
			if( c < 0 || c > 1 )
				return false;
			
			float dx = b[0] - a[0];
			p[0] = a[0] + c * dx;
			
			return true;

		}	
	
	/**
	 * Logs bit patterns of single-bit masks and of a combined mask.
	 * @param argh
	 */
	public static void main_test_bytes_and_masking( String[]argh )
	{
		// For n from 0 to 7 it logs the single-bit mask 1<<n as eight digits, most significant
		// first; for example, n=0 gives 00000001.
		for( int n = 0; n < 8; n++ )
		{
			int bitTrueMask = 1 << n;
			
			String byteStr = "";
			for( int bit = 0; bit < 8; bit++ )
			{
				int currBit = getBit( bitTrueMask , bit );
				byteStr += currBit;
			}
			RxLogWriter.LOG.debug( "byten bitit: " + bitTrueMask  + " -> " + byteStr );
		}
		
		//test with summation of values
		int zeroByte = 0;
		
		int testByte = 4;
		// OR-ing 4, 8, 32 and 64 gives 108, which fits in a byte, so the cast keeps it; it is
		// logged as 01101100.
		zeroByte = (byte) (zeroByte | testByte);
		
		testByte = 8;
		zeroByte = (byte) (zeroByte | testByte);
		
		testByte = 32;
		zeroByte = (byte) (zeroByte | testByte);
		
		testByte = 64;
		zeroByte = (byte) (zeroByte | testByte);
		
		String byteStr = "";
		for( int bit = 0; bit < 8; bit++ )
		{
			int currBit = getBit( zeroByte , bit );
			byteStr += currBit;
		}
		RxLogWriter.LOG.debug( "summatun byten bitit: " + zeroByte  + " -> " + byteStr );
	}
	
	public static int getBit( int currByte, int bit )
	{
		// Bit 0 is the leftmost of the low eight bits: getBit(108, 1) shifts right by 6, which
		// gives 1.
		int bitPosition = 7 - bit; //(0 == left)
		return ( currByte >> bitPosition & 1 ) == 1?1:0;
	}


	/**
	 * Runs the scan only when dirty and both arrays are set; after that it returns the stored
	 * result and does not scan again.
	 */
	public boolean isCollisionDetected(){
		if( (m_dirty == true) && (m_Coords1 != null) && (m_Coords2 != null) )
		{
			localizeOverlappingRegions();
			m_dirty = false;
		}		
			
		// Only the list decides the result here, because no shown code sets collisionWasDetected
		// to true.
		return collisionWasDetected || model2CollisionTriangleIndexList.size() > 0;
	}
	
	/**
	 * Returns the list the scan appends to rather than a copy, so changes made by the caller are
	 * seen by later isCollisionDetected calls.
	 */
	public ArrayList<Integer> getCollisionTriangleIndexesInModel2(){
		return model2CollisionTriangleIndexList;
	}
}
