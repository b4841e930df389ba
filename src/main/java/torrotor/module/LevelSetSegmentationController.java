package torrotor.module;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.swing.event.EventListenerList;
import javax.vecmath.Point3f;

import belsatec.implant.ModelChangeListener;

import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModelChangeEvent3D;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.renderer.MarchingCubes;

import ralradex.tools.RxLogWriter;

import sellemex.model_3d_export.StlFileWriter;
import sellemex.tools.KdTree;
import sellemex.tools.KdTreeImpl;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ToothMask;
import sellemex.typesg.SurfaceOverlay;

public class LevelSetSegmentationController implements ImageChangeListener
{
	protected EventListenerList m_EventListeners = new EventListenerList();

	private LevelSetSegmentation m_levelSetSegmentation = null;
	private ImageController m_ImageController = null;
	private ImplantPlanModel m_ImplantPlanModel = null;
	private double m_BrushRadiusModifier = 1.0;

	public LevelSetSegmentationController(ImageController imageController, ImplantPlanModel implantPlanModel)
	{
		imageController.addImageChangeListener(this);
		m_levelSetSegmentation = null;
		m_ImageController = imageController;
		m_ImplantPlanModel = implantPlanModel;
	}

	@Override
	public void imageChangePerformed(ImageChangeEvent event)
	{
		if (event.getSource() instanceof ImageController)
		{
			// On these event IDs the cached segmentation is dropped, so the next
			// getLevelSetSegmentation builds a new one from the current image.
			if (event.getID() == 2 || event.getID() == 3)
			{
				if (m_levelSetSegmentation != null)
				{
					m_levelSetSegmentation.m_levelSetData = null;
					m_levelSetSegmentation = null;
				}
			}
		}
	}

	/**
	 * Get the level set segmentation object, if no one yet, it will 
	 * be initialized with ImageData from ImageController
	 */

	public LevelSetSegmentation getLevelSetSegmentation()
	{
		if (m_ImageController == null)
		{
			return null;
		}
		if (m_levelSetSegmentation == null)
		{
			int xs = m_ImageController.getSizeX();
			int ys = m_ImageController.getSizeY();
			int zs = m_ImageController.getSizeZ();
			double pixelSizeMM = m_ImageController.getPixelSizeMM();
			// The same pixel size is used for all three axes.
			m_levelSetSegmentation = new LevelSetSegmentation(m_ImageController.getData(), xs, ys, zs, pixelSizeMM, pixelSizeMM, pixelSizeMM);
		}

		return m_levelSetSegmentation;
	}

	public void clearLevelSetSegmentation()
	{
		if (m_levelSetSegmentation != null)
		{
			m_levelSetSegmentation.clearPhi();
		}
	}

	public double getControlRadius(double scaleFactor)
	{
		// r = 2 / (scaleFactor * modifier), clamped to [3 voxels, 2.2]. With scale 1, modifier 1
		// and 0.2 mm pixels this gives 2.0. The upper clamp is applied last, so it wins if 3
		// voxels exceeds 2.2.
		double r = 2.0 / (scaleFactor * m_BrushRadiusModifier);
		double minimumRadius = 3.0 * m_ImageController.getPixelSizeMM(); // draw radius should be several voxels
		if (r < minimumRadius)
			r = minimumRadius;
		if (r > 2.2)
			r = 2.2;

		return r;
	}

	/**
	 * Add result (a simple tooth) of the segmentation to the view.
	 *
	 * @param stlbytes
	 * @param model
	 * @param color
	 */

	public void insertSTL(byte[] stlbytes, String model, int color)
	{
		CSurfaceOverlay cimp = null;
		SurfaceOverlay imp = new SurfaceOverlay();
		imp.setModel(model);
		imp.setColor(color);
		imp.setOverlayType(5);
		imp.setCommentText("Segmented tooth");
		cimp = new CSurfaceOverlay(imp);
		cimp.setVisible(true);
		// A null result means the overlay was not stored. This is only logged, and the caller is
		// not told.
		SurfaceOverlayModel som = m_ImplantPlanModel.addSurfaceOverlay(cimp, stlbytes, ".stl");
		if (som == null)
		{
			RxLogWriter.LOG.debug("Failed to store STL bytes to database");
		}
	}

	public boolean finalizeSegmentation(String modelName, boolean adaptationSelected, float alphaWeight, float betaWeight, double falloffTarget, int iters, int neighbours)
	{
		MarchingCubes mc = new MarchingCubes(false, null);
		int[] boundingBox = getLevelSetSegmentation().getBoundingBox();
		getLevelSetSegmentation().smoothPhi(boundingBox);
		// The box is read as min x, y, z at indices 0..2 and end x, y, z at 3..5, with the end
		// exclusive. A negative extent aborts, but only after smoothPhi has already run.
		int bb_xs = boundingBox[3] - boundingBox[0];
		int bb_ys = boundingBox[4] - boundingBox[1];
		int bb_zs = boundingBox[5] - boundingBox[2];
		if (bb_xs < 0 || bb_ys < 0 || bb_zs < 0)
		{
			return false;
		}
		short temp[][] = new short[bb_zs][bb_xs * bb_ys];
		float[][] phi = getLevelSetSegmentation().getPhi();
		double diameter = Math.sqrt(bb_xs * bb_xs + bb_ys * bb_ys + bb_zs * bb_zs) * (float) getLevelSetSegmentation().m_levelSetData.m_xres;
		int xs = getLevelSetSegmentation().m_levelSetData.m_xs;
		int ys = getLevelSetSegmentation().m_levelSetData.m_ys;
		int zs = getLevelSetSegmentation().m_levelSetData.m_zs;
		for (int z = 0; z < bb_zs; z++)
		{
			for (int y = 0; y < bb_ys; y++)
			{
				for (int x = 0; x < bb_xs; x++)
				{
					int ix = boundingBox[0] + x + (y + boundingBox[1]) * xs;
					// Scaling by 1024 keeps fractional phi values after truncation to short, and
					// the sign is kept. For example phi -0.25 becomes -256, so iso level 0 is
					// still the phi zero crossing.
					temp[z][bb_xs * y + x] = (short) (1024 * phi[z + boundingBox[2]][ix]);
					// still a distance field -> use threshold 0
				}
			}
		}
		float xres = (float) getLevelSetSegmentation().m_levelSetData.m_xres;
		float yres = (float) getLevelSetSegmentation().m_levelSetData.m_yres;
		float zres = (float) getLevelSetSegmentation().m_levelSetData.m_zres;
		mc.GenerateSurface(temp, /*isoLevel=*/(short) 0, bb_xs, bb_ys, bb_zs, 0, bb_xs, 0, bb_ys, 0, bb_zs, xres, yres, zres);
		float voxelSizeMM = (float) getLevelSetSegmentation().m_levelSetData.m_xres;
		// offset
		Point3f bbCorner = new Point3f((float) (boundingBox[0] * getLevelSetSegmentation().m_levelSetData.m_xres), (float) (boundingBox[1] * getLevelSetSegmentation().m_levelSetData.m_yres), (float) (boundingBox[2] * getLevelSetSegmentation().m_levelSetData.m_zres));
		Point3f[] vertices = mc.getVertices();
		for (Point3f p : vertices)
		{
			// flip z within the bounding box, move to volume coordinates, flip z within the volume
			p.z = (bb_zs * voxelSizeMM) - p.z;
			p.add(bbCorner);
			p.z = (zs * voxelSizeMM) - p.z;
		}
	
		int[] toothIndices = mc.getCopyOfIndices();		
		Point3f[] toothVertices = mc.getCopyOfVertices();
		
		int toothSystem = 0;
		
		boolean isUpperTooth = ToothMask.isUpperTeeth(modelName, toothSystem);
		
		if(adaptationSelected && this.m_ImplantPlanModel.getSurfaceOverlayModels() != null){
			//Find the ioScanModel to perform the adaptation.
			SurfaceOverlayModel surfOverModel = null;
			// Only non-segmented dental models whose data position matches the tooth's jaw are
			// kept, with data position 1 taken as upper. If several match, the last one in key
			// iteration wins.
			for(Integer key : m_ImplantPlanModel.getSurfaceOverlayModels().keySet()){
				SurfaceOverlayModel surfaceOverlayModel = m_ImplantPlanModel.getSurfaceOverlayModels().get(key);
				if(surfaceOverlayModel.isSegmentedTooth()){
					continue;
				}
				else{
					boolean isUpperSegment = surfaceOverlayModel.getDataPosition() == 1 ? true : false;
					if(surfaceOverlayModel.isDentalModel() && isUpperSegment == isUpperTooth ){ //take care of upper teeth
						surfOverModel = surfaceOverlayModel;
					}
				}				
			}
			
			if(surfOverModel != null){
				CSurfaceOverlay surfOverlay = surfOverModel.getSurfaceOverlay();
				Point3f[] m_OriginalVertices = surfOverlay.getVerticesAsPoint3f();
				int[] m_OriginalIndices = surfOverlay.getAllIndices();
				Shape3D shape3d = surfOverModel.get3DShape();
				if(shape3d != null){
					// break apart the vertices and indices from the shape3d model
					Geometry geom = shape3d.getGeometry();	         
					// The shape's geometry must be a GeometryArray, or this cast throws.
					GeometryArray geometryArray = (GeometryArray) geom;
					GeometryInfo geometryInfo = new GeometryInfo( geometryArray );
					Point3f[] m_Coords = geometryInfo.getCoordinates();

					ArrayList<Point3f> ioScanVertices = new ArrayList<Point3f>();
					ArrayList<Triangle> segmentedToothTriangles = new ArrayList<Triangle>();
					ArrayList<Point3f> segmentedToothVertices = new ArrayList<Point3f>();
					
					for (Point3f point3f : m_Coords) {
						ioScanVertices.add(point3f);
					}

					for (int i=0; i<toothIndices.length;i++) {
						// Indices are consumed three at a time: i is advanced twice here plus once
						// by the loop. The length must be a multiple of 3, or this reads past the
						// end.
						segmentedToothTriangles.add(new Triangle(toothIndices[i++], toothIndices[i++], toothIndices[i]));
					}
					
					for (Point3f point3f : toothVertices) {
						segmentedToothVertices.add(point3f);
					}					
					
					// here do the vertex adaptation and override the changed 
					// vertices to the toothVertices for further rendering
					MeshToMeshAdapter fitter = new MeshToMeshAdapter();
					fitter.adaptTriangleMesh(segmentedToothVertices, segmentedToothTriangles, ioScanVertices, alphaWeight, betaWeight, falloffTarget, iters, neighbours);
					// The adapter moves vertices in place and leaves triangles unchanged, so the
					// index rewrite below reproduces the same indices.
					toothVertices =  segmentedToothVertices.toArray( new Point3f[segmentedToothVertices.size()] );						

					int n=0;
					for (Triangle triangle : segmentedToothTriangles) {
						toothIndices[n++] = triangle.a;
						toothIndices[n++] = triangle.b;
						toothIndices[n++] = triangle.c;
					}

					RxLogWriter.LOG.debug("mesh adapt, coords exists: " + (m_Coords != null) );
				}
				RxLogWriter.LOG.debug("mesh adapt, shape3d exists: " + (shape3d != null) );
				
				
			}
			else{
				RxLogWriter.LOG.debug("Exception: no suitable Model found for Segmented tooth Adaptation. Tooth: "+ modelName + ", is upper: " + isUpperTooth);
			}
		}				
	
		byte[] stlBytes = StlFileWriter.serializeToSTL(toothVertices, toothIndices);
		Color color = new Color(153,0,153);
		
		insertSTL(stlBytes, modelName, color.getRGB());
		// Phi is reset so the next segmentation starts empty. The method returns true even when
		// storing the STL failed.
		getLevelSetSegmentation().clearPhi();	
		return true;		
	}	


/**
 * A helper class to store integer triangles.
 *
 */
	class Triangle
	{
		public Triangle(int a, int b, int c) {
			this.a = a;
			this.b = b;
			this.c = c;
		}
		public Triangle() {
			this.a = this.b = this.c = -1;
		}
		public int a;
		public int b;
		public int c;
	}
	
	/**
	 * This class performs a weighted mesh-to-mesh registration to the segmented tooth. An 
	 * iterative adaptation takes place in which vertices from the segmented tooth are adapted
	 * with respect to the triangle mesh / ioScanModel. 
	 *
	 */	
	class MeshToMeshAdapter {
		
		/**
		 * @param verticesSource The vertices of the 'source' of the adaptation. In our case this is the segmented tooth.
		 * @param trianglesSource The triangles of the 'source' of the adaptation. In our case this is the segmented tooth.
		 * @param verticesTarget The vertices of the triangle mesh / 'target' / ioScan model.
		 * @param alphaWeight The alpha weight.
		 * @param betaWeight The beta weight.
		 * @param falloffTarget The falloff target.
		 * @param iterations The number of Iterations.
		 * @param neighbours The number of Neighbours.
		 */
		public void adaptTriangleMesh(
			ArrayList<Point3f> verticesSource, 
			ArrayList<Triangle> trianglesSource,  
			ArrayList<Point3f> verticesTarget, 
			float alphaWeight, float betaWeight, double falloffTarget, int iterations, int neighbours) {
			
			int nVerticesSource = verticesSource.size();
			int nTrianglesSource = trianglesSource.size();

			float alpha = alphaWeight;      // step weight applied to each vertex update
			float one_minus_alpha = 1.0f-alpha;
			float beta  = betaWeight;       // blending weight between local averaging and attraction to the target
			float one_minus_beta  = 1.0f-beta;

			// use k-d tree for efficient nearest neighbor lookup in other mesh
			KdTreeImpl<Point3f> kdTree = new KdTreeImpl<Point3f>(3, verticesTarget.size());
			for (Point3f p : verticesTarget) {
				double [] pos = new double[3];
				pos[0] = p.x; pos[1] = p.y; pos[2] = p.z;
				kdTree.addPoint(pos, p);
			}
	
			// create a vertex-to-face lookup for the source vertices
			@SuppressWarnings("unchecked")
			ArrayList<Integer>[] vertexToFaceList = new ArrayList[nVerticesSource]; 
			for (int i = 0; i < nVerticesSource; ++i) {
				vertexToFaceList[i] = new ArrayList<Integer>();
			}
			for (int i = 0; i < nTrianglesSource; ++i) {
				Triangle t = trianglesSource.get(i);
				// Every triangle index must lie in 0..nVerticesSource-1, or this lookup throws.
				vertexToFaceList[t.a].add(i);
				vertexToFaceList[t.b].add(i);
				vertexToFaceList[t.c].add(i);
			}
			// Fixed and variable mesh-to-mesh registration
			int nIters = iterations;
			int nNeighbours = neighbours;
			Point3f [] tempVertexDeltas = new Point3f[nVerticesSource];
			for (int iter = 0; iter < nIters; ++iter) {
				double initial_target_falloff_value = falloffTarget;
				// The fall-off distance is falloffTarget - (iter - 8) * 0.1, floored at 0.5. With
				// falloffTarget 2.0 it is 1.9 at iter 9 and reaches 0.5 at iter 23. For iter <= 8
				// it is larger than falloffTarget, but no attraction is applied in those
				// iterations.
				double distanceToTargetFallOffValue = Math.max(0.5, initial_target_falloff_value - ((iter-8)*0.1)); // fall-off distance shrinks with each iteration, but not below 0.5
				// ln(0.001) is negative, so the weight exp(fallOff * distance) is 1 at distance 0
				// and falls to 0.001 when the distance equals the fall-off distance.
				double fallOff = Math.log(0.001) / distanceToTargetFallOffValue;
				RxLogWriter.LOG.debug("Iter: " + (iter+1) + " / " + nIters + " fall off: " + fallOff);
				// Calculate update for each vertex
				for (int i = 0; i < nVerticesSource; ++i) {
					Point3f p = verticesSource.get(i);
					// smooth source mesh coordinates for regularization
					Point3f avg = new Point3f(0.f, 0.f, 0.f);
					int nPoints = 0;
					// Each incident triangle adds all three corners, so p itself and shared
					// neighbours are counted several times. After the next lines, avg is the
					// offset from p to that average.
					for (int j : vertexToFaceList[i]) {
						Triangle t = trianglesSource.get(j);
						avg.add(verticesSource.get(t.a));
						avg.add(verticesSource.get(t.b));
						avg.add(verticesSource.get(t.c));
						nPoints += 3;
					}
					if (nPoints > 0) {
						avg.scale(1.0f / (float)nPoints);
					}
					avg.x -= p.x;
					avg.y -= p.y;
					avg.z -= p.z;
					// iteratively suck vertices to target mesh according to inversely weighted distance
					if (iter>8) {
						double [] pos = new double[3];
						pos[0] = p.x; pos[1] = p.y; pos[2] = p.z;
						List<KdTree.Entry<Point3f>> results = kdTree.nearestNeighbor(pos, nNeighbours, false);
						double weightSum = 0;
						Point3f advectionDelta = new Point3f(0.f, 0.f, 0.f);
						for (KdTree.Entry<Point3f> e : results) {
							//Closer points are weighted to attract the vertex stronger.
							double w = Math.exp(fallOff * e.distance); // all neighbors, not only nearest
							advectionDelta.x += w * (e.value.x - p.x);
							advectionDelta.y += w * (e.value.y - p.y);
							advectionDelta.z += w * (e.value.z - p.z);
							weightSum += w;
						}
						if (weightSum > 0) {
							advectionDelta.scale((float) (1.0 / weightSum));
						}
						tempVertexDeltas[i] = new Point3f(one_minus_beta * avg.x + beta * advectionDelta.x, one_minus_beta * avg.y + beta * advectionDelta.y, one_minus_beta * avg.z + beta * advectionDelta.z);
					}
					else {
						tempVertexDeltas[i] = new Point3f(one_minus_beta * avg.x, one_minus_beta * avg.y, one_minus_beta * avg.z);
					}
				}
				// Apply updates for each vertex
				for (int i = 0; i < nVerticesSource; ++i) {
					Point3f p = verticesSource.get(i);
					p.x += alpha * tempVertexDeltas[i].x;
					p.y += alpha * tempVertexDeltas[i].y;
					p.z += alpha * tempVertexDeltas[i].z;
				}
			}
		}
	}

	public void setViscosity(double viscosity)
	{
		if (m_levelSetSegmentation != null)
		{
			m_levelSetSegmentation.setViscosity(viscosity);
		}
	}

	public void addModelChangeListener(ModelChangeListener mcl)
	{
		m_EventListeners.add(ModelChangeListener.class, mcl);
	}

	public void removeModelChangeListener(ModelChangeListener mcl)
	{
		m_EventListeners.remove(ModelChangeListener.class, mcl);

	}

	public void fireModelChangeEvent(int type, String moduleKey)
	{
		ModelChangeEvent3D changeEvent = new ModelChangeEvent3D(this, type, moduleKey);
		Object[] listeners = m_EventListeners.getListenerList();

		// The listener list stores pairs of class and listener. Walking backwards notifies the
		// most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i-=2)
		{
			if (listeners[i] == ModelChangeListener.class)
			{
				((ModelChangeListener)listeners[i+1]).modelChangePerformed(changeEvent);
			}
		}
	}

	public void deleteLevelSetSegmentation()
	{
		// Unlike clearLevelSetSegmentation, this drops the object, so it is rebuilt from the image
		// on next access.
		m_levelSetSegmentation = null;
	}

	public void modifyControlRadius(double d)
	{
		// The modifier stays within [0.5, 2.0]. A larger modifier gives a smaller control radius.
		m_BrushRadiusModifier += d;

		if (m_BrushRadiusModifier < 0.5)
		{
			m_BrushRadiusModifier = 0.5;
		}
		else if (m_BrushRadiusModifier > 2.0)
		{
			m_BrushRadiusModifier = 2.0;
		}
		RxLogWriter.LOG.debug("m_BrushRadiusModifier = " + m_BrushRadiusModifier);
	}
}
