/*
 * Coordinates the imaging modules. It holds a registry of slice models and a registry of
 * annotation models, both keyed by short UI key strings, plus one implant plan model, an implant
 * library, a landmark collection controller and optional jaw-tracking, surface and segmentation
 * controllers. Most public methods either forward a panel's request to one of these objects, or
 * wrap it in an ActionModeChangeEvent with an integer mode code and deliver it to the listeners
 * registered for a UI key. Many editing calls end by re-aligning a view to the current overlay
 * model whenever the plan model reports centric view mode on. The constructor does all wiring;
 * setRendererPanel and setSurgeryContainer are called afterwards.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.geom.RectangularShape;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import belsatec.implant.IImplantActionController;
import belsatec.implant.ImplantLibrary;
import belsatec.implant.ModelChangeListener;
import belsatec.tools.DatabaseController;

import torrotor.ceph.AnatomicLandmarkAnnotation;
import torrotor.ceph.AnatomicLandmarkAnnotationModel;
import torrotor.ceph.AnatomicLandmarkCollectionController;
import torrotor.compare.AnnotationModelCompare;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.implant.ImplantModel;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.OverlayModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.jawtracking.JawTrackingController;
import torrotor.module.ImageController;
import torrotor.module.LevelSetSegmentationController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.RendererPanelRT;
import torrotor.surfacescan.SurfaceController;
import torrotor.surgery.SurgeryContainer;
import torrotor.surgery.SurgeryPlane;
import torrotor.tmj.AnnotationModelTMJ;
import torrotor.tmj.PA2D;
import torrotor.tmj.SliceModelTMJ;
import torrotor.ui.CubeOrientation;
import torrotor.ui.SliceViewOptions;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.math.RxVector3;
import sellemex.tools.IVoxelSource;
import sellemex.types.AnatomicLandmark;
import sellemex.types.AnatomicLandmarkCollection;
import sellemex.types.CAbutmentLib;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CView3d;
import sellemex.types.Record;
import sellemex.types.TimePOI;
import sellemex.types_3d.Constant3D;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;
import sellemex.typesg.SurfaceOverlay;

public class ActionController implements IImplantActionController {
    // ///////////////////////////////////////////////////////////////////////
    // Event listeners
    protected EventListenerList m_ExplorerEventListeners = new EventListenerList();
    /**
     * Together with the explorer list above, there is one listener list per UI key.
     * addModeChangeListener and dispatchModeChangeEvent map E, P, C, T, M, S, J, SU and RS to
     * these fields by exact equals, so a key must match in case and spelling to reach its list.
     */
    protected EventListenerList m_PanoramicEventListeners = new EventListenerList();
    protected EventListenerList m_CrossSecEventListeners = new EventListenerList();
    protected EventListenerList m_TMJEventListeners = new EventListenerList();
    protected EventListenerList m_CompareEventListeners = new EventListenerList();
    protected EventListenerList m_SurfaceEventListeners = new EventListenerList();
    protected EventListenerList m_JawTrackingEventListeners = new EventListenerList();
    protected EventListenerList m_SurgeryEventListeners = new EventListenerList();
    protected EventListenerList m_ReslicerEventListeners = new EventListenerList();

    /**
     * The shared image source is handed to every slice, annotation, plan, library, segmentation
     * and landmark model built in the constructor. It is also returned by getDatabaseController
     * and supplies the volume sizes, teeth range and teeth level used below.
     */
    protected ImageController m_ImageController;
    protected ImplantPlanModel m_ImplantPlanModel;
    /**
     * Supplied by the caller and may be null; almost every jaw-tracking method below tests it
     * before use.
     */
    protected JawTrackingController m_JawTrackingController;
    /**
     * Supplied by the caller and may be null; every surface method below tests it before use.
     */
    protected SurfaceController m_SurfaceController;
    /**
     * Stays null until setSurgeryContainer is called, and addSurfaceOverlay skips its surgery
     * copying while it is null.
     */
    protected SurgeryContainer m_SurgeryContainer;
    protected LevelSetSegmentationController m_LevelSetSegmentationController;
    protected AnatomicLandmarkCollectionController m_AnatomicLandmarkCollectionController;

    /**
     * The two registries route the slice and annotation calls made here by UI key. The library
     * holds the current selection, the default implant and the dimensions that addImplant chooses
     * between.
     */
    private AnnotationFactory m_AnnoFactory;
    private SliceFactory m_SliceFactory;
    private ImplantLibrary m_ImplantLibrary;

    /**
     * Set by setRendererPanel. setGenerationState tests it for null, but the surgical plane
     * methods at the end use it directly and so need it set first.
     */
    private RendererPanelRT m_RendererPanel;

    /**
     * Mirrors the last value passed to showNerves and starts true; isShowingNerves reads it back.
     */
    private boolean m_ShowNerves = true;

    // ///////////////////////////////////////////////////////////////////////
    // Constructor
    public ActionController(ImageController imageController, Frame dialogOwner, JawTrackingController jawTracking,
            SurfaceController surfaceController, boolean renderingEnabled) {

        // The image controller must be stored before the plan model and slice models are built,
        // because each is created from m_ImageController.
        m_ImageController = imageController;
        m_ImplantPlanModel = new ImplantPlanModel(m_ImageController, renderingEnabled);

        // --------------------------//
        // separate controllers for each slice module
        // Explorer, cross section, tmj and panoramic
        SliceModel sliceCtrlExp = new SliceModel(m_ImageController, true, "E");
        SliceModelTMJ sliceCtrlTMJ = new SliceModelTMJ(m_ImageController);
        // The panoramic (P) and cross-section (C) views each get their own SliceModelPanoramic
        // instance. For that reason deleteCurrentPanoramic and setDefaultView address both keys
        // explicitly.
        SliceModelPanoramic sliceCtrlPan = new SliceModelPanoramic(m_ImageController, "P",
                dialogOwner, false);
        SliceModelPanoramic sliceCtrlSec = new SliceModelPanoramic(m_ImageController,
                "C", dialogOwner, false);
        SliceModel sliceCtrlCompare = new SliceModel(m_ImageController, true, "M");
        SliceModel sliceCtrlSurgery = new SliceModel(m_ImageController, true, "SU");

        // Six slice models are registered under E, T, P, C, M and SU. The TMJ model is filed under
        // T even though it was built without a key string.
        m_SliceFactory = new SliceFactory();
        m_SliceFactory.addSliceController("E", sliceCtrlExp);
        m_SliceFactory.addSliceController("T", sliceCtrlTMJ);
        m_SliceFactory.addSliceController("P", sliceCtrlPan);
        m_SliceFactory.addSliceController("C", sliceCtrlSec);
        m_SliceFactory.addSliceController("M", sliceCtrlCompare);
        m_SliceFactory.addSliceController("SU", sliceCtrlSurgery);

        // ---------------------------//
        // separate annotation controllers for each module.
        // Note: not all modules include annotations
        AnnotationModel annoCtrlExp = new AnnotationModel(m_ImageController, sliceCtrlExp,
                "E");
        AnnotationModelCompare annoCtrlCompare = new AnnotationModelCompare(m_ImageController, sliceCtrlCompare,
                "M");
        AnnotationModelPan annoCtrlPan = new AnnotationModelPan(m_ImageController, sliceCtrlPan,
                "P");
        AnnotationModelPan annoCtrlCross = new AnnotationModelPan(m_ImageController, sliceCtrlSec,
                "C");
        AnnotationModelTMJ annoCtrlTMJ = new AnnotationModelTMJ(m_ImageController, sliceCtrlTMJ, "T");
        // The S, J and SU annotation models are all built on the panoramic slice model
        // sliceCtrlPan, not on a slice model of their own.
        AnnotationModelPan annoCtrlSurf = new AnnotationModelPan(m_ImageController, sliceCtrlPan,
                "S");
        AnnotationModelPan annoCtrlJaw = new AnnotationModelPan(m_ImageController, sliceCtrlPan,
                "J");
        AnnotationModelPan annoCtrlSurgery = new AnnotationModelPan(m_ImageController, sliceCtrlPan,
                "SU");

        // Eight annotation models go under E, P, C, T, S, M, J and SU. S and J therefore have
        // annotation models but no slice model of their own.
        m_AnnoFactory = new AnnotationFactory();
        m_AnnoFactory.addAnnotationModel("E", annoCtrlExp);
        m_AnnoFactory.addAnnotationModel("P", annoCtrlPan);
        m_AnnoFactory.addAnnotationModel("C", annoCtrlCross);
        m_AnnoFactory.addAnnotationModel("T", annoCtrlTMJ);
        m_AnnoFactory.addAnnotationModel("S", annoCtrlSurf);
        m_AnnoFactory.addAnnotationModel("M", annoCtrlCompare);
        m_AnnoFactory.addAnnotationModel("J", annoCtrlJaw);
        m_AnnoFactory.addAnnotationModel("SU", annoCtrlSurgery);

        // the panoramic, cross section and TMJ annotation models also need to
        // know when the mode changes
        addModeChangeListener("P", annoCtrlPan);
        addModeChangeListener("C", annoCtrlCross);
        addModeChangeListener("T", annoCtrlTMJ);

        m_ImplantLibrary = new ImplantLibrary(m_ImageController);
        m_JawTrackingController = jawTracking; // pre-instantiated
        m_LevelSetSegmentationController = new LevelSetSegmentationController(m_ImageController, m_ImplantPlanModel);

        m_SurfaceController = surfaceController; // pre-instantiated

        // ---------------------------------------------------------------------
        // determines which modules listen to slice changes
        m_SliceFactory.addSliceChangeListenersAccordingToKey(m_AnnoFactory);
        m_SliceFactory.addSliceChangeListenerForAll(m_ImplantPlanModel);

        // The plan model is added to six mode lists, not to S, J or RS. A key-less broadcast such
        // as showImplants walks the eight lists from E to SU, so the plan model receives each
        // broadcast six times.
        addModeChangeListener("E", m_ImplantPlanModel);
        addModeChangeListener("P", m_ImplantPlanModel);
        addModeChangeListener("C", m_ImplantPlanModel);
        addModeChangeListener("T", m_ImplantPlanModel);
        addModeChangeListener("M", m_ImplantPlanModel);
        addModeChangeListener("SU", m_ImplantPlanModel);

        // Only the explorer slice model feeds the jaw-tracking controller, and only when a
        // controller was supplied.
        if (m_JawTrackingController != null) {
            addSliceChangeListener("E", m_JawTrackingController);
        }

        // Created after all other wiring. setSurgeryContainer passes the container on to it, and
        // every landmark method at the end of the class goes through it.
        m_AnatomicLandmarkCollectionController = new AnatomicLandmarkCollectionController(m_ImageController);
    }

    /**
     * The container is stored here and shared with the landmark controller, so both work on the
     * same instance. addSurfaceOverlay later uses it to copy dental models onto surgery segments.
     */
    public void setSurgeryContainer(SurgeryContainer surgeryContainer) {
        m_SurgeryContainer = surgeryContainer;
        m_AnatomicLandmarkCollectionController.setSurgeryContainer(m_SurgeryContainer);
    }

    public SurgeryContainer getSurgeryContainer() {
        return m_SurgeryContainer;
    }

    public void setRendererPanel(RendererPanelRT rendererPanel) {
        m_RendererPanel = rendererPanel;
    }

    public ImplantPlanModel getImplantPlanModel() {
        return m_ImplantPlanModel;
    }

    public LevelSetSegmentationController getLevelSetSegmentationController() {
        return m_LevelSetSegmentationController;
    }

    public JawTrackingController getJawTrackingController() {
        return m_JawTrackingController;
    }

    public SurfaceController getSurfaceController() {
        return m_SurfaceController;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Container APIs
    // Leaves the whole slice and annotation factories private

    public void addSliceController(String uiKey, SliceModel sliceCtrl) {
        m_SliceFactory.addSliceController(uiKey, sliceCtrl);
    }

    public void addAnnotationModel(String uiKey, AnnotationModel annoModel) {
        m_AnnoFactory.addAnnotationModel(uiKey, annoModel);
    }

    /**
     * Passes the zoom factor and pixel shift to the slice factory under the given model key; the
     * two-argument form below leaves out the shift.
     */
    public void zoomChanged(String model, double factor, int dx, int dy) {
        m_SliceFactory.zoomChanged(model, factor, dx, dy);

    }

    public void zoomChanged(String model, double factor) {
        m_SliceFactory.zoomChanged(model, factor);
    }

    /**
     * Sends code 80 to the listeners of uiKey, with key as the event type. This overload also
     * stores uiKey inside the event.
     */
    public void showCube(String uiKey, boolean newState, int key) {
        fireModeChangeEvent(uiKey, 80, newState, key);
    }

    /**
     * If centric view mode is on, it is first switched off for C by firing code 93 with false, the
     * same event setCentricViewMode sends when disabling. Only then does the plan model activate
     * the nerve.
     */
    public void activateNerve(int nerveId) {

        if (m_ImplantPlanModel.centricViewModeOn()) {
            fireModeChangeEvent("C", 93, false);
        }
        m_ImplantPlanModel.activateNerve(nerveId);
    }

    /**
     * Returns at once when the implant is already active, so clicking the same implant again
     * neither re-activates it nor resets the cross-section angle. Otherwise the implant is
     * activated. With centric view on, C is then re-oriented with resetAngle true, which sets the
     * centric angle back to half pi.
     */
    public void activateImplant(int implantId) {

        if (m_ImplantPlanModel.implantActivated(implantId)) { // implant already
                                                              // activated, do
                                                              // nothing
            return;
        }
        m_ImplantPlanModel.activateImplant(implantId);

        if (m_ImplantPlanModel.centricViewModeOn()) {
            setOrientationAccordingToCurrentOverlayModel("C", true);
        }

    }

    /**
     * There is no already-active test here, so with centric view on every call re-orients C and
     * resets its angle. The sleeve variant below behaves the same way.
     */
    public void activateImplantWithAbutment(int implantId) {
        m_ImplantPlanModel.activateImplantWithAbutment(implantId);

        if (m_ImplantPlanModel.centricViewModeOn()) {
            setOrientationAccordingToCurrentOverlayModel("C", true);
        }
    }

    public void activateImplantWithSleeve(int implantId) {
        m_ImplantPlanModel.activateImplantWithSleeve(implantId);

        if (m_ImplantPlanModel.centricViewModeOn()) {
            setOrientationAccordingToCurrentOverlayModel("C", true);
        }
    }

    /**
     * Has the same early return as activateImplant, keyed here on the surface overlay id.
     */
    public void activateSurfaceOverlay(int surfaceOverlayId) {
        if (m_ImplantPlanModel.surfaceOverlayActivated(surfaceOverlayId)) { // overlay
                                                                            // already
                                                                            // activated,
                                                                            // do
                                                                            // nothing
            return;
        }
        m_ImplantPlanModel.activateSurfaceOverlay(surfaceOverlayId);
        if (m_ImplantPlanModel.centricViewModeOn()) {
            setOrientationAccordingToCurrentOverlayModel("C", true);
        }
    }

    public boolean imageHasFittedModels() {
        return m_ImplantPlanModel.hasFittedModels();
    }

    public boolean imageHasSurgiGuides() {
        return m_ImplantPlanModel.hasSurgiGuides();
    }

    public boolean imageHasSegmentedTeeth() {
        return m_ImplantPlanModel.hasSegmentedTeeth();
    }

    /**
     * Profaces and segmented jaws are answered by the image controller; the three checks above are
     * answered by the plan model.
     */
    public boolean imageHasProfaces() {
        return m_ImageController.hasProfaces();
    }

    public boolean imageHasSegmentedJaws() {
        return m_ImageController.hasSegmentedJaws();
    }

    public boolean isOverlayActivated() {
        return m_ImplantPlanModel.isOverlayActivated();
    }

    public void activateOverlay(int activeOverlayModelType, OverlayModel.OverlayType overlayType) {
        m_ImplantPlanModel.activateOverlay(activeOverlayModelType, overlayType);
    }

    public void activateAnnotation(String uiKey, int activeAnnotationType) {
        m_AnnoFactory.activateAnnotation(uiKey, activeAnnotationType);
    }

    public void deActivateAnnotation(String uiKey) {
        m_AnnoFactory.deActivateAnnotation(uiKey);

    }

    public void deActivateObject() {
        m_ImplantPlanModel.deActivateObject();
    }

    public void adjustSleeveOffset(int sleeveId, boolean increase) {
        m_ImplantPlanModel.adjustSleeveOffset(sleeveId, increase);
    }

    /**
     * The image controller is returned directly, which works because ImageController is a subtype
     * of DatabaseController.
     */
    @Override
    public DatabaseController getDatabaseController() {
        return m_ImageController;
    }

    /**
     * Listeners added here hear the implant library, while addModelChangeListener below registers
     * with the implant plan model. fireLibraryChanges and fireModelChanges notify the two sides.
     */
    public void addLibraryChangeListener(ModelChangeListener listener) {
        m_ImplantLibrary.addModelChangeListener(listener);
    }

    @Override
    public void addModelChangeListener(ModelChangeListener listener) {
        m_ImplantPlanModel.addModelChangeListener(listener);
    }

    public void removeModelChangeListener(ModelChangeListener listener) {
        m_ImplantPlanModel.removeModelChangeListener(listener);
    }

    /**
     * With no surface controller the listener is silently dropped. The jaw-tracking variant below
     * behaves the same way.
     */
    public void addSurfaceModelChangeListener(ModelChangeListener sml) {
        if (m_SurfaceController != null) {
            m_SurfaceController.addModelChangeListener(sml);
        }
    }

    public void addJawTrackingModelChangeListener(ModelChangeListener jml) {
        if (m_JawTrackingController != null) {
            m_JawTrackingController.addModelChangeListener(jml);
        }
    }

    public void addAnatomicLandmarkCollectionChangeListener(ModelChangeListener altml) {
        m_AnatomicLandmarkCollectionController.addModelChangeListener(altml);
    }

    /**
     * The module key is first mapped through Constant3D.getUIKey, so a sub-view key reaches the
     * listener list of its module. Code 63 then carries allow.
     */
    public void allowToolPopup(String moduleKey, boolean allow) {
        String uiKey = Constant3D.getUIKey(moduleKey);
        fireModeChangeEvent(uiKey, 63, allow);

    }

    public Point3d getCropOrigin() {
        return m_SliceFactory.getCropOrigin();
    }

    public Point2d getScreenCropOrigin(Object sender) {
        return m_SliceFactory.getScreenCropOrigin(sender);
    }

    public Point2d getScreenCropDimensions(Object sender) {
        return m_SliceFactory.getScreenCropDimensions(sender);
    }

    public Point3d getCrop() {
        return m_SliceFactory.getCrop();
    }

    public int getDataRangeMin(String uiKey) {
        return m_SliceFactory.getDataRangeMin(uiKey);
    }

    public int getDataRangeMax(String uiKey) {
        return m_SliceFactory.getDataRangeMax(uiKey);
    }

    /**
     * Returns whatever getCorrectController resolves for key. Many methods below use that same
     * lookup and call the result directly, so they depend on the key resolving to a slice model.
     */
    public SliceModel getSliceController(String key) {
        return m_SliceFactory.getCorrectController(key);
    }

    public void addAnnotationChangeListener(String uiKey, AnnotationChangeListener listener) {
        m_AnnoFactory.addAnnotationChangeListener(uiKey, listener);
    }

    public void removeAnnotationChangeListener(String uiKey, AnnotationChangeListener listener) {
        m_AnnoFactory.removeAnnotationChangeListener(uiKey, listener);

    }

    public void addSliceChangeListener(String uiKey, SliceChangeListener listener) {
        m_SliceFactory.addSliceChangeListener(uiKey, listener);
    }

    public void removeSliceChangeListener(String uiKey, SliceChangeListener listener) {
        m_SliceFactory.removeSliceChangeListener(uiKey, listener);
    }

    /**
     * Registers one panel for four kinds of events by casting the listener to each interface in
     * turn. An object lacking one of them throws ClassCastException after the earlier
     * registrations have already taken effect. The model-change registration goes to the plan
     * model whatever uiKey is.
     */
    public void addListeningPanel(String uiKey, EventListener listener) {
        m_AnnoFactory.addAnnotationChangeListener(uiKey, (AnnotationChangeListener) listener);
        m_SliceFactory.addSliceChangeListener(uiKey, (SliceChangeListener) listener);
        addModeChangeListener(uiKey, (ActionModeChangeListener) listener);
        m_ImplantPlanModel.addModelChangeListener((ModelChangeListener) listener);
    }

    /**
     * Resets the slice model and the annotations of uiKey. The shared implant plan is reset only
     * when the key is an explorer or surgery key; other keys leave it untouched.
     */
    public void resetData(String uiKey) {
        m_SliceFactory.getCorrectController(uiKey).resetData(uiKey);
        m_AnnoFactory.resetData(uiKey);
        if (Constant3D.keyOfExplorer(uiKey) || Constant3D.keyOfSurgery(uiKey)) {
            m_ImplantPlanModel.resetData();
        }
    }

    public void resetImplantLibrary() {
        m_ImplantLibrary.resetData();
    }

    /**
     * Moves a part of the current plan object. With centric view on, the caller's module view (via
     * getUIKey) is then re-oriented without resetting the angle, so the current rotation is kept.
     */
    public void move(Point3d moveValues, int part, int behaviour, String key) {
        m_ImplantPlanModel.move(moveValues, part, behaviour);
        if (m_ImplantPlanModel.centricViewModeOn()) {
            setOrientationAccordingToCurrentOverlayModel(Constant3D.getUIKey(key), false);
        }
    }

    /**
     * The plan model receives a new Point3d with the same coordinates, not the caller's instance.
     */
    public void move(Point3d moveValues, String key) {
        Point3d mw = new Point3d(moveValues.x, moveValues.y, moveValues.z);

        m_ImplantPlanModel.move(mw, key);
        if (m_ImplantPlanModel.centricViewModeOn()) {
            setOrientationAccordingToCurrentOverlayModel(Constant3D.getUIKey(key), false);
        }
    }

    /**
     * This method, the next two matrix methods and notifyModelChange all change the plan first.
     * Then, when centric view is on, they re-orient C without resetting the angle.
     */
    @Override
    public void moveSurfaceOverlayAroundCenter(Matrix4d matrix) {
        m_ImplantPlanModel.moveSurfaceOverlayAroundCenter(matrix);
        if (m_ImplantPlanModel.centricViewModeOn()) {
            setOrientationAccordingToCurrentOverlayModel("C", false);
        }
    }

    @Override
    public void removeMovementMatrix() {
        m_ImplantPlanModel.removeMovementMatrix();
        if (m_ImplantPlanModel.centricViewModeOn()) {
            setOrientationAccordingToCurrentOverlayModel("C", false);
        }
    }

    @Override
    public void updateMovementMatrix(Matrix4d matrix, boolean center) {
        m_ImplantPlanModel.updateMovementMatrix(matrix, center);
        if (m_ImplantPlanModel.centricViewModeOn()) {
            setOrientationAccordingToCurrentOverlayModel("C", false);
        }
    }

    public void notifyModelChange() {
        m_ImplantPlanModel.nofityModelChange();
        if (m_ImplantPlanModel.centricViewModeOn()) {
            setOrientationAccordingToCurrentOverlayModel("C", false);
        }
    }

    /**
     * The safety distances are forwarded together with the commit flag, so the plan model can tell
     * a drag step from a final value.
     */
    public void setSafetyDistanceImpToImp(double newDist, boolean commit) {
        m_ImplantPlanModel.setSafetyDistanceImpToImp(newDist, commit);
    }

    public void setSafetyDistanceImpToNerve(double newDist, boolean commit) {
        m_ImplantPlanModel.setSafetyDistanceImpToNerve(newDist, commit);
    }

    public void setExtensionLength(double newLength, boolean commit) {
        m_ImplantPlanModel.setExtensionLength(newLength);

    }

    public void setExtensionDiameter(double newDiam, boolean commit) {
        m_ImplantPlanModel.setExtensionDiameter(newDiam);
    }

    public void setDataRange(String uiKey, int dataMin, int dataMax) {
        m_SliceFactory.setDataRange(uiKey, dataMin, dataMax);
    }

    public void lookupTableChanged(String uiKey) {
        m_SliceFactory.getCorrectController(uiKey).lookUpTableChanged();
    }

    public void panelResized(String uiKey) {
        m_SliceFactory.getCorrectController(uiKey).panelResized();
    }

    /**
     * Crop updates always go to the explorer slice model, whichever panel sends them, and
     * getCropOrigin and getCrop read the result back through the factory.
     */
    public void setCropDx(Object sender, double dx, double dy, double zoom, double imageSize) {
        m_SliceFactory.getCorrectController("E").setCropDx(sender, dx, dy, zoom, imageSize);
    }

    public void setCropInit(Object sender, double dx, double dy, double zoom, double imageSize, double factor) {
        m_SliceFactory.getCorrectController("E").setCropInit(sender, dx, dy, zoom, imageSize,
                factor);
    }

    public void cropAreaChanged(boolean done) {
        m_SliceFactory.getCorrectController("E").cropAreaChanged(done);
    }

    /**
     * Looks up the view stored for this annotation type. If one exists, the image controller
     * removes the voxel cube view of that name, with 0 as its first argument; without a view
     * nothing happens.
     */
    public void deleteAnnotation(String uiKey, int annotationType) {
        CView3d cube = getView(uiKey, annotationType);
        if (cube != null) {
            m_ImageController.removeVoxelCubeView(0, cube.getViewName());
        }

    }

    public void setAnnotations(String uiKey, Hashtable<CView3d, CAnnotation> annotationTable) {
        m_AnnoFactory.setAnnotations(uiKey, annotationTable);

    }

    public CView3d getView(String uiKey, int annotationType) {
        return m_AnnoFactory.getView(uiKey, annotationType);
    }

    /**
     * Builds a custom cursor from an image resource located relative to this class, with hotSpot
     * as the click point. Any exception while loading or creating it is logged and null is
     * returned, so callers must cope with a null cursor.
     */
    public Cursor getRotateCursor(String name, Point hotSpot) {
        try {
            Toolkit tk = Toolkit.getDefaultToolkit();
            return tk.createCustomCursor(new ImageIcon(ActionController.class.getResource(name)).getImage(), hotSpot,
                    "");
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        return null;
    }

    public void setManualLabelPlacementMode(boolean value) {
        m_AnnoFactory.setManualLabelPlacementMode(value);
    }

    /**
     * The annotation factory gets both the module key derived with getUIKey and the caller's full
     * key. The angle, text and 2D ROI creators below follow the same pattern.
     */
    public Length2D newLength(String uiKey, int parentKey, boolean polylineAllowed) {
        String moduleKey = Constant3D.getUIKey(uiKey);
        return m_AnnoFactory.createNewLength(moduleKey, uiKey, parentKey, polylineAllowed);
    }

    public Angle2D newAngle(String uiKey, int parentKey) {
        String moduleKey = Constant3D.getUIKey(uiKey);
        return m_AnnoFactory.createNewAngle(moduleKey, uiKey, parentKey);
    }

    public Text2D newText(String uiKey, int parentKey, int model) {
        String moduleKey = Constant3D.getUIKey(uiKey);
        return m_AnnoFactory.createNewText(moduleKey, uiKey, parentKey, model);
    }

    public ROI2D new2DROI(String uiKey, int parentKey, int model) {
        String moduleKey = Constant3D.getUIKey(uiKey);
        return m_AnnoFactory.createNew2DROI(moduleKey, uiKey, parentKey, model);
    }

    public void setDefaultHorizontalLengthColor(Color color) {
        m_AnnoFactory.setDefaultHorizontalLengthColor(color);
    }

    public void setDefaultVerticalLengthColor(Color color) {
        m_AnnoFactory.setDefaultVerticalLengthColor(color);
    }

    public void setDefaultColor(Color color, int type) {
        m_AnnoFactory.setDefaultColor(color, type);

    }

    public void storeLength(String uiKey) {
        m_AnnoFactory.storeLength(uiKey);
    }

    public void storeAngle(String uiKey) {
        m_AnnoFactory.storeAngle(uiKey);
    }

    /**
     * Stores the 2D ROI and then switches off the tool that drew it. Code 64 is the one
     * setAddRectangleMode fires and 65 the one setAddEllipseMode fires, so square chooses between
     * them. The event goes to the module key from getUIKey.
     */
    public void storeROI(String uiKey, boolean square) {
        m_AnnoFactory.storeROI(uiKey);
        if (square) {
            fireModeChangeEvent(Constant3D.getUIKey(uiKey), 64, false);
        } else {
            fireModeChangeEvent(Constant3D.getUIKey(uiKey), 65, false);
        }
    }

    /**
     * Returns the explorer annotation model, or null when nothing is registered under E.
     */
    public AnnotationModel getExplorerAnnotationModel() {
        // for return CAnnotation
        HashMap<String, AnnotationModel> annoFactoryMap = m_AnnoFactory.getAnnotationModels();
        if (annoFactoryMap.containsKey("E")) {
            return annoFactoryMap.get("E");
        }
        return null;
    }

    /**
     * Works like storeROI: cube chooses code 66, fired by setAddCubeMode, over 67, fired by
     * setAddSphereMode, to end the mode.
     */
    public void store3DROI(boolean cube, String uiKey) {
        m_AnnoFactory.store3DROI(uiKey);
        if (cube) {
            fireModeChangeEvent(Constant3D.getUIKey(uiKey), 66, false);
        } else {
            fireModeChangeEvent(Constant3D.getUIKey(uiKey), 67, false);
        }
    }

    /**
     * text chooses code 61, fired by setAddTextMode, over 62, fired by setAddArrowMode.
     */
    public void storeText(String uiKey, boolean text) {
        m_AnnoFactory.storeText(uiKey);
        if (text) {
            fireModeChangeEvent(Constant3D.getUIKey(uiKey), 61, false);
        } else {
            fireModeChangeEvent(Constant3D.getUIKey(uiKey), 62, false);
        }
    }

    public void updateLength(String uiKey, Length2D newLength) {
        m_AnnoFactory.updateLength(uiKey, newLength);
    }

    public void updateAngle(String uiKey, Angle2D newAngle) {
        m_AnnoFactory.updateAngle(uiKey, newAngle);

    }

    public void updateText(String uiKey, Text2D newText) {
        m_AnnoFactory.updateText(uiKey, newText);

    }

    public void updateROI(String uiKey, ROI2D newRoi) {
        m_AnnoFactory.updateROI(uiKey, newRoi);

    }

    public void redo3DROI(String uiKey, ROI3D newRoi) {
        m_AnnoFactory.redo3DROI(uiKey, newRoi);

    }

    public void update3DROI(String uiKey, ROI3D newRoi) {
        m_AnnoFactory.update3DROI(uiKey, newRoi);

    }

    public void repaintROI3D(String uiKey) {
        m_AnnoFactory.repaintROI3D(uiKey);
    }

    public void setCurrentRegionROI(String uiKey, int type) {
        m_AnnoFactory.setCurrentRegionROI(uiKey, type);
    }

    /**
     * Sends code 31 to uiKey with type 1000. When turning on, it then regenerates uiKey and, if a
     * renderer panel was set, marks its init done and updates it. Turning off only sends the
     * event.
     */
    public void setGenerationState(String uiKey, boolean on) {
        fireModeChangeEvent(uiKey, 31, on, 1000);
        if (on) {
            regenerate(uiKey);

            if (m_RendererPanel != null) {
                m_RendererPanel.setInitDone();
                m_RendererPanel.update();
            }
        }

    }

    /**
     * Sends the same event with the caller's index as type. Turning on regenerates only the slice
     * images at that index, with no annotation, plan or renderer update.
     */
    public void setGenerationState(String uiKey, boolean on, int index) {
        fireModeChangeEvent(uiKey, 31, on, index);
        if (on) {
            regenerate(uiKey, index);
        }
    }

    public void setFullRangePrint(String uiKey, boolean fullRange) {
        fireModeChangeEvent(uiKey, 58, fullRange);
    }

    public double getDataRange(String uiKey) {
        return m_SliceFactory.getDataRange(uiKey);
    }

    public double getCurrentSlice(String uiKey) {
        return m_SliceFactory.getCurrentSlice(uiKey);
    }

    /**
     * The slice factory takes the index before the key. After the move, any pending annotation of
     * the owning module is concluded, using the module key from getUIKey.
     */
    public void sliceChange(String uiKey, double newSliceIndex, boolean reposition) {
        m_SliceFactory.sliceChange(newSliceIndex, uiKey, reposition);
        m_AnnoFactory.conclude(Constant3D.getUIKey(uiKey));
    }

    public int getSliceWidth(int index, String uiKey) {
        return m_SliceFactory.getSliceWidth(index, uiKey);
    }

    /**
     * Slice images and annotations are regenerated only for keys that Constant3D.sliceModule
     * accepts, and always at index 0. The implant plan model is regenerated for every key.
     */
    public void regenerate(String uiKey) {
        // regenerates images
        if (Constant3D.sliceModule(uiKey)) {
            m_SliceFactory.regenerate(uiKey, 0);
            m_AnnoFactory.regenerate(uiKey);
        }
        m_ImplantPlanModel.regenerate(uiKey);
    }

    public void regenerate(String uiKey, int index) {
        // regenerates images
        m_SliceFactory.regenerate(uiKey, index);
    }

    public SliceView getPanelGrid(String uiKey) {
        return m_SliceFactory.getPanelGrid(uiKey);
    }

    public double getPixelSize(String uiKey) {
        return m_SliceFactory.getPixelSize(uiKey);
    }

    // ---------------------------------------------------
    // This should be for Explorer only
    public void setCropMode(boolean crop) {
        // Concludes any pending explorer annotation before code 25 toggles crop mode.
        String uiKey = "E";
        m_AnnoFactory.conclude(uiKey);
        fireModeChangeEvent(uiKey, 25, crop);
    }

    /**
     * Entering cube edit mode concludes the pending annotation, deactivates the active annotation
     * and plan object, and switches centric view off for cross-section keys, so nothing stays
     * selected while editing. Leaving the mode only concludes and fires. Code 27 carries parentKey
     * as the event type.
     */
    public void setCubeEditMode(String uiKey, boolean state, int parentKey) {

        m_AnnoFactory.conclude(uiKey);
        if (state) {
            m_AnnoFactory.deActivateAnnotation(uiKey);
            m_ImplantPlanModel.deActivateObject();

            if (Constant3D.keyOfCrossSec(uiKey)) {
                setCentricViewMode(uiKey, false, false);
            }
        }
        fireModeChangeEvent(uiKey, 27, state, parentKey);
    }

    /**
     * Does the same preparation as setCubeEditMode without the centric-view step, and code 90
     * carries parentKey.
     */
    public void setDataEditMode(String uiKey, boolean state, int parentKey) {
        m_AnnoFactory.conclude(uiKey);
        if (state) {
            m_AnnoFactory.deActivateAnnotation(uiKey);
            m_ImplantPlanModel.deActivateObject();
        }

        fireModeChangeEvent(uiKey, 90, state, parentKey);
    }

    /**
     * Every add and measure mode below runs the same sequence. It shows the overlay (code 20 with
     * false, see showOverlay), shows annotations with code 82, concludes the pending annotation,
     * and only then fires its own code. The new tool therefore starts on a visible overlay with no
     * unfinished annotation. Here the code is 61.
     */
    public void setAddTextMode(String uiKey, boolean value) {
        showOverlay(uiKey, true);
        fireModeChangeEvent(uiKey, 82, true);
        m_AnnoFactory.conclude(uiKey);
        fireModeChangeEvent(uiKey, 61, value);
    }

    /**
     * The arrow tool uses code 62.
     */
    public void setAddArrowMode(String uiKey, boolean value) {
        showOverlay(uiKey, true);
        fireModeChangeEvent(uiKey, 82, true);
        m_AnnoFactory.conclude(uiKey);
        fireModeChangeEvent(uiKey, 62, value);
    }

    /**
     * The rectangle tool uses code 64, which storeROI ends when square is true.
     */
    public void setAddRectangleMode(String uiKey, boolean value) {
        showOverlay(uiKey, true);
        fireModeChangeEvent(uiKey, 82, true);
        m_AnnoFactory.conclude(uiKey);
        fireModeChangeEvent(uiKey, 64, value);
    }

    /**
     * The ellipse tool uses code 65, which storeROI ends when square is false.
     */
    public void setAddEllipseMode(String uiKey, boolean value) {
        showOverlay(uiKey, true);
        fireModeChangeEvent(uiKey, 82, true);
        m_AnnoFactory.conclude(uiKey);
        fireModeChangeEvent(uiKey, 65, value);
    }

    /**
     * After the mode event, the annotation factory creates a new 3D ROI with argument 9;
     * setAddSphereMode passes 10 instead.
     */
    public void setAddCubeMode(String uiKey, boolean value) {
        showOverlay(uiKey, true);
        fireModeChangeEvent(uiKey, 82, true);
        m_AnnoFactory.conclude(uiKey);
        fireModeChangeEvent(uiKey, 66, value);
        m_AnnoFactory.createNew3DROI(9);
    }

    public void setAddSphereMode(String uiKey, boolean value) {
        showOverlay(uiKey, true);
        fireModeChangeEvent(uiKey, 82, true);
        m_AnnoFactory.conclude(uiKey);
        fireModeChangeEvent(uiKey, 67, value);
        m_AnnoFactory.createNew3DROI(10);
    }

    /**
     * Requires a jaw-tracking controller, because it is called directly. The overlay is shown
     * before the controller switches and code 85 is fired.
     */
    public void setJawSegmentationMode(String uiKey, boolean on) {
        showOverlay(uiKey, true);
        m_JawTrackingController.setJawSegmentationMode(on);
        fireModeChangeEvent(uiKey, 85, on);
    }

    /**
     * This method and the two below only fire their codes (86, 87, 88) and log a debug line; they
     * do not touch the jaw-tracking controller.
     */
    public void setJawTrackingMarkerSelectionMode(String uiKey, boolean on) {
        fireModeChangeEvent(uiKey, 86, on);
        RxLogWriter.LOG.debug("Jaw Tracking Marker Selection Mode toggled");
    }

    public void setJawSegmentationLimiting(String uiKey, boolean on) {
        fireModeChangeEvent(uiKey, 87, on);
        RxLogWriter.LOG.debug("Jaw segmentation limiting toggled");
    }

    public void setJawSegmentationSeedPointAdding(String uiKey, boolean on) {
        fireModeChangeEvent(uiKey, 88, on);
        RxLogWriter.LOG.debug("Jaw segmentation seed point adding toggled");
    }

    public void setAirwaysMode(boolean state) {
        // only for explorer
        fireModeChangeEvent("E", 96, state);
    }

    public void setRegionGrowMode(boolean state) {
        // only for explorer
        fireModeChangeEvent("E", 69, state);
    }

    public void growRegion(ROI3D roi, CubeOrientation orientation) {
        m_AnnoFactory.growRegion(roi, orientation);
    }

    public void setZoomMode(String uiKey, boolean state) {
        fireModeChangeEvent(uiKey, 26, state);
    }

    /**
     * Free region grow uses code 78 on E. abortFreeRegionGrow and growCurrentFreeRegion send it
     * with false after their work, which ends the mode.
     */
    public void setFreeRegionGrowMode(boolean state) {
        fireModeChangeEvent("E", 78, state);
    }

    public FreeROI2D createNewFreeRegionPlane(String uiKey, int parentKey) {
        return m_AnnoFactory.createNewFreeRegionPlane(uiKey, parentKey);
    }

    public void deleteFreeRegionPlane(Integer key) {
        m_AnnoFactory.deleteFreeRegionPlane(key);
    }

    public FreeROI2D getFreeRegionPlane(String key, int index) {
        return m_AnnoFactory.getFreeRegionPlane(key, index);
    }

    public void abortFreeRegionGrow() {
        m_AnnoFactory.abortFreeRegionGrow();
        fireModeChangeEvent("E", 78, false);
    }

    public void storeFreeRegionPlane() {
        m_AnnoFactory.storeFreeRegionPlane();
    }

    public void growCurrentFreeRegion() {
        m_AnnoFactory.growCurrentFreeRegion();
        fireModeChangeEvent("E", 78, false);
    }

    /**
     * Angle measuring uses code 23. Length and polyline length share code 24 and differ only in
     * the second boolean: false for a single segment, true for a polyline.
     */
    public void setAngleMeasureMode(String uiKey, boolean value) {
        showOverlay(uiKey, true);
        fireModeChangeEvent(uiKey, 82, true);
        m_AnnoFactory.conclude(uiKey);
        fireModeChangeEvent(uiKey, 23, value);
    }

    public void setLengthMeasureMode(String uiKey, boolean value) {
        showOverlay(uiKey, true);
        fireModeChangeEvent(uiKey, 82, true);
        m_AnnoFactory.conclude(uiKey);
        fireModeChangeEvent(uiKey, 24, value, false);
    }

    public void setPolyLengthMeasureMode(String uiKey, boolean value) {
        showOverlay(uiKey, true);
        fireModeChangeEvent(uiKey, 82, true);
        m_AnnoFactory.conclude(uiKey);
        fireModeChangeEvent(uiKey, 24, value, true);
    }

    /**
     * Ceph point placing uses code 97 with false as the second boolean.
     */
    public void setCephPointMeasureMode(String uiKey, boolean value) {
        showOverlay(uiKey, true);
        fireModeChangeEvent(uiKey, 82, true);
        m_AnnoFactory.conclude(uiKey);
        fireModeChangeEvent(uiKey, 97, value, false);
    }

    /**
     * Shows the overlay but, unlike the measuring modes, neither shows annotations nor concludes
     * the pending one before code 110.
     */
    public void setModifyCuttingPlanesMode(String uiKey, boolean value) {
        showOverlay(uiKey, true);
        fireModeChangeEvent(uiKey, 110, value, false);
    }

    public void setSelectPlaneSideMode(String uiKey, boolean value) {
        fireModeChangeEvent(uiKey, 101, value, false);
    }

    public void setMoveMode(String uiKey, boolean value) {
        showOverlay(uiKey, true);
        fireModeChangeEvent(uiKey, 98, value, false);
    }

    public void setDrawPlaneMode(String uiKey, boolean value) {
        fireModeChangeEvent(uiKey, 99, value, false);
    }

    public void setAddPlaneUsingThreePointsMode(String uiKey, boolean value) {
        fireModeChangeEvent(uiKey, 103, value, false);
    }

    /**
     * Sends code 100 with false to uiKey.
     */
    public void resetGUIMode(String uiKey) {
        fireModeChangeEvent(uiKey, 100, false);
    }

    /**
     * Both edit states conclude the pending annotation first. The implant-centric state fires code
     * 38 and the default state fires code 32, each with true. setCentricViewMode enters the first,
     * and many mode switches below enter the second.
     */
    public void setImplantCentricEditState(String uiKey) {
        m_AnnoFactory.conclude(uiKey);
        fireModeChangeEvent(uiKey, 38, true);
    }

    public void setDefaultEditState(String uiKey) {
        m_AnnoFactory.conclude(uiKey);
        fireModeChangeEvent(uiKey, 32, true);
    }

    /**
     * The flag is negated on the event: showOverlay(key, true) sends code 20 with false, and
     * showOverlay(key, false) sends it with true.
     */
    public void showOverlay(String uiKey, boolean newState) {
        fireModeChangeEvent(uiKey, 20, !newState);
    }

    public void showNumbers(String uiKey, boolean newState) {
        fireModeChangeEvent(uiKey, 17, newState);

    }

    public void showScale(String uiKey, boolean show) {
        fireModeChangeEvent(uiKey, 9, show);
    }

    public void showRulersInMillimeters(String uiKey, boolean rulersInMillimeters) {
        fireModeChangeEvent(uiKey, 76, rulersInMillimeters);
    }

    /**
     * Key-less broadcast: code 19 goes to every list from E to SU, but not to RS.
     */
    public void showImplants(boolean newState) {
        fireModeChangeEvent(19, newState);
    }

    public void showImplantExtension(String uiKey, boolean newState) {
        fireModeChangeEvent(uiKey, 79, newState);
    }

    public void showImplantSafetyArea(String uiKey, boolean newState) {
        fireModeChangeEvent(uiKey, 81, newState);
    }

    public boolean isShowingNerves() {
        return m_ShowNerves;
    }

    /**
     * Stores the flag for isShowingNerves, then broadcasts code 18 to the lists from E to SU.
     */
    public void showNerves(boolean newState) {
        m_ShowNerves = newState;
        fireModeChangeEvent(18, newState);

    }

    /**
     * Enters the default edit state first, which concludes the pending annotation, and then sends
     * code 82 with the new state.
     */
    public void showAnnotations(String uiKey, boolean newState) { // these
                                                                  // show/hide
                                                                  // annotations
        setDefaultEditState(uiKey);
        fireModeChangeEvent(uiKey, 82, newState);
    }

    /**
     * The visibility setters below pass id arrays straight to the plan model; which objects are
     * affected is decided there.
     */
    public void setSurfaceOverlayVisibility(int[] ids, boolean visible) {
        m_ImplantPlanModel.setSurfaceOverlayVisibility(ids, visible);
    }

    public void setSurgicalSplintVisibility(int[] ids, boolean visible) {
        m_ImplantPlanModel.setSurgicalSplintVisibility(ids, visible);
    }

    public void setImplantGuideVisibility(int[] ids, boolean visible) {
        m_ImplantPlanModel.setImplantGuideVisibility(ids, visible);
    }

    public void setImplantVisibility(int[] ids, boolean visible, boolean allVisible) {
        m_ImplantPlanModel.setImplantVisibility(ids, visible, allVisible);
    }

    public void setImplantVisibility(int[] ids, boolean visible) {
        m_ImplantPlanModel.setImplantVisibility(ids, visible);
    }

    public void setTeethVisibility(int[] ids, boolean visible) {
        m_ImplantPlanModel.setTeethVisibility(ids, visible);
    }

    public void setGuideVisibility(int implantId, boolean visible) {
        m_ImplantPlanModel.setGuideVisibility(implantId, visible);
    }

    // --------------------------------------------------------------------------------------------------
    // rotate around cross is sent only to explorer and superimpose
    public void rotateAroundCross(boolean newState) {
        // Only the explorer (E) and compare (M) lists receive code 77.
        fireModeChangeEvent("E", 77, newState);
        fireModeChangeEvent("M", 77, newState);
    }

    /**
     * Clears the slice data of uiKey at index, and clears the plan model's data whatever the key.
     */
    public void clearData(String uiKey, int index) {
        m_SliceFactory.clearData(uiKey, index);
        m_ImplantPlanModel.clearData();
    }

    public void setDefaultView(String uiKey) {
        if (uiKey != "P" && uiKey != "C") {
            m_SliceFactory.setDefaultState(uiKey);

        } else {
            // Panoramic and cross-section defaults are reset together. The teeth range becomes the
            // data range; for example, a range of [120, 380] is logged and applied through
            // setDataRange. A positive teeth level moves slice CA there without repositioning, and
            // a level of 0 or below keeps the current slice. Autofocus and auto adjust are then
            // turned off.
            m_SliceFactory.setDefaultState("P");
            m_SliceFactory.setDefaultState("C");
            int[] range = m_ImageController.getTeethRange();
            RxLogWriter.LOG.debug("PanActionController::setDefaultView to [" + range[0] + "," + range[1] + "]");
            setDataRange(uiKey, range[0], range[1]);
            int index = m_ImageController.getTeethLevel();
            if (index > 0) {
                sliceChange("CA", index, false); // do not
                                                 // reposition
            }
            setPanoramicAutofocusMode(uiKey, false);
            setPanoramicAutoAdjust(uiKey, false);
        }

    }

    /**
     * Dispatches on the UI key derived from moduleKey but sends the full module key in the event's
     * slice field. quickshot and mirrorView follow the same pattern.
     */
    public void showCursor(String moduleKey, boolean show) {
        String uiKey = Constant3D.getUIKey(moduleKey);
        fireModeChangeEvent(uiKey, 53, show, moduleKey);
    }

    public void showSagittalCursor(String moduleKey, boolean show) {
        fireModeChangeEvent(Constant3D.getUIKey(moduleKey), 11, show);
    }

    /**
     * The event is chosen by key family and suffix. Explorer or superimpose keys send code 54 with
     * the module key. Panoramic keys ending in A, S or P send 33, 34 or 36 on P, and cross-section
     * keys ending in A or P send 33 or 36 on C. Other suffixes, such as a cross-section key ending
     * in S, send nothing. The family tests run in order, so the first match wins.
     */
    public void showAllSlices(String moduleKey, boolean show) {
        if (Constant3D.keyOfExplorer(moduleKey) || Constant3D.keyOfSuperimpose(moduleKey)) {
            String uiKey = Constant3D.getUIKey(moduleKey);
            fireModeChangeEvent(uiKey, 54, show, moduleKey);
        } else if (Constant3D.keyOfPanoramic(moduleKey)) {
            if (moduleKey.endsWith("A")) {
                fireModeChangeEvent("P", 33, show);

            } else if (moduleKey.endsWith("S")) {
                fireModeChangeEvent("P", 34, show);
            } else {
                if (moduleKey.endsWith("P")) {
                    fireModeChangeEvent("P", 36,
                            show);
                }
            }
        } else if (Constant3D.keyOfCrossSec(moduleKey)) {
            if (moduleKey.endsWith("A")) {
                fireModeChangeEvent("C", 33,
                        show);
            } else {
                if (moduleKey.endsWith("P")) {
                    fireModeChangeEvent("C", 36,
                            show);
                }
            }
        }

    }

    public void quickshot(String moduleKey, boolean show) {
        String uiKey = Constant3D.getUIKey(moduleKey);
        fireModeChangeEvent(uiKey, 60, show, moduleKey);
    }

    /**
     * Only the exact key CC also tells the plan model the cross section is mirrored;
     * archMirrorCrossSections below does so for any key.
     */
    public void mirrorView(String moduleKey, boolean show) {
        String uiKey = Constant3D.getUIKey(moduleKey);
        fireModeChangeEvent(uiKey, 28, show, moduleKey);
        if (moduleKey.equals("CC")) {
            m_ImplantPlanModel.crossSectionMirrored();
        }

    }

    public void archMirrorCrossSections(String uiKey, boolean show) {
        fireModeChangeEvent(uiKey, 71, show);
        m_ImplantPlanModel.crossSectionMirrored();
    }

    public void showTangentCrossSection(String uiKey, boolean show) {
        fireModeChangeEvent(uiKey, 94, show);
    }

    /**
     * Copies the centric width and height of the current overlay model into the slice factory.
     * With no current model the stored dimensions stay as they are.
     */
    public void setCentricViewParametersFromCurrentOverlayModel() {
        OverlayModel omodel = m_ImplantPlanModel.getCurrentModel();
        if (omodel != null) {
            m_SliceFactory.setCentricViewDimensions(omodel.getCentricViewWidth(), omodel.getCentricViewHeight());
        }
    }

    public void setCentricViewParameters(double width, double height) {
        m_SliceFactory.setCentricViewDimensions(width, height);
    }

    public double[] getCentricViewParameters() {
        return m_SliceFactory.getCentricViewDimensions();
    }

    public void setCentricViewAngle(double radians) {
        m_SliceFactory.setCentricViewAngle(radians);
    }

    public double getCentricViewAngle() {
        return m_SliceFactory.getCentricViewAngle();
    }

    /**
     * Enabling enters the implant-centric edit state and re-activates an already active implant.
     * Otherwise it tries the first implant and then the first segmented tooth. The mode event
     * (code 93, true) is sent and the tangent section hidden when something became active or when
     * newImplant is false. So an empty plan returns true with newImplant false, but returns false
     * and sends nothing further with newImplant true. Disabling sends 93 with false and returns
     * false.
     */
    public boolean setCentricViewMode(String uiKey, boolean enabled, boolean newImplant) {
        // returns true if centric view was switched on successfully
        if (enabled) {
            setImplantCentricEditState(uiKey);
            boolean success = m_ImplantPlanModel.implantActivated();
            if (!success) {
                // nothing active yet: try the first implant, then the first
                // segmented tooth
                success = m_ImplantPlanModel.activateFirstImplant();
                if (!success) {
                    success = m_ImplantPlanModel.activateFirstSegmentedTooth();
                }
            } else {
                m_ImplantPlanModel.activateCurrentImplant();
            }
            if (success || !newImplant) {
                fireModeChangeEvent(uiKey, 93, enabled);
                showTangentCrossSection(uiKey, false);
                return true;
            }
        } else {
            fireModeChangeEvent(uiKey, 93, enabled);
        }

        return false;
    }

    /**
     * Does nothing unless the plan model reports it could orient uiKey to the current overlay
     * model. For explorer keys the default view is restored and focus moved to the volume centre;
     * a 256 by 256 by 200 volume gives (128, 128, 100). For cross-section keys the centric
     * dimensions are copied, the angle is optionally set to half pi (about 1.571 rad), and slice
     * CA is set to half the Z size.
     */
    public void setOrientationAccordingToCurrentOverlayModel(String uiKey, boolean resetAngle) {
        if (m_ImplantPlanModel.setOrientationAccordingToCurrentOverlayModel(uiKey)) {

            if (Constant3D.keyOfExplorer(uiKey)) {
                setDefaultView(uiKey);
                setSliceFocus(uiKey, new Point3d(0.5 * m_ImageController.getSizeX(),
                        0.5 * m_ImageController.getSizeY(), 0.5 * m_ImageController.getSizeZ()));
            } else if (Constant3D.keyOfCrossSec(uiKey)) {
                // these parameters come AFTER view has been set!!!
                setCentricViewParametersFromCurrentOverlayModel();

                if (resetAngle) {
                    setCentricViewAngle(0.5 * Math.PI);
                }

                sliceChange("CA", 0.5 * m_ImageController.getSizeZ(), false);
            }

        }
    }

    public void showEvery5th(String uiKey, boolean newState) {
        fireModeChangeEvent(uiKey, 48, newState);
    }

    public void setFullCrossSectionMode(String uiKey, boolean newState) {
        fireModeChangeEvent(uiKey, 57, newState);
    }

    /**
     * Surface overlay locking is a C-only event with code 68, while lockSegmentedTooth below
     * broadcasts code 92 to the lists from E to SU.
     */
    public void lockSurfaceOverlay(boolean newState) {
        fireModeChangeEvent("C", 68,
                newState);
    }

    public void lockSegmentedTooth(boolean value) {
        fireModeChangeEvent(92, value);
    }

    /**
     * The one-argument form targets the panoramic slice model; the two-argument form lets the
     * caller choose the key.
     */
    public void profaceProfilesChanged(boolean hasProfiles) {
        m_SliceFactory.getCorrectController("P").profaceProfilesChanged(hasProfiles);
    }

    public void profaceProfilesChanged(String uiKey, boolean hasProfiles) {
        m_SliceFactory.getCorrectController(uiKey).profaceProfilesChanged(hasProfiles);
    }

    /**
     * Cross-section views, section width, distance and thickness are all applied by the slice
     * factory for the given key. The commit flags let it tell interim changes from final ones.
     */
    public void setViews(String uiKey, LinkedList<CView3d> crossSectionViews) {
        m_SliceFactory.setViews(uiKey, crossSectionViews);
    }

    public void adjustDistance(double difference, boolean commit, String uiKey) {
        m_SliceFactory.adjustDistance(difference, commit, uiKey);
    }

    public void adjustSectionWidth(String key, double width, boolean dragging) {
        m_SliceFactory.adjustSectionWidth(key, width, dragging);
    }

    public double getSectionWidth(String key) {
        return m_SliceFactory.getSectionWidth(key);
    }

    public void adjustThickness(double difference, boolean commit, String uiKey) {
        m_SliceFactory.adjustThickness(difference, commit, uiKey);
    }

    public void setSubThickness(double value, String uiKey, int subViewIndex) {
        m_SliceFactory.setSubThickness(value, uiKey, subViewIndex);
    }

    public void setThicknessInVoxels(String uiKey, int value) {
        m_SliceFactory.getCorrectController(uiKey).setThicknessInVoxels(value);
    }

    public void setPanoramicRenderingMode(String uiKey, int value, int subViewIndex) {
        // set panoramic rendering mode individually
        m_SliceFactory.setPanoramicSubRenderingMode(uiKey, value, subViewIndex);
    }

    /**
     * Applies one rendering mode to every sub-view index in arrayList; the overload above sets a
     * single sub-view.
     */
    public void setPanoramicRenderingMode(String uiKey, int value, ArrayList<Integer> arrayList) {
        // set panoramic rendering mode for the given subviews
        m_SliceFactory.setPanoramicRenderingMode(uiKey, value, arrayList);

    }

    public void adjustPanoramaRend(String uiKey, int attribute, double value, ArrayList<Integer> arrayList) {
        m_SliceFactory.adjustPanoramicRendering(uiKey, attribute, value, arrayList);
    }

    /**
     * The getters and setters down to setHighlightedIndex resolve the slice model for uiKey and
     * pass uiKey into the call as well.
     */
    public double getThickness(String uiKey) {
        return m_SliceFactory.getCorrectController(uiKey).getThickness(uiKey);
    }

    public double getDistance(String uiKey) {
        return m_SliceFactory.getCorrectController(uiKey).getDistance(uiKey);
    }

    public void setHighlightedIndex(int i, String uiKey) {
        m_SliceFactory.getCorrectController(uiKey).setHighlightedIndex(uiKey, i);
    }

    /**
     * Maximizing sends code 37 and restoring sends 46, both to the module key with the caller's
     * key attached. After a restore, setGenerationState(moduleKey, true) is queued with
     * invokeLater. Regeneration therefore runs after the current event has finished, once the
     * listeners have already handled code 46.
     */
    public void maximize(boolean max, String uiKey) {
        String moduleKey = Constant3D.getUIKey(uiKey);
        if (max) {
            fireModeChangeEvent(moduleKey, 37, max, uiKey);
        } else {
            fireModeChangeEvent(moduleKey, 46, max, uiKey);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setGenerationState(moduleKey, true);
                }
            });
        }

    }

    /**
     * Packs the column and row counts into a two-element array sent as the event data. For
     * example, setGridSize(3, 2, key) sends [3, 2] with code 84 to the module of key.
     */
    public void setGridSize(int num, int rows, String uiKey) {
        int[] grid = { num, rows };
        fireModeChangeEvent(Constant3D.getUIKey(uiKey), 84, grid, uiKey);
    }

    /**
     * The whole module is regenerated first, and then the slice model for the exact key takes the
     * new grid size.
     */
    public void gridSizeChanged(int columns, int rows, int edit, boolean updateSelected, String uiKey) {
        regenerate(Constant3D.getUIKey(uiKey));
        m_SliceFactory.getCorrectController(uiKey).gridSizeChanged(columns, rows, edit, updateSelected, uiKey);
    }

    public void moduleVisible(String uiKey) {
        m_AnnoFactory.setDefaultColorValues(uiKey);
    }

    public void rotateRightPA(double angle) {
        m_SliceFactory.rotateRightPA(angle);
    }

    public void rotateLeftPA(double angle) {
        m_SliceFactory.rotateLeftPA(angle);
    }

    public void translateRight(double displacementX, double displacementY) {

        m_SliceFactory.translateRight(displacementX, displacementY);

    }

    public void translateLeft(double displacementX, double displacementY) {
        m_SliceFactory.translateLeft(displacementX, displacementY);
    }

    public void PAEditDone() {
        m_SliceFactory.PAEditDone();
    }

    public void setNewPA(PA2D pa2D) {

        m_SliceFactory.setNewPA(pa2D);
    }

    /**
     * Passes the bounding coordinates and view name to createNewPA, whereas the overload above
     * hands over a ready PA2D.
     */
    public void setNewPA(double xmin, double ymin, double xmax, double ymax, String view) {
        m_SliceFactory.createNewPA(xmin, ymin, xmax, ymax, view);
    }

    public double[] getPAEndPoints(String uiKey) {
        return m_SliceFactory.getPAEndPoints(uiKey);
    }

    /**
     * When locking, generation for T is switched off, the lock is applied, and generation is then
     * set to on, so T is rebuilt under the lock only if on is true. When unlocking, only the lock
     * is cleared. Either way code 51 is then sent with locked. For example, (true, false) leaves T
     * generation off, and (false, true) leaves generation as it was.
     */
    public void setTMJLockMode(boolean locked, boolean on) {
        if (locked) {
            setGenerationState("T", false);
        }

        m_SliceFactory.setTMJLockMode(locked);
        if (locked) {
            setGenerationState("T", on);
        }

        fireModeChangeEvent("T", 51, locked);
    }

    public void setPADrawingMode(boolean editMode, boolean side) {// TMJ
                                                                  // panoramic
                                                                  // anatomical
                                                                  // curve edit.
        m_AnnoFactory.conclude("T");
        // Any pending TMJ annotation is concluded before the mode changes; side picks code 50 for
        // true and 49 for false.
        if (side) {
            fireModeChangeEvent("T", 50, editMode);
        } else {
            fireModeChangeEvent("T", 49, editMode);
        }

    }

    public void showPA(boolean show) {
        // TMJ only
        fireModeChangeEvent("T", 55, show);
    }

    public void showAllPA(boolean show) {
        // TMJ only
        fireModeChangeEvent("T", 56, show);
    }

    /**
     * Both section toggles map the model key with getUIKey; showing all sections uses code 10 and
     * showSections uses code 15.
     */
    public void showAllSections(String model, boolean show) {
        String uiKey = Constant3D.getUIKey(model);
        fireModeChangeEvent(uiKey, 10, show);
    }

    public void showSections(String model, boolean show) {
        String uiKey = Constant3D.getUIKey(model);
        fireModeChangeEvent(uiKey, 15, show);
    }

    public String getCurrentPanoramicId(String key) {
        return m_SliceFactory.getCurrentPanoramicId(key);
    }

    public void adjustPanoramaThickness(double value, boolean commit, String key) {
        m_SliceFactory.adjustPanoramaThickness(value, commit, key);
    }

    public void adjustPanoramaSubThickness(double value, boolean commit, int subPanIndex, String key) {
        m_SliceFactory.adjustPanoramaSubThickness(value, commit, subPanIndex, key);
    }

    public void setPanoramicDrawingMode(String moduleKey, boolean state) {
        // set panoramic drawing mode ON/OFF
        if (Constant3D.keyOfCrossSec(moduleKey)) {
            setCentricViewMode(moduleKey, false, false);
        }
        setDefaultEditState(moduleKey);
        fireModeChangeEvent(moduleKey, 6, state);
    }

    public void setPanoramicEditMode(String moduleKey, boolean state) {
        // set panoramic edit mode ON/OFF
        if (Constant3D.keyOfCrossSec(moduleKey)) {
            setCentricViewMode(moduleKey, false, false);
        }

        setDefaultEditState(moduleKey);
        fireModeChangeEvent(moduleKey, 7, state);
    }

    public void showPanoramicContour(String moduleKey, boolean state) {
        // show or hide the panoramic contour ON/OFF
        fireModeChangeEvent(moduleKey, 8, state);
    }

    public void showPanoramicCursor(String moduleKey, boolean state) {
        // show or hide panoramic cursor ON/OFF
        fireModeChangeEvent(moduleKey, 12, state);
    }

    public void showPanoramicAutofocus(String moduleKey, boolean state) {
        // show or hide the autofocus ON/OFF
        fireModeChangeEvent(moduleKey, 72, state);
    }

    public void showPanoramicAutofocusLayers(String moduleKey, boolean state) {
        // show or hide the autofocus layers ON/OFF
        fireModeChangeEvent(moduleKey, 73, state);
    }

    /**
     * Selects which stored curve is current for key, and the panoramic getters below then read
     * from that slice model.
     */
    public void setCurrentPanoramicCurve(String key, String curveId) {
        m_SliceFactory.setCurrentPanoramic(key, curveId);
    }

    public void setSliceFocus(String key, Point3d focus) {
        m_SliceFactory.getCorrectController(key).setSliceFocus(key, focus);
    }

    public boolean getPanoramicAutoLevels(String moduleKey) {
        return m_SliceFactory.getSliceControllerPan(moduleKey).getPanoramicAutoLevels();
    }

    public void adjustPanoramicAutoAdjust(String moduleKey, boolean flag) {

        m_SliceFactory.adjustPanoramicAutoAdjust(moduleKey, flag);
    }

    public void setPanoramicAutoAdjust(String moduleKey, boolean flag) {
        m_SliceFactory.getSliceControllerPan(moduleKey).setPanoramicAutoAdjust(flag);
    }

    public boolean getPanoramicAutoAdjust(String moduleKey) {
        return m_SliceFactory.getSliceControllerPan(moduleKey).getPanoramicAutoLevels();
    }

    public boolean getPanoramicAutofocus(String moduleKey) {
        return m_SliceFactory.getSliceControllerPan(moduleKey).getPanoramicAutofocus();
    }

    public void setPanoramicAutofitMode() {
        m_SliceFactory.setPanoramicAutofit();
    }

    public void resetOrientationView(String moduleKey) {
        m_SliceFactory.resetOrientationView(moduleKey);
    }

    public LinkedList<PanoramicCurve> getPanoramicCurves(String moduleKey) {
        return m_SliceFactory.getSliceControllerPan(moduleKey).getPanoramicCurves();
    }

    public LinkedList<Point> getPanoramicCtrlPoints(String moduleKey) {
        return m_SliceFactory.getSliceControllerPan(moduleKey).getCtrlPoints();
    }

    /**
     * Enters the default edit state for moduleKey, but the autofocus flag itself goes to the slice
     * factory without a key.
     */
    public void setPanoramicAutofocusMode(String moduleKey, boolean state) {
        setDefaultEditState(moduleKey);
        // set the autofocus on or off
        m_SliceFactory.setPanoramicAutofocusMode(state);
    }

    public void deleteCurrentPanoramic(String moduleKey) {
        // The current curve is deleted from both the P and C slice models. Each key returns to the
        // default edit state only when its own deletion reports success.
        if (m_SliceFactory.getSliceControllerPan("P").deleteCurrentPanoramic()) {
            setDefaultEditState("P");
        }

        if (m_SliceFactory.getSliceControllerPan("C").deleteCurrentPanoramic()) {
            setDefaultEditState("C");
        }
    }

    /**
     * Both curve methods hand the screen points to the slice factory, which either adds a layer or
     * replaces the current one for moduleKey.
     */
    public void createNewPanoramicCurve(String moduleKey, LinkedList<Point> panoramicCurve) {
        // create a panoramic layer
        m_SliceFactory.createNewPanoramicCurve(moduleKey, panoramicCurve);
    }

    public void editCurrentPanoramicCurve(String moduleKey, LinkedList<Point> panoramicCurve) {
        // edit the current panoramic layer
        m_SliceFactory.editCurrentPanoramicCurve(moduleKey, panoramicCurve);
    }

    public void showAxialCursor(String moduleKey, boolean state) {
        // show or hide the axial cursor
        fireModeChangeEvent(moduleKey, 13, state);
    }

    public void showOrdinalSectionLabels(String moduleKey, boolean state) {
        fireModeChangeEvent(moduleKey, 16, state);
    }

    // ---------------------------------------------------------------------------------------------------
    public void openNerveDialog(String moduleKey) {
        // call nerve window
        fireModeChangeEvent(moduleKey, 21, true);
    }

    public void openImplantDialog(String moduleKey) {
        // call implant window
        fireModeChangeEvent(moduleKey, 22, true);
    }

    public void setNerveDrawing(String moduleKey, boolean mode) {

        // Turning on drops centric view if it is active (code 93 false), enters the default edit
        // state, and starts drawing in the plan model with the second flag false. It then shows
        // the overlay and sends code 1 and then code 18 with true. Turning off only stops drawing
        // and sends code 1 with false. setEndoNerveDrawing mirrors this with the flag true and
        // code 104.
        if (mode) {

            if (m_ImplantPlanModel.centricViewModeOn()) {
                fireModeChangeEvent(moduleKey, 93, false);
            }
            setDefaultEditState(moduleKey);
            m_ImplantPlanModel.setNerveDrawing(mode, false);
            showOverlay(moduleKey, true);
            fireModeChangeEvent(moduleKey, 1, mode);
            fireModeChangeEvent(moduleKey, 18, mode);

        } else {
            m_ImplantPlanModel.setNerveDrawing(mode, false);
            fireModeChangeEvent(moduleKey, 1, mode);
        }
    }

    public void setEndoNerveDrawing(String moduleKey, boolean mode) {

        if (mode) {

            if (m_ImplantPlanModel.centricViewModeOn()) {
                fireModeChangeEvent(moduleKey, 93, false);
            }
            setDefaultEditState(moduleKey);
            m_ImplantPlanModel.setNerveDrawing(mode, true);
            showOverlay(moduleKey, true);
            fireModeChangeEvent(moduleKey, 104, mode);
            fireModeChangeEvent(moduleKey, 18, mode);

        } else {
            m_ImplantPlanModel.setNerveDrawing(mode, true);
            fireModeChangeEvent(moduleKey, 104, mode);

        }
    }

    public void setName(String name) {
        m_ImplantPlanModel.setName(name);
    }

    public void scaleCurrentOverlay(int width, int height, boolean commit, RxVector3 sideDirection, RxVector3 upDirection,
            boolean guideImplant) {
        m_ImplantPlanModel.scaleCurrentOverlay(width, height, commit, sideDirection, upDirection, guideImplant);
    }

    @Override
    public void setImplantAdding(CImplantLib implantLib, CSleeveLib sleeveLib, int toothNumber) {
        // Records the chosen implant, sleeve and tooth number in the library and enters implant
        // adding mode on C. The next addImplant(Point3d, boolean) call uses this selection.
        m_ImplantLibrary.setCurrentImplant(implantLib);
        m_ImplantLibrary.setCurrentSleeve(sleeveLib);
        m_ImplantLibrary.setCurrentToothNumber(toothNumber);
        setImplantAdding("C", true);
    }

    public void setImplantCopying() {
        // Starts copy mode with code 95 on C; copyCurrentImplant ends it.
        fireModeChangeEvent("C", 95, true);
    }

    @Override
    public void setAbutmentAdding(CAbutmentLib abutmentLib) {
        m_ImplantLibrary.setCurrentAbutment(abutmentLib);
        setImplantAdding("C", true);
    }

    public void setImplantAdding(String moduleKey, boolean mode) {
        // Turning on enters the default edit state, shows the overlay, and sends code 3 and then
        // code 19 with true to moduleKey; code 19 is the one showImplants broadcasts. Turning off
        // sends only code 3 with false. setSurgeryScrewAdding and setImplantDrawing follow the
        // same pattern with codes 102 and 4.
        if (mode) {
            setDefaultEditState(moduleKey);
            showOverlay(moduleKey, true);

            fireModeChangeEvent(moduleKey, 3, mode);
            fireModeChangeEvent(moduleKey, 19, mode);

        } else {
            fireModeChangeEvent(moduleKey, 3, mode);
        }
    }

    public void setSurgeryScrewAdding(String moduleKey, boolean mode) {
        if (mode) {
            setDefaultEditState(moduleKey);
            showOverlay(moduleKey, true);

            fireModeChangeEvent(moduleKey, 102, mode);
            fireModeChangeEvent(moduleKey, 19, mode);

        } else {
            fireModeChangeEvent(moduleKey, 102, mode);
        }
    }

    public void setImplantDrawing(String moduleKey, boolean mode) {
        if (mode) {
            setDefaultEditState(moduleKey);
            showOverlay(moduleKey, true);
            fireModeChangeEvent(moduleKey, 4, mode);
            fireModeChangeEvent(moduleKey, 19, mode);

        } else {
            fireModeChangeEvent(moduleKey, 4, mode);
        }
    }

    @Override
    public void addAllImplants(Vector<CImplantLib> implantsToAdd) {

        // Bulk additions use the current spline of the C view and the pixel size of the C slice
        // model to place the new objects.
        m_ImplantPlanModel.addAllImplants(implantsToAdd, m_SliceFactory.getCurrentVec3Spline("C"),
                m_SliceFactory.getCorrectController("C").getPixelSize());
    }

    @Override
    public void addAllAbutments(Vector<CAbutmentLib> abutmentsToAdd) {

        m_ImplantPlanModel.addAllAbutments(abutmentsToAdd, m_SliceFactory.getCurrentVec3Spline("C"),
                m_SliceFactory.getCorrectController("C").getPixelSize());
    }

    @Override
    public void setDefaultImplant(CImplantLib implantLibDefault) {
        // The library default is replaced even by null, but the image controller is told the
        // external id only for a non-null implant.
        m_ImplantLibrary.setDefaultImplant(implantLibDefault);
        if (implantLibDefault != null) {
            m_ImageController.setDefaultLibraryImplant(implantLibDefault.getExternalId());
        }
    }

    @Override
    public void addLibraryImplant(CImplantLib implantLib) throws Exception {

        // implant type 6 is a fixation pin
        if (implantLib != null && implantLib.getImplantType() == 6) {
            m_ImplantLibrary.addFixationPin(implantLib);
        } else {
            m_ImplantLibrary.addImplant(implantLib);
        }
    }

    @Override
    public void storeImplantLibraryChanges() {
        m_ImplantLibrary.storeChanges();
    }

    @Override
    public void setLibraryImplantFavorite(CImplantLib implantLibrary, boolean favorite) {
        m_ImplantLibrary.setImplantFavorite(implantLibrary, favorite);
    }

    @Override
    public void setLibraryImplantsFavorite(String manufacturer, String line, boolean favorite, boolean isImplant) {
        m_ImplantLibrary.setImplantsFavorite(manufacturer, line, favorite, isImplant);
    }

    @Override
    public void updateLibraryAbutment(CAbutmentLib abutmentLib) throws Exception {
        m_ImplantLibrary.updateAbutment(abutmentLib);
    }

    @Override
    public void deleteLibraryImplant(CImplantLib implantLib) throws Exception {
        m_ImplantLibrary.deleteImplant(implantLib);
    }

    @Override
    public void deleteLibraryImplants(String manufacturer, String prodline) throws Exception {
        m_ImplantLibrary.deleteImplants(manufacturer, prodline);
    }

    @Override
    public void deleteLibraryAbutment(CAbutmentLib abutmentLib) throws Exception {
        m_ImplantLibrary.deleteAbutment(abutmentLib);
    }

    @Override
    public void deleteLibraryAbutments(String manufacturer, String prodline) throws Exception {
        m_ImplantLibrary.deleteAbutments(manufacturer, prodline);
    }

    public void addImplant(Point3d position, boolean guideImplant) {
        Point3d mPos = new Point3d(position.x, position.y, position.z);

        // The implant comes from one of three sources. A selection made through setImplantAdding
        // is used with its sleeve and tooth number, then cleared so the next click does not reuse
        // it. Failing that, the library default is used with no sleeve and tooth 0. Otherwise a
        // plain implant is built from the library's length and diameter at the C pixel size. Code
        // 3 with false then ends adding mode on C, and with centric view on C is re-oriented with
        // the angle reset.
        if (m_ImplantLibrary.currentImplantIsSet()) {
            m_ImplantPlanModel.addImplant(mPos, null, m_ImplantLibrary.getCurrentImplant(), null,
                    m_ImplantLibrary.getCurrentSleeve(), m_ImplantLibrary.getCurrentToothNumber(), guideImplant);
            m_ImplantLibrary.setCurrentImplant(null);
        } else if (m_ImplantLibrary.defaultIsSet()) {
            m_ImplantPlanModel.addImplant(mPos, null, m_ImplantLibrary.getDefautlImplant(), null, null, 0, guideImplant);
        } else {

            double ps = m_SliceFactory.getCorrectController("C").getPixelSize();
            m_ImplantPlanModel.addImplant(mPos, m_ImplantLibrary.getLength(ps), m_ImplantLibrary.getDiameter(ps),
                    m_ImplantLibrary.getDefaultImplantColor(), guideImplant);
        }

        fireModeChangeEvent("C", 3, false);

        if (m_ImplantPlanModel.centricViewModeOn()) {
            setOrientationAccordingToCurrentOverlayModel("C", true);

        }

    }

    public void addImplant(Point3d position, double length, double diameter, boolean guideImplant) {
        // Length and diameter are raised to at least 2/ps, where ps is the C pixel size, and the
        // library stores them multiplied by ps. With ps 0.25 the minimum is 8, so a length of 5
        // becomes 8 and is stored as 2.0. A pixel size of 0 makes the minimum infinite. The plan
        // model receives diameter before length, and code 4 with false ends the drawing mode that
        // setImplantDrawing started.
        double ps = m_SliceFactory.getCorrectController("C").getPixelSize();

        if (length < 2 / ps) {
            length = 2 / ps;
        }

        if (diameter < 2 / ps) {
            diameter = 2 / ps;
        }
        m_ImplantLibrary.setDimensions(length * ps, diameter * ps);

        Point3d mPos = new Point3d(position.x, position.y, position.z);
        m_ImplantPlanModel.addImplant(mPos, diameter, length, m_ImplantLibrary.getDefaultImplantColor(), guideImplant);
        fireModeChangeEvent("C", 4, false);

        if (m_ImplantPlanModel.centricViewModeOn()) {
            setOrientationAccordingToCurrentOverlayModel("C", true);
        }
    }

    public void addProModelScrew(Point3d position, double length, double diameter, Matrix4d surgeryTransform,
            CBoneSegment segment) {
        // Uses the same clamping and library update as the dimensioned addImplant. The plan model
        // gets the surgery transform, false as the guide flag and the value 7. The returned
        // screw's surgery transform is then updated from segment, so that call must return a
        // model.
        double ps = m_SliceFactory.getCorrectController("C").getPixelSize();

        if (length < 2 / ps) {
            length = 2 / ps;
        }

        if (diameter < 2 / ps) {
            diameter = 2 / ps;
        }
        m_ImplantLibrary.setDimensions(length * ps, diameter * ps);

        Point3d mPos = new Point3d(position.x, position.y, position.z);
        ImplantModel screw = m_ImplantPlanModel.addImplant(mPos, diameter, length,
                m_ImplantLibrary.getDefaultImplantColor(), false, surgeryTransform, 7);
        screw.updateSurgeryTransform(segment);
        fireModeChangeEvent("C", 4, false);

        if (m_ImplantPlanModel.centricViewModeOn()) {
            setOrientationAccordingToCurrentOverlayModel("C", true);
        }
    }

    public void copyCurrentImplant(Point3d position, boolean guideImplant) {
        // Copies the current implant to position and ends the copy mode (code 95 false) that
        // setImplantCopying started.
        m_ImplantPlanModel.copyCurrentImplant(position, guideImplant);
        fireModeChangeEvent("C", 95, false);
    }

    public RectangularShape getImplantShape(boolean horizontal, double scale, double pixelSize, boolean library) {
        // library true measures the implant chosen in the library, and false the active implant in
        // the plan; getImplantColor chooses its source the same way.
        if (library) {
            return m_ImplantLibrary.getImplantShape(horizontal, scale, pixelSize);
        }
        // active implant
        return m_ImplantPlanModel.getCurrentImplantShape(horizontal, scale, pixelSize);
    }

    public Color getImplantColor(boolean library) {
        if (library) {
            return m_ImplantLibrary.getImplantColor();
        }
        // active implant
        return m_ImplantPlanModel.getCurrentImplantColor();
    }

    public void setDefaultImplantColor(Color color) {
        m_ImplantLibrary.setDefaultImplantColor(color);
    }

    public Color getDefaultImplantColor() {
        return m_ImplantLibrary.getDefaultImplantColor();
    }

    public void setDefaultNerveColor(Color color) {
        m_ImplantPlanModel.setDefaultNerveColor(color);
    }

    @Override
    public void matchCurrentImplant(CImplantLib implant, CSleeveLib sleeveLib, int toothNumber) {
        m_ImplantPlanModel.matchCurrentImplant(implant, sleeveLib, toothNumber);

        if (m_ImplantPlanModel.centricViewModeOn()) {
            setOrientationAccordingToCurrentOverlayModel("C", true);
        }
    }

    @Override
    public void matchCurrentAbutment(CAbutmentLib abutment) {
        m_ImplantPlanModel.matchCurrentAbutment(abutment);
    }

    @Override
    public void matchCurrentAbutment(Abutment abutment) {
        m_ImplantPlanModel.matchCurrentAbutment(abutment);
    }

    @Override
    public void updateCurrentImplant(Implant implant) {
        m_ImplantPlanModel.updateCurrentImplant(implant);
    }

    public SurfaceOverlayModel addSurfaceOverlay(CSurfaceOverlay cso, byte[] stlData, String fileSuffix) {

        // The overlay is added to the plan first, and that model is returned whatever the surgery
        // step below does.
        SurfaceOverlayModel som = m_ImplantPlanModel.addSurfaceOverlay(cso, stlData, fileSuffix);

        // Surgery copying runs only when the surgery development property is true and a surgery
        // container has been set.
        boolean surgeryDevEnv = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_SURGERY_DEV);
        if (surgeryDevEnv && m_SurgeryContainer != null) {
            // copy dental models onto the upper and lower surgery segments

            CBoneSegment upperSegment = m_SurgeryContainer.getSpecificSegment(2);
            CBoneSegment lowerSegment = m_SurgeryContainer.getSpecificSegment(7);

            // Both segments 2 and 7 must exist. Then every dental model in the plan, not only the
            // one just added, is sorted by data position: 1 into the upper list, 2 into the lower
            // list, and other positions are skipped. Both lists are complete before any copy is
            // made.
            if (upperSegment != null && lowerSegment != null) {
                HashMap<Integer, SurfaceOverlayModel> stems = m_ImplantPlanModel.getSurfaceOverlayModels();
                ArrayList<SurfaceOverlayModel> upperSegmentModelCopies = new ArrayList<SurfaceOverlayModel>();
                ArrayList<SurfaceOverlayModel> lowerSegmentModelCopies = new ArrayList<SurfaceOverlayModel>();
                for (Integer id : stems.keySet()) {
                    if (stems.get(id).getSurfaceOverlay().isDentalModel()) {
                        if (stems.get(id).getDataPosition() == 1) {
                            SurfaceOverlayModel upperModel = stems.get(id);
                            upperSegmentModelCopies.add(upperModel);
                        }
                        if (stems.get(id).getDataPosition() == 2) {
                            SurfaceOverlayModel lowerModel = stems.get(id);
                            lowerSegmentModelCopies.add(lowerModel);
                        }
                    }
                }

                // For each copy the container creates, the copy is marked as not belonging to root
                // and the source model as belonging to root. A null result leaves the source's
                // flag as it was.
                for (SurfaceOverlayModel som_orig : upperSegmentModelCopies) {
                    SurfaceOverlayModel new_som = m_SurgeryContainer.createSurgerySurfaceOverlayModels(upperSegment,
                            som_orig);
                    if (new_som != null) {
                        new_som.getSurfaceOverlay().setBelongsToRoot(false);
                        som_orig.getSurfaceOverlay().setBelongsToRoot(true);
                    }
                }

                for (SurfaceOverlayModel som_orig : lowerSegmentModelCopies) {
                    SurfaceOverlayModel new_som = m_SurgeryContainer.createSurgerySurfaceOverlayModels(lowerSegment,
                            som_orig);
                    if (new_som != null) {
                        new_som.getSurfaceOverlay().setBelongsToRoot(false);
                        som_orig.getSurfaceOverlay().setBelongsToRoot(true);
                    }
                }
            }
        }
        return som;
    }

    public SurfaceOverlayModel addSurfaceOverlay(CSurfaceOverlay surfOverlay) {
        return m_ImplantPlanModel.addSurfaceOverlay(surfOverlay);
    }

    public boolean removeSurfaceOverlay(int id) {
        return m_ImplantPlanModel.removeSurfaceOverlay(id);
    }

    public boolean removeSurfaceOverlay(SurfaceOverlayModel som, boolean notifyListeners) {
        return m_ImplantPlanModel.removeSurfaceOverlay(som, notifyListeners);
    }

    public boolean removeImplant(ImplantModel implantModel) {
        return m_ImplantPlanModel.removeImplant(implantModel);
    }

    public boolean addSurfaceOverlay(SurfaceOverlayModel som, boolean notifyListeners) {
        return m_ImplantPlanModel.addSurfaceOverlay(som, notifyListeners);
    }

    public void fireModelsChangedEvent() {
        m_ImplantPlanModel.fireModelsChangedEvent();
    }

    public boolean addImplantModel(ImplantModel implantModel) {
        return m_ImplantPlanModel.addImplantModel(implantModel);
    }

    @Override
    public void updateCurrentSurfaceOverlay(SurfaceOverlay surfaceOverlay) {
        m_ImplantPlanModel.updateCurrentSurfaceOverlay(surfaceOverlay);
    }

    public HashMap<Integer, ImplantModel> getImplantModels() {
        return m_ImplantPlanModel.getImplantModels();
    }

    public HashMap<Integer, SurfaceOverlayModel> getSurfaceOverlayModels() {
        return m_ImplantPlanModel.getSurfaceOverlayModels();
    }

    public void replaceSavedSurfaceOverlayIDs(HashMap<Integer, SurfaceOverlay> surfaceOverlayMap) {
        m_ImplantPlanModel.replaceSavedSurfaceOverlayIDs(surfaceOverlayMap);
    }

    public SurfaceOverlayModel getLastSurfaceOverlayModel() {
        return m_ImplantPlanModel.getLastSurfaceOverlay();
    }

    @Override
    public void updateCurrentAbutment(Abutment abutment) {
        m_ImplantPlanModel.updateCurrentAbutment(abutment);
    }

    @Override
    public void updateCurrentImplant(Implant implant, Abutment abutment, CSleeve sleeve) {
        m_ImplantPlanModel.updateCurrentImplant(implant, abutment, sleeve);
    }

    public void deleteCurrentNerve() {
        m_ImplantPlanModel.deleteCurrentNerve();
    }

    public void deleteNerve(int actid) {
        m_ImplantPlanModel.deleteNerve(actid);
    }

    public void deleteImplantsWithId(Vector<Integer> ids) {
        // If no implant remains after the deletion, centric view on C is switched off with code 93
        // and false; deleteCurrentImplant does the same.
        m_ImplantPlanModel.deleteImplantsWithId(ids);
        if (!m_ImplantPlanModel.hasImplants() && m_ImplantPlanModel.centricViewModeOn()) {
            fireModeChangeEvent("C", 93, false);
        }
    }

    public void deleteAbutmentsWithId(Vector<Integer> ids) {
        m_ImplantPlanModel.deleteAbutmentsWithId(ids);
    }

    public void deleteSleevesWithId(Vector<Integer> ids) {
        m_ImplantPlanModel.deleteSleevesWithId(ids);
    }

    public void deleteNerves(Vector<Integer> ids) {
        m_ImplantPlanModel.deleteNerves(ids);
    }

    public void deleteSurfaceOverlay(Vector<Integer> ids) {
        m_ImplantPlanModel.deleteSTLs(ids);
    }

    public void lockSurfaceOverlays(Vector<Integer> ids) {
        m_ImplantPlanModel.lockSTLs(ids);
    }

    public void lockImplantsWithIds(Vector<Integer> ids) {
        m_ImplantPlanModel.lockImplants(ids);
    }

    /**
     * Segmented teeth are locked through the same lockSTLs call that lockSurfaceOverlays uses.
     */
    public void lockSegmentedTeethWithIds(Vector<Integer> ids) {
        m_ImplantPlanModel.lockSTLs(ids);
    }

    public void alignImplants(Vector<Integer> implantIds, Integer alignWithImplant, boolean alignWithTestPlanToothAxis) {
        m_ImplantPlanModel.alignImplants(implantIds, alignWithImplant, alignWithTestPlanToothAxis);
    }

    public void groupImplants(Vector<Integer> implantIds, boolean group) {
        m_ImplantPlanModel.groupImplants(implantIds, group);
    }

    public void setImplantsColor(Vector<Integer> implantIds, Color color) {
        m_ImplantPlanModel.setImplantsColor(implantIds, color);
    }

    public void setAbutmentsColor(Vector<Integer> abutmentIds, Color color) {
        m_ImplantPlanModel.setAbutmentsColor(abutmentIds, color);
    }

    public void setSleevesColor(Vector<Integer> sleeveIds, Color color) {
        m_ImplantPlanModel.setSleeveColor(sleeveIds, color);
    }

    public void setSleeveColor(Vector<Integer> sleeveIds, Color color) {
        m_ImplantPlanModel.setSleeveColor(sleeveIds, color);
    }

    public void setNervesColor(Vector<Integer> nerveIds, Color color) {
        m_ImplantPlanModel.setNervesColor(nerveIds, color);
    }

    public void setSurfaceOverlayColor(Vector<Integer> surfIds, Color color) {
        m_ImplantPlanModel.setSurfaceOverlayColor(surfIds, color);
    }

    public void setSurfaceOverlayDataPosition(int id, int position) {
        m_ImplantPlanModel.setSurfaceOverlayDataPosition(id, position);
    }

    public void setImplantDataPosition(int id, int position) {
        m_ImplantPlanModel.setImplantDataPosition(id, position);
    }

    public void deleteCurrentImplant() {
        m_ImplantPlanModel.deleteCurrentImplant();
        if (!m_ImplantPlanModel.hasImplants() && m_ImplantPlanModel.centricViewModeOn()) {
            fireModeChangeEvent("C", 93, false);
        }
    }

    public void deleteCurrentSurfaceOverlay() {
        m_ImplantPlanModel.deleteCurrentSurfaceOverlay();
    }

    @Override
    public void deleteAbutmentOfCurrentImplant() {
        m_ImplantPlanModel.deleteAbutment();
    }

    @Override
    public void deleteSleeveOfCurrentImplant() {
        m_ImplantPlanModel.deleteSleeve();
    }

    public void updateNerve(float thickness, String text, Color color) {
        m_ImplantPlanModel.updateNerve(thickness, text, color);

    }

    public void flipImplant() {
        m_ImplantPlanModel.flipCurrentImplant();
    }

    @Override
    public void axisRotateImplant(double angle, boolean clockwise, boolean show) {
        m_ImplantPlanModel.axisRotateCurrentImplant(angle, clockwise, show);
    }

    @Override
    public void addAbutment(CAbutmentLib abutment) {
        m_ImplantPlanModel.addAbutment(abutment);
    }

    @Override
    public void addAbutment(Abutment abutment, IVoxelSource voxelSource) {
        m_ImplantPlanModel.addAbutment(abutment, voxelSource);
    }

    @Override
    public IVoxelSource getAbutmentVoxelSource() {
        return m_ImplantPlanModel.getAbutmentVoxelSource();
    }

    // Needed because other models can realize, that mode has been changed
    public void addModeChangeListener(String uiKey, ActionModeChangeListener mcl) {
        // Each branch scans the raw listener list, whose entries alternate between class and
        // listener. It returns with a debug log if mcl is already present, so a listener is held
        // at most once per key. E, P, C, T, M, J, SU and RS have branches; S and any other key add
        // nothing, so the surface list cannot be filled through this method.
        if (uiKey.equals("E")) {
            Object[] lst = m_ExplorerEventListeners.getListenerList();
            for (Object cl : lst) {
                if (cl.equals(mcl)) {
                    RxLogWriter.LOG.debug("ActionController:addModeChangeListener:already a listener:"
                            + mcl.getClass().getName());
                    // already a listener
                    return;
                }
            }
            m_ExplorerEventListeners.add(ActionModeChangeListener.class, mcl);
        } else if (uiKey.equals("P")) {
            Object[] lst = m_PanoramicEventListeners.getListenerList();
            for (Object cl : lst) {
                if (cl.equals(mcl)) {
                    RxLogWriter.LOG.debug("ActionController:addModeChangeListener:already a listener:"
                            + mcl.getClass().getName());
                    // already a listener
                    return;
                }
            }
            m_PanoramicEventListeners.add(ActionModeChangeListener.class, mcl);
        } else if (uiKey.equals("C")) {
            Object[] lst = m_CrossSecEventListeners.getListenerList();
            for (Object cl : lst) {
                if (cl.equals(mcl)) {
                    RxLogWriter.LOG.debug("ActionController:addModeChangeListener:already a listener:"
                            + mcl.getClass().getName());
                    // already a listener
                    return;
                }
            }
            m_CrossSecEventListeners.add(ActionModeChangeListener.class, mcl);
        } else if (uiKey.equals("T")) {
            Object[] lst = m_TMJEventListeners.getListenerList();
            for (Object cl : lst) {
                if (cl.equals(mcl)) {
                    RxLogWriter.LOG.debug("ActionController:addModeChangeListener:already a listener:"
                            + mcl.getClass().getName());
                    // already a listener
                    return;
                }
            }
            m_TMJEventListeners.add(ActionModeChangeListener.class, mcl);
        } else if (uiKey.equals("M")) {
            Object[] lst = m_CompareEventListeners.getListenerList();
            for (Object cl : lst) {
                if (cl.equals(mcl)) {
                    RxLogWriter.LOG.debug("ActionController:addModeChangeListener:already a listener:"
                            + mcl.getClass().getName());
                    // already a listener
                    return;
                }
            }
            m_CompareEventListeners.add(ActionModeChangeListener.class, mcl);
        } else if (uiKey.equals("J")) {
            Object[] lst = m_JawTrackingEventListeners.getListenerList();
            for (Object cl : lst) {
                if (cl.equals(mcl)) {
                    RxLogWriter.LOG.debug("ActionController:addModeChangeListener:already a listener:"
                            + mcl.getClass().getName());
                    // already a listener
                    return;
                }
            }
            m_JawTrackingEventListeners.add(ActionModeChangeListener.class, mcl);
        } else if (uiKey.equals("SU")) {
            Object[] lst = m_SurgeryEventListeners.getListenerList();
            for (Object cl : lst) {
                if (cl.equals(mcl)) {
                    RxLogWriter.LOG.debug("ActionController:addModeChangeListener:already a listener:"
                            + mcl.getClass().getName());
                    // already a listener
                    return;
                }
            }
            m_SurgeryEventListeners.add(ActionModeChangeListener.class, mcl);
        } else if (uiKey.equals("RS")) {
            Object[] lst = m_ReslicerEventListeners.getListenerList();
            for (Object cl : lst) {
                if (cl.equals(mcl)) {
                    RxLogWriter.LOG.debug("ActionController:addModeChangeListener:already a listener:"
                            + mcl.getClass().getName());
                    // already a listener
                    return;
                }
            }
            m_ReslicerEventListeners.add(ActionModeChangeListener.class, mcl);
        }
    }

    public void removeModeChangeListener(String uiKey, ActionModeChangeListener mcl) {
        // Removal covers E, P, C, T, M and SU; other keys match no branch and change nothing.
        if (uiKey.equals("E")) {
            m_ExplorerEventListeners.remove(ActionModeChangeListener.class, mcl);
        } else if (uiKey.equals("P")) {
            m_PanoramicEventListeners.remove(ActionModeChangeListener.class, mcl);
        } else if (uiKey.equals("C")) {
            m_CrossSecEventListeners.remove(ActionModeChangeListener.class, mcl);
        } else if (uiKey.equals("T")) {
            m_TMJEventListeners.remove(ActionModeChangeListener.class, mcl);
        } else if (uiKey.equals("M")) {
            m_CompareEventListeners.remove(ActionModeChangeListener.class, mcl);
        } else if (uiKey.equals("SU")) {
            m_SurgeryEventListeners.remove(ActionModeChangeListener.class, mcl);
        }

    }

    public void fireLibraryChanges() {
        m_ImplantLibrary.fireModelChanges();
    }

    public void fireModelChanges() {
        m_ImplantPlanModel.fireModelChanges();
    }

    public boolean setSurfaceOverlayShape(SurfaceOverlayModel stlModel, double pixelSize, int zSize) {
        return m_ImplantPlanModel.setSurfaceOverlayShape(stlModel, pixelSize, zSize);
    }

    public void setSurfaceOverlays(HashMap<Integer, SurfaceOverlayModel> stlModels) {
        m_ImplantPlanModel.setSurfaceOverlays(stlModels);
    }

    public void clearSurfaceOverlaysData() {
        m_ImplantPlanModel.clearSurfaceOverlaysData();
    }

    public void onExport(boolean canvaFill) {
        m_ImplantPlanModel.onExport(canvaFill);
    }

    public void onExportDone() {
        m_ImplantPlanModel.onExportDone();
    }

    /**
     * This key-less form goes through the broadcast dispatch at the end of the event section.
     */
    protected void fireModeChangeEvent(int mode, boolean newState) {
        ActionModeChangeEvent event = new ActionModeChangeEvent(this, mode, newState);
        dispatchModeChangeEvent(event);
    }

    protected void fireModeChangeEvent(String uiKey, int mode, boolean newState) {
        ActionModeChangeEvent event = new ActionModeChangeEvent(this, mode, newState);
        dispatchModeChangeEvent(uiKey, event);
    }

    protected void fireModeChangeEvent(String uiKey, int mode, int subMode, boolean newState) {
        ActionModeChangeEvent event = new ActionModeChangeEvent(this, mode, subMode, newState);
        dispatchModeChangeEvent(uiKey, event);
    }

    /**
     * Unlike the other keyed forms, this one stores uiKey in the event alongside the type value.
     */
    protected void fireModeChangeEvent(String uiKey, int mode, boolean newState, int type) {
        ActionModeChangeEvent event = new ActionModeChangeEvent(this, mode, newState, type, uiKey);
        dispatchModeChangeEvent(uiKey, event);
    }

    protected void fireModeChangeEvent(String uiKey, int mode, boolean newState, String slice) {
        ActionModeChangeEvent event = new ActionModeChangeEvent(this, mode, newState, slice);
        dispatchModeChangeEvent(uiKey, event);
    }

    /**
     * Carries an arbitrary data object, such as the grid array from setGridSize, together with the
     * caller's key.
     */
    protected void fireModeChangeEvent(String uiKey, int mode, Object data, String slice) {
        ActionModeChangeEvent event = new ActionModeChangeEvent(this, mode, data, slice);
        dispatchModeChangeEvent(uiKey, event);
    }

    protected void fireModeChangeEvent(String uiKey, int mode, boolean newState, boolean secondBool) {
        ActionModeChangeEvent event = new ActionModeChangeEvent(this, mode, newState, secondBool);
        dispatchModeChangeEvent(uiKey, event);
    }

    protected void fireModeChangeEvent(String uiKey, int mode, int newValue) {
        ActionModeChangeEvent event = new ActionModeChangeEvent(this, mode, newValue);
        dispatchModeChangeEvent(uiKey, event);
    }

    protected void dispatchModeChangeEvent(String uiKey, ActionModeChangeEvent event) {

        try {

            java.lang.Object[] lst = null;
            // An unknown key throws UnsupportedOperationException, which the catch below only
            // logs, so callers see no error.
            if (uiKey.equals("E")) {
                lst = m_ExplorerEventListeners.getListenerList();
            } else if (uiKey.equals("P")) {
                lst = m_PanoramicEventListeners.getListenerList();
            } else if (uiKey.equals("C")) {
                lst = m_CrossSecEventListeners.getListenerList();
            } else if (uiKey.equals("T")) {
                lst = m_TMJEventListeners.getListenerList();
            } else if (uiKey.equals("M")) {
                lst = m_CompareEventListeners.getListenerList();
            } else if (uiKey.equals("S")) {
                lst = m_SurfaceEventListeners.getListenerList();
            } else if (uiKey.equals("J")) {
                lst = m_JawTrackingEventListeners.getListenerList();
            } else if (uiKey.equals("SU")) {
                lst = m_SurgeryEventListeners.getListenerList();
            } else if (uiKey.equals("RS")) {
                lst = m_ReslicerEventListeners.getListenerList();
            } else {
                throw new UnsupportedOperationException("no such UI key " + uiKey);
            }

            // pass event to listeners
            for (int i = lst.length - 2; i >= 0; i -= 2) {
                if (lst[i] == ActionModeChangeListener.class) {
                    ((ActionModeChangeListener) lst[i + 1]).actionModeChangePerformed(event);
                }
            }
        } catch (Throwable t) {
            RxLogWriter.LOG.catching(t);
        }
    }

    protected void dispatchModeChangeEvent(ActionModeChangeEvent event) {
        // Broadcasts reach the eight lists E through SU. RS listeners receive only keyed events,
        // and a listener registered under several keys gets one call per key.
        dispatchModeChangeEvent("E", event);
        dispatchModeChangeEvent("P", event);
        dispatchModeChangeEvent("C", event);
        dispatchModeChangeEvent("T", event);
        dispatchModeChangeEvent("M", event);
        dispatchModeChangeEvent("S", event);
        dispatchModeChangeEvent("J", event);
        dispatchModeChangeEvent("SU", event);
    }

    public void setStoredSubViewValue(int subSliceCount, int view, double value, String key) {
        m_SliceFactory.getCorrectController(key).setStoredSubViewValue(subSliceCount, view, value, key);
    }

    public SliceViewOptions getSubSliceViewOptions(int index, String key) {
        return m_SliceFactory.getCorrectController(key).getSubSliceViewOptions(index, key);
    }

    public HashMap<Integer, Double> getSubViewAttributes(String uiKey, int index) {
        return m_SliceFactory.getCorrectController(uiKey).getSubViewAttributes(uiKey, index);
    }

    /**
     * Nerve point edits and removals act on the plan model's current nerve, and fireNervesChanged
     * below asks the plan model to fire its model-change code 10.
     */
    public void editNervePoint(Point3d newPosition, UserActionAdapter actionAdapter) {
        m_ImplantPlanModel.editNervePoint(newPosition, actionAdapter);
    }

    public void fireNervesChanged() {
        m_ImplantPlanModel.fireModelChangeEvent(10);
    }

    public void removeNervePoint(int snappedPointIndex) {
        m_ImplantPlanModel.removeNervePoint(snappedPointIndex);
    }

    public void setLevelSetSegmentationMode(String uiKey, boolean on) {
        fireModeChangeEvent(uiKey, 89, on);
    }

    /**
     * Resetting tracking and the marker, sphere, radius, region-grow, colour, visibility and
     * record methods below all do nothing when no jaw-tracking controller exists.
     */
    public void resetJawTracking() {
        if (m_JawTrackingController != null) {
            m_JawTrackingController.resetTracking();
        }
    }

    // Anatomic Landmarks

    public void setUserDefinedLandmarkAddingEnabled(boolean newState) {
        m_AnatomicLandmarkCollectionController.setUserDefinedLandmarkAddingEnabled(newState);
    }

    public void setRootLandmarkAddingEnabled(boolean newState) {
        m_AnatomicLandmarkCollectionController.setRootLandmarkAddingEnabled(newState);
    }

    public void setRotationCenterAddingEnabled(boolean newState) {
        m_AnatomicLandmarkCollectionController.setRotationCenterAddingEnabled(newState);
    }

    public AnatomicLandmark addAnatomicLandmark(String uiKey, Point3d pointW, int viewConfig, CBoneSegment segment) {

        // A viewConfig of -1 means choose from the key. Surgery keys get 0 and explorer keys 2,
        // tested in that order; any other key passes -1 on unchanged.
        if (viewConfig == -1) {
            if (Constant3D.keyOfSurgery(uiKey)) {
                viewConfig = 0;
            } else if (Constant3D.keyOfExplorer(uiKey)) {
                viewConfig = 2;
            }
        }

        return m_AnatomicLandmarkCollectionController.addAnatomicLandmark(pointW, viewConfig, segment);
    }

    public void rotationTool2DUpdated() {
        // Broadcasts code 108 with false to the lists from E to SU.
        fireModeChangeEvent(108, false);
    }

    public void addJawSegmentationMarkerPoint(Point3d pointW, boolean forceAdd) {
        if (m_JawTrackingController != null) {
            m_JawTrackingController.addSphereCenterPoint(pointW, forceAdd);
        }
    }

    public void deleteJawSegmentationMarkerPoint(Point3d pointW) {
        if (m_JawTrackingController != null) {
            m_JawTrackingController.deleteMarkerPoint(pointW);
        }
    }

    public void drawJawSegmentationLimitingSphere(Point3d pointW, double radius, boolean erase, String uiKey) {
        if (m_JawTrackingController != null) {
            m_JawTrackingController.drawRegionGrowStartingVolumeSphere(pointW, radius, erase, uiKey);
        }
    }

    public void modifyJawSegmentationLimitingRadius(double deltaRadius) {
        if (m_JawTrackingController != null) {
            m_JawTrackingController.modifyLimitingRadius(deltaRadius);
        }
    }

    /**
     * Without a jaw-tracking controller it returns the fixed value 15.0 whatever scaleFactor is.
     */
    public double getJawSegmentationLimitingRadius(double scaleFactor) {
        if (m_JawTrackingController != null) {
            return m_JawTrackingController.getLimitingRadius(scaleFactor);
        }

        return 15.0;
    }

    /**
     * The caller's maximum intensity and starting point go to startNewRegionGrow in swapped order,
     * and updateJawSegmentation later regrows from the stored seed with a new threshold.
     */
    public void startJawTrackingFromPoint(int maxIntensity, Point3d pointV) {
        if (m_JawTrackingController != null) {
            m_JawTrackingController.startNewRegionGrow(pointV, maxIntensity);
        }
    }

    public void updateJawSegmentation(int threshold) {
        if (m_JawTrackingController != null) {
            m_JawTrackingController.regionGrowFromStoredSeedPoint(threshold);
        }
    }

    /**
     * Without a jaw-tracking controller it returns the fixed value 1000.
     */
    public int getSegmentationThreshold() {
        if (m_JawTrackingController != null) {
            return m_JawTrackingController.getVoxelPaintingThreshold();
        }

        return 1000;
    }

    public void resetJawSegmentationRegionGrowStartingVolume() {
        if (m_JawTrackingController != null) {
            m_JawTrackingController.resetRegionGrowStartingVolume();
        }
    }

    /**
     * The three flags go unchanged to the controller's finish call; without a controller nothing
     * is saved or generated.
     */
    public void finishJawSegmentation(boolean saveRecord, boolean saveRecordWithoutSegmenting, boolean saveOnlyVoxels) {
        if (m_JawTrackingController != null) {
            m_JawTrackingController.finishJawSegmentationAndGenerateMeshes(saveRecord, saveRecordWithoutSegmenting,
                    saveOnlyVoxels);
        }
    }

    public void deleteJawSegmentations() {
        if (m_JawTrackingController != null) {
            m_JawTrackingController.deleteSegmentationResults();
        }
    }

    public void setJawSegmentationColor(int jawSegmentationId, Color color) {
        if (m_JawTrackingController != null) {
            m_JawTrackingController.setJawColor(jawSegmentationId, color);
        }
    }

    public void setJawMarkerColor(int jawSegmentationId, Color color) {
        if (m_JawTrackingController != null) {
            m_JawTrackingController.setMarkerColor(jawSegmentationId, color);
        }
    }

    public void setJawSegmentionVisibility(int jawSegmentationId, boolean visible) {
        if (m_JawTrackingController != null) {
            m_JawTrackingController.setJawVisible(jawSegmentationId, visible);
        }
    }

    public void setJawMarkerVisibility(int jawSegmentationId, boolean visible) {
        if (m_JawTrackingController != null) {
            m_JawTrackingController.setMarkerVisible(jawSegmentationId, visible);
        }
    }

    public void deleteJawTrackingRecords(Vector<Record> records) {
        if (m_JawTrackingController != null) {
            m_JawTrackingController.deleteRecords(records);
        }
    }

    public void deleteJawTrackingRecordTimePOIs(Vector<TimePOI> timePOIs) {
        if (m_JawTrackingController != null) {
            m_JawTrackingController.deleteTimePOIs(timePOIs);
        }
    }

    public void deleteSurfaceAnnotations(String moduleKey, Vector<Integer> ids) {
        // Only jaw-tracking module keys delete measurements here, and only when a controller
        // exists; other keys leave them alone.
        if (Constant3D.keyOfJawTracking(moduleKey)) {
            if (m_JawTrackingController != null) {
                m_JawTrackingController.deleteMeasurements(ids);
            }
        }
    }

    public void clearLevelSetSegmentation() {
        if (m_LevelSetSegmentationController != null) {
            m_LevelSetSegmentationController.clearLevelSetSegmentation();
        }
    }

    public boolean finalizeToothSegmentation(String moduleKey, boolean reduceVoxelSize, float m, float f, double g, int k,
            int maximumFillIterations) {
        // Returns false both when no segmentation controller exists and when finalizeSegmentation
        // itself returns false, so a false result does not tell the two apart.
        if (m_LevelSetSegmentationController != null) {
            return m_LevelSetSegmentationController.finalizeSegmentation(moduleKey, reduceVoxelSize, m, f, g, k,
                    maximumFillIterations);
        }
        return false;
    }

    public SplineModel getCurrentNerve() {
        return m_ImplantPlanModel.getCurrentNerve();
    }

    public void setToothSegmentationViscosity(double viscosityParameter) {
        if (m_LevelSetSegmentationController != null) {
            m_LevelSetSegmentationController.setViscosity(viscosityParameter);

        }
    }

    public void addToothSegmentationModelChangeListener(ModelChangeListener sml) {
        if (m_LevelSetSegmentationController != null) {
            m_LevelSetSegmentationController.addModelChangeListener(sml);
        }
    }

    public void toothF7Pressed() {
        if (m_LevelSetSegmentationController != null) {
        }

    }

    public void deleteLevelSetSegmentation() {
        if (m_LevelSetSegmentationController != null) {
            m_LevelSetSegmentationController.deleteLevelSetSegmentation();
        }
    }

    public void updateSurfaceMeasurements() {
        if (m_SurfaceController != null) {
            m_SurfaceController.updateMeasurements();
        }
    }

    public ArrayList<CAnnotation> getSurfaceMeasurements() {
        // Returns null without a surface controller, whereas the landmark getters below return an
        // empty list when their collection is missing.
        if (m_SurfaceController != null) {
            return m_SurfaceController.getMeasurements();
        }

        return null;
    }

    public void deleteSurfaceMeasurements(Vector<Integer> ids) {
        if (m_SurfaceController != null) {
            m_SurfaceController.deleteMeasurements(ids);
        }
    }

    public void updateSurfaceModels() {
        if (m_SurfaceController != null) {
            m_SurfaceController.updateSurfaceModels();
        }
    }

    /**
     * Calls the same updateSurfaceModels as the method above.
     */
    public void updateProFaceOverlays() {
        if (m_SurfaceController != null) {
            m_SurfaceController.updateSurfaceModels();
        }
    }

    /**
     * The answer is the constant true; no plan state is checked.
     */
    public boolean isImplantFlipSupported() {
        return true;
    }

    public ArrayList<AnatomicLandmark> getAnatomicLandmarks() {
        // Copies the collection's landmarks into a new list the caller may change freely. With no
        // collection the list is empty, never null; the three getters below work the same way.
        ArrayList<AnatomicLandmark> anatomicLandmarks = new ArrayList<AnatomicLandmark>();
        AnatomicLandmarkCollection collection = m_AnatomicLandmarkCollectionController
                .getAnatomicLandmarkCollection();
        if (collection != null) {
            anatomicLandmarks.addAll(collection.getLandmarks());
        }

        return anatomicLandmarks;
    }

    public ArrayList<AnatomicLandmark> getAnatomicLandmarks(int configuration) {
        ArrayList<AnatomicLandmark> anatomicLandmarks = new ArrayList<AnatomicLandmark>();
        AnatomicLandmarkCollection collection = m_AnatomicLandmarkCollectionController
                .getAnatomicLandmarkCollection();
        if (collection != null) {
            anatomicLandmarks.addAll(collection.getLandmarks(configuration));
        }

        return anatomicLandmarks;
    }

    public ArrayList<AnatomicLandmark> getRootTips() {
        ArrayList<AnatomicLandmark> rootTips = new ArrayList<AnatomicLandmark>();
        AnatomicLandmarkCollection collection = m_AnatomicLandmarkCollectionController
                .getAnatomicLandmarkCollection();
        if (collection != null) {
            rootTips.addAll(collection.getRootTips());
        }

        return rootTips;
    }

    public ArrayList<AnatomicLandmark> getRotationCenters() {
        ArrayList<AnatomicLandmark> rotationCenters = new ArrayList<AnatomicLandmark>();
        AnatomicLandmarkCollection collection = m_AnatomicLandmarkCollectionController
                .getAnatomicLandmarkCollection();
        if (collection != null) {
            rotationCenters.addAll(collection.getRotationCenters());
        }

        return rotationCenters;
    }

    public AnatomicLandmark getLandmarkOfType(AnatomicLandmark.Type type) {
        return m_AnatomicLandmarkCollectionController.getLandmarkOfType(type);
    }

    public AnatomicLandmark getSelectedLandmark(int configuration) {
        return m_AnatomicLandmarkCollectionController.getActiveLandmark(configuration);
    }

    public void selectNextUndefinedLandmark(int configuration) {
        // Unlike the getters above, this uses the collection without a null test, so a collection
        // must exist; setSelectedLandmark below has the same requirement.
        m_AnatomicLandmarkCollectionController.getAnatomicLandmarkCollection()
                .setNextUndefinedPointSelected(configuration);
    }

    public void setSelectedLandmark(int configuration, AnatomicLandmark.Type type) {
        m_AnatomicLandmarkCollectionController.getAnatomicLandmarkCollection().setSelectedLandmark(configuration,
                type);
    }

    /**
     * Returns the landmark controller's answer on whether the landmark could be made active for
     * that type.
     */
    public boolean setActiveLandmark(AnatomicLandmark selectedLandmark, int activeLandmarkType) {
        return m_AnatomicLandmarkCollectionController.setActiveLandmark(selectedLandmark, activeLandmarkType);
    }

    public void deleteAnatomicLandmarks(ArrayList<AnatomicLandmark> selectedLandmarks) {
        m_AnatomicLandmarkCollectionController.deleteAnatomicLandmarks(selectedLandmarks);
    }

    /**
     * Each visibility setter passes notifyListeners through, so a caller can change several flags
     * quietly and notify once at the end.
     */
    public void setShowSurfacePoints(boolean onOff, boolean notifyListeners) {
        m_AnatomicLandmarkCollectionController.setSurfacePointsVisibility(onOff, notifyListeners);
    }

    public void setShowCephPoints(boolean onOff, boolean notifyListeners) {
        m_AnatomicLandmarkCollectionController.setCephPointsVisibility(onOff, notifyListeners);
    }

    public void setShowLandmarkPointMeasurements(boolean onOff, boolean notifyListeners) {
        m_AnatomicLandmarkCollectionController.setMeasurementsVisibility(onOff, notifyListeners);
    }

    public void setShowRootPoints(boolean onOff, boolean notifyListeners) {
        m_AnatomicLandmarkCollectionController.setRootPointsVisibility(onOff, notifyListeners);
    }

    public void setShowRotationCenters(boolean onOff, boolean notifyListeners) {
        m_AnatomicLandmarkCollectionController.setRotationCenterVisibility(onOff, notifyListeners);
    }

    public boolean getShowSurfacePoints() {
        return m_AnatomicLandmarkCollectionController.getSurfacePointsVisibility();
    }

    public boolean getShowCephPoints() {
        return m_AnatomicLandmarkCollectionController.getCephPointsVisibility();
    }

    public boolean getShowLandmarkPointMeasurements() {
        return m_AnatomicLandmarkCollectionController.getMeasurementsVisibility();
    }

    public boolean getShowRootPoints() {
        return m_AnatomicLandmarkCollectionController.getRootPointsVisibility();
    }

    public boolean getShowRotationCenters() {
        return m_AnatomicLandmarkCollectionController.getRotationCenterVisibility();
    }

    public void rootPointDistancesChanged() {
        m_ImplantPlanModel.rootPointDistancesChanged();
    }

    public void needToUpdateRootPointDistances() {
        m_ImplantPlanModel.needToUpdateRootPointDistances();
    }

    public ArrayList<AnatomicLandmarkAnnotationModel> getAnatomicLandmarkAnnotationAnalysisModels() {
        // Keeps the annotation models whose annotation reports an analysis type, and the
        // measurement variant below keeps measurement types. An annotation passing both tests
        // would appear in both lists.
        ArrayList<AnatomicLandmarkAnnotationModel> annotationModels = m_AnatomicLandmarkCollectionController
                .getAnatomicLandmarkAnnotationModels();
        ArrayList<AnatomicLandmarkAnnotationModel> analysisModels = new ArrayList<AnatomicLandmarkAnnotationModel>();
        for (AnatomicLandmarkAnnotationModel elem : annotationModels) {
            if (elem.getAnnotation().isAnalysisType()) {
                analysisModels.add(elem);
            }
        }

        return analysisModels;
    }

    public ArrayList<AnatomicLandmarkAnnotationModel> getAnatomicLandmarkAnnotationMeasurementModels() {
        ArrayList<AnatomicLandmarkAnnotationModel> annotationModels = m_AnatomicLandmarkCollectionController
                .getAnatomicLandmarkAnnotationModels();
        ArrayList<AnatomicLandmarkAnnotationModel> measurementModels = new ArrayList<AnatomicLandmarkAnnotationModel>();
        for (AnatomicLandmarkAnnotationModel elem : annotationModels) {
            if (elem.getAnnotation().isMeasurementType()) {
                measurementModels.add(elem);
            }
        }

        return measurementModels;
    }

    public AnatomicLandmarkAnnotation addAnatomicLandmarkAnalysisAnnotation(String name,
            AnatomicLandmark.Type landmarkType1, AnatomicLandmark.Type landmarkType2,
            AnatomicLandmark.Type landmarkType3) {
        // Analysis annotations are defined by landmark types, while measurement annotations below
        // take concrete landmarks; both come in three-landmark and two-landmark forms.
        return m_AnatomicLandmarkCollectionController.addAnatomicLandmarkAnalysisAnnotation(name, landmarkType1,
                landmarkType2, landmarkType3);
    }

    public AnatomicLandmarkAnnotation addAnatomicLandmarkAnalysisAnnotation(String name,
            AnatomicLandmark.Type landmarkType1, AnatomicLandmark.Type landmarkType2) {
        return m_AnatomicLandmarkCollectionController.addAnatomicLandmarkAnalysisAnnotation(name, landmarkType1,
                landmarkType2);
    }

    public AnatomicLandmarkAnnotation addAnatomicLandmarkMeasurementAnnotation(String name,
            AnatomicLandmark landmark1, AnatomicLandmark landmark2, AnatomicLandmark landmark3) {
        return m_AnatomicLandmarkCollectionController.addAnatomicLandmarkMeasurementAnnotation(name, landmark1,
                landmark2, landmark3);
    }

    public AnatomicLandmarkAnnotation addAnatomicLandmarkMeasurementAnnotation(String name, AnatomicLandmark landmark1,
            AnatomicLandmark landmark2) {
        return m_AnatomicLandmarkCollectionController.addAnatomicLandmarkMeasurementAnnotation(name, landmark1,
                landmark2);
    }

    public void resetAnatomicLandmarkAnnotationMeasurements() {
        m_AnatomicLandmarkCollectionController.resetAnatomicLandmarkAnnotationMeasurements();
    }

    public void deleteAnatomicLandmarkMeasurementAnnotation(ArrayList<AnatomicLandmarkAnnotation> selected) {
        m_AnatomicLandmarkCollectionController.deleteAnatomicLandmarkMeasurementAnnotation(selected);
    }

    public void updateAnatomicLandmarkMeasurementAnnotations() {
        m_AnatomicLandmarkCollectionController.updateAnatomicLandmarkMeasurementAnnotations();
    }

    public void updateAnatomicLandmarkAnnotations() {
        m_AnatomicLandmarkCollectionController.updateAnatomicLandmarkAnnotations();
    }

    public void updateAnatomicLandmarkCollection() {
        m_AnatomicLandmarkCollectionController.updateAnatomicLandmarkCollection();
    }

    public void updateAnatomicLandmarks() {
        m_AnatomicLandmarkCollectionController.updateAnatomicLandmarks();
    }

    /**
     * Tells the landmark controller the cutting planes changed, so landmark data tied to planes
     * can be refreshed there.
     */
    public void surgicalCuttingPlanesChanged() {
        m_AnatomicLandmarkCollectionController.surgicalCuttingPlanesChanged();
    }

    public HashMap<Integer, SurgeryPlane> getSurgicalPlanes() {
        // Surgical planes are read and removed through the renderer panel, which setRendererPanel
        // must have supplied.
        return m_RendererPanel.getSurgicalPlanes();
    }

    public SurgeryPlane getSelectedSurgicalPlane() {
        return m_RendererPanel.getSelectedSurgicalPlane();
    }

    public void removeSurgicalPlane(SurgeryPlane plane) {
        m_RendererPanel.removeSurgicalPlane(plane);
    }
}
