package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.util.Vector;

import javax.vecmath.Point3d;

import sellemex.types_3d.Constant3D;

/**
 * One plane of a free region: a closed polygon drawn by hand on a slice of one module. The
 * planes of several slices are grown into a 3D region (AnnotationModel.growFreeRegion), so the
 * points are kept in volume voxel coordinates: sagittal slices are x planes (x = slice, y and z
 * from the slice point), coronal ones y planes and axial ones z planes.
 */
public class FreeROI2D
{
  private Stroke m_Stroke;
  private Color m_Color;
  private Color m_EditColor = Color.YELLOW;
  private boolean m_LimitCheck;
  private double m_PixelSize;
  private String m_ModuleKey;
  private Integer m_Key;
  /**
   * Both start at Integer.MAX_VALUE, so until setDataDimensions is called the limit check only
   * rejects negative coordinates.
   */
  private int m_Width = Integer.MAX_VALUE, m_Height = Integer.MAX_VALUE;

  /** Points in slice pixels, in drawing order. */
  private Vector<Point> m_SlicePoints = new Vector<Point>();
  private int m_Slice;
  private boolean m_Done = false;
  private boolean m_Activated = false;
  private boolean m_Attached = false;
  private boolean m_Moved = false;
  private Point m_PrevPnt;
  private int m_Dx, m_Dy;

  public FreeROI2D(Stroke stroke, Color color, boolean limitCheck, double pixelSize, String moduleKey, Integer key)
  {
    m_Stroke = stroke;
    m_Color = color;
    m_LimitCheck = limitCheck;
    m_PixelSize = pixelSize;
    m_ModuleKey = moduleKey;
    m_Key = key;
    // Without a key the slice stays 0 until the first accepted addPoint sets it.
    if (key != null)
      m_Slice = key.intValue();
  }

  public Integer getKey()
  {
    return m_Key;
  }

  public void setDataDimensions(int width, int height, int depth)
  {
    m_Width = width;
    m_Height = height;
  }

  public void setEditColor(Color c)
  {
    m_EditColor = c;
  }

  /**
   * Adds a slice point; points outside the slice are dropped when the limit check is on.
   */
  public void addPoint(int x, int y, int slice)
  {
    if (m_Done)
      return;
    if (m_LimitCheck && (x < 0 || y < 0 || x >= m_Width || y >= m_Height))
      return;
    // Set only after the limit check, so a rejected point leaves the slice unchanged; all points
    // share the slice of the last accepted one.
    m_Slice = slice;
    // A repeated point would only add a zero-length edge.
    if (!m_SlicePoints.isEmpty() && m_SlicePoints.lastElement().equals(new Point(x, y)))
      return;
    m_SlicePoints.add(new Point(x, y));
  }

  /**
   * Closes the polygon; it needs three points.
   */
  public void finish()
  {
    // With fewer than three points the polygon stays open, and addPoint keeps accepting points.
    m_Done = m_SlicePoints.size() >= 3;
  }

  public boolean done()
  {
    return m_Done;
  }

  private Polygon polygon()
  {
    Polygon p = new Polygon();
    for (Point s : m_SlicePoints)
      p.addPoint(s.x, s.y);
    return p;
  }

  /**
   * True when the screen point (scaled by scale, shifted by minY rows) lies inside the polygon.
   */
  public boolean contains(Point pnt, double scale, int minY)
  {
    // Screen to slice pixels: divide by scale, then add minY rows; e.g. scale 2, point (10, 20),
    // minY 5 gives (5, 15).
    Point q = new Point((int) (pnt.x / scale), (int) (pnt.y / scale) + minY);
    // Only a finished polygon can be hit; a hit stores the point so the next move starts from it.
    boolean in = m_Done && polygon().contains(q);
    if (in)
      m_PrevPnt = q;
    return in;
  }

  public void setActivated(boolean on)
  {
    m_Activated = on;
  }

  public boolean isAttached()
  {
    return m_Attached;
  }

  public void setAttached(boolean on)
  {
    m_Attached = on;
  }

  /**
   * Drags the finished polygon by the slice pixels between the previous and this point.
   */
  public void move(Point pnt, int wDir, int hDir)
  {
    // The first call only records the start of the drag.
    if (m_PrevPnt == null)
    {
      m_PrevPnt = pnt;
      return;
    }
    // A direction of -1 reverses the drag for a mirrored view.
    int dx = (pnt.x - m_PrevPnt.x) * wDir, dy = (pnt.y - m_PrevPnt.y) * hDir;
    Polygon p = polygon();
    java.awt.Rectangle b = p.getBounds();
    // The whole bounding box must stay inside the slice; otherwise the step is dropped, but
    // m_PrevPnt still advances, so that motion is lost rather than deferred.
    if (!m_LimitCheck || (b.x + dx >= 0 && b.y + dy >= 0 && b.x + b.width + dx < m_Width && b.y + b.height + dy < m_Height))
    {
      for (Point s : m_SlicePoints)
        s.translate(dx, dy);
      m_Dx += dx;
      m_Dy += dy;
      // Net offset since the last updateMovement; dragging back to the start clears the flag.
      m_Moved = m_Dx != 0 || m_Dy != 0;
    }
    m_PrevPnt = pnt;
  }

  public boolean moved()
  {
    return m_Moved;
  }

  /**
   * Accepts the movement made so far.
   */
  public void updateMovement()
  {
    // The points were already translated; only the accumulated offset is reset.
    m_Dx = 0;
    m_Dy = 0;
    m_Moved = false;
  }

  private Point3d toVoxel(double x, double y)
  {
    if (Constant3D.sagittalModule(m_ModuleKey))
      return new Point3d(m_Slice, x, y);
    if (Constant3D.coronalModule(m_ModuleKey))
      return new Point3d(x, m_Slice, y);
    return new Point3d(x, y, m_Slice);
  }

  /**
   * The drawn points in voxel coordinates.
   */
  public Vector<Point3d> getCtrlPnts()
  {
    Vector<Point3d> v = new Vector<Point3d>();
    for (Point s : m_SlicePoints)
      v.add(toVoxel(s.x, s.y));
    return v;
  }

  /**
   * Every voxel along the closed outline, one voxel apart.
   */
  public Vector<Point3d> getPoints()
  {
    Vector<Point3d> v = new Vector<Point3d>();
    int n = m_SlicePoints.size();
    for (int i = 0; i < n; i++)
    {
      Point a = m_SlicePoints.get(i), b = m_SlicePoints.get((i + 1) % n);
      // The larger axis difference keeps samples at most one voxel apart; e.g. (0,0) to (3,1)
      // gives 3 steps: (0,0), (1,0), (2,1). The end point is left to the next edge, and the last
      // edge wraps to the first point.
      int steps = Math.max(Math.abs(b.x - a.x), Math.abs(b.y - a.y));
      // A zero-length edge still emits its start point once.
      for (int k = 0; k < Math.max(1, steps); k++)
      {
        double t = steps == 0 ? 0 : k / (double) steps;
        v.add(toVoxel(Math.round(a.x + t * (b.x - a.x)), Math.round(a.y + t * (b.y - a.y))));
      }
    }
    return v;
  }

  private int bound(int axis, boolean max)
  {
    // With no points, the min bounds return Integer.MAX_VALUE and the max bounds
    // Integer.MIN_VALUE.
    int r = max ? Integer.MIN_VALUE : Integer.MAX_VALUE;
    for (Point3d p : getCtrlPnts())
    {
      int c = (int) (axis == 0 ? p.x : axis == 1 ? p.y : p.z);
      r = max ? Math.max(r, c) : Math.min(r, c);
    }
    return r;
  }

  public int getMinX()
  {
    return bound(0, false);
  }

  public int getMaxX()
  {
    return bound(0, true);
  }

  public int getMinY()
  {
    return bound(1, false);
  }

  public int getMaxY()
  {
    return bound(1, true);
  }

  public int getMinZ()
  {
    return bound(2, false);
  }

  public int getMaxZ()
  {
    return bound(2, true);
  }

  public int getSlice()
  {
    return m_Slice;
  }

  public String getModuleKey()
  {
    return m_ModuleKey;
  }

  public Color getColor()
  {
    return m_Color;
  }

  /**
   * Draws the polygon (open while drawing, closed when done) in screen coordinates.
   */
  public void drawOnImage(Graphics2D g2, boolean drag, boolean print, boolean color, double scale)
  {
    if (m_SlicePoints.isEmpty())
      return;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    Path2D.Double path = new Path2D.Double();
    for (int i = 0; i < m_SlicePoints.size(); i++)
    {
      Point s = m_SlicePoints.get(i);
      if (i == 0)
        path.moveTo(s.x * scale, s.y * scale);
      else
        path.lineTo(s.x * scale, s.y * scale);
    }
    if (m_Done)
      path.closePath();
    g2.setStroke(m_Stroke != null ? m_Stroke : new BasicStroke(1));
    // White when colour is off; the edit colour while drawing or activated.
    g2.setColor(!color ? Color.WHITE : (m_Done && !m_Activated) ? m_Color : m_EditColor);
    g2.draw(path);
  }
}
