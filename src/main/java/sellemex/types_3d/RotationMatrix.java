/*
 * Maps 3D points and direction vectors from a reference frame into a rotated and shifted frame and
 * back, with a variant that also mirrors Z. setRotation builds three matrices from three axis
 * vectors and records the target center: the forward matrix, its inverse, and a world matrix whose
 * Z row is negated. The point methods then subtract one center, multiply by a matrix and add the
 * other center. Forward mappings go from m_RefCenter to m_Center, and unrotate mappings go back.
 * The matrices, centers and two flags are mutable state that every mapping method reads, and
 * rotateVecPoints3D chains one of these mappings with flip over nested lists.
 */
package sellemex.types_3d;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;

/**
 * Implements also flip in Z direction!!
 *
 */
public class RotationMatrix {
	/**
	 * Selects which list mapping rotateVecPoints3D applies to each inner list before calling flip.
	 */
	public enum Operation {ROTATE, UNROTATE, WOLRD_ROTATE};
	
	/**
	 * Target origin: forward and world mappings add it after multiplying, and unrotate mappings
	 * subtract it first. It is public, and setCenter and setRotation store the given reference
	 * rather than a copy.
	 */
	public Vector3d m_Center = new Vector3d();
	/**
	 * Source origin: forward and world mappings subtract it before multiplying, and unrotate
	 * mappings add it back. flip mirrors Z about the plane z = m_RefCenter.z.
	 */
	Vector3d m_RefCenter = new Vector3d();
	/**
	 * Unit axes that setRotation compares the given axes against, with exact equality, to detect
	 * an identity rotation. Only the copy constructor replaces them.
	 */
	Vector3d m_RefX = new Vector3d(1, 0, 0);
	Vector3d m_RefY = new Vector3d(0, 1, 0);
	Vector3d m_RefZ = new Vector3d(0, 0, 1);
	
	/**
	 * Forward matrix whose columns are the X, Y and Z axis vectors passed to setRotation; it is
	 * the identity until then.
	 */
	public Matrix3d m_RotationMatrix = new Matrix3d();
	/**
	 * Inverse of m_RotationMatrix, read by every unrotate method.
	 */
	public Matrix3d m_UnrotationMatrix = new Matrix3d();
	/**
	 * Forward matrix with its third row negated, that is diag(1, 1, -1) times m_RotationMatrix, so
	 * world mappings also mirror Z. It starts as that mirror alone.
	 */
	public Matrix3d m_WorldRotationMatrix = new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, -1);
		
	private boolean m_RotationSet = false; // set when a rotation or a center change has been applied
	/**
	 * True when the last center change happened while the axes were the unit axes, so the mapping
	 * is a pure shift. setRotation leaves it unchanged when the axes are the unit axes and the
	 * center is unchanged.
	 */
	private boolean m_OnlyTranslated = false;
	
	/**
	 * Both centers hold the very object passed in, so with identity matrices rotatePnt returns the
	 * input coordinates until setRotation or setCenter replaces m_Center.
	 */
	public RotationMatrix(Vector3d refCenter) {
		m_RefCenter = refCenter;
		m_Center = refCenter;
		m_RotationMatrix.setIdentity();
		m_UnrotationMatrix.setIdentity();
	}
	
	/**
	 * Both centers are zero and the forward and inverse matrices are the identity, so forward and
	 * unrotate mappings return new points with the input coordinates.
	 */
	public RotationMatrix() {
		m_RotationMatrix.setIdentity();
		m_UnrotationMatrix.setIdentity();
	}

	/**
	 * Copies every vector and matrix into new objects, so later changes to the source instance do
	 * not reach this one.
	 */
	public RotationMatrix(RotationMatrix clone) {
		m_Center = new Vector3d(clone.m_Center);
		m_RefCenter = new Vector3d(clone.m_RefCenter);
		m_RefX = new Vector3d(clone.m_RefX);
		m_RefY = new Vector3d(clone.m_RefY);
		m_RefZ = new Vector3d(clone.m_RefZ);
		m_RotationMatrix = new Matrix3d(clone.m_RotationMatrix);
		m_UnrotationMatrix = new Matrix3d(clone.m_UnrotationMatrix);
		m_WorldRotationMatrix = new Matrix3d(clone.m_WorldRotationMatrix);
		m_RotationSet = clone.m_RotationSet;
		m_OnlyTranslated = clone.m_OnlyTranslated;
	}

	public Matrix3d getRotationMatrix() {
		return m_RotationMatrix;
	}

	public Matrix3d getUnrotationMatrix() {
		return m_UnrotationMatrix;
	}
	
	public Matrix3d getWorldrotationMatrix() {
		return m_WorldRotationMatrix;
	}
	
	/**
	 * Stores the given reference without touching m_RotationSet or m_OnlyTranslated; only
	 * setRotation changes those.
	 */
	public void setCenter(Vector3d center) {
		m_Center = center;
	}

	public boolean rotationSet() {
		return m_RotationSet;
	}

	public boolean onlyTranslated() {
		return m_OnlyTranslated;
	}
	
	public Vector3d getCenter() {
		return m_Center;
	}

	public Vector3d getRefCenter() {
		return m_RefCenter;
	}

	/**
	 * Delegates to the four-argument form, then replaces m_RefCenter. The flags reflect only the
	 * axes and the center comparison, not the new reference center. Always returns null.
	 */
	public Point3d setRotation(Vector3d vecX, Vector3d vecY, Vector3d vecZ, Vector3d center, Vector3d refCenter) {
		setRotation(vecX, vecY, vecZ, center);
		m_RefCenter = refCenter;
		return null;
	}
	
	/**
	 * Rebuilds all three matrices from the axis vectors and updates m_Center, returning null in
	 * every case.
	 */
	public Point3d setRotation(Vector3d vecX, Vector3d vecY, Vector3d vecZ, Vector3d center) {
		// On exact equality with the unit axes, all matrices revert to their starting values and
		// m_RotationSet is cleared, so only a center change below can set it again.
		if(m_RefX.equals(vecX) && m_RefY.equals(vecY) && m_RefZ.equals(vecZ)) {
			m_RotationMatrix = new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1);
			m_UnrotationMatrix = new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1);
			m_WorldRotationMatrix = new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, -1);
			m_RotationSet = false;
		} else {
			Matrix3d identity = new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1);
			// The axis vectors become columns. Example: vecX = (0, 1, 0), vecY = (-1, 0, 0), vecZ
			// = (0, 0, 1) give rows (0, -1, 0), (1, 0, 0), (0, 0, 1), which turn (1, 0, 0) into
			// (0, 1, 0), a 90 degree turn about Z.
			Matrix3d basis = new Matrix3d(vecX.x, vecY.x, vecZ.x, vecX.y, vecY.y, vecZ.y,	vecX.z, vecY.z, vecZ.z);
			// Same columns with the Z row negated, so worldBasis equals diag(1, 1, -1) times
			// basis.
			Matrix3d worldBasis = new Matrix3d(vecX.x, vecY.x, vecZ.x, vecX.y, vecY.y, vecZ.y,	-vecX.z, -vecY.z, -vecZ.z);
			// The inverse of the identity is the identity, so the two products below equal basis
			// and worldBasis.
			identity.invert();
			m_RotationMatrix.mul(basis, identity);
			m_WorldRotationMatrix.mul(worldBasis, identity);
			// for unrotation revert matrix
			m_UnrotationMatrix = new Matrix3d(m_RotationMatrix);
			// Matrix3d.invert throws when the axes are linearly dependent. The exception is
			// logged, and the method goes on to set the flags.
			try {
				m_UnrotationMatrix.invert();
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
			m_RotationSet = true;
			m_OnlyTranslated = false;
		}
		// A center that differs from the current one marks the mapping as set. With unit axes the
		// mapping is then a pure shift, so m_OnlyTranslated becomes true.
		if(!m_Center.equals(center)) {
			m_Center = center;
			if(!m_RotationSet) {
				m_OnlyTranslated = true;	
			}
			m_RotationSet = true;
		}
		return null;
	}

	/**
	 * Treats entries 0 to 2 as direction vectors: they are multiplied by m_RotationMatrix with no
	 * center offsets. The array needs at least three entries.
	 */
	public RxVector3[] rotateVecs(RxVector3[] pnt) {
		// The clone is shallow: the input array keeps its own vectors, and each mapped entry is
		// replaced by a new object.
		RxVector3[] pntVec = pnt.clone();
		double x1, y1, z1, x2, y2, z2;
		for(int i = 0; i < 3; i++) {
			x1 = pntVec[i].x;
			y1 = pntVec[i].y;
			z1 = pntVec[i].z;
			x2 = m_RotationMatrix.m00 * x1 + 
					 m_RotationMatrix.m01 * y1 +
					 m_RotationMatrix.m02 * z1;
			y2 = m_RotationMatrix.m10 * x1 + 
					 m_RotationMatrix.m11 * y1 +
					 m_RotationMatrix.m12 * z1;
			z2 = m_RotationMatrix.m20 * x1 + 
					 m_RotationMatrix.m21 * y1 +
				 	 m_RotationMatrix.m22 * z1;
			pntVec[i] = new RxVector3(x2, y2, z2);
		}
		x1 = m_Center.x;
		y1 = m_Center.y;
		z1 = m_Center.z;
		// Entry 3 is replaced only when the length is exactly 4, and then by a new vector equal to
		// m_Center. Longer arrays keep the input's own objects from index 3 on.
		if(pnt.length == 4) {
			pntVec[3] = new RxVector3(x1, y1, z1);
		}
		return pntVec;
	}
	
	
	/**
	 * Returns null for null input. Otherwise it returns a new list with one new array per input
	 * array, each mapped entry by entry through rotateVecPoint.
	 */
	public ArrayList<RxVector3[]> rotateVecPoints(ArrayList<RxVector3[]> pnts) {
		if(pnts == null) {
			return null;
		}
		ArrayList<RxVector3[]> rPnts = new ArrayList<RxVector3[]>(pnts.size());		
		for(int i = 0; i < pnts.size(); i++) {
			RxVector3[] pntVec = rotateVecPoint(pnts.get(i));
			rPnts.add(pntVec);
		}
		return rPnts;
	}

	/**
	 * Maps every entry as a position: subtract m_RefCenter, multiply by m_RotationMatrix, add
	 * m_Center. unrotateVecPoint reverses this.
	 */
	public RxVector3[] rotateVecPoint(RxVector3[] pnt) {
		RxVector3[] pntVec = pnt.clone();
		double x1, y1, z1, x2, y2, z2;
		for(int i = 0; i < pnt.length; i++) {
			x1 = pntVec[i].x - m_RefCenter.x;
			y1 = pntVec[i].y - m_RefCenter.y;
			z1 = pntVec[i].z - m_RefCenter.z;
			x2 = m_RotationMatrix.m00 * x1 + 
					 m_RotationMatrix.m01 * y1 +
					 m_RotationMatrix.m02 * z1 + m_Center.x;
			y2 = m_RotationMatrix.m10 * x1 + 
					 m_RotationMatrix.m11 * y1 +
					 m_RotationMatrix.m12 * z1 + m_Center.y;
			z2 = m_RotationMatrix.m20 * x1 + 
					 m_RotationMatrix.m21 * y1 +
					 m_RotationMatrix.m22 * z1 + m_Center.z;
			pntVec[i] = new RxVector3(x2, y2, z2);
		}
		return pntVec;
	}

	/**
	 * Returns null for null input. Otherwise it maps each array inline rather than through
	 * unrotateVecPoint, so every array needs at least three entries.
	 */
	public ArrayList<RxVector3[]> unrotateVecPoints(ArrayList<RxVector3[]> pnts) {
		if(pnts == null) {
			return null;
		}
		ArrayList<RxVector3[]> rPnts = new ArrayList<RxVector3[]>(pnts.size());		
		for(int i = 0; i < pnts.size(); i++) {
			RxVector3[] pntVec = pnts.get(i).clone();
			double x1, y1, z1, x2, y2, z2;
			// Only entries 0 to 2 of each array are mapped, and later entries stay shared with the
			// input. The offsets follow the unrotate direction (subtract m_Center, add m_RefCenter),
			// like unrotatePnt.
			for(int j = 0; j < 3; j++) {
				x1 = pntVec[j].x - m_Center.x;
				y1 = pntVec[j].y - m_Center.y;
				z1 = pntVec[j].z - m_Center.z;
				x2 = m_UnrotationMatrix.m00 * x1 + 
						 m_UnrotationMatrix.m01 * y1 +
						 m_UnrotationMatrix.m02 * z1 + m_RefCenter.x;
				y2 = m_UnrotationMatrix.m10 * x1 + 
						 m_UnrotationMatrix.m11 * y1 +
						 m_UnrotationMatrix.m12 * z1 + m_RefCenter.y;
				z2 = m_UnrotationMatrix.m20 * x1 + 
						 m_UnrotationMatrix.m21 * y1 +
						 m_UnrotationMatrix.m22 * z1 + m_RefCenter.z;
				pntVec[j] = new RxVector3(x2, y2, z2);
			}
			rPnts.add(pntVec);
		}
		return rPnts;
	}

	/**
	 * Maps every entry with the inverse matrix and the same offsets as unrotatePnt, undoing
	 * rotateVecPoint.
	 */
	public RxVector3[] unrotateVecPoint(RxVector3[] pnt) {
		RxVector3[] pntVec = pnt.clone();
		double x1, y1, z1, x2, y2, z2;
		for(int i = 0; i < pnt.length; i++) {
			// Example with m_RefCenter zero, m_Center (10, 0, 0) and the 90 degree Z turn: (10, 1,
			// 0) minus m_Center is (0, 1, 0), the inverse turns it to (1, 0, 0), and adding
			// m_RefCenter leaves (1, 0, 0).
			x1 = pntVec[i].x - m_Center.x;
			y1 = pntVec[i].y - m_Center.y;
			z1 = pntVec[i].z - m_Center.z;
			x2 = m_UnrotationMatrix.m00 * x1 + 
					 m_UnrotationMatrix.m01 * y1 +
					 m_UnrotationMatrix.m02 * z1 + m_RefCenter.x;
			y2 = m_UnrotationMatrix.m10 * x1 + 
					 m_UnrotationMatrix.m11 * y1 +
					 m_UnrotationMatrix.m12 * z1 + m_RefCenter.y;
			z2 = m_UnrotationMatrix.m20 * x1 + 
					 m_UnrotationMatrix.m21 * y1 +
					 m_UnrotationMatrix.m22 * z1 + m_RefCenter.z;
			pntVec[i] = new RxVector3(x2, y2, z2);
		}
		return pntVec;
	}
	
	/**
	 * Needs a non-null list. Each array is cloned here and again inside worldRotateVecPoint, and
	 * the results keep the input order.
	 */
	public ArrayList<RxVector3[]> worldRotateVecPoints(ArrayList<RxVector3[]> pnts) {
		ArrayList<RxVector3[]> rPnts = new ArrayList<RxVector3[]>(pnts.size());		
		for(int i = 0; i < pnts.size(); i++) {
			RxVector3[] pntVec = pnts.get(i).clone();
			pntVec = worldRotateVecPoint(pntVec);
			rPnts.add(pntVec);
		}
		return rPnts;
	}

	/**
	 * Maps entries 0 to 2 only, which must exist; later entries stay the input's own objects.
	 */
	public RxVector3[] worldRotateVecPoint(RxVector3[] pnt) {
		RxVector3[] pntVec = pnt.clone();
		double x1, y1, z1, x2, y2, z2;
		for(int j = 0; j < 3; j++) {
			x1 = pntVec[j].x - m_RefCenter.x;
			y1 = pntVec[j].y - m_RefCenter.y;
			z1 = pntVec[j].z - m_RefCenter.z;
			x2 = m_WorldRotationMatrix.m00 * x1 + 
					 m_WorldRotationMatrix.m01 * y1 +
					 m_WorldRotationMatrix.m02 * z1 + m_Center.x;
			y2 = m_WorldRotationMatrix.m10 * x1 + 
					 m_WorldRotationMatrix.m11 * y1 +
					 m_WorldRotationMatrix.m12 * z1 + m_Center.y;
			// The world matrix's Z row is the negated forward row, so z2 equals 2*m_RefCenter.z
			// minus the forward-mapped z. That is the forward result mirrored about z =
			// m_RefCenter.z; for example, m_RefCenter.z = 5 and a forward z of 7 give 3.
			z2 = m_WorldRotationMatrix.m20 * x1 + 
					 m_WorldRotationMatrix.m21 * y1 +
					 m_WorldRotationMatrix.m22 * z1 + 2.0*m_RefCenter.z - m_Center.z;
			pntVec[j] = new RxVector3(x2, y2, z2);
		}
		return pntVec;
	}
	
	/**
	 * Applies the given operation to every point list and flips the results in Z.
	 *
	 * @param op the operation to apply
	 */
	public ArrayList<ArrayList<RxVector3[]>> rotateVecPoints3D(ArrayList<ArrayList<RxVector3[]>> pnts, Operation op) {
		// Null or empty input yields a new empty list rather than null.
		if(pnts == null || pnts.isEmpty()) {
			return new ArrayList<ArrayList<RxVector3[]>>();
		}
		ArrayList<ArrayList<RxVector3[]>> rPnts = new ArrayList<ArrayList<RxVector3[]>>(pnts.size());	
		ArrayList<RxVector3[]> pntsOut;
		// Each mapping creates new vectors at indexes 0 to 2, the only ones flip edits in place,
		// so the caller's vectors keep their values. While m_WorldRotationMatrix is diag(1, 1, -1)
		// times m_RotationMatrix, as the constructors and setRotation leave it, flipping after the
		// world mapping cancels its mirror. Entries 0 to 2 then equal rotateVecPoint's output.
		switch(op) {
		case ROTATE:
			for(ArrayList<RxVector3[]> p: pnts) {
				pntsOut = rotateVecPoints(p);
				flip(pntsOut);
				rPnts.add(pntsOut);
			}
			break;
		case UNROTATE:
			for(ArrayList<RxVector3[]> p: pnts) {
				pntsOut = unrotateVecPoints(p);
				flip(pntsOut);
				rPnts.add(pntsOut);
			}
			break;
		case WOLRD_ROTATE:
			for(ArrayList<RxVector3[]> p: pnts) {
				pntsOut = worldRotateVecPoints(p);
				flip(pntsOut);
				rPnts.add(pntsOut);
			}
			break;
		}
		return rPnts;
	}

	
	/**
	 * Mirrors Z of entries 0 to 2 of each array in place about z = m_RefCenter.z. Example:
	 * m_RefCenter.z = 5 gives a height of 10, so z = 7 becomes 3. The list must be non-null and
	 * each array needs at least three entries.
	 */
	public void flip(ArrayList<RxVector3[]> pnts) {
		double height = m_RefCenter.z + m_RefCenter.z;
		for(RxVector3[] p: pnts) {
			p[0].z = height - p[0].z;
			p[1].z = height - p[1].z;
			p[2].z = height - p[2].z;
		}
	}
	
	/**
	 * Applies worldRotatePoint's mapping to each point and collects the results in a new list; the
	 * input list and its points are not changed.
	 */
	public LinkedList<Point3d> worldRotatePoints(LinkedList<Point3d> pnts) {
		LinkedList<Point3d> rpnts = new LinkedList<Point3d>();
		double x1, y1, z1, x2, y2, z2;
		Point3d rpnt;
		for(int i = 0; i < pnts.size(); i++) {
			rpnt = pnts.get(i);
			x1 = rpnt.x - m_RefCenter.x;
			y1 = rpnt.y - m_RefCenter.y;
			z1 = rpnt.z - m_RefCenter.z;
			x2 = m_WorldRotationMatrix.m00 * x1 + 
					 m_WorldRotationMatrix.m01 * y1 +
					 m_WorldRotationMatrix.m02 * z1 + m_Center.x;
			y2 = m_WorldRotationMatrix.m10 * x1 + 
					 m_WorldRotationMatrix.m11 * y1 +
					 m_WorldRotationMatrix.m12 * z1 + m_Center.y;
			z2 = m_WorldRotationMatrix.m20 * x1 + 
					 m_WorldRotationMatrix.m21 * y1 +
					 m_WorldRotationMatrix.m22 * z1 + 2.0*m_RefCenter.z - m_Center.z;
			rpnt = new Point3d(x2, y2, z2);
			rpnts.add(rpnt);
		}
		return rpnts;
	}

	/**
	 * Same mapping as worldRotatePoints, element for element.
	 */
	public LinkedList<Point3d> worldRotatePnts(LinkedList<Point3d> pnts) {
		LinkedList<Point3d> rpnts = new LinkedList<Point3d>();
		double x1, y1, z1, x2, y2, z2;
		Point3d rpnt;
		for(int i = 0; i < pnts.size(); i++) {
			rpnt = pnts.get(i);
			x1 = rpnt.x - m_RefCenter.x;
			y1 = rpnt.y - m_RefCenter.y;
			z1 = rpnt.z - m_RefCenter.z;
			x2 = m_WorldRotationMatrix.m00 * x1 + 
					 m_WorldRotationMatrix.m01 * y1 +
					 m_WorldRotationMatrix.m02 * z1 + m_Center.x;
			y2 = m_WorldRotationMatrix.m10 * x1 + 
					 m_WorldRotationMatrix.m11 * y1 +
					 m_WorldRotationMatrix.m12 * z1 + m_Center.y;
			z2 = m_WorldRotationMatrix.m20 * x1 + 
					 m_WorldRotationMatrix.m21 * y1 +
					 m_WorldRotationMatrix.m22 * z1 + 2.0*m_RefCenter.z - m_Center.z;
			rpnt = new Point3d(x2, y2, z2);
			rpnts.add(rpnt);
		}
		return rpnts;
	}

	
	
	/**
	 * Applies unrotatePnt's mapping to each element and fills a new array of the same length; an
	 * empty array gives an empty array.
	 */
	public Point3d[] unrotatePnts(Point3d[] pnts) {
		Point3d[] rPnts = new Point3d[pnts.length];
		double x1, y1, z1;
		for(int i = 0; i < pnts.length; i++) {
			Point3d pnt = pnts[i];
			Point3d rxPnt = new Point3d();
			x1 = pnt.x - m_Center.x;
			y1 = pnt.y - m_Center.y;
			z1 = pnt.z - m_Center.z;
			rxPnt.x = m_UnrotationMatrix.m00 * x1 + m_UnrotationMatrix.m01 * y1 + m_UnrotationMatrix.m02 * z1
					+ m_RefCenter.x;
			rxPnt.y = m_UnrotationMatrix.m10 * x1 + m_UnrotationMatrix.m11 * y1 + m_UnrotationMatrix.m12 * z1
					+ m_RefCenter.y;
			rxPnt.z = m_UnrotationMatrix.m20 * x1 + m_UnrotationMatrix.m21 * y1 + m_UnrotationMatrix.m22 * z1
					+ m_RefCenter.z;
			rPnts[i] = rxPnt;
		}
		return rPnts;
	}

	/**
	 * Applies rotatePnt's mapping to each element and fills a new array of the same length.
	 */
	public Point3d[] rotatePnts(Point3d[] pnts) {
		Point3d[] rPnts = new Point3d[pnts.length];
		double x1, y1, z1;
		for(int i = 0; i < pnts.length; i++) {
			Point3d pnt = pnts[i];
			Point3d rxPnt = new Point3d();
			x1 = pnt.x - m_RefCenter.x;
			y1 = pnt.y - m_RefCenter.y;
			z1 = pnt.z - m_RefCenter.z;
			rxPnt.x = m_RotationMatrix.m00 * x1 + m_RotationMatrix.m01 * y1 + m_RotationMatrix.m02 * z1 + m_Center.x;
			rxPnt.y = m_RotationMatrix.m10 * x1 + m_RotationMatrix.m11 * y1 + m_RotationMatrix.m12 * z1 + m_Center.y;
			rxPnt.z = m_RotationMatrix.m20 * x1 + m_RotationMatrix.m21 * y1 + m_RotationMatrix.m22 * z1 + m_Center.z;
			rPnts[i] = rxPnt;
		}
		return rPnts;
	}

	/**
	 * Reverses rotatePnt when the inversion succeeded: subtract m_Center, multiply by
	 * m_UnrotationMatrix, add m_RefCenter.
	 */
	public Point3d unrotatePnt(Point3d pnt) {
		Point3d rPnt = new Point3d();
		double x1, y1, z1;
		x1 = pnt.x - m_Center.x;
		y1 = pnt.y - m_Center.y;
		z1 = pnt.z - m_Center.z;
		rPnt.x = m_UnrotationMatrix.m00 * x1 + m_UnrotationMatrix.m01 * y1 + m_UnrotationMatrix.m02 * z1
				+ m_RefCenter.x;
		rPnt.y = m_UnrotationMatrix.m10 * x1 + m_UnrotationMatrix.m11 * y1 + m_UnrotationMatrix.m12 * z1
				+ m_RefCenter.y;
		rPnt.z = m_UnrotationMatrix.m20 * x1 + m_UnrotationMatrix.m21 * y1 + m_UnrotationMatrix.m22 * z1
				+ m_RefCenter.z;
		return rPnt;
	}

	/**
	 * Example with m_RefCenter zero, m_Center (10, 0, 0) and the 90 degree Z turn: (1, 0, 0) turns
	 * to (0, 1, 0) and shifts to (10, 1, 0).
	 */
	public Point3d rotatePnt(Point3d pnt) {
		Point3d rPnt = new Point3d();
		double x1, y1, z1;
		x1 = pnt.x - m_RefCenter.x;
		y1 = pnt.y - m_RefCenter.y;
		z1 = pnt.z - m_RefCenter.z;
		rPnt.x = m_RotationMatrix.m00 * x1 + m_RotationMatrix.m01 * y1 + m_RotationMatrix.m02 * z1 + m_Center.x;
		rPnt.y = m_RotationMatrix.m10 * x1 + m_RotationMatrix.m11 * y1 + m_RotationMatrix.m12 * z1 + m_Center.y;
		rPnt.z = m_RotationMatrix.m20 * x1 + m_RotationMatrix.m21 * y1 + m_RotationMatrix.m22 * z1 + m_Center.z;
		return rPnt;
	}
	
	/**
	 * Same mapping as rotatePnt(Point3d).
	 */
	public Point3d rotatePoint(Point3d pnt) {
		Point3d rPnt = new Point3d();
		double x1, y1, z1;
		x1 = pnt.x - m_RefCenter.x;
		y1 = pnt.y - m_RefCenter.y;
		z1 = pnt.z - m_RefCenter.z;
		rPnt.x = m_RotationMatrix.m00 * x1 + m_RotationMatrix.m01 * y1 + m_RotationMatrix.m02 * z1 + m_Center.x;
		rPnt.y = m_RotationMatrix.m10 * x1 + m_RotationMatrix.m11 * y1 + m_RotationMatrix.m12 * z1 + m_Center.y;
		rPnt.z = m_RotationMatrix.m20 * x1 + m_RotationMatrix.m21 * y1 + m_RotationMatrix.m22 * z1 + m_Center.z;
		return rPnt;
	}
	
	/**
	 * Same mapping as rotatePnt, taking separate coordinates instead of a Point3d.
	 */
	public Point3d rotatePnt(double x, double y, double z) {
		Point3d rPnt = new Point3d();
		double x1, y1, z1;
		x1 = x - m_RefCenter.x;
		y1 = y - m_RefCenter.y;
		z1 = z - m_RefCenter.z;
		rPnt.x = m_RotationMatrix.m00 * x1 + m_RotationMatrix.m01 * y1 + m_RotationMatrix.m02 * z1 + m_Center.x;
		rPnt.y = m_RotationMatrix.m10 * x1 + m_RotationMatrix.m11 * y1 + m_RotationMatrix.m12 * z1 + m_Center.y;
		rPnt.z = m_RotationMatrix.m20 * x1 + m_RotationMatrix.m21 * y1 + m_RotationMatrix.m22 * z1 + m_Center.z;
		return rPnt;
	}
	
	/**
	 * Single-point form of the world mapping: the forward result with Z mirrored about z =
	 * m_RefCenter.z.
	 */
	public Point3d worldRotatePoint(Point3d pnt) {
		Point3d rpnt = new Point3d();
		double x1, y1, z1, x2, y2, z2;
		x1 = pnt.x - m_RefCenter.x;
		y1 = pnt.y - m_RefCenter.y;
		z1 = pnt.z - m_RefCenter.z;
		x2 = m_WorldRotationMatrix.m00 * x1 + 
				 m_WorldRotationMatrix.m01 * y1 +
				 m_WorldRotationMatrix.m02 * z1 + m_Center.x;
		y2 = m_WorldRotationMatrix.m10 * x1 + 
				 m_WorldRotationMatrix.m11 * y1 +
				 m_WorldRotationMatrix.m12 * z1 + m_Center.y;
		z2 = m_WorldRotationMatrix.m20 * x1 + 
				 m_WorldRotationMatrix.m21 * y1 +
				 m_WorldRotationMatrix.m22 * z1 + 2.0*m_RefCenter.z - m_Center.z;
		rpnt = new Point3d(x2, y2, z2);
		return rpnt;
	}
		
	/**
	 * Maps each point the way unrotatePnt does and collects the results in a new list.
	 */
	public LinkedList<Point3d> unrotatePnts(LinkedList<Point3d> pnts) {
		LinkedList<Point3d> rPnts = new LinkedList<Point3d>();
		double x1, y1, z1;
		Point3d rxPnt;
		for(int i = 0; i < pnts.size(); i++) {
			Point3d pnt = pnts.get(i);
			rxPnt = new Point3d();
			x1 = pnt.x - m_Center.x;
			y1 = pnt.y - m_Center.y;
			z1 = pnt.z - m_Center.z;
			rxPnt.x = m_UnrotationMatrix.m00 * x1 + m_UnrotationMatrix.m01 * y1 + m_UnrotationMatrix.m02 * z1
					+ m_RefCenter.x;
			rxPnt.y = m_UnrotationMatrix.m10 * x1 + m_UnrotationMatrix.m11 * y1 + m_UnrotationMatrix.m12 * z1
					+ m_RefCenter.y;
			rxPnt.z = m_UnrotationMatrix.m20 * x1 + m_UnrotationMatrix.m21 * y1 + m_UnrotationMatrix.m22 * z1
					+ m_RefCenter.z;
			rPnts.add(rxPnt);
		}
		return rPnts;
	}
	
	/**
	 * Same mapping as unrotatePnts(LinkedList), element for element.
	 */
	public LinkedList<Point3d> unrotatePoints(LinkedList<Point3d> pnts) {
		LinkedList<Point3d> rPnts = new LinkedList<Point3d>();
		double x1, y1, z1;
		Point3d rxPnt;
		for(int i = 0; i < pnts.size(); i++) {
			Point3d pnt = pnts.get(i);
			rxPnt = new Point3d();
			x1 = pnt.x - m_Center.x;
			y1 = pnt.y - m_Center.y;
			z1 = pnt.z - m_Center.z;
			rxPnt.x = m_UnrotationMatrix.m00 * x1 + m_UnrotationMatrix.m01 * y1 + m_UnrotationMatrix.m02 * z1
					+ m_RefCenter.x;
			rxPnt.y = m_UnrotationMatrix.m10 * x1 + m_UnrotationMatrix.m11 * y1 + m_UnrotationMatrix.m12 * z1
					+ m_RefCenter.y;
			rxPnt.z = m_UnrotationMatrix.m20 * x1 + m_UnrotationMatrix.m21 * y1 + m_UnrotationMatrix.m22 * z1
					+ m_RefCenter.z;
			rPnts.add(rxPnt);
		}
		return rPnts;
	}

	/**
	 * Maps each point the way rotatePnt does and collects the results in a new list.
	 */
	public LinkedList<Point3d> rotatePnts(LinkedList<Point3d> pnts) {
		LinkedList<Point3d> rPnts = new LinkedList<Point3d>();
		double x1, y1, z1;
		Point3d rxPnt;
		for(int i = 0; i < pnts.size(); i++) {
			Point3d pnt = pnts.get(i);
			rxPnt = new Point3d();
			x1 = pnt.x - m_RefCenter.x;
			y1 = pnt.y - m_RefCenter.y;
			z1 = pnt.z - m_RefCenter.z;
			rxPnt.x = m_RotationMatrix.m00 * x1 + m_RotationMatrix.m01 * y1 + m_RotationMatrix.m02 * z1 + m_Center.x;
			rxPnt.y = m_RotationMatrix.m10 * x1 + m_RotationMatrix.m11 * y1 + m_RotationMatrix.m12 * z1 + m_Center.y;
			rxPnt.z = m_RotationMatrix.m20 * x1 + m_RotationMatrix.m21 * y1 + m_RotationMatrix.m22 * z1 + m_Center.z;
			rPnts.add(rxPnt);
		}
		return rPnts;
	}

	/**
	 * Compares only m_RotationMatrix and m_Center, exactly, and ignores m_RefCenter, the other
	 * matrices and the flags. It overloads rather than overrides Object.equals, so only calls with
	 * a RotationMatrix-typed argument reach it.
	 */
	public boolean equals(RotationMatrix m) {
		if(m_RotationMatrix.equals(m.m_RotationMatrix) && m_Center.equals(m.m_Center)) {
			return true;
		}
		return false;
	}
	
	@SuppressWarnings("unused")
	private void dump(ArrayList<ArrayList<RxVector3[]>> pnts, String title) {
		// The emptiness checks keep get(0) from throwing, so only the first array of the first
		// inner list is passed on.
		if (!pnts.isEmpty() && !pnts.get(0).isEmpty()) {
			dump2(pnts.get(0), title);
		}
	}

	@SuppressWarnings("unused")
	private void dump2(ArrayList<RxVector3[]> pnts, String title) {
		// Passes the first array on only when it is non-null and non-empty.
		if (!pnts.isEmpty()) {
			RxVector3[] vec = pnts.get(0);
			if (vec != null && vec.length > 0) {
				dump(vec, title);
			}
		}
	}

	@SuppressWarnings("unused")
	private void dump(RxVector3[] vec, String title) {
	}
	
	@Override
	public String toString() {
		// Shows the two centers and the forward matrix; the unrotate and world matrices and the
		// flags are left out.
		return "\nm_RefCenter " + m_RefCenter + " m_Center " + m_Center + "\nm_RotationMatrix \n"
				+ m_RotationMatrix;
	}
}
