/*
 * The test class's own main writes its arguments to TwainLoader.args. The test writes an empty
 * TwainLoader.jar into the working folder, and its manifest names this class as the main class and
 * adds target/test-classes/ to the class path. Opening the capture dialog with a TWAIN source
 * launches the jar, and the test polls for the output file and checks its last line.
 */
package renvitec.pspcapture;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import pelvanex.TwainSource;
import solmetra.types.CPatient;
import solmetra.typesg.Address;
import solmetra.typesg.Person;

/**
 * TWAIN capture starts the scanner loader (TwainLoader.jar in the working folder) with the chosen source.
 */
public class TWAINCaptureDlgTest {

	/** Stands in for the loader: writes the arguments it gets, one a line. */
	public static void main(String[] args) throws Exception {
		Files.write(new File("TwainLoader.args").toPath(), Arrays.asList(args));
	}

	@Test
	public void sourceNameReachesTheLoaderWhole() throws Exception {
		File jar = new File("TwainLoader.jar");
		File out = new File("TwainLoader.args");
		// Skipped if either file already exists, so no existing file is overwritten and no old
		// output is read.
		Assume.assumeFalse(jar.exists() || out.exists());
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, TWAINCaptureDlgTest.class.getName());
		// A manifest class path is resolved against the jar's folder, so this works only when the
		// working folder is the project root.
		mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, "target/test-classes/");
		new JarOutputStream(new FileOutputStream(jar), mf).close();
		try {
			CPatient patient = new CPatient(new Person(), new Address());
			SwingUtilities.invokeAndWait(() -> new TWAINCaptureDlg(new JFrame(), "Scan", null, patient, false, 0, null, null,
					0, null, null, false, new TwainSource("Stand-in", "Flatbed", "Stand-in Scanner")));
			// Polls for up to 200 × 100 ms, that is 20 seconds, for the output file to appear.
			for (int i = 0; i < 200 && !out.exists(); i++)
				Thread.sleep(100);
			// The file can exist before its lines are written, so the test waits a little longer
			// before reading.
			Thread.sleep(500);
			List<String> args = Files.readAllLines(out.toPath());
			// Expects the source's three values joined by commas after the setsource= prefix.
			assertEquals("setsource=Stand-in,Flatbed,Stand-in Scanner", args.get(args.size() - 1));
		} finally {
			jar.delete();
			out.delete();
		}
	}
}
