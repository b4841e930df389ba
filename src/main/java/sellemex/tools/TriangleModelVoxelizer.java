/*
 * Turns a triangle list, taken from a Shape3D or a Point3f array, into a packed bitmask of voxels
 * inside the mesh. fillVoxelDataArray finds the padded bounding box and maps vertices into a grid
 * of 0.1-unit voxels. Worker tasks each take a band of z slices; for every slice, each triangle is
 * cut into an edge, and each y row of edges is crossed to get x hits that are filled pairwise. The
 * byte grid is then packed eight voxels per byte. load3DData and getVoxelData regenerate that
 * result lazily, using m_dirty, which the setters raise.
 */
package sellemex.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import ralradex.tools.RxLogWriter;

/**
 * This Class takes an object defined by triangles and converts it into 1-bit pixels inside a
 * byte array. Basically uses scanline algorithm to find edges. Uses multithreading to speed up etc.
 *
 */
public class TriangleModelVoxelizer implements IVoxelSource {
	/**
	 * Read as a flat triangle list: each three consecutive points form one triangle.
	 */
	protected Point3d[] m_Coords;
	double m_pixelSize = 1.0;

	boolean THREAD_VOXEL_FILLING = true;
	
	/**
	 * Set by init and by the setters; cleared only after a load produces non-null data.
	 */
	protected boolean m_dirty = false;
	
	GeometryArray m_geometryArray = null;
	
	protected byte[] m_VoxelData;
	protected volatile boolean[][][] m_VoxelModel;
	protected Point3d m_customSeedPoint;
	
	protected int m_OrigRes = 1;
	protected int m_XSize = 1;
	protected int m_YSize = 1;
	protected int m_ZSize = 1;
	protected double m_VoxelingOffsetX = 0;
	protected double m_VoxelingOffsetY = 0;
	protected double m_VoxelingOffsetZ = 0;
	protected double m_VoxelingScale = 10;

	// Lisää 3d mallin koon paddingia
	final protected double SHELL_SIZE = 0.025;

	final int DETERMINE_4_CLOSEST = 4;
	final int DETERMINE_8_CLOSEST = 8;

	int m_voxelingNeighbours = DETERMINE_8_CLOSEST;

	int m_CPUsAvailable = 0;

	/**
	 * Copies coordinates from Shape3D
	 */
	public TriangleModelVoxelizer(Shape3D triangleShape) {
		fetchCoordsFromShape3D(triangleShape);
		init();
	}

	/**
	 * Creates new empty TriangleModelVoxelizer
	 */
	public TriangleModelVoxelizer() {
		init();

	}

	/**
	 * Creates TriangleModelVoxelizer from Point3f array
	 */
	public TriangleModelVoxelizer(Point3f[] coords) {
		// This constructor skips init, so m_dirty stays false, yet the first load still voxelizes
		// because m_VoxelData starts null.
		if (coords != null) {

			Point3d coordsTemp[] = new Point3d[coords.length];

			int i = 0;
			for (Point3f point3f : coords) {
				Point3d point3d = new Point3d(point3f);
				coordsTemp[i] = point3d;
				i++;
			}

			m_Coords = coordsTemp;
		}
	}

	private void init() {
		m_dirty = true;

		m_CPUsAvailable = Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Only marks the data dirty so the next load regenerates it.
	 */
	public void setSeedPoint(Point3d seedPoint) {
		m_dirty = true;
		m_customSeedPoint = seedPoint;
	}

	/**
	 * Copies coordinates from given Shape3D
	 */
	public void setShape3DForCoords(Shape3D triangleShape) {
		m_dirty = true;
		fetchCoordsFromShape3D(triangleShape);
	}

	
	@Override
	public int getVoxelizingRes() {
		return m_OrigRes;
	}

	@Override
	public int getSizeX() {
		return m_XSize;
	}

	@Override
	public int getSizeY() {
		return m_YSize;
	}

	@Override
	public int getSizeZ() {
		return m_ZSize;
	}

	@Override
	public double getVoxelizingOffsetX() {
		return m_VoxelingOffsetX;
	}

	@Override
	public double getVoxelizingOffsetY() {
		return m_VoxelingOffsetY;
	}

	@Override
	public double getVoxelizingOffsetZ() {
		return m_VoxelingOffsetZ;
	}

	@Override
	public double getVoxelingScale() {
		return m_VoxelingScale;
	}
	
	/**
	 * The cast throws ClassCastException if the shape's geometry is not a GeometryArray.
	 */
	private void fetchCoordsFromShape3D(Shape3D triangleShape) {
		Geometry geometry = triangleShape.getGeometry();
		GeometryArray geometryArray = (GeometryArray) geometry;
		Point3f[] coords = RxMeshTools.getCoordinateArray(geometryArray);
		
		m_Coords = new Point3d[coords.length];
		
		
		for (int i=0; i<coords.length ; i++) {
			Point3f point3f = coords[i];
			m_Coords[i] = new Point3d(point3f);
		}

		
	}
	
	public void fillVoxelDataArray() {
		long startFillingTimestamp = new Date().getTime();

		// Voxel edge of 0.1 units, so 10 voxels per unit along each axis.
		Double voxelResolution = 0.1;
		double onePerVoxelResolution = 1d / voxelResolution;

		Double x_min = Double.MAX_VALUE;
		Double x_max = -Double.MAX_VALUE;
		Double y_min = Double.MAX_VALUE;
		Double y_max = -Double.MAX_VALUE;
		Double z_min = Double.MAX_VALUE;
		Double z_max = -Double.MAX_VALUE;

		for (Point3d point3d : m_Coords) {

			if (point3d.x < x_min)
				x_min = point3d.x;
			if (point3d.x > x_max)
				x_max = point3d.x;

			if (point3d.y < y_min)
				y_min = point3d.y;
			if (point3d.y > y_max)
				y_max = point3d.y;

			if (point3d.z < z_min)
				z_min = point3d.z;
			if (point3d.z > z_max)
				z_max = point3d.z;
		}

		// Padding
		double paddingInMM = 0.025;
		// Padding of 0.025 on every side keeps boundary vertices off the grid edge.
		x_min = x_min - paddingInMM;
		y_min = y_min - paddingInMM;
		z_min = z_min - paddingInMM;

		x_max = x_max + paddingInMM;
		y_max = y_max + paddingInMM;
		z_max = z_max + paddingInMM;
		
		// Aseta voxelisoinnin offset ===========
		m_VoxelingOffsetX = x_min;
		m_VoxelingOffsetY = y_min;
		m_VoxelingOffsetZ = z_min;

		// Calculate voxel grid size

		double voxelGridXSizeInMM = (x_max - x_min);
		double voxelGridYSizeInMM = (y_max - y_min);
		double voxelGridZSizeInMM = (z_max - z_min);

		// Rounded to nearest, e.g. x from 0 to 5 pads to an extent of 5.05, so 50.5 + 0.5 gives 51
		// voxels.
		int voxelGridXSize = (int) (voxelGridXSizeInMM * onePerVoxelResolution
				+ 0.5);
		int voxelGridYSize = (int) (voxelGridYSizeInMM * onePerVoxelResolution
				+ 0.5);
		int voxelGridZSize = (int) (voxelGridZSizeInMM * onePerVoxelResolution
				+ 0.5);

		// m_OrigRes is the largest axis in voxels, while m_VoxelingScale is the largest padded
		// extent in model units.
		m_OrigRes = Math.max(Math.max(voxelGridXSize, voxelGridYSize),
				voxelGridZSize);

		m_VoxelingScale = Math.max(
				Math.max(voxelGridXSizeInMM, voxelGridYSizeInMM),
				voxelGridZSizeInMM);

		
		m_XSize = voxelGridXSize;
		m_YSize = voxelGridYSize;
		m_ZSize = voxelGridZSize;

		byte[] voxelGrid = new byte[voxelGridXSize * voxelGridYSize
				* voxelGridZSize];

		// Fill with zeroes (air voxels)
		Arrays.fill(voxelGrid, (byte)0);
		
		// Triangles
		// === = = = = = == = ==

		float[] coordsInVoxSpace = new float[m_Coords.length * 3 * 3];

		// Transform vertices to voxelSpace and copy them to coordsInVoxSpace

		for (int i = 0; i < m_Coords.length; i++) {

			float x = (float) (m_Coords[i].x);
			float y = (float) (m_Coords[i].y);
			float z = (float) (m_Coords[i].z);

			// Translate to local space
			x = (float) (x - x_min);
			y = (float) (y - y_min);
			z = (float) (z - z_min);

			// Scale to voxel space
			x = (float) (x * onePerVoxelResolution);
			y = (float) (y * onePerVoxelResolution);
			z = (float) (z * onePerVoxelResolution);

			coordsInVoxSpace[i * 3] = x;
			coordsInVoxSpace[i * 3 + 1] = y;
			coordsInVoxSpace[i * 3 + 2] = z;

		}

		int cpus = Runtime.getRuntime().availableProcessors();
		ExecutorService m_ThreadPool = Executors.newFixedThreadPool(cpus);
		Future<?>[] myFutures = new Future[cpus];
		// The last task takes the remainder, e.g. 51 slices on 4 CPUs gives 0-12, 12-24, 24-36 and
		// 36-51. With fewer slices than CPUs, zstep is 0 and the last task does all of them.
		int zstep = voxelGridZSize / cpus;
		for (int t = 0; t < cpus; t++) {
			final int startz = t * zstep;
			final int stopz = t == cpus - 1 ? voxelGridZSize : (t + 1) * zstep;

			Runnable exec = new Runnable() {
				// Scratch vertices belong to each Runnable, so tasks never share them; p0 and p1
				// are fresh per triangle because they are kept in edges.
				float[] a = new float[3];
				float[] b = new float[3];
				float[] c = new float[3];

				@Override
				public void run() {
					// Iterate over all slices
					for (int z = startz; z < stopz; z++) {

						// = = = = = = = = = = =

						// Calculate all valid lines on slice
						// This could be turned to a "fill slice" method
						ArrayList<float[]> edges = new ArrayList<float[]>();
						// Reads nine floats per step, the x, y and z of three consecutive
						// vertices.
						for (int i = 0; i < coordsInVoxSpace.length; i += 9) {
							// Triangle vertices copied into variables
							// (a,b,c) here
							a[0] = coordsInVoxSpace[i];
							a[1] = coordsInVoxSpace[i + 1];
							a[2] = coordsInVoxSpace[i + 2];
							b[0] = coordsInVoxSpace[i + 3];
							b[1] = coordsInVoxSpace[i + 4];
							b[2] = coordsInVoxSpace[i + 5];
							c[0] = coordsInVoxSpace[i + 6];
							c[1] = coordsInVoxSpace[i + 7];
							c[2] = coordsInVoxSpace[i + 8];

							float[] p0 = new float[3];
							float[] p1 = new float[3];

							// The plane is the integer slice index z, so slices sample the mesh at
							// whole voxel coordinates.
							boolean ok = calculate_triange_plane_intersection(
									a, b, c, z, p0, p1);

							if (ok) {
								edges.add(p0);
								edges.add(p1);
							}
						}

						for (int y = 0; y < voxelGridYSize; y++) {

							// The intersectionPoints are the x
							// coordinates where the edges cross row y

							ArrayList<Float> intersectionPoints = new ArrayList<Float>();

							int edges_size = edges.size();
							// edges holds start and end points in pairs, so i and i + 1 are the
							// two ends of one triangle's cut.
							for (int i = 0; i < edges_size; i += 2) {
								float[] x = new float[2];
								if (calculate_edge_line_intersection(
										edges.get(i),
										edges.get(i + 1), y, x)) {

									intersectionPoints.add(x[0]);
								}
							}

							// Sorting the x hits lets consecutive pairs be treated as entry and
							// exit, an even-odd fill along the row.
							Collections.sort(intersectionPoints,
									new CustomComparator());

							if (intersectionPoints.size() >= 2) {
								// Paint X from start to stop
								for (int i = 0; i + 1 < intersectionPoints.size(); i += 2) {
									// The cast truncates, and the fill is inclusive at both ends,
									// so hits 2.7 and 5.2 paint x = 2 through 5.
									int xStart = (int) (float) (intersectionPoints
											.get(i));

									if (xStart < 0)
										xStart = 0;

									int xEnd = (int) (float) intersectionPoints
											.get(i + 1);

									if (xEnd >= voxelGridXSize)
										xEnd = voxelGridXSize - 1;

									for (int x = xStart; x <= xEnd; x++) {

										// Layout is x-major with y fastest: index = x * Z * Y + z
										// * Y + y. Tasks own disjoint z values, so they never
										// write the same cell.
										voxelGrid[x * voxelGridZSize
												* voxelGridYSize
												+ z * voxelGridYSize + y] = 1;
									}
								}
							}
						}
					}
				}
			};
			myFutures[t] = m_ThreadPool.submit(exec);
		}
		// Wait for threads
		for (int t = 0; t < cpus; t++) {
			try {
				// On any task failure the pool is stopped, the interrupt flag is restored if
				// needed, and m_VoxelData is left null so callers see no result.
				myFutures[t].get();
			} catch (Exception e) {
				if (e instanceof InterruptedException)
					Thread.currentThread().interrupt();
				m_ThreadPool.shutdownNow();
				m_VoxelData = null;
				return;
			}
		}
		m_ThreadPool.shutdown();

		// Copy data to VoxelData
		m_VoxelData = new byte[voxelGrid.length / 8 + 1];

		int bitIndex = 0, voxArrayIndex = 0;
		byte zeroByte = (byte) 0, voxByte = (byte) 0;

		int trues = 0;
		int falses = 0;
		for (int n = 0; n < voxelGrid.length; n++) {
			// Fill byte
			int bitTrueMask = (1 << bitIndex);

			if (voxelGrid[n] > 0) {
				// Write true bit
				voxByte |= bitTrueMask;
				trues++;
			} else {
				falses++;
			}

			if (bitIndex == 7) {
				m_VoxelData[voxArrayIndex] = voxByte;
				voxArrayIndex++;
				bitIndex = 0;
				voxByte = (byte) 0;
			} else {
				bitIndex++;
			}
		}

		long endFillingTimestamp = new Date().getTime();

		double diff = (((double) endFillingTimestamp) - startFillingTimestamp) / 1000.0;

		RxLogWriter.LOG.debug("(Ending) voxelization total time: " + diff + "sec");
	}

	public class CustomComparator implements Comparator<Float> {
		@Override
		public int compare(Float pointa, Float pointb) {

			return (pointa<pointb) ? -1 : 1;
		}
	}

	/**
	 * Linear interpolation along the edge, e.g. a.z = 0, b.z = 2 and z = 1 give c = 0.5, the
	 * midpoint. A nearly flat edge returns a's x and y.
	 */
	void calculate_edge_plane_intersection(float[] a, float[] b, float z,
			float[] p) {
		float dz = b[2] - a[2];
		if (Math.abs(dz) < 1e-5) {
			p[0] = a[0];
			p[1] = a[1];
			return;
		}

		float c = (z - a[2]) / dz;

		float dx = b[0] - a[0];
		float dy = b[1] - a[1];
		p[0] = a[0] + c * dx;
		p[1] = a[1] + c * dy;
	}

	/**
	 * Below c counts as one side and at or above c as the other, matching the half-open tests in
	 * the triangle test.
	 */
	boolean same_side(float a, float b, float c) {
		if (a < c && b < c) {
			return true;
		}

		if (a >= c && b >= c) {
			return true;
		}

		return false;
	}

	/**
	 * If not all three vertices are on one side, exactly one pair shares a side, so one branch
	 * runs. It cuts the two edges that join that pair to the lone vertex.
	 */
	boolean calculate_triange_plane_intersection(float[] a, float[] b,
			float[] c, float z, float[] p0, float[] p1) {
		if (a[2] >= z && b[2] >= z && c[2] >= z)
			return false;
		if (a[2] < z && b[2] < z && c[2] < z)
			return false;
		if (same_side(a[2], b[2], z)) {
			calculate_edge_plane_intersection(a, c, z, p0);
			calculate_edge_plane_intersection(b, c, z, p1);
		}
		if (same_side(a[2], c[2], z)) {
			calculate_edge_plane_intersection(a, b, z, p0);
			calculate_edge_plane_intersection(c, b, z, p1);
		}
		if (same_side(b[2], c[2], z)) {
			calculate_edge_plane_intersection(a, b, z, p0);
			calculate_edge_plane_intersection(a, c, z, p1);
		}
		return true;
	}

	/**
	 * An edge counts only if one end is at or below y and the other above it, so a vertex lying on
	 * the row is counted once between its two edges. The returned x is the interpolated crossing.
	 */
	boolean calculate_edge_line_intersection(float[] a, float[] b, float y,
			float[] p) {
		if (a[1] <= y && b[1] <= y)
			return false;
		if (a[1] > y && b[1] > y)
			return false;
		float dy = b[1] - a[1];
		if (Math.abs(dy) < 1e-5) {
			p[0] = a[0];
			p[1] = a[1];
			return false;
		}
		float c = (y - a[1]) / dy;
		if (c < 0 || c > 1)
			return false;
		float dx = b[0] - a[0];
		p[0] = a[0] + c * dx;
		return true;
	}

	/**
	 * Logs the single-bit mask for each position, then a byte built by OR-ing 4, 8, 32 and 64,
	 * which is 108 and prints as 01101100 via getBit.
	 */
	public static void main_test_bytes_and_masking(String argh[]) {

		// Print list of bits
		for (int n = 0; n < 8; n++) {
			// Fill byte
			int bitTrueMask = (1 << n);

			String byteStr = "";
			for (int bit = 0; bit < 8; bit++) {
				int currBit = getBit(bitTrueMask, bit);
				byteStr += currBit;
			}
			RxLogWriter.LOG.debug("byten bitit: " + bitTrueMask + " -> " + byteStr);
		}

		byte zeroByte = (byte) 0, testByte = (byte) 4;
		zeroByte |= testByte;
		zeroByte |= 8;
		zeroByte |= 32;
		zeroByte |= 64;

		String byteStr = "";
		for (int bit = 0; bit < 8; bit++) {
			int currBit = getBit(zeroByte, bit);
			byteStr += currBit;
		}
		RxLogWriter.LOG.debug("summatun byten bitit: " + zeroByte + " -> " + byteStr);

	}

	/**
	 * Returns the given bit of the byte, counting from the most significant bit
	 */
	public static int getBit(int currByte, int bit) {
		// Bit 0 maps to shift 7, so bits are read from the most significant end.
		int bitPosition = 7 - bit;

		return ((currByte >> bitPosition) & 0x1) == 1 ? 1 : 0;

	}

	@Override
	public byte[] load3DData(byte[] data) {

		if ((m_VoxelData == null || m_dirty) && m_Coords != null) {
			fillVoxelDataArray();

		}

		// If success, set dirty false
		if (m_VoxelData != null) {
			m_dirty = false;
			RxLogWriter.LOG.debug("Generated object voxel bytes: " + m_VoxelData.length);
		}
		
		return m_VoxelData;

	}

	@Override
	public byte[] getVoxelData() {
		return getVoxelData(true);
	}

	/**
	 * With loadIfDirty false, existing data is returned even if stale; a null result still
	 * triggers a load.
	 */
	public byte[] getVoxelData(boolean loadIfDirty) {
		// Jos dataa ei ole, ladataan.
		// Jos model on dirty, ladataan
		if (m_VoxelData == null || (loadIfDirty && m_dirty)) {
			load3DData(null);
		}

		return m_VoxelData;
	}

	/**
	 * Returns true unconditionally; a failed fill shows instead as null from getVoxelData.
	 */
	public boolean isVoxelizationSuccessful() {
		return true;
	}

}
