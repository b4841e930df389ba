/*
 * Shows surface models for surgery planning in a Java 3D canvas: scan overlays, teeth, implants,
 * splints and a post-op model, each in its own group under one shared root transform. The
 * constructor registers the panel with the ActionController; initCanvas must then run once to
 * build the universe, view and scene graph before any update, attach or camera method touches
 * those groups. Model-change events pull fresh branch maps from an ImplantPlanModel, and the
 * attach methods rebuild the matching group according to the canvas's show-all, upper or lower
 * flags. Three stored camera states, one per view mode, are centered on the scan bounds and can be
 * saved back from the canvas.
 */
package torrotor.surgery;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Locale;
import javax.media.j3d.Node;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PickInfo;
import javax.media.j3d.PointLight;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.UITools;

import torrotor.implant.ImplantPlanModel;
import torrotor.panoramic.ActionController;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.ControlledShape3D;
import torrotor.renderer.RxBranchGroup;
import torrotor.renderer.RxSwitch;
import torrotor.ui.AbstractUI;

import ralradex.tools.RxLogWriter;

import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

/**
 * <p>Titel: SurgerySurfacePanel</p>
 * <p>Beschreibung: SurgeryViewer für Dentalmodelle</p>
 */
public class SurgerySurfacePanel extends JPanel implements ModelChangeListener
{
   private SurgeryUI ui_;
	/**
	 * Null until initCanvas runs; removeCanvas, addCanvas, updatePanel and modelChangePerformed
	 * check for that, while the attach and camera methods assume it is set and so must follow
	 * initCanvas.
	 */
	private SurgeryCanvas3D m_Canvas;
   private View m_View;
   private Background m_Background;
   private PointLight m_Light;
   /**
    * Each switch is built in CHILD_MASK mode, so a child is drawn only when its bit in the mask is
    * set; the attach methods derive those bits from each branch's own visibility.
    */
   private RxSwitch m_DEBUGSwitch;
   private RxSwitch m_ToothSwitch;
   private RxSwitch m_ImplantSwitch;
   private RxSwitch m_SplintSwitch;
   private RxSwitch m_PostOpSwitch;
   /**
    * Ordered group for scan branches; it has no mask, so every attached child is drawn, in the
    * order it was added.
    */
   private OrderedGroup IOScansOg_;
   /**
    * Branch maps keyed by integer id; the update methods replace them wholesale rather than
    * merging, and the attach methods move their values under the matching group.
    */
   HashMap<Integer,RxBranchGroup> m_IOScanBranches = new HashMap<Integer,RxBranchGroup>();
   HashMap<Integer,RxBranchGroup> m_ToothBranches = new HashMap<Integer,RxBranchGroup>();
   Hashtable<Integer,RxBranchGroup> m_ImplantBranches = new Hashtable<Integer,RxBranchGroup>();
   HashMap<Integer,RxBranchGroup> m_SplintBranches = new HashMap<Integer,RxBranchGroup>();
   /**
    * Single post-op branch; attachPostOp empties the post-op switch when this is null.
    */
   RxBranchGroup m_PostOpBranch = null;
   ArrayList<AnatomicLandmark> landmarks_;

   private ActionController m_ActionController;
   /**
    * Set by initCameraPosition and cleared by resetImage, so centering happens only on the first
    * non-empty attachIOScans after a reset.
    */
   private boolean m_CameraResetDone = false;
   /**
    * One camera state per view mode: upper, all and lower; saveCurrentCameraParams and
    * updateCameraPosition pick among them with the same precedence.
    */
   private CameraParams m_CameraParamsUpper;
   private CameraParams m_CameraParams;
   private CameraParams m_CameraParamsLower;
   private boolean initialized_ = false;

   /**
    * SurgerySurfacePanel
    * @param ui SurgeryUI
    * @param controller ActionController
    */
   public SurgerySurfacePanel(
      SurgeryUI ui, ActionController controller
      )
   {
      ui_ = ui;
      m_ActionController = controller;
      // The panel receives both model-change and landmark-collection notifications from the same
      // controller.
      m_ActionController.addModelChangeListener(this);
      m_ActionController.addAnatomicLandmarkCollectionChangeListener(this);

      this.setLayout(new BorderLayout());
      // All three size hints start at zero, so the panel claims no layout space until setSize
      // gives it a size.
      this.setMaximumSize(new Dimension(0, 0));
      this.setMinimumSize(new Dimension(0, 0));
      this.setPreferredSize(new Dimension(0, 0));
   }

   public void initCanvas()
   {
      // Each call builds a new universe and view, so it is meant to run once; isInitialized
      // reports whether it has.
      VirtualUniverse universe = new VirtualUniverse();
      Locale locale = new Locale(universe);
      GraphicsConfiguration gconfig = UITools.getGraphicsConfigurationsForComponent(this);
      m_Canvas = new SurgeryCanvas3D(gconfig);
      m_Canvas.setUI(this);
      // Registered under the key from getUIKey, so the canvas receives the mode changes addressed
      // to this panel.
      m_ActionController.addModeChangeListener(getUIKey(), m_Canvas);
      // add viewport params
      m_View = new View();
      ViewPlatform viewPlatform = new ViewPlatform();
      m_View.setPhysicalBody(new PhysicalBody());
      m_View.setPhysicalEnvironment(new PhysicalEnvironment());
      m_View.attachViewPlatform(viewPlatform);
      m_View.addCanvas3D(m_Canvas);
      // add transform group to view platform
      TransformGroup vpTG = new TransformGroup();
      // Read and write capabilities let the canvas move the camera through this transform after
      // the graph is live.
      vpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
      vpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      vpTG.addChild(viewPlatform);
      // add branch graph to location
      BranchGroup rootBg = new BranchGroup();
      rootBg.setCapability(BranchGroup.ALLOW_DETACH);
      rootBg.addChild(vpTG);
      // createSceneGraph assigns m_Light and m_Background, so it must run before setUniverse below
      // passes them to the canvas.
      BranchGroup scene = createSceneGraph();

      // View branch and scene are separate branch graphs on one locale; once added they are live,
      // and only changes their capabilities allow will work.
      locale.addBranchGraph(rootBg);
      locale.addBranchGraph(scene);

      m_Canvas.setUniverse(m_Light, m_Background, m_View, locale, vpTG);
      m_Canvas.setPreferredSize(new  Dimension(600, 600));
      this.add(m_Canvas, BorderLayout.CENTER);

      initialized_ = true;
   }
   
   
   public boolean isInitialized() {
	   return initialized_;
   }

   /**
    * Hides and detaches the canvas; addCanvas reverses this, and both do nothing before
    * initCanvas.
    */
   public void removeCanvas(){
	   if (m_Canvas != null) {
		   m_Canvas.setVisible(false);
		   remove(m_Canvas);
	   }
   }

   
   public void addCanvas(){
	   if (m_Canvas != null) {
		   m_Canvas.setVisible(true);
		   add(m_Canvas, BorderLayout.CENTER);
	   }
   }

   
   @Override
   public void setSize(Dimension dim){
	   setMaximumSize(dim);
	   setMinimumSize(dim);
	   setPreferredSize(dim);
   }
   
   
   /**
    * getSurgeryContainer
    *
    * @return SurgeryContainer
    */
   public SurgeryContainer getSurgeryContainer()
   {
      // Returns null when no controller was supplied.
      if (m_ActionController != null)
         return m_ActionController.getSurgeryContainer();
      else
         return null;
   }

   /**
    * Returns a constant identifying the UI Panel.
    * @return String
    */
   public String getUIKey()
   {
      // Same key is used to register for mode changes and as the source key when landmarks are
      // added.
      return "SU";
   }

   /**
    * Create the Scene Graph.
    * @return BranchGroup
    */
   public BranchGroup createSceneGraph()
   {
      // Resulting structure: objRoot holds rootTG, the lights and the background; rootTG holds the
      // scan ordered group followed by the debug, tooth, implant, splint and post-op switches in
      // that order.
      BranchGroup objRoot = new BranchGroup();

      TransformGroup rootTG = new TransformGroup();
      rootTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      // Children extend and write capabilities are required because branches are added and removed
      // after the graph is compiled and live.
      rootTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
      rootTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

      IOScansOg_ = new OrderedGroup();
      IOScansOg_.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
      IOScansOg_.setCapability(OrderedGroup.ALLOW_CHILDREN_READ);
      IOScansOg_.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);

      rootTG.addChild(IOScansOg_);

      // An empty BitSet means no child of this switch is shown until a mask is written.
      m_DEBUGSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
      m_DEBUGSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
      m_DEBUGSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
      m_DEBUGSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
      m_DEBUGSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
      m_DEBUGSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
      m_DEBUGSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
      m_DEBUGSwitch.setName("SurgerySurfacePanel:m_DEBUGSwitch");
      rootTG.addChild(m_DEBUGSwitch);

      m_ToothSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
      m_ToothSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
      m_ToothSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
      m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
      m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
      m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
      m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
      m_ToothSwitch.setName("SurgerySurfacePanel:m_ToothScanSwitch");
      rootTG.addChild(m_ToothSwitch);

      m_ImplantSwitch= new RxSwitch(Switch.CHILD_MASK, new BitSet());
      m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
      m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
      m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
      m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
      m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
      m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
      m_ImplantSwitch.setName("SurgerySurfacePanel:m_ImplantSwitch");
      rootTG.addChild(m_ImplantSwitch);

      m_SplintSwitch= new RxSwitch(Switch.CHILD_MASK, new BitSet());
      m_SplintSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
      m_SplintSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
      m_SplintSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
      m_SplintSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
      m_SplintSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
      m_SplintSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
      m_SplintSwitch.setName("SurgerySurfacePanel:m_SplintSwitch");
      rootTG.addChild(m_SplintSwitch);

      m_PostOpSwitch= new RxSwitch(Switch.CHILD_MASK, new BitSet());
      m_PostOpSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
      m_PostOpSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
      m_PostOpSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
      m_PostOpSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
      m_PostOpSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
      m_PostOpSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
      m_PostOpSwitch.setName("SurgerySurfacePanel:m_PostOpSwitch");
      rootTG.addChild(m_PostOpSwitch);

      objRoot.addChild(rootTG);

      /* Lighting */

      m_Light = AbstractUI.addStandardLightingForSurfaceModels(objRoot, 0.8f);
      // Allows adding children to this root after it goes live.
      objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

      /* Background */

      // create background image
      BufferedImage gradientImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = gradientImg.createGraphics();
      GradientPaint paint = new GradientPaint(0, 0, new Color(22, 23, 25), 0, 200, new Color(103, 116, 131));
      g.setPaint(paint);
      g.fill(new Rectangle2D.Double(0, 0, 200, 200));
      g.dispose();
      gradientImg.flush();
      ImageComponent2D background = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, gradientImg);
      // create background
      BoundingSphere sphere = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100000.0);
      m_Background = new Background(background);
      m_Background.setApplicationBounds(sphere);
      m_Background.setImageScaleMode(Background.SCALE_FIT_ALL);
      // Image and color capabilities let the canvas change the background after the graph is live.
      m_Background.setCapability(Background.ALLOW_IMAGE_READ);
      m_Background.setCapability(Background.ALLOW_IMAGE_WRITE);
      m_Background.setCapability(Background.ALLOW_COLOR_READ);
      m_Background.setCapability(Background.ALLOW_COLOR_WRITE);
      objRoot.addChild(m_Background);



      // let Java 3D perform optimizations on this scene graph.
      objRoot.compile();

      return objRoot;
   }

   /**
    * Clears the scan, tooth, splint and post-op groups and their maps, and resets all three
    * cameras to their defaults; the implant and debug switches are left as they are.
    */
   public void resetImage()
   {
      if (IOScansOg_ != null)
         IOScansOg_.removeAllChildren();
      if (m_ToothSwitch != null)
         m_ToothSwitch.removeAllChildren();
      if (m_SplintSwitch != null)
         m_SplintSwitch.removeAllChildren();
      if (m_PostOpSwitch != null) {
         m_PostOpSwitch.removeAllChildren();
      }
      m_IOScanBranches = new HashMap<Integer,RxBranchGroup>();
      m_ToothBranches = new HashMap<Integer,RxBranchGroup>();
      m_SplintBranches = new HashMap<Integer,RxBranchGroup>();
      m_CameraParams = new CameraParams();
      m_CameraParamsUpper = new CameraParams();
      m_CameraParamsLower = new CameraParams();
      if (m_Canvas != null) {
         // Pushes the default camera (pan 0, tilt -90, center at the origin, eye distance 100) to
         // the canvas and applies it at once.
         m_Canvas.setResetCameraPosition(
               m_CameraParams.getPan(), m_CameraParams.getTilt(),
               m_CameraParams.m_X, m_CameraParams.getY(), m_CameraParams.getZ(),
               m_CameraParams.getEyePos());
         m_Canvas.resetCamera();
      }
      // Cleared so the next attachIOScans that finds scans recenters the cameras.
      m_CameraResetDone = false;
   }

   /**
    * Collects the transformed bounding-box corners of every ControlledOverlay3D that sits directly
    * under a branch in the scan group, takes their axis-aligned extent, and centers all three
    * cameras on its middle.
    */
   public void initCameraPosition()
   {

      // find center
      ArrayList<Point3d> centers = new ArrayList<Point3d>();
      Enumeration e = IOScansOg_.getAllChildren();
      ArrayList<Point3d> corners = new ArrayList<Point3d>();
      while (e.hasMoreElements()) {
         Object o = e.nextElement();
         if (o != null && o instanceof RxBranchGroup) {
            RxBranchGroup bg = (RxBranchGroup) o;
            Enumeration e_bg = bg.getAllChildren();
            while (e_bg.hasMoreElements()) {
               Object o_bg = e_bg.nextElement();
               if (o_bg != null && o_bg instanceof ControlledOverlay3D) {
                  ControlledOverlay3D controlledOverlay3D = (ControlledOverlay3D) o_bg;

                  Transform3D tfx = new Transform3D();
                  controlledOverlay3D.getTransform(tfx);

                  Shape3D shape = controlledOverlay3D.getShape();
                  // Only the two opposite corners of each local box are transformed, and the
                  // extent is taken from those points alone.
                  BoundingBox bb = new BoundingBox(shape.getBounds());
                  Point3d lower = new Point3d();
                  bb.getLower(lower);
                  tfx.transform(lower);
                  corners.add(lower);
                  Point3d upper = new Point3d();
                  bb.getUpper(upper);
                  tfx.transform(upper);
                  corners.add(upper);
               }
            }
         }
      }
      // Sentinel bounds; with no corners the center works out to 10000 + (-10000 - 10000) / 2 = 0
      // on each axis, so the cameras center on the origin.
      double minX = 10000;
      double minY = 10000;
      double minZ = 10000;
      double maxX = -10000;
      double maxY = -10000;
      double maxZ = -10000;

      if (corners.size() > 0) {
         for (Point3d p : corners) {
            if (p.x > maxX)
               maxX = p.x;
            if (p.x < minX)
               minX = p.x;
            if (p.y > maxY)
               maxY = p.y;
            if (p.y < minY)
               minY = p.y;
            if (p.z > maxZ)
               maxZ = p.z;
            if (p.z < minZ)
               minZ = p.z;
         }
      }

      // Midpoint of the extent; for example corners (-10, 0, 5) and (30, 20, 15) give a center of
      // (10, 10, 10).
      double dX = minX + (maxX - minX) / 2;
      double dY = minY + (maxY - minY) / 2;
      double dZ = minZ + (maxZ - minZ) / 2;

      m_CameraParams = new CameraParams();
      m_CameraParams.setX(dX);
      m_CameraParams.setY(dY);
      m_CameraParams.setZ(dZ);
      // Only the show-all camera is applied to the canvas here; the upper and lower states are
      // applied later by updateCameraPosition in those modes.
      m_Canvas.setResetCameraPosition(
          m_CameraParams.getPan(), m_CameraParams.getTilt(),
          m_CameraParams.m_X, m_CameraParams.getY(), m_CameraParams.getZ(),
          m_CameraParams.getEyePos());
      m_Canvas.resetCamera();

      m_CameraParamsUpper = new CameraParams();
      m_CameraParamsUpper.setX(dX);
      m_CameraParamsUpper.setY(dY);
      m_CameraParamsUpper.setZ(dZ);
      // The upper view uses tilt -180 and the lower view tilt 0, against the default -90 of the
      // show-all view.
      m_CameraParamsUpper.setTilt(-180);

      m_CameraParamsLower = new CameraParams();
      m_CameraParamsLower.setX(dX);
      m_CameraParamsLower.setY(dY);
      m_CameraParamsLower.setZ(dZ);
      m_CameraParamsLower.setTilt(0);

      m_CameraResetDone = true;
   }

   /**
    * Copies the canvas's current center, pan, tilt, distance, field of view and zoom into the
    * state of the active view, so a later updateCameraPosition in that mode restores it.
    */
   public void saveCurrentCameraParams()
   {
      CameraParams cameraParams = null;
      // Precedence is show-all, then upper, then lower; the first flag that is set wins.
      if (m_Canvas.m_ShowAll)
         cameraParams = m_CameraParams;
      else if (m_Canvas.m_ShowUpper)
         cameraParams = m_CameraParamsUpper;
      else if (m_Canvas.m_ShowLower)
         cameraParams = m_CameraParamsLower;
      // With no view flag set, nothing is saved and only a debug line is logged.
      if (cameraParams == null)
         RxLogWriter.LOG.debug("SurgerySurfacePanel: cameraParams null");
      else {
         cameraParams.setX(m_Canvas.getCOI_X());
         cameraParams.setY(m_Canvas.getCOI_Y());
         cameraParams.setZ(m_Canvas.getCOI_Z());
         cameraParams.setPan(m_Canvas.getCamPan());
         cameraParams.setTilt(m_Canvas.getCamTilt());
         cameraParams.setEyePos(m_Canvas.getCamDist());
         cameraParams.setFOV(m_Canvas.getCamFOV());
         cameraParams.setZoom(m_Canvas.getCamZoom());
      }
   }

   public void setView(int mode)
   {
      m_Canvas.setView(mode);
   }

   /**
    * Applies the stored state of the active view to the canvas; it does nothing when no view flag
    * is set.
    */
   private void updateCameraPosition()
   {
      CameraParams cameraParams = null;
      if (m_Canvas.m_ShowAll)
         cameraParams = m_CameraParams;
      else if (m_Canvas.m_ShowUpper)
         cameraParams = m_CameraParamsUpper;
      else if (m_Canvas.m_ShowLower)
         cameraParams = m_CameraParamsLower;
      if (cameraParams != null) {
         m_Canvas.setCameraPos(
               cameraParams.getPan(), cameraParams.getTilt(),
               cameraParams.getEyePos(),
               cameraParams.getFOV(), cameraParams.getZoom(),
               cameraParams.getX(), cameraParams.getY(), cameraParams.getZ());
      }
   }

   public void updateSurfaceOverlays(
         HashMap<Integer, RxBranchGroup> teethBranches,
         HashMap<Integer, RxBranchGroup> iosBranches)
   {
      // The whole update is skipped while ControlledShape3D reports its adjustment as not done,
      // and the old maps stay in place.
      if (!ControlledShape3D.getAdjustmentDone())
         return;
      // Only the tooth switch is cleared here, because attachIOScans empties the scan group
      // itself.
      m_ToothSwitch.removeAllChildren();
      m_IOScanBranches = iosBranches;
      m_ToothBranches = teethBranches;
      attachIOScans();
      attachTeeth();
   }

   public void addShapeToDEBUG_Switch(BranchGroup bg)
   {
   	// After adding, every child is marked visible by setting bits 0 to count - 1; with three
   	// children, bits 0, 1 and 2 are set.
   	m_DEBUGSwitch.addChild(bg);
   	if (m_DEBUGSwitch.numChildren() > 0) {
   		BitSet mask = m_DEBUGSwitch.getChildMask();
   		mask.set(0, m_DEBUGSwitch.numChildren(), true);
   		m_DEBUGSwitch.setChildMask(mask);
   	}
   }
   public void clearDEBUG_Switch()
   {
   	m_DEBUGSwitch.removeAllChildren();
   }

   /**
    * updateImplants
    * @param branches Hashtable
    */

   public void updateImplants(Hashtable<Integer, RxBranchGroup> branches)
   {
      // Same gate as the other updates; otherwise the implant switch is emptied, the new map
      // replaces the old one and the branches are reattached.
      if (!ControlledShape3D.getAdjustmentDone())
         return;
      if (m_ImplantSwitch != null)
         m_ImplantSwitch.removeAllChildren();
      m_ImplantBranches = branches;
      attachImplants();
   }

   /**
    * updateSplints
    * @param branches HashMap
    */

   public void updateSplints(HashMap<Integer, RxBranchGroup> branches)
   {
      // Skipped until adjustment is done; then the splint switch is emptied and rebuilt from the
      // new map.
      if (!ControlledShape3D.getAdjustmentDone())
         return;
      m_SplintSwitch.removeAllChildren();
      m_SplintBranches = branches;
      attachSplints();
   }

   /**
    * updatePostOp
    * @param bg RxBranchGroup
    */
   public void updatePostOp(RxBranchGroup bg)
   {
      // Skipped until adjustment is done; the post-op flags on the canvas must already match the
      // new branch before this runs.
      if (!ControlledShape3D.getAdjustmentDone())
         return;
      m_PostOpSwitch.removeAllChildren();
      m_PostOpBranch = bg;
      attachPostOp();
   }


   /**
    * Rebuilds the scan group from m_IOScanBranches for the active view: show-all adds every
    * non-root branch, upper keeps data position 1 and lower keeps data position 2, while root
    * branches are added only when originals are shown. In each mode the root branches are added
    * first, so they come first in the ordered group.
    */
   public void attachIOScans()
   {
      IOScansOg_.removeAllChildren();
      if (m_Canvas.m_ShowAll) {
         for (RxBranchGroup bg : m_IOScanBranches.values()) {
            if (bg.getBelongsToRoot()) {
               if (m_Canvas.m_ShowOriginals)
                  IOScansOg_.addChild(bg);
            }
         }
         for (RxBranchGroup bg : m_IOScanBranches.values()) {
            if (!bg.getBelongsToRoot())
               IOScansOg_.addChild(bg);
         }
      } else if (m_Canvas.m_ShowUpper) {
         for (RxBranchGroup bg : m_IOScanBranches.values()) {
            if (bg.getBelongsToRoot()) {
               if (bg.getDataPosition() == 1 && m_Canvas.m_ShowOriginals)
                  IOScansOg_.addChild(bg);
            }
         }
         for (RxBranchGroup bg : m_IOScanBranches.values()) {
            if (!bg.getBelongsToRoot()) {
               if (bg.getDataPosition() == 1)
                  IOScansOg_.addChild(bg);
            }
         }
      } else if (m_Canvas.m_ShowLower) {
         for (RxBranchGroup bg : m_IOScanBranches.values()) {
            if (bg.getBelongsToRoot()) {
               if (bg.getDataPosition() == 2 && m_Canvas.m_ShowOriginals)
                  IOScansOg_.addChild(bg);
            }
         }
         for (RxBranchGroup bg : m_IOScanBranches.values()) {
            if (!bg.getBelongsToRoot()) {
               if (bg.getDataPosition() == 2)
                  IOScansOg_.addChild(bg);
            }
         }
      }
      // The first non-empty rebuild after a reset centers the cameras; every non-empty rebuild
      // then applies the active view's camera state.
      if (IOScansOg_.numChildren() > 0) {
         if (!m_CameraResetDone)
            initCameraPosition();
      }
      if (IOScansOg_.numChildren() > 0)
         updateCameraPosition();
   }


   public ArrayList<AnatomicLandmark> getSurfacePoints(int provider)
   {
      if (provider == 4) {
         return m_ActionController.getAnatomicLandmarks(provider);
      } else if (provider == 3) {
         return m_ActionController.getAnatomicLandmarks(provider);
      } else {
         return m_ActionController.getAnatomicLandmarks(provider);
      }
   }

   /**
    * Detaches every tooth branch, reattaches each under the tooth switch and sets its mask bit
    * from its own visibility; returns true if any attachToParent call reported true.
    */
   public boolean attachTeeth()
   {
      // detach teeth
      for (RxBranchGroup bg : m_ToothBranches.values())
         bg.detachParent();
      // attach teeth
      BitSet mask = m_ToothSwitch.getChildMask();
      boolean changed = false;
      for (RxBranchGroup bg : m_ToothBranches.values()) {
      	if (bg.attachToParent(m_ToothSwitch))
      		changed = true;
      	
      	// Mask bits follow child indices, so the index is looked up after attaching; a negative
      	// index means the branch is not under the switch, and the mask is left unchanged for it.
      	int index = m_ToothSwitch.indexOfChild(bg);
      	if (index >= 0)
      		mask.set(index, bg.isVisible());
      }
      m_ToothSwitch.setChildMask(mask);
      return changed;
   }

   /**
    * Follows the same detach, reattach and mask steps as attachTeeth, for the implant switch and
    * map.
    */
   public boolean attachImplants()
   {
      // detach implants
      for (RxBranchGroup implantBranch: m_ImplantBranches.values())
        if (implantBranch != null) {
			 implantBranch.detachParent();
        }
      // attach implants
      BitSet mask = m_ImplantSwitch.getChildMask();

      boolean changed = false;
      for (RxBranchGroup bg : m_ImplantBranches.values()) {
    	  if (bg.attachToParent(m_ImplantSwitch))
    		  changed = true;

    	  int index = m_ImplantSwitch.indexOfChild(bg);
    	  if (index >= 0) {
    		  mask.set(index, bg.isVisible());
    	  }
      }
      m_ImplantSwitch.setChildMask(mask);
      
      return changed;
   }

   /**
    * Follows the same detach, reattach and mask steps as attachTeeth, for the splint switch and
    * map.
    */
   public boolean attachSplints()
   {
      // detach splints
      for (RxBranchGroup bg : m_SplintBranches.values())
         if (bg != null)
            bg.detachParent();
      // attach splints
      BitSet mask = m_SplintSwitch.getChildMask();
      boolean changed = false;
      for (RxBranchGroup bg : m_SplintBranches.values()) {
    	  if (bg.attachToParent(m_SplintSwitch))
    		  changed = true;

    	  int index = m_SplintSwitch.indexOfChild(bg);
    	  if (index >= 0)
    		  mask.set(index, bg.isVisible());
    }
    m_SplintSwitch.setChildMask(mask);
    return changed;
   }

    /**
     * The branch is reattached only when the canvas both enables and shows post-op; otherwise it
     * stays detached, indexOfChild returns -1 and the mask is not touched.
     */
    public void attachPostOp()
    {
       // attach post-op branch
    	if (m_PostOpBranch != null) {
    		m_PostOpBranch.detachParent();
    		BitSet mask = m_PostOpSwitch.getChildMask();
    		if (m_Canvas.m_EnablePostOp) {
    			if (m_Canvas.m_ShowPostOp)
    				m_PostOpBranch.attachToParent(m_PostOpSwitch);
    		}
    		int index = m_PostOpSwitch.indexOfChild(m_PostOpBranch);
    		if (index >= 0)
    			mask.set(index, m_Canvas.m_ShowPostOp);
    		m_PostOpSwitch.setChildMask(mask);
    	} else
    		m_PostOpSwitch.removeAllChildren();
    }

   /**
    * modelChangePerformed
    * @param event ModelChangeEvent
    */
   @Override
   public void modelChangePerformed(ModelChangeEvent event)
   {
      // Events are ignored until initCanvas has created the canvas.
      int id = event.getID();
      if (m_Canvas == null)
         return;
		// The m_EnablePostOp and m_ShowPostOp flags are assigned before updatePostOp, so
		// attachPostOp decides attachment from the new branch. Events 3 and 28 refresh post-op,
		// then overlays, then splints. The event source must be an ImplantPlanModel or the cast
		// throws.
		if (id == 3 || id == 28) {
			ImplantPlanModel controller = (ImplantPlanModel) event.getSource();
			RxBranchGroup bg = controller.getPostOpBranch_SurgerySurfaceView();
			if (bg != null) {
				m_Canvas.m_EnablePostOp = true;
				m_Canvas.m_ShowPostOp = bg.isVisible();
			} else {
				m_Canvas.m_EnablePostOp = false;
				m_Canvas.m_ShowPostOp = false;
			}
			updatePostOp(bg);
			updateSurfaceOverlays(
					controller.getTeethBranches_SurgerySurfaceView(),
					controller.getSurfaceOverlayBranches_SurgerySurfaceView());
			updateSplints(controller.getSurgicalSplintBranches_SurgerySurfaceView());
		} else if (id == 42) {
			ImplantPlanModel controller = (ImplantPlanModel) event.getSource();
			updateSplints(controller.getSurgicalSplintBranches_SurgerySurfaceView());
		} else if (id == 31) {
         ImplantPlanModel controller = (ImplantPlanModel) event.getSource();
         updateSurfaceOverlays(
               controller.getTeethBranches_SurgerySurfaceView(),
               controller.getSurfaceOverlayBranches_SurgerySurfaceView());
         RxBranchGroup bg = controller.getPostOpBranch_SurgerySurfaceView();
         if (bg != null) {
            m_Canvas.m_EnablePostOp = true;
            m_Canvas.m_ShowPostOp = bg.isVisible();
         } else {
            m_Canvas.m_EnablePostOp = false;
            m_Canvas.m_ShowPostOp = false;
         }
         updatePostOp(bg);
      } else if (id == 1) {
         ImplantPlanModel controller = (ImplantPlanModel) event.getSource();
         updateImplants(controller.getImplantBranches_SurgerySurfaceView());
      }
   }

   /**
    * Returns the index of the first pick result whose node is the shape of a ControlledOverlay3D
    * inside a non-root scan branch, or -1 if none matches; root branches are skipped, so their
    * shapes never count as picked.
    */
   public int getPickedShape(PickInfo[] pickInfos)
   {
      for(int i = 0; i < pickInfos.length; i++)
      {
          Node node = pickInfos[i].getNode();

          Enumeration e = IOScansOg_.getAllChildren();
          while (e.hasMoreElements()) {
             Object o = e.nextElement();
             if (o != null && o instanceof RxBranchGroup) {
                RxBranchGroup bg = (RxBranchGroup) o;
                if (bg.getBelongsToRoot())
                   continue;
                Enumeration e_bg = bg.getAllChildren();
                while (e_bg.hasMoreElements()) {
                   Object o_bg = e_bg.nextElement();
                   if (o_bg != null && o_bg instanceof ControlledOverlay3D) {
                      ControlledOverlay3D controlledOverlay3D = (ControlledOverlay3D) o_bg;
                      Shape3D shape = controlledOverlay3D.getShape();
                      if (shape.equals(node))
                         return i;
                   }
                }
             }
          }
      }
      return -1;
   }

	/**
	 * Adds an anatomic landmark at the picked point, in the coordinates of the owning segment.
	 */
	public void addSurfacePoint(Point3d intersectionPoint, Node node) {
		// Searches the scan group for the overlay whose shape is the picked node; both loops stop
		// as soon as an owner segment has been found.
		CBoneSegment owner = null;
		Enumeration e = IOScansOg_.getAllChildren();
		while (e.hasMoreElements() && owner == null) {
			Object o = e.nextElement();
			if (o != null && o instanceof RxBranchGroup) {
				RxBranchGroup bg = (RxBranchGroup) o;
				Enumeration e_bg = bg.getAllChildren();
				while (e_bg.hasMoreElements() && owner == null) {
					Object o_bg = e_bg.nextElement();
					if (o_bg != null && o_bg instanceof ControlledOverlay3D) {
						ControlledOverlay3D controlledOverlay3D = (ControlledOverlay3D) o_bg;
						Shape3D shape = controlledOverlay3D.getShape();
						if (shape.equals(node)) {
							int overlayID = controlledOverlay3D
									.getOverlayID();
							owner = m_ActionController.getSurgeryContainer()
									.getOwnerSegmentOfSurfaceOverlay(
											controlledOverlay3D.getOverlayID());
						}
					}
				}
			}
		}
		// When no owning segment is found, no landmark is added.
		if (owner != null) {
			Matrix4d transformationMatrix = SurgeryOperators.createTransformationMatrix(owner,
					true, true);

			// Inverting the segment's transformation maps the world-space point back into segment
			// coordinates; intersectionPoint is changed in place, and without a matrix the world
			// point is stored unchanged.
			if (transformationMatrix != null) {
				transformationMatrix.invert();
				transformationMatrix.transform(intersectionPoint);
			}

			// The landmark is filed under this panel's key, with the value 1 and the owning
			// segment.
			m_ActionController.addAnatomicLandmark(getUIKey(),
					intersectionPoint, 1, owner);
		}
	}
	
	/**
	 * Delegates to the controller's flag for showing surface points.
	 */
	public boolean needToDrawMeasurements() {
		return m_ActionController.getShowSurfacePoints();
	}

	public void updatePanel()
	{
		if (m_Canvas != null) {
			// Asks the canvas's view to repaint; before initCanvas it does nothing.
			m_Canvas.getView().repaint();
		}
	}


   /**
    * Mutable camera state for one view mode; a new instance holds the default camera of pan 0,
    * tilt -90, center at the origin, eye distance 100, field of view 60 and zoom 0.6.
    */
   private class CameraParams
   {
      /**
       * The INIT values are instance fields that are read only to initialize the current values
       * below.
       */
      protected double INIT_PAN = 0.0;
      protected double INIT_TILT = -90.0;
      protected double INIT_X = 0.0;
      protected double INIT_Y = 0.0;
      protected double INIT_Z = 0.0;
      protected double INIT_EYE_POS = 100.0;
      protected double INIT_FOV = 60.0;
      protected double INIT_ZOOM = 0.6;

      protected double m_Pan = INIT_PAN;
      protected double m_Tilt = INIT_TILT;
      protected double m_X = INIT_X;
      protected double m_Y = INIT_Y;
      protected double m_Z = INIT_Z;
      protected double m_EyePos = INIT_EYE_POS;
      protected double m_FOV = INIT_FOV;
      protected double m_Zoom = INIT_ZOOM;

      public CameraParams()
      {
      }

      public void setPan(double pan)
      {
         m_Pan = pan;
      }

      public double getPan()
      {
         return m_Pan;
      }

      public void setTilt(double tilt)
      {
         m_Tilt = tilt;
      }

      public double getTilt()
      {
         return m_Tilt;
      }

      public void setX(double x)
      {
         m_X = x;
      }

      public double getX()
      {
         return m_X;
      }

      public void setY(double y)
      {
         m_Y = y;
      }

      public double getY()
      {
         return m_Y;
      }

      public void setZ(double z)
      {
         m_Z = z;
      }

      public double getZ()
      {
         return m_Z;
      }

      public void setEyePos(double eyePos)
      {
         m_EyePos = eyePos;
      }

      public double getEyePos()
      {
         return m_EyePos;
      }

      public void setFOV(double fov)
      {
         m_FOV = fov;
      }

      public double getFOV()
      {
         return m_FOV;
      }

      public void setZoom(double zoom)
      {
         m_Zoom = zoom;
      }

      public double getZoom()
      {
         return m_Zoom;
      }
   }
}
