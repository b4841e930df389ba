package ralradex.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The directory tool's job: an STL file is written compressed as .STLO and verified against the
 * original; an existing output is kept when overwriting is off.
 */
public class DirectoryObfuscatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stlIsWrittenVerifiedAndNotOverwritten() throws Exception {
		// The tool needs a display, so the test is skipped when the JVM is headless.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File stl = tmp.newFile("Jaw.stl");
		Files.write(stl.toPath(), "solid jaw\nendsolid jaw\n".getBytes("US-ASCII"));
		DirectoryObfuscator tool = new DirectoryObfuscator();
		try {
			// The first call writes Jaw.STLO next to the input and returns true.
			assertTrue(tool.obfuscateFile(stl, tool.EXTENSION_TO_CRYPT, tool.CRYPTED_EXTENSION, false, true, false, true, false, false));
			File out = new File(tmp.getRoot(), "Jaw.STLO");
			assertTrue(out.length() > 0);
			// The output already exists and overwriting is off, so the second call returns false.
			assertFalse(tool.obfuscateFile(stl, tool.EXTENSION_TO_CRYPT, tool.CRYPTED_EXTENSION, false, true, false, true, false, false));
		} finally {
			// Disposed in finally so the tool's window goes away even when an assertion fails.
			tool.dispose();
		}
	}
}
