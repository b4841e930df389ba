/*
 * Holds one marker point's coordinates, its outline and drawing stroke, a visibility flag and a
 * distance to the display plane, and lets callers hit-test, move and measure it. Each set call
 * rebuilds the outline as a circle or a square of side m_Size around the new x and y, with a solid
 * stroke for CIRCLE and a dashed one otherwise. transform and transformPoint then move the outline
 * and the coordinates together. The copy constructor puts the shape and transform into new
 * objects, so moving the copy leaves the original unchanged.
 */
package sellemex.tools;

import java.awt.BasicStroke;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Point2d;

/**
 *  performs the projection of a 3D Point onto the Current Display Plane
 */

public class PointProjection {
    /**
     * Type codes compared in set; any type other than CIRCLE is drawn as a square with a dashed
     * stroke.
     */
    public static int RECTANGLE = 1;
    public static int CIRCLE = 2;

    public double m_X = 0.0;
    public double m_Y = 0.0;
    public double m_Z = 0.0;

    protected double m_PlaneDist = 0.0;

    protected int m_Index = 0;
    protected int m_Size = 1;
    /**
     * Hit radius in display pixels used by contains.
     */
    protected int m_GrabSize;

    protected boolean m_Visible = false;

    protected int m_Type;

    protected Area m_Shape = new Area();

    protected AffineTransform m_TranslationTransform = new AffineTransform();

    protected BasicStroke m_Stroke;


    public PointProjection(int index, int size, int type, int grabSize) {
        m_Index = index;
        m_Size = size;
        m_GrabSize = grabSize;
        m_Type = type;
    }


    public PointProjection(PointProjection other) {
        m_Index = other.getIndex();
        m_Size = other.getSize();
        m_GrabSize = other.getGrabSize();
        m_Type = other.getType();

        m_X = other.m_X;
        m_Y = other.m_Y;
        m_Z = other.m_Z;

        m_PlaneDist = other.m_PlaneDist;

        m_Visible = other.isVisible();

        if ( other.getShape() != null ) {
            
            m_Shape = new Area(other.getShape());
        }

        if ( other.m_TranslationTransform != null ) {

            m_TranslationTransform = new AffineTransform(other.m_TranslationTransform);
        }

        if ( other.m_Stroke != null ) {
            
            // Only the line width is carried over, so the copy's stroke is solid until set is
            // called on it.
            m_Stroke = new BasicStroke(other.m_Stroke.getLineWidth());
        }
    }


    private int getSize() {
        return m_Size;
    }


    private int getGrabSize() {
        return m_GrabSize;
    }

    
    private int getType() {
        return m_Type;
    }


    public void set(double x, double y) {
        m_X = x;
        m_Y = y;

        Shape shape;
        if (m_Type == CIRCLE) {
            
            // m_Size / 2 is integer division, so for size 5 the outline starts 2 units left of x
            // and ends 3 units right of it.
            shape = new Ellipse2D.Double(x - m_Size / 2, y - m_Size / 2, m_Size, m_Size);
            m_Stroke = new BasicStroke(2.0f);
        } else  {
            
            shape = new Rectangle2D.Double(x - m_Size / 2, y - m_Size / 2, m_Size, m_Size);
            m_Stroke = new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 2.0f }, 0.0f);
        }

        m_Shape = new Area(shape);
    }
    
    
    /**
     * Same as the two-argument set, but it also stores m_Z; the outline still uses only x and y.
     */
    public void set(double x, double y, double z) {
        m_X = x;
        m_Y = y;
        m_Z = z;

        Shape shape;
        if (m_Type == CIRCLE) {
            
            shape = new Ellipse2D.Double(x - m_Size / 2, y - m_Size / 2, m_Size, m_Size);
            m_Stroke = new BasicStroke(2.0f);
        } else {
            
            shape = new Rectangle2D.Double(x - m_Size / 2, y - m_Size / 2, m_Size, m_Size);
            m_Stroke = new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 2.0f }, 0.0f);
        }

        m_Shape = new Area(shape);
    }


    public Point2d getPositionPnt() {
        return new Point2d(m_X, m_Y);
    }

    /**
     *  set distance to the display-plane
     */
    public void setDistance(double distance) {
        m_PlaneDist = distance;
    }

    
    public void setVisible(boolean visible) {
        m_Visible = visible;
    }

    
    public boolean isVisible() {
        return m_Visible;
    }


    public double getPlaneDistance() {
        return m_PlaneDist;
    }


    public int getIndex() {
        return m_Index;
    }

    /**
     *  get the shape in the coordinate system of the Picturebox
     * 
     * @param newX
     * @param newY
     */
    public Shape getShape(double newX, double newY) {
        Shape shape;

        // Always a square of side m_Size, whatever m_Type is, and the stored shape is not changed.
        shape = new Rectangle2D.Double(newX  - m_Size / 2, newY  - m_Size / 2, m_Size, m_Size);

        return shape;
    }


    public Shape getShape() {
        return m_Shape;
    }


    public boolean contains(Point pnt, double scale, int minY) {
        // Scales into display pixels after shifting y by minY, rounding by +0.5; with m_X 10.3 and
        // scale 2, x becomes (int) 21.1 = 21.
        Point tmp = new Point((int) (m_X * scale + 0.5), (int) ((m_Y - minY) * scale + 0.5));

        double dist = tmp.distance(pnt);

        // With m_GrabSize 3, a click counts as a hit at any distance below 4 pixels.
        if (dist < m_GrabSize + 1) {
            return true;
        } else {

            return false;
        }
    }


    public void transform(AffineTransform aff) {
        m_Shape = m_Shape.createTransformedArea(aff);

        Rectangle2D bounds = m_Shape.getBounds2D();

        // The position becomes the centre of the moved outline's bounding box, not the mapped old
        // point.
        m_X = bounds.getCenterX();
        m_Y = bounds.getCenterY();

        if ( m_Y == Double.NaN ) {
        }
    }
    
    
    public void transformPoint(AffineTransform aff) {
    	
        m_Shape = m_Shape.createTransformedArea(aff);

        Point2D p = new Point2D.Double(
                m_X, m_Y
        );
        
        Point2D pt = new Point2D.Double(
                m_X, m_Y
        );
        // Unlike transform, the stored coordinates are mapped directly through aff, so they do not
        // depend on the outline's bounds.
        aff.transform(p, pt);
        m_X = pt.getX();
        m_Y = pt.getY();
    }


    public double distance(PointProjection pnt) {
        double dif_X = m_X - pnt.m_X;
        double dif_Y = m_Y - pnt.m_Y;

        // Distance in the x-y plane only; m_Z is ignored.
        return Math.sqrt(dif_X * dif_X + dif_Y * dif_Y);
    }
}
