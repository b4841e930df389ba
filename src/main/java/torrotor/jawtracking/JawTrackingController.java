/*
 * Holds the state for splitting the image volume of an ImageController into upper and lower jaw
 * parts, turning them into Java 3D meshes and marker spheres, and driving jaw-tracking capture.
 * The user paints a starting volume (a BitSet of voxels) and places up to ten tracking-sphere
 * centers in voxel coordinates. regionGrow floods from a seed point on a worker thread into the
 * lower-jaw array; the upper jaw is every remaining voxel above the threshold.
 * finishJawSegmentationAndGenerateMeshes downsamples both arrays, runs marching cubes, stores
 * meshes and marker points through JTPersistence, and resetData reloads them as branch groups. The
 * voxel dimensions and pixel size are shared by all geometry code and are refreshed on
 * image-change event 2, and listeners learn of changes through numbered model-change events.
 * initializeTracking must create an algorithm before startTracking can begin capture.
 */
package torrotor.jawtracking;

import com.sun.j3d.utils.geometry.Sphere;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import norrevia.NorreVia;

import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.STLImplant2D;
import torrotor.module.ImageController;
import torrotor.panoramic.OverlayPlanModel;
import torrotor.renderer.MarchingCubes;
import torrotor.renderer.RxBranchGroup;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.FadingInfoDialog;
import torrotor.ui.Markers2D;

import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.math.Shape3DCalculationCache;
import sellemex.tools.RxMeshTools;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.Record;
import sellemex.types.TimePOI;
import sellemex.typesg.ImageAttrib;

/**
 * Gets fireModelChangeEvent from its superclass chain, since it is called here but not defined
 * here. It registers itself for image changes in the constructor; slice events are forwarded as
 * model event 20.
 */
public class JawTrackingController extends OverlayPlanModel implements ImageChangeListener, SliceChangeListener {
	
	/**
	 * Stays null until initializeTracking creates it. Once it is set, initializeTracking returns 0
	 * without building a new one, and startTracking returns 5 while it is null.
	 */
	IJawTrackingAlgorithm m_jawTrackingAlgorithm = null;
	enum JawTrackingAlgorithmType { JT_ALGORITHM_PROMAX, JT_ALGORITHM_PMII };
	/**
	 * Fixed when the object is built: a positive local setting 3114 selects PMII, and any other
	 * value selects PROMAX, which needs a network host in initializeTracking.
	 */
	JawTrackingAlgorithmType m_JawTrackingAlgorithmType = (CLocalSettings.getIntVal( 3114 ) > 0 ? JawTrackingAlgorithmType.JT_ALGORITHM_PMII : JawTrackingAlgorithmType.JT_ALGORITHM_PROMAX);
	
	private Shape3D m_UpperJawMesh;
	private Shape3D m_LowerJawMesh;
	private RxBranchGroup m_UpperJawBranch;
	private RxBranchGroup m_LowerJawBranch;
	private RxBranchGroup m_UpperMarkerBranch;
	private RxBranchGroup m_LowerMarkerBranch;
	private Color m_DefaultUpperJawColor = new Color(204,204,204);
	private Color m_DefaultLowerJawColor = new Color(108,175,180);
	private Color m_DefaultUpperMarkersColor = new Color(255,0,255);
	private Color m_DefaultLowerMarkersColor = new Color(0,204,204);
	/**
	 * A grey value must be strictly above this to join the grown region. It is taken from the
	 * newest pending request in regionGrow, stored as the int value of attribute 1505, and read
	 * back by loadRegionGrowThresholdAndSeedPoint.
	 */
	private int m_RegionGrowThreshold = 0;
	/**
	 * Radius in millimetres. modifyLimitingRadius clamps it to 1 to 10, and it returns to 5
	 * whenever a new image arrives through event 2.
	 */
	private double m_LimitingRadius = 5.0;
	/**
	 * Colour triples passed to getSlicePixels for the cut images. The alpha byte written with them
	 * is always 127.
	 */
	byte[] m_LimitingVolumeRGB = new byte[]{ (byte)0, (byte)0, (byte)127 };
	byte[] m_UpperJawVolumeRGB = new byte[]{ (byte)255, (byte)51, (byte)255 };
	byte[] m_LowerJawVolumeRGB = new byte[]{ (byte)0, (byte)127, (byte)0 };
	/**
	 * Painting with drawSphere only marks voxels whose grey value is at least this number; erasing
	 * ignores it. A non-zero segmentation-threshold property replaces the default in the
	 * constructor.
	 */
	private int m_VoxelPaintingThreshold = 1000;
	private int m_RemoveVoxelsThreshold = 1200; // region growing will remove painted voxels that are below this threshold
	/**
	 * Set by painting, seed changes, loading and entering segmentation mode. It is cleared only
	 * when a region grow publishes its result.
	 */
	private boolean m_RegionGrowDataChanged = false;
	private javax.vecmath.Matrix4d m_CalibrationMatrix;
	/**
	 * One bit per voxel at index z*ys*xs + y*xs + x. It is null outside segmentation mode until
	 * setJawSegmentationMode, resetRegionGrowStartingVolume or a region grow allocates it.
	 */
	BitSet m_regionGrowStartingVolume;
	int m_xs;
	int m_ys;
	int m_zs;
	double m_pixelSizeMM;
	/**
	 * Indexed [z][y*xs + x]. After a region grow, a voxel inside the region holds its grey value
	 * and every other voxel holds 0.
	 */
	short[][] m_LowerJawSegmentation;
	short[][] m_UpperJawSegmentation;
	Point3d m_regionGrowSeedPoint;
	private boolean m_simulatedTracking = RxProperties.getBoolProperty(RxProperties.KEY_B_SIMULATED_JAW_TRACKING);
	
	private ImageController m_ImageController;
	private JTPersistence m_Persistence;
	private FadingInfoDialog m_InfoDialog;
	
	/**
	 * Voxel coordinates, at most ten entries. addSphereCenterPoint enforces the limit, and
	 * sortSphereCenterPoints reorders the list in place.
	 */
	private ArrayList<Point3d> m_trackingCenterPointsInVox; // The centers present and marked as the tracking points by the user
	private ArrayList<Point3d> m_upperJawSphereCenterPointsInMM; // as above but for the upper jaw
	private ArrayList<Point3d> m_lowerJawSphereCenterPointsInMM; // as above but for lower jaw
	private boolean m_jawTrackingInProgress;
	
	/**
	 * Only the mesh-generation thread is kept here. isSegmenting reports whether it is alive; the
	 * region-grow worker is not tracked.
	 */
	Thread m_MarchingCubeThread;
	
	/**
	 * Copies the volume size and pixel size from the controller and starts listening for image
	 * changes. Painted voxels and meshes are loaded later, on image-change event 2.
	 */
	public JawTrackingController(ImageController imageController)
	{
		m_ImageController = imageController;
		m_Persistence = new JTPersistence( m_ImageController );
		imageController.addImageChangeListener(this);
		m_xs = imageController.getSizeX();
		m_ys = imageController.getSizeY();
		m_zs = imageController.getSizeZ();
		m_pixelSizeMM = imageController.getPixelSizeMM();
		m_regionGrowStartingVolume = null;
		m_LowerJawSegmentation = null;
		m_UpperJawSegmentation = null;
		m_regionGrowSeedPoint = null;
		m_trackingCenterPointsInVox = new ArrayList<Point3d>();
		m_simulatedTracking = RxProperties.getBoolProperty(RxProperties.KEY_B_SIMULATED_JAW_TRACKING);
		if (RxProperties.getIntProperty(RxProperties.KEY_N_SEGMENTATION_THRESHOLD) != 0)
			m_VoxelPaintingThreshold = RxProperties.getIntProperty(RxProperties.KEY_N_SEGMENTATION_THRESHOLD);
		m_jawTrackingInProgress = false;
		// Shown by addSphereCenterPoint when sphere fitting throws.
		m_InfoDialog = new FadingInfoDialog( imageController.getFrame(), "Tracking sphere adding", "<html>Failed to locate marker center point or point already selected." );
	}
	
	// Getters and Setters
	
	public int getXS() { return m_xs; }
	public int getYS() { return m_ys; }
	public int getZS() { return m_zs; }
	public double getPixelSizeMM() { return m_pixelSizeMM; }
	
	/**
	 * Entering the mode turns the stored marker points into voxel tracking points, reloads the
	 * saved threshold and seed, rebuilds the painted BitSet and takes meshes and markers out of
	 * the scene. Leaving it stops the tracking flag and drops the segmentation arrays, the painted
	 * volume and the seed.
	 */
	public void setJawSegmentationMode( boolean mode )
	{
		if( mode )
		{
			// A fresh list, so points from an earlier session are not kept. getLowerMarkerPoints
			// and getUpperMarkerPoints never return null, so the checks below always pass.
			m_trackingCenterPointsInVox = new ArrayList<Point3d>();
			Markers2D markersLower = getLowerMarkerPoints( true );
			Markers2D markersUpper = getUpperMarkerPoints( true );
			if (markersLower != null)
				m_trackingCenterPointsInVox.addAll( markersLower.getMarkers() );
					
			if (markersUpper != null)
				m_trackingCenterPointsInVox.addAll( markersUpper.getMarkers() );
			
			loadRegionGrowThresholdAndSeedPoint();
			// Reads m_RegionGrowStartingVolumeAsIndexList, which loadPaintedVoxelsData fills on
			// image load and saveRegionGrowInitialData refreshes after a run.
			convertIndexListToRegionGrowStartingVolume();
			
			m_RegionGrowDataChanged = true;
			detachAll();
			
			fireModelChangeEvent( 16, null );
		}
		else
		{
			m_jawTrackingInProgress = false;
			resetSegmentationData();
			m_regionGrowSeedPoint = null;
			
			fireModelChangeEvent( 20, false );
		}
	}
	
	public void jawSegmentationStartingVolumeChanged() {
		fireModelChangeEvent( 16, null );
	}
	
	/**
	 * Leaves both segmentations and the painted volume null. drawRegionGrowStartingVolumeSphere
	 * then does nothing and the cut-image getters return null until a region grow or mode change
	 * rebuilds them.
	 */
	public void resetSegmentationData()
	{
		RxLogWriter.LOG.debug( "Reseting volume segmentation data..." );
		m_LowerJawSegmentation = new short[0][0];
		m_UpperJawSegmentation = new short[0][0];
		m_regionGrowStartingVolume = new BitSet();
		m_LowerJawSegmentation = null;
		m_UpperJawSegmentation = null;
		m_regionGrowStartingVolume = null;
	}
		
	/**
	 * Walks every voxel with a running linear index and a cursor into the index list. Whenever the
	 * running index equals the next listed entry, that bit is set and the cursor moves on. The
	 * list must be ascending, as saveRegionGrowInitialData writes it. With the list {3, 7}, bits 3
	 * and 7 are set and the method returns right after 7. A null or empty list leaves an all-clear
	 * BitSet sized for the volume.
	 */
	private void convertIndexListToRegionGrowStartingVolume() {

		m_regionGrowStartingVolume = new BitSet( m_xs * m_ys * m_zs );
		if( m_RegionGrowStartingVolumeAsIndexList == null || m_RegionGrowStartingVolumeAsIndexList.length <= 0 )
			return;
		int index = -1;
		int indexListIndex = 0;
		int indexInList = m_RegionGrowStartingVolumeAsIndexList[0];
		for( int z = 0; z < m_zs; z++ )
		for( int xy = 0; xy < m_xs * m_ys; xy++ )
		{
			// The pre-increment makes the first voxel compare as 0. The running index always
			// equals z*ys*xs + xy, the bit position set below.
			if( indexInList == ++index )
			{
				m_regionGrowStartingVolume.set( z * m_ys * m_xs + xy, true );
				indexListIndex++;
				// Returns once the last listed index is used, so the rest of the volume is not
				// scanned and the list is never read past its end.
				if( indexListIndex == m_RegionGrowStartingVolumeAsIndexList.length )
					return;
				indexInList = m_RegionGrowStartingVolumeAsIndexList[indexListIndex];
			}
		}
	}
	
	/**
	 * True only while mesh generation runs; a region grow in progress does not count.
	 */
	public boolean isSegmenting()
	{
		if( m_MarchingCubeThread != null && m_MarchingCubeThread.isAlive() )
			return true;
		else
			return false;
	}
	
	public boolean isSimulatedTracking()
	{
		return m_simulatedTracking;
	}
	
	/**
	 * Converts millimetres to voxels and applies the caller's scale. For example, 5 mm with a 0.25
	 * mm pixel and scale 2 gives 5 / 0.25 * 2 = 40.
	 */
	public double getLimitingRadius( double scaleFactor )
	{
		double radius = ( m_LimitingRadius / m_pixelSizeMM ) * scaleFactor;
		return radius;
	}
	
	/**
	 * Clamps the result to 1 to 10 mm: 9.5 + 1 gives 10, and 1.5 - 2 gives 1.
	 */
	public void modifyLimitingRadius( double diff )
	{
		double radius = m_LimitingRadius + diff;
		if( radius < 1.0 )
			m_LimitingRadius = 1.0;
		else if( radius > 10.0 )
			m_LimitingRadius = 10.0;
		else
			m_LimitingRadius = radius;
	}
	
	/**
	 * The replace question is asked on the calling thread before the worker starts. The worker
	 * blocks model edits with event 21, rebuilds meshes and markers, saves the painted data, and
	 * then switches modules on the Swing thread. When saveOnlyVoxels is set, only the event
	 * sequence and the optional save run, and the surgery module is selected.
	 */
	public void finishJawSegmentationAndGenerateMeshes( final boolean jawTrackingSegmentation, final boolean jawSegmentationSkipped, final boolean saveOnlyVoxels )
	{
		final boolean override;
		if( !jawSegmentationSkipped )
		{
			int result = 0;
			// result is 0, the value of JOptionPane.YES_OPTION. override is therefore true when no
			// segmented jaws are stored or the user answers yes. When segmentation was skipped,
			// nothing old is deleted, no mesh is built and no initial data is saved.
			override = !m_Persistence.hasSegmentedJaws() || JOptionPane.showConfirmDialog( null, ResImg3D.MSG_REPLACE_EXISTING_SEGMENTATIONS, ResImg3D.MSG_WARNING, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE ) == result;
		}
		else
			override = false;
		
		m_MarchingCubeThread = new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
					// Event 21 with true and false brackets the work. The catch block also sends
					// false, so an exception mid-way still releases the block.
					fireModelChangeEvent( 21, true ); // Dont let anyone modify anything
					if( override )
						m_Persistence.deleteJawSegmentations();
					
					detachAll();
					fireModelChangeEvent( 24 );
					fireModelChangeEvent( 23 );
					// Measurements are deleted and then reloaded from persistence, so listeners
					// told by event 34 see the state after deletion.
					m_Persistence.deleteAllMeasurements();
					m_Persistence.loadMeasurements();
					fireModelChangeEvent( 34 );
					if( saveOnlyVoxels )
						fireModelChangeEvent( 39 );
					
					if( !saveOnlyVoxels )
					{
						if( override )
						{
							generateUpperJawMesh( m_DefaultUpperJawColor );
							generateLowerJawMesh( m_DefaultLowerJawColor );
						}
						// Markers are stored only with exactly ten tracking points, the number
						// sortSphereCenterPoints needs to split them five and five.
						if( m_trackingCenterPointsInVox != null && m_trackingCenterPointsInVox.size() == 10 )
						{
							generateSphereCenterPointsInMM();
							// The last argument is true when either jaw mesh is missing, for
							// example when only markers are saved because override was false.
							m_Persistence.addMarkerPoints( m_upperJawSphereCenterPointsInMM, m_lowerJawSphereCenterPointsInMM, m_DefaultUpperMarkersColor, m_DefaultLowerMarkersColor, ( m_LowerJawMesh == null || m_UpperJawMesh == null ) );
						}
					}
					// The painted volume, threshold and seed are saved only when this run replaced
					// the stored segmentations.
					if( override )
						saveRegionGrowInitialData();
				
					fireModelChangeEvent( 21, false ); // Release the event blocking
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching( e );
					fireModelChangeEvent( 21, false ); // Release the event blocking also if interrupted in the middle
				}
				
				// Making changes to the gui must be done in the awt event thread:
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// Runs even after an exception in the worker. In the normal path it
						// reloads the scene from persistence through resetData, so the meshes just
						// built are replaced by their stored copies.
						if( !saveOnlyVoxels )
						{
							m_ImageController.updateCurrentImage();
							resetData();
							
							if( jawTrackingSegmentation )
								m_ImageController.selectJawTrackingModule();
						}
						else
							m_ImageController.selectSurgeryModule();
					}
				});
			}
		});
		m_MarchingCubeThread.start();
	}
	
	/**
	 * Persistence removes the stored results first; resetData then finds no shapes or markers and
	 * sets the branches to null.
	 */
	public void deleteSegmentationResults()
	{
		m_Persistence.deleteSegmentationResults();
		resetData();
	}

	/**
	 * Removes the four branches from their parents but keeps the references. resetData and the
	 * mesh generators replace them later.
	 */
	private void detachAll()
	{
		if( m_UpperJawBranch != null )
			m_UpperJawBranch.detachParent();
		if( m_LowerJawBranch != null )
			m_LowerJawBranch.detachParent();
		if( m_UpperMarkerBranch != null )
			m_UpperMarkerBranch.detachParent();
		if( m_LowerMarkerBranch != null )
			m_LowerMarkerBranch.detachParent();
	}
	
	// Initializes our model, should be called before first use
	public void initialize()
	{
		loadRecords();
		
		fireModelChangeEvent( 25 );
	}
	
	public javax.vecmath.Matrix4d getCalibrationMatrix()
	{
		return m_CalibrationMatrix;
	}
	
	/**
	 * Kept locally and also written into the records. A later loadRecords replaces it with the
	 * last record's matrix.
	 */
	public void setCalibrationMatrix( javax.vecmath.Matrix4d m )
	{
		m_CalibrationMatrix = m;
		m_Persistence.setCalibrationMatrixToRecords( m );
	}
	
	// clears the whole model
	public void clearData()
	{
		detachAll();
		m_Persistence.reset();
		m_UpperJawMesh = null;
		m_UpperJawBranch = null;
		m_LowerJawMesh = null;
		m_LowerJawBranch = null;
		m_UpperMarkerBranch = null;
		m_LowerMarkerBranch = null;
		
		m_CalibrationMatrix = null;
		fireModelChanges();
	}
	
	// Does not clear measurements nor records
	public void resetData()
	{
		detachAll();
		
		// Upper jaw
		Shape3D shape = m_Persistence.loadJawShape3D(1);
		if( shape != null )
		{
			CSurfaceOverlay overlay = m_Persistence.getUpperJawOverlay();
			Color color = overlay.getColor();
			Appearance a = RxMeshTools.createJawAppearance(color);
			shape.setAppearance(a);
			m_UpperJawMesh = shape;
			m_UpperJawBranch = new RxBranchGroup();
			m_UpperJawBranch.setId( overlay.getId() );
			m_UpperJawBranch.setCapability( 14 );
			m_UpperJawBranch.setCapability( 17 );
			m_UpperJawBranch.setVisible( overlay.isVisible() );
			m_UpperJawBranch.addChild( shape );
			// Capabilities and children are set before compile, because Java 3D rejects capability
			// changes on compiled nodes.
			m_UpperJawBranch.compile();
		}
		else
		{
			m_UpperJawMesh = null;
			m_UpperJawBranch = null;
		}
		
		// An analogous procedure for the lower jaw..
		shape = m_Persistence.loadJawShape3D(2);
		if( shape != null )
		{
			CSurfaceOverlay overlay = m_Persistence.getLowerJawOverlay();
			Color color = overlay.getColor();
			Appearance a = RxMeshTools.createJawAppearance(color);
			shape.setAppearance(a);
			m_LowerJawMesh = shape;
			m_LowerJawBranch = new RxBranchGroup();
			m_LowerJawBranch.setId( overlay.getId() );
			m_LowerJawBranch.setCapability( 14 );
			m_LowerJawBranch.setCapability( 17 );
			m_LowerJawBranch.setVisible( overlay.isVisible() );
			m_LowerJawBranch.addChild( shape );
			m_LowerJawBranch.compile();
		}
		else
		{
			m_LowerJawMesh = null;
			m_LowerJawBranch = null;
		}
		
		// Upper markers, analogous procedure..
		m_upperJawSphereCenterPointsInMM = m_Persistence.loadMarkerPoints(59);
		if( m_upperJawSphereCenterPointsInMM != null && !m_upperJawSphereCenterPointsInMM.isEmpty() )
		{
			CAnnotation annotation = m_Persistence.getUpperMarkersAnnotation();
			m_UpperMarkerBranch = createMarkerBranch( m_upperJawSphereCenterPointsInMM, annotation.getColor()  );
			m_UpperMarkerBranch.setId( annotation.getIdentifierId() );
			m_UpperMarkerBranch.setVisible( annotation.isVisible() );
			m_UpperMarkerBranch.compile();
		}
		else
			m_UpperMarkerBranch = null;
		
		// lower..
		m_lowerJawSphereCenterPointsInMM = m_Persistence.loadMarkerPoints(60);
		if( m_lowerJawSphereCenterPointsInMM != null && !m_lowerJawSphereCenterPointsInMM.isEmpty() )
		{
			CAnnotation annotation = m_Persistence.getLowerMarkersAnnotation();
			m_LowerMarkerBranch = createMarkerBranch( m_lowerJawSphereCenterPointsInMM, annotation.getColor() );
			m_LowerMarkerBranch.setId( annotation.getIdentifierId() );
			m_LowerMarkerBranch.setVisible( annotation.isVisible() );
			m_LowerMarkerBranch.compile();
		}
		else
			m_LowerMarkerBranch = null;
		
		fireModelChangeEvent( 24 );
		fireModelChangeEvent( 23 );
		
		loadRecords();
		fireModelChangeEvent( 25 );
		
		m_Persistence.loadMeasurements();
		fireModelChangeEvent( 26 );
	}
	
	/**
	 * The calibration matrix is reset to null first, so with no records it stays null. Otherwise
	 * the last record in the list supplies it.
	 */
	private void loadRecords()
	{
		m_Persistence.loadRecords();
		
		m_CalibrationMatrix = null;
		ArrayList<Record> records = m_Persistence.getRecords();
		if( records != null && records.size() > 0 )
			m_CalibrationMatrix =  records.get( records.size()-1 ).getCalibrationMatrix();
	}
	
	public void fireModelChanges()
	{
		fireModelChangeEvent( 23 );
		fireModelChangeEvent( 24 );
		fireModelChangeEvent( 25 );
		fireModelChangeEvent( 26 );
	}
	
	public int getVoxelPaintingThreshold()
	{
		return m_VoxelPaintingThreshold;
	}
	
	/**
	 * Each point gets its own TransformGroup translated to the point, with a sphere of radius 5.9
	 * under it. The points are millimetre positions from the marker lists, and the Vector3f copy
	 * narrows them to float.
	 */
	private RxBranchGroup createMarkerBranch( ArrayList<Point3d> points, Color color )
	{
		RxBranchGroup bg = new RxBranchGroup();
		bg.setCapability( 17 );
		 
		for( int i=0; i<points.size(); i++ )
		{
			RxLogWriter.LOG.debug( "Creating a point in scene at: " + points.get(i) );
			TransformGroup tg = new TransformGroup();
			Transform3D t = new Transform3D();
			Vector3f v = new Vector3f( points.get( i ) );
			t.setTranslation( v );
			tg.setTransform( t );

			Sphere sphere = new Sphere( 5.9f );
			Appearance a = createMarkerAppearance( color );
			sphere.setAppearance( a );
			tg.addChild( sphere );
			bg.addChild( tg );
		}
		return bg;
	}
	
	/**
	 * The id is compared with both overlays independently. A match updates the stored colour,
	 * refreshes that jaw's 2D cache and replaces the mesh appearance. The matching mesh must be
	 * non-null at that point.
	 */
	public void setJawColor(int id, Color color )
	{
		CSurfaceOverlay overlay = m_Persistence.getUpperJawOverlay();
		if( overlay != null && overlay.getId() == id )
		{
			overlay.setColor( color );
			m_Persistence.updateUpper2DCache();
			Appearance a = RxMeshTools.createJawAppearance(color);
			m_UpperJawMesh.setAppearance(a);
			fireModelChangeEvent( 23 );
		}
		overlay =  m_Persistence.getLowerJawOverlay();
		if( overlay != null && overlay.getId() == id )
		{
			overlay.setColor( color );
			m_Persistence.updateLower2DCache();
			Appearance a = RxMeshTools.createJawAppearance(color);
			m_LowerJawMesh.setAppearance(a);
			fireModelChangeEvent( 23 );
		}
	}
	
	/**
	 * The marker branch is compiled, so instead of changing its appearance the branch is rebuilt
	 * with the new colour. It is taken from its Switch parent and the new branch is attached to
	 * that same parent. Nothing happens when the branch is null.
	 */
	public void setMarkerColor(int id, Color color )
	{
		CAnnotation canno = m_Persistence.getUpperMarkersAnnotation();
		if( canno != null && canno.getIdentifierId() == id && m_UpperMarkerBranch != null )
		{
			canno.setColor( color );
			Switch parent = m_UpperMarkerBranch.getParent();
			m_UpperMarkerBranch.detachParent();
			m_UpperMarkerBranch = createMarkerBranch( m_upperJawSphereCenterPointsInMM, canno.getColor() );
			m_UpperMarkerBranch.setId( canno.getIdentifierId() );
			m_UpperMarkerBranch.setVisible( canno.isVisible() );
			m_UpperMarkerBranch.compile();
			m_UpperMarkerBranch.attachToParent( parent );
			fireModelChangeEvent( 24 );
		}
		canno = m_Persistence.getLowerMarkersAnnotation();
		if( canno != null && canno.getIdentifierId() == id && m_LowerMarkerBranch != null )
		{
			canno.setColor( color );
			Switch parent = m_LowerMarkerBranch.getParent();
			m_LowerMarkerBranch.detachParent();
			m_LowerMarkerBranch = createMarkerBranch( m_lowerJawSphereCenterPointsInMM, canno.getColor() );
			m_LowerMarkerBranch.setId( canno.getIdentifierId() );
			m_LowerMarkerBranch.setVisible( canno.isVisible() );
			m_LowerMarkerBranch.compile();
			m_LowerMarkerBranch.attachToParent( parent );
			fireModelChangeEvent( 24 );
		}
	}
	
	/**
	 * An id of 0 applies to both jaws. Event 27 fires at most once, even when both change.
	 */
	public void setJawVisible(int id, boolean visible )
	{
		boolean jawChanged = false;
		CSurfaceOverlay overlay = m_Persistence.getUpperJawOverlay();
		if( overlay != null && (overlay.getId() == id || id == 0) )
		{
			overlay.setVisible( visible );
			m_UpperJawBranch.setVisible( visible );
			jawChanged = true;
		}
		overlay =  m_Persistence.getLowerJawOverlay();
		if( overlay != null && (overlay.getId() == id || id == 0) )
		{
			overlay.setVisible( visible );
			m_LowerJawBranch.setVisible( visible );
			jawChanged = true;
		}
		if( jawChanged )
			fireModelChangeEvent( 27 );
	}
	
	/**
	 * Same rule as setJawVisible: id 0 matches both marker sets. The branch of any matching
	 * annotation must exist.
	 */
	public void setMarkerVisible(int id, boolean visible )
	{
		boolean markersChanged = false;
		CAnnotation canno = m_Persistence.getUpperMarkersAnnotation();
		if( canno != null && ( canno.getIdentifierId() == id || id == 0 ) )
		{
			canno.setVisible( visible );
			m_UpperMarkerBranch.setVisible( visible );
			markersChanged = true;
		}
		canno = m_Persistence.getLowerMarkersAnnotation();
		if( canno != null && ( canno.getIdentifierId() == id || id == 0 ) )
		{
			canno.setVisible( visible );
			m_LowerMarkerBranch.setVisible( visible );
			markersChanged = true;
		}
		if( markersChanged )
			fireModelChangeEvent( 27 );
	}
	
	/**
	 * If sorting throws because fewer than ten points exist, the error is logged and both lists
	 * stay empty, so empty marker lists are produced.
	 */
	private void generateSphereCenterPointsInMM()
	{
		ArrayList<Point3d> upperJawSphereCenterPoints = new ArrayList<Point3d>();
		ArrayList<Point3d> lowerJawSphereCenterPoints = new ArrayList<Point3d>();
		
		try
		{
			sortSphereCenterPoints( upperJawSphereCenterPoints, lowerJawSphereCenterPoints );
		}
		catch( Exception e )
		{
			RxLogWriter.LOG.debug( e.getStackTrace() );
		}
		
		m_upperJawSphereCenterPointsInMM = invertAndScaleCenterPointsVoxelToMillimeter( upperJawSphereCenterPoints );
		m_lowerJawSphereCenterPointsInMM = invertAndScaleCenterPointsVoxelToMillimeter( lowerJawSphereCenterPoints );	
	}
	
	/**
	 * Changes each given point in place and returns the same objects. z is flipped to zs - z and
	 * then the point is scaled to millimetres. With zs = 400 and a 0.2 mm pixel, (100, 50, 150)
	 * becomes (100, 50, 250) and then (20, 10, 50). Called from generateSphereCenterPointsInMM,
	 * these objects are also entries of m_trackingCenterPointsInVox.
	 */
	public ArrayList<Point3d> invertAndScaleCenterPointsVoxelToMillimeter( ArrayList<Point3d> pointsInVoxels )
	{
		ArrayList<Point3d> pointsInMM = new ArrayList<Point3d>();
		for( Point3d p: pointsInVoxels )
		{
			p.z = m_zs - p.z;
			p.scale( m_pixelSizeMM );
			pointsInMM.add( p );
		}
		return pointsInMM;		
	}
	
	// Sorts the list by z value, then makes a cut and
	// sorts both by x value. So both initial
	// lists are now sorted
	private void sortSphereCenterPoints( ArrayList<Point3d> upper, ArrayList<Point3d> lower ) throws Exception {
		
		if ( m_trackingCenterPointsInVox.size() < 10 )
			throw new Exception( "Cannot sort when less than 10 center points!");
		
		Comparator<Point3d> compareZ = new Comparator<Point3d>() { // by z value
			public int compare(Point3d a, Point3d b) {
				if (a.z < b.z)
					return -1;
				else if (a.z > b.z)
					return 1;
				else return 0;
			}
		};
		Comparator<Point3d> compareX = new Comparator<Point3d>() { // by x value
			public int compare(Point3d a, Point3d b) {
				if (a.x < b.x)
					return -1;
				else if (a.x > b.x)
					return 1;
				else return 0;
			}
		};
		// Sorts the shared tracking list itself, so its order changes for every later reader.
		Collections.sort(m_trackingCenterPointsInVox, compareZ);

		for (int i=0; i<5; i++) {
			upper.add(m_trackingCenterPointsInVox.get(i));
			lower.add(m_trackingCenterPointsInVox.get(i+5));
		}

		// Each jaw's five points end up ordered by x, so they are stored in a fixed left-to-right
		// order.
		Collections.sort(upper, compareX);
		Collections.sort(lower, compareX);
			
	}
	
	// Number of marker points. If 10, both upper & lower markers are added
	public int getMarkerPointCount() {
		return m_trackingCenterPointsInVox.size();
	}
	
	/**
	 * Returns the live list; changes made by the caller affect this controller.
	 */
	public ArrayList<Point3d> getTrackingCenterPointsInVoxels()
	{
		return m_trackingCenterPointsInVox;
	}
	
	// Tracking points are always in voxels!
	public Markers2D getLowerTrackingCenterPoints( boolean inMillimeters ) {
		ArrayList<Point3d> points = new ArrayList<Point3d>();
		if( m_trackingCenterPointsInVox != null && !m_trackingCenterPointsInVox.isEmpty() )
		{
			for( Point3d p : m_trackingCenterPointsInVox ) {
				if( !isUpperTrackingPoint( p ) )
				{
					if( inMillimeters )
					{
						Point3d pmm = new Point3d( p );
						pmm.z = (float)m_zs - pmm.z; // invert coordinates as in dicom
						pmm.scale( (float)m_ImageController.getPixelSizeMM() );
						points.add( pmm );
					}
					else
						points.add( p );
				}
			}
		}

		Markers2D markers = new Markers2D( points, getDefaultLowerMarkerColor(), true );
		return markers;
	}

	public Markers2D getUpperTrackingCenterPoints( boolean inMillimeters ) {
		ArrayList<Point3d> points = new ArrayList<Point3d>();
		if( m_trackingCenterPointsInVox != null && !m_trackingCenterPointsInVox.isEmpty() )
		{
			for( Point3d p : m_trackingCenterPointsInVox ) {
				if( isUpperTrackingPoint( p ) )
				{
					if( inMillimeters )
					{
						Point3d pmm = new Point3d( p );
						pmm.z = (float)m_zs - pmm.z; // invert coordinates as in dicom
						pmm.scale( (float)m_ImageController.getPixelSizeMM() );
						points.add( pmm );
					}
					else
						points.add( p );
				}
			}
		}
		Markers2D markers = new Markers2D( points, getDefaultUpperMarkerColor(), true );
		return markers;
	}
	
	/**
	 * Reverses invertAndScaleCenterPointsVoxelToMillimeter on copies of the stored points: scale
	 * by 1/pixel, then z = zs - z. With a 0.2 mm pixel and zs = 400, (20, 10, 50) becomes (100,
	 * 50, 250) and then (100, 50, 150). Millimetre mode hands out the stored objects.
	 */
	public Markers2D getLowerMarkerPoints( boolean inVoxels )
	{
		CAnnotation anno = m_Persistence.getLowerMarkersAnnotation();
		if( m_lowerJawSphereCenterPointsInMM == null || anno == null )
		{
			return new Markers2D();
		}
		else
		{
			ArrayList<javax.vecmath.Point3d> points = new ArrayList<javax.vecmath.Point3d>();

			double scaleVal = 1.0 / m_ImageController.getPixelSizeMM();

			for( javax.vecmath.Point3d pmm : m_lowerJawSphereCenterPointsInMM )
			{
				if( inVoxels )
				{
					javax.vecmath.Point3d pvox = new javax.vecmath.Point3d( pmm );
					pvox.scale( scaleVal );
					pvox.z = (float)m_zs - pvox.z;
					points.add( pvox );
				}
				else
					points.add( pmm );
			}
			return new Markers2D( points, anno.getColor(), anno.isVisible() );
		}
	}
	
	public Markers2D getUpperMarkerPoints( boolean inVoxels )
	{
		CAnnotation anno = m_Persistence.getUpperMarkersAnnotation();
		ArrayList<javax.vecmath.Point3d> points = new ArrayList<javax.vecmath.Point3d>();
		if( m_upperJawSphereCenterPointsInMM != null && anno != null  )
		{
			double scaleVal = 1.0 / m_ImageController.getPixelSizeMM();
			for( javax.vecmath.Point3d pmm : m_upperJawSphereCenterPointsInMM )
			{
				if( inVoxels )
				{
					javax.vecmath.Point3d pvox = new javax.vecmath.Point3d( pmm );
					pvox.scale( scaleVal );
					pvox.z = (float)m_zs - pvox.z;
					points.add( pvox );
				}
				else
					points.add( pmm );
			}
			return  new Markers2D( points, anno.getColor(), anno.isVisible() );
		}
		else
			return new Markers2D();
	}
	
	/**
	 * The annotation colour is used when the annotation exists; otherwise the default magenta.
	 */
	public Color getUpperMarkerColor()
	{
		CAnnotation anno = m_Persistence.getUpperMarkersAnnotation();
		if( anno == null )
			return m_DefaultUpperMarkersColor;
		else
			return anno.getColor();
	}
	
	public Color getLowerMarkerColor()
	{
		CAnnotation anno = m_Persistence.getLowerMarkersAnnotation();
		if( anno == null )
			return m_DefaultLowerMarkersColor;
		else
			return anno.getColor();
	}
	
	public Color getDefaultUpperMarkerColor()
	{
		return m_DefaultUpperMarkersColor;
	}
	
	public Color getDefaultLowerMarkerColor()
	{
		return m_DefaultLowerMarkersColor;
	}
	
	public CSurfaceOverlay getUpperJawOverlay()
	{
		return m_Persistence.getUpperJawOverlay();
	}
	
	public CSurfaceOverlay getLowerJawOverlay()
	{
		return m_Persistence.getLowerJawOverlay();
	}
	
	public CAnnotation getUpperMarkersAnnotation()
	{
		return m_Persistence.getUpperMarkersAnnotation();
	}
	
	public CAnnotation getLowerMarkersAnnotation()
	{
		return m_Persistence.getLowerMarkersAnnotation();
	}
	
	public Shape3D getUpperJawMesh()
	{
		return m_UpperJawMesh;
	}
	
	public Shape3D getLowerJawMesh()
	{
		return m_LowerJawMesh;
	}
	
	public RxBranchGroup getUpperJawBranch()
	{
		return m_UpperJawBranch;
	}
	
	public RxBranchGroup getLowerJawBranch()
	{
		return m_LowerJawBranch;
	}
	
	public RxBranchGroup getUpperMarkerBranch()
	{
		return m_UpperMarkerBranch;
	}
	
	public RxBranchGroup getLowerMarkerBranch()
	{
		return m_LowerMarkerBranch;
	}
	
	/**
	 * Only clears the flag; stopTracking also stops capture.
	 */
	public void resetTracking()
	{
		m_jawTrackingInProgress = false;
	}
	
	public short[][] getLowerJawSegmentation()
	{
		return m_LowerJawSegmentation;
	}
	
	public short[][] getUpperJawSegmentation()
	{
		return m_UpperJawSegmentation;
	}
	
	// Region growing
	
	public BitSet getRegionGrowStartingVolume()
	{
		return m_regionGrowStartingVolume;
	}
	
	/**
	 * Does nothing while no painted volume exists, for example outside segmentation mode.
	 */
	public void drawRegionGrowStartingVolumeSphere( Point3d p, double r, boolean erase, String moduleKey )
	{
		if( m_regionGrowStartingVolume == null )
			return;
		else {
			drawSphere( m_regionGrowStartingVolume, p, r, erase );
			fireModelChangeEvent( 16, moduleKey );
		}
	}
	
	/**
	 * Paints or erases a ball into a [z][y*xs + x] array. The loop box runs from (int)(c - r - 1)
	 * to (int)(c + r + 2), exclusive, clamped to the volume. Only voxels closer than r count. With
	 * centre (10, 10, 10) and r = 2, x runs from 7 to 13; (11, 11, 10) at distance squared 2 is
	 * inside, and (12, 10, 10) at distance squared 4 is not. The image is read only when painting.
	 */
	public void drawSphere( short[][] data, Point3d p, double r, boolean erase )
	{
		if( data == null )
			return;
		
		m_RegionGrowDataChanged = true;
		
		short image[][] = null;
		if( m_ImageController != null )
			image = m_ImageController.getData();

		int xStart = Math.max( 0, (int)( p.x - r - 1 ) );
		int yStart = Math.max( 0, (int)( p.y - r - 1 ) );
		int zStart = Math.max( 0, (int)( p.z - r - 1 ) );
		int xEnd = Math.min( m_xs, (int)( p.x + r + 2 ) );
		int yEnd = Math.min( m_ys, (int)( p.y + r + 2 ) );
		int zEnd = Math.min( m_zs, (int)( p.z + r + 2 ) );

		double rSquared = r*r;

		byte val = erase ? (byte)0 : (byte)1;
		// Compares with "> threshold - 1", so a grey value equal to m_VoxelPaintingThreshold is
		// painted.
		int threshold = m_VoxelPaintingThreshold - 1;
		for( int z = zStart; z < zEnd; z++ )
		for( int y = yStart; y < yEnd; y++ )
		for( int x = xStart; x < xEnd; x++ )
		{
			Point3d p2 = new Point3d( x, y, z );
			if( p2.distanceSquared( p ) < rSquared )
				if( val == 0 || image[z][m_xs * y + x] > threshold )
					data[z][m_xs * y + x] = (short)val;
		}
	}
	
	/**
	 * Same ball test as the array version, with each voxel addressed as one bit at z*ys*xs + y*xs
	 * + x.
	 */
	public void drawSphere( BitSet data, Point3d p, double r, boolean erase )
	{
		if( data == null )
			return;
		
		m_RegionGrowDataChanged = true;
		
		short image[][] = null;
		if( m_ImageController != null )
			image = m_ImageController.getData();

		int xStart = Math.max( 0, (int)( p.x - r - 1 ) );
		int yStart = Math.max( 0, (int)( p.y - r - 1 ) );
		int zStart = Math.max( 0, (int)( p.z - r - 1 ) );
		int xEnd = Math.min( m_xs, (int)( p.x + r + 2 ) );
		int yEnd = Math.min( m_ys, (int)( p.y + r + 2 ) );
		int zEnd = Math.min( m_zs, (int)( p.z + r + 2 ) );

		double rSquared = r*r;

		byte val = erase ? (byte)0 : (byte)1;
		int threshold = m_VoxelPaintingThreshold - 1;
		for( int z = zStart; z < zEnd; z++ )
		for( int y = yStart; y < yEnd; y++ )
		for( int x = xStart; x < xEnd; x++ )
		{
			Point3d p2 = new Point3d( x, y, z );
			if( p2.distanceSquared( p ) < rSquared )
				if( val == 0 || image[z][m_xs * y + x] > threshold )
					data.set(z*m_ys*m_xs+y*m_xs+x, val==1 ? true : false );
		}
	}

	// forceAdd: skip the sphere fitting and use the given point as is
	public boolean addSphereCenterPoint( Point3d p, boolean forceAdd ) {
		final int max_number_of_spheres = 10; //hardcoded for now
		
		RxLogWriter.LOG.debug( p );
		
		Point3d accurateVoxelPoint = null;
		if( !forceAdd )
		{
			try
			{
				// The same pixel size is passed for all three axes, so voxels are treated as
				// cubes.
				JawTrackingSphereFitting sf = new JawTrackingSphereFitting( m_ImageController.getData(), 
						m_ImageController.getSizeX(), 
						m_ImageController.getSizeY(), 
						m_ImageController.getSizeZ(), 
						m_ImageController.getPixelSizeMM(), 
						m_ImageController.getPixelSizeMM(), 
						m_ImageController.getPixelSizeMM() );
				
				double[] startPointInMM = new double[3];
				startPointInMM[0] = p.x * m_ImageController.getPixelSizeMM();
				startPointInMM[1] = p.y * m_ImageController.getPixelSizeMM();
				startPointInMM[2] = p.z * m_ImageController.getPixelSizeMM();
				double[] accuratePointInMM = sf.fitSphere( startPointInMM );
				if( accuratePointInMM != null )
				{
					accurateVoxelPoint = new Point3d();
					accurateVoxelPoint.x = accuratePointInMM[0] / m_ImageController.getPixelSizeMM();
					accurateVoxelPoint.y = accuratePointInMM[1] / m_ImageController.getPixelSizeMM();
					accurateVoxelPoint.z = accuratePointInMM[2] / m_ImageController.getPixelSizeMM();
				}
			}
			catch( Exception e )
			{
				m_InfoDialog.setVisible( true );
				return false;
			}
		}
		else
			accurateVoxelPoint = p;
		
		// Sphere fitting returned null: no point was found, and no dialog is shown in this case.
		if( accurateVoxelPoint == null )
			return false;
		
		
		// Make sure the point has not been already marked:
		double proximityLimit = 10.0 / m_ImageController.getPixelSizeMM(); // voxels
		boolean replaced = false;
		
		for( int i=0; i<m_trackingCenterPointsInVox.size(); i++ )
		{
			Point3d alreadyMarkedPoint = m_trackingCenterPointsInVox.get( i );
			// Only the first point within range is replaced, so clicking near a marked sphere
			// refines its center rather than adding a duplicate.
			if( alreadyMarkedPoint.distance( accurateVoxelPoint ) < proximityLimit )
			{	
				m_trackingCenterPointsInVox.set( i, accurateVoxelPoint );
				replaced = true;
				break;
			}
		}
		if( !replaced )
		{
			if( m_trackingCenterPointsInVox.size() >= max_number_of_spheres )
				return false;
			m_trackingCenterPointsInVox.add( accurateVoxelPoint );
		}
		fireModelChangeEvent( 15 );
		
		return true;
	}
	
	/**
	 * List.remove uses Point3d.equals, which compares coordinates, so the first entry with the
	 * same x, y and z is removed. Event 15 fires even when nothing matched.
	 */
	public void deleteMarkerPoint(Point3d p) {
		if (m_trackingCenterPointsInVox != null) {
			m_trackingCenterPointsInVox.remove(p);
			fireModelChangeEvent( 15 );
		}
	}
	
	public void regionGrowFromStoredSeedPoint( int threshold )
	{
		if( m_regionGrowSeedPoint == null )
			return;
		regionGrow( threshold );
	}
	
	public void startNewRegionGrow( Point3d seedPoint, int threshold )
	{
		m_regionGrowSeedPoint = seedPoint;
		if( m_regionGrowSeedPoint != null )
			regionGrow( threshold );
	}
	
	/**
	 * Not overriding equals leaves identity comparison. The worker relies on that when it uses
	 * indexOf to find its own request.
	 */
	private class RegionGrowData
	{
		public final int threshold;
		public RegionGrowData( int threshold )
		{
			this.threshold = threshold;
		}
	}
	/**
	 * Used both as the lock and as the queue of pending thresholds. Only the request that makes
	 * the list one long starts a worker, and the list is cleared when a result is published.
	 */
	private final ArrayList<RegionGrowData> m_PendingRegionGrowData = new ArrayList<RegionGrowData>();
	
	/**
	 * Merges bursts of requests. Each call appends its threshold, and only the first call starts a
	 * worker. After each pass the worker checks whether its request is still the last one; if not,
	 * it runs again with the newest. With 500, then 600 and 700 arriving during the first pass,
	 * the second pass uses 700 and 600 is never computed. m_regionGrowSeedPoint must be set, as
	 * both callers above ensure.
	 */
	public void regionGrow( int lowerThreshold )
	{
		Thread regionGrower = null;
		
		// We need to start iterating only if we were the first.
		// Otherwise the currently running iterator gives us the
		// results we need.
		synchronized( m_PendingRegionGrowData )
		{
			m_PendingRegionGrowData.add( new RegionGrowData( lowerThreshold ) );
			RxLogWriter.LOG.debug( "Added region grow request. Number of requests = " + m_PendingRegionGrowData.size() );

			if( m_PendingRegionGrowData.size() == 1 )
			{
				// we were the first, time to initialize
				// the region grower
				
				fireModelChangeEvent( 21, true ); // Dont let anyone modify anything
				
				regionGrower = new Thread( new Runnable()
				{
					public void run()
					{
						RxLogWriter.LOG.debug( "Started new region grow thread." );
						// A missing painted volume is replaced by an all-clear one, so the copy
						// below can always read it.
						if( m_regionGrowStartingVolume == null )
							m_regionGrowStartingVolume = new BitSet( m_zs * m_ys * m_xs );

						short[][] tmpLowerJawSegmentation = null;
						short[][] tmpUpperJawSegmentation = null;

						RegionGrowData latestData = null;

						// Loops until a pass finishes whose request is still the newest.
						while( latestData == null )
						{
							if( tmpLowerJawSegmentation == null ) {
								tmpLowerJawSegmentation = new short[m_zs][m_xs * m_ys];
							}
							else
							{
								RxLogWriter.LOG.debug( "Region grow process re-started (init upper). " );
								for( int i=0; i<m_zs; i++ )
									for( int j=0; j<m_xs*m_ys; j++ )
										tmpLowerJawSegmentation[i][j] = 0;
							}

							synchronized( m_PendingRegionGrowData )
							{
								// Reads the newest request under the lock, so requests added
								// during the previous pass are seen here.
								latestData = m_PendingRegionGrowData.get( m_PendingRegionGrowData.size() - 1 );

								m_RegionGrowThreshold = latestData.threshold;
								RxLogWriter.LOG.debug( "Picked the last region grow data out of " + m_PendingRegionGrowData.size() + " data objects." );
							}


							// copy the painted voxels into the segmentation
							int minZ = 0;
							int i=0;
							for (i=0; i<m_zs; i++) {
								for (int j=0; j<m_xs*m_ys; j++) {
									if( m_regionGrowStartingVolume.get(i*m_ys*m_xs+j))
									{
										tmpLowerJawSegmentation[i][j] = 1; // fill region grow volume
									}
									else {
										tmpLowerJawSegmentation[i][j] = 0;
									}
								}
							}
							RxLogWriter.LOG.debug( "Found first non-empty plane at: " + minZ );

							// Initialize stack and set starting volume
							JTStack stack = new JTStack();
							JTStackXYZ xyz = new JTStackXYZ();
							// The seed is rounded to the nearest voxel with +0.5 and truncation.
							// It is marked whatever its grey value is.
							stack.push((int)(m_regionGrowSeedPoint.x+0.5), (int)(m_regionGrowSeedPoint.y+0.5), (int)(m_regionGrowSeedPoint.z+0.5));
							stack.peek(xyz);
							int ix = m_xs*xyz.y+xyz.x;
							tmpLowerJawSegmentation[xyz.z][ix] = 1;
							short[][] image = m_ImageController.getData();

							// Start region growing
							while (!stack.empty()) {
								// Pop one from stack
								stack.pop(xyz);
								// Analyze which direction is available for growing. Add possible voxels to stack and seg.
								int x = xyz.x;
								int y = xyz.y;
								int z = xyz.z;
								// Six-connected flood fill. A neighbour joins when it is still 0
								// and its grey value is strictly above the threshold; it is marked
								// as it is pushed, so no voxel is pushed twice. With threshold
								// 1200, a neighbour at 1201 joins and one at 1200 does not.
								int ix1 = m_xs*y+x;
								// x-direction
								if (x > 0 && tmpLowerJawSegmentation[z][ix1-1] == 0 && image[z][ix1-1] > m_RegionGrowThreshold) {
									// Each neighbour check tests the array bound first, so ix1 -
									// 1, ix1 + 1 and ix1 ± xs never leave the row or the slice.
									stack.push(x-1,y,z);
									tmpLowerJawSegmentation[z][ix1-1] = 1;
								}
								if (x < m_xs-1 && tmpLowerJawSegmentation[z][ix1+1] == 0 && image[z][ix1+1] > m_RegionGrowThreshold) {
									stack.push(x+1, y, z);
									tmpLowerJawSegmentation[z][ix1+1] = 1;
								}

								// y-direction
								if (y > 0 && tmpLowerJawSegmentation[z][ix1-m_xs] == 0 && image[z][ix1-m_xs] > m_RegionGrowThreshold) {
									stack.push(x, y-1, z);
									tmpLowerJawSegmentation[z][ix1-m_xs] = 1;
								}
								if (y < m_ys-1 && tmpLowerJawSegmentation[z][ix1+m_xs] == 0 && image[z][ix1+m_xs] > m_RegionGrowThreshold) {
									stack.push(x, y+1, z);
									tmpLowerJawSegmentation[z][ix1+m_xs] = 1;
								}

								// z-direction
								if (z > minZ && tmpLowerJawSegmentation[z-1][ix1] == 0 && image[z-1][ix1] > m_RegionGrowThreshold) {
									stack.push(x, y, z-1);
									tmpLowerJawSegmentation[z-1][ix1] = 1;
								}
								if (z < m_zs-1 && tmpLowerJawSegmentation[z+1][ix1] == 0 && image[z+1][ix1] > m_RegionGrowThreshold) {
									stack.push(x, y, z+1);
									tmpLowerJawSegmentation[z+1][ix1] = 1;
								}
							}

							RxLogWriter.LOG.debug( "Region grow process re-started (init upper)." );

							// Allocated on the first pass and reused on restarts. Every element is
							// overwritten below, so nothing from an earlier pass remains.
							if( tmpUpperJawSegmentation == null )
							{
								tmpUpperJawSegmentation = new short[m_zs][m_xs * m_ys];
							}
							// The upper jaw is everything above the threshold that is not in the lower jaw
							for (int z=0; z<m_zs; z++) {
								for (int pixel = 0; pixel < m_xs*m_ys; pixel++) {
									if (image[z][pixel] > m_RegionGrowThreshold && tmpLowerJawSegmentation[z][pixel] == 0)
										tmpUpperJawSegmentation[z][pixel] = 1; // fill region grow volume
									else
										tmpUpperJawSegmentation[z][pixel] = 0;
								}
							}
							// Erase the marker spheres from both segmentations:
							float radiusInVoxels = (float)( 10.0 / m_pixelSizeMM );
							for( Point3d p : m_trackingCenterPointsInVox )
							{
								drawSphere( tmpLowerJawSegmentation, p, radiusInVoxels, true );
								drawSphere( tmpUpperJawSegmentation, p, radiusInVoxels, true );
							}

							// Mark each voxel with the grey value
							for (int z=0; z<m_zs; z++) {
								for (int j=0; j<m_xs*m_ys; j++) {
									// Multiplying the 0/1 mask by the grey value leaves the grey
									// value inside the region and 0 elsewhere. isInside tests > 0,
									// and normalizeSegmentationData turns non-zero values back
									// into 1 before meshing.
									short greyValue = image[z][j];
									tmpLowerJawSegmentation[z][j] *= greyValue;
									tmpUpperJawSegmentation[z][j] *= greyValue;
								}
							}

							// indexOf finds this pass's request by identity. If it is still last,
							// no newer request arrived and the result is published; otherwise
							// latestData becomes null and the outer loop runs again with the
							// newest threshold.
							synchronized( m_PendingRegionGrowData )
							{
								// if the currently iterated data was the last
								// data we can update our representations
								if( m_PendingRegionGrowData.indexOf( latestData ) == m_PendingRegionGrowData.size() - 1 )
								{
									RxLogWriter.LOG.debug( "Region grow finishing." );
									m_LowerJawSegmentation = tmpLowerJawSegmentation;
									m_UpperJawSegmentation = tmpUpperJawSegmentation;
									// tmpLowerJawSegmentation is now the same array as
									// m_LowerJawSegmentation, so the clearing below changes the
									// published data.
									m_RemoveVoxelsThreshold = m_RegionGrowThreshold;
									
									// Painted voxels whose stored grey value is below the current
									// threshold are set to 0 in the lower jaw.
									if( m_regionGrowStartingVolume != null )
									{
										// clear painted voxels that are below the threshold
										for( int z=0; z<m_zs; z++ )
											for( int j=0; j<m_xs*m_ys; j++ )
												if( m_regionGrowStartingVolume.get( z * m_ys * m_xs + j ))
													if( tmpLowerJawSegmentation[z][j] < m_RemoveVoxelsThreshold )
														tmpLowerJawSegmentation[z][j] *= 0;
									}
									// Emptying the list lets the next regionGrow call see a size
									// of 1 and start a new worker.
									m_PendingRegionGrowData.clear();
									m_RegionGrowDataChanged = false;

									// Listeners are notified on the Swing thread; event 21 with
									// false releases the block set when the worker was started.
									SwingUtilities.invokeLater( new Runnable()
									{
										public void run()
										{
											fireModelChangeEvent( 17 );
											fireModelChangeEvent( 19 );
											fireModelChangeEvent( 21, false ); // Release the event blocking
										}
									});
								}
								else
									latestData = null;
							}
						}
					}
				});
			}
		}
		// Started only after leaving the synchronized block; the worker's first locked step would
		// otherwise wait for it.
		if( regionGrower != null )
		regionGrower.start();
	}
	
	
	
	
	
	// Returns true if we have exactly five points in the upper and five in the lower jaw
	public boolean doIHaveEnoughBalls() {
		// Checks the millimetre marker lists that generateSphereCenterPointsInMM or resetData
		// fill, not the voxel tracking list.
		if (m_upperJawSphereCenterPointsInMM != null && m_upperJawSphereCenterPointsInMM.size() == 5 &&
			m_lowerJawSphereCenterPointsInMM != null && m_lowerJawSphereCenterPointsInMM.size() == 5)
		{
			return true;
		}
		else {
			return false;
		}
	}

	
	/**
	 * @return A IPC error/status value: IPCTools.IPC_ERROR_xx
	 */
	int initializeTracking() {
		// Return codes come from this method: 8 when there are not five markers per jaw, 0 on
		// success or when an algorithm already exists. On the PROMAX path: 100 for no host, 101
		// when the connection test fails, 102 when no calibration bytes arrive, 3 when decoding
		// fails, 5 when construction fails, and 1 for any other exception.
		if( !doIHaveEnoughBalls() )
			return 8;
		else if( m_jawTrackingAlgorithm != null )
		{
			return 0; /* IPC Success */
		}
		
			if( m_JawTrackingAlgorithmType != JawTrackingAlgorithmType.JT_ALGORITHM_PMII )
			{
				try {
					// Host and port are read from local setting 1. An empty host returns 100
					// before any network access.
					String host = CLocalSettings.getStringVal( 1, true );
					int port = CLocalSettings.getIntVal( 1 );
					
					if(  host == null || host.length() == 0 ) {
						return 100;
					}
					
					// Test connection first
					
					RxLogWriter.LOG.debug( "Testing connection to " + host + ":" + port );
					// testConnection returns null only when a socket could connect; any message
					// counts as failure.
					String err = testConnection( host, port );
					RxLogWriter.LOG.debug( err );
					
					if( err != null ) {
						RxLogWriter.LOG.debug( "Connection attempt to " + host + ":" + port + " failed "  );
						return 101;
					}
					
					RxLogWriter.LOG.debug( "Connection OK to address " + host + ":" + port );
					
					NorreVia norreVia = new NorreVia(null, host, port);
					// The camera head calibration is read as bytes and decoded as UTF-8 text
					// before it is handed to the algorithm.
					byte[] cameraCalibrationInXMLByteArray = norreVia.readOpticalCameraHeadCalFile();
					String cameraCalibrationInXML = new String("");
		
					if( cameraCalibrationInXMLByteArray == null ) {
						return 102;
					}
					
					try {
						cameraCalibrationInXML = new String( cameraCalibrationInXMLByteArray, "UTF-8" );
					} catch (Exception e1) {
						return 3;
					}
			
					// creation step, checks camera connectivity also
	                try {
	            		// Catching Throwable maps errors as well as exceptions from construction
	            		// to code 5.
	            		m_jawTrackingAlgorithm = new JawTrackingJNAWrapper( cameraCalibrationInXML, norreVia ); 
	                } catch (Throwable t) {
	                	return 5;
	                }
	                return 0; /* IPC Success */
	                
				} catch ( Exception e ) {
					m_jawTrackingInProgress = false;
					return 1;
				}
			}
			else // No external servers required for PMII
			{
				m_jawTrackingAlgorithm = new JawTrackingPMIIAlgorithmAdapter();
				return 0; /* IPC Success */
			}
	
	}
	
	/**
	 * Opens a TCP socket to the address and closes it again. It returns null on success and a
	 * short message otherwise. Exceptions without a message become "Unknown Exception".
	 */
	private static String testConnection( String ip, int port )
    {   
		
		if( ip == null || ip.length() == 0 )
			return "Invalid host name";
        String errMsg = null;
        Socket socket = null;
        try
        {
            socket = new Socket();
            socket.setSoTimeout(3000);
            socket.connect( new InetSocketAddress( ip, port ));
        }
        catch( UnknownHostException ex ){
            errMsg = "Unknown host";
        }
        catch( SocketTimeoutException ex ){
            errMsg = "Socket timed out";
        }
        catch( NoRouteToHostException ex ){
            errMsg = "No route to host";
        }
        catch( Exception ex ){
            errMsg = ex.getMessage();
            if( errMsg == null )
            	errMsg = "Unknown Exception";
        }
        finally
        {
    		// The socket is closed whether connect succeeded or not; errors from close are ignored
    		// so the result is not changed.
    		try {
    			if( socket != null )
    				socket.close();
    		} catch (Exception e) {
    			// ignore
    		}
        }
        
        return errMsg;
        
    }
	
	/**
	 * Capture is stopped only when an algorithm exists; the flag is cleared in both cases.
	 */
	public void stopTracking()
	{
		if( m_jawTrackingAlgorithm != null )
			m_jawTrackingAlgorithm.stopCapture();
		m_jawTrackingInProgress = false;
	}
	
	public IJawTrackingAlgorithm getJawTrackingAlgorithm()
	{
		return m_jawTrackingAlgorithm;
	}
	
	public boolean isTracking() {
		return m_jawTrackingInProgress;
	}
	
	// for simulation purposes:
	public int getDummyTransformations( double[] upperJawTransformation, double[] lowerJawTransformation )
	{
		// Only the lower matrix is changed; the upper jaw always gets the identity.
		Matrix4d upperDummy = new Matrix4d();
		Matrix4d lowerDummy = new Matrix4d();
		upperDummy.setIdentity();
		lowerDummy.setIdentity();
		// t equals elapsed seconds times pi, so each sin(t) term repeats every 2 seconds. maxOpen
		// is 5 degrees in radians.
		double t = System.currentTimeMillis() * 0.001 * Math.PI * 2 * 0.5;
		double maxOpen = 5.0 * (Math.PI/180.0);
		lowerDummy.rotX( Math.sin( t )*maxOpen*0.5 + maxOpen );
		lowerDummy.rotY( Math.sin( 2*t )*maxOpen*1.0 + maxOpen );
		lowerDummy.rotZ( Math.sin( 0.5*t )*maxOpen*0.7 + maxOpen );
		// The z offset swings between -10 and 0 as sin(t) runs from 1 to -1.
		lowerDummy.setTranslation( new Vector3d( 0.0, 0.0, -5.0 - 5.0*Math.sin( t ) ));
		// Each array receives row i, column j at index i*4 + j, so the 16 values are in row-major
		// order.
		for( int j=0; j<4; j++ )
		for( int i=0; i<4; i++ )
		{
			upperJawTransformation[i*4+j] = upperDummy.getElement( i, j );
			lowerJawTransformation[i*4+j] = lowerDummy.getElement( i, j );
		}
		// The 60 ms pause spaces out the calls of a caller that polls in a loop.
		try { Thread.sleep( 60 ); } catch(InterruptedException e ) { RxLogWriter.LOG.catching( e ); };

		return 0; // everything is ok
	}
	
	@Override
	public void imageChangePerformed(ImageChangeEvent event)
	{
		// Only events whose source is an ImageController are handled. Event 2 reloads sizes and
		// painted data and rebuilds the scene; event 3 clears the model.
		if( event.getSource() instanceof ImageController)
		{
			ImageController imageController = (ImageController)event.getSource();

			int id = event.getID();
			if( id == 2 )
			{
				m_xs = imageController.getSizeX();
				m_ys = imageController.getSizeY();
				m_zs = imageController.getSizeZ();
				m_pixelSizeMM = imageController.getPixelSizeMM();
				m_LowerJawSegmentation = null;
				m_UpperJawSegmentation = null;
				
				// Must run before segmentation mode is entered, since setJawSegmentationMode
				// builds the BitSet from the list loaded here.
				loadPaintedVoxelsData();
				
				resetData();
				
				m_LimitingRadius = 5.0;
			}
			else if( id == 3 )
				clearData();
		}
	}
	
	@Override
	public void sliceChangePerformed( SliceChangeEvent event )
	{
		int id = event.getID();
		boolean changeOn = event.getChangeState();
		
		// Slice events 2 and 38 are forwarded as model event 20 with the same change state.
		if( id == 2 || id == 38 )
			fireModelChangeEvent( 20, changeOn );
		
		// Events 19 and 27 first empty the projection cache, so getPlaneSegmentationProjection
		// recomputes its outlines.
		if( id == 19 || id == 27 )
		{
			m_Persistence.emptyAllProjectionCache();
			fireModelChangeEvent( 20, changeOn );
		}
	}
	
	private Appearance createMarkerAppearance( Color color )
	{
		Appearance a = new Appearance();
		Color3f color3f = new Color3f( color );
		Material material = new Material();	
		material.setDiffuseColor( color3f );
		material.setSpecularColor( color3f );
		material.setShininess( 0.5f );
		a.setMaterial( material );
		return a;
	}
	
	/**
	 * Does nothing without a lower segmentation. It turns m_LowerJawSegmentation into 0/1 in
	 * place, halves each dimension, builds the surface at voxel size 2 * pixel, and stores
	 * vertices and indices as jaw 2 with the default colour. The shape shown uses the given colour
	 * and a newly obtained id.
	 */
	public void generateLowerJawMesh( Color color )
	{		
		if( m_LowerJawSegmentation == null )
			return;
		
		// Mesh marching cube algorithm
		MarchingCubes mc = new MarchingCubes(false, null);
		
		normalizeSegmentationData( m_LowerJawSegmentation );
		short temp[][] = downsample( m_LowerJawSegmentation, m_xs, m_ys, m_zs );
		
		// After downsampling, each cell holds minus the number of set voxels in its 2×2×2 block,
		// from 0 to -8. The level -4 therefore lies where half a block belongs to the jaw.
		mc.GenerateSurface(temp, (short) -4, m_xs / 2, m_ys / 2, m_zs / 2, 0, m_xs / 2, 0, m_ys / 2, 0, m_zs / 2,	(float) m_pixelSizeMM*2, (float) m_pixelSizeMM*2, (float) m_pixelSizeMM*2);
		int[] lowerJawIndices = mc.getCopyOfIndices();
		Point3f[] lowerJawVertices = mc.getCopyOfVertices();
		// Vertices and indices are copies taken before DeleteSurface below.
		m_Persistence.addJaw(lowerJawVertices, lowerJawIndices, m_DefaultLowerJawColor, 2);
		
		// Creation of the 3d-component
		Shape3D shape = new Shape3D();
		Appearance a = RxMeshTools.createJawAppearance(color);
		shape.setAppearance(a);
		shape.setCapability(0);
		shape.setCapability(1);
		shape.setCapability(15);
		shape.setGeometry( mc.getShape3D(1.0f) );

		mc.DeleteSurface();
		int id = getNewId();
		String strid = String.valueOf(id);
		shape.setName(strid);
		
		m_LowerJawMesh = shape;
		m_LowerJawBranch = new RxBranchGroup();
		m_LowerJawBranch.setCapability( 14 );
		m_LowerJawBranch.setCapability( 17 );
		m_LowerJawBranch.addChild( shape );
		m_LowerJawBranch.setVisible( true );
		m_LowerJawBranch.setId( id );
		m_LowerJawBranch.compile();
	}

	/**
	 * Downsamples the volume by two in each dimension, storing the negated sum of each 2x2x2 block.
	 */
	private short[][] downsample(short[][] image, int xs, int ys, int zs) {

		// Each output cell sums one 2×2×2 block of the input. Cells on the outer border of the
		// halved grid keep 0, because the loops run from 1 to size - 2. Odd sizes drop the last
		// input layer: xs = 401 gives 200 cells.
		int lowXS = xs/2;
		int lowYS = ys/2;
		int lowZS = zs/2;

		short[][] temp = new short[lowZS][lowXS*lowYS];

		for (int z=1; z<lowZS-1; z++) {
			for (int y=1; y<lowYS-1; y++) {
				for (int x=1; x<lowXS-1; x++) {
					int ix = xs*y*2+x*2;
					int sum = image[z*2][ix] + image[z*2][ix+1] + image[z*2][ix + xs] + image[z*2][ix+xs+1];
					sum += image[z*2+1][ix] + image[z*2+1][ix+1] + image[z*2+1][ix + xs] + image[z*2+1][ix+xs+1];
					// Negated, so a block with three set voxels stores -3 and an empty block
					// stores 0.
					temp[z][lowXS * y + x] = (short) -sum;
				}
			}
		}


		return temp;
	}

	/**
	 * Any non-zero value, such as a stored grey value, becomes 1, so downsampled sums count voxels
	 * rather than add grey values.
	 */
	private void normalizeSegmentationData( short[][] segmentation )
	{
		for( int i=0; i<m_zs; i++ )
			for( int j=0; j<m_xs*m_ys; j++ )
				if( segmentation[i][j] != 0 )
					segmentation[i][j] = 1;
	}
	
	/**
	 * The same steps as generateLowerJawMesh, stored as jaw 1. The new branch gets no id here;
	 * resetData later sets it from the overlay.
	 */
	public void generateUpperJawMesh( Color color )
	{
		if( m_UpperJawSegmentation == null )
			return;
		
		MarchingCubes mc = new MarchingCubes(false, null);
		
		normalizeSegmentationData( m_UpperJawSegmentation );
		short temp[][] = downsample( m_UpperJawSegmentation, m_xs, m_ys, m_zs );
		
		mc.GenerateSurface(temp, (short) -4, m_xs / 2, m_ys / 2, m_zs / 2, 0, m_xs / 2, 0, m_ys / 2, 0, m_zs / 2,	(float) m_pixelSizeMM*2, (float) m_pixelSizeMM*2, (float) m_pixelSizeMM*2);
		
		Point3f[] upperJawVertices = mc.getCopyOfVertices();
		int[] upperJawIndices = mc.getCopyOfIndices();
		
		m_Persistence.addJaw(upperJawVertices, upperJawIndices, m_DefaultUpperJawColor, 1);		
		
		// Creation of the 3d-component
		Shape3D shape = new Shape3D();
		Appearance a = RxMeshTools.createJawAppearance(color);
		shape.setAppearance(a);
		shape.setCapability(0);
		shape.setCapability(1);
		shape.setCapability(15);
		shape.setGeometry( mc.getShape3D(1.0f) );
		
		mc.DeleteSurface();

		m_UpperJawMesh = shape;
		m_UpperJawBranch = new RxBranchGroup();
		m_UpperJawBranch.setCapability( 14 );
		m_UpperJawBranch.setCapability( 17 );
		m_UpperJawBranch.addChild( shape );
		m_UpperJawBranch.setVisible( true );
		m_UpperJawBranch.compile();
	}

	public int getRegionGrowThreshold() {
		return m_RegionGrowThreshold;
	}

	public void addRecord( Record record )
	{
		m_Persistence.addRecord( record );
		
		fireModelChangeEvent( 25 );
	}
	
	public void addRecords( ArrayList<Record> records )
	{
		m_Persistence.addRecords( records );
		
		fireModelChangeEvent( 25 );
	}
	
	public void saveRecords()
	{
		m_ImageController.updateJawTrackingRecords();
		fireModelChangeEvent( 25 );
	}
	
	/**
	 * Converts the painted BitSet into an ascending list of set voxel indices and stores it as
	 * binary attribute 1506. The threshold and the seed, written as "x;y;z", go into attribute
	 * 1505. With no painted volume, an empty list is written.
	 */
	private void saveRegionGrowInitialData()
	{
		long startTime = System.currentTimeMillis();
		m_RegionGrowStartingVolumeAsIndexList = null;
		if( m_regionGrowStartingVolume != null )
		{
			// The list is built in scan order, so it is ascending, which
			// convertIndexListToRegionGrowStartingVolume requires when reading it back.
			ArrayList<Integer> indexes = new ArrayList<Integer>();
			int index = 0;
			for( int z = 0; z < m_zs; z++ )
			for( int xy = 0; xy < m_xs * m_ys; xy++ )
			{
				if( m_regionGrowStartingVolume.get( z * m_ys * m_xs + xy ))
					indexes.add( index );
				index++;
			}
			m_RegionGrowStartingVolumeAsIndexList = new int[indexes.size()];
			for( int i=0; i<m_RegionGrowStartingVolumeAsIndexList.length; i++ )
				m_RegionGrowStartingVolumeAsIndexList[i] = indexes.get( i );
		}
		
		int[] data = null;
		if( m_RegionGrowStartingVolumeAsIndexList == null )
			data = new int[]{};
		else
			data = m_RegionGrowStartingVolumeAsIndexList;
		
		byte[] fileBytes = null;
		try
		{
			fileBytes = RxMeshTools.convertIntToByteArray( data );
		}
		catch( IOException e )
		{
			RxLogWriter.LOG.catching( e );
		}
		
		if( fileBytes != null )
		{
			try
			{
				// A failed conversion leaves fileBytes null, and then nothing is written for
				// attribute 1506.
				m_ImageController.saveBinaryFileToImageAttrib( 1506, fileBytes );
			}
			catch( Exception e )
			{
				RxLogWriter.LOG.catching( e );
			}
		}
		
		// With no seed the string stays empty; loading such a value fails to parse and leaves the
		// seed null.
		StringBuilder sb = new StringBuilder();
		if( m_regionGrowSeedPoint != null )
		{
			sb.append( m_regionGrowSeedPoint.x );
			sb.append( ';' );
			sb.append( m_regionGrowSeedPoint.y );
			sb.append( ';' );
			sb.append( m_regionGrowSeedPoint.z );
		}
		
		m_ImageController.setAttribute( 1505, m_RegionGrowThreshold, null, sb.toString() );
		
		RxLogWriter.LOG.debug( "Saving painted voxels took " + ( System.currentTimeMillis() - startTime ) + " ms" );
	}
	
	/**
	 * Resets the threshold to 0 and the seed to null, then takes both from the image attribute if
	 * it exists. The string must hold at least three numbers separated by ';'. Anything shorter or
	 * non-numeric throws inside the try and leaves the seed null, while the threshold keeps the
	 * value already read.
	 */
	private void loadRegionGrowThresholdAndSeedPoint()
	{
		m_RegionGrowDataChanged = true;
		m_regionGrowSeedPoint = null;
		m_RegionGrowThreshold = 0;
		ImageAttrib attrib = m_ImageController.getCImage().getAttrib( CImage.AT_JAW_SEGMENTATION_INITIAL_DATA );
		if( attrib != null )
		{
			m_RegionGrowThreshold = attrib.getIntValue();
			if( attrib.getStringValue() != null )
			{
				String[] doublesInString = attrib.getStringValue().split( ";" );
				try
				{
					double x = Double.parseDouble( doublesInString[0] );
					double y = Double.parseDouble( doublesInString[1] );
					double z = Double.parseDouble( doublesInString[2] );
					m_regionGrowSeedPoint = new Point3d( x, y, z );
				}
				catch( Exception e )
				{
					RxLogWriter.LOG.catching( e );
				}
			}
		}
	}
	/**
	 * Ascending linear indices of the painted voxels. It carries data between the stored binary
	 * attribute and the BitSet.
	 */
	int[] m_RegionGrowStartingVolumeAsIndexList;
	/**
	 * Clears the BitSet and the list, then reads attribute 1506 and converts it. Read or
	 * conversion errors are logged and leave the list null. The BitSet is rebuilt from this list
	 * only when segmentation mode is entered.
	 */
	private void loadPaintedVoxelsData()
	{
		RxLogWriter.LOG.debug( "Loading painted voxels for jaw segmentation..." );
		long startTime = System.currentTimeMillis();
		m_RegionGrowDataChanged = true;
		m_regionGrowStartingVolume = null;
		m_RegionGrowStartingVolumeAsIndexList = null;
		
		byte[] data = null;
		try
		{
			data = m_ImageController.getImageAttribBinaryFile( 1506 );
		}
		catch( Exception e )
		{
			RxLogWriter.LOG.catching( e );
		}
		if( data != null )
		{
			try
			{
				m_RegionGrowStartingVolumeAsIndexList = RxMeshTools.convertByteToIntArray( data );
			}
			catch( IOException e )
			{
				RxLogWriter.LOG.catching( e );
			}
			
			RxLogWriter.LOG.debug( "... loading took " + ( System.currentTimeMillis() - startTime ) + " ms" );
		}
		else
		{
			RxLogWriter.LOG.debug( "... no painted voxels found for the current image." );
		}
	}

	public ArrayList<Record> getRecords() {
		return m_Persistence.getRecords();
	}

	public boolean hasRecords() {
		ArrayList<Record> recs = m_Persistence.getRecords();
		if( recs == null || recs.size() <= 0 ) {
			return false;
		}
		return true;
	}

	/**
	 * Stubs are collected first and deleted afterwards, so the record list is not modified while
	 * it is being iterated.
	 */
	public void deleteRecordStubs() {
		Vector<Record> stubs = new Vector<>();
		for( Record rec : m_Persistence.getRecords() ) 
			if( rec.isStub())
				stubs.add( rec );
		deleteRecords( stubs );
	}

	public void deleteRecords(Vector<Record> recs) {
		if( m_Persistence.deleteRecords( recs ) )
			fireModelChangeEvent( 25 );
	}

	/**
	 * A time point is added only to records this controller already holds. Event 25 fires only
	 * when one was created; otherwise null is returned.
	 */
	public TimePOI addTimePOI_To( Record rec, double timePoint )
	{
		if( rec == null )
			return null;
		TimePOI newTimePOI = null;
		if( getRecords() != null && getRecords().contains( rec ))
		{
			newTimePOI = rec.createAndAddTimePOI( timePoint );
		}
		
		if( newTimePOI != null )
			fireModelChangeEvent( 25 );

		return newTimePOI;
	}

	/**
	 * Every record is checked against every given time point. A single event 25 fires if anything
	 * was removed.
	 */
	public void deleteTimePOIs(Vector<TimePOI> timePOIs) {

		if( timePOIs == null || getRecords() == null )
			return;

		boolean removed = false;
		for( Record rec: getRecords() )
		for( TimePOI timePOI: timePOIs )
		{
			if(rec.getTimePOIs().contains( timePOI ))
			{
				rec.deleteTimePOI(timePOI);
				removed = true;
			}
		}
		if( removed )
			fireModelChangeEvent( 25 );
	}
	
	/**
	 * @return Returns a semi-transparent image of the limiting volume
	 */
	public BufferedImage getLimitingVolumeCutImage( Object dir, CubeOrientation orient, int w, int wdir, int h, int hdir, int d, int slice) {

		// Returns null without a painted volume. Otherwise it builds a transparent image of the
		// painted voxels on the requested slice. The start is the orientation center, moved back
		// half the width, height and depth, then forward slice steps along the base vector. Width
		// and height steps are flipped by wdir and hdir.
		if( m_regionGrowStartingVolume == null )
			return null;
		
		Vector3d uwv = orient.getWidthVec(dir);
		Vector3d uhv = orient.getHeightVec(dir);
		Vector3d udv = orient.getBaseVec(dir);
		RxVector3 uw = new RxVector3(uwv.x, uwv.y, uwv.z);
		RxVector3 uh = new RxVector3(uhv.x, uhv.y, uhv.z);
		RxVector3 ud = new RxVector3(udv.x, udv.y, udv.z);
		uw = uw.scale(wdir);
		uh = uh.scale(hdir);		

		RxVector3 uc = new RxVector3(orient.getCenter(dir));
		uc = uc.add( uw.scale( w * -0.5 ) ).add( uh.scale( h * -0.5 ) ).add( ud.scale( d * -0.5 ) );		
		uc = uc.add(ud.scale(slice)); // slice position


		// The 0.5 shift and the +0.5 rounding in isInside make samples land on the nearest voxel.
		Vector3d rowVector = new Vector3d();
		rowVector.x = uc.x - 0.5;
		rowVector.y = uc.y - 0.5;
		rowVector.z = uc.z - 0.5;

		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
		// getData returns the image's own backing array, so writing into it draws directly into
		// img.
		byte[] pixels = ( (DataBufferByte) img.getRaster().getDataBuffer() ).getData();

		pixels = getSlicePixels(rowVector, uw, w, uh, h, m_regionGrowStartingVolume, pixels, m_LimitingVolumeRGB );
		return img;
	}
	
	/**
	 * Same construction as getLimitingVolumeCutImage, sampling the lower-jaw array with its
	 * colour.
	 */
	public BufferedImage getLowerJawSegmentationCutImage(Object dir, CubeOrientation orient, int w, int wdir, int h, int hdir, int d, int slice) {

		if( m_LowerJawSegmentation == null )
			return null;

		Vector3d uwv = orient.getWidthVec(dir);
		Vector3d uhv = orient.getHeightVec(dir);
		Vector3d udv = orient.getBaseVec(dir);
		RxVector3 uw = new RxVector3(uwv.x, uwv.y, uwv.z);
		RxVector3 uh = new RxVector3(uhv.x, uhv.y, uhv.z);
		RxVector3 ud = new RxVector3(udv.x, udv.y, udv.z);
		uw = uw.scale(wdir);
		uh = uh.scale(hdir);		

		RxVector3 uc = new RxVector3(orient.getCenter(dir));
		uc = uc.add( uw.scale( w * -0.5 ) ).add( uh.scale( h * -0.5 ) ).add( ud.scale( d * -0.5 ) );		
		uc = uc.add(ud.scale(slice)); // slice position


		Vector3d rowVector = new Vector3d();
		rowVector.x = uc.x - 0.5;
		rowVector.y = uc.y - 0.5;
		rowVector.z = uc.z - 0.5;

		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
		byte[] pixels = ( (DataBufferByte) img.getRaster().getDataBuffer() ).getData();

		pixels = getSlicePixels(rowVector, uw, w, uh, h, m_LowerJawSegmentation, pixels, m_LowerJawVolumeRGB );
		return img;
	}
	
	/**
	 * Same construction, sampling the upper-jaw array.
	 */
	public BufferedImage getUpperJawSegmentationCutImage(Object dir, CubeOrientation orient, int w, int wdir, int h, int hdir, int d, int slice) {

		if( m_UpperJawSegmentation == null )
			return null;
		
		Vector3d uwv = orient.getWidthVec(dir);
		Vector3d uhv = orient.getHeightVec(dir);
		Vector3d udv = orient.getBaseVec(dir);
		RxVector3 uw = new RxVector3(uwv.x, uwv.y, uwv.z);
		RxVector3 uh = new RxVector3(uhv.x, uhv.y, uhv.z);
		RxVector3 ud = new RxVector3(udv.x, udv.y, udv.z);
		uw = uw.scale(wdir);
		uh = uh.scale(hdir);		

		RxVector3 uc = new RxVector3(orient.getCenter(dir));
		uc = uc.add( uw.scale( w * -0.5 ) ).add( uh.scale( h * -0.5 ) ).add( ud.scale( d * -0.5 ) );		
		uc = uc.add(ud.scale(slice)); // slice position


		Vector3d rowVector = new Vector3d();
		rowVector.x = uc.x - 0.5;
		rowVector.y = uc.y - 0.5;
		rowVector.z = uc.z - 0.5;

		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
		byte[] pixels = ( (DataBufferByte) img.getRaster().getDataBuffer() ).getData();

		pixels = getSlicePixels(rowVector, uw, w, uh, h, m_UpperJawSegmentation, pixels, m_UpperJawVolumeRGB );
		return img;
	}
	
	/**
	 * Returns an empty list unless both meshes and both overlays exist. For each visible jaw, the
	 * outline on this slice comes from the cache when present. Otherwise the intersection of the
	 * plane with the mesh is computed, with an identity transform, and cached.
	 * sliceChangePerformed empties the cache on slice events 19 and 27.
	 */
	public Vector<STLImplant2D> getPlaneSegmentationProjection( CubeOrientation orientation, String moduleKey, int slice )
	{
		Vector<STLImplant2D> projections = new Vector<STLImplant2D>();
		
		if( m_UpperJawMesh == null || m_LowerJawMesh == null )
			return projections;
		
		CSurfaceOverlay upper = m_Persistence.getUpperJawOverlay();
		CSurfaceOverlay lower = m_Persistence.getLowerJawOverlay();

		if( upper == null || lower == null )
			return projections;
		
		int[] dims = orientation.getDimensions( moduleKey );
		int xSize = m_ImageController.getSizeX( 0 );
		int ySize = m_ImageController.getSizeY( 0 );
		int zSize = m_ImageController.getSizeZ( 0 );
		double pixelsize = m_ImageController.getPixelSizeMM();
		RxVector3[] plane = orientation.getPlane( moduleKey, slice );
		// The cache key is the slice number only, so there is one entry per module key and slice.
		String key = String.valueOf( slice ); // Cache key
		
		if( upper.isVisible() )
		{
			// Try to get previous (cached projection)
			STLImplant2D upperstl2D = m_Persistence.getUpperProjection( moduleKey, key );
			
			if( upperstl2D == null )
			{
				upperstl2D = new STLImplant2D( new Color( upper.getSurfaceOverlay().getColor() ), upper.getId(), true, false, 4, moduleKey );
				upperstl2D.setLocked( true );
				upperstl2D.setDataDimensions( dims[0], dims[1], -1 );
				upperstl2D.setVisible( upper.isVisible() );

				// Calculate the projection curve from java3d model:
				Transform3D tf = new Transform3D();
				Shape3DCalculationCache uppercache = m_Persistence.getUpperShape3DCalcCache();
				GeneralPath uppergp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(uppercache, m_UpperJawMesh, tf, pixelsize, plane[1], plane[2], plane[3], plane[0], xSize, ySize, zSize );
				upperstl2D.addPoints( uppergp );
				
				m_Persistence.addUpperProjection(  moduleKey, key, upperstl2D ); // add a cached projection
			}
			
			if( upperstl2D != null )
				projections.add( upperstl2D );
		}
		
		if( lower.isVisible() )
		{
			STLImplant2D lowerstl2D = m_Persistence.getLowerProjection( moduleKey, key );
			
			if( lowerstl2D == null )
			{
				lowerstl2D = new STLImplant2D( new Color( lower.getSurfaceOverlay().getColor() ), lower.getId(), true, false, 4, moduleKey );
				lowerstl2D.setLocked( true );
				lowerstl2D.setDataDimensions( dims[0], dims[1], -1 );
				lowerstl2D.setVisible( lower.isVisible() );

				// Calculate the projection curve from java3d model:
				Transform3D tf = new Transform3D();
				Shape3DCalculationCache lowercache = m_Persistence.getLowerShape3DCalcCache();
				GeneralPath lowergp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(lowercache, m_LowerJawMesh, tf, pixelsize, plane[1], plane[2], plane[3], plane[0], xSize, ySize, zSize );
				lowerstl2D.addPoints( lowergp );

				m_Persistence.addLowerProjection(  moduleKey, key, lowerstl2D ); // add a cached projection
			}
			
			if( lowerstl2D != null )
				projections.add( lowerstl2D );
		}
		
		return projections;
	}
	
	/**
	 * Walks an h by w grid from rowVector, stepping uw across each row and uh down. The step is
	 * added before each test, so the first sample lies one step in. rowVector is changed as it
	 * goes. Inside voxels get alpha 127 followed by the three colour bytes; other pixels keep the
	 * image's initial zero bytes.
	 */
	public byte[] getSlicePixels( Vector3d rowVector, RxVector3 uw, int w, RxVector3 uh, int h, short[][] data, byte[] pixels, byte[] rgb)
	{
		byte red = rgb[0];
		byte green = rgb[1];
		byte blue = rgb[2];
		int ix = 0;
		for (int y = 0; y < h; y++) {
			double px = rowVector.x;
			double py = rowVector.y;
			double pz = rowVector.z;

			for (int x = 0; x < w; x++) {
				px += uw.x;
				py += uw.y;
				pz += uw.z;

				boolean inside = isInside(data, m_xs, m_ys, m_zs, px, py, pz);
				if (inside) {
					pixels[ix] = (byte) 127;
					pixels[ix + 1] = red;
					pixels[ix + 2] = green;
					pixels[ix + 3] = blue;
				}
				ix += 4;
			} 
			rowVector.x += uh.x;
			rowVector.y += uh.y;
			rowVector.z += uh.z;
		} 
		return pixels;
	}
	
	/**
	 * Coordinates from xs - 1, ys - 1 or zs - 1 upward are rejected, so rounding with +0.5 always
	 * stays inside the array. For example, 3.6 rounds to 4.
	 */
	public boolean isInside( short[][] binaryImage, int xs, int ys, int zs, double x,  double y,  double z )
	{
		
		if( x < 0 || y < 0 || z < 0 || x >= xs-1 || y >= ys-1 || z >= zs-1 )
			return false;

		int x_int = (int)(x + 0.5);
		int y_int = (int)(y + 0.5);
		int z_int = (int)(z + 0.5);

		int ix = xs * y_int + x_int;

		if (binaryImage[z_int][ix] > 0)
			return true;
		else 
			return false;
	}
	
	/**
	 * Same walk as the array version, testing bits of a BitSet.
	 */
	public byte[] getSlicePixels( Vector3d rowVector, RxVector3 uw, int w, RxVector3 uh, int h, BitSet data, byte[] pixels, byte[] rgb)
	{
		byte red = rgb[0];
		byte green = rgb[1];
		byte blue = rgb[2];
		int ix = 0;
		for (int y = 0; y < h; y++) {
			double px = rowVector.x;
			double py = rowVector.y;
			double pz = rowVector.z;

			for (int x = 0; x < w; x++) {
				px += uw.x;
				py += uw.y;
				pz += uw.z;

				boolean inside = isInside(data, m_xs, m_ys, m_zs, px, py, pz);
				if (inside) {
					pixels[ix] = (byte) 127;
					pixels[ix + 1] = red;
					pixels[ix + 2] = green;
					pixels[ix + 3] = blue;
				}
				ix += 4;
			} 
			rowVector.x += uh.x;
			rowVector.y += uh.y;
			rowVector.z += uh.z;
		} 
		return pixels;
	}
	
	public boolean isInside( BitSet binaryImage, int xs, int ys, int zs, double x,  double y,  double z )
	{
		
		if( x < 0 || y < 0 || z < 0 || x >= xs-1 || y >= ys-1 || z >= zs-1 )
			return false;

		int x_int = (int)(x + 0.5);
		int y_int = (int)(y + 0.5);
		int z_int = (int)(z + 0.5);

		int ix = xs * y_int + x_int;

		// Bit index z*xs*ys + y*xs + x, the same layout drawSphere and the region grow use.
		if (binaryImage.get( z_int*xs*ys+ix ))
			return true;
		else 
			return false;
	}
	
	// is the point evidently in upper jaw? (going by positioning relative to other tracking center points)
	private boolean isUpperTrackingPoint(Point3d p) {
		// With exactly ten points, p is upper when more than four other points have a larger z,
		// which means p is among the five smallest z values. The second smallest has eight larger
		// and is upper; the sixth has four and is lower. Points equal to p and equal z values are
		// not counted. With any other count, p is upper when its z lies in the lower half of the
		// volume.
		if (m_trackingCenterPointsInVox != null && m_trackingCenterPointsInVox.size() == 10) {
			int numberOfLowerPoints = 0;
			for (Point3d tmpPoint : m_trackingCenterPointsInVox) {
				if (!tmpPoint.equals(p)) {
					if (tmpPoint.z > p.z) { // we trust that z is above patient
						numberOfLowerPoints++;
					}
				}
			}
			return numberOfLowerPoints > 4;
		}
		else {
			return p.z < m_zs*0.5; // test with respect to center point
		}
	}

	public void addMeasurement( SurfaceMeasurement meas )
	{
		m_Persistence.addMeasurement( meas );
		fireModelChangeEvent( 26 );
	}
	
	public void deleteMeasurements( Vector<Integer> ids )
	{
		boolean found = m_Persistence.deleteMeasurements( ids );
		if( found )
			fireModelChangeEvent( 26 );
	}
	
	public void deleteAllMeasurements()
	{
		boolean found = m_Persistence.deleteAllMeasurements();
		if( found )
			fireModelChangeEvent( 26 );
	}
	
	public ArrayList<SurfaceMeasurement> getMeasurements()
	{
		return m_Persistence.getMeasurements();
	}
	
	public boolean hasMeasurements()
	{
		return m_Persistence.hasMeasurements();
	}
	
	public String generateMeasurementName( int measType )
	{
		return m_Persistence.generateMeasurementName( measType );
	}

	/**
	 * The overlay must exist; it is dereferenced without a null check.
	 */
	public int getLowerSurfaceOverlayIds() {
		return m_Persistence.getLowerJawOverlay().getId();
	}

	public int getUpperSurfaceOverlayIds() {
		return m_Persistence.getUpperJawOverlay().getId();
	}
	
	/**
	 * Index 0 holds the upper overlay id and index 1 the lower; both overlays must exist.
	 */
	public int[] getSurfaceOverlayIds() {
		int[] surfaceOverlayIds = new int[2];
		surfaceOverlayIds[0] = m_Persistence.getUpperJawOverlay().getId();
		surfaceOverlayIds[1] = m_Persistence.getLowerJawOverlay().getId();
		return surfaceOverlayIds;
	}

	/**
	 * Clears the existing BitSet when its size matches the voxel count, otherwise replaces it with
	 * a new one. Then marks the data changed and fires event 16.
	 */
	public void resetRegionGrowStartingVolume() {
		if( m_regionGrowStartingVolume != null && m_regionGrowStartingVolume.size() == ( m_zs * m_xs * m_ys ) )
			m_regionGrowStartingVolume.clear();
		else
			m_regionGrowStartingVolume = new BitSet( m_zs * m_xs * m_ys );
		m_RegionGrowDataChanged = true;
		fireModelChangeEvent( 16, null );
	}

	public boolean hasRegionGrowDataChanged() {
		return m_RegionGrowDataChanged;
	}

	/**
	 * Only stores the seed; no region grow is started.
	 */
	public void setRegionGrowSeedPoint(Point3d p) {
		m_regionGrowSeedPoint = p;
		m_RegionGrowDataChanged = true;
	}

	// notify tracking algorithm of pending marker changes, if algorithm available:
	public void updateBalls() {
		// Pushes the millimetre marker lists to the algorithm only when it exists and both jaws
		// have five points. Errors are logged, not thrown.
		if( m_jawTrackingAlgorithm != null && doIHaveEnoughBalls() )
		{
			try {
				m_jawTrackingAlgorithm.setMarkerPositions( m_upperJawSphereCenterPointsInMM, m_lowerJawSphereCenterPointsInMM );
			} catch ( Throwable e ) {
				RxLogWriter.LOG.error( e );
			}

		}
	}

	public JawTrackingAlgorithmType getJawTrackingAlgorithmType() {
		return m_JawTrackingAlgorithmType;
	}

	/**
	 * @return A IPC error/status value: IPCTools.IPC_ERROR_xx
	 */
	public int startTracking() {
		// Returns 5 before initializeTracking has created an algorithm.
		if( m_jawTrackingAlgorithm == null )
			return 5;
		// 0 is returned even when startCapture reports false; isTracking then stays false and
		// tells the caller that capture did not begin.
		if( m_jawTrackingAlgorithm.startCapture() )
			m_jawTrackingInProgress = true;
		return 0; // IPC Success
	}


	}
