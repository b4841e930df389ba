/*
 * Wraps one stored Annotation record and its ordered AnnotationVertex list, and turns them into
 * cached java.awt shapes in screen coordinates. The point setters and addVertex clear the caches,
 * and getShapes rebuilds them through makeShapes, which scales the two anchor points first and
 * then dispatches on the type code. Length and angle measurements also compute calibrated segment
 * lengths and create or reuse TYPE_MEASUREMENT_TEXT children that hold the formatted numbers. Hit
 * testing in getDistIfHit and getVertexAt reads those caches, so they must be built first. Status,
 * selection and the clean flag are pushed down to children and measurement texts.
 */
package sellemex.types;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Objects;

import sellemex.spline.SplineFactory;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;

/**
 * Instances are Serializable, so every non-transient field below, including the cached shapes and
 * child lists, takes part in serialization.
 */
public class CAnnotation implements Serializable
{
	/**
	 * Type codes are compared by value in the type tests and in the makeShapes switch, so changing
	 * a number changes which branch an annotation takes. The numbering has gaps, for example
	 * nothing between 26 and 31.
	 */
	public final static int TYPE_LINE					= 1;
	public final static int TYPE_ARROW					= 2;
	public final static int TYPE_POLYLINE				= 3;
	public final static int TYPE_POLYGON				= 4;
	public final static int TYPE_SPLINE					= 5;
	public final static int TYPE_ELLIPSE				= 6;
	public final static int TYPE_CIRCLE					= 7;
	public final static int TYPE_RECTANGLE				= 8;
	public final static int TYPE_ROI					= 9;
	public final static int TYPE_CONTROL_POINT			= 10;
	public final static int TYPE_TEXT					= 11;
	public final static int TYPE_MEASUREMENT_TEXT		= 12;    
	public final static int TYPE_NERVE					= 13;
	public final static int TYPE_IMPLANT				= 14;	
	public final static int TYPE_ELLIPSE_3D				= 15;
	public final static int TYPE_RECTANGLE_3D			= 16;	
	public final static int TYPE_SPHERE					= 17;
	public final static int TYPE_CUBE					= 18;
	public final static int TYPE_DISTANCE				= 19;
	public final static int TYPE_MEASURE_LENGTH			= 20;    
	public final static int TYPE_MEASURE_ANGLE			= 21;    
	public final static int TYPE_MEASURE_AREA			= 22;    
	public final static int TYPE_SPHERE_REGION			= 23;
	public final static int TYPE_CUBE_REGION			= 24;
	public final static int TYPE_FREE_REGION			= 25;
	public final static int TYPE_ROI_3D					= 26;
	public final static int TYPE_HORIZ_LINE				= 31;
	public final static int TYPE_VERT_LINE				= 41;
	public final static int TYPE_CALIB_LENGTH			= 50;
	public final static int TYPE_CROP_REGION			= 51;
	public final static int TYPE_PROFILE				= 52;    
	public final static int TYPE_FREE_DRAWING			= 53;
	public final static int TYPE_SMILEDESIGN_TOOTH				=54;
	public final static int TYPE_SMILEDESIGN_TEETHHOLDER			=55;
	public final static int TYPE_SMILEDESIGN_SMILEAREA			=56;
	public final static int TYPE_SMILEDESIGN_INTRA				=57;
	public final static int TYPE_SMILEDESIGN_FACE				=58;
	public final static int TYPE_JAW_TRACKING_UPPER_MARKERS			= 59;
	public final static int TYPE_JAW_TRACKING_LOWER_MARKERS			= 60;
	
	public final static int TYPE_SURFACE_POI				= 61;
	public final static int TYPE_SURFACE_DISTANCE			= 62;
	public final static int TYPE_SURFACE_ANGLE				= 63;
	public final static int TYPE_CLONE_BRUSH				= 64;
	public final static int TYPE_IMPLANT_2D					= 65;
	public final static int TYPE_SURFACE_TWO_SURFACE		= 66;
	public final static int TYPE_SURFACE_MANIPULATION		= 67;
	public final static int TYPE_TIMED_2D_STROKE			= 68;
	public final static int TYPE_AIRWAYS_ROI				= 69;
	public final static int TYPE_AIRWAYS_REGION				= 70;
	public final static int TYPE_CEPH_POINT					= 71;
	
	/**
	 * Subtype codes are read through getSubType and reuse small numbers that the arch-length
	 * subtypes below also use, so a subtype only identifies a point together with its type code.
	 */
	public final static int SUB_TYPE_CEPH_POINT_GENERIC				= 1;
	public final static int SUB_TYPE_CEPH_POINT_NASION				= 2;
	public final static int SUB_TYPE_CEPH_POINT_LEFT_ORBITALE		= 3;			
	public final static int SUB_TYPE_CEPH_POINT_LEFT_PORION			= 4;			
	public final static int SUB_TYPE_CEPH_POINT_RIGHT_PORION		= 5;			
	public final static int SUB_TYPE_CEPH_POINT_SELLA				= 6;
	public final static int SUB_TYPE_CEPH_POINT_A					= 7;
	public final static int SUB_TYPE_CEPH_POINT_B					= 8;
	public final static int SUB_TYPE_CEPH_POINT_CENTER_OF_UPPER_INCISIVES=9;
	public final static int SUB_TYPE_CEPH_POINT_ANTERIOR_NASAL_SPINE	= 10;
	public final static int SUB_TYPE_CEPH_POINT_LEFT_CONDYLION			= 11;
	public final static int SUB_TYPE_CEPH_POINT_RIGHT_CONDYLION			= 12;
	public final static int SUB_TYPE_CEPH_POINT_MENTON 					= 13;
	public final static int SUB_TYPE_CEPH_POINT_MOLAR1_LOWER_LEFT		= 14;
	public final static int SUB_TYPE_CEPH_POINT_MOLAR2_LOWER_LEFT		= 15;
	public final static int SUB_TYPE_CEPH_POINT_MOLAR1_LOWER_RIGHT		= 16;
	public final static int SUB_TYPE_CEPH_POINT_MOLAR2_LOWER_RIGHT		= 17;
	public final static int SUB_TYPE_CEPH_POINT_OCCLUSION_LEFT			= 18;
	public final static int SUB_TYPE_CEPH_POINT_OCCLUSION_FRONT			= 19;
	public final static int SUB_TYPE_CEPH_POINT_OCCLUSION_RIGHT			= 20;
	public final static int SUB_TYPE_CEPH_POINT_POGONION				= 21;	
	public final static int SUB_TYPE_CEPH_POINT_LOWER_MOLAR_CUSP_RIGHT	= 22;
	public final static int SUB_TYPE_CEPH_POINT_LOWER_MOLAR_CUSP_LEFT	= 23;
	public final static int SUB_TYPE_CEPH_POINT_LOWER_INCISOR_LEFT		= 24;
	public final static int SUB_TYPE_CEPH_POINT_ROOT_TIP				= 25;
	public final static int SUB_TYPE_CEPH_POINT_ROTATION_CENTER			= 26;
	public final static int SUB_TYPE_CEPH_POINT_VOLUME_CENTER			= 27;
	
	public final static int TYPE_ENDO_NERVE							= 80;
	public final static int TYPE_SURFACE_PRECISION_CUT				= 81;
	public final static int TYPE_ARCH_LENGTH						= 82;
	public final static int SUB_TYPE_ARCH_LENGTH_UPPER				= 1;
	public final static int SUB_TYPE_ARCH_LENGTH_LOWER				= 2;
	public final static int SUB_TYPE_ARCH_LENGTH_UPPER_LM			= 3;
	public final static int SUB_TYPE_ARCH_LENGTH_LOWER_LM			= 4;
	public final static int SUB_TYPE_ARCH_LENGTH_UPPER_CURVE		= 5;
	public final static int SUB_TYPE_ARCH_LENGTH_LOWER_CURVE		= 6;
	
	public final static int TYPE_TOOTH_WIDTH_MEASUREMENT			= 83;
	
	public final static int TYPE_INITIAL_ALIGNMENT_POINT_SERIES		= 84;
	
	public final static int TYPE_MARGIN_LINE						= 85;
	
	/**
	 * Full turn in radians; angle3p adds it to map atan2 results from the range -pi..pi into
	 * 0..2pi.
	 */
	private final static double PIX2 = 2.0 * Math.PI;
    private final static double PI_4 = Math.PI / 4.0;
    /**
     * Angle between each arrow-head barb and the shaft direction, here 22.5 degrees, used by
     * makeArrowShapes.
     */
    private final static double PI_8 = Math.PI / 8.0;
    /**
     * Base arrow-head length before makeArrowShapes scales it by the annotation size, the
     * calibration and the screen scale.
     */
    private final static double HEAD_LENGTH = 10.0;

	/**
	 * Holds the two anchor points, type, status, color, visibility and ids; most getters read
	 * straight through to it.
	 */
	private Annotation	m_Annotation;
	/**
	 * Stays null until a vertex is added or getVertices is called; several methods test for null
	 * before use, so null and an empty list take different paths.
	 */
	private LinkedList<AnnotationVertex>	m_Vertices;
	/**
	 * Holds label children created by getMeasurementAnnotation and getAngleAnnotation, plus any
	 * added through addChild; labels are looked up by position, so the order matters.
	 */
	LinkedList<CAnnotation> m_Children				= null;
	private boolean			m_IsSelected;
	/**
	 * Screen scale from the last makeShapes call; addVertexRects and makeImplant2DShape read it,
	 * so before the first rebuild it is 0 and every vertex handle lands at (-5,-5).
	 */
	private double			m_Scale;
	/**
	 * Cached shapes in screen coordinates; null means getShapes must rebuild them.
	 */
	private Shape[]			m_Shapes;
	/**
	 * One 10x10 handle per vertex, in the same order as m_Vertices, so getVertexAt can map a
	 * handle index back to a vertex.
	 */
	private LinkedList<Shape>		m_VertexRects;
	/**
	 * Calibrated length of each segment; null when invalidated or when the type does not compute
	 * lengths, which makes getLength return -1.
	 */
	private double[]		m_Lengths;
	/**
	 * Screen rectangle of a text label set from outside through setTextRect; getDistIfHit uses it
	 * only for text types.
	 */
	private Rectangle2D		m_TextRect;
	/**
	 * Labels produced by the last shape rebuild; several setters null it so the next rebuild
	 * regenerates it.
	 */
	private LinkedList<CAnnotation> m_MeasurementTextList;
	/**
	 * Cached Color built from the stored RGB value by getColor or setColor.
	 */
	private Color			m_Color;
	/**
	 * Scaled copies of the two anchor points written by getScaledCoordinates; a non-zero m_X2 or
	 * m_Y2 is read as a rubber-band end that is still being drawn.
	 */
	private double 			m_X1, m_Y1, m_X2, m_Y2;
	/**
	 * When true, length measurements are drawn as a plain polyline instead of ruler shapes.
	 */
	private boolean 		m_PolyLine = false;
	/**
	 * Free text that is only stored and returned here.
	 */
	private String 			m_MeasurementResult = "";
	
	
	/**
	 * Like a copy constructor but not so.
	 * This constructor creates a copy but sets annotation Id, vertex Ids and child Ids to zero ("new annotation").
	 *  
	 * @param canno
	 */
	public CAnnotation(CAnnotation canno) {
		// The copy keeps type, points and other fields but zeroes the annotation id, so
		// isStoredToDB returns false and getIdentifierId falls back to the annotation number.
		m_Annotation = new Annotation(canno.getAnnotation());
		m_Annotation.setAnnotationID(0); //set new annotationId
		// getVertices creates an empty list on the source when it has none, so the copy always
		// ends up with a vertex list.
		LinkedList<AnnotationVertex>	cannoVertices = canno.getVertices(); 
		if (cannoVertices != null) {
			m_Vertices = new LinkedList<AnnotationVertex>();
			for (AnnotationVertex avx:cannoVertices) {
				AnnotationVertex vert = new AnnotationVertex(avx);
				vert.setAnnotationID(0); //new annotation ID
				vert.setVertexID(0); //new vertex ID
				m_Vertices.add(vert);
			}
		}
		//add children
		if (canno.getChildren() !=null) {
			// getChildren likewise creates an empty list on the source; each child is copied
			// recursively, while measurement texts, selection and the cached color are not copied.
			for (CAnnotation child : canno.getChildren()) {
				CAnnotation c = new CAnnotation(child);
				c.getAnnotation().setAnnotationID(0); //new annotation ID
				// addChild skips an instance already in the list; each copy is a fresh object, so
				// every copied child is added.
				addChild(c);
			}
		}
	}


	/**
	 * 
	 * @param	annotation	Annotation.
	 * @param	vertices	Annotation vertices, if any.
	 */
	public CAnnotation(Annotation annotation,
					   LinkedList<AnnotationVertex>	vertices)
	{		
		// Both references are kept as given, so later changes to the caller's vertex list also
		// change this annotation.
		m_Annotation = annotation;
		m_Vertices = vertices;
	}
	/**
	 * 
	 * @param	imageID	
	 * @param	type	Annotation type.
	 */
	public CAnnotation(int imageID, int type) {
		// Starts with a new Annotation carrying only the image id and type; vertices and children
		// stay null until added.
		m_Annotation = new Annotation();
		m_Annotation.setImageID(imageID);
		m_Annotation.setAnnotationType(type);
		
	}


	/**
	 * Each vertex is copied with its annotation id and vertex id set to 0. The shape caches are
	 * not cleared, so call resetShapes before getShapes to see the new geometry; a null argument
	 * throws NullPointerException in the loop.
	 */
	public void setVertices(LinkedList<AnnotationVertex> vertices) {
		
		if (m_Vertices == null)
			m_Vertices = new LinkedList<AnnotationVertex>();
		else
			m_Vertices.clear();
		for (AnnotationVertex avx:vertices) {
			AnnotationVertex vert = new AnnotationVertex(avx);
			vert.setAnnotationID(0); //new annotation ID
			vert.setVertexID(0); //new vertex ID
			m_Vertices.add(vert);
		}
	}
	/**
	 * Status 3 is written to this annotation and to the direct children and measurement texts
	 * only; grandchildren are not visited. isActive then returns false because it accepts only 1
	 * or 2.
	 */
	public void setDeleted() {
		
		m_Annotation.setStatus(3);
		
		if (m_Children != null) {
			for (CAnnotation child : m_Children) {
				child.getAnnotation().setStatus(3);
			}
		}
		if (m_MeasurementTextList != null) {
			for (CAnnotation text : m_MeasurementTextList) {
				text.getAnnotation().setStatus(3);
			}
		}
	}

	/**
	 * Status 1 is written to the same three groups as setDeleted, one level deep.
	 */
	public void setActive() {
		m_Annotation.setStatus(1);
		if (m_Children != null) {
			for (CAnnotation child : m_Children) {
				child.getAnnotation().setStatus(1);
			}
		}
		if (m_MeasurementTextList != null) {
			for (CAnnotation text : m_MeasurementTextList) {
				text.getAnnotation().setStatus(1);
			}
		}

	}
	
	/**
	 * Compares the annotation record, then vertices, measurement texts and children pair by pair
	 * in list order, then the colors. A null list and an empty list count as different, and a null
	 * argument throws NullPointerException.
	 */
	public boolean isEqual(CAnnotation o) {

		if (m_Annotation.isEqual(o.getAnnotation()) == false) return false;
		if (m_Vertices != null && o.m_Vertices ==null) return false;
		if (m_Vertices == null && o.m_Vertices !=null) return false;
		if (m_Vertices != null && o.m_Vertices !=null) {
			int sv = m_Vertices.size();
			int so = o.m_Vertices.size();
			if (sv !=so) return false;
			Iterator<AnnotationVertex> nvs, ovs;
			nvs = m_Vertices.iterator();
			ovs = o.m_Vertices.iterator();
			for (int i = 0; i < sv; i++)  {
				AnnotationVertex nv = nvs.next();
				AnnotationVertex ov = ovs.next();
				if (nv.isEqual(ov) == false) return false;
			}
		}
		if (m_MeasurementTextList != null && o.m_MeasurementTextList ==null) return false;
		if (m_MeasurementTextList == null && o.m_MeasurementTextList !=null) return false;
		if (m_MeasurementTextList != null && o.m_MeasurementTextList !=null) {
			int sv = m_MeasurementTextList.size();
			int so = o.m_MeasurementTextList.size();
			if (sv !=so) return false;
			Iterator<CAnnotation> nvs, ovs;
			nvs = m_MeasurementTextList.iterator();
			ovs = o.m_MeasurementTextList.iterator();
			for (int i = 0; i < sv; i++)  {
				CAnnotation nv = nvs.next();
				CAnnotation ov = ovs.next();
				if (nv.isEqual(ov) == false) return false;
			}
		}
		
		if (m_Children != null && o.m_Children ==null) return false;
		if (m_Children == null && o.m_Children !=null) return false;
		if (m_Children != null && o.m_Children !=null) {
			int sv = m_Children.size();
			int so = o.m_Children.size();
			if (sv !=so) return false;
			Iterator<CAnnotation> nvs, ovs;
			nvs = m_Children.iterator();
			ovs = o.m_Children.iterator();
			for (int i = 0; i < sv; i++)  {
				CAnnotation nv = nvs.next();
				CAnnotation ov = ovs.next();
				if (nv.isEqual(ov) == false) return false;
			}
		}
		
		// getColor may build and cache a Color on either object as a side effect of the
		// comparison.
		if (!Objects.equals(getColor(), o.getColor())) return false; 
		return true;
	}

	public void setPoint1(int x,
						  int y)
	{
		setPoint1(x, y, 0);
	}
	
	/**
	 * Writes the first anchor point and clears every cache, including the label list. For
	 * vertex-capable types it also appends a vertex, so two calls on a polyline leave two
	 * vertices.
	 */
	public void setPoint1(int x,
						  int y,
						  int z)
	{
		m_Annotation.setX1(x);
		m_Annotation.setY1(y);
		m_Annotation.setZ1(z);
		m_Shapes=null;
		m_VertexRects = null;
		m_Lengths = null;
		m_MeasurementTextList = null;
		if (canHaveVertices())
			addVertex(x, y, z);
	}

	public void setPoint2(int x,
						  int y)
	{
		setPoint2(x, y, 0);
	}

	/**
	 * Only the anchor point changes, with no vertex added; for drawn lines this is the moving
	 * rubber-band end, and a non-zero value marks the drawing as unfinished in the shape builders.
	 */
	public void setPoint2(int x,
							int y,
							int z)
	{
		m_Annotation.setX2(x);
		m_Annotation.setY2(y);
		m_Annotation.setZ2(z);
		m_Shapes=null;
		m_Lengths=null;
		m_VertexRects = null;;
		m_MeasurementTextList = null;
		
	}

	
	/**
	 * LinkedList.removeLast throws NoSuchElementException on an empty list. The caches are not
	 * cleared here, so stale shapes remain until resetShapes.
	 */
	public void removeLastVertex()
	{
		if (m_Vertices != null)
			m_Vertices.removeLast();
	}

	public void addVertex(int x, int y) {
		addVertex(x, y, 0);
	}
	
		/**
		 * The new vertex gets default ids from AnnotationVertex; every cache is cleared so the
		 * next getShapes rebuilds.
		 */
		public void addVertex(int x, int y, int z)
	{
		AnnotationVertex	vertex = new AnnotationVertex();
		
		vertex.setX(x);
		vertex.setY(y);
		vertex.setZ(z);
		
		if (m_Vertices == null)
			m_Vertices = new LinkedList<AnnotationVertex>();
		
		m_Vertices.add(vertex);
		m_Shapes=null;
		m_VertexRects = null;;
		m_Lengths=null;
		m_MeasurementTextList = null;
	}
		

		/**
		 * The given vertex instance itself is stored, so later changes to it change this
		 * annotation's geometry.
		 */
		public void addVertex(AnnotationVertex	vertex)
		{
			
			
			if (m_Vertices == null)
				m_Vertices = new LinkedList<AnnotationVertex>();
			
			m_Vertices.add(vertex);
			m_Shapes=null;
			m_VertexRects = null;;
			m_Lengths=null;
			m_MeasurementTextList = null;
		}

	/**
	 * Same as addVertex(x, y, z) but also records the vertex type.
	 */
	public void addVertex(int x, int y, int z, int type)
	{
		AnnotationVertex	vertex = new AnnotationVertex();
		
		vertex.setX(x);
		vertex.setY(y);
		vertex.setZ(z);
		vertex.setVertexType(type);
		
		if (m_Vertices == null)
			m_Vertices = new LinkedList<AnnotationVertex>();
		
		m_Vertices.add(vertex);
		m_Shapes=null;
		m_VertexRects = null;;
		m_Lengths=null;
		m_MeasurementTextList = null;
	}

	/**
	 * Zeroing both anchor points ends the unfinished state, so the next rebuild drops the
	 * rubber-band segment. Only m_Lengths is cleared; m_Shapes stays cached until resetShapes.
	 */
	public void finishPolyline() {
		
			m_Annotation.setX1(0);
			m_Annotation.setY1(0);
			m_Annotation.setZ1(0);
			m_Annotation.setX2(0);
			m_Annotation.setY2(0);
			m_Annotation.setZ2(0);
		m_Lengths=null;
	}
	public Annotation getAnnotation()
	{
		return m_Annotation;
	}

	/**
	 * Never returns null; it creates and keeps an empty list on first call.
	 */
	public LinkedList<AnnotationVertex> getVertices()
	{
		
		if (m_Vertices == null)
			m_Vertices = new LinkedList<AnnotationVertex>();
		return m_Vertices;
	}
	
	/**
	 * The label list itself is kept and only its entries reset their shapes, whereas the point
	 * setters discard the whole list.
	 */
	public void resetShapes()
	{
		m_Shapes = null; 
		m_VertexRects = null;
		m_Lengths = null;
		m_TextRect = null;
		 
		// makeShapes recomputes these from the Annotation through getScaledCoordinates before any
		// builder reads them.
		m_Y2=m_X2=m_Y1=m_X1 = 0;
		
		if (m_MeasurementTextList!=null) {
			for (CAnnotation cann:m_MeasurementTextList)
				cann.resetShapes();
		}

		
	}

	public void resetMeasurementAnnotations() {
		m_MeasurementTextList = null;
	}
	
	/**
	 * The scale arguments are used only when the cache is empty, so a call with a new scale
	 * returns shapes built for the old one until resetShapes or a setter clears the cache. Types
	 * that no builder handles leave null.
	 */
	public Shape[]	getShapes(double scale, double calibScale)
	{
		if (m_Shapes == null)
			makeShapes(scale, calibScale);
			
		return m_Shapes;
	}

	/**
	 * May still return null after the rebuild, when the annotation is not selected or its type
	 * gets no vertex handles.
	 */
	public LinkedList<Shape> getVertexRects() {
		if (m_VertexRects == null)
			addVertexRects();
		return m_VertexRects;
	}
	
	public int		getType()
	{
		return m_Annotation.getAnnotationType();
	}
	
	public int		getSubType()
	{
		return m_Annotation.getAnnotationSubType();
	}
	
	/**
	 * True only for the four 3D types ellipse, rectangle, cube and sphere.
	 */
	public boolean typeROI()
	{
		int type;
		
		type = m_Annotation.getAnnotationType();
		
		if (type == CAnnotation.TYPE_ELLIPSE_3D  || type == CAnnotation.TYPE_RECTANGLE_3D  || 
			type == CAnnotation.TYPE_CUBE ||  type == CAnnotation.TYPE_SPHERE)
			return true;
		return false;
	}
	
	public void		setText(String text)
	{
		m_Annotation.setAnnotationText(text);
	}
	
	public String	getText()
	{
		String	text;
		
		text = m_Annotation.getAnnotationText();
		
		return text;
	}
	

	public void		setMeasurementResult(String text)
	{
		m_MeasurementResult = text;
	}
	
	public String	getMeasurementResult()
	{
		return m_MeasurementResult;
	}

	
	public void		setTextRect(Rectangle2D	rect)
	{
		m_TextRect = rect;
	}
	
	public int		getAnnotationNumber()
	{
		return m_Annotation.getAnnotationNumber();
	}

	public void		setAnnotationNumber(int	number)
	{
		m_Annotation.setAnnotationNumber(number);
	}


	/**
	 * Returns the Id of this annotation. If 0, the annotation has not been stored to database.
	 */
	public int getAnnotationID()
	{
		return m_Annotation.getAnnotationID();
	}

	/**
	 * Returns the database Id of this annotation, or its internal number if it has not been stored to database.
	 */
	public int getIdentifierId()
	{
		// A non-zero id is taken as the stored id; otherwise the annotation number serves as the
		// key.
		if (m_Annotation.getAnnotationID() != 0) // stored to db
			return m_Annotation.getAnnotationID(); // Id from db
		else
			return m_Annotation.getAnnotationNumber(); // Internal number
	}

	/**
	 * Returns true if this annotation has been stored to database.
	 */
	public boolean isStoredToDB() {
		if (m_Annotation.getAnnotationID() != 0)
			return true;
		else
			return false;
	}
	
	public void setParentID(int id) {
		
		m_Annotation.setParentID(id);
	}
	public int getStatus() {
		return m_Annotation.getStatus();
	}


	/**
	 * Coordinates are scaled and then truncated by the int cast; for example x1 = 7 at scale 1.5
	 * gives 10.
	 */
	public void getPoint1(Point	pt, double scale)
	{
		pt.x = (int) (m_Annotation.getX1() * scale);
		pt.y = (int) (m_Annotation.getY1() * scale);
	}

	public void getPoint2(Point pt, double scale)
	{
		pt.x = (int) (m_Annotation.getX2() * scale);
		pt.y = (int) (m_Annotation.getY2() * scale);
	}

	public int getX1(double scale)
	{
		return (int) (m_Annotation.getX1() * scale);
	}

	public int getY1(double scale)
	{
		return (int) (m_Annotation.getY1() * scale);
	}

	public int getX2(double scale)
	{
		return (int) (m_Annotation.getX2() * scale);
	}

	public int getY2(double scale)
	{
		return (int) (m_Annotation.getY2() * scale);
	}
	
	public int getZ1(double scale)
	{
		return (int) (m_Annotation.getZ1() * scale);
	}

	/**
	 * Each coordinate is truncated before taking the minimum, matching getX1 and getX2.
	 */
	public int getMinX(double scale)
	{
		return Math.min((int) (m_Annotation.getX1() * scale),
						(int) (m_Annotation.getX2() * scale));
	}

	public int getMinY(double scale)
	{
		return Math.min((int) (m_Annotation.getY1() * scale),
						(int) (m_Annotation.getY2() * scale));
	}
	
	public double[]	getLengths()
	{
		return m_Lengths;
	}

	/**
	 * Sums only positive entries, so unfilled zero slots add nothing; -1 means no lengths exist.
	 * The entries already include the calibration factor.
	 */
	public double getLength()
	{
		double	length;
		
		length = -1;
		
		if (m_Lengths != null)
		{
			length = 0.0;
			
			for (int n=0; n<m_Lengths.length; n++)
			{
				if (m_Lengths[n] > 0.0)
					length += m_Lengths[n];
			}
		}
		
		return length;
	}

	/**
	 * Uses image coordinates of the first three vertices; with only two, the third point is the
	 * second anchor point, which is the rubber-band end while drawing. Returns -1 for a null list
	 * or fewer than two vertices, and ignores vertices after the third.
	 */
	public double getAngle()
	{
		if (m_Vertices == null)
			return -1.0;
		int size = m_Vertices.size();
		if (size < 2)
			return -1.0;
		Iterator<AnnotationVertex> iav = m_Vertices.iterator();
		AnnotationVertex vertex1 = iav.next();
		AnnotationVertex vertex2 = iav.next();
		Point p1 = new Point( vertex1.getX(), vertex1.getY() );
		Point p2 = new Point( vertex2.getX(), vertex2.getY() );
		Point p3 = null;
		if (iav.hasNext()){
			AnnotationVertex vertex3 = iav.next();
			p3 =  new Point( vertex3.getX(), vertex3.getY() );
		}else
			p3 = new Point( m_Annotation.getX2(), m_Annotation.getY2() );
		
		// The result is the counter-clockwise angle at the second vertex from the first to the
		// third, from 0 up to 360 degrees.
		return angle3p (p1, p2, p3);
	}
	/**
	 * This function always calculates the point to point polygon length, i.e.
	 * the straight distance between the points even if the points are
	 * converted to spline. This is useful for quick analysis.
	 * @return	Region length
	 */
	public double calcUncalibratedLength()
	{
		// Works in image pixels without the calibration factor. An empty list throws
		// NoSuchElementException at the first next call; one vertex gives 0. For (0,0), (3,4),
		// (3,10) the result is 5 + 6 = 11.
		if (m_Vertices == null)
			return -1.0;
		
		double	length;
		double x1, y1, x2, y2;
		
		length = 0.0;
		Iterator<AnnotationVertex>	it = m_Vertices.iterator();
		AnnotationVertex	vertex;
		
		vertex = it.next();
		x1 = vertex.getX();
		y1 = vertex.getY();
		
		while (it.hasNext())
		{
			vertex = it.next();
			x2 = vertex.getX();
			y2 = vertex.getY();
			
			length += distance(x1, y1, x2, y2);
			
			x1 = x2;
			y1 = y2;
		}
		
		return length;
	}

	/**
	 * Creates and keeps an empty list when none exists, so it never returns null.
	 */
	public LinkedList<CAnnotation> getMeasurementTextAnnotations() {
		if (m_MeasurementTextList == null)
			m_MeasurementTextList = new LinkedList<CAnnotation>();
		return m_MeasurementTextList;
	}

	/**
	 * contains relies on equals, which this class does not override, so only the same instance
	 * counts as a duplicate.
	 */
	public void addChild(CAnnotation child) {
		if (m_Children ==null)
			m_Children = new LinkedList<CAnnotation>();
		if (m_Children.contains(child)== false)
			m_Children.add(child);
	}

	public void addMeasurementText(CAnnotation	child) {
		if (m_MeasurementTextList ==null)
			m_MeasurementTextList = new LinkedList<CAnnotation>();
		if (m_MeasurementTextList.contains(child)== false)
			m_MeasurementTextList.add(child);
	}

	public boolean hasMeasurementText() {
		if (m_MeasurementTextList == null)
			return false;
		if (m_MeasurementTextList.size() > 0)
			return true;
		return false;
	}
	
	public LinkedList<CAnnotation> getChildren() {
		if (m_Children == null)
			m_Children = new LinkedList<CAnnotation>();
		return  m_Children;
	}
	
	/**
	 * Returns a new list with children first, then measurement texts. Labels built by the shape
	 * builders sit in both lists, so the same object can appear twice; both lists are created on
	 * this annotation if missing.
	 */
	public LinkedList<CAnnotation> getSubAnnotations() {
		LinkedList<CAnnotation>	subAnnotations = new LinkedList<CAnnotation>();
		subAnnotations.addAll(getChildren());
		subAnnotations.addAll(getMeasurementTextAnnotations());
		return subAnnotations;
	}

	public LinkedList<CAnnotation> getMeasurementTextAnnotations(double		imageScale,
	                                                            double	calibScale) 
	{		
		// Any image id above 0 yields null without building anything.
		if (m_Annotation.getImageID() > 0) 
			return null;

		// Labels are generated only when none exist and calibScale is positive; the rebuild also
		// replaces m_Shapes at the given scale.
		if (m_MeasurementTextList == null && calibScale > 0) 
			makeShapes(imageScale, calibScale);  //generate measurement annotations		
		return m_MeasurementTextList;
	}	
	
	/**
	 * Selection is pushed to every child recursively, then the vertex handles are rebuilt with the
	 * scale from the last shape build.
	 */
	public void setSelected(boolean selected)
	{
		m_IsSelected = selected;
		if (m_Children !=null)
			for (CAnnotation	child : m_Children) {
					child.setSelected(m_IsSelected);
			}
		addVertexRects();
	}

	/**
	 * Handles exist only while selected and only for polyline, spline, length and 2D implant
	 * types; otherwise the list is set to null.
	 */
	private void addVertexRects() {
		int type = m_Annotation.getAnnotationType();
		boolean makeRects = (type == CAnnotation.TYPE_POLYLINE  || 
				type == CAnnotation.TYPE_SPLINE ||
				type == CAnnotation.TYPE_MEASURE_LENGTH|| 
				type==	CAnnotation.TYPE_IMPLANT_2D);
		if (m_IsSelected && makeRects && m_Vertices!=null) {
			m_VertexRects = new LinkedList<Shape>();
			for (AnnotationVertex vertex : m_Vertices) {
				// Each handle is centred on the scaled vertex; vertex (100,40) at m_Scale 2 gives
				// the rectangle (195,75,10,10).
				double x = vertex.getX() * m_Scale - 5.0;  //5 is half the square size
				double y = vertex.getY() * m_Scale - 5.0;
				m_VertexRects.add(new  Rectangle2D.Double(x, y, 10.0, 10.0));
			}
		}else
			m_VertexRects = null;;
	}
	
	/**
	 * Whether the annotation is currently selected.
	 * 
	 * @return	True if selected
	 */
	public boolean isSelected()
	{
		return m_IsSelected;
	}

	public void selectChildAnnotations(LinkedList<CAnnotation> targetAnnotations) {	
		if (targetAnnotations == null  || targetAnnotations.isEmpty())
			return;
		// If also this has an id, go through the targets and mark them
		// for display only if their parentId matches this object's annotId
		int annotationID;
		// A zero id means the annotation is not stored, so no other annotation can refer to it as
		// a parent.
		annotationID  = m_Annotation.getAnnotationID();
		if (annotationID ==0) { //Also this object has no id; display it's own measurement texts
			// Only this annotation's own labels follow its selection state; the target list is not
			// searched.
			if (m_MeasurementTextList!=null) {
				for (CAnnotation cann : m_MeasurementTextList)
					if (cann !=null && cann !=this)
						cann.setSelected(m_IsSelected);
			}
			return;
		}
		// For a stored annotation, any target whose parent id equals this id takes this selection
		// state.
		for (CAnnotation cann : targetAnnotations) {
			if (cann==this) 
				continue; //Selecting itself is not allowed not desired
			if (cann.m_Annotation.getParentID() == annotationID)
				cann.setSelected(m_IsSelected);
		}
	}

	/**
	 * Checks only the annotation record and its own vertices; children and labels are not
	 * consulted.
	 */
	public boolean isDirty(){
		boolean dirty = m_Annotation.isDirty();
		if (!dirty && m_Vertices != null) {
			for (AnnotationVertex vertex : m_Vertices) {
				if (vertex.isDirty()) {
						dirty = true;
						break;
				}
			}
		}
		return dirty;
	}
	
	/**
	 * Clears the flag on the record, the vertices, and recursively on every label and child.
	 */
	public void setClean() {
		m_Annotation.setClean();
		if (m_Vertices != null)
			for (AnnotationVertex vertex : m_Vertices) {
					vertex.setClean();
			}
		
		if (m_Vertices != null)
			for (AnnotationVertex vertex : m_Vertices) {
					vertex.setClean();
			}
		
		if (m_MeasurementTextList != null) {
			for (CAnnotation cann : m_MeasurementTextList)
				cann.setClean();
		}
		if (m_Children != null) {
			for (CAnnotation cann : m_Children)
				cann.setClean();
		}	
	}

	/**
	 * Shifts the geometry by (deltaX, deltaY) in image coordinates. For types with vertices the
	 * anchor points are left unchanged and only the vertices move; a given selectedVertex is moved
	 * alone, for example (10,20) with deltaX 5 becomes (15,20).
	 */
	public void move(int deltaX, int deltaY, AnnotationVertex selectedVertex) {
		int x1, y1, x2, y2;
	
		x1 = m_Annotation.getX1() + deltaX;
		y1 = m_Annotation.getY1() + deltaY;
		x2 = m_Annotation.getX2() + deltaX;
		y2 = m_Annotation.getY2() + deltaY;
		// Types without vertices keep all their geometry in the two anchor points, so both move
		// together.
		if (canHaveVertices() == false) {
			m_Annotation.setX1( x1);
			m_Annotation.setY1( y1);
		
			m_Annotation.setX2( x2);
			m_Annotation.setY2( y2);
		}
			
		if (m_Vertices != null) {
			m_Annotation.setAnnotationID(m_Annotation.getAnnotationID());
			if (selectedVertex != null) {
				x1 = selectedVertex.getX() + deltaX;
				y1 = selectedVertex.getY() + deltaY;
				selectedVertex.setX( x1);
				selectedVertex.setY( y1);
			}else {
				for (AnnotationVertex vertex : m_Vertices) {

					x1 = vertex.getX() + deltaX;
					y1 = vertex.getY() + deltaY;
					vertex.setX( x1);
					vertex.setY( y1);
				}
			}
		}
		// The caches must be cleared so the next getShapes reflects the moved geometry;
		// setSelected then rebuilds the handles and selects this annotation and all its children.
		resetShapes();
		setSelected(true); //This resets the vertexRects

	}

	/**
	 * Unlike the copy constructor, ids are kept and neither children nor labels are copied;
	 * annotation and vertices are new objects.
	 */
	public CAnnotation cloneAnnotation() {
		Annotation	annotation;
		LinkedList<AnnotationVertex>	vertices;
		
		annotation = new Annotation(m_Annotation);
		vertices = null;

		if (m_Vertices != null)
		{
			vertices = new LinkedList<AnnotationVertex>();
			
			for (AnnotationVertex vertex : m_Vertices)
				vertices.add(new AnnotationVertex(vertex));
			}
		
		return new CAnnotation(annotation, vertices);
	}

	/**
	 * True for free text and for generated measurement labels.
	 */
	public boolean isText() {
		int type = m_Annotation.getAnnotationType();
		return (type == CAnnotation.TYPE_TEXT || type == CAnnotation.TYPE_MEASUREMENT_TEXT);
	}

	public boolean isMeasurementText() {
		int type = m_Annotation.getAnnotationType();
		return ( type == CAnnotation.TYPE_MEASUREMENT_TEXT);
	}

	/**
	 * True for the surface angle, distance, point-of-interest and two-surface types.
	 */
	public boolean isSurfaceMeasurement() {
		int type = m_Annotation.getAnnotationType();
		if (type == CAnnotation.TYPE_SURFACE_ANGLE || type == CAnnotation.TYPE_SURFACE_DISTANCE
				||  type == CAnnotation.TYPE_SURFACE_POI || type == CAnnotation.TYPE_SURFACE_TWO_SURFACE)
			return true;
		else
			return false;
		
	}
	
	public boolean isJawTrackingMarker() {
		int type = m_Annotation.getAnnotationType();
		if (type == CAnnotation.TYPE_JAW_TRACKING_UPPER_MARKERS || type == CAnnotation.TYPE_JAW_TRACKING_LOWER_MARKERS)
			return true;
		else
			return false;
	}
	
	/**
	 * True, if this Annotation or it's vertices are connected to the given Surface Overlay, false otherwise.
	 * @param overlayId
	 * @return True, if this object has a reference to passed overayId
	 */
	public boolean connectedToSurfaceOverlay(int overlayId) {
		// Checks the annotation first, then each vertex, and stops at the first match.
		if (m_Annotation.getSurfaceOverlayID() == overlayId) return true;
		if (m_Vertices != null) {
			for (AnnotationVertex vx: m_Vertices) {
				if (vx.getSurfaceOverlayID() == overlayId) return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true if this object can have vertices.
	 */
	public boolean canHaveVertices(){
		return canHaveVertices(m_Annotation.getAnnotationType());
	}
	
	/**
	 * Every type listed here gets a vertex appended by setPoint1 and has its anchor points left
	 * unmoved by move.
	 */
	public static boolean canHaveVertices(int annotationType){
		return (annotationType == CAnnotation.TYPE_POLYLINE || annotationType == CAnnotation.TYPE_POLYGON ||
			    annotationType == CAnnotation.TYPE_SPLINE   || annotationType == CAnnotation.TYPE_MEASURE_LENGTH ||
			    annotationType == CAnnotation.TYPE_DISTANCE || annotationType == CAnnotation.TYPE_MEASURE_ANGLE ||
			    annotationType == CAnnotation.TYPE_MEASURE_AREA || annotationType==CAnnotation.TYPE_CALIB_LENGTH || annotationType == CAnnotation.TYPE_NERVE ||
			    annotationType == CAnnotation.TYPE_ENDO_NERVE || annotationType == CAnnotation.TYPE_ELLIPSE_3D || annotationType == CAnnotation.TYPE_RECTANGLE_3D
			    || annotationType == CAnnotation.TYPE_CUBE || annotationType == CAnnotation.TYPE_SPHERE  || annotationType == CAnnotation.TYPE_CUBE_REGION || annotationType == CAnnotation.TYPE_SPHERE_REGION
			    || annotationType == CAnnotation.TYPE_AIRWAYS_ROI || annotationType == CAnnotation.TYPE_AIRWAYS_REGION 
			    || annotationType == CAnnotation.TYPE_FREE_REGION
			    || annotationType == CAnnotation.TYPE_ROI_3D
			    || annotationType == CAnnotation.TYPE_SMILEDESIGN_TOOTH || annotationType == CAnnotation.TYPE_SMILEDESIGN_TEETHHOLDER || annotationType == CAnnotation.TYPE_SMILEDESIGN_SMILEAREA
			    || annotationType == CAnnotation.TYPE_SMILEDESIGN_INTRA || annotationType == CAnnotation.TYPE_SMILEDESIGN_FACE || annotationType == CAnnotation.TYPE_JAW_TRACKING_UPPER_MARKERS
			    || annotationType == CAnnotation.TYPE_JAW_TRACKING_LOWER_MARKERS
				|| annotationType == CAnnotation.TYPE_SURFACE_ANGLE  || annotationType == CAnnotation.TYPE_SURFACE_DISTANCE
			    || annotationType == CAnnotation.TYPE_SURFACE_TWO_SURFACE || annotationType == CAnnotation.TYPE_SURFACE_POI
				|| annotationType == CAnnotation.TYPE_CLONE_BRUSH 
				|| annotationType == CAnnotation.TYPE_SURFACE_MANIPULATION
				|| annotationType == CAnnotation.TYPE_SURFACE_PRECISION_CUT 
				|| annotationType == CAnnotation.TYPE_TIMED_2D_STROKE
				|| annotationType == CAnnotation.TYPE_IMPLANT_2D
				|| annotationType == CAnnotation.TYPE_CEPH_POINT
				|| annotationType == CAnnotation.TYPE_INITIAL_ALIGNMENT_POINT_SERIES
						|| annotationType == CAnnotation.TYPE_TOOTH_WIDTH_MEASUREMENT
					|| annotationType == CAnnotation.TYPE_ARCH_LENGTH
							|| annotationType == CAnnotation.TYPE_MARGIN_LINE
		
				);
	}
	
	/**
	 * Returns true if this annotation is of a measurement type, such as ruller or length.
	 * @param annotationType
	 */
	public static boolean isMeasurement(int annotationType) {
		// Only these four codes count; TYPE_DISTANCE is not included.
		return annotationType == CAnnotation.TYPE_CALIB_LENGTH ||
			   annotationType == CAnnotation.TYPE_MEASURE_ANGLE ||
			   annotationType == CAnnotation.TYPE_MEASURE_LENGTH ||
			   annotationType == CAnnotation.TYPE_MEASURE_AREA;
	}	
	
	/**
	 * Returns true if this annotation is of a drawing type, such as line, arrow or text.
	 * @param annotationType
	 */
	public static boolean isAnnotation(int annotationType)
	{
		// Covers the freehand and shape drawing types plus text; measurement types are excluded.
		return annotationType == CAnnotation.TYPE_POLYLINE 	||
				annotationType == CAnnotation.TYPE_POLYGON  ||
				annotationType == CAnnotation.TYPE_SPLINE 	||
				annotationType == CAnnotation.TYPE_TEXT 		||
				annotationType == CAnnotation.TYPE_HORIZ_LINE  ||  
				annotationType == CAnnotation.TYPE_VERT_LINE  ||
				annotationType == CAnnotation.TYPE_LINE 	||
				annotationType == CAnnotation.TYPE_ARROW 	||
				annotationType == CAnnotation.TYPE_ELLIPSE 	||
				annotationType == CAnnotation.TYPE_RECTANGLE||
				annotationType == CAnnotation.TYPE_FREE_DRAWING;
						
	}
	
	/**
	 * Returns true if this annotation can be painted.
	 */
	public boolean isPaintable() {
		// A fixed list of codes, mostly overlapping with canHaveVertices but without the
		// smile-design, jaw-tracking and several other vertex types.
		int annotationType = m_Annotation.getAnnotationType();
		return (annotationType == CAnnotation.TYPE_POLYLINE ||
				annotationType == CAnnotation.TYPE_POLYGON ||
				annotationType == CAnnotation.TYPE_SPLINE ||
				annotationType == CAnnotation.TYPE_MEASURE_LENGTH ||
				annotationType == CAnnotation.TYPE_DISTANCE ||
				annotationType == CAnnotation.TYPE_MEASURE_ANGLE||
				annotationType == CAnnotation.TYPE_MEASURE_AREA ||
				annotationType == CAnnotation.TYPE_CALIB_LENGTH || 
				annotationType == CAnnotation.TYPE_NERVE ||
				annotationType == CAnnotation.TYPE_ENDO_NERVE ||
			    annotationType == CAnnotation.TYPE_ELLIPSE_3D || annotationType == CAnnotation.TYPE_RECTANGLE_3D
			    || annotationType == CAnnotation.TYPE_CUBE || annotationType == CAnnotation.TYPE_SPHERE
			    || annotationType == CAnnotation.TYPE_CUBE_REGION || annotationType == CAnnotation.TYPE_SPHERE_REGION
			    || annotationType == CAnnotation.TYPE_FREE_REGION 
			    || annotationType == CAnnotation.TYPE_ROI_3D
			    || annotationType == CAnnotation.TYPE_SURFACE_TWO_SURFACE || annotationType == CAnnotation.TYPE_SURFACE_DISTANCE
			    || annotationType == CAnnotation.TYPE_SURFACE_ANGLE || annotationType == CAnnotation.TYPE_SURFACE_POI
					|| annotationType == CAnnotation.TYPE_IMPLANT_2D
						
				);
	}
	
	/*
	 * These are available for image measurement, etc.
	 */
	public static final int[]	DRAW_ANNOS = new int[]
    {
    	CAnnotation.TYPE_ARROW,
    	CAnnotation.TYPE_CIRCLE,
    	CAnnotation.TYPE_ELLIPSE,
    	CAnnotation.TYPE_FREE_DRAWING,
    	CAnnotation.TYPE_HORIZ_LINE,
    	CAnnotation.TYPE_VERT_LINE,
    	CAnnotation.TYPE_LINE,
    	CAnnotation.TYPE_RECTANGLE,
    	CAnnotation.TYPE_SPLINE,
    	CAnnotation.TYPE_TEXT,
    	CAnnotation.TYPE_IMPLANT_2D,
    	CAnnotation.TYPE_POLYLINE
    		};

	/**
	 * The only types isMeasurementAnnotation accepts.
	 */
	public static final int[]	MEASURE_ANNOS = new int[]
    {
    	CAnnotation.TYPE_MEASURE_ANGLE,
    	CAnnotation.TYPE_MEASURE_LENGTH,
    	};

	/**
	 * Returns true if this CAnnotation is of one of the drawing types in DRAW_ANNOS.
	 */
	public boolean isDrawAnnotation()
	{
		// Linear scan over DRAW_ANNOS, which has twelve entries.
		int annotationType = m_Annotation.getAnnotationType();
		for (int t:DRAW_ANNOS) {
			if (t == annotationType)
				return true;
		}
		return false;
	}
	
	public boolean isMeasurementAnnotation()
	{
		int annotationType = m_Annotation.getAnnotationType();
		for (int t:MEASURE_ANNOS) {
			if (t == annotationType)
				return true;
		}
		return false;
	}
	
	/**
	 * Returns false only for the two implant types.
	 */
	public boolean isColorSupported() {
	//Color not supported for implants
		if (getType()==CAnnotation.TYPE_IMPLANT)
			return false;
		if (getType()==CAnnotation.TYPE_IMPLANT_2D)
			return false;

		return true;
	}
	
	/**
	 * A stored value of 0 means no color was chosen and yields null, leaving the default to the
	 * painter. new Color(int) reads only the low 24 bits, so the result is always opaque.
	 */
	public Color getColor() {
		if (m_Color!=null)
			return m_Color;
		
		int color = m_Annotation.getAnnotationColor();
		if (color==0)
			return null;  //Default color set during painting
		m_Color = new Color(color);
		return m_Color;
	}


	/**
	 * Stores the ARGB value from getRGB; a null color throws NullPointerException.
	 */
	public void setColor(final Color color) {
		m_Annotation.setAnnotationColor(color.getRGB());
		m_Color = new Color(color.getRGB());
	}
	public int getViewId() {
		return m_Annotation.getViewID();
	}


	/**
	 * Returns the angle in degrees at p2 measured from p1 to p3.
	 */
	public static double angle3p(Point p1, Point p2, Point p3)
	{
		// The y differences are negated so that angles grow counter-clockwise on a screen whose y
		// axis points down. With p1 = (10,0), p2 = (0,0), p3 = (0,-10) the angles are 0 and pi/2,
		// giving 90; swapping p1 and p3 gives 270.
		double	angle;
		double	deltaX;
		double	deltaY;
		double	dAngle1;
		double	dAngle2;

		deltaX = p1.x - p2.x;
		deltaY = p1.y - p2.y;
		dAngle1 = Math.atan2( -deltaY, deltaX);

		deltaX = p3.x - p2.x;
		deltaY = p3.y - p2.y;
		dAngle2 = Math.atan2( -deltaY, deltaX);

		if (dAngle1 < 0.0)
			dAngle1 += PIX2;
		if (dAngle2 < 0.0)
			dAngle2 += PIX2;

		// Adding a full turn keeps the difference non-negative, so the result runs from 0 up to
		// 360 degrees.
		if (dAngle2 < dAngle1)
			dAngle2 += PIX2;

		dAngle2 -= dAngle1;
		angle = 180.0 / Math.PI * dAngle2;
		return angle;
	}

	/**
	 * Plain Euclidean distance.
	 */
	private double distance(double x1,
							double y1,
							double x2,
							double y2)
	{
		return Math.sqrt( (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}
	
	/**
	 * returns the distance between the center of passed rectangle 
	 * and the point passed
	 * @param x x coordinate of the point
	 * @param y y coordinate of the point
	 * @param rect Rectangle
	 * @return distance between point and center of rectangle
	 */
	private double getDistanceToCenter(int x, int y, Rectangle rect) {
		// width/2 is integer division, so a width of 5 puts the centre 2 pixels from the left
		// edge.
		double mx = rect.x + rect.width/2;
		double my = rect.y + rect.height/2;
		return Math.sqrt( (x - mx) * (x - mx) + (y - my) * (y - my));
	}
	
	/**
	 * Returns the smalles difference between the passed point and any of the 
	 * edges (sides) of the given rectangle.
	 * @param x	x coordinate of the point
	 * @param y	y coordinate of the point
	 * @return	minimum distance between passed point and any of the vectors defined by
	 * the edges of the rectangle, i.e. the sides.
	 */
	public static double getDistanceToLine(int x, int y, Rectangle rect) {
		Point p = new Point(x, y);
		
		// A null rectangle becomes an empty one at the origin, so all four sides collapse to (0,0)
		// and the result is the distance to the origin.
		if (rect == null)
			rect  = new Rectangle();
		double d1 = getDistanceToLine(p, new Point(rect.x, rect.y),new Point(rect.x + rect.width, rect.y)); 
		double d2 = getDistanceToLine(p, new Point(rect.x + rect.width, rect.y),new Point(rect.x + rect.width, rect.y + rect.height)); 
		double d3 = getDistanceToLine(p, new Point(new Point(rect.x, rect.y + rect.height)),new Point(rect.x + rect.width, rect.y + rect.height)); 
		double d4 = getDistanceToLine(p, new Point(rect.x, rect.y),new Point(rect.x, rect.y + rect.height));
		double md  = Math.min(d1, d2);
		md  = Math.min(md, d3);
		md  = Math.min(md, d4);
		return md;
	}
	
	/**
     * Calculate the distance between 
     * point p and the segment v --> w.
     */
	public static double getDistanceToLine(Point p, Point v, Point w) {
	    // Measures to the segment, not the infinite line: projections before v or past w fall back
	    // to the nearer endpoint.
	    double DIST = 0;
	    double l2 = v.distanceSq(w); // i.e. |w-v|^2 -  avoid a sqrt
	    if (l2 == 0) {
	    	DIST = p.distance(v);   // v == w case
	    }else {
	    // Consider the line extending the segment, parameterized as v + t (w - v).
	    // We find projection of point p onto the line. 
	    // It falls where t = [(p-v) . (w-v)] / |w-v|^2
	    double t = ((p.x - v.x) * (w.x - v.x) + (p.y - v.y) * (w.y - v.y)) / l2;
	    if (t < 0) DIST = p.distance(v);
	    else if (t > 1) DIST = p.distance(w);
	    else {
			double x = v.x + t * (w.x - v.x);
			double y = v.y + t * (w.y - v.y);
			// The foot is truncated to int before measuring, so the result can be off by up to
			// about 1.4 pixels.
			DIST = p.distance(new Point((int)x, (int)y));
		    }
	    }
	    return DIST;
	}
	
	/** Returns annotation location (a point) that is on the normal of the line pointA, pointB
	 *  through its midpoint, DIST_FROM_LINE pixels away from the line.
	 * @param pointA start point of the line
	 * @param pointB end point of the line
	 * @param ann annotation
	 * @param DIST_FROM_LINE distance between returned point and the line
	 * @return point that is DIST_FROM_LINE pixels away from the midpoint of the line along its normal.
	 */
	public static Point getAutoAlignedAnnotation(Point pointA, Point pointB, Point ann, double DIST_FROM_LINE) {

		// Fixes the position along the line at its midpoint.
		return getAutoAlignedAnnotation(pointA,pointB, ann, 0.5, DIST_FROM_LINE);
	}

	/** Returns annotation location (a point) that is on the normal of the line pA, pB
	 *  DIST_FROM_LINE pixels away from the line.
	 * @param pA start point of the line
	 * @param pB end point of the line
	 * @param ann annotation 
	 * @param DIST_ON_LINE position along the line pointA, pointB to align to
	 * @param DIST_FROM_LINE distance between returned point and the line
	 * @return point that is DIST_FROM_LINE pixels away from the line along its normal.
	 */
	public static Point getAutoAlignedAnnotation(Point pA, Point pB, Point ann, double DIST_ON_LINE, double DIST_FROM_LINE) {
		
		// The returned point is DIST_ON_LINE of the way from pA to pB, then offset by
		// DIST_FROM_LINE along (-dy, dx). For pA = (0,0), pB = (10,0), 0.5 and 20 it is (5,20).
		double dx = pB.getX() - pA.getX();
		double dy = pB.getY() - pA.getY();

		double llen = Math.sqrt(dx * dx + dy * dy);
		// If pA equals pB, llen is 0 and the coordinates become NaN; the int casts then turn them
		// into 0, giving (0,0).
		dx /= llen;
		dy /= llen;
		double m_X = pA.getX() + DIST_ON_LINE * llen * dx;  //a point on the line 
		double m_Y = pA.getY() + DIST_ON_LINE * llen * dy;
		m_X += DIST_FROM_LINE * ( - dy);  
		m_Y += DIST_FROM_LINE * (dx);   
		return new Point((int)m_X, (int)m_Y);
	}


	/**
	 * Perpendicular point on the line.
	 * @param p point for which to determine the line-normal point
	 * @param v start point of line
	 * @param w end point of line
	 * @return	point on the line v, w that is the foot of the normal from p
	 */
	public static Point getPointNormalOnLine(final Point		p,
									   		  final Point 		v,
									   		  final Point 		w) 
	{
		// Delegates to the double version and truncates the foot point to ints.
		double x1 = v.getX();
		double y1 = v.getY();
		double x2 = w.getX();
		double y2 = w.getY();
		double x3 = p.getX();
		double y3 = p.getY();
		double[] point = getPointNormalOnLine(x1, y1, x2, y2, x3, y3);
		return new Point((int) point[0], (int) point[1]);
	}
	
	/**
	 * Given a line specified by points (x1, y1) and (x2,y2), 
	 * return point (x4, y4) that is on the line and the line 
	 * between (x3, y3) and (x4, y4) is normal to the first line.
	 * @return array containing x4, y4
	 */
	public static double[] getPointNormalOnLine(double x1, double y1, double x2, double y2, double x3, double y3) {
			// Projects (x3,y3) onto the infinite line, with no clamping to the segment; equal end
			// points make mag 0 and the result NaN.
			double dx = (x2 - x1);
			double dy = (y2 - y1);
			double mag = Math.sqrt(dx * dx + dy * dy);
			dx /= mag;
			dy /= mag;
			// lambda is the signed distance along the unit direction from (x1,y1); for the line
			// (0,0) to (10,0) and the point (4,7) it is 4, giving the foot (4,0).
			double lambda = (dx * (x3 - x1) + dy * (y3 - y1));
			double x4 = dx * lambda + x1;
			double y4 = dy * lambda + y1;
			return new double[] { x4, y4};
	}
	
	
	/**
	 * Tests if one of the rectangles Shape objects contain x & y or intersects r
	 * @param	x	x-coordinate of the point in screen coordinates
	 * @param	y	y-coordinate of the point in screen coordinates
	 * @return	the distance to the shape which is hit.
	 */
	public double getDistIfHit(int x,
							   int y,
							   double zoomFactor)
	{
		// Returns -1 when nothing is hit, including when m_Shapes has not been built yet.
		double dist = -1;
		double minDist = -1, dist1, dist2, dist3;
		// S sets the half-size of the search square, which is S times the zoom factor, and the
		// fixed acceptance distance of 30, which is not scaled by zoom.
		float S = 30;
		int rx = (int) (x - S * zoomFactor);
		int ry = (int) (y - S * zoomFactor);
		int w = (int) (2 * S * zoomFactor);
		int h = (int) (2 * S * zoomFactor);
		boolean HIT = false;
		// Text types are hit only inside m_TextRect, measured to its centre; without a text
		// rectangle the result is -1.
		if (isText()) {
			if (m_TextRect!=null) 
				if (m_TextRect.contains(x, y)) {
					Rectangle bounds = m_TextRect.getBounds();
					dist = getDistanceToCenter(x, y, bounds);
				}
			return dist;
		}
		for(int n = 0;
				m_Shapes != null && n < m_Shapes.length;
				n++)
		{
			// A shape counts when its outline or its bounding box meets the search square; null
			// entries, such as the unfilled ruler slot, are skipped.
			if (m_Shapes[n] != null && (m_Shapes[n].intersects(rx, ry, w, h) ||  m_Shapes[n].getBounds().intersects(rx, ry, w, h))) {
				Rectangle bounds = m_Shapes[n].getBounds();
				dist1 = getDistanceToCenter(x, y, bounds);
				dist2 = getDistanceToLine(x, y, bounds);
				dist = Math.min(dist1, dist2);
				dist3 = getAnnotationSpecificDistance(x, y, zoomFactor);
				dist = Math.min(dist, dist3);
				// The candidate is the smallest of the distance to the bounds' centre, to the
				// bounds' edges, and to the vertex path; the smallest candidate below S over all
				// shapes wins.
				if (dist < S) { //Use the S as threshold	
					if (minDist < 0 || dist < minDist)
						minDist = dist;
				}
			}
		}
		return minDist;
	}
    
	/**
     *Calculate the minimum distance between the given point defined by
     * x and y and the shape of this annotation. 
     *@param  x   The x frame coordinate
     *@param  y   The y frame coordinate
     */
	private double getAnnotationSpecificDistance(int x, int y, double zoomFactor) {
		// 1000 is returned when there are no vertices, which stays above the acceptance limit in
		// getDistIfHit.
		double dist = 1000;
		Point p = new Point(x,y);
		// Vertices are scaled by zoomFactor to match the screen point, so the zoom passed in must
		// equal the scale the shapes were built with.
		if (m_Vertices !=null && m_Vertices.size()>0) {
			AnnotationVertex v = m_Vertices.get(0);
			double vx = v.getX() * zoomFactor;
			double vy = v.getY() * zoomFactor;
			double d = Math.sqrt( (vx - x) * (vx - x) + (vy - y) * (vy - y));
			if (dist == 1000 || dist > d)
				dist =d;
			// For each later vertex, the distance to that vertex and to the segment from the
			// previous vertex are both considered.
			for (int i = 1; i < m_Vertices.size(); i++) {
				AnnotationVertex w = m_Vertices.get(i);
				double wx = w.getX() * zoomFactor;
				double wy = w.getY() * zoomFactor;
				if (w == null)continue;
				d = Math.sqrt( (wx - x) * (wx - x) + (wy - y) * (wy - y));
				if (dist == 1000 ||dist > d)
					dist =d;
				if (v != null && w!=null) {
					Point pv = new Point((int)vx,(int) vy);
					Point pw = new Point((int)wx, (int)wy);
					d = getDistanceToLine(p, pv, pw);
					dist = Math.min(dist, d);
				}
				v = w;
				
			}
		}
		return dist;
	}
	
	/**
	 * Needs the handles built by setSelected or getVertexAt returns null; the first handle hit in
	 * list order wins, and its index picks the vertex.
	 */
	public AnnotationVertex getVertexAt(int x, int y, double zoomFactor) {
		if (m_VertexRects == null) //No vertexes
			return null;
		AnnotationVertex vertex = null;
		// The probe square is 10/zoom pixels wide, centred on (x,y).
		Rectangle r = new Rectangle((int) (x - 5.0/zoomFactor), (int) (y - 5.0/zoomFactor), (int) (10/zoomFactor), (int) (10/zoomFactor));
		int n = 0;
		for(Shape shape : m_VertexRects) {
			boolean m = shape.contains(x, y);
			boolean mr = shape.intersects(r);
			if (shape.contains(x, y) ||  shape.intersects(r)) {
				vertex = m_Vertices.get(n);
				break;
			}
			n++;
		}
	return vertex;
	}


	
	/**
	 * Rebuilds m_Shapes for the current type; types without a case leave m_Shapes unchanged, so
	 * after a reset getShapes keeps returning null for them.
	 */
	private void makeShapes(double scale, double calibScale)
	{
		
		int type = m_Annotation.getAnnotationType();
		
			// The builders read m_X1..m_Y2, so the scaled anchor points must be in place before
			// the switch.
			getScaledCoordinates(scale); //before others!
			m_Scale = scale;
			switch (type)
			{
				case CAnnotation.TYPE_HORIZ_LINE:
				case CAnnotation.TYPE_VERT_LINE:
				case CAnnotation.TYPE_LINE:
					makeLineShape();
					break;

				case CAnnotation.TYPE_ARROW:
					makeArrowShapes(scale, calibScale);
					break;

				case CAnnotation.TYPE_POLYLINE:
				case CAnnotation.TYPE_MEASURE_ANGLE:
				case CAnnotation.TYPE_FREE_DRAWING:
					makePolylineShapes(scale, calibScale);
					break;
				case CAnnotation.TYPE_SPLINE:
					makeSplineShapes(scale);		
					break;

				case CAnnotation.TYPE_ELLIPSE:
					makeEllipseShape();
					break;
					
				case 	CAnnotation.TYPE_IMPLANT_2D:
					makeImplant2DShape();
					break;
				case CAnnotation.TYPE_CROP_REGION:
				case CAnnotation.TYPE_RECTANGLE:
				case CAnnotation.TYPE_ROI:
					makeRectangularShape();
					break;

				case CAnnotation.TYPE_MEASURE_LENGTH:
				case CAnnotation.TYPE_CALIB_LENGTH:
					// makeRullerShapes also switches to the polyline builder when there are more
					// than two vertices.
					if (m_PolyLine) {
						makePolylineShapes(scale, calibScale);
					}else {
						makeRullerShapes(scale, calibScale);
					}
					break;

				case CAnnotation.TYPE_PROFILE:
					makeLineShape();
					break;
					
				default:
					break;

			}
	}

	/**
	 * Draws the implant as a closed quadrilateral along the axis from point 1 to point 2, with a
	 * width proportional to the drawn length.
	 */
	private void makeImplant2DShape() {
		
		int DEFAULT_IMPLANT_WIDTH = 10; //Actually diameter
		int DEFAULT_IMPLANT_HEIGHT = 60; 
		double x1;
		double y1;
		double x2;
		double y2;

		x1 = m_Annotation.getX1() * m_Scale;
		y1 = m_Annotation.getY1() * m_Scale;
		x2 = m_Annotation.getX2() * m_Scale;
		y2 = m_Annotation.getY2() * m_Scale;
		
		// Exactly two vertices override the anchor points; any other count keeps the anchor
		// points.
		if (m_Vertices !=null && m_Vertices.size()==2) {
			x1 = m_Vertices.get(0).getX() * m_Scale;
			y1 = m_Vertices.get(0).getY() * m_Scale;
			x2 = m_Vertices.get(1).getX() * m_Scale;
			y2 = m_Vertices.get(1).getY() * m_Scale;;
		}
		
			float[]	x = new float[4];
			float[]	y = new float[4];

			double dx,  dy ;
			dx = x2 - x1;
			dy = y2 - y1;

			// dl is the axis length in image pixels, so dx and dy below become a direction vector
			// whose length equals m_Scale; coincident end points make dl 0 and the corners NaN.
			double		pixLength = Math.sqrt(dx * dx + dy * dy);

			double dl = pixLength / m_Scale;

			// These are the deltaX, deltaY for one pixel along the line
			dx = dx / dl;
			dy = dy / dl;
			
			//Scale the default lengths by the actual on screen length
			double implantWidth = getAnnotation().getDx1();
			double implantHeight = getAnnotation().getDy1();
			// Dx1 and Dy1 carry the implant width and height; a 0 falls back to 10 and 60.
			if (implantWidth==0)
				implantWidth =DEFAULT_IMPLANT_WIDTH; // for old records; default width
			if (implantHeight==0)
				implantHeight = DEFAULT_IMPLANT_HEIGHT;  //for old records; default height
			//Half of the implant width, relative to the on screen length
			double TICK = pixLength  /  (implantHeight * m_Scale) * implantWidth /2.0;

			// Setup line points
			double dx2 =   - dy * TICK;
			double dy2 =  dx * TICK;
			double dx3 =  dy * TICK;
			double dy3 =  - dx * TICK;
			// Corners are offset by TICK along the two perpendiculars. Axis (0,0) to (0,60) at
			// scale 1 with default sizes gives TICK = 60/60*10/2 = 5 and corners (-5,0), (-5,60),
			// (5,60), (5,0): a 10 by 60 outline.
			x[0] = (float) (x1 + dx2);
			y[0] = (float) (y1 + dy2);
			x[1] = (float) (x2 + dx2);
			y[1] = (float) (y2 + dy2);
			x[2] = (float) (x2 + dx3);
			y[2] = (float) (y2 + dy3);
			x[3] = (float) (x1 + dx3);
			y[3] = (float) (y1 + dy3);
			//Create shapes
			
			Shape[]	shapes = new Shape[1];
			Path2D.Double	path = new Path2D.Double();

			path.moveTo(x[0], y[0]);
			path.lineTo(x[1], y[1]);
			path.lineTo(x[2], y[2]);
			path.lineTo(x[3], y[3]);
			path.closePath();  

			shapes[0] = path;

			this.m_Shapes = shapes;		
	}
	
	private void makeLineShape()
	{
		// Uses the scaled anchor points, so it is also the fallback for polylines and splines that
		// have no vertex list.
		Shape	shape = new Line2D.Double(m_X1, m_Y1, m_X2, m_Y2);
		Shape[]	shapes = new Shape[] { shape };
		m_Shapes = shapes;
	}

	private void makeArrowShapes(double scale, double calibScale)
	{
		// The direction points from the tip at point 2 back toward the tail at point 1, so the
		// head is drawn at point 2.
		double deltaX = m_X1 - m_X2;
		double deltaY = m_Y1 - m_Y2;

		double dAngle = Math.atan2(deltaY, deltaX);

	    double vecLen = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
	    
	    // Annotation size is read in hundredths; from 1 upward the factor grows with the square
	    // root, so size 400 gives as = 4 and a factor of 2.
	    double as = ((double)m_Annotation.getAnnotationSize())/100;
		// head size grows with the square root of large annotation sizes
		double tmp = as;
		if (as >= 1) {
			tmp = Math.pow(as, 0.5);
		}
	    
	    // Set the length of the arrow head
	    double	headl = HEAD_LENGTH;
		headl *= tmp;
		// The head length is divided by the calibration and multiplied by the screen scale; factor
		// 2, calibScale 1 and scale 1 give headl 20 and barbs of 15.
		headl = headl / calibScale;

	    headl *= scale;

	    double headl2 = headl * 0.75;

	    // The barbs point back along the shaft at plus and minus PI_8 from the tip.
	    double headX_1 = m_X2 + (headl2 * Math.cos(dAngle + PI_8));
        double headY_1 = m_Y2 + (headl2 * Math.sin(dAngle + PI_8));
        Line2D.Double here1 = new Line2D.Double(m_X2, m_Y2, headX_1, headY_1);

        double headX_2 = m_X2 + (headl2 * Math.cos(dAngle - PI_8));
        double headY_2 = m_Y2 + (headl2 * Math.sin(dAngle - PI_8));
        Line2D.Double here2 = new Line2D.Double(m_X2, m_Y2, headX_2, headY_2);	
        
        // The head is a filled triangle made from the tip and both barb ends, rounded to ints.
        int[]	xpoints = new int[] { (int) m_X2, (int) (headX_1 + 0.5), (int) (headX_2 + 0.5) };
        int[]	ypoints = new int[] { (int) m_Y2, (int) (headY_1 + 0.5), (int) (headY_2 + 0.5) };
        Shape shape4 = new Polygon(xpoints, ypoints, xpoints.length);

        // The shaft ends at the midpoint of the head's base.
        double headxa =  (headX_1 + headX_2) /2.0;
        double headya = (headY_1 + headY_2) /2.0;

        
        Shape	shape1	= null;
        // From scale 1 up, the shaft end moves scale*as pixels from the base midpoint toward the
        // tip.
        if (scale >= 1) {
	        shape1 = new Line2D.Double(m_X1, m_Y1, headxa - scale * deltaX /vecLen * as, headya - scale * deltaY / vecLen * as);
        }else
	        shape1 = new Line2D.Double(m_X1, m_Y1, headxa, headya);
        

        Shape[] shapes = new Shape[] { shape1, shape4 };

	    m_Shapes = shapes;	
	}


	/**
	 * Returns the label for segment index: the existing child at that position if there is one,
	 * otherwise a new child appended to m_Children, which matches the index only when indices are
	 * requested in order from the current list size.
	 */
	private CAnnotation getMeasurementAnnotation(double		x1,
												  double	y1,
												  double	x2,
												  double	y2,
												  double	length,
												  boolean	totalLength,
												  int	index) {
		// find a label
		//Check if it has children and a child is already at this index
		CAnnotation cann = null;
		boolean waschild = false;
		if (m_Children != null &&  m_Children.size() > index) {
			cann = m_Children.get(index);
			waschild = true;
		}
		if (cann == null) {
			cann = new CAnnotation(m_Annotation.getImageID(), CAnnotation.TYPE_MEASUREMENT_TEXT);
			// The view id records the label's index plus one.
			cann.getAnnotation().setViewID(index+1);
			if (m_Children == null)
				m_Children = new LinkedList<CAnnotation>();
			m_Children.add(cann);
		}
		// Label positions are set while drawing and for a new label, at the segment midpoint
		// shifted 10 image pixels down. They are in unscaled image coordinates because x1..y2 come
		// from the vertices, not the screen.
		if (m_X2 > 0 || m_Y2 > 0 || !waschild) {
			// Segment (0,0) to (20,40) puts the label at (10,30); the anchor is MEASUREMENT_TEXT,
			// which has no vertices, so setPoint1 adds none.
			int xa = (int) ((x1+x2) /2.0); int ya = (int) (( y1+y2) /2.0);
			cann.setPoint1(xa, ya +10); //Fit something to make a centerpoint for paint
			cann.setPoint2(xa, ya +10);
		}
		String slen = null;
		// The total is formatted as "=%.2f", so 12.3456 becomes "=12.35"; segments use "%.1f",
		// giving "12.3". Locale.US keeps the decimal point a dot.
		if (totalLength) {
			int xa = (int) ((x1+x2) /2.0); int ya = (int) (( y1+y2) /2.0);
			if (m_X2 > 0 || m_Y2 > 0) {
				cann.setPoint1(xa, ya +10);
				cann.setPoint2(xa, ya +10);
			}
			slen = String.format(Locale.US,"=%.2f", length);
		}else
			slen = String.format(Locale.US,"%.1f", length);
			// The text is written only when it differs from the current text.
			if (slen.equals(cann.getText())== false) {
				cann.setText(slen);
			}
			if (m_Color !=null)
				cann.setColor(m_Color);
		return cann;
	}

	private CAnnotation getAngleAnnotation(double angle) {
		// Needs at least two vertices, since next is called twice; the callers check the size
		// first.
		Iterator<AnnotationVertex> iav = m_Vertices.iterator();
		AnnotationVertex vertex1 = iav.next();
		AnnotationVertex vertex2 = iav.next(); //Second vertex is the vertex (center of angle) point
		Point p = new Point(vertex2.getX(),vertex2.getY());
		CAnnotation cann = null;
		// The first child is always reused as the angle label, and its position stays where it
		// was.
		if (m_Children != null &&  m_Children.size() > 0) {
			cann = m_Children.getFirst();
		}
		if (cann == null) {
			cann = new CAnnotation(m_Annotation.getImageID(), CAnnotation.TYPE_MEASUREMENT_TEXT);
			if (m_Children == null)
				m_Children = new LinkedList<CAnnotation>();
			// The list is cleared before adding, so a new angle label is the only child.
			m_Children.clear(); //Measure angle has only one text
			m_Children.add(cann);
			cann.setPoint1(p.x, p.y);
			cann.setPoint2(p.x, p.y);
		}
		// For example, 45.0 becomes "45.00" followed by the degree sign.
		String sangle = String.format(Locale.US,"%.2f\u00b0",angle); //degree symbol!
		cann.setText(sangle);

		if (m_Color !=null)
			cann.setColor(m_Color);
		
		
	return cann;
	}


	
	private void makePolylineShapes(double scale, double calibScale) {
		
		boolean finished = true;
		
		// A negative calibration is replaced by 1; zero is kept and makes every length 0.
		if (calibScale < 0) //anyway incorrect values in use
			calibScale = 1;
		double totalLength = 0.0;
		
		if (m_Vertices == null)
		{
			makeLineShape();
			
			return;
		}
		
		int n = 0;

		// An empty vertex list returns before m_Shapes is set, so it stays null.
		int size = m_Vertices.size();
		if (size < 1)
			return;
		
		// A finished polyline has one segment fewer than vertices; an unfinished one has one per
		// vertex, the last reaching the rubber-band end. A finished single vertex gives an empty
		// array.
		if (m_X2 > 0 || m_Y2 > 0) {  //Not finished yet
			finished = false;
				} else
			size--;
		Shape[]	shapes = new Shape[size];
		// Lengths are computed only for TYPE_MEASURE_LENGTH; an existing array is reused when it
		// is long enough.
		if ((getType() == CAnnotation.TYPE_MEASURE_LENGTH) && (m_Lengths == null || m_Lengths.length < size))
			m_Lengths = new double[size];
		// The label list is emptied and refilled on every rebuild, while the label objects
		// themselves are reused by index through m_Children.
		if (getType() == CAnnotation.TYPE_MEASURE_LENGTH || getType() == CAnnotation.TYPE_MEASURE_ANGLE) {
			if (m_Annotation.getAnnotationID() !=0) {
			}
			//If this does not yet exist make an empty one
			if (m_MeasurementTextList == null) {
				m_MeasurementTextList  = new LinkedList<CAnnotation>();
			}else if (m_MeasurementTextList!=null) {
				m_MeasurementTextList.clear();  //just in case has changed
			}
		}
		double x2 = 0, y2=0;
		
		Iterator<AnnotationVertex>	it = m_Vertices.iterator();
		AnnotationVertex	vertex;
		
		vertex = it.next();
		double x1 = vertex.getX();
		double y1 = vertex.getY();
		while (it.hasNext())
		{
			
			vertex = it.next();
			x2 = vertex.getX();
			y2 = vertex.getY();

			// Lengths come from unscaled image coordinates times the calibration; shapes below use
			// coordinates times the screen scale.
			if (m_Lengths != null) {
				m_Lengths[n] =  distance(x1, y1, x2, y2) * calibScale;
				totalLength += m_Lengths[n];
				if (m_MeasurementTextList != null) {
					CAnnotation cann = getMeasurementAnnotation(x1,y1,x2,y2, m_Lengths[n], false, n);
					m_MeasurementTextList.add(cann);
				}
			}

			shapes[n] = new Line2D.Double(scale * x1, scale * y1, scale * x2, scale * y2);
			
			n++;

			x1 = x2;
			y1 = y2;
		}
		if (finished == false) {
			if (m_Lengths != null) {
				x2 = m_Annotation.getX2();
				y2 = m_Annotation.getY2();
				m_Lengths[n] =  distance(x1, y1, x2, y2) * calibScale;
				totalLength += m_Lengths[n];
				if (m_MeasurementTextList != null) {
					CAnnotation cann = getMeasurementAnnotation(x1,y1,x2,y2, m_Lengths[n], false, n);
					m_MeasurementTextList.add(cann);
				}
			}
			// m_X2 and m_Y2 are already scaled, so only the start point is multiplied here.
			shapes[n++] = new Line2D.Double(scale * x1, scale * y1, m_X2, m_Y2);
		}
		
		// A total label is added only for three or more vertices, or two while still drawing, and
		// takes the child slot after the segment labels. For finished vertices (0,0), (30,40),
		// (30,100) with calibration 0.1 the labels read 5.0, 6.0 and =11.00.
		if (getType() == CAnnotation.TYPE_MEASURE_LENGTH && m_MeasurementTextList != null && totalLength > 0) {
			if (m_Vertices.size() > 2 || (m_Vertices.size() > 1 && finished == false)) {
				CAnnotation cann = getMeasurementAnnotation(x2,y2,x2,y2, totalLength, true, n);
				m_MeasurementTextList.add(cann);
			}
		}
		
		// The angle uses getAngle, which reads unscaled vertices and falls back to the second
		// anchor point.
		if (getType() == CAnnotation.TYPE_MEASURE_ANGLE && m_MeasurementTextList != null) {
			if (m_Vertices.size() > 1) {  
				double angle = getAngle();
				if (angle > - 1) {
					CAnnotation cann = getAngleAnnotation(angle);
					m_MeasurementTextList.add(cann);
				}
			}
		}
		
	    m_Shapes = shapes;
		
	}

	private void makeSplineShapes(double scale)
	{
		// Builds a Catmull-Rom curve through the scaled vertices and stores it as straight
		// segments.
		boolean finished = true;
		
		if (m_Vertices == null)
		{
			makeLineShape();
			
			return;
		}
		
		int		n = 0;
		int size = m_Vertices.size();
		if (size < 1)
			return;

		// While drawing, the rubber-band end is appended as one more control point.
		if (m_X2 > 0 || m_Y2 > 0) {//Not finished yet			
			finished = false;
			size = size+1; //Add room for one more vertex at end
		}
			
		// Control points are stored as x, y, z triples, with z left at 0.
		double[]	ctrlPoints = new double[size * 3];
		
		Iterator<AnnotationVertex>	it = m_Vertices.iterator();
		AnnotationVertex	vertex =  null;
		double cumDist = 0;
		
		vertex = it.next();
        double	x1 = vertex.getX() * scale;
        double	y1 = vertex.getY() * scale;
        ctrlPoints[n++] = x1;
		ctrlPoints[n++] = y1;
		// Skipping the z slot leaves the value 0.0 that a new double array holds.
		n++; //z
			
			
		while (it.hasNext())
		{

			vertex = it.next();
	        double	x2 = vertex.getX() * scale;
	        double	y2 = vertex.getY() * scale;
	        ctrlPoints[n++] = x2;
			ctrlPoints[n++] = y2;
			ctrlPoints[n++] = 0.0; // z
	        // x1 and y1 are not advanced in this loop, so cumDist adds the distance from the first
	        // vertex to each later one; the rubber-band point is not counted.
	        double dist  = distance(x1, y1, x2, y2);
	        cumDist += dist;
		}
		if (finished == false) {
			ctrlPoints[n++] =  m_X2;
			ctrlPoints[n++] =  m_Y2;
			ctrlPoints[n++] = 0.0;
		}
		// The element count is clamped to 5..30; a cumDist of 120 gives 12.
		int nElems = (int) (cumDist/10); //One segment per 10 pixels of distance
		if (nElems < 5)
			nElems = 5;
		else if (nElems > 30)
			nElems = 30;
		
		
		double[]	spline = SplineFactory.createCatmullRom(ctrlPoints, nElems);
		// The shown code reads the result as x, y, z triples; n triples yield n - 1 line segments.
		int elems = spline.length / 3 - 1;
		Shape[]	shapes = new Shape[elems];
		int is = 0;
		n = 0;
		
		x1 = spline[n++];
		y1 = spline[n++];
		n++;
    	
		while (n < spline.length)
		{
			double	x2 = spline[n++];
			double	y2 = spline[n++];
			n++;//z
			
			double dist  = Math.sqrt( (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
			shapes[is++] = new Line2D.Double(x1, y1, x2, y2);
			
			
			x1 = x2;
			y1 = y2;
		}
		
		m_Shapes = shapes;
			
	}

	private void makeRectangularShape() {
		
		// Sorting the corners writes back into m_X1..m_Y2, so a drag from (50,80) to (10,20) gives
		// the rectangle (10,20,40,60) and later readers see the sorted values.
		double x = Math.min(m_X1, m_X2);
		m_X2 = Math.max(m_X1, m_X2);
		m_X1 = x;

		double y = Math.min(m_Y1, m_Y2);
		m_Y2 = Math.max(m_Y1, m_Y2);
		m_Y1 = y;
		double	width = m_X2 - m_X1;
		double	height = m_Y2 - m_Y1;
		Shape	shape = new Rectangle2D.Double(m_X1, m_Y1, width, height);
		Shape[]	shapes = new Shape[] { shape };
		m_Shapes = shapes;
	}
	private void makeEllipseShape(){
		// Same corner sorting as the rectangle; the ellipse fills that bounding box.
		double x = Math.min(m_X1, m_X2);
		m_X2 = Math.max(m_X1, m_X2);
		m_X1 = x;

		double y = Math.min(m_Y1, m_Y2);
		m_Y2 = Math.max(m_Y1, m_Y2);
		m_Y1 = y;
		double	width = m_X2 - m_X1;
		double	height = m_Y2 - m_Y1;
		Shape	shape = new Ellipse2D.Double(m_X1, m_Y1, width, height);
		Shape[]	shapes = new Shape[] { shape };
		m_Shapes = shapes;
	}
	
	/**
	 * Replaces the cache directly; the next getShapes returns these without rebuilding.
	 */
	public void setShapes(Shape[] shapes) {
		m_Shapes = shapes;
	}
    public Shape[] getShapes() {
    	return m_Shapes;
    }
	
	private void getScaledCoordinates(double		scale)
	{
		// Kept as doubles, unlike the truncated getX1(scale) family.
		m_X1 = m_Annotation.getX1() * scale;
		m_Y1 = m_Annotation.getY1() * scale;
		m_X2 = m_Annotation.getX2() * scale;
		m_Y2 = m_Annotation.getY2() * scale;
	}
	
	public boolean isVisible() {
		// Visibility 2 means visible; setVisible writes 1 for hidden.
		return m_Annotation.getVisibility() ==  2;
	}
	
	public void setVisible(boolean visible) {
		m_Annotation.setVisibility(visible?  2 : 1);
	}

	/**
	 * If Surface Overlay Id has been changed (due to deletion of original surface overlay),
	 * update the references to the new Id
	 * 
	 * @param surfIdFixMap
	 * @return True if changes were made, false otherwise.
	 */
	public boolean updateSurfaceReferences(HashMap<Integer, Integer> surfIdFixMap) {
		boolean updated = false;

		// Set reference to Surface in Annotation
		int annotationSurfId = m_Annotation.getSurfaceOverlayID();
		// Ids of 0 are skipped; only ids present in the map are rewritten, and each rewrite sets
		// the return flag.
		if (annotationSurfId != 0 && surfIdFixMap.containsKey(annotationSurfId) ) {
			int newSurfId = surfIdFixMap.get(annotationSurfId).intValue();
			m_Annotation.setSurfaceOverlayID(newSurfId);
			updated = true;
			
		}
		
		// Set reference to surface in AnnotationVertices
		if (m_Vertices != null) {
			// Each vertex's own overlay id is remapped the same way.
			for (AnnotationVertex vertex: m_Vertices) {
				int annoVerticeSurfId = vertex.getSurfaceOverlayID();
				if (annoVerticeSurfId != 0 && surfIdFixMap.containsKey(annoVerticeSurfId) ) {
					int newSurfId = surfIdFixMap.get(annoVerticeSurfId).intValue();
					vertex.setSurfaceOverlayID(newSurfId);
					updated = true;
				}

			}

		}
		
		return updated;
	}
	
	public String toStringShort() {
		String str = new String("CANN ID:" + this.getAnnotationID() + " NUMBER:" + this.getAnnotationNumber() + " TYPE:" + this.getType()
				+ " STATUS:" + this.getStatus() + " IMAGEID:" + this.getAnnotation().getImageID());

		// getChildren and the no-argument getMeasurementTextAnnotations create empty lists when
		// missing, so these null checks never trigger and the call adds empty lists as a side
		// effect.
		int childCount = (this.getChildren() == null ? 0 : this.getChildren().size());
		int measTextCount = (this.getMeasurementTextAnnotations() == null ? 0 : this.getMeasurementTextAnnotations().size());
		int vertexCount = (this.getVertices() == null ? 0 : this.getVertices().size());
		
		str += "child: " + childCount + " measTextAnnos:" + measTextCount + " vertCount:" + vertexCount;
		str += " updatedDate: " + this.getAnnotation().getUpdatedDate() + " updatedTime: " + this.getAnnotation().getUpdatedTime();
	    str += " isDirty:" + this.isDirty() + " isStoredToDB:" + this.isStoredToDB();
	    
	    return str;

	}
	
	public boolean isActive() {
		int status = getStatus();
		// Status 1 and 2 count as active; setDeleted writes 3.
		boolean bActive = (status == 1 || status == 2);
		return  bActive;
	}

	public Rectangle2D getTextRect() {
		return m_TextRect;
	}

	public boolean isPolyLine() {
		return m_PolyLine;
	}

	public void setPolyLine(boolean polyLine) {
		m_PolyLine = polyLine;
	}


	private void makeRullerShapes(double scale, double calibScale)
	{
		// Draws a one- or two-vertex length or calibration measurement as ruler shapes and creates
		// the matching labels.
		boolean finished = true;
		
		if (calibScale < 0) //anyway incorrect values in use
			calibScale = 1;
		double totalLength = 0.0;
		
		if (m_Vertices == null)
		{
			makeLineShape();
			
			return;
		}
		
		int n = 0;

		int size = m_Vertices.size();
		if (size < 1)
			return;
		
		// From makeShapes m_PolyLine is already false here, so the delegation happens when there
		// are more than two vertices.
		if (m_PolyLine || m_Vertices.size() > 2) { //Draw as poly line
			this.makePolylineShapes(scale, calibScale);
			return;
		}
		
		// With two vertices and an unfinished drawing, the array has two slots but only the loop's
		// segment is filled, because the rubber-band branch below needs fewer than two vertices;
		// the second slot stays null.
		if (m_X2 > 0 || m_Y2 > 0) {  //Not finished yet
			finished = false;
				} else
			size--;
		// Unlike the polyline builder, lengths and labels are also produced for TYPE_CALIB_LENGTH.
		Shape[]	shapes = new Shape[size];
		if ((getType() == CAnnotation.TYPE_MEASURE_LENGTH || getType() == CAnnotation.TYPE_CALIB_LENGTH) && (m_Lengths == null || m_Lengths.length < size))
			m_Lengths = new double[size];
		if (getType() == CAnnotation.TYPE_MEASURE_LENGTH || getType() == CAnnotation.TYPE_CALIB_LENGTH || getType() == CAnnotation.TYPE_MEASURE_ANGLE) {
			if (m_Annotation.getAnnotationID() !=0) {
			}
			//If this does not yet exist make an empty one
			if (m_MeasurementTextList == null) {
				m_MeasurementTextList  = new LinkedList<CAnnotation>();
			}else if (m_MeasurementTextList!=null) {
				m_MeasurementTextList.clear();  //just in case has changed
			}
		}
		double x2 = 0, y2=0;
		
		Iterator<AnnotationVertex>	it = m_Vertices.iterator();
		AnnotationVertex	vertex;
		
		vertex = it.next();
		double x1 = vertex.getX();
		double y1 = vertex.getY();
		while (it.hasNext())
		{
			
			vertex = it.next();
			x2 = vertex.getX();
			y2 = vertex.getY();

			if (m_Lengths != null) {
				m_Lengths[n] =  distance(x1, y1, x2, y2) * calibScale;
				totalLength += m_Lengths[n];
				if (m_MeasurementTextList != null) {
					
					CAnnotation cann = getMeasurementAnnotation(x1,y1,x2,y2, m_Lengths[n], false, n);
					m_MeasurementTextList.add(cann);
				}
			}

	        // Each ruler gets screen coordinates plus the type, color and calibration of this
	        // measurement.
	        RullerShape ruller = new RullerShape(scale * x1, scale * y1, scale * x2, scale * y2);
	        ruller.setType(getType());
	        ruller.setColor(getColor());
	        ruller.setCalib(calibScale);
	        shapes[n] = ruller; 
		
			n++;

			x1 = x2;
			y1 = y2;
		}
		// With one vertex the ruler runs from it to the rubber-band end; no color is set on this
		// ruler.
		if (finished == false && m_Vertices.size() < 2) {
			if (m_Lengths != null) {
				x2 = m_Annotation.getX2();
				y2 = m_Annotation.getY2();
				m_Lengths[n] =  distance(x1, y1, x2, y2) * calibScale;
				totalLength += m_Lengths[n];
				if (m_MeasurementTextList != null) {
					CAnnotation cann = getMeasurementAnnotation(x1,y1,x2,y2, m_Lengths[n], false, n);
					m_MeasurementTextList.add(cann);
				}
			}
			RullerShape ruller = new RullerShape(scale * x1, scale * y1, m_X2, m_Y2);
	        ruller.setType(getType());
	        ruller.setCalib(calibScale);
	        shapes[n++] = ruller; 
			
		}
		
		// With at most two vertices here, the total label appears only for two vertices while
		// still drawing.
		if (getType() == CAnnotation.TYPE_MEASURE_LENGTH && 	m_MeasurementTextList != null && totalLength > 0) {
			if (m_Vertices.size() > 2 || (m_Vertices.size() > 1 && finished == false)) {
				CAnnotation cann = getMeasurementAnnotation(x2,y2,x2,y2, totalLength, true, n);
				m_MeasurementTextList.add(cann);
			}
		}
		
		if (getType() == CAnnotation.TYPE_MEASURE_ANGLE && 	m_MeasurementTextList != null) {
			if (m_Vertices.size() > 1) {  
				double angle = getAngle();
				if (angle > - 1) {
					CAnnotation cann = getAngleAnnotation(angle);
					m_MeasurementTextList.add(cann);
				}
			}
		}
		
	    m_Shapes= shapes;
		
	}

}
