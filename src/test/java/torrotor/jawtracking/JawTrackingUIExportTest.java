/*
 * Each test builds Records that map an annotation to its point list and passes them to the static
 * writePOICoordinates with the temporary folder as root. It then checks the files written.
 */
package torrotor.jawtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellemex.types.CAnnotation;
import sellemex.types.Record;

/**
 * Jaw motion export: the point-of-interest coordinates put on each recording are written as
 * measurements/&lt;point&gt;/&lt;recording&gt;.csv.
 */
public class JawTrackingUIExportTest {

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public void writesOneCsvPerPointAndRecording() throws Exception {
		// The annotation text becomes the folder name under measurements.
		CAnnotation poi = new CAnnotation(1, 61);
		poi.setText("Condyle L");
		Record rec = new Record(7, null);
		rec.setComment("open-close");
		Hashtable<CAnnotation, ArrayList<Point3d>> coords = new Hashtable<CAnnotation, ArrayList<Point3d>>();
		// Two points give a header line plus one line per point, printed as Java doubles print, so
		// -2 becomes -2.0.
		coords.put(poi, new ArrayList<Point3d>(Arrays.asList(new Point3d(0, 0, 0), new Point3d(1.5, -2, 3))));
		rec.setPOICoordinatesToExport(coords);

		JawTrackingUI.writePOICoordinates(Arrays.asList(rec), m_Folder.getRoot());

		// The recording's comment, not its ID 7, names the file.
		File csv = new File(m_Folder.getRoot(), "measurements/Condyle L/open-close.csv");
		assertTrue(csv.isFile());
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals(Arrays.asList("X,Y,Z", "0.0,0.0,0.0", "1.5,-2.0,3.0"), lines);
	}

	@Test
	public void recordingWithoutCommentIsNamedById() throws Exception {
		CAnnotation poi = new CAnnotation(1, 61);
		poi.setText("Incisal");
		Record rec = new Record(12, null);
		Hashtable<CAnnotation, ArrayList<Point3d>> coords = new Hashtable<CAnnotation, ArrayList<Point3d>>();
		// An empty point list still yields a file. Since this record has no comment, the file is
		// named by its ID: 12.csv.
		coords.put(poi, new ArrayList<Point3d>());
		rec.setPOICoordinatesToExport(coords);
		// Record 13 has no coordinates set, so the folder still holds only one file.
		Record none = new Record(13, null);

		JawTrackingUI.writePOICoordinates(Arrays.asList(rec, none), m_Folder.getRoot());

		assertTrue(new File(m_Folder.getRoot(), "measurements/Incisal/12.csv").isFile());
		assertEquals(1, new File(m_Folder.getRoot(), "measurements/Incisal").list().length);
	}
}
