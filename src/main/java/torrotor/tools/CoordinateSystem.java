package torrotor.tools;

import java.util.BitSet;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.tools.RotationTool3D.PickedAxis;

/**
 * This transform group moves the gimbal and the sketch planes together. Its children sit under one
 * switch, and the group itself is wrapped in a compiled branch group returned by
 * getCoordinateSystemBranchGroup.
 */
public class CoordinateSystem extends TransformGroup {

	/** camera transform group */
	private TransformGroup m_CameraTfxGrp;

	/** transformation for gimbal */
	private Transform3D m_CoordinateSystemTfx;

	/** coordinate system group */
	private BranchGroup m_CoordinateSystemBranchGroup;

	/** switch for coordinate system components */
	private Switch m_CoordinateSystemSwitch;

	/** switch for points */
	private Switch m_PointSwitch;

	/** flag for gimbal */
	private boolean m_GimbalEnabled = false;

	/** flag for grid plane */
	private boolean m_GridPlaneEnabled = false;

	/** flag for color plane */
	private boolean m_ColorPlaneEnabled = false;

	/** flag for X plane */
	private boolean m_XPlaneEnabled = false;

	/** flag for Y plane */
	private boolean m_YPlaneEnabled = false;

	/** flag for Z plane */
	private boolean m_ZPlaneEnabled = false;

	/** gimbal */
	private RotationTool3D m_Gimbal;

	/** grid plane in X direction */
	private GridPlane m_GridPlaneX;

	/** grid plane in Y direction */
	private GridPlane m_GridPlaneY;

	/** grid plane in Z direction */
	private GridPlane m_GridPlaneZ;

	/** color plane in YZ plane */
	private ColorPlane m_ColorPlaneX;

	/** color plane in XZ plane */
	private ColorPlane m_ColorPlaneY;

	/** color plane in XY plane */
	private ColorPlane m_ColorPlaneZ;

	/** flag for plane visibility */
	private boolean m_IsPlaneVisible = true;

	/** flag for possibility for movement by mouse */
	private boolean m_IsMovable = false;

	/** plane width */
	private double m_Width;

	/** plane height */
	private double m_Height;

	/** flag - use colors for grid plane */
	private boolean m_UseColoredGridPlane = false;

	/**
	 * Constructor (with grid planes as sketch planes):
	 * -	get all parameters, set dimensions
	 * -	add gimbal and planes depending on flags
	 * -	add to branch group
	 * Colored grid planes are used if grid plane and color plane are enabled.
	 * @param view				view
	 * @param canvas			canvas for mouse interactors
     * @param cameraTfxGrp		camera tfx group for mouse interactors
	 * @param width				grid width
	 * @param height			grid height
	 * @param enableGimbal		gimbal active or not
	 * @param enableGridPlane	grid plane active or not
	 * @param enableColorPlane	colored plane active or not
	 * @param enableXPlane		X plane active or not
	 * @param enableYPlane		Y plane active or not
	 * @param enableZPlane		Z plane active or not
	 */
	public CoordinateSystem(View view,
							Canvas3D canvas,
					 		TransformGroup cameraTfxGrp,
					 		double width,
					 		double height,
					 		boolean enableGimbal,
					 		boolean enableGridPlane,
					 		boolean enableColorPlane,
					 		boolean enableXPlane,
							boolean enableYPlane,
							boolean enableZPlane) {

		/** camera tfx group */
		m_CameraTfxGrp = cameraTfxGrp;

		/** set dimensions */
		m_Width = width;
		m_Height = height;

		/** set flags */
		m_GimbalEnabled = enableGimbal;
		m_GridPlaneEnabled = enableGridPlane;
		m_ColorPlaneEnabled = enableColorPlane;

		/** use colored grid planes, if grid plane and color plane active */
		if(m_GridPlaneEnabled && enableColorPlane) {
			// Colored grid planes need both flags. With only the color flag set, plain color
			// planes are built further below instead.
			m_UseColoredGridPlane = true;
		}

		/** set plane flags */
		m_XPlaneEnabled = enableXPlane;
		m_YPlaneEnabled = enableYPlane;
		m_ZPlaneEnabled = enableZPlane;

		/** create switches for different directions of coordinate system */
		m_CoordinateSystemSwitch = new Switch(Switch.CHILD_MASK);

		/* capabilities */
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

		/** set capabilities */
		this.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		this.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		this.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		this.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		// The switch is the only direct child, so this group's transform applies to everything
		// added to it.
		this.addChild(m_CoordinateSystemSwitch);

		/**
		 * Add Gimbal:
		 * -	create gimbal
		 * -	set gimbal length: 1.3 times plane half width
		 * -	set gimbal radius: plane half width
		 * -	add gimbal to coordinate system switch
		 */
		if(m_GimbalEnabled) {

			/**
			 * Get length and radius for gimbal:
			 * corresponding to plane edges
			 */
			float lineLength = (float)((m_Width / 2.0) * 1.3);
			float radius = (float)((m_Width / 2.0));

			/**
			 * Create gimbal
			 */
			m_Gimbal = new RotationTool3D(this,
					  					  view,
					  					  canvas,
					  					  m_CameraTfxGrp,
					  					  lineLength,
					  					  radius,
					  					  false,
					  					  false,
					  					  false);

			/** add gimbal to coordinate system switch */
			m_CoordinateSystemSwitch.addChild(m_Gimbal);
		}

		/**
		 * Add grid planes depending on flags:
		 * -	create plane depending on direction
		 * -	add to coordinate system switch
		 * Grid planes are colored if color plane is enabled as well
		 */
		if(m_GridPlaneEnabled) {

			/** create and add all planes */
			if(m_XPlaneEnabled) {
				// Children are added to the switch in this order: the gimbal first when enabled,
				// then each enabled X, Y and Z plane.
				m_GridPlaneX = new GridPlane(this,
											 m_CameraTfxGrp,
											 "X",
											 true,
											 m_Width,
											 m_Height,
											 m_UseColoredGridPlane);
				m_CoordinateSystemSwitch.addChild(m_GridPlaneX.getGridPlaneSwitch());
			}

			if(m_YPlaneEnabled) {
				m_GridPlaneY = new GridPlane(this,
											 m_CameraTfxGrp,
											 "Y",
											 true,
											 m_Width,
											 m_Height,
											 m_UseColoredGridPlane);
				m_CoordinateSystemSwitch.addChild(m_GridPlaneY.getGridPlaneSwitch());
			}

			if(m_ZPlaneEnabled) {
				m_GridPlaneZ = new GridPlane(this,
											 m_CameraTfxGrp,
											 "Z",
											 true,
											 m_Width,
											 m_Height,
											 m_UseColoredGridPlane);
				m_CoordinateSystemSwitch.addChild(m_GridPlaneZ.getGridPlaneSwitch());
			}
		}

		/**
		 * Add single color planes depending on flags:
		 * -	create plane depending on direction
		 * -	add to coordinate system switch
		 */
		else if(m_ColorPlaneEnabled) {

			/** create and add all planes */
			if(m_XPlaneEnabled) {
				// This branch runs only when grid planes are off. If both flags are set, no color
				// planes exist and the grid planes carry the color instead.
				m_ColorPlaneX = new ColorPlane("X", true, m_Width, m_Height);
				m_CoordinateSystemSwitch.addChild(m_ColorPlaneX.getColorPlaneSwitch());
			}

			if(m_YPlaneEnabled) {
				m_ColorPlaneY = new ColorPlane("Y", true, m_Width, m_Height);
				m_CoordinateSystemSwitch.addChild(m_ColorPlaneY.getColorPlaneSwitch());
			}

			if(m_ZPlaneEnabled) {
				m_ColorPlaneZ = new ColorPlane("Z", true, m_Width, m_Height);
				m_CoordinateSystemSwitch.addChild(m_ColorPlaneZ.getColorPlaneSwitch());
			}
		}

		/** set switch mask */
		BitSet mask = m_CoordinateSystemSwitch.getChildMask();
		// Every child added above is turned on. With no children the range is empty and nothing
		// changes, and any child added after this line stays hidden until its bit is set.
		mask.set(0, m_CoordinateSystemSwitch.numChildren());
		m_CoordinateSystemSwitch.setChildMask(mask);

		/** create branch group for coordinate system */
		this.m_CoordinateSystemBranchGroup = new BranchGroup();
		this.m_CoordinateSystemBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
		this.m_CoordinateSystemBranchGroup.setCapability(18);
		// The branch group is the root of this system. All capabilities are set before compile,
		// because a compiled group only permits the changes it was given capabilities for.
		this.m_CoordinateSystemBranchGroup.addChild(this);
		m_CoordinateSystemBranchGroup.compile();
	}

	/**
	 * Constructor (with a single Z plane):
	 * -	get all parameters, set dimensions
	 * -	add gimbal and planes depending on flags
	 * -	add to branch group
	 * @param view				view
	 * @param canvas			canvas for mouse interactors
     * @param cameraTfxGrp		camera tfx group for mouse interactors
	 * @param width				grid width
	 * @param height			grid height
	 * @param enableGimbal		gimbal active or not
	 * @param enableGridPlane	grid plane active or not
	 * @param enableColorPlane	colored plane active or not
	 */
	public CoordinateSystem(View view,
							Canvas3D canvas,
					 		TransformGroup cameraTfxGrp,
					 		double width,
					 		double height,
					 		boolean enableGimbal,
					 		boolean enableGridPlane,
					 		boolean enableColorPlane) {

		/** camera tfx group */
		this.m_CameraTfxGrp = cameraTfxGrp;

		/** set flags */
		this.m_GimbalEnabled = enableGimbal;
		this.m_GridPlaneEnabled = enableGridPlane;
		this.m_ColorPlaneEnabled = enableColorPlane;

		/** set dimensions */
		m_Width = width;
		m_Height = height;

		/** create switches for different directions of coordinate system */
		m_CoordinateSystemSwitch = new Switch(Switch.CHILD_MASK);

		/* capabilities */
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

		/** set capabilities */
		this.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		this.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		this.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		this.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		// In this constructor the gimbal gets a fixed line length of 40 and radius of 50,
		// independent of width and height.
		this.addChild(m_CoordinateSystemSwitch);

		/**
		 * Add Gimbal:
		 * -	create gimbal
		 * -	set gimbal length
		 * -	set gimbal radius
		 * -	add gimbal to coordinate system switch
		 */
		if(m_GimbalEnabled) {

			/**
			 * Create gimbal
			 */
			this.m_Gimbal = new RotationTool3D(this,
					  					  	   view,
					  					  	   canvas,
					  					  	   this.m_CameraTfxGrp,
					  					  	   40.0,
					  					  	   50.0,
					  					  	   false,
					  					  	   false,
					  					  	   false);

			/** add gimbal to coordinate system switch */
			m_CoordinateSystemSwitch.addChild(m_Gimbal);
		}

		/**
		 * Add grid plane depending on flag:
		 * -	create plane
		 * -	add to coordinate system switch
		 */
		if(this.m_GridPlaneEnabled) {
			// The grid plane is built hidden and uncolored, since m_UseColoredGridPlane is never
			// set in this constructor. It stays hidden until addPoint makes it visible.
			this.m_GridPlaneZ = new GridPlane(this,
											  this.m_CameraTfxGrp,
											  "Z",
											  false,
											  m_Width,
					 		  				  m_Height,
					 		  				  this.m_UseColoredGridPlane);
			m_CoordinateSystemSwitch.addChild(m_GridPlaneZ.getGridPlaneSwitch());
		}

		/**
		 * Add colored single plane if flag:
		 * -	create plane
		 * -	add to coordinate system switch
		 */
		else if(this.m_ColorPlaneEnabled) {
			// The color plane also starts hidden. The outer mask below turns on this plane's
			// switch, but the plane's own mask still hides it.
			this.m_ColorPlaneZ = new ColorPlane("Z", false, m_Width, m_Height);
			m_CoordinateSystemSwitch.addChild(m_ColorPlaneZ.getColorPlaneSwitch());
		}

		/** set switch mask */
		BitSet mask = m_CoordinateSystemSwitch.getChildMask();
		mask.set(0, m_CoordinateSystemSwitch.numChildren());
		m_CoordinateSystemSwitch.setChildMask(mask);

		/** create branch group for coordinate system */
		this.m_CoordinateSystemBranchGroup = new BranchGroup();
		this.m_CoordinateSystemBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
		this.m_CoordinateSystemBranchGroup.setCapability(18);
		this.m_CoordinateSystemBranchGroup.addChild(this);
		m_CoordinateSystemBranchGroup.compile();
	}

	/**
	 * Set movable for gimbal movement by mouse
	 * @param isMovable boolean
	 */
	public void setMovable(boolean isMovable) {

		// Without a gimbal the call is ignored and isMovable stays false.
		if(m_Gimbal != null) {
			m_IsMovable = isMovable;
		}
	}

	/**
	 * Update plane visibility:
	 * -	set class variable
	 * -	make gimbal not movable by mouse if planes are hidden
	 * @param isVisible bool
	 */
	public void updatePlaneVisibility(boolean isVisible) {

		/** set flag */
		m_IsPlaneVisible = isVisible;

		/** if plane not visible gimbal is not movable by mouse then */
		if(!isVisible) {
			// Hiding always clears movability, and showing the planes again does not restore it.
			setMovable(false);
		}

		/** depending on plane type */
		if(m_GridPlaneX != null) {
			m_GridPlaneX.updateGridPlaneVisibility(isVisible);
		}
		if(m_GridPlaneY != null) {
			m_GridPlaneY.updateGridPlaneVisibility(isVisible);
		}
		if(m_GridPlaneZ != null) {
			m_GridPlaneZ.updateGridPlaneVisibility(isVisible);
		}
		if(m_ColorPlaneX != null) {
			m_ColorPlaneX.updateColorPlaneVisibility(isVisible);
		}
		if(m_ColorPlaneY != null) {
			m_ColorPlaneY.updateColorPlaneVisibility(isVisible);
		}
		if(m_ColorPlaneZ != null) {
			m_ColorPlaneZ.updateColorPlaneVisibility(isVisible);
		}
	}

	/**
	 * Adds corner point to the Z grid plane
	 * @param p Point3d corner point
	 */
	public void addPoint(Point3d p) {

		/** show planes if necessary points added */
		int numPointsAdded = 0;

		if(m_GridPlaneZ != null) {

			// Only the Z grid plane collects points; without one, the call does nothing.
			numPointsAdded = m_GridPlaneZ.addPoint(p);

			/** three points necessary for defining plane */
			if(numPointsAdded == 3) {
				// This shows all planes, not only Z, and only when the returned count is exactly
				// 3. Any other count leaves visibility as it is.
				updatePlaneVisibility(true);
			}
		}
	}

	/**
	 * @return boolean X plane enabled flag
	 */
	public boolean isXPlaneEnabled() {

		return m_XPlaneEnabled;
	}

	/**
	 * @return boolean Y plane enabled flag
	 */
	public boolean isYPlaneEnabled() {

		return m_YPlaneEnabled;
	}

	/**
	 * @return boolean Z plane enabled flag
	 */
	public boolean isZPlaneEnabled() {

		return m_ZPlaneEnabled;
	}

	/**
	 * Returns branch group of coordinate system
	 * @return BranchGroup
	 */
	public BranchGroup getCoordinateSystemBranchGroup() {

		return m_CoordinateSystemBranchGroup;
	}

	/**
	 * Get current transformation as matrix
	 * @return Matrix4d
	 */
	public Matrix4d getTransformation() {

		/** create matrix */
		Transform3D tfx = new Transform3D();
		// Reading the transform needs ALLOW_TRANSFORM_READ, which both constructors set before
		// compile.
		this.getTransform(tfx);

		/** extract information to matrix */
		Matrix4d mat = new Matrix4d();
		tfx.get(mat);
		return mat;
	}

	/**
	 * @return current plane visibility flag
	 */
	public boolean isPlaneVisible() {

		return m_IsPlaneVisible;
	}

	/**
	 * @return movable flag
	 */
	public boolean isMovable() {
		return m_IsMovable;
	}

	/**
	 * Angle where the hit ray intersects the plane of the given axis,
	 * computed by the gimbal.
	 * 
	 * @param eyeOrigin
	 * The center of the projection eye
	 * 
	 * @param direction
	 * Direction in which the probe ray travels
	 * 
	 * @param axis Axis into which the probe ray might hit
	 * 
	 * @return the angle where the ray intersects the plane
	 */
	public float angleForHitRayOnAxisPlane(Point3d eyeOrigin,
			                               Vector3d direction,
			                               PickedAxis axis) {

		// This call and the following gimbal calls require a gimbal. m_Gimbal is null when the
		// system was built with the gimbal disabled.
		float deltaAngle = m_Gimbal.angleForHitRayOnAxisPlane(eyeOrigin,
				                                              direction,
				                                              axis);
		return deltaAngle;
	}

	/**
	 * Returns the gimbal's flag whether it was parallel to the torus
	 * @return flag whether was parallel to the torus
	 */
	public boolean IsParallelToTorus() {

		// This reads the gimbal's field directly, so it reflects whatever the gimbal last stored
		// there.
		return m_Gimbal.m_IsParallelToTorus;
	}

	/**
	 * Judge by the gimbal which axis is picked per the eyeOrigin and hit ray.
	 * 
	 * @param eyeOrigin
	 * Eye Origin
	 * 
	 * @param direction
	 * Hit ray
	 * 
	 * @param best Array of doubles passed on to the gimbal
	 * 
	 * @return the picked axis
	 */
	public PickedAxis isAxisPicked(Point3d eyeOrigin,
							       Vector3d direction,
							       double[] best) {

		PickedAxis axis = m_Gimbal.isAxisPicked(eyeOrigin,
                                             direction,
                                             best);
		return axis;
	}

	/**
	 * Judge by the gimbal which arc is picked per the eyeOrigin and hit ray.
	 * 
	 * @param eyeOrigin
	 * Eye Origin, Hit Origin
	 * 
	 * @param direction
	 * Hit ray direction
	 * 
	 * @param best Array of doubles passed on to the gimbal
	 * 
	 * @return the picked axis
	 */
	public PickedAxis isArcPicked(Point3d eyeOrigin,
							      Vector3d direction,
							      double[] best) {

		PickedAxis axis = m_Gimbal.isArcPicked(eyeOrigin,
				                            direction,
				                            best);
		return axis;
	}

	/**
	 * Sets the selected coordinate axis of the gimbal
	 * 
	 * @param axis a PickedAxis value of the axis to be selected.
	 */
	public void setAxisSelected(PickedAxis axis) {

		m_Gimbal.setAxisSelected(axis);
	}

	/**
	 * Sets the selected arc of the gimbal
	 * 
     * @param axis a PickedAxis value of the arc to be selected.
	 */
	public void setArcSelected(PickedAxis axis) {

		m_Gimbal.setArcSelected(axis);
	}

	/**
	 * Notifies the gimbal of the beginning of a rotation session.
	 * 
	 * @param eyeOrigin the origin of the hit ray
	 * @param direction the direction of the hit ray
	 * 
	 * @param axis PickedAxis direction to map
     * a hit ray to a rotation
	 * 
	 * @param useFloorHitCounter flag passed on to the gimbal
	 */
	public void lockRotationStart(Point3d eyeOrigin,
			 					  Vector3d direction,
			 					  PickedAxis axis,
			 					  boolean useFloorHitCounter) {

		m_Gimbal.lockRotationStart(eyeOrigin,
				                   direction,
				                   axis,
				                   useFloorHitCounter);
	}

	/**
	 * Rotates the gimbal by a mouse drag.
	 * 
	 * @param dx delta in mouse x
	 * 
     * @param dy delta in mouse y
     * 
     * @param axis a PickedAxis value of the drag direction
     * 
     * @param globalScale how big is the coordinate system in the world
     * 
     * @return double value returned by the gimbal
	 */
	public double rotatePixels(int dx, int dy, PickedAxis axis, float globalScale) {

		return m_Gimbal.rotatePixels(dx, dy, axis, globalScale);
	}

	/**
	 * Translates the gimbal by a mouse drag.
	 * 
	 * @param dx delta in mouse x
	 * @param dy delta in mouse y
	 * @param axis a PickedAxis value of the drag direction
	 * @return double value returned by the gimbal
	 */
	public double translatePixels(int dx, int dy, PickedAxis axis) {

		return m_Gimbal.translatePixels(dx, dy, axis);
	}
}
