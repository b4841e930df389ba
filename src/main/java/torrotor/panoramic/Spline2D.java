/*
 * Models a spline as a list of sampled 2D points, a parallel list of 3D samples whose z drives
 * transparency, a set of draggable control points and an accumulated translation. It also keeps a
 * bounding box that grows as points are added. contains() does the hit test and arms the next
 * drag, either of a single control point (POINT_TRANSLATE) or of the whole curve (movement 0);
 * move() then applies pointer deltas measured from the previous position. Drawing goes through
 * Graphics2D strokes in drawOnImage, with outline, body and highlight passes and an optional
 * length label, or through drawOnImageShiny, which writes layered parallel lines into a pixel
 * array and can be cached. drawOnImageShiny reads the depth ranges filled by getMinDistValues, so
 * that method should run first; until then the fields hold their initial sentinels.
 */
package torrotor.panoramic;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.vecmath.Point2f;
import javax.vecmath.Point3f;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;
import sellemex.tools.PointProjection;
import sellemex.types_3d.Model2D;

public class Spline2D implements Model2D {

	/**
	 * Control points the user can grab. setCtrlPoints replaces them wholesale, and index 0 is the
	 * anchor for whole-curve translation.
	 */
	private Vector<PointProjection> m_CtrlPnts;
	private int m_Id;
	/**
	 * 0 means whole-curve translation and POINT_TRANSLATE means a single control point is being
	 * dragged. Only contains() sets it.
	 */
	private int m_Movement;
	public final static int POINT_TRANSLATE = 1;
	public BasicStroke m_Stroke;
	public Color m_Color;
	private boolean m_Activated = false;
	private boolean m_Attached = false;
	private boolean m_CtrlPntsSet = false;
	private boolean m_First = true;
	private boolean m_Moved = false;
	/**
	 * The grabbed control point and its position in m_CtrlPnts. The drawing code uses the index to
	 * fetch the point's neighbours for the guide lines.
	 */
	private PointProjection m_AttachedPnt;
	private int m_AttachedIndex;
	BufferedImage outputImage;
	/**
	 * Sampled curve points in image coordinates, stored without the translation. A null entry is
	 * allowed; hit testing and the segment loops skip it.
	 */
	LinkedList<Point2f> m_Points;
	/**
	 * 3D samples matched by index to m_Points; the segment loops pair entry i-1 with the segment
	 * ending at m_Points index i. Their z is the signed depth used for alpha and the front/back
	 * ranges.
	 */
	LinkedList<Point3f> m_Points3f;
	/**
	 * Bounding box of m_Points padded by half the stroke width. It is truncated to int when points
	 * are added and shifted by whole-curve moves.
	 */
	private float m_MinX;
	private float m_MaxX;
	private float m_MinY;
	private float m_MaxY;
	/**
	 * Last pointer position seen by contains() or move(). Each move() step is measured against it.
	 */
	private Point m_PrevPnt = new Point();
	/**
	 * Offset added to every point, control point and sample at draw time. Whole-curve moves change
	 * only this, never the stored points.
	 */
	private Point2f m_Translation = new Point2f();
	/**
	 * Image size used for clamping in move(Point, boolean) and for the limit checks. It stays 0
	 * until setDataDimensions is called.
	 */
	private int m_XSize = 0;
	private int m_YSize = 0;
	/**
	 * When true, a move that would put the grabbed point or the shifted bounding box outside the
	 * image is rejected.
	 */
	private boolean m_LimitCheck = false;
	/**
	 * Distance from the last whole-curve hit to the nearest edge of the bounding box, reported by
	 * getMinFrameDistance.
	 */
	private int m_MinDistance = 0;
	private boolean m_TranslationEnabled = true;
	/**
	 * Depth ranges filled by getMinDistValues, kept separately for positive z (front) and
	 * non-positive z (back). MAX_VALUE and MIN_VALUE act as "no sample seen" sentinels.
	 */
	float m_minDistFront = Float.MAX_VALUE, m_maxDistFront = Float.MIN_VALUE, m_minDistBack = Float.MAX_VALUE, m_maxDistBack = Float.MIN_VALUE;
	
	private SplineModel m_ParentSpline = null;
	
	private DecimalFormat m_ValueFormatCompact = new DecimalFormat("0.0");
		
	/**
	 * Last shiny rendering and the flags it was made with. Null forces a redraw, which is why most
	 * state changes assign null here.
	 */
	ShinyCache m_ShinyCache = null;
	
	/**
	 * Control points start empty with m_CtrlPntsSet false, so contains() and containsCtrlPnt
	 * ignore them until setCtrlPoints is called.
	 */
	public Spline2D(int id, BasicStroke stroke, Color color, boolean limitCheck, final SplineModel parentSpline) {
		
		m_CtrlPnts = new Vector<PointProjection>();
		
		m_Stroke = stroke;
		m_Id = id;
		m_Color = color;
		m_LimitCheck = limitCheck;
		m_Points = new LinkedList<Point2f>();
		m_Points3f = new LinkedList<Point3f>();
		m_ShinyCache = null;
		m_ParentSpline = parentSpline;
	}
	
	public SplineModel getParentSpline() {
		return m_ParentSpline;
	}
	
	/**
	 * Only the two sizes are stored; minY is not kept.
	 */
	@Override
	public void setDataDimensions(int xSize, int ySize, int minY) {
	
		m_XSize = xSize;
		m_YSize = ySize;
		m_ShinyCache = null;
	}

	/**
	 * With translation disabled, a whole-curve drag moves nothing in move(), and
	 * drawOneControlPoint fills the points white instead of red.
	 */
	public void setTranslationEnabled(boolean enabled) {
		
		m_ShinyCache = null;
		
		m_TranslationEnabled = enabled;
		
		m_ShinyCache = null;
	}
	
	@Override
	public void setColor(Color newColor) {

		m_Color = newColor;
		m_ShinyCache = null;
	}
	@Override
	public Color getColor() {
		
		return m_Color;
	}

	/**
	 * Moves each box edge by the change in half-width so the padding follows the new stroke. For
	 * example, width 4 to 10 changes half-width from 2 to 5, so m_MinX drops by 3 and m_MaxX rises
	 * by 3. The old stroke is read first, so m_Stroke must already be non-null.
	 */
	public void setStroke(BasicStroke stroke) {

		float oldW = m_Stroke.getLineWidth() / 2.0f;
		
		m_Stroke = stroke;

		float newW = m_Stroke.getLineWidth() / 2.0f;

		m_MinX += (int)(oldW - newW);
		m_MaxX += (int)(newW - oldW);
		m_MinY += (int)(oldW - newW);
		m_MaxY += (int)(newW - oldW);
	
		m_ShinyCache = null;
	}
	@Override
	public int getId() {

		return m_Id;
	}
	/**
	 * Appends a sample and grows the bounding box by half the stroke width around it. The first
	 * point sets all four edges at once.
	 */
	public void addPoint(float x, float y) {
		
		Point2f pnt = new Point2f(x,y);
		
		m_Points.add(pnt);
		
		float width = m_Stroke.getLineWidth() / 2.0f;

		if (m_First) {
			m_MinX = (int)(x - width);
			m_MinY = (int)(y - width);
			m_MaxX = (int)(x + width);
			m_MaxY = (int)(y + width);
			m_First = false;
		}

		// Only one side per axis can be exceeded, because a point cannot lie both left of m_MinX
		// and right of m_MaxX.
		if (x - width < m_MinX) {

			m_MinX = (int)(x - width);
		}
		else if (x + width > m_MaxX) {

			m_MaxX = (int)(x + width);
		}

		if (y - width < m_MinY) {

			m_MinY = (int)(y - width);
		}
		else if (y + width > m_MaxY) {

			m_MaxY = (int)(y + width);
		}

	}

	/**
	 * A null point is stored as is, with no box update. It works as a gap: segment loops skip any
	 * segment that touches it.
	 */
	public void addPoint(Point2f pnt) {
	
		if (pnt == null)
			m_Points.add(pnt);
		else {
			addPoint(pnt.x, pnt.y);
		}
	}
	
	/**
	 * Appends a 3D sample with no bounds or cache update.
	 */
	public void addPoint3D(float x, float y, float z) {
		
		Point3f pnt = new Point3f(x,y,z);
		m_Points3f.add(pnt);
	}
	
	public void addPoint3D(Point3f pnt) {
		
		m_Points3f.add(pnt);
	}
	
	/**
	 * Activation decides whether control points are drawn, so the cached render is dropped.
	 */
	@Override
	public void setActivated(boolean mode) {

		m_Activated = mode;
		m_ShinyCache = null;
	}
	@Override
	public void setAttached(boolean mode) {

		m_Attached = mode;
		m_ShinyCache = null;
	}
	@Override
	public boolean ctrlPntsSet() {

		return m_CtrlPntsSet;
	}
	/**
	 * Stores the caller's Vector itself rather than a copy, and enables control-point hit testing.
	 */
	@Override
	public void setCtrlPoints(Vector<PointProjection> ctrlPnts) {

		m_CtrlPnts = ctrlPnts;
		m_CtrlPntsSet = true;
		m_ShinyCache = null;
	}
	
	@Override
	public boolean moved() {

		return m_Moved;
	}
	@Override
	public int getMovement() {

		return m_Movement;
	}
	/**
	 * In whole-curve mode, returns a new PointProjection placed at the anchor plus the current
	 * translation, falling back to control point 0 if nothing was grabbed. In point mode, returns
	 * the grabbed instance itself, so changes made to it move the control point.
	 */
	@Override
	public PointProjection getAttachedPoint() {

		if (m_Movement == 0) {
			if (m_AttachedPnt == null)
				m_AttachedPnt = m_CtrlPnts.get(0);
			
			PointProjection pp = new PointProjection(0, 8, PointProjection.CIRCLE,10); 
			pp.set(m_AttachedPnt.m_X + m_Translation.x, m_AttachedPnt.m_Y + m_Translation.y, m_AttachedPnt.m_Z);
			
			return pp;
		}
		else
			return m_AttachedPnt;
	}
	@Override
	public Point2f getTranslation() {

		return m_Translation;
	}
	/**
	 * Returns the getIndex() value of the first visible control point under pnt, not its loop
	 * position. Returns -1 if there is none or control points are unset. Unlike contains(), it
	 * changes no state.
	 */
	public int containsCtrlPnt(Point pnt, double scale, int minY) {
		
		if (m_CtrlPntsSet) {
			for (int i=0; i < m_CtrlPnts.size(); i++) {
				PointProjection ctrlPnt = m_CtrlPnts.get(i);
				if (ctrlPnt.isVisible() && ctrlPnt.contains(pnt,scale, minY))
					return ctrlPnt.getIndex();
			}
		}
		
		return -1;
	}
	/**
	 * Checks control points first, in screen coordinates; the loop does not break, so the last
	 * visible point hit wins. If none is hit and the converted point lies in the bounding box,
	 * every sample within the tolerance counts as a hit on the whole curve.
	 */
	@Override
	public boolean contains(Point pnt, double scale, int minY) {

		// Clearing the cache lets the next shiny draw show the new red highlight of the grabbed
		// point.
		m_ShinyCache = null;
		
		boolean pntHit = false;

		if (m_CtrlPntsSet) {
			for (int i=0; i < m_CtrlPnts.size(); i++) {
				PointProjection ctrlPnt = m_CtrlPnts.get(i);
				if (ctrlPnt.isVisible() && ctrlPnt.contains(pnt,scale, minY)) {
					
					m_AttachedPnt = ctrlPnt;
					m_AttachedIndex = i;
					pntHit = true;
					m_Movement = POINT_TRANSLATE;
				}
			}
		}

		// Converts screen to image coordinates by dividing by scale and adding minY. For example,
		// (200,100) at scale 2 with minY 50 becomes (100,100).
		pnt = new Point((int)(pnt.x / scale), (int)(pnt.y / scale) + minY);

		if (!pntHit) {
			int x = pnt.x;
			int y = pnt.y;

			Point2f rxPnt = new Point2f(x , y);

			if ((x >= m_MinX) && (x <= m_MaxX) && (y >= m_MinY)
					&& (y <= m_MaxY)) {
				// The tolerance is half the stroke width, but at least 3 pixels so thin curves can
				// still be grabbed. A stroke of 2 gives 1, which is raised to 3.
				float wid = m_Stroke.getLineWidth() / 2.0f;
				if (wid < 3.0f)
					wid = 3.0f;
				// Now look for a point near this spline.
				for (Point2f p : m_Points) {
					if(p == null)
						continue;
					if (p.distance(rxPnt) <= wid) {
						pntHit = true;
						
						// Translation is anchored at the first control point
						if (m_CtrlPntsSet) {
							m_AttachedPnt = m_CtrlPnts.get(0);
						}
						pntHit = true;
						m_Movement = 0;
						// Takes the smallest distance to the four box edges. A hit at (50,40) in a
						// box spanning x 10..110 and y 30..90 gives min(40, 60, 10, 50) = 10.
						m_MinDistance = (int) Math.min(pnt.getX()
								- ((double) m_MinX), ((double) m_MaxX)
								- pnt.getX());

						m_MinDistance = (int) Math
								.min(pnt.getY()
										- ((double) m_MinY),
										((double) m_MinDistance));

						m_MinDistance = (int) Math.min(((double) m_MinDistance),
								((double) m_MaxY)
										- pnt.getY());

						break;
					}
				}
			}
		}

		// Storing the hit as m_PrevPnt makes the first move() delta start where the user clicked.
		if (pntHit) {
			m_PrevPnt = pnt;
			m_Attached = true;
		}

		return pntHit;
	}

	/**
	 * Holds the value from the last whole-curve hit; control-point hits leave it unchanged.
	 */
	@Override
	public int getMinFrameDistance() {

		return m_MinDistance;
	}

	@Override
	public void move(Point pnt, int wDir, int hDir) {

	}
	/**
	 * Point mode shifts the grabbed control point by the pointer delta. Whole mode adds the delta
	 * to m_Translation and to the box.
	 */
	@Override
	public void move(Point currPnt) {

		m_ShinyCache = null;
		
		// The point branch is also taken when translation is disabled. In that case, with movement
		// 0, the inner POINT_TRANSLATE test fails and nothing moves.
		if (!m_TranslationEnabled || m_Movement != 0) {
			if (m_Movement == POINT_TRANSLATE) {
				if (!currPnt.equals(m_PrevPnt)) {
					if (m_LimitCheck) {
						// In point mode the limit check tests the new absolute pointer position,
						// not the delta.
						if (movementInLimits(currPnt.getX(), currPnt.getY(),
								true)) {
							double diffX = currPnt.getX() - m_PrevPnt.getX();
							double diffY = currPnt.getY() - m_PrevPnt.getY();
	
							// Dragging a single control point sets the whole-curve offset back to
							// zero.
							m_Translation.x = 0f;
							m_Translation.y = 0f;
	
							m_AttachedPnt.m_X += diffX;
							m_AttachedPnt.m_Y += diffY;
							m_Moved = true;
						}
					} else {
						double diffX = currPnt.getX() - m_PrevPnt.getX();
						double diffY = currPnt.getY() - m_PrevPnt.getY();
	
						m_Translation.x = 0f;
						m_Translation.y = 0f;
	
						m_AttachedPnt.m_X += diffX;
						m_AttachedPnt.m_Y += diffY;
						m_Moved = true;
					}
	
				}
			}
		}
		else {
			if (!currPnt.equals(m_PrevPnt)) {

				double diffX = currPnt.getX() - m_PrevPnt.getX();
				double diffY = currPnt.getY() - m_PrevPnt.getY();

				// In whole mode the delta is tested against all four shifted edges. With m_MinX 5
				// and a delta of -10, m_MinX + x is -5, so the step is rejected.
				if (!m_LimitCheck
						|| movementInLimits(diffX, diffY, false)) {

					m_Translation.x += diffX;
					m_Translation.y += diffY;
					
					// The box moves with the translation so that later limit checks see the
					// shifted extent.
					m_MinX += diffX;
					m_MaxX += diffX;
					m_MinY += diffY;
					m_MaxY += diffY;
	
					m_Moved = true;
	
				}
			}
		}

		// m_PrevPnt advances even when a step is rejected, so a rejected delta is dropped, not
		// saved for a later step.
		m_PrevPnt = currPnt;
	}

	/**
	 * Clamps the pointer into [0, size-1] on each axis, changing the caller's Point object, then
	 * delegates to move(Point).
	 */
	public void move (Point currPnt, boolean limitCheck) {
	
		m_ShinyCache = null;

		if (currPnt.x > m_XSize - 1)
			currPnt.x = m_XSize - 1;
		else if (currPnt.x < 0)
			currPnt.x = 0;
		if (currPnt.y > m_YSize - 1)
			currPnt.y = m_YSize - 1;
		else if (currPnt.y < 0)
			currPnt.y = 0;
		
		move(currPnt);
	}

	/**
	 * Uses half-open ranges: x must be in [0, m_XSize) and y in [0, m_YSize).
	 */
	public boolean pointInLimits(double x, double y) {
		
		boolean inLimits = true;
	
		if (x < 0 || x >= m_XSize)
			inLimits = false;
		
		if (y < 0 || y >= m_YSize)
			inLimits = false;
		
		return inLimits;
	}
	
	/**
	 * With point true, x and y are absolute positions. Otherwise they are deltas added to all four
	 * box edges, and each edge must stay inside the image.
	 */
	private boolean movementInLimits(double x, double y, boolean point) {

		boolean inLimits = true;
	
		if (point) {
			inLimits = pointInLimits(x, y);
		}
		else {
			
			if (m_MinX + x < 0 || m_MinX + x >= m_XSize)
				inLimits = false;
			
			if (m_MaxX + x < 0 || m_MaxX + x >= m_XSize)
				inLimits = false;
			
			if (m_MinY + y < 0 || m_MinY + y >= m_YSize)
				inLimits = false;
			
			if (m_MaxY + y < 0 || m_MaxY + y >= m_YSize)
				inLimits = false;
		}
		
		return inLimits;
	}
	
	
	/**
	 * Draws each segment with an alpha that falls linearly with depth. z in pixels times the pixel
	 * size gives millimetres, and alpha = 1 - z/maxDistance, floored at 0. For example, a 2 mm
	 * diameter and z = 0.5 mm give alpha 0.75. The stroke and colour are restored afterwards;
	 * exceptions are logged.
	 */
	@Deprecated
	public void drawBodyOnImage(Graphics2D g2d, boolean print, boolean color, double scale) {
		
		Stroke oldStroke = g2d.getStroke();
		Color oldColor = g2d.getColor();
		
		try {
		
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	
			Color colorToUse = Color.WHITE;
			
			if (color)
				colorToUse = m_Color;
	
			g2d.setColor(colorToUse);
	
			Stroke stroke = m_Stroke;
			float oldw = 1.0f;
			if (stroke instanceof BasicStroke) {
				oldw = ((BasicStroke)stroke).getLineWidth();
			}
			
			// A negative scale is clamped to zero, which gives a zero-width stroke.
			if (scale < 0.0)
				scale = 0.0;
			
			g2d.setStroke(new BasicStroke(((float)(oldw*scale)),BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
	
			double nerveDiaMm = 1.0;
			if (m_ParentSpline != null)
				nerveDiaMm = m_ParentSpline.getDiameter_mm();
			
			// The fade distance is never below 1 mm, even for thin or missing parent diameters.
			double maxDistance = Math.max(nerveDiaMm, 1.0);
			
			if(m_Points.size() > 1) {
				Shape sh;
				
				boolean move = true;
				
				for (int i=1; i < m_Points.size(); i++) {
					
					Point2f pnt1 = m_Points.get(i-1);
					Point2f pnt2 = m_Points.get(i);
					
					if(pnt1 == null || pnt2 == null)
						continue;
					if (m_Points3f == null)
						continue;
					
					float z = m_Points3f.get(i-1).z * (float)m_ParentSpline.m_PixelSize_mm;
	
					float alpha = 1.0f - (z / ((float)maxDistance));
					
					if (alpha < 0.0f)
						alpha = 0.0f;
					
					g2d.setColor(new Color(colorToUse.getRed()/255.0f, colorToUse.getGreen()/255.0f, colorToUse.getBlue()/255.0f, alpha));
					
					float x1 = (float)((pnt1.x + m_Translation.x)*scale);
					float y1 = (float)((pnt1.y + m_Translation.y)*scale);
					float x2 = (float)((pnt2.x + m_Translation.x)*scale);
					float y2 = (float)((pnt2.y + m_Translation.y)*scale);
					
					float diam = (float)(oldw*scale);
					
					sh = new Line2D.Double(x1, y1, x2, y2);
					g2d.draw(sh);
	
				}
			}

		}
		catch (Exception e)  {
			
			RxLogWriter.LOG.catching(e);
		}

		g2d.setStroke(oldStroke);
		g2d.setColor(oldColor);

	}
	
	/**
	 * Creates its own Graphics2D and disposes it afterwards. It uses the image size as the
	 * viewport, a fresh label list and a thickness of 0.
	 */
	public void drawOnImage(BufferedImage image, boolean drag, boolean print, boolean color, double scale) {
		
		Graphics2D g2d = image.createGraphics();
		
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	
		drawOnImage(g2d, drag, print, color, scale, image.getWidth(), image.getHeight(), new Vector<Rectangle2D>(), 0.0);
		
		g2d.dispose();
	}
	
	/**
	 * Draws each segment twice. First it is opaque with width size*sqrt(1-(z/diameter)^2), which
	 * narrows with depth. Then it is drawn at full width with alpha 1 - z/(2*thicknessMm), clamped
	 * to [0,1]. With a 2 mm diameter, z = 1 mm and thicknessMm 2, the width factor is about 0.866
	 * and alpha is 0.75.
	 */
	private Point2f drawLineSegmentsOnImageUsingSizeAndColor(Graphics2D g2d, double size, Color color, double scale, double thicknessMm) {

		Point2f retPnt = new Point2f(0f, 0f);
		float retAlpha = 0f;
		
		float x1 = 0f;
		float y1 = 0f;
		float x2 = 0f;
		float y2 = 0f;
		
		double nerveDiaMm = 1.0;
		if (m_ParentSpline != null)
			nerveDiaMm = m_ParentSpline.getDiameter_mm();
		
		double maxDistance =  nerveDiaMm;
		
		for (int i=1; i < m_Points.size(); i++) {
			
			Point2f pnt1 = m_Points.get(i-1);
			Point2f pnt2 = m_Points.get(i);
			
			if(pnt1 == null || pnt2 == null)
				continue;
			if (m_Points3f == null)
				continue;
			
			// If there are fewer 3D samples than segments, the missing depths count as 0.
			float z = (i-1 < m_Points3f.size()) ? m_Points3f.get(i-1).z * (float)m_ParentSpline.m_PixelSize_mm : 0f;

			float relDistFromCenter =  z / (float)maxDistance;
			float alpha = 1.0f -  (z / ((float)thicknessMm*2.0f));

			if (alpha < 0.0f)
				alpha = 0.0f;
			else if (alpha > 1.0f)
				alpha = 1.0f;
			
			float mod = (float)Math.sqrt(1.0f - relDistFromCenter*relDistFromCenter);

			double size2 = mod*size;
			
			x1 = (float)((pnt1.x + m_Translation.x) * scale);
			y1 = (float)((pnt1.y + m_Translation.y) * scale);
			x2 = (float)((pnt2.x + m_Translation.x) * scale);
			y2 = (float)((pnt2.y + m_Translation.y) * scale);
			
			// Keeps the start of the most opaque segment as the label anchor. If the best alpha is
			// 0.1 or less, the origin is returned, and the caller treats that as "no label".
			if (alpha > retAlpha) {
				retAlpha = alpha;
				retPnt.x = x1;
				retPnt.y = y1;
			}
			
			Shape sh = new Line2D.Double(x1, y1, x2, y2);
			
			g2d.setColor(new Color(color.getRed()/255.0f, color.getGreen()/255.0f, color.getBlue()/255.0f, 1f));
			g2d.setStroke(new BasicStroke(((float)(size2)),BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
			g2d.draw(sh);

			g2d.setColor(new Color(color.getRed()/255.0f, color.getGreen()/255.0f, color.getBlue()/255.0f, alpha));
			g2d.setStroke(new BasicStroke(((float)(size)),BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
			g2d.draw(sh);
			
		}
		
		if (retAlpha > 0.1)
			return retPnt;
		else {
			return new Point2f(0f, 0f);
		}
	}
	
	/**
	 * Dividing by 512 instead of 255 roughly halves each channel: 200 becomes about 0.39, which is
	 * about 100 in 8-bit terms. The result is opaque.
	 */
	public Color darkenedColor(Color col) {
		return new Color(col.getRed() / 512.0f, col.getGreen() / 512.0f, col.getBlue() / 512.0f, 1f);
	}

	/**
	 * Moves each channel three quarters of the way toward white, so 0 becomes 0.75 (about 191) and
	 * 255 stays 255.
	 */
	public Color lightenedColor(Color col) {
		return new Color(1.0f - 0.25f * (1f-col.getRed() / 255.0f), 1.0f - 0.25f * (1f-col.getGreen() / 255.0f), 1.0f - 0.25f * (1f-col.getBlue() / 255.0f), 1f);
	}

	
	
	/**
	 * Draws three passes over the same segments: a darkened outline at full width, the body in the
	 * line colour, then a thin lightened highlight. For endo-nerve parents it adds a length label.
	 * Control points follow when active and not printing; exceptions are logged rather than
	 * thrown.
	 */
	public void drawOnImage(Graphics2D g2d, boolean drag, boolean print, boolean color, double scale, int w, int h, Vector<Rectangle2D> renderedLabels, double thicknessMm) {
		
		try {

			Color lineColor = Color.WHITE;
			Color lineDarkColor = Color.WHITE;
			float lineThickness = 1.0f;
			float lineThicknessOutline = 1.0f;

			if (color) {
				lineColor = m_Color;
				lineDarkColor = darkenedColor(lineColor);
			}

			Stroke stroke = m_Stroke;
			float oldw = 1.0f;
			if (stroke instanceof BasicStroke) {
				oldw = ((BasicStroke)stroke).getLineWidth();
			}
			
			lineThicknessOutline = (float)(oldw*scale);
			// The body is one pixel narrower than the outline when the outline is wider than 2,
			// leaving a dark rim. Stroke 3 at scale 1.5 gives outline 4.5 and body 3.5.
			lineThickness = (lineThicknessOutline > 2 ? lineThicknessOutline - 1 : lineThicknessOutline);
			
			g2d.setStroke(new BasicStroke(lineThickness,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
			
			if (m_Points.size() > 0 && m_Points.size() > 0) {
				
				// The returned point anchors the length label
				Point2f pnt = drawLineSegmentsOnImageUsingSizeAndColor(g2d, lineThicknessOutline, lineDarkColor, scale, thicknessMm);
				drawLineSegmentsOnImageUsingSizeAndColor(g2d, lineThickness, lineColor, scale, thicknessMm);
				// The highlight is 18% of the body width and uses thickness 0.
				drawLineSegmentsOnImageUsingSizeAndColor(g2d, lineThickness*0.18, lightenedColor(lineColor), scale, 0.0);
				
				//EndoNerve... dimension labels
				if ((m_ParentSpline != null) && (m_ParentSpline.isEndoNerve()) && (pnt.distance(new Point2f(0f, 0f)) > 1f)) {
					
					AffineTransform at = g2d.getTransform(); 

					// Maps the viewport centre back through the current transform, so the outward
					// direction stays correct when g2d is zoomed or panned.
					Point2D center = at.inverseTransform(new Point2D.Float(w / 2, h / 2), null);

					Point2f pnt2 = new Point2f(pnt.x - (float)center.getX(),pnt.y - (float)center.getY());
					
					// Avoids dividing by zero when the anchor sits exactly at the centre by
					// picking an arbitrary +x direction.
					if(Math.abs(pnt2.x) < 0.1 && Math.abs(pnt2.y) < 0.1)
						pnt2.x = 1.0f;
					
					float p2len = pnt2.distance(new Point2f(0f, 0f));
					
					// Extends 20 units from the anchor, away from the centre. Anchor (100,100)
					// with centre (100,40) gives a direction (0,60) of length 60, so the leader
					// ends at (100,120).
					pnt2.x = pnt.x + pnt2.x/p2len*20.0f; 
					pnt2.y = pnt.y + pnt2.y/p2len*20.0f;
					
					String areaStr2 = m_ValueFormatCompact.format(m_ParentSpline.getLength()) + "mm";
					
					int textWidth = g2d.getFontMetrics().stringWidth(areaStr2);
	
					int tx = 0, ty = 0;
	
					boolean overlaps = false;
					boolean locked = false;
					int movementDir = 1;
	
					// Shift the label vertically until it no longer overlaps an already rendered label
					do {
						// The text sits left of the leader end when the leader points left. Its
						// baseline is 10 below the end when pointing down and 2 above when
						// pointing up; its box is taken as 11 high above the baseline.
						tx = (int)(pnt2.x + (pnt2.x < pnt.x ? -textWidth : 0));
						ty = (int)(pnt2.y + (pnt2.y < pnt.y ? -2 : 10));
	
						overlaps = false;
						int overlapY = 0;
	
						for (int i = 0; i < renderedLabels.size(); i++) {
							if (rectangleOverlapsWithTextBoxAt(renderedLabels.get(i), tx, ty - 11,
									textWidth, 11)) {
								// The direction is fixed on the first overlap: up if the blocking
								// label starts below the box top, otherwise down. Later overlaps
								// then keep pushing the same way instead of swinging back and
								// forth.
								if (!locked) {
									locked = true;
									
									if (renderedLabels.get(i).getY() > ty - 11) {
										movementDir = -1;
									} else {
										movementDir = 1;
									}	
								}
								overlaps = true;
								break;
							}
						}
	
						if (overlaps) {
							pnt2.y += (2 * movementDir);
						}
						
					} while (overlaps);
	
					Shape sh = new Line2D.Double(pnt.x, pnt.y, pnt2.x, pnt2.y);
					
					g2d.setColor(new Color(lineColor.getRed() / 255.0f, lineColor.getGreen() / 255.0f,
							lineColor.getBlue() / 255.0f, 0.75f));
					g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					g2d.draw(sh);
	
					g2d.setStroke(new BasicStroke(0.75f));
					g2d.setColor(Color.BLACK);
					g2d.drawString(areaStr2, tx+1, ty+1);
					g2d.setColor(lineColor);
					g2d.drawString(areaStr2, tx, ty);
	
					// Recording the box makes later labels in the same render step around this
					// one.
					renderedLabels.add(new Rectangle2D.Float(tx, ty - 11, textWidth, 11));
				}
			}

			// Control points are drawn last so they sit on top of the curve and label.
			if (m_Activated && !print) {
				
				//Control points
				if (drag && m_Movement == POINT_TRANSLATE) {
				
					PointProjection prev = null;
					PointProjection curr = null;
					PointProjection next = null;
	
					double prevX = 0;
					double prevY = 0;
					double currX = 0;
					double currY = 0;
					double nextX = 0;
					double nextY = 0;
	
					// m_AttachedIndex comes from contains(). The neighbours on each side are
					// joined to the dragged point by guide lines.
					curr = m_CtrlPnts.get(m_AttachedIndex);
					currX = curr.m_X*scale;
					currY = curr.m_Y*scale;
	
					if (m_AttachedIndex > 0) {
						prev = m_CtrlPnts.get(m_AttachedIndex-1);
						prevX = prev.m_X*scale;
						prevY = prev.m_Y*scale;
					}
	
					if (m_AttachedIndex < m_CtrlPnts.size() - 1) {
						next = m_CtrlPnts.get(m_AttachedIndex+1);
						nextX = next.m_X*scale;
						nextY = next.m_Y*scale;
					}

					// The dark 3-pixel underlay appears only above scale 0.5; the thin light guide
					// is always drawn.
					if (scale > 0.5) {
						g2d.setColor(Color.DARK_GRAY);
						g2d.setStroke(new BasicStroke(3.0f));
						if (prev != null) {
							g2d.draw(new Line2D.Double(prevX,prevY,currX,currY));
						}
						if (next != null)
							g2d.draw(new Line2D.Double(currX,currY,nextX,nextY));
					}
	
					if (prev != null) {
						g2d.setColor(Color.LIGHT_GRAY);
						g2d.setStroke(new BasicStroke(1.0f));
						g2d.draw(new Line2D.Double(prevX,prevY,currX,currY));
					}
					
					if (next != null) {
						g2d.setColor(Color.LIGHT_GRAY);
						g2d.setStroke(new BasicStroke(1.0f));
						g2d.draw(new Line2D.Double(currX,currY,nextX,nextY));
					}	
	
				}
				
				for (int i=0; i < m_CtrlPnts.size(); i++) {

					PointProjection ctrlPnt = m_CtrlPnts.get(i);
					
					if (ctrlPnt.isVisible()) {
						drawOneControlPoint(g2d, ctrlPnt, scale);
					}
				}
			}
			
		}
		catch (Exception e)  {
			
			RxLogWriter.LOG.catching(e);
		}
	}
	
	/**
	 * Pads the text box by one pixel on each side, so labels within a pixel of each other count as
	 * overlapping.
	 */
	private boolean rectangleOverlapsWithTextBoxAt(Rectangle2D rect, int x, int y, int w, int h) {

		Rectangle2D rect2 = new Rectangle2D.Float(x - 1, y - 1, w + 2, h + 2);
		return rect.intersects(rect2);
	}
	
	/**
	 * Splits the 3D samples by the sign of z (zero counts as back) and tracks min and max |z| per
	 * side. The maxima are capped at panThickness and the minima floored at 1. For z values 3, 5
	 * and -2 with panThickness 4, front is min 3, max 4 and back is min 2, max 2.
	 */
	public void getMinDistValues (float panThickness) {
		
		m_minDistFront = Float.MAX_VALUE; 
		m_minDistBack = Float.MAX_VALUE; 
		m_maxDistFront = Float.MIN_VALUE; 
		m_maxDistBack = Float.MIN_VALUE; 
		
		for (Point3f p : m_Points3f) {
			
			if (p == null)
				continue;
			
			if (p.z > 0f) {
				//FRONT
				if (Math.abs(p.z) < m_minDistFront ) {
					
					m_minDistFront = Math.abs(p.z);
				}
				if (Math.abs(p.z) > m_maxDistFront ) {
					
					m_maxDistFront  = Math.abs(p.z);
				}
			}
			else {
				//BACK
				if (Math.abs(p.z) < m_minDistBack ) {
					
					m_minDistBack = Math.abs(p.z);
				}
				if (Math.abs(p.z) > m_maxDistBack ) {
					
					m_maxDistBack  = Math.abs(p.z);
				}
			}			
		}
		
		// For a positive panThickness these clamps leave the sentinels unchanged. The checks below
		// can therefore still detect a side with no samples and fall back to panThickness and 1.
		m_maxDistFront = Math.min(m_maxDistFront, panThickness);
		m_maxDistBack = Math.min(m_maxDistBack, panThickness);

		m_minDistFront = Math.max(m_minDistFront, 1.0f);
		m_minDistBack = Math.max(m_minDistBack, 1.0f);

		if (m_maxDistFront == Float.MIN_VALUE)
			m_maxDistFront = panThickness; 
		if (m_maxDistBack == Float.MIN_VALUE)
			m_maxDistBack = panThickness; 

		if (m_minDistFront == Float.MAX_VALUE)
			m_minDistFront = 1.0f; 
		if (m_minDistBack == Float.MAX_VALUE)
			m_minDistBack = 1.0f; 
	}
	
	// End points of the previous segment's parallel strokes, used to join consecutive segments
	public double[] LPX = null;
	/**
	 * drawOnImageShiny sets these to null at the start of each run, so the first segment of a run
	 * is not joined to the previous one.
	 */
	public double[] LPY = null;
	
	// Cache of the last shiny rendering
	private class ShinyCache {
	
		boolean drag;
		boolean print; 
		boolean color;
		double scale;
		/**
		 * Snapshot of the rendered pixels. The validity checks compare only its width and height,
		 * not its content.
		 */
		BufferedImage image = null;
	}
	
	/**
	 * The cache is valid only if every flag, the exact scale and the image size match. Because
	 * scale is compared with ==, any zoom change forces a redraw.
	 */
	boolean isShinyCacheGood(BufferedImage image, boolean drag, boolean print, boolean color, double scale) {
		
		boolean bGood = (m_ShinyCache != null && 
				m_ShinyCache.image != null && 
				m_ShinyCache.drag == drag &&
				m_ShinyCache.print == print &&
				m_ShinyCache.color == color &&
				m_ShinyCache.scale == scale &&
				m_ShinyCache.image.getWidth() == image.getWidth() &&
				m_ShinyCache.image.getHeight() == image.getHeight());
		
		return bGood;
	}
	
	
	/**
	 * On a hit, the SRC composite overwrites the whole image, alpha included, with the snapshot.
	 * On a miss, it renders straight into the image and then deep-copies it, so both paths replace
	 * what the image held before.
	 */
	public void drawOnImageShinyCached(BufferedImage image, boolean drag, boolean print, boolean color, double scale) {
		
		if (image != null) {
			
			if (isShinyCacheGood(image, drag, print, color, scale)) {
				
				Graphics2D g2d = image.createGraphics();
				
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
				
				g2d.drawImage(m_ShinyCache.image, 0, 0, null);
			}
			else {
				
				// The parameters are recorded before rendering so the validity test can compare
				// them on the next call.
				m_ShinyCache = new ShinyCache();
				m_ShinyCache.print = print;
				m_ShinyCache.color = color;
				m_ShinyCache.scale = scale;
				drawOnImageShiny(image, drag, print, color, scale);
				m_ShinyCache.image = ImageTools.deepCopy(image);
			}
		}
	}
	
	/**
	 * On a miss, renders into a private transparent ARGB image of size w by h. It then composites
	 * with SRC_OVER, so existing content shows through wherever the curve left pixels transparent.
	 */
	public void drawOnImageShinyCached(Graphics2D g2d, int w, int h, boolean drag, boolean print, boolean color, double scale) {
		
		if (m_ShinyCache == null || !isShinyCacheGood(g2d, w, h, drag, print, color, scale)) {
			
			m_ShinyCache = new ShinyCache();
			m_ShinyCache.print = print;
			m_ShinyCache.color = color;
			m_ShinyCache.scale = scale;
			m_ShinyCache.image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			drawOnImageShiny(m_ShinyCache.image, drag, print, color, scale);
		}
		
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));

		g2d.drawImage(m_ShinyCache.image, 0, 0, null);
	}
	
	private boolean isShinyCacheGood(Graphics2D g2d, int w, int h, boolean drag, boolean print, boolean color, double scale) {
		
		boolean bGood = (m_ShinyCache != null && 
				m_ShinyCache.image != null && 
				m_ShinyCache.drag == drag &&
				m_ShinyCache.print == print &&
				m_ShinyCache.color == color &&
				m_ShinyCache.scale == scale &&
				m_ShinyCache.image.getWidth() == w &&
				m_ShinyCache.image.getHeight() == h);
		
		return bGood;
	}
	
	
	
	/**
	 * Walks the 3D samples and draws each segment with drawLineShiny into the int array returned
	 * by ImageTools.getArray24. A null sample ends a run. Control points are drawn through
	 * Graphics2D at the end. With no 3D samples, it falls back to drawOnImage.
	 */
	public void drawOnImageShiny(BufferedImage image, boolean drag, boolean print, boolean color, double scale) {
		
		try {
			
			final int STEP = 10;  //Step length in pixels for splitting long segments

			Graphics2D g2d = image.createGraphics();
			
			if (m_Points3f == null || m_Points3f.isEmpty()) {
				
				drawOnImage(image, drag, print, color, scale);
				return;
			}
			
			// SRC makes the control-point drawing replace pixels, alpha included, instead of
			// blending with them.
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));

			
			int[] impImgBlob = ImageTools.getArray24(image);
			int imgWidth = image.getWidth();
			int imgHeight = image.getHeight();

			Stroke stroke = m_Stroke;
			float oldw = 1.0f;
			if (stroke instanceof BasicStroke) {
				oldw = ((BasicStroke)stroke).getLineWidth();
			}
			float strokeSize = (float)(oldw*scale);
			
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	
			if (!color) {
		
				g2d.setColor(Color.WHITE);
			}
			else {
				
				g2d.setColor(m_Color);
			}
			
			float lastX = 0f, lastY = 0f, thisX = 0f, thisY = 0f;
			// The pixel colour always comes from m_Color; the Graphics2D colour set above affects
			// only what g2d draws.
			int pixelVal = m_Color.getRGB();

			Point3f ppnt = m_Points3f.getFirst();
			
			int strokeType = -1;
			
			float alphaBlend = 1.0f;
			float alphaBlendLast = 1.0f;
			
			float alphaLight = 1.0f;
			
			double next = 0;
			
			int pixCount = 0;
			
			for (int i=0; i < m_Points3f.size(); i++) {
				
				Point3f pnt = m_Points3f.get(i);
			
				if(pnt == null) {
					pixCount = 0;
					continue;
				}
				
				thisX =  (float) ((pnt.x + m_Translation.x) * scale);
				thisY =  (float) ((pnt.y + m_Translation.y) * scale);
				
				// The first point of a run only sets the start position, resets the break distance
				// to STEP and clears the join arrays.
				if(pixCount == 0) {
					lastX = thisX;
					lastY = thisY;
					next = STEP;
					pixCount++;
					LPX = null;
					LPY = null;
				}
				else {
					
					double dx = (thisX-lastX);
					double dy = (thisY-lastY);
					double dist = Math.sqrt(dx*dx+dy*dy);
					
					float maxDist = Math.max(m_maxDistFront, m_maxDistBack);
					float minDist = Math.min(m_minDistFront, m_minDistBack);
					// Alpha falls linearly across the depth range. With min 1 and max 5, |z| = 1
					// gives 0.9, |z| = 3 gives 0.45, and |z| = 5 gives 0, which the clamp below
					// raises to 0.2.
					alphaBlend = 0.90f*(1.0f - (Math.abs(pnt.z) - minDist) / (maxDist - minDist));	//0.9f final gradient multiplication
					alphaLight = 1.0f;
					
					//Clamp the alpha
					if (alphaBlend < 0.2)
						alphaBlend = 0.2f;

					if (alphaBlend > 1.0f)
						alphaBlend = 1.0f;
			
					alphaBlendLast = alphaBlend;
					
					// next is the distance along the segment where the next break falls. With next
					// 10 and dist 35, pieces end at 10, 20 and 30, then a final piece runs from 30
					// to 35. next then becomes 40 - 35 + 10 = 15.
					if (dist >= next) {
						
						double r = 1.0/dist;
						double ux = dx/dist;
						double uy = dy/dist;
						float xp = lastX, yp = lastY;
						float step = STEP;
						
						// nSteps only decides whether the split loop runs at all. With next 10 and
						// dist 15 it is 0, and the whole segment is drawn in one piece.
						int nSteps = (int)Math.floor((dist-next)/step);
						float alphaStep = (alphaBlend-alphaBlendLast)/(nSteps+1);
						
						float alphaBlendK = alphaBlendLast;
						int currentStep = 0;
						
						while (nSteps > 0 && dist >= next) {
							
							float x = (float) (lastX + next*ux);
							float y = (float) (lastY + next*uy);
							
							double dx2 = (x-xp);
							double dy2 = (y-yp);
							double segLen = Math.sqrt(dx2*dx2+dy2*dy2);
							
							next += step;
							
							drawLineShiny(xp, yp, x, y, pixelVal, impImgBlob, imgWidth, imgHeight, alphaBlend, alphaLight, strokeSize, 0);
							xp = x;
							yp = y;
							alphaBlendK += alphaStep;
							currentStep++;
						}
						
						drawLineShiny(xp, yp, thisX, thisY, pixelVal, impImgBlob, imgWidth, imgHeight, alphaBlend, alphaLight, strokeSize, 0);
					}
					else {
						
						drawLineShiny(lastX, lastY, thisX, thisY, pixelVal, impImgBlob, imgWidth, imgHeight, alphaBlend, alphaLight, strokeSize, 0);	
					}
					
					lastX = thisX;
					lastY = thisY;
					ppnt = pnt;

					next = next - dist+STEP;
					alphaBlendLast = alphaBlend;
					pixCount++;
				}

			}

			drawControlPoints(g2d, drag, print, color, scale);
		}
		catch (Exception e)  {
			
			RxLogWriter.LOG.catching(e);
		}

	}
	
	/**
	 * Mixes the colours linearly per channel with weight ratio on color1 and uses the given alpha.
	 * Red at ratio 0.75 with white gives (1, 0.25, 0.25). Neither value is clamped here; the Color
	 * constructor throws IllegalArgumentException for components outside [0,1].
	 */
	public static Color blend(final Color color1 , final Color color2 , double ratio, final double alpha)
	{
		float r = (float)ratio;
		float ir = 1.0f - r;
	    
	    float[] rgb1 = new float[3];
	    float[] rgb2 = new float[3];
	    color1.getColorComponents(rgb1);
	    color2.getColorComponents(rgb2);
	    
	    Color color = new Color(rgb1[0] * r + rgb2[0] * ir, rgb1[1] * r + rgb2[1] * ir, rgb1[2] * r + rgb2[2] * ir, (float)alpha);
	    
	    return color;
	}	
	
	/**
	 * Darkens a color by the given fraction and applies the given alpha.
	 */
	public static Color darker ( final Color color, final double fraction, double alpha )
	{
		// Each channel is scaled by 1 - fraction and rounded, so 200 with fraction 0.25 becomes
		// 150. A negative fraction brightens, and the clamp stops the result at 255.
		int red = (int) Math.round(color.getRed() * (1.0 - fraction));
		int green = (int) Math.round(color.getGreen() * (1.0 - fraction));
		int blue = (int) Math.round(color.getBlue() * (1.0 - fraction));

		if (red < 0) {
			red = 0;
		}
		else if (red > 255) {
			red = 255;
		}

		if (green < 0) {
			green = 0;
		}
		else if (green > 255) {
			green = 255;
		}

		if (blue < 0) {
			blue = 0;
		}
		else if (blue > 255) {
			blue = 255;
		}

		if (alpha < 0) {
			
			alpha = 0.0;
		}
		else if (alpha > 1) {
			
			alpha = 1.0;
		}

		return new Color(red/255.0f, green/255.0f, blue/255.0f, (float)alpha);

	}
	
	/**
	 * A null entry starts a new subpath, because the next point uses moveTo instead of lineTo.
	 * Each point is offset by the translation and then scaled.
	 */
	public GeneralPath makeGeneralPath(ArrayList<Point2f> points, double scale) {
		
		GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		boolean move = true;
		for (int i=0; i < points.size(); i++) {
			
			Point2f pnt = points.get(i);
			
			if (pnt == null) {
				move = true;
			}
			else {
				float x = (float)((pnt.x + m_Translation.x)*scale);
				float y = (float)((pnt.y + m_Translation.y)*scale);
				
				if (move) {
					gp.moveTo(x,y);
				}
				else {
					gp.lineTo(x,y);
				}
				move = false;
			}
		}
		
		return gp;
	}
	

	/**
	 * Runs seven passes, one per index of the three arrays, which must therefore be the same
	 * length. Each pass fills its width with one-pixel lines spaced 0.5 apart along the segment
	 * normal. Later passes write over earlier ones in the same pixels rather than blending with
	 * them.
	 */
	public void drawLineShiny(float x0, float y0, float x1, float y1, int pixelVal, int[] pixels, int width, int height, float alphaBlend, float alphaLight, float strokeSize, int strokeType) {

		float[] alphas = { 0.9f, 0.95f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f };	
		float[] strokes = { 1.0f, 0.95f, 0.9f, 0.85f, 0.3f, 0.2f, 0.1f };	
		float[] alphasLight = { 1.0f, 1.0f, 1.0f, 1.0f, 0.9f, 0.8f, 0.65f };		
		
		int i = 0;
		
		double LLPX[] = new double[1000], LLPY[] = new double[1000];	//that should be enough...
		
		for (int alphaI=0; alphaI < alphas.length; alphaI++) {
			
			// The per-pass alpha is the array entry times the depth alpha, kept within [0.001, 1].
			double alphaK = (double)alphas[alphaI] * alphaBlend;
			
			if (alphaK < 0.001)
				alphaK = 0.001;
			if (alphaK > 1.0)
				alphaK = 1.0;
			
			double alphaLightK = alphasLight[alphaI] * alphaLight;
			if (alphaLightK < 0.1)
				alphaLightK = 0.1;
			if (alphaLightK > 1.0)
				alphaLightK = 1.0;
			
			// alphaLightK is the weight of the base colour in the blend, so 1 keeps the base
			// colour and 0.65 mixes in 35% white.
			int pixelValBlended = blend(new Color(pixelVal), Color.WHITE, alphaLightK, alphaK).getRGB();
		
		
			float thickness = strokeSize * strokes[alphaI];
			
				// construct the line normal

				float vx = x1 - x0;
				float vy = y1 - y0;
				double d = Math.sqrt(vx * vx + vy * vy);		
				
				// Draw parallel lines offset along the normal to build up the stroke width
				for (float t=-thickness/2.0f; t < thickness/2.0f + 0.5; t+=0.5) {
					
					// A zero-length segment makes d 1 instead of 0. The offsets are then 0, so
					// every line collapses onto the single point.
					if(d == 0.0)
						d = 1.0;
					
					// (-vy, vx)/d is the unit normal, and t is the signed offset along it.
					double dx = t * -vy / d;
					double dy = t * vx / d;
					
					double x3 = x0 + dx;
					double y3 = y0 + dy;
					
					double x4 = x1 + dx;
					double y4 = y1 + dy;
					
					// Line i of this call starts where line i of the previous call ended. Drawing
					// the connector closes gaps at the corners between consecutive segments.
					if (LPX != null)
						if (i < LPX.length) {	
							drawLine((int)(LPX[i]), (int)(LPY[i]), (int)x3, (int)y3, pixelValBlended, pixels, width, height);
						}
					
					drawLine((int)x3, (int)y3, (int)x4, (int)y4, pixelValBlended, pixels, width, height);
					
					LLPX[i] = x4;
					LLPY[i] = y4;
					
					i++;
				}
			
		}
		
		// The end points of every line across all passes are saved for the next call to join to.
		LPX = new double[i+1];
		LPY = new double[i+1];
		System.arraycopy(LLPX, 0, LPX, 0, i);
		System.arraycopy(LLPY, 0, LPY, 0, i);
	}

	/**
	 * Draws a non-anti-aliased line between two points into a pixel
	 * buffer that is w pixels wide, using the given color value.
	 */
	public static void drawLine(int x0, int y0, int x1, int y1, int color, int[] pixels, int w, int h) {
		
			// Takes exactly dx+dy steps, each moving one pixel in x or y, whichever keeps the
			// error term e smaller. Each pixel is written before its step, so the end pixel is
			// never written. For (0,0) to (3,1) it writes (0,0), (1,0), (1,1) and (2,1).
			int dx = Math.abs(x1 - x0);
			int dy = Math.abs(y1 - y0);
			
			int sgnX = x0 < x1 ? 1 : -1;
			int sgnY = y0 < y1 ? 1 : -1;
			int e = 0;
			int i = 0;
			
			//Bresenham's algorithm
			while (i < dx+dy) {
				
				int idx = y0 * w + x0;

				// The x check keeps a pixel from wrapping into the next row. y is bounded only
				// through the index check against pixels.length.
				if (x0 >= 0 && x0 < w && idx >= 0 && idx < pixels.length) {
					
					pixels[idx] = color;
				}
				
				int e1 = e + dy;
				int e2 = e - dx;
				
				if (Math.abs(e1) < Math.abs(e2)) {
					x0 += sgnX;
					e = e1;
				}
				else {
					y0 += sgnY;
					e = e2;
				}
				
				i++;
			}
		}

	/**
	 * Fills a 10-pixel dark disc and then an 8-pixel disc on top, leaving a one-pixel ring. The
	 * fill is red for the grabbed point in point mode, or for every point in whole mode when
	 * translation is enabled; otherwise it is white.
	 */
	public void drawOneControlPoint(Graphics2D g2d, PointProjection ctrlPnt, double scale) {

		g2d.setStroke(new BasicStroke(2.0f));
		g2d.setColor(Color.DARK_GRAY);
		g2d.fill(new Ellipse2D.Double((ctrlPnt.m_X + m_Translation.x)*scale - 5.0, (ctrlPnt.m_Y + m_Translation.y)*scale - 5.0, 10, 10));

		if (m_Attached) {
			if (m_Movement == 0) {
				if (m_TranslationEnabled)
					g2d.setColor(Color.RED);
				else
					g2d.setColor(Color.WHITE);
			}
			else {
			
				if (ctrlPnt == m_AttachedPnt)
					g2d.setColor(Color.RED);
				else 
					g2d.setColor(Color.WHITE);
			}
		}
		else
			g2d.setColor(Color.WHITE);
		
		g2d.fill(new Ellipse2D.Double((ctrlPnt.m_X + m_Translation.x)*scale - 4.0, (ctrlPnt.m_Y + m_Translation.y)*scale - 4.0, 8, 8));

	}
	/**
	 * Draws the same guide lines and control points as the end of drawOnImage, but checks g2d and
	 * m_CtrlPnts for null first. drawOnImageShiny uses it to overlay points on the pixel
	 * rendering.
	 */
	public void drawControlPoints(Graphics2D g2d, boolean drag, boolean print, boolean color, double scale) {
			
		if (m_Activated && !print) {
			
			if (g2d != null) {

				if (m_CtrlPnts != null) {
		
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					
					if (drag && m_Movement == POINT_TRANSLATE) {
		
						PointProjection prev = null;
						PointProjection curr = null;
						PointProjection next = null;
		
						g2d.setColor(Color.DARK_GRAY);
						g2d.setStroke(new BasicStroke(1.0f));
		
		
						double prevX = 0;
						double prevY = 0;
						double currX = 0;
						double currY = 0;
						double nextX = 0;
						double nextY = 0;
		
						curr = m_CtrlPnts.get(m_AttachedIndex);
						currX = curr.m_X*scale;
						currY = curr.m_Y*scale;
		
						if (m_AttachedIndex > 0) {
							prev = m_CtrlPnts.get(m_AttachedIndex-1);
							prevX = prev.m_X*scale;
							prevY = prev.m_Y*scale;
						}
		
						if (m_AttachedIndex < m_CtrlPnts.size() - 1) {
							next = m_CtrlPnts.get(m_AttachedIndex+1);
							nextX = next.m_X*scale;
							nextY = next.m_Y*scale;
						}
		
						if (prev != null) {
							if (!print && scale > 0.5) {
								g2d.setColor(Color.DARK_GRAY);
								g2d.setStroke(new BasicStroke(3.0f));
								g2d.draw(new Line2D.Double(prevX,prevY,currX,currY));
							}
							g2d.setColor(Color.LIGHT_GRAY);
							g2d.setStroke(new BasicStroke(1.0f));
							g2d.draw(new Line2D.Double(prevX,prevY,currX,currY));
						}
		
						if (next != null) {
							if (!print && scale > 0.5) {
								g2d.setColor(Color.DARK_GRAY);
								g2d.setStroke(new BasicStroke(3.0f));
								g2d.draw(new Line2D.Double(currX,currY,nextX,nextY));
							}
							g2d.setColor(Color.LIGHT_GRAY);
							g2d.setStroke(new BasicStroke(1.0f));
							g2d.draw(new Line2D.Double(currX,currY,nextX,nextY));
						}
		
					}
		
					for (int i=0; i < m_CtrlPnts.size(); i++) {

						PointProjection ctrlPnt = m_CtrlPnts.get(i);
						
						if (ctrlPnt.isVisible()) {
							drawOneControlPoint(g2d, ctrlPnt, scale);
						}
					}
		
				}
			}
		}
	}
	@Override
	public int getType() {

		return 2;
	}

	@Override
	public boolean viewType() {

		return false;
	}

	@Override
	public String getValue() {

		return null;
	}

	@Override
	public int getAnnotationNumber() {

		return -1;
	}

	@Override
	public boolean activated() {

		return m_Activated;
	}

	@Override
	public boolean canScale() {

		return false;
	}

	@Override
	public boolean isROI3D() {

		return false;
	}
}
