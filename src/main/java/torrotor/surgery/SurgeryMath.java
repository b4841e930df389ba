package torrotor.surgery;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import sellemex.tools.SurgeryOperators;

/**
 * Mathematical functions
 */
public abstract class SurgeryMath {
	/**
	 * Rotates by the given angle about an arbitrary axis running from axisStart to axisEnd.
	 */
	public static Matrix4d rotateAboutArbitraryAxis(Vector3f axisStart, Vector3f axisEnd, double angle) {
		return rotateAboutArbitraryAxis(new Point3d(axisStart), new Point3d(axisEnd), angle);
	}
	
	/**
	 * Rotates by the given angle about an arbitrary axis running from axisStart to axisEnd.
	 */
	public static Matrix4d rotateAboutArbitraryAxis(Point3d axisStart, Point3d axisEnd, double angle) {
		Vector3d tv = new Vector3d(axisEnd);
		tv.sub(axisStart);
		double dx = tv.x;
		double dy = tv.y;
		double dz = tv.z;
		double length = Math.sqrt(dx*dx + dy*dy + dz*dz);
		double yzLength = Math.sqrt(dy*dy + dz*dz);
		
		Matrix4d D = new Matrix4d();
		D.setIdentity();
		D.m03 = -axisStart.x; // negative origin.x translation
		D.m13 = -axisStart.y; // negative origin.y translation
		D.m23 = -axisStart.z; // negative origin.z translation
		Matrix4d DInv = new Matrix4d(D);
		DInv.invert();
		
		Matrix4d Rx = new Matrix4d();
		Rx.setIdentity();
		// An axis along x already lies in the xz plane, so Rx stays identity and Ry alone maps
		// (1,0,0) onto (0,0,1).
		if (yzLength != 0) {
			Rx.m11 = dz / yzLength;
			Rx.m12 = -dy / yzLength;
			Rx.m21 = dy / yzLength;
			Rx.m22 = dz / yzLength;
		}
		
		Matrix4d RxInv = new Matrix4d(Rx);
		RxInv.invert();
		
		Matrix4d Ry = new Matrix4d();
		Ry.setIdentity();
		// If axisStart equals axisEnd, Ry stays identity too and the result is a plain z rotation
		// about axisStart.
		if (length != 0) {
			Ry.m00 = yzLength / length;
			Ry.m02 = -dx / length;
			Ry.m20 = dx / length;
			Ry.m22 = yzLength / length;
		}
		
		Matrix4d RyInv = new Matrix4d(Ry);
		RyInv.invert();
		
		Matrix4d Rz = new Matrix4d();
		Rz.setIdentity();
		Rz.m00 = Math.cos(angle);
		Rz.m01 = -Math.sin(angle);
		Rz.m10 = Math.sin(angle);
		Rz.m11 = Math.cos(angle);
		
		// Applied to column vectors right to left: D moves axisStart to the origin, Rx turns the
		// axis into the xz plane, Ry lays it on z, Rz turns by angle, then the inverses undo each
		// step. Any other order rotates about a different axis.
		Matrix4d tot = new Matrix4d(DInv);
		tot.mul(RxInv);
		tot.mul(RyInv);
		tot.mul(Rz);
		tot.mul(Ry);
		tot.mul(Rx);
		tot.mul(D);
		return tot;
	}

	/**
	 * Find projection of a given point on a given plane
	 */
	public static Vector3f projectPointOnPlane(Vector3f planeNormal, Vector3f pointOnPlane, Vector3f point) {
		Vector3f projectedPoint = new Vector3f(point);
		projectedPoint.sub(pointOnPlane);		
		// planeNormal must be unit length for this dot to be the signed distance; a normal of
		// length k moves the point k squared times too far.
		float distance = projectedPoint.dot(planeNormal);
		Vector3f N = new Vector3f(planeNormal);
		N.scale(distance);
		projectedPoint = new Vector3f(point);
		projectedPoint.sub(N);
		return projectedPoint;
	}
	
	/**
	 * Find projection of a given point on a given line
	 */
	public static Point3d projectPointOnLine(Vector3f startPoint, Vector3f endPoint, Vector3f point) {
		// The line direction is the normal of a plane through point, so the line meets that plane
		// at the foot of the perpendicular. The direction need not be unit length, but coincident
		// endpoints give NaN.
		Vector3f planeNormal = new Vector3f(endPoint);
		planeNormal.sub(startPoint);
		Point3d projectedPoint = getIntersectioOfPlaneAndLine(planeNormal, point, planeNormal, startPoint);
		return projectedPoint;
	}
	
	/**
	 * Find rotation matrix to rotate vector A to align with vector B
	 */
	public static Matrix4d findRotationMatrixToAlignVectorAtoVectorB(Vector3d A, Vector3d B) {
		return findRotationMatrixToAlignVectorAtoVectorB(new Vector3f(A), new Vector3f(B));
	}
	
	/**
	 * Find rotation matrix to rotate vector A to align with vector B
	 */
	public static Matrix4d findRotationMatrixToAlignVectorAtoVectorB(Vector3f A, Vector3f B) {
		// Exact equality only; same-direction vectors of other lengths, and opposite vectors, have
		// a zero cross product and also end as identity.
		if (A.equals(B)) {
			Matrix4d R = new Matrix4d();
			R.setIdentity();
			return R;
		}
		
		Vector3f normalizedB = new Vector3f(B);
		normalizedB.normalize();
		Vector3f normalizedA = new Vector3f(A);
		normalizedA.normalize();
		
		Vector3f axis = new Vector3f();
		// Rodrigues form R = I + [v]x + [v]x²(1 - cos)/sin², where v is the cross product of the
		// unit vectors, so |v| is the sine.
		axis.cross(normalizedA, normalizedB);
		
		float sinAngle = axis.length();
		float cosAngle = normalizedA.dot(normalizedB);
		
		Matrix3f vx = new Matrix3f();
		vx.m10 = axis.z; 
		vx.m20 = -axis.y;
		vx.m01 = -axis.z;
		vx.m21 = axis.x;
		vx.m02 = axis.y;
		vx.m12 = -axis.x;
		
		Matrix3f rotMatrix = new Matrix3f();
		rotMatrix.setIdentity();
		rotMatrix.add(vx);
		// the second-order term is undefined for parallel vectors
		if (sinAngle != 0) {
			vx.mul(vx);
			vx.mul((1 - cosAngle) / (sinAngle * sinAngle));
			rotMatrix.add(vx);
		}
		
		Matrix4d R = new Matrix4d();
		R.setIdentity();
		R.setRotation(rotMatrix);
		
		return R;
	}
	
	/**
	 * Calculates the normal vector to a plane defined by three point coordinates
	 */
	public static Vector3f getPlaneNormal(Point3d c1, Point3d c2, Point3d c3) {
		return getPlaneNormal(new Vector3f(c1), new Vector3f(c2), new Vector3f(c3));
	}
	
	/**
	 * Calculates the normal vector to a plane defined by three point coordinates
	 */
	public static Vector3d getPlaneNormal(Vector3d c1, Vector3d c2, Vector3d c3) {
		Vector3d edge1 = new Vector3d(c2);
		edge1.sub(c1);
		Vector3d edge2 = new Vector3d(c3);
		edge2.sub(c1);
		Vector3d normal = new Vector3d();
		// edge2×edge1 sets the side: c1=(0,0,0), c2=(1,0,0), c3=(0,1,0) gives (0,0,-1). Collinear
		// points give NaN after normalize.
		normal.cross(edge2, edge1);
		normal.normalize();
		
		return normal;
	}
	
	/**
	 * Calculates the normal vector to a plane defined by three point coordinates
	 */
	public static Vector3f getPlaneNormal(Vector3f c1, Vector3f c2, Vector3f c3) {
		Vector3f edge1 = new Vector3f(c2);
		edge1.sub(c1);
		Vector3f edge2 = new Vector3f(c3);
		edge2.sub(c1);
		Vector3f normal = new Vector3f();
		normal.cross(edge2, edge1);
		normal.normalize();
		
		return normal;
	}
	
	/**
	 * Calculates the intersection point of a plane and a line
	 */
	public static Point3d getIntersectioOfPlaneAndLine(Vector3f planeNormal, Vector3f pointOnPlane, Vector3f line, Vector3f pointOnLine) {
		Vector3f offset = new Vector3f(pointOnPlane);
		offset.sub(pointOnLine);
		// The line parameter is (offset·n)/(line·n); a line parallel to the plane divides by zero
		// and gives infinite or NaN coordinates. The factor is cut to float precision.
		double denominator = offset.dot(planeNormal);
		double numerator = line.dot(planeNormal);
		Vector3d scaledLine = new Vector3d(line);
		scaledLine.scale((float) (denominator / numerator));
		Point3d intersection = new Point3d(pointOnLine);
		intersection.add(scaledLine);
		return intersection;
	} 

	/**
	 * Returns the angle of a 2D point
	 */
	public static float getAngle(Point2f p) {
		// The result lies in [0, 2π), counterclockwise from +x; (-1,-1) gives π + π/4 and the
		// origin gives 0.
		float phi = 0;
		if (p.x == 0) {
			if (p.y == 0) {
				phi = 0;
			} else if (p.y > 0) {
				phi = (float)(Math.PI / 2);
			} else {
				phi = (float)(Math.PI * 1.5);
			}
		} else if (p.y == 0) {
			if (p.x > 0) {
				phi = 0;
			} else {
				phi = (float)(Math.PI);
			}
		} else if (p.x > 0 && p.y > 0) {
			phi = (float)(Math.atan(p.y/p.x));
		} else if (p.x < 0 && p.y > 0) {
			phi = (float)(Math.PI - Math.atan(p.y/-p.x));
		} else if (p.x < 0 && p.y < 0) {
			phi = (float)(Math.PI + Math.atan(-p.y/-p.x));
		} else {
			phi = (float)(Math.PI * 2 - Math.atan(-p.y/(p.x)));
		}
		
		return phi;
	}
	
	/**
	 * Tests whether the ray from eye hits the triangle, writing the hit point on the triangle's plane into intersection.
	 * Returns -1 for a degenerate triangle, 0 for no hit, 1 for a hit and 2 if the ray lies in the triangle's plane.
	 */
	public static int rayIntersectsTriangle(Vector3d v0, Vector3d v1, Vector3d v2, Vector3d ray, Point3d eye, Vector3d intersection) {
		Vector3d u = new Vector3d();
		u.sub(v1,v0);
		
		Vector3d v = new Vector3d();
		v.sub(v2,v0);
		
		Vector3d normal = new Vector3d();
		normal.cross(u,v);
		
		if (normal.length() == 0) {
			return -1; // triangle is degenerate
		}
		
		Vector3d w0 = new Vector3d();
		w0.sub(eye,v0);
		
		Vector3d temp = new Vector3d(normal);
		double numerator = -temp.dot(w0);
		
		double denominator = temp.dot(ray);
		
		// The ray is parallel to the plane; 2 only when the eye itself lies in that plane.
		if (Math.abs(denominator) < 0.00000001) {
			return(numerator == 0 ? 2 : 0);
		}
		
		double distance = numerator / denominator;
		
		// The plane is behind the eye. The distance is measured in lengths of ray.
		if (distance < 0.0) {
			return 0;
		}
		
		temp = new Vector3d(ray);
		temp.scale(distance);
		// intersection is written before the inside test, so a later 0 still leaves the plane hit
		// in it.
		intersection.add(eye,temp);
		
		// is intersection inside triangle
		double uu = u.dot(u);
		double uv = u.dot(v);
		double vv = v.dot(v);
		
		Vector3d w = new Vector3d();
		w.sub(intersection, v0);
		
		double wu = w.dot(u);
		double wv = w.dot(v);
		
		// D is minus |u×v|², never zero after the degenerate check. s and t run along u and v;
		// inside means s≥0, t≥0 and s+t≤1.
		double D = uv*uv - uu*vv;
		
		double s = (uv*wv - vv*wu) / D;
		if (s < 0 || s > 1) {
			return 0;
		}
		
		double t = (uv*wu - uu*wv) / D;
		if (t < 0 || (s + t) > 1) {
			return 0;
		}
		
		return 1;
	}
	
	/**
	 * Returns true if a sphere intersects with a ray, false otherwise
	 */
	public static boolean rayIntersectsSphere(Vector3d point, double r, Vector3d ray, Point3d eye) {
		// Normalizes the caller's ray in place. Only the discriminant is tested, so a sphere
		// behind the eye also counts.
		ray.normalize();
		
		Vector3d offset = new Vector3d(eye);
		offset.sub(point);
		
		double qa = ray.dot(ray);
		double qb = 2 * offset.dot(ray);
		double qc = offset.dot(offset) - r*r;
		double discriminant = qb*qb - 4*qa*qc;
		if (discriminant < 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Finds a rotation matrix that rotates what is defined as the z axis and x axis to align with the normal of the frankfurt plane and midsagittal plane respectively
	 */
	public static Matrix4d findRefCoordinateRotationMatrix(SurgeryOperators.ParametricPlane frankfurtPlane, SurgeryOperators.ParametricPlane midLinePlane) {
		if (frankfurtPlane == null && midLinePlane == null) {
			Matrix4d R = new Matrix4d();
			R.setIdentity();
			return R;
		}

		// Transform along z
		Vector3d b = new Vector3d(0, 0, 1);
		// A null plane keeps the default axis for that step.
		if (frankfurtPlane != null) {
			b = new Vector3d(frankfurtPlane.a_, frankfurtPlane.b_, frankfurtPlane.c_);
			b.normalize();
		}
		Vector3d a = new Vector3d(0, 0, 1);
		
		Vector3d v = new Vector3d();
		v.cross(a, b);
		
		double s = v.length();
		double c = a.dot(b);
		
		Matrix3d vx = new Matrix3d();
		vx.m10 = v.z; 
		vx.m20 = -v.y;
		vx.m01 = -v.z;
		vx.m21 = v.x;
		vx.m02 = v.y;
		vx.m12 = -v.x;
		
		Matrix3d rotMatrixZ = new Matrix3d();
		rotMatrixZ.setIdentity();
		rotMatrixZ.add(vx);
		// the second-order term is undefined for parallel vectors
		if (s != 0) {
			vx.mul(vx);
			vx.mul((1 - c) / (s * s));
			rotMatrixZ.add(vx);
		}
		
		// Transform along x
		b = new Vector3d(1, 0, 0);
		if (midLinePlane != null) {
			b = new Vector3d(-midLinePlane.a_, -midLinePlane.b_, -midLinePlane.c_);
			b.normalize();
		}
		a = new Vector3d(1, 0, 0);
		// x is first carried by the z rotation and then turned onto b. The z alignment holds only
		// if b is perpendicular to the Frankfurt normal.
		rotMatrixZ.transform(a);
		
		v = new Vector3d();
		v.cross(a, b);
		
		s = v.length();
		c = a.dot(b);
		
		vx = new Matrix3d();
		vx.m10 = v.z; 
		vx.m20 = -v.y;
		vx.m01 = -v.z;
		vx.m21 = v.x;
		vx.m02 = v.y;
		vx.m12 = -v.x;
		
		Matrix3d rotMatrixX = new Matrix3d();
		rotMatrixX.setIdentity();
		rotMatrixX.add(vx);
		if (s != 0) {
			vx.mul(vx);
			vx.mul((1 - c) / (s * s));
			rotMatrixX.add(vx);
		}
		// rotMatrixZ is applied first, then rotMatrixX.
		rotMatrixX.mul(rotMatrixZ);
		
		Matrix4d R = new Matrix4d();
		R.setIdentity();
		R.setRotation(rotMatrixX);
		
		return R;
	}
}
