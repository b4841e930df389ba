package romexis_lib_rendering.rendering;

/**
 * An indexed triangle mesh as flat arrays: vertex coordinates, triangle indices and, optionally,
 * per-vertex normals, colors and texture coordinates. Arrays are kept as given, not copied.
 */
public class RxModelData {

	private float[] m_Vertices;
	private int[] m_Indices;
	/**
	 * Fixed for the mesh; getVertexCount divides the vertex array by it.
	 */
	private final int m_ComponentsPerVertex;
	private float[] m_Normals;
	private float[] m_Colors;
	private float[] m_TextureCoordinates;

	/**
	 * @param vertices flat vertex coordinates
	 * @param indices vertex indices, three per triangle
	 * @param componentsPerVertex coordinates per vertex (3 for xyz)
	 */
	public RxModelData(float[] vertices, int[] indices, int componentsPerVertex) {
		// Stored as given; later changes to the caller's arrays show through.
		m_Vertices = vertices;
		m_Indices = indices;
		m_ComponentsPerVertex = componentsPerVertex;
	}

	public float[] getVertices() { return m_Vertices; }
	public void setVertices(float[] vertices) { m_Vertices = vertices; }

	public int[] getIndices() { return m_Indices; }
	public void setIndices(int[] indices) { m_Indices = indices; }

	/**
	 * The number of vertices, from the coordinate array.
	 */
	public int getVertexCount() {
		// Integer division drops a trailing partial vertex: 10 floats at 3 per vertex give 3
		// vertices. No vertices or a non-positive count give 0.
		return (m_Vertices != null && m_ComponentsPerVertex > 0) ? m_Vertices.length / m_ComponentsPerVertex : 0;
	}

	public float[] getNormals() { return m_Normals; }
	public void setNormals(float[] normals) { m_Normals = normals; }

	public float[] getColors() { return m_Colors; }
	public void setColors(float[] colors) { m_Colors = colors; }

	public float[] getTextureCoordinates() { return m_TextureCoordinates; }
	public void setTextureCoordinates(float[] textureCoordinates) { m_TextureCoordinates = textureCoordinates; }
}
