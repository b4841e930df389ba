/*
 * Opens a Swing window that draws a cardinal spline through eight fixed points and a cubic Bezier
 * contour sampled from that spline's points. init shifts the default points by m_Location into
 * m_ControlPoints and passes them to CardinalSpline for m_PointsSpline. It then samples
 * m_PointsSpline as chained Bezier segments into m_PointsSplineRasterized. Dragging a spline point
 * moves that Point2D in place and rebuilds only the contour, so the red polyline and blue contour
 * follow the mouse while the control points stay put.
 */
package renvitec.smiledesign;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;

import renvitec.tools.CardinalSpline;

/**
 * this test program test Spline 
 * 
 * contain method to rasterize spline from anchor points and control points
 */
public class SplineTest  {

    public static void main(String args[]) {
    	new SplineTest().start();
    }
	
    /**
     * Added to every default point by calcScreenPoints; init reassigns the same (500, 500) only
     * after that shift, so this initializer is the value actually used.
     */
    Point2D m_Location = new Point2D.Double(500, 500);
    Point2D[] m_ControlPoints;
    /**
     * Points returned by CardinalSpline; dragging moves them in place, and createContour reads
     * them as one start point followed by groups of three.
     */
    Point2D[] m_PointsSpline;
    Point2D[] m_PointsSplineRasterized;
    private MouseListener m_MouseListener;

	
	/**
	 * init runs first so the first paint already has data, and m_drawPanel is assigned before the
	 * mouse listener is built because mouseDragged repaints through that field.
	 */
	public void start() {
    	init();    	       
    	JFrame frame = new JFrame();
    	frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    	Dimension d = new Dimension(1000, 800);
    	frame.setPreferredSize(d);

    	// set panel
    	m_drawPanel = new JPanel() {    		
    		protected void paintComponent(Graphics g) {    	
    			super.paintComponent(g);    		    		
    			drawSpline((Graphics2D)g);
    		}
    	};
    	
    	createMouseListener( m_drawPanel );
    	
    	frame.add(m_drawPanel);
    	frame.pack();
    	frame.setVisible(true);
    	
    }
    
    public void init() {
    	m_ControlPoints = calcScreenPoints( getDefaultPoints() );
    	m_Location = new Point2D.Double(500, 500);
    	calculateSplinePoints();
    	updateSplineRasterizationPoints();
    }
    
    
    public void calculateSplinePoints() {
    	m_PointsSpline = CardinalSpline.cardinalSpline(m_ControlPoints, null, 0.5, true);     	

    }    
    
    public void updateSplineRasterizationPoints() {

    	// A step of 0.1 yields 11 samples per Bezier segment: t = 0.0, 0.1, ... up to just under
    	// 1.0 after ten additions.
    	m_PointsSplineRasterized = createContour(m_PointsSpline, 0.1);    	

    }    
    
    
    /**
     * Draws red segments with 10-pixel circles at each spline point, then the blue contour, then
     * filled dots at the control points. The null check on the contour returns early, so without a
     * contour the control points are not drawn either.
     */
    public void drawSpline(Graphics2D g2d) {
        if (m_PointsSpline == null)
            return;
        
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);        
        
        g2d.setColor(Color.GREEN);                

        //draw spline points
        g2d.setColor(Color.RED);                
        for (int i = 1; i < m_PointsSpline.length; i++) {
        	g2d.draw(new Line2D.Double(m_PointsSpline[i-1].getX(), m_PointsSpline[i-1].getY(), m_PointsSpline[i].getX(), m_PointsSpline[i].getY()));
        	g2d.draw(new Ellipse2D.Double(m_PointsSpline[i].getX() - 5, m_PointsSpline[i].getY() - 5, 10, 10));
        }
        // The loop above pairs each point with the one before and starts at index 1, so the first
        // point's circle is added here.
        g2d.draw(new Ellipse2D.Double(m_PointsSpline[0].getX() - 5, m_PointsSpline[0].getY() - 5, 10, 10));
                
        // Set after the red pass, so of the later drawing only the blue contour lines use the
        // 2-pixel stroke.
        g2d.setStroke( new BasicStroke( 2 ) );        

        //draw rasterized points of spline
        g2d.setColor(Color.BLUE);
    	if (m_PointsSplineRasterized == null)
            return;    	
        for (int i = 1; i < m_PointsSplineRasterized.length; i++) {
        	g2d.draw(new Line2D.Double(m_PointsSplineRasterized[i-1].getX(), m_PointsSplineRasterized[i-1].getY(), m_PointsSplineRasterized[i].getX(), m_PointsSplineRasterized[i].getY()));
        }         
        
        //draw control point for spline
        for (int i = 0; i < m_ControlPoints.length; i++) {
        	g2d.fill(new Ellipse2D.Double(m_ControlPoints[i].getX() - 5, m_ControlPoints[i].getY() - 5, 10, 10));
        }
    	
    }


    /**
     * translates the given points by the current location
     * 
     * @return translated points, or an empty array if none were given
     */
    public Point2D[] calcScreenPoints(Point2D[] pnts) {
    	if (pnts != null) {
	        double LocX = m_Location.getX();
	        double LocY = m_Location.getY();
	        Point2D[] points = new Point2D[pnts.length];
	        for (int i = 0; i < pnts.length; i++) {
		        points[i] = new Point2D.Double(pnts[i].getX() + LocX, pnts[i].getY() + LocY);
	        }
	        return points;
    	}
	    return new Point2D[0];
    }    
    
    /**
     * default test data
     * 
     * @return control points to draw in first double field include anchor points
     */
	public static Point2D[] getDefaultPoints() {
        // Values are x, y pairs relative to m_Location; point i is (points[2*i], points[2*i+1]),
        // so the 16 values give 8 points, the first being (-88, -13).
        double[] points = {
            -88.0, -13.0,
            -50.0, 16.0,
            -1.0, 25.0,
            53.0, 16.0,
            88.0, -11.0,
            41.0, -14.0,
            -1.0, -13.0,
            -38.0, -14.0,
        };

        Point2D[] points2d = new Point2D.Double[points.length/2];
        for (int i = 0; i < points.length/2; i++) {
            points2d[i] = new Point2D.Double(points[2*i], points[2*i+1]);	        
        }
        return points2d;
    }

    /**
     * Treats pnts[0] as the start point and each following triple as the first control point,
     * second control point and end point of one cubic Bezier segment, with that end becoming the
     * next segment's start. pnts.length must therefore be 1 plus a multiple of 3. Because every
     * segment samples t = 0, its first sample repeats the previous segment's end. A null input
     * gives an empty array.
     */
    public Point2D[] createContour(final Point2D[] pnts, double tStep) {        
        // start point
    	if (pnts == null)
    		return new Point2D[0];
    	
        ArrayList<Point2D> points = new ArrayList<>();
    	Point2D startPt = pnts[0];
        // Sized to match the t loops below: for tStep 0.1 it is (int)(10.0 + 1) = 11, one slot per
        // t value.
        int tcount = (int) (1.0/tStep + 1);
        double[] tk1 = new double[tcount];
        double[] tk2 = new double[tcount];
        double[] tk3 = new double[tcount];
        double[] tk4 = new double[tcount];
        
        int j = 0;
        for (double t = 0.0; t <= 1.0; t += tStep) {

            // Cubic Bernstein weights, computed once per t and reused by every segment; at t = 0.5
            // they are 0.125, 0.375, 0.375 and 0.125, and they always sum to 1.
            double k1 =      (1 - t)*(1 - t)*(1 - t);
            double k2 = 3 *  (1 - t)*(1 - t)*t;
            double k3 = 3 *  (1 - t)*t*t;
            double k4 = 1 *  t*t*t;
            tk1[j] = k1;
            tk2[j] = k2;
            tk3[j] = k3;
            tk4[j] = k4;
            j++;
        	
        }

        for (int i = 1; i < pnts.length; i+=3) {
            Point2D controlPt1 = pnts[i];
            Point2D controlPt2 = pnts[i+1];
            Point2D endPt = pnts[i+2];

	        j = 0;
	        
	        double startPtX    = startPt.getX();
	        double startPtY    = startPt.getY();
	        double controlPt1X = controlPt1.getX();
	        double controlPt1Y = controlPt1.getY();
	        double controlPt2X = controlPt2.getX();
	        double controlPt2Y = controlPt2.getY();
	        double endPtX      = endPt.getX();
	        double endPtY      = endPt.getY();
	        
        
	        for (double t = 0.0; t <= 1.0; t += tStep) {
                //calculate Bezier's k for t
                double k1 = tk1[j];
                double k2 = tk2[j];
                double k3 = tk3[j];
                double k4 = tk4[j];
                
                // At t = 0 only k1 is 1, so the sample equals the start point; as t nears 1 it
                // approaches the end point.
                double x = k1 * startPtX + k2 * controlPt1X + k3 * controlPt2X + k4 * endPtX;
                double y = k1 * startPtY + k2 * controlPt1Y + k3 * controlPt2Y + k4 * endPtY;
                Point2D pnt = new Point2D.Double(x, y);

                points.add(pnt);
		        j++;
            }

            // next start point
            startPt = endPt;
        	
        }

        // Repeats the first sample so the polyline drawn from the result closes back on its start.
        points.add(points.get(0));

        return points.toArray(new Point2D[points.size()]);
    	
    }
    
	private JPanel m_drawPanel;

    // Mouse Listener *******************************************************************
    private void createMouseListener(JPanel drawPanel ) {
        m_MouseListener = new MouseListener( drawPanel );        
    }
   
    /**
     * Registers itself for press, release and drag events on the panel in its constructor; a press
     * near a spline point attaches that point, drags move it, and a release detaches it.
     */
    class MouseListener extends MouseAdapter {
        private Point2D m_attachedPoint;
        
        public MouseListener( JPanel panel ) {
            panel.addMouseListener(this);
            panel.addMouseMotionListener(this);
        }
                        
        public void mousePressed(MouseEvent e) {
            Point2D p = getClickedPoint(e.getX(), e.getY());
            if (p != null)
            	m_attachedPoint = p;
            else
            	m_attachedPoint = null;
        }

        @Override
        public void mouseReleased( MouseEvent e ) {
        	m_attachedPoint = null;        	
        }
        
        @Override
        public void mouseDragged( MouseEvent e) {
            if (m_attachedPoint == null)
            	return;
            // Moves the Point2D stored in m_PointsSpline itself, so the red polyline changes too;
            // the cardinal spline is not recomputed, only the Bezier contour.
            m_attachedPoint.setLocation( e.getX(), e.getY() );
            updateSplineRasterizationPoints();
        	m_drawPanel.repaint();        	
        }
    }
    
    // returns point selected or null if none selected ************************************
    public Point2D getClickedPoint(int x, int y) {
        if (m_PointsSpline == null)
        	return null;        
        
    	// Returns the first spline point closer than 5 pixels to (x, y) in array order, so where
    	// points overlap the earlier one wins; control points are not searched.
    	for (Point2D p : m_PointsSpline) {
    		if (p.distance(x, y) < 5)
    			return p;
    	}
    	return null;
    }
    
}
