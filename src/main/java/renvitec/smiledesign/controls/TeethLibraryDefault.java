/*
 * Converts ToothStruct tables into lists of Tooth objects, and Tooth objects back into ToothStruct
 * source text. The get methods read a static table, chosen by a TEETH_SHAPE_* code in the int
 * overloads. They unpack each flat area array of x,y pairs into Point2D outline points and set
 * placement and id on a new Tooth. The dump methods print a tooth as a ToothStruct constructor
 * literal. convertToothOffset and convertToothOffset2 recenter an outline on the mean of its
 * points and move that mean into the offsets.
 */
package renvitec.smiledesign.controls;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import ralradex.tools.RxLogWriter;

public class TeethLibraryDefault {
	
	private static final boolean DEBUG = false;
	
	/**
	 * Shape codes read by the switch in getDefaultTeethSet(int) and getDefaultTeethSetOld; any
	 * other value yields an empty list.
	 */
	public final static int TEETH_SHAPE_STANDARD = 0;
	public final static int TEETH_SHAPE_TRIANGULAR = 1;
	public final static int TEETH_SHAPE_OVAL = 2;
	public final static int TEETH_SHAPE_RECTANGULAR = 3;
	public final static int TEETH_SHAPE_SQUARE = 4;
	
	public final static String TEETH_SHAPE_STANDARD_UUID = "4266bc10-112e-4010-afc8-200dda12050b";
	public final static String TEETH_SHAPE_TRIANGULAR_UUID = "48066c36-4e7a-407e-8e0f-e00723ce26c6";
	public final static String TEETH_SHAPE_OVAL_UUID = "3718f31f-2b7e-48df-8036-496813183475";
	public final static String TEETH_SHAPE_RECTANGULAR_UUID = "43262419-926a-4e15-a47b-82504c45c3c2";
	public final static String TEETH_SHAPE_SQUARE_UUID = "17f83ffb-1fff-464d-b390-51ad2f4b3b2b";
	
	
	
	
	/**
	 * Pieces of a ToothStruct literal: STR_FORMAT1 opens the three-argument form (offset pair,
	 * then area), STR_FORMAT12 opens the seven-argument form (offset, control point, location,
	 * then area), and STR_FORMAT2 prints one outline point; %f gives six decimals in the default
	 * locale.
	 */
	static final String	STR_FORMAT1		= "	 new ToothStruct(\n%f, %f, \n 	 new double[]{ \n";
	static final String	STR_FORMAT12 = "	 new ToothStruct(\n		%f, %f, \n		%f, %f, \n		%f, %f, \n \n 		 new double[]{ \n";
	static final String	STR_FORMAT2		= "			%f, %f, \n";
	static final String	STR_FORMAT3		=	" 		 }), \n";
	
	
	
	

	/**
	 * An 8-value area becomes 4 points, and an odd length would index past the end. Every tooth
	 * gets location (400,100) and its struct's offsets, and updatePoints is called only after
	 * setPoints.
	 */
	public ArrayList<Tooth> getDefault(){
		ArrayList<Tooth> list = new ArrayList<Tooth>();
		for (ToothStruct s: TeethLibraryDefaultTeeth.teeth){
			Point2D[] points = new Point2D[s.area.length/2];
			int j = 0;
			for (int i = 0; i < s.area.length; i+=2){
				points[j++] = new Point2D.Double(s.area[i], s.area[i+1]);
			}
			
			Tooth t = new Tooth(null);
			t.setOffsetX(s.offsetX);
			t.setOffsetY(s.offsetY);
			t.setLocation(new Point2D.Double(400, 100));
			t.setPoints(points);
			t.updatePoints();
			list.add(t);
		}
		return list;
	}
	
	

	
	
	
	
	/**
	 * The first pass adds every struct with its outline x values negated, placed at (offsetX,
	 * offsetY). The second pass walks the table backwards and adds the outline unmirrored at
	 * (-offsetX, offsetY). With 3 structs the ids are Tooth:0, 1, 2, 2, 1, 0, and only the second
	 * pass clears the modified flag.
	 */
	public ArrayList<Tooth> getDefaultTeethSet(){
		ArrayList<Tooth> list = new ArrayList<Tooth>();
		double X = 400;
		double Y = 100;
		
		for (int k = 0; k < TeethLibraryDefaultTeeth.teeth.length; k++){
			ToothStruct s = TeethLibraryDefaultTeeth.teeth[k];
			// koristi samo polovicu zuba. da bi ostatak napravio zrcalnom simetrijom
			Point2D[] points = new Point2D[s.area.length/2];
			int j = 0;
			// mirror
			for (int i = 0; i < s.area.length; i+=2){
				points[j++] = new Point2D.Double(-s.area[i], s.area[i+1]);
			}
			
			Tooth t = new Tooth(null, points);
			t.setLocation(new Point2D.Double(s.offsetX, s.offsetY));
			t.setId(String.format("Tooth:%d", k));
			list.add(t);
		}
		
		// prikazi ostatak zrcalnom simetrijom 
		for (int k = TeethLibraryDefaultTeeth.teeth.length-1; k > -1; k--){
			ToothStruct s = TeethLibraryDefaultTeeth.teeth[k];
			Point2D[] points = new Point2D[s.area.length/2];
			int j = 0;
			for (int i = 0; i < s.area.length; i+=2){
				points[j++] = new Point2D.Double(s.area[i], s.area[i+1]);
			}
			
			Tooth t = new Tooth(null, points);
			t.setLocation(new Point2D.Double(-s.offsetX, s.offsetY));
			t.clearModified();
			t.setId(String.format("Tooth:%d", k));
			list.add(t);
		}
		return list;
	}
	
	

	
	/**
	 * Same unpacking as getDefaultTeethSet(int) but unscaled. Each tooth takes its location from
	 * locationX/locationY, its offsets and ControlPoint from the struct, and its table index as
	 * position. An unknown shapeType leaves teeth_set null, and the check below turns that into an
	 * empty list.
	 */
	public ArrayList<Tooth> getDefaultTeethSetOld(int shapeType){
		
		double scale = 1.0;
		ToothStruct[] teeth_set = null;
		switch (shapeType){
		case TEETH_SHAPE_STANDARD:
			teeth_set =	TeethLibraryDefaultStandard.teeth_standard;
			break;
		case TEETH_SHAPE_TRIANGULAR:
			teeth_set = TeethLibraryDefaultTriangular.teeth_triangular;
			break;
		case TEETH_SHAPE_OVAL:
			teeth_set =	TeethLibraryDefaultOval.teeth_oval;
			break;
		case TEETH_SHAPE_RECTANGULAR:
			teeth_set =	TeethLibraryDefaultRectangular.teeth_rectangular;
			break;
		case TEETH_SHAPE_SQUARE:
			teeth_set =	TeethLibraryDefaultSquare.teeth_square;
			break;
		}
		
		
		ArrayList<Tooth> list = new ArrayList<Tooth>();
		
		if (teeth_set == null || teeth_set.length == 0){
			return list;
		}
		
		for (int k = 0; k < teeth_set.length; k++){
			ToothStruct s = teeth_set[k];
			Point2D[] points = new Point2D[s.area.length/2];
			int j = 0;
			for (int i = 0; i < s.area.length; i+=2){
				double x = s.area[i] * scale;
				double y = s.area[i+1] * scale;
				points[j++] = new Point2D.Double(x, y);
			}
			
			Tooth t = new Tooth(null, points);
			t.setLocation(new Point2D.Double(s.locationX, s.locationY));
			t.setOffsetX(s.offsetX);
			t.setOffsetY(s.offsetY);
			t.ControlPoint = new Point2D.Double(s.controlPointX, s.controlPointY);
			t.setId(String.format("Tooth:%d", k));
			t.setPosition(k);
			t.clearModified();
			
			list.add(t);
			
		}
		
		return list;
	}

	
	
	/**
	 * Places each tooth at the struct's offsetX/offsetY and assigns no offsets, control point or
	 * position. Only STANDARD is scaled: at 0.95, its first point (-4.63276, -13.15855) becomes
	 * about (-4.40112, -12.50062).
	 */
	public ArrayList<Tooth> getDefaultTeethSet(int shapeType){
		
		double scale = 1.0;
		
		ToothStruct[] teeth_set = null;
		
		switch (shapeType){
		case TEETH_SHAPE_STANDARD:
			teeth_set =	TeethLibraryDefaultStandard.teeth_standard;
			scale = 0.95;
			RxLogWriter.LOG.debug("TeethLibrary: STANDARD");
			break;
		case TEETH_SHAPE_TRIANGULAR:
			teeth_set = TeethLibraryDefaultTriangular.teeth_triangular;
			RxLogWriter.LOG.debug("TeethLibrary: TRIANGULAR");
			break;
		case TEETH_SHAPE_OVAL:
			teeth_set =	TeethLibraryDefaultOval.teeth_oval;
			RxLogWriter.LOG.debug("TeethLibrary: OVAL"); 
			break;
		case TEETH_SHAPE_RECTANGULAR:
			teeth_set =	TeethLibraryDefaultRectangular.teeth_rectangular;
			RxLogWriter.LOG.debug("TeethLibrary: RECTANGULAR");
			break;
		case TEETH_SHAPE_SQUARE:
			teeth_set =	TeethLibraryDefaultSquare.teeth_square;
			RxLogWriter.LOG.debug("TeethLibrary: SQUARE");
			break;
					// Unknown codes log the value and return at once with a fresh empty list.
					default:
					RxLogWriter.LOG.debug("TeethLibrary: UNKNOWN: "+shapeType);
					return new ArrayList<Tooth>();
		}
		
		
		ArrayList<Tooth> list = new ArrayList<Tooth>();
		
		if (teeth_set == null || teeth_set.length == 0){
			return list;
		}
		
		for (int k = 0; k < teeth_set.length; k++){
			ToothStruct s = teeth_set[k];
			Point2D[] points = new Point2D[s.area.length/2];
			int j = 0;
			for (int i = 0; i < s.area.length; i+=2){
				double x = s.area[i] * scale;
				double y = s.area[i+1] * scale;
				points[j++] = new Point2D.Double(x, y);
			}
			
			Tooth t = new Tooth(null, points);
			t.setLocation(new Point2D.Double(s.offsetX, s.offsetY));
			t.setId(String.format("Tooth:%d", k));
			t.clearModified();
			list.add(t);
		}
		
		return list;
	}
	
	
	
	
	public static void dumpLibraryShape(Tooth t){
		RxLogWriter.LOG.debug(dumpLibraryShapeToString(t));
	}
	
	
	/**
	 * Prints the control point relative to the tooth's location as the header pair, then each
	 * outline point unchanged, a scale note and the closing brace. For example, control (130,50)
	 * at location (100,40) prints 30.000000, 10.000000.
	 */
	public static String dumpLibraryShapeToString(Tooth t){
		StringBuilder sb = new StringBuilder();
		
		double x = t.ControlPoint.getX() - t.getLocation().getX();
		double y = t.ControlPoint.getY() - t.getLocation().getY();
		
		sb.append(String.format(STR_FORMAT1, x, y));
		
		for (Point2D p : t.Points){
			sb.append(String.format(STR_FORMAT2, p.getX(), p.getY()));
		}
		
		sb.append("		// scale: "+t.getScale()+"\n");
		
		sb.append("}),\n");
		
		return sb.toString();
	}
	
	
	/**
	 * Prints the tooth's offsets, then its control point and location relative to the holder's
	 * MiddlePoint, then the outline points. With a null holder the control and location pairs
	 * print as zeros. The trailing comment lines give the raw values and, with a holder,
	 * MiddlePoint-relative ones; there the offset also has MiddlePoint subtracted.
	 */
	public static String dumpLibraryShapeToString2(TeethHolder m_TeethHolder, Tooth t){
		StringBuilder sb = new StringBuilder();
		
		double x = t.getOffsetX();
		double y = t.getOffsetY();
		double cx = 0.0;
		double cy = 0.0;
		double lx = 0.0;
		double ly = 0.0;

		if (m_TeethHolder != null){
			double MX = m_TeethHolder.MiddlePoint.getX();
			double MY = m_TeethHolder.MiddlePoint.getY();
			cx = t.ControlPoint.getX() - MX;
			cy = t.ControlPoint.getY() - MY;
			lx = t.getLocation().getX() - MX;
			ly = t.getLocation().getY() - MY;
		}
		
		
		sb.append(String.format(STR_FORMAT12, x, y, cx, cy, lx, ly));
		
		for (Point2D p : t.Points){
			sb.append(String.format(STR_FORMAT2, p.getX(), p.getY()));
		}
		
		sb.append("		 // scale: "+t.getScale()+"\n");
		sb.append("	  // controlPoint: ("+t.ControlPoint.getX()+","+t.ControlPoint.getY()+")\n");
		sb.append("	  // locationPoint: ("+t.getLocation().getX()+","+t.getLocation().getY()+")\n");
		sb.append("	  // offset: ("+t.getOffsetX()+","+t.getOffsetY()+")\n");
		
		
		
		if (m_TeethHolder != null){
			double LX = m_TeethHolder.LeftPoint.getX() - m_TeethHolder.MiddlePoint.getX();
			double LY = m_TeethHolder.LeftPoint.getY() - m_TeethHolder.MiddlePoint.getY();
			
			double RX = m_TeethHolder.RightPoint.getX() - m_TeethHolder.MiddlePoint.getX();
			double RY = m_TeethHolder.RightPoint.getY() - m_TeethHolder.MiddlePoint.getY();
			
			double MX = m_TeethHolder.MiddlePoint.getX();
			double MY = m_TeethHolder.MiddlePoint.getY();
		
			sb.append("	  // controlPoint: ("+(t.ControlPoint.getX()-MX)+","+(t.ControlPoint.getY()-MY)+")\n");
			sb.append("	  // locationPoint: ("+(t.getLocation().getX()-MX)+","+(t.getLocation().getY()-MY)+")\n");
			sb.append("	  // offset: ("+(t.getOffsetX()-MX)+","+(t.getOffsetY()-MY)+")\n");
		}
		sb.append("}),\n");
		
		return sb.toString();
	}
	
	
	
	
	/**
	 * This is the mean of the vertices, not the polygon's area centroid: (0,0),(4,0),(4,2),(0,2)
	 * gives (2,1). An empty outline gives NaN for both coordinates.
	 */
	public Point2D calcCenters(Tooth t){
		double x0 = 0;
		double y0 = 0;
		
		// centroid of the outline points
		Point2D[] points = t.getPoints();
		int j = 0;
		for (int i=0; i < points.length; i++){
			x0 += points[i].getX(); 
			y0 += points[i].getY();
		}
		
		x0 = x0 / points.length;
		y0 = y0 / points.length; 
		
		return new Point2D.Double(x0, y0);
		
	}
	
	
	/**
	 * Offset plus point stays the same for every vertex. With points (0,0),(4,0),(4,2),(0,2) and
	 * offset (10,10), the points become (-2,-1),(2,-1),(2,1),(-2,1) and the offset becomes
	 * (12,11). The Point2D objects returned by getPoints are changed in place.
	 */
	public static void convertToothOffset(Tooth t){
		double offsetX = t.getOffsetX();
		double offsetY = t.getOffsetY();
		
		
		double x0 = 0;
		double y0 = 0;
		
		// TRANSFORM
		Point2D[] points = t.getPoints();
		int j = 0;
		for (int i=0; i < points.length; i++){
			x0 += points[i].getX(); 
			y0 += points[i].getY();
		}
		
		x0 = x0 / points.length;
		y0 = y0 / points.length; 
		
		int j1 = 0;
		for (int i = 0; i < points.length; i++){
			double x = points[i].getX();
			double y = points[i].getY();
			x -= x0;
			y -= y0;
			points[i].setLocation(new Point2D.Double(x, y));
		}
		
		offsetX = offsetX + x0;
		offsetY = offsetY + y0;
		
		t.setOffsetX(offsetX);
		t.setOffsetY(offsetY);
		
		
	}
	
	
	
	/**
	 * Also divides each centered point by the tooth's scale, then sets the scale to 1; the offset
	 * still gains the unscaled mean. With scale 2, point (4,2) around mean (2,1) becomes (1,0.5).
	 * A scale of 0 makes the points infinite or NaN.
	 */
	public static void convertToothOffset2(Tooth t){
		double offsetX = t.getOffsetX();
		double offsetY = t.getOffsetY();
		
		
		double x0 = 0;
		double y0 = 0;
		
		// TRANSFORM
		Point2D[] points = t.getPoints();
		int j = 0;
		for (int i=0; i < points.length; i++){
			x0 += points[i].getX(); 
			y0 += points[i].getY();
		}
		
		x0 = x0 / points.length;
		y0 = y0 / points.length; 
		
		double scale = t.getScale();
		
		int j1 = 0;
		for (int i = 0; i < points.length; i++){
			double x = points[i].getX();
			double y = points[i].getY();
			
			
			
			x = (x-x0)/scale;
			y = (y-y0)/scale;
			
			points[i].setLocation(new Point2D.Double(x, y));
		}
		
		offsetX = offsetX + x0;
		offsetY = offsetY + y0;
		
		t.setOffsetX(offsetX);
		t.setOffsetY(offsetY);
		
		t.setScale(1);
	}
	
	
	
/**
 * Builds a Tooth from each square-table struct, with every outline point shifted by the struct's
 * control point and the tooth located at the struct's offset.
 */
public static void convertTeethSet(){
		
		ToothStruct[] teeth_set =	TeethLibraryDefaultSquare.teeth_square;
		
		
		ArrayList<Tooth> list = new ArrayList<Tooth>();
		
		
		for (int k = 0; k < teeth_set.length; k++){
			ToothStruct s = teeth_set[k];
			Point2D[] points = new Point2D[s.area.length/2];
			double offsetX = s.offsetX;
			double offsetY = s.offsetY;
			double controlX = s.controlPointX;
			double controlY = s.controlPointY; 
			double x0 = 0;
			double y0 = 0;
			int j = 0;
			
			//compute X0, Y0
			for (int i = 0; i < s.area.length; i+=2){
				double x = s.area[i];
				double y = s.area[i+1];
				x0 += x;
				y0 += y;
			}
			
			x0 = x0 / (s.area.length/2);
			y0 = y0 / (s.area.length/2);
			
			
			int j1 = 0;
			for (int i = 0; i < s.area.length; i+=2){
				double x = s.area[i] + controlX;
				double y = s.area[i+1] + controlY;
				points[j1++] = new Point2D.Double(x, y);
				x0 += x;
				y0 += y;
			}
			
			Tooth t = new Tooth(null, points);
			t.setLocation(new Point2D.Double(offsetX, offsetY));
			t.setId(String.format("Tooth:%d", k));
			
			list.add(t);
		}
		
		
	}

	

	
}
