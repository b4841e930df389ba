/*
 * Lets the user place up to MAX_DOTS_COUNT dots on an image with a non-left mouse button and drag
 * them around. The dots are drawn as coloured circles with crosshairs by a paint listener. The
 * constructor creates that paint listener, then calls register to attach this object as mouse
 * listener on the component and the paint listener on the handler. createMouseAdapter then gives
 * the pan listener a handler that claims events aimed at the dots. Points are kept in image
 * coordinates, and the ActionListener receives "DOT_UPDATE" only while exactly MAX_DOTS_COUNT
 * points exist.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageView;

public class ClickDotsListener extends ImgListener {

	private int m_MousePressedX = -1;
	private int m_MousePressedY = -1;

	private int m_MousePressedOffsetX = -1;
	private int m_MousePressedOffsetY = -1;

	private int m_MousePressedPointX = -1;
	private int m_MousePressedPointY = -1;

	private int m_MousePressedPointDraggingX = -1;
	private int m_MousePressedPointDraggingY = -1;

	private int m_MouseMovedX = -1;
	private int m_MouseMovedY = -1;
	private int m_State = 0;
	private int m_MouseFirstPressedX = -1;
	private int m_MouseFirstPressedY = -1;
	private boolean m_RightDragging = false;

	private boolean m_RightPressed = false;
	private ActionListener m_Listener;

	private Component m_Component;

	/**
	 * Caps how many dots a press may add; notifyListener also fires only when the list holds
	 * exactly this many.
	 */
	private int MAX_DOTS_COUNT = 2;

	/**
	 * Used in screen pixels as the hit radius in getHitPoint, and divided by the paint scale for
	 * the drawn dot diameter.
	 */
	private int m_DotSize = 15;

	private double m_ImageScale = 1;

	private ImageView m_ImageView;

	private ArrayList<Point> m_Points = new ArrayList<Point>();

	private Color m_Color = Color.RED;

	private Cursor m_DrawingCursor;

	private ImageControlHandler m_ImageControlHandler;

	private IImageControlPaintListener m_PaintListener;

	private Point m_DraggingPoint;

	private ImageControl m_ImageControl;
	private IImageControlMouseListener m_ImageControlMouseListener;

	private ArrayList<Point> m_MappedPoints;

	public ClickDotsListener(Component component, ImageControl imageControl, Cursor drawingCursor,
			ImageControlHandler imageControlHandler) {
		super();
		m_ImageControl = imageControl;
		m_ImageView = m_ImageControl.getImageView();
		m_DrawingCursor = drawingCursor;
		m_ImageControlHandler = imageControlHandler;
		m_Component = component;

		m_PaintListener = new IImageControlPaintListener() {

			@Override
			public void imageContolPaint(ImageControlPaintData g) {
				// Painting is skipped when the state is negative, when the graphics or view is
				// missing, or when there are no points.
				if (m_State < 0) {
					return;
				}
				if (g.g == null || m_ImageView == null) {
					return;
				}
				if (m_Points == null || m_Points.isEmpty()) {
					return;
				}

				Point offset = m_ImageView.getOffset();
				double zoomFactor = g.scale;
				g.g.getComposite();
				// Sizes here are divided by the paint scale, so at scale 2 a 15-pixel dot spans
				// 7.5 units and the crosshair arms span 10 units.
				double size = m_DotSize / zoomFactor;

				g.g.setColor(m_Color);
				g.g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
				g.g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

				float fontSize = (float) (30.0d / zoomFactor);
				g.g.setFont(g.g.getFont().deriveFont(fontSize));

				g.g.setStroke(new BasicStroke((float) (1.0 / zoomFactor)));

				int delta = (int) (20 / zoomFactor);
				int idx = 1;

				for (Point p : m_Points) {
					float px = (float) p.getX();
					float py = (float) p.getY();
					Color c = Color.RED;
					// Colours follow list order: first green, second blue, third red, fourth
					// magenta, any later one cyan.
					switch (idx) {
						case 1:
							c = Color.GREEN;
							break;
						case 2:
							c = Color.BLUE;
							break;
						case 3:
							c = Color.RED;
							break;
						case 4:
							c = Color.MAGENTA;
							break;
						default:
							c = Color.CYAN;
							break;
					}
					g.g.setColor(c);

					float pxx = (float) (px - size / 2.0);
					float pyy = (float) (py - size / 2.0);
					Ellipse2D oval = new Ellipse2D.Float(pxx, pyy, (float) size, (float) size);
					// The circle is filled at 20% opacity and outlined at 40%; the black crosshair
					// that follows keeps the 40% composite.
					g.g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .2f));
					g.g.fill(oval);
					g.g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .4f));
					g.g.draw(oval);

					g.g.setColor(Color.black);
					g.g.drawLine((int) p.getX() - delta, (int) p.getY(), (int) p.getX() + delta, (int) p.getY());
					g.g.drawLine((int) p.getX(), (int) p.getY() - delta, (int) p.getX(), (int) (p.getY() + delta));

					idx++;
				}
				if (m_MappedPoints != null) {
					for (Point p : m_MappedPoints) {
						g.g.setColor(Color.MAGENTA);
						float px = (float) p.getX();
						float py = (float) p.getY();

					}
				}
				return;
			}

			@Override
			public void imageContolScale(double scale) {
				m_ImageScale = scale;
			}

		};

		// register must follow creation of m_PaintListener, because it hands that listener to the
		// handler.
		register(m_ImageView, m_ImageControlHandler);

		createMouseAdapter();

	}

	/**
	 * Replaces the contents but keeps the caller's Point objects, so later drags move those same
	 * instances.
	 */
	public void setPoints(ArrayList<Point> points) {
		if (m_Points == null) {
			m_Points = new ArrayList<Point>();
		}
		m_Points.clear();
		m_Points.addAll(points);
	}

	/**
	 * Drops references only; call unregister first, since it needs m_Component, m_PaintListener
	 * and the handler to detach.
	 */
	public void clear() {
		m_PaintListener = null;
		m_ImageView = null;
		m_DrawingCursor = null;
		m_ImageControlHandler = null;
		m_Component = null;
		m_Listener = null;

	}

	public void register(ImageView imageView, ImageControlHandler imageControlHandler) {
		RxLogWriter.LOG.debug("SmileDesignIntraImageAlign::register");
		m_ImageView = imageView;
		m_ImageControlHandler = imageControlHandler;
		m_Component.addMouseMotionListener(this);
		m_Component.addMouseListener(this);
		m_Component.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		if (m_ImageControlHandler != null) {
			m_ImageControlHandler.registerPaintListener(m_PaintListener, 0);
		} else {
			RxLogWriter.LOG.debug("SmileDesignIntraImageAlign:register:m_ImageControlHandler == null");
		}
	}

	public void unregister() {
		ImageControl.PanListener pan = m_ImageControl.getPanListener();
		if (pan != null) {
			pan.setDefaultMode();
		}
		m_Component.removeMouseMotionListener(this);
		m_Component.removeMouseListener(this);
		m_Component.setCursor(Cursor.getDefaultCursor());
		if (m_ImageControlHandler != null) {
			m_ImageControlHandler.unregisterPaintListener(m_PaintListener);
		}
	}

	public void setListener(ActionListener listener) {
		m_Listener = listener;
	}

	/**
	 * Adding the last dot on press does not notify by itself; the following release or drag does.
	 */
	public void notifyListener() {

		if (m_Points.size() == MAX_DOTS_COUNT) {
			if (m_Listener != null) {
				ActionEvent event = new ActionEvent(this, 0, "DOT_UPDATE");
				m_Listener.actionPerformed(event);
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (m_DraggingPoint != null) {

		}
		// Every release ends any drag and re-checks the count, so a release with no drag can also
		// notify.
		m_DraggingPoint = null;
		notifyListener();
	}

	@Override
	public void mousePressed(MouseEvent e) {

		if (m_ImageView == null || m_ImageView.getViewImage() == null) {
			return;
		}

		// Only non-left buttons place or grab dots here; left-button presses are left to other
		// listeners such as panning.
		if (SwingUtilities.isLeftMouseButton(e)) {
			return;
		}

		m_State = 1;
		Point offset = m_ImageView.getOffset();
		double zoomFactor = m_ImageView.getZoomFactor();

		int x = e.getX();
		int y = e.getY();

		m_MousePressedX = x;
		m_MousePressedY = y;

		m_MousePressedOffsetX = offset.x;
		m_MousePressedOffsetY = offset.y;

		// Screen to image mapping: with offset (100,50) and zoom 2, a press at (300,250) gives
		// image point (100,100).
		m_MousePressedPointX = (int) ((m_MousePressedX - m_MousePressedOffsetX) / zoomFactor);
		m_MousePressedPointY = (int) ((m_MousePressedY - m_MousePressedOffsetY) / zoomFactor);

		m_MouseMovedX = x;
		m_MouseMovedY = y;

		Point pntHit = getHitPoint(e.getPoint());

		// A press away from every dot adds a new one while there is room, and does nothing once
		// the cap is reached; a press on a dot starts dragging it instead.
		if (pntHit == null) {
			if (m_Points.size() < MAX_DOTS_COUNT) {
				int x2 = (int) ((e.getX() - offset.x) / zoomFactor);
				int y2 = (int) ((e.getY() - offset.y) / zoomFactor);
				m_Points.add(new Point(x2, y2));
				RxLogWriter.LOG.debug("Added pnt: " + x2 + "," + y2);
			}
		} else {
			m_DraggingPoint = pntHit;
		}
		updateComponent();

	}

	private void createMouseAdapter() {
		m_ImageControlMouseListener = new IImageControlMouseListener() {

			private boolean ret = false;

			// Reports the event as handled while a drag is active, for any right-button event, or
			// when the cursor is over a dot, so the pan listener does not act on it.
			@Override
			public boolean mouseEventHandled(Object e) {
				if (m_DraggingPoint != null) {
					return true;
				}

				if (e instanceof MouseEvent) {
					MouseEvent event = (MouseEvent) e;
					if (SwingUtilities.isRightMouseButton(event)) {
						return true;
					}
					Point pnt = getHitPoint(((MouseEvent) e).getPoint());
					if (pnt != null) {
						RxLogWriter.LOG.debug("ThreeDots: hit true");
						return true;
					}
				}
				return false;
			}
		};
		ImageControl.PanListener pan = m_ImageControl.getPanListener();
		if (pan != null) {
			pan.setMouseEventHandler(m_ImageControlMouseListener);
			pan.setDragOnMousekey(true, true, false);
		}
	}

	/**
	 * Returns the first dot in list order that lies within m_DotSize of the point. It checks first
	 * in image units, with the radius divided by zoom (7.5 at zoom 2), and then in screen pixels
	 * by projecting each dot back with zoom and offset.
	 */
	protected Point getHitPoint(Point point) {
		Point offset = m_ImageView.getOffset();
		double zoomFactor = m_ImageView.getZoomFactor();

		int x = point.x;
		int y = point.y;

		Point pntHit = null;
		int x2 = (int) ((x - offset.x) / zoomFactor);
		int y2 = (int) ((y - offset.y) / zoomFactor);

		for (Point p : m_Points) {
			if (p.distance(x2, y2) < m_DotSize / zoomFactor) {
				pntHit = p;
				return pntHit;
			}
		}
		for (Point p : m_Points) {
			if (Point.distance(p.x * zoomFactor + offset.x, p.y * zoomFactor + offset.y, x, y) < m_DotSize) {
				pntHit = p;
				return pntHit;
			}
		}
		return null;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();

		m_MouseMovedX = x;
		m_MouseMovedY = y;
		m_State = 1;

		Point offset = m_ImageView.getOffset();
		double zoomFactor = m_ImageView.getZoomFactor();

		double x2 = (x - offset.x) / zoomFactor;
		double y2 = (y - offset.y) / zoomFactor;


	}

	@Override
	public void mouseEntered(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();

		m_MouseMovedX = x;
		m_MouseMovedY = y;
		m_State = 1;
	}

	@Override
	public void mouseExited(MouseEvent e) {
		m_State = 0;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e)) {
			return;
		}
		if (m_DraggingPoint != null) {

			Point offset = m_ImageView.getOffset();
			double zoomFactor = m_ImageView.getZoomFactor();

			int x = e.getX();
			int y = e.getY();

			int x2 = (int) ((x - offset.x) / zoomFactor);
			int y2 = (int) ((y - offset.y) / zoomFactor);

			// A drag outside the image leaves the dot at its last valid position but still
			// notifies and repaints.
			if (insideImage(x2, y2)) {
				m_DraggingPoint.setLocation(x2, y2);
			}
			notifyListener();
			updateComponent();
		}

	}

	/**
	 * Bounds are strict, so row 0, column 0 and the far edges are rejected.
	 */
	private boolean insideImage(int x, int y) {
		int m_ImageWidth = m_ImageView.getImageWidth();
		int m_ImageHeight = m_ImageView.getImageHeight();
		if (x > 0 && y > 0 && x < m_ImageWidth && y < m_ImageHeight) {
			return true;
		}
		return false;
	}

	private void updateComponent() {
		if (m_Component != null) {
			m_Component.repaint();
		}
	}

	/**
	 * The list is new but holds the live Point objects, so a later drag changes points already
	 * returned.
	 */
	public ArrayList<Point> getPoints() {
		ArrayList<Point> points = new ArrayList<Point>();
		points.addAll(m_Points);
		return points;
	}

	/**
	 * Stored for the paint listener, which reads these points in its second loop.
	 */
	public void setMappedPoints(ArrayList<Point> points) {
		if (m_MappedPoints == null) {
			m_MappedPoints = new ArrayList<Point>();
		}
		m_MappedPoints.clear();
		m_MappedPoints.addAll(points);
	}

}
