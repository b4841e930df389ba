/*
 * Draws a circular HU chart for an axial view: six gray reference rings labeled 0 to 2500 in steps
 * of 500, a translucent polygon whose radius in each angular sector follows one entry of the array
 * passed to setHUValues, and optional filled pseudo-color rings underneath. setScale turns the
 * panel size and zoom factor into m_ScaleFactor, m_Xoffset and m_Yoffset, and every paint method
 * maps its model coordinates through those three fields. The wheel listener from setZoomMode
 * changes the zoom center and factor, then calls setScale and repaint. setHUValues must run before
 * the first paint that is not in error state, because paintCursors reads the length of m_MeanOut;
 * errorState swaps the chart for a red message until setHUValues is called again.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JPanel;
import javax.vecmath.Point2d;

import torrotor.module.ImageController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;

import sellemex.math.RxVector3;
import sellemex.tools.PointProjection;
import sellemex.types_3d.Model2D;

public class HUAxialGraphPanel extends JPanel {

    private RxVector3 m_UnitHeight;

    /** Metrical size of panels */
    private RxVector3 m_UnitWidth,   /**left upper corner of the panel*/
            m_Corner;
    private RxVector3 m_UnitDepth;
    protected int m_Width,	/**Width of the panel (number of pixels)*/
            m_Height;	/**Height of the panel (number of pixels)*/
    private int m_Depth;

    protected int BORDER = 1; // Painting starts 1 px right and below of

    private Object m_Dir;
    protected ImageController m_ImageController;
    protected CubeOrientation m_SliceOrientation;
    protected int m_Slice = 0;		/**Position of the raster in voxel units*/
    protected double m_Thickness;//mm
    protected double m_PixelSize_mm;
    protected double m_ZoomFactor = 1;
    protected Color m_Color;

    protected BufferedImage m_Image;      /**Image of the displayed panel*/
    protected boolean m_GenerationState = true; /**Indicates if the generation thread*/
    protected boolean m_GenerationNeeded = true;

    private volatile boolean regenAbortRequested;

    // Coordinates in points (Point2d) of the spline curve of the axial slice
    // Panoramic slice
    private double[] splineCatmullPoints;
    private java.util.LinkedList<Point> m_SplineCtrlPoints;
    // Contains spline of panoramic earch axial slice
    protected ArrayList<ArrayList<RxVector3[]>> m_Vec3Splines = new ArrayList<>();
    protected int m_CurrentPanoramic;
    protected int m_FocusPanoramic;
    protected int m_VisiblePanoramicCnt;
    protected double m_PanoramicDistance;
    private Point2d m_PanContourPnts[];

    protected boolean m_PanoramicDrawing = false;
    protected boolean m_PanoramicEditing = false;
    protected boolean m_AngleMeasuring = false;
    protected boolean m_LengthMeasuring = false;
    protected boolean m_PolyLength = false;
    protected boolean m_MeasuringOn = false;

    private boolean m_ShowPanContour = true;
    protected boolean m_ShowPanoramic = true;
    protected boolean m_ShowAllPanoramic = true;
    protected boolean m_ShowRulers = true;

    protected boolean m_ShowNumbers = true;
    protected boolean m_ClearView = false;
    /**
     * A value of -1 means the wheel has not zoomed yet, so setScale simply centers the chart; once
     * the listener sets it, it stays at 0 or above and setScale takes its zoom-around-cursor
     * branch from then on.
     */
    protected int m_WheelZoomCenterX = -1;
    protected int m_WheelZoomCenterY = -1;
    /**
     * Screen pixels per model unit, recomputed by setScale; paint code multiplies model
     * coordinates by this and adds m_Xoffset and m_Yoffset.
     */
    protected double m_ScaleFactor = 0.75;
    protected int m_Xoffset = 0;
    protected int m_Yoffset = 0;
    protected MouseWheelListener m_MouseWheelListener;
    protected MouseWheelListener m_ZoomMouseWheelListener;
    protected MouseWheelListener m_LayerMouseWheelListener;

    protected PointProjection m_AttachedPoint;
    protected Model2D m_AttachedObject = null;
    protected Length2D m_CurrentLength = null;
    protected Angle2D m_CurrentAngle = null;
    protected SplineModel m_PanCurveModel; //Model for the panoramic curve
    protected Spline2D m_PanCurve2D;
    protected Vector<Length2D> m_Lengths = new Vector<Length2D>();
    protected Vector<Angle2D> m_Angles = new Vector<Angle2D>();

    protected boolean m_Attached = false;
    protected boolean m_Drag = false;
    protected boolean m_MouseOn = false;

    protected BufferedImage m_PlanImage;

    protected DecimalFormat m_ValueFormat = new DecimalFormat("0.00");
    protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1, 30));
    protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    protected static final Cursor handCursor = ResImg3D.getCursor("hand.gif", new Point(16, 8));
    private BufferedImage m_LastImage;//not used

    protected String m_ModuleKey;
    protected int m_HU;
    protected int m_Position;
    protected int m_Focus;
    protected int m_VisibleCnt;

    protected boolean m_Selected = false;
    protected int m_HighlightedPanorama = -1;

    private HUDlg m_HUDlg;
    protected Point m_LastMousePoint;

    private RxVector3 m_CrossX, m_CrossY, m_CrossZ;

    private boolean m_PseudoMode = false;
    /**
     * Ring radii as fractions in x, replaced by setPseudoParameters with an array sized to the
     * caller's input.
     */
    private Point2D[] m_PseudoPnts = new Point2D.Double[6];
    private Color[] m_PseudoColors = new Color[6];

    private Implant2D m_Implant2D;
    private double m_RingRadius;//not used
    /**
     * One value per angular sector of the HU polygon; its length sets how many sectors are drawn.
     */
    private double[] m_MeanOut;
    /**
     * While true, paintCursors and paintOrientationLabels draw only the out-of-bounds message;
     * setHUValues clears it.
     */
    private boolean m_ErrorState = false;

    /**
     * Starts with a 100 by 100 model area, so all chart geometry is laid out in these units until
     * setupPanel or a resize changes the scale; ends by installing the zoom wheel listener.
     */
    public HUAxialGraphPanel(ImageController imageController, CubeOrientation sliceOrient, HUDlg huDlg) {
        m_HUDlg = huDlg;

        m_ImageController = imageController;
        m_SliceOrientation = sliceOrient;
        m_Dir = CubeOrientation.DIR_Z;
        m_Color = Color.BLUE;

        m_UnitWidth = new RxVector3(1, 0, 0);
        m_UnitHeight = new RxVector3(0, 1, 0);
        m_UnitDepth = new RxVector3(0, 0, 1);
        m_Corner = new RxVector3(0, 0, 50);
        m_Width = 100;
        m_Height = 100;
        m_Depth = m_ImageController.getSizeZ();
        setBackground(Color.BLACK);
        setZoomMode();

    }

    public void setPseudoMode(boolean on) {
        m_PseudoMode = on;
        repaint();
    }

    public void setPseudoParameters(Point2D[] pseudoPnts, Color[] pseudoColors, boolean reset) {
        m_PseudoPnts = new Point2D.Double[pseudoPnts.length];
        for (int i = 0; i < pseudoPnts.length; i++) {
            Point2D pnt = pseudoPnts[i];
            // Rescales x so that an input of 500/4096 gives 0, a ring at the center dot, and
            // 3500/4096 gives 1, a ring reaching the outermost gray ring; y is kept but
            // paintHUColors reads only x.
            m_PseudoPnts[i] = new Point2D.Double((pnt.getX() * 4096 - 500) / 3000, pnt.getY());
        }

        // The colors array is kept by reference, and paintHUColors indexes it with the same index
        // as the points, so it needs at least as many entries.
        m_PseudoColors = pseudoColors;
        if (reset) {
            repaint();
        }
    }

    /**
     * Needs the slice orientation to be set up first, since the corner and the three unit vectors
     * are copied from its center and base vectors.
     */
    public void setupPanel(int depth) {

        m_PixelSize_mm = m_ImageController.getPixelSizeMM();

        m_Corner = new RxVector3(m_SliceOrientation.getCenter());

        m_UnitWidth = new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X));
        m_UnitHeight = new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y));
        m_UnitDepth = new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z));

        m_Depth = depth;
        // Moves the corner from the orientation center back half the width along X, half the
        // height along Y and a quarter of the depth along Z.
        m_Corner = m_Corner.add(m_UnitWidth.scale(-0.5 * m_Width)).add(m_UnitHeight.scale(-0.5 * m_Height)).add(m_UnitDepth.scale(-0.25 * m_Depth));

        setScale();

        // The slice index sits at that same quarter depth, e.g. depth 200 gives slice 50.
        m_Slice = (int) (m_Depth * 0.25);

        repaint();

    }

    /**
     * Painting does not happen here; the new values show on the next repaint.
     */
    public void setHUValues(double[] meanOut) {
        m_MeanOut = meanOut;
        m_ErrorState = false;
    }

    public void errorState() {
        m_ErrorState = true;
    }

    /**
     * Calculates the coordinates of the image depending on the current zoom
     * factor (ZoomFactor)
     *
     * @return true if the current scale factor is changing.
     */
    public boolean setScale() {
        double oldscale = m_ScaleFactor;
        boolean scaleChanged = false;
        double wscale, hscale, ox, oy;
        int sizex, sizey, spacex, spacey;
        Dimension size = getSize();
        // Each scale is the usable pixel length after zoom, minus one border on each side, divided
        // by the model length.
        wscale = ((size.width * m_ZoomFactor) - 2 * BORDER) / m_Width;
        hscale = ((size.height * m_ZoomFactor) - 2 * BORDER) / m_Height;
        // The smaller of the two scales wins so the whole model area fits; e.g. a 400 by 300 panel
        // at zoom 1 gives 3.98 and 2.98, so 2.98 is used.
        if (wscale >= hscale) {
            if (m_ScaleFactor != hscale) {
                m_ScaleFactor = hscale;
                scaleChanged = true;
            }
        } else {
            if (m_ScaleFactor != wscale) {
                m_ScaleFactor = wscale;
                scaleChanged = true;
            }
        }
        if (m_WheelZoomCenterX >= 0) {
            // How far the zoom point moves in pixels when the scale changes; subtracting it from
            // the offset keeps the model point under the cursor in place.
            ox = m_WheelZoomCenterX * m_ScaleFactor - m_WheelZoomCenterX * oldscale;
            oy = m_WheelZoomCenterY * m_ScaleFactor - m_WheelZoomCenterY * oldscale;
            spacex = size.width - 2 * BORDER;
            spacey = size.height - 2 * BORDER;
            sizex = (int) (m_Width * m_ScaleFactor);
            sizey = (int) (m_Height * m_ScaleFactor);
            // A chart smaller than the free space is centered regardless of the cursor.
            if (sizex < spacex) {
                m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
            } else {
                m_Xoffset = (int) (m_Xoffset - ox);
                // A negative offset is kept unless the right edge would leave a gap, in which case
                // it is pulled back; a positive offset is reset to 0 so no gap shows at the left.
                if (m_Xoffset < 0) {
                    if (sizex + m_Xoffset < spacex) {
                        m_Xoffset += spacex - (sizex + m_Xoffset);
                    }
                } else {
                    m_Xoffset = 0;
                }
            }
            if (sizey < spacey) {
                m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
            } else {
                m_Yoffset = (int) (m_Yoffset - oy);
                if (m_Yoffset < 0) {
                    if (sizey + m_Yoffset < spacey) {
                        m_Yoffset += spacey - (sizey + m_Yoffset);
                    }
                } else {
                    m_Yoffset = 0;
                }
            }
        } else {
            // Centers the chart; for the 400 by 300 example at scale 2.98 this gives offsets 51
            // and 1.
            m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
            m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
        }
        return scaleChanged;
    }

    /**
     * Installs the mouse wheel listener that zooms around the cursor position.
     */
    public void setZoomMode() {
        // Removes every wheel listener first, so this zoom listener ends up as the only one.
        for (MouseWheelListener lsn : getMouseWheelListeners()) {
            removeMouseWheelListener(lsn);
        }
        // The listener is created once and reused on later calls.
        if (m_ZoomMouseWheelListener == null) {
            m_ZoomMouseWheelListener = new MouseWheelListener() {
                @Override
                public void mouseWheelMoved(MouseWheelEvent mwe) {
                    double zoom;
                    Point pnt = mwe.getPoint();
                    // Converts the mouse pixel to model units and clamps it to the model area, so
                    // setScale always zooms around a point inside the chart.
                    m_WheelZoomCenterX = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
                    m_WheelZoomCenterY = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
                    if (m_WheelZoomCenterX < 0) {
                        m_WheelZoomCenterX = 0;
                    }
                    if (m_WheelZoomCenterY < 0) {
                        m_WheelZoomCenterY = 0;
                    }
                    if (m_WheelZoomCenterX > m_Width - 1) {
                        m_WheelZoomCenterX = m_Width - 1;
                    }
                    if (m_WheelZoomCenterY > m_Height - 1) {
                        m_WheelZoomCenterY = m_Height - 1;
                    }
                    // Rolling down shrinks the zoom by 5 percent and rolling up grows it by the
                    // inverse, e.g. 1.0 becomes 0.95 or about 1.053.
                    if (mwe.getWheelRotation() > 0) {
                        zoom = m_ZoomFactor * 0.95;
                    } else {
                        zoom = m_ZoomFactor / 0.95;
                    }
                    // A step that would leave the open range from 0.4 to 2 is dropped, so the view
                    // stays unchanged.
                    if (zoom < 2 && zoom > 0.4) {
                        m_ZoomFactor = zoom;
                        setScale();
                        repaint();
                    }
                }
            };
        }
        m_MouseWheelListener = m_ZoomMouseWheelListener;
        addMouseWheelListener(m_MouseWheelListener);
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        // Clears to the black background before drawing; with m_ClearView set nothing else is
        // drawn.
        super.paint(g);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (!m_ClearView) {
            // Order matters: pseudo rings first, then the HU polygon and rings over them, then the
            // orientation labels on top.
            paintHUColors(g2);
            paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true);
            paintOrientationLabels(g2, this.getWidth(), this.getHeight());
        }
    }

    private void paintHUColors(Graphics2D g) {
        // Draws nothing unless pseudo mode is on.
        if (m_PseudoMode && m_PseudoColors != null) {
            Color color;
            Point2D pnt;
            double x, y, w, h;
            y = 0;
            h = this.getHeight();
            Area prev = null, curr = null;
            // Integer division: for width 100 the range is 38 model units, matching six ring steps
            // of the gray scale.
            double range = (m_Width - 2 * 12) / 2;
            for (int i = 0; i < m_PseudoPnts.length; i++) {
                pnt = m_PseudoPnts[i];
                color = m_PseudoColors[i];
                g.setColor(color);
                // Each ring is a circle around the model center with radius 2 plus range times the
                // point's x; x is used for both axes, so it is always round.
                x = (0.5 * m_Width - (2 /*mitte*/ + range * pnt.getX())) * m_ScaleFactor + m_Xoffset;
                y = (0.5 * m_Height - (2 /*mitte*/ + range * pnt.getX())) * m_ScaleFactor + m_Yoffset;
                w = (4 /*mitte durchmesser*/ + range * pnt.getX() * 2 /*durchmesser*/) * m_ScaleFactor;
                h = w;
                curr = new Area(new Ellipse2D.Double(x, y, w, h));
                // Cutting out the previous circle turns each ring into an annulus; with growing
                // radii each color fills only the band between two consecutive points.
                if (i != 0) {
                    curr.subtract(prev);
                }
                g.draw(curr);
                g.fill(curr);
                prev = new Area(new Ellipse2D.Double(x, y, w, h));
            }
        }
    }

    public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color) {

        if (!m_ErrorState) {
            GeneralPath huPie = new GeneralPath(Path2D.WIND_EVEN_ODD);

            Arc2D.Double arc;
            // Each sector spans an equal share of 360 degrees, e.g. 8 values give 45 degrees each.
            double angle = 360.0 / m_MeanOut.length;
            // Ring step in model units; for width 100 it is 76/12, about 6.33.
            double diff = (m_Width - 24.0) / 12.0;
            double ratio = 0.0;
            double x, y, w, h;
            boolean first = true;
            for (int i = 0; i < m_MeanOut.length; i++) {
                // Maps a value to a ring index: 0 gives ratio 1, the ring labeled 0, and 500 gives
                // ratio 2, the ring labeled 500, so the polygon lines up with the scale.
                ratio = m_MeanOut[i] / 500.0 + 1;
                x = (int) ((0.5 * m_Width - (2 + diff * ratio)) * m_ScaleFactor + 0.5) + xOffset;

                y = (int) ((0.5 * m_Height - (2 + diff * ratio)) * m_ScaleFactor + 0.5) + yOffset;

                w = (int) ((4 + (diff * ratio * 2)) * m_ScaleFactor + 0.5);
                h = w;
                // Only the start and end points of the arc are used; they become two corners of
                // the polygon, and consecutive sectors are joined by straight lines.
                arc = new Arc2D.Double(x, y, w, h, i * angle, angle, Arc2D.CHORD);

                Point2D arcPoint = arc.getStartPoint();
                if (first) {
                    huPie.moveTo(arcPoint.getX(), arcPoint.getY());
                } else {
                    huPie.lineTo(arcPoint.getX(), arcPoint.getY());
                }
                arcPoint = arc.getEndPoint();
                huPie.lineTo(arcPoint.getX(), arcPoint.getY());

                first = false;
            }
            huPie.closePath();

            Color c = m_HUDlg.getOutsideColor();
            // In pseudo mode the polygon is outlined with a wider stroke and not filled, so the
            // colored rings beneath stay visible.
            if (!m_PseudoMode) {

                // Keeps the outside color's RGB and replaces its alpha with 0x40, roughly a
                // quarter opacity.
                Color ac = new Color((0x40 << 24) | c.getRGB() & 0xffffff, true);
                g.setColor(ac);
                g.fill(huPie);
                g.setStroke(new BasicStroke(1));
            } else {
                g.setStroke(new BasicStroke(2));
            }

            g.setColor(c);
            g.draw(huPie);
            Font f = g.getFont();
            g.setFont(f.deriveFont(Font.BOLD, 12));
            g.drawString(ResImg3D.L_OUTSIDE, 10, 17);
            g.setFont(f);

            g.setColor(Color.CYAN);

            double PI = Math.PI;

            // Small cyan dot of 4 model units at the center, the same radius 2 that every ring
            // adds to its size.
            int ix = (int) ((0.5 * m_Width - 2) * m_ScaleFactor + 0.5) + xOffset;
            int iy = (int) ((0.5 * m_Height - 2) * m_ScaleFactor + 0.5) + yOffset;
            int iw = (int) (4 * m_ScaleFactor + 0.5);
            int ih = iw;
            g.drawOval(ix, iy, iw, ih);
            g.fillOval(ix, iy, iw, ih);
            g.setColor(Color.GRAY);

            // Starts one step below zero so the first ring is labeled 0 and the sixth 2500.
            int val = -500;
            FontMetrics fontM = g.getFontMetrics();
            int strw;
            for (int i = 1; i < 7; i++) {
                x = (0.5 * m_Width - (2 + diff * i)) * m_ScaleFactor + xOffset;

                y = (0.5 * m_Height - (2 + diff * i)) * m_ScaleFactor + yOffset;
                w = (4 + diff * i * 2) * m_ScaleFactor;
                h = w;
                val += 500;
                strw = fontM.stringWidth("" + val) / 2;
                // Gap in degrees whose arc length matches the label width: 2 times strw over the
                // circumference pi times w, times 360.
                angle = 2 * PI / ((PI * w) / (2 * strw)) * 180 / PI;
                // Starting at -90 plus half the gap and sweeping 360 minus the gap leaves the
                // opening centered at the bottom of the ring, where the label is drawn.
                arc = new Arc2D.Double(x, y, w, h, -90 + angle / 2, 360 - angle, Arc2D.OPEN);
                g.draw(arc);

                ix = (int) ((0.5 * m_Width) * m_ScaleFactor + 0.5) + xOffset;
                // Places the label baseline 4 pixels below the bottom of the ring, centered
                // horizontally by subtracting half the string width.
                iy = (int) ((0.5 * m_Height + (2 + diff * i)) * m_ScaleFactor + 0.5) + yOffset + 4;

                g.drawString("" + val, ix - strw, iy);
            }

        } else {
            // Error path: only the message is drawn, and the font is restored afterwards.
            Font f = g.getFont();
            g.setFont(f.deriveFont(Font.BOLD, 14));

            g.setColor(Color.RED);
            g.drawString(ResImg3D.L_MEASUREMENT_ARE_OUT_OF_BOUNDS, 5, 100);

            g.setFont(f);
        }

    }

    public void paintOrientationLabels(Graphics2D g2, int width, int height) {
        if (!m_ErrorState) {
            // Labels are placed by the given width and height rather than by the scaled chart, so
            // they stay at the panel edges during zoom.
            int mx = width / 2, my = height / 2;
            Font f = g2.getFont();
            g2.setFont(f.deriveFont(Font.BOLD, 12));
            String[] labels = m_SliceOrientation.getLabels(m_Dir, 1, 1);
            if (labels[2] != null) {
                // A black copy offset by a pixel or two is drawn first as a shadow, then the white
                // text over it; labels[3] gets the same treatment at the left edge.
                g2.setColor(Color.BLACK);
                g2.drawString(labels[2], mx + 1, height - 11);
                g2.setColor(Color.WHITE);
                g2.drawString(labels[2], mx, height - 13);
            }

            if (labels[3] != null) {
                g2.setColor(Color.BLACK);
                g2.drawString(labels[3], 16, my + 1);
                g2.setColor(Color.WHITE);
                g2.drawString(labels[3], 14, my);
            }
            g2.setFont(f);
        }

    }

}
