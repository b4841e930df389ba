/*
 * Draws and hit-tests a measuring line between two points, with a perpendicular tick at each
 * millimetre and longer ticks every fifth and tenth millimetre and at both ends. createTicksRuller
 * turns the current pixel length, the zoom factor and the calibration into the ticks array, then
 * calls createBox to build a rectangle around the line from the fixed TICK size. contains,
 * isBoxHit and getDistanceToBox work on that box, and intersects tests its edges.
 * paint(Graphics2D, double) stores the zoom and rebuilds both arrays before drawing, so ticks and
 * box follow the endpoints and zoom only after a createTicks call. When ticks sit close together
 * for the stroke width, paint leaves out the smaller ones.
 */
package sellemex.types;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/** Ruler line with millimetre ticks.
 */

public class RullerShape extends Line2D.Double{
	
	/**
	 * Millimetres per unzoomed pixel: lenMM = pixel length / zoom * m_Calib, so the default 0.108
	 * gives about 9.26 pixels per millimetre. TICK is computed once from this default when the
	 * object is built, so setCalib changes tick count and spacing but not tick length or box
	 * width.
	 */
	private double m_Calib=0.108d;
	private double m_ZoomFactor=1;
	private boolean m_Calibrated;
	private double m_StrokeWidth=1;
	/**
	 * The stroke used to draw the line and ticks. It is built once from the initial width 1, and
	 * setStrokeWidth does not rebuild it. transient keeps it out of Java serialization.
	 */
	private transient Stroke m_Stroke=new BasicStroke((float)m_StrokeWidth);
	/**
	 * In paint, type 50 forces black drawing; no other value changes behaviour in these methods.
	 */
	private int m_Type=0;

	public RullerShape(double x1, double y1, double x2, double y2){
		super(x1,y1,x2,y2);
		createTicks();
	}
	
	/**
	 * Only sets the value and the flag. The ticks keep their old spacing until createTicks runs
	 * again, for example through paint(Graphics2D, double).
	 */
	public void setCalib(double calib){
		m_Calib=calib;
		m_Calibrated=true;
	}
	
	public boolean isCalibrated(){
		return m_Calibrated;
	}
	
	public void setZoomFactor(double zoomFactor){
		m_ZoomFactor=zoomFactor;
	}
	
	/**
	 * tick dimension (x and y): one millimetre in pixels, based on the initial calibration
	 */
	final double TICK=(1.0/m_Calib);
	private Color m_Color;
	
	/**
	 * Both branches build the same millimetre ruler, so m_Type does not change the tick layout.
	 */
	public void createTicks(){
		if (m_Type==50){
			createTicksRuller();
		}
		else{
			createTicksRuller();
		}
	}
	
	public void createTicksRuller(){

		if (m_Type==50){

		}

		double dx=x2-x1;
		double dy=y2-y1;
		// dl is the length in unzoomed pixels, while dx and dy stay in zoomed pixels. Example:
		// (0,0) to (100,0) at zoom 1 with calibration 0.108 gives dl 100 and lenMM 10.8.
		double dl=Math.sqrt(dx*dx+dy*dy)/m_ZoomFactor;

		double lenMM=dl*m_Calib;
		
		// One tick per whole millimetre plus one for the end point: 10.8 mm gives (int)12.8 = 12
		// ticks, indices 0 to 11.
		int ticks_count=(int)(lenMM+2);
		ticks=new Line2D[ticks_count];
		
		// TICK is about 9.26 pixels from the default calibration, so tickLength is about 18.5.
		double tickLength=2*TICK;
		double dx2,dy2,dx3,dy3,ppx,ppy,ppxprev=0,ppyprev=0;
		
		
		for (int i=0;i<ticks_count;i++){
			// scale is divided by the unzoomed dl but later multiplied by the zoomed dx and dy, so
			// a tick reaches 0.3*tickLength*zoom to each side. Every fifth tick uses 0.5. Every
			// tenth tick, the first and the last use 0.7, or 0.5 when there are six ticks or
			// fewer.
			double scale=(0.3d*tickLength)/dl;
			if (i%5==0) scale = (0.5d * tickLength) / dl;
			if (ticks_count>6){
				if (i%10==0 || i==0 || i>ticks_count-2) scale = (0.7d * tickLength) / dl;
			}
			else{
				if (i%10==0 || i==0 || i>ticks_count-2) scale = (0.5d * tickLength) / dl;
			}
			// (-dy, dx) is perpendicular to the line, and each tick runs from the positive to the
			// negative offset around its tick point.
			dx2 = -dy * scale;
			dy2 = dx * scale;
			dx3 = -dx2;
			dy3 = -dy2;
			
			// The step is dx/lenMM zoomed pixels per millimetre, about 9.26 in the example. Tick
			// 11 would land at x 101.9, past the end, so the last tick is pinned to (x2, y2)
			// instead.
			ppx = x1 + i * dx / lenMM;
			ppy = y1 + i * dy / lenMM;
			if (i>ticks_count-2){
				ppx = x2;
				ppy = y2;
			}
			Line2D tick = new Line2D.Double(ppx + dx2, ppy + dy2, ppx + dx3, ppy + dy3);
			
			ticks[i] = tick;
		}
		// The box is rebuilt here so that hit tests follow the same endpoints and zoom as the
		// ticks.
		createBox();
	}
		
	/**
	 * A point counts as inside when it falls within the box polygon around the line.
	 * Line2D.contains returns false for any point, because a line encloses no area.
	 */
	public boolean contains(Point2D p){
		boolean bContains=super.contains(p);
		
		if (!bContains && ticks!=null){
			for (Line2D tick: ticks){
				bContains=tick.contains(p);
				if (bContains) break;	
			}
		}
		if (!bContains){
			bContains=isBoxHit(p);
		}
		
		return bContains;
	}
	
	/**
	 * Tests the line first and then the four box edges against the rectangle, stopping at the
	 * first hit. Ticks are not tested, and the box edges count only once createBox has run.
	 */
	public boolean intersects(double x, double y, double w, double h){
		boolean bIntersect=super.intersects(x, y, w, h);
		if (!bIntersect && box!=null){
			for (Line2D tick: box){
				bIntersect=tick.intersects(x, y, w, h);
				if (bIntersect) break;	
			}
		}
		return bIntersect;
	}

	/**
	 * Stores the zoom and rebuilds the ticks and box before drawing, so each call reflects the
	 * current endpoints.
	 */
	public void paint(Graphics2D g2, double zoomFactor) {
		m_ZoomFactor=zoomFactor;
		createTicks();
		paint(g2);
	}
	public void paint(Graphics2D g2d){
		
		// Only these two previous hints are put back after drawing; antialiasing and the other
		// hints set below stay on the Graphics2D.
		Object rendHintOld = g2d.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
		Object rendHintOld2 = g2d.getRenderingHint(RenderingHints.KEY_RENDERING);
		g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		Color old=g2d.getColor();
		if(m_Color!=null){
			g2d.setColor(m_Color);
		}
	
		if (ticks==null) createTicks();
		
		// Type 50 overrides any colour set through setColor.
		if (m_Type==50)
			g2d.setColor(Color.BLACK);	

		Stroke old2=g2d.getStroke();
		boolean bDrawTicks1=true;
		boolean bDrawTicks2=true;
		boolean bDrawTicks3=true;

		if (ticks!=null && ticks.length>1){
			Line2D tickPrev=ticks[1];
			Line2D tick=ticks[0];
			// Density test: the distance between the first endpoints of ticks 0 and 1, which mixes
			// the millimetre spacing with their length difference. In the example at zoom 1 this
			// is about sqrt(9.26² + 7.4²) ≈ 11.9 pixels.
			double tickD=tickPrev.getP1().distance(tick.getP1());
			
			if (m_Stroke!=null) g2d.setStroke(m_Stroke);
			
			// Treats the current stroke as a BasicStroke. For width w: below w/10 all inner ticks
			// are hidden, below 2w only every tenth inner tick is drawn, and below 4w the plain
			// millimetre ticks are hidden. At width 1 the example's 11.9 draws them all.
			double s2=((BasicStroke)g2d.getStroke()).getLineWidth();
			if (tickD<s2/10){
				bDrawTicks1=false;
				bDrawTicks2=false;
				bDrawTicks3=false;
				
			}
			else if (tickD<s2*2){
				bDrawTicks1=false;
				bDrawTicks2=false;
			
			}
			else if (tickD<s2*4){
				bDrawTicks1=false;
			}
		}
		if (ticks!=null && ticks.length>0){
			double stroke=m_StrokeWidth;
			for(int i=0;i<ticks.length;i++){
				Line2D tick=ticks[i];
				// A stroke width of 0 suppresses every tick, while the line itself is still drawn.
				if (tick!=null && stroke!=0){
					
					// The first and last ticks are drawn whatever the density.
					if (i==0 || i==ticks.length-1 || i==ticks.length ){
						g2d.draw(tick);
					}
					else{
						boolean bPaint=true;
						if (i%10==0){
							if (!bDrawTicks3) bPaint=false;
						}
						else if (i%5==0){
							if (!bDrawTicks2) bPaint=false;
						}
						else if (!bDrawTicks1) bPaint=false;
						if (bPaint) g2d.draw(tick);
					}
				}
			}
		}
		Line2D line=this;
		
		g2d.draw(line);
		g2d.setStroke(old2);
		
		//Restore old rendering hints
		g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, rendHintOld);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, rendHintOld2);
		
		if (m_Color!=null) g2d.setColor(old);
	}
	
	/**
	 * One tick per millimetre: index i sits i millimetres from (x1, y1), except the last, which
	 * sits on (x2, y2).
	 */
	private Line2D[] ticks;
	/**
	 * The four edges of the rectangle around the line, in corner order 0-1-2-3; isBoxHit reads the
	 * corners back from them.
	 */
	private Line2D[] box;

	
	/**
	 * Maps the annotation's foot point on this line to the same relative position on a copy
	 * shifted 50 pixels right. It then draws the annotation at its original perpendicular distance
	 * from that copy. Pink marks the copy, green the foot and its link to the annotation, blue the
	 * annotation, cyan the mapped foot and magenta the mapped annotation.
	 */
	public void testDraw(Graphics2D g2d, CAnnotation cann, double scale){
		 
		Color old=g2d.getColor();
		Point ann=new Point(cann.getX1(scale),cann.getY1(scale));
		Point line1_a=new Point((int)x1,(int)y1);
		Point line1_b=new Point((int)x2,(int)y2);
		
		Point line2_a=new Point((int)x1+50,(int)y1);
		Point line2_b=new Point((int)x2+50,(int)y2);
		
		g2d.setColor(Color.PINK);	
		g2d.drawLine((int)line2_a.getX(), (int)line2_a.getY(), (int)line2_b.getX(),(int) line2_b.getY());
		
		Point xp1 = CAnnotation.getPointNormalOnLine(ann, line1_a, line1_b);
		
		double d1A=xp1.distance(line1_a);
		double d1B=line1_a.distance(line1_b);
		double d1C = d1A /d1B;
	      
		// The foot's relative position along this line is clamped to 0.1..0.9, so the mapped point
		// stays off the ends of the copy.
		if (d1C>0.9) d1C=0.9;
		if (d1C<0.1) d1C=0.1;
		double d2B=line2_a.distance(line2_b);
		
		double d1=d2B*d1C;
		double d3 = xp1.distance(ann);
	
		
		
		g2d.setColor(Color.green);	
		g2d.drawOval((int)xp1.getX()-5, (int)xp1.getY()-5, 10, 10);
		g2d.drawLine((int)xp1.getX(), (int)xp1.getY(), (int)ann.getX(),(int) ann.getY());
		
		g2d.setColor(Color.blue);	
		g2d.drawOval((int)ann.getX()-5, (int)ann.getY()-5, 10, 10);
		
		// These locals shadow the endpoint fields; from here on, x1 to y2 refer to the shifted
		// copy.
		double x1 = line2_a.getX();
		double y1 = line2_a.getY();
		double x2 = line2_b.getX();
		double y2 = line2_b.getY();
		
		double dx=x2-x1;
		double dy=y2-y1;
		
		double mag = Math.sqrt(dx*dx+dy*dy);
		// (dx, dy) becomes a unit vector, so d1 and d3 act as pixel distances along the copy.
		dx/=mag;
		dy/=mag;
		
		
		
   
		double xp2_x = x1 + dx * d1;
		double xp2_y = y1 + dy * d1;
		
		g2d.setColor(Color.CYAN);	
		g2d.drawOval((int)xp2_x-5,(int) xp2_y-5, 10, 10);
		
		// Offsets along the normal (-dy, dx) by d3, so the mapped annotation is always on that
		// side of the copy, whichever side the original was on.
		double xp3_x=xp2_x-dy*d3;
		double xp3_y=xp2_y+dx*d3;
		
		g2d.setColor(Color.MAGENTA);	
		g2d.drawOval((int)xp3_x-5, (int)xp3_y-5, 10, 10);
		g2d.drawLine((int)xp3_x, (int)xp3_y, (int)xp2_x, (int)xp2_y);
		
		g2d.setColor(old);	
	}
	
	/**
	 * Builds a rectangle that reaches TICK times the zoom to each side of the line, because
	 * dividing dx and dy by the unzoomed length leaves a vector as long as the zoom. For
	 * (0,0)-(100,0) at zoom 1 the corners are (0, 9.26), (100, 9.26), (100, -9.26) and (0, -9.26).
	 * The 0.7 ticks reach about 13 pixels and so extend past it.
	 */
	private void createBox(){
		

		
		float x[]=new float[4];
		float y[]=new float[4];
		
		double dx=x2-x1;
		double dy=y2-y1;
		double dl=Math.sqrt(dx*dx+dy*dy)/m_ZoomFactor;
		dx/=dl;
		dy/=dl;
		double dx2,dy2,dx3,dy3;
		dx2 =  - dy * TICK;
		dy2 =  dx * TICK;
		dx3 =  dy * TICK;
		dy3 =  -dx * TICK;
		x[0] = (float)(x1 + dx2);
		y[0] = (float)(y1 + dy2);
		x[1] = (float)(x2 + dx2);
		y[1] = (float)(y2 + dy2);
		x[2] = (float)(x2 + dx3);
		y[2] = (float)(y2 + dy3);
		x[3] = (float)(x1 + dx3);
		y[3] = (float)(y1 + dy3);
		
		box=new Line2D[4];
		box[0]=new Line2D.Double(x[0],y[0],x[1],y[1]);
		box[1]=new Line2D.Double(x[1],y[1],x[2],y[2]);
		box[2]=new Line2D.Double(x[2],y[2],x[3],y[3]);
		box[3]=new Line2D.Double(x[3],y[3],x[0],y[0]);
	}
	
	/**
	 * Rebuilds the corner list from the edges: corners 0 and 1 come from edge 0, then the end
	 * points of edges 1 and 2.
	 */
	public boolean isBoxHit(Point2D pnt){
		boolean hit=false;
		float x[]=new float[4];
		float y[]=new float[4];
		
		if (box==null) createBox();
		x[0]=(float)box[0].getX1();
		y[0]=(float)box[0].getY1();
		x[1]=(float)box[0].getX2();
		y[1]=(float)box[0].getY2();
		x[2]=(float)box[1].getX2();
		y[2]=(float)box[1].getY2();
		x[3]=(float)box[2].getX2();
		y[3]=(float)box[2].getY2();
		
		hit=pointInPoly((float)pnt.getX(),(float)pnt.getY(),x,y);
		return hit;
	}
	
	/**
	 * Even-odd ray test: c toggles for each edge crossed by a horizontal ray running right from
	 * the point. The first condition keeps only edges that straddle testy, which also keeps the
	 * division's denominator non-zero. Points exactly on an edge may fall either way.
	 */
	public static boolean pointInPoly(float testx, float testy, float[] vertx, float[] verty) {
		
		int nvert=vertx.length;
		int i, j = 0;
		boolean c = false;
		for (i = 0, j = nvert-1; i < nvert; j = i++) {
			if ( ((verty[i]>testy) != (verty[j]>testy)) &&
					(testx < (vertx[j]-vertx[i]) * (testy-verty[i]) / (verty[j]-verty[i]) + vertx[i]) )
				c = !c;
			}
			return c;
		}
	
	/**
	 * Returns the smallest distance from (x, y) to the four box edges and to the line itself. A
	 * point inside the box gets a positive distance to the nearest of these, not zero.
	 */
	public double getDistanceToBox(int x, int y){
		if (box==null) createBox();
		Point p=new Point(x,y);
				
		// a
		double d1 = getDistanceToLine(p, new Point2D.Double(box[0].getX1(), box[0].getY1()), new Point2D.Double(box[0].getX2(), box[0].getY2()));
		
		//b
		double d2 = getDistanceToLine(p, new Point2D.Double(box[1].getX1(), box[1].getY1()), new Point2D.Double(box[1].getX2(), box[1].getY2()));
		
		//c
		double d3 = getDistanceToLine(p, new Point2D.Double(box[2].getX1(), box[2].getY1()), new Point2D.Double(box[2].getX2(), box[2].getY2()));
		
		//d
		double d4 = getDistanceToLine(p, new Point2D.Double(box[3].getX1(), box[3].getY1()), new Point2D.Double(box[3].getX2(), box[3].getY2()));
		
		double md=Math.min(d1, d2);
		md=Math.min(md, d3);
		md=Math.min(md, d4);
		
		double d6 = getDistanceToLine(p, new Point2D.Double(x1, y1), new Point2D.Double(x2, y2));
		if (d6<md) md=d6;
		return md;
	}
	
	/**
	 * Distance from p to the segment v-w, with the projection parameter t clamped to the ends.
	 * Example: v (0,0), w (10,0) and p (15,3) give t 1.5, so the distance is to w, sqrt(25+9) ≈
	 * 5.83.
	 */
	private double getDistanceToLine(Point2D p, Point2D v, Point2D w){
		double DIST = 0;
	  double l2 = v.distanceSq(w);
	  
	  // i.e. v == w case
	  if (l2 == 0) 
	  	DIST = p.distance(v);
	  else{
	  	
	  	// Consider the line extending the segment,
	  	// parameterized as v + t (w - v).           
	    // We find projection of point p onto the line.  
	    // It falls where t = [(p-v) . (w-v)] / |w-v|^2
	    
			double t = ((p.getX() - v.getX()) * (w.getX() - v.getX()) + (p.getY() - v.getY()) * (w.getY() - v.getY())) / l2;
	    if (t < 0) 
	    	DIST = p.distance(v);
	    else if (t > 1) 
	    	DIST = p.distance(w);
	    else{
	      double x = v.getX() + t * (w.getX() - v.getX());
	      double y = v.getY() + t * (w.getY() - v.getY());
	      DIST=p.distance(new Point2D.Double(x, y));
			}
	  }
		
		return DIST;
	}

	/**
	 * Only gates tick drawing in paint, where zero hides the ticks; the drawn width comes from the
	 * stroke passed to setStroke.
	 */
	public void setStrokeWidth(double f) {
		m_StrokeWidth=f;
		
	}

	public void setStroke(Stroke s) {
		m_Stroke=s;
	}

	public void setType(int type) {
		m_Type=type;
	}

	public void setColor(Color color) {
		m_Color=color;		
	}
}
