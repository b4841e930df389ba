package renvitec.smiledesign.controllers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.UUID;

import javax.swing.SwingUtilities;

import renvitec.smiledesign.controls.THCUndo;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IController;

/**
 * Edits the teeth holder with the mouse: dragging the left or right end point scales the teeth,
 * the handle above the middle rotates them, the edges of the holder box stretch all teeth and a
 * drag inside the box moves the holder. In tooth edit mode a press on a tooth selects it and its
 * outline is edited by a ControlWithPointsController. Every change is recorded for undo (after
 * enableUndoManager) and closed as one step when the mouse is released. Mouse positions are in
 * image coordinates, as the image control hands them on.
 */
public class TeethHolderController implements IController
{
	private static final double HANDLE_SIZE_DEF = 6.0;

	private static final int DRAG_NONE = 0;
	private static final int DRAG_LEFT_POINT = 1;
	private static final int DRAG_RIGHT_POINT = 2;
	private static final int DRAG_ROTATE = 3;
	private static final int DRAG_MOVE = 4;
	private static final int DRAG_STRETCH_TOP = 5;
	private static final int DRAG_STRETCH_DOWN = 6;
	private static final int DRAG_STRETCH_LEFT = 7;
	private static final int DRAG_STRETCH_RIGHT = 8;

	private Component _component;
	private TeethHolder _marionette;

	private boolean m_Selected = false;
	private boolean m_Modified = false;
	private boolean m_Locked = false;
	private boolean m_CadCamMode = false;
	private boolean m_ToothEditMode = false;

	private double m_Scale = 1.0;
	private double m_ViewScale = 1.0;
	private double m_DotSizeScale = 1.0;
	private double m_Caliber = Tooth.DEFAULT_CALIB;
	private double DOT_SIZE = HANDLE_SIZE_DEF;
	private double m_AngleTotal = 0.0;

	private THCUndo m_UndoManager;
	private ControlWithPointsController m_ToothController;

	private int m_DragType = DRAG_NONE;
	private Point2D m_DragPrevPoint;
	private Point2D m_DragStartLocation;
	private Point2D m_DragStartEndPoint;
	private double m_DragScaleDelta = 1.0;
	private double m_DragAngle = 0.0;

	public TeethHolderController(Component component, TeethHolder teethHolder)
	{
		_component = component;
		_marionette = teethHolder;
		if (_marionette != null)
		{
			m_AngleTotal = _marionette.getAngleTotal();
			m_Caliber = _marionette.getCaliber();
		}
	}

	@Override
	public void setModified()
	{
		m_Modified = true;
	}

	@Override
	public void clearModified()
	{
		m_Modified = false;
	}

	@Override
	public boolean isModified()
	{
		return m_Modified;
	}

	/**
	 * Undo records are written from now on, into the teeth holder's undo handler.
	 */
	public void enableUndoManager()
	{
		if (_marionette != null)
		{
			m_UndoManager = _marionette.getUndoHanlder();
			if (m_UndoManager != null)
			{
				m_UndoManager.setComponent(_component);
			}
		}
	}

	public UUID getUUID()
	{
		return _marionette == null ? null : _marionette.getUUID();
	}

	public void setSelected(boolean selected)
	{
		m_Selected = selected;
		if (_marionette != null)
		{
			_marionette.setSelected(selected);
		}
		componentRepaint();
	}

	/**
	 * A locked holder ignores the mouse.
	 */
	public void setLocked(boolean locked)
	{
		m_Locked = locked;
	}

	/**
	 * In the CAD/CAM export the holder is shown without its rotation handle and end points.
	 */
	public void setCadCamMode()
	{
		m_CadCamMode = true;
		if (_marionette != null)
		{
			_marionette.setCadCamMode(true);
		}
	}

	public void setToothEditModeOn()
	{
		m_ToothEditMode = true;
		if (_marionette != null)
		{
			_marionette.setToothEditEnabled(true);
			_marionette.setAnnotations(true);
		}
		componentRepaint();
	}

	/**
	 * Ends tooth editing: the tooth's controller is let go and no tooth stays selected.
	 */
	public void setToothEditModeOff()
	{
		m_ToothEditMode = false;
		releaseToothController();
		if (_marionette != null)
		{
			_marionette.clearAllStates();
		}
		componentRepaint();
	}

	private void releaseToothController()
	{
		if (m_ToothController != null)
		{
			m_ToothController.resetState();
			m_ToothController = null;
		}
	}

	@Override
	public void register(Component component)
	{
		if (_component != null)
		{
			_component.removeMouseListener(this);
			_component.removeMouseMotionListener(this);
		}
		_component = component;
		if (_component != null)
		{
			_component.addMouseListener(this);
			_component.addMouseMotionListener(this);
		}
	}

	@Override
	public void unregister()
	{
		releaseToothController();
		if (_component != null)
		{
			_component.removeMouseListener(this);
			_component.removeMouseMotionListener(this);
		}
		if (_marionette != null && _marionette.getContoller() == this)
		{
			_marionette.setContoller(null);
		}
		m_Selected = false;
	}

	/*
	 * Geometry
	 */

	public void calcRotatePoint()
	{
		if (_marionette != null)
		{
			_marionette.calcRotatePoint();
		}
	}

	public void updateComponent()
	{
		componentRepaint();
	}

	public double getAngleTotal()
	{
		return m_AngleTotal;
	}

	/**
	 * Turns the holder by alpha (radians) about its middle point.
	 */
	public void rotate(double alpha)
	{
		if (_marionette == null)
			return;
		_marionette.rotate(alpha);
		m_AngleTotal = _marionette.getAngleTotal();
		componentRepaint();
	}

	/**
	 * Turns the holder back to level.
	 */
	public void setDefaultAngle()
	{
		if (_marionette == null)
			return;
		double angle = _marionette.getAngleTotal();
		if (angle != 0.0)
		{
			rotate(-angle);
		}
	}

	public double getScale()
	{
		return m_Scale;
	}

	/**
	 * Sets the scale the handle sizes follow; the teeth keep their size.
	 */
	public void setScale(double scale)
	{
		m_Scale = scale;
		updateScale();
	}

	/**
	 * Scales the teeth by val and the handle sizes with them.
	 */
	public void scale(double val)
	{
		m_Scale *= val;
		if (_marionette != null)
		{
			_marionette.scale(val);
		}
		updateScale();
		componentRepaint();
	}

	/**
	 * Scales the teeth to their default size for the current calibration.
	 */
	public void preScale()
	{
		if (_marionette != null)
		{
			_marionette.preScale();
			_marionette.calcRotatePoint();
		}
		updateScale();
	}

	public void setCaliber(double caliber)
	{
		m_Caliber = caliber;
		if (_marionette != null)
		{
			_marionette.setCaliber(caliber);
		}
		updateScale();
	}

	@Override
	public void setViewScale(double viewScale)
	{
		m_ViewScale = viewScale;
		if (_marionette != null)
		{
			_marionette.setViewScale(viewScale);
		}
		updateScale();
	}

	public void setDotScale(double dotScale)
	{
		m_DotSizeScale = dotScale;
		updateScale();
	}

	/**
	 * Handle size in image pixels, so that handles keep their size on the screen at any zoom.
	 */
	public void updateScale()
	{
		double viewScale = m_ViewScale > 0 ? m_ViewScale : 1.0;
		DOT_SIZE = HANDLE_SIZE_DEF * m_DotSizeScale / viewScale;
		if (m_ToothController != null)
		{
			m_ToothController.setViewScale(viewScale);
		}
	}

	public void updateTeethTextMode()
	{
		if (_marionette != null)
		{
			_marionette.updateTeethTextMode();
		}
	}

	@Override
	public boolean isHitted(Point2D p)
	{
		if (_marionette == null)
			return false;
		return getDragType(p) != DRAG_NONE || _marionette.isHitted(p);
	}

	/** what a press at p would grab */
	private int getDragType(Point2D p)
	{
		TeethHolder th = _marionette;
		if (!m_CadCamMode)
		{
			if (th.LeftPoint.distance(p) < DOT_SIZE)
				return DRAG_LEFT_POINT;
			if (th.RightPoint.distance(p) < DOT_SIZE)
				return DRAG_RIGHT_POINT;
			if (th.RotationPointTop.distance(p) < DOT_SIZE)
				return DRAG_ROTATE;
		}
		if (th.isHitBoxEdgeTop(p, DOT_SIZE))
			return DRAG_STRETCH_TOP;
		if (th.isHitBoxEdgeBottom(p, DOT_SIZE))
			return DRAG_STRETCH_DOWN;
		if (th.isHitBoxEdgeLeft(p, DOT_SIZE))
			return DRAG_STRETCH_LEFT;
		if (th.isHitBoxEdgeRight(p, DOT_SIZE))
			return DRAG_STRETCH_RIGHT;
		if (th.isHitBoxInside(p, DOT_SIZE))
			return DRAG_MOVE;
		return DRAG_NONE;
	}

	/*
	 * Mouse
	 */

	@Override
	public void mousePressed(MouseEvent e)
	{
		if (_marionette == null || m_Locked || !_marionette.isVisible())
			return;
		if (SwingUtilities.isRightMouseButton(e))
			return;
		Point2D p = new Point2D.Double(e.getX(), e.getY());

		if (m_ToothEditMode)
		{
			Tooth tooth = _marionette.getToothAt(e.getPoint());
			if (tooth != null)
			{
				if (m_ToothController == null || _marionette.getSelected() != tooth)
				{
					releaseToothController();
					_marionette.setSelected(e.getPoint());
					m_ToothController = new ControlWithPointsController(_component, tooth);
					m_ToothController.setCaliber(m_Caliber);
					m_ToothController.setViewScale(m_ViewScale);
				}
				m_ToothController.mousePressed(e);
				componentRepaint();
				return;
			}
		}

		m_DragType = getDragType(p);
		if (m_DragType == DRAG_NONE)
			return;
		m_DragPrevPoint = p;
		m_DragStartLocation = _marionette.getLocation();
		m_DragScaleDelta = 1.0;
		m_DragAngle = 0.0;
		if (m_DragType == DRAG_LEFT_POINT)
			m_DragStartEndPoint = new Point2D.Double(_marionette.LeftPoint.getX(), _marionette.LeftPoint.getY());
		else if (m_DragType == DRAG_RIGHT_POINT)
			m_DragStartEndPoint = new Point2D.Double(_marionette.RightPoint.getX(), _marionette.RightPoint.getY());
		setSelected(true);
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		if (_marionette == null || m_Locked)
			return;
		if (m_ToothController != null && m_DragType == DRAG_NONE)
		{
			m_ToothController.mouseDragged(e);
			setModified();
			return;
		}
		if (m_DragType == DRAG_NONE || m_DragPrevPoint == null)
			return;

		TeethHolder th = _marionette;
		Point2D p = new Point2D.Double(e.getX(), e.getY());
		double dx = p.getX() - m_DragPrevPoint.getX();
		double dy = p.getY() - m_DragPrevPoint.getY();
		double angle = th.getAngleTotal();
		// holder axes: u to the right point, v downwards
		double along = dx * Math.cos(angle) + dy * Math.sin(angle);
		double down = -dx * Math.sin(angle) + dy * Math.cos(angle);

		switch (m_DragType)
		{
		case DRAG_MOVE:
			Point2D loc = th.getLocation();
			th.setLocation(new Point2D.Double(loc.getX() + dx, loc.getY() + dy));
			th.calcRotatePoint();
			break;
		case DRAG_LEFT_POINT:
		case DRAG_RIGHT_POINT:
			Point2D end = m_DragType == DRAG_LEFT_POINT ? th.LeftPoint : th.RightPoint;
			double oldDist = end.distance(th.MiddlePoint);
			double newDist = p.distance(th.MiddlePoint);
			// too short an arm would flip the teeth
			if (oldDist <= 0 || newDist < 2 * DOT_SIZE)
				return;
			double delta = newDist / oldDist;
			th.scaleTeeth(delta);
			end.setLocation(p);
			if (m_DragType == DRAG_LEFT_POINT)
				th.calculateRightPointLocationFromLeft();
			else
				th.calculateLeftPointLocationFromRight();
			th.setScale(th.getScale() * delta);
			th.CalculateToothControlsLocation(true);
			th.calcRotatePoint();
			m_DragScaleDelta *= delta;
			break;
		case DRAG_ROTATE:
			double a0 = Math.atan2(m_DragPrevPoint.getY() - th.MiddlePoint.getY(), m_DragPrevPoint.getX() - th.MiddlePoint.getX());
			double a1 = Math.atan2(p.getY() - th.MiddlePoint.getY(), p.getX() - th.MiddlePoint.getX());
			double diff = a1 - a0;
			if (diff > Math.PI)
				diff -= 2 * Math.PI;
			else if (diff < -Math.PI)
				diff += 2 * Math.PI;
			rotate(diff);
			m_DragAngle += diff;
			break;
		case DRAG_STRETCH_TOP:
			th.stretchTop(down);
			if (m_UndoManager != null)
				m_UndoManager.createTeethBoxStretchTop(th, down);
			break;
		case DRAG_STRETCH_DOWN:
			th.stretchDown(down);
			if (m_UndoManager != null)
				m_UndoManager.createTeethBoxStretchDown(th, down);
			break;
		case DRAG_STRETCH_LEFT:
			th.stretchLeft(-along);
			if (m_UndoManager != null)
				m_UndoManager.createTeethBoxStretchLeft(th, -along);
			break;
		case DRAG_STRETCH_RIGHT:
			th.stretchRight(along);
			if (m_UndoManager != null)
				m_UndoManager.createTeethBoxStretchRight(th, along);
			break;
		default:
			break;
		}
		m_DragPrevPoint = p;
		th.setUserModified(true);
		setModified();
		componentRepaint();
	}

	/**
	 * Records the finished drag for undo and closes the undo step.
	 */
	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (_marionette == null)
			return;
		if (m_ToothController != null && m_DragType == DRAG_NONE)
		{
			m_ToothController.mouseReleased(e);
			componentRepaint();
			return;
		}
		TeethHolder th = _marionette;
		if (m_UndoManager != null && m_DragType != DRAG_NONE)
		{
			switch (m_DragType)
			{
			case DRAG_MOVE:
				if (!th.getLocation().equals(m_DragStartLocation))
					m_UndoManager.createUndoMove(th, th.getLocation(), m_DragStartLocation);
				break;
			case DRAG_LEFT_POINT:
				if (m_DragScaleDelta != 1.0)
					m_UndoManager.createUndoMoveLeftPoint(th, m_DragScaleDelta, th.getScale(),
							new Point2D.Double(th.LeftPoint.getX(), th.LeftPoint.getY()), m_DragStartEndPoint);
				break;
			case DRAG_RIGHT_POINT:
				if (m_DragScaleDelta != 1.0)
					m_UndoManager.createUndoMoveRightPoint(th, m_DragScaleDelta, th.getScale(),
							new Point2D.Double(th.RightPoint.getX(), th.RightPoint.getY()), m_DragStartEndPoint);
				break;
			case DRAG_ROTATE:
				if (m_DragAngle != 0.0)
					m_UndoManager.createUndoRotate(th, m_DragAngle, -m_DragAngle);
				break;
			default:
				break;
			}
		}
		if (m_UndoManager != null)
		{
			m_UndoManager.createUndoStep();
		}
		m_DragType = DRAG_NONE;
		m_DragPrevPoint = null;
		componentRepaint();
	}

	/**
	 * A double click on a tooth starts editing that tooth.
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		if (_marionette == null || m_Locked)
			return;
		if (e.getClickCount() > 1 && !m_ToothEditMode && _marionette.getToothAt(e.getPoint()) != null)
		{
			setToothEditModeOn();
			mousePressed(e);
			mouseReleased(e);
		}
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	/*
	 * Painting
	 */

	/**
	 * Draws the holder box, the arms with their end points and the rotation handle; in tooth edit
	 * mode the control points of the edited tooth instead.
	 */
	@Override
	public void draw(Graphics2D g2d, Rectangle rect, double viewScale)
	{
		if (_marionette == null || !_marionette.isVisible() || !m_Selected)
			return;
		if (viewScale > 0 && viewScale != m_ViewScale)
		{
			setViewScale(viewScale);
		}
		SDRenderingHints.setRenderingHints(g2d);
		if (m_ToothEditMode)
		{
			if (m_ToothController != null)
			{
				m_ToothController.draw(g2d, rect, viewScale);
			}
			return;
		}
		TeethHolder th = _marionette;
		th.drawTeethHolderBox(g2d, rect);
		if (m_CadCamMode)
			return;

		Color oldColor = g2d.getColor();
		Stroke oldStroke = g2d.getStroke();
		g2d.setStroke(new BasicStroke((float) (1.0 / (m_ViewScale > 0 ? m_ViewScale : 1.0))));
		g2d.setColor(Color.BLUE);
		g2d.draw(new Line2D.Double(th.LeftPoint, th.MiddlePoint));
		g2d.draw(new Line2D.Double(th.MiddlePoint, th.RightPoint));
		g2d.draw(new Line2D.Double(th.MiddlePoint, th.RotationPointTop));
		drawHandle(g2d, th.LeftPoint, Color.BLUE);
		drawHandle(g2d, th.RightPoint, Color.BLUE);
		drawHandle(g2d, th.RotationPointTop, Color.ORANGE);
		g2d.setColor(oldColor);
		g2d.setStroke(oldStroke);
	}

	private void drawHandle(Graphics2D g2d, Point2D p, Color color)
	{
		Ellipse2D.Double dot = new Ellipse2D.Double(p.getX() - DOT_SIZE, p.getY() - DOT_SIZE, 2 * DOT_SIZE, 2 * DOT_SIZE);
		g2d.setColor(color);
		g2d.fill(dot);
		g2d.setColor(Color.WHITE);
		g2d.draw(dot);
	}

	private void componentRepaint()
	{
		if (_component != null)
		{
			_component.repaint();
		}
	}
}
