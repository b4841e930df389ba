package romexis_lib_rendering.utilities;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import romexis_lib_rendering.rendering.RxModelData;

/**
 * Removing triangles from a mesh (trimmed surface export and cut STL import) keeps only the
 * vertices still used.
 */
public class MeshToolTest {

	@Test
	public void unusedVerticesAreDroppedAndIndicesRenumbered() {
		float[] vertices = { 0, 0, 0, 1, 0, 0, 0, 1, 0, 5, 5, 5 };
		int[] indices = { 0, 1, 2, 1, 3, 2 };
		RxModelData data = new RxModelData(vertices, indices, 3);
		data.setColors(new float[] { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3 });
		// Keeping triangle 1,3,2 drops vertex 0, and old vertices 1,2,3 become 0,1,2. The triangle
		// then reads 0,2,1, and the colours shrink the same way.
		MeshTool.reconstructVertices(new int[] { 1, 3, 2 }, data, true);
		assertArrayEquals(new int[] { 0, 2, 1 }, data.getIndices());
		assertArrayEquals(new float[] { 1, 0, 0, 0, 1, 0, 5, 5, 5 }, data.getVertices(), 0f);
		assertArrayEquals(new float[] { 1, 1, 1, 2, 2, 2, 3, 3, 3 }, data.getColors(), 0f);
	}
}
