/*
 * Shows one orthogonal slice of a 3D volume inside a cube view and turns mouse gestures into
 * slice, orientation, crop, measurement and segmentation actions. Three event handlers
 * (actionModeChangePerformed, sliceChangePerformed, modelChangePerformed) update shared state:
 * m_CurrentActionMode, the slice index, grid spacings and cached overlay images. They then
 * regenerate or repaint, or, while generation is off, set m_SliceGenerationNeeded so that generate
 * runs later. The mouse handlers map screen points through m_Xoffset, m_Yoffset and m_ScaleFactor
 * into image pixels, undo mirroring with m_WDir and m_HDir, and pass the result to the
 * ActionController. paintPanel draws the slice image and paintOverlay draws scales, the crop
 * frame, segmentation overlays, markers, landmarks and cross cursors over it, with geometry read
 * from m_Orientation, which many methods cast to CrossCubeOrientation.
 */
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
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.implant.ModelChangeEvent;
import belsatec.res.img.ResImg;
import belsatec.uikit.UITools;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ModelChangeEvent3D;
import torrotor.event.SliceChangeEvent;
import torrotor.implant.STLImplant2D;
import torrotor.jawtracking.JawTrackingController;
import torrotor.module.ImageController;
import torrotor.module.LevelSetScreenRepaintCallback;
import torrotor.module.LevelSetSegmentation;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.Region2D;
import torrotor.panoramic.RegionModel;
import torrotor.panoramic.SliceModel;
import torrotor.panoramic.SliceView;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.typesg.View3d;

/**
 * One panel for a single slice direction, chosen in the constructor from the module key.
 * m_Position is this panel's index relative to the focus slice of a multi-panel grid, so a grid
 * can show several parallel slices spaced m_Distance pixels apart.
 */
public class SlicePanel extends AbstractSlicePanel
{
  private int m_SliceW, m_SliceH;

  public boolean m_MeasureLength = true;

  CAnnotation m_NewAnnotation;
  boolean m_InAnnotation = false;
  /**
   * Fair semaphore with a single permit. The constructor takes that permit, so the semaphore
   * starts out held and any later acquire blocks until the permit is released.
   */
  private final Semaphore m_RegenSemaphore = new Semaphore(1, true);
  private long m_TImageStamp;
  private long m_RegenImageStamp;
  /**
   * Crop rectangle in screen pixels, relative to the image offset, copied from the SliceModel on
   * event 26. It is normalised so width and height are never negative, then painted and hit-tested
   * while in action mode 11.
   */
  private double m_CropOriginX, m_CropOriginY, m_CropH, m_CropW;
  /**
   * Grid panel count and slice spacing (in pixels) of the width and height helper views. They are
   * read from the SliceModel and only affect how many extra cursor lines paintVerticals and
   * paintHorizontals draw, and where.
   */
  protected int m_VisibleCntW = 1;
  protected int m_VisibleCntH = 1;
  protected double m_DistanceW;
  protected double m_DistanceH;
  /**
   * Visibility of the width and height cursor lines, toggled by action events 53 and 54 for the
   * matching helper module. When a flag is off, the line is reduced to short stubs between the
   * panel edge and the tick area.
   */
  protected boolean m_ShowWCursor = true;
  protected boolean m_ShowHCursor = true;
  protected boolean m_ShowAllWCursors = true;
  protected boolean m_ShowAllHCursors = true;
  /**
   * Set by action event 85. While true, paintJawSegmentationResults draws the tracking markers and
   * cut images, and paintMarkerPoints and paintJawSegmentations return without drawing.
   */
  private boolean m_JawSegmentationMode = false;
  /**
   * Mouse position minus BORDER, updated by every mouse handler. paintOverlay centres the brush
   * circles of modes 22 and 24 on it.
   */
  protected Point m_CurrentMousePos = new Point(0, 0);
  /**
   * Two pairs of marker sets. The tracking pair is drawn in jaw segmentation mode and hit-tested
   * in mode 21; the plain pair is drawn otherwise. Any of them may be null, and each user checks
   * for that.
   */
  private Markers2D m_UpperJawTrackingMarkerPoints, m_LowerJawTrackingMarkerPoints, m_UpperMarkerPoints, m_LowerMarkerPoints;
  /**
   * Cut images of the limiting volume and of the upper and lower segmentations for the current
   * slice. They are rebuilt in modelChangePerformed and set to null when jaw segmentation mode
   * ends or a new slice is loaded.
   */
  private BufferedImage m_JawTrackingLimitingImage, m_JawTrackingUpperSegmentationImage, m_JawTrackingLowerSegmentationImage;
  /**
   * Marker within the hover radius that lies closest to the mouse in mode 21, chosen by
   * handleMouseMove. While it is set, a press deletes this marker instead of adding one, and
   * paintMarkerPoint fills its ring. Marker identity is compared with ==, so it must be the same
   * object as in the marker set.
   */
  private Point3d m_JTMarkerBeingPointed = null;
  /**
   * Jaw projections drawn by paintJawSegmentations; null means none, and several handlers set it
   * to null on purpose.
   */
  private Vector<STLImplant2D> m_SegmentedJaws = new Vector<STLImplant2D>();
  private Color m_JawLimitCircleColor = new Color(153, 52, 55);
  private Color m_ToothSegmentationCircleColor = new Color(153, 0, 153);
  /**
   * Rounded volume coordinates under the mouse before orientation rotation, shown as "x;y;z" by
   * paintCursors.
   */
  private int m_CoordX, m_CoordY, m_CoordZ;
  /**
   * Becomes true once handleAirwaysDrag has focused an airway on a press. Drags keep following
   * that airway until a later call resets it.
   */
  private boolean m_DraggingAirway = false;
  /**
   * The airways ROI whose handle is currently being dragged.
   */
  private ROI3D m_AirwaysROIBeingDragged = null;

  /**
   * Ceph points
   */
  protected HashMap<AnatomicLandmark, Point3d> m_CephPoints;

  /**
   * Root points
   */
  protected HashMap<AnatomicLandmark, Point3d> m_RootPoints;
  /**
   * Crop start and size computed by handleCropDrag in two units: image pixels corrected for zoom,
   * and screen pixels. Both are handed to the ActionController.
   */
  double m_InitCropX, m_InitCropY, m_InitCropScreenX, m_InitCropScreenY, m_CropX, m_CropY, m_CropScreenX, m_CropScreenY;

  /**
   * Result of the hit test in handleMouseMove: dragging the whole crop frame or resizing from a
   * corner. Both are cleared on every move, so they only describe the most recent hover position.
   */
  boolean m_CropResize, m_CropDrag;
  /**
   * Screen point that a crop drag is measured from: the fixed opposite corner when resizing, or
   * the hover point when moving.
   */
  double m_CropResizeX, m_CropResizeY;
  int m_Pdy1, m_Pdx2, m_Pdy2;
  int m_Psx1, m_Psy1, m_Psx2, m_Psy2;

  public SlicePanel(CubeOrientation orient, AbstractUI container, ActionController controller, ImageController imageController, int position, String moduleKey,
      Color c, boolean needsToScale)
  {
    super(controller, imageController, moduleKey, container, position, orient, needsToScale);
    m_ShowTitle = true;
    m_ActionController = controller;
    m_surgeryContainer = m_ActionController.getSurgeryContainer();

    // Sagittal panels slice along X, coronal panels along Y and axial panels along Z. A key that
    // matches none of these leaves m_Dir and m_Title unchanged.
    if (Constant3D.sagittalModule(m_ModuleKey))
    {
      m_Dir = CubeOrientation.DIR_X;
      m_Title = ResImg3D.L_SAGITTAL + "(X)";
    }
    else if (Constant3D.coronalModule(m_ModuleKey))
    {
      m_Dir = CubeOrientation.DIR_Y;
      m_Title = ResImg3D.L_CORONAL + "(Y)";
    }
    // This is a separate if, not part of the chain above, so a key accepted both by axialModule
    // and by an earlier check ends up with Z.
    if (Constant3D.axialModule(m_ModuleKey))
    {
      m_Dir = CubeOrientation.DIR_Z;
      m_Title = ResImg3D.L_AXIAL + "(Z)";
    }
    m_Color = c;
    // Takes the only permit. If the thread is interrupted, the exception is ignored and the permit
    // is left free.
    try
    {
      m_RegenSemaphore.acquire();
    }
    catch (final InterruptedException ex)
    {
    }

  }

  /**
   * Mouse-wheel clicks resize the brush of the current mode: 0.1 per click for the level-set
   * control radius in mode 24, and 0.5 per click for the jaw limiting radius in mode 22. For
   * example, 3 clicks add 0.3 or 1.5. Other modes only repaint.
   */
  @Override
  protected void changeBrushSize(int clickCnt)
  {
    if (m_CurrentActionMode == 24)
      m_ActionController.getLevelSetSegmentationController().modifyControlRadius(0.1 * clickCnt);
    else if (m_CurrentActionMode == 22)
      m_ActionController.modifyJawSegmentationLimitingRadius(0.5 * clickCnt);
    m_Painter.repaint();
  }

  /**
   * Fits the m_Width by m_Height slice into the painter, leaving BORDER on each side and applying
   * m_ZoomFactor. It uses the smaller of the two axis scales so the whole image fits, then centres
   * the image. Example at zoom 1, painter 600x400, image 256x256: hscale = (400-2*BORDER)/256 is
   * smaller and is chosen. That gives m_Xoffset = 100 + BORDER and m_Yoffset = BORDER. The method
   * returns true only if the scale or an offset changed.
   */
  @Override
  public boolean setScale()
  {
    boolean scaleChanged = false;
    final Dimension size = m_Painter.getSize();
    // Does nothing and returns false until the painter has a width and the volume has a width.
    if (size.getWidth() > 0 && m_Width > 0)
    {
      final double wscale = (size.width * m_ZoomFactor - 2 * BORDER) / m_Width;
      final double hscale = (size.height * m_ZoomFactor - 2 * BORDER) / m_Height;
      // On a tie, hscale is used. In both branches the field is only written when the value
      // differs, so the return flag reports real changes only.
      if (wscale >= hscale)
      {
        if (m_ScaleFactor != hscale)
        {
          m_ScaleFactor = hscale;
          scaleChanged = true;
        }
      }
      else
      {
        if (m_ScaleFactor != wscale)
        {
          m_ScaleFactor = wscale;
          scaleChanged = true;
        }
      }
      // Adding 0.5 before the int cast rounds the centred offset to the nearest pixel.
      final int xOffset = (int) ((size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2.0 + 0.5) + BORDER;
      final int yOffset = (int) ((size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2.0 + 0.5) + BORDER;
      if (m_Xoffset != xOffset || m_Yoffset != yOffset)
      {
        m_Xoffset = xOffset;
        m_Yoffset = yOffset;
        scaleChanged = true;
      }
    }
    return scaleChanged;
  }

  /**
   * Reads grid focus, visible panel count and spacing for this view and its two helper views from
   * the SliceModel, converting spacings from mm to pixels. It then places this panel's slice at
   * the focus slice plus m_Position spacings, rescales, and optionally regenerates. Example: focus
   * slice 100, m_Position -2, distance 5 mm at 0.25 mm per pixel gives a spacing of 20 pixels, so
   * the slice is 60.
   */
  protected void generate(Object source, boolean regen)
  {
    // Returns before clearing m_SliceGenerationNeeded, so the pending generation survives until
    // the painter has a size.
    if (m_Painter.getWidth() <= 0 || m_Painter.getHeight() <= 0)
      return;

    // The source must be a SliceModel; any other type throws ClassCastException.
    final SliceModel sc = (SliceModel) source;

    m_PixelSize_mm = sc.getPixelSize();
    SliceView g = sc.getSliceView(m_ModuleKey);

    m_Focus = g.getGridFocus();
    m_VisibleCnt = g.getGridPanelCnt();

    // Main cube
    m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;// in pixels
    // Helper cubes
    g = sc.getSliceView(Constant3D.getWidthModule(m_ModuleKey));
    m_FocusW = g.getGridFocus();
    m_VisibleCntW = g.getGridPanelCnt();
    m_DistanceW = sc.getDistance(Constant3D.getWidthModule(m_ModuleKey)) / m_PixelSize_mm;// in pixels
    g = sc.getSliceView(Constant3D.getHeightModule(m_ModuleKey));
    m_FocusH = g.getGridFocus();
    m_VisibleCntH = g.getGridPanelCnt();
    m_DistanceH = sc.getDistance(Constant3D.getHeightModule(m_ModuleKey)) / m_PixelSize_mm;// in pixels

    m_FocusSlice = sc.getCurrentSlice(m_ModuleKey);

    m_Thickness = sc.getThickness(m_Position, m_ModuleKey);
    // (int)(m_Distance + 0.5) rounds the spacing to whole slices before multiplying by m_Position,
    // so every panel in the grid sits a whole number of slices from the focus.
    setSlice(m_FocusSlice + m_Position * (int) (m_Distance + 0.5));
    setScale();
    if (regen)
      regenerate(true);
    m_SliceGenerationNeeded = false;
  }

  @Override
  public String getModuleKey()
  {
    return m_ModuleKey;
  }

  /**
   * Switches the action mode and cursor according to the event id. Most "on" events set a fixed
   * mode; "off" returns either to m_PreviousActionMode or to 0. After the branches, the cross
   * rotation mode is enabled only for modes 0 and 24, and only when the event targets this cube.
   * The panel repaints if it is generating.
   */
  @Override
  public void actionModeChangePerformed(ActionModeChangeEvent event)
  {
    super.actionModeChangePerformed(event);
    int id = event.getID();
    boolean on = event.on();

    // Every mode change makes paintPanel rebuild the scale copy on the next paint.
    m_ResetScaleCopy = true;
    // Event 90: only the targeted cube gets mouse activity and the reset-rotation mode; the others
    // have mouse activity turned off. Mode 2 makes the drag handlers also call cubeExplored.
    // Turning it off restores the default mouse state and mode 0.
    if (id == 90)
    {
      if (on)
      {
        if (event.eventForThisCube(m_CubeId))
        {
          m_Painter.setMouseActivity(m_CubeId, on);
          ((CrossCubeOrientation) m_Orientation).setResetOrientationRotationMode(on);
        }
        else
          m_Painter.setMouseActivity(m_CubeId, false);
        m_CurrentActionMode = 2;
      }
      else
      {
        m_Painter.setDefaultMouseState();
        m_CurrentActionMode = 0;
        ((CrossCubeOrientation) m_Orientation).setResetOrientationRotationMode(on);
      }
    }
    else if (id == 28)
    {
      // Event 28 is for this module only. The on flag means "not mirrored": axial panels flip
      // their height axis and the others their width axis.
      String moduleKey = event.getModuleKey();
      if (m_ModuleKey.equals(moduleKey))
      {
        if (Constant3D.axialModule(m_ModuleKey))
          mirrorHeightDir(!on);
        else
          mirrorWidthDir(!on);
      }
    }
    else if (id == 25)
    {
      // Event 25 enters mode 11, the mode in which handleMouseMove, handleCropDrag and
      // paintOverlay work with the crop frame. It resets zoom and mirroring but keeps the slice,
      // and regenerates only if setDefaultSize reports a scale change or a mirror was active.
      if (on)
      {
        m_CurrentActionMode = 11;
        m_LastView = null;
        if (setDefaultSize(true) || m_WDir != 1 || m_HDir != 1)
        {
          m_WDir = 1;
          m_HDir = 1;
          regenerate(true);
        }
      }
      else
      {
        m_Painter.setCursor(DEFAULT_CURSOR);
        m_CurrentActionMode = m_PreviousActionMode;
      }
    }
    else if (id == 53)
    {
      // Event 53 toggles whether the focus cursor line is drawn for whichever helper module the
      // event names. Module keys other than the width or height module change nothing.
      String module = event.getModuleKey();
      if (module.equals(getWidthModule()))
        m_ShowWCursor = on;
      else if (module.equals(getHeightModule()))
        m_ShowHCursor = on;
    }
    else if (id == 54)
    {
      // Event 54 toggles the non-focus cursor lines of the named helper module in the same way.
      String module = event.getModuleKey();
      if (module.equals(getWidthModule()))
        m_ShowAllWCursors = on;
      else if (module.equals(getHeightModule()))
        m_ShowAllHCursors = on;
    }
    else if (id == 80)
    {
      // Event 80 changes the visibility of this cube's layer in the painter, and only when the
      // event targets this cube.
      if (event.eventForThisCube(m_CubeId))
        m_Painter.setVisibility(m_CubeId, on);
    }
    else if (id == 97)
    {
      // Event 97 enters mode 27 with the selection cursor and calls activateObject with no point.
      // It always clears m_MeasuringOn, whether the event switches the mode on or off.
      if (on)
      {
        m_Painter.setCursor(ResImg.getCursor("c_select_object.gif"));
        m_CurrentActionMode = 27;
        activateObject(null, false, false);
      }
      else
      {
        m_CurrentActionMode = m_PreviousActionMode;
        m_Painter.setCursor(DEFAULT_CURSOR);
      }
      m_MeasuringOn = false;
    }
    else if (id == 85)
    {
      // Event 85 switches jaw segmentation mode. Leaving it drops the cached cut images and
      // tracking markers; entering it fetches fresh tracking markers from the controller so they
      // can be drawn and hit-tested at once.
      m_JawSegmentationMode = on;
      if (!on)
      {
        m_JawTrackingLimitingImage = null;
        m_JawTrackingUpperSegmentationImage = null;
        m_JawTrackingLowerSegmentationImage = null;
        
        m_UpperJawTrackingMarkerPoints = null;
        m_LowerJawTrackingMarkerPoints = null;
      }
      else
      {
        JawTrackingController controller = m_ActionController.getJawTrackingController();
        m_UpperJawTrackingMarkerPoints = controller.getUpperTrackingCenterPoints(false);
        m_LowerJawTrackingMarkerPoints = controller.getLowerTrackingCenterPoints(false);
      }
    }
    else if (id == 86)
    {
      // Events 86 to 89 enter modes 21 to 24 in the same way and leave to mode 0.
      if (on)
      {
        m_Painter.setCursor(ResImg.getCursor("c_select_object.gif"));
        m_CurrentActionMode = 21;
        activateObject(null, false, false);
      }
      else
      {
        m_CurrentActionMode = 0;
        m_Painter.setCursor(DEFAULT_CURSOR);
      }
    }
    else if (id == 87)
    {
      // In mode 22 the cursor is set twice and ends as emptyCursor. paintOverlay draws the
      // limiting-radius circle only while the cursor equals emptyCursor, so the circle replaces
      // the pointer.
      if (on)
      {
        m_Painter.setCursor(ResImg.getCursor("c_select_object.gif"));
        m_CurrentActionMode = 22;
        activateObject(null, false, false);
        m_Painter.setCursor(emptyCursor);
      }
      else
      {
        m_CurrentActionMode = 0;
        m_Painter.setCursor(DEFAULT_CURSOR);
      }
    }
    else if (id == 88)
    {
      if (on)
      {
        m_Painter.setCursor(ResImg.getCursor("c_select_object.gif"));
        m_CurrentActionMode = 23;
        activateObject(null, false, false);
      }
      else
      {
        m_CurrentActionMode = 0;
        m_Painter.setCursor(DEFAULT_CURSOR);
      }
    }
    else if (id == 89)
    {
      // Mode 24 likewise hides the cursor so that paintOverlay draws the level-set brush circle
      // instead.
      if (on)
      {
        m_Painter.setCursor(ResImg.getCursor("c_select_object.gif"));
        m_CurrentActionMode = 24;
        activateObject(null, false, false);
        m_Painter.setCursor(emptyCursor);
      }
      else
      {
        m_CurrentActionMode = 0;
        m_Painter.setCursor(DEFAULT_CURSOR);
      }
    }
    // The cross rotation mode is passed true only in modes 0 and 24. Any other tool mode turns it
    // off for the targeted cube.
    if (event.eventForThisCube(m_CubeId))
      ((CrossCubeOrientation) m_Orientation).setCrossRotationMode(m_CurrentActionMode == 0
          || m_CurrentActionMode == 24, true);

    if (isGenerationState())
      m_Painter.repaint();
  }

  /**
   * Each branch either acts at once while isGenerationState() holds, or sets
   * m_SliceGenerationNeeded so that event 38 later runs generate.
   */
  @Override
  public void sliceChangePerformed(SliceChangeEvent event)
  {
    super.sliceChangePerformed(event);

    int id = event.getID();
    boolean changeOn = event.getChangeState();
    int cubeId = event.getCubeId();

    // Event 38 performs any generation that was postponed while this panel was not generating.
    if (id == 38)
    {
      if (isGenerationState() && m_SliceGenerationNeeded)
        generate(event.getSource(), true);
    }
    else if (id == 18)
    {
      // Event 18 handles a newly loaded volume. It shows the second cube layer only if a second
      // image exists, clears mirroring, and re-reads pixel size and thickness. setDefaultSize()
      // then recentres the slice.
      m_Painter.setVisibility(1, m_ImageController.imageAvailable(1));
      if (Constant3D.keyOfCompareSideBySideLower(m_ModuleKey))
        m_Painter.setVisibility(0, m_ImageController.imageAvailable(1));
      m_WDir = 1;
      m_HDir = 1;
      SliceModel sc = (SliceModel) event.getSource();
      m_PixelSize_mm = sc.getPixelSize();
      m_Thickness = sc.getThickness(m_Position, m_ModuleKey);
      setDefaultSize(); // resets m_Slice to center as well
      if (isGenerationState())
        regenerate(true);
      else
        m_SliceGenerationNeeded = true;
    }
    else if (id == 28)
    {
      // Event 28 is a resize. A full regenerate is needed only when setScale changed scale or
      // offsets; otherwise a repaint is enough.
      if (isGenerationState())
      {
        if (setScale())
          regenerate(true);
        else
          m_Painter.repaint();
      }
      else
      {
        m_SliceGenerationNeeded = true;
      }
    }
    else if (id == 12)
    {
      // Event 12 is a thickness change and applies only when its key is this panel's module.
      if (!m_ModuleKey.equals(event.getKey()))
        return;
      SliceModel sc = (SliceModel) event.getSource();
      m_Thickness = sc.getThickness(m_Position, m_ModuleKey);
      if (isGenerationState())
        regenerate(true);
      else
        m_SliceGenerationNeeded = true;
    }
    else if (id == 11)
    {
      // Event 11 is a spacing change. This module's own spacing is applied only once the change
      // has finished (changeOn false); it moves this panel's slice and forces a regenerate.
      // Spacing changes in the helper modules only move cursor lines, so a repaint is enough for
      // them.
      if (isGenerationState())
      {
        SliceModel sc = (SliceModel) event.getSource();
        double d;
        boolean regen = false;
        boolean paint = false;
        if ((d = sc.getDistance(m_ModuleKey)) != m_Distance && !changeOn)
        {
          m_Distance = d / m_PixelSize_mm;// in pixels
          m_LastView = null;
          m_FocusSlice = sc.getCurrentSlice(m_ModuleKey);
          setSlice(m_FocusSlice + m_Position * (int) (m_Distance + 0.5));
          regen = true;
        }
        if ((d = sc.getDistance(Constant3D.getHeightModule(m_ModuleKey))) != m_DistanceH)
        {
          m_DistanceH = d / m_PixelSize_mm;// in pixels
          paint = true;
        }
        if ((d = sc.getDistance(Constant3D.getWidthModule(m_ModuleKey))) != m_DistanceW)
        {
          m_DistanceW = d / m_PixelSize_mm;// in pixels
          paint = true;
        }
        if (regen)
          regenerate(true);
        else if (paint)
          m_Painter.repaint();
      }
      else
      {
        m_SliceGenerationNeeded = true;
      }
    }
    else if (id == 22 || id == 23)
    {
      // Reset ROIs if a new slice is loaded
      if (event.eventForThisCube(m_CubeId) && (m_MouseOn || m_Position == 0))
      {
        // Clear annotations for now
        clearAnnotations();
        // Events 22 and 23 act only on this cube, and only when the mouse is over this panel or
        // this is the centre panel (m_Position 0). They drop annotations and jaw overlays that
        // belonged to the previous slice. Setting m_SegmentedJaws to null is allowed because
        // paintJawSegmentations checks for null.
        m_JawTrackingLimitingImage = null;
        m_JawTrackingUpperSegmentationImage = null;
        m_JawTrackingLowerSegmentationImage = null;
        m_SegmentedJaws = null;

        if (isGenerationState())
          regenerate(true);
        else
          m_SliceGenerationNeeded = true;
      }
    }
    else if (id == 19)
    {
      if (isGenerationState() && m_CubeId == 0)
      {
      }
      if (event.eventForThisCube(m_CubeId))
      {
        if (isGenerationState())
          regenerate(true);
        else
          m_SliceGenerationNeeded = true;
      }
    }
    else if (id == 20)
    {
      // Event 20 clears a cube. For cube 0, the image is reset and generation stops. For another
      // cube, its painter layer is hidden. If that cube is this one, generation stops too, and a
      // lower side-by-side panel also resets its image and hides layer 0.
      int clearedCube = event.getCubeId();
      if (clearedCube == 0)
      {
        m_WDir = 1;
        m_HDir = 1;
        resetImage();
        m_GenerationState = false;
      }
      else
      {
        if (m_CubeId == clearedCube)
        {
          /*
           * Don't allow the panel representing the current cube to stay
           * visible Otherwise we will have an invisible slice, which will be
           * quite bad when the cube auto rotates
           */
          if (Constant3D.keyOfCompareSideBySideLower(m_ModuleKey))
          {
            m_WDir = 1;
            m_HDir = 1;
            resetImage();
            m_Painter.setVisibility(0, false);
          }
          // Turn off this generation
          m_GenerationState = false;
        }
        m_Painter.setVisibility(cubeId, false);
        m_Painter.repaint();
      }
    }
    else if (id == 21)
    {
      // Event 21 forces a regenerate, or marks one as pending when the panel is not generating.
      if (isGenerationState())
        regenerate(true);
      else
        m_SliceGenerationNeeded = true;
    }
    else if (id == 2)
    {
      // Event 2 is a slice move in a module. For this panel's own module, the centre panel follows
      // continuously while the change is in progress; other panels follow only when it has
      // finished. regenerate receives !changeOn. A slice move in another module only moves a
      // cursor line, so it repaints.
      String moduleKey = event.getKey();
      if (moduleKey.equals(m_ModuleKey))
      {
        if (m_Position == 0 || !changeOn)
        {
          if (isGenerationState())
          {
            SliceModel sc = (SliceModel) event.getSource();
            m_FocusSlice = sc.getCurrentSlice(m_ModuleKey);
            setSlice(m_FocusSlice + m_Position * (int) (sc.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5));
            regenerate(!changeOn);
          }
          else
          {
            m_SliceGenerationNeeded = true;
          }
        }
      }
      else if (isGenerationState())
      {
        m_Painter.repaint();
      }
    }
    else if (id == 26)
    {
      // Event 26 copies the crop rectangle only when the change has finished. A rectangle dragged
      // up or left arrives with a negative size and is turned around. Example: origin 100 and
      // width -40 become origin 60 and width 40.
      SliceModel sc = (SliceModel) event.getSource();
      if (!changeOn)
      {
        m_CropOriginX = sc.getScreenCropOriginX(m_Dir);
        m_CropOriginY = sc.getScreenCropOriginY(m_Dir);
        m_CropH = sc.getScreenCropHeight(m_Dir);
        m_CropW = sc.getScreenCropWidth(m_Dir);
        if (m_CropW < 0)
        {
          m_CropOriginX += m_CropW;
          m_CropW = -m_CropW;
        }
        if (m_CropH < 0)
        {
          m_CropOriginY += m_CropH;
          m_CropH = -m_CropH;
        }
      }
      m_Painter.repaint();
    }
    else if (id == 27)
    {
      // Event 27 resets mirroring, pixel size and default size, and clears the crop rectangle to
      // zero so nothing is painted as selected.
      SliceModel sc = (SliceModel) event.getSource();
      m_WDir = 1;
      m_HDir = 1;
      m_LastView = null;
      m_PixelSize_mm = sc.getPixelSize();
      setDefaultSize();
      if (isGenerationState())
        regenerate(true);
      else
        m_SliceGenerationNeeded = true;
      m_CropOriginX = 0;
      m_CropOriginY = 0;
      m_CropH = 0;
      m_CropW = 0;
    }
    else if (id == 29)
    {
      // Event 29 is a grid layout change. For this module it re-reads focus, count and spacing and
      // regenerates. For another module only the helper values used by the cursor lines change, so
      // a repaint is enough.
      if (isGenerationState())
      {
        SliceModel sc = (SliceModel) event.getSource();
        String moduleKey = event.getKey();
        if (m_ModuleKey.equals(moduleKey))
        {
          if (isGenerationState())
          {
            SliceView g = sc.getSliceView(moduleKey);
            m_Focus = g.getGridFocus();
            m_VisibleCnt = g.getGridPanelCnt();
            m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;// in pixels
            setSlice(m_FocusSlice + m_Position * (int) (m_Distance + 0.5));
            setScale();
            regenerate(true);
          }
          else
          {
            m_SliceGenerationNeeded = true;
          }
        }
        else
        {
          // Change in one of the other cubes that have
          // to updated Only updating focus and vis.cnt
          SliceView g = sc.getSliceView(Constant3D.getWidthModule(m_ModuleKey));
          m_FocusW = g.getGridFocus();
          m_VisibleCntW = g.getGridPanelCnt();
          m_DistanceW = sc.getDistance(Constant3D.getWidthModule(m_ModuleKey)) / m_PixelSize_mm;// in pixels
          g = sc.getSliceView(Constant3D.getHeightModule(m_ModuleKey));
          m_FocusH = g.getGridFocus();
          m_VisibleCntH = g.getGridPanelCnt();
          m_DistanceH = sc.getDistance(Constant3D.getHeightModule(m_ModuleKey)) / m_PixelSize_mm;// in pixels
          m_Painter.repaint();
        }
      }
      else
      {
        m_SliceGenerationNeeded = true;
      }

    }
    else if (id == 37)
    {
      // Event 37 copies the highlighted grid index of a helper module, but only for helpers that
      // show more than one panel, since a single panel has nothing to highlight.
      if (isGenerationState())
      {
        SliceModel sc = (SliceModel) event.getSource();
        boolean paint = false;
        if (m_VisibleCntW > 1)
        {
          m_HighlightedVertical = sc.getHighlightedIndex(Constant3D.getWidthModule(m_ModuleKey));
          paint = true;
        }
        if (m_VisibleCntH > 1)
        {
          m_HighlightedHorizontal = sc.getHighlightedIndex(Constant3D.getHeightModule(m_ModuleKey));
          paint = true;
        }
        if (paint)
          m_Painter.repaint();
      }
    }
    else if (id == 39)
    {
      m_Painter.repaint();
    }
  }

  /**
   * Acts only while generating. Each id refreshes one kind of cached overlay data from the event
   * source, a JawTrackingController for most ids, or from the surgery container. Afterwards it
   * repaints for every id except 12 and 20.
   */
  @Override
  public void modelChangePerformed(ModelChangeEvent event)
  {
    super.modelChangePerformed(event);
    int id = event.getID();
    if (isGenerationState())
    {
      if (id == 15)
      {
        JawTrackingController controller = (JawTrackingController) event.getSource();
        m_UpperJawTrackingMarkerPoints = controller.getUpperTrackingCenterPoints(false);
        m_LowerJawTrackingMarkerPoints = controller.getLowerTrackingCenterPoints(false);
      }
      else if (id == 16)
      {
        String moduleKey = ((ModelChangeEvent3D) event).getModuleKey();

        // A null module key applies to every panel; otherwise only the named module rebuilds its
        // limiting image.
        if (moduleKey == null || m_ModuleKey.equals(moduleKey))
        {
          JawTrackingController controller = (JawTrackingController) event.getSource();
          // The cut image is built from the volume size along this panel's width, height and depth
          // axes, the mirror directions and the current m_Slice, so it lines up with the displayed
          // slice.
          int w = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
          int h = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
          int d = m_Orientation.getSize(m_Dir);
          m_JawTrackingLimitingImage = controller.getLimitingVolumeCutImage(m_Dir, m_Orientation, w, m_WDir, h, m_HDir, d, m_Slice);
        }
      }
      else if (id == 17)
      {
        JawTrackingController controller = (JawTrackingController) event.getSource();
        int w = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
        int h = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
        int d = m_Orientation.getSize(m_Dir);
        m_JawTrackingUpperSegmentationImage = controller.getUpperJawSegmentationCutImage(m_Dir, m_Orientation, w, m_WDir, h, m_HDir, d, m_Slice);
        m_JawTrackingLowerSegmentationImage = controller.getLowerJawSegmentationCutImage(m_Dir, m_Orientation, w, m_WDir, h, m_HDir, d, m_Slice);
      }
      else if (id == 20)
      {
        // Event 20 rebuilds everything in jaw segmentation mode. Outside that mode it refreshes
        // the marker sets, and drops the plane projection while the change is still in progress
        // (state true), recomputing it once the change ends.
        JawTrackingController controller = (JawTrackingController) event.getSource();
        if (m_JawSegmentationMode)
        {
          int w = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
          int h = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
          int d = m_Orientation.getSize(m_Dir);
          m_JawTrackingLimitingImage = controller.getLimitingVolumeCutImage(m_Dir, m_Orientation, w, m_WDir, h, m_HDir, d, m_Slice);
          m_JawTrackingUpperSegmentationImage = controller.getUpperJawSegmentationCutImage(m_Dir, m_Orientation, w, m_WDir, h, m_HDir, d, m_Slice);
          m_JawTrackingLowerSegmentationImage = controller.getLowerJawSegmentationCutImage(m_Dir, m_Orientation, w, m_WDir, h, m_HDir, d, m_Slice);
          m_UpperJawTrackingMarkerPoints = controller.getUpperTrackingCenterPoints(false);
          m_LowerJawTrackingMarkerPoints = controller.getLowerTrackingCenterPoints(false);
        }
        else
        {
          m_UpperMarkerPoints = controller.getUpperMarkerPoints(true);
          m_LowerMarkerPoints = controller.getLowerMarkerPoints(true);
          boolean changeOn = event.getState();
          if (changeOn)
          {
            m_SegmentedJaws = null;
          }
          else
          {
            m_SegmentedJaws = controller.getPlaneSegmentationProjection(m_Orientation, m_ModuleKey, m_Slice);
          }
        }
      }
      else if (id == 23)
      {
        // Events 23, 24 and 27 refresh the projection, the markers, or both.
        JawTrackingController controller = (JawTrackingController) event.getSource();
        m_SegmentedJaws = controller.getPlaneSegmentationProjection(m_Orientation, m_ModuleKey, m_Slice);
      }
      else if (id == 24)
      {
        JawTrackingController controller = (JawTrackingController) event.getSource();
        m_UpperMarkerPoints = controller.getUpperMarkerPoints(true);
        m_LowerMarkerPoints = controller.getLowerMarkerPoints(true);
      }
      else if (id == 27)
      {
        JawTrackingController controller = (JawTrackingController) event.getSource();
        m_SegmentedJaws = controller.getPlaneSegmentationProjection(m_Orientation, m_ModuleKey, m_Slice);
        m_UpperMarkerPoints = controller.getUpperMarkerPoints(true);
        m_LowerMarkerPoints = controller.getLowerMarkerPoints(true);
      }
      else if (event.getID() == 40)
      {
        // Event 40 reloads the landmarks for this module and the root tips, both as voxel points
        // already transformed for display.
        m_CephPoints = m_surgeryContainer.getAnatomicLandmarksAsTransformedVoxelPoints(m_ModuleKey);
        m_RootPoints = m_surgeryContainer.getRootTipsAsTransformedVoxelPoints();
      }
      // This is a separate if, so event 47 is tested after the chain above as well and refreshes
      // only the root tips.
      if (event.getID() == 47)
      {
        m_RootPoints = m_surgeryContainer.getRootTipsAsTransformedVoxelPoints();
      }
      if (event.getID() != 12 && event.getID() != 20)
      {
        m_Painter.repaint();
      }
    }
  }

  /**
   * Maps X to Y, Y to X and Z to X. Any other key returns null, so a test like
   * module.equals(getWidthModule()) is simply false for such a panel.
   */
  private String getWidthModule()
  {
    if (m_ModuleKey.equals("X"))
      return "Y";
    if (m_ModuleKey.equals("Y"))
      return "X";
    if (m_ModuleKey.equals("Z"))
      return "X";
    return null;
  }

  /**
   * Maps X to Z, Y to Z and Z to Y; other keys return null.
   */
  private String getHeightModule()
  {
    if (m_ModuleKey.equals("X"))
      return "Z";
    if (m_ModuleKey.equals("Y"))
      return "Z";
    if (m_ModuleKey.equals("Z"))
      return "Y";
    return null;
  }

  public void setDefaultSize()
  {
    // (re)sets m_Slice to center as well
    m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
    // Returns early when the width axis is empty and leaves height, depth, zoom and slice as they
    // were. Otherwise zoom goes back to 1 and m_Slice is set directly, without setSlice, to the
    // middle. Example: depth 401 gives slice 200.
    if (m_Width == 0)
      return;
    m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
    m_Depth = m_Orientation.getSize(m_Dir);

    m_ZoomFactor = 1;
    m_Slice = m_Depth / 2;
    setScale();
  }

  /**
   * Like setDefaultSize() but without the zero-width guard. It recentres through setSlice only
   * when keepslice is false, and returns setScale's change flag so callers can skip a regenerate.
   */
  public boolean setDefaultSize(boolean keepslice)
  {
    m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
    m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
    m_Depth = m_Orientation.getSize(m_Dir);

    if (!keepslice)
      setSlice(m_Depth / 2);

    m_ZoomFactor = 1;
    return setScale();
  }

  /**
   * Holding Ctrl leaves tooth segmentation mode 24, so the press falls through to the other
   * branches.
   */
  private boolean isToothSegmentationMode(UserActionAdapter e)
  {
    return m_CurrentActionMode == 24 && !e.isControlDown();
  }

  /**
   * Handles a press according to the action mode and returns true when the press was consumed. It
   * derives three points: m_CurrentMousePos (minus BORDER), pnt (relative to the image offset,
   * still scaled) and unscaPnt (image pixels, not yet un-mirrored). Mirroring is handled by
   * passing m_WDir and m_HDir on to the tools. Example: click (310,110), offsets (100,10), scale 2
   * gives unscaPnt (105,50).
   */
  @Override
  public boolean handleMousePress(UserActionAdapter e)
  {
    boolean inGear = false;

    Point pnt = new Point(e.getPoint());
    // calculating from margin
    m_CurrentMousePos = new Point(pnt.x - BORDER, pnt.y - BORDER);
    pnt.x -= m_Xoffset;
    pnt.y -= m_Yoffset;
    Point unscaPnt = new Point(e.getPoint());
    unscaPnt.x = (int) ((unscaPnt.x - m_Xoffset) / m_ScaleFactor);
    unscaPnt.y = (int) ((unscaPnt.y - m_Yoffset) / m_ScaleFactor);
    m_LastMousePoint = e.getPoint();

    if (isRotationMode(e))
    {
      if (rotateCursor != null)
      {
        if (!Constant3D.keyOfSurgery(m_ModuleKey))
          m_Painter.setCursor(rotateCursor);
      }
      m_LastMousePoint = e.getPoint();
    }
    else if (isTranslationMode(e))
    {
      // The translation drag measures from m_FirstMousePoint, stored minus BORDER like the other
      // screen points.
      if (handCursor != null)
        m_Painter.setCursor(handCursor);
      m_FirstMousePoint = new Point2D.Double(e.getPoint().x - BORDER, e.getPoint().y - BORDER);
    }
    else if (m_CurrentActionMode == 27 && e.isAltDown() && e.isLeftDown())
    {
      // add anatomiclandmark
      try
      {
        // Alt plus left button in mode 27 adds a landmark. The voxel point is flipped in z about
        // the volume's Z size and then scaled to mm. Example: size Z 400, voxel z 150 and 0.2 mm
        // pixels give z = 250 * 0.2 = 50 mm.
        Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());

        // Flip z and scale to millimetres
        Point3d pmm = new Point3d(voxelPoint);
        pmm.z = (float) m_ImageController.getSizeZ() - pmm.z;
        pmm.scale((float) m_ImageController.getPixelSizeMM());

        AnatomicLandmark landmark = m_ActionController.addAnatomicLandmark(m_ModuleKey, pmm, -1, null);
        // The landmark is moved only when segments 7 and 2 both exist and neither has child
        // segments.
        if (landmark != null && m_surgeryContainer.getSpecificSegment(7) != null && m_surgeryContainer.getSpecificSegment(2) != null
            && !m_surgeryContainer.getSpecificSegment(7).hasSegmentChilds()
            && !m_surgeryContainer.getSpecificSegment(2).hasSegmentChilds())
          m_surgeryContainer.moveLandmarkToMaxillaOrMandible(landmark);

        inGear = true;
      }
      catch (Exception ex)
      {
        RxLogWriter.LOG.debug("Ceph adding exception: " + ex.getMessage());
        RxLogWriter.LOG.error(ex);
      }
      // The press counts as consumed even if mapping or adding threw.
      inGear = true;
    }
    else if (m_CurrentActionMode == 11 && e.isLeftDown())
    {
      // In mode 11 the drag starts from the press point. When handleMouseMove found a handle under
      // the mouse, the start is replaced by the stored resize or drag point, so handleCropDrag
      // measures from the fixed opposite corner.
      if (!m_CropResize && !m_CropDrag)
        m_FirstMousePoint = new Point2D.Double(e.getPoint().x - BORDER, e.getPoint().y - BORDER);
      else
      {
        // setting up click point needed by handleCropDrag()
        m_FirstMousePoint = new Point2D.Double(e.getPoint().x - BORDER, e.getPoint().y - BORDER);
        if (m_FirstMousePoint == null)
          m_FirstMousePoint = new Point2D.Double();
        m_FirstMousePoint.x = m_CropResizeX - BORDER;
        m_FirstMousePoint.y = m_CropResizeY - BORDER;
        inGear = true;
      }
    }
    else if (m_CurrentActionMode == 26 && !AirwaysToolDialog.isRedoCase())
    {
      // In mode 26 the airways tool is created lazily and told the current data size before each
      // point is added in image pixels. The container is then told that the point count changed.
      if (m_AirwaysTool == null)
        m_AirwaysTool = new AirwaysTool(m_Orientation);
      m_AirwaysTool.setDataDimensions(m_Width, m_Height);
      m_Orientation.getCenter(CrossCubeOrientation.DIR_X);
      m_AirwaysTool.addPoint(unscaPnt, m_WDir, m_HDir, m_Slice);
      if (m_CubeContainer instanceof VoxelCubeUI)
        ((VoxelCubeUI) m_CubeContainer).airwaysPointCountChanged();
      m_Painter.repaint();
    }
    // length measurement
    else if (m_CurrentActionMode == 4)
    {
      // Length mode 4. While measuring, a right click or a double click stores the length; any
      // other click adds a point, unless it only concludes manual label placement. When not
      // measuring, a left press starts a new length with its first point.
      if (m_MeasuringOn)
      {
        if (e.isRightDown() || e.getClickCount() > 1)
        {
          m_ActionController.storeLength(Constant3D.getUIKey(m_ModuleKey));
          m_MeasuringOn = false;
        }
        else
        {
          if (m_CurrentLength != null && !isManualLabelPlacementConclusion())
            m_CurrentLength.addPoint(unscaPnt, m_WDir, m_HDir);
        }
        inGear = true;
      }
      else
      {
        if (e.isLeftDown())
        {
          m_CurrentLength = m_ActionController.newLength(m_ModuleKey, m_Slice, m_PolyLength);
          m_CurrentLength.setDataDimensions(m_Width, m_Height, -1);
          m_CurrentLength.addPoint(unscaPnt, m_WDir, m_HDir);
          m_Lengths.add(m_CurrentLength);
          m_MeasuringOn = true;
          inGear = true;
        }
      }
      m_Painter.repaint();
    }
    // angle measurement
    else if (m_CurrentActionMode == 3)
    {
      // Angle mode 3: the first left press creates the angle and later presses add points.
      // handleMouseRelease stores the angle once it is done.
      if (m_MeasuringOn)
      {
        m_CurrentAngle.addPoint(unscaPnt, m_WDir, m_HDir);
        inGear = true;
      }
      else
      {
        if (e.isLeftDown())
        {
          m_CurrentAngle = m_ActionController.newAngle(m_ModuleKey, m_Slice);
          m_CurrentAngle.setDataDimensions(m_Width, m_Height, -1);
          m_CurrentAngle.addPoint(unscaPnt, m_WDir, m_HDir);
          m_Angles.add(m_CurrentAngle);
          m_MeasuringOn = true;
          inGear = true;
        }
      }
      m_Painter.repaint();
    }
    else if (m_CurrentActionMode == 5 || m_CurrentActionMode == 6)
    {
      // Text modes 5 and 6 ask for text in a dialog. Cancel (null) or blank input creates nothing;
      // other text is length-limited and stored at the clicked image point.
      String[] vals = null;
      String inputs = new String();
      String input = (String) JOptionPane.showInputDialog(m_Painter, null, ImagingLabels.L_AnnotationText, JOptionPane.PLAIN_MESSAGE, null, vals, inputs);
      if (input != null && !input.trim().equals(""))
      {
        input = UITools.limitLengthOfAnnotationText(input);
        m_CurrentText = m_ActionController.newText(m_ModuleKey, m_Slice, m_CurrentActionMode == 5 ? 5 : 6);
        m_CurrentText.setValue(input);
        m_CurrentText.setDataDimensions(m_Width, m_Height, -1);
        m_CurrentText.addPoint(unscaPnt, m_WDir, m_HDir);
        m_ActionController.storeText(m_ModuleKey, m_CurrentActionMode == 5);
      }
      m_Painter.repaint();
      inGear = true;
    }
    // 2D ROI measurement
    else if (m_CurrentActionMode == 7 || m_CurrentActionMode == 8)
    {
      // 2D ROI modes 7 and 8 react only to presses inside the image. The first press creates the
      // ROI and later presses add points.
      if (pointInsideImage(unscaPnt))
      {
        if (m_MeasuringOn)
        {
          m_Current2DROI.addPoint(unscaPnt, m_WDir, m_HDir);
        }
        else
        {
          m_Current2DROI = m_ActionController.new2DROI(m_ModuleKey, m_Slice, m_CurrentActionMode == 7 ? 7 : 8);
          m_Current2DROI.setDataDimensions(m_Width, m_Height, -1);
          m_Current2DROI.addPoint(unscaPnt, m_WDir, m_HDir);
          m_2DROIs.add(m_Current2DROI);
          m_MeasuringOn = true;
        }
        m_Painter.repaint();
        inGear = true;
      }
    }
    else if (m_CurrentActionMode == 20)
    {
      // Free region mode 20. If no region exists, any leftover measuring state is cleared first,
      // so a click on grown areas does not continue an old outline.
      if (pointInsideImage(unscaPnt))
      {
        if (m_CurrentFree2DROI == null)
        {
          // If the user had previously started drawing, and then
          // clicks somewhere to select the grown areas, ensures
          // the regions are not drawn based on the information in
          // m_Current2DROI
          m_MeasuringOn = false;
        }
        // In measuring -> add point or finish drawing
        if (m_MeasuringOn)
        {
          // A right click or a double click closes the outline and stores the region.
          if (e.isRightDown() || e.getClickCount() > 1)
          {
            m_CurrentFree2DROI.finish();
            // finalize and store
            m_ActionController.storeFreeRegionPlane();
            m_MeasuringOn = false;
          }
          else
          {
            if (pointInsideImage(unscaPnt))
              m_CurrentFree2DROI.addPoint(unscaPnt.x, unscaPnt.y, m_Slice);
          }
        }
        else
        {
          // Depending on context, select or start a new one.
          if (m_CurrentFree2DROI != null && m_CurrentFree2DROI.done())
          {
            // Just check if it needs to be selected or not.
            if (m_CurrentFree2DROI.contains(pnt, m_ScaleFactor, 0))
              m_CurrentFree2DROI.setActivated(true);
          }
          else
          {
            // Start a new one
            if (pointInsideImage(unscaPnt))
            {

              // The controller may refuse to create a region, returning null. The user then gets a
              // message and measuring stays off.
              m_CurrentFree2DROI = m_ActionController.createNewFreeRegionPlane(m_ModuleKey, m_Slice);

              if (m_CurrentFree2DROI != null)
              {
                m_CurrentFree2DROI.setDataDimensions(m_Width, m_Height, -1);
                m_CurrentFree2DROI.addPoint(unscaPnt.x, unscaPnt.y, m_Slice);
                m_MeasuringOn = true;
              }
              else
              {
                JOptionPane.showMessageDialog(m_Painter, ResImg.E_FREE_REGION_GROW_DRAWING_PREVENT, ResImg.MSG_INPUT_ERROR, JOptionPane.INFORMATION_MESSAGE);
              }
            }
          }
        }
        // Perform a repaint
        m_Painter.repaint();
      }
      // Consumed and flagged for pop-up even when the click was outside the image.
      inGear = true;
      m_PopUp = true;
    }
    // Custom Maxilla/ Mandible segmentation trigger
    else if (m_CurrentActionMode == 21)
    {
      // Mode 21 edits jaw markers. If handleMouseMove found a marker under the mouse, the press
      // deletes it; otherwise a marker is added at the voxel under the mouse, and Alt forces the
      // add. A failed mapping is ignored.
      boolean success = false;
      if (m_JTMarkerBeingPointed != null)
      {
        m_ActionController.deleteJawSegmentationMarkerPoint(m_JTMarkerBeingPointed);
        m_JTMarkerBeingPointed = null;
      }
      else
      {
        try
        {
          Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
          boolean forceAdd = e.isAltDown();
          RxLogWriter.LOG.debug("MARKER POINT: " + voxelPoint.x + " " + voxelPoint.y + " " + voxelPoint.z);
          m_ActionController.addJawSegmentationMarkerPoint(voxelPoint, forceAdd);
          inGear = true;
        }
        catch (Exception e1)
        {
        }

        inGear = true;
      }
    }
    else if (m_CurrentActionMode == 22)
    {
      try
      {
        Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
        // The limiting radius is obtained for the current scale and divided by it to give voxels.
        // Example: 30 at scale 2 gives a 15 voxel sphere. The right-button flag is passed along
        // with the point.
        double radius = m_ActionController.getJawSegmentationLimitingRadius(m_ScaleFactor) / m_ScaleFactor;
        // Convert to voxel coordinates
        m_ActionController.drawJawSegmentationLimitingSphere(voxelPoint, radius, e.isRightDown(), m_ModuleKey);
        inGear = true;
      }
      catch (Exception e1)
      {
        RxLogWriter.LOG.error(e1);
      }
      inGear = true;
    }
    else if (m_CurrentActionMode == 23)
    {
      try
      {
        Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
        // Get also the HU value at the specific voxel
        int threshold = m_ImageController.getHU3x3(voxelPoint, m_Dir) + 1000;
        if (threshold > 800)
          m_ActionController.startJawTrackingFromPoint(threshold - 100, voxelPoint);
        inGear = true;
      }
      catch (Exception e1)
      {
        RxLogWriter.LOG.error(e1);
      }
      inGear = true;
    }
    else if (isToothSegmentationMode(e))
    {
      // Tooth segmentation: without Alt, a right press erases a control sphere and a left press
      // draws one. With or without Alt, segmentation starts at the point and repaints through the
      // callback while it runs. Exceptions are swallowed.
      try
      {
        Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
        LevelSetSegmentation lss = m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation();
        double r = m_ActionController.getLevelSetSegmentationController().getControlRadius(m_ScaleFactor);

        if (!e.isAltDown())
          if (e.isRightDown())
            lss.eraseControlSphere(new Vector3f(voxelPoint), r);
          else
            lss.drawControlSphere(new Vector3f(voxelPoint), r);
        lss.startSegmentation(new Vector3f(voxelPoint), r, new LevelSetScreenRepaintCallback()
        {
          @Override
          public void repaintScreen()
          {
            m_Painter.repaint();
          }
        });
      }
      catch (Exception e1)
      {
      }
      inGear = true;
    }
    else if (m_CurrentActionMode == 19)
    {

      // Mode 19 selects 3D ROIs. A press outside the image is consumed without effect.
      if (!pointInsideImage(unscaPnt))
        return true;

      // Check for each 3DROI if it contains the click
      boolean hit = false;
      boolean none = true;
      // Every ROI is tested, so several can end up activated; m_AttachedObject keeps the last ROI
      // hit. Region ROIs are tested in view coordinates; other ROIs are tested in volume
      // coordinates and start a region grow when hit.
      for (ROI3D m : m_3DROIs)
      {
        hit = false;
        // Coordinates in the image are also used for the drag action too
        if (m.regionROI())
        {
          // The view-specific contains test receives the offset-relative screen point plus scale,
          // mirror directions and slice.
          Point projPnt = e.getPoint();
          projPnt.x -= m_Xoffset;
          projPnt.y -= m_Yoffset;
          if (Constant3D.sagittalModule(m_ModuleKey))
          {
            if (m.sagittalContains(projPnt, m_ScaleFactor, m_WDir, m_HDir, m_Slice, true))
            {
              hit = true;
              none = false;
            }
          }
          if (Constant3D.coronalModule(m_ModuleKey))
          {
            if (m.coronalContains(projPnt, m_ScaleFactor, m_WDir, m_HDir, m_Slice, true))
            {
              hit = true;
              none = false;
            }
          }
          if (Constant3D.axialModule(m_ModuleKey))
          {
            if (m.axialContains(projPnt, m_ScaleFactor, m_WDir, m_HDir, m_Slice, true))
            {
              hit = true;
              none = false;
            }
          }
          if (hit)
          {
            m_CubeContainer.setCurrentModel2D(m);
            m.setActivated(true);
            m_AttachedObject = m;
            m_ActionController.setCurrentRegionROI(Constant3D.getUIKey(m_ModuleKey), m.getAnnotationNumber());
            m_Attached = true;
            m_ActionController.repaintROI3D(Constant3D.getUIKey(m_ModuleKey));
          }
          else
            m.setActivated(false);
        }
        else
        {
          // Cubes frame of reference
          int x, y, z;
          // Builds volume coordinates from the view. Sagittal is (slice, u, v), coronal is (u,
          // slice, v) and axial is (u, v, slice), where u and v are the image pixel coordinates.
          if (Constant3D.sagittalModule(m_ModuleKey))
          {
            x = m_Slice;
            y = unscaPnt.x;
            z = unscaPnt.y;
          }
          else if (Constant3D.coronalModule(m_ModuleKey))
          {
            x = unscaPnt.x;
            y = m_Slice;
            z = unscaPnt.y;
          }
          else
          {
            x = unscaPnt.x;
            y = unscaPnt.y;
            z = m_Slice;
          }

          // Coordinates in the default image orientation
          Point3d seedPnt = new Point3d(x, y, z);
          // Rotate to match third dim so we don't have to rotate
          // bounding lines
          seedPnt = m_Orientation.getRotationMatrix(m_Dir).rotatePnt(seedPnt);
          // The seed is rotated into the ROI's frame before testing, so the ROI's bounding lines
          // need no rotation. A hit re-grows the region under a wait cursor.
          if (m.contains(seedPnt.x, seedPnt.y, seedPnt.z))
          {
            m_CubeContainer.setCurrentModel2D(m);
            none = false;

            // Start a region growing process to recolor the region
            m.setSeedPoint(seedPnt);

            // Display a cursor
            m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Regenerate maskPlane and calculate statistics
            m_ActionController.growRegion(m, null);

            // Restore normal cursor
            m_Painter.setCursor(Cursor.getDefaultCursor());
          }
          else
            m.setActivated(false);
        }
      }
      // When no ROI was hit, the container's current model is cleared.
      if (none)
        m_CubeContainer.setCurrentModel2D(null);
      inGear = true;
    }
    // 3D ROI drawing
    else if (m_CurrentActionMode == 9 || m_CurrentActionMode == 10)
    {
      // 3D ROI modes 9 and 10 add a point only while measuring, using the same slice-to-volume
      // mapping as mode 19. The Ctrl state is passed along.
      if (pointInsideImage(unscaPnt))
      {
        if (m_MeasuringOn)
        {
          if (Constant3D.sagittalModule(m_ModuleKey))
          {
            int x = m_Slice;
            int y = unscaPnt.x;
            int z = unscaPnt.y;
            m_Current3DROI.addSagittalPoint(x, y, z, m_WDir, m_HDir, e.isControlDown());
          }
          else if (Constant3D.coronalModule(m_ModuleKey))
          {
            int x = unscaPnt.x;
            int y = m_Slice;
            int z = unscaPnt.y;
            m_Current3DROI.addCoronalPoint(x, y, z, m_WDir, m_HDir, e.isControlDown());
          }
          else
          {
            int x = unscaPnt.x;
            int y = unscaPnt.y;
            int z = m_Slice;
            m_Current3DROI.addAxialPoint(x, y, z, m_WDir, m_HDir, e.isControlDown());
          }
          m_Painter.repaint();
          inGear = true;
        }
      }
    }

    return inGear;
  }

  /**
   * Drag handling in two passes. The first if chain handles tool modes; the second chain handles
   * mode 30, object dragging and reference slice dragging. pnt holds image pixels that are not yet
   * un-mirrored.
   */
  @Override
  public boolean handleMouseDrag(UserActionAdapter e)
  {
    m_CurrentMousePos = new Point(e.getPoint().x - BORDER, e.getPoint().y - BORDER);
    Point pnt = e.getPoint();
    pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
    pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

    boolean inGear = false;

    if (isRotationMode(e) && !Constant3D.keyOfSurgery(m_ModuleKey))
    {
      handleCubeRotationDrag(e);
      inGear = true;
    }
    else if (isTranslationMode(e))
    {
      // The mouse step is multiplied by the mirror directions so the data follows the mouse on a
      // mirrored view. Example: with m_WDir -1, a 5 pixel move to the right translates by -5.
      if (m_LastMousePoint != null)
      {
        int dx = (e.getPoint().x - m_LastMousePoint.x) * m_WDir;
        int dy = (e.getPoint().y - m_LastMousePoint.y) * m_HDir;
        if (dx != 0 || dy != 0)
        {
          m_Orientation.translate(m_Dir, dx, dy, true);
          m_Orientation.cubeTurned(true);
          if (m_CurrentActionMode == 2)
            m_Orientation.cubeExplored(true);
        }
      }
      inGear = true;
      // Updated on every drag, so each step is measured from the previous event, not from the
      // press.
      m_LastMousePoint = e.getPoint();
    }
    else if (m_CurrentActionMode == 11 && e.isLeftDown())
    {
      handleCropDrag(e);
      inGear = true;
    }
    else if (isToothSegmentationMode(e))
    {
      // The tooth brush draws or erases along the drag path unless Alt is held, and always moves
      // the level-set centre to the mouse.
      try
      {
        Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
        LevelSetSegmentation lss = m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation();

        if (!e.isAltDown())
        {
          double r = m_ActionController.getLevelSetSegmentationController().getControlRadius(m_ScaleFactor);
          if (e.isRightDown())
            lss.eraseControlSphere(new Vector3f(voxelPoint), r);
          else
            lss.drawControlSphere(new Vector3f(voxelPoint), r);
        }
        lss.setCenterPos(new Vector3f(voxelPoint));
        m_LastMousePoint = e.getPoint();
        m_Painter.repaint();

      }
      catch (Exception e1)
      {
      }
      inGear = true;
    }
    else if (m_CurrentActionMode == 22)
    {
      try
      {
        Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
        double radius = m_ActionController.getJawSegmentationLimitingRadius(m_ScaleFactor) / m_ScaleFactor;
        // Convert to voxel coordinates
        m_ActionController.drawJawSegmentationLimitingSphere(voxelPoint, radius, e.isRightDown(), m_ModuleKey);
      }
      catch (Exception e1)
      {
        RxLogWriter.LOG.error(e1);
      }
      inGear = true;
    }
    else if (m_CurrentActionMode == 4)
    {
      // The last point of the length follows the mouse until the release.
      if (m_CurrentLength != null)
      {
        m_CurrentLength.replaceLastPnt(pnt, m_WDir, m_HDir);
        m_Painter.repaint();
        inGear = true;
      }
    }
    else if (m_CurrentActionMode == 3)
    {
      // The angle's last point follows the mouse only while measuring.
      if (m_CurrentAngle != null && m_MeasuringOn)
      {
        m_CurrentAngle.replaceLastPnt(pnt, m_WDir, m_HDir);
        m_Painter.repaint();
        inGear = true;
      }
    }
    else if (m_CurrentActionMode == 7 || m_CurrentActionMode == 8)
    {
      // The last ROI point follows the mouse only while it stays inside the image.
      if (pointInsideImage(pnt))
      {
        m_Current2DROI.replaceLastPnt(pnt, m_WDir, m_HDir);
        m_Painter.repaint();
        inGear = true;
      }
    }
    else if (m_CurrentActionMode == 20)
    {
      // A finished, attached free region moves with the mouse. It passes mirror directions 1,1,
      // unlike the other tools.
      if (m_CurrentFree2DROI != null)
      {

        if (m_CurrentFree2DROI.done() && m_CurrentFree2DROI.isAttached())
        {
          m_CurrentFree2DROI.setAttached(true);

          // Move the finished region along with the mouse
          m_CurrentFree2DROI.move(pnt, 1, 1);

          m_Painter.repaint();
          inGear = true;
        }
      }
    }
    else if (m_CurrentActionMode == 9 || m_CurrentActionMode == 10)
    {
      // Dragging in 3D ROI modes adds a point on every event, so the drag traces the outline.
      if (pointInsideImage(pnt) && m_Current3DROI != null)
      {
        if (Constant3D.sagittalModule(m_ModuleKey))
        {
          int x = m_Slice;
          int y = pnt.x;
          int z = pnt.y;
          m_Current3DROI.addSagittalPoint(x, y, z, m_WDir, m_HDir, e.isControlDown());
        }
        else if (Constant3D.coronalModule(m_ModuleKey))
        {
          int x = pnt.x;
          int y = m_Slice;
          int z = pnt.y;
          m_Current3DROI.addCoronalPoint(x, y, z, m_WDir, m_HDir, e.isControlDown());
        }
        else
        {
          int x = pnt.x;
          int y = pnt.y;
          int z = m_Slice;
          m_Current3DROI.addAxialPoint(x, y, z, m_WDir, m_HDir, e.isControlDown());
        }
        m_ActionController.repaintROI3D(Constant3D.getUIKey(m_ModuleKey));
        inGear = true;
      }
    }

    // This chain runs after the first one. Mode 30 forwards to the 2D rotation tool; basic mode or
    // mode 19 drags the attached object or moves the reference slices.
    if (m_CurrentActionMode == 30)
    {
      rotationTool2D_.handleMouseDragged(e, null);
      m_ActionController.rotationTool2DUpdated();
    }
    else if (isBasicMode(e) || m_CurrentActionMode == 19)
    {
      if (m_Attached)
      {
        // Types 17 and 16 are never dragged. ROI3D objects get points mirrored back to unmirrored
        // image space before the view-specific move. Example: width 256 with m_WDir -1 turns x 56
        // into 200.
        if (m_AttachedObject.getType() != 17 && m_AttachedObject.getType() != 16)
        {
          m_Drag = true;
          if (m_AttachedObject.isROI3D())
          {
            if (m_WDir < 0)
              pnt.x = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir)) - pnt.x;
            if (m_HDir < 0)
              pnt.y = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir)) - pnt.y;
            if (Constant3D.sagittalModule(m_ModuleKey))
              ((ROI3D) m_AttachedObject).sagittalMove(pnt);
            else if (Constant3D.coronalModule(m_ModuleKey))
              ((ROI3D) m_AttachedObject).coronalMove(pnt);
            else
              ((ROI3D) m_AttachedObject).axialMove(pnt);
            // these types need a repaint on all three panels
            if (m_AttachedObject.getType() == 9 || m_AttachedObject.getType() == 10
                || m_AttachedObject.getType() == 16)
            {
              // The controller repaints the ROI on every panel, not just this one.
              m_ActionController.repaintROI3D(Constant3D.getUIKey(m_ModuleKey));
            }
            else
              m_Painter.repaint();
          }
          else
          {
            m_AttachedObject.move(pnt, m_WDir, m_HDir);
            m_Painter.repaint();
          }
        }
      }
      else if (e.isLeftDown())
      {
        // With nothing attached, a left drag first tries to keep following an airway and otherwise
        // moves the reference slices to the offset-relative screen point.
        pnt = e.getPoint();
        pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
        pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
        if (m_WDir < 0)
          pnt.x = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir)) - pnt.x;
        if (m_HDir < 0)
          pnt.y = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir)) - pnt.y;
        if (!handleAirwaysDrag(pnt, false))
        {
          pnt = e.getPoint();
          pnt.x -= m_Xoffset;
          pnt.y -= m_Yoffset;
          changeRefSlices(pnt);
        }
      }
      else if (e.isRightDown())
      {
        handleCubeRotationDrag(e);
      }
      // Basic-mode drags always count as consumed.
      inGear = true;
    }
    return inGear;
  }

  /**
   * Projects a voxel point onto this sagittal panel. It keeps y and z, inverts the plane mapping,
   * and optionally rotates by the ROI's rotation matrix. It then subtracts the image offsets and
   * the scaled shift of the slice centre from the volume centre.
   */
  private Point3d mapPointFromSagittalSliceToScreen(Point3d pnt, Vector3d sliceCenter, double defSliceCenterY, double defSliceCenterZ, ROI3D roi)
  {
    Point3d cand0 = new Point3d(pnt.y, pnt.z, 0);
    Point3d cand2 = getInvertedUnscaledPlanePoint(cand0);
    if (roi != null)
    {
      // AT this point we need to transform again to the ROI of
      // reference
      Matrix3d mtx = roi.getRotationMatrixFromROIToImage();
      mtx.transform(cand2);
    }
    // Correction factors due to the sagittal-to-plane transform
    cand2.x = cand2.x - m_Xoffset;
    cand2.y = cand2.y - m_Yoffset;
    // Correction for the moved slice center
    cand2.x = cand2.x - (sliceCenter.y - defSliceCenterY) * m_ScaleFactor;
    cand2.y = cand2.y - (sliceCenter.z - defSliceCenterZ) * m_ScaleFactor;
    return cand2;
  }

  /**
   * Handles a drag on airways to inform the controller of focusing on a particular ROI
   */
  private boolean handleAirwaysDrag(Point pnt, boolean isPressDown)
  {

    // Acts on a press, or on a drag that follows a successful press. It applies only to sagittal
    // panels (module key X) with a cross orientation, and returns false otherwise so the caller
    // falls back to changing reference slices.
    if (!isPressDown && !m_DraggingAirway)
      return false;

    if (!(m_Orientation instanceof CrossCubeOrientation))
      return false;

    if (!m_ModuleKey.equals("X"))
      return false;

    // Collects region models whose ROI has type 17. These carry the airway splines and areas used
    // below.
    Vector<RegionModel> models = new Vector<>();
    HashMap<Integer, RegionModel> rms = m_ActionController.getExplorerAnnotationModel().getAllRegions();
    for (final Integer key : rms.keySet())
    {
      RegionModel candidate = rms.get(key);
      if (candidate.getROI3D().getType() == 17)
        models.add(candidate);
    }
    if (models.size() > 0)
    {
      // Roughly go through each one of them and find the closest
      Vector3d sliceCenter = m_Orientation.getCenter(CrossCubeOrientation.DIR_X);
      // Shift of the slice centre from the middle of the volume. Subtracting it from spline points
      // matches them to a view that was moved through the 3D cube.
      double defSliceCenterY = m_Orientation.getSize(CrossCubeOrientation.DIR_Y) / 2.0;
      double defSliceCenterZ = m_Orientation.getSize(CrossCubeOrientation.DIR_Z) / 2.0;

      double ydiff = sliceCenter.y - defSliceCenterY;
      double zdiff = sliceCenter.z - defSliceCenterZ;

      ROI3D roi = null;

      // Reset here and set to true only at the end, so a failed lookup stops any drag that
      // follows.
      m_DraggingAirway = false;
      double closestDistance = 9999.9;

      // On a press, picks the viewed ROI whose current focus handle is closest to the mouse within
      // 20 pixels. The x coordinate is zeroed so only the sagittal plane counts. Example: handles
      // at 12 and 18 pixels give the first ROI.
      if (isPressDown)
      {
        for (final RegionModel regionModel : models)
        {
          ROI3D roiCandidate = regionModel.getROI3D();
          // Check if the ROI has been depicted on the
          // sagittal in the center of rotation
          if (isCurrentlyViewingROI(roiCandidate) && roiCandidate.getFocusPositionOnAirwaysSpline() >= 0)
          {
            // Pick a candidate to focus on, using the focus index
            Point3d handlePnt = ((Point3d) roiCandidate
                .getAirwaysHiResCSSpline()[roiCandidate.getFocusPositionOnAirwaysSpline()].clone());
            // Do NOT use the slice for this
            handlePnt.x = 0;
            // Also account for slice movements initiated through the
            // 3d cube.
            handlePnt.y -= ydiff;
            handlePnt.z -= zdiff;

            double d = handlePnt.distance(new Point3d(0, pnt.x, pnt.y));
            if (d < 20 && d < closestDistance)
            {
              roi = roiCandidate;
              closestDistance = d;
            }
          }
        }
        // No handle near the press: the held ROI is dropped and the caller handles the press
        // itself.
        if (roi == null)
        {
          m_AirwaysROIBeingDragged = null;
          return false;
        }
        m_AirwaysROIBeingDragged = roi;
      }

      // Should not move to another ROI while the user has not let go
      // of the handle
      if (roi == null)
      {
        // During a drag the ROI chosen on the press is reused, so the focus cannot jump to another
        // airway before the button is released.
        roi = m_AirwaysROIBeingDragged;
        
        if(roi == null)
          return false;
      }

      // Now that we have a candidate to focus in, find out the
      // closest position and set a slice
      int closestI = 0;
      // Finds the spline point nearest the mouse by the same zeroed-x distance; it becomes the new
      // focus index.
      double closest = 99999.9;
      if (roi != null)
      {
        for (int i = 0; i < roi.getAirwaysHiResCSSpline().length; i++)
        {
          Point3d handlePnt = ((Point3d) roi.getAirwaysHiResCSSpline()[i].clone());
          // Also account for slice movements initiated through the 3d
          // cube.
          // Do NOT use the slice for this
          handlePnt.x = 0;
          handlePnt.y -= ydiff;
          handlePnt.z -= zdiff;
          double d = handlePnt.distance(new Point3d(0, pnt.x, pnt.y));
          if (d < closest)
          {
            closest = d;
            closestI = i;
          }
        }
      }
      // Focus using both a slice change and an orientation change
      roi.setFocusPositionOnAirwaysSpline(closestI);
      // The direction is taken from the previous spline point to the focus point. Focus index 0
      // uses points 0 and 1 instead.
      if (closestI == 0)
        closestI++;
      Point3d v0 = roi.getAirwaysHiResCSSpline()[closestI - 1];
      Point3d v1 = roi.getAirwaysHiResCSSpline()[closestI];
      Vector3d vY = new Vector3d(v1.x - v0.x, v1.y - v0.y, v1.z - v0.z);
      // If there is a problem and vY is close to zero, then go back one slice
      int diff = 1;

      // While the two points coincide, v0 steps further back along the spline until they differ.
      // Example: focus 5 with points 4 and 5 equal uses point 3 next.
      while (vY.length() < 0.0001)
      {
        if (closestI - diff == 0)
        {
          closestI++;
          if (closestI >= roi.getAirwaysHiResCSSpline().length)
            break;
        }
        v0 = roi.getAirwaysHiResCSSpline()[closestI - diff - 1];
        v1 = roi.getAirwaysHiResCSSpline()[closestI];
        vY = new Vector3d(v1.x - v0.x, v1.y - v0.y, v1.z - v0.z);
        diff++;
      }
      vY.normalize();

      // The focus point's y and z become the 2D target; focusOnPointAndOrientation rotates the
      // view along vY and centres the slices there.
      Point3d pnt2 = new Point3d(roi.getAirwaysHiResCSSpline()[closestI].y, roi.getAirwaysHiResCSSpline()[closestI].z, 0);

      focusOnPointAndOrientation(pnt2, vY, roi);

      m_DraggingAirway = true;
      return true;
    }
    return false;
  }

  /**
   * Ends a gesture per mode: it stores finished measurements, commits crops and segmentation
   * steps, and releases attached objects. m_Attached and m_Drag are always cleared at the end.
   */
  @Override
  public void handleMouseRelease(UserActionAdapter e)
  {
    // calculating from margin
    m_CurrentMousePos = new Point(e.getPoint().x - BORDER, e.getPoint().y - BORDER);

    if (isRotationMode(e) || isTranslationMode(e))
    {
      // A rotation or translation ends only in the explored state; mode 2 also marks the data as
      // turned.
      if (m_Orientation.inExploredState())
      {
        if (m_CurrentActionMode == 2)
        {
          m_Orientation.dataTurned();
        }
        m_Orientation.cubeTurned(true);
      }
      m_Painter.setCursor(DEFAULT_CURSOR);
    }
    else if (m_CurrentActionMode == 11)
    {
      // Right release commits the crop and leaves crop mode. Left release commits only while all
      // three base vectors are exactly the unit axes, that is the cube is not rotated.
      if (e.isRightDown())
      {
        m_ActionController.cropAreaChanged(true);
        m_ActionController.setCropMode(false);
        m_PopUp = true;
      }
      if (e.isLeftDown())
      {
        m_LastCropMousePoint = null;
        // check if it is still ortho
        RxVector3 baseX = new RxVector3(m_Orientation.getBaseVec(CubeOrientation.DIR_X));
        RxVector3 baseY = new RxVector3(m_Orientation.getBaseVec(CubeOrientation.DIR_Y));
        RxVector3 baseZ = new RxVector3(m_Orientation.getBaseVec(CubeOrientation.DIR_Z));
        if (baseX.x == 1 && baseX.y == 0 && baseX.z == 0 && baseY.x == 0 && baseY.y == 1 && baseY.z == 0 && baseZ.x == 0 && baseZ.y == 0 && baseZ.z == 1)
        {
          m_ActionController.cropAreaChanged(true);
        }
      }
    }
    else if (m_CurrentActionMode == 3)
    {
      // The angle is stored once it is done; before that, releases between presses do nothing.
      if (m_CurrentAngle != null && m_CurrentAngle.done())
      {
        m_ActionController.storeAngle(Constant3D.getUIKey(m_ModuleKey));
        m_MeasuringOn = false;
      }
    }
    else if (m_CurrentActionMode == 4 && !m_PolyLength)
    {
      // A two-point length with a manually set label first enters label placement mode on release;
      // the next release stores it. Poly lengths are stored by right or double click in
      // handleMousePress instead.
      if (m_CurrentLength != null && m_CurrentLength.getCtrlCnt() == 2)
      {
       if(m_CurrentLength.labelIsSetManually() && !m_CurrentLength.isLabelPlacementMode())
          m_CurrentLength.setLabelPlacementMode(true);
       else
       {
          m_ActionController.storeLength(Constant3D.getUIKey(m_ModuleKey));
          m_MeasuringOn = false;
       }
      }
    }
    else if (m_CurrentActionMode == 7 || m_CurrentActionMode == 8)
    {
      // A finished 2D ROI gets its HU statistics before it is stored.
      if (m_Current2DROI != null && m_Current2DROI.done())
      {
        calculate2DHUStatistics(m_Current2DROI);
        m_ActionController.storeROI(m_ModuleKey, m_CurrentActionMode == 7);
        m_MeasuringOn = false;
      }
    }
    else if (m_CurrentActionMode == 20)
    {

      // A moved free region has its movement applied and is detached.
      if (m_CurrentFree2DROI != null && m_CurrentFree2DROI.done())
      {

        if (m_CurrentFree2DROI.moved())
        {
          m_CurrentFree2DROI.updateMovement();

          m_CurrentFree2DROI.setAttached(false);
          m_Painter.repaint();
        }
      }
    }
    else if (m_CurrentActionMode == 22)
    {
      // Same sphere step as press and drag, but the module key passed is null.
      try
      {
        Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
        double radius = m_ActionController.getJawSegmentationLimitingRadius(m_ScaleFactor) / m_ScaleFactor;
        // Convert to voxel coordinates
        m_ActionController.drawJawSegmentationLimitingSphere(voxelPoint, radius, e.isRightDown(), null);
      }
      catch (Exception e1)
      {
        RxLogWriter.LOG.error(e1);
      }
    }
    else if (isToothSegmentationMode(e))
    {
      // Stops the running level-set growth and fires model change 22 for this module.
      m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation().stopSegmentation();
      m_ActionController.getLevelSetSegmentationController().fireModelChangeEvent(22, m_ModuleKey);
    }
    else if (m_CurrentActionMode == 9 || m_CurrentActionMode == 10)
    {
      // HU calculation
      if (m_Current3DROI != null && m_Current3DROI.done())
      {
        // Statistics run under a wait cursor, then the ROI is stored and cleared so the next press
        // starts a new one.
        m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        calculate3DHUStatistics(m_Current3DROI);
        m_Painter.setCursor(Cursor.getDefaultCursor());
        m_ActionController.store3DROI(m_CurrentActionMode == 9, m_ModuleKey);
        m_Current3DROI = null;
        m_MeasuringOn = false;
      }
    }
    else if (isBasicMode(e) || m_CurrentActionMode == 19)
    {
      // A moved object applies its movement and is deactivated, except types 11 and 12, which stay
      // active.
      if (m_Attached)
      {
        if (m_AttachedObject != null)
        {
          if (m_AttachedObject.moved())
          {
            handleMouseReleaseAttachedMovement();
            int type = m_AttachedObject.getType();
            if (type != 11 && type != 12)
            {

              m_AttachedObject.setActivated(false);
            }
          }
        }
        m_AttachedObject.setAttached(false);
        m_Painter.setCursor(DEFAULT_CURSOR);
        m_Painter.repaint();
      }
      else
      {
        if (m_Orientation.inExploredState())
        {
          m_Orientation.cubeTurned(true);
        }
        // Keep the cursor hidden while tooth segmentation is active
        m_Painter.setCursor(m_CurrentActionMode == 24 ? emptyCursor : DEFAULT_CURSOR);
      }
    }

    m_Attached = false;
    m_Drag = false;
  }

  /**
   * Handles the rotation during a cube drag (same for normal or cross cube)
   */
  public void handleCubeRotationDrag(UserActionAdapter e)
  {
    // Rotates the view by the change in mouse angle reported by getAngle. The difference is
    // wrapped into -π to π. Example: a0 3.0 and a1 -3.0 give -6.0, wrapped to about 0.283. The
    // sign is inverted for every direction except Y.
    double a0 = getAngle(m_LastMousePoint);
    double a1 = getAngle(e.getPoint());
    double da = a1 - a0;
    while (da > 2.0 * Math.PI)
      da -= 2.0 * Math.PI;
    while (da < -2.0 * Math.PI)
      da += 2.0 * Math.PI;
    if (da > Math.PI)
      da = -2 * Math.PI + da;
    if (da < -Math.PI)
      da = 2 * Math.PI + da;
    if (m_Dir != CubeOrientation.DIR_Y)
      m_Orientation.rotate(m_Dir, -da, true);
    else
      m_Orientation.rotate(m_Dir, da, true);

    m_Orientation.cubeTurned(true);
    if (m_CurrentActionMode == 2)
      m_Orientation.cubeExplored(true);
    m_LastMousePoint = e.getPoint();
  }

  public void handleCropDrag(UserActionAdapter e)
  {
    // A missing start point falls back to the stored resize point.
    if (m_FirstMousePoint == null)
    {
      RxLogWriter.LOG.debug("SlicePanel:handleCropDrag:m_FirstMousePoint == null");
      m_FirstMousePoint = new Point2D.Double();
      m_FirstMousePoint.x = m_CropResizeX - BORDER;
      m_FirstMousePoint.y = m_CropResizeY - BORDER;
    }
    int px = e.getPoint().x;
    int py = e.getPoint().y;
    // Clamps the mouse to the displayed image rectangle, whose last pixel is one less than offset
    // plus scaled size.
    if (px < m_Xoffset)
      px = m_Xoffset;
    if (py < m_Yoffset)
      py = m_Yoffset;
    if (px >= m_Image.getWidth() * m_ScaleFactor + m_Xoffset)
      px = (int) (m_Image.getWidth() * m_ScaleFactor + m_Xoffset) - 1;
    if (py >= m_Image.getHeight() * m_ScaleFactor + m_Yoffset)
      py = (int) (m_Image.getHeight() * m_ScaleFactor + m_Yoffset) - 1;
    // The change since the start point, in screen pixels.
    double cropDx = px - BORDER - m_FirstMousePoint.x;
    double cropDy = py - BORDER - m_FirstMousePoint.y;
    // No change means no update.
    if (cropDx != 0 || cropDy != 0)
    {
      double xoff = m_Orientation.getCropOffsetX(m_Dir);
      double yoff = m_Orientation.getCropOffsetY(m_Dir);
      if (m_CropDrag)
      {
        // Moving the frame works incrementally: the first event measures from itself (step 0) and
        // later events from the previous one. Each step shifts both the current origin from the
        // controller and the current size.
        if (m_LastCropMousePoint == null)
        {
          m_LastCropMousePoint = new Point(e.getPoint());
        }
        int dragDx = e.getX() - m_LastCropMousePoint.x;
        int dragDy = e.getY() - m_LastCropMousePoint.y;
        m_LastCropMousePoint = new Point(e.getPoint());
        double screencroporiginx;
        double screencroporiginy;
        {// init old crop coords
          // call action controller as model wrapper
          Point2d sco = m_ActionController.getScreenCropOrigin(m_Dir);
          screencroporiginx = sco.x;
          screencroporiginy = sco.y;
        }
        {// new crop init coords
          screencroporiginx += m_Xoffset;
          screencroporiginx -= BORDER;
          screencroporiginx += dragDx;
          screencroporiginy += m_Yoffset;
          screencroporiginy -= BORDER;
          screencroporiginy += dragDy;

          // Screen to image conversion: (screen − offset) × zoom ÷ scale − crop offset. Example: x
          // 150, offset 50, zoom 1, scale 2 and crop offset 0 give 50.
          m_InitCropX = (screencroporiginx - m_Xoffset) * m_ZoomFactor / m_ScaleFactor - xoff;
          m_InitCropY = (screencroporiginy - m_Yoffset) * m_ZoomFactor / m_ScaleFactor - yoff;
          m_InitCropScreenX = screencroporiginx + BORDER - m_Xoffset;
          m_InitCropScreenY = screencroporiginy + BORDER - m_Yoffset;
        }
        Point2d scdims = m_ActionController.getScreenCropDimensions(m_Dir);
        double screencropwidth = scdims.x;
        double screencropheight = scdims.y;
        // calculate new crop values
        {
          screencropwidth -= (double) BORDER;
          screencropheight -= (double) BORDER;
          screencropwidth += dragDx;
          screencropheight += dragDy;
          // The screen size is converted to image pixels with the same zoom-to-scale ratio. Only
          // the origin is sent to the controller in this branch.
          m_CropX = screencropwidth * m_ZoomFactor / m_ScaleFactor;
          m_CropY = screencropheight * m_ZoomFactor / m_ScaleFactor;
          m_CropScreenX = screencropwidth + BORDER;
          m_CropScreenY = screencropheight + BORDER;

        }
        // call action controller as model wrapper
        {
          m_ActionController.setCropInit(m_Dir, m_InitCropX, m_InitCropY, m_InitCropScreenX, m_InitCropScreenY, m_ZoomFactor / m_ScaleFactor);

        }
      }
      else
      {
        // Drawing or resizing from the start point: the size is the clamped change. Example: a
        // change of 40 at scale 2 and zoom 1 gives 20 image pixels.
        m_InitCropX = (m_FirstMousePoint.x - m_Xoffset) * m_ZoomFactor / m_ScaleFactor - xoff;
        m_InitCropY = (m_FirstMousePoint.y - m_Yoffset) * m_ZoomFactor / m_ScaleFactor - yoff;
        m_InitCropScreenX = m_FirstMousePoint.x + BORDER - m_Xoffset;
        m_InitCropScreenY = m_FirstMousePoint.y + BORDER - m_Yoffset;
        m_CropX = cropDx * m_ZoomFactor / m_ScaleFactor;
        m_CropY = cropDy * m_ZoomFactor / m_ScaleFactor;
        m_CropScreenX = cropDx + BORDER;
        m_CropScreenY = cropDy + BORDER;
        m_ActionController.setCropDx(m_Dir, m_CropX, m_CropY, m_CropScreenX, m_CropScreenY);

        m_ActionController.setCropInit(m_Dir, m_InitCropX, m_InitCropY, m_InitCropScreenX, m_InitCropScreenY, m_ZoomFactor / m_ScaleFactor);
      }
      // false marks the crop as still changing; releases pass true to commit it.
      m_ActionController.cropAreaChanged(false);
    }
  }

  @Override
  public void handlePopUp(MouseEvent me)
  {
    // No pop-up while an object is attached, and only when tool pop-ups are allowed.
    if (!m_Attached)
    {
      if (m_AllowToolPop)
      {
        Point p = me.getPoint();
        SwingUtilities.convertPointToScreen(p, m_Painter);
        m_CubeContainer.showPopup(p, this);
      }
    }
  }

  @Override
  public void handleMouseEntering()
  {
    // Highlights this panel's grid index, focus plus position, in the other views; leaving the
    // panel clears the highlight with -1.
    m_MouseOn = true;
    m_ActionController.setHighlightedIndex(m_Position + m_Focus, m_ModuleKey);
  }

  @Override
  public void handleMouseExiting()
  {
    m_MouseOn = false;
    m_ActionController.setHighlightedIndex(-1, m_ModuleKey);
    m_Painter.repaint();
  }

  /**
   * Press handling that runs in basic mode whatever tool is active. It covers double clicks on
   * objects, copying an active object's value to the clipboard with Ctrl, airway handles, object
   * selection and moving the reference slices.
   */
  @Override
  public boolean handleModelessPress(UserActionAdapter e)
  {
    boolean inGear = false;

    // A right press is consumed whenever an airways tool exists.
    if (m_AirwaysTool != null && e.isRightDown())
    {
      inGear = true;
    }

    if (isBasicMode(e))
    {
      Point pnt = e.getPoint();
      pnt.x -= m_Xoffset;
      pnt.y -= m_Yoffset;
      if (m_AttachedObject != null && e.getClickCount() > 1)
      {
        int type = m_AttachedObject.getType();
        // Double-clicking types 5 or 6 opens the edit dialog when the point lies on the object;
        // types 11 and 12 switch to region grow mode instead.
        if ((type == 6 || type == 5) && m_AttachedObject.contains(pnt, m_ScaleFactor, 0))
        {
          m_AttachedObject.setAttached(false);
          m_Painter.repaint();
          openDialog();
          inGear = true;
        }
        else if (type == 11 || type == 12)
        {
          m_ActionController.setRegionGrowMode(true);
          inGear = true;
        }
      }
      if (e.isControlDown() && m_AttachedObject != null && m_AttachedObject.activated())
      {
        // Ctrl on an active object copies its value string to the system clipboard.
        String myString = m_AttachedObject.getValue();
        StringSelection stringSelection = new StringSelection(myString);
        Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
        clpbrd.setContents(stringSelection, null);
        inGear = true;
      }
      else
      {
        // Airway handles get un-mirrored image pixels; object selection and reference slices get
        // offset-relative screen points.
        pnt = e.getPoint();
        pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
        pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
        if (m_WDir < 0)
          pnt.x = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir)) - pnt.x;
        if (m_HDir < 0)
          pnt.y = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir)) - pnt.y;
        if (!handleAirwaysDrag(pnt, true))
        {
          pnt = e.getPoint();
          pnt.x -= m_Xoffset;
          pnt.y -= m_Yoffset;
          activateObject(pnt, e.isShiftDown(), e.isRightDown());
          if (m_Attached)
          {
            m_Painter.setCursor(crossHairCursor);
            inGear = true;
          }
          else if (e.isLeftDown())
          {
            changeRefSlices(pnt);
            inGear = true;
          }
          else if (e.isRightDown() && rotateCursor != null)
          {
            m_Painter.setCursor(rotateCursor);
          }
        }
      }
    }
    return inGear;
  }

  /**
   * Rotates the sagittal view along the given direction and moves the reference slices to the given point.
   */
  public void focusOnPointAndOrientation(Point3d pnt, Vector3d vY, ROI3D roi)
  {

    // Now reorient along this orientation
    Vector3d baseY = m_Orientation.getOrientation(m_ModuleKey).m_BaseY;
    // The current Y base vector is taken from the orientation or, with a cross orientation, from
    // its cross-rotated X view.
    if (m_Orientation instanceof CrossCubeOrientation)
      baseY = ((CrossCubeOrientation) m_Orientation).getOrientation(CrossCubeOrientation.DIR_X).getCrossY();

    // Current tilt of that vector about X as atan(z / -y). When y is near zero, 0 or π/2 is used
    // depending on the sign of z.
    double angleNow = Math.abs(baseY.y) > 0.00001
        ? Math.atan(baseY.z / -baseY.y)
        : baseY.z > 0 ? 0 : Math.PI*0.5;

    // Target tilt from vY as atan(y / z). Example: vY (0,1,1)/√2 gives π/4. The view is rotated by
    // the difference between the two tilts.
    double angle = Math.abs(vY.z) > 0.00001 ? Math.atan(vY.y / vY.z) : vY.y > 0 ? 0 : Math.PI*0.5;

    m_Orientation.rotate(CubeOrientation.DIR_X, angle - angleNow, true);

    Vector3d sliceCenter = m_Orientation.getCenter(CrossCubeOrientation.DIR_X);
    double defSliceCenterY = m_Orientation.getSize(CrossCubeOrientation.DIR_Y) / 2.0;
    double defSliceCenterZ = m_Orientation.getSize(CrossCubeOrientation.DIR_Z) / 2.0;

    Point3d pnt2 = pnt;

    // pnt2 is the caller's point itself, so the caller's object is shifted by the slice-centre
    // offset.
    pnt2.x -= (sliceCenter.y - defSliceCenterY);
    pnt2.y -= (sliceCenter.z - defSliceCenterZ);

    // Convert the logical slice location into a valid slice location,
    // including 3D mirrors
    Point3d p1 = new Point3d(calcRefSlicesSmooth(new Point3d(pnt2.x, pnt2.y, pnt2.z)));
    changeRefSlicesRawSmooth(p1);
  }

  /**
   * Given the value of an unmodified focus point, this function calculates the position of the smooth focus point.
   */
  private Point3d calcRefSlicesSmooth(Point3d p)
  {
    // Needs a CrossCubeOrientation and throws ClassCastException otherwise. When the cross is
    // rotated, it puts the point in this slice and undoes the rotation; otherwise it returns the
    // point unchanged.
    if (m_Dir == CubeOrientation.DIR_X)
    {
      if (((CrossCubeOrientation) m_Orientation).crossRotated())
      {
        Point3d crossRotatedPnt = new Point3d(m_Slice, p.x, p.y);
        crossRotatedPnt = ((CrossCubeOrientation) m_Orientation).getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
        return crossRotatedPnt;
      }
      return p;
    }
    if (m_Dir == CubeOrientation.DIR_Y)
    {
      if (((CrossCubeOrientation) m_Orientation).crossRotated())
      {
        Point3d crossRotatedPnt = new Point3d(p.x, m_Slice, p.y);
        crossRotatedPnt = ((CrossCubeOrientation) m_Orientation).getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
        return crossRotatedPnt;
      }
      return p;
    }
    if (m_Dir == CubeOrientation.DIR_Z)
    {
      if (((CrossCubeOrientation) m_Orientation).crossRotated())
      {
        Point3d crossRotatedPnt = new Point3d(p.x, p.y, m_Slice);
        crossRotatedPnt = ((CrossCubeOrientation) m_Orientation).getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
        return crossRotatedPnt;
      }
      return p;
    }
    return p;
  }

  /**
   * Sends fractional slice positions to the two other modules, with changeOn false to mark a
   * finished change. An unrotated point is 2D (x, y); a cross-rotated point is 3D, so its two
   * in-plane volume axes are used.
   */
  private void changeRefSlicesRawSmooth(Point3d p)
  {
    boolean changeOn = false;
    if (m_Dir == CubeOrientation.DIR_X)
    {
      if (((CrossCubeOrientation) m_Orientation).crossRotated())
      {
        m_ActionController.sliceChange(Constant3D.getCoronalOfThisModule(m_ModuleKey), p.y, changeOn);
        m_ActionController.sliceChange(Constant3D.getAxialOfThisModule(m_ModuleKey), p.z, changeOn);
      }
      else
      {
        m_ActionController.sliceChange(Constant3D.getCoronalOfThisModule(m_ModuleKey), p.x, changeOn);
        m_ActionController.sliceChange(Constant3D.getAxialOfThisModule(m_ModuleKey), p.y, changeOn);
      }
    }
    else if (m_Dir == CubeOrientation.DIR_Y)
    {
      if (((CrossCubeOrientation) m_Orientation).crossRotated())
      {
        m_ActionController.sliceChange(Constant3D.getSagittalOfThisModule(m_ModuleKey), p.x, changeOn);
        m_ActionController.sliceChange(Constant3D.getAxialOfThisModule(m_ModuleKey), p.z, changeOn);
      }
      else
      {
        m_ActionController.sliceChange(Constant3D.getSagittalOfThisModule(m_ModuleKey), p.x, changeOn);
        m_ActionController.sliceChange(Constant3D.getAxialOfThisModule(m_ModuleKey), p.y, changeOn);
      }
    }
    else if (m_Dir == CubeOrientation.DIR_Z)
    {
      if (((CrossCubeOrientation) m_Orientation).crossRotated())
      {
        m_ActionController.sliceChange(Constant3D.getSagittalOfThisModule(m_ModuleKey), p.x, changeOn);
        m_ActionController.sliceChange(Constant3D.getCoronalOfThisModule(m_ModuleKey), p.y, changeOn);
      }
      else
      {
        m_ActionController.sliceChange(Constant3D.getSagittalOfThisModule(m_ModuleKey), p.x, changeOn);
        m_ActionController.sliceChange(Constant3D.getCoronalOfThisModule(m_ModuleKey), p.y, changeOn);
      }
    }
  }

  /**
   * Integer version: rounds cross-rotated coordinates to the nearest slice before sending, and
   * passes plain points unchanged.
   */
  private void changeRefSlicesRaw(Point p)
  {
    boolean changeOn = false;
    if (m_Dir == CubeOrientation.DIR_X)
    {
      if (((CrossCubeOrientation) m_Orientation).crossRotated())
      {
        Point3d crossRotatedPnt = new Point3d(m_Slice, p.x, p.y);
        crossRotatedPnt = ((CrossCubeOrientation) m_Orientation).getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
        m_ActionController.sliceChange(Constant3D.getCoronalOfThisModule(m_ModuleKey), (int) (crossRotatedPnt.y + 0.5), changeOn);
        m_ActionController.sliceChange(Constant3D.getAxialOfThisModule(m_ModuleKey), (int) (crossRotatedPnt.z + 0.5), changeOn);
      }
      else
      {
        m_ActionController.sliceChange(Constant3D.getCoronalOfThisModule(m_ModuleKey), p.x, changeOn);
        m_ActionController.sliceChange(Constant3D.getAxialOfThisModule(m_ModuleKey), p.y, changeOn);
      }
    }
    else if (m_Dir == CubeOrientation.DIR_Y)
    {
      if (((CrossCubeOrientation) m_Orientation).crossRotated())
      {
        Point3d crossRotatedPnt = new Point3d(p.x, m_Slice, p.y);
        crossRotatedPnt = ((CrossCubeOrientation) m_Orientation).getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
        m_ActionController.sliceChange(Constant3D.getSagittalOfThisModule(m_ModuleKey), (int) (crossRotatedPnt.x + 0.5), changeOn);
        m_ActionController.sliceChange(Constant3D.getAxialOfThisModule(m_ModuleKey), (int) (crossRotatedPnt.z + 0.5), changeOn);
      }
      else
      {
        m_ActionController.sliceChange(Constant3D.getSagittalOfThisModule(m_ModuleKey), p.x, changeOn);
        m_ActionController.sliceChange(Constant3D.getAxialOfThisModule(m_ModuleKey), p.y, changeOn);
      }
    }
    else if (m_Dir == CubeOrientation.DIR_Z)
    {
      if (((CrossCubeOrientation) m_Orientation).crossRotated())
      {
        Point3d crossRotatedPnt = new Point3d(p.x, p.y, m_Slice);
        crossRotatedPnt = ((CrossCubeOrientation) m_Orientation).getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
        m_ActionController.sliceChange(Constant3D.getSagittalOfThisModule(m_ModuleKey), (int) (crossRotatedPnt.x + 0.5), changeOn);
        m_ActionController.sliceChange(Constant3D.getCoronalOfThisModule(m_ModuleKey), (int) (crossRotatedPnt.y + 0.5), changeOn);
      }
      else
      {
        m_ActionController.sliceChange(Constant3D.getSagittalOfThisModule(m_ModuleKey), p.x, changeOn);
        m_ActionController.sliceChange(Constant3D.getCoronalOfThisModule(m_ModuleKey), p.y, changeOn);
      }
    }
  }

  /**
   * Undoes mirroring in screen pixels before dividing by the scale. Example: width 256, scale 2,
   * m_WDir -1 and x 100 give 512 − 100 = 412, then 206.
   */
  private void changeRefSlices(Point pnt)
  {
    Point p = new Point(pnt.x, pnt.y);
    if (m_WDir < 0)
    {
      p.x = (int) (m_Width * m_ScaleFactor) - pnt.x;
    }
    if (m_HDir < 0)
    {
      p.y = (int) (m_Height * m_ScaleFactor) - pnt.y;
    }
    p.x = (int) (p.x / m_ScaleFactor);
    p.y = (int) (p.y / m_ScaleFactor);

    changeRefSlicesRaw(p);
  }

  @Override
  public void handleMouseMove(UserActionAdapter e)
  {
    super.handleMouseMove(e);
    Point pnt = e.getPoint();
    m_CurrentMousePos = new Point(pnt.x - BORDER, pnt.y - BORDER);
    m_CropResize = false;
    m_CropDrag = false;
    // Crop mode hit test. The interior is tested first and wins. Corners are then tested in turn
    // and a later match overrides an earlier one; each stores the opposite corner as the resize
    // anchor. The 5x5 handles are drawn at origin − 2, and the hit zone is ±5 pixels around that.
    if (m_CurrentActionMode == 11)
    {
      m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      double px = m_CropOriginX + m_Xoffset - 2;
      double py = m_CropOriginY + m_Yoffset - 2;
      // Interior test with a 5 pixel margin. Example: origin (20,30), offsets (50,10) and width
      // 100 give px 68, so x must lie in 74..161.
      if (pnt.x > px + 5 && pnt.y > py + 5 && pnt.x < px + m_CropW - 1 - 5 && pnt.y < py + m_CropH - 1 - 5)
      {
        m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        m_CropDrag = true;
        m_CropResizeX = pnt.x;
        m_CropResizeY = pnt.y;
        return;
      }

      if (pnt.x >= px - 5 && pnt.x <= px + 5 && pnt.y >= py - 5 && pnt.y <= py + 5)
      {
        m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
        m_CropResize = true;
        m_CropResizeX = m_CropOriginX + m_Xoffset + m_CropW - 1;
        m_CropResizeY = m_CropOriginY + m_Yoffset + m_CropH - 1;
      }
      px = m_CropOriginX + m_Xoffset - 2 + m_CropW - 1;
      py = m_CropOriginY + m_Yoffset - 2 + m_CropH - 1;
      if (pnt.x >= px - 5 && pnt.x <= px + 5 && pnt.y >= py - 5 && pnt.y <= py + 5)
      {
        m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        m_CropResize = true;
        m_CropResizeX = m_CropOriginX + m_Xoffset;
        m_CropResizeY = m_CropOriginY + m_Yoffset;
      }
      px = m_CropOriginX + m_Xoffset - 2;
      py = m_CropOriginY + m_Yoffset - 2 + m_CropH - 1;
      if (pnt.x >= px - 5 && pnt.x <= px + 5 && pnt.y >= py - 5 && pnt.y <= py + 5)
      {
        m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
        m_CropResize = true;
        m_CropResizeX = m_CropOriginX + m_Xoffset + m_CropW - 1;
        m_CropResizeY = m_CropOriginY + m_Yoffset;
      }
      px = m_CropOriginX + m_Xoffset - 2 + m_CropW - 1;
      py = m_CropOriginY + m_Yoffset - 2;
      if (pnt.x >= px - 5 && pnt.x <= px + 5 && pnt.y >= py - 5 && pnt.y <= py + 5)
      {
        m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
        m_CropResize = true;
        m_CropResizeX = m_CropOriginX + m_Xoffset;
        m_CropResizeY = m_CropOriginY + m_Yoffset + m_CropH - 1;
      }

    }
    else if (m_CurrentActionMode == 21)
    {

      // Mode 21 hover: finds the nearest tracking marker within 5.875 mm, converted to voxels.
      // Example: at 0.25 mm per voxel the radius is 23.5 voxels. The result is cleared first, so
      // moving away removes it.
      ArrayList<Point3d> markers = new ArrayList<Point3d>();
      if (m_LowerJawTrackingMarkerPoints != null)
      {
        markers.addAll(m_LowerJawTrackingMarkerPoints.getMarkers());
      }
      if (m_UpperJawTrackingMarkerPoints != null)
      {
        markers.addAll(m_UpperJawTrackingMarkerPoints.getMarkers());
      }
      if (markers.size() > 0)
      {
        // Find the marker point under the mouse, which a click would delete

        // First, map from screen to voxel
        Point3d voxel = null;
        try
        {
          voxel = mapPointFromScreenToVoxel(e.getPoint());
        }
        catch (Exception e1)
        {
          RxLogWriter.LOG.error(e1);
        }
        if (voxel != null)
        {
          float radiusInVoxels = (float) (5.875 / m_PixelSize_mm);
          m_JTMarkerBeingPointed = null;
          double minDist = Double.MAX_VALUE;
          for (Point3d marker : markers)
          {
            double distance = marker.distance(voxel);
            if (distance < radiusInVoxels && distance < minDist)
            {
              m_JTMarkerBeingPointed = marker;
              minDist = distance;
            }
          }

          if (m_JTMarkerBeingPointed != null)
          {
            RxLogWriter.LOG.debug("Coordinates of sphere pointed in voxels:");
            RxLogWriter.LOG.debug("x = " + m_JTMarkerBeingPointed.getX());
            RxLogWriter.LOG.debug("y = " + m_JTMarkerBeingPointed.getY());
            RxLogWriter.LOG.debug("z = " + m_JTMarkerBeingPointed.getZ());
          }
        }
      }
    }
    int x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
    int y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
    // Readout position. The image edge itself counts (<=), and in mode 22 any position counts so
    // the brush still works outside the image.
    if ((x >= 0 && x <= m_Width && y >= 0 && y <= m_Height) ||
    // Make sure cursor is visible even when fully out of bounds for custom segmentations
        m_CurrentActionMode == 22)
    {
      if (m_WDir < 0)
        x = m_Width - x;
      if (m_HDir < 0)
        y = m_Height - y;
      if (Constant3D.sagittalModule(m_ModuleKey))
      {
        m_CurrX = m_Slice;
        m_CurrY = x;
        m_CurrZ = y;
      }
      else if (Constant3D.coronalModule(m_ModuleKey))
      {
        m_CurrX = x;
        m_CurrY = m_Slice;
        m_CurrZ = y;
      }
      else if (Constant3D.axialModule(m_ModuleKey))
      {
        m_CurrX = x;
        m_CurrY = y;
        m_CurrZ = m_Slice;
      }
      // Create and rotate current cursor position
      Point3d cursorPoint = new Point3d(m_CurrX, m_CurrY, m_CurrZ);

      // The coordinates shown are rounded before rotation; m_Curr* and the HU lookup use the
      // rotated point.
      m_CoordX = (int) (cursorPoint.x + 0.5);
      m_CoordY = (int) (cursorPoint.y + 0.5);
      m_CoordZ = (int) (cursorPoint.z + 0.5);
      cursorPoint = m_Orientation.getRotationMatrix(m_Dir).rotatePnt(cursorPoint);
      m_CurrX = (int) (cursorPoint.x + 0.5);
      m_CurrY = (int) (cursorPoint.y + 0.5);
      m_CurrZ = (int) (cursorPoint.z + 0.5);
      try
      {
        m_HU = m_ImageController.getHU3x3(cursorPoint, m_Dir);
      }
      catch (Exception ex)
      {
        RxLogWriter.LOG.error(ex);
      }
      // Repaints only on plain moves while no regenerate is running, to keep the readout current
      // without slowing drags.
      if (!e.isLeftDown() && !e.isRightDown())
      {
        if (!m_RegenerateRunning)
        {
          m_Painter.repaint();
        }
      }
    }
  }

  public int getSlice()
  {
    return m_Slice;
  }

  @Override
  public void paintPanel(Graphics g)
  {
    // Skips painting while not showing, unless the panel is an MPR panel.
    if (!m_Painter.isShowing() && !isMPR())
    {
      return;
    }

    if (m_Image != null && isGenerationState())
    {
      Graphics2D g2 = (Graphics2D) g;

      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
      g2.setFont(RomexisLookAndFeel.getFont());
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

      if (m_ScaleCopy == null || m_ResetScaleCopy)
      {
        generateScaleCopy();
      }
      // For a second cube shown transparently, the image is blended using transparency, threshold
      // and colour tables; otherwise it is drawn as is. m_Quickshot draws an inverted copy in both
      // cases.
      if (m_CubeId > 0 && m_ImageController.imageAvailable(1) && (m_Painter.isCubeTransparent()))
      {
        // Use a transparent version for the second cube

        g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_Image)
            : ImageTools.createTransparentImage(m_Image, m_ImageController.getTransparency(), m_ImageController.getMinThreshold(),
                m_ImageController.getRGBLookupTable(), m_ImageController.getComparePseudoPoints(), m_ImageController.getComparePseudoColors()),
            0, 0, null);
      }
      else
      {
        g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_Image) : m_Image, 0, 0, null);
      }

      super.paintPanel(g);
    }
  }

  /**
   * Checks whether the voxel nearest to p is set in the binary image
   */
  public boolean isInside(short[][] binaryImage, int xs, int ys, int zs, Vector3d p)
  {
    // The bounds stop one below each size, so rounding by +0.5 stays inside the array. Example: xs
    // 100 and x 98.6 pass and round to 99.
    if (p.x < 0 || p.y < 0 || p.z < 0 || p.x >= xs - 1 || p.y >= ys - 1 || p.z >= zs - 1)
      return false;
    int x_int = (int) (p.x + 0.5);
    int y_int = (int) (p.y + 0.5);
    int z_int = (int) (p.z + 0.5);
    // Each z slice is stored row by row, so voxel (3,2) with xs 100 sits at index 203.
    int ix = xs * y_int + x_int;
    if (binaryImage[z_int][ix] > 0)
      return true;
    return false;
  }

  /**
   * Paints the level-set interior as a translucent overlay by testing every screen pixel. It maps
   * the corner and one-pixel steps in x and y to voxels once, then walks linearly, which assumes
   * the screen-to-voxel mapping is affine. Any exception skips the overlay.
   */
  public void rasterizeLevelSetSegmentationPhiVolume(final Graphics g, final LevelSetSegmentation lss, final int xOffset, final int yOffset, final int xSize, final int ySize,
      final int R, final int G, final int B)
  {
    try
    {
      final BufferedImage i = new BufferedImage(xSize, ySize, BufferedImage.TYPE_INT_ARGB);
      final int[] pixels = ((DataBufferInt) i.getRaster().getDataBuffer()).getData();

      final Vector3d corner = new Vector3d(mapPointFromScreenToVoxel(new Point(xOffset, yOffset)));
      final Vector3d xStride = new Vector3d(mapPointFromScreenToVoxel(new Point(xOffset + 1, yOffset)));
      xStride.sub(corner);
      final Vector3d yStride = new Vector3d(mapPointFromScreenToVoxel(new Point(xOffset, yOffset + 1)));
      yStride.sub(corner);

      int ix = 0;
      // Alpha 110 keeps the slice visible under the overlay.
      final int c = new Color(R, G, B, 110).getRGB();
      for (int y = 0; y < ySize; y++)
      {
        final Vector3d pos = new Vector3d(yStride);
        pos.scale(y);
        pos.add(corner);
        for (int x = 0; x < xSize; x++)
        {
          if (lss.isInside(pos))
          {
            pixels[ix] = c;
          }
          pos.add(xStride);
          ix++;
        }
      }
      g.drawImage(i, xOffset, yOffset, null);
    }
    catch (final Exception e)
    {
    }
  }

  /**
   * Overlay drawing order matters, since later layers cover earlier ones: scales, the brush or
   * crop frame, jaw results, accessories, airways, markers, landmarks, cursors, orientation labels
   * and title.
   */
  @Override
  public void paintOverlay(Graphics g)
  {
    Graphics2D g2 = (Graphics2D) g;

    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

    paintScale(g2, regenScaleFactor, false, true);

    // Mode 24 shows the level-set overlay. Its brush circle radius is the control radius × scale ÷
    // pixel size.
    if (m_CurrentActionMode == 24 && m_ActionController.getLevelSetSegmentationController() != null
        && m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation() != null)
    {
      rasterizeLevelSetSegmentationPhiVolume(g, m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation(), 0, 0, m_Painter.getWidth(),
          m_Painter.getHeight(), 0xff, 0x33, 0xff);
      // The circle is drawn only while the mouse is over the panel with the hidden cursor, so it
      // replaces the pointer.
      if (m_MouseOn && m_Painter.getCursor().equals(emptyCursor))
      {
        g.setColor(m_ToothSegmentationCircleColor);
        double r = m_ActionController.getLevelSetSegmentationController().getControlRadius(m_ScaleFactor) * m_ScaleFactor / m_ImageController.getPixelSizeMM();
        g.drawOval((int) (m_CurrentMousePos.x - r), (int) (m_CurrentMousePos.y - r), (int) (2 * r), (int) (2 * r));
      }
    }
    else if (m_CurrentActionMode == 22)
    {
      if (m_MouseOn && m_Painter.getCursor().equals(emptyCursor))
      {
        g.setColor(m_JawLimitCircleColor);
        // Mode 22 uses the limiting radius directly as screen pixels; the press handlers divide
        // the same value by the scale to get voxels.
        double r = m_ActionController.getJawSegmentationLimitingRadius(m_ScaleFactor);
        g.drawOval((int) (m_CurrentMousePos.x - r), (int) (m_CurrentMousePos.y - r), (int) (2 * r), (int) (2 * r));
      }
    }
    else if (m_CurrentActionMode == 11)
    {
      // Four translucent dark bands cover everything outside the crop rectangle: above, below,
      // left and right.
      g.setColor(new Color(0, 0, 0, 50));
      g.fillRect(m_Xoffset, m_Yoffset, m_Painter.getWidth(), (int) (m_CropOriginY - m_Yoffset));
      g.fillRect(m_Xoffset, (int) (m_CropOriginY + m_Yoffset + m_CropH), m_Painter.getWidth(), (int) (m_Painter.getHeight() - (m_CropOriginY + m_Yoffset + m_CropH)));

      g.fillRect(0, (int) (m_Yoffset + m_CropOriginY - 1), (int) (m_CropOriginX + m_Xoffset), (int) m_CropH + 1);
      g.fillRect((int) (m_CropOriginX + m_Xoffset + m_CropW), (int) (m_Yoffset + m_CropOriginY - 1), (int) (m_Painter.getWidth() - (m_CropOriginX + m_Xoffset + m_CropW)),
          (int) m_CropH + 1);
      // Faint guide lines extend the crop edges across the panel when the rectangle is not empty.
      if (m_CropW > 0 && m_CropH > 0)
      {
        g.setColor(new Color(255, 255, 255, 40));
        g.drawLine((int) (m_CropOriginX + m_Xoffset), 0, (int) (m_CropOriginX + m_Xoffset), m_Painter.getHeight());
        g.drawLine((int) (m_CropOriginX + m_Xoffset + m_CropW - 1), 0, (int) (m_CropOriginX + m_Xoffset + m_CropW - 1), m_Painter.getHeight());
        g.drawLine(0, (int) (m_CropOriginY + m_Yoffset), m_Painter.getWidth(), (int) (m_CropOriginY + m_Yoffset));
        g.drawLine(0, (int) (m_CropOriginY + m_Yoffset + m_CropH - 1), m_Painter.getWidth(), (int) (m_CropOriginY + m_Yoffset + m_CropH - 1));
      }
      g.setColor(Color.WHITE);
      g.drawRect((int) (m_CropOriginX + m_Xoffset), (int) (m_CropOriginY + m_Yoffset), (int) (m_CropW - 1), (int) (m_CropH - 1));
      g.setColor(Color.GRAY);
      // The grey 5x5 handles sit 2 pixels up and left of each corner, matching handleMouseMove's
      // hit zones.
      g.fillRect((int) (m_CropOriginX + m_Xoffset - 2), (int) (m_CropOriginY + m_Yoffset - 2), 5, 5);
      g.fillRect((int) (m_CropOriginX + m_Xoffset - 2 + m_CropW - 1), (int) (m_CropOriginY + m_Yoffset - 2 + m_CropH - 1), 5, 5);
      g.fillRect((int) (m_CropOriginX + m_Xoffset - 2), (int) (m_CropOriginY + m_Yoffset - 2 + m_CropH - 1), 5, 5);
      g.fillRect((int) (m_CropOriginX + m_Xoffset - 2 + m_CropW - 1), (int) (m_CropOriginY + m_Yoffset - 2), 5, 5);
    }
    paintJawSegmentationResults(g2);
    paintAccessories(g2, regenXoffset, regenYoffset, false, true);
    paintAirwaysOverlay(g2);
    paintMarkerPoints(g2);
    paintCephPoints(g2);

    // Cursor lines use a thin 0.5 stroke, and the previous stroke is restored afterwards.
    Stroke old_stroke = g2.getStroke();
    g2.setStroke(new BasicStroke(0.5f));

    paintCursors(g2, regenScaleFactor, regenXoffset, regenYoffset, false, true, null);

    g2.setStroke(old_stroke);

    paintOrientationLabels(g2, m_Painter.getWidth() - 19, m_Painter.getHeight());

    // The title is drawn twice, offset by one pixel, as a black shadow under the primary colour.
    if (!m_ClearView && m_ShowTitle)
    {
      Font f = g.getFont();
      g.setFont(f.deriveFont(Font.BOLD, 12));
      g.setColor(Color.BLACK);
      g.drawString(m_Title, 13, 22);
      g.setColor(m_Orientation.getPrimaryColor(m_Color));
      g.drawString(m_Title, 12, 21);
      g.setFont(f);
    }
  }

  /**
   * Shows Ceph/Dento/BoneAnatoms Points in viewers.
   */
  protected void paintCephPoints(Graphics2D g2)
  {
    // Draws nothing when there are no landmarks or when showing them is turned off.
    if (m_CephPoints == null || m_CephPoints.size() <= 0 || !m_ActionController.getShowCephPoints())
    {
      return;
    }
    for (final Map.Entry<AnatomicLandmark, Point3d> entry : m_CephPoints.entrySet())
    {
      paintCephPoint(g2, entry.getValue(), entry.getKey().getName(), entry.getKey().getColor());
    }
  }

  /**
   * <p>
   * Shows all root point in viewers.
   * </p>
   */
  protected void paintRootPoints(Graphics2D g2)
  {
    // Labels each root tip with the text inside parentheses if the name has them, plus the
    // measurement result. Example: name "Root (R1)" with result "12 mm" gives "R1: 12 mm".
    if (m_RootPoints == null || m_RootPoints.size() <= 0 || !m_ActionController.getShowRootPoints())
    {
      return;
    }

    for (final Map.Entry<AnatomicLandmark, Point3d> entry : m_RootPoints.entrySet())
    {
      AnatomicLandmark al = entry.getKey();
      final String text = al.getName();
      final String result = al.getCAnnotation().getMeasurementResult();
      String textplusresult = text;
      if (text.contains("(") && text.contains(")"))
      {
        textplusresult = text.substring(text.indexOf("(") + 1, text.indexOf(")"));
      }
      if (!result.isEmpty())
      {
        textplusresult += ": " + result;
      }
      paintCephPoint(g2, entry.getValue(), textplusresult, entry.getKey().getColor());
    }

  }

  /**
   * <p>
   * Shows a single ceph point in viewers.
   * </p>
   * 
   * @param g2 - graphics reference
   * @param p - point
   * @param text - text which will be painted beside the point
   * @param color - color of the point
   */
  protected void paintCephPoint(Graphics2D g2, Point3d p, String text, Color color)
  {
    try
    {
      final Font measFont = new Font("Arial", Font.PLAIN, 17);
      g2.setFont(measFont);
      g2.setColor(color);

      Point3d projectedPoint = projectVoxelPointToScreen(p);

      // A landmark is drawn only within 1.5 mm of the slice, measured by the projected depth in
      // voxels. The disc shrinks with distance, truncated to whole voxels. Example: 0.25 mm pixels
      // give 6 voxels, and depth 2 gives radius 4.
      double distanceThresholdInner = 1.5 / m_ImageController.getPixelSizeMM();
      if (Math.abs(projectedPoint.z) < distanceThresholdInner)
      {
        double rInner = (int) (distanceThresholdInner - Math.abs(projectedPoint.z));

        Ellipse2D ellipse = new Ellipse2D.Double();
        ellipse.setFrame((int) ((projectedPoint.x - rInner) * m_ScaleFactor), (int) ((projectedPoint.y - rInner) * m_ScaleFactor),
            (int) (2 * rInner * m_ScaleFactor), (int) (2 * rInner * m_ScaleFactor));

        g2.setColor(color);
        g2.fill(ellipse);
        g2.setColor(Color.BLACK);
        g2.draw(ellipse);

        // Drawn with a one-pixel black shadow, and only the part in parentheses is shown when
        // present.
        if (text.contains("(") && text.contains(")"))
        {
          text = text.substring(text.indexOf("(") + 1, text.indexOf(")"));
        }
        g2.setColor(Color.BLACK);
        g2.drawString("  " + text, (int) (projectedPoint.x * m_ScaleFactor + 1), (int) (projectedPoint.y * m_ScaleFactor + 1));
        g2.setColor(color);
        g2.drawString("  " + text, (int) (projectedPoint.x * m_ScaleFactor), (int) (projectedPoint.y * m_ScaleFactor));

      }

    }
    catch (Exception e)
    {
      RxLogWriter.LOG.catching(e);
    }
  }

  @Override
  protected void paintAnnotations(final Graphics2D g2, int w, int h, boolean print, boolean color, double scale)
  {
    if (m_ShowAnnotations)
    {
      super.paintAnnotations(g2, w, h, print, color, scale);
      // The current free region is drawn with the annotations, but only while annotations are
      // shown.
      if (m_CurrentFree2DROI != null)
      {
        m_CurrentFree2DROI.drawOnImage(g2, false, print, color, regenScaleFactor);
      }
    }
  }

  @Override
  protected void paintJawSegmentations(Graphics2D g2d, int w, int h, boolean print, boolean color, double scale)
  {
    // Hidden in jaw segmentation mode, where paintJawSegmentationResults draws its own overlay.
    // Only visible jaws are drawn.
    if (m_JawSegmentationMode)
      return;
    if (m_SegmentedJaws != null)
    {
      for (int i = 0; i < m_SegmentedJaws.size(); i++)
      {
        STLImplant2D jaw = m_SegmentedJaws.get(i);
        if (jaw.isVisible())
        {
          jaw.drawOnImage(g2d, w, h, print, color, scale, false, 0);
        }
      }
    }
  }

  private boolean isCurrentlyViewingROI(ROI3D roi)
  {
    // Panels other than sagittal always count as viewing. On sagittal, a saved view whose name
    // starts with this ROI's annotation number before ':' must have its centre within 0.5 of the
    // current centre on each axis. The ROI's control points 0 to 3 must also project along the
    // width direction.
    if (!getModuleKey().equals("X"))
      return true;
    try
    {
      final LinkedList<CView3d> views = m_ImageController.getViews(true);
      for (final CView3d v : views)
      {
        // Names that do not start with a number throw inside the inner try and are skipped.
        String[] parts = v.getViewName().split(":");
        if (parts.length >= 1)
          try
          {
            int annoNbr = Integer.parseInt(parts[0]);
            if (annoNbr == roi.getAnnotationNumber())
            {
              // The view center must match the current center
              Vector3d c = m_Orientation.getCenter(CubeOrientation.DIR_X);
              View3d v3d = v.getView3d();
              if (Math.abs(v3d.getCenterX() - c.x) < 0.5 && Math.abs(v3d.getCenterY() - c.y) < 0.5 && Math.abs(v3d.getCenterZ() - c.z) < 0.5)
              {
                // Additionally check for orientation
                Point3d[] pnts = roi.getCtrlPoints();
                if (pnts != null && pnts.length >= 8)
                {
                  Point3d p0 = projectVoxelPointToScreen(pnts[0]);
                  Point3d p1 = projectVoxelPointToScreen(pnts[3]);
                  p1.sub(p0);
                  Vector3d vY = new Vector3d(p1);
                  vY.normalize();
                  // Requires near-exact alignment: the unit direction times m_WDir must exceed
                  // 0.9999.
                  if (m_WDir * vY.x > 0.9999)
                    return true;
                  return false;
                }
              }
              return false;
            }
          }
          catch (final Exception e)
          {
          }
      }
      return false;
    }
    catch (final Exception e)
    {
      return false;
    }
  }

  /**
   * Paints the areas as an overlay
   */
  private void paintAirwaysOverlay(final Graphics2D g2d)
  {
    try
    {
      // Draws the airway overlay of each type-17 region this view currently shows. Any exception
      // stops the whole overlay silently.
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      for (int i = 0; i < m_2DRegions.size(); i++)
      {
        Region2D region2d = m_2DRegions.get(i);
        if (region2d.getROI3D() != null && region2d.getROI3D().getType() == 17)
        {
          ROI3D roi = region2d.getROI3D();
          if (isCurrentlyViewingROI(roi))
          {

            // If the user progressively selects a new ROI, the
            // focus for this ROI may not have yet been set
            if (roi.getFocusPositionOnAirwaysSpline() < 0)
            {
              // A ROI without a focus gets the index of its smallest cross-section area.
              float minArea = 9999.9f;
              int minPos = 0;
              for (int p = 0; p < roi.getAirwaysAreas().length; p++)
              {
                if (roi.getAirwaysAreas()[p] < minArea)
                {
                  minPos = p;
                  minArea = roi.getAirwaysAreas()[p];
                }
              }
              roi.setFocusPositionOnAirwaysSpline(minPos);
            }
            // Converts the area from voxels to mm² with the squared pixel size. Example: 80 voxels
            // at 0.3 mm give 7.2, shown as "7 mm²".
            double area = roi.getAirwaysAreas()[roi.getFocusPositionOnAirwaysSpline()] * (m_ImageController.getPixelSizeMM() * m_ImageController.getPixelSizeMM());

            Stroke oldStroke = g2d.getStroke();
            Color oldColor = g2d.getColor();

            Point3d[] spline = roi.getAirwaysHiResSpline3D();

            if (getModuleKey().equals("X"))
            {
              g2d.setStroke(new BasicStroke(0.75f));
              g2d.setColor(new Color(1f, 1f, 0f, 0.25f));

              // On sagittal the whole spline is drawn as faint yellow segments, with a ring at the
              // focus and the area label 50 pixels to the right joined by a leader line.
              for (int j = 1; j < spline.length; j++)
              {
                Point3d p1 = projectVoxelPointToScreen(spline[j]);
                Point3d p0 = projectVoxelPointToScreen(spline[j - 1]);
                Shape l = new Line2D.Double(p0.x * m_ScaleFactor, p0.y * m_ScaleFactor, p1.x * m_ScaleFactor, p1.y * m_ScaleFactor);
                g2d.draw(l);
              }

              Point3d pnt3d = spline[roi.getFocusPositionOnAirwaysSpline()];
              Point3d pnt = projectVoxelPointToScreen(pnt3d);
              g2d.setColor(Color.YELLOW);
              g2d.setStroke(new BasicStroke(2f));
              g2d.drawOval((int) (pnt.x * m_ScaleFactor) - 6, (int) (pnt.y * m_ScaleFactor) - 6, 12, 12);
              g2d.setStroke(new BasicStroke(0.75f));

              g2d.setColor(Color.BLACK);
              g2d.drawString((int) (area + 0.5) + " mm\u00B2", (int) (pnt.x * m_ScaleFactor) + 6 + 50 + 1, (int) (pnt.y * m_ScaleFactor) + 4 + 1);

              g2d.setColor(Color.YELLOW);
              g2d.drawString((int) (area + 0.5) + " mm\u00B2", (int) (pnt.x * m_ScaleFactor) + 6 + 50, (int) (pnt.y * m_ScaleFactor) + 4);

              g2d.setColor(new Color(1f, 1f, 0f, 0.25f));
              g2d.drawLine((int) (pnt.x * m_ScaleFactor) + 6, (int) (pnt.y * m_ScaleFactor), (int) (pnt.x * m_ScaleFactor) + 6 + 50 - 3, (int) (pnt.y * m_ScaleFactor));
            }
            else if (getModuleKey().equals("Z"))
            {
              // On axial the label shows the range of areas over the lookups this region used,
              // indexed from the end of the area array. Example: length 100 and lookup 0 give
              // index 99.
              if (region2d.getUsedLookupsSet().size() > 0)
              {
                Point3d pnt3d = spline[roi.getFocusPositionOnAirwaysSpline()];
                Point3d pnt = projectVoxelPointToScreen(pnt3d);
                double amin = 99999.9;
                double amax = -99999.9;
                int areas = roi.getAirwaysAreas().length;
                for (Integer i2 : region2d.getUsedLookupsSet())
                {
                  double candidate = roi.getAirwaysAreas()[areas - i2 - 1] * (m_ImageController.getPixelSizeMM() * m_ImageController.getPixelSizeMM());
                  amin = Math.min(amin, candidate);
                  amax = Math.max(amax, candidate);
                }
                String areaStr = "";
                // A single value is shown when both ends round to the same number, otherwise
                // "min-max".
                if ((int) (amax + 0.5) == (int) (amin + 0.5))
                  areaStr = (int) (amin + 0.5) + "";
                else
                  areaStr = (int) (amin + 0.5) + "-" + (int) (amax + 0.5);
                areaStr += " mm\u00B2";
                int textWidth = g2d.getFontMetrics().stringWidth(areaStr);
                int x = (int) (pnt.x * m_ScaleFactor) - textWidth / 2;
                int y = (int) (pnt.y * m_ScaleFactor) - (int) (20 * m_ScaleFactor);

                g2d.setStroke(new BasicStroke(0.75f));

                g2d.setColor(Color.BLACK);
                g2d.drawString(areaStr, x + 1, y + 1);

                g2d.setColor(Color.YELLOW);
                g2d.drawString(areaStr, x, y);

              }
            }

            g2d.setColor(oldColor);
            g2d.setStroke(oldStroke);
          }
        }
      }
    }
    catch (final Exception e)
    {
    }
  }

  private void paintMarkerPoints(Graphics2D g2d)
  {
    // Plain markers are hidden in jaw segmentation mode, and each set is drawn only if visible.
    if (m_JawSegmentationMode)
      return;

    if (m_LowerMarkerPoints != null && m_LowerMarkerPoints.isVisible())
    {
      g2d.setColor(m_LowerMarkerPoints.getColor());
      for (Point3d p : m_LowerMarkerPoints.getMarkers())
      {
        paintMarkerPoint(g2d, p, false);
      }
    }
    if (m_UpperMarkerPoints != null && m_UpperMarkerPoints.isVisible())
    {
      g2d.setColor(m_UpperMarkerPoints.getColor());
      for (Point3d p : m_UpperMarkerPoints.getMarkers())
      {
        paintMarkerPoint(g2d, p, false);
      }
    }
  }
  
  private void paintMarkerPoint(Graphics2D g2, Point3d p, boolean paintOnlyInner)
  {
    try
    {
      Point3d projectedPoint = projectVoxelPointToScreen(p);
      // A marker is drawn as a sphere cut by the slice: an inner disc within 0.5 mm, and an outer
      // ring of radius √(R² − z²) with R = 5.9 mm. Example: 0.2 mm pixels give R 29.5 voxels, and
      // depth 10 gives about 27.75.
      double distanceThresholdInner = 0.5 / m_ImageController.getPixelSizeMM();
      double distanceThresholdOuter = (2.95 + 2.95) / m_ImageController.getPixelSizeMM();
      if (Math.abs(projectedPoint.z) < distanceThresholdInner)
      {
        double rInner = (int) (distanceThresholdInner - Math.abs(projectedPoint.z));
        g2.fillOval((int) ((projectedPoint.x - rInner)*m_ScaleFactor), (int) ((projectedPoint.y - rInner)*m_ScaleFactor), (int)(2 * rInner *m_ScaleFactor), (int)(2 * rInner *m_ScaleFactor));
      }
      if (Math.abs(projectedPoint.z) < distanceThresholdOuter && !paintOnlyInner)
      {
        double rOuter = Math.sqrt(distanceThresholdOuter * distanceThresholdOuter - Math.abs(projectedPoint.z) * Math.abs(projectedPoint.z));
        //Draw ring
        Stroke orig = g2.getStroke();
        g2.setStroke(new BasicStroke(2.0f));
        g2.drawOval((int) ((projectedPoint.x - rOuter)*m_ScaleFactor), (int) ((projectedPoint.y - rOuter)*m_ScaleFactor), (int)(2 * rOuter *m_ScaleFactor), (int)(2 * rOuter *m_ScaleFactor));
        // The marker picked by handleMouseMove is filled solid to show that a click would delete
        // it.
        if(p == m_JTMarkerBeingPointed)
        {
          //Fill the pointed marker with solid color
          g2.fillOval((int) ((projectedPoint.x - rOuter)*m_ScaleFactor), (int) ((projectedPoint.y - rOuter)*m_ScaleFactor), (int)(2 * rOuter *m_ScaleFactor), (int)(2 * rOuter *m_ScaleFactor));
          
        }
        g2.setStroke(orig);
      }
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.catching(e);
    }
  }
  private void paintJawSegmentationResults(final Graphics2D g2)
  {
    // Draws only in jaw segmentation mode: tracking markers, then the cut images scaled to the
    // current scale on every paint.
    if (!m_JawSegmentationMode)
      return;

    if (m_LowerJawTrackingMarkerPoints != null)
    {
      g2.setColor(m_LowerJawTrackingMarkerPoints.getColor());
      for (Point3d p : m_LowerJawTrackingMarkerPoints.getMarkers())
      {
        paintMarkerPoint(g2, p, false);
      }
    }
    if (m_UpperJawTrackingMarkerPoints != null)
    {
      g2.setColor(m_UpperJawTrackingMarkerPoints.getColor());
      for (Point3d p : m_UpperJawTrackingMarkerPoints.getMarkers())
      {
        paintMarkerPoint(g2, p, false);
      }
    }
    // The limiting image shows only in modes 22 and 27.
    if (m_JawTrackingLimitingImage != null && (m_CurrentActionMode == 22 || m_CurrentActionMode == 27))
    {
      BufferedImage img = ImageTools.scaleImage(m_JawTrackingLimitingImage, m_ScaleFactor, 1);
      g2.drawImage(img, m_Xoffset, m_Yoffset, null);
    }

    // Do not paint these if you are modifying the limiting volume
    if (m_CurrentActionMode != 22)
    {

      if (m_JawTrackingUpperSegmentationImage != null)
      {
        BufferedImage img = ImageTools.scaleImage(m_JawTrackingUpperSegmentationImage, m_ScaleFactor, 1);
        g2.drawImage(img, m_Xoffset, m_Yoffset, null);
      }
      if (m_JawTrackingLowerSegmentationImage != null)
      {
        BufferedImage img = ImageTools.scaleImage(m_JawTrackingLowerSegmentationImage, m_ScaleFactor, 1);
        g2.drawImage(img, m_Xoffset, m_Yoffset, null);
      }
    }
  }

  /**
   * Does nothing here, so the call in paintPanel has no effect for this panel.
   */
  @Override
  protected void generateScaleCopy()
  {
  }

  /**
   * <p>
   * Calculation of coordinates of scale copies.
   * </p>
   *
   * @return - coordinates of scale copies in BufferedImage
   */
  private int[] calculateScaleCoords()
  {
    // Builds destination and source rectangles {dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2}. While an
    // offset is zero or more, the whole image is used along that axis; otherwise the sub-image
    // fields are used.
    final Dimension size = m_Painter.getSize();
    final int m_ImageAreaWidth = size.width - 2 * BORDER;
    final int m_ImageAreaHeight = size.height - 2 * BORDER;
    final int m_ZoomedImageWidth = (int) (m_ScaleFactor * m_Image.getWidth());
    final int m_ZoomedImageHeight = (int) (m_ScaleFactor * m_Image.getHeight());

    int dx1 = BORDER;
    int dy1 = BORDER;
    int dx2 = m_ImageAreaWidth;
    int dy2 = m_ImageAreaHeight;

    int sx1 = m_SubImageXOff;
    int sy1 = m_SubImageYOff;
    int sx2 = m_SubImageXOff + m_SubImageWidth;
    int sy2 = m_SubImageYOff + m_SubImageHeight;

    if (m_Xoffset >= 0)
    {
      dx1 = m_Xoffset + BORDER;
      dx2 = m_Xoffset + m_ZoomedImageWidth;
      sx1 = 0;
      sx2 = m_Image.getWidth() - 1;
    }
    if (m_Yoffset >= 0)
    {
      dy1 = m_Yoffset + BORDER;
      dy2 = m_Yoffset + m_ZoomedImageHeight;
      sy1 = 0;
      sy2 = m_Image.getHeight() - 1;
    }
    final int[] coords = { dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2 };
    return coords;
  }

  @Override
  public Object[] getOrientationInfo()
  {
    // Returns orientation, direction and the two mirror signs, in that order.
    return new Object[] { m_Orientation, m_Dir, Integer.valueOf(m_WDir), Integer.valueOf(m_HDir) };
  }

  /**
   * <p>
   * Paints the scales along the panel edges.
   * </p>
   *
   * @param g - Graphics reference
   * @param scale - value of scale
   * @param print boolean value for print function
   */
  @Override
  public void paintScale(final Graphics2D g, final double scale, final boolean print, final boolean color)
  {
    // Scales are hidden in mode 30.
    if (m_CurrentActionMode == 30)
      return;

    paintScaleX(g, 0, regenXoffset, regenYoffset, 0, scale, color, 0, print);
    paintScaleY(g, 0, regenXoffset, regenYoffset, 0, scale, color, 0, print);
  }

  /**
   * <p>
   * Draws cursors for all views
   * </p>.
   *
   * @param g - graphic device where cursors shall be drawn by
   * @param color boolean - can be painted in gray scale or not
   */
  @Override
  public void paintCursors(final Graphics2D g, final double scale, final int xOffset, final int yOffset, final boolean print, final boolean color, final boolean [] hideList)
  {
    // Draws the cross cursor lines, except for surgery keys. While the mouse is over the panel it
    // also shows the HU readout (not for superimpose keys) and, for a single panel, the
    // coordinates.
    if (!Constant3D.keyOfSurgery(m_ModuleKey))
    {
      paintHorizontals(g, scale, xOffset, yOffset, print, color);
      paintVerticals(g, scale, xOffset, yOffset, print, color);
    }

    // HU value and coordinates under the mouse
    if(m_ShowNumbers && !print && m_MouseOn)
    {
     if (!Constant3D.keyOfSuperimpose(m_ModuleKey))
     {
      Font f = g.getFont();
      String str = ResImg3D.L_HU + " " + m_HU;
      g.setFont(f.deriveFont(Font.BOLD, 12));
      g.setColor(Color.BLACK);
      g.drawString(str, m_Painter.getWidth() - 80, m_Painter.getHeight() - 20);
      g.setColor(Color.WHITE);
      g.drawString(str, m_Painter.getWidth() - 80 - 1, m_Painter.getHeight() - 20 - 1);
      g.setFont(f);
     }

     
      if(m_VisibleCnt == 1)
      {
        g.setColor(m_Color);
        String s = m_CoordX+";"+m_CoordY+";"+m_CoordZ;
        int sxw = new JLabel(s).getPreferredSize().width;
        g.drawString(s, m_Painter.getWidth()-sxw-20, 21);
      }
    }

    // The panel number is 1-based: focus plus position plus 1. Example: focus 2 and position -1
    // give "2". For full-range prints the print position is shown instead.
    if (m_ShowNumbers && (m_VisibleCnt > 1 || m_FullRangePrint))
    {
      String str;
      if (m_FullRangePrint)
      {
        str = "" + m_FullRangePrintPosition;
      }
      else
      {
        str = "" + (m_Focus + m_Position + 1);
      }
      int strw = g.getFontMetrics().stringWidth(str);
      Color labelColor = color ? m_Color : Color.DARK_GRAY;
      int x, y;
      if (print)
      {
        x = (int) (m_Width * scale + 0.5) + xOffset - 8;
        y = yOffset + 15;
      }
      else
      {
        x = m_Painter.getWidth() - 27;
        y = 15;
      }
      CubeOrientation.paintOrdinalText(g, str, x - strw, y, labelColor);
    }
  }

  /**
   * <p>
   * Draws the cursor's colums except home clear.
   * </p>
   *
   * @param g - graphic device
   * @param xOffset the x offset of the cursors
   * @param yOffset the y offset of the cursors
   * @param scale the magnification scale of the cursors
   * @param print true if printing
   * @param color true if color cursor
   */
  private void paintVerticals(final Graphics2D g, final double scale, final int xOffset, final int yOffset, final boolean print, final boolean color)
  {
    // Draws the vertical cursor lines of the width helper view. It starts from the cross point,
    // shifted by half the slice offset and mirrored as needed, then adds lines at ±i × m_DistanceW
    // along the horizontal cross vector. Example: focus 2 of 5 panels gives two lines on each side
    // of the focus line.
    if (!m_ClearView && !m_FullRangePrint)
    {
      final SlicePanel referencePanelW = m_CubeContainer.getPanel(m_Orientation.getWidthDir(m_Dir));
      final Vector2d crossVecH = ((CrossCubeOrientation) m_Orientation).getHorizontalCrossVec(m_Dir);
      final Vector2d crossVecV = ((CrossCubeOrientation) m_Orientation).getVerticalCrossVec(m_Dir);
      Point2d crossPnt = ((CrossCubeOrientation) m_Orientation).getCrossRotatedCrossPosition(m_Dir);
      final double sliceOffset = 0.5 * m_Orientation.getSliceOffset();
      crossPnt.x += sliceOffset;
      crossPnt.y += sliceOffset;
      if (m_WDir < 0)
      {
        crossPnt.x = m_Width - crossPnt.x;
        crossVecH.x *= -1;
        crossVecV.x *= -1;
      }
      if (m_HDir < 0)
      {
        crossPnt.y = m_Height - crossPnt.y;
        crossVecH.y *= -1;
        crossVecV.y *= -1;
      }

      // Printed ticks are a sixteenth of the image height; on screen they are a fixed 30 pixels.
      int tickLen = (int) (m_Height * scale / 16 + 0.5);
      Rectangle2D.Double area, tickArea;
      Point2d prevLabelPos = null;
      if (print)
      {
        tickLen = (int) (m_Height * scale / 16 + 0.5);
        area = new Rectangle2D.Double(xOffset, yOffset, m_Width * scale, m_Height * scale);
        tickArea = new Rectangle2D.Double(xOffset + tickLen, yOffset + tickLen, m_Width * scale - 2 * tickLen, m_Height * scale - 2 * tickLen);
      }
      else
      {
        tickLen = 30;
        area = new Rectangle2D.Double(0, 0, m_Width * scale + 2 * xOffset, m_Height * scale + 2 * yOffset);
        tickArea = new Rectangle2D.Double(tickLen, tickLen, m_Painter.getWidth() - 2 * tickLen, m_Painter.getHeight() - 2 * tickLen);
      }

      // -1 means no pixel size available
      double screenPixelSize = -1;
      // Millimetres per screen pixel for the rulers; a pixel size near zero leaves -1.
      if (m_PixelSize_mm > 0.000001)
        screenPixelSize = m_PixelSize_mm / scale;

      Color c;
      if (color)
        c = referencePanelW.getColor();
      else
        c = Color.WHITE;

      // The highlighted grid index is drawn white.
      if (m_HighlightedVertical == m_FocusW)
        g.setColor(Color.WHITE);
      else
        g.setColor(c);

      double cx, cy;
      cx = crossPnt.x * scale + xOffset;
      cy = crossPnt.y * scale + yOffset;
      Line2D.Double line = calculateLine(cx, cy, crossVecV, area);

      if (m_ShowWCursor)
      {
        g.draw(line);
        if (m_ShowRulers)
          paintScaleTicks(g, screenPixelSize, cx, cy, crossVecV, crossVecH, area, scale, xOffset, yOffset, false, true);
      }
      else
      {
        // A hidden cursor is reduced to two stubs between the panel edge and the tick area.
        Line2D.Double tickLine = calculateLine(cx, cy, crossVecV, tickArea);
        g.draw(new Line2D.Double(line.x1, line.y1, tickLine.x1, tickLine.y1));
        g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2, line.y2));
      }

      if (m_ShowNumbers && m_VisibleCntW > 1)
      {
        Point2d lineEnd = paintLabel(g, c, m_FocusW + 1, line, prevLabelPos);
        if (lineEnd != null)
          prevLabelPos = lineEnd;
      }

      // Left vertical lines
      if (m_VisibleCntW > 1)
      {
        if (color)
        {
          if (!print)
            c = m_Orientation.getSecondaryColor(referencePanelW.getColor());
        }
        else
          c = Color.LIGHT_GRAY;
        g.setColor(c);

        // Non-focus lines use the secondary colour on screen and light grey without colour. Labels
        // are numbered from 1 and skipped when they would land within 10 pixels of the previous
        // one.
        for (int i = 1; i < m_FocusW + 1; i++)
        {
          Point2d refCross = new Point2d(crossVecH);
          refCross.scaleAdd(-i * m_DistanceW, crossPnt);
          cx = refCross.x * scale + xOffset;
          cy = refCross.y * scale + yOffset;

          if (m_HighlightedVertical == m_FocusW - i)
            g.setColor(Color.WHITE);
          else
            g.setColor(c);
          line = calculateLine(cx, cy, crossVecV, area);
          if (m_ShowWCursor && m_ShowAllWCursors)
            g.draw(line);
          else
          {
            Line2D.Double tickLine = calculateLine(cx, cy, crossVecV, tickArea);
            g.draw(new Line2D.Double(line.x1, line.y1, tickLine.x1, tickLine.y1));
            g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2, line.y2));
          }
          if (m_ShowNumbers)
          {
            Point2d lineEnd = paintLabel(g, c, m_FocusW - i + 1, line, prevLabelPos);
            if (lineEnd != null)
              prevLabelPos = lineEnd;
          }
        }

        // Right vertical lines
        int nextCnt = m_VisibleCntW - m_FocusW;
        // Lines after the focus, up to the visible count.
        for (int i = 1; i < nextCnt; i++)
        {
          Point2d refCross = new Point2d(crossVecH);
          refCross.scaleAdd(+i * m_DistanceW, crossPnt);
          cx = refCross.x * scale + xOffset;
          cy = refCross.y * scale + yOffset;

          if (m_HighlightedVertical == m_FocusW + i)
            g.setColor(Color.WHITE);
          else
            g.setColor(c);
          line = calculateLine(cx, cy, crossVecV, area);
          if (m_ShowWCursor && m_ShowAllWCursors)
            g.draw(line);
          else
          {
            Line2D.Double tickLine = calculateLine(cx, cy, crossVecV, tickArea);
            g.draw(new Line2D.Double(line.x1, line.y1, tickLine.x1, tickLine.y1));
            g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2, line.y2));
          }
          if (m_ShowNumbers)
          {
            Point2d lineEnd = paintLabel(g, c, m_FocusW + i + 1, line, prevLabelPos);
            if (lineEnd != null)
              prevLabelPos = lineEnd;
          }
        }
      }

    }
  }

  /**
   * Draws the horizontal cursor lines the same way as paintVerticals, for the height helper view,
   * stepping along the vertical cross vector.
   */
  private void paintHorizontals(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color)
  {
    if (!m_ClearView && !m_FullRangePrint)
    {
      final SlicePanel referencePanelH = m_CubeContainer.getPanel(m_Orientation.getHeightDir(m_Dir));
      final Vector2d crossVecH = ((CrossCubeOrientation) m_Orientation).getHorizontalCrossVec(m_Dir);
      final Vector2d crossVecV = ((CrossCubeOrientation) m_Orientation).getVerticalCrossVec(m_Dir);
      Point2d crossPnt = ((CrossCubeOrientation) m_Orientation).getCrossRotatedCrossPosition(m_Dir);
      final double sliceOffset = 0.5 * m_Orientation.getSliceOffset();
      crossPnt.x += sliceOffset;
      crossPnt.y += sliceOffset;
      if (m_WDir < 0)
      {
        crossPnt.x = m_Width - crossPnt.x;
        crossVecH.x *= -1;
        crossVecV.x *= -1;
      }
      if (m_HDir < 0)
      {
        crossPnt.y = m_Height - crossPnt.y;
        crossVecH.y *= -1;
        crossVecV.y *= -1;
      }

      Rectangle2D.Double area = null, tickArea = null;
      Point2d prevLabelPos = null;
      if (print)
      {
        // Printed ticks here are a sixteenth of the width.
        float tickLen = (float) (m_Width * scale / 16);
        area = new Rectangle2D.Double(xOffset, yOffset, m_Width * scale, m_Height * scale);
        tickArea = new Rectangle2D.Double(xOffset + tickLen, yOffset + tickLen, m_Width * scale - 2 * tickLen, m_Height * scale - 2 * tickLen);
      }
      else
      {
        float tickLen = 30;
        area = new Rectangle2D.Double(0, 0, m_Width * scale + 2 * xOffset, m_Height * scale + 2 * yOffset);
        tickArea = new Rectangle2D.Double(tickLen, tickLen, m_Painter.getWidth() - 2 * tickLen, m_Painter.getHeight() - 2 * tickLen);
      }

      // -1 means no pixel size available
      double screenPixelSize = -1;
      if (m_PixelSize_mm > 0.000001)
        screenPixelSize = m_PixelSize_mm / scale;

      Color c;
      if (color)
        c = referencePanelH.getColor();
      else
        c = Color.WHITE;
      if (m_HighlightedHorizontal == m_FocusH)
        g.setColor(Color.WHITE);
      else
        g.setColor(c);

      double cx, cy;
      cx = crossPnt.x * scale + xOffset;
      cy = crossPnt.y * scale + yOffset;
      Line2D.Double line = calculateLine(cx, cy, crossVecH, area);

      if (m_ShowHCursor)
      {
        g.draw(line);
        if (m_ShowRulers)
          paintScaleTicks(g, screenPixelSize, cx, cy, crossVecH, crossVecV, area, scale, xOffset, yOffset, true, false);
      }
      else
      {
        Line2D.Double tickLine = calculateLine(cx, cy, crossVecH, tickArea);
        g.draw(new Line2D.Double(line.x1, line.y1, tickLine.x1, tickLine.y1));
        g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2, line.y2));
      }
      if (m_ShowNumbers && m_VisibleCntH > 1)
      {
        Point2d lineEnd = paintLabel(g, c, m_FocusH + 1, line, prevLabelPos);
        if (lineEnd != null)
          prevLabelPos = lineEnd;
      }

      // Draw non focus cursors
      if (m_VisibleCntH > 1)
      {
        if (color)
        {
          if (!print)
            c = m_Orientation.getSecondaryColor(referencePanelH.getColor());
        }
        else
          c = Color.LIGHT_GRAY;
        g.setColor(c);

        // Upper horizontal lines
        for (int i = 1; i < m_FocusH + 1; i++)
        {
          // Lines before the focus lie upward, at −i × m_DistanceH.
          Point2d refCross = new Point2d(crossVecV);
          refCross.scaleAdd(-i * m_DistanceH, crossPnt);
          cx = refCross.x * scale + xOffset;
          cy = refCross.y * scale + yOffset;

          if (m_HighlightedHorizontal == m_FocusH - i)
            g.setColor(Color.WHITE);
          else
            g.setColor(c);

          line = calculateLine(cx, cy, crossVecH, area);

          if (m_ShowHCursor && m_ShowAllHCursors)
            g.draw(line);
          else
          {
            Line2D.Double tickLine = calculateLine(cx, cy, crossVecH, tickArea);
            g.draw(new Line2D.Double(line.x1, line.y1, tickLine.x1, tickLine.y1));
            g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2, line.y2));
          }
          if (m_ShowNumbers)
          {
            Point2d lineEnd = paintLabel(g, c, m_FocusH - i + 1, line, prevLabelPos);
            if (lineEnd != null)
              prevLabelPos = lineEnd;
          }
        }

        // Lower horizontal lines
        int nextCnt = m_VisibleCntH - m_FocusH;
        // Lines after the focus lie downward, at +i × m_DistanceH.
        for (int i = 1; i < nextCnt; i++)
        {
          Point2d refCross = new Point2d(crossVecV);
          refCross.scaleAdd(i * m_DistanceH, crossPnt);
          cx = refCross.x * scale + xOffset;
          cy = refCross.y * scale + yOffset;

          if (m_HighlightedHorizontal == m_FocusH + i)
            g.setColor(Color.WHITE);
          else
            g.setColor(c);

          line = calculateLine(cx, cy, crossVecH, area);
          if (m_ShowHCursor && m_ShowAllHCursors)
            g.draw(line);
          else
          {
            Line2D.Double tickLine = calculateLine(cx, cy, crossVecH, tickArea);
            g.draw(new Line2D.Double(line.x1, line.y1, tickLine.x1, tickLine.y1));
            g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2, line.y2));
          }

          if (m_ShowNumbers)
          {
            Point2d lineEnd = paintLabel(g, c, m_FocusH + i + 1, line, prevLabelPos);
            if (lineEnd != null)
              prevLabelPos = lineEnd;
          }
        }
      }

    }
  }

  private Point2d paintLabel(Graphics2D g, Color color, int number, Line2D.Double line, Point2d prevLabelPos)
  {
    boolean paint = false;

    // The label goes 12 pixels along the line from its start. The start point is returned when the
    // label is drawn and null when it is skipped, so the caller keeps the last drawn position.
    Point2d lineEnd = new Point2d(line.x1, line.y1);
    if (prevLabelPos == null)
    {
      paint = true;
    }
    else
    {
      // check if we have to draw the next label
      double dist = prevLabelPos.distance(lineEnd);

      if (dist > 10)
        paint = true;
      else
        paint = false;
    }

    if (paint == true)
    {
      String str = String.valueOf(number);
      Vector2d slope = new Vector2d(line.x2 - line.x1, line.y2 - line.y1);
      slope.normalize();
      slope.scaleAdd(12, lineEnd);
      CubeOrientation.paintOrdinalText(g, str, (int) (slope.x + 0.5), (int) (slope.y + 0.5), color);
      return lineEnd;
    }
    else
      return null;
  }

  @Override
  public void paintScaleX(Graphics g, int valuePos, final int xPos, final int yPos, int length, final double scale, final boolean color, final double mmUnit, final boolean print)
  {
    // Draws rulers along the top and bottom edges. When printing, the span runs from yPos − height
    // to yPos.
    if (!m_ClearView)
    {
      ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      Stroke old_stroke = ((Graphics2D) g).getStroke();
      ((Graphics2D) g).setStroke(new BasicStroke(.9f));
      float x1, x2;
      float y1, y2;
      float halfW;
      if (print)
      {
        halfW = (float) (m_Width * scale / 2.0);
        x1 = xPos;
        x2 = (float) (m_Width * scale) + xPos;
        y1 = (float) yPos - (float) (m_Height * scale);
        y2 = yPos;
      }
      else
      {
        halfW = (float) (m_Painter.getWidth() / 2);
        x1 = 0;
        y1 = 1;
        y2 = m_Painter.getHeight() - 2;
        x2 = (float) (m_Painter.getWidth());
      }

      if (color)
        g.setColor(m_Color);
      else
        g.setColor(Color.WHITE);

      // -1 means no pixel size available
      double screenPixelSize = -1;
      if (m_PixelSize_mm > 0.000001)
        screenPixelSize = m_PixelSize_mm / scale;

      if (m_ShowRulers)
      {
        paintStraightScaleXTicks((Graphics2D) g, screenPixelSize, x1, x2, y1, halfW, false, true);
        paintStraightScaleXTicks((Graphics2D) g, screenPixelSize, x1, x2, y2, halfW, true, false);
      }
      ((Graphics2D) g).setStroke(old_stroke);
    }
  }

  @Override
  public void paintScaleY(Graphics g, int valuePos, final int xPos, final int yPos, int length, final double scale, final boolean color, final double mmUnit,
      final boolean print)
  {
    // Draws rulers along the left and right edges, inset by 1 and 2 pixels.
    if (!m_ClearView)
    {
      ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      Stroke old_stroke = ((Graphics2D) g).getStroke();

      ((Graphics2D) g).setStroke(new BasicStroke(.9f));
      float x1, x2;
      float y1, y2;
      float halfH;

      if (print)
      {
        halfH = (float) (m_Height * scale / 2);
        x1 = xPos;
        y1 = yPos;
        y2 = (float) (m_Height * scale) + yPos;
        x2 = (float) (m_Width * scale) + xPos;
      }
      else
      {
        halfH = (float) (m_Painter.getHeight() / 2);
        x1 = 0;
        y1 = 0;
        y2 = m_Painter.getHeight();
        x2 = (float) (m_Painter.getWidth());
      }
      if (color)
        g.setColor(getColor());
      else
        g.setColor(Color.WHITE);

      // -1 means no pixel size available
      double screenPixelSize = -1;
      if (m_PixelSize_mm > 0.000001)
        screenPixelSize = m_PixelSize_mm / scale;

      if (m_ShowRulers)
      {
        paintStraightScaleYTicks((Graphics2D) g, screenPixelSize, x1 + 1, y1, y2, halfH, false, true);
        paintStraightScaleYTicks((Graphics2D) g, screenPixelSize, x2 - 2, y1, y2, halfH, true, false);
      }
      ((Graphics2D) g).setStroke(old_stroke);
    }
  }

  @Override
  public double getFullRangeInMM()
  {
    // Depth in slices times the pixel size. Example: 400 × 0.2 = 80 mm.
    return m_Orientation.getSize(m_Dir) * m_PixelSize_mm;
  }

  public boolean isMPR()
  {
    return m_isMPR;
  }

  @Override
  public void setIsMPR(boolean m_isMPR)
  {
    this.m_isMPR = m_isMPR;
  }

  /**
   * Maps a point in screen coordinates to world (millimetre) coordinates; null if it cannot be mapped.
   */
  protected Point3d mapPointFromScreenToWorld(final Point pnt)
  {
    // Scales the voxel point by the pixel size, without the z flip used for landmarks. It returns
    // null if mapping throws.
    try
    {
      Point3d voxelPoint = mapPointFromScreenToVoxel(pnt);
      voxelPoint.scale(m_PixelSize_mm);
      return voxelPoint;
    }
    catch (Exception e)
    {
    }
    return null;
  }

}
