/*
 * Shows one planar section through a 3D image volume in a Swing panel, with overlays for implants,
 * nerves, annotations, axial and crossing-section lines, rulers and labels. Event handlers copy
 * geometry from a SliceModelTMJ source: section point lists, width, data row range, thickness and
 * spacing. setSlice then picks the section index for this panel's grid position, and handleSection
 * turns that section's three points into a corner and unit vectors. getSliceAsBufferedImage
 * samples the volume along that frame, averages a slab, sharpens and maps values through a lookup
 * table. Mouse handlers map screen points to data pixels and create or move measurements through
 * the ActionController.
 */
package torrotor.tmj;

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
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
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
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AnnotationModel;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceView;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.SplineModel;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SlicePanel;

import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;

/**
 * Each of the four listener callbacks does its work only while isGenerationState() is true.
 * Otherwise it sets m_SliceGenerationNeeded, m_ModelGenerationNeeded or m_AnnoGenerationNeeded, so
 * that a later event (slice id 38, model id 29, annotation id 9) can catch up once the panel is
 * generating again.
 */
public class SectionalTMJPanel extends AbstractSlicePanel implements ActionModeChangeListener, SliceChangeListener, AnnotationChangeListener, IScrollablePanel, ModelChangeListener{

    /**
     * The ROI being built while m_MeasuringOn is set. Presses append points, drags replace its
     * last point, and release stores it through the controller once done() reports it complete.
     */
    protected ROI2D m_CurrentROI = null;

    /**
     * Section frame in volume coordinates, taken from the rotated section list by handleSection.
     * Pixel (x, y) of the panel samples the volume at m_RotCorner + x*m_RotUnitWidth +
     * y*m_RotUnitHeight. These vectors are reset to fresh vectors when slice event 20 or 27
     * arrives for cube 0.
     */
    protected RxVector3 m_RotUnitHeight = new RxVector3();
    protected RxVector3 m_RotUnitWidth = new RxVector3();
    protected RxVector3 m_RotCorner = new RxVector3();
    protected RxVector3 m_RotNormal = new RxVector3();

    /**
     * The same frame built from the unrotated section list; createNerveProjection uses it to
     * project nerves onto this section.
     */
    protected RxVector3 m_UnitHeight;
    protected RxVector3 m_UnitWidth;
    protected RxVector3 m_Corner;
    protected RxVector3 m_Normal;

    /**
     * Row range of the volume shown in the panel; m_Height is kept as m_MaxZ - m_MinZ by the event
     * handlers. Data-space y values used by annotations include m_MinZ, while m_RotCorner is
     * already shifted by m_MinZ rows.
     */
    protected int m_MinZ;
    protected int m_MaxZ;

    /**
     * Unrounded section width in pixels; m_Width holds it rounded half up, e.g. 120.6 becomes 121.
     */
    protected double m_DWidth;

    private Color m_CrossColor;
    private Color m_SecondaryCrossColor;
    
    /**
     * Last RGB slice image. getSliceAsBufferedImage reuses it as the target when the size is
     * unchanged, and getImage(false) returns it directly.
     */
    protected BufferedImage m_LastImage;
    
    /**
     * Checked between slab sampling passes in the RGB path. When it is true, the flag is cleared
     * and null is returned, and regenerate then keeps showing the previous m_Image.
     */
    private volatile boolean regenAbortRequested;
    
    /**
     * Axial line position in rows relative to m_MinZ, the number of visible axial panels with the
     * index of the focused one, and the spacing between axial lines in pixels.
     */
    protected int m_AxialSlice;
    protected int m_VisibleAxialCnt;
    protected int m_FocusAxial;
    protected double m_AxialDistance;
    
    /**
     * Crossing-section lines: visible panel count, focused index, spacing in pixels, and the
     * current crossing position in pixels along the section width.
     */
    protected int m_VisibleCrossCnt;
    protected int m_FocusCross;
    protected double m_CrossDistance;
    protected int m_CurrentCross;
    
    /**
     * Per-section point triples, indexed by m_Slice. Element 0 is the centre corner, element 1 a
     * point along the width direction and element 2 a point along the height direction.
     */
    protected ArrayList<RxVector3[]> m_RotSections;
    protected ArrayList<RxVector3[]> m_Sections;

    /**
     * When false, paintCursors omits the section label and paintCrossingSections omits the
     * crossing numbers.
     */
    protected boolean m_OrdinalSectionLabels = true;

    protected boolean m_ShowAxial = true;
    protected boolean m_ShowAllAxial = true;
    protected boolean m_ShowCross = true;
    protected boolean m_ShowAllCross = true;

    /**
     * Set for module keys "CR" and "CL". It reverses the width direction in handleSection, maps x
     * to m_Width - x in getUnscaledPlanePoint, and gives annotations an x direction of -1.
     */
    protected boolean m_Mirrored = false;

    private DecimalFormat m_ValueFormat = new DecimalFormat("0.00");

    protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new java.awt.Point(1, 30));
    protected static final Cursor emptyCursor = ResImg3D.getCursor("nothing.png", new java.awt.Point(16, 16));

    private RectangularShape m_ImplantShape;

    private Color m_ImplantColor;
    
    /**
     * Forces getSliceAsBufferedImage to resample the volume even when a caller asks to reuse old
     * data. It is cleared by that resample.
     */
    private boolean m_OldDataInvalid = true;

    /**
     * Ordinal number of this panel's section within the grid, computed in setSlice and shown when
     * several panels are visible.
     */
    private int m_OrdinalLabel;

    /**
     * Section position derived in setSlice as the fractional slice index times the pixel size
     * divided by ten. It is printed with two decimals when ordinal labels do not apply.
     */
    private double m_PanoramicLabel;

    /**
     * Stays true until handleSection finds at least one section. While it is true every mouse
     * handler returns immediately.
     */
    private boolean m_Blank = true;
    /**
     * Axis handed to the orientation's rotate call during right-button drags; it is chosen by the
     * module key prefix.
     */
    private Object m_MovementDir;

    /**
     * Nerve models keyed by integer, as delivered by model change id 10; their projections are
     * cached in m_N2d.
     */
    protected HashMap<Integer, SplineModel> m_Nerves;
    
    /**
     * Keys starting with "P" get the sagittal colours and DIR_Y rotation, and all other keys get
     * the panorama colours and DIR_X. Until a slice event supplies a range, the vertical range
     * covers the full volume depth from getSizeZ().
     */
    public SectionalTMJPanel(CubeOrientation orient, AbstractUI container, ActionController controller, ImageController imageController, Color c, int position, String moduleKey) {
        super(controller, imageController, moduleKey, container, position, orient, false);
        m_ActionController = controller;
        m_Color = c;
        if (moduleKey.startsWith("P")) {
            m_CrossColor = CubeOrientation.SAGITTAL;
            m_SecondaryCrossColor = CubeOrientation.SECONDARY_SAGITTAL;
            m_MovementDir = CubeOrientation.DIR_Y;
        } else {
            m_CrossColor = CubeOrientation.PANORAMA;
            m_SecondaryCrossColor = CubeOrientation.SECONDARY_PANORAMA;
            m_MovementDir = CubeOrientation.DIR_X;
        }
        if (moduleKey.equals("CR") || moduleKey.equals("CL")) m_Mirrored = true;
        else m_Mirrored = false;
        m_MinZ = 0;
        m_MaxZ = m_ImageController.getSizeZ();
        m_Height = m_MaxZ;
    }

    /**
     * Highlights this panel's section index in other views through the controller, but only once a
     * section exists.
     */
    @Override
    public void handleMouseEntering() {
        m_MouseOn = true;
        if (!m_Blank) {
            m_ActionController.setHighlightedIndex(m_Slice, m_ModuleKey);
        }
    }

    /**
     * Clears the highlight by sending index -1, and repaints so the HU readout painted only while
     * hovering disappears.
     */
    @Override
    public void handleMouseExiting() {
        m_MouseOn = false;
        if (!m_Blank) {
            m_Painter.repaint();
            m_ActionController.setHighlightedIndex(-1, m_ModuleKey);
        }
    }

    /**
     * Converts a screen point to data pixels, rounding half up and adding m_MinZ to y. Example:
     * with offsets 10, scale 2.0 and screen x 51, (51-10)/2+0.5 = 21.0 gives x 21. When mirrored
     * with m_Width 100, x becomes 79.
     */
    @Override
    protected Point getUnscaledPlanePoint(Point pnt) {
        int x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor + 0.5);
        int y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor + m_MinZ + 0.5);
        if (m_Mirrored) {
            x = m_Width - x;
        }
        return new Point(x, y);
    }

    /**
     * Updates the HU value under the cursor and repaints. Unlike the press handler, coordinates
     * here are truncated and y stays relative to m_MinZ, because m_RotCorner already includes that
     * shift. Mirroring needs no handling here because handleSection has already reversed
     * m_RotUnitWidth.
     */
    @Override
    public void handleMouseMove(UserActionAdapter e) {
        if (m_Blank) {
            return;
        }

        super.handleMouseMove(e);
        if (!m_MouseOn) {
            return;
        }
        Point pnt = e.getPoint();
        int x = (int) ((pnt.x-m_Xoffset) / m_ScaleFactor);
        int y = (int) ((pnt.y-m_Yoffset) / m_ScaleFactor);
        // Since y + m_MinZ >= m_MinZ, this accepts 0 <= x < m_Width and 0 <= y < m_MaxZ - m_MinZ.
        // Points outside show -1000.
        if (x >= 0 && x < m_Width && y+m_MinZ >= m_MinZ && y+m_MinZ < m_MaxZ) {
            RxVector3 v = new RxVector3(m_RotCorner);
            v = v.add(m_RotUnitWidth.scale(x));
            v = v.add(m_RotUnitHeight.scale(y));
            Point3d rotatedPnt = new Point3d(v.x, v.y, v.z);
            // The sample point is walked along the rotated frame, so it lies in the same plane the
            // displayed image was sampled from.
            m_HU = m_ImageController.getHU3x3(rotatedPnt, CubeOrientation.DIR_Z);
        } else {
            m_HU = -1000;
        }
        m_Painter.repaint();
    }

    /**
     * Returns true when the press started or changed something, so the caller can treat the event
     * as consumed. The point is converted to rounded data coordinates including m_MinZ, and the
     * branch is chosen by m_CurrentActionMode.
     */
    @Override
    public boolean handleMousePress(UserActionAdapter e) {
        if (m_Blank) {
            return false;
        }

        boolean inGear = false;

        m_LastMousePoint = e.getPoint();
        Point pnt = e.getPoint();
        pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor + 0.5);
        pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor + 0.5) + m_MinZ;

        // Mode 1 only sets the rotate or hand cursor and remembers the press point. The rotation
        // or translation itself happens in handleMouseDrag, and release finishes it with
        // cubeTurned.
        if (m_CurrentActionMode == 1) {
            if (e.isRightDown()) {
                if (rotateCursor != null) {
                    m_Painter.setCursor(rotateCursor);
                }
                m_LastMousePoint = e.getPoint();
            } else if (e.isLeftDown()) {
                if (handCursor != null) {
                    m_Painter.setCursor(handCursor);
                }
            }
        } else if (m_CurrentActionMode == 4) {
            // While a length is open, a right press or a multi-click stores it through the
            // controller and ends measuring. Any other press appends a point only if it lies
            // inside the image and is not closing a manual label placement.
            if (m_MeasuringOn) {
                if (e.isRightDown() || e.getClickCount() > 1) {
                    m_ActionController.storeLength(m_CubeContainer.getUIKey());
                    m_MeasuringOn = false;
                    inGear = true;
                } else {
                    if (m_CurrentLength != null && pointInsideImage(pnt) && !isManualLabelPlacementConclusion()) {
                        m_CurrentLength.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
                        inGear = true;
                    }
                }
            } else if (e.isLeftDown() && pointInsideImage(pnt)) {
                // A new length is created through the controller for the current slice. It
                // receives the data dimensions so it can relate points to the m_MinZ offset, and
                // is added to the local list so it paints at once.
                m_CurrentLength = m_ActionController.newLength(m_ModuleKey, m_Slice, m_PolyLength);
                m_CurrentLength.setDataDimensions(m_Width, m_Height, m_MinZ);
                m_CurrentLength.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
                m_Lengths.add(m_CurrentLength);
                m_MeasuringOn = true;
                inGear = true;
            }
            m_Painter.repaint();
        } else if (m_CurrentActionMode == 3) {
            // Angles keep collecting points while measuring. Their completion is decided on
            // release through done().
            if (m_MeasuringOn && pointInsideImage(pnt)) {
                m_CurrentAngle.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
                inGear = true;
            } else if (e.isLeftDown() && pointInsideImage(pnt)) {
                m_CurrentAngle = m_ActionController.newAngle(m_ModuleKey, m_Slice);
                m_CurrentAngle.setDataDimensions(m_Width, m_Height, m_MinZ);
                m_CurrentAngle.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
                m_Angles.add(m_CurrentAngle);
                m_MeasuringOn = true;
                inGear = true;
            }
            m_Painter.repaint();
        } else if (m_CurrentActionMode == 5 || m_CurrentActionMode == 6) {
            // A cancelled or blank dialog creates nothing but still reports the press as consumed.
            // Accepted text is limited in length, and the text is created with type 5 or 6
            // matching the mode before being stored.
            if (pointInsideImage(pnt)) {
                String[] vals = null;
                String inputs = new String();
                String input = (String) JOptionPane.showInputDialog(m_Painter, null, ImagingLabels.L_AnnotationText, JOptionPane.PLAIN_MESSAGE, null, vals, inputs);
                if (input == null || input.trim().equals("")) {
                    
                } else {
                    String value = UITools.limitLengthOfAnnotationText(input);
                    m_CurrentText = m_ActionController.newText(m_ModuleKey, m_Slice, m_CurrentActionMode == 5 ? 5 : 6);
                    m_CurrentText.setValue(value);
                    m_CurrentText.setDataDimensions(m_Width, m_Height, m_MinZ);
                    m_CurrentText.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
                    m_ActionController.storeText(m_ModuleKey, m_CurrentActionMode == 5);
                }
                inGear = true;
                m_Painter.repaint();
            }
        } else if (m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {
            if (pointInsideImage(pnt)) {
                if (m_MeasuringOn && m_CurrentROI != null) { // add next point to the current ROI
                    m_CurrentROI.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
                    inGear = true;
                } else { // start new ROI
                    m_CurrentROI = m_ActionController.new2DROI(m_ModuleKey, m_Slice, m_CurrentActionMode == 7 ? 7 : 8);
                    m_CurrentROI.setDataDimensions(m_Width, m_Height, m_MinZ);
                    m_CurrentROI.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
                    m_2DROIs.add(m_CurrentROI);
                    m_MeasuringOn = true;
                    inGear = true;
                }
                m_Painter.repaint();
            }
        } else {
            // For the remaining modes, hit testing uses screen pixels relative to the image offset
            // without dividing by the scale, because contains() and gatherHitObjects receive
            // m_ScaleFactor themselves.
            pnt = e.getPoint();
            pnt.x -= m_Xoffset;
            pnt.y -= m_Yoffset;

            // A double click on the object that is already attached detaches it and opens its edit
            // dialog. Any other press selects through activateObject and shows the crosshair
            // cursor if something became attached.
            if (m_AttachedObject != null && m_AttachedObject.contains(pnt, m_ScaleFactor, 0) && e.getClickCount() > 1) {
                m_AttachedObject.setAttached(false);
                m_Painter.repaint();
                openDialog(e.isRightDown());
                inGear = true;
            } else {
                activateObject(pnt, e.isShiftDown(), false);
                if (m_Attached) {
                    m_Painter.setCursor(crossHairCursor);
                    inGear = true;
                }
                m_Painter.repaint();
            }
        }
        return inGear;
    }

    /**
     * Only text annotations (types 5 and 6) have a dialog. It is prefilled with the current value;
     * cancelling leaves the text unchanged, while any returned string, even an empty one, is
     * length-limited, set and sent to the controller.
     */
    public void openDialog(boolean right) {
        int type = m_AttachedObject.getType();

        if (type == 6 || type == 5) {
            String[] vals = null;
            String inputs = ((Text2D) m_AttachedObject).getValue();
            String input = (String) JOptionPane.showInputDialog(m_Painter, null, ImagingLabels.L_AnnotationText, JOptionPane.PLAIN_MESSAGE, null, vals, inputs);
            if (input == null) {
            } else {
                String value = UITools.limitLengthOfAnnotationText(input);
                ((Text2D) m_AttachedObject).setValue(value);
                m_ActionController.updateText(m_CubeContainer.getUIKey(), (Text2D) m_AttachedObject);
            }
        }
    }

    /**
     * Hit-tests all annotation kinds at the point, lets findTarget choose one index among the
     * hits, and activates only that one while deactivating the rest. Its region ROI number is
     * published for types 11 and 12, and -1 is published when nothing is hit. The container always
     * receives the chosen model, or null.
     */
    @Override
    public void activateObject(Point pnt, boolean changeTarget, boolean rightMouseDown) {
        Model2D targetModel = null;
        Vector<Model2D> targets = gatherHitObjects(pnt, m_ScaleFactor, m_MinZ, m_Mirrored ? -1 : 1, 1, false, false);
        if (targets.size() > 0) {
            int index = findTarget(m_AttachedObject, targets, changeTarget);

            for (int i = 0; i < targets.size(); i++) {
                Model2D m = targets.get(i);
                if (i == index) {
                    m.setActivated(true);
                    m_AttachedObject = m;
                    targetModel = m;
                    m_Attached = true;
                    if (m.isROI3D()) {
                        m_ActionController.repaintROI3D(Constant3D.getUIKey(m_ModuleKey));
                    }
                } else {
                    m.setActivated(false);
                }
            }
        }
        if (targetModel == null) {
            m_ActionController.setCurrentRegionROI(Constant3D.getUIKey(m_ModuleKey), -1);
        } else if (targetModel.getType() == 11 || targetModel.getType() == 12) {
            m_ActionController.setCurrentRegionROI(Constant3D.getUIKey(m_ModuleKey), targetModel.getAnnotationNumber());
        }

        m_CubeContainer.setCurrentModel2D(targetModel);

        m_Painter.repaint();
    }

    /**
     * The tool popup is shown in screen coordinates only when no object is attached and popups are
     * allowed.
     */
    @Override
    public void handlePopUp(MouseEvent me) {
        if (m_Blank) {
            return;
        }
        if (!m_Attached) {
            if (!m_AllowToolPop) {
                return;
            }
            Point p = me.getPoint();
            SwingUtilities.convertPointToScreen(p, m_Painter);
            m_CubeContainer.showPopup(p, this);
        }
    }

    /**
     * Returns true when the drag was used. In mode 1 the right button rotates and the left button
     * pans; in the other modes the last point of the open measurement is replaced, or an attached
     * annotation is moved.
     */
    @Override
    public boolean handleMouseDrag(UserActionAdapter e) {
        if (m_Blank) {
            return false;
        }

        boolean inGear = false;

        if (m_CurrentActionMode == 1) {
            
            if (e.isRightDown()) {
                // Rotation follows the change of the cursor's angle around the panel centre. The
                // difference is folded into [-π, π], e.g. from 3.0 to -3.0 rad gives -6.0 + 2π ≈
                // 0.28, a small step across the atan2 seam instead of almost a full turn.
                double a0 = getAngle(m_LastMousePoint);
                double a1 = getAngle(e.getPoint());

                double da = a1 - a0;
                while (da > 2.0 * Math.PI) {
                    da -= 2.0 * Math.PI;
                }
                while (da < -2.0 * Math.PI) {
                    da += 2.0 * Math.PI;
                }
                if (da > Math.PI) {
                    da = -2.0 * Math.PI + da;
                }
                if (da < -Math.PI) {
                    da = 2.0 * Math.PI + da;
                }

                // Both the rotation and the horizontal pan are negated when mirrored, so the image
                // follows the mouse on screen.
                if (m_Mirrored) {
                    da = -1.0 * da;
                }
                
                m_Orientation.rotate(m_MovementDir, da, true);
                m_Orientation.cubeExplored(true);

                m_LastMousePoint = e.getPoint();

                inGear = true;
            } else if (e.isLeftDown()) {
                int dx = e.getPoint().x - m_LastMousePoint.x;
                int dy = e.getPoint().y - m_LastMousePoint.y;

                if (dx != 0 || dy != 0) {
                    if (m_Mirrored) {
                        dx = -1 * dx;
                    }
                    // The pan moves along the rotated in-plane unit vectors by the screen delta.
                    // The last point is updated even when the delta is zero.
                    m_Orientation.translate(m_RotUnitWidth, m_RotUnitHeight, dx, dy, true);
                    m_Orientation.cubeExplored(true);
                }
                m_LastMousePoint = e.getPoint();

                inGear = true;
            }
        } else {
            
            // Drag points are truncated rather than rounded as on press. A point outside the image
            // is swallowed without changing anything, so measurements cannot be stretched beyond
            // the data.
            Point pnt = e.getPoint();
            pnt.x = (int) ((pnt.x-m_Xoffset) / m_ScaleFactor);
            pnt.y = (int) ((pnt.y-m_Yoffset) / m_ScaleFactor) + m_MinZ;
            if (!pointInsideImage(pnt)) {
                return true;
            }
            if (m_CurrentActionMode == 4) {
                if (m_CurrentLength != null) {
                    m_CurrentLength.replaceLastPnt(pnt, m_Mirrored ? -1 : 1, 1);
                    m_Painter.repaint();
                    inGear = true;
                }
            } else if (m_CurrentActionMode == 3) {
                if (m_CurrentAngle != null) {
                    m_CurrentAngle.replaceLastPnt(pnt, m_Mirrored ? -1 : 1, 1);
                    m_Painter.repaint();
                    inGear = true;
                }
            } else if (m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {
                if (m_CurrentROI != null) {
                    m_CurrentROI.replaceLastPnt(pnt, m_Mirrored ? -1 : 1, 1);
                    m_Painter.repaint();
                    inGear = true;
                }
            } else if (m_Attached) {
                int type = m_AttachedObject.getType();
                // Attached annotations of types 3 to 8 are moved through the Length2D interface
                // with the current mirror direction.
                if (type == 3 || type == 4 || type == 6 || type == 5 || type == 7 || type == 8) {
                    ((Length2D) m_AttachedObject).move(pnt, m_Mirrored ? -1 : 1, 1);
                    m_Painter.repaint();
                    inGear = true;
                }
            }
        }
        return inGear;
    }

    /**
     * In mode 1, release reports the finished turn and restores the cursor. An attached object
     * that moved is sent to the controller with the update call for its type.
     */
    @Override
    public void handleMouseRelease(UserActionAdapter e) {
        if (m_Blank) {
            return;
        }

        if (m_CurrentActionMode == 1) {
            m_Orientation.cubeTurned(true);

            m_Painter.setCursor(DEFAULT_CURSOR);
        } else if (m_Attached) {
            if (m_AttachedObject.moved()) {
                int type = m_AttachedObject.getType();
                if (type == 3) {
                    m_ActionController.updateLength(m_CubeContainer.getUIKey(), (Length2D) m_AttachedObject);
                    m_AttachedObject.setAttached(false);
                } else if (type == 4) {
                    m_ActionController.updateAngle(m_CubeContainer.getUIKey(), (Angle2D) m_AttachedObject);
                    m_AttachedObject.setAttached(false);
                } else if (type == 6 || type == 5) {
                    m_ActionController.updateText(m_CubeContainer.getUIKey(), (Text2D) m_AttachedObject);
                    m_AttachedObject.setAttached(false);
                } else if (type == 7 || type == 8) {
                    // ROI statistics are recomputed before saving unless getMovement() reports 2.
                    if (m_AttachedObject.getMovement() != 2) {
                        calculateHUStatistics((ROI2D) m_AttachedObject);
                    }
                    m_ActionController.updateROI(m_CubeContainer.getUIKey(), (ROI2D) m_AttachedObject);
                }
            } else {
                m_AttachedObject.setAttached(false);
                m_Painter.repaint();
            }

            m_Painter.setCursor(DEFAULT_CURSOR);

            m_Attached = false;
        } else if (m_CurrentActionMode == 3) {
            if (m_CurrentAngle != null && m_CurrentAngle.done()) {
                m_ActionController.storeAngle(m_CubeContainer.getUIKey());
                m_MeasuringOn = false;

                m_Painter.repaint();
            }
        } else if (m_CurrentActionMode == 4) {
            // A single-segment length ends at two control points. If its label was placed manually
            // and placement mode is not yet on, it switches to placement mode and storing waits
            // for a later press.
            if (!m_PolyLength) {
                if (m_CurrentLength != null && m_CurrentLength.getCtrlCnt() == 2) {
                    if (m_CurrentLength.labelIsSetManually() && !m_CurrentLength.isLabelPlacementMode()) {
                        m_CurrentLength.setLabelPlacementMode(true);
                    } else {
                        m_ActionController.storeLength(m_CubeContainer.getUIKey());
                        m_MeasuringOn = false;
                    }
                }
            }
        } else if ((m_CurrentActionMode == 7 || m_CurrentActionMode == 8) && m_CurrentROI != null) {
            // A finished ROI gets its HU statistics computed from the volume before it is stored,
            // with the mode telling the controller which ROI kind it is.
            if (m_CurrentROI.done()) {
                calculateHUStatistics(m_CurrentROI);
                m_ActionController.storeROI(m_CubeContainer.getUIKey(), m_CurrentActionMode == 7);
                m_MeasuringOn = false;
            }
        }
    }

    /**
     * Dispatches on the event id. Most branches copy geometry from the SliceModelTMJ source, reset
     * wheel zoom, recompute the scale and regenerate, or set m_SliceGenerationNeeded when the
     * panel is not generating. The order matters: setSlice indexes the section lists and calls
     * handleSection, and setScale reads m_Width and m_Height, so both must follow the field
     * updates.
     */
    @Override
    public void sliceChangePerformed(SliceChangeEvent event) {
        super.sliceChangePerformed(event);
        int id = event.getID();
        boolean changeOn = event.getChangeState();
        // Runs the deferred full generation set up by earlier events that arrived while the panel
        // was not generating.
        if (id == 38) {
            if (isGenerationState() && m_SliceGenerationNeeded) {
                generate(event.getSource());
            }
        } else if (id == 33) {
            String moduleKey = event.getKey();
            // An empty key addresses every panel. Work is done only when the change state is
            // false, i.e. after the change has finished.
            if (moduleKey.isEmpty() || m_ModuleKey.equals(moduleKey)) {
                if (!changeOn) {
                    SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
                    m_RotSections = sc.getRotatedSections(true, m_ModuleKey); // update even without generation
                    m_Sections = sc.getSections(m_ModuleKey);
                    m_PixelSize_mm = sc.getPixelSize();
                    m_MinZ = sc.getDataRangeMin();
                    m_MaxZ = sc.getDataRangeMax();
                    m_Height = m_MaxZ - m_MinZ;

                    m_DWidth = sc.getSectionWidth(m_ModuleKey);
                    m_Width = (int) (m_DWidth + 0.5);
                    m_Thickness = sc.getThickness(m_ModuleKey);
                    // Distances arrive in millimetres and are divided by the pixel size into
                    // pixels, e.g. 1.0 mm at 0.25 mm per pixel gives 4.0.
                    m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
                    m_CurrentCross = (int) (sc.getCurrentCrossingSection(m_ModuleKey) + 0.5);
                    m_CrossDistance = sc.getCrossingSectionDistance(m_ModuleKey) / m_PixelSize_mm;
                    
                    setSlice((int) (sc.getCurrentSlice(m_ModuleKey) + 0.5), m_Distance);

                    m_ZoomFactor = 1.0;
                    m_WheelZoomCenterX = -1;
                    m_WheelZoomCenterY = -1;
                    setScale();
                    // Dropping the nerve projection makes paintNerves rebuild it for the new
                    // section, and invalidating the old data forces a resample.
                    m_N2d = null;
                    m_OldDataInvalid = true;
                    if (isGenerationState()) {
                        regenerate(true, false);
                    } else {
                        m_SliceGenerationNeeded = true;
                    }
                }
            }
        } else if (id == 31) {
            SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
            String moduleKey = event.getKey();
            // For its own key the panel reloads thickness and spacing and regenerates. For any
            // other key only the crossing-line position moves, which needs just a repaint.
            if (m_ModuleKey.equals(moduleKey)) {
                m_Thickness = sc.getThickness(m_ModuleKey);
                m_PixelSize_mm = sc.getPixelSize();
                m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
                m_CurrentCross = (int) (sc.getCurrentCrossingSection(m_ModuleKey) + 0.5);
                setSlice((int) (sc.getCurrentSlice(m_ModuleKey) + 0.5), m_Distance);
                m_N2d = null;
                m_OldDataInvalid = true;
                if (isGenerationState()) {
                    regenerate(true, false);
                } else {
                    m_SliceGenerationNeeded = true;
                }
            } else {
                m_CurrentCross = (int) (sc.getCurrentCrossingSection(m_ModuleKey) + 0.5);
                m_Painter.repaint();
            }
        } else if (id == 12) {
            // Only events for this key are handled, and only after adjustment ends. Regeneration
            // also requires forThisListener to match this panel's position.
            if (!m_ModuleKey.equals(event.getKey())) {
                return;
            }
            SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
            boolean adjusting = event.getChangeState();
            if (!adjusting) {
                if (isGenerationState() && event.forThisListener(m_Position, m_ModuleKey)) {
                    m_Thickness = sc.getThickness(m_ModuleKey);
                    m_ZoomFactor = 1.0;
                    m_WheelZoomCenterX = -1;
                    m_WheelZoomCenterY = -1;
                    setScale();
                    m_OldDataInvalid = true;
                    regenerate(true, false);
                } else {
                    m_SliceGenerationNeeded = true;
                }
            }
        } else if (id == 35) {
            // A spacing change of this panel moves its section and regenerates. A change of
            // another key only alters the crossing-line spacing.
            SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
            String moduleKey = event.getKey();
            if (!changeOn) {
                if (moduleKey.equals(m_ModuleKey)) {
                    if (isGenerationState()) {
                        m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
                        setSlice((int) (sc.getCurrentSlice(m_ModuleKey) + 0.5), m_Distance);
                        setScale();
                        m_N2d = null;
                        m_OldDataInvalid = true;
                        regenerate(true, false);
                    } else {
                        m_SliceGenerationNeeded = true;
                    }
                } else {
                    m_CrossDistance = sc.getCrossingSectionDistance(m_ModuleKey) / m_PixelSize_mm;
                    m_Painter.repaint();
                }
            }
        } else if (id == 2) {
            String moduleKey = event.getKey();
            if (Constant3D.axialOfThisModule(moduleKey, m_ModuleKey)) {
                if (isGenerationState()) {
                    SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
                    // The axial row is relative to m_MinZ and comes from the "TA" slice. A repaint
                    // happens only if that row actually changed.
                    if (m_AxialSlice != (int) sc.getCurrentSlice("TA") - m_MinZ) {
                        m_AxialSlice = (int) sc.getCurrentSlice("TA") - m_MinZ;
                        m_PixelSize_mm = sc.getPixelSize();
                        m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
                        m_Painter.repaint();
                    }
                } else {
                    m_SliceGenerationNeeded = true;
                }
            }
        } else if (id == 17) {
            // A row-range change keeps the section index, so handleSection is called directly to
            // shift the corner by the new m_MinZ.
            if (isGenerationState()) {
                SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
                m_MinZ = sc.getDataRangeMin();
                m_MaxZ = sc.getDataRangeMax();
                m_Height = m_MaxZ - m_MinZ;
                m_PixelSize_mm = sc.getPixelSize();
                m_AxialSlice = (int) sc.getCurrentSlice("TA") - m_MinZ;
                m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
                handleSection();
                m_ZoomFactor = 1.0;
                m_WheelZoomCenterX = -1;
                m_WheelZoomCenterY = -1;
                setScale();
                m_OldDataInvalid = true;
                regenerate(true, false);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 19) {
            if (isGenerationState()) {
                SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
                m_RotSections = sc.getRotatedSections(true, m_ModuleKey);
                m_Sections = sc.getSections(m_ModuleKey);
                m_DWidth = sc.getSectionWidth(m_ModuleKey);
                m_Width = (int) (m_DWidth + 0.5);
                m_Thickness = sc.getThickness(m_ModuleKey);
                m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
                setSlice((int) (sc.getCurrentSlice(m_ModuleKey) + 0.5), m_Distance);
                m_CrossDistance = sc.getCrossingSectionDistance(m_ModuleKey) / m_PixelSize_mm;
                m_ZoomFactor = 1.0;
                m_WheelZoomCenterX = -1;
                m_WheelZoomCenterY = -1;
                setScale();
                m_N2d = null;
                m_OldDataInvalid = true;
                regenerate(true, false);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 22) {
            // Only the hovered panel or the panel at grid position 0 handles this id. It clears
            // annotations before reloading the full geometry.
            if (m_MouseOn || m_Position == 0) {
                if (isGenerationState()) {                      
                    clearAnnotations();
                    SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
                    m_RotSections = sc.getRotatedSections(true, m_ModuleKey); 
                    m_Sections = sc.getSections(m_ModuleKey);                           
                    m_MinZ = sc.getDataRangeMin();
                    m_MaxZ = sc.getDataRangeMax();
                    m_Height = m_MaxZ - m_MinZ;
                    m_DWidth = sc.getSectionWidth(m_ModuleKey);
                    m_Width = (int) (m_DWidth + 0.5);
                    m_Thickness = sc.getThickness(m_ModuleKey);
                    m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
                    setSlice((int) (sc.getCurrentSlice(m_ModuleKey) + 0.5), m_Distance);
                    m_CrossDistance = sc.getCrossingSectionDistance(m_ModuleKey) / m_PixelSize_mm;
                    m_ZoomFactor = 1.0;
                    
                    m_WheelZoomCenterX = -1;
                    m_WheelZoomCenterY = -1;
                    setScale();
                    m_OldDataInvalid = true;
                    regenerate(true, false);
                } else {
                    m_SliceGenerationNeeded = true;
                }
            }
        } else if (id == 18) {
            if (isGenerationState()) {
                SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
                m_MinZ = sc.getDataRangeMin();
                m_MaxZ = sc.getDataRangeMax();
                m_Height = m_MaxZ - m_MinZ;
                m_PixelSize_mm = sc.getPixelSize();
                m_AxialSlice = (int) sc.getCurrentSlice("TA") - m_MinZ;
                m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
                m_RotSections = sc.getRotatedSections(true, m_ModuleKey);                       
                m_Sections = sc.getSections(m_ModuleKey);                              
                m_DWidth = sc.getSectionWidth(m_ModuleKey);
                m_Width = (int) (m_DWidth + 0.5);
                m_Thickness = sc.getThickness(m_ModuleKey);
                m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
                setSlice((int) (sc.getCurrentSlice(m_ModuleKey) + 0.5), m_Distance);
                m_CrossDistance = sc.getCrossingSectionDistance(m_ModuleKey) / m_PixelSize_mm;
                m_ZoomFactor = 1.0;
                m_WheelZoomCenterX = -1;
                m_WheelZoomCenterY = -1;
                setScale();

               
                // Besides the full geometry reload, this id also drops the cached implant and
                // nerve projections.
                m_I2d = null;
                m_N2d = null;

                m_OldDataInvalid = true;
                regenerate(true, false);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 20 || id == 27) {
            // For cube 0 the image is dropped and the frame vectors are replaced with fresh ones,
            // leaving nothing stale to draw.
            if (event.getCubeId() == 0) {
                m_Image = null;

                m_RotUnitHeight = new RxVector3();
                m_RotUnitWidth = new RxVector3();
                m_RotCorner = new RxVector3();
                m_RotNormal = new RxVector3();
                
                m_I2d = null;                               
                m_N2d = null;                             
                
                m_Painter.repaint();
            }
        } else if (id == 21) {
            
            if (isGenerationState()) {
                // Regenerates while reusing the sampled buffer unless it was invalidated, so only
                // sharpening and the lookup table are reapplied.
                regenerate(true, true);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 28) {
            
            if (isGenerationState()) {
                // After a resize the image is regenerated only if the fit scale changed; otherwise
                // offsets may have moved, so it is just repainted.
                if (setScale()) {
                    regenerate(true);
                } else {
                    m_Painter.repaint();
                }
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 29) {
            SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
            String moduleKey = event.getKey();
            if (m_ModuleKey.equals(moduleKey)) {
                if (isGenerationState()) {              
                    // The grid layout changed for this panel, so the focus and count are reloaded
                    // and the slice is reselected, because the grid position changes which section
                    // this panel shows.
                    SliceView g = sc.getSliceView(moduleKey);
                    m_Focus = g.getGridFocus();
                    m_VisibleCnt = g.getGridPanelCnt();
                    m_ZoomFactor = 1.0;
                    m_WheelZoomCenterX = -1;
                    m_WheelZoomCenterY = -1;
                    setScale();
                    setSlice((int) (sc.getCurrentSlice(m_ModuleKey) + 0.5), m_Distance);
                    regenerate(true, false);
                } else {
                    m_SliceGenerationNeeded = true;
                }
            } else {
                // A layout change of the crossing view only alters how many crossing lines are
                // drawn; nothing happens if the count is unchanged.
                SliceView g = sc.getCrossingPanelGrid(m_ModuleKey);
                int cnt = g.getGridPanelCnt();
                if (cnt != m_VisibleCrossCnt) {
                    m_VisibleCrossCnt = cnt;
                    m_FocusCross = g.getGridFocus();
                    if (isGenerationState()) {  
                        m_Painter.repaint();
                    }
                }
            }
        } else if (id == 11) {
            String moduleKey = event.getKey();
            if (Constant3D.axialOfThisModule(moduleKey, m_ModuleKey)) {
                SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
                m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
                if (isGenerationState()) {        
                    m_Painter.repaint();
                }
            }
        }
    }

    /**
     * Keeps the implant, surface and nerve projections of the current section in step with the
     * plan model. Projection requires m_Sections and a non-negative m_Slice; without them the
     * handlers return early.
     */
    @Override
    public void modelChangePerformed(ModelChangeEvent event) {
        int id = event.getID();
        event.getState();

        if (id == 29) {
            String uiKey = event.getModuleKey();
            // Deferred implant projection for model id 29 runs only when this panel's UI key
            // matches and sections exist. m_ModelGenerationNeeded is cleared in every case.
            if (isGenerationState() && m_ModelGenerationNeeded && uiKey.equals(Constant3D.getUIKey(m_ModuleKey))
                    && m_Sections != null && m_Slice >= 0) {
                if (isGenerationState() && m_ModelGenerationNeeded) {
                    ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
                    // Both projections use this section's points, the row range, the width and the
                    // mirror flag, so they line up with the sampled image. The final argument is
                    // true only on this deferred path.
                    m_I2d = plan.getCrossSecImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored, m_ModuleKey, true);
                    m_SI2d = plan.getCrossSecSTLImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored, m_ModuleKey, true);
                    m_Painter.repaint();
                    m_ModelGenerationNeeded = false;
                }
            } else {
                m_ModelGenerationNeeded = false;
            }
        }

        if (id == 10) {
            ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
            // New nerve models clear the cached projection, which paintNerves rebuilds lazily.
            m_Nerves = plan.getNerves();
            m_N2d = null;
            if (isGenerationState()) { 
                m_Painter.repaint();
            }
        } else if (id == 1) {
            if (isGenerationState()) { 
                if (m_Sections == null || m_Slice < 0) return;
                ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
                m_I2d = plan.getCrossSecImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored, m_ModuleKey, false);
                m_Painter.repaint();
            } else {
                m_ModelGenerationNeeded = true;
            }
        } else if (id == 3) {
            if (isGenerationState()) { 
                if (m_Sections == null || m_Slice < 0) return;

                
                ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
                m_SI2d = plan.getCrossSecSTLImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored, m_ModuleKey, false);
                m_Painter.repaint();
            } else {
                m_ModelGenerationNeeded = true;
            }
        } else if (id == 12) {
            if (isGenerationState()) { 
                String moduleKey = ((ModelChangeEvent3D) event).getModuleKey();
                if (m_Sections == null || m_Slice < 0) {
                    return;
                }
                // Reacts to its own UI key and also to "TC".
                if (moduleKey.equals(Constant3D.getUIKey(m_ModuleKey)) || moduleKey.equals("TC")) {
                    ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
                    m_I2d = plan.getCrossSecImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored, m_ModuleKey, false);
                    m_SI2d = plan.getCrossSecSTLImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored, m_ModuleKey, false);
                    m_Painter.repaint();
                }
            } else {
                m_ModelGenerationNeeded = true;
            }
        } else if (id == 31 || id == 32 || id == 37) {
            
            if (isGenerationState()) { 
                if (m_Sections == null || m_Slice < 0) {
                    return;
                }
                ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
                m_I2d = plan.getCrossSecImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored, m_ModuleKey, false);
                m_SI2d = plan.getCrossSecSTLImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored, m_ModuleKey, false);
                m_Painter.repaint();
            } else {
                m_ModelGenerationNeeded = true;
            }
        }
    }

    /**
     * Reloads annotation lists for the current slice from the AnnotationModel. Id 9 refreshes all
     * four lists while deferred annotation generation is pending, for any module; every other id
     * is handled only for this panel's own module key.
     */
    @Override
    public void annotationChangePerformed(AnnotationChangeEvent event) {
        AnnotationModel ac = (AnnotationModel) event.getSource();
        String moduleKey = event.getModuleKey();
        int id = event.getID();

        if (id == 9) {
            if (isGenerationState() && m_AnnoGenerationNeeded) {
                m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
                m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
                m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
                m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);

                m_Painter.repaint();
            }
        } else if (moduleKey.equals(m_ModuleKey)) {
            if (id == 8 || id == 5) {
                if (isGenerationState()) {
                    m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
                    m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
                    m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
                    m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
                    // The container is told which annotation is activated, keeping selection
                    // consistent after a bulk reload.
                    Model2D activatedAnnotation = ac.getActivatedAnnotation();
                    m_CubeContainer.setCurrentModel2D(activatedAnnotation);
                } else {
                    m_AnnoGenerationNeeded = true;
                }
            } else if (id == 1) {
                if (isGenerationState()) {
                    m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
                } else {
                    m_AnnoGenerationNeeded = true;
                }
            } else if (id == 2) {
                if (isGenerationState()) {
                    m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
                } else {
                    m_AnnoGenerationNeeded = true;
                }
            } else if (id == 3) {
                if (isGenerationState()) {
                    m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
                } else {
                    m_AnnoGenerationNeeded = true;
                }
            } else if (id == 4) {
                if (isGenerationState()) {
                    m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
                } else {
                    m_AnnoGenerationNeeded = true;
                }
            } else if (id == 7) {
                // Ids 7 and 6 also end any measurement in progress before the angle or length list
                // is reloaded.
                m_MeasuringOn = false;
                if (isGenerationState()) {
                    m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
                } else {
                    m_AnnoGenerationNeeded = true;
                }
            } else if (id == 6) {
                m_MeasuringOn = false;
                if (isGenerationState()) {
                    m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
                } else {
                    m_AnnoGenerationNeeded = true;
                }
            }
            if (isGenerationState()) {
                m_Painter.repaint();
            }
        }

    }

    /**
     * Applies display toggles and mode resets. Ids 55/56 affect only keys starting with "C" and
     * ids 15/10 only keys starting with "P", so one toggle reaches one family of panels.
     */
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        super.actionModeChangePerformed(event);
        int id = event.getID();
        boolean on = event.on();
        if (id == 32) {
            // Id 32 returns to mode 0 and drops the attached object. Ids 50 and 49 instead run
            // activateObject with no point, so that none stays active.
            m_CurrentActionMode = 0;
            m_PreviousActionMode = m_CurrentActionMode;
            m_AttachedObject = null;
            m_Painter.setCursor(DEFAULT_CURSOR);
        } else if (id == 50 || id == 49) {
            m_CurrentActionMode = 0;
            activateObject(null, false, false);
            m_Painter.setCursor(DEFAULT_CURSOR);
            m_Painter.repaint();
        } else if (id == 13) {
            m_ShowAxial = on;
            m_Painter.repaint();
        } else if (id == 33) {
            m_ShowAllAxial = on;
            m_Painter.repaint();
        } else if (id == 55) {
            if (m_ModuleKey.startsWith("C")) {
                m_ShowCross = on;
                m_Painter.repaint();
            }
        } else if (id == 56) {
            if (m_ModuleKey.startsWith("C")) {
                m_ShowAllCross = on;
                m_Painter.repaint();
            }
        } else if (id == 15) {
            if (m_ModuleKey.startsWith("P")) {
                m_ShowCross = on;
                m_Painter.repaint();
            }
        } else if (id == 10) {
            if (m_ModuleKey.startsWith("P")) {
                m_ShowAllCross = on;
                m_Painter.repaint();
            }
        } else if (id == 9) {
            m_ShowRulers = on;
            m_Painter.repaint();
        } else if (id == 76) {
            m_ShowRulersInMM = on;
            m_Painter.repaint();
        } else if (id == 17) {
            m_ShowNumbers = on;
            m_Painter.repaint();
        } else if (id == 16) {
            m_OrdinalSectionLabels = on;
            m_Painter.repaint();
        } else if (id == 58) {
            // Full-range printing is tracked only by the panel at position 0. Switching it on also
            // turns generation on, and switching it off resets the full-range position.
            if (m_Position == 0) {
                if (on) {
                    m_GenerationState = on;
                } else {
                    m_FullRangePosition = 0;
                }
                m_FullRangePrint = on;
            }
            m_Painter.repaint();
        }
    }

    /**
     * All wheel listeners are removed first so that only one wheel mode is active. The layer
     * listener is created once and reused.
     */
    @Override
    public void setLayerAdjMode() {
        // clean-up
        for (MouseWheelListener lsn : m_Painter.getMouseWheelListeners()) {
            m_Painter.removeMouseWheelListener(lsn);
        }

        if (m_LayerMouseWheelListener == null) {
            m_LayerMouseWheelListener = new MouseWheelListener() {
                @Override
                public void mouseWheelMoved(MouseWheelEvent mwe) {
                    // Scrolling down steps to the previous section and scrolling up to the next,
                    // e.g. focus 10 goes to 9 or 11. Steps outside 0 to getSliceCount()-1 are
                    // ignored, and changes go through the controller so linked panels follow.
                    if (mwe.getWheelRotation() > 0) {
                        int slice = (int) (m_FocusSlice - 1.0 + 0.5);
                        if (slice >= 0) {
                            m_ActionController.sliceChange(m_ModuleKey, slice, false);
                        }
                    } else {
                        int slice = (int) (m_FocusSlice + 1.0 + 0.5);
                        if (slice < getSliceCount()) {
                            m_ActionController.sliceChange(m_ModuleKey, slice, false);
                        }
                    }
                }
            };
        }

        m_MouseWheelListener = m_LayerMouseWheelListener;
        m_Painter.addMouseWheelListener(m_MouseWheelListener);
    }

    @Override
    public void setZoomMode() {
        // clean-up
        for (MouseWheelListener lsn : m_Painter.getMouseWheelListeners()) {
            m_Painter.removeMouseWheelListener(lsn);
        }

        if (m_ZoomMouseWheelListener == null) {
            m_ZoomMouseWheelListener = new MouseWheelListener() {
                @Override
                public void mouseWheelMoved(MouseWheelEvent mwe) {

                    // The zoom centre is stored in data pixels, clamped to the image, so setScale
                    // can keep that pixel fixed while the scale changes.
                    Point pnt = mwe.getPoint();
                    m_WheelZoomCenterX = (int) ((pnt.x-m_Xoffset) / m_ScaleFactor);
                    m_WheelZoomCenterY = (int) ((pnt.y-m_Yoffset) / m_ScaleFactor);
                    if (m_WheelZoomCenterX < 0) {
                        m_WheelZoomCenterX = 0;
                    }
                    if (m_WheelZoomCenterY < 0) {
                        m_WheelZoomCenterY = 0;
                    }
                    if (m_WheelZoomCenterX > m_Width - 1) {
                        m_WheelZoomCenterX = m_Width - 1;
                    }
                    if (m_WheelZoomCenterY > m_Height - 1) {
                        m_WheelZoomCenterY = m_Height - 1;
                    }

                    double zoom;
                    // Each notch multiplies or divides the zoom by 0.95, e.g. 1.0 becomes 0.95 or
                    // about 1.053. Values outside the open range 0.4 to 2.0 are ignored. With Ctrl
                    // the zoom is broadcast through the controller, otherwise it applies only
                    // here.
                    if (mwe.getWheelRotation() > 0) {
                        zoom = m_ZoomFactor * 0.95;
                    } else {
                        zoom = m_ZoomFactor / 0.95;
                    }
                    if (zoom < 2.0 && zoom > 1.0 / 2.5) {
                        if (mwe.isControlDown()) {
                            m_ActionController.zoomChanged(m_ModuleKey, zoom, m_WheelZoomCenterX, m_WheelZoomCenterY);
                        } else {
                            setZoom(zoom);
                        }
                    }
                }
            };
        }

        m_MouseWheelListener = m_ZoomMouseWheelListener;
        m_Painter.addMouseWheelListener(m_MouseWheelListener);
    }

    /**
     * Regenerates only when the new zoom actually changes the fit scale.
     */
    @Override
    public void setZoom(double zoom) {
        m_ZoomFactor = zoom;
        if (setScale()) {
            regenerate(true, true);
        }
    }

    @Override
    public String getModuleKey() {
        return m_ModuleKey;
    }

    @Override
    public void setSelected(boolean selected, boolean generationState) {
        m_Selected = selected;
        m_GenerationState = generationState;
    }

    /**
     * Full first-time setup from the slice model. It returns without doing anything while the
     * painter has no size, which leaves m_SliceGenerationNeeded set so the next id 38 event
     * retries. Thickness is read for this panel's grid position.
     */
    protected void generate(Object source) {
        if (m_Painter.getWidth() <= 0 || m_Painter.getHeight() <= 0) {
            return;
        }
        SliceModelTMJ sc = (SliceModelTMJ) source;
        m_MinZ = sc.getDataRangeMin();
        m_MaxZ = sc.getDataRangeMax();
        m_Height = m_MaxZ - m_MinZ;
        m_PixelSize_mm = sc.getPixelSize();
        m_AxialSlice = (int) sc.getCurrentSlice("TA") - m_MinZ;
        m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;

        m_ZoomFactor = 1.0;
        m_WheelZoomCenterX = -1;
        m_WheelZoomCenterY = -1;

        m_RotSections = sc.getRotatedSections(true, m_ModuleKey); 
        m_Sections = sc.getSections(m_ModuleKey);                 
        m_PixelSize_mm = sc.getPixelSize();
        m_DWidth = sc.getSectionWidth(m_ModuleKey);
        m_Width = (int) (m_DWidth + 0.5);
        m_Thickness = sc.getThickness(m_Position, m_ModuleKey);
        m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
        m_CurrentCross = (int) (sc.getCurrentCrossingSection(m_ModuleKey) + 0.5);
        m_CrossDistance = sc.getCrossingSectionDistance(m_ModuleKey) / m_PixelSize_mm;
        SliceView g = sc.getSliceView(m_ModuleKey);
        m_Focus = g.getGridFocus();
        m_VisibleCnt = g.getGridPanelCnt();

        setSlice((int) (sc.getCurrentSlice(m_ModuleKey) + 0.5), m_Distance);
        setScale();
        m_N2d = null;
        regenerate(true, false);
        m_SliceGenerationNeeded = false;
    }

    /**
     * Fits the image into the painter minus a border on each side, multiplied by the zoom, and
     * takes the smaller of the two axis ratios. Example: 200×100 pixels in 560×360 of space gives
     * 2.8 and 3.6, so 2.8. Returns whether the scale changed.
     */
    @Override
    public boolean setScale() {
        double oldscale = m_ScaleFactor;
        boolean scaleChanged = false;
        Dimension size = m_Painter.getSize();
        double wscale = (size.width * m_ZoomFactor - 2.0 * BORDER) / m_Width;
        double hscale = (size.height * m_ZoomFactor - 2.0 * BORDER) / m_Height;
        if (wscale >= hscale) {
            if (m_ScaleFactor != hscale) {
                m_ScaleFactor = hscale;
                scaleChanged = true;
            }
        } else {
            if (m_ScaleFactor != wscale) {
                m_ScaleFactor = wscale;
                scaleChanged = true;
            }
        }
        if (m_WheelZoomCenterX >= 0) {
            // wheel zoom

            double ox = m_WheelZoomCenterX * m_ScaleFactor - m_WheelZoomCenterX * oldscale;
            double oy = m_WheelZoomCenterY * m_ScaleFactor - m_WheelZoomCenterY * oldscale;

            int spacex = size.width - 2 * BORDER;
            int spacey = size.height - 2 * BORDER;

            int sizex = (int) (m_Width * m_ScaleFactor);
            int sizey = (int) (m_Height * m_ScaleFactor);

            if (sizex < spacex) {
                m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
            } else {
                m_Xoffset = (int) (m_Xoffset - ox);
                if (m_Xoffset < 0) {
                    if (sizex + m_Xoffset < spacex) {
                        m_Xoffset += spacex - (sizex + m_Xoffset);
                    }
                } else {
                    m_Xoffset = 0;
                }
            }
            if (sizey < spacey) {
                m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
            } else {
                m_Yoffset = (int) (m_Yoffset - oy);
                if (m_Yoffset < 0) {
                    if (sizey + m_Yoffset < spacey) {
                        m_Yoffset += spacey - (sizey + m_Yoffset);
                    }
                } else {
                    m_Yoffset = 0;
                }
            }
        } else {
            //non wheel zoom
            m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
            m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
        }

        return scaleChanged;
    }

    /**
     * Builds both frames for m_Slice, which must be a valid index. Each frame gets unit width and
     * height vectors from the point triple, with the width reversed when mirrored. Its corner
     * moves half a width left and m_MinZ rows along the height, e.g. centre (50,0,0) with width
     * 100 becomes (0,0,0). The normal is their normalised cross product.
     */
    public void handleSection() {
        if (m_RotSections.size() > 0) {
            RxVector3[] pntVec = m_RotSections.get(m_Slice);
            m_RotCorner = pntVec[0];
            m_RotUnitWidth = pntVec[1];
            if (m_Mirrored) {
                m_RotUnitWidth = m_RotCorner.sub(m_RotUnitWidth);
            } else {
                m_RotUnitWidth = m_RotUnitWidth.sub(m_RotCorner);
            }
            m_RotUnitWidth = m_RotUnitWidth.scale(1.0 / m_RotUnitWidth.len());
            m_RotUnitHeight = pntVec[2];
            m_RotUnitHeight = m_RotUnitHeight.sub(m_RotCorner);
            m_RotUnitHeight = m_RotUnitHeight.scale(1.0 / m_RotUnitHeight.len());

            m_RotCorner = m_RotCorner.add(m_RotUnitWidth.scale(-0.5 * m_Width));
            m_RotCorner = m_RotCorner.add(m_RotUnitHeight.scale(m_MinZ));

            double nx = m_RotUnitWidth.y * m_RotUnitHeight.z - m_RotUnitWidth.z * m_RotUnitHeight.y;
            double ny = m_RotUnitWidth.z * m_RotUnitHeight.x - m_RotUnitWidth.x * m_RotUnitHeight.z;
            double nz = m_RotUnitWidth.x * m_RotUnitHeight.y - m_RotUnitWidth.y * m_RotUnitHeight.x;
            m_RotNormal = new RxVector3(nx, ny, nz);
            m_RotNormal = m_RotNormal.scale(1.0 / m_RotNormal.len());

            pntVec = m_Sections.get(m_Slice);
            m_Corner = pntVec[0];
            m_UnitWidth = pntVec[1];
            if (m_Mirrored) {
                m_UnitWidth = m_Corner.sub(m_UnitWidth);
            } else {
                m_UnitWidth = m_UnitWidth.sub(m_Corner);
            }
            m_UnitWidth = m_UnitWidth.scale(1.0 / m_UnitWidth.len());
            m_UnitHeight = pntVec[2];
            m_UnitHeight = m_UnitHeight.sub(m_Corner);
            m_UnitHeight = m_UnitHeight.scale(1.0 / m_UnitHeight.len());

            m_Corner = m_Corner.add(m_UnitWidth.scale(-0.5 * m_Width));
            m_Corner = m_Corner.add(m_UnitHeight.scale(m_MinZ));

            nx = m_UnitWidth.y * m_UnitHeight.z - m_UnitWidth.z * m_UnitHeight.y;
            ny = m_UnitWidth.z * m_UnitHeight.x - m_UnitWidth.x * m_UnitHeight.z;
            nz = m_UnitWidth.x * m_UnitHeight.y - m_UnitWidth.y * m_UnitHeight.x;
            m_Normal = new RxVector3(nx, ny, nz);
            m_Normal = m_Normal.scale(1.0 / m_Normal.len());

            // Only a successful frame build enables mouse handling.
            m_Blank = false;
        } else {
            m_Blank = true;
        }
    }

    @Override
    public Color getColor() {
        return m_Color;
    }

    /**
     * Angle of the point around the panel centre in radians; the centre uses integer halves of the
     * size.
     */
    @Override
    protected double getAngle(Point p) {
        int w = m_Painter.getWidth();
        int h = m_Painter.getHeight();
        return Math.atan2(p.y - h / 2, p.x - w / 2);
    }

    /**
     * Takes the focused section s and picks this panel's section at s + m_Position × spacing.
     * Example: s 10, spacing 4.0, position 2 gives section 18. The full-range position is (10 − 10
     * mod 4)/4 + 1 = 3.
     */
    public void setSlice(int s, double distance) {
        m_FocusSlice = s;
        
        double rem = s % distance;
        m_FullRangePrintPosition = (int) Math.rint((s - rem) / distance) + 1;

        int intDist = (int) (distance + 0.5);
        if (intDist == 0) {
            intDist = 1;
        }
        int slice = s + m_Position * intDist;
        double dslice = s + m_Position * distance; // may be negative and non-integer
        double minDslice = -1.0 * m_PixelSize_mm * m_PixelSize_mm;
        
        m_OrdinalLabel = m_Focus+m_Position + 1;
        
        int d = 0;
        // Below zero, the section is folded back into the first spacing interval. Example: s 2,
        // position -1, spacing 4 gives -2, remainder -2, so section 2.
        if (slice < 0) {
            int delim = slice % intDist;
            m_OrdinalLabel = m_Focus - s / intDist + 1;
            if (delim < 0) {
                slice = intDist + delim;
            } else {
                slice = 0;
            }
        }

        if (dslice < 0.0) {
            if (s == 0) {
                dslice = 0.0;
            } else {
                d = (int) Math.floor(dslice / distance);
                dslice -= d * distance;
                if (dslice > minDslice) {
                    dslice = 0.0;
                }
            }
        }
        
        // Past the last index, the section is folded back into the last interval. Example: 100
        // sections, s 98, position 1, spacing 4 gives 102, remainder 3, so section 98 with ordinal
        // label m_Focus + 1.
        int max = m_RotSections.size() - 1;
        if (slice > max) {
            m_OrdinalLabel = m_Focus+(max - s) / intDist + 1;
            int delim = (slice - max) % intDist;
            if (delim == 0 || delim >= intDist ) {
                slice = max;
            } else {
                slice = max - intDist + delim;
            }
        }
        if (dslice > max) {
            if (s == max) {
                dslice = max;
            } else {
                d = (int) Math.ceil((dslice - max) / distance);
                dslice -= d * distance;
            }
        }

        // Label is computed from the fractional position, and handleSection then rebuilds the
        // frames for the chosen index.
        m_PanoramicLabel = dslice * m_PixelSize_mm / 10.0;
        m_Slice = slice;

        handleSection();
    }

    public int getSliceCount() {
        return m_RotSections.size();
    }

    /**
     * Clears to black; nothing else is drawn until the panel is generating and has sections.
     */
    @Override
    public void paintPanel(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(Color.BLACK);

        g2.fillRect(0, 0, m_Painter.getWidth(), m_Painter.getHeight());

        if (!isGenerationState() || m_RotSections == null || m_RotSections.size() < 1) {
            return;
        }
        paintPanel(g2, true);
    }

    /**
     * Draws the slice scaled at the current offsets, inverted in quickshot mode, then in clear
     * view skips the scale, overlays, lines and labels. printScale false omits the scale text for
     * getImage(true).
     */
    private void paintPanel(Graphics2D g2, boolean printScale) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        if (m_Image == null || !m_ImageController.imageAvailable()) {
            return;
        }

        int imagew = m_Image.getWidth();
        int imageh = m_Image.getHeight();

        int imagews = (int) (imagew * m_ScaleFactor);
        int imagehs = (int) (imageh * m_ScaleFactor);

        g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_Image) : m_Image, m_Xoffset, m_Yoffset, imagews, imagehs, null);

        if (!m_ClearView) {
            paintScale(g2, m_ScaleFactor, BORDER, m_Painter.getWidth(), m_Painter.getHeight(), false, true);
            paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
            paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);

            if (m_ShowNumbers && printScale) {
                CubeOrientation.paintScaleText(g2, m_ScaleFactor, 10, 17);
            }
            paintOrientationLabels(g2, 0, 0, m_Painter.getWidth(), m_Painter.getHeight(), true, true);
        }

    }
    
    /**
     * Projects every nerve that has control points onto the unrotated section frame, using the
     * width and thickness, and caches the result for painting.
     */
    public void createNerveProjection() {
        m_N2d = new Vector<Spline2D>();
        for (SplineModel nerve : m_Nerves.values()) {
            if (nerve.getCtrlPointCnt() <= 0) {
                continue;
            }

            Spline2D nerve2D = nerve.getCrossSection2DProjection(m_Orientation, m_ModuleKey, m_Slice, m_Corner, m_UnitWidth, m_Width, m_Thickness);
            m_N2d.add(nerve2D);
        }
    }

    /**
     * Draws visible implants into m_PlanImage, so paintAccessories must have prepared that image
     * first.
     */
    public void paintImplants(boolean print, boolean color) {
        if (m_I2d != null) {
            for (int i = 0; i < m_I2d.size(); i++) {
                Implant2D implant = m_I2d.get(i);
                if (implant.isVisible()) {
                    implant.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, m_MinZ, m_MaxZ, true);
                }
            }
        }
    }

    public void paintNerves(boolean print, boolean color) {
        if (m_Nerves == null || m_Nerves.isEmpty()) {
            return;
        }
        if (m_N2d == null) {
            createNerveProjection();
        }
        // The rendered label list is cleared so the nerves drawn below collect their labels
        // afresh.
        m_RenderedNerveLabels.clear();  
        for (int i = 0; i < m_N2d.size(); i++) {
            Spline2D implant = m_N2d.get(i);
            implant.drawOnImage(m_PlanImage, false, print, color, m_ScaleFactor);
        }
    }

    /**
     * Draws visible surface projections into m_PlanImage the same way as implants.
     */
    public void paintSurfaceOverlays(boolean print, boolean color) {
        if (m_SI2d != null) {
            for (int i = 0; i < m_SI2d.size(); i++) {
                Implant2D implant = m_SI2d.get(i);
                if (implant.isVisible()) {
                    implant.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, m_MinZ, m_MaxZ, true);
                }
            }
        }
    }

    /**
     * Scratch image and buffer for a one-to-one copy; nothing in this class assigns them.
     */
    BufferedImage m_OneToOne = null;
    int[] m_ClearBuffer = null;

    /**
     * Draws horizontal lines at the focused axial row and its neighbours, skipped during
     * full-range print. On screen the lines span the panel; when printing they span the image and
     * the tick length is 1/16 of the scaled height. Hidden lines become two edge ticks. With 5
     * visible and focus 2, the labels read 3, then 2 and 1 above, then 4 and 5 below.
     */
    private void paintAxials(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg) {
        if (m_FullRangePrint) {
            return;
        }
        int prevY = -1;
        Color labelColor;
        
        if (!colorImg) {
            g.setColor(Color.WHITE);
            labelColor = Color.LIGHT_GRAY;

        } else {
            g.setColor(CubeOrientation.AXIAL);
            labelColor = CubeOrientation.AXIAL;
        }
        int tickLen = 30;
        int x1, x2, y1, y2;
        if (print) {
            x1 = xOffset;
            x2 = (int) (m_Width * scale) + xOffset;
            tickLen = (int) (m_Height * scale / 16.0 + 0.5);
        } else {
            x1 = 2;
            x2 = m_Painter.getWidth() - 2;
        }

        y1 = y2 = (int) (m_AxialSlice * scale) + yOffset;
        if (m_ShowAxial) {
            g.drawLine(x1, y1, x2, y2);
        } else {
            g.drawLine(x1, y1, x1 + tickLen, y2);
            g.drawLine(x2 - tickLen, y1, x2, y2);
        }

        if (m_ShowNumbers && m_VisibleAxialCnt > 1) {
            if (paintAxialLabel(g, m_FocusAxial+1, x2, y1, prevY, labelColor)) {
                prevY = y1 + 4;
            }
        }
        if (!colorImg) {
            g.setColor(Color.LIGHT_GRAY);
        } else if (!print) {
            labelColor = CubeOrientation.SECONDARY_AXIAL;
            g.setColor(CubeOrientation.SECONDARY_AXIAL);
        }

        for (int i = 1; i < m_FocusAxial+1; i++) {
            int slice = m_AxialSlice - (int) (i * m_AxialDistance + 0.5);
            if (slice > 0 && slice < m_ImageController.getSizeX()) {
                y1 = y2 = (int) (slice * scale) + yOffset;
                if (m_ShowAxial && m_ShowAllAxial) {
                    g.drawLine(x1, y1, x2, y2);
                } else {
                    g.drawLine(x1, y1, x1 + tickLen, y2);
                    g.drawLine(x2 - tickLen, y1, x2, y2);
                }

                if (m_ShowNumbers) {
                    if (paintAxialLabel(g, m_FocusAxial - i + 1, x2, y1, prevY, labelColor)) {
                        prevY = y1 + 4;
                    }
                }
            }
        }

        int nextCnt = m_VisibleAxialCnt-m_FocusAxial;
        for (int i = 1; i < nextCnt; i++) {
            int slice = m_AxialSlice + (int) (i * m_AxialDistance + 0.5);
            if (slice < m_ImageController.getSizeX()) {
                y1 = y2 = (int) (slice * scale) + yOffset;
                if (m_ShowAxial && m_ShowAllAxial) {
                    g.drawLine(x1, y1, x2, y2);
                } else {
                    g.drawLine(x1, y1, x1 + tickLen, y2);
                    g.drawLine(x2 - tickLen, y1, x2, y2);
                }

                if (m_ShowNumbers) {
                    if (paintAxialLabel(g, m_FocusAxial + i + 1, x2, y1, prevY, labelColor)) {
                        prevY = y1 + 4;
                    }
                }
            }
        }
    }

    /**
     * Right-aligns the number next to the line. It is skipped when within 10 pixels of the last
     * painted label, which avoids overlap at small spacings. Returns whether the label was
     * painted.
     */
    private boolean paintAxialLabel(Graphics2D g, int axial, int x, int y, int prevY, Color color) {
        boolean paint = false;

        String str = "" + axial;
        if (prevY < 0) {
            paint = true;
        } else {
            int dist = Math.abs(prevY - y);
            if (dist > 10) {
                paint = true;
            }
        }
        if (paint) {
            int strw = g.getFontMetrics().stringWidth(str);
            CubeOrientation.paintOrdinalText(g, str, x - 4 - strw, y + 4, color);
        }
        return paint;
    }

    /**
     * Draws vertical crossing lines at the current crossing position and its neighbours. For
     * "PAR", or "CL" when mirrored, the position is reflected about half the width, e.g. width 100
     * and cross 30 gives 70, and the neighbour directions are swapped to match.
     */
    private void paintCrossingSections(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg) {
        int prevX = -1;
        if (m_FullRangePrint) {
            return;
        }
        Color labelColor;
        if (!colorImg) {
            g.setColor(Color.WHITE);
            labelColor = Color.DARK_GRAY;
        } else {
            g.setColor(m_CrossColor);
            labelColor = m_CrossColor;
        }

        int current = m_CurrentCross;
        boolean mirror = false;
        if (m_ModuleKey.equals("PAR") || (m_ModuleKey.equals("CL") && m_Mirrored)) {
            double half = (( 1.0* m_DWidth) / 2.0);
            current = (int) (half + (half - m_CurrentCross));
            mirror = true;
        }

        int tickLen = 30;

        int x1, x2, y1, y2;
        
        x1 = x2 = (int) (current * scale) + xOffset;
        y1 = yOffset;
        if (print) {
            y2 = (int) (m_Height * scale) + yOffset;
            tickLen = (int) (m_Height * scale / 16.0 + 0.5);
        } else {
            y2 = m_Painter.getHeight();
        }
        if (m_ShowCross) {
            g.drawLine(x1, y1, x2, y2);
        } else {
            g.drawLine(x1, y1, x2, y1 + tickLen);
            g.drawLine(x1, y2 - tickLen, x2, y2);
        }

        if (m_OrdinalSectionLabels && m_ShowNumbers && m_VisibleCrossCnt > 1) {
            // The focused crossing label is always painted, and it sets the starting point for the
            // spacing check.
            paintCrossLabel(g, m_FocusCross + 1, x1, y1, prevX, labelColor);
            prevX = x1 + 4;
        }

        if (!colorImg) {
            g.setColor(Color.WHITE);
        } else if (!print) {
            g.setColor(m_SecondaryCrossColor);
        }

        int middle = current;
        for (int i = 1; i < m_FocusCross+1; i++) {
            int slice = middle - (int) (i * m_CrossDistance + 0.5);
            if (mirror) {
                slice = middle + (int) (i * m_CrossDistance + 0.5);
            }
            if (slice > 0 && slice < m_Width) {
                x1 = x2 = (int) (slice * scale) + xOffset;
                if (m_ShowCross && m_ShowAllCross) {
                    g.drawLine(x1, y1, x2, y2);
                } else {
                    g.drawLine(x1, y1, x2, y1 + tickLen);
                    g.drawLine(x1, y2 - tickLen, x2, y2);
                }
                if (m_OrdinalSectionLabels && m_ShowNumbers) {
                    if (paintCrossLabel(g, m_FocusCross- i + 1, x1, y1, prevX, labelColor)) {
                        prevX = x1 + 4;
                    }
                }
            }
        }

        int nextCnt = m_VisibleCrossCnt - m_FocusCross;
        for (int i = 1; i < nextCnt; i++) {
            int slice = middle + (int) (i * m_CrossDistance + 0.5);
            if (mirror) {
                slice = middle - (int) (i * m_CrossDistance + 0.5);
            }
            if (slice < m_Width) {
                x1 = x2 = (int) (slice * scale) + xOffset;
                if (m_ShowCross && m_ShowAllCross) {
                    g.drawLine(x1, y1, x2, y2);
                } else {
                    g.drawLine(x1, y1, x2, y1 + tickLen);
                    g.drawLine(x1, y2 - tickLen, x2, y2);
                }
                if (m_OrdinalSectionLabels && m_ShowNumbers) {
                    if (paintCrossLabel(g, m_FocusCross + i + 1, x1, y1, prevX, labelColor)) {
                        prevX = x1 + 4;
                    }
                }
            }
        }
    }

    /**
     * Paints a crossing number just right of the line top, unless it lies within 9 pixels of the
     * last painted one. Returns whether it was painted.
     */
    private boolean paintCrossLabel(Graphics2D g, int cross, int x, int y, int prevX, Color color) {
        boolean paint = false;

        String str = "" + cross;
        if (prevX < 0) {
            paint = true;
        } else {
            int dist = Math.abs(prevX - x);
            if (dist > 9) {
                paint = true;
            }
        }
        if (paint) {
            CubeOrientation.paintOrdinalText(g, str, x - 3, y + 15, color);
        }
        return paint;
    }

    /**
     * Draws the axial and crossing lines with a 1-pixel stroke. It shows the HU readout near the
     * bottom right while the mouse is over the screen view, and draws the section label.
     */
    @Override
    public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean hideList[]) {
        m_Painter.getHeight();
        m_Painter.getWidth();
        if (!m_ClearView) {
            g.setStroke(new BasicStroke(1.0f));
            paintAxials(g, scale, xOffset, yOffset, print, color);
            paintCrossingSections(g, scale, xOffset, yOffset, print, color);

            String scaleStr = ResImg3D.L_SCALE + " " + m_ValueFormat.format(m_ScaleFactor);

            if (!print) {
                if (m_MouseOn) {
                    
                    CubeOrientation.paintHUText(g, m_HU, m_Painter.getWidth() - 61, m_Painter.getHeight() - 31);
                }
            }

            if (m_ShowNumbers && m_Slice >= 0) {
                g.setColor(Color.WHITE);

                String str = "" + m_ValueFormat.format(m_PanoramicLabel);
                boolean noLable = false;
                if (m_OrdinalSectionLabels) {
                    // The ordinal or full-range number replaces the position value only when
                    // several panels are visible or a full-range print runs.
                    if (m_VisibleCnt > 1 || m_FullRangePrint) {
                        if (m_FullRangePrint) {
                            str = "" + m_FullRangePrintPosition;
                        } else {
                            str = "" + m_OrdinalLabel;
                        }
                    }
                } else {
                    noLable = true;
                }

                if (!noLable) {
                    int scw = g.getFontMetrics().stringWidth(scaleStr);
                    int strw = g.getFontMetrics().stringWidth(str);

                    int yPos;
                    int xPos;
                    if (print) {
                        int wid = m_Width;
                        yPos = 15 + yOffset;
                        // When printing, the label is right-aligned inside the image. On screen it
                        // goes to the top right, unless the label and scale text leave under 20
                        // pixels. For example, width 200 with widths 120 and 70 leaves 10, so the
                        // label moves to the left on a second row.
                        xPos = xOffset + (int) (wid * scale + 0.5) - 8 - strw;
                    } else {
                        int wid = m_Painter.getWidth();
                        yPos = 17;
                        xPos = wid - 8 - strw;
                        if (wid - scw - strw < 20) {
                            xPos = 8;
                            yPos += 17;
                        }
                    }
                    CubeOrientation.paintOrdinalText(g, str, xPos, yPos, m_Color);
                }
            }
        }
    }

    /**
     * Position of the current section index times the pixel size, divided by ten.
     */
    public double getPanoramaPosition() {
        return m_PixelSize_mm * m_Slice / 10.0;
    }

    /**
     * Size of the cached overlay image, used to detect when it must be reallocated.
     */
    int m_PlanImageWidth = -1;
    int m_PlanImageHeight = -1;

    static int[] m_ClearBufferInt = null;

    BufferedImage m_OrigPlanImage = null;

    int m_OldWidth;
    int m_OldHeight;

    /**
     * Buffers for slice generation. m_ResultBuffer holds sampled values and m_SharpenBuffer an
     * unsharpened copy, with m_LastSharpen recording the level applied to the result.
     */
    short[] m_FetchBuffer;
    int[] m_ResultBuffer;
    int[] m_ClearBufferRe;
    short[] m_ClearBufferShort;

    int[] m_SharpenBuffer;
    int m_LastSharpen;

    /**
     * Composes implants, nerves, surfaces and annotations into a transparent ARGB image covering
     * rows 0 to m_MaxZ, then draws the part from m_MinZ down at the image offset. When printing,
     * the print scale replaces m_ScaleFactor for the duration of the call.
     */
    @Override
    public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
        double oldscale = m_ScaleFactor;
        if (print) {
            m_ScaleFactor = SlicePanel.m_PrintScale;
        }

        boolean measuring = false;
        if (m_CurrentActionMode == 3 || m_CurrentActionMode == 4) {
            measuring = true;
        }

        int pw = (int) (m_Width * m_ScaleFactor + 0.5);
        int ph = (int) (m_MaxZ * m_ScaleFactor + 0.5);

        if (m_ClearView && !measuring) {
        	
        } else {
            if (pw <= 0 || ph <= 0) {
                return;
            }

            // The overlay image is reallocated on a size change. Otherwise it is cleared by
            // copying the shared clear buffer, which is replaced by a new zero-filled array
            // whenever it is too small.
            if (m_OrigPlanImage == null || pw != m_PlanImageWidth || ph != m_PlanImageHeight) {
                m_OrigPlanImage = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
                m_PlanImageWidth = pw;
                m_PlanImageHeight = ph;
            } else {
                if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < m_PlanImageWidth * m_PlanImageHeight) {

                    synchronized (SlicePanel.synchObj) {
                        SlicePanel.m_ClearBufferInt = new int[m_PlanImageWidth * m_PlanImageHeight];
                    }
                }
                int[] data = ((DataBufferInt) m_OrigPlanImage.getRaster().getDataBuffer()).getData();
                System.arraycopy(SlicePanel.m_ClearBufferInt, 0, data, 0, data.length);

            }
            m_PlanImage = m_OrigPlanImage;
            
            // Rows above m_MinZ are cut off. Example: scale 2, m_MinZ 10, m_MaxZ 110 gives rows 20
            // to 220, a sub-image 199 rows tall.
            int cMin = (int) (m_ScaleFactor * m_MinZ + 0.5);
            int cMax = (int) (m_ScaleFactor * m_MaxZ + 0.5);

            AffineTransform old = g2.getTransform();

            Shape origc = g2.getClip();
            int cx = xPos;
            if (cx < 0) {
                cx = 0;
            }
            int cy = yPos;
            if (cy < 0) {
                cy = 0;
            }
            int cw = pw;
            if (cw > m_Painter.getWidth() - cx) {
                cw = m_Painter.getWidth() - cx;
            }
            int ch = (cMax - cMin);
            if (ch > m_Painter.getHeight() - cy) {
                ch = m_Painter.getHeight() - cy;
            }

            // Clipping to the visible image area applies to the screen only, so printing draws the
            // whole overlay.
            if (!print) {
                g2.setClip(cx, cy, cw, ch);
            }

            int yoff = 0;
            if (cMin > 0) {
                yoff = -cMin;
            }
            
            if (cMin > 0) {
                g2.setTransform(old);
            }

            if (m_ShowImplants) {
                paintImplants(print, color);
            }

            if (m_ShowNerves) {
                paintNerves(print, color);
            }
            paintSurfaceOverlays(print, color);
            
            if (m_ShowAnnotations) {
                paintAnnotations(print, color);
            }

            BufferedImage subImage
                    = m_PlanImage.getSubimage(0, cMin, m_PlanImage.getWidth(), (int) (cMax - cMin - 0.5));
            
            g2.drawImage(subImage, xPos, yPos, null);
            g2.setClip(origc);
        }

        if (print) {
            m_ScaleFactor = oldscale;
        }
    }

    /**
     * Returns the orientation with the in-plane vectors, from which other code can derive labels.
     */
    @Override
    public Object[] getOrientationInfo() {
        return new Object[]{m_Orientation, m_RotUnitWidth, m_RotUnitHeight};
    }

    /**
     * Places labels[0] at the right and labels[1] at the left of the bottom edge; cornerX and
     * cornerY select a cell in a grid of that width and height. Each label is drawn black, offset
     * 2 pixels as a shadow, then white, and the original font is restored.
     */
    @Override
    public void paintOrientationLabels(Graphics2D g2, int cornerX, int cornerY, int width, int height, boolean paintLeft, boolean paintRight) {
         if (!m_ClearView) {   
             int heightPos = cornerY * height + height - 6;
             int leftWidthPos = cornerX * width;
             int rightWidthPos = cornerX * width + width;
             String[] labels = m_Orientation.getLabels(m_RotUnitWidth);
             Font f = g2.getFont();
             g2.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_OrientationLabelSize));

             if (paintRight) {
                 g2.setColor(Color.BLACK);
                 g2.drawString(labels[0], rightWidthPos - 13, heightPos + 2);
                 g2.setColor(Color.WHITE);
                 g2.drawString(labels[0], rightWidthPos - 15, heightPos);
             }
             if (paintLeft) {
                 g2.setColor(Color.BLACK);
                 g2.drawString(labels[1], leftWidthPos + 15, heightPos + 2);
                 g2.setColor(Color.WHITE);
                 g2.drawString(labels[1], leftWidthPos + 13, heightPos);
             }
             g2.setFont(f);
         }
     }

    /**
     * Draws every length, angle, text and ROI into the overlay image, using x direction -1 when
     * mirrored.
     */
    protected void paintAnnotations(boolean print, boolean color) {
        
        for (int i = 0; i < m_Lengths.size(); i++) {
            Length2D length2d = m_Lengths.get(i);
            length2d.drawOnImage(m_PlanImage, (m_Mirrored ? -1 : 1), 1, print, m_ScaleFactor, color, false);
        }

        for (int i = 0; i < m_Angles.size(); i++) {
            Angle2D angle2d = m_Angles.get(i);
            angle2d.drawOnImage(m_PlanImage, (m_Mirrored ? -1 : 1), 1, print, m_ScaleFactor, color, false);
        }

        for (int i = 0; i < m_Texts.size(); i++) {
            Text2D text2d = m_Texts.get(i);
            text2d.drawOnImage(m_PlanImage, (m_Mirrored ? -1 : 1), 1, print, m_ScaleFactor, color, false);
        }

        for (int i = 0; i < m_2DROIs.size(); i++) {
            ROI2D roi2d = m_2DROIs.get(i);
            roi2d.drawOnImage(m_PlanImage, (m_Mirrored ? -1 : 1), 1, print, m_ScaleFactor, color, false);
        }
    }

  
    /**
     * Draws either rulers or a plain frame in the panel colour, or white when drawing in grey.
     * Rulers need a positive pixel size and an image. mmUnit is screen pixels per millimetre, e.g.
     * scale 2 at 0.25 mm per pixel gives 8.
     */
    public void paintScale(Graphics2D g, double scale, int margin, int width, int height, boolean print, boolean color) {
        if (!m_ClearView) {
            if (color) {
                g.setColor(m_Color);
            } else {
                g.setColor(Color.WHITE);
            }

            if (!m_ClearView) {
                if (m_ShowRulers) {
                    int y1, y2, x1, x2;
                    if (print) {
                        y1 = margin - 1;
                        y2 = height + margin - 1;                                
                        x1 = margin - 1;                                         
                        x2 = width + margin - 1;                                 

                        g.drawLine(x1, y1, x1, y2);
                        g.drawLine(x1, y1, x2, y1);
                        g.drawLine(x2, y1, x2, y2);
                        g.drawLine(x1, y2, x2, y2);
                    } else {
                        y1 = 0;
                        y2 = height - BORDER;
                        x1 = BORDER;
                        x2 = width - BORDER;

                        g.drawLine(x1, y1, x1, y2);
                        g.drawLine(x1, y2, x2, y2);
                    }

                    double mmUnit = -1.0;
                    if (m_PixelSize_mm > 1.0e-6) {
                        mmUnit = m_ScaleFactor * (1.0 / m_PixelSize_mm);
                    }
                    if (mmUnit > 0.0 && m_Image != null) {
                        int w = (int) (m_Image.getWidth() * m_ScaleFactor);
                        int h = (int) (m_Image.getHeight() * m_ScaleFactor);

                        // m_Xoffset is negative when zoomed into the image
                        if (m_Xoffset < 0) {
                            // When zoomed in, xv is the number of millimetres scrolled off the
                            // left. The ruler starts at its rounded value, shifted by the tenths
                            // left over.
                            double xv = -1 * m_Xoffset / mmUnit;
                            int xValPos = (int) (xv + 0.5);
                            int firstTick = (int) ((xValPos - xv) * 10.0);

                            paintScaleX(g, xValPos, firstTick, m_Painter.getHeight() - 2 * BORDER, w, 1.0, color, mmUnit, false);
                        } else {
                            paintScaleX(g, 0, m_Xoffset, m_Painter.getHeight() - 2 * BORDER, w, 1.0, color, mmUnit, false);

                        }


                        // m_Yoffset is negative when zoomed into the image
                        double yv = (m_Height*m_PixelSize_mm);
                        if (m_Yoffset < 0) {
                            // The vertical ruler counts down from the full height in millimetres.
                            // A negative offset removes the part scrolled off the top.
                            yv = yv + (m_Yoffset / mmUnit);
                            int yValPos = (int) (yv + 0.5);
                            int firstTick = (int) ((yv - yValPos) * 10.0);
                            paintScaleY(g, yValPos, BORDER, firstTick, m_Painter.getHeight() - 2 * BORDER, 1.0, color, mmUnit, false);                         
                        } else {
                            int yValPos = (int) (yv + 0.5);
                            paintScaleY(g, yValPos, BORDER, m_Yoffset, h, 1.0, color, mmUnit, false);
                        }
                    }
                } else {
                    int y1, y2, x1, x2;
                    y1 = BORDER - 1;
                    y2 = height - BORDER;
                    x1 = BORDER - 1;
                    x2 = width - BORDER;

                    g.drawLine(x1, y1, x1, y2);
                    g.drawLine(x1, y1, x2, y1);
                }
            }
        }
    }

    /**
     * Reports an image only when sections exist and both the width and the height are non-zero.
     */
    public boolean imageAvailable() {

        boolean available = true;

        if (m_RotSections.size() > 0) {
            available = true;
        } else {
            available = false;
        }

        if (m_Width == 0 || m_Height == 0) {
            available = false;
        }
        
        return available;
    }

    /**
     * Samples the full volume depth instead of the current row range.
     */
    public BufferedImage getFullSizeImage() {
        return getSliceAsBufferedImage(true, false, false, true);
    }

    /**
     * Computes ROI statistics in the volume. The ROI's data-space position becomes a volume point,
     * subtracting m_MinZ because m_RotCorner already contains it. The first result is passed both
     * to the standard deviation call and to setStatistics together with the two integer results.
     */
    protected void calculateHUStatistics(ROI2D roi) {
        RxVector3 corner = m_RotCorner.add(m_RotUnitWidth.scale(roi.getX())).add(m_RotUnitHeight.scale(roi.getY() - m_MinZ));

        if (roi.getType() == 7) {
            double[] res = m_ImageController.getRectangularHU(corner, m_RotUnitWidth, m_RotUnitHeight, roi.getWidth(), roi.getHeight());
            double std = m_ImageController.getRectangularHUStd(corner, m_RotUnitWidth, m_RotUnitHeight, roi.getWidth(), roi.getHeight(), res[0]);
            roi.setStatistics(res[0], std, (int) res[1], (int) res[2]);
        } else if (roi.getType() == 8) {
            double[] res = m_ImageController.getEllipticalHU(corner, m_RotUnitWidth, m_RotUnitHeight, roi.getWidth(), roi.getHeight());
            double std = m_ImageController.getEllipticalHUStd(corner, m_RotUnitWidth, m_RotUnitHeight, roi.getWidth(), roi.getHeight(), res[0]);
            roi.setStatistics(res[0], std, (int) res[1], (int) res[2]);
        }
    }

    /**
     * With wysiwyg, renders the on-screen view into a panel-sized ARGB image without the scale
     * text. Otherwise it returns the last RGB slice, sampling one if none exists yet.
     */
    @Override
    public BufferedImage getImage(boolean wysiwyg) {
        if (wysiwyg) {
            BufferedImage bi = new BufferedImage(m_Painter.getWidth(), m_Painter.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = bi.createGraphics();
            paintPanel(g2d, false);
            return bi;
        } else {
            if (m_LastImage == null) {
                return getSliceAsBufferedImage(true, false, false, false);
            } else {
                return m_LastImage;
            }
        }
    }

    /**
     * 12-bit grayscale variant. With wysiwyg it redraws the scaled slice and the non-colour
     * overlays at the current offsets.
     */
    @Override
    public BufferedImage getImage16(boolean wysiwyg) {
        if (wysiwyg) {
            int imagew = m_Image.getWidth();
            int imageh = m_Image.getHeight();

            int imagews = (int) (imagew * m_ScaleFactor);
            int imagehs = (int) (imageh * m_ScaleFactor);
            
            BufferedImage gbi = ImageTools.createGrayscaleImage(m_Painter.getWidth(), m_Painter.getHeight(), 12);
            Graphics2D g2 = gbi.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.drawImage(getSliceAsBufferedImage(true, true, false, false), m_Xoffset, m_Yoffset, imagews, imagehs, null);
            paintScale(g2, m_ScaleFactor, BORDER, m_Painter.getWidth(), m_Painter.getHeight(), false, false);
            paintAccessories(g2, m_Xoffset, m_Yoffset, false, false);
            paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, false, null);
            paintOrientationLabels(g2, 0, 0, m_Painter.getWidth(), m_Painter.getHeight(), true, true);
            g2.dispose();
            return gbi;
        } else {
            return getSliceAsBufferedImage(true, true, false, false);
        }
    }

    /**
     * Samples the section into m_ResultBuffer, sharpens it, and fills either a 12-bit grayscale
     * image or an RGB image through the lookup table. Buffers are reallocated on size changes,
     * which also forces a resample. A resample also happens when old data is not requested or was
     * invalidated; otherwise only sharpening and the mapping are redone.
     */
    public BufferedImage getSliceAsBufferedImage(boolean interpolate, boolean getShorts, boolean useOldData, boolean fullSize) {

        RxVector3[] ov = getOffsets(interpolate);
        int height = m_Height;
        if (fullSize) {
            height = m_ImageController.getSizeZ();
        }

        BufferedImage image = null;
        if (getShorts) {
            image = ImageTools.createGrayscaleImage(m_Width, height, 12);
            if (m_ResultBuffer == null || m_OldWidth != m_Width || m_OldHeight != height) {
                m_ResultBuffer = new int[m_Width * height];
                m_LastImage = null;

                if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < m_Width * height) {

                    synchronized (SlicePanel.synchObj) {
                        SlicePanel.m_ClearBufferInt = new int[m_Width * height];
                    }
                }
                useOldData = false;
            }
        } else {
            if (m_LastImage == null || m_OldWidth != m_Width || m_OldHeight != height) {
                image = new BufferedImage(m_Width, height, BufferedImage.TYPE_INT_RGB);
                m_ResultBuffer = new int[m_Width * height];

                if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < m_Width * height) {

                    synchronized (SlicePanel.synchObj) {
                        SlicePanel.m_ClearBufferInt = new int[m_Width * height];
                    }
                }
                useOldData = false;
            } else {
                image = m_LastImage;
            }
        }

        m_OldWidth = m_Width;
        m_OldHeight = height;

        int ni = ov.length;

        if (!useOldData || m_OldDataInvalid) {
            m_OldDataInvalid = false;

            System.arraycopy(SlicePanel.m_ClearBufferInt, 0, m_ResultBuffer, 0, m_ResultBuffer.length);

            RxVector3 corner = new RxVector3(m_RotCorner);
            // For a full-size image, the corner moves back up by m_MinZ rows so that sampling
            // starts at the first volume row.
            if (fullSize) {
                corner = m_RotCorner.sub(m_RotUnitHeight.scale(m_MinZ));
            }

            // One pass runs per slab offset. Only the RGB path can be aborted between passes.
            for (int j = 0; j < ni; j++) {
                m_ImageController.getSlicePixels(m_ResultBuffer, m_Width, height, corner.add(ov[j]), m_RotUnitWidth, m_RotUnitHeight, interpolate, true);
                if (regenAbortRequested && !getShorts) {
                    regenAbortRequested = false;
                    return null;
                }
            }

            // The buffer is divided by the pass count using integer division, e.g. 3 passes divide
            // each value by 3.
            if (ni > 1) {
                for (int i = 0; i < m_ResultBuffer.length; i++) {
                    m_ResultBuffer[i] = m_ResultBuffer[i] / ni;
                }
            }
            // Resetting the applied level after fresh sampling ensures new data gets sharpened,
            // and the unsharpened copy is saved first.
            m_LastSharpen = 0;

            int sharpen = m_CubeContainer.m_ImageController.getSharpen();
            if (sharpen != 0) {
                if (m_SharpenBuffer == null || m_SharpenBuffer.length < m_ResultBuffer.length) {
                    m_SharpenBuffer = new int[m_ResultBuffer.length];
                }
                System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
            }
        }

        int sharpen = m_CubeContainer.m_ImageController.getSharpen();
        if (sharpen != 0 && (m_SharpenBuffer == null || m_SharpenBuffer.length < m_ResultBuffer.length)) {
            m_SharpenBuffer = new int[m_ResultBuffer.length];
            System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
        }

        // Sharpening always starts from the unsharpened copy and runs only when the level changed.
        // This keeps repeated calls from compounding the effect.
        if (m_LastSharpen != sharpen) {
            if (m_LastSharpen == 0) {
                System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
            }
            sharpenSlice(sharpen, m_SharpenBuffer, m_ResultBuffer, m_Width, height);
        }

        m_LastSharpen = sharpen;

        int[] lookupTable = m_ImageController.getRGBLookupTable();

        int[] bts = null;
        short[] btsS = null;

        int val;

        if (getShorts) {
            btsS = ImageTools.getArray16(image);

            for (int i = 0; i < btsS.length && i < m_ResultBuffer.length; i++) {
                // Values are clamped to 4095, the 12-bit maximum, e.g. 5000 becomes 4095.
                if ((short) (m_ResultBuffer[i]) < 4095) {
                    btsS[i] = (short) (m_ResultBuffer[i]);

                } else {
                    btsS[i] = 4095;
                }
            }
            
        } else {
            bts = ImageTools.getArray24(image);
            
            for (int i = 0; i < bts.length && i < m_ResultBuffer.length; i++) {
                val = m_ResultBuffer[i];
                // Lookup indices are clamped to 0 through the last table entry.
                if (val < 0) {
                    val = 0;
                }
                if (val >= lookupTable.length - 1) {
                    val = lookupTable.length - 1;
                }
                bts[i] = lookupTable[val];
            }
        }



        if (!getShorts) {
            m_LastImage = image;
        }

        return image;
    }

    /**
     * Returns offsets along the section normal for slab averaging. The depth is thickness divided
     * by pixel size, rounded; e.g. depth 4 gives steps -2 to 1 and depth 5 gives -2 to 2. Without
     * interpolation, or with a depth under 2, a single zero offset is returned.
     */
    private RxVector3[] getOffsets(boolean interpolate) {
        int depth = (int) (m_Thickness / m_PixelSize_mm + 0.5);

        if (!interpolate || depth < 2) {
            RxVector3[] t = {new RxVector3(0.0, 0.0, 0.0)};
            return t;
        }

        double[] k = new double[depth];
        int n = 0;
        int min = -depth / 2;
        int max = depth / 2;
 
        if (depth % 2 == 0) {
            max = max - 1;
        }

        for (int i = min; i <= max; i++) {
            k[n++] = i;
        }

        RxVector3[] t = new RxVector3[depth];
        RxVector3 x = m_RotUnitWidth;
        RxVector3 y = m_RotUnitHeight;
        RxVector3 cross = RxVector3.crossProduct(x, y);
        for (int i = 0; i < t.length; i++) {
            t[i] = cross.scale(k[i]);
        }

        return t;
    }

    @Override
    public void regenerate(boolean interp) {
        regenerate(interp, false);
    }

    /**
     * Skips work when no volume image exists or the size is zero. A null result from an aborted
     * pass leaves the previous image displayed.
     */
    public void regenerate(boolean interp, boolean useOldData) {
        if (!m_ImageController.imageAvailable() || m_Width == 0 || m_Height == 0) {
            return;
        }

        BufferedImage t = getSliceAsBufferedImage(true, false, useOldData, false);
        if (t != null) {
            m_Image = t;
            m_Painter.repaint();
        }
    }

    private Point convertTo2D(Point3d pnt) {
        return null;
    }

    /**
     * Converts the spacing back from pixels to millimetres.
     */
    @Override
    public double getDistance() {
        return m_Distance * m_PixelSize_mm;
    }

    @Override
    public double getFullRangeInMM() {
        return m_RotSections.size() * m_PixelSize_mm;
    }

    /**
     * Tests data coordinates that include m_MinZ, i.e. x from 0 to m_Width-1 and y from m_MinZ to
     * m_MinZ + m_Height - 1.
     */
    @Override
    protected boolean pointInsideImage(Point pnt) {
        if (pnt.x >= 0 && pnt.x < m_Width && pnt.y >= m_MinZ && pnt.y < m_Height+m_MinZ) {
            return true;
        } else {
            return false;
        }
    }
    
    protected boolean pointInsideImage(double x, double y) {
        if (x >= 0 && x < m_Width && y >= m_MinZ && y < m_Height+m_MinZ) {
            return true;
        } else {
            return false;
        }
    }
}
