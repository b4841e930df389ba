package sellemex.math;

import java.awt.geom.Point2D;

/**
 * A 2D vector with float components, the plane counterpart of RxVector3. The arithmetic methods
 * return new vectors; normalize() changes the vector itself.
 */
public final class RxVector2 {

	/**
	 * Public and mutable; normalize changes these in place.
	 */
	public float x;
	public float y;

	public RxVector2(float _x, float _y) {
		x = _x;
		y = _y;
	}

	/**
	 * The doubles are narrowed to float and lose precision.
	 */
	public RxVector2(double _x, double _y) {
		x = (float) _x;
		y = (float) _y;
	}

	public RxVector2(Point2D p) {
		this(p.getX(), p.getY());
	}

	public RxVector2(RxVector2 v) {
		this(v.x, v.y);
	}

	public RxVector2 add(RxVector2 v) {
		return new RxVector2(x + v.x, y + v.y);
	}

	public RxVector2 sub(RxVector2 v) {
		return new RxVector2(x - v.x, y - v.y);
	}

	public RxVector2 mul(float s) {
		return new RxVector2(x * s, y * s);
	}

	public float length() {
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Scales the vector to unit length and returns the length it had. A zero vector stays
	 * unchanged.
	 */
	public float normalize() {
		float len = length();
		// A zero vector returns 0 unchanged, so callers can test the result for a missing
		// direction.
		if (len > 0f) {
			x /= len;
			y /= len;
		}
		return len;
	}

	/**
	 * For unit vectors this is the cosine of the angle between them.
	 */
	public static float dot(RxVector2 v1, RxVector2 v2) {
		return v1.x * v2.x + v1.y * v2.y;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
