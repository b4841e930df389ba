/*
 * Shows one axial slice of a volume and lets the user place, select, move, scale and rotate
 * implant, nerve and surface-overlay projections on it, while drawing panoramic curves,
 * cross-section lines and their labels on top. Three listener methods react to slice, action-mode
 * and model events. They refresh the cached 2D projections, section geometry and display flags,
 * then repaint, or set a flag so the work is redone at the next generation. The mouse handlers map
 * screen points into image pixels using m_Xoffset, m_Yoffset and m_ScaleFactor, which setScale
 * computes. They forward the resulting 3D points to the action controller. generate must run
 * first, because it sets the pixel size that every millimetre-to-pixel conversion here divides by.
 */
package torrotor.implant;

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
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ModelChangeEvent3D;
import torrotor.event.SliceChangeEvent;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.AxialSlicePanel;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.panoramic.SliceView;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;

/**
 * Axial slice panel that adds implant and nerve editing on top of the inherited slice display, and
 * listens both to plan model changes and to annotation changes.
 */
public class AxialPlanPanel extends AxialSlicePanel implements ModelChangeListener, AnnotationChangeListener {

    /**
     * Point sets of the cross-sections, indexed by slice position along the arch; a fractional
     * section position is rounded with +0.5 to pick an entry, and each entry is turned into a
     * drawable line by RxMathUtils.createLine.
     */
    protected ArrayList<RxVector3[]> m_Sections = new ArrayList<>();
    /**
     * Section line length in image pixels, from the model's section width divided by the pixel
     * size; for example 20 mm at 0.25 mm per pixel gives 80, and lines drawn in every-fifth mode
     * that are not multiples of five use half of it.
     */
    protected double m_SecWidth = 0.0;
    /**
     * Spacing of the displayed sections as a step in m_Sections indices; 1.0 mm at 0.25 mm per
     * pixel gives 4, so neighbouring drawn sections are four entries apart.
     */
    protected double m_SecDistance;
    /**
     * Millimetre form of the section spacing, kept so paintSectionLabel can print whole-millimetre
     * spacings without a decimal.
     */
    protected double m_SecDistance_mm;
    /**
     * Fractional index of the focused cross-section in m_Sections; paintSections draws nothing
     * while it is negative or rounds to an index past the end of the list.
     */
    protected double m_CurrentSection = 1.0;
    protected boolean m_ShowAllSections = true;
    protected boolean m_ShowSections = true;
    protected boolean m_OrdinalSectionLabels = false;
    protected boolean m_ShowEveryFifth = false;
    protected boolean m_FullCrossec = false;
    private boolean m_ShowTangentCrossSec = false;
    /**
     * Number of sections in the cross-section grid, read from the slice view whose key ends in
     * "C"; the highlighted section is only taken over when this exceeds one.
     */
    protected int m_VisibleSectionCnt = 5;
    /**
     * Grid position of the focused section, counted from zero, so it also equals how many grid
     * sections lie before the focused one.
     */
    protected int m_FocusSection = 2;
    /**
     * m_Sections index drawn in white; -1 matches no index, because section indices start at zero.
     */
    protected int m_HighlightedSection = -1;
    /**
     * Index of the section drawn in magenta while arch mirror mode is on.
     */
    private int m_CrossSectionPeak = -1;
    /**
     * Outline of the implant being placed, held in screen coordinates and re-centred on the mouse
     * at every move; it is null outside the two placing modes.
     */
    private RectangularShape m_ImplantShape;
    private Color m_ImplantColor;
    /**
     * Cursor hidden during implant placement, so the outline drawn in paintPanel is the only
     * position marker; the hotspot is the middle of a 32-pixel image.
     */
    protected final static Cursor emptyCursor = ResImg3D.getCursor("nothing.png", new Point(16, 16));
    /**
     * Rotation applied per right-drag event, pi/20 rad or 9 degrees; only the sign of the
     * horizontal movement matters, not its size.
     */
    private double m_ImplantRotGradient = Math.PI / 20.0;
    private boolean m_ArchMirrorModeOn = false;
    /**
     * Last centric overlay model reported by the plan; setScale reads its centric view width to
     * zoom the centric view.
     */
    private OverlayModel m_CentricModel;
    private double m_ImplantCentricAngle = 0.0;
    private double m_ImplantCentricWidth = 0.0;
    private double m_ImplantCentricHeight = 0.0;

    private final static boolean DEBUG = false;

    /**
     * Passes the controllers to the base class, keeps the action controller and module key for the
     * handlers below, and builds the implant context menu once up front.
     */
    public AxialPlanPanel(CubeOrientation orient, AbstractUI container, ImageController imageController,
            ActionController controller, int position, String moduleKey, Color c) {
        super(orient, container, controller, imageController, position, moduleKey, c);
        m_ActionController = controller;
        m_ModuleKey = moduleKey;

        // Builds the menu that handleModelessPress shows on a right-press over an active implant.
        initRightClickImplantMenu();
    }

    /**
     * Shows the container's tool popup, except in the nerve-editing mode 16 and modes 14 and 15,
     * while an object is attached, or when tool popups are not allowed.
     */
    @Override
    public void handlePopUp(MouseEvent me) {
        if (m_CurrentActionMode != 16
                && m_CurrentActionMode != 15
                && m_CurrentActionMode != 14
                && !m_Attached && m_AllowToolPop) {
            Point p = me.getPoint();
            // The event point is in painter-component coordinates; it is converted in place to
            // screen coordinates before being handed to the container.
            SwingUtilities.convertPointToScreen(p, m_Painter);
            m_CubeContainer.showPopup(p, this);
        }
    }

    /**
     * Base handling runs first; in the placing modes the outline then tracks the mouse while it is
     * over the panel.
     */
    @Override
    public void handleMouseMove(UserActionAdapter e) {
        super.handleMouseMove(e);
        if (m_MouseOn) {
            // implant add or copy mode: the implant outline follows the mouse
            if (m_CurrentActionMode == 17
                    || m_CurrentActionMode == 25) {
                Point pnt = e.getPoint();
                double w = m_ImplantShape.getWidth();
                double h = m_ImplantShape.getHeight();
                // Centres the outline on the mouse and keeps its size; a 40 by 60 outline at mouse
                // (200,150) gets its frame corner at (180,120).
                m_ImplantShape.setFrame(
                        pnt.getX() - w / 2.0,
                        pnt.getY() - h / 2.0,
                        w, h);
                m_Painter.repaint();
            }
        }
    }

    /**
     * Lets the base class handle the press first; only when that did nothing does the current mode
     * turn the click into a nerve edit, an implant placement or copy, or a control-point edit on
     * the attached nerve.
     */
    @Override
    public boolean handleMousePress(UserActionAdapter e) {

        boolean inGear = super.handleMousePress(e);
        Point pnt = e.getPoint();
        // Maps the screen point to image pixels by removing the offset and dividing by the scale,
        // truncating; x = 250 with offset 50 and scale 2 gives 100.
        pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
        pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

        if (!inGear) {
            // Mode 16 edits nerve points: a right click or double click ends nerve drawing for
            // this panel's UI key, and any other click adds or edits a point at the current slice
            // depth.
            if (m_CurrentActionMode == 16) {
                if (pointInsideImage(pnt)) {
                    if (e.isRightDown() || e.getClickCount() > 1) {
                        m_ActionController.setNerveDrawing(Constant3D.getUIKey(m_ModuleKey), false);
                    } else {
                        m_ActionController.editNervePoint(convertTo3D(pnt), e);
                    }
                    inGear = true;
                }
            } else if (m_CurrentActionMode == 17) {
                if (pointInsideImage(pnt)) {
                    // The centric-mode flag is passed through so the controller can take the
                    // implant angle as its rotation; the new implant is placed at the clicked
                    // pixel on the current slice.
                    m_ActionController.addImplant(convertTo3D(pnt), m_ImplantCentricMode /*useImplantAngleAsRot*/);
                    inGear = true;
                }
            } else if (m_CurrentActionMode == 25) {
                if (pointInsideImage(pnt)) {
                    m_ActionController.copyCurrentImplant(convertTo3D(pnt),
                            m_ImplantCentricMode /*useImplantAngleAsRot*/);
                    inGear = true;
                }
            } else if (m_AttachedObject != null) {
                // Type 2 objects are cast to Spline2D here, so the control-point lookup applies
                // only to an active nerve.
                if (m_AttachedObject.activated() && m_AttachedObject.getType() == 2) {
                    // control-click on an active nerve removes a hit control point or adds a new one
                    if (!e.isRightDown() && e.getClickCount() == 1 && e.isControlDown()) {
                        // Looks for a control point within 1.0 of the image-pixel click; -1 means
                        // none was hit, so the click adds or edits a point instead of removing
                        // one.
                        int attachedPointIndex = ((Spline2D) m_AttachedObject).containsCtrlPnt(pnt, 1.0, 0);
                        if (attachedPointIndex > -1) {
                            m_ActionController.removeNervePoint(attachedPointIndex);
                        } else {
                            m_ActionController.editNervePoint(convertTo3D(pnt), e);
                        }
                        inGear = true;
                    }
                }
            }
        }
        // Repaints after every press, whether or not it was consumed, so selection and edit
        // feedback show at once.
        m_Painter.repaint();
        return inGear;
    }

    /**
     * Handles presses outside the mouse-press modes, except mode 1: double-clicks and right-clicks
     * on the attached object, otherwise selection through activateObject.
     */
    @Override
    public boolean handleModelessPress(UserActionAdapter e) {
        boolean inGear = false;
        if (m_CurrentActionMode != 1) {
            Point pnt = e.getPoint();
            // Only the offset is removed here; the scale is handed to contains instead of being
            // divided out as in handleMousePress.
            pnt.x -= m_Xoffset;
            pnt.y -= m_Yoffset;
            if (m_AttachedObject != null) {
                // A double click on the attached object detaches it; a left double click then
                // opens the parameter dialog, and a right double click only logs.
                if (m_AttachedObject.contains(pnt, m_ScaleFactor, 0) && e.getClickCount() > 1) {
                    m_AttachedObject.setAttached(false);
                    m_Painter.repaint();
                    if (e.isRightDown()) {
                        RxLogWriter.LOG.debug("Double right");
                    } else {
                        openDialog();
                    }
                    inGear = true;
                } else if (e.isRightDown()) {
                    if (m_AttachedObject.activated()) {
                        if (m_AttachedObject.contains(pnt, m_ScaleFactor, 0)) {
                            if (m_AttachedObject.getType() == 1) {
                                // Recorded because right-drag rotation in handleMouseDrag measures
                                // its direction from this point.
                                m_LastMousePoint = e.getPoint();
                                inGear = true;
                                showRightClickMenu(e.getPoint());
                            }
                        }
                    }
                }
            }
            if (!inGear) {
                // Shift held down is passed as the change-target flag, so findTarget can choose
                // among overlapping hits differently.
                activateObject(pnt, e.isShiftDown(), false);
                if (m_Attached) {
                    m_Painter.setCursor(crossHairCursor);
                    inGear = true;
                }
            }
        }
        return inGear;
    }

    /**
     * Forces the crosshair in nerve mode 16, and in mode 0 while an activated nerve is attached,
     * after the base class has chosen its cursor.
     */
    @Override
    public void handleCursorUpdate(UserActionAdapter e) {
        super.handleCursorUpdate(e);
        if (m_CurrentActionMode == 16) {
            m_Painter.setCursor(crossHairCursor);
        } else if (m_CurrentActionMode == 0) {
            if (m_AttachedObject != null) {
                if (m_AttachedObject.activated() && m_AttachedObject.getType() == 2) {
                    m_Painter.setCursor(crossHairCursor);
                }
            }
        }
    }

    /**
     * Method called for changing implant or nerve parameters
     */
    @Override
    public void openDialog() {
        // Expects m_AttachedObject to be set; nerves open the nerve dialog, and types 1, 13 and 15
        // open the implant dialog, both keyed by the container's UI key.
        super.openDialog();
        int type = m_AttachedObject.getType();
        if (type == 2) {
            m_ActionController.openNerveDialog(m_CubeContainer.getUIKey());
        } else if (type == 1
                || type == 13
                || type == 15) {
            m_ActionController.openImplantDialog(m_CubeContainer.getUIKey());
        }
    }

    /**
     * Selects at most one object under the point and deactivates all the other hits; the selection
     * is then reported through the controller method matching its type, and the container's
     * current 2D model is set to it, or to null when nothing is hit.
     */
    @Override
    public void activateObject(Point pnt, boolean changeTarget, boolean rightMouseDown) {
        Model2D targetModel = null;
        // Collects the models hit at the point, with the current scale as the hit tolerance
        // reference.
        Vector<Model2D> targets = gatherHitObjects(pnt, m_ScaleFactor, 0, 1, 1, true, false);
        if (targets.size() > 0) {
            // findTarget picks one index from the hits, given the current attached object and the
            // change-target flag; every other hit is explicitly deactivated.
            int index = findTarget(m_AttachedObject, targets, changeTarget);
            for (int i = 0; i < targets.size(); i++) {
                Model2D m = targets.get(i);
                if (i == index) {
                    m_AttachedObject = m;
                    targetModel = m;
                } else {
                    m.setActivated(false);
                }
            }
        }
        // When nothing was hit, the controller deactivates the current object and the cursor
        // returns to default; m_AttachedObject keeps its old value.
        if (targetModel == null) {
            m_ActionController.deActivateObject();
            m_Painter.setCursor(DEFAULT_CURSOR);
        } else {
            if (targetModel.getType() == 1) {
                if (targetModel instanceof Implant2D) {
                    // Invisible implants are attached here but not activated through the
                    // controller.
                    if (((Implant2D) targetModel).isVisible()) {
                        m_ActionController.activateImplant(targetModel.getId());
                    }
                }
            } else if (targetModel.getType() == 13
                    || targetModel.getType() == 15) {
                m_ActionController.activateSurfaceOverlay(targetModel.getId());
            } else if (targetModel.getType() == 2) {
                m_ActionController.activateNerve(targetModel.getId());
            } else {
                // Types without a controller path are activated locally; ROI3D models also need
                // the 3D ROI view repainted.
                targetModel.setActivated(true);
                if (targetModel.isROI3D()) {
                    m_ActionController.repaintROI3D(m_CubeContainer.getUIKey());
                }
            }
            // Set for every hit target, which switches handleMouseDrag into moving or scaling the
            // attached object.
            m_Attached = true;
            m_Painter.setCursor(crossHairCursor);
        }
        m_CubeContainer.setCurrentModel2D(targetModel);
        m_Painter.repaint();
    }

    /**
     * With an attached object, shift-drag scales a scalable implant and plain drag moves a nerve
     * control point; with nothing attached, a right-drag rotates the active implant about its
     * axis.
     */
    @Override
    public boolean handleMouseDrag(UserActionAdapter e) {
        boolean inGear = super.handleMouseDrag(e);
        if (m_Attached) {
            if (m_AttachedObject.getType() == 1 && m_AttachedObject.canScale()
                    && e.isShiftDown()) {
                // Centre of the implant outline in screen pixels, from its image-space bounds
                // times the scale plus the offset.
                Rectangle2D bounds = ((Implant2D) m_AttachedObject).getPath().getBounds();
                int mx = (int) ((bounds.getX() + 0.5 * bounds.getWidth()) * m_ScaleFactor) + m_Xoffset;
                int my = (int) ((bounds.getY() + 0.5 * bounds.getHeight()) * m_ScaleFactor) + m_Yoffset;
                int cx = e.getPoint().x;
                int cy = e.getPoint().y;
                // Mouse movement since the last event in image pixels, truncated; a 7-pixel screen
                // move at scale 2 gives 3.
                int dx = (int) ((1.0 * cx - m_LastMousePoint.x) / m_ScaleFactor);
                int dy = (int) ((1.0 * cy - m_LastMousePoint.y) / m_ScaleFactor);
                RxVector3 uw = new RxVector3(m_Orientation.getWidthVec(m_Dir));
                RxVector3 uh = new RxVector3(m_Orientation.getHeightVec(m_Dir));
                boolean grows = true;
                // the implant shrinks when the mouse moves towards its center
                double currDist = (mx - cx) * (mx - cx) + (my - cy) * (my - cy);
                double lastDist = (mx - m_LastMousePoint.x) * (mx - m_LastMousePoint.x)
                        + (my - m_LastMousePoint.y) * (my - m_LastMousePoint.y);
                if (currDist < lastDist) {
                    grows = false;
                }
                // The slice's width and height axis vectors let the controller map the pixel
                // deltas onto volume axes.
                m_ActionController.scaleCurrentOverlay(dx, dy, grows, uw, uh, false);

                // Resetting the reference point makes every event's delta incremental instead of
                // cumulative since the press.
                m_LastMousePoint = e.getPoint();
                inGear = true;
            } else if (m_AttachedObject.getType() == 2) {
                Point pnt = e.getPoint();
                // Converts to image pixels with rounding (+0.5), unlike the truncation in
                // handleMousePress.
                pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor + 0.5);
                pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor + 0.5);

                m_AttachedPoint = m_AttachedObject.getAttachedPoint();
                Point3d ctrlPnt = new Point3d(pnt.x, pnt.y, m_AttachedPoint.m_Z);
                // Moves only the 2D control point; the 3D change goes through the controller when
                // the mouse is released, in handleMouseReleaseAttachedMovement.
                m_AttachedObject.move(pnt);
                m_Painter.repaint();
            }
            m_Painter.repaint();
        } else if (e.isRightDown()) {
            if (m_CurrentActionMode != 1) {
                if (m_AttachedObject != null) {
                    if (m_AttachedObject.getType() == 1 && m_AttachedObject.activated()) {

                        // Only the sign of the horizontal move is used: five leftward drag events
                        // rotate by -45 degrees, however far the mouse went.
                        int dx = e.getPoint().x - m_LastMousePoint.x;
                        m_ActionController.axisRotateImplant(dx < 0 ? -m_ImplantRotGradient : m_ImplantRotGradient,
                                true, false);
                        m_LastMousePoint = e.getPoint();
                        inGear = true;
                    }
                }
                m_Painter.repaint();
            }
        }

        return inGear;
    }

    /**
     * When the base class did not finish the release, commits the dragged control point to the 3D
     * model through the controller, re-attaches the nerve by id, and ends the drag.
     */
    @Override
    protected boolean handleMouseReleaseAttachedMovement() {
        boolean inGear = super.handleMouseReleaseAttachedMovement();
        if (!inGear) {
            m_AttachedPoint = m_AttachedObject.getAttachedPoint();
            // The attached point carries the slice depth as z, so it is already a 3D point; it is
            // passed through the orientation rotation only when a rotation is set.
            Point3d ctrlPnt = new Point3d(m_AttachedPoint.m_X, m_AttachedPoint.m_Y, m_AttachedPoint.m_Z);
            if (m_Orientation.rotationSet()) {
                ctrlPnt = m_Orientation.getRotationMatrix().rotatePoint(ctrlPnt);
            }
            // The id is read before the controller call, and updateNerveState looks the nerve up
            // again in m_N2d by that id.
            int id = m_AttachedObject.getId();
            m_ActionController.move(ctrlPnt, m_AttachedPoint.getIndex(), m_AttachedObject.getMovement(), m_ModuleKey);

            // Runs while m_Attached is still true, so setAttached on the found nerve receives the
            // value from before it is cleared below.
            updateNerveState(id);
            m_Drag = false;
            m_Attached = false;
            m_Painter.repaint();
        }
        return inGear;
    }

    /**
     * Updates the sections, panoramic and centric view state of this panel.
     */
    @Override
    public void sliceChangePerformed(SliceChangeEvent event) {
        super.sliceChangePerformed(event);

        int id = event.getID();
        boolean changeOn = event.getChangeState();

        // Rebuilds the slice only when an earlier event deferred generation and the panel is now
        // in generation state.
        if (id == 38) {
            if (isGenerationState() && m_SliceGenerationNeeded) {
                generate(event.getSource(), true);
            }
        } else if (id == 1) {
            if (isGenerationState()) {
                SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
                // The focused section comes from the cross-section module tied to this panel's
                // module key.
                m_CurrentSection = sc.getCurrentSlice(Constant3D.getCrossSectionOfThisModule(m_ModuleKey));
                m_Painter.repaint();
            }
        } else if (id == 4
                || id == 5) {
            if (isGenerationState()) {
                SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
                // Copies the section geometry and converts widths and spacing from millimetres to
                // pixels; outside generation state the copy is skipped and generation is marked as
                // needed, so generate picks the values up later.
                m_PanContourPnts = sc.getContourPoints();
                m_Sections = sc.getSections();
                m_CrossSectionPeak = sc.getCurrentPeakSection();
                m_SecWidth = sc.getSectionWidth(Constant3D.getCrossSectionOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
                m_SecDistance_mm = sc.getDistance(Constant3D.getCrossSectionOfThisModule(m_ModuleKey));
                m_SecDistance = m_SecDistance_mm / m_PixelSize_mm;
                m_ImplantCentricAngle = sc.getCentricViewAngle();
                m_CurrentSection = sc.getCurrentSlice(Constant3D.getCrossSectionOfThisModule(m_ModuleKey));
                m_Painter.repaint();
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 0) {
            if (!changeOn && isGenerationState()) {
                m_Painter.repaint();
            }
        } else if (id == 29) {
            String moduleKey = event.getKey();
            // Only slice views whose key ends in "C" carry the cross-section grid, so only those
            // update the visible count and focus.
            if (moduleKey.endsWith("C")) {
                SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
                SliceView g = sc.getSliceView(moduleKey);
                m_VisibleSectionCnt = g.getGridPanelCnt();
                m_FocusSection = g.getGridFocus();
                if (isGenerationState()) {
                    m_Painter.repaint();
                }
            }
        } else if (id == 37) {
            if (isGenerationState()) {
                SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
                if (m_VisibleSectionCnt > 1) {
                    // The highlight is ignored with a single visible section.
                    m_HighlightedSection = sc.getHighlitedSection();
                    m_Painter.repaint();
                }
            }
        } else if (id == 22) {
            if (isGenerationState()) {
                // Annotations are cleared only by the panel under the mouse or by the panel at
                // position 0.
                if (m_MouseOn || m_Position == 0) {
                    clearAnnotations();
                }
            }
        } else if (id == 45) {
            // The centric angle and width are stored even outside generation state, so they are
            // current when painting resumes; only the repaint waits.
            SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
            m_ImplantCentricAngle = sc.getCentricViewAngle();
            m_ImplantCentricWidth = sc.getCentricViewWidth();
            if (isGenerationState()) {
                m_Painter.repaint();
            }
        }
    }

    /**
     * Updates the action mode and the display flags of this panel.
     */
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        super.actionModeChangePerformed(event);
        int id = event.getID();
        boolean on = event.on();
        if (id == 32) {
            // Returns to mode 0, with the previous mode also 0, and drops the placing outline, the
            // attached object and every activation.
            m_CurrentActionMode = 0;
            m_PreviousActionMode = m_CurrentActionMode;
            m_ImplantShape = null;
            m_AttachedObject = null;
            inactivateNerves();
            inactivateImplants();
        } else if (id == 24
                || id == 23) {
            if (on) {
                inactivateNerves();
                inactivateImplants();
            }
        } else if (id == 27) {
            if (on) {
                // Drops the placing outline and the attachment and deactivates everything when
                // this mode turns on.
                m_ImplantShape = null;
                m_AttachedObject = null;
                inactivateNerves();
                inactivateImplants();
            }
        } else if (id == 10) {
            m_ShowAllSections = on;
        } else if (id == 15) {
            m_ShowSections = on;
        } else if (id == 16) {
            m_OrdinalSectionLabels = on;
        } else if (id == 18) {
            m_ShowNerves = on;
        } else if (id == 1
                || id == 104) {
            // Turns nerve-drawing mode 16 on with the pen cursor, or falls back to mode 0 with the
            // default cursor.
            if (on) {
                m_Painter.setCursor(penCursor);
                m_CurrentActionMode = 16;
            } else {
                m_Painter.setCursor(DEFAULT_CURSOR);
                m_CurrentActionMode = 0;
            }
        } else if (id == 3) {
            if (on) {
                // Enters placing mode 17 with a hidden cursor; the outline is fetched at the
                // current scale and pixel size, because it is drawn directly in screen pixels.
                m_CurrentActionMode = 17;
                m_Painter.setCursor(emptyCursor);
                m_ImplantShape = m_ActionController.getImplantShape(true, m_ScaleFactor, m_PixelSize_mm, true);
                m_ImplantColor = m_ActionController.getImplantColor(true);
            } else {
                m_CurrentActionMode = 0;
                m_Painter.setCursor(Cursor.getDefaultCursor());
            }
        } else if (id == 95) {
            if (on) {
                // Mode 25 mirrors the placing mode, but fetches the outline and colour with false
                // as the last argument.
                m_CurrentActionMode = 25;
                m_Painter.setCursor(emptyCursor);
                m_ImplantShape = m_ActionController.getImplantShape(true, m_ScaleFactor, m_PixelSize_mm, false);
                m_ImplantColor = m_ActionController.getImplantColor(false);
            } else {
                m_CurrentActionMode = 0;
                m_Painter.setCursor(Cursor.getDefaultCursor());
            }
        } else if (id == 48) {
            m_ShowEveryFifth = on;
        } else if (id == 57) {
            m_FullCrossec = on;
        } else if (id == 71) {
            m_ArchMirrorModeOn = on;
        } else if (id == 94) {
            m_ShowTangentCrossSec = on;
        } else if (id == 93) {
            m_CurrentActionMode = 0;
            m_PreviousActionMode = m_CurrentActionMode;
            // Only the panel at position 0 follows centric mode, and only on an actual change;
            // zoom is reset to 1 and the scale recomputed, since centric mode changes how setScale
            // sizes the view.
            if (m_Position == 0 && m_ImplantCentricMode != on) {
                m_ImplantCentricMode = on;
                m_ZoomFactor = 1.0;
                setScale();
            }
        }
        if (isGenerationState()) {
            m_Painter.repaint();
        }
    }

    /**
     * Part of ModelChangeListener interface.
     */
    @Override
    public void modelChangePerformed(ModelChangeEvent event) {
        int id = event.getID();
        if (id == 29) {
            String uiKey = event.getModuleKey();
            if (isGenerationState()) {
                // Rebuilds all three projections, but only when a model generation was deferred
                // and the event is for this panel's UI key.
                if (m_ModelGenerationNeeded && uiKey.equals(Constant3D.getUIKey(m_ModuleKey))) {
                    ImplantPlanModel plan = (ImplantPlanModel) event.getSource();

                    m_I2d = plan.getAxialImplantProjection(m_Slice);
                    // Nerve projection depth is the slab thickness in pixels, rounded: 2.0 mm at
                    // 0.4 mm per pixel gives 5.
                    m_N2d = plan.getAxialNerveProjection(m_Slice, (int) (m_Thickness / m_PixelSize_mm + 0.5));
                    m_SI2d = plan.getAxialSTLImplantProjection(m_Slice);
                    // A current implant takes precedence; the nerve state is refreshed only when
                    // there is no current implant.
                    if (plan.getCurrentImplant() != null) {
                        updateImplantState(plan);
                    } else if (plan.getCurrentNerve() != null) {
                        updateNerveState(plan);
                    }
                    m_Painter.repaint();
                }
            }
        } else if (id == 10) {
            if (isGenerationState()) {
                ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
                m_N2d = plan.getAxialNerveProjection(m_Slice, (int) (m_Thickness / m_PixelSize_mm + 0.5));
                updateNerveState(plan);
                m_Painter.repaint();
            } else {
                m_ModelGenerationNeeded = true;
            }
        } else if (id == 11) {
            if (isGenerationState()) {
                ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
                updateNerveState(plan);
                inactivateImplants();
                m_Painter.repaint();
            } else {
                m_ModelGenerationNeeded = true;
            }
        } else if (id == 1) {
            if (isGenerationState()) {
                ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
                OverlayModel model = plan.getCurrentModel();
                if (model != null) {
                    // Keeps the latest centric model so setScale can read its centric view width.
                    if (model.isCentricModel()) {
                        m_CentricModel = model;
                    }
                }
                m_I2d = plan.getAxialImplantProjection(m_Slice);
                // In centric mode on the position-0 panel, a changed scale also forces the image
                // to be regenerated.
                if (m_ImplantCentricMode && m_Position == 0) {
                    if (setScale()) {
                        regenerate(false);
                    }
                }
                updateImplantState(plan);
                m_Painter.repaint();
            } else {
                m_ModelGenerationNeeded = true;
            }
        } else if (id == 2) {
            if (isGenerationState()) {
                ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
                OverlayModel model = plan.getCurrentModel();
                if (model != null) {
                    if (model.isCentricModel()) {
                        m_CentricModel = model;
                    }
                }
                if (m_ImplantCentricMode && m_Position == 0) {
                    setScale();
                }
                updateImplantState(plan);
                inactivateNerves();
                m_Painter.repaint();
            } else {
                m_ModelGenerationNeeded = true;
            }
        } else if (id == 3
                || id == 30) {
            if (isGenerationState()) {
                ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
                m_SI2d = plan.getAxialSTLImplantProjection(m_Slice);
                OverlayModel model = plan.getCurrentModel();
                if (model != null) {
                    if (model.isCentricModel()) {
                        m_CentricModel = model;
                    }
                }
                if (m_ImplantCentricMode && m_Position == 0) {
                    setScale();
                }
                updateImplantState(plan);
                m_Painter.repaint();
            } else {
                m_ModelGenerationNeeded = true;
            }
        } else if (id == 5) {
            if (isGenerationState()) {
                inactivateNerves();
                inactivateImplants();
                m_Painter.repaint();
            }
        } else if (id == 12) {
            // This event carries its module key on the 3D subtype; both the UI key and the plain
            // module key are accepted.
            String uiKey = ((ModelChangeEvent3D) event).getModuleKey();
            if (uiKey.equals(Constant3D.getUIKey(m_ModuleKey)) || uiKey.equals(m_ModuleKey)) {
                if (isGenerationState()) {
                    ImplantPlanModel plan = (ImplantPlanModel) event.getSource();

                    m_I2d = plan.getAxialImplantProjection(m_Slice);
                    m_N2d = plan.getAxialNerveProjection(m_Slice, (int) (m_Thickness / m_PixelSize_mm + 0.5));
                    m_SI2d = plan.getAxialSTLImplantProjection(m_Slice);
                } else {
                    m_ModelGenerationNeeded = true;
                }
            }
        } else if (id == 31
                || id == 32
                || id == 37) {
            if (isGenerationState()) {
                ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
                m_SI2d = plan.getAxialSTLImplantProjection(m_Slice);
                m_I2d = plan.getAxialImplantProjection(m_Slice);
                m_Painter.repaint();
            } else {
                m_ModelGenerationNeeded = true;
            }
        }
    }

    /**
     * Attaches and activates the projection whose id matches the plan's current id and deactivates
     * all the others. Implant projections are checked first and surface projections second, so a
     * match in the surface list wins. With no match the attached object and the container's
     * current model become null.
     */
    @Override
    protected void updateImplantState(ImplantPlanModel plan) {
        int impId = plan.getCurrentId();
        m_AttachedObject = null;

        if (m_I2d != null) {
            for (int i = 0; i < m_I2d.size(); i++) {
                Implant2D imp = m_I2d.get(i);
                if (imp.getId() == impId) {
                    m_AttachedObject = imp;
                    m_AttachedObject.setActivated(true);
                } else {
                    imp.setActivated(false);
                }
            }
        }
        if (m_SI2d != null) {
            for (int i = 0; i < m_SI2d.size(); i++) {
                Implant2D imp = m_SI2d.get(i);
                if (imp.getId() == impId) {
                    m_AttachedObject = imp;
                    m_AttachedObject.setActivated(true);
                } else {
                    imp.setActivated(false);
                }
            }
        }
        m_CubeContainer.setCurrentModel2D(m_AttachedObject);
    }

    /**
     * Does nothing unless the plan has a current nerve; otherwise it attaches the nerve with the
     * current id and deactivates all the others. m_N2d is expected to be set.
     */
    private void updateNerveState(ImplantPlanModel plan) {
        if (plan.getCurrentNerve() != null) {
            int nerveId = plan.getCurrentId();
            for (int i = 0; i < m_N2d.size(); i++) {
                Spline2D nerve = m_N2d.get(i);
                if (nerve.getId() == nerveId) {
                    RxLogWriter.LOG.debug("updateNerveState : plan id: " + nerveId);
                    m_AttachedObject = nerve;
                    m_AttachedObject.setActivated(true);
                    m_AttachedObject.setAttached(m_Attached);
                } else {
                    nerve.setActivated(false);
                }
            }
        }
    }

    /**
     * Same attach-and-deactivate pass over m_N2d, keyed by an explicit id; it is used after a drag
     * release.
     */
    private void updateNerveState(int nerveId) {
        for (int i = 0; i < m_N2d.size(); i++) {
            Spline2D nerve = m_N2d.get(i);
            if (nerve.getId() == nerveId) {
                RxLogWriter.LOG.debug("updateNerveState :" + nerveId);
                m_AttachedObject = nerve;
                m_AttachedObject.setActivated(true);
                m_AttachedObject.setAttached(m_Attached);
            } else {
                nerve.setActivated(false);
            }
        }
    }

    /**
     * Deactivates every implant and surface projection, skipping lists that are not built yet.
     */
    private void inactivateImplants() {
        if (m_I2d != null) {
            for (int i = 0; i < m_I2d.size(); i++) {
                m_I2d.get(i).setActivated(false);
            }
        }
        if (m_SI2d != null) {
            for (int i = 0; i < m_SI2d.size(); i++) {
                m_SI2d.get(i).setActivated(false);
            }
        }
    }

    private void inactivateNerves() {
        if (m_N2d != null) {
            for (int i = 0; i < m_N2d.size(); i++) {
                m_N2d.get(i).setActivated(false);
            }
        }
    }

    /**
     * Picks the largest scale at which the image, less the border on both sides, fits the painter,
     * and centres it; it returns whether the scale changed so callers can decide whether to
     * regenerate.
     */
    @Override
    public boolean setScale() {
        double imageViewRatio = 1.0;
        // In centric mode the view is zoomed by image width over centric view width; a
        // 400-pixel-wide image with centric width 100 gives a ratio of 4.
        if (this.m_ImplantCentricMode) {
            if (m_CentricModel != null) {
                m_ImplantCentricWidth = m_CentricModel.getCentricViewWidth();
                imageViewRatio = (double) m_Width / m_ImplantCentricWidth;
            }
        }
        boolean scaleChanged = false;
        Dimension size = m_Painter.getSize();
        double wscale = (size.width * m_ZoomFactor * imageViewRatio - 2 * BORDER) / m_Width;
        double hscale = (size.height * m_ZoomFactor * imageViewRatio - 2 * BORDER) / m_Height;

        // The smaller factor wins so that both dimensions fit. With BORDER taken as 10, an 820 by
        // 620 painter and a 400 by 400 image give wscale 2.0 and hscale 1.5, so the scale becomes
        // 1.5.
        if (wscale >= hscale) {
            if (m_ScaleFactor != hscale) {
                m_ScaleFactor = hscale;
                scaleChanged = true;
            }
        } else if (m_ScaleFactor != wscale) {
            m_ScaleFactor = wscale;
            scaleChanged = true;
        }
        // Offsets are recomputed even when the scale is unchanged, because the painter size may
        // differ. In the example, x = (800 - 600) / 2 + 10 = 110 and y = 10.
        m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
        m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
        if (scaleChanged) {
            // The placing outline is sized in screen pixels, so it is fetched again whenever the
            // scale changes in a placing mode.
            if (m_CurrentActionMode == 17) {
                m_ImplantShape = m_ActionController.getImplantShape(false, m_ScaleFactor, m_PixelSize_mm, true);
            } else if (m_CurrentActionMode == 25) {
                m_ImplantShape = m_ActionController.getImplantShape(false, m_ScaleFactor, m_PixelSize_mm, false);
            }
        }
        return scaleChanged;
    }

    /**
     * Creates the image for painting the slice.
     */
    @Override
    protected void generate(Object source, boolean regen) {
        // Without a real painter size the scale would be meaningless, so generation waits until
        // the panel is laid out.
        if (m_Painter.getWidth() <= 0 || m_Painter.getHeight() <= 0) {
            return;
        }

        SliceModelPanoramic sc = (SliceModelPanoramic) source;
        m_PixelSize_mm = sc.getPixelSize();

        m_PanContourPnts = sc.getContourPoints();
        m_FocusVec3Spline = sc.getCurrentVec3Spline();
        m_SecondaryVec3Splines = sc.getSecondaryVec3Splines(Constant3D.getPanoramicOfThisModule(m_ModuleKey));
        m_CurrentPanoramic = sc.getCurrentPanoramic();
        m_PanoramicDistance = sc.getPanoramicDistance() / m_PixelSize_mm;

        SliceView g = sc.getSliceView(m_ModuleKey);
        m_Focus = g.getGridFocus();
        m_VisibleCnt = g.getGridPanelCnt();
        m_FocusSlice = sc.getCurrentSlice(m_ModuleKey);
        // Neighbouring panels are offset by their position times the slice spacing in pixels;
        // slice 120, position -1 and a spacing of 2.0 mm at 0.4 mm per pixel gives slice 115.
        setSlice(sc.getCurrentSlice(m_ModuleKey) + m_Position * (int) (sc.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5));
        setScale();
        m_Thickness = sc.getThickness(m_Position, m_ModuleKey);

        m_Min = sc.getDataRangeMin();
        m_Max = sc.getDataRangeMax();
        updatePanoramicAutofocus(sc);

        m_PixelSize_mm = sc.getPixelSize();
        m_Sections = sc.getSections();
        m_CrossSectionPeak = sc.getCurrentPeakSection();
        m_SecWidth = sc.getSectionWidth() / m_PixelSize_mm;
        m_SecDistance_mm = sc.getDistance(Constant3D.getCrossSectionOfThisModule(m_ModuleKey));
        m_SecDistance = m_SecDistance_mm / m_PixelSize_mm;
        m_CurrentSection = sc.getCurrentSlice(Constant3D.getCrossSectionOfThisModule(m_ModuleKey));
        // This thickness, keyed by module only, replaces the per-position value read earlier.
        m_Thickness = sc.getThickness(m_ModuleKey);
        m_ImplantCentricAngle = sc.getCentricViewAngle();
        m_ImplantCentricWidth = sc.getCentricViewWidth();
        // Called again because the centric view width read just above feeds into the scale.
        setScale();

        if (regen) {
            regenerate(true);
        }
        m_SliceGenerationNeeded = false;
    }

    /**
     * Turns on antialiasing, paints the base slice, then draws the implant outline during placing
     * while the mouse is over the panel.
     */
    @Override
    public void paintPanel(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        super.paintPanel(g2);
        // Nothing more is drawn without an image, in modes 14 and 15, or when the image controller
        // has no image.
        if (m_Image == null
                || m_CurrentActionMode == 15
                || m_CurrentActionMode == 14
                || !m_ImageController.imageAvailable()) {
            return;
        }

        if (m_CurrentActionMode == 17 ||
                m_CurrentActionMode == 25
                ) {
            if (m_MouseOn) {
                g2.setColor(m_ImplantColor);
                // The outline is already in screen coordinates, so it is drawn without adding
                // offsets.
                g2.draw(m_ImplantShape);
            }
        }
    }

    /**
     * Paints the panoramic and cross-section cursors and the panel labels.
     */
    @Override
    public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset,
            boolean print, boolean color, boolean[] hideList) {

        if (print && m_ImplantCentricMode) {
            return;
        }
        if (!m_ClearView) {
            Shape origc = g.getClip();
            if (print) {
                int w = (int) (m_Width * scale);
                int h = (int) (m_Height * scale);
                // When printing, drawing is clipped to the scaled image rectangle at the print
                // offset.
                g.setClip(xOffset, yOffset, w, h);
            }

            if (!m_FullRangePrint || m_FullCrossec || !m_ShowPanoramic) {
                // Calls the base class's paintPanoramas, not the override below.
                super.paintPanoramas(g, scale, xOffset, yOffset, print, color);
            }
            paintSections(g, scale, xOffset, yOffset, print, color, hideList);

            if (m_ShowNumbers) {
                if ((m_VisibleCnt > 1 || m_FullRangePrint)) {
                    String str;
                    if (m_FullRangePrint) {
                        str = "" + m_FullRangePrintPosition;
                    } else {
                        // The 1-based panel number is grid focus plus position plus one; focus 2
                        // at position -1 shows "2".
                        str = "" + (m_Focus + m_Position + 1);
                    }

                    int strw = g.getFontMetrics().stringWidth(str);
                    Color labelColor;
                    int x, y;

                    if (color) {
                        labelColor = CubeOrientation.AXIAL;
                    } else {
                        labelColor = Color.DARK_GRAY;
                    }

                    if (print) {
                        // The number is right-aligned 8 pixels inside the right edge, 15 pixels
                        // down, of either the printed image or the painter.
                        x = (int) (m_Width * scale + 0.5) + xOffset - 8;
                        y = yOffset + 15;
                    } else {
                        x = m_Painter.getWidth() - 8;
                        y = 15;
                    }
                    CubeOrientation.paintOrdinalText(g, str, x - strw, y, labelColor);
                }

                if (m_MouseOn && !print) {
                    g.setColor(m_Color);
                    // The HU value is shown only on screen, while the mouse is over the panel.
                    CubeOrientation.paintHUText(g, m_HU, m_Painter.getWidth() - 61, m_Painter.getHeight() - 31);
                }
            }
            g.setClip(origc);
        }
    }

    /**
     * Draws the focused panoramic curve, optionally its neighbours with 1-based labels, and the
     * closed panoramic contour, joining the first point of each spline entry. prevX and prevY
     * change only when a label was actually painted, and they are passed to each later label.
     */
    @Override
    protected void paintPanoramas(Graphics2D g, double scale, int xOffset, int yOffset,
            boolean print, boolean colorImg) {
        // Nothing is drawn without a focus spline, in centric mode, when panoramics are hidden, or
        // in a full-range print without full cross-sections.
        if (m_FocusVec3Spline == null || m_FocusVec3Spline.isEmpty()
                || (m_FullRangePrint && !m_FullCrossec)
                || !m_ShowPanoramic
                || m_ImplantCentricMode) {
            return;
        }
        Color color;
        Color labelColor;
        if (!colorImg) {
            color = Color.WHITE;
            labelColor = Color.DARK_GRAY;
        } else {
            color = CubeOrientation.PANORAMA;
            labelColor = CubeOrientation.PANORAMA;
        }

        g.setStroke(new BasicStroke(1f));
        if (m_HighlightedPanorama == m_FocusPanoramic) {
            g.setColor(Color.WHITE);
        } else {
            g.setColor(color);
        }
        java.awt.geom.GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        RxVector3[] first = m_FocusVec3Spline.get(0);
        float x = 0f;
        float y = 0f;
        float prevX = -1f;
        float prevY = -1f;

        gp.moveTo((float) (first[0].x * scale + xOffset), (float) (first[0].y * scale + yOffset));

        for (RxVector3[] p : m_FocusVec3Spline) {
            x = (float) (p[0].x * scale) + xOffset;
            y = (float) (p[0].y * scale) + yOffset;
            gp.lineTo(x, y);
        }
        g.draw(gp);
        if (m_ShowNumbers && m_VisiblePanoramicCnt > 1) {
            if (paintPanoramaLabel(g, m_FocusPanoramic + 1, x, y, prevX, prevY, labelColor)) {
                prevX = x;
                prevY = y;
            }
        }

        if (m_ShowAllPanoramic && !m_FullRangePrint) {
            if (!colorImg) {
                color = Color.LIGHT_GRAY;
                labelColor = Color.DARK_GRAY;
            } else if (!print) {
                color = CubeOrientation.SECONDARY_PANORAMA;
                labelColor = CubeOrientation.SECONDARY_PANORAMA;
            }
            // Secondary splines before the focus use index focus - i; with focus 2 these are
            // indices 1 and 0, labelled 2 and 1, and the focused curve is labelled 3.
            for (int i = 1; i < m_FocusPanoramic + 1; i++) {
                int index = m_FocusPanoramic - i;
                if ((index > -1) && (index < m_SecondaryVec3Splines.size())) {
                    ArrayList<RxVector3[]> vec3Spline = m_SecondaryVec3Splines.get(index);
                    if (vec3Spline == null || vec3Spline.isEmpty()) {
                        continue;
                    }
                    first = vec3Spline.get(0);
                    gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                    gp.moveTo((float) (first[0].x * scale + xOffset), (float) (first[0].y * scale + yOffset));

                    for (RxVector3[] p : vec3Spline) {
                        x = (float) (p[0].x * scale) + xOffset;
                        y = (float) (p[0].y * scale) + yOffset;
                        gp.lineTo(x, y);
                    }
                    if (m_HighlightedPanorama == m_FocusPanoramic - i) {
                        g.setColor(Color.WHITE);
                    } else {
                        g.setColor(color);
                    }
                    g.draw(gp);
                    if (m_ShowNumbers) {
                        if (paintPanoramaLabel(g, m_FocusPanoramic - i + 1, x, y, prevX, prevY, labelColor)) {
                            prevX = x;
                            prevY = y;
                        }
                    }
                }
            }
            // After the focus, index focus + i - 1 is used; with 5 visible and focus 2 that is
            // indices 2 and 3, labelled 4 and 5. The secondary list therefore skips the focused
            // curve.
            int nextCnt = (m_VisiblePanoramicCnt - m_FocusPanoramic);
            for (int i = 1; i < nextCnt; i++) {
                int index = m_FocusPanoramic + i - 1;
                if (index < m_SecondaryVec3Splines.size()) {
                    ArrayList<RxVector3[]> vec3Spline = m_SecondaryVec3Splines.get(index);
                    if (vec3Spline == null || vec3Spline.isEmpty()) {
                        continue;
                    }

                    first = vec3Spline.get(0);
                    gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                    gp.moveTo((float) (first[0].x * scale + xOffset), (float) (first[0].y * scale + yOffset));

                    for (RxVector3[] p : vec3Spline) {
                        x = (float) (p[0].x * scale) + xOffset;
                        y = (float) (p[0].y * scale) + yOffset;
                        gp.lineTo(x, y);
                    }
                    if (m_HighlightedPanorama == m_FocusPanoramic + i) {
                        g.setColor(Color.WHITE);
                    } else {
                        g.setColor(color);
                    }
                    g.draw(gp);
                    if (m_ShowNumbers) {
                        if (paintPanoramaLabel(g, m_FocusPanoramic + i + 1, x, y, prevX, prevY, labelColor)) {
                            prevX = x;
                            prevY = y;
                        }
                    }
                }
            }
        }

        if (m_ShowPanContour && !m_FullRangePrint) {
            if (!colorImg) {
                g.setColor(Color.LIGHT_GRAY);
            } else {
                g.setColor(CubeOrientation.PANORAMA_CONTOUR_TR);
            }
            g.setStroke(new BasicStroke(1f));
            // The contour is closed back to its first point; m_PanContourPnts must hold at least
            // one point.
            gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, m_PanContourPnts.length);
            Point2d pnt = m_PanContourPnts[0];
            float firstX = (float) (pnt.x * scale + xOffset);
            float firstY = (float) (pnt.y * scale + yOffset);
            gp.moveTo((float) (pnt.x * scale + xOffset),
                    (float) (pnt.y * scale + yOffset));
            for (int i = 1; i < m_PanContourPnts.length; i++) {
                pnt = m_PanContourPnts[i];
                gp.lineTo((float) (pnt.x * scale + xOffset),
                        (float) (pnt.y * scale + yOffset));
            }
            gp.lineTo(firstX, firstY);
            g.draw(gp);
        }
    }

    /**
     * Draws the focused cross-section and, if enabled, the sections before and after it at
     * m_SecDistance steps, with ordinal or millimetre labels. In centric mode it draws a pair of
     * crossing lines through the volume centre instead, and in arch mirror mode it adds the peak
     * section line.
     */
    private void paintSections(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg,
            boolean[] hideList) {
        Color color = CubeOrientation.SECONDARY_SAGITTAL;
        Color labelColor = CubeOrientation.SAGITTAL;
        Color fullColor = CubeOrientation.TERTIARY_SAGITTAL;
        if (!m_ClearView && m_ShowSections && (!m_FullRangePrint || m_FullCrossec)
                && (int) (m_CurrentSection + 0.5) < m_Sections.size() && !(m_CurrentSection < 0.0)) {
            if (!colorImg) {
                color = Color.WHITE;
                g.setColor(Color.WHITE);
            } else {
                g.setColor(CubeOrientation.SAGITTAL);
            }
            g.setStroke(new BasicStroke(1f));
            if (m_ImplantCentricMode) {
                // implant centric view: lines through the volume center, aligned to the closest cross-section
                RxVector3[] pntVec = new RxVector3[3];
                // Half of each volume size gives the volume centre, which the centric lines pass
                // through.
                double x = 0.5 * m_ImageController.getSizeX();
                double y = 0.5 * m_ImageController.getSizeY();
                double z = 0.5 * m_ImageController.getSizeZ();
                double minDist = 9.999999E06;
                RxVector3[] closestCrossSec = null;
                Point3d centerRot = null;
                if (m_Sections != null) {
                    // Distance from the rotated centre to each section's first point picks the
                    // closest section; with a linked main orientation, the section point is
                    // rotated by that orientation first.
                    centerRot = m_Orientation.getRotationMatrix().rotatePnt(new Point3d(x, y, z));
                    CubeOrientation mainOrient = m_Orientation.getLinkedOrientation();
                    if (mainOrient != null) {
                        Point3d rotCross = null;
                        for (RxVector3[] vec : m_Sections) {
                            rotCross = new Point3d(vec[0].x, vec[0].y, z);
                            rotCross = mainOrient.getRotationMatrix().rotatePnt(rotCross);
                            double dist = RxMathUtils.distBetweenPoints(centerRot.x, centerRot.y, centerRot.z,
                                    rotCross.x, rotCross.y, rotCross.z);
                            if (minDist > dist) {
                                closestCrossSec = vec;
                                minDist = dist;
                            }
                        }
                    } else {
                        for (RxVector3[] vec : m_Sections) {
                            double dist = RxMathUtils.distBetweenPoints(centerRot.x, centerRot.y, centerRot.z,
                                    vec[0].x, vec[0].y, centerRot.z);
                            if (minDist > dist) {
                                closestCrossSec = vec;
                                minDist = dist;
                            }
                        }
                    }
                }
                // Base angle is the centric angle minus pi/2; the closest section adds the acos of
                // its normalised in-plane direction's x part, which lies between 0 and pi. With a
                // centric angle of pi/2 and no section the line is horizontal.
                double crossSecAngle = m_ImplantCentricAngle - Math.PI / 2.0;
                if (closestCrossSec != null) {
                    RxVector3[] unitClosest = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(
                            m_Orientation.getRotationMatrix().unrotateVecPoint(closestCrossSec), false);
                    RxVector3 surf = new RxVector3(unitClosest[1]);
                    surf.z = 0.0;
                    surf = surf.normalize();
                    double unitWdx = surf.x;
                    double angle = Math.acos(unitWdx);
                    crossSecAngle += angle;
                }
                double dx = Math.cos(crossSecAngle);
                double dy = Math.sin(crossSecAngle);
                pntVec[0] = new RxVector3(x, y, 0.0);
                pntVec[1] = new RxVector3(x + dx, y + dy, 0.0);
                pntVec[2] = new RxVector3(x, y, 1.0);
                // Draws the centric line and its normal in the implant-centric colour, then
                // returns so no regular sections are drawn.
                Point[] linePnts = RxMathUtils.createLine(pntVec, scale, m_ImageController.getSizeX() / m_PixelSize_mm);
                Point buccal = linePnts[0];
                Point lingual = linePnts[1];
                g.drawLine(buccal.x + xOffset, buccal.y + yOffset, lingual.x + xOffset, lingual.y + yOffset);
                g.setColor(CubeOrientation.IMPLANT_CENTRIC_COLOR);
                linePnts = RxMathUtils.createNormalLine(pntVec, scale, m_ImageController.getSizeX() / m_PixelSize_mm);
                buccal = linePnts[0];
                lingual = linePnts[1];
                g.drawLine(buccal.x + xOffset, buccal.y + yOffset, lingual.x + xOffset, lingual.y + yOffset);
                return;
            }
            // Offset from grid position to 1-based ordinal. With full cross-sections it counts
            // from the first section: current 40, spacing 4 and focus 2 give 10 - 2 + 1 = 9, so
            // the focused section is ordinal 11.
            int ordAddition = 1;
            if (m_FullCrossec) {
                ordAddition = (int) (m_CurrentSection / m_SecDistance) - m_FocusSection + 1;
            }
            // In every-fifth mode only ordinals divisible by five get the full length; 10 is drawn
            // full and 11 at half length.
            double secW = m_SecWidth / 2.0;
            if (!m_ShowEveryFifth || (m_FocusSection + ordAddition) % 5 == 0 || !m_ShowAllSections) {
                secW = m_SecWidth;
            }
            Point middle = null;
            Point previous = null;
            // m_Sections index of the first grid section; current 40, focus 2 and spacing 4 give
            // 32.
            int startSlice = (int) (m_CurrentSection - m_FocusSection * m_SecDistance + 0.5);
            // hideList is indexed by 1-based ordinal minus one.
            if (hideList == null || !hideList[m_FocusSection + ordAddition - 1]) {
                RxVector3[] pntVec = m_Sections.get((int) (m_CurrentSection + 0.5));
                Point[] linePnts = RxMathUtils.createLine(pntVec, scale, secW);
                Point buccal = linePnts[0];
                Point lingual = linePnts[1];
                g.drawLine(buccal.x + xOffset, buccal.y + yOffset, lingual.x + xOffset, lingual.y + yOffset);
                if ((!m_ShowEveryFifth || (m_FocusSection + ordAddition) % 5 == 0 || !m_ShowAllSections
                        || m_CurrentSection == startSlice) && m_ShowNumbers
                        && paintSectionLabel(g,
                        m_OrdinalSectionLabels ? m_FocusSection + ordAddition : m_CurrentSection,
                        buccal, lingual, null, labelColor, print, scale, xOffset, yOffset)) {
                    // A painted focus label becomes the spacing reference for the labels that
                    // follow.
                    middle = buccal;
                    previous = buccal;
                }
                if (m_ShowTangentCrossSec) {
                    g.setColor(CubeOrientation.TANGENT_COLOR);
                    linePnts = RxMathUtils.createNormalLine(pntVec, scale, secW);
                    buccal = linePnts[0];
                    lingual = linePnts[1];
                    g.drawLine(buccal.x + xOffset, buccal.y + yOffset, lingual.x + xOffset, lingual.y + yOffset);
                }
            }
            if (m_ShowAllSections && !m_ShowTangentCrossSec) {
                if (!colorImg) {
                    color = Color.WHITE;
                } else if (!m_FullCrossec && !print) {
                    color = CubeOrientation.SECONDARY_SAGITTAL;
                } else {
                    color = CubeOrientation.SAGITTAL;
                }
                g.setColor(color);
                int sliceCount = 1;
                // sections before the focused one
                for (int i = 0; i < m_FocusSection + ordAddition; i++) {
                    double dslice = m_CurrentSection - i * m_SecDistance;
                    if (dslice >= 0.0 && dslice < m_Sections.size()
                            && (hideList == null || !hideList[m_FocusSection - i + ordAddition - 1])) {
                        int secSlice = (int) (m_CurrentSection - i * m_SecDistance + 0.5);
                        RxVector3[] pntVec = m_Sections.get(secSlice);
                        secW = m_SecWidth / 2.0;
                        if (m_FocusSection - i + 1 == 1 && !m_FullCrossec || !m_ShowEveryFifth
                                || (m_FocusSection - i + ordAddition) % 5 == 0) {
                            secW = m_SecWidth;
                        }
                        Point[] linePnts = RxMathUtils.createLine(pntVec, scale, secW);
                        Point buccal = linePnts[0];
                        Point lingual = linePnts[1];
                        if (secSlice == m_HighlightedSection) {
                            g.setColor(Color.WHITE);
                        } else if (i > m_FocusSection && !print) {
                            g.setColor(fullColor);
                        } else {
                            g.setColor(color);
                        }
                        g.drawLine(buccal.x + xOffset, buccal.y + yOffset, lingual.x + xOffset, lingual.y + yOffset);
                        if ((secSlice == startSlice && !m_FullCrossec || !m_ShowEveryFifth
                                || (m_FocusSection - i + ordAddition) % 5 == 0) && m_ShowNumbers
                                && paintSectionLabel(g,
                                m_OrdinalSectionLabels ? m_FocusSection - i + ordAddition
                                        : m_CurrentSection - i * m_SecDistance,
                                buccal, lingual, previous, labelColor, print, scale, xOffset, yOffset)) {
                            previous = buccal;
                            if (middle == null) {
                                middle = buccal;
                            }
                        }
                    }
                    sliceCount++;
                }
                // Forward count is the grid remainder, or in full mode the sections left to the
                // end: size 100, current 40 and spacing 4 give 15 + 1 = 16.
                int gridNextCnt = m_VisibleSectionCnt - m_FocusSection;
                int fullNextCnt = (int) ((m_Sections.size() - m_CurrentSection) / m_SecDistance + 0.5) + 1;
                int max = m_FullCrossec ? fullNextCnt : gridNextCnt;
                // Forward labels are spaced from the focus label or the first backward label, not
                // from the last backward label.
                previous = middle;
                sliceCount += 2;
                // sections after the focused one
                for (int i = 1; i < max; i++) {
                    int secSlice = (int) (m_CurrentSection + i * m_SecDistance + 0.5);
                    if (secSlice < m_Sections.size()
                            && (hideList == null || !hideList[m_FocusSection + i + ordAddition - 1])) {
                        secW = m_SecWidth / 2.0;
                        if (!m_ShowEveryFifth || (m_FocusSection + i + ordAddition) % 5 == 0) {
                            secW = m_SecWidth;
                        }
                        RxVector3[] pntVec = m_Sections.get(secSlice);
                        Point[] linePnts = RxMathUtils.createLine(pntVec, scale, secW);
                        Point buccal = linePnts[0];
                        Point lingual = linePnts[1];
                        if (secSlice == m_HighlightedSection) {
                            g.setColor(Color.WHITE);
                        } else if (i >= gridNextCnt && !print) {
                            g.setColor(fullColor);
                        } else {
                            g.setColor(color);
                        }
                        g.drawLine(buccal.x + xOffset, buccal.y + yOffset, lingual.x + xOffset, lingual.y + yOffset);
                        if ((!m_ShowEveryFifth || (m_FocusSection + i + ordAddition) % 5 == 0) && m_ShowNumbers
                                && paintSectionLabel(g,
                                m_OrdinalSectionLabels ? m_FocusSection + i + ordAddition
                                        : m_CurrentSection + i * m_SecDistance,
                                buccal, lingual, previous, labelColor, print, scale, xOffset, yOffset)) {
                            previous = buccal;
                        }
                    }
                    sliceCount++;
                }
            }
            if (m_ArchMirrorModeOn) {
                // The peak section is drawn full length in magenta on top of the other sections.
                RxVector3[] pntVec = m_Sections.get((int) (m_CrossSectionPeak + 0.5));
                Point[] linePnts = RxMathUtils.createLine(pntVec, scale, m_SecWidth);
                Point buccal = linePnts[0];
                Point lingual = linePnts[1];
                g.setColor(new Color(204, 0, 204));
                g.drawLine(buccal.x + xOffset, buccal.y + yOffset, lingual.x + xOffset, lingual.y + yOffset);
            }
        }
    }

    /**
     * Builds the label text, slides the label along the section line until it fits inside the
     * panel, and paints it only if it is far enough from the previous label. Returns whether it
     * painted, and callers update their previous point only on true. On screen it shifts the
     * caller's buccal and lingual points by the offsets and moves the buccal point in place.
     */
    private boolean paintSectionLabel(Graphics2D g, double section, Point buccal, Point lingual,
            Point previous, Color color, boolean print, double scale, int xoffset, int yoffset) {
        boolean paint = false;
        String str = "" + (int) section;
        if (!m_OrdinalSectionLabels) {
            // Millimetre label is pixel size times section index: 40 at 0.25 mm gives 10.0, or 10
            // with a whole-millimetre spacing in full cross-section mode.
            double lb = m_PixelSize_mm * section;
            if (m_SecDistance_mm % 1 == 0 && m_FullCrossec) {
                str = "" + m_ValueFormatNoDes.format(lb);
            } else {
                str = "" + m_ValueFormatOneDes.format(lb);
            }
        }

        double slope = (double) (buccal.y - lingual.y) / (buccal.x - lingual.x);
        double intersect = -slope * buccal.x + buccal.y;

        Rectangle2D b = g.getFontMetrics().getStringBounds(str, g);
        // Half the text size plus 2 pixels of padding, rounded, used to keep the label box inside
        // the bounds.
        int sw = (int) ((b.getWidth() + 4.0) / 2.0 + 0.5);
        int sh = (int) ((b.getHeight() + 4.0) / 2.0 + 0.5);
        double width = m_Painter.getWidth();
        double height = m_Painter.getHeight();
        if (print) {
            width = m_Width * scale;
            height = m_Height * scale;
        } else {
            buccal.x += xoffset;
            buccal.y += yoffset;
            lingual.x += xoffset;
            lingual.y += yoffset;
            // On screen, the line through the two points is recomputed after the offsets are
            // applied, so the clamping below slides along the displayed line.
            slope = (double) (buccal.y - lingual.y) / (buccal.x - lingual.x);
            intersect = -slope * buccal.x + buccal.y;
        }

        // keep the label inside the panel by sliding it along the section line
        if (buccal.x - sw < 5) {
            buccal.x = sw + 5;
            buccal.y = (int) (slope * buccal.x + intersect);
        }
        // Clamping keeps x and y on the line: with width 500, half-width 20 and buccal x 495, x
        // becomes 480 and y is recomputed from the line.
        if (buccal.x + sw > width) {
            buccal.x = (int) (width - sw);
            buccal.y = (int) (slope * buccal.x + intersect);
        }

        if (buccal.y - sh < 0) {
            buccal.y = sh;
            buccal.x = (int) ((buccal.y - intersect) / slope);
        }
        if (buccal.y + sh > height) {
            buccal.y = (int) (height - sh);
            buccal.x = (int) ((buccal.y - intersect) / slope);
        }

        // Ordinal labels are suppressed with a single visible section outside full mode; otherwise
        // the first label always paints, and later ones need more than 10 pixels (ordinal) or 19
        // pixels from the previous one.
        if (m_OrdinalSectionLabels && m_VisibleSectionCnt == 1 && !m_FullCrossec) {
            paint = false;
        } else if (previous == null) {
            paint = true;
        } else {
            double dist = buccal.distance(previous);

            if (m_OrdinalSectionLabels && dist > 10.0) {
                paint = true;
            } else if (dist > 19.0) {
                paint = true;
            }
        }

        if (paint) {
            if (!print) {
                CubeOrientation.paintOrdinalText(g, str,
                        buccal.x - sw,
                        buccal.y - sh - (int) b.getY(),
                        Color.RED);
            } else {
                // When printing, the points were not shifted above, so the offsets are added here
                // at draw time.
                CubeOrientation.paintOrdinalText(g, str,
                        buccal.x - sw + xoffset,
                        buccal.y - sh - (int) b.getY() + yoffset,
                        Color.RED);
            }
        }
        return paint;
    }

    /**
     * Draws nerves, implants, surface overlays, annotations and, outside centric mode, the other
     * overlays; printing swaps in the print scale and restores the screen scale before returning.
     */
    @Override
    public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {

        if (print && m_ImplantCentricMode) {
            return;
        }

        double oldscale = m_ScaleFactor;
        if (print) {
            m_ScaleFactor = m_PrintScale;
        }
        if (!m_ClearView && m_ScaleFactor > 0.0) {
            int w = (int) (m_Width * m_ScaleFactor + 0.5);
            int h = (int) (m_Height * m_ScaleFactor + 0.5);
            // A translated child graphics lets the overlays draw in image-relative coordinates; it
            // is disposed after use, leaving g2 untouched.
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
                    super.paintAnnotations(p2d, print, color);
                }

                if (!m_ImplantCentricMode) {
                    // paintOverlays takes the original graphics with an explicit position instead
                    // of the translated copy.
                    paintOverlays(g2, xPos, yPos,
                            m_CubeContainer, m_Orientation, m_ScaleFactor, m_PixelSize_mm,
                            m_Dir, m_Slice, m_Depth, m_WDir, m_HDir, m_coords_checked, color);
                }
            }
            p2d.dispose();
        }

        if (print) {
            m_ScaleFactor = oldscale;
        }
    }

    /**
     * Clears the rendered nerve label list, then draws each nerve projection onto m_PlanImage at
     * the current scale.
     */
    public void paintNerves(boolean print, boolean color) {
        if (m_N2d != null) {
            m_RenderedNerveLabels.clear();
            for (int i = 0; i < m_N2d.size(); i++) {
                Spline2D nerve = m_N2d.get(i);
                nerve.drawOnImageShiny(m_PlanImage, m_Drag, print, color, m_ScaleFactor);
            }
        }
    }

    BufferedImage m_OneToOne = null;
    int[] m_ClearBuffer = null;

    /**
     * Draws every visible implant projection onto m_PlanImage at the current scale.
     */
    public void paintImplants(boolean print, boolean color) {
        if (m_I2d != null) {
            for (int i = 0; i < m_I2d.size(); i++) {
                Implant2D implant = m_I2d.get(i);
                if (implant.isVisible()) {
                    implant.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, 0, 0, true);
                }
            }
        }

    }

    /**
     * Draws every visible surface-overlay projection into the given graphics, bounded by width w
     * and height h.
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
     * Expects a point already in image pixels; the current slice becomes its z, and no orientation
     * rotation is applied here.
     */
    protected Point3d convertTo3D(Point pnt) {
        Point3d ctrlPnt = new Point3d();
        ctrlPnt.x = pnt.x;
        ctrlPnt.y = pnt.y;
        ctrlPnt.z = m_Slice;
        return ctrlPnt;
    }
}
