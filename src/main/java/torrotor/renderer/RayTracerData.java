/*
 * Holds one voxel volume, stored as short slices indexed [slice][y * width + x], with its derived
 * sizes, crop limits and coarse max/min grids, and casts rays through it; it can also raise or
 * erode voxel values along rays and struts. The constructors derive the geometry, and
 * markThreshold then builds the 2^3 and 4^3 grids on parallel threads and sets the limits that
 * trace, mip and xray use to skip empty space and stop at the crop box. trace handles one pixel:
 * box entry, optional cutting plane, coarse walk, edge refinement and a result per render mode.
 * Scratch buffers come from the panel's ray tracer by thread index.
 */
package torrotor.renderer;

import javax.media.j3d.LineArray;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxMatrixUtils;
import sellemex.types.CBoneSegment;

/**
 * RayTracerData holds all needed data and methods for raytracing.
 */
public class RayTracerData {

	/**
	 * Quadrant codes for hitBoundingBox, one per axis: LEFT when the ray origin is below the box
	 * minimum on that axis, RIGHT when it is above the maximum, MIDDLE when it is inside that
	 * slab.
	 */
	private final static int RIGHT = 0;
	private final static int LEFT = 1;
	private final static int MIDDLE = 2;
	/**
	 * Image id given to the first constructor; the segment constructor sets it to -1.
	 */
	protected int m_CImageId;
	protected boolean m_IsVisible = true;
	/**
	 * Chooses the eye offset in computeOffsetVector: true uses the panel's COI directly, while
	 * false adds the translation of m_ImagePlaneTfx to a segment-corrected COI.
	 */
	protected boolean m_IsMainData = false;
	/**
	 * Source of the camera state (eye, COI, pan, tilt, roll), the render settings and the
	 * per-thread scratch buffers of its ray tracer.
	 */
	private RayTracingPanel m_RayTracingPanel = null;
	protected CBoneSegment m_Segment;
	/**
	 * m_Data holds one short array per slice, each indexed y * m_Sizex + x. interp, removeRay and
	 * trace read slice m_VoxelsZm1 - z for ray coordinate z, so slice order runs opposite to the
	 * ray's z axis.
	 */
	protected short[][] m_Data, m_SmoothedData, m_OrigData;
	/**
	 * Coarse grids built by markThreshold. m_SmallData stores, per 2x2x2 block, the maximum of a
	 * 3x3x3 voxel neighbourhood, and m_SSmallData stores, per 4x4x4 block, the maximum of a 3x3x3
	 * neighbourhood of m_SmallData. The arrays ending in 2 hold the matching minima and are
	 * allocated only once m_Threshold2 is positive.
	 */
	protected short[] m_SmallData, m_SmallData2, m_SSmallData, m_SSmallData2;
	protected int m_DataLength;
	// sizes, sizes / 2 (S), sizes / 4 (SS) and sizes minus one (m1)
	protected int m_VoxelsX, m_VoxelsY, m_VoxelsZ, m_VoxelsXS, m_VoxelsYS,
			m_VoxelsZS, m_VoxelsXSS, m_VoxelsYSS,
			m_VoxelsZSS, m_VoxelsXm1, m_VoxelsYm1, m_VoxelsZm1,
			m_VoxelsZSm1, m_VoxelsZSSm1;
	/**
	 * Physical extent per axis, in the unit of the voxel size. The first constructor takes it as
	 * given, and the segment constructor multiplies the voxel count by the resolution.
	 */
	protected double m_RealSizeX, m_RealSizeY, m_RealSizeZ;
	/**
	 * Strides: m_Sizex is the row length and m_Sizexy the slice length of m_Data, and the S and SS
	 * pairs are the row and slice lengths of m_SmallData and m_SSmallData.
	 */
	protected int m_Sizex, m_Sizexy, m_SizexS, m_SizexyS, m_SizexSS,
			m_SizexySS;
	/**
	 * Half extents. World coordinates put the volume centre at the origin, so each axis spans
	 * -limit to +limit.
	 */
	protected double m_XLimit, m_YLimit, m_ZLimit;
	/**
	 * Volume centre in voxel units. A world coordinate w maps to voxel coordinate w * scale +
	 * centre, so w = 0 lands on voxel 256 of 512.
	 */
	protected double m_CenterX, m_CenterY, m_CenterZ;
	/**
	 * Voxels per world unit on each axis.
	 */
	protected double m_ScaleX, m_ScaleY, m_ScaleZ;
	/**
	 * World length of one voxel, taken from the X axis only; markThreshold and setCrop use it for
	 * all three axes when turning crop voxels into world limits.
	 */
	protected double m_VoxelSize;
	protected int[][] m_InterpOffsets;
	protected int[] m_PseudoLUT = new int[256];
	/**
	 * When true, markThreshold skips rebuilding the grids and only recomputes the limits;
	 * setLimits and the first allocation of the min grids clear it.
	 */
	protected boolean m_ThresholdMarked = false;
	/**
	 * True while markThreshold is working past its null check; volatile so other threads read the
	 * current value.
	 */
	protected volatile boolean m_MarkingThreshold = false;
	protected int m_MarkedThreshold;
	/**
	 * m_Threshold is the surface value that trace, xray and addRay test against. A positive
	 * m_Threshold2 turns on the min grids and the second-threshold walk in trace.
	 */
	protected int m_Threshold, m_Threshold2, m_ThresholdColor;
	protected double m_ThresholdTransparency;
	protected boolean m_ThresholdFaint;
	/**
	 * Eye position produced by updateEyePosition, which does not write its w.
	 */
	protected volatile Vector4d m_EYE = new Vector4d(0, 0, 0, 0);
	/**
	 * Base transform of the image plane: computeRotOp starts from it, and computeOffsetVector
	 * reads its column 3 for data other than the main data.
	 */
	protected volatile Matrix4d m_ImagePlaneTfx = new Matrix4d();
	protected volatile Matrix4d m_HitBufferToWorld = new Matrix4d();
	/**
	 * World-space crop box per rendering thread, indexed [thread][axis]. markThreshold and setCrop
	 * refresh it, and it is passed to hitBoundingBox so that threads do not share arrays.
	 */
	protected double[][] m_MinB, m_MaxB;
	// crop area in voxels, full size, / 2 (S) and / 4 (SS)
	protected int m_VoxelsXMin, m_VoxelsYMin, m_VoxelsZMin, m_VoxelsXMax,
			m_VoxelsYMax, m_VoxelsZMax, m_VoxelsXMinS, m_VoxelsYMinS, m_VoxelsZMinS;

	/**
	 * Crop limits divided by 2 and by 4 for the coarse grids. trace ends a coarse walk as soon as
	 * a cell index passes the limit on the side the ray is moving toward.
	 */
	protected int m_VoxelsXMaxS, m_VoxelsYMaxS, m_VoxelsZMaxS, m_VoxelsXMinSS,
			m_VoxelsYMinSS, m_VoxelsZMinSS, m_VoxelsXMaxSS, m_VoxelsYMaxSS,
			m_VoxelsZMaxSS;
	/**
	 * Double copies of the full-resolution crop limits, compared with double sample positions in
	 * trace and xray.
	 */
	protected double m_VoxelsXMind, m_VoxelsYMind, m_VoxelsZMind, m_VoxelsXMaxd,
			m_VoxelsYMaxd, m_VoxelsZMaxd;
	/**
	 * Crop box in world coordinates. isPointInsideVolume tests against it, and every thread's
	 * m_MinB/m_MaxB is copied from it.
	 */
	protected double m_XLimitMin, m_YLimitMin, m_ZLimitMin, m_XLimitMax, m_YLimitMax, m_ZLimitMax;

	/**
	 * Max values may equal the voxel count: setCrop clamps them there, and markThreshold turns
	 * them into index limits.
	 */
	protected int m_CropMinX, m_CropMaxX, m_CropMinY, m_CropMaxY, m_CropMinZ,
			m_CropMaxZ; // crop area in voxels
	/**
	 * Counts and data reference saved by overrideVolumeData and put back by
	 * restoreOriginalVolumeData.
	 */
	private int m_SavedVoxelsX, m_SavedVoxelsY, m_SavedVoxelsZ; // Saved
	// original
	// VolumeData
	private short[][] m_SavedData;//Saved original
	// VolumeData
	private int m_CPUcount = 1;
	private Timer m_Timer;

	/**
	 * Derives every size from the voxel counts and the physical extents: the voxel size comes from
	 * the X extent, while each scale uses its own axis. For example, 512 voxels over 128 units
	 * give scale 4, voxel size 0.25, centre 256 and limit 64. The crop starts as the full volume,
	 * but the voxel and world limits stay unset until markThreshold or a changing setCrop runs.
	 */
	public RayTracerData(boolean mainData, int id,
			RayTracingPanel panel,
			short[][] data, int voxelsX, int voxelsY, int voxelsZ,
			double realSizeX, double realSizeY, double realSizeZ) {

		// One worker thread per available processor is used in markThreshold.
		m_CPUcount = Runtime.getRuntime().availableProcessors();
		m_RayTracingPanel = panel;

		m_IsMainData = mainData;
		m_CImageId = id;
		m_VoxelSize = realSizeX / voxelsX;
		m_DataLength = data.length - (voxelsX * voxelsY);
		// important setting volumeData !!!
		m_Data = data;

		m_VoxelsX = voxelsX;
		m_VoxelsY = voxelsY;
		m_VoxelsZ = voxelsZ;
		m_RealSizeX = realSizeX;
		m_RealSizeY = realSizeY;
		m_RealSizeZ = realSizeZ;
		// Last valid index per axis; interp and addRay use m_VoxelsZm1 to flip z into a slice
		// index.
		m_VoxelsXm1 = voxelsX - 1;
		m_VoxelsYm1 = voxelsY - 1;
		m_VoxelsZm1 = voxelsZ - 1;
		// Sizes of the 2^3 (S) and 4^3 (SS) grids use integer division, so trailing voxels that do
		// not fill a block, such as 2 of 510 for the 4^3 grid, have no coarse cell.
		m_VoxelsZS = voxelsZ / 2;
		m_VoxelsYS = voxelsY / 2;
		m_VoxelsXS = voxelsX / 2;
		m_VoxelsZSS = voxelsZ / 4;
		m_VoxelsYSS = voxelsY / 4;
		m_VoxelsXSS = voxelsX / 4;
		// Last plane index of each coarse grid, which trace uses to flip z when indexing
		// m_SmallData and m_SSmallData.
		m_VoxelsZSm1 = voxelsZ / 2 - 1;
		m_VoxelsZSSm1 = voxelsZ / 4 - 1;
		// The 4^3 grid is allocated here, while m_SmallData waits for markThreshold.
		m_SSmallData = new short[voxelsX / 4 * (voxelsY / 4) * (voxelsZ / 4)];

		m_Sizex = voxelsX;
		m_Sizexy = voxelsX * voxelsY;
		m_SizexS = voxelsX / 2;
		m_SizexyS = voxelsX / 2 * (voxelsY / 2);
		m_SizexSS = voxelsX / 4;
		m_SizexySS = voxelsX / 4 * (voxelsY / 4);
		m_XLimit = realSizeX / 2.0;
		m_YLimit = realSizeY / 2.0;
		m_ZLimit = realSizeZ / 2.0;
		m_CenterX = voxelsX / 2.0;
		m_CenterY = voxelsY / 2.0;
		m_CenterZ = voxelsZ / 2.0;
		m_ScaleX = voxelsX / realSizeX;
		m_ScaleY = voxelsY / realSizeY;
		m_ScaleZ = voxelsZ / realSizeZ;
		m_CropMinX = m_CropMinY = m_CropMinZ = 0;
		m_CropMaxX = voxelsX;
		m_CropMaxY = voxelsY;
		m_CropMaxZ = voxelsZ;

		// One world bounding box per processor thread, filled later by markThreshold or setCrop.
		m_MinB = new double[m_CPUcount][3];
		m_MaxB = new double[m_CPUcount][3];

	}

	/**
	 * Creates raytracing data for a bone segment.
	 * 
	 * @param segment
	 * @param panel
	 */
	public RayTracerData(CBoneSegment segment,
			RayTracingPanel panel) {
		// Same derivations as the first constructor, with the geometry taken from the segment:
		// each extent is count times resolution, and each scale is one over the resolution, so a
		// resolution of 0.25 gives 4 voxels per unit. The id is -1 and the data is never treated
		// as main data.
		m_IsMainData = false;

		m_CPUcount = Runtime.getRuntime().availableProcessors();
		m_RayTracingPanel = panel;

		m_Segment = segment;
		m_CImageId = -1;
		// The voxel size follows the X resolution only.
		m_VoxelSize = segment.getXRes();
		m_Data = segment.getData();
		m_DataLength = m_Data.length - (segment.getXS() * segment.getYS());
		m_VoxelsX = segment.getXS();
		m_VoxelsY = segment.getYS();
		m_VoxelsZ = segment.getZS();
		m_RealSizeX = segment.getXS() * segment.getXRes();
		m_RealSizeY = segment.getYS() * segment.getYRes();
		m_RealSizeZ = segment.getZS() * segment.getZRes();
		m_VoxelsXm1 = segment.getXS() - 1;
		m_VoxelsYm1 = segment.getYS() - 1;
		m_VoxelsZm1 = segment.getZS() - 1;
		m_VoxelsZS = segment.getZS() / 2;
		m_VoxelsYS = segment.getYS() / 2;
		m_VoxelsXS = segment.getXS() / 2;
		m_VoxelsZSS = segment.getZS() / 4;
		m_VoxelsYSS = segment.getYS() / 4;
		m_VoxelsXSS = segment.getXS() / 4;
		m_VoxelsZSm1 = segment.getZS() / 2 - 1;
		m_VoxelsZSSm1 = segment.getZS() / 4 - 1;
		m_SSmallData = new short[segment.getXS() / 4 * (segment.getYS() / 4) * (segment.getZS() / 4)];

		m_Sizex = segment.getXS();
		m_Sizexy = segment.getXS() * segment.getYS();
		m_SizexS = segment.getXS() / 2;
		m_SizexyS = segment.getXS() / 2 * (segment.getYS() / 2);
		m_SizexSS = segment.getXS() / 4;
		m_SizexySS = segment.getXS() / 4 * (segment.getYS() / 4);
		m_XLimit = segment.getXS() * segment.getXRes() / 2.0;
		m_YLimit = segment.getYS() * segment.getYRes() / 2.0;
		m_ZLimit = segment.getZS() * segment.getZRes() / 2.0;
		m_CenterX = segment.getXS() / 2.0;
		m_CenterY = segment.getYS() / 2.0;
		m_CenterZ = segment.getZS() / 2.0;
		m_ScaleX = 1.0 / segment.getXRes();
		m_ScaleY = 1.0 / segment.getYRes();
		m_ScaleZ = 1.0 / segment.getZRes();
		m_CropMinX = m_CropMinY = m_CropMinZ = 0;
		m_CropMaxX = segment.getXS();
		m_CropMaxY = segment.getYS();
		m_CropMaxZ = segment.getZS();

		m_MinB = new double[m_CPUcount][3];
		m_MaxB = new double[m_CPUcount][3];

	}

	/**
	 * Returns the half extents, that is, the volume centre measured from its corner, which is the
	 * frame of the hit positions that trace writes.
	 */
	public Vector3d getCenterInMM() {
		return new Vector3d(m_XLimit, m_YLimit, m_ZLimit);
	}

	public CBoneSegment getCBoneSegment() {
		return m_Segment;
	}

	// clears smoothed data
	public void clearSmoothedData() {
		m_SmoothedData = null;
	}

	public double getRealSizeX() {
		return m_RealSizeX;
	}

	public double getRealSizeY() {
		return m_RealSizeY;
	}

	public double getRealSizeZ() {
		return m_RealSizeZ;
	}

	/**
	 * Drops the references to every voxel buffer. markThreshold returns at once while m_Data is
	 * null, and trace and the interp methods index these buffers directly.
	 */
	public void clearDataBuffers() {
		m_Data = null;
		m_OrigData = null;
		m_SmallData = null;
		m_SSmallData = null;
		m_SmallData2 = null;
		m_SSmallData2 = null;
		m_SmoothedData = null;
		m_InterpOffsets = null;
	}

	/**
	 * Builds the twelve edges of the box that runs from the origin to the physical extents, as 24
	 * endpoints with four edges parallel to each axis. The box is in the corner-origin frame, not
	 * centred like the world coordinates that trace uses.
	 */
	public LineArray getVOIShapeGeometry() {
		Point3d[] plaPts = new Point3d[24];

		plaPts[0] = new Point3d(m_RealSizeX, 0.0, m_RealSizeZ);
		plaPts[1] = new Point3d(m_RealSizeX, m_RealSizeY, m_RealSizeZ);
		plaPts[2] = new Point3d(m_RealSizeX, m_RealSizeY, 0.0);
		plaPts[3] = new Point3d(m_RealSizeX, 0.0, 0.0);
		plaPts[4] = new Point3d(0.0, 0.0, m_RealSizeZ);
		plaPts[5] = new Point3d(0.0, m_RealSizeY, m_RealSizeZ);
		plaPts[6] = new Point3d(0.0, m_RealSizeY, 0.0);
		plaPts[7] = new Point3d(0.0, 0.0, 0.0);
		plaPts[8] = new Point3d(m_RealSizeX, m_RealSizeY, m_RealSizeZ);
		plaPts[9] = new Point3d(0.0, m_RealSizeY, m_RealSizeZ);
		plaPts[10] = new Point3d(m_RealSizeX, m_RealSizeY, 0.0);
		plaPts[11] = new Point3d(0.0, m_RealSizeY, 0.0);
		plaPts[12] = new Point3d(m_RealSizeX, 0.0, m_RealSizeZ);
		plaPts[13] = new Point3d(0.0, 0.0, m_RealSizeZ);
		plaPts[14] = new Point3d(m_RealSizeX, 0.0, 0.0);
		plaPts[15] = new Point3d(0.0, 0.0, 0.0);
		plaPts[16] = new Point3d(m_RealSizeX, m_RealSizeY, 0.0);
		plaPts[17] = new Point3d(m_RealSizeX, m_RealSizeY, m_RealSizeZ);
		plaPts[18] = new Point3d(m_RealSizeX, 0.0, 0.0);
		plaPts[19] = new Point3d(m_RealSizeX, 0.0, m_RealSizeZ);
		plaPts[20] = new Point3d(0.0, m_RealSizeY, 0.0);
		plaPts[21] = new Point3d(0.0, m_RealSizeY, m_RealSizeZ);
		plaPts[22] = new Point3d(0.0, 0.0, 0.0);
		plaPts[23] = new Point3d(0.0, 0.0, m_RealSizeZ);

		// LineArray draws each consecutive pair of vertices as one segment, so 24 coordinates give
		// 12 lines.
		LineArray pla = new LineArray(24, LineArray.COORDINATES);
		pla.setCoordinates(0, plaPts);
		return pla;
	}

	/**
	 * Builds the max (and, with a second threshold, min) filtered 2^3 and 4^3
	 * subsampled volumes used to skip empty space, and updates the crop limits.
	 */
	public synchronized void markThreshold() {
		// Without volume data nothing is built, and m_MarkingThreshold is never set.
		if (m_Data == null)
			return;

		// The 2^3 grid is allocated lazily on the first call and kept for later calls.
		if (m_SmallData == null) {
			m_SmallData = new short[m_VoxelsX / 2 * (m_VoxelsY / 2) * (m_VoxelsZ / 2)];
		}

		// The min grids are created the first time a second threshold is set, and clearing
		// m_ThresholdMarked forces the rebuild that fills them.
		if (m_SmallData2 == null && m_Threshold2 > 0) {
			m_ThresholdMarked = false;
			m_SmallData2 = new short[m_VoxelsX / 2 * (m_VoxelsY / 2) * (m_VoxelsZ / 2)];
			m_SSmallData2 = new short[m_VoxelsX / 4 * (m_VoxelsY / 4) * (m_VoxelsZ / 4)];
		}

		// Set before the work begins and cleared at the end, so readers see it for the whole
		// rebuild.
		m_MarkingThreshold = true;
		long timer = System.currentTimeMillis();

		int marks = 0;
		int xstart, ystart, zstart, xsize, ysize, zsize;

		// Clamps the crop request to the volume: negative minimums become 0, and maximums beyond
		// the counts become the counts.
		zstart = Math.max(m_CropMinZ, 0);
		ystart = Math.max(m_CropMinY, 0);
		xstart = Math.max(m_CropMinX, 0);
		zsize = Math.min(m_CropMaxZ, m_VoxelsZ);
		ysize = Math.min(m_CropMaxY, m_VoxelsY);
		xsize = Math.min(m_CropMaxX, m_VoxelsX);
		int minx, maxx, miny, maxy, minz, maxz;
		minx = xsize;
		maxx = xstart;
		miny = ysize;
		maxy = ystart;
		minz = zsize;
		maxz = zstart;

		// The clamped crop start and end become the limits.
		minx = xstart;
		miny = ystart;
		minz = zstart;
		maxx = xsize;
		maxy = ysize;
		maxz = zsize;
		// X and Y maximums are cut to the last index, so a crop end of 512 on a 512-voxel axis
		// gives 511.
		m_VoxelsXMin = Math.max(minx, 0);
		m_VoxelsXMax = Math.min(maxx, m_VoxelsX - 1);
		m_VoxelsYMin = Math.max(miny, 0);
		m_VoxelsYMax = Math.min(maxy, m_VoxelsY - 1);
		// Z limits are mirrored into ray z because slices are stored opposite to it. With 200
		// slices and a crop of 20 to 150, m_VoxelsZMax = 200 - 20 = 180 and m_VoxelsZMin = 200 -
		// 150 = 50.
		m_VoxelsZMax = m_VoxelsZ - Math.max(minz, 0);
		m_VoxelsZMin = m_VoxelsZ - Math.min(maxz, m_VoxelsZ - 1);
		int i, smallz = m_VoxelsZ / 2, smally = m_VoxelsY / 2, smallx = m_VoxelsX / 2;
		int ssmallz = m_VoxelsZ / 4, ssmally = m_VoxelsY / 4, ssmallx = m_VoxelsX / 4;

		// The grids are rebuilt only when they are not marked as valid; a crop-only change goes
		// straight to the limit updates below.
		if (!m_ThresholdMarked) {
			// First pass: one thread per processor fills m_SmallData (and m_SmallData2) for a band
			// of coarse z planes.
			Thread[] threads = new Thread[m_CPUcount];
			// voffs holds each thread's 27 neighbourhood offsets. A sorter call fills them and the
			// following sorter2 call on the same thread reads them, so the two calls must stay
			// paired and in that order.
			vals = new int[m_CPUcount][];
			voffs = new int[m_CPUcount][];
			for (int thread = 0; thread < m_CPUcount; thread++) {
				vals[thread] = new int[27];
				voffs[thread] = new int[27];
				// Bands run from the top down. With 100 coarse planes and 3 threads, thread 0 gets
				// [67,100), thread 1 gets [34,67) and the last thread gets [0,34), taking the
				// remainder. With fewer planes than threads the band size is 0, and the last
				// thread does all the work.
				final int highz1 = smallz - (smallz / m_CPUcount) * thread;
				final int lowz1 = (thread == m_CPUcount - 1) ? 0 : highz1
						- (smallz / m_CPUcount);
				final int t = thread;
				threads[thread] = new Thread(new Runnable() {
					public void run() {
						int z0p, y0p, x0p, X, Y, Z, offsetZ0, offsetY0, offsetX0, Ym1m_Sizex, Ym_Sizex, Yp1m_Sizex;
						try {
							// Counts down from highz1 - 1 to lowz1 inclusive.
							for (z0p = highz1; --z0p >= lowz1;) {

								offsetZ0 = m_SizexyS * z0p;

								// Block (x0p, y0p, z0p) is centred on full-resolution voxel (2x0p,
								// 2y0p, slice 2z0p), and the three row offsets below are for rows
								// Y-1, Y and Y+1.
								Z = z0p * 2;
								for (y0p = smally; --y0p >= 0;) {
									offsetY0 = offsetZ0 + (m_SizexS * y0p);

									Y = y0p * 2;
									Ym1m_Sizex = (Y - 1) * m_Sizex;
									Ym_Sizex = Y * m_Sizex;
									Yp1m_Sizex = (Y + 1) * m_Sizex;
									for (x0p = smallx; --x0p >= 0;) {
										offsetX0 = offsetY0 + x0p;
										X = x0p * 2;

										// threshold test / marking for a 2^3 sub volume
										m_SmallData[offsetX0] = (short) sorter(Ym1m_Sizex, Ym_Sizex, Yp1m_Sizex, X, Z, t);
										if (m_Threshold2 > 0
												&& m_SmallData2 != null) {
											// Minimum of the same 27 voxels, read through the
											// offsets that sorter has just stored.
											m_SmallData2[offsetX0] = (short) sorter2(Z, t);
										}
									}
								}

							}
						} catch (Exception e) {
							// An exception ends only this thread's band, and the band's remaining
							// cells keep their earlier values.
							RxLogWriter.LOG.catching(e);
						}
					}
				});
				threads[thread].start();

			}
			// Every first-pass thread must finish before the second pass starts, because the
			// second pass reads m_SmallData.
			for (int thread = 0; thread < m_CPUcount; thread++) {
				try {
					threads[thread].join();
				} catch (InterruptedException ex) {
					RxLogWriter.LOG.error(ex);
				}
			}

			// Second pass: the same banding over the 4^3 grid, now sampling m_SmallData.
			for (int thread = 0; thread < m_CPUcount; thread++) {
				vals[thread] = new int[27];
				voffs[thread] = new int[27];
				final int shighz1 = ssmallz - (ssmallz / m_CPUcount) * thread;
				final int slowz1 = (thread == m_CPUcount - 1) ? 0 : shighz1
						- (ssmallz / m_CPUcount);
				final int t = thread;
				threads[thread] = new Thread(new Runnable() {
					public void run() {
						int z0p, y0p, x0p, offsetZ0, offsetY0, offsetX0, X, Z, Y, Zm1m_Sizexy, Zm_Sizexy, Zp1m_Sizexy, Ym_Sizex, Ym1m_Sizex, Yp1m_Sizex;
						try {
							for (z0p = shighz1; --z0p >= slowz1;) {

								offsetZ0 = m_SizexySS * z0p;
								// Z is the 2^3-grid plane at the centre of this 4^3 cell, and the
								// S strides index m_SmallData, so ssorter reads planes Z-1 to Z+1
								// of the finer coarse grid.
								Z = z0p * 2;
								Zm1m_Sizexy = (Z - 1) * m_SizexyS;
								Zm_Sizexy = Z * m_SizexyS;
								Zp1m_Sizexy = (Z + 1) * m_SizexyS;

								for (y0p = ssmally; --y0p >= 0;) {
									offsetY0 = offsetZ0 + (m_SizexSS * y0p);

									Y = y0p * 2;
									Ym1m_Sizex = (Y - 1) * m_SizexS;
									Ym_Sizex = Y * m_SizexS;
									Yp1m_Sizex = (Y + 1) * m_SizexS;

									for (x0p = ssmallx; --x0p >= 0;) {
										offsetX0 = offsetY0 + x0p;
										X = x0p * 2;

										// threshold test / marking for a 4^3 sub volume
										m_SSmallData[offsetX0] = (short) ssorter(Zm1m_Sizexy, Zm_Sizexy, Zp1m_Sizexy, Ym1m_Sizex, Ym_Sizex, Yp1m_Sizex, X, Z, t);

										if (m_Threshold2 > 0
												&& m_SSmallData2 != null) {
											// Minimum over the same 27 cells of m_SmallData2, read
											// through the offsets that ssorter stored.
											m_SSmallData2[offsetX0] = (short) ssorter2(t);
										}
									}
								}

							}
						} catch (Exception e) {
							RxLogWriter.LOG.catching(e);
						}
					}
				});
				threads[thread].start();

			}
			for (int thread = 0; thread < m_CPUcount; thread++) {
				try {
					threads[thread].join();
				} catch (InterruptedException ex) {
					RxLogWriter.LOG.error(ex);
				}
			}

			// Later calls skip the rebuild until setLimits or a new min-grid allocation clears the
			// flag.
			m_ThresholdMarked = true;
			// Logs the threshold and the seconds spent.
			RxLogWriter.LOG.debug("RayTracerData:markThreshold:" + m_Threshold + ":time:" + (System.currentTimeMillis() - timer) / 1000.0 + ":marked:" + marks);
		}
		// Coarse limits come from integer division, so a maximum index of 511 gives 255 and 127.
		m_VoxelsXMinS = m_VoxelsXMin / 2;
		m_VoxelsXMaxS = m_VoxelsXMax / 2;
		m_VoxelsYMinS = m_VoxelsYMin / 2;
		m_VoxelsYMaxS = m_VoxelsYMax / 2;
		m_VoxelsZMinS = m_VoxelsZMin / 2;
		m_VoxelsZMaxS = m_VoxelsZMax / 2;
		m_VoxelsXMinSS = m_VoxelsXMin / 4;
		m_VoxelsXMaxSS = m_VoxelsXMax / 4;
		m_VoxelsYMinSS = m_VoxelsYMin / 4;
		m_VoxelsYMaxSS = m_VoxelsYMax / 4;
		m_VoxelsZMinSS = m_VoxelsZMin / 4;
		m_VoxelsZMaxSS = m_VoxelsZMax / 4;

		// World Z limits mirror the slice crop around the centre. With 200 slices of 0.5 and a
		// crop of 20 to 150, ZLimitMin = 0.5 * (100 - 150) = -25 and ZLimitMax = 0.5 * (100 - 20)
		// = 40, each clamped to the half extent.
		m_ZLimitMin = Math.max(m_VoxelSize * (m_CenterZ - maxz), -m_ZLimit);
		m_ZLimitMax = Math.min(m_VoxelSize * (m_CenterZ - minz), m_ZLimit);
		// X and Y use the index limits directly. For 512 voxels of 0.25 with the full crop, the
		// range is -64 to 0.25 * (511 - 256) = 63.75.
		m_XLimitMin = Math.max(m_VoxelSize * (m_VoxelsXMin - m_CenterX), -m_XLimit);
		m_XLimitMax = Math.min(m_VoxelSize * (m_VoxelsXMax - m_CenterX), m_XLimit);

		m_YLimitMin = Math.max(m_VoxelSize * (m_VoxelsYMin - m_CenterY), -m_YLimit);
		m_YLimitMax = Math.min(m_VoxelSize * (m_VoxelsYMax - m_CenterY), m_YLimit);
		// Every thread's box gets the same limits.
		for (i = 0; i < m_CPUcount; i++) {
			double[] minB = m_MinB[i];
			double[] maxB = m_MaxB[i];
			minB[0] = m_XLimitMin;
			maxB[0] = m_XLimitMax;
			minB[1] = m_YLimitMin;
			maxB[1] = m_YLimitMax;
			minB[2] = m_ZLimitMin;
			maxB[2] = m_ZLimitMax;
		}
		m_VoxelsXMaxd = (double) m_VoxelsXMax;
		m_VoxelsXMind = (double) m_VoxelsXMin;
		m_VoxelsYMaxd = (double) m_VoxelsYMax;
		m_VoxelsYMind = (double) m_VoxelsYMin;
		m_VoxelsZMaxd = (double) m_VoxelsZMax;
		m_VoxelsZMind = (double) m_VoxelsZMin;

		m_MarkingThreshold = false;
	}

	// sets Crop from int[6]
	/**
	 * @param limits
	 */
	public void setLimits(int[] limits) {
		// Array order is minX, maxX, minY, maxY, minZ, maxZ, the same order that getCrop returns.
		setCrop(limits[0], limits[1], limits[2], limits[3], limits[4],
				limits[5]);
		// Unlike setCrop on its own, this forces the next markThreshold to rebuild the grids.
		m_ThresholdMarked = false;
	}

	/**
	 * Clamps and stores a crop in voxels and returns true only when a bound changed. Minimums
	 * below 0 become 0 and maximums above the counts become the counts; other values pass through
	 * unchanged. For example, on a 512x512x200 volume that already has the full crop, setCrop(-5,
	 * 600, 0, 512, 0, 200) clamps to the same bounds and returns false.
	 */
	public boolean setCrop(int minX, int maxX, int minY, int maxY, int minZ,
			int maxZ) {
		// All six at -1 means no crop: nothing changes and false is returned.
		if (minX == -1 && maxX == -1 && minY == -1 && maxY == -1 && minZ == -1 && maxZ == -1)
			return false;

		if (minX < 0)
			minX = 0;
		if (minY < 0)
			minY = 0;
		if (minZ < 0)
			minZ = 0;
		if (maxX > m_VoxelsX)
			maxX = m_VoxelsX;
		if (maxY > m_VoxelsY)
			maxY = m_VoxelsY;
		if (maxZ > m_VoxelsZ)
			maxZ = m_VoxelsZ;

		// Changes are judged after clamping, so a request that differs only outside the volume
		// counts as unchanged.
		boolean cropchanged = false;
		if (m_CropMinX != minX)
			cropchanged = true;
		if (m_CropMinY != minY)
			cropchanged = true;
		if (m_CropMinZ != minZ)
			cropchanged = true;
		if (m_CropMaxX != maxX)
			cropchanged = true;
		if (m_CropMaxY != maxY)
			cropchanged = true;
		if (m_CropMaxZ != maxZ)
			cropchanged = true;

		m_CropMinX = minX;
		m_CropMinY = minY;
		m_CropMinZ = minZ;
		m_CropMaxX = maxX;
		m_CropMaxY = maxY;
		m_CropMaxZ = maxZ;

		// Recomputes the voxel and mm limits as markThreshold does, only when a bound changed.
		// m_ThresholdMarked is left as it is, since the grids do not depend on the crop.
		if (cropchanged) {
			int zstart = 0, ystart = 0, xstart = 0, zsize = m_VoxelsZ, ysize = m_VoxelsY, xsize = m_VoxelsX;
			zstart = Math.max(m_CropMinZ, 0);
			ystart = Math.max(m_CropMinY, 0);
			xstart = Math.max(m_CropMinX, 0);
			zsize = Math.min(m_CropMaxZ, m_VoxelsZ);
			ysize = Math.min(m_CropMaxY, m_VoxelsY);
			xsize = Math.min(m_CropMaxX, m_VoxelsX);
			int minx, maxx, miny, maxy, minz, maxz;

			minx = xsize;
			maxx = xstart;
			miny = ysize;
			maxy = ystart;
			minz = zsize;
			maxz = zstart;

			minx = xstart;
			miny = ystart;
			minz = zstart;
			maxx = xsize;
			maxy = ysize;
			maxz = zsize;
			// Same mirroring of Z into ray coordinates as in markThreshold.
			m_VoxelsXMin = Math.max(minx, 0);
			m_VoxelsXMax = Math.min(maxx, m_VoxelsX - 1);
			m_VoxelsYMin = Math.max(miny, 0);
			m_VoxelsYMax = Math.min(maxy, m_VoxelsY - 1);
			m_VoxelsZMax = m_VoxelsZ - Math.max(minz, 0);
			m_VoxelsZMin = m_VoxelsZ - Math.min(maxz, m_VoxelsZ - 1);
			m_VoxelsXMinS = m_VoxelsXMin / 2;
			m_VoxelsXMaxS = m_VoxelsXMax / 2;
			m_VoxelsYMinS = m_VoxelsYMin / 2;
			m_VoxelsYMaxS = m_VoxelsYMax / 2;
			m_VoxelsZMinS = m_VoxelsZMin / 2;
			m_VoxelsZMaxS = m_VoxelsZMax / 2;
			m_VoxelsXMinSS = m_VoxelsXMin / 4;
			m_VoxelsXMaxSS = m_VoxelsXMax / 4;
			m_VoxelsYMinSS = m_VoxelsYMin / 4;
			m_VoxelsYMaxSS = m_VoxelsYMax / 4;
			m_VoxelsZMinSS = m_VoxelsZMin / 4;
			m_VoxelsZMaxSS = m_VoxelsZMax / 4;

			m_ZLimitMin = Math.max(m_VoxelSize * (m_CenterZ - maxz), -m_ZLimit);
			m_ZLimitMax = Math.min(m_VoxelSize * (m_CenterZ - minz), m_ZLimit);
			m_XLimitMin = Math.max(m_VoxelSize * (m_VoxelsXMin - m_CenterX), -m_XLimit);
			m_XLimitMax = Math.min(m_VoxelSize * (m_VoxelsXMax - m_CenterX), m_XLimit);

			m_YLimitMin = Math.max(m_VoxelSize * (m_VoxelsYMin - m_CenterY), -m_YLimit);
			m_YLimitMax = Math.min(m_VoxelSize * (m_VoxelsYMax - m_CenterY), m_YLimit);
			for (int i = 0; i < m_CPUcount; i++) {
				m_MinB[i][0] = m_XLimitMin;
				m_MaxB[i][0] = m_XLimitMax;
				m_MinB[i][1] = m_YLimitMin;
				m_MaxB[i][1] = m_YLimitMax;
				m_MinB[i][2] = m_ZLimitMin;
				m_MaxB[i][2] = m_ZLimitMax;
			}
			m_VoxelsXMaxd = (double) m_VoxelsXMax;
			m_VoxelsXMind = (double) m_VoxelsXMin;
			m_VoxelsYMaxd = (double) m_VoxelsYMax;
			m_VoxelsYMind = (double) m_VoxelsYMin;
			m_VoxelsZMaxd = (double) m_VoxelsZMax;
			m_VoxelsZMind = (double) m_VoxelsZMin;

			return true;
		} else {
			return false;

		}

	}

	/**
	 * Returns the live slice array, so writes by the caller change what is rendered.
	 */
	public short[][] getData() {
		return m_Data;
	}

	// gets Crop as int[6]
	public int[] getCrop() {
		// Same order as setLimits expects.
		return new int[] { m_CropMinX, m_CropMaxX, m_CropMinY, m_CropMaxY,
				m_CropMinZ, m_CropMaxZ };
	}

	/**
	 * Splats a target value vnew into vol at voxel coordinate (dx, dy, dz) through trilinear
	 * weights, and only ever raises values. The gap between vnew and the current interpolated
	 * value, times weight, is shared among the eight corners by their weights. For example, at an
	 * exact voxel holding 1000, vnew 3000 with weight 0.25 adds 500, giving 1500. Slices here are
	 * indexed by dz directly, without the z flip that interp uses.
	 */
	public void addPoint(double dx, double dy, double dz, int vnew,
			short[][] vol, double weight) {
		int zsm1 = m_VoxelsZ - 1;
		int ysm1 = m_VoxelsY - 1;
		int xsm1 = m_VoxelsX - 1;
		int ix = (int) dx;
		int iy = (int) dy;
		int iz = (int) dz;
		// Rejects positions whose cell would need an index past the last one, so the base voxel is
		// at most count - 2 on each axis and every +1 neighbour exists.
		if (iz < 0 || iz >= zsm1 || iy < 0 || iy >= ysm1 || ix < 0
				|| ix >= xsm1)
			return;

		double xd = dx - ix;
		double yd = dy - iy;
		double zd = dz - iz;

		int offs1 = m_VoxelsX * iy + ix;
		int offs4 = (ix < xsm1) ? offs1 + 1 : offs1;
		int offs2 = (iy < ysm1) ? offs1 + (m_VoxelsX) : offs1;
		int offs3 = (iy < ysm1) ? offs4 + (m_VoxelsX) : offs4;

		// Neighbour slice iz + 1, which is always in range after the check above.
		int nozifm1 = (iz < zsm1) ? iz + 1 : 0;

		double omzd = 1 - zd;
		double omyd = 1 - yd;
		double omxd = 1 - xd;
		// The eight trilinear weights sum to 1.
		double w1 = omzd * omyd * omxd;
		double w2 = zd * omyd * omxd;
		double w3 = omzd * yd * omxd;
		double w4 = zd * yd * omxd;
		double w5 = omzd * omyd * xd;
		double w6 = zd * omyd * xd;
		double w7 = omzd * yd * xd;
		double w8 = zd * yd * xd;

		double v1 = vol[iz][offs1];
		double v2 = vol[nozifm1][offs1];
		double v3 = vol[iz][offs2];
		double v4 = vol[nozifm1][offs2];
		double v5 = vol[iz][offs4];
		double v6 = vol[nozifm1][offs4];
		double v7 = vol[iz][offs3];
		double v8 = vol[nozifm1][offs3];

		double vw1 = w1 * v1;
		double vw2 = w2 * v2;
		double vw3 = w3 * v3;
		double vw4 = w4 * v4;
		double vw5 = w5 * v5;
		double vw6 = w6 * v6;
		double vw7 = w7 * v7;
		double vw8 = w8 * v8;

		double curvv = vw1 + vw2 + vw3 + vw4 + vw5 + vw6 + vw7 + vw8;
		if (curvv < vnew) {
			// Each corner moves by curv times its own weight; the cast to short keeps only the low
			// 16 bits, so results above 32767 wrap.
			double curv = (vnew - curvv) * weight;
			double nv1 = v1 + curv * w1;
			double nv2 = v2 + curv * w2;
			double nv3 = v3 + curv * w3;
			double nv4 = v4 + curv * w4;
			double nv5 = v5 + curv * w5;
			double nv6 = v6 + curv * w6;
			double nv7 = v7 + curv * w7;
			double nv8 = v8 + curv * w8;

			vol[iz][offs1] = (short) (int) nv1;
			vol[nozifm1][offs1] = (short) (int) nv2;
			vol[iz][offs2] = (short) (int) nv3;
			vol[nozifm1][offs2] = (short) (int) nv4;
			vol[iz][offs4] = (short) (int) nv5;
			vol[nozifm1][offs4] = (short) (int) nv6;
			vol[iz][offs3] = (short) (int) nv7;
			vol[nozifm1][offs3] = (short) (int) nv8;
		}
	}

	/**
	 * Marches from t0 (world) along ray in voxel space, in unit steps r = -1, 0, 1, ... below
	 * 2000. Returns the position one step before the first sample at or above m_Threshold, in
	 * voxel coordinates, with w set to scaler. Samples outside the volume are skipped while r is
	 * at most 20; after that, leaving the volume returns null. t0b receives t0 converted to voxel
	 * coordinates, and eye is not read.
	 */
	public Point4d addRay(Vector3d eye, Vector3d ray, Vector3d t0,
			Vector3d t0b, double scaler) {
		double dx;
		double dy;
		double dz;

		// Move t0 into voxel coordinates
		t0b.x = t0.x * m_ScaleX + m_CenterX;
		t0b.y = t0.y * m_ScaleY + m_CenterY;
		t0b.z = t0.z * m_ScaleZ + m_CenterZ;
		for (double r = -1; r < 2000; r += 1) {
			dx = t0b.x + (ray.x * r);
			dy = t0b.y + (ray.y * r);
			dz = t0b.z + (ray.z * r);
			// Bounds use the nearest voxel (rounding by +0.5), with z flipped to a slice index.
			int ix = (int) (dx + 0.5);
			int iy = (int) (dy + 0.5);
			int iz = m_VoxelsZm1 - (int) (dz + 0.5);
			if (ix < 0 || ix >= m_VoxelsX || iy < 0 || iy >= m_VoxelsY || iz < 0
					|| iz >= m_VoxelsZ) {
				if (r > 20)
					return null;
				continue;
			}
			double oldv = interp(dx, dy, dz);

			if (oldv >= m_Threshold) {
				// Backing up one step returns the last position that tested below the threshold,
				// unless that sample was out of range.
				return new Point4d(dx - ray.x, dy - ray.y, dz - ray.z, scaler);
			}
		}
		return null;
	}

	/**
	 * Stamps balls every 0.25 units along the segment from strut_stop toward strut_start, using
	 * the coordinates as voxel coordinates. Each voxel with squared distance d below (ballsize -
	 * 1)^2 is raised through addPoint, with weight 0.25, toward 4000 - 3000 * d / (ballsize -
	 * 1)^2, which is 4000 at the centre and falls to 1000 at the rim. For example, ballsize 4 and
	 * d = 4 give about 2667. Returns the number of addPoint calls; a ballsize of 1 gives a zero
	 * radius and stamps nothing.
	 */
	public int addStrut(Vector3f strut_stop, Vector3f strut_start,
			double ballsize) {
		Vector3d strut_dir = new Vector3d(strut_stop.x, strut_stop.y,
				strut_stop.z);
		strut_dir.x -= strut_start.x;
		strut_dir.y -= strut_start.y;
		strut_dir.z -= strut_start.z;
		double len = strut_dir.length();
		strut_dir.normalize();
		// Reversed so that the walk starts at strut_stop and heads toward strut_start.
		strut_dir.x = -strut_dir.x;
		strut_dir.y = -strut_dir.y;
		strut_dir.z = -strut_dir.z;
		// Edits the live volume; overlapping stamps compound, each one raising values toward its
		// own target.
		short[][] data = m_Data;
		int zs = m_VoxelsZ;
		int ys = m_VoxelsY;
		int xs = m_VoxelsX;
		RxLogWriter.LOG.debug("Drawing Strut Len:" + (float) len + " (" + xs + ":" + ys + ":" + zs + ")");
		double coix = strut_stop.x;
		double coiy = strut_stop.y;
		double coiz = strut_stop.z;
		double dx, dy, dz, dist, newv;
		int points = 0;
		for (double balls = 0.0; balls <= len; balls += 0.25) {
			dx = coix;
			dy = coiy;
			dz = coiz;
			// With coincident endpoints the length is 0: one ball is stamped at strut_stop and the
			// direction is not applied.
			if (len > 0) {
				dx += strut_dir.x * balls;
				dy += strut_dir.y * balls;
				dz += strut_dir.z * balls;
			}
			double ballen = (ballsize - 1.0) * (ballsize - 1.0);
			double scaler = 3000.0 / (ballen);
			double zstart = dz - ballsize;
			double zstop = dz + ballsize;
			double ystart = dy - ballsize;
			double ystop = dy + ballsize;
			double xstart = dx - ballsize;
			double xstop = dx + ballsize;

			for (double zz = zstart; zz <= zstop; zz += 1.0) {

				for (double yy = ystart; yy <= ystop; yy += 1.0) {
					for (double xx = xstart; xx <= xstop; xx += 1.0) {

						// Only sample points inside the volume are considered, and addPoint
						// further drops any whose cell reaches the last index.
						if (xx >= 0 && yy >= 0 && zz >= 0 && xx < xs && yy < ys
								&& zz < zs) {
							dist = (zz - dz) * (zz - dz) + (yy - dy) * (yy - dy)
									+ (xx - dx) * (xx - dx);
							if (dist < ballen) {
								newv = 4000.0 - (scaler * dist);
								addPoint(xx, yy, zz,
										(int) newv, data, 0.25);
								points++;
							}
						}
					}
				}
			}
		}
		return points;
	}

	/**
	 * Swaps in another volume, saving the current data and counts. Only m_Data and the three
	 * counts change; the strides, centres, scales, limits and coarse grids keep their values. A
	 * second call before restoreOriginalVolumeData replaces the saved volume with the override.
	 */
	public void overrideVolumeData(short[][] vol, int volSX, int volSY, int volSZ) {
		m_SavedVoxelsX = m_VoxelsX;
		m_SavedVoxelsY = m_VoxelsY;
		m_SavedVoxelsZ = m_VoxelsZ;
		m_SavedData = m_Data;
		m_VoxelsX = volSX;
		m_VoxelsY = volSY;
		m_VoxelsZ = volSZ;
		m_Data = vol;
	}

	/**
	 * Puts back what overrideVolumeData saved; without an earlier override, the saved fields are
	 * still zero and null.
	 */
	public void restoreOriginalVolumeData() {
		m_VoxelsX = m_SavedVoxelsX;
		m_VoxelsY = m_SavedVoxelsY;
		m_VoxelsZ = m_SavedVoxelsZ;
		m_Data = m_SavedData;
	}

	/**
	 * Erodes voxels along a ray. At each unit step r from -1 to below 2000, it takes the trilinear
	 * value at the sample, scales it by (1 - scaler) * strength, subtracts it from the eight
	 * corners by their weights and clamps at 0. For example, at an exact voxel of 2000 with scaler
	 * 0.5 and strength 1, the voxel drops to 1000. Returns the number of samples edited.
	 */
	public int removeRay(Vector3f ray, Vector3f t0, Vector3d t0b, float scaler,
			double strength, Vector3d t0bOffset) {
		double dx, dy, dz;
		double w1, w2, w3, w4, w5, w6, w7, w8;
		double nv1, nv2, nv3, nv4, nv5, nv6, nv7, nv8;
		double v1, v2, v3, v4, v5, v6, v7, v8;
		int cleared = 0;

		double mscaler = 1.0 - scaler;

		short[][] data = m_Data;
		int xs = m_VoxelsX;
		int ys = m_VoxelsY;
		int zs = m_VoxelsZ;
		int xsm1 = m_VoxelsX - 1;
		int ysm1 = m_VoxelsY - 1;
		int zsm1 = m_VoxelsZ - 1;
		boolean over_threshold = false;
		// A negative scaler switches to addStrut, with ray as the stop point, t0 as the start
		// point and -scaler as the ball size.
		if (scaler < 0) {
			return addStrut(ray, t0, -scaler);
		}
		// Move t0 into voxel coordinates
		if (t0bOffset != null) {
			t0b.x = t0.x * m_ScaleX + m_CenterX + t0bOffset.x;
			t0b.y = t0.y * m_ScaleY + m_CenterY + t0bOffset.y;
			t0b.z = t0.z * m_ScaleZ + m_CenterZ + t0bOffset.z;
		} else {
			t0b.x = t0.x * m_ScaleX + m_CenterX;
			t0b.y = t0.y * m_ScaleY + m_CenterY;
			t0b.z = t0.z * m_ScaleZ + m_CenterZ;
		}
		double t0bx = t0b.x;
		double t0by = t0b.y;
		double t0bz = t0b.z;
		double rayx = ray.x;
		double rayy = ray.y;
		double rayz = ray.z;
		for (double r = -1; r < 2000; r += 1) {
			dx = t0bx + (rayx * r);
			dy = t0by + (rayy * r);
			dz = t0bz + (rayz * r);

			// Cells are found by truncation here, unlike the rounding in addRay.
			int ix = (int) (dx);
			int iy = (int) (dy);
			int iz = zsm1 - (int) (dz);

			// Out-of-range samples are skipped only while r is at most 20; after that the walk
			// ends.
			if (ix < 0 || ix >= xs || iy < 0 || iy >= ys || iz < 0 || iz >= zs) {
				if (r > 20)
					break;
				continue;
			}

			double xd = dx - ix;
			double yd = dy - iy;
			// Same z flip as interp: with 200 slices and dz = 50.3, iz = 149 and zd = 0.3, so
			// slice 148 gets weight 0.3.
			double zd = iz - (zsm1 - dz);

			int offs1 = m_VoxelsX * iy + ix;
			int offs4 = (ix < xsm1) ? offs1 + 1 : offs1;
			int offs2 = (iy < ysm1) ? offs1 + (m_VoxelsX) : offs1;
			int offs3 = (iy < ysm1) ? offs4 + (m_VoxelsX) : offs4;
			// At slice 0 both z corners fall on the same slice.
			int nozifm1 = (iz > 0) ? iz - 1 : 0;

			double omzd = 1 - zd;
			double omyd = 1 - yd;
			double omxd = 1 - xd;

			w1 = omzd * omyd * omxd;
			w2 = zd * omyd * omxd;
			w3 = omzd * yd * omxd;
			w4 = zd * yd * omxd;
			w5 = omzd * omyd * xd;
			w6 = zd * omyd * xd;
			w7 = omzd * yd * xd;
			w8 = zd * yd * xd;

			// Each sample's read-modify-write holds this object's monitor, the same monitor
			// markThreshold holds, so concurrent removeRay calls and a grid rebuild do not
			// interleave on it.
			synchronized (this) {
				v1 = data[iz][offs1];
				v2 = data[nozifm1][offs1];
				v3 = data[iz][offs2];
				v4 = data[nozifm1][offs2];
				v5 = data[iz][offs4];
				v6 = data[nozifm1][offs4];
				v7 = data[iz][offs3];
				v8 = data[nozifm1][offs3];

				double vw1 = w1 * v1;
				double vw2 = w2 * v2;
				double vw3 = w3 * v3;
				double vw4 = w4 * v4;
				double vw5 = w5 * v5;
				double vw6 = w6 * v6;
				double vw7 = w7 * v7;
				double vw8 = w8 * v8;
				double curv = (vw1 + vw2 + vw3 + vw4 + vw5 + vw6 + vw7 + vw8);

				// A scaler of 1 removes nothing, while scaler 0 with strength 1 removes the full
				// interpolated value, spread by weight.
				curv *= mscaler * strength;
				nv1 = v1 - curv * w1;
				nv2 = v2 - curv * w2;
				nv3 = v3 - curv * w3;
				nv4 = v4 - curv * w4;
				nv5 = v5 - curv * w5;
				nv6 = v6 - curv * w6;
				nv7 = v7 - curv * w7;
				nv8 = v8 - curv * w8;

				if (nv1 < 0)
					nv1 = 0;
				if (nv2 < 0)
					nv2 = 0;
				if (nv3 < 0)
					nv3 = 0;
				if (nv4 < 0)
					nv4 = 0;
				if (nv5 < 0)
					nv5 = 0;
				if (nv6 < 0)
					nv6 = 0;
				if (nv7 < 0)
					nv7 = 0;
				if (nv8 < 0)
					nv8 = 0;

				data[iz][offs1] = (short) ((int) (nv1));
				data[nozifm1][offs1] = (short) ((int) (nv2));
				data[iz][offs2] = (short) ((int) (nv3));
				data[nozifm1][offs2] = (short) ((int) (nv4));
				data[iz][offs4] = (short) ((int) (nv5));
				data[nozifm1][offs4] = (short) ((int) (nv6));
				data[iz][offs3] = (short) ((int) (nv7));
				data[nozifm1][offs3] = (short) ((int) (nv8));
				cleared++;

			}
		}
		return cleared;
	}

	/**
	 * Rotates the panel's initial eye by the upper 3x3 part of computeRotOp, then adds the x, y
	 * and z of computeOffsetVector.
	 */
	public void updateEyePosition() {
		Matrix4d rotOp;
		Vector4d rotatedOffset;
		rotOp = computeRotOp(null);
		m_EYE.x = rotOp.m00 * m_RayTracingPanel.m_EYEinit.x + rotOp.m01
				* m_RayTracingPanel.m_EYEinit.y + rotOp.m02
				* m_RayTracingPanel.m_EYEinit.z;
		m_EYE.y = rotOp.m10 * m_RayTracingPanel.m_EYEinit.x + rotOp.m11
				* m_RayTracingPanel.m_EYEinit.y + rotOp.m12
				* m_RayTracingPanel.m_EYEinit.z;
		m_EYE.z = rotOp.m20 * m_RayTracingPanel.m_EYEinit.x + rotOp.m21
				* m_RayTracingPanel.m_EYEinit.y + rotOp.m22
				* m_RayTracingPanel.m_EYEinit.z;
		rotatedOffset = computeOffsetVector();
		m_EYE.x += rotatedOffset.x;
		m_EYE.y += rotatedOffset.y;
		m_EYE.z += rotatedOffset.z;
	}

	/**
	 * Main data are offset by the panel's COI with w = 1. Other data take column 3 of
	 * m_ImagePlaneTfx, keeping that column's w, and add the segment-corrected COI.
	 */
	public Vector4d computeOffsetVector() {
		Vector4d offset = new Vector4d();
		if (m_IsMainData) {
			offset.set(m_RayTracingPanel.m_COI.x, m_RayTracingPanel.m_COI.y,
					m_RayTracingPanel.m_COI.z, 1);
		} else {
			m_ImagePlaneTfx.getColumn(3, offset);
			Vector3d coi = getSegmentRotationCorrectedCOI();

			offset.x += coi.x;
			offset.y += coi.y;
			offset.z += coi.z;
		}

		return offset;
	}

	/**
	 * Turns the panel's COI first by the head orientation (the identity when there is none) and
	 * then by the inverse segment rotation; without a segment, the COI is returned unchanged.
	 * Transforming a Vector3d uses only the 3x3 part, so translations in either matrix are
	 * ignored.
	 */
	private Vector3d getSegmentRotationCorrectedCOI() {
		Vector3d coi = new Vector3d(m_RayTracingPanel.m_COI.x, m_RayTracingPanel.m_COI.y,
				m_RayTracingPanel.m_COI.z);
		if (m_Segment != null) {
			Matrix4d orientation = new Matrix4d();
			orientation.setIdentity();
			if (m_Segment.getHeadOrientation() != null) orientation = m_Segment.getHeadOrientation();

			Matrix4d segmentMatrix = m_Segment.segmentRotationInRayTracingFrame();
			segmentMatrix.invert();

			// inverse segment rotation * head orientation
			Matrix4d tfxMatrix = new Matrix4d(segmentMatrix);
			tfxMatrix.mul(orientation);

			tfxMatrix.transform(coi);
			return coi;
		}
		return coi;
	}

	/**
	 * Writes m_ImagePlaneTfx * Rz(pan) * Ry(tilt) * Rx(roll) into rotOp, allocating one when rotOp
	 * is null. Applied to a column vector, roll acts first and the image-plane transform acts
	 * last.
	 */
	public Matrix4d computeRotOp(Matrix4d rotOp) {
		if (rotOp == null) {
			rotOp = new Matrix4d();
		}
		rotOp.set(m_ImagePlaneTfx);
		Matrix4d rotZ = RxMatrixUtils.rotateZ(m_RayTracingPanel.m_Pan, null);
		Matrix4d rotY = RxMatrixUtils.rotateY(m_RayTracingPanel.m_Tilt, null);
		Matrix4d rotX = RxMatrixUtils.rotateX(m_RayTracingPanel.m_CameraRoll, null);

		rotOp.mul(rotZ);
		rotOp.mul(rotY);
		rotOp.mul(rotX);

		return rotOp;
	}

	/**
	 * Ray plane intersection
	 * 
	 * @param posOrig
	 *          Ray origin
	 * @param ray
	 *          Ray direction
	 * @param normal
	 *          Plane normal
	 * @param d
	 *          Nearest distance of plane to world origin
	 * @param t
	 *          Result
	 * @return Success of method
	 */
	private boolean rayPlaneIntersection(Vector3d posOrig, Vector3d ray,
			Vector3d normal, double d, double[] t) {
		double nominator;

		// For the plane n . p + d = 0, t = -(n . o + d) / (n . r). For example, o at the origin, r
		// = (0,0,1), n = (0,0,1) and d = -5 give t = 5. A ray parallel to the plane returns false
		// and leaves t untouched.
		if ((nominator = ray.dot(normal)) == 0) {
			return false;
		} else {
			t[0] = -((posOrig.dot(normal) + d) / nominator);
			return true;
		}
	}

	private boolean isPointInsideVolume(double x, double y, double z) {
		// Strict comparisons, so a point on a face of the world crop box counts as outside.
		if (x > m_XLimitMin && x < m_XLimitMax && y > m_YLimitMin && y < m_YLimitMax
				&& z > m_ZLimitMin && z < m_ZLimitMax)
			return true;
		return false;
	}

	/**
	 * Finds where a ray enters the box [minB, maxB] by testing the slab on each axis. Returns true
	 * with c set to the origin when the origin is inside, true with c on the entry face when the
	 * ray meets the box ahead, and false otherwise, leaving c unchanged. Scratch arrays come from
	 * the ray tracer by thread index. For example, box [-1,1]^3, origin (-5,0,0) and direction
	 * (1,0,0): only X is LEFT, t = 4, and c = (-1,0,0).
	 */
	public boolean hitBoundingBox(int thread, double[] minB, double[] maxB, Vector3d orig, Vector3d d, Vector3d c) {
		boolean inside = true;
		int i;
		double[] origin = m_RayTracingPanel.getRayTracer().m_Origin[thread];
		double[] dir = m_RayTracingPanel.getRayTracer().m_Dir[thread];
		double[] coord = m_RayTracingPanel.getRayTracer().m_Coord[thread];
		double[] maxT = m_RayTracingPanel.getRayTracer().m_MaxT[thread];
		double[] candidatePlane = m_RayTracingPanel.getRayTracer().m_CandidatePlane[thread];
		int[] quadrant = m_RayTracingPanel.getRayTracer().m_Quadrant[thread];
		int whichPlane;

		dir[0] = d.x;
		dir[1] = d.y;
		dir[2] = d.z;
		origin[0] = orig.x;
		origin[1] = orig.y;
		origin[2] = orig.z;

		/* Find candidate planes; this loop can be avoided if
		rays cast all from the eye(assume perspective view) */
		for (i = 0; i < 3; i++) {
			if (origin[i] < minB[i]) {
				quadrant[i] = LEFT;
				candidatePlane[i] = minB[i];
				inside = false;
			} else if (origin[i] > maxB[i]) {
				quadrant[i] = RIGHT;
				candidatePlane[i] = maxB[i];
				inside = false;
			} else {
				quadrant[i] = MIDDLE;
			}
		}
		/* Check whether origin of ray is inside bbox */
		if (inside) {
			c.x = origin[0];
			c.y = origin[1];
			c.z = origin[2];
			return true;
		}
		/* Calculate T distances to candidate planes */
		for (i = 0; i < 3; i++) {
			// Axes already inside their slab, or with zero direction, cannot hold the entry face,
			// and -1 excludes them.
			if (quadrant[i] != MIDDLE && dir[i] != 0.) {
				maxT[i] = (candidatePlane[i] - origin[i]) / dir[i];
			} else {
				maxT[i] = -1.;
			}
		}
		/* Get largest of the maxT's for final choice of intersection */
		whichPlane = 0;
		// The ray is inside every slab only after the largest t, so that plane is the entry face.
		for (i = 1; i < 3; i++) {
			if (maxT[whichPlane] < maxT[i]) {
				whichPlane = i;
			}
		}
		/* Check final candidate actually inside box */
		if (maxT[whichPlane] < 0.) {
			return false;
		}
		for (i = 0; i < 3; i++) {
			if (whichPlane != i) {
				coord[i] = origin[i] + maxT[whichPlane] * dir[i];
				// The entry point must lie within the box on the other two axes, or the ray
				// misses.
				if (coord[i] < minB[i] || coord[i] > maxB[i]) {
					return false;
				}
			} else {
				coord[i] = candidatePlane[i];
			}
		}
		/* ray hits box */
		c.x = coord[0];
		c.y = coord[1];
		c.z = coord[2];
		return true;
	}

	/**
	 * 
	 * @param thread
	 *          Rendering thread index
	 * @param posOrig
	 *          Starting position
	 * @param ray
	 *          Ray direction
	 * @param i
	 *          Image x
	 * @param j
	 *          Image y
	 * @param eyeToWorld
	 *          Back-transform
	 * @param eye
	 *          Eye position, used for normals of cut surfaces
	 * @param hitPosition
	 *          Save the position of hit points in an array
	 * @param hitPosition2
	 *          Hit position at the second threshold, may be null
	 * @return hit value of the ray
	 */
	public short trace(int thread, Vector3d posOrig, Vector3d ray, int i, int j, Matrix4d eyeToWorld,
			Vector4d eye, double[] hitPosition, double[] hitPosition2) {
		// Per-thread vector that receives the world-space entry point.
		Vector3d t0 = m_RayTracingPanel.getRayTracer().m_T0[thread];
		if (!hitBoundingBox(thread, m_MinB[thread], m_MaxB[thread], posOrig, ray, t0)) {
			// A ray that misses the box gets the background value 0.
			return 0;
		}

		boolean noback = false;
		boolean cutted = false;
		boolean lowcutted = false;
		Vector3d t0b = new Vector3d();
		// Move t0 into voxel coordinates
		t0b.x = t0.x * m_ScaleX + m_CenterX;
		t0b.y = t0.y * m_ScaleY + m_CenterY;
		t0b.z = t0.z * m_ScaleZ + m_CenterZ;
		Vector3d hbb = new Vector3d();
		/* Cutter enabled */
		int offset = (i * m_RayTracingPanel.m_BufImgWidth + j) * 3;
		// A cutter below -390 enables the front cutting plane, made of the points p with
		// row0(eyeToWorld) . p + m03 = m_Cutter, using the negated first row as the normal.
		if (m_RayTracingPanel.m_Cutter < -390) {
			// cut from front
			double dInW = m_RayTracingPanel.m_Cutter - eyeToWorld.m03; // d
			// in
			// world
			// coordinates
			Vector3d normal = new Vector3d(-eyeToWorld.m00, -eyeToWorld.m01, -eyeToWorld.m02);

			double[] hitPoint = new double[1];
			if (rayPlaneIntersection(posOrig, ray, normal, dInW, hitPoint)) {
				double x = posOrig.x + hitPoint[0] * ray.x;
				double y = posOrig.y + hitPoint[0] * ray.y;
				double z = posOrig.z + hitPoint[0] * ray.z;
				// The cut lies inside the crop box, so the ray is sampled where it meets the
				// plane.
				if (isPointInsideVolume(x, y, z)) {
					cutted = true;
					hbb.x = x * m_ScaleX + m_CenterX;
					hbb.y = y * m_ScaleY + m_CenterY;
					hbb.z = z * m_ScaleZ + m_CenterZ;
					short retVal = (short) interp(hbb.x, hbb.y, hbb.z);
					// A dense cut face: the hit is stored in the corner-origin frame with index 2
					// = x, 0 = y, 1 = z, and the normal points at the eye so the face is lit flat.
					// Modes 0 to 2 keep marching from the cut, while other modes mark the pixel in
					// m_CutImg and return the cut value.
					if (retVal > m_Threshold) {
						hitPosition[2] = x + m_XLimit;
						hitPosition[0] = y + m_YLimit;
						hitPosition[1] = z + m_ZLimit;

						if (m_RayTracingPanel.getRayTracer().m_NormalBuf != null && (offset / 3) < m_RayTracingPanel.getRayTracer().m_NormalBuf.length && eye != null) {
							Vector3f nb = m_RayTracingPanel.getRayTracer().m_NormalBuf[offset / 3];
							nb.x = (float) (eye.x - (hitPosition[2] - m_XLimit));
							nb.y = (float) (eye.y - (hitPosition[0] - m_YLimit));
							nb.z = (float) (eye.z - (hitPosition[1] - m_ZLimit));
							nb.normalize();
						}
						if (m_RayTracingPanel.m_RendMode == 0 || m_RayTracingPanel.m_RendMode == 1 || m_RayTracingPanel.m_RendMode == 2) {
							noback = true;
						} else {
							m_RayTracingPanel.getRayTracer().m_CutImg[i * m_RayTracingPanel.m_BufImgWidth + j] = true;
							return retVal;
						}
					}
					// The cut point is already above the second threshold, so the second-threshold
					// walk looks for its exit.
					if (retVal > m_Threshold2) {
						lowcutted = true;
					}
					// use the Volume Hit Point in any ray
					t0.x = x;
					t0.y = y;
					t0.z = z;
				} else {
					// Cut outside the crop box: compares first eye-space coordinates. When the
					// plane point's coordinate is smaller than the entry point's, the pixel is
					// background; otherwise the ray proceeds from the box entry.
					double zPosPlane = eyeToWorld.m00 * x + eyeToWorld.m01 * y + eyeToWorld.m02 * z + eyeToWorld.m03;
					double zPosVol = eyeToWorld.m00 * t0.x + eyeToWorld.m01 * t0.y + eyeToWorld.m02 * t0.z + eyeToWorld.m03;
					if (zPosPlane < zPosVol) {
						return 0;
					}
				}
			}
		} else {
			// Without a cutter, an entry point strictly inside the crop box occurs only when
			// hitBoundingBox returned the origin itself, so the ray starts within the volume.
			double x = t0.x;
			double y = t0.y;
			double z = t0.z;
			if (isPointInsideVolume(x, y, z)) {
				cutted = true;
				noback = true;
			}
		}
		if (m_RayTracingPanel.m_RendMode == 0) noback = false; // MIP takes no shortcut here
		double rayx = ray.x;
		double rayy = ray.y;
		double rayz = ray.z;

		double tmpValue = 0.0;
		int X, Y, Z1;
		double value = 0.0;
		// Start position in voxel coordinates.
		double Xd = t0.x * m_ScaleX + m_CenterX;
		double Yd = t0.y * m_ScaleY + m_CenterY;
		double Zd = t0.z * m_ScaleZ + m_CenterZ;

		boolean negxi = (rayx < 0.0);
		boolean negyi = (rayy < 0.0);
		boolean negzi = (rayz < 0.0);

		// Rays that start inside the volume or on a cut skip the surface search, and modes 1 and 2
		// accumulate from the start.
		if (noback) {
			if (m_RayTracingPanel.m_RendMode == 0)
				return mip(Xd, Yd, Zd, rayx, rayy, rayz, tmpValue);
			if (m_RayTracingPanel.m_RendMode == 1 || m_RayTracingPanel.m_RendMode == 2)
				return xray(Xd, Yd, Zd, rayx, rayy, rayz, offset, hitPosition);
		}

		// fixed point positions and steps with 20 fractional bits
		int rayx4i = (int) (rayx * 4.0 * 1048576.0);
		int rayy4i = (int) (rayy * 4.0 * 1048576.0);
		int rayz4i = (int) (rayz * 4.0 * 1048576.0);
		int rayxi = (int) (rayx * 1048576.0);
		int rayyi = (int) (rayy * 1048576.0);
		int rayzi = (int) (rayz * 1048576.0);
		int xdi = (int) (Xd * 1048576.0);
		int ydi = (int) (Yd * 1048576.0);
		int zdi = (int) (Zd * 1048576.0);
		// A zero step would never leave the volume, so the ray is dropped.
		if (rayx4i == 0 && rayy4i == 0 && rayz4i == 0) return 0;

		double steps = 0;
		X = xdi >> 22;
		Y = ydi >> 22;
		Z1 = zdi >> 22;
		int curthres = m_Threshold2;
		// Second-threshold walk: looks for where the ray enters or exits material above
		// m_Threshold2, and writes hitPosition2.
		if (curthres > 0) {
			// second threshold: walk the 4^3 grid looking for its edge
			tmpValue = interp(Xd, Yd, Zd);
			if (tmpValue > m_Threshold2) {
				lowcutted = true;
			} else {
				tmpValue = interp(Xd + rayx, Yd + rayy, Zd + rayz);
				if (tmpValue > m_Threshold2) {
					lowcutted = true;
				}
			}
			while (true) {
				if (X >= 0 && X < m_VoxelsXSS && Y >= 0 && Y < m_VoxelsYSS && Z1 >= 0 && Z1 < m_VoxelsZSS) {
					// Coarse index with z flipped to the grid's plane order.
					int jump0 = (m_VoxelsZSSm1 - Z1) * m_SizexySS + Y * m_SizexSS + X;
					if (jump0 < m_SSmallData.length) {
						int tok = 0;
						// tok 1 means the ray is inside low material and the cell's minimum is
						// below m_Threshold2, so an exit may be near. tok 2 means the cell's
						// maximum passes m_Threshold, and the search switches to that threshold.
						// tok 3 means the ray is outside and the cell's maximum is above
						// m_Threshold2. tok 2 overrides tok 1.
						if (lowcutted) {
							if (m_SSmallData2[jump0] < m_Threshold2) {
								tok = 1;
							}
							if (m_SSmallData[jump0] > m_Threshold) {
								tok = 2;
								curthres = m_Threshold;
							}
						} else if (m_SSmallData[jump0] > curthres) {
							tok = 3;
						}
						if (tok > 0) {
							// The edge search starts 7 samples back, but not before the ray start,
							// because a cell's flag covers its neighbours. edgeFinder2 reads the
							// start from m_tfPos.
							double ssteps = steps - 7.0;
							if (ssteps < 0) ssteps = 0;
							m_RayTracingPanel.getRayTracer().m_tfPosX[thread] = Xd + ssteps * rayx;
							m_RayTracingPanel.getRayTracer().m_tfPosY[thread] = Yd + ssteps * rayy;
							m_RayTracingPanel.getRayTracer().m_tfPosZ[thread] = Zd + ssteps * rayz;
							// Result 2 is a main-threshold edge, handed to the main walk; 1 is a
							// refined edge at curthres, left in m_tfPos; 0 means nothing was
							// found.
							int res = edgeFinder2(tok, rayx, rayy, rayz, curthres, thread, steps);
							// When a tok 2 cell that also shows low values has no main edge, the
							// search is retried as an exit search at m_Threshold2.
							if (res == 0 && tok == 2 && m_SSmallData2[jump0] < m_Threshold2) {
								tok = 1;
								res = edgeFinder2(tok, rayx, rayy, rayz, m_Threshold2, thread, steps);
								tok = 2;
							}
							// Both found cases leave this loop for the main-threshold walk, which
							// continues from the current coarse cell.
							if (res == 2) {
								break;
							}
							if (res == 1) {
								// Second hit in the corner-origin frame, in the same index order
								// as hitPosition; an exit edge also marks the pixel in m_AlphaImg.
								if (hitPosition2 != null) {
									hitPosition2[2] = m_RayTracingPanel.getRayTracer().m_tfPosX[thread] / m_ScaleX;
									hitPosition2[0] = m_RayTracingPanel.getRayTracer().m_tfPosY[thread] / m_ScaleY;
									hitPosition2[1] = m_RayTracingPanel.getRayTracer().m_tfPosZ[thread] / m_ScaleZ;
								}
								if (lowcutted) {
									m_RayTracingPanel.getRayTracer().m_AlphaImg[i * m_RayTracingPanel.m_BufImgWidth + j] = true;
								}
								break;
							}
							// Returns to m_Threshold2 after a failed switch.
							if (tok == 2) {
								curthres = m_Threshold2;
							}
						}
					}
				}
				// Next coarse cell. Only the limit on the side the ray moves toward is tested, and
				// passing it means no surface, so 0 is returned.
				xdi += rayx4i;
				X = xdi >> 22;
				if (negxi) {
					if (X < m_VoxelsXMinSS) return 0;
				} else if (X > m_VoxelsXMaxSS) return 0;
				ydi += rayy4i;
				Y = ydi >> 22;
				if (negyi) {
					if (Y < m_VoxelsYMinSS) return 0;
				} else if (Y > m_VoxelsYMaxSS) return 0;
				zdi += rayz4i;
				Z1 = zdi >> 22;
				if (negzi) {
					if (Z1 < m_VoxelsZMinSS) return 0;
				} else if (Z1 > m_VoxelsZMaxSS) return 0;
				// steps counts the full-resolution samples walked, 4 per coarse cell, and bounds
				// how far later searches back up.
				steps += 4.0;
			}
		} else {
			curthres = m_Threshold;
			lowcutted = false;
		}
		// Main walk at m_Threshold.
		curthres = m_Threshold;
		double curthresd = curthres;
		double lowValue = 0.0;
		double highValue = 0.0;
		boolean ok = true;
		boolean findedge = false;
		boolean backed = false;
		double tfPosX = 0.0;
		double tfPosY = 0.0;
		double tfPosZ = 0.0;
		while (true) {
			if (X >= 0 && X < m_VoxelsXSS && Y >= 0 && Y < m_VoxelsYSS && Z1 >= 0 && Z1 < m_VoxelsZSS) {
				// A coarse maximum above the threshold means the surface may lie within this
				// cell's neighbourhood.
				if (m_SSmallData[(m_VoxelsZSSm1 - Z1) * m_SizexySS + Y * m_SizexSS + X] > curthres) {
					// The search starts 5 samples back, but not before the ray start.
					double ssteps = steps - 5.0;
					if (ssteps < 0) ssteps = 0;
					tfPosX = Xd + ssteps * rayx;
					tfPosY = Yd + ssteps * rayy;
					tfPosZ = Zd + ssteps * rayz;
					tmpValue = interp(tfPosX, tfPosY, tfPosZ);
					ok = true;
					findedge = false;
					double preTmpValue;
					// Already above the threshold: steps back up to 8 samples, never more than
					// were walked, until a value falls below it. Leaving the crop box gives -1.
					if (tmpValue > curthresd) {
						// step back until below the threshold
						int c = 0;
						while (true) {
							tfPosX -= rayx;
							tfPosY -= rayy;
							tfPosZ -= rayz;
							double preTmpValue1 = tmpValue;
							if (!(tfPosX < m_VoxelsXMind) && !(tfPosX > m_VoxelsXMaxd) && !(tfPosY < m_VoxelsYMind)
									&& !(tfPosY > m_VoxelsYMaxd) && !(tfPosZ < m_VoxelsZMind)
									&& !(tfPosZ > m_VoxelsZMaxd)) {
								tmpValue = interp(tfPosX, tfPosY, tfPosZ);
							} else {
								tmpValue = -1.0;
							}
							// Stepped out of the box: a positive previous sample marks the box
							// face as the surface, and low = high skips refinement. Otherwise
							// nothing is found here.
							if (tmpValue < 0.0) {
								if (preTmpValue1 > 0.0) {
									findedge = true;
									lowValue = preTmpValue1;
									highValue = preTmpValue1;
								} else {
									findedge = false;
									ok = false;
								}
							} else {
								c++;
								if (tmpValue > curthresd && c < 8 && c < steps) {
									continue;
								}
							}
							// Crossing bracketed: low is the sample just stepped to, high is the
							// one before, and tfPos sits on the low one.
							if (ok && !findedge) {
								lowValue = tmpValue;
								highValue = preTmpValue1;
								findedge = true;
							}
							break;
						}
					} else {
						// step forward until above the threshold
						int c = 0;
						// Below the threshold: steps forward up to 10 samples, looking for a value
						// above it.
						while (true) {
							tfPosX += rayx;
							tfPosY += rayy;
							tfPosZ += rayz;
							preTmpValue = tmpValue;
							if (!(tfPosX < m_VoxelsXMind) && !(tfPosX > m_VoxelsXMaxd) && !(tfPosY < m_VoxelsYMind)
									&& !(tfPosY > m_VoxelsYMaxd) && !(tfPosZ < m_VoxelsZMind)
									&& !(tfPosZ > m_VoxelsZMaxd)) {
								tmpValue = interp(tfPosX, tfPosY, tfPosZ);
								c++;
								if (tmpValue < curthresd && c < 10) {
									continue;
								}
							}
							// Bracket found: tfPos moves back onto the low sample so that
							// refinement runs forward with t in [0, 1]. Without a crossing, the
							// coarse walk resumes at the next cell.
							if (tmpValue > curthresd) {
								lowValue = preTmpValue;
								highValue = tmpValue;
								tfPosX -= rayx;
								tfPosY -= rayy;
								tfPosZ -= rayz;
								findedge = true;
							}
							break;
						}
					}
					if (findedge) {
						// False-position refinement, at most 3 rounds; for example, low 800, high
						// 1600 and threshold 1000 give t = 0.25.
						if (m_RayTracingPanel.m_RendMode != 0) {
							// refine the edge position between the two samples
							double opx = tfPosX;
							double opy = tfPosY;
							double opz = tfPosZ;
							double t = 0.0;
							double x1 = 0.0;
							double x2 = 1.0;
							double diff2 = 0.0;
							tmpValue = lowValue;
							// Stops when the bracket values are within 0.1 of each other, which
							// also prevents division by zero.
							for (int r = 0; r < 3 && !(highValue - lowValue < 0.1); r++) {
								double diff1 = curthres - lowValue;
								t = x1 + (x2 - x1) * (diff1 / (highValue - lowValue));
								tfPosX = opx + t * rayx;
								tfPosY = opy + t * rayy;
								tfPosZ = opz + t * rayz;
								tmpValue = interp(tfPosX, tfPosY, tfPosZ);
								diff2 = tmpValue - curthres;
								// Accepts a sample within 0.1 of the threshold.
								if (diff2 > -0.1 && diff2 < 0.1) {
									break;
								}
								if (diff2 <= 0.0 && diff1 > 0.0 || diff2 > 0.0 && diff1 <= 0.0) {
									x1 = t;
									lowValue = tmpValue;
								} else {
									x2 = t;
									highValue = tmpValue;
								}
							}
							// Not converged: one final interpolation inside the last bracket.
							if (diff2 < -0.1 || diff2 > 0.1) {
								t = x1 + (x2 - x1) * ((curthres - lowValue) / (highValue - lowValue));
								tfPosX = opx + t * rayx;
								tfPosY = opy + t * rayy;
								tfPosZ = opz + t * rayz;
							}
						}
						// Mode 0 maximum-intensity projection and the mode 1 and 2 accumulation
						// start at the refined edge.
						if (m_RayTracingPanel.m_RendMode == 0) {
							return mip(tfPosX, tfPosY, tfPosZ, rayx, rayy, rayz, tmpValue);
						}
						if (m_RayTracingPanel.m_RendMode == 1) {
							return xray(tfPosX, tfPosY, tfPosZ, rayx, rayy, rayz, offset, hitPosition);
						}
						if (m_RayTracingPanel.m_RendMode == 2) {
							return xray(tfPosX, tfPosY, tfPosZ, rayx, rayy, rayz, offset, hitPosition);
						}
						// Modes 3 and up record the hit in the corner-origin frame with index 2 =
						// x, 0 = y, 1 = z; a non-finite position returns 0.
						if (Double.isFinite(tfPosX) && Double.isFinite(tfPosY) && Double.isFinite(tfPosZ)) {
							hitPosition[2] = tfPosX / m_ScaleX;
							hitPosition[0] = tfPosY / m_ScaleY;
							hitPosition[1] = tfPosZ / m_ScaleZ;
							if (m_RayTracingPanel.m_RendMode >= 3) {
								Xd = tfPosX;
								Yd = tfPosY;
								Zd = tfPosZ;
								double gx = 0, gy = 0, gz = 0;
								// Full-quality, unsmoothed rendering uses a 7-tap antisymmetric
								// derivative that skips taps outside the volume; otherwise it uses
								// central differences. Both give the value at the lower coordinate
								// minus the value at the higher one, so the gradient points toward
								// lower values.
								if (!m_RayTracingPanel.m_FastRendering && m_RayTracingPanel.m_Smoothing == 0) {
									double[] weights = {0.1086, -0.3167, 0.8964, 0, -0.8964, 0.3167, -0.1086};
									int xwp = 0;
									for (double xx = Xd - 3; xx <= Xd + 3; xx++, xwp++) {
										if (xx >= 0 && xx < m_VoxelsXm1 && xx != Xd) gx += weights[xwp] * interp(xx, Yd, Zd);
									}
									int ywp = 0;
									for (double yy = Yd - 3; yy <= Yd + 3; yy++, ywp++) {
										if (yy >= 1 && yy < m_VoxelsYm1 && yy != Yd) gy += weights[ywp] * interp(Xd, yy, Zd);
									}
									int zwp = 0;
									for (double zz = Zd - 3; zz <= Zd + 3; zz++, zwp++) {
										if (zz >= 1 && zz < m_VoxelsZm1 && zz != Zd) gz += weights[zwp] * interp(Xd, Yd, zz);
									}
								} else {
									double v1 = interp(Xd - 1, Yd, Zd);
									double v2 = interp(Xd + 1, Yd, Zd);
									gx = v1 - v2;
									double v3 = interp(Xd, Yd - 1, Zd);
									double v4 = interp(Xd, Yd + 1, Zd);
									gy = (v3 - v4);
									double v5 = interp(Xd, Yd, Zd - 1);
									double v6 = interp(Xd, Yd, Zd + 1);
									gz = (v5 - v6);
								}
								if (m_RayTracingPanel.getRayTracer().m_NormalBuf != null && offset / 3 < m_RayTracingPanel.getRayTracer().m_NormalBuf.length) {
									Vector3f nb = m_RayTracingPanel.getRayTracer().m_NormalBuf[offset / 3];
									// A hit at the very first sample of an uncut ray gets a normal
									// facing the eye, as on cut faces.
									if (steps <= 0.0 && !cutted && eye != null) {
										nb.x = (float) (eye.x - (hitPosition[2] - m_XLimit));
										nb.y = (float) (eye.y - (hitPosition[0] - m_YLimit));
										nb.z = (float) (eye.z - (hitPosition[1] - m_ZLimit));
										nb.normalize();
									} else {
										nb.x = (float) gx;
										nb.y = (float) gy;
										nb.z = (float) gz;
										nb.normalize();
									}
								}
								// Mode 5 returns the surface value when an STL import dialog
								// exists, and the constant 4095 otherwise.
								if (m_RayTracingPanel.m_RendMode == 5) {
									if (m_RayTracingPanel.m_STLImportDialog != null) {
										return (short) interp(tfPosX, tfPosY, tfPosZ);
									}
									return 4095;
								}
							}
							// Steps one sample past the edge into the material; m_VoxelTraceCount
							// sets how many samples the returned value averages.
							tfPosX += rayx;
							tfPosY += rayy;
							tfPosZ += rayz;
							// A count of 0 returns the value at the refined edge itself.
							if (m_RayTracingPanel.m_VoxelTraceCount == 0) {
								return (short) tmpValue;
							}
							preTmpValue = tmpValue;
							tmpValue = interp(tfPosX, tfPosY, tfPosZ);
							// A sample outside the data returns the previous value if it is
							// positive, and 0 otherwise.
							if (tmpValue < 0.0) {
								if (preTmpValue > 0.0) {
									return (short) preTmpValue;
								}
								return 0;
							}
							// Counts 2 and 3 average in the following samples that exceed
							// m_Threshold; for example, 1100 and 1300 give 1200.
							if (m_RayTracingPanel.m_VoxelTraceCount == 2) {
								double v2 = interp(tfPosX + rayx, tfPosY + rayy, tfPosZ + rayz);
								if (v2 > m_Threshold) {
									return (short) ((v2 + tmpValue) / 2.0);
								}
								return (short) tmpValue;
							}
							if (m_RayTracingPanel.m_VoxelTraceCount == 3) {
								double v2 = interp(tfPosX + rayx, tfPosY + rayy, tfPosZ + rayz);
								double v3 = interp(tfPosX + rayx + rayx, tfPosY + rayy + rayy, tfPosZ + rayz + rayz);
								if (v2 > m_Threshold && v3 > m_Threshold) {
									return (short) ((v3 + v2 + tmpValue) / 3.0);
								}
								if (v2 > m_Threshold) {
									return (short) ((v2 + tmpValue) / 2.0);
								}
								return (short) tmpValue;
							}
							// average the voxels above the threshold along the ray
							xdi = (int) (tfPosX * 1048576.0);
							ydi = (int) (tfPosY * 1048576.0);
							zdi = (int) (tfPosZ * 1048576.0);
							double divider = 1.0;
							value = tmpValue;
							int rayx2i = (int) (rayx * 2.0 * 1048576.0);
							int rayy2i = (int) (rayy * 2.0 * 1048576.0);
							int rayz2i = (int) (rayz * 2.0 * 1048576.0);
							while (true) {
								xdi += rayxi;
								X = xdi >> 20;
								if (negxi) {
									if (X < m_VoxelsXMin) {
										return divider == 0.0 ? (short) tmpValue : (short) (value / divider + 0.5);
									}
								} else if (X > m_VoxelsXMax) {
									return divider == 0.0 ? (short) tmpValue : (short) (value / divider + 0.5);
								}
								ydi += rayyi;
								Y = ydi >> 20;
								if (negyi) {
									if (Y < m_VoxelsYMin) {
										return divider == 0.0 ? (short) tmpValue : (short) (value / divider + 0.5);
									}
								} else if (Y > m_VoxelsYMax) {
									return divider == 0.0 ? (short) tmpValue : (short) (value / divider + 0.5);
								}
								zdi += rayzi;
								Z1 = zdi >> 20;
								if (negzi) {
									if (Z1 < m_VoxelsZMin) {
										return divider == 0.0 ? (short) tmpValue : (short) (value / divider + 0.5);
									}
								} else if (Z1 > m_VoxelsZMax) {
									return divider == 0.0 ? (short) tmpValue : (short) (value / divider + 0.5);
								}
								// Fixed-point sample using the integer voxel indices just derived.
								tmpValue = interp(xdi, ydi, zdi, X, Y, Z1);
								if (tmpValue > m_Threshold) {
									value += tmpValue;
									divider += 1.0;
									if (divider >= m_RayTracingPanel.m_VoxelTraceCount) {
										return divider == 0.0 ? (short) tmpValue : (short) (value / divider + 0.5);
									}
									continue;
								}
								// skip ahead on the 2^3 grid until data above the threshold
								int jump0;
								do {
									xdi += rayx2i;
									X = xdi >> 21;
									if (negxi) {
										if (X < m_VoxelsXMinS) {
											return divider == 0.0 ? (short) tmpValue : (short) (value / divider + 0.5);
										}
									} else if (X > m_VoxelsXMaxS) {
										return divider == 0.0 ? (short) tmpValue : (short) (value / divider + 0.5);
									}
									ydi += rayy2i;
									Y = ydi >> 21;
									if (negyi) {
										if (Y < m_VoxelsYMinS) {
											return divider == 0.0 ? (short) tmpValue : (short) (value / divider + 0.5);
										}
									} else if (Y > m_VoxelsYMaxS) {
										return divider == 0.0 ? (short) tmpValue : (short) (value / divider + 0.5);
									}
									zdi += rayz2i;
									Z1 = zdi >> 21;
									if (negzi) {
										if (Z1 < m_VoxelsZMinS) {
											return divider == 0.0 ? (short) tmpValue : (short) (value / divider + 0.5);
										}
									} else if (Z1 > m_VoxelsZMaxS) {
										return divider == 0.0 ? (short) tmpValue : (short) (value / divider + 0.5);
									}
									// Index 0 and out-of-range indexes keep skipping, like cells
									// whose maximum is not above m_Threshold; each skip advances
									// two samples (shift 21).
									jump0 = (m_VoxelsZSm1 - Z1) * m_SizexyS + Y * m_SizexS + X;
								} while (jump0 <= 0 || jump0 >= m_SmallData.length || m_SmallData[jump0] <= m_Threshold);
								// Undoes one sample so that the next fine step lands back where
								// the skip ended.
								xdi -= rayxi;
								ydi -= rayyi;
								zdi -= rayzi;
							}
						}
						return 0;
					}
				}
				backed = false;
			}
			xdi += rayx4i;
			X = xdi >> 22;
			if (negxi) {
				if (X < m_VoxelsXMinSS) return 0;
			} else if (X > m_VoxelsXMaxSS) return 0;
			ydi += rayy4i;
			Y = ydi >> 22;
			if (negyi) {
				if (Y < m_VoxelsYMinSS) return 0;
			} else if (Y > m_VoxelsYMaxSS) return 0;
			zdi += rayz4i;
			Z1 = zdi >> 22;
			if (negzi) {
				if (Z1 < m_VoxelsZMinSS) return 0;
			} else if (Z1 > m_VoxelsZMaxSS) return 0;
			steps += 4.0;
		}
	}

	/**
	 * Averages the non-negative samples along the ray over a fixed count, the largest axis size.
	 * Samples near or outside the volume edge count as 0 but still add to the divisor; for
	 * example, 512 steps with 200 samples of 1024 return 400.
	 */
	private short virtualXrayCeph(double Xd, double Yd, double Zd, double rayx, double rayy, double rayz) {
		int maxsteps = Math.max(m_VoxelsX, Math.max(m_VoxelsY, m_VoxelsZ));
		int i, sum = 0, v;
		for (i = 0; i < maxsteps; i++) {
			if (Xd < 1 || Yd < 1 || Zd < 1 || Xd >= m_VoxelsX - 1 || Yd >= m_VoxelsY - 1 || Zd >= m_VoxelsZ - 1) {
				v = 0;
			} else {
				v = (int) interp(Xd, Yd, Zd);
				if (v < 0) v = 0;
			}

			sum += v;
			Xd += rayx;
			Yd += rayy;
			Zd += rayz;
		}
		return (short) (sum / maxsteps);
	}

	/**
	 * Front-to-back accumulation. Each sample above m_Threshold is added with weight w * tw, where
	 * tw = 2 * (v - m_Threshold) / (4095 - m_Threshold), and w then drops by weightloss * tw. The
	 * walk ends when w reaches 0.01 or leaves the crop box, and returns the weighted mean. For
	 * example, threshold 1000 and a sample of 2547.5 give tw = 1.
	 */
	private short xray(double Xd, double Yd, double Zd, double rayx, double rayy, double rayz, int offset, double[] hitPosition) {
		// Cephalometric x-ray mode: the hit is fixed at the start, and the result is an unweighted
		// average along the whole ray.
		if (m_RayTracingPanel.m_IsCephDialog && m_RayTracingPanel.m_XrayCeph) {
			hitPosition[2] = Xd / m_ScaleX;
			hitPosition[0] = Yd / m_ScaleY;
			hitPosition[1] = Zd / m_ScaleZ;
			return virtualXrayCeph(Xd, Yd, Zd, rayx, rayy, rayz);
		}

		boolean negxi = (rayx < 0.0);
		boolean negyi = (rayy < 0.0);
		boolean negzi = (rayz < 0.0);
		double maxvd = 0, count = 0, tmp = 0, weight = 1, preTmp = 0, curthres = m_Threshold;

		// Weight loss per dense sample by trace count: 0 gives 0.8, counts 3 to 27 give 0.8 raised
		// to 2, 4, ..., 18, 28 gives 0 (no loss) and other counts give 1, so larger counts let
		// more material contribute.
		double weightloss = 1.0;
		if (m_RayTracingPanel.m_VoxelTraceCount == 0)
			weightloss = 0.8;
		if (m_RayTracingPanel.m_VoxelTraceCount == 3)
			weightloss = 0.64;
		if (m_RayTracingPanel.m_VoxelTraceCount == 6)
			weightloss = 0.4096;
		if (m_RayTracingPanel.m_VoxelTraceCount == 9)
			weightloss = 0.262144;
		if (m_RayTracingPanel.m_VoxelTraceCount == 12)
			weightloss = 0.16777216;
		if (m_RayTracingPanel.m_VoxelTraceCount == 15)
			weightloss = 0.1073741824;
		if (m_RayTracingPanel.m_VoxelTraceCount == 18)
			weightloss = 0.068719476736;
		if (m_RayTracingPanel.m_VoxelTraceCount == 21)
			weightloss = 0.04398046511104;
		if (m_RayTracingPanel.m_VoxelTraceCount == 24)
			weightloss = 0.0281474976710656;
		if (m_RayTracingPanel.m_VoxelTraceCount == 27)
			weightloss = 0.018014398509481985;
		if (m_RayTracingPanel.m_VoxelTraceCount == 28)
			weightloss = 0.0;
		double maxtw;
		// At least 1, so computing tw never divides by zero.
		maxtw = (4095 - m_Threshold);
		if (maxtw < 1)
			maxtw = 1;

		boolean surf = false;

		double rayx2 = rayx * 2.0;
		double rayy2 = rayy * 2.0;
		double rayz2 = rayz * 2.0;
		// Fast mode, for high counts in mode 1, doubles both the step and the weight loss.
		boolean faster = (m_RayTracingPanel.m_VoxelTraceCount >= 15) && m_RayTracingPanel.m_FastRendering && (m_RayTracingPanel.m_RendMode == 1);
		int tracecount = 0;
		do {
			preTmp = maxvd;
			tmp = interp(Xd, Yd, Zd);
			// interp returns a negative value outside the data; after more than 10 samples the
			// current mean is returned. With no dense sample yet, count is 0 and the NaN quotient
			// casts to 0.
			if (tmp < 0.0) { //leave when outside before threshold touch
				if (tracecount > 10)
					return (short) (maxvd / count);
			}
			tracecount++;
			double td = (tmp - m_Threshold);
			if (td > 0) {
				double tw = (td / maxtw * 2.0);
				double wtw = weight * tw;
				maxvd += tmp * wtw;
				count += wtw;
				// Surface estimate: interpolates between the previous and the current position, at
				// the point where the running sum maxvd crossed the threshold.
				if (!surf && maxvd > curthres) {
					double tfPosX = Xd - rayx;
					double tfPosY = Yd - rayy;
					double tfPosZ = Zd - rayz;
					double t = (curthres - preTmp) / (maxvd - preTmp); //here we estimate the hit point in 3D space
					tfPosX += t * rayx;
					tfPosY += t * rayy;
					tfPosZ += t * rayz;
					hitPosition[2] = tfPosX / m_ScaleX;
					hitPosition[0] = tfPosY / m_ScaleY;
					hitPosition[1] = tfPosZ / m_ScaleZ;
					surf = true;
				}
				if (faster) weight -= (weightloss * tw * 2); else weight -= (weightloss * tw);
				// Weight used up; without an earlier surface estimate, the current position
				// becomes the hit.
				if (weight <= 0.01) {
					if (!surf) {
						hitPosition[2] = Xd / m_ScaleX;
						hitPosition[0] = Yd / m_ScaleY;
						hitPosition[1] = Zd / m_ScaleZ;
					}
					return (short) (maxvd / count);
				}
			}
			if (faster) {
				Xd += (rayx2);
				Yd += (rayy2);
				Zd += (rayz2);
			} else {
				Xd += (rayx);
				Yd += (rayy);
				Zd += (rayz);
			}
			// Stops at the crop limit on the side the ray moves toward.
			if (negxi) {
				if (Xd < m_VoxelsXMind) break;
			} else if (Xd > m_VoxelsXMaxd) break;
			if (negyi) {
				if (Yd < m_VoxelsYMind) break;
			} else if (Yd > m_VoxelsYMaxd) break;
			if (negzi) {
				if (Zd < m_VoxelsZMind) break;
			} else if (Zd > m_VoxelsZMaxd) break;
		}
		while (true);
		return (short) (maxvd / count);
	}

	/**
	 * Maximum intensity along the ray, taken over a rolling mean. The window length follows
	 * m_VoxelTraceCount: 1 for 0, 2 for 3, up to 22, and 22 for other counts; fast mode halves the
	 * window and doubles the step. Starts from tmpValue and takes at most 2000 samples, stopping
	 * at the crop box. For example, a window of 4 with samples 100, 200, 300, 400 reaches 250 at
	 * the fourth; empty slots start at 0, so the first means are low.
	 */
	private short mip(double Xd, double Yd, double Zd, double rayx, double rayy, double rayz, double tmpValue) {
		boolean negxi = (rayx < 0.0);
		boolean negyi = (rayy < 0.0);
		boolean negzi = (rayz < 0.0);

		double maxvd = tmpValue;
		int maxc = 2000;
		double[] rolling = null;

		if (m_RayTracingPanel.m_VoxelTraceCount == 0) {
			rolling = new double[1];
		} else {
		if (m_RayTracingPanel.m_VoxelTraceCount == 3) {
			rolling = new double[2];
		} else {
		if (m_RayTracingPanel.m_VoxelTraceCount == 6) {
			rolling = new double[4];
		} else {
		if (m_RayTracingPanel.m_VoxelTraceCount == 9) {
			rolling = new double[8];
		} else {
		if (m_RayTracingPanel.m_VoxelTraceCount == 12) {
			rolling = new double[10];
		} else {
		if (m_RayTracingPanel.m_VoxelTraceCount == 15) {
			rolling = new double[12];
		} else {
		if (m_RayTracingPanel.m_VoxelTraceCount == 18) {
			rolling = new double[14];
		} else {
		if (m_RayTracingPanel.m_VoxelTraceCount == 21) {
			rolling = new double[16];
		} else {
		if (m_RayTracingPanel.m_VoxelTraceCount == 24) {
			rolling = new double[18];
		} else {
		if (m_RayTracingPanel.m_VoxelTraceCount == 27) {
			rolling = new double[20];
		} else {
		if (m_RayTracingPanel.m_VoxelTraceCount == 28) {
			rolling = new double[22];
		} else {
			rolling = new double[22];
		}}}}}}}}}}}
		// Fast mode halves windows longer than 1, for example 22 to 11.
		if (m_RayTracingPanel.m_FastRendering && (rolling.length > 1)) rolling = new double[rolling.length / 2];
		int rollen = (rolling == null) ? 0 : rolling.length;
		int oldrollpos;
		int rollpos = 0;
		double rollsum = 0;
		do {
			if (m_RayTracingPanel.m_FastRendering) {
				Xd += (rayx * 2);
				Yd += (rayy * 2);
				Zd += (rayz * 2);
			} else {
				Xd += (rayx);
				Yd += (rayy);
				Zd += (rayz);
			}
			if (negxi) {
				if (Xd < m_VoxelsXMin) break;
			} else if (Xd > m_VoxelsXMax) break;
			if (negyi) {
				if (Yd < m_VoxelsYMin) break;
			} else if (Yd > m_VoxelsYMax) break;
			if (negzi) {
				if (Zd < m_VoxelsZMin) break;
			} else if (Zd > m_VoxelsZMax) break;

			tmpValue = interp(Xd, Yd, Zd);
			if (rollen > 1) {
				// rolling average over the last rollen samples
				oldrollpos = rollpos;
				// Circular buffer: the slot after the last write holds the oldest sample, which is
				// dropped from the sum.
				if (++rollpos >= rollen) rollpos = 0; //loop around
				rollsum -= rolling[rollpos];
				rolling[rollpos] = tmpValue;
				rollsum += tmpValue;
				tmpValue = rollsum / rollen;
				if (tmpValue > maxvd) {
					maxvd = tmpValue;
				}
			} else {
				if (tmpValue > maxvd) {
					maxvd = tmpValue;
				}
			}
		}
		while (--maxc > 0);
		return (short) (maxvd);
	}

	/**
	 * Per-thread scratch for markThreshold, sized [thread][27]; voffs carries the neighbourhood
	 * offsets from each sorter or ssorter call to the min pass that follows it.
	 */
	int[][] vals, voffs;

	/**
	 * Searches for a threshold crossing, starting from m_tfPos[thread]: tok 1 looks for a fall
	 * below curthres (an exit), and tok 2 and 3 for a rise above it. Returns 0 when nothing is
	 * found or the start is outside the data, 2 for any crossing with tok 2, and otherwise 1 after
	 * refining the point and writing it back to m_tfPos.
	 */
	private int edgeFinder2(int tok, double rayx, double rayy, double rayz, int curthres, int thread, double steps) {
		boolean ok = true;
		double lowValue = 0.0;
		double highValue = 0.0;
		boolean findedge = false;
		double tfPosX = m_RayTracingPanel.getRayTracer().m_tfPosX[thread];
		double tfPosY = m_RayTracingPanel.getRayTracer().m_tfPosY[thread];
		double tfPosZ = m_RayTracingPanel.getRayTracer().m_tfPosZ[thread];
		double tmpValue = interp(tfPosX, tfPosY, tfPosZ);
		if (tmpValue >= 0.0) {
			// Exit search from below: steps back up to 8 samples, never more than were walked,
			// until the value reaches curthres, then moves forward onto the below sample so that
			// refinement runs backward toward the above one.
			if (tok == 1) {
				if (tmpValue < curthres) {
					int c = 0;
					double preTmpValue;
					do {
						tfPosX -= rayx;
						tfPosY -= rayy;
						tfPosZ -= rayz;
						preTmpValue = tmpValue;
						if (!(tfPosX < m_VoxelsXMin) && !(tfPosX > m_VoxelsXMax) && !(tfPosY < m_VoxelsYMin)
								&& !(tfPosY > m_VoxelsYMax) && !(tfPosZ < m_VoxelsZMin) && !(tfPosZ > m_VoxelsZMax)) {
							tmpValue = interp(tfPosX, tfPosY, tfPosZ);
						} else {
							tmpValue = -1.0;
						}
						if (tmpValue < 0.0) {
							if (preTmpValue > 0.0) {
								findedge = true;
								highValue = preTmpValue;
								lowValue = preTmpValue;
							} else {
								findedge = false;
								ok = false;
							}
							break;
						}
						c++;
					} while (tmpValue < curthres && c < 8 && c < steps);
					if (ok && !findedge) {
						highValue = tmpValue;
						lowValue = preTmpValue;
						findedge = true;
						tfPosX += rayx;
						tfPosY += rayy;
						tfPosZ += rayz;
					}
				} else {
					// Exit search from above: steps forward up to 16 samples while the value stays
					// above, stopping at the crop box; a fall below brackets the edge, with tfPos
					// on the below sample.
					int c = 0;
					double preTmpValue;
					do {
						tfPosX += rayx;
						tfPosY += rayy;
						tfPosZ += rayz;
						preTmpValue = tmpValue;
						if (tfPosX < m_VoxelsXMin || tfPosX > m_VoxelsXMax || tfPosY < m_VoxelsYMin
								|| tfPosY > m_VoxelsYMax || tfPosZ < m_VoxelsZMin || tfPosZ > m_VoxelsZMax) {
							break;
						}
						tmpValue = interp(tfPosX, tfPosY, tfPosZ);
						c++;
					} while (tmpValue > curthres && c < 16);
					if (tmpValue < curthres) {
						highValue = preTmpValue;
						lowValue = tmpValue;
						findedge = true;
					}
				}
			} else if (tmpValue > curthres) {
				int c = 0;
				double preTmpValue;
				do {
					tfPosX -= rayx;
					tfPosY -= rayy;
					tfPosZ -= rayz;
					preTmpValue = tmpValue;
					if (!(tfPosX < m_VoxelsXMin) && !(tfPosX > m_VoxelsXMax) && !(tfPosY < m_VoxelsYMin)
							&& !(tfPosY > m_VoxelsYMax) && !(tfPosZ < m_VoxelsZMin) && !(tfPosZ > m_VoxelsZMax)) {
						tmpValue = interp(tfPosX, tfPosY, tfPosZ);
					} else {
						tmpValue = -1.0;
					}
					if (tmpValue < 0.0) {
						if (preTmpValue > 0.0) {
							lowValue = preTmpValue;
							highValue = preTmpValue;
							findedge = true;
						} else {
							findedge = false;
							ok = false;
						}
						break;
					}
					c++;
				} while (tmpValue > curthres && c < 8 && c < steps);
				if (ok && !findedge) {
					lowValue = tmpValue;
					highValue = preTmpValue;
					findedge = true;
				}
			} else {
				int c = 0;
				while (true) {
					tfPosX += rayx;
					tfPosY += rayy;
					tfPosZ += rayz;
					double preTmpValue = tmpValue;
					if (!(tfPosX < m_VoxelsXMin) && !(tfPosX > m_VoxelsXMax) && !(tfPosY < m_VoxelsYMin)
							&& !(tfPosY > m_VoxelsYMax) && !(tfPosZ < m_VoxelsZMin) && !(tfPosZ > m_VoxelsZMax)) {
						tmpValue = interp(tfPosX, tfPosY, tfPosZ);
						c++;
						if (tmpValue < curthres && c < 16) {
							continue;
						}
					}
					if (tmpValue > curthres) {
						lowValue = preTmpValue;
						highValue = tmpValue;
						tfPosX -= rayx;
						tfPosY -= rayy;
						tfPosZ -= rayz;
						findedge = true;
					}
					break;
				}
			}
		}
		if (ok && findedge) {
			if (tok == 2) {
				return 2;
			}
			// refine the edge position between the two samples
			double opx = tfPosX;
			double opy = tfPosY;
			double opz = tfPosZ;
			double t = 0.0;
			double x1 = 0.0;
			double x2 = 1.0;
			// False-position refinement. For exits the bracket runs backward, so t is negative:
			// low 800, high 1200 and threshold 1000 give t = 200 / (800 - 1200) = -0.5.
			for (int r = 0; r < 3 && !(highValue - lowValue < 0.1); r++) {
				double diff1 = curthres - lowValue;
				if (tok == 1) {
					t = x1 + (x2 - x1) * (diff1 / (lowValue - highValue));
				} else {
					t = x1 + (x2 - x1) * (diff1 / (highValue - lowValue));
				}
				tfPosX = opx + t * rayx;
				tfPosY = opy + t * rayy;
				tfPosZ = opz + t * rayz;
				tmpValue = interp(tfPosX, tfPosY, tfPosZ);
				double diff2 = tmpValue - curthres;
				if (diff2 <= 0.0 && diff1 > 0.0 || diff2 > 0.0 && diff1 <= 0.0) {
					x1 = t;
					lowValue = tmpValue;
				} else {
					x2 = t;
					highValue = tmpValue;
				}
			}
			// One last interpolation when the bracket is still wider than 0.1.
			if (highValue - lowValue > 0.1) {
				t = x1 + (x2 - x1) * ((curthres - lowValue) / (highValue - lowValue));
				tfPosX = opx + t * rayx;
				tfPosY = opy + t * rayy;
				tfPosZ = opz + t * rayz;
			}
			m_RayTracingPanel.getRayTracer().m_tfPosX[thread] = tfPosX;
			m_RayTracingPanel.getRayTracer().m_tfPosY[thread] = tfPosY;
			m_RayTracingPanel.getRayTracer().m_tfPosZ[thread] = tfPosZ;
			return 1;
		}
		return 0;
	}

	/**
	 * Maximum of the 3x3x3 voxels around column X, the row offsets given and slice Z1, with slices
	 * used as stored and no z flip. Stores the 9 in-slice offsets in voffs[t] for sorter2, and
	 * skips slices or offsets outside the arrays. Returns -1 when nothing is in range or voffs[t]
	 * is missing. For example, block (10, 5, 3) has centre (20, 10, slice 6) and covers x 19 to
	 * 21, rows 9 to 11 and slices 5 to 7.
	 */
	private int sorter(int Ym1m_Sizex, int Ym_Sizex, int Yp1m_Sizex, int X, int Z1, int t) {
		// set indexes
		int of1, of2, of3;

		if (voffs[t] == null) return -1;
		of1 = Ym1m_Sizex + X;
		voffs[t][0] = of1 - 1;
		voffs[t][1] = of1;
		voffs[t][2] = of1 + 1;
		of2 = Ym_Sizex + X;
		voffs[t][3] = of2 - 1;
		voffs[t][4] = of2;
		voffs[t][5] = of2 + 1;
		of3 = Yp1m_Sizex + X;
		voffs[t][6] = of3 - 1;
		voffs[t][7] = of3;
		voffs[t][8] = of3 + 1;

		// maximum of the 3x3x3 voxel neighbourhood
		int v = -1, v0, i;

		// elm 1 - 9
		int zof1 = Z1 - 1;
		for (i = 0; i < 9; i++) {
			if (zof1 >= 0 && zof1 < m_Data.length && voffs[t][i] >= 0 && voffs[t][i] < m_Data[zof1].length) {
				v0 = m_Data[zof1][voffs[t][i]];
				if (v < 0 || v0 > v) {
					v = v0;
				}
			}
		}
		// elm 10 - 18
		for (i = 0; i < 9; i++) {
			if (Z1 >= 0 && Z1 < m_Data.length && voffs[t][i] >= 0 && voffs[t][i] < m_Data[Z1].length) {
				v0 = m_Data[Z1][voffs[t][i]];
				if (v < 0 || v0 > v) {
					v = v0;
				}
			}
		}
		// elm 19 - 27
		int zof2 = Z1 + 1;
		for (i = 0; i < 9; i++) {
			if (zof2 >= 0 && zof2 < m_Data.length && voffs[t][i] >= 0 && voffs[t][i] < m_Data[zof2].length) {
				v0 = m_Data[zof2][voffs[t][i]];
				if (v < 0 || v0 > v) {
					v = v0;
				}
			}
		}
		return v;
	}

	/**
	 * Minimum over the same neighbourhood, using the 9 offsets that the preceding sorter call on
	 * this thread stored; -1 when nothing is in range.
	 */
	private int sorter2(int Z1, int t) {
		// minimum of the 3x3x3 voxel neighbourhood, indexes set by sorter
		int v = -1, v0, i;

		// elm 1 - 9
		int zof1 = Z1 - 1;
		for (i = 0; i < 9; i++) {
			if (zof1 >= 0 && zof1 < m_Data.length && voffs[t][i] >= 0 && voffs[t][i] < m_Data[zof1].length) {
				v0 = m_Data[zof1][voffs[t][i]];
				if (v < 0 || v0 < v) {
					v = v0;
				}
			}
		}
		// elm 10 - 18
		for (i = 0; i < 9; i++) {
			if (Z1 >= 0 && Z1 < m_Data.length && voffs[t][i] >= 0 && voffs[t][i] < m_Data[Z1].length) {
				v0 = m_Data[Z1][voffs[t][i]];
				if (v < 0 || v0 < v) {
					v = v0;
				}
			}
		}
		// elm 19 - 27
		int zof2 = Z1 + 1;
		for (i = 0; i < 9; i++) {
			if (zof2 >= 0 && zof2 < m_Data.length && voffs[t][i] >= 0 && voffs[t][i] < m_Data[zof2].length) {
				v0 = m_Data[zof2][voffs[t][i]];
				if (v < 0 || v0 < v) {
					v = v0;
				}
			}
		}
		return v;
	}

	/**
	 * Maximum over 27 cells of m_SmallData around coarse cell X at plane Z1. The offsets combine
	 * plane and row products already scaled by the 2^3 strides, three cells per row across three
	 * rows and three planes, and are kept in voffs[t] for ssorter2.
	 */
	private int ssorter(int Zm1m_Sizexy, int Zm_Sizexy, int Zp1m_Sizexy, int Ym1m_Sizex, int Ym_Sizex, int Yp1m_Sizex, int X, int Z1, int t) {
		// set indexes
		voffs[t][0] = Zm1m_Sizexy + Ym1m_Sizex + X - 1;
		voffs[t][1] = voffs[t][0] + 1;
		voffs[t][2] = voffs[t][1] + 1;
		voffs[t][3] = Zm1m_Sizexy + Ym_Sizex + X - 1;
		voffs[t][4] = voffs[t][3] + 1;
		voffs[t][5] = voffs[t][4] + 1;
		voffs[t][6] = Zm1m_Sizexy + Yp1m_Sizex + X - 1;
		voffs[t][7] = voffs[t][6] + 1;
		voffs[t][8] = voffs[t][7] + 1;
		voffs[t][9] = Zm_Sizexy + Ym1m_Sizex + X - 1;
		voffs[t][10] = voffs[t][9] + 1;
		voffs[t][11] = voffs[t][10] + 1;
		voffs[t][12] = Zm_Sizexy + Ym_Sizex + X - 1;
		voffs[t][13] = voffs[t][12] + 1;
		voffs[t][14] = voffs[t][13] + 1;
		voffs[t][15] = Zm_Sizexy + Yp1m_Sizex + X - 1;
		voffs[t][16] = voffs[t][15] + 1;
		voffs[t][17] = voffs[t][16] + 1;
		voffs[t][18] = Zp1m_Sizexy + Ym1m_Sizex + X - 1;
		voffs[t][19] = voffs[t][18] + 1;
		voffs[t][20] = voffs[t][19] + 1;
		voffs[t][21] = Zp1m_Sizexy + Ym_Sizex + X - 1;
		voffs[t][22] = voffs[t][21] + 1;
		voffs[t][23] = voffs[t][22] + 1;
		voffs[t][24] = Zp1m_Sizexy + Yp1m_Sizex + X - 1;
		voffs[t][25] = voffs[t][24] + 1;
		voffs[t][26] = voffs[t][25] + 1;

		// maximum of the 3x3x3 neighbourhood in the 2^3 grid
		int v0, i, v;

		v = -1;

		for (i = 0; i < 27; i++) {
			if (voffs[t][i] >= 0 && voffs[t][i] < m_SmallData.length) {
				v0 = m_SmallData[voffs[t][i]];
				if (v < 0 || v0 > v) {
					v = v0;
				}
			}
		}
		return v;
	}

	/**
	 * Minimum over the 27 cells of m_SmallData2 that the preceding ssorter call stored; the bounds
	 * check against m_SmallData.length holds because both grids are allocated with the same size.
	 */
	private int ssorter2(int t) {
		// minimum of the 3x3x3 neighbourhood in the 2^3 grid, indexes set by ssorter
		int i, v;

		v = -1;

		for (i = 0; i < 27; i++) {
			if (voffs[t][i] >= 0 && voffs[t][i] < m_SmallData.length) {
				int v0 = m_SmallData2[voffs[t][i]];
				if (v < 0 || v0 < v) {
					v = v0;
				}
			}
		}

		return v;
	}

	final double kernel_divisor = 216.0;
	boolean cubic = false;

	/**
	 * Trilinear sample of m_Data at voxel coordinate (x, y, z), with z flipped: slice m_VoxelsZm1
	 * - floor(z) and the slice below it get weights 1 - zd and zd. For example, with 200 slices
	 * and z = 50.3, slice 149 gets 0.7 and slice 148 gets 0.3; x = 10.25 weights columns 10 and 11
	 * by 0.75 and 0.25. When the 2x2x2 cell is not fully inside, the base voxel is returned, and
	 * -1 when even that is outside.
	 */
	public double interp(double xdd, double ydd, double zdd) { //BI-LINEAR
		int noxif = (int) xdd;
		int noyif = (int) ydd;
		int nozif = m_VoxelsZm1 - (int) zdd; //reverse z dir
		double xd = xdd - (noxif);
		double yd = ydd - (noyif);
		double zd = nozif - (m_VoxelsZm1 - zdd);

		int offs1 = m_Sizex * noyif + noxif;

		int offs3 = offs1 + (m_Sizex) + 1;
		int nozifm1 = nozif - 1;
		// offs3 is the largest of the four in-slice offsets, so checking it covers the others.
		if (nozifm1 >= 0 && nozif < m_Data.length && offs1 >= 0 && offs3 < m_Data[nozif].length && m_Data[nozif] != null && m_Data[nozifm1] != null) {
			double omzd = 1.0 - zd;
			double omyd = 1.0 - yd;
			return (((m_Data[nozif][offs1] * omzd + m_Data[nozifm1][offs1] * zd) * omyd + (m_Data[nozif][offs3 - 1] * omzd + m_Data[nozifm1][offs3 - 1] * zd) * yd) * (1 - xd))
					+ (((m_Data[nozif][offs1 + 1] * omzd + m_Data[nozifm1][offs1 + 1] * zd) * omyd + (m_Data[nozif][offs3] * omzd + m_Data[nozifm1][offs3] * zd) * yd) * xd);
		} else if (nozif >= 0 && nozif < m_Data.length && offs1 >= 0 && offs1 < m_Data[nozif].length) {
			return m_Data[nozif][offs1];
		}
		return -1;
	}

	/**
	 * Same sampling as interp(double, double, double).
	 */
	private double interpBIL(double xdd, double ydd, double zdd) { //BI-LINEAR
		int noxif = (int) xdd;
		int noyif = (int) ydd;
		int nozif = m_VoxelsZm1 - (int) zdd; //reverse z dir
		double xd = xdd - (noxif);
		double yd = ydd - (noyif);
		double zd = nozif - (m_VoxelsZm1 - zdd);

		int offs1 = m_Sizex * noyif + noxif;

		int offs3 = offs1 + (m_Sizex) + 1;
		int nozifm1 = nozif - 1;
		if (nozifm1 >= 0 && nozif < m_Data.length && offs1 >= 0 && offs3 < m_Data[nozif].length && m_Data[nozif] != null && m_Data[nozifm1] != null) {
			double omzd = 1.0 - zd;
			double omyd = 1.0 - yd;

			return (((m_Data[nozif][offs1] * omzd + m_Data[nozifm1][offs1] * zd) * omyd + (m_Data[nozif][offs3 - 1] * omzd + m_Data[nozifm1][offs3 - 1] * zd) * yd) * (1 - xd))
					+ (((m_Data[nozif][offs1 + 1] * omzd + m_Data[nozifm1][offs1 + 1] * zd) * omyd + (m_Data[nozif][offs3] * omzd + m_Data[nozifm1][offs3] * zd) * yd) * xd);
		} else if (nozif >= 0 && nozif < m_Data.length && offs1 >= 0 && offs1 < m_Data[nozif].length) {
			return m_Data[nozif][offs1];
		}
		return -1;
	}

	// interpolation from fixed point coordinates with 20 fractional bits
	public double interp(int xdi, int ydi, int zdi, int X, int Y, int Z) {

		// X, Y and Z are the caller's integer parts (the position shifted right by 20), so the
		// fractions are what the shift dropped; for example, 10.25 * 2^20 gives X = 10 and xd =
		// 0.25. Outside the cell this returns 0 rather than -1 and has no base-voxel fallback.
		int nozif = m_VoxelsZm1 - Z;

		double xd = (xdi / 1048576.0) - X;
		double yd = (ydi / 1048576.0) - Y;
		double zd = nozif - (m_VoxelsZm1 - (zdi / 1048576.0));

		int offs1 = m_Sizex * Y + X;
		int offs3 = offs1 + m_Sizex + 1;
		int nozifm1 = nozif - 1;
		if (nozifm1 >= 0 && nozif < m_Data.length && offs1 >= 0 && offs3 < m_Data[nozif].length) {
			double omzd = 1.0 - zd;
			double omyd = 1.0 - yd;
			double v2 = m_Data[nozifm1][offs1];
			double v21 = m_Data[nozifm1][offs1 + 1];
			double v4 = m_Data[nozifm1][offs3 - 1];
			double v41 = m_Data[nozifm1][offs3];

			double v1 = m_Data[nozif][offs1];
			double v11 = m_Data[nozif][offs1 + 1];
			double v3 = m_Data[nozif][offs3 - 1];
			double v31 = m_Data[nozif][offs3];
			return (((v1 * omzd + v2 * zd) * omyd + (v3 * omzd + v4 * zd) * yd) * (1 - xd)) + (((v11 * omzd + v21 * zd) * omyd + (v31 * omzd + v41 * zd) * yd) * xd);

		} else {
			return 0;
		}
	}

}
