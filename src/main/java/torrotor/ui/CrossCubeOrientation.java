/*
 * Holds three independent slice-plane orientations of one voxel cube, one per viewing direction,
 * and keeps them consistent. A rotation or translation driven from one direction's screen is
 * applied to that direction, and the same axis, pivot or screen offset is applied to the other
 * two. Calls with propagate set go once to a single linked cube orientation with propagate
 * cleared, so the pair never recurses; in reset-orientation mode they are recorded into a reset
 * orientation instead. Each inner CrossOrientation carries a base frame plus a second cross frame
 * with its own matrix, and all three share the outer cross position as the pivot for cross-point
 * rotations. setCompareTfx and getCompareTfx convert the reset orientation to and from a
 * millimetre 4x4 transform between cubes, and getView, getOrganizedView and setView save and
 * restore everything as a CView3d with tagged subviews and attributes.
 */
package torrotor.ui;

import java.util.LinkedList;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.RotationMatrix;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

public class CrossCubeOrientation extends CubeOrientation {

	/**
	 * Orientation used for DIR_X and sagittal module keys; m_OY and m_OZ below serve DIR_Y/coronal
	 * and DIR_Z/axial in every dispatching method.
	 */
	private CrossOrientation m_OX;
	private CrossOrientation m_OY;
	private CrossOrientation m_OZ;
	
	/**
	 * Frame that CrossOrientation.resetView returns to while m_ResetOrientationSet is true. It is
	 * filled by setCompareTfx, by resetResetOrientation, or by rotations and translations
	 * propagated while m_ResetOrientationRotationMode is on.
	 */
	private CubeOrientation.Orientation m_ResetOrientation;
	/**
	 * Cleared by resetResetOrientation and set by setCompareTfx or by a propagated rotate or
	 * translate in reset-orientation mode; getCompareTfx returns the identity while it is false.
	 */
	private boolean m_ResetOrientationSet = false;
		
	/**
	 * When true, rotate turns the driven direction's cross frame instead of its base frame and
	 * uses the negated angle for all three orientations. The inner rotate methods also pivot about
	 * the cross point while it is set.
	 */
	protected boolean m_CrossRotationMode = false;
	/**
	 * When true, propagated rotate and translate calls update m_ResetOrientation instead of
	 * reaching the linked cube; the flag itself is not forwarded.
	 */
	protected boolean m_ResetOrientationRotationMode = false;

	// position of cross in uncross rotated cube coordinates. 
	private Vector3d m_CrossPosition = new Vector3d(0,0,0);
	
	
	/**
	 * The three orientations are rebuilt through copyOrientation so they belong to the new
	 * instance. The cross position goes into a new vector, so moving the cross in one copy leaves
	 * the other alone.
	 */
	public CrossCubeOrientation(CrossCubeOrientation cclone) {
		super(cclone);

		m_OX = copyOrientation(cclone.m_OX);
		m_OY = copyOrientation(cclone.m_OY);
		m_OZ = copyOrientation(cclone.m_OZ);

		// The reset orientation's base vectors, center and matrix are assigned field by field from
		// a clone of the source's reset orientation into a fresh Orientation.
		Orientation reset = cclone.m_ResetOrientation.clone();
		m_ResetOrientation = new Orientation();
		m_ResetOrientation.m_BaseX = reset.m_BaseX;
		m_ResetOrientation.m_BaseY = reset.m_BaseY;
		m_ResetOrientation.m_BaseZ = reset.m_BaseZ;
		m_ResetOrientation.m_Center = reset.m_Center;
		m_ResetOrientation.m_RotMatrix = reset.m_RotMatrix;
		m_ResetOrientationSet = cclone.m_ResetOrientationSet;
		m_CrossRotationMode = cclone.m_CrossRotationMode;
		m_ResetOrientationRotationMode = cclone.m_ResetOrientationRotationMode;
		m_CrossPosition = new Vector3d(cclone.m_CrossPosition);
	}	

	/**
	 * Copies every vector and both matrices into a new orientation bound to this cube.
	 */
	private CrossOrientation copyOrientation(CrossOrientation source) {
		// source.clone() would not do here: clone creates its instance inside the source's outer
		// object, so the copy would read the source cube's cross position and modes instead of
		// this one's.
		CrossOrientation copy = new CrossOrientation();
		copy.m_BaseX = new Vector3d(source.m_BaseX);
		copy.m_BaseY = new Vector3d(source.m_BaseY);
		copy.m_BaseZ = new Vector3d(source.m_BaseZ);
		copy.m_Center = new Vector3d(source.m_Center);
		copy.m_RotMatrix = new RotationMatrix(source.m_RotMatrix);
		copy.m_CrossX = new Vector3d(source.m_CrossX);
		copy.m_CrossY = new Vector3d(source.m_CrossY);
		copy.m_CrossZ = new Vector3d(source.m_CrossZ);
		copy.m_CrossCenter = new Vector3d(source.m_CrossCenter);
		copy.m_CrossRotMatrix = new RotationMatrix(source.m_CrossRotMatrix);
		return copy;
	}
	
	/**
	 * All three orientations and the reset orientation start in their default state, both modes
	 * are off and the reset flag is false; resetView places the frames at the cube center.
	 */
	public CrossCubeOrientation(VoxelCube voxelCube, int cubeId) {
		super(voxelCube, cubeId);
		m_OX = new CrossOrientation();
		m_OY = new CrossOrientation();
		m_OZ = new CrossOrientation();

		m_ResetOrientation = new Orientation();
	}

	/**
	 * Only one partner is kept, and rotate, translate, resetView and the setters forward to it.
	 * setCrossRotationMode and the normal branch of rotate cast it to CrossCubeOrientation, so a
	 * partner of another subclass throws ClassCastException on those paths.
	 */
	@Override
	public void setLinkedCubeOrientation(CubeOrientation crossCubeOrientation) {
		m_LinkedCubeOrientation = crossCubeOrientation;		
	}

	/**
	 * The linked cube gets propagate false, so the mode is mirrored once and the call does not
	 * come back here.
	 */
	public void setCrossRotationMode(boolean turn_on, boolean propagate) {
			
		m_CrossRotationMode = turn_on;
		if (propagate)
			if (m_LinkedCubeOrientation != null) {
				((CrossCubeOrientation)m_LinkedCubeOrientation).setCrossRotationMode(turn_on, false);
			}			
		
	}
	
	/**
	 * Affects only this cube; nothing is forwarded.
	 */
	public void setResetOrientationRotationMode(boolean turn_on) {
		
		m_ResetOrientationRotationMode = turn_on;
		
	}
	
	
	/**
	 * Clears the flag so resetView falls back to the axis-aligned frame, but still stores the
	 * unrotated base vectors with a center at half of each dimension: a 256x256x100 cube gives
	 * (128, 128, 50). Without a voxel cube only the flag is cleared.
	 */
	public void resetResetOrientation() {
		    
		m_ResetOrientationSet = false;
	    
	    if (m_VoxelCube != null) {
	    	
	    	int x_size = m_VoxelCube.getSizeX();
	    	int y_size = m_VoxelCube.getSizeY();
	    	int z_size = m_VoxelCube.getSizeZ();
	    	
	    	Vector3d base_x = getUnrotatedBaseVec(DIR_X);
	    	Vector3d base_y = getUnrotatedBaseVec(DIR_Y);
	    	Vector3d base_z = getUnrotatedBaseVec(DIR_Z);
	    	Vector3d center = new Vector3d(0.5*x_size, 0.5*y_size, 0.5*z_size);
	    	
	    	m_ResetOrientation.setOrientation(base_x, base_y, base_z, center);	    	
	    }	    		
	}	
	
	
	public boolean isCrossRotationMode() {
		return m_CrossRotationMode; 
	}
	
	/**
	 * getSize, getWidth and getHeight add this offset to each cube dimension, and the setCross
	 * methods subtract half of it.
	 */
	public void setSliceOffset(int slice_offset) {
		m_SliceOffset = slice_offset;
	}
	

	/**
	 * Resets each orientation's base and cross frames and the shared cross position (see
	 * CrossOrientation.resetView); the modes and the reset orientation itself are left unchanged.
	 */
	@Override
	public void resetView(boolean propagate) {

		// reset cross orientations to coordinate axes
		m_OX.resetView();
		m_OY.resetView();
		m_OZ.resetView();		
			
		// call orientations of linked cubes
		if (propagate) {
			if (m_LinkedCubeOrientation != null) {
				m_LinkedCubeOrientation.resetView(false);
			}
		}		
	}
	
	/**
	 * Converts a slice coordinate in the padded frame into unpadded cube coordinates: with offset
	 * 10, cross_x 138 stores 133. Inner setTranslation and resetView later overwrite the whole
	 * cross position with the cube center.
	 */
	@Override
	public void setCrossX(double cross_x) {
		m_CrossPosition.x = cross_x - 0.5*m_SliceOffset;
	}
	
	@Override
	public void setCrossY(double cross_y) {
		m_CrossPosition.y = cross_y - 0.5*m_SliceOffset;
	}
	
	@Override
	public void setCrossZ(double cross_z) {
		m_CrossPosition.z = cross_z - 0.5*m_SliceOffset;
	}
	
	/**
	 * The cross position is shared, but only m_OX's cross and base matrices are applied, so the
	 * result reflects the sagittal orientation's frames.
	 */
	public Point3d getCrossPositionInData() {

		Point3d pnt;
		pnt = m_OX.getCrossPositionInData();						
		return pnt;
	}
	
	/**
	 * Maps the shared cross position through the direction's cross matrix and keeps the two
	 * in-plane coordinates, matching getWidthDir and getHeightDir: X keeps (y, z), Y keeps (x, z)
	 * and Z keeps (x, y). Here and in every dispatcher below, directions are compared by identity,
	 * so only the DIR_X, DIR_Y and DIR_Z objects themselves are accepted; anything else throws
	 * IllegalArgumentException.
	 */
	public Point2d getCrossRotatedCrossPosition(Object Dir) {

		if (Dir == DIR_X) {
			Point3d pnt = m_OX.getCrossRotatedCrossPosition();
			Point2d proj_2d = new Point2d(pnt.y, pnt.z);
			return proj_2d;
		}
		else if (Dir == DIR_Y) {
			Point3d pnt = m_OY.getCrossRotatedCrossPosition();
			Point2d proj_2d = new Point2d(pnt.x, pnt.z);
			return proj_2d;
		}
		else if (Dir == DIR_Z) {
			Point3d pnt = m_OZ.getCrossRotatedCrossPosition();
			Point2d proj_2d = new Point2d(pnt.x, pnt.y);
			return proj_2d;
		}
		else throw new IllegalArgumentException();
	}

	
	/**
	 * Inverse of the cross rotation for the given direction; the base rotation is not undone.
	 */
	public Point3d getUncrossRotatedPnt(Object Dir, Point3d unrot_pnt) {

		if (Dir == DIR_X) {
			return m_OX.getUncrossRotatedPnt(unrot_pnt);
		}
		else if (Dir == DIR_Y) {
			return m_OY.getUncrossRotatedPnt(unrot_pnt);
		}
		else if (Dir == DIR_Z) {
			return m_OZ.getUncrossRotatedPnt(unrot_pnt);
		}
		else throw new IllegalArgumentException();
	}
		
	
	@Override
	public boolean resetViewCenter(boolean propagate) {

		// reset cross orientations to coordinate axes
		boolean status = false;
	
		status = m_OX.resetViewCenter();
		// Short-circuit evaluation stops calling the remaining orientations once one returns
		// false, so those keep their old centers.
		status = status && m_OY.resetViewCenter();
		status = status && m_OZ.resetViewCenter();
					
		// call orientations of linked cubes
		if (propagate) {
			if (m_LinkedCubeOrientation != null) {
				// The linked call sits left of the || so it runs whenever propagate is set. The
				// result is true if all own orientations succeeded or the linked cube did.
				status = m_LinkedCubeOrientation.resetViewCenter(false) || status;
			}
		}
		
		return status;
		
	}
	
	@Override
	public Vector3d getCenter() {
		throw new UnsupportedOperationException("Center of CrossOrientation depends on direction. This method is usefull only in upper class.");		
	}
	
	@Override
	public Point3d rotatePoint(Point3d point) {
		throw new UnsupportedOperationException("Rotation of point depends on direction. This method is usefull only in upper class.");		
	}
	
	@Override
	public Vector3d getCenter(Object Dir) {
		
		if (Dir == DIR_X) {
			return m_OX.getCenter();
		}
		else if (Dir == DIR_Y) {
			return m_OY.getCenter();
		}
		else if (Dir == DIR_Z) {
			return m_OZ.getCenter();
		}
		else throw new IllegalArgumentException();		
	}
	
	/**
	 * Each direction asks its own orientation for the base vector along that same direction, which
	 * is the normal of that slice plane.
	 */
	@Override
	public Vector3d getBaseVec(Object Dir) {
		
		if (Dir == DIR_X) {
			return m_OX.getBaseVec(Dir);
		}
		else if (Dir == DIR_Y) {
			return m_OY.getBaseVec(Dir);
		}
		else if (Dir == DIR_Z) {
			return m_OZ.getBaseVec(Dir);
		}
		else throw new IllegalArgumentException();		
	}
		
	
	/**
	 * Returns the live orientation, so changes made through it act on this cube directly.
	 */
	public CrossOrientation getOrientation(Object Dir) {
		
		if (Dir == DIR_X) {
			return m_OX;
		}
		else if (Dir == DIR_Y) {
			return m_OY;
		}
		else if (Dir == DIR_Z) {
			return m_OZ;
		}
		else throw new IllegalArgumentException();		
	}
	
	
	
	/**
	 * Module keys map sagittal to m_OX, coronal to m_OY and axial to m_OZ; any other key throws.
	 */
	@Override
	public CrossOrientation getOrientation(String ModuleKey) {
		
		if (Constant3D.sagittalModule(ModuleKey)) {
			return m_OX;
		}
		else if (Constant3D.coronalModule(ModuleKey)) {
			return m_OY;
		}
		else if (Constant3D.axialModule(ModuleKey)) {
			return m_OZ;
		}
		else throw new IllegalArgumentException("Wrong moduleKey " + ModuleKey);		
	}
	
	/**
	 * Extent along Dir including the slice offset: sizeX 256 with offset 10 gives 266, while
	 * getDataSize returns the bare 256.
	 */
	@Override
	public int getSize(Object Dir) {
		
		if (Dir == DIR_X) {
			return m_VoxelCube.getSizeX() + m_SliceOffset;
		}
		else if (Dir == DIR_Y) {
			return m_VoxelCube.getSizeY() + m_SliceOffset;
		}
		else if (Dir == DIR_Z) {
			return m_VoxelCube.getSizeZ() + m_SliceOffset;
		}
		else throw new IllegalArgumentException();		
	}
	
	public int getDataSize(Object Dir) {
		
		if (Dir == DIR_X) {
			return m_VoxelCube.getSizeX();
		}
		else if (Dir == DIR_Y) {
			return m_VoxelCube.getSizeY();
		}
		else if (Dir == DIR_Z) {
			return m_VoxelCube.getSizeZ();
		}
		else throw new IllegalArgumentException();		
	}
	
	
	/**
	 * Screen axes per slice direction: an X slice is Y wide and Z tall, a Y slice is X wide and Z
	 * tall, and a Z slice is X wide and Y tall. getWidth, getHeight and the unrotated width and
	 * height vectors follow the same table.
	 */
	@Override
	public Object getWidthDir(Object Dir) {
		
		if (Dir == DIR_X) {
			return DIR_Y;
		}
		else if (Dir == DIR_Y) {
			return DIR_X;
		}
		else if (Dir == DIR_Z) {
			return DIR_X;
		}
		else throw new IllegalArgumentException();		
	}
	
	@Override
	public Object getHeightDir(Object Dir) {
		
		if (Dir == DIR_X) {
			return DIR_Z;
		}
		else if (Dir == DIR_Y) {
			return DIR_Z;
		}
		else if (Dir == DIR_Z) {
			return DIR_Y;
		}
		else throw new IllegalArgumentException();		
	}
	
	/**
	 * Width in slice pixels including the offset: for an X slice of a cube with sizeY 200 and
	 * offset 4 this returns 204.
	 */
	@Override
	public int getWidth(Object Dir) {
		
		if (Dir == DIR_X) {
			return m_VoxelCube.getSizeY()+m_SliceOffset;
		}
		else if (Dir == DIR_Y) {
			return m_VoxelCube.getSizeX()+m_SliceOffset;
		}
		else if (Dir == DIR_Z) {
			return m_VoxelCube.getSizeX()+m_SliceOffset;
		}
		else throw new IllegalArgumentException();		
	}
	
	@Override
	public int getHeight(Object Dir) {
		
		if (Dir == DIR_X) {
			return m_VoxelCube.getSizeZ()+m_SliceOffset;
		}
		else if (Dir == DIR_Y) {
			return m_VoxelCube.getSizeZ()+m_SliceOffset;
		}
		else if (Dir == DIR_Z) {
			return m_VoxelCube.getSizeY()+m_SliceOffset;
		}
		else throw new IllegalArgumentException();		
	}
	
	/**
	 * Rotated width axis read from the direction's own orientation; the unrotated variant below
	 * returns the fixed unit vector from the axis table.
	 */
	@Override
	public Vector3d getWidthVec(Object Dir) {
		
		if (Dir == DIR_X) {
			return m_OX.getWidthVec(Dir);
		}
		else if (Dir == DIR_Y) {
			return m_OY.getWidthVec(Dir);
		}
		else if (Dir == DIR_Z) {
			return m_OZ.getWidthVec(Dir);
		}
		else throw new IllegalArgumentException();		
	}
	
	@Override
	public RxVector3 getUnrotatedWidthVec(Object Dir) {
		
		if (Dir == DIR_X) {
			return new RxVector3(0.,1.,0.);
		}
		else if (Dir == DIR_Y) {
			return new RxVector3(1.,0.,0.);
		}
		else if (Dir == DIR_Z) {
			return new RxVector3(1.,0.,0.);
		}
		else throw new IllegalArgumentException();		
	}
	
	@Override
	public Vector3d getHeightVec(Object Dir) {
		
		if (Dir == DIR_X) {
			return m_OX.getHeightVec(Dir);
		}
		else if (Dir == DIR_Y) {
			return m_OY.getHeightVec(Dir);
		}
		else if (Dir == DIR_Z) {
			return m_OZ.getHeightVec(Dir);
		}
		else throw new IllegalArgumentException();		
	}
	
	@Override
	public RxVector3 getUnrotatedHeightVec(Object Dir) {
		
		if (Dir == DIR_X) {
			return new RxVector3(0.,0.,1.);
		}
		else if (Dir == DIR_Y) {
			return new RxVector3(0.,0.,1.);
		}
		else if (Dir == DIR_Z) {
			return new RxVector3(0.,1.,0.);
		}
		else throw new IllegalArgumentException();		
	}
	
	
	
	/**
	 * The axis and pivot center are taken from the driven direction's orientation, and the other
	 * two orientations turn about that same axis through that center, which keeps the three planes
	 * mutually consistent.
	 */
	@Override
	public void rotate(Object Dir, double da, boolean propagate) {

		// rotating one screen updates the other screens in the cube
		
		if (m_CrossRotationMode) {
			if (Dir == DIR_X) {
				Vector3d axis = m_OX.getBaseVec(Dir);
				Vector3d center = m_OX.getCenter();
				// In cross mode the driven orientation turns its cross frame, not its base frame,
				// and all three use -da. The linked cube receives +da and negates it itself if it
				// is also in cross mode.
				m_OX.rotateCross(Dir, -da);
				m_OY.rotate(axis, center, -da);
				m_OZ.rotate(axis, center, -da);				
			}
			else if (Dir == DIR_Y) {
				Vector3d axis = m_OY.getBaseVec(Dir);
				Vector3d center = m_OY.getCenter();
				m_OY.rotateCross(Dir, -da);
				m_OX.rotate(axis, center, -da);
				m_OZ.rotate(axis, center, -da);				
			}
			else if (Dir == DIR_Z) {
				Vector3d axis = m_OZ.getBaseVec(Dir);
				Vector3d center = m_OZ.getCenter();
				m_OZ.rotateCross(Dir, -da);
				m_OX.rotate(axis, center, -da);
				m_OY.rotate(axis, center, -da);
				
			}
			else throw new IllegalArgumentException();		

			// propagate rotation to all linked cross orientations
			if (propagate) {
				if (m_LinkedCubeOrientation != null) {
					// Forwarded with propagate false so the linked cube does not bounce the
					// rotation back.
					m_LinkedCubeOrientation.rotate(Dir, da, false);
				}
			}
		} 
		else {
		
			if (Dir == DIR_X) {
				Vector3d axis = m_OX.getBaseVec(Dir);
				Vector3d center = m_OX.getCenter();
				// Unless m_RotateAroundCrossMode is set, the driven orientation's center stays
				// fixed here, so its plane spins in place.
				m_OX.rotate(Dir, da);
				m_OY.rotate(axis, center, da);
				m_OZ.rotate(axis, center, da);				
			}
			else if (Dir == DIR_Y) {
				Vector3d axis = m_OY.getBaseVec(Dir);
				Vector3d center = m_OY.getCenter();
				m_OY.rotate(Dir, da);
				m_OX.rotate(axis, center, da);
				m_OZ.rotate(axis, center, da);				
			}
			else if (Dir == DIR_Z) {
				Vector3d axis = m_OZ.getBaseVec(Dir);
				Vector3d center = m_OZ.getCenter();
				m_OZ.rotate(Dir, da);
				m_OX.rotate(axis, center, da);
				m_OY.rotate(axis, center, da);
				
			}
			else throw new IllegalArgumentException();		

			// propagate rotation to all linked cross orientations
			if (propagate) {
			
				// Propagation goes to one target only. In reset-orientation mode the rotation is
				// accumulated into m_ResetOrientation and the flag is set, so a later resetView
				// returns to the rotated frame; otherwise the linked cube gets it.
				if (m_ResetOrientationRotationMode) {
					m_ResetOrientation.rotate(Dir, da);
					m_ResetOrientationSet = true;
				}
				else {
					if (m_LinkedCubeOrientation != null) {
						((CrossCubeOrientation)m_LinkedCubeOrientation).rotate(Dir, da, false);
					}
				}
			}
		}
					
	}
	
	
	/**
	 * The width and height vectors come from the driven screen, and all three centers move by the
	 * same amount so the planes keep their intersection. Cross mode has no special case here.
	 */
	@Override
	public void translate(Object Dir, double dx, double dy, boolean propagate) {

		// get directions of width and height for currently updated orientation
		
		if (Dir == DIR_X) {
		
			Vector3d unit_width_vec = m_OX.getWidthVec(Dir);
			Vector3d unit_height_vec = m_OX.getHeightVec(Dir);
			
			// move centers of all three orientations
			m_OX.translate(unit_width_vec, unit_height_vec, dx, dy);
			m_OY.translate(unit_width_vec, unit_height_vec, dx, dy);
			m_OZ.translate(unit_width_vec, unit_height_vec, dx, dy);
		
		}
		else if (Dir == DIR_Y) {
		
			Vector3d unit_width_vec = m_OY.getWidthVec(Dir);
			Vector3d unit_height_vec = m_OY.getHeightVec(Dir);
			
			// move centers of all three orientations
			m_OX.translate(unit_width_vec, unit_height_vec, dx, dy);
			m_OY.translate(unit_width_vec, unit_height_vec, dx, dy);
			m_OZ.translate(unit_width_vec, unit_height_vec, dx, dy);
			
		}
		else if (Dir == DIR_Z) {
		
			Vector3d unit_width_vec = m_OZ.getWidthVec(Dir);
			Vector3d unit_height_vec = m_OZ.getHeightVec(Dir);
			
			// move centers of all three orientations
			m_OX.translate(unit_width_vec, unit_height_vec, dx, dy);
			m_OY.translate(unit_width_vec, unit_height_vec, dx, dy);
			m_OZ.translate(unit_width_vec, unit_height_vec, dx, dy);
			
		}
		else throw new IllegalArgumentException();

		// call orientations of linked cubes
		if (propagate) {
			// As in rotate, propagation updates either the reset orientation or the linked cube,
			// never both.
			if (m_ResetOrientationRotationMode) {
				m_ResetOrientation.translate(Dir, dx, dy);
				m_ResetOrientationSet = true;
			}
			else {
				if (m_LinkedCubeOrientation != null) {
					m_LinkedCubeOrientation.translate(Dir, dx, dy, false);
				}
			}
		}
		
	}

	
	/**
	 * True after setCompareTfx, after setView on a cube with id above zero, or after a propagated
	 * move in reset-orientation mode; false after resetResetOrientation.
	 */
	public boolean resetOrientationSet() {
		return m_ResetOrientationSet;
	}
	
	
	/**
	 * Applies the same axis and angle to all three orientations, with no propagation and no
	 * reset-orientation update.
	 */
	public void rotate(RxVector3 axis, double da) {
		
		// Used for 3D rotation. This does rotation of all three independent view in one cube.
		m_OX.rotate(axis, da);
		m_OY.rotate(axis, da);
		m_OZ.rotate(axis, da);
		
	}
	
	/**
	 * The propagate argument is ignored; neither the linked cube nor the reset orientation is
	 * touched.
	 */
	@Override
	public void translate(RxVector3 u_width, RxVector3 u_hor, double dx, double dy, boolean propagate) {
		
		// used for 3D translation. This does translation of all three orientations
		// of one cube
		
		m_OX.translate(u_width, u_hor, dx, dy);
		m_OY.translate(u_width, u_hor, dx, dy);
		m_OZ.translate(u_width, u_hor, dx, dy);
		
	}
	
	
	/**
	 * All three orientations receive identical base vectors, so afterwards they differ only in
	 * centers and cross frames.
	 */
	@Override
	public void setRotation(Vector3d m_BaseXVec, Vector3d m_BaseYVec, 
			Vector3d m_BaseZVec, boolean propagate) {

		// set base vector to all orientations and propagate to linked orientations
		m_OX.setRotation(m_BaseXVec, m_BaseYVec, m_BaseZVec);
		m_OY.setRotation(m_BaseXVec, m_BaseYVec, m_BaseZVec);
		m_OZ.setRotation(m_BaseXVec, m_BaseYVec, m_BaseZVec);
				
		if (propagate) {
			if (m_LinkedCubeOrientation != null) {
				m_LinkedCubeOrientation.setRotation(m_BaseXVec, m_BaseYVec, m_BaseZVec, false);
			}			
		}
	}
	

	/**
	 * Each inner setTranslation acts only if the center actually changes. It then also moves the
	 * shared cross position and its own cross center to the cube center.
	 */
	@Override
	public void setTranslation(Vector3d center_vec, boolean propagate) {
				
		// set center to all orientations
		m_OX.setTranslation(center_vec);
		m_OY.setTranslation(center_vec);
		m_OZ.setTranslation(center_vec);
		
		// if this orientation is linked then forward also to linked cubes
		if (propagate) {
			if (m_LinkedCubeOrientation != null) {
				m_LinkedCubeOrientation.setTranslation(center_vec, false);
			}	
		}
	}
	
	
	/**
	 * Hands the whole cube orientation to each inner orientation's inherited setOrientation, then
	 * forwards once to the linked cube.
	 */
	public void setOrientation(CrossCubeOrientation ccube_orientation, boolean propagate) {
		
		// set cudeOrientations as CrossOrientation does not have such method
		// and propagate to all linked orientations
		m_OX.setOrientation(ccube_orientation);
		m_OY.setOrientation(ccube_orientation);
		m_OZ.setOrientation(ccube_orientation);
		
		if (propagate) {
			if (m_LinkedCubeOrientation != null) {
				m_LinkedCubeOrientation.setOrientation(ccube_orientation, false);
			}			
		}	
		
	}
	
	
	@Override
	public boolean setOrientation(Vector3d baseX, Vector3d baseY, Vector3d baseZ, Vector3d center,
			boolean propagate) {
		
		m_OX.setOrientation(baseX, baseY, baseZ, center);
		m_OY.setOrientation(baseX, baseY, baseZ, center);
		m_OZ.setOrientation(baseX, baseY, baseZ, center);
		
		if (propagate) { 
			if (m_LinkedCubeOrientation != null) {
				m_LinkedCubeOrientation.setOrientation(baseX, baseY, baseZ, center, false);
			}
		}
		// Returns true whatever the inner calls did.
		return true;
	}
	

	
	@Override
	public RotationMatrix getRotationMatrix() {

		// the cube has no single rotation; use the module or direction specific variants
		return null;

	}
	
	
	/**
	 * Same module mapping as getOrientation(String); the returned matrix is the orientation's base
	 * rotation, not its cross rotation.
	 */
	@Override
	public RotationMatrix getRotationMatrix(String ModuleKey) {

		if (Constant3D.sagittalModule(ModuleKey)) {
			return m_OX.getRotationMatrix();
		}
		else if (Constant3D.coronalModule(ModuleKey)) {
			return m_OY.getRotationMatrix();
		}
		else if (Constant3D.axialModule(ModuleKey)) {
			return m_OZ.getRotationMatrix();
		}
		else throw new IllegalArgumentException("No support for module key " + ModuleKey);		
	}
	
	@Override
	public RotationMatrix getRotationMatrix(Object Dir) {
		
		if (Dir == DIR_X) {
			return m_OX.getRotationMatrix();
		}
		else if (Dir == DIR_Y) {
			return m_OY.getRotationMatrix();
		}
		else if (Dir == DIR_Z) {
			return m_OZ.getRotationMatrix();
		}
		else throw new IllegalArgumentException();
	}
	

	
	@Override
	public Matrix4d getRotationInWorld(String ModuleKey) {
		
		if (Constant3D.sagittalModule(ModuleKey)) {
			return m_OX.getRotationInWorld();
		}
		else if (Constant3D.coronalModule(ModuleKey)) {
			return m_OY.getRotationInWorld();
		}
		else if (Constant3D.axialModule(ModuleKey)) {
			return m_OZ.getRotationInWorld();
		}
		else throw new IllegalArgumentException("No support for module key " + ModuleKey);		
		
	}
	
	/**
	 * True when any orientation is rotated, whereas onlyTranslated below requires all three to be
	 * only translated.
	 */
	@Override
	public boolean rotationSet() {
		return (m_OX.rotationSet() ||
				m_OY.rotationSet() ||
				m_OZ.rotationSet());
	}

	
	@Override
	public boolean onlyTranslated() {
		return (m_OX.onlyTranslated() &&
				m_OY.onlyTranslated() &&
				m_OZ.onlyTranslated());		
	}
	

	@Override
	public Matrix4d getRotationInWorldTfx4x4() {
		return null;
	}
		
	
	/*
	 * Like getBaseCrossVec in CrossOrientation but projected to two-dimensional plane where
	 * screen coordinates used.
	 * In other words, projects cross vec into horizontal image plane.   
	 */
	public Vector2d getHorizontalCrossVec(Object Dir) {
		
		// The horizontal cross vector is the cross axis lying along the screen width. It is CrossY
		// for an X slice, projected to (y, z), and CrossX for Y and Z slices, projected to (x, z)
		// and (x, y).
		if (Dir == DIR_X) {
			Vector3d vec = m_OX.getCrossY();
			Vector2d proj_2d = new Vector2d(vec.y, vec.z);
			return proj_2d;
		}
		else if (Dir == DIR_Y) {
			Vector3d vec = m_OY.getCrossX();
			Vector2d proj_2d = new Vector2d(vec.x, vec.z);
			return proj_2d;
		}
		else if (Dir == DIR_Z) {
			Vector3d vec = m_OZ.getCrossX();
			Vector2d proj_2d = new Vector2d(vec.x, vec.y);
			return proj_2d;
		}
		else throw new IllegalArgumentException();

	}


	/*
	 * Like getBaseCrossVec in CrossOrientation but projected to two-dimensional plane where
	 * screen coordinates used.
	 * In other words, projects cross vec into vertical image plane.   
	 */
	public Vector2d getVerticalCrossVec(Object Dir) {
		
		// The vertical counterpart uses the height axis: CrossZ for X and Y slices and CrossY for
		// a Z slice, projected with the same coordinate pairs as above.
		if (Dir == DIR_X) {
			Vector3d vec = m_OX.getCrossZ();
			Vector2d proj_2d = new Vector2d(vec.y, vec.z);
			return proj_2d;
		}
		else if (Dir == DIR_Y) {
			Vector3d vec = m_OY.getCrossZ();
			Vector2d proj_2d = new Vector2d(vec.x, vec.z);
			return proj_2d;
		}
		else if (Dir == DIR_Z) {
			Vector3d vec = m_OZ.getCrossY();
			Vector2d proj_2d = new Vector2d(vec.x, vec.y);
			return proj_2d;
		}
		else throw new IllegalArgumentException();

	}


	/**
	 * Returns the live cross axis normal to the given slice, not a copy.
	 */
	public Vector3d getCrossVec(Object Dir) {
		
		if (Dir == DIR_X) {
			return m_OX.getCrossX();
		}
		else if (Dir == DIR_Y) {
			return m_OY.getCrossY();
		}
		else if (Dir == DIR_Z) {
			return m_OZ.getCrossZ();
		}
		else throw new IllegalArgumentException();

	}

	
	/**
	 * Places one slice plane of the direction's orientation in world space, using its width,
	 * height and depth unit vectors and the padded size along each axis.
	 */
	@Override
	public Matrix4d getPlaneInWorldTfx(Object Dir, int slice) {
		
		CrossOrientation orientation = getOrientation(Dir);
		
		Vector3d uwv = orientation.getWidthVec(Dir);		
		Vector3d uhv = orientation.getHeightVec(Dir);
		Vector3d udv = orientation.getBaseVec(Dir);
		RxVector3 uw = new RxVector3(uwv.x, uwv.y, uwv.z);
		RxVector3 uh = new RxVector3(uhv.x, uhv.y, uhv.z);
		RxVector3 ud = new RxVector3(udv.x, udv.y, udv.z);
		
		
		int w = getSize(getWidthDir(Dir));
		int h = getSize(getHeightDir(Dir));
		int d = getSize(Dir);

		RxVector3 center = new RxVector3(getCenter(Dir));
		
		// Starts at the volume center and backs off half of each padded extent along the plane's
		// axes to reach its corner, then steps slice units along the normal. With axis-aligned
		// unit vectors, center (128, 128, 50) and a 256x256x100 extent this gives corner (0, 0,
		// 0); slice 20 moves it to (0, 0, 20).
		RxVector3 uc = center.add(uw.scale(-.5*w)).add(uh.scale(-.5*h)).add(ud.scale(-.5*d));
		uc = uc.add(ud.scale(slice));
		
		return getPlaneInWorldTfx(uc, uw, uh, d);		
		
	}
	
	/**
	 * Columns 0 and 1 hold the width and height vectors with z negated, and column 2 holds their
	 * cross product, so the frame stays right-handed after the mirror. Column 3 holds the corner
	 * with z mirrored inside the depth range.
	 */
	public static Matrix4d getPlaneInWorldTfx(RxVector3 corner, RxVector3 uw, RxVector3 uh, int max_height) {
		

		Vector3d xvec = new Vector3d();
		xvec.x = uw.x;
		xvec.y = uw.y;
		xvec.z = -uw.z;
		Vector3d yvec = new Vector3d();
		yvec.x = uh.x;
		yvec.y = uh.y;
		yvec.z = -uh.z;
		Vector3d zvec = new Vector3d();
		zvec.cross(xvec, yvec);

		Matrix4d tfx = new Matrix4d();
		tfx.setIdentity();
		tfx.m00 = xvec.x;
		tfx.m10 = xvec.y;
		tfx.m20 = xvec.z;
		tfx.m01 = yvec.x;
		tfx.m11 = yvec.y;
		tfx.m21 = yvec.z;
		tfx.m02 = zvec.x;
		tfx.m12 = zvec.y;
		tfx.m22 = zvec.z;		
		
		tfx.m03 = corner.x;
		tfx.m13 = corner.y;
		// Mirrors z as max_height - z - 1: corner z 20 in a depth of 100 becomes 79, and 0 becomes
		// 99.
		tfx.m23 = max_height - corner.z - 1;

		return tfx;
	}

	/**
	 * Starts from a translation to origo and a rotation carrying +z onto the origo-to-tip
	 * direction. It then post-multiplies a quarter turn about x, a spin of axis_rot about y and an
	 * axis-swapped scale, so model points are scaled first, then spun, turned, aligned and finally
	 * translated.
	 */
	@Override
	public Matrix4d getImplantInWorldTfx(Point3d origo, Point3d tip, double axis_rot, double[] axis_scales) {
		
		// get axial angle with respect to z vector
		Vector3f z_vec = new Vector3f(0,0,1);

		// set rotation part of the transform
		Transform3D transform = new Transform3D();
		
		
		// set translation part of the transform		
		transform.setTranslation(new Vector3f((float)origo.x, (float)origo.y, (float)origo.z));
		
		// orientation of implant from the origo (axial slice) to tip (dot point)
		Vector3f orientation = new Vector3f((float)(tip.x-origo.x), 
				     (float)(tip.y-origo.y),
				     (float)(tip.z-origo.z));
				
		// origo and tip must differ; the difference is normalized and its angle to +z found.
		orientation.normalize();
		float angle = orientation.angle(z_vec);
		Vector3f axis = new Vector3f();
		axis.cross(z_vec, orientation);
		// Near-parallel directions give a near-zero cross product, so x is set to -1 to get a
		// usable axis. For a tip straight along +z the angle is 0 and nothing turns; for -z the
		// angle is pi about the resulting axis.
		if (axis.length() < 0.000001)
			// singularity. If vectors are pointing to same direction
			axis.x = -1; // -1 * vec	
		
		AxisAngle4f m_Rot = new AxisAngle4f(axis.x, axis.y, axis.z, angle);		

		transform.setRotation(m_Rot);
		
		Matrix4d implant_pos_mat = new Matrix4d();
		transform.get(implant_pos_mat);

		// turn a quarter around x axis
		Matrix4d apex_mat = new Matrix4d();
		apex_mat.rotX(0.5*Math.PI);
		// rotX of a quarter turn carries model y onto z, so the model's y axis ends up along the
		// implant direction.
		implant_pos_mat.mul(implant_pos_mat, apex_mat);	

		Matrix4d rot_y = new Matrix4d();
		rot_y.rotY(axis_rot);
		// Because model y now lies along the implant direction, spinning about model y spins about
		// the implant axis.
		implant_pos_mat.mul(implant_pos_mat, rot_y);
				
		// xyz stretch is different for x,y  z directions because of coordinate system change.
		double xsca = axis_scales[0];
		// axis_scales must hold at least three entries. Because model y lies along the former z, y
		// is scaled with entry 2 and z with entry 1.
		double ysca = axis_scales[2];
		double zsca = axis_scales[1];
		
		Matrix4d scale_mat = new Matrix4d();
		scale_mat.m00 = xsca;
		scale_mat.m11 = ysca;
		scale_mat.m22 = zsca;
		scale_mat.m33 = 1;
		implant_pos_mat.mul(implant_pos_mat, scale_mat);
		
		return implant_pos_mat;		

	}
	
	/**
	 * Same alignment and translation as getImplantInWorldTfx, but the spin is applied about model
	 * z directly, with no quarter turn and no scaling; axis_scales is not read.
	 */
	@Override
	public Matrix4d getImplantInWorldTfx2(Point3d origo, Point3d tip, double axis_rot, double[] axis_scales) {
		
		// get axial angle with respect to z vector
		Vector3f z_vec = new Vector3f(0,0,1);

		// set rotation part of the transform
		Transform3D transform = new Transform3D();
		
		
		// set translation part of the transform		
		transform.setTranslation(new Vector3f((float)origo.x, (float)origo.y, (float)origo.z));
		
		// orientation of implant from the origo (axial slice) to tip (dot point)
		Vector3f orientation = new Vector3f((float)(tip.x-origo.x), 
				     (float)(tip.y-origo.y),
				     (float)(tip.z-origo.z));
				
		orientation.normalize();
		float angle = orientation.angle(z_vec);
		Vector3f axis = new Vector3f();
		axis.cross(z_vec, orientation);
		if (axis.length() < 0.000001)
			// singularity. If vectors are pointing to same direction
			axis.x = -1; // -1 * vec
		
		
		AxisAngle4f m_Rot = new AxisAngle4f(axis.x, axis.y, axis.z, angle);		

		transform.setRotation(m_Rot);
		
		Matrix4d implant_pos_mat = new Matrix4d();
		transform.get(implant_pos_mat);


		// apply axial rotation around the implant axis
		Matrix4d rot_z = new Matrix4d();
		rot_z.rotZ(axis_rot);
		implant_pos_mat.mul(implant_pos_mat, rot_z);
				
		
		return implant_pos_mat;		

	}

	
	
	/**
	 * True when any orientation's cross matrix holds a rotation and not merely a translation.
	 */
	@Override
	public boolean crossRotated() {
		return (m_OX.crossRotated() ||
				m_OY.crossRotated() ||
				m_OZ.crossRotated());		
	}
	
	/**
	 * Crop offsets come from m_OX for every Dir and are reported as 0 once any cross frame is
	 * rotated; getCropOffsetY follows the same rule.
	 */
	@Override
	public double getCropOffsetX(Object Dir) {
		
		if (!crossRotated()) {
			return m_OX.getCropOffsetX(Dir);
		}
		else return 0;
		
	}

	
	@Override
	public double getCropOffsetY(Object Dir) {
		
		if (!crossRotated()) {
			return m_OX.getCropOffsetY(Dir);
		}
		else return 0;
		
	}
	

	
	@Override
	public String toString() {
	
		return "\n\n" + 
			"m_OX " + m_OX.toString() + "\n" +
			"m_OY " + m_OY.toString() + "\n" +
			"m_OZ " + m_OZ.toString() + "\n\n" +
			"cross position:\n" + m_CrossPosition + "\n" +
			"reset orientation:\n" + m_ResetOrientation;
				
	}
	
	
	
	
	@Override
	public CView3d getView(AbstractUI container) {
		
		// The axial orientation is the main view. X and Y become subviews tagged 8 and 9, the tags
		// setView uses to route them back, only when they differ from m_OZ in any base, center or
		// cross value.
		CView3d cview  = m_OZ.getView(container);
		
		// if one cube orientation is rotated differently from the axial one,
		// add m_OX or m_OY as subviews
		if (!m_OX.hasSameOrientation(m_OZ)) {
			CView3d view_x = m_OX.getView(container);	
			view_x.setViewType(8);
			view_x.setViewName("");
			cview.addSubView(view_x);
		}
		if (!m_OY.hasSameOrientation(m_OZ)) {
			CView3d view_y = m_OY.getView(container);	
			view_y.setViewType(9);
			view_y.setViewName("");
			cview.addSubView(view_y);
		}	
		
		// Only cubes with an id above zero carry the compare transform between cubes.
		if (m_CubeId > 0) {
			// set transform from comparison cube (tranform between two cubes)
			ViewAttrib attr_compare_tfx = getCompareTxfViewAttrib();
			cview.addViewAttribute(attr_compare_tfx);
		}
		
		return cview;
	}
	
	/**
	 * Serializes getCompareTfx under attribute type 55 as 16 values in row-major order, m00 to
	 * m33, separated by semicolons; setCompareTfxAttrib parses the same order. Returns null for
	 * cube id 0 or when no reset orientation is set.
	 */
	public ViewAttrib getCompareTxfViewAttrib() {
		   
		// set matrix tranform between two cubes
		if (m_ResetOrientationSet && (m_CubeId > 0)) {
			Matrix4d tfx = getCompareTfx();
			ViewAttrib attr = new ViewAttrib();
			attr.setAttribType(55);
			attr.setStringValue(m_SixDigitFormat.format(tfx.m00) + ";" +
                         m_SixDigitFormat.format(tfx.m01) + ";" +
                                             m_SixDigitFormat.format(tfx.m02) + ";" +
                                             m_SixDigitFormat.format(tfx.m03) + ";" +
                                             m_SixDigitFormat.format(tfx.m10) + ";" +
                                             m_SixDigitFormat.format(tfx.m11) + ";" +
                                             m_SixDigitFormat.format(tfx.m12) + ";" +
                                             m_SixDigitFormat.format(tfx.m13) + ";" + 
                                             m_SixDigitFormat.format(tfx.m20) + ";" + 
                                             m_SixDigitFormat.format(tfx.m21) + ";" + 
                                             m_SixDigitFormat.format(tfx.m22) + ";" + 
                                             m_SixDigitFormat.format(tfx.m23) + ";" + 
                                             m_SixDigitFormat.format(tfx.m30) + ";" + 
                                             m_SixDigitFormat.format(tfx.m31) + ";" + 
                                             m_SixDigitFormat.format(tfx.m32) + ";" + 
                                             m_SixDigitFormat.format(tfx.m33));
			return attr;
		}
		return null;
	}
	
	/**
	 * A null attribute yields the identity; otherwise the string must split into at least 16
	 * numbers, or parsing throws. Either way, setCompareTfx then marks the reset orientation as
	 * set.
	 */
	public void setCompareTfxAttrib(ViewAttrib attr) { 
		
    	Matrix4d matrix = new Matrix4d();
    	matrix.setIdentity();
    	
    	if (attr != null) {
	    	String mstr = attr.getStringValue();
	    	
	    	String values[] = mstr.split(";");

	    	matrix.m00 = Double.parseDouble(values[0]);
	    	matrix.m01 = Double.parseDouble(values[1]);
	    	matrix.m02 = Double.parseDouble(values[2]);
	    	matrix.m03 = Double.parseDouble(values[3]);
	    	matrix.m10 = Double.parseDouble(values[4]);
	    	matrix.m11 = Double.parseDouble(values[5]);
	    	matrix.m12 = Double.parseDouble(values[6]);
	    	matrix.m13 = Double.parseDouble(values[7]);
	    	matrix.m20 = Double.parseDouble(values[8]);
	    	matrix.m21 = Double.parseDouble(values[9]);
	    	matrix.m22 = Double.parseDouble(values[10]);
	    	matrix.m23 = Double.parseDouble(values[11]);
	    	matrix.m30 = Double.parseDouble(values[12]);
	    	matrix.m31 = Double.parseDouble(values[13]);
	    	matrix.m32 = Double.parseDouble(values[14]);
	    	matrix.m33 = Double.parseDouble(values[15]);
    	}
    	
    	setCompareTfx(matrix);            		
	}
	
    /**
     * Like getView, but the main view is the orientation belonging to the module key, and subviews
     * for the other two carry tags 8, 9 or 10. No container is passed, so slice positions are not
     * filled in. Subview order differs per key, which setView tolerates because it matches by tag.
     */
    public CView3d getOrganizedView(String moduleKey) {
		
		// the orientation of the given module is the main view; other
		// orientations that differ from it are added as subviews
    
    	if (Constant3D.sagittalModule(moduleKey)) {
    		CView3d cview  = m_OX.getView(null);
    		
    		if (!m_OY.hasSameOrientation(m_OX)) {
    			CView3d view_y = m_OY.getView(null);
    			view_y.setViewType(9);
    			view_y.setViewName("");
    			cview.addSubView(view_y);    			
    		}
    		
    		if (!m_OZ.hasSameOrientation(m_OX)) {
    			CView3d view_z = m_OZ.getView(null);
    			view_z.setViewType(10);
    			view_z.setViewName("");
    			cview.addSubView(view_z);    			
    		}
    		
   			if (m_CubeId > 0) {
    			// set transform from comparison cube (tranform between two cubes)
    			ViewAttrib attr_compare_tfx = getCompareTxfViewAttrib();
    			cview.addViewAttribute(attr_compare_tfx);
    		}    		
    			
    		
    		return cview;
    		
    	}
    	else if (Constant3D.coronalModule(moduleKey)) {
    		CView3d cview  = m_OY.getView(null);
    		
    		if (!m_OX.hasSameOrientation(m_OY)) {
    			CView3d view_x = m_OX.getView(null);
    			view_x.setViewType(8);
    			view_x.setViewName("");
    			cview.addSubView(view_x);    			
    		}

    		if (!m_OZ.hasSameOrientation(m_OY)) {
    			CView3d view_z = m_OZ.getView(null);
    			view_z.setViewType(10);
    			view_z.setViewName("");
    			cview.addSubView(view_z);    			
    		}
    		
    		if (m_CubeId > 0) {
    			// set transform from comparison cube (tranform between two cubes)
    			ViewAttrib attr_compare_tfx = getCompareTxfViewAttrib();
    			cview.addViewAttribute(attr_compare_tfx);
    		}
    		return cview;

    	}
    	else if (Constant3D.axialModule(moduleKey)) {

    		CView3d cview  = m_OZ.getView(null);
    		
    		if (!m_OY.hasSameOrientation(m_OZ)) {
    			CView3d view_y = m_OY.getView(null);
    			view_y.setViewType(9);
    			view_y.setViewName("");
    			cview.addSubView(view_y);    			
    		}
    		if (!m_OX.hasSameOrientation(m_OZ)) {
    			CView3d view_x = m_OX.getView(null);
    			view_x.setViewType(8);
    			view_x.setViewName("");
    			cview.addSubView(view_x);    			
    		}
    		
    		if (m_CubeId > 0) {
    			// set transform from comparison cube (tranform between two cubes)
    			ViewAttrib attr_compare_tfx = getCompareTxfViewAttrib();
    			cview.addViewAttribute(attr_compare_tfx);
    		}

    		return cview;
    		
    	}
    	else throw new IllegalArgumentException();    	
    
	}
	
	
	/**
	 * Restores the three orientations from a saved view. Subviews tagged 8, 9 and 10 go to m_OX,
	 * m_OY and m_OZ, and any orientation without its own subview takes the main view.
	 */
	@Override
	public void setView(CView3d cview) {
		
		if (cview.hasSubViews()) {
		
			boolean xView = false;
			boolean yView = false;
			boolean zView = false;

			LinkedList<CView3d> subviews = cview.getSubViews();

			for (CView3d subview : subviews) {

				int type = subview.getViewType();					
				if (type == 8) {
					// set screen orientation
					setView(subview, m_OX);						
					xView = true;
				}
				else if (type == 9) {
					// set screen orientation
					setView(subview, m_OY);						
					yView = true;
				}
				else if (type == 10) {
					// set screen orientation
					setView(subview, m_OZ);						
					zView = true;
				}					
			}

			// orientations without own subview are set from the main view
			if (xView == false) { 
				setView(cview, m_OX);
			}
			if (yView == false) {
				setView(cview, m_OY);
			}
			if (zView == false) { 
				setView(cview, m_OZ);
			}
				
		} else {
			setView(cview, m_OX);
			setView(cview, m_OY);
			setView(cview, m_OZ);

		}
		
		// The orientations are restored before the compare transform, so the resetView inside each
		// private setView still sees the previous reset state.
		if (m_CubeId > 0) {
			
			// look for compare transform
			ViewAttrib attr_compare_tfxl = cview.getViewAttribute(55);
			
			if (attr_compare_tfxl != null)  {
				// set compare transform to cube rotation
				RxLogWriter.LOG.error("compare transform found");
	    		setCompareTfxAttrib(attr_compare_tfxl);
			}
			else {
				// no compare transform stored. Init as identity
				Matrix4d tfx = new Matrix4d();
				tfx.setIdentity();
				// A missing attribute still goes through setCompareTfx, so the reset orientation
				// becomes the unrotated frame centered on the cube, with the flag set.
				setCompareTfx(tfx);
			}

			View3d view = cview.getView3d();
			// Runs after the orientations, because their setTranslation may have moved the shared
			// cross position to the cube center; the stored slices then take precedence.
			setCrossX(view.getSliceX());
			setCrossY(view.getSliceY());
			setCrossZ(view.getSliceZ());
 
			RxLogWriter.LOG.error("setView cube 1 m_CrossPosition " + m_CrossPosition);
			

		}
		else {
			
			// reset orientation back to the unrotated cube
			resetResetOrientation();
			
		}
	}
	

	/**
	 * Order matters: resetView clears the cross frame and sets defaults, the saved bases and
	 * center overwrite them, and the optional cross attributes come last. updateCrossMatrix then
	 * follows so they take effect.
	 */
	private void setView(CView3d cview, CrossOrientation crossOrientation) {
		
		crossOrientation.resetView();

		// screen orientations to cube orientations
		View3d view = cview.getView3d();
		Vector3d baseX = new Vector3d(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
		Vector3d baseY = new Vector3d(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
		Vector3d baseZ = new Vector3d(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());

		Vector3d center = new Vector3d(view.getCenterX(), view.getCenterY(), view.getCenterZ());

		// set screen orientation
		crossOrientation.setRotation(baseX, baseY, baseZ);
		
		// set center to center vector
		crossOrientation.setTranslation(center);

    		// load view attributes for cross orientations
    		ViewAttrib viewAttr = cview.getViewAttribute(32);
    		// Only the first code of each triple is checked; the other two are read without a
    		// check, so they must be stored together as CrossOrientation.getView writes them
    		// (32-34 cross X, 35-37 cross Y, 38-40 cross Z, 41-43 cross center).
    		if (viewAttr != null) {
    			// load cross vec x 
    			double cx = viewAttr.getDoubleValue();
    			viewAttr = cview.getViewAttribute(33);
    			double cy = viewAttr.getDoubleValue();
    			viewAttr = cview.getViewAttribute(34);
    			double cz = viewAttr.getDoubleValue();
    			
    			Vector3d crossX = new Vector3d(cx, cy, cz);
    			crossOrientation.setCrossVecX(crossX);
    			
    		}    		
    		
    		viewAttr = cview.getViewAttribute(35);
    		if (viewAttr != null) {
    			// load cross vec y 
    			double cx = viewAttr.getDoubleValue();
    			viewAttr = cview.getViewAttribute(36);
    			double cy = viewAttr.getDoubleValue();
    			viewAttr = cview.getViewAttribute(37);
    			double cz = viewAttr.getDoubleValue();
    			
    			Vector3d crossY = new Vector3d(cx, cy, cz);
    			crossOrientation.setCrossVecY(crossY);
    			
    		}    		
    		
    		viewAttr = cview.getViewAttribute(38);
    		if (viewAttr != null) {
    			// load cross vec z 
    			double cx = viewAttr.getDoubleValue();
    			viewAttr = cview.getViewAttribute(39);
    			double cy = viewAttr.getDoubleValue();
    			viewAttr = cview.getViewAttribute(40);
    			double cz = viewAttr.getDoubleValue();
    			
    			Vector3d crossZ = new Vector3d(cx, cy, cz);
    			crossOrientation.setCrossVecZ(crossZ);
    			
    		}    		
    		
    		viewAttr = cview.getViewAttribute(41);
    		if (viewAttr != null) {
    			// load cross center 
    			double cx = viewAttr.getDoubleValue();
    			viewAttr = cview.getViewAttribute(42);
    			double cy = viewAttr.getDoubleValue();
    			viewAttr = cview.getViewAttribute(43);
    			double cz = viewAttr.getDoubleValue();
    			
    			Vector3d crossCenter = new Vector3d(cx, cy, cz);
    			crossOrientation.setCrossCenter(crossCenter);
    			
    		}    		

		// The cross setters only store references, so the matrix is rebuilt here once, after all
		// of them.
		crossOrientation.updateCrossMatrix();
		
	}
		
	/**
	 * Applies the matrix only to the orientation of the given module, without propagation.
	 */
	public void setOrientation(Matrix4d surface_mat, boolean resetViewCenter, String moduleKey) {
		
		getOrientation(moduleKey).setOrientation(surface_mat, resetViewCenter);
			
	}
	
	/**
	 * Converts a millimetre transform M between cubes into the reset orientation in voxel units.
	 * The mirror S = diag(1, 1, -1, 1) is applied on both sides, giving S·M·S; its rotation turns
	 * the unrotated base vectors, and its translation, divided by the pixel size, is offset by
	 * half the cube size.
	 */
	public void setCompareTfx(Matrix4d txf) {
		
		Matrix4d txf_sliceframe = new Matrix4d(txf);
		double pixelsize_l = m_VoxelCube.getPixelSizeMM();
		int x_size = m_VoxelCube.getSizeX();
		int y_size = m_VoxelCube.getSizeY();
		int z_size = m_VoxelCube.getSizeZ();
				
		// ray tracing scales z direction with -1. Compare cube to ray tracing cube transform
		Matrix4d rt_to_slice = new Matrix4d(
				1, 0, 0, 0,
				0, 1, 0, 0,
				0, 0,-1, 0,
				0, 0, 0, 1);		

		// convert from world (mm) transform to ray tracing voxel coordinate transform				
		txf_sliceframe.mul(rt_to_slice);
		
		// convert slice frame to ray tracing frame
		Matrix4d rt_frame = new Matrix4d(rt_to_slice);			
		rt_frame.mul(txf_sliceframe);

		Vector3d baseX = getUnrotatedBaseVec(DIR_X);
		Vector3d baseY = getUnrotatedBaseVec(DIR_Y);
		Vector3d baseZ = getUnrotatedBaseVec(DIR_Z);

		// Matrix4d.transform on a Vector3d uses only the rotation part, so the base vectors pick
		// up no translation.
		rt_frame.transform(baseX);
		rt_frame.transform(baseY);
		rt_frame.transform(baseZ);
		
		// convert from mm to voxels and move origo to voxel cube center 
		Vector3d center = new Vector3d(rt_frame.m03/pixelsize_l + 0.5*x_size,
				rt_frame.m13/pixelsize_l + 0.5*y_size,
				rt_frame.m23/pixelsize_l + 0.5*z_size);
		     
		// set reset orientation
		m_ResetOrientationSet = true;
		// The identity gives the unrotated bases and the cube center, as resetResetOrientation
		// does, but with the flag set. With 0.5 mm pixels, an m03 of 5 mm moves the center x by 10
		// voxels, while an m23 of 5 mm moves z by -10 because the mirror negates it.
		m_ResetOrientation.setOrientation(baseX, baseY, baseZ, center);
						
	}
	
	
	/**
	 * Rebuilds the millimetre transform from the reset orientation by undoing setCompareTfx step
	 * by step; returns the identity while no reset orientation is set.
	 */
	public Matrix4d getCompareTfx() {
		
		if (!m_ResetOrientationSet) {
			Matrix4d identity = new Matrix4d();
			identity.setIdentity();
			return identity;
		}
		
		double pixelsize_l = m_VoxelCube.getPixelSizeMM();
		int x_size = m_VoxelCube.getSizeX();
		int y_size = m_VoxelCube.getSizeY();
		int z_size = m_VoxelCube.getSizeZ();
		
		Vector3d reset_base_x = new Vector3d(m_ResetOrientation.m_BaseX);
		Vector3d reset_base_y = new Vector3d(m_ResetOrientation.m_BaseY);
		Vector3d reset_base_z = new Vector3d(m_ResetOrientation.m_BaseZ);
	    Vector3d reset_center = new Vector3d(m_ResetOrientation.getCenter());
		
	     // init to reset orientation
	     Matrix4d txf = new Matrix4d();
	     txf.setIdentity();
	     // set base vectors (that do not contain translation)
	     txf.setColumn(0, reset_base_x.x, reset_base_x.y, -reset_base_x.z, 0);
	     // The columns get the reset bases with z negated, and the product below applies the
	     // mirror on the right; together these undo S·M·S on the rotation part.
	     txf.setColumn(1, reset_base_y.x, reset_base_y.y, -reset_base_y.z, 0);
	     txf.setColumn(2, reset_base_z.x, reset_base_z.y, -reset_base_z.z, 0);
	     // mirror in z-axis
	     Matrix4d rt_to_slice = new Matrix4d(
					1, 0, 0, 0,
					0, 1, 0, 0,
					0, 0,-1, 0,
					0, 0, 0, 1);
	     rt_to_slice.invert();
	     txf.mul(rt_to_slice);
	     // set origo of the coordinate system in the center of the data
	     txf.m03 = (reset_center.x-((double)x_size)*0.5)*pixelsize_l;
		 // The translation is the voxel offset from the cube center times the pixel size, with z
		 // negated: center x 138 in a 256-wide cube with 0.5 mm pixels gives 5 mm.
		 txf.m13 = (reset_center.y-((double)y_size)*0.5)*pixelsize_l;
		 txf.m23 = -(reset_center.z-((double)z_size)*0.5)*pixelsize_l;

	     return txf;
	}
	
	
	/**
	 * Orientation of one slice direction with an extra cross frame. Being an inner class, every
	 * instance reads the owning cube's shared cross position, slice offset and cross rotation
	 * mode.
	 */
	public class CrossOrientation extends Orientation {
	
		// axes of the cross frame
		protected Vector3d m_CrossX = new Vector3d(1,0,0);			
		/**
		 * Cross axes start as the unit axes; getView writes them out only when they differ from
		 * these defaults.
		 */
		protected Vector3d m_CrossY = new Vector3d(0,1,0);
		protected Vector3d m_CrossZ = new Vector3d(0,0,1);

		public Vector3d    m_CrossCenter = new Vector3d(0,0,0);		// center of cross frame OpenGl system relative 
												                	// and it should not change unless somebody 
												                 	// translate cube cross origo somewhere else
		
		protected RotationMatrix m_CrossRotMatrix = new RotationMatrix();
		
		/**
		 * The clone is created inside this instance's owning cube, so it shares that cube's cross
		 * position.
		 */
		@Override
		public CrossOrientation clone() {

			CrossOrientation clone = new CrossOrientation();
			
			clone.m_BaseX = new Vector3d(m_BaseX);
			clone.m_BaseY = new Vector3d(m_BaseY);
			clone.m_BaseZ = new Vector3d(m_BaseZ);

			clone.m_Center = new Vector3d(m_Center);
			clone.m_RotMatrix = new RotationMatrix(m_RotMatrix);
			
			clone.m_CrossX = new Vector3d(m_CrossX);
			clone.m_CrossY = new Vector3d(m_CrossY);
			clone.m_CrossZ = new Vector3d(m_CrossZ);
			clone.m_CrossCenter = new Vector3d(m_CrossCenter);

			clone.m_CrossRotMatrix = new RotationMatrix(m_CrossRotMatrix);
			
			return clone;
		}	


	public CrossOrientation() {
		super();
	}
		
	
	
	/**
	 * Turns the cross frame about its own axis for Dir: the three cross axes are normalized and
	 * rotated by the same matrix, and the cross center is rotated about the cross point.
	 */
	public void rotateCross(Object Dir, double da) {
		
		// use standard opengl matrix format to handle rotation
		m_CrossX.normalize();
		m_CrossY.normalize();
		m_CrossZ.normalize();
		
		
		// getBaseCrossVec returns the live field, so normalizing it here normalizes the cross axis
		// itself; rotating that axis about itself then leaves it unchanged.
		Vector3d axis = getBaseCrossVec(Dir);
		axis.normalize();
	    AxisAngle4d m_Rot = new AxisAngle4d(axis.x, axis.y, axis.z, da);
	    
	    Matrix4d new_mat = new Matrix4d();
	    new_mat.setIdentity();
	    new_mat.setRotation(m_Rot);

	    // convert to JAVA rotation matrix for Vecmat calculations
	    Matrix3d rmat = new Matrix3d();
	    new_mat.getRotationScale(rmat);
	    
	    // rotate vectors
	    rmat.transform(m_CrossX);
	    rmat.transform(m_CrossY);
	    rmat.transform(m_CrossZ);
	    
	    // rotate cross center about the cross point
	    Point3d rot_cross = new Point3d(m_CrossPosition);
	    // The pivot is the shared cross position mapped through the cross matrix as it was before
	    // this turn.
	    rot_cross = m_CrossRotMatrix.rotatePnt(rot_cross);
	    
	    // Shift to the pivot, rotate, shift back: a cross center on the pivot stays put, and one
	    // 10 units along x from it ends 10 units along y after a quarter turn about z.
	    m_CrossCenter.sub(rot_cross);
	    rmat.transform(m_CrossCenter);
	    m_CrossCenter.add(rot_cross);

	    // Rebuilt so the cross matrix reflects the new axes and center.
	    updateCrossMatrix();
	    
	    
	}
	

	/**
	 * Used for the non-driven orientations: turns the base frame about the given axis and moves
	 * the center about a pivot. The caller's axis vector is normalized in place.
	 */
	public void rotate(Vector3d axis, Vector3d center, double da) {
		
		
		// use standard opengl matrix format to handle rotation
		m_BaseX.normalize();
		m_BaseY.normalize();
		m_BaseZ.normalize();
		
		axis.normalize();
	    AxisAngle4d m_Rot = new AxisAngle4d(axis.x, axis.y, axis.z, da);
	    
	    Matrix4d new_mat = new Matrix4d();
	    new_mat.setIdentity();
	    new_mat.setRotation(m_Rot);

	    // convert to JAVA rotation matrix for Vecmat calculations
	    Matrix3d rmat = new Matrix3d();
	    new_mat.getRotationScale(rmat);
	    
	    // rotate vectors
	    rmat.transform(m_BaseX);
	    rmat.transform(m_BaseY);
	    rmat.transform(m_BaseZ);

	    // With either flag set, the pivot is the shared cross position mapped through this
	    // orientation's cross matrix and then its base matrix, both as they were before this turn.
	    // Otherwise the pivot is the center passed in by the caller.
	    if (m_RotateAroundCrossMode || m_CrossRotationMode) {
			// rotate about cross point
	    	Point3d rot_cross = new Point3d(CrossCubeOrientation.this.m_CrossPosition);
	    	rot_cross = m_CrossRotMatrix.rotatePnt(rot_cross);
	    	rot_cross = m_RotMatrix.rotatePnt(rot_cross);
	    
	    	m_Center.sub(rot_cross);
	    	rmat.transform(m_Center);
	    	m_Center.add(rot_cross);
	    
	    }
	    else {
	    	// rotate about center relative cube position
	    	Point3d rotpoint = new Point3d(center);
	    	
	    	m_Center.sub(rotpoint);
	    	rmat.transform(m_Center);
	    	m_Center.add(rotpoint);
	    	
	    }

	    updateMatrix();
	}
	
	/**
	 * Turns this orientation about its own base vector for Dir; the center moves only when one of
	 * the around-cross flags is set.
	 */
	@Override
	public void rotate(Object Dir, double da) {

		// use standard opengl matrix format to handle rotation
		m_BaseX.normalize();
		m_BaseY.normalize();
		m_BaseZ.normalize();

		Vector3d axis = getBaseVec(Dir);
	    AxisAngle4d m_Rot = new AxisAngle4d(axis.x, axis.y, axis.z, da);
	    
	    Matrix4d new_mat = new Matrix4d();
	    new_mat.setIdentity();
	    new_mat.setRotation(m_Rot);

	    // convert to JAVA rotation matrix for Vecmat calculations
	    Matrix3d rmat = new Matrix3d();
	    new_mat.getRotationScale(rmat);
	    
	    // rotate vectors
	    rmat.transform(m_BaseX);
	    rmat.transform(m_BaseY);
	    rmat.transform(m_BaseZ);
	    
	    if (m_RotateAroundCrossMode || m_CrossRotationMode) {
	    	// rotate about cross point
	    	Point3d rot_cross = new Point3d(CrossCubeOrientation.this.m_CrossPosition);
	    	rot_cross = m_CrossRotMatrix.rotatePnt(rot_cross);
	    	rot_cross = m_RotMatrix.rotatePnt(rot_cross);
	    	m_Center.sub(rot_cross);
	    	rmat.transform(m_Center);
	    	m_Center.add(rot_cross);	    
	    }
	    
	    updateMatrix();

	}
	
	
	/**
	 * Moves the center opposite to the screen delta along the given axes: with width (0, 1, 0), dw
	 * 2 and dh 0, the center's y drops by 2. The base frame is untouched.
	 */
	public void translate(Vector3d unit_width_vec, Vector3d unit_height_vec,
			double dw, double dh) {
		
		// movement dw, dh in screen coordinates
		// translate center without rotation update

		Vector3d temp_vec = new Vector3d(unit_width_vec); 
		temp_vec.scale(-dw);
	    
		m_Center.add(temp_vec);
	    
	    temp_vec = new Vector3d(unit_height_vec); 
		temp_vec.scale(-dh);
	    
		m_Center.add(temp_vec);
	    
	    updateMatrix();

	}
	

	/**
	 * Compares the center exactly. Only on a real change is the matrix rebuilt and, when there is
	 * a voxel cube, the shared cross position and this cross center moved to the cube center,
	 * which affects all three orientations.
	 */
	@Override
	public void setTranslation(Vector3d center_vec) {
		
		// set center without updating rotation
		if (!m_Center.equals(center_vec)) {

			m_Center = new Vector3d(center_vec);
			
			updateMatrix();

			if (m_VoxelCube != null) {
				double sizex = m_VoxelCube.getSizeX();
				double sizey = m_VoxelCube.getSizeY();
				double sizez = m_VoxelCube.getSizeZ();

				m_CrossPosition.set(sizex/2.0, sizey/2.0, sizez/2.0);
				this.m_CrossCenter.set(sizex/2.0, sizey/2.0, sizez/2.0);
				
				updateCrossMatrix();
			}
			
		}
		
	}

	/**
	 * Returns to the saved reset frame when one is set; otherwise it returns to the unit axes,
	 * centered on the cube when there is one. The cross frame always goes back to the unit axes,
	 * and with a cube both the cross center and the shared cross position go to the cube center,
	 * e.g. (128, 128, 50) for a 256x256x100 cube.
	 */
	@Override
	public void resetView() {

		if (m_ResetOrientationSet) {

			// set base vector according to saved init orientation
			m_BaseX = new Vector3d(m_ResetOrientation.getBaseVec(DIR_X));
			m_BaseY = new Vector3d(m_ResetOrientation.getBaseVec(DIR_Y));
			m_BaseZ = new Vector3d(m_ResetOrientation.getBaseVec(DIR_Z));
			m_Center = new Vector3d(m_ResetOrientation.getCenter());
			
		}
		else {
			// set base vector according to render frame, no rotation (initial position)
			m_BaseX = new Vector3d(1,0,0);
			m_BaseY = new Vector3d(0,1,0);
			m_BaseZ = new Vector3d(0,0,1);
			m_Center = new Vector3d(0,0,0);
			
			
		}


		// reset also cross orientation vectors
		m_CrossX = new Vector3d(1,0,0);			
		m_CrossY = new Vector3d(0,1,0);
		m_CrossZ = new Vector3d(0,0,1);
		m_CrossCenter = new Vector3d(0,0,0);


		if (m_VoxelCube != null) {
			// set center to the cube center
			double sizex = m_VoxelCube.getSizeX();
			double sizey = m_VoxelCube.getSizeY();
			double sizez = m_VoxelCube.getSizeZ();

			// A saved reset frame keeps its own center; only the default frame is centered on the
			// cube.
			if (!m_ResetOrientationSet) {
				m_Center.set(sizex/2.0, sizey/2.0, sizez/2.0);
			}

			m_CrossPosition.set(sizex/2.0, sizey/2.0, sizez/2.0);
			this.m_CrossCenter.set(sizex/2.0, sizey/2.0, sizez/2.0);
			

		}
		
		// reset rotation Matrix into original position
		updateMatrix();
		
		// Both matrices are rebuilt after all vectors are reset, so they match the new state.
		updateCrossMatrix();
		
	}
	
	
	/**
	 * Rebuilds the cross matrix from scratch, from the cube center and the current cross axes and
	 * cross center. Any direct change to those fields needs this call to take effect.
	 */
	protected void updateCrossMatrix() {
	    
		double sizex = m_VoxelCube.getSizeX();
		double sizey = m_VoxelCube.getSizeY();
		double sizez = m_VoxelCube.getSizeZ();

		// do not update cross position.

		m_CrossRotMatrix = new RotationMatrix(new Vector3d(sizex/2.0, sizey/2.0, sizez/2.0));		
		m_CrossRotMatrix.setRotation(m_CrossX, m_CrossY, m_CrossZ,  
				new Vector3d(m_CrossCenter.x, m_CrossCenter.y, m_CrossCenter.z));
		
	}
	
	/**
	 * True only when the cross matrix is set and holds more than a translation.
	 */
	public boolean crossRotated() {
		
		boolean cross_rotated = false;

		if (m_CrossRotMatrix.rotationSet()) {
			if (!m_CrossRotMatrix.onlyTranslated())
				cross_rotated = true;
		}
		
		return cross_rotated;		
	}
	

	public Vector3d getCrossX() {
		return m_CrossX;
	}
	
	public Vector3d getCrossY() {
		return m_CrossY;
	}
	
	public Vector3d getCrossZ() {
		return m_CrossZ;
	}	
	
	
	/**
	 * Stores the caller's vector itself, with no copy and no matrix update, so updateCrossMatrix
	 * must follow, as in the private setView. The other cross setters below behave the same way.
	 */
	public void setCrossVecX(Vector3d CrossX) {

		m_CrossX = CrossX;
	
	}
	
	
	public void setCrossVecY(Vector3d CrossY) {
		
		m_CrossY = CrossY;
	
	}
	

	public void setCrossVecZ(Vector3d CrossZ) {
		
		m_CrossZ = CrossZ;

	}
	
	public void setCrossCenter(Vector3d Center) {
		
		m_CrossCenter = Center;

	}
	
	public Vector3d getBaseCrossVec(Object Dir) {
		
		if (Dir == DIR_X) {
			return m_CrossX;
		}
		else if (Dir == DIR_Y) {
			return m_CrossY;
		}
		else if (Dir == DIR_Z) {
			return m_CrossZ;
		}
		else throw new IllegalArgumentException();		
	}
	
	
	/**
	 * Maps the shared cross position through the cross matrix only, without the base rotation.
	 */
	public Point3d getCrossRotatedCrossPosition() {
		
		Point3d pnt = new Point3d(m_CrossPosition);
		pnt = m_CrossRotMatrix.rotatePnt(pnt);					
		return pnt;
	}
	
	
	/**
	 * Copies the input first, so the caller's point is left unchanged.
	 */
	public Point3d getCrossRotatedPnt(Point3d pnt) {

		pnt = new Point3d(pnt);	
		pnt = m_CrossRotMatrix.rotatePnt(pnt);					
		
		return pnt;		
	}
	

	public Point3d getUncrossRotatedPnt(Point3d screen_pnt) {

		Point3d pnt = new Point3d(screen_pnt);	
		
		pnt = m_CrossRotMatrix.unrotatePnt(pnt);	
		return pnt;
	}

	
		
	/**
	 * Applies the cross matrix first and the base matrix second; once both frames are rotated, the
	 * other order would give a different point.
	 */
	public Point3d getCrossPositionInData() {

		Point3d pnt;
		pnt = m_CrossRotMatrix.rotatePnt(new Point3d(m_CrossPosition));						
		pnt = m_RotMatrix.rotatePnt(pnt);
		
		return pnt;		
	}
	
	
	
	/**
	 * Compares bases, center, cross axes and cross center by exact component equality and stops at
	 * the first mismatch, so even rounding-level differences count as a different orientation.
	 */
	public boolean hasSameOrientation(
			CrossOrientation c_orientation) {
		
		// return true if two orientations have same direction
		boolean same_orientation = true;
		
		if (!m_BaseX.equals(c_orientation.m_BaseX)) {
			same_orientation = false;
		}
		else if (!m_BaseY.equals(c_orientation.m_BaseY)) {
			same_orientation = false;
		}
		else if (!m_BaseZ.equals(c_orientation.m_BaseZ)) {
			same_orientation = false;
		}
		else if (!m_Center.equals(c_orientation.m_Center)) {
			same_orientation = false;
		}
		else if (!m_CrossX.equals(c_orientation.m_CrossX)) {
			same_orientation = false;
		}
		else if (!m_CrossY.equals(c_orientation.m_CrossY)) {
			same_orientation = false;
		}
		else if (!m_CrossZ.equals(c_orientation.m_CrossZ)) {
			same_orientation = false;
		}
		else if (!m_CrossCenter.equals(c_orientation.m_CrossCenter)) {
			same_orientation = false;
		}
		
		return same_orientation;
		
	}
	
	
	/**
	 * Packs this orientation into a CView3d: display settings from the voxel cube, slices from the
	 * container, center and bases always, and cross axes or cross center as typed attributes only
	 * when they differ from their defaults.
	 */
	@Override
	public CView3d getView(AbstractUI container) {
			
		View3d view = new View3d();
		
		// get window/level and slice info from one parent window
		view.setViewLevel(m_VoxelCube.getLevelValue());
		view.setViewWindow(m_VoxelCube.getWindowValue());
		view.setViewGamma(m_VoxelCube.getGammaValue());
		// Gammas at or below 0.01 are saved as 1.0.
		if (view.getViewGamma() <= 0.01)
			view.setViewGamma(1.0);

		// Without a container, as in getOrganizedView, the slice fields are left at their
		// defaults.
		if (container != null) {
			view.setSliceX(container.getSlice(DIR_X));
			view.setSliceY(container.getSlice(DIR_Y));
			view.setSliceZ(container.getSlice(DIR_Z));
		}
		
		view.setCenterX(m_Center.x);
		view.setCenterY(m_Center.y);
		view.setCenterZ(m_Center.z);
		
		view.setBaseXX(m_BaseX.x);
		view.setBaseXY(m_BaseX.y);
		view.setBaseXZ(m_BaseX.z);

		view.setBaseYX(m_BaseY.x);
		view.setBaseYY(m_BaseY.y);
		view.setBaseYZ(m_BaseY.z);

		view.setBaseZX(m_BaseZ.x);
		view.setBaseZY(m_BaseZ.y);
		view.setBaseZZ(m_BaseZ.z);
		
		CView3d cview = new CView3d(view);

		// add cross vectors to three orientations.
		if (!m_CrossX.equals(new Vector3d(1,0,0))) {
			// different from base vector. Add cross.
			ViewAttrib attrib_x = new ViewAttrib();
			attrib_x.setAttribType(32);
			attrib_x.setDoubleValue(m_CrossX.x);
			cview.addViewAttribute(attrib_x);
			ViewAttrib attrib_y = new ViewAttrib();
			attrib_y.setAttribType(33);
			attrib_y.setDoubleValue(m_CrossX.y);
			cview.addViewAttribute(attrib_y);
			ViewAttrib attrib_z = new ViewAttrib();
			attrib_z.setAttribType(34);
			attrib_z.setDoubleValue(m_CrossX.z);
			cview.addViewAttribute(attrib_z);
		}
		if (!m_CrossY.equals(new Vector3d(0,1,0))) {
			// different from base vector. Add cross.
			ViewAttrib attrib_x = new ViewAttrib();
			attrib_x.setAttribType(35);
			attrib_x.setDoubleValue(m_CrossY.x);
			cview.addViewAttribute(attrib_x);
			ViewAttrib attrib_y = new ViewAttrib();
			attrib_y.setAttribType(36);
			attrib_y.setDoubleValue(m_CrossY.y);
			cview.addViewAttribute(attrib_y);
			ViewAttrib attrib_z = new ViewAttrib();
			attrib_z.setAttribType(37);
			attrib_z.setDoubleValue(m_CrossY.z);
			cview.addViewAttribute(attrib_z);
		}
		if (!m_CrossZ.equals(new Vector3d(0,0,1))) {
			// different from base vector. Add cross.
			ViewAttrib attrib_x = new ViewAttrib();
			attrib_x.setAttribType(38);
			attrib_x.setDoubleValue(m_CrossZ.x);
			cview.addViewAttribute(attrib_x);
			ViewAttrib attrib_y = new ViewAttrib();
			attrib_y.setAttribType(39);
			attrib_y.setDoubleValue(m_CrossZ.y);
			cview.addViewAttribute(attrib_y);
			ViewAttrib attrib_z = new ViewAttrib();
			attrib_z.setAttribType(40);
			attrib_z.setDoubleValue(m_CrossZ.z);
			cview.addViewAttribute(attrib_z);
		}
		
			// The reference point for the cross center includes the slice offset: sizes of 256
			// with offset 10 give 133 per axis.
			double sizex = m_VoxelCube.getSizeX()+CrossCubeOrientation.this.m_SliceOffset;
			double sizey = m_VoxelCube.getSizeY()+CrossCubeOrientation.this.m_SliceOffset;
			double sizez = m_VoxelCube.getSizeZ()+CrossCubeOrientation.this.m_SliceOffset;
			// different from the cube center. Add cross center.
			if (!m_CrossCenter.equals(new Vector3d(sizex/2.0, sizey/2.0, sizez/2.0))) {
				ViewAttrib attrib_x = new ViewAttrib();
				attrib_x.setAttribType(41);
				attrib_x.setDoubleValue(m_CrossCenter.x);
				cview.addViewAttribute(attrib_x);
				ViewAttrib attrib_y = new ViewAttrib();
				attrib_y.setAttribType(42);
				attrib_y.setDoubleValue(m_CrossCenter.y);
				cview.addViewAttribute(attrib_y);
				ViewAttrib attrib_z = new ViewAttrib();
				attrib_z.setAttribType(43);
				attrib_z.setDoubleValue(m_CrossCenter.z);
				cview.addViewAttribute(attrib_z);
			}
		
		return cview;
		
	}

	
	@Override
	public String toString() {
		
		// Shows the cross position after the cross matrix and after the base matrix, next to the
		// raw frames and cube sizes.
		Point3d cross_rot_cross_pos = getCrossRotatedPnt(new Point3d(m_CrossPosition));
		
		Point3d cross_in_data = getRotationMatrix().rotatePnt(cross_rot_cross_pos);
		
		return "\nbase vectors:\n " + m_BaseX + "\n " +
				m_BaseY + "\n " + m_BaseZ + 				
				"\n center: " + m_Center + 						
				"\n\nCross Center " + m_CrossCenter + 
				"\n m_CrossX " + m_CrossX +
				"\n m_CrossY " + m_CrossY + 
				"\n m_CrossZ " + m_CrossZ +
				"\n\nrotated cross point " + getCrossRotatedCrossPosition() +	
				"\ncross rotated cross position (screen coords) " + cross_rot_cross_pos +
				"\ncross position in data " + cross_in_data +
				"\nm_CrossRotMatrix" + m_CrossRotMatrix +	
				" \ndims " + m_VoxelCube.getSizeX() + " "
				+ m_VoxelCube.getSizeY() + " " 
				+ m_VoxelCube.getSizeZ();		
	}
}

}
