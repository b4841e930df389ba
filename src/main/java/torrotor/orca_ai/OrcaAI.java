/*
 * Drives a native segmentation library through JNA and turns its results into viewer objects. The
 * constructor creates one native instance, and every later call passes that handle back. Callers
 * hand over a volume with setImage, start an algorithm, poll its progress, then pull results with
 * the add methods and free the instance with release. Each result is read in two steps: first a
 * count, then a float array of three coordinates per point that Java allocates at that size for
 * the library to fill. The results become surface overlays, nerve splines or a panoramic curve.
 */
package torrotor.orca_ai;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.rmi.server.UID;
import java.util.LinkedList;

import javax.vecmath.Point3d;

import belsatec.res.img.ResImg;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PanoramicCurve;
import torrotor.panoramic.SplineModel;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.SurfaceOverlay;

// Implements a wrapper of OrcaAI library.

public class OrcaAI 
{	
	public static enum Type { BONES, TEETH, NERVES };
	
	/**
	 * Resolved against jna.library.path, which the constructor sets; orcaAIInstalled checks for a
	 * file of the same name under the same folder.
	 */
	public static String platformSpecificLibraryName = "orca_ai_jna_integration.dll"; 
	
	// JNA interface to the orca_ai_jna_integration library
	public interface OrcaAIIntegrationJNALibrary extends Library 
	{	
		/**
		 * Being an interface field, this loads the library the first time INSTANCE is touched, not
		 * when OrcaAI itself is loaded.
		 */
		OrcaAIIntegrationJNALibrary INSTANCE = 
				Native.loadLibrary( platformSpecificLibraryName, OrcaAIIntegrationJNALibrary.class);
		
		Pointer create_orca_ai_instance();
		void destroy_orca_ai_instance(Pointer instance);		
		
		int set_image(Pointer instance, short[] volume, int xs, int ys, int zs, float xres, float yres, float zres);
		
		void start_algo3d_teeth(Pointer instance);
		void start_algo3d_bones(Pointer instance);
		void start_algoct(Pointer instance);
				
		int get_progress_algo3d(Pointer instance);
		int get_progress_algoct(Pointer instance);		
		
		int get_n_nerve_points_mandible_left(Pointer instance);
		int get_n_nerve_points_mandible_right(Pointer instance);
		int get_n_panoramic_curve_points(Pointer instance);		
		
		void get_panoramic_curve(Pointer instance, float[] points);
		void get_nerve_points_mandible_left(Pointer instance, float[] points);
		void get_nerve_points_mandible_right(Pointer instance, float[] points);
		
		int get_n_vertices_maxilla(Pointer instance);
		int get_n_vertices_mandible(Pointer instance);
		
		void get_vertices_maxilla(Pointer instance, float[] vertices);
		void get_vertices_mandible(Pointer instance, float[] vertices);
		
		int get_n_teeth(Pointer instance);
		int get_tooth_number(Pointer instance, int index);
		int get_n_vertices_tooth(Pointer instance, int index);
		void get_vertices_tooth(Pointer instance, int index, float[] vertices);
		
		void cancel_algo3d(Pointer instance);
		void cancel_algoct(Pointer instance);
		
	}
	
	/**
	 * Native handle shared by all instance methods; set once in the constructor and passed
	 * unchanged to every native call.
	 */
	Pointer m_orcaAIInstance = null;
	
	/**
	 * Throws before any native call on a 32-bit process, and throws if the library returns a null
	 * handle.
	 */
	public OrcaAI() throws Exception
	{		
		if (!RxTools.is64bitProcess())
			throw new Exception("OrcaAI only runs on 64 bit Romexis");
		
		File workingFolderFile = new File("C:\\programdata\\planmeca\\orca");
		String workingFolder = workingFolderFile.getAbsolutePath();
		
		// Point JNA to the orca folder before the library is loaded
		System.setProperty("jna.library.path", workingFolder);
		
		// This first access of INSTANCE triggers the library load, so the path property set above
		// takes effect only on the first construction; later constructions reuse the already
		// loaded library.
		m_orcaAIInstance = OrcaAIIntegrationJNALibrary.INSTANCE.create_orca_ai_instance();
		
		if (m_orcaAIInstance == null)
			throw new Exception("Could not initialize orca ai library");
	}	
	
	// Both the orca folder and orca_ai_jna_integration.dll must
	// be in place to return true.
	public static boolean orcaAIInstalled()
	{
		// On macOS this returns false without checking the file system.
		if (RxTools.isMacOS())
			return false;
		
		// We install our orca ai system to folder
		// c:\programdata\planmeca\orca
		File workingFolderFile = new File("C:\\programdata\\planmeca\\orca");
		if (!workingFolderFile.exists())
			return false;
		
		// Ensure the JNA dll is there
		File jnaDLLFile = new File("C:\\programdata\\planmeca\\orca\\orca_ai_jna_integration.dll");
		if (!jnaDLLFile.exists())
			return false;
		
		return true;
	}
	
	// Get progress of algo 3d processing
	public int getAlgo3DProgress()
	{
		// Returns the value the library reports for the running 3D job; no range is enforced on
		// the Java side.
		return OrcaAIIntegrationJNALibrary.INSTANCE.get_progress_algo3d(m_orcaAIInstance);
	}
	
	// Get progress of algo CT processing
	public int getAlgoCTProgress()
	{
		return OrcaAIIntegrationJNALibrary.INSTANCE.get_progress_algoct(m_orcaAIInstance);
	}
	
	public void release()
	{
		OrcaAIIntegrationJNALibrary.INSTANCE.destroy_orca_ai_instance(m_orcaAIInstance);
	}
	
	// Set image data to the OrcaAI library
	public void setImage(OrcaAIImage image)
	{
		OrcaAIIntegrationJNALibrary.INSTANCE.set_image(m_orcaAIInstance,image.volume_,image.xs_,image.ys_,image.zs_,image.xres_,image.yres_,image.zres_);
	}
	
	public void startAlgo3DTeeth()
	{
		OrcaAIIntegrationJNALibrary.INSTANCE.start_algo3d_teeth(m_orcaAIInstance);
	}
	
	public void startAlgo3DBones()
	{
		OrcaAIIntegrationJNALibrary.INSTANCE.start_algo3d_bones(m_orcaAIInstance);
	}
	
	/**
	 * Reads every tooth the library reports and adds one overlay per tooth that has vertices.
	 * Index i only selects the tooth inside the library, and the tooth number used for labelling
	 * comes from get_tooth_number.
	 */
	public void addToothSegmentations(ActionController actionController)
	{		
		int nTeeth = OrcaAIIntegrationJNALibrary.INSTANCE.get_n_teeth(m_orcaAIInstance);
		
		RxLogWriter.LOG.debug("Orca3D Tooth Segmentation found " + nTeeth + " teeth");
		
		if (nTeeth == 0)
			return;
		
		for (int i = 0 ; i < nTeeth ; i++)
		{
			int nVertices = OrcaAIIntegrationJNALibrary.INSTANCE.get_n_vertices_tooth(m_orcaAIInstance, i);
			
			// A tooth with a zero or negative count is logged and skipped, and the loop goes on
			// with the next index.
			if (nVertices <= 0)
			{
				RxLogWriter.LOG.debug("Tooth number " + i + " has zero vertices!");
				continue;
			}
			
			// Three floats per vertex; for 120 vertices the library fills 360 floats, with vertex
			// k at positions 3k, 3k+1 and 3k+2.
			float [] verticesFlat = new float [3*nVertices];
			
			OrcaAIIntegrationJNALibrary.INSTANCE.get_vertices_tooth(m_orcaAIInstance, i, verticesFlat);
			
			int toothNumber = OrcaAIIntegrationJNALibrary.INSTANCE.get_tooth_number(m_orcaAIInstance, i);
			
			RxLogWriter.LOG.debug("Adding tooth at index " + i + " with tooth number " + toothNumber +
					", it has " + nVertices + "vertices.");
			
			addTooth(actionController, toothNumber, verticesFlat);			
		}				
	}
	
	// Helper function that does the actual job
	private void addTooth(ActionController actionController, int toothNumber, float [] vertices)
	{				
		// Vertex count recovered from the flat array; 360 floats give 120 vertices.
		int nVerticesFlat = vertices.length / 3;
		
		Color color = new Color(153, 0, 153);
		
		CSurfaceOverlay surfaceOverlay = new CSurfaceOverlay(new SurfaceOverlay());
						
		surfaceOverlay.setVerticesF(vertices);
		
		// Identity index list with one entry per vertex, in the order the library returned them;
		// 120 vertices give indices 0 to 119.
		int[] straightIndices = new int[nVerticesFlat];
		
		for(int i=0; i<straightIndices.length; i++)
			straightIndices[i] = i;
						
		surfaceOverlay.setAllIndices(straightIndices);
		
		surfaceOverlay.setColor(color);
		surfaceOverlay.getSurfaceOverlay().setOverlayType(4);
		surfaceOverlay.getSurfaceOverlay().setModel(ResImg.L_DENTAL_MODEL);
		// Tooth numbers below 30 get data position 1 and all others get 2; tooth 16 gives 1 and
		// tooth 36 gives 2.
		surfaceOverlay.getSurfaceOverlay().setDataPosition(toothNumber < 30 ? 1 : 2);
		surfaceOverlay.getSurfaceOverlay().setCommentText("AI Tooth #" + toothNumber);						
		
		actionController.addSurfaceOverlay(surfaceOverlay);		
	}
	
	/**
	 * Builds one overlay from the maxilla mesh using the same count, fill and identity index steps
	 * as addTooth. It returns without adding anything when the count is zero or negative.
	 */
	public void addMaxillaSegmentation(ActionController actionController)
	{		
		int nMaxillaVertices = OrcaAIIntegrationJNALibrary.INSTANCE.get_n_vertices_maxilla(m_orcaAIInstance);
		
		if (nMaxillaVertices <= 0)
		{
			RxLogWriter.LOG.debug("No maxillary segmentation points found!");
			return;
		}
			
		float [] verticesFlat = new float [3*nMaxillaVertices];
		
		RxLogWriter.LOG.debug("Adding maxilla mesh, " + nMaxillaVertices + "vertices!");
		
		OrcaAIIntegrationJNALibrary.INSTANCE.get_vertices_maxilla(m_orcaAIInstance, verticesFlat);
		
		Color color = new Color(153, 0, 153);
		
		CSurfaceOverlay surfaceOverlay = new CSurfaceOverlay(new SurfaceOverlay());
						
		surfaceOverlay.setVerticesF(verticesFlat);
		
		int[] straightIndices = new int[nMaxillaVertices];
		
		for(int i=0; i<straightIndices.length; i++)
			straightIndices[i] = i;
						
		surfaceOverlay.setAllIndices(straightIndices);
		
		surfaceOverlay.setColor(color);
		surfaceOverlay.getSurfaceOverlay().setOverlayType(4);
		surfaceOverlay.getSurfaceOverlay().setModel(ResImg.L_DENTAL_MODEL);
		surfaceOverlay.getSurfaceOverlay().setDataPosition(1);
		surfaceOverlay.getSurfaceOverlay().setCommentText("OrcaAI Maxilla");						
		
		actionController.addSurfaceOverlay(surfaceOverlay);
	}
	
	/**
	 * Same steps as addMaxillaSegmentation, reading the mandible mesh instead.
	 */
	public void addMandibleSegmentation(ActionController actionController)
	{		
		int nMandibleVertices = OrcaAIIntegrationJNALibrary.INSTANCE.get_n_vertices_mandible(m_orcaAIInstance);
		
		if (nMandibleVertices <= 0)
		{
			RxLogWriter.LOG.debug("No mandible segmentation points found!");
			return;
		}
			
		float [] verticesFlat = new float [3*nMandibleVertices];
		
		RxLogWriter.LOG.debug("Adding mandible mesh, " + nMandibleVertices + "vertices!");
		
		OrcaAIIntegrationJNALibrary.INSTANCE.get_vertices_mandible(m_orcaAIInstance, verticesFlat);
		
		Color color = new Color(153, 0, 153);
		
		CSurfaceOverlay surfaceOverlay = new CSurfaceOverlay(new SurfaceOverlay());
						
		surfaceOverlay.setVerticesF(verticesFlat);
		
		int[] straightIndices = new int[nMandibleVertices];
		
		for(int i=0; i<straightIndices.length; i++)
			straightIndices[i] = i;
						
		surfaceOverlay.setAllIndices(straightIndices);
		
		surfaceOverlay.setColor(color);
		surfaceOverlay.getSurfaceOverlay().setOverlayType(4);
		surfaceOverlay.getSurfaceOverlay().setModel(ResImg.L_DENTAL_MODEL);
		surfaceOverlay.getSurfaceOverlay().setDataPosition(1);
		surfaceOverlay.getSurfaceOverlay().setCommentText("OrcaAI Mandible");						
		
		actionController.addSurfaceOverlay(surfaceOverlay);
	}
	
	public void startAlgoCT()
	{
		OrcaAIIntegrationJNALibrary.INSTANCE.start_algoct(m_orcaAIInstance);
	}
	
	/**
	 * Adds the left nerve and then the right one as splines, and wraps each in a nerve drawing
	 * on/off pair. A missing left nerve does not stop the right one from being read.
	 */
	public void addMandibularNerves(ActionController actionController, ImageController imageController)
	{
		actionController.setNerveDrawing("C",true);
		
		int nNervePoints = OrcaAIIntegrationJNALibrary.INSTANCE.get_n_nerve_points_mandible_left(m_orcaAIInstance);
		
		if (nNervePoints > 0)
		{
		
		float [] pointsFlat = new float [3*nNervePoints];
		
		RxLogWriter.LOG.debug("Adding mandibular nerve with " + nNervePoints + " points!!");
		
		OrcaAIIntegrationJNALibrary.INSTANCE.get_nerve_points_mandible_left(m_orcaAIInstance, pointsFlat);
		
		// The spline is taken while nerve drawing is on, and its dimensions come from the image
		// before points are added.
		SplineModel nerve = actionController.getCurrentNerve();
		nerve.setDataDimensions(imageController.getSizeX(),imageController.getSizeY(),imageController.getSizeZ());
		
		for (int i = 0 ; i < nNervePoints ; i++)
		{
			Point3d p = new Point3d(pointsFlat[i*3],pointsFlat[i*3+1],pointsFlat[i*3+2]);
			
			RxLogWriter.LOG.debug(p);
			
			// A point the spline refuses is only logged, and the loop goes on with the remaining
			// points.
			if ( !nerve.add(p))
				RxLogWriter.LOG.debug("POS!");
		}		
		
		// Coordinates and length are worked out once, after all points have been added.
		nerve.calculateCoordinates();
	    nerve.calculateLength();
		}
		
		actionController.setNerveDrawing("C",false);
		
		// Add right nerve
		
		actionController.setNerveDrawing("C",true);
		
		int nNervePoints1 = OrcaAIIntegrationJNALibrary.INSTANCE.get_n_nerve_points_mandible_right(m_orcaAIInstance);
		
		// Drawing is switched off before the early return, so the flag is not left on when there
		// is no right nerve.
		if (nNervePoints1 <= 0)
		{
			actionController.setNerveDrawing("C",false);
			return;
		}
		
		float [] pointsFlat1 = new float [3*nNervePoints1];
		
		RxLogWriter.LOG.debug("Adding mandibular nerve with " + nNervePoints1 + " points!!");
		
		OrcaAIIntegrationJNALibrary.INSTANCE.get_nerve_points_mandible_right(m_orcaAIInstance, pointsFlat1);		
		
		SplineModel nerve1 = actionController.getCurrentNerve();
		nerve1.setDataDimensions(imageController.getSizeX(),imageController.getSizeY(),imageController.getSizeZ());

		for (int i = 0 ; i < nNervePoints1 ; i++)
		{
			Point3d p = new Point3d(pointsFlat1[i*3],pointsFlat1[i*3+1],pointsFlat1[i*3+2]);
			
			RxLogWriter.LOG.debug(p);
			
			if ( !nerve1.add(p))
				RxLogWriter.LOG.debug("POS!");
		}		
		
		nerve1.calculateCoordinates();
	    nerve1.calculateLength();
		
		actionController.setNerveDrawing("C",false);

	}
	
	/**
	 * Appends a new panoramic curve built from the library's points, makes it the current curve
	 * and notifies listeners. It adds nothing when the library reports no points.
	 */
	public void addPanoramicCurve(ActionController controller, ImageController imageController)
	{
		int nPanoramaCurvePoints = OrcaAIIntegrationJNALibrary.INSTANCE.get_n_panoramic_curve_points(m_orcaAIInstance);
			
		if (nPanoramaCurvePoints <= 0)
			return;
		
		float [] pointsFlat = new float [3*nPanoramaCurvePoints];
		
		OrcaAIIntegrationJNALibrary.INSTANCE.get_panoramic_curve(m_orcaAIInstance, pointsFlat);		

		LinkedList<PanoramicCurve> curves = imageController.getPanoramicCurves();
		
		// A fresh UID gives each added curve its own identifier, even when this runs more than
		// once.
		String uniqueID = new UID().toString();
		
		PanoramicCurve curve = new PanoramicCurve(uniqueID,false,imageController.getPixelSizeMM(),imageController.getPanoramicOrientations()[0]);
		
		// The curve thickness is one tenth of the default thickness for the key "PP"; a default of
		// 40 gives 4.0.
		double panThickness = 0.1 * imageController.getDefaultThicknessValue("PP");
		
		curve.setThickness(panThickness);
		
		RxLogWriter.LOG.debug("Panorama curve points:");
		
		LinkedList<Point> panCtrlPoints = new LinkedList<Point>();
		
		for (int i = 0 ; i < nPanoramaCurvePoints ; i++)
		{										
			// Only x and y are used, and they are truncated toward zero: (12.7, 40.2, 3.0) becomes
			// Point(12, 40), and z is dropped.
			Point p =  new Point((int)pointsFlat[i*3], (int)pointsFlat[i*3+1]);
			
			panCtrlPoints.add(p);

			RxLogWriter.LOG.debug(p);
		}
				   
	    curve.createPanoramicCurve(panCtrlPoints);
				
		curves.add(curve);
		
		imageController.setPanoramicCurves(curves);
		// The new curve is last in the list, so size minus one selects it; with two curves already
		// present it becomes index 2.
		imageController.setCurrentPanoramic(curves.size()-1);  
		
		controller.fireModelChanges();
	}
	
	public void cancelAlgo3D()
	{
		RxLogWriter.LOG.debug("Canceling algo3D");
		
		OrcaAIIntegrationJNALibrary.INSTANCE.cancel_algo3d(m_orcaAIInstance);
	}
	
	public void cancelAlgoCT()
	{
		RxLogWriter.LOG.debug("Canceling algoCT");
		
		OrcaAIIntegrationJNALibrary.INSTANCE.cancel_algoct(m_orcaAIInstance);
	}
}
