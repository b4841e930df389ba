package sellemex.tools;

import java.awt.Color;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.surgery.ITreeTransferHandler;
import sellemex.surgery.SegmentAnnex;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.SurfaceOverlay;

import solmetra.types.CPerson;
import solmetra.types.CUser;

/**
 * Static helpers for surgery planning: plane tests, cutting and joining bone segments and their
 * models, point transforms, and deleting or inactivating operation steps.
 */
public abstract class SurgeryOperators {

	
	/**
	 * Signed distance of a point from a plane.
	 *
	 * @param N the N
	 * @param PointOnPlane the point on plane
	 * @param Point the point
	 * @return the point distance to plane
	 */
	public static double getPointDistanceToPlane(Vector3d N, Vector3d PointOnPlane, Vector3d Point) {
	    // N is not normalized here, so the result is the distance scaled by |N|. Only its sign is
	    // reliable unless N has unit length.
	    final Vector3d p = new Vector3d(Point);
	    p.sub(PointOnPlane);
	    return N.dot(p);
	}

	
	/**
	 * Checks if is point inside convex polyhedron.
	 *
	 * @param planes the planes
	 * @param point the point
	 * @return true, if is point inside convex polyhedron
	 */
	public static boolean isPointInsideConvexPolyhedron(final ArrayList<Plane3D> planes, final Vector3d point) {
		
		// Inside means on the zero or negative side of every plane, so normals must point outward.
		// Points on a face count as inside, and an empty list accepts every point.
		for (Plane3D plane : planes) {
	        if (getPointDistanceToPlane(plane.getNormal(), plane.getPointOnPlane(), point) > 0)
	            return false;
	}

		return true;
	}
	
	/**
	 * Returns parametric equation of the plane which passes through three given points.
	 *
	 * @param p1 the p1
	 * @param p2 the p2
	 * @param p3 the p3
	 * @return the parametric plane
	 */
	public static ParametricPlane getParametricPlane(Point3d p1, Point3d p2, Point3d p3) {
		
		// Points are 3d vectors
		Vector3d A = new Vector3d(p1.x, p1.y, p1.z);
		Vector3d B = new Vector3d(p2.x, p2.y, p2.z);
		Vector3d C = new Vector3d(p3.x, p3.y, p3.z);
		
		// These four are the desired coefficients of the linear equation
		double a =   (B.y - A.y) * (C.z - A.z) - (C.y - A.y) * (B.z - A.z);
		double b = -((B.x - A.x) * (C.z - A.z) - (C.x - A.x) * (B.z - A.z));
		double c =   (B.x - A.x) * (C.y - A.y) - (C.x - A.x) * (B.y - A.y);
		double d = -(a * A.x + b * A.y + c * A.z);
		
		ParametricPlane plane = new ParametricPlane(a, b, c, d);
		
		return plane;
	}
	
	
	/**
	 * Returns parametric equation of the plane with the given normal which passes through the given point.
	 *
	 * @param N the n
	 * @param p the p
	 * @return the parametric plane
	 */
	public static ParametricPlane getParametricPlane(Vector3d N, Point3d p) {
		double a = N.x;
		double b = N.y;
		double c = N.z;
		double d = -(N.x * p.x + N.y * p.y + N.z * p.z);
		
		ParametricPlane plane = new ParametricPlane(a, b, c, d);
		
		return plane;		
	}
	
	
	/**
	 * Distance of a point from a parametric plane.
	 *
	 * @param plane the plane
	 * @param x the x
	 * @param y the y
	 * @param z the z
	 * @return the point distance to plane
	 */
	public static double getPointDistanceToPlane(ParametricPlane plane, double x, double y, double z) {
		// Dividing by |(a, b, c)| gives a true signed distance whatever the scale of the
		// coefficients. Example: a=0, b=0, c=2, d=-4 and z=5 give (10 - 4) / 2 = 3.
		return (plane.a_*x+plane.b_*y+plane.c_*z+plane.d_)/Math.sqrt(plane.a_*plane.a_+plane.b_*plane.b_+plane.c_*plane.c_);	
	}
	
	
	/**
	 * Boolean point position check according to parametric plane. Value -1 means that the selected side is negative,
	 * and value 1 means that the selected side is positive.
	 *
	 * @param plane the plane
	 * @param x the x
	 * @param y the y
	 * @param z the z
	 * @return the selected side
	 */
	public static int getSelectedSide(ParametricPlane plane, double x, double y, double z) {
		int side = 0;
		double D = getPointDistanceToPlane(plane, x, y , z);
		
		// A point lying on the plane counts as the positive side. A NaN distance, from a zero
		// normal, matches neither test and leaves side at 0.
		if(D >= 0) side = 1;
		if(D < 0) side = -1;
		
		return side;
	}
	
	
	/**
	 * Checks if is point on selected side of planes.
	 *
	 * @param planes the planes
	 * @param x the x
	 * @param y the y
	 * @param z the z
	 * @return true, if is point on selected side of planes
	 */
	public static boolean isPointOnSelectedSideOfPlanes(ArrayList<ParametricPlane> planes, double x, double y, double z) {
		boolean inside = true;
		
		for (ParametricPlane plane: planes) {
			int side = getSelectedSide(plane, x, y, z);
			// A plane whose selectedSide_ is still 0 never matches a finite distance, so every
			// point fails that plane. An empty plane list accepts every point.
			if(side != plane.selectedSide_) {
				inside = false;
				break;
			}
		}
		
		return inside;
	}

	
	/**
	 * Gets voxels limited by planes.
	 *
	 * @param segment the segment
	 * @param planes the planes
	 * @param data_a the data_a
	 * @param data_b the data_b
	 * @param x_seedpoint the x_seedpoint
	 * @param y_seedpoint the y_seedpoint
	 * @param z_seedpoint the z_seedpoint
	 */
	public static void getVoxelsLimitedByPlanes(final CBoneSegment segment, final ArrayList<ParametricPlane> planes, 
			short[][] data_a, short[][] data_b, int x_seedpoint, int y_seedpoint, int z_seedpoint) {
		
		// The splitter fills data_a and data_b. The caller allocates both at the source segment's
		// size.
		long startTime = System.currentTimeMillis();
		
		ThreadedVolumeSplitter splitter = new ThreadedVolumeSplitter(segment, planes, data_a, data_b, x_seedpoint, y_seedpoint, z_seedpoint);
		splitter.split();
		
		long endTime = System.currentTimeMillis();
		long duration = endTime - startTime;
		
		RxLogWriter.LOG.debug("DEBUG: SurgeryOperators.getVoxelsLimitedByPlanes() duration: " + duration + "ms");
		
		return;
	}

	
	/**
	 * Gets voxels limited by planes.
	 *
	 * @param segment the segment
	 * @param planes the planes
	 * @param data_a the data_a
	 * @param data_b the data_b
	 */
	public static void getVoxelsLimitedByPlanes(final CBoneSegment segment, final ArrayList<Plane3D> planes, 
			short[][] data_a, short[][] data_b) {
		
		long startTime = System.currentTimeMillis();
		
		ThreadedVolumeSplitter splitter = new ThreadedVolumeSplitter(segment, planes, data_a, data_b);
		splitter.split();
		
		long endTime = System.currentTimeMillis();
		long duration = endTime - startTime;
		
		RxLogWriter.LOG.debug("DEBUG: SurgeryOperators.getVoxelsLimitedByPlanes() duration: " + duration + "ms");
		
		return;
	}
	
	
	/**
	 * CSurface cutting function that cuts vertices and add them to given segment models
	 * @param s
	 * @param cso
	 * @param segmentA
	 * @param segmentB
	 * @param cutModel
	 * @return boolean
	 */
	public static boolean cutCSurfaceOverlay(
			CBoneSegment s,
			CSurfaceOverlay cso,
			CBoneSegment segmentA,
			CBoneSegment segmentB,
			boolean cutModel) {
		
		Matrix4d fitting_matrix = null;
		Matrix4d movement_matrix = cso.getMovementMatrix();
		int zSize = s.getRootSizeZ();
		double pixelSize = s.getPixelSizeMM();
		
		Float zSize_f = new Float(zSize);
		Float pixelSize_f = new Float(pixelSize);
		
		boolean newModelsCreated = false;
		boolean useParametricPlanes = false;
		boolean usePlanesOnSpace = false;
		ArrayList<ParametricPlane> parametricPlanes = s.getParmetricPlanes();
		ArrayList<Plane3D> planesOnSpace = s.getPlanesOnSpace();
		
		if(parametricPlanes != null && parametricPlanes.size() > 0)
			useParametricPlanes = true;
		
		// When both kinds of plane are present, planes on space take precedence and the parametric
		// planes are ignored.
		if(planesOnSpace != null && planesOnSpace.size() > 0) {
			usePlanesOnSpace = true;
			useParametricPlanes = false;
		}
		
		// With no planes, or with no mesh data (checked below), the method returns false and adds
		// nothing to segmentA or segmentB.
		if(!usePlanesOnSpace && !useParametricPlanes) 
			return false;
		
		float[] vertices = cso.getVerticesF();
		ArrayList<Point3f> verts_a = new ArrayList<Point3f>();
		ArrayList<Point3f> verts_b = new ArrayList<Point3f>();

		// Get triangulated indices array of the mesh
		int[] indices = cso.getAllIndices();

		if(vertices == null || vertices.length == 0 || indices == null || indices.length == 0) {
			RxLogWriter.LOG.error("SurgeryOperators.cutCSurfaceOverlay: vertices: "+(vertices == null ? "null":vertices.length)+", indices: "+(indices == null ? "null":indices.length));
			return false;
		}
		
		// Indices are read as triangles, three at a time. Each vertex occupies three consecutive
		// floats (x, y, z) in the vertex array.
		for (int i = 0; i < indices.length; i = i + 3) {
			int i1 = indices[i];
			int i2 = indices[i+1];
			int i3 = indices[i+2];
			
			Point3d p1 = new Point3d(vertices[3*i1], vertices[3*i1+1], vertices[3*i1+2]);
			Point3d p2 = new Point3d(vertices[3*i2], vertices[3*i2+1], vertices[3*i2+2]);
			Point3d p3 = new Point3d(vertices[3*i3], vertices[3*i3+1], vertices[3*i3+2]);
			
			// The movement transform is applied before the conversion to voxel space, because the
			// plane tests below work on voxel coordinates.
			if(movement_matrix != null) {
				movement_matrix.transform(p1);
				movement_matrix.transform(p2);
				movement_matrix.transform(p3);
			}
			
			p1 = s.getWorldPointAsVoxelPoint(p1);
			p2 = s.getWorldPointAsVoxelPoint(p2);
			p3 = s.getWorldPointAsVoxelPoint(p3);
			
			boolean select1 = true;
			boolean select2 = true;
			boolean select3 = true;
			
			// With cutModel false every corner counts as selected. The whole mesh then goes to A,
			// B stays empty and the method returns false.
			if(cutModel) {
				if(useParametricPlanes) {
					select1 = SurgeryOperators.isPointOnSelectedSideOfPlanes(parametricPlanes, p1.x, p1.y, p1.z);
					select2 = SurgeryOperators.isPointOnSelectedSideOfPlanes(parametricPlanes, p2.x, p2.y, p2.z);
					select3 = SurgeryOperators.isPointOnSelectedSideOfPlanes(parametricPlanes, p3.x, p3.y, p3.z);			
				}else{
					select1 = SurgeryOperators.isPointInsideConvexPolyhedron(planesOnSpace, new Vector3d(p1.x, p1.y, p1.z));
					select2 = SurgeryOperators.isPointInsideConvexPolyhedron(planesOnSpace, new Vector3d(p2.x, p2.y, p2.z));
					select3 = SurgeryOperators.isPointInsideConvexPolyhedron(planesOnSpace, new Vector3d(p3.x, p3.y, p3.z));				
				}			
			}
			
			// A triangle goes to A only when all three corners are selected. Triangles are never
			// split, so any triangle that crosses a plane ends up whole in B.
			if(select1 && select2 && select3) {
				try {
					addPointsToVerticesArray(zSize_f, pixelSize_f, verts_a, p1, p2, p3);
				} catch (Exception e) {
					RxLogWriter.LOG.debug("Failed to add point to obj A: " + e.getMessage());
				}
				
			}else{
				try {
					addPointsToVerticesArray(zSize_f, pixelSize_f, verts_b, p1, p2, p3);
				} catch (Exception e) {
					RxLogWriter.LOG.debug("Failed to add point to obj B: " + e.getMessage());
				}
				
			}
			
		}
		
		RxLogWriter.LOG.error("verts_a: "+verts_a.size()+" verts_b: "+verts_b.size());
		
		// New models get identity matrices for the matrices present in the original
		if(cso.getMatrix(1) != null) {
			fitting_matrix = new Matrix4d();
			fitting_matrix.setIdentity();
		}
		// The movement transform is already baked into the cut vertices, so keeping it on the new
		// models would apply it a second time.
		if(cso.getMovementMatrix() != null) {
			movement_matrix = new Matrix4d();
			movement_matrix.setIdentity();
		}	
		
		// The model was split only if both parts got vertices
		if(verts_a != null && !verts_a.isEmpty() && verts_b != null && !verts_b.isEmpty() )
			newModelsCreated = true;
		
		// Create New Models
		if(verts_a != null && !verts_a.isEmpty() ) {
			Point3f[] vertices3d_a = verts_a.toArray(new Point3f[0]);			
			verts_a = new ArrayList<Point3f>();
			RxLogWriter.LOG.debug("vertices3d_a: " +vertices3d_a.length);
			CSurfaceOverlay cso_a = generateNewCSurfaceOverlay(cso, vertices3d_a);
			
			if(fitting_matrix != null)
				cso_a.setMatrix(fitting_matrix, 1);
			
			if(movement_matrix != null)
				cso_a.setMatrix(movement_matrix, 2);
			
			segmentA.addSurfaceOverlay(cso_a);
		}
		
		if(verts_b != null && !verts_b.isEmpty()) {
			Point3f[] vertices3d_b = verts_b.toArray(new Point3f[0]);
			verts_b = new ArrayList<Point3f>();
			RxLogWriter.LOG.debug("vertices3d_b: " +vertices3d_b.length);
			CSurfaceOverlay cso_b = generateNewCSurfaceOverlay(cso, vertices3d_b);
			
			if(fitting_matrix != null)
				cso_b.setMatrix(fitting_matrix, 1);
			
			if(movement_matrix != null)
				cso_b.setMatrix(movement_matrix, 2);	
				
			segmentB.addSurfaceOverlay(cso_b);
		}
		
		return newModelsCreated;
	}
	
	/**
	 * Add point coordinates to vertex array
	 * @param zSize_f
	 * @param pixelSize_f
	 * @param verts array to which the points are added
	 * @param p1
	 * @param p2
	 * @param p3
	 */
	
	public static void addPointsToVerticesArray(
									Float zSize_f,
									Float pixelSize_f,
									ArrayList<Point3f> verts,
									Point3d p1,
									Point3d p2,
									Point3d p3
			) {
		
		Point3f point1 = new Point3f((float)p1.x, (float)p1.y, (float)p1.z);
		Point3f point2 = new Point3f((float)p2.x, (float)p2.y, (float)p2.z);
		Point3f point3 = new Point3f((float)p3.x, (float)p3.y, (float)p3.z);
		
		
		// The depth flip happens in voxel units, before scaling. Example: zSize 400, z 100 and
		// pixel size 0.2 give (400 - 100) * 0.2 = 60.
		if(zSize_f != 0) {
			// CSurface coordinates are made with reversed depth, so the z coordinate should be changed
			point1.z = zSize_f - point1.z;
			point2.z = zSize_f - point2.z;
			point3.z = zSize_f - point3.z;
		}
		// Scale point coordinates from voxel to world coordinate space
		point1.x = point1.x * pixelSize_f;
		point1.y = point1.y * pixelSize_f;
		point1.z = point1.z * pixelSize_f;
		point2.x = point2.x * pixelSize_f;
		point2.y = point2.y * pixelSize_f;
		point2.z = point2.z * pixelSize_f;
		point3.x = point3.x * pixelSize_f;
		point3.y = point3.y * pixelSize_f;
		point3.z = point3.z * pixelSize_f;
		
		// Add points to vertex array
		verts.add(point1);
		verts.add(point2);
		verts.add(point3);
	}
	
	/**
	 * Get new CSurfaceOverlay from given parameter and new vertices array 
	 * @param cso
	 * @param vertsArray
	 * @return new CSurfaceOverlay
	 */
	private static CSurfaceOverlay generateNewCSurfaceOverlay(CSurfaceOverlay cso, Point3f[] vertsArray) {
		CSurfaceOverlay newCSurfaceOverlay = null;

		// Create new surface overlay
		SurfaceOverlay newSO = new SurfaceOverlay();
		
		if(cso != null)
			newSO = new SurfaceOverlay(cso.getSurfaceOverlay());
		
		// The copy keeps the original's appearance settings but carries none of its stored
		// identifiers, dates or file references.
		newSO.setImageID(0);
		newSO.setHistoryID(0);
		newSO.setUpdatedDate(0);
		newSO.setUpdatedTime(0);											
		newSO.setOriginalFile(null);
		newSO.setIndicesFile(null);
		newSO.setNormalsFile(null);
		newSO.setTextureFile(null);
		newSO.setVertexColorsFile(null);
		
		newSO.setVerticesFile(null);			
				
		// Create new CSurfaceOverlay
		newCSurfaceOverlay = new CSurfaceOverlay(newSO);
		newCSurfaceOverlay.setId(getNewId());
		byte[] bytes = null;
		STLObjectJ3D stlo = new STLObjectJ3D(bytes, new Color(newSO.getColor()));
		stlo.setColor(new Color(newSO.getColor()));
		stlo.createGeometry(vertsArray);
		
		// Set object 3d properties
		newCSurfaceOverlay.setAllIndices(stlo.getIndices());
		newCSurfaceOverlay.setVerticesF(stlo.getVerticesF());
		newCSurfaceOverlay.setNormalsF(stlo.getNormalsF());
		newCSurfaceOverlay.setSurfaceColorsF(stlo.getSurfaceColorsF());
		
		stlo = null; 

		newCSurfaceOverlay.setVertices(vertsArray);
		newCSurfaceOverlay.setBelongsToRoot(false);
		
		return newCSurfaceOverlay;
	}
	
	public static int getNewId() {
		// Only the low 32 bits of the nanosecond clock are kept, and negative values are mirrored
		// to positive.
		int id = (int)System.nanoTime();			
		if(id < 0) id = id * -1;
		return id;
	}
	
	
	/**
	 * Cuts the bone segment in two parts using the planes on space stored in the segment.
	 *
	 * @param s the Bone segment
	 * @param cutModel whether to cut also models
	 * @return list containing the two new segments, empty if not cut
	 */
	public static ArrayList<CBoneSegment> cutBone(final CBoneSegment s, boolean cutModel) {
		short[][] sourceData = s.getData();		
		// The output arrays have the same shape as the source data, which must contain at least
		// one slice.
		short[][] data_a = new short[sourceData.length][sourceData[0].length];
		short[][] data_b = new short[sourceData.length][sourceData[0].length];
		SurgeryOperators.getVoxelsLimitedByPlanes(s, s.getPlanesOnSpace(), data_a, data_b);
		return cutBone(s, data_a, data_b, cutModel);
	}

	
	/**
	 * Cuts the bone segment in two parts using the parametric planes stored in the segment.
	 *
	 * @param s the Bone segment
	 * @param x_seedpoint the x_seedpoint
	 * @param y_seedpoint the y_seedpoint
	 * @param z_seedpoint the z_seedpoint
	 * @param cutModel whether to cut also models
	 * @return list containing the two new segments, empty if not cut
	 */
	public static ArrayList<CBoneSegment> cutBone(final CBoneSegment s, int x_seedpoint, int y_seedpoint, int z_seedpoint,
			boolean cutModel) {
		short[][] sourceData = s.getData();
		short[][] data_a = new short[sourceData.length][sourceData[0].length];
		short[][] data_b = new short[sourceData.length][sourceData[0].length];
		SurgeryOperators.getVoxelsLimitedByPlanes(s, s.getParmetricPlanes(), data_a, data_b, x_seedpoint, y_seedpoint, z_seedpoint);
		return cutBone(s, data_a, data_b, cutModel);
	}
	
	/**
	 * Cut bone segment to two segments
	 * @param s
	 * @param data_a  first segment data
	 * @param data_b second segment data 
	 * @param cutModel whether to cut also models 
	 * @return list containing the two new segments
	 */
	private static ArrayList<CBoneSegment> cutBone(final CBoneSegment s, short[][] data_a, short[][] data_b, boolean cutModel) {

		ArrayList<CBoneSegment> resultSegments = new ArrayList<CBoneSegment>();

		//generate segments
		CBoneSegment a = new CBoneSegment(s, 0);
		a.setParent(s);
		a.resetListeners();

		CBoneSegment b = new CBoneSegment(s, 0);
		b.setParent(s);
		b.resetListeners();

		a.generateRawImage(s.getSizeX(), s.getSizeY(), s.getSizeZ(),data_a);
		b.generateRawImage(s.getSizeX(), s.getSizeY(), s.getSizeZ(),data_b);

		boolean compact = true;
		
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_NO_COMPACT))
			compact = false;
		
		if (compact)
		{
			a.compact();
			b.compact();
		}
		
		data_a = null;
		data_b = null;
		data_a = new short[0][0];
		data_b = new short[0][0];

		// Nothing is attached unless both halves are valid. On failure the result list stays empty
		// and s keeps its data.
		if (a.isValid() && b.isValid())
		{
			RxLogWriter.LOG.debug("Segment was cut in two non-empty parts!");

			s.setVisible(false);
			s.addChildSegment(a);
			s.addChildSegment(b);
			resultSegments.add(a);
			resultSegments.add(b);

			// s now also holds a and b as children. The instanceof check skips them, so only model
			// annexes are cut.
			ArrayList<ISegmentTreeElem> elements = s.getChildren();
			if (elements != null && elements.isEmpty() == false)
			{
				for (ISegmentTreeElem elem: elements)
				{
					if (elem instanceof SegmentAnnex)
					{
						SegmentAnnex annex = (SegmentAnnex)elem;
						if (annex.getType().equals(SegmentAnnex.Type.DENTAL_MODEL))
						{
							CSurfaceOverlay cso = annex.getSurfaceOverlay();
							SurgeryOperators.cutCSurfaceOverlay(s, cso, a, b, cutModel);
						}
					}
				}
			}

			//for root element we leave the data
			if (s.isRootSegment()==false)
			{
				if (s.getImageID()>0)
				{
					s.resetImageData();
				}
				else
				{
					//now we reset the data
					//notice we cannot create data 0x0x0
					s.resetImageData();

					short[][] data_s = new short[1][1];
					for (short[] row: data_s)
						Arrays.fill(row, (short)0);

					s.generateRawImage(1, 1, 1, data_s);
				}
			}
			// Planes are cleared whether or not the cut succeeded.
			s.resetPlanes();
		}
		else
		{
			RxLogWriter.LOG.error("Segment was not cut as the other part would have been empty");
			s.resetPlanes();
		}

		return resultSegments;
	}
	

	/*****************************************************************************
	 ***************************** Joining methods *******************************
	 *****************************************************************************/

	/**
	 * Joins subsegments under selected segment as one.
	 *
	 * @param selectedSegment the selected segment
	 * @param m_TreeTransferHandler the m tree transfer handler
	 * @return the CBone segment
	 */
	public static CBoneSegment joinSubSegmentsAsOneRecursively(
			CBoneSegment selectedSegment, 
			ITreeTransferHandler m_TreeTransferHandler, 
			boolean joinToSelectedSegmentNonRoot,
			boolean useRamusFix,
			boolean joinModels) {	
		
		final ArrayList<ISegmentTreeElem> childElems = selectedSegment.getChildren();
		final ArrayList<CBoneSegment> childSegmentsCombined = new ArrayList<CBoneSegment>();
		
		for (ISegmentTreeElem elem: childElems) {
			if (!(elem instanceof CBoneSegment))
				continue;
			
			CBoneSegment segment = (CBoneSegment) elem;
			
			// The recursion is depth-first. Nested children are first merged into their own
			// segment, always with joinToSelectedSegmentNonRoot set to false.
			if (segment.hasSegmentChilds()) {
				segment = joinSubSegmentsAsOneRecursively(
											segment, 
											m_TreeTransferHandler, 
											false, 
											useRamusFix, 
											joinModels);
			}
			
			ArrayList<SegmentAnnex> models = new ArrayList<SegmentAnnex>();
			
			for (ISegmentTreeElem childElem: segment.getChildren()) {
				if (childElem == null) 
					continue;
				
				if (childElem instanceof SegmentAnnex) {
					if (((SegmentAnnex) childElem).getType() == SegmentAnnex.Type.DENTAL_MODEL) {
						models.add((SegmentAnnex)childElem);
					} else {
						// Annexes that are not dental models go straight to the selected segment,
						// one node at a time.
						ISegmentTreeElem[] nodes =  {childElem};
						m_TreeTransferHandler.setNodesToRemoveFromOutside(nodes);
						m_TreeTransferHandler.moveObjectToTargetSegment(selectedSegment, childElem);
						m_TreeTransferHandler.clearNodesToRemove();
					}
				}
			}
			
			if (models != null && models.isEmpty() == false) {
				SegmentAnnex childElem = null;
				if (models.size() > 1) 	{
					try {
						RxLogWriter.LOG.debug("'joinSubSegmentsAsOneRecursively' more than one models ("+models.size()+") found "
								+ "under segment '"+segment.getName()+"' -> join before moving to parent segment");
						
						final ArrayList<IndsAndVerts> indicesAndVertices = new ArrayList<IndsAndVerts>();
						
						for (SegmentAnnex annex: models) {
							CSurfaceOverlay csurf = annex.getSurfaceOverlay();
							// Without joinModels, the models are taken out of rendering and the
							// tree and are not moved to the parent.
							if(joinModels) {
								Point3f[] vertices = csurf.getVerticesAsPoint3f();
								
								if (vertices == null || vertices.length == 0) {
									// When the point list is empty, the vertex positions are
									// rebuilt from the flat float array.
									vertices = generateVerticesList(csurf.getVerticesF());
								}

								final IndsAndVerts indsAndVerts = new IndsAndVerts(
										csurf.getAllIndices(), 
										vertices);
								
								indicesAndVertices.add(indsAndVerts);							
							}
							final ISegmentChangeListener listenerObj = m_TreeTransferHandler.
									removeCSurfaceOverlayFromRendering(csurf, true);
							
							m_TreeTransferHandler.removeNodeFromCurrentParent(annex);
							
							// Remove surface listener from the segment
							segment.removeListenerObject(listenerObj);
						} 
							
						if(joinModels) {
							final CSurfaceOverlay firstSurf = models.get(0).getSurfaceOverlay();	
							final CSurfaceOverlay newSurf = generateSTL(indicesAndVertices, null, firstSurf);
							childElem = new SegmentAnnex(SegmentAnnex.Type.DENTAL_MODEL);
							childElem.setSurfaceOverlay(newSurf);							
						}
					} catch (Exception e) {
						RxLogWriter.LOG.catching(e);
					}
				} else {
					RxLogWriter.LOG.debug("'joinSubSegmentsAsOneRecursively' only one model was found -> moving to parent segment");
					childElem = models.get(0);
					// A single model is moved as it is when joinModels is set, and removed
					// otherwise.
					if(!joinModels) removeModelsFromSegmentAndView(m_TreeTransferHandler, segment, childElem);
				}		

				if(joinModels) {
					// Move New Model(NodeObject) to new parent segment
					ISegmentTreeElem[] nodes =  {childElem};
					m_TreeTransferHandler.setNodesToRemoveFromOutside(nodes);
					m_TreeTransferHandler.moveObjectToTargetSegment(selectedSegment, childElem);
					m_TreeTransferHandler.clearNodesToRemove();
				}

			}
			childSegmentsCombined.add(segment);
		}

		joinSegmentsToTargetSegment(
				selectedSegment, 
				joinToSelectedSegmentNonRoot,
				childSegmentsCombined,
				useRamusFix);
		
		return selectedSegment;
	}

	/**
	 * Remove models belonging to a segment from rendering
	 * @param m_TreeTransferHandler
	 * @param segment
	 * @param childElem
	 */
	public static void removeModelsFromSegmentAndView(
			ITreeTransferHandler m_TreeTransferHandler, 
			CBoneSegment segment,
			SegmentAnnex childElem) {
		CSurfaceOverlay csurf = childElem.getSurfaceOverlay();
		ISegmentChangeListener listenerObj = m_TreeTransferHandler.
				removeCSurfaceOverlayFromRendering(csurf, true);
		m_TreeTransferHandler.removeNodeFromCurrentParent(childElem);
		segment.removeListenerObject(listenerObj);
	}	
	
	
	/**
	 * Joins segments under selected segment as one.
	 *
	 * @param parentSegment the parent segment
	 * @param childSegmentsCombined the child segments combined
	 */
	public static void joinSegmentsToTargetSegment(CBoneSegment parentSegment, 
			boolean joinToSelectedSegmentNonRoot, ArrayList<CBoneSegment> childSegmentsCombined, boolean fixedRamusTransfer) {		

		// The result is the union of the parent box and all child boxes, in recursive-corner
		// coordinates. "Upper" is the minimum corner and "lower" is the exclusive maximum.
		Point3i parentUpperCorner = parentSegment.getSegmentCornerRecursively();
		Point3i parentLowerCorner = new Point3i(parentUpperCorner);
		parentLowerCorner.x = parentLowerCorner.x + parentSegment.getSizeX();
		parentLowerCorner.y = parentLowerCorner.y + parentSegment.getSizeY();
		parentLowerCorner.z = parentLowerCorner.z + parentSegment.getSizeZ();


		//check new coordinates and size
		Point3i newUpperCorner = new Point3i(parentUpperCorner);
		Point3i newLowerCorner = new Point3i(parentLowerCorner);

		for (CBoneSegment childSegment: childSegmentsCombined)
		{
			Point3i childUpperCorner = childSegment.getSegmentCornerRecursively();
			if (newUpperCorner.x > childUpperCorner.x)
				newUpperCorner.x = childUpperCorner.x;
			if (newUpperCorner.y > childUpperCorner.y)
				newUpperCorner.y = childUpperCorner.y;
			if (newUpperCorner.z > childUpperCorner.z)
				newUpperCorner.z = childUpperCorner.z;

			Point3i childLowerCorner = new Point3i(childUpperCorner);
			childLowerCorner.x += childSegment.getSizeX();
			childLowerCorner.y += childSegment.getSizeY();
			childLowerCorner.z += childSegment.getSizeZ();

			if (newLowerCorner.x < childLowerCorner.x)
				newLowerCorner.x = childLowerCorner.x;
			if (newLowerCorner.y < childLowerCorner.y)
				newLowerCorner.y = childLowerCorner.y;
			if (newLowerCorner.z < childLowerCorner.z)
				newLowerCorner.z = childLowerCorner.z;
		}


		//calculate new size
		int newSizeX = newLowerCorner.x - newUpperCorner.x;	
		int newSizeY = newLowerCorner.y - newUpperCorner.y;	
		int newSizeZ = newLowerCorner.z - newUpperCorner.z;

		// The sub-segment corner moves by as much as the upper corner moved. In the example above
		// that shift is (-2,0,0).
		Point3i oldCornerToNewCorner = new Point3i(newUpperCorner);
		oldCornerToNewCorner.sub(parentUpperCorner);

		Point3i newSubCorner = new Point3i(parentSegment.getSubSegmentCorner());
		newSubCorner.add(oldCornerToNewCorner);

		// Voxels are stored one array per z slice, each slice row-major: voxel (x, y, z) is at
		// [z][y * newSizeX + x]. The child loop below uses the same layout.
		short[][] newData = new short[newSizeZ][newSizeY * newSizeX];

		RxLogWriter.LOG.debug("newSizeX:"+newSizeX+" newSizeY:"+newSizeY+" newSizeZ:"+newSizeZ);
		RxLogWriter.LOG.debug("newSubCorner.x:"+newSubCorner.x+" newSubCorner.y:"+newSubCorner.y+" newSubCorner.z:"+newSubCorner.z);
		
		// Only child voxels are written into newData. The parent's current voxels are not copied,
		// though the parent's box still sets the bounds of the result.
		for (CBoneSegment childSeg: childSegmentsCombined)
		{
			//copy and concatenate the segments

			short[][] data = childSeg.getData();

			oldCornerToNewCorner = new Point3i(newUpperCorner);
			oldCornerToNewCorner.sub(childSeg.getSegmentCornerRecursively());

			try
			{
				for(int z = 0; z < childSeg.getSizeZ(); z++)
					for(int y = 0; y < childSeg.getSizeY(); y++)
						for(int x = 0; x < childSeg.getSizeX(); x++) {
							// oldCornerToNewCorner is newUpper minus the child corner, which is
							// zero or negative on each axis. So xNew = x + (childCorner.x -
							// newUpper.x) is never negative.
							int xNew = x - oldCornerToNewCorner.x;
							int yNew = y - oldCornerToNewCorner.y;
							int zNew = z - oldCornerToNewCorner.z;								
							
							final int newOffset = yNew*newSizeX;
							final int offset = y*childSeg.getSizeX();
							
							// Where children overlap, the first child to write a non-zero voxel
							// keeps it. Later children only fill voxels that are still 0.
							if (newData[zNew][newOffset + xNew]==0)
								newData[zNew][newOffset + xNew]= data[z][offset+x];
						}
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.catching(e);			
			}

			// The child is cleared and detached even if its copy threw part-way. In that case its
			// remaining voxels are lost.
			childSeg.resetListeners();
			childSeg.resetImageData();
			childSeg.getImageInfo().setStatus(3);

			parentSegment.removeChild(childSeg);
		}

		//copy some details from childs
		if (childSegmentsCombined.size()>0)
		{
			// Pixel size, bit depth and resolution codes come from the first child only. With no
			// children the parent keeps its own.
			final CBoneSegment prototype = childSegmentsCombined.get(0);
			//TIFF image position and spatial units
			parentSegment.getImageInfo().setPixelSize(prototype.getImageInfo().getPixelSize());
			parentSegment.getImageInfo().setBitDepth(prototype.getImageInfo().getBitDepth());

			//copy resolution codes to keep calculations in local coordinates in sync with CBoneSegment.class
			parentSegment.setXRes(prototype.getXRes());
			parentSegment.setYRes(prototype.getYRes());
			parentSegment.setZRes(prototype.getZRes());
		}

		parentSegment.setSubSegmentCorner(newSubCorner);
		parentSegment.generateRawImage(newSizeX, newSizeY, newSizeZ, newData);
		parentSegment.setXS(newSizeX);
		parentSegment.setYS(newSizeY);
		parentSegment.setZS(newSizeZ);
	}
	
	/*****************************************************************************
	 ************************* Cutting & Joining methods *************************
	 *****************************************************************************/
	
	/**
	 * Get array of vertices from verticesf array (cube mesh coordinates)
	 */
	private static Point3f[] generateVerticesList(float[] verticesf) {
		// Integer division drops any trailing floats that do not form a full x, y, z triple.
		final Point3f[] vertices = new Point3f[verticesf.length / 3];
		int fIndex = 0;
		for (int i = 0; i < vertices.length; i++) {
			vertices[i] = new Point3f();
			vertices[i].x = verticesf[fIndex];
			vertices[i].y = verticesf[fIndex + 1];
			vertices[i].z = verticesf[fIndex + 2];
			fIndex += 3;
		}
		return vertices;
	}
	
	/**Joins models into one, optionally writing it to the given output file
	 * 
	 */	
	public static CSurfaceOverlay generateSTL(
			final ArrayList<IndsAndVerts> indicesAndVertices, 
			final File output,
			final CSurfaceOverlay csoOrig) 
			throws Exception {		
		
		final ArrayList<Integer> indices = new ArrayList<>();
		final ArrayList<Point3f> vertices = new ArrayList<>();		
		
		// Null or empty input returns null and writes no file. A null csoOrig also returns null,
		// even when the file was written.
		if (indicesAndVertices == null || indicesAndVertices.isEmpty()) {
			RxLogWriter.LOG.error("Could not generate STL: indicesAndVertices contain no data");
			return null;
		}
		else {
			for (IndsAndVerts indsAndVerts: indicesAndVertices) {
				
				// Each part's indices are shifted by the number of vertices already collected, so
				// they keep pointing at that part's own vertices. Example: if the first part has 4
				// vertices, index 0 of the second part becomes 4.
				int vertsSoFar = vertices.size();	
							
				for (int indVal: indsAndVerts.getIndices()) {
					indices.add(new Integer(indVal+vertsSoFar));
				}
				ArrayList vertsArray = new ArrayList<>(Arrays.asList(indsAndVerts.getVertices()));
				vertices.addAll(vertsArray);							
			}
			
			Point3f[] vertsArray = vertices.toArray(new Point3f[0]);
			int[] indsArray = new int[indices.size()];
			
			int i = 0;
			for (Integer intVal: indices) {
				indsArray[i] = intVal;
				i++;
			}
			
			RxLogWriter.LOG.debug("Writing full model data - "+
						"inds:"+(indsArray!=null?indsArray.length:"null")+
						", verts:"+(vertsArray!=null ? vertsArray.length : "null"));		

			if (output != null) StlFileWriter.writeSTL(vertsArray, null, indsArray, output);	
			
			CSurfaceOverlay newCSurf = null;
			
			if (csoOrig!=null)
				newCSurf = generateNewCSurfaceOverlay(csoOrig, vertsArray);
			
			return newCSurf;
		}
	}
	
	/**
	 * generate transformed point
	 * @param point
	 * @param ownerSegment
	 * @param includeHeadOrientation
	 * @param includeSegmentOrientation
	 * @return Point3d or original value if parameters null
	 */
	public static Point3d getTransformedCoordinatesOfPoint(Point3d point, CBoneSegment ownerSegment,
			boolean includeHeadOrientation, boolean includeSegmentOrientation) {
		if(point == null) return null;
		// The same instance is returned when no transform applies. Otherwise a transformed copy is
		// returned.
		if(!(includeHeadOrientation || includeSegmentOrientation) || ownerSegment == null) {
			return point;
		}else{
			Point3d p = new Point3d(point);
			Matrix4d transformationMatrix = createTransformationMatrix(
					ownerSegment, includeHeadOrientation, includeSegmentOrientation);
			transformationMatrix.transform(p);
			return p;
		}			
	}


	/**
	 * generate transformed Point of AnatomicLandmark P
	 * @param landmark
	 * @param ownerSegment
	 * @param includeHeadOrientation
	 * @param includeSegmentOrientation
	 * @return Point3d p or original value if parameters null
	 */
	public static Point3d getTransformedCoordinatesOfAnatomicLandmark(
			AnatomicLandmark landmark, CBoneSegment ownerSegment,
			boolean includeHeadOrientation, boolean includeSegmentOrientation) {
		if(landmark == null || landmark.isUndefined()) return null;
		if(!(includeHeadOrientation || includeSegmentOrientation) || ownerSegment == null) {
			return landmark.getPoint();
		}else{
			// The object returned by getPoint() is transformed directly. No copy is made here.
			Point3d p = landmark.getPoint();
			Matrix4d transformationMatrix = createTransformationMatrix(
					ownerSegment, includeHeadOrientation, includeSegmentOrientation);
			transformationMatrix.transform(p);
			return p;
		}			
	}	


	/**
	 * generate matrix based on corresponding matrices in boneSegment
	 * @param boneSegment segment with original matrices
	 * @param includeHeadOrientation	
	 * @param includeSegmentOrientation
	 */
	public static Matrix4d createTransformationMatrix(CBoneSegment boneSegment,
			boolean includeHeadOrientation, boolean includeSegmentOrientation) {

		Matrix4d transformationMatrix = null;		
		
		if(includeSegmentOrientation) {
			final Matrix4d segmentMatrix = boneSegment.getSegmentMatrixRecursively();
			if(segmentMatrix != null) {
				// The segment matrix is copied so that the in-place mul below does not alter the
				// segment's own matrix.
				transformationMatrix = new Matrix4d(segmentMatrix);
			}
		}

		// Fall back to identity
		if(transformationMatrix == null) {
			transformationMatrix = new Matrix4d();
			transformationMatrix.setIdentity();
		}

		if(includeHeadOrientation) {
			final Matrix4d headOrientationMatrix = boneSegment.getHeadOrientationInWorld();
			if(headOrientationMatrix != null) {
				// mul(H, T) stores H * T. A point is therefore moved by the segment matrix first
				// and by the head orientation second.
				transformationMatrix.mul(headOrientationMatrix, transformationMatrix);
			}
		}
		return transformationMatrix;
	}
	
	/****************************************************************************
	 ***************************** INNER CLASSES ********************************
	 ****************************************************************************/
	
	/**
	 * Class representing a 3D plane.
	 */
	public static class Plane3D {
		
		/** The N. */
		public Vector3d normal_;
		
		/** The point on plane. */
		public Vector3d pointOnPlane_;
		
		/**
		 * Instantiates a new plane.
		 *
		 * @param normal the normal
		 * @param pointOnPlane the point on plane
		 */
		public Plane3D(Vector3d normal, Vector3d pointOnPlane) {
			// The vectors are stored by reference, so later changes to them by the caller move the
			// plane.
			normal_ = normal;
			pointOnPlane_ = pointOnPlane;
		}
		
		
		/**
		 * Gets the normal.
		 *
		 * @return the normal
		 */
		public Vector3d getNormal() {
			return normal_;
		}
		
		
		/**
		 * Gets the point on plane.
		 *
		 * @return the point on plane
		 */
		public Vector3d getPointOnPlane() {
			return pointOnPlane_;
		}
	}
	
	
	/**
	 * Class representing a 3D plane in parametric form.
	 */
	public static class ParametricPlane {
		
		/** The a_. */
		public double a_ = 0;
		
		/** The b_. */
		public double b_ = 0;
		
		/** The c_. */
		public double c_ = 0;

		/** The d_. */
		public double d_ = 0;
		
		/** Selected side of this plane. */
		public int selectedSide_ = 0;
		
		
		/**
		 * Instantiates a new parametric plane.
		 *
		 * @param a the a
		 * @param b the b
		 * @param c the c
		 * @param d the d
		 */
		public ParametricPlane(double a, double b, double c, double d) {
			// selectedSide_ is not set here. It stays 0 until the caller sets it to 1 or -1.
			a_ = a;
			b_ = b;
			c_ = c;
			d_ = d;
		}
	}

	public static void deleteSegmentsRecursively(
			CImage cimage, IImagingProxy imagingProxy) {
		final CImageGroup surgeryGroup = cimage.getFirstImageGroupByType(2);
		if (surgeryGroup != null) {
			final LinkedList<ImageGroupElem> firstLevelSubSegments = surgeryGroup.getGroupElements();

			// Handle CBoneSegments in real 3d environment
			if (cimage instanceof CBoneSegment) {

				final CBoneSegment segment = (CBoneSegment) cimage;

				// Children are deleted before their parent, and the parent's group entry for each
				// child is then marked with status 3.
				for (CBoneSegment subSegment: segment.getChildSegments(true)) {

					deleteSegmentsRecursively(subSegment, imagingProxy);
					deleteOpStepGroupReference(cimage, subSegment);

				}
				
			}
			
			// Handle CImages ("Simpler case")
			else {
						
				if (firstLevelSubSegments!=null && firstLevelSubSegments.isEmpty()==false) {
	
					for (ImageGroupElem element: firstLevelSubSegments) {
						final int imageId = element.getImageID();
	
						// Entries at group position 0, and entries that refer to the image itself,
						// are skipped.
						if (element.getGroupPosition() > 0 && imageId != cimage.getImageID()) {
	
							final ImageInfo subImageInfo = new ImageInfo();
							subImageInfo.setImageID(imageId);

							// A failure on one sub-image is logged and the remaining entries are
							// still processed.
							try {
								final CImage subCimage = imagingProxy.getCImage(subImageInfo, false, false);
								deleteSegmentsRecursively(subCimage, imagingProxy);

								deleteOpStepGroupReference(cimage, subCimage);
								
							}
							catch (Exception e) {
								RxLogWriter.LOG.catching(e);
							}
						}
					}
				}
			}
		}

		// The parent's own delete is attempted even if some children failed.
		try {
			imagingProxy.deleteImageDataInDB(cimage);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	} 
	
	public static void deleteOpStepGroupReference(CImage parentSegmentCim, CImage cim) {
		if(parentSegmentCim != null) {
			final CImageGroup surgeryGroup = parentSegmentCim.getFirstImageGroupByType(2);
			if (surgeryGroup != null) {
				final LinkedList<ImageGroupElem> firstLevelSubSegments = surgeryGroup.getGroupElements();

				// Only the in-memory group element status is changed here. Nothing is sent through
				// the proxy.
				for (ImageGroupElem groupElem: firstLevelSubSegments) {
					if (cim.getImageID() == groupElem.getImageID()) {
						groupElem.setStatus(3);
					}				
				}
			}
		}
	}

	/**
	 * Delete all operation steps from the database
	 * @param segment
	 * @param imagingProxy
	 */
	public static void deleteAllOperationSteps(
			CImage segment, 
			IImagingProxy imagingProxy, 
			CPerson currentPatient) {

		LinkedList<CImageGroup> rootOpStepGroups = segment.getImageGroupsByType(3);

		for (CImageGroup rootOpStepGroup: rootOpStepGroups) {

			int[] subImageIds = rootOpStepGroup.getSubImageIds();
			// Only the first sub-image id of each group is used as the operation step image.
			int opStepImageId = subImageIds[0];

			ImageInfo imInfoProto = new ImageInfo();
			imInfoProto.setPatientID(currentPatient.getPersonID());
			imInfoProto.setImageID(opStepImageId);

			LinkedList<ImageInfo> imageInfos = null;
			
			// An exception stops the rest of this group's image list. Later groups are still
			// processed.
			try {
				
				imageInfos =  imagingProxy.selectImageInfo(imInfoProto);
				
				for (ImageInfo imInfo: imageInfos) {

					CImage cim = imagingProxy.getCImage(imInfo, false, false);
					// Only images whose attribute 1802 is 1 and that have attribute 1803 are
					// deleted.
					if (cim.getIntAttrib(CImage.AT_SEGMENT_TYPE) == 1 && cim.getAttrib(CImage.AT_SURGERY_OPERATION_STEP_TYPE)!=null) {
						deleteSegmentsRecursively(cim, imagingProxy);
						deleteOpStepGroupReference(segment, cim);
					}
				}

			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}
	
	/**
	 * Set all operation steps inactive in the database
	 * @param segment
	 * @param imagingProxy
	 */
	public static void inactivateAllOperationSteps(CImage segment,
			IImagingProxy imagingProxy, CPerson currentPatient,
			CUser currentUser) {

		LinkedList<CImageGroup> rootOpStepGroups = segment.getImageGroupsByType(3);

		for (CImageGroup rootOpStepGroup: rootOpStepGroups) {

			int[] subImageIds = rootOpStepGroup.getSubImageIds();
			int opStepImageId = subImageIds[0];

			ImageInfo imInfoProto = new ImageInfo();
			imInfoProto.setPatientID(currentPatient.getPersonID());
			imInfoProto.setImageID(opStepImageId);

			LinkedList<ImageInfo> imageInfos = null;
			
			try {
				
				imageInfos =  imagingProxy.selectImageInfo(imInfoProto);
				
				for (ImageInfo imInfo: imageInfos) {

					CImage cim = imagingProxy.getCImage(imInfo, false, false);
					
					if (cim.getIntAttrib(CImage.AT_SEGMENT_TYPE) == 1 && cim.getAttrib(CImage.AT_SURGERY_OPERATION_STEP_TYPE)!=null) {					
						inactivateSurgerySegmentsRecursively(cim, imagingProxy, currentUser);					
					}
				}

			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}		
	}
	
	/**
	 * Set the inactive status in the imageInfo objects of the image and its sub segments
	 * @param cimage
	 * @param imagingProxy
	 * @param currentUser
	 * @throws RemoteException
	 * @throws Exception
	 */
	public static void inactivateSurgerySegmentsRecursively(
			final CImage cimage, final IImagingProxy imagingProxy, final CUser currentUser) throws RemoteException, Exception {
		
		// Unlike deletion, failures here propagate to the caller, except in the final
		// inactivateCImage call, which logs its own failures.
		final CImageGroup surgeryGroup = cimage.getFirstImageGroupByType(2);
		if (surgeryGroup != null) {
			final LinkedList<ImageGroupElem> firstLevelSubSegments = surgeryGroup.getGroupElements();

			// Handle CBoneSegments in real 3d environment
			if (cimage instanceof CBoneSegment) {
				final CBoneSegment segment = (CBoneSegment) cimage;
				for (CBoneSegment subSegment: segment.getChildSegments(true)) {
					inactivateSurgerySegmentsRecursively(subSegment, imagingProxy, currentUser);
				}
			}
			
			// Handle CImages ("Simpler case")
			else {			
				if (firstLevelSubSegments!=null && firstLevelSubSegments.isEmpty()==false) {	
					for (ImageGroupElem element: firstLevelSubSegments) {
						final int imageId = element.getImageID();	
						if (element.getGroupPosition() > 0 && imageId != cimage.getImageID()) {	
							final ImageInfo subImageInfo = new ImageInfo();
							subImageInfo.setImageID(imageId);					
							final CImage subCimage = imagingProxy.getCImage(subImageInfo, false, false);
							if (subCimage != null) inactivateSurgerySegmentsRecursively(subCimage, imagingProxy, currentUser);

						}
					}
				}
			}
		}
		// The image itself is inactivated only after all its sub-segments.
		inactivateCImage(cimage, imagingProxy, currentUser);
	}

	/**
	 * Set image status inactive -> image reset
	 * @param cimage
	 * @param imagingProxy
	 * @param currentUser
	 */
	private static void inactivateCImage(
			CImage cimage, IImagingProxy imagingProxy, CUser currentUser) {
		cimage.resetShapes();
		cimage.resetImageData();

		ImageInfo imageInfo = cimage.getImageInfo();
		// The unmodified info is copied first, because the update call takes both the old and the
		// new info.
		ImageInfo oldImageInfo = new ImageInfo(imageInfo);		
		imageInfo.setStatus(5);	
		imageInfo.setUpdatedBy(currentUser.getPersonID());
		imageInfo.setUpdatedDate(0);
		imageInfo.setUpdatedTime(0);
		
		try {
			imageInfo = imagingProxy.updateImageInfo(oldImageInfo, imageInfo);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		// If the update fails, the image still keeps the locally modified info and its cleared
		// data.
		cimage.setImageInfo(imageInfo);
	}
}
