/*
 * Shows a surface model in a Java 3D canvas and lets the user place up to ten coloured marker
 * primitives on it by clicking. init builds the universe on a canvas shared by all instances,
 * attaches the scene from createSceneGraph, and installs an orbit behaviour and a picking mouse
 * listener. startRendering then swaps the model into the implant switch and recentres the view.
 * Each click picks the closest model point, uses the import dialog's step to choose a marker slot,
 * records the point in m_BallBackupsCoords, and advances or refreshes the dialog; revertBall
 * undoes the latest point.
 */
package torrotor.renderer;

import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.pickfast.PickCanvas;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Group;
import javax.media.j3d.Light;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.uikit.UITools;

import torrotor.jawtracking.RxCanvas3D;
import torrotor.ui.STLImportDialog;

import ralradex.tools.RxLogWriter;

import sellemex.tools.RxMeshTools;
import sellemex.types.SurfaceModel;

public class STLModelRenderer extends JPanel {

  Canvas3D m_Canvas;

  public STLModelRenderer(STLImportDialog importDialog) {
    m_Import = importDialog;
  }

  BoundingSphere m_Bounds;

  BranchGroup m_Root;

  BranchGroup m_BehaviorBranch;
  Transform3D m_SceneTransform;
  TransformGroup m_SceneTransformGroup;

  Transform3D m_ObjTransform;
  TransformGroup m_ObjTransformGroup;

  /**
   * Ten marker slots under the object transform. A click at import step s fills slot s / 2, so
   * step 5 uses slot 2, and any step from 20 up throws inside the click handler, where the
   * exception is only logged.
   */
  public TransformGroup[] m_MarkerGroups = new TransformGroup[10];
  public TransformGroup m_SphereTransformGroup;
  public TransformGroup m_CylinderTransformGroup;
  public TransformGroup m_BoxTransformGroup;

  public Appearance m_SphereAppearance, m_CylinderAppearance, m_BoxAppearance;

  /**
   * Picked points in z, y, x order, one per placed marker. The list is created on the first
   * successful pick and trimmed at its end by re-picks and by revertBall.
   */
  public LinkedList<double[]> m_BallBackupsCoords;

  Transform3D m_LightTransform1;
  Transform3D m_LightTransform2;
  TransformGroup m_Light1TransformGroup;
  TransformGroup m_Light2TransformGroup;

  private Switch m_ImplantSwitch;

  Color3f m_Color = new Color3f(Color.YELLOW);
  private SimpleUniverse m_Universe = null;
  private RxOrbitBehavior m_OrbitBehaviour;

  private TransformGroup m_HomeTransform;
  private PickCanvas m_PickCanvas;

  private STLImportDialog m_Import;

  /**
   * Per-slot flag telling the click handler whether the slot's first pick has happened, so it can
   * choose between advancing the dialog and replacing the last stored point.
   */
  private boolean[] m_MarkerAdded = new boolean[10];
  private boolean m_SphereAdded = false, m_CylinderAdded = false, m_BoxAdded = false;

  private Primitive m_PrimitiveSphere, m_PrimitiveCylinder, m_PrimitiveBox;

  /**
   * Created once and reused by every instance's init, which is why init strips the listeners an
   * earlier init left on it.
   */
  private static Canvas3D RenderInit_canvas_stl = null;

  public void init() {

    this.setLayout(new FlowLayout());
    if (RenderInit_canvas_stl == null) {
      GraphicsConfigTemplate3D gct3d_stl = new GraphicsConfigTemplate3D();
      GraphicsConfiguration config_stl =
              gct3d_stl.getBestConfiguration(UITools.getCurrentGraphicsDevice().getConfigurations());

      RenderInit_canvas_stl = new Canvas3D(config_stl);
    }
    m_Canvas = RenderInit_canvas_stl;

    if (RxCanvas3D.getActualScreen3DPhysicalWidth() != null
            && RxCanvas3D.getActualScreen3DPhysicalHeight() != null) {
      m_Canvas.getScreen3D().setPhysicalScreenHeight(RxCanvas3D.getActualScreen3DPhysicalHeight());
      m_Canvas.getScreen3D().setPhysicalScreenWidth(RxCanvas3D.getActualScreen3DPhysicalWidth());
    }


    // The shared canvas still carries listeners from earlier init calls; removing them stops one
    // click from being handled by several pickers.
    MouseListener[] lisse = m_Canvas.getMouseListeners();
    for (MouseListener ml : lisse)
      m_Canvas.removeMouseListener(ml);

    m_Universe = new SimpleUniverse(m_Canvas);
    m_Canvas.setSize(550, 550);
    this.setLayout(new BorderLayout());
    this.setAlignmentY(0.0f);
    this.add(m_Canvas, BorderLayout.CENTER);
    setBackground(Color.BLACK);


    // The scene must exist before the pick canvas below, which is bound to this branch, and it
    // also creates the switch that startRendering fills.
    BranchGroup scene = createSceneGraph();


    ViewingPlatform viewingPlatform = m_Universe.getViewingPlatform();
    viewingPlatform.setNominalViewingTransform();

    m_OrbitBehaviour = new RxOrbitBehavior(m_Canvas);
    m_OrbitBehaviour.setReverseRotate(true);
    m_OrbitBehaviour.setReverseTranslate(true);

    BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 10000.0);
    m_OrbitBehaviour.setSchedulingBounds(bounds);
    viewingPlatform.setViewPlatformBehavior(m_OrbitBehaviour);

    m_Universe.addBranchGraph(scene);

    // Save the viewing transform for the "Home" button
    ViewingPlatform vp = m_Universe.getViewingPlatform();
    // This is the live view-platform transform group, not a copy, so startRendering's setTransform
    // on it moves the camera directly.
    m_HomeTransform = vp.getViewPlatformTransform();

    m_PickCanvas = new PickCanvas(m_Canvas, scene);
    m_PickCanvas.setMode(PickInfo.PICK_GEOMETRY);
    // Geometry-mode picking needs ALLOW_INTERSECT on the geometries, which enablePicking sets; the
    // flags request the nearest hit point and the picked node.
    m_PickCanvas.setFlags(PickInfo.CLOSEST_INTERSECTION_POINT | PickInfo.NODE);
    if (!m_Once) {
    }
    m_Once = false;

    m_Canvas.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {

        try {

          // Report event
          RxLogWriter.LOG.debug("STLModelRenderer:MouseListener:" + e.getPoint());
          // Picks on a plain left click or on Alt plus right click; other buttons are ignored.
          if ((SwingUtilities.isLeftMouseButton(e))
                  || (SwingUtilities.isRightMouseButton(e) && e.isAltDown())) {
            // Try picking
            m_PickCanvas.setShapeLocation(e);
            PickInfo pickInfo = m_PickCanvas.pickClosest();
            if (pickInfo != null) {
              Point3d intersectionPoint = pickInfo.getClosestIntersectionPoint();
              RxLogWriter.LOG.debug(intersectionPoint);
              // stored in z, y, x order
              double[] coords = new double[3];
              coords[0] = intersectionPoint.z;
              coords[1] = intersectionPoint.y;
              coords[2] = intersectionPoint.x;
              int step = m_Import.getStep();
              Primitive sp = null;
              TransformGroup tfg = null;
              // two import steps per marker
              int marker = step / 2;
              tfg = m_MarkerGroups[marker];

              Appearance appearance =
                      ControlledShape3D.createAppearance(CubeRenderer.m_MarkerColors[marker][0],
                              CubeRenderer.m_MarkerColors[marker][1],
                              CubeRenderer.m_MarkerColors[marker][2]);
              // Type 0 gives a sphere of radius 1.5, type 1 a cylinder of radius 1.5 and height 3,
              // and any other value a default Box.
              if (CubeRenderer.m_MarkerTypes[marker] == 0) {
                sp = new Sphere(1.5f);
              } else if (CubeRenderer.m_MarkerTypes[marker] == 1) {
                sp = new Cylinder(1.5f, 3f);
              } else {
                sp = new Box();
              }
              sp.setAppearance(appearance);
              // Markers are not pickable, so a later click passes through them to the model
              // surface.
              sp.setPickable(false);

              if (m_BallBackupsCoords == null)
                m_BallBackupsCoords = new LinkedList<double[]>();
              // The first pick for a slot advances the dialog. A repeat pick for the same slot
              // drops the previously stored point and lets the dialog refresh, so the list keeps
              // one entry per placed marker.
              if (!m_MarkerAdded[marker]) {
                m_MarkerAdded[marker] = true;

                m_Import.nextStep();

              } else {
                // REMOVE LAST
                m_BallBackupsCoords.removeLast();
                m_Import.updateTransform();
              }



              // In both branches the new point is appended last, which is the entry the next
              // re-pick or revertBall removes.
              m_BallBackupsCoords.add(coords);


              // The old primitive is discarded and the slot group is moved to the hit point. The
              // slot groups share m_ObjTransformGroup with the model, so the picked point and the
              // marker are placed in the same frame.
              tfg.removeAllChildren();
              Transform3D tf = new Transform3D();
              tf.setTranslation(new Vector3d(intersectionPoint));
              tfg.setTransform(tf);
              BranchGroup bg = new BranchGroup();
              // Adding this group to a live slot relies on the ALLOW_CHILDREN_EXTEND and
              // ALLOW_CHILDREN_WRITE capabilities set in createSceneGraph.
              bg.setCapability(BranchGroup.ALLOW_DETACH);
              bg.addChild(sp);
              tfg.addChild(bg);

            } else {
              RxLogWriter.LOG.debug("Nothing picked");
            }

          }
        } catch (Exception ex) {
          // Any failure in picking or placement, including a slot index out of range, is logged
          // and the click is dropped.
          RxLogWriter.LOG.error(ex);
        }

      }

    });

  }

  static boolean m_Once = true;

  /**
   * Undoes the newest marker for the current step's slot: it clears the slot's flag so the next
   * pick counts as first again, drops the last stored point and empties the slot's group. Nothing
   * happens when no point is stored, and the dialog step is left unchanged.
   */
  public void revertBall() {
    if (m_BallBackupsCoords != null && m_BallBackupsCoords.size() > 0) {
      int step = m_Import.getStep();
      TransformGroup tfg = null;
      int marker = step / 2;
      m_MarkerAdded[marker] = false;
      tfg = m_MarkerGroups[marker];
      m_BallBackupsCoords.removeLast();
      tfg.removeAllChildren();
    }

  }


  public void destroy() {
    // Frees the universe's resources; the static canvas reference stays set for the next init.
    m_Universe.cleanup();
  }

  // Create the scene graph branch group
  public BranchGroup createSceneGraph() {

    Color3f bgColor = new Color3f(0.0f, 0.0f, 0.0f);
    Color3f lightColor = new Color3f(0.35f, 0.35f, 0.35f);

    // Builds root, then a scene group scaled by 0.05 holding background and lights, then an object
    // group holding the model switch, the ten marker slots, three primitive groups and more
    // lights.
    BranchGroup root = new BranchGroup();

    m_SceneTransform = new Transform3D();
    // Every model coordinate is shrunk twenty-fold here, which is why startRendering multiplies
    // its centre by 0.05.
    m_SceneTransform.setScale(0.05f);
    m_SceneTransformGroup = new TransformGroup(m_SceneTransform);
    m_SceneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    m_SceneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    root.addChild(m_SceneTransformGroup);



    // A radius of 10000 around the origin, used as application and influence bounds so the
    // background and lights reach the whole scaled scene.
    m_Bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 10000.0);

    // Add a background
    Background bg = new Background(bgColor);
    bg.setApplicationBounds(m_Bounds);
    m_SceneTransformGroup.addChild(bg);

    // position lights
    m_LightTransform1 = new Transform3D();
    m_LightTransform2 = new Transform3D();
    Vector3d lightPos1 = new Vector3d(0.0, 1.0, 2.0);
    Vector3d lightPos2 = new Vector3d(1.0, 0.0, -2.0);
    m_LightTransform1.set(lightPos1);
    m_LightTransform2.set(lightPos2);
    m_Light1TransformGroup = new TransformGroup(m_LightTransform1);
    m_Light2TransformGroup = new TransformGroup(m_LightTransform2);
    // The light transform groups are added empty; the directional lights below sit directly under
    // the scene group, so only their direction vectors matter.
    m_SceneTransformGroup.addChild(m_Light1TransformGroup);
    m_SceneTransformGroup.addChild(m_Light2TransformGroup);
    // Directional lights pointing from the light positions towards the origin
    Vector3f lightDir1 = new Vector3f(lightPos1);
    Vector3f lightDir2 = new Vector3f(lightPos2);
    // Negating gives a direction from each position toward the origin; for example, (0, 1, 2)
    // becomes (0, -1, -2).
    lightDir1.negate();
    lightDir2.negate();

    Light dirLight1 = new DirectionalLight(lightColor, lightDir1);
    Light dirLight2 = new DirectionalLight(lightColor, lightDir2);
    dirLight1.setInfluencingBounds(m_Bounds);
    dirLight2.setInfluencingBounds(m_Bounds);
    m_SceneTransformGroup.addChild(dirLight1);
    m_SceneTransformGroup.addChild(dirLight2);


    // Transform geometry and attach to scene
    m_ObjTransform = new Transform3D();
    m_ObjTransform.setTranslation(new Vector3d(0.0, 0.0, 0.0));
    m_ObjTransformGroup = new TransformGroup(m_ObjTransform);
    // Assign capabilities
    m_ObjTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    m_SceneTransformGroup.addChild(m_ObjTransformGroup);

    m_SphereAppearance = ControlledShape3D.createAppearance(0.8f, 0.2f, 0.2f);
    m_CylinderAppearance = ControlledShape3D.createAppearance(0.2f, 0.6f, 0.2f);
    m_BoxAppearance = ControlledShape3D.createAppearance(0.2f, 0.2f, 1.0f);


    // Add all geometry and scaling, moving, rotating, adding stuff into this transformed space
    m_ObjTransformGroup.addChild(createImplantBranchGP());



    // The slot groups allow transform and child changes after the graph is live, which the click
    // handler and revertBall depend on.
    for (int i = 0; i < m_MarkerGroups.length; i++) {
      m_MarkerGroups[i] = new TransformGroup();
      m_MarkerGroups[i].setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      m_MarkerGroups[i].setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
      m_MarkerGroups[i].setCapability(TransformGroup.ALLOW_CHILDREN_READ);
      m_MarkerGroups[i].setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

      m_ObjTransformGroup.addChild(m_MarkerGroups[i]);
    }



    m_SphereTransformGroup = new TransformGroup();
    m_CylinderTransformGroup = new TransformGroup();
    m_BoxTransformGroup = new TransformGroup();

    m_ObjTransformGroup.addChild(m_SphereTransformGroup);
    m_ObjTransformGroup.addChild(m_CylinderTransformGroup);
    m_ObjTransformGroup.addChild(m_BoxTransformGroup);

    m_SphereTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    m_SphereTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
    m_SphereTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
    m_SphereTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

    m_CylinderTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    m_CylinderTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
    m_CylinderTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
    m_CylinderTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

    m_BoxTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    m_BoxTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
    m_BoxTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
    m_BoxTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);


    // Add an ambient light
    Color3f ambientColor = new Color3f(0.25f, 0.25f, 0.25f);
    // These lights sit under the object group and add to the two already placed under the scene
    // group.
    AmbientLight ambientLightNode = new AmbientLight(ambientColor);
    ambientLightNode.setInfluencingBounds(m_Bounds);
    m_ObjTransformGroup.addChild(ambientLightNode);

    // Add two directional lights
    Color3f light1Color = new Color3f(0.35f, 0.35f, 0.35f);
    Vector3f light1Direction = new Vector3f(1.0f, 1.0f, 1.0f);
    Color3f light2Color = new Color3f(0.35f, 0.35f, 0.35f);
    Vector3f light2Direction = new Vector3f(-1.0f, -1.0f, -1.0f);
    DirectionalLight light1 = new DirectionalLight(light1Color, light1Direction);
    light1.setInfluencingBounds(m_Bounds);
    m_ObjTransformGroup.addChild(light1);
    DirectionalLight light2 = new DirectionalLight(light2Color, light2Direction);
    light2.setInfluencingBounds(m_Bounds);
    m_ObjTransformGroup.addChild(light2);

    return root;
  }

  // Render geometry
  public void startRendering(SurfaceModel sm, Color color) {

    // Does nothing until createSceneGraph has created the switch.
    if (m_ImplantSwitch == null)
      return;

    // Replaces any earlier model, so only one model is shown at a time.
    m_ImplantSwitch.removeAllChildren();
    Shape3D s = createShape(sm, color);

    if (s != null) {

      BranchGroup bg = new BranchGroup();
      bg.setCapability(BranchGroup.ALLOW_DETACH);
      bg.addChild(s);

      // Picking capabilities have to be set before compile, since they can no longer be changed on
      // a compiled or live node.
      enablePicking(bg);
      bg.compile();


      m_ImplantSwitch.addChild(bg);



      // Axis-aligned bounds of all vertices, found with one linear scan that starts from sentinel
      // extremes.
      double maxx = -9999999;
      double minx = 9999999;
      double maxy = -9999999;
      double miny = 9999999;
      double maxz = -9999999;
      double minz = 9999999;
      Point3d[] verts = sm.getFloatMeshAsDoubleMesh();
      for (Point3d p : verts) {
        if (p.x < minx) {
          minx = p.x;
        }
        if (p.x > maxx) {
          maxx = p.x;
        }
        if (p.y < miny) {
          miny = p.y;
        }
        if (p.y > maxy) {
          maxy = p.y;
        }
        if (p.z < minz) {
          minz = p.z;
        }
        if (p.z > maxz) {
          maxz = p.z;
        }

      }

      RxLogWriter.LOG.debug("MAXX:" + maxx + ":MINX:" + minx + ":MAXY:" + maxy + ":MINY:" + miny
              + ":MAXZ:" + maxz + ":MINZ:" + minz);
      // The midpoint of the bounds is scaled by 0.05 into scene units; for x from 0 to 40 the
      // centre x is 20 × 0.05 = 1.0. This point becomes both the orbit centre and the look-at
      // target.
      m_OrbitBehaviour.setRotationCenter(new Point3d((maxx + minx) / 2.0 * 0.05,
              (maxy + miny) / 2.0 * 0.05, (maxz + minz) / 2.0 * 0.05));
      Point3d center =
              new Point3d(new Point3d((maxx + minx) / 2.0 * 0.05, (maxy + miny) / 2.0 * 0.05,
                      (maxz + minz) / 2.0 * 0.05));
      Point3d eyePos = new Point3d(center);

      // The camera sits 3.5 units along +z, 1 unit toward −x and 2 units toward −y from the
      // centre, looking at it with +y up.
      eyePos.z += 3.5;
      eyePos.x -= 1;
      eyePos.y -= 2;

      Vector3d up = new Vector3d();
      up.y = 1;

      // Now set the "Home" transform
      Transform3D viewTrans = new Transform3D();
      viewTrans.setIdentity();
      viewTrans.lookAt(eyePos, center, up);
      // lookAt builds a world-to-eye matrix, and the view platform needs its inverse.
      viewTrans.invert();


      m_HomeTransform.setTransform(viewTrans);
      // go to home
      m_OrbitBehaviour.goHome();

    }


  }

  // Enable a Group node and all children for picking (See Java 3D Picking)
  public void enablePicking(Node node) {

    // Recursively marks a node and all its descendants pickable. The casts act as type tests, so a
    // node that is neither a Group nor a Shape3D only gets the two flags set here.
    node.setPickable(true);
    node.setCapability(Node.ENABLE_PICK_REPORTING);

    try {
      Group group = (Group) node;

      Enumeration e = group.getAllChildren();
      while (e.hasMoreElements())
        enablePicking((Node) e.nextElement());
    } catch (ClassCastException e) {
    }

    try {
      Shape3D shape = (Shape3D) node;

      shape.setPickable(true);

      Enumeration e = shape.getAllGeometries();
      while (e.hasMoreElements()) {
        Geometry g = (Geometry) e.nextElement();
        // ALLOW_INTERSECT lets geometry-mode picking test the actual triangles.
        g.setCapability(Geometry.ALLOW_INTERSECT);
      }
    } catch (ClassCastException e) {
    }
  }



  private void setViewLocation(double coix, double coiy, double coiz) {
    // set(Vector3d) replaces the whole transform with a pure translation, so the view ends up at
    // (coix, coiy, coiz) with no rotation, whatever transform was read before.
    RxLogWriter.LOG.debug("COIX:" + coix + ":COIY:" + coiy + ":COIZ:" + coiz);
    Vector3d viewVector = new Vector3d(coix, coiy, coiz);
    Transform3D viewTransform = new Transform3D();
    TransformGroup tg = m_Universe.getViewingPlatform().getViewPlatformTransform();
    tg.getTransform(viewTransform);
    Matrix4d matView = new Matrix4d();
    viewTransform.set(matView);
    viewTransform.set(viewVector);
    tg.setTransform(viewTransform);

  }

  // Creates a Shape3D from the surface model
  public static Shape3D createShape(SurfaceModel sm, Color colorIfNoVertexColors) {
    // Create the geometry
    GeometryArray geom = sm.generateGeometry();

    // Create and Appearance
    Appearance appearance = RxMeshTools.createIOScanAppearance(colorIfNoVertexColors);
    // Create shape
    Shape3D shape = new Shape3D(geom, appearance);

    // Pairs the model's generated geometry with an appearance built from the given colour,
    // producing a new shape on each call.
    return shape;
  }

  /**
   * Creates the switch that holds the displayed model. CHILD_ALL shows every child, the child
   * capabilities let startRendering replace children after the branch is live, and the branch is
   * compiled before it is returned.
   */
  public BranchGroup createImplantBranchGP() {

    // Create the switch group, showing all children.

    // Note that Switch nodes are normally non-writable
    m_ImplantSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
    m_ImplantSwitch.setWhichChild(Switch.CHILD_ALL);
    m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
    m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_READ);

    m_ImplantSwitch.setCapability(Group.ALLOW_CHILDREN_READ);
    m_ImplantSwitch.setCapability(Group.ALLOW_CHILDREN_WRITE);
    m_ImplantSwitch.setCapability(Group.ALLOW_CHILDREN_EXTEND);

    // Anchor goes to the top of the scene graph
    BranchGroup root = new BranchGroup();
    root.addChild(m_ImplantSwitch);


    root.compile();
    return root;

  }

}
