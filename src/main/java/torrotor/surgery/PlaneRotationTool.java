/*
 * Holds the on-screen control handles for rotating a plane and turns mouse drags on them into
 * per-step offsets. handleMouseMoved must run first to pick the handle under the cursor, because
 * press and drag do nothing while no handle is chosen. handleMousePressed then records a starting
 * position, and each drag stores only the latest step in dX/dY, which the caller reads and clears
 * with resetRotationTool. drawRotationTool draws handle 0 with handle 1 for LEFT, or with handle 2
 * otherwise, and shares the same handle index.
 */
package torrotor.surgery;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

import javax.vecmath.Point2d;

public class PlaneRotationTool {
	/**
	 * Offset of the latest single drag step only; it is overwritten, not added to, on each drag.
	 */
	private double dX = 0, dY = 0;
	/**
	 * -1 means no press has been recorded, so drags are ignored until handleMousePressed sets a
	 * position.
	 */
	private int prevX_ = -1, prevY_ = -1;

	/**
	 * Index-aligned with controlPoints_: handle 0 red, 1 green, 2 blue.
	 */
	public static Color[] ControlColors = new Color[] { Color.RED,
			Color.GREEN, Color.BLUE };

	private boolean isSelected_ = false;
	/**
	 * Index into controlPoints_ of the handle under the cursor, or -1; it is set only by
	 * handleMouseMoved.
	 */
	private int selectedControlPoint_ = -1;
	private Point2d[] controlPoints_;

	/**
	 * The array is kept by reference, so later changes by the caller show up in hit tests and
	 * drawing.
	 */
	public void updateControlPoints(Point2d[] controlPoints) {
		controlPoints_ = controlPoints;
	}

	public Point2d[] getControlPoints() {
		return controlPoints_;
	}

	public int getSelectedControlPoint() {
		return selectedControlPoint_;
	}

	public void setSelected(boolean value) {
		isSelected_ = value;
	}

	public boolean isSelected() {
		return isSelected_;
	}

	/**
	 * Starts a drag only when the tool is selected and a handle is already hovered.
	 */
	public void handleMousePressed(MouseEvent me) {
		if (isSelected_) {
			Point p = me.getPoint();
			if (p != null) {
				if (selectedControlPoint_ != -1) {
					prevX_ = (int) p.getX();
					prevY_ = (int) p.getY();
				}
			}
		}
	}

	/**
	 * Resets the start position so the next drag does nothing until a new press.
	 */
	public void handleMouseReleased() {
		prevX_ = -1;
		prevY_ = -1;
	}

	/**
	 * Each call measures the move from the previous event and then makes the current point the new
	 * base. For example, a move from (100,100) to (110,95) gives dX=10, dY=-5, or 2 and -1 with
	 * Alt held.
	 */
	public void handleMouseDragged(MouseEvent me) {
		Point p = me.getPoint();
		boolean slower = me.isAltDown();

		if (p == null) {
			return;
		}

		if (selectedControlPoint_ != -1) {
			if (prevX_ != -1 && prevY_ != -1) {
				double dx = p.getX() - prevX_;
				double dy = p.getY() - prevY_;
				if (slower) {
					dx *= 0.2;
					dy *= 0.2;
				}
				dX = dx;
				dY = dy;

				// update raw coordinates
				prevX_ = (int) p.getX();
				prevY_ = (int) p.getY();
			}
		}
	}

	/**
	 * Hit-tests the cursor against a 15-pixel square around each handle. A handle at (100,100) is
	 * hit for x and y from 92.5 to 107.5. When squares overlap, the higher index wins because the
	 * loop keeps the last match.
	 */
	public int handleMouseMoved(MouseEvent me, int dir) {
		selectedControlPoint_ = -1;
		if (!isSelected_)
			return selectedControlPoint_;
		if (controlPoints_ != null) {
			for (int i = 0; i < controlPoints_.length; i++) {
				float size = 15.0f;
				if (me.getX() >= controlPoints_[i].x - size / 2
						&& me.getX() <= controlPoints_[i].x + size / 2
						&& me.getY() >= controlPoints_[i].y - size / 2
						&& me.getY() <= controlPoints_[i].y + size / 2) {
					selectedControlPoint_ = i;
				}
			}
		}
		// Drops a hit on the handle not drawn for this side: handle 2 on LEFT and handle 1 on
		// RIGHT.
		if (dir == SplintEditCanvas3D.LEFT && selectedControlPoint_ == 2)
			selectedControlPoint_ = -1;
		if (dir == SplintEditCanvas3D.RIGHT && selectedControlPoint_ == 1)
			selectedControlPoint_ = -1;

		return selectedControlPoint_;
	}

	public double get_dX() {
		return dX;
	}

	public double get_dY() {
		return dY;
	}

	/**
	 * Call after consuming dX/dY so the same step is not applied twice.
	 */
	public void resetRotationTool() {
		dX = 0;
		dY = 0;
	}

	/**
	 * controlPoints_ must hold at least three points once the tool is selected, since both
	 * branches index into it without checks.
	 */
	public void drawRotationTool(Graphics2D g2d, int dir, Dimension dim) {
		if (isSelected_) {
			Point2d[] controls = new Point2d[2];
			Color[] colors = new Color[2];
			if (dir == SplintEditCanvas3D.LEFT) {
				controls[0] = controlPoints_[0];
				controls[1] = controlPoints_[1];
				colors[0] = ControlColors[0];
				colors[1] = ControlColors[1];
			} else {
				controls[0] = controlPoints_[0];
				controls[1] = controlPoints_[2];
				colors[0] = ControlColors[0];
				colors[1] = ControlColors[2];
			}
			drawControls(g2d, controls, colors, dir);
		}
	}

	/**
	 * Draws a magenta line between the two handles, then white-filled circles of radius 10
	 * outlined in each handle's color. The stroke is restored at the end so later drawing is not
	 * affected.
	 */
	private void drawControls(Graphics2D g2d, Point2d[] controls,
			Color[] colors, int dir) {
		Stroke old_stroke = g2d.getStroke();
		g2d.setStroke(new BasicStroke(2.0f));
		Color color = Color.MAGENTA;
		g2d.setPaint(color);

		g2d.setColor(Color.MAGENTA);
		g2d.draw(new Line2D.Double(controls[0].x, controls[0].y, controls[1].x,
				controls[1].y));

		g2d.setColor(Color.WHITE);
		g2d.fill(new Ellipse2D.Double(controls[0].x - 10, controls[0].y - 10,
				20, 20));
		g2d.fill(new Ellipse2D.Double(controls[1].x - 10, controls[1].y - 10,
				20, 20));

		g2d.setColor(colors[0]);
		g2d.draw(new Ellipse2D.Double(controls[0].x - 10, controls[0].y - 10,
				20, 20));
		g2d.setColor(colors[1]);
		g2d.draw(new Ellipse2D.Double(controls[1].x - 10, controls[1].y - 10,
				20, 20));

		// Converts the global handle index into a position in the two-element controls array. On
		// RIGHT, handle 2 is slot 1 and handle 1 is not shown. On LEFT, handle 2 is not shown.
		int selectedControlPoint = selectedControlPoint_;
		if (dir == SplintEditCanvas3D.RIGHT && selectedControlPoint_ == 2)
			selectedControlPoint = 1;
		if (dir == SplintEditCanvas3D.RIGHT && selectedControlPoint_ == 1)
			selectedControlPoint = -1;
		if (dir == SplintEditCanvas3D.LEFT && selectedControlPoint_ == 2)
			selectedControlPoint = -1;
		// Fills the hovered handle in its own color over the white fill.
		if (selectedControlPoint != -1) {
			g2d.setColor(colors[selectedControlPoint]);
			g2d.fill(new Ellipse2D.Double(
					controls[selectedControlPoint].x - 10,
					controls[selectedControlPoint].y - 10, 20, 20));
		}

		g2d.setStroke(old_stroke);
	}
}
