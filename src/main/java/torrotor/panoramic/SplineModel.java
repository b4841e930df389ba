package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.RxBranchGroup;
import torrotor.ui.CubeOrientation;

import sellemex.math.RxVector3;
import sellemex.spline.SplineFactory;
import sellemex.tools.PointProjection;
import sellemex.types_3d.NerveShape;
import sellemex.types_3d.RotationMatrix;

/**
 * Spline model holds control points, interpolated coordinates, cached 2D projections, color and the 3D shape
 */
public class SplineModel {
	public static final int ALL = 0;
	public static final int PANORAMIC = 1;
	public static final int SECTIONAL = 2;

	// lista odseka premice, ki jo spline opisuje
	private LinkedList<Point3d> m_CtrlPoints = null;

	// spline 2D projekcije v slikovnih ravninah axialne, koronarne ali saggitalne smeri
	protected HashMap<String, HashMap<String, Spline2D>> m_2DCaches = new HashMap<String, HashMap<String, Spline2D>>();

	// 3D koordinate interpolirane krivulje
	private Point3d[] m_Coordinates;

	// linijski stil in debelina posamezne 2D krivulje
	private BasicStroke m_Stroke;

	// velikost slikovne tocke v milimetrih
	private double m_PixelSize;

	// marker props
	private float m_Diameter_mm;
	private Color m_Color;
	private int m_Id;
	private String m_Name;
	private int m_XSize = 0;
	private int m_YSize = 0;
	private int m_ZSize = 0;
	private boolean m_LimitCheck = false; // preverja, ce so tocke znotraj meja slike
	private boolean m_EndoNerve = false; // je pretpostavljeni iztek endodontskega zivca
	private double m_Length = 0.0;

	// collision related
	private Vector<Integer> m_CollideWith = new Vector<Integer>();
	private boolean m_CollisionDetected = false;
	private final boolean DEBUG = false;

	// 3D data
	private NerveShape m_NerveShape = null;
	protected RxBranchGroup m_BranchGroup;

	/**
	 * Konstruktor z oznako endodontskega zivca; debelina crte se izracuna iz premera
	 * 
	 * @param id
	 * @param diameter
	 * @param color
	 * @param pixelSize
	 * @param limitCheck
	 * @param endoNerve
	 */
	public SplineModel(int id, float diameter, Color color, double pixelSize, boolean limitCheck, boolean endoNerve) {
		m_CtrlPoints = new LinkedList<Point3d>();
		m_PixelSize = pixelSize;
		m_Diameter_mm = diameter;
		m_LimitCheck = limitCheck;
		m_EndoNerve = endoNerve;
		// The line width is in pixels: a 2 mm diameter at 0.4 mm per pixel gives 5.
		m_Stroke = new BasicStroke((float) (diameter / pixelSize), BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
		m_Color = color;
		m_Id = id;
		m_Name = "";
	}

	/**
	 * Konstruktor s podano debelino crte
	 * 
	 * @param id
	 * @param diameter
	 * @param color
	 * @param pixelSize
	 * @param limitCheck
	 * @param stroke
	 */
	public SplineModel(int id, float diameter, Color color, double pixelSize, boolean limitCheck, float stroke) {
		m_CtrlPoints = new LinkedList<Point3d>();
		m_PixelSize = pixelSize;
		m_Diameter_mm = diameter;
		m_LimitCheck = limitCheck;
		// This constructor leaves m_EndoNerve false.
		m_Stroke = new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
		m_Color = color;
		m_Id = id;
		m_Name = "";
	}

	public NerveShape getNerveShape() {
		return m_NerveShape;
	}

	public void setDataDimensions(int xSize, int ySize, int zSize) {
		m_XSize = xSize;
		m_YSize = ySize;
		m_ZSize = zSize;
	}

	public double getLength() {
		return m_Length;
	}

	public void setLength(double l) {
		m_Length = l;
	}

	public void calculateLength() {
		Point3d[] spline = getSplineAsPoints(null);
		double cumulativeLength = 0.0;
		for (int i = 0; i < spline.length - 1; i++) {
			cumulativeLength += spline[i + 1].distance(spline[i]);
		}
		// The length is summed in voxel units and scaled to millimetres. A polyline 50 long with
		// pixel size 0.4 gives 20.0.
		setLength(cumulativeLength * m_PixelSize);
	}

	public boolean isEndoNerve() {
		return m_EndoNerve;
	}

	/**
	 * Store nerve control points to the double array
	 * 
	 * @return
	 */
	public double[] ctrlPntsToArray() {

		// fill the control points to the double array
		double[] nerveCtrlPnts = new double[3 * m_CtrlPoints.size()];
		for (int i = 0; i < m_CtrlPoints.size(); i++) {
			Point3d point = m_CtrlPoints.get(i);
			nerveCtrlPnts[i * 3] = point.x;
			nerveCtrlPnts[i * 3 + 1] = point.y;
			nerveCtrlPnts[i * 3 + 2] = point.z;
		}

		return nerveCtrlPnts;
	}

	/**
	 * @return the controlPoints
	 */
	public LinkedList<Point3d> getCtrlPoints() {
		return m_CtrlPoints;
	}

	public int getCtrlPointCount() {
		return m_CtrlPoints.size();
	}

	/**
	 * Control points in the rotated geometry
	 * 
	 * @param orient
	 * @return
	 */
	public LinkedList<Point3d> getRotatedCtrlPoints(CubeOrientation orient) {
		// correct rotation if oblique has been set
		if ((orient != null) && (orient.rotationSet())) {
			LinkedList<Point3d> m_RotatedCtrlPoints = orient.getRotationMatrix().unrotatePoints(m_CtrlPoints);
			return m_RotatedCtrlPoints;
		} else {
			// Only this branch returns a deep copy that callers may change freely.
			LinkedList<Point3d> m_RotatedCtrlPoints = copy(m_CtrlPoints);
			return m_RotatedCtrlPoints;
		}
	}

	/**
	 * Interpolated coordinates in the rotated geometry
	 * 
	 * @param orient
	 * @return
	 */
	public Point3d[] getRotatedCoordinates(CubeOrientation orient) {
		// correct rotation if oblique has been set
		if ((orient != null) && (orient.rotationSet())) {
			Point3d[] m_RotatedCoordinates = orient.getRotationMatrix().unrotatePnts(m_Coordinates);
			return m_RotatedCoordinates;
		} else {
			// Array clone is shallow, so the returned array shares its Point3d objects with
			// m_Coordinates. m_Coordinates must already have been computed by
			// calculateCoordinates.
			Point3d[] m_RotatedCoordinates = m_Coordinates.clone();
			return m_RotatedCoordinates;
		}
	}

	/**
	 * @return the m_Coordinates
	 */
	public Point3d[] getCoordinates() {
		return m_Coordinates;
	}

	/**
	 * Premik toocke
	 * 
	 * @param point
	 * @param index
	 * @param movement -> 1: premakni tocko, 0: premakni celoten zivec
	 */
	public void move(Point3d point, int index, int movement) {
		// Any movement value other than 0 or 1 changes nothing.
		if (movement == 1) {
			m_CtrlPoints.get(index).x = point.x;
			m_CtrlPoints.get(index).y = point.y;
			m_CtrlPoints.get(index).z = point.z;
			calculateCoordinates();

		} else if (movement == 0) {
			// With index -1, point is a delta that is subtracted. Note that move(Point3d) adds its
			// delta.
			double diffX = point.x;
			double diffY = point.y;
			double diffZ = point.z;

			if (index != -1) {
				// With an index, the whole nerve shifts so that control point index lands exactly
				// on point. For example, x = 10 and point.x = 12 gives diffX = -2, so every x
				// grows by 2.
				diffX = m_CtrlPoints.get(index).x - point.x;
				diffY = m_CtrlPoints.get(index).y - point.y;
				diffZ = m_CtrlPoints.get(index).z - point.z;
			}

			for (int i = 0; i < m_CtrlPoints.size(); i++) {
				m_CtrlPoints.get(i).x -= diffX;
				m_CtrlPoints.get(i).y -= diffY;
				m_CtrlPoints.get(i).z -= diffZ;
			}
			calculateCoordinates();
		}
	}

	/**
	 * Premik spline objekta v 3D
	 * 
	 * @param point
	 */
	public void move(Point3d point) {
		for (int i = 0; i < m_CtrlPoints.size(); i++) {
			m_CtrlPoints.get(i).x += point.x;
			m_CtrlPoints.get(i).y += point.y;
			m_CtrlPoints.get(i).z += point.z;
		}
		calculateCoordinates();
	}

	/**
	 * Premik toocke, sosednji tocki se premakneta za tretjino premika
	 * 
	 * @param point
	 * @param index
	 * @param movement -> 1: premakni tocko, 0: premakni celoten zivec
	 */
	public void moveFlexy(Point3d point, int index, int movement) {
		if (movement == 1) {
			// tocka krivulje bo premaknjena za dx in dy
			double dx = point.x - m_CtrlPoints.get(index).x;
			double dy = point.y - m_CtrlPoints.get(index).y;
			double dz = point.z - m_CtrlPoints.get(index).z;

			// postavi pozicijo
			m_CtrlPoints.get(index).x = point.x;
			m_CtrlPoints.get(index).y = point.y;
			m_CtrlPoints.get(index).z = point.z;

			// premakni se levega soseda
			if (index > 1) {
				m_CtrlPoints.get(index - 1).x += dx / 3;
				m_CtrlPoints.get(index - 1).y += dy / 3;
				m_CtrlPoints.get(index - 1).z += dz / 3;
			}

			// premakni se desnega soseda
			if (index < m_CtrlPoints.size() - 1) {
				// A drag of (9, 0, 0) moves each dragged neighbour by (3, 0, 0).
				m_CtrlPoints.get(index + 1).x += dx / 3;
				m_CtrlPoints.get(index + 1).y += dy / 3;
				m_CtrlPoints.get(index + 1).z += dz / 3;
			}
			calculateCoordinates();

		} else if (movement == 0) {
			double diffX = point.x;
			double diffY = point.y;
			double diffZ = point.z;
			if (index != -1) {
				diffX = m_CtrlPoints.get(index).x - point.x;
				diffY = m_CtrlPoints.get(index).y - point.y;
				diffZ = m_CtrlPoints.get(index).z - point.z;
			}
			for (int i = 0; i < m_CtrlPoints.size(); i++) {
				m_CtrlPoints.get(i).x -= diffX;
				m_CtrlPoints.get(i).y -= diffY;
				m_CtrlPoints.get(i).z -= diffZ;
			}
			calculateCoordinates();
		}

	}

	/**
	 * Test, ce je tocka v mejah slike
	 * 
	 * @param point
	 * @return
	 */
	private boolean pointInLimits(Point3d point) {
		boolean inLimits = true;
		// The bounds include the size itself. Before setDataDimensions all sizes are 0, so with
		// limit checking only the origin passes.
		if ((point.x < 0) || (point.x > m_XSize)) {
			inLimits = false;
		}
		if ((point.y < 0) || (point.y > m_YSize)) {
			inLimits = false;
		}
		if ((point.z < 0) || (point.z > m_ZSize)) {
			inLimits = false;
		}
		return inLimits;
	}

	/**
	 * Dodaj tocko krivulje (tudi 3D)
	 * 
	 * @param point
	 * @return
	 */
	public boolean add(Point3d point) {
		if (m_LimitCheck && !pointInLimits(point)) {
			return false;
		} else {
			// dodaj tocko, ce jo seznam se ne vsebuje
			if (!m_CtrlPoints.contains(point)) {
				m_CtrlPoints.add(point);
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the number of control points
	 */
	public int getCtrlPointCnt() {
		return m_CtrlPoints.size();
	}

	/**
	 * Izracunaj in interpoliraj koordinate 3D splina
	 */
	public void calculateCoordinates() {
		// With fewer than 2 control points the coordinates become an empty array rather than null.
		if (m_CtrlPoints.size() > 1) {
			double[] nervePoints = SplineFactory.createCatmullRom(ctrlPntsToArray(), 30);

			// copy spline points to vector, to avoid duplicates
			Vector<Point3d> vec = new Vector<Point3d>();
			int cnt = 0;

			for (int i = 0; i < nervePoints.length; i += 3) {
				double x = nervePoints[i];
				double y = nervePoints[i + 1];
				double z = nervePoints[i + 2];

				Point3d pnt = new Point3d(x, y, z);

				// Point3d equality compares values, so repeated samples from the spline are
				// dropped. Order of first occurrence is kept.
				if (!vec.contains(pnt)) {
					vec.add(pnt);
					cnt++;
				}

			}
			m_Coordinates = new Point3d[vec.size()];
			vec.toArray(m_Coordinates);
		} else {
			m_Coordinates = new Point3d[0];
		}
		// Every 2D projection and the 3D shape derive from the coordinates, so both caches are
		// dropped after each recalculation.
		emptyAllCache();
		empty3DCache();
	}

	/**
	 * Interpoliraj 3D koordinate
	 * 
	 * @param orient
	 * @return
	 */
	public Point3d[] getSplineAsPoints(CubeOrientation orient) {
		// preverim max distanco kontrolnih tock
		Point3d prevPnt = m_CtrlPoints.getFirst();
		double maxDist = 0;
		double dist = 0;
		for (int i = 1; i < m_CtrlPoints.size(); i++) {
			Point3d pnt = m_CtrlPoints.get(i);
			dist = prevPnt.distance(pnt);
			if (dist > maxDist) {
				maxDist = dist;
			}
			prevPnt = pnt;
		}

		// The sample count follows the longest control-point gap. A maximum gap of 12.3 gives 24.
		// The result is not stored in m_Coordinates.
		double[] nervePoints = SplineFactory.createCatmullRom(ctrlPntsToArray(), (int) (2 * maxDist));

		// copy spline points to vector, to avoid duplicates
		Vector<Point3d> vec = new Vector<Point3d>();
		int cnt = 0;

		for (int i = 0; i < nervePoints.length; i += 3) {
			double x = nervePoints[i];
			double y = nervePoints[i + 1];
			double z = nervePoints[i + 2];

			Point3d pnt = new Point3d(x, y, z);

			if (!vec.contains(pnt)) {
				vec.add(pnt);
				cnt++;
			}

		}
		Point3d[] coordinates = new Point3d[vec.size()];
		vec.toArray(coordinates);

		// correct rotation if oblique has been set
		if ((orient != null) && (orient.rotationSet())) {
			coordinates = orient.getRotationMatrix().unrotatePnts(coordinates);
			return coordinates;
		} else {
			return coordinates;
		}
	}

	/**
	 * Shrani v cache
	 * 
	 * @param moduleKey
	 * @param key
	 * @param imp2D
	 */
	protected void addProjection(String moduleKey, String key, Spline2D imp2D) {
		// The cache has two levels: module key, then slice key, then projection.
		if (!m_2DCaches.containsKey(moduleKey)) {
			HashMap<String, Spline2D> cache = new HashMap<String, Spline2D>();
			cache.put(key, imp2D);
			m_2DCaches.put(moduleKey, cache);
		} else {
			m_2DCaches.get(moduleKey).put(key, imp2D);
		}
	}

	/**
	 * Preberi projekcijo iz cache-a
	 * 
	 * @param moduleKey
	 * @param key
	 * @return
	 */
	protected Spline2D getProjection(String moduleKey, String key) {
		if (m_2DCaches.containsKey(moduleKey)) {
			return m_2DCaches.get(moduleKey).get(key);
		}
		return null;
	}

	/**
	 * Izprazni cache za nov izris
	 */
	public void emptyAllCache() {
		m_2DCaches.clear();
	}

	/**
	 * Izprazni samo cache podanega modula
	 * 
	 * @param moduleKey
	 */
	public void emptyCache(String moduleKey) {
		m_2DCaches.remove(moduleKey);
	}

	/**
	 * Izprazni cache explorerja (X, Y, Z)
	 */
	public void emptyExplorerCache() {
		m_2DCaches.remove("X");
		m_2DCaches.remove("Y");
		m_2DCaches.remove("Z");
	}

	/**
	 * Izprazni cache kirurgije (SX, SY, SZ)
	 */
	public void emptySurgeryCache() {
		m_2DCaches.remove("SX");
		m_2DCaches.remove("SY");
		m_2DCaches.remove("SZ");
	}

	/**
	 * Izprazni panoramske, presecne in TMJ cache, explorerjevi ostanejo
	 */
	public void emptyButExplorerCache() {
		m_2DCaches.remove("PA");
		m_2DCaches.remove("PS");
		m_2DCaches.remove("PP");
		m_2DCaches.remove("CA");
		m_2DCaches.remove("CP");
		m_2DCaches.remove("CC");
		m_2DCaches.remove("TA");
		m_2DCaches.remove("PAR");
		m_2DCaches.remove("CR");
		m_2DCaches.remove("PAL");
		m_2DCaches.remove("CL");
	}

	/**
	 * Izprazni vse TMJ cache-e
	 */
	public void emptyTMJCrossSecCache() {
		m_2DCaches.remove("PAR");
		m_2DCaches.remove("CR");
		m_2DCaches.remove("PAL");
		m_2DCaches.remove("CL");
	}

	/**
	 * Empties 3D cache, necessary on color, diameter or control point changes.
	 */
	public void empty3DCache() {
		m_NerveShape = null;
		// The group is detached before the reference is dropped, so the old shape does not stay in
		// the scene.
		if (m_BranchGroup != null) {
			m_BranchGroup.detachParent();
		}
		m_BranchGroup = null;
	}

	/**
	 * 3D branch group
	 * 
	 * @return
	 */
	public RxBranchGroup getBranchGroup() {
		// A nerve with fewer than two control points has no 3D shape.
		if (getCtrlPointCount() < 2) {
			return null;
		}
		if (m_BranchGroup == null) {
			LinkedList<Point3d> ctrlPnts = getCtrlPoints();
			m_NerveShape = new NerveShape(ctrlPnts, m_PixelSize, (float) (getDiameter_mm() / m_PixelSize), getColor(), m_PixelSize, m_ZSize);
			m_BranchGroup = new RxBranchGroup();
			m_BranchGroup.setName(String.valueOf(m_Id));
			// Java 3D accepts capabilities only before compile, and ALLOW_DETACH lets empty3DCache
			// detach the group while it is live.
			m_BranchGroup.setCapability(javax.media.j3d.BranchGroup.ALLOW_DETACH);
			m_BranchGroup.addChild(m_NerveShape.getShape());
			m_BranchGroup.compile();
		}
		return m_BranchGroup;
	}

	/**
	 * povozi lastnosti vseh 2D projekcij splina
	 */
	protected void update2DCache() {
		// The stroke is always rebuilt from diameter and pixel size, which replaces a stroke given
		// to the second constructor. Cached projections are restyled in place, not recomputed.
		m_Stroke = new BasicStroke(((float) (m_Diameter_mm / m_PixelSize)), BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);

		for (HashMap<String, Spline2D> cache : m_2DCaches.values()) {
			Iterator<Spline2D> iter = cache.values().iterator();
			while (iter.hasNext()) {
				Spline2D shape = iter.next();
				shape.setColor(m_Color);
				shape.setStroke(m_Stroke);
			}
		}
	}

	/**
	 * Dodaj ID zivca s katerim je v kolizji
	 * 
	 * @param id
	 */
	public void setCollideWith(int id) {
		// Duplicate ids are ignored. The flag stays true until emptyCollisionCache.
		if (!m_CollideWith.contains(id)) {
			m_CollideWith.add(new Integer(id));
			m_CollisionDetected = true;
		}
	}

	/**
	 * Izprazni kolizije
	 */
	public void emptyCollisionCache() {
		m_CollideWith.removeAllElements();
		m_CollisionDetected = false;
	}

	/**
	 * Preveri, ce je prislo do kolizije tega zivca z drugime
	 * 
	 * @return
	 */
	public boolean isCollisionDetected() {
		return m_CollisionDetected;
	}

	/**
	 * Kljuc cache-a iz rezine in debeline
	 * 
	 * @param slice
	 * @param thickness
	 * @return
	 */
	public String makeKey(int slice, int thickness) {
		// For example, slice 42 and thickness 3 give "42-3".
		String key = String.format("%d-%d", slice, thickness);

		return key;
	}

	/**
	 * Preberi koordinate zanke in jih pretvori v 2D tocke
	 * 
	 * @param orient
	 * @param moduleKey
	 * @param slice
	 * @param thickness
	 * @return
	 */
	public Spline2D getAxial2DProjection(CubeOrientation orient, String moduleKey, int slice, int thickness) {
		String key = makeKey(slice, thickness);

		// check cache for duplicate
		Spline2D nerve2D = getProjection(moduleKey, key);

		// The key holds only slice and thickness, not the orientation. When the orientation
		// changes, the module cache has to be emptied or an older projection is returned.
		if (nerve2D == null) {
			// prepare control points or return x and y coordinates if object has rotation
			Vector<PointProjection> projections = new Vector<PointProjection>();
			LinkedList<Point3d> rotatedCtrlPoints = getRotatedCtrlPoints(orient);
			Point3d[] rotatedCoordinates = getRotatedCoordinates(orient);

			// All control points are projected, whatever the slice.
			for (int i = 0; i < rotatedCtrlPoints.size(); i++) {
				Point3d ctrlPnt = rotatedCtrlPoints.get(i);
				PointProjection projection = new PointProjection(i, 8, PointProjection.CIRCLE, 10);
				projection.set(ctrlPnt.x, ctrlPnt.y, ctrlPnt.z);
				projection.setVisible(true);
				projections.add(projection);
			}

			nerve2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck, this);
			nerve2D.setDataDimensions(m_XSize, m_YSize, -1);
			nerve2D.setCtrlPoints(projections);

			if (rotatedCtrlPoints.size() > 1) {
				// The slab is open and at least 1 deep. With slice 50 and thickness 3, points with
				// z strictly between 47 and 53 are drawn.
				double maxDistance = thickness; // modul thickness

				if (maxDistance < 1.0) {
					maxDistance = 1.0;
				}

				int prevIndex = 0;
				boolean snapped = true;

				for (int i = 0; i < rotatedCoordinates.length; i++) {
					Point3d pnt = rotatedCoordinates[i];
					if (Math.abs(pnt.z - slice) < maxDistance) {
						nerve2D.addPoint((float) pnt.x, (float) pnt.y);
						if (thickness > 0) {
							float dist = (float) Math.abs(pnt.z - slice);
							nerve2D.addPoint3D((int) pnt.x, (int) pnt.y, dist);
						}
						snapped = false;
						prevIndex = i;
					}
					// ne dodajaj v krivulje tock, ki so daleč od točk na med rezino in debelino
					// and the difference in distance of the dataset point in the list is too great
					else {
						// After a drawn point, more than 6 consecutive coordinates outside the
						// slab add one null, which breaks the curve. snapped stops further nulls
						// until the curve re-enters.
						if (!snapped && (prevIndex > 0) && ((i - prevIndex) > 6)) {
							nerve2D.addPoint(null);
							if (thickness > 0) {
								nerve2D.addPoint3D(null);
							}
							snapped = true;
						}
					}

				}
			}

			if (thickness > 0) {
				nerve2D.getMinDistValues(thickness);
			}

			addProjection(moduleKey, key, nerve2D);
		}

		return nerve2D;
	}

	/**
	 * Projekcija brez kontrolnih tock na ravnino podane smeri; vrne null, ce ravnina ne seka krivulje
	 * 
	 * @param orient
	 * @param dir
	 * @param slice
	 * @param thickness
	 * @param nerveDiameterMm
	 * @return
	 */
	public Spline2D getUncontrollablePlane2DProjection(CubeOrientation orient, Object dir, int slice, double thickness, float nerveDiameterMm) {
		// preberi obrnjene koordinate
		Point3d[] rotatedCoords;
		// With a non-null orient, the direction's own matrix is always applied, whether or not a
		// rotation was set.
		if (orient == null) {
			rotatedCoords = getRotatedCoordinates(orient);
		} else {
			// rotate coordinates with the rotation matrix of the given direction
			rotatedCoords = orient.getRotationMatrix(dir).unrotatePnts(m_Coordinates);
		}

		// preveri distanco tocke od debeline rezine
		double maxDistance = 4.0 * Math.max(nerveDiameterMm, thickness * m_PixelSize_mm);

		Spline2D nerve2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck, this);

		boolean cutByPlane = false;
		// dir is compared by identity, so it must be one of the CubeOrientation DIR constants.
		// Anything else returns null.
		if (dir == CubeOrientation.DIR_X) {
			nerve2D.setDataDimensions(m_YSize, m_ZSize, -1);
			int prevIndex = 0;
			boolean snapped = true;

			for (int i = 0; i < rotatedCoords.length; i++) {
				Point3d pnt = rotatedCoords[i];
				if (Math.abs(pnt.x - slice) < maxDistance) {
					nerve2D.addPoint((float) pnt.y, (float) pnt.z);
					nerve2D.addPoint3D((float) pnt.y, (float) pnt.z, (float) Math.abs(pnt.x - slice));
					snapped = false;
					prevIndex = i;
					cutByPlane = true;
				}
				// ne dodajaj v krivulje tock, ki so daleč od točk na med rezino in debelino
				// and the difference in distance of the dataset point in the list is too great
				else if (!snapped && (prevIndex > 0) && ((i - prevIndex) > 6)) {
					nerve2D.addPoint(null);
					nerve2D.addPoint3D(null);
					snapped = true;
				}

			}
		} else if (dir == CubeOrientation.DIR_Y) {
			nerve2D.setDataDimensions(m_XSize, m_ZSize, -1);
			int prevIndex = 0;
			boolean snapped = true;

			for (int i = 0; i < rotatedCoords.length; i++) {
				Point3d pnt = rotatedCoords[i];
				if (Math.abs(pnt.y - slice) < maxDistance) {
					nerve2D.addPoint((float) pnt.x, (float) pnt.z);
					nerve2D.addPoint3D((float) pnt.x, (float) pnt.z, (float) Math.abs(pnt.y - slice));
					snapped = false;
					prevIndex = i;
					cutByPlane = true;
				}
				// ne dodajaj v krivulje tock, ki so daleč od točk na med rezino in debelino
				// and the difference in distance of the dataset point in the list is too great
				else if (!snapped && (prevIndex > 0) && ((i - prevIndex) > 6)) {
					nerve2D.addPoint(null);
					nerve2D.addPoint3D(null);
					snapped = true;
				}

			}
		} else if (dir == CubeOrientation.DIR_Z) {
			nerve2D.setDataDimensions(m_XSize, m_YSize, -1);
			int prevIndex = 0;
			boolean snapped = true;

			for (int i = 0; i < rotatedCoords.length; i++) {
				Point3d pnt = rotatedCoords[i];
				if (Math.abs(pnt.z - slice) < maxDistance) {
					nerve2D.addPoint((float) pnt.x, (float) pnt.y);
					nerve2D.addPoint3D((float) pnt.x, (float) pnt.y, (float) Math.abs(pnt.z - slice));
					snapped = false;
					prevIndex = i;
					cutByPlane = true;
				}
				// ne dodajaj v krivulje tock, ki so daleč od točk na med rezino in debelino
				// and the difference in distance of the dataset point in the list is too great
				else if (!snapped && (prevIndex > 0) && ((i - prevIndex) > 6)) {
					nerve2D.addPoint(null);
					nerve2D.addPoint3D(null);
					snapped = true;
				}

			}
		} else {
			return null;
		}

		// The result is null when no coordinate came within maxDistance of the slice. This
		// projection is never cached.
		if (!cutByPlane) {
			nerve2D = null;
		}

		if (nerve2D != null) {
			nerve2D.getMinDistValues(125.0F);
		}

		return nerve2D;
	}

	/**
	 * Preberi koordinate zanke in jih pretvori v 2D tocke ravnine direktne rotacije
	 * 
	 * @param corner
	 * @param rotX
	 * @param rotY
	 * @param rotZ
	 * @param width
	 * @param height
	 * @param slice
	 * @return
	 */
	public Spline2D getPlane2DProjection(RxVector3 corner, RxVector3 rotX, RxVector3 rotY, RxVector3 rotZ, int width, int height, int slice) {
		Spline2D nerveH2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck, this);
		nerveH2D.setDataDimensions(m_XSize, m_YSize, -1);

		if (m_CtrlPoints.size() > 1) {
			RotationMatrix rotMatrix = new RotationMatrix(new Vector3d(corner.x, corner.y, corner.z));
			rotMatrix.setRotation(new Vector3d(rotX.x, rotX.y, rotX.z), new Vector3d(rotY.x, rotY.y, rotY.z), new Vector3d(rotZ.x, rotZ.y, rotZ.z),
					new Vector3d(corner.x, corner.y, corner.z));
			Point3d[] rotatedCoords = rotMatrix.unrotatePnts(m_Coordinates);

			// Adding 0.5 before the int cast rounds half up for non-negative values. With corner.x
			// 100 and width 51, the window is 75..126.
			int minX = (int) (corner.x - 0.5 * width + 0.5);
			int maxX = (int) (corner.x + 0.5 * width + 0.5);
			int minY = (int) (corner.y - 0.5 * height + 0.5);
			int maxY = (int) (corner.y + 0.5 * height + 0.5);
			int z = (int) corner.z + slice;

			// The depth tolerance is half the diameter, but at least 1.
			double maxDistance = (double) (m_Diameter_mm / 2.0F);
			if (maxDistance < 1.0) {
				maxDistance = 1.0;
			}

			int prevIndex = 0;
			boolean snapped = true;

			for (int i = 0; i < rotatedCoords.length; i++) {
				Point3d pnt = rotatedCoords[i];
				int x = (int) pnt.x;
				int y = (int) pnt.y;
				if ((x >= minX) && (x <= maxX) && (y >= minY) && (y <= maxY)) {
					if (Math.abs(pnt.z - z) < maxDistance) {
						// Points are stored relative to the window corner. Coordinates outside the
						// window are skipped without adding a gap.
						nerveH2D.addPoint(x - minX, y - minY);
						snapped = false;
						prevIndex = i;
					}
					// ne dodajaj v krivulje tock, ki so daleč od točk na med rezino in debelino
					// and the difference in distance of the dataset point in the list is too great
					else if (!snapped && (prevIndex > 0) && ((i - prevIndex) > 6)) {
						nerveH2D.addPoint(null);
						nerveH2D.addPoint3D(null);
						snapped = true;
					}
				}
			}
		}
		return nerveH2D;
	}

	/**
	 * Projekcija na panoramsko krivuljo
	 * 
	 * @param orient
	 * @param moduleKey
	 * @param index
	 * @param nonrotPanoramicCurve
	 * @param panThickness
	 * @return
	 */
	public Spline2D getPanoramic2DProjection2(CubeOrientation orient, String moduleKey, int index, ArrayList<RxVector3[]> nonrotPanoramicCurve, int panThickness) {
		int panIndex = 0;
		String key = makeKey(index, panThickness);
		double minDist = 1.0; // minimum distance from controll point to panoramic line
		double diamDist = (double) (m_Diameter_mm / 2.0F);
		// maxDist is the larger of (panThickness + diameter)/2, diameter/2 and minDist. With
		// thickness 10 and diameter 2 it is 6.0.
		double maxDist = (double) ((panThickness + m_Diameter_mm) / 2.0F);
		if (diamDist > maxDist) {
			maxDist = diamDist;
		}
		if (minDist > maxDist) {
			maxDist = minDist;
		}

		// check cache for duplicate
		Spline2D nerve2D = getProjection(moduleKey, key);

		if (nerve2D == null) {
			// the panoramic curve is used as the x-axis, so only the x and y
			// coordinates of the nerve are compared with it

			nerve2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck, this);
			nerve2D.setTranslationEnabled(false);
			nerve2D.setDataDimensions(nonrotPanoramicCurve.size(), m_ZSize, -1);

			if (m_CtrlPoints.size() > 1) {
				// rotate the nerve coordinates and drop z
				Point3d[] rotatedCoordinates = getRotatedCoordinates(orient);
				RxVector3[] nerveCoords = new RxVector3[rotatedCoordinates.length];
				for (panIndex = 0; panIndex < rotatedCoordinates.length; panIndex++) {
					nerveCoords[panIndex] = new RxVector3(rotatedCoordinates[panIndex].x, rotatedCoordinates[panIndex].y, 0.0);
				}

				RxVector3 corner = new RxVector3();
				RxVector3 uw = new RxVector3();
				int prevIndex = 0;
				boolean snapped = false;
				for (int nerveIndex = 0; nerveIndex < nerveCoords.length; nerveIndex++) {
					RxVector3 pnt = nerveCoords[nerveIndex];
					for (panIndex = 0; panIndex < nonrotPanoramicCurve.size(); panIndex++) {
						RxVector3[] pntVec = nonrotPanoramicCurve.get(panIndex);
						corner = pntVec[0];
						// distance from the panoramic curve point to the nerve point
						RxVector3 uwVec = pnt.sub(corner);
						double d = uwVec.len();

						// In this variant, points within minDist store the unsigned distance.
						if (d < minDist) {
							nerve2D.addPoint(panIndex, (float) rotatedCoordinates[nerveIndex].z);
							prevIndex = nerveIndex;
							snapped = false;
							nerve2D.addPoint3D(panIndex, (float) rotatedCoordinates[nerveIndex].z, (float) d);
							break;
						} else {
							uw = pntVec[1];
							uw = uw.sub(corner);
							uw = uw.scale(1 / uw.len());
							uwVec = uwVec.scale(1 / d);
							double dprod = uwVec.dot(uw);
							// A nerve point farther than minDist is matched only when it lies
							// along the curve direction at this sample: |cos| > 0.995, within
							// about 5.7 degrees. The first matching panoramic index wins because
							// of the break.
							if ((dprod > 0.995) || (dprod < -0.995)) {
								if (d <= maxDist) {
									double fact = d;
									// The distance is signed. It is negative when the nerve point
									// lies toward pntVec[1] from pntVec[0].
									if (dprod > 0) {
										fact = -d;
									}
									nerve2D.addPoint(panIndex, (float) rotatedCoordinates[nerveIndex].z);
									nerve2D.addPoint3D(panIndex, (float) rotatedCoordinates[nerveIndex].z, (float) fact);
									prevIndex = nerveIndex;
									snapped = false;
									break;
								} else {
									// A gap null is only added when the point is aligned with the
									// curve but beyond maxDist, and only once per gap.
									if (!snapped && (prevIndex > 0) && ((nerveIndex - prevIndex) > 6)) {
										nerve2D.addPoint(null);
										nerve2D.addPoint3D(null);
										snapped = true;
									}
								}
							}
						}
					}
				}
			}
			nerve2D.getMinDistValues(panThickness);
			addProjection(moduleKey, key, nerve2D);
		}
		return nerve2D;
	}

	/**
	 * Projekcija na panoramsko krivuljo
	 * 
	 * @param orient
	 * @param moduleKey
	 * @param index
	 * @param nonrotPanoramicCurve
	 * @param panThickness
	 * @return
	 */
	public Spline2D getPanoramic2DProjection3(CubeOrientation orient, String moduleKey, int index, ArrayList<RxVector3[]> nonrotPanoramicCurve, int panThickness) {
		int panIndex = 0;
		String key = makeKey(index, panThickness);
		double minDist = 1.0; // minimum distance from controll point to panoramic line
		double diamDist = (double) (m_Diameter_mm / 2.0F);
		double maxDist = (double) ((panThickness + m_Diameter_mm) / 2.0F);
		if (diamDist > maxDist) {
			maxDist = diamDist;
		}
		if (minDist > maxDist) {
			maxDist = minDist;
		}

		// check cache for duplicate
		Spline2D nerve2D = getProjection(moduleKey, key);

		if (nerve2D == null) {
			// the panoramic curve is used as the x-axis, so only the x and y
			// coordinates of the nerve are compared with it

			nerve2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck, this);
			nerve2D.setTranslationEnabled(false);
			nerve2D.setDataDimensions(nonrotPanoramicCurve.size(), m_ZSize, -1);

			if (m_CtrlPoints.size() > 1) {
				// rotate the nerve coordinates and drop z
				Point3d[] rotatedCoordinates = getRotatedCoordinates(orient);
				RxVector3[] nerveCoords = new RxVector3[rotatedCoordinates.length];
				for (panIndex = 0; panIndex < rotatedCoordinates.length; panIndex++) {
					nerveCoords[panIndex] = new RxVector3(rotatedCoordinates[panIndex].x, rotatedCoordinates[panIndex].y, 0.0);
				}

				RxVector3 corner = new RxVector3();
				RxVector3 uw = new RxVector3();
				int prevIndex = 0;
				boolean snapped = true;
				for (int nerveIndex = 0; nerveIndex < nerveCoords.length; nerveIndex++) {
					RxVector3 pnt = nerveCoords[nerveIndex];
					for (panIndex = 0; panIndex < nonrotPanoramicCurve.size(); panIndex++) {
						RxVector3[] pntVec = nonrotPanoramicCurve.get(panIndex);
						corner = pntVec[0];
						// distance from the panoramic curve point to the nerve point
						RxVector3 uwVec = pnt.sub(corner);
						double d = uwVec.len();

						// In this variant, both the near and the aligned case store the signed
						// distance.
						if (d < maxDist) {
							if (d < minDist) {
								uw = pntVec[1];
								uw = uw.sub(corner);
								uw = uw.scale(1 / uw.len());
								uwVec = uwVec.scale(1 / d);
								double dprod = uwVec.dot(uw);
								double fact = d;
								if (dprod > 0) {
									fact = -d;
								}
								nerve2D.addPoint(panIndex, (float) rotatedCoordinates[nerveIndex].z);
								nerve2D.addPoint3D(panIndex, (float) rotatedCoordinates[nerveIndex].z, (float) fact);
								prevIndex = nerveIndex;
								snapped = false;
								break;
							} else {
								uw = pntVec[1];
								uw = uw.sub(corner);
								uw = uw.scale(1 / uw.len());
								uwVec = uwVec.scale(1 / d);
								double dprod = uwVec.dot(uw);
								if ((dprod > 0.995) || (dprod < -0.995)) {
									double fact = d;
									if (dprod > 0) {
										fact = -d;
									}
									nerve2D.addPoint(panIndex, (float) rotatedCoordinates[nerveIndex].z);
									nerve2D.addPoint3D(panIndex, (float) rotatedCoordinates[nerveIndex].z, (float) fact);
									prevIndex = nerveIndex;
									snapped = false;
									break;
								}
							}
						}
						// ne dodajaj v krivulje tock, ki so daleč od točk na med rezino in debelino
						// and the difference in distance of the dataset point in the list is too great
						else if (!snapped && (prevIndex > 0) && ((nerveIndex - prevIndex) > 6)) {
							nerve2D.addPoint(null);
							nerve2D.addPoint3D(null);
							snapped = true;
						}
					}
				}
			}
			nerve2D.getMinDistValues(panThickness);
			addProjection(moduleKey, key, nerve2D);
		}
		return nerve2D;
	}

	/**
	 * Projekcija na panoramsko krivuljo, brez izracuna najmanjsih razdalj
	 * 
	 * @param orient
	 * @param moduleKey
	 * @param index
	 * @param nonrotPanoramicCurve
	 * @param panThickness
	 * @return
	 */
	public Spline2D getPanoramic2DProjection(CubeOrientation orient, String moduleKey, int index, ArrayList<RxVector3[]> nonrotPanoramicCurve, int panThickness) {
		int panIndex = 0;
		String key = makeKey(index, panThickness);
		double minDist = 1.0; // minimum distance from controll point to panoramic line
		double diamDist = (double) (m_Diameter_mm / 2.0F);
		double maxDist = (double) ((panThickness + m_Diameter_mm) / 2.0F);
		if (diamDist > maxDist) {
			maxDist = diamDist;
		}
		if (minDist > maxDist) {
			maxDist = minDist;
		}

		// check cache for duplicate
		Spline2D nerve2D = getProjection(moduleKey, key);
		if (nerve2D == null) {
			// the panoramic curve is used as the x-axis, so only the x and y
			// coordinates of the nerve are compared with it

			nerve2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck, this);
			nerve2D.setTranslationEnabled(false);
			nerve2D.setDataDimensions(nonrotPanoramicCurve.size(), m_ZSize, -1);

			if (m_CtrlPoints.size() > 1) {
				// rotate the nerve coordinates and drop z
				Point3d[] rotatedCoordinates = getRotatedCoordinates(orient);
				RxVector3[] nerveCoords = new RxVector3[rotatedCoordinates.length];
				for (panIndex = 0; panIndex < rotatedCoordinates.length; panIndex++) {
					nerveCoords[panIndex] = new RxVector3(rotatedCoordinates[panIndex].x, rotatedCoordinates[panIndex].y, 0.0);
				}

				RxVector3 corner = new RxVector3();
				RxVector3 uw = new RxVector3();
				int prevIndex = 0;
				boolean snapped = true;
				for (int nerveIndex = 0; nerveIndex < nerveCoords.length; nerveIndex++) {
					RxVector3 pnt = nerveCoords[nerveIndex];
					for (panIndex = 0; panIndex < nonrotPanoramicCurve.size(); panIndex++) {
						RxVector3[] pntVec = nonrotPanoramicCurve.get(panIndex);
						corner = pntVec[0];
						// distance from the panoramic curve point to the nerve point
						RxVector3 uwVec = pnt.sub(corner);
						double d = uwVec.len();

						if (d < maxDist) {
							if (d < minDist) {
								nerve2D.addPoint(panIndex, (float) rotatedCoordinates[nerveIndex].z);
								prevIndex = nerveIndex;
								snapped = false;
								uwVec = uwVec.scale(1 / d);
								double dprod = uwVec.dot(uw);
								double fact = d;
								if (dprod > 0) {
									fact = -d;
								}
								nerve2D.addPoint3D(panIndex, (float) rotatedCoordinates[nerveIndex].z, (float) fact);
								break;
							} else {
								uw = pntVec[1];
								uw = uw.sub(corner);
								uw = uw.scale(1 / uw.len());
								uwVec = uwVec.scale(1 / d);
								double dprod = uwVec.dot(uw);
								if ((dprod > 0.995) || (dprod < -0.995)) {
									nerve2D.addPoint(panIndex, (float) rotatedCoordinates[nerveIndex].z);
									prevIndex = nerveIndex;
									snapped = false;
									// signed distance, negative in the direction of the curve
									double fact = d;
									if (dprod > 0) {
										fact = -d;
									}
									nerve2D.addPoint3D(panIndex, (float) rotatedCoordinates[nerveIndex].z, (float) fact);
									break;
								}
							}
						}
						// ne dodajaj v krivulje tock, ki so daleč od točk na med rezino in debelino
						// and the difference in distance of the dataset point in the list is too great
						else if (!snapped && (prevIndex > 0) && ((nerveIndex - prevIndex) > 6)) {
							nerve2D.addPoint(null);
							snapped = true;
							nerve2D.addPoint3D(null);
						}
					}
				}
			}

			addProjection(moduleKey, key, nerve2D);
		}

		return nerve2D;
	}

	/**
	 * Projekcija na presecno ravnino
	 * 
	 * @param orient
	 * @param moduleKey
	 * @param index
	 * @param corner
	 * @param uw
	 * @param width
	 * @param thicknessMm
	 * @return
	 */
	public Spline2D getCrossSection2DProjection(CubeOrientation orient, String moduleKey, int index, RxVector3 corner, RxVector3 uw, int width, double thicknessMm) {
		boolean storeItem = true;
		// The cache key is built from corner and uw only, so index has no effect on caching.
		String key = corner.toString() + uw.toString();

		// check cache for duplicate
		Spline2D nerve2D = getProjection(moduleKey, key);
		if (nerve2D == null) {
			nerve2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck, this);
			nerve2D.setDataDimensions(width, m_ZSize, -1);

			if (m_CtrlPoints.size() > 1) {
				double x1 = corner.x;
				double y1 = corner.y;
				RxVector3 tmpVec = corner.add(uw.scale(width));
				double x2 = tmpVec.x;
				double y2 = tmpVec.y;
				double dx21 = x2 - x1;
				double dy21 = y2 - y1;

				Point3d[] rotatedCoordinates = getRotatedCoordinates(orient);
				// normal is uw turned 90 degrees in the xy plane, so dist is the in-plane distance
				// of a nerve point from the section line.
				RxVector3 normal = new RxVector3(-uw.y, uw.x, 0);
				normal.normalize();

				// preveri, ali so koordinate zanke preblizu preseka (ali pa v ravnini)
				float nerveDiaMm = 1.0f;
				if (nerve2D.getParentSpline() != null) {
					nerveDiaMm = nerve2D.getParentSpline().getDiameter_mm();
				}
				// Points farther than 4 times the larger of diameter and thickness become a null,
				// one per point.
				double maxDistance = 4.0 * Math.max(nerveDiaMm, thicknessMm);

				// The loop starts at 1, so coordinate 0 never appears in this projection.
				for (int j = 1; j < rotatedCoordinates.length; j++) {
					Point3d pnt4 = rotatedCoordinates[j];
					RxVector3 toPnt = new RxVector3(pnt4.x - corner.x, pnt4.y - corner.y, 0.0);
					double dist = Math.abs(toPnt.dot(normal));
					if (dist > maxDistance) {
						nerve2D.addPoint(null);
						if (storeItem) {
							nerve2D.addPoint3D(null);
						}
					} else {
						// projection along the section width
						double projX = toPnt.dot(uw);
						nerve2D.addPoint((float) projX, (float) pnt4.z);
						if (storeItem) {
							nerve2D.addPoint3D((float) projX, (float) pnt4.z, (float) (dist));
						}
					}
				}
			}

			if (storeItem) {
				addProjection(moduleKey, key, nerve2D);
			}
		}
		return nerve2D;
	}

	/**
	 * Projekcija na presecno ravnino direktne rotacije
	 * 
	 * @param corner
	 * @param rotX
	 * @param rotY
	 * @param rotZ
	 * @param unitW
	 * @param width
	 * @param height
	 * @return
	 */
	public Spline2D getCrossSection2DProjection(RxVector3 corner, RxVector3 rotX, RxVector3 rotY, RxVector3 rotZ, RxVector3 unitW, int width, int height) {
		Spline2D nerve2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck, this);
		nerve2D.setDataDimensions(width, m_ZSize, -1);

		if (m_CtrlPoints.size() > 1) {
			RotationMatrix rotMatrix = new RotationMatrix(new Vector3d(corner.x, corner.y, corner.z));
			rotMatrix.setRotation(new Vector3d(rotX.x, rotX.y, rotX.z), new Vector3d(rotY.x, rotY.y, rotY.z), new Vector3d(rotZ.x, rotZ.y, rotZ.z),
					new Vector3d(corner.x, corner.y, corner.z));
			Point3d[] rotatedCoords = rotMatrix.unrotatePnts(m_Coordinates);

			RxVector3 unitH = new RxVector3(0.0, 0.0, 1.0);
			// The section starts half a width back along unitW and height/8 below corner. With
			// height 80, the z window runs from corner.z - 10 to corner.z + 70.
			RxVector3 scorner = corner.add(unitW.scale(-0.5 * width)).add(unitH.scale(height * -0.125));
			// line-line intersection of the nerve segments with the section line
			double x1 = scorner.x;
			double y1 = scorner.y;
			RxVector3 tmpVec = scorner.add(unitW.scale(width));
			double x2 = tmpVec.x;
			double y2 = tmpVec.y;
			double dx21 = x2 - x1;
			double dy21 = y2 - y1;

			int prevIndex = 0;
			Point3d pnt3 = rotatedCoords[0];

			for (int j = 1; j < rotatedCoords.length; j++) {
				Point3d pnt4 = rotatedCoords[j];
				float z = (float) pnt4.z;
				if ((z >= scorner.z) && (z <= (scorner.z + height))) {
					double dx43 = pnt4.x - pnt3.x;
					double dy43 = pnt4.y - pnt3.y;

					double denom = dy43 * dx21 - dx43 * dy21;
					// Truncating to int treats any |denom| < 1 as parallel. For example, a denom
					// of 0.9 takes the parallel branch.
					if ((int) denom == 0) {
						// the lines are parallel
						double dx13 = x1 - pnt3.x;
						double dy13 = y1 - pnt3.y;
						double nom1 = dx43 * dy13 - dy43 * dx13;
						double nom2 = dx21 * dy13 - dy21 * dx13;
						// Lines count as coincident when both cross products are within 0.5.
						if ((Math.abs(nom1) < 0.5) && (Math.abs(nom2) < 0.5)) {
							// they are coincident
							// x is returned as distance from the section start
							double x = Math.sqrt(dx13 * dx13 + dy13 * dy13);
							nerve2D.addPoint((float) x, (float) (pnt4.z - scorner.z));
							nerve2D.addPoint((float) x, (float) (pnt4.z - scorner.z));
							prevIndex = j;
						} else {
							// Unlike the other projections, there is no snapped flag here, so
							// every coordinate more than 10 past the last hit adds another null.
							if ((j - prevIndex) > 10) {
								// break the curve where the points are far from the section
								nerve2D.addPoint(null);
							}
						}
					} else {
						// the lines are not parallel
						double dx13 = x1 - pnt3.x;
						double dy13 = y1 - pnt3.y;
						double nom1 = dx43 * dy13 - dy43 * dx13;
						// ua is the parameter along the section line and ub the parameter along
						// the nerve segment. Only a crossing inside both segments, 0..1 each, is
						// drawn.
						double ua = nom1 / denom;

						if ((ua >= 0.0) && (ua <= 1.0)) {
							double nom2 = dx21 * dy13 - dy21 * dx13;
							double ub = nom2 / denom;

							if ((ub >= 0.0) && (ub <= 1.0)) {
								// pnt5 izračunamo na kateri višini na premici se nahaja
								double x = x1 + ua * (x2 - x1);
								double y = y1 + ua * (y2 - y1);

								// x is returned as distance from the section start
								double dx = x1 - x;
								double dy = y1 - y;
								// This distance equals ua times the section length. With width 100
								// and a unit unitW, ua = 0.3 gives x = 30.
								x = Math.sqrt(dx * dx + dy * dy);

								nerve2D.addPoint((float) x, (float) (pnt4.z - scorner.z));
								nerve2D.addPoint((float) x, (float) (pnt4.z - scorner.z));

								prevIndex = j;
							} else {
								if ((j - prevIndex) > 10) {
									// break the curve where the points are far from the section
									nerve2D.addPoint(null);
								}
							}
						} else {
							if ((j - prevIndex) > 10) {
								// break the curve where the points are far from the section
								nerve2D.addPoint(null);
							}
						}
					}
					// pnt3 only advances for coordinates inside the z window, so a segment can
					// bridge coordinates that were skipped.
					pnt3 = pnt4;
				}
			}
		}
		return nerve2D;
	}

	/**
	 * Pridobi ID zivca
	 * 
	 * @return the m_Id
	 */
	public int getId() {
		return m_Id;
	}

	public Color getColor() {
		return m_Color;
	}

	public void setCtrlPoints(LinkedList<Point3d> ctrls) {
		// The list is taken over without copying, and the coordinates are recomputed from it.
		m_CtrlPoints = ctrls;
		calculateCoordinates();
	}

	public void setColor(Color newColor) {
		// An equal colour returns early, so caches are kept. Otherwise the 2D projections are
		// restyled and the 3D shape is rebuilt lazily by getBranchGroup.
		if (m_Color.equals(newColor)) {
			return;
		}
		// povozi barvo
		m_Color = newColor;

		// update cache
		update2DCache();

		// izbrisi 3D marker
		empty3DCache();
	}

	public void setDiameter(float diameter) {
		// This is an exact float comparison. Any other value restrokes every projection and drops
		// the 3D shape.
		if (m_Diameter_mm == diameter) {
			return;
		}
		// povozi diameter
		m_Diameter_mm = diameter;

		// povozi lastnosti vseh projekcij
		update2DCache();

		// izbrisi 3D mrezo
		empty3DCache();
	}

	/**
	 * Diameter is in millimeters
	 * 
	 * @return
	 */
	public float getDiameter_mm() {
		return m_Diameter_mm;
	}

	/**
	 * @param name
	 * @return true, if the name was changed
	 */
	public boolean setName(String name) {
		// A null name is refused and leaves the name unchanged.
		if (name == null) {
			return false;
		}
		if (!m_Name.equals(name)) {
			m_Name = name;
			return true;
		} else {
			return false;
		}
	}

	public String getName() {
		return m_Name;
	}

	/**
	 * Deep copy of the points
	 * 
	 * @param points
	 * @return
	 */
	public LinkedList<Point3d> copy(LinkedList<Point3d> points) {
		LinkedList<Point3d> cpoints = new LinkedList<Point3d>();
		for (Point3d p : points) {
			cpoints.add(new Point3d(p.x, p.y, p.z));
		}
		return cpoints;
	}

	/**
	 * @return true, if both models have equal control points
	 */
	public boolean pointsEquals(SplineModel model) {

		boolean theSame = true;

		// if the number of control points is not the same, return false
		if (getCtrlPointCnt() != model.getCtrlPointCnt()) {
			theSame = false;
		}

		if (theSame) {

			// get control points of both models
			double[] ctrl1 = ctrlPntsToArray();
			double[] ctrl2 = model.ctrlPntsToArray();

			// compare oder coordinate point by coordinate point
			for (int i = 0; i < ctrl1.length; i++) {
				// Coordinates are compared exactly, with no tolerance.
				if (ctrl1[i] != ctrl2[i]) {
					theSame = false;
					break;
				}
			}
		}

		return theSame;
	}

	/*
	 * Režim urejanja panoramičnega načrta
	 */
	double m_PanoramaEditpointMinDist = 2.0;
	double m_ZoomFactor = 1.0;
	double m_PixelSize_mm = 0.4;
	private final double SPLINE_CONTROL_POINTS_MINDIST = 5;

	/**
	 * Izracunaj najmanjso razdaljo v 2D za urejanje kontrolnih tock
	 * 
	 * @return
	 */
	double getMinDistThreshold() {
		// The 2 mm edit radius is converted to pixels. At zoom 1 and 0.4 mm it is 5, and at zoom 2
		// it is 2.5.
		double dist = m_PanoramaEditpointMinDist / m_ZoomFactor / m_PixelSize_mm;
		return dist;
	}

	public Point getPoint2D(Point3d pnt) {
		return new Point((int) pnt.x, (int) pnt.y);
	}

	/**
	 * 
	 * @param pixelSize
	 * @param zoomFactor
	 *            Vhodni parameter je velikost slikovne tocke in razmerje povečave ali pomanjsave pri prikazu.
	 */
	public void setPixelSize(double pixelSize, double zoomFactor) {
		// This sets m_PixelSize_mm, which is separate from m_PixelSize. m_PixelSize is fixed by
		// the constructor and used for the stroke and length.
		m_PixelSize_mm = pixelSize;
		m_ZoomFactor = zoomFactor;
	}

	/**
	 * Izračun evklidske razdalje v dveh dimenzijah
	 * 
	 * @param p1
	 * @param p2
	 * @return
	 */
	public final double distance2D(Point3d p1, Point3d p2) {
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Urejanje kontrolnih točk
	 * 
	 * @param pnt
	 * @param e
	 * @return
	 */
	public boolean editControlPoint(Point3d pnt, UserActionAdapter e) {
		int minDistIndex = -1;
		double dist = Double.MAX_VALUE;
		double d2l = 0;

		if (m_LimitCheck && !pointInLimits(pnt)) {
			return false;
		}

		// The first point is taken as given, with no distance checks, and the list object stays
		// the same.
		if (m_CtrlPoints.size() == 0) {
			m_CtrlPoints.add(pnt);
			return true;
		}

		double minDist = getMinDistThreshold();

		// check if we are at any line segment or at any control point
		// process only, if shift is pressed
		if (e.isShiftDown()) {
			// iterate over all controlPoints to ckeck the distance
			// in image coordinates and find the nearest neighbour
			for (int i = 0; i < m_CtrlPoints.size(); i++) {

				Point3d p1 = m_CtrlPoints.get(i);
				Point3d p2 = ((i + 1) < m_CtrlPoints.size()) ? m_CtrlPoints.get(i + 1) : p1;
				d2l = PanoramicFit.Point2LineDist(getPoint2D(p1), getPoint2D(p2), getPoint2D(pnt));

				double pntDist = distance2D(pnt, p1);
				double pnt1Dist = distance2D(pnt, p2);

				// check if the point p1 is nearest to point
				if (pntDist < minDist) {
					// Clicking with Shift within the threshold of a control point removes that
					// point, but only while more than two remain. Coordinates are not recalculated
					// here.
					if (m_CtrlPoints.size() > 2) {
						// remove control point p1 immediately from list
						m_CtrlPoints.remove(p1);
						return true;
					}
				}

				// Uses <=, so on equal distances the later segment wins.
				if (d2l <= dist) {
					dist = d2l;
					minDistIndex = i;
				}
			}

			// varuj situacijo, ko pripnem na zadnjo tocko
			if ((minDistIndex > -1) && (minDistIndex < m_CtrlPoints.size())) {

				Point3d p2 = m_CtrlPoints.get(minDistIndex);
				Point3d p1 = (minDistIndex > 0) ? m_CtrlPoints.get(minDistIndex - 1) : p2;
				Point3d p3 = ((minDistIndex + 1) < m_CtrlPoints.size()) ? m_CtrlPoints.get(minDistIndex + 1) : p2;

				double d1 = PanoramicFit.Point2LineDist(getPoint2D(p1), getPoint2D(p2), getPoint2D(pnt));
				double d2 = PanoramicFit.Point2LineDist(getPoint2D(p2), getPoint2D(p3), getPoint2D(pnt));

				// Moves the insertion index one up when the segment after p2 is at least as close
				// as the segment before it. Otherwise it moves one down, but never below 0, and a
				// tie at index 0 stays at 0. If the index moves past the last point, the check
				// below fails and the point is appended.
				if ((d2 == d1 && minDistIndex <= 0) || !(d2 <= d1)) {
					if (minDistIndex > 0)
						minDistIndex--;
				} else {
					minDistIndex++;
				}
			}
		}

		if ((minDistIndex > -1) && (minDistIndex < m_CtrlPoints.size())) {

			Point3d p1 = m_CtrlPoints.get(minDistIndex);

			// A point closer than 5 to the chosen control point, measured in 3D, is not inserted.
			// The method still returns true.
			if (p1.distance(pnt) > 5) {
				LinkedList<Point3d> points = new LinkedList<Point3d>();
				if (minDistIndex == 0) {
					points.add(pnt);
				} else {
					points.addAll(m_CtrlPoints.subList(0, minDistIndex));
					points.add(pnt);
				}
				points.addAll(m_CtrlPoints.subList(minDistIndex, m_CtrlPoints.size()));
				// The list is replaced by a new one here, so a list obtained earlier from
				// getCtrlPoints no longer follows the model after an insert. The points themselves
				// are still shared.
				m_CtrlPoints = (LinkedList<Point3d>) points.clone();
			}

		} else {
			// Without Shift, minDistIndex stays -1, so a new point is only appended when it is
			// more than 5 from the last control point.
			if (m_CtrlPoints.isEmpty() || m_CtrlPoints.getLast().distance(pnt) > 5) {
				m_CtrlPoints.add(pnt);
			}
		}

		// The method returns true even when no point was added or inserted. The caller has to call
		// calculateCoordinates afterwards.
		System.out.format("editControlPoint: added m_SplineCtrlPoints (%d, %d)\n", (int) pnt.x, (int) pnt.y);
		return true;
	}

	/**
	 * Get a 2D points from 3D control points
	 * 
	 * @return
	 */
	public LinkedList<Point> getCtrlPoints2D() {
		LinkedList<Point> points = new LinkedList<Point>();

		for (Point3d ctrlPnt : m_CtrlPoints) {
			points.add(new Point((int) ctrlPnt.x, (int) ctrlPnt.y));
		}

		return points;
	}

	/**
	 * Remove the control point at specified index 
	 * @param attachedPointIndex
	 * @return if the point was successfully removed from the list 
	 */
	public boolean removeControlPoint(int attachedPointIndex) {
		if( (attachedPointIndex > -1) && (attachedPointIndex < m_CtrlPoints.size())) {
			// No coordinates are recalculated here. An index out of range returns false and leaves
			// the list unchanged.
			m_CtrlPoints.remove(attachedPointIndex);
			return true;
		}
		return false;
	}
}
