/*
 * Draws the axial slice of the TMJ module and overlays it with the left and right PA and
 * cross-section lines, measurement annotations, implants, nerves and rulers. It also lets the user
 * draw a new PA curve or drag an existing one. Slice-model events copy state into fields: section
 * point lists, widths, spacings (millimetres divided by pixel size), current indices, grid counts
 * and focus, and highlights. Repainting then draws a cached background, and paintCursors calls
 * paintSections, which calls paintSectionLabel, to draw those lines. Mouse presses pick either an
 * annotation or the middle PA section, drags rotate or translate it through the action controller,
 * and the release commits the change. The PA2D curve editors exist only after action events 49 or
 * 50 put the panel into drawing modes 12 or 13.
 */
package torrotor.tmj;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.Implant2D;
import torrotor.implant.ImplantModel;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AnnotationModel;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceView;
import torrotor.panoramic.SplineModel;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;

public class AxialTMJSlicePanel extends AbstractSlicePanel implements ActionModeChangeListener, SliceChangeListener, IPrintablePanel, IScrollablePanel {

    /**
     * Side codes passed to paintSections. Its colour choice relies on both cross-section codes
     * being greater than RIGHTPA, so keep that order if they are renumbered.
     */
    private int LEFTPA = 1;
    private int RIGHTPA = 2;
    private int LEFTSEC = 3;
    private int RIGHTSEC = 4;
    /**
     * When true, a new PA curve on one side gets its minimum and maximum length set to the other
     * side's PA width, if that width is nonzero. Action event 51 toggles it.
     */
    private boolean m_Locked = true;
    /**
     * Set by handleModelessPress when activatePA hits a middle PA section. While true, drags
     * rotate or translate that PA through the action controller instead of the cube.
     * handleMouseRelease clears it after PAEditDone.
     */
    private boolean m_TMJEdit = false;
    private boolean m_MouseModeChange = false;
    /**
     * Replaced with an empty list when cube 0 is reset through slice event 20.
     */
    protected ArrayList<ArrayList<RxVector3[]>> m_Vec3Splines;
    protected int m_CurrentPanoramic;
    protected double m_PanoramicDistance;
    /**
     * Becomes true on slice event 18. paintPanel draws nothing but the black fill until then.
     */
    private boolean m_DataAvailable = false;

    /**
     * Editors for a PA curve being drawn. A new one is built each time action event 50 (right) or
     * 49 (left) switches drawing on. The press, drag, release and paint code for modes 13 and 12
     * dereferences these editors directly, so those modes must be entered through those events.
     */
    private PA2D m_RightPA;
    private PA2D m_LeftPA;
    /**
     * Either "R" or "L", as chosen by activatePA. It stays null until the first hit, and getAngle
     * returns 0 for null.
     */
    private String m_CurrentEditable;
    private boolean m_PanoramicDrawing = false;
    private boolean m_PanoramicEditing = false;
    /**
     * paintSections uses element 1 as a second point: the unit vector from element 0 toward it
     * gives the direction of the drawn line. getAngle and activatePA use element 0 of the middle
     * entry as the pivot and hit centre.
     */
    protected ArrayList<RxVector3[]> m_LeftPASections = new ArrayList<>();     // point location, orientation 
    /**
     * Length of each drawn section line and hit radius of activatePA, in image voxel units,
     * because it is compared there with squared distances in those units.
     */
    protected double m_LeftPAWidth = 0;
    /**
     * Spacing between drawn neighbour sections. It is stored in voxels (model millimetres divided
     * by pixel size) and rounded to a whole index step in paintSections.
     */
    protected double m_LeftPADistance;
    /**
     * Index into m_LeftPASections of the section that currently has focus. It is rounded from the
     * model's fractional current slice.
     */
    protected int m_CurrentLeftPA = 1;
    /**
     * Grid panel count and the focused panel index of the matching slice view. paintSections draws
     * focus sections up to and including the current one, and visibleCnt minus focus minus one
     * sections after it.
     */
    protected int m_VisibleLeftPACnt = 1;
    protected int m_FocusLeftPA = 0;
    /**
     * Section index drawn in the highlight colour. -1 matches no index.
     */
    protected int m_HighLightedPAL = -1;

    /**
     * The right PA group mirrors the left PA fields above, filled from the model's "PAR" data.
     */
    protected ArrayList<RxVector3[]> m_RightPASections = new ArrayList<>();
    protected double m_RightPAWidth = 0;
    protected double m_RightPADistance;
    protected int m_CurrentRightPA = 1;
    protected int m_VisibleRightPACnt = 1;
    protected int m_FocusRightPA = 0;
    protected int m_HighLightedPAR = -1;

    /**
     * Cross-section groups default to 5 visible sections with focus 2 (the middle one) until
     * generate or slice event 29 replaces these values.
     */
    protected ArrayList<RxVector3[]> m_LeftSections = new ArrayList<>();
    protected double m_LeftSecWidth = 0;
    protected double m_LeftSecDistance;
    protected int m_CurrentLeftSec = 1;
    protected int m_VisibleLeftSecCnt = 5;
    protected int m_FocusLeftSec = 2;
    protected int m_HighLightedCL = -1;

    protected ArrayList<RxVector3[]> m_RightSections = new ArrayList<>();
    protected double m_RightSecWidth = 0;
    protected double m_RightSecDistance;
    protected int m_CurrentRightSec = 1;
    protected int m_VisibleRightSecCnt = 5;
    protected int m_FocusRightSec = 2;
    protected int m_HighLightedCR = -1;

    /**
     * Toggled by action events 55, 56, 15 and 10. They only control the neighbour lines:
     * paintSections always draws the current line of every non-empty set.
     */
    protected boolean m_ShowPA = true;
    protected boolean m_ShowAllPA = true;
    protected boolean m_ShowCross = true;
    protected boolean m_ShowAllCross = true;

    /**
     * True labels sections by grid position (1..visible count). False labels them by pixel size
     * times index divided by ten, with two decimals.
     */
    protected boolean m_OrdinalSectionLabels = true;

    private double[] splineCatmullPoints;
    /**
     * Upper bound, in voxels, on the length of a newly drawn PA curve, unless locking replaces it
     * with the other side's width.
     */
    private double m_MaxPALenghtVoxels;
    /**
     * Cursor shown while a PA curve is being drawn (modes 12 and 13).
     */
    protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new java.awt.Point(1, 30));
    /**
     * Gates the debug logging in the two event handlers.
     */
    private boolean m_Debug = false; 
    /**
     * Format for the non-ordinal section labels in paintSectionLabel.
     */
    protected DecimalFormat m_ValueFormatTwoDes = new DecimalFormat("0.00");
    protected HashMap<Integer, SplineModel> m_Nerves;
    protected HashMap<Integer, ImplantModel> m_Implants;

    /**
     * Passes the module key and orientation to the base class, then registers with the action
     * controller under the UI key derived from the module key. The panel views along Z with a
     * one-pixel border and starts with generation state off and action mode 0.
     */
    public AxialTMJSlicePanel(CubeOrientation orient, AbstractUI container, ActionController controller,
            ImageController imageController, String moduleKey, Color color) {
        super(controller, imageController, moduleKey, container, 0, orient, true);

        m_CubeContainer = container;
        m_ActionController = controller;
        m_ActionController.addListeningPanel(Constant3D.getUIKey(m_ModuleKey), this);
        m_Dir = CubeOrientation.DIR_Z;
        m_Color = color;
        BORDER = 1;
        m_GenerationState = false;
        m_CurrentActionMode = 0;
        m_Selected = true;
    }

    /**
     * Sizes the view from the orientation: width and height are the volume sizes along the two
     * in-plane directions of Z, and depth is the size along Z. The slice is put at the middle
     * (depth 400 gives slice 200). Zoom is reset to 1 before the scale is recomputed.
     */
    public void setDefaultSize() {
        m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
        m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
        m_Depth = m_Orientation.getSize(m_Dir);
        m_Slice = m_Depth / 2;
        m_ZoomFactor = 1.0;
        setScale();
    }

    /**
     * Copies the complete TMJ state from the slice model. If the painter has no area yet it
     * returns before touching any field, so m_SliceGenerationNeeded stays set and slice event 38
     * retries later.
     */
    protected void generate(Object source, boolean regen) {
        if ((m_Painter.getWidth() <= 0) || (m_Painter.getHeight() <= 0)) {
            return;
        }
        SliceModelTMJ sc = (SliceModelTMJ) source;
        // The pixel size must be read first, because each distance below is divided by it: 1.0 mm
        // at 0.2 mm per pixel gives a spacing of 5 voxels.
        m_PixelSize_mm = sc.getPixelSize();
        m_MaxPALenghtVoxels = sc.getMaximumPAVoxels();
        m_Slice = (int) sc.getCurrentSlice(m_ModuleKey);
        m_Thickness = sc.getThickness(m_Position, m_ModuleKey);
        // setScale needs m_Width and m_Height, which setDefaultSize fills from the orientation
        // when data arrives.
        setScale();
        m_RightPASections = sc.getRightPASections();
        m_RightPAWidth = sc.getRightPASectionWidth();
        m_RightPADistance = sc.getDistance("PAR") / m_PixelSize_mm;
        // Adding 0.5 before the int cast rounds non-negative fractional slices to the nearest
        // index: 3.6 becomes 4 and 3.4 becomes 3.
        m_CurrentRightPA = (int) (sc.getCurrentSlice("PAR") + 0.5);
        m_RightSections = sc.getRightSections();
        m_RightSecWidth = sc.getRightSectionWidth();
        m_RightSecDistance = sc.getDistance("CR") / m_PixelSize_mm;
        m_CurrentRightSec = (int) (sc.getCurrentSlice("CR") + 0.5);

        m_LeftPASections = sc.getLeftPASections();
        m_LeftPAWidth = sc.getLeftPASectionWidth();
        m_LeftPADistance = sc.getDistance("PAL") / m_PixelSize_mm;
        m_CurrentLeftPA = (int) (sc.getCurrentSlice("PAL") + 0.5);
        m_LeftSections = sc.getLeftSections();
        m_LeftSecWidth = sc.getLeftSectionWidth();
        m_LeftSecDistance = sc.getDistance("CL") / m_PixelSize_mm;
        m_CurrentLeftSec = (int) (sc.getCurrentSlice("CL") + 0.5);

        // Each of the four slice views reports how many grid panels it shows and which panel has
        // focus. paintSections needs both to decide how many neighbours to draw on each side of
        // the current section.
        SliceView g = sc.getSliceView("PAL");
        m_VisibleLeftPACnt = g.getGridPanelCnt();
        m_FocusLeftPA = g.getGridFocus();
        g = sc.getSliceView("PAR");
        m_VisibleRightPACnt = g.getGridPanelCnt();
        m_FocusRightPA = g.getGridFocus();
        g = sc.getSliceView("CL");
        m_VisibleLeftSecCnt = g.getGridPanelCnt();
        m_FocusLeftSec = g.getGridFocus();
        g = sc.getSliceView("CR");
        m_VisibleRightSecCnt = g.getGridPanelCnt();
        m_FocusRightSec = g.getGridFocus();
        if (regen) {
            regenerate(true);
        }
        // Cleared even when regen is false, because the copied fields are already current.
        m_SliceGenerationNeeded = false;
    }

    /**
     * Fits the whole slice into the painter at the current zoom, keeping the aspect ratio by
     * taking the smaller of the two axis scales, and centres it. Example: painter 800x600, zoom 1,
     * border 1, slice 400x400 gives wscale 1.995 and hscale 1.495, so the scale is 1.495. The X
     * offset is then (800-2-598)/2+1 = 101 and the Y offset is 1. With zoom above 1 the offsets
     * can turn negative, which paintScale handles. The method returns true only if the factor
     * changed, but the offsets are recomputed every time.
     */
    @Override
    public boolean setScale() {
        boolean scaleChanged = false;
        Dimension size = m_Painter.getSize();
        double wscale = (size.width * m_ZoomFactor - 2 * BORDER) / (double) m_Width;
        double hscale = (size.height * m_ZoomFactor - 2 * BORDER) / (double) m_Height;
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
        m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
        m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;

        return scaleChanged;
    }

    /**
     * Empty override. Selection changes from the container leave m_Selected at the true value the
     * constructor set.
     */
    @Override
    public void setSelected(boolean selected, boolean generationState) {
    }

    /**
     * Returns the screen angle of p around the middle PA section point of the given side, after
     * converting that point to screen pixels. Multiplying by m_HDir and m_WDir makes the angle
     * follow flipped axes. It returns 0 for a null or unknown side or an empty section list, so a
     * drag then produces no rotation.
     */
    protected double getAngle(Point p, String side) {
        if (side == null) {
            return 0;
        }
        if (side.equals("R") && (m_RightPASections.size() > 0)) {
            RxVector3[] pntVec = m_RightPASections.get(m_RightPASections.size() / 2);
            RxVector3 corner = pntVec[0];
            double rx = corner.x * m_ScaleFactor + m_Xoffset;
            double ry = corner.y * m_ScaleFactor + m_Yoffset;
            return Math.atan2((p.y - ry) * m_HDir, (p.x - rx) * m_WDir);
        } else if (side.equals("L") && (m_LeftPASections.size() > 0)) {
            RxVector3[] pntVec = m_LeftPASections.get(m_LeftPASections.size() / 2);
            RxVector3 corner = pntVec[0];
            double rx = corner.x * m_ScaleFactor + m_Xoffset;
            double ry = corner.y * m_ScaleFactor + m_Yoffset;
            return Math.atan2((p.y - ry) * m_HDir, (p.x - rx) * m_WDir);
        }
        return 0;
    }

    /**
     * Hit-tests p, in screen pixels, against the middle PA section of each side, converting it to
     * image units first. A side is hit when the squared distance is at most its squared section
     * width: with width 20, a point 10 voxels away gives 100 ≤ 400. Right is tested first. Left
     * replaces it only if it is also within its own width and either the right list is empty
     * (rdist stays -1) or the left distance is strictly smaller than the right one. When rdist is
     * exactly 0, left is never taken. The chosen side goes into m_CurrentEditable.
     */
    private boolean activatePA(Point p) {
        boolean pntHit = false;
        double rdist = -1;
        if (m_RightPASections.size() > 0) {
            RxVector3[] pntVec = m_RightPASections.get(m_RightPASections.size() / 2);
            RxVector3 corner = pntVec[0];
            // Check if point falls within the section width of the middle section.
            double dx = corner.x - (p.x - m_Xoffset) / m_ScaleFactor;
            double dy = corner.y - (p.y - m_Yoffset) / m_ScaleFactor;
            rdist = dx * dx + dy * dy;
            if (rdist <= m_RightPAWidth * m_RightPAWidth) {
                pntHit = true;
                m_CurrentEditable = "R";
            }
        }
        if (m_LeftPASections.size() > 0) {
            RxVector3[] pntVec = m_LeftPASections.get(m_LeftPASections.size() / 2);
            RxVector3 corner = pntVec[0];
            double dx = corner.x - (p.x - m_Xoffset) / m_ScaleFactor;
            double dy = corner.y - (p.y - m_Yoffset) / m_ScaleFactor;
            double ldist = dx * dx + dy * dy;
            if (ldist <= m_LeftPAWidth * m_LeftPAWidth) {
                if (((rdist > 0) && (ldist < rdist)) || (rdist < 0)) {
                    pntHit = true;
                    m_CurrentEditable = "L";
                }
            }
        }
        return pntHit;
    }

    @Override
    public void handlePopUp(MouseEvent me) {
        if (!m_Attached && m_AllowToolPop) {
            Point p = me.getPoint();
            SwingUtilities.convertPointToScreen(p, m_Painter);
            m_CubeContainer.showPopup(p, this);
        }
    }

    @Override
    public void handleMouseMove(UserActionAdapter e) {
        if (m_ImageController.imageAvailable()) {
            super.handleMouseMove(e);
            Point pnt = e.getPoint();
            int x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
            int y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
            Point3d rotatedPnt = m_Orientation.rotatePoint(new Point3d(x, y, m_Slice));
            m_HU = m_ImageController.getHU3x3(rotatedPnt, m_Dir);
            m_Painter.repaint();
        }
    }

    @Override
    public boolean handleMousePress(UserActionAdapter e) {
        boolean inGear = super.handleMousePress(e);
        if (!inGear) {
            Point pnt = e.getPoint();
            pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
            pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
            if (m_CurrentActionMode == 13) {
                m_RightPA.setMiddlePoint(pnt);
                m_Painter.repaint();
                inGear = true;
            } else if (m_CurrentActionMode == 12) {
                m_LeftPA.setMiddlePoint(pnt);
                m_Painter.repaint();
                inGear = true;
            }
        }
        return inGear;
    }

    @Override
    public boolean handleMouseDrag(UserActionAdapter e) {
        boolean inGear = false;
        Point pnt = e.getPoint();
        pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
        pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
        if (m_CurrentActionMode == 13) {
            m_RightPA.replacePnt(pnt);
            m_Painter.repaint();
            inGear = true;
        } else if (m_CurrentActionMode == 12) {
            m_LeftPA.replacePnt(pnt);
            m_Painter.repaint();
            inGear = true;
        } else if (m_CurrentActionMode == 4) {
            if (m_CurrentLength != null) {
                m_CurrentLength.replaceLastPnt(pnt);
                m_Painter.repaint();
                inGear = true;
            }
        } else if (m_CurrentActionMode == 3) {
            if (m_CurrentAngle != null) {
                m_CurrentAngle.replaceLastPnt(pnt);
                m_Painter.repaint();
                inGear = true;
            }
        }
        // Modes 7 and 8 draw ROIs and are handled in the final branch. Every other mode goes
        // through annotation moving or cube and PA manipulation.
        if ((m_CurrentActionMode != 7) && (m_CurrentActionMode != 8)) {
            // Outside mode 1, and without a PA edit, a drag only moves an attached annotation.
            // Mode 1, or an active PA edit, uses the right button to rotate and the left button to
            // translate.
            if ((m_CurrentActionMode != 1) && !m_TMJEdit) {
                if (m_Attached) {
                    // Move the selected annotation
                    m_Drag = true;
                    m_AttachedObject.move(pnt);
                    m_Painter.repaint();
                    inGear = true;
                }
            } else if (e.isRightDown()) {
                // Rotate the cube
                double a0 = 0;
                double a1 = 0;
                // During a PA edit the angles are measured around the edited PA's middle point.
                // Otherwise the one-argument getAngle supplies the pivot.
                if (m_TMJEdit) {
                    a0 = getAngle(m_LastMousePoint, m_CurrentEditable);
                    a1 = getAngle(e.getPoint(), m_CurrentEditable);
                } else {
                    a0 = getAngle(m_LastMousePoint);
                    a1 = getAngle(e.getPoint());
                }
                double da = a1 - a0;
                if (da != 0.) // rotation has to be done
                {
                    // Brings the step into [-π, π] so that crossing the atan2 seam does not cause
                    // a near full turn. Example: a0 = 3.0 and a1 = -3.0 give -6.0, which becomes
                    // 0.283 after adding 2π.
                    while (da > 2 * Math.PI) {
                        da -= 2 * Math.PI;
                    }
                    while (da < -2 * Math.PI) {
                        da += 2 * Math.PI;
                    }
                    if (da > Math.PI) {
                        da = -2 * Math.PI + da;
                    }
                    if (da < -Math.PI) {
                        da = 2 * Math.PI + da;
                    }

                    // The step is applied with its sign reversed. It rotates the grabbed PA only
                    // if activatePA attached one; otherwise it turns the whole cube around the
                    // viewing direction and marks the cube explored.
                    if (m_TMJEdit && m_Attached) {
                        if (m_CurrentEditable.equals("R")) {
                            m_ActionController.rotateRightPA(-da);
                        } else {
                            m_ActionController.rotateLeftPA(-da);
                        }
                    } else {
                        m_Orientation.rotate(m_Dir, -da, true);
                        m_Orientation.cubeExplored(true);
                    }
                }
                // Stored after every step so that the next drag event measures only the new
                // movement.
                m_LastMousePoint = e.getPoint();
                inGear = true;
            } else if (e.isLeftDown()) {
                // Translate the cube
                double dx = (double) (e.getPoint().x - m_LastMousePoint.x) / m_ScaleFactor;
                double dy = (double) (e.getPoint().y - m_LastMousePoint.y) / m_ScaleFactor;
                if ((dx != 0) || (dy != 0)) {
                    if (m_TMJEdit && m_Attached) {
                        if (m_CurrentEditable.equals("R")) {
                            m_ActionController.translateRight(dx, dy);
                        } else {
                            m_ActionController.translateLeft(dx, dy);
                        }
                    } else {
                        m_Orientation.translate(m_Dir, dx, dy, true);
                        m_Orientation.cubeExplored(true);
                    }
                }
                m_LastMousePoint = e.getPoint();
                inGear = true;
            }
        } else if ((m_Current2DROI != null) && pointInsideImage(pnt)) {
            m_Current2DROI.replaceLastPnt(pnt);
            m_Painter.repaint();
            inGear = true;
        }
        return inGear;
    }

    @Override
    public void handleMouseRelease(UserActionAdapter e) {
        if (m_CurrentActionMode == 13) {
            if (m_RightPA.done()) {
                m_ActionController.setNewPA(m_RightPA);
                m_ActionController.setPADrawingMode(false, true);
            }
            m_MouseModeChange = false;
        } else if (m_CurrentActionMode == 12) {
            if (m_LeftPA.done()) {
                m_ActionController.setNewPA(m_LeftPA);
                m_ActionController.setPADrawingMode(false, false);
            }
            m_MouseModeChange = false;
        } else if (m_CurrentActionMode == 3) {
            if (m_CurrentAngle != null) {
                if (m_CurrentAngle.done()) {
                    m_ActionController.storeAngle(m_CubeContainer.getUIKey());
                    m_MeasuringOn = false;
                }
            }
        } else if ((m_CurrentActionMode == 4) && !m_PolyLength) {
            if (m_CurrentLength != null) {
                if (m_CurrentLength.getCtrlCnt() == 2) {
                    // A two-point length whose label was placed by hand enters label placement on
                    // its first release and is stored only on a later release. Any other two-point
                    // length is stored at once.
                    if (m_CurrentLength.labelIsSetManually() && !m_CurrentLength.isLabelPlacementMode()) {
                        m_CurrentLength.setLabelPlacementMode(true);
                    } else {
                        m_ActionController.storeLength(m_CubeContainer.getUIKey());
                        m_MeasuringOn = false;
                    }
                }
            }
        } else if ((m_CurrentActionMode == 7) || (m_CurrentActionMode == 8)) {
            if (m_Current2DROI != null) {
                if (m_Current2DROI.done()) {
                    calculate2DHUStatistics(m_Current2DROI);
                    // The second argument is true only for mode 7, telling the controller which
                    // ROI kind was drawn.
                    m_ActionController.storeROI(m_ModuleKey, m_CurrentActionMode == 7);
                    m_MeasuringOn = false;
                }
            }
        } else if (m_TMJEdit) {
            m_ActionController.PAEditDone();
            m_TMJEdit = false;
            m_Painter.setCursor(DEFAULT_CURSOR);
        } else if (m_CurrentActionMode == 1) {
            // A rotation or pan in mode 1 that left the cube in the explored state is finalised as
            // turned on release.
            if (m_Orientation.inExploredState()) {
                m_Orientation.cubeTurned(true);
            }
            m_Painter.setCursor(DEFAULT_CURSOR);
        } else if (m_Attached) {
            // Annotation related changes
            if (m_AttachedObject != null) {
                if (m_AttachedObject.moved()) {
                    // The type codes map to annotation classes as follows: 3 length, 4 angle, 5
                    // and 6 text, 7 and 8 ROI. The matching controller update is called only if
                    // the object actually moved.
                    int type = m_AttachedObject.getType();
                    if (type == 3) {
                        m_ActionController.updateLength(m_CubeContainer.getUIKey(), (Length2D) m_AttachedObject);
                    } else if (type == 4) {
                        m_ActionController.updateAngle(m_CubeContainer.getUIKey(), (Angle2D) m_AttachedObject);
                    } else if ((type == 5) || (type == 6)) {
                        m_ActionController.updateText(m_CubeContainer.getUIKey(), (Text2D) m_AttachedObject);
                    } else if ((type == 7) || (type == 8)) {
                        // HU statistics are recomputed after an ROI changes, except for movement
                        // kind 2.
                        if (m_AttachedObject.getMovement() != 2) {
                            calculate2DHUStatistics((ROI2D) m_AttachedObject);
                        }
                        m_ActionController.updateROI(m_CubeContainer.getUIKey(), (ROI2D) m_AttachedObject);
                    }

                }
            }
            m_AttachedObject.setAttached(false);
            m_Painter.setCursor(DEFAULT_CURSOR);
            m_Painter.repaint();
        }
        m_Attached = false;
        m_Drag = false;
    }

    @Override
    public boolean handleModelessPress(UserActionAdapter e) {
        boolean inGear = false;
        if (m_CurrentActionMode != 1) {
            Point pnt = e.getPoint();
            pnt.x -= m_Xoffset;
            pnt.y -= m_Yoffset;
            if ((m_AttachedObject != null) && m_AttachedObject.contains(pnt, m_ScaleFactor, 0) && (e.getClickCount() > 1)) {
                m_AttachedObject.setAttached(false);
                m_Painter.repaint();
                openDialog();
                inGear = true;
            } else {
                activateObject(pnt, e.isShiftDown(), false);
                if (m_Attached) {
                    m_Painter.setCursor(crossHairCursor);
                    inGear = true;
                } else {
                    m_Attached = activatePA(e.getPoint());
                    if (m_Attached) {
                        m_TMJEdit = true;
                        inGear = true;
                    }
                }
            }
        }
        if ((m_CurrentActionMode == 1) || (m_TMJEdit)) {
            if (e.isRightDown()) {
                if (rotateCursor != null) {
                    m_Painter.setCursor(rotateCursor);
                }
            } else if (e.isLeftDown()) {
                if (handCursor != null) {
                    m_Painter.setCursor(handCursor);
                }
            }
        }
        return inGear;
    }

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
            } else {
                m_AnnoGenerationNeeded = true;
            }
        } else if (moduleKey.equals(m_ModuleKey)) {
            if ((id == 8) || (id == 5)) {
                if (isGenerationState()) {
                    m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
                    m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
                    m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
                    m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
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

    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        super.actionModeChangePerformed(event);
        int id = event.getID();
        boolean on = event.on();
        m_ResetScaleCopy = true;
        if (m_Debug) {
            RxLogWriter.LOG.debug("AxialTMJSlicePanel:actionModeChangePerformed id " + id);
        }
        // Id 32 drops back to mode 0 and forgets any attached annotation.
        if (id == 32) {
            m_CurrentActionMode = 0;
            m_PreviousActionMode = m_CurrentActionMode;
            m_AttachedObject = null;
            m_Painter.setCursor(DEFAULT_CURSOR);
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
        } else if (id == 55) {
            m_ShowPA = on;
            m_Painter.repaint();
        } else if (id == 56) {
            m_ShowAllPA = on;
            m_Painter.repaint();
        } else if (id == 15) {
            m_ShowCross = on;
            m_Painter.repaint();
        } else if (id == 10) {
            m_ShowAllCross = on;
            m_Painter.repaint();
        } else if (id == 50) {
            if (on) {
                m_CurrentActionMode = 13;
                m_Painter.setCursor(penCursor);
                double maxLength = m_MaxPALenghtVoxels;
                // The minimum length is 10 mm in voxels: at 0.2 mm per pixel that is 50. When
                // locked, the other side's width becomes both limits, so the two PA curves come
                // out the same length.
                double minLength = 10.0 / m_PixelSize_mm;
                if (m_Locked && m_LeftPAWidth != 0) {
                    minLength = m_LeftPAWidth; // make both PA curves identically long. 
                    maxLength = m_LeftPAWidth;
                }
                m_RightPA = new PA2D(m_ImageController.getPixelSizeMM(), "R", minLength, maxLength);
                // Gives the new curve the slice size in voxels.
                m_RightPA.setDataDimensions(m_Width, m_Height);
            } else {
                m_CurrentActionMode = 0;
                m_Painter.setCursor(DEFAULT_CURSOR);
            }
            m_Painter.repaint();
        } else if (id == 49) {
            if (on) {
                m_CurrentActionMode = 12;
                m_Painter.setCursor(penCursor);
                double maxLength = m_MaxPALenghtVoxels;
                double minLength = 10.0 / m_PixelSize_mm;
                if (m_Locked && m_RightPAWidth != 0) {
                    minLength = m_RightPAWidth; // make both PA curves identically long.
                    maxLength = m_RightPAWidth;
                }
                m_LeftPA = new PA2D(m_ImageController.getPixelSizeMM(), "L", minLength, maxLength);
                m_LeftPA.setDataDimensions(m_Width, m_Height);
            } else {
                m_CurrentActionMode = 0;
                m_Painter.setCursor(DEFAULT_CURSOR);
            }
            m_Painter.repaint();
        } else if (id == 51) {
            m_Locked = on;
            m_Painter.repaint();
        } else if (id == 58) {
            // Full-range printing applies only to the panel at position 0. Turning it on also
            // enables generation; turning it off resets the full-range position to 0.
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
        m_Painter.repaint();
    }

    @Override
    public void sliceChangePerformed(SliceChangeEvent event) {
        super.sliceChangePerformed(event);
        int id = event.getID();
        boolean changeOn = event.getChangeState();
        if (m_Debug) {
            RxLogWriter.LOG.debug("AxialTMJSlicePanel:sliceChangePerformed id " + id);
        }
        if (id == 38) {
            if (isGenerationState() && m_SliceGenerationNeeded) {
                generate(event.getSource(), true);
            }
        } else if (id == 2) {
            String moduleKey = event.getKey();
            if (moduleKey.equals(m_ModuleKey)) {
                SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
                m_Slice = (int) sc.getCurrentSlice(m_ModuleKey);
                m_N2d = null;
                if (isGenerationState()) {
                    // The regenerate flag is true only when the event's change state is false.
                    regenerate(!changeOn);
                } else {
                    m_SliceGenerationNeeded = true;
                }
            }
        } else if (id == 17) {
            SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
            m_Slice = (int) sc.getCurrentSlice(m_ModuleKey);
            // Spacing of the axial slices in voxels. paintCursors uses it to number the slice in
            // full-range printing.
            m_Distance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
            m_N2d = null;
            if (isGenerationState()) {
                regenerate(!changeOn);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 31) {
            // Id 31 moves the current index of one of the four section sets named by the key. Id
            // 35 updates that set's spacing in the same way.
            if (isGenerationState()) {
                SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
                String moduleKey = event.getKey();
                if (moduleKey.equals("PAL")) {
                    m_CurrentLeftPA = (int) (sc.getCurrentSlice("PAL") + 0.5);
                    m_Painter.repaint();
                } else if (moduleKey.equals("PAR")) {
                    m_CurrentRightPA = (int) (sc.getCurrentSlice("PAR") + 0.5);
                    m_Painter.repaint();
                } else if (moduleKey.equals("CL")) {
                    m_CurrentLeftSec = (int) (sc.getCurrentSlice("CL") + 0.5);
                    m_Painter.repaint();
                } else if (moduleKey.equals("CR")) {
                    m_CurrentRightSec = (int) (sc.getCurrentSlice("CR") + 0.5);
                    m_Painter.repaint();
                }
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 35) {
            if (isGenerationState()) {
                SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
                String moduleKey = event.getKey();
                if (moduleKey.equals("PAL")) {
                    m_LeftPADistance = sc.getDistance("PAL") / m_PixelSize_mm;
                    m_Painter.repaint();
                } else if (moduleKey.equals("PAR")) {
                    m_RightPADistance = sc.getDistance("PAR") / m_PixelSize_mm;
                    m_Painter.repaint();
                } else if (moduleKey.equals("CL")) {
                    m_LeftSecDistance = sc.getDistance("CL") / m_PixelSize_mm;
                    m_Painter.repaint();
                } else if (moduleKey.equals("CR")) {
                    m_RightSecDistance = sc.getDistance("CR") / m_PixelSize_mm;
                    m_Painter.repaint();
                }
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 33) {
            if (isGenerationState()) {
                SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
                String sideKey = event.getKey();

                // An empty key updates both sides. Otherwise the last character chooses: "PAR"
                // updates only the right side. A key ending in neither letter changes nothing but
                // the repaint.
                if ((sideKey.isEmpty()) || (sideKey.endsWith("R"))) {
                    m_RightPASections = sc.getRightPASections();
                    m_RightPAWidth = sc.getRightPASectionWidth();
                    m_RightPADistance = sc.getDistance("PAR") / m_PixelSize_mm;
                    m_CurrentRightPA = (int) (sc.getCurrentSlice("PAR") + 0.5);
                    m_RightSections = sc.getRightSections();
                    m_RightSecWidth = sc.getRightSectionWidth();
                    m_RightSecDistance = sc.getDistance("CR") / m_PixelSize_mm;
                    m_CurrentRightSec = (int) (sc.getCurrentSlice("CR") + 0.5);
                }

                if ((sideKey.isEmpty()) || (sideKey.endsWith("L"))) {
                    m_LeftPASections = sc.getLeftPASections();
                    m_LeftPAWidth = sc.getLeftPASectionWidth();
                    m_LeftPADistance = sc.getDistance("PAL") / m_PixelSize_mm;
                    m_CurrentLeftPA = (int) (sc.getCurrentSlice("PAL") + 0.5);
                    m_LeftSections = sc.getLeftSections();
                    m_LeftSecWidth = sc.getLeftSectionWidth();
                    m_LeftSecDistance = sc.getDistance("CL") / m_PixelSize_mm;
                    m_CurrentLeftSec = (int) (sc.getCurrentSlice("CL") + 0.5);
                }

                m_Painter.repaint();
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 18) {
            // This flag is what paintPanel requires before it draws any image.
            m_DataAvailable = true;
            SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
            m_PixelSize_mm = sc.getPixelSize();
            m_MaxPALenghtVoxels = sc.getMaximumPAVoxels();
            m_Slice = (int) sc.getCurrentSlice(m_ModuleKey);
            m_Distance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
            m_Thickness = sc.getThickness(m_Position, m_ModuleKey);
            // setDefaultSize also resets m_Slice to half the depth, replacing the value read from
            // the model above.
            setDefaultSize();
            if (isGenerationState()) {
                regenerate(true);
            } else {
                m_SliceGenerationNeeded = true;
            }
            m_N2d = null;
        } else if (id == 12) {
            // Thickness changes for other modules are ignored.
            if (!m_ModuleKey.equals(event.getKey())) {
                return;
            }
            SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
            m_Thickness = sc.getThickness(m_Position, m_ModuleKey);

            if (isGenerationState()) {
                regenerate(true);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 21) {
            if (isGenerationState()) {
                regenerate(true);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 19) {
            // Only the length, angle and text lists are replaced with empty ones. The ROI list is
            // kept.
            m_Lengths = new Vector<Length2D>();
            m_Angles = new Vector<Angle2D>();
            m_Texts = new Vector<Text2D>();
            m_N2d = null;
            if (isGenerationState()) {
                regenerate(true);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 22) {
            clearAnnotations();
            if (isGenerationState()) {
                regenerate(false);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 20) {
            // Only a reset of cube 0 clears this panel and turns generation off.
            if (event.getCubeId() == 0) {
                resetImage();
                m_GenerationState = false;
                m_Vec3Splines = new ArrayList<ArrayList<RxVector3[]>>();
            }
        } else if (id == 27) {
            // Flips are cleared before resizing. The slice is then read again after
            // setDefaultSize, so the model's value wins over the centred default.
            m_WDir = 1;
            m_HDir = 1;
            setDefaultSize();
            m_N2d = null;
            if (isGenerationState()) {
                SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
                m_RightPASections = sc.getRightPASections();
                m_RightSections = sc.getRightSections();
                m_LeftPASections = sc.getLeftPASections();
                m_LeftSections = sc.getLeftSections();
                m_Slice = (int) sc.getCurrentSlice(m_ModuleKey);
                regenerate(true);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 28) {
            m_ResetScaleCopy = true;
            if (isGenerationState()) {
                setScale();
                regenerate(true);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 29) {
            SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
            String moduleKey = event.getKey();
            // Copies the grid panel count and focus of the named slice view, so the number of
            // drawn neighbours follows that view's layout.
            if (moduleKey.equals("PAL")) {
                SliceView g = sc.getSliceView(moduleKey);
                m_VisibleLeftPACnt = g.getGridPanelCnt();
                m_FocusLeftPA = g.getGridFocus();
                if (isGenerationState()) {
                    m_Painter.repaint();
                }
            } else if (moduleKey.equals("PAR")) {
                SliceView g = sc.getSliceView(moduleKey);
                m_VisibleRightPACnt = g.getGridPanelCnt();
                m_FocusRightPA = g.getGridFocus();
                if (isGenerationState()) {
                    m_Painter.repaint();
                }
            } else if (moduleKey.equals("CL")) {
                SliceView g = sc.getSliceView(moduleKey);
                m_VisibleLeftSecCnt = g.getGridPanelCnt();
                m_FocusLeftSec = g.getGridFocus();
                if (isGenerationState()) {
                    m_Painter.repaint();
                }
            } else if (moduleKey.equals("CR")) {
                SliceView g = sc.getSliceView(moduleKey);
                m_VisibleRightSecCnt = g.getGridPanelCnt();
                m_FocusRightSec = g.getGridFocus();
                if (isGenerationState()) {
                    m_Painter.repaint();
                }
            }
        } else if (id == 37) {
            if (isGenerationState()) {
                SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
                // paintSections compares these indices with each drawn section index. A value that
                // matches no index highlights nothing.
                m_HighLightedPAR = sc.getHighlitedPARSection();
                m_HighLightedPAL = sc.getHighlitedPALSection();
                m_HighLightedCR = sc.getHighlitedCRSection();
                m_HighLightedCL = sc.getHighlitedCLSection();
                m_Painter.repaint();
            }
        }

    }

    @Override
    public void setLayerAdjMode() {
        for (MouseWheelListener lsn : m_Painter.getMouseWheelListeners()) {
            m_Painter.removeMouseWheelListener(lsn);
        }
        if (m_LayerMouseWheelListener == null) {
            m_LayerMouseWheelListener = new MouseWheelListener() {

                @Override
                public void mouseWheelMoved(MouseWheelEvent mwe) {
                    int slice;
                    if (mwe.getWheelRotation() > 0) {
                        slice = m_Slice - 4;
                        if (slice >= 0) {
                            m_ActionController.sliceChange(m_ModuleKey, slice, false);
                        }
                    } else {
                        slice = m_Slice + 4;
                        if (slice < m_Depth) {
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
    public BufferedImage getImage16(boolean wysiwyg) {
        if (wysiwyg) {
            BufferedImage gim = super.getImage16(false);  // Background image unzoomed
            int imagew = gim.getWidth();
            int imageh = gim.getHeight();
            int imagews = (int) (imagew * m_ScaleFactor);
            int imagehs = (int) (imageh * m_ScaleFactor);
            BufferedImage gbi = ImageTools.createGrayscaleImage(m_Painter.getWidth(), m_Painter.getHeight(), 12);
            Graphics2D g2 = gbi.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.drawImage(gim, m_Xoffset, m_Yoffset, imagews, imagehs, null);
            paintScale(g2, m_ScaleFactor, false, false);
            paintAccessories(g2, m_Xoffset, m_Yoffset, false, false);
            paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, false, null);
            paintOrientationLabels(g2, m_Painter.getWidth(), m_Painter.getHeight());
            g2.dispose();
            return gbi;
        }
        return super.getImage16(false);
    }

    @Override
    protected void generateScaleCopy() {
        Graphics2D sg2 = null;
        Graphics2D gsg2 = null;
        int width = m_Painter.getWidth();
        int height = m_Painter.getHeight();
        if ((m_ScaleCopy != null) && (m_ScaleCopy.getWidth() == width) && (m_ScaleCopy.getHeight() == height)) {
            sg2 = m_ScaleCopy.createGraphics();
            sg2.setColor(Color.BLACK);
            sg2.fillRect(0, 0, m_Painter.getWidth(), m_Painter.getHeight());
        } else {
            m_ScaleCopy = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }
        if (sg2 == null) {
            sg2 = m_ScaleCopy.createGraphics();
        }
        sg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        sg2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
        m_ResetScaleCopy = false;
        sg2.drawImage(m_Image, 0, 0, null);
        paintScale(sg2, m_ScaleFactor, false, true);
        sg2.dispose();
    }

    @Override
    public void paintPanel(Graphics g) {
        super.paintPanel(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
        g2.setFont(RomexisLookAndFeel.getFont());
        g2.setColor(Color.BLACK);
        g2.fillRect(0, 0, m_Painter.getWidth(), m_Painter.getHeight());
        if ((m_Image != null) && m_DataAvailable && isGenerationState()) {
            if ((m_ScaleCopy != null) && !m_ResetScaleCopy) {
                g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_ScaleCopy) : m_ScaleCopy, 0, 0, null);
            } else {
                generateScaleCopy();
                g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_ScaleCopy) : m_ScaleCopy, 0, 0, null);
            }
            if (m_CurrentActionMode == 13) {
                if (m_RightPA.done()) {
                    int w = (int) (m_Width * m_ScaleFactor + 0.5);
                    int h = (int) (m_Height * m_ScaleFactor + 0.5);
                    Graphics2D p2d = (Graphics2D) g2.create();
                    p2d.translate(m_Xoffset, m_Yoffset);
                    m_RightPA.drawOnImage(p2d, false, m_ScaleFactor, true);
                    p2d.dispose();
                }
                if (m_LeftPASections.size() > 0) {
                    paintSections(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, LEFTPA);
                }
                if (m_LeftSections.size() > 0) {
                    paintSections(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, LEFTSEC);
                }

            } else if (m_CurrentActionMode == 12) {
                if (m_LeftPA.done()) {
                    int w = (int) (m_Width * m_ScaleFactor + 0.5);
                    int h = (int) (m_Height * m_ScaleFactor + 0.5);
                    Graphics2D p2d = (Graphics2D) g2.create();
                    p2d.translate(m_Xoffset, m_Yoffset);
                    m_LeftPA.drawOnImage(p2d, false, m_ScaleFactor, true);
                    p2d.dispose();
                }
                if (m_RightPASections.size() > 0) {
                    paintSections(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, RIGHTPA);
                }
                if (m_RightSections.size() > 0) {
                    paintSections(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, RIGHTSEC);
                }

            } else if (!m_ClearView) {
                paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
                paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
                if (m_ShowNumbers) {
                    CubeOrientation.paintScaleText(g, m_ScaleFactor, 10, 17);
                }
                paintOrientationLabels(g2, m_Painter.getWidth(), m_Painter.getHeight());
            }
        }
    }

    /**
     * Left empty; drawing for this panel happens in paintPanel.
     */
    public void paintComponent(Graphics g) {
    }

    @Override
    public void paintScale(Graphics2D g, double scale, boolean print, boolean color) {
        if (m_ClearView || !m_ShowRulers) {
            return;
        }
        if (color) {

            g.setColor(getColor());
        } else {
            g.setColor(Color.WHITE);
        }
        int x1;
        int y1;
        int x2;
        int y2;
        if (print) {
            int height = m_ImageController.getSizeY();
            int width = m_ImageController.getSizeX();
            y1 = 0;
            y2 = height - 1;
            x1 = 0;
            x2 = width - 1;
            g.drawLine(x1, y1, x1, y2);
            g.drawLine(x1, y1, x2, y1);
            g.drawLine(x2, y1, x2, y2);
            g.drawLine(x1, y2, x2, y2);
        } else {
            int height = m_Painter.getHeight();
            int width = m_Painter.getWidth();
            y1 = BORDER;
            y2 = height - BORDER;
            x1 = BORDER;
            x2 = width - BORDER;
        }
        // And rulers here
        double mmUnit = -1.0;
        if (m_PixelSize_mm > 0.000001) {
            mmUnit = scale * (1.0 / m_PixelSize_mm);
        }
        if (mmUnit > 0 && m_Image != null) {
            int firstTick;
            int w = m_Image.getWidth();
            int h = m_Image.getHeight();
            // With a negative X offset the left edge lies inside the image. The ruler starts at
            // the hidden width in mm, rounded, and firstTick is the tenths of a millimetre to the
            // first tick. An offset of -100 at 6 px/mm gives 16.67 mm, start value 17 and
            // firstTick 3.
            if (m_Xoffset < 0) {
                double xv = -1 * m_Xoffset / mmUnit;
                int xValPos = (int) (xv + 0.5);
                firstTick = (int) ((xValPos - xv) * 10.);
                paintScaleX(g, xValPos, firstTick, m_Painter.getHeight() - 2 * BORDER, w, 1.0, color, mmUnit, print);
            } else {
                paintScaleX(g, 0, m_Xoffset, m_Painter.getHeight() - 2 * BORDER, w, 1.0, color, mmUnit, print);
            }
            // The Y ruler counts from the image height in mm (400 voxels at 0.25 mm gives 100),
            // and a negative offset subtracts the hidden part: an offset of -60 at 6 px/mm gives
            // 90.
            double yv = (m_Height * m_PixelSize_mm);
            if (m_Yoffset < 0) {
                yv += (m_Yoffset / mmUnit);
                int yValPos = (int) (yv + 0.5);
                firstTick = (int) ((yv - yValPos) * 10.);
                paintScaleY(g, yValPos, BORDER, firstTick, m_Painter.getHeight() - 2 * BORDER, 1.0, color, mmUnit, print);

            } else {
                int yValPos = (int) (yv + 0.5);
                paintScaleY(g, yValPos, BORDER, m_Yoffset, h, 1.0, color, mmUnit, print);
            }
        }
    }

    /**
     * Chooses one section set by side code. labelInEnd is false for RIGHTPA and LEFTSEC and true
     * for the other two. The show flags allow neighbour lines, not the current one. In colour mode
     * cross-sections use sagittal colours and PA sections use panorama colours. The focus colour
     * is used for labels and, when printing, for every line. The highlighted section is always
     * white.
     */
    private void paintSections(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean icolor, int side) {

        double width = 0;
        int current = 1;
        int visibleCnt = 5;
        int focus = 2;
        int highLighted = -1;
        boolean labelInEnd = true;
        boolean showAll = true;
        Color highliteColor = Color.WHITE;
        ArrayList<RxVector3[]> sections;
        double distance;
        if (side == RIGHTPA) {
            sections = m_RightPASections;
            width = m_RightPAWidth;
            distance = m_RightPADistance;
            current = m_CurrentRightPA;
            visibleCnt = m_VisibleRightPACnt;
            focus = m_FocusRightPA;
            highLighted = m_HighLightedPAR;
            labelInEnd = false;
            if (!m_ShowPA) {
                showAll = false;
            } else {
                showAll = m_ShowAllPA;
            }
        } else if (side == LEFTPA) {
            sections = m_LeftPASections;
            width = m_LeftPAWidth;
            distance = m_LeftPADistance;
            current = m_CurrentLeftPA;
            visibleCnt = m_VisibleLeftPACnt;
            focus = m_FocusLeftPA;
            highLighted = m_HighLightedPAL;
            if (!m_ShowPA) {
                showAll = false;
            } else {
                showAll = m_ShowAllPA;
            }
        } else if (side == RIGHTSEC) {
            sections = m_RightSections;
            width = m_RightSecWidth;
            distance = m_RightSecDistance;
            current = m_CurrentRightSec;
            visibleCnt = m_VisibleRightSecCnt;
            focus = m_FocusRightSec;
            highLighted = m_HighLightedCR;
            if (!m_ShowCross) {
                showAll = false;
            } else {
                showAll = m_ShowAllCross;
            }
        } else {
            sections = m_LeftSections;
            width = m_LeftSecWidth;
            distance = m_LeftSecDistance;
            current = m_CurrentLeftSec;
            visibleCnt = m_VisibleLeftSecCnt;
            focus = m_FocusLeftSec;
            highLighted = m_HighLightedCL;
            labelInEnd = false;
            if (!m_ShowCross) {
                showAll = false;
            } else {
                showAll = m_ShowAllCross;
            }
        }
        Color focusColor;
        Color color;
        if (!icolor) {
            focusColor = Color.WHITE;
            color = Color.WHITE;
        } else if (side > RIGHTPA) {
            focusColor = CubeOrientation.SAGITTAL;
            if (print) {
                color = focusColor;
            } else {
                color = CubeOrientation.SECONDARY_SAGITTAL;
            }
        } else {
            focusColor = CubeOrientation.PANORAMA;
            if (print) {
                color = focusColor;
            } else {
                color = CubeOrientation.SECONDARY_PANORAMA;
            }
        }
        // An out-of-range current index is logged and nothing is drawn for this set.
        if (current >= sections.size()) {
            RxLogWriter.LOG.debug("sec cnt " + sections.size() + " width " + width + " dist " + distance + " current "
                    + current + " visible cnt " + visibleCnt + " focus " + focus + " set " + side);
            return;
        }
        g.setColor(focusColor);
        g.setStroke(new BasicStroke(1.0f));
        RxVector3[] pntVec = sections.get(current);
        RxVector3 corner = pntVec[0];
        RxVector3 uw = pntVec[1];
        // Each line is centred on element 0 and runs along the unit direction toward element 1,
        // width long in total. Centre (100,50), direction (1,0) and width 40 give end (80,50) and
        // start (120,50), then scale and offset are applied.
        uw = uw.sub(corner);
        uw = uw.scale(1.0 / uw.len());
        corner = corner.add(uw.scale(-0.5 * width));   // from center
        Point2D.Double end = new Point2D.Double(corner.x * scale + (double) xOffset, corner.y * scale + (double) yOffset);
        corner = corner.add(uw.scale(width));
        Point2D.Double start = new Point2D.Double((int) (corner.x * scale) + (double) xOffset, (int) (corner.y * scale) + (double) yOffset);
        if (current == highLighted) {
            g.setColor(highliteColor);
        } else {
            g.setColor(color);
        }
        g.draw(new Line2D.Double(end, start));
        // The current line gets its own label (focus+1 in ordinal mode) unless ordinal labels are
        // on and only one panel is visible. With no previous position it is always painted.
        if (m_ShowNumbers && ((visibleCnt > 1) || !m_OrdinalSectionLabels)) {
            paintSectionLabel(g, m_OrdinalSectionLabels ? (double) (focus + 1) : (double) current, labelInEnd ? end : start, null, focusColor);
        }
        if (showAll) {
            g.setColor(color);
            Point2D.Double middle = start;
            Point2D.Double previous = start;
            if (labelInEnd) {
                previous = end;
                middle = end;
            }
            // Walks back from the current section, drawing it again at i = 0. The index step is
            // the spacing rounded: current 40, spacing 4.6 and focus 2 give 40, 35 and 30,
            // labelled 3, 2 and 1. Indices outside the list are skipped.
            for (int i = 0; i < focus + 1; i++) {
                int secSlice = current - i * (int) (distance + 0.5);
                if (secSlice < 0 || secSlice >= sections.size()) {
                    continue;
                }
                pntVec = sections.get(secSlice);
                corner = pntVec[0];
                uw = pntVec[1];
                uw = uw.sub(corner);
                uw = uw.scale(1.0 / uw.len());
                corner = corner.add(uw.scale(-0.5 * width));   // from center
                end = new Point2D.Double(corner.x * scale + (double) xOffset, corner.y * scale + (double) yOffset);
                corner = corner.add(uw.scale(width));
                start = new Point2D.Double(corner.x * scale + (double) xOffset, corner.y * scale + (double) yOffset);
                if (secSlice == highLighted) {
                    g.setColor(highliteColor);
                } else {
                    g.setColor(color);
                }
                g.draw(new Line2D.Double(end, start));

                if (m_ShowNumbers) {
                    if (!m_OrdinalSectionLabels) {
                        // Non-ordinal labels use the unrounded spacing (40 - 4.6 = 35.4), while
                        // the drawn index uses the rounded step.
                        paintSectionLabel(g, (double) current - i * distance, labelInEnd ? end : start, previous, focusColor);
                    } else if (visibleCnt > 1) {
                        paintSectionLabel(g, (double) (focus - i + 1), labelInEnd ? end : start, previous, focusColor);
                    }
                    if (labelInEnd) {
                        previous = end;
                    } else {
                        previous = start;
                    }
                }
            }
            // Walks forward for the remaining visible panels: 5 visible with focus 2 gives i = 1
            // and 2, indices 45 and 50, labelled 4 and 5. previous restarts at the current line's
            // label so that label spacing is measured outward from it.
            int nextCnt = visibleCnt - focus;
            previous = middle;
            for (int i = 1; i < nextCnt; i++) {
                int secSlice = current + i * (int) (distance + 0.5);
                if (secSlice >= sections.size()) {
                    continue;
                }
                pntVec = sections.get(secSlice);
                corner = pntVec[0];
                uw = pntVec[1];
                uw = uw.sub(corner);
                uw = uw.scale(1.0 / uw.len());
                corner = corner.add(uw.scale(-0.5 * width));   // from center
                end = new Point2D.Double(corner.x * scale + (double) xOffset, corner.y * scale + (double) yOffset);
                corner = corner.add(uw.scale(width));
                start = new Point2D.Double(corner.x * scale + (double) xOffset, corner.y * scale + (double) yOffset);
                if (secSlice == highLighted) {
                    g.setColor(highliteColor);
                } else {
                    g.setColor(color);
                }
                g.draw(new Line2D.Double(end, start));
                if (m_ShowNumbers) {
                    paintSectionLabel(g, m_OrdinalSectionLabels ? focus + i + 1 : (double) current + i * distance, labelInEnd ? end : start, previous, focusColor);
                    if (labelInEnd) {
                        previous = end;
                    } else {
                        previous = start;
                    }
                }
            }
        }
    }

    /**
     * Builds the label text: the integer part of section, or in non-ordinal mode pixel size times
     * section divided by ten with two decimals (0.25 and 40 give "1.00"). A label is skipped if it
     * would land too close to the previous label position: under 10 pixels for ordinal labels and
     * under 19 pixels otherwise, after rounding the distance. The result reports whether it was
     * painted.
     */
    private boolean paintSectionLabel(Graphics2D g, double section, Point2D.Double position, Point2D.Double previous, Color color) {
        boolean paint = false;
        String str = "" + (int) section;
        if (!m_OrdinalSectionLabels) {
            double lb = m_PixelSize_mm * section / 10.;
            str = "" + m_ValueFormatTwoDes.format(lb);
        }
        if (previous == null) {
            paint = true;
        } else {
            int dist = (int) (position.distance(previous) + 0.5);
            if (m_OrdinalSectionLabels && (dist >= 10)) {
                paint = true;
            } else if (dist >= 19) {
                paint = true;
            }
        }
        if (paint) {
            CubeOrientation.paintOrdinalText(g, str, (int) (position.x - 5), (int) (position.y - 5), color);
        }
        return paint;
    }

    @Override
    public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList) {
        if (!m_ClearView) {
            if (m_RightPASections.size() > 0) {
                paintSections(g, scale, xOffset, yOffset, print, color, RIGHTPA);
            }
            if (m_RightSections.size() > 0) {
                paintSections(g, scale, xOffset, yOffset, print, color, RIGHTSEC);
            }
            if (m_LeftPASections.size() > 0) {
                paintSections(g, scale, xOffset, yOffset, print, color, LEFTPA);
            }
            if (m_LeftSections.size() > 0) {
                paintSections(g, scale, xOffset, yOffset, print, color, LEFTSEC);
            }
            if (m_ShowNumbers && !print && m_MouseOn) {
                CubeOrientation.paintHUText(g, m_HU, m_Painter.getWidth() - 61, m_Painter.getHeight() - 31);
            }
            // Numbers the axial slice for full-range printing as the whole number of spacings
            // below it plus one: slice 47 with spacing 10 gives 5. A zero spacing makes the
            // remainder NaN, so the label reads "1".
            if (m_ShowNumbers && (m_FullRangePrint)) {
                double rem = m_Slice % m_Distance;
                String str = "" + ((int) Math.rint((m_Slice - rem) / m_Distance) + 1);
                int strw = g.getFontMetrics().stringWidth(str);
                Color labelColor = color ? CubeOrientation.AXIAL : Color.DARK_GRAY;
                int x;
                int y;
                if (print) {
                    x = (int) (m_Width * scale + 0.5) + xOffset - 8;
                    y = yOffset + 15;
                } else {
                    x = m_Painter.getWidth() - 8;
                    y = 15;
                }
                CubeOrientation.paintOrdinalText(g, str, x - strw, y, labelColor);
            }
        }
    }

    @Override
    public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
        double oldscale = m_ScaleFactor;
        if (print) {
            m_ScaleFactor = m_PrintScale;
        }
        if (m_ClearView || (m_ScaleFactor <= 0.0)) {
            m_ScaleFactor = oldscale;
            return;
        }
        int w = (int) (m_Width * m_ScaleFactor + 0.5);
        int h = (int) (m_Height * m_ScaleFactor + 0.5);
        Graphics2D p2d = (Graphics2D) g2.create();
        p2d.translate(xPos, yPos);
        if (m_ShowNerves) {
            super.paintNerves(p2d, w, h, print, color, m_ScaleFactor);
        }
        if (!m_ClearView) {
            if (m_ShowImplants) {
                super.paintImplants(p2d, w, h, print, color, m_ScaleFactor, 0);
            }
            paintSurfaceOverlays(p2d, w, h, print, color);
            if (m_ShowAnnotations) {
                paintAnnotations(p2d, print, color);
            }
            Shape origc = g2.getClip();
            g2.setClip(xPos, yPos, w, h);
            paintOverlays(g2, xPos, yPos, m_CubeContainer, m_Orientation, m_ScaleFactor, m_PixelSize_mm, m_Dir, m_Slice, m_Depth, m_WDir, m_HDir, m_coords_checked, color);
            g2.setClip(origc);
        }
        p2d.dispose();
        m_ScaleFactor = oldscale;
    }

    /**
     * Draws every visible implant in m_SI2d with the current scale factor, which is the print
     * scale when called from paintAccessories during printing.
     */
    public void paintSurfaceOverlays(Graphics2D g2, int w, int h, boolean print, boolean color) {
        if (m_SI2d != null) {
            for (int i = 0; i < m_SI2d.size(); i++) {
                Implant2D implant = m_SI2d.get(i);
                if (implant.isVisible()) {
                    implant.drawOnImage(g2, w, h, print, color, m_ScaleFactor, false, 0);
                }
            }
        }
    }

    /**
     * Draws lengths, angles, texts and ROIs in that order, so later kinds appear on top. Only ROIs
     * receive the axis flip directions. All four lists must be non-null here.
     */
    protected void paintAnnotations(Graphics2D g2, boolean print, boolean color) {
        for (int i = 0; i < m_Lengths.size(); i++) {
            Length2D length2d = m_Lengths.get(i);
            length2d.drawOnImage(g2, print, m_ScaleFactor, color, false);
        }
        for (int i = 0; i < m_Angles.size(); i++) {
            Angle2D angle2d = m_Angles.get(i);
            angle2d.drawOnImage(g2, print, m_ScaleFactor, color, false);
        }
        for (int i = 0; i < m_Texts.size(); i++) {
            Text2D text2d = m_Texts.get(i);
            text2d.drawOnImage(g2, print, m_ScaleFactor, color, false);
        }
        for (int i = 0; i < m_2DROIs.size(); i++) {
            ROI2D roi2d = m_2DROIs.get(i);
            roi2d.drawOnImage(g2, m_WDir, m_HDir, print, m_ScaleFactor, color, false);
        }
    }

}
