package torrotor.renderer;
import java.awt.Color;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.OverlayModel;
import torrotor.jawtracking.JawTrackingController;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.AnnotationModel;
import torrotor.surfacescan.SurfaceController;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.IPrintablePanel;
import sellemex.tools.PseudoColors;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;

/**
 * Receives action mode, module, annotation, image and model events and passes them to the cube
 * renderer and the ray tracing panel. Most changes raise m_NeedToUpdateJava3D and then call
 * update(), often only when the selected module is generating.
 */
public class RendererPanelRT extends JPanel implements IPrintablePanel, SliceChangeListener, ActionModeChangeListener, ModuleChangeListener, 
													   AnnotationChangeListener, ImageChangeListener, ModelChangeListener {

    public enum VolumeRendMode {VOXEL, SURFACE};

    /**
     * SURFACE makes the "SU" module attach bone segments; VOXEL keeps them detached.
     */
    private VolumeRendMode m_VolumeRendMode = VolumeRendMode.VOXEL; // selected mode. Default is voxel rendering                  

    protected boolean 						m_GenerationStateExp = false;
    private String     						m_SelectedModule = "E";
    /**
     * Per UI key, true when an annotation change arrived while generation was off and waits for
     * event 9.
     */
    protected HashMap<String, Boolean>		m_AnnoGenerationNeeded = new HashMap<String, Boolean>();
    protected boolean						m_RegionGenerationNeeded = false;
    private boolean                         m_JawSegmentationMode = false; // jaw segmentation mode flag
    private boolean                         m_ShowTangentCrossSec = false; // tangential cross section mode flag
    private boolean                         m_ImplantCentricMode = false; // implant-centric mode flag
    private CrossCubeOrientation            m_ExpOrientation; // explore orientation
    private CrossCubeOrientation[]          m_SuperimposeOrientations; // superimpose orientations
    private CubeRenderer                    m_CubeRenderer;
    public RayTracingPanel                  m_RayTracingPanel;    
    protected ImageController 				m_ImageController;    
    protected ActionController 				m_ActionController;    
	/**
	 * View axis flags toggled by event 28 and passed to changeView.
	 */
	protected boolean						m_Left = true;  
	protected boolean 						m_Up = true;
	protected boolean						m_Front = true;
	/**
	 * Pixel size passed with every annotation and region rebuild.
	 */
	protected double            			m_PixelSize = 1d;
	/**
	 * Last annotation table applied per UI key, compared against new ones to skip redundant
	 * rebuilds.
	 */
	protected Hashtable<String,Hashtable<CView3d,CAnnotation>> 	m_Annotations = new Hashtable<String,Hashtable<CView3d,CAnnotation>>();
    
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {   
        int id = event.getID();        
        boolean on = event.on();
        // X, Y and Z toggle the left, front and up flags; changeView always receives them in the
        // order left, front, up.
        if(id == 28) { 
            String moduleKey = event.getModuleKey();
            if(moduleKey.equals("X")) {
                m_Left = on;
                changeView(m_Left, m_Front, m_Up);
            }else if(moduleKey.equals("Y")) {
                m_Front = on;
                changeView(m_Left, m_Front, m_Up);
            }else if (moduleKey.equals("Z")){
                m_Up = on;
                changeView(m_Left, m_Front, m_Up); 
            }            
        }else if(id == 82){
            // show or hide measurements
            onShowMeasurements(on);
        }else if(id == 18){            
            // show or hide nerves
            onShowNerves(on);
        }else if(id == 80){            
            // show or hide data set
            int cubeId = event.getCubeId();                        
            m_RayTracingPanel.setVolumeVisibility(cubeId, on);
        }else if(id == 85){            
            // show or hide jaw segmentation view
            m_JawSegmentationMode = on;
            if(m_JawSegmentationMode){
                // show jaw markers
                updateJawSegmentationMarkers();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                update();
            }else{
                m_RayTracingPanel.setShowSegmentation(false);                
                m_CubeRenderer.removeTrackingMarkerSpheres();

                if(canAttachJaws()){
                    m_CubeRenderer.attachJawMarkers();
				    m_CubeRenderer.attachJaws();
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    if(generationState(m_SelectedModule)){
                        update();
                    }
                }
            }
        }else if(id == 94){            
			// show tangential cross section
			m_ShowTangentCrossSec = on;
            // update orientation
            onShowCrossSectionPlanes(getShowCrossSection(), getShowPanoramic(), getShowCrossSecAxial());
            update();            
        }else if(id == 93){            
			// turn implant-centric mode on/off
			m_ImplantCentricMode = on;
            // update orientation
            onShowCrossSectionPlanes(getShowCrossSection(), getShowPanoramic(), getShowCrossSecAxial());
            update();            
        }else if(id == 31){            
            String uikey = event.getModuleKey();     
            int    cubeId = event.getCubeId();            
            // Here 31 sets a generation state; in modelChangePerformed the same number means IO
            // scan visibility, as each event type has its own ids.
            setGenerationState(cubeId, uikey, on);
        }else if(id == 79){                                                
			// show or hide implant extensions
            boolean show = event.on();
            m_CubeRenderer.showImplantExtensions(show);
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            update();
        }else if(id == 81){                                                
			// show or hide implant safety areas
            boolean show = event.on();
            m_CubeRenderer.showImplantSafetyArea(show);
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            update();
        }
        // surgery GUI modes
        if(id ==97){
            if (on){
                m_RayTracingPanel.setSurgeryGUIMode(MouseListenerRenderingSurgery.SurgeryGUIMode.MEASURE);
            }else{
                m_RayTracingPanel.resetSurgeryGUIMode();
            }
        }
        if (id == 98){
            if (on){
                m_RayTracingPanel.setSurgeryGUIMode(MouseListenerRenderingSurgery.SurgeryGUIMode.MOVE);
            }else{
                m_RayTracingPanel.resetSurgeryGUIMode();
            }
            // Entering or leaving move mode also shows or hides the surgical rotation centre.
            setShowSurgicalRotationCenter(on, true);
        }
        if (id == 99){
            if (on){
                m_RayTracingPanel.setSurgeryGUIMode(MouseListenerRenderingSurgery.SurgeryGUIMode.DRAW_PLANE);
            }else{
                // The planes are removed and the action controller told before the mode is reset,
                // so the controller sees the planes gone when drawing ends.
                m_CubeRenderer.removeSurgicalPlanes();
                // notify action controller about the removal of cutting planes
                m_ActionController.surgicalCuttingPlanesChanged();

                m_RayTracingPanel.resetSurgeryGUIMode();
            }
            setShowSurgicalPlanes(on, true);
        }
        if (id == 110){
            if (on){
                m_RayTracingPanel.setSurgeryGUIMode(MouseListenerRenderingSurgery.SurgeryGUIMode.CUTTING_PLANE_SELECTION_MODE);
            }else{
                m_RayTracingPanel.resetSurgeryGUIMode();
            }
			setShowSurgicalPlanes(on, true);
        }
        if (id == 101){
            if (on){
                m_RayTracingPanel.setSurgeryGUIMode(MouseListenerRenderingSurgery.SurgeryGUIMode.SELECT_PLANE_SIDE);
            }else{
                m_RayTracingPanel.resetSurgeryGUIMode();
            }
        }
		// Raises the Java3D flag but turns tracing off, so only the overlay scene is redrawn.
		if(id == 108){//repaint java3d
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            m_RayTracingPanel.m_NeedToTrace = false;
            m_RayTracingPanel.repaint();
		}
		if(id == 100){//reset surgery GUI mode
			m_RayTracingPanel.resetSurgeryGUIMode();
		}
		if(id == 102){//add screw mode
			m_RayTracingPanel.setSurgeryGUIMode(MouseListenerRenderingSurgery.SurgeryGUIMode.ADD_SCREW);
		}
    }

    @Override
    public void annotationChangePerformed(AnnotationChangeEvent event) {
        AnnotationModel ac = (AnnotationModel) event.getSource();
        int id = event.getID();
		if(id == 5
				|| id == 1
				|| id == 2
				|| id == 4
                   || id == 11){
			String uiKey = ac.getUIKey();			
            if(generationState(uiKey)){
                Hashtable<CView3d,CAnnotation> annos = ac.getAnnotations();					
                Hashtable<CView3d,CAnnotation> annos_old = m_Annotations.get(uiKey);
                // Rebuilds only if there was no earlier table for this key, the count changed, or
                // an entry changed. An identical table causes no re-render.
                if(annos_old == null || (annos.size() != annos_old.size()) || annotationsHasChanged(annos, annos_old)){
                    m_Annotations.put(uiKey, annos);
                    m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            }else{
                // While generation is off for this key, the change is only remembered and the
                // rebuild waits for event 9.
                m_AnnoGenerationNeeded.put(uiKey, true);
            }
        }
		if(id == 13){
            if(m_GenerationStateExp){
                m_CubeRenderer.updateRegions(ac.getAllRegions(), m_PixelSize, 
                                             m_ImageController.getSizeX(), m_ImageController.getSizeY(),m_ImageController.getSizeZ(),m_ExpOrientation.getRotationMatrix());
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                update();
            }else{
                // Regions are deferred while m_GenerationStateExp is off and rebuilt on event 9
                // with the explore orientation current at that time.
                m_RegionGenerationNeeded = true;
            }
        }
		// Event 9 runs the deferred annotation and region rebuilds. It only raises the Java3D
		// update flag and does not call update(), so the scene changes on the next update or
		// repaint.
		if(id == 9){
			boolean update3dNeeded = false;
			String uiKey = ac.getUIKey();			
            // containsKey is checked first so a missing key never reaches the unboxing of the
            // Boolean.
            if(m_AnnoGenerationNeeded.containsKey(uiKey) && m_AnnoGenerationNeeded.get(uiKey)){
                Hashtable<CView3d,CAnnotation> annos = ac.getAnnotations();					
                Hashtable<CView3d,CAnnotation> annos_old = m_Annotations.get(uiKey);
                if(annos_old == null || (annos.size() != annos_old.size()) || annotationsHasChanged(annos, annos_old)){
                    m_Annotations.put(uiKey, annos);
                    m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
                    update3dNeeded = true;
                }
				// Cleared even when nothing changed, so a later event 9 does not rebuild the same
				// key again.
				m_AnnoGenerationNeeded.put(uiKey, false);
            }
            if(m_RegionGenerationNeeded){
                m_CubeRenderer.updateRegions(ac.getAllRegions(), m_PixelSize, 
                                             m_ImageController.getSizeX(), m_ImageController.getSizeY(),m_ImageController.getSizeZ(),m_ExpOrientation.getRotationMatrix());          
                update3dNeeded = true;
                m_RegionGenerationNeeded = false;
            }
			if(update3dNeeded)
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		}
        
    }

    @Override
    public void modelChangePerformed(ModelChangeEvent event) {
        // if current implant model is changed, update views
        int id = event.getID();
		event.getState();
        if(id == 15){
            JawTrackingController controller = (JawTrackingController) event.getSource();                        
            if(m_JawSegmentationMode){
                updateJawSegmentationMarkers();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                update();
            }
		}else if(id == 17){
			if(m_JawSegmentationMode){
				JawTrackingController controller = (JawTrackingController) event.getSource();
                short[][] segmentedDataUpper = controller.getUpperJawSegmentation();
                short[][] segmentedDataLower = controller.getLowerJawSegmentation();
				// Both jaws must be segmented. If either array is null, segmentation is hidden
				// rather than shown for one jaw.
				if(segmentedDataUpper != null && segmentedDataLower != null){
					m_RayTracingPanel.addSegmentedVolume(segmentedDataUpper, segmentedDataLower, 
                                                         new Color( 255, 186, 255 ), new Color( 165, 225, 194 ), 500);
					m_RayTracingPanel.setShowSegmentation(true);
				}else{
                    m_RayTracingPanel.setShowSegmentation(false);
                }
            }
        }else if(id == 24){
			JawTrackingController controller = (JawTrackingController) event.getSource();              
            m_CubeRenderer.updateJawMarkers(controller.getUpperMarkerBranch(), controller.getLowerMarkerBranch());    		
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            if(canAttachJaws()){
                m_CubeRenderer.attachJawMarkers();
                if(generationState(m_SelectedModule)){
                    update();
                }
            }

        }else if(id == 23){
            // Jaw geometry is refreshed only in module "E", but attaching is tried in every
            // module.
            if(m_SelectedModule.equals("E")){
                JawTrackingController controller = (JawTrackingController) event.getSource();              
                m_CubeRenderer.updateJaws(controller.getUpperJawBranch(), controller.getLowerJawBranch());                
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            }
            if(canAttachJaws()){
                m_CubeRenderer.attachJaws();
                if(generationState(m_SelectedModule)){
                    update();
                }
            }
        }else if(id == 3){
            ImplantPlanModel controller = (ImplantPlanModel) event.getSource();              
            m_CubeRenderer.updateSurfaceOverlays(controller.getCurrentId(), controller.getTeethBranches(m_SelectedModule),
                                                 controller.getSurfaceOverlayBranches(m_SelectedModule), 
                                                 controller.getSurgicalSplintBranches_SurgeryVolumeRend(m_SelectedModule),
                                                 controller.getProModelBranches_SurgeryVolumeRend(m_SelectedModule),
                                                 controller.getBoneSegment_SurgeryVolumeRend(m_SelectedModule));

            if(canAttachOverlays()){
                m_CubeRenderer.attachIOScans();
                m_CubeRenderer.attachTeeth();
                // Splints and ProModel implants are shown only in module "SU". Bone segments also
                // need SURFACE mode and are detached otherwise.
                if((m_SelectedModule != null) && m_SelectedModule.equals("SU")){
                    m_CubeRenderer.attachSurgicalSplints();
                    m_CubeRenderer.attachProModelImplants();

                    if (m_VolumeRendMode == VolumeRendMode.SURFACE) m_CubeRenderer.attachSegments();
                    else m_CubeRenderer.detachSegments();
                }else{
                    m_CubeRenderer.detachSurgicalSplints();
                    m_CubeRenderer.detachProModelImplants();
                    m_CubeRenderer.detachSegments();
                }
                
                
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                if(generationState(m_SelectedModule)){
                    update();
                }
            }
        }else if(id == 30){
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            if(generationState(m_SelectedModule)){
                update();
            }
        }else if(id == 27){
            if(!m_JawSegmentationMode){
                m_CubeRenderer.onJawSegmentationVisibilityChange();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                if(generationState(m_SelectedModule)){
                    update();
                }
            }
        }else if(id == 37){
            m_CubeRenderer.onImplantVisibilityChange();
            m_CubeRenderer.onProModelScrewVisibilityChange();
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            if(generationState(m_SelectedModule)){
                update();
            }
        }else if(id == 31){
            // Visibility changes of IO scans, splints and ProModel implants only repaint and do
            // not go through update().
            m_CubeRenderer.onIOScanVisibilityChange();
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            m_RayTracingPanel.repaint();
        }else if(id == 42){
            m_CubeRenderer.onSurgicalSplintVisibilityChange();
            m_CubeRenderer.onProModelImplantVisibilityChange();
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            m_RayTracingPanel.repaint();
        }else if(id == 49){
            m_CubeRenderer.onProModelImplantVisibilityChange();
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            m_RayTracingPanel.repaint();
        }else if(id == 32){
            m_CubeRenderer.onToothVisibilityChange();
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            if(generationState(m_SelectedModule)){
                update();
            }
        }else if(id == 1){
			ImplantPlanModel controller = (ImplantPlanModel) event.getSource();              
            m_CubeRenderer.updateImplants(controller.getCurrentId(), 
			                              controller.getImplantBranches(m_SelectedModule),
			                              controller.getProModelScrewBranches_SurgeryVolumeRend(m_SelectedModule));
            if(canAttachOverlays()){
                m_CubeRenderer.attachImplants();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				if(generationState(m_SelectedModule)){
					update();
				}
            }
			// In "SU" the ProModel screws are attached and update() is called regardless of
			// generation state, so update() can run twice when both branches apply.
			if(m_SelectedModule.equals("SU")){
				m_CubeRenderer.attachProModelScrews();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                update();
			}
        }else if(id == 10){
            ImplantPlanModel controller = (ImplantPlanModel) event.getSource();              
            m_CubeRenderer.updateNerves(controller.getCurrentId(), controller.getNerveBrances());
            if(canAttachOverlays()){
                m_CubeRenderer.attachNerves();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                if(generationState(m_SelectedModule)){
                    update();
                }
            }
        }
        // update model view
        if(id == 2  ||
           id == 5){
            
            ImplantPlanModel controller = (ImplantPlanModel) event.getSource();            
            int currentId = controller.getCurrentId();
            OverlayModel model = controller.getCurrentImplantModel();           
            // -1 is passed when there is no current model, clearing the selection instead of
            // keeping an old id.
            m_CubeRenderer.updateImplantSelectState(model == null? -1 : currentId);
            model = controller.getCurrentSurfaceOverlayModel();    
            m_CubeRenderer.updateSurfaceOverlaySelectState(model == null? -1 : currentId);
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            if(generationState(m_SelectedModule)){
                update();
            }
        }else if(id == 35){
            if(event.getSource() instanceof SurfaceController){
                SurfaceController cont = (SurfaceController) event.getSource();
                if(cont.getSurfaceModels() !=null){
                    updateOverlays(cont.getSurfaceModels());
                }
            }
        }
		// Landmark, root point and landmark annotation events are checked outside the chains above
		// and pass the event state on.
		if(event.getID() == 40){
			updateAnatomicLandmarks(event.getState());
		}
		if(event.getID() == 47){
			updateRootPoints(event.getState());
		}
		if(event.getID() == 44){
			updateAnatomicLandmarkAnnotations(event.getState());
		}
    }

    @Override
    public void imageChangePerformed(ImageChangeEvent event) {
        // The lookup table is refreshed for every image event, before the id is examined.
        setLookupTable(m_ImageController.getRGBLookupTable());
        int id = event.getID();
        if(id == 2){
            int cubeId = event.getCubeId();
            if(cubeId == 0){
                CImage im = m_ImageController.getCImage();
                if(im != null){
                    setImageToRenderer(im.getRawImage());
                    im = null;
                }
            }else{
                if(m_ImageController.imageAvailable(cubeId)){
                    CImage im = m_ImageController.getCImage(cubeId);
                    if(im != null){
                        // Added cubes are placed with the compare transform of the second
                        // superimpose orientation, so m_SuperimposeOrientations must hold at least
                        // two entries when such an image arrives.
                        Matrix4d tfx = m_SuperimposeOrientations[1].getCompareTfx();
                        addImageToRenderer(im.getRawImage(), im.getPixelSize_mm(), tfx, im.getImageID());
                        im = null;
                    }
                }
            }
        }else if(id == 3){
            int cubeId = event.getCubeId();
            // remove volume
            if(cubeId == 0){
                // remove volume data
                setImage(null, 1, 0, false);
                // reset cube view
                resetImage();
                // reset viewing orientation
                changeView(true, true, true);
            }else{
                removeVolume(cubeId);
            }            
        }else if(id == 18){            
            event.getCubeId();  
            // Index 1 holds the compare volume's pseudo colours; module changes set index 0.
            updatePseudoColors(1, m_ImageController.getComparePseudoPoints(),
                               m_ImageController.getComparePseudoColors());
            update();
        }
    }

    @Override
    public void moduleChangePerformed(ModuleChangeEvent event) {
        int id = event.getID();
        if(id == 3){
            m_SelectedModule = event.getModuleKey();
            m_CubeRenderer.setSelectedModule(m_SelectedModule);
			m_RayTracingPanel.setSelectedModule(m_SelectedModule);
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;           
            // update pseudo colors
            if(Constant3D.keyOfSuperimpose(m_SelectedModule) || Constant3D.keyOfSurgery(m_SelectedModule)){
                updatePseudoColors(0, PseudoColors.getDefaultPseudoPointsFor3D(), 
                                   PseudoColors.getDefaultPseudoColors(6));
            }else{
                if(m_ImageController.imageAvailable()){
                   updatePseudoColors(0, m_ImageController.getCImage().getPseudoPoints(), 
                                      m_ImageController.getCImage().getPseudoColors());
                }
            }
            // Returning here skips reattaching overlays, while the Java3D flag raised above stays
            // set without an update() call.
            if(m_SelectedModule.equals(event.getPreviousModuleKey())){
                // if same module as before, do not change cube visibility
                return;
            }            
            if(canAttachOverlays()){
                // now, attach cubes
                ImplantPlanModel planModel = m_ActionController.getImplantPlanModel(); 
                m_CubeRenderer.updateSurfaceOverlays(planModel.getCurrentId(), planModel.getTeethBranches(m_SelectedModule),
                                            planModel.getSurfaceOverlayBranches(m_SelectedModule), 
                                            planModel.getSurgicalSplintBranches_SurgeryVolumeRend(m_SelectedModule),
                                            planModel.getProModelBranches_SurgeryVolumeRend(m_SelectedModule),
                                            planModel.getBoneSegment_SurgeryVolumeRend(m_SelectedModule));
                // The attach methods report whether anything was attached, so the flag is raised
                // only when the scene changed.
                if(m_CubeRenderer.attachIOScans()){
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                }
                if(m_CubeRenderer.attachTeeth()){
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                }
                if(m_CubeRenderer.attachImplants()){
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                }                
                if(m_CubeRenderer.attachProModelScrews()){
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                }
                if(m_CubeRenderer.attachNerves()){
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                }
            }
            if(canAttachJaws()){
                m_CubeRenderer.attachJaws();
                m_CubeRenderer.attachJawMarkers();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            }else{
                // Jaws are detached only in module "E" when they cannot be attached; in other
                // modules they are left as they are.
                if(m_SelectedModule.equals("E")){
                   if(m_CubeRenderer.detachJawsAndMarkers()){
                       m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                   }
                }
            }
            if(m_RayTracingPanel.m_NeedToUpdateJava3D){
                update();            
            }
        }
    }
	
	@Override
	public String getUIKey(){
		return "R";
	}
	
	/**
	 * Returns true when a key of the old table has no entry in the new one, or when its annotation
	 * differs by isEqual. It compares only when both sizes match and returns false otherwise, so
	 * callers must test for a size difference before calling it.
	 */
	private boolean annotationsHasChanged(Hashtable<CView3d, CAnnotation>  annos, 
												  Hashtable<CView3d, CAnnotation>  annos_old){
		boolean issame = false;
		int so = annos_old.size();
		int sn = annos.size();
		if(so == sn){
			CView3d vo;
			Iterator<CView3d> iter = annos_old.keySet().iterator();
			CAnnotation ao, an;
			// The loop runs sn times over the old key set, which is exact because so equals sn
			// here. Hashtable holds no null values, so a null from get means the key is missing
			// from that table.
			for(int i=0; i<sn; i++){
				vo = iter.next();
				ao = annos_old.get(vo);
				an = annos.get(vo);        
				if(ao==null || an == null)
					return true;
				if(!ao.isEqual(an)){
					return true;
				}
			}
		}
		return issame;
	}
}
