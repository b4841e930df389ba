package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Group;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import torrotor.module.ImageController;
import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.CoordAttr;
import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.renderer.attributes.DoubleAttr;
import torrotor.renderer.attributes.IntAttr;
import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.renderer.attributes.ToggleAttr;

import sellemex.math.RxVector3;

/**
 * Builds the Java 3D scene for the volume view and drives its camera, light and controllable
 * volume from the stored rotation, tilt, scale and translation.
 */
public class CubeRenderer implements VolRendListener, MouseBehaviorCallback
{
	// Fields for managing the renderers
	Volume m_Volume;
	Axis2DRenderer m_Axis2DRenderer;
	MyMouseTranslate m_MouseTranslate;
	DirectionalLight m_DirectionalLight;
	Group m_DynamicAttachGroup;
	
	SimpleUniverse universe;
	OffScreenCanvas3D offScreenCanvas3D;

	// Context contains all user-changeable parameters
	Context m_Context;
	ToggleAttr coordSysAttr;
	ToggleAttr voiBoxAttr;
	ToggleAttr perspectiveAttr;
	
	private boolean m_ShowMeasurements;
	private boolean m_ShowNerves;
	private boolean m_ShowImplants;
	
	public ToggleAttr pseudoAttr;
	public ToggleAttr showOverlayListAttr;
	DoubleAttr transparencyAttr;
	CoordAttr viewPtAttr;
	IntAttr m_ThresholdAttr;
	IntAttr m_Threshold2Attr;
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
	
	/**
	 * Panoramic image plane
	 */
	public PanoramicShapeAttr m_PanoramicPlaneValueAttr;
	/**
	 * Cross sectional image plane
	 */
	public CrossSecShapeAttr m_CrossSecPlaneValueAttr;
	
	public CrossSecShapeAttr m_TangentCrossSecPlaneValueAttr;

	public CrossSecShapeAttr m_ImplantCentricPlaneValueAttr;
	public CrossSecShapeAttr m_ImplantCentricTangentPlaneValueAttr;
	
	public PlanarShapeAttr m_AxialTMJPlaneValueAttr;
	
	/**
	 * Cross sectional image plane split for right patient
	 */
	public CrossSecShapeAttr m_RightPAPlaneValueAttr;
	/**
	 * Cross sectional image plane split for left patient
	 */
	public CrossSecShapeAttr m_LeftPAPlaneValueAttr;
	
	/**
	* Cross sectional image plane split for right cross
	*/
	public CrossSecShapeAttr m_RightCrossPlaneValueAttr;
	/**
	* Cross sectional image plane split for left cross
	*/
	public CrossSecShapeAttr m_LeftCrossPlaneValueAttr;

	// ShapeGroups for all slice objects that we allow as overlays.
	// in other words, all shapes except the volume.
	// The relationships among shapes are defined by the tree structure.
	OrderedGroup m_OverlayGroup;

	// Branch groups for pseudo scene graphs for digitally renderign into images
	BranchGroup m_BranchGroupRendering;
	// Transform groups for rerverstng picture upside down
	TransformGroup m_TfxGroupRendering;

	// The background consists only of color/texture, no graphic objects.
	// This is part of the rendering shapes.
	Background m_Background;

	// Original number of voxels and size between the centers of two voxels
	int m_CubeVoxelSize;
	double m_CubePixelSize; 
	
	// Scene node for adding and removing stuff
	BranchGroup m_Scene;
	
	// Current render viewpoint angles in radian
	double m_Rotation;
	double m_Tilt;

	// Current zoom and translation (for keeping cutplane invariant under Scale)
	double m_Scale = 1.0;
	Vector3d m_Trans = new Vector3d(-0.8,0.0,0.0);
	
	// For bounding voi pivots on volume
	private static Vector3f m_TextureRenderingOffset = new Vector3f(-0.5f,-0.5f,-0.5f);
	/**
	 * These are static, so all CubeRenderer instances share one control volume. The start values
	 * span the unit cube shifted by the offset, -0.5 to 0.5 on each axis.
	 */
	private static Point3d m_ControlVolMin = new Point3d(m_TextureRenderingOffset.x,
			m_TextureRenderingOffset.y,m_TextureRenderingOffset.z);
	private static Point3d m_ControlVolMax = new Point3d(1.0+m_TextureRenderingOffset.x,
			1.0+m_TextureRenderingOffset.y,1.0+m_TextureRenderingOffset.z);
	
	/**
	 * ImageController instance
	 */
	private ImageController m_ImageController;
		
	// Settings for volume rendering speed
	volatile int m_RendererFactor;
	/**
	 * Because these are volatile, writes here become visible to other threads without locking.
	 */
	volatile int m_TexFactor;
	double m_SpaceVal;
	int m_MaxZ;
	
	void initContext() 
	{
		coordSysAttr = new ToggleAttr("Coord Sys", true);
		m_Context.addAttr(coordSysAttr);
		voiBoxAttr = new ToggleAttr("Volume boundaries", false);
		m_Context.addAttr(voiBoxAttr);
		perspectiveAttr = new ToggleAttr("Perspective", false);
		m_Context.addAttr(perspectiveAttr);
		pseudoAttr = new ToggleAttr("Pseudo", false);
		m_Context.addAttr(pseudoAttr);
		
		showOverlayListAttr = new ToggleAttr("Show Overlay list", false);
		m_Context.addAttr(showOverlayListAttr);
		
		m_ShowMeasurements = true;
		m_ShowNerves = true;
		m_ShowImplants = true;
						
		transparencyAttr = new DoubleAttr("Transparency", 5.0);
		m_Context.addAttr(transparencyAttr);
		
		viewPtAttr = new CoordAttr("View Pt", new Point3d());
		m_Context.addAttr(viewPtAttr);
		
		m_ThresholdAttr = new IntAttr("Threshold", 1024);
		m_Context.addAttr(m_ThresholdAttr);
		
		m_Threshold2Attr = new IntAttr("Threshold2", 2048);
		m_Context.addAttr(m_Threshold2Attr);
		
		// Default: no blacking out			
		m_MaxGreyAttr = new IntAttr("MaxGreyValue", 255);
		m_Context.addAttr(m_MaxGreyAttr);
		
		// The explorer, surgery and compare plane sets share the same default positions and
		// colours. The colour alpha of 50 makes the planes translucent.
		m_XPlaneValueAttr = new PlanarShapeAttr("X Values", new Color(210,0,0,50), 
				new RxVector3(0.5,0.0,1.0), new RxVector3(0.0,0.0,1.0), new RxVector3(0.0,1.0,0.0));
		
		m_YPlaneValueAttr = new PlanarShapeAttr("Y Values", new Color(0,210,0,50), 
				new RxVector3(0.0,0.5,1.0), new RxVector3(0.0,0.0,1.0), new RxVector3(1.0,0.0,0.0));
		
		m_ZPlaneValueAttr = new PlanarShapeAttr("Z Values", new Color(30,60,200,50), 
				new RxVector3(0.0,0.0,0.5), new RxVector3(0.0,1.0,0.0), new RxVector3(1.0,0.0,0.0));
		
		m_SurgeryXPlaneValueAttr = new PlanarShapeAttr("SX Values", new Color(210,0,0,50), 
				new RxVector3(0.5,0.0,1.0), new RxVector3(0.0,0.0,1.0), new RxVector3(0.0,1.0,0.0));
		
		m_SurgeryYPlaneValueAttr = new PlanarShapeAttr("SY Values", new Color(0,210,0,50), 
				new RxVector3(0.0,0.5,1.0), new RxVector3(0.0,0.0,1.0), new RxVector3(1.0,0.0,0.0));
		
		m_SurgeryZPlaneValueAttr = new PlanarShapeAttr("SZ Values", new Color(30,60,200,50), 
				new RxVector3(0.0,0.0,0.5), new RxVector3(0.0,1.0,0.0), new RxVector3(1.0,0.0,0.0));

		m_CXPlaneValueAttr = new PlanarShapeAttr("CX Values", new Color(210,0,0,50), 
				new RxVector3(0.5,0.0,1.0), new RxVector3(0.0,0.0,1.0), new RxVector3(0.0,1.0,0.0));
		
		m_CYPlaneValueAttr = new PlanarShapeAttr("CY Values", new Color(0,210,0,50), 
				new RxVector3(0.0,0.5,1.0), new RxVector3(0.0,0.0,1.0), new RxVector3(1.0,0.0,0.0));
		
		m_CZPlaneValueAttr = new PlanarShapeAttr("CZ Values", new Color(30,60,200,50), 
				new RxVector3(0.0,0.0,0.5), new RxVector3(0.0,1.0,0.0), new RxVector3(1.0,0.0,0.0));
		
		m_SagittalPlaneValueAttr = new PlanarShapeAttr("Sagittal Values", new Color(210,0,0,50), 
				new RxVector3(0.5,0.0,1.0), new RxVector3(0.0,0.0,1.0), new RxVector3(0.0,1.0,0.0));
		m_AxialPAPlaneValueAttr = new PlanarShapeAttr("Axial Values PA", new Color(30,60,200,50), 
				new RxVector3(0.0,0.0,0.5), new RxVector3(0.0,1.0,0.0), new RxVector3(1.0,0.0,0.0));
		m_AxialCAPlaneValueAttr = new PlanarShapeAttr("Axial Values CA", new Color(30,60,200,50), 
				new RxVector3(0.0,0.0,0.5), new RxVector3(0.0,1.0,0.0), new RxVector3(1.0,0.0,0.0));
		
		// The panoramic and cross-sectional planes start with a null shape and zero sizes; code
		// reading them has to handle that until values are set.
		m_PanoramicPlaneValueAttr = new PanoramicShapeAttr("Panoramic Values", new Color(0,210,0,50), 
				null, 0, 0, 0.0);
		m_CrossSecPlaneValueAttr = new CrossSecShapeAttr("Cross Sec Values", new Color(210,0,0,50),
				null, 0.0, 0, 0, 0.0);
		m_TangentCrossSecPlaneValueAttr = new CrossSecShapeAttr("Tangent Cross Sec Values", new Color(255,0,255,50),
				null, 0.0, 0, 0, 0.0);
		m_ImplantCentricPlaneValueAttr = new CrossSecShapeAttr("Implant centric Values", new Color(210,0,0,50),
				null, 0.0, 0, 0, 0.0);
		m_ImplantCentricTangentPlaneValueAttr = new CrossSecShapeAttr("Implant centric tangent Values", new Color(0,204,255,50),
				null, 0.0, 0, 0, 0.0);

		m_AxialTMJPlaneValueAttr = new PlanarShapeAttr("Axial TMJ Values", new Color(30,60,200,50), 
				new RxVector3(0.0,0.0,0.5), new RxVector3(0.0,1.0,0.0), new RxVector3(1.0,0.0,0.0));
		
		m_RightPAPlaneValueAttr = new CrossSecShapeAttr("Right PA Values", new Color(0,210,0,50),
				null, 0.0, 0, 0, 0.0);
		m_LeftPAPlaneValueAttr = new CrossSecShapeAttr("Left PA Values", new Color(0,210,0,50),
				null, 0.0, 0, 0, 0.0);
		
		m_RightCrossPlaneValueAttr = new CrossSecShapeAttr("Right Cross Values", new Color(210,0,0,50),
				null, 0.0, 0, 0, 0.0);
		m_LeftCrossPlaneValueAttr = new CrossSecShapeAttr("Left Cross Values", new Color(210,0,0,50),
				null, 0.0, 0, 0, 0.0);


		// Standard color tables for our default cube
		m_Context.setColorLookupTable(defcolors);
		// An existing volume is reset and kept whatever hasData returns; a new Volume bound to
		// m_Context is built only when none exists yet.
		if (m_Volume != null) {
			if (m_Volume.hasData())
			{
			}
				m_Volume.resetData();
		} else {
			m_Volume = new Volume(m_Context);
		}
	}

	public Axis2DRenderer getAxis2DRenderer() { return m_Axis2DRenderer; }
	public Volume getVolume() { return m_Volume; }
	public Context getContext() { return m_Context; }
	
	void setupSceneForRayTraceRendering() {
		// Create the scene graph
		m_Scene = createSceneGraph();
		m_Scene.setCapability(BranchGroup.ALLOW_DETACH);

		clearAttach();
		
		m_DynamicAttachGroup.addChild(createNerveBranchGP());
		
		m_DynamicAttachGroup.addChild(createImplantBranchGP());
		m_DynamicAttachGroup.addChild(createIOScanBranchGP());
		m_DynamicAttachGroup.addChild(createToothBranchGP());
		m_DynamicAttachGroup.addChild(createJawBranchGP());
		m_DynamicAttachGroup.addChild(createMarkerBranchGP());
		m_DynamicAttachGroup.addChild(createRegionBranchGP());

		// import 3D from file
		m_DynamicAttachGroup.addChild(createSTLImportBranchGP());
		
		// For being able to see X-ray planes
		m_DynamicAttachGroup.addChild(createOverlayBranchGP());

		m_DynamicAttachGroup.addChild(createMarkerSphereBranchGP());
		m_DynamicAttachGroup.addChild(createCephPointBranchGP());
		m_DynamicAttachGroup.addChild(createRootTipBranchGP());
		m_DynamicAttachGroup.addChild(createAnatomicLandmarkAnnotationBranchGP());
		m_DynamicAttachGroup.addChild(createRotationToolBranchGP());
		m_DynamicAttachGroup.addChild(createSegmentBranchGP());
		m_DynamicAttachGroup.addChild(createSurgicalPlaneBranchGP());
		m_DynamicAttachGroup.addChild(createJawSegmentationLimitingShapeBranchGP());
		m_DynamicAttachGroup.addChild(createHorizontalPlaneBranchGP());
		m_DynamicAttachGroup.addChild(createVerticalPlaneBranchGP());
		m_DynamicAttachGroup.addChild(createRotationAxisBranchGP());
		m_DynamicAttachGroup.addChild(createSurgeryReferenceCoordinateBranchGP());
		m_DynamicAttachGroup.addChild(createSurgicalSplintBranchGP());
		m_DynamicAttachGroup.addChild(createProModelImplantBranchGP());
		m_DynamicAttachGroup.addChild(createProModelScrewBranchGP());

		// Setup overlay group
		m_OverlayGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
		m_OverlayGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);
		m_OverlayGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_READ);

		// First we want to miror our output, inverse Z -x y -z -x y z

		Transform3D tfx = new Transform3D();

		// Rows (0,1,0), (0,0,1), (1,0,0) map (x,y,z) to (y,z,x). After invert, the transform maps
		// (x,y,z) to (z,x,y), for example (1,0,0) to (0,1,0). The inverse of this permutation
		// equals its transpose.
		Matrix3d matrix = new Matrix3d(0, 1, 0, 0, 0, 1, 1, 0, 0);

		matrix.invert();

		tfx.set(matrix);

		m_TfxGroupRendering = new TransformGroup(tfx);


		// Branch group for root scenegraph for digital rendering

		m_BranchGroupRendering = new BranchGroup();

		// Capabilities have to be set before the group becomes live or is compiled. Without them,
		// adding, replacing or reading children, or detaching, at runtime throws
		// CapabilityNotSetException.
		m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_DETACH);

		// Plug in group for rendering output
		m_TfxGroupRendering.addChild(m_BranchGroupRendering);

		// Make group that will hold both the content of the rendering and the view selection
		m_OverlayGroup.addChild(m_TfxGroupRendering);

		// Append overlay group to scene
		m_DynamicAttachGroup.addChild(m_OverlayGroup);
		
		// Order matters here - latter shapes are 'over' previously added shapes
		OrderedGroup og = new OrderedGroup();
		og.addChild(createExplorerPlaneBranchGP());
		og.addChild(createSurgerySlicePlaneBranchGP());
		og.addChild(createPanoramicPlaneBranchGP());
		og.addChild(createTMJPlaneBranchGP());
		og.addChild(createComparePlaneBranchGP());
		m_DynamicAttachGroup.addChild(og);

		setSwingControlMode();
	}

	public BranchGroup getScene(){ return m_Scene; }

	/**
	 * This returns the branch under the axis-permuting transform, not m_OverlayGroup, so anything
	 * added to it is drawn with that permutation applied.
	 */
	public BranchGroup getOverlayGroup()
	{
		return m_BranchGroupRendering;
	}

	private OffScreenCanvas3D createOffScreenCanvas(Canvas3D onScreenCanvas3D)
	{
		GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
		// No double buffer is needed, since off-screen output is never swapped to a display.
		template.setDoubleBuffer(GraphicsConfigTemplate3D.UNNECESSARY);
		GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getBestConfiguration(template);

		// The size and physical dimensions of the on-screen Screen3D are copied so that off-screen
		// images match the on-screen view; the factors of 1 leave them unchanged.
		offScreenCanvas3D = new OffScreenCanvas3D(gc, true);
		Screen3D sOn = onScreenCanvas3D.getScreen3D();
		Screen3D sOff = offScreenCanvas3D.getScreen3D();
		Dimension dim = sOn.getSize();
		dim.width = dim.width * 1;
		dim.height = dim.height * 1;
		sOff.setSize(dim);
		sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth() * 1.0);
		sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight() * 1.0);
		// Attaching to the same View makes the off-screen canvas render the same viewpoint as the
		// on-screen one.
		universe.getViewer().getView().addCanvas3D(offScreenCanvas3D);

		return offScreenCanvas3D;
	}


	/**
	 * Sets a preset camera rotation and tilt from the bit flags of viewKey
	 * (bit 1: side, bit 0: 30 degree offset direction, bit 2: tilt up or down).
	 * @param viewKey
	 */
	public void changeView(int viewKey)
	{
		double r = 0;
		double t = 0;
		// Only bits 0 to 2 are read. Example: viewKey 0 gives rotation 90+30 = 120 degrees and
		// tilt -30; viewKey 7 gives -90+30 = -60 and tilt +30.
		if ((viewKey & 2) != 0)
		{
			r+=-90;
			if ((viewKey & 1) != 0)
			{
				r+=30;
			}
			else
			{
				r-=30;
			}
		}
		else
		{
			r+=90;
			if ((viewKey & 1) != 0)
			{
				r-=30;
			}
			else
			{
				r+=30;
			}
		}
		if ((viewKey & 4) != 0)
		{
			t+=30;
		}
		else
		{
			t-=30;
		}
		m_Rotation = r*Math.PI/180;
		m_Tilt = t*Math.PI/180;

		// Because the controller holds these angles, a later updateViewOperations restores the
		// same view.
		m_ImageController.setRendRotation(m_Rotation);
		m_ImageController.setRendTilt(m_Tilt);
		
		changeView();
	}

	public void updateViewOperations()
	{
		m_Rotation = m_ImageController.getRendRotation();
		m_Tilt = m_ImageController.getRendTilt();
		double cut = m_ImageController.getRendCut();
		// Only the x component of m_Trans comes from the controller; changeView reads nothing else
		// from it.
		m_Trans.x = cut;
		m_Scale = m_ImageController.getRendScale();
		Vector3d translation = m_ImageController.getRendTranslation();
		// This keeps the mouse behavior in step with the stored translation.
		m_MouseTranslate.setTranslation(translation);
		
		updateControllableVolume(translation);
		changeView();
	}

	public void setTranslation(Vector3d translation)
	{
		// Tell the 3D scene-graph that the view translation has been changed
		m_ImageController.setRendTranslation(translation);
		// Update the 3D controllable volume
		updateControllableVolume(translation);
	}

	private void updateControllableVolume(Vector3d translation)
	{
		double ctrlVolScale = 2.0;
		// Reset the control volume
		m_ControlVolMin.set(m_TextureRenderingOffset.x,
				m_TextureRenderingOffset.y,m_TextureRenderingOffset.z);
		m_ControlVolMax.set(1.0+m_TextureRenderingOffset.x,
				1.0+m_TextureRenderingOffset.y,1.0+m_TextureRenderingOffset.z);
	
		// ..then translate it according to the translation vector passed
		m_ControlVolMin.x += translation.x/2.0;
		m_ControlVolMin.y += translation.y/2.0;
		m_ControlVolMin.z += translation.z/2.0;
		m_ControlVolMax.x += translation.x/2.0;
		m_ControlVolMax.y += translation.y/2.0;
		m_ControlVolMax.z += translation.z/2.0;
		// Halving the translation and then doubling everything gives a box of edge 2 centred on
		// the translation: a translation x of 0.2 yields x from -0.8 to 1.2.
		m_ControlVolMin.scale(ctrlVolScale);
		m_ControlVolMax.scale(ctrlVolScale);
		ControlledShape3D.setControllableVolume(m_ControlVolMin,m_ControlVolMax);
	}
	
	public void onQuickshot(boolean integration)
	{
		if (integration)
				m_Background.setColor(new Color3f(Color.WHITE));
			else
				m_Background.setColor(new Color3f(Color.BLACK));
	}

	public void changeView() {

		double transx = m_Trans.x;
		// Keep cutting plane position/size constant in terms of objects/voxels under scale transformation
		double help = (100*m_Scale-30-60)*0.005;
		transx += help;
		// This keeps the eye at least 0.01 away from the lookAt target at the origin, where the
		// view direction would be undefined.
		if (transx <= -1.99)
			transx = -1.99;

		Point3d eyePoint = new Point3d(2 + transx, 0, 0);
		
		// Tilt
		Transform3D tm = new Transform3D();
		// The tilt about Y must come before the spin about Z; swapping them would tilt about an
		// axis that does not follow the rotation. A tilt of plus or minus pi/2 puts the eye on the
		// Z up vector and makes lookAt degenerate.
		tm.rotY(m_Tilt);
		tm.transform(eyePoint, eyePoint);
		
		// Rotation
		Transform3D rm = new Transform3D();
		rm.rotZ(m_Rotation);
		rm.transform(eyePoint, eyePoint);

		
		// Find the light direction from the view direction
		// in ViewPlatformTransf (=vp column, so get column idx 2 = third col)
		Transform3D viewTransform = new Transform3D();
		viewTransform.lookAt(eyePoint, new Point3d(0, 0, 0),
				new Vector3d(0, 0, 1));
		viewTransform.invert();
		viewTransform.setScale(m_Scale);

		Matrix3f viewMatrix = new Matrix3f();
		Vector3f newDirection = new Vector3f();
		viewTransform.get(viewMatrix);
		// After inversion, the third column is the view's +Z axis in world space, which points
		// from the target toward the eye. Negating it makes the light shine along the viewing
		// direction, from the camera. The scale set above is normalized out of the rotation read
		// here.
		viewMatrix.getColumn(2, newDirection);
		newDirection.negate();
		m_DirectionalLight.setDirection(newDirection);

		// Keep applying the viewTransform to the view even if the
		// mouse control has not been updated
		universe.getViewingPlatform().getViewPlatformTransform().setTransform(
				viewTransform);
	}
	
	public void setImageParameters(int xSize, int ySize, int zSize, int rendererFactor, int textureQuality, double pixelSize)
	{
		// This is the largest of the three dimensions; for example, 400x400x300 gives 400.
		m_CubeVoxelSize = Math.max(xSize,Math.max(ySize,zSize));
		m_CubePixelSize = pixelSize;				
		m_RendererFactor = rendererFactor;

		switch (textureQuality)
		{
		case 2:
			// Only the x size is tested. With quality 2 and an x size over 256, the texture factor
			// becomes 2 and the renderer factor is forced to 1. Any other quality keeps texFactor
			// at 1.
			if (xSize > 256)
			{
				m_TexFactor = 2;
				m_RendererFactor = 1;
			}
			else
			{
				m_TexFactor = 1;
			}
			break;
		default:
			m_TexFactor = 1;
		}

		// The integer division happens before widening, so fractions are dropped: xSize 511 with
		// rendererFactor 2 gives 255.0. The divisor is the argument, so the case-2 override of
		// m_RendererFactor to 1 does not change these sizes. A rendererFactor of 0 throws
		// ArithmeticException.
		double xDim = xSize / rendererFactor;
		double yDim = ySize / rendererFactor;
		double zDim = zSize / rendererFactor;

		m_SpaceVal = xDim;
		if (yDim > m_SpaceVal)
			m_SpaceVal = yDim;
		if (zDim > m_SpaceVal)
			m_SpaceVal = zDim;

		// The final value is the reciprocal of the whole x slice count divided by m_TexFactor,
		// using only the x extent. Example: xSize 512, rendererFactor 2 and texFactor 2 give xDim
		// 256 and 1/(256/2) = 0.0078125. If xDim is below 1, the floor is 0 and the result is
		// Infinity rather than an exception.
		m_SpaceVal = 1. / (Math.floor(xDim) / m_TexFactor);
		m_MaxZ = (int) Math.floor(zDim);
	}
	
}
