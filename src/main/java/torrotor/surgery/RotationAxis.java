/*
 * Keeps a green cylinder in the 3D scene along the line between the right and left condylion
 * landmarks, and builds rotation matrices about that line. updateRotationAxis takes landmark
 * lists, stores the two condylion landmarks, and rebuilds the cylinder whenever a condyle position
 * changes. getRotationAroundRotationAxis recomputes the landmark positions when it is called. All
 * work goes through SurgeryContainer to find the bone segment that owns each landmark.
 */
package torrotor.surgery;

import com.sun.j3d.utils.geometry.Cylinder;

import java.awt.Color;
import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.renderer.ControlledShape3D;

import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

public class RotationAxis {
		private SurgeryContainer surgeryContainer_ = null;

	/**
	 * Long-lived parent node that holds at most one child: the current cylinder subtree, replaced
	 * on each rebuild.
	 */
	private BranchGroup bgGroup_ = null;

	private AnatomicLandmark leftLandmark_ = null;
		private AnatomicLandmark rightLandmark_ = null;
		private Point3d leftCondyle_ = null;
		private Point3d rightCondyle_ = null;

	private boolean isEnabled_ = false;

	/**
	 * Sets capabilities so children can be read, written and added after the group is live.
	 */
	public RotationAxis(SurgeryContainer surgeryContainer) {
			surgeryContainer_ = surgeryContainer;
		bgGroup_ = new BranchGroup();
		bgGroup_.setCapability(BranchGroup.ALLOW_DETACH);
		bgGroup_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bgGroup_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		bgGroup_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		}

		/**
		 * Needs both condyles; until both are set, nothing is drawn.
		 */
		private void updateShape() {
			if (rightCondyle_ == null || leftCondyle_ == null)
				return;

		if (bgGroup_.numChildren() > 0)
			bgGroup_.removeAllChildren();

		Vector3d p1 = new Vector3d(rightCondyle_);
		Vector3d p2 = new Vector3d(leftCondyle_);
		// Half the right-to-left vector. Added to the right condyle, it gives the midpoint, where
		// the cylinder is centred.
		Vector3d dir = new Vector3d(leftCondyle_);
		dir.sub(rightCondyle_);
		dir.scale(0.50);
		Vector3d t = new Vector3d(rightCondyle_);
		t.add(dir);
		Matrix4d translation = new Matrix4d();
		translation.setIdentity();
		translation.setTranslation(t);

				// The Java3D Cylinder runs along the Y axis, so the rotation turns +Y onto the
				// condyle direction.
				dir.normalize();
		Vector3d init = new Vector3d(0, 1, 0);
		Matrix4d rotation = SurgeryMath.findRotationMatrixToAlignVectorAtoVectorB(
						init, dir);

				// Multiplying on the right applies the rotation before the translation, so the
				// cylinder is oriented at the origin and then moved to the midpoint.
				translation.mul(rotation);

				// Extends 25 units past each condyle. For example, condyles 100 apart give a
				// 150-long cylinder.
				float height = (float) rightCondyle_.distance(leftCondyle_) + 50;
				float radius = 2.5f;
		Color3f color = new Color3f(java.awt.Color.GREEN);
		Appearance appearance = ControlledShape3D.createAppearance(color.x,
						color.y, color.z);

		Cylinder axis = new Cylinder(radius, height, appearance);
		axis.setCapability(19);
		axis.setCapability(15);

				axis.setAppearance(appearance);

		TransformGroup transformGroup = new TransformGroup();

				transformGroup.setTransform(new Transform3D(translation));
		transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		transformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		transformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		transformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
				transformGroup.addChild(axis);
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bg.addChild(transformGroup);
		bgGroup_.addChild(bg);
	}

	/**
	 * Returns null until updateShape has built a cylinder, so callers must check before adding it
	 * to a scene.
	 */
	public BranchGroup getBranchGroup() {
		if (this.bgGroup_.numChildren() > 0)
			return this.bgGroup_;
		else
			return null;
	}

	/**
	 * Rotation by theta about the axis through the current transformed right and left condylion
	 * positions. If either landmark is missing or undefined, it returns the identity, so applying
	 * the result leaves the scene unchanged.
	 */
	public Matrix4d getRotationAroundRotationAxis(double theta) {
				if (rightLandmark_ != null && !rightLandmark_.isUndefined()
						&& leftLandmark_ != null && !leftLandmark_.isUndefined()) {
					CBoneSegment owner = this.surgeryContainer_
							.getOwnerSegmentOfAnatomicLandmark(rightLandmark_);
					// Uses flag arguments false, true here, while updateRotationAxis passes true,
					// true for the drawn axis.
					Point3d transformedPointRight = SurgeryOperators
							.getTransformedCoordinatesOfAnatomicLandmark(rightLandmark_,
									owner, false, true);
					owner = this.surgeryContainer_
							.getOwnerSegmentOfAnatomicLandmark(leftLandmark_);
					Point3d transformedPointLeft = SurgeryOperators
							.getTransformedCoordinatesOfAnatomicLandmark(leftLandmark_,
									owner, false, true);
					return SurgeryMath.rotateAboutArbitraryAxis(transformedPointRight,
							transformedPointLeft, theta);

		} else {
			Matrix4d mat = new Matrix4d();
			mat.setIdentity();
			return mat;
		}
	}

		/**
		 * Scans every landmark. If a type occurs more than once, the last one in the list wins.
		 * Condyles found earlier stay stored when a later list lacks them, so an empty list leaves
		 * the enabled state unchanged. The return value is true once both condyles are known.
		 */
		public boolean updateRotationAxis(ArrayList<AnatomicLandmark> als) {
		for (AnatomicLandmark p : als) {
						if (p.getType() == AnatomicLandmark.Type.RIGHT_CONDYLION) {
				rightLandmark_ = p;
				CBoneSegment owner = this.surgeryContainer_
						.getOwnerSegmentOfAnatomicLandmark(rightLandmark_);
				Point3d transformedPoint = SurgeryOperators
						.getTransformedCoordinatesOfAnatomicLandmark(rightLandmark_,
								owner, true, true);
				// Rebuilds the cylinder only when the position actually changed, which avoids
				// replacing the scene node on every call.
				if (rightCondyle_ == null || !rightCondyle_.equals(transformedPoint)) {
					rightCondyle_ = transformedPoint;
					updateShape();
				}
			}
						if (p.getType() == AnatomicLandmark.Type.LEFT_CONDYLION) {
				leftLandmark_ = p;

				CBoneSegment owner = this.surgeryContainer_
						.getOwnerSegmentOfAnatomicLandmark(leftLandmark_);
				Point3d transformedPoint = SurgeryOperators
						.getTransformedCoordinatesOfAnatomicLandmark(leftLandmark_,
								owner, true, true);
				if (leftCondyle_ == null || !leftCondyle_.equals(transformedPoint)) {
					leftCondyle_ = transformedPoint;
					updateShape();
				}
			}
		}
		// Enabled depends only on both positions being known, not on whether the landmarks are
		// still defined.
		if (leftCondyle_ != null && rightCondyle_ != null)
			this.isEnabled_ = true;
		else
			this.isEnabled_ = false;

		return this.isEnabled_;
	}

		public boolean isEnabled() {
		return this.isEnabled_;
	}
}
