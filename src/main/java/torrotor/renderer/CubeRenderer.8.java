package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import java.util.BitSet;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.renderer.attributes.PlanarShapeAttr;

/**
 * Builds the Java 3D branches for the cube view, one per kind of content. Each create method makes
 * a new switch, keeps it in its field and returns a compiled root. Calling a method again replaces
 * the field, and the earlier switch stays in whatever scene it was attached to. Capabilities are
 * set before compile() because a compiled node only allows what was enabled beforehand.
 */
public class CubeRenderer extends Object implements VolRendListener, MouseBehaviorCallback
{
    RxSwitch m_ImplantSwitch;
    RxSwitch m_ProModelScrewSwitch;
    Switch m_SurgeryPlaneSwitchX,	m_SurgeryPlaneSwitchY,	m_SurgeryPlaneSwitchZ;
    Switch m_ComparePlaneSwitch;
    Switch m_PanoramicPlaneSwitch;
    Switch m_TMJPlaneSwitch;
    RxSwitch m_NerveSwitch;
    Switch m_OverlaySwitch;

    /** IO-Scan */
    RxSwitch m_IOScanSwitch;
    /** Surgical template */
    RxSwitch m_SurgicalSplintSwitch;
    RxSwitch m_ProModelImplantSwitch;
    RxSwitch m_ToothSwitch;
    private Switch m_SurgicalPlaneSwitch;
    private Switch m_CephPointSwitch;
    private Switch m_RootTipSwitch;
    private Switch m_AnatomicLandmarkAnnotationSwitch;
    private Switch m_RotationToolSwitch;
    private Switch m_SegmentSwitch;
    private TransformGroup m_RotationToolTransformGroup;
    private TransformGroup m_SurgerySlicePlaneTransformGroup;
    PlanarShape m_SurgeryXPlane;
    PlanarShape m_SurgeryYPlane;
    PlanarShape m_SurgeryZPlane;
    PlanarShape m_CXPlane;
    PlanarShape m_CYPlane;
    PlanarShape m_CZPlane;
    PlanarShape m_SagittalPlane;
    PlanarShape m_AxialPlanePA;
    PlanarShape m_AxialPlaneCA;
    PanoramicShape m_PanoramicPlane;
    PanoramicShape3D m_PanoramicPlane3D;
    CrossSecShape m_CrossSecPlane;
    CrossSecShape m_TangentCrossSecPlane;
    CrossSecShape m_ImplantCentricPlane;
    CrossSecShape m_ImplantCentricTangentPlane;
    PlanarShape m_AxialTMJPlane;
    CrossSecShape m_RightPAPlane;
    CrossSecShape m_LeftPAPlane;
    CrossSecShape m_RightCrossPlane;
    CrossSecShape m_LeftCrossPlane;
    /**
     * Each attribute object is passed to a shape constructor when its create method runs. It must
     * be assigned before that call. Assigning a new object to the field afterwards does not reach
     * shapes that were already built.
     */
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
    public CrossSecShapeAttr m_TangentCrossSecPlaneValueAttr;
    public CrossSecShapeAttr m_ImplantCentricPlaneValueAttr;
    public CrossSecShapeAttr m_ImplantCentricTangentPlaneValueAttr;
    public PlanarShapeAttr m_AxialTMJPlaneValueAttr;
    public CrossSecShapeAttr m_RightPAPlaneValueAttr;
    public CrossSecShapeAttr m_LeftPAPlaneValueAttr;
    public CrossSecShapeAttr m_RightCrossPlaneValueAttr;
    public CrossSecShapeAttr m_LeftCrossPlaneValueAttr;

    
    /**
     * creates BranchGroup from surgery slice planes, placed under a
     * TransformGroup for control of the surgery slice planes
     */
    public BranchGroup createSurgerySlicePlaneBranchGP()
    {
	// An empty BitSet in CHILD_MASK mode shows no children. Every surgery plane starts hidden
	// until its bit is set. SWITCH_READ and SWITCH_WRITE let the mask be read and changed after
	// the branch is compiled.
	m_SurgeryPlaneSwitchX =
	    new Switch(Switch.CHILD_MASK, new BitSet());
	m_SurgeryPlaneSwitchX.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_SurgeryPlaneSwitchX.setCapability(Switch.ALLOW_SWITCH_READ);

	m_SurgeryPlaneSwitchY =
	    new Switch(Switch.CHILD_MASK, new BitSet());
	m_SurgeryPlaneSwitchY.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_SurgeryPlaneSwitchY.setCapability(Switch.ALLOW_SWITCH_READ);
	
	m_SurgeryPlaneSwitchZ =
	    new Switch(Switch.CHILD_MASK, new BitSet());
	m_SurgeryPlaneSwitchZ.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_SurgeryPlaneSwitchZ.setCapability(Switch.ALLOW_SWITCH_READ);

	m_SurgeryXPlane = new PlanarShape(m_SurgeryXPlaneValueAttr);
	m_SurgeryXPlane.createPlaneBorders();
	// The plane and its border lines share one BranchGroup, so one mask bit toggles both. Each
	// surgery switch has a single child at index 0.
	BranchGroup bg = new BranchGroup();
	bg.addChild(m_SurgeryXPlane.getShape());

	bg.addChild(m_SurgeryXPlane.getLineArrayShape());
	m_SurgeryPlaneSwitchX.addChild(bg);

	m_SurgeryYPlane = new PlanarShape(m_SurgeryYPlaneValueAttr);
	m_SurgeryYPlane.createPlaneBorders();
	bg = new BranchGroup();
	bg.addChild(m_SurgeryYPlane.getShape());
	bg.addChild(m_SurgeryYPlane.getLineArrayShape());
	m_SurgeryPlaneSwitchY.addChild(bg);

	m_SurgeryZPlane = new PlanarShape(m_SurgeryZPlaneValueAttr);
	m_SurgeryZPlane.createPlaneBorders();
	bg = new BranchGroup();
	bg.addChild(m_SurgeryZPlane.getShape());
	bg.addChild(m_SurgeryZPlane.getLineArrayShape());
	m_SurgeryPlaneSwitchZ.addChild(bg);

	// All three surgery switches hang under this one TransformGroup, so a single transform write
	// moves all three planes together. The CHILDREN capabilities allow the group's contents to be
	// changed after compile.
	m_SurgerySlicePlaneTransformGroup = new TransformGroup();
	m_SurgerySlicePlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
	m_SurgerySlicePlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
	m_SurgerySlicePlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
	m_SurgerySlicePlaneTransformGroup.setCapability
	    (TransformGroup.ALLOW_CHILDREN_READ);
	m_SurgerySlicePlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

	m_SurgerySlicePlaneTransformGroup.addChild(m_SurgeryPlaneSwitchX);
	m_SurgerySlicePlaneTransformGroup.addChild(m_SurgeryPlaneSwitchY);
	m_SurgerySlicePlaneTransformGroup.addChild(m_SurgeryPlaneSwitchZ);

	BranchGroup root = new BranchGroup();
	root.addChild(m_SurgerySlicePlaneTransformGroup);

	root.compile(); 
	return root;
    }

    public BranchGroup createComparePlaneBranchGP()
    {
	m_ComparePlaneSwitch =
	    new Switch(Switch.CHILD_MASK, new BitSet());
	m_ComparePlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_ComparePlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);

	// Child order fixes the mask bits: 0 is the X plane, 1 is Y and 2 is Z. Reordering these lines
	// changes which bit shows which plane.
	m_CXPlane = new PlanarShape(m_CXPlaneValueAttr);
	m_ComparePlaneSwitch.addChild(m_CXPlane.getShape());

	m_CYPlane = new PlanarShape(m_CYPlaneValueAttr);
	m_ComparePlaneSwitch.addChild(m_CYPlane.getShape());
	
	m_CZPlane = new PlanarShape(m_CZPlaneValueAttr);
	m_ComparePlaneSwitch.addChild(m_CZPlane.getShape());
	BranchGroup root = new BranchGroup();
	root.addChild(m_ComparePlaneSwitch);

	root.compile(); 
	return root;
    }
    
    public BranchGroup createPanoramicPlaneBranchGP()
    {
	m_PanoramicPlaneSwitch =
	    new Switch(Switch.CHILD_MASK, new BitSet());
	m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	// EXTEND, WRITE and READ on children let planes be added, replaced or queried once the branch
	// is compiled. Without them those calls are rejected.
	m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

	// Child order fixes the mask bits. 0 is sagittal, 1 is axial PA, 2 is axial CA, 3 is
	// cross-section, 4 is panoramic, 5 is panoramic 3D, 6 is its wireframe, 7 is tangent
	// cross-section, 8 is implant-centric and 9 is implant-centric tangent. Inserting or moving a
	// line shifts every later bit.
	m_SagittalPlane = new PlanarShape(m_SagittalPlaneValueAttr);
	m_PanoramicPlaneSwitch.addChild(m_SagittalPlane.getShape());

	m_AxialPlanePA = new PlanarShape(m_AxialPAPlaneValueAttr);
	m_PanoramicPlaneSwitch.addChild(m_AxialPlanePA.getShape());

	m_AxialPlaneCA = new PlanarShape(m_AxialCAPlaneValueAttr);
	m_PanoramicPlaneSwitch.addChild(m_AxialPlaneCA.getShape());

	m_CrossSecPlane = new CrossSecShape(m_CrossSecPlaneValueAttr);
	m_PanoramicPlaneSwitch.addChild(m_CrossSecPlane.getShape());

	m_PanoramicPlane = new PanoramicShape(m_PanoramicPlaneValueAttr);
	// Both panoramic shapes are built from the same attribute object.
	m_PanoramicPlane3D = new PanoramicShape3D(m_PanoramicPlaneValueAttr);
	m_PanoramicPlaneSwitch.addChild(m_PanoramicPlane.getShape());
	m_PanoramicPlaneSwitch.addChild(m_PanoramicPlane3D.getShape());
	m_PanoramicPlaneSwitch.addChild(m_PanoramicPlane3D.getShapeWireFrame());

	m_TangentCrossSecPlane = new CrossSecShape(m_TangentCrossSecPlaneValueAttr);
	m_PanoramicPlaneSwitch.addChild(m_TangentCrossSecPlane.getShape());
	m_ImplantCentricPlane = new CrossSecShape(m_ImplantCentricPlaneValueAttr);
	m_PanoramicPlaneSwitch.addChild(m_ImplantCentricPlane.getShape());
	m_ImplantCentricTangentPlane = new CrossSecShape(m_ImplantCentricTangentPlaneValueAttr);
	m_PanoramicPlaneSwitch.addChild(m_ImplantCentricTangentPlane.getShape());
	BranchGroup root = new BranchGroup();
	root.addChild(m_PanoramicPlaneSwitch);

	root.compile(); 
	return root;
	
    }

    
    public BranchGroup createTMJPlaneBranchGP()
    {
	m_TMJPlaneSwitch =
	    new Switch(Switch.CHILD_MASK, new BitSet());
	m_TMJPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_TMJPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	
	// Child order fixes the mask bits. 0 is axial TMJ, 1 is right PA, 2 is left PA, 3 is right
	// cross and 4 is left cross.
	m_AxialTMJPlane = new PlanarShape(m_AxialTMJPlaneValueAttr);
	m_TMJPlaneSwitch.addChild(m_AxialTMJPlane.getShape());

	m_RightPAPlane = new CrossSecShape(m_RightPAPlaneValueAttr);
	m_TMJPlaneSwitch.addChild(m_RightPAPlane.getShape());

	m_LeftPAPlane = new CrossSecShape(m_LeftPAPlaneValueAttr);
	m_TMJPlaneSwitch.addChild(m_LeftPAPlane.getShape());
	
	m_RightCrossPlane = new CrossSecShape(m_RightCrossPlaneValueAttr);
	m_TMJPlaneSwitch.addChild(m_RightCrossPlane.getShape());

	m_LeftCrossPlane = new CrossSecShape(m_LeftCrossPlaneValueAttr);
	m_TMJPlaneSwitch.addChild(m_LeftCrossPlane.getShape());

	BranchGroup root = new BranchGroup();
	root.addChild(m_TMJPlaneSwitch);
	root.compile();
	return root;
    }

    public BranchGroup createNerveBranchGP()
    {
	// The switch starts empty. Nerve content is added later, which is why the CHILDREN
	// capabilities are set.
	m_NerveSwitch = 
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	// CHILD_ALL replaces the CHILD_MASK mode given to the constructor. Every nerve child added
	// later is shown and the BitSet is not consulted.
	m_NerveSwitch.setWhichChild(Switch.CHILD_ALL);
	m_NerveSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_NerveSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);

	m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

	m_NerveSwitch.setName("CubeRenderer:"+"m_NerveSwitch");
     
	BranchGroup root = new BranchGroup();
	root.addChild(m_NerveSwitch);
	root.compile();
	return root;
    }

    public BranchGroup createOverlayBranchGP()
    {
	m_OverlaySwitch =
	    new Switch(Switch.CHILD_MASK);
	m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

	
	// The transform starts as identity. The overlay is placed later by writing this transform,
	// which is why TRANSFORM_WRITE is set.
	Transform3D tfx = new Transform3D();
	TransformGroup tfxGrp = new TransformGroup(tfx);
	tfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
	tfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
	tfxGrp.addChild(m_OverlaySwitch);
	BranchGroup root = new BranchGroup();
	// ALLOW_DETACH lets the whole overlay branch be removed from the live scene.
	root.setCapability(BranchGroup.ALLOW_DETACH);
	root.setCapability(18);
	root.addChild(tfxGrp);

	root.compile(); 
	return root;
    }


    public BranchGroup createImplantBranchGP()
    {
	// The switch starts empty with all mask bits clear. Implant children added later stay hidden
	// until their bits are set.
	m_ImplantSwitch = 
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);

	m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

	m_ImplantSwitch.setName("CubeRenderer:"+"m_ImplantSwitch");
     
	BranchGroup root = new BranchGroup();
	root.addChild(m_ImplantSwitch); 
	root.compile();
	return root;
    }


    public BranchGroup createProModelScrewBranchGP()
    {
	m_ProModelScrewSwitch =
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	
	m_ProModelScrewSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_ProModelScrewSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_ProModelScrewSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_ProModelScrewSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_ProModelScrewSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_ProModelScrewSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	
	m_ProModelScrewSwitch.setName("CubeRenderer:"+"m_ProModelScrewSwitch");
	
        BranchGroup root = new BranchGroup();

        // PICKABLE_WRITE must be set before compile(). Otherwise the setPickable call below, made
        // on the compiled root, is not allowed.
        root.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE );
        root.addChild(m_ProModelScrewSwitch);
	root.compile();
        // Made pickable after compile so picking reaches the models added under this switch.
        root.setPickable(true);
	return root;
    }

    /** create m_IOScanSwitch */
    public BranchGroup createIOScanBranchGP()
    {
	// The switch starts empty and hidden. IO-scan content is added after compile, which needs the
	// CHILDREN capabilities.
	m_IOScanSwitch =
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	
	m_IOScanSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_IOScanSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

	m_IOScanSwitch.setName("CubeRenderer:"+"m_IOScanSwitch");
	
        BranchGroup root = new BranchGroup();
        // Capability is set before compile so the pickable flag can still be written afterwards.
        root.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE );
        root.addChild(m_IOScanSwitch); 
	root.compile();
        root.setPickable(true);
	return root;
    }

    /** Create Surgical Template branch group, made pickable.
     */
    public BranchGroup createSurgicalSplintBranchGP()
    {
	// The switch starts empty with a clear mask. Template content is added later and stays hidden
	// until shown.
	m_SurgicalSplintSwitch =
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	
	m_SurgicalSplintSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_SurgicalSplintSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_SurgicalSplintSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_SurgicalSplintSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_SurgicalSplintSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_SurgicalSplintSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

	m_SurgicalSplintSwitch.setName("CubeRenderer:"+"m_SurgicalSplintSwitch");
	
        BranchGroup root = new BranchGroup();
        root.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE );
        root.addChild(m_SurgicalSplintSwitch); 
	root.compile();
        root.setPickable(true);
	return root;
    }

    /** create m_ProModelImplantSwitch
     */
    public BranchGroup createProModelImplantBranchGP()
    {
	// The switch starts empty with a clear mask. Implant models are added later, and the root is
	// made pickable after compile.
	m_ProModelImplantSwitch =
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	
	m_ProModelImplantSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_ProModelImplantSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_ProModelImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_ProModelImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_ProModelImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_ProModelImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	m_ProModelImplantSwitch.setName("CubeRenderer:"+"m_ProModelImplantSwitch"); 
	BranchGroup root = new BranchGroup();
        root.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE );
        root.addChild(m_ProModelImplantSwitch); 
	root.compile();
        root.setPickable(true);
	return root;
    }

    /** create m_ToothSwitch */
    public BranchGroup createToothBranchGP()
    {
	// The switch starts empty with a clear mask. Tooth content added later is hidden until its bit
	// is set. The root is not made pickable.
	m_ToothSwitch =
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	
	m_ToothSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_ToothSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	m_ToothSwitch.setName("CubeRenderer:"+"m_ToothSwitch");
     
	BranchGroup root = new BranchGroup();
	root.addChild(m_ToothSwitch);

	root.compile();
	return root;
    }
    
    
    public BranchGroup createCephPointBranchGP()
    {
	// The switch starts empty with a clear mask. Points are added and toggled after compile
	// through the capabilities below.
	m_CephPointSwitch =
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	
	m_CephPointSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_CephPointSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_CephPointSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_CephPointSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_CephPointSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_CephPointSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

	m_CephPointSwitch.setName("CubeRenderer:"+"m_CephPointSwitch");
	BranchGroup root = new BranchGroup();
	root.addChild(m_CephPointSwitch);

	root.compile();
	return root;
    }

    public BranchGroup createRootTipBranchGP()
    {
	// The switch starts empty with a clear mask. Root-tip content is added and shown later.
	m_RootTipSwitch =
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	
	m_RootTipSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_RootTipSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_RootTipSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_RootTipSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_RootTipSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_RootTipSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	m_RootTipSwitch.setName("CubeRenderer:"+"m_RootTipSwitch");
	BranchGroup root = new BranchGroup();
	root.addChild(m_RootTipSwitch);
	root.compile();
	return root;
    }


    public BranchGroup createAnatomicLandmarkAnnotationBranchGP()
    {
	// The switch starts empty with a clear mask. Annotations are added after compile and hidden
	// until their bits are set.
	m_AnatomicLandmarkAnnotationSwitch =
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	m_AnatomicLandmarkAnnotationSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_AnatomicLandmarkAnnotationSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_AnatomicLandmarkAnnotationSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_AnatomicLandmarkAnnotationSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_AnatomicLandmarkAnnotationSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_AnatomicLandmarkAnnotationSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	m_AnatomicLandmarkAnnotationSwitch.setName("CubeRenderer:"+"m_AnatomicLandmarkAnnotationSwitch");
	
	BranchGroup root = new BranchGroup();
	root.addChild(m_AnatomicLandmarkAnnotationSwitch);
	root.compile();
	return root;
    }

    public BranchGroup createRotationToolBranchGP()
    {
	m_RotationToolSwitch =
	    new Switch(Switch.CHILD_MASK, new BitSet());

	m_RotationToolSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_RotationToolSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_RotationToolSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_RotationToolSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_RotationToolSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_RotationToolSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	m_RotationToolSwitch.setName("CubeRenderer:"+"m_RotationToolSwitch");

	// The rotation tool is moved by writing this transform. Its children may be added or replaced
	// after compile.
	m_RotationToolTransformGroup = new TransformGroup();
	m_RotationToolTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
	m_RotationToolTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
	m_RotationToolTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
	m_RotationToolTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
	m_RotationToolTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

	// The transform group is the switch's only child, so its mask index is 0.
	m_RotationToolSwitch.addChild(m_RotationToolTransformGroup);
	// the rotation tool starts hidden
	BitSet mask = m_RotationToolSwitch.getChildMask();
	mask.set(m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup),
		 false);
	m_RotationToolSwitch.setChildMask(mask);

	BranchGroup root = new BranchGroup();
	root.addChild(m_RotationToolSwitch);

	root.compile();
	return root;
    
    }

    public BranchGroup createSegmentBranchGP()
    {
	// The switch starts empty with a clear mask. Segment content is added after compile.
	m_SegmentSwitch =
	    new Switch(Switch.CHILD_MASK, new BitSet());
	m_SegmentSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_SegmentSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_SegmentSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_SegmentSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_SegmentSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_SegmentSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	m_SegmentSwitch.setName("CubeRenderer:"+"m_SegmentSwitch");
	BranchGroup root = new BranchGroup();
	root.addChild(m_SegmentSwitch);
	root.compile();
	return root;
    }

        public BranchGroup createSurgicalPlaneBranchGP()
    {
        // The switch starts empty with a clear mask. Surgical plane content is added after compile
        // and hidden until its bit is set.
        m_SurgicalPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_SurgicalPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_SurgicalPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_SurgicalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_SurgicalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_SurgicalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_SurgicalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	m_SurgicalPlaneSwitch.setName("CubeRenderer:"+"m_SurgicalPlaneSwitch");

        BranchGroup root = new BranchGroup();
        root.addChild(m_SurgicalPlaneSwitch);

	root.compile();
        return root;
    }

}
