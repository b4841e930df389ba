/*
 * Finds the rigid rotation and translation that best maps one list of 3D points onto a matching
 * list. findOptimalTransformation centers both sets with mean, takes the SVD of their 3×3
 * cross-covariance matrix, builds the rotation from it, then derives the translation from the two
 * centroids. It returns a 4×4 homogeneous matrix that mul applies to points. main checks the
 * result on noisy random data by logging each target next to its transformed source.
 */
package torrotor.ui;

import Jama.Matrix;
import Jama.QRDecomposition;
import Jama.SingularValueDecomposition;

import java.util.ArrayList;
import java.util.Random;

import javax.vecmath.Vector3f;

import ralradex.tools.RxLogWriter;

//
// rigid point-set registration (rotation and translation)
//
public class NPointRegistration {

	/**
	 * Sums the points and scales by the reciprocal of the count; callers must pass a non-empty
	 * list, which findOptimalTransformation ensures by requiring at least three points.
	 */
	private static Vector3f mean( ArrayList<Vector3f> points ) {
		Vector3f m = new Vector3f( 0, 0, 0 );
		for ( Vector3f p : points ) {
			m.add( p );
		}

		m.scale( 1.0f / points.size() );
		return m;
	}

	// least-squares rigid transform between point pairs, computed via SVD of the
	// cross-covariance matrix of the centered point sets
	//
	public static Matrix findOptimalTransformation( ArrayList<Vector3f> sourcePoints,
													ArrayList<Vector3f> targetPoints ) throws Exception {
		if ( sourcePoints.size() != targetPoints.size() )
			throw new Exception( "Number of source points != number of target points." );

		if ( sourcePoints.size() < 3 )
			throw new Exception( "At least 3 point-pairs are required for computing the transform" );

		Matrix A = new Matrix( sourcePoints.size(), 3 );
		Matrix B = new Matrix( targetPoints.size(), 3 );

		Vector3f centroidA = mean( sourcePoints );
		Vector3f centroidB = mean( targetPoints );

		int n = 0;
		for ( Vector3f p : sourcePoints ) {
			A.set( n, 0, p.x - centroidA.x );
			A.set( n, 1, p.y - centroidA.y );
			A.set( n, 2, p.z - centroidA.z );
			n++;
		}

		n = 0;
		for ( Vector3f p : targetPoints ) {
			B.set( n, 0, p.x - centroidB.x );
			B.set( n, 1, p.y - centroidB.y );
			B.set( n, 2, p.z - centroidB.z );
			n++;
		}

		// H = Aᵀ·B is 3×3 whatever the point count, because A and B are n×3.
		Matrix H = A.transpose().times( B );

		SingularValueDecomposition s = H.svd();

		final Matrix U = s.getU();
		final Matrix S = s.getS();
		final Matrix V = s.getV();

		// The condition number is the largest singular value divided by the smallest, so it is
		// infinite when the smallest is exactly zero and the largest is not, as with exactly
		// coplanar or collinear centered points.
		if ( Double.isInfinite( s.cond() ) ) {
			throw new Exception( "Transformation is not well defined." );
		}

		Matrix R = V.times( U.transpose() );
		// A reflection (det -1) becomes the nearest rotation by turning the axis of the smallest
		// singular value, which the SVD lists last.
		if ( R.det() < 0 ) {
			Matrix D = Matrix.identity( 3, 3 );
			D.set( 2, 2, -1 );
			R = V.times( D ).times( U.transpose() );
		}

		// The rotation goes into the upper-left 3×3 of an identity; the bottom row stays 0 0 0 1.
		Matrix T = Matrix.identity( 4, 4 );
		for ( int j = 0; j < 3; ++j ) {
			for ( int i = 0; i < 3; ++i ) {
				T.set( j, i, R.get( j, i ) );
			}
		}

		Matrix t = new Matrix( 3, 1 );
		t.set( 0, 0, centroidA.x );
		t.set( 1, 0, centroidA.y );
		t.set( 2, 0, centroidA.z );

		// Translation is centroidB − R·centroidA, so the source centroid lands on the target
		// centroid; with R the identity, centroidA (1,2,3) and centroidB (4,4,4) give t = (3,2,1).
		t = R.times( t );

		t.set( 0, 0, -t.get( 0, 0 ) + centroidB.x );
		t.set( 1, 0, -t.get( 1, 0 ) + centroidB.y );
		t.set( 2, 0, -t.get( 2, 0 ) + centroidB.z );

		T.set( 0, 3, t.get( 0, 0 ) );
		T.set( 1, 3, t.get( 1, 0 ) );
		T.set( 2, 3, t.get( 2, 0 ) );

		return T;
	}

	/**
	 * Applies the upper-left 3×3 to the point and adds the fourth column only for 4-row matrices,
	 * so it handles both a bare 3×3 rotation and the 4×4 result.
	 */
	public static Vector3f mul( Matrix m, Vector3f a ) {
		Vector3f b = new Vector3f();

		b.x = (float) ( m.get( 0, 0 ) * a.x + m.get( 0, 1 ) * a.y + m.get( 0, 2 ) * a.z );
		b.y = (float) ( m.get( 1, 0 ) * a.x + m.get( 1, 1 ) * a.y + m.get( 1, 2 ) * a.z );
		b.z = (float) ( m.get( 2, 0 ) * a.x + m.get( 2, 1 ) * a.y + m.get( 2, 2 ) * a.z );

		if ( m.getRowDimension() == 4 ) {
			b.x += m.get( 0, 3 );
			b.y += m.get( 1, 3 );
			b.z += m.get( 2, 3 );
		}

		return b;
	}

	// test
	public static void main( String[] args ) {
		int nTestIters = 1000;

		int testIter = 0;
		while ( testIter < nTestIters ) {
			ArrayList<Vector3f> a = new ArrayList<Vector3f>();
			ArrayList<Vector3f> b = new ArrayList<Vector3f>();

			Random r = new Random();

			int nPoints = 14;

			for ( int i = 0; i < nPoints; ++i ) {
				Vector3f c = new Vector3f( r.nextFloat(), r.nextFloat(), r.nextFloat() );
				c.scale( 10f );

				a.add( c );
			}

			// The Q factor of a random matrix is orthogonal; negating its third column when det <
			// 0 turns a reflection into a proper rotation.
			final Matrix U = Matrix.random( 3, 3 );
			final QRDecomposition QR = new QRDecomposition( U );

			Matrix R = QR.getQ();

			if ( R.det() < 0 ) {
				R.set( 0, 2, R.get( 0, 2 ) * -1 );
				R.set( 1, 2, R.get( 1, 2 ) * -1 );
				R.set( 2, 2, R.get( 2, 2 ) * -1 );
			}

			double lX = Math.sqrt( R.get( 0, 0 ) * R.get( 0, 0 ) + R.get( 0, 1 ) * R.get( 0, 1 )
					+ R.get( 0, 2 ) * R.get( 0, 2 ) );
			double lY = Math.sqrt( R.get( 1, 0 ) * R.get( 1, 0 ) + R.get( 1, 1 ) * R.get( 1, 1 )
					+ R.get( 1, 2 ) * R.get( 1, 2 ) );
			double lZ = Math.sqrt( R.get( 2, 0 ) * R.get( 2, 0 ) + R.get( 2, 1 ) * R.get( 2, 1 )
					+ R.get( 2, 2 ) * R.get( 2, 2 ) );

			Vector3f t = new Vector3f( r.nextFloat(), r.nextFloat(), r.nextFloat() );
			t.scale( 10f );

			float noise = 10.0f;

			for ( Vector3f v : a ) {
				Vector3f c = mul( R, v );
				c.add( t );

				// Each coordinate gets uniform noise in [−5, 5) because noise is 10.
				Vector3f randomNoiseVec = new Vector3f( r.nextFloat() * noise - 0.5f * noise, r.nextFloat()
						* noise - 0.5f * noise, r.nextFloat() * noise - 0.5f * noise );

				c.add( randomNoiseVec );

				b.add( c );
			}

			try {
				Matrix T = findOptimalTransformation( a, b );

				for ( int i = 0; i < a.size(); ++i ) {
					RxLogWriter.LOG.debug( "Target: " + b.get( i ) + " transformed: " + mul( T, a.get( i ) ) );
				}

				RxLogWriter.LOG.debug( "-----" );

				++testIter;
			} catch ( Exception e ) {
				RxLogWriter.LOG.debug( e );

				// Any failure stops the whole test run instead of retrying that iteration.
				return;
			}
		}
	}
}
