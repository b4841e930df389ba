/*
 * Displays one resliced section of an image volume in a Swing panel. It samples voxels across a
 * plane given by a corner and two unit vectors, averages them over the slab thickness, maps them
 * through the controller's lookup table, and draws the scaled result with rulers, axial and
 * panoramic position lines, labels and annotations. Slice-change events from a SliceModelReslice
 * copy geometry (pixel size, width, height range, distances, section lists), then call setSlice,
 * which calls handleSection, and then setScale and regenerate. Action-mode events switch display
 * flags and tools, and mouse input rotates or translates the orientation, measures, or moves an
 * attached model object, reporting the result to the ActionController on release. Most events do
 * real work only while m_GenerationState is true; otherwise they set m_SliceGenerationNeeded, and
 * a later event with ID 38 runs generate to catch up.
 */
package torrotor.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

import belsatec.uikit.UITools;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.Implant2D;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.panoramic.SliceView;
import torrotor.panoramic.Text2D;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.tools.PointProjection;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;

/**
 * One panel per position in a row of sections. m_Position is its offset from the focus section,
 * counted in steps of m_Distance pixels, and 0 marks the focus panel itself. Several event
 * branches treat the position-0 panel differently.
 */
public class SectionalPlanPanelReslice extends JPanel implements ActionModeChangeListener, SliceChangeListener, IPrintablePanel, IScrollablePanel
{
   private ActionController m_Controller;
   private ImageController m_ImageController;
   /**
    * Read by drag and release handling, and by handlePopUp to suppress the popup. Every release
    * that finds it true clears it again.
    */
   private boolean m_Attached = false;
   /**
    * Filled from the attached object on release and turned into a 3D control point for
    * ActionController.move.
    */
   private PointProjection m_AttachedPoint = null;
   private Model2D m_AttachedObject = null;
   protected Length2D m_CurrentLength = null;
   protected Angle2D m_CurrentAngle = null;
   protected Text2D m_CurrentText = null;
   private BufferedImage m_PlanImage;
   /**
    * The m_Rot* vectors describe the section in rotated volume space and drive pixel sampling and
    * drag translation. The plain vectors below come from the unrotated sections and are used for
    * value probing and control-point moves. handleSection normalises all unit vectors to length 1.
    */
   protected RxVector3 m_RotUnitHeight;
   protected RxVector3 m_RotUnitWidth;
   protected RxVector3 m_RotCorner;
   protected RxVector3 m_RotNormal;
   protected RxVector3 m_UnitHeight;
   protected RxVector3 m_UnitWidth;
   protected RxVector3 m_Corner;
   protected RxVector3 m_Normal;
   protected CubeOrientation m_Orientation;
   /**
    * Width of the sampled image in pixels: section width in mm divided by pixel size, rounded. For
    * example, 80 mm at 0.25 mm gives 320.
    */
   protected int m_Width;
   /**
    * Rows shown, always m_MaxZ - m_MinZ except in the constructor, where m_MinZ is 0 and the
    * height is the full Z size.
    */
   protected int m_Height;
   protected int m_MinZ;
   protected int m_MaxZ;
   /**
    * Screen margin in pixels. setScale subtracts it on both sides before fitting the image.
    */
   protected int BORDER = 1;
   protected Color m_Color;
   protected BufferedImage m_Image;
   /**
    * Last ARGB image produced. getSliceAsBufferedImage reuses it as its output while the size is
    * unchanged, and getImage returns it directly.
    */
   protected BufferedImage m_LastImage;
   protected boolean m_FullRangePrint = false;
   protected boolean m_GenerationState = false;
   /**
    * Set when an event arrives while generation is off, so that generate can rebuild everything
    * once event 38 arrives.
    */
   protected boolean m_SliceGenerationNeeded = false;
   protected boolean m_AnnoGenerationNeeded = false;
   protected boolean m_ModelGenerationNeeded = false;
   /**
    * Checked between sampling layers. When set, the ARGB pass returns null and clears the flag;
    * regenerate then keeps the previous image.
    */
   private volatile boolean regenAbortRequested;
   protected int m_AxialSlice;
   protected int m_VisibleAxialCnt;
   protected int m_FocusAxial;
   /**
    * m_AxialDistance, m_Distance and m_PanoramaDistance are kept in pixels, not mm, because every
    * assignment divides by m_PixelSize_mm.
    */
   protected double m_AxialDistance;
   protected double m_Thickness;
   protected double m_Distance;
   protected int m_VisiblePanoramaCnt;
   protected int m_FocusPanorama;
   protected double m_PanoramaDistance;
   /**
    * Each entry holds three points: index 0 is the corner, 1 is a point along the width and 2 is a
    * point along the height. Entries are indexed by section number, and m_Sections must have as
    * many entries as m_RotSections.
    */
   protected ArrayList<RxVector3[] > m_RotSections;
   protected ArrayList<RxVector3[] > m_Sections;
   protected double m_PixelSize_mm;
   /**
    * Only changed by the zoom wheel listener, which keeps it strictly between 0.4 and 4.0. Most
    * geometry events reset it to 1.0.
    */
   protected double m_ZoomFactor = 1.0;
   /**
    * Screen position of the image's top-left corner. It can go negative once the zoomed image is
    * larger than the panel.
    */
   protected int m_Xoffset = 0;
   protected int m_Yoffset = 0;
   /**
    * Zoom centre in image pixels. The value -1 makes setScale centre the image instead of keeping
    * a point under the cursor.
    */
   protected int m_WheelZoomCenterX = -1;
   protected int m_WheelZoomCenterY = -1;
   /**
    * Screen pixels per image pixel, chosen by setScale so that the image fits the panel at zoom 1.
    */
   protected double m_ScaleFactor = 1.0;
   protected MouseWheelListener m_MouseWheelListener;
   protected MouseWheelListener m_ZoomMouseWheelListener;
   protected MouseWheelListener m_LayerMouseWheelListener;
   protected int m_Position;
   protected int m_FullRangePosition = 0;
   /**
    * Index of the focus panel within the grid and the number of visible panels. Both are refreshed
    * from the SliceView by generate and by event 29.
    */
   protected int m_Focus = 2;
   protected int m_VisibleCnt = 5;
   /**
    * Rounded index into the section lists for this panel, derived by setSlice from the focus
    * slice, the position and the distance.
    */
   protected int m_CurrentSlice = 0;
   /**
    * Fractional section index of the focus panel, as received from the slice model. The layer
    * wheel steps from this value.
    */
   protected double m_FocusSlice = 0;
   protected boolean m_AngleMeasuring = false;
   protected boolean m_LengthMeasuring = false;
   protected boolean m_ArrowAdding = false;
   protected boolean m_TextAdding = false;
   protected boolean m_PolyLength = false;
   protected boolean m_MeasuringOn = false;
   protected boolean m_ShowRulers = true;
   protected boolean m_ShowNumbers = true;
   protected boolean m_OrdinalSectionLabels = false;
   protected boolean m_ShowAxial = true;
   protected boolean m_ShowAllAxial = true;
   protected boolean m_ShowPanoramic = true;
   protected boolean m_ShowAllPanoramic = true;
   protected boolean m_ShowNerves = true;
   protected boolean m_ShowImplants = true;
   protected boolean m_ClearView = false;
   protected boolean m_MouseOn = false;
   protected boolean m_Mirrored = false;
   protected boolean m_CubeEditing = false;
   protected boolean m_FullCrossec = false;
   protected AbstractUI m_CubeContainer;
   private DecimalFormat m_ValueFormat = new DecimalFormat("0.00");
   protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
   protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1, 30));
   protected static final Cursor handCursor = ResImg3D.getCursor("hand.gif", new Point(12, 8));
   protected static final Cursor emptyCursor = ResImg3D.getCursor("nothing.png", new Point(16, 16));
   protected static final Cursor rotateCursor = ResImg3D.getCursor("rotate.gif", new Point(8, 8));
   private RectangularShape m_ImplantShape;
   private Color m_ImplantColor;
   protected String m_ModuleKey;
   /**
    * Value read under the mouse, or -1000 when the cursor is outside the image.
    */
   protected int m_HU;
   protected Vector<Length2D> m_Lengths = new Vector<Length2D>();
   protected Vector<Angle2D> m_Angles = new Vector<Angle2D>();
   protected Vector<Text2D> m_Texts = new Vector<Text2D>();
   private boolean m_Selected = false;
   /**
    * Forces getSliceAsBufferedImage to resample even when asked to reuse old data. Every geometry
    * change sets it.
    */
   private boolean m_OldDataInvalid = true;
   /**
    * m_OrdinalLabel and m_OrdinalAddition are computed by setSlice and combined in paintCursors
    * when ordinal section labels are on.
    */
   private int m_OrdinalLabel;
   private int m_OrdinalAddition = 1;
   /**
    * Position of the shown section in cm: section index times pixel size in mm, divided by 10.
    */
   private double m_PanoramicLabel;
   protected int m_HighlightedPanorama = -1;
   protected int m_HighlightedAxial = -1;
   /**
    * Last mouse position in screen coordinates. Drag handlers subtract it to get the per-event
    * delta and then update it.
    */
   protected Point m_LastMousePoint;
   protected boolean m_Quickshot = false;
   protected boolean m_AllowToolPop = true;
   /**
    * Set by any drag so that the right-button release ending the drag does not open the tool
    * popup. It is reset after every release.
    */
   protected boolean m_DontPop = false;
   /**
    * True when handleSection swapped the width and height axes. The drawing of axial and panoramic
    * lines depends on it.
    */
   private boolean m_SwapDimensions = false;
   /**
    * Cached panel-sized image of the scaled slice plus rulers. Setting it to null makes the next
    * paint rebuild it.
    */
   BufferedImage m_ScaleCopy;


   /**
    * The initial height covers the full Z size of the volume until a data-range event narrows it.
    * The listeners forward events to the handle* methods, and the wheel starts in zoom mode.
    */
   public SectionalPlanPanelReslice(CubeOrientation orient, AbstractUI container,
           ImageController imageController, ActionController controller, Color c, int position, String moduleKey)
   {
      m_ImageController = imageController;
      m_CubeContainer = container;
      m_Position = position;
      m_Orientation = orient;
      m_Color = c;
      m_ModuleKey = moduleKey;
      m_MinZ = 0;
      m_MaxZ = m_ImageController.getSizeZ();
      m_Height = m_MaxZ;
      setBackground(Color.BLACK);
      m_Controller = controller;
      addMouseMotionListener(new MouseMotionAdapter()
      {
         @Override
         public void mouseMoved(MouseEvent me)
         {
            handleMouseMove(me);
         }


         @Override
         public void mouseDragged(MouseEvent me)
         {
            // Marks the gesture as a drag so that the release below skips the popup.
            m_DontPop = true;
            handleMouseDrag(me);
         }
      });
      addMouseListener(new MouseAdapter()
      {
         @Override
         public void mousePressed(MouseEvent me)
         {
            handleMousePress(me);
         }


         @Override
         public void mouseReleased(MouseEvent me)
         {
            handleMouseRelease(me);
            if (SwingUtilities.isRightMouseButton(me) && !m_DontPop)
               handlePopUp(me);
            m_DontPop = false;
         }


         @Override
         public void mouseEntered(MouseEvent me)
         {
            m_MouseOn = true;
            // Entering the panel asks the controller to highlight this panel's current section;
            // leaving resets the highlight to -1.
            m_Controller.setHighlightedIndex(m_CurrentSlice, m_ModuleKey);
         }


         @Override
         public void mouseExited(MouseEvent me)
         {
            m_MouseOn = false;
            m_Controller.setHighlightedIndex(-1, m_ModuleKey);
            repaint();
         }
      });
      setZoomMode();
   }


   /**
    * Opens the tool popup only when nothing is attached and popups are allowed. The event point is
    * converted to screen coordinates before being passed to showPopup.
    */
   public void handlePopUp(MouseEvent me)
   {
      if (!m_Attached && m_AllowToolPop)
      {
         Point p = me.getPoint();
         SwingUtilities.convertPointToScreen(p, this);
         m_CubeContainer.showPopup(p, this);
      }
   }


   /**
    * Maps the cursor to image pixels by removing the offset, dividing by the scale and adding
    * m_MinZ to the row. For example, with scale 2, x offset 10 and screen x 50, the column is 20.
    * The 3D point is the corner plus column times the unit width, with the row as z, rotated by
    * the orientation before the value is read.
    */
   public void handleMouseMove(MouseEvent e)
   {
      Point pnt = e.getPoint();
      int x = (int)((pnt.x - m_Xoffset) / m_ScaleFactor);
      int y = (int)((pnt.y - m_Yoffset) / m_ScaleFactor) + m_MinZ;
      if (m_MouseOn)
      {
         // Columns must lie within 0 to m_Width and rows within m_MinZ to m_MaxZ; anything outside
         // shows -1000.
         if ((x >= 0) && (x < m_Width) && (y >= m_MinZ) && (y < m_MaxZ))
         {
            RxVector3 v = new RxVector3(m_Corner);
            v = v.add(m_UnitWidth.scale(x));
            Point3d rotatedPnt = m_Orientation.rotatePoint(new Point3d(v.x, v.y, y));
            m_HU = m_ImageController.getHU3x3(rotatedPnt, CubeOrientation.DIR_Z);
         }
         else
         {
            m_HU = -1000;
         }
         repaint();
      }
   }

   /**
    * Unlike mouse move, the mapping here rounds by adding 0.5 before truncating. The scaled point
    * is only logged, and in cube-editing mode the press just picks the rotate or hand cursor.
    */
   public void handleMousePress(MouseEvent e)
   {
      m_LastMousePoint = e.getPoint();
      Point pnt = e.getPoint();
      pnt.x = (int)((pnt.x - m_Xoffset) / m_ScaleFactor + 0.5);
      pnt.y = (int)((pnt.y - m_Yoffset) / m_ScaleFactor + 0.5) + m_MinZ;
      RxLogWriter.LOG.debug("e.getPoint " + e.getPoint() + " scaled " + pnt);
      if (m_CubeEditing)
      {
         if (SwingUtilities.isRightMouseButton(e))
         {
            if (rotateCursor != null)
               setCursor(rotateCursor);
            m_LastMousePoint = e.getPoint();
         }
         else if (SwingUtilities.isLeftMouseButton(e))
         {
            if (handCursor != null)
               setCursor(handCursor);
         }
      }
   }

   /**
    * Dispatches on the attached object's type, so m_AttachedObject must be non-null. Type 2 opens
    * the nerve dialog, and type 1 opens the implant dialog only when right is false. Types 5 and 6
    * are edited as Text2D through an input dialog preset with the current value.
    */
   public void openDialog(boolean right)
   {
      int type = m_AttachedObject.getType();
      if (type == 2)
         m_Controller.openNerveDialog(m_CubeContainer.getUIKey());
      else if (type == 1)
      {
         if (!right)
            m_Controller.openImplantDialog(m_CubeContainer.getUIKey());
      }
      else if (type == 6 || type == 5)
      {
         String[] vals = null;
         String inputs = ((Text2D)m_AttachedObject).getValue();
         String input = (String) JOptionPane.showInputDialog(
                 this, null,
                 ImagingLabels.L_AnnotationText, JOptionPane.PLAIN_MESSAGE,
                 null, vals, inputs);
         // A cancelled dialog returns null and leaves the text unchanged. Otherwise the
         // length-limited text is stored and sent to the controller.
         if (input != null)
         {
            input = UITools.limitLengthOfAnnotationText(input);
            ((Text2D)m_AttachedObject).setValue(input);
            m_Controller.updateText(m_CubeContainer.getUIKey(), (Text2D)m_AttachedObject);
         }
      }
   }

   /**
    * In cube-editing mode, dragging with the right button rotates the orientation by the change in
    * angle around the panel centre, and dragging with the left button translates it by the pixel
    * delta. Otherwise the point is mapped to image pixels and extends the current measurement or
    * moves the attached object.
    */
   public void handleMouseDrag(MouseEvent e)
   {
      if (m_CubeEditing)
      {
         if (SwingUtilities.isRightMouseButton(e))
         {
            double a0 = getAngle(m_LastMousePoint);
            double a1 = getAngle(e.getPoint());
            double da = a1 - a0;
            // Brings the difference into [-2π, 2π], and the two folds after it pick the shorter
            // turn. For example, going from angle 3.0 to -3.0 gives -6.0, which becomes 2π - 6.0 ≈
            // 0.28, a small turn instead of almost a full one.
            while (da > 2 * Math.PI)
               da -= 2 * Math.PI;
            while (da < -2 * Math.PI)
               da += 2 * Math.PI;
            if (da > Math.PI)
               da = -1 * (2 * Math.PI - da);
            if (da < -1 * Math.PI)
               da = (2 * Math.PI + da);
            // When mirrored, the angle sign and the cross-product order of the rotation axis both
            // flip, so the rotation follows the mirrored screen.
            if (m_Mirrored)
               da = -1 * da;
            m_Orientation.rotate(m_Mirrored ? RxVector3.crossProduct(m_RotUnitHeight, m_RotUnitWidth) :
               RxVector3.crossProduct(m_RotUnitWidth, m_RotUnitHeight), da, false);
            m_Orientation.cubeExplored(false);
            m_LastMousePoint = e.getPoint();
         }
         else if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0)   // left
         {
            int dx = e.getPoint().x - m_LastMousePoint.x;
            int dy = e.getPoint().y - m_LastMousePoint.y;
            if (dx != 0 || dy != 0)
            {
               if (m_Mirrored)
                  dx = -1 * dx;
               // The translation runs along the rotated width and height axes. dx is negated when
               // mirrored so the content follows the mouse.
               m_Orientation.translate(m_RotUnitWidth, m_RotUnitHeight, dx, dy, true);
               m_Orientation.cubeExplored(true);
            }
            m_LastMousePoint = e.getPoint();
         }
      }
      else
      {
         Point pnt = e.getPoint();
         pnt.x = (int)((pnt.x - m_Xoffset) / m_ScaleFactor + 0.5);
         pnt.y = (int)((pnt.y - m_Yoffset) / m_ScaleFactor + 0.5) + m_MinZ;

         if (m_LengthMeasuring)
         {
            m_CurrentLength.replaceLastPnt(pnt, m_Mirrored ? -1 : 1, 1);
            repaint();
         }
         else if (m_AngleMeasuring)
         {
            m_CurrentAngle.replaceLastPnt(pnt, m_Mirrored ? -1 : 1, 1);
            repaint();
         }
         else if (m_Attached)
         {
            boolean okToMove = true;
            // Implant2D objects move only while they are unlocked and visible; other objects
            // always move.
            if (m_AttachedObject instanceof Implant2D)
               okToMove = (!((Implant2D) m_AttachedObject).isLocked() && ((Implant2D) m_AttachedObject).isVisible());
            if (okToMove)
            {
               int type = m_AttachedObject.getType();
               // Types 3 to 6 are moved through Length2D.move with the mirror sign; all other
               // types use the plain move.
               if (type == 3 || type == 4 || type == 6 || type == 5)
                  ((Length2D) m_AttachedObject).move(pnt, m_Mirrored ? -1 : 1, 1);
               else
               {
                  m_AttachedObject.move(pnt);
               }
               repaint();
            }
         }
      }
   }


   /**
    * Cube editing finishes with cubeTurned(true). An attached object that moved is reported to the
    * controller, and an unmoved one is just detached. Angle and single-segment length measurements
    * are stored once they are complete.
    */
   public void handleMouseRelease(MouseEvent e)
   {
      if (m_CubeEditing)
      {
         m_Orientation.cubeTurned(true);
         setCursor(DEFAULT_CURSOR);
      }
      else if (m_Attached)
      {
         if (m_AttachedObject.moved())
         {
            int type = m_AttachedObject.getType();
            if (type == 3)
            {
               m_Controller.updateLength(m_CubeContainer.getUIKey(), (Length2D)m_AttachedObject);
               m_AttachedObject.setAttached(false);
            }
            else if (type == 4)
            {
               m_Controller.updateAngle(m_CubeContainer.getUIKey(), (Angle2D)m_AttachedObject);
               m_AttachedObject.setAttached(false);
            }
            else if (type == 5 || type == 6)
            {
               m_Controller.updateText(m_CubeContainer.getUIKey(), (Text2D)m_AttachedObject);
               m_AttachedObject.setAttached(false);
            }
            else
            {
               // A non-zero movement moves one control point. Its 3D position is the corner plus
               // the point's column along the width, minus its plane distance along the normal
               // (both truncated to int), with the point's row as z, rotated when the orientation
               // has a rotation set.
               if (m_AttachedObject.getMovement() != 0)
               {
                  m_AttachedPoint = m_AttachedObject.getAttachedPoint();
                  Point3d ctrlPnt = new Point3d();
                  RxVector3 v = new RxVector3(m_Corner);
                  v = v.add(m_UnitWidth.scale((int) m_AttachedPoint.m_X));
                  v = v.add(m_Normal.scale((int) (-1 * m_AttachedPoint.getPlaneDistance())));
                  ctrlPnt.x = v.x;
                  ctrlPnt.y = v.y;
                  ctrlPnt.z = m_AttachedPoint.m_Y;
                  if (m_Orientation.rotationSet())
                  {
                     ctrlPnt = m_Orientation.getRotationMatrix().rotatePoint(ctrlPnt);
                  }
                  m_Controller.move(ctrlPnt, m_AttachedPoint.getIndex(), m_AttachedObject.getMovement(), m_ModuleKey);
               }
               else
               {
                  // A zero movement means the whole object was translated. The 2D translation is
                  // expressed along the rotated width and height axes.
                  Point2f translation = m_AttachedObject.getTranslation();
                  Point3d ctrlPnt = new Point3d();
                  RxVector3 v = new RxVector3(m_RotCorner);
                  v = v.add(m_RotUnitWidth.scale(translation.x));
                  v = v.add(m_RotUnitHeight.scale(translation.y));
                  // Subtracting the corner again leaves only the translation vector, not a
                  // position.
                  v = v.sub(m_RotCorner);
                  ctrlPnt.x = v.x;
                  ctrlPnt.y = v.y;
                  ctrlPnt.z = v.z;
                  m_Controller.move(ctrlPnt, m_ModuleKey);
               }
            }
         }
         else
         {
            m_AttachedObject.setAttached(false);
            repaint();
         }
         // The cursor and the attached flag are reset whether or not the object moved.
         setCursor(DEFAULT_CURSOR);
         m_Attached = false;
      }
      else if (m_AngleMeasuring)
      {
         if (m_CurrentAngle.done())
         {
            m_Controller.storeAngle(m_CubeContainer.getUIKey());
            m_MeasuringOn = false;
            repaint();
         }
      }
      else if (m_LengthMeasuring)
      {
         if (!m_PolyLength)
         {
            // A plain length is stored once it has exactly two control points. Poly-lengths are
            // not stored on release.
            if (m_CurrentLength.getCtrlCnt() == 2)
            {
               m_Controller.storeLength(m_CubeContainer.getUIKey());
               m_MeasuringOn = false;
            }
         }
      }
   }


   /**
    * Each branch handles one event ID. Branches that change geometry copy values from the
    * SliceModelReslice source, mark old data invalid and call regenerate(true, false). Branches
    * that only move overlay lines update distances and repaint. While generation is off, most
    * branches set m_SliceGenerationNeeded instead.
    */
   @Override
   public void sliceChangePerformed(SliceChangeEvent event)
   {
      int id = event.getID();
      boolean changeOn = event.getChangeState();
      if (id == 38)
      {
         if (m_GenerationState)
         {
            if (m_SliceGenerationNeeded)
               generate(event.getSource());
         }
      }
      else if (id == 4)
      {
         // Acts only once the change has finished (change state false). Pixel size is read before
         // the values divided by it, and m_RotSections and m_Width are set before setSlice,
         // because setSlice and handleSection use them.
         if (!changeOn)
         {
            if (m_GenerationState)
            {
               SliceModelReslice sc = (SliceModelReslice) event.getSource();

               m_RotSections = sc.getRotatedSections(true);
               m_Sections = sc.getSections();
               m_PixelSize_mm = sc.getPixelSize();
               m_Width = (int) (sc.getSectionWidth(m_ModuleKey) / m_PixelSize_mm + 0.5);
               m_Thickness = sc.getThickness(m_ModuleKey);
               m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
               setSlice(sc.getCurrentSlice(m_ModuleKey), m_Distance);

               m_PanoramaDistance = sc.getPanoramicDistance() / m_PixelSize_mm;
               // The axial slice is read under the "RCA" key and truncated to an int.
               m_AxialSlice = (int) sc.getCurrentSlice("RCA");

               // Resetting zoom and setting the wheel centre to -1 makes setScale fit and centre
               // the new image.
               m_ZoomFactor = 1.0;
               m_WheelZoomCenterX = -1;
               m_WheelZoomCenterY = -1;
               setScale();
               m_OldDataInvalid = true;
               regenerate(true, false);
            }
            else
               m_SliceGenerationNeeded = true;
         }
      }
      else if (id == 1)
      {
         if (m_GenerationState)
         {
            if (changeOn)
            {
               // While a change is still running, only the position-0 panel resamples. The other
               // panels resample in the else branch once the change ends.
               if (m_Position == 0)
               {
                  SliceModelReslice sc = (SliceModelReslice) event.getSource();

                  m_Thickness = sc.getThickness(m_ModuleKey);
                  m_PixelSize_mm = sc.getPixelSize();
                  m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
                  setSlice(sc.getCurrentSlice(m_ModuleKey), m_Distance);
                  m_OldDataInvalid = true;
                  regenerate(true, false);
               }
            }
            else
            {
               SliceModelReslice sc = (SliceModelReslice) event.getSource();

               m_PixelSize_mm = sc.getPixelSize();
               m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
               setSlice(sc.getCurrentSlice(m_ModuleKey), m_Distance);
               setScale();
               m_OldDataInvalid = true;
               regenerate(true, false);
            }
         }
         else
            m_SliceGenerationNeeded = true;
      }
      else if (id == 12)
      {
         // Ignores events for other modules. Only the thickness changes here, and the sampling
         // depth in getOffsets follows it.
         if (!m_ModuleKey.equals(event.getKey()))
            return;
         if (m_Position == 0 || !changeOn)
         {
            if (m_GenerationState)
            {
               SliceModelReslice sc = (SliceModelReslice) event.getSource();
               m_Thickness = sc.getThickness(m_ModuleKey);
               m_ZoomFactor = 1.0;
               m_WheelZoomCenterX = -1;
               m_WheelZoomCenterY = -1;
               setScale();
               m_OldDataInvalid = true;
               regenerate(true, false);
            }
            else
               m_SliceGenerationNeeded = true;
         }
      }
      else if (id == 2)
      {
         String moduleKey = event.getKey();
         // Reacts only when the event's key is this module's axial key. Only overlay positions
         // change, so a repaint is enough and nothing is resampled.
         if (Constant3D.axialOfThisModule(moduleKey, m_ModuleKey))
         {
            if (m_GenerationState)
            {
               SliceModelReslice sc = (SliceModelReslice) event.getSource();

               m_AxialSlice = (int) sc.getCurrentSlice("RCA");
               m_PixelSize_mm = sc.getPixelSize();
               m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
               m_PanoramaDistance = sc.getPanoramicDistance() / m_PixelSize_mm;
               repaint();
            }
            else
               m_SliceGenerationNeeded = true;
         }
      }
      else if (id == 16)
      {
         if (m_GenerationState)
         {
            SliceModelReslice sc = (SliceModelReslice) event.getSource();

            m_AxialSlice = (int) sc.getCurrentSlice("RCA");
            m_PixelSize_mm = sc.getPixelSize();
            m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
            m_PanoramaDistance = sc.getPanoramicDistance() / m_PixelSize_mm;
            repaint();
         }
         else
            m_SliceGenerationNeeded = true;
      }
      else if (id == 0)
      {
         if (m_GenerationState)
         {
            SliceModelReslice sc = (SliceModelReslice) event.getSource();
            if (!changeOn)
            {
               m_PixelSize_mm = sc.getPixelSize();
               m_PanoramaDistance = sc.getPanoramicDistance() / m_PixelSize_mm;
               repaint();
            }
         }
         else
            m_SliceGenerationNeeded = true;
      }
      else if (id == 17)
      {
         if (m_GenerationState)
         {
            SliceModelReslice sc = (SliceModelReslice) event.getSource();

            // A new data range changes the height, and handleSection must run again because the
            // corner includes the m_MinZ offset along the height.
            m_MinZ = sc.getDataRangeMin();
            m_MaxZ = sc.getDataRangeMax();
            m_Height = m_MaxZ - m_MinZ;
            m_PixelSize_mm = sc.getPixelSize();
            m_AxialSlice = (int) sc.getCurrentSlice("RCA");
            m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
            handleSection();
            m_ZoomFactor = 1.0;
            m_WheelZoomCenterX = -1;
            m_WheelZoomCenterY = -1;
            setScale();
            m_OldDataInvalid = true;
            regenerate(true, false);
         }
         else
            m_SliceGenerationNeeded = true;
      }
      else if (id == 19)
      {
         if (m_GenerationState)
         {
            SliceModelReslice sc = (SliceModelReslice) event.getSource();

            m_RotSections = sc.getRotatedSections(true);
            m_Width = (int) (sc.getSectionWidth(m_ModuleKey) / m_PixelSize_mm + 0.5);
            m_Thickness = sc.getThickness(m_ModuleKey);
            m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
            setSlice(sc.getCurrentSlice(m_ModuleKey), m_Distance);
            m_ZoomFactor = 1.0;
            m_WheelZoomCenterX = -1;
            m_WheelZoomCenterY = -1;
            setScale();
            m_OldDataInvalid = true;
            regenerate(true, false);
         }
         else
            m_SliceGenerationNeeded = true;
      }
      else if (id == 22)
      {
         if (m_GenerationState)
         {
            // Panels other than the focus one that are not under the mouse defer the update. The
            // active panel drops all lengths, angles and texts and resamples. With generation off,
            // nothing happens here.
            if (!m_MouseOn && m_Position != 0)
               m_SliceGenerationNeeded = true;
            else
            {
               m_Lengths = new Vector<Length2D>();
               m_Angles = new Vector<Angle2D>();
               m_Texts = new Vector<Text2D>();
               SliceModelReslice sc = (SliceModelReslice) event.getSource();

               m_RotSections = sc.getRotatedSections(true);
               m_Width = (int) (sc.getSectionWidth(m_ModuleKey) / m_PixelSize_mm + 0.5);
               m_Thickness = sc.getThickness(m_ModuleKey);
               m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
               setSlice(sc.getCurrentSlice(m_ModuleKey), m_Distance);
               m_ZoomFactor = 1.0;
               m_WheelZoomCenterX = -1;
               m_WheelZoomCenterY = -1;
               setScale();
               m_OldDataInvalid = true;
               regenerate(true, false);
            }
         }
      }
      else if (id == 18 || id == 27)
      {
         if (m_GenerationState)
         {
            SliceModelReslice sc = (SliceModelReslice) event.getSource();

            m_MinZ = sc.getDataRangeMin();
            m_MaxZ = sc.getDataRangeMax();
            m_Height = m_MaxZ - m_MinZ;
            m_PixelSize_mm = sc.getPixelSize();
            m_AxialSlice = (int) sc.getCurrentSlice("RCA");
            m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
            m_RotSections = sc.getRotatedSections(true);
            m_Sections = sc.getSections();
            m_Width = (int) (sc.getSectionWidth(m_ModuleKey) / m_PixelSize_mm + 0.5);
            m_Thickness = sc.getThickness(m_ModuleKey);
            m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
            setSlice(sc.getCurrentSlice(m_ModuleKey), m_Distance);
            m_PanoramaDistance = sc.getPanoramicDistance() / m_PixelSize_mm;
            m_ZoomFactor = 1.0;
            m_WheelZoomCenterX = -1;
            m_WheelZoomCenterY = -1;
            setScale();
            m_OldDataInvalid = true;
            regenerate(true, false);
         }
         else
            m_SliceGenerationNeeded = true;
      }
      else if (id == 20)
      {
         // For cube ID 0 this drops every cached image and buffer and turns generation off, so
         // paint returns early until generation is enabled again.
         if (event.getCubeId() == 0)
         {
            m_ResultBuffer = null;
            m_Image = null;
            m_ScaleCopy = null;
            m_LastImage = null;
            m_PlanImage = null;
            m_OrigPlanImage = null;
            repaint();
            m_GenerationState = false;
         }
      }
      else if (id == 21)
      {
         // Resamples while allowing the stored samples to be reused, so only sharpening and
         // lookup-table mapping run again unless old data was marked invalid.
         if (m_GenerationState)
            regenerate(true, true);
         else
            m_SliceGenerationNeeded = true;
      }
      else if (id == 28)
      {
         setScale();
         if (m_GenerationState)
            regenerate(true, true);
         else
            m_SliceGenerationNeeded = true;
      }
      else if (id == 29)
      {
         // Takes the grid focus and panel count from the SliceView before setSlice, because
         // setSlice derives the ordinal labels from m_Focus. useOldData is false, so the image is
         // resampled.
         SliceModelReslice sc = (SliceModelReslice) event.getSource();

         String moduleKey = event.getKey();
         if (m_ModuleKey.equals(moduleKey))
         {
            if (m_GenerationState)
            {
               SliceView g = sc.getSliceView(moduleKey);
               m_Focus = g.getGridFocus();
               m_VisibleCnt = g.getGridPanelCnt();

               setSlice(sc.getCurrentSlice(m_ModuleKey), m_Distance);
               m_ZoomFactor = 1.0;
               m_WheelZoomCenterX = -1;
               m_WheelZoomCenterY = -1;
               setScale();
               regenerate(true, false);
            }
            else
               m_SliceGenerationNeeded = true;
         }
      }
      else if (id == 11)
      {
         String moduleKey = event.getKey();
         if (Constant3D.axialOfThisModule(moduleKey, m_ModuleKey))
         {
            if (m_GenerationState)
            {
               SliceModelReslice sc = (SliceModelReslice) event.getSource();

               m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
               repaint();
            }
            else
               m_SliceGenerationNeeded = true;
         }
      }
      else if (id == 37)
      {
         // The source here is a SliceModelPanoramic. Highlights are taken only when more than one
         // axial or panoramic line is visible.
         if (m_GenerationState)
         {
            SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
            boolean paint = false;
            if (m_VisibleAxialCnt > 1)
            {
               m_HighlightedAxial = sc.getHighlitedAxial();
               paint = true;
            }
            if (m_VisiblePanoramaCnt > 1)
            {
               m_HighlightedPanorama = sc.getHighlitedPanorama();
               repaint();
            }
            if (paint)
               repaint();
         }
      }
   }


   /**
    * Each event ID sets one flag or mode, and every call ends with a repaint. ID 32 leaves all
    * tools and detaches the object. IDs 9 and 20 clear m_ScaleCopy because rulers and clear view
    * are part of the cached composite.
    */
   @Override
   public void actionModeChangePerformed(ActionModeChangeEvent event)
   {
      int id = event.getID();
      boolean on = event.on();
      if (id == 27)
         m_CubeEditing = on;
      else if (id == 32)
      {
         m_LengthMeasuring = false;
         m_AngleMeasuring = false;
         m_ArrowAdding = false;
         m_TextAdding = false;
         m_CubeEditing = false;
         m_ImplantShape = null;
         m_AttachedObject = null;
         setCursor(DEFAULT_CURSOR);
      }
      else if (id == 12)
      {
         m_ShowPanoramic = on;
      }
      else if (id == 36)
      {
         m_ShowAllPanoramic = on;
      }
      else if (id == 13)
      {
         m_ShowAxial = on;
      }
      else if (id == 33)
      {
         m_ShowAllAxial = on;
      }
      else if (id == 9)
      {
         m_ScaleCopy = null;
         m_ShowRulers = on;
      }
      else if (id == 17)
      {
         m_ShowNumbers = on;
      }
      else if (id == 16)
      {
         m_OrdinalSectionLabels = on;
      }
      else if (id == 18)
      {
         m_ShowNerves = on;
      }
      else if (id == 19)
      {
         m_ShowImplants = on;
      }
      else if (id == 28)
      {
         // Mirroring applies only to this module. handleSection runs before resampling so that the
         // section frame is rebuilt.
         String moduleKey = event.getModuleKey();
         if (moduleKey.equals(m_ModuleKey))
         {
            m_Mirrored = on;
            handleSection();
            if (m_GenerationState)
            {
               m_OldDataInvalid = true;
               regenerate(true, false);
            }
            else
               m_SliceGenerationNeeded = true;
         }
      }
      else if (id == 20)
      {
         m_ClearView = on;
         m_ScaleCopy = null;
         if (on)
         {
            m_LengthMeasuring = false;
            m_AngleMeasuring = false;
            setCursor(DEFAULT_CURSOR);
         }
      }
      else if (id == 26)
      {
         if (on)
         {
            setZoomMode();
         }
         else
         {
            setLayerAdjMode();
         }
      }
      else if (id == 1 || id == 104)
      {
         if (on)
            setCursor(penCursor);
         else
            setCursor(DEFAULT_CURSOR);
      }
      else if (id == 31)
      {
         // Generation can be switched here only on a selected panel.
         if (m_Selected)
         {
            m_GenerationState = on;
         }
      }
      else if (id == 57)
      {
         m_FullCrossec = on;
      }
      else if (id == 58)
      {
         // Only the position-0 panel takes part in full-range printing. Turning it on also enables
         // generation, and turning it off resets the printed position counter.
         if (m_Position == 0)
         {
            if (on)
            {
               m_GenerationState = on;
            }
            else
            {
               m_FullRangePosition = 0;
            }
            m_FullRangePrint = on;
         }
      }
      else if (id == 60)
      {
         if (m_Selected)
         {
            if (m_ModuleKey.equals(event.getModuleKey()))
            {
               m_Quickshot = on;
            }
         }
      }
      else if (id == 63)
      {
         m_AllowToolPop = on;
      }

      repaint();
   }


   /**
    * Removes every wheel listener before adding the layer listener, so only one wheel mode is
    * active. The listener is created once and reused.
    */
   public void setLayerAdjMode()
   {

      MouseWheelListener[] mls = this.getMouseWheelListeners();
      for (MouseWheelListener ml : mls)
         removeMouseWheelListener(ml);
      if (m_LayerMouseWheelListener == null)
      {
         m_LayerMouseWheelListener = new MouseWheelListener()
         {
            @Override
            public void mouseWheelMoved(MouseWheelEvent mwe)
            {
               // A positive rotation steps to a lower section and a negative one to a higher
               // section. The step is m_Distance in full cross-section mode and 1 otherwise. For
               // example, focus 10 and distance 4 go to 14 if 14 is below the section count. The
               // request goes to the controller, and the panel follows through the resulting slice
               // event.
               if (mwe.getWheelRotation() > 0)
               {
                  double slice;
                  if (m_FullCrossec)
                     slice = m_FocusSlice - m_Distance;
                  else
                     slice = m_FocusSlice - 1;
                  if (slice >= 0)
                     m_Controller.sliceChange(m_ModuleKey, slice, false);
               }
               else
               {
                  double slice;
                  if (m_FullCrossec)
                     slice = m_FocusSlice + m_Distance;
                  else
                     slice = m_FocusSlice + 1;
                  if (slice < getSliceCount())
                     m_Controller.sliceChange(m_ModuleKey, slice, false);
               }
            }
         };
      }
      m_MouseWheelListener = m_LayerMouseWheelListener;
      addMouseWheelListener(m_MouseWheelListener);
   }


   /**
    * Swaps in the zoom wheel listener the same way, creating it once.
    */
   public void setZoomMode()
   {
      MouseWheelListener[] mls = this.getMouseWheelListeners();
      for (MouseWheelListener ml : mls)
         removeMouseWheelListener(ml);
      if (m_ZoomMouseWheelListener == null)
      {
         m_ZoomMouseWheelListener = new MouseWheelListener()
         {
            @Override
            public void mouseWheelMoved(MouseWheelEvent mwe)
            {
               Point pnt = mwe.getPoint();
               // The zoom centre is the cursor position in image pixels, clamped to the image.
               // Unlike mouse move, m_MinZ is not added to the row.
               m_WheelZoomCenterX = (int)((pnt.x - m_Xoffset) / m_ScaleFactor);
               m_WheelZoomCenterY = (int)((pnt.y - m_Yoffset) / m_ScaleFactor);
               if (m_WheelZoomCenterX < 0)
                  m_WheelZoomCenterX = 0;
               if (m_WheelZoomCenterY < 0)
                  m_WheelZoomCenterY = 0;
               if (m_WheelZoomCenterX > m_Width - 1)
                  m_WheelZoomCenterX = m_Width - 1;
               if (m_WheelZoomCenterY > m_Height - 1)
                  m_WheelZoomCenterY = m_Height - 1;

               double zoom;
               if (mwe.getWheelRotation() > 0)
               {
                  zoom = m_ZoomFactor * 0.95;
               }
               else
               {
                  zoom = m_ZoomFactor / 0.95;
               }
               // Each notch multiplies or divides the zoom by 0.95. A step that would leave the
               // open range 0.4 to 4.0 is dropped rather than clamped, so zoom stops at the last
               // value inside it.
               if (zoom < 4.0 && zoom > 0.4)
               {
                  m_ZoomFactor = zoom;
                  // With Ctrl held, the same zoom and centre go to every SectionalPlanPanelReslice
                  // in the same parent, this one included. Each panel then rescales and
                  // regenerates from its stored samples.
                  if (mwe.isControlDown())
                  {
                     Container parent = getParent();
                     int i = parent.getComponentCount();
                     for (int j = 0; j < i; j++)
                     {
                        Component c = parent.getComponent(j);
                        if (c instanceof SectionalPlanPanelReslice)
                        {
                           SectionalPlanPanelReslice spp = (SectionalPlanPanelReslice) c;
                           spp.m_ZoomFactor = m_ZoomFactor;
                           spp.m_WheelZoomCenterX = m_WheelZoomCenterX;
                           spp.m_WheelZoomCenterY = m_WheelZoomCenterY;
                           spp.setScale();
                           spp.regenerate(true, true);
                        }
                     }
                  }
                  else
                  {
                     setScale();
                     regenerate(true, true);
                  }
               }
            }
         };
      }
      m_MouseWheelListener = m_ZoomMouseWheelListener;
      addMouseWheelListener(m_MouseWheelListener);
   }

   @Override
   public String getModuleKey()
   {
      return m_ModuleKey;
   }


   /**
    * Selection gates the generation-state and quickshot events in actionModeChangePerformed.
    */
   @Override
   public void setSelected(boolean selected, boolean generationState)
   {
      m_Selected = selected;
      m_GenerationState = generationState;
   }


   /**
    * Rebuilds the whole state from the slice model. The data range and pixel size come first
    * because the pixel-based values are divided by the pixel size. Sections, width and the grid
    * settings come before setSlice, which uses them, and then scale and image follow. Clearing the
    * deferred flag last marks the catch-up as done.
    */
   protected void generate(Object source)
   {
      SliceModelReslice sc = (SliceModelReslice) source;
      m_MinZ = sc.getDataRangeMin();
      m_MaxZ = sc.getDataRangeMax();
      m_Height = m_MaxZ - m_MinZ;

      m_PixelSize_mm = sc.getPixelSize();
      m_AxialSlice = (int) sc.getCurrentSlice("RCA");
      m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;

      m_RotSections = sc.getRotatedSections(true);
      m_Sections = sc.getSections();
      m_Width = (int) (sc.getSectionWidth(m_ModuleKey) / m_PixelSize_mm + 0.5);
      m_Thickness = sc.getThickness(m_ModuleKey);
      m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
      m_PanoramaDistance = sc.getPanoramicDistance() / m_PixelSize_mm;

      SliceView g = sc.getSliceView(m_ModuleKey);
      m_Focus = g.getGridFocus();
      m_VisibleCnt = g.getGridPanelCnt();
      setSlice(sc.getCurrentSlice(m_ModuleKey), m_Distance);
      m_ZoomFactor = 1.0;
      m_WheelZoomCenterX = -1;
      m_WheelZoomCenterY = -1;
      setScale();
      regenerate(true, false);

      m_SliceGenerationNeeded = false;
   }


   /**
    * Fits the image by computing, for each axis, the zoomed panel size minus both borders divided
    * by the image size, and using the smaller result. For a 402×302 panel, border 1, a 320×200
    * image and zoom 1, wscale is 400/320 = 1.25 and hscale is 300/200 = 1.5, so the scale is 1.25.
    * Returns whether the scale changed.
    */
   @Override
   public boolean setScale()
   {
      double oldscale = m_ScaleFactor;
      int width;
      int height;
      width = m_Width;
      height = m_Height;
      boolean scaleChanged = false;

      Dimension size = this.getSize();
      double wscale = (size.width * m_ZoomFactor - 2 * BORDER) / width;
      double hscale = (size.height * m_ZoomFactor - 2 * BORDER) / height;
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

      // ox and oy are how far the zoom centre would move on screen with the new scale, and the
      // offset is shifted back by that much so the point under the cursor stays put. For example,
      // centre 100 and a scale going from 1.25 to 1.316 give ox ≈ 6.6.
      if (m_WheelZoomCenterX >= 0)
      {
         double ox = m_WheelZoomCenterX * m_ScaleFactor - m_WheelZoomCenterX * oldscale;
         double oy = m_WheelZoomCenterY * m_ScaleFactor - m_WheelZoomCenterY * oldscale;
         int spacex = size.width - 2 * BORDER;
         int spacey = size.height - 2 * BORDER;
         int sizex = (int) (width * m_ScaleFactor);
         int sizey = (int) (height * m_ScaleFactor);
         // An image smaller than the space is centred. A larger one may not start right of the
         // border (a positive offset becomes 0), and its far edge may not end inside the space.
         if (sizex < spacex)
            m_Xoffset = (int) (size.width - 2 * BORDER - width * m_ScaleFactor) / 2 + BORDER;
         else
         {
            m_Xoffset = (int) (m_Xoffset - ox);
            if (m_Xoffset < 0)
            {
               if (sizex + m_Xoffset < spacex)
                  m_Xoffset += spacex - (sizex + m_Xoffset);
            }
            else
               m_Xoffset = 0;
         }
         if (sizey < spacey)
            m_Yoffset = (int) (size.height - 2 * BORDER - height * m_ScaleFactor) / 2 + BORDER;
         else
         {
            m_Yoffset = (int) (m_Yoffset - oy);
            if (m_Yoffset < 0)
            {
               if (sizey + m_Yoffset < spacey)
                  m_Yoffset += spacey - (sizey + m_Yoffset);
            }
            else
               m_Yoffset = 0;
         }
      }
      else
      {
         // Without a zoom centre the image is simply centred on both axes.
         m_Xoffset = (int) (size.width - 2 * BORDER - width * m_ScaleFactor) / 2 + BORDER;
         m_Yoffset = (int) (size.height - 2 * BORDER - height * m_ScaleFactor) / 2 + BORDER;
      }
      return scaleChanged;
   }


   /**
    * Builds both section frames for m_CurrentSlice. Each unit vector runs from the corner towards
    * section point 1 or 2, and the normal is their cross product, normalised. The corner first
    * moves back half the cube size along the width, and later forward by half of the cube size
    * minus m_Width, which centres the window. With cube size 512 and width 320, the net shift is
    * -256 + 96 = -160, half the width. The final height shift by m_MinZ makes image row 0 the
    * first row of the data range.
    */
   public void handleSection()
   {
      if (m_RotSections != null)
      {
         RxVector3[] pntVec = m_RotSections.get(m_CurrentSlice);
         m_RotCorner = pntVec[0];
         m_RotUnitWidth = pntVec[1];
         m_RotUnitWidth = m_RotUnitWidth.sub(m_RotCorner);
         m_RotUnitWidth = m_RotUnitWidth.scale(1.0/m_RotUnitWidth.len());

         m_RotUnitHeight = pntVec[2];
         m_RotUnitHeight = m_RotUnitHeight.sub(m_RotCorner);
         m_RotUnitHeight = m_RotUnitHeight.scale(1.0/m_RotUnitHeight.len());

         double cubeSize = m_Orientation.getSize(CubeOrientation.DIR_X);
         m_RotCorner = m_RotCorner.add(m_RotUnitWidth.scale(-0.5 * cubeSize));

         double nx = (m_RotUnitWidth.y * m_RotUnitHeight.z - m_RotUnitWidth.z * m_RotUnitHeight.y);
         double ny = (m_RotUnitWidth.z * m_RotUnitHeight.x - m_RotUnitWidth.x * m_RotUnitHeight.z);
         double nz = (m_RotUnitWidth.x * m_RotUnitHeight.y - m_RotUnitWidth.y * m_RotUnitHeight.x);
         m_RotNormal = new RxVector3(nx, ny, nz);
         m_RotNormal = m_RotNormal.scale(1.0 / m_RotNormal.len());

         pntVec = m_Sections.get(m_CurrentSlice);
         m_Corner = pntVec[0];
         m_UnitWidth = pntVec[1];
         m_UnitWidth = m_UnitWidth.sub(m_Corner);
         m_UnitWidth = m_UnitWidth.scale(1.0 / m_UnitWidth.len());
         m_UnitHeight = pntVec[2];
         m_UnitHeight = m_UnitHeight.sub(m_Corner);
         m_UnitHeight = m_UnitHeight.scale(1.0 / m_UnitHeight.len());

         m_Corner = m_Corner.add(m_UnitWidth.scale(-0.5 * cubeSize));

         nx = (m_UnitWidth.y * m_UnitHeight.z - m_UnitWidth.z * m_UnitHeight.y);
         ny = (m_UnitWidth.z * m_UnitHeight.x - m_UnitWidth.x * m_UnitHeight.z);
         nz = (m_UnitWidth.x * m_UnitHeight.y - m_UnitWidth.y * m_UnitHeight.x);
         m_Normal = new RxVector3(nx, ny, nz);
         m_Normal = m_Normal.scale(1.0 / m_Normal.len());

         // The swap happens after the half-cube shift and before the centring shift, so the
         // centring and m_MinZ shifts follow the swapped axes.
         m_SwapDimensions = checkSwapState();
         if (m_SwapDimensions)
         {
            RxVector3 tmpV = m_RotUnitHeight;
            m_RotUnitHeight = m_RotUnitWidth;
            m_RotUnitWidth = tmpV;
            tmpV = m_UnitHeight;
            m_UnitHeight = m_UnitWidth;
            m_UnitWidth = tmpV;
         }

         m_RotCorner = m_RotCorner.add(m_RotUnitWidth.scale(0.5 * (cubeSize - m_Width)));
         m_RotCorner = m_RotCorner.add(m_RotUnitHeight.scale(m_MinZ));
         m_Corner = m_Corner.add(m_UnitWidth.scale(0.5 * (cubeSize - m_Width)));
         m_Corner = m_Corner.add(m_UnitHeight.scale(m_MinZ));
      }
   }

   /**
    * Decides the swap from the middle section's rotated frame and the orientation labels. It
    * returns true when the top label is "R" or "L", or when a top label exists but the right one
    * is null. A null top label never swaps.
    */
   private boolean checkSwapState()
   {
      RxVector3[] pntVec = m_RotSections.get(m_RotSections.size()/2);//use a representative section
      RxVector3 corner = pntVec[0];
      RxVector3 rotUnitWidth = pntVec[1];
      rotUnitWidth = rotUnitWidth.sub(corner);
      rotUnitWidth = rotUnitWidth.scale(1.0 / rotUnitWidth.len());
      RxVector3 rotUnitHeight = pntVec[2];
      rotUnitHeight = rotUnitHeight.sub(corner);
      rotUnitHeight = rotUnitHeight.scale(1.0 / rotUnitHeight.len());
      String [] labels = m_Orientation.getLabels(rotUnitWidth, rotUnitHeight);
      String up = labels[0];
      String right = labels[1];
      if (up != null)
      {
         if (up.equals("R") || up.equals("L"))
            return true;
         if (right == null)
            return true;
      }
      return false;
   }


   public Color getColor()
   {
      return m_Color;
   }


   public int getPosition()
   {
      return m_Position;
   }


   /**
    * Uses integer halves of the panel size as the centre, so the result is the atan2 angle in (-π,
    * π].
    */
   protected double getAngle(Point p)// angle of the point around the panel centre
   {
      int w = getWidth();
      int h = getHeight();
      return Math.atan2(p.y - h/2, p.x - w/2);
   }


   /**
    * Computes this panel's section as focus slice plus position times distance, then steps it back
    * into range in whole distances. For example, with s = 5, distance 4, position -2 and focus 2,
    * dslice is -3, d = floor(0.75) + 1 = 1, dslice becomes 1, and the ordinal label is 2 - 1 = 1.
    * m_RotSections must be set and distance must be non-zero.
    */
   public void setSlice(double s, double distance)
   {
      m_FocusSlice = s;
      double dslice = s + m_Position * distance;
      m_OrdinalLabel = m_Focus + m_Position;
      m_OrdinalAddition = (int) (s/distance) - m_Focus + 1;
      int d = 0;
      if (dslice < 0)
      {
         m_OrdinalLabel = m_Focus - (int) (s / distance);
         if (s == 0)// correct label and slice for 0
            dslice = 0;
         else
         {
            d = (int) Math.floor(-1 * dslice / distance) + 1;
            dslice = dslice + d * distance;
         }

      }
      int max = m_RotSections.size() - 1;
      // Above the last index, d is the number of whole distances needed to get back. For example,
      // with max 99, s 95, position 2 and distance 4, dslice 103 gives d = 1 and 99, and the label
      // becomes focus + 1.
      if (dslice > max)
      {
         m_OrdinalLabel = m_Focus + (int) ((max - s) / distance);

         if (s == max) // correct label and slice for maximum
            dslice = max;
         else
         {
            d = (int) Math.ceil((dslice - max) / distance);
            dslice = dslice - d * distance;
         }

      }
      m_PanoramicLabel = dslice * m_PixelSize_mm / 10;
      // Rounds to the nearest section index, then handleSection rebuilds the frame for it.
      m_CurrentSlice = (int) (dslice + .5);
      handleSection();
   }


   public int getSliceCount()
   {
      return m_RotSections.size();
   }


   /**
    * Draws nothing beyond the background until generation is on, an image exists and the
    * controller has image data. The scaled image and rulers are composed once into m_ScaleCopy and
    * reused until it is cleared. Overlays, cursors and orientation labels are drawn fresh on each
    * paint.
    */
   @Override
   public void paint(Graphics g)
   {
      Graphics2D g2 = (Graphics2D)g;
      super.paint(g2);

      if (!m_GenerationState)
         return;
      if (m_Image == null)
         return;
      if (!m_ImageController.imageAvailable())
         return;

      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

      int imagew = m_Image.getWidth();
      int imageh = m_Image.getHeight();
      int imagews = (int) (imagew * m_ScaleFactor);
      int imagehs = (int) (imageh * m_ScaleFactor);
      // Quickshot inverts only at draw time, so the cached copy stays uninverted and switching
      // quickshot off needs no rebuild.
      if (m_ScaleCopy != null)
         g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_ScaleCopy) : m_ScaleCopy, 0, 0, null);
      else
      {
         m_ScaleCopy = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
         Graphics2D sg2 = m_ScaleCopy.createGraphics();
         sg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
         sg2.drawImage(m_Image, m_Xoffset, m_Yoffset, imagews, imagehs, null);
         paintScale(sg2, m_ScaleFactor, BORDER, false);
         sg2.dispose();
         g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_ScaleCopy) : m_ScaleCopy, 0, 0, null);
      }

      paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
      paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
      paintOrientationLabels(g2, getWidth(), getHeight());
   }
   BufferedImage m_OneToOne = null;
   int[] m_ClearBuffer = null;

   /**
    * The axial line is horizontal at row (axial slice - m_MinZ) × scale, or vertical when the axes
    * are swapped, using the column left after centring. On screen it spans the panel inset by 2
    * pixels; in print it spans the image. When axial lines are hidden only end ticks are drawn, 30
    * pixels long on screen and Z size × scale / 16 in print. The line turns white when this axial
    * is the highlighted one.
    */
   private void paintAxials(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg)
   {
      int x1 = 0;
      int x2 = 0;
      int y1 = 0;
      int y2 = 0;
      int prevY = -1;
      Color color;
      Color labelColor;
      if (!colorImg)
      {
         color = Color.WHITE;
         labelColor = Color.DARK_GRAY;
      }
      else
      {
         color = CubeOrientation.AXIAL;
         labelColor = CubeOrientation.AXIAL;
      }
      int tickLen = 30;
      if (m_SwapDimensions)
      {
         if (print)
         {
            y1 = yOffset;
            y2 = (int) (m_Height*scale) + yOffset;
            tickLen = (int)(m_ImageController.getSizeZ() * scale / 16 + 0.5);
         }
         else
         {
            y1 = 2;
            y2 = getHeight() - 2;
         }
      }
      else
      {
         if (print)
         {
            x1 = xOffset;
            x2 = (int)(m_Width*scale) + xOffset;
            tickLen = (int)(m_ImageController.getSizeZ() * scale / 16 + 0.5);
         }
         else
         {
            x1 = 2;
            x2 = getWidth() - 2;
         }
      }
      if (m_HighlightedAxial == m_FocusAxial)
         g.setColor(Color.WHITE);
      else
         g.setColor(color);

      if (m_SwapDimensions)
      {
         x1 = x2 = (int)((m_AxialSlice - 0.5 * (m_ImageController.getSizeZ() - m_Width)) * scale) + xOffset;
      }
      else
      {
         y1 = y2 = (int)((m_AxialSlice - m_MinZ) * scale) + yOffset;
      }
      if (m_ShowAxial)
         g.drawLine(x1, y1, x2, y2);
      else
      {
         if (m_SwapDimensions)
         {
            g.drawLine(x1, y1, x2, y1 + tickLen);
            g.drawLine(x1, y2 - tickLen, x2, y2);
         }
         else
         {
            g.drawLine(x1, y1, x1 + tickLen, y2);
            g.drawLine(x2 - tickLen, y1, x2, y2);
         }
      }
      if (m_ShowNumbers)
      {
         if (m_VisibleAxialCnt > 1)
         {
            // The label shows the axial index plus one and is drawn only when more than one axial
            // is visible.
            if (paintAxialLabel(g, m_FocusAxial + 1, x2, y1, prevY, labelColor))
            {
               prevY = y1 + 4;
            }
         }
      }
   }


   /**
    * Paints the label unless a previous label lies within 10 pixels, and returns whether it
    * painted so the caller can track the last position. The text ends 4 pixels left of x.
    */
   private boolean paintAxialLabel(Graphics2D g, int axial, int x, int y, int prevY, Color color)
   {
      boolean paint = false;
      String str = "" + axial;
      if (prevY < 0)
         paint = true;
      else
      {
         int dist = Math.abs(prevY - y);
         if (dist > 10)
         {
            paint = true;
         }
      }
      if (paint)
      {
         int strw = g.getFontMetrics().stringWidth(str);
         CubeOrientation.paintOrdinalText(g, str, x - 4 - strw, y + 4, color);
      }
      return paint;
   }


   /**
    * The panoramic line sits at the image's middle column (m_Width / 2, integer division), or when
    * swapped on the row at Z size / 2 minus m_MinZ. Its screen span, print span and tick rules
    * match the axial line.
    */
   private void paintPanoramas(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg)
   {
      Color color;
      if (!colorImg)
      {
         color = Color.WHITE;
      }
      else
      {
         color = CubeOrientation.PANORAMA;
      }
      if (m_HighlightedPanorama == m_FocusPanorama)
         g.setColor(Color.WHITE);
      else
         g.setColor(color);
      int x1, x2, y1, y2;
      int tickLen = 30;
      if (m_SwapDimensions)
      {
         y1 = y2 = (int) ((m_ImageController.getSizeZ() / 2 - m_MinZ) * scale) + yOffset;
         x1 = xOffset;
         if (print)
         {
            x2 = (int) (m_Width * scale) + xOffset;
            tickLen = (int)(m_ImageController.getSizeZ() * scale / 16 + 0.5);
         }
         else
         {
            x2 = getWidth();
         }
      }
      else
      {
         x1 = x2 = (int) (m_Width / 2 * scale) + xOffset;
         y1 = yOffset;
         if (print)
         {
            y2 = (int) (m_Height * scale) + yOffset;
            tickLen = (int)(m_ImageController.getSizeZ() * scale / 16 + 0.5);
         }
         else
         {
            y2 = getHeight();
         }
      }
      if (m_ShowPanoramic)
         g.drawLine(x1, y1, x2, y2);
      else
      {
         if (m_SwapDimensions)
         {
            g.drawLine(x1, y1, x1 + tickLen, y2);
            g.drawLine(x2 - tickLen, y1, x2, y2);
         }
         else
         {
            g.drawLine(x1, y1, x2, y1 + tickLen);
            g.drawLine(x1, y2 - tickLen, x2, y2);
         }
      }
   }


   /**
    * Uses the same 10-pixel spacing rule as the axial labels, placing the text 3 pixels left of x
    * and 15 pixels below y.
    */
   private boolean paintPanoramaLabel(Graphics2D g, int panorama, int x, int y, int prevX, Color color)
   {
      boolean paint = false;
      String str = "" + panorama;
      if (prevX < 0)
         paint = true;
      else
      {
         int dist = Math.abs(prevX - x);
         if (dist > 10)
         {
            paint = true;
         }
      }
      if (paint)
         CubeOrientation.paintOrdinalText(g, str, x - 3, y + 15, color);
      return paint;
   }


   /**
    * Draws nothing in clear view. Otherwise it draws the axial and panoramic lines, the scale and
    * value readouts on screen, and the section label.
    */
   @Override
   public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList)
   {
      int height = getHeight();
      int width = getWidth();
      if (!m_ClearView)
      {
         g.setStroke(new BasicStroke(1.0f));
         paintAxials(g, scale, xOffset, yOffset, print, color);
         paintPanoramas(g, scale, xOffset, yOffset, print, color);

         String scaleStr = ResImg3D.L_SCALE + " " + m_ValueFormat.format(m_ScaleFactor);
         if (!print)
         {
            if (m_ShowNumbers)
               CubeOrientation.paintScaleText(g, m_ScaleFactor, 10, 17);
            if (m_MouseOn)
            {
               CubeOrientation.paintHUText(g, m_HU, getWidth() - 61, getHeight() - 31);
            }
         }
         if (m_ShowNumbers && m_CurrentSlice >= 0)
         {
            g.setColor(Color.WHITE);

            String str = "" + m_ValueFormat.format(m_PanoramicLabel);
            boolean noLable = false;
            // Ordinal labels are hidden for a single visible panel outside full cross-section and
            // full-range print. Full-range print shows its print position, full cross-section adds
            // m_OrdinalAddition, and otherwise focus plus position plus one is shown. For example,
            // focus 2 and position 0 show 3.
            if (m_OrdinalSectionLabels)
            {
               if (m_VisibleCnt <= 1 && !m_FullCrossec && !m_FullRangePrint)
                  noLable = true;
               else if (m_FullRangePrint && m_FullRangePosition > 0)
                  str = "" + m_FullRangePosition;
               else if (m_FullCrossec)
               {
                  str = "" + (m_OrdinalLabel + m_OrdinalAddition);
               }
               else
                  str = "" + (m_OrdinalLabel + 1);
            }
            if (noLable)
               ;
            else
            {
               int scw = g.getFontMetrics().stringWidth(scaleStr);
               int strw = g.getFontMetrics().stringWidth(str);
               int yPos, xPos;
               if (print)
               {
                  int wid = (int) (m_Width * scale);
                  yPos = yOffset + g.getFont().getSize() + 3;
                  xPos = xOffset + wid - 8 - strw;
               }
               else
               {
                  int wid = getWidth();
                  yPos = 17;
                  xPos = wid - 8 - strw;
                  // When the scale text and the label leave less than 20 pixels between them, the
                  // label moves to the left edge one line lower.
                  if (wid - scw - strw < 20)
                  {
                     xPos = 8;
                     yPos += 17;
                  }
               }
               CubeOrientation.paintOrdinalText(g, str, xPos, yPos, CubeOrientation.SAGITTAL);
            }
         }
      }
   }


   /**
    * Converts the current section index to cm using the pixel size in mm.
    */
   public double getPanoramaPosition()
   {
      return m_PixelSize_mm * m_CurrentSlice / 10;
   }


   int m_PlanImageWidth = -1;
   int m_PlanImageHeight = -1;
   static int[] m_ClearBufferInt = null;
   BufferedImage m_OrigPlanImage = null;

   /**
    * In print mode m_ScaleFactor is temporarily replaced by the print scale and restored on every
    * exit path. Annotations are drawn into a plane image sized to the full height up to m_MaxZ.
    * The image is reused while its size is unchanged and then cleared by copying from the shared
    * clear buffer.
    */
   @Override
   public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color)
   {
      double oldscale = m_ScaleFactor;

      if (print)
         m_ScaleFactor = SlicePanel.m_PrintScale;
      int pw = (int) (m_Width * m_ScaleFactor + 0.5);
      int ph = (int) (m_MaxZ * m_ScaleFactor + 0.5);

      if (!m_ClearView)
      {
         if (pw <= 0 || ph <= 0)
         {
            if (print)
               m_ScaleFactor = oldscale;
            return;
         }
         if (m_OrigPlanImage == null || pw != m_PlanImageWidth || ph != m_PlanImageHeight)
         {
            m_OrigPlanImage = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
            m_PlanImageWidth = pw;
            m_PlanImageHeight = ph;
         }
         else
         {
            // The shared clear buffer grows under SlicePanel.synchObj when it is too small for the
            // plane image.
            if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < m_PlanImageWidth * m_PlanImageHeight)
               synchronized (SlicePanel.synchObj)
               {
                  SlicePanel.m_ClearBufferInt = new int[m_PlanImageWidth * m_PlanImageHeight];
               }
            int[] data = ((DataBufferInt) (m_OrigPlanImage.getRaster().getDataBuffer())).getData();
            System.arraycopy(SlicePanel.m_ClearBufferInt, 0, data, 0, data.length);
         }
         m_PlanImage = m_OrigPlanImage;

         // The plane image is drawn higher by the scaled m_MinZ so that its rows line up with the
         // sampled image, which starts at m_MinZ. For example, scale 1.25 and m_MinZ 40 shift it
         // up by 50 pixels. On screen it is clipped to the image area inside the panel.
         int cMin = (int) (m_ScaleFactor * m_MinZ + .5);
         int cMax = (int) (m_ScaleFactor * m_MaxZ + .5);
         Shape origc = g2.getClip();
         int cx = xPos;
         if (cx < 0) cx = 0;
         int cy = yPos;
         if (cy < 0) cy = 0;
         int cw = pw;
         if (cw > getWidth() - cx) cw = getWidth() - cx;
         int ch = cMax - cMin;
         if (ch > getHeight() - cy) ch = getHeight() - cy;
         if (!print)
         {
            g2.setClip(cx, cy, cw, ch);
         }
         int yoff = 0;
         if (cMin > 0)
            yoff = -1 * cMin;
         paintAnnotations(print, color);
         g2.drawImage(m_PlanImage, xPos, yPos + yoff, null);
         g2.setClip(origc);
      }
      if (print)
         m_ScaleFactor = oldscale;
   }

   @Override
   public Object[] getOrientationInfo()
   {
      return new Object[]{m_Orientation, m_RotUnitWidth, m_RotUnitHeight};
   }

   /**
    * Draws the four orientation labels in the order top, right, bottom, left. Each gets a black
    * shadow offset by about two pixels, and the caller's font is restored.
    */
   @Override
   public void paintOrientationLabels(Graphics2D g2, int width, int height)
   {
      if (!m_ClearView)
      {
         int mx = width /2 - 20;
         int my = height/2 - 25;
         Font f = g2.getFont();
         g2.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_OrientationLabelSize));
         String[] labels = m_Orientation.getLabels(m_RotUnitWidth, m_RotUnitHeight);
         if (labels[0] != null)
         {
            g2.setColor(Color.BLACK);
            g2.drawString(labels[0], mx + 1, 21);
            g2.setColor(Color.WHITE);
            g2.drawString(labels[0], mx, 19);
         }
         if (labels[1] != null)
         {
            g2.setColor(Color.BLACK);
            g2.drawString(labels[1], width - 17, my + 1);
            g2.setColor(Color.WHITE);
            g2.drawString(labels[1], width - 19, my);
         }
         if (labels[2] != null)
         {
            g2.setColor(Color.BLACK);
            g2.drawString(labels[2], mx + 1, height - 11);
            g2.setColor(Color.WHITE);
            g2.drawString(labels[2], mx, height - 13);
         }
         if (labels[3] != null)
         {
            g2.setColor(Color.BLACK);
            g2.drawString(labels[3], 16, my + 1);
            g2.setColor(Color.WHITE);
            g2.drawString(labels[3], 14, my);
         }
         g2.setFont(f);
      }
   }

   @Override
   public void paintOrientationLabels(Graphics2D g2, int cornerX, int cornerY, int width, int height, boolean paintLeft, boolean paintRight)
   {
   }

   int m_OldWidth;
   int m_OldHeight;
   /**
    * m_ResultBuffer holds the averaged and possibly sharpened samples, and m_SharpenBuffer keeps
    * the unsharpened copy so sharpening can be redone from it. m_OldWidth and m_OldHeight record
    * the size these buffers were made for.
    */
   int[] m_ResultBuffer;
   int[] m_SharpenBuffer;
   int m_LastSharpen;

   /**
    * Draws every length, angle and text into m_PlanImage at the current scale, using -1 as the
    * horizontal sign when mirrored.
    */
   protected void paintAnnotations(boolean print, boolean color)
   {
      for (int i = 0; i < m_Lengths.size(); i++)
      {
         Length2D length2d = m_Lengths.get(i);
         length2d.drawOnImage(m_PlanImage, m_Mirrored ? -1 : 1, 1, print, m_ScaleFactor, color, false);
      }
      for (int i = 0; i < m_Angles.size(); i++)
      {
         Angle2D angle2d = m_Angles.get(i);
         angle2d.drawOnImage(m_PlanImage, m_Mirrored ? -1 : 1, 1, print, m_ScaleFactor, color, false);
      }
      for (int i = 0; i < m_Texts.size(); i++)
      {
         Text2D text2d = m_Texts.get(i);
         text2d.drawOnImage(m_PlanImage, m_Mirrored ? -1 : 1, 1, print, m_ScaleFactor, color, false);
      }
   }

   /**
    * Same drawing as above, but onto a Graphics2D instead of the plane image.
    */
   protected void paintAnnotations(Graphics2D g2, boolean print, boolean color)
   {
      for (int i = 0; i < m_Lengths.size(); i++)
      {
         Length2D length2d = m_Lengths.get(i);
         length2d.drawOnImage(g2, m_Mirrored ? -1 : 1, 1, print, m_ScaleFactor, color, false);
      }
      for (int i = 0; i < m_Angles.size(); i++)
      {
         Angle2D angle2d = m_Angles.get(i);
         angle2d.drawOnImage(g2, m_Mirrored ? -1 : 1, 1, print, m_ScaleFactor, color, false);
      }
      for (int i = 0; i < m_Texts.size(); i++)
      {
         Text2D text2d = m_Texts.get(i);
         text2d.drawOnImage(g2, m_Mirrored ? -1 : 1, 1, print, m_ScaleFactor, color, false);
      }
   }

   /**
    * On screen this draws only the left and bottom edges plus the millimetre rulers; in print it
    * draws a full rectangle. mmUnit is screen pixels per mm, for example scale 1.25 at 0.25 mm per
    * pixel gives 5. Without rulers it draws only the left and top edges.
    */
   public void paintScale(Graphics2D g, double scale, int margin, boolean print)
   {
      if (!m_ClearView)
      {
         g.setColor(m_Color);
         if (!m_ClearView)
         {
            if (m_ShowRulers)
            {
               int height;
               int width;
               int y1, y2, x1, x2;
               if (print)
               {
                  height = m_Height;
                  width = m_Width;
                  y1 = margin - 1;
                  y2 = height + margin - 1;
                  x1 = margin - 1;
                  x2 = width + margin - 1;
                  g.drawLine(x1, y1, x1, y2);
                  g.drawLine(x1, y1, x2, y1);
                  g.drawLine(x2, y1, x2, y2);
                  g.drawLine(x1, y2, x2, y2);
               }
               else
               {
                  height = getHeight();
                  width = getWidth();
                  y1 = 0;
                  y2 = height - BORDER;
                  x1 = BORDER;
                  x2 = width - BORDER;
                  g.drawLine(x1, y1, x1, y2);
                  g.drawLine(x1, y2, x2, y2);
               }
               double mmUnit = -1;
               if (m_PixelSize_mm > 0.000001)
                  mmUnit = m_ScaleFactor * (1 / m_PixelSize_mm);
               if (mmUnit > 0 && m_Image != null)
               {
                  int w = (int) (m_Image.getWidth() * m_ScaleFactor);
                  int h = (int) (m_Image.getHeight() * m_ScaleFactor);
                  // With the image scrolled left, the ruler starts at the mm value now at the
                  // panel edge, rounded, and passes the rounding remainder in tenths as the first
                  // tick position.
                  if (m_Xoffset < 0)
                  {
                     double xv = -1 * m_Xoffset / mmUnit;
                     int xValPos = (int) (xv + 0.5);
                     int firstTick = (int) ((xValPos - xv) * 10.0);
                     AbstractSlicePanel.paintScaleX(g, xValPos, firstTick, getHeight() - 2 * BORDER, w, mmUnit, getColor(), false);
                  }
                  else
                  {
                     AbstractSlicePanel.paintScaleX(g, 0, m_Xoffset, getHeight() - 2 * BORDER, w, mmUnit, getColor(), false);
                  }

                  // The vertical ruler counts from the image height in mm. A negative y offset
                  // subtracts the scrolled-off part first.
                  double yv = (m_Height) * m_PixelSize_mm;

                  if (m_Yoffset < 0)
                  {
                     yv += m_Yoffset / mmUnit; // m_Yoffset negative
                     int yValPos = (int) (yv + 0.5);
                     int firstTick = (int) ((yv - yValPos) * 10.0);
                     AbstractSlicePanel.paintScaleY(g, yValPos, BORDER, firstTick, getHeight() - 2 * BORDER, mmUnit, getColor(), false);
                  }
                  else
                  {
                     int yValPos = (int) (yv + 0.5);
                     AbstractSlicePanel.paintScaleY(g, yValPos, BORDER, m_Yoffset, h, mmUnit, getColor(), false);
                  }
               }
            }
            else
            {
               int height = getHeight();
               int width = getWidth();
               int y1 = BORDER - 1;
               int y2 = height - BORDER;
               int x1 = BORDER - 1;
               int x2 = width - BORDER;
               g.drawLine(x1, y1, x1, y2);
               g.drawLine(x1, y1, x2, y1);
            }
         }
      }
   }


   /**
    * Draws the horizontal ruler in the panel colour or in white, and not at all in clear view or
    * with rulers off.
    */
   @Override
   public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print)
   {
      if (!m_ClearView && m_ShowRulers)
      {
         Color cc = null;
         if (color)
            cc = getColor();
         else
            cc = Color.WHITE;
         AbstractSlicePanel.paintScaleX(g, valuePos, xPos, yPos, length, mmUnit, cc, false);
      }
   }


   @Override
   public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print)
   {
      if (!m_ClearView && m_ShowRulers)
      {
         Color cc = null;
         if (color)
            cc = getColor();
         else
            cc = Color.WHITE;
         AbstractSlicePanel.paintScaleY(g, valuePos, xPos, yPos, length, mmUnit, cc, false);
      }
   }


   public BufferedImage getFullSizeImage()
   {
      return getSliceAsBufferedImage(true, false, false, true);
   }


   /**
    * Returns the cached ARGB image when one exists, so this does not resample.
    */
   @Override
   public BufferedImage getImage(boolean wysiwyg)
   {
      if (m_LastImage == null)
         return getSliceAsBufferedImage(true, false, false, false);
      return m_LastImage;
   }


   /**
    * Always samples afresh into a 12-bit grayscale image.
    */
   @Override
   public BufferedImage getImage16(boolean wysiwyg)
   {
      return getSliceAsBufferedImage(true, true, false, false);
   }


   /**
    * Samples the current section into an image. The ARGB path reuses `m_LastImage` and
    * `m_ResultBuffer` while the size is unchanged. The 16-bit path always makes a new image and
    * keeps `m_ResultBuffer` only while the size is unchanged. It returns null when the pass is
    * aborted.
    */
   public BufferedImage getSliceAsBufferedImage(boolean interpolate, boolean getShorts, boolean useOldData, boolean fullSize)
   {
      // One offset per layer across the slab; a single zero offset means one layer.
      RxVector3[] ov = getOffsets(interpolate);
      int height = m_Height;
      if (fullSize)
         height = m_ImageController.getSizeZ();
      BufferedImage image = null;
      if (getShorts)
      {
         image = ImageTools.createGrayscaleImage(m_Width, height, 12);
         if (m_ResultBuffer == null || m_OldWidth != m_Width || m_OldHeight != height)
         {
            m_ResultBuffer = new int[m_Width * height];
            m_LastImage = null;
            if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < m_Width * height)
            {
               synchronized (SlicePanel.synchObj)
               {
                  SlicePanel.m_ClearBufferInt = new int[m_Width * height];
               }
            }
            useOldData = false;
         }
      }
      else if (m_LastImage != null && m_OldWidth == m_Width && m_OldHeight == height)
         image = m_LastImage;
      else
      {
         image = new BufferedImage(m_Width, height, BufferedImage.TYPE_INT_ARGB);
         m_ResultBuffer = new int[m_Width * height];
         if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < m_Width * height)
         {
            synchronized (SlicePanel.synchObj)
            {
               SlicePanel.m_ClearBufferInt = new int[m_Width * height];
            }
         }
         useOldData = false;
      }
      m_OldWidth = m_Width;
      m_OldHeight = height;

      int ni = ov.length;
      if (!useOldData || m_OldDataInvalid)
      {
         m_OldDataInvalid = false;
         System.arraycopy(SlicePanel.m_ClearBufferInt, 0, m_ResultBuffer, 0, m_ResultBuffer.length);
         RxVector3 corner = new RxVector3(m_RotCorner);
         // For the full-size image the corner moves back m_MinZ rows, so row 0 is volume row 0 and
         // not the data-range start.
         if (fullSize)
            corner = m_RotCorner.sub(m_RotUnitHeight.scale(m_MinZ));
         // The buffer is cleared first and each layer is added into it by getSlicePixels, then the
         // sum is divided by the layer count. For example, three layers reading 300, 310 and 320
         // give 310.
         for (int j = 0; j < ni; j++)
         {
            m_ImageController.getSlicePixels(m_ResultBuffer, m_Width, height,
                    corner.add(ov[j]), m_RotUnitWidth, m_RotUnitHeight, interpolate, true);
            if (regenAbortRequested && !getShorts)
            {
               regenAbortRequested = false;
               return null;
            }
         }
         if (ni > 1) // average the accumulated layers
            for (int i = 0; i < m_ResultBuffer.length; i++)
               m_ResultBuffer[i] = m_ResultBuffer[i] / ni;
         // Resetting m_LastSharpen to 0 after a resample makes any non-zero sharpen level apply
         // again to the fresh data. An unchanged level skips sharpening when old data is reused.
         m_LastSharpen = 0;
         if (m_SharpenBuffer == null || m_SharpenBuffer.length < m_ResultBuffer.length)
            m_SharpenBuffer = new int[m_ResultBuffer.length];
         System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);

      }
      int sharpen = m_CubeContainer.m_ImageController.getSharpen();
      if (m_LastSharpen != sharpen)
      {
         AbstractSlicePanel.sharpenSlice(sharpen, m_SharpenBuffer, m_ResultBuffer, m_Width, height);
      }
      m_LastSharpen = sharpen;

      int[] lookupTable = m_ImageController.getRGBLookupTable();

      int[] bts = null;
      short[] btsS = null;
      if (getShorts)
      {
         btsS = ImageTools.getArray16(image);
         // Values are clamped at 4095 after the cast to short, matching the 12-bit image.
         for (int i = 0; i < btsS.length && i < m_ResultBuffer.length; i++)
         {
            if (((short) m_ResultBuffer[i]) < 4095)
               btsS[i] = (short) m_ResultBuffer[i];
            else
               btsS[i] = 4095;
         }
      }
      else
      {
         bts = ImageTools.getArray24(image);
         // Each sample is clamped into the lookup table's index range and replaced by its ARGB
         // colour.
         for (int i = 0; i < bts.length && i < m_ResultBuffer.length; i++)
         {
            int val = m_ResultBuffer[i];
            if (val < 0)
               val = 0;
            if (val >= lookupTable.length - 1)
               val = lookupTable.length - 1;
            bts[i] = lookupTable[val];
         }
      }
      if (!getShorts)
         m_LastImage = image;
      return image;
   }


   /**
    * The layer count is thickness over pixel size, rounded. Offsets are integer steps along the
    * cross product of the width and height axes, centred on zero, and an even count drops the top
    * step. Depth 4 gives -2 to 1 and depth 5 gives -2 to 2. Without interpolation, or with fewer
    * than 2 layers, one zero offset is used.
    */
   private RxVector3[] getOffsets(boolean interpolate)
   {
      int depth = (int) (m_Thickness / m_PixelSize_mm + 0.5);
      if (interpolate && depth >= 2)
      {
         double[] k = new double[depth];
         int n = 0;
         int min = -depth / 2;
         int max = depth / 2;
         if (depth % 2 == 0)
            max--;
         for (int i = min; i <= max; i++)
            k[n++] = i;
         RxVector3[] t = new RxVector3[depth];
         RxVector3 v, x, y;
         x = m_RotUnitWidth;
         y = m_RotUnitHeight;
         v = RxVector3.crossProduct(x, y);
         for (int i = 0; i < t.length; i++)
            t[i] = v.scale(k[i]);
         return t;
      }
      else
         return new RxVector3[] {new RxVector3(0, 0, 0)};
   }


   /**
    * Skips work when the controller has no image or the size is zero. A null result from an
    * aborted pass keeps the current image. A new image discards m_ScaleCopy so that paint rebuilds
    * the composite.
    */
   public void regenerate(boolean interp, boolean useOldData)
   {
      if (m_ImageController.imageAvailable() && m_Width != 0 && m_Height != 0)
      {
         BufferedImage t = getSliceAsBufferedImage(true, false, useOldData, false);
         if (t != null)
         {
            m_ScaleCopy = null;
            m_Image = t;
            repaint();
         }
      }
   }


   /**
    * Uses the same mapping as mouse move, corner plus column times unit width with the row as z,
    * but without rotation.
    */
   private Point3d convertTo3D(Point pnt)
   {
      Point3d ctrlPnt = new Point3d();
      RxVector3 v = new RxVector3(m_Corner);
      v = v.add(m_UnitWidth.scale(pnt.x));
      ctrlPnt.x = v.x;
      ctrlPnt.y = v.y;
      ctrlPnt.z = pnt.y;
      return ctrlPnt;
   }


   private Point convertTo2D(Point3d pnt)
   {
      return null;
   }


   /**
    * Converts the stored pixel distance back to mm.
    */
   @Override
   public double getDistance()
   {
      return m_Distance * m_PixelSize_mm;
   }


   @Override
   public double getThickness()
   {
      return m_Thickness;
   }


   /**
    * Full range is the section count times the pixel size in mm.
    */
   @Override
   public double getFullRangeInMM()
   {
      return (m_RotSections.size()) * m_PixelSize_mm;
   }


   @Override
   public void setFullRangePrintPosition(int position)
   {
      m_FullRangePosition = position;
   }


   @Override
   public double getPositionInMM()
   {
      return m_PixelSize_mm * m_CurrentSlice;
   }


   @Override
   public double getFocusInMM()
   {
      return m_PixelSize_mm * m_FocusSlice;
   }


   /**
    * Reports a fixed 1.0 regardless of m_ScaleFactor.
    */
   @Override
   public double getScale()
   {
      return 1.0;
   }


   @Override
   public boolean getImplantCentricMode()
   {
      return false;
   }


}
