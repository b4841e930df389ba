package sellemex.surgery;

import java.util.ArrayList;
import java.util.HashMap;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import sellemex.types.CBoneSegment;

/**
 * Moves a set of bone segments together: it keeps each segment's matrix from the start of the
 * move and sets new matrices from rotations (degrees, about a rotation centre) and translations
 * entered in the surgery spinners, or from a rotation about the mandible's rotation axis.
 */
public class SegmentRotationEntity {

	/** Move of the selected segments by the rotation and translation values. */
	public static final int MOVE_TYPE_SELECTED_SEGMENTS = 0;
	/** Rotation of the mandible about its rotation axis. */
	public static final int MOVE_TYPE_MANDIBLE_ROTATION = 1;

	/**
	 * Keyed by image id; segments sharing an id keep only the last one.
	 */
	private final HashMap<Integer, CBoneSegment> m_Segments = new HashMap<Integer, CBoneSegment>();
	private final HashMap<Integer, Matrix4d> m_InitMatrices = new HashMap<Integer, Matrix4d>();
	private Matrix4d m_RotationCenter = identity();

	public SegmentRotationEntity(ArrayList<CBoneSegment> segments) {
		for (CBoneSegment s : segments) {
			if (s != null) {
				m_Segments.put(s.getImageID(), s);
			}
		}
		updateInitSegmentMatrices();
	}

	private static Matrix4d identity() {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		return m;
	}

	private static Matrix4d currentMatrix(CBoneSegment s) {
		Matrix4d m = s.getSegmentMatrix();
		// A copy, so later changes to the segment's matrix leave the stored start matrix as it
		// was.
		return m != null ? new Matrix4d(m) : identity();
	}

	/** The moved segments by image id. */
	public HashMap<Integer, CBoneSegment> getSegments() {
		return m_Segments;
	}

	/** Takes the segments' current matrices as the start of the next move. */
	public void updateInitSegmentMatrices() {
		m_InitMatrices.clear();
		for (CBoneSegment s : m_Segments.values()) {
			m_InitMatrices.put(s.getImageID(), currentMatrix(s));
		}
	}

	/** Sets the rotation centre (its translation part) for the next moves. */
	public void updateValues(Matrix4d rotationCenter) {
		m_RotationCenter = rotationCenter != null ? new Matrix4d(rotationCenter) : identity();
	}

	/**
	 * Sets each segment's matrix to its start matrix moved by the values: for the selected
	 * segments a rotation about rotationCenter (X, then Y, then Z, in degrees) followed by the
	 * translation; for the mandible rotation the given rotation.
	 */
	public void calculateNewSegmentMatrix(Matrix4d rotationCenter, double rotX, double rotY, double rotZ, double trX,
			double trY, double trZ, Matrix4d rotation, int moveType) {
		if (rotationCenter != null) {
			updateValues(rotationCenter);
		}
		Matrix4d move;
		if (moveType == MOVE_TYPE_MANDIBLE_ROTATION) {
			move = rotation != null ? new Matrix4d(rotation) : identity();
		} else {
			Vector3d c = new Vector3d();
			// Only the translation part of the centre matrix is used.
			m_RotationCenter.get(c);
			Matrix4d toCenter = identity();
			toCenter.setTranslation(c);
			Matrix4d fromCenter = identity();
			Vector3d minusC = new Vector3d(c);
			minusC.negate();
			fromCenter.setTranslation(minusC);
			Matrix4d rx = identity();
			rx.rotX(Math.toRadians(rotX));
			Matrix4d ry = identity();
			ry.rotY(Math.toRadians(rotY));
			Matrix4d rz = identity();
			rz.rotZ(Math.toRadians(rotZ));
			// r = Rz * Ry * Rx, so a point is turned about X first, then Y, then Z.
			Matrix4d r = new Matrix4d(rz);
			r.mul(ry);
			r.mul(rx);
			// move = T(tr) * T(c) * R * T(-c). Example: centre (10, 0, 0), rotZ 90, no
			// translation: (11, 0, 0) goes to (10, 1, 0).
			move = identity();
			move.setTranslation(new Vector3d(trX, trY, trZ));
			move.mul(toCenter);
			move.mul(r);
			move.mul(fromCenter);
		}
		applyToInit(move);
	}

	/** Sets each segment's matrix to the rotation applied to its start matrix. */
	public void rotateAroundAxis(Matrix4d rotation) {
		applyToInit(rotation != null ? rotation : identity());
	}

	private void applyToInit(Matrix4d move) {
		for (CBoneSegment s : m_Segments.values()) {
			Matrix4d init = m_InitMatrices.get(s.getImageID());
			// The move is applied to the start matrix, not the current one, so the values are
			// absolute: calling twice with the same values gives the same result.
			Matrix4d m = new Matrix4d(move);
			m.mul(init != null ? init : identity());
			s.setSegmentMatrix(m);
		}
	}

	/** Returns all segments to their original position (identity matrix). */
	public void resetSegmentMatrix() {
		for (CBoneSegment s : m_Segments.values()) {
			// The start matrices are kept; call updateInitSegmentMatrices to start the next move
			// from identity.
			s.setSegmentMatrix(identity());
		}
	}
}
