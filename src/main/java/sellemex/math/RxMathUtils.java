/*
 * Geometry helpers for a volume viewer: they cut 3D objects with planes, test cylinders for
 * proximity, and build or convert frames, rotations and point orders. All methods are static, and
 * the only shared state is the thread pool, which is created lazily. The plane cuts come in four
 * forms: a sampled ellipsoid outline inside a box, a cube polygon chained from triangle segments,
 * a cylinder outline sorted into three strips, and a mesh cut. The mesh cut bins triangles into a
 * grid of boxes, which can be cached, scans the plane on worker threads and joins the segments
 * into a GeneralPath. The cylinder collision test runs a crude distance filter, then head-plane
 * tests, then sampling of points along the axes.
 */
package sellemex.math;

import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicIntegerArray;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import ralradex.tools.RxLogWriter;

import sellemex.tools.RxMeshTools;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;

public class RxMathUtils {
	/**
	 * Created on the first mesh-cut call with one thread per available processor and reused by
	 * later calls. It runs only the triangle-binning stage; the plane scan starts its own threads.
	 */
	public static ExecutorService m_ThreadPool = null;
	/**
	 * Number of points sampled along cylinder two's axis in the cylinder-to-cylinder test: 50
	 * gives points at 0/50 through 48/50 of the axis, plus the exact far end.
	 */
	static final int DEFAULT_CHECKPOINTS_CYL = 50;
	/**
	 * Checkpoints for the public cylinder-to-object overload. The first and last samples along
	 * cylinder one are skipped, so 100 gives 98 inner points at 1/100 through 98/100 of the axis.
	 */
	static final int DEFAULT_CHECKPOINTS_NER = 100;

	/**
	 * Parallel means that every component of the cross product is within 0.005 in absolute value.
	 * The threshold is absolute, not scaled by the vector lengths. Example: (1,0,0) and
	 * (1,0.004,0) give a cross product of (0,0,0.004), so they are parallel; (1,0,0) and
	 * (1,0.01,0) give 0.01 in z, so they are not.
	 */
	public static boolean parallel(
			Vector3d vec1, 
			Vector3d vec2 )
	{
		double EPSILON = 0.005;
		Vector3d cross = new Vector3d();
		cross.cross(vec1, vec2);
		boolean parallel = true;
		double abs = Math.abs( cross.x );
		// Once one component fails, the later checks are skipped, so the result is false as soon
		// as any component exceeds EPSILON.
		if ( abs > EPSILON ) 
			parallel = false;
		abs = Math.abs( cross.y );
		if ( parallel && abs > EPSILON ) 
			parallel = false;
		abs = Math.abs(cross.z );
		if ( parallel && abs > EPSILON )
			parallel = false;
		return parallel;
	}

	/**
	 * Samples a square grid on the plane around the box centre. In each grid row it keeps at most
	 * one point on each side where the ellipsoid value lies just below or at 1, which traces the
	 * outline of the ellipsoid inscribed in the box. Left points go to the front of the list and
	 * right points to the end, so the result runs down one side and back up the other as a closed
	 * loop. Returns null for a null corner array or one without exactly 8 entries, and an empty
	 * vector when no sample qualifies.
	 */
	public static Vector<Point2d> intersectionOfPlaneAndEllipsoid(
			Matrix4d planeInBox,
			Point3d[] cubePnts )
	{
		if ( cubePnts == null || cubePnts.length != 8 )
			return null;

		Vector<Point2d> points = new Vector<Point2d>();
		// Edge lengths from corner 0 to corners 1, 3 and 5. Samples are later accepted only inside
		// [0,x) × [0,y) × [0,z) of the box frame, so corner 0 acts as the box origin.
		double x = cubePnts[0].distance( cubePnts[1] );
		double y = cubePnts[0].distance( cubePnts[3] );
		double z = cubePnts[0].distance( cubePnts[5] );
		// x, y, and z are axis of ellipse
		// half of these are semi axis
		double ha = x * 0.5;
		double hb = y * 0.5;
		double hc = z * 0.5;
		// 2d plane will go a bit over the cube
		double maxDim = Math.max( ha, hb );
		maxDim = Math.max( maxDim, hc );
		// Half-width of the sampling square: the largest semi-axis widened by sqrt 2. Example:
		// semi-axes 10, 6 and 4 give maxDim ≈ 14.14, which with step 0.5 is 57 rows by 57 columns.
		maxDim *= Math.sqrt( 2.0 );
		// squared semi axes for the ellipsoid equation
		double a = Math.pow( ha, 2 );
		// The squared semi-axes are the denominators of (dx-ha)²/a + (dy-hb)²/b + (dz-hc)²/c,
		// which is 1 on the ellipsoid surface.
		double b = Math.pow( hb, 2 );
		double c = Math.pow( hc, 2 );
		Matrix4d boxInPlane = new Matrix4d( planeInBox );
		// The copy is inverted, so planeInBox itself stays intact for the per-sample projection
		// below. The box centre mapped into plane coordinates becomes the grid origin, so the
		// square is centred on the ellipsoid.
		boxInPlane.invert();
		Point3d center = new Point3d( ha, hb, hc );
		boxInPlane.transform( center );
		// center of the box in plane coordinates
		double px = center.x;
		double py = center.y;				
		Point2d bestRight = new Point2d();
		Point2d bestLeft = new Point2d();
		double leftVal = 0;
		double rightVal = 0;
		// Every in-box sample has val ≤ 3, because each term is at most 1 inside the box, so 1000
		// serves as "no minimum yet". The same value is reset for each row.
		double minVal = 1000;
		double val = 0;
		double dx;
		double dy;
		double dz;
		double step = 0.5;
		boolean leftFound;
		boolean rightFound;
		boolean lookForRight;
		double i;
		double j;
		for ( i = -maxDim ; i < maxDim ; i += step )
		{
			leftFound = false;
			rightFound = false;
			lookForRight = false;
			leftVal = 0;
			rightVal = 0;
			minVal = 1000;
			// Each sample is the plane point (px+j, py+i, 0) mapped into the box frame with the
			// top three rows of planeInBox. Plane z is 0, so the third column never contributes.
			for ( j = -maxDim ; j < maxDim ; j += step )
			{
				// project to cube
				dx = planeInBox.m00 * ( px + j ) + planeInBox.m01 * ( py + i ) + planeInBox.m03;
				dy = planeInBox.m10 * ( px + j ) + planeInBox.m11 * ( py + i ) + planeInBox.m13;
				dz = planeInBox.m20 * ( px + j ) + planeInBox.m21 * ( py + i ) + planeInBox.m23;		
				// Samples outside the box are ignored entirely; they neither update minVal nor
				// become candidates.
				if ( dx < 0.0 || dx >= x || dy < 0.0 || dy >= y || dz < 0.0 || dz >= z )
					continue;
				val = Math.pow( dx - ha, 2 ) / a + Math.pow( dy - hb, 2 ) / b + Math.pow( dz - hc, 2 ) / c;
				// Once val stops decreasing along the row, the sweep has passed the sample nearest
				// the centre, and from then on every hit counts as the right side. Example row:
				// 1.2, 0.98, 0.5, 0.3, 0.6, 0.99 gives 0.98 as the left candidate and 0.99 as the
				// right.
				if ( val < minVal )				
					minVal = val;					
				else				
					lookForRight = true;													
				// Only values in the open band (0.95, 1.001) count as lying on the surface.
				if ( val <= 0.95 || val >= 1.001 ) // values slightly over 1 are accepted as a safety margin
					continue;
				if ( lookForRight )
				{
					// Within each side the largest qualifying value wins, which is the sample
					// closest to the outer edge of the band.
					if ( rightVal < val )
					{
						rightVal = val;
						bestRight.x = px + j;
						bestRight.y = py + i;
						rightFound = true;
					}
				}
				else
				{
					if ( leftVal < val )
					{
						leftVal = val;
						bestLeft.x = px + j;
						bestLeft.y = py + i;
						leftFound = true;
					}
				}
			}
			if ( leftFound )
			{
				// Insertion at index 0 reverses the left points, so they run from the last row
				// back to the first ahead of the right points.
				points.add( 0, new Point2d( bestLeft ) );
			}
			if ( rightFound )
			{
				points.add( new Point2d( bestRight ) );
			}
		}
		return points;
	}

	/**
	 * Cuts triangle P1P2P3 with the plane through Q with normal N. It writes the segment ends into
	 * U1 and U2 and returns 1, or returns 0 when all vertices are on one side and leaves U1 and U2
	 * untouched. A distance of exactly 0 counts as the non-negative side. Each end is the point
	 * where the signed distance changes sign along an edge. N need not be unit length, because
	 * scaling all distances does not move these points.
	 */
	public static int trianglePlaneIntersection(
			Point3f Q,        //normal point of plane 
			Vector3f N,    //normal to plane
			Point3f P1,       //Triangle point 
			Point3f P2,       //Triangle point 
			Point3f P3,       //Triangle point 
			Point3f U1,       //Intersection point (if there is one)
			Point3f U2 )
	{
		float d1 = ( P1.x - Q.x ) * N.x + ( P1.y - Q.y ) * N.y + ( P1.z - Q.z ) * N.z;
		float d2 = ( P2.x - Q.x ) * N.x + ( P2.y - Q.y ) * N.y + ( P2.z - Q.z ) * N.z;
		float d3 = ( P3.x - Q.x ) * N.x + ( P3.y - Q.y ) * N.y + ( P3.z - Q.z ) * N.z;
		boolean s1 = d1  < 0;
		boolean s2 = d2  < 0;
		boolean s3 = d3  < 0;
		if ( s2 != s1 )
		{
			// Interpolation along edge P1P2. Example: d1 = -1 and d2 = 3 give U1 = (3·P1 +
			// 1·P2)/4, a quarter of the way from P1 to P2.
			U1.x = ( d2 * P1.x - d1 * P2.x ) / ( d2 - d1 );
			U1.y = ( d2 * P1.y - d1 * P2.y ) / ( d2 - d1 );
			U1.z = ( d2 * P1.z - d1 * P2.z ) / ( d2 - d1 );
			// If P3 is on P2's side, the second crossing is on edge P1P3; otherwise P3 shares P1's
			// side and the crossing is on edge P2P3.
			if ( s1 != s3 )
			{
				U2.x = ( d1 * P3.x - d3 * P1.x ) / ( d1 - d3 );
				U2.y = ( d1 * P3.y - d3 * P1.y ) / ( d1 - d3 );
				U2.z = ( d1 * P3.z - d3 * P1.z ) / ( d1 - d3 );
			}
			else
			{
				U2.x = ( d2 * P3.x - d3 * P2.x ) / ( d2 - d3 );
				U2.y = ( d2 * P3.y - d3 * P2.y ) / ( d2 - d3 );
				U2.z = ( d2 * P3.z - d3 * P2.z ) / ( d2 - d3 );
			}

		}
		else if ( s3 != s1 )
		{
			U1.x = ( d3 * P1.x - d1 * P3.x ) / ( d3 - d1 );
			U1.y = ( d3 * P1.y - d1 * P3.y ) / ( d3 - d1 );
			U1.z = ( d3 * P1.z - d1 * P3.z ) / ( d3 - d1 );
			U2.x = ( d2 * P3.x - d3 * P2.x ) / ( d2 - d3 );
			U2.y = ( d2 * P3.y - d3 * P2.y ) / ( d2 - d3 );
			U2.z = ( d2 * P3.z - d3 * P2.z ) / ( d2 - d3 );
		}
		else
		{
			return 0;
		}
		return 1;
	}

	/**
	 * Ray-triangle test in barycentric form. u weights V1 and v weights V2, and the line misses
	 * the triangle when either is negative or when u + v exceeds 1. On a hit, Q is set to P +
	 * t·dir and the method returns true. t is not range-checked, so hits behind P are reported as
	 * well. Q is left unchanged when the method returns false.
	 */
	public static boolean lineTriangleIntersection(
			Point3f P,        //start point of segment
			Vector3f dir,    //normal to plane
			Point3f V0,       //Triangle point 
			Point3f V1,       //Triangle point 
			Point3f V2,       //Triangle point 
			Point3f Q  )
	{
		// Find vectors for two edges sharing V0
		Vector3f e1 = new Vector3f(V1.x-V0.x, V1.y-V0.y, V1.z-V0.z);
		Vector3f e2 = new Vector3f(V2.x-V0.x, V2.y-V0.y, V2.z-V0.z);
		// Begin calculating determinant - also used to calculate u parameter
		Vector3f p = new Vector3f();
		p.cross(dir, e2);
		float tmp;        
		tmp = p.dot(e1);
		// The reciprocal of the determinant p·e1 is reused to scale u, v and t.
		tmp = 1.0f / tmp;
		// Calculate distance from V0 to ray origin
		Vector3f s = new Vector3f(P.x-V0.x, P.y-V0.y, P.z-V0.z);
		// Calculate u parameter and test bound
		float u = tmp * s.dot(p);
		// u outside [0,1] puts the hit outside the triangle along the V0V1 direction.
		if ((u < 0.0) || (u > 1.0))
			return false;
		// Prepare to test v parameter
		Vector3f q = new Vector3f();
		q.cross(s, e1);
		// Calculate V parameter and test bound
		float v = tmp * dir.dot(q);
		// u + v above 1 puts the hit beyond edge V1V2.
		if ((v < 0.0) || (u + v > 1.0))
			return false;
		// t is measured in units of dir's length, so Q is correct whether or not dir is
		// normalised.
		float t = tmp * e2.dot(q);
		Q.x = P.x + t * dir.x;
		Q.y = P.y + t * dir.y;
		Q.z = P.z + t * dir.z;
		return true;
	}

	/**
	 * Reports a plane crossing between two rotation steps. If the sign of the side test differs
	 * from the previous step, it returns the plane coordinates of pntVec with y shifted by
	 * rangeMin; otherwise it returns null. Zero counts as the non-negative side, so going from
	 * -0.1 to 0 is a crossing.
	 */
	private static Point3d intersectionPoint(
			Matrix4d worldInPlane,
			float dot,
			float prevDot,
			Vector3d pntVec,
			int width,
			int rangeMin,
			int rangeMax,
			boolean debug,
			Vector2d cInPlane )	
	{
		// crossed the plane
		int height = rangeMax - rangeMin;
		Point3d pntInPlane = null;
		if ( ( dot >= 0 && prevDot < 0 ) || ( dot < 0 && prevDot >= 0 ) )
		{
			// The caller passes an already inverted matrix, so this maps world coordinates into
			// plane coordinates.
			pntInPlane = new Point3d( pntVec );
			worldInPlane.transform( pntInPlane );
			pntInPlane.y += rangeMin;
			return pntInPlane;
		}
		return null;
	}
	/**
	 * Same crossing test as intersectionPoint, but a crossing point outside the width × (rangeMax
	 * − rangeMin) rectangle is pulled onto its border. With a direction cInPlane that has both
	 * components non-zero, the point slides along that slope while one axis is clamped; otherwise
	 * each axis is clamped independently. Returns null when there is no crossing.
	 */
	private static Point3d intersectionPoint2(
			Matrix4d worldInPlane,
			float dot,
			float prevDot,
			Vector3d pntVec,
			int width,
			int rangeMin,
			int rangeMax,
			boolean debug,
			Vector2d cInPlane )
	{
		int height = rangeMax - rangeMin;
		Point3d pntInPlane = null;
		if ( ( dot >= 0 && prevDot < 0 ) || ( dot < 0 && prevDot >= 0 ) )
		{
			pntInPlane = new Point3d( pntVec );
			worldInPlane.transform( pntInPlane );
			if ( pntInPlane.x >= 0 && pntInPlane.x < width &&
					pntInPlane.y >= 0 && pntInPlane.y < height )
			{
				pntInPlane.y += rangeMin;
				return pntInPlane;
			}
			// An x component of zero would make the slope infinite, so both components must be
			// non-zero for the slope-based correction.
			if ( cInPlane.x != 0 && cInPlane.y != 0 )
			{
				double slope =  cInPlane.y / cInPlane.x;
				if ( debug )
					RxLogWriter.LOG.debug("intersectionPoint dot + prevDot " + ( dot + prevDot ) + " pntInPlane " + pntInPlane + " slope " + slope );
				double dy;
				double dx;
				// Only the first out-of-range side in this order is corrected. Example: slope 0.5
				// and point (-4, 10) give dy = -2, so the point becomes (0, 12).
				if ( pntInPlane.x < 0.0 )
				{
					dy = pntInPlane.x * slope;
					pntInPlane.y -= dy;
					pntInPlane.x = 0.0;
				}
				else if ( pntInPlane.x >= width )
				{
					// Overshoot past the last column. Example: width 100, x = 104 and slope 0.5
					// give dy = (100 − 104 − 1)·0.5 = −2.5, so y grows by 2.5 and x becomes 99.
					dy = ( width - pntInPlane.x - 1.0 ) * slope;
					pntInPlane.y -= dy;
					pntInPlane.x = width - 1;
				}
				else if ( pntInPlane.y < 0.0 )
				{
					// Below row 0, x is shifted by y × slope. Example: y = −2 and slope 0.5 give
					// dx = −1, so x grows by 1 and y becomes 0.
					dx = pntInPlane.y * slope;
					pntInPlane.x -= dx;
					pntInPlane.y = 0.0;
				}
				else if ( pntInPlane.y >= height )
				{
					dx = ( height - pntInPlane.y - 1.0 ) * slope;
					pntInPlane.x -= dx;
					pntInPlane.y = height - 1;
				}
				if ( debug )
					RxLogWriter.LOG.debug(" pntInPlane " + pntInPlane );
				pntInPlane.y += rangeMin;
			}
			else
			{
				// Without a usable slope, each axis is clamped on its own into [0, width−1] and
				// [0, height−1].
				if ( pntInPlane.x < 0 )
					pntInPlane.x = 0.0;
				if( pntInPlane.x >= width )
					pntInPlane.x = width - 1;
				if ( pntInPlane.y < 0 )
					pntInPlane.y = 0.0;
				if( pntInPlane.y >= height )
					pntInPlane.y = height - 1;
				pntInPlane.y += rangeMin;
			}
		}
		return pntInPlane;
	}

	/**
	 * Traces where a finite cylinder, with axis pnt1–pnt2 and the given radius, cuts the plane
	 * spanned from corner by unitWidth and unitHeight. Points are returned in plane coordinates
	 * with y shifted by rangeMin. A surface line is rotated about the axis; where it pierces the
	 * plane it yields a middle point (z tag 2), and where one of its ends switches side between
	 * steps that end yields an upper (tag 1) or lower (tag 3) point. Points go into three strips,
	 * which are then concatenated, reversing a strip where its tags do not follow on. Returns an
	 * empty vector if the cylinder is clear of the plane or the plane frame cannot be inverted.
	 */
	public static Vector<Point2d> intersectionOfPlaneAndCylinder(
			RxVector3 corner,
			RxVector3 unitWidth, 
			RxVector3 unitHeight,
			int width,
			int rangeMin,
			int rangeMax,
			Point3d pnt1,
			Point3d pnt2,
			double radius,
			boolean debug )
	{
		Vector<Point2d> pntStrip = new Vector<Point2d>();
		Vector3d uw = new Vector3d( unitWidth.x, unitWidth.y, unitWidth.z );
		Vector3d uh = new Vector3d( unitHeight.x, unitHeight.y, unitHeight.z );
		Vector3d cornerVec = new Vector3d( corner.x, corner.y, corner.z );
		Vector3d normal = new Vector3d();
		normal.cross( uw, uh );
		normal.normalize();
		// test if the cylinder lies completely on one side of the plane
		double dist1 = pointPlaneDistance( pnt1, normal, cornerVec );
		// Signed distances of the two axis ends. When both are beyond the radius on the same side,
		// the plane cannot reach the cylinder. Example: radius 2 with distances 3 and 5 returns
		// early; distances 3 and 1.5 continue.
		double dist2 = pointPlaneDistance( pnt2, normal, cornerVec );
		if ( dist1 > 0 && dist2 > 0 && dist1 > radius && dist2 > radius )
		{
			return pntStrip;
		}
		if ( dist1 < 0 && dist2 < 0 && dist1 < -radius && dist2 < -radius )
		{
			return pntStrip;
		}
		Vector<Vector<Point3d>> pntStrips = new Vector<Vector<Point3d>>();
		pntStrips.add( new Vector<Point3d>() ); // indexed upper
		pntStrips.add( new Vector<Point3d>() ); // indexed middle
		pntStrips.add( new Vector<Point3d>() ); // indexed lower
		// Strips are used in the order 0, 1, 2; every advance wraps from 2 back to 0.
		Vector<Point3d> currentStrip = pntStrips.firstElement();
		// The frame's x axis gives the starting radial direction and its z axis the rotation axis.
		// Because previousRandom is null, the x axis is random, so the start angle, and therefore
		// where the strips break, varies between calls.
		Vector3d[] vecs = getOrientationFromLine( pnt1, pnt2, false, null );
		// The plane offset n·corner is used below to solve for where a surface line meets the
		// plane.
		double normalDotCorner = normal.dot( cornerVec );		
		// world points to plane coordinates i.e. inverse of getPlaneInWorldTfx
		Matrix4d worldInPlane = getPlaneInWorldTfx( corner, unitWidth, unitHeight );
		// getPlaneInWorldTfx maps plane coordinates to world coordinates, so its inverse maps
		// world to plane. Parallel width and height axes give a singular matrix, and in that case
		// the empty result is returned.
		try {
			worldInPlane.invert();
		}catch (Exception e) {
			return pntStrip;
		}
		Point3d pnt1InPlane = getPointProjectionToPlane( pnt1, cornerVec, normal );
		// The axis ends are projected onto the plane and converted to plane coordinates. Their
		// difference k is the axis direction as seen in the plane.
		Point3d pnt2InPlane = getPointProjectionToPlane( pnt2, cornerVec, normal );
		worldInPlane.transform( pnt1InPlane );
		worldInPlane.transform( pnt2InPlane );
		Vector2d k = new Vector2d( pnt2InPlane.x - pnt1InPlane.x, pnt2InPlane.y - pnt1InPlane.y );
		if ( debug )
			RxLogWriter.LOG.error("pnt1InPlane " + pnt1InPlane + " pnt2InPlane " + pnt2InPlane + " k " + k );		
		// number of rotation steps around the cylinder axis
		int angleCnt = ( int ) ( Math.PI * 4.0 * radius + 0.5 );
		double angle = 2.0 * Math.PI / angleCnt;
		AxisAngle4d rotation = new AxisAngle4d( vecs[2], angle );
		Transform3D transform = new Transform3D();
		transform.setRotation( rotation );
		Vector3d surfVec = vecs[0];
		// surfVec is the frame's x vector itself, scaled to the radius and rotated in place at
		// every step, so it always holds the current radial offset.
		surfVec.scale( radius );
		float dot1;
		float dot2;		
		float prevDot1 = 0;
		float prevDot2 = 0;
		boolean first = true;
		Vector3d tmp1;
		Vector3d tmp2;
		Vector3d pnt1Vec;
		Vector3d pnt2Vec;
		Vector3d segment = new Vector3d();
		Point3d upperPnt = null;
		Point3d middlePnt = null;
		Point3d lowerPnt = null;
		double t;
		// angleCnt + 1 steps: the rotation happens before each sample, so the last sample lands
		// back on the first angle and closes the loop. End crossings need a previous step, so they
		// are skipped on the first step, though a middle point can still be produced there.
		for ( int i = 0 ; i < angleCnt + 1 ; i++ )
		{
			transform.transform( surfVec );
			pnt1Vec = new Vector3d( pnt1 );
			pnt1Vec.add( surfVec );
			pnt2Vec = new Vector3d( pnt2 );
			pnt2Vec.add( surfVec );
			// plane to line vector
			tmp1 = new Vector3d();
			// The sign of n·(corner − end) tells which side each end of the surface line is on.
			// Normalising does not change the sign and keeps the value in [-1, 1] before the float
			// cast.
			tmp1.sub( cornerVec, pnt1Vec );
			tmp1.normalize();
			dot1 = ( float ) normal.dot( tmp1 );
			tmp2 = new Vector3d();
			tmp2.sub( cornerVec, pnt2Vec );
			tmp2.normalize();
			dot2 = ( float ) normal.dot( tmp2 );
			upperPnt = null;
			middlePnt = null;
			lowerPnt = null;
			// The ends are on opposite sides, so this surface line pierces the plane and yields a
			// middle point. Its ends may also have crossed since the previous step.
			if ( ( dot1 >= 0 && dot2 < 0 ) || ( dot1 < 0 && dot2 >= 0 ) )
			{
				if ( !first )
				{
					// intersection
					upperPnt = intersectionPoint(
							worldInPlane, 
							dot1, 
							prevDot1, 
							pnt1Vec,
							width,
							rangeMin,
							rangeMax,
							debug,
							k );
					// Upper and lower points are tagged through z, which the routing below reads
					// back as an int.
					if ( upperPnt != null )
					{
						upperPnt.z = 1;
						if ( debug )
							RxLogWriter.LOG.debug("I upper pntInPlane " + upperPnt +
								" dot1 "+ dot1 + 
								" prevDot1 " + prevDot1 + 
								" dot2 " + dot2 + 
								" prevDot2 " + prevDot2 +
								" i " + i );
					}
					lowerPnt = intersectionPoint(
							worldInPlane, 
							dot2, 
							prevDot2, 
							pnt2Vec,
							width,
							rangeMin,
							rangeMax,
							debug,
							k );
					if ( lowerPnt != null )
					{
						lowerPnt.z = 3;
						if ( debug )
							RxLogWriter.LOG.debug("I lower pntInPlane " + lowerPnt +
								" dot1 "+ dot1 + 
								" prevDot1 " + prevDot1 + 
								" dot2 " + dot2 + 
								" prevDot2 " + prevDot2 +
								" i " + i );
					}
				}
				// A ray starts at pnt1Vec with unit direction toward pnt1 away from pnt2, and t
				// solves n·(p + t·s) = n·corner. Example: n·corner = 5, n·p = 2 and n·s = −0.5
				// give t = −6, a point 6 units from pnt1 toward pnt2.
				segment.sub( pnt1Vec, pnt2Vec );
				segment.normalize();
				t = ( normalDotCorner - normal.dot( pnt1Vec ) ) / normal.dot( segment );
				middlePnt = new Point3d();
				// segment is recomputed by sub before each use, so scaling it in place here does
				// not carry over to the next step.
				segment.scale( t );
				middlePnt.add( pnt1Vec, segment );
				worldInPlane.transform( middlePnt );
				middlePnt.y += rangeMin;
				middlePnt.z = 2;
				if ( debug )
					RxLogWriter.LOG.debug("I middle pntInPlane " + middlePnt +
						" dot1 "+ dot1 + 
						" prevDot1 " + prevDot1 + 
						" dot2 " + dot2 + 
						" prevDot2 " + prevDot2 +
						" i " + i );
			}
			else if ( !first )
			{
				upperPnt = intersectionPoint(
						worldInPlane, 
						dot1, 
						prevDot1, 
						pnt1Vec,
						width,
						rangeMin,
						rangeMax,
						debug,
						k );
				lowerPnt = intersectionPoint(
						worldInPlane, 
						dot2, 
						prevDot2, 
						pnt2Vec,
						width,
						rangeMin,
						rangeMax,
						debug,
						k );
				// Both ends crossed in the same step; they are tagged here and handled together in
				// the routing below.
				if ( upperPnt != null && lowerPnt != null )
				{
					upperPnt.z = 1;
					if ( debug )
						RxLogWriter.LOG.debug("II upper pntInPlane " + upperPnt +
							" dot1 "+ dot1 + 
							" prevDot1 " + prevDot1 + 
							" dot2 " + dot2 + 
							" prevDot2 " + prevDot2 +
							" i " + i );
					lowerPnt.z = 3;
					if ( debug )
						RxLogWriter.LOG.debug("II lower pntInPlane " + lowerPnt +
							" dot1 "+ dot1 + 
							" prevDot1 " + prevDot1 + 
							" dot2 " + dot2 + 
							" prevDot2 " + prevDot2 +
							" i " + i );
				}
				else
				{
					if ( upperPnt != null )
					{
						upperPnt.z = 1;
						if ( debug )
							RxLogWriter.LOG.debug("III upper pntInPlane " + upperPnt +
								" dot1 "+ dot1 + 
								" prevDot1 " + prevDot1 + 
								" dot2 " + dot2 + 
								" prevDot2 " + prevDot2 +
								" i " + i );
					}
					if ( lowerPnt != null )
					{
						lowerPnt.z = 3;
						if ( debug )
							RxLogWriter.LOG.debug("III lower pntInPlane " + lowerPnt +
								" dot1 "+ dot1 + 
								" prevDot1 " + prevDot1 + 
								" dot2 " + dot2 + 
								" prevDot2 " + prevDot2 +
								" i " + i );
					}
				}
			}

			// Routing: a lone middle point always extends the current strip.
			if ( middlePnt != null && upperPnt == null && lowerPnt == null )
			{
				// midle point 
				currentStrip.add( middlePnt );
			}
			else if ( upperPnt != null && lowerPnt != null )
			{
				// intersection occurred
				// go next index
				if ( !currentStrip.isEmpty() )
				{
					int index = pntStrips.indexOf( currentStrip );
					if ( ++index > 2 )
						index = 0;
					currentStrip = pntStrips.get( index );
				}
				currentStrip.add( upperPnt );
				currentStrip.add( lowerPnt );
				// next strip will be lower strip
				int index = pntStrips.indexOf( currentStrip );
				if ( ++index > 2 )
					index = 0;
				currentStrip = pntStrips.get( index );
			}
			else // at most one of upperPnt and lowerPnt are non null
			{
				// get correct strip
				if ( upperPnt != null )
				{
					if ( currentStrip.isEmpty() )
					{
						currentStrip.add( upperPnt );
					}
					else
					{
						int lz;
						int cz;
						if ( currentStrip.size() > 1 )
						{
							lz = ( int ) currentStrip.lastElement().z;
							cz = ( int ) upperPnt.z;
							if ( !( lz == 2 || cz == 2 ) ) // if last point was 2 we need not go to next strip
							{
								int index = pntStrips.indexOf( currentStrip );
								if ( ++index > 2 )
									index = 0;
								currentStrip = pntStrips.get( index );
							}
						}
						currentStrip.add( upperPnt );
					}
				}
				if ( lowerPnt != null )
				{
					if ( currentStrip.isEmpty() )
					{
						currentStrip.add( lowerPnt );
					}
					else
					{
						int lz;
						int cz;
						if ( currentStrip.size() > 1 )
						{
							lz = ( int ) currentStrip.lastElement().z;
							cz = ( int ) lowerPnt.z;
							if ( !( lz == 2 || cz == 2 ) ) // if last point was 2 we need not go to next strip
							{
								int index = pntStrips.indexOf( currentStrip );
								if ( ++index > 2 )
									index = 0;
								currentStrip = pntStrips.get( index );
							}
						}
						currentStrip.add( lowerPnt );
					}
				}
			}

			// This step's sides are kept for the next step's end-crossing test.
			prevDot1 = dot1;
			prevDot2 = dot2;
			first = false;
		}
		// Strips are joined in order 0, 1, 2, and empty strips are skipped.
		Vector<Point3d> stripUnited = new Vector<Point3d>();
		int j = 0;
		int a;
		int b;
		for ( Vector<Point3d> strip : pntStrips )
		{
			if ( debug )
				RxLogWriter.LOG.debug( "srip " + j );
			if ( debug )
			{
				for ( Point3d p : strip )
					RxLogWriter.LOG.debug( "p " + p );
			}			
			j++;
			if ( strip.isEmpty() )
				continue;
			if ( stripUnited.isEmpty() )
			{
				stripUnited.addAll( strip );
			}
			else
			{
				a = ( int ) stripUnited.lastElement().z;
				b = ( int ) strip.firstElement().z;
				// A strip is reversed when neither junction point is a middle point and their tags
				// differ. Example: the joined list ends with tag 1 and the strip starts with tag
				// 3, so the strip is appended last-to-first. A junction with a middle point, or
				// with equal tags, appends the strip as it is.
				if ( ! ( a == 2 || b == 2 ) && a != b )
				{
					for ( int i = ( strip.size() - 1 ) ; i > -1 ; i-- )
					{
						stripUnited.add( strip.get( i ) );
						if ( debug )
							RxLogWriter.LOG.debug( "adding turned " + strip.get( i ) );
					}
				}
				else
				{
					stripUnited.addAll( strip );					
				}
			}
		}
		if ( debug )
			RxLogWriter.LOG.debug("\nResult points ");
		Point2d pnt;
		for ( Point3d p : stripUnited )
		{
			// The z tag is dropped here; only plane x and y are returned.
			pnt = new Point2d( p.x, p.y );
			pntStrip.add( pnt );
			if ( debug )
				RxLogWriter.LOG.debug( "p " + p );
		}
		return pntStrip;
	}

	/**
	 * Cuts the 8-corner box with a plane. The box is split into 12 triangles, each triangle is cut
	 * with the plane, and the resulting segments are chained end to end into an ordered polygon.
	 * Returns null for a bad corner array, when no triangle is cut, or when the chain comes out
	 * empty.
	 */
	public static Vector<Point3d> intersectionOfPlaneAndCube(
			Point3d pntInPlane,
			Vector3d normalOfPlane,
			Point3d[] cubePnts )
	{
		if ( cubePnts == null || cubePnts.length != 8 )
			return null;
		// Twelve triangles, two per face, listed by corner index.
		Point3d[][] triangleArray = new Point3d[ 12 ][3];
		for ( int i  = 0 ; i < 12 ; i++ )
		{
			if ( i == 0 )
			{
				Point3d[] tri = {
						cubePnts[ 0 ],
						cubePnts[ 1 ],
						cubePnts[ 2 ],
				};
				triangleArray[ i ] = tri;
			}
			else if ( i == 1 )
			{
				Point3d[] tri = {
						cubePnts[ 0 ],
						cubePnts[ 3 ],
						cubePnts[ 2 ],
				};
				triangleArray[ i ] = tri;
			}
			else if ( i == 2 )
			{
				Point3d[] tri = {
						cubePnts[ 5 ],
						cubePnts[ 0 ],
						cubePnts[ 1 ],
				};
				triangleArray[ i ] = tri;
			}
			else if ( i == 3 )
			{
				Point3d[] tri = {
						cubePnts[ 1 ],
						cubePnts[ 2 ],
						cubePnts[ 7 ],
				};
				triangleArray[ i ] = tri;
			}
			else if ( i == 4 )
			{
				Point3d[] tri = {
						cubePnts[ 0 ],
						cubePnts[ 3 ],
						cubePnts[ 6 ],
				};
				triangleArray[ i ] = tri;
			}
			else if ( i == 5 )
			{
				Point3d[] tri = {
						cubePnts[ 2 ],
						cubePnts[ 3 ],
						cubePnts[ 6 ],
				};
				triangleArray[ i ] = tri;
			}
			else if ( i == 6 )
			{
				Point3d[] tri = {
						cubePnts[ 1 ],
						cubePnts[ 4 ],
						cubePnts[ 5 ],
				};
				triangleArray[ i ] = tri;
			}
			else if ( i == 7 )
			{
				Point3d[] tri = {
						cubePnts[ 0 ],
						cubePnts[ 5 ],
						cubePnts[ 6 ],
				};
				triangleArray[ i ] = tri;
			}
			else if ( i == 8 )
			{
				Point3d[] tri = {
						cubePnts[ 2 ],
						cubePnts[ 7 ],
						cubePnts[ 6 ],
				};
				triangleArray[ i ] = tri;
			}
			else if ( i == 9 )
			{
				Point3d[] tri = {
						cubePnts[ 1 ],
						cubePnts[ 4 ],
						cubePnts[ 7 ],
				};
				triangleArray[ i ] = tri;
			}
			else if ( i == 10 )
			{
				Point3d[] tri = {
						cubePnts[ 5 ],
						cubePnts[ 4 ],
						cubePnts[ 7 ],
				};
				triangleArray[ i ] = tri;
			}
			else if ( i == 11 )
			{
				Point3d[] tri = {
						cubePnts[ 5 ],
						cubePnts[ 6 ],
						cubePnts[ 7 ],
				};
				triangleArray[ i ] = tri;
			}
		}
		Vector<Point3d> intersectionPoints = new Vector<Point3d>();
		// intersection segments of each triangle with the plane
		Vector<Point3d[]> result = new Vector<Point3d[]>();
		Point3d P1;
		Point3d P2;
		Point3d P3;
		Point3d U1;
		Point3d U2;
		double d1;
		double d2;
		double d3;
		boolean s1;
		boolean s2;
		boolean s3;
		int segment1;
		int segment2;
		Point3d nextU1;
		Point3d nextU2;
		Point3d[] arr;
		for( int i = 0 ; i < triangleArray.length ; i++ )
		{
			P1 = triangleArray[ i ][ 0 ];
			P2 = triangleArray[ i ][ 1 ];
			P3 = triangleArray[ i ][ 2 ];
			U1 = null;
			U2 = null;			
			// Signed distances of the three corners. normalOfPlane need not be unit length, since
			// only signs and ratios are used.
			d1 = ( P1.x - pntInPlane.x ) * normalOfPlane.x + ( P1.y - pntInPlane.y ) * normalOfPlane.y + ( P1.z - pntInPlane.z ) * normalOfPlane.z;
			d2 = ( P2.x - pntInPlane.x ) * normalOfPlane.x + ( P2.y - pntInPlane.y ) * normalOfPlane.y + ( P2.z - pntInPlane.z ) * normalOfPlane.z;
			d3 = ( P3.x - pntInPlane.x ) * normalOfPlane.x + ( P3.y - pntInPlane.y ) * normalOfPlane.y + ( P3.z - pntInPlane.z ) * normalOfPlane.z;
			s1 = d1 < 0;
			s2 = d2 < 0;
			s3 = d3 < 0;
			segment1 = -1;
			segment2 = -1;
			if ( s2 != s1 )
			{
				U1 = new Point3d();
				U1.x = ( d2 * P1.x - d1 * P2.x ) / ( d2 - d1 );
				U1.y = ( d2 * P1.y - d1 * P2.y ) / ( d2 - d1 );
				U1.z = ( d2 * P1.z - d1 * P2.z ) / ( d2 - d1 );
				// The segment codes 12, 13 and 23 name the triangle edge each crossing lies on.
				segment1 = 12;
				if ( s1 != s3 )
				{
					U2 = new Point3d();
					U2.x = ( d1 * P3.x - d3 * P1.x ) / ( d1 - d3 );
					U2.y = ( d1 * P3.y - d3 * P1.y ) / ( d1 - d3 );
					U2.z = ( d1 * P3.z - d3 * P1.z ) / ( d1 - d3 );
					segment2 = 13;
				}
				else
				{
					U2 = new Point3d();
					U2.x = ( d2 * P3.x - d3 * P2.x ) / ( d2 - d3 );
					U2.y = ( d2 * P3.y - d3 * P2.y ) / ( d2 - d3 );
					U2.z = ( d2 * P3.z - d3 * P2.z ) / ( d2 - d3 );
					segment2 = 23;
				}
			}
			else if ( s3 != s1 )
			{
				U1 = new Point3d();
				U1.x = ( d3 * P1.x - d1 * P3.x ) / ( d3 - d1 );
				U1.y = ( d3 * P1.y - d1 * P3.y ) / ( d3 - d1 );
				U1.z = ( d3 * P1.z - d1 * P3.z ) / ( d3 - d1 );
				segment1 = 13;
				U2 = new Point3d();
				U2.x = ( d2 * P3.x - d3 * P2.x ) / ( d2 - d3 );
				U2.y = ( d2 * P3.y - d3 * P2.y ) / ( d2 - d3 );
				U2.z = ( d2 * P3.z - d3 * P2.z ) / ( d2 - d3 );
				segment2 = 23;
			}
			nextU1 = null;
			nextU2 = null;
			// Every cut triangle sets one code from each pair, so nextU1 and nextU2 are both set
			// whenever the triangle was cut and both null when it was not.
			if ( segment1 == 12 )					
				nextU1 = U1;					
			if ( segment2 == 23 )					
				nextU2 = U2;				
			if ( segment1 == 13 )					
				nextU1 = U1;					
			if ( segment2 == 13 )					
				nextU2 = U2;				
			int nullCnt = 0;
			if ( nextU1 == null )
				nullCnt++;
			if ( nextU2 == null )
				nullCnt++;
			if ( nullCnt == 0 )
			{
				Point3d[] arr2 = { 
						nextU1,
						nextU2,
				};		
				result.add( arr2 );
			}
		}
		if ( result.isEmpty() )
			return null;
		arr = null;
		boolean[] doneArray = new boolean[ result.size() ]; 
		boolean found = true;
		Point3d nextPnt = null;
		// Greedy chaining. Segment 0 seeds the chain with its first end; each pass then adds the
		// first unused segment with an end equal to nextPnt and continues from that segment's
		// other end. Segment 0 is released on the second pass so the loop can close onto it.
		// Example: segments (a,b), (b,c) and (c,a) give a, b, c, a, so a closed loop of n segments
		// yields n + 1 points.
		for ( int i = 0 ; i < result.size() ; i++ )
		{
			arr = result.get( i );
			if ( i == 0 )
			{
				P1 = arr[ 0 ];
				P2 = arr[ 1 ];
				intersectionPoints.add( P1 );
				nextPnt = P2;
				doneArray[ 0 ] = true;
			}
			if ( i == 1 )
			{
				doneArray[ 0 ] = false;
			}
			found = false;
			for ( int j = 0 ; j < result.size() ; j++ )
			{
				if ( !doneArray[ j ] )
				{
					arr = result.get( j );
					P1 = arr[ 0 ];
					P2 = arr[ 1 ];
					// Point3d.equals compares coordinates exactly, so only bit-identical segment
					// ends link up.
					if ( P1.equals( nextPnt ) )
					{
						intersectionPoints.add( P1 );
						nextPnt = P2;
						found = true;
						doneArray[ j ] = true;
						break;
					}
					else if ( P2.equals( nextPnt ) )
					{
						intersectionPoints.add( P2 );
						nextPnt = P1;
						found = true;
						doneArray[ j ] = true;
						break;
					}
				}
			}
			// When no unused segment matches, the chain stops growing; the remaining passes only
			// log.
			if ( !found )
			{
				RxLogWriter.LOG.debug( "Not found  " + nextPnt + " i " + i + " result size " + result.size() );
			}
		}
		if ( intersectionPoints.isEmpty() )
			return null;
		return intersectionPoints;
	}

	/**
	 * A line segment in plane coordinates from (s1x, s1y) to (s2x, s2y). marked flags an exact
	 * duplicate that path building skips.
	 */
	public static class point4f
	{
		public point4f( float i1x, float i1y, float i2x, float i2y )
		{
			s1x = i1x;
			s1y = i1y;
			s2x = i2x;
			s2y = i2y;
		}
		public float s1x;
		public float s1y;
		public float s2x;
		public float s2y;
		public boolean marked;
	}

	/**
	 * The difference of two bearings taken as atan2(x, y), measured from +y toward +x. The added π
	 * cancels out, and the result lies in (−2π, 2π) without wrapping. Example: vec1 (0,1) and vec2
	 * (1,0) give (π/2 + π) − (0 + π) = π/2.
	 */
	public static double clockwiseAngle( Vector2d vec1, Vector2d  vec2 )
	{
		double a1 = Math.atan2( vec1.x , vec1.y ) + Math.PI;
		double a2 = Math.atan2( vec2.x , vec2.y ) + Math.PI;
		double angle = a2 - a1;
		return angle;
	}

	/**
	 * Intersection path of the plane given by uc, uw, uh and ud with the triangles of the shape.
	 */
	public static GeneralPath calculateIntersectionPathOfPlaneAndShape( 
			Shape3DCalculationCache cache,			
			Shape3D overlayShape,			
			Transform3D tf,
			double pixelsize,			
			RxVector3 uw, 
			RxVector3 uh,
			RxVector3 ud,
			RxVector3 uc,
			int width,
			int height,
			int depth )
	{
		// Same cut with no vertex selection: every triangle of the shape is used.
		return calculateIntersectionPathOfPlaneAndShape( cache, overlayShape, tf, pixelsize, uw, uh, ud, uc, width, 
				height, depth, null, (byte)0);
	}
	/**
	 * Intersection path of the plane given by uc, uw, uh and ud with the triangles of the shape.
	 * If selectedVertices is given, only triangles with a vertex matching selectionMask are used.
	 */
	public static GeneralPath calculateIntersectionPathOfPlaneAndShape( 
			Shape3DCalculationCache cache,
			Shape3D overlayShape,			
			Transform3D tf,
			double pixelsize,			
			RxVector3 uw, 
			RxVector3 uh,
			RxVector3 ud,
			RxVector3 uc,
			int width,
			int height,
			int depth,
			byte[] selectedVertices,
			byte selectionMask
			)
	{
		// m_Calculating is raised while the box grid is built or read back, and lowered before the
		// plane scan begins.
		if ( cache != null )
			cache.m_Calculating = true;
		// The worker count equals the available processors for both stages, and the futures array
		// is sized to match.
		int CPUcount = Runtime.getRuntime().availableProcessors();
		if ( m_ThreadPool == null )
			m_ThreadPool = Executors.newFixedThreadPool( CPUcount );
		
		Future<?>[] futures = new Future<?>[CPUcount];
		int boxes = 10;
		GeneralPath gp = new GeneralPath();
		Point3f[] coords3f;
		float[] zRanges;
		float[][] yRanges;
		int[][][] xRangesi;
		float[][][] xRanges;
		// start creating bounding boxes to allow fast traversion
		if ( cache == null || cache.getCoords() == null )
		{
			// Build path, taken when there is no cache or the cache has no coordinates yet.
			// Coordinates are filtered, transformed to voxel space, binned into a grid of boxes³
			// cells and reordered so each box's triangles are contiguous. The results are stored
			// in the cache when one is given.
			long start = System.nanoTime();
			GeometryArray g = (GeometryArray) overlayShape.getGeometry();
			// The coordinates are used as a flat triangle list, three consecutive points per
			// triangle.
			coords3f = RxMeshTools.getCoordinateArray(g);
			if ( coords3f == null ) //  test for no STL to separate from size 0
				return gp;
			// Selection filter: keeps a triangle when at least one of its vertex bytes shares a
			// bit with selectionMask. Example: mask 0x01 and vertex bytes 0, 0, 3 keep the
			// triangle. The points are taken from coords3f by index position c, while the bytes
			// are looked up through the index array.
			if ( selectedVertices != null && g instanceof IndexedGeometryArray )
			{
				int indices_count = ((IndexedGeometryArray) g).getIndexCount();
				int []indices = new int[indices_count];
				((IndexedGeometryArray) g).getCoordinateIndices(0, indices);
				// A first pass counts the kept triangles so the new array can be sized exactly.
				int nondisabled = 0;
				for (int c = 0; c < indices_count;c += 3) {
					if ( ( selectedVertices[indices[c]] & selectionMask) != 0 || 
						( selectedVertices[indices[c+1]] & selectionMask) != 0 || 
						( selectedVertices[indices[c+2]] & selectionMask) != 0 )
						nondisabled++;
				}
				Point3f[] tp = new Point3f[nondisabled*3];
				int indic = 0;
				for ( int c = 0; c < indices_count;c += 3)
				{
					if ( ( selectedVertices[indices[c]] & selectionMask) != 0 || 
							( selectedVertices[indices[c+1]] & selectionMask) != 0 || 
							( selectedVertices[indices[c+2]] & selectionMask) != 0 )
					{
						tp[indic] = coords3f[c];
						indic++;
						tp[indic] = coords3f[c+1];
						indic++;
						tp[indic] = coords3f[c+2];
						indic++;
					}
				}
				coords3f = tp;
			}
			// bounding box of the transformed coordinates
			double minz = 99999.0;
			// ±99999 seed the min/max search over the transformed voxel coordinates.
			double maxz = -99999.0;
			double miny = 99999.0;
			double maxy = -99999.0;
			double minx = 99999.0;
			double maxx = -99999.0;
			int zm1 = depth - 1;
			
			int i = coords3f.length; 
			for (int j = 0; j < i; j++) 
			{
				// Each point is transformed by tf, divided by pixelsize, and its z is flipped so
				// that 0 maps to depth−1. Example: pixelsize 0.2, depth 400 and transformed z 10
				// give 50, then 399 − 50 = 349. The Point3f objects are modified in place.
				tf.transform( coords3f[j] );
				coords3f[j].z /= (float)pixelsize;
				coords3f[j].y /= (float)pixelsize;
				coords3f[j].x /= (float)pixelsize;
				coords3f[j].z = zm1 - coords3f[j].z;
				if ( coords3f[j].z < minz )
					minz = coords3f[j].z;
				if ( coords3f[j].z > maxz )
					maxz = coords3f[j].z;
				if ( coords3f[j].y < miny )
					miny = coords3f[j].y;
				if ( coords3f[j].y > maxy )
					maxy = coords3f[j].y;
				if ( coords3f[j].x < minx )
					minx = coords3f[j].x;
				if ( coords3f[j].x > maxx )
					maxx = coords3f[j].x;
			}
			// Grid resolution per axis: one box per 100000 coordinates, with a minimum of 2.
			// Example: 450000 coordinates give 4 per axis, which is 64 boxes.
			boxes = i/100000;
			if ( boxes < 2 )
				boxes = 2;
			float[] boundingRanges = new float[] {
					(float) minz,
					(float) maxz,
					(float) miny,
					(float) maxy,
					(float) minx,
					(float) maxx
			};
			// Each axis has boxes + 1 edge values. For each z and y row, xRangesi holds a start
			// and end index into the reordered coordinates for every x box.
			zRanges = new float[boxes + 1];
			yRanges = new float[boxes + 1][];
			xRangesi = new int[boxes + 1][][];
			xRanges = new float[boxes + 1][][];
			for ( int j = 0 ; j < zRanges.length ; j++ )
			{
				yRanges[j] = new float[boxes + 1];
				xRangesi[j] = new int[boxes + 1][];
				xRanges[j] = new float[boxes + 1][];
				for (int k = 0 ; k < yRanges[j].length ; k++ )
				{
					xRangesi[j][k] = new int[(boxes + 1) * 2];
					xRanges[j][k] = new float[boxes + 1];
				}
			}
			double zrange = maxz - minz;
			double zstep = zrange / boxes;
			double yrange = maxy - miny;
			double ystep = yrange / boxes;
			double xrange = maxx - minx;
			double xstep = xrange / boxes;
			long st2 = System.nanoTime();
			double cz = minz;
			for (int o = 0; o < zRanges.length; ++o)
			{
				zRanges[o] = (float) cz;
				double cy = miny;				
				for (int p = 0; p < yRanges[o].length; ++p)
				{
					yRanges[o][p] = (float) cy;
					double cx = minx;
					for (int r = 0; r < xRanges[o][p].length; r++)
					{
						xRanges[o][p][r] = (float) cx;

						// Sentinel start and end values. A box that receives no triangles keeps
						// them, which makes the scan loop over that box run zero times.
						xRangesi[o][p][r*2+0] = 999999999;
						xRangesi[o][p][r*2+1] = -999999999;

						cx += xstep;
					}
					cy += ystep;
				}
				cz += zstep;
			}
			int boxi;
			st2 = System.nanoTime();
			int coord_counts = coords3f.length; // x y z
			// maxboxes is sized (boxes+1)³, but only indices below boxes³ are produced. init_size
			// is an even share of coordinates per box. Example: 450000 coordinates and 4 boxes per
			// axis give 7031.
			int maxboxes = (boxes + 1)*(boxes + 1)*(boxes + 1);
			int init_size = coord_counts/(boxes*boxes*boxes);
			int triangles_in_boxes[][]=new int[maxboxes][];
			// vertex pairs of a triangle whose midpoints are sorted into boxes
			final int pairs[][]=new int[6][2];
			// Six vertex pairs: the three edge midpoints and the three vertices, since a vertex
			// paired with itself averages to itself. A triangle is registered in every box any of
			// these six points falls in, so it can appear in several boxes and up to six times in
			// one box.
			pairs[0][0]=0;pairs[0][1]=1;
			pairs[1][0]=0;pairs[1][1]=2;
			pairs[2][0]=2;pairs[2][1]=1;
			pairs[3][0]=0;pairs[3][1]=0;
			pairs[4][0]=1;pairs[4][1]=1;
			pairs[5][0]=2;pairs[5][1]=2;
			int triangles = 0;
			int overflow = 0;
			final int ft_boxes = maxboxes;			
			final double fzstep = zstep;			
			final double fystep = ystep;			
			final double fxstep = xstep;
			final Point3f[] c_coords = coords3f;
			final int t_init_size = init_size;
			final int t_pairs[][] = pairs;
			final int [][] t_triangles_in_boxes = triangles_in_boxes;			
			final double fminz = minz;
			final double fminy = miny;
			final double fminx = minx;
			final int[] t_triangles = new int[CPUcount];
			final int[] t_overflow = new int[CPUcount];			
			final Object sync = new Object();
			for ( int t = 0; t < CPUcount; t++)
			{
				// Triangles are split into contiguous per-worker ranges, and the last worker takes
				// the remainder. Example: 1001 triangles on 4 workers give 0–249, 250–499, 500–749
				// and 750–1000.
				int step = ( i / 3 ) / CPUcount;
				int startk = t * step;
				int stopk = t == ( CPUcount -1 ) ? ( i / 3 ) : ( ( t + 1 ) * step );
				final int startj = startk * 3;
				final int stopj = stopk * 3;
				final int ft = t;				
				final int fboxes = boxes;				
				// The Thread object is only passed to the pool as a Runnable; the pool's threads
				// run it.
				Runnable exec = new Thread( new Runnable()
				{
					public void run()
					{							
						int j = startj;
						int k = startk;
						while (j < stopj)
						{
							for (int pa = 0; pa < t_pairs.length; ++pa) 
							{
								double z = 0;
								z += ( c_coords[j+t_pairs[pa][0]].z-fminz);
								z += ( c_coords[j+t_pairs[pa][1]].z-fminz);
								z /= 2.0;
								double y = 0;
								y += ( c_coords[j+t_pairs[pa][0]].y-fminy);
								y += ( c_coords[j+t_pairs[pa][1]].y-fminy);
								y /= 2.0;
								double x = 0;
								x += ( c_coords[j+t_pairs[pa][0]].x-fminx);
								x += ( c_coords[j+t_pairs[pa][1]].x-fminx);
								x /= 2.0;
								// The box index per axis is the offset divided by the step. The
								// maximum coordinate lands exactly on boxes and is clamped into
								// the last box.
								int zboxi = (int) (z / fzstep);
								int yboxi = (int) (y / fystep);
								int xboxi = (int) (x / fxstep);
								if (zboxi >= fboxes)
									zboxi = fboxes - 1;
								if (yboxi >= fboxes)
									yboxi = fboxes - 1;
								if (xboxi >= fboxes)
									xboxi = fboxes - 1;
								// Row-major index over z, y and x. Example: 4 boxes per axis and
								// (z, y, x) = (1, 2, 3) give 16 + 8 + 3 = 27.
								int boxindex = zboxi * fboxes * fboxes + yboxi * fboxes + xboxi;
								if ( boxindex >= ft_boxes )
								{
									RxLogWriter.LOG.debug("Z:" + z +":Y:"+ y + ":X:"+x +":ind:"+boxindex+":zb:"+zboxi+":yb:"+yboxi+":xb:"+xboxi);
								}
								else
								synchronized (sync) 
								{
									// All workers share one lock, so the per-box arrays and their
									// counts change under mutual exclusion.
									int size;
									if ( t_triangles_in_boxes[boxindex] == null )
										t_triangles_in_boxes[boxindex] = new int[t_init_size];
									// Slot 0 holds the count and slots 1..count hold triangle
									// indices. When the count reaches length−1, the array doubles
									// before storing. Example: length 8 holds 7 indices; the
									// eighth triggers a copy to length 16.
									size = t_triangles_in_boxes[boxindex][0];
									if ( size >= t_triangles_in_boxes[boxindex].length - 1 )
									{
										t_overflow[ft]++;
										t_triangles_in_boxes[boxindex] = Arrays.copyOf( t_triangles_in_boxes[boxindex], t_triangles_in_boxes[boxindex].length* 2 );
										t_triangles_in_boxes[boxindex][++size] = k;
										t_triangles_in_boxes[boxindex][0] = size;
										t_triangles[ft]++;
									}
									else
									{
										t_triangles_in_boxes[boxindex][++size] = k;
										t_triangles_in_boxes[boxindex][0] = size;
										t_triangles[ft]++;
									}
								}
							}
							j+=3;
							k++;
						}
					}
				} );
				futures[t] = m_ThreadPool.submit( exec );
			}
			// Waits for each worker in turn, then totals the per-thread registration counts.
			for ( int t = 0; t < CPUcount; t++ )
			{
				try {
					futures[t].get();
				}catch (Exception e) {
				}
				triangles+=t_triangles[t];
				overflow+=t_overflow[t];
			}
			// Every registration copies the triangle's three points, so temp has exactly triangles
			// × 3 entries, duplicates included.
			Point3f[] temp = new Point3f[triangles*3];
			int kos,size = 0,added = 0; 
			int maxbox = 0;
			// Boxes are visited in the same z, y, x order as the index formula. Each box's
			// triangles therefore end up contiguous, and xRangesi[z][y] records the half-open
			// range [start, end) for box x.
			for (int z = 0; z < boxes; z++) 
				for (int y = 0; y < boxes; y++) 
					for (int x = 0; x < boxes; x++) 
					{
						boxi = z * boxes * boxes + y * boxes + x;
						if ( triangles_in_boxes[boxi] != null )
						{
						size = triangles_in_boxes[boxi][0];
						if ( size > maxbox )
							maxbox = size;
						// added only grows, so the start is the position where the box begins and
						// the end is the position after its last point.
						if ( added < xRangesi[z][y][x*2+0])
							xRangesi[z][y][x*2+0] = added;
						for ( int ss = 1 ; ss <= size ; ss++ )
						{
							kos = triangles_in_boxes[boxi][ss]*3;
							temp[added++] = c_coords[kos+0];
							temp[added++] = c_coords[kos+1];
							temp[added++] = c_coords[kos+2];
						} 
						if ( added > xRangesi[z][y][x*2+1])
							xRangesi[z][y][x*2+1] = added;
						}
					}
			for (int j = 0; j < triangles_in_boxes.length; j++)
				triangles_in_boxes[j]=null;
			coords3f = temp;

			RxLogWriter.LOG.debug("RxMathUtils:generateSTLPath:maxboxes:" + maxbox );
			RxLogWriter.LOG.debug("RxMathUtils:generateSTLPath:box step 2:" + ( float ) ( ( System.nanoTime() - st2 ) / 1000000.0 ) );
			RxLogWriter.LOG.debug("RxMathUtils:generateSTLPath:bounding boxes created:" + ( float ) ( ( System.nanoTime() - start ) / 1000000.0 ) );
			if ( cache != null )
			{
				cache.setCoords( coords3f );
				cache.setZranges( zRanges );
				cache.setYranges( yRanges );
				cache.setXranges( xRanges );
				cache.setXrangesi( xRangesi );
				cache.setBoundingRanges( boundingRanges );
				cache.setBoxes( boxes );
			}
		}
		else
		{
			// Cache hit: the grid built by an earlier call is reused. tf, pixelsize, depth and the
			// selection arguments are not applied on this path, so the grid reflects the arguments
			// of the call that built it.
			coords3f = cache.getCoords();
			zRanges = cache.getZranges();
			yRanges = cache.getYranges();
			xRangesi = cache.getXrangesi();
			xRanges = cache.getXranges();
			boxes = cache.getBoxes();
		}
		// ready calculation of vertices 
		if ( cache != null )
			cache.m_Calculating = false;

		if ( coords3f == null ) //  test for no STL
		{
			RxLogWriter.LOG.debug("RxMathUtils:generateSTLPath:Implant not found in renderer");
			return null;
		}
		// Plane frame in voxel space. Normalised copies of ud, uw and uh are used for the cut and
		// the projection, while the raw uw and uh act as the per-pixel steps of the scan.
		final Vector3f normal = new Vector3f( ( float) ud.x, ( float) ud.y, ( float) ud.z );
		normal.normalize();
		final Vector3f unitw = new Vector3f( ( float) uw.x, ( float) uw.y, ( float) uw.z );
		unitw.normalize();
		final Vector3f unith = new Vector3f( ( float) uh.x, ( float) uh.y, ( float) uh.z );
		unith.normalize();
		final Point3f cornerf = new Point3f( ( float) uc.x, ( float) uc.y, ( float) uc.z );
		final Point3f[] coords = coords3f;
		final float[] zranges = zRanges;
		final float[][] yranges = yRanges;
		final int[][][] xrangesi = xRangesi;
		final float[][][] xranges = xRanges;
		// One flag per grid box, shared by all scan threads. A box's triangles are cut only by the
		// first pixel, from any thread, that lands in it, so each box is processed once per call.
		final AtomicIntegerArray fboxes_checked_i = new AtomicIntegerArray( boxes * boxes * boxes );
		final double dx = uw.x;
		final double dy = uw.y;
		final double dz = uw.z;
		// The scan stage starts its own threads rather than using the pool, and joins them below.
		Thread[] threads = new Thread[CPUcount];
		GeneralPath[] gps = new GeneralPath[CPUcount];
		@SuppressWarnings( "unchecked" )
		ArrayList<point4f>[] lps = new ArrayList[CPUcount];
		int[] checkers = new int[CPUcount];
		int[] checkers2 = new int[CPUcount];
		int[] checkers3 = new int[CPUcount];
		final Object sync = new Object();
		final int fboxes = boxes;		
		for ( int t = 0; t < CPUcount; ++t )
		{
			// Rows are split across threads, and the last thread takes the remainder. Example:
			// height 500 on 4 threads gives rows 0–124, 125–249, 250–374 and 375–499.
			final int ystart = t == 0 ? 0 : ( height / CPUcount ) * t;
			final int ystop = t == ( CPUcount -1 ) ? height : ( height / CPUcount ) * ( t + 1 );
			gps[t] = new GeneralPath();
			lps[t] = new ArrayList<point4f>( 1000 );
			final ArrayList<point4f> lp = lps[t];
			final Vector3f corner = new Vector3f();
			corner.x = cornerf.x;
			corner.y = cornerf.y;
			corner.z = cornerf.z;
			// move to ystart
			corner.x += ystart * uh.x;
			// Each thread starts at its first row by moving its own copy of the corner ystart
			// steps along the raw uh.
			corner.y += ystart * uh.y;
			corner.z += ystart * uh.z;
			threads[t] = new Thread( new Runnable() 
			{
				// Scratch objects owned by one thread and reused for every triangle.
				Point3f u1 = new Point3f();
				Point3f u2 = new Point3f();
				Vector3f v1 = new Vector3f();
				Vector3f v2 = new Vector3f();

				public void run()
				{
					// Grid bounds and steps are recomputed from the first and last edge values of
					// the range tables.
					float minz = zranges[0];
					float maxz = zranges[zranges.length - 1];
					float zrange = maxz - minz;
					float zstep = zrange / fboxes;
					float miny = yranges[0][0];
					float maxy = yranges[0][yranges[0].length - 1];
					float yrange = maxy - miny;
					float ystep = yrange / fboxes;
					float minx = xranges[0][0][0];
					float maxx = xranges[0][0][xranges[0][0].length - 1];
					float xrange = maxx - minx;
					float xstep = xrange / fboxes;
					// Each row starts at this thread's corner and moves by raw uw per column. The
					// walk only chooses which boxes to test; the plane is then cut with every
					// triangle in a visited box, so segments are not clipped to the pixel
					// rectangle.
					for ( int y = ystart; y < ystop; y++ )
					{
						double rx = corner.x;
						double ry = corner.y;
						double rz = corner.z;
						for ( int x = 0 ; x < width ; x++ )
						{								
							// box index along z
							int j = ( int ) ( ( rz - minz ) / zstep );
							// yrange from front to back
							int k = ( int ) ( ( ry - miny ) / ystep );
							// xrange from left to right
							int xl = ( int ) ( ( rx - minx ) / xstep );
							// Pixels outside the grid are skipped. Here j is the z box, k the y
							// box and xl the x box.
							if ( j >= 0 && k >= 0 && xl >= 0 && j < fboxes && k < fboxes && xl < fboxes )
							{
								int boxno = j * fboxes * fboxes + k * fboxes + xl; 
								boolean notyet = false;
								// Check-and-set under one lock, so two threads can never both
								// claim the same box.
								synchronized( sync ) 
								{
									if ( fboxes_checked_i.get( boxno ) == 0 )
									{
										notyet = true;
										fboxes_checked_i.set( boxno, 1 );
									}
								}
								if ( notyet )
								{
									int lowi = xrangesi[j][k][xl * 2 + 0];
									int highi = xrangesi[j][k][xl * 2 + 1];	
									// The box's triangles occupy [lowi, highi) in coords, three
									// points per triangle.
									for ( int l = lowi ; l < highi ; l+=3)
									{
										// The plane passes through the unshifted corner, and u1
										// and u2 receive the segment in voxel space.
										int inter = trianglePlaneIntersection(
												cornerf,
												normal,
												coords[l + 0],
												coords[l + 1],
												coords[l + 2],
												u1,
												u2);
										// inter now 0, 1
										if ( inter != 0 )
										{
											// The segment ends, relative to the corner, are
											// projected onto the normalised width and height axes
											// to give 2D plane coordinates.
											v1.x = u1.x;
											v1.y = u1.y;
											v1.z = u1.z;
											v1.sub( cornerf );
											float s1x = unitw.dot( v1 );
											float s1y = unith.dot( v1 );
											v2.x = u2.x;
											v2.y = u2.y;
											v2.z = u2.z;
											v2.sub( cornerf );
											float s2x = unitw.dot( v2 );
											float s2y = unith.dot( v2 );
											
											// Squared length. Segments shorter than 0.01 (squared
											// length 0.0001) are dropped, such as when the plane
											// only touches a vertex.
											float le = (s1x-s2x)*(s1x-s2x)+(s1y-s2y)*(s1y-s2y);
											if ( le > 0.0001 )
											{
												// Each thread adds only to its own list, so no lock
												// is needed here.
												lp.add( new point4f(s1x,s1y,s2x,s2y) );
											}
										}												
									}	
								}
							}
							rx += dx;
							ry += dy;
							rz += dz;
						}
						corner.x += uh.x;
						corner.y += uh.y;
						corner.z += uh.z;
					}
				}//public void run()

			}, "STL Path Generator:" + t );
			threads[t].start();

		} //for ( int t = 0; t < CPUcount; t++ )
		for ( int t = 0; t < CPUcount; t++)
		{
			try {
				threads[t].join();
			} catch (InterruptedException e) {
			}
		}
		int lsize = 0; 
		// The per-thread lists are merged into one list sized exactly to their total.
		for ( ArrayList<point4f> lp : lps )
			lsize+=lp.size();
		ArrayList<point4f> lpm = new ArrayList<point4f>(lsize);
		for ( ArrayList<point4f> lp : lps )
		{
			lpm.addAll( lp );
		}
		gp = convertLineSegmentsToPath( lpm );
		return gp;
	}

	/**
	 * Sorts the segments in place by midpoint key, marks exact duplicates met during sorting, and
	 * emits every unmarked segment as its own moveTo/lineTo pair. An empty list gives an empty
	 * path.
	 */
	public static GeneralPath convertLineSegmentsToPath( ArrayList<point4f> lpm )
	{
		GeneralPath gp = new GeneralPath();
		int l = lpm.size();
		// first sort into size order, duplicate segments get marked
		Collections.sort( lpm, new Comparator<point4f>()
		{
			@Override
			public int compare(point4f p1, point4f p2) {
				// The sort key is midpoint x plus midpoint y. Example: segment (0,0)–(2,4) has key
				// 1 + 2 = 3.
				float l1 = ( (p1.s1x+p1.s2x)/2f ) + ((p1.s1y+p1.s2y)/2f);
				float l2 = ( (p2.s1x+p2.s2x)/2f ) + ((p2.s1y+p2.s2y)/2f);
				float d = l1-l2;
				if ( d > 0 ) return 1;
				else if ( d < 0 ) return -1;
				else
				{
					// A pair is marked only when neither segment is already marked, so of two
					// identical segments one is kept. The same ends in reversed order do not count
					// as a duplicate.
					if(!(p1.marked|p2.marked)&& p1.s1x == p2.s1x && p1.s1y == p2.s1y && p1.s2x == p2.s2x && p1.s2y == p2.s2y){
						p2.marked=true;
					}
					return 0;
				}
			}
		} );
		if ( l > 0 )
		{
			gp.moveTo( lpm.get( 0 ).s1x, lpm.get( 0 ).s1y );
			gp.lineTo( lpm.get( 0 ).s2x, lpm.get( 0 ).s2y );
			for ( int i = 1 ; i < l ; i++ )
			{
				point4f pf = lpm.get( i );
				if( !pf.marked ){
					gp.moveTo( pf.s1x, pf.s1y );
					gp.lineTo( pf.s2x, pf.s2y );	
				}
			}
			return gp;
		}
		l = lpm.size();
		if ( l > 0 )
		{
			gp.moveTo( lpm.get( 0 ).s1x, lpm.get( 0 ).s1y );
			gp.lineTo( lpm.get( 0 ).s2x, lpm.get( 0 ).s2y );
			float pres1x = lpm.get( 0 ).s1x;
			float pres1y = lpm.get( 0 ).s1y;
			float pres2x = lpm.get( 0 ).s2x;
			float pres2y = lpm.get( 0 ).s2y;
			for ( int i = 1 ; i < l ; i++ )
			{
				point4f pf = lpm.get( i );						
				float s1x = pf.s1x;							
				float s1y = pf.s1y;							
				float s2x = pf.s2x;							
				float s2y = pf.s2y;
				float d1 = s1x - pres2x;
				float d2 =  s1y - pres2y;
				if ( d1 == 0.0F && d2 == 0.0F )
				{
					gp.lineTo( s2x, s2y );
				}
				else
				{
					float d31 = s2x - pres1x;
					float d32 =  s2y - pres1y;
					if ( d31 == 0.0F && d32 == 0.0F )
					{
						gp.lineTo( s1x, s1y );
					}
					else
					{
						if ( d31 < 0.0F )
							d31 = -d31;
						if ( d32 < 0.0F )
							d32 = -d32;

						if ( d31 < 0.01d && d32 < 0.01d )
						{
							gp.lineTo( s1x, s1y );
						}
						else
						{	
							if ( d1 < 0.0F )
								d1 = -d1;
							if ( d2 < 0.0F )
								d2 = -d2;
							if ( d1 < 0.01d && d2 < 0.01d )
							{
								gp.lineTo( s2x, s2y );
							} 
							else
							{
								gp.moveTo( s1x, s1y );
								gp.lineTo( s2x, s2y );								
							}
						}
					}
				}
				pres1x = s1x;							
				pres1y = s1y;							
				pres2x = s2x;							
				pres2y = s2y;
			}
		}
		return gp;
	}

	/**
	 * Returns a fixed square path placed in the middle of the spline and z range.
	 * @param pixelsize
	 * @param splinePoints
	 * @param panThicknessInVoxels
	 * @param minZ
	 * @param maxZ
	 * @param depth
	 * @return the path to be drawn
	 */
	public static GeneralPath calculateIntersectionPathOfCurveAndShape(
			double pixelsize,
			ArrayList<RxVector3[]> splinePoints,			
			int panThicknessInVoxels,
			int minZ,
			int maxZ,
			int depth)
	{
		// The square's corner is at half the spline point count and half the z span. Example: 200
		// spline entries, minZ 10 and maxZ 110 give a 30 × 30 square from (100, 50) to (130, 80).
		int x = splinePoints.size() / 2;
		int y = ( maxZ - minZ ) / 2;
		GeneralPath gp = new GeneralPath();
		gp.moveTo(x, y);
		gp.lineTo(x +30, y);
		gp.lineTo(x + 30, y + 30);
		gp.lineTo(x, y + 30);
		gp.lineTo(x, y);
		return gp;
	}

	/**
	 * @param cyl1Point1
	 * @param cyl1Point2
	 * @param radius1
	 * @param cyl2Point1
	 * @param cyl2Point2
	 * @param radius2
	 * @return if cylinder A intersects cylinder B 
	 */
	public static boolean testCylinderToCylinderCollision(
			Point3d cyl1Point1,
			Point3d cyl1Point2,
			double radius1,
			Point3d cyl2Point1,
			Point3d cyl2Point2,
			double radius2,
			double implantSafetyDist) 
	{
		// test both ways round
		boolean cylindersCollide = testCylinderToCylinderCollision(cyl1Point1,cyl1Point2,radius1,cyl2Point1,cyl2Point2,radius2,
				implantSafetyDist,DEFAULT_CHECKPOINTS_CYL);
		// The private test treats its two cylinders differently, so it runs in both role orders
		// and any hit counts as a collision.
		if ( cylindersCollide )
			return true;
		else 
			return testCylinderToCylinderCollision(cyl2Point1,cyl2Point2,radius2,cyl1Point1,cyl1Point2,radius1,
					implantSafetyDist,DEFAULT_CHECKPOINTS_CYL);
	}
	
	/**
	 * Smallest distance from any spline point to cyl1Point2, minus the radius. Example: nearest
	 * point 5 away and radius 2 give 3. An empty array gives −radius.
	 */
	public static double distanceBetweenSplineAndCylinder(
			Point3d cyl1Point1,
			Point3d cyl1Point2,
			double radius,
			Point3d[] splinePoints)
	{
		double minDist = 0;
		double dist = 0;
		boolean first = true;
		for (Point3d pnt:splinePoints)
		{
			if (first)
			{
				minDist = pnt.distance(cyl1Point2);
				first = false;
			}
			else
			{
				dist = pnt.distance(cyl1Point2);
				if (dist < minDist)
					minDist = dist;
			}
		}
		
		return minDist - radius;
	}
	
	
	/**
	 * @param cyl1Point1
	 * @param cyl1Point2
	 * @param radius1
	 * @param cyl2Point1
	 * @param cyl2Point2
	 * @param radius2
	 * @return if cylinder A intersects cylinder B 
	 */
	private static boolean testCylinderToCylinderCollision(
			Point3d cyl1Point1,
			Point3d cyl1Point2,
			double radius1,
			Point3d cyl2Point1,
			Point3d cyl2Point2,
			double radius2,
			double implantSafetyDist,
			int checkpoints ) 
	{
		// crude test, calculate what would be minimum distance between the cylinders
		double radiusSum = radius1 + radius2;
		// Crude reject using the smallest of the nine distances between the end and centre points.
		// If that minus both radii exceeds the longer axis length, the cylinders are apart.
		// Example: lengths 10 and 8, radii 2 and 1.5, nearest pair 15 apart: 15 − 3.5 = 11.5 > 10,
		// so the result is false.
		double vec1Xlength = cyl1Point2.x - cyl1Point1.x;
		double vec1Ylength = cyl1Point2.y - cyl1Point1.y;
		double vec1Zlength = cyl1Point2.z - cyl1Point1.z;
		double vec2Xlength = cyl2Point2.x - cyl2Point1.x;
		double vec2Ylength = cyl2Point2.y - cyl2Point1.y;
		double vec2Zlength = cyl2Point2.z - cyl2Point1.z;
		Point3d cyl1CentrePoint = new Point3d(cyl1Point1.x + (vec1Xlength/2), cyl1Point1.y + (vec1Ylength/2), cyl1Point1.z + (vec1Zlength/2));
		Point3d cyl2CentrePoint = new Point3d(cyl2Point1.x + (vec2Xlength/2), cyl2Point1.y + (vec2Ylength/2), cyl2Point1.z + (vec2Zlength/2));
		double vec1Length = RxMathUtils.distBetweenPoints(cyl1Point1, cyl1Point2);
		double vec2Length = RxMathUtils.distBetweenPoints(cyl2Point1, cyl2Point2);
		double minDistance = RxMathUtils.distBetweenPoints(cyl1Point1, cyl2Point1);
		if (RxMathUtils.distBetweenPoints(cyl1Point1, cyl2CentrePoint) < minDistance)
			minDistance = RxMathUtils.distBetweenPoints(cyl1Point1, cyl2CentrePoint);
		if (RxMathUtils.distBetweenPoints(cyl1Point1, cyl2Point2) < minDistance)
			minDistance = RxMathUtils.distBetweenPoints(cyl1Point1, cyl2Point2);
		if (RxMathUtils.distBetweenPoints(cyl1CentrePoint, cyl2Point1) < minDistance)
			minDistance = RxMathUtils.distBetweenPoints(cyl1CentrePoint, cyl2Point1);
		if (RxMathUtils.distBetweenPoints(cyl1CentrePoint, cyl2CentrePoint) < minDistance)
			minDistance = RxMathUtils.distBetweenPoints(cyl1CentrePoint, cyl2CentrePoint);
		if (RxMathUtils.distBetweenPoints(cyl1CentrePoint, cyl2Point2) < minDistance)
			minDistance = RxMathUtils.distBetweenPoints(cyl1CentrePoint, cyl2Point2);
		if (RxMathUtils.distBetweenPoints(cyl1Point2, cyl2Point1) < minDistance)
			minDistance = RxMathUtils.distBetweenPoints(cyl1Point2, cyl2Point1);
		if (RxMathUtils.distBetweenPoints(cyl1Point2, cyl2CentrePoint) < minDistance)
			minDistance = RxMathUtils.distBetweenPoints(cyl1Point2, cyl2CentrePoint);
		if (RxMathUtils.distBetweenPoints(cyl1Point2, cyl2Point2) < minDistance)
			minDistance = RxMathUtils.distBetweenPoints(cyl1Point2, cyl2Point2);
		if (minDistance - radiusSum > Math.max(vec1Length, vec2Length))
		{
			return false;
		}
		
		// next comparing the cylinder heads against other cylinder
		// and comparing the heads against each other

		int cylinderHeadCollisions1 = determineCylHeadPlateCrossings(cyl1Point1, cyl1Point2, radius1, cyl2Point1, cyl2Point2, radius2);
		// A result of 0 means no rim point of either cylinder lies between the other's head
		// planes, which ends the test with no collision.
		if (cylinderHeadCollisions1 == 0)
			return false;
		else if (cylinderHeadCollisions1 == 2)
			return true;
		
		int cylinderHeadCollisions2 = determineCylHeadPlateCrossings(cyl2Point1, cyl2Point2, radius2, cyl1Point1, cyl1Point2, radius1);
		if (cylinderHeadCollisions2 == 0)
			return false;
		else if (cylinderHeadCollisions2 == 2)
			return true;
		
		// Samples cylinder two's axis from its first end in steps of length/checkpoints, then
		// overwrites the last sample with the exact far end.
		double vec2_step_i = vec2Xlength / checkpoints;
		double vec2_step_j = vec2Ylength / checkpoints;
		double vec2_step_k = vec2Zlength / checkpoints;
		
		Point3d cylinder2[] = new Point3d[checkpoints];
		
		for (int m = 0; m < checkpoints; m++)
		{
			double delta_vec2_i = vec2_step_i * m;
			double delta_vec2_j = vec2_step_j * m;
			double delta_vec2_k = vec2_step_k * m;
			Point3d cyl2point = new Point3d(cyl2Point1.x + delta_vec2_i, cyl2Point1.y + delta_vec2_j, cyl2Point1.z + delta_vec2_k);
			cylinder2[ m ] = cyl2point;
		}
		// insert the end points
		cylinder2[0] = cyl2Point1;
		cylinder2[cylinder2.length - 1] = cyl2Point2;
		
		// Head normals point inward along the axis, one from each end toward the other, so
		// "between the heads" means the non-negative side of both planes.
		Vector3d cyl2plate1Normal = new Vector3d(cyl2Point2.x - cyl2Point1.x, cyl2Point2.y - cyl2Point1.y, cyl2Point2.z - cyl2Point1.z);
		Vector3d cyl2plate2Normal = new Vector3d(cyl2Point1.x - cyl2Point2.x, cyl2Point1.y - cyl2Point2.y, cyl2Point1.z - cyl2Point2.z);
		cyl2plate1Normal.normalize();
		cyl2plate2Normal.normalize();
		
		return testCylinderToObjectCollision(cyl1Point1, cyl1Point2, radius1, radius2, cylinder2, checkpoints, cyl2plate1Normal, cyl2Point1, cyl2plate2Normal, cyl2Point2,implantSafetyDist);
		
	}
	
	/**
	 * Builds the rim circles at both heads of each cylinder, then checks whether any rim point of
	 * one cylinder lies between the head planes of the other. Example: two parallel cylinders side
	 * by side with overlapping lengths return 1; two collinear cylinders separated along their
	 * shared axis return 0.
	 */
	private static int determineCylHeadPlateCrossings(
			Point3d cyl1Point1,
			Point3d cyl1Point2, 
			double radius1, 
			Point3d cyl2Point1, 
			Point3d cyl2Point2,
			double radius2)
	{
		/* 0: no head plate point lies between the other cylinder's head planes
		 * 1: otherwise */
		Vector3d cyl1plate1Normal = new Vector3d(cyl1Point2.x - cyl1Point1.x, cyl1Point2.y - cyl1Point1.y, cyl1Point2.z - cyl1Point1.z);
		Vector3d cyl1plate2Normal = new Vector3d(cyl1Point1.x - cyl1Point2.x, cyl1Point1.y - cyl1Point2.y, cyl1Point1.z - cyl1Point2.z);
		cyl1plate1Normal.normalize();
		cyl1plate2Normal.normalize();
		Vector3d cyl2plate1Normal = new Vector3d(cyl2Point2.x - cyl2Point1.x, cyl2Point2.y - cyl2Point1.y, cyl2Point2.z - cyl2Point1.z);
		Vector3d cyl2plate2Normal = new Vector3d(cyl2Point1.x - cyl2Point2.x, cyl2Point1.y - cyl2Point2.y, cyl2Point1.z - cyl2Point2.z);
		cyl2plate1Normal.normalize();
		cyl2plate2Normal.normalize();
		
		Point3d[] cyl1Plate1 = getCylinderHeadPlatePoints(cyl1Point1, cyl1Point2, radius1,false);
		Point3d[] cyl1Plate2 = getCylinderHeadPlatePoints(cyl1Point2, cyl1Point1, radius1,false);
		Point3d[] cyl2Plate1 = getCylinderHeadPlatePoints(cyl2Point1, cyl2Point2, radius2,false);
		Point3d[] cyl2Plate2 = getCylinderHeadPlatePoints(cyl2Point2, cyl2Point1, radius2,false);
		
		// calculating if any of cylinder1's points lie between the two planes of cylinder 2
		boolean isCyl1Plate1BetweenCylinder2HeadPlanes = checkAreBetweenCylinderHeadPlanes(cyl2plate1Normal, cyl2Point1, cyl2plate2Normal, cyl2Point2, cyl1Plate1);
		boolean isCyl1Plate2BetweenCylinder2HeadPlanes = checkAreBetweenCylinderHeadPlanes(cyl2plate1Normal, cyl2Point1, cyl2plate2Normal, cyl2Point2, cyl1Plate2);
		// similar check for if any of cylinder2's points lie between the two planes of cylinder 1
		boolean isCyl2Plate1BetweenCylinder1HeadPlanes = checkAreBetweenCylinderHeadPlanes(cyl1plate1Normal, cyl1Point1, cyl1plate2Normal, cyl1Point2, cyl2Plate1);
		boolean isCyl2Plate2BetweenCylinder1HeadPlanes = checkAreBetweenCylinderHeadPlanes(cyl1plate1Normal, cyl1Point1, cyl1plate2Normal, cyl1Point2, cyl2Plate2);
		
		if (!isCyl2Plate1BetweenCylinder1HeadPlanes && !isCyl2Plate2BetweenCylinder1HeadPlanes && !isCyl1Plate1BetweenCylinder2HeadPlanes && !isCyl1Plate2BetweenCylinder2HeadPlanes)
			return 0;
		else
			return 1;
		
	}
	/**
	 * @param cylPoint1
	 * @param cylPoint2
	 * @param radius
	 * @return points of the cylinder head circle around cylPoint1
	 */
	private static Point3d[] getCylinderHeadPlatePoints(
			Point3d cylPoint1,
			Point3d cylPoint2, 
			double radius,
			boolean oppositeTurn)
	{
		// Builds a circle of the given radius around cylPoint1, perpendicular to the direction
		// cylPoint1 − cylPoint2. The circle starts in the xz plane with its axis along +y. It is
		// tilted by rotations about z and x, using the angles between +y and the direction's
		// projections. An axis exactly along z skips the z turn, one exactly along x skips the x
		// turn, and oppositeTurn negates both.
		Vector3d positiveYaxis = new Vector3d( 0, 1, 0 );
		Vector3d normalizedPoint1= new Vector3d( cylPoint1.x - cylPoint2.x, cylPoint1.y - cylPoint2.y, cylPoint1.z - cylPoint2.z );
		normalizedPoint1.normalize();
		boolean laysOverAxisZ = (normalizedPoint1.getZ() != 0) && (normalizedPoint1.getX() == 0) && (normalizedPoint1.getY() == 0);
		boolean laysOverAxisX = (normalizedPoint1.getZ() == 0) && (normalizedPoint1.getX() != 0) && (normalizedPoint1.getY() == 0);
		
		Vector3d normalizedYoverX = new Vector3d(normalizedPoint1);
		normalizedYoverX.setX(0);
		double angleYoverXInRads = normalizedYoverX.angle(positiveYaxis);
		double angleYoverXaxis = Math.toDegrees(angleYoverXInRads);
		Vector3d normalizedYoverZ = new Vector3d(normalizedPoint1);
		normalizedYoverZ.setZ(0);
		double angleYoverZInRads = normalizedYoverZ.angle(positiveYaxis);
		double angleYOverZaxis = Math.toDegrees(angleYoverZInRads);
		
		Matrix3d matrix = new Matrix3d();	
		matrix.setIdentity();
		
		int amountPointsPerCircle = 180;
		// 181 points 2° apart. The first point is already rotated once, so the last point, at
		// 362°, repeats the first.
		double precisionAngle = 360.0 / amountPointsPerCircle;
		double precisionAngleRads = precisionAngle * (Math.PI/180);
		Point3d topArray[] = new Point3d[amountPointsPerCircle + 1];

		// formulate the points of positive y oriented cylinder
		Point3d topCentre = new Point3d( 0, 0, 0 );
		Vector3d vec1 = new Vector3d( radius, 0, 0 );
		for ( int i = 0 ; i <= amountPointsPerCircle; i++)
		{
			// Generate the circle by rotating along y axis
			matrix.rotY(precisionAngleRads);
			matrix.transform(vec1);
			topArray[i] = new Point3d(vec1);
		}
		
		// transfer the generated circle to correct orientation (depending on inclination)
		if (!laysOverAxisZ)
		{
			turnInclination2(topCentre, topArray, angleYoverZInRads,false,false,true,oppositeTurn);		
		}
		if (!laysOverAxisX)
		{
			turnInclination2(topCentre, topArray, angleYoverXInRads,true,false,false,oppositeTurn);
		}
		// moving the generated circle to correct position
		transferPoint3dArray(topCentre, topArray, cylPoint1.x, cylPoint1.y, cylPoint1.z);
		// topCentre is transformed along with the rim but is not returned.
		return topArray;
	}
	/**
	 * Angle between target and target2 after target2's y is replaced with target's y.
	 */
	private static double getAngleInXZplane(
			Vector3d target,
			Vector3d target2 )
	{
		Vector3d target3 = new Vector3d( target2.x, target.y , target2.z );
		return target.angle( target3 );
	}

	/**
	 * Rotates centre and every point in place. Each rot call resets the whole matrix, so when
	 * several flags are set only the last one in the order x, y, z takes effect.
	 */
	private static void turnInclination2(
			Point3d centre,
			Point3d[] array, 
			double turnAngleRad, 
			boolean rotAroundX, 
			boolean rotAroundY,
			boolean rotAroundZ,
			boolean oppositeTurn)
	{	
		Matrix3d matrix2 = new Matrix3d();	
		matrix2.setIdentity();
		
		if (rotAroundX)
			matrix2.rotX(oppositeTurn ? -turnAngleRad : turnAngleRad);
		if (rotAroundY)
			matrix2.rotY(oppositeTurn ? -turnAngleRad : turnAngleRad);
		if (rotAroundZ)
			matrix2.rotZ(oppositeTurn ? -turnAngleRad : turnAngleRad);
		
		matrix2.transform(centre);
		
		for (Point3d point:array)
		{
			matrix2.transform(point);
		}
	}
	
	
	/**
	 * Translates centre and every point in place by (distX, distY, distZ).
	 */
	private static void transferPoint3dArray(
			Point3d centre,
			Point3d[] array, 
			double distX, 
			double distY,
			double distZ)
	{
		Matrix4d  transferMat = new Matrix4d();
		transferMat.setIdentity();
		Vector3d viewTranslation = new Vector3d(distX,distY,distZ);
		transferMat.setTranslation(viewTranslation);
		transferMat.transform( centre );
		for (Point3d p : array)
			transferMat.transform(p);
	}
	
	/**
	 * 
	 * @param cylinderHeadNormal
	 * @param givenPoint
	 * @return true if the given point is on the side the normal points to
	 */
	private static boolean determineWhichSideOfPlanePointIs(
			Vector3d cylinderHeadNormal,
			Vector3d givenPoint)
	{	
		// givenPoint is an offset from a point on the plane, not an absolute position. A dot
		// product of exactly 0, meaning on the plane, counts as the positive side.
		boolean onPositiveSide = false;
		double dotProduct = cylinderHeadNormal.dot(givenPoint);
		onPositiveSide = dotProduct >= 0 ;
		
		return onPositiveSide;
	}

	/**
	 * @param cyl1Point1
	 * @param cyl1Point2
	 * @param radius1
	 * @param radius2
	 * @param obj2points
	 * @return true if cylinder collides with object
	 */
	public static boolean testCylinderToObjectCollision(
			Point3d cyl1Point1,
			Point3d cyl1Point2,
			double radius1,
			double radius2,
			Point3d[] obj2points,
			double implantSafetyDistance)
	{
		// Point-cloud form: no second-cylinder frame is given, so every check that needs it
		// answers false. The decision then rests on the object points lying between cylinder one's
		// heads and on the head-plate test.
		return testCylinderToObjectCollision(cyl1Point1, cyl1Point2, radius1, radius2, obj2points, DEFAULT_CHECKPOINTS_NER, null, null, null, null,implantSafetyDistance);
	}
	/**
	 * 
	 * @param cyl1Point1 cylinder one's start point
	 * @param cyl1Point2 cylinder one's end point
	 * @param radius1 cylinder one's safety radius
	 * @param radius2 cylinder two's safety radius
	 * @param obj2points points describing another object in 3d space
	 * @param cyl2plate1Normal cylinder two's first head's normal vector, can be null if one does not whish to have cylinder head detection
	 * @param cyl2plate1center cylinder two's first head's origin, can be null if one does not whish to have cylinder head detection
	 * @param cyl2plate2Normal cylinder two's second head's normal vector, can be null if one does not whish to have cylinder head detection
	 * @param cyl2plate2center cylinder two's second head's origin, can be null if one does not whish to have cylinder head detection
	 * @return true if cylinder collides with object
	 */
	private static boolean testCylinderToObjectCollision(
			Point3d cyl1Point1,
			Point3d cyl1Point2,
			double radius1,
			double radius2,
			Point3d[] obj2points,
			int checkpoints, 
			Vector3d cyl2plate1Normal,
			Point3d cyl2plate1center,
			Vector3d cyl2plate2Normal,
			Point3d cyl2plate2center,
			double implantSafetyDistance)
	{
		// find what are planes of cylinder one and if possible then of second cylinder
		Vector3d cyl1plate1Normal = new Vector3d(cyl1Point2.x - cyl1Point1.x, cyl1Point2.y - cyl1Point1.y, cyl1Point2.z - cyl1Point1.z);
		// Inward head normals of cylinder one, used for the slab tests and as plate normals in the
		// head-plate check.
		Vector3d cyl1plate2Normal = new Vector3d(cyl1Point1.x - cyl1Point2.x, cyl1Point1.y - cyl1Point2.y, cyl1Point1.z - cyl1Point2.z);
		cyl1plate1Normal.normalize();
		cyl1plate2Normal.normalize();
		
		// handle the second cylinder as a cylinder
		double shortestDistUniversal = 100000;
		// Large start value for the closest-axis distance; it is replaced only when both axis
		// lines are defined and not parallel.
		boolean nearlyPerpendicular = false;
		Point3d[] endPointsOfShortestConnectingVector = getshortestVectorBetweenLines(cyl1Point1, cyl1Point2, cyl2plate1center, cyl2plate2center);
		if (endPointsOfShortestConnectingVector != null && endPointsOfShortestConnectingVector.length > 1)
		{
			// Closest points of the two infinite axis lines. When both lie within their own
			// cylinder's slab and are closer than radius1 + radius2, the cylinders collide.
			// Example: radii 2 and 1.5 with closest points 3 apart inside both slabs return true.
			shortestDistUniversal = distBetweenPoints(endPointsOfShortestConnectingVector[0],endPointsOfShortestConnectingVector[1]);
			double someThreahold = Math.min(radius1, radius2);
			boolean point1isBetweenCylinderHeadPlanesOfCyl1 = checkIsBetweenCylinderHeadPlanes(cyl1plate1Normal, cyl1Point1, cyl1plate2Normal, cyl1Point2, endPointsOfShortestConnectingVector[0]);
			boolean point2isBetweenCylinderHeadPlanesOfCyl2 = checkIsBetweenCylinderHeadPlanes(cyl2plate1Normal, cyl2plate1center, cyl2plate2Normal, cyl2plate2center, endPointsOfShortestConnectingVector[1]);
			if (point1isBetweenCylinderHeadPlanesOfCyl1 && point2isBetweenCylinderHeadPlanesOfCyl2)
			{
				if (shortestDistUniversal < radius1 + radius2)
				{
					return true;
				}
				// Axes closer than the smaller radius enable the widened radius below.
				if (shortestDistUniversal < someThreahold)
				{
					nearlyPerpendicular = true;
				}
			}
		}
		
		// if cylinders are nearly perpendicular, then the cylinder B gets its radius increased
		double radius2Final = radius2;
		double angleBetweenCylinders = 0;
		if (cyl2plate1Normal != null)
		{
			if (nearlyPerpendicular)
			{
				// approximately handle the cross section as an ellipse
				double radMax = 0;
				// Cylinder two's radius is widened by 1/cos of the angle between the axes, made
				// positive and capped at radius2·√2. Example: radius 1 at 30° gives 1.155; at 60°
				// it gives 2.0, capped to 1.414.
				radMax = Math.sqrt(Math.pow(radius2, 2) + Math.pow(radius2, 2));
				angleBetweenCylinders = cyl2plate1Normal.angle(cyl1plate1Normal);
				radius2Final = radius2 / Math.cos(angleBetweenCylinders);
				if (radius2Final < 0)
					radius2Final = Math.abs(radius2Final);
				if (radius2Final > radMax)
					radius2Final = radMax;
			}
		}	
		
		double radiusSum = radius1 + radius2Final;
		// Start value for the minimum searches: at least 1000000, or larger when the first object
		// point is farther away than that.
		double someKnownDist = Math.max(1000000,distBetweenPoints(cyl1Point1, obj2points[0]));
		// test if cylinder one is between cylinder two's head planes
		double vec1Xlength = cyl1Point2.x - cyl1Point1.x;
		double vec1Ylength = cyl1Point2.y - cyl1Point1.y;
		double vec1Zlength = cyl1Point2.z - cyl1Point1.z;
		Point3d cyl1CentrePoint = new Point3d(cyl1Point1.x + (vec1Xlength/2), cyl1Point1.y + (vec1Ylength/2), cyl1Point1.z + (vec1Zlength/2));
		
		double minDistance = someKnownDist;
		double vec1Length = distBetweenPoints(cyl1Point1, cyl1Point2);
		double currDist = someKnownDist;
		double thresholdToEnd = 0;
		boolean isBetweenCylinderHeadPlanes = false;
		// Three probes of cylinder one: centre, first end and second end. Each probe inside
		// cylinder two's slab gets its nearest distance to the object points, and a distance minus
		// the radius sum of 0 or less is a collision.
		isBetweenCylinderHeadPlanes = checkIsBetweenCylinderHeadPlanes(cyl2plate1Normal, cyl2plate1center, cyl2plate2Normal, cyl2plate2center, cyl1CentrePoint);
		// if cylinder one's centre point is in between cylinder two's planes, then lets minimize the calculation iterations
		if (isBetweenCylinderHeadPlanes)
		{
			currDist = optimizedDistBetweenPointAndPoints(cyl1CentrePoint, obj2points, someKnownDist, radiusSum, thresholdToEnd,
					cyl1plate1Normal, cyl1Point1, cyl1plate2Normal, cyl1Point2);
			if (minDistance > currDist)
				minDistance = currDist;
			// collision if the distance is within the summed radii
			if (!((minDistance - radiusSum) > vec1Length) && (minDistance - radiusSum) <= 0)
				return true;
		}
		
		isBetweenCylinderHeadPlanes = checkIsBetweenCylinderHeadPlanes(cyl2plate1Normal, cyl2plate1center, cyl2plate2Normal, cyl2plate2center, cyl1Point1);
		// if cylinder one's head point is in between cylinder two's planes, then lets minimize the calculation iterations
		if (isBetweenCylinderHeadPlanes)
		{
			currDist = optimizedDistBetweenPointAndPoints(cyl1Point1, obj2points, someKnownDist, radiusSum, thresholdToEnd,
					cyl1plate1Normal, cyl1Point1, cyl1plate2Normal, cyl1Point2);
			if (minDistance > currDist)
				minDistance = currDist;
			// collision if the distance is within the summed radii
			if (!((minDistance - radiusSum) > vec1Length) && (minDistance - radiusSum) <= 0)
				return true;
		}
		
		isBetweenCylinderHeadPlanes = checkIsBetweenCylinderHeadPlanes(cyl2plate1Normal, cyl2plate1center, cyl2plate2Normal, cyl2plate2center, cyl1Point2);
		// if cylinder one's tail point is in between cylinder two's planes, then lets minimize the calculation iterations
		if (isBetweenCylinderHeadPlanes)
		{
			currDist = optimizedDistBetweenPointAndPoints(cyl1Point2, obj2points, someKnownDist, radiusSum, thresholdToEnd,
					cyl1plate1Normal, cyl1Point1, cyl1plate2Normal, cyl1Point2);
			if (minDistance > currDist)
				minDistance = currDist;
			// collision if the distance is within the summed radii
			if (!((minDistance - radiusSum) > vec1Length) && (minDistance - radiusSum) <= 0)
				return true;
		}
		
		double vec1_step_i = vec1Xlength / checkpoints; 
		double vec1_step_j = vec1Ylength / checkpoints;
		double vec1_step_k = vec1Zlength / checkpoints;
		double shortestDist = someKnownDist;
		boolean crossingPointFound = false;
		
		// create the inner points along cylinder one's axis
		ArrayList<Point3d> cyl1Points = new ArrayList<Point3d>();
		Point3d pointOfInterest;
		// Inner sample points along cylinder one. Example: 100 checkpoints give 98 points at 1/100
		// through 98/100 of the axis.
		for (int n = 1; n < checkpoints - 1; n++) // skip the first and last points
		{
			double delta_vec1_i = vec1_step_i * n;
			double delta_vec1_j = vec1_step_j * n ;
			double delta_vec1_k = vec1_step_k * n ;
			pointOfInterest = new Point3d( 
					cyl1Point1.x + delta_vec1_i, 
					cyl1Point1.y + delta_vec1_j, 
					cyl1Point1.z + delta_vec1_k );
			cyl1Points.add(pointOfInterest);

		}
		Point3d[] cyl1PointArray = new Point3d[cyl1Points.size()];
		for (int i = 0; i < cyl1Points.size(); i++)
		{
			cyl1PointArray[i] = cyl1Points.get(i);
		}
		
		// check for any additional points, of second cylinder or the given point3d array, being in between the cylinder head planes
		for ( Point3d pnt : obj2points )
		{
			// An object point between cylinder one's heads is judged by its nearest sampled axis
			// point, filtered to points inside cylinder two's slab when that frame is given.
			// Otherwise the head-plate check decides. The loop stops at the first hit.
			isBetweenCylinderHeadPlanes = checkIsBetweenCylinderHeadPlanes(cyl1plate1Normal, cyl1Point1, cyl1plate2Normal, cyl1Point2, pnt);
			// pnt is between the planes of cylinder one
			if (isBetweenCylinderHeadPlanes)
			{
				currDist = optimizedDistBetweenPointAndPoints(pnt, cyl1PointArray, someKnownDist, radiusSum, thresholdToEnd,
					cyl2plate1Normal, cyl2plate1center, cyl2plate2Normal, cyl2plate2center);
				if (shortestDist > currDist)
				{
					shortestDist = currDist;
				}
				// shortestDist is a running minimum over all object points seen so far, not only
				// the current one.
				if ((shortestDist - radiusSum) <= 0)
				{
					crossingPointFound = true;
					break;
				}
			}
			// pnt is outside the head planes of cylinder one, use the cylinder head plates to determine collision
			else
			{
				crossingPointFound = RxMathUtils.detectCollisionOfPointAndCylHeadPlates(cyl1plate1Normal, cyl1Point1, cyl1plate2Normal, cyl1Point2, pnt,radius1,radius2);
				if (crossingPointFound)
				{
					break;
				}
			}		
		}
		return crossingPointFound;
	}
	/**
	 * 
	 * @param cyl1plate1Normal
	 * @param cyl1Point1
	 * @param cyl1plate2Normal
	 * @param cyl1Point2
	 * @param obj2Point
	 * @param cyl1SafetyRad
	 * @param obj2SafetyDist
	 * @return true if the point outside the head planes is within the safety distance
	 */
	private static boolean detectCollisionOfPointAndCylHeadPlates(
			Vector3d cyl1plate1Normal, 
			Point3d cyl1Point1, 
			Vector3d cyl1plate2Normal, 
			Point3d cyl1Point2, 
			Point3d obj2Point, 
			double cyl1SafetyRad, 
			double obj2SafetyDist)
	{
		// For a point beyond one end of cylinder one, its distance to that end's centre and its
		// angle to the axis give a distance from the axis line, which is compared with the summed
		// radii. Example: distance 2 and 60° from the outward axis give a plate angle of 30°, so
		// radMin = 1.5 / 0.5 = 3. Since 2 < 3, the line distance is 2/cos 30° ≈ 2.31, and with
		// radii 2 and 1.5 that is ≤ 3.5, so true.
		Vector3d vecObj2PointNormal1 = new Vector3d(obj2Point.x - cyl1Point1.x, obj2Point.y - cyl1Point1.y, obj2Point.z - cyl1Point1.z);
		vecObj2PointNormal1.normalize();
		boolean obj2Points1InsideCyl1Plate1 = determineWhichSideOfPlanePointIs(cyl1plate1Normal, vecObj2PointNormal1);
		Vector3d vecObj2PointNormal2 = new Vector3d(obj2Point.x - cyl1Point2.x, obj2Point.y - cyl1Point2.y, obj2Point.z - cyl1Point2.z);
		vecObj2PointNormal2.normalize();
		boolean obj2Points1InsideCyl1Plate2 = determineWhichSideOfPlanePointIs(cyl1plate2Normal, vecObj2PointNormal2);
		boolean isPointCrossingObject = false;
		
		// formulate the angular distance between the point and both plane of cylinder one
		double angleBetweenCyl1AndPoint = 0;
		// A point beyond neither end keeps this distance of 1000 and returns false. End 1 is
		// checked before end 2.
		double INFINITE = 1000;
		double distance = INFINITE;
		if (!obj2Points1InsideCyl1Plate1)
		{
			angleBetweenCyl1AndPoint = cyl1plate1Normal.angle(vecObj2PointNormal1);
			distance = distBetweenPoints(cyl1Point1, obj2Point);
		}
		else if (!obj2Points1InsideCyl1Plate2)
		{
			angleBetweenCyl1AndPoint = cyl1plate2Normal.angle(vecObj2PointNormal2);
			distance = distBetweenPoints(cyl1Point2, obj2Point);
		}
		if (distance < INFINITE)
		{
			angleBetweenCyl1AndPoint = Math.PI - angleBetweenCyl1AndPoint;
			double angleViaPlate = (Math.PI/2) - angleBetweenCyl1AndPoint; 
			double oneDegreeInRads = (Math.PI/180);
			// The plate angle is kept at 1° or more, which bounds the division by its sine.
			if (angleViaPlate < oneDegreeInRads)
				angleViaPlate = oneDegreeInRads;
			double radMin = obj2SafetyDist/Math.sin(angleViaPlate);
			
			if (distance < radMin)
			{
				double objDistFromCyl1Centerline = distance/Math.cos(angleViaPlate);
				double summedSafetyDist = cyl1SafetyRad + obj2SafetyDist;
				if (objDistFromCyl1Centerline <= summedSafetyDist)
					isPointCrossingObject = true;
			}
		}
		
		return isPointCrossingObject;
	}
	/**
	 * 
	 * @param cylBplate1Normal
	 * @param cylBplate1center
	 * @param cylBplate2Normal
	 * @param cylBplate2center
	 * @param pointsOfInterest
	 * @return true if any of the points is between the given planes of second cylinder
	 */
	private static boolean checkAreBetweenCylinderHeadPlanes(
			Vector3d cylBplate1Normal, 
			Point3d cylBplate1center, 
			Vector3d cylBplate2Normal, 
			Point3d cylBplate2center, 
			Point3d[] pointsOfInterest)
	{
		// Stops at the first point found between the planes; an empty array returns false.
		boolean isBetween = false;
		for ( Point3d pointOfInterest : pointsOfInterest )
		{
			isBetween = checkIsBetweenCylinderHeadPlanes(cylBplate1Normal, cylBplate1center, cylBplate2Normal, cylBplate2center, pointOfInterest);
			if (isBetween)
				return true;
		}
		return isBetween;
		
	}
	
	/**
	 * 
	 * @param cylBplate1Normal
	 * @param cylBplate1center
	 * @param cylBplate2Normal
	 * @param cylBplate2center
	 * @param pointOfInterest
	 * @return true if given point is between the given plates
	 */
	private static boolean checkIsBetweenCylinderHeadPlanes(
			Vector3d cylBplate1Normal, 
			Point3d cylBplate1center, 
			Vector3d cylBplate2Normal, 
			Point3d cylBplate2center, 
			Point3d pointOfInterest)
	{
		// Null frame parts mean no frame was given, and the answer is false. Otherwise the point
		// must be on the normal side of both head planes, boundaries included. Example: heads at z
		// = 0 with normal +z and z = 10 with normal −z: z = 4 passes and z = 12 fails the second
		// plane.
		if (cylBplate1Normal == null || cylBplate1center == null || cylBplate2Normal == null || cylBplate2center == null)
			return false;
		
		Vector3d vecObj1PointNCyl2Plate1 = new Vector3d(
				pointOfInterest.x - cylBplate1center.x, 
				pointOfInterest.y - cylBplate1center.y, 
				pointOfInterest.z - cylBplate1center.z);
		vecObj1PointNCyl2Plate1.normalize();
		boolean cyl1Points1InsideCyl2Plate1 = determineWhichSideOfPlanePointIs(cylBplate1Normal, vecObj1PointNCyl2Plate1);
		Vector3d vecObj1PointNCyl2Plate2 = new Vector3d(
				pointOfInterest.x - cylBplate2center.x, 
				pointOfInterest.y - cylBplate2center.y, 
				pointOfInterest.z - cylBplate2center.z);
		vecObj1PointNCyl2Plate2.normalize();
		boolean cyl1Points1InsideCyl2Plate2 = determineWhichSideOfPlanePointIs(cylBplate2Normal, vecObj1PointNCyl2Plate2);
		
		return (cyl1Points1InsideCyl2Plate1 && cyl1Points1InsideCyl2Plate2);
	}
	
	/**
	 * Nearest distance from obj1poi to the points, visited in interleaved passes with step =
	 * length/10: pass i visits i, i + step, i + 2·step and so on, so together the passes cover
	 * every index. Example: 100 points give step 10, and pass 0 visits 0, 10, …, 90. When a full
	 * frame is given, only points inside its slab count. After each pass the search stops once the
	 * best distance minus deltaValue is at or below thresholdToEnd.
	 */
	private static double optimizedDistBetweenPointAndPoints(
			Point3d obj1poi,
			Point3d[] obj2points,
            double initialDist,
            double deltaValue,
            double thresholdToEnd,
            Vector3d cyl1plate1Normal,
            Point3d cyl1plate1center,
            Vector3d cyl1plate2Normal,
            Point3d cyl1plate2center)
	{
		
		double shortestDist = initialDist;
		int pointAmount = obj2points.length;
		int stepLength = pointAmount / 10;
		for (int i = 0; i < stepLength; i++)
		{	
			for (int m = i; m < obj2points.length; m = m + stepLength)
			{
				double currDist = initialDist;
				Point3d obj2PointM = obj2points[m];
				
				if (cyl1plate1Normal != null && cyl1plate1center != null && cyl1plate2Normal != null && cyl1plate2center != null)
				{
					Vector3d vecObj2PointNCylPlate1 = new Vector3d(obj2PointM.x - cyl1plate1center.x, obj2PointM.y - cyl1plate1center.y, obj2PointM.z - cyl1plate1center.z);
					vecObj2PointNCylPlate1.normalize();
					boolean cyl2Points1InsideCyl1Plate1 = determineWhichSideOfPlanePointIs(cyl1plate1Normal, vecObj2PointNCylPlate1);
					Vector3d vecObj2PointNCylPlate2 = new Vector3d(obj2PointM.x - cyl1plate2center.x, obj2PointM.y - cyl1plate2center.y, obj2PointM.z - cyl1plate2center.z);
					vecObj2PointNCylPlate2.normalize();
					boolean cyl2Points1InsideCyl1Plate2 = determineWhichSideOfPlanePointIs(cyl1plate2Normal, vecObj2PointNCylPlate2);
					if (cyl2Points1InsideCyl1Plate1 && cyl2Points1InsideCyl1Plate2)
					{
						currDist = distBetweenPoints(obj1poi, obj2PointM);
					}
				}
				else
					currDist = distBetweenPoints(obj1poi, obj2PointM);
				
				if (shortestDist > currDist)
				{
					shortestDist = currDist;
				}
			}
			
			if (thresholdToEnd > -1 && shortestDist - deltaValue <= thresholdToEnd)
				break;
		}
		return shortestDist;
	}
	
	private static double distBetweenPoints(
			Point3d point1,
			Point3d point2)
	{
		// Euclidean distance between the two points.
		return Math.sqrt(Math.pow(point2.x - point1.x, 2) + Math.pow(point2.y - point1.y, 2) + Math.pow(point2.z - point1.z, 2));
	}
	
	public static double distBetweenPoints(
			double x1,
			double y1, 
			double z1, 
			double x2, 
			double y2, 
			double z2)
	{
		return Math.sqrt(Math.pow(x2-x1, 2) + Math.pow(y2-y1, 2) + Math.pow(z2-z1, 2));
	}
	
	/**
	 * 
	 * @param p1
	 * @param p2
	 * @param p3
	 * @param p4
	 * 
	 * Calculate the line segment PaPb that is the shortest route between
	 * two lines P1P2 and P3P4. Calculate also the values of mua and mub where
	 * Pa = P1 + mua (P2 - P1)
	 * Pb = P3 + mub (P4 - P3)
	 * Return null if no solution exists.
	 */
	private static Point3d[] getshortestVectorBetweenLines(Point3d p1, Point3d p2, Point3d p3, Point3d p4)
	{
		// The points lie on the infinite lines, since mua and mub are not clamped to [0,1].
		// Returns null for a null input, for a line shorter than 1e-6, or for near-parallel lines.
		// Example: the x axis and the line through (0,1,1) and (0,2,1) give (0,0,0) and (0,0,1).
		if ( p1 == null || p2 == null || p3 == null || p4 == null )
			return null;

		Point3d resultSegmentPoint1 = new Point3d();
		Point3d resultSegmentPoint2 = new Point3d();

		Vector3d p13 = new Vector3d(p1.x - p3.x, p1.y - p3.y, p1.z - p3.z);
		Vector3d p43 = new Vector3d(p4.x - p3.x, p4.y - p3.y, p4.z - p3.z);
		double EPSILON = 0.000001;
		if (p43.length() < EPSILON)
		{
			return null;
		}
		Vector3d p21 = new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
		if (p21.length() < EPSILON)
		{
			return null;
		}

		double d1343 = p13.x * p43.x + p13.y * p43.y + p13.z * p43.z;
		double d4321 = p43.x * p21.x + p43.y * p21.y + p43.z * p21.z;
		double d1321 = p13.x * p21.x + p13.y * p21.y + p13.z * p21.z;
		double d4343 = p43.x * p43.x + p43.y * p43.y + p43.z * p43.z;
		double d2121 = p21.x * p21.x + p21.y * p21.y + p21.z * p21.z;

		double denom = d2121 * d4343 - d4321 * d4321;
		if (Math.abs(denom) < EPSILON)
		{
			return null;
		}

		double numer = d1343 * d4321 - d1321 * d4343;

		double mua = numer / denom;
		double mub = (d1343 + d4321 * mua) / d4343;

		// The coordinates pass through a float cast, so the results carry float precision.
		resultSegmentPoint1.x = (float) (p1.x + mua * p21.x);
		resultSegmentPoint1.y = (float) (p1.y + mua * p21.y);
		resultSegmentPoint1.z = (float) (p1.z + mua * p21.z);
		resultSegmentPoint2.x = (float) (p3.x + mub * p43.x);
		resultSegmentPoint2.y = (float) (p3.y + mub * p43.y);
		resultSegmentPoint2.z = (float) (p3.z + mub * p43.z);


		Point3d points[] = {resultSegmentPoint1, resultSegmentPoint2};
		return points;
	}

	/**
	 * Orthonormal base whose z axis points from ctrl1 to ctrl2
	 * @param ctrl1
	 * @param ctrl2
	 * @param middle use the middle of the line as origin instead of ctrl1
	 * @param previousRandom reference vector for the x axis, random if null
	 * @return x axis, y axis, z axis and origin
	 */
	public static Vector3d[] getOrientationFromLine(
			Point3d ctrl1,
			Point3d ctrl2,
			boolean middle,
			Vector3d previousRandom )
	{
		// Right-handed frame: x = random × z and y = z × x. Example: ctrl1 (0,0,0), ctrl2 (0,0,10)
		// and middle give origin (0,0,5) with z = (0,0,1). The last array element is the origin.
		Vector3d center = null;
		if ( middle )
		{
			center = new Vector3d( ctrl1.x + 0.5 * ( ctrl2.x - ctrl1.x ),
					ctrl1.y + 0.5 * ( ctrl2.y - ctrl1.y ),
					ctrl1.z + 0.5 * ( ctrl2.z - ctrl1.z ) );
		}
		else
		{
			center = new Vector3d( ctrl1.x, ctrl1.y, ctrl1.z );
		}
		Vector3d baseZ = new Vector3d( ctrl2.x - ctrl1.x, ctrl2.y - ctrl1.y, ctrl2.z - ctrl1.z );
		baseZ.normalize();
		Vector3d random = getRandomPerdendicularVector( baseZ, previousRandom );
		Vector3d baseX = new Vector3d();
		Vector3d baseY = new Vector3d();
		baseX.cross( random, baseZ );
		baseX.normalize();
		baseY.cross( baseZ, baseX );
		baseY.normalize();
		Vector3d[] orientation = {
				baseX,
				baseY,
				baseZ,
				center
		};
		return orientation;
	}
	
	/**
	 * @param pntVec linear
	 * @param scale
	 * @param width
	 * @return end points
	 */
	public static java.awt.Point[] createLine(
			RxVector3[] pntVec,
			double scale,
			double width )
	{
		// Builds a segment of the given width centred on pntVec[0], running along the direction
		// toward pntVec[1]. Its ends are scaled and truncated to int x and y; z is dropped.
		// Example: corner (10,10), direction +x, width 4 and scale 2 give (16,20) and (24,20).
		RxVector3 corner = pntVec[ 0 ];
		RxVector3 uw = pntVec[ 1 ]; 
		uw = uw.sub( corner );
		uw = uw.scale( 1.0 / uw.len() );
		corner = corner.add( uw.scale( -0.5 * width ) );
		Point buccal = new Point( ( int ) ( corner.x * scale ), ( int ) ( corner.y * scale ) );
		corner = corner.add( uw.scale( width ) );
		Point lingual = new Point( ( int ) ( corner.x * scale ), ( int ) ( corner.y * scale ) );
		Point[] endPnts = new Point[ 2 ];
		endPnts[ 0 ] = buccal;
		endPnts[ 1 ] = lingual;
		return endPnts;
	}
	
	
	/**
	 * @param pntVec linear
	 * @param scale
	 * @param width
	 * @return end points
	 */
	public static java.awt.Point[] createNormalLine(
			RxVector3[] pntVec,
			double scale,
			double width )
	{
		// Same as createLine, but the segment runs along the unit normal of the plane through
		// pntVec[0] with axes toward pntVec[1] and pntVec[2]. The normal's z part is dropped from
		// the 2D ends.
		RxVector3 corner = pntVec[ 0 ];
		RxVector3 uw = pntVec[ 1 ];
		uw = uw.sub( corner );
		uw = uw.scale( 1.0 / uw.len() );
		RxVector3 uh = pntVec[ 2 ];
		uh = uh.sub( corner );
		uh = uh.scale( 1.0 / uh.len() );
		double nx = uw.y * uh.z - uw.z * uh.y;
		double ny = uw.z * uh.x - uw.x * uh.z;
		double nz = uw.x * uh.y - uw.y * uh.x;
		RxVector3 normal = new RxVector3( nx, ny, nz );
		normal = normal.scale( 1.0 / normal.len() );
		corner = corner.add( normal.scale( -0.5 * width ) );
		Point buccal = new Point( ( int ) ( corner.x * scale ), ( int ) ( corner.y * scale ) );
		corner = corner.add( normal.scale( width ) );
		Point lingual = new Point( ( int ) ( corner.x * scale ), ( int ) ( corner.y * scale ) );
		Point[] endPnts = new Point[ 2 ];
		endPnts[ 0 ] = buccal;
		endPnts[ 1 ] = lingual;
		return endPnts;
	}

	/**
	 * @param pntVec points
	 * @param mirrorWidth swap side
	 * @return unit vectors
	 */
	public static RxVector3[] convertCrossSecPointSetToUnitVec3Set(
			RxVector3[] pntVec,
			boolean mirrorWidth )
	{
		// Turns three points (corner, width end, height end) into the corner plus unit width, unit
		// height and normal. mirrorWidth reverses the width axis, which also reverses the normal.
		RxVector3 corner = new RxVector3( pntVec[ 0 ] );
		RxVector3 unitW = new RxVector3( pntVec[ 1 ] );
		if ( mirrorWidth )
			unitW = corner.sub( unitW );
		else
			unitW = unitW.sub( corner );
		unitW = unitW.normalize();
		RxVector3 unitH = new RxVector3( pntVec[ 2 ] );
		unitH = unitH.sub( corner );
		unitH = unitH.normalize();
		double nx = unitW.y * unitH.z - unitW.z * unitH.y;
		double ny = unitW.z * unitH.x - unitW.x * unitH.z;
		double nz = unitW.x * unitH.y - unitW.y * unitH.x;
		RxVector3 normal = new RxVector3( nx, ny, nz );
		normal.normalize();
		RxVector3[] unitVecs = {
				corner,
				unitW,
				unitH,
				normal
		};
		return unitVecs;
	}

	/**
	 * @param corner
	 * @param unitWidth
	 * @param unitHeight
	 * @return transform from plane coordinates to world coordinates
	 */
	public static Matrix4d getPlaneInWorldTfx( 
			RxVector3 corner,
			RxVector3 unitWidth,
			RxVector3 unitHeight )
	{
		// The columns are the width axis, the height axis, their cross product and the corner, so
		// plane point (x, y, 0) maps to corner + x·width + y·height. The axes are used
		// unnormalised. Example: corner (5,0,0), width (1,0,0) and height (0,0,1) map plane (2,3)
		// to (7,0,3).
		Vector3d xvec = new Vector3d();
		xvec.x = unitWidth.x;
		xvec.y = unitWidth.y;
		xvec.z = unitWidth.z;
		Vector3d yvec = new Vector3d();
		yvec.x = unitHeight.x;
		yvec.y = unitHeight.y;
		yvec.z = unitHeight.z;
		Vector3d zvec = new Vector3d();
		zvec.cross( xvec, yvec );
		Matrix4d tfx = new Matrix4d();
		tfx.setIdentity();
		tfx.m00 = xvec.x;
		tfx.m10 = xvec.y;
		tfx.m20 = xvec.z;
		tfx.m01 = yvec.x;
		tfx.m11 = yvec.y;
		tfx.m21 = yvec.z;
		tfx.m02 = zvec.x;
		tfx.m12 = zvec.y;
		tfx.m22 = zvec.z;
		tfx.m03 = corner.x;
		tfx.m13 = corner.y;
		tfx.m23 = corner.z;
		return tfx;
	}


	/**
	 * Signed distance of a point from a plane
	 * @param point
	 * @param normalOfPlane
	 * @param pointInPlane
	 * @return
	 */
	public static double pointPlaneDistance (
			Tuple3d point,
			Vector3d normalOfPlane,
			Tuple3d pointInPlane )
	{
		// Positive on the side the normal points to; this is the true distance only for a unit
		// normal.
		Vector3d v = new Vector3d();
		v.sub( point, pointInPlane );
		double distance = normalOfPlane.dot( v );
		return distance;
	}
	
	/**
	 * Projection of a point onto a plane
	 * @param pointToProject
	 * @param pointInPlane
	 * @param planeNormal
	 * @return
	 */
	public static Point3d getPointProjectionToPlane(
			Tuple3d pointToProject,
			Tuple3d pointInPlane, 
			Vector3d planeNormal )
	{
		// Subtracts the normal component, which lands on the plane only for a unit normal.
		// Example: plane z = 0 with normal (0,0,1) maps (1,2,5) to (1,2,0).
		Point3d resultPoint = new Point3d( pointToProject );
		Vector3d vec = new Vector3d();
		vec.sub( resultPoint, pointInPlane );
		double dot = vec.dot( planeNormal );
		vec.set(planeNormal);
		vec.scale(dot);
		resultPoint.sub( vec );
		return resultPoint;
	}
	


	/**
	 * 
	 * @param fromPnt
	 * @param toPoint
	 * @return
	 */
	public static Vector3d getDirectionVector(
			Point3d fromPnt,
			Point3d toPoint )
	{
		// Equal points return the zero vector instead of normalising a zero length.
		if ( fromPnt.equals( toPoint ) )
			return new Vector3d( 0,0,0 );
		Vector3d vector = new Vector3d();
		vector.sub( toPoint, fromPnt );
		vector.normalize();
		return vector;
	}
	
	/**
	 * 
	 * @param pntToRotAroundX
	 * @param pntToRotAroundY
	 * @param prevPntX
	 * @param prevPntY
	 * @param newPntX
	 * @param newPntY
	 * @return
	 */
	public static double getRotationAngle(
			double pntToRotAroundX,
			double pntToRotAroundY,
			double prevPntX,
			double prevPntY,
			double newPntX,
			double newPntY )
	{
		// Signed angle in radians from the previous direction to the new one around the pivot,
		// positive when the 2D cross product is positive. Example: pivot (0,0), prev (1,0) and new
		// (0,1) give +π/2, and swapping them gives −π/2. A cross product of 0 takes the negative
		// sign, so a half turn returns −π.
		double angle = 0.0;
		Vector2d prevDirec = new Vector2d( prevPntX, prevPntY );
		Vector2d currDirec = new Vector2d( newPntX, newPntY );
		Point2d base = new Point2d( pntToRotAroundX, pntToRotAroundY );		
		prevDirec.sub( base );
		currDirec.sub( base );
		double determ = prevDirec.x * currDirec.y - currDirec.x * prevDirec.y;
		if ( determ > 0 )
			angle =  prevDirec.angle( currDirec );
		else
			angle = -1 * prevDirec.angle( currDirec );
		return angle;
	}
	
	/**
	 * 
	 * @param vec
	 * @param previousRandom
	 * @return
	 */
	public static Vector3d getRandomPerdendicularVector( 
			Vector3d vec,
			Vector3d previousRandom )
	{
		// A Gram–Schmidt step that removes the component along vec, which is exact when vec is
		// unit length. With previousRandom the result is repeatable; without it, a random vector
		// with components in [0,1) is used. Example: vec (0,0,1) and previousRandom (1,0,1) give
		// (1,0,0).
		Vector3d random = null;
		if ( previousRandom != null )
		{
			random = new Vector3d( previousRandom );
		}
		else
		{
			random = new Vector3d( Math.random(), Math.random(), Math.random() );
		}		
		double dot = random.dot( vec );
		Vector3d scaledVec = new Vector3d( vec );
		scaledVec.scale( dot );
		random.sub( scaledVec );
		random.normalize();
		return random;
	}
	
	/**
	 * 
	 * @param fromDirection
	 * @param toDirection
	 * @return
	 */
	public static Matrix4d getTransformMatrixFromDirections(
			Vector3d fromDirection,
			Vector3d toDirection )
	{
		// Rotates by the angle between the directions about their cross product. When the
		// directions are parallel or opposite, the cross product vanishes and a random
		// perpendicular axis is used: equal directions give angle 0, and opposite directions give
		// a half turn about that axis. AxisAngle4f limits the result to float precision.
		Matrix4d matrix = new Matrix4d();
		matrix.setIdentity();
		Transform3D tempTransform = new Transform3D();	
		
		double angle = toDirection.angle( fromDirection );
		Vector3d axis = new Vector3d();
		axis.cross( fromDirection, toDirection );
		if ( axis.length() < 0.00001 )
			axis = getRandomPerdendicularVector( toDirection, null );
		
		AxisAngle4f rotation = new AxisAngle4f( ( float ) axis.x, ( float ) axis.y, ( float ) axis.z, ( float ) angle );
		
		tempTransform.setRotation( rotation );	
		
		matrix = new Matrix4d();
		tempTransform.get( matrix );
		return matrix;
	}
	
	/**
	 * 
	 * @param pntToRotateAround
	 * @param oldPoint
	 * @param newPoint
	 * @return
	 */
	public static Matrix4d getRotationAroundPointMatrix(
			Point3d pntToRotateAround,
			Point3d oldPoint,
			Point3d newPoint )
	{		
		// Rotation about the pivot that turns the direction toward oldPoint into the direction
		// toward newPoint.
		Vector3d fromDirection = getDirectionVector( pntToRotateAround, oldPoint );
		Vector3d toDirection = getDirectionVector( pntToRotateAround, newPoint );		
		Matrix4d rotMatrix = getTransformMatrixFromDirections( fromDirection, toDirection );
		Matrix4d matrix = getRotationAroundPointMatrix( pntToRotateAround, rotMatrix );
		return matrix;
	}
	
	/**
	 * 
	 * @param pntToRotateAround
	 * @param rotMatrix
	 * @return
	 */
	public static Matrix4d getRotationAroundPointMatrix(
			Point3d pntToRotateAround,
			Matrix4d rotMatrix )
	{
		Transform3D tempTransform = new Transform3D();
		
		// Create a transformation matrix (to 0,0,0)
		tempTransform.setTranslation( new Vector3d( -pntToRotateAround.x, -pntToRotateAround.y, -pntToRotateAround.z ) );	
		// mul(a, m) sets m = a·m, so the translation to the origin acts first, then the rotation,
		// then the translation back. Example: 90° about z with pivot (1,0,0) maps (2,0,0) to
		// (1,1,0).
		Matrix4d toOrigo = new Matrix4d();
		tempTransform.get( toOrigo );

		// Create a transformation matrix (back to it's place)
		tempTransform = new Transform3D();
		tempTransform.setTranslation( new Vector3d( pntToRotateAround.x, pntToRotateAround.y, pntToRotateAround.z ) );	
		Matrix4d backToPos = new Matrix4d();
		tempTransform.get( backToPos );
		
		// First, move object to 0,0,0, then rotate it, and then move it back 
		// to it's position to rotate it around point
		Matrix4d matrix = new Matrix4d( toOrigo );
		matrix.mul( rotMatrix, matrix );
		matrix.mul( backToPos, matrix );
		return matrix;
	}

	/**
	 * 
	 * @param angle
	 * @param axis
	 * @return
	 */
	public static Matrix4d getRotationAroundAxisMatrix(
			double angle, 
			Vector3d axis )
	{
		// The angle is in radians and the rotation is built in float precision.
		Transform3D tempTransform = new Transform3D();	
		AxisAngle4f rotation = new AxisAngle4f( ( float )axis.x, ( float )axis.y, ( float )axis.z, ( float )angle );	
		tempTransform.setRotation( rotation );
		Matrix4d matrix = new Matrix4d();
		tempTransform.get( matrix );
		return matrix;
	}
	
	/**
	 * 
	 * @param slicePoint
	 * @param zSlizeVoxels
	 * @param pixelSize
	 * @return
	 */
	public static Point3d slicePointToWorldPoint (
			Point3d slicePoint,
			double zSlizeVoxels,
			double pixelSize )
	{
		// Flips z across zSlizeVoxels slices, then scales all three axes by pixelSize. Example:
		// slice z 0 of 400 becomes 399, then 399 × 0.2 = 79.8.
		Point3d worldPoint = new Point3d( slicePoint );
		worldPoint.z = zSlizeVoxels - worldPoint.z - 1;
		worldPoint.scale( pixelSize );
		return worldPoint;
	}
	
	/**
	 *  from 2 slice points to world point
	 * @param slicePoint1
	 * @param slicePoint2
	 * @param zSlizeVoxels
	 * @param pixelSize
	 * @return
	 */
	public static Point3d centerPointToWorldPoint (
			Point3d slicePoint1,
			Point3d slicePoint2,			
			double zSlizeVoxels,
			double pixelSize )
	{
		// Converts both slice points, then returns wpnt1 + (wpnt2 − wpnt1)/2.
		Point3d wpnt1 = slicePointToWorldPoint( slicePoint1, zSlizeVoxels, pixelSize );
		Point3d wpnt2 = slicePointToWorldPoint( slicePoint2, zSlizeVoxels, pixelSize );
		Point3d middlePnt = new Point3d();
		middlePnt.sub( wpnt2, wpnt1 );
		middlePnt.scale( 0.5 );
		middlePnt.add( wpnt1, middlePnt );
		return middlePnt;
	}
	
	/**
	 * 
	 * @param worldPoint
	 * @param zSlizeVoxels
	 * @param pixelSize
	 * @return
	 */
	public static Point3d worldPointToSlicePoint (
			Point3d worldPoint,
			double zSlizeVoxels,
			double pixelSize )
	{
		// Inverse of slicePointToWorldPoint: scales down first, then flips. Example: world z 79.8
		// with pixelSize 0.2 and 400 slices gives 399, then 0.
		Point3d slicePoint = new Point3d( worldPoint );
		slicePoint.scale( 1.0 / pixelSize );
		slicePoint.z = zSlizeVoxels - slicePoint.z - 1;
		return slicePoint;
	}
	
	/**
	 * 
	 * @param pnt
	 * @return
	 */
	public static Point3d java3DPointToWorldPoint ( Point3d pnt )
	{
		// Cyclic axis swap; worldPointToJava3DPoint undoes it. Example: (1,2,3) becomes (3,1,2)
		// and maps back to (1,2,3).
		return new Point3d( pnt.z, pnt.x, pnt.y );
	}
	
	/**
	 * 
	 * @param pnt
	 * @return
	 */
	public static Vector3d java3DVectorToWorldVector ( Vector3d pnt )
	{
		// Same cyclic swap as java3DPointToWorldPoint, applied to a direction.
		return new Vector3d( pnt.z, pnt.x, pnt.y );
	}
	
	/**
	 * 
	 * @param pnt
	 * @return
	 */
	public static Point3d worldPointToJava3DPoint ( Point3d pnt )
	{
		// Inverse swap: world (x, y, z) becomes Java 3D (y, z, x).
		return new Point3d( pnt.y, pnt.z, pnt.x );
	}
	
	/**
	 * Updates the given surface with the correct transform matrix
	 * 
	 * @param surfaceOverlay surface
	 * @param matrixType set which matrix should be updated 
	 * @param cimplant the implant
	 * @param volumeFrames
	 * @param pixelSizeInMm pixel dimensions
	 */
	public static void updateMatrixAccordingToControlPoints( 
			CSurfaceOverlay surfaceOverlay,
			int matrixType, 
			CImplant cimplant,
			int volumeFrames,
			double pixelSizeInMm )
	{
		// Reads the implant's occlusal and apical points as the upper and lower control points and
		// delegates.
		Point3d pnt1 = new Point3d( cimplant.getImplant().getOcclusalX(),
				cimplant.getImplant().getOcclusalY(),
				cimplant.getImplant().getOcclusalZ() );
		Point3d pnt2 = new Point3d( cimplant.getImplant().getApicalX(),
				cimplant.getImplant().getApicalY(),
				cimplant.getImplant().getApicalZ() );
		updateMatrixAccordingToControlPoints( surfaceOverlay, matrixType, pnt1, pnt2, volumeFrames, pixelSizeInMm );
	}

	/**
	 * Updates the given surface with the correct transform matrix
	 * 
	 * @param surfaceOverlay surface
	 * @param matrixType set which matrix should be updated 
	 * @param controlPointUpper
	 * @param controlPointLower
	 * @param volumeFrames
	 * @param pixelSizeInMm pixel dimensions
	 */
	public static void updateMatrixAccordingToControlPoints( 
			CSurfaceOverlay surfaceOverlay,
			int matrixType, 
			Point3d controlPointUpper,
			Point3d controlPointLower,
			int volumeFrames,
			double pixelSizeInMm )
	{
		// Aligns the surface's bounding-box axis with the control-point direction. The rotation
		// carries the current min-z-to-max-z direction onto the direction from the lower control
		// point to the upper one. The min-z face centre then moves to the lower control point, and
		// the result is stored under matrixType.
		Point3d ctrl1 = new Point3d( controlPointUpper );
		Point3d ctrl2 = new Point3d( controlPointLower );

		// Both z values are flipped to volumeFrames − z − 1. bottom comes from the upper control
		// point and top from the lower one.
		Point3d bottom = new Point3d( ctrl1.x, ctrl1.y,  volumeFrames - ctrl1.z - 1 );
		Point3d top = new Point3d( ctrl2.x, ctrl2.y, volumeFrames - ctrl2.z - 1 );

		Point3d top_mm = new Point3d( top );
		// top_mm, in pixelSizeInMm units, is where the surface's min-z face centre ends up.
		top_mm.scale( pixelSizeInMm );
		Point3d bottom_mm = new Point3d( bottom );
		bottom_mm.scale( pixelSizeInMm );

		// Bounding box of the surface vertices
		Point3d lower = new Point3d();
		// getVerticesF is read as a flat x, y, z float array, and the min and max per axis give
		// the untransformed bounding box.
		Point3d upper = new Point3d();
		lower.x = surfaceOverlay.getVerticesF()[ 0 ]; 
		lower.y = surfaceOverlay.getVerticesF()[ 1 ]; 
		lower.z = surfaceOverlay.getVerticesF()[ 2 ]; 
		upper.x = lower.x; 
		upper.y = lower.y; 
		upper.z = lower.z; 
		for ( int i = 3 ; i < surfaceOverlay.getVerticesF().length ; i+=3 )
		{
			lower.x = Math.min( lower.x, surfaceOverlay.getVerticesF()[ i ] ); 
			lower.y = Math.min( lower.y, surfaceOverlay.getVerticesF()[ i + 1 ] );
			lower.z = Math.min( lower.z, surfaceOverlay.getVerticesF()[ i + 2 ] );
			upper.x = Math.max( upper.x, surfaceOverlay.getVerticesF()[ i ] ); 
			upper.y = Math.max( upper.y, surfaceOverlay.getVerticesF()[ i + 1 ] );
			upper.z = Math.max( upper.z, surfaceOverlay.getVerticesF()[ i + 2 ] ); 
		}						
		double xDim = upper.x - lower.x;
		double yDim = upper.y - lower.y;
		double zDim = upper.z - lower.z;

		// Initial implant inclination 
		Point3d initTop_mm = new Point3d( 0.5 * xDim + lower.x, 0.5 * yDim + lower.y, lower.z );
		// Centres of the min-z and max-z faces. Their difference after the current matrix is the
		// surface's present axis direction.
		Point3d initBottom_mm = new Point3d( 0.5 * xDim + lower.x, 0.5 * yDim + lower.y, upper.z );

		// Base matrix: type 2 if present, else type 4, else the identity.
		Matrix4d matrix = surfaceOverlay.getMatrix( 2 );	
		if ( matrix == null )
			matrix = surfaceOverlay.getMatrix( 4 );	
		if ( matrix == null )
		{
			matrix = new Matrix4d();
			matrix.setIdentity();
		}
		Transform3D tr = new Transform3D();
		tr.set( matrix );
		tr.transform( initTop_mm );
		tr.transform( initBottom_mm );
		Vector3d initOrientation = new Vector3d();
		initOrientation.sub( initBottom_mm, initTop_mm );
		initOrientation.normalize();

		// Update implant inclination 
		Vector3d orientation = null;
		// Coincident control points keep the present orientation, so the rotation is the identity
		// and only the translation changes.
		if ( bottom.equals( top ) )
		{
			orientation = new Vector3d( initOrientation );
		}
		else
		{
			orientation = new Vector3d();
			orientation.sub( bottom, top );
			orientation.normalize();
		}

		Matrix4d rotMat = RxMathUtils.getTransformMatrixFromDirections( initOrientation, orientation );
	
		Transform3D tempTransform = new Transform3D();
		
		// Create a transformation matrix (to 0,0,0)
		tempTransform.setTranslation( new Vector3d( -initTop_mm.x, -initTop_mm.y, -initTop_mm.z ) );	
		// Unlike getRotationAroundPointMatrix, the translation back goes to top_mm rather than to
		// the rotation centre, so the surface is moved as well as turned.
		Matrix4d toOrigo = new Matrix4d();
		tempTransform.get( toOrigo );

		// Create a transformation matrix (back to it's place)
		tempTransform = new Transform3D();
		tempTransform.setTranslation( new Vector3d( top_mm.x, top_mm.y, top_mm.z ) );	
		Matrix4d backToPos = new Matrix4d();
		tempTransform.get( backToPos );

		// First, move object to 0,0,0, then rotate it, and then move it back 
		// to it's position to rotate it around point
		Matrix4d implantTfx = new Matrix4d( toOrigo );
		implantTfx.mul( rotMat, implantTfx );
		implantTfx.mul( backToPos, implantTfx );
		Matrix4d movementMatrix = new Matrix4d();
		// movementMatrix = implantTfx · matrix, so the existing matrix acts first and the new
		// placement is applied on top of it.
		movementMatrix.mul( implantTfx, matrix );
		surfaceOverlay.setMatrix( movementMatrix, matrixType );
	}

}
