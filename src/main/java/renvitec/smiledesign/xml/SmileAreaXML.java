/*
 * Records a SmileArea's flags, colors, transparency, stroke, scale, caliber, reference points and
 * four point arrays as XML, and rebuilds a new SmileArea from them. set fills an instance from a
 * live area, and getSmileArea goes the other way. Colors pass through ToolsXML as hex strings
 * without alpha.
 */
package renvitec.smiledesign.xml;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.interfaces.IControl;

@Root(name = "SmileArea", strict = false)
public class SmileAreaXML {

	@Element(required = false, name = "ControlPoint")
	public PointXML controlPoint;

	@ElementList(required = false, name = "Points")
	public ArrayList<PointXML> points;
	@ElementList(required = false, name = "ScreenPoints")
	public ArrayList<PointXML> screenPoints;
	@ElementList(required = false, name = "SplinePoints")
	public ArrayList<PointXML> splinePoints;
	@ElementList(required = false, name = "Spline")
	public ArrayList<PointXML> spline;
	@Element(required = false, name = "Location")
	public PointXML location;
	@Element(required = false, name = "Offset")
	public PointXML offset;
	@Element(required = false, name = "Transparency")
	public int transparency;
	@Element(required = false, name = "Color")
	public String color;
	@Element(required = false, name = "OutlineColor")
	public String outlineColor;
	@Element(required = false, name = "Stroke")
	public float stroke;
	@Element(required = false, name = "ShowBox")
	public boolean showBox;
	@Element(required = false, name = "ShowBoxBoxSize")
	public boolean showBoxSize;
	@Element(required = false, name = "Scale")
	public double scale;
	@Element(required = false, name = "Caliber")
	public double caliber;

	public SmileAreaXML() {
		// The four lists are made here because set only appends to them. A read that lacks a list
		// element keeps the empty list, so getSmileArea then yields a zero-length array.
		this.points = new ArrayList<PointXML>();
		this.screenPoints = new ArrayList<PointXML>();
		this.splinePoints = new ArrayList<PointXML>();
		this.spline = new ArrayList<PointXML>();

	}

	public SmileAreaXML(SmileArea area) {
		this();
		// A null area leaves the point fields null and the numbers at zero.
		if (area != null)
			set(area);
	}

	public void set(SmileArea t) {
		// The point lists are appended to, so a second call on the same object repeats every
		// point.
		this.showBox = t.m_bShowBox;
		this.showBoxSize = t.m_bShowBoxSize;
		this.caliber = t.getCaliber();
		this.transparency = t.m_Transparency;
		this.stroke = t.m_Stroke;
		this.caliber = t.getCaliber();
		this.scale = t.getScale();

		this.location = new PointXML(t.getLocation());
		this.controlPoint = new PointXML(t.ControlPoint);
		this.offset = new PointXML(t.getOffsetX(), t.getOffsetY());
		this.controlPoint = new PointXML(t.ControlPoint);

		this.color = ToolsXML.colorToString(t.m_Color);
		this.outlineColor = ToolsXML.colorToString(t.m_OutlineColor);

		// Arrays
		for (Point2D p : t.Points) {
			// Each point's coordinates are copied into a PointXML, so later changes to the area do
			// not touch what was recorded.
			this.points.add(new PointXML(p));
		}
		for (Point2D p : t.m_ScreenPoints) {
			this.screenPoints.add(new PointXML(p));
		}
		for (Point2D p : t.m_SplinePoints) {
			this.splinePoints.add(new PointXML(p));
		}
		for (Point2D p : t.m_Spline) {
			this.spline.add(new PointXML(p));
		}
	}

	public IControl getSmileArea() {
		SmileArea smile = new SmileArea();
		smile.m_bShowBox = this.showBox;
		smile.m_bShowBoxSize = this.showBoxSize;
		// controlPoint, offset, location, color and outlineColor must all be present, since each
		// is dereferenced or parsed without a null check.
		smile.ControlPoint = this.controlPoint.get();
		smile.setOffsetX(this.offset.x);
		smile.setOffsetY(this.offset.y);

		// Colors come back fully opaque, since the stored hex has no alpha; transparency is
		// restored separately.
		smile.m_Color = ToolsXML.stringToColor(this.color);
		smile.m_OutlineColor = ToolsXML.stringToColor(this.outlineColor);
		smile.setCaliber(this.caliber);
		smile.setTransparency(this.transparency);
		
		// Arrays
		ArrayList<Point2D> POINTS= new ArrayList<Point2D>();
		for (PointXML p : this.points) {
			POINTS.add(p.get());
		}
		// Each list becomes an array of exactly its size, keeping the stored order of the points.
		smile.Points = POINTS.toArray(new Point2D[POINTS.size()]);

		ArrayList<Point2D> SCREENPOINTS= new ArrayList<Point2D>();
		for (PointXML p : this.screenPoints) {
			SCREENPOINTS.add(p.get());
		}
		smile.m_ScreenPoints = SCREENPOINTS.toArray(new Point2D[SCREENPOINTS.size()]);

		ArrayList<Point2D> SPLINEPOINTS= new ArrayList<Point2D>();
		for (PointXML p : this.splinePoints) {
			SPLINEPOINTS.add(p.get());
		}
		smile.m_SplinePoints = SPLINEPOINTS.toArray(new Point2D[SPLINEPOINTS.size()]);

		ArrayList<Point2D> SPLINE= new ArrayList<Point2D>();
		for (PointXML p : this.spline) {
			SPLINE.add(p.get());
		}
		smile.m_Spline = SPLINE.toArray(new Point2D[SPLINE.size()]);

		
		smile.setScale(this.scale);
		smile.setLocation(this.location.get());
		smile.m_Stroke = this.stroke;

		return smile;
	}
}
