/*
 * Mutable three-component double vector whose arithmetic, rotation and clamping methods each
 * return a new instance, leaving the receiver unchanged; only the constructors and set write the
 * public fields. The plane rotations rotxy, rotxz and rotyz are the building blocks for transform,
 * which turns the receiver axis onto z, spins the argument about z, then undoes the alignment.
 */
package sellemex.math;

import javax.vecmath.Tuple3d;

/**
 * Vector 3 class
 * 
 */
public final class RxVector3 {

	public double x;
	public double y;
	public double z;

	/**
	 * Components are compared with ==, so 0.0 equals -0.0 and a NaN component never matches; null
	 * or any other type yields false.
	 */
	public boolean equals(Object o){
		if( ! (o instanceof RxVector3) ){
			return false;
		}
		RxVector3 t = (RxVector3)o;
		return x == t.x && y == t.y && z == t.z; 
	}
	
	public RxVector3(double _x, double _y, double _z) {
		x = _x;
		y = _y;
		z = _z;
	}

	public RxVector3() {
	}

	public RxVector3(Tuple3d t){
		x = t.x;
		y = t.y;
		z = t.z;
	}
	
	public RxVector3(RxVector3 t){
		x = t.x;
		y = t.y;
		z = t.z;
	}
	
	public void set(double nx, double ny, double nz) {
		x = nx;
		y = ny;
		z = nz;
	}

	public RxVector3 scale(double s) {
		return new RxVector3( x * s,y * s,z * s);
	}

	public RxVector3 scale(double sx, double sy, double sz) {
		return new RxVector3( x * sx,y * sy,z * sz);
	}

	public RxVector3 add(RxVector3 v) {
		return new RxVector3( x + v.x,y + v.y,z + v.z);
	}

	public RxVector3 sub(RxVector3 v) {
		return new RxVector3( x - v.x,y - v.y,z - v.z);
	}

	public double len() {
		return Math.sqrt(x*x + y*y + z*z);
	}

	/**
	 * A zero vector has length 0, so the factor is infinite and every component becomes NaN.
	 */
	public RxVector3 normalize() {
		return scale( 1.0 / len() );
	}
	
	public double dot(RxVector3 vec){
		return x * vec.x + y * vec.y + z * vec.z;
	}

	/**
	 * Result lies in [0, π]; a zero-length operand makes the quotient NaN.
	 */
	public double angle(RxVector3 vec){
		double len1 = len();
		double len2 = vec.len();
		return Math.acos(dot(vec) / (len1 * len2));
	}

	public String toString()
	{
		return "(" + x +" " + y + " "+ z+")";
	}
	
	public String toStringShort(){
		return String.format("(%.2f %.2f %.2f)", x, y, z);
	}

	/**
	 * cs and sn are the cosine and sine of the angle; with cs=0, sn=1 the vector (1,0,0) becomes
	 * (0,-1,0).
	 */
	public RxVector3 rotxy(double cs, double sn) {
		return new RxVector3( 
				cs * x + sn * y, 
				-sn * x + cs * y, z);
	}

	public RxVector3 rotxz(double cs, double sn) {
		return new RxVector3( 
				cs * x + sn * z, y, 
				-sn * x + cs * z);
	}

	public RxVector3 rotyz(double cs, double sn) {
		return new RxVector3( x,
				cs * y + sn * z,
				-sn * y + cs * z);
	}
	
	static double len(double x, double y){
		return Math.sqrt(x*x+y*y);
	}
	
	/**
	 * Rotates the given vector around this vector as axis by the given angle.
	 * @param v The vector to transform
	 * @param a The angle
	 * @return The transformed vector
	 */
	public RxVector3 transform(RxVector3 v, double a){
		RxVector3 vz = this;
		double l1 = len(vz.z, vz.x);
		// A zero length means the axis has no x or z part, so the identity (cs 1, sn 0) is used
		// instead of dividing by zero.
		double cs1 = l1 == 0 ? 1 : vz.z / l1;
		double sn1 = l1 == 0 ? 0 : -vz.x / l1;
		// Example: axis (1,0,0) gives cs1=0, sn1=-1 and is turned to (0,0,1), so l2=1, cs2=1,
		// sn2=0.
		vz = vz.rotxz(cs1, sn1);
		double l2 = len(vz.z, vz.y);
		double cs2 = l2 == 0 ? 1 : vz.z / l2;
		double sn2 = l2 == 0 ? 0 : -vz.y / l2;
		vz = vz.rotyz(cs2, sn2);
		// The same two rotations are applied to v so that the spin below is about the aligned
		// axis.
		v = v.rotxz(cs1, sn1);
		v = v.rotyz(cs2, sn2);
		double cs3 = Math.cos(a);
		double sn3 = Math.sin(a);
		v = v.rotxy(cs3, sn3);
		// Reapplying the rotations in reverse order with negated sines undoes each one, returning
		// v to the original frame.
		v = v.rotyz(cs2, -sn2);
		v = v.rotxz(cs1, -sn1);
		return v;
	}

	public static RxVector3 crossProduct(RxVector3 v1, RxVector3 v2){
		RxVector3 vec1 = v1;
		RxVector3 vec2 = v2;
		double nx =  vec1.y*vec2.z - vec1.z*vec2.y;
		double ny =  vec1.z*vec2.x - vec1.x*vec2.z;
		double nz =  vec1.x*vec2.y - vec1.y*vec2.x;
		return new RxVector3(nx, ny, nz);
	}
	
	public RxVector3 limit(double min, double max){
		double x1 = x < min ? min : x > max ? max : x; 
		double y1 = y < min ? min : y > max ? max : y;
		double z1 = z < min ? min : z > max ? max : z;
		return new RxVector3(x1,y1,z1);
	}
	
	public RxVector3 limit(double minX, double maxX, double minY, double maxY, double minZ, double maxZ){
		double x1 = x < minX ? minX : x > maxX ? maxX : x; 
		double y1 = y < minY ? minY : y > maxY ? maxY : y;
		double z1 = z < minZ ? minZ : z > maxZ ? maxZ : z;
		return new RxVector3(x1,y1,z1);
	}

}
