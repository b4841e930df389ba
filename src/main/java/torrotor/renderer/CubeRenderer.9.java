package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.universe.SimpleUniverse;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Material;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import torrotor.surgery.SurgeryPlane;

import ralradex.tools.RxLogWriter;

/**
 * Builds the Java 3D switch branches for the 3D view, each wrapped in a compiled BranchGroup. It
 * also relays eye point changes to the 2D axis renderer.
 */
public class CubeRenderer implements VolRendListener, MouseBehaviorCallback {

	Axis2DRenderer m_Axis2DRenderer;
	Switch coordSwitch;
	Switch voiBoxSwitch;
	RxSwitch m_ImplantSwitch;
	RxSwitch m_ProModelScrewSwitch;
	Switch m_ExplorerPlaneSwitchX;
	Switch m_ExplorerPlaneSwitchY;
	Switch m_ExplorerPlaneSwitchZ;
	Switch m_SurgeryPlaneSwitchX;
	Switch m_SurgeryPlaneSwitchY;
	Switch m_SurgeryPlaneSwitchZ;
	Switch m_ComparePlaneSwitch;
	Switch m_PanoramicPlaneSwitch;
	RxSwitch m_MeasurementSwitch;
	RxSwitch m_NerveSwitch;
	Switch m_OverlaySwitch;
	RxSwitch m_RegionSwitch;
	public Switch m_STLImportSwitch;
	RxSwitch m_IOScanSwitch;
	RxSwitch m_SurgicalSplintSwitch;
	RxSwitch m_ProModelImplantSwitch;
	RxSwitch m_ToothSwitch;
	RxSwitch m_JawsSwitch;
	RxSwitch m_MarkerSwitch;
	private Switch m_JawSegmentationLimitingShapeSwitch;
	private Switch m_SurgicalPlaneSwitch;
	private Switch m_HorizontalPlaneSwitch;
	private Switch m_VerticalPlaneSwitch;
	private Switch m_ReferenceCoordinateSwitch;
	private Switch m_RotationAxisSwitch;
	private Switch m_CephPointSwitch;
	private Switch m_RootTipSwitch;
	private Switch m_AnatomicLandmarkAnnotationSwitch;
	private Switch m_RotationToolSwitch;
	private Switch m_SegmentSwitch;
	private TransformGroup m_VerticalPlaneTransformGroup;
	private TransformGroup m_HorizontalPlaneTransformGroup;
	private TransformGroup m_ReferenceCoordinateTransformGroup;
	public ArrayList<TransformGroup> m_MarkerSphereTransformGroups;
	RxSwitch m_JawTrackingSphereSwitch;

	/*
	 * m_MarkerTypes: 0: Sphere 1: Cylinder otherwise: Box
	 */
	public TransformGroup m_MarkerGroups[] = new TransformGroup[10];
	/**
	 * Indexed in step with m_MarkerGroups, so it needs an entry for each of the 10 groups. The
	 * pattern repeats sphere, cylinder, box, so marker 4 is a cylinder.
	 */
	public static int m_MarkerTypes[] = new int[] { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };

	TransformGroup objectGroup; // Link API-3D-objects to a TransformGroup
	Group staticAttachGroup;
	Group m_DynamicAttachGroup;
	SimpleUniverse universe;

	public boolean m_ShowJawSegmentationLimitingShapes = false;

	public BranchGroup createJawSegmentationLimitingShapeBranchGP() {
		// CHILD_MASK with an empty BitSet starts every child hidden until its bit is set.
		m_JawSegmentationLimitingShapeSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_JawSegmentationLimitingShapeSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_JawSegmentationLimitingShapeSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_JawSegmentationLimitingShapeSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_JawSegmentationLimitingShapeSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawSegmentationLimitingShapeSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawSegmentationLimitingShapeSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_JawSegmentationLimitingShapeSwitch.setName("CubeRenderer:m_OcclusionPlaneSwitch");

		BranchGroup root = new BranchGroup();
		root.addChild(m_JawSegmentationLimitingShapeSwitch);
		// Java 3D accepts capability changes only before a node is compiled or live, so all
		// capabilities above must be set before this call. Adding one later means moving it above
		// here.
		root.compile();
		return root;
	}

	public void setShowJawSegmentationLimitingShapes(boolean on) {
		m_ShowJawSegmentationLimitingShapes = on;
		// With no switch or no children, only the flag is stored.
		if (m_JawSegmentationLimitingShapeSwitch != null && m_JawSegmentationLimitingShapeSwitch.numChildren() > 0) {
			BitSet mask = m_JawSegmentationLimitingShapeSwitch.getChildMask();
			// Covers only the children present now; shapes added later are not covered by this
			// call and show or hide by whatever bit they get.
			mask.set(0, m_JawSegmentationLimitingShapeSwitch.numChildren(), m_ShowJawSegmentationLimitingShapes);
			m_JawSegmentationLimitingShapeSwitch.setChildMask(mask);
		}
	}
	
	public void removeJawSegmentationLimitingShapes() {
		if (m_JawSegmentationLimitingShapeSwitch != null) {
			m_JawSegmentationLimitingShapeSwitch.removeAllChildren();
		}
	}

	public BranchGroup createRotationAxisBranchGP() {
		m_RotationAxisSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_RotationAxisSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_RotationAxisSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_RotationAxisSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_RotationAxisSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_RotationAxisSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_RotationAxisSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_RotationAxisSwitch.setName("CubeRenderer:m_RotatioAxisSwitch");

		BranchGroup root = new BranchGroup();
		root.addChild(m_RotationAxisSwitch);
		root.compile();
		return root;
	}

	public BranchGroup createHorizontalPlaneBranchGP() {
		m_HorizontalPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_HorizontalPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_HorizontalPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_HorizontalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_HorizontalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_HorizontalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_HorizontalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_HorizontalPlaneSwitch.setName("CubeRenderer:m_HorizontalPlaneSwitch");

		m_HorizontalPlaneTransformGroup = new TransformGroup();
		m_HorizontalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_HorizontalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_HorizontalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_HorizontalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		m_HorizontalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		m_HorizontalPlaneSwitch.addChild(m_HorizontalPlaneTransformGroup);

		// The plane's transform group starts hidden; showing it needs its bit set in the child
		// mask.
		BitSet mask = m_HorizontalPlaneSwitch.getChildMask();
		int index = m_HorizontalPlaneSwitch.indexOfChild(m_HorizontalPlaneTransformGroup);
		mask.set(index, false);
		m_HorizontalPlaneSwitch.setChildMask(mask);

		BranchGroup root = new BranchGroup();
		root.addChild(m_HorizontalPlaneSwitch);
		root.compile();
		return root;
	}

	public BranchGroup createVerticalPlaneBranchGP() {
		m_VerticalPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_VerticalPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_VerticalPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_VerticalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_VerticalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_VerticalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_VerticalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_VerticalPlaneSwitch.setName("CubeRenderer:m_VerticalPlaneSwitch");

		m_VerticalPlaneTransformGroup = new TransformGroup();
		m_VerticalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_VerticalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_VerticalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_VerticalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		m_VerticalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		m_VerticalPlaneSwitch.addChild(m_VerticalPlaneTransformGroup);

		BitSet mask = m_VerticalPlaneSwitch.getChildMask();
		int index = m_VerticalPlaneSwitch.indexOfChild(m_VerticalPlaneTransformGroup);
		mask.set(index, false);
		m_VerticalPlaneSwitch.setChildMask(mask);

		BranchGroup root = new BranchGroup();
		root.addChild(m_VerticalPlaneSwitch);
		root.compile();
		return root;
	}

	public BranchGroup createSurgeryReferenceCoordinateBranchGP() {
		m_ReferenceCoordinateSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_ReferenceCoordinateSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_ReferenceCoordinateSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_ReferenceCoordinateSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_ReferenceCoordinateSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ReferenceCoordinateSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ReferenceCoordinateSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_ReferenceCoordinateSwitch.setName("CubeRenderer:m_ReferenceCoordinateSwitch");

		m_ReferenceCoordinateTransformGroup = new TransformGroup();
		m_ReferenceCoordinateTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_ReferenceCoordinateTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_ReferenceCoordinateTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_ReferenceCoordinateTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		m_ReferenceCoordinateTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		m_ReferenceCoordinateSwitch.addChild(m_ReferenceCoordinateTransformGroup);

		BitSet mask = m_ReferenceCoordinateSwitch.getChildMask();
		int index = m_ReferenceCoordinateSwitch.indexOfChild(m_ReferenceCoordinateTransformGroup);
		mask.set(index, false);
		m_ReferenceCoordinateSwitch.setChildMask(mask);

		BranchGroup root = new BranchGroup();
		root.addChild(m_ReferenceCoordinateSwitch);
		root.compile();
		return root;
	}

	private SurgeryPlane m_CurrentSurgeryPlane;

	/*
	 * collect a plane's points
	 */

	public ArrayList<Point3d> addPlanePoint(Point3d v) {
		if (m_CurrentSurgeryPlane == null) {
		}
		// A non-null result ends collection for the current plane, and the field is cleared.
		ArrayList<Point3d> points = m_CurrentSurgeryPlane.addPlanePoint(v);
		if (points != null)
			m_CurrentSurgeryPlane = null;
		return points;
	}

	public BranchGroup createJawBranchGP() {

		m_JawsSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
		m_JawsSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_JawsSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_JawsSwitch.setName("CubeRenderer:m_JawSwitch");

		BranchGroup root = new BranchGroup();
		root.addChild(m_JawsSwitch);
		root.compile();
		return root;
	}

	public BranchGroup createMarkerBranchGP() {

		m_MarkerSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
		m_MarkerSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_MarkerSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_MarkerSwitch.setName("CubeRenderer:m_MarkerSwitch");

		BranchGroup root = new BranchGroup();
		root.addChild(m_MarkerSwitch);
		root.compile();
		return root;
	}

	public BranchGroup createRegionBranchGP() {

		m_RegionSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
		// CHILD_ALL overrides the child mask, so every region child is drawn whatever bits the
		// mask holds.
		m_RegionSwitch.setWhichChild(Switch.CHILD_ALL);

		m_RegionSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_RegionSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_RegionSwitch.setName("CubeRenderer:m_RegionSwitch");

		BranchGroup root = new BranchGroup();
		root.addChild(m_RegionSwitch);
		root.compile();
		return root;
	}

	/*
	 * Markers shown with imported models
	 */
	public BranchGroup createSTLImportBranchGP() {

		// Builds the 10 marker groups before the switch exists; the colour and shape for marker i
		// come from row i of the two tables.
		for (int i = 0; i < m_MarkerGroups.length; i++) {
			m_MarkerGroups[i] = new TransformGroup();
			// Let TransformGroup allow us to change the Transform3D
			m_MarkerGroups[i].setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			m_MarkerGroups[i].setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
			m_MarkerGroups[i].setCapability(TransformGroup.ALLOW_CHILDREN_READ);
			m_MarkerGroups[i].setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

			Appearance appearance = ControlledShape3D.createAppearance(m_MarkerColors[i][0], m_MarkerColors[i][1],
					m_MarkerColors[i][2]);
			Primitive sp;
			if (m_MarkerTypes[i] == 0)
				sp = new Sphere(1.5f);
			else if (m_MarkerTypes[i] == 1)
				sp = new Cylinder(1.5f, 3.0f);
			else
				sp = new Box();
			sp.setAppearance(appearance);

			Transform3D tf = new Transform3D();
			// A zero translation puts every marker at the origin of its parent until its transform
			// is rewritten.
			tf.setTranslation(new Vector3d(0, 0, 0));
			m_MarkerGroups[i].setTransform(tf);

			BranchGroup bg = new BranchGroup();
			// Detachable, so the marker's shape can be removed from the live graph later.
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.addChild(sp);
			m_MarkerGroups[i].addChild(bg);
		}

		// No capabilities are set on these marker groups' switch name; its empty mask keeps all
		// markers hidden until bits are set.
		m_STLImportSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_STLImportSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_STLImportSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

		BranchGroup root = new BranchGroup();
		root.addChild(m_STLImportSwitch);

		// Added in array order, so switch child index i is marker i; mask bits follow the same
		// numbering.
		for (int i = 0; i < m_MarkerGroups.length; i++) {
			m_STLImportSwitch.addChild(m_MarkerGroups[i]);
		}

		// Compiled only after the markers are attached.
		root.compile();
		return root;
	}

	/**
	 * Call createMarkerSphereBranchGP first; until then the switch and the list are null and this
	 * throws.
	 */
	public void addTrackingMarkerSphere(Point3d point, boolean isUpper) {
		Transform3D t = new Transform3D();
		Vector3f v = new Vector3f(point);
		t.setTranslation(v);

		TransformGroup pointTransformGroup = new TransformGroup();
		pointTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

		Color3f color = new Color3f(0f, 0.22f, 0.22f); // cyan
		// Upper spheres are purple; lower ones keep the cyan tone.
		if (isUpper)
			color = new Color3f(0.4f, 0f, 0.4f); // purple (magenta)

		Appearance pointAppearance = new Appearance();
		Material material = new Material();
		material.setDiffuseColor(color);
		material.setSpecularColor(color);
		material.setShininess(0.5f);
		pointAppearance.setMaterial(material);

		// Radius 7, much larger than the 1.5 of the imported-model markers.
		Primitive sp = new Sphere(7);
		sp.setAppearance(pointAppearance);
		pointTransformGroup.setTransform(t);

		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(sp);
		pointTransformGroup.addChild(bg);

		BranchGroup bg2 = new BranchGroup();
		bg2.setCapability(BranchGroup.ALLOW_DETACH);
		bg2.addChild(pointTransformGroup);

		// A live scene graph only accepts BranchGroup children, so each sphere is wrapped in a
		// detachable BranchGroup before being added to the switch.
		m_JawTrackingSphereSwitch.addChild(bg2);
		// Entry i of this list is the transform group under child i of m_JawTrackingSphereSwitch;
		// both are filled and cleared together and must stay in step.
		m_MarkerSphereTransformGroups.add(pointTransformGroup);

		BitSet mask = m_JawTrackingSphereSwitch.getChildMask();
		// Sets every bit up to the child count, so adding one sphere also makes all earlier
		// spheres visible again, not just the new one.
		mask.set(0, m_JawTrackingSphereSwitch.numChildren());
		m_JawTrackingSphereSwitch.setChildMask(mask);

	}

	/**
	 * Requires createMarkerSphereBranchGP to have run. Clears the switch children and the
	 * transform list together so their indexes stay matched.
	 */
	public void removeTrackingMarkerSpheres() {
		m_JawTrackingSphereSwitch.removeAllChildren();
		m_MarkerSphereTransformGroups.clear();
	}

	public BranchGroup createMarkerSphereBranchGP() {
		m_MarkerSphereTransformGroups = new ArrayList<TransformGroup>();
		m_JawTrackingSphereSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
		m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_JawTrackingSphereSwitch.setName("CubeRenderer:m_MarkerSphereSwitch");

		BranchGroup root = new BranchGroup();
		root.addChild(m_JawTrackingSphereSwitch);
		root.compile();
		return root;
	}

	/**
	 * Removes children from index 0 one by one until both attach groups are empty.
	 */
	private void clearAttach() {
		while (staticAttachGroup.numChildren() > 0)
			staticAttachGroup.removeChild(0);
		while (m_DynamicAttachGroup.numChildren() > 0)
			m_DynamicAttachGroup.removeChild(0);
	}

	// Callback used by the MouseBehavior interface
	@Override
	public void transformChanged(int type, Transform3D xform) {
		// Mouse moves and volume-renderer updates both end in the same eye point update of the 2D
		// axis.
		m_Axis2DRenderer.eyePtChanged(getCurrentEyePoint());
	}

	// Callback used by the VolRend interface
	@Override
	public void eyePtChanged() {
		m_Axis2DRenderer.eyePtChanged(getCurrentEyePoint());
	}

	/**
	 * Transforming the origin yields the translation of the view platform. For example, a platform
	 * at (0,0,10) gives an eye point of (0,0,10).
	 */
	private Point3d getCurrentEyePoint() {
		Transform3D viewTrans = new Transform3D();

		universe.getViewingPlatform().getViewPlatformTransform().getTransform(viewTrans);
		Point3d eyePnt = new Point3d();
		viewTrans.transform(eyePnt);

		return eyePnt;
	}

	// Callback used by the VolRend interface
	@Override
	public double calcRenderSize() {
		return 0;
	}

	/**
	 * The switch getters return null until the matching create method has run.
	 */
	public Switch getCoordSwitch() {
		return this.coordSwitch;
	}

	public Switch getVOIBoxSwitch() {
		return this.voiBoxSwitch;
	}

	public Switch getImplantSwitch() {
		return m_ImplantSwitch;
	}

	public Switch getProModelScrewSwitch() {
		return m_ProModelScrewSwitch;
	}

	public Switch getRotationToolSwitch() {
		return m_RotationToolSwitch;
	}

	public Switch getSegmentSwitch() {
		return m_SegmentSwitch;
	}

	public Switch getSurgicalPlaneSwitch() {
		return m_SurgicalPlaneSwitch;
	}

	public Switch getJawSegmentationLimitingShapeSwitch() {
		return m_JawSegmentationLimitingShapeSwitch;
	}

	public Switch getCephPointSwitch() {
		return m_CephPointSwitch;
	}

	public Switch getRootTipSwitch() {
		return m_RootTipSwitch;
	}

	public Switch getAnatomicLandmarkAnnotationSwitch() {
		return m_AnatomicLandmarkAnnotationSwitch;
	}

	public Switch getHorizontalPlaneSwitch() {
		return m_HorizontalPlaneSwitch;
	}

	public Switch getVerticalPlaneSwitch() {
		return m_VerticalPlaneSwitch;
	}

	public Switch getRotationAxisSwitch() {
		return m_RotationAxisSwitch;
	}

	public Switch getRefCoordinateSwitch() {
		return m_ReferenceCoordinateSwitch;
	}

	public Switch getIOScanSwitch() {
		return m_IOScanSwitch;
	}

	public Switch getSurgicalSplintSwitch() {
		return m_SurgicalSplintSwitch;
	}

	public Switch getProModelImplantSwitch() {
		return m_ProModelImplantSwitch;
	}

	public Switch getToothSwitch() {
		return m_ToothSwitch;
	}

	public Switch getJawSwitch() {
		return m_JawsSwitch;
	}

	public Switch getMarkerSwitch() {
		return m_MarkerSwitch;
	}

	public Switch getJawTrackingSphereSwitch() {
		return m_JawTrackingSphereSwitch;
	}

	public Switch getRegionSwitch() {
		return m_RegionSwitch;
	}

	public Switch getExplorerSwitchX() {
		return this.m_ExplorerPlaneSwitchX;
	}

	public Switch getExplorerSwitchY() {
		return this.m_ExplorerPlaneSwitchY;
	}

	public Switch getExplorerSwitchZ() {
		return this.m_ExplorerPlaneSwitchZ;
	}

	public Switch getSurgerySwitchX() {
		return this.m_SurgeryPlaneSwitchX;
	}

	public Switch getSurgerySwitchY() {
		return this.m_SurgeryPlaneSwitchY;
	}

	public Switch getSurgerySwitchZ() {
		return this.m_SurgeryPlaneSwitchZ;
	}

	public Switch getCompareSwitch() {
		return this.m_ComparePlaneSwitch;
	}

	public Switch getPanoramicSwitch() {
		return this.m_PanoramicPlaneSwitch;
	}

	public Switch getMeasurementSwitch() {
		return this.m_MeasurementSwitch;
	}

	public Switch getNerveSwitch() {
		return this.m_NerveSwitch;
	}

	public Switch getOverlaySwitch() {
		return this.m_OverlaySwitch;
	}

	/**
	 * Null entries are skipped; every other shape is put into BCP swing mode.
	 */
	public void setSwingControlMode() {
		Vector<ControlledOverlay3D> controlledShapes = getControlledShapes();
		for (int i = 0; i < controlledShapes.size(); i++) {
			if (controlledShapes.get(i) != null) {
				controlledShapes.get(i).setSwingControlMode(ControlledShape3D.SwingControlMode.BCP);
			}
		}
	}

	Hashtable<Integer, RxBranchGroup> m_ImplantBranches = new Hashtable<Integer, RxBranchGroup>();

	public Hashtable<Integer, RxBranchGroup> getImplantBranches() {
		return m_ImplantBranches;
	}



	public double m_GuideOffsetX = 0;
	public double m_GuideOffsetY = 0;
	public double m_GuideOffsetZ = 0;

	/**
	 * Replaces only the translation of objectGroup and keeps its rotation and scale. Offsets are
	 * absolute, not added up: calling with (1,0,0) twice leaves a translation of 1.
	 */
	public void setGuideOffset(double x, double y, double z) {
		RxLogWriter.LOG
				.debug("CubeRenderer:setOffset:X:" + (float) x + ":Y:" + (float) y + ":Z:" + (float) z);
		Transform3D tfx = new Transform3D();
		objectGroup.getTransform(tfx);
		RxLogWriter.LOG.debug("CubeRenderer:setOffset:tfx:" + tfx);
		Vector3d transl = new Vector3d(x, y, z);
		tfx.setTranslation(transl);
		RxLogWriter.LOG.debug("CubeRenderer:setOffset:tfx:" + tfx);
		objectGroup.setTransform(tfx);
		// These fields mirror the last offset applied so others can read it back.
		m_GuideOffsetX = x;
		m_GuideOffsetY = y;
		m_GuideOffsetZ = z;
	}
}
