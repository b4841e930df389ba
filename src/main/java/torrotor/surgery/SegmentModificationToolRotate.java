/*
 * Rotates the selected segment about an axis through the press point, perpendicular to the screen.
 * The angle comes from the drag direction measured against the screen's vertical axis.
 * mousePressed must come first; it sets the pivot, axis and reference that mouseDragged and paint
 * need.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Graphics;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import sellemex.types.CBoneSegment;

public class SegmentModificationToolRotate extends SegmentModificationTool {

	/**
	 * Pivot, a second point one normal-length along the screen normal (together they define the
	 * axis), and the latest drag point for painting.
	 */
	Point3d rotationPoint0_ = null, rotationPoint1_ = null,
			rotationEndPoint_ = null;
	/** the screen y-direction in world coordinates, used to measure the drag angle */
	Vector3d rotationReferenceAxis_ = null;

	public SegmentModificationToolRotate(SegmentSelectionModel sm) {
		super(sm);
	}

	/**
	 * Row 2 of the screen-to-world matrix serves as the screen normal, and row 1 as the screen y
	 * direction.
	 */
	@Override
	public boolean mousePressed(Point3d p, Matrix4d screenToWorldTransform) {
		rotationPoint0_ = new Point3d(p);
		rotationPoint1_ = new Point3d(p);
		rotationEndPoint_ = new Point3d(p);

		// screen normal in world coordinates
		Vector4d screenNormal = new Vector4d();
		screenToWorldTransform.getRow(2, screenNormal);

		Matrix4d worldToScreenTransform = new Matrix4d(screenToWorldTransform);
		worldToScreenTransform.invert();
		Vector4d p_screen = new Vector4d(rotationPoint0_.x, rotationPoint0_.y,
				rotationPoint0_.z, 1);
		worldToScreenTransform.transform(p_screen);

		// testpoint in z-direction
		rotationPoint1_.x += screenNormal.x;
		rotationPoint1_.y += screenNormal.y;
		rotationPoint1_.z += screenNormal.z;

		// testpoint in y-direction
		Vector4d temp = new Vector4d();
		screenToWorldTransform.getRow(1, temp);
		rotationReferenceAxis_ = new Vector3d(temp.x, temp.y, temp.z);
		rotationReferenceAxis_.normalize();

		return true;
	}

	/**
	 * Returns true only when the segment was rotated.
	 */
	@Override
	public boolean mouseDragged(Point3d p, Matrix4d screenToWorldTransform) {

		CBoneSegment s = sm_.getSelectedSegment();

		if (s != null && rotationPoint0_ != null && rotationPoint1_ != null
				&& rotationReferenceAxis_ != null) {
			Vector3d delta = new Vector3d(p);
			delta.sub(rotationPoint0_);
			delta.normalize();

			// Measures the angle from the pivot to the current point, not from the last event, so
			// each drag passes the full angle since the press. For example, dragging straight
			// along the reference axis gives acos(1)=0, and dragging perpendicular to it gives
			// π/2. acos limits results to 0..π.
			double angleInRad = Math.acos(delta.dot(rotationReferenceAxis_));
			// Dragging back onto the pivot normalizes a zero vector to NaN. That case, and angles
			// under 0.001 rad, change nothing.
			if (Double.isNaN(angleInRad) || Math.abs(angleInRad) < 0.001) {
				return false;
			}

			// The segment transform is reset before each rotation because the angle is measured
			// from the press, not added to the previous step.
			s.popMatrix(true);
			s.resetTransformations();
			s.rotateAboutAxis(rotationPoint0_, rotationPoint1_, angleInRad);
			rotationEndPoint_ = p;

			return true;
		} else {
			return false;
		}
	}

	@Override
	public void paint(Graphics g, Matrix4d screenToWorldTransform) {
		if (rotationPoint0_ == null || rotationPoint1_ == null
				|| rotationEndPoint_ == null || screenToWorldTransform == null)
			return;

		Matrix4d worldToScreenTransform = new Matrix4d(screenToWorldTransform);
		worldToScreenTransform.invert();

		Vector4d p = new Vector4d(rotationPoint0_.x, rotationPoint0_.y,
				rotationPoint0_.z, 1);
		worldToScreenTransform.transform(p);
		// Adding 0.5 before the int cast rounds non-negative screen coordinates to the nearest
		// pixel.
		int xStart = (int) (p.x + 0.5);
		int yStart = (int) (p.y + 0.5);

		p = new Vector4d(rotationEndPoint_.x, rotationEndPoint_.y,
				rotationEndPoint_.z, 1);
		worldToScreenTransform.transform(p);
		int xEnd = (int) (p.x + 0.5);
		int yEnd = (int) (p.y + 0.5);

		g.setColor(Color.RED);
		g.drawLine(xStart, yStart, xEnd, yEnd);
	}
}
