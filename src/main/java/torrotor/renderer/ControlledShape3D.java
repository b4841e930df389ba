/*
 * Wraps an overlay shape in a transform node that can be picked and dragged in a Java 3D scene.
 * The constructor only stores scale and control-point options, so init must run next. It builds
 * the subtree this group → offset group (geometry transform) → switch holding a safety-area
 * switch, the shape, an extension switch, a gray bounding-box wireframe and the overlay's control
 * shapes, and it computes two control points in the shape's local frame. Picking tests small
 * spheres around those points, then the box faces. Each drag method builds a delta matrix,
 * premultiplies it onto this node's transform, hands the same delta to the overlay and repeats it
 * on every registered addition. The control mode, the controllable volume and the adjustment flag
 * are static, so all instances share them.
 */
package torrotor.renderer;

import com.sun.j3d.utils.behaviors.picking.Intersect;

import java.util.Enumeration;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PickRay;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import sellemex.math.RxMathUtils;
import sellemex.types.CBoneSegment;

/** 
 * Manipulator class for Shape3D objects.
 */
public class ControlledShape3D extends TransformGroup{
	
	protected static final double CONTROL_CONE_LENGTH = 7.0d;
   protected static final double CONTROL_CONE_RADIUS = 3.0d;
   protected static final double CONTROL_LINE_LENGTH = 40.0d;
   
   // Group indices for TransformGroups in the root
   protected static final int[] ORDER_012345 = {0, 1, 2, 3, 4, 5};
   /**
    * Together with the first array, each of these six arrays orders the indices 0 to 5 while
    * keeping the pairs (0,1), (2,3) and (4,5) adjacent. Only the order of the three pairs differs
    * between them.
    */
   protected static final int[] ORDER_014523 = {0, 1, 4, 5, 2, 3};
   protected static final int[] ORDER_230145 = {2, 3, 0, 1, 4, 5};
   protected static final int[] ORDER_234501 = {2, 3, 4, 5, 0, 1};
   protected static final int[] ORDER_450123 = {4, 5, 0, 1, 2, 3};
   protected static final int[] ORDER_452301 = {4, 5, 2, 3, 0, 1};
   
   // Figures out whether adjustments are being done
   protected static boolean m_AdjustmentDone = true;
   
   // Used for region reducing
   protected static Point3d m_ControlVolMinPoint = null;
   /**
    * Both corners are static, so one volume limits every instance. While either corner is null,
    * isShapeInsideControllableVolume accepts any transform.
    */
   protected static Point3d m_ControlVolMaxPoint = null;
   
   // Main variables
   protected String m_Name;
   /**
    * Root switch under the offset group. init adds its children in a fixed order: safety-area
    * switch, shape, extension switch, bounding-box switch, control switch. Child indices 0 to 4
    * follow that order.
    */
   protected Switch m_Switch;
   /**
    * Holds the gray wireframe built by getBBShape as its only child.
    */
   protected Switch m_BBSwitch;
   /**
    * Starts with no children, so showing it draws nothing until something is added.
    */
   protected Switch m_ExtensionSwitch;
   protected Switch m_SafetyAreaSwitch;
   /**
    * Holds the overlay's lower and upper control shapes, but only those that had no parent when
    * init ran.
    */
   protected Switch m_CtrlSwitch;    
    
   // Geometry shape our control is applied to
   protected Shape3D m_Shape;
   /**
    * Supplies the shape, its control shapes and the initial transform. Each drag method passes its
    * delta matrix to this overlay through updateOverlayMatrix.
    */
   protected OverlayShape3D m_ImplantShape;
   protected Shape3D m_BBShape;
   /**
    * Copy of the geometry transform given to init. It is placed in m_TfxGroupOffset between this
    * group and the switch, and isBoundingBoxPicked folds it in again when moving the pick ray into
    * box coordinates.
    */
   protected Transform3D m_TfxOffset;
   protected TransformGroup m_TfxGroupOffset;
   
   protected BranchGroup m_CtrlBranchGrp;
   
   // Generic flags	
   protected boolean m_Selected = false;
   protected boolean m_RefreshOn = false;
   
   // Tmp matrices
   protected Matrix4d m_TfxMatrix = new Matrix4d();
   protected Vector3d m_TransVector = new Vector3d();
   /**
    * Set in init to the local-to-world transform times this group's own transform. When the node
    * is not live, only the group's transform counts, because m_ShapeInWorldTfx still holds
    * identity. updateControlLineShape reads this value.
    */
   protected Matrix4d m_ShapeInWorld = new Matrix4d();
   protected Matrix4d m_CustomInWorld = new Matrix4d();
   protected Matrix4d m_TmpMatrix = new Matrix4d();
   protected Matrix4d m_CamInWorld = new Matrix4d();
   protected Matrix4d m_CamCtrlInWorld = new Matrix4d();   
   protected Matrix4d m_ShapeInCam = new Matrix4d();
   protected Matrix4d m_ShapeInCamControl = new Matrix4d();
   protected Matrix4d m_WorldInCam = new Matrix4d();
   protected Matrix4d m_ShapeInControl = new Matrix4d();
   protected Matrix4d m_ControlInEye = new Matrix4d();
   protected Matrix4d m_ShapeInParent = new Matrix4d();
   protected Matrix4d m_WorldInParent = new Matrix4d();
   protected Matrix4d m_WorldInShape = new Matrix4d();
   /**
    * Scratch target for this group's transform, used in init and in isBoundingBoxPicked.
    */
   protected Transform3D m_Offset = new Transform3D();
   protected Transform3D m_ShapeInWorldTfx = new Transform3D();
   protected Transform3D m_ControlFrame = new Transform3D();
   protected Transform3D m_CamTfx = new Transform3D();
   
   // Bounding box
   protected Point3d[] m_BBLinePts = null;
   /**
    * Four corners of the box face being tested. The entries point to the shared objects in
    * m_BBLinePts, not to copies.
    */
   protected Point3d[] m_PointQuad = new Point3d[4];
   /**
    * Shared scratch transform. isBoundingBoxPicked and updateControlLineShape both overwrite it,
    * so its value never carries over between calls.
    */
   protected Transform3D m_TmpTfx = new Transform3D();
   protected Point3d m_TmpPnt3d = new Point3d();
   /**
    * Reused for every bounding-box pick instead of allocating a new ray.
    */
   protected PickRay m_PickRay = new PickRay();
   
   // Control shapes
   protected static OrderedGroup m_ControlOG = new OrderedGroup();
   
   // Coord frame mouse control 
   protected Point3d m_EyePos = new Point3d();
   /**
    * Ray direction after it is mapped into box coordinates. Each isBoundingBoxPicked call
    * overwrites it.
    */
   protected Vector3d m_Direction = new Vector3d();
   protected Transform3D m_WorldInCamTfx = new Transform3D();
   protected Transform3D m_ShapeInCamTfx = new Transform3D();
   protected Point3d m_Origin = new Point3d();
   protected Point3d m_Xvec = new Point3d( 0.0d, 0.0d, 0.0d );
   protected Point3d m_Yvec = new Point3d( 0.0d, 0.0d, 0.0d );
   protected Point3d m_Zvec = new Point3d( 0.0d, 0.0d, 0.0d );
   protected Point3d m_OriginInEye = new Point3d();
   protected Point3d m_XvecInEye = new Point3d();
   protected Point3d m_YvecInEye = new Point3d();
   protected Point3d m_ZvecInEye = new Point3d();
   protected Point2d m_Orig2d = new Point2d();
   protected Point2d m_Px = new Point2d();
   protected Point2d m_Py = new Point2d();
   protected Point2d m_Pz = new Point2d();
   
   /**
    * Default control-point distance. The constructor always replaces it with its own argument.
    */
   protected static final double CONTROL_POINT_SIZE = 1.0d;
   
   // Control point data of the control
   protected TransformGroup m_ControlInWorldTfxGrpBottom = new TransformGroup(  );
   /**
    * Transform groups for the upper and lower control points. updateControlLineShape, translateCP
    * and setSurgeryTransform set their transforms.
    */
   protected TransformGroup m_ControlInWorldTfxGrpTop = new TransformGroup(  );
   private AxisControlMode m_AxisControlMode = AxisControlMode.OBJECT;
   private SwingControlMode m_SwingControlMode = SwingControlMode.BCP;
   /**
    * Static, so calling setAxisControlMode or setSwingControlMode on any instance switches the
    * mode for every instance.
    */
   private static ControlMode m_ControlMode = ControlMode.SWING;
   
   /** Additions vector tracks all the different nodes that have been added with
     * this ControlledShape3D */
   protected Vector<ControlledShape3D> m_Additions = new Vector<ControlledShape3D>();
   
   /** Indicates whether or not to use the bounding box of the model to calculate the control point locations */
   private boolean m_CtrlPointsFromBB = false;
   /**
    * Control-point positions in the shape's local frame, set once by initControlLineShape. The
    * pick and drag methods copy them and map the copies through the current transform; they never
    * modify these fields.
    */
   protected Point3d m_InitBottomPoint = new Point3d();
   protected Point3d m_InitTopPoint = new Point3d();
   
   /**
    * Half the diagonal of the shape's bounding box, set by getBBShape. rotateCP uses it to shift
    * its rotation plane along the ray.
    */
   private double m_Radius;
   
   //////////////////////////////////////////////////////////////////////////////////////////////        
   //////////////////////////////////////////////////////////////////////////////////////////////        
   // Constructors 
   //////////////////////////////////////////////////////////////////////////////////////////////   
    
    public ControlledShape3D(double[] scales, boolean ctrlPntsFromBB, double ctrlPntsDistance){
    	// Only stores options. No scene node exists until init runs, so m_Shape, m_Switch and
    	// m_BBLinePts are still null here.
    	m_Scales = scales;
    	m_CtrlPointsFromBB = ctrlPntsFromBB;
    	m_CtrlPointDistance = ctrlPntsDistance;
    }
    
    /////////////////////////////////////////////////////////////////////////////      
    protected void init(OverlayShape3D implantShape, Transform3D geometryTfx){
        
        // Set the transformations to identity
        m_ShapeInWorld.setIdentity();
        
        // A node that is not live has no local-to-world transform, so m_ShapeInWorldTfx keeps its
        // identity value in that case.
        if (isLive())
            getLocalToVworld(m_ShapeInWorldTfx);
        
        // This reads the group's transform before the setTransform at the end of init, so the
        // overlay transform applied there is not part of m_ShapeInWorld.
        getTransform(m_Offset);
        m_ShapeInWorldTfx.mul(m_Offset);
        m_ShapeInWorldTfx.get(m_ShapeInWorld);
        
        // Java 3D rejects capability changes on live or compiled nodes, so these bits must be set
        // while the node is still being built.
        setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        setCapability( TransformGroup.ALLOW_CHILDREN_WRITE );
        
        m_ImplantShape = implantShape;
        m_Shape = implantShape.getImplantShape3D();
        
        // The same restriction on live or compiled objects is why the shape's pickable
        // capabilities are set only inside this guard.
        if(!m_Shape.isLive() && !m_Shape.isCompiled()){
            m_Shape.setCapability(Shape3D.ALLOW_PICKABLE_READ);
            m_Shape.setCapability(Shape3D.ALLOW_PICKABLE_WRITE);
        }
        
        /** Let picking resolve the shape back to this control */
        m_Shape.setUserData(this);
        // Control points are taken from the overlay's own shape before any copy replaces m_Shape
        // below. The copy shares the geometry, so its bounds match.
        initControlLineShape(m_Shape);
        
        /** Create a bounding box as a gray wireframe around the original object. */
        m_BBShape = getBBShape(m_Shape);
        m_BBSwitch = new Switch(Switch.CHILD_MASK);
        m_BBSwitch.setCapability( Switch.ALLOW_SWITCH_WRITE );        
        m_BBSwitch.addChild(m_BBShape);
        
        /** Line extensions switch, no children before extension shape is created */
        m_ExtensionSwitch = new Switch(Switch.CHILD_MASK);
        m_ExtensionSwitch.setCapability( Switch.ALLOW_SWITCH_WRITE );
        
        // Created empty, like the extension switch, and placed first under m_Switch.
        m_SafetyAreaSwitch = new Switch(Switch.CHILD_MASK);
        m_SafetyAreaSwitch.setCapability( Switch.ALLOW_SWITCH_WRITE );
        
        /** Control shape that is rotated and Translated by our control */
        m_CtrlSwitch = new Switch(Switch.CHILD_MASK);
        m_CtrlSwitch.setCapability( Switch.ALLOW_SWITCH_WRITE );
        m_CtrlSwitch.setCapability( Switch.ALLOW_SWITCH_READ );
        m_CtrlSwitch.setCapability( Switch.ALLOW_CHILDREN_WRITE );
        m_CtrlSwitch.setCapability( Switch.ALLOW_CHILDREN_EXTEND );
        m_CtrlSwitch.setCapability( Switch.ALLOW_CHILDREN_READ );        
        
        // A Java 3D node may have only one parent, so a control shape already attached elsewhere
        // is skipped and is not shown under this control.
        if(m_ImplantShape.getLowerCtrlShape3D() != null
                && m_ImplantShape.getLowerCtrlShape3D().getParent() == null )
            m_CtrlSwitch.addChild( m_ImplantShape.getLowerCtrlShape3D() ); 
        
        if(m_ImplantShape.getUpperCtrlShape3D() != null
                && m_ImplantShape.getUpperCtrlShape3D().getParent() == null )
            m_CtrlSwitch.addChild( m_ImplantShape.getUpperCtrlShape3D() );  
        
        m_Switch = new Switch(Switch.CHILD_MASK);
        m_Switch.setCapability( Switch.ALLOW_SWITCH_WRITE );
        m_Switch.setCapability( Switch.ALLOW_SWITCH_WRITE );
        // A shape that already has a parent cannot be attached again, so use a copy
        if(m_Shape.getParent() != null){
            // The copy references the same geometry and appearance objects. Its user data and
            // pickable capabilities are set again because they belong to the node, not to the
            // geometry.
            Shape3D t = new Shape3D();
            t.setGeometry(m_Shape.getGeometry());
            t.setAppearance(m_Shape.getAppearance());
            m_Shape = t;
            m_Shape.setUserData(this);
            m_Shape.setCapability(Shape3D.ALLOW_PICKABLE_READ);
            m_Shape.setCapability(Shape3D.ALLOW_PICKABLE_WRITE);
        }
        // The order of these adds fixes the child indices of m_Switch, which matters for any code
        // that selects children by index.
        m_Switch.addChild(m_SafetyAreaSwitch);
        m_Switch.addChild( m_Shape );
        m_Switch.addChild(m_ExtensionSwitch);
        m_Switch.addChild(m_BBSwitch);
        m_Switch.addChild(m_CtrlSwitch);
        
        // Default choice
        m_Switch.setWhichChild(Switch.CHILD_ALL);
        
        // Make a TransformGroup for the offset Transform
        m_TfxOffset = new Transform3D(geometryTfx);
        // Kept as a matrix so updateControlLineShape can combine it with the unscaled
        // shape-in-world matrix.
        m_TfxOffset.get(m_GeometryInShape);
        m_TfxGroupOffset = new TransformGroup();
        m_TfxGroupOffset.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE );
        m_TfxGroupOffset.setTransform( m_TfxOffset );
        m_TfxGroupOffset.addChild(m_Switch);

        // Initialize mouse control frame
        m_ControlFrame.setIdentity();
        
        // Initialize custom coordinate frame transform
        m_CustomInWorld.setIdentity();
        
        // Add offset node between this and  our rootgroup
        addChild(m_TfxGroupOffset);
        
        // Allow transform updates
        setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
 
        // Set User objects of the children only
        setUserObjects();
        
        // This transform is applied last, after the scene subtree and the user data are set up.
        Transform3D overlayOrientation = implantShape.getImplantTfx();
        setTransform( overlayOrientation );
    }    
    
    /**
     * Returns the live vector itself, so changes made by the caller affect the drags, the picking
     * and the refreshes of this control.
     */
    public Vector<ControlledShape3D> getAdditions() {
        return m_Additions;
    }

    /**
     * The vector accepts duplicates. An addition registered twice receives every drag delta twice,
     * because each drag loop applies the delta once per element.
     */
    public void addAddition( ControlledShape3D addition ) {
        if(m_Additions == null)
            m_Additions = new Vector<ControlledShape3D>();
        m_Additions.add( addition );
    }
    
    public OverlayShape3D getImplantShape(){
        return m_ImplantShape;
    }
    
    public Transform3D getGeometryTfx(){
        return new Transform3D(m_TfxOffset);
    }

    /**
     * Static flag shared by all instances; nothing in this class reads it except its getter.
     */
    public static void setAdjustmentDone( boolean value ) {
        m_AdjustmentDone = value;
    }
    
    public static boolean getAdjustmentDone(){
        return m_AdjustmentDone;
    }
    
    /** 
     *    Set User objects for the children of this TransformGroup
     */
    private void setUserObjects(){
        
        // m_TfxGroupOffset has a single child, m_Switch, so only the switch gets this control as
        // user data. The switch's own children are not visited.
        Enumeration e = m_TfxGroupOffset.getAllChildren();
        
        while(e.hasMoreElements()){
            ((SceneGraphObject) e.nextElement()).setUserData(this);
        }
    }            
     
    public static ControlMode getControlMode(){
    	return m_ControlMode;
    }
    
    /**
     * Besides storing the axis frame, this switches the shared static mode to AXIS for all
     * instances.
     */
    public void setAxisControlMode(AxisControlMode mode){
    	m_ControlMode = ControlMode.AXIS;
    	m_AxisControlMode = mode;
    }
    
    /**
     * Switches the shared static mode to SWING for all instances and records which control point
     * drives the swing.
     */
    public void setSwingControlMode( SwingControlMode mode ) {
        m_ControlMode = ControlMode.SWING;
        m_SwingControlMode = mode;
    }
    
    /**
     * Copies both corners, so later changes to the caller's points do not move the volume.
     */
    public static void setControllableVolume(Point3d minPoint, Point3d maxPoint ) {
        m_ControlVolMinPoint = new Point3d( minPoint );
        m_ControlVolMaxPoint = new Point3d( maxPoint );
    }
    
    
    /**
     * Only forwards the refresh to each addition, recursively. Subclasses supply any refresh of
     * this control itself.
     */
    public void refresh(){
        
        // refresh all additions
        for(ControlledShape3D addition : m_Additions) {
            addition.refresh();
        }
    }
    
    /** 
	 * Does nothing by default.
    */
    public void translatePixels(int dx, int dy, PickedAxis dragDirection){
        
    	
    }
    
     /** 
      * Does nothing by default.
      */
    public void rotatePixels(int dx, int dy, PickedAxis dragDirection){
        
    } 
    
    /**
     * Checks only the translation column (m03, m13, m23), not the rotation, and the bounds are
     * inclusive. For example, with min (0,0,0) and max (10,10,10), a translation of (10,5,0)
     * passes, while (10,5,-0.1) fails on z.
     */
    protected boolean isShapeInsideControllableVolume( Matrix4d tfx ) {
        boolean okToTransform = true;

        if( m_ControlVolMinPoint != null
                && m_ControlVolMaxPoint != null ) {
            if(tfx.m03 < m_ControlVolMinPoint.x
                    || tfx.m13 < m_ControlVolMinPoint.y
                    || tfx.m23 < m_ControlVolMinPoint.z
                    || tfx.m03 > m_ControlVolMaxPoint.x
                    || tfx.m13 > m_ControlVolMaxPoint.y
                    || tfx.m23 > m_ControlVolMaxPoint.z ) {

                okToTransform = false;
            }
        }
        return okToTransform;
    }    
    /**
     * Enum for determining the real control mode of the shape. 
     */
    public enum ControlMode{
    	SWING, AXIS
    }
    
    /**
     * Coordinate frame used for axis control
     */
    public enum AxisControlMode{
    	WORLD, OBJECT, CAMERA
    }
    
    public enum SwingControlMode{
        BCP, CCP, TCP
    }
    
    /**
     * Tells which axis of the coordinate system are picked
     */
    public enum PickedAxis{
    	 NONE, X_AXIS, Y_AXIS, Z_AXIS  
    }
    
    public enum PickedControl{
        NONE, BCP, TCP, BOUNDING_BOX
    }
    
    /**
     * Precedence is bottom point, then top point, then bounding box. With the right button down,
     * BOUNDING_BOX is the result even when nothing is hit. The control-point tests use the ray
     * converted through RxMathUtils, while the box test receives the unconverted ray.
     */
    public PickedControl isSwingControlPicked( Point3d eyepos, Vector3d direction, boolean isRightDown ){
        PickedControl picked = PickedControl.NONE;
        
        if(isRightDown) picked = PickedControl.BOUNDING_BOX;
        
        Point3d eyeposC = RxMathUtils.java3DPointToWorldPoint( eyepos );
        Vector3d directionC = RxMathUtils.java3DVectorToWorldVector( direction );
        
        if(isBottomControlPointPicked( eyeposC, directionC )) picked = PickedControl.BCP;
        else if(isTopControlPointPicked( eyeposC, directionC )) picked = PickedControl.TCP;
        else if ( isBoundingBoxPicked( eyepos,direction ) >= 0)
        {
            picked = PickedControl.BOUNDING_BOX;
        }
        
        return picked;
    }
    
    /**
     * The bottom point is mapped only by this group's own transform, not by local-to-world, and a
     * ray hitting the 1.5-unit sphere around it counts as a pick.
     */
    public boolean isBottomControlPointPicked( Point3d eyepos, Vector3d direction ) {
        Point3d initTop = new Point3d(m_InitTopPoint.x, m_InitTopPoint.y, m_InitTopPoint.z);
        Point3d initBottom = new Point3d(m_InitBottomPoint.x, m_InitBottomPoint.y, m_InitBottomPoint.z);
        
        Transform3D trans = new Transform3D();
        getTransform( trans );
        
        trans.transform( initTop );
        trans.transform( initBottom );
        
        BoundingSphere bs = new BoundingSphere( new Point3d( initBottom.x, initBottom.y, initBottom.z ), 1.5d );
        
        return bs.intersect( eyepos, direction );
    }
    
    /**
     * Mirrors the bottom-point test, with the sphere centred on the transformed top point.
     */
    public boolean isTopControlPointPicked( Point3d eyepos, Vector3d direction ) {
        Point3d initTop = new Point3d(m_InitTopPoint.x, m_InitTopPoint.y, m_InitTopPoint.z);
        Point3d initBottom = new Point3d(m_InitBottomPoint.x, m_InitBottomPoint.y, m_InitBottomPoint.z);
        
        Transform3D trans = new Transform3D();
        getTransform( trans );
        
        trans.transform( initTop );
        trans.transform( initBottom );
        
        BoundingSphere bs = new BoundingSphere( new Point3d( initTop.x, initTop.y, initTop.z ), 1.5d );
        
        return bs.intersect( eyepos, direction );
    }
    
    /**
     * BOUNDING_BOX selects the centre mode CCP. NONE leaves the swing mode unchanged.
     */
    public void setControlPointReference( PickedControl pickedControl, int x, int y ) {
        if(pickedControl == PickedControl.BCP) setSwingControlMode( SwingControlMode.BCP );
        else if( pickedControl == PickedControl.TCP ) setSwingControlMode( SwingControlMode.TCP );
        else if( pickedControl == PickedControl.BOUNDING_BOX ) setSwingControlMode( SwingControlMode.CCP );
    }
    
    /**
     * Swings the shape about its current top point. getPointProjectionToPlane receives the
     * converted eye position, the current bottom point and the normalized ray, and the rotation
     * maps the old bottom point toward that result.
     */
    public void rotateBottomControlPoint( Point3d eyepos, Vector3d ray )  {
        Point3d eyeposC = RxMathUtils.java3DPointToWorldPoint( eyepos );
        Vector3d rayC = RxMathUtils.java3DVectorToWorldVector( ray );
        rayC.normalize();
        
        Point3d initTop = new Point3d(m_InitTopPoint.x, m_InitTopPoint.y, m_InitTopPoint.z);
        Point3d initBottom = new Point3d(m_InitBottomPoint.x, m_InitBottomPoint.y, m_InitBottomPoint.z);
        
        Transform3D trans = new Transform3D();
        getTransform( trans );
        
        trans.transform( initTop );
        trans.transform( initBottom );
        
        Point3d pntRotateAround = initTop;
        
        Point3d newBottom = RxMathUtils.getPointProjectionToPlane( eyeposC, initBottom, rayC );
        
        Matrix4d matrix = RxMathUtils.getRotationAroundPointMatrix( pntRotateAround, initBottom, newBottom );
        
        Matrix4d oldMatrix = new Matrix4d();
        trans.get(oldMatrix);
        Matrix4d newMatrix = new Matrix4d();
        // Premultiplying applies the delta in the parent's frame, on top of the existing
        // transform, instead of in the shape's local frame.
        newMatrix.mul(matrix, oldMatrix);
        trans.set(newMatrix);
        setTransform( trans );
          
        // The overlay receives only this step's delta, not the accumulated transform.
        m_ImplantShape.updateOverlayMatrix( matrix );
  
        // Each addition gets the same delta premultiplied onto its own transform, so it moves
        // rigidly with this control even if its placement differs. trans is reused as scratch, so
        // after the loop it holds the last addition's transform.
        for( ControlledShape3D addition : m_Additions ) {
            addition.getTransform(trans);
            trans.get(oldMatrix);
            newMatrix = new Matrix4d();
            newMatrix.mul(matrix, oldMatrix);
            trans.set(newMatrix);
            addition.m_ImplantShape.updateOverlayMatrix( matrix );
            addition.setTransform( trans );
        }
    }
    
    /**
     * Same procedure as rotateBottomControlPoint with the roles swapped: the pivot is the current
     * bottom point and the top point is dragged.
     */
    public void rotateTopControlPoint( Point3d eyepos, Vector3d ray )  {
        Point3d eyeposC = RxMathUtils.java3DPointToWorldPoint( eyepos );
        Vector3d rayC = RxMathUtils.java3DVectorToWorldVector( ray );
        rayC.normalize();
        
        Point3d initTop = new Point3d(m_InitTopPoint.x, m_InitTopPoint.y, m_InitTopPoint.z);
        Point3d initBottom = new Point3d(m_InitBottomPoint.x, m_InitBottomPoint.y, m_InitBottomPoint.z);
        
        Transform3D trans = new Transform3D();
        getTransform( trans );
        
        trans.transform( initTop );
        trans.transform( initBottom );
        
        Point3d pntRotateAround = initBottom;
        
        Point3d newTop = RxMathUtils.getPointProjectionToPlane( eyeposC, initTop, rayC );
        
        Matrix4d matrix = RxMathUtils.getRotationAroundPointMatrix( pntRotateAround, initTop, newTop );
        
        Matrix4d oldMatrix = new Matrix4d();
        trans.get(oldMatrix);
        Matrix4d newMatrix = new Matrix4d();
        newMatrix.mul(matrix, oldMatrix);
        trans.set(newMatrix);
        setTransform( trans );
          
        m_ImplantShape.updateOverlayMatrix( matrix );
  
        for( ControlledShape3D addition : m_Additions ) {
            addition.getTransform(trans);
            trans.get(oldMatrix);
            newMatrix = new Matrix4d();
            newMatrix.mul(matrix, oldMatrix);
            trans.set(newMatrix);
            addition.m_ImplantShape.updateOverlayMatrix( matrix );
            addition.setTransform( trans );
        }
    }
    
    /**
     * Rotates the shape around the center point between the control points.
     */
    public void rotateCP( Point3d eyepos, Point3d prevEyepos, Vector3d ray, double pixRes ) {
        Point3d eyeposC = RxMathUtils.java3DPointToWorldPoint( eyepos );
        Point3d prevEyeposC = RxMathUtils.java3DPointToWorldPoint( prevEyepos );
        Vector3d rayC = RxMathUtils.java3DVectorToWorldVector( ray );
        rayC.normalize();
        
        Point3d initTop = new Point3d(m_InitTopPoint.x, m_InitTopPoint.y, m_InitTopPoint.z);
        Point3d initBottom = new Point3d(m_InitBottomPoint.x, m_InitBottomPoint.y, m_InitBottomPoint.z);
        
        Transform3D trans = new Transform3D();
        getTransform( trans );
        
        trans.transform( initTop );
        trans.transform( initBottom );
        
        Point3d pntRotateAround = initBottom;
        pntRotateAround = new Point3d();
        // Computes the midpoint as top plus half of (bottom minus top). For example, top (0,10,0)
        // and bottom (0,0,0) give (0,5,0).
        pntRotateAround.sub( initBottom, initTop );
        pntRotateAround.scale( 0.5d );
        pntRotateAround.add( initTop, pntRotateAround );
        Point3d rotationPlanePnt = new Point3d( pntRotateAround );
        // Moves the plane point from the midpoint by m_Radius against the ray direction. With
        // midpoint (0,0,0), ray (0,0,-1) and radius 5, the plane point becomes (0,0,5).
        Vector3d subVec = new Vector3d( rayC );
        subVec.scale( m_Radius );
        rotationPlanePnt.sub( subVec );
        
        Point3d prevPnt = RxMathUtils.getPointProjectionToPlane( prevEyeposC, rotationPlanePnt, rayC );
        Point3d newPnt = RxMathUtils.getPointProjectionToPlane( eyeposC, rotationPlanePnt, rayC );
        
        // The rotation turns the previous projected point onto the new one about the midpoint.
        Matrix4d matrix = RxMathUtils.getRotationAroundPointMatrix( pntRotateAround, prevPnt, newPnt );
        
        Matrix4d oldMatrix = new Matrix4d();
        trans.get(oldMatrix);
        Matrix4d newMatrix = new Matrix4d();
        newMatrix.mul(matrix, oldMatrix);
        trans.set(newMatrix);
        setTransform( trans );
          
        m_ImplantShape.updateOverlayMatrix( matrix );
  
        for( ControlledShape3D addition : m_Additions ) {
            addition.getTransform(trans);
            trans.get(oldMatrix);
            newMatrix = new Matrix4d();
            newMatrix.mul(matrix, oldMatrix);
            trans.set(newMatrix);
            addition.m_ImplantShape.updateOverlayMatrix( matrix );
            addition.setTransform( trans );
        }
    }
    
    /**
     * @param pixRes - scaling factor for screen pixels
     */
    public void translateCP( Point3d eyepos, Point3d prevEyepos, Vector3d ray, double pixRes ) {
        Point3d eyeposC = RxMathUtils.java3DPointToWorldPoint( eyepos );
        Point3d prevEyeposC = RxMathUtils.java3DPointToWorldPoint( prevEyepos );
        Vector3d rayC = RxMathUtils.java3DVectorToWorldVector( ray );
        rayC.normalize();
        
        Point3d initTop = new Point3d(m_InitTopPoint.x, m_InitTopPoint.y, m_InitTopPoint.z);
        Point3d initBottom = new Point3d(m_InitBottomPoint.x, m_InitBottomPoint.y, m_InitBottomPoint.z);
        
        Transform3D trans = new Transform3D();
        getTransform( trans );
        
        trans.transform( initTop );
        trans.transform( initBottom );
        
        Point3d pntInPlane = new Point3d();
        pntInPlane.sub( initBottom, initTop );
        pntInPlane.scale( 0.5d );
        pntInPlane.add( initTop, pntInPlane );
        
        Point3d eyeposW = RxMathUtils.getPointProjectionToPlane( eyeposC, pntInPlane, rayC);
        Point3d shiftposW = RxMathUtils.getPointProjectionToPlane( prevEyeposC, pntInPlane, rayC);
        
        Vector3d movement = new Vector3d();
        movement.sub( eyeposW, shiftposW );
        // For example, a projected move of (2,0,0) with pixRes 0.5 becomes (1,0,0) for a
        // non-implant overlay, and stays (2,0,0) for an implant.
        if(!m_ImplantShape.isImplant())
            movement.scale( pixRes ); // Scale only if not implant
        
        // A pure translation. Premultiplying it shifts the shape in the parent's frame whatever
        // its current rotation is.
        Matrix4d matrix = new Matrix4d();
        matrix.setIdentity();
        matrix.setTranslation( movement );
        
        Matrix4d oldMatrix = new Matrix4d();
        trans.get(oldMatrix);
        Matrix4d newMatrix = new Matrix4d();
        newMatrix.mul(matrix, oldMatrix);
        
        trans.set(newMatrix);
        setTransform( trans );
          
        m_ImplantShape.updateOverlayMatrix( matrix );
  
        for( ControlledShape3D addition : m_Additions ) {
            addition.getTransform(trans);
            trans.get(oldMatrix);
            newMatrix = new Matrix4d();
            newMatrix.mul(matrix, oldMatrix);
            trans.set(newMatrix);
            addition.m_ImplantShape.updateOverlayMatrix( matrix );
            addition.setTransform( trans );
        }
        
        // The addition loop overwrote trans, so this control's transform is read again before
        // being copied to both control-point groups.
        getTransform( trans );
        m_ControlInWorldTfxGrpTop.setTransform( trans );
        m_ControlInWorldTfxGrpBottom.setTransform( trans );
    }
    
    /**
     * Replaces this group's transform outright instead of premultiplying a delta. The result is
     * orientation × segment × movement × implant × offset, and the offset is used only when type
     * equals MONTAGE and segment is non-null. Null inputs become identity, and a non-null
     * movement_matrix from the caller is multiplied in place.
     */
    public void setSurgeryTransform( CBoneSegment segment, Matrix4d movement_matrix, int type ) {
        Matrix4d segment_offset_matrix = null;
        Matrix4d segment_matrix = null;
        Matrix4d orientation_matrix = null;
        
        if( type == MONTAGE && segment != null ) segment_offset_matrix = segment.getSliceSegmentToWorld();
        
        if( segment != null ){
            // The recursive segment matrix is copied, so the multiplications below leave the
            // segment's own matrix untouched.
            segment_matrix = new Matrix4d(segment.getSegmentMatrixRecursively());
            orientation_matrix = segment.getHeadOrientationInWorld();
        }
        
        if( segment_offset_matrix == null ) {
            segment_offset_matrix = new Matrix4d();
            segment_offset_matrix.setIdentity();
        }
        if( orientation_matrix == null ) {
            orientation_matrix = new Matrix4d();
            orientation_matrix.setIdentity();
        }
        
        if( movement_matrix == null ) {
            movement_matrix = new Matrix4d();
            movement_matrix.setIdentity();
        }
        
        if( segment_matrix == null ) {
            segment_matrix = new Matrix4d();
            segment_matrix.setIdentity();
        }
        
        Matrix4d implantMat = new Matrix4d();
        implantMat.setIdentity();
        // Only implant overlays contribute their implant transform; any other overlay uses
        // identity here.
        if (m_ImplantShape.getImplantTfx() != null && m_ImplantShape.isImplant()){
            Transform3D implantTfx = m_ImplantShape.getImplantTfx();
            implantTfx.get( implantMat );
        }
        movement_matrix.mul( implantMat );
        
        movement_matrix.mul( segment_offset_matrix );
        
        // Add nominal segment transform to implant transform
        segment_matrix.mul( movement_matrix );
        
        // Add orientation
        segment_matrix.mul(orientation_matrix, segment_matrix);
        Point3d initTop = new Point3d(m_InitTopPoint.x, m_InitTopPoint.y, m_InitTopPoint.z);
        Point3d initBottom = new Point3d(m_InitBottomPoint.x, m_InitBottomPoint.y, m_InitBottomPoint.z);
        segment_matrix.transform( initTop );
        segment_matrix.transform( initBottom );
        setTransform( new Transform3D( segment_matrix ) );
        for( ControlledShape3D d : m_Additions ) {
            
        }
        // Both control-point groups receive the same full matrix, not separate top and bottom
        // transforms.
        m_ControlInWorldTfxGrpTop.setTransform( new Transform3D( segment_matrix ) );
        m_ControlInWorldTfxGrpBottom.setTransform( new Transform3D( segment_matrix ) );

    }
    
    /**
     * In bounding-box mode, the points are the centres of the lowest and highest z faces;
     * otherwise they lie on the y axis. For example, bounds (0,0,0) to (4,6,10) give bottom
     * (2,3,0) and top (2,3,10), while distance 5 gives bottom (0,0,0) and top (0,5,0).
     */
    private void initControlLineShape( Shape3D shape ) {

        if( m_CtrlPointsFromBB ) {
            BoundingBox bb = new BoundingBox( shape.getBounds() );
            Point3d lower = new Point3d();
            Point3d upper = new Point3d();
            bb.getLower( lower );
            bb.getUpper( upper );
            double xDim = upper.x - lower.x;
            double yDim = upper.y - lower.y;
            double zDim = upper.z - lower.z;
            m_BottomPoint.set( 0.5d * xDim + lower.x,
                    0.5d * yDim + lower.y,
                    lower.z );
            m_TopPoint.set( 0.5d * xDim + lower.x,
                    0.5d * yDim + lower.y,
                    upper.z );

            m_InitBottomPoint.set( 0.5d * xDim + lower.x,
                    0.5d * yDim + lower.y,
                    lower.z );
            m_InitTopPoint.set( 0.5d * xDim + lower.x,
                    0.5d * yDim + lower.y,
                    upper.z );

            // The top vector equals the top point, measured from the local origin, which
            // updateControlLineShape uses as an offset.
            m_TopPointVector.set( m_TopPoint );
            m_BottomPointVector.set( m_BottomPoint );

        } else {
            m_BottomPoint.set( 0, 0, 0 );
            m_TopPoint.set( 0, m_CtrlPointDistance, 0 );
            m_InitBottomPoint.set( 0d, 0d, 0d );
            m_InitTopPoint.set( 0d, m_CtrlPointDistance, 0d );

            m_TopPointVector.set( 0, m_CtrlPointDistance, 0 );
            m_BottomPointVector.set( m_BottomPoint );
        }
        
    }
    
    protected Matrix4d m_ShapeInUCP = new Matrix4d();
    protected Matrix4d m_WorldInUCP = new Matrix4d();
    protected Matrix4d m_CCPinWorld = new Matrix4d();
    protected Matrix4d m_WorldInCCP = new Matrix4d();
    protected Matrix4d m_ShapeInCCP = new Matrix4d();
    protected Matrix4d m_UCPinWorld = new Matrix4d();
    protected Matrix4d m_LCPinWorld = new Matrix4d();
    protected Matrix4d m_WorldInLCP = new Matrix4d();
    protected Matrix4d m_ShapeInLCP = new Matrix4d();
    protected Matrix4d m_CCPinCam = new Matrix4d();
    
    /**
     * Compared against the type argument of setSurgeryTransform to decide whether the
     * slice-segment offset is applied.
     */
    private static final int MONTAGE = 15;
    
    /**
     * updateControlLineShape reads index 0 for x, index 2 for y and index 1 for z, so the array
     * needs at least three elements. A zero entry makes the inverse scale infinite.
     */
    double[] m_Scales;
    
    public static final double PIXEL_SCALE_FOR_ROTATION = 0.02;

    /**
     * Removes the per-axis scale from m_ShapeInWorld, then appends the geometry offset. The top
     * group gets that frame translated by the top vector with y scaled by m_Scales[2]. For
     * example, scales {2,4,3} give an inverse diagonal of (0.5, 1/3, 0.25), and a top vector of
     * (0,10,0) becomes (0,30,0).
     */
    protected void updateControlLineShape() {
        
        /** Divide shape-world tfx with axis-specific scale to get a undo scale matrix */
        Matrix4d undoScale = new Matrix4d();
        undoScale.setIdentity();
        
        undoScale.m00 = 1.0d / m_Scales[0];
        undoScale.m11 = 1.0d / m_Scales[2];
        undoScale.m22 = 1.0d / m_Scales[1];
        
        Matrix4d nonScaledShapeInWorld = new Matrix4d();
        nonScaledShapeInWorld.mul( m_ShapeInWorld, undoScale );
        
        m_GeometryInWorld.mul( nonScaledShapeInWorld, m_GeometryInShape );
        
        m_ControlBottomTfx.set( m_GeometryInWorld );
        Vector3d topPointVec = new Vector3d(m_TopPointVector);
        topPointVec.y *= m_Scales[2];
        // Transform3D.set(Vector3d) leaves only a translation, so m_TmpTfx becomes a pure offset
        // by the scaled top vector.
        m_TmpTfx.setIdentity();
        m_TmpTfx.set(topPointVec);
        
        m_ControlTopTfx.set(m_ControlBottomTfx);
        m_ControlTopTfx.mul(m_TmpTfx);
        m_ControlInWorldTfxGrpTop.setTransform(m_ControlTopTfx);
        
        // Only the bounding-box mode shifts the bottom group. Otherwise the bottom point sits at
        // the origin of the geometry frame.
        if(m_CtrlPointsFromBB) {
            m_TmpTfx.setIdentity();
            m_TmpTfx.set(m_BottomPointVector);
            m_ControlBottomTfx.mul(m_TmpTfx);
        }
            
        m_ControlInWorldTfxGrpBottom.setTransform(m_ControlBottomTfx);
        
    }
    
    protected static Vector2d m_BottomRefVec = new Vector2d();
    protected static Vector2d m_TopRefVec = new Vector2d();
    protected static Point2d m_BottomControlPoint = new Point2d();
    protected static Point2d m_TopControlPoint = new Point2d();
    protected Vector3d m_TopPointVector = new Vector3d();
    protected Vector3d m_BottomPointVector = new Vector3d();
    protected double m_CtrlPointDistance = ControlledShape3D.CONTROL_POINT_SIZE;
    protected Point3d m_BottomPoint = new Point3d();
    protected Point3d m_TopPoint = new Point3d();
    protected Shape3D m_ControlLineShape = new Shape3D();
    protected Transform3D m_ControlBottomTfx = new Transform3D();
    protected Transform3D m_ControlTopTfx = new Transform3D();
    protected Matrix4d m_GeometryInShape = new Matrix4d();
    protected Matrix4d m_GeometryInWorld = new Matrix4d();
    
    /**
     * Returns the nearest non-negative face distance of this box. If no face is hit, it returns
     * the first hit distance found among the additions, in vector order, or -1 when nothing is
     * hit. A face hit whose distance is negative still counts as a hit, and then Double.MAX_VALUE
     * is returned. init must have run, because m_BBLinePts is read.
     */
    public double isBoundingBoxPicked( Point3d eyepos, Vector3d direction ){
        
        boolean intersect = false;
        double[] dist = new double[1];
        dist[0] = -1;
        double minDist = java.lang.Double.MAX_VALUE;
        
        // Check bounding box picking
        m_EyePos.set( eyepos );
        m_Direction.set( direction );
        
        // Move to bounding box coordinate system
        if (isLive())
            getLocalToVworld(m_TmpTfx);
        getTransform(m_Offset);
        m_TmpTfx.mul(m_Offset);
        m_TmpTfx.mul(m_TfxOffset);
        
        // Inverting local-to-world × this transform × geometry offset maps the world-space ray
        // into the box's local coordinates, where the corners were built.
        m_TmpTfx.invert();
        
        m_TmpTfx.transform(m_EyePos);
        m_TmpTfx.transform(m_Direction);
        
        m_PickRay.set(m_EyePos, m_Direction);
            
        // Test intersections
        m_PointQuad[0] = m_BBLinePts[5];
        m_PointQuad[1] = m_BBLinePts[1];
        m_PointQuad[2] = m_BBLinePts[0];
        m_PointQuad[3] = m_BBLinePts[4];
        if (intersectRayAndQuad(m_PickRay, m_PointQuad,0, dist)){
            intersect = true;
            
            if (dist[0] >=0 && dist[0] < minDist)
                minDist = dist[0]; 
        }

       // Face at lower z, from corners 7, 3, 2 and 6.
       m_PointQuad[0] = m_BBLinePts[7];
       m_PointQuad[1] = m_BBLinePts[3];
       m_PointQuad[2] = m_BBLinePts[2];
       m_PointQuad[3] = m_BBLinePts[6];
       if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, dist)){
           intersect = true;
           
           if (dist[0] >=0 && dist[0] < minDist){
               minDist = dist[0]; 
           }
       }
       
         // Face at upper x, from corners 0 to 3.
         m_PointQuad[0] = m_BBLinePts[0];
         m_PointQuad[1] = m_BBLinePts[1];
         m_PointQuad[2] = m_BBLinePts[2];
         m_PointQuad[3] = m_BBLinePts[3];
       if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, dist)){
           intersect = true;
           
           if (dist[0] >=0 && dist[0] < minDist){
               minDist = dist[0]; 
           }
       }
           
       // Face at lower x, from corners 5, 4, 7 and 6.
       m_PointQuad[0] = m_BBLinePts[5];
       m_PointQuad[1] = m_BBLinePts[4];
       m_PointQuad[2] = m_BBLinePts[7];
       m_PointQuad[3] = m_BBLinePts[6];
       if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, dist)){
           intersect = true;
           
           if (dist[0] >=0 && dist[0] < minDist){
               minDist = dist[0]; 
           }
       }
       
       // Face at lower y, from corners 4, 0, 3 and 7.
       m_PointQuad[0] = m_BBLinePts[4];
       m_PointQuad[1] = m_BBLinePts[0];
       m_PointQuad[2] = m_BBLinePts[3];
       m_PointQuad[3] = m_BBLinePts[7];
       if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, dist)){
           
           intersect = true;
           
           if (dist[0] >=0 && dist[0] < minDist){
               minDist = dist[0]; 
           }
       }
       
       // Face at upper y, from corners 1, 5, 6 and 2.
       m_PointQuad[0] = m_BBLinePts[1];
       m_PointQuad[1] = m_BBLinePts[5];
       m_PointQuad[2] = m_BBLinePts[6];
       m_PointQuad[3] = m_BBLinePts[2];
       if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, dist)){
           
           intersect = true;
           
           if (dist[0] >=0 && dist[0] < minDist){
               minDist = dist[0]; 
           }
       }
    
       if (intersect){
           return minDist;
       }
       
        // Check for picking extensions bb shapes
        for( ControlledShape3D addition : m_Additions ) {

            // Recursive, so the additions' own additions are searched as well. The first addition
            // that reports a hit wins, even if a later one is closer.
            double additionDist = addition.isBoundingBoxPicked( eyepos, direction );
            if( additionDist >= 0 )
                return additionDist;
        }
       
        return -1;
    }
    
    /**
     * The base control has no axis handles; dist is left as it is.
     */
    public PickedAxis isAxisPicked(Point3d eyepos, Vector3d direction, double[] dist){
    	return PickedAxis.NONE;
    }
    
    private static boolean intersectRayAndTriangle(PickRay pickRay, Point3d[] coordinates, int index, double[] dist){
        return Intersect.rayAndTriangle(pickRay, coordinates, index, dist);
    }
    
    /**
     * Index 0 tells the utility to read four consecutive points starting at the first entry of the
     * array.
     */
    private static boolean intersectRayAndQuad(PickRay pickRay, Point3d[] coordinates, int index, double[] dist){
        return Intersect.rayAndQuad(pickRay, coordinates, index, dist);
    }

    /** 
     * @return  Shape3D of our main switch
     */
    public Shape3D getShape(){
        return m_Shape;
    }

    /** 
     * @return  true if we are selected
     */
    public boolean isSelected(){
        return m_Selected;
    }
    
    /**
     * CHILD_ALL also shows the bounding box and the control shapes; CHILD_NONE hides the shape and
     * all of its helpers. Requires that init has run.
     */
    public void setVisible(boolean visible){
    	
        if (visible){
            m_Switch.setWhichChild(Switch.CHILD_ALL);
        }
        else{
            m_Switch.setWhichChild(Switch.CHILD_NONE);
        }
        refresh();
    }
    
    /**
     * Only the shape's pickable flag changes here; nothing is drawn or hidden.
     */
    public void showCoordSys(boolean show){
    	
        if (show){
            m_Shape.setPickable(false);
        }
        else{
            m_Shape.setPickable(true);
        }
        refresh();
    }
    
    /**
     * Returns lower plus half of (upper minus lower) in the shape's local coordinates. For
     * example, bounds (0,0,0) to (4,6,10) give (2,3,5).
     */
    public Point3d getShapeCenter(){
        
        if (m_Shape !=null){
            
            BoundingBox bb = new BoundingBox(m_Shape.getBounds());
            Point3d lower = new Point3d();
            Point3d upper = new Point3d();
            bb.getLower(lower);
            bb.getUpper(upper);
            Point3d center = new Point3d(upper);
            center.sub(lower);
            center.scale(0.5);
            center.add(lower);
            
            return center;
        }
        else
            return null;
    }
    
    private Shape3D getBBShape(Shape3D shape){
        
        // Get the bounding box of our Shape3D
        BoundingBox bb = new BoundingBox(shape.getBounds());

        // Get the upper and lower corners...
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        bb.getLower(lower);
        bb.getUpper(upper);
        
        // For example, lower (0,0,0) and upper (2,3,6) have a diagonal of 7, so m_Radius becomes
        // 3.5.
        m_Radius = 0.5 * lower.distance( upper );

        
        // Make appearance for VOI shapes
        Appearance app = new Appearance();
        
        // The line width of the outlines
        LineAttributes la = new LineAttributes();
        la.setLineWidth(1.0f);
            
        // The colors of the outlines 
        ColoringAttributes ca = new ColoringAttributes(new Color3f(0.5f, 0.5f, 0.5f), ColoringAttributes.SHADE_FLAT);
        
        // Setup appearance
        app.setColoringAttributes(ca);
        app.setLineAttributes(la);
        
        // The first eight entries are the box corners used by picking and also form four edges
        // along y. Entries 8 to 15 form four edges along x, and entries 16 to 23 four edges along
        // z.
        m_BBLinePts = new Point3d[24];
        
        // Get box line points
        m_BBLinePts[0] = new Point3d(upper.x,lower.y,upper.z);
        m_BBLinePts[1] = new Point3d(upper.x, upper.y, upper.z);
        m_BBLinePts[2] = new Point3d(upper.x,upper.y,lower.z);
        m_BBLinePts[3] = new Point3d(upper.x,lower.y,lower.z);
        m_BBLinePts[4] = new Point3d(lower.x,lower.y,upper.z);
        m_BBLinePts[5] = new Point3d(lower.x,upper.y,upper.z);
        m_BBLinePts[6] = new Point3d(lower.x,upper.y,lower.z);
        m_BBLinePts[7] = new Point3d(lower.x,lower.y,lower.z);
        
        m_BBLinePts[8] = new Point3d(upper.x,upper.y,upper.z);
        m_BBLinePts[9] = new Point3d(lower.x,upper.y,upper.z);

        m_BBLinePts[10] = new Point3d(upper.x,upper.y,lower.z);
        m_BBLinePts[11] = new Point3d(lower.x,upper.y,lower.z);

        m_BBLinePts[12] = new Point3d(upper.x,lower.y,upper.z);
        m_BBLinePts[13] = new Point3d(lower.x,lower.y,upper.z);

        m_BBLinePts[14] = new Point3d(upper.x,lower.y,lower.z);
        m_BBLinePts[15] = new Point3d(lower.x,lower.y,lower.z);

        m_BBLinePts[16] = new Point3d(upper.x,upper.y,lower.z);
        m_BBLinePts[17] = new Point3d(upper.x,upper.y,upper.z);

        m_BBLinePts[18] = new Point3d(upper.x,lower.y,lower.z);
        m_BBLinePts[19] = new Point3d(upper.x,lower.y,upper.z);

        m_BBLinePts[20] = new Point3d(lower.x,upper.y,lower.z);
        m_BBLinePts[21] = new Point3d(lower.x,upper.y,upper.z);

        m_BBLinePts[22] = new Point3d(lower.x,lower.y,lower.z);
        m_BBLinePts[23] = new Point3d(lower.x,lower.y,upper.z);

        // A LineArray joins consecutive vertex pairs, so 24 vertices give the 12 edges of the box.
        LineArray pla = new LineArray(24, GeometryArray.COORDINATES);
        pla.setCoordinates(0, m_BBLinePts);
        
        Shape3D VOIShape = new Shape3D(pla, app);
        
        return VOIShape;
    }
    
    /** 
     * Create defined colored Appearance object for the given Shape3D.
     * 
     * @param   r   red component of Shape3D color
     * @param   g   green component of Shape3D color
     * @param   b   blue component of Shape3D color
     * 
     * @return  Appearance object made from given color components
     */
    public static Appearance createAppearance( float r, float g, float b ) {
        // Material read and write capabilities allow the colour to be changed after the appearance
        // is attached to a live shape.
        Appearance appear = new Appearance();
        appear.setCapability(Appearance.ALLOW_MATERIAL_READ);
        appear.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
        final Material material = new Material();

        final Color3f ambientColor = new Color3f(r, g, b);
        final Color3f diffuseColor = new Color3f(r, g, b);
        // The specular colour is fixed to white whatever the input, which gives white highlights
        // with shininess 12.5.
        final Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);

        material.setShininess(12.5f);
        material.setAmbientColor(ambientColor);
        material.setDiffuseColor(diffuseColor);
        material.setSpecularColor(specularColor);

        material.setCapability(Material.ALLOW_COMPONENT_READ);
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        appear.setMaterial(material);
        
        PolygonAttributes po = new PolygonAttributes();
        // Culling is off, so both sides of each polygon are drawn.
        po.setCullFace(PolygonAttributes.CULL_NONE);
        
        appear.setPolygonAttributes(po);
        
        return appear;
    }
    
}
