package sellemex.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.vecmath.Point3f;

import ralradex.tools.FileTools;
import sellemex.types.CSurfaceOverlay;

/**
 * A triangle mesh in the PLY format (ASCII): vertices with optional normals, colours (one RGB
 * per vertex) and texture coordinates (u, v per vertex), triangles as vertex index lists. It is
 * filled from a surface overlay or parsed from PLY text, and written as PLY text; a texture
 * image of the overlay is written beside the model and named in the header
 * ("comment TextureFile ...").
 */
public class PLYObjectJ3D {

	/**
	 * Start empty rather than null, so write and getVertices work before any load.
	 */
	private float[] m_Vertices = new float[0];
	/**
	 * Optional arrays are null when absent; a null array leaves its properties out of the header.
	 */
	private float[] m_Normals;
	private float[] m_Colors;
	private float[] m_TexCoords;
	private int[] m_Indices = new int[0];
	private byte[] m_TextureImage;
	private String m_TextureFilename;

	public PLYObjectJ3D() {
	}

	/**
	 * Takes the mesh of the overlay (vertices, triangles, normals, colours, texture coordinates
	 * and texture image).
	 */
	public void load(CSurfaceOverlay overlay) {
		m_Vertices = overlay.getVerticesF() != null ? overlay.getVerticesF() : new float[0];
		m_Indices = overlay.getAllIndices() != null ? overlay.getAllIndices() : new int[0];
		int n = m_Vertices.length / 3;
		// sized drops arrays that are too short for the vertex count, so write never reads past
		// their end.
		m_Normals = sized(overlay.getNormalsF(), n * 3);
		m_Colors = sized(overlay.getSurfaceColorsF(), n * 3);
		m_TexCoords = sized(overlay.getTexCoordsF(), n * 2);
		// The image is kept only with texture coordinates; without them no texture file is
		// written.
		m_TextureImage = m_TexCoords != null ? overlay.getTextureImage() : null;
	}

	private static float[] sized(float[] a, int length) {
		// length > 0: a mesh without vertices keeps no optional arrays.
		return a != null && a.length >= length && length > 0 ? a : null;
	}

	/** The name under which the texture image is written beside the model. */
	public void setTextureFilename(String textureFilename) {
		m_TextureFilename = textureFilename;
	}

	public Point3f[] getVertices() {
		Point3f[] pts = new Point3f[m_Vertices.length / 3];
		for (int i = 0; i < pts.length; i++) {
			pts[i] = new Point3f(m_Vertices[i * 3], m_Vertices[i * 3 + 1], m_Vertices[i * 3 + 2]);
		}
		return pts;
	}

	public float[] getVertices3f() {
		return m_Vertices;
	}

	public int[] getIndices() {
		return m_Indices;
	}

	public float[] getNormalsF() {
		return m_Normals;
	}

	public float[] getColors() {
		return m_Colors;
	}

	public float[] getTextureCoordinates() {
		return m_TexCoords;
	}

	/**
	 * The mesh as PLY text bytes.
	 */
	public byte[] getAsByteArray() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintWriter out = new PrintWriter(new OutputStreamWriter(bos, StandardCharsets.US_ASCII));
		// No image is written here. The header names the texture only if a filename was set, with
		// no default name.
		write(out, m_TextureImage != null ? m_TextureFilename : null);
		out.flush();
		return bos.toByteArray();
	}

	private void write(PrintWriter out, String textureName) {
		int n = m_Vertices.length / 3;
		// Integer division drops trailing indices that do not make a full triangle.
		int faces = m_Indices.length / 3;
		out.print("ply\nformat ascii 1.0\n");
		if (textureName != null) {
			out.print("comment TextureFile " + textureName + "\n");
		}
		out.print("element vertex " + n + "\n");
		out.print("property float x\nproperty float y\nproperty float z\n");
		if (m_Normals != null) {
			out.print("property float nx\nproperty float ny\nproperty float nz\n");
		}
		if (m_Colors != null) {
			out.print("property uchar red\nproperty uchar green\nproperty uchar blue\n");
		}
		if (m_TexCoords != null) {
			out.print("property float texture_u\nproperty float texture_v\n");
		}
		out.print("element face " + faces + "\n");
		out.print("property list uchar int vertex_indices\nend_header\n");
		for (int i = 0; i < n; i++) {
			StringBuilder sb = new StringBuilder();
			sb.append(f(m_Vertices[i * 3])).append(' ').append(f(m_Vertices[i * 3 + 1])).append(' ')
					.append(f(m_Vertices[i * 3 + 2]));
			if (m_Normals != null) {
				sb.append(' ').append(f(m_Normals[i * 3])).append(' ').append(f(m_Normals[i * 3 + 1])).append(' ')
						.append(f(m_Normals[i * 3 + 2]));
			}
			if (m_Colors != null) {
				for (int c = 0; c < 3; c++) {
					// Colours are held as 0..1 floats and written as 0..255 bytes. Example: 0.5
					// becomes Math.round(127.5) = 128.
					sb.append(' ').append(Math.max(0, Math.min(255, Math.round(m_Colors[i * 3 + c] * 255f))));
				}
			}
			if (m_TexCoords != null) {
				sb.append(' ').append(f(m_TexCoords[i * 2])).append(' ').append(f(m_TexCoords[i * 2 + 1]));
			}
			out.print(sb.append('\n'));
		}
		for (int i = 0; i < faces; i++) {
			out.print("3 " + m_Indices[i * 3] + " " + m_Indices[i * 3 + 1] + " " + m_Indices[i * 3 + 2] + "\n");
		}
	}

	private static String f(float v) {
		// Locale.ROOT keeps a point as the decimal separator in every locale; six significant
		// digits, so 1.5f prints as 1.50000.
		return String.format(Locale.ROOT, "%.6g", v);
	}

	/**
	 * Writes the model to the file and, when it has a texture, the texture image beside it.
	 * Returns the paths written: the model first, then the texture.
	 */
	public List<String> writeToFile(File file) throws IOException {
		List<String> written = new ArrayList<String>();
		String textureName = null;
		if (m_TextureImage != null) {
			// The default texture name comes from the model file name with .png.
			textureName = m_TextureFilename != null ? m_TextureFilename
					: FileTools.getFilenameBase(file.getName()) + ".png";
		}
		// The model is written before the texture, so a failed texture write still leaves the
		// model file.
		try (PrintWriter out = new PrintWriter(file, "US-ASCII")) {
			write(out, textureName);
		}
		written.add(file.getAbsolutePath());
		if (textureName != null) {
			// The texture goes into the same directory as the model, matching the bare name in the
			// header.
			File tex = new File(file.getAbsoluteFile().getParentFile(), textureName);
			FileTools.writeByteArr(tex.getAbsolutePath(), m_TextureImage, false);
			written.add(tex.getAbsolutePath());
		}
		return written;
	}

	/**
	 * Writes the surface scan overlay as a PLY file (with its texture beside it).
	 */
	public static void writeSurfaceScanAsPLY(CSurfaceOverlay overlay, File file) throws IOException {
		PLYObjectJ3D ply = new PLYObjectJ3D();
		ply.load(overlay);
		ply.writeToFile(file);
	}

	/**
	 * Parses PLY text (ASCII format). Vertex properties x, y, z, nx, ny, nz, red, green, blue
	 * (bytes or floats), s/t or u/v (texture_u, texture_v) are read; faces with more than three
	 * vertices are split into triangles. Returns null for text that is no ASCII PLY.
	 */
	public static PLYObjectJ3D parsePLYFromString(String text) {
		// Accepts CRLF, LF or CR line endings.
		String[] lines = text.split("\r\n|\n|\r");
		if (lines.length == 0 || !lines[0].trim().equals("ply")) {
			return null;
		}
		int line = 1;
		int vertexCount = 0;
		int faceCount = 0;
		String element = null;
		ArrayList<String> vertexProps = new ArrayList<String>();
		ArrayList<String> vertexTypes = new ArrayList<String>();
		boolean ascii = false;
		PLYObjectJ3D ply = new PLYObjectJ3D();
		for (; line < lines.length; line++) {
			String[] t = lines[line].trim().split("\\s+");
			if (t[0].equals("format")) {
				ascii = t.length > 1 && t[1].equals("ascii");
			} else if (t[0].equals("comment") && t.length > 2 && t[1].equalsIgnoreCase("TextureFile")) {
				ply.m_TextureFilename = t[2];
			} else if (t[0].equals("element")) {
				element = t[1];
				if (element.equals("vertex")) {
					vertexCount = Integer.parseInt(t[2]);
				} else if (element.equals("face")) {
					faceCount = Integer.parseInt(t[2]);
				}
			} else if (t[0].equals("property") && "vertex".equals(element) && !t[1].equals("list")) {
				vertexTypes.add(t[1]);
				vertexProps.add(t[2]);
			} else if (t[0].equals("end_header")) {
				// break skips the loop increment, so step here to leave line on the first vertex
				// row.
				line++;
				break;
			}
		}
		// Binary formats, or text with no format line, give null.
		if (!ascii) {
			return null;
		}
		int ix = vertexProps.indexOf("x");
		int iy = vertexProps.indexOf("y");
		int iz = vertexProps.indexOf("z");
		int inx = vertexProps.indexOf("nx");
		int ir = vertexProps.indexOf("red");
		// indexOf gives -1 for a missing name, so max picks whichever name is present. If several
		// are present the later column wins.
		int iu = Math.max(vertexProps.indexOf("texture_u"), Math.max(vertexProps.indexOf("u"), vertexProps.indexOf("s")));
		int iv = Math.max(vertexProps.indexOf("texture_v"), Math.max(vertexProps.indexOf("v"), vertexProps.indexOf("t")));
		ply.m_Vertices = new float[vertexCount * 3];
		ply.m_Normals = inx >= 0 ? new float[vertexCount * 3] : null;
		ply.m_Colors = ir >= 0 ? new float[vertexCount * 3] : null;
		ply.m_TexCoords = iu >= 0 && iv >= 0 ? new float[vertexCount * 2] : null;
		// Colours typed char, uchar, int8 or uint8 are scaled from 0..255 to 0..1; float colours
		// are kept as they are.
		boolean colorBytes = ir >= 0 && (vertexTypes.get(ir).contains("char") || vertexTypes.get(ir).contains("int8"));
		for (int i = 0; i < vertexCount; i++, line++) {
			String[] t = lines[line].trim().split("\\s+");
			// x, y and z must be declared; a missing one gives index -1 and the parse throws.
			ply.m_Vertices[i * 3] = Float.parseFloat(t[ix]);
			ply.m_Vertices[i * 3 + 1] = Float.parseFloat(t[iy]);
			ply.m_Vertices[i * 3 + 2] = Float.parseFloat(t[iz]);
			if (ply.m_Normals != null) {
				for (int c = 0; c < 3; c++) {
					// nx, ny, nz are read from consecutive columns, and so are red, green, blue.
					ply.m_Normals[i * 3 + c] = Float.parseFloat(t[inx + c]);
				}
			}
			if (ply.m_Colors != null) {
				for (int c = 0; c < 3; c++) {
					float v = Float.parseFloat(t[ir + c]);
					ply.m_Colors[i * 3 + c] = colorBytes ? v / 255f : v;
				}
			}
			if (ply.m_TexCoords != null) {
				ply.m_TexCoords[i * 2] = Float.parseFloat(t[iu]);
				ply.m_TexCoords[i * 2 + 1] = Float.parseFloat(t[iv]);
			}
		}
		ArrayList<Integer> indices = new ArrayList<Integer>();
		// Stops early if the text has fewer face lines than the header declared.
		for (int i = 0; i < faceCount && line < lines.length; i++, line++) {
			String[] t = lines[line].trim().split("\\s+");
			int k = Integer.parseInt(t[0]);
			// Fan triangulation: face "4 a b c d" becomes (a,b,c) and (a,c,d). Faces with fewer
			// than three vertices add nothing.
			for (int j = 2; j < k; j++) {
				indices.add(Integer.parseInt(t[1]));
				indices.add(Integer.parseInt(t[j]));
				indices.add(Integer.parseInt(t[j + 1]));
			}
		}
		ply.m_Indices = new int[indices.size()];
		for (int i = 0; i < ply.m_Indices.length; i++) {
			ply.m_Indices[i] = indices.get(i);
		}
		return ply;
	}
}
