package torrotor.renderer;

import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import belsatec.implant.ModelChangeListener;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.SliceModel;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.tmj.SliceModelTMJ;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;

import ralradex.tools.RxLogWriter;
import sellemex.math.RxVector3;

/**
 * Panel that keeps the ray-traced cube planes in step with slice model events. For each mode, an
 * event either rebuilds the matching plane at once, when that mode's generation state is on, or
 * only records that the mode's slices must be generated later.
 */
public class RendererPanelRT extends JPanel implements IPrintablePanel,
        SliceChangeListener, ActionModeChangeListener, ModuleChangeListener, AnnotationChangeListener,
        ImageChangeListener, ModelChangeListener {

    /** Generation states */
    protected boolean m_GenerationStateExp = false;
    protected boolean m_GenerationStatePanSec = false;
    protected boolean m_GenerationStateTMJ = false;
    protected boolean m_GenerationStateCompare = false;
    protected boolean m_GenerationStateSurgery = false;

    /** Pending slice regeneration flags, one per mode */
    private boolean[] m_SliceGenerationNeeded = new boolean[5];

    /** Orientation objects */
    private CrossCubeOrientation m_ExpOrientation;
    private CrossCubeOrientation m_SurgeryOrientation;
    private CrossCubeOrientation[] m_SuperimposeOrientations;

    /** Cube renderer for the slice planes */
    private CubeRenderer m_CubeRenderer;

    /** Panel where JAVA 3D canvas is put */
    public RayTracingPanel m_RayTracingPanel;

    /** Image controller */
    protected ImageController m_ImageController;

    /** Size of cube */
    protected int m_XSize = 0;
    protected int m_YSize = 0;
    protected int m_ZSize = 0;

    /**
     * These flip the in-plane vectors: m_Left flips the X width, m_Front flips the Y and Z widths,
     * and m_Up flips the Z height. A value of false turns the vector's sign to -1.
     */
    protected boolean m_Left = true;
    protected boolean m_Up = true;
    protected boolean m_Front = true;

    /** Last pixel size, used to scale section widths */
    protected double m_PixelSize = 1.0;

    @Override
    public void sliceChangePerformed(SliceChangeEvent event) {
        // Dispatch is by numeric event id. The source is always cast to SliceModel, and the
        // Panoramic or TMJ casts below assume the source type matches the id's branch.
        int id = event.getID();
        boolean changeOn = event.getChangeState();
        SliceModel cont = (SliceModel) event.getSource();
        String uiKey = cont.getUIKey();

        // Id 41 is acted on only when changeOn is false. When changeOn is true, no later branch
        // matches 41, so the event is ignored.
        if (!changeOn && id == 41) { // changeOn = false
            if (m_GenerationStatePanSec) {
                SliceModelPanoramic sc = (SliceModelPanoramic) cont;
                m_PixelSize = sc.getPixelSize();
                updatePanoramicAutofocusPlaneValues(sc);
                m_CubeRenderer.updatePanoramicAutofocusPlane();
                if (getShowPanoramic()) {
                    // The flag is set before update() so the redraw rebuilds the 3D scene. A plane
                    // that is not shown changes its values without forcing a redraw.
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            } else {
                m_SliceGenerationNeeded[1] = true;
            }
        } else if (id == 40) {
            if (m_GenerationStatePanSec) {
                RxLogWriter.LOG.debug("RenderPanelRT::sliceChangePerformed PANORAMIC_TYPE_CHANGE - repaint");
                SliceModelPanoramic sc = (SliceModelPanoramic) cont;
                m_CubeRenderer.onPanoramicTypeChange(sc.getPanoramicAutofocus());
                if (getShowPanoramic()) {
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            } else {
                m_SliceGenerationNeeded[1] = true;
            }
        } else if (id == 2) { // current slice change, key tells the plane
            String moduleKey = event.getKey();
            if (moduleKey.equals("X")) {
                if (m_GenerationStateExp) {
                    SliceModel sc = (SliceModel) event.getSource();
                    // The X plane's width follows m_Left. Y and Z use m_Front, and only Z takes a
                    // height sign from m_Up.
                    updateExplorerPlane(sc.getCurrentSlice("X"), CubeOrientation.DIR_X,
                            m_Left ? 1 : -1, 1);
                    m_CubeRenderer.updateExplorerPlanes();
                    if (getShowX(uiKey)) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[0] = true; // will be generated when needed
                }
            } else if (moduleKey.equals("Y")) {
                if (m_GenerationStateExp) {
                    SliceModel sc = (SliceModel) event.getSource();
                    updateExplorerPlane(sc.getCurrentSlice("Y"), CubeOrientation.DIR_Y,
                            m_Front ? 1 : -1, 1);
                    m_CubeRenderer.updateExplorerPlanes();
                    if (getShowY(uiKey)) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[0] = true;
                }
            } else if (moduleKey.equals("Z")) {
                if (m_GenerationStateExp) {
                    SliceModel sc = (SliceModel) event.getSource();
                    updateExplorerPlane(sc.getCurrentSlice("Z"), CubeOrientation.DIR_Z,
                            m_Front ? 1 : -1, m_Up ? 1 : -1);
                    m_CubeRenderer.updateExplorerPlanes();
                    if (getShowZ(uiKey)) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[0] = true;
                }
            } else if (moduleKey.equals("SX")) {
                if (m_GenerationStateSurgery) {
                    SliceModel sc = (SliceModel) event.getSource();
                    updateSurgeryPlane(sc.getCurrentSlice("SX"), CubeOrientation.DIR_X,
                            m_Left ? 1 : -1, 1);
                    m_CubeRenderer.updateSurgeryPlanes();
                    if (getShowX(uiKey)) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[4] = true;
                }
            } else if (moduleKey.equals("SY")) {
                if (m_GenerationStateSurgery) {
                    SliceModel sc = (SliceModel) event.getSource();
                    updateSurgeryPlane(sc.getCurrentSlice("SY"), CubeOrientation.DIR_Y,
                            m_Front ? 1 : -1, 1);
                    m_CubeRenderer.updateSurgeryPlanes();
                    if (getShowY(uiKey)) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[4] = true;
                }
            } else if (moduleKey.equals("SZ")) {
                if (m_GenerationStateSurgery) {
                    SliceModel sc = (SliceModel) event.getSource();
                    updateSurgeryPlane(sc.getCurrentSlice("SZ"), CubeOrientation.DIR_Z,
                            m_Front ? 1 : -1, m_Up ? 1 : -1);
                    m_CubeRenderer.updateSurgeryPlanes();
                    if (getShowZ(uiKey)) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[4] = true;
                }
            } else if (moduleKey.equals("CX")) {
                if (m_GenerationStateCompare) {
                    SliceModel sc = (SliceModel) event.getSource();
                    updateComparePlane(sc.getCurrentSlice("CX"), CubeOrientation.DIR_X,
                            m_Left ? 1 : -1, 1);
                    m_CubeRenderer.updateComparePlanes();
                    if (getShowX(uiKey)) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[3] = true;
                }
            } else if (moduleKey.equals("CY")) {
                if (m_GenerationStateCompare) {
                    SliceModel sc = (SliceModel) event.getSource();
                    updateComparePlane(sc.getCurrentSlice("CY"), CubeOrientation.DIR_Y,
                            m_Front ? 1 : -1, 1);
                    m_CubeRenderer.updateComparePlanes();
                    if (getShowY(uiKey)) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[3] = true;
                }
            } else if (moduleKey.equals("CZ")) {
                if (m_GenerationStateCompare) {
                    SliceModel sc = (SliceModel) event.getSource();
                    updateComparePlane(sc.getCurrentSlice("CZ"), CubeOrientation.DIR_Z,
                            m_Front ? 1 : -1, m_Up ? 1 : -1);
                    m_CubeRenderer.updateComparePlanes();
                    if (getShowZ(uiKey)) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[3] = true;
                }
            } else if (moduleKey.equals("PA")) {
                if (m_GenerationStatePanSec) {
                    SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
                    updateAxialPAPlane(sc.getCurrentSlice(moduleKey));
                    m_CubeRenderer.updatePanoramicPlanes();
                    if (getShowPanAxial()) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[1] = true;
                }
            } else if (moduleKey.equals("CA")) {
                if (m_GenerationStatePanSec) {
                    SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
                    updateAxialCAPlane(sc.getCurrentSlice(moduleKey));
                    m_CubeRenderer.updatePanoramicPlanes();
                    if (getShowCrossSecAxial()) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[1] = true;
                }
            } else if (moduleKey.equals("PS")) {
                if (m_GenerationStatePanSec) {
                    SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
                    updateSagittalPlane(sc.getCurrentSlice("PS"));
                    m_CubeRenderer.updatePanoramicPlanes();
                    if (getShowSagittal()) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[1] = true;
                }
            } else if (moduleKey.equals("TA")) {
                if (m_GenerationStateTMJ) {
                    SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
                    updateTMJAxialPlane(sc.getCurrentSlice("TA"));
                    m_CubeRenderer.updateTMJPlanes();
                    if (getShowTMJAxial()) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[2] = true;
                }
            }
        } else if (id == 26) {
            SliceModel sc = (SliceModel) event.getSource();
            boolean cropCompleted = event.getChangeState();
            // Because of short-circuit evaluation, setCropValues runs only once the crop is
            // reported completed. The crop is applied or deferred only when setCropValues returns
            // true.
            if (cropCompleted && setCropValues((int) sc.getCropOriginX(),
                    (int) sc.getCropOriginY(), (int) sc.getCropOriginZ(), (int) sc.getCropX(),
                    (int) sc.getCropY(), (int) sc.getCropZ())) {
                if (m_GenerationStateExp) {
                    doCrop();
                } else {
                    m_SliceGenerationNeeded[0] = true; // generate explorer slices when needed
                }
            }
        } else if (id == 1 || id == 4) {
            if (m_GenerationStatePanSec) {
                SliceModelPanoramic sc = (SliceModelPanoramic) cont;
                // The width is converted to pixels with the last stored pixel size. Adding 0.5
                // before the int cast rounds non-negative slices to the nearest index: 12.5
                // becomes 13 and 12.4 becomes 12.
                updateCrossSectionPlane(sc.getRendRotatedSections(),
                        sc.getSectionWidth("CC") / m_PixelSize, (int) (sc.getCurrentSlice("CC") + 0.5),
                        sc.getDataRangeMin(), sc.getDataRangeMax(), sc.getCentricViewAngle());
                m_CubeRenderer.updatePanoramicPlanes();
                if (getShowCrossSection()) {
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            } else {
                m_SliceGenerationNeeded[1] = true;
            }
        } else if (id == 33) {
            String sideKey = event.getKey(); // key "R" "L" result for right only or left only
            SliceModelTMJ sc = (SliceModelTMJ) cont;

            // A null key updates both sides. With a null key, the right side never calls update(),
            // so a redraw comes only from the left branch, and only when a left plane is shown.
            if (sideKey == null || sideKey.equals("R")) {
                if (m_GenerationStateTMJ) {
                    updateRightPAPlane(sc.getRendRotatedRightPASections(),
                            sc.getRightPASectionWidth(), (int) (sc.getCurrentSlice("PAR") + 0.5),
                            sc.getDataRangeMin(), sc.getDataRangeMax());
                    updateRightCrossPlane(sc.getRendRotatedRightSections(),
                            sc.getRightSectionWidth(), (int) (sc.getCurrentSlice("CR") + 0.5),
                            sc.getDataRangeMin(), sc.getDataRangeMax());
                    m_CubeRenderer.updateTMJPlanes();
                    if (sideKey != null && (getShowRightPA() || getShowRightCross())) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[2] = true;
                }
            }
            if (sideKey == null || sideKey.equals("L")) {
                if (m_GenerationStateTMJ) {
                    updateLeftPAPlane(sc.getRendRotatedLeftPASections(),
                            sc.getLeftPASectionWidth(), (int) (sc.getCurrentSlice("PAL") + 0.5),
                            sc.getDataRangeMin(), sc.getDataRangeMax());
                    updateLeftCrossPlane(sc.getRendRotatedLeftSections(),
                            sc.getLeftSectionWidth(), (int) (sc.getCurrentSlice("CL") + 0.5),
                            sc.getDataRangeMin(), sc.getDataRangeMax());
                    m_CubeRenderer.updateTMJPlanes();
                    if (getShowLeftPA() || getShowLeftCross()) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[2] = true;
                }
            }
        } else if (id == 31) {
            // Both sides and both plane kinds are rebuilt together before a single updateTMJPlanes
            // call and at most one redraw.
            if (m_GenerationStateTMJ) {
                SliceModelTMJ sc = (SliceModelTMJ) cont;
                updateRightPAPlane(sc.getRendRotatedRightPASections(), sc.getRightPASectionWidth(),
                        (int) (sc.getCurrentSlice("PAR") + 0.5), sc.getDataRangeMin(),
                        sc.getDataRangeMax());
                updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc.getLeftPASectionWidth(),
                        (int) (sc.getCurrentSlice("PAL") + 0.5), sc.getDataRangeMin(),
                        sc.getDataRangeMax());
                updateRightCrossPlane(sc.getRendRotatedRightSections(), sc.getRightSectionWidth(),
                        (int) (sc.getCurrentSlice("CR") + 0.5), sc.getDataRangeMin(),
                        sc.getDataRangeMax());
                updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc.getLeftSectionWidth(),
                        (int) (sc.getCurrentSlice("CL") + 0.5), sc.getDataRangeMin(),
                        sc.getDataRangeMax());
                m_CubeRenderer.updateTMJPlanes();
                if (getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross()) {
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            } else {
                m_SliceGenerationNeeded[2] = true;
            }
        } else if (id == 45) {
            if (m_GenerationStatePanSec) {
                SliceModelPanoramic sc = (SliceModelPanoramic) cont;
                updateImplantCentricPlane(sc.getCentricViewWidth(),
                        sc.getCentricViewHeight(), sc.getCentricViewAngle(), sc.getSections());
                m_CubeRenderer.updatePanoramicPlanes();
                if (getShowCrossSection()) {
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            } else {
                m_SliceGenerationNeeded[1] = true;
            }
        } else if (id == 0 || id == 5) {
            if (m_GenerationStatePanSec) {
                SliceModelPanoramic sc = (SliceModelPanoramic) cont;
                updatePanoramicPlaneValues(sc);
                m_CubeRenderer.updatePanoramicPlanes();
                if (getShowPanoramic()) {
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            } else {
                m_SliceGenerationNeeded[1] = true;
            }
        } else if (id == 17) {
            // This regenerates only if the mode behind uiKey is currently generating. Otherwise
            // the event has no effect.
            if (generationState(uiKey)) {
                generate(cont, uiKey);
                update();
            }
        } else if (id == 22 || id == 19 || id == 18 || id == 27) {
            // The pixel size is stored before generate so that the new generation and later width
            // conversions use it.
            m_PixelSize = cont.getPixelSize();
            if (generationState(uiKey)) {
                generate(cont, uiKey);
                update();
            }
        } else if (id == 38) {
            m_PixelSize = cont.getPixelSize();
            // Unlike the branches above, this one regenerates only when a pending flag asks for
            // it, and it does not call update().
            if (generationNeeded(uiKey)) { // regenerate when needed
                this.generate(cont, uiKey);
            }
        } else if (id == 23) {
            SliceModel sc = (SliceModel) event.getSource();
            // The compare transform is read from orientation index 1, while compare planes are
            // built from index 0.
            Matrix4d tfx = m_SuperimposeOrientations[1].getCompareTfx();
            m_RayTracingPanel.setCompareTransform(tfx);
        }
    }

    /**
     * Builds an explorer slice plane in millimetres. The orientation center is shifted by -sizeX
     * along z, moved back by half the width, height and depth to reach the corner, and then
     * scaled. The slice offset along the base vector is scaled separately, so it is not affected
     * by the half-size shifts.
     */
    private void updateExplorerPlane(double slice, Object dir, int wdir, int hdir) {
        RxVector3 uw = new RxVector3(m_ExpOrientation.getWidthVec(dir));
        uw = uw.scale(wdir);
        RxVector3 uh = new RxVector3(m_ExpOrientation.getHeightVec(dir));
        uh = uh.scale(hdir);
        RxVector3 ud = new RxVector3(m_ExpOrientation.getBaseVec(dir));
        int w = m_ExpOrientation.getSize(m_ExpOrientation.getWidthDir(dir));
        int h = m_ExpOrientation.getSize(m_ExpOrientation.getHeightDir(dir));
        int d = m_ExpOrientation.getSize(dir);
        RxVector3 center = new RxVector3(m_ExpOrientation.getCenter(dir));
        center = center.add(new RxVector3(0.0, 0.0, -m_ImageController.getSizeX()));
        RxVector3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(
                ud.scale(d * -0.5));
        // For example, sizeX 400 with 0.2 mm pixels gives a scaling of 80. The same factor is
        // applied to the corner, the slice offset and both in-plane vectors.
        double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
        uc = uc.scale(scaling);
        uc = uc.add(ud.scale(slice).scale(scaling));
        // The target takes the height vector before the width vector.
        setExplorerPlane(dir, uc, uh.scale(scaling), uw.scale(scaling));
    }

    /**
     * This is the same construction as the explorer plane, but it reads m_SurgeryOrientation and
     * writes the surgery planes.
     */
    private void updateSurgeryPlane(double slice, Object dir, int wdir, int hdir) {
        RxVector3 uw = new RxVector3(m_SurgeryOrientation.getWidthVec(dir));
        uw = uw.scale(wdir);
        RxVector3 uh = new RxVector3(m_SurgeryOrientation.getHeightVec(dir));
        uh = uh.scale(hdir);
        RxVector3 ud = new RxVector3(m_SurgeryOrientation.getBaseVec(dir));
        int w = m_SurgeryOrientation.getSize(m_SurgeryOrientation.getWidthDir(dir));
        int h = m_SurgeryOrientation.getSize(m_SurgeryOrientation.getHeightDir(dir));
        int d = m_SurgeryOrientation.getSize(dir);
        RxVector3 center = new RxVector3(m_SurgeryOrientation.getCenter(dir));
        center = center.add(new RxVector3(0.0, 0.0, -m_ImageController.getSizeX()));
        RxVector3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(
                ud.scale(d * -0.5));
        double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
        uc = uc.scale(scaling);
        uc = uc.add(ud.scale(slice).scale(scaling));
        setSurgeryPlane(dir, uc, uh.scale(scaling), uw.scale(scaling));
    }

    /**
     * Compare planes use orientation index 0 and scale by the plane's own depth d instead of the
     * cube's X size.
     */
    private void updateComparePlane(double slice, Object dir, int wdir, int hdir) {
        CrossCubeOrientation orientation = m_SuperimposeOrientations[0];
        RxVector3 uw = new RxVector3(orientation.getWidthVec(dir));
        uw = uw.scale(wdir);
        RxVector3 uh = new RxVector3(orientation.getHeightVec(dir));
        uh = uh.scale(hdir);
        RxVector3 ud = new RxVector3(orientation.getBaseVec(dir));
        int w = orientation.getSize(orientation.getWidthDir(dir));
        int h = orientation.getSize(orientation.getHeightDir(dir));
        int d = orientation.getSize(dir);
        RxVector3 center = new RxVector3(orientation.getCenter(dir));
        center = center.add(new RxVector3(0.0, 0.0, -m_ImageController.getSizeX()));
        RxVector3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(
                ud.scale(d * -0.5));
        // For example, d = 200 with 0.25 mm pixels gives a scaling of 50, and the extra argument
        // is 1/200 = 0.005. A d of 0 would make both infinite.
        double scaling = d * m_ImageController.getPixelSizeMM();
        uc = uc.scale(scaling);
        uc = uc.add(ud.scale(slice).scale(scaling));
        setComparePlane(dir, uc, uh.scale(scaling), uw.scale(scaling), 1.0 / d);
    }

    /**
     * Only the corner is normalized and z-negated here; the height and width vectors are passed
     * through as given. The cube sizes must be nonzero before this runs, because at their initial
     * 0 the double division yields infinite or NaN components. A dir other than the three axis
     * constants is silently ignored.
     */
    private void setExplorerPlane(Object dir, RxVector3 uc, RxVector3 uh, RxVector3 uw) {
        RxVector3 ucs = new RxVector3(uc);
        if (dir == CubeOrientation.DIR_X) {
            ucs = ucs.scale(1.0 / m_XSize);
            // The z negation comes after normalization, so only the sign of that component
            // changes, not its magnitude.
            ucs.z = -ucs.z;
            m_CubeRenderer.m_XPlaneValueAttr.set(ucs, uh, uw);
        } else if (dir == CubeOrientation.DIR_Y) {
            ucs = ucs.scale(1.0 / m_YSize);
            ucs.z = -ucs.z;
            m_CubeRenderer.m_YPlaneValueAttr.set(ucs, uh, uw);
        } else if (dir == CubeOrientation.DIR_Z) {
            ucs = ucs.scale(1.0 / m_ZSize);
            ucs.z = -ucs.z;
            m_CubeRenderer.m_ZPlaneValueAttr.set(ucs, uh, uw);
        }
    }

}
