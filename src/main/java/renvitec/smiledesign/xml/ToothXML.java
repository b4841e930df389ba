package renvitec.smiledesign.xml;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.controls.Tooth;

/**
 * The Class ToothXML.
 */
@Root(name = "Tooth", strict = false)
public class ToothXML {
	
	//Id of an object
		@Element(required = false, name = "Id")
		public String id;
	
	//Position of the tooth (setPosition Tooth)	
	@Element(required = false, name = "Position")
	public int position = -1;
	
	//Center point of the tooth. (m_CenterX ,m_CenterY tooth)
	@Element(required = false, name = "Center")
	public PointXML center;
	
	//Tooth's angle (Angle Tooth)	
	@Element(required = false, name = "Angle")
	public double angle;	
	
	//Control point (ControlPoint Tooth)
	@Element(required = false, name = "ControlPoint")
	public PointXML controlPoint;	
	
	//The location point of the Tooth (getLocation Tooth)
	@Element(required = false, name = "Location") 
	public PointXML location;	
	
	//offsetXY. Displacement point (Offset Tooth)
	@Element(required = false, name = "Offset")
	public PointXML offset;

	//Storing tooth scale (Scale Tooth)
	@Element(required = false, name = "Scale") 
	public double scale;
	
	//Storing tooth caliber (Caliber Tooth)
	@Element(required = false, name = "Caliber") 
	public double caliber;
  
	//Storing tooth transparency (Transparency Tooth)
	@Element(required = false, name = "Transparency") 
	public int transparency;
	
	//Tooth visibility
	@Element(required = false, name = "Visible") 
	public boolean visible = true;
	
	//The color of the tooth as a String
	@Element(required = false, name = "Color") 
	public String color;
	
	//The color of the contour tooth as a String
	@Element(required = false, name = "OutlineColor") 
	public String outlineColor;	
	
	//Storing tooth stroke (Stroke Tooth)
	@Element(required = false, name = "Stroke")
	public float stroke;

	//Show rectangle if an object is in edit mode
	@Element(required = false, name = "ShowBox")
	public boolean showBox;
	
	//Show rectangle size if an object is in edit mode
	@Element(required = false, name = "ShowBoxBoxSize")
	public boolean showBoxSize;
	
	//Точки контура объекта (Points Tooth)
	@ElementList(required = false, name = "Points") 
	public ArrayList<PointXML> points = new ArrayList<PointXML>();
	
	//Контурные точки на экране (ScreenPoints Tooth)
	@ElementList(required = false, name = "ScreenPoints") 
	public ArrayList<PointXML> screenPoints = new ArrayList<PointXML>();
    
	//Точки сплайна объекта (m_SplinePoints Tooth)
	@ElementList(required = false, name = "SplinePoints")
	public ArrayList<PointXML> splinePoints = new ArrayList<PointXML>();
	
	//(Spline Tooth)
	@ElementList(required = false, name = "Spline")
	public ArrayList<PointXML> spline = new ArrayList<PointXML>();	
	

	//Creating an instance of this class
	public ToothXML() {
		
	}
	
	
	//Creating an instance of this class and set values
	public ToothXML(Tooth t) {
		this();
		set(t);
	}
	
	
	//Set values from the given tooth
	public void set(Tooth t) {
		// t.getId() must not be null, because new String(null) throws a NullPointerException.
		id = new String(t.getId());
		
		// Stores the total angle, which get() restores through setAngle.
		angle = t.getAngleTotal();
		showBox = t.m_bShowBox;
		showBoxSize =t.m_bShowBoxSize;
		position = t.getPosition();
		caliber = t.getCaliber();
		transparency = t.m_Transparency;
		stroke = t.m_Stroke;
		caliber = t.getCaliber();
		scale = t.getScale();
		visible = t.isVisible();
		location = new PointXML(t.getLocation());
		controlPoint = new PointXML(t.ControlPoint); 	
		offset = new PointXML(t.getOffsetX(), t.getOffsetY()); 
		center = new PointXML(t.m_CenterX, t.m_CenterY); 
        controlPoint = new PointXML(t.ControlPoint);
        color = ToolsXML.colorToString(t.m_Color);
        outlineColor = ToolsXML.colorToString(t.m_OutlineColor);
        
		// The lists are appended to and never cleared, so calling set twice on one instance
		// duplicates every point list.
		for (Point2D p : t.Points) {
			points.add(new PointXML(p));			
		}
		
		for (Point2D p : t.m_ScreenPoints) {
			screenPoints.add(new PointXML(p));
		}
		
		for (Point2D p : t.m_SplinePoints) {
			splinePoints.add(new PointXML(p));
		}
		
		for (Point2D p : t.m_Spline) {
			spline.add(new PointXML(p));
		}
	}
	
	
	// Help method for returning Tooth
	public Tooth get() {
		// Builds a new Tooth from the stored values; the order of points in each list is kept as
		// read.
		Tooth t = new Tooth(null);
		
		t.setId(id);
		t.setAngle(angle);
		t.m_bShowBox = showBox;
		t.m_bShowBoxSize = showBoxSize;
		// Position is written straight to the field, so the default -1 survives when the XML has
		// no Position element.
		t.m_Position = position;
		t.setCaliber(caliber);
		t.setTransparency(transparency);
		t.m_Stroke = stroke;
		t.setScale(scale);
		// Location, ControlPoint, Offset and Center are optional in the XML, but a missing one
		// leaves its field null and this line throws a NullPointerException.
		t.setLocation(location.get()); 
		t.ControlPoint = controlPoint.get();
		t.setOffsetX(offset.get().getX()); 		
		t.setOffsetY(offset.get().getY()); 
		//changed posiion must be stored before the spline rebuilding 		
		t.m_CenterX = center.get().getX();
		t.m_CenterY = center.get().getY();		
		if (color != null) {
			t.m_Color = ToolsXML.stringToColor(color);
		}
		if (outlineColor != null) {
			t.m_OutlineColor = ToolsXML.stringToColor(outlineColor);
		}
		t.setVisible(visible); 
		
		// Each list becomes an array of the same length and order; an empty list gives a
		// zero-length array, not null.
		Point2D[] points2d = new Point2D[points.size()];
		for (int i=0; i< points2d.length; i++) {
			points2d[i] = points.get(i).get();
		}
		t.setPoints(points2d);
		
		points2d = new Point2D[screenPoints.size()];
		for (int i=0; i< points2d.length; i++) {
			points2d[i] = screenPoints.get(i).get();
		}
		t.setScreenPoints(points2d);
		
		points2d = new Point2D[splinePoints.size()];
		for (int i=0; i< points2d.length; i++) {
			points2d[i] = splinePoints.get(i).get();
		}
		t.setSplinePoints(points2d);
		
		points2d = new Point2D[spline.size()];
		for (int i=0; i< points2d.length; i++) {
			points2d[i] = spline.get(i).get();
		}
		t.setSpline(points2d);
		
		// Runs only after the center and all four point arrays are set, so it works on the fully
		// restored state.
		t.updatePoints();
		
		return t;
	}
	
}
