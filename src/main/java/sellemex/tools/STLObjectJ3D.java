/*
 * Loads a triangle mesh from STL data (binary or ASCII, from a byte array or a file) or from a
 * CSurfaceOverlay, and turns it into Java 3D geometry. The constructors detect the format and call
 * one parser, which fills per-corner arrays: vertices (double), verticesF (float) and normals,
 * three entries per triangle. getShape and getGeometryInfo build geometry from vertices, can sort
 * triangles by height, and getShape drops the normals and parse lists once a shape is built.
 * createGeometry separately builds flat, indexed float arrays read through the getters.
 * convertVertices changes points in place, so it must run while vertices still exists, that is
 * before getShape(true) frees it.
 */
package sellemex.tools;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.types.CSurfaceOverlay;

public class STLObjectJ3D {

	/**
	 * Facet normals gathered by parseASCIIFile, one per facet; they are expanded to three
	 * per-corner entries at the end of parsing and cleared by getShape.
	 */
	private Vector<Vector3f> m_Normals = new Vector<Vector3f>();
	/**
	 * Scratch buffers reused for every ASCII vertex and normal line; a line with fewer than three
	 * numbers keeps the earlier line's values in the missing slots.
	 */
	private double m_TmpVertex[] = new double[3];
	private float m_TmpVertexNormals[] = new float[3];
	/**
	 * Starts at opposite extremes so that the first vertex replaces both corners; only
	 * parseASCIIFile updates the box.
	 */
	private Vector3d m_BoundingBoxMin = new Vector3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
	private Vector3d m_BoundingBoxMax = new Vector3d(-1 * Double.MAX_VALUE, -1 * Double.MAX_VALUE, -1 * Double.MAX_VALUE);
	/**
	 * Entries 3t, 3t+1 and 3t+2 of these arrays belong to triangle t; vertices is the array read
	 * by getShape, getGeometryInfo and convertVertices.
	 */
	private Point3d vertices[];
	private Point3f verticesF[];
	private Vector3f normals[];
	/**
	 * Shape stored through setShape; getShape returns it instead of building a new one unless a
	 * fresh shape is requested.
	 */
	private Shape3D m_ShapeSetSTL;
	/**
	 * ASCII vertices in file order, copied into vertices once parsing succeeds.
	 */
	private Vector<Point3d> m_verticesVector = new Vector<Point3d>();
	private BranchGroup m_BranchGroup;
	private Switch m_Switch;
	private TransformGroup m_TransformGroup;
	private Transform3D m_Transform;

	private Color m_Color;

	/**
	 * When false the binary parsers skip normals; parseBinaryFileFast then fills only verticesF
	 * and sets vertices to null.
	 */
	private boolean m_ParseNormals = true;
	
	public STLObjectJ3D(byte[] stlBytes){
		this(stlBytes,Color.BLUE,true);
	}
	
	public STLObjectJ3D(byte[] stlBytes,Color color){
		this(stlBytes,color,true);
	}
	
	public STLObjectJ3D(byte[] stlBytes,Color3f color){
		this(stlBytes,color.get(),true);
	}
	
	public STLObjectJ3D(byte[] stlBytes, Color color, boolean parseNormals){		
		// A null array returns here, before the colour is stored, so every geometry field and
		// m_Color stay null.
		if (stlBytes == null){
			return;
		}
		m_ParseNormals = parseNormals;
		ByteArrayInputStream bais = new ByteArrayInputStream(stlBytes);

		m_Color = color;
		
		// isBinarySTL closes its stream, which has no effect on a ByteArrayInputStream; with no
		// mark set, reset goes back to offset 0, so the ASCII parser starts at the first byte. The
		// binary branch reads the array directly.
		if(isBinarySTL(bais)){
			
			bais.reset();
			// Do it the fast way
			parseBinaryFileFast(stlBytes);
		}
		else{
			bais.reset();
			parseASCIIFile(bais);
		}
		bais = null;
	}
	
	/**
	 * Expands the overlay into per-corner arrays in double and float precision, with a normal for
	 * each corner, as the STL parsers do.
	 */
	public STLObjectJ3D(CSurfaceOverlay cso, Color color){
		
		m_Color = color;
		
		int inds[] = cso.getAllIndices();
		float verts[] = cso.getVerticesF();
		float normalsF[] = cso.getNormalsF();
		vertices = null;
		verticesF = null;
		normals = null;
		
		// With indices, each index n selects floats 3n to 3n+2; index 5 reads verts[15..17] and
		// normalsF[15..17], so a shared corner becomes a separate copy for every triangle that
		// uses it.
		if (inds != null && inds.length > 0){
			verticesF = new Point3f[inds.length];
			vertices = new Point3d[inds.length];
			normals = new Vector3f[inds.length];
			int i;
			for (i=0;i<inds.length;i++){
				verticesF[i] = new Point3f(verts[inds[i]*3], verts[inds[i]*3+1], verts[inds[i]*3+2]);
				vertices[i] = new Point3d(verticesF[i]);
				normals[i] = new Vector3f(normalsF[inds[i]*3], normalsF[inds[i]*3+1], normalsF[inds[i]*3+2]);
			}
		}
		else{
				// Without indices, points are taken in order, three floats each; integer division
				// drops a trailing partial point, so 10 floats give 3 points. normalsF must hold
				// at least as many floats as are read from verts.
				verticesF = new Point3f[verts.length/3];
				vertices = new Point3d[verticesF.length];
				normals = new Vector3f[verticesF.length];
				int i;
				int n= 0;
				int normalIndex = 0;
				for (i=0;i<verticesF.length;i++){
					Point3f point = new Point3f(verts[n++], verts[n++], verts[n++]);
					verticesF[i] = point;
					vertices[i] = new Point3d(verticesF[i]);

					Vector3f normal = new Vector3f(normalsF[normalIndex++], normalsF[normalIndex++], normalsF[normalIndex++]);
					normals[i] = normal;
				}
		}
		// Colours come from the overlay as they stand, not from m_Color.
		setSurfaceColors(cso.getSurfaceColorsF());

	}
	
	
	public STLObjectJ3D(String filename, Color color) {
		this(filename,color,true);
	}

	public STLObjectJ3D(String filename, Color color, boolean parseNormals) {

		m_Color = color;
		m_ParseNormals = parseNormals;
		
		File f = new File(filename);
		// A missing file returns without loading geometry; any exception below is logged, not
		// thrown, so a caller only sees null vertices.
		if (!f.exists()) {
			return;
		}
		FileInputStream fis = null;
		try {

			fis = new FileInputStream(f);
			if (fis != null) {
				if (isBinarySTL(fis)) {
					// Detection reads and closes the stream, so each branch opens the file again;
					// the binary branch parses the bytes from FileTools.readAsBytes and only
					// closes the reopened stream at the end.
					fis.close();

					fis = new FileInputStream(f);

					byte[] rawData = FileTools.readAsBytes(filename);

					// Do it the fast way
					parseBinaryFileFast(rawData);
				} else {
					fis.close();
					fis = new FileInputStream(f);
					this.parseASCIIFile(fis);
				}
			}
			fis.close();
			fis = null;

		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

	}

	public Point3d[] getVertices() {
		return vertices;
	}

	public Point3f[] getVerticesPoint3f() {
		return verticesF;
	}

	public void setVertices(Point3d verts[]){
		vertices = verts;
	}
	
	public void setShape(Shape3D shape){
		m_ShapeSetSTL = shape;
	}
	
	public Vector3f[] getNormals() {
		return normals;
	}

	/**
	 * Reads the 80-byte header: "ascii" in it means text, "binary" means binary. Otherwise it
	 * scans later 80-byte chunks for a control byte that is not whitespace. A stream that ends
	 * without one, or that fails with an I/O error, counts as ASCII.
	 */
	private boolean isBinarySTL(InputStream in) {
		boolean retValue = false;
		DataInputStream dis = null;
		byte[] charBuffer = new byte[80];
		try {
			dis = new DataInputStream(in);
			dis.read(charBuffer, 0, 80);
			String headerStr = new String(charBuffer);
			if (headerStr.toLowerCase().indexOf("ascii") >= 0) {
				dis.close();
				return false;
			} else if (headerStr.toLowerCase().indexOf("binary") >= 0) {
				dis.close();
				return true;
			}
			// any non-printable byte after the header means binary data
			while (dis.read(charBuffer, 0, 80) > 0) {
				for (int i = 0; i < charBuffer.length; i++) {
					// Java bytes are signed, so bytes 0x80 and above are negative and also fall
					// below 0x20, which marks them as binary.
					if ((charBuffer[i] < 0x20 || charBuffer[i] > 0xA5)
							&& !Character.isWhitespace(charBuffer[i])) {
						dis.close();
						return true;
					}
				}
			}
		} catch (IOException ioe) {

			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}
		}

		return retValue;
	}

	/**
	 * Binary layout: an 80-byte header, a little-endian int triangle count, then 50 bytes per
	 * triangle (a 12-byte normal, three 12-byte corners and a 2-byte attribute). Returns false
	 * without changing any field if the size does not match.
	 */
	public boolean parseBinaryFileFast(byte[] rawData) {
		ByteBuffer bb = ByteBuffer.wrap(rawData);

		long expectedFileSize;

		int rawDataIndex;
		int nTriangles, vertexIx;

		if (rawData.length < 80 + 4) {
			return false;
		}

		rawDataIndex = 80;
		bb.order(ByteOrder.LITTLE_ENDIAN);
		nTriangles = bb.getInt(rawDataIndex);
		rawDataIndex += 4;

		int nVertices = nTriangles * 3;
		// Computed in long so a large count cannot overflow; 2 triangles need exactly 184 bytes,
		// and a file with trailing bytes is rejected. A count with the top bit set reads as
		// negative and is rejected too.
		expectedFileSize = (50L * nTriangles) + 80 + 4;
		if (nTriangles < 0 || rawData.length != expectedFileSize) {
			return false;
		}
		if (m_ParseNormals)
			normals = new Vector3f[nVertices];
		verticesF = new Point3f[nVertices];
		vertexIx = 0;
		for (int i = 0; i < nTriangles; i++) {

			if (m_ParseNormals) {
				normals[vertexIx] = new Vector3f(bb.getFloat(rawDataIndex), bb
						.getFloat(rawDataIndex + 4), bb
						.getFloat(rawDataIndex + 8));
				// Each corner gets its own copy of the facet normal, so changing one corner's
				// normal leaves the other two alone.
				normals[vertexIx + 1] = new Vector3f(normals[vertexIx]);
				normals[vertexIx + 2] = new Vector3f(normals[vertexIx]);
			}
			rawDataIndex += 12; // 3floats

			verticesF[vertexIx] = new Point3f(bb.getFloat(rawDataIndex), bb
					.getFloat(rawDataIndex + 4), bb.getFloat(rawDataIndex + 8));
			rawDataIndex += 12; // 3floats
			verticesF[vertexIx + 1] = new Point3f(bb
					.getFloat(rawDataIndex), bb.getFloat(rawDataIndex + 4), bb
					.getFloat(rawDataIndex + 8));
			rawDataIndex += 12; // 3floats
			verticesF[vertexIx + 2] = new Point3f(bb
					.getFloat(rawDataIndex), bb.getFloat(rawDataIndex + 4), bb
					.getFloat(rawDataIndex + 8));
			rawDataIndex += 12; // 3floats
			rawDataIndex += 2; // attr
			vertexIx += 3;
		}

		// Double-precision copies are built only when normals were parsed; otherwise callers of
		// getVertices see null.
		if (m_ParseNormals) {
			vertices = new Point3d[nVertices];
			for (int k = 0; k < nVertices; k++)
				vertices[k] = new Point3d(verticesF[k]);
		} else
			vertices = null;

		return true;
	}

	/**
	 * Stream version of the binary parser, reading the count as unsigned. It returns false if the
	 * count is too large or the data ends mid-triangle; arrays allocated before that stay partly
	 * filled. Here the three corners share one Vector3f normal instead of getting copies.
	 */
	public boolean parseBinaryFile(InputStream in) {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new BufferedInputStream(in,
					1024 * 1024));
			// skip 80 char header
			byte[] stlHeader = new byte[80];
			byte[] triCount = new byte[4];
			int attribute = 0;
			dis.read(stlHeader, 0, 80); // read the 80 character header
			dis.read(triCount, 0, 4);
			long triangles = extractUnsigned32(triCount);
			// A count of 800,000,000 would need 2.4 billion corners, more than an int array index
			// allows, so it is refused.
			if (triangles * 3 > Integer.MAX_VALUE) {
				dis.close();
				return false;
			}
			if (m_ParseNormals)
				vertices = new Point3d[(int) (triangles * 3)];
			else
				verticesF = new Point3f[(int) (triangles * 3)];
			if (m_ParseNormals)
				normals = new Vector3f[(int) (triangles * 3)];

			float x = 0, y = 0, z = 0;
			int i = 0;
			while (i < triangles) {

				try {
					dis.read(triCount, 0, 4);
					// The four little-endian bytes are reinterpreted as an IEEE float; the cast to
					// int keeps all 32 bits.
					x = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					// reading normals
					dis.read(triCount, 0, 4);
					y = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					z = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					if (m_ParseNormals) {
						normals[i * 3] = new Vector3f(x, y, z);
						normals[(i * 3) + 1] = normals[i * 3];
						normals[(i * 3) + 2] = normals[i * 3];
					}
					// reading vertex 1
					dis.read(triCount, 0, 4);
					x = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					y = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					z = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					if (m_ParseNormals)
						vertices[3 * i] = new Point3d(x, y, z);
					else
						verticesF[3 * i] = new Point3f(x, y, z);
					// reading vertex 2
					dis.read(triCount, 0, 4);
					x = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					y = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					z = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					if (m_ParseNormals)
						vertices[(3 * i) + 1] = new Point3d(x, y, z);
					else
						verticesF[(3 * i) + 1] = new Point3f(x, y, z);
					// reading vertex 3
					dis.read(triCount, 0, 4);
					x = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					y = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					z = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					if (m_ParseNormals)
						vertices[(3 * i) + 2] = new Point3d(x, y, z);
					else
						verticesF[(3 * i) + 2] = new Point3f(x, y, z);

					// Reads and discards the attribute; running out of data here also ends the
					// parse through the EOF handler.
					attribute = dis.readUnsignedShort(); // actually skip these
					// bits

					i++;
				} catch (EOFException eof) {
					dis.close();
					return false;
				}
			}

			dis.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Builds an unsigned 32-bit value from four bytes, least significant first, since bigEndian is
	 * fixed to false: bytes 01 00 00 00 give 1, and FF FF FF FF give 4294967295.
	 */
	final long extractUnsigned32(byte[] buffer) {
		long result = 0;
		boolean bigEndian = false;
		// Masking with 255 stops sign extension, so byte 0xFF becomes 255 rather than -1.
		long b0 = (long) buffer[0] & 255;
		long b1 = (long) buffer[1] & 255;
		long b2 = (long) buffer[2] & 255;
		long b3 = (long) buffer[3] & 255;
		if (bigEndian)
			result = ((((b0 << 8) | b1) << 8 | b2) << 8 | b3);
		else
			result = ((((b3 << 8) | b2) << 8 | b1) << 8 | b0);
		return result;
	}

	/**
	 * Reads text STL line by line, keeping one normal per "facet normal" line and one point per
	 * "vertex" line. Keywords are matched without regard to case. Returns false on a read or
	 * number error, in which case the arrays are not replaced.
	 */
	public boolean parseASCIIFile(InputStream in) {
		int nVtxCount = 0;
		boolean errorOccurred = false;
		try {
			BufferedReader input = new BufferedReader(
					new InputStreamReader(in));
			try {

				String line = null;
				String tempLine = "";
				int lineLength = 0;

				// Only facet-normal and vertex lines change the result; every other line adds
				// nothing.
				while ((line = input.readLine()) != null) {
					// remove leading and trailing blanks
					line = line.trim();
					lineLength = line.length();

					if ((lineLength > 11) && (line.substring(0, 12)).length() > 0) {
						;
					}

					// filter solid lines
					if ((lineLength > 4)
							&& (line.substring(0, 4).equalsIgnoreCase("SOLID"))) {
						continue;
					}

					// Filter TRIANGLE normal lines.
					if ((lineLength > 11)
							&& line.substring(0, 12).equalsIgnoreCase(
									"FACET NORMAL")) {
						// Extract this triangle normal
						tempLine = line.substring(12, line.length()).trim();
						StringTokenizer st1 = new StringTokenizer(tempLine);
						int i = 0;
						while (i < 3 && st1.hasMoreTokens()) {
							m_TmpVertexNormals[i++] = Float.valueOf(st1
									.nextToken()).floatValue();
						}
						Vector3f p = new Vector3f(m_TmpVertexNormals);
						m_Normals.add(p);
						continue;
					}

					// filter OUTER LOOP lines.
					if ((lineLength > 9)
							&& line.substring(0, 9).equalsIgnoreCase(
									"OUTER LOOP")) {
						continue;
					}

					// triangle corner vertex
					if ((lineLength > 5)
							&& (line.substring(0, 6)).equalsIgnoreCase("VERTEX")) {
						// The three coordinates follow the 6-character keyword.
						tempLine = line.substring(6, line.length()).trim();
						StringTokenizer st1 = new StringTokenizer(tempLine);
						int i = 0;
						while (i < 3 && st1.hasMoreTokens()) {
							m_TmpVertex[i++] = Double.valueOf(st1.nextToken())
									.doubleValue();
						}
						Point3d p = new Point3d(m_TmpVertex);

						// Widens the box to include the new point.
						if (p.x < this.m_BoundingBoxMin.x)
							this.m_BoundingBoxMin.x = p.x;
						if (p.y < this.m_BoundingBoxMin.y)
							this.m_BoundingBoxMin.y = p.y;
						if (p.z < this.m_BoundingBoxMin.z)
							this.m_BoundingBoxMin.z = p.z;
						if (p.x > this.m_BoundingBoxMax.x)
							this.m_BoundingBoxMax.x = p.x;
						if (p.y > this.m_BoundingBoxMax.y)
							this.m_BoundingBoxMax.y = p.y;
						if (p.z > this.m_BoundingBoxMax.z)
							this.m_BoundingBoxMax.z = p.z;

						m_verticesVector.add(p);
						if (++nVtxCount == 3) {
							nVtxCount = 0;
						}
						continue;
					}

					// filter endloop tag from input stream
					if (((lineLength > 6) && (line.substring(0, 6))
							.equalsIgnoreCase("ENDLOOP"))
							|| ((lineLength > 7) && (line.substring(0, 7))
									.equalsIgnoreCase("ENDFACET"))) {
						continue;
					}

					if (((lineLength > 7) && (line.substring(0, 7))
							.equalsIgnoreCase("ENDSOLID"))) {
						continue;
					}

				}
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
				errorOccurred = true;
			} finally {
				input.close();
			}
		} catch (IOException ex) {
			RxLogWriter.LOG.error(ex);
			return false;
		}
		if (errorOccurred)
			return false;

		// Two facets with six vertex lines give six vertices and six normals. The vertex and
		// normal arrays differ in length if the file does not have exactly three vertices per
		// facet.
		vertices = new Point3d[m_verticesVector.size()];
		normals = new Vector3f[m_Normals.size() * 3];

		for (int i = 0; i < m_verticesVector.size(); i++)
			vertices[i] = m_verticesVector.get(i);

		for (int i = 0; i < normals.length / 3; i++) {

			// All three corners of a facet refer to one Vector3f instance.
			normals[3 * i + 0] = m_Normals.get(i);
			normals[3 * i + 1] = m_Normals.get(i);
			normals[3 * i + 2] = m_Normals.get(i);
		}

		return true;
	}

	public void setColor(Color color) {
		m_Color = color;
	}

	// sorts triangles by their max z, then by their max x
	public static Point3d[] sortVertices(Point3d vertices[]) {
		int i;

		RxLogWriter.LOG.debug("STLObjectJ3D:Z-order sort:vertices:" + vertices.length);

		class Blob {
			int index;
			double maxz;
			double maxx;
		}

		Blob verts_blob[] = new Blob[vertices.length / 3];

		int j = 0;
		for (i = 0; i < vertices.length; i += 3, j++) {
			verts_blob[j] = new Blob();
			double maxz = vertices[i].z;

			if (vertices[i + 1].z > maxz)
				maxz = vertices[i + 1].z;
			if (vertices[i + 2].z > maxz)
				maxz = vertices[i + 2].z;
			verts_blob[j].maxz = maxz;

			double maxx = vertices[i].x;
			if (vertices[i + 1].x > maxx)
				maxx = vertices[i + 1].x;
			if (vertices[i + 2].x > maxx)
				maxx = vertices[i + 2].x;
			verts_blob[j].maxx = maxx;
			verts_blob[j].index = i;
		}

		Arrays.sort(verts_blob, new Comparator<Blob>() {
			// A triangle whose highest corner has z 1 comes before one whose highest corner has z
			// 2; at equal max z, the smaller max x comes first.
			public int compare(Blob b1, Blob b2) {
				double dz = b1.maxz - b2.maxz;
				if (dz == 0) {
					double v = b1.maxx - b2.maxx;
					return (v == 0) ? 0 : ((v < 0) ? -1 : 1);
				}
				return (dz < 0) ? -1 : 1;
			}
		});

		Point3d new_verts[] = new Point3d[vertices.length];

		for (int k = 0; k < verts_blob.length; k++) {
			int ind = verts_blob[k].index;
			new_verts[k * 3 + 0] = vertices[ind + 0];
			new_verts[k * 3 + 1] = vertices[ind + 1];
			new_verts[k * 3 + 2] = vertices[ind + 2];

		}

		verts_blob = null;

		return new_verts;
	}

	// sorts triangles by their max z, max y and max x and remaps the indices accordingly
	public static Point3f[] sortVertices(Point3f vertices[], int indices[]) {
		int i;

		RxLogWriter.LOG.debug("STLObjectJ3D:Z-order sort:vertices:" + vertices.length);

		class Blob {
			int index;
			float maxz;
			float maxy;
			float maxx;
		}

		// Rounds up, so 10 vertices give 4 triangles and the last covers only index 9.
		Blob verts_blob[] = new Blob[(vertices.length + 2) / 3];

		int j = 0;
		for (i = 0; i < vertices.length; i += 3, j++) {
			verts_blob[j] = new Blob();
			float maxz = vertices[i].z;

			if ((i + 1) < vertices.length
					&& vertices[i + 1].z > maxz)
				maxz = vertices[i + 1].z;
			if ((i + 2) < vertices.length
					&& vertices[i + 2].z > maxz)
				maxz = vertices[i + 2].z;
			verts_blob[j].maxz = maxz;

			float maxy = vertices[i].y;
			if ((i + 1) < vertices.length
					&& vertices[i + 1].y > maxy)
				maxy = vertices[i + 1].y;
			if ((i + 2) < vertices.length
					&& vertices[i + 2].y > maxy)
				maxy = vertices[i + 2].y;
			verts_blob[j].maxy = maxy;

			float maxx = vertices[i].x;
			if ((i + 1) < vertices.length
					&& vertices[i + 1].x > maxx)
				maxx = vertices[i + 1].x;
			if ((i + 2) < vertices.length
					&& vertices[i + 2].x > maxx)
				maxx = vertices[i + 2].x;
			verts_blob[j].maxx = maxx;
			verts_blob[j].index = i;
		}

		Arrays.sort(verts_blob, new Comparator<Blob>() {
			public int compare(Blob b1, Blob b2) {
				double dz;
				// Max z and max y are compared after truncation to int, so 1.2 and 1.8 both count
				// as 1 and fall through to the y test; when the truncated values differ, the exact
				// difference decides the order.
				if (((int) b1.maxz) == ((int) b2.maxz)) {
					if (((int) b1.maxy) == ((int) b2.maxy)) {
						dz = b1.maxx - b2.maxx;
					} else {
						dz = b1.maxy - b2.maxy;
					}
				} else
					dz = b1.maxz - b2.maxz;

				return (dz == 0) ? 0 : ((dz < 0) ? -1 : 1);
			}
		});

		Point3f new_verts[] = new Point3f[vertices.length];

		// Three spare slots let the writes below for a partial last triangle stay in bounds.
		int ind_lut[] = new int[vertices.length + 3];

		for (int k = 0; k < verts_blob.length; k++) {
			int ind = verts_blob[k].index;
			new_verts[k * 3 + 0] = vertices[ind + 0];
			if ((k * 3 + 1) < vertices.length
					&& (ind + 1) < vertices.length)
				new_verts[k * 3 + 1] = vertices[ind + 1];
			if ((k * 3 + 2) < vertices.length
					&& (ind + 2) < vertices.length)
				new_verts[k * 3 + 2] = vertices[ind + 2];

			// If the triangle that started at old position 6 is sorted into slot 0, positions 6, 7
			// and 8 map to 0, 1 and 2, so index 7 becomes 1.
			ind_lut[ind + 0] = k * 3 + 0;
			ind_lut[ind + 1] = k * 3 + 1;
			ind_lut[ind + 2] = k * 3 + 2;
		}

		int[] new_ind = new int[indices.length];
		for (int k = 0; k < indices.length; k++) {
			new_ind[k] = ind_lut[indices[k]];
		}
		// The caller's indices array is overwritten in place.
		System.arraycopy(new_ind, 0, indices, 0, indices.length);

		verts_blob = null;

		return new_verts;
	}

	public Shape3D getShape() {

		return getShape(false, true);
	}

	public Shape3D getShape(boolean free_vertices) {
		return getShape(free_vertices, true);
	}

	public Shape3D getShape(boolean free_vertices, boolean sort_vertices){
		return getShape(free_vertices, sort_vertices, false, false);
	}
	
	/**
	 * True when the count is a multiple of three: 9 gives true and 10 gives false, because
	 * (10/3)*3 is 9. It reads vertices without a null check, so callers check first.
	 */
	private boolean isExpandedTriangleSet() {
		
		return (vertices.length/3)*3 == vertices.length;
	}
	
	/**
	 * Returns the cached shape unless a fresh one is requested, and null when fewer than three
	 * vertices exist. After building, normals and the ASCII lists are always dropped, so
	 * getNormals returns null afterwards.
	 */
	public Shape3D getShape(boolean free_vertices, boolean sort_vertices, boolean vertex_colors, boolean giveFreshShape) {
		Shape3D shapeSTL;
		
		if(!giveFreshShape && m_ShapeSetSTL != null)
			return m_ShapeSetSTL;
		
		if (vertices == null || vertices.length < 3)
			return null;

		if (isExpandedTriangleSet() && sort_vertices)
			vertices = sortVertices(vertices);

		shapeSTL = RxMeshTools.getShape(vertices, m_Color, m_SurfaceColorsF, vertex_colors);

		// Without sorting, this nulls the same array a caller got from getVertices, so that caller
		// sees the entries disappear.
		if (free_vertices) {
			for (int i = 0; i < vertices.length; i++)
				vertices[i] = null;
			vertices = null;
		}

		if (normals != null) {
			for (int i = 0; i < normals.length; i++)
				normals[i] = null;
			normals = null;
		}

		m_verticesVector.clear();
		m_Normals.clear();

		// The cast assumes the returned shape's geometry is a TriangleArray; any other geometry
		// type would throw here.
		RxLogWriter.LOG.debug("STLObjectJ3D:getShape:shape geometry:"+ ((TriangleArray)shapeSTL.getGeometry()).getVertexCount());
		
		return shapeSTL;
	}

	/**
	 * Always sorts and replaces the field, then builds coordinates only; indexify merges identical
	 * coordinates into shared indices before the normals are generated.
	 */
	public GeometryInfo getGeometryInfo() {
		if (vertices == null || vertices.length < 3)
			return null;

		vertices = sortVertices(vertices);

		TriangleArray myTris = new TriangleArray(vertices.length, TriangleArray.COORDINATES);
		myTris.setCoordinates(0, vertices);
		GeometryInfo gi = new GeometryInfo(myTris);
		gi.indexify();
		gi.compact();
		RxNormalGenerator.generateNormals(gi);
		return gi;
	}

	public void setTransform(Transform3D transform) {
		m_TransformGroup.setTransform(transform);
	}

	/**
	 * Applies the matrix to each point in place and flips z against the volume height: 100 slices
	 * at 0.5 give a height of 50, so z 10 becomes 40. The bounds are passed to meshobj, and
	 * vertices must not be null.
	 */
	public void convertVertices(Matrix4d matrix, double zSize, double pixelSize, MeshObject meshobj) {

		double zSize_mm = zSize * pixelSize;
		double px,py,pz,minx,maxx,miny,maxy,minz,maxz;
		
		// Bounds start at plus and minus 99999; with no vertices those values are passed on
		// unchanged.
		minx=miny=minz=99999;
		maxx=maxy=maxz=-99999;
		
		if (matrix != null) {
			
			for (Point3d p : getVertices()) {

				matrix.transform(p);

				// With a matrix, bounds are taken after the transform but before the z flip.
				if(p.x < minx)
					minx = p.x;
				if(p.x > maxx)
					maxx = p.x;
				if(p.y < miny)
					miny = p.y;
				if(p.y > maxy)
					maxy = p.y;				
				if(p.z < minz)
					minz = p.z;
				if(p.z > maxz)
					maxz = p.z;

				p.z = zSize_mm - p.z;

			}
		} else {
			
			// Without a matrix, the points are left unchanged and the bounds use the flipped z.
			for (Point3d p : getVertices()) {
				px = p.x;
				py = p.y;
				pz = zSize_mm - p.z;
				
				if(px < minx)
					minx = px;
				if(px > maxx)
					maxx = px;
				if(py < miny)
					miny = py;
				if(py > maxy)
					maxy = py;				
				if(pz < minz)
					minz = pz;
				if(pz > maxz)
					maxz = pz;
			}

			RxLogWriter.LOG.error("NO matrix");
		}
		
	    meshobj.setMeshDimensions(minx, maxx, miny, maxy, minz, maxz);
	}

	/**
	 * Transforms each point in place; vertices must not be null.
	 */
	public void convertVertices(Matrix4d scale) {

			for (Point3d p : getVertices()) {
				scale.transform(p);

			}
		}
	
	/**
	 * Flat x,y,z triples per unique vertex, with indices into them, filled by createGeometry; the
	 * colours can also come from the overlay constructor or setSurfaceColors.
	 */
	int m_Indices[] = null;
	float m_VerticesF[] = null;
	float m_NormalsF[] = null;
	float m_SurfaceColorsF[] = null;
	
	public int[] getIndices() {
		return m_Indices;
	}

	public float[] getVerticesF() {
		return m_VerticesF;
	}

	public float[] getNormalsF() {
		return m_NormalsF;
	}

	public float[] getSurfaceColorsF() {
		return m_SurfaceColorsF;
	}

	public void createGeometry(Point3f allVertices[]){
		createGeometry(allVertices,true);
	}
	
	/**
	 * Builds an indexed mesh from a flat triangle list: indexify merges duplicate points and
	 * compact trims unused data. The resulting indices, coordinates, normals and colours are then
	 * stored in the flat arrays.
	 */
	public void createGeometry(Point3f allVertices[], boolean calc_normals) {

		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		gi.setCoordinates(allVertices);
		gi.indexify();
		gi.compact();

		m_Indices = gi.getCoordinateIndices();

		Point3f vertices[] = gi.getCoordinates();

		// When false, m_NormalsF keeps its previous value, which is null if it was never set.
		if (calc_normals) {
			Vector3f normals[] = RxNormalGenerator.generateNormals(vertices, m_Indices);
			m_NormalsF = new float[normals.length * 3];
			for (int i = 0; i < normals.length; i++) {
				m_NormalsF[3 * i] = normals[i].x;
				m_NormalsF[3 * i + 1] = normals[i].y;
				m_NormalsF[3 * i + 2] = normals[i].z;
			}

		}
		m_VerticesF = new float[vertices.length * 3];
		// A null coordinate is written as the origin, since a new Point3f is (0,0,0).
		Point3f nullPoint = new Point3f();
		for (int i = 0; i < vertices.length; i++) {
			if (vertices[i] != null) {
				m_VerticesF[3 * i] = vertices[i].x;
				m_VerticesF[3 * i + 1] = vertices[i].y;
				m_VerticesF[3 * i + 2] = vertices[i].z;
			} else {
				m_VerticesF[3 * i] = nullPoint.x;
				m_VerticesF[3 * i + 1] = nullPoint.y;
				m_VerticesF[3 * i + 2] = nullPoint.z;
			}
		}

		// One colour per unique vertex, all set to m_Color.
		setSurfaceColors(vertices.length);

		gi.reset(GeometryInfo.TRIANGLE_ARRAY);
		gi = null;
		vertices = null;
	}
	/**
	 * Fills one colour per vertex from m_Color, with components scaled to 0..1, so Color.BLUE
	 * gives 0,0,1 for every vertex.
	 */
	public void setSurfaceColors(int vertices){
		Color3f color = new Color3f(m_Color);
		
		m_SurfaceColorsF = new float[vertices*3];
		for(int i=0;i< m_SurfaceColorsF.length/3;i++){
			m_SurfaceColorsF[3*i] = color.x;
			m_SurfaceColorsF[3*i+1] = color.y;
			m_SurfaceColorsF[3*i+2] = color.z;						
		}
	}
	
	/**
	 * Stores the array by reference, so later changes the caller makes show through
	 * getSurfaceColorsF.
	 */
	public void setSurfaceColors(float[] surfaceVolors){
		m_SurfaceColorsF = surfaceVolors;
	}
	private static Vector3f normal(Point3f[] mesh, int i, int j, int k) {
		return normal(mesh[i], mesh[j], mesh[k]);
	}

	/**
	 * Cross product of second minus first and third minus first, then scaled to unit length:
	 * corners (0,0,0), (1,0,0), (0,1,0) give (0,0,1). For a zero-area triangle the length is 0,
	 * and the division yields NaN components.
	 */
	private static Vector3f normal(Point3f first, Point3f second, Point3f third) {
		Vector3f d1 = new Vector3f(second);
		Vector3f d2 = new Vector3f(third);
		Vector3f v = new Vector3f(first);
		d1.sub(v);
		d2.sub(v);
		Vector3f n = new Vector3f();
		n.cross(d1, d2);
		n.normalize();
		return n;
	}

}
