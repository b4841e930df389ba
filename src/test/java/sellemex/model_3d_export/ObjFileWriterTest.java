package sellemex.model_3d_export;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.SurfaceOverlay;

/**
 * OBJ export of a grid based model: texture coordinates follow the grid, and faces point at the
 * vertices as written.
 */
public class ObjFileWriterTest {

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public void gridExportSkipsEmptyVertexAndMapsRowsToHeight() throws Exception {
		// 3 wide, 2 high, the vertex in column 1 of row 0 is empty
		Point3f[] mesh = { new Point3f(0, 0, 0), null, new Point3f(2, 0, 0),
				new Point3f(0, 1, 0), new Point3f(1, 1, 0), new Point3f(2, 1, 0) };
		CSurfaceOverlay overlay = new CSurfaceOverlay(new SurfaceOverlay());
		// These are the triangles (0,3,4), (0,4,1) and (4,5,2). The middle one uses the empty
		// vertex 1.
		overlay.setAllIndices(new int[] { 0, 3, 4, 0, 4, 1, 4, 5, 2 });
		String[] files = new ObjFileWriter().writeGridBasedProfaceAsOBJ(overlay, mesh, null, 3, 2, null,
				m_Folder.getRoot().getAbsolutePath(), "grid");

		List<String> vt = new ArrayList<String>();
		List<String> f = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(files[0]).toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("vt "))
				vt.add(line);
			else if (line.startsWith("f "))
				f.add(line.trim());
		}
		// There is one texture coordinate per non-empty vertex, five in all. The third one written
		// belongs to vertex 3, at row 1, column 0.
		assertEquals(5, vt.size());
		// row 1 of 2 is halfway up the texture
		assertEquals("vt 0.0 0.5", vt.get(2));
		// The triangle through the empty vertex is dropped. OBJ indices count from 1 over the
		// written vertices, so 0,3,4 becomes 1,3,4 and 4,5,2 becomes 4,5,2.
		assertEquals(2, f.size());
		assertEquals("f 1/1 3/3 4/4", f.get(0));
		assertEquals("f 4/4 5/5 2/2", f.get(1));
	}
}
