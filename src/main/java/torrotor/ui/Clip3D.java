package torrotor.ui;

import sellemex.math.RxVector3;

/**
 * This class is capable of clipping 3D lines (vectors, or two 3d points)
 */
public class Clip3D {
	//Clipping boundaries
	private double x0, y0, z0, x1, y1, z1;

	/**
	 * Constructor
	 * @param minx	minimum x value 
	 * @param maxx	maximum x value 
	 * @param miny	minimum y value 
	 * @param maxy	maximum y value 
	 * @param minz	minimum z value 
	 * @param maxz	maximum z value 
	 */
	public Clip3D(double minx, double maxx, double miny, double maxy, double minz, double maxz) {
		x0 = minx;
		x1 = maxx;
		y0 = miny;
		y1 = maxy;
		z0 = minz;
		z1 = maxz;
	}
	
	/**
	 * For debug purpose only
	 * @return		String representing Clip3D
	 */
	@Override
	public String toString() {
		return ("x0 " + x0 + " x1 " + x1 + " y0 " + y0 + " y1 " + y1 + " z0 " + z0 + " z1 " + z1); 
	}
	
	/**
	 * Returns a code (bit mask) of a point, which tells which boundaries the point lies outside of
	 * @param v		The point
	 * @return		0 if the point is inside the boundaries, otherwise the outside bits
	 */
	private int code(RxVector3 v) {
		int t = 0;
		if (v.x < x0)
			t |= 1;
		if (v.x > x1)
			t |= 2;
		if (v.y < y0)
			t |= 4;
		if (v.y > y1)
			t |= 8;
		if (v.z < z0)
			t |= 16;
		if (v.z > z1)
			t |= 32;
		return (t);
	}

	/**
	 * Clip point v0 by boundary c
	 * @param c		The code
	 * @param v0	The point
	 * @param v1	The other end point of the line
	 * @return		The code of the clipped point
	 */
	private int clip(int c, RxVector3 v0, RxVector3 v1) {
		double x = 0;
		double y = 0;
		double z = 0;
		
		if ((c & 1) != 0) {
			// The divisor is never zero here: if both ends had the same x, they would share bit 1
			// and be rejected first. Example: x0=0, v0=(-5,0,0), v1=(5,10,0) gives t=0.5 and the
			// point (0,5,0).
			double t = (x0 - v0.x) / (v1.x - v0.x);
			x = x0;
			y = v0.y + t * (v1.y - v0.y);
			z = v0.z + t * (v1.z - v0.z);
		} else if ((c & 2) != 0) {
			double t = (x1 - v0.x) / (v1.x - v0.x);
			x = x1;
			y = v0.y + t * (v1.y - v0.y);
			z = v0.z + t * (v1.z - v0.z);
		} else if ((c & 4) != 0) {
			double t = (y0 - v0.y) / (v1.y - v0.y);
			x = v0.x + t * (v1.x - v0.x);
			y = y0;
			z = v0.z + t * (v1.z - v0.z);
		} else if ((c & 8) != 0) {
			double t = (y1 - v0.y) / (v1.y - v0.y);
			x = v0.x + t * (v1.x - v0.x);
			y = y1;
			z = v0.z + t * (v1.z - v0.z);
		} else if ((c & 16) != 0) {
			double t = (z0 - v0.z) / (v1.z - v0.z);
			x = v0.x + t * (v1.x - v0.x);
			y = v0.y + t * (v1.y - v0.y);
			z = z0;
		} else if ((c & 32) != 0) {
			double t = (z1 - v0.z) / (v1.z - v0.z);
			x = v0.x + t * (v1.x - v0.x);
			y = v0.y + t * (v1.y - v0.y);
			z = z1;
		}

		v0.x = x;
		v0.y = y;
		v0.z = z;
		return (code(v0));
	}

	/**
	 * The result array and both points are reused by every call, so the next clip overwrites a
	 * returned result. The input points are copied and never changed.
	 */
	RxVector3[] ret = new RxVector3[2];
	RxVector3 v0 = new RxVector3();
	RxVector3 v1 = new RxVector3();
	
	/**
	 * Clips the points with the boundaries
	 * @param iv0	First point
	 * @param iv1	Second point
	 * @return		Clipped points
	 */
	public RxVector3[] clip(RxVector3 iv0, RxVector3 iv1) {
		v0.x = iv0.x;
		v0.y = iv0.y;
		v0.z = iv0.z;
		v1.x = iv1.x;
		v1.y = iv1.y;
		v1.z = iv1.z;
		int c0 = code(v0);
		int c1 = code(v1);
		// Each pass moves one outside end onto one boundary plane until both codes are 0. If both
		// ends share an outside bit, they lie beyond the same plane, so the segment misses the box
		// and null is returned.
		while ((c0 | c1) != 0) {
			if ((c0 & c1) != 0)
				return (null);

			if (c0 != 0) {
				c0 = clip(c0, v0, v1);
			} else if (c1 != 0) {
				c1 = clip(c1, v1, v0);
			}
		}
		ret[0] = v0;
		ret[1] = v1;
		return (ret);
	}
}
