/*
 * Records one tooth's id, position, reference points, offset, scale, caliber, visibility, computed
 * center and outline points as XML, and get builds a new Tooth from them.
 */
package renvitec.smiledesign.xml;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.controls.Tooth;

@Root(name = "ToothShape", strict = false)
public class ToothShapeXML {

	@Element(required = false, name = "Id")
	public String id;
	/**
	 * The initial values -1 and true remain when the Position or Visible element is absent from
	 * the XML.
	 */
	@Element(required = false, name = "Position")
	public int position = -1;
	@Element(required = false, name = "ControlPoint")
	public PointXML controlPoint;
	@Element(required = false, name = "Location")
	public PointXML location;
	@Element(required = false, name = "Offset")
	public PointXML offset;
	@Element(required = false, name = "Scale")
	public double scale;
	@Element(required = false, name = "Caliber")
	public double caliber;
	@Element(required = false, name = "CenterX")
	public double centerX;
	@Element(required = false, name = "CenterY")
	public double centerY;
	@Element(required = false, name = "Visible")
	public boolean visible = true;
	@ElementList(required = false, name = "Points")
	public ArrayList<PointXML> points;

	public ToothShapeXML() {
		points = new ArrayList<PointXML>();
	}

	public ToothShapeXML(Tooth t) {
		this();
		this.set(t);
	}

	public void set(Tooth t) {

		// The center is computed from the tooth's Points and stored as two numbers.
		double[] center = t.calcCenters(t.Points);
		this.centerX = center[0];
		this.centerY = center[1];

		this.id = new String(t.getId());
		this.position = t.getPosition();
		this.location = new PointXML(t.getLocation());
		this.controlPoint = new PointXML(t.ControlPoint);
		this.scale = t.getScale();
		this.offset = new PointXML(t.getOffsetX(), t.getOffsetY());
		this.caliber = t.getCaliber();
		this.visible = t.isVisible();

		for (Point2D p : t.Points) {
			this.points.add(new PointXML(p));
		}
	}

	public Tooth get() {

		// Callers such as TeethHolderXML and TeethSetXML attach the result to a holder with
		// setControlsHolder.
		Tooth t = new Tooth(null);
		t.setId(this.id);
		t.m_Position = this.position;
		t.setScale(this.scale);
		// location, offset and controlPoint must be present, since each is dereferenced without a
		// null check.
		t.setLocation(this.location.get());
		t.setOffsetX(this.offset.x);
		t.setOffsetY(this.offset.y);
		t.ControlPoint = this.controlPoint.get();
		t.setCaliber(this.caliber);
		t.setVisible(this.visible);

		// points
		Point2D[] points2d = new Point2D[this.points.size()];
		for (int i = 0; i < points2d.length; i++) {
			points2d[i] = this.points.get(i).get();
		}
		t.setPoints(points2d);
		return t;
	}

}
