/*
 * Renders one or more 16-bit voxel volumes by ray tracing into a trace buffer smaller than the
 * panel, colours the traced gray values through lookup tables, scales the result up to panel size
 * and lays a Java3D capture of scene overlays on top. Volumes arrive through init (the main
 * volume, kept at index 0 of m_RTData), addVolume, addSegment and addSegmentedVolume; each is
 * wrapped in a RayTracerData, and the shared RayTracer reads those lists directly. Mouse, wheel
 * and key handlers change camera angles, center of interest, cut distance, zoom and thresholds,
 * and set dirty flags such as m_NeedToTrace, m_NeedToDrawSurface and m_NeedToUpdateJava3D.
 * paintRenderedImage reads those flags, retraces when one is set and otherwise redraws the cached
 * double buffer. A one-second Swing timer turns the reduced-size preview used during interaction
 * into a full-quality frame, and the draw modes edit the main volume along recorded rays, with a
 * backup copy and an undo list that is replayed for undo and redo.
 */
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
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.awt.Cursor;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import torrotor.ui.FilterVolume;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Arrays;
import sellemex.types.AnatomicLandmark;
import torrotor.ui.AbstractSlicePanel;
import sellemex.tools.ImageTools;
import belsatec.ui.QuickColorChooser;
import java.util.BitSet;
import javax.media.j3d.Switch;
import sellemex.typesg.Overlay;
import java.awt.TexturePaint;
import java.awt.image.DataBuffer;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.PickRay;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import torrotor.ui.IDrawListener;
import ralradex.tools.FileTools;
import sellemex.tools.RxVersionConverter;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import javax.vecmath.Point4d;
import java.awt.BasicStroke;
import java.awt.Rectangle;
import torrotor.ui.GuideCreation;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.Vector;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import sellemex.math.RxMatrixUtils;
import torrotor.panoramic.tools.UserActionAdapter;
import sellemex.types_3d.Constant3D;
import java.awt.Font;
import java.awt.Stroke;
import java.awt.event.MouseListener;
import java.awt.geom.Ellipse2D;
import javax.vecmath.Point2d;
import torrotor.ceph.AnatomicLandmarkAnnotationModel;
import torrotor.surgery.SurgeryContainer;
import sellemex.tools.SurgeryOperators;

public class RayTracingPanel extends JPanel implements ISegmentChangeListener
{
	/**
	 * Degrees-to-radians factor, pi/180; setView multiplies by the same literal to convert its pan
	 * and tilt arguments.
	 */
	static final double dDEG2RAD = 0.017453292519943295;
	/**
	 * Radians-to-degrees factor, 180/pi, the inverse of dDEG2RAD.
	 */
	private static final double dRAD2DEG = 57.29577951308232;
	/**
	 * Pi and pi/2 as literals; m_Pan starts at -dPI_2 and init resets it to that value.
	 */
	private static final double dPI = 3.141592653589793;
	private static final double dPI_2 = 1.5707963267948966;
	/**
	 * Square of pi/2: 1.5707963... squared gives 2.4674011...
	 */
	private static final double dPI_2_POW2 = 2.4674011002723395;

	private static final double dSCALE_LIGHT = 0.009676082746166038;
	
	/**
	 * Half of the 350 diagonal; paintJava3DAdditions assigns the same 175 to its local
	 * half-diagonal when an enabled overlay is drawn, and that value then sets the cut range.
	 */
	private static  final double SURFACE_SCAN_SPACE_DIAGONAL_DIV2 = 175; 	// for a diagonal of 350
	/**
	 * Initial image plane width and height in volume units (220 halved to 110); initPositions
	 * replaces both with the main volume's real X and Y size.
	 */
	private static final double m_DEFAULT_IMG_PLANE_SIZE = 220f/2d;

	/**
	 * Threshold given to the main volume by init when initialThreshold is -1, and the value
	 * getThreshold reports while no volume is loaded.
	 */
	public static final int m_DefThreshold = 1250;
	/**
	 * Defaults copied into new RayTracerData objects by init, addVolume and addSegment;
	 * addSegmentedVolume copies the main volume's current values instead. A second threshold of 0
	 * leaves the soft-tissue buffers unallocated in paintRenderedImage.
	 */
	private static final int m_DefThreshold2 = 0;
	/**
	 * Marker colour used for new volumes; getThresholdColor reports the same value while no volume
	 * exists.
	 */
	private static final int m_DefThresholdColor = 0xffaaaa;
	private static final double m_DefThresholdTransparency = 0.5;
	private static final boolean m_DefThresholdFaint = false;
	/**
	 * Marked threshold given to new volumes; the timer callbacks call markThreshold again for a
	 * volume whose marked threshold has dropped to 0.
	 */
	private static final int m_DefMarkedThreshold = 1250;
	
	/**
	 * Optional controller that receives camera rotation, tilt, roll, cut, translation and scale;
	 * the drag, zoom and slice paths check it for null before using it.
	 */
	private ImageController m_Controller;

	/**
	 * Java3D scene owner providing overlay switches, the picking canvas and controlled shapes;
	 * when null the constructor creates no J3DPanelRT.
	 */
	CubeRenderer m_CubeRenderer;

	/**
	 * Enclosing renderer panel; may be null. It supplies the crop slider, the GUI mode, the action
	 * controller for landmarks, and flags that block painting during image setup.
	 */
	private RendererPanelRT m_RenderingPanel = null;

	/**
	 * Tracer holding the per-pixel hit, depth, index and gray buffers. It keeps references to
	 * m_RTData and m_SegmentData, so entries added to those lists are seen by it;
	 * reinitSegmentList replaces it because it creates a new segment list.
	 */
	private RayTracer m_RayTracer;

	/**
	 * Offscreen Java3D view used for overlay capture, picking and clipping; null when no
	 * CubeRenderer was given, so its uses are guarded.
	 */
	private J3DPanelRT m_J3DPanel;
	/**
	 * When false, mouse presses only record the drag anchor and the Java3D additions are not
	 * painted.
	 */
	public boolean m_UseJ3DRendering = true;
	
	/**
	 * Cleared when the j3d.rend system property is d3d; decides whether m_BufSTL gets an alpha
	 * channel.
	 */
	protected boolean m_OpenGLRendering = true;
	
	/**
	 * Alternative density volume with its size and an offset, used by replayRemoveUndoPoint to
	 * replay recorded edits into a volume other than the live one; the offset is added to the
	 * coordinates of adding (negative-scale) rays.
	 */
	public static class AltBufferInfo
	{
		public short[][] vol;
		public int sX,sY,sZ;
		public int offsetX,offsetY,offsetZ; 
	};
	
	/**
	 * Main volume; init places it at index 0 of m_RTData, and methods such as addVolume,
	 * addSegment and initPositions read it directly, so init must run first.
	 */
	private RayTracerData m_Data = null;
	/**
	 * m_VolumeCount mirrors the size of this list, and the compare volume is addressed as index
	 * m_VolumeCount-1, so the two must stay in step when entries are added or removed.
	 */
	private ArrayList<RayTracerData> m_RTData = new ArrayList<RayTracerData>(); // Main volume first, then the added volumes
	
	
	// segmentation multi data...
	ArrayList<RayTracerData> m_SegmentData = new ArrayList<RayTracerData>();
	/**
	 * Upper and lower jaw volumes built by addSegmentedVolume; painting checks both while
	 * m_IsSegmentation is set, and setShowSegmentation(false) frees and nulls them.
	 */
	private RayTracerData m_SegmentedDataUpper = null;
	private RayTracerData m_SegmentedDataLower = null;

	/**
	 * Name of this panel instance; the volume import click handling compares it with "Volume
	 * Import Left" to choose the marker shape and whether the dialog advances.
	 */
	private String m_InstanceId;

	/**
	 * Module flags. setSelectedModule clears the ceph, superimpose, surgery and segmentation flags
	 * and then sets at most one of superimpose and surgery; they select which volume lists are
	 * refreshed, traced and coloured.
	 */
	public boolean m_IsCephDialog = false;
	public boolean m_IsSuperimpose = false;
	public boolean m_IsSurgery = false;
	public boolean m_IsSegmentation = false;
	/**
	 * Ceph display options read by colorFromGrayLevels: enhance applies a sharpening step to the
	 * gray buffer, log maps gray values through a logarithmic curve before the display table.
	 */
	public boolean m_EnhanceCeph = false;
	public boolean m_XrayCeph = false;
	public boolean m_LogCeph = false;
	/**
	 * Gray buffer after the ceph contrast step; rebuilt on each colouring pass and left null when
	 * that step is off.
	 */
	public short[] m_SharpenBuffer;
	/**
	 * 1 while smoothed or sharpened data replaces the main volume's data, 0 otherwise; init resets
	 * it to 0.
	 */
	public int m_Smoothing = 0;

	/**
	 * Render mode. Mode 5 is set by setShowSegmentation and makes colorFromGrayLevels use
	 * m_SliceLUT for cut pixels; mode 0 skips depth fading in replaceBackground. m_OldRendMode
	 * holds the mode restored when segmentation is switched off.
	 */
	public int m_RendMode = 2;
	public int m_OldRendMode = 2;
	public int m_RendBrightness = 0;
	public int m_RendContrast = 0;
	/**
	 * Quality level choosing the largest trace buffer side in paintRenderedImage: 0 gives 256, 1
	 * gives 512, 2 gives 768, 3 gives 9999 and forces a full retrace on each paint, 4 gives 1024.
	 */
	public int m_RendQual = 1;
	public double m_RendGamma = 0;
	/**
	 * Preview flag: while set and m_Divisor is above 1 the trace buffer is divided by m_Divisor;
	 * the timer callback and mouse release clear it so the full-quality frame follows.
	 */
	public boolean m_FastRendering = false;
	public int m_Divisor = 2;
	/**
	 * Enables the reduced-size preview during drags, wheel zoom and threshold slider adjustment.
	 */
	public boolean m_DoPreview = true;
	/**
	 * 0 for normal viewing; 2 while the light is being moved, where drags change the light angles,
	 * tracing is skipped and the surface is relit.
	 */
	public int m_LightMode = 0;
	/**
	 * Dirty flags read by paintRenderedImage. A trace implies a surface redraw, and a surface
	 * redraw implies a Java3D update; when none of these, the VOI flag and the geometry flag is
	 * set and a double buffer exists, the cached frame is redrawn without tracing.
	 */
	public boolean m_NeedToDrawSurface = false;
	public boolean m_NeedToTrace = false;
	public boolean m_NeedToUpdateGeometry = true;
	public boolean m_NeedToUpdateJava3D = true;
	public boolean m_NeedToUpdateJava3DNoChildren = false;
	/**
	 * Blends the lit image with two blurred copies by depth in paintRenderedImage.
	 */
	public boolean m_DoDistanceBlur = false;
	
	/**
	 * When false the Java3D overlay capture is skipped and showAnnotationOverlay reports false.
	 */
	private boolean m_ShowJava3D = true;
	private boolean m_NeedToUpdateVOIShape = true;
	private boolean m_NeedToUpdateProfileShape = true;
	/**
	 * Ruler drawing along the panel edges, used in the ceph dialog.
	 */
	public boolean m_NeedToUpdateRulers = false;
	
	/**
	 * Field of view in degrees, set by computeCameraParameters and handed to the Java3D view.
	 */
	public double m_FOV;

	/**
	 * Eye position before rotation; showPerspective puts it at x 600, and shift-wheel zoom moves
	 * it by 3 per step.
	 */
	public Vector4d m_EYEinit;
	/**
	 * Center of interest in volume coordinates. getCOI and setCOI exchange it with the controller
	 * scaled by -1/m_MaxRealSize; setCrop centers it in the crop box and right clicks move it to
	 * the hit point.
	 */
	public Vector4d m_COI;
	/**
	 * Center of interest saved when switching to superimpose or surgery, where m_COI is set to
	 * m_CenterCOI, and restored by initUsedData for other modules.
	 */
	public Vector4d m_OldCOI = new Vector4d(0, 0, 0, 1);
	public Vector4d m_CenterCOI = new Vector4d(0, 0, 0, 1);
	public Vector3d m_Up = new Vector3d(0, 1, 0);
	/**
	 * Light direction; paintJava3DAdditions hands it to Java3D as (y, z, x), matching the axis
	 * swap used for eye and center of interest.
	 */
	public Vector3f m_Light = new Vector3f(-1, 0, 0);
	/**
	 * Java3D copies of eye, center of interest and up vector, with the tracer's axes permuted to
	 * (y, z, x) and the volume limits added.
	 */
	private Point3d m_J3D_COI = new Point3d();
	private Point3d m_J3D_EYE = new Point3d();
	private Vector3d m_J3D_UP = new Vector3d();
	
	/**
	 * Camera angles in radians; drags change them by 0.22 degrees per pixel and keyEvent by 1
	 * degree. m_CameraRoll is zeroed for surgery and restored from m_OldRoll for other modules.
	 */
	protected double m_Tilt = 0;
	protected double m_Pan = -dPI_2;
	protected double m_CameraRoll = 0;
	/**
	 * Pan and tilt in effect when the surface was last drawn; setLightMode places the light
	 * relative to m_CurPan.
	 */
	protected double m_CurPan;
	protected double m_CurTilt;
	protected double m_OldRoll = 0;
	/**
	 * Light angles; setLightMode puts the light opposite the last drawn camera pan (pan plus pi),
	 * and light-mode drags change them.
	 */
	protected double m_LightPan;
	protected double m_LightTilt;
	protected double m_CurLightPan;
	protected double m_CurLightTilt;
	/**
	 * Half the space diagonal of a cube with the main volume's X size, sqrt(3)*x/2: 200 gives
	 * 173.2. showPerspective subtracts the eye distance 600 from it to get the initial cut.
	 */
	protected double m_VolumeRay_2;
	/**
	 * Full cube diagonal, twice m_VolumeRay_2; depth values are divided by it for the depth
	 * histogram range and for background fading.
	 */
	protected volatile double m_MaxDistance;
	/**
	 * Limits for m_Cutter: m_MinCut = diac-600 is the upper bound and m_MaxCut = -diac-600 the
	 * lower one. With diac 173.2 the cut stays within -773.2 to -426.8.
	 */
	double m_MinCut;
	double m_MaxCut;
	/**
	 * Tracing step length; the ceph rulers use 1/m_TraceStepLen as their scale.
	 */
	public double m_TraceStepLen;
	/**
	 * Voxels traced per pixel; stored, returned and printed here.
	 */
	public int m_VoxelTraceCount = 6;
	
	/**
	 * Cut plane position, the negative distance from the camera; mouse drags move it by 0.1 per
	 * pixel and the slicing paths clamp it to m_MaxCut..m_MinCut.
	 */
	protected double m_Cutter = 0;
	/**
	 * Cut value set by showPerspective along with m_Cutter.
	 */
	protected double m_InitCutter = 0;
	/**
	 * Alpha, 0 to 255, given to non-black overlay pixels in the ceph dialog by setTransparency2.
	 */
	public int m_CephTransparency = 128;

	/**
	 * Background colour; a colour other than Color.BLACK (compared by reference) makes
	 * replaceBackground paint a faded background behind the volume.
	 */
	public Color m_BGColor = Color.black;

	/**
	 * Image plane transform; column 3 holds its position, set to (300, 0, 0) by showPerspective
	 * and moved along x by shift zoom.
	 */
	protected Matrix4d m_ImagePlane;
	/**
	 * Largest real edge of the main volume; center of interest and zoom are normalized by it when
	 * exchanged with the controller.
	 */
	protected double m_MaxRealSize;
	
	protected double m_PixelSize = 1;

	/**
	 * Size of the panel image: the panel size plus 2, or m_ForcedWidth/Height when both exceed 10.
	 */
	protected int trueWidth;
	protected int trueHeight;
	/**
	 * Size of the trace buffer, no larger than the quality limit and further reduced during
	 * preview.
	 */
	protected int m_BufImgWidth;
	protected int m_BufImgHeight;

	/**
	 * Image plane extent in volume units; larger values zoom out. Wheel zoom changes it by 4 per
	 * step and getZoom divides it by 1.75 times m_MaxRealSize.
	 */
	double m_ImgPlaneWidth = m_DEFAULT_IMG_PLANE_SIZE;
	double m_ImgPlaneHeight  = m_DEFAULT_IMG_PLANE_SIZE;


	/**
	 * Java3D capture target at panel size; ARGB under OpenGL rendering, RGB otherwise.
	 */
	protected BufferedImage m_BufSTL;
	/**
	 * Trace-sized colour image whose int array image[] is filled by colorFromGrayLevels.
	 */
	protected BufferedImage m_BufImg;
	/**
	 * Trace-sized lit image whose int array is imageLight; it is scaled into m_BufImgDbl.
	 */
	protected BufferedImage m_BufImgLight;
	/**
	 * Panel-sized ARGB double buffer that paint copies to the screen and reuses when nothing is
	 * dirty.
	 */
	protected BufferedImage m_BufImgDbl;
	/**
	 * Lightly and strongly blurred copies of the lit image for distance blur, reallocated when the
	 * lit image size changes.
	 */
	protected BufferedImage m_BufImgBlur;
	protected BufferedImage m_BufImgBlur2;

	/**
	 * Buffers of the previous trace size; paintRenderedImage swaps them back in when the size
	 * returns to theirs, as when preview and full quality alternate.
	 */
	protected BufferedImage m_LastBufSTL;
	protected BufferedImage m_LastBufImg;
	protected BufferedImage m_LastBufImgLight;
	protected BufferedImage m_LastBufImgDbl;

	/**
	 * Int arrays backing m_BufImg and m_BufImgLight, rebound whenever those images are
	 * reallocated.
	 */
	public int[] image;
	public int[] imageLight;

	/**
	 * Depth statistics reset before each trace; distance blur reads the histogram,
	 * m_DepthHistoBuckets buckets over 0..m_MaxDistance, to set its depth range.
	 */
	protected AtomicDouble m_MaxDepth;
	protected AtomicDouble m_MinDepth;
	int m_DepthHistoBuckets = 256;
	AtomicIntegerArray m_DepthHisto;
	double v[] = new double[2];

	/**
	 * Maps 12-bit gray values to display gray when auto levels is off; init fills it for the first
	 * volume from a level and window of 2032.
	 */
	public short m_LUT[] = new short[4096];
	/**
	 * Colour table for pixels inside the cut in render mode 5.
	 */
	protected int m_SliceLUT[] = new int[4096];
	/**
	 * 8-bit light table that init fills over 0 to 255.
	 */
	private byte m_LightLUT[] = new byte[256];
	/**
	 * Counts of coloured pixels per 8-bit gray bucket, incremented by colorFromGrayLevels.
	 */
	public int m_RenderedHistogram[] = new int[256];
	/**
	 * Default 3D pseudo colours; used for superimposed pixels whose index points at the main
	 * volume or past the list.
	 */
	protected int m_GrayLUT[] = new int[256];

	/**
	 * Number of segment and volume entries; m_VolumeCount is also the loop bound for added
	 * volumes.
	 */
	protected int m_SegmentCount=0;
	protected int m_VolumeCount=0;
	/**
	 * Painting returns early while false; data changes set it false at their start and true when
	 * they finish.
	 */
	private boolean m_InitDone = false;

	/**
	 * True for parallel projection; showPerspective keeps it and the image plane size consistent.
	 */
	public boolean m_ParallelProjection = true;
	/**
	 * Processor count from init, used to split smoothing, transparency, ray collection and replay
	 * work.
	 */
	private int m_CPUcount = 1;

	public PanelMouseListener m_PanelMouseListener;
	public MouseListenerRenderingSurgery m_SurgeryMouseListener;
	
	/**
	 * Key listener for threshold steps and slice toggles.
	 */
	public PanelKeyListener m_PanelKeyListener;

	/**
	 * Which axis or swing control the last press picked on a selected shape; drags use them to
	 * decide how to move it.
	 */
	private ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;
	private ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;

	/**
	 * Paints the inverted frame while set.
	 */
	private boolean m_Quickshot = false;
	/**
	 * Set by wheel zoom; a following release or object drag retraces at full quality and clears
	 * it.
	 */
	private boolean m_Wheeled = false;

	/**
	 * Allows picking and moving controlled 3D shapes with the mouse.
	 */
	private boolean m_AllowControlling = true;
	private long startTime = 0;

	private final boolean m_DebugRenderParams = false;

	/**
	 * One-second Swing timer that stops itself and triggers the full-quality trace after a
	 * preview; created by the first of init, addVolume, addSegment or addSegmentedVolume and
	 * restarted after threshold and zoom changes.
	 */
	private Timer m_Timer;

	public STLImportDialog m_STLImportDialog;
	
	/**
	 * Volume import dialog; while set with m_CreateBalls, left clicks place markers whose shape
	 * follows the dialog step.
	 */
	public ImportCompareVolumeDialog m_ImportVolumeDialog = null;
	/**
	 * Marker bookkeeping for the import dialogs: coordinates and voxel backups are appended per
	 * click and the last coordinates are dropped by revertBall.
	 */
	public LinkedList<int[]> m_BallBackupsCoords;
	public LinkedList<short[]> m_BallBackups;
	public LinkedList<double[]> m_BallBackupsCoordsVolumeImport;
	public boolean m_CreateBalls = false;
	public int m_BallMode = 0;

	/**
	 * Slice and box toggles flipped by the S, C, A and B keys.
	 */
	protected boolean m_ShowSagittal = false;
	protected boolean m_ShowCoronal = false;
	protected boolean m_ShowAxial = false;
	protected boolean m_ShowBoundingBox = false;
	/**
	 * When set, overlay pixels lying over a traced hit get their alpha reduced by
	 * setTransparency2.
	 */
	private boolean m_ShowTransparent = true;
	SurgeryUI m_surgeryUI;
	
	//state of the selected surgery interface based on the other dialogs, interface
	//and mouse listeners.
	private MouseListenerRenderingSurgery.SurgeryGUIMode m_GUIMode=MouseListenerRenderingSurgery.SurgeryGUIMode.VIEW;

	/**
	 * Thread pool shared by all panels, created on first use with the processor count of the
	 * creating panel; work splits submit m_CPUcount tasks to it and wait for all of them.
	 */
	public static ExecutorService m_ThreadPool;

	/**
	 * Pseudo colour points and colours given to the last init.
	 */
	public Point2D[] m_CurrentPseudoPoints;
	public Color[] m_CurrentPseudoColors;
	
	/**
	 * 2D rotation tool; when set, paint draws it and the landmarks from getAnatomicLandmarks(5)
	 * with point markers.
	 */
	private RotationTool2D rotationTool_;
	/**
	 * Head orientation applied to landmark points in surgery or while the rotation tool is active;
	 * setHeadOrientationMatrices replaces a null argument with identity.
	 */
	private Matrix4d orientation_;

	/**
	 * Creates the tracer over the shared volume lists and the default gray table, builds the
	 * Java3D panel when a CubeRenderer is given, and asks for keyboard focus; volumes are added
	 * later by init.
	 */
	public RayTracingPanel(ImageController controller, CubeRenderer cube_renderer,
			boolean ceph_dialog,RendererPanelRT renderingPanel)
	{
		m_InstanceId = new String();

		m_Controller = controller;
		m_CubeRenderer = cube_renderer;
		m_IsCephDialog = ceph_dialog;
		
		m_RenderingPanel = renderingPanel;
		
		// The tracer gets the list objects themselves, so later adds and removes on them are
		// visible to it.
		m_RayTracer = new RayTracer(this, m_RTData, m_SegmentData);

		m_ImagePlane = new Matrix4d();
		m_ImagePlane.setIdentity();

		// Default six-colour table used for superimposed pixels of the main volume.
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

		if(m_J3DPanel != null)
		{
			// The d3d renderer turns off OpenGL mode, which makes m_BufSTL an RGB image; the draw
			// mask is enabled in both cases.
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
	 * Shortcut for a fresh main volume: id -1, default threshold, no crop reset, cleaned data used
	 * if present.
	 */
	public void init(short[][] vol, int xRes, int yRes, int zRes, double realSizeX, double realSizeY,
			double realSizeZ, Point2D pseudoPoints[], Color pseudoColors[]) {
		init(-1, vol, xRes, yRes, zRes, realSizeX, realSizeY, realSizeZ, pseudoPoints, pseudoColors, -1, false,true);
	}

	/**
	 * Same as the full init with initialThreshold -1, so the main volume gets m_DefThreshold.
	 */
	public void init(int id, short[][] vol, int xRes, int yRes, int zRes, double realSizeX, double realSizeY,
			double realSizeZ, Point2D pseudoPoints[], Color pseudoColors[], boolean resetCrop,boolean useCleanDataIfAvailable) {
		init(id, vol, xRes, yRes, zRes, realSizeX, realSizeY, realSizeZ, pseudoPoints, pseudoColors, -1, resetCrop,useCleanDataIfAvailable);
	}
	
	/**
	 * Installs vol as the main volume and resets camera, cut range, tables and markings.
	 * m_InitDone stays false until the end, so a failure in markThreshold returns with painting
	 * blocked. Listeners and the timer are created on the first call and reused by later ones.
	 */
	public void init(int id, short[][] vol, int xRes, int yRes, int zRes, double realSizeX, double realSizeY,
			double realSizeZ, Point2D pseudoPoints[], Color pseudoColors[], int initialThreshold, boolean resetCrop, boolean useCleanDataIfAvailable) 
	{
		m_CurrentPseudoPoints = pseudoPoints;
		m_CurrentPseudoColors = pseudoColors;
		
		m_VolumeCount = 0;
		
		// With resetCrop only the old main volume at index 0 is dropped and added volumes stay
		// behind it: three entries become two here and three again after the add below. Otherwise
		// an earlier list is cleared completely.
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
		
		m_CPUcount = Runtime.getRuntime().availableProcessors();
		
		m_InitDone = false;
		
		m_Data = new RayTracerData(true, id, this,vol, xRes, yRes, zRes, realSizeX, realSizeY, realSizeZ);
		
		// -1 means no initial threshold was given, falling back to 1250.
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

		// Index 0 is the main volume; setMainData lets the tracer pick up the new entry.
		m_RTData.add(0,m_Data);
		if(m_RayTracer!=null)
			m_RayTracer.setMainData();
		
		// Counts the main volume: 1 after a plain init, the list size after a crop reset.
		m_VolumeCount++;
		
		// Half diagonal of a cube with edge realSizeX: 200 gives 173.2, so the cut range becomes
		// -773.2 (m_MaxCut) to -426.8 (m_MinCut), the cube's depth span seen from an eye 600 away.
		double diac = Math.sqrt(3 * realSizeX * realSizeX) / 2;
		m_MinCut = diac-600;
		m_MaxCut = -diac-600;
		m_VolumeRay_2 = Math.sqrt(3) * m_Data.m_RealSizeX / 2;
		// Full cube diagonal, 346.4 for edge 200.
		m_MaxDistance = m_VolumeRay_2 * 2;
		
		m_RayTracer.initRayTracerThreadVariables();
		
		// Tables are computed only when this is the sole volume, so a crop reset with added
		// volumes keeps the current ones. Level and window are 2032, giving the gray range 1016 to
		// 3048.
		if (m_VolumeCount==1) {
			int level = (1 << 11)-16;
			int window = (1 << 11)-16;
			int min = level - window / 2;
			int max = level + window / 2;
			Lut.calcLut16(m_LUT,4095,true,min,max,1.0);
			Lut.calcLut8(m_LightLUT, true, 0, 255, 1.0);
		}
		
		Lut.calculatePseudoLUT(m_Data.m_PseudoLUT, pseudoPoints, pseudoColors);
		
		// Camera back to the start orientation.
		m_Tilt = 0;
		m_Pan = -dPI_2;
		m_CameraRoll = 0 ;
		m_Smoothing = 0;
				
		// Replaces the data with a copy of m_CleanData when one was loaded, keeping the current
		// data as backup for undo.
		if (useCleanDataIfAvailable==true)
				setCleanedVolume();
		
		try {
			m_Data.markThreshold();
		} catch (Exception e) {
			RxLogWriter.LOG.debug("RayTracingPanel:init:exception during markThreshold(), exitting...");
			RxLogWriter.LOG.catching(e);
            return;
		}
		
		// Requires m_Data: sets eye, center of interest and image plane from its size.
		initPositions();

		m_NeedToUpdateVOIShape = true;
		
		if (m_Timer == null) 
		{
			// The callback reads m_Data when it fires, so after a later init it works on the new
			// main volume.
			m_Timer = new Timer(1000, new ActionListener() 
			{
				public void actionPerformed(ActionEvent e) 
				{
					// Stopping first makes the timer fire once per restart; clearing fast
					// rendering and requesting a trace gives the full-quality frame after a
					// preview.
					m_Timer.stop();
					waitThreadsToFinish();
					m_FastRendering = false;
					// this will cause trace to happen after the fast rendering!
					m_NeedToTrace = true;
					m_Wheeled = false;
					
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
			
		// Listeners are created and registered once; repeated init calls find them set and skip
		// registration.
		if (m_PanelMouseListener==null)
		{
			m_PanelMouseListener = new PanelMouseListener();
			addMouseListener(m_PanelMouseListener);
			addMouseMotionListener(m_PanelMouseListener);
			addMouseWheelListener(m_PanelMouseListener);
			
			m_PanelKeyListener = new PanelKeyListener();
			addKeyListener(m_PanelKeyListener);
		}
		
		// The surgery listener is built only when the controller reports this feature as licensed
		// and a renderer panel exists.
		boolean isSurgeryLicensed = false;
		if(m_Controller != null) {
			isSurgeryLicensed = m_Controller.isModuleOrFeatureLicensed(190);
		}
		
		if(isSurgeryLicensed && m_SurgeryMouseListener == null && m_RenderingPanel != null) {
			try 
			{
				m_SurgeryMouseListener = new MouseListenerRenderingSurgery(m_RenderingPanel); 
			}catch(Exception ex) {
				RxLogWriter.LOG.catching(ex);
			}			
		}
		
		// The slider range follows the cut range as ints: -773 to -426 for edge 200, starting at
		// m_MinCut.
		if (m_RenderingPanel!=null) {
			if (m_RenderingPanel.getCrop3DSlider()!=null) {
				m_RenderingPanel.getCrop3DSlider().setMinimum((int) m_MaxCut);
				m_RenderingPanel.getCrop3DSlider().setMaximum((int) m_MinCut);
				m_RenderingPanel.getCrop3DSlider().setValue((int) m_MinCut);
			}
		}
		
		setFocusable(true);
		
		// A trace is requested and painting unblocked only after setup succeeded.
		m_NeedToTrace = true;
		m_InitDone = true;
	}

	/**
	 * Replaces the added volume: removeVolume(-1) first drops the volume at index 1 and later ones
	 * with the same image id, then the new one is appended. It takes the main volume's thresholds,
	 * uses tfx as image plane transform if given, and returns null with painting blocked when
	 * markThreshold fails.
	 */
	public RayTracerData addVolume(short[][] data, int xRes, int yRes, int zRes, double realSizeX, double realSizeY,
			double realSizeZ, Point2D pseudoPoints[], Color pseudoColors[],Matrix4d tfx,int id) {
		
		removeVolume(-1);
		
		RxLogWriter.LOG.debug("RayTracingPanel:addVolume()");
		
		// Adding a compare volume leaves segmentation and surgery display.
		m_IsSegmentation=false;
		m_IsSurgery=false;
		m_InitDone = false;
		
		// B) Prepare the main step: generation of all required Rayrender-Data out of the voxeldata
		// Create the RayTracerData class but dont add yet!
		RayTracerData theNewRayTracerData = new RayTracerData(false,id, this,data, xRes, yRes, zRes, realSizeX, realSizeY, realSizeZ);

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
		
		// m_VolumeCount-1 is the new entry as long as the count matched the list size before the
		// add.
		if (tfx!=null) {
			m_RTData.get(m_VolumeCount-1).m_ImagePlaneTfx.set(tfx);
		}
		
		Lut.calculatePseudoLUT(m_RTData.get(m_VolumeCount-1).m_PseudoLUT, pseudoPoints, pseudoColors);
		
		try {
			m_RTData.get(m_VolumeCount-1).markThreshold();
		} catch (Exception e) {
			RxLogWriter.LOG.debug("RayTracingPanel:init:exception during markThreshold(), exitting...");
			RxLogWriter.LOG.catching(e);
            return null;
		}

		m_NeedToUpdateVOIShape = true;
		
		// Created here only if no earlier call made a timer; the callback checks whichever volume
		// is last when it fires.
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
	 * Adds a bone segment as a separately traced volume with the main volume's thresholds and the
	 * segment's own colours, then registers for its transform changes. m_Data must exist. Painting
	 * is unblocked at the end through updateSegmentOrientation, or stays blocked if markThreshold
	 * fails.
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
		
		
		// From now on segmentTransformChanged is called when the segment moves.
		segment.addListenerPanel(this);
		
		// Applies the current transform and repaints, which also sets m_InitDone again.
		updateSegmentOrientation(segment, true);
	}
	

	
	/**
	 * Returns null for an index at or past the end of the list.
	 */
	public RayTracerData getData(int whichVolume) {
		return m_RTData.size()>whichVolume?m_RTData.get(whichVolume):null;
	}
	
	
	
	


	/**
	 * Cleaned copy of the main volume from setCleanedVolumeBytes; setCleanedVolume installs a copy
	 * of it and redo uses it as the first undo state.
	 */
	public short[][] m_CleanData = null;


	/**
	 * Starts an empty segment list and a new tracer bound to it, because the old tracer still
	 * refers to the previous list object.
	 */
	public void reinitSegmentList()
	{
		RxLogWriter.LOG.debug("RayTracingPanel.reinitSegmentList(): Reiniting m_SegmentData...");
		m_SegmentData = new ArrayList<RayTracerData>();

		m_RayTracer = new RayTracer(this, m_RTData, m_SegmentData);
		m_ImagePlane = new Matrix4d();
		m_ImagePlane.setIdentity();

		// init the buffers to constant colors
		Lut.calculatePseudoLUT(m_GrayLUT, PseudoColors.getDefaultPseudoPointsFor3D(),
                        PseudoColors.getDefaultPseudoColors(6));
	}


	/**
	 * Recolours the first representation of segment: a one-colour table while selected, the six
	 * default colours otherwise, then retraces.
	 */
	public void changeSegmentColor(CBoneSegment segment, boolean isSelected)
	{
		Color[] pseudoColorsDefault = PseudoColors.getDefaultPseudoColors(6);
		// loop over all representations
		for (RayTracerData segData : m_SegmentData) {
			if (segData.getCBoneSegment().equals(segment) == false)
				continue;

			Color[] pseudoColors = null;
			if (isSelected)
				pseudoColors = PseudoColors.getDefaultPseudoColors(1);
			else
				pseudoColors = pseudoColorsDefault;

			Lut.calculatePseudoLUT(segData.m_PseudoLUT,
					segment.getSegmentPseudoPoints(),
					pseudoColors);
			break;
		}

		traceAndPaintAfterSegmentUpdate();
	}


	/**
	 * Children are updated first without painting, then this segment with paintPanel, so a whole
	 * subtree causes at most one repaint from here.
	 */
	public void updateSegmentOrientationRecursively(CBoneSegment segment, boolean paintPanel)
	{
		if (segment.hasSegmentChilds()) {
			for (CBoneSegment c : segment.getChildSegments(true)) {
				if (c != null) {
					updateSegmentOrientationRecursively(c, false);
				} // if
			} // for all childs
		} // if has childs

		updateSegmentOrientation(segment, paintPanel);
	}


	/**
	 * Computes the tracer transforms for the first representation of segment. With T the
	 * translation by the volume limits, S the segment transform and O its offset from the root
	 * center, the image plane transform is inverse(T) * inverse(S * O) * T and the hit-to-world
	 * transform is inverse(T) * S * T, so S acts in coordinates shifted by the limits and the
	 * result is shifted back.
	 */
	public void updateSegmentOrientation(CBoneSegment segment, boolean paintPanel)
	{
		// loop over all representations
		for (RayTracerData segData : m_SegmentData) {
			if (segData.getCBoneSegment().equals(segment) == false)
				continue;

			// get an ident center matrix for undo/redo the default center of the dca view
			Matrix4d centerMat = new Matrix4d();
			centerMat.setIdentity();
			centerMat.setTranslation(new Vector3d(m_Data.m_XLimit, m_Data.m_YLimit, m_Data.m_ZLimit));
			Matrix4d centerMatInv = new Matrix4d(centerMat);
			centerMatInv.invert();

			// "segmentOffset" is the transform that archives the offset from the source
			// volume to the segmented volume to corrects  mapping returned by "m_ImagePlane":
			// mapped_source = m_ImagePlane * segmentOffset*
			Matrix4d segmentOffset = segment.segmentOffsetFromRootCenterToChildCenter();

			// undo the center and go to segment space
			Matrix4d imagePlaneMat = new Matrix4d(segment.getSegmentTransform());
			imagePlaneMat.mul(segmentOffset);
			imagePlaneMat.invert();

			// These two calls form inverse(T) * M * T: mul(centerMat) appends T on the right,
			// mul(centerMatInv, M) puts inverse(T) on the left.
			imagePlaneMat.mul(centerMat);
			imagePlaneMat.mul(centerMatInv, imagePlaneMat);

			// hit buffer to world, we do not invert
			Matrix4d hitBufferToWorld = new Matrix4d(segment.getSegmentTransform());
			// Same conjugation for the forward segment transform, without inversion.
			hitBufferToWorld.mul(centerMat);
			hitBufferToWorld.mul(centerMatInv, hitBufferToWorld);

			segData.m_ImagePlaneTfx.set(imagePlaneMat);
			segData.m_HitBufferToWorld.set(hitBufferToWorld);
			break;
		} // for all segments

		if (paintPanel)
			traceAndPaintAfterSegmentUpdate();
	}


	/**
	 * Requests trace and Java3D update and unblocks painting, which addSegment relies on.
	 */
	public void traceAndPaintAfterSegmentUpdate()
	{
		// Update the image.
		m_NeedToTrace = true;
		m_NeedToUpdateJava3D = true;
		m_InitDone = true;
		repaint();
	}


	/**
	 * Removes every representation of segment; the iterator's remove keeps the loop valid while
	 * entries disappear, and each removal also updates the tracer and requests a new VOI shape.
	 */
	public void removeSegmentFromTracing(CBoneSegment segment)
	{
		// loop over all representations
		Iterator<RayTracerData> dataIterator = m_SegmentData.iterator();

		while (dataIterator.hasNext()) {
			RayTracerData segData = dataIterator.next();

			if (segData.getCBoneSegment().equals(segment)) {
				dataIterator.remove(); // remove from loop
				m_SegmentCount--;
				m_RayTracer.removeSegmentData(segData);
				m_NeedToUpdateVOIShape = true;
				m_NeedToTrace = true;
				m_InitDone = true;
				repaint();
			} // if
		} // while
	}


	/**
	 * Sets the image plane transform of the last added volume; ignored when only the main volume
	 * exists or tfx is null.
	 */
	public void setCompareTransform(Matrix4d tfx)
	{
		if (m_RTData.size() > 1 && tfx != null) {
			m_RTData.get(m_VolumeCount - 1).m_ImagePlaneTfx.set(tfx);
			m_NeedToTrace = true;
			m_InitDone = true;
			repaint();
		}
	}


        /**
         * Set the orientation matrix and imagePlane and hitBufferToWorld transformation when 
         * any TMJ local coordinate system has changed.
         * 
         * @param orientation
         * @param imagePlaneMat
         * @param hitBufferToWorld
         */
	public void setHeadOrientationMatrices(Matrix4d orientation, Matrix4d imagePlaneMat, Matrix4d hitBufferToWorld)
	{
		// The transforms go to the last added volume only when one exists; orientation_ is stored
		// in any case, with null replaced by identity so landmark painting can apply it.
		if (m_RTData.size() > 1 && imagePlaneMat != null) {
			m_RTData.get(m_VolumeCount - 1).m_ImagePlaneTfx.set(imagePlaneMat);
			m_RTData.get(m_VolumeCount - 1).m_HitBufferToWorld.set(hitBufferToWorld);
		}
                orientation_ = orientation;
                if (orientation_ == null) {
                    orientation_ = new Matrix4d();
                    orientation_.setIdentity();
                }
	}


	/**
	 * Builds upper and lower jaw volumes over the main volume's grid and real size, each with one
	 * colour and the given threshold, and switches to segmentation display. Returns with painting
	 * blocked if either marking fails.
	 */
	public void addSegmentedVolume(short[][] dataUpper, short[][] dataLower, Color upperColor, Color lowerColor, int threshold)
	{
		m_InitDone = false;
		m_IsSegmentation = true;
		m_IsSurgery = false;
		m_SegmentedDataUpper = new RayTracerData(false, -1, this, dataUpper, m_Data.m_VoxelsX, m_Data.m_VoxelsY, m_Data.m_VoxelsZ, m_Data.m_RealSizeX, m_Data.m_RealSizeY, m_Data.m_RealSizeZ);
		m_SegmentedDataUpper.m_ThresholdColor = m_Data.m_ThresholdColor;
		m_SegmentedDataUpper.m_ThresholdTransparency = m_Data.m_ThresholdTransparency;
		m_SegmentedDataUpper.m_ThresholdFaint = m_Data.m_ThresholdFaint;
		m_SegmentedDataUpper.m_MarkedThreshold = m_Data.m_MarkedThreshold;
		m_SegmentedDataUpper.m_ImagePlaneTfx.setIdentity();

		m_SegmentedDataUpper.m_Threshold = threshold;
		m_SegmentedDataUpper.m_Threshold2 = 0;
		Point2D[] pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
		Color[] pseudoColors = new Color[] { upperColor };
		Lut.calculatePseudoLUT(m_SegmentedDataUpper.m_PseudoLUT, pseudoPoints, pseudoColors);

		m_SegmentedDataLower = new RayTracerData(false, -1, this, dataLower, m_Data.m_VoxelsX, m_Data.m_VoxelsY, m_Data.m_VoxelsZ, m_Data.m_RealSizeX, m_Data.m_RealSizeY, m_Data.m_RealSizeZ);
		m_SegmentedDataLower.m_ThresholdColor = m_Data.m_ThresholdColor;
		m_SegmentedDataLower.m_ThresholdTransparency = m_Data.m_ThresholdTransparency;
		m_SegmentedDataLower.m_ThresholdFaint = m_Data.m_ThresholdFaint;
		m_SegmentedDataLower.m_MarkedThreshold = m_Data.m_MarkedThreshold;
		m_SegmentedDataLower.m_ImagePlaneTfx.setIdentity();

		m_SegmentedDataLower.m_Threshold = threshold;
		m_SegmentedDataLower.m_Threshold2 = 0;
		pseudoColors = new Color[] { lowerColor };
		Lut.calculatePseudoLUT(m_SegmentedDataLower.m_PseudoLUT, pseudoPoints, pseudoColors);

		// Try to calculate marking (number of non-transparent voxels).
		try {
			m_SegmentedDataUpper.markThreshold();
		}
		catch (Exception e) {
			RxLogWriter.LOG.debug("RayTracingPanel:init:exception during markThreshold(), exitting...");
			RxLogWriter.LOG.catching(e);
			return;
		}

		// Try to calculate marking (number of non-transparent voxels).
		try {
			m_SegmentedDataLower.markThreshold();
		}
		catch (Exception e) {
			RxLogWriter.LOG.debug("RayTracingPanel:init:exception during markThreshold(), exitting...");
			RxLogWriter.LOG.catching(e);
			return;
		}

		m_NeedToUpdateVOIShape = true;

		// Created only if no timer exists; it re-marks either jaw whose marked threshold is 0.
		if (m_Timer == null)
			m_Timer = new Timer(1000, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ev)
					{
						m_Timer.stop();
						waitThreadsToFinish();
						m_FastRendering = false;
						m_NeedToTrace = true;
						m_Wheeled = false;

						int markedThreshold = m_SegmentedDataUpper.m_MarkedThreshold;
						if (markedThreshold == 0) {
							markedThreshold = 1250;
							m_SegmentedDataUpper.markThreshold();
						}

						markedThreshold = m_SegmentedDataLower.m_MarkedThreshold;
						if (markedThreshold == 0) {
							markedThreshold = 1250;
							m_SegmentedDataLower.markThreshold();
						}

						repaint();
					}
				});

		// Mark initialization as done.
		m_InitDone = true;
	}


	// Remove second and more volumes from 3D rendering.
	public void removeVolume(int id)
	{
		// old segmentation support
		if ((id == -1 || id == 1) && m_RTData.size() > 1) {
			// An id of -1 or 1 means the volume at index 1: its image id is taken, so it and later
			// entries sharing that id are removed.
			RayTracerData d = m_RTData.get(1);
			id = d.m_CImageId;
		} // if available

            RxLogWriter.LOG.debug("RayTracingPanel:removeVolume()");

            // find all the main images
            for (int i = 1; i < m_RTData.size(); ++i) {
                RayTracerData d = m_RTData.get(i);
                if (id == d.m_CImageId) {
                    m_InitDone = false;
                    m_RTData.get(i).clearDataBuffers();
                    // i-- revisits the slot the next entry shifted into; the loop starts at 1, so
                    // the main volume is not touched.
                    m_RTData.remove(i);
                    i--;
                    m_VolumeCount--;
                    m_NeedToUpdateVOIShape = true;
                    m_NeedToTrace = true;
                    m_InitDone = true;
                    repaint();
                } // if
            }// for images
	}


	// Turn on/off the segmented volume view
	public void setShowSegmentation(boolean show)
	{
		// Turning on enters render mode 5 and stores the previous mode once; turning off frees
		// both jaw volumes and restores it. Example: mode 2, on gives 5 with 2 stored, on again
		// keeps 2 stored, off returns to 2.
		m_IsSegmentation = show;

		// clear segmented volume
		if (show == false && m_SegmentedDataUpper != null) {
			m_SegmentedDataUpper.clearDataBuffers();
			m_SegmentedDataUpper = null;
		} // clear segmented volume
		if (show == false && m_SegmentedDataLower != null) {
			m_SegmentedDataLower.clearDataBuffers();
			m_SegmentedDataLower = null;
		} // clear segmented volume

		// turn on/off the surface rendering
		if (show == true && m_RendMode != 5) {
			m_OldRendMode = m_RendMode;
			m_RendMode = 5;
		}
		else if (show == false) {
			m_RendMode = m_OldRendMode;
		} // else

		// mark state
		m_NeedToUpdateJava3D = true;
		m_NeedToDrawSurface = true;
		m_NeedToTrace = true;
		repaint();
	}


	// Sets the visibility of the given volume.
	public void setVolumeVisibility(int vol, boolean value)
	{
		// An index past the end is ignored, but a retrace is still requested.
		if (m_RTData.size() > vol)
			m_RTData.get(vol).m_IsVisible = value;
		m_NeedToTrace = true;
		repaint();
	}


	// Clear all data buffers.
	public void clearBuffers()
	{
		// Drops volumes, segment entries, tracer buffers, images and draw buffers, and clears the
		// surgery listener so a later init can build it again if licensed.
		m_RTData.clear();
		if (m_Data != null)
			m_Data.clearDataBuffers();
		m_Data = null;

		// clear the segment data
		m_SegmentData.clear();
		m_SegmentCount = 0;

		m_RayTracer.clearRayTracerBuffers();
		m_BufSTL = null;
		m_BufImg = null;
		m_BufImgLight = null;
		m_BufImgDbl = null;
		m_LastBufSTL = null;
		m_LastBufImg = null;
		m_LastBufImgLight = null;
		m_LastBufImgDbl = null;
		image = null;
		imageLight = null;
		m_CleanData = null;
		clearDrawBuffers();

		// clear registered surgery mouse listener
		if (m_SurgeryMouseListener != null) {
			m_SurgeryMouseListener.clearData();
			m_SurgeryMouseListener = null;
		} // if listener exists
	}


	// Returns the link to the 3D panel.
	public J3DPanelRT get3DPanel()
	{
		if (m_J3DPanel != null)
			return m_J3DPanel;
		else
			return null;
	}


        /**
         * If TRUE: we only render STL objects
         * @param value 
         */
	public void setIsCephDialog(boolean value)
	{
		m_IsCephDialog = value;
	}


	public void setUpdateRulers(boolean value)
	{
		// Rulers are drawn in the ceph dialog; the Java3D flag keeps the next paint from reusing
		// the cached frame.
		m_NeedToUpdateRulers = value;
		m_NeedToUpdateJava3D = true;
		repaint();
	}


	public void setShowTransparent(boolean value)
	{
		m_ShowTransparent = value;
		m_J3DPanel.resetMaskShape();
	}


	public void setUpdateJava3D(boolean value)
	{
		m_NeedToUpdateJava3D = value;
	}


	// Enables the tooltip display of scales if mouse is in the panel.
	@Override
	public Point getToolTipLocation(MouseEvent me)
	{
		// Tooltips appear at the bottom-left corner of the panel.
		return new Point(0, this.getHeight());
	}


	// Update the default pseudo colors.
	public void updatePseudoLUT(int id, Point2D[] pseudoPoints, Color[] pseudoColors)
	{
		// In surgery with segments the first segment's table changes and id is ignored; otherwise
		// the volume with index id changes if it exists.
		if (m_IsSurgery == true && m_SegmentData != null && m_SegmentData.size() > 0) {
			Lut.calculatePseudoLUT(m_SegmentData.get(0).m_PseudoLUT, pseudoPoints, pseudoColors);
		} // if

		else if (id < m_RTData.size() && m_RTData.get(id).m_PseudoLUT != null) {
			Lut.calculatePseudoLUT(m_RTData.get(id).m_PseudoLUT, pseudoPoints, pseudoColors);
		} // else
	}


	// Set some variable status to set it to default value if reinit is required.
	public void updateJava3D()
	{
		m_NeedToUpdateJava3D = true;
	}


	// Get crop.
	public int[] getCrop()
	{
		return m_Data.getCrop();
	}


	// Crop image data. Returns true if crop should be possible.
	public boolean setCrop(int minX, int maxX, int minY, int maxY, int minZ, int maxZ)
	{
		// Check if superimpose.
		if (m_IsSuperimpose)
			return false;

		// Try to crop.
		if (m_Data != null && m_Data.setCrop(minX, maxX, minY, maxY, minZ, maxZ) == true) {
			// Recenters the center of interest on the new crop box: limits -50 and 30 give -10.
			m_COI.x = (m_Data.m_XLimitMin + m_Data.m_XLimitMax) / 2.0;
			m_COI.y = (m_Data.m_YLimitMin + m_Data.m_YLimitMax) / 2.0;
			m_COI.z = (m_Data.m_ZLimitMin + m_Data.m_ZLimitMax) / 2.0;
			return true;
		}
		return false;
	}


	// Initializes positions.
	private void initPositions()
	{
		// Resets eye, center of interest and image plane; the plane size comes from the main
		// volume's real X and Y size before showPerspective adjusts it.
		if (m_COI == null)
			m_COI = new Vector4d();

		if (m_EYEinit == null)
			m_EYEinit = new Vector4d();
		else
			m_EYEinit.set(0, 0, 0, 0);

		if (m_ImagePlane == null)
			m_ImagePlane = new Matrix4d();
		m_ImagePlane.setIdentity();


		m_COI.set(0, 0, 0, 1);

		m_MaxRealSize =
			Math.max(m_Data.m_RealSizeX,
					 Math.max(m_Data.m_RealSizeY,
							  m_Data.m_RealSizeZ));

		m_ImgPlaneWidth = m_Data.m_RealSizeX;
		m_ImgPlaneHeight = m_Data.m_RealSizeY;

		// we need this here so the projection is set at the very start
		showPerspective((m_CubeRenderer != null ? m_CubeRenderer.perspectiveAttr.getValue() : false), true);
	}


	// Switch between perspective and parallel projection.
	public void showPerspective(boolean show)
	{
		showPerspective(show, false);
	}


	// Switch between perspective and parallel projection.
	// On init the image plane size is halved for perspective view.
	public void showPerspective(boolean show, boolean init)
	{
		// Both branches put the eye at x 600 and the image plane halfway at x 300. Entering
		// perspective (or initializing in it) halves the plane size and leaving it doubles it, so
		// switching back and forth keeps the zoom.
		if (show) {
			m_EYEinit.set(600, 0, 0, 1);
			m_ImagePlane.setColumn(3, 300, 0, 0, 1);
			if (init || m_ParallelProjection) {
				m_ImgPlaneWidth /= 2;
				m_ImgPlaneHeight /= 2;
			}
		} else {
			m_EYEinit.set(600, 0, 0, 1);
			m_ImagePlane.setColumn(3, 300, 0, 0, 1);
			if (!m_ParallelProjection) {
				m_ImgPlaneWidth *= 2;
				m_ImgPlaneHeight *= 2;
			}
		}

		// The initial cut is the near side of the volume seen from 600 away: 173.2 - 600 = -426.8,
		// equal to m_MinCut for the same size.
		m_Cutter = m_VolumeRay_2 - m_EYEinit.x;
		m_InitCutter = m_Cutter;

		if (m_UseJ3DRendering && m_J3DPanel != null) {
			m_J3DPanel.setProjection(!show);
			// The Java3D front clip follows the cut: cut -426.8 gives 426.7, and a cut at or above
			// -1 keeps the clip at 1.
			if (m_Cutter >= -1) {
				m_J3DPanel.setFrontClipDistance(1);
			} else {
				m_J3DPanel.setFrontClipDistance(-m_Cutter - 0.1);
			}
		}

		m_ParallelProjection = !show;
	}


	// Set to show bounding box or not.
	public void setShowVBox(boolean show)
	{
		if (m_J3DPanel != null)
			m_J3DPanel.setShowVBox(show);
	}


	// Show or not show profile.
	public void setShowProfile(boolean show)
	{
		if (m_J3DPanel != null)
			m_J3DPanel.setShowProfile(show);
	}


	public void setSmoothing(boolean on)
	{
		setSmoothing(on, true);
	}

    /**
     * Stretches the gray range of each traced frame in colorFromGrayLevels.
     */
    boolean m_AutoLevels = false;


    /**
     * Builds a 3x3x3 weighted average of the main volume once, split by slices over m_CPUcount
     * threads, swaps it in and keeps the unfiltered data in m_OrigData; turning off swaps that
     * data back. The cache is the same m_SmoothedData field that setSharpening fills, so whichever
     * filter runs first supplies the data for later calls of either. Markings are recomputed after
     * each swap.
     */
    public void setSmoothing(final boolean smooth, boolean dorepaint) {
        if (m_Data == null || m_Data.m_Data == null) {
            return;
        }
        if (smooth) {
            if (m_Data.m_SmoothedData == null) {
                long t1 = System.nanoTime();
                RxLogWriter.LOG.debug(
                        "RayTracingPanel:setSmoothing:calculating smoothed volume");
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                m_Data.m_SmoothedData = new short[m_Data.m_Data.length][m_Data.m_Data[0].length];

                int[] weigths = {1, 2, 1, 2, 4, 2, 1, 2, 1,
                                 2, 4, 2, 4, 8, 4, 2, 4, 2,
                                 1, 2, 1, 2, 4, 2, 1, 2, 1};
                // Slices are split evenly; the first thread starts at 1 and the last stops at Z-1
                // because the kernel reads z-1 and z+1. Z 400 on 4 threads gives [1,100),
                // [100,200), [200,300), [300,399).
                Thread[] threads = new Thread[m_CPUcount];
                final int zstep = m_Data.m_VoxelsZ / m_CPUcount;
                for (int t = 0; t < m_CPUcount; t++) {
                    final int startz = (t == 0) ? 1 : t * zstep;
                    final int stopz = (t == m_CPUcount - 1) ? m_Data.m_VoxelsZ - 1 : (t + 1) * zstep;
                    threads[t] = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            short[][] data = m_Data.m_Data;
                            short[][] aves = m_Data.m_SmoothedData;
                            int ys = m_Data.m_VoxelsY;
                            int xs = m_Data.m_VoxelsX;
                            int z, y, x, yxs, yxsx, yxspx, yxsmx;
                            for (z = startz; z < stopz; z++) {
                                // Rows and columns also skip the outer layer, so the neighbour
                                // indices stay inside the slice.
                                for (y = 1; y < ys - 1; y++) {

                                    yxs = y * xs;
                                    yxspx = yxs + xs;
                                    yxsmx = yxs - xs;
                                    for (x = 1; x < xs - 1; x++) {

                                        yxsx = yxs + x;

                                        // When FilterVolume.offsets exists the voxel minus its
                                        // offset is stored instead of the average. The weights are
                                        // 8 for the center, 4 for the 6 face neighbours, 2 for the
                                        // 12 edge neighbours and 1 for the 8 corners: 8+24+24+8 =
                                        // 64.
                                        if (FilterVolume.offsets != null) {
                                            aves[z][yxsx] = (short) (data[z][yxsx] - FilterVolume.offsets[z][yxsx]);
                                        } else {
                                            // weighted 3x3x3 average, weights sum to 64
                                            aves[z][yxsx] =
                                                    (short) ((8 * data[z][yxsx]
                                                              + 4 * data[z][yxsx + 1]
                                                              + 4 * data[z][yxspx + x]
                                                              + 4 * data[z][yxsx - 1]
                                                              + 4 * data[z][yxsmx + x]
                                                              + 4 * data[z - 1][yxsx]
                                                              + 4 * data[z + 1][yxsx]
                                                              + 2 * data[z][yxspx + x - 1]
                                                              + 2 * data[z][yxspx + x + 1]
                                                              + 2 * data[z][yxsmx + x - 1]
                                                              + 2 * data[z][yxsmx + x + 1]
                                                              + 2 * data[z + 1][yxsx + 1]
                                                              + 2 * data[z + 1][yxspx + x]
                                                              + 2 * data[z + 1][yxsx - 1]
                                                              + 2 * data[z + 1][yxsmx + x]
                                                              + 2 * data[z - 1][yxsx + 1]
                                                              + 2 * data[z - 1][yxspx + x]
                                                              + 2 * data[z - 1][yxsx - 1]
                                                              + 2 * data[z - 1][yxsmx + x]
                                                              + data[z - 1][yxsmx + x + 1]
                                                              + data[z - 1][yxspx + x - 1]
                                                              + data[z - 1][yxspx + x + 1]
                                                              + data[z - 1][yxsmx + x - 1]
                                                              + data[z + 1][yxsmx + x + 1]
                                                              + data[z + 1][yxspx + x - 1]
                                                              + data[z + 1][yxspx + x + 1]
                                                              + data[z + 1][yxsmx + x - 1]) / 64);
                                        }
                                    }
                                }
                            }
                        }// end run
                    });// end runnable
                    threads[t].start();
                } // end for t
                // Waits for all slices before the data is swapped.
                for (int t = 0; t < m_CPUcount; t++) {
                    try {
                        threads[t].join();
                    } catch (InterruptedException e) {
                        ;
                    }
                }
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                RxLogWriter.LOG.debug(
                        "RayTracingPanel:setSmoothing:calculating smoothed volume:done:"
                        + (float) ((System.nanoTime() - t1) / 1000000.0));

                // Reached only when the cache was just built, so m_OrigData keeps the unfiltered
                // data.
                m_Data.m_OrigData = m_Data.m_Data;

            } // end if
            // Clearing m_ThresholdMarked before markThreshold makes the marking run again on the
            // swapped data.
            m_Smoothing = 1;
            m_Data.m_Data = m_Data.m_SmoothedData;
            m_Data.m_ThresholdMarked = false;
            m_Data.markThreshold();
        } else {
            m_Smoothing = 0;
            // Nothing to restore if no filter has run.
            if (m_Data.m_OrigData != null) {
                m_Data.m_Data = m_Data.m_OrigData;
                m_Data.m_ThresholdMarked = false;
                m_Data.markThreshold();
            }
        }

        m_NeedToDrawSurface = true;
        m_NeedToTrace = true;
        if (dorepaint) {
            repaint();
        }
    }


    /**
     * Unsharp mask: each interior voxel becomes 2v minus the mean of 75 samples up to 2 voxels
     * away, clamped at 0. It uses and fills the same cache and m_OrigData as setSmoothing and
     * swaps data the same way.
     */
    public void setSharpening(final boolean sharpen, boolean dorepaint) {
        if (m_Data == null || m_Data.m_Data == null) {
            return;
        }
        if (sharpen) {
            if (m_Data.m_SmoothedData == null) {
                m_Data.m_SmoothedData = new short[m_Data.m_Data.length][m_Data.m_Data[0].length];
                Thread[] threads = new Thread[m_CPUcount];
                final int zstep = m_Data.m_VoxelsZ / m_CPUcount;
                for (int t = 0; t < m_CPUcount; t++) {
                    // A 2-voxel border is skipped in z, y and x because the kernel reaches 2 steps
                    // out.
                    final int startz = (t == 0) ? 2 : t * zstep;
                    final int stopz = (t == m_CPUcount - 1) ? m_Data.m_VoxelsZ - 2 : (t + 1) * zstep;
                    threads[t] = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            short[][] data = m_Data.m_Data;
                            short[][] aves = m_Data.m_SmoothedData;
                            int ys = m_Data.m_VoxelsY;
                            int xs = m_Data.m_VoxelsX;
                            int z, y, x, yxs, yxsx, yxspx, yxsmx;
                            int yxspxpx, yxsmxmx;
                            short avev2;
                            for (z = startz; z < stopz; z++) {
                                for (y = 2; y < ys - 2; y++) {

                                    yxs = y * xs;
                                    yxspx = yxs + xs;
                                    yxsmx = yxs - xs;
                                    yxspxpx = yxs + xs + xs;
                                    yxsmxmx = yxs - xs - xs;
                                    for (x = 2; x < xs - 2; x++) {

                                        yxsx = yxs + x;
                                        // neighbourhood average, used below as an unsharp mask
                                        avev2 = (short) ((data[z][yxsx]
                                                          + data[z][yxsx + 1]
                                                          + data[z][yxspx + x]
                                                          + data[z][yxsx - 1]
                                                          + data[z][yxsmx + x]
                                                          + data[z - 1][yxsx]
                                                          + data[z + 1][yxsx]
                                                          + data[z][yxspx + x - 1]
                                                          + data[z][yxspx + x + 1]
                                                          + data[z][yxsmx + x - 1]
                                                          + data[z][yxsmx + x + 1]
                                                          + data[z + 1][yxsx + 1]
                                                          + data[z + 1][yxspx + x]
                                                          + data[z + 1][yxsx - 1]
                                                          + data[z + 1][yxsmx + x]
                                                          + data[z - 1][yxsx + 1]
                                                          + data[z - 1][yxspx + x]
                                                          + data[z - 1][yxsx - 1]
                                                          + data[z - 1][yxsmx + x]
                                                          + data[z - 1][yxsmx + x + 1]
                                                          + data[z - 1][yxspx + x - 1]
                                                          + data[z - 1][yxspx + x + 1]
                                                          + data[z - 1][yxsmx + x - 1]
                                                          + data[z + 1][yxsmx + x + 1]
                                                          + data[z + 1][yxspx + x - 1]
                                                          + data[z + 1][yxspx + x + 1]
                                                          + data[z + 1][yxsmx + x - 1]
                                                          + data[z - 1][yxsmx + x + 2]
                                                          + data[z - 1][yxspx + x - 2]
                                                          + data[z - 1][yxspx + x + 2]
                                                          + data[z - 1][yxsmx + x - 2]
                                                          + data[z + 1][yxsmx + x + 2]
                                                          + data[z + 1][yxspx + x - 2]
                                                          + data[z + 1][yxspx + x + 2]
                                                          + data[z + 1][yxsmx + x - 2]
                                                          + data[z - 2][yxsmx + x + 1]
                                                          + data[z - 2][yxspx + x - 1]
                                                          + data[z - 2][yxspx + x + 1]
                                                          + data[z - 2][yxsmx + x - 1]
                                                          + data[z + 2][yxsmx + x + 1]
                                                          + data[z + 2][yxspx + x - 1]
                                                          + data[z + 2][yxspx + x + 1]
                                                          + data[z + 2][yxsmx + x - 1]
                                                          + data[z - 2][yxsmx + x + 2]
                                                          + data[z - 2][yxspx + x - 2]
                                                          + data[z - 2][yxspx + x + 2]
                                                          + data[z - 2][yxsmx + x - 2]
                                                          + data[z + 2][yxsmx + x + 2]
                                                          + data[z + 2][yxspx + x - 2]
                                                          + data[z + 2][yxspx + x + 2]
                                                          + data[z + 2][yxsmx + x - 2]
                                                          + data[z - 1][yxsmxmx + x + 2]
                                                          + data[z - 1][yxspxpx + x - 2]
                                                          + data[z - 1][yxspxpx + x + 2]
                                                          + data[z - 1][yxsmxmx + x - 2]
                                                          + data[z + 1][yxsmxmx + x + 2]
                                                          + data[z + 1][yxspxpx + x - 2]
                                                          + data[z + 1][yxspxpx + x + 2]
                                                          + data[z + 1][yxsmxmx + x - 2]
                                                          + data[z - 2][yxsmxmx + x + 1]
                                                          + data[z - 2][yxspxpx + x - 1]
                                                          + data[z - 2][yxspxpx + x + 1]
                                                          + data[z - 2][yxsmxmx + x - 1]
                                                          + data[z + 2][yxsmxmx + x + 1]
                                                          + data[z + 2][yxspxpx + x - 1]
                                                          + data[z + 2][yxspxpx + x + 1]
                                                          + data[z + 2][yxsmxmx + x - 1]
                                                          + data[z - 2][yxsmxmx + x + 2]
                                                          + data[z - 2][yxspxpx + x - 2]
                                                          + data[z - 2][yxspxpx + x + 2]
                                                          + data[z - 2][yxsmxmx + x - 2]
                                                          + data[z + 2][yxsmxmx + x + 2]
                                                          + data[z + 2][yxspxpx + x - 2]
                                                          + data[z + 2][yxspxpx + x + 2]
                                                          + data[z + 2][yxsmxmx + x - 2]) / 75);
                                        // Example: v 1000 with mean 800 gives 1200; v 500 with
                                        // mean 1200 gives -200, clamped to 0.
                                        int sharpened =
                                                (data[z][yxsx]
                                                 + (data[z][yxsx] - avev2));

                                        if (sharpened < 0) {
                                            sharpened = 0;
                                        }

                                        aves[z][yxsx] = (short) sharpened;
                                    }
                                }
                            }
                        }// end run
                    });// end runnable
                    threads[t].start();
                } // end for t
                for (int t = 0; t < m_CPUcount; t++) {
                    try {
                        threads[t].join();
                    } catch (InterruptedException e) {
                        ;
                    }
                }


                // First build only: keeps the unfiltered data for switching back.
                m_Data.m_OrigData = m_Data.m_Data;

            } // end if
            m_Smoothing = 1;
            m_Data.m_Data = m_Data.m_SmoothedData;
            m_Data.m_ThresholdMarked = false;
            m_Data.markThreshold();
        } else {
            m_Smoothing = 0;
            if (m_Data.m_OrigData != null) {
                m_Data.m_Data = m_Data.m_OrigData;
                m_Data.m_ThresholdMarked = false;
                m_Data.markThreshold();
            }
        }

        m_NeedToDrawSurface = true;
        m_NeedToTrace = true;
        if (dorepaint) {
            repaint();
        }
    }


    public void setDistanceBlur(boolean set) {
        m_DoDistanceBlur = set;
        m_NeedToDrawSurface = true;
        m_NeedToTrace = true;
        repaint();
    }


    public void setAutoLevels(boolean set) {
        m_AutoLevels = set;
        m_NeedToDrawSurface = true;
        m_NeedToTrace = true;
        repaint();
    }


    /**
     * Derives up vector and field of view from a corner ray: dir is the view direction from eye to
     * center of interest, the up vector is ray x dir with its components moved to (y, z, x), and
     * the field of view is twice the angle between ray and dir in degrees, so 0.1 rad gives 11.46.
     */
    public void computeCameraParameters(Vector3d ray) {
        Vector3d dir = new Vector3d(m_COI.x - m_Data.m_EYE.x, m_COI.y - m_Data.m_EYE.y, m_COI.z - m_Data.m_EYE.z);
        double ang = dir.angle(ray);
        dir.cross(ray, dir);
        m_Up.x = dir.y;
        m_Up.y = dir.z;
        m_Up.z = dir.x;
        m_FOV = ang * (180.0 / Math.PI) * 2.0;
    }


    /**
     * Places the light opposite the last drawn camera pan; scroll mode (2) suppresses tracing so
     * drags only relight.
     */
    public void setLightMode(boolean scroll) {
        m_LightPan = m_CurPan + Math.PI;
        m_LightTilt = m_CurTilt;
        m_LightMode = scroll ? 2 : 0;
        m_NeedToTrace = !scroll;
    }


    /**
     * True for NaN and infinite values; getRenderingSnapshot treats both as no hit.
     */
    private boolean isNotANumber(double n) {
        if (Double.isNaN(n)) {
            return true;
        }
        if (Double.isInfinite(n)) {
            return true;
        }
        return false;
    }


    public void updateVolumeTransparency(float transparency) {
        RxLogWriter.LOG.error("RayTracingPanel:updateVolumeTransparency(): " + transparency);
    }


    /**
     * Refreshes the Java3D mask from the tracer. updateMask returns a quad count, 0 meaning
     * nothing to show. If the mask shape exists and the tracer's coordinate array kept its length,
     * the by-reference geometry is only notified through updateData so Java3D reads the shared
     * arrays again; otherwise a new TriangleArray is built over them.
     */
    private int updateGeometry() {
        if (m_NeedToUpdateGeometry && m_J3DPanel != null) {
            int quads = m_RayTracer.updateMask(m_BufImgWidth - 1, m_BufImgHeight - 1);
            if (quads == 0) {
                return 0;
            }
            if (m_J3DPanel != null) {

                Shape3D mask_shape = m_J3DPanel.getMaskShape();


                if (mask_shape == null) {
                    m_J3DPanel.createDrawMask(!m_IsSurgery);
                    mask_shape = m_J3DPanel.getMaskShape();
                } else {
                    if (m_RayTracer.m_TriangleCoords.length == m_RayTracer.m_PrevCoordArraySize) {
                        TriangleArray ga = (TriangleArray) mask_shape.getGeometry();
                        if (ga != null) {
                            ga.updateData(new GeometryUpdater() {

                                @Override
                                public void updateData(Geometry geometry) {

                                }
                            });

                            return quads;
                        }
                    }
                }
                // quads*3 vertices over the tracer's coordinate and colour arrays; the array
                // length is stored so the next call can reuse this geometry.
                TriangleArray tr = new TriangleArray(quads * 3,
                        GeometryArray.COORDINATES | GeometryArray.COLOR_3 | GeometryArray.BY_REFERENCE);
                tr.setCapability(19);
                tr.setCapability(20);
                tr.setCoordRefFloat(m_RayTracer.m_TriangleCoords);
                tr.setColorRefFloat(m_RayTracer.m_TriangleColors);
                mask_shape.setGeometry(tr);
                m_RayTracer.m_PrevCoordArraySize = m_RayTracer.m_TriangleCoords.length;
            }
            return quads;

        }
        return 0;
    }


    /**
     * Adjusts the alpha of a Java3D capture by the traced hits. Black pixels become fully
     * transparent. Other pixels are mapped into the trace buffer and, where either depth buffer
     * holds a hit, their alpha is ANDed with 0xC0 while transparency is on, so opaque ones get
     * 192; in the ceph dialog alpha is ANDed with m_CephTransparency instead. Rows are split over
     * the thread pool.
     */
    public void setTransparency2(BufferedImage image, double imagew, double imageh, double image2w, double image2h) {
        final WritableRaster raster = image.getRaster();
        final double scalex = image2w / imagew;
        final double scaley = image2h / imageh;
        final int w = (int) imagew;
        final int w2 = (int) image2w;

        boolean is_int_buffer = false;
        // Int rasters are edited through their int array; byte rasters are read through an
        // IntBuffer view and the first byte of each 4-byte pixel is changed as alpha.
        if (raster.getDataBuffer() instanceof DataBufferInt) {
            is_int_buffer = true;
        }

        int[] sibuffer = null;
        byte[] sbuffer = null;
        IntBuffer sibuf;
        {


            if (is_int_buffer) {
                DataBufferInt dbi = (DataBufferInt) (raster.getDataBuffer());
                sibuffer = dbi.getData();
                sibuf = IntBuffer.wrap(sibuffer);
            } else {
                DataBufferByte dbi = (DataBufferByte) (raster.getDataBuffer());
                sbuffer = dbi.getData();

                ByteBuffer buf = ByteBuffer.wrap(sbuffer, 0, sbuffer.length);
                sibuf = buf.asIntBuffer();

            }
        }
        final IntBuffer ibuf = sibuf;
        final int[] ibuffer = sibuffer;
        final byte[] buffer = sbuffer;


        if (m_ThreadPool == null) {
            m_ThreadPool = Executors.newFixedThreadPool(m_CPUcount);
        }
        Future[] myFutures = new Future[m_CPUcount];
        for (int t = 0; t < m_CPUcount; t++) {
            // Band of rows per task, the last band taking the remainder: 700 rows on 4 threads
            // give 175 each.
            final int ystep = (int) imageh / m_CPUcount;
            final int starty = t * ystep;
            final int stopy = (t == m_CPUcount - 1) ? (int) imageh : (t + 1) * ystep;


            Runnable exec = new Runnable() {

                @Override
                public void run() {
                    int doff, offset1, offset14, byteint, i2w2;
                    for (int i = starty; i < stopy; i++) {
                        // Capture row i maps to trace row scaley*i: with scale 0.511, row 500
                        // reads trace row 255.
                        i2w2 = ((int) (scaley * i)) * w2;
                        for (int j = 0; j < w; j++) {
                            offset1 = i * w + j;
                            offset14 = offset1 * 4;

                            byteint = ibuf.get(offset1);


                            // Low 24 bits zero means a black pixel, which is treated as empty.
                            if ((byteint & 16777215) != 0) {
                                boolean hit = false;
                                doff = i2w2 + (int) (scalex * j);
                                // A non-negative depth in either depth buffer counts as a hit.
                                if (m_RayTracer.m_DepthBuffer[doff] >= 0) {
                                    hit = true;
                                } else {
                                    if (m_RayTracer.m_DepthBuffer2 != null) {
                                        if (m_RayTracer.m_DepthBuffer2[doff] >= 0) {
                                            hit = true;
                                        }
                                    }
                                }

                                if (ibuffer != null) {
                                    if (hit && m_ShowTransparent && !m_IsCephDialog) {
                                        ibuffer[offset1] &= 0xC0FFFFFF;
                                    } else {
                                        if (m_IsCephDialog) {
                                            int tr = ((m_CephTransparency & 255) << 24) | 16777215;
                                            ibuffer[offset1] &= tr;
                                        } else {
                                            ibuffer[offset1] &= 0xFFFFFFFF;
                                        }
                                    }
                                } else {
                                    if (hit && m_ShowTransparent && !m_IsCephDialog) {
                                        buffer[offset14] &= 0xC0;
                                    } else {
                                        if (m_IsCephDialog) {
                                            int tr = ((m_CephTransparency & 255));
                                            buffer[offset14] &= tr;
                                        } else {
                                            buffer[offset14] &= 0xFF;
                                        }
                                    }
                                }
                            } else {
                                if (ibuffer != null) {
                                    ibuffer[offset1] = ibuffer[offset1] & 16777215;
                                } else {
                                    buffer[offset14] = 0;
                                }
                            }
                        }
                    }


                }
            };

            myFutures[t] = m_ThreadPool.submit(exec);
        }
        // Waits for all bands; the tasks write into the image directly.
        for (int t = 0; t < m_CPUcount; t++) {
            try {
                myFutures[t].get();
            } catch (Exception e1) {
                ;
            }
        }
    }


    /**
     * Applies one alpha to non-black pixels (ANDed, so 128 turns 0xFF into 0x80) and clears the
     * alpha of black ones; byte rasters change the first byte of each 4-byte pixel.
     */
    public void setTransparency(BufferedImage image, int transparency) {
        WritableRaster raster = image.getRaster();

        if (raster.getDataBuffer() instanceof DataBufferInt) {
            int transparency_mask = (transparency << 24) | 16777215;
            DataBufferInt dbi = (DataBufferInt) (raster.getDataBuffer());
            int[] buffer = dbi.getData();
            for (int i = 0; i < buffer.length; i++) {
                if ((buffer[i] & 16777215) != 0) {
                    buffer[i] &= transparency_mask;
                } else {
                    buffer[i] &= 16777215;
                }
            }

        }

        if (raster.getDataBuffer() instanceof DataBufferByte) {
            DataBufferByte dbi = (DataBufferByte) (raster.getDataBuffer());
            byte[] buffer = dbi.getData();
            ByteBuffer buf = ByteBuffer.wrap(buffer, 0, buffer.length);
            IntBuffer ibuf = buf.asIntBuffer();
            int byteint;

            // Each IntBuffer read consumes 4 bytes, so i advances by 4 in step with it.
            for (int i = 0; i < buffer.length; i += 4) {
                byteint = ibuf.get();
                if ((byteint & 16777215) != 0) {
                    buffer[i] &= transparency;
                } else {
                    buffer[i] = 0;
                }
            }
        }
    }


    private void waitThreadsToFinish() {

    }


    int catcher = 0;

    /**
     * Forced image size, used instead of the panel size when both exceed 10.
     */
    public int m_ForcedWidth;

    public int m_ForcedHeight;


    /**
     * 0 turns the second threshold off; a positive value turns it on and allocates the soft-tissue
     * buffers; negative values are ignored.
     */
    public void setThreshold2(int thresh) {
        if (m_Data != null) {
            if (thresh == 0) {
                m_Data.m_Threshold2 = thresh;
            }

            if (thresh > 0) {
                m_Data.m_Threshold2 = thresh;
                m_RayTracer.allocateSoftTissueBuffers();
            }
        }
    }



    private LineArray getVOIShapeGeometry() {
        return m_Data.getVOIShapeGeometry();

    }


    public void setShowJava3D(boolean value) {
        m_ShowJava3D = value;
    }


    /**
     * Annotation overlays follow the Java3D display setting.
     */
    public boolean showAnnotationOverlay() {
        return (m_ShowJava3D);
    }


    /**
     * Remembers whether the scene had children to draw, so the frame after the last overlay is
     * removed still updates Java3D and clears it.
     */
    boolean m_HadChildrenLastTime = false;

    /**
     * Counters; repaint_count is incremented by the repaint override below.
     */
    int paint_count = 0;

    int repaint_count = 0;


    @Override
    public void repaint() {
        super.repaint();
        repaint_count++;
    }


    /**
     * While set in surgery, paint drops trace and Java3D requests and shows the cached frame.
     */
    boolean waitUntilCutIsReady_ = false;

    /**
     * Volatile flag that makes paint return without drawing in the ceph dialog.
     */
    public volatile boolean waitUntilCephIsReady = false;

        
     
    /**
     * Area drawing and remove drawing modes; while either is on, paint keeps the stroke overlay
     * instead of clearing it.
     */
    boolean m_DrawAreaMode=false;

    boolean m_DrawRemoveMode=false;

    /**
     * Selection graphics for area mode, drawn at full opacity above the rendering.
     */
    public BufferedImage m_PaintOverlay2;

    
    /**
     * Draws the rendered volume, then the remove and area overlays, then rebuilds m_PaintOverlay
     * with the rotation tool, landmarks, distance labels and grid and draws it last.
     * m_RenderingPanel must be set.
     */
    @Override
    public void paint(Graphics g)
    {  
        if(m_IsCephDialog && waitUntilCephIsReady){
            RxLogWriter.LOG.debug("RayTracingPanel:paint:blocked due to ceph processing");
            return;
        }
        
        // Dropping the flags makes paintRenderedImage reuse the cached frame while a surgical cut
        // is prepared.
        if(m_IsSurgery && waitUntilCutIsReady_){
            m_NeedToTrace=false;
            m_NeedToUpdateJava3D=false;
        }           
        
        if(g!=null){
            super.paint(g);
            paintRenderedImage(g);          
         
            
            // Remove-mode brush strokes at half opacity.
            if(m_PaintOverlay!=null && m_DrawRemoveMode)
            {                    
                Composite old = ((Graphics2D)g).getComposite();
                ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                g.drawImage(m_PaintOverlay, 0, 0, null);                         
                ((Graphics2D)g).setComposite(old);
            }       
            
            if(m_PaintOverlay2!=null&&m_DrawAreaMode)
            {                    
                Composite old = ((Graphics2D)g).getComposite();
                ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                g.drawImage(m_PaintOverlay2, 0, 0, null);                         
                ((Graphics2D)g).setComposite(old);
            }
            
            //draw overlay
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);            
                     
            
            // Reallocated to match the panel size so drawing coordinates equal panel coordinates.
            if(m_PaintOverlay==null || m_PaintOverlay.getHeight()!=getHeight() || m_PaintOverlay.getWidth()!=getWidth()) 
                m_PaintOverlay = new BufferedImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_ARGB);
            
        
            //clear the overlay unless the user is drawing on it
            if(!m_DrawRemoveMode && !m_DrawAreaMode)
            {
                // The overlay is TYPE_INT_ARGB, so filling its int array with 0 makes it fully
                // transparent.
                int data[] = ((java.awt.image.DataBufferInt)m_PaintOverlay.getRaster().getDataBuffer()).getData();
                Arrays.fill(data,0); 
            }
            
            Graphics2D g2d=m_PaintOverlay.createGraphics();

            //draw rotation tool
            if(rotationTool_!=null)
            {
                // The rotation tool's landmarks are drawn with point markers.
                rotationTool_.drawRotationTool2D(g2d, new Dimension(this.getWidth(), this.getHeight()));
                ArrayList <AnatomicLandmark> landmarks =                  
                m_RenderingPanel.m_ActionController.getAnatomicLandmarks(5);

                paintProjectedAnatomicalLandmarks(g2d, landmarks, true);
            }

            // The surgery overlay is drawn in DRAW_PLANE mode.
            if(m_IsSurgery && m_SurgeryMouseListener!=null && m_SurgeryMouseListener.getOverlay()!=null)
            {
                BufferedImage overlay=m_SurgeryMouseListener.getOverlay();

                if(m_RenderingPanel.getGUIMode()==MouseListenerRenderingSurgery.SurgeryGUIMode.DRAW_PLANE)
                {
                    Composite old = ((Graphics2D)g).getComposite();
                    ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));
                    g.drawImage(overlay, 0, 0, null);                                             
                    ((Graphics2D)g).setComposite(old);
                }
            }


           if(m_RenderingPanel.m_ActionController!=null)
            {
                // Ceph points are drawn when the rotation tool is absent; surgery shows landmark
                // set 0, other modules set 2.
                if(m_RenderingPanel.m_ActionController.getShowCephPoints() && rotationTool_==null)
                {
                    RayTracingPanel.this.paintDistanceAnnotationLabels(g2d);                    

                    if(m_IsSurgery)
                    {
                        ArrayList <AnatomicLandmark> landmarks =                  
                        m_RenderingPanel.m_ActionController.getAnatomicLandmarks(0);
                        paintProjectedAnatomicalLandmarks(g2d, landmarks, false);
                    }
                    else
                    {
                        ArrayList <AnatomicLandmark> landmarks =                  
                        m_RenderingPanel.m_ActionController.getAnatomicLandmarks(2);
                        paintProjectedAnatomicalLandmarks(g2d, landmarks, false);
                    }
                }

                if(m_RenderingPanel.m_ActionController.getShowRootPoints())
                {           
                            ArrayList <AnatomicLandmark> landmarks =                  
                            m_RenderingPanel.m_ActionController.getRootTips();

                            paintProjectedAnatomicalLandmarks(g2d, landmarks, false);
                }
            } 
    
            if(m_RenderingPanel.getShowMeasurementGrid() && m_IsSurgery) {
                drawGrid(g2d);
           }

            // Final composite of the freshly drawn overlay.
            Composite old = ((Graphics2D)g).getComposite();
            ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));
            g.drawImage(m_PaintOverlay, 0, 0, null);     
            ((Graphics2D)g).setComposite(old);
        }
    }

    

  
    /**
     * Panel-sized ARGB overlay for strokes and labels; cleared on each paint unless an area or
     * remove draw mode is active.
     */
    BufferedImage m_PaintOverlay;

	
	@SuppressWarnings("restriction")
	int count = 0;

	/**
	 * Produces the rendered frame. It returns early while setup flags block painting, redraws the
	 * cached double buffer when nothing is dirty, and otherwise sizes and allocates the trace
	 * buffers, traces, colours, draws the lit surface, optionally blurs by depth, scales to panel
	 * size and adds the Java3D capture.
	 */
	@SuppressWarnings("restriction")
	public void paintRenderedImage(Graphics g) 
	{	
		// don't paint without graphics context!
		if (g == null)
			return;
		
		// Collects each blocking reason first so every one is logged before returning.
		boolean nop = false;
		long t1 = System.nanoTime();
		
		// don't paint if we are not ready 
		if (!m_InitDone)
		{ 
			nop = true;
			RxLogWriter.LOG.debug("RayTracingPanel:paint:init not done"); 
		}
		
		if (m_RenderingPanel!=null)	// during image open
			if (m_RenderingPanel.m_InSetCImage)
				{ 
					nop = true;
					RxLogWriter.LOG.debug("RayTracingPanel:paint:blocked via renderer panel flag during image open"); 
				}
		if (m_RenderingPanel!=null)	// during image setup
			if (m_RenderingPanel.m_InSetImageToRenderer)
				{ 
					nop = true;
					RxLogWriter.LOG.debug("RayTracingPanel:paint:still setting image, don't paint yet");
				}
		if (m_RenderingPanel!=null)	// during image setup
			if (m_RenderingPanel.m_InSetImageToRenderer2 && m_IsSuperimpose)
				{ 
					nop = true;
					RxLogWriter.LOG.debug("RayTracingPanel:paint:still setting image, don't paint yet");
				}
		if (m_RenderingPanel!=null)	// during surgery submodule setup
			if (m_RenderingPanel.m_InSelectSubModule)
				{ 
					nop = true;
					RxLogWriter.LOG.debug("RayTracingPanel:paint:still setting submodule, don't paint yet");
				}
	
		if (nop)
			return;
			
		// A trace needs a new surface, and a new surface needs a new Java3D capture.
		if (m_NeedToTrace)
			m_NeedToDrawSurface = true; 
		if (m_NeedToDrawSurface) 
		{ 
			m_NeedToUpdateJava3D = true; 
		}
		
		
		boolean has_visible_overlays = false;
		if ((m_BufImgDbl!=null)) 
		{
			
			// Java3D work is skipped when the scene has nothing to draw now and had nothing last
			// time; when overlays just disappeared one more update runs to remove them.
			if (m_NeedToUpdateJava3D && (m_CubeRenderer!=null))
			{
				boolean nochildren = true;
				if (m_ShowJava3D)
				{					
					boolean res[] = m_CubeRenderer.hasNoChildrenToDraw();
					nochildren = res[0];
					has_visible_overlays = res[1];					
				}
				if (nochildren==true)
				{
					if (m_HadChildrenLastTime==false) // if no children before
					{
						m_NeedToUpdateJava3D = false; // nothing to paint with java3d
					}
				}

				if (m_HadChildrenLastTime)
					has_visible_overlays=true;
				m_HadChildrenLastTime = !nochildren;// remember for the next paint
			}
  		   	
			// Nothing changed: show the cached double buffer, inverted in quickshot mode.
			if ((m_NeedToTrace==false)
				&&
				(m_NeedToUpdateVOIShape==false)
				&&
				(m_NeedToUpdateGeometry==false)
				&&	
				(m_NeedToUpdateJava3D==false)
				&&
				(m_NeedToDrawSurface==false)
				
				)
			{
				// all good, just redraw
				if (g!=null)
					g.drawImage(m_Quickshot?ImageTools.invertImage(m_BufImgDbl):m_BufImgDbl,0,0,null);
				
				return;
			}
			
				   
		}
		
		
		
		// get target width/height			
		if ((m_ForcedWidth>10)&&(m_ForcedHeight>10))
		{
			// The trace covers the panel plus 2 pixels per axis unless a forced size is set.
			trueWidth = m_ForcedWidth;
			trueHeight = m_ForcedHeight;
		}
		else
		{
			trueWidth = getWidth() + 2;
			trueHeight = getHeight() + 2;	
		}

		// No volume data yet: paint the panel black.
		if (((m_SegmentData.size()==0) && (m_RTData.size()==0))
			|| 
			(m_Data==null)
			|| 
			(m_Data.m_Data==null)
			|| 
			(m_Data.m_SSmallData==null)
			|| 
			(m_Data.m_EYE==null))
		{
			if (g!=null)
			{
				// initial state, draw black background
				g.setColor(Color.BLACK);
				g.fillRect(-1,-1,trueWidth,trueHeight);
			}
			return;
		}		
		
		// Skip while the main volume, an added volume, a segment or a jaw volume is still
		// computing its marking.
		if (m_Data.m_MarkingThreshold==true)
			return;
		
		if (m_IsSuperimpose==true)
		{
			boolean markingThreshold = false;
			for (int vol = 1 ; vol < m_RTData.size();vol++)
				if (m_RTData.get(vol).m_MarkingThreshold==true)
				{
					markingThreshold= true;
					break;
				}
				else
					markingThreshold= false;
			if (markingThreshold)
				return;		
		}
		
		if (m_IsSurgery==true)
		{
			boolean markingThreshold = false;
			for (int segment = 1 ; segment < m_SegmentData.size();segment++)
				if (m_SegmentData.get(segment).m_MarkingThreshold==true)
				{
					markingThreshold= true;
					break;
				}
				else
					markingThreshold= false;
			if (markingThreshold)
			return;		
		}
		
		if (m_IsSegmentation)
		{
			if ((m_SegmentedDataUpper.m_MarkingThreshold==true)||
				(m_SegmentedDataLower.m_MarkingThreshold==true))
				return;
		}
		
		m_BufImgWidth = trueWidth;
		m_BufImgHeight = trueHeight;
			
		// Largest trace side by quality. Example: a 1002 x 702 image at quality 1 is limited to
		// 512 wide and (int)(512/1002*702) = 358 high.
		int maxd = 256;
		if (m_RendQual == 1)
			maxd = 512;
		if (m_RendQual == 2)
			maxd = 768;
		if (m_RendQual == 3)
		{
			// Quality 3 retraces on each paint.
			maxd = 9999;
			m_NeedToTrace = true;
			m_NeedToDrawSurface = true; 
			m_NeedToUpdateJava3D = true; 
			m_NeedToUpdateGeometry = true; 
		}
		if (m_RendQual == 4)
		{
			maxd = 1024;
			m_BufImgWidth = trueWidth;
			m_BufImgHeight = trueHeight;						
		}
		// Width is capped first, then height, each keeping the aspect ratio.
		if (m_BufImgWidth > maxd)
		{
			double scale = ((double) maxd) / trueWidth;
			m_BufImgWidth = maxd;
			m_BufImgHeight = (int) (scale * trueHeight);
		}
		if (m_BufImgHeight > maxd)
		{
			double scale = ((double) maxd) / trueHeight;
			m_BufImgHeight = maxd;
			m_BufImgWidth = (int) (scale * trueWidth);
		}	
		
		// Preview divides both sides by m_Divisor and then increments a side whose result is not a
		// multiple of it: 512 x 358 with divisor 2 becomes 256 x 180, since 179 is odd.
		if ((m_FastRendering)&&(m_Divisor>1))
		{
			m_BufImgWidth = m_BufImgWidth/m_Divisor;
			m_BufImgHeight = m_BufImgHeight/m_Divisor;
			if ((m_BufImgWidth%m_Divisor)!=0)
				m_BufImgWidth++;
			if ((m_BufImgHeight%m_Divisor)!=0)
				m_BufImgHeight++;
		}
		else m_FastRendering = false;
	
		// reallocate whenever the buffer size changes
		if ((m_BufImg == null)||(m_BufImg.getWidth()!=m_BufImgWidth)||(m_BufImg.getHeight()!=m_BufImgHeight))
		{
			// When the previous-size buffers match, they are swapped with the current ones, so
			// alternating preview and full size reuses memory. They are used only if soft-tissue
			// buffers are available when a second threshold is active.
			boolean uselast =false;
			// reuse the previous buffers if they have the needed size
			if ((m_LastBufImg!=null)&&
				(m_LastBufImg.getWidth()==m_BufImgWidth)&&
				(m_LastBufImg.getHeight()==m_BufImgHeight))
			{	
				BufferedImage t = m_BufImg;
				m_BufImg = m_LastBufImg;
				m_LastBufImg = t;
				t = m_BufImgLight;
				m_BufImgLight = m_LastBufImgLight;
				m_LastBufImgLight = t;
				
				m_RayTracer.updateLastBuffers();
												
				if (m_Data.m_Threshold2>0)
					m_RayTracer.allocateSoftTissueBuffers();
					
				if ((m_Data.m_Threshold2>0)&&(m_RayTracer.m_HitBuffer2==null))
					uselast = false;
				else
				uselast = true;
			}
			
			
			// Otherwise the current buffers become the previous set and new ones are allocated:
			// one gray, depth and index entry and three hit coordinates per pixel, plus cut and
			// alpha masks.
			if (!uselast)
			{	
				// save buffers 
				if (m_BufImg!=null)
				{
					m_LastBufImg = m_BufImg;
					m_LastBufImgLight = m_BufImgLight;
					
					m_RayTracer.m_LastCutImg = m_RayTracer.m_CutImg;
					m_RayTracer.m_LastAlphaImg = m_RayTracer.m_AlphaImg;
				
					m_RayTracer.m_LastHitBuffer = m_RayTracer.m_HitBuffer;
					m_RayTracer.m_LastHitBuffer2 = m_RayTracer.m_HitBuffer2;
				
					m_RayTracer.m_LastDepthBuffer = m_RayTracer.m_DepthBuffer;
					m_RayTracer.m_LastIndexBuffer = m_RayTracer.m_IndexBuffer;
					m_RayTracer.m_LastDepthBuffer2 = m_RayTracer.m_DepthBuffer2;
					m_RayTracer.m_LastIndexBuffer2 = m_RayTracer.m_IndexBuffer2;
				
					m_RayTracer.m_LastGrayBuffer = m_RayTracer.m_GrayBuffer;
				}
				
				m_BufImg = new BufferedImage(m_BufImgWidth, m_BufImgHeight, BufferedImage.TYPE_INT_RGB);
				m_BufImgLight = new BufferedImage(m_BufImgWidth, m_BufImgHeight, BufferedImage.TYPE_INT_RGB);
				
				m_RayTracer.m_CutImg = new boolean[m_BufImgWidth * m_BufImgHeight];
				m_RayTracer.m_AlphaImg = new boolean[m_BufImgWidth * m_BufImgHeight];
				
				// Three doubles per pixel; the click handlers read index 2 as x, 0 as y and 1 as
				// z.
				m_RayTracer.m_HitBuffer = new double[m_BufImgWidth * m_BufImgHeight * 3];

				m_RayTracer.m_DepthBuffer = new double[m_BufImgWidth * m_BufImgHeight];
				
				m_RayTracer.m_IndexBuffer = new int[m_BufImgWidth * m_BufImgHeight];
				
				// Soft-tissue buffers exist while a second threshold is set.
				if (m_Data.m_Threshold2>0)
					m_RayTracer.allocateSoftTissueBuffers();
				else
					m_RayTracer.clearSoftTissueBuffers();
				
				m_RayTracer.m_GrayBuffer = new short[m_BufImgWidth * m_BufImgHeight];			
				
				m_RayTracer.allocateNormalBuffers();
			}
									
			// re-calculation is needed
			image = ImageTools.getArray24(m_BufImg);
			// A size change invalidates the previous image, so a new trace is forced.
			imageLight = ImageTools.getArray24(m_BufImgLight);
			m_NeedToTrace = true;
		}
		
		// allocate double buffer if needed
		if ((m_BufImgDbl == null) || (m_BufImgDbl.getWidth() != trueWidth) || (m_BufImgDbl.getHeight() != trueHeight))
		{
			// The double buffer and the Java3D target have the panel size, not the trace size.
			m_BufImgDbl = new BufferedImage(trueWidth,trueHeight, BufferedImage.TYPE_INT_ARGB);
			if (m_OpenGLRendering)
				m_BufSTL = new BufferedImage(trueWidth,trueHeight, BufferedImage.TYPE_INT_ARGB);
			else
				m_BufSTL = new BufferedImage(trueWidth,trueHeight, BufferedImage.TYPE_INT_RGB);
		}

		// The VOI outline geometry is rebuilt once per request.
		if (m_NeedToUpdateVOIShape)
		{
			if (m_J3DPanel!=null)
			{
				Shape3D	shape = m_J3DPanel.getVOIShape();		
				shape.removeAllGeometries();
				shape.addGeometry(getVOIShapeGeometry());
			}
			m_NeedToUpdateVOIShape = false;
		}
		
		// The flag is set right before the check, so in the ceph dialog the profile geometry is
		// rebuilt on each paint that gets here.
		m_NeedToUpdateProfileShape = true;
		if (m_NeedToUpdateProfileShape && (m_IsCephDialog==true))
		{
			if (m_J3DPanel!=null)
			{
				Shape3D shape = m_J3DPanel.getProfileShape();	
				shape.removeAllGeometries();				
				shape.addGeometry(m_J3DPanel.getTexturePlane().getTexturePlaneGeometry());
			}
			m_NeedToUpdateProfileShape = false;
		}
		
		
		if (m_NeedToTrace)
		{	
			// Depth statistics restart for this trace; hit buffers are filled with NaN, which
			// later code reads as no hit.
			m_MaxDepth = new AtomicDouble(-Double.MAX_VALUE);
			m_MinDepth = new AtomicDouble(Double.MAX_VALUE);
			m_DepthHisto = new AtomicIntegerArray(m_DepthHistoBuckets);
			if (m_RayTracer.m_HitBuffer2!=null)
			{
				for (int i = 0; i < m_RayTracer.m_HitBuffer.length; i++)
				{
					m_RayTracer.m_HitBuffer[i] = Double.NaN;
				}
				for (int i = 0; i < m_RayTracer.m_HitBuffer2.length; i++)
				{
					m_RayTracer.m_HitBuffer2[i] = Double.NaN;
				}				
			}
			else
			if (m_RayTracer.m_HitBuffer!=null)
			{				
				for (int i = 0; i < m_RayTracer.m_HitBuffer.length; i++)
				{
					m_RayTracer.m_HitBuffer[i] = Double.NaN;
				}
			}
		}

		// Eye positions are updated for the main volume and for visible added volumes or segments
		// of the active module.
		m_Data.updateEyePosition();
		if (m_IsSuperimpose)
		{
			for (int vol = 1 ; vol < m_VolumeCount ; vol++)
				if (m_RTData.get(vol).m_IsVisible)
					m_RTData.get(vol).updateEyePosition();	
		}
		
		if (m_IsSurgery)
		{
			for (int segment = 0 ; segment < Math.min(m_SegmentCount,m_SegmentData.size()); segment++)
				if (m_SegmentData.get(segment).m_IsVisible)
					m_SegmentData.get(segment).updateEyePosition();	
		}

		startTime = System.nanoTime();

		// Workers are created on the first trace.
		if (m_RayTracer.workers==null)
			m_RayTracer.initRayTracerWorkers();
		
		// The gray buffer is coloured right after traceLines, except in segmentation display.
		if (m_NeedToDrawSurface || m_NeedToUpdateJava3D )
		{
			m_RayTracer.traceLines();
			if (!m_IsSegmentation)
				colorFromGrayLevels();			

			if (m_NeedToTrace)
			{
				// max depth correction!
				if (m_DoDistanceBlur)
				{
					// The blur depth range drops the nearest and farthest 10% of samples: with
					// 1000 samples minc is 100, and the buckets where 100 samples accumulate from
					// each end bound the range, scaled by m_MaxDistance/256 (bucket 64 of 346.4
					// gives 86.6).
					int count =0;
					for (int i = 0 ; i < m_DepthHistoBuckets;i++)
						count +=m_DepthHisto.get(i);
						
					int minc = count*10/100;
					
					int minpos = 0;
					int count2 = 0;
					for (int i = 0 ; i < m_DepthHistoBuckets;i++)
					{
						count2 +=m_DepthHisto.get(i);
						if (count2>=minc)
						{
							minpos = i;
							break;
						}
					}
					
					count2 = 0;
					int maxpos = 0;
					for (int i = m_DepthHistoBuckets-1 ; i >=0;i--)
					{
						count2 +=m_DepthHisto.get(i);
						if (count2>=minc)
						{
							maxpos = i;
							break;
						}
					}
					
					m_MinDepth.set(m_MaxDistance*(((double)minpos)/((double)m_DepthHistoBuckets)));
					m_MaxDepth.set(m_MaxDistance*(((double)maxpos)/((double)m_DepthHistoBuckets)));

				
				}
			}
				
			// Remembers the angles of this frame for setLightMode.
			m_CurPan = m_Pan;
			m_CurTilt = m_Tilt;			
			
			m_CurLightPan = m_LightPan;
			m_CurLightTilt = m_LightTilt;
					
			// Outside light mode 2 the surface draw completes the trace and queues a geometry
			// update; in light mode 2 the trace flag is kept and the mask geometry is left as is.
			if (m_NeedToDrawSurface)
			{
				long t3 = System.nanoTime();
				try
				{
					m_RayTracer.allocateNormalBuffers();
					
					m_RayTracer.drawSurface();
			
					m_NeedToDrawSurface = false;
					if (m_LightMode!=2)
					{
						m_NeedToTrace = false;
						m_NeedToUpdateGeometry = true;
					}
					else
					{
						m_NeedToUpdateGeometry = false;
					}
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
			
			if (m_BufImgDbl==null)
				return;
			
			// Distance blur: two copies of the lit image are blurred, the second with two
			// iterations at quality above 1 outside preview, and mixed per pixel by normalized
			// depth.
			if (m_DoDistanceBlur)
			{
				if ((m_BufImgBlur==null)||(m_BufImgBlur.getWidth()!=m_BufImgLight.getWidth())||(m_BufImgBlur.getHeight()!=m_BufImgLight.getHeight()))
				{
					m_BufImgBlur = new BufferedImage(m_BufImgLight.getWidth(),m_BufImgLight.getHeight(),m_BufImgLight.getType());	
					m_BufImgBlur2 = new BufferedImage(m_BufImgLight.getWidth(),m_BufImgLight.getHeight(),m_BufImgLight.getType());
				}
			
				int small_kernel = 1;
				if (m_RendQual>1)
					if (m_FastRendering)
						small_kernel=1;
					else
						small_kernel=1;
				int small_iters = 1;
				if (m_RendQual>1)
					if (m_FastRendering)
						small_iters=1;
					else
						small_iters=1;
				
				int blurred[] = ImageTools.getArray24(m_BufImgBlur);
			
				System.arraycopy(imageLight, 0, blurred, 0, blurred.length);
				
				int big_kernel = 1;
				if (m_RendQual>1)
					if (m_FastRendering)
						big_kernel=1;
					else
						big_kernel=1;
				int big_iters = 1;
				if (m_RendQual>1)
					if (m_FastRendering)
						big_iters=1;
					else
						big_iters=2;
				
				int blurred2[] = ImageTools.getArray24(m_BufImgBlur2);
			
				System.arraycopy(imageLight, 0, blurred2, 0, blurred2.length);
				
				ImageTools.blurImage(m_BufImgBlur, small_kernel, small_iters,0);
				ImageTools.blurImage(m_BufImgBlur2, big_kernel, big_iters,0);
						
				double depthrange = m_MaxDepth.get()-m_MinDepth.get();
								
				for (int i = 0 ; i < blurred.length;i++)
				{
					// Depth fraction in the trimmed range, capped at 1 and scaled to 0..1000. Up
					// to 333 keeps the sharp pixel, 333 to 666 mixes sharp with light blur, above
					// 666 mixes light with strong blur. Example: 0.5 gives 500, about half sharp
					// and half light blur; 0.8 gives 800, 199/333 light and 134/333 strong.
					double Dx = (m_RayTracer.m_DepthBuffer[i] - m_MinDepth.get()) / depthrange; // calc blur factor by depth
			
					if (Dx>1.0)
						Dx = 1.0;
					int iDx = (int) (((Dx)*1000.0)+0.5);
					
					int ob = (imageLight[i]&0xFF);
					int og = (imageLight[i]&0xFF00)>>8;
					int or = (imageLight[i]&0xFF0000)>>16;
					
					int bb = (blurred[i]&0xFF);
					int bg = (blurred[i]&0xFF00)>>8;
					int br = (blurred[i]&0xFF0000)>>16;
				
					int b2b = (blurred2[i]&0xFF);
					int b2g = (blurred2[i]&0xFF00)>>8;
					int b2r = (blurred2[i]&0xFF0000)>>16;
					
					int nb = ob;
					int ng = og;
					int nr = or;
					
					if (iDx>2*333)
					{
						int mixi = iDx-666;
						int maxi = 333-mixi;
						int db = b2b; // mix towards the strong blur
						int dg = b2g;		
						int dr = b2r;
						nb = (maxi*bb+mixi*db)/333;
						ng = (maxi*bg+mixi*dg)/333;
						nr = (maxi*br+mixi*dr)/333;
					}
					else 
					if (iDx>333)
					{
						int mixi = iDx-333;
						int maxi = 333-mixi;
						int db = bb; // mix towards the light blur
						int dg = bg;		
						int dr = br;
						nb = (maxi*ob+mixi*db)/333;
						ng = (maxi*og+mixi*dg)/333;
						nr = (maxi*or+mixi*dr)/333;
					}
					

					// The mixed pixel is written into the light-blur image, which is what gets
					// scaled to the screen.
					blurred[i] = 0xFF000000 | nr<<16 |ng<<8|(nb);
					
				}
				
				// Background replacement works on whichever image is shown.
				replaceBackground(m_BufImgBlur);			

			}
			else
			{
				replaceBackground(m_BufImgLight);
			}
			
			// Bilinear upscaling from trace size to the panel-sized double buffer.
			if (m_DoDistanceBlur)
				ImageTools.bilinearScale(m_BufImgDbl,m_BufImgBlur,m_CPUcount);
			else				
				ImageTools.bilinearScale(m_BufImgDbl,m_BufImgLight,m_CPUcount);
						
			// paint the Java3D additions onto the double buffer
			Graphics2D g2d = (Graphics2D)m_BufImgDbl.getGraphics();	
			
			if ((trueWidth!=m_BufImgWidth)||(trueHeight!=m_BufImgHeight))
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// The Java3D capture is drawn onto the double buffer, so the cached frame includes it.
			if ((m_NeedToUpdateJava3D)&&(m_UseJ3DRendering)&&(m_J3DPanel!=null))
			{
				m_NeedToUpdateJava3D = false;
				if (m_ShowJava3D)
					paintJava3DAdditions(g2d,has_visible_overlays);
			}			
		}
	
		// update screen with what we have so far
		if (g!=null)
			g.drawImage(m_Quickshot?ImageTools.invertImage(m_BufImgDbl):m_BufImgDbl,0,0,null);
		
		// Ceph rulers are drawn straight to the screen, not into the cached frame.
		if (m_NeedToUpdateRulers && (m_IsCephDialog==true))
		{
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			AbstractSlicePanel.paintScaleX(g, 0, 0, getHeight() - 1, getWidth(), 1.0 / m_TraceStepLen, Color.WHITE, false);
			AbstractSlicePanel.paintScaleY(g, (int) (m_TraceStepLen * getHeight()), 0, 0, getHeight(), 1.0 / m_TraceStepLen, Color.WHITE, false);
		}
		
		long t2 = System.nanoTime()-t1;	
	}


	/**
	 * Set after the first background replacement; replaceBackground returns early while it is
	 * true.
	 */
	boolean m_BackgroundReplaceDone = false;


	/**
	 * Replaces pixels without a hit (depth -666.0 in both depth buffers) with a faded background
	 * of m_BGColor and, outside render mode 0, blends hit pixels toward it by depth:
	 * depth/m_MaxDistance minus 0.3, applied above 0.01. Example: half the maximum depth gives
	 * 0.2, so 20% background and 80% surface.
	 */
	private void replaceBackground(BufferedImage m_BufImgLight)
	{
		// Color.BLACK is compared by reference, which is the same object as the initial
		// Color.black.
		if ((m_BGColor == Color.BLACK) || (m_BackgroundReplaceDone == true))
		{
			return;
		}
		else
		{
			int img_h = m_BufImgLight.getHeight();
			int img_w = m_BufImgLight.getWidth();
			BufferedImage bgimage = QuickColorChooser.getFadeBackground(m_BGColor, img_w,img_h);

			int[] bgd = ((DataBufferInt)bgimage.getRaster().getDataBuffer()).getData();
			int[] imageLight = ((DataBufferInt) m_BufImgLight.getRaster().getDataBuffer()).getData();

			//full depth range
			double depthrange = (m_MaxDepth.get() - m_MinDepth.get());

			for (int i = 0; i < imageLight.length; i++)
			{
				boolean hit = false;
				if ((m_RayTracer.m_DepthBuffer2 != null) && (i < m_RayTracer.m_DepthBuffer2.length))
				{
					if (m_RayTracer.m_DepthBuffer2[i]!= -666.0)
					{
						hit = true;
					}
				}

				if (m_RayTracer.m_DepthBuffer[i] != -666.0)
				{
					hit = true;
				}
				if (!hit)
				{
					int v = 0;
					if (i < bgd.length)
					{
						v = bgd[i];
					}
					imageLight[i] = 0xFF000000 | v;
				}
				else
				{
					if (m_RendMode == 0)
					{
						//no depth fading in this mode
					}
					else
					{
						double depth = m_RayTracer.m_DepthBuffer[i] / m_MaxDistance;
						depth -= 0.3;
						if (depth> 0.01)
						{
							int v = 0;
							if (i < bgd.length)
							{
								v = bgd[i];
							}

							int lightr = (imageLight[i] & 0x00FF0000) >> 16;
							int lightg = (imageLight[i] & 0x0000FF00) >> 8;
							int lightb = (imageLight[i] & 0x000000FF);

							int bgr = (v & 0x00FF0000) >> 16;
							int bgg = (v & 0x0000FF00) >> 8;
							int bgb = (v & 0x000000FF);

							//blend with the background by depth
							int finalr = (int)(bgr * depth + lightr * (1.0 - depth) );
							int finalg = (int)(bgg * depth + lightg * (1.0 - depth) );
							int finalb = (int)(bgb * depth + lightb * (1.0 - depth) );
								
							if (finalr > 255)
							{
								finalr = 255;
							}

							if (finalg > 255)
							{
								finalg = 255;
							}

							if (finalb > 255)
							{
								finalb = 255;
							}

							imageLight[i] = 0xFF000000 | (finalr << 16) | (finalg<<8) | finalb;
						}
					}
				}
			}

			m_BackgroundReplaceDone = true;
			return;
		}
	}

	
	double avgt = 0;

	/**
	 * Auto-level smoothing state: the last mode and main threshold, and ring buffers of the last 5
	 * lower and upper bounds.
	 */
	int m_LastMode = -1;

	int m_LastThreshold = -1;

	final int m_FilterSize = 5;

	final int[] m_LastHigh = new int[m_FilterSize];

	final int[] m_LastLow = new int[m_FilterSize];

	int m_LastPtr = 0;

	/**
	 * Histogram of clipped gray values for auto levels.
	 */
	final int []m_AutoHisto = new int[4096];

	/**
	 * Turns the traced gray buffer into colours in image[]. With auto levels it first stretches
	 * gray values between percentile bounds averaged over 5 frames; in the ceph dialog with
	 * enhancement it sharpens; then each pixel goes through m_LUT (or the log curve) and a
	 * 256-entry pseudo table chosen by module and volume index.
	 */
	private void colorFromGrayLevels()
	{
		// Auto levels run on trace frames outside render mode 5.
		if (m_AutoLevels && m_NeedToTrace && (m_RendMode != 5))
		{
			Arrays.fill(m_AutoHisto, 0);
			int min = 999999999;
			int max = 0;
			for (int i = 0; i < m_BufImgHeight; i++)
			{
				for (int j = 0; j < m_BufImgWidth; j++)
				{
					int offset = i * m_BufImgWidth + j; 
					
					// Gray values are clipped at 2500 for the histogram.
					int gray = m_RayTracer.m_GrayBuffer[offset] & 0xFFFF;
					if (gray > 0)
					{
						if (gray > 2500)
						{
							gray = 2500;
						}
						
						m_AutoHisto[gray]++;
						if (gray > max){
							max = gray;
						}
						
						if (gray <  min){
							min = gray;
						}
					}
				}
			}
				
			// Lower bound: first bin where the cumulative share of all buffer pixels reaches
			// 0.01%; upper bound, scanning down: where it reaches 0.0001%. For 512 x 358 = 183296
			// pixels these are about 18 and 0.18 pixels, so the upper bound is the highest
			// non-empty bin.
			double low_pct = .0001;
			double high_pct = .000001;
			
			int lower = 0;
			double total = m_BufImgHeight * m_BufImgWidth;
			double sum = 0;
			for (;lower<m_AutoHisto.length;lower++) 
			{
				sum += (m_AutoHisto[lower]) / total;
				if (sum >= low_pct) 
				{
					break;
				}		
			}
			
			int higher=m_AutoHisto.length-1;
			sum=0;
			for (;higher>lower;higher--)
			{
				sum += m_AutoHisto[higher] / total;
				if (sum >= high_pct)
				{
					break;
				}
			}
			// A new mode or main threshold resets the ring: slots 1 to 4 get the current bounds
			// and slot 0 is written below, so the average starts at the current values.
			if (m_LastMode == -1 || (m_LastMode != m_RendMode) || (m_LastThreshold != m_RTData.get(0).m_Threshold))
			{
				m_LastPtr = 0;
				for (int i = 1; i < m_FilterSize;i++)
				{
					m_LastHigh[i] = higher;
					m_LastLow[i] = lower;
				}
				m_LastMode = m_RendMode;
				m_LastThreshold = m_RTData.get(0).m_Threshold;
			}
			
			// After the block above this holds, so the bounds become the average of the last 5
			// frames.
			if (m_LastMode == m_RendMode) 
			{//average the levels over the last frames
				m_LastHigh[m_LastPtr] = higher;
				m_LastLow[m_LastPtr] = lower;
					
				m_LastPtr++;
				if (m_LastPtr >= m_FilterSize)
				{
					m_LastPtr = 0;
				}
				
				int avelow = 0;
				int avehigh = 0;
				for (int i = 0 ; i < m_FilterSize; i++)
				{
					avelow += m_LastLow[i];
					avehigh += m_LastHigh[i];
				}
				
				avelow /= m_FilterSize;
				avehigh /= m_FilterSize;
				
				higher = avehigh;
				lower = avelow;
			}
		
			// Linear stretch to 0..4095: with bounds 500 and 2500 the factor is 4095/2000 =
			// 2.0475, so 1500 becomes 2047; values outside the bounds go to 0 or 4095.
			double range =  higher - lower;
				
			double dGammaFactor = 1.0;
			double dScale = 4095.0 / Math.pow(4095.0, dGammaFactor);
			range = 4095.0 / range;
			for (int i = 0; i < m_RayTracer.m_GrayBuffer.length;i++)
			{
				int og = m_RayTracer.m_GrayBuffer[i] & 0xFFFF;
				
				int gray = og;
				if (og > 0) 
				{
					if (gray < lower) 
					{
						gray = 0;
					}
					else if (gray > higher)
					{
						gray = 4095;
					}
					else
					{
						gray = (int) ((gray - lower) * range);
					}
				}
				if (gray < 0)
				{
					gray = 0;
				}
				if (gray > 4095)
				{
					gray  = 4095; 
				}
				m_RayTracer.m_GrayBuffer[i] = (short) gray;
			
			}
		
		}
		
		int[] pseudoLUT = m_RTData.get(0).m_PseudoLUT;//default
		
		short[] grayBuffer = m_RayTracer.m_GrayBuffer;

		// Log curve scaled so 4095 maps to 4095: 100 becomes 4095/ln 4095 * ln 100, about 2267.
		double logscale = (4095.0 / Math.log(4095.0));
		
		m_SharpenBuffer = null;
		// Ceph enhancement: a blur with kernel 30 (15 for buffers up to 512 rows, halved during
		// preview), then 2g minus the blur clamped at 0 is written into m_SharpenBuffer, which
		// replaces the gray buffer for colouring.
		if (m_IsCephDialog && m_EnhanceCeph)
		{//increase the contrast:
			m_SharpenBuffer = new short[m_BufImgHeight*m_BufImgWidth];
	
			int kernel1 = (m_BufImgHeight > 512) ? 30 : 15;
			if (m_FastRendering) 
			{
				kernel1 /= 2;
			}
			ImageTools.blurImage(grayBuffer, m_SharpenBuffer, m_BufImgWidth, m_BufImgHeight, kernel1, 1);
				
			for (int i = 0; i < m_BufImgHeight; i++)
			{
				for (int j = 0; j < m_BufImgWidth; j++)
				{
					int offset = i * m_BufImgWidth + j; 
					
					int gray = grayBuffer[offset] & 0xFFFF;
					
					int n = gray + (gray - (m_SharpenBuffer[offset] & 0xFFFF));
					if (n < 0) 
					{
						n = 0;
					}
					m_SharpenBuffer[offset] = (short)( n);
				}
			}
			
			grayBuffer = m_SharpenBuffer;
		}

		// Gray 0 is background and becomes opaque black; other pixels are coloured through a
		// 256-entry table at gray >> 4, so 2047 uses entry 127.
		for (int i = 0; i < m_BufImgHeight; i++)
		{
			for (int j = 0; j < m_BufImgWidth; j++)
			{
				int offset = i * m_BufImgWidth + j; 
				
				int gray = grayBuffer[offset] & 0xFFFF;
				
				if (gray > 0)
				{
					//direct the cut image
					if ((m_RayTracer.m_CutImg != null) && (m_RayTracer.m_CutImg[i * m_BufImgWidth + j]) && (m_RendMode == 5))
					{
						// Cut faces in mode 5 use the slice table, clamped to its last entry.
						if (gray < m_SliceLUT.length)
						{
							image[offset] = m_SliceLUT[gray];
						}
						else
						{
							image[offset] = m_SliceLUT[m_SliceLUT.length -1];
						}
					}
					else 
					{
						// Without auto levels the display table is applied; with auto levels the
						// stretched value is used directly.
						if (!m_AutoLevels)
						{
							if (gray >= 0)
							{
								if (gray < 4096)
								{
									if (m_IsCephDialog)
									{
										if (m_LogCeph)
										{
											gray = (int) (logscale * (Math.log(gray)) + 0.5);
											if (gray < 0)
											{
												gray = 0;
											}
											if (gray > 4095)
											{
												gray = 4095;
											}
										}
										
										gray = m_LUT[gray];
									}
									else
									{
										gray = m_LUT[gray];
									}
									
								}
								else
								{
									gray = m_LUT[4095];
								}
								
							}
							else
							{
								gray = 0;
							}
						}
						
						//render the image
						if (m_IsSuperimpose && ((m_RayTracer.m_IndexBuffer[offset] ==0) || (m_RTData.size()-1 < m_RayTracer.m_IndexBuffer[offset]) )){
							// Superimposed pixels from the main volume (index 0) or with an index
							// past the list use the default gray colours; others use their
							// volume's table.
							image[offset] = m_GrayLUT[gray>>4&0xFF];
						}
						else if (m_IsSuperimpose) {

							image[offset] = m_RTData.get(m_RayTracer.m_IndexBuffer[offset]).m_PseudoLUT[gray >> 4 & 0xff];
						
						} else if (m_IsSurgery) {
							// In surgery the index picks the segment's table; an index past the
							// segment list leaves the pixel unchanged.
							if (m_RayTracer.m_IndexBuffer != null)
							{
								int val = m_RayTracer.m_IndexBuffer[offset]; 
								if (val < m_SegmentData.size())
								{
									image[offset] =m_SegmentData.get(val).m_PseudoLUT[gray >> 4 & 0xff];
								}
							}
						}
						else
						{
							image[offset] = pseudoLUT[gray >> 4 & 0xff];
							if ((image[offset]&0x00FFFFFF) == 0) 
							{//don't allow pitch black
								image[offset] |= 0x00010101;
							}
							
						}
					}
					// Histogram counts accumulate here.
					m_RenderedHistogram[gray >> 4 & 0xff]++;
				}
				else 
				{
					image[offset] = 0xFF000000;
				}
			}
		}
	}


	// Updates the Java3D view and draws the rendered scene, then draws each enabled overlay
	// separately with the other scene elements hidden.
	private  void  paintJava3DAdditions(Graphics2D g2d, boolean has_visible_overlays)
	{

		// Outside light mode 2 the Java3D camera follows the tracer: eye and center of interest
		// get the volume limits added and their axes permuted to (y, z, x). In light mode 2 only
		// the light is set, reversed.
		if (m_LightMode != 2)
			{
			m_J3D_UP.set(m_Up);
			m_J3D_EYE.set(m_Data.m_EYE.y + m_Data.m_YLimit, m_Data.m_EYE.z + m_Data.m_ZLimit, m_Data.m_EYE.x + m_Data.m_XLimit);
			m_J3D_COI.set(m_COI.y + m_Data.m_YLimit, m_COI.z + m_Data.m_ZLimit, m_COI.x + m_Data.m_XLimit);
			m_J3DPanel.setEye(m_J3D_EYE);
			m_J3DPanel.setCOI(m_J3D_COI);
			m_J3DPanel.setUp(m_J3D_UP);
			m_J3DPanel.setFOV(m_FOV);
			m_J3DPanel.setLightDirection(m_Light.y, m_Light.z, m_Light.x);
			}
		else
		{
			m_J3DPanel.setLightDirection(-m_Light.y, -m_Light.z, -m_Light.x);
		}
		m_J3DPanel.updateView();
		
		refreshControlledShapes();

		// Saved states of each scene switch, so they can be restored after overlays are captured
		// on their own.
		BitSet coordState = null;
		BitSet explorerStateXBS = null;
		BitSet explorerStateYBS = null;
		BitSet explorerStateZBS = null;
		BitSet surgeryStateXBS = null;
		BitSet surgeryStateYBS = null;
		BitSet surgeryStateZBS = null;
		BitSet panoramicStateBS = null;
		BitSet compareStateBS = null;
		BitSet overlayStateBS = null;
		BitSet implantStateBS = null;
		BitSet ioscanStateBS = null;
		BitSet splintStateBS = null;
		BitSet promodelImplantStateBS = null;
		BitSet promodelScrewStateBS = null;
		BitSet toothStateBS = null;
		BitSet cephPointStateBS = null;
		BitSet rootTipStateBS = null;
		BitSet anatomicLandmarkAnnotationStateBS = null;
		BitSet rotationToolStateBS = null;
		BitSet surgicalPlaneStateBS = null;
		BitSet segmentStateBS = null;
		BitSet occlusionPlaneStateBS = null;
		BitSet frankfurtPlaneStateBS = null;
		BitSet midLinePlaneStateBS = null;
		BitSet refCoordinateStateBS = null;
		BitSet rotationAxisStateBS = null;
		BitSet jawStateBS = null;
		BitSet markerStateBS = null;
		BitSet trackMarkerStateBS = null;
		BitSet regionStateBS = null;
		BitSet nerveStateBS = null;
		BitSet measureStateBS = null;

		int explorerStateXN = 0;
		int explorerStateYN = 0;
		int explorerStateZN = 0;
		int surgeryStateXN = 0;
		int surgeryStateYN = 0;
		int surgeryStateZN = 0;
		int panoramicStateN = 0;
		int compareStateN = 0;
		int overlayStateN = 0;
		int implantStateN = 0;
		int ioscanStateN = 0;
		int splintStateN = 0;
		int promodelImplantStateN = 0;
		int promodelScrewStateN = 0;
		int toothStateN = 0;
		int cephPointStateN = 0;
		int rootTipStateN = 0;
		int anatomicLandmarkAnnotationStateN = 0;
		int rotationToolStateN = 0;
		int surgicalPlaneStateN = 0;
		int segmentStateN = 0;
		int occlusionPlaneStateN = 0;
		int frankfurtPlaneStateN = 0;
		int midLinePlaneStateN = 0;
		int refCoordinateStateN = 0;
		int rotationAxisStateN = 0;
		int jawStateN = 0;
		int trackMarkerStateN = 0;
		int markerStateN = 0;
		int regionStateN = 0;
		int nerveStateN = 0;
		int measureStateN = 0;

		// Starts at 1 so the mask stays on when the geometry is not rebuilt this frame.
		int  mask_quads= 1;
		boolean showVoiBox = false;
		boolean showProfile = false;
		
		// The ceph dialog draws nothing here unless the profile is shown, and turns the mask off.
		if(m_IsCephDialog)
		{
			showProfile = m_J3DPanel.getShowProfile();
			if(!showProfile)
				return;
			m_J3DPanel.setDrawMask(false);
		}
		else
		{
			showProfile = true;
			if(m_NeedToUpdateGeometry)
				mask_quads = updateGeometry();
			// The mask is shown while the main threshold is below 4095 and the geometry has quads.
			int tr = m_RTData.get(0).m_Threshold;
			if( tr < 4095  && mask_quads > 0)
				m_J3DPanel.setDrawMask( true );
			else
				m_J3DPanel.setDrawMask( false );
		}
		// remove overlay from m_CubeRenderer
		if(m_CubeRenderer.getOverlaySwitch() != null)
			if(has_visible_overlays)
			{
				// Overlays are hidden for the first capture and drawn separately afterwards; a
				// CHILD_MASK switch gets an empty mask, others CHILD_NONE.
				overlayStateN = m_CubeRenderer.getOverlaySwitch().getWhichChild();
				overlayStateBS = m_CubeRenderer.getOverlaySwitch().getChildMask();
				if (overlayStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getOverlaySwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getOverlaySwitch().setWhichChild(Switch.CHILD_NONE);
			}

		// Capture of the scene; a null capture ends the pass.
		BufferedImage stlBuf = m_J3DPanel.getCanvasImage(m_BufSTL,m_PixelSize);
		if(stlBuf == null)
			return;
		// Alpha follows the traced hits before the capture is stretched over the panel.
		setTransparency2(stlBuf,  stlBuf.getWidth(),stlBuf.getHeight(),  m_BufImgWidth,  m_BufImgHeight);
		
		g2d.drawImage(stlBuf, 0,0,  trueWidth, trueHeight, null);

		// redraw each overlay on its own with all other elements hidden
		double diac = Math.sqrt(3.0 * m_Data.m_RealSizeX * m_Data.m_RealSizeX) / 2.0;
		Overlay overlay;
		if(m_CubeRenderer.getOverlaySwitch() != null)
			if(has_visible_overlays)
			{
				// remove explorer
				explorerStateXN = m_CubeRenderer.getExplorerSwitchX().getWhichChild();
				// Each other scene switch is saved and hidden the same way, so the following
				// captures contain only the selected overlay.
				explorerStateXBS = m_CubeRenderer.getExplorerSwitchX().getChildMask();
				if (explorerStateXN == Switch.CHILD_MASK)
					m_CubeRenderer.getExplorerSwitchX().setChildMask(new BitSet());
				else
					m_CubeRenderer.getExplorerSwitchX().setWhichChild(Switch.CHILD_NONE);
				explorerStateYN = m_CubeRenderer.getExplorerSwitchY().getWhichChild();
				explorerStateYBS = m_CubeRenderer.getExplorerSwitchY().getChildMask();
				if (explorerStateYN == Switch.CHILD_MASK)
					m_CubeRenderer.getExplorerSwitchY().setChildMask(new BitSet());
				else
					m_CubeRenderer.getExplorerSwitchY().setWhichChild(Switch.CHILD_NONE);
				explorerStateZN = m_CubeRenderer.getExplorerSwitchZ().getWhichChild();
				explorerStateZBS = m_CubeRenderer.getExplorerSwitchZ().getChildMask();
				if (explorerStateZN == Switch.CHILD_MASK)
					m_CubeRenderer.getExplorerSwitchZ().setChildMask(new BitSet());
				else
					m_CubeRenderer.getExplorerSwitchZ().setWhichChild(Switch.CHILD_NONE);
				// remove surgical views
				surgeryStateXN = m_CubeRenderer.getSurgerySwitchX().getWhichChild();
				surgeryStateXBS = m_CubeRenderer.getSurgerySwitchX().getChildMask();
				if (surgeryStateXN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgerySwitchX().setChildMask(new BitSet());
				else
					m_CubeRenderer.getSurgerySwitchX().setWhichChild(Switch.CHILD_NONE);
				surgeryStateYN = m_CubeRenderer.getSurgerySwitchY().getWhichChild();
				surgeryStateYBS = m_CubeRenderer.getSurgerySwitchY().getChildMask();
				if (surgeryStateYN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgerySwitchY().setChildMask(new BitSet());
				else
					m_CubeRenderer.getSurgerySwitchY().setWhichChild(Switch.CHILD_NONE);
				surgeryStateZN = m_CubeRenderer.getSurgerySwitchZ().getWhichChild();
				surgeryStateZBS = m_CubeRenderer.getSurgerySwitchZ().getChildMask();
				if (surgeryStateZN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgerySwitchZ().setChildMask(new BitSet());
				else
					m_CubeRenderer.getSurgerySwitchZ().setWhichChild(Switch.CHILD_NONE);
				// remove panoramic view
				panoramicStateN = m_CubeRenderer.getPanoramicSwitch().getWhichChild();
				panoramicStateBS = m_CubeRenderer.getPanoramicSwitch().getChildMask();
				if (panoramicStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getPanoramicSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getPanoramicSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove compare view
				compareStateN = m_CubeRenderer.getCompareSwitch().getWhichChild();
				compareStateBS = m_CubeRenderer.getCompareSwitch().getChildMask();
				if (compareStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getCompareSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getCompareSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove implants
				implantStateN = m_CubeRenderer.getImplantSwitch().getWhichChild();
				implantStateBS = m_CubeRenderer.getImplantSwitch().getChildMask();
				if (implantStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getImplantSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getImplantSwitch().setWhichChild(Switch.CHILD_NONE);
				//remove IO scans
				ioscanStateN = m_CubeRenderer.getIOScanSwitch().getWhichChild();
				ioscanStateBS = m_CubeRenderer.getIOScanSwitch().getChildMask();
				if (ioscanStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getIOScanSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getIOScanSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove surgical splints
				splintStateN = m_CubeRenderer.getSurgicalSplintSwitch().getWhichChild();
				splintStateBS = m_CubeRenderer.getSurgicalSplintSwitch().getChildMask();
				if (splintStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgicalSplintSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getSurgicalSplintSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove promodel implants
				promodelImplantStateN = m_CubeRenderer.getProModelImplantSwitch().getWhichChild();
				promodelImplantStateBS = m_CubeRenderer.getProModelImplantSwitch().getChildMask();
				if (promodelImplantStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getProModelImplantSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getProModelImplantSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove promodel screws
				promodelScrewStateN = m_CubeRenderer.getProModelScrewSwitch().getWhichChild();
				promodelScrewStateBS = m_CubeRenderer.getProModelScrewSwitch().getChildMask();
				if (promodelScrewStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getProModelScrewSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getProModelScrewSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove tooth
				toothStateN = m_CubeRenderer.getToothSwitch().getWhichChild();
				toothStateBS = m_CubeRenderer.getToothSwitch().getChildMask();
				if (toothStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getToothSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getToothSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove Jaw
				jawStateN = m_CubeRenderer.getJawSwitch().getWhichChild();
				jawStateBS = m_CubeRenderer.getJawSwitch().getChildMask();
				if (jawStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getJawSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getJawSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove markerRoot
				markerStateN = m_CubeRenderer.getMarkerSwitch().getWhichChild();
				markerStateBS = m_CubeRenderer.getMarkerSwitch().getChildMask();
				if (markerStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getMarkerSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getMarkerSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove Jaw tracking markers
				trackMarkerStateN = m_CubeRenderer.getJawTrackingSphereSwitch().getWhichChild();
				trackMarkerStateBS = m_CubeRenderer.getJawTrackingSphereSwitch().getChildMask();
				if (trackMarkerStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getJawTrackingSphereSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getJawTrackingSphereSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove Regions
				regionStateN = m_CubeRenderer.getRegionSwitch().getWhichChild();
				regionStateBS = m_CubeRenderer.getRegionSwitch().getChildMask();
				if (regionStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRegionSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getRegionSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove Nerves
				nerveStateN = m_CubeRenderer.getNerveSwitch().getWhichChild();
				nerveStateBS = m_CubeRenderer.getNerveSwitch().getChildMask();
				if (nerveStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getNerveSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getNerveSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove measurements	
				measureStateN = m_CubeRenderer.getMeasurementSwitch().getWhichChild();
				measureStateBS = m_CubeRenderer.getMeasurementSwitch().getChildMask();
				if (measureStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getMeasurementSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getMeasurementSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove Ceph points
				cephPointStateN = m_CubeRenderer.getCephPointSwitch().getWhichChild();
				cephPointStateBS = m_CubeRenderer.getCephPointSwitch().getChildMask();
				if (cephPointStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getCephPointSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getCephPointSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove Root tips
				rootTipStateN = m_CubeRenderer.getRootTipSwitch().getWhichChild();
				rootTipStateBS = m_CubeRenderer.getRootTipSwitch().getChildMask();
				if (rootTipStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRootTipSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getRootTipSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove ProModel Annotations
				anatomicLandmarkAnnotationStateN = m_CubeRenderer.getAnatomicLandmarkAnnotationSwitch().getWhichChild();
				anatomicLandmarkAnnotationStateBS = m_CubeRenderer.getAnatomicLandmarkAnnotationSwitch().getChildMask();
				if (anatomicLandmarkAnnotationStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getAnatomicLandmarkAnnotationSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getAnatomicLandmarkAnnotationSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove Rotation Tools
				rotationToolStateN = m_CubeRenderer.getRotationToolSwitch().getWhichChild();
				rotationToolStateBS = m_CubeRenderer.getRotationToolSwitch().getChildMask();
				if (rotationToolStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRotationToolSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getRotationToolSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove ProModel Surgical planes
				surgicalPlaneStateN = m_CubeRenderer.getSurgicalPlaneSwitch().getWhichChild();
				surgicalPlaneStateBS = m_CubeRenderer.getSurgicalPlaneSwitch().getChildMask();
				if (surgicalPlaneStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgicalPlaneSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getSurgicalPlaneSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove segments
				segmentStateN = m_CubeRenderer.getSegmentSwitch().getWhichChild();
				segmentStateBS = m_CubeRenderer.getSegmentSwitch().getChildMask();
				if (segmentStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getSegmentSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getSegmentSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove occlusion planees
				occlusionPlaneStateN = m_CubeRenderer.getJawSegmentationLimitingShapeSwitch().getWhichChild();
				occlusionPlaneStateBS = m_CubeRenderer.getJawSegmentationLimitingShapeSwitch().getChildMask();
				if (occlusionPlaneStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getJawSegmentationLimitingShapeSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getJawSegmentationLimitingShapeSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove Frankfurt and vertical planes
				frankfurtPlaneStateN = m_CubeRenderer.getHorizontalPlaneSwitch().getWhichChild();
				frankfurtPlaneStateBS = m_CubeRenderer.getHorizontalPlaneSwitch().getChildMask();
				if (frankfurtPlaneStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getHorizontalPlaneSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getHorizontalPlaneSwitch().setWhichChild(Switch.CHILD_NONE);
				midLinePlaneStateN = m_CubeRenderer.getVerticalPlaneSwitch().getWhichChild();
				midLinePlaneStateBS = m_CubeRenderer.getVerticalPlaneSwitch().getChildMask();
				if (midLinePlaneStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getVerticalPlaneSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getVerticalPlaneSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove reference coordinate system
				refCoordinateStateN = m_CubeRenderer.getRefCoordinateSwitch().getWhichChild();
				refCoordinateStateBS = m_CubeRenderer.getRefCoordinateSwitch().getChildMask();
				if (refCoordinateStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRefCoordinateSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getRefCoordinateSwitch().setWhichChild(Switch.CHILD_NONE);
				// remove rotation axis
				rotationAxisStateN = m_CubeRenderer.getRotationAxisSwitch().getWhichChild();
				rotationAxisStateBS = m_CubeRenderer.getRotationAxisSwitch().getChildMask();
				if (rotationAxisStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRotationAxisSwitch().setChildMask(new BitSet());
				else
					m_CubeRenderer.getRotationAxisSwitch().setWhichChild(Switch.CHILD_NONE);

				// Each enabled overlay is shown alone by selecting its list index on the overlay
				// switch, captured, given alpha 255*(1 - transparency) when transparency is at
				// most 1 (0.3 gives 178), and drawn; the ceph dialog skips the drawing.
				ArrayList<Overlay> overlays = m_CubeRenderer.getOverlays();
				int child = 0;
				for (Overlay oly : overlays)
				{

					if (oly.getEnabled() == 1)
					{
						diac = 175;
						m_CubeRenderer.getOverlaySwitch().setWhichChild(child);
						overlay = oly;
						if (overlay != null)
						{
							 stlBuf = m_J3DPanel.getCanvasImage(m_BufSTL,m_PixelSize);
							if(stlBuf == null)
								break;
							if(!m_IsCephDialog) // disabled for ceph
							{
								int transparency = 255;
								if((float)overlay.getTransparency() <=1)
									transparency = (int)(255.0 * (1.0-overlay.getTransparency()));

								setTransparency(stlBuf, transparency);
								g2d.drawImage(stlBuf, 0,0,  trueWidth, trueHeight, null);
							}
						}
					}
					child++;
				}
				// restore the saved switch states
				if (explorerStateXN == Switch.CHILD_MASK)
				{
					// Restores each saved switch, as mask or single child, as it was.
					m_CubeRenderer.getExplorerSwitchX().setChildMask(explorerStateXBS);
				}
				else
					m_CubeRenderer.getExplorerSwitchX().setWhichChild(explorerStateXN);
				if (explorerStateYN == Switch.CHILD_MASK)
					m_CubeRenderer.getExplorerSwitchY().setChildMask(explorerStateYBS);
				else
					m_CubeRenderer.getExplorerSwitchY().setWhichChild(explorerStateYN);
				if (explorerStateZN == Switch.CHILD_MASK)
					m_CubeRenderer.getExplorerSwitchZ().setChildMask(explorerStateZBS);
				else
					m_CubeRenderer.getExplorerSwitchZ().setWhichChild(explorerStateZN);
				if (surgeryStateXN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgerySwitchX().setChildMask(surgeryStateXBS);
				else
					m_CubeRenderer.getSurgerySwitchX().setWhichChild(surgeryStateXN);
				if (surgeryStateYN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgerySwitchY().setChildMask(surgeryStateYBS);
				else
					m_CubeRenderer.getSurgerySwitchY().setWhichChild(surgeryStateYN);
				if (surgeryStateZN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgerySwitchZ().setChildMask(surgeryStateZBS);
				else
					m_CubeRenderer.getSurgerySwitchZ().setWhichChild(surgeryStateZN);
				if (panoramicStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getPanoramicSwitch().setChildMask(panoramicStateBS);
				else
					m_CubeRenderer.getPanoramicSwitch().setWhichChild(panoramicStateN);
				if (compareStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getCompareSwitch().setChildMask(compareStateBS);
				else
					m_CubeRenderer.getCompareSwitch().setWhichChild(compareStateN);
				if (implantStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getImplantSwitch().setChildMask(implantStateBS);
				else
					m_CubeRenderer.getImplantSwitch().setWhichChild(implantStateN);
				if (ioscanStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getIOScanSwitch().setChildMask(ioscanStateBS);
				else
					m_CubeRenderer.getIOScanSwitch().setWhichChild(ioscanStateN);
				if (splintStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgicalSplintSwitch().setChildMask(splintStateBS);
				else
					m_CubeRenderer.getSurgicalSplintSwitch().setWhichChild(splintStateN);
				if (promodelImplantStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getProModelImplantSwitch().setChildMask(promodelImplantStateBS);
				else
					m_CubeRenderer.getProModelImplantSwitch().setWhichChild(promodelImplantStateN);
				if (promodelScrewStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getProModelScrewSwitch().setChildMask(promodelScrewStateBS);
				else
					m_CubeRenderer.getProModelScrewSwitch().setWhichChild(promodelScrewStateN);
				if (toothStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getToothSwitch().setChildMask(toothStateBS);
				else
					m_CubeRenderer.getToothSwitch().setWhichChild(toothStateN);
				if (jawStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getJawSwitch().setChildMask(jawStateBS);
				else
					m_CubeRenderer.getJawSwitch().setWhichChild(jawStateN);
				if (markerStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getMarkerSwitch().setChildMask(markerStateBS);
				else
					m_CubeRenderer.getMarkerSwitch().setWhichChild(markerStateN);
				if (trackMarkerStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getJawTrackingSphereSwitch().setChildMask(trackMarkerStateBS);
				else
					m_CubeRenderer.getJawTrackingSphereSwitch().setWhichChild(trackMarkerStateN);
				if (regionStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRegionSwitch().setChildMask(regionStateBS);
				else
					m_CubeRenderer.getRegionSwitch().setWhichChild(regionStateN);
				if (nerveStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getNerveSwitch().setChildMask(nerveStateBS);
				else
					m_CubeRenderer.getNerveSwitch().setWhichChild(nerveStateN);
				if (overlayStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getOverlaySwitch().setChildMask(overlayStateBS);
				else
					m_CubeRenderer.getOverlaySwitch().setWhichChild(overlayStateN);
				if (measureStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getMeasurementSwitch().setChildMask(measureStateBS);
				else
					m_CubeRenderer.getMeasurementSwitch().setWhichChild(measureStateN);
				if (cephPointStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getCephPointSwitch().setChildMask(cephPointStateBS);
				else
					m_CubeRenderer.getCephPointSwitch().setWhichChild(cephPointStateN);
				if (rootTipStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRootTipSwitch().setChildMask(rootTipStateBS);
				else
					m_CubeRenderer.getRootTipSwitch().setWhichChild(rootTipStateN);
				if (anatomicLandmarkAnnotationStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getAnatomicLandmarkAnnotationSwitch().setChildMask(anatomicLandmarkAnnotationStateBS);
				else
					m_CubeRenderer.getAnatomicLandmarkAnnotationSwitch().setWhichChild(anatomicLandmarkAnnotationStateN);
				if (rotationToolStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRotationToolSwitch().setChildMask(rotationToolStateBS);
				else
					m_CubeRenderer.getRotationToolSwitch().setWhichChild(rotationToolStateN);
				if (surgicalPlaneStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getSurgicalPlaneSwitch().setChildMask(surgicalPlaneStateBS);
				else
					m_CubeRenderer.getSurgicalPlaneSwitch().setWhichChild(surgicalPlaneStateN);
				if (segmentStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getSegmentSwitch().setChildMask(segmentStateBS);
				else
					m_CubeRenderer.getSegmentSwitch().setWhichChild(segmentStateN);
				if (occlusionPlaneStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getJawSegmentationLimitingShapeSwitch().setChildMask(occlusionPlaneStateBS);
				else
					m_CubeRenderer.getJawSegmentationLimitingShapeSwitch().setWhichChild(occlusionPlaneStateN);
				if (frankfurtPlaneStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getHorizontalPlaneSwitch().setChildMask(frankfurtPlaneStateBS);
				else
					m_CubeRenderer.getHorizontalPlaneSwitch().setWhichChild(frankfurtPlaneStateN);
				if (midLinePlaneStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getVerticalPlaneSwitch().setChildMask(midLinePlaneStateBS);
				else
					m_CubeRenderer.getVerticalPlaneSwitch().setWhichChild(midLinePlaneStateN);
				if (refCoordinateStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRefCoordinateSwitch().setChildMask(refCoordinateStateBS);
				else
					m_CubeRenderer.getRefCoordinateSwitch().setWhichChild(refCoordinateStateN);
				if (rotationAxisStateN == Switch.CHILD_MASK)
					m_CubeRenderer.getRotationAxisSwitch().setChildMask(rotationAxisStateBS);
				else
					m_CubeRenderer.getRotationAxisSwitch().setWhichChild(rotationAxisStateN);
			}

		// The cut range comes from the main volume's half diagonal, or from 175 when an overlay
		// was drawn: then m_MinCut is -425 and m_MaxCut -775.
		m_MinCut = diac - 600.0;
		m_MaxCut = -diac - 600.0;
	}


	double[] execTimes = new double[100];

	int execTimesCount = 0;

	byte[][] m_SnapBuf;


	public void onQuickshot(boolean on)
	{
		m_Quickshot = on;
	}


	/**
	 * Returns the backing array of a byte buffer and null for other data types.
	 */
	public static byte[] getArray8(DataBuffer rasterDB)
	{
		byte[] data = null;
		switch (rasterDB.getDataType())
		{
			case DataBuffer.TYPE_BYTE:
				data = ((DataBufferByte) rasterDB).getData();
				break;
		}
		return data;
	}


	public static byte[] getArray8(BufferedImage bi)
	{
		WritableRaster r = bi.getRaster();
		DataBuffer rDB = r.getDataBuffer();

		return getArray8(rDB);
	}


	/**
	 * Sets the threshold of the main volume and of the volumes of the active module. Positive
	 * marked thresholds are reset to 0 and re-marked first. While a slider is adjusting with
	 * preview on, a fast frame is drawn and the timer restarted, so the full frame follows one
	 * second after the last change. Synchronized on m_Data, so concurrent calls on the same volume
	 * run one after another.
	 */
	public void updateThreshold(int threshold, boolean isAdjusting)
	{
		if (m_Data == null)
		{
			return;
		}
		synchronized (m_Data)
		{
			waitThreadsToFinish();
			if (m_Data.m_MarkedThreshold > 0)
			{
				m_Data.m_MarkedThreshold = 0;
				m_Data.markThreshold();
			}

			if (m_IsSuperimpose)
			{
				for (int vol = 1; vol < m_VolumeCount; vol++)
				{
					if (m_RTData.get(vol).m_MarkedThreshold > 0)
					{
						m_RTData.get(vol).m_MarkedThreshold = 0;
						m_RTData.get(vol).markThreshold();
					}
				}
			}
			if (m_IsSurgery && m_SegmentData != null)
			{
				for (int vol = 1; vol < m_SegmentData.size() - 1; vol++)
				{
					if (m_SegmentData.get(vol).m_MarkedThreshold > 0 && m_SegmentData.get(vol).getCBoneSegment().isValid())
					{
						m_SegmentData.get(vol).m_MarkedThreshold = 0;
						m_SegmentData.get(vol).markThreshold();
					}
				}
			}
			if (m_IsSegmentation)
			{
				if (m_SegmentedDataUpper.m_MarkedThreshold > 0)
				{
					m_SegmentedDataUpper.m_MarkedThreshold = 0;
					m_SegmentedDataUpper.markThreshold();
				}
				if (m_SegmentedDataLower.m_MarkedThreshold > 0)
				{
					m_SegmentedDataLower.m_MarkedThreshold = 0;
					m_SegmentedDataLower.markThreshold();
				}
			}
			if (m_Timer != null)
			{
				m_Timer.stop();
			}

			if (isAdjusting && m_Timer != null && m_DoPreview)
			{
				m_FastRendering = true;
			}
			m_NeedToTrace = true;
			m_Data.m_Threshold = threshold;
			if (m_IsSuperimpose)
			{
				for (int vol = 1; vol < m_VolumeCount; vol++)
				{
					m_RTData.get(vol).m_Threshold = threshold;
				}
			}
			if (m_IsSurgery)
			{
				for (int vol = 0; vol < m_SegmentData.size(); vol++)
				{
					if (m_SegmentData.get(vol).getCBoneSegment().isValid())
					{
						m_SegmentData.get(vol).m_Threshold = threshold;
					}
				}
			}
			repaint();

			if (isAdjusting && m_Timer != null)
			{
				m_Timer.restart();
			}
		}
	}


	/**
	 * Like updateThreshold for the second threshold, but it previews and restarts the timer
	 * whether or not the value is still adjusting.
	 */
	public void updateThreshold2(int threshold)
	{
		if (m_Data == null)
		{
			return;
		}

		waitThreadsToFinish();
		if (m_Timer != null)
		{
			m_Timer.stop();
		}

		m_FastRendering = true;
		m_NeedToTrace = true;
		m_Data.m_Threshold2 = threshold;
		if (m_IsSuperimpose)
		{
			for (int vol = 1; vol < m_VolumeCount; vol++)
			{
				m_RTData.get(vol).m_Threshold2 = threshold;
			}
		}
		repaint();

		if (m_Timer != null)
		{
			m_Timer.restart();
		}
	}


	/**
	 * Builds a Java3D pick ray through pixel (x, y). In parallel projection the origin is the
	 * pixel's offset from the canvas center times the physical pixel size (0.3 over 1000 pixels
	 * gives 0.0003), moved by the view platform transform, and the direction is the negated third
	 * column of that transform. In perspective the ray runs from the eye to the pixel on the image
	 * plate, both moved to the virtual world.
	 */
	public PickRay createPickRay(Canvas3D canvas, int x, int y)
	{
		Point3d eye_pos = new Point3d();
		Point3d mouse_pos = new Point3d();
		Vector3d direction = null;
		canvas.getCenterEyeInImagePlate(eye_pos);
		canvas.getPixelLocationInImagePlate(x, y, mouse_pos);
		if (m_ParallelProjection)
		{
			double width = canvas.getScreen3D().getPhysicalScreenWidth();
			double pixelSize = width / canvas.getSize().getWidth();
			Transform3D viewTransform = new Transform3D();

			m_CubeRenderer.universe.getViewingPlatform().getViewPlatformTransform().getTransform(viewTransform);
			Matrix4d matrix = new Matrix4d();
			viewTransform.get(matrix);

			double xpos = x - canvas.getSize().getWidth() / 2.0;
			double ypos = canvas.getSize().getHeight() / 2.0 - y;

			eye_pos.x = xpos * pixelSize;
			eye_pos.y = ypos * pixelSize;
			eye_pos.z = 0;
			viewTransform.transform(eye_pos);
			direction = new Vector3d(-matrix.m02, -matrix.m12, -matrix.m22);
		}
		else
		{
			Transform3D motion = new Transform3D();
			canvas.getImagePlateToVworld(motion);
			motion.transform(eye_pos);
			motion.transform(mouse_pos);
			direction = new Vector3d(mouse_pos);
			direction.sub(eye_pos);
		}
		return new PickRay(eye_pos, direction);
	}


	public void setAllowControlling(boolean value)
	{
		m_AllowControlling = value;
	}


	public boolean getAllowControlling()
	{
		return m_AllowControlling;
	}


	/**
	 * Turns the current trace into a textured surface model: one vertex per trace pixel from the
	 * hit buffer relative to the volume center (null without a hit), two triangles per pixel
	 * square disabled when an edge exceeds 20 units, the lit image as texture and a 300 x 300
	 * thumbnail of the hit region. Returns null before the first frame.
	 */
	public SurfaceModel getRenderingSnapshot()
	{
		if (m_BufImgLight == null || m_BufImgDbl == null)
		{
			return null;
		}
		BufferedImage biPreTex = new BufferedImage(m_BufImgDbl.getWidth(), m_BufImgDbl.getHeight(), BufferedImage.TYPE_3BYTE_BGR);

		Graphics2D g2dTex = (Graphics2D) biPreTex.getGraphics();
		g2dTex.drawImage(m_BufImgLight, 0, 0, trueWidth, trueHeight, null);
		g2dTex.dispose();

		Point3f[] verticesF = new Point3f[m_BufImgWidth * m_BufImgHeight];

		for (int i = 0; i < m_BufImgHeight; i++)
		{
			for (int j = 0; j < m_BufImgWidth; j++)
			{
				int ioffset = i * m_BufImgWidth + j;
				int offset3 = 3 * ioffset;
				if (isNotANumber(m_RayTracer.m_HitBuffer[offset3 + 2]) || isNotANumber(m_RayTracer.m_HitBuffer[offset3 + 0]) || isNotANumber(m_RayTracer.m_HitBuffer[offset3 + 1]))
				{
					verticesF[i * m_BufImgWidth + j] = null;
				}
				else
				{
					// Hit triples are stored as (y, z, x), so index 2 gives x.
					verticesF[i * m_BufImgWidth + j] = new Point3f((float) (m_RayTracer.m_HitBuffer[offset3 + 2] - m_Data.m_CenterX * m_Data.m_VoxelSize), (float) (m_RayTracer.m_HitBuffer[offset3 + 0] - m_Data.m_CenterY * m_Data.m_VoxelSize), (float) (m_RayTracer.m_HitBuffer[offset3 + 1] - m_Data.m_CenterZ * m_Data.m_VoxelSize));
				}
			}
		}

		// disable triangles that span a large depth jump between neighbouring hits
		boolean[] disabledTriangleArray = new boolean[(m_BufImgWidth - 1) * (m_BufImgHeight - 1) * 2];
		// Each pixel square splits into two triangles, upper-left and lower-right, with two flags
		// per square.
		for (int i = 0; i < m_BufImgHeight - 1; i++)
		{
			for (int j = 0; j < m_BufImgWidth - 1; j++)
			{
				if (verticesF[i * m_BufImgWidth + j] != null && verticesF[i * m_BufImgWidth + j + 1] != null && verticesF[(i + 1) * m_BufImgWidth + j] != null)
				{
					if (verticesF[i * m_BufImgWidth + j].distanceSquared(verticesF[i * m_BufImgWidth + j + 1]) > 400f || verticesF[i * m_BufImgWidth + j].distanceSquared(verticesF[(i + 1) * m_BufImgWidth + j]) > 400f)
					{
						disabledTriangleArray[2 * (i * (m_BufImgWidth - 1) + j)] = true;
					}
				}
				if (verticesF[(i + 1) * m_BufImgWidth + j + 1] != null && verticesF[i * m_BufImgWidth + j + 1] != null && verticesF[(i + 1) * m_BufImgWidth + j] != null)
				{
					if (verticesF[(i + 1) * m_BufImgWidth + j + 1].distanceSquared(verticesF[i * m_BufImgWidth + j + 1]) > 400f || verticesF[(i + 1) * m_BufImgWidth + j + 1].distanceSquared(verticesF[(i + 1) * m_BufImgWidth + j]) > 400f)
					{
						disabledTriangleArray[2 * (i * (m_BufImgWidth - 1) + j) + 1] = true;
					}
				}
			}
		}

		Matrix4d offset = new Matrix4d();
		offset.setIdentity();

		// Bounding box of pixels with a hit, used to frame the thumbnail.
		int minX = m_BufImgWidth - 1;
		int maxX = 0;
		int minY = m_BufImgHeight - 1;
		int maxY = 0;
		for (int i = 0; i < m_BufImgHeight; i++)
		{
			for (int j = 0; j < m_BufImgWidth; j++)
			{
				int ioffset = i * m_BufImgWidth + j;
				int offset3 = 3 * ioffset;
				if (offset3 != 0 && !isNotANumber(m_RayTracer.m_HitBuffer[offset3 + 2]))
				{
					if (j < minX)
					{
						minX = j;
					}
					if (i < minY)
					{
						minY = i;
					}
					if (j > maxX)
					{
						maxX = j;
					}
					if (i > minY)
					{
						maxY = i;
					}
				}
			}
		}
		int xl = maxX - minX;
		int yl = maxY - minY;
		// Square side with 10% padding on each side: a 200-pixel extent gives padding 20, side 240
		// and scale 1.25.
		int side = Math.max(xl, yl);
		int padding = (int) (0.1 * side);
		side += 2 * padding;
		double scale = 300.0 / side;

		BufferedImage biThumb = new BufferedImage(300, 300, BufferedImage.TYPE_3BYTE_BGR);
		BufferedImage biTexture = biPreTex ;
		// The texture is resampled to trace size so its pixels match the vertices.
		if(biPreTex.getWidth() != m_BufImgWidth || biPreTex.getHeight() != m_BufImgHeight)
		{
			biTexture =  new BufferedImage(m_BufImgWidth, m_BufImgHeight, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g2d = (Graphics2D) biTexture.getGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.drawImage(biPreTex, 0, 0, biTexture.getWidth() - 1, biTexture.getHeight() - 1, 0, 0, biPreTex.getWidth() - 1, biPreTex.getHeight() - 1, null);
			g2d.dispose();
		}
		Graphics2D g2d = (Graphics2D) biThumb.getGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// The shorter extent is centered in the square thumbnail.
		if (xl > yl)
		{
			g2d.drawImage(biTexture, (int) (scale * padding + 0.5), (int) (scale * (padding + (xl - yl) / 2) + 0.5), (int) (scale * (padding + xl) + 0.5), (int) (scale * (padding + (xl - yl) / 2 + yl) + 0.5), minX, minY, maxX, maxY, null);
		}
		else
		{
			g2d.drawImage(biTexture, (int) (scale * (padding + (yl - xl) / 2) + 0.5), (int) (scale * padding + 0.5), (int) (scale * (padding + (yl - xl) / 2 + xl) + 0.5), (int) (scale * (padding + yl) + 0.5), minX, minY, maxX, maxY, null);
		}
		g2d.dispose();

		CImage imageData = RxVersionConverter.createCImageFromRenderingSnapshot(m_BufImgWidth, m_BufImgHeight, verticesF, disabledTriangleArray, biTexture, biThumb);
		return new SurfaceModel(imageData);
	}


	/**
	 * What is needed to redraw a stamped image during replay: the image, its offset and the eye
	 * and ray vectors at its four corners.
	 */
	public class TextUndoPoint
	{
		BufferedImage m_bi;
		int m_xOffset;
		int m_yOffset;
		Vector3d[] m_vecRayCorners;
		Vector3d[] m_vecEyeCorners;
	}


	/**
	 * One entry of the undo list: for text, m_point indexes m_TextUndoPoints; otherwise it is the
	 * number of recorded rays after that stroke, so consecutive entries bound a ray range.
	 */
	public class UndoPoint
	{
		boolean m_isText;
		Integer m_point;

		public UndoPoint(boolean isText, int point)
		{
			m_isText = isText;
			m_point = point;
		}
	}


	int totaltris = 0;

	boolean m_DrawMode = false;

	boolean m_DrawAreaRemoveMode = false;

	boolean m_DrawAreaExtractionMode = false;

	boolean m_DrawGuideMode = false;

	boolean m_DrawStrutMode = false;

	/**
	 * Removal strength passed to removeRay: 0.5 in guide mode, 1.3 otherwise.
	 */
	double m_DrawStrength = 0.1;

	/**
	 * Brush radius in panel pixels; the wheel changes it by 2 within 2 to 100.
	 */
	int m_RemoveRadius = 20;

	/**
	 * First strut click in voxel coordinates; null until a first click and cleared after the
	 * second.
	 */
	Vector3d m_DrawStrutStart;

	IDrawListener m_DrawListener;

	Point m_DownPoint = null;

	ArrayList<Point> m_DrawPoints;

	ArrayList<Point2D.Double> m_FilteredPoints;

	TexturePaint m_TextureForExtraction = null;

	/**
	 * Volume state before edits; undo and redo copy it back into the live data and replay the undo
	 * list up to the current point.
	 */
	short[][] m_DataBackup;

	/**
	 * Parallel lists of recorded rays: first point or direction, scale and hit point. A negative
	 * scale marks an adding ray, such as a strut, whose size is its magnitude.
	 */
	public ArrayList<Vector3f> m_RemoveRays;

	public ArrayList<Float> m_RemoveScales;

	public ArrayList<Vector3f> m_RemoveHits;

	public ArrayList<UndoPoint> m_UndoPoints;

	public ArrayList<TextUndoPoint> m_TextUndoPoints;

	/**
	 * Number of undo entries currently applied; 0 means the backup state.
	 */
	public int m_CurrentUndoPoint;

	/**
	 * Text volume size and position: built at twice the voxel resolution and burned into the main
	 * volume at the min corner.
	 */
	int m_TextXS;

	int m_TextYS;

	int m_TextZS;

	int m_TextMinX;

	int m_TextMinY;

	int m_TextMinZ;

	short[][] m_TextVol;


	/**
	 * Releases edit history, text volume and paint overlays.
	 */
	public void clearDrawBuffers()
	{
		m_TextVol = null;
		m_DataBackup = null;
		m_DrawPoints = null;
		m_FilteredPoints = null;
		m_RemoveRays = null;
		m_RemoveScales = null;
		m_RemoveHits = null;
		m_UndoPoints = null;
		m_TextUndoPoints = null;
		m_PaintOverlay = null;
		m_PaintOverlay2 = null;
	}


	public void clearGuideTextBuffer()
	{
		m_TextVol = null;
	}


	/**
	 * Also sets the area-remove and extraction options and enters guide mode.
	 */
	public void setDrawMode(boolean on, boolean area, boolean areaRemove, boolean remove, boolean strut, boolean toothExtraction, IDrawListener listener, boolean repaint)
	{
		m_DrawAreaRemoveMode = areaRemove;
		m_DrawAreaExtractionMode = toothExtraction;
		setDrawMode(on, area, remove, strut, listener, repaint, true);
	}


	public void setDrawAreaRemoveMode(boolean areaRemove)
	{
		m_DrawAreaRemoveMode = areaRemove;
	}


	public void setDrawAreaExtractionMode(boolean extraction)
	{
		m_DrawAreaExtractionMode = extraction;
	}


	/**
	 * Leaving remove mode re-marks the main volume; leaving strut mode hides the strut marker.
	 * Guide mode uses strength 0.5, others 1.3. Turning on allocates the paint overlays at panel
	 * size; turning off drops them.
	 */
	public void setDrawMode(boolean on, boolean area, boolean remove, boolean strut, IDrawListener listener, boolean repaint, boolean guide)
	{
		RxLogWriter.LOG.debug("RayTracingPanel:setDrawMode:new:on:" + on + ":area:" + area + ":remove:" + remove);
		RxLogWriter.LOG.debug("RayTracingPanel:setDrawMode:old:on:" + m_DrawMode + ":area:" + m_DrawAreaMode + ":remove:" + m_DrawRemoveMode);
		if (!on && m_DrawRemoveMode)
		{
			m_RTData.get(0).markThreshold();
		}
		if (!on && m_DrawStrutMode)
		{
			BitSet children = new BitSet(10);
			m_CubeRenderer.m_STLImportSwitch.setChildMask(children);
			m_NeedToUpdateJava3D = true;
			repaint();
		}
		m_DrawMode = on;
		m_DrawAreaMode = area;
		m_DrawGuideMode = guide;
		if (m_DrawGuideMode)
		{
			m_DrawStrength = 0.5;
		}
		else
		{
			m_DrawStrength = 1.3;
		}
		m_DrawRemoveMode = remove;
		m_DrawStrutMode = strut;
		m_DrawListener = listener;
		if (on)
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			if (m_PaintOverlay == null)
			{
				m_PaintOverlay = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
			}
			if (m_PaintOverlay2 == null)
			{
				m_PaintOverlay2 = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
			}
		}
		else
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_PaintOverlay = null;
			m_PaintOverlay2 = null;

			if (repaint)
			{
				repaint();
			}
		}

	}

	/**
	 * True when setCleanedVolume installed cleaned data; undo point 1 then stands for the cleaned
	 * state.
	 */
	public boolean m_HadCleanData = false;


	/**
	 * Unzips a stored cleaned volume; a null result keeps the previous m_CleanData.
	 */
	public void setCleanedVolumeBytes(byte[] bytes)
	{
		RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolumeBytes:unzipping volume data from:" + bytes.length);
		short[][] data = FileTools.unzipToShortArray(bytes);
		if (data != null)
		{
			m_CleanData = data;
		}
		else
		{
			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolumeBytes:got null data");
		}
	}


	/**
	 * Installs a copy of data as the main volume's data, one new array per slice, and tells the
	 * tracer. The slice count comes from the current data.
	 */
	public void setCleanedData(short[][] data)
	{
		RayTracerData rtdata = m_RTData.get(0);
		short[][] oldd = rtdata.m_Data;
		oldd = new short[oldd.length][];
		for (int z = 0; z < oldd.length; z++)
		{
			oldd[z] = new short[data[z].length];
			System.arraycopy(data[z], 0, oldd[z], 0, oldd[z].length);
		}
		rtdata.m_Data = oldd;
		if (m_RayTracer != null)
		{
			m_RayTracer.setMainData();
		}
	}


	/**
	 * Installs a copy of m_CleanData and keeps the current data as m_DataBackup, so undo can
	 * return to the uncleaned volume. Starts a new edit history at point 1, which redo treats as
	 * the cleaned state.
	 */
	public void setCleanedVolume()
	{
		if (m_CleanData != null)
		{
			m_HadCleanData = true;
			RayTracerData rtdata = m_RTData.get(0);
			short[][] oldd = rtdata.m_Data;

			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolume:setting volume data:" + m_CleanData.length + ":" + oldd.length);
			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolume:clean data:" + m_CleanData + ":old:" + oldd);

			m_DataBackup = oldd;
			oldd = new short[oldd.length][];
			for (int z = 0; z < oldd.length; z++)
			{
				oldd[z] = new short[m_CleanData[z].length];
				System.arraycopy(m_CleanData[z], 0, oldd[z], 0, oldd[z].length);
			}
			rtdata.m_Data = oldd;
			if (m_RayTracer != null)
			{
				m_RayTracer.setMainData();
			}

			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolume:backup data:" + m_DataBackup + ":rtdata.m_Data:" + rtdata.m_Data);

			m_RemoveRays = new ArrayList<>();
			m_RemoveScales = new ArrayList<>();
			m_RemoveHits = new ArrayList<>();
			m_UndoPoints = new ArrayList<>();
			m_CurrentUndoPoint = 1;
		}
		else
		{
			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolume:clean data IS NULL!");
			m_HadCleanData = false;
		}
	}


	/**
	 * True when cleaned data exists and all edits, including the cleaning, have been undone.
	 */
	public boolean revertedPreviousEdits()
	{
		if (m_HadCleanData && m_CurrentUndoPoint == 0)
		{
			return true;
		}
		return false;
	}


	/**
	 * False without recorded rays, at undo point 0 or without volumes; true otherwise.
	 */
	public boolean hasCleanOperations()
	{
		if (m_RemoveRays == null || m_RemoveRays.size() == 0)
		{
			return false;
		}
		if ((m_CurrentUndoPoint == 0) || (m_RTData == null) || (m_RTData.size() == 0))
		{
			return false;
		}
		if (m_HadCleanData && ((m_CurrentUndoPoint == 1 && m_RemoveRays.size() == 0)))
		{
			return true;
		}
		return true;
	}


	/**
	 * Zips the main volume when there are edits to save, under the same conditions as
	 * hasCleanOperations; returns null otherwise.
	 */
	public byte[] getCleanedVolumeBytes()
	{
		if (m_RemoveRays == null || m_RemoveRays.size() == 0)
		{
			return null;
		}
		if ((m_CurrentUndoPoint == 0) || (m_RTData == null) || (m_RTData.size() == 0))
		{
			return null;
		}
		if (m_HadCleanData && ((m_CurrentUndoPoint == 1 && m_RemoveRays.size() == 0)))
		{
			return null;
		}
		short[][] data = m_RTData.get(0).m_Data;

		RxLogWriter.LOG.debug("RayTracingPanel:getCleanedVolumeBytes:zipping volume data...");
		byte[] zipped = FileTools.zipShortArray(data, m_RTData.get(0).m_VoxelsY);
		RxLogWriter.LOG.debug("RayTracingPanel:getCleanedVolumeBytes:zipping volume data:" + zipped.length);
		return zipped;
	}

	
	/**
	 * Starts a new stroke at the press point and clears the brush overlay.
	 */
	public void handleDrawModeMousePressed(MouseEvent me){
        m_DownPoint=me.getPoint();
        m_DrawPoints=new ArrayList<Point>();
        m_DrawPoints.add(me.getPoint());
        
        int[] data=((DataBufferInt)m_PaintOverlay.getRaster().getDataBuffer()).getData();
        Arrays.fill(data,0);
	}

	
	/**
	 * Moves one step forward in the edit history. With cleaned data, reaching point 1 copies the
	 * cleaned volume back; otherwise the backup is copied in and entries up to the new point,
	 * clamped to the list size, are replayed.
	 */
	public void redoRemoveMode(boolean forceRaytracingDataRefresh){
		
		  if(m_DataBackup!=null){
		      
			  m_CurrentUndoPoint++;
		      
			  // handle first point separately
		      if(m_HadCleanData && m_CurrentUndoPoint==1){
			     
		    	  RayTracerData rtdata=m_RTData.get(0);
			      // restore original densities from cleaned copy
			      short[][] oldd=rtdata.m_Data;

			      // restore
			      for(int z=0;z<oldd.length;z++){
			        
			    	  System.arraycopy(m_CleanData[z],0,oldd[z],0,oldd[z].length);			        
			      }			      
			     
			      rtdata.m_ThresholdMarked=false;
			      rtdata.markThreshold();
			      m_NeedToTrace=true;
			      repaint();
			      return;
			  }

		      if(m_CurrentUndoPoint>m_UndoPoints.size()){
		        
		    	  m_CurrentUndoPoint=m_UndoPoints.size();
		      }

		      RayTracerData rtdata=m_RTData.get(0);
		      // restore original densities from backup copy
		      short[][] oldd=rtdata.m_Data;

		      // restore
		      for(int z=0;z<oldd.length;z++){
		        
		    	  // Copies into the live slice arrays in place.
		    	  System.arraycopy(m_DataBackup[z],0,oldd[z],0,oldd[z].length);		        
		      }

		      if(m_CurrentUndoPoint>0){
		        
		    	  replayRemoveUndoPoint(m_CurrentUndoPoint,0,false);
		      }
		        
		      if(forceRaytracingDataRefresh){
		        
		    	  setThresholdMarked(false);
		          getRayTracerData().markThreshold();
		      }
		     
		  }
		  m_NeedToTrace=true;
		  repaint();
	}

	
	/**
	 * Moves one step back: copies the backup into the live data and replays entries up to the new
	 * point; at 0 the backup alone remains. Markings are redone when cleaned data exists or when
	 * asked.
	 */
	public void undoRemoveMode(boolean forceRaytracingDataRefresh){
		
		    if(m_DataBackup!=null){
			      
			      m_CurrentUndoPoint--;
			      if(m_CurrentUndoPoint<0){
			        m_CurrentUndoPoint=0;
			      }
			      				      
			      RayTracerData rtdata=m_RTData.get(0);
			      
			      short[][] oldd=rtdata.m_Data;
			      
			      RxLogWriter.LOG.debug("RayTracingPanel:undo:backup:"+m_DataBackup+":data:"+oldd);
			      //restore
			      for(int z=0;z<oldd.length;z++){
			        
			    	  System.arraycopy(m_DataBackup[z],0,oldd[z],0,oldd[z].length);
			      }
			      if(m_CurrentUndoPoint>0){
			    	  
			    	  replayRemoveUndoPoint(m_CurrentUndoPoint,0,false);
			      }else{
			    	  
			    	  RxLogWriter.LOG.debug("RayTracingPanel:undo:nothing to redo after revert");
			      }
			      if(m_HadCleanData || forceRaytracingDataRefresh){
			        
			    	  rtdata.m_ThresholdMarked=false;
			          rtdata.markThreshold();
			      }
			      
		    }else{
		    	
		    	RxLogWriter.LOG.debug("RayTracingPanel:undo:no undo buffer!");
		    }
		    
		    m_NeedToTrace=true;
		    repaint();
	}

	
	public void replayRemoveUndoPoint(AltBufferInfo abi,int whatToInclude,boolean runSynchronized){
		
	    if(m_CurrentUndoPoint>0){
	      
	    	replayRemoveUndoPoint(m_CurrentUndoPoint,abi,whatToInclude,runSynchronized);
	    }
	}

	
	public void replayRemoveUndoPoint(int point,int whatToInclude,boolean runSynchronized){
		
		replayRemoveUndoPoint(point,null,whatToInclude,runSynchronized);
	}


	// replays the rays from 'from' up to but not including 'to', split over the thread pool
	private void replayUndoPointsFromRange(int from,int to,final AltBufferInfo abi,boolean runSynchronized){
		
		    // Example: from 100 to 350 on 4 threads gives p 250, step 62 and ranges [100,162),
		    // [162,224), [224,286), [286,350), the last taking the remainder.
		    int p=to-from;

		    final Vector3d t0b=new Vector3d();
		    RayTracerData rtdata=m_RTData.get(0);
		    
		    RxLogWriter.LOG.debug("RayTracingPanel:replaying to point:"+p);
		      
		    int cleared=0;
		    if(m_ThreadPool==null){
		    	
		      m_ThreadPool=Executors.newFixedThreadPool(m_CPUcount);
		    }
		    
		    Future [ ] myFutures=new Future[m_CPUcount];
		    for (int t=0;t<m_CPUcount; t++){
		        final int ystep=p/m_CPUcount;
		        final int startr=t*ystep;
		        final int stopr=(t==m_CPUcount-1)?(p):(t+1)*ystep;
		        
		        Runnable exec=new Runnable(){
		        	
		          @Override
		          public void run(){
		        	  
		            for(int i=startr;i<stopr;i++){
		            	
		            	final int ii=i+from;
		              
		            	double sca=m_RemoveScales.get(ii).floatValue();
		              
		            	if(abi!=null){
		                  // adapt to alternative density volume
		            		Vector3f from1=new Vector3f(m_RemoveRays.get(ii));
		            		Vector3f to=new Vector3f(m_RemoveHits.get(ii));
		                  
		            		if(sca<0){
		                      // only offset coordinates when adding back to base data
		                	
		            			from1.x+=abi.offsetX;
		            			from1.y+=abi.offsetY;
		            			from1.z+=abi.offsetZ;

		            			to.x+=abi.offsetX;
		            			to.y+=abi.offsetY;
		            			to.z+=abi.offsetZ;
		            		}
		                  
		            		// The offset is also passed to removeRay for rays replayed into the
		            		// alternative volume.
		            		Vector3d t0b2=new Vector3d(abi.offsetX,abi.offsetY,abi.offsetZ);

		            		rtdata.removeRay(from1,to,t0b,m_RemoveScales.get(ii).floatValue(),m_DrawStrength,t0b2);
		                  
		            	}else{
		            		rtdata.removeRay(m_RemoveRays.get(ii),m_RemoveHits.get(ii),t0b,m_RemoveScales.get(ii).floatValue(),m_DrawStrength,null);
		            	}
		            }
		          }
		        };
		        
		        myFutures[t]=m_ThreadPool.submit(exec);
		    }
		    // Waits for all ranges before returning.
		    for(int t=0;t<m_CPUcount; t++){
		    	
		    	try{
		    		
					myFutures[t].get();
				}
		    	catch (Exception e1){}
		    }
	    
		    RxLogWriter.LOG.debug("RayTracingPanel:replay cleared:"+cleared);
		
	}


	/**
	 * Replays undo entries 1 to point. Text entries redraw their stamp unless whatToInclude is 1.
	 * Consecutive ray entries of the same kind, removing or adding, are merged into one ray range
	 * and replayed unless whatToInclude is 2. Example: entries ray(50), ray(120), text, ray(200)
	 * with point 4 replay rays 0-120, the stamp, then rays 120-200. With abi the alternative
	 * volume is swapped in meanwhile.
	 */
	public void replayRemoveUndoPoint(int point,AltBufferInfo abi,int whatToInclude,boolean runSynchronized){
		
		  if(m_UndoPoints!=null && point>0 && point<=m_UndoPoints.size()){
			  
		    boolean isFirstOperation=true;
		    boolean isRemoving=true;
		    RayTracerData rtdata=m_RTData.get(0);
		    if(abi!=null){
		      rtdata.overrideVolumeData(abi.vol,abi.sX,abi.sY,abi.sZ);
		    }
		    UndoPoint ep=null;
		    // Converts to the zero-based index of the last entry to replay.
		    point--;
		    
		    int from=-1;
		    int startRay=0;
		    while(from<point){
		    	
		    	int to=from+1;
		      
		    	if(m_UndoPoints.get(to).m_isText){
		    	  
		    		if(whatToInclude!=1){
		    	        // redraw text
		    			int i=m_UndoPoints.get(to).m_point;
		    			TextUndoPoint tup=m_TextUndoPoints.get(i);
		    			Point3d offset=new Point3d(0.,0,0);
		        	    if(abi!=null){
		        	    	offset.x=abi.offsetX;
		        	    	offset.y=abi.offsetY;
		        	    	offset.z=abi.offsetZ;
		        	    }
		                drawPixels(tup.m_bi,tup.m_xOffset,tup.m_yOffset,tup.m_vecRayCorners,tup.m_vecEyeCorners,offset,false);
		    		}
		    	}else{
		    		
			        if(isFirstOperation){
			        	
			        	// The first ray entry's kind comes from the scale of its first ray; a
			        	// positive scale removes.
			        	isRemoving=m_RemoveScales.get(startRay).floatValue()>0;
			            isFirstOperation=false;
			        }
			        
			        // extend over following ray points of the same kind (removing or adding)
			        while(to<point && to<m_UndoPoints.size()-1 && !m_UndoPoints.get(to+1).m_isText && 
			               (m_RemoveScales.get(m_UndoPoints.get(to+1).m_point-1).floatValue()>0)==isRemoving){
				        
			        	to++;
			        }
			        
			        ep=m_UndoPoints.get(to);
			        int end=ep.m_point;
				        
			        if(whatToInclude!=2){
			        	replayUndoPointsFromRange(startRay,end,abi,runSynchronized);
			        }
			        startRay=end;
		    	}
		    	
			    from=to;
		     
			    if(to+1>point){
		        
			    	continue;
			    }
			    
			      isRemoving=!(m_UndoPoints.get(to+1).m_isText) && m_RemoveScales.get(m_UndoPoints.get(to+1).m_point-1).floatValue()>0;
		    }
		    
		    if(abi!=null){
		      rtdata.restoreOriginalVolumeData();
		    }
		    
		  }else{
		    if(m_UndoPoints!=null){
		    	
		    	RxLogWriter.LOG.debug("RayTracingPanel:can't replay:point:"+point+":points:"+m_UndoPoints.size());
		    }else{
		    	
		    	RxLogWriter.LOG.debug("RayTracingPanel:can't replay:point:"+point+":undo points is null");
		    }
		  }
		}

		
	public void revertRemoveMode(){
		
		    if(m_DataBackup!=null){
			      m_CurrentUndoPoint=0;
			      
			      RayTracerData rtdata=m_RTData.get(0);
			      short[][] oldd=rtdata.m_Data;
			      //restore
			      for(int z=0;z<m_DataBackup.length;z++){
			       
			    	  System.arraycopy(m_DataBackup[z],0,oldd[z],0,oldd[z].length);
				  }
		    }
		    
		    if(m_HadCleanData){
		    	RayTracerData rtdata=m_RTData.get(0);
		    	rtdata.m_ThresholdMarked=false;
		        rtdata.markThreshold();
		    }
		    m_TextVol=null;
		    
		    m_NeedToTrace=true;
		    repaint();
	}

	
    public void addTextUndoPoint(BufferedImage bi,int xOffset,int yOffset,Vector3d[] vecRayCorners,Vector3d[] vecEyeCorners){
        
    	if(m_TextUndoPoints==null){
        
    		m_TextUndoPoints=new ArrayList<TextUndoPoint>();
        }
        if(m_UndoPoints==null){
        
        	m_UndoPoints=new ArrayList<UndoPoint>();
        }
        
        m_UndoPoints.add(new UndoPoint(true,m_TextUndoPoints.size()));
        
        TextUndoPoint tup=new TextUndoPoint();
        tup.m_bi=bi;
        tup.m_xOffset=xOffset;
        tup.m_yOffset=yOffset;
        tup.m_vecRayCorners=vecRayCorners;
        tup.m_vecEyeCorners=vecEyeCorners;

        m_TextUndoPoints.add(tup);
        
        m_CurrentUndoPoint++;

    }

	private Vector3d interpolateFromCorners(Vector3d[ ] corners,double relX,double relY){
		
	    Vector3d ray00=new Vector3d(corners[0]);
	    ray00.scale((1-relX)*(1-relY));

	    Vector3d rayw0=new Vector3d(corners[1]);
	    rayw0.scale(relX*(1-relY));

	    Vector3d ray0h=new Vector3d(corners[2]);
	    ray0h.scale((1-relX)*relY);

	    Vector3d raywh=new Vector3d(corners[3]);
	    raywh.scale(relX*relY);

	    Vector3d ray=ray00;
	    ray.add(rayw0);
	    ray.add(ray0h);
	    ray.add(raywh);
	    
	    return ray;
	}

	
	public void drawPixels(BufferedImage bi,int xoffset,int yoffset,Vector3d[] vecRayCorners,Vector3d[] vecEyeCorners,Point3d pOffset,boolean updateUndoBuffer){
	    int[] data=((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
	    int w=bi.getWidth();
	    int h=bi.getHeight();

	    Vector3d t0=new Vector3d();
	    Vector3d t0b=new Vector3d();
	    RayTracerData rtdata=m_RTData.get(0);
	    
	    double adder=50.0/m_ImgPlaneWidth;
	    double minx=99999999;
	    double maxx=-99999999;

	    double miny=99999999;
	    double maxy=-99999999;
	    
	    double minz=99999999;
	    double maxz=-99999999;
	    LinkedList<Point4d> points=new LinkedList<Point4d>();
	    
	    if(vecRayCorners==null){
	      
	    	// not textundopoint so calculate the rays
	    	//get the orthogonal image ray for each corner
	    	vecRayCorners=new Vector3d[4];
	    	vecEyeCorners=new Vector3d[4];
	    	
	    	Vector3d[] vecs=m_RayTracer.getEyeVector(0+xoffset,0+yoffset,true);
	    	vecRayCorners[0]=vecs[0];
	    	vecEyeCorners[0]=vecs[1];
	    	
	    	vecs=m_RayTracer.getEyeVector(w-1+xoffset,0+yoffset,true);
	    	vecRayCorners[1]=vecs[0];
	    	vecEyeCorners[1]=vecs[1];
	    	
	    	vecs=m_RayTracer.getEyeVector(0+xoffset,h-1+yoffset,true);
	    	vecRayCorners[2]=vecs[0];
	    	vecEyeCorners[2]=vecs[1];
	    	
	    	vecs=m_RayTracer.getEyeVector(w-1+xoffset,h-1+yoffset,true);
	    	vecRayCorners[3]=vecs[0];
	    	vecEyeCorners[3]=vecs[1];	    	
	    }
	    
	    if(updateUndoBuffer){
	      // it needs to have data to backup to
	    	
	      if(m_DataBackup==null){
	        setupUndoBuffers(); 
	      }
	      addTextUndoPoint(bi,xoffset,yoffset,vecRayCorners,vecEyeCorners);
	    }
	    
	    for(double y=0;y<h-1;y+=adder){
	    	for(double x=0;x<w-1;x+=adder){
	            
	            //pixel position
	    		int ix=(int)x;
	    		int iy=(int)y;
	    		//argb
	    		int dataa=(data[iy*w+ix] & 0xff000000)>>>24;
	        
	    		// todo: adjustable drawing strength
	    		double datav=dataa/255.0;
	    		double scaler=datav;
	    		if(scaler>1){
	        
	            scaler=1;
	        }
	    		if(scaler<0){
	        
	            scaler=0;
	        }

	    		if(datav!=0){
	          
	          // calculate ray and eye position for this pixel
	            double relX=x/(w-1);
	            double relY=y/(h-1);

	            Vector3d ray=interpolateFromCorners(vecRayCorners,relX,relY);
	            Vector3d eye=interpolateFromCorners(vecEyeCorners,relX,relY);
	            
	            if(rtdata.hitBoundingBox(0,rtdata.m_MinB[0],rtdata.m_MaxB[0],eye,ray,t0)){
	            	
	            	Point4d p=rtdata.addRay(eye,ray,t0,t0b,scaler);
	              if(p!=null){
	                
	            	  points.add(p);
	            	  
	            	  double dx=p.x;
	            	  double dy=p.y;
	            	  double dz=p.z;
	            	  if(dx>maxx){
	            		  
	            		  maxx=dx;
	            	  }
	                  if(dx<minx){
	                    
	                	  minx=dx;
	                  }
	                  
	                  if(dy>maxy){
	                    
	                	  maxy=dy;
	                  }
	                  if(dy<miny){
	                    
	                	  miny=dy;
	                  }
	                  if(dz>maxz){
	                    
	                	  maxz=dz;
	                  }
	                  if(dz<minz){
	                    
	                	  minz=dz;
	                  }
	                  

	                // second point one ray length further
            	    dx+=ray.x;
            	    dy+=ray.y;
            	    dz+=ray.z;
            	    Point4d p2=new Point4d(dx,dy,dz,scaler);
            	    
            	    points.add(p2);
            	    if(dx>maxx){
            		    
            	    	maxx=dx;
            	    }
                    if(dx<minx){
                      
                    	minx=dx;
                    }
                    
                    if(dy>maxy){
                      
                    	maxy=dy;
                    }
                    if(dy<miny){
                      
                    	miny=dy;
                    }
                    if(dz>maxz){
                      
                    	maxz=dz;
                    }
                    if(dz<minz){
                      
                    	minz=dz;
                    }
	              }
            	}	          
	        }
	    	}
	    }
	    
	    RxLogWriter.LOG.debug("POINTS:"+points.size()+":minx:"+minx+":maxx:"+maxx+":miny:"+miny+":maxy:"+maxy+":minz:"+minz+":maxz:"+maxz);
	    
	    int xrange=(int)(maxx-minx)+1;
	    int yrange=(int)(maxy-miny)+1;
	    int zrange=(int)(maxz-minz)+1;
	    
	  //create new vol
	    m_TextXS=xrange*2;
	    m_TextYS=yrange*2;
	    m_TextZS=zrange*2;
	    if(points.size()>0){
	        m_TextVol=new short[m_TextZS][m_TextXS*m_TextYS];
	        //write down points
			int zsm1=m_TextZS-1;
			int xsm1=m_TextXS-1;
			int ysm1=m_TextYS-1;
			
			for(Point4d p:points){
		        double dx=(p.x-minx)*2;
		        double dy=(p.y-miny)*2;
		        double dz=(p.z-minz)*2;

		        double scaler=p.w;
		        
		        int ix=(int)dx;
		        int iy=(int)dy;
		        int iz=(int)dz;
		    	if(iz<0 || iz>=m_TextZS ||
		    	   iy<0 || iy>=m_TextYS ||
		    	   ix<0 || ix>=m_TextXS){
				  }else{
					  
					  int vnew=(int)((scaler)*(4000));
			        	double xd=(dx-ix);
			        	double yd=dy-iy;
			        	double zd=dz-iz;

			            int m_Sizex=m_TextXS;
	          
			            int offs1=m_Sizex*iy+ix;
			            int offs4=(ix<xsm1)?(offs1+1):(offs1); 				  
			            int offs2=(iy<ysm1)?(offs1+m_Sizex):(offs1);
			            int offs3=(iy<ysm1)?(offs4+m_Sizex):(offs4);
			            int nozifm1=(iz<zsm1)?iz+1:iz;
				          
			            double omzd=(1-zd);
			            double omyd=(1-yd);
			            double omxd=(1-xd);

			            double w1=omzd*omyd*omxd;
			            double w2=zd*(omyd)*(omxd);
			            double w3=omzd*yd*(omxd);
			            double w4=zd*(yd)*(omxd);

			            double w5=omzd*(omyd)*xd;
			            double w6=zd*(omyd)*xd;

			            double w7=omzd*yd*xd;
			            double w8=zd*(yd)*xd;
				          

			            double v1=m_TextVol[iz][offs1];
			            double v2=m_TextVol[(nozifm1)][offs1];
				            
			            double v3=m_TextVol[iz][offs2];
			            double v4=m_TextVol[(nozifm1)][offs2];
				            
			            double v5=m_TextVol[iz][offs4];
			            double v6=m_TextVol[(nozifm1)][offs4];
			            
			            double v7=m_TextVol[iz][offs3];
			            double v8=m_TextVol[(nozifm1)][offs3];
				            
			            double vw1=(w1*v1);
			            double vw2=(w2*v2);
			            double vw3=(w3*v3);
			            double vw4=(w4*v4);
			            double vw5=(w5*v5);
			            double vw6=(w6*v6);
			            double vw7=(w7*v7);
			            double vw8=(w8*v8);
				            
			            double curvv=vw1+vw2+vw3+vw4+vw5+vw6+vw7+vw8;
				          
			            if(curvv<vnew){

				              double curv=vnew-curvv;
				              
				              double nv1=v1+curv*w1;
				              double nv2=v2+curv*w2;
				              double nv3=v3+curv*w3;
				              double nv4=v4+curv*w4;
				              double nv5=v5+curv*w5;
				              double nv6=v6+curv*w6;
				              double nv7=v7+curv*w7;
				              double nv8=v8+curv*w8;

				              m_TextVol[iz][offs1]=(short)(nv1);
				              m_TextVol[(nozifm1)][offs1]=(short)(nv2);
				              m_TextVol[iz][offs2]=(short)(nv3);
				              m_TextVol[(nozifm1)][offs2]=(short)(nv4);
				              m_TextVol[iz][offs4]=(short)(nv5);
				              m_TextVol[(nozifm1)][offs4]=(short)(nv6);
				              m_TextVol[iz][offs3]=(short)(nv7);
				              m_TextVol[(nozifm1)][offs3]=(short)(nv8);
			            }
		          }
		    }
	        
	    }
	    
	    m_TextMinX=(int)minx;
	    m_TextMinY=(int)miny;
	    m_TextMinZ=(int)minz;
	    burnTextVolToVol();
	    
	}

	public void refresh3D(){
		
		m_NeedToTrace=true;
		repaint();
	}

	
	//////////////////////////
	// Text Vol Section End
	//////////////////////////

	//////////////////////////
	// Draw Variables End
	//////////////////////////

	/**
	 * Burn the text volume 2x2x2 down, adding the average of the 8 voxels
	 * into the data volume
	 */
	public void burnTextVolToVol() {
		if (m_TextVol == null) {
			RxLogWriter.LOG.debug("RayTracingPanel:burnTextVolToVol:no text vol to burn");
			return;
		}
		// Burn into starter volume
		RayTracerData rtdata = m_RTData.get(0); 
		for (int z = 0,iz = 0;z < m_TextZS;z += 2,iz++) {
			for (int y = 0,iy = 0;y < m_TextYS;y += 2,iy++) {
				for (int x = 0,ix = 0;x < m_TextXS;x += 2,ix++) {
					int v1 = m_TextVol[z][y * m_TextXS + x];
					int v2 = m_TextVol[z][y * m_TextXS + x + 1];
					int v3 = m_TextVol[z][(y + 1) * m_TextXS + x];
					int v4 = m_TextVol[z][(y + 1) * m_TextXS + x + 1];
					int v5 = m_TextVol[z + 1][y * m_TextXS + x];
					int v6 = m_TextVol[z + 1][y * m_TextXS + x + 1];
					int v7 = m_TextVol[z + 1][(y + 1) * m_TextXS + x];
					int v8 = m_TextVol[z + 1][(y + 1) * m_TextXS + x + 1];
					if (v1 > 0 || v2 > 0 || v3 > 0 || v4 > 0 || v5 > 0 || v6 > 0 || v7 > 0 || v8 > 0)
						rtdata.m_Data[rtdata.m_VoxelsZm1-(iz+m_TextMinZ)][(iy+m_TextMinY)
						                                              *rtdata.m_VoxelsX+ix+m_TextMinX] += (short)((v1+v2+v3+v4+v5+v6+v7+v8)/8);
				}
			}
		}
		m_TextVol = null;
	}


	
	
	/**
	 * Called from handleDrawModeMouseReleased in remove or strut draw mode.
	 */
	private void setupUndoBuffers() {
		// Setup a new data backup ref. In draw guide mode the data ref remains the same.
		if (m_DataBackup == null) {
			RayTracerData rtdata = m_RTData.get(0);
			short[][] oldd = rtdata.m_Data;
			m_DataBackup = new short[oldd.length][];
			for (int z=0;z < oldd.length;z++) {
				m_DataBackup[z] = new short[oldd[z].length];
				System.arraycopy(oldd[z],0,m_DataBackup[z],0,oldd[z].length);
			}
			if (!m_DrawGuideMode) {
				rtdata.m_Data = m_DataBackup;
				m_DataBackup = oldd;
			}
			m_RemoveRays = new ArrayList<Vector3f>();
			m_RemoveScales = new ArrayList<Float>();
			m_RemoveHits = new ArrayList<Vector3f>();
			m_UndoPoints = new ArrayList<UndoPoint>();
			m_CurrentUndoPoint = 0;
		}		
	}


	public void truncateUndoBuffer() {
		if (m_UndoPoints != null && m_CurrentUndoPoint < m_UndoPoints.size()) {
			ArrayList<UndoPoint> tUndoPoints = new ArrayList<UndoPoint>();
			UndoPoint last_point = null;
			for (int i=0;i < m_CurrentUndoPoint;i++) {
				last_point = m_UndoPoints.get(i);
				tUndoPoints.add(last_point);
			}
			m_UndoPoints = tUndoPoints; // All undo points up to current undo point
			if (m_CurrentUndoPoint > 0) {
				// Truncate rays
				int p = (last_point == null) ? 0 : (last_point.m_point);
				ArrayList<Vector3f> tRemoveRays = new ArrayList<Vector3f>(); 
				ArrayList<Float> tRemoveScales = new ArrayList<Float>();
				ArrayList<Vector3f> tRemoveHits = new ArrayList<Vector3f>();
				for (int i=0;i < p;i++) {
					tRemoveRays.add(m_RemoveRays.get(i));
					tRemoveScales.add(m_RemoveScales.get(i));
					tRemoveHits.add(m_RemoveHits.get(i));
				}
				m_RemoveRays = tRemoveRays;
				m_RemoveScales = tRemoveScales;
				m_RemoveHits = tRemoveHits;
			} else {
				// No undo points
				m_RemoveRays.clear();
				m_RemoveScales.clear();
				m_RemoveHits.clear();
			}
			RxLogWriter.LOG.debug("RayTracingPanel:handleDrawModeMouseReleased:undo points size:"+m_UndoPoints.size()+":undo point:"+m_CurrentUndoPoint+":rays:"+m_RemoveRays.size());
		}		
		
	}

	/**
	 * Handle mouse release in the draw modes: guide removal, strut drawing
	 * or guide and area drawing.
	 *
	 * @param me the mouse event
	 */
	public void handleDrawModeMouseReleased(MouseEvent me) {
		// Stash the stored mouse down point and mark m_DownPoint as null
		Point downPoint = m_DownPoint;
		m_DownPoint = null;

		// Set draw points as null, this should be a completely new path
		m_DrawPoints = null;

		if (m_DrawRemoveMode && SwingUtilities.isRightMouseButton(me)) {
			repaint();
			return;
		}
		if ((m_FilteredPoints != null && m_FilteredPoints.size() > 0) ||
			(m_DrawStrutMode)) {
			if (m_DrawRemoveMode || m_DrawStrutMode) {
				if (m_DataBackup == null) setupUndoBuffers();

				if (m_CurrentUndoPoint < m_UndoPoints.size())
					truncateUndoBuffer();
			}
			if (m_DrawRemoveMode) { // Remove mode
				// Smooth the image, check where to remove from and run ray tracing
				ImageTools.blurImage(m_PaintOverlay, 3, 1, 0);
				int[] data = ((DataBufferInt) m_PaintOverlay.getRaster().
							  getDataBuffer()).getData();
				int w = m_PaintOverlay.getWidth();
				int h = m_PaintOverlay.getHeight();
				int min = 999999999;
				int max = -999999999;
				int data_value[] = new int[data.length];
				for (int i=0;i < data.length;i++) {
					data_value[i] = (data[i]&0xFF0000) >> 16;
				}
			
				double adder = 100 / m_ImgPlaneWidth;
				RxLogWriter.LOG.debug("WIDTH:"+w+":IWIDTH:"+m_ImgPlaneWidth+":adder:"+adder);
				double fadder = adder;

				final int before_size = m_RemoveRays.size();

				// Collect the rays in parallel, split by rows
				if (m_ThreadPool == null)
					m_ThreadPool = Executors.newFixedThreadPool(m_CPUcount);
				Future[] myFutures = new Future[m_CPUcount];
				final ArrayList<Vector3f>[] aRemoveRays = new ArrayList[m_CPUcount];
				final ArrayList<Float>[] aRemoveScales = new ArrayList[m_CPUcount];
				final ArrayList<Vector3f>[] aRemoveHits = new ArrayList[m_CPUcount];
				for (int t=0;t < m_CPUcount;t++) {
					// Each thread handles one band of rows
					int ystep = h / m_CPUcount;
					final int starty = (t == 0) ? 1 : t*ystep;
					final int stopy = (t == m_CPUcount - 1) ? h - 2 : (t+1) * ystep;
					final int ft = t;						
					Runnable exec = new Runnable() {
						public void run() {
							double[] p = new double[4];
							Vector3d eye = new Vector3d();
							Vector3d t0 = new Vector3d();
							RayTracerData rtdata = m_RTData.get(0);
							ArrayList<Vector3f> tRemoveRays = new ArrayList<Vector3f>();
							ArrayList<Float> tRemoveScales = new ArrayList<Float>();
							ArrayList<Vector3f> tRemoveHits = new ArrayList<Vector3f>();
							aRemoveRays[ft] = tRemoveRays;
							aRemoveScales[ft] = tRemoveScales;
							aRemoveHits[ft] = tRemoveHits;
							for (double y = starty;y < stopy;y+=fadder) {
								for (double x = 1;x < w - 2;x+=fadder) {
									int datav = (int) ImageTools.interpolateInt2DCubic2(x, y, data_value, w, p);
									float scaler = 1 - (datav / 128f);
									if (scaler > 1) scaler = 1;
									if (scaler < 0) scaler = 0;
									if (datav != 0) {
										Vector3d[] vecs = m_RayTracer.getEyeVector(x, y, true);
										Vector3d ray = vecs[0];
										eye = vecs[1];
										if (rtdata.hitBoundingBox(
											ft, rtdata.m_MinB[ft], rtdata.m_MaxB[ft], eye, ray, t0)) {
											tRemoveRays.add(new Vector3f(ray));
											tRemoveScales.add(scaler);
											tRemoveHits.add(new Vector3f(t0));
										}
									}
		
								}
							}
						}
					};


					myFutures[t] = m_ThreadPool.submit(exec);
				}

				for (int t=0;t < m_CPUcount;t++) {
					try {
						myFutures[t].get();
					} catch (Exception e1) {
					}
					m_RemoveRays.addAll(aRemoveRays[t]);
					m_RemoveScales.addAll(aRemoveScales[t]);
					m_RemoveHits.addAll(aRemoveHits[t]);
				}


				// Cast the collected rays into the data set

				RayTracerData rtdata = m_RTData.get(0);
		  		final int p = m_RemoveRays.size();
				final Vector3d t0b = new Vector3d();
				final int reiskat = p - before_size;

				myFutures = new Future[m_CPUcount];

				for (int t=0;t < m_CPUcount;t++) {
					int ystep = reiskat / m_CPUcount;
					final int startr = t * ystep;
					final int stopr = (t == m_CPUcount - 1) ? reiskat : (t+1) * ystep;
					Runnable exec = new Runnable() {
						public void run() {
							for (int i = before_size + startr;i < before_size + stopr;i++) {
								rtdata.removeRay(m_RemoveRays.get(i),m_RemoveHits.get(i),t0b, m_RemoveScales.get(i), m_DrawStrength, null);
							}
						}
					};
					myFutures[t] = m_ThreadPool.submit(exec);
				}
				for (int t=0;t < m_CPUcount;t++) {
					try {					
						myFutures[t].get();
					} catch (Exception e1) {
					}
				}

				m_UndoPoints.add(new UndoPoint(false,m_RemoveRays.size()));
				m_CurrentUndoPoint++;

				RxLogWriter.LOG.debug("RayTracingPanel:handleDrawModeMouseReleased:undo points size:"+m_UndoPoints.size()+":undo point:"+m_CurrentUndoPoint+":rays:"+m_RemoveRays.size());
				m_NeedToTrace = true;
			} else { // Create drawn guide mode
				// Create a pick ray through the mouse position
				PickRay pickRay = createPickRay(m_CubeRenderer.canvas, me.getX(), me.getY());
				// Get the ray origin and direction
				Point3d eyepos = new Point3d();
				Vector3d ray = new Vector3d();
				pickRay.get(eyepos,ray);


				if (m_DrawStrutMode && downPoint != null) {
					double scaleX = (double)m_BufImgWidth / (double)trueWidth;
					double scaleY = (double)m_BufImgHeight / (double)trueHeight;
					int x = (int) (scaleX * downPoint.x + 0.5);
					int y = (int) (scaleY * downPoint.y + 0.5);
					RxLogWriter.LOG.debug("Drawing Strut X:"+x+":Y:"+y);
					if (x < 0 || x >= m_BufImgWidth || 
						y < 0 || y >= m_BufImgHeight) {
				    	return;
				    }
					int offs = 3 * (y*m_BufImgWidth+x) + 1;
					if (offs>=0 && offs < m_RayTracer.m_HitBuffer.length) {
						double z = m_RayTracer.m_HitBuffer[offs];
						if (!Double.isNaN(z)) {
							double coix = 0;
							double coiy = 0;
							double coiz = 0;
							double coix2 = 0;
							double coiy2 = 0;
							double coiz2 = 0;
							RayTracerData rtdata = m_RTData.get(0);
							coix =  (m_RayTracer.m_HitBuffer[3 * (y*m_BufImgWidth+x) + 2] + m_Data.m_XLimit)*m_Data.m_ScaleX - m_Data.m_CenterX;
							coiy = (m_RayTracer.m_HitBuffer[3 * (y*m_BufImgWidth+x) + 0] + m_Data.m_YLimit)*m_Data.m_ScaleY - m_Data.m_CenterY;
							coiz = (m_RayTracer.m_HitBuffer[3 * (y*m_BufImgWidth+x) + 1] + m_Data.m_ZLimit)*m_Data.m_ScaleZ - m_Data.m_CenterZ;
							coiz = rtdata.m_VoxelsZm1 - coiz;
							// Correct point with guide transform translation
							coix2 = m_RayTracer.m_HitBuffer[3 * (y*m_BufImgWidth+x) + 2];
							coiy2 = m_RayTracer.m_HitBuffer[3 * (y*m_BufImgWidth+x) + 0];
							coiz2 = m_RayTracer.m_HitBuffer[3 * (y*m_BufImgWidth+x) + 1];
							Point3d guideOffset = m_CubeRenderer.getGuideOffset();
							coix2 -= guideOffset.x;
							coiy2 -= guideOffset.y;
							coiz2 -= guideOffset.z;
							if (m_DrawStrutStart != null) {
								// Second point click, add a ray from here to first point
								int before_size = m_RemoveRays.size();
								double strut_size = 5;
								if (m_DrawListener instanceof GuideCreation) {
									strut_size = ((GuideCreation)m_DrawListener).getStrutSize();
								}
								// Using the negative strut_size as the scaler
								m_RemoveRays.add(new Vector3f((float)coix, (float)coiy, (float)coiz));
								m_RemoveScales.add(new Float((float) -strut_size));
								m_RemoveHits.add(new Vector3f((float) m_DrawStrutStart.x, (float) m_DrawStrutStart.y, (float)m_DrawStrutStart.z));

								int cleared = 0;
								final int p = m_RemoveRays.size();
								Vector3d t0b = new Vector3d();
					  			for (int i=before_size;i < p;i++) {
									cleared += rtdata.removeRay(m_RemoveRays.get(i),m_RemoveHits.get(i),t0b, m_RemoveScales.get(i), 0.1,null);
				  				}
								int rs = m_RemoveRays.size();

								// Create an undo point for the strut
								m_UndoPoints.add(new UndoPoint(false,m_RemoveRays.size()));
								m_CurrentUndoPoint++;


								m_DrawStrutStart = null;
								RxLogWriter.LOG.debug("RayTracingPanel:handleDrawModeMouseReleased:undo points size:"+m_UndoPoints.size()+":undo point:"+m_CurrentUndoPoint+":rays:"+m_RemoveRays.size());
								BitSet children = new BitSet(10);
								m_CubeRenderer.m_STLImportSwitch.setChildMask(children);
								rtdata.m_ThresholdMarked = false;
								rtdata.markThreshold();
								m_NeedToTrace = true;
								m_NeedToUpdateJava3D = true;
								repaint();

								return;
							} else {
								// First point click
								m_DrawStrutStart = new Vector3d(coix,coiy,coiz);

								Transform3D tf = new Transform3D();
								tf.setTranslation(new Vector3d(coix2,coiy2,coiz2));
								RxLogWriter.LOG.debug(
									"RayTracingPanel:Transform:"+m_BallMode+
									":"+m_DrawStrutStart);
								BitSet children = new BitSet(10);
								for (int i=0;i<=0;i++) children.set(i,true);
								m_CubeRenderer.m_STLImportSwitch.setChildMask(children);
								m_CubeRenderer.m_MarkerGroups[0].setTransform(tf);
								m_NeedToUpdateJava3D = true;
								repaint();
								return;
							}
						}
						return;
					} else {
						RxLogWriter.LOG.debug("Drawing Strut No Surface Here!");
					}
			   	} else {
					m_DrawListener.drawingDone(m_FilteredPoints, eyepos, ray, SwingUtilities.isRightMouseButton(me));
					if (m_DrawAreaMode) {
						int[] data = ((DataBufferInt) m_PaintOverlay.getRaster().getDataBuffer()).getData();
						Arrays.fill(data, 0);
					}
				}
			}
		}
		repaint();
	}


	private TexturePaint getOrCreateExtractionTexture() {
		if (m_TextureForExtraction == null) {
			BufferedImage bufferedImage = new BufferedImage(16,16,BufferedImage.TYPE_INT_ARGB);
	        Graphics2D g2 = (Graphics2D) bufferedImage.getGraphics();

			g2.setColor(new Color(0.01f, 0.01f, 0.01f, 0.5f));
			g2.fillRect(0,0,16,16);
			g2.setColor(new Color(0.01f, 0.01f, 0.01f, 0.95f));
			g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND,
				    BasicStroke.JOIN_ROUND));
        	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
								RenderingHints.VALUE_ANTIALIAS_ON);
			g2.drawLine(0,0,16,16);
			g2.drawLine(16,0,0,16);
		    m_TextureForExtraction = new TexturePaint(bufferedImage,
				    new Rectangle(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight()));
		}
		return m_TextureForExtraction;
	}


    /**
     * Handle mouse dragged while draw mode is active.
     */
    public void handleDrawModeMouseDragged(MouseEvent me) {

        if (m_DrawStrutMode) {
            return;
        }

        if (m_DrawPoints != null) {
            m_DrawPoints.add(me.getPoint());
        }

        if (m_DrawPoints == null || m_DrawPoints.size() <= 1 || m_PaintOverlay == null || m_PaintOverlay2 == null) {
            //not enough points to fill the drawing
            repaint();
            return;
        }

        // smooth the stroke with a moving average over up to 11 neighbouring points
        m_FilteredPoints = new ArrayList<>(m_DrawPoints.size());
        for (int i = 0; i < m_DrawPoints.size(); i++) {
            double xave = 0;
            double yave = 0;
            double count = 0;

            for (int j = i - 5; j <= i + 5; j++) {
                if (j < 0 || j >= m_DrawPoints.size()) {
                    continue;
                }

                xave += m_DrawPoints.get(j).getX();
                yave += m_DrawPoints.get(j).getY();
                count++;
            }

            m_FilteredPoints.add(new Point2D.Double(xave / count, yave / count));
        }

        //clear 2nd image for the actual selection graphics
        int[] data2 = ((DataBufferInt) m_PaintOverlay2.getRaster().getDataBuffer()).getData();
        Arrays.fill(data2, 0);

        Graphics2D g2 = m_PaintOverlay.createGraphics();

        //clear old
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0, 0, m_PaintOverlay.getWidth(), m_PaintOverlay.getHeight());
        g2.setComposite(AlphaComposite.SrcOver);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        GeneralPath shape = new GeneralPath();

        double prev_x;
        double prev_y;
        prev_x = m_FilteredPoints.get(0).getX();
        prev_y = m_FilteredPoints.get(0).getY();
        shape.moveTo(prev_x, prev_y);

        for (int i = 1; i < m_FilteredPoints.size(); i++) {
            double cur_x = m_FilteredPoints.get(i).getX();
            double cur_y = m_FilteredPoints.get(i).getY();
            shape.lineTo(cur_x, cur_y);
            prev_x = cur_x;
            prev_y = cur_y;
        }

        if (m_DrawAreaMode) {
            shape.closePath();
        }

        if (m_DrawAreaMode) {

            if (SwingUtilities.isRightMouseButton(me)) {
                g2.setColor(new Color(128, 0, 0, 128));
            } else {
                g2.setColor(new Color(0, 0, 0, 128));
            }
            g2.fill(shape);

            //draw selected area ...
            //white dashed / solid selection ...
            Graphics2D g22 = m_PaintOverlay2.createGraphics();

            g22.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g22.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            float[] dash1 = {10.0f};
            BasicStroke dashed = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, dash1, 0.0f);

            g22.setStroke(dashed);
            if (m_DrawAreaExtractionMode) {
                g22.setPaint(getOrCreateExtractionTexture());
            } else {
                g22.setColor(new Color(0.01f, 0.01f, 0.01f, 0.5f));
            }
            g22.fill(shape);

            //draw top most ....
            if (SwingUtilities.isRightMouseButton(me) || m_DrawAreaRemoveMode) {
                g22.setColor(new Color(1.0f, 0.2f, 0.2f, 0.75f));
            } else {
                g22.setColor(new Color(0.2f, 1.0f, 0.2f, 0.75f));
            }
            g22.draw(shape);
            g22.dispose();

        }

        if (m_DrawRemoveMode) {
            g2.setColor(new Color(255, 0, 0));

            g2.setStroke(new BasicStroke(m_RemoveRadius * 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

            PathIterator pi = shape.getPathIterator(null);

            double coords[] = new double[6];

            double startx = 0;
            double starty = 0;
            while (!pi.isDone()) {
                int type = pi.currentSegment(coords);

                if (type == PathIterator.SEG_MOVETO) {
                    startx = coords[0];
                    starty = coords[1];
                }

                if (type == PathIterator.SEG_LINETO) {
                    g2.drawLine((int) (startx + 0.5), (int) (starty + 0.5), (int) (coords[0] + 0.5), (int) (coords[1] + 0.5));
                    startx = coords[0];
                    starty = coords[1];
                }

                //are we done...full circle ... / polygon
                if (type == PathIterator.SEG_CLOSE) {
                    break;
                }
                pi.next();
            }
        } else {

            //draw outline ..strut ....
            float[] dash1 = {2.0f};
            BasicStroke bs = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4.0f, dash1, 0.0f);
            g2.setStroke(bs);
            g2.setColor(Color.WHITE);

            g2.draw(shape);
            bs = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4.0f, dash1, 2.0f);

            g2.setStroke(bs);
            g2.setColor(Color.BLACK);
            g2.draw(shape);
        }

        g2.dispose();
        repaint();
    }


    public void handleDrawModeMouseMoved(MouseEvent me) {

        if (m_DrawRemoveMode && !SwingUtilities.isLeftMouseButton(me)) {
            int[] data = ((DataBufferInt) m_PaintOverlay.getRaster().getDataBuffer()).getData();
            Arrays.fill(data, 0);

            Graphics2D g2 = m_PaintOverlay.createGraphics();

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2.setColor(Color.RED);
            g2.drawOval(me.getX() - m_RemoveRadius, me.getY() - m_RemoveRadius, m_RemoveRadius * 2, m_RemoveRadius * 2);

            g2.dispose();
            repaint();
        }
    }


    public void handleDrawModeMouseWheelMoved(MouseWheelEvent me, int clicks) {
        int newSize = m_RemoveRadius;
        newSize += 2 * clicks;

        if (newSize <= 100 && newSize >= 2) {
            m_RemoveRadius = newSize;
        }

        //repaint cursor
        handleDrawModeMouseMoved(me);
    }


    public class PanelMouseListener extends MouseAdapter implements MouseMotionListener, MouseWheelListener {

        private final Point m_Anchor = new Point(-1, -1);
        private Point3d m_PrevEyepos = null;
        private boolean m_Dragged = false;
        private boolean m_Controlled = false;
        private boolean m_IsInMoveMode = true;

        PanelMouseListener() {
        }

        double wheel_rotation = 0;

        @Override
        public void mouseClicked(MouseEvent me) {
            m_Dragged = false;
        }

        @Override
        public void mousePressed(MouseEvent me) {

            if (m_DrawMode && !me.isAltDown() && !SwingUtilities.isRightMouseButton(me)) {
                handleDrawModeMousePressed(me);
                return;
            }

            // with Alt held in draw mode, continue with an event carrying only the left-button modifier
            if (m_DrawMode && me.isAltDown()) {
                int modifier = 16;
                MouseEvent me2 = new MouseEvent((Component) me.getSource(), me.getID(), me.getWhen(), modifier, me.getX(), me.getY(), me.getClickCount(),
                        me.isPopupTrigger());
                me = me2;
            }

            if (!m_UseJ3DRendering) {
                m_Timer.stop();
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();
                m_Dragged = false;
                return;
            }

            //Identify the control
            if (RayTracingPanel.this.m_AllowControlling && RayTracingPanel.this.m_CubeRenderer != null) {
                ControlledShape3D.setAdjustmentDone(false);

                Vector<ControlledOverlay3D> controlledShapes = RayTracingPanel.this.m_CubeRenderer.getControlledShapes();

                PickRay pickRay = RayTracingPanel.this.createPickRay(RayTracingPanel.this.m_CubeRenderer.canvas, me.getX(), me.getY());

                Point3d eyepos = new Point3d();
                Vector3d ray = new Vector3d();
                pickRay.get(eyepos, ray);
                double[] dist = new double[1];
                boolean isRightDown = SwingUtilities.isRightMouseButton(me);
                m_PrevEyepos = eyepos;
                double dMinDist = Double.MAX_VALUE;
                double curDist = 0;
                ControlledOverlay3D closestGroup = null;
                boolean hitControl = false;
                if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        if (controlledShapes.get(i) instanceof ControlledOverlay3D
                                && !controlledShapes.get(i).isSelected() && !controlledShapes.get(i).isSelectable()) {
                            continue;
                        }
                        if (m_IsInMoveMode && controlledShapes.get(i).isSelected()) {
                            m_SwingDragPoint = controlledShapes.get(i).isSwingControlPicked(eyepos, ray, isRightDown);
                            if (m_SwingDragPoint != ControlledShape3D.PickedControl.NONE) {
                                controlledShapes.get(i).setControlPointReference(m_SwingDragPoint, me.getX(), me.getY());
                                hitControl = true;
                            }
                        }

                        curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                        if (curDist >= 0) {
                            if (curDist < dMinDist) {
                                dMinDist = curDist;
                                closestGroup = controlledShapes.get(i);
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < controlledShapes.size(); i++) {

                        if (!m_IsInMoveMode) {
                            curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                            if (curDist >= 0) {
                                if (curDist < dMinDist) {
                                    dMinDist = curDist;
                                    closestGroup = controlledShapes.get(i);
                                }
                            }
                            continue;
                        }

                        if (controlledShapes.get(i).isSelected()) {
                            ControlledShape3D.PickedAxis axis = controlledShapes.get(i).isAxisPicked(eyepos, ray, dist);
                            //allow adjustign axis of selected controlled shape
                            if (dist[0] >= 0) {
                                dMinDist = dist[0];

                                hitControl = true;

                            }

                            RayTracingPanel.this.m_AxisDragDirection = axis;
                        }

                        curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                        if (curDist >= 0) {
                            if (curDist < dMinDist) {
                                dMinDist = curDist;
                                closestGroup = controlledShapes.get(i);
                            }
                        }

                    }
                }
                if (closestGroup != null && !hitControl) {
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        controlledShapes.get(i).setSelected(false);
                    }
                    closestGroup.setSelected(true);
                    RayTracingPanel.this.m_CubeRenderer.setOverlaySelected(closestGroup.getId(), closestGroup.getType());

                } else if (!m_IsInMoveMode && closestGroup == null) {
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        controlledShapes.get(i).setSelected(false);
                    }
                }
            }
            m_Timer.stop();
            m_Anchor.x = me.getX();
            m_Anchor.y = me.getY();
            m_Dragged = false;

        }
    


    @Override
    public void mouseReleased(MouseEvent me) {
      if (m_DrawMode && !me.isAltDown()) {
        handleDrawModeMouseReleased(me);
      }
      if (m_DrawMode && me.isAltDown()) {
        int modifier = 16; // left button
        MouseEvent me2 = new MouseEvent( (Component)me.getSource(), me.getID(), me.getWhen(), modifier, me.getX(), me.getY(), me.getClickCount(), me.isPopupTrigger());
        me = me2;
      }
        
      if (m_AllowControlling && m_CubeRenderer != null && m_Controlled) {
        m_CubeRenderer.overlayMoved();
        m_Controlled = false;
      }
      ControlledShape3D.setAdjustmentDone(true);
      if (me.isShiftDown() && me.isControlDown()) {
        return;
      }
      waitThreadsToFinish();
      if (m_LightMode != 2 && m_DoPreview) { 
        if (!m_Dragged && !m_Wheeled){
          m_NeedToTrace = false;
        }
        else{
          m_NeedToTrace = true; // trigger an update after mouse button is released!
          m_Wheeled = false;
        }
        m_NeedToUpdateJava3D = true;
        m_FastRendering = false;
      } else if (m_LightMode == 2) {
        m_NeedToTrace = false;
        return;
      }
      // Nothing was dragged, it was just a mouse click.
      // Set the center of interest (right button)
      // or define a ball or marker for the import (left button).
      if (!m_Dragged
           && (SwingUtilities.isLeftMouseButton(me) || SwingUtilities.isRightMouseButton(me))
           && m_RenderingPanel.getGUIMode() != MouseListenerRenderingSurgery.SurgeryGUIMode.MEASURE) {
        /* The width/height of the image buffer is not necessarily the same as the
         * true width/height of this panel, so the position is scaled to buffer
         * coordinates. This is only an approximation of the exact position.
         */
        if (trueWidth == 0 || trueHeight == 0) return;
        
        double scaleX = (double) m_BufImgWidth / trueWidth;
        double scaleY = (double) m_BufImgHeight / trueHeight;
        int x = (int) (scaleX * m_Anchor.x + 0.5);
        int y = (int) (scaleY * m_Anchor.y + 0.5);
        if (x < 0 || x >= m_BufImgWidth) return;
        if (y < 0 || y >= m_BufImgHeight) return;
        
        int offs = 3 * (y * m_BufImgWidth + x) + 1;
        if (offs >= 0 && offs < m_RayTracer.m_HitBuffer.length) {
          double z = m_RayTracer.m_HitBuffer[offs];

          if (!m_CreateBalls && SwingUtilities.isRightMouseButton(me)) { /* right-click positions the center of interest */
            if (m_IsSuperimpose || m_IsSurgery) return; // disable right-click on superimpose and surgery views
            // Clicking into empty space with shift pressed resets the center of interest,
            // clicking onto the object sets it to the hit point.
            if (Double.isNaN(z)) {
              if (me.isShiftDown()) {
                m_COI.x = 0;
                m_COI.y = 0;
                m_COI.z = 0;
              }
            } else {
              m_COI.x = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2] - m_Data.m_XLimit;
              m_COI.y = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0] - m_Data.m_YLimit;
              m_COI.z = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1] - m_Data.m_ZLimit;
            }
          } else if (m_CreateBalls && m_ImportVolumeDialog != null && SwingUtilities.isLeftMouseButton(me)) {
            // Do these stuff iff left mouse button is pushed!
            if (m_IsSuperimpose) return;
            
            double coix = 0, coiy = 0, coiz = 0, coix2 = 0, coiy2 = 0, coiz2 = 0;
            
            if (Double.isNaN(z)) {
              return;
            } else {
              coix = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2] - m_Data.m_XLimit;
              coiy = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0] - m_Data.m_YLimit;
              coiz = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1] - m_Data.m_ZLimit;
              coix2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2];
              coiy2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0];
              coiz2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1];
            }
            
            int radi = (int)(2.0 / m_Data.m_VoxelSize);
            int radiz = radi;
            if (radi < 5) radiz = 5;
            boolean step=true;

            m_BallMode = -1;
            if (m_ImportVolumeDialog.getStep() == 1) {
              if (m_InstanceId.equals("Volume Import Left")){
                m_BallMode = 0;
              }
            }else if (m_ImportVolumeDialog.getStep() == 2) {
              if (m_InstanceId.equals("Volume Import Left")){
               step=false; // prevent from stepping
                m_BallMode = 0; // sphere
              }else {
                m_BallMode = 0; // sphere
              }
            }else if (m_ImportVolumeDialog.getStep() == 3) {
              if (m_InstanceId.equals("Volume Import Left")){
                m_BallMode = 1; // cylinder
                radiz = radiz - 3;
              }else {
                // prevent from stepping
                step=false;
                m_BallMode = 0; // sphere
              }
            }else if (m_ImportVolumeDialog.getStep() == 4) {
              radiz = radiz - 3;
              if (m_InstanceId.equals("Volume Import Left")){
                // prevent from stepping
                step=false;
                m_BallMode = 1; // cylinder
              }else {
                m_BallMode = 1; // cylinder
              }
            }else if (m_ImportVolumeDialog.getStep() == 5) {
              if (m_InstanceId.equals("Volume Import Left")){
                m_BallMode = 2; // box
                radi = radi - 2;
                radiz = radiz - 2;
              }else {
                // prevent from stepping
                step=false;
                m_BallMode = 1; // cylinder
                radiz = radiz - 3;
              }
            }else if (m_ImportVolumeDialog.getStep() == 6) {
              radi = radi - 2;
              radiz = radiz - 2;
              if (m_InstanceId.equals("Volume Import Left")){
                // prevent from stepping
                step=false;
              }else{
                m_BallMode = 2; // box
              }
            }
            
            if(step){
              m_ImportVolumeDialog.nextStep();
            }else{
              if (m_BallBackups != null && m_BallBackups.size() > m_BallMode){
                revertBall();
              }
            }
          
            int hitx = (int) (coix * m_Data.m_ScaleX + m_Data.m_CenterX);
            int hity = (int) (coiy * m_Data.m_ScaleY + m_Data.m_CenterY);
            int hitz = m_Data.m_VoxelsZm1 - (int) (coiz * m_Data.m_ScaleZ + m_Data.m_CenterZ);
            // use mouse coordinate in scene as translation for the ball 
            Transform3D tf = new Transform3D();
            tf.setTranslation(new Vector3d(coix2, coiy2, coiz2));
                    
            if (m_BallMode == 0){
              BitSet children = new BitSet(3);
              children.set(0, true);
              children.set(1, false);
              children.set(2, false);
              m_ImportVolumeDialog.setSphereTransform(tf, children, m_InstanceId);
            }
            
            if (m_BallMode  == 1){
              BitSet children = new BitSet(3);
              children.set(0, true);
              children.set(1, true);
              children.set(3, false);
              m_ImportVolumeDialog.setCylinderTransform(tf, children, m_InstanceId);
            }
            
            if (m_BallMode  == 2){
              BitSet children = new BitSet(3);
              children.set(0, true);
              children.set(1, true);
              children.set(2, true);
              m_ImportVolumeDialog.setBoxTransform(tf, children, m_InstanceId);
            }
            
            if (m_BallBackups == null) {
              m_BallBackups = new LinkedList<short[]>();
              m_BallBackupsCoordsVolumeImport = new LinkedList<double[]>();
            }
                      
            short[] backup = new short[(2 * radiz + 1) * (2 * radi + 1) * (2 * radi + 1)];
            m_BallBackups.add(backup);
            double[] coords = new double[5];
            coords[0]=coix; 
            coords[1]=coiy;
            coords[2]=coiz;
            coords[3]=radiz;
            coords[4]=radi;
            m_BallBackupsCoordsVolumeImport.add(coords);
            
            // back up the voxels around the hit point
            int backupc = 0;
            for (int zz = hitz - radiz; zz <= hitz + radiz; zz++) {
              for (int yy = hity - radi; yy <= hity + radi; yy++) {
                for (int xx = hitx - radi; xx <= hitx + radi; xx++) {
                  if (zz >= 0 && zz < m_Data.m_VoxelsZ && yy >= 0 && yy < m_Data.m_VoxelsY && xx >= 0 && xx < m_Data.m_VoxelsX) {
                    short old = m_Data.m_Data[zz][yy * m_Data.m_VoxelsX + xx];
                    backup[backupc] = old;
                    double dist=0;
                    if (m_BallMode == 0){ // sphere
                      dist = Math.sqrt((zz - hitz) * (zz - hitz) + (yy - hity) * (yy - hity) + (xx - hitx) * (xx - hitx));
                    }
                    if (m_BallMode == 1){ // cylinder
                      dist = Math.sqrt((yy - hity) * (yy - hity) + (xx - hitx) * (xx - hitx));
                    }
                    if (m_BallMode == 2){ // box
                      int zdist = zz - hitz;
                      if(zdist < 0) zdist = -zdist;
                      int ydist = yy - hity;
                      if(ydist < 0) ydist = -ydist;
                      int xdist = xx - hitx;
                      if(xdist < 0) xdist = -xdist;
                      dist = Math.max(zdist, ydist);
                      dist = Math.max(xdist, dist);
                    }
                    double dv = (radi - dist);
                    if (dv > 0) {
                      int mv = (int) ((dv * dv) * 128 + 1024);
                      int newv = mv;
                      if (newv > 16384) newv = 16384;
                    }
                  }
                  backupc++;
                }
              }
            }
          }else if (m_CreateBalls && m_STLImportDialog != null && SwingUtilities.isLeftMouseButton(me) && !me.isAltDown() ) {
            // Do these stuff iff left mouse button is pushed!
            if (m_IsSuperimpose) return;
            
            double coix = 0, coiy = 0, coiz = 0, coix2 = 0, coiy2 = 0, coiz2 = 0;
            
            if (Double.isNaN(z)) {
              return;
            } else {
              coix = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2] - m_Data.m_XLimit;
              coiy = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0] - m_Data.m_YLimit;
              coiz = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1] - m_Data.m_ZLimit;
              coix2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2];
              coiy2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0];
              coiz2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1];
            }
            
            int radi = (int)(2.0 / m_Data.m_VoxelSize);
            int radiz = radi;
            if (radi < 5) radi = radiz = 5;
            boolean step=true;
            
            // calculate next step on list
            int current_step = m_STLImportDialog.getStep();
            // update ball mode
            m_BallMode = (current_step-1)/2; // two steps per marker
            if(m_BallMode<0)m_BallMode=0; // just in case
            
            // automatic replacement if already set
            if (m_BallBackupsCoords != null && m_BallBackupsCoords.size() > m_BallMode){
              revertBall();
              step=false; // no step to next icon/step when replacing
            }
            // next step if flag is set
            if(step){
              m_STLImportDialog.nextStep();
            }else{ // recalculate transform matrix 
              m_STLImportDialog.updateTransform();
            }
          
            int hitx = (int) (coix * m_Data.m_ScaleX + m_Data.m_CenterX);
            int hity = (int) (coiy * m_Data.m_ScaleY + m_Data.m_CenterY);
            int hitz = m_Data.m_VoxelsZm1 - (int) (coiz * m_Data.m_ScaleZ + m_Data.m_CenterZ);
            // use mouse coordinate in scene as translation for the ball 
            Transform3D tf = new Transform3D();
            tf.setTranslation(new Vector3d(coix2, coiy2, coiz2));
                    
            RxLogWriter.LOG.debug("RayTracingPanel:Transform:"+m_BallMode+":"+new Vector3d(coix, coiy, coiz));
            
            // call to STL dialog to display the markers
            // [0..m_BallMode] = 1 , rest = 0
            BitSet children = new BitSet(10); // enable nodes of all markers up to the current one
            for(int i=0; i<=m_BallMode; i++) {
              children.set(i, true);
            }
            m_STLImportDialog.setMarkerTransform(m_BallMode, tf, children);
            
            if (m_BallBackups == null) {
              m_BallBackups = new LinkedList<short[]>();
              m_BallBackupsCoords = new LinkedList<int[]>();
            }
            
            int[] coords = new int[5];
            coords[0]=hitz; 
            coords[1]=hity;
            coords[2]=hitx;
            coords[3]=radiz;
            coords[4]=radi;
            m_BallBackupsCoords.add(coords);
          }
          m_NeedToTrace = true;
        }
      // in measure mode a left click adds an anatomical landmark
      } else if (!m_Dragged && m_RenderingPanel.getGUIMode() == MouseListenerRenderingSurgery.SurgeryGUIMode.MEASURE &&
        SwingUtilities.isLeftMouseButton(me)) {
        /* The width/height of the image buffer is not necessarily the same as the
         * true width/height of this panel, so the position is scaled to buffer
         * coordinates. This is only an approximation of the exact position.
         */
        double scaleX = (double) m_BufImgWidth / trueWidth;
        double scaleY = (double) m_BufImgHeight / trueHeight;
        int x = (int) (scaleX * me.getX() + 0.5);
        int y = (int) (scaleY * me.getY() + 0.5);
        if (x < 0 || x >= m_BufImgWidth) return;
        if (y < 0 || y >= m_BufImgHeight) return;
        
        int offs = 3 * (y * m_BufImgWidth + x) + 1;
        if (offs >= 0 && offs < m_RayTracer.m_HitBuffer.length) {
          double z = m_RayTracer.m_HitBuffer[offs];

          Point3d hitPoint = new Point3d();
          if (!Double.isNaN(z)) {
            hitPoint.x = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2];
            hitPoint.y = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0];
            hitPoint.z = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1];
            m_RenderingPanel.addAnatomicalLandmark("E", hitPoint);
          }
        }
      }

      repaint();
    }

    
    /**
     * Get a reference to ball coordinates.
     *  
     * @return LinkedList<int[]>
     */
    public LinkedList<int[]> getHitCoords(){
      return (m_BallBackupsCoords);
    }


			@Override
			public void mouseDragged(MouseEvent me) {
				
				boolean isToolSelected = m_DrawMode || m_CreateBalls || m_ImportVolumeDialog != null 
						|| m_STLImportDialog != null || m_ImportVolumeDialog != null || m_RenderingPanel.isJawSegmentationMode();
				
				if(m_DrawMode && !me.isAltDown() && !SwingUtilities.isRightMouseButton(me)) {
					handleDrawModeMouseDragged(me);
					return;
				}
				
				if(m_DrawMode && me.isAltDown()) {
					int modifier = me.getModifiers();
					MouseEvent modifiedEvent = new MouseEvent((Component)me.getSource(), me.getID(), me.getWhen(), modifier, me.getX(), me.getY(), me.getClickCount(), me.isPopupTrigger());
					me = modifiedEvent;
				}
				
				if(m_IsCephDialog &&  (me.isControlDown() || me.isShiftDown()) && !SwingUtilities.isRightMouseButton(me)) {
					return;
				}
				
				if (m_CubeRenderer != null && me.isShiftDown() && (me.isAltDown() || me.isControlDown())) {

					if (m_Wheeled) {
						m_FastRendering = false;
						m_NeedToUpdateJava3D = true;
						m_NeedToTrace = true;
						m_Timer.stop();
						m_Anchor.x = me.getX();
						m_Anchor.y = me.getY();
						repaint();
						m_Wheeled = false;
						return;
					}

					// stop current rendering
					waitThreadsToFinish();
					m_Timer.stop();
					m_NeedToTrace = false;
					m_NeedToDrawSurface = false;
					m_NeedToUpdateJava3D = true;
					m_FastRendering = false;
					
					boolean isRightDown = SwingUtilities.isRightMouseButton(me);

					if (m_AllowControlling) {
						m_Controlled = true;
						PickRay pickRay = null;
						pickRay = createPickRay(m_CubeRenderer.canvas, me.getX(), me.getY());

						Point3d eyepos = new Point3d();
						Vector3d ray = new Vector3d();
						pickRay.get(eyepos,ray);
						
						double pixRes = 1.;
						if(m_ParallelProjection) {
							double width = m_CubeRenderer.canvas.getScreen3D().getPhysicalScreenWidth();
							Dimension dc = m_CubeRenderer.canvas.getSize();
							pixRes = width/dc.getWidth();
						}
						
						Vector <ControlledOverlay3D> controlledShapes = m_CubeRenderer.getControlledShapes();
						int dx = m_Anchor.x - me.getX();
						int dy = -1 * (m_Anchor.y - me.getY());				
						if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
							for (int i = 0; i < controlledShapes.size(); i++) {
								if (controlledShapes.get(i).isSelectable() && controlledShapes.get(i) != null && controlledShapes.get(i).isSelected()) {
									if (m_SwingDragPoint == ControlledShape3D.PickedControl.BCP) {
										controlledShapes.get(i).rotateBottomControlPoint(eyepos, ray);
									}
									else if (m_SwingDragPoint == ControlledShape3D.PickedControl.TCP) {
										controlledShapes.get(i).rotateTopControlPoint(eyepos, ray);
									}
									else if (m_SwingDragPoint == ControlledShape3D.PickedControl.BOUNDING_BOX) {
										if (isRightDown) {
											controlledShapes.get(i).rotateCP(eyepos, m_PrevEyepos, ray, pixRes);
										} else {
											controlledShapes.get(i).translateCP(eyepos, m_PrevEyepos, ray, pixRes);
										}
									}
								} 
							}
						} else {
							for (int i = 0; i < controlledShapes.size(); i++) {
								if (controlledShapes.get(i) != null && controlledShapes.get(i).isSelected()) {
									if(SwingUtilities.isLeftMouseButton(me)) {
										controlledShapes.get(i).translatePixels(dx, dy, m_AxisDragDirection);
									} else {
										controlledShapes.get(i).rotatePixels(dx, dy, m_AxisDragDirection);
									}
								}
							}
						}
						m_PrevEyepos = eyepos;
					}
					m_Anchor.x = me.getX();
					m_Anchor.y = me.getY();
					repaint();
					return;
				}

				// head adjustment in camera rotation
				if (!SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me) && me.isControlDown()) {
					waitThreadsToFinish();
					m_Timer.stop();
					if (m_VolumeCount >= 1)
						m_CameraRoll -= (short) (m_Anchor.x - me.getX()) * 0.22 * (Math.PI / 180.0);
					if (m_LightMode != 2 && m_DoPreview)// only for the preview mode
						m_FastRendering = true;
					repaint();
					m_Anchor.x = me.getX();
					m_Anchor.y = me.getY();
				}

				m_Dragged = true;

				// in light mode 2 the source of light is moved
				if (m_LightMode == 2) {
					m_NeedToTrace = false;
					m_NeedToDrawSurface = true;
					if (SwingUtilities.isLeftMouseButton(me) && !SwingUtilities.isRightMouseButton(me)) {
						m_Timer.stop();
						m_LightPan -= (short) (m_Anchor.x - me.getX()) * 0.22 * (Math.PI / 180.0);
						m_LightTilt += (short) (m_Anchor.y - me.getY()) * 0.22 * (Math.PI / 180.0);
						repaint();

						m_Anchor.x = me.getX();
						m_Anchor.y = me.getY();
					}
					return;
				}
				
				m_NeedToTrace = true;

				// slice the volume with the right button and shift
				if (!SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me) && me.isShiftDown()) {
					if (m_DoPreview)
						m_FastRendering = true;
					waitThreadsToFinish();
					m_Timer.stop();

					double newCutter = getCutterPlaneDist() + 0.1 * (me.getY() - m_Anchor.y);

					quickSliceVolume(newCutter, true, true);

					m_Anchor.x = me.getX();
					m_Anchor.y = me.getY();

				}

				// shift the volume with middle button, right button with alt or both buttons
				if (SwingUtilities.isMiddleMouseButton(me) ||
						(SwingUtilities.isRightMouseButton(me) && me.isAltDown() && !m_IsSurgery) ||
						(SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me))) {
					waitThreadsToFinish();
					m_Timer.stop();

					double scale = m_ImgPlaneWidth / 100.0 * 0.3;
					double Tx = m_Anchor.x - me.getX();
					double Ty = -1 * (m_Anchor.y - me.getY());
					Tx *= scale;
					Ty *= scale;

					if (m_VolumeCount >= 1) {
						Matrix4d worldToCOI = new Matrix4d();
						worldToCOI.setIdentity();

						worldToCOI.setColumn(3, m_COI.x, m_COI.y, m_COI.z, 1.0);

						worldToCOI.mul(RxMatrixUtils.rotateZ(m_Pan, null));
						worldToCOI.mul(RxMatrixUtils.rotateY(m_Tilt, null));
						m_COI.x += worldToCOI.m01 * Tx + worldToCOI.m02 * Ty;
						m_COI.y += worldToCOI.m11 * Tx + worldToCOI.m12 * Ty;
						m_COI.z += worldToCOI.m21 * Tx + worldToCOI.m22 * Ty;
					}

					if (m_DoPreview)
						m_FastRendering = true;

					if (m_Controller != null) {
						Vector3d translation = m_Controller.getRendTranslation();
						translation.x = -m_COI.x / m_MaxRealSize;
						translation.y = -m_COI.y / m_MaxRealSize;
						translation.z = -m_COI.z / m_MaxRealSize;
						m_Controller.setRendTranslation(translation);
					}
					m_Anchor.x = me.getX();
					m_Anchor.y = me.getY();
					repaint();
				}

				// rotate the head with the left button
				if ((SwingUtilities.isLeftMouseButton(me) && !SwingUtilities.isRightMouseButton(me) && !isToolSelected) || 
					(!me.isAltDown() && !me.isShiftDown() && !SwingUtilities.isLeftMouseButton(me)
						&& SwingUtilities.isRightMouseButton(me))) {
					waitThreadsToFinish();

					m_Timer.stop();
					m_Pan += (short) (m_Anchor.x - me.getX()) * 0.22 * (Math.PI / 180.0);
					m_Tilt += (short) (m_Anchor.y - me.getY()) * 0.22 * (Math.PI / 180.0);
					if (m_LightMode != 2 && m_DoPreview)
						m_FastRendering = true;
					
					if (m_Controller != null) {
						m_Controller.setRendRotation(m_Pan);
						m_Controller.setRendTilt(m_Tilt);
					}

					repaint();
					m_Anchor.x = me.getX();
					m_Anchor.y = me.getY();
				}
			}


			@Override
			public void mouseMoved(MouseEvent me) {
				if(m_DrawMode && !me.isAltDown()) {
					handleDrawModeMouseMoved(me);
					return;
				}
			}


			// zoom
			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				if (m_LightMode == 2)
					return;

				double dr = mwe.getPreciseWheelRotation();

				if (dr < 0 && wheel_rotation > 0) {
					wheel_rotation = 0;
				}
				if (dr > 0 && wheel_rotation < 0) {
					wheel_rotation = 0;
				}

				wheel_rotation += dr;

				if (Math.abs(wheel_rotation) < 1.)
					return;

				int clicks = (int) (wheel_rotation);
				wheel_rotation = 0.;
				
				if(m_DrawMode && mwe.isAltDown()) {
					handleDrawModeMouseWheelMoved(mwe, clicks);
					return;
				}

				doZoom(clicks, mwe.isShiftDown());


			}
}

		
		
		public void doZoom(int clicks, boolean shiftDown) {
			waitThreadsToFinish();
			m_Timer.stop();
			if(shiftDown) {
				if(clicks > 0) {
					m_EYEinit.x += 3.0;
					m_ImagePlane.m03 += 2.0;
					m_ImgPlaneWidth += 1.0;
					m_ImgPlaneHeight += 1.0;
				} else {
					m_EYEinit.x -= 3.0;
					m_ImagePlane.m03 -= 2.0;
					if (m_ImgPlaneWidth > 5.0) {
						m_ImgPlaneWidth -= 1.0;
						m_ImgPlaneHeight -= 1.0;
					}
				}
				
				if (m_DoPreview)
					m_FastRendering = true;
				m_NeedToTrace = true;
				repaint();
			} else {
				m_Wheeled = true;

				if (m_DoPreview)
					m_FastRendering = true;

				m_NeedToTrace = true;
				if (clicks < 0 && m_ImgPlaneWidth > 5.0) {
					m_ImgPlaneWidth -= 4.0;
					m_ImgPlaneHeight -= 4.0;
				}
				else if (clicks > 0) {
					m_ImgPlaneWidth += 4.0;
					m_ImgPlaneHeight += 4.0;
				}

				if (m_Controller != null) {
					double zoom = getZoom();
					m_Controller.setRendScale(zoom);
				}
				repaint();
				m_Timer.restart();
			}
		}

		
		// resets the child mask of the open import dialog and drops its last ball backup
		public void revertBall() {
			if (m_ImportVolumeDialog != null) {
				m_ImportVolumeDialog.setChildMask(m_InstanceId);
				if (m_BallBackupsCoordsVolumeImport != null && m_BallBackupsCoordsVolumeImport.size() > 0) {
					double[] ballCoords = m_BallBackupsCoordsVolumeImport.removeLast();
				}
			} else {
				m_STLImportDialog.setChildMask();
				if (m_BallBackupsCoords != null && m_BallBackupsCoords.size() > 0) {
					int[] ballCoords = m_BallBackupsCoords.removeLast();
				} 
			}
		}


		// rotates the view by one degree with the left and right arrow keys
		public void keyEvent(KeyEvent ke) {
			waitThreadsToFinish();
			if (ke.getKeyCode() == KeyEvent.VK_LEFT) {
				m_Pan += Math.PI / 180.0;
			} else if (ke.getKeyCode() == KeyEvent.VK_RIGHT) {
				m_Pan -= Math.PI / 180.0;
			}
			m_NeedToTrace = true;
			repaint();
		}


		public class PanelKeyListener extends KeyAdapter {

			private PanelKeyListener() {}

			@Override
			public void keyPressed(KeyEvent ke) {
				waitThreadsToFinish();
				m_Timer.stop();
				m_FastRendering = true;

				// thresholding with the keyboard
				if (ke.getKeyCode() == KeyEvent.VK_UP) {
					if (m_Data.m_Threshold <= 4045)// unsigned short: 4095 max
						m_Data.m_Threshold += 50;
					m_Data.markThreshold();
					repaint();
					m_Timer.restart();
				} else if (ke.getKeyCode() == KeyEvent.VK_DOWN) {
					if (m_Data.m_Threshold >= 50)
						m_Data.m_Threshold -= 50;
					m_Data.markThreshold();
					repaint();
					m_Timer.restart();
				} else if (ke.getKeyCode() == KeyEvent.VK_S) {// sagittal slicing
					// resume quality
					m_FastRendering = false;
					m_ShowSagittal = !m_ShowSagittal;
					repaint();
				} else if (ke.getKeyCode() == KeyEvent.VK_C) {// coronal slicing
					// resume quality
					m_FastRendering = false;
					m_ShowCoronal = !m_ShowCoronal;
					repaint();
				} else if (ke.getKeyCode() == KeyEvent.VK_A) {// axial slicing
					m_FastRendering = false;
					m_ShowAxial = !m_ShowAxial;
					repaint();
				} else if (ke.getKeyCode() == KeyEvent.VK_B) {// bounding box
					m_FastRendering = false;
					m_ShowBoundingBox = !m_ShowBoundingBox;
					repaint();
				}

			}

		}

		
		private void refreshControlledShapes() {
			if(m_CubeRenderer != null) {
				Vector <ControlledOverlay3D> controlledShapes = m_CubeRenderer.getControlledShapes();
				for (int i = 0; i < controlledShapes.size(); i++) {
					if (controlledShapes.get(i) != null && controlledShapes.get(i).isSelected()) {
						try {
							controlledShapes.get(i).refresh();
						} catch (Exception e) {
							RxLogWriter.LOG.catching(e);
						} 
					}
				}
			}
		}

		
		public void setSwingControlMode() {
			m_CubeRenderer.setSwingControlMode();
		}


		public void setObjectControlMode() {
			Vector <ControlledOverlay3D> controlledShapes = m_CubeRenderer.getControlledShapes();
			for (int i = 0; i < controlledShapes.size(); i++) {
				if (controlledShapes.get(i) != null) {
					controlledShapes.get(i).setAxisControlMode(ControlledShape3D.AxisControlMode.OBJECT);
				}
			}
		}


		public void setWorldControlMode() {
			Vector <ControlledOverlay3D> controlledShapes = m_CubeRenderer.getControlledShapes();
			for (int i = 0; i < controlledShapes.size(); i++) {
				if (controlledShapes.get(i) != null) {
					controlledShapes.get(i).setAxisControlMode(ControlledShape3D.AxisControlMode.WORLD);
				}
			}
		}


		public void setCameraControlMode() {
			Vector <ControlledOverlay3D> controlledShapes = m_CubeRenderer.getControlledShapes();
			for (int i = 0; i < controlledShapes.size(); i++) {
				if (controlledShapes.get(i) != null) {
					controlledShapes.get(i).setAxisControlMode(ControlledShape3D.AxisControlMode.CAMERA);
				}
			}
		}

		
		public void setPan(double panInRads) {
			m_Pan = panInRads;
		}

		
		public double getPan() {
			return m_Pan;
		}

		
		public void setTilt(double tiltInRads) {
			m_Tilt = tiltInRads;
		}

		
		public double getTilt() {
			return m_Tilt;
		}


    /**
     * sets the roll
     *
     * @param rollInRads roll in radians
     */
    public void setRoll(double rollInRads) {
        m_CameraRoll = rollInRads;
    }


    /**
     * gets the roll
     *
     * @return roll in radians
     */
    public double getRoll() {
        return m_CameraRoll;
    }


    /**
     * sets the distance of the Cutterplane
     *
     * @param distance distance from camera
     */
    public void setCutterPlaneDist(double distance) {
        m_Cutter = distance;
    }


    /**
     * gets the distance of the Cutterplane
     *
     * @return distance from camera
     */
    public double getCutterPlaneDist() {
        return m_Cutter;
    }


    /**
     * sets the center of interest
     *
     * @param COI
     */
    public void setCOI(Vector3d COI) {
        if (m_COI != null) {
            if (m_IsSuperimpose || m_IsSurgery) {
                m_COI.set(m_CenterCOI);
            } else {
                m_COI.x = (-COI.x * m_MaxRealSize);  // don't touch without reason again!!!
                m_COI.y = (-COI.y * m_MaxRealSize);
                m_COI.z = (-COI.z * m_MaxRealSize);
                m_OldCOI.set(m_COI);
            }
        }
    }


    /**
     * gets the center of interest
     *
     * @return center of interest
     */
    public Vector3d getCOI() {
        return new Vector3d(-m_COI.x / m_MaxRealSize, -m_COI.y / m_MaxRealSize, -m_COI.z / m_MaxRealSize);
    }


    /**
     * sets the image plane extend used for zoom
     *
     * @param zoom
     */
    public void setZoom(double zoom) {
        m_ImgPlaneWidth = zoom * m_MaxRealSize * 1.75;
        m_ImgPlaneHeight = zoom * m_MaxRealSize * 1.75;
    }


    /**
     * gets the image plane extend used for zoom
     *
     * @return image plane extend
     */
    public double getZoom() {
        return m_ImgPlaneWidth / (m_MaxRealSize * 1.75);
    }


    /**
     * gets the eye vector of the ray tracer for a pixel
     *
     * @param xpos
     * @param ypos
     */
    public Vector3d[] getEyeVector(int xpos, int ypos, boolean scale) {
        return m_RayTracer.getEyeVector(xpos, ypos, scale);
    }


    public void printRenderParams() {
        System.out.format("\n" + m_InstanceId + ".RayTracingPanel: rendering options:"
                + "\n rendmode: %d, voxeltracecount: %d, threshold: %d, gamma: %f, brightness: %d, contrast: %d",
                m_RendMode, m_VoxelTraceCount, m_Data.m_Threshold, m_RendGamma, m_RendBrightness, m_RendContrast);
        System.out.format("RayTracingPanel:\n m_RealSizeX: %f, m_RealSizeY: %f m_RealSizeZ:%f"
                + ", m_ImgPlaneWidth: %f,  m_ImgPlaneHeight: %f \n\n", m_Data.m_RealSizeX, m_Data.m_RealSizeY, m_Data.m_RealSizeZ, m_ImgPlaneWidth, m_ImgPlaneHeight);

    }


    /**
     * sets Id of Instance
     *
     * @param instanceId
     */
    public void setInstanceId(String instanceId) {
        this.m_InstanceId = instanceId;
    }


    public void handleMPRMousePress(UserActionAdapter UAA, boolean m_Dragged) {
        int i;
        double curDist;
        double dMinDist = Double.MAX_VALUE;
        ControlledOverlay3D closestGroup;
        Vector<ControlledOverlay3D> controlledShapes;
        boolean bControlPicked = false;
        Point3d eyepos = new Point3d();
        Vector3d ray = new Vector3d();
        double dist[] = new double[1];

        if (this.m_AllowControlling) {
            if (this.m_CubeRenderer != null) {
                ControlledShape3D.setAdjustmentDone(false);
                controlledShapes = this.m_CubeRenderer.getControlledShapes();
                PickRay pickRay = createPickRay(this.m_CubeRenderer.canvas, UAA.getX(), UAA.getY());
                closestGroup = null;
                curDist = 0.0;
                pickRay.get(eyepos, ray);
                boolean bIsRightButtonPressed = UAA.isRightDown();
                if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
                    for (i = 0; i < controlledShapes.size(); i++) {
                        if ((!(controlledShapes.get(i) instanceof ControlledOverlay3D))
                                || (controlledShapes.get(i).isSelected() || controlledShapes.get(i).isSelectable())) {
                            if (m_Dragged && controlledShapes.get(i).isSelected()) {
                                m_SwingDragPoint = controlledShapes.get(i).isSwingControlPicked(eyepos, ray, bIsRightButtonPressed);
                                if (m_SwingDragPoint != ControlledShape3D.PickedControl.NONE) {
                                    controlledShapes.get(i).setControlPointReference(m_SwingDragPoint, UAA.getX(), UAA.getY());
                                    bControlPicked = true;
                                }
                            }
                            curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                            // keep closest group whose bounding box was hit
                            if ((curDist >= 0.0) && (curDist < dMinDist)) {
                                dMinDist = curDist;
                                closestGroup = controlledShapes.get(i);
                            }
                        }
                    }
                } else {
                    for (i = 0; i < controlledShapes.size(); i++) {
                        if (!m_Dragged) {
                            curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                            // keep closest group whose bounding box was hit
                            if ((curDist >= 0.0) && (curDist < dMinDist)) {
                                dMinDist = curDist;
                                closestGroup = controlledShapes.get(i);
                            }
                        } else {
                            if (controlledShapes.get(i).isSelected()) {
                                ControlledShape3D.PickedAxis axis;
                                axis = controlledShapes.get(i).isAxisPicked(eyepos, ray, dist);
                                // keep the closest axis.
                                if (dist[0] >= 0.0) {
                                    dMinDist = dist[0];
                                    bControlPicked = true;
                                }
                                m_AxisDragDirection = axis;
                            }

                            curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                            // keep closest group whose bounding box was hit
                            if ((curDist >= 0.0) && (curDist < dMinDist)) {
                                dMinDist = curDist;
                                closestGroup = controlledShapes.get(i);
                            }
                        }
                    }
                }
                if ((closestGroup != null) && !bControlPicked) {
                    for (i = 0; i < controlledShapes.size(); i++) {
                        controlledShapes.get(i).setSelected(false);
                    }
                    closestGroup.setSelected(true);

                    this.m_CubeRenderer.setOverlaySelected(closestGroup.getId(), closestGroup.getType());
                } else {
                    // If no group was hit, deselect all groups
                    if (!m_Dragged && (closestGroup == null)) {
                        for (i = 0; i < controlledShapes.size(); i++) {
                            controlledShapes.get(i).setSelected(false);
                        }
                    }
                }
            }
        }

        this.m_Timer.stop();
    }


    public void handleMPRMouseZoom(boolean WheelRotation) {
        doZoom((WheelRotation ? 1 : -1), false);
    }


    public Point handleMPRMouseDrag(UserActionAdapter UAA, Point point) {
        if (this.m_CubeRenderer != null
                && UAA.isShiftDown() && (UAA.isAltDown() || UAA.isControlDown())) {
            if (m_Wheeled) {
                this.m_FastRendering = false;
                this.m_NeedToUpdateJava3D = true;
                this.m_NeedToTrace = true;
                this.m_Timer.stop();

                point.x = UAA.getX();
                point.y = UAA.getY();

                repaint();
                m_Wheeled = false;
                return point;
            }

            this.waitThreadsToFinish();
            this.m_Timer.stop();
            this.m_NeedToTrace = false;
            this.m_NeedToDrawSurface = false;
            this.m_NeedToUpdateJava3D = true;
            this.m_FastRendering = false;
            Vector<ControlledOverlay3D> controlledShapes;
            UAA.isRightDown();
            if (m_AllowControlling) {
                boolean m_Controlled = true;
                // get pick ray from mouse coords
                PickRay pickRay = createPickRay(this.m_CubeRenderer.canvas, UAA.getX(), UAA.getY());
                // origin and direction of the pick ray
                Point3d eyepos = new Point3d();
                Vector3d ray = new Vector3d();
                pickRay.get(eyepos, ray);

                pickRay = createPickRay(this.m_CubeRenderer.canvas, point.x, point.y);
                // origin and direction of the pick ray
                Point3d prevEyepos = new Point3d();
                Vector3d ray2 = new Vector3d();
                pickRay.get(prevEyepos, ray2);

                double width = m_CubeRenderer.canvas.getScreen3D().getPhysicalScreenWidth();
                Dimension dc = m_CubeRenderer.canvas.getSize();
                double pixRes = width / dc.getWidth();

                // all explicitely controllable shapes
                controlledShapes = this.m_CubeRenderer.getControlledShapes();

                final int dx = point.x - UAA.getX();
                final int dy = -1 * (point.y - UAA.getY());

                if (ControlledShape3D.ControlMode.SWING == ControlledShape3D.getControlMode()) {
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        if ((controlledShapes.get(i) != null) && controlledShapes.get(i).isSelected()) {
                            if (m_SwingDragPoint == ControlledShape3D.PickedControl.BCP) {
                                controlledShapes.get(i).rotateBottomControlPoint(eyepos, ray);
                            } else if (m_SwingDragPoint == ControlledShape3D.PickedControl.TCP) {
                                controlledShapes.get(i).rotateTopControlPoint(eyepos, ray);
                            } else if (m_SwingDragPoint == ControlledShape3D.PickedControl.BOUNDING_BOX) {
                                controlledShapes.get(i).translateCP(eyepos, prevEyepos, ray, pixRes);
                            }
                        }
                    }
                } else {
                    // 3D controls: left button translates the selected shapes, otherwise they are rotated
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        if ((controlledShapes.get(i) != null) && controlledShapes.get(i).isSelected()) {
                            if (UAA.isLeftDown()) {
                                controlledShapes.get(i).translatePixels(dx, dy, m_AxisDragDirection);
                            } else {
                                controlledShapes.get(i).rotatePixels(dx, dy, m_AxisDragDirection);
                            }
                        }
                    }
                }
            }  // end if m_AllowControlling
            point.x = UAA.getX();
            point.y = UAA.getY();

            repaint();
            return point;
        }

        if (!UAA.isLeftDown() && UAA.isRightDown() && UAA.isControlDown()) {
            this.waitThreadsToFinish();
            this.m_Timer.stop();

            this.m_CameraRoll -= (short) (point.x - UAA.getX()) * 0.22 * (Math.PI / 180.0);
            if ((m_LightMode != 2) && this.m_DoPreview) {
                this.m_FastRendering = true;
            }
            repaint();
            point.x = UAA.getX();
            point.y = UAA.getY();
        }

        boolean m_Dragged = true;
        if (m_LightMode == 2) {
            this.m_NeedToTrace = false;
            this.m_NeedToDrawSurface = true;

            if (UAA.isLeftDown() && !UAA.isRightDown()) {
                this.m_Timer.stop();

                this.m_LightPan -= (short) (point.x - UAA.getX()) * 0.22 * (Math.PI / 180.0);
                this.m_LightTilt += (short) (point.y - UAA.getY()) * 0.22 * (Math.PI / 180.0);
                repaint();
                point.x = UAA.getX();
                point.y = UAA.getY();
            }

            return point;
        } else {
            this.m_NeedToTrace = true;
        }

        if (((!UAA.isLeftDown() && UAA.isRightDown())
                || (UAA.isLeftDown() && UAA.isShiftDown()))
                && (m_LightMode != 2)) {
            this.m_NeedToTrace = true;
            if (m_DoPreview) {
                this.m_FastRendering = true;
            }

            this.waitThreadsToFinish();
            this.m_Timer.stop();

            this.m_Cutter += 0.1 * (UAA.getY() - point.y);
            if (this.m_Cutter > m_MinCut) {
                this.m_Cutter = m_MinCut;
            }
            if (this.m_Cutter < m_MaxCut) {
                this.m_Cutter = m_MaxCut;
            }

            // m_Cutter is -(distance from the camera)
            if (m_UseJ3DRendering && (this.m_J3DPanel != null)) {
                if (m_Cutter >= (-1)) {
                    this.m_J3DPanel.setFrontClipDistance(1.0);
                } else {
                    this.m_J3DPanel.setFrontClipDistance((-m_Cutter) - 0.1);
                }
            }
            if (this.m_Controller != null) {
                this.m_Controller.setRendCut(this.m_Cutter);
            }
            repaint();

            point.x = UAA.getX();
            point.y = UAA.getY();

        }

        if (UAA.isLeftDown() && UAA.isAltDown()
                || UAA.isLeftDown() && UAA.isRightDown()) {
            this.waitThreadsToFinish();
            this.m_Timer.stop();

            // scale COI shift
            double scale = m_ImgPlaneWidth / 100.0 * 0.3;
            double Tx = (point.x - UAA.getX());
            double Ty = -1 * (point.y - UAA.getY());
            Tx *= scale;
            Ty *= scale;

            // apply camera rotation to COI shift
            Matrix4d worldToCOI = new Matrix4d();
            worldToCOI.setIdentity();
            worldToCOI.setColumn(3, this.m_COI.x, this.m_COI.y, this.m_COI.z, 1.0);
            worldToCOI.mul(RxMatrixUtils.rotateZ(this.m_Pan, null));
            worldToCOI.mul(RxMatrixUtils.rotateY(this.m_Tilt, null));

            this.m_COI.x += worldToCOI.m01 * Tx + worldToCOI.m02 * Ty;
            this.m_COI.y += worldToCOI.m11 * Tx + worldToCOI.m12 * Ty;
            this.m_COI.z += worldToCOI.m21 * Tx + worldToCOI.m22 * Ty;

            if (m_DoPreview) {
                this.m_FastRendering = true;
            }

            if (this.m_Controller != null) {

                Vector3d translation = this.m_Controller.getRendTranslation();

                translation.x = -this.m_COI.x / this.m_MaxRealSize;
                translation.y = -this.m_COI.y / this.m_MaxRealSize;
                translation.z = -this.m_COI.z / this.m_MaxRealSize;

                this.m_Controller.setRendTranslation(translation);

            }

            repaint();

            point.x = UAA.getX();
            point.y = UAA.getY();

        }

        if (UAA.isLeftDown() && !UAA.isRightDown() && !UAA.isControlDown()) {
            this.waitThreadsToFinish();
            this.m_Timer.stop();

            this.m_Pan += (short) (point.x - UAA.getX()) * 0.22 * (Math.PI / 180.0);
            this.m_Tilt += (short) (point.y - UAA.getY()) * 0.22 * (Math.PI / 180.0);

            if ((m_LightMode != 2) && this.m_DoPreview) {
                this.m_FastRendering = true;
            }

            if (this.m_Controller != null) {
                this.m_Controller.setRendRotation(this.m_Pan);
                this.m_Controller.setRendTilt(this.m_Tilt);
            }

            repaint();
            point.x = UAA.getX();
            point.y = UAA.getY();

        }

        return point;
    }


    /**
     * returns the Pseudo Lookup Table
     *
     * @return The Lookup Table
     */
    public int[] getPseudoLUT() {
        if (m_Data == null) {
            return null;
        }
        return m_Data.m_PseudoLUT;
    }


    /**
     * sets status of the threshold
     *
     * @param ThresholdMarked
     */
    public void setThresholdMarked(boolean ThresholdMarked) {
        if (m_Data != null) {
            m_Data.m_ThresholdMarked = ThresholdMarked;
        }
    }


    /**
     * sets position of the threshold
     *
     * @param threshold
     */
    public void setThreshold(int threshold) {
        if (m_Data != null) {
            m_Data.m_Threshold = threshold;
        }
    }


    /**
     * sets Color of the threshold
     *
     * @param ThresholdColor
     */
    public void setThresholdColor(int ThresholdColor) {
        if (m_Data != null) {
            m_Data.m_ThresholdColor = ThresholdColor;
        }
    }


    /**
     * sets the marker color to faint color
     *
     * @param ThresholdFaint
     */
    public void setThresholdFaint(boolean ThresholdFaint) {
        if (m_Data != null) {
            m_Data.m_ThresholdFaint = ThresholdFaint;
        }
    }


    /**
     * sets the threshold transparency
     *
     * @param ThresholdTransparency
     */
    public void setThresholdTransparency(double ThresholdTransparency) {
        if (m_Data != null) {
            m_Data.m_ThresholdTransparency = ThresholdTransparency;
        }
    }


    /**
     * gets the threshold value
     *
     * @return threshold value
     */
    public int getThreshold() {
        if (m_Data == null) {
            return 1250;
        }
        
        if (m_IsSurgery && !m_SegmentData.isEmpty())
            return m_SegmentData.get(0).m_Threshold;
        else
            return m_Data.m_Threshold;
    }


    /**
     * gets the second threshold
     *
     * @return second threshold
     */
    public int getThreshold2() {
        if (m_Data == null) {
            return 0;
        }
        return m_Data.m_Threshold2;
    }


    /**
     * gets the threshold color
     *
     * @return color value
     */
    public int getThresholdColor() {
        if (m_Data == null) {
            return 0xFFAAAA;
        }
        return m_Data.m_ThresholdColor;
    }


    /**
     * gets ThresholdFaint
     *
     * @return
     */
    public boolean getThresholdFaint() {
        if (m_Data == null) {
            return false;
        }
        return m_Data.m_ThresholdFaint;
    }


    /**
     * gets ThresholdTransparency
     *
     * @return
     */
    public double getThresholdTransparency() {
        if (m_Data == null) {
            return 0.5;
        }
        return m_Data.m_ThresholdTransparency;
    }


    /**
     * gets rayTracerData
     *
     * @return
     */
    public RayTracerData getRayTracerData() {
        return m_Data;
    }


    /**
     * gets the data used for rendering
     *
     * @return volume data
     */
    public short[][] getData() {
        if (m_Data == null) {
            return null;
        }
        return m_Data.m_Data;
    }


    /**
     * gets the worker threads
     *
     * @return worker threads
     */
    public Thread[] getWorkerThreads() {
        return m_RayTracer.workerThreads;
    }


    /**
     * gets the workers
     *
     * @return workers
     */
    public Worker[] getWorkers() {
        return m_RayTracer.workers;
    }


    /**
     * deletes pointers to any data
     */
    public void resetData() {
        if (m_Data != null) {
            m_Data.m_Data = null;
            m_Data.m_SmallData = null;
            m_Data.m_SSmallData = null;
        }
    }


    /**
     * sets rendering mode
     *
     * @param RendMode rendering mode
     */
    public void setRendMode(int RendMode) {
        this.m_RendMode = RendMode;
        this.m_NeedToTrace = true;
        this.m_NeedToDrawSurface = true;
    }


    /**
     * gets rendering mode
     *
     * @return rendering mode
     */
    public int getRendMode() {
        return m_RendMode;
    }


    /**
     * sets number of voxels traced per pixel
     *
     * @param VoxelTraceCount trace count
     */
    public void setVoxelTraceCount(int VoxelTraceCount) {
        m_VoxelTraceCount = VoxelTraceCount;
    }


    /**
     * gets number of voxels traced per pixel
     *
     * @return trace count
     */
    public int getVoxelTraceCount() {
        return m_VoxelTraceCount;
    }


    /**
     * gets the gray value buffer of the ray tracer
     *
     * @return buffer
     */
    public short[] getGrayBuffer() {
        return m_RayTracer.m_GrayBuffer;
    }


    public void setSelectedModule(String module) {
        m_IsCephDialog = false;
        m_IsSuperimpose = false;
        m_IsSurgery = false;
        m_IsSegmentation = false;

        if (Constant3D.keyOfSuperimpose(module)) {
            m_IsSuperimpose = true;
        } else if (Constant3D.keyOfSurgery(module)) {
            m_IsSurgery = true;
        }

        this.m_J3DPanel.setDrawMaskTransparency(!m_IsSurgery);
        initUsedData();
    }


    /**
     * 用于设置旋转尺子
     *
     * @param rotationTool2D 旋转工具
     */
    public void setRotationTool2D(RotationTool2D rotationTool2D) {
        this.rotationTool_ = rotationTool2D;
    }


    public void initUsedData() {
        //remove all listeners
        MouseListener listeners[] = getMouseListeners();
        for(MouseListener list : listeners) { removeMouseListener(list);  }
        MouseMotionListener mmlisteners[] = getMouseMotionListeners();
        for(MouseMotionListener list : mmlisteners) { removeMouseMotionListener(list);  }
        MouseWheelListener mwlisteners[] = getMouseWheelListeners();
        for(MouseWheelListener list : mwlisteners) { removeMouseWheelListener(list);  }

        if(m_IsSuperimpose) {
            if(m_COI != null) {
                m_OldCOI.set(m_COI);
                m_COI.set(m_CenterCOI);
                waitThreadsToFinish();
                if(m_RTData.size() > 1) {
                    if (m_RTData.get(1).m_MarkedThreshold > 0) {
                        m_RTData.get(1).m_MarkedThreshold = 0;
                        m_RTData.get(1).markThreshold();
                    }
                    m_RTData.get(1).m_Threshold = m_Data.m_Threshold;
                }		//update threshold in second data
            }
            addMouseListener(m_PanelMouseListener);
            addMouseMotionListener(m_PanelMouseListener);
            addMouseWheelListener(m_PanelMouseListener);
        } else if(m_IsSurgery) {
            if(m_COI != null) {
                m_OldCOI.set(m_COI);
                m_COI.set(m_CenterCOI);
            } //keep old center of interest, set it to the center of whole model for surgery
            m_OldRoll = m_CameraRoll;
            m_CameraRoll = 0.0;
            m_Controller.setRendRoll(m_CameraRoll); //for next rendering
            addMouseListener(m_SurgeryMouseListener);
            addMouseMotionListener(m_SurgeryMouseListener);
            addMouseWheelListener(m_SurgeryMouseListener);

            waitThreadsToFinish();
            if(m_SegmentData.size() > 0) {
                for(RayTracerData data : m_SegmentData) {
                    if (data.m_MarkedThreshold > 0) {
                        data.m_MarkedThreshold = 0;
                        data.markThreshold();
                    }
                    data.m_Threshold = m_Data.m_Threshold;
                }
            }		//update threshold in segment data
        } else {
            if(m_OldCOI != null && m_COI != null) {
                m_COI.set(m_OldCOI); //set again old center of interest
            }

            m_CameraRoll = m_OldRoll;
            m_Controller.setRendRoll(m_CameraRoll); //for next rendering
            addMouseListener(m_PanelMouseListener);
            addMouseMotionListener(m_PanelMouseListener);
            addMouseWheelListener(m_PanelMouseListener);
        }
        m_NeedToTrace = true;
        m_NeedToUpdateJava3D = true;
        repaint();
    }


    public void setSurgeryGUIMode(MouseListenerRenderingSurgery.SurgeryGUIMode mode)
    {
        m_GUIMode = mode;
        if(m_SurgeryMouseListener != null)
        {
            m_SurgeryMouseListener.setSurgeryGUIMode(mode);
        }
    }


    public MouseListenerRenderingSurgery.SurgeryGUIMode getSurgeryGUIMode()
    {
        return m_GUIMode;
    }


    public void resetSurgeryGUIMode()
    {
        m_GUIMode = MouseListenerRenderingSurgery.SurgeryGUIMode.VIEW;
        if(m_SurgeryMouseListener != null)
        {
            m_SurgeryMouseListener.setSurgeryGUIMode(MouseListenerRenderingSurgery.SurgeryGUIMode.VIEW);
        }
    }

    public boolean changePickedPointPair(boolean altDown) {
        return m_SurgeryMouseListener.changePickedPointPair(altDown);
    }


    public Vector3d mapScreenPointToWorld(int x, int y) {
        double centerX = m_BufImgWidth/2;
        double centerY = m_BufImgHeight/2;
        double pixelSize = m_ImgPlaneWidth / m_BufImgWidth;

        Point3d p = new Point3d();
        p.x = m_ImagePlane.m03;
        p.y = m_ImagePlane.m13+ (x-centerX)*pixelSize;
        p.z = m_ImagePlane.m23+ (centerY-y)*pixelSize; //+ since y must be changed to -y in J3D
        Matrix4d rotOp = m_Data.computeRotOp(null);
        double xTemp = rotOp.m00*p.x + rotOp.m01*p.y + rotOp.m02*p.z;
        double yTemp = rotOp.m10*p.x + rotOp.m11*p.y + rotOp.m12*p.z;
        double zTemp = rotOp.m20*p.x + rotOp.m21*p.y + rotOp.m22*p.z;
        p.x = xTemp;
        p.y = yTemp;
        p.z = zTemp;
        Vector4d rotatedOffset = m_Data.computeOffsetVector();
        p.x += rotatedOffset.x;
        p.y += rotatedOffset.y;
        p.z += rotatedOffset.z;
        return new Vector3d(p.x, p.y, p.z);
    }


    public Vector3d getRay() {
        Vector4d coi = m_Data.computeOffsetVector();
        Vector3d ray = new Vector3d();
        ray.x = coi.x-m_Data.m_EYE.x;
        ray.y = coi.y-m_Data.m_EYE.y;
        ray.z = coi.z-m_Data.m_EYE.z;

        ray.normalize();
        return ray;
    }


    public Point3d getWorldPointAsVoxelPoint(Point3d p){
        Point3d voxelPoint = new Point3d(p);
        voxelPoint.scale(1.0/m_Data.m_VoxelSize);
        voxelPoint.z = (float)(m_Data.m_VoxelsZ- voxelPoint.z); //flip depth direction
        return voxelPoint;
    }


    public Point3d getVoxelPointAsJ3DPoint(Point3d voxelPoint) {
        Point3d pmm = new Point3d(voxelPoint);
        pmm.z = ((float)m_Data.m_VoxelsZ-pmm.z); //flip depth direction
        pmm.scale((float)m_Data.m_VoxelSize);
        return pmm;
    }

	public void setSurgeryUI(SurgeryUI surgeryUI)
	{
		m_surgeryUI = surgeryUI;
	}


	@Override
    public void segmentTransformChanged(CBoneSegment segment)
    {
		m_RenderingPanel.updateAnatomicLandmarks(false);
		updateSegmentOrientationRecursively(segment, true);
		m_RenderingPanel.updateAnatomicLandmarkAnnotations(true);
    }


    private void paintDistanceAnnotationLabels(Graphics2D g2d)
    {
        Font measFont = new Font("Arial", Font.PLAIN, 17);
        g2d.setFont(measFont);

        ArrayList<AnatomicLandmarkAnnotationModel> annotationModels = m_RenderingPanel.m_ActionController.getAnatomicLandmarkAnnotationMeasurementModels();
        SurgeryContainer container = m_RenderingPanel.getSurgeryContainer();
        for(AnatomicLandmarkAnnotationModel annotation : annotationModels)
        {
            if(annotation.getAnnotation().isValid() && annotation.getAnnotation().isVisible() && annotation.getAnnotation().getType() == 2)
            {
                String text = annotation.getValue(container);
                Point3d center = annotation.getCenter(container);
                Point2d p2d = new Point2d();
                get3DPointTo2DPoint(center, p2d);

                g2d.setColor(Color.BLACK);
                g2d.drawString("  " + text + " mm", (int)(p2d.x+1.0),(int)(p2d.y+1.0));

                g2d.setColor(annotation.getAnnotation().getColor());
                g2d.drawString("  " + text + " mm", (int)p2d.x,(int)p2d.y);
            }
        }
    }


    private void paintProjectedAnatomicalLandmarks(Graphics2D g2d, ArrayList<AnatomicLandmark> landmarks, boolean drawPoints)
    {
        Font measFont = new Font("Arial", Font.PLAIN, 17);
        g2d.setFont(measFont);

        SurgeryContainer container = m_RenderingPanel.getSurgeryContainer();
        for(AnatomicLandmark landmark : landmarks)
        {
            if(landmark.getPoint() != null)
            {
                g2d.setColor(landmark.getColor());
                CBoneSegment owner = container.getOwnerSegmentOfAnatomicLandmark(landmark);
                Point3d point = null;
                if(orientation_ != null && (m_IsSurgery || rotationTool_ != null))
                {
                    point = landmark.getPoint();
                    orientation_.transform(point);
                }
                else if(owner != null && m_IsSurgery)
                {
                    point = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(landmark, owner, true, true);
                }
                else
                {
                    point = landmark.getPoint();
                }

                Point2d p2d = new Point2d();
                get3DPointTo2DPoint(point, p2d);

                String text = landmark.getName();
                String result = landmark.getCAnnotation().getMeasurementResult();

                if(text.contains("(") && text.contains(")")){
                    text = text.substring(text.indexOf("(")+1, text.indexOf(")"));
                }

                if(!result.isEmpty())
                {
                    text+= ": "+result;
                }

                if(drawPoints) {
                    g2d.fill(new Ellipse2D.Double(p2d.x - 5.0, p2d.y - 5.0, 10.0, 10.0));
                    g2d.setColor(Color.BLACK);
                    g2d.draw(new Ellipse2D.Double(p2d.x - 5.0, p2d.y - 5.0, 10.0, 10.0));
                }
                g2d.setColor(Color.BLACK);
                g2d.drawString("  "+text, (int)(p2d.x+1.0),(int)(p2d.y+1.0));
                g2d.setColor(landmark.getColor());
                g2d.drawString("  "+text, (int)p2d.x,(int)p2d.y);
            }
        }

    }


    public Point2d get3DPointTo2DPoint(Point3d p, Point2d point2d) {
        Point3d p3d = new Point3d(p.y, p.z, p.x); //coordinate change to J3D axes
        Transform3D tempTfx = new Transform3D();
        m_CubeRenderer.canvas.getVworldToImagePlate(tempTfx);
        tempTfx.transform(p3d);
        m_CubeRenderer.canvas.getPixelLocationFromImagePlate(p3d, point2d);
        return point2d;
    }


    private boolean drawGrid(Graphics2D g2d) {
        g2d.setColor(Color.RED);
        Font measFont = new Font("Arial", Font.PLAIN, 15);
        g2d.setFont(measFont);
        final Stroke oldStroke = g2d.getStroke();

        int w = getWidth();
        int h = getHeight();
        int xPos = w/2;
        int yPos = h/2;
        double pixelSize = m_ImgPlaneWidth / (double)trueWidth;
        double mmUnit = 1.0/pixelSize;

        g2d.drawLine(0, yPos, w, yPos);
        g2d.drawLine(xPos, 0, xPos, h);
        int cnt = 0;
        int minorGridSpace = 25;
        int majorGridSpace = 50;
        if(minorGridSpace > m_ImgPlaneWidth/4.0) {
            minorGridSpace = 10;
            majorGridSpace = 20;
            if(minorGridSpace > m_ImgPlaneWidth/6.0) {
                minorGridSpace = 5;
                majorGridSpace = 10;
            }
        }
        for(double x=0.0; x<(w/2+1); x+=mmUnit) {
            int intValPos = (int)x+xPos;
            int intValNeg = (int)-x+xPos;
            if(cnt%minorGridSpace == 0) {
                g2d.setStroke(new BasicStroke(1.0f, 1, 1, 10, new float[] {10,10}, 0));
                g2d.drawLine(intValPos, h, intValPos, 0);
                g2d.drawLine(intValNeg, h, intValNeg, 0);
                if(cnt%majorGridSpace == 0 && cnt != 0) {
                    g2d.setStroke(oldStroke);
                    g2d.drawString(""+cnt+" mm", intValPos+5,yPos-5);
                    g2d.drawString(""+-cnt+" mm", intValNeg+5,yPos-5);
                    g2d.drawLine(intValPos, h, intValPos, 0);
                    g2d.drawLine(intValNeg, h, intValNeg, 0);
                }
            }
            cnt++;
        }
        cnt=0;
        for(double y=0.0; y< h/2; y+=mmUnit) {
            int intValPos = (int)y+yPos;
            int intValNeg = (int)-y+yPos;
            if(cnt%minorGridSpace == 0) {
                g2d.setStroke(new BasicStroke(1.0f, 1, 1, 10, new float[] {10,10}, 0));
                g2d.drawLine(0, intValPos, w, intValPos);
                g2d.drawLine(0, intValNeg, w, intValNeg);
                if(cnt%majorGridSpace == 0 && cnt != 0) {
                    g2d.setStroke(oldStroke);
                    g2d.drawString(""+cnt+" mm", xPos+5,intValPos-5);
                    g2d.drawString(""+-cnt+" mm", xPos+5,intValNeg-5);
                    g2d.drawLine(0, intValPos, w, intValPos);
                    g2d.drawLine(0, intValNeg, w, intValNeg);
                }
            }
            cnt--;
        }
        g2d.setStroke(oldStroke);
        return true;
    }



    public void setView(double pan, double tilt, double zoom) {
        waitThreadsToFinish();
        double cut = -0.4;
        if(m_Controller != null) {
            double diac = m_Controller.getSizeX()*m_Controller.getPixelSizeMM();
            diac = (Math.sqrt(3.0*diac*diac)/2.0);
            if(cut > diac-600 || cut < (-diac-600))
                cut = diac-600;
            m_Controller.setRendRotation(m_Pan);
            m_Controller.setRendTilt(m_Tilt);
            m_Controller.setRendRoll(m_CameraRoll);
            m_Controller.setRendCut(cut);
            if(zoom > 0.0) m_Controller.setRendScale(zoom);
        }
        setTilt(tilt* 0.017453292519943295); //degrees to radians
        setRoll(0.0);
        setPan(pan* 0.017453292519943295);
        setCutterPlaneDist(cut);
        if(zoom > 0.0) setZoom(zoom);
        m_NeedToUpdateJava3D = true;
        m_NeedToTrace = true;
        repaint();
    }


    public double getCurrentPixelSize() { return (m_ImgPlaneWidth/trueWidth); }


    @Override public SegmentListenerType getListenerType() { return ISegmentChangeListener.SegmentListenerType.RayTracingPanel; }


    public void quickSliceVolume(double move, boolean updateSlider, boolean adjusting) {
        if(move > m_MinCut) move = m_MinCut;
        if(move < m_MaxCut) move = m_MaxCut;
        setCutterPlaneDist(move);
        m_NeedToTrace = true;
        if(adjusting && m_LightMode != 2 && m_DoPreview)
            m_FastRendering = true; //use preview rendering
        else m_FastRendering = false;
        if(m_UseJ3DRendering && m_J3DPanel != null) {
            if(m_Cutter >= -1.0) m_J3DPanel.setFrontClipDistance(1.0);
            else m_J3DPanel.setFrontClipDistance(-m_Cutter-0.1);
        }
        if(m_Controller != null) m_Controller.setRendCut(m_Cutter);
        if(updateSlider) m_RenderingPanel.setCrop3DSlider((int)m_Cutter);
        repaint();
    }
}
