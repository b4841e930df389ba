package torrotor.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.text.DecimalFormat;
import java.util.BitSet;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.tools.PointProjection;
import sellemex.types.CSurfaceOverlay;
import sellemex.types_3d.Model2D;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.Implant2D;
import torrotor.implant.ImplantPlanModel;
import torrotor.jawtracking.JawTrackingController;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AnnotationModel;
import torrotor.panoramic.FreeROI2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.Region2D;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.SplineModel;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.surgery.SurgeryContainer;

/**
 * Base of the slice views (axial, sagittal, coronal, panoramic, cross-sectional and TMJ). A slice
 * panel is not a component: it paints into the {@link SlicePanelPainter} it is attached to
 * (m_Painter), which passes the mouse on to it. The panel holds the slice geometry (direction,
 * slice index, size, thickness), the screen mapping (scale factor and offsets inside a border),
 * the current action mode and the annotations of its slice. Subclasses generate their images and
 * add the drawing and editing of their own objects.
 */
public abstract class AbstractSlicePanel implements SliceChangeListener, ActionModeChangeListener, AnnotationChangeListener,
    ModelChangeListener, IPrintablePanel
{
  /** Free margin in screen pixels around the image. */
  protected int BORDER = 1;

  protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
  protected static final Cursor crossHairCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
  protected static final Cursor handCursor = ResImg3D.getCursor("hand.gif", new Point(12, 8));
  protected static final Cursor emptyCursor = ResImg3D.getCursor("nothing.png", new Point(16, 16));
  protected static final Cursor rotateCursor = ResImg3D.getCursor("rotate.gif", new Point(8, 8));

  /** Zero-filled buffer copied over sample buffers to clear them. */
  public static int[] m_ClearBufferInt = new int[0];

  protected SlicePanelPainter m_Painter;
  protected ActionController m_ActionController;
  protected ImageController m_ImageController;
  protected AbstractUI m_CubeContainer;
  protected String m_ModuleKey;
  protected CubeOrientation m_Orientation;
  /** Grid position relative to the focus slice. */
  protected int m_Position;
  protected int m_CubeId = 0;
  protected boolean m_NeedsToScale;

  // slice geometry
  protected Object m_Dir = CubeOrientation.DIR_Z;
  protected int m_WDir = 1;
  protected int m_HDir = 1;
  protected int m_Slice = 0;
  protected int m_Depth;
  protected int m_Width;
  protected int m_Height;
  protected double m_Thickness;
  protected double m_Distance;
  protected double m_PixelSize_mm = 1.0;
  protected double m_FocusSlice = 0;
  protected int m_Focus = 2;
  protected int m_FocusW;
  protected int m_FocusH;
  protected int m_VisibleCnt = 5;
  protected int m_HighlightedVertical = -1;
  protected int m_HighlightedHorizontal = -1;
  protected int m_FullRangePosition = 0;
  protected int m_FullRangePrintPosition = 0;
  protected int m_CurrX, m_CurrY, m_CurrZ;
  protected int m_HU;

  // screen mapping
  protected double m_ScaleFactor = 1.0;
  protected double m_ZoomFactor = 1.0;
  /** Scale used for every overlay while printing. */
  public static double m_PrintScale = 1.0;
  /** Font size of measurement labels. */
  public static float m_MeasurementLabelSize = 12f;
  /** Font size of the orientation labels (L, R, A, P...). */
  public static float m_OrientationLabelSize = 14f;
  protected int m_Xoffset = 0;
  protected int m_Yoffset = 0;
  protected double m_Xoffsetd = 0;
  protected double m_Yoffsetd = 0;
  protected int m_WheelZoomCenterX = -1;
  protected int m_WheelZoomCenterY = -1;
  /** Scale and offsets with which m_Image was generated. */
  protected double regenScaleFactor = 1.0;
  protected int regenXoffset = 0;
  protected int regenYoffset = 0;
  protected int regenSlice = 0;

  // images
  protected BufferedImage m_Image;
  protected BufferedImage m_TImage;
  protected BufferedImage m_PlanImage;
  protected BufferedImage m_ScaleCopy;
  protected BufferedImage m_GrayScaleCopy;
  protected int m_SubImageXOff, m_SubImageYOff, m_SubImageWidth, m_SubImageHeight;
  protected int[] m_StoreBuffer;
  protected boolean m_ResetScaleCopy = true;
  protected boolean m_HQImage = false;
  protected volatile boolean m_RegenerateRunning = false;
  protected volatile boolean m_RegenerateQueued = false;
  protected volatile boolean m_RegenerateResultsUsed = true;
  /** Lock shared by the panels around their shared buffers. */
  public static final Object synchObj = new Object();
  /** Zero-filled 16 bit buffer copied over sample buffers to clear them. */
  public static short[] m_ClearBuffer = new short[0];
  /** Per overlay coordinate whether it is shown (set by the overlay painters). */
  protected boolean[] m_coords_checked = null;
  /** Popup of the implant actions (right click on an implant). */
  protected javax.swing.JPopupMenu m_RightClickImplantMenu;
  /** Thickness and rendering settings offered in the tool popup (made by createSlicePanePopup). */
  protected SlicePanelToolPopup m_ToolPopup;

  // state
  protected int m_CurrentActionMode = 0;
  protected int m_PreviousActionMode = 0;
  protected boolean m_GenerationState = false;
  protected boolean m_SliceGenerationNeeded = true;
  protected boolean m_AnnoGenerationNeeded = false;
  protected boolean m_ModelGenerationNeeded = true;
  protected boolean m_Selected = false;
  protected boolean m_MeasuringOn = false;
  protected boolean m_PolyLength = false;
  protected boolean m_ShowRulers = true;
  protected boolean m_ShowRulersInMM = false;
  protected boolean m_ShowNumbers = true;
  protected boolean m_ShowNerves = true;
  protected boolean m_ShowImplants = true;
  protected boolean m_ShowAnnotations = true;
  protected boolean m_ShowTitle = false;
  protected boolean m_ClearView = false;
  protected boolean m_FullRangePrint = false;
  protected boolean m_ImplantCentricMode = false;
  protected boolean m_Quickshot = false;
  protected boolean m_AllowToolPop = true;
  protected boolean m_PopUp = false;
  protected boolean m_MouseOn = false;
  protected boolean m_Drag = false;
  protected boolean m_isMPR = false;
  protected String m_Title = "";
  /** Set while the panel's image may be used for multi-planar snapshots. */
  protected boolean m_ReadyForMPR = false;
  protected torrotor.surgery.RotationTool2D rotationTool2D_;
  protected Object m_SegmentSelectionModel;

  // mouse
  protected Point m_LastMousePoint;
  protected Point m_LastCropMousePoint;
  protected Point2D.Double m_FirstMousePoint = new Point2D.Double();
  protected MouseWheelListener m_MouseWheelListener;
  protected MouseWheelListener m_ZoomMouseWheelListener;
  protected MouseWheelListener m_LayerMouseWheelListener;

  // objects on the slice
  protected boolean m_Attached = false;
  protected Model2D m_AttachedObject = null;
  protected PointProjection m_AttachedPoint = null;
  protected Length2D m_CurrentLength = null;
  protected Angle2D m_CurrentAngle = null;
  protected Text2D m_CurrentText = null;
  protected ROI2D m_Current2DROI = null;
  protected FreeROI2D m_CurrentFree2DROI = null;
  protected ROI3D m_Current3DROI = null;
  protected Vector<Length2D> m_Lengths = new Vector<Length2D>();
  protected Vector<Angle2D> m_Angles = new Vector<Angle2D>();
  protected Vector<Text2D> m_Texts = new Vector<Text2D>();
  protected Vector<ROI2D> m_2DROIs = new Vector<ROI2D>();
  protected Vector<ROI3D> m_3DROIs = new Vector<ROI3D>();
  protected Vector<Region2D> m_2DRegions = new Vector<Region2D>();
  protected Vector<Spline2D> m_N2d = null;
  protected Vector<Implant2D> m_I2d = null;
  protected Vector<Implant2D> m_SI2d = null;
  protected Vector<Rectangle2D> m_RenderedNerveLabels = new Vector<Rectangle2D>();
  protected Spline2D m_PanCurve2D;
  protected SplineModel m_PanCurveModel;
  protected AnnotationModel m_AnnotationModel;
  protected SurgeryContainer m_surgeryContainer;
  protected AirwaysTool m_AirwaysTool;
  protected SliceViewOptions m_ImageOpts = new SliceViewOptions();
  protected Object m_LastView = null;
  protected DecimalFormat m_ValueFormatNoDes = new DecimalFormat("0");
  protected DecimalFormat m_ValueFormatOneDes = new DecimalFormat("0.0");
  protected Color m_Color = Color.WHITE;

  /**
   * Keeps the controllers and the place of the panel; the slice size comes from the orientation
   * along m_Dir (the axial direction until a subclass sets another).
   */
  public AbstractSlicePanel(ActionController controller, ImageController imageController, String moduleKey,
      AbstractUI container, int position, CubeOrientation orient, boolean needsToScale)
  {
    m_ActionController = controller;
    m_ImageController = imageController;
    m_ModuleKey = moduleKey;
    m_CubeContainer = container;
    m_Position = position;
    m_Orientation = orient;
    m_NeedsToScale = needsToScale;
    if (m_Orientation != null)
    {
      // The sizes are read for m_Dir at construction. Without an orientation they stay 0, and
      // setScale and regenerate then do nothing.
      m_Width = m_Orientation.getWidth(m_Dir);
      m_Height = m_Orientation.getHeight(m_Dir);
      m_Depth = m_Orientation.getSize(m_Dir);
    }
    if (m_ImageController != null)
      m_PixelSize_mm = m_ImageController.getPixelSizeMM();
  }

  // ---------------------------------------------------------------- painter and state

  public SlicePanelPainter getSlicePanelPainter()
  {
    return m_Painter;
  }

  /**
   * Called by the painter this panel is attached to.
   */
  public void setSlicePanelPainter(SlicePanelPainter painter)
  {
    m_Painter = painter;
  }

  public void setCubeId(int cubeId)
  {
    m_CubeId = cubeId;
  }

  public int getCubeId()
  {
    return m_CubeId;
  }

  public int getPosition()
  {
    return m_Position;
  }

  public String getModuleKey()
  {
    return m_ModuleKey;
  }

  public Color getColor()
  {
    return m_Color;
  }

  public double getDistance()
  {
    return m_Distance;
  }

  public int getSlice()
  {
    return m_Slice;
  }

  /**
   * Sets the slice index, rounded and kept inside the volume depth when it is known.
   */
  protected void setSlice(double slice)
  {
    // The slice is rounded, then clamped when the depth is known. Example: with depth 10, 7.5
    // gives 8 and 12 gives 9. While m_Depth is 0, any value is kept.
    int s = (int) Math.round(slice);
    if (m_Depth > 0)
      s = Math.max(0, Math.min(m_Depth - 1, s));
    m_Slice = s;
  }

  /**
   * True while the panel is shown and generates its images.
   */
  public boolean isGenerationState()
  {
    return m_GenerationState;
  }

  public void setSelected(boolean selected, boolean generationState)
  {
    m_Selected = selected;
    m_GenerationState = generationState;
    if (m_Painter != null)
      m_Painter.repaint();
  }

  public boolean isSelected()
  {
    return m_Selected;
  }

  public void showTitle(boolean on)
  {
    m_ShowTitle = on;
  }

  public boolean isReadyForMPR()
  {
    return m_ReadyForMPR;
  }

  public void setReadyForMPR(boolean ready)
  {
    m_ReadyForMPR = ready;
  }

  public void setSegmentSelectionModel(torrotor.surgery.SegmentSelectionModel sm)
  {
    m_SegmentSelectionModel = sm;
  }

  public void setRotationTool2D(torrotor.surgery.RotationTool2D tool)
  {
    rotationTool2D_ = tool;
  }

  /**
   * Drops the cached images (scaled copy and grey copy); the next paint rebuilds them.
   */
  public void resetImageCaches()
  {
    m_ScaleCopy = null;
    m_GrayScaleCopy = null;
    m_ResetScaleCopy = true;
  }

  // ---------------------------------------------------------------- objects under the mouse

  /**
   * The annotations of the slice (lengths, angles, texts, ROIs) under the screen point, nearest
   * first as stored; minY is the first image row shown, wDir/hDir the mirroring. The 3D flag and
   * the region flag add nothing for the plain annotations.
   */
  protected Vector<Model2D> gatherHitObjects(Point pnt, double scale, int minY, int wDir, int hDir, boolean threeD,
      boolean regions)
  {
    Vector<Model2D> hits = new Vector<Model2D>();
    if (pnt == null)
      return hits; // activateObject(null, ...) only deactivates
    // Only the offsets are removed. The scale goes to contains, which compares in screen pixels.
    Point p = new Point(pnt.x - m_Xoffset, pnt.y - m_Yoffset);
    for (Length2D l : m_Lengths)
      if (l.contains(p, scale, minY, wDir, hDir))
        hits.add(l);
    for (Angle2D a : m_Angles)
      if (a.contains(p, scale, minY, wDir, hDir))
        hits.add(a);
    for (Text2D t : m_Texts)
      if (t.contains(p, scale, minY, wDir, hDir))
        hits.add(t);
    for (ROI2D r : m_2DROIs)
      if (r.contains(p, scale, minY, wDir, hDir))
        hits.add(r);
    return hits;
  }

  /**
   * Index of the hit to activate: the current one stays, unless changeTarget asks for the next
   * one (cycling through overlapping hits); 0 when the current one was not hit.
   */
  protected int findTarget(Model2D current, Vector<Model2D> targets, boolean changeTarget)
  {
    // The hit found again keeps the selection. Moving to the next one cycles, e.g. index 2 of 3
    // goes to 0. When the current object is null or not hit, 0 is returned, and this is also the
    // case for an empty list, which the caller must check before using the index.
    int i = current == null ? -1 : targets.indexOf(current);
    if (i < 0)
      return 0;
    return changeTarget ? (i + 1) % targets.size() : i;
  }

  /**
   * Builds the right click menu of implants (subclasses showing implants fill it).
   */
  protected void initRightClickImplantMenu()
  {
    m_RightClickImplantMenu = new javax.swing.JPopupMenu();
  }

  /**
   * Shows the implant menu at the screen point when it has entries.
   */
  protected void showRightClickMenu(Point p)
  {
    // A menu without entries is not shown.
    if (m_RightClickImplantMenu != null && m_Painter != null && m_RightClickImplantMenu.getComponentCount() > 0)
      m_RightClickImplantMenu.show(m_Painter, p.x, p.y);
  }

  // ---------------------------------------------------------------- HU statistics

  private sellemex.math.RxVector3 toVolume(double x, double y, double slice)
  {
    Point3d p = slicePointToVoxel(x, y, slice);
    return new sellemex.math.RxVector3(p.x, p.y, p.z);
  }

  /**
   * Slice pixel (x, y) of the given slice to volume voxel coordinates, along the width, height and
   * depth vectors the slice is sampled with (VoxelCube.getSlicePixels), mirroring included.
   */
  protected Point3d slicePointToVoxel(double x, double y, double slice)
  {
    Vector3d uw = new Vector3d(m_Orientation.getWidthVec(m_Dir));
    Vector3d uh = new Vector3d(m_Orientation.getHeightVec(m_Dir));
    uw.scale(m_WDir);
    uh.scale(m_HDir);
    Point3d p = new Point3d(m_Orientation.getCenter(m_Dir));
    // The slice centre (m_Width/2, m_Height/2, m_Depth/2) maps onto the orientation's centre.
    // Example: x = m_Width/2 adds nothing along the width. A mirrored width (m_WDir = -1) flips
    // around that centre.
    p.scaleAdd(x - m_Width * 0.5, uw, p);
    p.scaleAdd(y - m_Height * 0.5, uh, p);
    p.scaleAdd(slice - m_Depth * 0.5, m_Orientation.getBaseVec(m_Dir), p);
    return p;
  }

  /**
   * Mean, standard deviation, minimum and maximum HU inside the ROI on this slice, stored in the
   * ROI; an ellipse ROI (CIRCLE_ROI) uses the inscribed ellipse.
   */
  protected void calculate2DHUStatistics(ROI2D roi)
  {
    if (roi == null || m_ImageController == null || !m_ImageController.imageAvailable())
      return;
    // The ROI is measured on m_Slice through the volume mapping. Its width and height steps are
    // the voxel-space vectors of one slice pixel, so the mirroring in m_WDir/m_HDir is already in
    // them.
    sellemex.math.RxVector3 corner = toVolume(roi.getX(), roi.getY(), m_Slice);
    sellemex.math.RxVector3 wDir = toVolume(roi.getX() + 1, roi.getY(), m_Slice).sub(corner);
    sellemex.math.RxVector3 hDir = toVolume(roi.getX(), roi.getY() + 1, m_Slice).sub(corner);
    boolean ellipse = roi.getType() == Model2D.CIRCLE_ROI;
    // The results are read as r[0] mean, r[1] minimum and r[2] maximum. The same order goes to
    // setStatistics, and the sd is taken around r[0].
    double[] r = ellipse ? m_ImageController.getEllipticalHU(corner, wDir, hDir, roi.getWidth(), roi.getHeight())
        : m_ImageController.getRectangularHU(corner, wDir, hDir, roi.getWidth(), roi.getHeight());
    if (r == null || r.length < 3)
      return;
    double std = ellipse ? m_ImageController.getEllipticalHUStd(corner, wDir, hDir, roi.getWidth(), roi.getHeight(), r[0])
        : m_ImageController.getRectangularHUStd(corner, wDir, hDir, roi.getWidth(), roi.getHeight(), r[0]);
    roi.setStatistics(r[0], std, (int) Math.round(r[1]), (int) Math.round(r[2]));
  }

  /**
   * The same over the box of a 3D ROI, slice by slice along its depth (pooled over the slices).
   */
  protected void calculate3DHUStatistics(ROI3D roi)
  {
    if (roi == null || m_ImageController == null || !m_ImageController.imageAvailable() || roi.getCornerPoint() == null)
      return;
    Point3d c0 = roi.getCornerPoint();
    javax.vecmath.Vector3d xv = roi.getXVec(), yv = roi.getYVec(), zv = roi.getZVec();
    sellemex.math.RxVector3 wDir = new sellemex.math.RxVector3(xv.x, xv.y, xv.z);
    sellemex.math.RxVector3 hDir = new sellemex.math.RxVector3(yv.x, yv.y, yv.z);
    // A ROI with ZDim under 0.5 still gets one slice, so a flat box is measured on its start
    // slice.
    int depth = Math.max(1, (int) Math.round(roi.getZDim()));
    double sum = 0, sumSq = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
    int n = 0;
    for (int k = 0; k < depth; k++)
    {
      sellemex.math.RxVector3 corner = new sellemex.math.RxVector3(c0.x + k * zv.x, c0.y + k * zv.y, c0.z + k * zv.z);
      double[] r = m_ImageController.getRectangularHU(corner, wDir, hDir, roi.getXDim(), roi.getYDim());
      // A slice whose mean is NaN does not count in n. Without this check, a single NaN would turn
      // the pooled mean, sd, min and max all into NaN.
      if (r == null || r.length < 3 || Double.isNaN(r[0]))
        continue;
      double sd = m_ImageController.getRectangularHUStd(corner, wDir, hDir, roi.getXDim(), roi.getYDim(), r[0]);
      sum += r[0];
      // This adds sd² + mean², which is the slice's mean of the squared HU. The pooled variance is
      // then the average of these minus the pooled mean squared. Each slice counts equally because
      // every slice covers the same XDim by YDim area. Example: two slices with means 10 and 20
      // and sd 0 give sumSq 500, 250 per slice, mean 15, variance 250 - 225 = 25, sd 5.
      sumSq += sd * sd + r[0] * r[0];
      min = Math.min(min, r[1]);
      max = Math.max(max, r[2]);
      n++;
    }
    if (n == 0)
      return;
    double mean = sum / n;
    // Math.max(0, ...) keeps rounding from giving a small negative variance, which would make sqrt
    // return NaN.
    roi.setStatistics(mean, Math.sqrt(Math.max(0, sumSq / n - mean * mean)), (int) Math.round(min), (int) Math.round(max));
  }

  // ---------------------------------------------------------------- IPrintablePanel

  public double getThickness()
  {
    return m_Thickness;
  }

  public void setFullRangePrintPosition(int position)
  {
    m_FullRangePrintPosition = position;
  }

  /** Position of the panel's slice in mm. */
  public double getPositionInMM()
  {
    // Example: slice 100 at 0.2 mm gives 20 mm.
    return m_Slice * m_PixelSize_mm;
  }

  /** Position of the focus slice in mm. */
  public double getFocusInMM()
  {
    return m_FocusSlice * m_PixelSize_mm;
  }

  public double getScale()
  {
    return m_ScaleFactor;
  }

  public boolean getImplantCentricMode()
  {
    return m_ImplantCentricMode;
  }

  public void paintOrientationLabels(Graphics2D g2d, int dx, int dy)
  {
    if (m_Painter != null)
      paintOrientationLabels(g2d, dx, dy, m_Painter.getWidth(), m_Painter.getHeight(), true, true);
  }

  protected void paintJawSegmentations(Graphics2D g2d, int w, int h, boolean print, boolean color, double scale)
  {
  }

  public void setIsMPR(boolean isMPR)
  {
    m_isMPR = isMPR;
  }

  public void setSliceViewOptions(SliceViewOptions opts)
  {
    m_ImageOpts = opts;
  }

  /**
   * Length along the panel's slicing direction covered by its full range, in mm.
   */
  public double getFullRangeInMM()
  {
    return m_Depth * m_PixelSize_mm;
  }

  public void setCursor(Cursor c)
  {
    if (m_Painter != null && c != null)
      m_Painter.setCursor(c);
  }

  public void repaintScreen()
  {
    if (m_Painter != null)
      m_Painter.repaint();
  }

  public void debugPanel(String str)
  {
    System.out.println(getClass().getSimpleName() + " " + m_ModuleKey + " " + m_Position + ": " + str);
  }

  /**
   * Action mode 19 is the basic (no tool) mode: plain presses only browse.
   */
  protected boolean isBasicMode(UserActionAdapter e)
  {
    // The basic mode is action mode 0 with the right button up. Right drags in mode 0 split into
    // rotation and translation by Ctrl.
    return m_CurrentActionMode == 0 && !e.isRightDown();
  }

  /**
   * Right drag in the basic mode rotates the slice.
   */
  protected boolean isRotationMode(UserActionAdapter e)
  {
    return m_CurrentActionMode == 0 && e.isRightDown() && !e.isControlDown();
  }

  /**
   * Right drag with Ctrl in the basic mode moves the image.
   */
  protected boolean isTranslationMode(UserActionAdapter e)
  {
    return m_CurrentActionMode == 0 && e.isRightDown() && e.isControlDown();
  }

  /**
   * Whether a measurement label is being placed by hand as the last step of drawing it.
   */
  protected boolean isManualLabelPlacementConclusion()
  {
    return m_CurrentLength != null && m_CurrentLength.isLabelPlacement();
  }

  // ---------------------------------------------------------------- events

  @Override
  public void actionModeChangePerformed(ActionModeChangeEvent event)
  {
    int id = event.getID();
    boolean on = event.on();
    if (id == ActionModeChangeEvent.RULER_SHOW)
      m_ShowRulers = on;
    else if (id == ActionModeChangeEvent.NUMBER_SHOW)
      m_ShowNumbers = on;
    else if (id == ActionModeChangeEvent.SHOW_NERVES)
      m_ShowNerves = on;
    else if (id == ActionModeChangeEvent.SHOW_IMPLANTS)
      m_ShowImplants = on;
    else if (id == ActionModeChangeEvent.CLEAR_VIEW)
      m_ClearView = on;
    else if (id == ActionModeChangeEvent.ANGLE_MEASURING)
      setToolMode(3, on);
    else if (id == ActionModeChangeEvent.LENGTH_MEASURING)
    {
      m_PolyLength = event.mode();
      setToolMode(4, on);
    }
    else if (id >= ActionModeChangeEvent.ADD_TEXT && id <= ActionModeChangeEvent.ADD_SHPERE && id != ActionModeChangeEvent.ALLOW_TOOL_POPUP)
      setToolMode(TOOL_MODES_FROM_ADD_TEXT[id - ActionModeChangeEvent.ADD_TEXT], on);
    else if (id == ActionModeChangeEvent.REGION_GROW)
      setToolMode(19, on);
    else if (id == ActionModeChangeEvent.FREE_REGION_GROW)
      setToolMode(20, on);
    else if (id == ActionModeChangeEvent.AIRWAYS_TOOL)
      setToolMode(26, on); // the controller's airways mode (setAirwaysMode)
    else if (id == ActionModeChangeEvent.ZOOM)
    {
      if (on)
        setZoomMode();
      else
        setLayerAdjMode();
    }
    else if (id == ActionModeChangeEvent.DEFAULT_STATE)
      setToolMode(m_CurrentActionMode, false);
    else if ((id == ActionModeChangeEvent.CROP || id == ActionModeChangeEvent.CEPH_POINT_ADDING) && on)
      m_PreviousActionMode = m_CurrentActionMode; // crop and ceph point modes return to it when they end
    else if (id == ActionModeChangeEvent.GENERATION_STATE && m_Selected)
      m_GenerationState = on; // the controller's generation toggle (setGenerationState), for shown panels only
    // Every action event invalidates the scaled copy, including ones that change nothing here.
    m_ResetScaleCopy = true;
  }

  /** Action modes of the drawing events ADD_TEXT (61) .. ADD_SHPERE (67); 63 is no drawing tool. */
  private static final int[] TOOL_MODES_FROM_ADD_TEXT = {5, 6, 0, 7, 8, 9, 10};

  /**
   * Switching a tool on makes its action mode current; switching it off returns to the basic mode
   * 0 if that tool is still current. Any drawing in progress ends either way.
   */
  private void setToolMode(int mode, boolean on)
  {
    if (on)
      m_CurrentActionMode = mode;
    else if (m_CurrentActionMode == mode)
      m_CurrentActionMode = 0;
    // Switching off a tool that is not current leaves the mode as it is, but still ends drawing.
    m_MeasuringOn = false;
  }

  @Override
  public void sliceChangePerformed(SliceChangeEvent event)
  {
    m_ResetScaleCopy = true;
  }

  @Override
  public void annotationChangePerformed(AnnotationChangeEvent event)
  {
    if (event.getSource() instanceof AnnotationModel)
    {
      m_AnnotationModel = (AnnotationModel) event.getSource();
      // 10: a 3D ROI was started (createNew3DROI); presses then add its points.
      if (event.getID() == AnnotationChangeEvent.NEW_3DROI)
      {
        // Setting m_MeasuringOn while a 3D ROI is being made stops loadAnnotations from replacing
        // the lists during it.
        m_Current3DROI = m_AnnotationModel.getRoi3DinTheMaking();
        m_MeasuringOn = m_Current3DROI != null;
      }
    }
    m_AnnoGenerationNeeded = true;
    if (m_Painter != null)
      m_Painter.repaint();
  }

  /** Slice whose annotations the lists hold, -1 until they are loaded. */
  protected int m_AnnoSlice = -1;

  /**
   * Reloads the annotations, 3D ROIs, grown regions and the free region outline of the shown
   * slice from the annotation model after a change or a slice step; not while one is being
   * drawn, which is in the lists only until it is stored.
   */
  protected void loadAnnotations()
  {
    AnnotationModel ac = m_AnnotationModel;
    // While drawing (m_MeasuringOn), the lists are kept, because a reload would drop the object
    // being drawn. Otherwise a reload happens only after a change or when the slice differs from
    // m_AnnoSlice.
    if (ac == null || m_MeasuringOn || (!m_AnnoGenerationNeeded && m_AnnoSlice == m_Slice))
      return;
    m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
    m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
    m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
    m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
    // The 3D ROIs are copied into the panel's own list, so adding the ROI being drawn does not
    // touch the model's list.
    m_3DROIs = new Vector<ROI3D>(ac.get3DROIs());
    m_2DRegions = ac.get2DRegionProjection(m_Orientation, m_Dir, m_Slice);
    m_CurrentFree2DROI = ac.getFreeRegionPlane(m_ModuleKey, m_Slice);
    m_AnnoSlice = m_Slice;
    m_AnnoGenerationNeeded = false;
  }

  @Override
  public void modelChangePerformed(ModelChangeEvent event)
  {
    m_ModelGenerationNeeded = true;
    if (m_Painter != null)
      m_Painter.repaint();
  }

  protected void updateImplantState(ImplantPlanModel plan)
  {
  }

  /**
   * Projects the surface models (scans, models) with the given overlay ids onto this slice again
   * and keeps the cut lines in m_SI2d for painting.
   */
  protected void generateModelsProjections(ImplantPlanModel plan, java.util.ArrayList<Integer> idsToRedraw)
  {
    if (plan == null)
      return;
    Vector<Implant2D> v = plan.getPlaneSTLImplantProjection(m_Orientation, null, m_ModuleKey, m_Slice, idsToRedraw);
    v.addAll(plan.getPlaneProModelProjection(m_Orientation, null, m_ModuleKey, m_Slice, idsToRedraw));
    m_SI2d = v;
    m_ModelGenerationNeeded = false;
  }

  // ---------------------------------------------------------------- mouse

  public void handleMouseMove(UserActionAdapter e)
  {
    m_MouseOn = true;
  }

  /**
   * Returns true when the press was used up here, so the subclass does nothing more with it.
   */
  public boolean handleMousePress(UserActionAdapter e)
  {
    m_LastMousePoint = e.getPoint();
    // The first point is only reduced by BORDER, not by the image offsets.
    m_FirstMousePoint = new Point2D.Double(e.getPoint().x - BORDER, e.getPoint().y - BORDER);
    m_Drag = false;
    return false;
  }

  /**
   * Presses that work in every action mode; true when used up.
   */
  public boolean handleModelessPress(UserActionAdapter e)
  {
    return false;
  }

  public boolean handleMouseDrag(UserActionAdapter e)
  {
    m_Drag = true;
    return false;
  }

  public void handleMouseRelease(UserActionAdapter e)
  {
    m_Drag = false;
    handleMouseReleaseAttachedMovement();
  }

  /**
   * Ends moving an attached object; true when one was attached.
   */
  protected boolean handleMouseReleaseAttachedMovement()
  {
    boolean was = m_Attached;
    // This returns whether an object was attached, and detaches it in any case.
    m_Attached = false;
    m_AttachedPoint = null;
    return was;
  }

  public void handleMouseEntering()
  {
    m_MouseOn = true;
  }

  public void handleMouseExiting()
  {
    m_MouseOn = false;
    if (m_Painter != null)
      m_Painter.repaint();
  }

  public void handleCursorUpdate(UserActionAdapter e)
  {
  }

  public void handlePopUp(MouseEvent me)
  {
  }

  public void mouseWheelMoved(MouseWheelEvent mwe)
  {
  }

  protected void changeBrushSize(int clickCnt)
  {
    if (m_Painter != null)
      m_Painter.repaint();
  }

  /**
   * The wheel steps the focus slice by one through the controller, down for a positive rotation;
   * a step that would leave the volume is dropped. The listener is created once and reused.
   */
  public void setLayerAdjMode()
  {
    if (m_LayerMouseWheelListener == null)
      m_LayerMouseWheelListener = mwe -> {
        // Adding 0.5 and casting rounds the focus slice to the nearest one (it is never negative).
        // A step that would leave 0 .. m_Depth-1 sends no slice change.
        int slice = (int) (m_FocusSlice + 0.5) + (mwe.getWheelRotation() > 0 ? -1 : 1);
        if (slice >= 0 && slice < m_Depth)
          m_ActionController.sliceChange(m_ModuleKey, slice, false);
      };
    swapWheelListener(m_LayerMouseWheelListener);
  }

  /**
   * The wheel zooms this panel in (rotation up) or out. The listener is created once and reused.
   */
  public void setZoomMode()
  {
    if (m_ZoomMouseWheelListener == null)
      m_ZoomMouseWheelListener = mwe -> zoom(mwe.getWheelRotation() < 0, false);
    swapWheelListener(m_ZoomMouseWheelListener);
  }

  private void swapWheelListener(MouseWheelListener l)
  {
    // Without a painter the new listener is not installed, and m_MouseWheelListener keeps the
    // previous one.
    if (m_Painter == null || l == null)
      return;
    // Every wheel listener on the painter is removed, not only the one this panel added. The
    // painter then has exactly one wheel mode.
    for (MouseWheelListener old : m_Painter.getMouseWheelListeners())
      m_Painter.removeMouseWheelListener(old);
    m_MouseWheelListener = l;
    m_Painter.addMouseWheelListener(l);
  }

  public void setZoom(double zoom)
  {
    m_ZoomFactor = zoom;
    m_ResetScaleCopy = true;
    if (setScale())
      m_SliceGenerationNeeded = true;
  }

  /**
   * Moves the slice by the given number of slices (the grid's layer step), kept inside the volume.
   */
  public void moveLayer(int value)
  {
    // setSlice clamps the result, so steps past either end stop at the first or last slice.
    setSlice(m_Slice + value);
    m_SliceGenerationNeeded = true;
    if (m_GenerationState)
      regenerate(true);
    if (m_Painter != null)
      m_Painter.repaint();
  }

  /**
   * Zooms in or out by a factor of 1.25 (reset returns to the fitted view).
   */
  public void zoom(boolean in, boolean reset)
  {
    // Each step is 1.25 times the last, e.g. 1 → 1.25 → 1.5625. Reset goes back to 1, the fitted
    // view.
    setZoom(reset ? 1.0 : (in ? m_ZoomFactor * 1.25 : m_ZoomFactor / 1.25));
    if (m_GenerationState)
      regenerate(true);
    if (m_Painter != null)
      m_Painter.repaint();
  }

  public void SetAirwaysTool(AirwaysTool tool)
  {
    m_AirwaysTool = tool;
  }

  public void openDialog()
  {
  }

  protected void createSlicePanePopup()
  {
  }

  /**
   * Selects the object under the point; the base has none.
   */
  public void activateObject(Point pnt, boolean changeTarget, boolean rightMouseDown)
  {
  }

  /**
   * Removes the annotation being drawn and the attached object.
   */
  protected void clearAnnotations()
  {
    m_CurrentLength = null;
    m_CurrentAngle = null;
    m_CurrentText = null;
    m_Current2DROI = null;
    m_AttachedObject = null;
    m_Attached = false;
  }

  /**
   * True when the point, in slice pixels (as the mouse handlers unscale it), lies on the image.
   */
  protected boolean pointInsideImage(Point pnt)
  {
    return pnt.x >= 0 && pnt.y >= 0 && pnt.x < m_Width && pnt.y < m_Height;
  }

  /**
   * Screen point to slice pixels.
   */
  protected Point getUnscaledPlanePoint(Point pnt)
  {
    // The cast truncates toward zero. Screen points less than one slice pixel left of or above the
    // image therefore also give 0 and pass pointInsideImage.
    return new Point((int) ((pnt.x - m_Xoffset) / m_ScaleFactor), (int) ((pnt.y - m_Yoffset) / m_ScaleFactor));
  }

  /**
   * Slice point (x, y, slice) back to a screen point (x, y, 0).
   */
  protected Point3d getInvertedUnscaledPlanePoint(Point3d p)
  {
    // This is the inverse of getUnscaledPlanePoint without its truncation. The slice coordinate is
    // dropped.
    return new Point3d(p.x * m_ScaleFactor + m_Xoffset, p.y * m_ScaleFactor + m_Yoffset, 0);
  }

  /**
   * Screen point to volume voxel coordinates.
   */
  protected Point3d mapPointFromScreenToVoxel(Point pnt)
  {
    double x = (pnt.x - m_Xoffset) / m_ScaleFactor;
    double y = (pnt.y - m_Yoffset) / m_ScaleFactor;
    return slicePointToVoxel(x, y, m_Slice);
  }

  /**
   * Volume voxel coordinates to a screen point divided by the scale factor (the painters of
   * landmarks and markers scale it); z is the distance from the slice in voxels.
   */
  protected Point3d projectVoxelPointToScreen(Point3d p)
  {
    Vector3d d = new Vector3d(p);
    d.sub(slicePointToVoxel(0, 0, 0));
    // This is the inverse of slicePointToVoxel only if the width, height and base vectors are
    // orthonormal. Multiplying by m_WDir/m_HDir undoes the mirroring because each is ±1.
    Point3d s = new Point3d(d.dot(m_Orientation.getWidthVec(m_Dir)) * m_WDir, d.dot(m_Orientation.getHeightVec(m_Dir)) * m_HDir,
        d.dot(m_Orientation.getBaseVec(m_Dir)));
    // The offsets are divided by the scale so that the painters' multiplication by the scale lands
    // on the screen. z is 0 on the shown slice and negative in front of it.
    return new Point3d(s.x + m_Xoffset / m_ScaleFactor, s.y + m_Yoffset / m_ScaleFactor, s.z - m_Slice);
  }

  /**
   * Angle in degrees of the point around the image centre, counter-clockwise from the x axis.
   */
  protected double getAngle(Point p)
  {
    double cx = m_Xoffset + m_Width * m_ScaleFactor / 2.0;
    double cy = m_Yoffset + m_Height * m_ScaleFactor / 2.0;
    // cy - p.y flips the screen's downward y, so a point right of the centre gives 0° and one
    // above it gives 90°.
    return Math.toDegrees(Math.atan2(cy - p.y, p.x - cx));
  }

  /**
   * True: the width runs as the data does; false: mirrored (the slice panel hands on the inverse
   * of its mirror switch, whose default, off, shows the data unmirrored). The slice is drawn again
   * at once, or at the next generation.
   */
  public void mirrorWidthDir(boolean on)
  {
    // on gives +1, off gives -1. The mapping between slice pixels and voxels flips with it, so
    // annotations and projections follow.
    m_WDir = on ? 1 : -1;
    if (isGenerationState())
      regenerate(true);
    else
      m_SliceGenerationNeeded = true;
  }

  /**
   * As mirrorWidthDir, for the height.
   */
  public void mirrorHeightDir(boolean on)
  {
    m_HDir = on ? 1 : -1;
    if (isGenerationState())
      regenerate(true);
    else
      m_SliceGenerationNeeded = true;
  }

  /**
   * Direction of the slice, its width and height directions and the mirroring.
   */
  public Object[] getOrientationInfo()
  {
    return new Object[] {m_Orientation, m_Dir, m_WDir, m_HDir};
  }

  // ---------------------------------------------------------------- geometry of the screen

  /**
   * Fits the image into the painter inside the border; true when scale or offsets changed.
   */
  public boolean setScale()
  {
    if (m_Painter == null)
      return false;
    Dimension size = m_Painter.getSize();
    // Without an orientation, or before the painter has a width, nothing changes and the old
    // mapping stays.
    if (size.width <= 0 || m_Width <= 0 || m_Height <= 0)
      return false;
    double wscale = (size.width * m_ZoomFactor - 2 * BORDER) / m_Width;
    double hscale = (size.height * m_ZoomFactor - 2 * BORDER) / m_Height;
    double scale = Math.min(wscale, hscale);
    // The image is centred in the painter inside BORDER, and the fit uses the smaller of the two
    // scales. Example: painter 500x400, zoom 1, border 1, slice 200x100. wscale = 498/200 = 2.49
    // and hscale = 398/100 = 3.98, so the scale is 2.49, xOffset = 1 and yOffset = (398 - 249)/2 +
    // 0.5 → 75, plus 1 = 76. A zoom above 1 makes the offsets negative, so the image overhangs the
    // painter.
    int xOffset = (int) ((size.width - 2 * BORDER - m_Width * scale) / 2.0 + 0.5) + BORDER;
    int yOffset = (int) ((size.height - 2 * BORDER - m_Height * scale) / 2.0 + 0.5) + BORDER;
    // The caller regenerates only when this is true. A changed offset alone therefore also forces
    // a new image.
    boolean changed = scale != m_ScaleFactor || xOffset != m_Xoffset || yOffset != m_Yoffset;
    m_ScaleFactor = scale;
    m_Xoffset = xOffset;
    m_Yoffset = yOffset;
    m_Xoffsetd = xOffset;
    m_Yoffsetd = yOffset;
    return changed;
  }

  /**
   * Line through (cx, cy) along dir, clipped to the rectangle area.
   */
  protected Line2D.Double calculateLine(double cx, double cy, Vector2d dir, Rectangle2D.Double area)
  {
    double tMin = -Double.MAX_VALUE, tMax = Double.MAX_VALUE;
    double[] p = {cx, cy};
    double[] d = {dir.x, dir.y};
    double[] lo = {area.x, area.y};
    double[] hi = {area.x + area.width, area.y + area.height};
    for (int i = 0; i < 2; i++)
    {
      // This is the slab test per axis. A direction parallel to an axis (|d| < 1e-12) cannot leave
      // its slab, so it either lies inside or gives the zero-length line at (cx, cy).
      if (Math.abs(d[i]) < 1e-12)
      {
        if (p[i] < lo[i] || p[i] > hi[i])
          return new Line2D.Double(cx, cy, cx, cy);
      }
      else
      {
        double t1 = (lo[i] - p[i]) / d[i];
        double t2 = (hi[i] - p[i]) / d[i];
        tMin = Math.max(tMin, Math.min(t1, t2));
        tMax = Math.min(tMax, Math.max(t1, t2));
      }
    }
    // The slabs do not overlap, so the line misses the area and the zero-length line at (cx, cy)
    // is returned. t is unbounded both ways, so the line runs through (cx, cy) in both directions.
    if (tMin > tMax)
      return new Line2D.Double(cx, cy, cx, cy);
    return new Line2D.Double(cx + tMin * dir.x, cy + tMin * dir.y, cx + tMax * dir.x, cy + tMax * dir.y);
  }

  // ---------------------------------------------------------------- images

  /**
   * Samples the slice at m_Slice along m_Dir (averaged over the thickness), looks it up in the
   * volume's grey table and draws it scaled into a painter-sized m_Image.
   */
  public void regenerate(boolean interp)
  {
    if (m_Painter == null || m_ImageController == null || !m_ImageController.imageAvailable(m_CubeId))
      return;
    int pw = m_Painter.getWidth(), ph = m_Painter.getHeight();
    if (pw <= 0 || ph <= 0 || m_Width <= 0 || m_Height <= 0)
      return;
    // All panels share this static lock, so only one panel samples at a time. The repaint below is
    // outside it so painting never waits on another panel's sampling.
    synchronized (synchObj)
    {
      // The flag is cleared in finally, so a failed sampling does not leave the panel marked as
      // running.
      m_RegenerateRunning = true;
      try
      {
        int[] pixels = new int[m_Width * m_Height];
        // This is the number of layers averaged for the thickness, rounded, with at least 1.
        // Example: 1.0 mm at 0.2 mm pixels gives 5 layers, slices m_Slice-2 .. m_Slice+2. A
        // thickness under half a pixel gives 1 layer.
        int layers = Math.max(1, (int) (m_Thickness / m_PixelSize_mm + 0.5));
        int first = m_Slice - layers / 2;
        int n = 0;
        for (int l = 0; l < layers; l++)
        {
          int s = first + l;
          // Layers outside the volume are skipped and not counted in n. Near the first and last
          // slice, the mean is therefore over fewer layers rather than diluted with zeros.
          if (s < 0 || (m_Depth > 0 && s >= m_Depth))
            continue;
          m_ImageController.getSlicePixels(m_CubeId, m_Dir, m_Orientation, m_Width, m_WDir, m_Height, m_HDir, m_Depth, s,
              new sellemex.math.RxVector3(0, 0, 0), pixels, interp, true);
          n++;
        }
        // pixels holds the total of the n layers read, and dividing gives their mean. With one
        // layer nothing is divided.
        if (n > 1)
          for (int i = 0; i < pixels.length; i++)
            pixels[i] /= n;
        int[] lut = m_ImageController.getRGBLookupTable();
        if (m_TImage == null || m_TImage.getWidth() != m_Width || m_TImage.getHeight() != m_Height)
          m_TImage = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_RGB);
        int[] rgb = ImageTools.getArray24(m_TImage);
        for (int i = 0; i < rgb.length && i < pixels.length; i++)
        {
          int v = pixels[i];
          if (v < 0)
            v = 0;
          // Clamping to the table keeps values above the grey table, or below 0, from indexing
          // past it.
          if (v >= lut.length)
            v = lut.length - 1;
          rgb[i] = lut[v];
        }
        // The painter-sized image is reused while the painter keeps its size. Otherwise a new one
        // is made, and the old one stays with whoever holds it.
        BufferedImage img = (m_Image != null && m_Image.getWidth() == pw && m_Image.getHeight() == ph) ? m_Image
            : new BufferedImage(pw, ph, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, pw, ph);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            interp ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(m_TImage, m_Xoffset, m_Yoffset, (int) (m_Width * m_ScaleFactor), (int) (m_Height * m_ScaleFactor), null);
        g.dispose();
        m_SubImageXOff = 0;
        m_SubImageYOff = 0;
        m_SubImageWidth = m_Width;
        m_SubImageHeight = m_Height;
        m_Image = img;
        // These record the scale, offsets and slice the image was made with, so that later paints
        // can tell whether m_Image still matches the current mapping.
        regenScaleFactor = m_ScaleFactor;
        regenXoffset = m_Xoffset;
        regenYoffset = m_Yoffset;
        regenSlice = m_Slice;
        m_ResetScaleCopy = true;
        // The image stays marked unused until paintPanel has drawn over it.
        m_RegenerateResultsUsed = false;
      }
      finally
      {
        m_RegenerateRunning = false;
      }
    }
    m_Painter.repaint();
  }

  /**
   * Drops the generated images so the next paint regenerates them.
   */
  public void resetImage()
  {
    // Unlike resetImageCaches, this also drops m_Image and sets the generation flag. paintPanel
    // then rebuilds it on its next call while generating.
    m_Image = null;
    m_ScaleCopy = null;
    m_GrayScaleCopy = null;
    m_SliceGenerationNeeded = true;
  }

  /**
   * The slice as a 12 bit grey image at the painter size (wysiwyg) or at slice size.
   */
  public BufferedImage getImage16(boolean wysiwyg)
  {
    if (m_ImageController == null || m_Width <= 0 || m_Height <= 0)
      return null;
    int[] pixels = new int[m_Width * m_Height];
    m_ImageController.getSlicePixels(m_CubeId, m_Dir, m_Orientation, m_Width, m_WDir, m_Height, m_HDir, m_Depth, m_Slice,
        new sellemex.math.RxVector3(0, 0, 0), pixels, true, false);
    BufferedImage img = ImageTools.createGrayscaleImage(m_Width, m_Height, 12);
    short[] s = ImageTools.getArray16(img);
    for (int i = 0; i < s.length && i < pixels.length; i++)
      s[i] = (short) Math.max(0, Math.min(4095, pixels[i]));
    if (!wysiwyg || m_Painter == null)
      return img;
    BufferedImage out = ImageTools.createGrayscaleImage(m_Painter.getWidth(), m_Painter.getHeight(), 12);
    Graphics2D g = out.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(img, m_Xoffset, m_Yoffset, (int) (m_Width * m_ScaleFactor), (int) (m_Height * m_ScaleFactor), null);
    g.dispose();
    return out;
  }

  /**
   * The panel as shown (wysiwyg: image, scale and overlay at the painter size) or the slice.
   */
  public BufferedImage getImage(boolean wysiwyg)
  {
    if (m_Painter == null)
      return m_TImage;
    // Unscaled, this returns m_TImage, which is null until the first regenerate.
    if (!wysiwyg)
      return m_TImage;
    BufferedImage out = new BufferedImage(Math.max(1, m_Painter.getWidth()), Math.max(1, m_Painter.getHeight()),
        BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    if (m_Image != null)
      g.drawImage(m_Image, 0, 0, null);
    paintScale(g, m_ScaleFactor, false, true);
    paintPanel(g);
    paintOverlay(g);
    g.dispose();
    return out;
  }

  /**
   * Image and scale drawn once at the painter size, reused until m_ResetScaleCopy is set.
   */
  protected void generateScaleCopy()
  {
    if (m_Painter == null)
      return;
    int width = Math.max(1, m_Painter.getWidth());
    int height = Math.max(1, m_Painter.getHeight());
    if (m_ScaleCopy == null || m_ScaleCopy.getWidth() != width || m_ScaleCopy.getHeight() != height)
      m_ScaleCopy = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D sg2 = m_ScaleCopy.createGraphics();
    sg2.setColor(Color.BLACK);
    sg2.fillRect(0, 0, width, height);
    sg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    if (m_Image != null)
      sg2.drawImage(m_Image, 0, 0, null);
    paintScale(sg2, m_ScaleFactor, false, true);
    sg2.dispose();
    // The copy stays valid until an event, zoom or regenerate sets m_ResetScaleCopy again.
    m_ResetScaleCopy = false;
  }

  /**
   * Draws the title, the cursors, the accessories and the annotations over the image.
   */
  public void paintPanel(Graphics g)
  {
    // A missing image is built only while the panel generates. setScale runs first so the image
    // uses the current offsets.
    if (m_Image == null && m_GenerationState && m_SliceGenerationNeeded)
    {
      setScale();
      regenerate(true);
      m_SliceGenerationNeeded = false;
    }
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    if (m_ShowTitle && m_Title != null && !m_ClearView)
    {
      g2.setColor(m_Color);
      g2.drawString(m_Title, 12, 21);
    }
    paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
    paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
    if (m_ShowAnnotations && m_Painter != null)
      paintAnnotations(g2, m_Painter.getWidth(), m_Painter.getHeight(), false, true, m_ScaleFactor);
    // This marks the last generated image as used by a paint.
    m_RegenerateResultsUsed = true;
  }

  public void paintOverlay(Graphics g)
  {
  }

  public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color,
      boolean[] hideList)
  {
  }

  public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color)
  {
  }

  /**
   * Paints the jaw volumes of the jaw motion part (the upper and lower jaw segmentation and, while
   * segmenting, the limiting volume of the container's jaw tracking controller) where they cut a
   * slice along dir of orient. The slice plane is set up as for the controller's cut images: from
   * the slice centre back half the width, height and depth, then forward slice steps; the plane
   * variant below paints it.
   */
  protected void paintOverlays(Graphics2D g2, int xPos, int yPos, AbstractUI container, CubeOrientation orient,
      double scaleFactor, double pixelSize_mm, Object dir, int slice, int depth, int wdir, int hdir,
      boolean[] coords_checked, boolean color)
  {
    if (container == null || orient == null)
      return;
    int w = orient.getWidth(dir);
    int h = orient.getHeight(dir);
    Vector3d uwv = orient.getWidthVec(dir);
    Vector3d uhv = orient.getHeightVec(dir);
    Vector3d udv = orient.getBaseVec(dir);
    RxVector3 uw = new RxVector3(uwv.x, uwv.y, uwv.z).scale(wdir);
    RxVector3 uh = new RxVector3(uhv.x, uhv.y, uhv.z).scale(hdir);
    RxVector3 ud = new RxVector3(udv.x, udv.y, udv.z);
    RxVector3 corner = new RxVector3(orient.getCenter(dir));
    corner = corner.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(ud.scale(depth * -0.5));
    // The slice plane starts half the width, height and depth back from the centre and then moves
    // forward slice steps. This is the same corner that slicePointToVoxel gives for pixel (0, 0)
    // of that slice.
    corner = corner.add(ud.scale(slice));
    paintOverlays(g2, xPos, yPos, container, scaleFactor, pixelSize_mm, uw, uh, ud, corner, w, h, depth,
        coords_checked, null, color);
  }

  /**
   * Paints the jaw volumes where they cut the plane that starts at corner (voxels of the volume)
   * and steps unitWidth per column and unitHeight per row, width by height samples, shown at
   * xPos, yPos with scaleFactor screen pixels per sample. coords_checked picks the volumes: index 0
   * the upper jaw, 1 the lower jaw, 2 the limiting volume; with null the jaws follow the
   * visibility of their overlays and the limiting volume is shown while segmenting. pixels is a
   * reusable ABGR sample buffer of width * height * 4 bytes, or null for a new one. Without colour
   * the volumes are painted grey.
   */
  protected void paintOverlays(Graphics2D g2, int xPos, int yPos, AbstractUI container, double scaleFactor,
      double pixelSize_mm, RxVector3 unitWidth, RxVector3 unitHeight, RxVector3 normal, RxVector3 corner, int width,
      int height, int sizeZ, boolean[] coords_checked, byte[] pixels, boolean color)
  {
    if (container == null || container.getController() == null || width <= 0 || height <= 0 || scaleFactor <= 0.0)
      return;
    JawTrackingController jt = container.getController().getJawTrackingController();
    if (jt == null)
      return;
    short[][][] volumes = { jt.getUpperJawSegmentation(), jt.getLowerJawSegmentation() };
    CSurfaceOverlay[] overlays = { jt.getUpperJawOverlay(), jt.getLowerJawOverlay() };
    BitSet limiting = jt.getRegionGrowStartingVolume();
    boolean any = false;
    for (int i = 0; i < 3; i++)
      any |= isOverlayShown(i, coords_checked, overlays, jt) && (i < 2 ? volumes[i] != null : limiting != null);
    if (!any)
      return;

    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
    byte[] data = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
    // A caller buffer of the wrong length, or none at all, is replaced by the image's own buffer,
    // so samples land in the image directly. A matching buffer is cleared, so no samples are left
    // from its last use, and is copied in at the end.
    if (pixels == null || pixels.length != data.length)
      pixels = data;
    else
      java.util.Arrays.fill(pixels, (byte) 0);
    for (int i = 0; i < 3; i++)
    {
      if (!isOverlayShown(i, coords_checked, overlays, jt))
        continue;
      // The controller steps one width unit before each sample, so the row start sits half a voxel
      // back to sample voxel centres.
      Vector3d rowVector = new Vector3d(corner.x - 0.5, corner.y - 0.5, corner.z - 0.5);
      if (i < 2 && volumes[i] != null)
      {
        // An overlay without a colour falls back to the fixed upper and lower jaw colours. The
        // colour goes through overlayRGB, so printing without colour turns it grey.
        Color c = (overlays[i] != null && overlays[i].getColor() != null) ? overlays[i].getColor()
            : (i == 0 ? new Color(255, 51, 255) : new Color(0, 127, 0));
        jt.getSlicePixels(rowVector, unitWidth, width, unitHeight, height, volumes[i], pixels, overlayRGB(c, color));
      }
      else if (i == 2 && limiting != null)
      {
        jt.getSlicePixels(rowVector, unitWidth, width, unitHeight, height, limiting, pixels,
            overlayRGB(new Color(127, 0, 0), color));
      }
    }
    // This copy is needed only when the caller's buffer was used. Without it, the drawn image
    // would stay empty.
    if (pixels != data)
      System.arraycopy(pixels, 0, data, 0, data.length);
    g2.drawImage(img, xPos, yPos, (int) (width * scaleFactor + 0.5), (int) (height * scaleFactor + 0.5), null);
  }

  private static boolean isOverlayShown(int index, boolean[] coords_checked, CSurfaceOverlay[] overlays,
      JawTrackingController jt)
  {
    if (coords_checked != null)
      return index < coords_checked.length && coords_checked[index];
    if (index == 2)
      return jt.isSegmenting();
    // A jaw whose overlay is missing counts as shown. With coords_checked shorter than the index,
    // the volume is hidden.
    return overlays[index] == null || overlays[index].isVisible();
  }

  /** Colour bytes in the order the controller writes them into ABGR samples (blue, green, red). */
  private static byte[] overlayRGB(Color c, boolean color)
  {
    if (!color)
    {
      // These are the standard luma weights. Example: pure red (255, 0, 0) gives grey 76.
      int grey = (int) (0.3 * c.getRed() + 0.59 * c.getGreen() + 0.11 * c.getBlue());
      c = new Color(grey, grey, grey);
    }
    return new byte[] { (byte) c.getBlue(), (byte) c.getGreen(), (byte) c.getRed() };
  }

  /**
   * Draws the lengths, angles, texts and ROIs of this slice.
   */
  protected void paintAnnotations(Graphics2D g2, int w, int h, boolean print, boolean color, double scale)
  {
    // Annotations are loaded before the clear-view check, so the lists follow the slice even while
    // nothing is drawn.
    loadAnnotations();
    if (m_ClearView)
      return;
    java.awt.geom.AffineTransform at = g2.getTransform();
    g2.translate(m_Xoffset, m_Yoffset);
    // The loops draw copies of the lists, so a list replaced or changed while drawing does not
    // disturb the iteration.
    for (Length2D l : new Vector<Length2D>(m_Lengths))
      l.drawOnImage(g2, m_WDir, m_HDir, print, scale, color, false);
    for (Angle2D a : new Vector<Angle2D>(m_Angles))
      a.drawOnImage(g2, m_WDir, m_HDir, print, scale, color, false);
    for (Text2D t : new Vector<Text2D>(m_Texts))
      t.drawOnImage(g2, m_WDir, m_HDir, print, scale, color, false);
    for (ROI2D r : new Vector<ROI2D>(m_2DROIs))
      r.drawOnImage(g2, m_WDir, m_HDir, print, scale, color, false);
    Vector<ROI3D> rois = new Vector<ROI3D>(m_3DROIs);
    // A 3D ROI still being drawn is not yet in the model's list. It is added here so its points
    // show while it is made.
    if (m_Current3DROI != null && !rois.contains(m_Current3DROI))
      rois.add(m_Current3DROI);
    for (ROI3D r : rois)
    {
      if (!r.visibleOnSlice(m_ModuleKey, m_Slice))
        continue;
      // A grown region's ROI is labelled with the region's area on this slice.
      double area = 0;
      // Example: 100 voxels at 0.2 mm give 100 * 0.04 = 4 mm². If several regions belong to one
      // ROI, the last one's area is used.
      for (Region2D region : m_2DRegions)
        if (region.getROI3D() == r)
          area = region.getVoxelCount() * m_PixelSize_mm * m_PixelSize_mm;
      r.drawOnImage(g2, m_WDir, m_HDir, print, scale, color, m_ModuleKey, m_Slice, area);
    }
    for (Region2D region : new Vector<Region2D>(m_2DRegions))
      region.drawOnImage(g2, m_WDir, m_HDir, print, color, scale, m_ModuleKey, m_Orientation, m_PixelSize_mm, this);
    // The saved transform is restored, so the translation by the offsets does not reach later
    // painting.
    g2.setTransform(at);
  }

  protected void paintNerves(Graphics2D g2, int w, int h, boolean print, boolean color, double scale)
  {
    if (m_N2d == null || w <= 0 || h <= 0)
      return;
    // The label boxes are cleared each paint, so the nerves only avoid labels drawn in this paint.
    m_RenderedNerveLabels.clear();
    for (int i = 0; i < m_N2d.size(); i++)
      m_N2d.get(i).drawOnImage(g2, false, print, color, scale, m_Width, m_Height, m_RenderedNerveLabels, m_Thickness);
  }

  protected void paintImplants(Graphics2D g2, int w, int h, boolean print, boolean color, double scale, int offset)
  {
    if (m_I2d == null || w <= 0 || h <= 0)
      return;
    for (int i = 0; i < m_I2d.size(); i++)
      m_I2d.get(i).drawOnImage(g2, w, h, print, color, scale, false, offset);
  }

  /**
   * Rulers along the lower and left edges of the image.
   */
  public void paintScale(Graphics2D g, double scale, boolean print, boolean color)
  {
    if (!m_ShowRulers || m_ClearView || m_Width <= 0)
      return;
    Color c = color ? m_Color : Color.WHITE;
    int w = (int) (m_Width * scale);
    int h = (int) (m_Height * scale);
    // These are screen pixels per mm. Example: scale 2 at 0.25 mm pixels gives 8 px per mm.
    double perMM = scale / m_PixelSize_mm;
    // The horizontal ruler lies on the last image row, m_Yoffset + h - 1, so it stays inside the
    // image.
    paintScaleX(g, 0, m_Xoffset, m_Yoffset + h - 1, w, perMM, c, print);
    paintScaleY(g, 0, m_Xoffset, m_Yoffset, h, perMM, c, print);
  }

  public void paintScaleX(Graphics g, int valuePos, final int xPos, final int yPos, int length, final double scale,
      final boolean color, final double mmUnit, final boolean print)
  {
    // A positive mmUnit overrides scale as the tick spacing.
    paintScaleX(g, valuePos, xPos, yPos, length, mmUnit > 0 ? mmUnit : scale, color ? m_Color : Color.WHITE, print);
  }

  public void paintScaleY(Graphics g, int valuePos, final int xPos, final int yPos, int length, final double scale,
      final boolean color, final double mmUnit, final boolean print)
  {
    paintScaleY(g, valuePos, xPos, yPos, length, mmUnit > 0 ? mmUnit : scale, color ? m_Color : Color.WHITE, print);
  }

  /**
   * Horizontal ruler starting at (xPos, yPos), length screen pixels long, with a tick each mm
   * (mmUnit screen pixels), a longer one each 5 mm and a labelled one each 10 mm (labelled at
   * valuePos, the first tick's value in mm).
   */
  public static void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double mmUnit, Color c,
      boolean print)
  {
    if (mmUnit <= 0 || length <= 0)
      return;
    g.setColor(c);
    g.drawLine(xPos, yPos, xPos + length, yPos);
    Font f = g.getFont();
    g.setFont(f.deriveFont(9f));
    for (int i = 0; i * mmUnit <= length; i++)
    {
      int x = xPos + (int) Math.round(i * mmUnit);
      int t = (i % 10 == 0) ? 8 : (i % 5 == 0 ? 5 : 3);
      if (mmUnit < 2 && i % 5 != 0)
        continue;
      g.drawLine(x, yPos, x, yPos - t);
      // Labels count valuePos + i mm every 10 mm. The first tick is left unlabelled.
      if (i % 10 == 0 && i > 0)
        g.drawString("" + (valuePos + i), x - 6, yPos - 10);
    }
    g.setFont(f);
  }

  /**
   * Vertical ruler from (xPos, yPos) down, like {@link #paintScaleX}.
   */
  public static void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double mmUnit, Color c,
      boolean print)
  {
    if (mmUnit <= 0 || length <= 0)
      return;
    g.setColor(c);
    g.drawLine(xPos, yPos, xPos, yPos + length);
    Font f = g.getFont();
    g.setFont(f.deriveFont(9f));
    for (int i = 0; i * mmUnit <= length; i++)
    {
      int y = yPos + (int) Math.round(i * mmUnit);
      int t = (i % 10 == 0) ? 8 : (i % 5 == 0 ? 5 : 3);
      if (mmUnit < 2 && i % 5 != 0)
        continue;
      g.drawLine(xPos, y, xPos + t, y);
      if (i % 10 == 0 && i > 0)
        g.drawString("" + (valuePos + i), xPos + 10, y + 4);
    }
    g.setFont(f);
  }

  /**
   * Ticks along the line through (cx, cy) in direction dir, clipped to area, every mm
   * (screenPixelSize is one pixel in mm on screen); the ticks point along crossDir.
   */
  protected void paintScaleTicks(Graphics2D g, double screenPixelSize, double cx, double cy, Vector2d dir,
      Vector2d crossDir, Rectangle2D.Double area, double scale, int xOffset, int yOffset, boolean first, boolean second)
  {
    Line2D.Double line = calculateLine(cx, cy, dir, area);
    double len = line.getP1().distance(line.getP2());
    if (len <= 0 || screenPixelSize <= 0)
      return;
    // Example: 0.125 mm per screen pixel gives a tick every 8 px, measured from the clipped line's
    // first end.
    double mm = 1.0 / screenPixelSize;
    double ux = (line.x2 - line.x1) / len, uy = (line.y2 - line.y1) / len;
    double cl = Math.hypot(crossDir.x, crossDir.y);
    // A zero crossDir gives zero-length ticks instead of a division by zero.
    double nx = cl > 0 ? crossDir.x / cl : 0, ny = cl > 0 ? crossDir.y / cl : 0;
    g.setStroke(new BasicStroke(1));
    for (int i = 0; i * mm <= len; i++)
    {
      double x = line.x1 + ux * i * mm, y = line.y1 + uy * i * mm;
      double t = (i % 10 == 0) ? 8 : (i % 5 == 0 ? 5 : 3);
      if (first)
        g.draw(new Line2D.Double(x, y, x + nx * t, y + ny * t));
      if (second)
        g.draw(new Line2D.Double(x, y, x - nx * t, y - ny * t));
    }
  }

  protected void paintStraightScaleXTicks(Graphics2D g, double screenPixelSize, float x1, float x2, float y, float halfW,
      boolean up, boolean down)
  {
    if (screenPixelSize <= 0)
      return;
    double mm = 1.0 / screenPixelSize;
    for (int i = 0; x1 + i * mm <= x2; i++)
    {
      float x = (float) (x1 + i * mm);
      // Ticks are capped at halfW, so they do not reach past the band they are drawn on.
      float t = Math.min(halfW, (i % 10 == 0) ? 8 : (i % 5 == 0 ? 5 : 3));
      if (up)
        g.draw(new Line2D.Float(x, y, x, y - t));
      if (down)
        g.draw(new Line2D.Float(x, y, x, y + t));
    }
  }

  protected void paintStraightScaleYTicks(Graphics2D g, double screenPixelSize, float y1, float y2, float x, float halfW,
      boolean left, boolean right)
  {
    if (screenPixelSize <= 0)
      return;
    double mm = 1.0 / screenPixelSize;
    for (int i = 0; y1 + i * mm <= y2; i++)
    {
      float y = (float) (y1 + i * mm);
      float t = Math.min(halfW, (i % 10 == 0) ? 8 : (i % 5 == 0 ? 5 : 3));
      if (left)
        g.draw(new Line2D.Float(x, y, x - t, y));
      if (right)
        g.draw(new Line2D.Float(x, y, x + t, y));
    }
  }

  public void paintOrientationLabels(Graphics2D g2, int cornerX, int cornerY, int width, int height, boolean paintLeft,
      boolean paintRight)
  {
  }

  /**
   * Unsharp mask of a w x h slice: dst = src + level/10 * (src - mean of the 3x3 neighbourhood).
   * A level of 0 copies src.
   */
  public static void sharpenSlice(int level, int[] src, int[] dst, int w, int h)
  {
    if (level == 0)
    {
      System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
      return;
    }
    double k = level / 10.0;
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
      {
        int i = y * w + x;
        // The outer ring has no full 3x3 neighbourhood, so it is copied unsharpened.
        if (x == 0 || y == 0 || x == w - 1 || y == h - 1)
        {
          dst[i] = src[i];
          continue;
        }
        int sum = 0;
        for (int dy = -1; dy <= 1; dy++)
          for (int dx = -1; dx <= 1; dx++)
            sum += src[i + dy * w + dx];
        // The centre is included in the 3x3 mean. Example: src 100 with the mean 90 at level 10
        // gives 110, and at level 5 gives 105. Results are held at 0 or more. dst has to be
        // another array than src, since neighbours are read from src while dst is written.
        int v = (int) (src[i] + k * (src[i] - sum / 9.0));
        dst[i] = Math.max(0, v);
      }
  }

  /**
   * {@link #sharpenSlice} for 16 bit data.
   */
  public static void sharpenSlice(int level, short[] src, short[] dst, int w, int h)
  {
    int[] s = new int[w * h];
    int[] d = new int[w * h];
    for (int i = 0; i < s.length && i < src.length; i++)
      s[i] = src[i];
    sharpenSlice(level, s, d, w, h);
    for (int i = 0; i < d.length && i < dst.length; i++)
      dst[i] = (short) Math.min(4095, d[i]);
  }

  /**
   * Sharpening of a slice shown at the given screen scale: when shown enlarged the level is
   * lowered by the scale, since each voxel covers several screen pixels.
   */
  public static void sharpenSlice(int level, short[] src, short[] dst, int w, int h, double scale)
  {
    // Example: level 8 at scale 2 gives 4, and at scale 3 it gives round(2.67) = 3. At scale 1 or
    // below the level is kept.
    sharpenSlice(scale > 1 ? (int) Math.round(level / scale) : level, src, dst, w, h);
  }

  public static void sharpenSlice(int level, int[] src, int[] dst, int w, int h, double scale)
  {
    sharpenSlice(scale > 1 ? (int) Math.round(level / scale) : level, src, dst, w, h);
  }

  /**
   * Samples rows ystart..ystop-1 of a slice width samples wide into dst (row-major): sample (x, y)
   * lies at start + (y - ystart) * uh + x * uw and is the mean of resamplec voxels along ud,
   * starting resampleoff before the plane (nearest voxel of data, zero outside the volume). The
   * visible window limits are not used to skip samples, so the whole band is filled.
   */
  public static void getPixels(double startx, double starty, double startz, int ystart, int ystop, int width,
      int resamplec, double roffx, double roffy, double roffz, double udx, double udy, double udz, double uwx, double uwy,
      double uwz, double uhx, double uhy, double uhz, int cubew, int cubeh, short[][] data, int firstx, int lastx,
      int firsty, int lasty, int[] dst)
  {
    int n = Math.max(1, resamplec);
    int depth = data.length;
    for (int y = ystart; y < ystop; y++)
    {
      // The row start moves uh per row from (startx, starty, startz), which is the position of row
      // ystart.
      double rx = startx + (y - ystart) * uhx, ry = starty + (y - ystart) * uhy, rz = startz + (y - ystart) * uhz;
      for (int x = 0; x < width; x++)
      {
        double px = rx + x * uwx - roffx, py = ry + x * uwy - roffy, pz = rz + x * uwz - roffz;
        int sum = 0;
        for (int k = 0; k < n; k++)
        {
          // Each of the n samples along ud is rounded to the nearest voxel. A sample outside the
          // cube adds 0 but still counts in n, so near the volume edge the mean falls toward 0.
          int ix = (int) (px + k * udx + 0.5), iy = (int) (py + k * udy + 0.5), iz = (int) (pz + k * udz + 0.5);
          if (ix >= 0 && iy >= 0 && iz >= 0 && ix < cubew && iy < cubeh && iz < depth)
            sum += data[iz][iy * cubew + ix];
        }
        // The index uses the absolute row y, not y - ystart. dst must therefore hold the whole
        // image, and rows outside ystart..ystop-1 stay as they were.
        int i = y * width + x;
        if (i < dst.length)
          dst[i] = sum / n;
      }
    }
  }

  /**
   * {@link #sharpenSlice} for 16 bit data at full level.
   */
  public static void sharpenSliceFull(short[] src, short[] dst, int w, int h)
  {
    int[] s = new int[w * h];
    int[] d = new int[w * h];
    for (int i = 0; i < s.length && i < src.length; i++)
      s[i] = src[i];
    sharpenSlice(10, s, d, w, h);
    for (int i = 0; i < d.length && i < dst.length; i++)
      dst[i] = (short) Math.min(4095, d[i]);
  }

  /**
   * dst[i] = lookupTable[src[i]] (clamped to the table) for a width x height image, split over
   * cpuCount threads.
   */
  public static void doLookUp(int cpuCount, final int width, final int height, final int[] dst, final int[] src,
      final int[] lookupTable)
  {
    final int n = Math.min(width * height, Math.min(dst.length, src.length));
    int parts = Math.max(1, cpuCount);
    Thread[] threads = new Thread[parts];
    for (int p = 0; p < parts; p++)
    {
      // The parts cover 0..n without gaps or overlap. Example: n = 10 and 3 parts give 0-3, 3-6
      // and 6-10. A cpuCount of 0 or less still uses one thread.
      final int from = n * p / parts, to = n * (p + 1) / parts;
      threads[p] = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          int max = lookupTable.length - 1;
          for (int i = from; i < to; i++)
          {
            int v = src[i];
            // Values outside the table are clamped to its first or last entry.
            dst[i] = lookupTable[v < 0 ? 0 : (v > max ? max : v)];
          }
        }
      });
      threads[p].start();
    }
    for (Thread t : threads)
    {
      try
      {
        t.join();
      }
      catch (InterruptedException e)
      {
        // An interrupt keeps the thread's flag set and goes on joining the rest. Only then are all
        // parts of dst sure to be written.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Generates the panel from the slice model; subclasses read their slice positions here.
   */
  protected void generate(Object source, boolean regen)
  {
    // The scale comes first, so regenerate draws with the current offsets.
    setScale();
    if (regen)
      regenerate(true);
    m_SliceGenerationNeeded = false;
  }

}
