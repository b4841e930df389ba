/*
 * Packs one file with zip4jWrapper under standard zip encryption and checks the result with zip4j
 * directly. The archive must report itself encrypted, and extracting with the same password must
 * return the exact bytes. All of the wrapper's encryption settings are made before addFiles is
 * called.
 */
package ralradex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The zip tool's job, as its main runs it: files packed into a password-protected zip. */
public class zip4jWrapperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void filesArePackedEncryptedAndComeBackWithThePassword() throws Exception {
		File image = tmp.newFile("image.dcm");
		Files.write(image.toPath(), "DICM pixel data".getBytes("US-ASCII"));
		ArrayList<File> files = new ArrayList<File>();
		files.add(image);

		File zip = new File(tmp.getRoot(), "viewer_images3d.zip");
		zip4jWrapper zipW = new zip4jWrapper(zip.getPath(), true);
		zipW.enableEncryption(true);
		zipW.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		zipW.setEncryptionPassword("password");
		assertTrue(zipW.addFiles(files));

		ZipFile read = new ZipFile(zip);
		assertTrue(read.isEncrypted());
		// The password is set on the ZipFile before extractAll, which decrypts the entries with
		// it.
		read.setPassword("password");
		File out = tmp.newFolder("out");
		read.extractAll(out.getPath());
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(out, "image.dcm").toPath()));
	}
}
