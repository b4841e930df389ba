package romexis_lib_rendering.utilities;

import java.util.Arrays;

import romexis_lib_rendering.rendering.RxModelData;

/**
 * Operations on indexed triangle meshes (RxModelData).
 */
public class MeshTool {

	private MeshTool() {
	}

	/**
	 * Gives the mesh a new index array (for example with some triangles left out). With
	 * removeUnusedVertices the vertices no index refers to are dropped: the vertex coordinates and
	 * the per-vertex normals, colors and texture coordinates are rebuilt with only the used
	 * vertices, in their old order, and the indices are renumbered to match. Without it only the
	 * index array is replaced.
	 */
	public static void reconstructVertices(int[] newIndices, RxModelData data, boolean removeUnusedVertices) {
		if (!removeUnusedVertices) {
			data.setIndices(newIndices);
			return;
		}
		int vertexCount = data.getVertexCount();
		// -1 marks an unused vertex; every index must lie in 0..vertexCount-1.
		int[] newNumber = new int[vertexCount];
		Arrays.fill(newNumber, -1);
		for (int index : newIndices)
			newNumber[index] = 0;
		int used = 0;
		// Used vertices keep their old order: with vertices 0, 2 and 3 of 4 used, they become 0, 1
		// and 2 and vertex 1 stays -1.
		for (int v = 0; v < vertexCount; v++) {
			if (newNumber[v] >= 0)
				newNumber[v] = used++;
		}

		int[] indices = new int[newIndices.length];
		for (int i = 0; i < newIndices.length; i++)
			indices[i] = newNumber[newIndices[i]];

		// vertexCount was read before the vertices are replaced; after setVertices getVertexCount
		// would give the new count.
		data.setVertices(compact(data.getVertices(), vertexCount, newNumber, used));
		data.setNormals(compact(data.getNormals(), vertexCount, newNumber, used));
		data.setColors(compact(data.getColors(), vertexCount, newNumber, used));
		data.setTextureCoordinates(compact(data.getTextureCoordinates(), vertexCount, newNumber, used));
		// Empty newIndices leaves every per-vertex array empty.
		data.setIndices(indices);
	}

	/**
	 * Keeps the per-vertex values of the used vertices; the number of values per vertex follows
	 * from the array length. Null or empty arrays stay as they are.
	 */
	private static float[] compact(float[] values, int vertexCount, int[] newNumber, int used) {
		// A vertex count of 0 is returned early to avoid dividing by it.
		if (values == null || values.length == 0 || vertexCount == 0)
			return values;
		// Values per vertex come from the length: 8 texture coordinates for 4 vertices give 2. A
		// remainder past vertexCount*components is dropped.
		int components = values.length / vertexCount;
		float[] result = new float[used * components];
		for (int v = 0; v < vertexCount; v++) {
			int n = newNumber[v];
			if (n >= 0)
				System.arraycopy(values, v * components, result, n * components, components);
		}
		return result;
	}
}
