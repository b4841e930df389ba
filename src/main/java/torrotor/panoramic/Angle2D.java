/*
 * Models an angle measurement drawn over an image slice as a polyline through three control
 * points, with the middle point as the vertex. A Label2D tied to the three points supplies the
 * value shown with a degree sign. The addPoint variants collect the points and mark the shape done
 * at the third. Each contains call records what the pointer grabbed in m_Movement (0 whole shape,
 * 1 one control point, 2 label) and stores m_PrevPnt, so a hit test must come before move, which
 * applies pointer deltas to that target. drawOnImage renders the lines, the handles while
 * activated, and the label text.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import torrotor.ui.SlicePanel;

import ralradex.tools.RxLogWriter;

import sellemex.tools.PointProjection;

@SuppressWarnings("serial")
public class Angle2D extends Length2D
{

	/**
	 * Created when the first point arrives through an addPoint variant, and null until then; each
	 * later point is passed to it as point 1, 2 or 3 in the order added.
	 */
	private Label2D m_Label;

	public Angle2D(Stroke stroke, Color color, boolean limitCheck, double pixelSize, String moduleKey)
	{
		super(stroke, color, limitCheck, pixelSize, moduleKey);
	}

	@Override
	public void addPoint(Point pnt, int wDir, int hDir)
	{
		// With a negative direction the coordinate is mirrored against the image size, e.g. x = 30
		// with m_XSize 512 is stored as 482.
		int x = pnt.x;
		int y = pnt.y;

		if (wDir < 0)
		{
			x = m_XSize - x;
		}

		if (hDir < 0)
		{
			y = m_YSize - y;
		}
		if (!pointInLimits(x, y))
		{
			return;
		}

		// The index is the current list size, so a point's index equals its position in
		// m_CtrlPoints, which contains and move rely on through m_AttachedIndex.
		PointProjection pp = new PointProjection(m_CtrlPoints.size(), 10, PointProjection.RECTANGLE, 10);
		pp.set(x, y);
		pp.setVisible(true);
		// A point closer than 4 units to the last stored point is dropped, so a click that barely
		// moves the pointer does not add a near-duplicate.
		if (!m_First)
		{
			PointProjection prev = m_CtrlPoints.lastElement();
			if (prev.distance(pp) < 4.0)
			{
				return;
			}
		}

		// Caps the shape at three stored points.
		if (m_CtrlPoints.size() < 3)
		{
			m_CtrlPoints.add(pp);
		}

		if (m_First)
		{
			// m_First, kept by the parent class, marks the first point; the label starts with that
			// point as point 1.
			m_Label = new Label2D(Label2D.ANGLE, m_CtrlPoints.size(), m_ModuleKey);
			m_Label.setPoint1(pp);
		}
		else
		{
			if (m_CtrlPoints.size() == 2)
			{
				m_Label.setPoint2(pp);
			}
		}

		// The third point completes the angle; m_Done then switches drawing to the final colour
		// and enables the value text.
		if (m_CtrlPoints.size() == 3)
		{
			m_Label.setPoint3(pp);
			m_Done = true;
		}
		updateLimits(x, y);
	}

	@Override
	public PointProjection getAttachedPoint()
	{
		// Movement 0 means the whole shape was grabbed, so the first point serves as its anchor;
		// movement 2 returns the label's own point.
		if (m_Movement == 0)
		{
			return (m_CtrlPoints.get(0));
		}
		if (m_Movement == 2)
		{
			return (m_Label.getIndexPoint());
		}
		return (m_CtrlPoints.get(m_AttachedIndex));

	}

	@Override
	public boolean contains(Point p, double scale, int imageHeight)
	{
		// Control points are tested first, then the label, then the shape bounds; the loop does
		// not stop at a hit, so the last matching point wins.
		boolean pntHit = false;
		for (PointProjection pp : m_CtrlPoints)
		{
			if (pp.contains(p, scale, imageHeight))
			{
				m_AttachedIndex = pp.getIndex();
				pntHit = true;
				m_Movement = 1;
			}
		}

		if (!pntHit)
		{
			if (m_Label.contains(p, scale, imageHeight))
			{
				m_AttachedIndex = 1;
				pntHit = true;
				m_Movement = 2;
			}
		}

		// Converts the screen point to image units by dividing by the scale and adding
		// imageHeight, e.g. (200, 100) at scale 2 with imageHeight 0 becomes (100, 50); m_PrevPnt
		// stores this so move works in image units.
		p = new Point((int) (p.x / scale), (int) (p.y / scale) + imageHeight);
		if (!pntHit)
		{
			defineBounds();
			// Without computed bounds the whole-shape test cannot run, so the call reports no hit
			// and leaves m_Attached unchanged.
			if (m_Bounds == null)
			{
				return (false);
			}

			if (m_Bounds.contains(p.getX(), p.getY()))
			{
				pntHit = true;
				m_Movement = 0;
			}
		}
		if (pntHit)
		{
			m_PrevPnt = p;
			m_Attached = true;
		}

		return (pntHit);
	}

	@Override
	public boolean contains(Point p, double scale, int imageHeight, int wDir, int hDir)
	{
		boolean pntHit = false;

		// Here the label is tested first, against the unmirrored screen point.
		if (m_Label.contains(p, scale, imageHeight))
		{
			m_AttachedIndex = 1;
			pntHit = true;
			m_Movement = 2;
		}

		Point pnt = new Point(p.x, p.y);
		if (wDir < 0)
		{
			// Mirroring is done in screen units, e.g. m_XSize 512 at scale 2 turns x = 100 into
			// 924.
			pnt.x = (int) (m_XSize * scale) - p.x;
		}

		if (hDir < 0)
		{
			pnt.y = (int) (m_YSize * scale) - p.y;
		}

		if (!pntHit)
		{
			for (PointProjection pp : m_CtrlPoints)
			{
				if (pp.contains(pnt, scale, imageHeight))
				{
					m_AttachedIndex = pp.getIndex();
					pntHit = true;
					m_Movement = 1;
				}
			}
		}

		p = new Point((int) (pnt.x / scale), (int) (pnt.y / scale) + imageHeight);
		if (!pntHit)
		{
			defineBounds();
			if (m_Bounds == null)
			{
				return (false);
			}

			if (m_Bounds.contains(p.getX(), p.getY()))
			{
				pntHit = true;
				m_Movement = 0;
			}
		}
		if (pntHit)
		{
			m_PrevPnt = p;
			m_Attached = true;
		}
		return (pntHit);
	}

	@Override
	public void move(Point currPnt)
	{
		if (m_Movement == 0) // Move everything
		{
			// Move only if the positions for all the points are within the image limit.
			if (!currPnt.equals(m_PrevPnt))
			{
				// Shifts every point and the stored min/max limits by the same delta, refreshing
				// the label's copy of each point, so the shape keeps its angle.
				double diffX = currPnt.getX() - m_PrevPnt.getX();
				double diffY = currPnt.getY() - m_PrevPnt.getY();
				boolean move = true;
				if (m_LimitCheck)
				{
					move = movementInLimits(diffX, diffY, false);
				}
				if (move)
				{
					m_MinX = (int) (m_MinX + diffX);
					m_MaxX = (int) (m_MaxX + diffX);
					m_MinY = (int) (m_MinY + diffY);
					m_MaxY = (int) (m_MaxY + diffY);
					for (int i = 0; i < m_CtrlPoints.size(); i++)
					{
						PointProjection pp = m_CtrlPoints.get(i);
						double x = pp.m_X + diffX;
						double y = pp.m_Y + diffY;
						pp.set(x, y);
						if (i == 0)
						{
							m_Label.setPoint1(pp);
						}
						else if (i == 1)
						{
							m_Label.setPoint2(pp);
						}
						else if (i == 2)
						{
							m_Label.setPoint3(pp);
						}
					}
					m_Moved = true;
				}
			}
		}
		else
		{
			if (m_Movement == 1 || m_Movement == 2)
			{
				if (!currPnt.equals(m_PrevPnt))
				{
					boolean move = true;
					if (m_LimitCheck)
					{
						// For a single point or the label the limit check is given the absolute
						// pointer position, not the delta.
						move = movementInLimits(currPnt.getX(), currPnt.getY(), true);
					}
					if (move)
					{
						double diffX = currPnt.getX() - m_PrevPnt.getX();
						double diffY = currPnt.getY() - m_PrevPnt.getY();

						if (m_Movement == 1)
						{
							PointProjection pp = m_CtrlPoints.get(m_AttachedIndex);
							double x = pp.m_X + diffX;
							double y = pp.m_Y + diffY;
							pp.set(x, y);
							m_Moved = true;
							if (m_AttachedIndex == 1)
							{
								m_Label.setPoint2(pp);
							}
						}
						else
						{
							// Moving the label sets m_TextMove, which makes drawOnImage add a
							// dotted leader line from the vertex to the text.
							double x = m_Label.m_X + diffX;
							double y = m_Label.m_Y + diffY;
							m_Label.set(x, y);
							m_TextMove = true;
						}
					}
				}
			}
		}
		// Updated even when the move was rejected, so the next delta is measured from the latest
		// pointer position.
		m_PrevPnt = currPnt;
	}

	@Override
	public void addPoint(Point pnt)
	{
		// Same steps as the mirrored variant, with the coordinates used as given.
		int x = pnt.x;
		int y = pnt.y;

		if (!pointInLimits(x, y))
		{
			return;
		}
		PointProjection pp = new PointProjection(m_CtrlPoints.size(), 10, PointProjection.RECTANGLE, 10);
		pp.set(x, y);
		pp.setVisible(true);
		if (!m_First)
		{
			PointProjection prev = m_CtrlPoints.lastElement();
			if (prev.distance(pp) < 4.0)
			{
				return;
			}
		}
		if (m_CtrlPoints.size() < 3)
		{
			m_CtrlPoints.add(pp);
		}

		if (m_First)
		{
			m_Label = new Label2D(Label2D.ANGLE, m_CtrlPoints.size(), m_ModuleKey);
			m_Label.setPoint1(pp);
		}
		else
		{
			if (m_CtrlPoints.size() == 2)
			{
				m_Label.setPoint2(pp);
			}
		}

		if (m_CtrlPoints.size() == 3)
		{
			m_Label.setPoint3(pp);
			m_Done = true;
		}
		updateLimits(x, y);
	}

	@Override
	public Vector<Point3d> getLabelPositions()
	{
		Vector<Point3d> labelPos = new Vector<Point3d>();
		labelPos.add(m_Label.getPositionPnt());
		return (labelPos);
	}

	@Override
	public void addPoint(double x, double y, Label2D lp)
	{
		// Rebuilds a shape from stored coordinates: no limit check, no spacing check and no cap of
		// three points; a non-null lp is taken as the label instead of a new one.
		PointProjection pp = new PointProjection(m_CtrlPoints.size(), 10, PointProjection.RECTANGLE, 10);
		pp.set(x, y);
		pp.setVisible(true);
		m_CtrlPoints.add(pp);

		if (m_First)
		{
			if (lp == null)
			{
				m_Label = new Label2D(Label2D.ANGLE, m_CtrlPoints.size(), m_ModuleKey);
				m_Label.setPoint1(pp);
			}
			else
			{
				m_Label = lp;
				m_Label.setPoint1(pp);
			}
		}

		if (m_CtrlPoints.size() == 2)
		{
			m_Label.setPoint2(pp);
		}
		if (m_CtrlPoints.size() == 3)
		{
			m_Label.setPoint3(pp);
			m_Done = true;
		}
		// Rounds to the nearest integer for the limits, e.g. 10.6 becomes 11.
		updateLimits((int) (x + 0.5), (int) (y + 0.5));
	}

	@Override
	public void replaceLastPnt(Point pnt, int wDir, int hDir)
	{
		// The first point is never removed, so replacing it only runs addPoint again; otherwise
		// the last point is swapped for the new one under the usual addPoint rules.
		if (m_CtrlPoints.size() > 1)
		{
			m_CtrlPoints.removeElementAt(m_CtrlPoints.size() - 1);
		}
		addPoint(pnt, wDir, hDir);
	}

	@Override
	public void replaceLastPnt(Point pnt)
	{
		if (m_CtrlPoints.size() > 1)
		{
			m_CtrlPoints.removeElementAt(m_CtrlPoints.size() - 1);
		}
		addPoint(pnt);
	}

	@Override
	public void updateLabelPositions()
	{
		m_Label.updatePosition();
	}

	@Override
	public void drawOnImage(Graphics2D m_G2d, boolean print, double scale, boolean color, boolean mirrored)
	{
		drawOnImage(m_G2d, 1, 1, print, scale, color, mirrored);
	}

	@Override
	public void drawOnImage(BufferedImage image, boolean print, double scale, boolean color, boolean mirrored)
	{
		// Each BufferedImage overload creates its own Graphics2D and disposes it after drawing.
		Graphics2D m_G2d = image.createGraphics();
		drawOnImage(m_G2d, 1, 1, print, scale, color, mirrored);
		m_G2d.dispose();
	}

	@Override
	public void drawOnImage(BufferedImage image, int wDir, int hDir, boolean print, double scale, boolean color, boolean mirrored)
	{
		Graphics2D m_G2d = image.createGraphics();
		drawOnImage(m_G2d, wDir, hDir, print, scale, color, mirrored);
		m_G2d.dispose();
	}

	@Override
	public void drawOnImage(Graphics2D m_G2d, int wDir, int hDir, boolean print, double scale, boolean color, boolean mirrored)
	{

		if (print)
		{
			// Printing ignores the given scale and uses the panel's print scale.
			scale = SlicePanel.m_PrintScale;
		}
		try
		{
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			m_G2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			Font f = m_G2d.getFont();
			m_G2d.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_MeasurementLabelSize));

			m_G2d.setStroke(m_Stroke);
			Point pnt = convertPnt(wDir, hDir, scale, m_CtrlPoints.get(0));
			int x1 = pnt.x;
			int y1 = pnt.y;
			int x2 = 0;
			int y2 = 0;
			// Draws segment 0-1 and then 1-2: white when colour is off, m_Color once done and
			// inactive, otherwise the edit colour.
			for (int i = 1; i < m_CtrlPoints.size(); i++)
			{

				if (!color)
				{
					m_G2d.setColor(Color.WHITE);
				}
				else
				{
					if (m_Done && !m_Activated)
					{
						m_G2d.setColor(m_Color);
					}
					else
					{
						m_G2d.setColor(m_EditColor);
					}
				}

				pnt = convertPnt(wDir, hDir, scale, m_CtrlPoints.get(i));
				x2 = pnt.x;
				y2 = pnt.y;
				m_G2d.drawLine(x1, y1, x2, y2);
				x1 = x2;
				y1 = y2;
			}

			if (m_TextMove)
			{
				// Leader line from the vertex (index 1) to the moved label, in the dot stroke.
				pnt = convertPnt(wDir, hDir, scale, m_CtrlPoints.get(1));
				x1 = pnt.x;
				y1 = pnt.y;
				m_G2d.setColor(m_Color);
				m_G2d.setStroke(m_Dot);
				pnt = convertPnt(wDir, hDir, scale, m_Label, 0, 0);
				m_G2d.drawLine(x1, y1, pnt.x, pnt.y);
				m_G2d.setStroke(m_Stroke);
			}

			if (m_Activated && !print)
			{
				for (int i = 0; i < m_CtrlPoints.size(); i++)
				{
					PointProjection ctrlPnt = m_CtrlPoints.get(i);
					if (ctrlPnt.isVisible())
					{
						pnt = convertPnt(wDir, hDir, scale, ctrlPnt);
						Shape shape = ctrlPnt.getShape(pnt.x, pnt.y);
						// Set high lights
						m_G2d.setColor(Color.BLACK);
						// A wider black outline is drawn first and the coloured 1.5 stroke over
						// it, leaving a dark rim around each handle.
						m_G2d.setStroke(new BasicStroke(2.5F));
						m_G2d.draw(shape);

						if (m_Attached) // Attached to some point
						{
							// The attached colour marks every handle when the whole shape is held,
							// or just the held handle when one point is dragged.
							if (m_Movement == 0)// entire ROI has been attached
							{
								m_G2d.setColor(m_AttachedColor);
							}
							else
							{
								if (m_Movement == 1 && i == m_AttachedIndex)// individual control point
								{
									m_G2d.setColor(m_AttachedColor);
								}
								else
								{
									m_G2d.setColor(m_PntColor);
								}
							}
						}
						else
						// m_Attached = false
						{
							m_G2d.setColor(m_PntColor);
						}

						// Draw the shape
						m_G2d.setStroke(new BasicStroke(1.5F));
						m_G2d.draw(shape);
					}
				}
			}

			if (m_Done)
			{
				m_Value = m_ValueFormat.format(m_Label.getValue());

				Rectangle2D r = m_G2d.getFontMetrics().getStringBounds(m_Value + "\u00B0", m_G2d);
				// Centres the text horizontally on the label position and shifts it down by about
				// half the font ascent; the padded text rectangle is stored on the label.
				pnt = convertPnt(wDir, hDir, scale, m_Label, (int) (r.getWidth() + 0.5), (int) (r.getHeight() + 0.5));
				pnt.x = (int) (pnt.x - (r.getWidth() / 2.0 + 0.5));
				pnt.y = (int) (pnt.y + (m_G2d.getFontMetrics().getAscent() / 2.0 - 2.0 + 0.5));
				r.setRect(pnt.x - 3, pnt.y - m_G2d.getFontMetrics().getAscent() + 1, r.getWidth() + 5, r.getHeight());
				m_Label.setDrawRect(new Rectangle((int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight()));
				m_G2d.setColor(Color.BLACK);
				// A black copy offset by one pixel is drawn under the text as a shadow.
				m_G2d.drawString(m_Value + "\u00B0", pnt.x + 1, pnt.y + 1);
				m_G2d.setColor((m_Attached && m_Movement == 2 && m_AttachedIndex == 1) ? m_AttachedColor : m_TextColor);
				m_G2d.drawString(m_Value + "\u00B0", pnt.x, pnt.y);
			}
			// Restores the caller's font so later drawing on the same Graphics2D is unaffected.
			m_G2d.setFont(f);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
	}

	public double angle()
	{
		// Subtracts the vertex (index 1) from points 0 and 2 and takes the angle between the two
		// arms, in radians from 0 to pi, then converts to degrees; e.g. (10,0), (0,0), (0,10)
		// gives 90. Needs all three points.
		Vector2d v1 = new Vector2d(m_CtrlPoints.get(0).m_X, m_CtrlPoints.get(0).m_Y);
		Vector2d v2 = new Vector2d(m_CtrlPoints.get(2).m_X, m_CtrlPoints.get(2).m_Y);
		Vector2d base = new Vector2d(m_CtrlPoints.get(1).m_X, m_CtrlPoints.get(1).m_Y);
		v1.sub(base);
		v2.sub(base);
		double angle = v1.angle(v2);
		angle = angle * (180.0 / Math.PI);
		return (angle);
	}

	@Override
	public int getType()
	{
		return (4);
	}

	@Override
	public String getValue()
	{
		// Refreshes the cached text from the label when one exists, otherwise returns the last
		// cached value.
		if (m_Label != null)
		{
			m_Value = m_ValueFormat.format(m_Label.getValue());
		}

		return m_Value;
	}
}
