package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import torrotor.module.ImageController;
import torrotor.renderer.attributes.ToggleAttr;
import torrotor.surgery.Osteotomy;
import torrotor.surgery.SurgeryMath;
import torrotor.surgery.SurgeryPlane;

import ralradex.tools.RxLogWriter;
import sellemex.types.SurfaceModel;
import sellemex.types_3d.NerveShape;
import sellemex.typesg.Overlay;

/**
 * cube renderer class
 * 
 */
public class CubeRenderer implements VolRendListener, MouseBehaviorCallback {

	boolean debug = false;

	private boolean m_ShowSegments, m_ShowSurgicalPlanes,
	m_ShowHorizontalPlane, m_ShowVerticalPlane,
	m_ShowReferenceCoordinateSystem, m_ShowRotationAxis,
	m_ShowRotationTool, m_ShowAnatomicLandmarkAnnotations;

	protected boolean m_ShowCephPoints, m_ShowRootTips;


	RxSwitch m_JawTrackingSphereSwitch;

	PlanarShape m_SagittalPlane;

	public boolean m_ShowXPlane = false;
	public boolean m_ShowYPlane = false;
	public boolean m_ShowZPlane = false;

	public boolean m_ShowSurgeryXPlane = false;
	public boolean m_ShowSurgeryYPlane = false;
	public boolean m_ShowSurgeryZPlane = false;

	public boolean m_ShowCXPlane = false;
	public boolean m_ShowCYPlane = false;
	public boolean m_ShowCZPlane = false;

	public boolean m_ShowSagittalPlane = false;
	public boolean m_ShowAxialPAPlane = false;
	public boolean m_ShowAxialCAPlane = false;
	public boolean m_ShowPanoramicPlane = false;
	public boolean m_ShowCrossSecPlane = false;

	public boolean m_ShowJawSegmentationLimitingShapes = false;

	public boolean m_ShowTAPlane = false;
	public boolean m_ShowPARPlane = false;
	public boolean m_ShowPALPlane = false;
	public boolean m_ShowCRPlane = false;
	public boolean m_ShowCLPlane = false;


	/**
	 * unpicks all control points of the visible surgical planes and returns
	 * the first one hit by the ray, marking it as picked
	 */
	public Osteotomy.ControlPoint getPickedPlanePoint(Point3d eye_pos, Vector3d ray, boolean isAltDown) {
		// Two passes are needed: every control point of the visible planes is unpicked first, so
		// at most one point stays picked after the hit test below.
		@SuppressWarnings("unchecked") 
		Enumeration<BranchGroup> e = m_SurgicalPlaneSwitch.getAllChildren();
		while (e.hasMoreElements()) {
			BranchGroup bg;
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				bg = (BranchGroup) o;
			} else {
				continue;
			}
			// Only planes whose bit is set in the switch child mask take part, in both passes;
			// hidden planes keep their picked state.
			int index = m_SurgicalPlaneSwitch.indexOfChild(bg);
			BitSet mask = m_SurgicalPlaneSwitch.getChildMask();
			if(!mask.get(index)) continue;
			// Only branches whose first child is an OrderedGroup hold surgical planes and control
			// points; any other layout is skipped.
			if(bg.getChild(0) == null ||
					!(bg.getChild(0) instanceof OrderedGroup)) continue;
			OrderedGroup og = (OrderedGroup) bg.getChild(0);
			@SuppressWarnings("unchecked")
			Enumeration<Object> e_og = og.getAllChildren();
			while (e_og.hasMoreElements()) {
				Object o_og = e_og.nextElement();
				if(o_og != null && o_og instanceof Osteotomy.ControlPoint) {
					Osteotomy.ControlPoint controlPoint =	(Osteotomy.ControlPoint)o_og;
					controlPoint.pointPicked(false, isAltDown);
				}
			}
		}
		// The hit test walks the children in switch order and returns the first point whose sphere
		// the ray meets, not the one nearest the eye. With no hit, all points stay unpicked and
		// null is returned.
		e = m_SurgicalPlaneSwitch.getAllChildren();
		while (e.hasMoreElements()) {
			BranchGroup bg;
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				bg = (BranchGroup) o;
			} else {
				continue;
			}
			int index = m_SurgicalPlaneSwitch.indexOfChild(bg);
			BitSet mask = m_SurgicalPlaneSwitch.getChildMask();
			if(!mask.get(index)) continue;
			if(bg.getChild(0) == null ||
					!(bg.getChild(0) instanceof OrderedGroup)) continue;
			OrderedGroup og = (OrderedGroup) bg.getChild(0);
			@SuppressWarnings("unchecked")
			Enumeration<Object> e_og = og.getAllChildren();
			while (e_og.hasMoreElements()) {
				Object o_og = e_og.nextElement();
				if(o_og != null && o_og instanceof Osteotomy.ControlPoint) {
					Osteotomy.ControlPoint controlPoint =	(Osteotomy.ControlPoint)o_og;
					if(SurgeryMath.rayIntersectsSphere(
							controlPoint.getControlPoint(),
							controlPoint.getRadius(),
							ray, eye_pos)) {
						controlPoint.pointPicked(true, isAltDown);
						return controlPoint;
					}
				}
			}
		}
		return null;
	}

	/**
	 * returns the surgical planes that have an id, keyed by that id
	 */
	public HashMap<Integer, 
	SurgeryPlane> getManualSurgicalPlanes() {
		// Hidden planes are included, since the child mask is not checked here.
		@SuppressWarnings("unchecked") 
		Enumeration<BranchGroup> e = m_SurgicalPlaneSwitch.getAllChildren();
		HashMap<Integer, SurgeryPlane> planes = 
		new HashMap<Integer, SurgeryPlane>();
		while (e.hasMoreElements()) {
			BranchGroup bg;
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				bg = (BranchGroup) o;
			} else {
				continue;
			}
			if(bg.getChild(0) == null ||
					!(bg.getChild(0) instanceof OrderedGroup)) continue;
			OrderedGroup og = (OrderedGroup) bg.getChild(0);
			@SuppressWarnings("unchecked")
			Enumeration<Object> e_og = og.getAllChildren();
			while (e_og.hasMoreElements()) {
				Object o_og = e_og.nextElement();
				if(o_og != null && o_og instanceof SurgeryPlane) {
					SurgeryPlane surgeryPlane = (SurgeryPlane)o_og;
					// Planes with id -1 are left out. If two planes share an id, the one met later
					// in child order replaces the earlier one in the map.
					if(surgeryPlane.getId() != -1) {
						planes.put(surgeryPlane.getId(), surgeryPlane);
					}
				}
			}
		}
		return planes;
	}

	/**
	 * returns the selected surgical plane
	 */
	public SurgeryPlane getSelectedSurgicalPlane() {
		// Returns the first selected plane in child order, hidden or not, or null when none is
		// selected.
		@SuppressWarnings("unchecked") 
		Enumeration<BranchGroup> e = m_SurgicalPlaneSwitch.getAllChildren();
		while (e.hasMoreElements()) {
			BranchGroup bg;
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				bg = (BranchGroup) o;
			} else {
				continue;
			}
			if(bg.getChild(0) == null ||
					!(bg.getChild(0) instanceof OrderedGroup)) continue;
			OrderedGroup og = (OrderedGroup) bg.getChild(0);
			@SuppressWarnings("unchecked")
			Enumeration<Object> e_og = og.getAllChildren();
			while (e_og.hasMoreElements()) {
				Object o_og = e_og.nextElement();
				if(o_og != null && o_og instanceof SurgeryPlane) {
					SurgeryPlane surgeryPlane = (SurgeryPlane)o_og;
					if(surgeryPlane.isSelected()) {
						return surgeryPlane;
					}
				}
			}
		}
		return null;
	}

	/**
	 * removes the given surgical plane
	 */
	public void removeSurgicalPlane(SurgeryPlane plane) {
		// The whole BranchGroup that holds the plane is detached from the switch. Only the first
		// branch holding an equal plane is removed; any further matches stay.
		@SuppressWarnings("unchecked") 
		Enumeration<BranchGroup> e = m_SurgicalPlaneSwitch.getAllChildren();
		while (e.hasMoreElements()) {
			BranchGroup bg;
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				bg = (BranchGroup) o;
			} else {
				continue;
			}
			if(bg.getChild(0) == null ||
					!(bg.getChild(0) instanceof OrderedGroup)) continue;
			OrderedGroup og = (OrderedGroup) bg.getChild(0);
			@SuppressWarnings("unchecked")
			Enumeration<Object> e_og = og.getAllChildren();
			while (e_og.hasMoreElements()) {
				Object o_og = e_og.nextElement();
				if(o_og != null && o_og instanceof SurgeryPlane) {
					SurgeryPlane surgeryPlane = (SurgeryPlane)o_og;
					if(surgeryPlane.equals(plane)) {
						m_SurgicalPlaneSwitch.removeChild(bg);
						return;
					}
				}
			}
		}
	}

	/**
	 * unselect all surgical plane
	 */
	public void unselectAllSurgicalPlanes() {
		// Hidden planes are unselected too, since the child mask is not checked here.
		@SuppressWarnings("unchecked") 
		Enumeration<BranchGroup> e = m_SurgicalPlaneSwitch.getAllChildren();
		ArrayList<SurgeryPlane> planes = 
		new ArrayList<SurgeryPlane>();
		while (e.hasMoreElements()) {
			BranchGroup bg;
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				bg = (BranchGroup) o;
			} else {
				continue;
			}
			if(bg.getChild(0) == null ||
					!(bg.getChild(0) instanceof OrderedGroup)) continue;
			OrderedGroup og = (OrderedGroup) bg.getChild(0);
			@SuppressWarnings("unchecked")
			Enumeration<Object> e_og = og.getAllChildren();
			while (e_og.hasMoreElements()) {
				Object o_og = e_og.nextElement();
				if(o_og != null && o_og instanceof SurgeryPlane) {
					SurgeryPlane surgeryPlane = (SurgeryPlane)o_og;
					surgeryPlane.setSelected(false);
				}
			}
		}
	}

	/**
	 * returns the overlays
	 */
	public ArrayList<Overlay> getOverlays() {
		// Only branches laid out as BranchGroup, then TransformGroup, then Shape3D with an Overlay
		// as user data are counted. This is the layout addOverlay builds. Hidden overlays are
		// returned as well.
		ArrayList<Overlay> overlays = new ArrayList<Overlay>();
		@SuppressWarnings("unchecked") 
		Enumeration<BranchGroup> e = 
		m_OverlaySwitch.getAllChildren();
		while (e.hasMoreElements()) {
			BranchGroup bg;
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				bg = (BranchGroup) o;
			} else {
				continue;
			}
			if(bg.getChild(0) == null ||
					!(bg.getChild(0) instanceof TransformGroup)) continue;
			TransformGroup tg = (TransformGroup) bg.getChild(0);
			if(tg.getChild(0) == null ||
					!(tg.getChild(0) instanceof Shape3D)) continue;
			Shape3D shape = (Shape3D) tg.getChild(0);
			if(shape.getUserData() == null ||
					!(shape.getUserData() instanceof Overlay)) continue;
			overlays.add((Overlay)shape.getUserData());
		}
		return overlays;
	}


	/**
	 * deletes the overlay from the CubeRenderer
	 */
	public void deleteOverlay(Overlay overlay) {
		@SuppressWarnings("unchecked") 
		Enumeration<BranchGroup> e = 
		m_OverlaySwitch.getAllChildren();
		while (e.hasMoreElements()) {
			BranchGroup bg;
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				bg = (BranchGroup) o;
			} else {
				continue;
			}	
			if(bg.getChild(0) == null ||
					!(bg.getChild(0) instanceof TransformGroup)) continue;
			TransformGroup tg = (TransformGroup) bg.getChild(0);
			if(tg.getChild(0) == null ||
					!(tg.getChild(0) instanceof Shape3D)) continue;
			Shape3D shape = (Shape3D) tg.getChild(0);
			if(shape.getUserData() == null ||
					!(shape.getUserData() instanceof Overlay)) continue;
			Overlay curOverlay = (Overlay)shape.getUserData();
			// Overlays are matched by their pf image id, not by identity. Every branch with that
			// id is removed, not only the first.
			if(curOverlay.getPfImageID() == overlay.getPfImageID()) {
				m_OverlaySwitch.removeChild(bg);
			}
		}

		System.runFinalization();
	}

	/**
	 * adds overlay
	 */
	public void addOverlay(SurfaceModel sm) {
		// Nothing is added while no image is available, so updateOverlay and deleteOverlay will
		// not find this overlay later.
		if(m_ImageController.imageAvailable()){
			RxLogWriter.LOG.error("CubeRenderer:addOverlay()");
			Overlay overlay = sm.getOverlay();
			Shape3D overlayShape = sm.getShape3D();
			// The overlay is kept as user data of the shape so that getOverlays, updateOverlay and
			// deleteOverlay can find it again by its pf image id.
			overlayShape.setUserData(overlay);

			TransformGroup tfxGrp = new TransformGroup();
			// Transform read and write rights are set before the group goes live, because
			// updateOverlay replaces this transform afterwards.
			tfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			tfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			tfxGrp.addChild(overlayShape);

			Transform3D tfx = ImageController.getProfaceToCbctTransform(sm, 
					m_ImageController.getCImage());
			tfxGrp.setTransform(tfx);

			BranchGroup bg = new BranchGroup();
			// Detach rights are needed so deleteOverlay can remove this branch from the live
			// switch.
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.setCapability(15);
			bg.setCapability(19);
			bg.addChild(tfxGrp);
			bg.compile();
			m_OverlaySwitch.addChild(bg);
			// The new branch gets a child mask bit at its index, set from the model's visibility.
			// The changed mask is written back with setChildMask so the switch uses it.
			int indexOfChild = 
				m_OverlaySwitch.indexOfChild(bg);
			BitSet mask = m_OverlaySwitch.getChildMask();
			mask.set(indexOfChild,sm.isVisible());
			m_OverlaySwitch.setChildMask(mask);
		}
	}

	/**
	 * updates the transform and visibility of the overlay
	 */
	public void updateOverlay(SurfaceModel sm) {
		Overlay overlay = sm.getOverlay();
		@SuppressWarnings("unchecked") 
		Enumeration<BranchGroup> e = 
		m_OverlaySwitch.getAllChildren();
		while (e.hasMoreElements()) {
			BranchGroup bg;
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				bg = (BranchGroup) o;
			} else {
				continue;
			}
			if(bg.getChild(0) == null ||
					!(bg.getChild(0) instanceof TransformGroup)) continue;
			TransformGroup tg = (TransformGroup) bg.getChild(0);
			if(tg.getChild(0) == null ||
					!(tg.getChild(0) instanceof Shape3D)) continue;
			Shape3D shape = (Shape3D) tg.getChild(0);
			if(shape.getUserData() == null ||
					!(shape.getUserData() instanceof Overlay)) continue;
			Overlay curOverlay = (Overlay)shape.getUserData();
			// Only the first overlay with a matching pf image id is updated. If none matches, the
			// call does nothing.
			if(curOverlay.getPfImageID() == overlay.getPfImageID()) {
				TransformGroup tfxGrp;
				// The transform is replaced only when the shape still hangs under a
				// TransformGroup. The visibility bit below is updated either way.
				if(shape.getParent() instanceof TransformGroup) {
					tfxGrp = (TransformGroup) shape.getParent();

					Transform3D tfx = ImageController.getProfaceToCbctTransform(sm, 
							m_ImageController.getCImage());
					tfxGrp.setTransform(tfx);
				}

				int indexOfChild = 
					m_OverlaySwitch.indexOfChild(bg);
				BitSet mask = m_OverlaySwitch.getChildMask();
				mask.set(indexOfChild,sm.isVisible());
				m_OverlaySwitch.setChildMask(mask);
				break;
			}
		}
	}


	Volume m_Volume;

	Switch coordSwitch;
	Switch voiBoxSwitch;

	Switch m_ExplorerPlaneSwitchX, m_ExplorerPlaneSwitchY, m_ExplorerPlaneSwitchZ;

	Switch m_SurgeryPlaneSwitchX, m_SurgeryPlaneSwitchY, m_SurgeryPlaneSwitchZ;

	Switch m_ComparePlaneSwitch;
	Switch m_PanoramicPlaneSwitch;
	Switch m_TMJPlaneSwitch;
	RxSwitch m_MeasurementSwitch;
	RxSwitch m_ImplantSwitch;
	RxSwitch m_ProModelScrewSwitch;
	Switch m_OverlaySwitch;

	RxSwitch m_NerveSwitch;
	RxSwitch m_RegionSwitch;

	private Switch m_JawSegmentationLimitingShapeSwitch;
	private Switch m_ReferenceCoordinateSwitch;
	private Switch m_RotationAxisSwitch;
	private Switch m_SurgicalPlaneSwitch;
	private Switch m_HorizontalPlaneSwitch;
	private Switch m_VerticalPlaneSwitch;
	private Switch m_CephPointSwitch;
	private Switch m_RootTipSwitch;
	private Switch m_AnatomicLandmarkAnnotationSwitch;
	private Switch m_RotationToolSwitch;
	private Switch m_SegmentSwitch;
	RxSwitch m_IOScanSwitch;
	RxSwitch m_ProModelImplantSwitch;
	RxSwitch m_ToothSwitch;
	RxSwitch m_JawsSwitch;
	RxSwitch m_MarkerSwitch;
	RxSwitch m_SurgicalSplintSwitch;

	Hashtable<Integer, NerveShape> m_Nerves = new Hashtable<Integer, NerveShape>();

	ToggleAttr coordSysAttr;
	ToggleAttr voiBoxAttr;

	boolean restorePending;
	private ImageController m_ImageController;
	private boolean m_ShowNerves;
	private boolean m_ShowMeasurements;
	String m_SelectedModule=null;


	/**
	 * makes a stl model file from the currently displayed Nerve shape 
	 */
	public void createNerveSTL() {
		try {
			// Only the first nerve yielded by the Hashtable enumeration is exported, and that
			// order is not insertion order. With no nerves nothing happens.
			Enumeration<NerveShape> e = m_Nerves.elements();
			if (e.hasMoreElements()) {
				NerveShape ns = e.nextElement();
				ns.getSTL();
			}
		} catch (Exception e) {
			// Failures are only logged, so callers get no sign that no file was made.
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * makes a stl model file from the currently displayed sagittal plane 
	 */
	public void createSagittalSTL() {
		try {
			m_SagittalPlane.getSTL();
		} catch (Exception e) {
			// Any exception, including one from a plane that is not yet set, is logged and not
			// passed on.
			RxLogWriter.LOG.catching(e);
		}
	}

	public void updateImage() {
		if((!m_Volume.hasData())) return;
	}

	/**
	 * returns {no java 3d objects to draw, a visible overlay exists}
	 */
	public boolean[] hasNoChildrenToDraw() {
		// Index 0 is true when nothing would be drawn. Index 1 is true when an enabled overlay
		// exists. An overlay counts as enabled only when getEnabled() returns 1.
		boolean nochildren      = true;
		boolean has_visible_overlays = false;
		ArrayList<Overlay> overlays = getOverlays();
		if(overlays != null) {
			for(Overlay overlay : overlays) {
				if(overlay.getEnabled() == 1) {
					nochildren = false;
					has_visible_overlays = true;
					break;
				}
			}
		}
		// a visible overlay is enough, the other nodes are not checked then
		if(!has_visible_overlays) {
		// The chain stops at the first node group found with something to show. The voi box counts
		// whenever its switch shows anything other than CHILD_NONE (-1).
		if(voiBoxSwitch.getWhichChild() != -1) {
			nochildren = false;
		}
		else if(m_ShowXPlane && 
				!m_ExplorerPlaneSwitchX.getChildMask().isEmpty()) {
			nochildren = false;
		} else if(m_ShowYPlane &&
				!m_ExplorerPlaneSwitchY.getChildMask().isEmpty()) {
			nochildren = false;
		} else if(m_ShowZPlane &&
				!m_ExplorerPlaneSwitchZ.getChildMask().isEmpty()) {
			nochildren = false;
		} else if(m_ShowSurgeryXPlane &&
				!m_SurgeryPlaneSwitchX.getChildMask().isEmpty()) {
			nochildren = false;
		} else if(m_ShowSurgeryYPlane &&
				!m_SurgeryPlaneSwitchY.getChildMask().isEmpty()) {
			nochildren = false;
		} else if(m_ShowSurgeryZPlane &&
				!m_SurgeryPlaneSwitchZ.getChildMask().isEmpty()) {
			nochildren = false;
		} else if((m_ShowSagittalPlane || 
				m_ShowAxialPAPlane ||
				m_ShowAxialCAPlane ||
				m_ShowCrossSecPlane ||
				m_ShowPanoramicPlane ) && 
				!m_PanoramicPlaneSwitch.getChildMask().isEmpty()) {
			nochildren = false;
		}
		else if((m_ShowTAPlane || 
				m_ShowPARPlane ||
				m_ShowPALPlane ||
				m_ShowCRPlane ||
				m_ShowCLPlane ) && 
				!m_TMJPlaneSwitch.getChildMask().isEmpty()) {
			nochildren = false;
		} else if((m_ShowCXPlane ||
				m_ShowCYPlane ||
				m_ShowCZPlane ) &&
				!m_ComparePlaneSwitch.getChildMask().isEmpty()) {
			nochildren = false;
		}	else if(m_MeasurementSwitch.hasVisibleChildren()) { 
			nochildren = false;
		} else if(m_RegionSwitch.hasVisibleChildren()) { 
			nochildren = false;
		} else if(m_NerveSwitch.hasVisibleChildren()) { 
			nochildren = false;
		}  else if(m_ImplantSwitch.hasVisibleChildren()) { 
			nochildren = false;
		} else if(m_ProModelScrewSwitch.hasVisibleChildren()) { 
			nochildren = false;
		} else if(m_IOScanSwitch.hasVisibleChildren()) { 
			nochildren = false;
		} else if(m_SurgicalSplintSwitch.hasVisibleChildren()) { 
			nochildren = false;
		}			
		else if(m_ProModelImplantSwitch.hasVisibleChildren()) { 
			nochildren = false;
		} else if(m_ToothSwitch.hasVisibleChildren()) { 
			nochildren = false;
		}else if(m_JawsSwitch.hasVisibleChildren()) { 
			nochildren = false;
		}else if(m_JawTrackingSphereSwitch.hasVisibleChildren()) { 
			nochildren = false;
		} else if(m_MarkerSwitch.hasVisibleChildren()) { 
			nochildren = false;
		} else if(m_JawSegmentationLimitingShapeSwitch.numChildren() > 0
				&& m_ShowJawSegmentationLimitingShapes) {
			nochildren = false;
		} else if(m_CephPointSwitch.numChildren() > 0
				&& m_ShowCephPoints) {
			nochildren = false;
		} else if(m_RootTipSwitch.numChildren() > 0
				&& m_ShowRootTips) {
			nochildren = false;
		} else if(m_AnatomicLandmarkAnnotationSwitch.numChildren() > 0
				&& m_ShowAnatomicLandmarkAnnotations) {
			nochildren = false;
		} else if(m_RotationToolSwitch.numChildren() > 0
				&& m_ShowRotationTool) {
			nochildren = false;
		} else if(m_SegmentSwitch.numChildren() > 0
				&& m_ShowSegments) {
			nochildren = false;
		} else if(m_SurgicalPlaneSwitch.numChildren() > 0
				&& m_ShowSurgicalPlanes) {
			nochildren = false;
		} else if(m_HorizontalPlaneSwitch.numChildren() > 0
				&& m_ShowHorizontalPlane) {
			nochildren = false;
		} else if(m_RotationAxisSwitch.numChildren() > 0
				&& m_ShowRotationAxis) {
			nochildren = false;
		} else if(m_VerticalPlaneSwitch.numChildren() > 0
				&& m_ShowVerticalPlane) {
			nochildren = false;
		} else if(m_ReferenceCoordinateSwitch.numChildren() > 0
				&& m_ShowReferenceCoordinateSystem) {
			nochildren = false;
		}
		}
		if(debug)
			RxLogWriter.LOG.error("CubeRenderer:hasNoChildrenTodraw no java 3d objects to draw? "+
					nochildren); 
		return new boolean[]{nochildren, has_visible_overlays};
	}

	/**
	 * checks whether the Jav3D canvas has any object to render
	 */
	public boolean hasVisibleObjects() {
		// True when an enabled overlay exists or any node group has something to show.
		final boolean visibleObj[] = hasNoChildrenToDraw();
		return !visibleObj[0];
	}

	/**
	 * updates the visiBILITY of the java 3D nodes
	 */
	public void updateSwitches() {
		long stime = System.nanoTime();
		// While a restore is pending, no switch is touched, so visibility stays as it was until
		// the restore ends.
		if(restorePending) return;
		// The coordinate system and the voi box are shown all or nothing, following their toggle
		// attributes.
		if(coordSysAttr.getValue()) {
			coordSwitch.setWhichChild(Switch.CHILD_ALL);
		} else {
			coordSwitch.setWhichChild(Switch.CHILD_NONE);
		}
		if(voiBoxAttr.getValue()) {
			voiBoxSwitch.setWhichChild(Switch.CHILD_ALL);
		} else {
			voiBoxSwitch.setWhichChild(Switch.CHILD_NONE);
		}

		// The other node groups are refreshed from their stored show flags and the selected
		// module.
		onShowMeasurements(m_ShowMeasurements, m_SelectedModule);
		onShowNerves(m_ShowNerves);
		onImplantVisibilityChange();
		onProModelScrewVisibilityChange();
		onIOScanVisibilityChange();
		onToothVisibilityChange();
		onJawSegmentationVisibilityChange();
		double time = System.nanoTime() - stime;
	}
}
