/*
 * Shows an implant plan on a panoramic image and lets the user edit it with the mouse. Slice,
 * model and action-mode events either drop the cached 2D projections of implants (m_I2d), surface
 * overlays (m_SI2d) and nerves (m_N2d) or, outside the generation state, only set
 * m_SliceGenerationNeeded or m_ModelGenerationNeeded so the work waits. paintImplants and
 * paintNerves rebuild any dropped cache the next time the panel paints. Mouse handlers turn screen
 * points into unscaled panoramic coordinates: the column indexes m_SplineVec and the row is
 * shifted by m_MinZ. They then pass edits to the ActionController, and m_CurrentActionMode, set by
 * actionModeChangePerformed, decides how presses, drags and releases behave. paintSections draws
 * the cross-section lines and their ordinal labels over the image.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeEvent;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ModelChangeEvent3D;
import torrotor.event.SliceChangeEvent;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.PanoramicPanel;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.panoramic.SliceView;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;

/**
 * Builds on PanoramicPanel, whose fields (m_Painter, m_SplineVec, m_ScaleFactor, m_Xoffset,
 * m_Yoffset, m_MinZ, m_PixelSize_mm and the model caches) are read and written throughout.
 */
public class PanoramicPlanPanel extends PanoramicPanel {

    /**
     * When true, and m_ShowNumbers is also set, paintSections writes each section's ordinal number
     * beside its line.
     */
    protected boolean m_OrdinalSectionLabels = false;
    /**
     * With this set, only sections whose ordinal is a multiple of five get a full-height line and
     * a label, and the others get only short ticks at the top and bottom.
     */
    protected boolean m_ShowEveryFifth = false;
    /**
     * Full cross-section mode counts sections from column 0 of the panoramic, through ordAddition
     * in paintSections, and draws them up to the right edge instead of stopping at the grid size.
     */
    protected boolean m_FullCrossec = false;
    /**
     * When false, every section is drawn as two ticks of length tickLen instead of a full-height
     * line.
     */
    protected boolean m_ShowSections = true;
    /**
     * Controls whether the sections on either side of the current one are drawn at all.
     */
    protected boolean m_ShowAllSections = true;
    /**
     * Taken from the cross-section SliceView on slice event 29, together with m_FocusSection.
     */
    protected int m_VisibleSectionCnt = 5;
    /**
     * Zero-based position of the current section inside the grid. With 5 panels and focus 2, the
     * previous loop in paintSections walks i = 2, 1, 0 (i = 0 is the current section) and the next
     * loop walks i = 1, 2.
     */
    protected int m_FocusSection = 2;
    /**
     * Column of the current cross-section in unscaled panoramic pixels, from
     * getCurrentSlice("CC"). It is scaled by the paint scale before it is drawn.
     */
    protected double m_SectionLine;
    /**
     * Compared with m_SectionLine and with the rounded neighbour columns; a match is drawn in
     * white.
     */
    protected int m_HighlightedSection;
    /**
     * Used only for the magenta peak line in arch mirror mode, and stays -1 until a slice event or
     * generate sets it.
     */
    private int m_CrossSectionPeak = -1;
    /**
     * Section spacing in panoramic pixels, which is the model distance divided by m_PixelSize_mm.
     * For example 1.0 mm at 0.25 mm per pixel gives 4.0.
     */
    private double m_SectionDistance;
    /**
     * Implant preview in screen coordinates: a fixed-size outline that follows the mouse in modes
     * 17 and 25, or a rubber-band rectangle in mode 18; otherwise null.
     */
    private RectangularShape m_ImplantShape;
    /**
     * Screen point where the mode-18 drag started; the rectangle is always spanned from this
     * corner.
     */
    private Point m_ImplantAnchor;
    private Color m_ImplantColor;
    /**
     * The Point arguments are the cursor hot spots inside the icon images.
     */
    protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1, 30));
    protected static final Cursor emptyCursor = ResImg3D.getCursor("nothing.png", new Point(16, 16));
    /**
     * Slice captured, as m_FocusSlice rounded to the nearest integer, when action id 58 switches
     * on. During full-range printing, sections are drawn only when m_Slice equals it.
     */
    private int m_NonFullRangeSlice;
    /**
     * Fixed angle step handed to axisRotateImplant on each right-drag event. Only its sign
     * changes, following the horizontal direction of the drag.
     */
    private double m_ImplantRotGradient = 0.15707963267948966;
    /**
     * Turns on the magenta line at m_CrossSectionPeak in paintSections.
     */
    private boolean m_ArchMirrorModeOn = false;
    /**
     * When on, paintSections skips the neighbour sections and draws only the current one.
     */
    private boolean m_ShowTangentCrossSec = false;

    /**
     * Passes everything to PanoramicPanel, then hides sagittal lines, shows nerves and implants,
     * and builds the right-click implant menu once.
     */
    public PanoramicPlanPanel(ImageController imageController, CubeOrientation orient, AbstractUI container, ActionController controller,
            Color c, Color pc, int position, String moduleKey) {
        super(orient, container, controller, imageController, c, pc, position, moduleKey);
        m_ActionController = controller;
        m_ShowSagittal = false;
        m_ShowNerves = true;
        m_ShowImplants = true;
        initRightClickImplantMenu();
    }

    /**
     * Overridden as an empty method so the base class computes no sagittal intersections for this
     * panel.
     */
    @Override
    protected void calcSagittalIntersections() {
        // sagittal lines are not shown in this panel
    }
    
    /**
     * The base class handles the event first. Id 38 runs any deferred generation, ids 0, 1 and 4
     * refresh the section geometry or invalidate every projection, id 29 copies the grid layout,
     * and id 37 updates the highlighted section.
     */
    @Override
    public void sliceChangePerformed(SliceChangeEvent event) {
        super.sliceChangePerformed(event);
        int id = event.getID();

        // Generation runs only when an earlier event left m_SliceGenerationNeeded set, and
        // regen=true asks generate to rebuild the plan image as well.
        if (id == 38) {
            if (isGenerationState() && m_SliceGenerationNeeded) {
                generate(event.getSource(), true);
            }
        }
        else if (id == 4 || id == 1 || id == 0) {
            if (isGenerationState()) {
                SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
                // The distance is divided by the pixel size so it has the same unit as
                // m_SectionLine, which the drawing code multiplies by the paint scale.
                m_SectionDistance = sc.getDistance("CC") / m_PixelSize_mm;
                m_SectionLine = sc.getCurrentSlice("CC");
                m_CrossSectionPeak = sc.getCurrentPeakSection();
                m_Painter.repaint();
            }
            else {
                // Outside the generation state nothing is computed. Setting all three caches to
                // null makes the paint methods project them again for the new slice.
                m_SliceGenerationNeeded = true;
                m_N2d = null;
                m_SI2d = null;
                m_I2d = null;
            }
        }
        else if (id == 29) {
            String moduleKey = event.getKey();
            SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
            // Module keys ending in C set the cross-section grid and "CA" sets the axial grid.
            // "CA" does not end in C, so the two branches never overlap.
            if (moduleKey.endsWith("C")) {
                SliceView view = sc.getSliceView(moduleKey);
                m_VisibleSectionCnt = view.getGridPanelCnt();
                m_FocusSection = view.getGridFocus();
                if (isGenerationState())
                    m_Painter.repaint();
            }
            else if (moduleKey.equals("CA")) {
                SliceView view = sc.getSliceView(moduleKey);
                m_VisibleAxialCnt = view.getGridPanelCnt();
                m_FocusAxial = view.getGridFocus();
                if (isGenerationState())
                    m_Painter.repaint();

            }

        }
        else if (id == 37) {
            if (isGenerationState()) {

                SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
                boolean paint = false;

                // A highlight is taken only by the panel at position 0, and only while more than
                // one section is visible.
                if (m_Position == 0 && m_VisibleSectionCnt > 1) {
                    m_HighlightedSection = sc.getHighlitedSection();
                    paint = true;
                }

                if (paint)
                    m_Painter.repaint();

            }

        }
    }

    /**
     * Each event id decides which caches to drop: m_I2d for implants, m_SI2d for surface overlays
     * and m_N2d for nerves. Outside the generation state most ids only set
     * m_ModelGenerationNeeded, and paint or a later id-29 event catches up.
     */
    @Override
    public void modelChangePerformed(ModelChangeEvent event) {
        int id = event.getID();
        event.getState();

        if (id == 29) {

            String uiKey = event.getModuleKey();

            // Id 29 acts only when a model regeneration is pending and the event's module key
            // equals this panel's UI key. It then clears every cache and resets the pending flag.
            if (isGenerationState() && m_ModelGenerationNeeded && uiKey.equals(Constant3D.getUIKey(m_ModuleKey))) {
                m_ImplantPlanModel = (ImplantPlanModel) event.getSource();
                m_I2d = null;
                m_SI2d = null;
                m_N2d = null;
                m_Painter.repaint();
                m_ModelGenerationNeeded = false;
            }
        }
        else if (id == 10) {

            if (isGenerationState()) {
                m_ImplantPlanModel = (ImplantPlanModel) event.getSource();
                m_N2d = null;
                m_Painter.repaint();
            }
            else {
                m_ModelGenerationNeeded = true;
            }

        }
        else if (id == 11) {
            // Id 11 selects a nerve. The nerve whose id matches the model's current id becomes
            // attached and activated, every other nerve is deactivated, and all implants are
            // deactivated afterwards.
            if (isGenerationState()) {

                ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
                int nerveId = plan.getCurrentId();

                if (m_N2d != null) {
                    for (int i = 0; i < m_N2d.size(); i++) {
                        Spline2D nerve = m_N2d.get(i);
                        if (nerve.getId() == nerveId) {
                            m_AttachedObject = nerve;

                            // Control points are projected from 3D only once per Spline2D. A fresh
                            // projection comes only after m_N2d is set to null and rebuilt.
                            if (!m_AttachedObject.ctrlPntsSet())
                                m_AttachedObject.setCtrlPoints(plan.getCtrlProjection(m_SplineVec, m_Orientation));

                            m_AttachedObject.setActivated(true);

                            // The attached flag follows whether the panel is currently dragging an
                            // object.
                            m_AttachedObject.setAttached(m_Attached);
                        }
                        else
                            nerve.setActivated(false);
                    }
                }
                inactivateImplants();
                m_Painter.repaint();
            }
            else {
                m_ModelGenerationNeeded = true;
            }
        }
        else if (id == 1) {

            if (isGenerationState()) {
                m_ImplantPlanModel = (ImplantPlanModel) event.getSource();
                m_I2d = null;
                m_Painter.repaint();
            }
            else {
                m_ModelGenerationNeeded = true;
            }
        }
        else if (id == 3 || id == 30) {

            if (isGenerationState()) {
                m_ImplantPlanModel = (ImplantPlanModel) event.getSource();
                m_SI2d = null;
                m_Painter.repaint();
            }
            else {
                m_ModelGenerationNeeded = true;
            }
        }
        else if (id == 2) {
            if (isGenerationState()) {
                ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
                // Id 2 selects an implant: updateImplantState activates the matching projection,
                // and the nerves are deactivated so only one kind of object stays active.
                updateImplantState(plan);
                inactivateNerves();
                m_Painter.repaint();
            }
            else
                m_ModelGenerationNeeded = true;
        }

        else if (id == 5) {
            // Id 5 deactivates every nerve and implant but keeps all caches.
            if (isGenerationState()) {
                inactivateNerves();
                inactivateImplants();
                m_Painter.repaint();

            }
        }
        else if (id == 12) {
            // Events from other modules are ignored; either the UI key or the raw module key
            // counts as a match.
            String moduleKey = ((ModelChangeEvent3D) event).getModuleKey();
            if (!(moduleKey.equals(Constant3D.getUIKey(m_ModuleKey)) || moduleKey.equals(m_ModuleKey)))
                return;

            if (isGenerationState()) {
                m_ImplantPlanModel = (ImplantPlanModel) event.getSource();
                m_I2d = null;
                m_SI2d = null;
                m_N2d = null;
                m_Painter.repaint();
            }
            else {
                m_ModelGenerationNeeded = true;
            }

        }
        else if (id == 31 || id == 32 || id == 37) {
            // Ids 31, 32 and 37 drop the implant and overlay caches but keep the nerve projection.
            if (isGenerationState()) {
                m_ImplantPlanModel = (ImplantPlanModel) event.getSource();
                m_I2d = null;
                m_SI2d = null;
                m_Painter.repaint();
            }
            else {
                m_ModelGenerationNeeded = true;
            }
        }

    }

    /**
     * Finds the plan's current id first in m_I2d, then in m_SI2d, and activates the match. A match
     * in m_SI2d replaces one from m_I2d as the attached object. If nothing matches, null is passed
     * on to the container. A diameter of 4.0 mm at 0.2 mm per pixel becomes 20 pixels for
     * setCtrlPoints.
     */
    @Override
    protected void updateImplantState(ImplantPlanModel plan) {

        // Returns before m_AttachedObject is reset, so if implants have not been projected yet the
        // previous attached object and the container's selection stay as they were.
        if (m_I2d == null)
            return;

        int impId = plan.getCurrentId();
        m_AttachedObject = null;

        if (m_I2d != null) {
            for (int i = 0; i < m_I2d.size(); i++) {
                Implant2D imp = m_I2d.get(i);
                if (imp.getId() == impId) {

                    m_AttachedObject = imp;

                    if (!m_AttachedObject.ctrlPntsSet()) {
                        // Realistic implants also need their display diameter in panoramic pixels
                        // to build their outline; other implants take only the projected control
                        // points.
                        if (imp.isRealistic()) {
                            ImplantModel im = plan.getCurrentImplantModel();
                            ((Implant2D) m_AttachedObject).setCtrlPoints(plan.getCtrlProjection(m_SplineVec, m_Orientation), im.getDisplayDiameter_mm()
                                    / m_PixelSize_mm);
                        }
                        else
                            m_AttachedObject.setCtrlPoints(plan.getCtrlProjection(m_SplineVec, m_Orientation));
                    }

                    m_AttachedObject.setActivated(true);
                }
                else
                    imp.setActivated(false);
            }
        }
        if (m_SI2d != null) {
            for (int i = 0; i < m_SI2d.size(); i++) {
                Implant2D imp = m_SI2d.get(i);
                if (imp.getId() == impId) {

                    m_AttachedObject = imp;

                    if (!m_AttachedObject.ctrlPntsSet()) {
                        SurfaceOverlayModel im = plan.getCurrentSurfaceOverlayModel();
                        ((Implant2D) m_AttachedObject).setCtrlPoints(plan.getCtrlProjection(m_SplineVec, m_Orientation), im.getDisplayDiameter_mm()
                                / m_PixelSize_mm);
                    }

                    m_AttachedObject.setActivated(true);
                }
                else
                    imp.setActivated(false);
            }
        }

        // The container always receives the result, including null when the current id matched
        // nothing.
        m_CubeContainer.setCurrentModel2D(m_AttachedObject);
    }

    /**
     * Sets m_CurrentActionMode, which the mouse handlers switch on: 16 draws nerves, 17 places an
     * implant, 25 copies one, 18 spans an implant rectangle, and 0 is idle. Other ids only toggle
     * display flags. Every id ends with a repaint.
     */
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        super.actionModeChangePerformed(event);
        int id = event.getID();
        boolean state = event.on();

        if (id == 32) {
            m_CurrentActionMode = 0;
            m_ImplantShape = null;
            m_AttachedObject = null;
            inactivateNerves();
            inactivateImplants();

        }

        // This is a separate if, not part of an else-if chain with id 32, so id 32 also passes
        // through the chain below, where it matches no branch.
        if (id == 27) {

            if (state) {
                m_CurrentActionMode = 1;
                m_ImplantShape = null;
                m_AttachedObject = null;
                inactivateNerves();
                inactivateImplants();
            }

        }
        else if (id == 24 || id == 23) {
            // Ids 23 and 24 only deactivate objects when they switch on; the action mode is left
            // unchanged.
            if (state) {
                inactivateNerves();
                inactivateImplants();
            }
        }
        else if (id == 15) {
            m_ShowSections = state;
        }
        else if (id == 10) {
            m_ShowAllSections = state;
        }
        else if (id == 16) {
            m_OrdinalSectionLabels = state;
        }
        else if (id == 1 || id == 104) {
            if (state) {
                m_Painter.setCursor(penCursor);
                m_CurrentActionMode = 16;
            }
            else {
                m_CurrentActionMode = 0;
                m_Painter.setCursor(DEFAULT_CURSOR);
            }
        }
        else if (id == 3) {
            if (state) {
                if (isGenerationState()) {
                    m_CurrentActionMode = 17;
                    m_Painter.setCursor(emptyCursor);
                    // Placement mode starts only in the generation state. The preview outline is
                    // sized from the current scale and pixel size, and setScale rebuilds it when
                    // the zoom changes.
                    m_ImplantShape = m_ActionController.getImplantShape(false, m_ScaleFactor, m_PixelSize_mm, true);
                    m_ImplantColor = m_ActionController.getImplantColor(true);
                }
            }
            else {
                m_CurrentActionMode = 0;
                m_ImplantShape = null;
                m_Painter.setCursor(Cursor.getDefaultCursor());
            }
        }

        else if (id == 95) {
            if (state) {
                m_CurrentActionMode = 25;
                m_Painter.setCursor(emptyCursor);
                // Copy mode uses the same preview as placement, but asks the controller for the
                // outline and colour with the flag false instead of true.
                m_ImplantShape = m_ActionController.getImplantShape(false, m_ScaleFactor, m_PixelSize_mm, false);
                m_ImplantColor = m_ActionController.getImplantColor(false);
            }
            else {
                m_CurrentActionMode = 0;
                m_Painter.setCursor(Cursor.getDefaultCursor());
            }
        }
        else if (id == 4) {
            if (state) {
                m_CurrentActionMode = 18;
                m_ImplantShape = null;
                // Mode 18 starts without a shape. handleMousePress creates one at the first press,
                // so the preview stays hidden until then.
                m_ImplantColor = m_ActionController.getDefaultImplantColor();
                m_Painter.setCursor(penCursor);
            }
            else {
                m_CurrentActionMode = 0;
                m_ImplantShape = null;
                m_Painter.setCursor(Cursor.getDefaultCursor());
            }
        }
        else if (id == 48) {
            m_ShowEveryFifth = state;
        }
        else if (id == 57) {
            m_FullCrossec = state;
        }
        else if (id == 71) {
            m_ArchMirrorModeOn = state;
        }
        else if (id == 58) {
            if (state) {
                // Rounds to the nearest slice, so 12.6 gives 13. The value is captured only when
                // the mode switches on and is kept after it switches off.
                m_NonFullRangeSlice = (int) (m_FocusSlice + 0.5);
            }
        }
        else if (id == 94) {
            m_ShowTangentCrossSec = state;
        }
        m_Painter.repaint();
    }
    
    /**
     * Clears the activated flag on every cached nerve and does nothing if the nerve cache is null.
     */
    private void inactivateNerves() {
        if (m_N2d != null) {
            for (int i = 0; i < m_N2d.size(); i++)
                m_N2d.get(i).setActivated(false);
        }
    }

    /**
     * No popup while drawing nerves (mode 16), while an object is attached, or when the base class
     * disallows tool popups. The point is converted to screen coordinates before it reaches the
     * container.
     */
    @Override
    public void handlePopUp(MouseEvent me) {
        if (m_CurrentActionMode != 16 && !m_Attached && m_AllowToolPop) {
            Point p = me.getPoint();
            SwingUtilities.convertPointToScreen(p, m_Painter);
            m_CubeContainer.showPopup(p, this);
        }
    }

    /**
     * Converts the press to unscaled image coordinates by rounding (screen - offset) / scale. For
     * example screen x 261, offset 20 and scale 2.0 give 121. The row is then shifted by m_MinZ. A
     * press outside the image returns true even when the base class did not handle it.
     */
    @Override
    public boolean handleMousePress(UserActionAdapter e) {

        boolean inGear = super.handleMousePress(e);

        Point unscaledPnt = e.getPoint();
        unscaledPnt.x = (int) (((unscaledPnt.x - m_Xoffset) / m_ScaleFactor) + 0.5);
        unscaledPnt.y = ((int) (((unscaledPnt.y - m_Yoffset) / m_ScaleFactor) + 0.5)) + m_MinZ;

        if (!pointInsideImage(unscaledPnt))
            return true;

        if (!inGear) {

            if (m_CurrentActionMode == 16) {
                // The column must index a sample of m_SplineVec; presses beyond the spline are
                // swallowed without any action.
                if (unscaledPnt.x >= 0 && unscaledPnt.x < m_SplineVec.size()) {
                    // A right click or double click ends nerve drawing for this UI key, while a
                    // single left click adds or edits a point at the 3D position.
                    if (e.isRightDown() || e.getClickCount() > 1)
                        m_ActionController.setNerveDrawing(Constant3D.getUIKey(m_ModuleKey), false);
                    else
                        m_ActionController.editNervePoint(convertTo3D(unscaledPnt), e);
                }
                inGear = true;
            }

            else if (m_CurrentActionMode == 17) {
                if (unscaledPnt.x >= 0 && unscaledPnt.x < m_SplineVec.size())
                    m_ActionController.addImplant(convertTo3D(unscaledPnt), false);
                inGear = true;
            }
            else if (m_CurrentActionMode == 25) {
                // The copy is placed only inside the image, and inGear stays false otherwise so
                // the press is not claimed.
                if (pointInsideImage(unscaledPnt)) {
                    m_ActionController.copyCurrentImplant(convertTo3D(unscaledPnt), false);
                    inGear = true;
                }
            }
            else if (m_CurrentActionMode == 18) {
                // Mode 18 keeps the raw screen point because the rectangle lives in screen
                // coordinates until handleMouseRelease converts it.
                unscaledPnt = e.getPoint();
                m_ImplantShape = new Rectangle2D.Double(unscaledPnt.x, unscaledPnt.y, 0, 0);
                m_ImplantAnchor = new Point(unscaledPnt);
                inGear = true;
            }
            else if (m_AttachedObject != null && m_AttachedObject.getType() == 2 && m_AttachedObject.activated() && !e.isRightDown() && e.getClickCount() == 1 && e.isControlDown()) {
                int attachedPointIndex = ((Spline2D) m_AttachedObject).containsCtrlPnt(unscaledPnt, 1.0, 0);
                RxLogWriter.LOG.debug("Spline2D.containsCtrpPoint() " + attachedPointIndex);

                if (attachedPointIndex > -1)
                    m_ActionController.removeNervePoint(attachedPointIndex);
                else
                    m_ActionController.editNervePoint(convertTo3D(unscaledPnt), e);

                inGear = true;
            }
        }

        return inGear;

    }

    /**
     * Only the offsets are removed from the point; contains() receives the scale and m_MinZ to
     * finish the conversion. A double click detaches the object, a right double click flips an
     * implant if the controller supports it, a left double click opens its dialog, and otherwise a
     * hit test selects an object unless the mode is 1.
     */
    @Override
    public boolean handleModelessPress(UserActionAdapter e)  {

        boolean inGear = false;
        Point pnt = e.getPoint();

        pnt.x -= m_Xoffset;
        pnt.y -= m_Yoffset;

        if (m_AttachedObject != null && m_AttachedObject.contains(pnt, m_ScaleFactor, m_MinZ) && e.getClickCount() > 1) {
            m_AttachedObject.setAttached(false);
            m_Painter.repaint();
            if (e.isRightDown()) {
                RxLogWriter.LOG.debug("Double right");
                if (m_ActionController.isImplantFlipSupported())
                    m_ActionController.flipImplant(); 
            }
            else
                openDialog();
            inGear = true;
        }
        else if (e.isRightDown() && m_AttachedObject != null && m_AttachedObject.activated() && m_AttachedObject.contains(pnt, m_ScaleFactor, m_MinZ)) {
            // A single right click on the activated object opens the context menu only for type 1,
            // and remembers the point for later drags.
            if (m_AttachedObject.getType() == 1) {
                m_LastMousePoint = e.getPoint();
                inGear = true;
                showRightClickMenu(e.getPoint());
            }
        }
        else if (m_CurrentActionMode != 1) {

            activateObject(pnt, e.isShiftDown(), false);
            m_LastMousePoint = e.getPoint();

            // m_Attached is set by activateObject when an object was hit, which starts a drag.
            if (m_Attached) {
                m_Painter.setCursor(crossHairCursor);
                inGear = true;
            }
        }
        return inGear;
    }

    /**
     * Needs a non-null m_AttachedObject. Type 2 opens the nerve dialog, types 1, 13 and 15 open
     * the implant dialog, and any other type gets only the base behaviour.
     */
    @Override
    public void openDialog() {
        super.openDialog();
        int type = m_AttachedObject.getType();
        if (type == 2)
            m_ActionController.openNerveDialog(m_CubeContainer.getUIKey());
        else if (type == 1 || type == 13 || type == 15)
            m_ActionController.openImplantDialog(m_CubeContainer.getUIKey());
    }

    /**
     * findTarget chooses which hit becomes the target, given the current attached object and the
     * changeTarget flag. That hit becomes the attached object and every other hit is deactivated.
     * Implants, overlays and nerves are activated through the controller, so its model events
     * update this panel; any other type is activated here directly.
     */
    @Override
    public void activateObject(Point pnt, boolean changeTarget, boolean rightMouseDown)  {
        Model2D targetModel = null;
        Vector<Model2D> targets = gatherHitObjects(pnt, m_ScaleFactor, m_MinZ, 1, 1, true, false);

        if (targets.size() > 0) {
            int index = findTarget(m_AttachedObject, targets, changeTarget);
            for (int i = 0; i < targets.size(); i++) {
                Model2D m = targets.get(i);
                if (i == index) {
                    m_AttachedObject = m;
                    targetModel = m;
                }
                else
                    m.setActivated(false);
            }
        }

        // With no hit, the controller deactivates the selection. m_Attached is not cleared here;
        // handleMouseRelease resets it.
        if (targetModel == null) {
            m_ActionController.deActivateObject();
            m_Painter.setCursor(DEFAULT_CURSOR);
        }
        else {
            if (targetModel.getType() == 1) {
                // A hidden Implant2D is still attached but is not activated in the model.
                if (targetModel instanceof Implant2D && ((Implant2D) targetModel).isVisible())
                    m_ActionController.activateImplant(targetModel.getId());
            }
            else if (targetModel.getType() == 13 || targetModel.getType() == 15) {
                m_ActionController.activateSurfaceOverlay(targetModel.getId());
            }
            else if (targetModel.getType() == 2) {
                m_ActionController.activateNerve(targetModel.getId());
            }
            else {
                targetModel.setActivated(true);
                if (targetModel.isROI3D())
                    m_ActionController.repaintROI3D(m_CubeContainer.getUIKey());
            }

            m_Attached = true;
            m_Painter.setCursor(crossHairCursor);
        }

        // The container always receives the target, including null when nothing was hit.
        m_CubeContainer.setCurrentModel2D(targetModel);
        m_Painter.repaint();
    }

    /**
     * Reads the HU value under the cursor. Unlike a press, the column and row are truncated, not
     * rounded: screen x 261, offset 20 and scale 2.0 give column 120. The first vector of that
     * spline sample gives x and y, the row gives z, and the point is rotated into the volume
     * orientation.
     */
    @Override
    public void handleMouseMove(UserActionAdapter e) {

        super.handleMouseMove(e);

        if (!m_ImageController.imageAvailable() || m_SplineVec == null)
            return;

        Point pnt = e.getPoint();

        int x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
        int y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor) + m_MinZ;

        if (x >= 0 && x < m_SplineVec.size() && y >= m_MinZ && y < m_MaxZ) {
            RxVector3 vec3 = m_SplineVec.get(x)[0];
            Point3d rotatedPnt = m_Orientation.rotatePoint(new Point3d(vec3.x, vec3.y, y));
            m_HU = m_ImageController.getHU3x3(rotatedPnt, CubeOrientation.DIR_Z);
            m_Painter.repaint();
        }
        else {
            // Outside the image the readout falls back to -1000.
            m_HU = -1000;
            m_Painter.repaint();
        }

        // The preview is centred horizontally on the mouse with its top edge at the cursor, in
        // screen coordinates like the shape itself.
        if (m_MouseOn && (m_CurrentActionMode == 17 || m_CurrentActionMode == 25)) {
            double w = m_ImplantShape.getWidth();
            double h = m_ImplantShape.getHeight();
            m_ImplantShape.setFrame(pnt.getX() - w / 2, pnt.getY(), w, h);
            m_Painter.repaint();
        }

    }

    /**
     * Mode 18 stretches the rubber-band rectangle. Otherwise the method scales an implant on
     * shift-drag or moves a nerve, then lets the base class try, and finally rotates an implant on
     * right-drag if nothing else took the event.
     */
    @Override
    public boolean handleMouseDrag(UserActionAdapter e) {

        boolean inGear = false;

        if (m_CurrentActionMode == 18) {
            if (m_ImplantShape != null) {
                Point pnt = e.getPoint();
                double prevX = m_ImplantAnchor != null ? m_ImplantAnchor.x : m_ImplantShape.getX();
                double prevY = m_ImplantAnchor != null ? m_ImplantAnchor.y : m_ImplantShape.getY();
                double w = Math.abs(pnt.x - prevX);
                double h = Math.abs(pnt.y - prevY);
                // The limits are 15 mm wide and 50 mm high, turned into screen pixels. At scale 2
                // and 0.25 mm per pixel, that is 120 by 400.
                double maxX = 15 * m_ScaleFactor / m_PixelSize_mm;
                double maxY = 50 * m_ScaleFactor / m_PixelSize_mm;

                if (w > maxX)
                    w = maxX;
                if (h > maxY)
                    h = maxY;

                // The corner is chosen so that the rectangle grows from the anchor toward the
                // mouse in any direction, with width and height never negative.
                double cornerX = pnt.x < prevX ? prevX - w : prevX;
                double cornerY = pnt.y < prevY ? prevY - h : prevY;
                m_ImplantShape.setFrame(cornerX, cornerY, w, h);
                m_Painter.repaint();
                inGear = true;
            }
        }
        else {
            if (m_Attached) {

                if (m_AttachedObject.getType() == 1 && m_AttachedObject.canScale() && e.isShiftDown()) {

                    Rectangle2D bounds = ((Implant2D) m_AttachedObject).getPath().getBounds();

                    // The implant centre is converted from panoramic coordinates to screen
                    // coordinates so it can be compared with the raw mouse positions.
                    int x = (int) (bounds.getX() + 0.5 * bounds.getWidth());
                    int mx = (int) ((x * m_ScaleFactor)) + m_Xoffset;
                    int my = (int) (((bounds.getY() + 0.5 * bounds.getHeight() - m_MinZ) * m_ScaleFactor)) + m_Yoffset;
                    int cx = e.getPoint().x;
                    int cy = e.getPoint().y;
                    int dx = (int) ((1.0 * cx - m_LastMousePoint.x) / m_ScaleFactor);
                    int dy = (int) ((1.0 * cy - m_LastMousePoint.y) / m_ScaleFactor);
                    boolean grows = true; // test which direction to scale (shrink/grow)
                    // Squared screen distances from the implant centre: moving closer than the
                    // last point means shrink, otherwise grow. dx and dy are the mouse steps in
                    // unscaled pixels.
                    double currDist = (mx - cx) * (mx - cx) + (my - cy) * (my - cy);
                    double lastDist = (mx - m_LastMousePoint.x) * (mx - m_LastMousePoint.x) + (my - m_LastMousePoint.y) * (my - m_LastMousePoint.y);
                    if (currDist < lastDist)
                        grows = false;

                    // The centre column must index the spline; otherwise no scaling is sent, but
                    // m_LastMousePoint still advances.
                    if (x >= 0 && x < m_SplineVec.size()) {
                        RxVector3[] vec3 = m_SplineVec.get(x);

                        // ud and uh are unit vectors from sample vector 1 to 0 and from 0 to 2,
                        // and uw is their cross product. These three axes are passed with the
                        // step.
                        RxVector3 ud = vec3[0].sub(vec3[1]);
                        ud = ud.scale(1.0 / ud.len());

                        RxVector3 uh = vec3[2].sub(vec3[0]);
                        uh = uh.scale(1.0 / uh.len());

                        RxVector3 uw = RxVector3.crossProduct(uh, ud);
                        m_ActionController.scaleCurrentOverlay(dx, dy, grows, uw, uh, false);
                    }

                    m_LastMousePoint = e.getPoint();
                    inGear = true;
                }
                else if (m_AttachedObject.getType() == 2) {
                    // The nerve moves in unscaled coordinates. inGear stays false here, so the
                    // base class also receives this drag.
                    Point pnt = e.getPoint();
                    pnt.x = (int) (((pnt.x - m_Xoffset) / m_ScaleFactor) + 0.5);
                    pnt.y = (int) ((((pnt.y - m_Yoffset) / m_ScaleFactor) + 0.5));

                    m_AttachedPoint = m_AttachedObject.getAttachedPoint();
                    m_AttachedObject.move(pnt);
                }
            }

            if (!inGear)
                inGear = super.handleMouseDrag(e);

            // A right-drag on an activated implant rotates it by one fixed step per event,
            // whatever the drag distance. For example dx = -3 gives the negative step.
            if (!inGear && e.isRightDown() && m_AttachedObject != null && m_AttachedObject.getType() == 1 && m_AttachedObject.activated()) {

                boolean okToMove = true;
                if (m_AttachedObject != null && m_AttachedObject instanceof Implant2D)
                    okToMove = !((Implant2D) m_AttachedObject).isLocked() && ((Implant2D) m_AttachedObject).isVisible();

                if (okToMove) {
                    int dx = e.getPoint().x - m_LastMousePoint.x;
                    m_ActionController.axisRotateImplant(dx < 0 ? -m_ImplantRotGradient : m_ImplantRotGradient, true, false); 
                    m_LastMousePoint = e.getPoint();
                    inGear = true;
                }
            }
            m_Painter.repaint();
        }
        return inGear;
    }

    /**
     * Commits the action that the press and drag started: a new rectangle implant, a finished
     * angle, length or ROI, or the edit of a moved object. m_Attached and m_Drag are always
     * cleared at the end.
     */
    @Override
    public void handleMouseRelease(UserActionAdapter e)  {

        if (m_CurrentActionMode == 18) {
            if (m_ImplantShape != null) {

                // The rectangle's horizontal centre becomes a spline column and its top edge
                // becomes a row shifted by m_MinZ, both rounded.
                int centerX = (int) (((m_ImplantShape.getCenterX() - m_Xoffset) / m_ScaleFactor) + 0.5);
                int topY = (int) (((m_ImplantShape.getMinY() - m_Yoffset) / m_ScaleFactor) + 0.5) + m_MinZ;

                if (centerX > 0 && centerX < m_SplineVec.size() && topY > 0) {
                    Point3d ctrlPnt = new Point3d();
                    RxVector3 splinePnt = m_SplineVec.get(centerX)[0];
                    ctrlPnt.set(splinePnt.x, splinePnt.y, topY);
                    // The width and height are divided by the scale to get unscaled pixels before
                    // they go to addImplant.
                    double w = m_ImplantShape.getWidth() / m_ScaleFactor;
                    w = ((int) w + 0.005) * 100 / 100.0;
                    double h = m_ImplantShape.getHeight() / m_ScaleFactor;
                    h = ((int) h + 0.005) * 100 / 100.0;
                    m_ActionController.addImplant(ctrlPnt, w, h, false);
                }
            }
        }

        else if (m_CurrentActionMode == 3) {
            // Mode 3 stores the angle only once it is complete, which ends measuring.
            if (m_CurrentAngle != null && m_CurrentAngle.done()) {
                m_ActionController.storeAngle(Constant3D.getUIKey(m_ModuleKey));
                m_MeasuringOn = false;
                m_Painter.repaint();
            }
        }
        else if (m_CurrentActionMode == 4 && !m_PolyLength) {

            // A single-segment length with two points: if its label was placed by hand and
            // placement mode is not yet on, this release turns placement mode on and a later
            // release stores it.
            if (m_CurrentLength != null && m_CurrentLength.getCtrlCnt() == 2) {
                if (m_CurrentLength.labelIsSetManually() && !m_CurrentLength.isLabelPlacementMode())
                    m_CurrentLength.setLabelPlacementMode(true);
                else {
                    m_ActionController.storeLength(Constant3D.getUIKey(m_ModuleKey));
                    m_MeasuringOn = false;
                }
            }
        }
        else if (m_CurrentActionMode != 7 && m_CurrentActionMode != 8) {
            if (m_Attached) {

                if (m_AttachedObject.moved()) {

                    int type = m_AttachedObject.getType();

                    if (type == 3) {
                        m_ActionController.updateLength(m_CubeContainer.getUIKey(), (Length2D) m_AttachedObject);
                    }
                    else if (type == 4) {
                        m_ActionController.updateAngle(m_CubeContainer.getUIKey(), (Angle2D) m_AttachedObject);
                    }
                    else if (type == 5 || type == 6) {

                        m_ActionController.updateText(m_CubeContainer.getUIKey(), (Text2D) m_AttachedObject);
                    }
                    else if (type == 7 || type == 8) {
                        // HU statistics are recomputed unless the movement kind is 2.
                        if (m_AttachedObject.getMovement() != 2)
                            calculateHUStatistics((ROI2D) m_AttachedObject);

                        m_ActionController.updateROI(m_CubeContainer.getUIKey(), (ROI2D) m_AttachedObject);
                    }

                    else {
                        // For a moved implant or nerve point, m_X is a spline column and m_Y a
                        // row. A non-zero plane distance shifts the point along (-dy, dx),
                        // perpendicular to the local spline direction. For example sample (10, 5),
                        // next sample (11, 5) and distance 2 give (10, 7).
                        try {
                            m_AttachedPoint = m_AttachedObject.getAttachedPoint();
                            Point3d ctrlPnt = new Point3d();
                            double distance = m_AttachedPoint.getPlaneDistance();
                            RxVector3 splinePnt = m_SplineVec.get((int) m_AttachedPoint.m_X)[0];

                            if (distance == 0)
                                ctrlPnt = new Point3d(splinePnt.x, splinePnt.y, m_AttachedPoint.m_Y);
                            else {
                                double dx, dy;
                                // The last column has no next sample, so the direction is taken
                                // from the previous sample instead.
                                if (m_AttachedPoint.m_X == m_SplineVec.size() - 1) {
                                    RxVector3 splinePnt2 = m_SplineVec.get((int) m_AttachedPoint.m_X - 1)[0];
                                    dx = splinePnt.x - splinePnt2.x;
                                    dy = splinePnt.y - splinePnt2.y;
                                }
                                else {
                                    RxVector3 splinePnt2 = m_SplineVec.get((int) m_AttachedPoint.m_X + 1)[0];
                                    dx = splinePnt2.x - splinePnt.x;
                                    dy = splinePnt2.y - splinePnt.y;
                                }
                                ctrlPnt = new Point3d(splinePnt.x - distance * dy, splinePnt.y + distance * dx, m_AttachedPoint.m_Y);
                            }
                            // The 3D point is rotated into the volume orientation before the
                            // controller moves it.
                            if (m_Orientation.rotationSet())
                                ctrlPnt = m_Orientation.getRotationMatrix().rotatePoint(ctrlPnt);
                            m_ActionController.move(ctrlPnt, m_AttachedPoint.getIndex(), m_AttachedObject.getMovement(), m_ModuleKey);
                        }
                        catch (Exception ex) {
                            RxLogWriter.LOG.error(ex);
                        }
                    }
                }
                else {
                    m_AttachedObject.setAttached(false);
                    m_Painter.repaint();
                }

                m_Painter.setCursor(DEFAULT_CURSOR);
            }
        }
        else {
            // Modes 7 and 8 store a completed ROI; the boolean tells storeROI whether the mode was
            // 7.
            if (m_CurrentROI != null && m_CurrentROI.done()) {
                calculateHUStatistics(m_CurrentROI);

                m_ActionController.storeROI(m_ModuleKey, (m_CurrentActionMode == 7));
                m_MeasuringOn = false;
            }
        }

        m_Attached = false;
        m_Drag = false;

    }

    /**
     * After a zoom change, a placement or copy preview is rebuilt so its screen size matches the
     * new scale.
     */
    @Override
    public boolean setScale() {
        boolean scaleChanged = super.setScale();

        if (scaleChanged) {
            if (m_CurrentActionMode == 17)
                m_ImplantShape = m_ActionController.getImplantShape(false, m_ScaleFactor, m_PixelSize_mm, true);
            else if (m_CurrentActionMode == 25)
                m_ImplantShape = m_ActionController.getImplantShape(false, m_ScaleFactor, m_PixelSize_mm, false);
        }
        return scaleChanged;
    }

    /**
     * Skips generation while the painter has no size, which leaves m_SliceGenerationNeeded set so
     * a later id-38 event tries again. The section geometry is refreshed from the slice model, and
     * the plan image is rebuilt only when regen is true.
     */
    @Override
    protected void generate(Object source, boolean regen) {

        if (m_Painter.getWidth() <= 0 || m_Painter.getHeight() <= 0)
            return;
        super.generate(source, false);
        SliceModelPanoramic sc = (SliceModelPanoramic) source;
        m_SectionDistance = sc.getDistance("CC") / m_PixelSize_mm;
        m_SectionLine = sc.getCurrentSlice("CC");
        m_CrossSectionPeak = sc.getCurrentPeakSection();

        if (regen)
            regenerate(true, false);

        m_SliceGenerationNeeded = false;
    }

    @Override
    public void paintPanel(Graphics g) {

        // Nothing is painted before generation or while there is no image.
        if (!isGenerationState() || m_Image == null || !m_ImageController.imageAvailable())
            return;

        Graphics2D g2 = (Graphics2D) g;

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        super.paintPanel(g2);

        // Drawing an implant on panoramic view
        if (((m_CurrentActionMode == 17 || m_CurrentActionMode == 25) && m_MouseOn) || (m_CurrentActionMode == 18 && m_ImplantShape != null)) {
            g2.setColor(m_ImplantColor);
            g2.draw(m_ImplantShape);

            if (m_CurrentActionMode == 18) {
                Font f = g2.getFont();
                g2.setFont(f.deriveFont(Font.BOLD, 12));
                int x = (int) m_ImplantShape.getCenterX();
                int y = (int) m_ImplantShape.getMinY();
                // Screen pixels are converted back to millimetres: 120 px × 0.25 mm / scale 2 =
                // 15.0. Each label is drawn in black one pixel down and right, then in white, so
                // it reads on any background.
                String w = m_ValueFormatOneDes.format(m_ImplantShape.getWidth() * m_PixelSize_mm / m_ScaleFactor);
                String h = m_ValueFormatOneDes.format(m_ImplantShape.getHeight() * m_PixelSize_mm / m_ScaleFactor);
                g2.setColor(Color.BLACK);
                g2.drawString(w, x + 1, y + 1);
                g2.setColor(Color.WHITE);
                g2.drawString(w, x, y);
                x = (int) m_ImplantShape.getMaxX();
                y = (int) m_ImplantShape.getCenterY();
                g2.setColor(Color.BLACK);
                g2.drawString(h, x + 1, y + 1);
                g2.setColor(Color.WHITE);
                g2.drawString(h, x, y);
                g2.setFont(f);
            }
        }

    }

    /**
     * Clear view hides every cursor line. The axial lines are drawn first, then the sections on
     * top.
     */
    @Override
    public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList) {

        if (m_ClearView)
            return;

        g.setStroke(new BasicStroke(1.0F));
        paintAxials(g, scale, xOffset, yOffset, print, color);
        paintSections(g, scale, xOffset, yOffset, print, color, hideList);

    }

    /**
     * Draws the current section line and its neighbours. It returns at once in implant-centric
     * mode, for panels not at position 0, and during full-range printing when m_Slice differs from
     * the captured m_NonFullRangeSlice.
     */
    private void paintSections(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList) {

        int prevX = -1;

        if (m_ImplantCentricMode || m_Position != 0 || m_FullRangePrint && m_NonFullRangeSlice != m_Slice)
            return;

        Color c, labelColor;
        Color fullColor = CubeOrientation.TERTIARY_SAGITTAL;

        if (!color) {
            c = Color.WHITE;
            labelColor = Color.DARK_GRAY;
        }
        else {
            c = CubeOrientation.SAGITTAL;
            labelColor = CubeOrientation.SAGITTAL;
        }
        g.setStroke(new BasicStroke(1.0F));

        int x1, y1, x2, y2;
        x1 = x2 = (int) ((m_SectionLine * scale) + 0.5) + xOffset;
        // Printing covers the image height at the print scale, while the screen uses the whole
        // panel height with a 2-pixel margin.
        if (print) {
            y1 = yOffset;
            y2 = (int) (m_Height * scale) + yOffset;
        }
        else {
            y2 = m_Painter.getHeight() - 2;
            y1 = 2;
        }

        // print sections a bit shorter
        int tickLen, ordAddition;
        if (print)
            tickLen = (int) (m_ImageController.getSizeZ() * scale / 16. + 0.5);
        else
            tickLen = 30;

        if (m_SectionLine == m_HighlightedSection)
            g.setColor(Color.WHITE);
        else
            g.setColor(c);

        ordAddition = 1;
        if (m_FullCrossec) {
            ordAddition = (int) (m_SectionLine / m_SectionDistance) - m_FocusSection + 1;
        }

        // hideList is indexed by ordinal minus one, and a null list hides nothing.
        if (hideList == null || !hideList[m_FocusSection + ordAddition - 1]) {
            // In every-fifth mode the current line is drawn in full only when the focus index is 0
            // or its ordinal is a multiple of five; otherwise it becomes ticks.
            if (m_ShowSections && !(m_ShowEveryFifth && ((m_FocusSection + 1) != 1) && ((m_FocusSection + ordAddition) % 5 != 0)))
                g.drawLine(x1, y1, x2, y2);
            else {
                g.drawLine(x1, y1, x2, y1 + tickLen);
                g.drawLine(x1, y2, x2, y2 - tickLen);
            }
        }

        if (m_ShowAllSections && !m_ShowTangentCrossSec) {
            if (!color)
                c = Color.WHITE;
            else if (m_FullCrossec || print)
                c = CubeOrientation.SAGITTAL;
            else
                c = CubeOrientation.SECONDARY_SAGITTAL;

            int slice = 1;
            //Previous
            for (int i = m_FocusSection + ordAddition - 1; i > -1; i--) {
                slice = (int) (m_SectionLine - i * m_SectionDistance + 0.5);

                double tx = m_SectionLine - i * m_SectionDistance;

                // Sections whose column falls before 0 or past the second-to-last rotated spline
                // sample are skipped.
                if ((int) tx < 0 || (int) tx >= m_SplineVecRotated.size() - 1) {
                    continue;

                }
                if (hideList != null && hideList[m_FocusSection - i + ordAddition - 1])
                    continue;

                x1 = (int) ((tx * scale) + 0.5) + xOffset;
                x2 = x1;
                // Highlighting compares the rounded column. Sections before the grid, seen only in
                // full mode, use the tertiary colour on screen.
                if (slice == m_HighlightedSection) {
                    g.setColor(Color.WHITE);
                }
                else if (i > m_FocusSection && !print)
                    g.setColor(fullColor);
                else
                    g.setColor(c);
                if (m_ShowSections && !(m_ShowEveryFifth && ((m_FocusSection - i + 1) != 1 || m_FullCrossec) && ((m_FocusSection - i + ordAddition) % 5 != 0))) {
                    g.drawLine(x1, y1, x2, y2);
                }
                else {
                    g.drawLine(x1, y1, x2, y1 + tickLen);
                    g.drawLine(x1, y2, x2, y2 - tickLen);
                }

                // The first grid section is always labelled in grid mode; other sections follow
                // the every-fifth rule. paintSectionLabel may still skip a label that crowds the
                // last one drawn.
                if ((((m_FocusSection - i + 1) == 1 && !m_FullCrossec || !m_ShowEveryFifth || ((m_FocusSection - i + ordAddition) % 5 == 0)) && m_ShowNumbers && m_OrdinalSectionLabels)) {
                    if (paintSectionLabel(g, m_FocusSection - i + ordAddition, x1, y1, prevX, labelColor))
                        prevX = x1;
                }
            }
            // Next
            int gridNextCnt = (m_VisibleSectionCnt - m_FocusSection);
            int fullNextCnt = (int) ((m_Width - m_SectionLine) / m_SectionDistance) + 1;
            int max;
            if (m_FullCrossec)
                max = fullNextCnt;
            else
                max = gridNextCnt;
            for (int i = 1; i < max; i++) {
                slice = (int) (m_SectionLine + i * m_SectionDistance + 0.5);

                double tx = m_SectionLine + i * m_SectionDistance;

                if (tx >= m_SplineVecRotated.size())
                    continue;

                if (hideList != null && hideList[m_FocusSection + i + ordAddition - 1])
                    continue;

                x1 = (int) ((tx * scale) + 0.5) + xOffset;
                x2 = x1;

                if (slice == m_HighlightedSection)
                    g.setColor(Color.WHITE);
                else if (i >= gridNextCnt && !print)
                    g.setColor(fullColor);
                else
                    g.setColor(c);

                if (m_ShowSections && !(m_ShowEveryFifth && ((m_FocusSection + i + 1) != 1 || m_FullCrossec) && ((m_FocusSection + i + ordAddition) % 5 != 0))) {
                    g.drawLine(x1, y1, x2, y2);
                }
                else {
                    g.drawLine(x1, y1, x2, y1 + tickLen);
                    g.drawLine(x1, y2, x2, y2 - tickLen);
                }
                if (((!m_ShowEveryFifth || ((m_FocusSection + i + ordAddition) % 5 == 0)) && m_ShowNumbers && m_OrdinalSectionLabels)) {
                    if (paintSectionLabel(g, m_FocusSection + i + ordAddition, x1, y1, prevX, labelColor))
                        prevX = x1;
                }
            }
        }

        // Drawing Peak section
        if (m_ArchMirrorModeOn) {
            x1 = x2 = (int) ((m_CrossSectionPeak * scale) + 0.5) + xOffset;
            g.setColor(new Color(0xcc, 0x00, 0xcc));
            g.drawLine(x1, y1, x2, y2);
        }
    }

    /**
     * Draws the label if it is the first one, or if it lies more than the text width plus 3 pixels
     * from the last drawn label. With a 14-pixel text width, the gap must exceed 17. It returns
     * whether it drew, so the caller updates prevX.
     */
    private boolean paintSectionLabel(Graphics2D g, int section, int x, int y, int prevX, Color color) {
        boolean paint = false;
        String str = "" + section;

        if (prevX < 0)
            paint = true;
        else {
            int strw = g.getFontMetrics().stringWidth(str);
            int dist = Math.abs(prevX - x);
            if (dist > strw + 3)
                paint = true;
        }
        if (paint) {
            // The text sits 4 pixels left of the line and one font height plus 4 pixels below its
            // top end.
            int yoff = g.getFont().getSize() + 4;
            CubeOrientation.paintOrdinalText(g, str, x - 4, y + yoff, color);
        }
        return paint;
    }

    @Override
    public void paintImplants(boolean print, boolean color) {

        if (m_ImplantPlanModel == null)
            return;

        // Both implant and overlay projections are rebuilt together when m_I2d is null, using the
        // slab thickness in whole pixels (truncated). Selection is then reapplied, because new
        // Implant2D objects start without control points or activation.
        if (m_I2d == null) {
            m_I2d = m_ImplantPlanModel.getPanoramicImplantProjection(m_ModuleKey, m_Slice, m_SplineVec, m_MaxZ, (int) (m_Thickness / m_PixelSize_mm), true);
            m_SI2d = m_ImplantPlanModel.getPanoramicSTLImplantProjection(m_ModuleKey, m_Slice, m_SplineVec, m_MaxZ, (int) (m_Thickness / m_PixelSize_mm), true);
            if (m_ImplantPlanModel.getCurrentImplant() != null)
                updateImplantState(m_ImplantPlanModel);
        }

        // Only the visible entries of m_I2d are drawn onto m_PlanImage here.
        if (m_I2d != null) {
            for (int i = 0; i < m_I2d.size(); i++) {
                Implant2D implant = m_I2d.get(i);
                if (implant.isVisible()) {
                    implant.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, m_MinZ, m_MaxZ, true);
                }
            }
        }

    }

    @Override
    public void paintNerves(boolean print, boolean color) {

        if (m_PlanImage == null || m_ImplantPlanModel == null)
            return;

        // Here the thickness is rounded, not truncated as for implants: 1.9 mm / 0.4 gives 5
        // instead of 4.
        if (m_N2d == null)
            m_N2d = m_ImplantPlanModel.getPanoramicNerveProjection(m_ModuleKey, m_Slice, m_SplineVec, (int) (m_Thickness / m_PixelSize_mm + 0.5));

        // The current nerve is selected again on every paint, so a rebuilt cache keeps the
        // selection and attach state.
        if (m_ImplantPlanModel.getCurrentNerve() != null) {
            int id = m_ImplantPlanModel.getCurrentId();
            for (int i = 0; i < m_N2d.size(); i++) {
                Spline2D nerve = m_N2d.get(i);
                if (nerve.getId() == id) {
                    m_AttachedObject = nerve;

                    if (!m_AttachedObject.ctrlPntsSet())
                        m_AttachedObject.setCtrlPoints(m_ImplantPlanModel.getCtrlProjection(m_SplineVec, m_Orientation));

                    m_AttachedObject.setActivated(true);
                    m_AttachedObject.setAttached(m_Attached);
                }
                else
                    nerve.setActivated(false);
            }
        }
        // The label list is emptied before the loop, and every nerve is drawn whether or not it is
        // active, with the current drag flag passed in.
        m_RenderedNerveLabels.clear();
        for (int i = 0; i < m_N2d.size(); i++) {
            Spline2D nerve = m_N2d.get(i);
            nerve.drawOnImageShinyCached(m_PlanImage, m_Drag, print, color, m_ScaleFactor);
            
        }
    }

}
