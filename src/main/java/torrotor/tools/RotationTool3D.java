package torrotor.tools;

import com.sun.j3d.utils.behaviors.picking.Intersect;
import com.sun.j3d.utils.geometry.Cone;

import java.awt.Color;
import java.awt.Dimension;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PickRay;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

@SuppressWarnings("serial")
public class RotationTool3D extends BranchGroup {

  public static final double PIXEL_SCALE_FOR_ROTATION = 0.02;

  protected static final Transform3D ROT_Z90 = new Transform3D();
  static {
    ROT_Z90.rotZ(Math.toRadians(90.0));
  }
  protected static final Transform3D ROT_Y90 = new Transform3D();
  static {
    ROT_Y90.rotY(Math.toRadians(90.0));
  }

  protected static final Transform3D ROT_Z_NEG_90 = new Transform3D();
  static {
    ROT_Z_NEG_90.rotZ(Math.toRadians(-90.0));
  }

  protected static final Transform3D ROT_X_NEG_90 = new Transform3D();
  static {
    ROT_X_NEG_90.rotX(Math.toRadians(-90.0));
  }

  protected static final double CONTROL_CONE_LENGTH = 7.0;
  protected static final double CONTROL_CONE_RADIUS = 3.0;

  private double m_ControlLineLength = 50.0;
  private double m_CircleRadius = 40.0;
  private double m_MinorRadius = 1.5;

  private View m_View = null;
  private Canvas3D m_Canvas = null;
  private Screen3D m_Screen3D = null;
  private TransformGroup m_ShapeInWorldTfxGroup;
  @SuppressWarnings("unused")
  private BranchGroup m_GimbalShapeBranchGroup;
  private Torus m_TorusX;
  private Torus m_TorusY;
  private Torus m_TorusZ;

  public enum PickedAxis {
    NONE, X_AXIS, Y_AXIS, Z_AXIS
  };

  private boolean m_AxisX = false;
  private boolean m_AxisY = false;
  private boolean m_AxisZ = false;
  private Appearance m_AppearanceX;
  private Appearance m_AppearanceY;
  private Appearance m_AppearanceZ;

  protected TransformGroup m_CamTfxGrp;
  protected Transform3D m_CamTfx = new Transform3D();
  protected Transform3D m_WorldInCamTfx = new Transform3D();
  protected Matrix4d m_WorldInCam = new Matrix4d();
  protected Matrix4d m_CamInWorld = new Matrix4d();
  protected Matrix4d m_ShapeInCam = new Matrix4d();

  private Transform3D m_ControlInWorldTfx = null;
  private TransformGroup m_TfxGroupControlFrame;
  private OrderedGroup m_OrderedControlGroup = null;
  private TransformGroup m_CtrlTfxGrpX;
  private TransformGroup m_CtrlTfxGrpY;
  private TransformGroup m_CtrlTfxGrpZ;
  protected Vector3d m_RotationStart = new Vector3d();
  protected Vector3d m_RotationRef = new Vector3d();
  protected Vector3d m_XVec = new Vector3d();
  protected Vector3d m_YVec = new Vector3d();
  protected Vector3d m_ZVec = new Vector3d();
  protected double m_TotalAngleFromStart = 0.0;
  protected Point3d m_HitPos = new Point3d();
  /**
   * This is a one-element out parameter for the ray parameter from rayPlaneIntersection.
   */
  protected double[] m_T = new double[1];
  protected Vector3d m_PointVec = new Vector3d();
  /**
   * Only lockRotationStart with reset true updates this flag.
   */
  public boolean m_IsParallelToTorus = false;
  protected Point3d m_EyePos = new Point3d();
  protected Vector3d m_Direction = new Vector3d();
  private double m_PickBoxSize = 15.0;
  private OrderedGroup m_ControlOG = new OrderedGroup();
  Point3d[] m_CornerPoints = new Point3d[8];
  protected Point3d[] m_PointQuad = new Point3d[4];
  protected PickRay m_PickRay = new PickRay();

  protected double m_ArcXAngle = 0.0;
  protected double m_ArcYAngle = 0.0;
  protected double m_ArcZAngle = 0.0;

  protected Point3d m_Origin = new Point3d();
  protected Point3d m_Xvec = new Point3d( 0, 0, 0 );
  protected Point3d m_Yvec = new Point3d( 0, 0, 0 );
  protected Point3d m_Zvec = new Point3d( 0, 0, 0 );
  protected Point3d m_OriginInEye = new Point3d();
  protected Point3d m_XvecInEye = new Point3d();
  protected Point3d m_YvecInEye = new Point3d();
  protected Point3d m_ZvecInEye = new Point3d();
  protected Point2d m_Orig2d = new Point2d();
  protected Point2d m_Px = new Point2d();
  protected Point2d m_Py = new Point2d();
  protected Point2d m_Pz = new Point2d();

  protected Transform3D m_ControlFrame = new Transform3D();
  protected double m_TotalLengthFromStart = 0.0;

  private boolean m_DrawOnTop = true;

  public RotationTool3D(
      TransformGroup shapeInWorldTfxGroup,
      View view,
      Canvas3D canvas,
      TransformGroup cameraTfxGrp,
      double controlLineLength,
      double circleRadius,
      boolean showOnlyAxis,
      boolean useThicker,
      boolean drawOnTop) {
    m_ControlLineLength = controlLineLength;
    m_CircleRadius = circleRadius;
    // The tube radius is 1.5 % of the circle radius, or 3 % when thicker. For R = 40 that is 0.6
    // or 1.2.
    m_MinorRadius = 1.5 * (m_CircleRadius / 100.0);
    if (useThicker) {
      m_MinorRadius = 3.0 * (m_CircleRadius / 100.0);
    }
    // This must be set before the control group is built, because createAppearance and the tori
    // read it.
    m_DrawOnTop = drawOnTop;

    Point3d point1 = new Point3d(m_CircleRadius, 0.0, 0.0);
    Point3d point2 = new Point3d(m_CircleRadius, 0.0, 0.0);
    Transform3D tfxRotZ = new Transform3D();
    tfxRotZ.rotZ(Math.toRadians(9));
    tfxRotZ.transform(point2);
    // The pick box is 1.2 times the chord between two points 9 degrees apart on the arc circle,
    // the same spacing isArcPicked samples at. The chord is 2 * R * sin(4.5°), about 0.157 * R.
    // For R = 40 the chord is about 6.28, the pick box about 7.53, and a sample counts as hit
    // within about 3.77 of the ray.
    m_PickBoxSize = 1.2 * point1.distance(point2);

    m_ShapeInWorldTfxGroup = shapeInWorldTfxGroup;
    m_View = view;
    m_Canvas = canvas;
    m_Screen3D = m_Canvas.getScreen3D();

    m_CamTfxGrp = cameraTfxGrp;
    // The corners are allocated once and reused by every isBoxPicked call.
    for (int i = 0; i < m_CornerPoints.length; i++) {
      m_CornerPoints[i] = new Point3d();
    }

    OrderedGroup orderedControlGroup = getAxisControlShapeGroup(showOnlyAxis);
    this.addChild(orderedControlGroup);
  }

  /**
   * Create the OrderedGroup that defines all Control Objects (3 arrows and 3
   * arcs) for the RotationTool
   * 
   * @return OrderedGroup that defines all Control Objects for the RotationTool3D
   */
  private OrderedGroup getAxisControlShapeGroup(boolean showOnlyAxis) {
    OrderedGroup coordSysOffset = new OrderedGroup();
    coordSysOffset.setCapability( 17 );
    coordSysOffset.setCapability( 18 );
    coordSysOffset.setCapability( OrderedGroup.ALLOW_CHILDREN_EXTEND );
    coordSysOffset.setCapability( OrderedGroup.ALLOW_CHILDREN_READ );
    coordSysOffset.setCapability( OrderedGroup.ALLOW_CHILDREN_WRITE );

    // ARROW FOR X AXIS
    m_AppearanceX = createAppearance(new Color3f( 1.0f, 0.0f, 0.0f ),
        showOnlyAxis);
    
    Point3d[] plaPtsX = new Point3d[2];
    plaPtsX[0] = new Point3d( 0.0, 0.0, 0.0 );
    // The line stops one cone length short so the cone covers the rest. With the defaults it ends
    // at 43 of 50.
    plaPtsX[1] = new Point3d( m_ControlLineLength - CONTROL_CONE_LENGTH, 0.0, 0.0 );
    LineArray pla = new LineArray( 2, LineArray.COORDINATES );
    pla.setCoordinates( 0, plaPtsX );
    Shape3D coordAxisX = new Shape3D( pla, m_AppearanceX );
    
    // ARROW FOR Y AXIS
    m_AppearanceY = createAppearance(new Color3f( 0.0f, 1.0f, 0.0f ),
        showOnlyAxis);
    Point3d[] plaPtsY = new Point3d[2];
    plaPtsY[0] = new Point3d( 0.0, 0.0, 0.0 );
    plaPtsY[1] = new Point3d( 0.0, m_ControlLineLength - CONTROL_CONE_LENGTH, 0.0 );
    LineArray plaY = new LineArray( 2, LineArray.COORDINATES );
    plaY.setCoordinates( 0, plaPtsY );
    Shape3D coordAxisY = new Shape3D( plaY, m_AppearanceY );

    // ARROW FOR Z AXIS
    m_AppearanceZ = createAppearance(new Color3f( 0.0f, 0.0f, 1.0f ),
        showOnlyAxis);
    Point3d[] plaPtsZ = new Point3d[2];
    plaPtsZ[0] = new Point3d( 0.0, 0.0, 0.0 );
    plaPtsZ[1] = new Point3d( 0.0, 0.0, m_ControlLineLength - CONTROL_CONE_LENGTH );
    LineArray plaZ = new LineArray( 2, LineArray.COORDINATES );
    plaZ.setCoordinates( 0, plaPtsZ );
    Shape3D coordAxisZ = new Shape3D( plaZ, m_AppearanceZ );

    // Cones as arrow heads for axis X,Y and Z
    Cone coneX = new Cone(  (float) CONTROL_CONE_RADIUS, (float) CONTROL_CONE_LENGTH, m_AppearanceX );
    Cone coneY = new Cone(  (float) CONTROL_CONE_RADIUS, (float) CONTROL_CONE_LENGTH, m_AppearanceY );
    Cone coneZ = new Cone(  (float) CONTROL_CONE_RADIUS, (float) CONTROL_CONE_LENGTH, m_AppearanceZ );

    // Move the cone to the X-axis end-point and set the apex to match the arrow
    // end-point
    Vector3f vx = new Vector3f( (float) m_ControlLineLength - (float) CONTROL_CONE_LENGTH / 2.0f, 0, 0 );
    Transform3D tx = new Transform3D();
    tx.rotZ( -Math.PI / 2.0 );
    tx.setTranslation( vx );
    TransformGroup tgX = new TransformGroup( tx );
    tgX.addChild( coneX );

    // Move the cone to the Y-axis end-point and set the apex to match the
    // arrow
    // end-point
    Vector3f vy = new Vector3f( 0, (float) m_ControlLineLength - (float) CONTROL_CONE_LENGTH / 2.0f, 0 );
    Transform3D ty = new Transform3D();
    ty.setTranslation( vy );
    TransformGroup tgY = new TransformGroup( ty );
    tgY.addChild( coneY );

    // Move the cone to the Z-axis end-point and set the apex to match the
    // arrow
    // end-point
    Vector3f vz = new Vector3f( 0, 0, (float) m_ControlLineLength - (float) CONTROL_CONE_LENGTH / 2.0f );
    Transform3D tz = new Transform3D();
    // Rotating X by +90 degrees turns the cone's +Y axis into +Z. The Y cone needs no rotation.
    tz.rotX( Math.PI / 2.0 );
    tz.setTranslation( vz );
    TransformGroup tgZ = new TransformGroup( tz );
    tgZ.addChild( coneZ );

    // Attach the axis lines and arrow cones to the Ordered Group
    coordSysOffset.addChild( coordAxisX );
    coordSysOffset.addChild( tgX );
    coordSysOffset.addChild( coordAxisY );
    coordSysOffset.addChild( tgY );
    coordSysOffset.addChild( coordAxisZ );
    coordSysOffset.addChild( tgZ );

    if (!showOnlyAxis) {
      Point3d p1 = new Point3d( 1.025, 0, 0 );
      Point3d p2 = new Point3d( p1 );

      Transform3D calcTfx = new Transform3D();
      calcTfx.rotZ( Math.toRadians(-10) );
      calcTfx.transform( p2 );

      // Get vector perpendicular to original vector
      Vector3d v1 = new Vector3d( 0.0, 1.0, 0.0 );
      Vector3d v2 = new Vector3d( p2.y, -p2.x, 0 );
      v2.normalize();

      Transform3D tfx = new Transform3D();

      // Transform the Circle so that it rotates around the X-Axis
      // setup a TG to house the X-Axis rotation arc
      m_CtrlTfxGrpX = new TransformGroup();
      m_CtrlTfxGrpX.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE );
      m_CtrlTfxGrpX.setCapability( TransformGroup.ALLOW_TRANSFORM_READ );
      m_TorusX = new Torus( (float) m_CircleRadius,
        (float) m_MinorRadius, new Color3f( 1.0f, 0.0f, 0.0f ), m_DrawOnTop );
      
      m_CtrlTfxGrpX.addChild( m_TorusX );

      // The Z torus lies in the XY plane. Rotating Z by 90 degrees and then Y by 90 degrees
      // carries its normal from Z to X. isArcPicked repeats this product, so both places have to
      // change together.
      tfx.mul(ROT_Y90, ROT_Z90 );
      TransformGroup tfxGrpTmp1 = new TransformGroup( tfx );
      tfxGrpTmp1.addChild( m_CtrlTfxGrpX );
      coordSysOffset.addChild( tfxGrpTmp1 );

      // Transform the Circle so that it rotates around the Y-Axis
      // setup a TG to house the Y-Axis rotation arc
      m_CtrlTfxGrpY = new TransformGroup();
      m_CtrlTfxGrpY.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE );
      m_CtrlTfxGrpY.setCapability( TransformGroup.ALLOW_TRANSFORM_READ );
      m_TorusY = new Torus( (float) m_CircleRadius,
        (float) m_MinorRadius, new Color3f( 0.0f, 1.0f, 0.0f ), m_DrawOnTop );
      m_CtrlTfxGrpY.addChild( m_TorusY );

      // Rotating Z by -90 degrees and then X by -90 degrees carries the torus normal from Z to Y,
      // which matches the Y pass in isArcPicked. tfx can be reused because mul(a, b) overwrites
      // it.
      tfx.mul(ROT_X_NEG_90, ROT_Z_NEG_90 );
      TransformGroup tfxGrpTmp2 = new TransformGroup( tfx );
      tfxGrpTmp2.addChild( m_CtrlTfxGrpY );
      coordSysOffset.addChild( tfxGrpTmp2 );

      // The Z-Axis rotation arc needs no extra rotation
      // setup a TG to house the Z-Axis rotation arc
      m_CtrlTfxGrpZ = new TransformGroup();
      m_CtrlTfxGrpZ.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE );
      m_CtrlTfxGrpZ.setCapability( TransformGroup.ALLOW_TRANSFORM_READ );
      m_TorusZ = new Torus( (float) m_CircleRadius,
        (float) m_MinorRadius, new Color3f( 0.0f, 0.0f, 1.0f ), m_DrawOnTop );
      
      m_CtrlTfxGrpZ.addChild( m_TorusZ );
      coordSysOffset.addChild( m_CtrlTfxGrpZ );

    }

    m_ControlOG = coordSysOffset;
    return coordSysOffset;
  }

  /**
   * Returns a simple appearance instance with a given color
   * 
   * @param color
   *            Color for the returned Appearance instance
   * @param showOnlyAxis
   *            If false, the appearance gets adjustable transparency
   * @return Appearance instance with the supplied color
   */
  private Appearance createAppearance(Color3f color, boolean showOnlyAxis)
  {
    Appearance app = new Appearance();

    app.setMaterial( getMaterial (color.x, color.y, color.z) );

    LineAttributes la = new LineAttributes(4.0f, LineAttributes.PATTERN_SOLID, false);

    // Only when showOnlyAxis is false are transparency attributes and tori created.
    // setAxisSelected, setArcSelected and getSelectedArc dereference them.
    if (!showOnlyAxis)
    {
      TransparencyAttributes transparencyAttributes = new TransparencyAttributes();
      // This allows setTransparency after the scene is live, as setAxisSelected does.
      transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
      transparencyAttributes.setTransparencyMode( TransparencyAttributes.NICEST );

      // Initialize the transparency
      transparencyAttributes.setTransparency( 0.5f );
      app.setTransparencyAttributes( transparencyAttributes );
      app.setCapability( Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ );
    }

    ColoringAttributes ca = new ColoringAttributes( color, ColoringAttributes.NICEST );
    app.setColoringAttributes( ca );
    app.setLineAttributes( la );
    
    if (m_DrawOnTop)
    {
      RenderingAttributes rendA = new RenderingAttributes();
      rendA.setCapability( 13 );
      // With depth testing set to ALWAYS, the controls stay visible even when the shape lies in
      // front of them.
      rendA.setDepthTestFunction( RenderingAttributes.ALWAYS );

      app.setCapability( Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE );
      app.setRenderingAttributes( rendA );
    }

    return app;
  }

  private static Material getMaterial(float r, float g, float b) {
    Material material = new Material();
    Color3f diffuseColor = new Color3f(r, g, b);

    // Color.brighter leaves zero components at 0 and caps others at 255. For the pure red, green
    // and blue used here the ambient color therefore equals the diffuse color.
    Color c = new Color(r, g, b);
    Color dc = c.brighter();
    Color3f ambientColor = new Color3f(dc.getRed() / 255.0f, dc.getGreen() / 255.0f, dc.getBlue() / 255.0f);
    Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);

    material.setShininess(12.5f);
    material.setAmbientColor(ambientColor);
    material.setDiffuseColor(diffuseColor);
    material.setSpecularColor(specularColor);

    // This lets the material colors be read and changed after the scene is live.
    material.setCapability( Material.ALLOW_COMPONENT_READ );
    material.setCapability( Material.ALLOW_COMPONENT_WRITE );

    return material;
  }

  /*
   * Checks if a pick ray passes close to one of the arcs (tori) around the X, Y or Z axis. Each arc is sampled at 40
   * points along its circle; an arc counts as picked if the ray passes within half the pick box size of one of its
   * sample points. The arcs are checked in the order Z, Y, X; a later hit overrides an earlier one.
   */

  public PickedAxis isArcPicked(Point3d eyepos, Vector3d direction, double[] dist)
  {
    boolean intersect = false;
    double[] distX = new double[1];
    double[] distY = new double[1];
    double[] distZ = new double[1];
    PickedAxis minAxis = PickedAxis.NONE;
    double minDist = Double.MAX_VALUE;

    Point3d intersectPointX = new Point3d();

    Point3d point1 = new Point3d();

    // Get shape transform
    Transform3D shapeInWorldTfx = new Transform3D();
    this.m_ShapeInWorldTfxGroup.getTransform(shapeInWorldTfx);

    // Transform of the corresponding arc relative to the shape
    Transform3D axisInWorldTfx = new Transform3D();
    Point3d point = new Point3d(this.m_CircleRadius, 0.0, 0.0);

    try {
      axisInWorldTfx.setIdentity();

      // first check for Z axis
      for (int i = 0; i < 40; i++) {
        // getDistance reads m_EyePos and m_Direction, so they must be set before each call.
        this.m_EyePos.set(eyepos);
        this.m_Direction.set(direction);

        point.set(this.m_CircleRadius, 0.0, 0.0);

        Transform3D tfxRotZ = new Transform3D();
        tfxRotZ.rotZ(Math.toRadians(i * 9));
        tfxRotZ.transform(point);
        // For the Z arc axisInWorldTfx is still the identity.
        axisInWorldTfx.transform(point);
        shapeInWorldTfx.transform(point);
        double distance = getDistance(point);
        if (distance < this.m_PickBoxSize / 2.0) {
          minAxis = PickedAxis.Z_AXIS;
          break;
        }
      }

      // check for Y axis
      axisInWorldTfx.mul(ROT_X_NEG_90, ROT_Z_NEG_90);
      for (int i = 0; i < 40; i++) {
        this.m_EyePos.set(eyepos);
        this.m_Direction.set(direction);

        point.set(this.m_CircleRadius, 0.0, 0.0);

        Transform3D tfxRotZ = new Transform3D();
        tfxRotZ.rotZ(Math.toRadians(i * 9));
        tfxRotZ.transform(point);
        axisInWorldTfx.transform(point);
        shapeInWorldTfx.transform(point);
        double distance = getDistance(point);
        if (distance < this.m_PickBoxSize / 2.0) {
          minAxis = PickedAxis.Y_AXIS;
          break;
        }
      }

      // check for X axis
      axisInWorldTfx.mul(ROT_Y90, ROT_Z90);
      for (int i = 0; i < 40; i++) {
        this.m_EyePos.set(eyepos);
        this.m_Direction.set(direction);

        point.set(this.m_CircleRadius, 0.0, 0.0);

        Transform3D tfxRotZ = new Transform3D();
        tfxRotZ.rotZ(Math.toRadians(i * 9));
        tfxRotZ.transform(point);
        axisInWorldTfx.transform(point);
        shapeInWorldTfx.transform(point);
        double distance = getDistance(point);
        if (distance < this.m_PickBoxSize / 2.0) {
          minAxis = PickedAxis.X_AXIS;
          break;
        }
      }

    }
    catch (Exception e) {

    }
    return minAxis;
  }

  /**
   * Calculates the distance from a point to the pick ray line.
   * 
   * @param point
   *            Point to check.
   * @return Distance from the point to the line through m_EyePos along m_Direction.
   */
  private double getDistance(Point3d point)
  {
    // This is the distance from a point to a line: |(E - P) x D| / |D|. Example: E = (0,0,0), D =
    // (0,0,2) and P = (3,4,5) give a cross product of (-8,6,0) with length 10, so the distance is
    // 5. A zero direction gives NaN, and NaN never passes the pick test.
    Vector3d T = new Vector3d(this.m_EyePos.x - point.x, this.m_EyePos.y - point.y, this.m_EyePos.z - point.z);
    Vector3d crossProduct = new Vector3d();
    crossProduct.cross(T, this.m_Direction);

    return ( crossProduct.length() / this.m_Direction.length() );
  }


  /**
   * Determines if the given pick ray intersects the given box.
   * 
   * @param eyepos
   *            Pick ray start position, in world coordinates.
   * @param direction
   *            Pick ray direction vector, in world coordinates.
   * @param boxMin
   *            Minimum axis-parallel Bounds (in model coordinates) of the shape being manipulated.
   * @param boxMax
   *            Maximum axis-parallel Bounds (in model coordinates) of the shape being manipulated.
   * @param tfx
   *            Transform matrix that maps the box coordinates to the world system. (Method transforms the bounding
   *            coordinates).
   * @return Hitray distance in world coordinates; negative value if no intersection.
   */
  public double isBoxPicked(Point3d eyepos, Vector3d direction, Point3d boxMin, Point3d boxMax, Transform3D tfx)
  {
    boolean intersect = false;
    double[] dist = new double[1];
    dist[0] = -1.0;
    double minDist = Double.MAX_VALUE;

    // Corners 0 to 3 have x = max and 4 to 7 have x = min. Within each half, y and z take the
    // other combinations.
    this.m_CornerPoints[0].set(boxMax.x, boxMin.y, boxMax.z);
    this.m_CornerPoints[1].set(boxMax.x, boxMax.y, boxMax.z);
    this.m_CornerPoints[2].set(boxMax.x, boxMax.y, boxMin.z);
    this.m_CornerPoints[3].set(boxMax.x, boxMin.y, boxMin.z);
    this.m_CornerPoints[4].set(boxMin.x, boxMin.y, boxMax.z);
    this.m_CornerPoints[5].set(boxMin.x, boxMax.y, boxMax.z);
    this.m_CornerPoints[6].set(boxMin.x, boxMax.y, boxMin.z);
    this.m_CornerPoints[7].set(boxMin.x, boxMin.y, boxMin.z);

    // create a pick ray from the eyepoint and the given direction
    this.m_PickRay.set(eyepos, direction);
    // The six quads are the faces z = max, z = min, x = max, x = min, y = min and y = max, in that
    // order. The smallest non-negative distance over all faces is returned.
    this.m_PointQuad[0] = new Point3d(this.m_CornerPoints[5]);
    this.m_PointQuad[1] = new Point3d(this.m_CornerPoints[1]);
    this.m_PointQuad[2] = new Point3d(this.m_CornerPoints[0]);
    this.m_PointQuad[3] = new Point3d(this.m_CornerPoints[4]);
    tfx.transform(this.m_PointQuad[0]);
    tfx.transform(this.m_PointQuad[1]);
    tfx.transform(this.m_PointQuad[2]);
    tfx.transform(this.m_PointQuad[3]);
    if (intersectRayAndQuad(this.m_PickRay, this.m_PointQuad, 0, dist)) {
      intersect = true;
      if ((dist[0] >= 0.0) && (dist[0] < minDist)) {
        minDist = dist[0];
      }
    }

    this.m_PointQuad[0] = new Point3d(this.m_CornerPoints[7]);
    this.m_PointQuad[1] = new Point3d(this.m_CornerPoints[3]);
    this.m_PointQuad[2] = new Point3d(this.m_CornerPoints[2]);
    this.m_PointQuad[3] = new Point3d(this.m_CornerPoints[6]);
    tfx.transform(this.m_PointQuad[0]);
    tfx.transform(this.m_PointQuad[1]);
    tfx.transform(this.m_PointQuad[2]);
    tfx.transform(this.m_PointQuad[3]);
    if (intersectRayAndQuad(this.m_PickRay, this.m_PointQuad, 0, dist)) {
      intersect = true;
      if ((dist[0] >= 0.0) && (dist[0] < minDist)) {
        minDist = dist[0];
      }
    }

    this.m_PointQuad[0] = new Point3d(this.m_CornerPoints[0]);
    this.m_PointQuad[1] = new Point3d(this.m_CornerPoints[1]);
    this.m_PointQuad[2] = new Point3d(this.m_CornerPoints[2]);
    this.m_PointQuad[3] = new Point3d(this.m_CornerPoints[3]);
    tfx.transform(this.m_PointQuad[0]);
    tfx.transform(this.m_PointQuad[1]);
    tfx.transform(this.m_PointQuad[2]);
    tfx.transform(this.m_PointQuad[3]);
    if (intersectRayAndQuad(this.m_PickRay, this.m_PointQuad, 0, dist)) {
      intersect = true;
      if ((dist[0] >= 0.0) && (dist[0] < minDist)) {
        minDist = dist[0];
      }
    }

    this.m_PointQuad[0] = new Point3d(this.m_CornerPoints[5]);
    this.m_PointQuad[1] = new Point3d(this.m_CornerPoints[4]);
    this.m_PointQuad[2] = new Point3d(this.m_CornerPoints[7]);
    this.m_PointQuad[3] = new Point3d(this.m_CornerPoints[6]);
    tfx.transform(this.m_PointQuad[0]);
    tfx.transform(this.m_PointQuad[1]);
    tfx.transform(this.m_PointQuad[2]);
    tfx.transform(this.m_PointQuad[3]);
    if (intersectRayAndQuad(this.m_PickRay, this.m_PointQuad, 0, dist)) {
      intersect = true;
      if ((dist[0] >= 0.0) && (dist[0] < minDist)) {
        minDist = dist[0];
      }
    }

    this.m_PointQuad[0] = new Point3d(this.m_CornerPoints[4]);
    this.m_PointQuad[1] = new Point3d(this.m_CornerPoints[0]);
    this.m_PointQuad[2] = new Point3d(this.m_CornerPoints[3]);
    this.m_PointQuad[3] = new Point3d(this.m_CornerPoints[7]);
    tfx.transform(this.m_PointQuad[0]);
    tfx.transform(this.m_PointQuad[1]);
    tfx.transform(this.m_PointQuad[2]);
    tfx.transform(this.m_PointQuad[3]);
    if (intersectRayAndQuad(this.m_PickRay, this.m_PointQuad, 0, dist)) {
      intersect = true;
      if ((dist[0] >= 0.0) && (dist[0] < minDist)) {
        minDist = dist[0];
      }
    }

    this.m_PointQuad[0] = new Point3d(this.m_CornerPoints[1]);
    this.m_PointQuad[1] = new Point3d(this.m_CornerPoints[5]);
    this.m_PointQuad[2] = new Point3d(this.m_CornerPoints[6]);
    this.m_PointQuad[3] = new Point3d(this.m_CornerPoints[2]);
    tfx.transform(this.m_PointQuad[0]);
    tfx.transform(this.m_PointQuad[1]);
    tfx.transform(this.m_PointQuad[2]);
    tfx.transform(this.m_PointQuad[3]);
    if (intersectRayAndQuad(this.m_PickRay, this.m_PointQuad, 0, dist)) {
      intersect = true;
      if ((dist[0] >= 0.0) && (dist[0] < minDist)) {
        minDist = dist[0];
      }
    }

    if (intersect) {
      return minDist;
    }
    return -1;
  }

  /**
   * Wraps Intersect.rayAndTriangle.
   * 
   * @return true on intersection
   */
  private static boolean intersectRayAndTriangle(PickRay pickRay, Point3d[] coordinates, int index, double[] dist)
  {
    return Intersect.rayAndTriangle(pickRay, coordinates, index, dist);
  }

  /**
   * Wraps Intersect.rayAndQuad.
   * 
   * @return true on intersection
   */
  private static boolean intersectRayAndQuad(PickRay pickRay, Point3d[] coordinates, int index, double[] dist)
  {
    return Intersect.rayAndQuad(pickRay, coordinates, index, dist);
  }

  /*
   * returns an angle estimate for a hit ray whose direction is nearly parallel to the torus plane: the component of
   * the normalized ray direction along (axis x toEye), scaled by 6. returns 0.0 if no axis is given.
   */
  private double angleForHitRayAlongPerpendicularAxis(Point3d eyepos, Vector3d direction, PickedAxis axis)
  {
    Transform3D tfx = new Transform3D();
    this.m_ShapeInWorldTfxGroup.getTransform(tfx);

    Matrix4d controlInWorld = new Matrix4d();
    tfx.get(controlInWorld);

    // The control origin is taken as the translation column of the shape transform.
    Vector3d toEye = new Vector3d(eyepos.x - controlInWorld.m03, eyepos.y - controlInWorld.m13, eyepos.z
        - controlInWorld.m23);
    toEye.normalize();

    Vector3d axisVector;
    if (axis == PickedAxis.X_AXIS) {
      axisVector = new Vector3d(1.0, 0.0, 0.0);
      tfx.transform(axisVector);
    }
    else if (axis == PickedAxis.Y_AXIS) {
      axisVector = new Vector3d(0.0, 1.0, 0.0);
      tfx.transform(axisVector);
    }
    else if (axis == PickedAxis.Z_AXIS) {
      axisVector = new Vector3d(0.0, 0.0, 1.0);
      tfx.transform(axisVector);
    }
    else {
      return 0.0;
    }

    Vector3d upVector = new Vector3d(0.0, 0.0, 0.0);
    upVector.cross(axisVector, toEye);

    Vector3d dir = new Vector3d(direction);
    dir.normalize();

    // The cross product of the axis and the direction to the eye lies in the torus plane, across
    // the view. Its dot product with the unit ray lies within ±|axis|. After scaling by 6 the
    // result stays around -6..6, so it is not a 0..2PI angle like the atan2 branch.
    return dir.dot(upVector) * 6.0;
  }

  /*
   * returns the angle (in radians, 0 to 2*PI) of the hit point around the given axis, computed with atan2 from the
   * hit point in shape coordinates. If the ray is nearly parallel to the torus plane, an estimate from the ray
   * direction is returned instead. NOTE: This method has the side effect of setting the m_HitPos, m_RotationStart and
   * m_RotationRef variables.
   */
  public float angleForHitRayOnAxisPlane(Point3d eyepos, Vector3d direction, PickedAxis axis) {
    // reset is false here, so m_IsParallelToTorus keeps the value from the last lockRotationStart
    // call that had reset true. That call has to happen first, when the drag starts.
    lockRotationStart(eyepos, direction, axis, false);// sets m_HitPos, m_RotationStart and m_RotationRef

    double angle = 0.0;
    if (this.m_IsParallelToTorus) {
      angle = angleForHitRayAlongPerpendicularAxis(eyepos, direction, axis);
    }
    else {
      if (axis == PickedAxis.X_AXIS) {
        // atan2 returns -PI..PI, so adding PI gives 0..2PI. For the X axis the angle is measured
        // from Y toward Z, for Y from Z toward X, and for Z from X toward Y. Example for Z: a hit
        // on +X gives atan2(0, 1) = 0, so the angle is PI.
        angle = Math.PI + Math.atan2(this.m_RotationRef.z, this.m_RotationRef.y);
      }
      else if (axis == PickedAxis.Y_AXIS) {
        angle = Math.PI + Math.atan2(this.m_RotationRef.x, this.m_RotationRef.z);
      }
      else if (axis == PickedAxis.Z_AXIS) {
        angle = Math.PI + Math.atan2(this.m_RotationRef.y, this.m_RotationRef.x);
      }

      if (angle < 0.0) {
        angle += 2.0 * Math.PI;
      }
    }
    return ( (float) angle);
  }

  /*
   * Intersects the hit ray with the plane through the shape origin perpendicular to the given axis and stores the hit
   * point, in shape coordinates, as the rotation start. With reset, also records whether the ray is nearly
   * perpendicular to the axis.
   */
  public void lockRotationStart(Point3d eyepos, Vector3d direction, PickedAxis axis, boolean reset)
  {
    // Save eye position
    this.m_PointVec.x = eyepos.x;
    this.m_PointVec.y = eyepos.y;
    this.m_PointVec.z = eyepos.z;

    // Save ray direction
    this.m_Direction.set( direction );

    // Each new rotation start restarts the accumulated angle.
    this.m_TotalAngleFromStart = 0.0;

    // Get shape transform
    Transform3D tfx = new Transform3D();
    this.m_ShapeInWorldTfxGroup.getTransform(tfx);

    Matrix4d controlInWorld = new Matrix4d();
    tfx.get(controlInWorld);

    double d = 0.0;
    Vector3d vec = null;
    // determine the axis vector
    if (axis == PickedAxis.X_AXIS) {
      this.m_XVec.set(controlInWorld.m00, controlInWorld.m10, controlInWorld.m20);
      // The plane is n·p + d = 0, with n the shape's X column and d = -n·origin, so it passes
      // through the shape origin.
      d = -this.m_XVec.x * controlInWorld.m03 - this.m_XVec.y * controlInWorld.m13 - this.m_XVec.z * controlInWorld.m23;
      vec = this.m_XVec;
    }
    else if (axis == PickedAxis.Y_AXIS) {
      this.m_YVec.set(controlInWorld.m01, controlInWorld.m11, controlInWorld.m21);
      d = -this.m_YVec.x * controlInWorld.m03 - this.m_YVec.y * controlInWorld.m13 - this.m_YVec.z * controlInWorld.m23;
      vec = this.m_YVec;
    }
    else if (axis == PickedAxis.Z_AXIS) {
      this.m_ZVec.set(controlInWorld.m02, controlInWorld.m12, controlInWorld.m22);
      d = -this.m_ZVec.x * controlInWorld.m03 - this.m_ZVec.y * controlInWorld.m13 - this.m_ZVec.z * controlInWorld.m23;
      vec = this.m_ZVec;
    }

    // check if the ray is perpendicular to the axis
    if (reset) {
      Vector3d dir = new Vector3d(direction);
      dir.normalize();
      double dp = dir.dot( vec );
      this.m_IsParallelToTorus = Math.abs(dp) < 0.1;
    }

    // axis must not be NONE. For NONE, vec stays null and is dereferenced here.
    rayPlaneIntersection(this.m_PointVec, direction, vec, d, this.m_T);

    this.m_HitPos.set(this.m_PointVec);

    this.m_HitPos.x += this.m_Direction.x * this.m_T[0];
    this.m_HitPos.y += this.m_Direction.y * this.m_T[0];
    this.m_HitPos.z += this.m_Direction.z * this.m_T[0];

    // The hit is moved into shape coordinates, so m_RotationStart is relative to the shape origin
    // and axes. The atan2 calls in angleForHitRayOnAxisPlane depend on that. Only the local copy
    // tfx is inverted.
    tfx.invert();
    tfx.transform(this.m_HitPos);

    this.m_RotationStart.x = this.m_HitPos.x;
    this.m_RotationStart.y = this.m_HitPos.y;
    this.m_RotationStart.z = this.m_HitPos.z;

    // copy m_HitPos into m_RotationRef because they are identical
    // at the start of a rotation.
    this.m_RotationRef.set(this.m_RotationStart);
  }

  private boolean rayPlaneIntersection(Vector3d posOrig, Vector3d ray, Vector3d normal, double d, double[] t) {
    double nominator = ray.dot(normal);
    if (nominator == 0.0) {
      return (false);
    }
    // t = -(o·n + d) / (r·n). Example: o = (0,0,10), r = (0,0,-1), n = (0,0,1) and d = 0 give t =
    // 10, which hits the origin. Only an exact zero in r·n is rejected, so a nearly parallel ray
    // yields a very large t.
    t[0] = -(posOrig.dot(normal) + d) / nominator;
    return true;
  }

  public double translatePixels(int dx, int dy, PickedAxis dragDirection) {
    boolean isTranslation = true;
    return movePixels(dx, dy, dragDirection, isTranslation, 0.0f);
  }

  public double rotatePixels(int dx, int dy, PickedAxis dragDirection, float angleDelta) {
    boolean isTranslation = false;
    return movePixels(dx, dy, dragDirection, isTranslation, angleDelta);
  }

  public double movePixels(int dxInt, int dyInt, PickedAxis dragDirection, boolean translation, float angleDelta) {
    double dx = 1.0 * dxInt;
    double dy = 1.0 * dyInt;
    if (!translation) {
      dx = 0.3 * dxInt;
      dy = 0.3 * dyInt;
    }

    // Projection Policy
    boolean isParallelProjection = this.m_View.getProjectionPolicy() == View.PARALLEL_PROJECTION;

    // Screen info
    double distance = 0.0;

    double width = this.m_Screen3D.getPhysicalScreenWidth();
    Dimension dc = this.m_Canvas.getSize();
    // This is the canvas width in pixels divided by the physical screen width in meters. For
    // example, 1000 pixels over 0.5 m gives 2000.
    double pixelsPerMeterX = dc.getWidth() / width;

    // Get camera to world matrix
    this.m_CamTfxGrp.getTransform(this.m_CamTfx);

    // Get world to camera matrix
    this.m_CamTfx.get(this.m_CamInWorld);
    this.m_WorldInCam.set(this.m_CamInWorld);
    this.m_WorldInCam.invert();
    this.m_WorldInCamTfx.set(this.m_WorldInCam);

    // Get model to world matrix
    Transform3D shapeInWorldTfx = new Transform3D();
    this.m_ShapeInWorldTfxGroup.getTransform(shapeInWorldTfx);
    Matrix4d shapeInWorld = new Matrix4d();
    shapeInWorldTfx.get(shapeInWorld);

    // Get shape in camera coord system
    this.m_ShapeInCam.mul(this.m_WorldInCam, shapeInWorld);

    // Shape origin in world coordinates
    this.m_Origin.x = shapeInWorld.m03;
    this.m_Origin.y = shapeInWorld.m13;
    this.m_Origin.z = shapeInWorld.m23;
    
    // Copy of the origin for the camera transform; project the origin to pixel coordinates
    this.m_OriginInEye.set(this.m_Origin);
    get3DTo2DPoint(this.m_Origin, this.m_Orig2d);

    double perspectiveScale = 1.0;
    double transX = 0.0;
    double transY = 0.0;

    if (translation) {
      if (isParallelProjection) {
        // In parallel projection the origin goes into eye space here. The per-axis code below
        // subtracts it from the axis tip, so this step must come first.
        this.m_WorldInCamTfx.transform(this.m_OriginInEye);
      }
      else {
        // This is world units per pixel at the shape's depth: the visible width is 2 * |z| *
        // tan(fov/2), divided by the canvas width in pixels. Example: z = -200, a 45 degree field
        // of view and 800 pixels give 2 * 200 * 0.414 / 800, about 0.207 per pixel.
        perspectiveScale = 2.0 * Math.abs(this.m_ShapeInCam.m23) * Math.tan(this.m_View.getFieldOfView() / 2.0)
            / dc.getWidth();
        transX = -dx;
        transY = +dy;
      }
    }

    double x = 0.0; // x-component of current axis direction in pixel coordinates
    double y = 0.0; // y-component of current axis direction in pixel coordinates

    // Calc model x, y and z coordinates, dependend on drag direction
    if (dragDirection == PickedAxis.X_AXIS) {
      // Tip of the model x axis in world coordinates
      this.m_Xvec.x = shapeInWorld.m00 + shapeInWorld.m03;
      this.m_Xvec.y = shapeInWorld.m10 + shapeInWorld.m13;
      this.m_Xvec.z = shapeInWorld.m20 + shapeInWorld.m23;
      this.m_XvecInEye.set(this.m_Xvec);

      // Get current axis direction in pixel coordinates
      get3DTo2DPoint(this.m_Xvec, this.m_Px);
      x = this.m_Px.x - this.m_Orig2d.x;
      y = this.m_Px.y - this.m_Orig2d.y;

      if (translation) {
        if (isParallelProjection) {
          this.m_WorldInCamTfx.transform(this.m_XvecInEye);
          // The eye-space length of one model unit along the axis, times pixels per meter, gives
          // pixels per model unit. Its reciprocal gives model units per pixel. Example: 0.01 times
          // 2000 is 20 pixels, so 0.05 per pixel, and a 10 pixel drag moves 0.5. m_OriginInEye
          // must already be in eye space (see the parallel branch above) before this subtraction.
          double txx = (this.m_XvecInEye.x - this.m_OriginInEye.x) * pixelsPerMeterX;
          double txy = (this.m_XvecInEye.y - this.m_OriginInEye.y) * pixelsPerMeterX;
          // An axis with no extent in this screen direction would divide by zero, so it
          // contributes nothing instead.
          txx = txx == 0.0 ? 0.0 : 1.0 / txx;
          txy = txy == 0.0 ? 0.0 : 1.0 / txy;
          transX = txx * -dx;
          transY = -txy * dy;
        }
        else {
          transX *= Math.signum(x) * perspectiveScale;
          transY *= Math.signum(y) * perspectiveScale;
        }
      }

    }
    else if (dragDirection == PickedAxis.Y_AXIS) {
      // Tip of the model y axis in world coordinates
      this.m_Yvec.x = shapeInWorld.m01 + shapeInWorld.m03;
      this.m_Yvec.y = shapeInWorld.m11 + shapeInWorld.m13;
      this.m_Yvec.z = shapeInWorld.m21 + shapeInWorld.m23;
      this.m_YvecInEye.set(this.m_Yvec);

      // Get current axis direction in pixel coordinates
      get3DTo2DPoint(this.m_Yvec, this.m_Py);
      x = this.m_Py.x - this.m_Orig2d.x;
      y = this.m_Py.y - this.m_Orig2d.y;

      if (translation) {
        if (isParallelProjection) {
          this.m_WorldInCamTfx.transform(this.m_YvecInEye);
          double tyx = (this.m_YvecInEye.x - this.m_OriginInEye.x) * pixelsPerMeterX;
          double tyy = (this.m_YvecInEye.y - this.m_OriginInEye.y) * pixelsPerMeterX;
          tyx = tyx == 0.0 ? 0.0 : 1.0 / tyx;
          tyy = tyy == 0.0 ? 0.0 : 1.0 / tyy;
          transX = tyx * -dx;
          transY = -tyy * dy;
        }
        else {
          transX *= Math.signum(x) * perspectiveScale;
          transY *= Math.signum(y) * perspectiveScale;
        }
      }

    }
    else if (dragDirection == PickedAxis.Z_AXIS) {
      // Tip of the model z axis in world coordinates
      this.m_Zvec.x = shapeInWorld.m02 + shapeInWorld.m03;
      this.m_Zvec.y = shapeInWorld.m12 + shapeInWorld.m13;
      this.m_Zvec.z = shapeInWorld.m22 + shapeInWorld.m23;
      this.m_ZvecInEye.set(this.m_Zvec);

      // Get current axis direction in pixel coordinates
      get3DTo2DPoint(this.m_Zvec, this.m_Pz);
      x = this.m_Pz.x - this.m_Orig2d.x;
      y = this.m_Pz.y - this.m_Orig2d.y;

      if (translation) {
        if (isParallelProjection) {
          this.m_WorldInCamTfx.transform(this.m_ZvecInEye);
          double tzx = (this.m_ZvecInEye.x - this.m_OriginInEye.x) * pixelsPerMeterX;
          double tzy = (this.m_ZvecInEye.y - this.m_OriginInEye.y) * pixelsPerMeterX;
          tzx = tzx == 0.0 ? 0.0 : 1.0 / tzx;
          tzy = tzy == 0.0 ? 0.0 : 1.0 / tzy;
          transX = tzx * -dx;
          transY = -tzy * dy;
        }
        else {
          transX *= Math.signum(x) * perspectiveScale;
          transY *= Math.signum(y) * perspectiveScale;
        }
      }

    }

    if (dragDirection != PickedAxis.NONE) {
      if (translation) {
        // If the axis-specific scaling yields nothing, the raw pixel deltas are used instead.
        if ((transX != 0.0) || (transY != 0.0)) {
          // do nothing
        }
        else {
          transX = dx;
          transY = dy;
        }

        // perpendicular projection
        if ((x != 0.0) || (y != 0.0)) {
          double scaleX = x * x / (x * x + y * y);
          double scaleY = y * y / (x * x + y * y);
          if (scaleX < 1E-6) {
            scaleX = 0.0;
          }
          if (scaleY < 1E-6) {
            scaleY = 0.0;
          }
          distance = transX * scaleX + transY * scaleY;
          translateInAxisMode(dragDirection, distance);
        }
        // This case happens only when the current axis projects to a single
        // pixel, i.e. it is parallel to the view direction
        else {
          double pixRes = 1.0 / pixelsPerMeterX;
          translateInAxisMode(dragDirection, transX * pixRes + transY * pixRes);
        }

      }
      else {
        // Rotation ignores dx and dy. It uses angleDelta in radians and adds it to the total that
        // lockRotationStart resets to 0.
        this.m_TotalAngleFromStart += rotateInAxisMode(dragDirection, angleDelta);
      }
    }

    if (translation) {
      this.m_TotalLengthFromStart += distance;
      return this.m_TotalLengthFromStart;
    }
    else {
      return this.m_TotalAngleFromStart;
    }
  }

  public Point2d get3DTo2DPoint(Point3d point3d, Point2d point2d) {
    Transform3D tempTfx = new Transform3D();
    Point3d tempPnt3d = new Point3d();

    tempPnt3d.set(point3d);

    // The point goes from the virtual world to image plate coordinates and then to pixels. A copy
    // is used, so the caller's point stays unchanged.
    m_Canvas.getVworldToImagePlate(tempTfx);
    tempTfx.transform(tempPnt3d);
    m_Canvas.getPixelLocationFromImagePlate(tempPnt3d, point2d);
    return point2d;
  }

  public void translateInAxisMode(PickedAxis dir, double amount) {
    Matrix4d tfxMatrix = new Matrix4d();
    tfxMatrix.setIdentity();
    Vector3d transVector = new Vector3d();

    if (dir == PickedAxis.X_AXIS) {
      // amount is in model units along the model axis, because moveInAxisMode applies it in the
      // shape's own frame. NONE yields the identity matrix.
      transVector.set(amount, 0.0, 0.0);
      tfxMatrix.setTranslation(transVector);
    }
    else if (dir == PickedAxis.Y_AXIS) {
      transVector.set(0.0, amount, 0.0);
      tfxMatrix.setTranslation(transVector);
    }
    else if (dir == PickedAxis.Z_AXIS) {
      transVector.set(0.0, 0.0, amount);
      tfxMatrix.setTranslation(transVector);
    }

    moveInAxisMode(tfxMatrix);
  }

  /**
   * Applies a 3D rotation around a given axis and amount to the internal shape.
   * 
   * @param dir
   *            Defines the rotation axis
   * @param amount
   *            Defines the rotation amount in Radians
   * @return double with the radians amount of the rotation
   */
  public double rotateInAxisMode(PickedAxis dir, double amount)
  {

    Matrix4d tfxMatrix = new Matrix4d();
    tfxMatrix.setIdentity();

    if (dir == PickedAxis.X_AXIS) {
      tfxMatrix.rotX( amount );
    }
    else if (dir == PickedAxis.Y_AXIS) {
      tfxMatrix.rotY( amount );
    }
    else if (dir == PickedAxis.Z_AXIS) {
      tfxMatrix.rotZ( amount );
    }

    moveInAxisMode( tfxMatrix );
    return amount;
  }

  /**
   * Applies the given transformation to the shape in its own coordinate system
   * 
   * @param tfxMatrix
   *            Transformation matrix, ignored if null or singular
   */
  public void moveInAxisMode(Matrix4d tfxMatrix)
  {
    // A singular matrix would collapse the shape transform, so it is skipped. The rotation
    // matrices and translations built here always have determinant 1.
    if ((tfxMatrix == null) || (tfxMatrix.determinant() == 0.0)) {
      return;
    }

    // Get local to world coord transformation
    Transform3D shapeInWorldTfx = new Transform3D();
    this.m_ShapeInWorldTfxGroup.getTransform( shapeInWorldTfx );

    // transform it into a matrix
    Matrix4d shapeInWorld = new Matrix4d();
    shapeInWorldTfx.get( shapeInWorld );

    // Multiply with transform matrix
    shapeInWorld.mul( tfxMatrix );

    // Set shape transform with changed transformation
    shapeInWorldTfx = new Transform3D( shapeInWorld );
    this.m_ShapeInWorldTfxGroup.setTransform( shapeInWorldTfx );
    // The renderer is restarted so the changed transform is drawn.
    m_Canvas.startRenderer();
  }

  public Matrix4d getShapeInWorldTransform() {
    // Get local to world coord transformation
    Transform3D shapeInWorldTfx = new Transform3D();
    this.m_ShapeInWorldTfxGroup.getTransform(shapeInWorldTfx);

    // transform it into a matrix
    Matrix4d shapeInWorld = new Matrix4d();
    shapeInWorldTfx.get(shapeInWorld);

    return ( shapeInWorld);
  }

  /**
   * Sets the selected axis.
   * 
   * @param axis
   *            The axis.
   */
  public void setAxisSelected(PickedAxis axis)
  {
    // Deselect others
    m_AxisX = false;
    m_AxisY = false;
    m_AxisZ = false;
    m_AppearanceX.getTransparencyAttributes().setTransparency( 0.0f );
    m_AppearanceY.getTransparencyAttributes().setTransparency( 0.0f );
    m_AppearanceZ.getTransparencyAttributes().setTransparency( 0.0f );

    // Mark as selected
    if (axis.equals( PickedAxis.X_AXIS )) {
      m_AxisX = true;
      m_AppearanceX.getTransparencyAttributes().setTransparency( 0.0f );
    }

    if (axis.equals( PickedAxis.Y_AXIS )) {
      m_AxisY = true;
      m_AppearanceY.getTransparencyAttributes().setTransparency( 0.0f );
    }

    if (axis.equals( PickedAxis.Z_AXIS )) {
      m_AxisZ = true;
      m_AppearanceZ.getTransparencyAttributes().setTransparency( 0.0f );
    }

    // Deselect arcs
    if (!axis.equals( PickedAxis.NONE )) {
      this.setArcSelected( PickedAxis.NONE );
    }

  }

  /**
   * Gets the selected axis.
   * 
   * @return The selected axis.
   */
  public PickedAxis getSelectedAxis()
  {
    // Check all axes
    if (m_AxisX) {
      return PickedAxis.X_AXIS;
    }

    if (m_AxisY) {
      return PickedAxis.Y_AXIS;
    }

    if (m_AxisZ) {
      return PickedAxis.Z_AXIS;
    }

    // None is selected
    return PickedAxis.NONE;
  }

  /**
   * Sets the selected arc and highlight it.
   * 
   * @param axis
   *            The axis of the arc.
   */
  public void setArcSelected(PickedAxis axis)
  {
    // Deselect others
    m_TorusX.setSelected( false );
    m_TorusY.setSelected( false );
    m_TorusZ.setSelected( false );

    // Mark as selected
    if (axis == PickedAxis.X_AXIS) {
      m_TorusX.setSelected( true );
    }
    else if (axis == PickedAxis.Y_AXIS) {
      m_TorusY.setSelected( true );
    }
    else if (axis == PickedAxis.Z_AXIS) {
      m_TorusZ.setSelected( true );
    }

    // Deselect axes
    if (!axis.equals( PickedAxis.NONE )) {
      this.setAxisSelected( PickedAxis.NONE );
    }

  }

  /**
   * Gets the selected arc.
   * 
   * @return The axis of the selected arc.
   */
  public PickedAxis getSelectedArc()
  {
    // Check all arcs
    if (m_TorusX.isSelected()) {
      return PickedAxis.X_AXIS;
    }

    if (m_TorusY.isSelected()) {
      return PickedAxis.Y_AXIS;
    }

    if (m_TorusZ.isSelected()) {
      return PickedAxis.Z_AXIS;
    }

    // None is selected
    return PickedAxis.NONE;
  }

  /**
   * Determines if the given pick ray intersects any of the control axes. The internal shape (arrows and arcs) have to
   * have the same model coordinates as the shapes that is manipulated.
   * 
   * @param eyepos
   *            Pick ray start point, in world coordinates.
   * @param direction
   *            Pick ray direction vector, in world coordinates.
   * @param dist
   *            Distance to the intersection point, relative to the hitray direction vector length.
   * @return Hit axis, NONE if no intersection occured.
   */
  public PickedAxis isAxisPicked(Point3d eyepos, Vector3d direction, double[] dist)
  {
    boolean intersect = false;
    double[] distX = new double[1];
    double[] distY = new double[1];
    double[] distZ = new double[1];
    PickedAxis minAxis = PickedAxis.NONE;
    double minDist = Double.MAX_VALUE;

    this.m_EyePos.set(eyepos);
    this.m_Direction.set(direction);

    Transform3D tfx = new Transform3D();
    this.m_ShapeInWorldTfxGroup.getTransform(tfx);

    // create a pick ray from the eyepoint and the given direction
    this.m_PickRay.set(this.m_EyePos, this.m_Direction);

    Point3d[] m_PointTriangle = new Point3d[3];
    for (int i = 0; i < m_PointTriangle.length; i++) {
      m_PointTriangle[i] = new Point3d();
    }

    double axisLength = m_ControlLineLength - CONTROL_CONE_LENGTH;
    double coneLength = CONTROL_CONE_LENGTH;
    double coneRadius = CONTROL_CONE_RADIUS;

    // Check x axis
    m_PointTriangle[0].set(axisLength, coneRadius, coneRadius);
    m_PointTriangle[1].set(axisLength + coneLength, 0.0, 0.0);
    m_PointTriangle[2].set(axisLength, -coneRadius, coneRadius);
    tfx.transform( m_PointTriangle[0] );
    tfx.transform( m_PointTriangle[1] );
    tfx.transform( m_PointTriangle[2] );
    if (intersectRayAndTriangle(this.m_PickRay, m_PointTriangle, 0, distX)) {
      intersect = true;
      // Only hits in front of the ray start count, and the nearest one wins. On equal distances
      // the axis tested first keeps the pick.
      if ((distX[0] >= 0.0) && (distX[0] < minDist)) {
        minDist = distX[0];
        minAxis = PickedAxis.X_AXIS;
      }
    }

    m_PointTriangle[0].set(axisLength, coneRadius, -coneRadius);
    m_PointTriangle[1].set(axisLength + coneLength, 0.0, 0.0);
    m_PointTriangle[2].set(axisLength, -coneRadius, -coneRadius);
    tfx.transform( m_PointTriangle[0] );
    tfx.transform( m_PointTriangle[1] );
    tfx.transform( m_PointTriangle[2] );
    if (intersectRayAndTriangle(m_PickRay, m_PointTriangle, 0, distX)) {
      intersect = true;
      if ((distX[0] >= 0.0) && (distX[0] < minDist)) {
        minDist = distX[0];
        minAxis = PickedAxis.X_AXIS;
      }
    }

    m_PointTriangle[0].set( axisLength, coneRadius, coneRadius);
    m_PointTriangle[1].set( axisLength + coneLength, 0.0, 0.0 );
    m_PointTriangle[2].set( axisLength, coneRadius, -coneRadius );
    tfx.transform( m_PointTriangle[0] );
    tfx.transform( m_PointTriangle[1] );
    tfx.transform( m_PointTriangle[2] );
    if (intersectRayAndTriangle(m_PickRay, m_PointTriangle, 0, distX)) {
      intersect = true;
      if ((distX[0] >= 0.0) && (distX[0] < minDist)) {
        minDist = distX[0];
        minAxis = PickedAxis.X_AXIS;
      }
    }

    m_PointTriangle[0].set(axisLength, -coneRadius, coneRadius);
    m_PointTriangle[1].set(axisLength + coneLength, 0, 0);
    m_PointTriangle[2].set(axisLength, -coneRadius, -coneRadius);
    tfx.transform( m_PointTriangle[0] );
    tfx.transform( m_PointTriangle[1] );
    tfx.transform( m_PointTriangle[2] );
    if (intersectRayAndTriangle(m_PickRay, m_PointTriangle, 0, distX)) {
      intersect = true;
      if ((distX[0] >= 0.0) && (distX[0] < minDist)) {
        minDist = distX[0];
        minAxis = PickedAxis.X_AXIS;
      }
    }

    // Check y axis
    m_PointTriangle[0].set(coneRadius, axisLength, coneRadius);
    m_PointTriangle[1].set(0.0, axisLength + coneLength, 0.0);
    m_PointTriangle[2].set(-coneRadius, axisLength, coneRadius);
    tfx.transform( m_PointTriangle[0] );
    tfx.transform( m_PointTriangle[1] );
    tfx.transform( m_PointTriangle[2] );
    if (intersectRayAndTriangle(m_PickRay, m_PointTriangle, 0, distY)) {
      intersect = true;
      if ((distY[0] >= 0.0) && (distY[0] < minDist)) {
        minDist = distY[0];
        minAxis = PickedAxis.Y_AXIS;
      }
    }

    m_PointTriangle[0].set(coneRadius, axisLength, -coneRadius);
    m_PointTriangle[1].set(0.0, axisLength + coneLength, 0.0);
    m_PointTriangle[2].set(-coneRadius, axisLength, -coneRadius);
    tfx.transform( m_PointTriangle[0] );
    tfx.transform( m_PointTriangle[1] );
    tfx.transform( m_PointTriangle[2] );
    if (intersectRayAndTriangle(m_PickRay, m_PointTriangle, 0, distY)) {
      intersect = true;
      if ((distY[0] >= 0.0) && (distY[0] < minDist)) {
        minDist = distY[0];
        minAxis = PickedAxis.Y_AXIS;
      }
    }

    m_PointTriangle[0].set(coneRadius, axisLength, coneRadius);
    m_PointTriangle[1].set(0.0, axisLength + coneLength, 0.0);
    m_PointTriangle[2].set(coneRadius, axisLength, -coneRadius);
    tfx.transform( m_PointTriangle[0] );
    tfx.transform( m_PointTriangle[1] );
    tfx.transform( m_PointTriangle[2] );
    if (intersectRayAndTriangle(m_PickRay, m_PointTriangle, 0, distY)) {
      intersect = true;
      if ((distY[0] >= 0.0) && (distY[0] < minDist)) {
        minDist = distY[0];
        minAxis = PickedAxis.Y_AXIS;
      }
    }

    m_PointTriangle[0].set(-coneRadius, axisLength, coneRadius);
    m_PointTriangle[1].set(0.0, axisLength + coneLength, 0.0);
    m_PointTriangle[2].set(-coneRadius, axisLength, -coneRadius);
    tfx.transform( m_PointTriangle[0] );
    tfx.transform( m_PointTriangle[1] );
    tfx.transform( m_PointTriangle[2] );
    if (intersectRayAndTriangle(this.m_PickRay, m_PointTriangle, 0, distY)) {
      intersect = true;
      if ((distY[0] >= 0.0) && (distY[0] < minDist)) {
        minDist = distY[0];
        minAxis = PickedAxis.Y_AXIS;
      }
    }

    // Check z axis
    m_PointTriangle[0].set(coneRadius, coneRadius, axisLength);
    m_PointTriangle[1].set(0.0, 0.0, axisLength + coneLength);
    m_PointTriangle[2].set(coneRadius, -coneRadius, axisLength);
    tfx.transform( m_PointTriangle[0] );
    tfx.transform( m_PointTriangle[1] );
    tfx.transform( m_PointTriangle[2] );
    if (intersectRayAndTriangle(this.m_PickRay, m_PointTriangle, 0, distZ)) {
      intersect = true;
      if ((distZ[0] >= 0.0) && (distZ[0] < minDist)) {
        minDist = distZ[0];
        minAxis = PickedAxis.Z_AXIS;
      }
    }

    m_PointTriangle[0].set(-coneRadius, coneRadius, axisLength);
    m_PointTriangle[1].set(0.0, 0.0, axisLength + coneLength);
    m_PointTriangle[2].set(-coneRadius, -coneRadius, axisLength);
    tfx.transform( m_PointTriangle[0] );
    tfx.transform( m_PointTriangle[1] );
    tfx.transform( m_PointTriangle[2] );
    if (intersectRayAndTriangle(this.m_PickRay, m_PointTriangle, 0, distZ)) {
      intersect = true;
      if ((distZ[0] >= 0.0) && (distZ[0] < minDist)) {
        minDist = distZ[0];
        minAxis = PickedAxis.Z_AXIS;
      }
    }

    m_PointTriangle[0].set(coneRadius, coneRadius, axisLength);
    m_PointTriangle[1].set(0.0, 0.0, axisLength + coneLength);
    m_PointTriangle[2].set(-coneRadius, coneRadius, axisLength);
    tfx.transform( m_PointTriangle[0] );
    tfx.transform( m_PointTriangle[1] );
    tfx.transform( m_PointTriangle[2] );
    if (intersectRayAndTriangle(this.m_PickRay, m_PointTriangle, 0, distZ)) {
      intersect = true;
      if ((distZ[0] >= 0.0) && (distZ[0] < minDist)) {
        minDist = distZ[0];
        minAxis = PickedAxis.Z_AXIS;
      }
    }

    m_PointTriangle[0].set(coneRadius, -coneRadius, axisLength);
    m_PointTriangle[1].set(0.0, 0.0, axisLength + coneLength);
    m_PointTriangle[2].set(-coneRadius, -coneRadius, axisLength);
    tfx.transform( m_PointTriangle[0] );
    tfx.transform( m_PointTriangle[1] );
    tfx.transform( m_PointTriangle[2] );
    if (intersectRayAndTriangle(this.m_PickRay, m_PointTriangle, 0, distZ)) {
      intersect = true;
      if ((distZ[0] >= 0.0) && (distZ[0] < minDist)) {
        minDist = distZ[0];
        minAxis = PickedAxis.Z_AXIS;
      }
    }

    // dist is written only when the caller passes a non-empty array. It gets the nearest distance
    // on a hit and -1 otherwise.
    if (intersect) {
      if( dist != null && dist.length > 0 ){
        dist[0] = minDist;
      }
      return minAxis;
    }
    if( dist != null && dist.length > 0 ){
      dist[0] = -1;
    }
    return PickedAxis.NONE;
  }

  public void setTransform(Transform3D tf) {
  }

}
