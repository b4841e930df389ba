package sellemex.math;

import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;
import javax.vecmath.Vector4f;

/**
 * Class with some matrix utilized methods.
 *
 */
public class RxMatrixUtils {

	/**
	 * Extracts transformation angles in euler format from a matrix containing the transformation. 
	 * Those angles represent the rotation in zyx axis.
	 * @param matrix
	 * @return The angles in the format: x = rotX, y = rotY, z = rotZ
	 */
	public static Vector3d getEulerAngles(Matrix4d matrix){
		return getEulerAngles(matrix, null);
	}

	/**
	 * Extracts transformation angles in euler format from a matrix containing the transformation. 
	 * Those angles represent the rotation in zyx axis.
	 * @param matrix
	 * @param angles1 					Provide an instance if you don't want to create a new one for the 
	 * 									result. If null provided one instance of Vector3d will be returned.
	 * @return The angles in the format: x = rotX, y = rotY, z = rotZ
	 */
	public static Vector3d getEulerAngles(Matrix4d matrix, Vector3d angles1){
		
		// When angles1 is given, it is overwritten and returned.
		Vector3d angles = angles1;
		
		if( angles == null){
			angles = new Vector3d();
		}
		
		// When m20 is exactly ±1, cos(rotY) is 0 and rotX and rotZ cannot be told apart, so z is
		// fixed at 0 and x takes the whole rotation. The test is exact, so values merely close to
		// ±1 take the general branch.
		if (matrix.m20 == 1)
		{
			angles.x = Math.atan2(-matrix.m01, -matrix.m02);
			angles.y = -Math.PI / 2;
			angles.z = 0;
		}
		else if (matrix.m20 == -1)
		{
			angles.x = Math.atan2(matrix.m01, matrix.m02);
			angles.y = Math.PI / 2;
			angles.z = 0;
		}
		else
		{
			// For a matrix Rz·Ry·Rx, which is what rotateEulerZYX builds, this recovers x, y and
			// z. y is in [-π/2, π/2] because its second atan2 argument is never negative; x and z
			// are in (-π, π].
			angles.x = Math.atan2(matrix.m21, matrix.m22);
			angles.y = Math.atan2(-matrix.m20, Math.sqrt(matrix.m00*matrix.m00+matrix.m10*matrix.m10));
			angles.z = Math.atan2(matrix.m10, matrix.m00);
		}

		return angles;
	}
	
	/**
	 * Inverts the matrix in place. Only for matrixes representing transformations in 3D!
	 * @param m
	 * @return The inverted matrix
	 */
	public static Matrix4d invert(Matrix4d m){
		// transpose R
		double f10 = m.m10;
		// These lower entries are saved first because the next lines overwrite them with the upper
		// entries before they are copied up.
		double f20 = m.m20;
		double f21 = m.m21;

		m.m00 = m.m00;
		m.m10 = m.m01;
		m.m20 = m.m02;
		// The bottom row is reset to 0 0 0 1, so any projective part of the input is dropped.
		m.m30 = 0.0f;

		m.m01 = f10;
		m.m11 = m.m11;
		m.m21 = m.m12;
		m.m31 = 0.0f;

		m.m02 = f20;
		m.m12 = f21;
		m.m22 = m.m22;
		m.m32 = 0.0f;

		// Pt 
		final double fPx = -1 * ( m.m00*m.m03 + m.m01*m.m13 + m.m02*m.m23 );
		final double fPy = -1 * ( m.m10*m.m03 + m.m11*m.m13 + m.m12*m.m23 );
		final double fPz = -1 * ( m.m20*m.m03 + m.m21*m.m13 + m.m22*m.m23 );

		m.m03 = fPx;
		m.m13 = fPy;
		m.m23 = fPz;
		m.m33 = 1.0f;
		return m;
	}

	/**
	 * Performs the multiplication between a 4x3 matrix(relevant data: m**) and a vector with four entries (x,y,z,1).
	 * The vector is updated with the result and returned.
	 * IMPORTANT: Passing on a vector where w is not equal to 1 will return undefined results.
	 */
	public static Vector4d matVecMul(Matrix4d m , Vector4d v){          
		// The bottom row m30..m33 is never read and w is forced to 1, but v.w still scales the
		// translation column. With w = 0 the translation is skipped, yet the result carries w = 1.
		final double dX = m.m00 * v.x + m.m01 * v.y + m.m02 * v.z + m.m03 *v.w; 
		final double dY = m.m10 * v.x + m.m11 * v.y + m.m12 * v.z + m.m13 *v.w; 
		final double dZ = m.m20 * v.x + m.m21 * v.y + m.m22 * v.z + m.m23 *v.w; 
				
		// All components are computed from the old v before any are written, because v is both
		// input and output.
		v.x = dX;
		v.y = dY;
		v.z = dZ;
		v.w = 1;
		
		return v;
	}

    /**
     * Float version of matVecMul: the vector is updated with the product of the matrix
     * and the vector (w set to 1) and returned.
     *
     * @param m
     * @param v
     * @return The updated vector
     */
    public static Vector4f matVecMulf(Matrix4f m , Vector4f v) {
        // Same as matVecMul in float: the bottom row is ignored and w is set to 1.
        float dX = m.m00 * v.x + m.m01 * v.y + m.m02 * v.z + m.m03 * v.w;
        float dY = m.m10 * v.x + m.m11 * v.y + m.m12 * v.z + m.m13 * v.w;
        float dZ = m.m20 * v.x + m.m21 * v.y + m.m22 * v.z + m.m23 * v.w;

        v.x = dX;
        v.y = dY;
        v.z = dZ;
        v.w = 1.0f;

        return v;
    }
    
	/**
	 * Performs the multiplication between a 4x4 matrix and a vector with four entries (x,y,z,w) 
	 * (correct method for 4x4 matrix and (x,y,z,w) vector). The vector is updated with the result and returned.
	 */
	public static Vector4d matVecMul2(Matrix4d m , Vector4d v){          
		
		final double dX = m.m00 * v.x + m.m01 * v.y + m.m02 * v.z + m.m03 *v.w; 
		final double dY = m.m10 * v.x + m.m11 * v.y + m.m12 * v.z + m.m13 *v.w; 
		final double dZ = m.m20 * v.x + m.m21 * v.y + m.m22 * v.z + m.m23 *v.w; 
		final double dW = m.m30 * v.x + m.m31 * v.y + m.m32 * v.z + m.m33 *v.w; 
				
		v.x = dX;
		v.y = dY;
		v.z = dZ;
		v.w = dW;	
		
		return v;
	}	

	/**
	 * Builds the matrix of a rotation around the given vector by angle theta
	 * Implemented following the equation: R = I + sin(theta)*Rk + (1 - cos(theta))*(Rk^2) 
	 * Rk is the matrix representation of the cross product between vector k and any vector v  
	 * @param k The rotation vector
	 * @param dTheta The rotation angle 
	 * @param m The rotation matrix
	 * @return The rotation matrix
	 */
	public static Matrix4d rotateK ( Vector4d k, double dTheta, Matrix4d m ){
		// All 16 entries are written below, so any earlier content of m does not matter. k must be
		// unit length for the result to be a rotation, and k.w is ignored. For example, k =
		// (0,0,1) with θ = π/2 gives m00 = 0, m10 = 1, m01 = -1, the same as rotateZ.
		Matrix4d rotK = null;
		if(m == null){
			rotK = new Matrix4d();
		}
		else{
			rotK = m;
		}
		final double c = Math.cos(dTheta);
		final double s = Math.sin(dTheta);
		final double v = 1- Math.cos(dTheta);
		rotK.m00 = k.x*k.x*v + c;
		rotK.m10 = k.x*k.y*v + k.z*s;
		rotK.m20 = k.x*k.z*v - k.y*s;
		rotK.m30 = 0;
		rotK.m01 = k.x*k.y*v - k.z*s;
		rotK.m11 = k.y*k.y*v + c;
		rotK.m21 = k.y*k.z*v + k.x*s;
		rotK.m31 = 0;
		rotK.m02 = k.x*k.z*v + k.y*s;
		rotK.m12 = k.y*k.z*v - k.x*s;
		rotK.m22 = k.z*k.z*v + c;
		rotK.m32 = 0;
		rotK.m03 = 0;
		rotK.m13 = 0;
		rotK.m23 = 0;
		rotK.m33 = 1;
		return rotK;
	}

	/**
	 * Builds the matrix of a rotation around the given vector by angle theta and multiplies it with m2
	 * Implemented following the equation: R = I + sin(theta)*Rk + (1 - cos(theta))*(Rk^2) 
	 * Rk is the matrix representation of the cross product between vector k and any vector v  
	 * @param k The rotation vector
	 * @param dTheta The rotation angle 
	 * @param m1 The resulting matrix
	 * @param m2 The matrix multiplied onto the rotation
	 * @return The rotation matrix multiplied with m2
	 */
	public static Matrix4d rotateK ( Vector4d k, double dTheta, Matrix4d m1, Matrix4d m2 ){
		// The product is rotK·m2, so m2 acts on a vector first and the rotation second. If m1 and
		// m2 are the same object, m2 is overwritten by the rotation before the product.
		Matrix4d rotK = rotateK (k, dTheta, m1);
		rotK.mul(m2);
		return rotK;
	}

	/**
	 * Rotation around the x-axis matrix
	 * @param dGamma The rotation angle
	 * @param m1	 The resulting matrix
	 * @param v1	 The vector
	 * @return The rotation of the vector
	 */
	public static Vector4d rotateX ( double dGamma, Matrix4d m1, Vector4d v1){
		Matrix4d rotX = null;
		if(m1 == null){
			rotX = new Matrix4d();
		}
		else{
			rotX = m1;
		}
		final double c = Math.cos(dGamma);      
		final double s = Math.sin(dGamma);  
		// Only the 3x3 part of m1 is written. It serves as scratch here: its translation and
		// bottom row are neither reset nor used, and v1.w is ignored and then set to 1.
		rotX.m00 = 1; 
		rotX.m10 = 0; 
		rotX.m20 = 0; 
		rotX.m01 = 0; 
		rotX.m11 = c; 
		rotX.m21 = s; 
		rotX.m02 = 0; 
		rotX.m12 = -s; 
		rotX.m22 = c; 

		final double dX = rotX.m00 * v1.x + rotX.m01 * v1.y + rotX.m02 * v1.z;
		final double dY = rotX.m10 * v1.x + rotX.m11 * v1.y + rotX.m12 * v1.z;
		final double dZ = rotX.m20 * v1.x + rotX.m21 * v1.y + rotX.m22 * v1.z;
		v1.x = dX;
		v1.y = dY;
		v1.z = dZ;
		v1.w = 1;
		return v1;
	}
	
	/**
	 * Rotation around x-axis matrix
	 * @param dBeta The rotation angle in radians
	 * @param m1	The rotation matrix
	 * @return Rotation matrix x
	 */
	public static Matrix4d rotateX(double dBeta, Matrix4d m1){
		Matrix4d rotX = null;
		if(m1 == null){
			rotX = new Matrix4d();
		}
		else{
			rotX = m1;
		}
		final double c = Math.cos(dBeta);      
		final double s = Math.sin(dBeta);  
		rotX.m00 = 1; 
		rotX.m10 = 0; 
		rotX.m20 = 0; 
		rotX.m30 = 0;
		rotX.m01 = 0; 
		rotX.m11 = c; 
		rotX.m21 = s; 
		rotX.m31 = 0; 
		rotX.m02 = 0; 
		rotX.m12 = -s; 
		rotX.m22 = c;
		rotX.m32 = 0;
		rotX.m03 = 0;
		rotX.m13 = 0;
		rotX.m23 = 0;
		rotX.m33 = 1;
		return rotX;
	}

	/**
	 * Rotation around the y-axis
	 * @param dBeta The rotation angle
	 * @param m1	The resulting matrix
	 * @param v1	The vector
	 * @return The rotation of the vector
	 */
	public static Vector4d rotateY(double dBeta, Matrix4d m1, Vector4d v1){
		Matrix4d rotY = null;
		if(m1 == null){
			rotY = new Matrix4d();
		}
		else{
			rotY = m1;
		}
		final double c = Math.cos(dBeta);      
		final double s = Math.sin(dBeta);  
		rotY.m00 = c; 
		rotY.m10 = 0; 
		rotY.m20 = -s; 
		rotY.m01 = 0; 
		rotY.m11 = 1; 
		rotY.m21 = 0; 
		rotY.m02 = s; 
		rotY.m12 = 0; 
		rotY.m22 = c;

		final double dX = rotY.m00 * v1.x + rotY.m01 * v1.y + rotY.m02 * v1.z;
		final double dY = rotY.m10 * v1.x + rotY.m11 * v1.y + rotY.m12 * v1.z;
		final double dZ = rotY.m20 * v1.x + rotY.m21 * v1.y + rotY.m22 * v1.z;
		v1.x = dX;
		v1.y = dY;
		v1.z = dZ;
		v1.w = 1;
		return v1;
	}
	
	/**
	 * Rotation around y-axis matrix
	 * @param dBeta	The rotation angle in radians
	 * @param m1	The rotation matrix
	 * @return The rotation matrix
	 */
	public static Matrix4d rotateY(double dBeta, Matrix4d m1){
		Matrix4d rotY = null;
		if(m1 == null){
			rotY = new Matrix4d();
		}
		else{
			rotY = m1;
		}
		final double c = Math.cos(dBeta);      
		final double s = Math.sin(dBeta);  
		rotY.m00 = c; 
		rotY.m10 = 0; 
		rotY.m20 = -s; 
		rotY.m30 = 0;
		rotY.m01 = 0; 
		rotY.m11 = 1; 
		rotY.m21 = 0; 
		rotY.m31 = 0; 
		rotY.m02 = s; 
		rotY.m12 = 0; 
		rotY.m22 = c;
		rotY.m32 = 0;
		rotY.m03 = 0;
		rotY.m13 = 0;
		rotY.m23 = 0;
		rotY.m33 = 1;
		return rotY;
	}
	
	/**
	 * Rotation around the z-axis matrix
	 * @param dAlpha The rotation angle
	 * @param m1	 The rotation matrix
	 * @return	Rotation matrix z
	 */
	public static Matrix4d rotateZ(double dAlpha, Matrix4d m1){
		Matrix4d rotZ = null;
		if(m1 == null){
			rotZ = new Matrix4d();
		}
		else{
			rotZ = m1;
		}
		final double c = Math.cos(dAlpha);      
		final double s = Math.sin(dAlpha);  
		rotZ.m00 = c; 
		rotZ.m10 = s; 
		rotZ.m20 = 0; 
		rotZ.m30 = 0;
		rotZ.m01 = -s; 
		rotZ.m11 = c; 
		rotZ.m21 = 0; 
		rotZ.m31 = 0; 
		rotZ.m02 = 0; 
		rotZ.m12 = 0; 
		rotZ.m22 = 1;
		rotZ.m32 = 0;
		rotZ.m03 = 0;
		rotZ.m13 = 0;
		rotZ.m23 = 0;
		rotZ.m33 = 1;
		return rotZ;
	}
	
	/**
	 * Rotation around the z-axis
	 * @param dAlpha The rotation angle
	 * @param m1	 The resulting matrix
	 * @param v1	 The vector
	 * @return	The rotation of the vector
	 */
	public static Vector4d rotateZ( double dAlpha, Matrix4d m1, Vector4d v1){
		Matrix4d rotZ = null;
		if(m1 == null){
			rotZ = new Matrix4d();
		}
		else{
			rotZ = m1;
		}
		final double c = Math.cos(dAlpha);      
		final double s = Math.sin(dAlpha);  
		rotZ.m00 = c; 
		rotZ.m10 = s; 
		rotZ.m20 = 0; 
		rotZ.m01 = -s; 
		rotZ.m11 = c; 
		rotZ.m21 = 0; 
		rotZ.m02 = 0; 
		rotZ.m12 = 0; 
		rotZ.m22 = 1;

		final double dX = rotZ.m00 * v1.x + rotZ.m01 * v1.y + rotZ.m02 * v1.z;
		final double dY = rotZ.m10 * v1.x + rotZ.m11 * v1.y + rotZ.m12 * v1.z;
		final double dZ = rotZ.m20 * v1.x + rotZ.m21 * v1.y + rotZ.m22 * v1.z;
		v1.x = dX;
		v1.y = dY;
		v1.z = dZ;
		v1.w = 1;

		return v1;
	}

	/**
	 * Rotates a given vector around the given vector k by angle theta
	 * Implemented following the equation: R = I + sin(theta)*Rk + (1 - cos(theta))*(Rk^2) 
	 * Rk is the matrix representation of the cross product between vector k and any vector v  
	 * @param k The rotation vector
	 * @param dTheta The rotation angle 
	 * @param m The rotation matrix
	 * @param v1 The vector
	 * @return The rotation of the vector
	 */
	public static Vector4d rotateK( Vector4d k, double dTheta, Matrix4d m, Vector4d v1 ){
		Matrix4d rotK = null;
		if(m == null){
			rotK = new Matrix4d();
		}
		else{
			rotK = m;
		}
		final double c = Math.cos(dTheta);
		final double s = Math.sin(dTheta);
		final double v = 1- Math.cos(dTheta);
		rotK.m00 = k.x*k.x*v + c;
		rotK.m10 = k.x*k.y*v + k.z*s;
		rotK.m20 = k.x*k.z*v - k.y*s;
		rotK.m01 = k.x*k.y*v - k.z*s;
		rotK.m11 = k.y*k.y*v + c;
		rotK.m21 = k.y*k.z*v + k.x*s;
		rotK.m02 = k.x*k.z*v + k.y*s;
		rotK.m12 = k.y*k.z*v - k.x*s;
		rotK.m22 = k.z*k.z*v + c;

		final double dX = rotK.m00 * v1.x + rotK.m01 * v1.y + rotK.m02 * v1.z;
		final double dY = rotK.m10 * v1.x + rotK.m11 * v1.y + rotK.m12 * v1.z;
		final double dZ = rotK.m20 * v1.x + rotK.m21 * v1.y + rotK.m22 * v1.z;
		v1.x = dX;
		v1.y = dY;
		v1.z = dZ;
		v1.w = 1;
		return v1;
	}

	/**
	 * Rotates a given vector around the three euler axis
	 * @param dAlpha The rotation angle around x axis
	 * @param dBeta The rotation angle around y axis
	 * @param dGamma The rotation angle around z axis
	 * @param m1 The rotation matrix
	 * @param v1 The vector
	 * @return The rotation of the vector
	 */
	public static Vector4d rotateXYZ( double dAlpha, double dBeta, double dGamma, Matrix4d m1, Vector4d v1){
		// The order is reversed on purpose: rotateEulerZYX takes the z angle first and applies its
		// third angle about x. The vector is therefore rotated about x, then y, then z.
		return RxMatrixUtils.rotateEulerZYX(dGamma, dBeta, dAlpha, m1, v1);
	}

	/**
	 * Rotation euler matrix
	 * @param dAlpha in radians
	 * @param dBeta in radians
	 * @param dGamma in radians
	 * @param m1 
	 * @param v1 
	 * @return The rotation of the vector
	 */
	public static Vector4d rotateEulerZYX(double dAlpha, double dBeta, double dGamma, Matrix4d m1, Vector4d v1){
		Matrix4d rotZYX = null;
		if(m1 == null){
			rotZYX = new Matrix4d();
		}
		else{
			rotZYX = m1;
		}
		final double ca = Math.cos(dAlpha);      
		final double sa = Math.sin(dAlpha);  
		final double cb = Math.cos(dBeta);      
		final double sb = Math.sin(dBeta); 
		final double cg = Math.cos(dGamma);      
		final double sg = Math.sin(dGamma);
		// These entries equal Rz(dAlpha)·Ry(dBeta)·Rx(dGamma). As with the other vector variants,
		// only the 3x3 part of m1 is filled.
		rotZYX.m00 = ca*cb; 
		rotZYX.m10 = sa*cb; 
		rotZYX.m20 = -sb; 

		rotZYX.m01 = ca*sb*sg - sa*cg; 
		rotZYX.m11 = sa*sb*sg + ca*cg; 
		rotZYX.m21 = cb*sg; 

		rotZYX.m02 = ca*sb*cg + sa*sg; 
		rotZYX.m12 = sa*sb*cg - ca*sg; 
		rotZYX.m22 = cb*cg;

		final double dX = rotZYX.m00 * v1.x + rotZYX.m01 * v1.y + rotZYX.m02 * v1.z;
		final double dY = rotZYX.m10 * v1.x + rotZYX.m11 * v1.y + rotZYX.m12 * v1.z;
		final double dZ = rotZYX.m20 * v1.x + rotZYX.m21 * v1.y + rotZYX.m22 * v1.z;
		v1.x = dX;
		v1.y = dY;
		v1.z = dZ;
		v1.w = 1;
		return v1;
	}
	
}
