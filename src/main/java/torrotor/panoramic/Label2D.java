/*
 * Places the value label of a 2D measurement (a length between two points, an angle at a vertex,
 * or a text note) and computes the measured value. Callers feed the anchor points through
 * setPoint1, setPoint2 and setPoint3 in that order. While the label is in its default position,
 * each call moves it to a spot derived from the points; set() fixes a manual position instead.
 * updatePosition re-checks whether a moved label still sits on its default spot, contains
 * hit-tests the last drawn rectangle, and getValue returns the length or the angle in degrees.
 */
package torrotor.panoramic;

import java.awt.Point;
import java.awt.Rectangle;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;

import sellemex.tools.PointProjection;
import sellemex.types_3d.Constant3D;

public class Label2D {

	/**
	 * Type codes accepted by the constructor; any other value throws IllegalArgumentException.
	 */
	public static int LENGTH = 1;
	public static int ANGLE = 2;
	public static int TEXT = 3;
	
	private int m_Type;
	private int m_Index;
	private String m_ModuleKey;
	
	private PointProjection m_Pnt1;
	private PointProjection m_Pnt2;
	private PointProjection m_Pnt3;
	
	/**
	 * Current label position, in the same coordinate space as the anchor points.
	 */
	public double m_X;
	public double m_Y;
	private Rectangle m_TextArea;
	
	/**
	 * True while the label follows its computed default spot; set() clears it and updatePosition
	 * re-evaluates it.
	 */
	private boolean m_DefaultPosition = true;
	/**
	 * For LENGTH, true means the label sits on point 1 and getValue returns 0.
	 */
	private boolean m_Last = true;
	
	private int m_Aw = 35;
	private int m_Ah = 14;
	private Rectangle m_DrawRect;
	private String m_Text;
	
	/**
	 * 
	 * @param type is LENGTH, ANGLE or TEXT
	 * @param index is index when calculation
	 */
	public Label2D(int type, int index,String moduleKey) {
		if (type != LENGTH && type != ANGLE && type != TEXT) {
			throw new IllegalArgumentException("Unknown type");
		}
		m_Type = type;
		m_Index = index;
		m_ModuleKey = moduleKey;
		// A null module key is logged with a stack trace but still accepted.
		if(m_ModuleKey == null){
			try {
				throw new Exception();
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}
	
	public void setText(String text){
		m_Text = text;
	}
	
	public String getText(){
		return m_Text;
	}
	
	
	public void setPoint1(PointProjection pnt) {
		m_Pnt1 = pnt;
		if (m_Type == LENGTH) {
			// A LENGTH label with an index above 1 and no second point yet sits on point 1 until
			// point 2 arrives.
			if (m_Index > 1 && m_Pnt2 == null && m_DefaultPosition) {
				m_X = m_Pnt1.m_X;
				m_Y = m_Pnt1.m_Y;
			} else if (m_DefaultPosition && m_Pnt2 != null){
				// The default LENGTH spot is one third of the way from point 1 to point 2, then 20
				// units along the perpendicular (dy, -dx). Example: points (0,0) and (30,0) give
				// (9.9, -20).
				Vector2d vec0 = new Vector2d(m_Pnt2.m_X - m_Pnt1.m_X, m_Pnt2.m_Y - m_Pnt1.m_Y);
				double llen = vec0.length();
				vec0.normalize();
				m_X = m_Pnt1.m_X + (0.33 * llen * vec0.x);
				m_Y = m_Pnt1.m_Y + (0.33 * llen * vec0.y);
				
				Vector3d vec1 = new Vector3d(m_Pnt2.m_X - m_Pnt1.m_X, m_Pnt2.m_Y - m_Pnt1.m_Y, 0);
				vec1.normalize();
				Vector3d vec2 = new Vector3d(0,0,1);
				vec2.cross(vec1, vec2);
				vec2.normalize();
				m_X += 20 * vec2.x; 
				m_Y += 20 * vec2.y; 
			}
		} else if(m_Type == ANGLE){
			if(m_DefaultPosition && m_Pnt2 != null && m_Pnt3 != null){
				// The default ANGLE spot is the midpoint of points 1 and 3, moved three quarters
				// of the way toward the vertex, point 2. Example: (0,8), (0,0) and (8,0) give the
				// midpoint (4,4) and the spot (1,1).
				m_X = (m_Pnt1.m_X + m_Pnt3.m_X) / 2.0;
				m_Y = (m_Pnt1.m_Y + m_Pnt3.m_Y) / 2.0;

				m_X = (3 * m_Pnt2.m_X + m_X) / 4.0;
				m_Y = (3 * m_Pnt2.m_Y + m_Y) / 4.0;
			}
		} else {
			if(m_DefaultPosition){
				m_X = m_Pnt1.m_X;
				m_Y = m_Pnt1.m_Y;
			}
		}
	}
	
	/**
	 * Needs point 1 to be set first while the label is in its default position; an ANGLE label
	 * without point 3 yet sits on the vertex.
	 */
	public void setPoint2(PointProjection pnt) {
		m_Pnt2 = pnt;
		if(m_DefaultPosition){
			if (m_Type == LENGTH) {
				Vector2d vec0 = new Vector2d(m_Pnt2.m_X - m_Pnt1.m_X, m_Pnt2.m_Y - m_Pnt1.m_Y);
				double llen = vec0.length();
				vec0.normalize();
				m_X = m_Pnt1.m_X + (0.33 * llen * vec0.x);
				m_Y = m_Pnt1.m_Y + (0.33 * llen * vec0.y);
				
				Vector3d vec1 = new Vector3d(m_Pnt2.m_X - m_Pnt1.m_X, m_Pnt2.m_Y - m_Pnt1.m_Y, 0);
				vec1.normalize();
				Vector3d vec2 = new Vector3d(0,0,1);
				vec2.cross(vec1, vec2);
				vec2.normalize();
				m_X += 20 * vec2.x; 
				m_Y += 20 * vec2.y; 
			} else if(m_Type == ANGLE){
				if(m_Pnt3 != null){
					m_X = (m_Pnt1.m_X + m_Pnt3.m_X) / 2.0;
					m_Y = (m_Pnt1.m_Y + m_Pnt3.m_Y) / 2.0;

					m_X = (3 * m_Pnt2.m_X + m_X) / 4.0;
					m_Y = (3 * m_Pnt2.m_Y + m_Y) / 4.0;
				} else {
					m_X = m_Pnt2.m_X;
					m_Y = m_Pnt2.m_Y;
				}
			}
		}
	}
	
	/**
	 * Only ANGLE labels keep a third point, and for other types the call is ignored; points 1 and
	 * 2 must be set before it while the label is in its default position.
	 */
	public void setPoint3(PointProjection pnt) {
		if(m_Type == ANGLE){
			m_Pnt3 = pnt;
			if(m_DefaultPosition){
				m_X = (m_Pnt1.m_X + m_Pnt3.m_X) / 2.0;
				m_Y = (m_Pnt1.m_Y + m_Pnt3.m_Y) / 2.0;
				
				m_X = (3 * m_Pnt2.m_X + m_X) / 4.0;
				m_Y = (3 * m_Pnt2.m_Y + m_Y) / 4.0;
			}
		}
	}
	
	/**
	 * Manual placement: from now on, setPoint calls leave the position alone until updatePosition
	 * finds the label back on its default spot.
	 */
	public void set(double x, double y){
		m_X = x; 
		m_Y = y;
		m_DefaultPosition = false;
	}
	
	public boolean defaultPosition(){
		return m_DefaultPosition;
	}
	
	/**
	 * Recomputes the default spot as the setters do without moving the label. It marks the label
	 * as default only when the current position is less than 1 unit away on both axes, e.g. (10.4,
	 * 5.2) against a default of (10, 5).
	 */
	public void updatePosition(){
		if(m_Pnt1 == null){
			return;
		}
		double x,y;
		if(m_Type == ANGLE){
			if(m_Pnt2 == null || m_Pnt3 == null){
				return;
			}
			x = (m_Pnt1.m_X + m_Pnt3.m_X) / 2.0;
			y = (m_Pnt1.m_Y + m_Pnt3.m_Y) / 2.0;

			x = (3 * m_Pnt2.m_X + x) / 4.0;
			y = (3 * m_Pnt2.m_Y + y) / 4.0;
		} else if(m_Type == LENGTH){
			if(m_Last){
				x = m_Pnt1.m_X;
				y = m_Pnt1.m_Y;
			} else {
				Vector2d vec0 = new Vector2d(m_Pnt2.m_X - m_Pnt1.m_X, m_Pnt2.m_Y - m_Pnt1.m_Y);
				double llen = vec0.length();
				vec0.normalize();
				x = m_Pnt1.m_X + (0.33 * llen * vec0.x);
				y = m_Pnt1.m_Y + (0.33 * llen * vec0.y);
				
				Vector3d vec1 = new Vector3d(m_Pnt2.m_X - m_Pnt1.m_X, m_Pnt2.m_Y - m_Pnt1.m_Y, 0);
				vec1.normalize();
				Vector3d vec2 = new Vector3d(0,0,1);
				vec2.cross(vec1, vec2);
				vec2.normalize();
				x += 20 * vec2.x; 
				y += 20 * vec2.y; 
			}
		} else {
			x = m_Pnt1.m_X;
			y = m_Pnt1.m_Y;
		}
		double rationX;
		if(x < m_X){
			rationX = m_X - x;
		} else {
			rationX = x - m_X;
		}
		double rationY;
		if(y < m_Y){
			rationY = m_Y - y;
		} else {
			rationY = y - m_Y;
		}
		if(rationX < 1 && rationY < 1){
			m_DefaultPosition = true;
		} else {
			m_DefaultPosition = false;
		}
		
	}
	
	public Point3d getPositionPnt(){
		return new Point3d(m_X, m_Y, 0);
	}
	
	public int getIndex(){
		return m_Index;
	}
	
	/**
	 * The point the label belongs to: point 1 for LENGTH and TEXT, and the vertex, point 2, for
	 * ANGLE.
	 */
	public PointProjection getIndexPoint(){
		if(m_Type == LENGTH || m_Type == TEXT){
			return m_Pnt1;
		} else {
			return m_Pnt2;
		}
	}
	
	public void setDrawRect(Rectangle rect){
		m_DrawRect = rect;
	}
	
	/**
	 * When minY is positive, the point's y is shifted by minY times scale before the test, e.g. y
	 * 10 with minY 5 and scale 2 tests y 20; with no draw rectangle yet, the result is false.
	 */
	public boolean contains(Point pnt, double scale, int minY){
		if(m_DrawRect != null){
			if(minY <= 0){
				return m_DrawRect.contains(pnt);
			} else {
				Point spnt = new Point(pnt);
				spnt.y = (int)(spnt.y + (minY * scale));
				return m_DrawRect.contains(spnt);
			}
		} else {
			return false;
		}
	}
	
	public void setLast(boolean last){
		m_Last = last;
	}
	
	public boolean last(){
		return m_Last;
	}
	
	public double getValue(){
		if(m_Type == LENGTH){
			if(m_Last){
				return 0;
			} else {
				if(m_Pnt2!=null){
					double p1x;
					double p2x;
					// For panoramic modules, x is rounded to the nearest integer. Otherwise x,
					// like y in every case, is cut to three decimals by truncation toward zero,
					// e.g. 12.3456 becomes 12.345.
					if(Constant3D.panoramicModule(m_ModuleKey)){
						p1x = (int)(m_Pnt1.m_X + 0.5);
						p2x = (int)(m_Pnt2.m_X +0.5);
					}else {
						p1x =(int)(m_Pnt1.m_X * 1000) / 1000.0;
						p2x =(int)(m_Pnt2.m_X *1000) / 1000.0;
					}
					double p1y =(int)(m_Pnt1.m_Y *1000) / 1000.0;
					double p2y =(int)(m_Pnt2.m_Y *1000) / 1000.0;
					double dx = p2x-p1x;
					double dy = p2y-p1y;
					double dist = Math.sqrt(dx*dx+dy*dy);
					return dist;
				} else {
					return 0;
				}
				
			}
		} else if (m_Type == ANGLE){
			if (m_Pnt1 !=null && m_Pnt2 != null && m_Pnt3!= null){
				double p1x;
				double p2x;
				double p3x;
				if(Constant3D.panoramicModule(m_ModuleKey)){
					p1x =(int)(m_Pnt1.m_X + 0.5);
					p2x =(int)(m_Pnt2.m_X +0.5);
					p3x =(int)(m_Pnt3.m_X +0.5);
				}else {
					p1x =(int)(m_Pnt1.m_X *1000) / 1000.0;
					p2x =(int)(m_Pnt2.m_X *1000) / 1000.0;
					p3x =(int)(m_Pnt3.m_X *1000) / 1000.0;
				}
				double p1y =(int)(m_Pnt1.m_Y *1000) / 1000.0;
				double p2y =(int)(m_Pnt2.m_Y *1000) / 1000.0;
				double p3y =(int)(m_Pnt3.m_Y *1000) / 1000.0;
				Vector2d v1 = new Vector2d(p1x,p1y);
				Vector2d v2 = new Vector2d(p3x,p3y);
				Vector2d base = new Vector2d(p2x,p2y);
				v1.sub(base);
				v2.sub(base);
				// The angle at point 2 between the rays to points 1 and 3, in degrees from 0 to
				// 180; the example points above give 90.
				double angle =v1.angle(v2)*(180.0/Math.PI);
				return angle ;
			} else {
				return 0;
			}
		} 
		return 0;
	}
	
}
