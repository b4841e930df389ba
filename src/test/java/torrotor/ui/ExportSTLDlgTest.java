package torrotor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The volume's iso-surface is exported as a binary STL (80 byte header, triangle count,
 * 50 bytes per triangle); a threshold no voxel reaches gives no surface and writes no file.
 */
public class ExportSTLDlgTest
{
	@Test
	public void isoSurfaceOfABallIsWrittenAsStl() throws Exception
	{
		int n = 20;
		short[][] data = new short[n][n * n];
		for (int z = 0; z < n; z++)
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++)
					if ((x - 9.5) * (x - 9.5) + (y - 9.5) * (y - 9.5) + (z - 9.5) * (z - 9.5) < 36)
						data[z][y * n + x] = 2000;
		File dir = Files.createTempDirectory("stlexport").toFile();

		// Threshold 1000 lies between the empty voxels (0) and the ball (2000), so a surface
		// exists.
		assertTrue(ExportSTLDlg.exportVolumeAsSTL(data, n, n, n, 0.5f, 1000, dir.getPath(), "ball"));
		File stl = new File(dir, "ball.stl");
		try (RandomAccessFile f = new RandomAccessFile(stl, "r"))
		{
			f.seek(80);
			// STL stores the count little endian after the 80 byte header, while readInt reads big
			// endian.
			int triangles = Integer.reverseBytes(f.readInt());
			assertTrue(triangles > 100);
			assertEquals(84 + 50L * triangles, f.length());
		}

		// No voxel reaches 3000, so there is no surface and the call must return false without
		// creating a file.
		assertFalse(ExportSTLDlg.exportVolumeAsSTL(data, n, n, n, 0.5f, 3000, dir.getPath(), "none.stl"));
		assertFalse(new File(dir, "none.stl").exists());
	}
}
