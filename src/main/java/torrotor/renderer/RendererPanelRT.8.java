package torrotor.renderer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import belsatec.implant.ModelChangeListener;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.surgery.SurgeryContainer;
import torrotor.surgery.SurgeryPlane;
import torrotor.surgery.SurgerySpinnerPanel;
import torrotor.tools.RotationTool3D;
import torrotor.ui.IPrintablePanel;

import ralradex.tools.RxLogWriter;
import sellemex.surgery.SegmentAnnex;
import sellemex.surgery.SegmentRotationEntity;
import sellemex.tools.MeshObject;
import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;
import sellemex.types_3d.Constant3D;

/**
 * Renderer panel for Java3d scenegraph and ray-traced image
 */
public class RendererPanelRT extends JPanel implements IPrintablePanel, // Interface used for print functionality
	SliceChangeListener, // Interface to listen changes on slice panels
	ActionModeChangeListener, 
	ModuleChangeListener,
	AnnotationChangeListener, 
	ImageChangeListener,
	ModelChangeListener {
	protected boolean m_GenerationStateExp = false;
	protected boolean m_GenerationStatePanSec = false;
	protected boolean m_GenerationStateTMJ = false;
	protected boolean m_GenerationStateCompare = false;
	protected boolean m_GenerationStateSurgery = false;
	// indices: 0 explorer, 1 panoramic/cross-section, 2 TMJ, 3 superimpose, 4 surgery
	private boolean[] m_SliceGenerationNeeded = new boolean[5];
	private String m_SelectedModule = "E"; // selected module, but never application
	private boolean m_JawSegmentationMode = false;
	private CubeRenderer m_CubeRenderer;
	public RayTracingPanel m_RayTracingPanel;
	protected ImageController m_ImageController; // Link to image controller object
	protected ActionController m_ActionController; // Link to action controller object
	/**
	 * Painting starts paused, matching the generation flags, which all start false.
	 */
	private boolean m_PausePaint = true;
			
	/**
	 * Only the "M" key checks cubeId: for "M" just cubes 0 and 1000 change the compare flag, and
	 * any other cube leaves every flag as it was. m_PausePaint is then recomputed, so painting
	 * pauses only while no module group has generation on.
	 */
	private void setGenerationState(int cubeId, String uikey, boolean state) {
		if (uikey.equals("E") || uikey.equals("S")) {
			m_GenerationStateExp = state;
		} else if (uikey.equals("P") || uikey.equals("C")) {
			m_GenerationStatePanSec = state;
		} else if (uikey.equals("T")) {
			m_GenerationStateTMJ = state;
		} else if (uikey.equals("M") && (cubeId == 0 || cubeId == 1000)) {
			m_GenerationStateCompare = state;
		} else if (uikey.equals("SU")) {
			m_GenerationStateSurgery = state;
		}		
		// pause
		m_PausePaint = !m_GenerationStateExp && !m_GenerationStatePanSec && !m_GenerationStateTMJ && 
		!m_GenerationStateCompare && !m_GenerationStateCompare && !m_GenerationStateSurgery;
	}
	
	/**
	 * This returns true only when generation is on for the key's group and the selected module is
	 * in that same group. Otherwise it marks that group's m_SliceGenerationNeeded entry so the
	 * work can be picked up later. A null key or null module, or a key in no group, returns false
	 * without marking anything.
	 */
	private boolean generationState(String uiKey) {
		if ((uiKey == null) || (m_SelectedModule == null)) {
			return false;
		}
		
		if (Constant3D.keyOfExplorer(uiKey)) {
			if (m_GenerationStateExp && Constant3D.keyOfExplorer(m_SelectedModule)) {
				return true;
			} else {
				m_SliceGenerationNeeded[0] = true;
				return false;
			}			
		} else if (Constant3D.keyOfPanoramic(uiKey) || Constant3D.keyOfCrossSec(uiKey)) {
			if (m_GenerationStatePanSec && (Constant3D.keyOfPanoramic(m_SelectedModule) || Constant3D.keyOfCrossSec(m_SelectedModule))) {
				return true;
			} else {
				m_SliceGenerationNeeded[1] = true;
				return false;
			}
		} else if (Constant3D.keyOfTMJ(uiKey)) {  
			if (m_GenerationStateTMJ && Constant3D.keyOfTMJ(m_SelectedModule)) {
				return true;
			} else {
				m_SliceGenerationNeeded[2] = true;
				return false;
			}						
		}
		else if (Constant3D.keyOfSuperimpose(uiKey)) {  
			if (m_GenerationStateCompare && Constant3D.keyOfSuperimpose(m_SelectedModule)) {
				return true;
			} else {
				m_SliceGenerationNeeded[3] = true;
				return false;
			}						
		}
        else if (Constant3D.keyOfSurgery(uiKey)) {
		    if (m_GenerationStateSurgery && Constant3D.keyOfSurgery(m_SelectedModule)) {
		        return true;
		    } else {
		        m_SliceGenerationNeeded[4] = true;
				return false;
			}
		}

		return false;
	}
	
	/**
	 * Pending flags are only read here and never cleared, so a group stays marked until something
	 * else resets it.
	 */
	private boolean generationNeeded(String uiKey) {
		if (Constant3D.keyOfExplorer(uiKey) && m_SliceGenerationNeeded[0]) {
			return true;
		} else if (Constant3D.keyOfSurgery(uiKey) && m_SliceGenerationNeeded[4]) {
		    return true;
		} else if ((Constant3D.keyOfPanoramic(uiKey) || Constant3D.keyOfCrossSec(uiKey)) &&
				m_SliceGenerationNeeded[1]) {
			return true;
		} else if (Constant3D.keyOfTMJ(uiKey) && m_SliceGenerationNeeded[2]) {
			return true;
		} else if (Constant3D.keyOfSuperimpose(uiKey) && m_SliceGenerationNeeded[3]) {
			return true;
		}

		return false;
	}
	
	private boolean canAttachOverlays() {		
		// Overlays attach in every module except "J" and "M". m_SelectedModule must not be null
		// here.
		if (!m_SelectedModule.equals("J") && !m_SelectedModule.equals("M")) {
			return true;
		}
		
		return false;
	}
		
	private boolean canAttachJaws() {		
		// Jaws attach only in module "E" and only outside jaw segmentation mode.
		if (m_SelectedModule.equals("E") && !m_JawSegmentationMode) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Interactive cut. A null segment is logged and returns null. Only the "Yes" button sets
	 * cutModel, so "No" or closing the dialog keeps the models uncut. With an empty result the
	 * view is left untouched.
	 */
	public ArrayList<CBoneSegment> cutData(CBoneSegment selected_segment, int seed_point_x, int seed_point_y, int seed_point_z)
	{
		if (selected_segment == null) {
            RxLogWriter.LOG.error("Cut data: segment param missing.");
			return null;
		}
		// ask whether MODELS! should be cut as well
		boolean cutModel=false;
		 // showOptionDialog returns the index into this array (0 for "Yes", 1 for "No"), or -1
		 // when the dialog is closed.
		 Object[] options = {"Yes","No"};
		String message = "Do you want to cut the dental models as well?";
		 int value =JOptionPane.showOptionDialog(m_ActionController.getSurgeryContainer().getGUI(), message, "Cut Dental Models?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,
			    	options, null);		  
		 if(value ==0) //yes
			cutModel=true;		// cut models as well
		 ArrayList<CBoneSegment>resultSegments= SurgeryOperators.cutBone(selected_segment,seed_point_x,seed_point_y,seed_point_z,cutModel);
	    if (resultSegments.size()> 0) {
	    	// remove surgical planes as we have a new root
	    	 m_CubeRenderer.removeSurgicalPlanes();
	    	 m_ActionController.surgicalCuttingPlanesChanged();// Update 2D slice planes			 
			// The old segment and its models leave the view before the cut results are added, so
			// both are never shown together.
			removeSegmentFromTracing(selected_segment);
			m_ActionController.getSurgeryContainer().removeSegmentModelsFromView(selected_segment, 0,true);
			// add segments now to viewing model
			addCutResultSegmentsAndModelsToView(resultSegments);
	    }
					    
	    return resultSegments;
	}
	
	public void waitUntilFinished(boolean value) {
		m_RayTracingPanel.waitUntilCutIsReady_=value;
	}
	
	
		
	/**
	 * Non-interactive cut. Unlike the interactive variant, this leaves the surgical planes alone
	 * and does not add the results to the view; addCutResultSegmentsAndModelsToView does that.
	 */
	public ArrayList<CBoneSegment> cutData(CBoneSegment selected_segment,boolean cutModel)
	{
		if (selected_segment == null) {
            RxLogWriter.LOG.error("Cut data: segment param missing.");
			return null;
		}
		// cut data, and the models as well if cutModel is set
		ArrayList<CBoneSegment>     resultSegments=SurgeryOperators.cutBone(selected_segment,cutModel);
	    
		 if(resultSegments.size() > 0) { 
			removeSegmentFromTracing(selected_segment);
			m_ActionController.getSurgeryContainer().removeSegmentModelsFromView(selected_segment, 0,false);
		}
	    return resultSegments;
	}
	
	/**
	 * Only segments with image status exactly 1 that are also valid are added, but every segment
	 * in the list gets refreshListeners. The models-changed event fires once, after all segments
	 * and models are added and before the listeners are refreshed.
	 */
	public void addCutResultSegmentsAndModelsToView(ArrayList<CBoneSegment> resultSegments) {
		for (CBoneSegment newSegment : resultSegments) {
			if (newSegment.getImageInfo().getStatus() == 1 && newSegment.isValid()) {
				addSegment(newSegment);
				m_ActionController.getSurgeryContainer().m_surgeryUI.addSlicePanelsToSegmentChangeListener(newSegment);
				// add the dental models attached to the new segment
				ArrayList<ISegmentTreeElem> newElements = newSegment.getChildren();
				if (newElements != null && !newElements.isEmpty()) {
					for (ISegmentTreeElem elem : newElements) {
						if (elem instanceof SegmentAnnex) {
							SegmentAnnex annex = (SegmentAnnex) elem;
							if (annex.getType().equals(SegmentAnnex.Type.DENTAL_MODEL)) {
								CSurfaceOverlay cso = annex.getSurfaceOverlay();
								// Listeners are not refreshed per model; that happens once for
								// each segment at the end of this method.
								SurfaceOverlayModel surfModel = addSurfaceOverlayModelToView(newSegment, cso, false, true);
								newSegment.addListenerObject(surfModel);
							}
						}
					}
				}
			}
		}
		m_ActionController.fireModelsChangedEvent();
		for (CBoneSegment newSegment : resultSegments) {
			newSegment.refreshListeners();
		}
	}
	
	/**
	 * Only active overlays move, while null and inactive entries stay on fromSegment. Removal goes
	 * through the iterator so the list can change while it is being walked.
	 */
	public void moveSurfOverlaysToPreassignedTarget(CBoneSegment fromSegment, CBoneSegment newTargetSegment) {
		LinkedList<CSurfaceOverlay> surfs = fromSegment.getCSurfaceOverlays();
		if (surfs != null && !surfs.isEmpty()) {
			RxLogWriter.LOG.debug("After cut in autocut -> moving result model to correct segment...");
			Iterator<CSurfaceOverlay> surfIter = surfs.iterator();
			while (surfIter.hasNext()) {
				CSurfaceOverlay surf = surfIter.next();
				// move only active overlays
				if (surf != null && surf.isActive()) {
					newTargetSegment.addSurfaceOverlay(surf);
					surfIter.remove();
				}
			}
		}
	}
	
	/**
	 * The mesh and the vertex conversion both use the segment's last slice index, while the data
	 * dimensions come from the root. The same Shape3D is given to setInitValues and set3DShape.
	 * When addToView is false, the model is only built and returned.
	 */
	public SurfaceOverlayModel addSurfaceOverlayModelToView(CBoneSegment selected_segment, CSurfaceOverlay cso,
			boolean refreshListeners, boolean addToView) {
		double pixelSize = m_ImageController.getPixelSizeMM();
		int zSize = selected_segment.getSizeZ();
		SurfaceOverlayModel surfModel = new SurfaceOverlayModel(cso, pixelSize);
		surfModel.setImplantPlanModel(m_ActionController.getImplantPlanModel());
		// zSize - 1 is the last slice index, so 400 slices give 399.
		MeshObject meshobj = new MeshObject(pixelSize, zSize - 1, surfModel.getMovementMatrix());
		surfModel.convertVerticesToFittingPosition(zSize - 1, pixelSize, meshobj, true, true);
		Shape3D shape = surfModel.createShape3D();
		surfModel.setInitValues(shape, meshobj);
		surfModel.set3DShape(shape);
		surfModel.setDataDimensions(selected_segment.getRootSizeX(), selected_segment.getRootSizeY(),
				selected_segment.getRootSizeZ());
		RxLogWriter.LOG.error("addSurfaceOverlayModelToView: belongToRoot?: "
				+ surfModel.getSurfaceOverlay().belongsToRoot());
		if (addToView) {
			m_ActionController.addSurfaceOverlay(surfModel, refreshListeners);
		}
		return surfModel;
	}
	
	/**
	 * Raising m_NeedToUpdateJava3D before repaint makes the repaint pick up the changed Java3D
	 * content. When repaint is false, the change waits for a later update.
	 */
	public void setShowHeadOrientationPlanes(boolean value, boolean repaint) {
		m_CubeRenderer.setShowHeadOrientationPlanes(value);
		if (repaint) {
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.repaint();
		}
	}
	
	public void addHorizontalPlane(Vector3d[] corners) {
		// The corners array must hold at least four entries.
		m_CubeRenderer.addHorizontalPlane(corners[0],corners[1],corners[2],corners[3]);
	}
	
	public void addVerticalPlane(Vector3d[] corners) {
		m_CubeRenderer.addVerticalPlane(corners[0],corners[1],corners[2],corners[3]);
	}
	
	public void setShowHorizontalOrientationPlane(boolean on) {
		m_CubeRenderer.setShowHorizontalOrientationPlane(on);
	}
	
	public void setShowVerticalOrientationPlane(boolean on) {
		m_CubeRenderer.setShowVerticalOrientationPlane(on);
	}
	
	public void updateVerticalPlaneTransform(Matrix4d tfx) {
		m_CubeRenderer.updateVerticalPlaneTransform(tfx);
	}
	
	public void updateHorizontalPlaneTransform(Matrix4d tfx) {
		m_CubeRenderer.updateHorizontalPlaneTransform(tfx);
	}
	
	public void updateHeadOrientationPlanes() {
		addHorizontalPlane(m_ActionController.getSurgeryContainer().getHorizontalPlane());
		addVerticalPlane(m_ActionController.getSurgeryContainer().getVerticalPlane());		
	}
	
	public Switch getHorizontalPlaneSwitch() {
		return m_CubeRenderer.getHorizontalPlaneSwitch();
	}
	
	public Switch getVerticalPlaneSwitch() {
		return m_CubeRenderer.getVerticalPlaneSwitch();
	}
	
	public void removeHorizontalPlane() {
		m_CubeRenderer.removeHorizontalPlane();
	}
	
	public void removeVerticalPlane() {
		m_CubeRenderer.removeVerticalPlane();
	}
	
	/**
	 * This becomes true after the first updateSurgeryReferenceCoordinate and is not reset in this
	 * class.
	 */
	boolean m_ReferenceCoordinateTransformSet = false;
	public void setShowSurgeryReferenceCoordinate(CBoneSegment rootSegment, boolean value, boolean repaint) {
		m_CubeRenderer.setShowSurgeryReferenceCoordinate(rootSegment,value);
		if (repaint) {
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.repaint();
		}
	}
	
	public void updateSurgeryReferenceCoordinate(CBoneSegment rootSegment) {
		m_CubeRenderer.updateSurgeryReferenceCoordinate(rootSegment);
		m_ReferenceCoordinateTransformSet = true;
	}
	
	public void removeSurgeryReferenceCoordinate() {
		m_CubeRenderer.removeRefCoordinate();
	}
	
	public void setShowSurgicalPlanes(boolean value, boolean repaint) {
		m_CubeRenderer.setShowSurgicalPlanes(value);
		
		if (repaint) {
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
		}
	}
	
	public SurgeryPlane getSelectedSurgicalPlane() {
		return m_CubeRenderer.getSelectedSurgicalPlane();
	}
	
	public void removeSurgicalPlane(SurgeryPlane plane) {
		m_CubeRenderer.removeSurgicalPlane(plane);
	}
	
	public void addPlane(Vector3d c1, Vector3d c2, Vector3d c3, Vector3d c4) {
		m_CubeRenderer.addPlane(c1,c2,c3,c4);
		
		// Adding a plane also notifies the action controller so the 2D slice planes follow.
		m_ActionController.surgicalCuttingPlanesChanged();
	}
	
	public HashMap<Integer,SurgeryPlane> getSurgicalPlanes() {
		return m_CubeRenderer.getManualSurgicalPlanes();
	}
	
	private AnatomicLandmark currentRotationCenter_ = null;
	public void setShowSurgicalRotationCenter(boolean value, boolean repaint)
	{
		m_CubeRenderer.setShowSurgeryRotationTool(value);
		if (repaint) {
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.repaint();
		}
	}
	
	/**
	 * A null landmark or a landmark without a point is ignored, and the stored center stays as it
	 * was. If the transformed point is null, the identity matrix leaves the tool at the origin.
	 */
	public void setCurrentRotationCenter(AnatomicLandmark rotationCenter, boolean repaint)
	{
		if(rotationCenter == null || rotationCenter.getPoint() == null) return;
		currentRotationCenter_ = rotationCenter;
		SurgeryContainer sc = m_ActionController.getSurgeryContainer();
		Point3d head_orientated_p = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(currentRotationCenter_, sc.getOwnerSegmentOfAnatomicLandmark(currentRotationCenter_), true, false);
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		if(head_orientated_p!=null)
		    mat.setTranslation(new Vector3d(head_orientated_p));
		
		m_CubeRenderer.updateRotationTool(mat, true);
		if (repaint) {
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.repaint();
		}		
	}
	
	public RotationTool3D getRotationCenter()
	{
		return m_CubeRenderer.getRotationTool();
	}
	
	/**
	 * The panel always repaints here, but the Java3D update flag is raised only when needToRepaint
	 * is set.
	 */
	public void setShowRotationAxis(boolean value, boolean needToRepaint) {
		m_CubeRenderer.setShowRotationAxis(value);
		
		if(needToRepaint) {
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		}
		m_RayTracingPanel.repaint();
	}
	
	public void addRotationAxis(BranchGroup axis) {
		m_CubeRenderer.addRotationAxis(axis);
	}
	
	public void removeRotationAxis() {
		m_CubeRenderer.removeRotationAxis();
	}
	
	/**
	 * Only modules "E" and "SU" rebuild the cephalometric point groups, and other modules change
	 * visibility only.
	 */
	public void updateAnatomicLandmarks(boolean update) {
		m_CubeRenderer.setShowCephalometricPoints(m_ActionController.getShowCephPoints());
		if(m_SelectedModule == "E") {
			m_CubeRenderer.updateCephPoints(m_ActionController.getSurgeryContainer().getCephPointsBranchGroups(2, false, false));
		} else if(m_SelectedModule == "SU") {			
			m_CubeRenderer.updateCephPoints(m_ActionController.getSurgeryContainer().getCephPointsBranchGroups(0, true, true));
		}
		
		if(update) {		
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			update();
		}
	}
	
	// Add a anatomical landmark to view
	public void addAnatomicalLandmark(String uiKey, Point3d intersectionPoint) {
		try {
			Point3d voxPoint = new Point3d(intersectionPoint);
			voxPoint.scale(1f/(float)m_ImageController.getPixelSizeMM()); // mm -> voxels		
			voxPoint.z = m_ImageController.getSizeZ()-voxPoint.z; // flip z
			
			SurgeryContainer sc = m_ActionController.getSurgeryContainer();
			// owner segment of anatomic landmark may be null at this point!!!
			CBoneSegment targetSegment = sc.findVoxelOwnerSegment(voxPoint);
			
			AnatomicLandmark landmark = 
				m_ActionController.addAnatomicLandmark(uiKey, intersectionPoint, -1, targetSegment);
			// move lms appropriately to max & mand, in case no segments given
			if (!sc.getSpecificSegment(7).hasSegmentChilds() &&
				!sc.getSpecificSegment(2).hasSegmentChilds()) {
				sc.moveLandmarkToMaxillaOrMandible(landmark);
			}
		} catch (Exception e) {}		
	}
	
	public void updateRootPoints(boolean update) {
		m_CubeRenderer.setShowRootTips(m_ActionController.getShowRootPoints());
		// Root tips are rebuilt only in module "SU", and other modules change visibility only.
		if(m_SelectedModule == "SU") {
			m_CubeRenderer.updateRootTips(m_ActionController.getSurgeryContainer().getRootTipBranchGroups(true, true));
		}
		
		if(update) 
		{
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			update();
		}
	}
	
	public void updateAnatomicLandmarkAnnotations(boolean update) {		
		m_CubeRenderer.setShowAnatomicLandmarkAnnotation(m_ActionController.getShowLandmarkPointMeasurements());				
		m_CubeRenderer.updateAnatomicLandmarkAnnotations(m_ActionController.getSurgeryContainer().getAnatomicLandmarkAnnotationBranchGroups());
		
		if(update) 
		{
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			update();
		}
	}
	
	// Add a surgery screw at the picked point
	public void addSurgeryScrew(String uiKey, Point3d intersectionPoint, Matrix4d screwOrientMat, CBoneSegment segment) {
		try {
			// This changes the caller's point in place, so after the call it holds voxel
			// coordinates with z flipped and no longer millimetres.
			intersectionPoint.scale(1d/m_ImageController.getPixelSizeMM());// mm -> voxels			
			intersectionPoint.z = (float) (m_ImageController.getSizeZ()-intersectionPoint.z); // flip z
			m_ActionController.addProModelScrew(intersectionPoint, 5d, 15d, screwOrientMat, segment);
		} catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
		}
	}
	
	public MouseListenerRenderingSurgery.SurgeryGUIMode getGUIMode()
	{
		return m_RayTracingPanel.getSurgeryGUIMode();
	}
	
	public void rotationTool2DUpdated()
	{
		m_ActionController.rotationTool2DUpdated();
	}
	
	private SegmentRotationEntity selectedSegmentsRotationEntity = null;
	public void setSelectedSegmentRotationEntity(SegmentRotationEntity selectedSegmentsRotationEntity) {
		this.selectedSegmentsRotationEntity = selectedSegmentsRotationEntity;		
	}
	
	
	SurgerySpinnerPanel spinnerPanel_ = null; 
	public void setSurgerySpinnerPanel(SurgerySpinnerPanel spinnerPanel)
	{
		spinnerPanel_ = spinnerPanel;
	}
	
	public void setUpdateJava3D(boolean value)
	{
		m_RayTracingPanel.setUpdateJava3D(value);
	}
	
	public SurgeryContainer getSurgeryContainer()
	{
		return m_ActionController.getSurgeryContainer();
	}
	
	public void changePickedPointPair(boolean altDown)
	{
		boolean needToUpdate  = m_RayTracingPanel.changePickedPointPair(altDown);
		
		if(needToUpdate)
		{
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			update();
		}
	}
	
	public void setShowMeasurementGrid(boolean value)
	{
		m_CubeRenderer.setShowMeasurementGrid(value);
		
		// make sure there is no rendering going on when we fiddle in here
		m_RayTracingPanel.m_NeedToTrace = false;
		// Both flags are cleared, so this repaint neither traces nor updates Java3D.
		m_RayTracingPanel.m_NeedToUpdateJava3D = false;
		m_RayTracingPanel.repaint();
	}
	
	public boolean getShowMeasurementGrid()
	{
		return m_CubeRenderer.getShowMeasurementGrid();
	}
	
	public void updateSurgerySlicePlanesTransform(CBoneSegment rootSegment)
	{
		m_CubeRenderer.updateSurgerySlicePlanesTransform(rootSegment);
	}
	
	/**
	 * Get the current value of the Segmentation Mode variable
	 * @return true if jaw segmentation mode is on
	 */
	public boolean isJawSegmentationMode() {
		return m_JawSegmentationMode;
	}
	
	
} // class RendererPanelRT
