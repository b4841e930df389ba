/*
 * Holds one x,y pair as XML elements and converts it to and from Point2D.
 */
package renvitec.smiledesign.xml;

import java.awt.geom.Point2D;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "PointXML", strict = false)
public class PointXML {

	@Element(required = false, name = "X")
	public double x;
	@Element(required = false, name = "Y")
	public double y;

	public PointXML() {
		this.x = 0.0;
		this.y = 0.0;
	}

	public PointXML(Point2D p) {
		this.x = p.getX();
		this.y = p.getY();
	}

	public PointXML(double ox, double oy) {
		this.x = ox;
		this.y = oy;
	}

	public Point2D get() {
		// Builds a new Point2D on each call, so callers can change it without altering this
		// object.
		return new Point2D.Double(x, y);
	}
}
