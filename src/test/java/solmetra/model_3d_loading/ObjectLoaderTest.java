/*
 * Writes small mesh files into a temporary folder and loads them with ObjectLoader. Binary STL,
 * ASCII PLY and OBJ each give the same unit right triangle; ASCII STL loads as null, and the
 * unknown .xyz extension throws UnsupportedFileFormat. The byte-array form of load takes a format
 * name and the model's File; a texture named in the PLY header is found in the model's folder. PLY
 * quads come out as triangles, and a PLY with zero faces still gives its vertices.
 */
package solmetra.model_3d_loading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads one triangle from STL, PLY and OBJ files made here, through ObjectLoader.
 */
public class ObjectLoaderTest {

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	/**
	 * Writes the text as US-ASCII to a new file in the temporary folder and returns its absolute
	 * path, the form load(String) takes.
	 */
	private String write(String name, String text) throws Exception {
		File f = m_Folder.newFile(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.US_ASCII));
		return f.getAbsolutePath();
	}

	/**
	 * Three vertices as flat x, y, z triples: (0,0,0), (1,0,0) and (0,1,0).
	 */
	private static final float[] TRIANGLE = { 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f };

	@Test
	public void loadsBinaryStl() throws Exception {
		// The binary STL layout is an 80 byte header, a 4 byte triangle count, then 50 bytes per
		// triangle: a 12 byte normal, three 12 byte vertices and a 2 byte attribute count. All of
		// it is little-endian.
		ByteBuffer bb = ByteBuffer.allocate(80 + 4 + 50).order(ByteOrder.LITTLE_ENDIAN);
		byte[] header = new byte[80];
		// This header text does not begin with "solid", the keyword that opens ASCII STL; the rest
		// of the 80 bytes stays zero.
		byte[] word = "binary STL made by a test".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(word, 0, header, 0, word.length);
		bb.put(header);
		bb.putInt(1);
		// The facet normal (0,0,1) comes before the vertices; only the vertices are checked.
		bb.putFloat(0f).putFloat(0f).putFloat(1f);
		for (float f : TRIANGLE)
			bb.putFloat(f);
		bb.putShort((short) 0);
		File f = m_Folder.newFile("tri.stl");
		Files.write(f.toPath(), bb.array());
		ObjectData data = ObjectLoader.load(f.getAbsolutePath());
		assertNotNull(data);
		assertArrayEquals(TRIANGLE, data.getVertices(), 1e-6f);
	}

	@Test
	public void asciiStlIsNotLoaded() throws Exception {
		// The same triangle as ASCII STL; load returns null for it rather than throwing.
		String path = write("tri.stl", "solid ascii t\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 1 0 0\n"
				+ "vertex 0 1 0\nendloop\nendfacet\nendsolid t\n");
		assertNull(ObjectLoader.load(path));
	}

	@Test
	public void loadsAsciiPly() throws Exception {
		// The face line "3 0 1 2" is a count followed by zero-based vertex indices, matching the
		// header's list of a uchar count and int indices.
		String path = write("tri.ply", "ply\nformat ascii 1.0\ncomment made by a test\nelement vertex 3\n"
				+ "property float x\nproperty float y\nproperty float z\nelement face 1\n"
				+ "property list uchar int vertex_indices\nend_header\n0 0 0\n1 0 0\n0 1 0\n3 0 1 2\n");
		ObjectData data = ObjectLoader.load(path);
		assertNotNull(data);
		// 3 vertices times 3 coordinates gives 9 floats.
		assertEquals(9, data.getVertices().length);
		assertArrayEquals(new int[] { 0, 1, 2 }, data.getIndices());
	}

	@Test
	public void loadsObj() throws Exception {
		// OBJ face indices start at 1, so "f 1 2 3" names the three vertices and gives three
		// indices.
		String path = write("tri.obj", "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
		ObjectData data = ObjectLoader.load(path);
		assertNotNull(data);
		assertEquals(3, data.getIndices().length);
	}

	@Test
	public void plyHeaderNamesTextureFileBesideTheModel() throws Exception {
		// The "comment TextureFile tex.png" line names the texture, and each vertex carries s and
		// t values after x, y and z.
		String ply = "ply\nformat ascii 1.0\ncomment TextureFile tex.png\nelement vertex 3\n"
				+ "property float x\nproperty float y\nproperty float z\nproperty float s\nproperty float t\n"
				+ "element face 1\nproperty list uchar int vertex_indices\nend_header\n"
				+ "0 0 0 0 0\n1 0 0 1 0\n0 1 0 0 1\n3 0 1 2\n";
		File model = new File(write("tex.ply", ply));
		byte[] texture = { 1, 2, 3, 4 };
		Files.write(new File(model.getParentFile(), "tex.png").toPath(), texture);
		// The PLY bytes are passed directly with format "ply" and null for the second argument.
		// The model File lets tex.png be found in its folder, and the four texture bytes must come
		// back unchanged.
		ObjectData data = ObjectLoader.load(ply.getBytes(StandardCharsets.US_ASCII), null, "ply", model);
		assertArrayEquals(texture, data.getTextureImage());
	}

	@Test
	public void loadsObjWithUntexturedMaterial() throws Exception {
		// The material has only a diffuse colour, Kd, and no texture map, so the loaded data must
		// have no texture image.
		write("plain.mtl", "newmtl grey\nKd 0.5 0.5 0.5\n");
		String path = write("plain.obj", "mtllib plain.mtl\nusemtl grey\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
		ObjectData data = ObjectLoader.load(path);
		assertNotNull(data);
		assertEquals(3, data.getIndices().length);
		assertNull(data.getTextureImage());
	}

	@Test
	public void loadsPlyBytesWithUpperCaseExtension() throws Exception {
		String ply = "ply\nformat ascii 1.0\nelement vertex 3\nproperty float x\nproperty float y\nproperty float z\n"
				+ "element face 1\nproperty list uchar int vertex_indices\nend_header\n0 0 0\n1 0 0\n0 1 0\n3 0 1 2\n";
		File model = new File(write("TRI.PLY", ply));
		// The format name "PLY" in upper case must load the same as "ply".
		ObjectData data = ObjectLoader.load(ply.getBytes(StandardCharsets.US_ASCII), null, "PLY", model);
		assertArrayEquals(TRIANGLE, data.getVertices(), 1e-6f);
		assertArrayEquals(new int[] { 0, 1, 2 }, data.getIndices());
	}

	@Test
	public void loadsPlyWithoutFaces() throws Exception {
		// "element face 0" with no face lines after the vertices: the three vertices must still
		// load.
		String path = write("points.ply", "ply\nformat ascii 1.0\nelement vertex 3\n"
				+ "property float x\nproperty float y\nproperty float z\nelement face 0\n"
				+ "property list uchar int vertex_indices\nend_header\n0 0 0\n1 0 0\n0 1 0\n");
		ObjectData data = ObjectLoader.load(path);
		assertNotNull(data);
		assertArrayEquals(TRIANGLE, data.getVertices(), 1e-6f);
	}

	@Test
	public void loadsPlyMixingTrianglesAndQuads() throws Exception {
		String path = write("mixed.ply", "ply\nformat ascii 1.0\nelement vertex 5\n"
				+ "property float x\nproperty float y\nproperty float z\nelement face 2\n"
				+ "property list uchar int vertex_indices\nend_header\n0 0 0\n1 0 0\n0 1 0\n1 1 0\n2 1 0\n"
				+ "3 0 1 2\n4 1 3 4 2\n");
		ObjectData data = ObjectLoader.load(path);
		// The triangle comes first as 0,1,2. The quad 1,3,4,2 follows as two triangles fanned from
		// its first vertex, (1,3,4) and (1,4,2).
		assertArrayEquals(new int[] { 0, 1, 2, 1, 3, 4, 1, 4, 2 }, data.getIndices());
	}

	@Test(expected = UnsupportedFileFormat.class)
	public void refusesUnknownFormat() throws Exception {
		// The .xyz extension matches no supported format, so load throws UnsupportedFileFormat.
		ObjectLoader.load(write("model.xyz", "1 2 3\n"));
	}
}
