package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Color;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import torrotor.surgery.SurgeryPlane;
import torrotor.tools.RotationTool3D;
import sellemex.types.CBoneSegment;

// Show/hide switches and scene-graph updates for surgical planes, orientation planes,
// reference coordinates, rotation tools, cephalometric points, root tips and landmark annotations.
public class CubeRenderer extends Object implements VolRendListener, MouseBehaviorCallback {
	private Switch m_SurgicalPlaneSwitch;
	private Switch m_HorizontalPlaneSwitch;
	private Switch m_VerticalPlaneSwitch;
	private Switch m_ReferenceCoordinateSwitch;
	private Switch m_RotationAxisSwitch;
	private Switch m_CephPointSwitch;
	private Switch m_RootTipSwitch;
	private Switch m_AnatomicLandmarkAnnotationSwitch;
	private Switch m_RotationToolSwitch;
	private boolean m_ShowSurgicalPlanes = false;
	private boolean m_ShowHorizontalPlane = false;
	private boolean m_ShowVerticalPlane = false;
	private boolean m_ShowReferenceCoordinateSystem = false;
	private boolean m_ShowRotationAxis = false;
	private boolean m_ShowRotationTool = false;
	private boolean m_ShowAnatomicLandmarkAnnotations = false;
	protected boolean m_ShowCephPoints = false;
	protected boolean m_ShowRootTips = false;
	private boolean m_ShowMeasurementGrid = false;

	private TransformGroup m_RotationToolTransformGroup;
	private TransformGroup m_VerticalPlaneTransformGroup;
	private TransformGroup m_HorizontalPlaneTransformGroup;
	private TransformGroup m_ReferenceCoordinateTransformGroup;
	private TransformGroup m_SurgerySlicePlaneTransformGroup;

	private RotationTool3D m_RotationTool = null;
	private RotationTool3D m_ReferenceCoordinate = null;

	private SurgeryPlane m_HorizontalPlane;
	private SurgeryPlane m_VerticalPlane;

	public Canvas3D canvas;
	SimpleUniverse universe;

	ArrayList<BranchGroup> m_CephPointBranches = new ArrayList<>();
	ArrayList<BranchGroup> m_RootTipBranches = new ArrayList<>();
	ArrayList<BranchGroup> m_AnatomicLandmarkAnnotationBranches = new ArrayList<>();

	public double m_GuideOffsetX = 0;
	public double m_GuideOffsetY = 0;
	public double m_GuideOffsetZ = 0;

	/**
	 * Returns a new point on each call, so changing it does not move the offsets.
	 */
	public Point3d getGuideOffset() {
		return new Point3d(m_GuideOffsetX, m_GuideOffsetY, m_GuideOffsetZ);
	}

	/**
	 * The flag is stored even when the switch is missing or empty, so children attached later
	 * still get the right visibility.
	 */
	public void setShowRotationAxis(boolean on) {
		m_ShowRotationAxis = on;
		if (m_RotationAxisSwitch != null) {
			if (m_RotationAxisSwitch.numChildren() > 0) {
				BitSet mask = m_RotationAxisSwitch.getChildMask();
				mask.set(0, m_RotationAxisSwitch.numChildren(), m_ShowRotationAxis);
				m_RotationAxisSwitch.setChildMask(mask);
			}
		}
	}

	public void removeRotationAxis() {
		m_RotationAxisSwitch.removeAllChildren();
	}

	public void addRotationAxis(BranchGroup rotationAxis) {
		m_RotationAxisSwitch.addChild(rotationAxis);
	}

	/**
	 * Both orientation planes always share one visibility state here.
	 */
	public void setShowHeadOrientationPlanes(boolean on) {
		m_ShowHorizontalPlane = on;
		m_ShowVerticalPlane = on;
		setShowHorizontalOrientationPlane(m_ShowHorizontalPlane);
		setShowVerticalOrientationPlane(m_ShowVerticalPlane);
	}

	public void removeHorizontalPlane() {
		m_HorizontalPlaneTransformGroup.removeAllChildren();
		m_HorizontalPlaneTransformGroup.setTransform(new Transform3D());
	}

	public void removeVerticalPlane() {
		m_VerticalPlaneTransformGroup.removeAllChildren();
		m_VerticalPlaneTransformGroup.setTransform(new Transform3D());
	}

	public void addHorizontalPlane(Vector3d corner1, Vector3d corner2, Vector3d corner3, Vector3d corner4) {
		m_HorizontalPlane = new SurgeryPlane(corner1, corner2, corner3, corner4, false, Color.WHITE, 0.5F);
		BranchGroup bg = new BranchGroup();
		bg.setCapability(17);
		bg.setCapability(14);
		bg.setCapability(12);
		bg.setCapability(13);
		bg.addChild(m_HorizontalPlane);
		// Clearing after the new plane is built also resets the group transform to identity. Any
		// earlier updateHorizontalPlaneTransform is lost and must be applied again after adding.
		removeHorizontalPlane();
		m_HorizontalPlaneTransformGroup.addChild(bg);
	}

	public void addVerticalPlane(Vector3d corner1, Vector3d corner2, Vector3d corner3, Vector3d corner4) {
		m_VerticalPlane = new SurgeryPlane(corner1, corner2, corner3, corner4, false, Color.WHITE, 0.5F);
		BranchGroup bg = new BranchGroup();
		bg.setCapability(17);
		bg.setCapability(14);
		bg.setCapability(12);
		bg.setCapability(13);
		bg.addChild(m_VerticalPlane);
		// As with the horizontal plane, this resets the transform to identity, so the caller must
		// reapply updateVerticalPlaneTransform.
		removeVerticalPlane();
		m_VerticalPlaneTransformGroup.addChild(bg);
	}

	/**
	 * Unlike the other setters, this does not store the flag. Only setShowHeadOrientationPlanes
	 * records m_ShowHorizontalPlane.
	 */
	public void setShowHorizontalOrientationPlane(boolean on) {
		if (m_HorizontalPlaneSwitch != null) {
			if (m_HorizontalPlaneSwitch.numChildren() > 0) {
				BitSet mask = m_HorizontalPlaneSwitch.getChildMask();
				mask.set(0, m_HorizontalPlaneSwitch.numChildren(), on);
				m_HorizontalPlaneSwitch.setChildMask(mask);
			}
		}
	}

	public void setShowVerticalOrientationPlane(boolean on) {
		if (m_VerticalPlaneSwitch != null) {
			if (m_VerticalPlaneSwitch.numChildren() > 0) {
				BitSet mask = m_VerticalPlaneSwitch.getChildMask();
				mask.set(0, m_VerticalPlaneSwitch.numChildren(), on);
				m_VerticalPlaneSwitch.setChildMask(mask);
			}
		}
	}

	public SurgeryPlane getHorizontalPlane() {
		return m_HorizontalPlane;
	}

	public SurgeryPlane getVerticalPlane() {
		return m_VerticalPlane;
	}

	public void updateVerticalPlaneTransform(Matrix4d tfx) {
		m_VerticalPlaneTransformGroup.setTransform(new Transform3D(tfx));
	}

	public void updateHorizontalPlaneTransform(Matrix4d tfx) {
		m_HorizontalPlaneTransformGroup.setTransform(new Transform3D(tfx));
	}

	public void setShowCephalometricPoints(boolean on) {
		m_ShowCephPoints = on;
		if (m_CephPointSwitch != null) {
			if (m_CephPointSwitch.numChildren() > 0) {
				BitSet mask = m_CephPointSwitch.getChildMask();
				mask.set(0, m_CephPointSwitch.numChildren(), m_ShowCephPoints);
				m_CephPointSwitch.setChildMask(mask);
			}
		}
	}

	public void updateCephPoints(ArrayList<BranchGroup> branches) {
		m_CephPointSwitch.removeAllChildren();
		// The caller's list is kept as given, not copied.
		m_CephPointBranches = branches;
		attachCephPoints();
	}

	/**
	 * Each new child's mask bit takes the current m_ShowCephPoints. Because updateCephPoints
	 * clears the switch first, the indices run from 0.
	 */
	private void attachCephPoints() {
		BitSet mask = m_CephPointSwitch.getChildMask();
		for (BranchGroup bg : m_CephPointBranches) {
			m_CephPointSwitch.addChild(bg);
			int index = m_CephPointSwitch.indexOfChild(bg);
			if (index >= 0) {
				mask.set(index, m_ShowCephPoints);
			}
		}
		m_CephPointSwitch.setChildMask(mask);
	}

	public void setShowRootTips(boolean on) {
		m_ShowRootTips = on;
		if (m_RootTipSwitch != null) {
			if (m_RootTipSwitch.numChildren() > 0) {
				BitSet mask = m_RootTipSwitch.getChildMask();
				mask.set(0, m_RootTipSwitch.numChildren(), m_ShowRootTips);
				m_RootTipSwitch.setChildMask(mask);
			}
		}
	}

	public void updateRootTips(ArrayList<BranchGroup> branches) {
		m_RootTipSwitch.removeAllChildren();
		m_RootTipBranches = branches;
		attachRootTips();
	}

	/**
	 * New children take m_ShowRootTips. Bits are set one index at a time, matching the order of
	 * m_RootTipBranches.
	 */
	private void attachRootTips() {
		BitSet mask = m_RootTipSwitch.getChildMask();
		for (BranchGroup bg : m_RootTipBranches) {
			m_RootTipSwitch.addChild(bg);
			int index = m_RootTipSwitch.indexOfChild(bg);
			if (index >= 0) {
				mask.set(index, m_ShowRootTips);
			}
		}
		m_RootTipSwitch.setChildMask(mask);
	}

	public void setShowAnatomicLandmarkAnnotation(boolean on) {
		m_ShowAnatomicLandmarkAnnotations = on;
		if (m_AnatomicLandmarkAnnotationSwitch != null) {
			if (m_AnatomicLandmarkAnnotationSwitch.numChildren() > 0) {
				BitSet mask = m_AnatomicLandmarkAnnotationSwitch.getChildMask();
				mask.set(0, m_AnatomicLandmarkAnnotationSwitch.numChildren(), m_ShowAnatomicLandmarkAnnotations);
				m_AnatomicLandmarkAnnotationSwitch.setChildMask(mask);
			}
		}
	}

	public void updateAnatomicLandmarkAnnotations(ArrayList<BranchGroup> branches) {
		m_AnatomicLandmarkAnnotationSwitch.removeAllChildren();
		m_AnatomicLandmarkAnnotationBranches = branches;
		attachAnatomicLandmarkAnnotations();
	}

	/**
	 * New children take m_ShowAnatomicLandmarkAnnotations, so a later update keeps the last
	 * show/hide choice.
	 */
	private void attachAnatomicLandmarkAnnotations() {
		BitSet mask = m_AnatomicLandmarkAnnotationSwitch.getChildMask();
		boolean changed = false;
		for (BranchGroup bg : m_AnatomicLandmarkAnnotationBranches) {
			m_AnatomicLandmarkAnnotationSwitch.addChild(bg);
			int index = m_AnatomicLandmarkAnnotationSwitch.indexOfChild(bg);
			if (index >= 0) {
				mask.set(index, m_ShowAnatomicLandmarkAnnotations);
			}
		}
		m_AnatomicLandmarkAnnotationSwitch.setChildMask(mask);
	}

	public void setShowSurgeryRotationTool(boolean on) {
		m_ShowRotationTool = on;
		if (m_RotationTool == null) {
			float lineLength = 45.5F;
			float radius = 35F;
			m_RotationTool = new RotationTool3D(m_RotationToolTransformGroup, canvas.getView(), canvas, universe
					.getViewingPlatform().getViewPlatformTransform(), lineLength, radius, true, true, false);
			m_RotationToolTransformGroup.addChild(m_RotationTool);
		}
		if (m_RotationToolSwitch != null) {
			if (m_RotationToolSwitch.numChildren() > 0) {
				BitSet mask = m_RotationToolSwitch.getChildMask();
				mask.set(0, m_RotationToolSwitch.numChildren(), m_ShowRotationTool);
				m_RotationToolSwitch.setChildMask(mask);
			}
		}
	}

	public RotationTool3D getRotationTool() {
		// The tool is built on first use, with the same 45.5 line length and 35 radius as in
		// setShowSurgeryRotationTool, so whichever method runs first creates it.
		if (m_RotationTool == null) {
			float lineLength = 45.5F;
			float radius = 35F;
			m_RotationTool = new RotationTool3D(m_RotationToolTransformGroup, canvas.getView(), canvas, universe
					.getViewingPlatform().getViewPlatformTransform(), lineLength, radius, true, true, false);
			m_RotationToolTransformGroup.addChild(m_RotationTool);
		}
		// The rotation-tool transform group must already be a child of this switch. Otherwise
		// indexOfChild gives -1 and the BitSet lookup throws. The tool is returned only while its
		// switch bit is on; a hidden tool yields null even after being created above.
		int child = m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup);
		if ((m_RotationToolSwitch.getChildMask()).get(child)) {
			return m_RotationTool;
		} else {
			return null;
		}
	}

	public void updateRotationTool(Matrix4d rotationCenter, boolean show) {
		// A null center leaves both the transform and the visibility mask untouched.
		if (rotationCenter == null)
			return;
		Transform3D tfx = new Transform3D(rotationCenter);
		m_RotationToolTransformGroup.setTransform(tfx);
		BitSet mask = m_RotationToolSwitch.getChildMask();
		// Visibility comes from m_ShowRotationTool, so only setShowSurgeryRotationTool changes it.
		mask.set(m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup), m_ShowRotationTool);
		m_RotationToolSwitch.setChildMask(mask);
	}

	public void setShowSurgicalPlanes(boolean on) {
		m_ShowSurgicalPlanes = on;
		if (m_SurgicalPlaneSwitch != null) {
			if (m_SurgicalPlaneSwitch.numChildren() > 0) {
				BitSet mask = m_SurgicalPlaneSwitch.getChildMask();
				mask.set(0, m_SurgicalPlaneSwitch.numChildren(), m_ShowSurgicalPlanes);
				m_SurgicalPlaneSwitch.setChildMask(mask);
			}
		}
	}

	public void removeSurgicalPlanes() {
		m_SurgicalPlaneSwitch.removeAllChildren();
	}

	public void addPlane(Vector3d corner1, Vector3d corner2, Vector3d corner3, Vector3d corner4) {
		SurgeryPlane plane = new SurgeryPlane(searchNextUnusedPlaneIndex(), corner1, corner2, corner3, corner4, false,
				null, 0.5F);
		OrderedGroup og = new OrderedGroup();
		og.addChild(plane);
		BranchGroup bg = new BranchGroup();
		bg.setCapability(17);
		bg.setCapability(14);
		bg.setCapability(12);
		bg.setCapability(13);
		bg.addChild(og);
		m_SurgicalPlaneSwitch.addChild(bg);
		// Turning the switch on after adding makes the new plane visible. It also re-shows every
		// other surgical plane that was hidden.
		setShowSurgicalPlanes(true);
	}

	/**
	 * Returns the smallest key from 1 upward that is not in getManualSurgicalPlanes. The key scan
	 * restarts after each hit. For example, keys {1, 2, 4} give 3, and no keys give 1.
	 */
	private int searchNextUnusedPlaneIndex() {
		int index = 1;
		boolean newIndexFound = false;
		do {
			boolean alreadyExists = false;
			HashMap<Integer, SurgeryPlane> planes = getManualSurgicalPlanes();
			for (Integer key : planes.keySet()) {
				if (key.intValue() == index) {
					alreadyExists = true;
					++index;
					break;
				}
			}
			if (!alreadyExists)
				newIndexFound = true;
		} while (!newIndexFound);
		return index;
	}

	public void setShowSurgeryReferenceCoordinate(CBoneSegment rootSegment, boolean show) {
		// The tool is created once, and only when a root segment is given. Its transform is set
		// first so it appears at the segment's reference center. With a null segment, only the
		// visibility bit below changes.
		if (m_ReferenceCoordinate == null && rootSegment != null) {
			updateSurgeryReferenceCoordinate(rootSegment);// first update the transform
			float lineLength = 58.5F;
			float radius = 45F;
			m_ReferenceCoordinate = new RotationTool3D(m_ReferenceCoordinateTransformGroup, canvas.getView(), canvas,
					universe.getViewingPlatform().getViewPlatformTransform(), lineLength, radius, true, true, false);
			m_ReferenceCoordinate.setCapability(17);
			m_ReferenceCoordinateTransformGroup.addChild(m_ReferenceCoordinate);
		}
		m_ShowReferenceCoordinateSystem = show;
		// The reference transform group must be a child of this switch. Otherwise indexOfChild
		// gives -1 and BitSet.set throws.
		BitSet mask = m_ReferenceCoordinateSwitch.getChildMask();
		mask.set(m_ReferenceCoordinateSwitch.indexOfChild(m_ReferenceCoordinateTransformGroup),
				m_ShowReferenceCoordinateSystem);
		m_ReferenceCoordinateSwitch.setChildMask(mask);
	}

	public void removeRefCoordinate() {
		m_ReferenceCoordinateTransformGroup.removeAllChildren();
	}

	/**
	 * The result is a pure translation to the segment's reference center with no rotation.
	 */
	public void updateSurgeryReferenceCoordinate(CBoneSegment rootSegment) {
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		mat.setTranslation(rootSegment.getCenterOfReferenceCoordinate());
		m_ReferenceCoordinateTransformGroup.setTransform(new Transform3D(mat));
	}

	/**
	 * Reads back whatever was last set on the group, or identity if it was never set.
	 */
	public Matrix4d getSurgeryReferenceCoordinateTransform() {
		Transform3D tfx = new Transform3D();
		m_ReferenceCoordinateTransformGroup.getTransform(tfx);
		Matrix4d mat = new Matrix4d();
		tfx.get(mat);
		return mat;
	}

	/**
	 * This only stores the flag; no scene-graph node changes here.
	 */
	public void setShowMeasurementGrid(boolean value) {
		m_ShowMeasurementGrid = value;
	}

	public boolean getShowMeasurementGrid() {
		return m_ShowMeasurementGrid;
	}

	public void updateSurgerySlicePlanesTransform(CBoneSegment rootSegment) {
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		// Without a head orientation, the slice planes fall back to the identity transform.
		if (rootSegment.getHeadOrientationInWorld() != null) {
			mat.set(rootSegment.getHeadOrientationInWorld());
		}
		m_SurgerySlicePlaneTransformGroup.setTransform(new Transform3D(mat));
	}
}
