/*
 * Base for mouse tools that edit the selected bone segment. Each receives world-space points and
 * the screen-to-world matrix, and reaches the segment through the shared selection model.
 */
package torrotor.surgery;

import java.awt.Graphics;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public abstract class SegmentModificationTool {
	SegmentSelectionModel sm_;

	public SegmentModificationTool(SegmentSelectionModel sm) {
		sm_ = sm;
	}

	abstract public boolean mousePressed(Point3d p,
			Matrix4d screenToWorldTransform);

	abstract public boolean mouseDragged(Point3d p,
			Matrix4d screenToWorldTransform);

	abstract public void paint(Graphics g, Matrix4d screenToWorldTransform);
}
