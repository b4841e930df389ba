/*
 * Builds and draws a facial-analysis grid over an image from eye and nose positions held in a
 * SmileDesignFacialAnalysisFeatureData object, and writes derived measurements back into that
 * object. createGrid or createGrid2 reads the eyes and the nose point, moves the inherited segment
 * onto the eyes, and fills the ticks array with lines parallel and perpendicular to the eye line
 * and the dots array with markers. It then stores tooth width, lip points, lip heights and eye
 * width in the data. paint draws the lines and then the dots, shrinking stroke widths and dot
 * sizes by the zoom factor. Hit testing in contains, intersects and getDistanceToBox uses a box
 * around the eye line that is built once on first use and then kept, so the grid, zoom and image
 * size should be set before the first hit test.
 */
package sellemex.smiledesign;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import sellemex.types.CAnnotation;

/**
 * Extends Line2D.Double so the shape's own segment is the eye line; x1,y1 and x2,y2 start as the
 * constructor arguments and are replaced by the left and right eye positions whenever a grid is
 * built.
 */
public class SmileDesignFacialAnalysisGridShape extends Line2D.Double {

	/**
	 * One grid line: line is the drawable segment, and x0,y0 to x1,y1 hold its endpoints
	 * separately so the build can reuse them; paintGridLines reads color and stroke_width,
	 * dividing the width by the zoom factor.
	 */
	class Line
	{
		public Line2D 	line;
		public double 	x0, y0, x1, y1;
		public Color 	color = Color.MAGENTA;
		public float 	stroke_width = 1.f;
		public float	stroke_alpha = 0.7f;
	}

	/**
	 * Grid lines in fixed slots after a build: 0 to 5 vertical, 6 to 9 horizontal, 11 the green
	 * horizontal middle line and 12 the red vertical middle line; slots 10 and 13 to 15 stay null,
	 * and contains and paintGridLines skip nulls.
	 */
	private Line[] ticks;

	/**
	 * A marker at x0,y0 with base diameter size; paintGridDots draws dots whose alpha is not 1 as
	 * two translucent circles and dots with alpha 1 as one solid disc.
	 */
	class Dot {
		public double 	size;
		public double 	x0, y0;
		public Color 	color = Color.MAGENTA;
		public Shape 	shape;
		public float 	alpha = .8f;
		public int      type = 0;
	}

	/**
	 * Seven markers after a build: left eye, midpoint, right eye, nose point, then three red
	 * points at distances hk4, hk2 and hk3 from the midpoint.
	 */
	private Dot[] dots;

	/**
	 * Four edges of a rectangle around the eye line, built on first use by createBox and kept
	 * afterwards; isBoxHit, intersects and getDistanceToBox use it.
	 */
	private Line2D[] 	box = null; //for point hit test


	//stores Facial Analysis data
	SmileDesignFacialAnalysisFeatureData m_Data;

	//Coordinate for X, Y
	public SmileDesignFacialAnalysisGridShape( double x1, double y1, double x2, double y2 )
	{
		super(x1, y1, x2, y2);
		
		//Facial Analysis data
		m_Data = new SmileDesignFacialAnalysisFeatureData();
	}

	/**
	 * Divides stroke widths and dot sizes when painting and scales the box in createBox; set by
	 * setZoomFactor or by paint(Graphics2D, double).
	 */
	private double m_ZoomFactor = 1;
	public void setZoomFactor(double zoomFactor)
	{
		m_ZoomFactor = zoomFactor;
	}

	/**
	 * Half-lengths of the grid lines: vertical lines reach m_ImageHeight to each side of their
	 * base point, horizontal ones reach m_ImageWidth.
	 */
	private int m_ImageWidth = 2000;
	private int m_ImageHeight = 2000;
	/**
	 * Duration of the last grid build in milliseconds, as decimal text.
	 */
	private String elapsedText;

	//Shape is Line2D.Double, X1 Y1 - contain LEFT eye coord, X2-Y2 -eye right coord or (right-left)..

	public void createGrid()
	{
		// Expects eye and nose positions already stored in m_Data; a null position would throw as
		// soon as its coordinates are read.
		long t1 = System.currentTimeMillis();

		//eye and nose positions predicted values are already known and stored in FacialAnalysisFeatureData

		//get the eyes positions
		Point2D m_LeftEyePosition = m_Data.getLeftEyePosition();
		Point2D m_RightEyePosition = m_Data.getRightEyePosition();
		
		// Moves the inherited segment onto the eyes, so intersects, createBox and getDistanceToBox
		// work relative to the eye line.
		x1 = m_LeftEyePosition.getX();
		y1 = m_LeftEyePosition.getY();
		x2 = m_RightEyePosition.getX();
		y2 = m_RightEyePosition.getY();
		

		//get the nose positions
		Point2D m_BottomPointPosition = m_Data.getNosePointPosition();
		
		// room for 16 grid lines
		ticks = new Line[16];
		
		//this is Middle point between Eyes ! Not X1Y1, X2Y2
		double mx =  (x1 + x2)/2;
		double my = (y1+y2)/2;
		
		//dynamic line orientation
		Line horizMiddleLine = createHorizLine(x1, y1, x2, y2, mx, my, 0, 300, 300 );

		double dx = x2 - x1;
		double dy = y2 - y1;
		// The eye distance dl sets the horizontal scale of the grid; if both eyes coincide it is
		// 0, and every line built from it gets non-finite coordinates.
		double dl = Math.sqrt(dx * dx + dy * dy); // length

		// Worked example with dl = 100: vk1 = 11.905, vk2 = 50 - 23.607 = 26.393 and vk3 = 50 -
		// 38.197 = 11.803, giving offsets -50, -11.803, -26.393, 26.393, 11.803 and 50 along the
		// eye line from the midpoint.
		double vk1 = 5*dl/42;
		double vk2 = dl/2 - 1.618*dl/6.854;
		double vk3 = dl/2 - 2.618*dl/6.854;

		// vertical lines 0..5
		double[] vertLinesOffsets = { -dl*0.5, -vk3, -vk2, vk2, vk3, dl*0.5};

		// Each offset yields a line perpendicular to the eyes through the point midpoint + d along
		// the eye line, reaching m_ImageHeight to both sides.
		for( int i=0; i<vertLinesOffsets.length; i++)
		{
			double d = vertLinesOffsets[i];
			int len1 = m_ImageHeight;
			int len2 = m_ImageHeight;
			
			Line line = createVertLine(x1, y1, x2, y2, mx, my, d, len1, len2 );
			line.color = Color.DARK_GRAY; 
			line.stroke_alpha = 0.8f;
			ticks[i] = line;

			//storing key positions
			switch( i )
			{
			case 1: m_Data.setTeethLeft(new Point2D.Double(my, d)); break;
			case 2: m_Data.setLeftNose(new Point2D.Double(my, d)); break;
			case 3: m_Data.setLeftNostril(new Point2D.Double(my, d)); break; //distance from center line, parallel to eyes
			case 4: m_Data.setRightNostril(new Point2D.Double(my, d)); break;
			case 5: m_Data.setRightNose(new Point2D.Double(my, d)); break;
			case 6: m_Data.setRightNostril(new Point2D.Double(my, d));break;
			case 7: m_Data.setTeethRight(new Point2D.Double(my, d)); break;
			default: break;
			}
		}

		// With dl = 100 the stored tooth width is 26.393 - 11.905 = 14.488.
		m_Data.setToothWidth( vk2-vk1 );

		// 4 horizontal
		double bottomLine = Math.sqrt((mx-m_BottomPointPosition.getX())*(mx-m_BottomPointPosition.getX()) + (my-m_BottomPointPosition.getY())*(my-m_BottomPointPosition.getY()));
		// bottomLine is the midpoint-to-nose distance. With bottomLine = 100 the step 100/4.235924
		// is 23.607, so hk1 = 100, hk2 = 123.607, hk3 = 123.607 + 23.607 - 14.590 = 132.624 and
		// hk4 = 156.231.
		double hk1 = bottomLine;
		double hk2 = bottomLine + bottomLine/4.235924;
		double hk3 = hk2 + bottomLine/4.235924 - bottomLine/4.235924/1.618;
		double hk4 = hk3 + bottomLine/4.235924;
		double[] horizLinesOffsets = { hk1, hk2, hk3, hk4 };

		int lineCountOffest = vertLinesOffsets.length;

		// Horizontal lines run parallel to the eye line, shifted by hk along its perpendicular,
		// and fill slots 6 to 9.
		for( int i=0; i<horizLinesOffsets.length; i++)
		{
			double d = horizLinesOffsets[i];
			int len1 = m_ImageWidth;
			int len2 = m_ImageWidth;

			Line line = createHorizLine(x1, y1, x2, y2, mx, my, d, len1, len2 );
			line.color = Color.DARK_GRAY;
			line.stroke_alpha = 0.8f;
			ticks[i+lineCountOffest] = line;
		}

		////the bottom side of the face
		//create the line in opposite direction for horisontal centerline
		Line teethCenterLine = createVertLine(x1, y1, x2, y2, mx, my, 0, 0, -hk4 );
		// With len1 0 and len2 -hk4, createVertLine yields a segment from the midpoint to the
		// point hk4 away on the side the horizontal lines were shifted to, so it crosses all four
		// of them; its far end is also used below.
		m_Data.setTeethCenterLine(teethCenterLine.x0, teethCenterLine.y0, teethCenterLine.x1, teethCenterLine.y1);

		// Slot 10 is left null; the middle lines go to slots 11 and 12.
		lineCountOffest = vertLinesOffsets.length + horizLinesOffsets.length;

		////middle axis	
		//2nd ticks is horizontal middle line
		horizMiddleLine = createHorizLine(x1, y1, x2, y2, mx, my, 0, m_ImageWidth, m_ImageWidth );
		horizMiddleLine.color = Color.GREEN;
		horizMiddleLine.stroke_width = 2;
		ticks[lineCountOffest+1] = horizMiddleLine;
		
		
		//3rd line is vertical
		Line vertMiddleLine = createVertLine(x1, y1, x2, y2, mx, my, 0, m_ImageHeight, m_ImageHeight );
		vertMiddleLine.color = Color.RED;
		vertMiddleLine.stroke_width = 2;
		ticks[lineCountOffest+2] = vertMiddleLine;

		// All four points lie on the teeth center line at distances hk1 to hk4 from the midpoint,
		// so each sits where that line meets one horizontal line; the first one replaces the nose
		// point stored in m_Data.
		Point2D featPointPnt1 = getPointOnLine(mx, my, teethCenterLine.x1, teethCenterLine.y1, hk1 );
		m_Data.setNosePointPosition(featPointPnt1);

		Point2D featPointPnt2 = getPointOnLine(mx, my, teethCenterLine.x1, teethCenterLine.y1, hk2 );
		m_Data.setUpperLip(featPointPnt2);

		Point2D featPointPnt3 = getPointOnLine(mx, my, teethCenterLine.x1, teethCenterLine.y1, hk3 );
		m_Data.setUpperLowerLip(featPointPnt3);

		Point2D featPointPnt4 = getPointOnLine(mx, my, teethCenterLine.x1, teethCenterLine.y1, hk4 );
		m_Data.setLowerLip(featPointPnt4);
		
		// featPointPnt4 coincides with the far end of the teeth center line, because that end is
		// exactly hk4 from the midpoint.
		m_Data.setTeethCenter(featPointPnt4);

		//calculate and store upper / lower lip height
		m_Data.setUpperLipHeight( featPointPnt3.distance( featPointPnt2) );
		// Both lip points lie on one ray from the midpoint, so the heights equal hk3 - hk2 and hk4
		// - hk3; with bottomLine = 100 they are 9.017 and 23.607.
		m_Data.setLowerLipHeight( featPointPnt4.distance( featPointPnt3) );

		
		
		//create grid points
		dots = new Dot[7];
		
		// ds is the diameter of the shapes kept on the first four dots; painting draws from size
		// and position, not from these shapes.
		double ds = 10;	
		Shape leftPoint = new Ellipse2D.Double((x1-ds/2),(y1-ds/2), ds, ds);
		Shape rightPoint = new Ellipse2D.Double((x2-ds/2),(y2-ds/2), ds, ds);
		Shape middlePoint = new Ellipse2D.Double(((x1+x2)/2),((y1+y2)/2), ds, ds);
		Shape bottomPoint = new Ellipse2D.Double((m_BottomPointPosition.getX()-ds/2),(m_BottomPointPosition.getY()-ds/2), ds, ds);

		int nd = 0;
		// The first four dots keep the default alpha 0.8 and so are drawn as translucent double
		// circles; sizes 30 and 25 give outer diameters of 30 and 25 at zoom 1.
		dots[nd] = new Dot(); dots[nd].x0 = x1; dots[nd].y0 = y1; dots[nd].shape = leftPoint; dots[nd].color = Color.RED;
		dots[nd].size = 30;
		nd++;
		dots[nd] = new Dot(); dots[nd].x0 = mx; dots[nd].y0 = my; dots[nd].shape = middlePoint; dots[nd].color = Color.GREEN;
		dots[nd].size = 25;
		nd++;
		dots[nd] = new Dot(); dots[nd].x0 = x2; dots[nd].y0 = y2; dots[nd].shape = rightPoint; dots[nd].color = Color.BLUE;
		dots[nd].size = 30;
		nd++;
		dots[nd] = new Dot(); dots[nd].x0 = (m_BottomPointPosition.getX()); dots[nd].y0 = (m_BottomPointPosition.getY()); dots[nd].shape = bottomPoint; dots[nd].color = Color.GREEN;
		dots[nd].size = 25;
		nd++;
		// The last three dots set alpha 1, so they are drawn as solid discs of diameter 5 divided
		// by the zoom factor.
		dots[nd] = new Dot(); dots[nd].x0 = teethCenterLine.x1; dots[nd].y0 = teethCenterLine.y1; dots[nd].color = Color.RED; 
		dots[nd].alpha = 1f; dots[nd].size = 5;
		nd++;
		dots[nd] = new Dot(); dots[nd].x0 = featPointPnt2.getX(); dots[nd].y0 = featPointPnt2.getY(); dots[nd].color = Color.RED; 
		dots[nd].alpha = 1f;dots[nd].size = 5;
		nd++;
		dots[nd] = new Dot(); dots[nd].x0 = featPointPnt3.getX(); dots[nd].y0 = featPointPnt3.getY(); dots[nd].color = Color.RED; 
		dots[nd].alpha = 1f;dots[nd].size = 5;
		nd++;	
		
		//store the distance between eyes to object
		double eyeWidth = m_Data.getLeftEyePosition().distance(m_Data.getRightEyePosition());
		m_Data.setEyeWidth( eyeWidth );
		
		long td = System.currentTimeMillis()-t1;
		
		elapsedText = Long.toString(td);
	}

	
	/**
	 * Same construction as createGrid with three changes: the midpoint x moves halfway toward the
	 * nose x when they differ by more than 2, the eye distance is scaled by 1.05, and all four
	 * upper dots use base size 10.
	 */
	public void createGrid2()
	{
		long t1 = System.currentTimeMillis();

		Point2D m_LeftEyePosition = m_Data.getLeftEyePosition();
		Point2D m_RightEyePosition = m_Data.getRightEyePosition();
		
		x1 = m_LeftEyePosition.getX();
		y1 = m_LeftEyePosition.getY();
		x2 = m_RightEyePosition.getX();
		y2 = m_RightEyePosition.getY();
		
		//get the nose positions
		Point2D m_BottomPointPosition = m_Data.getNosePointPosition();
		
		ticks = new Line[16];

		//this is Middle point between Eyes ! Not X1Y1, X2Y2
		double mx =  (x1 + x2)/2;
		double my = (y1+y2)/2;
		
		// shift the center half way towards the nose
		if( Math.abs( mx - m_BottomPointPosition.getX()) > 2 )
		{
			// Example: mx = 100 and nose x = 110 give ndx = 5 and mx = 105; a gap of 2 or less
			// leaves mx unchanged. The shifted mx moves every line and also changes bottomLine
			// below.
			double ndx = (m_BottomPointPosition.getX()-mx)*0.5;
			mx += ndx;
		}
		
		//dynamic line orientation
		Line horizMiddleLine = createHorizLine(x1, y1, x2, y2, mx, my, 0, 300, 300 );

		double dx = x2 - x1;
		double dy = y2 - y1;
		double dl = Math.sqrt(dx * dx + dy * dy); // length
		
		// With dl = 100 this becomes 105, so every vertical offset and the tooth width grow by 5
		// percent; the tooth width of 14.488 becomes 15.212.
		dl = dl * 1.05f;
		
		double vk1 = 5*dl/42;
		double vk2 = dl/2 - 1.618*dl/6.854;
		double vk3 = dl/2 - 2.618*dl/6.854;

		// vertical lines 0..5
		double[] vertLinesOffsets = { -dl*0.5, -vk3, -vk2, vk2, vk3, dl*0.5};
		
		for( int i=0; i<vertLinesOffsets.length; i++)
		{
			double d = vertLinesOffsets[i];
			int len1 = m_ImageHeight; 
			int len2 = m_ImageHeight;
			
			Line line = createVertLine(x1, y1, x2, y2, mx, my, d, len1, len2 );
			line.color = Color.DARK_GRAY; 
			line.stroke_alpha = 0.8f;
			ticks[i] = line;

			//storing key positions
			switch( i )
			{
			case 1: m_Data.setTeethLeft(new Point2D.Double(my, d)); break;
			case 2: m_Data.setLeftNose(new Point2D.Double(my, d)); break;
			case 3: m_Data.setLeftNostril(new Point2D.Double(my, d)); break; //distance from center line, parallel to eyes
			case 4: m_Data.setRightNostril(new Point2D.Double(my, d)); break;
			case 5: m_Data.setRightNose(new Point2D.Double(my, d)); break;
			case 6: m_Data.setRightNostril(new Point2D.Double(my, d));break;
			case 7: m_Data.setTeethRight(new Point2D.Double(my, d)); break;
			default: break;
			}
		}

		m_Data.setToothWidth( vk2-vk1 );

		// 4 horizontal
		double bottomLine = Math.sqrt((mx-m_BottomPointPosition.getX())*(mx-m_BottomPointPosition.getX()) 
										+ (my-m_BottomPointPosition.getY())*(my-m_BottomPointPosition.getY()));
	
		// The hk values are computed as in createGrid, but from the distance between the possibly
		// shifted midpoint and the nose.
		double hk1 = bottomLine;
		double hk2 = bottomLine + bottomLine/4.235924;
		double hk3 = hk2 + bottomLine/4.235924 - bottomLine/4.235924/1.618;
		double hk4 = hk3 + bottomLine/4.235924;
		
		
		double[] horizLinesOffsets = { hk1, hk2, hk3, hk4 };

		int lineCountOffest = vertLinesOffsets.length;

		for( int i=0; i<horizLinesOffsets.length; i++)
		{
			double d = horizLinesOffsets[i];
			int len1 = m_ImageWidth;
			int len2 = m_ImageWidth;

			Line line = createHorizLine(x1, y1, x2, y2, mx, my, d, len1, len2 );
			line.color = Color.DARK_GRAY;
			line.stroke_alpha = 0.8f;
			ticks[i+lineCountOffest] = line;
		}

		////the bottom side of the face
		//create the line in opposite direction for horisontal centerline
		Line teethCenterLine = createVertLine(x1, y1, x2, y2, mx, my, 0, 0, -hk4 );
		m_Data.setTeethCenterLine(teethCenterLine.x0, teethCenterLine.y0, teethCenterLine.x1, teethCenterLine.y1);
		
		
		

		lineCountOffest = vertLinesOffsets.length + horizLinesOffsets.length;

		////middle axis	
		//2nd ticks is horizontal middle line
		horizMiddleLine = createHorizLine(x1, y1, x2, y2, mx, my, 0, m_ImageWidth, m_ImageWidth );
		horizMiddleLine.color = Color.GREEN;
		horizMiddleLine.stroke_width = 2;
		ticks[lineCountOffest+1] = horizMiddleLine;
		
		
		//3rd line is vertical
		Line vertMiddleLine = createVertLine(x1, y1, x2, y2, mx, my, 0, m_ImageHeight, m_ImageHeight );
		vertMiddleLine.color = Color.RED;
		vertMiddleLine.stroke_width = 2;
		ticks[lineCountOffest+2] = vertMiddleLine;

		Point2D featPointPnt1 = getPointOnLine(mx, my, teethCenterLine.x1, teethCenterLine.y1, hk1 );
		m_Data.setNosePointPosition(featPointPnt1);

		Point2D featPointPnt2 = getPointOnLine(mx, my, teethCenterLine.x1, teethCenterLine.y1, hk2 );
		m_Data.setUpperLip(featPointPnt2);

		Point2D featPointPnt3 = getPointOnLine(mx, my, teethCenterLine.x1, teethCenterLine.y1, hk3 );
		m_Data.setUpperLowerLip(featPointPnt3);

		Point2D featPointPnt4 = getPointOnLine(mx, my, teethCenterLine.x1, teethCenterLine.y1, hk4 );
		m_Data.setLowerLip(featPointPnt4);
		
		m_Data.setTeethCenter(featPointPnt4);

		//calculate and store upper / lower lip height
		m_Data.setUpperLipHeight( featPointPnt3.distance( featPointPnt2) );
		m_Data.setLowerLipHeight( featPointPnt4.distance( featPointPnt3) );

		
		
		//create grid points
		dots = new Dot[7];
		
		double ds = 10;	
		Shape leftPoint = new Ellipse2D.Double((x1-ds/2),(y1-ds/2), ds, ds);
		Shape rightPoint = new Ellipse2D.Double((x2-ds/2),(y2-ds/2), ds, ds);
		Shape middlePoint = new Ellipse2D.Double(((x1+x2)/2),((y1+y2)/2), ds, ds);
		Shape bottomPoint = new Ellipse2D.Double((m_BottomPointPosition.getX()-ds/2),(m_BottomPointPosition.getY()-ds/2), ds, ds);

		int nd = 0;
		dots[nd] = new Dot(); dots[nd].x0 = x1; dots[nd].y0 = y1; dots[nd].shape = leftPoint; dots[nd].color = Color.RED;
		// All four upper dots use base size ds = 10, giving outer circles of 10 and inner circles
		// of 2 at zoom 1.
		dots[nd].size = ds;
		nd++;
		dots[nd] = new Dot(); dots[nd].x0 = mx; dots[nd].y0 = my; dots[nd].shape = middlePoint; dots[nd].color = Color.GREEN;
		dots[nd].size = ds;
		nd++;
		dots[nd] = new Dot(); dots[nd].x0 = x2; dots[nd].y0 = y2; dots[nd].shape = rightPoint; dots[nd].color = Color.BLUE;
		dots[nd].size = ds;
		nd++;
		dots[nd] = new Dot(); dots[nd].x0 = (m_BottomPointPosition.getX()); dots[nd].y0 = (m_BottomPointPosition.getY()); dots[nd].shape = bottomPoint; dots[nd].color = Color.GREEN;
		dots[nd].size = ds;
		nd++;
		dots[nd] = new Dot(); dots[nd].x0 = teethCenterLine.x1; dots[nd].y0 = teethCenterLine.y1; dots[nd].color = Color.RED; 
		dots[nd].alpha = 1f; dots[nd].size = 5;
		nd++;
		dots[nd] = new Dot(); dots[nd].x0 = featPointPnt2.getX(); dots[nd].y0 = featPointPnt2.getY(); dots[nd].color = Color.RED; 
		dots[nd].alpha = 1f;dots[nd].size = 5;
		nd++;
		dots[nd] = new Dot(); dots[nd].x0 = featPointPnt3.getX(); dots[nd].y0 = featPointPnt3.getY(); dots[nd].color = Color.RED; 
		dots[nd].alpha = 1f;dots[nd].size = 5;
		nd++;	
		
		//store the distance between eyes to object
		double eyeWidth = m_Data.getLeftEyePosition().distance(m_Data.getRightEyePosition());
		m_Data.setEyeWidth( eyeWidth );
		
		long td = System.currentTimeMillis()-t1;
		
		elapsedText = Long.toString(td);
	}
	
	/*
	 * Line perpendicular to (px1,py1)-(px2,py2), passing through the reference point
	 * shifted by distFromX0Y0 along that direction; len1 and len2 are its extents on each side.
	 */
	public Line createVertLine( double px1, double py1, double px2, double py2,
							double refPointX, double refPointY,
							double distFromX0Y0, double len1, double len2 )
	{
		Line line = new Line();

		double dx = px2 - px1;
		double dy = py2 - py1;
		double dl = Math.sqrt(dx * dx + dy * dy); // length

		// dx2,dy2 is the perpendicular (-dy, dx) scaled to len1, and dx3,dy3 its opposite scaled
		// to len2, so a negative len2 puts the second end on the same side as the first.
		double dx2 = -dy * len1 / dl;
		double dy2 = dx * len1 / dl;

		double dx3 = dy * len2 / dl;
		double dy3 = -dx * len2 / dl;

		// The base point moves distFromX0Y0 along the unit direction of the given segment.
		// Example: segment (0,0)-(10,0), reference (5,0), dist 2, len1 3 and len2 4 give base
		// (7,0) and ends (7,3) and (7,-4).
		double ppx = refPointX + distFromX0Y0 * dx / dl;
		double ppy = refPointY + distFromX0Y0 * dy / dl;

		line.x0 = ppx + dx2;
		line.y0 = ppy + dy2;

		line.x1 = ppx + dx3;
		line.y1 = ppy + dy3;

		line.line = new Line2D.Double(line.x0, line.y0, line.x1, line.y1);

		return line;
	}

	public Line createHorizLine(double px1, double py1, double px2, double py2,
			double refPointX, double refPointY, double distFromX0Y0, double len1, double len2)
	{
		Line line = new Line();

		double dx = px2 - px1;
		double dy = py2 - py1;
		double dl = Math.sqrt(dx * dx + dy * dy); // length

		// The ends extend len1 backward and len2 forward along the segment's direction.
		double dx2 = -dx * len1 / dl;
		double dy2 = -dy * len1 / dl;

		double dx3 = dx * len2 / dl;
		double dy3 = dy * len2 / dl;

		// The base point moves distFromX0Y0 along the perpendicular (-dy, dx), the same side
		// createVertLine's len1 uses. Example: segment (0,0)-(10,0), reference (5,0), dist 3 and
		// both lengths 2 give ends (3,3) and (7,3).
		double ppx = refPointX + distFromX0Y0 * -dy / dl;
		double ppy = refPointY + distFromX0Y0 * dx / dl;

		line.x0 = ppx + dx2;
		line.y0 = ppy + dy2;

		line.x1 = ppx + dx3;
		line.y1 = ppy + dy3;

		line.line = new Line2D.Double(line.x0, line.y0, line.x1, line.y1);

		return line;
	}

	/**
	 * Get a point on line. dist from (px1,py1) to point on line
	 */
	public Point2D getPointOnLine(double px1, double py1, double px2, double py2, double dist)
	{
		double dx = px2 - px1;
		double dy = py2 - py1;
		double dl = Math.sqrt(dx * dx + dy * dy); // length
		// t is dist as a fraction of the segment length, so the result lies beyond the second
		// point when dist exceeds that length; coinciding points give dl = 0 and non-finite
		// coordinates. Example: (0,0)-(0,10) with dist 4 gives t = 0.4 and the point (0,4).
		double t = dist/dl;
		double xp = (1 - t) * px1 + t * px2;
		double yp = (1 - t) * py1 + t * py2;
		return new Point2D.Double(xp, yp);
	}

	@Override
	public boolean contains(Point2D p)
	{
		// Line2D.contains always returns false because a line encloses no area; this holds for the
		// inherited segment and for each tick, so a true result comes from isBoxHit.
		boolean bContains = super.contains(p);
		if (!bContains)
		{
			if (ticks != null)
			{
				for( Line tick : ticks )
				{
					if (tick == null)
						continue;

					bContains = tick.line.contains(p);
					if (bContains)
						break;
				}
			}
		}
		
		if (!bContains)
		{
			bContains = isBoxHit(p);
		}

		return bContains;
	}

	@Override
	public boolean intersects(double x, double y, double w, double h)
	{
		// super.intersects tests the eye segment; the box edges are tested only after createBox
		// has run, which happens through isBoxHit or getDistanceToBox.
		boolean bIntersect = super.intersects( x, y, w, h);
		if (!bIntersect && box != null)
		{
			for(Line2D tick : box)
			{
				bIntersect = tick.intersects( x, y, w, h);
				if( bIntersect )
					return bIntersect;
			}
		}

		return bIntersect;
	}

	public void paint( Graphics2D g2, double zoomFactor )
	{
		// The zoom factor is kept, so later painting uses it, and so does box creation if the box
		// is not yet built.
		m_ZoomFactor = zoomFactor;
		paint(g2);
	}

	public void paintGridLines(Graphics2D g2d){
		if( ticks == null || ticks.length == 0 )
			return;
		
		// Every line is drawn at a fixed opacity of 0.8, set once here for all of them.
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .8f));

		if(ticks != null)
		{
			Color c = g2d.getColor();

			for(Line line : ticks)
			{
				if (line == null)
					continue;

				// Colors are compared by reference and set only when they differ from the last one
				// applied, starting from the current graphics color.
				if(line.color != null && line.color != c )
				{
					g2d.setColor( line.color );
					c = line.color;
				}

				// Dividing by the zoom factor keeps the on-screen width constant when the graphics
				// transform scales by that factor: width 2 at zoom 4 becomes 0.5 user units.
				Stroke stroke = new BasicStroke((float)(line.stroke_width/m_ZoomFactor) );
				g2d.setStroke( stroke );

				g2d.draw(line.line);
			}
		}
	}

	public void paintGridDots(Graphics2D g2d){

		// Unlike the lines, the dots are not null-checked one by one; both builds fill all seven
		// slots.
		if( dots == null || dots.length == 0 )
			return;

		if(dots != null)
		{
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
			Color c = null;

			for(Dot dot : dots)
			{
				if(dot.color != null && c != dot.color)
				{
					g2d.setColor( dot.color );
					c = dot.color;
				}

				float a1 = 0.3f;
				float a2 = 0.2f;
				// s1 and s2 turn the base size into diameters: with size 30 and zoom 1 the inner
				// circle is 6 and the outer 30; at zoom 2 they halve to 3 and 15.
				float s1 = (float) (0.2/ m_ZoomFactor);
				float s2 = (float) (1/ m_ZoomFactor);

				// The dot's alpha only picks the branch; the drawn opacities are the fixed a1 and
				// a2, or 1 for the solid disc.
				if( dot.alpha != 1)
				{
					//draw translucent circles
					g2d.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_OVER, a1));

					Shape sh = new Ellipse2D.Double((dot.x0-dot.size*s1/2), (dot.y0-dot.size*s1/2), (dot.size*s1), (dot.size*s1));
					g2d.draw(sh);
					g2d.fill(sh);

					g2d.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_OVER, a2));
					sh = new Ellipse2D.Double((dot.x0-dot.size*s2/2), (dot.y0-dot.size*s2/2), (dot.size*s2), (dot.size*s2));
					g2d.draw(sh);
					g2d.fill(sh);
				}
				else{
					g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.f));
					Shape sh = new Ellipse2D.Double((dot.x0-dot.size*s2/2), (dot.y0-dot.size*s2/2), (dot.size*s2), (dot.size*s2));
					g2d.fill(sh);
				}
			}
		}
	}

	public void paint(Graphics2D g2d)
	{
		// Nothing is drawn before a grid has been built, because both arrays start null.
		if( ticks == null && dots == null )
			return;
		
		// The hints are set on the caller's Graphics2D and left in place, as are the color, stroke
		// and composite changed by the two painters.
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED );
		
		// Lines are drawn first so the dots appear on top of them.
		paintGridLines( g2d);
		paintGridDots( g2d);
		
	}

	/**
	 * Drawing for annotation (test). Drawing annotation data: x1, y1
	 */
	public void testDraw(Graphics2D g2d, CAnnotation cann, double scale)
	{
		Color old = g2d.getColor();
		// Maps the annotation onto a copy of the eye segment moved 50 px right: its position along
		// the eye line becomes a ratio reused along the copy, and its distance from the foot point
		// is applied along the copy's perpendicular.
		Point ann = new Point(cann.getX1(scale), cann.getY1(scale));
		Point line1_a = new Point((int)x1, (int)y1);
		Point line1_b = new Point((int)x2, (int)y2);


		//new line 50 px shift x
		Point line2_a = new Point((int)x1+50, (int)(y1));
		Point line2_b = new Point((int)x2+50, (int)(y2));
		g2d.setColor(Color.PINK);
		g2d.drawLine((int)line2_a.getX(), (int)line2_a.getY(), (int)line2_b.getX(), (int)line2_b.getY());

		//Normal point position on line
		Point xp1 = CAnnotation.getPointNormalOnLine(ann, line1_a, line1_b);
		//h 1
		double d1A = xp1.distance(line1_a);
		double d1B = line1_a.distance(line1_b);
		// The ratio is clamped to 0.1 through 0.9, so 0.95 becomes 0.9 and 0.02 becomes 0.1; it is
		// never negative because it is built from distances.
		double d1C = d1A/d1B;
		
		if( d1C > 0.9 )
			d1C = 0.9;
		if( d1C < 0.1 )
			d1C = 0.1;
		
		//h 2
		double d2B = line2_a.distance(line2_b);
		double d1 = d2B * d1C;

		//h 3
		double d3 = xp1.distance(ann);

		g2d.setColor(Color.green);
		g2d.drawOval((int)xp1.getX()-5, (int)xp1.getY()-5, 10, 10);
		g2d.drawLine((int)xp1.getX(), (int)xp1.getY(), (int)ann.getX(), (int)ann.getY());

		g2d.setColor(Color.blue);
		g2d.drawOval((int)ann.getX()-5, (int)ann.getY()-5, 10, 10);

		//line equation
		double x1 = line2_a.getX();
		double y1 = line2_a.getY();
		double x2 = line2_b.getX();
		double y2 = line2_b.getY();
		double dx = x2-x1;
		double dy = y2-y1;
		double mag = Math.sqrt(dx*dx + dy*dy);
		dx /= mag;
		dy /= mag;

		double xp2_x = x1 + dx*d1;
		double xp2_y = y1 + dy*d1;

		g2d.setColor(Color.CYAN);
		g2d.drawOval((int)xp2_x-5, (int)xp2_y-5, 10, 10);

		// The offset always goes along (-dy, dx), because d3 is a distance. Example: eye line
		// (0,0)-(100,0), foot 30 from the start and annotation 20 away give ratio 0.3, copy
		// (50,0)-(150,0), cyan point (80,0) and magenta point (80,20).
		double xp3_x = xp2_x - dy*d3;
		double xp3_y = xp2_y + dx*d3;
		g2d.setColor(Color.MAGENTA);
		g2d.drawOval((int)xp3_x-5, (int)xp3_y-5, 10, 10);
		g2d.drawLine((int)xp3_x, (int)xp3_y, (int)xp2_x, (int)xp2_y);

		// Only the color is restored.
		g2d.setColor(old);
	}

	private void createBox()
	{
		float[] x = new float[4];
		float[] y = new float[4];

		double dx = x2-x1;
		double dy = y2-y1;
		// Dividing the length by the zoom factor makes dx,dy the unit direction times the zoom, so
		// the box reaches zoom times image width or height from the eye line. Example: zoom 1,
		// eyes (0,0)-(100,0) and a 2000 by 2000 image give corners (0,2000), (100,2000),
		// (100,-2000) and (0,-2000).
		double dl = Math.sqrt(dx * dx + dy * dy) / m_ZoomFactor; // length

		dx = dx / dl;
		dy = dy / dl;
		double dx2 = -dy*m_ImageWidth;
		double dy2 = dx*m_ImageHeight;
		double dx3 = dy*m_ImageWidth;
		double dy3 = -dx*m_ImageHeight;

		x[0] = (float)(x1 + dx2);
		y[0] = (float)(y1 + dy2);

		x[1] = (float)(x2 + dx2);
		y[1] = (float)(y2 + dy2);

		x[2]= (float)(x2 + dx3);
		y[2]= (float)(y2 + dy3);

		x[3]= (float)(x1 + dx3);
		y[3]= (float)(y1 + dy3);

		// The edges run from corner 0 to 1, 2, 3 and back to 0, an order isBoxHit relies on to
		// recover the corners.
		box = new Line2D[4];
		box[0] = new Line2D.Double(x[0], y[0], x[1], y[1]);
		box[1] = new Line2D.Double(x[1], y[1], x[2], y[2]);
		box[2] = new Line2D.Double(x[2], y[2], x[3], y[3]);
		box[3] = new Line2D.Double(x[3], y[3], x[0], y[0]);
	}

	public boolean isBoxHit(Point2D pnt)
	{
		boolean hit = false;

		float[] x = new float[4];
		float[] y = new float[4];

		// The box is built from the eye line, zoom and image size current at that moment and is
		// reused for every later call.
		if (box == null)
			createBox();

		// Corners are read back in edge order: the start and end of edge 0, then the ends of edges
		// 1 and 2.
		x[0] = (float) box[0].getX1();
		y[0] = (float) box[0].getY1();

		x[1] = (float) box[0].getX2();
		y[1] = (float) box[0].getY2();

		x[2] = (float) box[1].getX2();
		y[2] = (float) box[1].getY2();

		x[3]= (float) box[2].getX2();
		y[3]= (float) box[2].getY2();

		hit = pointInPoly((float) pnt.getX(), (float) pnt.getY(), x, y); 

		return hit;
	}

	public static boolean pointInPoly( float testx, float testy, float[] vertx, float[] verty )
	{
		int nvert = vertx.length;

		boolean c = false;
		// Even-odd ray test: each edge that straddles testy and crosses it to the right of testx
		// flips c. Example: square (0,0),(10,0),(10,10),(0,10) and point (5,5): only the right
		// edge at x = 10 counts, so c ends true. The straddle check excludes horizontal edges, so
		// the division never has a zero denominator.
		for( int i = 0, j = nvert-1; i < nvert; j = i++) {
			if ( ((verty[i]>testy) != (verty[j]>testy)) &&
					(testx < (vertx[j]-vertx[i]) * (testy-verty[i]) / (verty[j]-verty[i]) + vertx[i]) )
				c = !c;
		}

		return c;
	}

	public double getDistanceToBox( int x, int y )
	{
		if( box == null )
			createBox();

		Point p = new Point(x, y);
		double d1 = getDistanceToLine( p, new Point2D.Double( box[0].getX1(), box[0].getY1()), new Point2D.Double(box[0].getX2(), box[0].getY2()));
		double d2 = getDistanceToLine( p, new Point2D.Double( box[1].getX1(), box[1].getY1()), new Point2D.Double(box[1].getX2(), box[1].getY2()));
		double d3 = getDistanceToLine( p, new Point2D.Double( box[2].getX1(), box[2].getY1()), new Point2D.Double(box[2].getX2(), box[2].getY2()));
		double d4 = getDistanceToLine( p, new Point2D.Double( box[3].getX1(), box[3].getY1()), new Point2D.Double(box[3].getX2(), box[3].getY2()));

		// md is the smallest distance to any box edge; the eye segment is then included, so a
		// point near the eyes scores low even deep inside the box.
		double md = Math.min( d1, d2);
		md = Math.min( md, d3);
		md =  Math.min( md, d4);

		double d6 =  getDistanceToLine( p, new Point2D.Double( x1, y1), new Point2D.Double( x2, y2));
		if( d6 < md )
			md = d6;

		return md;
	}

	/**
	 * Get the distance between point and line (v-w), linepoint
	 */
	private double getDistanceToLine(Point2D p, Point2D v, Point2D w)
	{
		double DIST = 0;
		double l2 = v.distanceSq(w);				// p2(w) - p1(v)
		// A zero-length segment is treated as the single point v.
		if (l2 == 0) 
		{
			DIST = p.distanceSq(v);
		}
		else 
		{
			// t is the projection of p onto v-w as a fraction of its length, and outside 0 to 1
			// the nearer end is used. Example with v (0,0) and w (10,0): p (5,3) gives t 0.5 and
			// distance 3, while p (-4,3) gives t -0.4 and distance 5 to v.
			double t = ((p.getX()-v.getX()) * (w.getX()-v.getX()) + (p.getY()-v.getY()) * (w.getY()-v.getY())) / l2;
			if (t < 0) 
				DIST = p.distanceSq(v);
			else if (t > 1) 
				DIST = p.distanceSq(w);
			else 
			{
				double x = v.getX() + t * (w.getX() - v.getX());
				double y = v.getY() + t * (w.getY() - v.getY());
				DIST = p.distanceSq(new Point2D.Double(x, y));
			}
		}
		
		// The branches work with squared distances, and the root is taken once here.
		DIST = Math.sqrt(DIST);

		return DIST;
	}

	public void setStroke(double f)
	{
	}

	
	public void setImageSize( int width, int height)
	{
		// New sizes affect the next grid build, and affect the box only if it has not been built
		// yet.
		m_ImageWidth = width;
		m_ImageHeight = height;
	}


	public String toStringShort() {
		
		// m_Data is null only if setFacialAnalysisFeatures was given null, because the constructor
		// always creates one.
		if( m_Data != null )
			return m_Data.toStringShort();
		
		return "SmileDesignFacialAnalysisGridShape, data is null"; 
	}
	
	public SmileDesignFacialAnalysisFeatureData getFacialAnalysisFeatures()
	{
		// The stored object itself is returned, so callers see the values written by later builds.
		return m_Data;
	}
	
	public void setFacialAnalysisFeatures( SmileDesignFacialAnalysisFeatureData data)
	{
		// Replaces the object the next build reads eyes and nose from and writes results into; the
		// grid already built is not recomputed.
		m_Data = data;
	}
}
