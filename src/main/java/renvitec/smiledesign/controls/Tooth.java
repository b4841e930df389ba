/*
 * A tooth outline control built from four or more corner points. The base class turns the points
 * into a spline and a closed path. While the tooth is selected or flagged as a phantom, drawing
 * adds a half-transparent blue outline. That outline is built lazily by mirroring this tooth's
 * geometry into a detached copy of the opposite tooth in its TeethHolder. Every points change goes
 * through updatePoints, which refreshes or clears that outline and then notifies the holder. Copy,
 * set and the equality variants support cloning and comparison, and the position index drives
 * mirroring side and FDI or ADA numbering.
 */
package renvitec.smiledesign.controls;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.interfaces.IControlsHolder;
import renvitec.smiledesign.interfaces.IScalable;
import renvitec.tools.CardinalSpline;
import renvitec.ui.ColorSelectionStripe;

import sellemex.math.RxVector2;

public class Tooth extends AbstractControlWithPoints implements IScalable {

	public boolean m_Hit = false;
	/**
	 * Cached mirrored outline; null means drawPhanthom will rebuild it on the next draw, so code
	 * that changes geometry only needs to null it.
	 */
	Path2D.Double m_PhantomPath;
	Color COLOR_A2 = new Color(0.7831375f, 0.73101103f, 0.614798f);
	Color COLOR_A22 = new Color(236, 228, 209);
	Color VITA_0M1 = new Color(247, 244, 231);
	private String m_Id = new String("");
	private boolean m_Phantom;
	/**
	 * Index of the tooth in the holder, -1 until setPosition; values below 7 take the left side in
	 * mirrorTo, and both numbering schemes derive from it.
	 */
	public int m_Position = -1;

	private static final boolean DEBUG = false;
	/**
	 * Drawing priority, exposed through getZOrder and setZOrder.
	 */
	public int ZPriority = 0;
	private boolean m_ResizeMode;
	/**
	 * Shade name; the value "custom" makes getShadeName look the name up from the fill colour.
	 */
	private String  m_Shade = new String("");

	public static final double DEFAULT_CALIB=0.17142857142857143;

	/**
	 * The default points are four, so updatePoints passes its length check and builds the path.
	 * The center is then taken as the midpoint of the spline path's bounding box: bounds x
	 * 350..450 give m_CenterX 400.
	 */
	public Tooth(IControlsHolder controlsHolder) {
		super(controlsHolder);
		m_Color = new Color(VITA_0M1.getRed(), VITA_0M1.getGreen(), VITA_0M1.getBlue());  
		Points = getDefaultPoints();
		
		setLocation(new Point2D.Double(400, 100));
		
		updatePoints();

		Rectangle rect = createPath(getSplinePoints()).getBounds();
		
		m_CenterX = (rect.getMinX() + rect.getMaxX())*0.5;
		m_CenterY = (rect.getMinY() + rect.getMaxY())*0.5;

		m_OutlineColor = Color.WHITE;
	}

	/**
	 * Runs the default constructor first, so the default trapezoid is processed and then replaced.
	 * The location stays at (400,100) and only the points, path and center are recomputed from the
	 * given array.
	 */
	public Tooth(IControlsHolder controlsHolder, Point2D[] points) {
		this(controlsHolder);
		Points = copy(points);
		updatePoints();
		Rectangle rect = createPath(getSplinePoints()).getBounds();
		m_CenterX = (rect.getMinX() + rect.getMaxX())*0.5;
		m_CenterY = (rect.getMinY() + rect.getMaxY())*0.5;
	}

	/**
	 * A trapezoid centred on the origin, 60 wide at y=-50 and 100 wide at y=50, listed clockwise
	 * from the top left.
	 */
	public static Point2D[] getDefaultPoints() {
		double S1 = 30;
		double S2 = 50;
		Point2D[] points = { new Point2D.Double(-S1, -S2),
				new Point2D.Double(S1, -S2), new Point2D.Double(S2, S2),
				new Point2D.Double(-S2, S2) };
		return points;
	}

	@Override
	public boolean remove() {
		// don't remove ever
		return false;
	}

	/**
	 * A 16-unit circle centred on the point: for (100,200) its box starts at (92,192).
	 */
	public Shape createControlPointShape(Point2D pnt) {
		double S = 16;
		Shape shape = new Ellipse2D.Double(pnt.getX() - S / 2,
				pnt.getY() - S / 2, S, S);
		return shape;
	}

	public void setResizeMode(boolean on) {
		m_ResizeMode = on;
	}

	@Override
	public void draw(Graphics2D g2d, Rectangle rect, double scale) {
		super.draw(g2d, rect, scale);
		drawPhanthom(g2d, rect);
	}

	// local vectors for debugging
	public void drawDebugPoints(Graphics2D g2d, Rectangle rect) {
		final double S = 16;
		final double S1 = 10;
		final double S2 = 8;

		// The holder is assumed to be a TeethHolder, and its MiddlePoint is the origin for every
		// line drawn.
		TeethHolder th = (TeethHolder) _ControlsHolder;
		if (th == null)
			return;

		Composite c = g2d.getComposite();

		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				0.9f));

		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
		g2d.setStroke(new BasicStroke(m_Stroke));
		g2d.setColor(Color.RED);
		if (DEBUG_CTRL_VEC1.length() > 0) {
			g2d.fill(new Ellipse2D.Double(DEBUG_CTRL_VEC1.x - S1 / 2,
					DEBUG_CTRL_VEC1.y - S1 / 2, S1, S1));
			g2d
					.drawLine((int) th.MiddlePoint.getX(), (int) th.MiddlePoint
							.getY(), (int) DEBUG_CTRL_VEC1.x,
							(int) DEBUG_CTRL_VEC1.y);
		}
		if (DEBUG_CTRL_VEC2.length() > 0) {
			g2d.fill(new Ellipse2D.Double(DEBUG_CTRL_VEC2.x - S2 / 2,
					DEBUG_CTRL_VEC2.y - S2 / 2, S2, S2));
			g2d
					.drawLine((int) th.MiddlePoint.getX(), (int) th.MiddlePoint
							.getY(), (int) DEBUG_CTRL_VEC2.x,
							(int) DEBUG_CTRL_VEC2.y);
		}

		g2d.setColor(Color.BLUE);
		if (DEBUG_LOC_VEC1.length() > 0) {
			g2d.fill(new Ellipse2D.Double(DEBUG_LOC_VEC1.x - S1 / 2,
					DEBUG_LOC_VEC1.y - S1 / 2, S1, S1));
			g2d
					.drawLine((int) th.MiddlePoint.getX(), (int) th.MiddlePoint
							.getY(), (int) DEBUG_LOC_VEC1.x,
							(int) DEBUG_LOC_VEC1.y);
		}
		if (DEBUG_LOC_VEC2.length() > 0) {
			g2d.fill(new Ellipse2D.Double(DEBUG_LOC_VEC2.x - S2 / 2,
					DEBUG_LOC_VEC2.y - S2 / 2, S2, S2));
			g2d
					.drawLine((int) th.MiddlePoint.getX(), (int) th.MiddlePoint
							.getY(), (int) DEBUG_LOC_VEC2.x,
							(int) DEBUG_LOC_VEC2.y);
		}

		g2d.setColor(Color.GREEN);
		if (DEBUG_OFF_VEC1.length() > 0) {
			g2d.fill(new Ellipse2D.Double(DEBUG_OFF_VEC1.x - S1 / 2,
					DEBUG_OFF_VEC1.y - S1 / 2, S1, S1));
			g2d
					.drawLine((int) th.MiddlePoint.getX(), (int) th.MiddlePoint
							.getY(), (int) DEBUG_OFF_VEC1.x,
							(int) DEBUG_OFF_VEC1.y);
		}
		if (DEBUG_OFF_VEC2.length() > 0) {
			g2d.fill(new Ellipse2D.Double(DEBUG_OFF_VEC2.x - S2 / 2,
					DEBUG_OFF_VEC2.y - S2 / 2, S2, S2));
			g2d
					.drawLine((int) th.MiddlePoint.getX(), (int) th.MiddlePoint
							.getY(), (int) DEBUG_OFF_VEC2.x,
							(int) DEBUG_OFF_VEC2.y);
		}
		g2d.setColor(Color.DARK_GRAY);
		// The local center is shifted by the middle point to compare it with the screen center
		// drawn in orange next.
		int xx0 = (int) (m_CenterX + th.MiddlePoint.getX() - S2 / 2);
		int yy0 = (int) (m_CenterY + th.MiddlePoint.getY() - S2 / 2);
		g2d.fill(new Ellipse2D.Double(xx0, yy0, S2, S2));
		g2d.setColor(Color.ORANGE);
		int xx2 = (int) (m_CenterScreenX - S2 / 2);
		int yy2 = (int) (m_CenterScreenY - S2 / 2);
		g2d.draw(new Ellipse2D.Double(xx2, yy2, S2, S2));
		g2d
				.drawLine((int) th.MiddlePoint.getX(), (int) th.MiddlePoint
						.getY(), xx2, yy2);

		g2d.setColor(m_Color);
		g2d.setComposite(c);
	}

	/**
	 * Magenta shows the control point, yellow the offset relative to the middle point and red the
	 * location. The dark gray and orange markers are only S2 - S2/2 = 2 units wide and are
	 * anchored at their top-left corner, not centred.
	 */
	public void drawDebugPointsLocation(Graphics2D g2d, Rectangle rect) {
		final double S = 8;
		final double S1 = 5;
		final double S2 = 4;
		TeethHolder th = (TeethHolder) _ControlsHolder;
		if (th == null)
			return;

		Composite c = g2d.getComposite();
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				0.9f));
		g2d.setColor(Color.MAGENTA);
		g2d.draw(new Ellipse2D.Double(ControlPoint.getX() - S / 2,
				ControlPoint.getY() - S / 2, S, S));

		g2d.setColor(Color.YELLOW);
		g2d.draw(new Ellipse2D.Double(getOffsetX() - S1 / 2
				+ th.MiddlePoint.getX(), getOffsetY() - S1 / 2
				+ th.MiddlePoint.getY(), S1, S1));

		g2d.setColor(Color.RED);
		g2d.draw(new Ellipse2D.Double(getLocation().getX() - S / 2,
				getLocation().getY() - S / 2, S, S));

		g2d.setColor(Color.DARK_GRAY);
		int xx0 = (int) (m_CenterX + th.MiddlePoint.getX());
		int yy0 = (int) (m_CenterY + th.MiddlePoint.getY());
		g2d.fill(new Ellipse2D.Double(xx0, yy0, S2 - S2 / 2, S2 - S2 / 2));
		g2d.setColor(Color.ORANGE);
		int xx2 = (int) (m_CenterScreenX);
		int yy2 = (int) (m_CenterScreenY);
		g2d.draw(new Ellipse2D.Double(xx2, yy2, S2 - S2 / 2, S2 - S2 / 2));
		g2d
				.drawLine((int) th.MiddlePoint.getX(), (int) th.MiddlePoint
						.getY(), xx2, yy2);
		g2d.setColor(m_Color);
		g2d.setComposite(c);

	}


	/**
	 * viewScale is not passed on; the fill uses the base three-argument version.
	 */
	public void drawFilledShape(Graphics2D g2d, float transparency, Rectangle rect, double viewScale) {
		super.drawFilledShape(g2d, transparency, rect);
	}

	@Override
	public void setSelected(boolean on) {
		super.setSelected(on);
	}

	/**
	 * Returns an empty rectangle at the origin.
	 */
	public Rectangle2D getStretchControl() {
		return new Rectangle2D.Double();
	}

	/**
	 * Draws only while selected or flagged as phantom. It builds the path on first use and
	 * restores the composite, but leaves the stroke and colour it set.
	 */
	public void drawPhanthom(Graphics2D g2d, Rectangle rect) {

		if ((isSelected())
				|| m_Phantom) {
			if (m_PhantomPath == null)
				setPhantom(this);

			Composite c = g2d.getComposite();
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					0.5f));
			g2d.setStroke(new java.awt.BasicStroke(m_Stroke));
			g2d.setColor(Color.BLUE);
			g2d.draw(m_PhantomPath);
			g2d.setComposite(c);
		}
	}

	/**
	 * Guarantees a non-null shape: if updatePoints could not build a path, for example with fewer
	 * than four points or after cleanup, an empty Rectangle is returned.
	 */
	@Override
	public Shape getShape() {
		if (_Path == null)
			updatePoints();

		if (_Path == null)
			return new Rectangle();

		return _Path;
	}

	@Override
	public void rotate(double alpha) {
		rotateAroundCenter(alpha);
	}

	@Override
	public void rotate(double cosa, double sina, Point2D rotationPoint) {
		Math.acos(cosa);
		super.rotate(cosa, sina, rotationPoint);	
	}

	@Override
	public void rotate(double cosa, double sina) {
		// intentionally does nothing
	}

	/**
	 * Returns the live array, so edits by callers change the tooth without rebuilding its path
	 * until updatePoints runs.
	 */
	public Point2D[] getPoints() {
		return Points;
	}

	/**
	 * Mirrors the raw points across the local vertical axis: (30,-50) becomes (-30,-50).
	 */
	public Point2D[] createPhantom() {
		Point2D[] res = new Point2D[Points.length];
		int i = 0;
		for (Point2D pnt : Points) {
			double x = -pnt.getX();
			double y = pnt.getY();
			res[i] = new Point2D.Double(x, y);
			i++;
		}

		return res;
	}

	/**
	 * Cleared together with the phantom path.
	 */
	Tooth m_PhantomTooth = null;
	/**
	 * Output buffer passed back into the spline call on each createPhantomPath2 run.
	 */
	private Point2D[] m_PhantomPoints;
	/**
	 * Copies the opposite tooth and detaches the copy from holder and controller. Because of this,
	 * updatePoints on the copy never notifies the holder, and a selected copy gets only an empty
	 * phantom, which stops recursion. mirrorTo then overwrites the copy's geometry with this
	 * tooth's mirrored points. Without a holder, or if the holder returns no tooth or this tooth,
	 * an empty path results.
	 */
	public Path2D.Double createPhantomPath() {
		if (_ControlsHolder != null) {
			TeethHolder holder = (TeethHolder) _ControlsHolder;
			Tooth ot = holder.GetOppositTooth(this);
			if ((ot != null)
					&& (ot != this)) {
				ot = ot.copy();
				
				
				ot.setPhantom(false);
				ot.setControlsHolder(null);
				ot.setContoller(null);
				mirrorTo(ot);
				return (Path2D.Double) ot.getShape();
			}
		}
		return new Path2D.Double();
	}
	
	/**
	 * Takes the spline of the raw points, converts it to screen points and shifts each point. x
	 * moves by minus twice the center and offset plus the location x. y moves by plus the center,
	 * offset and location y. The result is then drawn through createPath2.
	 */
	public void createPhantomPath2(Graphics2D g2d) {
		updateCenters();

		m_PhantomPoints = calcScreenPoints(CardinalSpline.cardinalSpline(Points,m_PhantomPoints,0.5,Boolean.valueOf(true)));
		for (Point2D pnt : m_PhantomPoints) {
			double x = pnt.getX() - 2 * m_CenterX - 2 * getOffsetX()
					+ getLocation().getX();
			double y = pnt.getY() + m_CenterY + getOffsetY()
					+ getLocation().getY();
			pnt.setLocation(x, y);
		}

		createPath2(g2d, m_PhantomPoints);
	}

	
	/**
	 * A non-null argument rebuilds the path from the holder, while null clears both cached path
	 * and phantom tooth. This differs from the boolean overload, which only resets the flag and
	 * path.
	 */
	public void setPhantom(Tooth ref) {
		if (ref != null)
			m_PhantomPath = createPhantomPath();
		else {
			m_PhantomPath = null;
			m_PhantomTooth = null;
		}
	}
	
	/**
	 * Debug vectors start at zero and are zeroed again whenever the phantom flag is switched off.
	 */
	RxVector2 DEBUG_OFF_VEC1 = new RxVector2(0,0);
	RxVector2 DEBUG_CTRL_VEC1 = new RxVector2(0,0);
	RxVector2 DEBUG_LOC_VEC1 = new RxVector2(0,0);

	RxVector2 DEBUG_OFF_VEC2 = new RxVector2(0,0);
	RxVector2 DEBUG_CTRL_VEC2 = new RxVector2(0,0);
	RxVector2 DEBUG_LOC_VEC2 = new RxVector2(0,0);
	/**
	 * Writes a mirror image of this tooth into ot: its points, offset, location and control point,
	 * all taken relative to the holder's MiddlePoint. Locations and offsets are rotated by minus
	 * twice their calcAngle2D angle to the holder's top axis. The point shape is reflected about
	 * its own tilted axis. Nothing is written, apart from ot's phantom flag, when this tooth has
	 * no holder.
	 */
	public void mirrorTo(Tooth ot) {
		ot.setPhantom(false);
		double sina = Math.sin(m_AngleTotal);
		double cosa = Math.cos(m_AngleTotal);
		TeethHolder th = (TeethHolder) _ControlsHolder;
		if (th==null) return;
		TeethHolderController ctrl = (TeethHolderController) th.getContoller();

		// tooth offset vector
		RxVector2 Voff = new RxVector2(getOffsetX(), getOffsetY());
		// vector between teeth control point and holder middle point
		RxVector2 Vctr = new RxVector2(ControlPoint.getX()-th.MiddlePoint.getX(), ControlPoint.getY()-th.MiddlePoint.getY());
		// vector between teeth location and holder middle point
		RxVector2 Vloc = new RxVector2(getLocation().getX()-th.MiddlePoint.getX(), getLocation().getY()-th.MiddlePoint.getY());

		// normalized
		RxVector2 VoffN = new RxVector2(Voff.x,Voff.y);VoffN.normalize();
		RxVector2 VctrN = new RxVector2(Vctr.x,Vctr.y);VctrN.normalize();
		RxVector2 VlocN = new RxVector2(Vloc.x,Vloc.y);VlocN.normalize();

		RxVector2 vLine = new RxVector2(0,0);
		RxVector2 vLineToN = new RxVector2(0,0);

		// left or right point normalized
		RxVector2 vLineLeft = new RxVector2(th.LeftPoint.getX()-th.MiddlePoint.getX(), th.LeftPoint.getY()-th.MiddlePoint.getY());
		RxVector2 vLineRight = new RxVector2(th.RightPoint.getX()-th.MiddlePoint.getX(), th.RightPoint.getY()-th.MiddlePoint.getY());
		RxVector2 vLineLeftN = new RxVector2(vLineLeft.x, vLineLeft.y);vLineLeftN.normalize();
		RxVector2 vLineRightN = new RxVector2(vLineRight.x, vLineRight.y);vLineRightN.normalize();

		// define vector between midline and the tooth
		if (getPosition() <7) {
			vLine = new RxVector2(vLineLeft.x, vLineLeft.y);
			vLineToN = new RxVector2(vLine); vLineToN.normalize();
		}
		else {
			vLine = new RxVector2(vLineRight.x, vLineRight.y);
			vLineToN = new RxVector2(vLine); vLineToN.normalize();
		}

		//Vector defining offset of the controlpoint related to the holder axis
		RxVector2 vLineCtrlPnt = vLineToN.mul(Vctr.length());
		vLineCtrlPnt.x+=th.MiddlePoint.getX();
		vLineCtrlPnt.y+=th.MiddlePoint.getY();

		// vector rotation point
		RxVector2 Top = new RxVector2(th.RotationPointTop.getX(), th.RotationPointTop.getY());
		RxVector2 Middle = new RxVector2(th.MiddlePoint.getX(), th.MiddlePoint.getY());
		Top = Top.sub(Middle);
		RxVector2 TopN = new RxVector2(Top.x, Top.y);TopN.normalize();

		// Transform between this tooth and axis - angle
		double angle2 = -2.0*calcAngle2D(TopN,VlocN);
		double angle2Deg = Math.toDegrees(angle2);

		// location
		double lx = (Vloc.x * Math.cos(angle2) - Vloc.y * Math.sin(angle2));
		double ly = (Vloc.x * Math.sin(angle2) + Vloc.y * Math.cos(angle2));


		// offset
		// Transform between axis and teeth axis
		double av = calcAngle2D(new RxVector2(0,-1),TopN);
		// With m_AngleTotal 0.1 and av 0 this gives -0.2. The second pass below turns the mirrored
		// shape by that amount about its center.
		double angleDiff = -2*(m_AngleTotal - av);
		  //Offset rotate VOFF
		double angle3 = -2.0*calcAngle2D(TopN,VoffN);
		sina = Math.sin(-m_AngleTotal);
		cosa = Math.cos(-m_AngleTotal);
		double sina1 = Math.sin(m_AngleTotal);
		double cosa1 = Math.cos(m_AngleTotal);

		//     angles "difference"
		double sinad = Math.sin(angleDiff);
		double cosad = Math.cos(angleDiff);

		// Shape rotate
		Point2D[] ph = copy(Points);
		// Center Rotate
		double CCX = m_CenterScreenX - th.MiddlePoint.getX();
		double CCY = m_CenterScreenY - th.MiddlePoint.getY();
		double CCA = -2 * calcAngle2D(TopN, new RxVector2(CCX, CCY));
		double CenterRotatedX = CCX * Math.cos(CCA) - CCY * Math.sin(CCA);
		double CenterRotatedY = CCX * Math.sin(CCA) + CCY * Math.cos(CCA);
		CenterRotatedX-=lx;
		CenterRotatedY-=ly;

		double CNN = calcAngle2D(new RxVector2(0,-1),TopN);
		CNN+= Math.PI;

		double CNA = -2 * calcAngle2D(new RxVector2(m_CenterX, m_CenterY), TopN);

		// center rotate
		double[] Center1 = calcCenters(ph);
		for (Point2D p : ph) {
			double ox = p.getX() - Center1[0];
			double oy = p.getY() - Center1[1];
			double x1 = ox * cosa - oy * sina;
			double y1 = ox * sina + oy * cosa;
			// negative of X position
			x1 = -x1;
			double x2 = x1 * cosa1 - y1 * sina1;
			double y2 = x1 * sina1 + y1 * cosa1;
			x2+=CenterRotatedX;
			y2+=CenterRotatedY;
			p.setLocation(x2, y2);
		}
		
		// shape center
		double[] Center2 = calcCenters(ph);
		for (Point2D p : ph) {
			double ox = p.getX() - Center2[0];
			double oy = p.getY() - Center2[1];
			double x1 = ox * cosad - oy * sinad;
			double y1 = ox * sinad + oy * cosad;
			x1 += Center2[0];
			y1 += Center2[1];
			p.setLocation(x1, y1);
		}
		
		// ot takes ownership of the new array.
		ot.Points = ph;

		// offset rotate
		double angle3Deg = Math.toDegrees(angle3);
		double offX = (Voff.x * Math.cos(angle3) - Voff.y
				* Math.sin(angle3));
		double offY = (Voff.x * Math.sin(angle3) + Voff.y
				* Math.cos(angle3));
		ot.setOffsetX(offX);
		ot.setOffsetY(offY);
		sina = Math.sin(angle3);
		cosa = Math.cos(angle3);

		// The location is stored back in absolute coordinates by adding the middle point.
		ot.setLocation(new Point2D.Double(lx+th.MiddlePoint.getX(), ly+th.MiddlePoint.getY()));

		ot.ControlPoint.setLocation( vLineCtrlPnt.x,vLineCtrlPnt.y);

		// Must run after points, offset, location and control point are set so that the path
		// reflects all of them.
		ot.updatePoints();

		// Visibility is only ever switched on here, never off.
		if (this.isVisible())
			ot.setVisible(true);
	}

	/**
	 * Returns early after cleanup, when Points is null. Otherwise it recomputes the center as the
	 * midpoint of the spline path bounds.
	 */
	public void updateCenter() {
		if (Points == null)
			return;
		updateCenters();
		Rectangle rect = createPath(getSplinePoints()).getBounds();
		m_CenterX = (rect.getMinX() + rect.getMaxX())*0.5;
		m_CenterY = (rect.getMinY() + rect.getMaxY())*0.5;
	}

	@Override
	public void updatePoints() {
		// Needs at least four points; with fewer, no path is built and getShape falls back to an
		// empty rectangle.
		if (Points == null || Points.length <= 3)
			return;

		super.updatePoints();

		// So every points change on a selected or phantom tooth recomputes the mirror, while
		// otherwise the cached outline is dropped.
		if ((m_Phantom == false) && (! this.isSelected())) 
			setPhantom(null);
		else
			setPhantom(this);

		// Only a TeethHolder is notified; other holders, or none, stop here.
		if ((_ControlsHolder == null)
				|| (!(_ControlsHolder instanceof TeethHolder)))
			return;

		TeethHolder ctrl = (TeethHolder) _ControlsHolder;
		ctrl.updateTeethTextMode();
		ctrl.onToothPointsUpdated(getPosition());
	}

	public void setId(String id) {
		m_Id = id;
	}

	/**
	 * Clearing the path forces drawPhanthom to rebuild it lazily with the new flag.
	 */
	public void setPhantom(boolean on) {
		m_Phantom = on;
		m_PhantomPath = null;
		if (on == false) {
			DEBUG_LOC_VEC1 = new RxVector2(0,0);
			DEBUG_CTRL_VEC1 = new RxVector2(0,0);
			DEBUG_OFF_VEC1 = new RxVector2(0,0);
			DEBUG_LOC_VEC2 = new RxVector2(0,0);
			DEBUG_CTRL_VEC2 = new RxVector2(0,0);
			DEBUG_OFF_VEC2 = new RxVector2(0,0);
		}
	}

	public int getPosition() {
		return m_Position;
	}

	public void setPosition(int indx) {
		m_Position = indx;
	}

	@Override
	public void scalableScale(double val) {
		// Always throws, so callers must not scale a Tooth through IScalable.
		throw new RuntimeException("not implemented");
	}

	@Override
	public void scalableRotate(double angle) {
		rotate(angle);
		setModified();
	}

	/**
	 * Rotates about the tooth's own center rather than (x,y), and unlike the two-argument form
	 * does not mark the tooth modified.
	 */
	@Override
	public void scalableRotate(double angle, double x, double y) {
		rotate(angle);
	}

	@Override
	public void scalableTranslate(double dx, double dy) {
		// Always throws, so a Tooth cannot be translated through IScalable; move is used instead.
		throw new RuntimeException("not implemented");
	}

	@Override
	public void move(double dx, double dy) {
		super.move(dx, dy);
		updatePoints();
		updateCenter();
		setPhantom(null);
		setModified();
	}

	@Override
	public double getAngle() {
		return getAngleTotal();
	}

	/**
	 * The constructor copies the holder reference and the points. Nulling _Path lets getShape
	 * rebuild lazily. The final setPhantom(null) drops any cached outline so the copy computes its
	 * own.
	 */
	public Tooth copy() {
		Tooth ot = new Tooth(this._ControlsHolder, this.Points);

		ot._isSelected = this._isSelected;
		ot._isVisible = this._isVisible;

		ot.setLocation(copy(this.getLocation()));
		ot._Path = null;
		ot.ControlPoint = copy(this.ControlPoint);

		ot.m_bShowBox = this.m_bShowBox;
		ot.m_bShowBoxSize = this.m_bShowBoxSize;

		ot.m_Hit = this.m_Hit;
		ot.m_Id = this.m_Id;
		ot.m_Position = this.m_Position;
		ot.m_Phantom = this.m_Phantom;

		ot.m_ScreenPoints = copy(this.m_ScreenPoints);
		ot.m_Spline = copy(this.m_Spline);
		ot.m_SplinePoints = copy(this.m_SplinePoints);

		ot._contour = copy(this._contour);
		ot.m_Stroke = this.m_Stroke;

		ot.setScale(this.m_Scale);
		ot.setAngle(this.m_Angle);
		ot.setAngleTotal(this.m_AngleTotal);

		ot.setOffsetX(this.getOffsetX());
		ot.setOffsetY(this.getOffsetY());

		ot.m_CenterX = this.m_CenterX;
		ot.m_CenterY = this.m_CenterY;
		ot.m_Caliber = this.m_Caliber;

		ot.m_Transparency = this.m_Transparency;
		ot.m_Color = copy(this.m_Color);
		ot.m_OutlineColor = copy(this.m_OutlineColor);

		ot.m_BoxHeight = this.m_BoxHeight;
		ot.m_BoxWidth = this.m_BoxWidth;
		ot.m_BoxRatio = this.m_BoxRatio;
		ot.m_BoxPoint0 = copy(this.m_BoxPoint0);
		ot.m_BoxPoint1 = copy(this.m_BoxPoint1);
		ot.m_BoxPoint2 = copy(this.m_BoxPoint2);
		ot.m_BoxPoint3 = copy(this.m_BoxPoint3);

		ot.setShade(copy(getShade()));
		ot.setShadeName(getShadeName());

		ot.setPhantom(null); // allow future creation
		return ot;
	}

	/**
	 * An overload, not an override of Object.equals, so collections still compare by identity. It
	 * compares exactly and expects m_Id and both colours to be non-null. Raw Points are not
	 * compared, only the screen and spline arrays.
	 */
	public boolean equals(Tooth ot) {
		boolean b = true;
		b = b && ot._isSelected == _isSelected;
		b = b && ot._isVisible == _isVisible;
		b = b && equals(ot.getLocation(), getLocation());
		b = b && equals(ot.ControlPoint, ControlPoint);

		b = b && ot.m_bShowBox == m_bShowBox;
		b = b && ot.m_bShowBoxSize == m_bShowBoxSize;
		b = b && ot.m_Hit == m_Hit;
		b = b && ot.m_Id.equals(m_Id);
		b = b && ot.m_Position == m_Position;
		b = b && ot.m_Phantom == m_Phantom;

		b = b && equals(ot.m_Stroke, m_Stroke);

		b = b && equals(ot.getAngleTotal(), getAngleTotal());
		b = b && ot.m_Position == m_Position;
		b = b && equals(ot.getOffsetX(), getOffsetX());
		b = b && equals(ot.getOffsetY(), getOffsetY());

		b = b && equals(ot.m_CenterX, m_CenterX);
		b = b && equals(ot.m_CenterY, m_CenterY);
		b = b && equals(ot.m_Caliber, m_Caliber);

		b = b && ot.m_Transparency == m_Transparency;
		b = b && ot.m_Color.getRGB() == m_Color.getRGB();
		b = b && ot.m_OutlineColor.getRGB() == m_OutlineColor.getRGB();

		b = b && equals(ot.m_ScreenPoints, m_ScreenPoints);
		b = b && equals(ot.m_Spline, m_Spline);
		b = b && equals(ot.m_SplinePoints, m_SplinePoints);
		return b;
	}

	/**
	 * Uses tolerant comparisons and returns at the first mismatching array, from raw points
	 * through to the contour.
	 */
	public boolean sameShape(Tooth ot) { 		
		boolean b = true;
		b = b && equalsNearly(ot.Points, Points);
		if (!b) return false;
		b = b && equalsNearly(ot.m_ScreenPoints, m_ScreenPoints);
		if (!b) return false;
		b = b && equalsNearly(ot.m_Spline, m_Spline);
		if (!b) return false;
		b = b && equalsNearly(ot.m_SplinePoints, m_SplinePoints);
		if (!b) return false;	
		b = b && equalsNearly(ot._contour, _contour);
		return b;
	}
	/**
	 * The same fields as equals, but coordinates, angles, offsets, stroke and caliber are compared
	 * with tolerance.
	 */
	public boolean equalsNearly(Tooth ot) {

		boolean b = true;
		b = b && ot._isSelected == _isSelected;
		b = b && ot._isVisible == _isVisible;
		b = b && equalsNearly(ot.getLocation(), getLocation());
		b = b && equalsNearly(ot.ControlPoint, ControlPoint);

		b = b && ot.m_bShowBox == m_bShowBox;
		b = b && ot.m_bShowBoxSize == m_bShowBoxSize;
		b = b && ot.m_Hit == m_Hit;
		b = b && ot.m_Id.equals(m_Id);
		b = b && ot.m_Position == m_Position;
		b = b && ot.m_Phantom == m_Phantom;

		b = b && equalsNearly(ot.m_Stroke, m_Stroke);

		b = b && equalsNearly(ot.getAngleTotal(), getAngleTotal());
		b = b && ot.m_Position == m_Position;
		b = b && equalsNearly(ot.getOffsetX(), getOffsetX());
		b = b && equalsNearly(ot.getOffsetY(), getOffsetY());

		b = b && equalsNearly(ot.m_CenterX, m_CenterX);
		b = b && equalsNearly(ot.m_CenterY, m_CenterY);
		b = b && equalsNearly(ot.m_Caliber, m_Caliber);

		b = b && ot.m_Transparency == m_Transparency;
		b = b && ot.m_Color.getRGB() == m_Color.getRGB();
		b = b && ot.m_OutlineColor.getRGB() == m_OutlineColor.getRGB();

		b = b && equalsNearly(ot.m_ScreenPoints, m_ScreenPoints);
		b = b && equalsNearly(ot.m_Spline, m_Spline);
		b = b && equalsNearly(ot.m_SplinePoints, m_SplinePoints);
		return b;
	}

	/**
	 * A geometry-only subset: points, control point, location, total angle and offset.
	 */
	public boolean equalsShape(Tooth ot) { 
		boolean b = true;
		b = b && equalsNearly(ot.Points, Points);
		b = b && equalsNearly(ot.ControlPoint, ControlPoint);
		b = b && equalsNearly(ot.getLocation(), getLocation());
		b = b && equalsNearly(ot.getAngleTotal(), getAngleTotal());
		b = b && equalsNearly(ot.getOffsetX(), getOffsetX());
		b = b && equalsNearly(ot.getOffsetY(), getOffsetY());
		return b;
	}

	/**
	 * Copies state from t into this tooth, but not its points, scale or shade; t's total angle is
	 * applied through setAngle. _Path is cleared so the next getShape rebuilds it, since
	 * updatePoints is not called here.
	 */
	public void set(Tooth t) {
		this.setSelected(t.isSelected());
		this.setVisible(t.isVisible());

		this.setLocation(copy(t.getLocation()));
		this._Path = null;
		this.ControlPoint = copy(t.ControlPoint);

		this.m_bShowBox = t.m_bShowBox;
		this.m_bShowBoxSize = t.m_bShowBoxSize;

		this.m_Hit = t.m_Hit;
		this.m_Id = t.m_Id;
		this.m_Position = t.m_Position;
		this.m_Phantom = t.m_Phantom;

		this.m_ScreenPoints = copy(t.m_ScreenPoints);
		this.m_Spline = copy(t.m_Spline);
		this.m_SplinePoints = copy(t.m_SplinePoints);

		this.m_Stroke = t.m_Stroke;

		this.setAngle(t.getAngleTotal());
		this.m_Position = t.m_Position;

		this.setOffsetX(t.getOffsetX());
		this.setOffsetY(t.getOffsetY());

		this.m_CenterX = t.m_CenterX;
		this.m_CenterY = t.m_CenterY;
		this.m_Caliber = t.m_Caliber;

		this.m_Transparency = t.m_Transparency;
		this.m_Color = copy(t.m_Color);
		this.m_OutlineColor = copy(t.m_OutlineColor);

	}

	public String getId() {
		return m_Id;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();

		str.append(String.format("Tooth Id:%s\n", m_Id));
		str.append(String.format("Pos:%d\n", m_Position));
		str.append(String.format("ControlPoint:%f,%f\n", ControlPoint.getX(), ControlPoint.getY()));
		str.append(String.format("Location:%f,%f\n", getLocation().getX(), getLocation().getY()));
		str.append(String.format("RotateVector:%f,%f\n", 0.0f, 0.0f));
		str.append("Opacity:\n");
		str.append(String.format("IsVisible:%d\n", isVisible() ? 1 : 0));
		str.append(String.format("OffsetX:%f\n", getOffsetX()));
		str.append(String.format("OffsetY:%f\n", getOffsetY()));
		str.append(String.format("Scale:%f\n", m_Scale));
		str.append(String.format("Stroke:%f\n", m_Stroke));
		str.append(String.format("StrokeScaled:%f\n", m_Stroke));
		str.append(String.format("Caliber:%f\n", m_Caliber));

		str.append(String.format("AngleTotal:%f (%f deg)\n", m_AngleTotal, Math.toDegrees(m_AngleTotal)));

		str.append("Area:\n");
		str.append(pointsToString());

		return str.toString();
	}

	/**
	 * A shorter form without visibility, stroke or angle.
	 */
	public String toStringShort() {

		StringBuilder str = new StringBuilder();

		str.append(String.format("Tooth Id:%s\n", m_Id));
		str.append(String.format("Pos:%d\n", m_Position));
		str.append(String.format("ControlPoint:%f,%f\n", ControlPoint.getX(), ControlPoint.getY()));
		str.append(String.format("Location:%f,%f\n", getLocation().getX(), getLocation().getY()));

		str.append(String.format("OffsetX:%f\n", getOffsetX()));
		str.append(String.format("OffsetY:%f\n", getOffsetY()));
		str.append(String.format("Scale:%f\n", m_Scale));
		str.append(String.format("Caliber:%f\n", m_Caliber));

		str.append("Area:\n");
		str.append(pointsToString());

		return str.toString();
	}

	public int getZOrder() {
		return ZPriority;
	}

	public void setZOrder(int zPriority) {
		ZPriority = zPriority;
	}

	/**
	 * Afterwards updatePoints and updateCenter return early, and getShape yields an empty
	 * rectangle.
	 */
	@Override
	public void cleanup() {
		Points = null;
		this._ControlsHolder = null;
		this._Path = null;
		this.m_Controller = null;
		m_Spline = null;
		m_ScreenPoints = null;
		m_SplinePoints = null;
	}
	
	/**
	 * The shade is the fill colour itself; setShade stores the reference it is given.
	 */
	public Color getShade() { return m_Color;}
	
	public void setShade(Color color) { m_Color = color;	} 
	public void setShadeName(String str) { m_Shade = str; }	
	/**
	 * A stored "custom" is replaced by the name looked up from the fill colour. If that lookup
	 * also answers "custom", the stored name becomes "unknown". The result is kept in m_Shade.
	 */
	public String getShadeName() { 
		if (m_Shade.contentEquals("custom")) {
			m_Shade = ColorSelectionStripe.getShadeNamebyColor(m_Color);
		}
		if (m_Shade.contentEquals("custom"))
			m_Shade = "unknown";		
		return m_Shade;		
	}

	/**
	 * Any value other than exactly "ADA", including a different case, selects FDI.
	 */
	public String getToothNumber(String numberStandard) {
		if (numberStandard.equals("ADA")) {
			return getToothNumberADA();
		} else {
			return getToothNumberFDI();
		}
	}
	//
	// Tooth numbers according to ISO(FDI) system
	// 
	private String getToothNumberFDI() {
		String str = "";
		int fdi = 0;
		// Position 9 gives 3+9+1 = 13, and position 2 gives 28-2-1 = 25.
		if (m_Position > 6) {
			// positions 7..13 map to 11..17
			fdi = 3 + m_Position + 1;
		} else {
			// positions 0..6 map to 27..21
			fdi = 28 - m_Position - 1;
		}

		str = String.format("%d", fdi);
		return str;
	}
	
	private String getToothNumberADA() {
		String str = "";
		// Position 0 gives 15 and position 13 gives 2, while the default position -1 gives 16.
		int ada = 15 - m_Position;
		str = String.format("%d", ada);
		return str;
	}



}
