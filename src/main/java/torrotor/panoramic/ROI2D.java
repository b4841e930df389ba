/*
 * Keeps a rectangular or elliptical region as two opposite corner points in slice pixels: the
 * first point added stays fixed and each later one replaces the second, and once both exist the
 * bounds, label position and label text are recomputed. Interaction runs in two steps: contains
 * decides what the pointer grabbed (a corner, the label or the area) and records it in m_Movement,
 * then each move shifts that part by the pointer's change since the previous call. Drawing mirrors
 * through wDir/hDir and scales. Statistics given by setStatistics stay in the label until the area
 * or a corner is moved.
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
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

import sellemex.tools.PointProjection;
import sellemex.types_3d.Model2D;
import torrotor.ui.SlicePanel;

/**
 * Region of interest on a slice: a rectangle (type 7, SQUARE_ROI) or an ellipse (type 8,
 * CIRCLE_ROI) spanned by two opposite corner points in slice pixels. Its label shows width and
 * height in mm and, once {@link #setStatistics} has been called, the grey value statistics of
 * the area. {@link ROI3D} extends it to a box or sphere in the volume.
 */
public class ROI2D implements Model2D
{
  /**
   * Only Model2D.CIRCLE_ROI gives an ellipse in getShape and drawOnImage; every other value draws
   * a rectangle.
   */
  protected int m_Type;
  protected Stroke m_Stroke;
  protected Color m_Color;
  protected Color m_EditColor = Color.YELLOW;
  protected Color m_AttachedColor = Color.RED;
  protected Color m_PntColor = Color.GREEN;
  protected Color m_TextColor = Color.WHITE;
  /**
   * When true, addPoint drops points outside 0..m_XSize-1 by 0..m_YSize-1, and move refuses shifts
   * that leave that range.
   */
  protected boolean m_LimitCheck;
  /**
   * Millimetres per slice pixel, multiplied into the width and height shown in the label.
   */
  protected double m_PixelSize;
  protected String m_ModuleKey;
  protected DecimalFormat m_ValueFormat = new DecimalFormat("0.0");

  /**
   * addPoint keeps at most two entries here: index 0 is the fixed corner, index 1 the one that
   * follows the pointer.
   */
  protected Vector<PointProjection> m_CtrlPoints = new Vector<PointProjection>();
  protected Label2D m_Label;
  /**
   * Default to Integer.MAX_VALUE, so the limit checks pass until setDataDimensions is called.
   */
  protected int m_XSize = Integer.MAX_VALUE;
  protected int m_YSize = Integer.MAX_VALUE;
  protected int m_ZSize = 0;
  /**
   * Integer bounding box of the two corners, filled by updateLimits and used by the limit check of
   * a whole-ROI move.
   */
  protected int m_MinX, m_MaxX, m_MinY, m_MaxY, m_MinZ;

  /**
   * Makes the first addPoint create the label exactly once; setRect sets it again so its existing
   * label is handed back in.
   */
  protected boolean m_First = true;
  protected boolean m_Done = false;
  protected boolean m_Activated = false;
  protected boolean m_Attached = false;
  protected boolean m_Moved = false;
  /**
   * Set once the label has been dragged, after which updateLabelPositions leaves it where the user
   * put it.
   */
  protected boolean m_TextMove = false;
  /** 0 whole ROI, 1 a corner point, 2 the label. */
  protected int m_Movement = 0;
  /**
   * Corner grabbed in contains; move shifts only this one while m_Movement is 1.
   */
  protected int m_AttachedIndex = 0;
  /**
   * Pointer position of the previous step in the slice pixels used by contains; move works on the
   * difference to it.
   */
  protected Point m_PrevPnt;
  protected double m_Slice;
  protected int m_AnnotationNumber;
  protected int m_Id;

  protected double m_Mean, m_Std;
  protected int m_Min, m_Max;
  /**
   * Turned on by setStatistics and off when the area or a corner moves, since the numbers then no
   * longer describe the region.
   */
  protected boolean m_PrintStats = false;
  /**
   * Longest label line, whose width sets the width of the label box.
   */
  protected String m_StrLongest = "";
  protected String m_StrWH = "";
  protected String m_StrMean = "";
  protected String m_StrStd = "";
  protected String m_StrRange = "";
  protected String m_Value = "";

  public ROI2D(Stroke stroke, Color color, boolean limitCheck, double pixelSize, String moduleKey, int type)
  {
    m_Stroke = stroke;
    m_Color = color;
    m_LimitCheck = limitCheck;
    m_PixelSize = pixelSize;
    m_ModuleKey = moduleKey;
    m_Type = type;
  }

  // ------------------------------------------------------------------ building

  public void addPoint(Point pnt, int wDir, int hDir)
  {
    // Flips a mirrored axis around the data size; with m_XSize 500 and wDir negative, x 120
    // becomes 380.
    int x = wDir < 0 ? m_XSize - pnt.x : pnt.x;
    int y = hDir < 0 ? m_YSize - pnt.y : pnt.y;
    addPoint(new Point(x, y));
  }

  /**
   * The first point is the fixed corner; later points replace the opposite corner.
   */
  public void addPoint(Point pnt)
  {
    if (m_LimitCheck && (pnt.x < 0 || pnt.y < 0 || pnt.x >= m_XSize || pnt.y >= m_YSize))
      return;
    addPoint(pnt.x, pnt.y, null);
  }

  public void addPoint(int x, int y)
  {
    addPoint(new Point(x, y));
  }

  public void addPoint(double x, double y, Label2D lp)
  {
    // Index 0 for the first point and 1 for every later one, matching the slot the point ends up
    // in after the replacement below.
    PointProjection pp = new PointProjection(Math.min(m_CtrlPoints.size(), 1), 10, PointProjection.RECTANGLE, 10);
    pp.set(x, y);
    pp.setVisible(true);
    // Removing the second corner keeps the first corner fixed while later points move the opposite
    // one.
    if (m_CtrlPoints.size() >= 2)
      m_CtrlPoints.removeElementAt(1);
    m_CtrlPoints.add(pp);
    if (m_First)
    {
      m_Label = lp != null ? lp : new Label2D(Label2D.TEXT, 1, m_ModuleKey);
      m_First = false;
    }
    // Reached on the second point and on every later replacement, so bounds and label follow each
    // drag.
    if (m_CtrlPoints.size() == 2)
    {
      m_Done = true;
      updateLimits();
      updateLabelPositions();
      updateLabel();
    }
  }

  public void replaceLastPnt(Point pnt, int wDir, int hDir)
  {
    addPoint(pnt, wDir, hDir);
  }

  public void replaceLastPnt(Point pnt)
  {
    addPoint(pnt);
  }

  public boolean done()
  {
    return m_Done;
  }

  public void finish()
  {
    // Only exactly two corners count as finished; with one point the ROI stays unfinished.
    m_Done = m_CtrlPoints.size() == 2;
  }

  protected void updateLimits()
  {
    if (m_CtrlPoints.size() < 2)
      return;
    PointProjection a = m_CtrlPoints.get(0), b = m_CtrlPoints.get(1);
    m_MinX = (int) Math.min(a.m_X, b.m_X);
    m_MaxX = (int) Math.max(a.m_X, b.m_X);
    m_MinY = (int) Math.min(a.m_Y, b.m_Y);
    m_MaxY = (int) Math.max(a.m_Y, b.m_Y);
  }

  /**
   * The label sits at the lower right corner.
   */
  public void updateLabelPositions()
  {
    // Puts the label 4 pixels beyond the lower right corner, but not after the user has dragged
    // it.
    if (m_Label != null && m_CtrlPoints.size() == 2 && !m_TextMove)
      m_Label.set(getX() + getWidth() + 4, getY() + getHeight() + 4);
  }

  /**
   * Geometry part of the label.
   */
  protected String getGeomValue()
  {
    return m_StrWH;
  }

  protected void updateLabel()
  {
    // A 50 by 20 pixel ROI at 0.2 mm per pixel reads "w 10.0 h 4.0 mm", one decimal from
    // m_ValueFormat.
    m_StrWH = "w " + m_ValueFormat.format(getWidth() * m_PixelSize) + " h " + m_ValueFormat.format(getHeight() * m_PixelSize)
        + " mm";
    m_StrLongest = m_StrWH;
    if (m_PrintStats)
    {
      m_StrMean = "Mean " + m_ValueFormat.format(m_Mean);
      m_StrStd = "Std " + m_ValueFormat.format(m_Std);
      m_StrRange = "Range " + m_Min + " .. " + m_Max;
      // Keeps whichever of the statistics lines is longer than the size line, so the drawn box
      // fits all lines.
      for (String s : new String[] {m_StrMean, m_StrStd, m_StrRange})
        if (s.length() > m_StrLongest.length())
          m_StrLongest = s;
    }
  }

  // ------------------------------------------------------------------ geometry

  public double getX()
  {
    // The corners may be stored in any order, so the left edge is the smaller x; with fewer than
    // two points all geometry is 0.
    return m_CtrlPoints.size() < 2 ? 0 : Math.min(m_CtrlPoints.get(0).m_X, m_CtrlPoints.get(1).m_X);
  }

  public double getY()
  {
    return m_CtrlPoints.size() < 2 ? 0 : Math.min(m_CtrlPoints.get(0).m_Y, m_CtrlPoints.get(1).m_Y);
  }

  public double getWidth()
  {
    return m_CtrlPoints.size() < 2 ? 0 : Math.abs(m_CtrlPoints.get(1).m_X - m_CtrlPoints.get(0).m_X);
  }

  public double getHeight()
  {
    return m_CtrlPoints.size() < 2 ? 0 : Math.abs(m_CtrlPoints.get(1).m_Y - m_CtrlPoints.get(0).m_Y);
  }

  /**
   * Sets the ROI to the rectangle (x, y, w, h) in slice pixels.
   */
  public void setRect(double x, double y, double w, double h)
  {
    // Clearing and resetting m_First lets the two addPoint calls rebuild both corners while
    // reusing the current label, and the second call updates bounds and text.
    m_CtrlPoints.clear();
    m_First = true;
    addPoint(x, y, m_Label);
    addPoint(x + w, y + h, m_Label);
  }

  /**
   * The area in slice pixels as a shape.
   */
  public Shape getShape()
  {
    if (m_Type == Model2D.CIRCLE_ROI)
      return new Ellipse2D.Double(getX(), getY(), getWidth(), getHeight());
    return new Rectangle2D.Double(getX(), getY(), getWidth(), getHeight());
  }

  /**
   * The two corners as points with z the slice.
   */
  public Point3d[] getCtrlPoints()
  {
    // z is the ROI's slice, not the z stored in the points.
    Point3d[] p = new Point3d[m_CtrlPoints.size()];
    for (int i = 0; i < p.length; i++)
      p[i] = new Point3d(m_CtrlPoints.get(i).m_X, m_CtrlPoints.get(i).m_Y, m_Slice);
    return p;
  }

  /**
   * The corners in order as stored: each control point followed by the corner between it and the
   * next, so the control points are every second vertex, as the annotation models read them back.
   */
  public Vector<Point3d> getCtrlPnts()
  {
    Vector<Point3d> v = new Vector<Point3d>();
    for (int i = 0; i < m_CtrlPoints.size(); i++)
    {
      // With corners (x0,y0) and (x1,y1) this yields (x0,y0), (x1,y0), (x1,y1), (x0,y1): the four
      // rectangle corners in order, the modulo wrapping back to the first point.
      PointProjection p = m_CtrlPoints.get(i), q = m_CtrlPoints.get((i + 1) % m_CtrlPoints.size());
      v.add(new Point3d(p.m_X, p.m_Y, p.m_Z));
      v.add(new Point3d(q.m_X, p.m_Y, p.m_Z));
    }
    return v;
  }

  protected boolean m_Stored = false;

  public boolean stored()
  {
    return m_Stored;
  }

  public void setStored(boolean stored)
  {
    m_Stored = stored;
  }

  /**
   * Leader line between the label rectangle r and edge number segment (pA[segment] to
   * pB[segment]) of the shape: [0] the point on the label's border, [1] the point of the edge
   * nearest to the label centre.
   */
  protected java.awt.Point[] getMinPoints(Rectangle2D r, javax.vecmath.Vector2d[] pA, javax.vecmath.Vector2d[] pB, int segment)
  {
    javax.vecmath.Vector2d a = pA[segment], b = pB[segment];
    if (a == null || b == null)
      return null;
    double cx = r.getCenterX(), cy = r.getCenterY();
    double dx = b.x - a.x, dy = b.y - a.y, len2 = dx * dx + dy * dy;
    // Projects the label centre onto the edge, t clamped to 0..1 so the foot stays on the segment;
    // a zero-length edge takes its start point.
    double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((cx - a.x) * dx + (cy - a.y) * dy) / len2));
    double ex = a.x + t * dx, ey = a.y + t * dy;
    // Clamps the edge point into the label rectangle: for edge (0,0)-(10,0), centre (5,8) and a
    // label spanning y 6..10, the edge point is (5,0) and the label point (5,6).
    double lx = Math.max(r.getMinX(), Math.min(r.getMaxX(), ex)), ly = Math.max(r.getMinY(), Math.min(r.getMaxY(), ey));
    return new java.awt.Point[] {new java.awt.Point((int) lx, (int) ly), new java.awt.Point((int) ex, (int) ey)};
  }

  public Vector<Point3d> getLabelPositions()
  {
    Vector<Point3d> v = new Vector<Point3d>();
    if (m_Label != null)
      v.add(m_Label.getPositionPnt());
    return v;
  }

  // ------------------------------------------------------------------ statistics

  public void setStatistics(double mean, double std, int min, int max)
  {
    m_Mean = mean;
    m_Std = std;
    m_Min = min;
    m_Max = max;
    // Enables the statistics lines and rebuilds the label text at once so their width is known for
    // drawing.
    m_PrintStats = true;
    updateLabel();
  }

  public double getMean()
  {
    return m_Mean;
  }

  public double getStd()
  {
    return m_Std;
  }

  public int getMin()
  {
    return m_Min;
  }

  public int getMax()
  {
    return m_Max;
  }

  // ------------------------------------------------------------------ hit test and move

  public boolean contains(Point p, double scale, int imageHeight)
  {
    return contains(p, scale, imageHeight, 1, 1);
  }

  public boolean contains(Point p, double scale, int imageHeight, int wDir, int hDir)
  {
    boolean hit = false;
    Point pnt = new Point(p.x, p.y);
    // Undoes the mirroring in screen pixels so the corner handles can be tested at their stored
    // positions.
    if (wDir < 0)
      pnt.x = (int) (m_XSize * scale) - p.x;
    if (hDir < 0)
      pnt.y = (int) (m_YSize * scale) - p.y;
    // The loop does not stop at the first hit, so when both handles overlap the pointer the second
    // corner is grabbed.
    for (int i = 0; i < m_CtrlPoints.size(); i++)
      if (m_CtrlPoints.get(i).contains(pnt, scale, imageHeight))
      {
        m_AttachedIndex = i;
        m_Movement = 1;
        hit = true;
      }
    // The label is tested with the unmirrored point p and only when no corner was hit.
    if (!hit && m_Label != null && m_Label.contains(p, scale, imageHeight))
    {
      m_Movement = 2;
      hit = true;
    }
    // Screen point divided by scale, with imageHeight added to y; it is tested against the area
    // and becomes the start point for move.
    Point q = new Point((int) (pnt.x / scale), (int) (pnt.y / scale) + imageHeight);
    // The area only counts once the ROI is finished, and corners and label take priority over it.
    if (!hit && m_Done && getShape().contains(q.getX(), q.getY()))
    {
      m_Movement = 0;
      hit = true;
    }
    if (hit)
    {
      m_PrevPnt = q;
      m_Attached = true;
    }
    return hit;
  }

  @Override
  public void move(Point currPnt)
  {
    // The first move without a start point only records the position.
    if (m_PrevPnt == null)
    {
      m_PrevPnt = currPnt;
      return;
    }
    double dx = currPnt.getX() - m_PrevPnt.getX();
    double dy = currPnt.getY() - m_PrevPnt.getY();
    if (m_Movement == 0)
    {
      // All-or-nothing: if any edge of the shifted bounding box would leave the data, the ROI does
      // not move at all.
      boolean ok = !m_LimitCheck || (m_MinX + dx >= 0 && m_MinY + dy >= 0 && m_MaxX + dx < m_XSize && m_MaxY + dy < m_YSize);
      if (ok)
      {
        for (PointProjection pp : m_CtrlPoints)
          pp.set(pp.m_X + dx, pp.m_Y + dy);
        if (m_Label != null)
          m_Label.set(m_Label.m_X + dx, m_Label.m_Y + dy);
        m_Moved = true;
        m_PrintStats = false;
      }
    }
    else if (m_Movement == 1)
    {
      // For a corner the new pointer position is checked, not the shifted corner.
      if (!m_LimitCheck || (currPnt.x >= 0 && currPnt.y >= 0 && currPnt.x < m_XSize && currPnt.y < m_YSize))
      {
        PointProjection pp = m_CtrlPoints.get(m_AttachedIndex);
        pp.set(pp.m_X + dx, pp.m_Y + dy);
        m_Moved = true;
        m_PrintStats = false;
      }
    }
    else if (m_Movement == 2 && m_Label != null)
    {
      m_Label.set(m_Label.m_X + dx, m_Label.m_Y + dy);
      m_TextMove = true;
    }
    // Runs after every kind of move so the bounds and the size text match the corners.
    updateLimits();
    updateLabel();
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
    // The grabbed corner while a corner is dragged, otherwise the fixed first corner.
    if (m_Movement == 1)
      return m_CtrlPoints.get(m_AttachedIndex);
    return m_CtrlPoints.get(0);
  }

  // ------------------------------------------------------------------ drawing

  public void drawOnImage(BufferedImage image, int wDir, int hDir, boolean print, double scale, boolean color, boolean mirrored)
  {
    Graphics2D g = image.createGraphics();
    drawOnImage(g, wDir, hDir, print, scale, color, mirrored);
    g.dispose();
  }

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

  /**
   * Draws the outline, the corner handles while active and the label lines.
   */
  public void drawOnImage(Graphics2D g2d, int wDir, int hDir, boolean print, double scale, boolean color, boolean mirrored)
  {
    // Printing always uses the fixed print scale and ignores the given one.
    if (print)
      scale = SlicePanel.m_PrintScale;
    if (m_CtrlPoints.size() < 2)
      return;
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // Mirroring moves the left edge: m_XSize 500, x 100 and width 50 give 350.
    double x = wDir < 0 ? m_XSize - getX() - getWidth() : getX();
    double y = hDir < 0 ? m_YSize - getY() - getHeight() : getY();
    Shape s = m_Type == Model2D.CIRCLE_ROI ? new Ellipse2D.Double(x * scale, y * scale, getWidth() * scale, getHeight() * scale)
        : new Rectangle2D.Double(x * scale, y * scale, getWidth() * scale, getHeight() * scale);
    g2d.setStroke(m_Stroke);
    // White when colour is off, the ROI's colour once finished and not active, the edit colour
    // while it is built or selected.
    g2d.setColor(!color ? Color.WHITE : (m_Done && !m_Activated) ? m_Color : m_EditColor);
    g2d.draw(s);
    if (m_Activated && !print)
      for (int i = 0; i < m_CtrlPoints.size(); i++)
      {
        PointProjection pp = m_CtrlPoints.get(i);
        double px = wDir < 0 ? m_XSize - pp.m_X : pp.m_X, py = hDir < 0 ? m_YSize - pp.m_Y : pp.m_Y;
        Shape h = pp.getShape(px * scale, py * scale);
        // Red for the grabbed corner, or for both corners while the whole ROI is dragged.
        g2d.setColor(m_Attached && (m_Movement == 0 || i == m_AttachedIndex) ? m_AttachedColor : m_PntColor);
        g2d.setStroke(new BasicStroke(1.5F));
        g2d.draw(h);
      }
    if (m_Label != null)
    {
      Font f = g2d.getFont();
      g2d.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_MeasurementLabelSize));
      double lx = wDir < 0 ? m_XSize - m_Label.m_X : m_Label.m_X, ly = hDir < 0 ? m_YSize - m_Label.m_Y : m_Label.m_Y;
      int tx = (int) (lx * scale), ty = (int) (ly * scale);
      int lh = g2d.getFontMetrics().getHeight();
      Vector<String> lines = new Vector<String>();
      lines.add(getGeomValue());
      if (m_PrintStats)
      {
        lines.add(m_StrMean);
        lines.add(m_StrStd);
        lines.add(m_StrRange);
      }
      int w = g2d.getFontMetrics().stringWidth(m_StrLongest);
      // The box reaches one line height above the baseline and fits the longest line plus a 3
      // pixel margin on each side.
      m_Label.setDrawRect(new Rectangle(tx - 3, ty - lh, w + 6, lh * lines.size() + 4));
      for (int i = 0; i < lines.size(); i++)
      {
        g2d.setColor(Color.BLACK);
        // A black copy one pixel down and right makes the text readable on bright image areas.
        g2d.drawString(lines.get(i), tx + 1, ty + i * lh + 1);
        g2d.setColor(color ? m_TextColor : Color.WHITE);
        g2d.drawString(lines.get(i), tx, ty + i * lh);
      }
      g2d.setFont(f);
    }
  }

  // ------------------------------------------------------------------ Model2D and accessors

  @Override
  public int getType()
  {
    return m_Type;
  }

  @Override
  public String getValue()
  {
    // Only the size text; the statistics lines are not part of the value.
    m_Value = getGeomValue();
    return m_Value;
  }

  public void setValue(String value)
  {
    m_Value = value;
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
    // Stores the given vector and updates the bounds, but neither the label nor m_Done.
    m_CtrlPoints = pts;
    updateLimits();
  }

  @Override
  public void setDataDimensions(int width, int height, int depth)
  {
    // These sizes are the limits for the limit check and the axes around which mirroring flips.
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
    return true;
  }

  @Override
  public boolean isROI3D()
  {
    return false;
  }
}
