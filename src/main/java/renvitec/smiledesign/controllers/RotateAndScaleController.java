/*
 * Implements an interactive overlay that moves, rotates and scales an intra-oral image layer on
 * top of a face image, keeping its own offset, angle and scale until they are written back to the
 * LayerImage. A column of handle points is rebuilt from MiddlePoint, m_Angle and m_Scale whenever
 * any of them changes. mousePressed records the press point and which handle, if any, was grabbed;
 * mouseDragged then either rotates and scales through dragHandle or translates through
 * onMoveEvent; mouseReleased stores the reached angle and scale as the base for the next drag.
 * draw paints the transformed image first and the handle dots over it.
 */
package renvitec.smiledesign.controllers;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import belsatec.ui.ImageControl;

import renvitec.smiledesign.Shell;
import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.interfaces.IScalable;
import renvitec.smiledesign.ui.LayerImage;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;

public class RotateAndScaleController implements IController {

	static final int DOT_SIZE1_DEF=20;
	static final int DOT_SIZE2_DEF=20;
	static final int DOT_SIZE1_DEF_MIN=10;
	static final int DOT_SIZE2_DEF_MIN=10;
	static final int DOT_SIZE1_DEF_MAX=30;
	static final int DOT_SIZE2_DEF_MAX=30;
	
	/**
	 * Current handle dot size, recomputed by updateScale from the view scale and image scale; it
	 * is also the hit radius used when picking a handle.
	 */
	double DOT_SIZE1=DOT_SIZE1_DEF; 
	double DOT_SIZE2=DOT_SIZE2_DEF;
	
	private Component _component;
	private Point2D _dragStartPoint = new Point2D.Double();
	/**
	 * Non-null only between a press and its release; while null, a drag event only repaints.
	 */
	private Point2D _draggingPoint = null;
	boolean m_Selected = false;
	private double m_Angle = 0;
	private double m_Scale = 1.0;
	private double m_OffsetX = 0;
	private double m_OffsetY = 0;
	
	Point2D MiddlePoint = new Point2D.Double(500, 450);
	Point2D _attachedPoint = new Point2D.Double();
	/**
	 * Index 0 sits at MiddlePoint and is never picked or drawn as a handle; indices 1 to 10 run
	 * outward along the image's rotated up axis.
	 */
	Point2D[] HandlePoints;
	
	IScalable _marionette;

	static final boolean DRAG_ENABLED = true;
	ActionListener m_eventListener;
	private Shell m_Shell;
	public  static final int NONE = 0;
	public  static final int DONE = 1;
	
	private LayerImage m_FaceImage;
	private ImageControl m_ImageControl;
	private TeethHolder m_TeethHolder;
	private BufferedImage m_IntraImageOriginal;
	private BufferedImage m_IntraImageRotated;
	
	LayerImage m_LayerImage;
	/**
	 * Angle and scale reached at the end of the last drag, so each new drag is applied relative to
	 * them rather than accumulating per event.
	 */
	private double m_StartAngle=0;
	private double m_StartScale=1.0;
	
	private boolean Done=false;
	/**
	 * Index of the grabbed handle; 0 means no handle is held.
	 */
	private int m_attachedPointIndex;
	private boolean m_Modified;
	private static final boolean DEBUG = false;

	/**
	 * The marionette is cast to LayerImage, so it must be one; its original image is copied so
	 * drawing works on a separate buffer.
	 */
	public RotateAndScaleController(Component component, IScalable marionette) {
		_component = component;
		
		
		m_ImageControl = m_ImageControl;
		m_Selected = true;
		_marionette = marionette;
		m_LayerImage = (LayerImage)_marionette;
		
		m_IntraImageOriginal = m_LayerImage.getOriginalImage();
		m_IntraImageRotated = ImageTools.createCopy(m_IntraImageOriginal);
	}

	public RotateAndScaleController() {
	}
	
	@Override
	public void setModified() {
		m_Modified = true;
		
	}
	@Override
	public void clearModified() {
		m_Modified = false;		
	}
	
	@Override
	public boolean isModified() {
		return m_Modified;
	}



	public void debug(String message) {
	}

	public void addListener(ActionListener listener) {
		m_eventListener = listener;
	}

	/**
	 * Scans from index 1, so a press near the centre handle never counts as a grab, and returns
	 * the first handle closer than DOT_SIZE1, or null.
	 */
	private Point2D getAttachedHandlePoint(Point2D pnt) {
		Point2D attachedPoint = null;
		m_attachedPointIndex = 0;
		for (int i = 1; i < HandlePoints.length; i++) {
			Point2D p = HandlePoints[i];
			if (pnt.distance(p) < DOT_SIZE1) {
				attachedPoint = p;
				m_attachedPointIndex = i;
				break;
			}
		}
		return attachedPoint;
	}

	/**
	 * Refreshes the dot sizes first so the hit radius matches the new scale, then rebuilds all
	 * handle positions.
	 */
	private void createHandlePoints() {
		updateScale();
		
		int iw = m_IntraImageOriginal.getWidth();
		int ih = m_IntraImageOriginal.getHeight();

		int POINT_COUNT = 11;
		// Integer division happens before scaling: an image 1100 px high at scale 0.5 gives
		// 1100/11 = 100, times 2 times 0.5, so handles are 100 px apart.
		int POINT_DIST = (int) ((ih / POINT_COUNT) * 2 * m_Scale);

		// Handle points lie along the image's rotated vertical axis, starting at the middle point
		double dx = Math.cos(m_Angle + Math.PI / 2);
		double dy = Math.sin(m_Angle + Math.PI / 2);
		HandlePoints = new Point2D[POINT_COUNT];
		for (int i = 0; i < POINT_COUNT; i++) {
			double x = MiddlePoint.getX();
			double y = MiddlePoint.getY();
			double radius = i * POINT_DIST;

			x = x + radius * dx;
			// Y is subtracted because screen y grows downward; at angle 0 this puts the handles
			// straight above the middle point.
			y = y - radius * dy;
			Point2D p = new Point2D.Double(x, y);
			HandlePoints[i] = p;
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if(m_Locked) return;
		
		debug(String.format("ROT: mouseDragged(%d,%d)\n", e.getPoint().x, e.getPoint().y));
		if (_draggingPoint == null) {
			_component.repaint();
			return;
		}
		Point2D pnt = new Point2D.Double(e.getX(), e.getY());
		Point2D currentMousePosition = new Point2D.Double(pnt.getX(), pnt.getY());

		if (m_attachedPointIndex > 0 && m_attachedPointIndex < HandlePoints.length) {
			Point2D dpt = HandlePoints[m_attachedPointIndex];
			_draggingPoint.setLocation(dpt);
		}

		// A grabbed outer handle rotates and scales; otherwise the drag moves the whole image.
		if (m_HandleAttachedPoint != null && m_HandleAttachedPoint != HandlePoints[0]) {
			dragHandle(currentMousePosition);
		}
		else if (isMoveControl(e)) {
			onMoveEvent(e);
		}

		createHandlePoints();

		_component.repaint();
	}

	/**
	 * Rotation is the change in direction of the mouse, seen from MiddlePoint, since the press;
	 * scale is the change in its distance from MiddlePoint.
	 */
	private void dragHandle(Point2D pnt) {
		int iw = (int)(m_IntraImageRotated.getWidth() * m_Scale);
		int ih = (int)(m_IntraImageRotated.getHeight() * m_Scale);
		Point2D origin = HandlePoints[0];
		Point2D mousePoint =  pnt;

		double startX = _dragStartPoint.getX() - MiddlePoint.getX();
		double startY = _dragStartPoint.getY() - MiddlePoint.getY();
		// atan2 takes x before y here, so the angle is measured from the downward y axis; only the
		// difference between the two angles is used.
		double angle1 = -Math.atan2(startX, startY);

		double mouseX = mousePoint.getX() - MiddlePoint.getX();
		double mouseY = mousePoint.getY() - MiddlePoint.getY();
		double angle2 = -Math.atan2(mouseX, mouseY);
		
		double angle = -(angle2 - angle1);

		if (angle > 2 * Math.PI) {
			
			while(angle > 2 * Math.PI) {
				if(angle - 2 * Math.PI > 0) {
					angle = angle - (2*Math.PI);
				}
			}
		} 
		else {
			while(angle < -2 * Math.PI) {
				if(angle + 2 * Math.PI < 0) {
					angle = angle + (2*Math.PI);
				}
			}
		}
		m_Angle = m_StartAngle + angle;
		
		
		double startRadius = _dragStartPoint.distance(MiddlePoint);
		double mouseRadius = pnt.distance(MiddlePoint);
		// A drag that starts 100 px from the middle and is now 150 px away gives 1.5, so a start
		// scale of 0.4 becomes 0.6.
		double scale = mouseRadius / startRadius;
		
		double scale2 = m_StartScale * scale;
		
		// The size is taken before the change: growth is always allowed, but shrinking stops once
		// both scaled width and height are at most 100 px.
		if(iw > 100 || ih > 100 || scale2 > m_Scale) {
			m_Scale = m_StartScale * scale;
			updateScale();
		}
		else {
			RxLogWriter.LOG.debug("can't scale more");
		}
	}

	private Point2D mousePrevPoint = new Point2D.Double();
	private Point2D startMousePosition;
	private Point2D RotationCenter;
	private double startAngle;
	private double radiusBefore;
	private double scaleBefore;
	private Point2D m_HandleAttachedPoint;
	private int m_Transparency = 100;
	private boolean m_Locked=false;
	private double m_ViewScale = 1.0;


	/**
	 * Moves by the mouse travel since the previous drag event, for example from (200,300) to
	 * (205,298) moves by (5,-2), then stores the mouse position as the next reference.
	 */
	private void onMoveEvent(MouseEvent e) {
		
		Point2D mousePoint = new Point2D.Double(e.getX(),e.getY());
		Point2D currentMousePosition = new Point2D.Double(_draggingPoint.getX(),_draggingPoint.getY());
		
		double movedx = e.getX()-_draggingPoint.getX();
		double movedy = e.getY()-_draggingPoint.getY();
		
		debug("DX: "+movedx+" DY: "+movedy);
		
		LayerImage li = (LayerImage)_marionette;
		
		double dx = li.getOffsetX();
		double dy = li.getOffsetY();
		BufferedImage img = li.getImage();
		int iw = img.getWidth();
		int ih = img.getHeight();
		
	    debug(String.format("dragpoint(%d,%d) mouse (%d,%d) dxdy (%d,%d) offset (%d,%d) \n", 
	    	(int)_draggingPoint.getX(),(int)_draggingPoint.getY(),
	    	(int)mousePoint.getX(),(int)mousePoint.getY(),
	    	(int)movedx,(int)movedy,
	    	(int)dx,(int)dy 
	   ));

		int newOffsetX = (int)(dx + movedx);
		int newOffsetY = (int)(dy + movedy);
	   
		// The layer receives its own current offset plus the delta, while this controller keeps a
		// separate offset in m_OffsetX and m_OffsetY.
		moveControl(newOffsetX,newOffsetY);
		
		m_OffsetX += movedx;
		m_OffsetY += movedy;
		
		MiddlePoint.setLocation(m_OffsetX, m_OffsetY);
		createHandlePoints();
		_draggingPoint.setLocation(mousePoint);
	}

	private boolean isMoveControl(MouseEvent e) {
		int ctrl = MouseEvent.CTRL_DOWN_MASK;
		// Ctrl held or the left button both count as a move.
		if ((e.getModifiersEx() & ctrl) == ctrl || SwingUtilities.isLeftMouseButton(e)) {
			debug("isMove");
			return true;
		}
		return false;
	}

	private void moveControl(double dx, double dy) {
		_marionette.scalableTranslate(dx, dy);
	}

	@Override
	public void mouseMoved(MouseEvent e) {

	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if(m_Locked) return;
		
		if (e.getClickCount() > 1) {
		}
	}

	/**
	 * Writes the controller's offset, scale and angle into the layer, which is where they persist
	 * beyond this controller.
	 */
	public void applyChanges() {
		m_LayerImage.setIntraImageOffset(m_OffsetX, m_OffsetY);
		m_LayerImage.setIntraImageScale(m_Scale);
		m_LayerImage.setIntraImageAngle(m_Angle);
	}

	public void onRotateImage() {
	
		// Done blocks a nested call while the listener handles DONE; it is cleared only when a
		// listener was notified.
		if(Done) {
			RxLogWriter.LOG.debug("RotateAndScale::onRotateImage() already done");
			return;
		}
		
		Done = true;
		
		applyChanges();
		
		if (m_eventListener != null) {
			m_eventListener.actionPerformed(new ActionEvent(this, DONE, null));
			Done = false;
		}
		
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if(m_Locked) return;
		
		debug("RotateAndScale::mousePressed(): " + e.getX() + "," + e.getY());
		Point2D pnt = new Point2D.Double(e.getX(), e.getY());
	
		LayerImage li = (LayerImage)_marionette;
		_dragStartPoint = new Point2D.Double(pnt.getX(),pnt.getY()); 	
		_draggingPoint = new Point2D.Double(pnt.getX(),pnt.getY()); 
		m_Selected = true;
		
		if (_draggingPoint != null) {
			_dragStartPoint = new Point2D.Double(_draggingPoint.getX(), _draggingPoint.getY());
		}
		
		mousePrevPoint = new Point2D.Double(pnt.getX(),pnt.getY());
		startMousePosition = new Point2D.Double(pnt.getX(),pnt.getY());
		
		// Needs RotationCenter, which is set only by setLocation, so a location must be set before
		// the first press.
		double dx = RotationCenter.getX() - startMousePosition.getX();
		double dy = startMousePosition.getY() - RotationCenter.getY();
		startAngle = Math.atan(dx / dy) * 180 / Math.PI;
		radiusBefore = Math.sqrt((RotationCenter.getX() - startMousePosition.getX()) * (RotationCenter.getX() - startMousePosition.getX()) + (RotationCenter.getY() - startMousePosition.getY())
				* (RotationCenter.getY() - startMousePosition.getY()));
		
		scaleBefore = li.getScale();
		m_HandleAttachedPoint = getAttachedHandlePoint(startMousePosition);
		_component.repaint();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if(m_Locked) return;
		
		// Commits the reached angle and scale as the base for the next drag and clears every
		// per-press field.
		m_StartAngle = m_Angle;
		m_StartScale = m_Scale;
		_draggingPoint = null;
		m_Selected = false;
		_dragStartPoint = null;
		m_HandleAttachedPoint = null;
		_attachedPoint = null;
		m_attachedPointIndex = 0;
		_component.repaint();
	}

	@Override
	public void draw(Graphics2D g2d, Rectangle bounds, double imageViewScale) {
		setViewScale(imageViewScale);
		Composite c = g2d.getComposite();
		paintImage(g2d, bounds);
		paintControls(g2d, bounds);
		
		if(m_TeethHolder != null) {
			m_TeethHolder.draw(g2d, bounds, imageViewScale);
		}
		g2d.setComposite(c);
	}

	private void paintControls(Graphics2D g2d, Rectangle bounds) {
		if(m_Locked) return;
		
		Color c = Color.BLUE.brighter();
				
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		// Handles are drawn at half opacity on top of the per-pass alphas, and are hidden while
		// locked.
		drawControlPoints(g2d, HandlePoints, _draggingPoint, c, DOT_SIZE1, c, DOT_SIZE2);
	}

	private void drawControlPoints(Graphics2D g2d, Point2D[] points, Point2D attachedPoint, Color color, double size,
			Color colorAttached, double sizeAttached) {

		AlphaComposite ac;
		Composite c = g2d.getComposite();

		// Two passes: a small core (0.1 of the size, alpha 0.4) and then a wider halo (0.8 of the
		// size, alpha 0.3).
		float alphas[] = new float[] { .4f, .3f };
		float scale[] = new float[] { 0.1f, 0.8f };
		for (int i = 0; i < scale.length; i++) {
			// Draw Transparent Mask
			
		
			ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alphas[i]);
			g2d.setComposite(ac);
			
			g2d.setColor(color);
			for (int j = 1; j < points.length; j++) {
				Point2D p = points[j];

				// The grabbed handle is matched by identity, by nearness to the dragging point or
				// by its stored index, and gets a full-size outline on the last pass.
				if ((attachedPoint != null && (p == attachedPoint || attachedPoint.distance(p) < (size/2))) || (j == m_attachedPointIndex)) {
					g2d.setColor(colorAttached);
					g2d.fill(createControlPointShape(p, sizeAttached * scale[i]));
					if (i == scale.length - 1) {
						g2d.draw(createControlPointShape(p, sizeAttached));
					}
				} else {
					g2d.fill(createControlPointShape(p, size * scale[i]));
				}
			}
		
			// Lens point
			double s = size * scale[1];
			// Handle 1, nearest the centre, also gets an outline ring at halo size.
			Point2D pnt = points[1];
			g2d.setColor(color);
			ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .4f);
			g2d.setComposite(ac);
			g2d.draw(new Ellipse2D.Double(pnt.getX() - s / 2, pnt.getY() - s / 2, s, s));
		}
		g2d.setComposite(c);
	}

	private void paintImage(Graphics2D g2d, Rectangle bounds) {
		
	
		
		// Keeps the scale from reaching zero or going negative before drawing.
		if(m_Scale < 0.01) m_Scale = 0.01;
		
		// A copy of the Graphics is transformed and disposed, so the caller's transform and hints
		// stay untouched.
		Graphics2D g = (Graphics2D)g2d.create();
		
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		
		if(m_Transparency != 100) {
			float alpha = m_Transparency / 100.0f;
			Composite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
			g.setComposite(ac);
		}
		
		// Centres the scaled image on the offset: a 400 px wide image at scale 0.5 starts 100 px
		// left of m_OffsetX.
		double dx = m_OffsetX - ((m_Scale * m_IntraImageRotated.getWidth()) / 2);
		double dy = m_OffsetY - ((m_Scale * m_IntraImageRotated.getHeight()) / 2);
	
		double dx2 = m_Scale*(m_IntraImageRotated.getWidth()/2);
		double dy2 = m_Scale*(m_IntraImageRotated.getHeight()/2);
		
		g.translate(dx, dy);
	
		
		
		// Rotates about the scaled image centre; the negated angle keeps the image's top edge
		// facing along the handle column built in createHandlePoints.
		g.rotate(-m_Angle, dx2,dy2);
		g.scale(m_Scale, m_Scale);
		g.drawImage(m_IntraImageRotated, 0, 0, null);
		g.dispose();
	}

	public Shape createControlPointShape(Point2D pnt, double size) {
		Shape shape;
	
		shape = new Ellipse2D.Double(pnt.getX() -(size/2), pnt.getY()-(size/2), size,size);
		return shape;
	}

	@Override
	public void register(Component cmp) {
	}

	@Override
	public void unregister() {
		// Changes are committed on unregister only after setShell has supplied the face image.
		if (m_FaceImage != null && m_LayerImage != null) {
			onRotateImage();
		}
	}
	
	public void setView(ImageControl imageControl) {
		m_ImageControl = imageControl;
	}

	/**
	 * Places the control at the shell's smile location, or else derives a point from the on-screen
	 * image size; that fallback needs setView to have run first.
	 */
	public void setShell(Shell shell) {
		
		m_Shell = shell;
		m_FaceImage = (LayerImage)m_Shell.getFaceImage();
		m_TeethHolder = shell.getTeethHolder();
		
		Point2D location = new Point2D.Double();
		
		Point2D pnt = m_Shell.getSmileLocation();
		
		if(pnt != null) {
			location.setLocation(pnt);
		}
		else {
		location.setLocation(m_FaceImage.getWidth()/2, m_FaceImage.getHeight()/2);
		 
		Rectangle rcImageSize = new Rectangle();
		Rectangle rcWindow = new Rectangle();
		Rectangle imageSize = m_ImageControl.getImageView().getScreenImageSize();
		
		location.setLocation(imageSize.x + imageSize.getWidth()/2.0, -imageSize.y + imageSize.getHeight()/2.0);
		}
		setLocation(location);
	}

	@Override
	public boolean isHitted(Point2D pnt) {
		return false;
	}
	
	/**
	 * 100 draws the image opaque; other values become an alpha, for example 40 gives 0.4.
	 */
	public void setTransparency(int value) {
		m_Transparency = value;
		_component.repaint();
	}
	
	/**
	 * While locked, mouse handlers return early and handles are not painted, but the image is
	 * still drawn.
	 */
	public void setLocked(boolean set)  {
		m_Locked = set;
	}
	/**
	 * A null offset is ignored; otherwise the middle point, rotation centre and offset all move
	 * together and the handles are rebuilt.
	 */
	public void setLocation(Point2D offset) {
		if(offset != null) {
			RxLogWriter.LOG.debug("RotateAndScale::setLocation: " + offset.getX() + "," + offset.getY());
			MiddlePoint.setLocation(offset);
			RotationCenter = new Point2D.Double(offset.getX(), offset.getY());
			m_OffsetX = offset.getX();
			m_OffsetY = offset.getY();
			createHandlePoints();
		}
	}
	
	public Point2D getLocation() {
		return new Point2D.Double(m_OffsetX, m_OffsetY);
	}

	public void restoreIntraPosition() {
	
		double x = m_LayerImage.getIntraImageOffsetX();
		double y = m_LayerImage.getIntraImageOffsetY();
		double scale = m_LayerImage.getIntraImageScale();
		double angle = m_LayerImage.getIntraImageAngle();
	
		// A stored scale of 0 is replaced by 0.25 so the image is never drawn collapsed.
		if(scale == 0) {
			scale = .25;
		}
		
		m_Transparency = m_LayerImage.getTransparency();
		m_Scale = scale;
		m_Angle = angle;
		m_StartScale = scale;
		m_StartAngle = angle;
		m_OffsetX = x;
		m_OffsetY = y;
		
		MiddlePoint.setLocation(m_OffsetX, m_OffsetY);
		createHandlePoints();
		_component.repaint();
	}

	public void preScale() {
		m_Scale = .25; //initially scaled to .25
								
		m_StartScale = m_Scale;
		int fw = m_FaceImage.getWidth();
		int fh = m_FaceImage.getHeight();
		int iw = m_IntraImageOriginal.getWidth();
		int ih = m_IntraImageOriginal.getHeight();
		
		// Scales the intra image to a quarter of the face width: a 2000 px face and a 1000 px
		// image give 0.5. This replaces the 0.25 set above.
		double s = (double)fw / (iw*4);
		m_Scale = s;
		m_StartScale = s;
		
		createHandlePoints(); //re-create handle points upon image scale
	}

	@Override
	public void setViewScale(double viewscale) {
		m_ViewScale = viewscale;
		updateScale();
	}

	/**
	 * Dot sizes depend on both the view scale and the image scale through the shared calibration
	 * helper.
	 */
	private void updateScale() { 
		DOT_SIZE1 = AbstractControlWithPoints.getViewCalibratedScaleFactor(DOT_SIZE1_DEF, m_ViewScale, m_Scale);
		DOT_SIZE2 = AbstractControlWithPoints.getViewCalibratedScaleFactor(DOT_SIZE2_DEF, m_ViewScale, m_Scale);
	}
	
	/**
	 * Also resets the drag base scale, so the next drag starts from this value.
	 */
	public void setInitialScale(double scale) {
		
		m_Scale = scale;
		m_StartScale = scale;
		
		createHandlePoints();
	}

}
