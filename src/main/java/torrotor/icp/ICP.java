package torrotor.icp;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import ralradex.tools.RxLogWriter;

import sellemex.tools.KdTree;
import sellemex.tools.KdTreeImpl;

/**
 * This class calculates the best fit matrix between point set P and set X using the ICP (Iterative Closest Point) algorithm.
 */
public class ICP {
	/**
	 * Fraction of P used for fitting, between 0.5 and 1; doICP rejects values below 0.5.
	 */
	private double m_Overlap = 1.0;
	private int m_nMaxIterations = 100;					// Maximum allowed iterations for ICP

	private int m_Iterations = 0;						// The current iteration
	private double m_dError = 0;						// Mean square error after last mapping
	
	private double m_AcceptableError = 0.005;			// Stop iterating after reaching this error
	private double m_MinRelativeChange = 0.000000001;	// Stop iterating after reaching a change smaller than this
	
	private int m_MaxThreadCount = 1;					// The maximum amount of threads that are allowed to run at the same time

	/**
	 * doICP sets this while it runs and returns false with END_REASON_BUSY if it is already set;
	 * cancel() clears it at once.
	 */
	private boolean m_Busy = false;						// Flag to prevent multiple calculations
	
	/** The KDTree for an efficient nearest neighbor search. */
	private KdTree<Point3d> m_KDTree;

	/**
	 * A fitting reporter to which notifications are delivered every iteration.
	 */
	private IFittingReporter m_FittingReporter;

	// Intermediate and final results
	private Matrix4d m_IntermediateResult = new Matrix4d();
	/**
	 * doICP replaces this with the caller's resultTfx, so the final report passes the caller's own
	 * matrix.
	 */
	private Matrix4d m_FinalResult = new Matrix4d();
	private Runnable m_IntermediateResultReporterRunnable;
	private Runnable m_ResultReporterRunnable;

	// The reason for the end of the ICP algorithm
	private int m_EndReason = 2;

	public final static int END_REASON_ABSOLUTE_ERROR = 0;	// Mean square error reached set threshold
	public final static int END_REASON_RELATIVE_CHANGE = 1;	// Relative change between iterations reached set threshold
	public final static int END_REASON_MAX_ITERATIONS = 2;	// Max number of iterations reached
	public final static int END_REASON_CANCELLED = 3;		// The user stopped the algorithm
	public final static int END_REASON_BUSY = 4;			// Algorithm was already running

	/**
	 * Volatile so the iteration loop sees a cancel() made from another thread; the flag is checked
	 * only at the start of each iteration.
	 */
	private volatile boolean m_Cancelled = false;

	/**
	 * Generate an ICP object.<br>
	 * To start ICP execution call <b>doICP</b>.
	 * @param maxIterations The maximum number of iterations ICP will perform
	 */
	public ICP(int maxIterations) {
		m_nMaxIterations = maxIterations;
		init();
	}

	/**
	 * Generate an ICP object.<br>
	 * To start ICP execution call <b>doICP</b>.
	 * @param maxIterations The maximum number of iterations ICP will perform
	 * @param reporter A fitting reporter that allows notification of fitting progress
	 */
	public ICP(int maxIterations, IFittingReporter reporter) {
		m_nMaxIterations = maxIterations;
		m_FittingReporter = reporter;
		init();
	}

	/**
	 * Generate an ICP object.<br>
	 * To start ICP execution call <b>doICP</b>.
	 * @param maxIterations The maximum number of iterations ICP will perform
	 * @param reporter A fitting reporter that allows notification of fitting progress
	 * @param maxThreadCount The maximum number of threads this algorithm is allowed to use in parallel
	 */
	public ICP(int maxIterations, IFittingReporter reporter, int maxThreadCount) {
		m_nMaxIterations = maxIterations;
		m_FittingReporter = reporter;
		m_MaxThreadCount = maxThreadCount;
		init();
	}

	/**
	 * Generate an ICP object.<br>
	 * To start ICP execution call <b>doICP</b>.
	 * @param maxIterations The maximum number of iterations ICP will perform
	 * @param acceptableError The acceptable error under which ICP stops
	 */
	public ICP(int maxIterations, double acceptableError) {
		m_nMaxIterations = maxIterations;
		m_AcceptableError = acceptableError;
		init();
	}

	/**
	 * Generate an ICP object.<br>
	 * To start ICP execution call <b>doICP</b>.
	 * @param maxIterations The maximum number of iterations ICP will perform
	 * @param acceptableError The acceptable error under which ICP stops
	 * @param minRelativeChange If the iteration relative change is less than this value ICP stops
	 * @param maxThreadCount The maximum number of threads this algorithm is allowed to use in parallel
	 */
	public ICP(int maxIterations, double acceptableError, double minRelativeChange, int maxThreadCount) {
		m_nMaxIterations = maxIterations;
		m_AcceptableError = acceptableError;
		m_MinRelativeChange = minRelativeChange;
		m_MaxThreadCount = maxThreadCount;
		init();
	}

	/**
	 * Generate an ICP object.<br>
	 * To start ICP execution call <b>doICP</b>.
	 * @param maxIterations The maximum number of iterations ICP will perform
	 * @param acceptableError The acceptable error under which ICP stops
	 * @param reporter A fitting reporter that allows notification of fitting progress
	 */
	public ICP(int maxIterations, double acceptableError, IFittingReporter reporter) {
		m_nMaxIterations = maxIterations;
		m_AcceptableError = acceptableError;
		m_FittingReporter = reporter;
		init();
	}

	/**
	 * Generate an ICP object.<br>
	 * To start ICP execution call <b>doICP</b>.
	 * @param maxIterations The maximum number of iterations ICP will perform
	 * @param acceptableError The acceptable error under which ICP stops
	 * @param minRelativeChange If the iteration relative change is less than this value ICP stops
	 * @param reporter A fitting reporter that allows notification of fitting progress
	 */
	public ICP(int maxIterations, double acceptableError, double minRelativeChange, IFittingReporter reporter) {
		m_nMaxIterations = maxIterations;
		m_AcceptableError = acceptableError;
		m_MinRelativeChange = minRelativeChange;
		m_FittingReporter = reporter;
		init();
	}

	/**
	 * Initialize local variables.
	 */
	protected void init() {
		m_Busy = false;
		
		// The runnables read the fields when they run, so each report carries the current
		// iteration, error and matrix.
		m_IntermediateResultReporterRunnable = new Runnable() {
			@Override
			public void run() {
				if (m_FittingReporter != null)
					m_FittingReporter.reportIntermediateResult(m_Iterations, m_dError, m_IntermediateResult);
			}
		};

		m_ResultReporterRunnable = new Runnable() {
			@Override
			public void run() {
				if (m_FittingReporter != null)
					m_FittingReporter.reportFinalResult(m_Iterations, m_dError, m_FinalResult);
			}
		};

	}
	
	/**
	 * Cancel the algorithm and make it return.<br>
	 * <b>Note:</b> This method is synchronized and may have to wait for a running nearest neighbor search.
	 */
	public synchronized void cancel() {
		setCancelled(true);
	}

	/**
	 * Set the cancelled flag. If the value is true, the algorithm-is-busy-lock is unlocked again.
	 * @param value The value to which the cancelled bool is about to be set
	 */
	private synchronized void setCancelled(boolean value) {
		m_Cancelled = value;
		if (m_Cancelled)
			m_Busy = false;
	}

	/**
	 * This method calculates the matrix to transform the set of point P to best fit the point set X.
	 * @param p Point set P
	 * @param x Point set X 
	 * @param initTfx A basic transform matrix to transform P so it closer approaches the point set X
	 * @param resultTfx The result transform matrix
	 * @param overlap describes how much (%) of the point set overlaps which should be mapped
	 * @throws OverlapException
	 * @throws InvalidParameterException 
	 */
	public boolean doICP(	Point3d[] p, Point3d[] x, Matrix4d initTfx, Matrix4d resultTfx, double overlap) 
	throws OverlapException, InvalidParameterException {
		
		// Only one thread may operate on this class
		if (m_Busy) {
			m_EndReason = END_REASON_BUSY;
			return false;
		}
		
		// Prepare state variables
		setCancelled(false);
		m_EndReason = END_REASON_MAX_ITERATIONS;
		m_Overlap = overlap;

		// From 0.999999 on, every point is mapped, so ordering pairs by distance would change
		// nothing.
		if (m_Overlap < 0.999999)
			m_DoSort = true;
		else
			m_DoSort = false;
		
		// Check input
		if (p == null)
			throw new InvalidParameterException("Point set P is null.");
		if (x == null)
			throw new InvalidParameterException("Point set X is null.");
		if (initTfx == null)
			throw new InvalidParameterException("Initial transform matrix is null.");
		if (resultTfx == null)
			throw new InvalidParameterException("Result matrix is null.");
		
		nPOINT_COUNT_P = p.length;
		nPOINT_COUNT_X = x.length;

		m_FinalResult = resultTfx;

		if (overlap < 0.5)
			throw new OverlapException("Overlap too small. Overlap must be over 50%");
		if (nPOINT_COUNT_P < 3)
			throw new InvalidParameterException("Point set P must have atleast 3 points");
		if (nPOINT_COUNT_X < 3)
			throw new InvalidParameterException("Point set X must have atleast 3 points");
		m_Busy = true;

		// The actual point amount that is mapped
		nPOINT_COUNT_OVERLAP = (int) (p.length * overlap);
		
		// Construct the working point arrays
		Point3d P[] = new Point3d[p.length];
		Point3d X[] = new Point3d[x.length];
		m_DistanceArray = new DistanceWrapper[p.length];
		
		// Only references are copied, so transforming P below moves the caller's Point3d objects
		// in place.
		for (int i = 0; i < p.length; i++)
			P[i] = p[i];
		for (int i = 0; i < x.length; i++)
			X[i] = x[i];
		
		for (int i = 0; i < m_DistanceArray.length; i++)
			m_DistanceArray[i] = new DistanceWrapper();
		
		// The workers read P through m_P.
		m_P = P;
		
		// Only X goes into the tree; X is never transformed, so the tree stays valid for all
		// iterations.
		createKDTree(X);

		// Transform total
		Matrix T = Matrix.identity(4, 4);
		// Jama's getArray returns the internal array, so these writes change T itself.
		double[][] Tarray = T.getArray();
		
		// Copy initial transform into T
		for (int nI = 0; nI < 4; nI++)
			for (int nJ = 0; nJ < 4; nJ++)
				Tarray[nI][nJ] = initTfx.getElement(nI, nJ);
		
		// Transform point cloud P with the given initial transform
		for (int i = 0; i < nPOINT_COUNT_P; i++)
			initTfx.transform(P[i]);

		// Sets of matching points
		Point3d Pnew[] = new Point3d[nPOINT_COUNT_OVERLAP];
		Point3d Xnew[] = new Point3d[nPOINT_COUNT_OVERLAP];

		Matrix Tnew =  Matrix.identity(4,4);

		m_Iterations = 0;

		// ICP algorithm main loop
		Matrix4d tfxMatrix = new Matrix4d();
		// With zero or fewer iterations the loop is skipped and the result is the initial
		// transform.
		for (int nI = 0; nI < m_nMaxIterations; nI ++) {
			if (m_Cancelled) {
				m_EndReason = END_REASON_CANCELLED;
				m_Busy = false;
				return false;
			}
			m_Iterations++;

			double dPrevError;
			// The stop test below is skipped on the first pass anyway, so this value only needs to
			// be finite.
			if (nI == 0)
				dPrevError = Double.MAX_VALUE; // arbitrarily large initial mean square error
			else
				dPrevError = m_dError;

			// Find closest point set
			mapClosestPoints(P, X, Pnew, Xnew);
			boolean relativeChange = false;
			boolean absoluteError = (m_dError <= m_AcceptableError);
			
			// Guards the division; at zero error only the absolute test can end the loop.
			if (m_dError != 0)
				relativeChange = (Math.abs(m_dError - dPrevError) / m_dError) <= m_MinRelativeChange;

			// At least one fit is always applied. If both tests hold, END_REASON_ABSOLUTE_ERROR
			// wins because it is assigned last.
			if ((nI >= 1) && (relativeChange || absoluteError)) {
				if (relativeChange)
					m_EndReason = END_REASON_RELATIVE_CHANGE;
				if (absoluteError)
					m_EndReason = END_REASON_ABSOLUTE_ERROR;
				break;
			}

			// Calculate new transform matrix Tnew for adjusting the matched point sets
			LLS_Fit_Points(Pnew, Xnew, Tnew);

			// Copy transform matrix into the vecmath matrix
			for (int i = 0; i < 4; i ++)
				for (int j = 0; j < 4; j++)
					tfxMatrix.setElement(i, j, Tnew.get(i, j));

			// Update P points with transform matrix
			for (int i = 0; i < nPOINT_COUNT_P; i++)
				tfxMatrix.transform(P[i]);

			// Total transform
			T = Tnew.times(T);
			
			// Inform the reporter about the intermediate result
			if (m_FittingReporter != null) {
				for (int i = 0; i < 4; i ++)
					for (int j = 0; j < 4; j++)
						m_IntermediateResult.setElement(i, j, T.get(i, j));
				// Forces a homogeneous bottom-right element in the reported matrix.
				m_IntermediateResult.setElement(3, 3, 1);

				m_IntermediateResultReporterRunnable.run();
			}
		} // end for iteration loop

		// End of ICP loop
		mapClosestPoints(P, X, Pnew, Xnew);
		
		for (int nI = 0; nI < 4; nI++)
			for (int nJ = 0; nJ < 4; nJ++)
				resultTfx.setElement(nI, nJ, T.get(nI, nJ));

		resultTfx.setElement(3, 3, 1);

		m_ResultReporterRunnable.run();

		m_Busy = false;
		return true;
	}

	/**
	 * 
	 * @return The amount of iterations that have been necessary to run the ICP algorithm
	 */
	public int getIterations() {
		return m_Iterations;
	}

	/**
	 * @return The reason for the end of the ICP algorithm.
	 */
	public int getEndReason() {
		return m_EndReason;
	}
	
	/**
	 * Distance of a point in P to its nearest point in X, sortable by distance
	 */
	private class DistanceWrapper implements Comparable {
		/**
		 * Index into P, kept because sorting reorders the array.
		 */
		public int m_Index;
		public double m_DistanceSquared;
		Point3d m_NearestInX;

		@Override
		public int compareTo(Object object) {
			int res = 0;
			DistanceWrapper dwOther = (DistanceWrapper) object;
			if (m_DistanceSquared < dwOther.m_DistanceSquared)
				return -1;
			else if (m_DistanceSquared > dwOther.m_DistanceSquared)
				return 1;

			return res;
		}
	}

	/**
	 * This method extracts the best fit transform matrix to transform point set P to point set X <br>
	 * <b>Important</b>: This is not the complete ICP alogrithm, it does not work to fit 2 point sets perfectly.
	 * @param p Point set P
	 * @param x Point set X 
	 * @param resultTfx The result transform matrix
	 * @return best fit transform matrix
	 * @throws InvalidParameterException 
	 */
	public Matrix4d fitPointsLLS(Point3d[] p, Point3d[] x, Matrix4d resultTfx) throws InvalidParameterException {

		// Check input
		if (p == null)
			throw new InvalidParameterException("Point set P is null.");
		if (x == null)
			throw new InvalidParameterException("Point set X is null.");
		if (p.length < 3)
			throw new InvalidParameterException("Point set P must have atleast 3 points");
		if (x.length < 3)
			throw new InvalidParameterException("Point set X must have atleast 3 points");
		
		Matrix tfx = Matrix.identity(4, 4);

		LLS_Fit_Points(p, x, tfx);
		Matrix4d resMatrix = resultTfx;
		if (resMatrix == null) {
			resMatrix = new Matrix4d();
			resMatrix.setIdentity();
		}
		for (int nI = 0; nI < 4; nI++)
			for (int nJ = 0; nJ < 4; nJ++)
				resMatrix.setElement(nI, nJ, tfx.get(nI, nJ));

		return resMatrix;
	}

	/**
	 * Number of points in P
	 */
	int nPOINT_COUNT_P;
	
	/**
	 * Number of points in X
	 */
	int nPOINT_COUNT_X;
	
	/**
	 * Number of points that are mapped according to the overlap
	 */
	int nPOINT_COUNT_OVERLAP;
	
	private DistanceWrapper[] m_DistanceArray;
	
	Point3d[] m_P;
	
	/**
	 * Indicates the need to sort the distance array (for overlap). If the overlap is (nearly) complete the sort is disabled.
	 */
	boolean m_DoSort = false;

	/**
	 * This is step 2 of the ICP algorithm.<br>
	 * The best fit is now calculated between P and X by constructing a 4x4 matrix.
	 * This matrix can be used to transform between P and X by:
	 * <code>
	 * X = T * P<br>
	 * where P = {x y z 1}'
	 * </code>
	 * 
	 * The best fit transform matrix is written into T.
	 */
	private void LLS_Fit_Points(Point3d[] p, Point3d[] x, Matrix resultTfx) {
		int nPOINT_COUNT = p.length;
		Matrix pAvg = new Matrix(3, 1);
		Matrix xAvg = new Matrix(3, 1);
		Matrix xAvgT = new Matrix(1, 3); // Transposed xAvg
		average(p, pAvg);
		average(x, xAvg);
		xAvgT.set(0, 0, xAvg.get(0, 0));
		xAvgT.set(0, 1, xAvg.get(1, 0));
		xAvgT.set(0, 2, xAvg.get(2, 0));

		/***********************************************************************
		 * Part 1: construct 3x3 cross covariance matrix S 
		 * Result: 
		 * [ Sxx Sxy Sxz ] 
		 * [ Syx Syy Syz ] 
		 * [ Szx Szy Szz ]
		 **********************************************************************/
		Matrix S = new Matrix(3, 3);
		double[][] Sarray = S.getArray();
		for (int nI = 0; nI < nPOINT_COUNT; nI++) {
			Sarray[0][0] += p[nI].x * x[nI].x;
			Sarray[0][1] += p[nI].x * x[nI].y;
			Sarray[0][2] += p[nI].x * x[nI].z;
			Sarray[1][0] += p[nI].y * x[nI].x;
			Sarray[1][1] += p[nI].y * x[nI].y;
			Sarray[1][2] += p[nI].y * x[nI].z;
			Sarray[2][0] += p[nI].z * x[nI].x;
			Sarray[2][1] += p[nI].z * x[nI].y;
			Sarray[2][2] += p[nI].z * x[nI].z;
		}

		for (int nI = 0; nI < 3; nI++)
			for (int nJ = 0; nJ < 3; nJ++)
				Sarray[nI][nJ] /= nPOINT_COUNT;
		// Mean of p·xᵀ minus p̄·x̄ᵀ equals the covariance of the centred sets, without centring
		// each point.
		S = S.minus(pAvg.times(xAvgT));
		Sarray = S.getArray();

		/***********************************************************************
		 * Part 2: construct 4x4 matrix Q 
		 * Get the differences for the symmetrical entries 
		 * Result:
		 * [
		 * [ TrS,  Ayz,  Azx,  Axy ]
		 * [                       ]
		 * [ Ayz, Sxx-Syy-Szz, Sxy+Syx, Szx+Sxz ]
		 * [                       ]
		 * [ Azx, Sxy+Syx, Syy-Sxx-Szz, Syz+Szy ]
		 * [                       ] 
		 * [ Axy, Szx+Sxz, Syz+Szy, Szz-Sxx-Syy ] 
		 * ]
		 **********************************************************************/
		Matrix A = new Matrix(3, 3);
		double[][] Aarray = A.getArray();

		for (int nI = 0; nI < 3; nI++)
			for (int nJ = 0; nJ < 3; nJ++)
				Aarray[nI][nJ] = Sarray[nI][nJ] - Sarray[nJ][nI];

		Matrix Q = new Matrix(4, 4);
		double[][] Qarray = Q.getArray();
		Qarray[0][0] = Sarray[0][0] + Sarray[1][1] + Sarray[2][2]; // Trace of S
		Qarray[0][1] = Aarray[1][2];
		Qarray[0][2] = Aarray[2][0];
		Qarray[0][3] = Aarray[0][1];
		Qarray[1][0] = Aarray[1][2];
		Qarray[2][0] = Aarray[2][0];
		Qarray[3][0] = Aarray[0][1];

		for (int nI = 0; nI < 3; nI++)
			for (int nJ = 0; nJ < 3; nJ++)
				Qarray[nI + 1][nJ + 1] = Sarray[nI][nJ] + Sarray[nJ][nI];

		// Diagonal entries become 2·S[i][i] minus trace, e.g. Sxx-Syy-Szz for the first one.
		Qarray[1][1] -= Qarray[0][0];
		Qarray[2][2] -= Qarray[0][0];
		Qarray[3][3] -= Qarray[0][0];

		/***********************************************************************
		 * Part 3: take the first singular vector <a, b, c, d> of matrix Q
		 * as the rotation quaternion
		 **********************************************************************/
		SingularValueDecomposition Eigs = new SingularValueDecomposition(Q);
		// Jama orders singular values in decreasing order, so column 0 of U belongs to the largest
		// one.
		Matrix U = Eigs.getU();
		double[][] Uarray = U.getArray();

		// Normalize quaternion before converting to rotation matrix
		double a = Uarray[0][0];
		double b = Uarray[1][0];
		double c = Uarray[2][0];
		double d = Uarray[3][0];

		// Rescales to unit length so the rotation built below stays orthonormal despite rounding.
		double dLen = Math.sqrt(a * a + b * b + c * c + d * d);
		a /= dLen;
		b /= dLen;
		c /= dLen;
		d /= dLen;
		
		/***********************************************************************
		 * Part 4: Transform the quaternion <a, b, c, d> into a corresponding 3x3 rotation matrix
		 * and calculate the translation from the averages
		 **********************************************************************/
		Matrix R = new Matrix(3, 3);
		Matrix Trans = new Matrix(3, 1);
		// Writes straight into resultTfx; only [3][3] of the bottom row is set, so callers must
		// pass a matrix whose [3][0..2] are already zero, as identity does.
		double[][] Tarray = resultTfx.getArray();
		Tarray[3][3] = 1;

		/****************************************************
		 * Rotation part of the tranformation matrix Tarray *
		 ***************************************************/
		Tarray[0][0] = a * a + b * b - c * c - d * d; // Row 0
		Tarray[0][1] = 2 * (b * c - a * d);
		Tarray[0][2] = 2 * (b * d + a * c);
		Tarray[1][0] = 2 * (b * c + a * d); // Row 1
		Tarray[1][1] = a * a - b * b + c * c - d * d;
		Tarray[1][2] = 2 * (c * d - a * b);
		Tarray[2][0] = 2 * (b * d - a * c); // Row 2
		Tarray[2][1] = 2 * (c * d + a * b);
		Tarray[2][2] = a * a - b * b - c * c + d * d;

		/********************************************************
		 * Translation part of the tranformation matrix Tarray *
		 *******************************************************/
		for (int nI = 0; nI < 3; nI ++)
			for (int nJ = 0; nJ < 3; nJ++) 
				R.set(nI, nJ, Tarray[nI][nJ]);
		
		// Translation that maps the centroid of p onto the centroid of x.
		Trans = xAvg.minus(R.times(pAvg)); // tx, ty, tz parts
		double[][] TransArray = Trans.getArray();
		Tarray[0][3] = TransArray[0][0];
		Tarray[1][3] = TransArray[1][0];
		Tarray[2][3] = TransArray[2][0];
	}

	/**
	 * Worker that searches the nearest points in X for a range of points in P in its own thread
	 */
	public class ClosestPointWorker implements Runnable {

		private final CountDownLatch stopLatch;
		
		int startIndex = 0;
		int endIndex = m_P.length - 1;
		
		public ClosestPointWorker(CountDownLatch cdl, int startIndex, int endIndex) {
			this.stopLatch = cdl;
			
			this.startIndex = startIndex;
			this.endIndex = endIndex;
			
			// Each worker starts its own thread on construction; it reports completion only
			// through the latch.
			Thread t = new Thread(this);
			t.start();
		}
		
		@Override
		public void run() {

			double[] key = new double[3];
			Point3d nearestInX = null;
			boolean sequentialSorting = false;

			try {
				// endIndex is exclusive.
				for (int i = startIndex; i < endIndex; i ++) {
					nearestInX = null;
					key[0] = m_P[i].x;
					key[1] = m_P[i].y;
					key[2] = m_P[i].z;

					List<KdTree.Entry<Point3d>> nearest = null;
					
					// Searches in the KD tree are serialized on this ICP object
					synchronized (ICP.this) {
						// Uses the same monitor as cancel(), so searches run one at a time across
						// workers and cancel() may wait for one.
						nearest = m_KDTree.nearestNeighbor(key, 1, false);
					}
					Iterator<KdTree.Entry<Point3d>> it = nearest.iterator();
					while (it.hasNext()) {
						KdTree.Entry<Point3d> entry = it.next();

						nearestInX = entry.value;
						m_DistanceArray[i].m_DistanceSquared = entry.distance;
					}
					m_DistanceArray[i].m_Index = i;
					m_DistanceArray[i].m_NearestInX = nearestInX;
					
				}
			} catch (Exception e) {
				
			}
			
			// Counted down after the try, so the await in mapClosestPoints returns even if a
			// search throws.
			stopLatch.countDown();
			
		}
		
	}
	
	
	/**
	 * This is step 1 of the algorithm, the closest point in point set X to point set P is found.<br>
	 * Point jumps are ignored with setting the parameter overlap in the doICP method.
	 * @param P Point set P
	 * @param X Point set X
	 * @param Pnew Receives the mapped points of P
	 * @param Xnew Receives the closest points in X
	 */

	private void mapClosestPoints(Point3d[] P, Point3d[] X, Point3d[] Pnew, Point3d[] Xnew) {
		m_dError = 0;

		/**
		 * Multithreading for performance boost 
		 */
		int cpuCount = Runtime.getRuntime().availableProcessors();
		
		// One worker per allowed thread, never fewer than one.
		cpuCount = Math.min(cpuCount, m_MaxThreadCount); // user can limit max usable threads
		cpuCount = Math.max(1, cpuCount); // paranoid check - must be at least 1.
		
		CountDownLatch cdl = new CountDownLatch(cpuCount);

		// E.g. 10 points and 3 workers: batch 3, ranges [0,3), [3,6), [6,10); the last worker
		// takes the remainder.
		int batchSize = m_P.length / cpuCount;
		
		for (int i = 0; i < cpuCount; i++) {
			if (i == (cpuCount - 1)) {
				new ClosestPointWorker(cdl, i * (batchSize), m_P.length);
			} else {
				new ClosestPointWorker(cdl, i * (batchSize), (i + 1) * batchSize);
			}
		}
		
		try {
			// An interrupt is logged and the mapping continues with the entries as they are.
			cdl.await();
		} catch (InterruptedException e1) {
			RxLogWriter.LOG.catching(e1);
		}
		
		if (m_DoSort) {
			ArraysExt.parallel_sort(m_DistanceArray);
		}
	
		/**
		 * Now the point sets get adjusted by dropping the points
		 * with the largest (distance err^2)
		 * Pnew, Xnew = point set by dropping (nPOINT_COUNT_P - nPOINT_COUNT_OVERLAP) number of points
		 * of (P, X) with the largest (distance err^2)
		 * This is where point jumps are ignored
		 */
		for (int i = 0; i < nPOINT_COUNT_OVERLAP; i++) {
			// Without sorting the entries stay in P order and the first nPOINT_COUNT_OVERLAP
			// points of P are used.
			Pnew[i] = P[m_DistanceArray[i].m_Index];
			Xnew[i] = m_DistanceArray[i].m_NearestInX;
			m_dError += m_DistanceArray[i].m_DistanceSquared;
		}

		// Mean squared distance over the mapped pairs only, not over all of P.
		m_dError = m_dError / nPOINT_COUNT_OVERLAP;
	}

	/**
	 * Create a new KD Tree.
	 * @param X Points of the KD tree.
	 */
	private void createKDTree(Point3d[] X) {
		m_KDTree = null;
		m_KDTree = new KdTreeImpl<Point3d>(3, new Integer(X.length * 3));
		double[] key;

		// A point whose insertion throws is left out of the tree.
		for (int i = 0; i < X.length; i++) {
			key = new double[] { X[i].x, X[i].y, X[i].z };
			try {
				m_KDTree.addPoint(key, X[i]);
			} catch (Exception e) {
				// Don't care...
			}
		}
	}

	/**
	 * Calculate the average position (centroid) of a point set.
	 * @param Set The point set from which to gather the average
	 * @param pAvg The result of averaging.
	 * @return false if the point set is empty, else true
	 */
	private boolean average(Point3d[] Set, Matrix pAvg) {
		// Returns false on an empty set and leaves pAvg unchanged; doICP already requires at least
		// 3 points.
		int nPOINT_COUNT = Set.length;
		if (nPOINT_COUNT == 0)
			return false;

		double[][] pAvgArray = pAvg.getArray();
		pAvgArray[0][0] = 0;
		pAvgArray[1][0] = 0;
		pAvgArray[2][0] = 0;

		for (int nI = 0; nI < nPOINT_COUNT; nI ++) {
			pAvgArray[0][0] += Set[nI].x;
			pAvgArray[1][0] += Set[nI].y;
			pAvgArray[2][0] += Set[nI].z;
		}

		for (int nI = 0; nI < pAvgArray.length; nI ++) {
			for (int nJ = 0; nJ < pAvgArray[nI].length; nJ++) {
				pAvgArray[nI][nJ] /= nPOINT_COUNT;
			}
		}

		return true;
	}

	/**
	 * Returns the MSE error of the last mapping
	 * 
	 * @return the MSE
	 */
	public double getMSEError() {
		return m_dError;
	}
}
