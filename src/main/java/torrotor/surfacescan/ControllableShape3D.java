package torrotor.surfacescan;

import java.awt.Color;
import java.util.BitSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.implant.SurfaceOverlayModel;
import torrotor.tools.RotationTool3D;

import sellemex.types.SurfaceModel;

/*
 * ControllableShape3D extends the BranchGroup object and can be inserted into the scene graph
 * The shape can be controlled independently using the controllable transform
 * The initial transformation is given to the Shape3D and must be taken into account when applying transformation to this new transform group
 * It is also possible to get or alter the Shape3D appearance
 */
public class ControllableShape3D extends BranchGroup 
{
	/**
	 * Center of the shape's bounding box, in the shape's own coordinates. It is computed once in
	 * the constructor and not recomputed by updateShape3D or updateOrientation.
	 */
	private Vector3d m_Center;
	private Matrix4d m_Orientation;
	private Matrix4d m_Tfx;
	private Switch m_Switch;
	private BranchGroup m_BGShape;
	private BranchGroup m_BGBoundingShape;
	private Shape3D m_Shape;
	private Appearance m_Appearance;
	private Shape3D m_BoundingBoxShape;
	private RotationTool3D m_RotationTool;
	private BranchGroup m_RotationToolBranchGroup;
	private TransformGroup m_ShapeTransformGroup;
	private TransformGroup m_OrientationTransformGroup;
	private SurfaceModel m_SurfaceModel;
	private SurfaceOverlayModel m_SurfaceOverlayModel;
	
	/**
	 * Uses sm when it is non-null and som otherwise, so one of them must be non-null. The scene
	 * graph built here is this node, then the user transform group, then the orientation group,
	 * then the switch holding the shape (child 0) and the bounding box (child 1).
	 */
	public ControllableShape3D(SurfaceModel sm, SurfaceOverlayModel som)
	{
		m_SurfaceModel = sm;
		m_SurfaceOverlayModel = som;
		
		if (sm != null)
		{
			m_Shape = sm.getShape3D();
			setUserData(sm);
		}
		else 
		{
			m_Shape = som.createShape3D();
			setUserData(som);
		}
		
		// Without a shape the constructor stops here and this node stays an empty group with every
		// other field null.
		if (m_Shape == null)
			return;

		m_Appearance = m_Shape.getAppearance();
	
		m_BoundingBoxShape = getBBShape();
		
		// Only a surface model can supply an orientation; an overlay model always starts with the
		// identity.
		if (m_SurfaceModel != null && m_SurfaceModel.getOrientation() != null) 
			m_Orientation = new Matrix4d(sm.getOrientation());
		else
		{
			m_Orientation = new Matrix4d();
			m_Orientation.setIdentity();
		}
		
		// Midpoint of the bounds, e.g. lower (0,-2,4) and upper (10,2,8) give a center of (5,0,6).
		BoundingBox bb = new BoundingBox(m_Shape.getBounds());
		Point3d lower = new Point3d(), upper = new Point3d();
		bb.getLower(lower); bb.getUpper(upper);
		double dX = lower.x + (upper.x - lower.x) / 2.0;
		double dY = lower.y + (upper.y - lower.y) / 2.0;
		double dZ = lower.z + (upper.z - lower.z) / 2.0;
		m_Center = new Vector3d(dX, dY, dZ);
		
		// switch group
		m_Switch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_Switch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_Switch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_Switch.setCapability(Group.ALLOW_CHILDREN_WRITE	);
		m_Switch.setCapability(Group.ALLOW_CHILDREN_EXTEND	);
		m_Switch.setCapability(Group.ALLOW_CHILDREN_EXTEND	);
		m_Switch.setCapability(Group.ALLOW_CHILDREN_READ	);
		m_Switch.setCapability(Group.ALLOW_CHILDREN_READ	);
		m_Switch.setCapability(Group.ALLOW_CHILDREN_WRITE	);
		m_Switch.setCapability(Switch.ALLOW_SWITCH_READ);
		
		// shape group
		m_BGShape = new BranchGroup();
		m_BGShape.setCapability(Group.ALLOW_CHILDREN_READ	);
		m_BGShape.setCapability(Group.ALLOW_CHILDREN_WRITE	);
		m_BGShape.setCapability(Group.ALLOW_CHILDREN_EXTEND	);
		m_BGShape.setCapability(BranchGroup.ALLOW_DETACH);
		m_BGShape.addChild(m_Shape);
		// The add order fixes the switch indices: 0 is the shape and 1 is the bounding box, which
		// the child masks below and setSelected rely on.
		m_Switch.addChild(m_BGShape);
		
		// bounding shape group
		m_BGBoundingShape = new BranchGroup();
		m_BGBoundingShape.setCapability(Group.ALLOW_CHILDREN_READ	);
		m_BGBoundingShape.setCapability(Group.ALLOW_CHILDREN_WRITE	);
		m_BGBoundingShape.setCapability(Group.ALLOW_CHILDREN_EXTEND	);
		m_BGBoundingShape.setCapability(BranchGroup.ALLOW_DETACH);
		m_BGBoundingShape.addChild(m_BoundingBoxShape);
		m_Switch.addChild(m_BGBoundingShape);
		
		// transform group for the shape orientation
		m_OrientationTransformGroup = new TransformGroup();
		Transform3D orientationTf3D = new Transform3D(m_Orientation);
		m_OrientationTransformGroup.setTransform(orientationTf3D);
		m_OrientationTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_OrientationTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ	);
		m_OrientationTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE	);
		m_OrientationTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_OrientationTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_OrientationTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_OrientationTransformGroup.addChild(m_Switch);
		
		// show shape
		BitSet mask = m_Switch.getChildMask();
		mask.set(0, true);			// shape visible
		mask.set(1, false);			// bounding box hidden
		m_Switch.setChildMask(mask);
		
		// transform group for user control
		m_ShapeTransformGroup = new TransformGroup();
		m_ShapeTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_ShapeTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_ShapeTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_ShapeTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ	);
		m_ShapeTransformGroup.addChild(m_OrientationTransformGroup);
		
		// defined group functionality
		setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		setCapability(Group.ALLOW_CHILDREN_EXTEND	);
		setCapability(Group.ALLOW_CHILDREN_WRITE	);
		setCapability(Group.ALLOW_CHILDREN_READ	);
		addChild(m_ShapeTransformGroup);
		// Java 3D refuses capability changes on a compiled or live node, so every capability above
		// has to be set before this call.
		compile();			// compile
	}
	
	/**
	 * Updates the Shape3D according to the SurfaceModel or SurfaceOverlayModel
	 */
	public void updateShape3D()
	{
		// The old groups can only be removed from a live switch because they were created with
		// ALLOW_DETACH.
		if (m_BGShape != null) {
			m_Switch.removeChild(m_BGShape);
		}	
		if (m_BGBoundingShape != null) {
			m_Switch.removeChild(m_BGBoundingShape);
		}
		
		if (m_SurfaceModel != null) {
			m_Shape = m_SurfaceModel.getShape3D();
		}
		else {
			m_Shape = m_SurfaceOverlayModel.createShape3D();
		}
		
		// getBBShape reads m_Shape's bounds, so it must run after m_Shape is reassigned.
		m_BoundingBoxShape = getBBShape();
		
		// shape group
		m_BGShape = new BranchGroup();
		m_BGShape.setCapability(Group.ALLOW_CHILDREN_READ	);
		m_BGShape.setCapability(Group.ALLOW_CHILDREN_WRITE	);
		m_BGShape.setCapability(Group.ALLOW_CHILDREN_EXTEND	);
		m_BGShape.setCapability(BranchGroup.ALLOW_DETACH);
		m_BGShape.addChild(m_Shape);
		
		// bounding shape group
		m_BGBoundingShape = new BranchGroup();
		m_BGBoundingShape.setCapability(Group.ALLOW_CHILDREN_READ	);
		m_BGBoundingShape.setCapability(Group.ALLOW_CHILDREN_WRITE	);
		m_BGBoundingShape.setCapability(Group.ALLOW_CHILDREN_EXTEND	);
		m_BGBoundingShape.setCapability(BranchGroup.ALLOW_DETACH);
		m_BGBoundingShape.addChild(m_BoundingBoxShape);
		
		// They are re-added in the same order so the shape stays at index 0 and the bounding box
		// at index 1.
		m_Switch.addChild(m_BGShape);
		m_Switch.addChild(m_BGBoundingShape);
	}
	
	public Shape3D getShape3D()
	{
		return m_Shape;
	}
	
	public Appearance getAppearance() 
	{
		return m_Appearance;
	} 
	
	/**
	 * This applies only to the current m_Shape; a shape created later by updateShape3D keeps its
	 * own appearance.
	 */
	public void setAppearance(Appearance ap)
	{
		m_Appearance = ap;
		m_Shape.setAppearance(m_Appearance);
	}
	
	public RotationTool3D getRotationTool3D() {
		return m_RotationTool;
	}
	
	public BranchGroup getRotationToolBranchGroup() {
		return m_RotationToolBranchGroup;
	}
	
	/**
	 * Each call creates a new group that is not attached to this node. Callers attach it
	 * themselves via getRotationToolBranchGroup.
	 */
	public void setRotationTool3D(RotationTool3D rotationTool) {
		m_RotationToolBranchGroup = new BranchGroup();
		m_RotationToolBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
		m_RotationToolBranchGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND	);
		m_RotationToolBranchGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_RotationTool = rotationTool;
		m_RotationToolBranchGroup.addChild(m_RotationTool);
	}
	
	private Shape3D getBBShape() {
		// bounding box lines
		BoundingBox bb = new BoundingBox(m_Shape.getBounds());
		Point3d lower = new Point3d(), upper = new Point3d();
		bb.getLower(lower); bb.getUpper(upper);
		Appearance app = new Appearance();
		boolean antialiased = false;
		LineAttributes la = new LineAttributes(1.0f, LineAttributes.PATTERN_SOLID, antialiased);
		ColoringAttributes ca = new ColoringAttributes(new Color3f(Color.DARK_GRAY), ColoringAttributes.SHADE_FLAT);
		app.setColoringAttributes(ca);
		app.setLineAttributes(la);
		// A LineArray draws each consecutive pair of points as one segment, so 24 points give the
		// 12 box edges. Points 0-7 are the edges along y, 8-15 those along x and 16-23 those along
		// z.
		Point3d bbLinePts[] = new Point3d[24];
		bbLinePts[0] = new Point3d(upper.x, lower.y, upper.z); 	bbLinePts[1] = new Point3d(upper.x, upper.y, upper.z); 
		bbLinePts[2] = new Point3d(upper.x, upper.y, lower.z); 	bbLinePts[3] = new Point3d(upper.x, lower.y, lower.z); 
		bbLinePts[4] = new Point3d(lower.x, lower.y, upper.z); 	bbLinePts[5] = new Point3d(lower.x, upper.y, upper.z); 
		bbLinePts[6] = new Point3d(lower.x, upper.y, lower.z); 	bbLinePts[7] = new Point3d(lower.x, lower.y, lower.z); 
		bbLinePts[8] = new Point3d(upper.x, upper.y, upper.z); 	bbLinePts[9] = new Point3d(lower.x, upper.y, upper.z); 
		bbLinePts[10] = new Point3d(upper.x, upper.y, lower.z); bbLinePts[11] = new Point3d(lower.x, upper.y, lower.z); 
		bbLinePts[12] = new Point3d(upper.x, lower.y, upper.z); bbLinePts[13] = new Point3d(lower.x, lower.y, upper.z); 
		bbLinePts[14] = new Point3d(upper.x, lower.y, lower.z); bbLinePts[15] = new Point3d(lower.x, lower.y, lower.z); 
		bbLinePts[16] = new Point3d(upper.x, upper.y, lower.z); bbLinePts[17] = new Point3d(upper.x, upper.y, upper.z); 
		bbLinePts[18] = new Point3d(upper.x, lower.y, lower.z); bbLinePts[19] = new Point3d(upper.x, lower.y, upper.z); 
		bbLinePts[20] = new Point3d(lower.x, upper.y, lower.z); bbLinePts[21] = new Point3d(lower.x, upper.y, upper.z); 
		bbLinePts[22] = new Point3d(lower.x, lower.y, lower.z); bbLinePts[23] = new Point3d(lower.x, lower.y, upper.z); 
		LineArray pla = new LineArray(24, GeometryArray.COORDINATES);
		pla.setCoordinates(0, bbLinePts);
		Shape3D bbShape = new Shape3D(pla, app);
		return bbShape;
	}
	
	/**
	 * Toggles only the bounding box (bit 1); the shape's own visibility bit is left as it is.
	 */
	public void setSelected(boolean value) {
		BitSet mask = m_Switch.getChildMask();
		mask.set(1, value);
		m_Switch.setChildMask(mask);
	}
	
	public Vector3d getShapeCenter() {
		return m_Center;
	}
	
	public void setTransform(Transform3D tf) {
		m_ShapeTransformGroup.setTransform(tf);
	}
	
	public Transform3D getTransform() {
		Transform3D tf = new Transform3D();
		m_ShapeTransformGroup.getTransform(tf);
		return tf;
	}
	
	/**
	 * Matches the group nesting: the user transform times the orientation maps the shape's raw
	 * coordinates into this node's coordinates.
	 */
	public Transform3D getLocalToVirtualWorld() {
		Transform3D orientation = new Transform3D(m_Orientation);
		Transform3D tf = new Transform3D();
		m_ShapeTransformGroup.getTransform(tf);
		tf.mul(orientation);
		return tf;
	}
	
	/**
	 * Update the shape transform according to the rotationToolInWorld, but in such a
	 * way so that shape rotates about its center
	 */
	public void updateShapeTransformUsingRotationTool(Matrix4d rotationToolInWorld) {
		// The result is rotationToolInWorld * translate(-m_Center), so the point at m_Center is
		// carried to the tool origin and turns about it. For example, an identity rotation with
		// tool translation (1,2,3) and m_Center (5,0,6) gives a translation of (-4,2,-3).
		Matrix4d mat = new Matrix4d(rotationToolInWorld);
		// add translational offset (important for rotations about center of bounding box)
		Matrix4d offset = new Matrix4d();
		offset.setIdentity();
		offset.setTranslation(m_Center);
		offset.invert();
		mat.mul(offset);
		m_ShapeTransformGroup.setTransform(new Transform3D(mat));
	}
	
	/**
	 * Update shape transform after performing ICP registration. Since the starting point was the
	 * virtual world, the orientation has been taken into account there as well. Since the
	 * original shape data is stored in a different place, the orientation, in this case, has to be done
	 * out first, before updating the transform.
	 */
	public void updateShapeTransformFromICP(Matrix4d mat) {
		// The caller's matrix is changed in place to mat * inverse(orientation), so that the user
		// transform times the orientation reproduces the passed mat.
		Matrix4d orientation = new Matrix4d(m_Orientation);
		orientation.invert();
		mat.mul(orientation);
		m_ShapeTransformGroup.setTransform(new Transform3D(mat));
	}
	
	public TransformGroup getShapeOrientationGroup() {
		return m_OrientationTransformGroup;
	}
	
	/**
	 * Update the orientation of this Shape3D object. The shape stays in place and the effect is invisible to the outside world,
	 * with the exception that the center database location of the shape might have changed.
	 * @param orientation The new orientation
	 * The method effectively cancels out the old orientation and replaces it with the new one.
	 */
	public void updateOrientation(Matrix4d orientation)
	{
		// The new user transform is U * oldOrientation * inverse(newOrientation), so U' *
		// newOrientation equals U * oldOrientation and the placement in the world is unchanged.
		if (orientation != null)		// skip if orientation==null
		{
			Transform3D shapeTfx = new Transform3D();
			m_ShapeTransformGroup.getTransform(shapeTfx);
			
			Transform3D origOrientation = new Transform3D(m_Orientation);
			Transform3D newOrientation = new Transform3D(orientation);
			newOrientation.invert();
			
			origOrientation.mul(newOrientation);
			
			Transform3D updatedShapeTfx = new Transform3D();
			updatedShapeTfx.mul(shapeTfx, origOrientation);
			
			m_Orientation = new Matrix4d(orientation);
			m_ShapeTransformGroup.setTransform(updatedShapeTfx);
			m_OrientationTransformGroup.setTransform(new Transform3D(m_Orientation));
		}
	}
}
