/*
 * Length measurements are drawn on a slice and can later be edited. Each control point is a
 * PointProjection in slice pixels, and each point gets a Label2D. Label i runs from point i to
 * point i+1, so labels stay one step behind the points while drawing, and finish drops the label
 * left over at the end. contains decides what the pointer grabbed (a handle, a label or the line),
 * records that in m_Movement, m_AttachedIndex and m_PrevPnt, and move then applies pointer
 * differences to that part. setDataDimensions should come before mirrored input or limit checks,
 * since both use m_XSize and m_YSize.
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
import java.text.DecimalFormat;
import java.util.Vector;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

import ralradex.tools.RxLogWriter;
import sellemex.tools.PointProjection;
import sellemex.types_3d.Model2D;
import torrotor.ui.SlicePanel;

/**
 * Length measurement on a slice: a line (or, in poly mode, a polyline) through control points in
 * slice pixels, with a label per segment showing its length in mm. Control points are limited to
 * the slice (m_XSize x m_YSize) when the limit check is on. {@link Angle2D} extends it with a
 * third point.
 */
@SuppressWarnings("serial")
public class Length2D implements Model2D
{
  /**
   * Each point's PointProjection index is the list size when it was added, so indices match
   * positions; contains copies that index into m_AttachedIndex, and removeLast only removes the
   * end, which keeps the match.
   */
  protected Vector<PointProjection> m_CtrlPoints = new Vector<PointProjection>();
  /**
   * While drawing there is one label per point, and the newest has no point2 yet; after finish,
   * label i belongs to the segment from point i to point i+1.
   */
  protected Vector<Label2D> m_Labels = new Vector<Label2D>();
  protected Stroke m_Stroke;
  protected Stroke m_Dot = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] {3.0f, 3.0f}, 0.0f);
  protected Color m_Color;
  protected Color m_EditColor = Color.YELLOW;
  protected Color m_AttachedColor = Color.RED;
  protected Color m_PntColor = Color.GREEN;
  protected Color m_TextColor = Color.WHITE;
  protected Color m_HorizontalColor;
  protected Color m_VerticalColor;
  protected boolean m_OrientationColorOn = false;
  protected boolean m_LimitCheck;
  protected double m_PixelSize;
  protected String m_ModuleKey;
  protected DecimalFormat m_ValueFormat = new DecimalFormat("0.0");
  /**
   * getValue refreshes this only when there are at least two points; otherwise it returns whatever
   * setValue stored.
   */
  protected String m_Value = "";

  /**
   * Until setDataDimensions runs, these stay at Integer.MAX_VALUE, so the limit check accepts any
   * non-negative point.
   */
  protected int m_XSize = Integer.MAX_VALUE;
  protected int m_YSize = Integer.MAX_VALUE;
  protected int m_ZSize = -1;
  /**
   * Rounded control point bounds used for shift checks. They start inverted so the first
   * updateLimits sets them to that point.
   */
  protected int m_MinX = Integer.MAX_VALUE, m_MaxX = Integer.MIN_VALUE, m_MinY = Integer.MAX_VALUE, m_MaxY = Integer.MIN_VALUE;
  protected Rectangle m_Bounds;

  /**
   * Stays true until the first point is stored; while it is true, addPoint skips the distance
   * filter.
   */
  protected boolean m_First = true;
  protected boolean m_Done = false;
  protected boolean m_Activated = false;
  protected boolean m_Attached = false;
  protected boolean m_Moved = false;
  protected boolean m_TextMove = false;
  protected boolean m_Stored = false;
  /** 0 whole shape, 1 one control point, 2 a label. */
  protected int m_Movement = 0;
  /**
   * Index of the grabbed handle (movement 1) or label (movement 2).
   */
  protected int m_AttachedIndex = 0;
  /**
   * The pointer position from the last contains or move; move computes its deltas from it.
   */
  protected Point m_PrevPnt;
  protected double m_Slice;
  protected int m_AnnotationNumber;
  protected int m_Id;
  protected boolean m_ManualLabelPlacementMode = false;
  protected boolean m_LabelPlacementMode = false;
  protected boolean m_LabelSetManually = false;

  public Length2D(Stroke stroke, Color color, boolean limitCheck, double pixelSize, String moduleKey)
  {
    m_Stroke = stroke;
    m_Color = color;
    m_LimitCheck = limitCheck;
    m_PixelSize = pixelSize;
    m_ModuleKey = moduleKey;
  }

  // ------------------------------------------------------------------ building

  /**
   * Adds a point given in mirrored slice pixels (wDir/hDir -1 mirror it back).
   */
  public void addPoint(Point pnt, int wDir, int hDir)
  {
    // Mirrors back into slice pixels, e.g. m_XSize 500, pnt.x 120 and wDir -1 give x 380.
    int x = wDir < 0 ? m_XSize - pnt.x : pnt.x;
    int y = hDir < 0 ? m_YSize - pnt.y : pnt.y;
    addPoint(new Point(x, y));
  }

  public void addPoint(Point pnt)
  {
    // A point outside the slice is dropped silently, with no label created.
    if (!pointInLimits(pnt.x, pnt.y))
      return;
    PointProjection pp = new PointProjection(m_CtrlPoints.size(), 10, PointProjection.RECTANGLE, 10);
    pp.set(pnt.x, pnt.y);
    pp.setVisible(true);
    // A point closer than 4 to the previous one, as PointProjection.distance measures it, is
    // ignored. This keeps jitter from adding near-duplicate points.
    if (!m_First && m_CtrlPoints.lastElement().distance(pp) < 4.0)
      return;
    addCtrlPoint(pp, null);
    updateLimits(pnt.x, pnt.y);
  }

  /**
   * Restore path: no limit check and no distance filter; a given label is reused.
   */
  public void addPoint(double x, double y, Label2D lp)
  {
    PointProjection pp = new PointProjection(m_CtrlPoints.size(), 10, PointProjection.RECTANGLE, 10);
    pp.set(x, y);
    pp.setVisible(true);
    addCtrlPoint(pp, lp);
    updateLimits((int) (x + 0.5), (int) (y + 0.5));
  }

  /**
   * Stores the point, ends the previous label's segment at it and starts a new label at it.
   */
  private void addCtrlPoint(PointProjection pp, Label2D lp)
  {
    m_CtrlPoints.add(pp);
    if (m_CtrlPoints.size() > 1)
    {
      Label2D label = m_Labels.isEmpty() ? null : m_Labels.lastElement();
      if (label != null)
        label.setPoint2(pp);
    }
    // The restore path passes an existing label, so its saved placement survives; otherwise a new
    // LENGTH label is numbered by point count.
    Label2D label = lp != null ? lp : new Label2D(Label2D.LENGTH, m_CtrlPoints.size(), m_ModuleKey);
    label.setPoint1(pp);
    // Only the newest label is marked last.
    if (!m_Labels.isEmpty())
      m_Labels.lastElement().setLast(false);
    m_Labels.add(label);
    m_First = false;
  }

  public void replaceLastPnt(Point pnt, int wDir, int hDir)
  {
    // Rubber-band replacement: the first point is never removed, but if the new point is rejected
    // by limits or distance, the shape ends up one point shorter.
    removeLast();
    addPoint(pnt, wDir, hDir);
  }

  public void replaceLastPnt(Point pnt)
  {
    removeLast();
    addPoint(pnt);
  }

  private void removeLast()
  {
    if (m_CtrlPoints.size() > 1)
    {
      m_CtrlPoints.removeElementAt(m_CtrlPoints.size() - 1);
      m_Labels.removeElementAt(m_Labels.size() - 1);
      // Relies on labels matching points one to one, which holds while drawing; the remaining end
      // label becomes last again.
      m_Labels.lastElement().setLast(true);
      recomputeLimits();
    }
  }

  private void recomputeLimits()
  {
    m_MinX = Integer.MAX_VALUE;
    m_MaxX = Integer.MIN_VALUE;
    m_MinY = Integer.MAX_VALUE;
    m_MaxY = Integer.MIN_VALUE;
    for (PointProjection p : m_CtrlPoints)
    {
      // Adding 0.5 and truncating rounds half up for non-negative coordinates.
      int x = (int) (p.m_X + 0.5), y = (int) (p.m_Y + 0.5);
      m_MinX = Math.min(m_MinX, x);
      m_MaxX = Math.max(m_MaxX, x);
      m_MinY = Math.min(m_MinY, y);
      m_MaxY = Math.max(m_MaxY, y);
    }
  }

  /**
   * Ends the measurement; the label of the last point is dropped since no segment follows it.
   * True when fewer than two points are left, so there is nothing to store.
   */
  public boolean finish()
  {
    // With 3 points and 3 labels, the last label is dropped, leaving 2 labels for 2 segments; with
    // one point nothing is removed and m_Done stays false.
    if (!m_Labels.isEmpty() && m_Labels.size() >= m_CtrlPoints.size() && m_CtrlPoints.size() > 1)
      m_Labels.removeElementAt(m_Labels.size() - 1);
    for (Label2D l : m_Labels)
      l.setLast(false);
    m_Done = m_CtrlPoints.size() > 1;
    // The inverted flag lets the caller discard a measurement that has fewer than two points.
    return !m_Done;
  }

  public boolean done()
  {
    return m_Done;
  }

  public void updateLabelPositions()
  {
    for (Label2D l : m_Labels)
      l.updatePosition();
  }

  public Vector<Point3d> getLabelPositions()
  {
    Vector<Point3d> v = new Vector<Point3d>();
    for (Label2D l : m_Labels)
      v.add(l.getPositionPnt());
    return v;
  }

  // ------------------------------------------------------------------ limits

  protected boolean pointInLimits(int x, int y)
  {
    if (!m_LimitCheck)
      return true;
    return x >= 0 && y >= 0 && x < m_XSize && y < m_YSize;
  }

  /**
   * Widens the bounds to the added point, which is then no longer the first (Angle2D adds its
   * points itself and relies on this).
   */
  protected void updateLimits(int x, int y)
  {
    m_First = false;
    m_MinX = Math.min(m_MinX, x);
    m_MaxX = Math.max(m_MaxX, x);
    m_MinY = Math.min(m_MinY, y);
    m_MaxY = Math.max(m_MaxY, y);
  }

  /**
   * With absolute, (x, y) is a position that must be inside the slice; otherwise it is a shift
   * that must keep the whole shape inside.
   */
  protected boolean movementInLimits(double x, double y, boolean absolute)
  {
    if (absolute)
      return pointInLimits((int) x, (int) y);
    // Shift check example: with m_MinX 5 and dx -6, the left edge would be -1, so the whole shift
    // is refused.
    return m_MinX + x >= 0 && m_MinY + y >= 0 && m_MaxX + x < m_XSize && m_MaxY + y < m_YSize;
  }

  /**
   * Bounding box of the control points, 4 pixels wider on each side; null without points.
   */
  protected void defineBounds()
  {
    if (m_CtrlPoints.isEmpty())
    {
      m_Bounds = null;
      return;
    }
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    for (PointProjection p : m_CtrlPoints)
    {
      minX = Math.min(minX, p.m_X);
      minY = Math.min(minY, p.m_Y);
      maxX = Math.max(maxX, p.m_X);
      maxY = Math.max(maxY, p.m_Y);
    }
    // Example: points spanning (10,20) to (30,25) give the rectangle (6,16,28,13).
    m_Bounds = new Rectangle((int) minX - 4, (int) minY - 4, (int) (maxX - minX) + 8, (int) (maxY - minY) + 8);
  }

  /**
   * Slice point to screen point, mirrored by wDir/hDir.
   */
  protected Point convertPnt(int wDir, int hDir, double scale, PointProjection p)
  {
    // Mirrors first, then scales and rounds, e.g. m_XSize 500, m_X 100, wDir -1 and scale 2 give x
    // 800.
    double x = wDir < 0 ? m_XSize - p.m_X : p.m_X;
    double y = hDir < 0 ? m_YSize - p.m_Y : p.m_Y;
    return new Point((int) (x * scale + 0.5), (int) (y * scale + 0.5));
  }

  /**
   * Label position to screen point; a mirrored label is moved by the text size so that the text
   * stays on the same side.
   */
  protected Point convertPnt(int wDir, int hDir, double scale, Label2D l, int textW, int textH)
  {
    double x = wDir < 0 ? m_XSize - l.m_X : l.m_X;
    double y = hDir < 0 ? m_YSize - l.m_Y : l.m_Y;
    return new Point((int) (x * scale + 0.5), (int) (y * scale + 0.5));
  }

  // ------------------------------------------------------------------ hit test and moving

  public boolean contains(Point p, double scale, int imageHeight)
  {
    return contains(p, scale, imageHeight, 1, 1);
  }

  public boolean contains(Point p, double scale, int imageHeight, int wDir, int hDir)
  {
    boolean hit = false;
    Point pnt = new Point(p.x, p.y);
    // Mirrors the screen point back so handles can be tested in unmirrored screen space.
    if (wDir < 0)
      pnt.x = (int) (m_XSize * scale) - p.x;
    if (hDir < 0)
      pnt.y = (int) (m_YSize * scale) - p.y;
    // The loop does not break, so where handles overlap, the last one hit is grabbed.
    for (PointProjection pp : m_CtrlPoints)
      if (pp.contains(pnt, scale, imageHeight))
      {
        m_AttachedIndex = pp.getIndex();
        m_Movement = 1;
        hit = true;
      }
    // Labels are tested only when no handle was hit, so handles take priority.
    if (!hit)
      for (int i = 0; i < m_Labels.size(); i++)
        if (m_Labels.get(i).contains(p, scale, imageHeight))
        {
          m_AttachedIndex = i;
          m_Movement = 2;
          hit = true;
        }
    // Converts to slice pixels, with imageHeight added to y as a row offset.
    Point q = new Point((int) (pnt.x / scale), (int) (pnt.y / scale) + imageHeight);
    if (!hit)
    {
      defineBounds();
      if (m_Bounds == null)
        return false;
      // A line hit needs q inside the padded bounds and within tol of a segment; tol is 4/scale +
      // 2, e.g. 4 pixels at scale 2. The floor on scale avoids dividing by zero.
      if (m_Bounds.contains(q.getX(), q.getY()) && nearLine(q, 4.0 / Math.max(scale, 1e-6) + 2))
      {
        m_Movement = 0;
        hit = true;
      }
    }
    if (hit)
    {
      // The grab point becomes the base for the first delta in move.
      m_PrevPnt = q;
      m_Attached = true;
    }
    return hit;
  }

  private boolean nearLine(Point q, double tol)
  {
    for (int i = 1; i < m_CtrlPoints.size(); i++)
    {
      PointProjection a = m_CtrlPoints.get(i - 1), b = m_CtrlPoints.get(i);
      if (java.awt.geom.Line2D.ptSegDist(a.m_X, a.m_Y, b.m_X, b.m_Y, q.x, q.y) <= tol)
        return true;
    }
    return false;
  }

  @Override
  public void move(Point currPnt)
  {
    // A first call or an unchanged point only records the position.
    if (m_PrevPnt == null || currPnt.equals(m_PrevPnt))
    {
      m_PrevPnt = currPnt;
      return;
    }
    double dx = currPnt.getX() - m_PrevPnt.getX();
    double dy = currPnt.getY() - m_PrevPnt.getY();
    if (m_Movement == 0)
    {
      // Bounds, points and labels shift together. A refused shift still updates m_PrevPnt below,
      // so the next delta starts from the current pointer.
      if (!m_LimitCheck || movementInLimits(dx, dy, false))
      {
        m_MinX += dx;
        m_MaxX += dx;
        m_MinY += dy;
        m_MaxY += dy;
        for (PointProjection pp : m_CtrlPoints)
          pp.set(pp.m_X + dx, pp.m_Y + dy);
        for (Label2D l : m_Labels)
          l.set(l.m_X + dx, l.m_Y + dy);
        m_Moved = true;
      }
    }
    else if (m_Movement == 1)
    {
      // For a single point, the pointer's absolute position is checked, not the moved point.
      if (!m_LimitCheck || movementInLimits(currPnt.getX(), currPnt.getY(), true))
      {
        PointProjection pp = m_CtrlPoints.get(m_AttachedIndex);
        pp.set(pp.m_X + dx, pp.m_Y + dy);
        recomputeLimits();
        // Point i is point1 of label i and point2 of label i-1, so both labels follow the moved
        // point.
        if (m_AttachedIndex < m_Labels.size())
          m_Labels.get(m_AttachedIndex).setPoint1(pp);
        if (m_AttachedIndex > 0 && m_AttachedIndex - 1 < m_Labels.size())
          m_Labels.get(m_AttachedIndex - 1).setPoint2(pp);
        m_Moved = true;
      }
    }
    else if (m_Movement == 2 && m_AttachedIndex < m_Labels.size())
    {
      // Moving a label sets m_TextMove and m_LabelSetManually but not m_Moved.
      Label2D l = m_Labels.get(m_AttachedIndex);
      l.set(l.m_X + dx, l.m_Y + dy);
      m_TextMove = true;
      m_LabelSetManually = true;
    }
    m_PrevPnt = currPnt;
  }

  @Override
  public void move(Point pt, int width, int height)
  {
    move(pt);
  }

  @Override
  public PointProjection getAttachedPoint()
  {
    if (m_CtrlPoints.isEmpty())
      return null;
    // A grabbed label reports its index point, and a whole-shape grab reports the first point.
    if (m_Movement == 2 && m_AttachedIndex < m_Labels.size())
      return m_Labels.get(m_AttachedIndex).getIndexPoint();
    if (m_Movement == 0)
      return m_CtrlPoints.get(0);
    return m_CtrlPoints.get(Math.min(m_AttachedIndex, m_CtrlPoints.size() - 1));
  }

  // ------------------------------------------------------------------ drawing

  public void drawOnImage(Graphics2D g2d, boolean print, double scale, boolean color, boolean mirrored)
  {
    drawOnImage(g2d, 1, 1, print, scale, color, mirrored);
  }

  public void drawOnImage(BufferedImage image, boolean print, double scale, boolean color, boolean mirrored)
  {
    Graphics2D g = image.createGraphics();
    drawOnImage(g, 1, 1, print, scale, color, mirrored);
    g.dispose();
  }

  public void drawOnImage(BufferedImage image, int wDir, int hDir, boolean print, double scale, boolean color, boolean mirrored)
  {
    Graphics2D g = image.createGraphics();
    drawOnImage(g, wDir, hDir, print, scale, color, mirrored);
    g.dispose();
  }

  /**
   * Draws the segments, the handles while active and one length label per finished segment.
   */
  public void drawOnImage(Graphics2D g2d, int wDir, int hDir, boolean print, double scale, boolean color, boolean mirrored)
  {
    // Printing ignores the given scale and uses the panel's print scale.
    if (print)
      scale = SlicePanel.m_PrintScale;
    if (m_CtrlPoints.isEmpty())
      return;
    try
    {
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      Font f = g2d.getFont();
      g2d.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_MeasurementLabelSize));
      g2d.setStroke(m_Stroke);
      Point p1 = convertPnt(wDir, hDir, scale, m_CtrlPoints.get(0));
      for (int i = 1; i < m_CtrlPoints.size(); i++)
      {
        Point p2 = convertPnt(wDir, hDir, scale, m_CtrlPoints.get(i));
        // Without colour everything is white. While drawing or active, the edit colour is used;
        // otherwise lineColor picks it.
        g2d.setColor(!color ? Color.WHITE : (m_Done && !m_Activated) ? lineColor(p1, p2) : m_EditColor);
        g2d.drawLine(p1.x, p1.y, p2.x, p2.y);
        p1 = p2;
      }
      if (m_Activated && !print)
      {
        for (int i = 0; i < m_CtrlPoints.size(); i++)
        {
          PointProjection cp = m_CtrlPoints.get(i);
          if (!cp.isVisible())
            continue;
          Point p = convertPnt(wDir, hDir, scale, cp);
          Shape shape = cp.getShape(p.x, p.y);
          g2d.setColor(Color.BLACK);
          g2d.setStroke(new BasicStroke(2.5F));
          g2d.draw(shape);
          // On a whole-shape grab every handle turns red; on a point grab only the grabbed handle
          // does.
          g2d.setColor(m_Attached && (m_Movement == 0 || (m_Movement == 1 && i == m_AttachedIndex)) ? m_AttachedColor : m_PntColor);
          g2d.setStroke(new BasicStroke(1.5F));
          g2d.draw(shape);
        }
      }
      // Labels are drawn only for segments with both ends, so the end label of an unfinished
      // measurement stays hidden.
      for (int i = 0; i < m_Labels.size() && i + 1 < m_CtrlPoints.size(); i++)
      {
        Label2D l = m_Labels.get(i);
        String s = m_ValueFormat.format(segmentLength(i)) + " mm";
        Rectangle2D r = g2d.getFontMetrics().getStringBounds(s, g2d);
        Point p = convertPnt(wDir, hDir, scale, l, (int) r.getWidth(), (int) r.getHeight());
        // Centres the text horizontally on the label position and vertically by half the ascent.
        p.x = (int) (p.x - r.getWidth() / 2.0 + 0.5);
        p.y = (int) (p.y + g2d.getFontMetrics().getAscent() / 2.0 - 2.0 + 0.5);
        // The stored rectangle, padded by a few pixels, is what the label gets for hit testing.
        l.setDrawRect(new Rectangle(p.x - 3, p.y - g2d.getFontMetrics().getAscent() + 1, (int) r.getWidth() + 5, (int) r.getHeight()));
        g2d.setColor(Color.BLACK);
        // Draws a black copy offset by one pixel as a shadow under the text.
        g2d.drawString(s, p.x + 1, p.y + 1);
        g2d.setColor((m_Attached && m_Movement == 2 && m_AttachedIndex == i) ? m_AttachedColor : (color ? m_TextColor : Color.WHITE));
        g2d.drawString(s, p.x, p.y);
      }
      g2d.setFont(f);
    }
    catch (Exception e)
    {
      // After an exception the font set above is not restored, since the reset is skipped.
      RxLogWriter.LOG.catching(e);
    }
  }

  private Color lineColor(Point p1, Point p2)
  {
    if (!m_OrientationColorOn)
      return m_Color;
    // Horizontal and vertical are judged on rounded screen points, so only exactly level or
    // upright segments get orientation colours.
    if (p1.y == p2.y && m_HorizontalColor != null)
      return m_HorizontalColor;
    if (p1.x == p2.x && m_VerticalColor != null)
      return m_VerticalColor;
    return m_Color;
  }

  // ------------------------------------------------------------------ values

  /**
   * Length of segment i in mm.
   */
  public double segmentLength(int i)
  {
    PointProjection a = m_CtrlPoints.get(i), b = m_CtrlPoints.get(i + 1);
    // Example: (0,0) to (3,4) with pixel size 0.2 gives 5 × 0.2 = 1.0 mm.
    return Math.hypot(b.m_X - a.m_X, b.m_Y - a.m_Y) * m_PixelSize;
  }

  /**
   * Total length in mm.
   */
  public double length()
  {
    double sum = 0;
    for (int i = 0; i + 1 < m_CtrlPoints.size(); i++)
      sum += segmentLength(i);
    return sum;
  }

  @Override
  public String getValue()
  {
    if (m_CtrlPoints.size() > 1)
      m_Value = m_ValueFormat.format(length());
    return m_Value;
  }

  public void setValue(String value)
  {
    m_Value = value;
  }

  @Override
  public int getType()
  {
    return Model2D.LENGTH;
  }

  /**
   * The control points as (x, y, plane distance).
   */
  public Vector<Point3d> getCtrlPnts()
  {
    Vector<Point3d> v = new Vector<Point3d>();
    for (PointProjection p : m_CtrlPoints)
      v.add(new Point3d(p.m_X, p.m_Y, p.m_Z));
    return v;
  }

  public int getCtrlCnt()
  {
    return m_CtrlPoints.size();
  }

  public double getSlice()
  {
    return m_Slice;
  }

  public void setSlice(double slice)
  {
    m_Slice = slice;
  }

  public String getModuleKey()
  {
    return m_ModuleKey;
  }

  public void setEditColor(Color c)
  {
    m_EditColor = c;
  }

  public void setHorizontalColor(Color c)
  {
    m_HorizontalColor = c;
  }

  public void setVerticalColor(Color c)
  {
    m_VerticalColor = c;
  }

  public void setOrientationColorOn(boolean on)
  {
    m_OrientationColorOn = on;
  }

  public void setManualLabelPlacementMode(boolean on)
  {
    m_ManualLabelPlacementMode = on;
  }

  public boolean isLabelPlacementMode()
  {
    return m_LabelPlacementMode;
  }

  public void setLabelPlacementMode(boolean on)
  {
    m_LabelPlacementMode = on;
  }

  /**
   * True while the finished measurement waits for its label to be placed by hand.
   */
  public boolean isLabelPlacement()
  {
    // True only when both the manual mode and the current placement flag are on.
    return m_ManualLabelPlacementMode && m_LabelPlacementMode;
  }

  public boolean labelIsSetManually()
  {
    return m_LabelSetManually;
  }

  public boolean stored()
  {
    return m_Stored;
  }

  public void setStored(boolean stored)
  {
    m_Stored = stored;
  }

  public void setAnnotationNumber(int number)
  {
    m_AnnotationNumber = number;
  }

  @Override
  public int getAnnotationNumber()
  {
    return m_AnnotationNumber;
  }

  public void setId(int id)
  {
    m_Id = id;
  }

  @Override
  public int getId()
  {
    return m_Id;
  }

  @Override
  public boolean moved()
  {
    return m_Moved;
  }

  @Override
  public Point2f getTranslation()
  {
    // Moves are applied directly to the points, so the reported translation is always zero.
    return new Point2f(0, 0);
  }

  @Override
  public int getMovement()
  {
    return m_Movement;
  }

  @Override
  public void setActivated(boolean hit)
  {
    m_Activated = hit;
  }

  @Override
  public boolean activated()
  {
    return m_Activated;
  }

  @Override
  public void setAttached(boolean hit)
  {
    m_Attached = hit;
  }

  @Override
  public boolean ctrlPntsSet()
  {
    return m_Done;
  }

  @Override
  public void setCtrlPoints(Vector<PointProjection> pts)
  {
    // Replaces the list as given, without updating labels, limits or m_First.
    m_CtrlPoints = pts;
  }

  @Override
  public void setDataDimensions(int width, int height, int depth)
  {
    m_XSize = width;
    m_YSize = height;
    m_ZSize = depth;
  }

  @Override
  public boolean viewType()
  {
    return false;
  }

  @Override
  public int getMinFrameDistance()
  {
    return 0;
  }

  @Override
  public void setColor(Color color)
  {
    m_Color = color;
  }

  @Override
  public Color getColor()
  {
    return m_Color;
  }

  @Override
  public boolean canScale()
  {
    return false;
  }

  @Override
  public boolean isROI3D()
  {
    return false;
  }
}
