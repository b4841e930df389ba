package torrotor.panoramic;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import sellemex.tools.PointProjection;
import sellemex.types_3d.Model2D;
import torrotor.ui.SlicePanel;

/**
 * Text annotation on a slice (type 5, TEXT): the text is written at its single point. As an
 * arrow (type 6, ARROW) the first point is the tip, the second the place of the text, and a line
 * with an arrow head joins them. Points, limits, moving and hit testing are those of
 * {@link Length2D}; the value is the text instead of a length.
 */
public class Text2D extends Length2D
{
  protected int m_Type;
  protected String m_Text = "";

  public Text2D(Stroke stroke, Color color, boolean limitCheck, double pixelSize, String moduleKey, int type)
  {
    super(stroke, color, limitCheck, pixelSize, moduleKey);
    m_Type = type;
  }

  /**
   * A text has one point, an arrow two; further points replace the last one.
   */
  @Override
  public void addPoint(Point pnt)
  {
    // A text keeps one point and an arrow two; when the maximum is reached the last point is
    // dropped first, so a further click moves the text place instead of being refused.
    int max = m_Type == Model2D.ARROW ? 2 : 1;
    if (m_CtrlPoints.size() >= max)
      m_CtrlPoints.removeElementAt(m_CtrlPoints.size() - 1);
    if (!pointInLimits(pnt.x, pnt.y))
      return;
    addPoint(pnt.x, pnt.y, null);
  }

  @Override
  public void addPoint(double x, double y, Label2D lp)
  {
    PointProjection pp = new PointProjection(m_CtrlPoints.size(), 10, PointProjection.RECTANGLE, 10);
    pp.set(x, y);
    pp.setVisible(true);
    m_CtrlPoints.add(pp);
    // Limits are kept in whole pixels, rounding half up for non-negative coordinates: 3.5 becomes
    // 4.
    updateLimits((int) (x + 0.5), (int) (y + 0.5));
    m_First = false;
    m_Done = m_CtrlPoints.size() >= (m_Type == Model2D.ARROW ? 2 : 1);
  }

  @Override
  public boolean finish()
  {
    // Finishing with no point leaves the annotation undone; an arrow with only its tip counts as
    // done.
    m_Done = !m_CtrlPoints.isEmpty();
    return m_Done;
  }

  @Override
  public String getValue()
  {
    return m_Text;
  }

  @Override
  public void setValue(String value)
  {
    m_Text = value == null ? "" : value;
  }

  @Override
  public int getType()
  {
    return m_Type;
  }

  @Override
  public void updateLabelPositions()
  {
  }

  @Override
  public void drawOnImage(Graphics2D g2d, int wDir, int hDir, boolean print, double scale, boolean color, boolean mirrored)
  {
    // Printing always uses the panel's print scale, whatever scale was passed.
    if (print)
      scale = SlicePanel.m_PrintScale;
    if (m_CtrlPoints.isEmpty())
      return;
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // White when not drawing in colour; the edit colour while the annotation is unfinished or
    // activated.
    Color c = !color ? Color.WHITE : (m_Done && !m_Activated) ? m_Color : m_EditColor;
    Point last = convertPnt(wDir, hDir, scale, m_CtrlPoints.lastElement());
    if (m_Type == Model2D.ARROW && m_CtrlPoints.size() > 1)
    {
      Point tip = convertPnt(wDir, hDir, scale, m_CtrlPoints.get(0));
      g2d.setStroke(m_Stroke);
      g2d.setColor(c);
      g2d.drawLine(tip.x, tip.y, last.x, last.y);
      // Arrow head: two 10 pixel strokes from the tip, 0.4 rad either side of the direction
      // towards the text.
      double a = Math.atan2(last.y - tip.y, last.x - tip.x);
      for (double d : new double[] {-0.4, 0.4})
        g2d.drawLine(tip.x, tip.y, (int) (tip.x + 10 * Math.cos(a + d)), (int) (tip.y + 10 * Math.sin(a + d)));
    }
    Font f = g2d.getFont();
    g2d.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_MeasurementLabelSize));
    Rectangle2D r = g2d.getFontMetrics().getStringBounds(m_Text, g2d);
    // A black copy one pixel down and right acts as a shadow under the coloured text.
    g2d.setColor(Color.BLACK);
    g2d.drawString(m_Text, last.x + 1, last.y + 1);
    g2d.setColor(c);
    g2d.drawString(m_Text, last.x, last.y);
    // drawString puts the baseline at last.y, so the hit box reaches upwards by the string height.
    m_Bounds = new Rectangle(last.x, (int) (last.y - r.getHeight()), (int) r.getWidth(), (int) r.getHeight());
    g2d.setFont(f);
  }
}
