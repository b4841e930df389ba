package torrotor.renderer;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicIntegerArray;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;
import torrotor.compare.ImportCompareVolumeDialog;
import torrotor.module.ImageController;
import torrotor.surgery.RotationTool2D;
import torrotor.surgery.SurgeryUI;
import torrotor.ui.STLImportDialog;

import ralradex.concurrent.AtomicDouble;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.tools.Lut;
import sellemex.tools.PseudoColors;
import sellemex.types.CBoneSegment;

public class RayTracingPanel extends JPanel implements ISegmentChangeListener
{
	/**
	 * This is pi/180, and dRAD2DEG is its inverse.
	 */
	static final double dDEG2RAD = 0.017453292519943295;
	private static final double dRAD2DEG = 57.29577951308232;
	private static final double dPI = 3.141592653589793;
	private static final double dPI_2 = 1.5707963267948966;
	/**
	 * This is (pi/2) squared.
	 */
	private static final double dPI_2_POW2 = 2.4674011002723395;

	private static final double dSCALE_LIGHT = 0.009676082746166038;
	
	private static  final double SURFACE_SCAN_SPACE_DIAGONAL_DIV2 = 175; 	// for a diagonal of 350
	/**
	 * 220f/2d gives 110.0, half of the default image plane size.
	 */
	private static final double m_DEFAULT_IMG_PLANE_SIZE = 220f/2d;

	public static final int m_DefThreshold = 1250;
	private static final int m_DefThreshold2 = 0;
	private static final int m_DefThresholdColor = 0xffaaaa;
	private static final double m_DefThresholdTransparency = 0.5;
	private static final boolean m_DefThresholdFaint = false;
	private static final int m_DefMarkedThreshold = 1250;
	
	private ImageController m_Controller;

	CubeRenderer m_CubeRenderer;

	private RendererPanelRT m_RenderingPanel = null;

	private RayTracer m_RayTracer;

	private J3DPanelRT m_J3DPanel;
	public boolean m_UseJ3DRendering = true;
	
	protected boolean m_OpenGLRendering = true;
	
	public static class AltBufferInfo
	{
		public short[][] vol;
		public int sX,sY,sZ;
		public int offsetX,offsetY,offsetZ; 
	};
	
	private RayTracerData m_Data = null;
	private ArrayList<RayTracerData> m_RTData = new ArrayList<RayTracerData>(); // Main volume first, then the added volumes
	
	
	// segmentation multi data...
	ArrayList<RayTracerData> m_SegmentData = new ArrayList<RayTracerData>();
	private RayTracerData m_SegmentedDataUpper = null;
	private RayTracerData m_SegmentedDataLower = null;

	private String m_InstanceId;

	public boolean m_IsCephDialog = false;
	public boolean m_IsSuperimpose = false;
	public boolean m_IsSurgery = false;
	public boolean m_IsSegmentation = false;
	public boolean m_EnhanceCeph = false;
	public boolean m_XrayCeph = false;
	public boolean m_LogCeph = false;
	public short[] m_SharpenBuffer;
	public int m_Smoothing = 0;

	public int m_RendMode = 2;
	public int m_OldRendMode = 2;
	public int m_RendBrightness = 0;
	public int m_RendContrast = 0;
	public int m_RendQual = 1;
	public double m_RendGamma = 0;
	public boolean m_FastRendering = false;
	public int m_Divisor = 2;
	public boolean m_DoPreview = true;
	public int m_LightMode = 0;
	public boolean m_NeedToDrawSurface = false;
	public boolean m_NeedToTrace = false;
	public boolean m_NeedToUpdateGeometry = true;
	public boolean m_NeedToUpdateJava3D = true;
	public boolean m_NeedToUpdateJava3DNoChildren = false;
	public boolean m_DoDistanceBlur = false;
	
	private boolean m_ShowJava3D = true;
	private boolean m_NeedToUpdateVOIShape = true;
	private boolean m_NeedToUpdateProfileShape = true;
	public boolean m_NeedToUpdateRulers = false;
	
	public double m_FOV;

	public Vector4d m_EYEinit;
	public Vector4d m_COI;
	public Vector4d m_OldCOI = new Vector4d(0, 0, 0, 1);
	public Vector4d m_CenterCOI = new Vector4d(0, 0, 0, 1);
	public Vector3d m_Up = new Vector3d(0, 1, 0);
	public Vector3f m_Light = new Vector3f(-1, 0, 0);
	private Point3d m_J3D_COI = new Point3d();
	private Point3d m_J3D_EYE = new Point3d();
	private Vector3d m_J3D_UP = new Vector3d();
	
	protected double m_Tilt = 0;
	protected double m_Pan = -dPI_2;
	protected double m_CameraRoll = 0;
	protected double m_CurPan;
	protected double m_CurTilt;
	protected double m_OldRoll = 0;
	protected double m_LightPan;
	protected double m_LightTilt;
	protected double m_CurLightPan;
	protected double m_CurLightTilt;
	protected double m_VolumeRay_2;
	protected volatile double m_MaxDistance;
	double m_MinCut;
	double m_MaxCut;
	public double m_TraceStepLen;
	public int m_VoxelTraceCount = 6;
	
	protected double m_Cutter = 0;
	protected double m_InitCutter = 0;
	public int m_CephTransparency = 128;

	public Color m_BGColor = Color.black;

	protected Matrix4d m_ImagePlane;
	protected double m_MaxRealSize;
	
	protected double m_PixelSize = 1;

	protected int trueWidth;
	protected int trueHeight;
	protected int m_BufImgWidth;
	protected int m_BufImgHeight;

	double m_ImgPlaneWidth = m_DEFAULT_IMG_PLANE_SIZE;
	double m_ImgPlaneHeight  = m_DEFAULT_IMG_PLANE_SIZE;


	protected BufferedImage m_BufSTL;
	protected BufferedImage m_BufImg;
	protected BufferedImage m_BufImgLight;
	protected BufferedImage m_BufImgDbl;
	protected BufferedImage m_BufImgBlur;
	protected BufferedImage m_BufImgBlur2;

	protected BufferedImage m_LastBufSTL;
	protected BufferedImage m_LastBufImg;
	protected BufferedImage m_LastBufImgLight;
	protected BufferedImage m_LastBufImgDbl;

	public int[] image;
	public int[] imageLight;

	protected AtomicDouble m_MaxDepth;
	protected AtomicDouble m_MinDepth;
	int m_DepthHistoBuckets = 256;
	AtomicIntegerArray m_DepthHisto;
	double v[] = new double[2];

	public short m_LUT[] = new short[4096];
	protected int m_SliceLUT[] = new int[4096];
	private byte m_LightLUT[] = new byte[256];
	public int m_RenderedHistogram[] = new int[256];
	protected int m_GrayLUT[] = new int[256];

	protected int m_SegmentCount=0;
	protected int m_VolumeCount=0;
	private boolean m_InitDone = false;

	public boolean m_ParallelProjection = true;
	private int m_CPUcount = 1;

	public PanelMouseListener m_PanelMouseListener;
	public MouseListenerRenderingSurgery m_SurgeryMouseListener;
	
	public PanelKeyListener m_PanelKeyListener;

	private ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;
	private ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;

	private boolean m_Quickshot = false;
	private boolean m_Wheeled = false;

	private boolean m_AllowControlling = true;
	private long startTime = 0;

	private final boolean m_DebugRenderParams = false;

	private Timer m_Timer;

	public STLImportDialog m_STLImportDialog;
	
	public ImportCompareVolumeDialog m_ImportVolumeDialog = null;
	public LinkedList<int[]> m_BallBackupsCoords;
	public LinkedList<short[]> m_BallBackups;
	public LinkedList<double[]> m_BallBackupsCoordsVolumeImport;
	public boolean m_CreateBalls = false;
	public int m_BallMode = 0;

	protected boolean m_ShowSagittal = false;
	protected boolean m_ShowCoronal = false;
	protected boolean m_ShowAxial = false;
	protected boolean m_ShowBoundingBox = false;
	private boolean m_ShowTransparent = true;
	SurgeryUI m_surgeryUI;
	
	//state of the selected surgery interface based on the other dialogs, interface
	//and mouse listeners.
	private MouseListenerRenderingSurgery.SurgeryGUIMode m_GUIMode=MouseListenerRenderingSurgery.SurgeryGUIMode.VIEW;

	public static ExecutorService m_ThreadPool;

	public Point2D[] m_CurrentPseudoPoints;
	public Color[] m_CurrentPseudoColors;
	
	private RotationTool2D rotationTool_;
	private Matrix4d orientation_;

	public RayTracingPanel(ImageController controller, CubeRenderer cube_renderer,
			boolean ceph_dialog,RendererPanelRT renderingPanel)
	{
		m_InstanceId = new String();

		m_Controller = controller;
		m_CubeRenderer = cube_renderer;
		m_IsCephDialog = ceph_dialog;
		
		m_RenderingPanel = renderingPanel;
		
		m_RayTracer = new RayTracer(this, m_RTData, m_SegmentData);

		m_ImagePlane = new Matrix4d();
		m_ImagePlane.setIdentity();

		// The default gray pseudo-color LUT is built once in the constructor, apart from the
		// per-volume LUTs.
		Lut.calculatePseudoLUT(m_GrayLUT, PseudoColors.getDefaultPseudoPointsFor3D(), PseudoColors.getDefaultPseudoColors(6));
		
		
		if (cube_renderer!=null)
			m_J3DPanel = new J3DPanelRT(m_CubeRenderer,this); 


		setBackground(Color.black);

		setFocusable(true);
		if(m_RenderingPanel!=null)
			m_RenderingPanel.setFocusable(true);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Set the focus that the render controls can be used immediately
				// after startup
				RayTracingPanel.this.requestFocus();
			}
		});
		
		this.addFocusListener(new FocusListener()
		{
			public void focusLost(FocusEvent fe)
			{
				RxLogWriter.LOG.debug("FOCUS LOST");
			}
			public void focusGained(FocusEvent fe)
			{
				RxLogWriter.LOG.debug("FOCUS GAINED");
			}
		});

		// Both branches enable the draw mask. A "d3d" renderer, matched case-insensitively, only
		// turns off m_OpenGLRendering.
		if(m_J3DPanel != null)
		{
			String renderer = System.getProperty("j3d.rend");
			if(renderer != null && renderer.toLowerCase().equals("d3d"))
			{
				RxLogWriter.LOG.debug("RayTracingPanel:init:turning opengl off");
				m_OpenGLRendering = false;
				m_J3DPanel.setDrawMask(true);
			} else {
				m_J3DPanel.setDrawMask(true);
			}
		}
	}

	public RayTracer getRayTracer() {
		return m_RayTracer;
	}

	public RayTracerData getSegmentedUpperJaw() {
		return m_SegmentedDataUpper;
	}
	public RayTracerData getSegmentedLowerJaw() {
		return m_SegmentedDataLower;
	} 

	/**
	 * This overload passes id -1 and threshold -1, so the default threshold is used. It does not
	 * reset the crop and uses cleaned data if available.
	 */
	public void init(short[][] vol, int xRes, int yRes, int zRes, double realSizeX, double realSizeY,
			double realSizeZ, Point2D pseudoPoints[], Color pseudoColors[]) {
		init(-1, vol, xRes, yRes, zRes, realSizeX, realSizeY, realSizeZ, pseudoPoints, pseudoColors, -1, false,true);
	}

	public void init(int id, short[][] vol, int xRes, int yRes, int zRes, double realSizeX, double realSizeY,
			double realSizeZ, Point2D pseudoPoints[], Color pseudoColors[], boolean resetCrop,boolean useCleanDataIfAvailable) {
		init(id, vol, xRes, yRes, zRes, realSizeX, realSizeY, realSizeZ, pseudoPoints, pseudoColors, -1, resetCrop,useCleanDataIfAvailable);
	}
	
	public void init(int id, short[][] vol, int xRes, int yRes, int zRes, double realSizeX, double realSizeY,
			double realSizeZ, Point2D pseudoPoints[], Color pseudoColors[], int initialThreshold, boolean resetCrop, boolean useCleanDataIfAvailable) 
	{
		m_CurrentPseudoPoints = pseudoPoints;
		m_CurrentPseudoColors = pseudoColors;
		
		m_VolumeCount = 0;
		
		// With resetCrop only the main volume at index 0 is dropped, and added volumes are kept
		// and counted. Otherwise an existing main volume clears the whole list.
		if ((resetCrop) && (m_RTData.size()>0)) {
			m_RTData.remove(0);
			m_Data = null;
			m_VolumeCount = m_RTData.size();
		} else {
			if (m_Data != null) {			
				m_RTData.clear();
				m_Data = null;
				m_VolumeCount = 0;
			}
		}
		
		// The processor count is refreshed on every init.
		m_CPUcount = Runtime.getRuntime().availableProcessors();
		
		m_InitDone = false;
		
		m_Data = new RayTracerData(true, id, this,vol, xRes, yRes, zRes, realSizeX, realSizeY, realSizeZ);
		
		// -1 means no threshold was supplied, so m_DefThreshold (1250) applies.
		if (initialThreshold!=-1) {
			m_Data.m_Threshold = initialThreshold;
		} else {
			m_Data.m_Threshold = m_DefThreshold;
		}
		m_Data.m_Threshold2 = m_DefThreshold2;
		m_Data.m_ThresholdColor = m_DefThresholdColor;
		m_Data.m_ThresholdTransparency = m_DefThresholdTransparency;
		m_Data.m_ThresholdFaint = m_DefThresholdFaint;
		m_Data.m_MarkedThreshold = m_DefMarkedThreshold;
		m_Data.m_ImagePlaneTfx.setIdentity(); 

		// Inserting at index 0 keeps the main volume first, ahead of any kept added volumes.
		// setMainData runs only after the list holds it.
		m_RTData.add(0,m_Data);
		if(m_RayTracer!=null)
			m_RayTracer.setMainData();
		
		m_VolumeCount++;
		
		// diac is half the space diagonal of a cube with edge realSizeX, so only the X size
		// counts. For realSizeX = 100 it is about 86.6, giving m_MinCut ≈ -513.4 and m_MaxCut ≈
		// -686.6. m_MinCut is therefore always the larger value.
		double diac = Math.sqrt(3 * realSizeX * realSizeX) / 2;
		m_MinCut = diac-600;
		m_MaxCut = -diac-600;
		// This is the same half diagonal as diac. m_MaxDistance is the full space diagonal.
		m_VolumeRay_2 = Math.sqrt(3) * m_Data.m_RealSizeX / 2;
		m_MaxDistance = m_VolumeRay_2 * 2;
		
		// Thread variables are set up only after the main data is in place in m_RTData.
		m_RayTracer.initRayTracerThreadVariables();
		
		// The shared LUTs are rebuilt only when the new main volume is the only volume. level and
		// window are both 2032, so min = 1016 and max = 3048 over 4096 entries.
		if (m_VolumeCount==1) {
			int level = (1 << 11)-16;
			int window = (1 << 11)-16;
			int min = level - window / 2;
			int max = level + window / 2;
			Lut.calcLut16(m_LUT,4095,true,min,max,1.0);
			Lut.calcLut8(m_LightLUT, true, 0, 255, 1.0);
		}
		
		Lut.calculatePseudoLUT(m_Data.m_PseudoLUT, pseudoPoints, pseudoColors);
		
		m_Tilt = 0;
		m_Pan = -dPI_2;
		m_CameraRoll = 0 ;
		m_Smoothing = 0;
				
		// The cleaned volume is applied before markThreshold, so marking runs on whatever
		// setCleanedVolume leaves.
		if (useCleanDataIfAvailable==true)
				setCleanedVolume();
		
		// On failure init returns early, leaving m_InitDone false. In that case initPositions, the
		// timer, the listeners and the slider setup never run.
		try {
			m_Data.markThreshold();
		} catch (Exception e) {
			RxLogWriter.LOG.debug("RayTracingPanel:init:exception during markThreshold(), exitting...");
			RxLogWriter.LOG.catching(e);
            return;
		}
		
		initPositions();

		m_NeedToUpdateVOIShape = true;
		
		// One timer serves init, addVolume and addSegment, and whichever call runs first decides
		// its action. It fires once after 1000 ms and stops itself, so it must be restarted for
		// every fast-render pass.
		if (m_Timer == null) 
		{
			m_Timer = new Timer(1000, new ActionListener() 
			{
				public void actionPerformed(ActionEvent e) 
				{
					m_Timer.stop();
					waitThreadsToFinish();
					m_FastRendering = false;
					// this will cause trace to happen after the fast rendering!
					m_NeedToTrace = true;
					m_Wheeled = false;
					
					// m_Data is read when the timer fires, not when it was created, so it may be
					// null or replaced by a later init.
					if (m_Data != null)
					{
						int marked = m_Data.m_MarkedThreshold; 
						if ( marked == 0 )  
						{
							marked = m_DefMarkedThreshold;
							m_Data.markThreshold();
						}
					}
					repaint();
				}
			});
		}
			
		// Listeners are attached only on the first successful init, so repeated init calls don't
		// stack duplicate handlers.
		if (m_PanelMouseListener==null)
		{
			m_PanelMouseListener = new PanelMouseListener();
			addMouseListener(m_PanelMouseListener);
			addMouseMotionListener(m_PanelMouseListener);
			addMouseWheelListener(m_PanelMouseListener);
			
			m_PanelKeyListener = new PanelKeyListener();
			addKeyListener(m_PanelKeyListener);
		}
		
		boolean isSurgeryLicensed = false;
		if(m_Controller != null) {
			isSurgeryLicensed = m_Controller.isModuleOrFeatureLicensed(190);
		}
		
		// Created at most once, and only with a rendering panel. If construction fails the field
		// stays null, so a later init tries again.
		if(isSurgeryLicensed && m_SurgeryMouseListener == null && m_RenderingPanel != null) {
			try 
			{
				m_SurgeryMouseListener = new MouseListenerRenderingSurgery(m_RenderingPanel); 
			}catch(Exception ex) {
				RxLogWriter.LOG.catching(ex);
			}			
		}
		
		// The slider runs from m_MaxCut up to m_MinCut and starts at m_MinCut. The int casts
		// truncate toward zero, so -513.4 becomes -513.
		if (m_RenderingPanel!=null) {
			if (m_RenderingPanel.getCrop3DSlider()!=null) {
				m_RenderingPanel.getCrop3DSlider().setMinimum((int) m_MaxCut);
				m_RenderingPanel.getCrop3DSlider().setMaximum((int) m_MinCut);
				m_RenderingPanel.getCrop3DSlider().setValue((int) m_MinCut);
			}
		}
		
		setFocusable(true);
		
		// m_InitDone is set last, after the trace request, so it becomes true only when every step
		// above has completed.
		m_NeedToTrace = true;
		m_InitDone = true;
	}

	public RayTracerData addVolume(short[][] data, int xRes, int yRes, int zRes, double realSizeX, double realSizeY,
			double realSizeZ, Point2D pseudoPoints[], Color pseudoColors[],Matrix4d tfx,int id) {
		
		removeVolume(-1);
		
		RxLogWriter.LOG.debug("RayTracingPanel:addVolume()");
		
		m_IsSegmentation=false;
		m_IsSurgery=false;
		m_InitDone = false;
		
		// B) Prepare the main step: generation of all required Rayrender-Data out of the voxeldata
		// Create the RayTracerData class but dont add yet!
		RayTracerData theNewRayTracerData = new RayTracerData(false,id, this,data, xRes, yRes, zRes, realSizeX, realSizeY, realSizeZ);

		// Thresholds are copied from the main volume, so init must have set m_Data first or this
		// throws.
		theNewRayTracerData.m_Threshold = m_Data.m_Threshold;
		theNewRayTracerData.m_Threshold2 = m_Data.m_Threshold2;
		theNewRayTracerData.m_ThresholdColor = m_DefThresholdColor;
		theNewRayTracerData.m_ThresholdTransparency = m_DefThresholdTransparency;
		theNewRayTracerData.m_ThresholdFaint = m_DefThresholdFaint;;
		theNewRayTracerData.m_MarkedThreshold = m_DefMarkedThreshold;
		theNewRayTracerData.m_ImagePlaneTfx.setIdentity();
		
		// Add
		m_RTData.add(theNewRayTracerData); // to back of array

		// Set Index
		m_VolumeCount++;
		
		// A null tfx leaves the identity transform set above.
		if (tfx!=null) {
			m_RTData.get(m_VolumeCount-1).m_ImagePlaneTfx.set(tfx);
		}
		
		Lut.calculatePseudoLUT(m_RTData.get(m_VolumeCount-1).m_PseudoLUT, pseudoPoints, pseudoColors);
		
		// On failure null is returned, but the volume stays in m_RTData and m_InitDone stays
		// false.
		try {
			m_RTData.get(m_VolumeCount-1).markThreshold();
		} catch (Exception e) {
			RxLogWriter.LOG.debug("RayTracingPanel:init:exception during markThreshold(), exitting...");
			RxLogWriter.LOG.catching(e);
            return null;
		}

		m_NeedToUpdateVOIShape = true;
		
		if (m_Timer == null) 
		{
			m_Timer = new Timer(1000, new ActionListener() 
			{
				public void actionPerformed(ActionEvent e) 
				{
					m_Timer.stop();
					waitThreadsToFinish();
					m_FastRendering = false;
					// this will cause trace to happen after the fast rendering!
					m_NeedToTrace = true;
					m_Wheeled = false;
					
					// This reads whichever volume is last when the timer fires, not necessarily
					// the one added here.
					int marked = m_RTData.get(m_VolumeCount-1).m_MarkedThreshold; 
					if ( marked == 0 )  
					{
						marked = m_DefMarkedThreshold;
						m_RTData.get(m_VolumeCount-1).markThreshold();
					}
					
					repaint();
				}
			});
		}
		
		m_NeedToTrace = true;
		m_InitDone = true;
		
		return theNewRayTracerData;
	}
	
	
	/**
	 * Segments go to m_SegmentData, separate from m_RTData. Thresholds come from m_Data, so init
	 * must run first.
	 */
	public void addSegment(CBoneSegment segment) {
		RxLogWriter.LOG.debug("RayTracingPanel:addSegment()");
		
		m_IsSegmentation=false;
		m_InitDone = false;
		
		// Create the RayTracerData class but dont add yet!
		final RayTracerData segmentData = new RayTracerData(segment,this);
		segmentData.m_Threshold = m_Data.m_Threshold;
		segmentData.m_Threshold2 = m_Data.m_Threshold2;
		segmentData.m_ThresholdColor = m_DefThresholdColor;
		segmentData.m_ThresholdTransparency = m_DefThresholdTransparency;
		segmentData.m_ThresholdFaint = m_DefThresholdFaint;;
		segmentData.m_MarkedThreshold = m_DefMarkedThreshold;
		segmentData.m_ImagePlaneTfx.setIdentity();
		
		// Add
		m_SegmentData.add(segmentData); // to back of array

		// Set Index
		m_SegmentCount++;
		
		Lut.calculatePseudoLUT(segmentData.m_PseudoLUT, segment.getSegmentPseudoPoints(),segment.getSegmentPseudoColors());
		
		// On failure the segment stays in the list but is not registered as a listener or
		// oriented.
		try {
			segmentData.markThreshold();
		} catch (Exception e) {
			RxLogWriter.LOG.debug("RayTracingPanel:init:exception during markThreshold(), exitting...");
			RxLogWriter.LOG.catching(e);
            return;
		}

		m_NeedToUpdateVOIShape = true;
		
		if (m_Timer == null) 
		{
			m_Timer = new Timer(1000, new ActionListener() 
			{
				public void actionPerformed(ActionEvent e) 
				{
					m_Timer.stop();
					waitThreadsToFinish();
					m_FastRendering = false;
					// this will cause trace to happen after the fast rendering!
					m_NeedToTrace = true;
					m_Wheeled = false;
					
					// The final segmentData is captured, so this timer always acts on the segment
					// that created it.
					int marked = segmentData.m_MarkedThreshold; 
					if ( marked == 0 )  
					{
						marked = m_DefMarkedThreshold;
						segmentData.markThreshold();
					}
					
					repaint();
				}
			});
		}
		
		
		// The panel is registered for segment changes before the first orientation update is
		// applied.
		segment.addListenerPanel(this);
		
		updateSegmentOrientation(segment, true);
	}
	

	
	/**
	 * An index past the end yields null, but a negative index still throws from get.
	 */
	public RayTracerData getData(int whichVolume) {
		return m_RTData.size()>whichVolume?m_RTData.get(whichVolume):null;
	}
	
	
	
	
}
