package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import torrotor.module.ImageController;
import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.renderer.attributes.IntAttr;
import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.renderer.attributes.PlanarShapeAttr;
import sellemex.types.RawImage;
import sellemex.types_3d.NerveShape;

public class CubeRenderer implements VolRendListener, MouseBehaviorCallback {

	Axis2DRenderer m_Axis2DRenderer;

	RxSwitch m_ImplantSwitch;
	RxSwitch m_ProModelScrewSwitch;
	RxSwitch m_NerveSwitch;
	Switch m_OverlaySwitch;
	RxSwitch m_RegionSwitch;
	RxSwitch m_IOScanSwitch;
	RxSwitch m_SurgicalSplintSwitch;
	RxSwitch m_ProModelImplantSwitch;
	RxSwitch m_ToothSwitch;
	RxSwitch m_JawsSwitch,m_MarkerSwitch;
	private Switch m_CephPointSwitch;
	private Switch m_RootTipSwitch;
    private Switch m_AnatomicLandmarkAnnotationSwitch;
	RxSwitch m_JawTrackingSphereSwitch;
	
	Hashtable<Integer, NerveShape> m_Nerves = new Hashtable<Integer, NerveShape>();
	Hashtable<Integer, RxBranchGroup> m_ImplantBranches = new Hashtable<Integer, RxBranchGroup>();
	Hashtable<Integer, RxBranchGroup> m_ProModelScrewBranches = new Hashtable<Integer, RxBranchGroup>();
	HashMap<Integer, RxBranchGroup> m_IOScanBranches = new HashMap<Integer, RxBranchGroup>();
	HashMap<Integer, RxBranchGroup> m_SurgicalSplintBranches = new HashMap<Integer, RxBranchGroup>();
	HashMap<Integer, RxBranchGroup> m_SegmentBranches = new HashMap<Integer, RxBranchGroup>();
	HashMap<Integer, RxBranchGroup> m_ProModelImplantBranches = new HashMap<Integer, RxBranchGroup>();
	HashMap<Integer, RxBranchGroup> m_ToothBranches = new HashMap<Integer, RxBranchGroup>();
	HashMap<Integer, RegionShape> m_Regions = new HashMap<Integer, RegionShape>();

	Vector<RxBranchGroup> m_JawBranches = new Vector<RxBranchGroup>();
	Vector<RxBranchGroup> m_JawMarkerBranches = new Vector<RxBranchGroup>();
	ArrayList<BranchGroup> m_CephPointBranches = new ArrayList<BranchGroup>();
	ArrayList<BranchGroup> m_RootTipBranches = new ArrayList<BranchGroup>();

    TransformGroup m_TfxGroupRendering;
    TransformGroup m_TfxGroupOverlays;

    Vector3d m_Trans = new Vector3d(-0.8, 0.0, 0.0);
	/** Controllable shapes offset in renderer by -0.5 in rendering space to account for 3d texture rendering  */
	private static Vector3f m_TextureRenderingOffset = new Vector3f(-0.5f, -0.5f, -0.5f);
	/** Default bounding box for the region where shoretool can interact */
	private static Point3d m_ControlVolMin = new Point3d(m_TextureRenderingOffset.getX() ,
			m_TextureRenderingOffset.getY(), m_TextureRenderingOffset.getZ());
	private static Point3d m_ControlVolMax = new Point3d(1 + m_TextureRenderingOffset.getX(),
			1 + m_TextureRenderingOffset.getY(), 1 + m_TextureRenderingOffset.getZ());
	

	private ImageController m_ImageController;

    RawImage m_RawImage;
    
    /**
     * This factor represents the drop from the real image dimensions so that a
     * lower spatial resolution can be rendered.  The actual spatial dimensions remain
     * unchanged.
     */
    volatile int m_RendererFactor;
    
	public void setRawImage(RawImage rawImage, int rendererFactor, int textureQuality, double pixelSize) {

		if (rawImage != null && m_Axis2DRenderer.m_First > 1) {
			m_Axis2DRenderer.m_First = 1;
		}
		
		// All axis and texture loaded flags are cleared and the textures dropped before the new
		// volume data is installed, so nothing from the previous image is reused.
		m_Axis2DRenderer.m_XAxisLoaded = m_Axis2DRenderer.m_YAxisLoaded = m_Axis2DRenderer.m_ZAxisLoaded = false;
		m_Axis2DRenderer.m_TextureVolume.m_XTexLoaded =  m_Axis2DRenderer.m_TextureVolume.m_YTexLoaded =  m_Axis2DRenderer.m_TextureVolume.m_ZTexLoaded = false;
		m_Axis2DRenderer.m_TextureVolume.xTextures = m_Axis2DRenderer.m_TextureVolume.yTextures = m_Axis2DRenderer.m_TextureVolume.zTextures = null;
		
		// rawImage is dereferenced from here on, so the rest of this method requires a non-null
		// image.
		m_MaxGreyAttr.set(rawImage.getMaxValue());
		m_Context.initialize();
		
		// The volume receives height before width and the frame count as depth.
		m_Volume.setRawData(rawImage.getData16(), rawImage.getHeight(), rawImage.getWidth(), rawImage.getNumFrames(), rendererFactor, textureQuality);
        m_RawImage = rawImage;
		m_RendererFactor =  rendererFactor;

        m_Axis2DRenderer.reloadNeeded = true;
        
		// Make world coordinate scaled by the voxel size to get rendering and overlay coords to match
		Transform3D tfxRendering = new Transform3D();
		// The unit rendering cube is scaled to the depth extent in world units. For example, 200
		// frames at a pixel size of 0.2 give a scale of 40.
		tfxRendering.setScale(rawImage.getNumFrames() * pixelSize );
		m_TfxGroupRendering.setTransform(tfxRendering);
		Transform3D tfxOverlay = new Transform3D();
		// This is the inverse of the rendering scale, so the two transforms multiply to 1. With
		// the example above, 1/40 = 0.025.
		tfxOverlay.setScale(1 / (rawImage.getNumFrames() * pixelSize ));
		m_TfxGroupOverlays.setTransform(tfxOverlay);
		
		// Volume bounding box that ShoreTool uses -- get bigger than rendering vol so shoretool can extend outside.
		double ctrlVolScale = 2;
		// The control points are static and scale() changes them in place, so they are reset to
		// the unit cube first. Without the reset, each new image would double them again (-1, then
		// -2, then -4 and so on). After the reset and scaling, min is (-1,-1,-1) and max is
		// (1,1,1).
		m_ControlVolMin.set(m_TextureRenderingOffset.getX() , m_TextureRenderingOffset.getY(), m_TextureRenderingOffset.getZ());
		m_ControlVolMax.set(1 + m_TextureRenderingOffset.getX(), 1 + m_TextureRenderingOffset.getY(), 1 + m_TextureRenderingOffset.getZ());
		m_ControlVolMin.scale(ctrlVolScale);
		m_ControlVolMax.scale(ctrlVolScale);
		// The same two static points are shared by every CubeRenderer, so each call to setRawImage
		// resets the control volume for all of them.
		ControlledShape3D.setControllableVolume(m_ControlVolMin, m_ControlVolMax); // all controlled shapes use the same control volume
		
		// Switches are refreshed after the new data and transforms are in place. The explorer
		// planes then take their current values.
		updateSwitches();
		
		updateExplorerPlanes();
	}
	
	/**
	 * Gets the region shapes keyed by region id.
	 * 
	 * @return the RegionShapes map
	 */
	public HashMap<Integer, RegionShape> getRegions(){
		// This returns the live map, not a copy. resetImage swaps in a new instance, so a
		// reference obtained earlier goes stale after a reset.
		return m_Regions;
	}
	
	/** Prepares the renderer for the next image and clears out all overlays */
	public void resetImage() {
		clearMeasurementAnnos(null);
		
		m_ImplantSwitch.removeAllChildren();
		m_IOScanSwitch.removeAllChildren();
		m_SurgicalSplintSwitch.removeAllChildren();
		m_ProModelImplantSwitch.removeAllChildren();
		m_ProModelScrewSwitch.removeAllChildren();
		m_ToothSwitch.removeAllChildren();
		m_JawsSwitch.removeAllChildren();
		m_MarkerSwitch.removeAllChildren();
		m_CephPointSwitch.removeAllChildren();
		m_RootTipSwitch.removeAllChildren();
        m_AnatomicLandmarkAnnotationSwitch.removeAllChildren();
		m_JawTrackingSphereSwitch.removeAllChildren();
		// Maps are replaced, not cleared, after their switches are emptied. Callers still holding
		// an old map (see getRegions) keep seeing the old entries.
		m_ImplantBranches = new Hashtable<Integer, RxBranchGroup>();
		m_ProModelScrewBranches = new Hashtable<Integer, RxBranchGroup>();
		m_IOScanBranches = new HashMap<Integer, RxBranchGroup>();
		m_SurgicalSplintBranches = new HashMap<Integer, RxBranchGroup>();
		m_SegmentBranches = new HashMap<Integer, RxBranchGroup>();
		m_ProModelImplantBranches = new HashMap<Integer, RxBranchGroup>();
		m_ToothBranches = new HashMap<Integer, RxBranchGroup>();
		m_CephPointBranches = new ArrayList<BranchGroup>();
		m_RootTipBranches = new ArrayList<BranchGroup>();
		m_NerveSwitch.removeAllChildren();
		m_Nerves = new Hashtable<Integer, NerveShape>();
		// m_RegionSwitch is the only switch here guarded against null.
		if (m_RegionSwitch != null) {
		  m_RegionSwitch.removeAllChildren();
		}
		m_Regions = new HashMap<Integer, RegionShape>();
		
		removeOverlays();
        // m_ControlledImplants is cleared in place, unlike the other collections, so existing
        // references to it see the empty vector.
        m_ControlledImplants.clear();

        m_Regions = new HashMap<Integer, RegionShape>();

        m_JawBranches = new Vector<RxBranchGroup>();
        m_JawMarkerBranches = new Vector<RxBranchGroup>();
			// The cut position returns to x = -0.8 and is pushed to the image controller so both
			// agree after a reset.
			m_Trans = new Vector3d(-0.8, 0.0, 0.0);
			m_ImageController.setRendCut(m_Trans.x);
		
		m_Context.initialize();
		m_Volume.resetData();
		
		updateSwitches();
		
	}

	/** Removes all overlay shapes */
	public void removeOverlays() {
		m_OverlaySwitch.removeAllChildren();
	}
	
	/** Applies the current explorer plane values to the explorer planes */
	public void updateExplorerPlanes() {
		m_XPlane.setValues(m_XPlaneValueAttr);
		m_YPlane.setValues(m_YPlaneValueAttr);
		m_ZPlane.setValues(m_ZPlaneValueAttr);
	}
	
	/** Applies the current surgery plane values to the surgery planes */
	public void updateSurgeryPlanes() {
		m_SurgeryXPlane.setValues(m_SurgeryXPlaneValueAttr);
		m_SurgeryYPlane.setValues(m_SurgeryYPlaneValueAttr);
		m_SurgeryZPlane.setValues(m_SurgeryZPlaneValueAttr);
	}
	

	/** Applies the current compare plane values to the compare planes */
	public void updateComparePlanes() {
		m_CXPlane.setValues(m_CXPlaneValueAttr);
		m_CYPlane.setValues(m_CYPlaneValueAttr);
		m_CZPlane.setValues(m_CZPlaneValueAttr);
	}
	
	/** Applies the current panoramic and cross section plane values; the cross section planes
	 * are only updated when their values changed. */
	public void updatePanoramicPlanes() {
		
		boolean changed = false;
		m_SagittalPlane.setValues(m_SagittalPlaneValueAttr);
		m_AxialPlanePA.setValues(m_AxialPAPlaneValueAttr);
		m_AxialPlaneCA.setValues(m_AxialCAPlaneValueAttr);
		
		// The cross section planes are set only when changed() reports new values. The other
		// planes in this method are set on every call.
		if (m_CrossSecPlane.changed(m_CrossSecPlaneValueAttr)) {
			m_CrossSecPlane.setValues(m_CrossSecPlaneValueAttr);
			changed = true;
		}
		
		if (m_TangentCrossSecPlane.changed(m_TangentCrossSecPlaneValueAttr)) {
			m_TangentCrossSecPlane.setValues(m_TangentCrossSecPlaneValueAttr);
			changed = true;
		}
		if (m_ImplantCentricPlane.changed(m_ImplantCentricPlaneValueAttr)) {
		    m_ImplantCentricPlane.setValues(m_ImplantCentricPlaneValueAttr);
		    // The implant centric tangent plane is updated only together with the implant centric
		    // plane, when the latter has changed.
		    m_ImplantCentricTangentPlane.setValues(m_ImplantCentricTangentPlaneValueAttr);
		    changed = true;
		}
		m_PanoramicPlane.setValues(m_PanoramicPlaneValueAttr);
	}

    public void updatePanoramicAutofocusPlane() {
        m_PanoramicPlane3D.setValues(m_PanoramicPlaneValueAttr);
    }

	
	/** Applies the current TMJ plane values to the TMJ planes */
	public void updateTMJPlanes() {
		m_AxialTMJPlane.setValues(m_AxialTMJPlaneValueAttr);
		m_RightPAPlane.setValues(m_RightPAPlaneValueAttr);
		m_LeftPAPlane.setValues(m_LeftPAPlaneValueAttr);
		m_RightCrossPlane.setValues(m_RightCrossPlaneValueAttr);
		m_LeftCrossPlane.setValues(m_LeftCrossPlaneValueAttr);
	}

	/** Sets the visibility of the explorer X, Y and Z planes. */
	public void onShowExplorerPlanes(boolean showX, boolean showY, boolean showZ) {
		// The other plane switches are cleared before this group's visibility is applied.
		clearOtherSwitches("E");

		m_ShowXPlane = showX;
		m_ShowYPlane = showY;
		m_ShowZPlane = showZ;


		BitSet bitsetX = m_ExplorerPlaneSwitchX.getChildMask();
		// Each explorer plane lives at child 0 of its own switch. The mask takes effect only when
		// passed back to setChildMask.
		bitsetX.set(0, m_ShowXPlane);
		m_ExplorerPlaneSwitchX.setChildMask(bitsetX);

		BitSet bitsetY = m_ExplorerPlaneSwitchY.getChildMask();
		bitsetY.set(0, m_ShowYPlane);
		m_ExplorerPlaneSwitchY.setChildMask(bitsetY);

		BitSet bitsetZ = m_ExplorerPlaneSwitchZ.getChildMask();
		bitsetZ.set(0, m_ShowZPlane);
		m_ExplorerPlaneSwitchZ.setChildMask(bitsetZ);

	}
	/** Sets the visibility of the surgery X, Y and Z planes. */
	public void onShowSurgeryPlanes(boolean showX, boolean showY, boolean showZ) {
		clearOtherSwitches("SU");
		
		m_ShowSurgeryXPlane = showX;
		m_ShowSurgeryYPlane = showY;
		m_ShowSurgeryZPlane = showZ;
		
		
		BitSet bitsetX = m_SurgeryPlaneSwitchX.getChildMask();
		bitsetX.set(0, m_ShowSurgeryXPlane);
		m_SurgeryPlaneSwitchX.setChildMask(bitsetX);
		
		BitSet bitsetY = m_SurgeryPlaneSwitchY.getChildMask();
		bitsetY.set(0, m_ShowSurgeryYPlane);
		m_SurgeryPlaneSwitchY.setChildMask(bitsetY);
		
		BitSet bitsetZ = m_SurgeryPlaneSwitchZ.getChildMask();
		bitsetZ.set(0, m_ShowSurgeryZPlane);
		m_SurgeryPlaneSwitchZ.setChildMask(bitsetZ);
		
	}

	/** Shows the sagittal, axial and panoramic planes as requested and hides the cross section planes. */
	public void onShowPanoramicPlanes(boolean showSagittal, boolean showPanoramic, boolean showAxial) {
		clearOtherSwitches("P");
		
		m_ShowAxialPAPlane = showAxial;
		m_ShowSagittalPlane = showSagittal;
		m_ShowPanoramicPlane = showPanoramic;

		// Bit positions must match the child order of m_PanoramicPlaneSwitch. Bit 0 is sagittal, 1
		// is axial PA, 2 is axial CA, 3 is cross section, 4 is the non-autofocus panoramic plane,
		// 5 and 6 are the autofocus panoramic planes, 7 is the tangent cross section, and 8 and 9
		// are the implant centric planes.
		BitSet bitsetPC = m_PanoramicPlaneSwitch.getChildMask();
		bitsetPC.set(0, m_ShowSagittalPlane);
		bitsetPC.set(1, m_ShowAxialPAPlane);
		bitsetPC.set(2, false);
		bitsetPC.set(3, false);
		// Bit 4 and bits 5-6 are mutually exclusive, chosen by m_PanoramicAutofocus. Bits 5 and 6
		// always switch together.
		bitsetPC.set(4, m_ShowPanoramicPlane && !m_PanoramicAutofocus);
		bitsetPC.set(5, m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitsetPC.set(6, m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitsetPC.set(7, false);
		bitsetPC.set(8, false);
		bitsetPC.set(9, false);
		
		m_PanoramicPlaneSwitch.setChildMask(bitsetPC);

	}

	
	/** Shows the cross section, tangent, implant centric, axial and panoramic planes as requested
	 * and hides the sagittal and panoramic axial planes. */
	public void onShowCrossSectionPlanes(boolean showCrossSec, boolean showPanoramic, boolean showAxial, boolean showTangentCrossSec, boolean implantCentric) {
		clearOtherSwitches("C");
		
		m_ShowAxialCAPlane = showAxial;
		m_ShowCrossSecPlane = showCrossSec;
		m_ShowPanoramicPlane = showPanoramic;

		BitSet bitsetPC = m_PanoramicPlaneSwitch.getChildMask();
		bitsetPC.set(0, false);
		bitsetPC.set(1, false);
		bitsetPC.set(2, m_ShowAxialCAPlane);
		// With implantCentric set, bits 8-9 replace the plain cross section and tangent bits 3 and
		// 7.
		bitsetPC.set(3, m_ShowCrossSecPlane && !implantCentric);
		bitsetPC.set(4, m_ShowPanoramicPlane && !m_PanoramicAutofocus);
		bitsetPC.set(5, m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitsetPC.set(6, m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitsetPC.set(7, m_ShowCrossSecPlane && showTangentCrossSec && !implantCentric);
		bitsetPC.set(8, m_ShowCrossSecPlane && implantCentric);
		bitsetPC.set(9, m_ShowCrossSecPlane && implantCentric);
		
		m_PanoramicPlaneSwitch.setChildMask(bitsetPC);

	}

	
	/** Sets the visibility of the TMJ axial, PA and cross section planes. */
	public void onShowTMJPlanes(boolean showCrossSecs, boolean showPAs, boolean showAxial) {
		clearOtherSwitches("T");
		
		m_ShowTAPlane = showAxial;
		// Right and left PA planes share one flag, and so do the right and left cross section
		// planes.
		m_ShowPARPlane = showPAs;
		m_ShowPALPlane = showPAs;
		m_ShowCRPlane = showCrossSecs;
		m_ShowCLPlane = showCrossSecs;
		
		BitSet bitsetT = m_TMJPlaneSwitch.getChildMask();
		// Bits 0-4 must match the TMJ switch child order: axial, right PA, left PA, right cross,
		// left cross.
		bitsetT.set(0, m_ShowTAPlane);
		bitsetT.set(1, m_ShowPARPlane);
		bitsetT.set(2, m_ShowPALPlane);
		bitsetT.set(3, m_ShowCRPlane);
		bitsetT.set(4, m_ShowCLPlane);

		m_TMJPlaneSwitch.setChildMask(bitsetT);

	}
	

    Volume m_Volume;
	
	Context m_Context;
	IntAttr m_MaxGreyAttr;

	public PlanarShapeAttr m_XPlaneValueAttr;
	public PlanarShapeAttr m_YPlaneValueAttr;
	public PlanarShapeAttr m_ZPlaneValueAttr;

	public PlanarShapeAttr m_SurgeryXPlaneValueAttr;
	public PlanarShapeAttr m_SurgeryYPlaneValueAttr;
	public PlanarShapeAttr m_SurgeryZPlaneValueAttr;

	public PlanarShapeAttr m_CXPlaneValueAttr;
	public PlanarShapeAttr m_CYPlaneValueAttr;
	public PlanarShapeAttr m_CZPlaneValueAttr;
	public PlanarShapeAttr m_SagittalPlaneValueAttr;
	public PlanarShapeAttr m_AxialPAPlaneValueAttr;
	public PlanarShapeAttr m_AxialCAPlaneValueAttr;
	public PanoramicShapeAttr m_PanoramicPlaneValueAttr;
	public CrossSecShapeAttr m_CrossSecPlaneValueAttr;

	PlanarShape m_XPlane;
	PlanarShape m_YPlane;
	PlanarShape m_ZPlane;

	PlanarShape m_SurgeryXPlane;
	PlanarShape m_SurgeryYPlane;
	PlanarShape m_SurgeryZPlane;

	PlanarShape m_CXPlane, m_CYPlane, m_CZPlane, 
		m_SagittalPlane, m_AxialPlanePA, m_AxialPlaneCA;
	PanoramicShape m_PanoramicPlane;
    PanoramicShape3D m_PanoramicPlane3D;
	
	CrossSecShape m_CrossSecPlane, 
		m_TangentCrossSecPlane, 
		m_ImplantCentricPlane,
		m_ImplantCentricTangentPlane;

	/** Controlled implant overlays */
	Vector<ControlledOverlay3D> m_ControlledImplants = new Vector<ControlledOverlay3D>();

    /** Replaces the jaw marker branch groups with the given ones. */
	public void updateJawMarkers(RxBranchGroup upperMarkers, RxBranchGroup lowerMarkers) {
		m_JawMarkerBranches = new Vector<RxBranchGroup>();
		
		if (upperMarkers != null) {
			// Null groups are skipped, so the list holds zero to two entries, upper first.
			m_JawMarkerBranches.add(upperMarkers);
		}
		if (lowerMarkers != null) {
			m_JawMarkerBranches.add(lowerMarkers);
		}
	}
	
    /** Detaches the old jaw branch groups and replaces them with the given ones. */
	public void updateJaws(RxBranchGroup upperJaw, RxBranchGroup lowerJaw) {
		// The old jaw groups are detached while the list still references them. After the list is
		// replaced they could no longer be reached to detach.
		if (m_JawBranches != null) {
			detachJaws();
		}
		m_JawBranches = new Vector<RxBranchGroup>();
		
		if (upperJaw != null) {
			m_JawBranches.add(upperJaw);
		}
		if (lowerJaw != null) {
			m_JawBranches.add(lowerJaw);
		}
	}

	public boolean attachJaws() {
		boolean change = false;
		BitSet mask = m_JawsSwitch.getChildMask();
		for (RxBranchGroup bg : m_JawBranches) {
			// Attach the branch group if it isn't already attached.
			if (bg.attachToParent(m_JawsSwitch)) {
				
				change = true;
				int index = m_JawsSwitch.indexOfChild(bg);
				// indexOfChild returns -1 when bg is not a child of this switch, so the mask is
				// left unchanged for that group.
				if (index >= 0) {
					// use just this jawbranch visible value.
					mask.set(index, bg.isVisible());
				}
			}
		}
		// The mask takes effect only when it is passed back to setChildMask.
		m_JawsSwitch.setChildMask(mask);
		return change;
	}
	
	public boolean attachJawMarkers() {
		boolean change = false;
		BitSet mask = m_MarkerSwitch.getChildMask();
		for (RxBranchGroup bg : m_JawMarkerBranches) {
			// Attach the branch group if it isn't already attached.
			if (bg.attachToParent(m_MarkerSwitch)) {
				change = true;
				int index = m_MarkerSwitch.indexOfChild(bg);
				if (index >= 0) {
					// use just this marker branch visible value.
					mask.set(index, bg.isVisible());
				}
			}
		}
		m_MarkerSwitch.setChildMask(mask);
		return change;
	}
	
	public boolean detachJawsAndMarkers() {
		boolean jawsDetached = false;
		boolean markersDetached = false;
		
		// Both calls run unconditionally, so markers are detached even when jaws were. Merging
		// them into a short-circuit || would skip detachMarkers whenever detachJaws returns true.
		jawsDetached = detachJaws(); 
		markersDetached = detachMarkers();
		
		return jawsDetached || markersDetached;
	}

	public boolean detachMarkers() {
		boolean changed = false; 
		for (RxBranchGroup bg : m_JawMarkerBranches) {
			if (bg.detachParent()) {
				changed = true;
			}
		}
		return changed;
	}

	public boolean detachJaws() {
		boolean changed = false; 
		for (RxBranchGroup bg : m_JawBranches) {
			if (bg.detachParent()) {
				changed = true;
			}
		}
		return changed;
	}
	
	
	public void onPanoramicTypeChange(boolean set) {
		m_PanoramicAutofocus = set;
		
		BitSet bitsetPC = m_PanoramicPlaneSwitch.getChildMask();
		// Only the panoramic bits 4-6 are rewritten here, so the rest of the mask keeps its
		// current state.
		bitsetPC.set(4, m_ShowPanoramicPlane && !m_PanoramicAutofocus);
		bitsetPC.set(5, m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitsetPC.set(6, m_ShowPanoramicPlane && m_PanoramicAutofocus);
		
		m_PanoramicPlaneSwitch.setChildMask(bitsetPC);

	}
	
	/** Remove a nerve from the nerve map and the nerve switch */
	private void removeNerve(Integer nerveId) {
		m_Nerves.remove(nerveId);
		String ids = nerveId.toString();
		// cnt is captured once, so the loop breaks right after removeChild. Continuing would read
		// shifted indices and run past the shrunken child count. A nerve branch matches when its
		// name equals the id's string form.
		for(int i = 0, cnt = m_NerveSwitch.numChildren(); i < cnt; i++) {
			BranchGroup nbg = (BranchGroup) m_NerveSwitch.getChild(i);
			if (nbg.getName().equals(ids)) {
				m_NerveSwitch.removeChild(nbg);
				break;
			}
		}
	}

}
