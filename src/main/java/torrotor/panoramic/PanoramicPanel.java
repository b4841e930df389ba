/*
 * Shows one panoramic (curved) slice of a volume in a panel and lets the user measure, annotate,
 * probe values and drag plan objects on it. Slice, model, annotation and action-mode events copy
 * geometry from the panoramic slice model into fields: curve samples, data z range, slice index,
 * and axial and sagittal cursor positions. They then call regenerate, which hands a parameter
 * bundle to the PanoramicPanelSlicer, and the finished image arrives through setLastImage, which
 * rescales it, rebuilds the cached screen copy and repaints. Screen points become data coordinates
 * through m_Xoffset, m_Yoffset, m_ScaleFactor and m_MinZ, so setScale has to run after any size,
 * zoom or range change before those conversions are valid. When the panel is not in generation
 * state, most events only set a generation-needed flag so that the work is redone later.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.UITools;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ModelChangeEvent3D;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.Implant2D;
import torrotor.implant.ImplantPlanModel;
import torrotor.module.ImageController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.RendPreset;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.RendererRendParams;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPopupMenuButtons;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.RenderMode;
import torrotor.ui.SimpleStoppable;
import torrotor.ui.SliceMode;
import torrotor.ui.SlicePanel;
import torrotor.ui.SlicePanelToolPopup;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.VoxelCube;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;

/**
 * Listens to action-mode, slice, annotation and model events and observes its own slicer.
 * Painting, mouse handling and slice generation all read the same per-panel fields refreshed by
 * those events.
 */
public class PanoramicPanel extends AbstractSlicePanel implements ActionModeChangeListener,
    SliceChangeListener, AnnotationChangeListener, ModelChangeListener, IScrollablePanel, IPopupMenuButtons, PanoramicPanelSlicerObserver
{
  /**
   * Data z range from the slice model; after generate, m_Height is m_MaxZ minus m_MinZ, and panel
   * y coordinates gain m_MinZ when converted to data rows.
   */
  protected int m_MinZ;
  protected int m_MaxZ;
  /**
   * Curve samples in rotated volume space, one array per image column. Its size bounds x in the
   * measuring handlers and is the row stride into slice buffers for HU statistics.
   */
  protected ArrayList<RxVector3[]> m_SplineVecRotated;
  /**
   * Unrotated curve samples per column. Element [0] gives the volume x,y used by the HU probe, by
   * 3D conversion and by the sagittal intersection search.
   */
  protected ArrayList<RxVector3[]> m_SplineVec;
  
  /**
   * Number of panoramic slices reported by the slice model; the layer wheel never steps to a slice
   * at or above it.
   */
  protected int m_SplineCnt = 0;
  /**
   * Axial cursor row relative to m_MinZ, so it can be multiplied directly by the scale and added
   * to the y offset when painting.
   */
  protected int m_AxialSlice;
  protected int m_VisibleAxialCnt;
  protected int m_FocusAxial;
  /**
   * Spacing between neighbouring axial panels in voxels, derived as the model distance in mm
   * divided by the pixel size.
   */
  protected double m_AxialDistance;
  /**
   * Wheel-zoom anchor in unscaled image pixels. At -1 setScale just centres the image; once a
   * wheel zoom sets it, every later setScale keeps that point fixed on screen.
   */
  protected int m_WheelZoomCenterX = -1;
  protected int m_WheelZoomCenterY = -1;
  protected boolean m_ShowSagittal = true;
  protected boolean m_ShowAllSagittal = true;
  protected boolean m_ShowHorizontal = true;
  protected boolean m_ShowAxial = true;
  protected boolean m_ShowAllAxial = true;
  /**
   * ROI being drawn in rectangle or ellipse mode; reused by drag and release until the ROI reports
   * done.
   */
  protected ROI2D m_CurrentROI = null;
  
  private int[] m_SagittalLines = new int[0];
  /**
   * One SagittalSection per visible sagittal panel, ordered from the first panel to the last;
   * rebuilt by calcSagittalIntersections and read only by paintSagittals.
   */
  private Vector<SagittalSection> m_SagittalLineCache = new Vector<SagittalSection>();
  
  /**
   * Current sagittal slice as an x coordinate in volume voxels; compared against curve sample x
   * values.
   */
  private int m_SagittalSlice;
  protected int m_VisibleSagittalCnt;
  protected int m_FocusSagittal;
  protected double m_SagittalDistance;
  /**
   * Either "L" or "R", set by setOrientation from the curve's direction around the orientation
   * centre.
   */
  protected String m_OrientationLabel = "L";
  /**
   * Upper clamp for the slice index in setSlice; getFullRangeInMM converts it to millimetres.
   */
  protected int m_DepthRange = 99;
  /**
   * Index of the highlighted axial or sagittal panel, or -1 for none; painted white instead of the
   * usual cursor colour.
   */
  protected int m_HighlightedAxial = -1;
  protected int m_HighlightedSagittal = -1;
  /**
   * Last slicer image resized to the panoramic data size; zooming rescales it so that no new
   * slicing is needed.
   */
  private BufferedImage m_LastImage;
  /**
   * Slicer image exactly as delivered; when present, generateScaleCopy draws it with an affine
   * transform instead of using m_Image.
   */
  private BufferedImage m_LastImageNonScaled;
  protected RendererRendParams m_RenderUserParams;
  /**
   * Produces the slice or rendered images for this panel and calls back into it as observer.
   */
  protected PanoramicPanelSlicer m_Slicer;
  protected ImplantPlanModel m_ImplantPlanModel;

  public volatile boolean regenInProgress;
  
  /**
   * Builds a slicer for this module's panoramic slice model and tags it with this panel's grid
   * position. The render preset is derived from the current image options, and its target size is
   * taken from the painter if one exists yet.
   */
  public PanoramicPanel(CubeOrientation orient, AbstractUI container,
      ActionController controller, ImageController imageController, Color c, Color pc, int position, String moduleKey)
  {
    super(controller, imageController, moduleKey, container, position, orient, false);
    m_ActionController = controller;
    m_Color = c;
    m_MinZ = 0;
    m_MaxZ = m_ImageController.getSizeZ();
    m_Height = m_MaxZ;

    m_ShowNerves = true;
    m_ShowImplants = true;
    
    m_Slicer = new PanoramicPanelSlicer ( (SliceModelPanoramic) m_ActionController.getSliceController (m_ModuleKey), m_ImageController);
    m_Slicer.setId(Integer.valueOf(this.getPosition()).toString());
    m_Slicer.setObserver (this);
    m_RenderUserParams = m_Slicer.getRenderImagePreset(m_ImageOpts);
    
    if (m_Painter != null)
      m_RenderUserParams.setTargetSize(m_Painter.getWidth(), m_Painter.getHeight());
  }

  /**
   * Only swaps the reference; the id and observer registration done in the constructor are not
   * applied to the given slicer here.
   */
  public void setSlicer(PanoramicPanelSlicer slicer) {
    m_Slicer = slicer;
  }
  
  @Override
  protected void createSlicePanePopup()
  {
      // Creates the per-panel tool popup whose events change thickness or rendering mode.
      m_ToolPopup = new SlicePanelToolPopup();
      m_ToolPopup.setPixelSize(m_PixelSize_mm);
      m_ToolPopup.addActionListener(new ActionListener()
      {
          public void actionPerformed(ActionEvent e)
          {
              // Event id 1 is a thickness change and id 2 a render-mode change, as the case labels
              // note; other ids are ignored.
              switch(e.getID())
              {
                  case 1: // thickness changed
                      // Acts only on a real change. With a single visible panel the whole panorama
                      // thickness is adjusted; with several, only this position's sub-thickness
                      // changes, so this panel recomputes its sagittal lines and regenerates
                      // itself.
                      if(m_ToolPopup.getThickness() != m_Thickness)
                      {
                          m_Thickness = m_ToolPopup.getThickness();
                          if(m_VisibleCnt == 1)
                              m_ActionController.adjustPanoramaThickness(m_Thickness, false, m_ModuleKey);
                          else
                          {
                              m_ActionController.adjustPanoramaSubThickness(m_Thickness, false, m_Position, m_ModuleKey);
                              calcSagittalIntersections();
                              regenerate (true, false);
                          }
                      }
                      break;
                  case 2: // rendering mode changed
                      // The mode's ordinal is sent to the controller together with this panel's
                      // position, so only this sub-panel's rendering mode changes.
                      m_ActionController.setPanoramicRenderingMode(m_ModuleKey, m_ToolPopup.getRenderMode().ordinal(), m_Position);
                      break;
                  default:
                      break;
              }
          }
      });
  }
    
  public void handleMouseEntering()
  {
      m_MouseOn = true;
      // Grid index of this panel is focus plus position, so the controller can highlight the
      // matching cursor line in other views.
      m_ActionController.setHighlightedIndex(m_Position + m_Focus, m_ModuleKey);
  }
  
  public void handleMouseExiting()
  {
      m_MouseOn = false;
      // -1 clears the highlight in other views; the repaint removes the HU readout drawn only
      // while the mouse is on the panel.
      m_ActionController.setHighlightedIndex(-1, m_ModuleKey);
      m_Painter.repaint();
  }
  
  protected Point getUnscaledPlanePoint(Point pnt)
  {
      // Rounds to the nearest data pixel. With offset 20, scale 2 and screen x 31: (31 - 20) / 2 +
      // 0.5 = 6, so x is 6; y also gains m_MinZ so it is a data row.
      int x = (int)((pnt.x - m_Xoffset) / m_ScaleFactor + .5);
      int y = (int)((pnt.y - m_Yoffset) / m_ScaleFactor + m_MinZ + .5);
      return new Point(x, y);
  }
  
  public void handleMouseMove(UserActionAdapter e)
  {            
      int x, y;

      // Needs both an image and curve samples; without them the HU readout is left unchanged and
      // nothing repaints.
      if(m_ImageController.imageAvailable() && m_SplineVec != null)
      {
          super.handleMouseMove(e);
          Point pnt = e.getPoint();
          // Unlike the press handler, the conversion truncates instead of rounding, so a point is
          // attributed to the pixel it falls in.
          x = (int)((pnt.x - m_Xoffset) / m_ScaleFactor);
          y = (int)((pnt.y - m_Yoffset) / m_ScaleFactor) + m_MinZ;
          if(m_MouseOn && x >= 0 && x < m_SplineVec.size() && y >= m_MinZ && y < m_MaxZ)
          {
              // The column picks a curve sample for volume x and y and the row gives z; rotating
              // that point by the cube orientation yields the voxel position whose 3x3
              // neighbourhood HU is read.
              RxVector3 vec3 = m_SplineVec.get(x)[0];
              Point3d rotatedPnt = m_Orientation.rotatePoint(new Point3d(vec3.x, vec3.y, y));
              m_HU = m_ImageController.getHU3x3(rotatedPnt, CubeOrientation.DIR_Z);
              m_Painter.repaint();
          }
          else
          {
              // Outside the panel data range the readout is reset to -1000.
              m_HU = -1000;
              m_Painter.repaint();
          }
      }
  }
    
  /**
   * Returns true when the press was consumed. A press outside the data area returns true at once,
   * so no other handler acts on it.
   */
  public boolean handleMousePress(UserActionAdapter e)
  {
      boolean inGear = false;
      Point pnt = e.getPoint();
      double x = (pnt.x - m_Xoffset) / m_ScaleFactor;
      double y = (pnt.y - m_Yoffset) / m_ScaleFactor + m_MinZ;
      if(!pointInsideImage(x, y))
         return true;
      int intX = (int)(x + .5);
      // Action mode numbers here are 4 length, 3 angle, 5 and 6 text, 7 and 8 ROI; these differ
      // from the object type numbers used in handleMouseRelease.
      if(m_CurrentActionMode == 4) // measure length
      {
          if(intX >= 0 && intX < m_SplineVecRotated.size())
          {
              if(m_MeasuringOn)
              {
                  // While measuring, a single left click adds a point unless it concludes manual
                  // label placement; a right click or a multi-click stores the length and ends
                  // measuring.
                  if (!e.isRightDown() && e.getClickCount() <= 1) {
                    if(m_CurrentLength != null && !isManualLabelPlacementConclusion())
                      m_CurrentLength.addPoint(x, y, null);
                  }
                  else
                  {
                      m_ActionController.storeLength(m_CubeContainer.getUIKey());
                      m_MeasuringOn = false;
                  }
                  inGear = true;
              }
              else 
                if (e.isLeftDown())
                {
                    // The first left press creates the length on this slice, tells it the data
                    // size and z origin so its coordinates match this panel, and registers it
                    // locally so it paints at once.
                    m_CurrentLength = m_ActionController.newLength(m_ModuleKey, m_Slice, m_PolyLength);
                    m_CurrentLength.setDataDimensions(m_Width, m_Height, m_MinZ);
                    m_CurrentLength.addPoint(x, y, null);
                    m_Lengths.add(m_CurrentLength);
                    m_MeasuringOn = true;
                    inGear = true;
                }
              m_Painter.repaint();
          }
      }
      else
      if(m_CurrentActionMode == 3) // measure angle
      {
          if(intX >= 0 && intX < m_SplineVecRotated.size())
          {
              if(m_MeasuringOn)
              {
                  // Once an angle is started each press adds a vertex; handleMouseRelease stores
                  // it when the angle reports done.
                  m_CurrentAngle.addPoint(x, y, null);
                  inGear = true;
              }
              else 
                if (e.isLeftDown())
                {
                    m_CurrentAngle = m_ActionController.newAngle(m_ModuleKey, m_Slice);
                    m_CurrentAngle.setDataDimensions(m_Width, m_Height, m_MinZ);
                    m_CurrentAngle.addPoint(x, y, null);
                    m_Angles.add(m_CurrentAngle);
                    m_MeasuringOn = true;
                    inGear = true;
                }
              m_Painter.repaint();
          }
      }
      else
      if(m_CurrentActionMode == 5 || m_CurrentActionMode == 6) // text marks
      {
          // Text placement accepts any point inside the data area; the press is consumed even when
          // the point is outside.
          if(x >= 0 && x < m_Width && y >= 0 && y < m_Height + m_MinZ)
          {
              String input;
              String[] vals = null;
              String inputs = new String();
              input = (String)JOptionPane.showInputDialog(m_Painter, null,
                      ImagingLabels.L_AnnotationText,
                      JOptionPane.PLAIN_MESSAGE, null, vals, inputs);
              // A cancelled or whitespace-only input creates nothing; otherwise the text is
              // length-limited, created as a plain (5) or other (6) text, placed and stored.
              if (input != null && !input.trim().equals("")) {
                  input = UITools.limitLengthOfAnnotationText(input);
                  m_CurrentText = m_ActionController.newText(m_ModuleKey, m_Slice, m_CurrentActionMode == 5 ? 5 : 6);
                  m_CurrentText.setValue(input);
                  m_CurrentText.setDataDimensions(m_Width, m_Height, m_MinZ);
                  m_CurrentText.addPoint(x, y, null);
                  m_ActionController.storeText(m_ModuleKey, m_CurrentActionMode == 5);
              }
              m_Painter.repaint();
          }
          inGear = true;
      }
      else
      if(m_CurrentActionMode == 7 || m_CurrentActionMode == 8) // rectangular / elliptic ROI
      {
          // The first press creates the ROI and its anchor corner; a later press while measuring
          // adds the next point, and drag replaces the last point until release.
          if(m_MeasuringOn)
          {
              m_CurrentROI.addPoint((int)(x + .5), (int)(y + .5));
          }
          else
          {
              m_CurrentROI = m_ActionController.new2DROI(m_ModuleKey, m_Slice, (m_CurrentActionMode == 7 ? 7 : 8));
              m_CurrentROI.setDataDimensions(m_Width, m_Height, m_MinZ);
              m_CurrentROI.addPoint((int)(x + .5), (int)(y + .5));
              m_2DROIs.add(m_CurrentROI);
              m_MeasuringOn = true;
          }
          m_Painter.repaint();
          inGear = true;
      }
      return inGear;
  }
  /**
   * Hit testing uses the point shifted by the offsets but not divided by the scale, because
   * contains receives the scale factor itself.
   */
  public boolean handleModelessPress(UserActionAdapter e)
  {
      boolean inGear = false;
      Point pnt = e.getPoint();
      pnt.x -= m_Xoffset;
      pnt.y -= m_Yoffset;
      // Double-clicking the already attached object detaches it and opens the edit dialog instead
      // of reselecting.
      if(m_AttachedObject != null && m_AttachedObject.contains(pnt, m_ScaleFactor, 0) && e.getClickCount() > 1)
      {
          m_AttachedObject.setAttached(false);
          m_Painter.repaint();
          openDialog();
          inGear = true;
      }
      else
      {
          // Shift cycles the selection among overlapping hits; a successful attach switches to the
          // crosshair cursor and consumes the press.
          activateObject(pnt, e.isShiftDown());
          if(m_Attached)
          {
              m_Painter.setCursor(crossHairCursor);
              inGear = true;
          }           
      }
      
      return inGear;
  }
  public void openDialog() {
    // Only text objects (types 5 and 6) have an editor. Cancel leaves the text unchanged, while an
    // empty string is accepted here, unlike at creation.
    int type = m_AttachedObject.getType();
    if(type == 6
          || type == 5 ) 
    {
        String input;
        String[] vals = null;         
        String inputs = ((Text2D)m_AttachedObject).getValue();
        input = (String)JOptionPane.showInputDialog(m_Painter, null,
                ImagingLabels.L_AnnotationText,
                JOptionPane.PLAIN_MESSAGE, null, vals, inputs);
        if (input != null) {
            input = UITools.limitLengthOfAnnotationText(input);
            ((Text2D)m_AttachedObject).setValue(input);
            m_ActionController.updateText(m_CubeContainer.getUIKey(), (Text2D)m_AttachedObject);
        }
    }
  }
  public void activateObject(Point pnt, boolean changeTarget) {
    Model2D targetModel = null;
    // Collects objects under the point with a one-pixel tolerance in data coordinates.
    Vector<Model2D> targets = gatherHitObjects(pnt, m_ScaleFactor, m_MinZ, 1, 1, false, false);
    if(targets.size() > 0)
    {
        // findTarget chooses one index from the hits, with changeTarget moving on from the current
        // object; exactly that hit is activated and every other hit is deactivated.
        int index = findTarget(m_AttachedObject, targets, changeTarget);
        for(int i = 0; i < targets.size(); ++i)
        {
            Model2D m = targets.get(i);
            if(i == index)
            {
                m.setActivated(true);
                m_AttachedObject = m;
                targetModel = m;
                m_Attached = true;
                // 3D ROI objects need a repaint in the 3D view so the selection shows there too.
                if (m.isROI3D()) {
                  m_ActionController.repaintROI3D (Constant3D.getUIKey (m_ModuleKey));
                }
            }
            else
                m.setActivated(false);
        }                
    }
    boolean found = false;
    // No hit reports -1 as the current region; hits of type 11 or 12 report their annotation
    // number; other hit types leave the region setting untouched.
    if(targetModel == null) {
      m_ActionController.setCurrentRegionROI(Constant3D.getUIKey(m_ModuleKey), -1); // not found
    }
    else
    if(targetModel.getType() == 11 || targetModel.getType() == 12) {
      m_ActionController.setCurrentRegionROI(Constant3D.getUIKey(m_ModuleKey) , targetModel.getAnnotationNumber());
    }
    // The container learns the new current model, which may be null when nothing was hit.
    m_CubeContainer.setCurrentModel2D(targetModel);
    m_Painter.repaint();
  }
  public void handlePopUp(MouseEvent me) {
      // The tool popup is suppressed while an object is attached or when popups are switched off.
      if(!m_Attached && m_AllowToolPop) {
        Point p = me.getPoint();
        SwingUtilities.convertPointToScreen (p, m_Painter);
        m_CubeContainer.showPopup (p, this);
      }
  }
  public boolean handleMouseDrag(UserActionAdapter e)
  {
      boolean inGear = false;
      Point pnt = e.getPoint();
      // Rounds both axes to the nearest data pixel; y gains m_MinZ after rounding so it is a data
      // row.
      pnt.x = (int)((pnt.x - m_Xoffset) / m_ScaleFactor + .5);
      pnt.y = (int)((pnt.y - m_Yoffset) / m_ScaleFactor + .5) + m_MinZ;
      int intX = pnt.x;
      // Drags outside the data area are consumed without moving anything.
      if(!pointInsideImage(pnt))
          return true;
      // Length and angle drags move only their last point and stay inside the curve's column
      // range; ROI drags resize via the last point.
      if(m_CurrentActionMode == 4)
      {
          if(m_CurrentLength != null && intX >= 0 && intX < m_SplineVecRotated.size())
          {
              m_CurrentLength.replaceLastPnt(pnt);
              m_Painter.repaint();
          }
          inGear = true;
      }
      else
      if(m_CurrentActionMode == 3)
      {
          if(m_CurrentAngle != null && intX >= 0 && intX < m_SplineVecRotated.size())
          {
              m_CurrentAngle.replaceLastPnt(pnt);
              m_Painter.repaint();
          }
          inGear = true;
      }
      else
      if(m_CurrentActionMode == 7 || m_CurrentActionMode == 8)
      {
          if(m_CurrentROI != null)
          {
              m_CurrentROI.replaceLastPnt(pnt);
              m_Painter.repaint();
              inGear = true;
          }
      }
      else
      if(m_Attached && m_AttachedObject != null)
      {
          // Implants move only when unlocked and visible; other attached objects always move.
          boolean okToMove = true;  
          if (m_AttachedObject != null && m_AttachedObject instanceof Implant2D) {
            okToMove = !((Implant2D)m_AttachedObject).isLocked() && ((Implant2D)m_AttachedObject).isVisible();
          }
          if (okToMove) {
            // m_Drag tells the nerve painter that a drag is in progress; release clears it.
            m_Drag = true;
            m_AttachedObject.move(pnt);
            m_Painter.repaint();
            inGear = true;
          }
      }
      return inGear;
  }
  public void handleMouseRelease(UserActionAdapter e)
  {
    // Stores the angle only once it reports done, so intermediate releases keep the measurement
    // open.
    if (m_CurrentActionMode == 3)
    {
      if ((m_CurrentAngle != null) && m_CurrentAngle.done())
      {
        m_ActionController.storeAngle(Constant3D.getUIKey(m_ModuleKey));
        m_MeasuringOn = false;
        m_Painter.repaint();
      }
    }
    else
    if ((m_CurrentActionMode == 4) && !m_PolyLength)
    {
      // A two-point (non-poly) length is finished on release. If its label was placed manually and
      // it is not yet in label placement mode, it first enters that mode and measuring continues
      // until the next press.
      if ((m_CurrentLength != null) && (m_CurrentLength.getCtrlCnt() == 2))
      {
        if (m_CurrentLength.labelIsSetManually() && !m_CurrentLength.isLabelPlacementMode()) {
          m_CurrentLength.setLabelPlacementMode(true);
        }
        else {
          m_ActionController.storeLength(Constant3D.getUIKey(m_ModuleKey));
          m_MeasuringOn = false;
        }
      }
    }
    else
    if ((m_CurrentActionMode == 7) || (m_CurrentActionMode == 8)) {
      // The ROI is stored only when done, after its HU statistics are computed, so the stored ROI
      // carries current values.
      if ((m_CurrentROI != null) && m_CurrentROI.done())
      {
        calculateHUStatistics(m_CurrentROI);
        m_ActionController.storeROI(m_ModuleKey, m_CurrentActionMode == 7);
        m_MeasuringOn = false;
      }
    }
    else
    if (m_Attached)
    {
      // Object type numbers differ from action modes: 3 length, 4 angle, 5 and 6 text, 7 and 8
      // ROI. Only a moved object is written back to the controller.
      if (m_AttachedObject.moved())
      {
        int type = m_AttachedObject.getType();
        if (type == 3) {
          m_ActionController.updateLength(m_CubeContainer.getUIKey(), (Length2D)m_AttachedObject);
        }
        else
        if (type == 4) {
          m_ActionController.updateAngle(m_CubeContainer.getUIKey(), (Angle2D)m_AttachedObject);
        }
        else
        if ((type == 5) || (type == 6)) {
          m_ActionController.updateText(m_CubeContainer.getUIKey(), (Text2D)m_AttachedObject);
        }
        else
        if ((type == 7) || (type == 8)) {
          // ROI statistics are recomputed for every movement kind except 2.
          if (m_AttachedObject.getMovement() != 2) {
            calculateHUStatistics ((ROI2D)m_AttachedObject);
          }
          m_ActionController.updateROI(m_CubeContainer.getUIKey(), (ROI2D)m_AttachedObject);
        }
      }
      // Every attached object is released on mouse up, whether or not it moved; the attach and
      // drag flags are cleared for all modes.
      m_AttachedObject.setAttached(false);
      m_Painter.setCursor(DEFAULT_CURSOR);
      m_Painter.repaint();
    }
    m_Attached = false;
    m_Drag = false;
  }
  /**
   * Stores the sagittal slice and, when an image exists, recomputes which panel columns it
   * crosses.
   */
  public void setSagittalSlice(int slice)
  {
      m_SagittalSlice = slice;
      if(m_ImageController.imageAvailable())
      {
          calcSagittalIntersections();
          m_Painter.repaint();
      }
  }
  public void setDefaultSize()
  {
      // Resets height to the full volume depth and refits the scale.
      m_Height = m_ImageController.getSizeZ();
      setScale();
  }
  protected void setSlice(double s)
  {
      // In rendered modes every panel shows the focus slice, so the position offset computed by
      // the caller is dropped.
      if(!isSliceMode()) {
        s = (int)m_FocusSlice;
      }
      if(s < 0) {
          s = 0;
      }
      // Print position numbers slices per panel spacing, 1-based. With 1 mm spacing and 0.25 mm
      // pixels the spacing is 4 voxels; s = 10 gives rem 2 and (10 - 2) / 4 + 1 = 3.
      double distance = m_Distance / m_PixelSize_mm; 
      double rem = s % distance;
      m_FullRangePrintPosition = (int)Math.rint((s-rem) / distance) + 1; 
      // The clamp to m_DepthRange comes after the print position, which therefore reflects the
      // unclamped slice.
      if (s > m_DepthRange)
          s = m_DepthRange;
      m_Slice = (int) s;
  }
  /**
   * Fits the data image into the painter minus a border on each side, times the zoom factor, using
   * the smaller axis ratio. Returns true only when the scale itself changed; the offsets may
   * change either way.
   */
  public boolean setScale() {
    double oldscale = m_ScaleFactor; 
    boolean scaleChanged = false;
    Dimension size = m_Painter.getSize();
    double imageWidth = m_Width;
    double imageHeight = m_Height;
    // Painters 10 pixels or smaller in either dimension are ignored, leaving scale and offsets
    // unchanged.
    if(size.getHeight() > 10 && size.getWidth() > 10) {
      double wscale = ((size.width * m_ZoomFactor) - 2 * BORDER) / imageWidth;
      double hscale = ((size.height * m_ZoomFactor) - 2 * BORDER) / imageHeight ;
      // switching scale factor here
      if (wscale >= hscale) {
        if (m_ScaleFactor != hscale) {
          m_ScaleFactor = hscale;
          scaleChanged = true;
        }
      }
      else {
        if (m_ScaleFactor != wscale) {
          m_ScaleFactor = wscale;
          scaleChanged = true;
        }
      }

      // compute offsets
      if (m_WheelZoomCenterX >= 0) {
        // How far the anchor pixel moved on screen because of the scale change; subtracting it
        // from the offset keeps the anchor under the cursor.
        double ox = m_WheelZoomCenterX * m_ScaleFactor - m_WheelZoomCenterX * oldscale;
        double oy = m_WheelZoomCenterY * m_ScaleFactor - m_WheelZoomCenterY * oldscale;
        // size of containing rect
        int spacex = size.width - 2 * BORDER;
        int spacey = size.height - 2 * BORDER;
        // size of scaled image
        int sizex = (int)(imageWidth * m_ScaleFactor);
        int sizey = (int)(imageHeight * m_ScaleFactor);
        double sizexd = imageWidth * m_ScaleFactor;
        double sizeyd = imageHeight * m_ScaleFactor;
        // try to centrate
        if (sizex < spacex) {
          m_Xoffset = (int)(size.width - 2*BORDER - imageWidth*m_ScaleFactor)/2 + BORDER;
          m_Xoffsetd = (size.width - 2*BORDER - imageWidth*m_ScaleFactor)/2 + BORDER;
        }
        else {
          m_Xoffset = (int)(m_Xoffset - ox);
          m_Xoffsetd = m_Xoffsetd - ox;
          // With a negative offset, a right edge that would leave a gap is pushed back to meet the
          // space edge. A positive offset on an oversized image is snapped to 0 so no gap opens on
          // the left.
          if (m_Xoffset < 0) {
            if (sizex + m_Xoffset < spacex) {
              m_Xoffset += spacex - (sizex + m_Xoffset);
              m_Xoffsetd += spacex - (sizexd + m_Xoffsetd);
            }
            else {
              // keep offset, it is not moving over limits
            }
          }
          else {
            m_Xoffset = 0;
            m_Xoffsetd = 0;
          }
        }
        if (sizey < spacey) {
          m_Yoffset = (int)(size.height - 2*BORDER - imageHeight*m_ScaleFactor)/2 + BORDER;
          m_Yoffsetd = (size.height - 2*BORDER - imageHeight*m_ScaleFactor)/2 + BORDER;
        }
        else {
          m_Yoffset = (int)(m_Yoffset - oy);
          m_Yoffsetd = m_Yoffsetd - oy;
          if (m_Yoffset < 0) {
            if (sizey + m_Yoffset < spacey) {
              m_Yoffset += spacey - (sizey + m_Yoffset);
              m_Yoffsetd += spacey - (sizeyd + m_Yoffsetd);
            }
            else {
              // keep offset, it is not moving over limits
            }
          }
          else {
            m_Yoffset = 0;
            m_Yoffsetd = 0;
          }
        }
      }
      else {
        // no zoom anchor, just center the image for the new scale factor
        RxLogWriter.LOG.debug("just change offsets due to scale factor change");
        // Without an anchor the image is centred; when it is larger than the space the offsets
        // become negative and the image overflows equally on both sides.
        m_Xoffset = (int)(size.width - 2*BORDER - imageWidth*m_ScaleFactor)/2 + BORDER;
        m_Yoffset = (int)(size.height - 2*BORDER - imageHeight*m_ScaleFactor)/2 + BORDER;
        m_Xoffsetd = (size.width - 2*BORDER - imageWidth*m_ScaleFactor)/2 + BORDER;
        m_Yoffsetd = (size.height - 2*BORDER - imageHeight*m_ScaleFactor)/2 + BORDER;
      }
    }
    return scaleChanged;
  }
  public void setSelected(boolean selected, boolean generationState)
  {
      m_Selected = selected;
      m_GenerationState = generationState;
  }
  /**
   * Full rebuild from the panoramic slice model passed as source; skipped while the painter has no
   * size, because setScale and the render target size would be meaningless.
   */
  protected void generate(Object source, boolean regen)
  {
      if(m_Painter.getWidth() <= 0 || m_Painter.getHeight() <= 0)
          return;
      
      SliceModelPanoramic sc = (SliceModelPanoramic)source;
      
      m_PixelSize_mm = sc.getPixelSize();
      m_Thickness = sc.getPanoramicThickness();
      m_Distance = sc.getPanoramicDistance();
      m_MinZ = sc.getDataRangeMin();
      m_MaxZ = sc.getDataRangeMax();
      // Panel height spans only the displayed data range, not the whole volume.
      m_Height = m_MaxZ - m_MinZ;     // panel height in pixels ...
      SliceView g = sc.getSliceView(m_ModuleKey);
      m_Focus = g.getGridFocus();
      m_VisibleCnt = g.getGridPanelCnt();
      m_FocusSlice = sc.getCurrentPanoramic();
      
      // Per-position view options override the image options, and the render preset is rebuilt
      // from them so the slicer uses this panel's settings.
      SliceViewOptions opts = sc.getSubSliceViewOptions (m_Position, m_ModuleKey);
      if (opts != null) {
        setSliceViewOptions(opts);
        m_RenderUserParams = m_Slicer.getRenderImagePreset(opts);
        if (m_Painter != null)
          m_RenderUserParams.setTargetSize(m_Painter.getWidth(), m_Painter.getHeight());
      }
      // Slice = focus + position times the panel spacing in voxels, rounded. Focus 50, position 2,
      // 2 mm spacing with 0.5 mm pixels: 50 + (int)(8.5) = 58.
      setSlice( m_FocusSlice + (int)((m_Position * (m_Distance / m_PixelSize_mm)) + .5));
      
      m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
      m_Width = sc.getPanoramicWidth(m_Slice);
      m_SplineVec = sc.getVec3Spline(m_Slice);
      m_SplineCnt = sc.getSplineCount();
      // Axial slice is stored relative to m_MinZ so paintAxials can use it directly as a panel
      // row.
      m_AxialSlice = (int)sc.getCurrentSlice(Constant3D.getAxialOfThisModule(m_ModuleKey)) - m_MinZ;
      m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
      
      m_SagittalSlice = (int)sc.getCurrentSlice("PS");
      m_SagittalDistance = sc.getDistance("PS") / m_PixelSize_mm;
      
      // Slice buffers are cleared before new geometry is used, so no stale samples survive a
      // rebuild.
      m_Slicer.clearSliceBuffers();
      calcSagittalIntersections();
      setOrientation();
      // A rebuild always drops any zoom back to fit.
      m_ZoomFactor = 1;
      setScale();
      if(regen)
        regenerate(true, false);
      // Clears the deferred flag and builds the screen copy from whatever image is current.
      m_SliceGenerationNeeded = false;
      generateScaleCopy();
  }
  /**
   * Finds, for each visible sagittal panel, the panel columns whose curve x lies within one voxel
   * of that sagittal slice. Does nothing until curve samples exist.
   */
  protected void calcSagittalIntersections()
  {
      if(m_SplineVec == null || m_SplineVec.size() == 0)
          return;
      m_SagittalLineCache = new Vector<>();
      Vector<Integer> tmp = new Vector<>();
      
      // Focus panel and those before it, stepping back by the rounded sagittal spacing. Positions
      // are 1-based; each section is inserted at the front so the cache ends up ordered from first
      // to last panel.
      for(int s = 0; s < m_FocusSagittal + 1; ++s)
      {
          int slice = m_SagittalSlice - s * ((int)(m_SagittalDistance + .5));
          SagittalSection sagSec = new SagittalSection(slice, m_FocusSagittal - s + 1);
          for(int i = 0; i < m_SplineVec.size(); ++i)
          {
              RxVector3 pnt = m_SplineVec.get(i)[0];
              // A column is kept when its curve point lies within one voxel of the slice in x; a
              // curve can cross a slice several times, giving several lines.
              if(Math.abs(pnt.x - slice) < 1)
              {
                  tmp.add(new Integer(i));
              }
          }
          // Adjacent hit columns collapse to one averaged column, so each crossing gives one line.
          tmp = optimizeLines(tmp);

          int[] sagittalLines = new int[tmp.size()];
          
          for(int i = 0; i < tmp.size(); ++i)
            sagittalLines[i] = tmp.get(i);
          
          sagSec.setSagittalLines(sagittalLines);
          m_SagittalLineCache.add(0, sagSec);
          tmp.clear();
      }
      
      // Panels after the focus. With sagittal slice 120, spacing 10.4 (rounded to 10), focus 1 and
      // 3 visible panels, the cache holds slices 110, 120, 130 at positions 1, 2, 3.
      int nextCnt = m_VisibleSagittalCnt - m_FocusSagittal;
      for (int s = 1; s < nextCnt; ++s) {
          int slice = m_SagittalSlice + s * ((int)(m_SagittalDistance + .5));
          SagittalSection sagSec = new SagittalSection(slice, m_FocusSagittal + s + 1);

          for(int i = 0; i < m_SplineVec.size(); ++i) {
            RxVector3 pnt = m_SplineVec.get(i)[0];
            if(Math.abs(pnt.x - slice) < 1) {
              tmp.add(new Integer(i));
            }
          }
          tmp = optimizeLines(tmp);

          int[] sagittalLines = new int[tmp.size()];

          for(int i = 0; i < tmp.size(); ++i) {
            sagittalLines[i] = tmp.get(i);
          }

          sagSec.setSagittalLines(sagittalLines);
          m_SagittalLineCache.add(sagSec);
          tmp.clear();
      }
  }
  /**
   * Chooses the side label by comparing the left angles of the first and last curve points around
   * the orientation centre; an empty curve keeps the previous label.
   */
  protected void setOrientation()
  {
      if(m_SplineVecRotated == null || m_SplineVecRotated.isEmpty())
          return;
      RxVector3 first = m_SplineVecRotated.get(0)[0];
      RxVector3 last = m_SplineVecRotated.get(m_SplineVecRotated.size() - 1)[0];
      RxVector3 center = new RxVector3(m_Orientation.getCenter());
      first = first.sub(center);
      last = last.sub(center);
      double fAngle = m_Orientation.getLeftAngle(first);
      double lAngle = m_Orientation.getLeftAngle(last);
      // A first-point angle not greater than the last-point angle gives "R", otherwise "L".
      if(fAngle <= lAngle)
          m_OrientationLabel = "R";
      else
          m_OrientationLabel = "L";
  }
  // merges runs of adjacent indices into their average
  private Vector<Integer> optimizeLines(Vector<Integer> lines)
  {
      // Neighbours differ by at most one from the previous value, not from the run start. [10, 11,
      // 12, 40] gives (33 / 3) = 11 and 40; integer division makes [10, 11] give 10. A single
      // element is returned as the same vector.
      Vector<Integer> optimalLines = new Vector<>();
      if (lines.size() == 0 || lines == null) return optimalLines;
      if (lines.size() == 1) {
        return lines;
      }
      int previous = lines.get(0);
      int average = previous;
      int cnt = 1;
      for(int i = 1; i < lines.size(); i++)
      {
          int value = lines.get(i);
          if(value == previous + 1 || value == previous - 1 || value == previous)
          {
              average = average + value;
              ++cnt;
          }
          else
          {
              optimalLines.add(new Integer(average / cnt));
              average = value;
              cnt = 1;
          }
          previous = value;
      }
      optimalLines.add(new Integer(average / cnt));
      return optimalLines;        
  }
  public void actionModeChangePerformed(ActionModeChangeEvent event)
  {
    // The base class handles shared behaviour first; this panel then maps event ids onto its own
    // display flags.
    super.actionModeChangePerformed(event);
    int id = event.getID();
    boolean on = event.on();
    // Ids 32 and 27 leave any tool mode, reset the cursor and deactivate the attached object.
    if (id == 32 || id == 27)
    {
      m_CurrentActionMode = 0;
      m_PreviousActionMode = m_CurrentActionMode;
      m_Painter.setCursor(DEFAULT_CURSOR);
      if (m_AttachedObject != null) {
        m_AttachedObject.setActivated(false);
      }
    }
    else
    if (id == 6 || id == 7)
    {
      // Ids 6 and 7 only reset the tool mode when switched on.
      if (on) {
        m_CurrentActionMode = 0;
      }
    }
    else if (id == 11)
    {
      m_ShowSagittal = on;
    }
    else if (id == 34)
    {
      m_ShowAllSagittal = on;
    }
    else if (id == 13)
    {
      // Id 13 controls both the horizontal and axial lines together.
      m_ShowHorizontal = on;
      m_ShowAxial = on;
    }
    else if (id == 33)
    {
      m_ShowAllAxial = on;
    }
    else if (id == 9)
    {
      // Rulers are drawn into the cached screen copy, so toggling them must flush the cache or the
      // old rulers would remain.
      flushScaleCopyCache();
      m_ShowRulers = on;
    }
    
    else if (id == 76) {
      flushScaleCopyCache();
      m_ShowRulersInMM = on;
    }
    
    else if(id == 20)
    {
      // Clear view hides rulers, labels and cursors that are baked into the screen copy, so the
      // cache is flushed and the panel repaints at once.
      m_ClearView = on;
      flushScaleCopyCache();
      m_Painter.repaint();
    }
    else if (id == 17)
    {
      m_ShowNumbers = on;
    }
    else if (id == 58) {
      // Full-range print applies only to the position-0 panel. Switching it on forces generation
      // state; switching it off resets the print position.
      if (m_Position == 0) {
        if (on) {
          m_GenerationState = on;
        }
        else {
          m_FullRangePosition = 0;
        }
        m_FullRangePrint = on;
      }
    }
    else if (id == 60) {
      // Quickshot (drawn inverted by paintPanel) only applies to the selected panel of the event's
      // module.
      if (m_Selected && m_ModuleKey.equals( event.getModuleKey())) {
        m_Quickshot = on;
      }

    }
    else if (id == 63) {
      m_AllowToolPop = on;
    }
    else if (id == 93) {
      m_ImplantCentricMode = on;
    }
    // Repaints only in generation state; otherwise the new flags take effect at the next paint.
    if(isGenerationState())
    {
      m_Painter.repaint();
    }
  }
  
  /**
   * Deactivates every implant and surface overlay projection; either list may not exist yet.
   */
  protected void inactivateImplants()
  {
      if(m_I2d != null)
      {
          for(int i = 0; i < m_I2d.size(); ++i)
              m_I2d.get(i).setActivated(false);
      }
      if(m_SI2d != null)
      {
          for(int i = 0; i < m_SI2d.size(); ++i)
              m_SI2d.get(i).setActivated(false);
      }
  }
  
  public void sliceChangePerformed(SliceChangeEvent event)
  {
      // Dispatches on the event id. Each branch refreshes from the slice model only the fields
      // that event can change, and when the panel is not in generation state it just marks
      // generation as needed.
      super.sliceChangePerformed(event);
      int id = event.getID();
      boolean changeOn = event.getChangeState();
      // Id 38 catches up on a deferred rebuild, refreshing options and geometry before a full
      // generate.
      if (id == 38) {
        if(isGenerationState() && m_SliceGenerationNeeded) {
          SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
          SliceViewOptions opts = sc.getSubSliceViewOptions(m_Position, m_ModuleKey);
          if (opts != null) {
            m_ImageOpts.setViewOptions(opts);
            m_ImageOpts.setRenderMode(opts.getRenderMode());
          }
          m_FocusSlice = sc.getCurrentPanoramic();
          setSlice( m_FocusSlice + (int)((m_Position * (m_Distance / m_PixelSize_mm)) + .5));
          m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
          m_Width = sc.getPanoramicWidth(m_Slice);
          m_SplineVec = sc.getVec3Spline(m_Slice);
          m_SplineCnt = sc.getSplineCount();
          m_RenderUserParams = m_Slicer.getRenderImagePreset(m_ImageOpts);
          if (m_Painter != null)
            m_RenderUserParams.setTargetSize(m_Painter.getWidth(), m_Painter.getHeight());
          setScale();
          generate(event.getSource(), true);
        }
      }
      else
      if(id == 40)
      {
        // Id 40 (panoramic type change) applies only to this module.
        if (!m_ModuleKey.equals(event.getKey()))
        {
          return;
        }
        if(isGenerationState())
        {
          // Render adjustments are cleared first, then reloaded either by regeneration or by
          // updateRendAdjustment.
          clearRenderPreset();
          SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
          SliceViewOptions opts = sc.getSubSliceViewOptions(m_Position, m_ModuleKey);
          RxLogWriter.LOG.debug("PanoramicPanel:PANORAMIC_TYPE_CHANGE module " + m_ModuleKey 
            + " position " + m_Position + "\nopts " + opts + "\nm_ImageOpts " + m_ImageOpts.toString());
          // A full regeneration happens only when slice or render mode really differ; when only
          // brightness-like settings differ, updateRendAdjustment applies them instead.
          if (opts != null
            && (
              m_ImageOpts.getSliceMode() != opts.getSliceMode() ||
              m_ImageOpts.getRenderMode() != opts.getRenderMode())
            && !m_ImageOpts.isEqual(opts))
          {
            m_ImageOpts.setViewOptions(opts);
            m_ImageOpts.setRenderMode(opts.getRenderMode());
            m_FocusSlice = sc.getCurrentPanoramic();
            setSlice( m_FocusSlice + (int)((m_Position * (m_Distance / m_PixelSize_mm)) + .5));
            m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
            m_Width = sc.getPanoramicWidth(m_Slice);
            m_SplineVec = sc.getVec3Spline(m_Slice);
            m_SplineCnt = sc.getSplineCount();
            m_RenderUserParams = m_Slicer.getRenderImagePreset(m_ImageOpts);
            if (m_Painter != null)
              m_RenderUserParams.setTargetSize(m_Painter.getWidth(), m_Painter.getHeight());
            setScale();
            if(m_Slicer != null)
              m_Slicer.clearSliceBuffers();
            regenerate(true, false);
          }
          else
          if (opts != null && !m_ImageOpts.renderingIsEqual(opts)) {
            updateRendAdjustment(opts);
          }
        }
        else
          m_SliceGenerationNeeded = true;
      }
      else
      if(id == 0)
      {
          if(isGenerationState())
          {
              SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
              // While a change is in progress only the position-0 panel refreshes, without
              // interpolation; when the change ends every panel reloads, recomputes sagittal lines
              // and regenerates with interpolation.
              if(changeOn)
              {
                  if(m_Position == 0)
                  {
                      m_Thickness = sc.getPanoramicThickness();
                      m_Distance = sc.getPanoramicDistance();
                      m_FocusSlice = sc.getCurrentPanoramic();
                      setSlice( m_FocusSlice + (int)((m_Position * (m_Distance / m_PixelSize_mm)) + .5));
                      m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
                      m_Width = sc.getPanoramicWidth(m_Slice);
                      m_SplineVec = sc.getVec3Spline(m_Slice);
                      setScale();
                      m_OldDataInvalid = true;
                      regenerate(false, false);
                  }
              }
              else
              {
                  m_Thickness = sc.getPanoramicThickness();
                  m_Distance = sc.getPanoramicDistance();
                  m_FocusSlice = sc.getCurrentPanoramic();
                  setSlice( m_FocusSlice + (int)((m_Position * (m_Distance / m_PixelSize_mm)) + .5));
                  m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
                  m_Width = sc.getPanoramicWidth(m_Slice);
                  m_SplineVec = sc.getVec3Spline(m_Slice);
                  
                  calcSagittalIntersections();
                  setScale();
                  regenerate(true, false);
              }
          }
          else
              m_SliceGenerationNeeded = true;
      }
      else
      if(id == 2)
      {
          String moduleKey = event.getKey();
          // Id 2 is a cursor move in a linked view. An axial move only needs a repaint, because
          // axial lines are drawn over the image and not into it.
          if(Constant3D.axialOfThisModule(moduleKey, m_ModuleKey))
          {
              if(isGenerationState())
              {
                  SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                  m_AxialSlice = (int)sc.getCurrentSlice(Constant3D.getAxialOfThisModule(m_ModuleKey)) - m_MinZ;
                  m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
                  m_Painter.repaint();
              }
              else
                  m_SliceGenerationNeeded = true;
          }
          // A sagittal move changes which columns are crossed, so intersections are recomputed
          // before repainting.
          if(Constant3D.sagittalOfThisModule(moduleKey, m_ModuleKey))
          {
              if(isGenerationState())
              {
                  SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                  m_SagittalSlice = (int)sc.getCurrentSlice("PS");
                  m_SagittalDistance = sc.getDistance("PS") / m_PixelSize_mm;
                  calcSagittalIntersections();
                  m_Painter.repaint();
              }
              else
                  m_SliceGenerationNeeded = true;
          }
      }
      else
      if(id == 17)
      {                
          // Id 17 changes the data z range. Zoom is reset and old data is marked invalid, so the
          // slicer cannot reuse buffers sized for the previous range.
          if(isGenerationState())
          {
              SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
              m_MinZ = sc.getDataRangeMin();
              m_MaxZ = sc.getDataRangeMax();
              m_Height = m_MaxZ - m_MinZ;     // panel height in pixels ...
              m_AxialSlice = (int)sc.getCurrentSlice(Constant3D.getAxialOfThisModule(m_ModuleKey)) - m_MinZ;
              m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
              m_ZoomFactor = 1;
              setScale();
              m_OldDataInvalid = true;
              m_Slicer.clearSliceBuffers();
              regenerate(true, false);
          }
          else
              m_SliceGenerationNeeded = true;
      }   
      else
      if(id == 18)
      {
          // Id 18 reloads everything, including pixel size and range, mirroring generate but
          // without its size check.
          if(isGenerationState())
          {
              SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
              m_PixelSize_mm = sc.getPixelSize();
              m_Thickness = sc.getPanoramicThickness();
              m_Distance = sc.getPanoramicDistance();
              m_FocusSlice = sc.getCurrentPanoramic();
              setSlice( m_FocusSlice + (int)((m_Position * (m_Distance / m_PixelSize_mm)) + .5));
              m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
              m_Width = sc.getPanoramicWidth(m_Slice);
              m_SplineVec = sc.getVec3Spline(m_Slice);
              m_MinZ = sc.getDataRangeMin();
              m_MaxZ = sc.getDataRangeMax();
              m_Height = m_MaxZ - m_MinZ;     // panel height in pixels ...
              m_AxialSlice = (int)sc.getCurrentSlice(Constant3D.getAxialOfThisModule(m_ModuleKey)) - m_MinZ;
              m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
              m_SagittalSlice = (int)sc.getCurrentSlice("PS");
              m_SagittalDistance = sc.getDistance("PS") / m_PixelSize_mm;
              calcSagittalIntersections();
              setOrientation();
              m_ZoomFactor = 1;
              setScale();
              m_OldDataInvalid = true;
              m_Slicer.clearSliceBuffers();
              m_RenderUserParams = m_Slicer.getRenderImagePreset(m_ImageOpts);
              regenerate(true, false);
          }
          else
            m_SliceGenerationNeeded = true;
      }
      else
      if(id == 19)
      {
          // Id 19 changes curve rotation; implant-centric mode ignores it entirely.
          if(m_ImplantCentricMode)
            return;
          if(isGenerationState())
          {
              SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
              m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
              setOrientation();
              m_OldDataInvalid = true;
              m_Slicer.clearSliceBuffers();
              regenerate(true, false);
          }
          else    
              m_SliceGenerationNeeded = true;
      }      
      else
      if(id == 20)
      {
          // Id 20 for cube 0 drops all images and leaves generation state, so paintPanel draws
          // only black until the panel is rebuilt.
          if (event.getCubeId() == 0) {
            m_Image = null;
            m_LastImage = null;
            flushScaleCopyCache();
            m_Slicer.clearSliceBuffers();
            m_Painter.repaint();
            m_GenerationState = false;
          }
          
      } 
      else
      if(id == 21)
      {
          if(isGenerationState()) {
            RenderMode rendMod = m_ImageOpts.getRenderMode();
            // A lookup-table change regenerates plain slices; rendered modes reuse the renderer's
            // cached image with the current sharpen level.
            if (rendMod == RenderMode.REND_NOREND) { 
              regenerate(true, true);
            }
            else { // regenerate from the renderer cache
              rendPanoramaLookupTableChange();
            }
          }
          else
            m_SliceGenerationNeeded = true;
      }  
      else
      if(id == 28)
      { 
        // Id 28 is a size or zoom change. If the scale changed and an image exists it is only
        // rescaled; if the scale is unchanged the cached copy is rebuilt on the next paint.
        flushScaleCopyCache();
        if(isGenerationState()) {
          if (setScale()) {         // zoom or scale changed
            if (m_LastImage != null) {
              m_Image = scaleImage(m_LastImage, true, false);
              generateScaleCopy();
              m_Painter.repaint();
            }
            else {
              regenerate(true, true);
            }
          }
          else {
            m_Painter.repaint();
          }
        }
        else
          m_SliceGenerationNeeded = true;
      }   
      else
      if(id == 29)
      {
          SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
          String moduleKey = event.getKey();
          // Id 29 changes a grid layout; zoom and screen copy are reset for every module key.
          m_ZoomFactor = 1;
          flushScaleCopyCache();
          if(m_ModuleKey.equals(moduleKey))
          {
              SliceView g = sc.getSliceView(moduleKey);
              if(isGenerationState())
              {                    
                  m_RenderUserParams = m_Slicer.getRenderImagePreset(m_ImageOpts);
                  m_Focus = g.getGridFocus();
                  m_VisibleCnt = g.getGridPanelCnt();
                  m_Distance = sc.getPanoramicDistance();
                  m_FocusSlice = sc.getCurrentPanoramic();
                  setSlice( m_FocusSlice + ((int)((m_Position * (m_Distance / m_PixelSize_mm)) + .5)));
                  setScale();
                  regenerate(true, true);
              }
              else
              {
                  m_SliceGenerationNeeded = true;
                  // Switching to a single panel while not generating releases this panel's slice
                  // buffers, renderer and render preset.
                  if(g.getGridPanelCnt() == 1)
                  {
                      m_Slicer.clearSliceBuffers();
                      m_Slicer.m_Renderer.clear();
                      m_Slicer.m_Renderer.deletePanel();
                      clearRenderPreset();
                  }
              }
          }
          else if (moduleKey.equals("PA") && m_ModuleKey.equals("PP"))
          {
              SliceView g = sc.getSliceView(moduleKey);
              m_VisibleAxialCnt = g.getGridPanelCnt();
              m_FocusAxial = g.getGridFocus();
              if(isGenerationState())
                  m_Painter.repaint();
          }
          else if (moduleKey.equals("PS"))
          {
              SliceView g = sc.getSliceView(moduleKey);
              m_VisibleSagittalCnt = g.getGridPanelCnt();
              m_FocusSagittal = g.getGridFocus();
              calcSagittalIntersections();
              if(isGenerationState())
                  m_Painter.repaint();
          }
      }      
      else
      if(id == 11)
      {
          String moduleKey = event.getKey();
          if(Constant3D.axialOfThisModule(moduleKey, m_ModuleKey))
          {
              if(isGenerationState())
              {
                  SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                  m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
                  m_Painter.repaint();
              }
              else
                  m_SliceGenerationNeeded = true;
          }
          else if(Constant3D.sagittalOfThisModule(moduleKey, m_ModuleKey))
          {
              if(isGenerationState())
              {
                  SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                  m_SagittalDistance = sc.getDistance("PS") / m_PixelSize_mm;
                  calcSagittalIntersections();
                  m_Painter.repaint();
              }
              else
                  m_SliceGenerationNeeded = true;
          }
      }
      else
      if(id == 37)
      {
          if(isGenerationState())
          {
              SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
              boolean paint = false;
              // Highlights are taken only for views with more than one panel, since a single panel
              // has nothing to distinguish.
              if(m_VisibleAxialCnt > 1)
              {
                  m_HighlightedAxial = sc.getHighlitedAxial();
                  paint = true;
              }
              if(m_VisibleSagittalCnt > 1)
              {
                  m_HighlightedSagittal = sc.getHighlitedSagittal();
                  paint = true;
              }
              if(paint)
                  m_Painter.repaint();
          }
      }
      else if (id == 5 || id == 16 || id == 6 || id == 27)
      {
        if (isGenerationState()) {
          SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
          m_Thickness = sc.getPanoramicThickness();
          m_Distance = sc.getPanoramicDistance();
          m_FocusSlice = sc.getCurrentPanoramic();
          SliceViewOptions opts = sc.getSubSliceViewOptions (m_Position, m_ModuleKey);
          if (opts != null) {
            // View attributes 45 and 46 are synced to the model's thickness and distance, so this
            // panel's options agree with the values in use.
            if (opts.getViewAttrib(45) != null
              && opts.getViewAttrib(45) != m_Thickness) {
              opts.setViewAttrib (45, m_Thickness);
            }
            if (opts.getViewAttrib(46) != null
              && opts.getViewAttrib(46) != m_Distance) {
              opts.setViewAttrib (46, m_Distance);
            }
            setSliceViewOptions(opts);
            m_ImageOpts.setRenderMode(opts.getRenderMode());
          }
          setSlice( m_FocusSlice + (int)((m_Position * (m_Distance / m_PixelSize_mm)) + .5));
          m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
          m_Width = sc.getPanoramicWidth(m_Slice);
          m_SplineVec = sc.getVec3Spline(m_Slice);
          m_SplineCnt = sc.getSplineCount();
          m_AxialSlice = (int)sc.getCurrentSlice(Constant3D.getAxialOfThisModule(m_ModuleKey)) - m_MinZ;
          m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
          m_SagittalSlice = (int)sc.getCurrentSlice("PS");
          m_SagittalDistance = sc.getDistance("PS") / m_PixelSize_mm;
          calcSagittalIntersections();
          setOrientation();
          // Id 6 keeps the current zoom; the other ids in this group reset it.
          if (id != 6)
            m_ZoomFactor = 1;
          setScale();
          m_OldDataInvalid = true;
          // During an ongoing change regeneration skips interpolation; the final event regenerates
          // interpolated.
          if (changeOn) {
            regenerate (false, false);
          } else {
            regenerate (true, false);
          }
        }
        else {
          m_SliceGenerationNeeded = true;
        }
      }

  }  
    /**
     * Invalidates cached 2D projections of nerves, implants and surface overlays; the paint
     * methods rebuild any that are null on the next repaint.
     */
    public void modelChangePerformed(ModelChangeEvent event)
    {        
        int id = event.getID();
        event.getState();
        // Id 29 acts only while a model regeneration is pending and only for this module's UI key.
        if(id == 29)
        {
          String uiKey = event.getModuleKey();
          if(isGenerationState() && m_ModelGenerationNeeded && uiKey.equals (Constant3D.getUIKey (m_ModuleKey)))
          {
            RxLogWriter.LOG.debug ("[" + m_Position + "]  Panel  MODEL REGENERATE getPanoramicImplantProjection m_Slice: " + m_Slice);

            m_ImplantPlanModel = (ImplantPlanModel)event.getSource();
            m_I2d = null; 
            m_SI2d = null;
            m_N2d = null;
            m_Painter.repaint();
            m_ModelGenerationNeeded = false;
          }
        }
        else
        if (id == 10)
        {
            // Id 10 affects only nerve projections; ids 1 and 3 affect only implants or only
            // surface overlays respectively.
            if (isGenerationState())
            {
              RxLogWriter.LOG.debug ("[" + m_Position + "]  Panel  NERVE_MODEL_CHANGED getPanoramicImplantProjection m_Slice: " + m_Slice);

              m_ImplantPlanModel = (ImplantPlanModel)event.getSource();
              m_N2d = null;
              m_Painter.repaint();
            }
            else {
              m_ModelGenerationNeeded = true;
            }
        }
        else 
        if(id == 1)
        {
            if(isGenerationState())
            {
                m_ImplantPlanModel = (ImplantPlanModel)event.getSource();
                m_I2d = null;
                m_Painter.repaint();
                
            }
            else
                m_ModelGenerationNeeded = true;
        }        
        else
        if(id == 3)
        {
            if(isGenerationState())
            {
                m_ImplantPlanModel = (ImplantPlanModel)event.getSource();
                m_SI2d = null;
                m_Painter.repaint();
            }
            else
                m_ModelGenerationNeeded = true;
        }
        else
        if(id == 12)
        {
            // Id 12 accepts either this module's key or its UI key.
            String moduleKey = ((ModelChangeEvent3D)event).getModuleKey();
            if(moduleKey.equals(Constant3D.getUIKey(m_ModuleKey)) || moduleKey.equals(m_ModuleKey))
            {
              if(isGenerationState())
              {
                 ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
                 RxLogWriter.LOG.debug ("[" + m_Position + "]  Panel  VIEWPOINT_CHANGED getPanoramicImplantProjection m_Slice: " + m_Slice);

                 m_I2d = null;
                 m_SI2d = null;
                 m_N2d = null;
                 m_Painter.repaint();
              }
              else {
                m_ModelGenerationNeeded = true;
              }
            }
        }
        else
        if(id == 31
            || id == 32
            || id == 37)
        {
            if(isGenerationState())
            {
                ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
                m_I2d = null;
                m_SI2d = null;
                m_Painter.repaint();
            }
            else
                m_ModelGenerationNeeded = true;
    }
  }
  /**
   * Slice mode means no volume rendering is active.
   */
  public boolean isSliceMode() {
    RenderMode mode = m_ImageOpts.getRenderMode();
    if (mode == RenderMode.REND_NOREND) 
      return true;
    else
      return false;
  }
  /**
   * Reloads the annotation lists of the current slice from the annotation model. Annotations are
   * fetched per slice index, so a slice change needs a reload to show the right set.
   */
  public void annotationChangePerformed(AnnotationChangeEvent event)
  {
      AnnotationModel ac = (AnnotationModel)event.getSource();
      String moduleKey = event.getModuleKey();
      int id = event.getID();
      // Id 9 reloads all lists only while an annotation reload is pending; in every other case,
      // including generation state, it sets the pending flag.
      if(id == 9)
      {       
          if(isGenerationState() && m_AnnoGenerationNeeded)
          {
              m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
              m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
              m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
              m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
          }
          else
              m_AnnoGenerationNeeded = true;
      }
      else if(moduleKey.equals(m_ModuleKey))
      {
          if(id == 1)
          {
              if(isGenerationState())
                  m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
              else
                  m_AnnoGenerationNeeded = true;
          }  
          else if(id == 2)
          {
              if(isGenerationState())
                  m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
              else
                  m_AnnoGenerationNeeded = true;
          }
          else if(id == 3)
          {
              if(isGenerationState())
                  m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
              else
                  m_AnnoGenerationNeeded = true;
          }
          else if(id == 4)
          {
              if(isGenerationState())
                  m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
              else
                  m_AnnoGenerationNeeded = true;
          }   
          else if(id == 7)
          {
              // Ids 7 and 6 end the current measurement before reloading angles or lengths
              // respectively.
              m_MeasuringOn = false;
              if(isGenerationState())
                  m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
              else
                  m_AnnoGenerationNeeded = true;
          }
          else if(id == 6)
          {
              m_MeasuringOn = false;
              if(isGenerationState())
                  m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
              else
                  m_AnnoGenerationNeeded = true;                   
          }
          else if(id == 8
                  || id == 5)
          {
              if(isGenerationState())
              {
                  m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
                  m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
                  m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
                  m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
                  
                  // Ids 8 and 5 also pass the annotation model's activated annotation to the
                  // container as the current model.
                  Model2D activatedAnnotation = ac.getActivatedAnnotation();
                  m_CubeContainer.setCurrentModel2D(activatedAnnotation);
              }
              else
                  m_AnnoGenerationNeeded = true;
          }
                     
          if(isGenerationState())
              m_Painter.repaint();
      }
  }
  
  /**
   * Replaces every wheel listener with one that steps the focus slice by 4 per notch; the listener
   * is created once and reused.
   */
  public void setLayerAdjMode()
  {        
      for (MouseWheelListener lsn : m_Painter.getMouseWheelListeners())
          m_Painter.removeMouseWheelListener(lsn);
      if (m_LayerMouseWheelListener == null)                
      {
          m_LayerMouseWheelListener = new MouseWheelListener()
          {
              public void mouseWheelMoved(MouseWheelEvent mwe)
              {                        
                  int slice;
                  if (mwe.getWheelRotation() > 0) {
                      // Steps stay within 0 and m_SplineCnt - 1; a step past either end is
                      // ignored, not clamped.
                      slice = (int)(m_FocusSlice + 4);
                      if (slice < m_SplineCnt)
                          m_ActionController.sliceChange(m_ModuleKey, slice, false);
                  } else {
                      slice = (int)(m_FocusSlice - 4);
                      if (slice >= 0) {
                          m_ActionController.sliceChange(m_ModuleKey, slice, false);
                      }
                  }
              }
          };
      }
      m_MouseWheelListener = m_LayerMouseWheelListener;
      m_Painter.addMouseWheelListener(m_MouseWheelListener);
   }

    /**
     * Replaces every wheel listener with one that zooms around the pointer.
     */
    public void setZoomMode()
    {   
      for (MouseWheelListener lsn : m_Painter.getMouseWheelListeners()) {
        m_Painter.removeMouseWheelListener(lsn);
      }
            
      if (m_ZoomMouseWheelListener == null)                
      {
          m_ZoomMouseWheelListener = new MouseWheelListener()
          {
              public void mouseWheelMoved(MouseWheelEvent mwe)
              {   
                  Point pnt = mwe.getPoint();
                  // The anchor is in unscaled image pixels without m_MinZ, matching how setScale
                  // uses it, and is clamped inside the image.
                  m_WheelZoomCenterX = (int)((pnt.x - m_Xoffset) / m_ScaleFactor); 
                  m_WheelZoomCenterY = (int)((pnt.y - m_Yoffset) / m_ScaleFactor); 
                  // keep the zoom anchor inside the image
                  if (m_WheelZoomCenterX < 0) {m_WheelZoomCenterX = 0;}
                  if (m_WheelZoomCenterY < 0) {m_WheelZoomCenterY = 0;}
                  if (m_WheelZoomCenterX > m_Width-1) {m_WheelZoomCenterX = m_Width-1;}
                  if (m_WheelZoomCenterY > m_Height-1) {m_WheelZoomCenterY = m_Height-1;}
                  double zoom;
                  if (mwe.getWheelRotation() > 0) {
                      // Each notch multiplies or divides the zoom by 0.95, limited to 0.4 through
                      // 4.
                      zoom = m_ZoomFactor * 0.95;
                  } else {
                      zoom = m_ZoomFactor / 0.95;
                  }
                  if(zoom > 4)
                      zoom = 4;
                  if(zoom < .4)
                      zoom = .4;            
                  // A step that reaches a limit is dropped, so the factor stays strictly inside
                  // the range. From 3.9, 3.9 / 0.95 is about 4.1, clamped to 4, and not applied.
                  if (zoom < 4 && zoom > .4) {
                      // With Control held the zoom goes to the controller for all panels;
                      // otherwise only this panel zooms.
                      if (mwe.isControlDown())
                          m_ActionController.zoomChanged(m_ModuleKey, zoom);
                      else
                          setZoom(zoom);
                  }
              }
          };
      }
      m_MouseWheelListener = m_ZoomMouseWheelListener;
      m_Painter.addMouseWheelListener(m_MouseWheelListener);
    }
    /**
     * Applies a zoom locally. When an image exists it is rescaled without new slicing; otherwise a
     * full regeneration is needed.
     */
    public void setZoom(double zoom) {
        m_ZoomFactor = zoom;
        setScale();
        if (m_LastImage != null) {
          flushScaleCopyCache();
          m_Image = scaleImage(m_LastImage, true, false);
          m_Painter.repaint();
        }
        else {
          regenerate(true, true);
        }
    }
    
    public String getModuleKey()
    {
        return m_ModuleKey;
    }
    public Color getColor()
    {
        return m_Color;
    }

  /**
   * Painter-sized copy of the image plus rulers and curve id, reused by every repaint until
   * flushScaleCopyCache clears it.
   */
  private BufferedImage m_ScaleCopy = null;

  @Override
  protected void generateScaleCopy() {
  
    // Without a raw slicer image the copy is built from the already scaled m_Image instead.
    if (m_LastImageNonScaled == null)
    {
      generateScaleCopyOriginal ();
      return;
    }    
    int width = m_Painter.getWidth();
    int height = m_Painter.getHeight();
  
    if (width > 0 && height > 0 && m_Image != null)
    {
        // ss is the ratio of the displayed image to the raw image, using the smaller axis so the
        // raw image fits. A 1000-pixel raw width shown at 500 gives 0.5.
        double sx = (double) m_Image.getWidth() / m_LastImageNonScaled.getWidth();
        double sy = (double) m_Image.getHeight() / m_LastImageNonScaled.getHeight();
        double ss = Math.min (sx, sy);
      
      m_ScaleCopy = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        
        int x1 = (int) ((double)m_Xoffset / ss);
        int y1 = (int) ((double)m_Yoffset / ss);
        int x2 = m_LastImageNonScaled.getWidth();
        int y2 = m_LastImageNonScaled.getHeight();
        
      Graphics2D gsg2 = m_ScaleCopy.createGraphics ();     
      gsg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      gsg2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
      gsg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

      // Translating by offset / ss before scaling by ss puts the raw image's origin exactly at the
      // screen offsets: ss * (p + off / ss) = ss * p + off.
      AffineTransform tScale = AffineTransform.getScaleInstance (ss, ss);
      tScale.translate ((double)m_Xoffset / ss, (double)m_Yoffset / ss);

        gsg2.drawImage (m_LastImageNonScaled, tScale, null);

      // Rulers and curve id are baked into the copy, which is why toggling them flushes the cache.
      if (!m_ClearView) {
        paintScale(gsg2, m_ScaleFactor, BORDER, false, true);
        paintPanoramicCurveId(gsg2, width, height);
      }
        
      gsg2.dispose ();
    }
  }
  
  /**
   * Builds the screen copy from the scaled m_Image drawn at the offsets; only used when there is
   * no raw image.
   */
  protected void generateScaleCopyOriginal() {
    int width = m_Painter.getWidth();
    int height = m_Painter.getHeight();
    if (m_LastImageNonScaled == null && width > 0 && height > 0 && m_Image != null) {
      m_ScaleCopy = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D gsg2 = m_ScaleCopy.createGraphics();
      gsg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      gsg2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
      gsg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

      gsg2.drawImage(m_Image, m_Xoffset, m_Yoffset, null);
      if (!m_ClearView) {
        paintScale(gsg2, m_ScaleFactor, BORDER, false, true);
        paintPanoramicCurveId(gsg2, width, height);
      }
      gsg2.dispose();
    }

  }
  /**
   * Paints black first, so a panel without image, data or generation state shows only black.
   */
  public void paintPanel(Graphics g)
  {
    Graphics2D g2 = (Graphics2D)g;     
    g2.setColor(Color.BLACK);
    g2.fillRect(0, 0, m_Painter.getWidth(), m_Painter.getHeight());
    
    if(m_Image == null || !m_ImageController.imageAvailable()
        || !isGenerationState())
    {
        return;
    } 
    
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    
    g2.setFont(RomexisLookAndFeel.getFont());      
    // Paints the cached copy, building it first if needed; quickshot draws it inverted.
    if(m_ScaleCopy != null) {
      g2.drawImage(m_Quickshot? ImageTools.invertImage(m_ScaleCopy): m_ScaleCopy, 0, 0, null);
    }
    else {
      generateScaleCopy();
      g2.drawImage(m_Quickshot? ImageTools.invertImage(m_ScaleCopy): m_ScaleCopy, 0, 0, null);
    }
    
    if(m_Painter.getWidth() <= 0 || m_Painter.getHeight() <= 0)
    {
        return;
    }
    
    // Overlays, cursors and labels are painted on every repaint rather than cached, so selection,
    // drag and highlight changes show without rebuilding the copy.
    paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);   
    paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
    if(m_ShowNumbers && !m_ClearView)
    {
        CubeOrientation.paintScaleText(g2, m_ScaleFactor, 10, 17);
    }
    paintOrientationLabels (g2,  0, 0, 
        m_Painter.getWidth(), m_Painter.getHeight(), true, true);
    g2.setColor(Color.WHITE);
  }
  
    /**
     * Draws rulers in the panel colour or white; with print set it also draws a frame around the
     * unscaled data area.
     */
    public void paintScale(Graphics2D g, double scale, int margin, 
        boolean print, boolean color)
    {
      if (!m_ClearView && m_ShowRulers) {        
        g.setStroke(new BasicStroke(1.0f));
        if(color)
        {
          g.setColor(m_Color);
        }
        else
        {
          g.setColor(Color.WHITE);
        }
        
        if(print)
        {
            int height = m_Height;
            int width = m_Width;
            int y1 = margin - 1;
            int y2 = height + margin - 1;
            int x1 = margin - 1;
            int x2 = width + margin - 1;
            
            g.drawLine(x1, y1, x1, y2);
            g.drawLine(x1, y1, x2, y1);
            g.drawLine(x2, y1, x2, y2);
            g.drawLine(x1, y2, x2, y2);
        }
        double mmUnit = -1.;
        if (m_PixelSize_mm > 0.000001) {
          // mmUnit is screen pixels per millimetre. Scale 2 with 0.25 mm pixels gives 8 pixels per
          // mm; a pixel size of about zero leaves it at -1 and no ruler is drawn.
          mmUnit = m_ScaleFactor * (1./m_PixelSize_mm); // mm
        }
        if (mmUnit > 0 && m_Image != null) {
            int w = m_Image.getWidth();
            int h = m_Image.getHeight();
            if (m_Xoffset < 0) {
                // When scrolled left, the ruler starts at the first visible millimetre. Offset
                // -100 with 8 px/mm gives 12.5 mm, rounded to 13, and the first tick lies (13 -
                // 12.5) * 10 = 5 tenths of a millimetre in.
                double xv = -1 * m_Xoffset / mmUnit;
                int xValPos = (int)(xv + 0.5);
                int firstTick = (int)((xValPos - xv) * 10.0);
                paintScaleX(g, xValPos, firstTick, m_Painter.getHeight() - 2 * BORDER, w, mmUnit, getColor(), m_ShowRulersInMM);
            }
            else {
                paintScaleX(g, 0, m_Xoffset, m_Painter.getHeight() - 2 * BORDER, w, mmUnit, getColor(), m_ShowRulersInMM);
            }
            // The vertical ruler counts down from the full data height in mm; scrolling up
            // subtracts the hidden part.
            double yv = m_Height * m_PixelSize_mm;
            if (m_Yoffset < 0) {
               yv += m_Yoffset / mmUnit;
               int yValPos = (int)(yv + 0.5);
               int firstTick = (int)((yv - yValPos) * 10.0);
               paintScaleY(g, yValPos, BORDER, firstTick, m_Painter.getHeight() - 2*BORDER, mmUnit, getColor(), m_ShowRulersInMM);
            }
            else {
              int yValPos = (int)(yv + 0.5);
              paintScaleY(g, yValPos, BORDER, m_Yoffset, h, mmUnit, getColor(), m_ShowRulersInMM);
            }
        }   
      }
    }
    
    /**
     * Cursor lines are hidden in clear view and during full-range print.
     */
    public void paintCursors(Graphics2D g2, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList)
    {
    if (!m_ClearView && !m_FullRangePrint) {
      g2.setStroke(new BasicStroke(1.0f));
            
      paintAxials(g2, scale, xOffset, yOffset, print, color);
      paintSagittals(g2, scale, xOffset, yOffset, print, color);
        }
    }
    /**
     * Draws the focus axial line and the lines of the panels before and after it, each at the
     * axial row times the scale plus the y offset.
     */
    protected void paintAxials(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg){

    	if (m_FullRangePrint || m_ImplantCentricMode)
          return;

        int prevY = -1;
        Color color, labelColor;
        if(!colorImg)
        {
            color = Color.WHITE;
            labelColor = Color.DARK_GRAY;
        }
        else
        {
            color = CubeOrientation.AXIAL;
            labelColor = CubeOrientation.AXIAL;
        }
        
        g.setStroke(new BasicStroke((float)1.));
        if(m_HighlightedAxial == m_FocusAxial)
        {
            g.setColor(Color.WHITE);
        }
        else
        {
            g.setColor(color);
        }
        // Hidden lines become 30-pixel ticks at both edges; for print the tick length scales to
        // one sixteenth of the scaled volume depth.
        int tickLen = 30;
        int x1;
        int x2;
        if(print)
        {
            x1 = xOffset;
            x2 = (int)(m_Width * scale) + xOffset;
            tickLen = (int)(m_ImageController.getSizeZ() * scale / 16 + .5);
        }
        else
        {
            x1 = 2;
            x2 = m_Painter.getWidth() - 2;
        }
        int y1, y2;
        y1 = y2 = (int)(m_AxialSlice * scale) + yOffset;
        if(m_ShowAxial)
            g.drawLine(x1, y1, x2, y2);
        else
        {
            g.drawLine(x1, y1, x1+tickLen, y2);
            g.drawLine(x2-tickLen, y1, x2, y2);
        }
        // Labels are 1-based panel numbers, drawn only when several axial panels exist; prevY
        // remembers the last drawn label so crowded labels are skipped.
        if(m_ShowNumbers && m_VisibleAxialCnt > 1 && paintAxialLabel(g, m_FocusAxial + 1, x2, y1, prevY, labelColor))
            prevY = y1 + 4;
        
        if(!colorImg)    
            color = Color.LIGHT_GRAY;
        else
            color = print ? CubeOrientation.AXIAL : CubeOrientation.SECONDARY_AXIAL;
        int slice;
        // Earlier panels sit at the focus row minus i times the rounded spacing, and must fall
        // above 0 and below the volume x size to be drawn.
        for(int i = 1; i < m_FocusAxial + 1; ++i)
        {
            slice = m_AxialSlice - i * ((int)(m_AxialDistance + .5));
            if(slice > 0 && slice < m_ImageController.getSizeX())
            {
                if(m_HighlightedAxial == m_FocusAxial - i)
                {
                    g.setColor(Color.WHITE);
                }
                else
                {
                    g.setColor(color);
                }
                y1 = y2 = (int)(slice * scale) + yOffset;
                if(m_ShowAllAxial && m_ShowAxial)
                    g.drawLine(x1, y1, x2, y2);
                else
                {
                    g.drawLine(x1, y1, x1+tickLen, y2);
                    g.drawLine(x2-tickLen, y1, x2, y2);
                }
                
                if(m_ShowNumbers && paintAxialLabel(g, m_FocusAxial - i + 1, x2, y1, prevY, labelColor))
                    prevY = y1 + 4;
            }
        }
        
        // Later panels step forward by the same spacing and need only stay below the volume x
        // size.
        int nextCnt = m_VisibleAxialCnt - m_FocusAxial;
        for(int i = 1; i < nextCnt; ++i)
        {
            slice = m_AxialSlice + i * ((int)(m_AxialDistance + .5));
            if(slice < m_ImageController.getSizeX())
            {
                if(m_HighlightedAxial == m_FocusAxial + i)
                {
                    g.setColor(Color.WHITE);
                }
                else
                {
                    g.setColor(color);
                }
                y1 = y2 = (int)(slice * scale) + yOffset;
                if(m_ShowAllAxial && m_ShowAxial)
                    g.drawLine(x1, y1, x2, y2);
                else
                {
                    g.drawLine(x1, y1, x1+tickLen, y2);
                    g.drawLine(x2-tickLen, y1, x2, y2);
                }                
                if(m_ShowNumbers && paintAxialLabel(g, m_FocusAxial + i + 1, x2, y1, prevY, labelColor))
                    prevY = y1 + 4;
            }
        }
    }

    /**
     * Draws the label right-aligned against x unless it lies within 10 pixels of the previous one;
     * the return value tells the caller whether to move prevY.
     */
    private boolean paintAxialLabel(Graphics2D g, int axial, int x, int y, int prevY, Color color)
    {
        boolean paint = false;
        String str = "" + (axial);
        if(prevY < 0)
            paint = true;
        else
        {
            int dist = Math.abs(prevY - y);
            if(dist > 10)
                paint = true;
        }
        if(paint)
        {
            int strw = g.getFontMetrics().stringWidth(str);
            CubeOrientation.paintOrdinalText(g, str, x - 4 - strw, y + 4, color);
        }
        return paint;
    }

    /**
     * Draws a vertical line at every cached intersection column, using each section's 1-based
     * position to tell the focus panel from the others.
     */
    private void paintSagittals(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg)
    {
        int  x1, x2, y1, y2;
        Color color;

        Color secondaryColor;
        Color labelColor;
        
        {
            if(!colorImg)
            {
                color = Color.WHITE;
                secondaryColor = Color.LIGHT_GRAY;
                labelColor = Color.DARK_GRAY;
            }
            else
            {
                color = CubeOrientation.SAGITTAL;
                labelColor = CubeOrientation.SAGITTAL;
                secondaryColor = print ? color : CubeOrientation.SECONDARY_SAGITTAL;
            }
        }
        int x3 = 30;
        int prevX = -1;

        g.setStroke(new BasicStroke((float)1.));
        y1 = yOffset;
        
        boolean focus = false;
        
        // For print the lines span the scaled data height and x positions are rounded; on screen
        // they span the painter and x is truncated.
        if(print)
        {
            x3 = (int)(m_ImageController.getSizeZ() * scale / 16 + .5);
            y2 = (int)((m_Height * scale) + .5) + yOffset;
            for(SagittalSection sagSec : m_SagittalLineCache)
            {
                int[] sagittalLines = sagSec.getSagittalLines();
                int position = sagSec.getPosition();
                // Positions are 1-based while m_FocusSagittal is 0-based, hence the -1.
                if(position - 1 == m_FocusSagittal)
                {
                    g.setColor(color);
                    focus = true;
                }
                else
                {
                    g.setColor(secondaryColor);
                    focus = false;
                }
                for(int i = 0; i < sagittalLines.length; i+=1)
                {
                    x1 = x2 = (int)((sagittalLines[i] * scale) + .5) + xOffset;
                    if(focus)
                    {
                        if(m_ShowSagittal)
                            g.drawLine(x1, y1, x2, y2);
                        else
                        {
                            g.drawLine(x1, y1, x2, y1+x3);
                            g.drawLine(x1, y2-x3, x2, y2);
                        }
                    }
                    else
                    {
                        if(m_ShowSagittal && m_ShowAllSagittal)
                            g.drawLine(x1, y1, x2, y2);
                        else
                        {
                            g.drawLine(x1, y1, x2, y1+x3);
                            g.drawLine(x1, y2-x3, x2, y2);
                        }
                    }
                    if(m_ShowNumbers && m_VisibleSagittalCnt > 1 && paintSagittalLabel(g, position, x1, y1, prevX, labelColor))
                        if(position == 0)
                            prevX = x1 + 4;
                }
            }
        }
        else
        {
            y2 = m_Painter.getHeight();
            for(SagittalSection sagSec : m_SagittalLineCache)
            {
                int[] sagittalLines = sagSec.getSagittalLines();
                int position = sagSec.getPosition();
                
                if(m_FocusSagittal == position - 1)
                {
                    g.setColor(color);
                    focus = true;
                }
                else
                {
                    g.setColor(secondaryColor);
                    focus = false;
                }
                
                // The highlighted panel index is 0-based, so 1 is added before comparing with the
                // section position.
                if(m_HighlightedSagittal + 1 == position)
                    g.setColor(Color.WHITE);
                
                for(int i = 0; i < sagittalLines.length; i+=1)
                {
                  x1 = x2 = (int)(sagittalLines[i] * scale) + xOffset;
                if(focus)
                {
                    if(m_ShowSagittal)
                    {
                        g.drawLine(x1, y1, x2, y2);
                    }
                    else {
                        g.drawLine(x1, y1, x2, y1+x3);
                        g.drawLine(x1, y2-x3, x2, y2);
                    }
                }
                else
                {
                    if(m_ShowSagittal && m_ShowAllSagittal) {
                        g.drawLine(x1, y1, x2, y2);
                    }
                    else {
                        g.drawLine(x1, y1, x2, y1+x3);
                        g.drawLine(x1, y2-x3, x2, y2);
                        }
                    }
                    if(m_ShowNumbers && m_VisibleSagittalCnt > 1 && paintSagittalLabel(g, position, x1, y1, prevX, labelColor))
                        if(position == 0)
                            prevX = x1 + 4;
                }
            }
        }
    }
    
    /**
     * Draws the panel number just below the top of the line unless it lies within 9 pixels of the
     * previous label.
     */
    private boolean paintSagittalLabel(Graphics2D g, int cross, int x, int y, int prevX, Color color)
    {
        boolean paint = false;
        String str = "" + (cross);
        if(prevX < 0)
            paint = true;
        else
        {
            int dist = Math.abs(prevX - x);
            if(dist > 9)
                paint = true;
        }
        
            if(paint)
                CubeOrientation.paintOrdinalText(g, str, x - 3, y + 15, color);
        
        return paint;
    }
    
    /**
     * Paints HU readout, panel number and the overlay layer. For print the print scale temporarily
     * replaces m_ScaleFactor and is restored at the end, so overlay painters see one consistent
     * scale.
     */
    public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color)
    {
      g2.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
        double oldscale = m_ScaleFactor;
        if (print)
          m_ScaleFactor = m_PrintScale;
        boolean measuring = false;
        if(m_CurrentActionMode == 3 || m_CurrentActionMode == 4)
            measuring = true;
        
      if(m_ShowNumbers && !m_ClearView)
      {
        // The HU readout shows only on screen, with the mouse over the panel, in slice mode and
        // with a thickness under 4 voxels.
        if(!print  && m_MouseOn && (m_Thickness / m_PixelSize_mm) < 4 && isSliceMode())
        {
          CubeOrientation.paintHUText(g2, m_HU, m_Painter.getWidth() - 61, m_Painter.getHeight() - 31);
        }
        // The panel number shows the full-range print position or the 1-based grid index.
        if(m_VisibleCnt > 1 || m_FullRangePrint) {
          String str;
          if (m_FullRangePrint) {
            str = "" + m_FullRangePrintPosition;
          }
          else {
            str = "" + (m_Focus + m_Position + 1);
          }
          int strw = g2.getFontMetrics().stringWidth(str);
          int off = g2.getFont().getSize() + 3;
          int x;
          int y;
          if (print) {
            x = (int)(m_Width * m_PrintScale) + xPos - 8;
            y = yPos + off;
          }
          else {
            x = m_Painter.getWidth() - 8;
            y = off;
          }
          CubeOrientation.paintOrdinalText(g2, str, x - strw, y, color ? CubeOrientation.PANORAMA : Color.DARK_GRAY);
        }
      }

      if (!m_ClearView || measuring) {
        // Overlay image spans data rows 0 to m_MaxZ at the current scale; it is reused and cleared
        // when the size matches, otherwise allocated again.
        int pw = (int)(m_Width * m_ScaleFactor + .5);
        int ph = (int) (m_MaxZ * m_ScaleFactor + .5);

        if (m_PlanImage != null && pw == m_PlanImage.getWidth() && ph == m_PlanImage.getHeight()) {
          int[] data = ((DataBufferInt) m_PlanImage.getRaster().getDataBuffer()).getData();
          Arrays.fill(data, 0);
        }
        else {
          m_PlanImage = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
        }

        // Overlays are drawn in absolute data rows, so the rows below m_MinZ are cropped away.
        // Scale 2, range 20 to 220: height 440, crop from row 40 with height (int)(399.5) = 399.
        int cMin = (int) (m_ScaleFactor * m_MinZ);
        int cMax = (int) (m_ScaleFactor * m_MaxZ);
        int yoff = 0;
        if (cMin > 0) {
          yoff = -cMin;
        }
        // Later overlays paint over earlier ones: nerves, implants, surface overlays, then
        // annotations.
        if (m_ShowNerves) {
          paintNerves(print, color);
        }
        if (m_ShowImplants) {
          paintImplants(print, color);
        }
        paintSurfaceOverlays(print, color);

        if (m_ShowAnnotations) {
          paintAnnotations(print, color);
        }
        BufferedImage subImage = m_PlanImage.getSubimage(0, cMin, m_PlanImage.getWidth(), (int) (cMax - cMin - .5));
        g2.drawImage(subImage, xPos, yPos, null);
      }
      if (print) {
          m_ScaleFactor = oldscale;
      }
    }

  @Override
  public Object[] getOrientationInfo () {
    return new Object[] {this.m_Orientation, m_OrientationLabel};
  }

  /**
   * Draws the side label bottom-right with a black shadow offset under a white copy, restoring the
   * font afterwards.
   */
  public void paintOrientationLabels(Graphics2D g2,  int width, int height) {
    if (!m_ClearView) {
      Font f = g2.getFont();
      g2.setFont(f.deriveFont(Font.BOLD, m_OrientationLabelSize));
      g2.setColor(Color.BLACK);
      int yoff = g2.getFont().getSize();
      g2.drawString(m_OrientationLabel, width - yoff, height - 4);
      g2.setColor(Color.WHITE);
      g2.drawString(m_OrientationLabel, width - (yoff + 1), height - 6);
      g2.setFont(f);
    }
  }

  /**
   * Draws nothing in this class; it is called wherever rulers are drawn into an image, so an
   * override adds content in the same places.
   */
  public void paintPanoramicCurveId(Graphics2D g2, int width, int height) {
  }
  
    /**
     * Fetches the nerve projection lazily for the current slice and rounded thickness in voxels,
     * then draws each nerve into the overlay image.
     */
    public void paintNerves(boolean print, boolean color)
    {
        if (m_PlanImage == null || m_ImplantPlanModel == null) {
          return;
        }
        if (m_N2d == null) {
          m_N2d = m_ImplantPlanModel.getPanoramicNerveProjection(m_ModuleKey, m_Slice, m_SplineVec, (int)(m_Thickness / m_PixelSize_mm + .5));
        }
        if(m_N2d == null) {
          return;
        }
        // Clears the nerve label record on each paint before the nerves are drawn again.
        m_RenderedNerveLabels.clear();
        for (int i = 0; i < m_N2d.size(); i++) {
          Spline2D implant = m_N2d.get(i);
          implant.drawOnImageShinyCached (m_PlanImage, m_Drag, print, color, m_ScaleFactor);
        }
    }
  
    /**
     * Fetches implant projections lazily and draws only visible implants into the overlay image,
     * clipped to the data range.
     */
    public void paintImplants(boolean print, boolean color)
    {
    if (m_PlanImage == null || m_ImplantPlanModel == null) {
      return;
    }
    if(m_I2d == null)
      m_I2d = m_ImplantPlanModel.getPanoramicImplantProjection(m_ModuleKey, m_Slice, m_SplineVec, m_MaxZ, (int)(m_Thickness / m_PixelSize_mm), false);
    if(m_I2d == null)
          return;
    for (int i = 0; i < m_I2d.size(); i++) {
      Implant2D implant = m_I2d.get(i);
      if (implant.isVisible ()) {
        implant.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, m_MinZ, m_MaxZ, true);
        }
    }
  }

  /**
   * Same as paintImplants for surface overlays, with the final drawing flag set to false.
   */
  public void paintSurfaceOverlays(boolean print, boolean color)
  {
    if (m_PlanImage == null || m_ImplantPlanModel == null) {
      return;
    }

    if (m_SI2d == null) {
      m_SI2d = m_ImplantPlanModel.getPanoramicSTLImplantProjection (m_ModuleKey, m_Slice, m_SplineVec, m_MaxZ, (int)(m_Thickness / m_PixelSize_mm), false);
    }
    if(m_SI2d == null)
      return;
    for (int i = 0; i < m_SI2d.size(); i++) {
      Implant2D implant = m_SI2d.get(i);
      if (implant.isVisible ()) {
        implant.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, m_MinZ, m_MaxZ, false);
        }
    }
  }

  /**
   * Draws lengths, angles, texts and ROIs of the current slice into the overlay image in that
   * order.
   */
  protected void paintAnnotations(boolean print, boolean color) {
    if(m_Lengths != null)
    {
      for(int i = 0; i < m_Lengths.size(); ++i)
      {
        Length2D length2d = m_Lengths.get(i);
        length2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
      }
    }
    if(m_Angles != null)
    {
      for(int i = 0; i < m_Angles.size(); ++i)
      {
        Angle2D angle2d = m_Angles.get(i);
        angle2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
      }
    }
    if(m_Texts != null)
    {
      for(int i = 0; i < m_Texts.size(); ++i)
      {
        Text2D text2d = m_Texts.get(i);
        text2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
      }
    }
    for(int i = 0; i < m_2DROIs.size(); ++i) {
      ROI2D roi2d = m_2DROIs.get(i);
      roi2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
    }
  }

  /**
   * Type 7 uses the rectangle and type 8 the inscribed ellipse; each stores mean, standard
   * deviation, minimum and maximum on the ROI.
   */
  protected void calculateHUStatistics(ROI2D roi)
  {
      if(roi.getType() == 7)
      {
          int[] res = getRectangularHU(roi);
          double std = getRectangularHUStd(roi, res[0]);
          roi.setStatistics(res[0], std, res[1], res[2]);
      }
      else if(roi.getType() == 8)
      {
          int[] res = getEllipticalHU(roi);
          double std = getEllipticalHUStd(roi, res[0]);
          roi.setStatistics(res[0], std, res[1], res[2]);
      }
  }
  /**
   * Returns mean, minimum and maximum with 1000 subtracted from each raw value. Rows are indexed
   * from m_MinZ and the row stride is the number of curve columns.
   */
  protected int[] getRectangularHU(ROI2D roi)
  {    
      short[] m_SliceBuffer = m_Slicer.getSliceBuffer();
      int xSz = m_SplineVecRotated.size();
      double cornerX = roi.getX();
      double cornerY = roi.getY() - m_MinZ;
      double width = roi.getWidth();
      double height = roi.getHeight();
      int cnt = 0;
      boolean first = true;
      int huSum = 0;
      int min = 0, max = 0, val;
      
      // Without a slice buffer all three results are -1000.
      if(m_SliceBuffer == null)
          return new int[]{-1000, -1000, -1000};
      
      for(int i = 0; i < width; ++i)
          for(int j = 0; j < height; ++j)
          {
              int x = (int)(cornerX + i);
              int y = (int)(cornerY + j);
              
              int index = x + y * xSz;
              // Samples outside the buffer add nothing to the sum but still count toward the
              // mean's divisor.
              if(index >= 0 && index <= m_SliceBuffer.length - 1)
              {
                  val = m_SliceBuffer[index];
                  huSum += val;
                  if(first)
                  {
                      min = val;
                      max = val;
                      first = false;
                  }
                  else
                  {
                      if(val < min)
                          min = val;
                      if(val > max)
                          max = val;
                  }
              }
              else
                  val = 0;
              ++cnt;
          }
      
      
      int[] resArr = new int[]{(huSum / cnt) - 1000, min - 1000, max - 1000};
      return resArr;
  }
  /**
   * Sample standard deviation around the given mean using n - 1; samples outside the buffer count
   * as raw 0, that is -1000.
   */
  protected double getRectangularHUStd(ROI2D roi, double mean)
  {    
      short[] m_SliceBuffer = m_Slicer.getSliceBuffer();
      int xSz = m_SplineVecRotated.size();
      double cornerX = roi.getX();
      double cornerY = roi.getY() - m_MinZ;
      double width = roi.getWidth();
      double height = roi.getHeight();
      int cnt = 0;
      double val;
      double stdSum = 0;
      
      if(m_SliceBuffer == null)
          return 0;
      
      for(int i = 0; i < width; ++i)
          for(int j = 0; j < height; ++j)
          {
              int x = (int)(cornerX + i);
              int y = (int)(cornerY + j);
              
              int index = x + y * xSz;
              if(index >= 0 && index <= m_SliceBuffer.length - 1)
                  val = m_SliceBuffer[index] - 1000 - mean;
              else
                  val = -1000 - mean;
              
              stdSum += val * val;
              cnt++;
          }
        return cnt > 1 ? Math.sqrt(stdSum / (cnt - 1)) : 0;
  }
  /**
   * Like getRectangularHU but only for points inside the ellipse inscribed in the ROI box.
   */
  protected int[] getEllipticalHU(ROI2D roi)
  {    
      short[] m_SliceBuffer = m_Slicer.getSliceBuffer();
      int xSz = m_SplineVecRotated.size();
      double cornerX = roi.getX();
      double cornerY = roi.getY() - m_MinZ;
      double width = roi.getWidth();
      double height = roi.getHeight();
      int cnt = 0;
      boolean first = true;
      int huSum = 0;
      int min = 0, max = 0, val;
      double xDiv = 0.25 * width * width ;
      double yDiv = 0.25 * height * height ;
      double centerX = 0.5 * width;
      double centerY = 0.5 * height;
      
      if(m_SliceBuffer == null)
          return new int[]{-1000, -1000, -1000};
      
      for(int i = 0; i < width; ++i)
          for(int j = 0; j < height; ++j)
          {
              double a = (double)i - centerX;
              double b = (double)j - centerY;
              // A point is inside when ((i - w/2)^2) / (w^2/4) + ((j - h/2)^2) / (h^2/4) <= 1. For
              // a 4 by 2 box the point (0, 1) gives 1 + 0 = 1 and is included.
              if(a * a / xDiv + b * b / yDiv <= 1)
              {
                  int x = (int)(cornerX + i);
                  int y = (int)(cornerY + j);

                  int index = x + y * xSz;
                  if(index >= 0 && index <= m_SliceBuffer.length - 1)
                  {
                      val = m_SliceBuffer[index];
                      huSum += val;
                      if(first)
                      {
                          min = val;
                          max = val;
                          first = false;
                      }
                      else
                      {
                          if(val < min)
                              min = val;
                          if(val > max)
                              max = val;
                      }
                  }
                  else
                      val = 0;
                  ++cnt;
              }
          }

        // An ellipse with no samples reports a mean of 0.
        int[] resArr = new int[]{(cnt == 0)? 0 : (huSum / cnt) - 1000, min - 1000, max - 1000};
        return resArr;
  }
  /**
   * Elliptical counterpart of getRectangularHUStd, using the same inside test and n - 1.
   */
  protected double getEllipticalHUStd(ROI2D roi, double mean)
  {    
      short[] m_SliceBuffer = m_Slicer.getSliceBuffer();
      int xSz = m_SplineVecRotated.size();
      double cornerX = roi.getX();
      double cornerY = roi.getY() - m_MinZ;
      double width = roi.getWidth();
      double height = roi.getHeight();
      int cnt = 0;
      double val;
      double stdSum = 0;
      double xDiv = 0.25 * width * width ;
      double yDiv = 0.25 * height * height ;
      double centerX = 0.5 * width;
      double centerY = 0.5 * height;
      
      if(m_SliceBuffer == null)
          return 0;
      
      for(int i = 0; i < width; ++i)
          for(int j = 0; j < height; ++j)
          {
              double a = (double)i - centerX;
              double b = (double)j - centerY;
              if(a * a / xDiv + b * b / yDiv <= 1)
              {
                int x = (int)(cornerX + i);
                int y = (int)(cornerY + j);
                int index = x + y * xSz;
                if(index >= 0 && index <= m_SliceBuffer.length - 1)
                    val = m_SliceBuffer[index] - 1000 - mean;
                else
                    val = -1000 - mean;

                stdSum += val * val;
                cnt++;
              }
          }
        return cnt > 1 ? Math.sqrt(stdSum / (cnt - 1)) : 0;
  }
    public int getSlice()
    {
        return m_Slice;
    }

    /**
     * With wysiwyg the screen copy is duplicated and overlays, cursors and labels are drawn on
     * top; otherwise a data image is returned.
     */
    public BufferedImage getImage(boolean wysiwyg) {
      if (wysiwyg) {
        if (m_ScaleCopy == null) {
          generateScaleCopy();
        }
        BufferedImage bi = new BufferedImage(m_ScaleCopy.getWidth(),
          m_ScaleCopy.getHeight(),
          BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bi.createGraphics();
        g2.drawImage(m_ScaleCopy, 0, 0, null);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        if (!m_ClearView) {
          paintScale(g2, m_ScaleFactor, BORDER, false, true);
          paintPanoramicCurveId(g2, m_Painter.getWidth(), m_Painter.getHeight());
        }
        paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
        paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
        paintOrientationLabels(g2, 0, 0, m_Painter.getWidth(), m_Painter.getHeight(), true, true);
        g2.dispose();
        System.out.format("getImage() ret wysiwyg image %dx%d\n", bi.getWidth(), bi.getHeight());
        return bi;
      }

      RxLogWriter.LOG.debug("[" + m_Position + "] PanoramicPanel:getImage()");
      // Full-range print samples the whole data range directly, bypassing any cached image.
      if (m_FullRangePrint) {
          return getSliceAsBufferedImage(true, m_MinZ, m_MaxZ, false, false, false);
      }
      
      // Without a stored image, a fresh interpolated slice is taken from the slicer.
      if (m_LastImage == null) {
        BufferedImage bi = getSliceAsBufferedImage(true);
        System.out.format("\tgetImage() ret getSliceAsBufferedImage %dx%d\n", bi.getWidth(), bi.getHeight());
        return bi;
      }
      else {
        System.out.format("\tgetImage() ret LastImage %dx%d\n", m_LastImage.getWidth(), m_LastImage.getHeight());
        return m_LastImage;
      }
    }
  /**
   * Returns a 16-bit image. Slice mode asks the slicer for raw shorts; a rendered colour image is
   * redrawn into a 12-bit gray image shrunk by the renderer's scale factor.
   */
  public BufferedImage getImage16(boolean wysiwyg) {
    VolumeSlicerParams params = getVolumeSlicerParams(true);
    if (params.m_ImageOpts.getRenderMode() == RenderMode.REND_NOREND) {
      params.m_slicerOpts.m_getShorts = true;
    } 
    BufferedImage bi = getSliceAsBufferedImage(params);
  
    if (bi.getData().getDataBuffer().getDataType() != DataBuffer.TYPE_USHORT) { // rendered image, convert to gray
      double scaleF = m_Slicer.getRenderedImageScaleFactor();
      BufferedImage grayImage = ImageTools.createGrayscaleImage((int)(bi.getWidth()/scaleF), (int)(bi.getHeight()/scaleF), 12);
       Graphics2D g2 = grayImage.createGraphics();
       g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
       g2.drawImage(bi,0,0, (int)(bi.getWidth()/scaleF),(int)(bi.getHeight()/scaleF),null);
       g2.dispose();
       bi = grayImage;
    }
    // For wysiwyg the image is drawn at the displayed size and offsets into a panel-sized gray
    // image, with rulers, cursors and labels in monochrome.
    if (wysiwyg) {
      int width = m_Painter.getWidth();
      int height = m_Painter.getHeight();
      int imagew = m_Image.getWidth();
      int imageh = m_Image.getHeight();
  
      BufferedImage grayImage = ImageTools.createGrayscaleImage(width, height, 12);
      Graphics2D g2 = grayImage.createGraphics();
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g2.drawImage(bi,m_Xoffset, m_Yoffset, imagew, imageh, null);
      paintScale(g2, m_ScaleFactor, BORDER, false, false);
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, false, null);
      paintAccessories(g2, m_Xoffset, m_Yoffset, false, false);
      paintOrientationLabels(g2, 0, 0, m_Painter.getWidth(), m_Painter.getHeight(), true, true);
      g2.dispose();
      return grayImage;
    }
    else {
      return bi;
    }
  }
  /**
   * Samples the full volume depth along the rotated curve without interpolation, with thickness
   * rounded to whole voxels.
   */
  public BufferedImage getFullSizeFastImage()
  {
      boolean bInterpolate = false;
      int width = m_SplineVecRotated.size();
      int height = m_ImageController.getSizeZ();
      int thickness = (int)((m_Thickness / m_PixelSize_mm) + 0.5);
    
      short[] sliceBuffer = new  short[width*height];
      sliceBuffer = m_ImageController.getPanoramicPixels(m_SplineVecRotated, true, 0, height,
	      thickness, bInterpolate, sliceBuffer);
      
       BufferedImage bi = m_Slicer.createBufferedImage24(sliceBuffer, width,height);
       return bi;
  }
    public BufferedImage getSliceAsBufferedImage(boolean interp) {
      return getSliceAsBufferedImage(getVolumeSlicerParams(interp));
    }
    public BufferedImage getSliceAsBufferedImage(VolumeSlicerParams params) {
      BufferedImage image;
      image = m_Slicer.doSlice(params, false);
      return image;
    }
    /**
     * Builds the render parameters on first use, sized to the painter when one exists.
     */
    public RendPreset getPreset() {
      if(m_RenderUserParams == null)
      {
        m_RenderUserParams = m_Slicer.getRenderImagePreset(m_ImageOpts);
        if (m_Painter != null)
          m_RenderUserParams.setTargetSize(m_Painter.getWidth(), m_Painter.getHeight());
      }
      RxLogWriter.LOG.debug("[" + getPosition() + "] getPreset()" +  m_RenderUserParams.m_preset.valuesToString());
      return m_RenderUserParams.m_preset;
    }
  /**
   * True until regenerate runs; events that change geometry set it again, and it is passed to the
   * slicer as the options' data-invalid flag.
   */
  private boolean m_OldDataInvalid = true;
    /**
     * Bilinearly scales an image by m_ScaleFactor into RGB; a non-positive scale returns the input
     * unchanged.
     */
    public BufferedImage scaleImage(BufferedImage bi, boolean interpolate, boolean crop) {
      if(m_ScaleFactor > 0)
      {

        BufferedImage buff = bi;
        Rectangle cropRect = null;
        // Cropping only applies at scale 1 or more. It removes the part hidden past the border on
        // each side, measured in source pixels: (|offset| - BORDER) / scale.
        if (m_ScaleFactor >= 1.0 && crop) {
          int xoff = (int) ((Math.abs(m_Xoffset) - BORDER) / m_ScaleFactor);
          int yoff = (int) ((Math.abs(m_Yoffset) - BORDER) / m_ScaleFactor);
          cropRect = new Rectangle(xoff, yoff, bi.getWidth() - 2 * xoff, bi.getHeight() - 2 * yoff);
          RxLogWriter.LOG.debug("scaleImage: cropRect: (" + cropRect.getX() + "," + cropRect.getY() + ")-(" + cropRect.getWidth() + "," + cropRect.getHeight() + ")");
        }
        int w = (int) (buff.getWidth() * m_ScaleFactor);
        int h = (int) (buff.getHeight() * m_ScaleFactor);
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        ImageTools.bilinearScale(scaled, buff, cropRect);
        return scaled;
      }
      return bi;
    }
    volatile boolean m_RegenBusy = false;
  
    /**
     * Shared stop handle passed with every parameter bundle.
     */
    private SimpleStoppable m_Stop = SimpleStoppable.create();
  short[] m_SliceBuffer;
  short[] m_SharpenBuffer;
    /**
     * Maps a panel point to volume space: the column selects the curve sample for x and y, and the
     * point's y is used as z.
     */
    protected Point3d convertTo3D(Point pnt)
    {
        Point3d ctrlPnt = new Point3d();
        RxVector3 splinePnt = m_SplineVec.get(pnt.x)[0];
        ctrlPnt.set(splinePnt.x, splinePnt.y, pnt.y);
        return ctrlPnt;
    }
    /**
     * One sagittal panel's slice (volume x), its 1-based panel position and the panel columns
     * where it crosses the curve.
     */
    protected class SagittalSection
    {
        int m_SagittalLines[];
        int m_Slice;
        int m_Position;
        
        SagittalSection(int slice, int position)
        {
            m_Slice = slice;
            m_Position = position;
        }
        
        public void setSagittalLines(int[] panX)
        {
            m_SagittalLines = panX;
        }
        
        public int[] getSagittalLines()
        {
            return m_SagittalLines;
        }
        
        public int getSlice()
        {
            return m_Slice;
        }
        
        public int getPosition()
        {
            return m_Position;
        }
    }

  public double getFullRangeInMM() {
    return m_DepthRange*m_PixelSize_mm;
  }

  /**
   * Drops the screen copy and overlay image; the next paint or accessory pass rebuilds them.
   */
  protected void flushScaleCopyCache() {
    m_ScaleCopy = null;
    m_PlanImage = null;
  }

  /**
   * Syncs the popup with current thickness, pixel size and render mode before handing out its
   * buttons.
   */
  public LinkedList<Object> getPopupMenuButtons() {
    m_ToolPopup.setThickness(m_Thickness);
    m_ToolPopup.setPixelSize(m_PixelSize_mm);
    m_ToolPopup.setRenderMode(m_ImageOpts.getRenderMode());
    return m_ToolPopup.getPopupMenuButtons();
  }

  /**
   * Converts millimetre distance and thickness to whole voxels by rounding. A 2.0 mm thickness at
   * 0.3 mm pixels gives 6.67 + 0.5, so 7.
   */
  protected VolumeSlicerOptions getVolumeSliceOptions(boolean interp)
  {
    VolumeSlicerOptions sliceOpts = new VolumeSlicerOptions();

    sliceOpts.m_Width = m_Width;
    sliceOpts.m_MaxZ = m_MaxZ;
    sliceOpts.m_MinZ = m_MinZ;
    sliceOpts.m_Height = m_MaxZ - m_MinZ;
    sliceOpts.m_SizeX = m_ImageController.getSizeX(); 
    sliceOpts.m_SizeY = m_ImageController.getSizeY();
    sliceOpts.m_SizeZ = m_ImageController.getSizeZ();
    sliceOpts.m_Distance = (int)((m_Distance / m_PixelSize_mm) + 0.5);
    sliceOpts.m_Thickness = (int)((m_Thickness / m_PixelSize_mm) + 0.5);
    sliceOpts.m_Slice = m_Slice;
    sliceOpts.m_interpolate = interp;
    sliceOpts.m_PixelSize_mm = m_PixelSize_mm;
    RxLogWriter.LOG.debug("setVolumeSliceOptions pixelSize: " + sliceOpts.m_PixelSize_mm);

    sliceOpts.m_dataInvalid = m_OldDataInvalid;

    return sliceOpts;
  }

  /**
   * Title number is the full-range print position when printing with a set position, else the
   * 1-based grid index.
   */
  public int getPanelTitleNumber() {
    int id = 0;

    if (m_FullRangePrint && m_FullRangePosition > 0) {
      id = m_FullRangePosition;
    }
    else {
      id = m_Focus + m_Position + 1;
    }
    return id;
  }
  public String getPanelTitle() {
    String title = String.format("Panoramic %d", getPanelTitleNumber());
    return title;
  }
  /**
   * Plain slices in normal slice mode are sliced synchronously; every other mode goes to the
   * slicer asynchronously. The data-invalid flag is cleared after dispatch in both cases.
   */
  protected void regenerate(boolean interp, boolean useOldData) {
    long startTime = System.currentTimeMillis();
    RxLogWriter.LOG.debug("\n[" + m_Position + "] regenerate()  module_" + m_ModuleKey);
    VolumeSlicerParams params = getVolumeSlicerParams(interp);
    if (this.getRendMode() == RenderMode.REND_NOREND && m_ImageOpts.getSliceMode() == SliceMode.SLICE_NORMAL) {
      m_Slicer.regenerateSync(params);
    }
    else {
      m_Slicer.regenerateAsync(params);
    }
    RxLogWriter.LOG.debug("[" + m_Position + "] regenerate()  module_" + m_ModuleKey + " done in " + (System.currentTimeMillis() - startTime)/1000.0 + " sec \n");
    m_OldDataInvalid = false;
  }
  /**
   * Same as a regular interpolated slice but with the full volume depth as z size.
   */
  public BufferedImage getFullSizeImage() {
    RxLogWriter.LOG.debug("[" + m_Position + "] getFullSizeImage");
    VolumeSlicerParams params = getVolumeSlicerParams(true);
    params.m_slicerOpts.m_SizeZ = m_ImageController.getSizeZ();
    return getSliceAsBufferedImage(params);
  }
  /**
   * Applies one render attribute: 48 brightness, 49 contrast, 50 gamma, 51 threshold, 52
   * transparency. Returns true only on a real change; all but gamma are truncated, so 10.7 against
   * a brightness of 10 changes nothing.
   */
  public boolean setRenderValue(int type, double val) {
    boolean bGenerate = false;
    if(m_RenderUserParams == null)
    {
      m_RenderUserParams = m_Slicer.getRenderImagePreset(m_ImageOpts);
      if (m_Painter != null)
        m_RenderUserParams.setTargetSize(m_Painter.getWidth(), m_Painter.getHeight());
    }
    switch (type) {
      case 48: // brightness
        if (m_RenderUserParams.m_preset.getBrightness() != (int)val)
        {
          m_RenderUserParams.m_preset.setBrightness((int)val);
          bGenerate = true;
        }
        break;
      case 49: // contrast
        if (m_RenderUserParams.m_preset.getContrast() != (int)val)
        {
          m_RenderUserParams.m_preset.setContrast((int)val);
          bGenerate = true;
        }
        break;
      case 50: // gamma
        if (m_RenderUserParams.m_preset.getGamma() != val)
        {
          m_RenderUserParams.m_preset.setGamma(val);
          bGenerate = true;
        }
        break;
      case 51: // threshold
        if (m_RenderUserParams.m_preset.getThreshold() != (int)val) {
          m_RenderUserParams.m_preset.setThreshold((int)val);
          bGenerate = true;
        }
        break;
      case 52: // transparency
        if (m_RenderUserParams.m_preset.getTransparency() != (int)val) {
          m_RenderUserParams.m_preset.setTransparency((int)val);
          bGenerate = true;
        }
        break;
      default:
        RxLogWriter.LOG.debug("setRenderValue - unknown type: " + type);
        break;
    }
    return bGenerate;
  }

    /**
     * Applies brightness, contrast, threshold and transparency from the options (gamma is not
     * read) and regenerates once if any of them changed, or defers when not generating.
     */
    public void updateRendAdjustment(SliceViewOptions opts) {
      boolean bGenerate = false;
      Double val = opts.getViewAttrib(48);
      if (val != null && setRenderValue(48, val)) {
        bGenerate = true;
      }
      val = opts.getViewAttrib(49);
      if (val != null && setRenderValue(49, val)) {
        bGenerate = true;
      }
      val = opts.getViewAttrib(51);
      if (val != null && setRenderValue(51, val)) {
        bGenerate = true;
      }
      val = opts.getViewAttrib(52);
      if (val != null && setRenderValue(52, val)) {
        bGenerate = true;
      }
      if (bGenerate) {
        if(isGenerationState())
        { 
          if (m_Painter != null)
            m_RenderUserParams.setTargetSize(m_Painter.getWidth(), m_Painter.getHeight());
          setScale(); 
          regenerate(true, true);
        }
        else {
          m_SliceGenerationNeeded = true;
        }
      }
   
    }

  /**
   * Regenerates only once the renderer has finished initialising.
   */
  public void updateRendImage() {
    BufferedImage image = null;

    if (m_Slicer.m_Renderer.isInitDone()) {
      regenerate(true, true);
    }
  }

    /**
     * Stores the raw image, bilinearly resizes it to the panoramic data size and makes that the
     * panel's width and height. It then refits the scale, builds m_Image and the screen copy, and
     * repaints.
     */
    public void setLastImageInvoke(BufferedImage img, int width, int height) {
      if (img != null) {
        flushScaleCopyCache();
        System.out.format("setLastImage() image (%dx%d) panoramic real size: %d,%d\n", img.getWidth(), img.getHeight(), width, height);

        m_LastImageNonScaled = img;
        java.awt.image.BufferedImage imgScaled = new java.awt.image.BufferedImage(width,
                height,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        ImageTools.bilinearScale(imgScaled, img);

          double realScaleFactorX = (double)img.getWidth() / width;
          double realScaleFactorY = (double)img.getHeight() / height;
          double realScale = Math.min (realScaleFactorX, realScaleFactorY);

          m_LastImage = imgScaled;

        // Width and height now follow the image size, so later coordinate conversions and overlays
        // use it.
        m_Width = m_LastImage.getWidth();
        m_Height = m_LastImage.getHeight();
        setScale();

        RxLogWriter.LOG.debug("setLastImage() - scaling rendered image m_LastImage (" + m_LastImage.getWidth() + "," + m_LastImage.getHeight() + ") to new m_Image");
        m_Image = scaleImage (imgScaled, true, false);

        generateScaleCopy();
        m_Painter.repaint();
      }
      else {
        RxLogWriter.LOG.debug("regenerate - getSliceAsBufferedImage ret NULL\n");
      }
    }

    /**
     * Accepts images from any thread; a call outside the Swing event thread is queued onto it, and
     * a null image is ignored.
     */
    public void setLastImage(final BufferedImage img, final int width, final int height) {
      if ( img== null)
        return;

      if (SwingUtilities.isEventDispatchThread())
        setLastImageInvoke(img, width, height);
      else {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            setLastImageInvoke(img, width, height);
          }
        });
      }
    }

    public RenderMode getRendMode() {
      RxLogWriter.LOG.debug("[" + m_Position + "] getRendMode ret " + m_ImageOpts.getRenderMode());
      return m_ImageOpts.getRenderMode();
    }

    public boolean isFocusPanel() {
      return m_Position == 0;
    }

    /**
     * Clears the slicer's preset and the four adjustment attributes in the image options; gamma is
     * not among them.
     */
    public void clearRenderPreset() {
      m_Slicer.clearRenderPreset();

      // brightness, contrast, threshold, transparency
      int [] attribs = {48,
              49,
              51,
              52};
      for (int id : attribs) {
        m_ImageOpts.clear(id);
      }
  }

  @Override
  public void debugPanel(String str) {
  }

/**
 * Bundles slicing options with the shared image options, curve samples, render parameters and stop
 * handle. Sharpen, scale and panorama size are written into the shared render parameters, so they
 * change for this panel as well.
 */
public VolumeSlicerParams getVolumeSlicerParams(boolean interp) {
  VolumeSlicerParams params = new VolumeSlicerParams(getVolumeSliceOptions(interp));
  params.m_ImageOpts = m_ImageOpts;
  params.m_panPnts = m_SplineVecRotated;
  params.m_RendOpts = m_RenderUserParams;
  params.m_Stop = m_Stop;
  
  double sharpen = m_CubeContainer.m_ImageController.getSharpen();
  params.m_RendOpts.m_sharpen = sharpen;
  params.m_RendOpts.m_scaleFactor = m_ScaleFactor;
  params.m_RendOpts.m_panWidth = params.m_slicerOpts.m_Width;
  params.m_RendOpts.m_panHeight = params.m_slicerOpts.m_Height;
  params.m_RendOpts.m_panthickness = params.m_slicerOpts.m_Thickness;
  // slice mode always interpolates
  if (params.m_ImageOpts.getRenderMode() == RenderMode.REND_NOREND) {
    params.m_slicerOpts.m_interpolate = true;
  }
 
  return params;
}

    /**
     * Inside means x within [0, width) and y within [m_MinZ, m_MinZ + height), with y already a
     * data row.
     */
    @Override
    protected boolean pointInsideImage(Point pnt) {
        if(pnt.x >= 0 && pnt.x < m_Width && pnt.y >= m_MinZ && pnt.y < m_Height + m_MinZ)
            return true;
        return false;
    }
  protected boolean pointInsideImage(double x, double y) {
    if(x >= 0 && x < m_Width && y >= m_MinZ && y < m_Height + m_MinZ)
      return true;
    return false;
  }
  
  /**
   * Sharpen level last applied while building a slice image.
   */
  int m_LastSharpen = 0;

  /**
   * Auto-levels gray lookup, 32768 entries, filled by createAutoLevelsLookup and reused across
   * calls.
   */
  private short[] m_LookupTable;

  private int[] m_RGBLookupTable;
  
  /**
   * Samples the curve between minZ and maxZ into a reusable buffer, optionally filters and
   * sharpens it, then maps values through a lookup into 24-bit ARGB or 12-bit gray. On sampling
   * failure the last image is returned; on an exception, null.
   */
  public BufferedImage getSliceAsBufferedImage(boolean interpolate, int minZ, int maxZ, boolean useOldData, boolean halfData, boolean getShorts) {
      int width = m_SplineVecRotated.size();
    int height = maxZ - minZ;
    try {
      VoxelCube cube = m_ImageController.getVoxelCube(0);
      short[] sliceBuffer;
      // The buffer only grows; a reused buffer is zeroed and may be longer than width times
      // height.
      if (m_SliceBuffer == null || m_SliceBuffer.length < (width * height)) {
        m_SliceBuffer = new short[width * height];
      }
      else {
        Arrays.fill(m_SliceBuffer, (short)0);
      }
      if (interpolate) {
        sliceBuffer = cube.getPanoramicPixels(m_SplineVecRotated, true, minZ, maxZ,
          (int) ((m_Thickness / m_PixelSize_mm) + 0.5), true, m_SliceBuffer);
        if (sliceBuffer == null) {
          RxLogWriter.LOG.debug("NOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
          return m_LastImage;
        }
      }
      else {
        sliceBuffer = cube.getPanoramicPixels(m_SplineVecRotated, true, minZ, maxZ,
          (int) ((m_Thickness / m_PixelSize_mm) + 0.5), false, m_SliceBuffer);
        if (sliceBuffer == null) {
          RxLogWriter.LOG.debug("NOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
          return m_LastImage;
        }
      }
      m_LastSharpen = 0;
      if (m_SharpenBuffer == null || m_SharpenBuffer.length < sliceBuffer.length) {
        m_SharpenBuffer = new short[sliceBuffer.length];
      }
      
      // The copy is the source for filtering and sharpening, which write their result back into
      // the sample buffer.
      System.arraycopy(sliceBuffer, 0, m_SharpenBuffer, 0, sliceBuffer.length);
      
      int sharpen = m_CubeContainer.m_ImageController.getSharpen();
      SliceModelPanoramic m_Controller = (SliceModelPanoramic)m_ActionController.getSliceController(m_ModuleKey);
      if (m_Controller.getPanoramicNoiseReduction()) {
          // median filter, then average with the original
          noiseFilterShort(sliceBuffer, m_SharpenBuffer, width, height, 40, 3, 1);
          for (int i=0; i < sliceBuffer.length; i++) {
            int v1 = (m_SharpenBuffer[i] & 0xFFFF);
            int v2 = (sliceBuffer[i] & 0xFFFF);
            sliceBuffer[i] = (short) ((v1+v2)/2);
          }
      }

      // Full sharpening takes precedence. Because m_LastSharpen was just reset to 0, level-based
      // sharpening runs whenever the level is not 0.
      if (m_Controller.getPanoramicSharpen()) {
        SlicePanel.sharpenSliceFull(m_SharpenBuffer, sliceBuffer, width, height);
      }
        else if(m_LastSharpen != sharpen) {
          AbstractSlicePanel.sharpenSlice(sharpen, m_SharpenBuffer, sliceBuffer, width, height, m_ScaleFactor);

      }
      m_LastSharpen = sharpen;

      if (halfData) {
        // Half data halves the output height, rounding up, so only the first half of the rows is
        // mapped.
        height  = (int)((double)height/2.0 + 0.5);
      }
      int[] lookupTable = cube.getRGBLookupTable();

      short[] reverselut = null;
      
    // Auto levels replace the cube's lookup with one built from this slice's histogram; gray
    // output also needs the reverse lookup to turn it back into raw values.
    if (m_Controller.getPanoramicAutoLevels()) {
      lookupTable = createAutoLevelsLookup(sliceBuffer);
      if (getShorts)
        reverselut = RendererPanelRT.createReverseLUT(cube.getGammaValue(), cube.getWindowValue(), cube.getLevelValue());
    }
      int panDim = width;

      BufferedImage image = null;

      if (getShorts) {
        image = ImageTools.createGrayscaleImage(panDim, height, 12);
      }
      else {
        image = new BufferedImage(panDim, height, BufferedImage.TYPE_INT_ARGB);
      }
      int[] bts = null;
      short[] btsS = null;

      if (getShorts) {
        btsS = ImageTools.getArray16(image);
        // Any value that fails to map through the tables is written as 0.
        for (int i = btsS.length; --i >= 0;) {
          try {
              if (m_Controller.getPanoramicAutoLevels())
                btsS[i] = reverselut[m_LookupTable[sliceBuffer[i]]];
              else
                btsS[i] = sliceBuffer[i];
          } catch (Exception e) {
            btsS[i] = 0;
          }
        }
      }
      else {
        bts = ImageTools.getArray24(image);
        int bc = 0; 
        // Values are clamped into the lookup range, so -5 maps through entry 0; the loop stops at
        // the image length because the buffer may be longer.
        for (int i = 0; i < sliceBuffer.length && i < bts.length; i++) {
          try {
            int val = sliceBuffer[i];
            if (val < 0) {
              val = 0;
            }
            if (val >= lookupTable.length - 1) {
              val = lookupTable.length - 1;
            }
              bts[i] = lookupTable[val];
          } catch (Exception e) {
              bts[i] = 0;
          }
         }
        if (bc > 0) {
          RxLogWriter.LOG.debug("PanoramicPanel:getSliceAsBufferedImage:vals outside lookup:" + bc);
        }
      }

      return image;
    }
   catch (Exception e) {
      RxLogWriter.LOG.catching(e);
    }
    return null;
  }
  
  
  /**
   * Builds a gray lookup from the slice histogram: values between about 1 and 3000 are stretched,
   * with 1% of samples cut at the low end and 0.1% at the high end.
   */
  private int[] createAutoLevelsLookup(short[] sliceBuffer)
  {              
      int min = 1;
      int max = 3000;
      double gamma = 0.9;

      int[] counts = new int[4096];
      int p;
      int tc = 0;
      for(int i = 0; i < sliceBuffer.length; ++i)
      {
          // Values are read unsigned; values above 3000 are not counted.
          p = sliceBuffer[i] & 0xFFFF;

          if(p <= max)
          {
              counts[p]++;
              tc++;
          }
      }
      int c = 0;
      // The high cut is 0.1% of counted nonzero samples, scanning down from 3000 but not below
      // 100; the low cut is 1%, scanning up from 1.
      int highcut = (tc - counts[0]) / 1000;
      for(; max > 100; --max)
      {
          c += counts[max];
          if(c >= highcut)
              break;
      }
      RxLogWriter.LOG.debug("MAX:" + max);

      c = 0;
      int lowcut = (tc - counts[0]) / 100;
      for(; min < 3500; ++min)
      {
          c += counts[min];
          if(c >= lowcut)
              break;
      }

      RxLogWriter.LOG.debug("MIN:" + min);
      // Gamma follows the stretched width: 200 to 2600 gives 2400 / 3000 = 0.8, clamped to the
      // range 0.8 to 1.
      double hw = max - min;
      hw = hw / 3000;
      if(hw > 1)
          hw = 1;
      if(hw < .8)
          hw = .8d;
      gamma = hw;
      
      RxLogWriter.LOG.debug("GAMMA:" + gamma);

      
      if (m_LookupTable == null) {
         m_LookupTable = new short[32768];
      }

      if (m_RGBLookupTable == null) {
         m_RGBLookupTable = new int[32768];
      }

      VoxelCube.calcLut16 (m_LookupTable, 4095, true, min, max, gamma);


        // Each of the first 4096 lookup entries becomes an opaque gray from the 16-bit value
        // divided by 16; higher entries are white.
        for (int i = 0; i < 4096; i++) {
              int comp = (m_LookupTable[i]/16) & 0xFF;
              Color color = new Color(comp, comp, comp);
              m_RGBLookupTable[i] = color.getRGB();
        }
        
        int white = Color.WHITE.getRGB();
        for (int i = 4096; i < 32768 && i < m_RGBLookupTable.length; i++) {
              m_RGBLookupTable[i] = white;
        }
        
        return m_RGBLookupTable;
  }
  /**
   * Runs the median filter in one thread per processor over horizontal bands and waits for all of
   * them. Height 100 on 8 processors gives bands of 12 rows, the last taking rows 84 to 100.
   */
  public static void noiseFilterShort (final short[] sdata, final short[] ddata, final int width, final int height, final int threshold, final int kernelsize, final int iters) {

      int CPUcount = Runtime.getRuntime().availableProcessors();

      // With more processors than rows the band size is 0 and the last thread filters every row.
      int l = height / CPUcount;
      
      Thread[] ts = new Thread[CPUcount];
      for (int c = 0; c < CPUcount; c++) {
        int starty = l * c;
        int stopy = c < CPUcount - 1? starty + l: height;
        {
          ts[c] = new Thread(new Runnable() {
            public void run() {
              noiseFilterInnerShort(sdata, ddata, width, height, threshold, starty, stopy, kernelsize, iters);
            }
            
          });
          ts[c].start();
        }
      }
      for (int c = 0; c < CPUcount; c++) {
        try {
          ts[c].join();
        } catch (InterruptedException e1) {
        }
      }
        
  }

  // median filter over the rows starty..stopy
  private static void noiseFilterInnerShort (short[] sdata, short[] ddata, int w, int h, int threshold, int starty, int stopy, int kernelsize, int iters) {

      // Each thread copies its band plus kernel-radius rows of margin into its own full-size work
      // array, so neighbouring bands never share writable state.
      int[] interm = new int[w * h];

      int km = kernelsize/2;
      int kkm = kernelsize * kernelsize / 2;
      int[] sorter = new int[kernelsize*kernelsize];
      
      int top = w*h;

      int starti = (starty - km) * w;
      if (starti < 0) {
        starti = 0;
      }

      int stopi = (stopy + km) * w;

      if (stopi > top) {
        stopi = top;
      }
      
      int starti2 = (starty) * w;
      int stopi2 = (stopy) * w;
      
      int[] avepic = new int[w * h];
      
      int similaritylimit = 300;
      int tdtd = threshold * threshold;
      for (int i = starti; i < stopi; i++) {
        interm[i] = sdata[i] & 0xFFFF;
      }    
      
      for (int iter=0; iter < iters; iter++) {
        for (int y = starty; y < stopy; y++) {
          int yoffs = y*w;
          int lowyy = y - km;
          int highyy = y + km;
          for (int x = 0; x < w; x++) {
            int offs = yoffs + x;
            int cval = interm[offs];
            
            int lowxx = x - km;
            int highxx = x + km;
              int sorto = 0;
            // The window is clipped at image edges; at a corner a 3 by 3 kernel collects 4 samples
            // and takes index 2 of the sorted samples.
            for (int yy = lowyy; yy <= highyy; yy++) {
              if (yy >= 0 && yy < h) {
                int yyoffs = yy*w;
                for (int xx = lowxx; xx <= highxx; xx++) {
                  if (xx >= 0 && xx < w) {
                        sorter[sorto++] = interm[yyoffs + xx];
                    }
                }
              }
            }
                
              Arrays.sort(sorter, 0, sorto);
              // Median values go only into the destination, while the work array keeps the
              // originals.
              ddata[offs] = (short)sorter[sorto/2];
          }
        }     
      }
  }
/**
 * Pulls the renderer's cached image at the current sharpen level and shows it at the current panel
 * size, without slicing again.
 */
private void rendPanoramaLookupTableChange() {
    int sharpen = m_CubeContainer.m_ImageController.getSharpen();

    BufferedImage sharepenedImage = m_Slicer.m_Renderer.getSharpenedImage(sharpen);
    setLastImage(sharepenedImage, m_Width, m_Height);

  }
}
