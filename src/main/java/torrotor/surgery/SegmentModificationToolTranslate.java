/*
 * Moves the selected segment with the mouse by applying the world-space offset between consecutive
 * drag events. A red marker is painted at the latest drag position. mousePressed must run first to
 * set that position.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Graphics;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import sellemex.types.CBoneSegment;

public class SegmentModificationToolTranslate extends SegmentModificationTool {

	Point3d draggingStart_ = null;

	public SegmentModificationToolTranslate(SegmentSelectionModel sm) {
		super(sm);
	}

	@Override
	public boolean mousePressed(Point3d p, Matrix4d screenToWorldTransform) {
		draggingStart_ = new Point3d(p);
		return true;
	}

	@Override
	public boolean mouseDragged(Point3d p, Matrix4d screenToWorldTransform) {

		CBoneSegment s = sm_.getSelectedSegment();

		// Nothing moves until a press has recorded a start point or while no segment is selected.
		if (s != null && draggingStart_ != null) {
			Point3d delta = new Point3d(p);
			delta.sub(draggingStart_);
			s.translate(new Vector3d(delta));
			// Making the current point the new base keeps each translation incremental. For
			// example, a drag from (0,0,0) to (2,1,0) moves by (2,1,0), and the next event
			// measures from (2,1,0).
			draggingStart_ = new Point3d(p);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void paint(Graphics g, Matrix4d screenToWorldTransform) {
		if (draggingStart_ == null || screenToWorldTransform == null)
			return;

		Matrix4d worldToScreenTransform = new Matrix4d(screenToWorldTransform);
		worldToScreenTransform.invert();
		Vector4d p = new Vector4d(draggingStart_.x, draggingStart_.y,
				draggingStart_.z, 1);
		worldToScreenTransform.transform(p);
		int x = (int) (p.x + 0.5);
		int y = (int) (p.y + 0.5);

		g.setColor(Color.RED);
		// A 6-pixel circle centred on the projected point.
		g.drawOval(x - 3, y - 3, 6, 6);
	}
}
