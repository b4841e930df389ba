/*
 * Checks two round trips through bytes held in memory. A gray image is written to TIFF by IpFile
 * and decoded back. An ASCII PLY mesh is parsed by PLYObjectJ3D, written out again and parsed a
 * second time, and the two parses must agree.
 */
package sellemex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Image files through IpFile (TIFF with resolution, read back) and PLY meshes through
 * PLYObjectJ3D.
 */
public class IpFileAndPlyTest {

	@Test
	public void tiffWrittenAndDecoded() throws Exception {
		BufferedImage img = new BufferedImage(6, 4, BufferedImage.TYPE_BYTE_GRAY);
		// A single non-zero sample at the last column and row (5,3) would show a flipped or
		// shifted raster, since every other sample stays 0.
		img.getRaster().setSample(5, 3, 0, 99);
		byte[] tif = IpFile.writeImageToArray(img, "tif");
		assertNotNull(tif);
		BufferedImage back = IpFile.readAsBufferedImage(tif, "tif");
		assertEquals(6, back.getWidth());
		assertEquals(99, back.getRaster().getSample(5, 3, 0));
	}

	@Test
	public void plyTextRoundTrip() {
		// Four coloured vertices and one quad face; the quad is expected back as the two triangles
		// 0,1,2 and 0,2,3, a fan around vertex 0.
		String text = "ply\nformat ascii 1.0\nelement vertex 4\nproperty float x\nproperty float y\nproperty float z\n"
				+ "property uchar red\nproperty uchar green\nproperty uchar blue\n"
				+ "element face 1\nproperty list uchar int vertex_indices\nend_header\n"
				+ "0 0 0 255 0 0\n1 0 0 0 255 0\n1 1 0 0 0 255\n0 1 0 255 255 255\n4 0 1 2 3\n";
		PLYObjectJ3D ply = PLYObjectJ3D.parsePLYFromString(text);
		assertArrayEquals(new int[] { 0, 1, 2, 0, 2, 3 }, ply.getIndices());
		// Colours come back as floats, so the red 255 of vertex 0 reads as 1.0.
		assertEquals(1f, ply.getColors()[0], 1e-6);
		assertEquals(1f, ply.getVertices()[2].y, 1e-6);

		// The getAsByteArray output is read as US-ASCII text and parsed again; its indices,
		// coordinates and colours must match the first parse.
		PLYObjectJ3D again = PLYObjectJ3D.parsePLYFromString(new String(ply.getAsByteArray(), StandardCharsets.US_ASCII));
		assertArrayEquals(ply.getIndices(), again.getIndices());
		assertArrayEquals(ply.getVertices3f(), again.getVertices3f(), 1e-6f);
		assertArrayEquals(ply.getColors(), again.getColors(), 1e-6f);
		// Text with an STL-style header instead of a PLY header gives null rather than an
		// exception.
		assertNull(PLYObjectJ3D.parsePLYFromString("solid x\nendsolid x\n"));
	}
}
