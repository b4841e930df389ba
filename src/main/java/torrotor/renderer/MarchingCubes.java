package torrotor.renderer;

import java.util.Arrays;
import java.util.HashMap;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import sellemex.types_3d.RotationMatrix;
import torrotor.panoramic.RegionModel;

/**
 * Iso-surface of a volume given as one short array per z slice (row-major x, then y). Each grid
 * cube is split into six tetrahedra that share the cube diagonal, and every tetrahedron is cut
 * where the values cross the iso level (marching tetrahedra: no ambiguous cases, watertight).
 * Vertices on a grid edge are shared, so the result is an indexed triangle mesh: vertices in mm
 * (voxel index times cell size) and three indices per triangle, wound so that the normal points
 * from the inside (values at or above the level) to the outside.
 */
public class MarchingCubes
{
	private final boolean m_Verbose;
	private final RotationMatrix m_Matrix;
	private Point3f[] m_Vertices = new Point3f[0];
	private int[] m_Indices = new int[0];
	/** Per vertex the z slice it lies in, for per-slice colours. */
	private float[] m_VertexZ = new float[0];

	/** Cube corners (dx, dy, dz) in the usual order. */
	private static final int[][] CORNER = {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}};
	/** Six tetrahedra around the diagonal 0-6. */
	private static final int[][] TETRA = {{0, 6, 1, 2}, {0, 6, 2, 3}, {0, 6, 3, 7}, {0, 6, 7, 4}, {0, 6, 4, 5}, {0, 6, 5, 1}};

	/**
	 * @param verbose logs sizes and times
	 * @param matrix rotation applied to the vertices of getShape3D with colours, may be null
	 */
	public MarchingCubes(boolean verbose, RotationMatrix matrix)
	{
		m_Verbose = verbose;
		m_Matrix = matrix;
	}

	/**
	 * Builds the surface of the values at or above isoLevel inside x xMin..xMax-1, y yMin..yMax-1,
	 * z zMin..zMax-1 of a xs * ys * zs volume; cellX/Y/Z are the voxel sizes.
	 */
	public void GenerateSurface(short[][] data, short isoLevel, int xs, int ys, int zs, int xMin, int xMax, int yMin,
			int yMax, int zMin, int zMax, float cellX, float cellY, float cellZ)
	{
		long t = System.nanoTime();
		HashMap<Long, Integer> edgeVertex = new HashMap<Long, Integer>();
		FloatList verts = new FloatList();
		IntList tris = new IntList();
		// Upper bounds are clipped to the volume and the slice count. The -1 is there because the
		// cube at x also reads x + 1: with xs = 100 and xMax = 200, cubes run over x 0..98.
		int x1 = Math.min(xMax, xs) - 1, y1 = Math.min(yMax, ys) - 1, z1 = Math.min(zMax, Math.min(zs, data.length)) - 1;
		int[] cx = new int[8], cy = new int[8], cz = new int[8];
		float[] cv = new float[8];
		// Lower bounds are clamped to 0; a range with max <= min gives no cubes.
		for (int z = Math.max(0, zMin); z < z1; z++)
			for (int y = Math.max(0, yMin); y < y1; y++)
				for (int x = Math.max(0, xMin); x < x1; x++)
				{
					int above = 0;
					for (int c = 0; c < 8; c++)
					{
						cx[c] = x + CORNER[c][0];
						cy[c] = y + CORNER[c][1];
						cz[c] = z + CORNER[c][2];
						// Slices are row-major, so each must hold at least xs * ys values.
						cv[c] = data[cz[c]][cy[c] * xs + cx[c]];
						if (cv[c] >= isoLevel)
							above++;
					}
					// With all corners on one side the level does not cross the cube, so its six
					// tetrahedra are skipped.
					if (above == 0 || above == 8)
						continue;
					for (int[] tet : TETRA)
						polygoniseTetra(tet, cx, cy, cz, cv, isoLevel, xs, ys, cellX, cellY, cellZ, edgeVertex, verts, tris);
				}
		// Each vertex takes four floats: x, y, z in mm and the unscaled z slice.
		int nv = verts.size / 4;
		m_Vertices = new Point3f[nv];
		m_VertexZ = new float[nv];
		for (int i = 0; i < nv; i++)
		{
			m_Vertices[i] = new Point3f(verts.data[4 * i], verts.data[4 * i + 1], verts.data[4 * i + 2]);
			m_VertexZ[i] = verts.data[4 * i + 3];
		}
		// Trimmed to the used part of the growable array.
		m_Indices = Arrays.copyOf(tris.data, tris.size);
		if (m_Verbose)
			System.out.println("MarchingCubes: " + nv + " vertices, " + m_Indices.length / 3 + " triangles in "
					+ (System.nanoTime() - t) / 1e9 + " s");
	}

	/**
	 * The whole xs * ys * zs volume.
	 */
	public void GenerateSurface2(short[][] data, short isoLevel, int xs, int ys, int zs, float cellX, float cellY,
			float cellZ)
	{
		GenerateSurface(data, isoLevel, xs, ys, zs, 0, xs, 0, ys, 0, zs, cellX, cellY, cellZ);
	}

	public void GenerateSurface2(short[][] data, short isoLevel, int xs, int ys, int zs, double cellX, double cellY,
			double cellZ)
	{
		GenerateSurface2(data, isoLevel, xs, ys, zs, (float) cellX, (float) cellY, (float) cellZ);
	}

	private void polygoniseTetra(int[] tet, int[] cx, int[] cy, int[] cz, float[] cv, short iso, int xs, int ys,
			float sx, float sy, float sz, HashMap<Long, Integer> edgeVertex, FloatList verts, IntList tris)
	{
		int[] in = new int[4], out = new int[4];
		int ni = 0, no = 0;
		for (int i = 0; i < 4; i++)
		{
			if (cv[tet[i]] >= iso)
				in[ni++] = tet[i];
			else
				out[no++] = tet[i];
		}
		if (ni == 0 || ni == 4)
			return;
		// With one corner inside, one triangle cuts that corner off and faces away from it.
		if (ni == 1)
		{
			int a = vertex(in[0], out[0], cx, cy, cz, cv, iso, xs, ys, sx, sy, sz, edgeVertex, verts);
			int b = vertex(in[0], out[1], cx, cy, cz, cv, iso, xs, ys, sx, sy, sz, edgeVertex, verts);
			int c = vertex(in[0], out[2], cx, cy, cz, cv, iso, xs, ys, sx, sy, sz, edgeVertex, verts);
			addOriented(a, b, c, point(in[0], cx, cy, cz, sx, sy, sz), verts, tris);
		}
		else if (ni == 3)
		{
			int a = vertex(out[0], in[0], cx, cy, cz, cv, iso, xs, ys, sx, sy, sz, edgeVertex, verts);
			int b = vertex(out[0], in[1], cx, cy, cz, cv, iso, xs, ys, sx, sy, sz, edgeVertex, verts);
			int c = vertex(out[0], in[2], cx, cy, cz, cv, iso, xs, ys, sx, sy, sz, edgeVertex, verts);
			Point3f o = point(out[0], cx, cy, cz, sx, sy, sz);
			// the outside corner is on the positive side: orient towards it
			addOrientedTowards(a, b, c, o, verts, tris);
		}
		else
		{
			// With two in and two out, the four crossing edges form a quad. In the order a, b, c,
			// d they run round it, so the two triangles share the diagonal a-c.
			int a = vertex(in[0], out[0], cx, cy, cz, cv, iso, xs, ys, sx, sy, sz, edgeVertex, verts);
			int b = vertex(in[0], out[1], cx, cy, cz, cv, iso, xs, ys, sx, sy, sz, edgeVertex, verts);
			int c = vertex(in[1], out[1], cx, cy, cz, cv, iso, xs, ys, sx, sy, sz, edgeVertex, verts);
			int d = vertex(in[1], out[0], cx, cy, cz, cv, iso, xs, ys, sx, sy, sz, edgeVertex, verts);
			Point3f inside = point(in[0], cx, cy, cz, sx, sy, sz);
			addOriented(a, b, c, inside, verts, tris);
			addOriented(a, c, d, inside, verts, tris);
		}
	}

	private static Point3f point(int c, int[] cx, int[] cy, int[] cz, float sx, float sy, float sz)
	{
		return new Point3f(cx[c] * sx, cy[c] * sy, cz[c] * sz);
	}

	/** Winds (a, b, c) so that its normal points away from the inside point. */
	private static void addOriented(int a, int b, int c, Point3f inside, FloatList v, IntList tris)
	{
		Vector3f n = normal(a, b, c, v);
		Vector3f toIn = new Vector3f(inside.x - v.data[4 * a], inside.y - v.data[4 * a + 1], inside.z - v.data[4 * a + 2]);
		// A normal pointing towards the inside corner means the triangle is wound the wrong way,
		// so b and c are swapped.
		if (n.dot(toIn) > 0)
			tris.add(a, c, b);
		else
			tris.add(a, b, c);
	}

	/** Winds (a, b, c) so that its normal points towards the outside point. */
	private static void addOrientedTowards(int a, int b, int c, Point3f outside, FloatList v, IntList tris)
	{
		Vector3f n = normal(a, b, c, v);
		Vector3f toOut = new Vector3f(outside.x - v.data[4 * a], outside.y - v.data[4 * a + 1], outside.z - v.data[4 * a + 2]);
		if (n.dot(toOut) < 0)
			tris.add(a, c, b);
		else
			tris.add(a, b, c);
	}

	private static Vector3f normal(int a, int b, int c, FloatList v)
	{
		Vector3f e1 = new Vector3f(v.data[4 * b] - v.data[4 * a], v.data[4 * b + 1] - v.data[4 * a + 1], v.data[4 * b + 2] - v.data[4 * a + 2]);
		Vector3f e2 = new Vector3f(v.data[4 * c] - v.data[4 * a], v.data[4 * c + 1] - v.data[4 * a + 1], v.data[4 * c + 2] - v.data[4 * a + 2]);
		Vector3f n = new Vector3f();
		n.cross(e1, e2);
		return n;
	}

	/** The vertex where the level crosses the grid edge between corners p and q (shared). */
	private int vertex(int p, int q, int[] cx, int[] cy, int[] cz, float[] cv, short iso, int xs, int ys, float sx,
			float sy, float sz, HashMap<Long, Integer> edgeVertex, FloatList verts)
	{
		// The key packs the smaller corner index into the high 32 bits and the larger into the low
		// ones. The same edge then gives the same key from every cube and tetrahedron, as long as
		// xs * ys * zs stays below 2^32.
		long ip = ((long) cz[p] * ys + cy[p]) * xs + cx[p];
		long iq = ((long) cz[q] * ys + cy[q]) * xs + cx[q];
		long key = ip < iq ? ip * 0x100000000L + iq : iq * 0x100000000L + ip;
		Integer found = edgeVertex.get(key);
		if (found != null)
			return found;
		float d = cv[q] - cv[p];
		// t is the fraction of the way from p to q, and equal values take the midpoint. With cv[p]
		// = 100, cv[q] = 300 and a level of 200, t = 0.5.
		float t = d == 0 ? 0.5f : (iso - cv[p]) / d;
		float x = (cx[p] + t * (cx[q] - cx[p])) * sx;
		float y = (cy[p] + t * (cy[q] - cy[p])) * sy;
		// z stays unscaled here, because the fourth value is stored as a slice index for
		// colouring.
		float zz = cz[p] + t * (cz[q] - cz[p]);
		int idx = verts.size / 4;
		verts.add(x, y, zz * sz, zz);
		edgeVertex.put(key, idx);
		return idx;
	}

	// ------------------------------------------------------------------ results

	public Point3f[] getVertices()
	{
		// These getters return the stored arrays themselves, so changes to them change the
		// surface.
		return m_Vertices;
	}

	public int[] getIndices()
	{
		return m_Indices;
	}

	/**
	 * Deep copy, so the caller may change the points freely.
	 */
	public Point3f[] getCopyOfVertices()
	{
		Point3f[] c = new Point3f[m_Vertices.length];
		for (int i = 0; i < c.length; i++)
			c[i] = new Point3f(m_Vertices[i]);
		return c;
	}

	public int[] getCopyOfIndices()
	{
		return m_Indices.clone();
	}

	/** x, y, z of every vertex in one array. */
	public float[] getVerticesFloatCopy()
	{
		float[] f = new float[m_Vertices.length * 3];
		for (int i = 0; i < m_Vertices.length; i++)
		{
			f[3 * i] = m_Vertices[i].x;
			f[3 * i + 1] = m_Vertices[i].y;
			f[3 * i + 2] = m_Vertices[i].z;
		}
		return f;
	}

	/** Frees the surface. */
	public void DeleteSurface()
	{
		// Empty arrays rather than null, so the getters and buildGeometry never see null.
		m_Vertices = new Point3f[0];
		m_Indices = new int[0];
		m_VertexZ = new float[0];
	}

	/**
	 * The surface as a Java3D indexed triangle array with per-vertex normals, coordinates
	 * multiplied by scale.
	 */
	public Geometry getShape3D(float scale)
	{
		// No rotation and no colours here, even when a matrix was given to the constructor.
		return buildGeometry(scale, null, null);
	}

	/**
	 * As {@link #getShape3D(float)}, the vertices first turned by the rotation matrix and coloured
	 * by the colour of their z slice (colors[z] = r, g, b). The airway spline and corners and the
	 * region model give no extra geometry here.
	 */
	public Geometry getShape3D(float scale, float[][] colors, RotationMatrix matrix, Point3d[] spline, Point3d corner0,
			Point3d corner5, RegionModel regionModel)
	{
		// A matrix passed here takes precedence over the one from the constructor.
		return buildGeometry(scale, colors, matrix != null ? matrix : m_Matrix);
	}

	private Geometry buildGeometry(float scale, float[][] colors, RotationMatrix matrix)
	{
		int nv = m_Vertices.length;
		// An empty surface gives null, not an empty array.
		if (nv == 0 || m_Indices.length == 0)
			return null;
		int format = GeometryArray.COORDINATES | GeometryArray.NORMALS | (colors != null ? GeometryArray.COLOR_3 : 0);
		IndexedTriangleArray ita = new IndexedTriangleArray(nv, format, m_Indices.length);
		Point3f[] pts = new Point3f[nv];
		for (int i = 0; i < nv; i++)
		{
			Point3f p = m_Vertices[i];
			if (matrix != null)
			{
				// The rotation is applied before the scaling.
				Point3d r = matrix.rotatePnt(new Point3d(p.x, p.y, p.z));
				p = new Point3f((float) r.x, (float) r.y, (float) r.z);
			}
			pts[i] = new Point3f(p.x * scale, p.y * scale, p.z * scale);
		}
		Vector3f[] normals = new Vector3f[nv];
		for (int i = 0; i < nv; i++)
			normals[i] = new Vector3f();
		// The cross product's length is twice the triangle area, so larger triangles weigh more in
		// the summed vertex normals.
		for (int t = 0; t + 2 < m_Indices.length; t += 3)
		{
			Point3f a = pts[m_Indices[t]], b = pts[m_Indices[t + 1]], c = pts[m_Indices[t + 2]];
			Vector3f e1 = new Vector3f(b.x - a.x, b.y - a.y, b.z - a.z), e2 = new Vector3f(c.x - a.x, c.y - a.y, c.z - a.z);
			Vector3f n = new Vector3f();
			n.cross(e1, e2);
			for (int k = 0; k < 3; k++)
				normals[m_Indices[t + k]].add(n);
		}
		for (Vector3f n : normals)
			if (n.lengthSquared() > 0)
				n.normalize();
		ita.setCoordinates(0, pts);
		ita.setNormals(0, normals);
		ita.setCoordinateIndices(0, m_Indices);
		// Normals and colours are indexed exactly like the coordinates.
		ita.setNormalIndices(0, m_Indices);
		if (colors != null)
		{
			float[] col = new float[nv * 3];
			for (int i = 0; i < nv; i++)
			{
				// The slice is rounded and clamped to the colour table: z 3.4 takes colors[3], and
				// z beyond the table takes its last entry.
				int z = Math.max(0, Math.min(colors.length - 1, Math.round(m_VertexZ[i])));
				col[3 * i] = colors[z][0];
				col[3 * i + 1] = colors[z][1];
				col[3 * i + 2] = colors[z][2];
			}
			ita.setColors(0, col);
			ita.setColorIndices(0, m_Indices);
		}
		return ita;
	}

	// ------------------------------------------------------------------ growable arrays

	private static final class FloatList
	{
		float[] data = new float[1024];
		int size;

		void add(float a, float b, float c, float d)
		{
			// Doubling keeps the cost of appending constant on average.
			if (size + 4 > data.length)
				data = Arrays.copyOf(data, data.length * 2);
			data[size++] = a;
			data[size++] = b;
			data[size++] = c;
			data[size++] = d;
		}
	}

	private static final class IntList
	{
		int[] data = new int[1024];
		int size;

		void add(int a, int b, int c)
		{
			if (size + 3 > data.length)
				data = Arrays.copyOf(data, data.length * 2);
			data[size++] = a;
			data[size++] = b;
			data[size++] = c;
		}
	}
}
