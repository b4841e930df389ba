/*
 * Builds the default teeth set, exports it as a template to a temporary file, loads it back, and
 * compares the teeth UUID strings from before and after the round trip.
 */
package renvitec.smiledesign.xml;

import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renvitec.smiledesign.SmileDesignXML;
import renvitec.smiledesign.controls.TeethHolder;

/**
 * A teeth set saved as a template and loaded back keeps the teeth UUID it was saved with.
 */
public class TeethSetXMLTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedTeethUUIDIsRestored() throws Exception {
		TeethHolder th = new TeethHolder(null);
		th.createDefaultList(0);
		// Taken before export so that it can be compared with what loading produces.
		String uuid = th.getTeethUUID().toString();

		File file = tmp.newFile("teeth.xml");
		SmileDesignXML xml = new SmileDesignXML();
		xml.exportTeethTemplateToFile(th, file);
		TeethHolder back;
		// Closes the file once the template has been read.
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
			back = xml.loadTeethTemplateFromFile(in);
		}

		assertEquals(uuid, back.getTeethUUID().toString());
	}
}
